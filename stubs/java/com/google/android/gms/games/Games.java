/*
 * Stand-in for Google Play services' Games (com.google.android.gms.games): the leaderboard and
 * achievement services of Google Play Games. Nothing leaves the device: scores and achievement
 * steps are kept in memory and each call is logged under the tag "Games".
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;

import java.util.HashMap;
import java.util.Map;

public final class Games {
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();

    public static final class Leaderboards {
        private final Map<String, Long> m_scores = new HashMap<String, Long>();

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Log.i("Games", "submitScore " + leaderboardId + " " + score);
            // Keeps the last score given, even a worse one, where the real leaderboard keeps the
            // player's best.
            m_scores.put(leaderboardId, score);
        }

        /** The leaderboards screen of Google Play Games, as a plain intent. */
        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }
    }
}
