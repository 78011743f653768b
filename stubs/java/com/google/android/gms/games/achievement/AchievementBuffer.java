/*
 * Stand-in for Google Play services' AchievementBuffer (com.google.android.gms.games.achievement):
 * the achievements that a load returned.
 */
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> m_achievements;

    AchievementBuffer(List<Achievement> achievements) {
        m_achievements = achievements;
    }

    public Iterator<Achievement> iterator() {
        return m_achievements.iterator();
    }

    /**
     * Frees nothing, where the real close() releases the buffer's data.
     */
    public void close() {
    }
}
