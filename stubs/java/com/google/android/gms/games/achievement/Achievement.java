/*
 * Stand-in for Google Play services' Achievement (com.google.android.gms.games.achievement): one
 * incremental achievement with the steps reached so far.
 */
package com.google.android.gms.games.achievement;

public class Achievement {
    private final String m_id;
    int m_currentSteps;

    Achievement(String id) {
        m_id = id;
    }

    public String getAchievementId() {
        return m_id;
    }

    public int getCurrentSteps() {
        return m_currentSteps;
    }
}
