/*
 * Stand-in for Google Play services' Achievements (com.google.android.gms.games.achievement), the
 * service behind Games.Achievements. It knows only the achievements that define() was given (the
 * developer console's part, done by the start example or a test); their steps are kept in memory.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Achievements {
    private static final String s_tag = "Games";

    public interface LoadAchievementsResult {
        Status getStatus();
        AchievementBuffer getAchievements();
    }

    private final Map<String, Achievement> m_known = new LinkedHashMap<String, Achievement>();

    /** The console's part: makes an incremental achievement known, with no steps yet. */
    public void define(String achievementId) {
        m_known.put(achievementId, new Achievement(achievementId));
    }

    /**
     * Only logs and changes no state, unlike the real call, which unlocks the achievement for the
     * player.
     */
    public void unlock(GoogleApiClient client, String achievementId) {
        Log.i(s_tag, "unlock " + achievementId);
    }

    public void increment(GoogleApiClient client, String achievementId, int numSteps) {
        Log.i(s_tag, "increment " + achievementId + " " + numSteps);
        final Achievement achievement = m_known.get(achievementId);
        if (null != achievement) {
            // Steps grow without bound here, while the real service stops at the achievement's
            // total and unlocks it there.
            achievement.m_currentSteps += numSteps;
        }
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final AchievementBuffer buffer = new AchievementBuffer(new ArrayList<Achievement>(m_known.values()));
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            public Status getStatus() {
                return new Status(Status.SUCCESS);
            }

            public AchievementBuffer getAchievements() {
                return buffer;
            }
        });
    }

    /** The achievements screen of Google Play Games, as a plain intent. */
    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
