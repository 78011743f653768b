/*
 * Checks what the game sends to Google Play Games, as written to the Games log, and when it opens
 * the games screens. Sign-in is controlled by GoogleApiClient.refuseSignIn, which GameTestBase
 * clears before each test.
 */
package com.ixberen.grandpa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GamesTest extends GameTestBase {
    @Test
    public void scoresAndUnlocksReachGamesAndUnknownNamesSendNothing() {
        final MyNativeActivityGoogle game = start();
        game.ReportLeaderboardScore("leaderboard_best_score", 1200);
        // Unknown names write no log line, so the expected list holds only the two known names, in
        // upper case.
        game.ReportLeaderboardScore("leaderboard_unknown", 5);
        // A step count of -1 sends an unlock rather than an increment.
        game.incrementAchievement("achievement_first_world", -1, 4);
        game.incrementAchievement("achievement_unknown", -1, 4);
        assertEquals(asList("submitScore LEADERBOARD_BEST_SCORE 1200", "unlock ACHIEVEMENT_FIRST_WORLD"), log("Games"));
    }

    @Test
    public void achievementSendsOnlyTheRiseOfItsPercentage() {
        Games.Achievements.define("ACHIEVEMENT_FIRST_WORLD");
        final MyNativeActivityGoogle game = start();
        // Steps become percentages of the total: 3 of 4 is 75 and sends 75; 2 of 4 is 50, below
        // 75, and sends nothing; 4 of 4 is 100 and sends the rise of 25.
        game.incrementAchievement("achievement_first_world", 3, 4);
        // The idle calls between reports run what each report posts before the next one is made.
        idle();
        game.incrementAchievement("achievement_first_world", 2, 4);
        idle();
        game.incrementAchievement("achievement_first_world", 4, 4);
        idle();
        assertEquals(asList("increment ACHIEVEMENT_FIRST_WORLD 75", "increment ACHIEVEMENT_FIRST_WORLD 25"), log("Games"));
    }

    @Test
    public void screensOpenWhenSignedIn() {
        final MyNativeActivityGoogle game = start();
        game.showLeaderboard();
        game.showAchievements();
        final ShadowActivity shadow = shadowOf(game);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadow.getNextStartedActivityForResult().intent.getAction());
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadow.getNextStartedActivityForResult().intent.getAction());
        // Signing out inside a screen: billing passes the result on, and the game is signed out.
        game.onActivityResult(1978, 10001, null);
        game.ReportLeaderboardScore("leaderboard_best_score", 1200);
        assertEquals(asList(), log("Games"));
    }

    @Test
    public void refusedSignInIsTriedAgainOnTheNextRequest() {
        // This is set before start so the start's own sign-in is refused too.
        GoogleApiClient.refuseSignIn(true);
        final MyNativeActivityGoogle game = start();
        game.ReportLeaderboardScore("leaderboard_best_score", 1200);
        game.showLeaderboard();
        idle();
        assertEquals(2, count("TWP", "Sign-in failed."));
        // No screen opened while sign-in was refused.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals(asList(), log("Games"));

        GoogleApiClient.refuseSignIn(false);
        // Once refusals are lifted, this request signs in again and its screen opens.
        game.showLeaderboard();
        idle();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(game).getNextStartedActivityForResult().intent.getAction());
    }
}
