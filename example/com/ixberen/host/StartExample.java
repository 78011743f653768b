/*
 * The start example: runs the app under Robolectric as a device would, doing the host's part and
 * no more, and prints the app's log. Run it with: mvn test -Dtest=StartExample
 */
package com.ixberen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.games.Games;
import com.ixberen.grandpa.CheckDataActivity;
import com.ixberen.grandpa.MyNativeActivityGoogle;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(HostRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Every log line goes to standard output, which is what this example prints.
        ShadowLog.stream = System.out;
        final Application app = RuntimeEnvironment.getApplication();

        // The store's download: the main expansion file in its place on the shared storage.
        final File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.ixberen.grandpa/main.1.com.ixberen.grandpa.obb");
        // An empty file is enough, because CheckDataActivity checks only that the file exists.
        obb.getParentFile().mkdirs();
        obb.createNewFile();

        // Google Play: the billing service bound to its stand-in, with the console's prices and
        // achievements.
        final BillingServiceStandIn store = new BillingServiceStandIn(app);
        // The store will list these prices for these product ids.
        store.setPrice("coins_1", "$0.99");
        store.setPrice("coins_2", "$2.99");
        final Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The action and package match what IabHelper binds, so its bindService reaches this
        // store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        // The achievement is registered before the game starts, as GamesTest does before checking
        // increments.
        Games.Achievements.define("ACHIEVEMENT_FIRST_WORLD");

        // The launcher, then the game it starts, brought to the foreground.
        Robolectric.buildActivity(CheckDataActivity.class).setup();
        // This takes the intent the launcher started, so building the game from it passes on the
        // launcher's extras.
        final Intent gameIntent = shadowOf(app).getNextStartedActivity();
        final MyNativeActivityGoogle game = Robolectric.buildActivity(MyNativeActivityGoogle.class, gameIntent).setup().get();
        // Start-up work posted to the main looper runs here, before the engine's calls below.
        runMainLooper();

        // What the engine asks for in the first minutes of play.
        game.getPriceCoins();
        game.ReportLeaderboardScore("leaderboard_best_score", 1200);
        game.incrementAchievement("achievement_first_world", 1, 4);
        game.loadInterstitial();
        // The looper runs between loading and showing, so whatever the load posts is handled
        // before the show.
        runMainLooper();
        game.showInterstitial();
        runMainLooper();
    }

    /**
     * Moves the main looper's clock 100 ms at a time, one second in all, so delayed posts run too,
     * and sleeps 50 ms each round. Unlike GameTestBase, this class doesn't make background work
     * run at once, so the sleeps give it real time to post its results.
     */
    private static void runMainLooper() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
