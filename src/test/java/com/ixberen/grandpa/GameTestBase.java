/*
 * setUpHost runs before each test and prepares the Application, the billing binding and the shared
 * sign-in switch. start, restart and idle then drive MyNativeActivityGoogle through its lifecycle
 * and the main looper. The log helpers read ShadowLog, which is how the tests see what the game
 * sent to each service. answerPurchaseScreen completes a purchase by feeding the store's answer
 * back into the activity.
 */
package com.ixberen.grandpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ixberen.host.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the host's part, as a device would: the billing service bound to the stand-in, the
 * expansion file where the store puts it, and the main looper run on demand.
 */
@RunWith(HostRunner.class)
public abstract class GameTestBase {
    protected Application app;
    protected BillingServiceStandIn store;
    protected ActivityController<MyNativeActivityGoogle> controller;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Background work runs at once, its results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The refusal switch is static and GamesTest turns it on, so every test resets it to keep
        // one test's refusal out of the next.
        GoogleApiClient.refuseSignIn(false);
        // A new store for each test keeps prices and purchases from carrying over.
        store = new BillingServiceStandIn(app);
        // The action and package must match IabHelper's bind intent exactly; otherwise bindService
        // finds nothing and billing setup fails.
        final Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
    }

    /**
     * Only tests that go through CheckDataActivity need this, and that activity checks nothing but
     * existence, so an empty file is enough; start() skips the launcher and needs no file.
     */
    protected void putExpansionFile() throws Exception {
        final File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.ixberen.grandpa/main.1.com.ixberen.grandpa.obb");
        obb.getParentFile().mkdirs();
        obb.createNewFile();
    }

    protected MyNativeActivityGoogle start() {
        return start(new Intent(app, MyNativeActivityGoogle.class));
    }

    protected MyNativeActivityGoogle start(Intent intent) {
        // setup() takes the activity through create, start and resume, and the controller is kept
        // for restart.
        controller = Robolectric.buildActivity(MyNativeActivityGoogle.class, intent).setup();
        // Idling runs what setup posted, such as the billing and sign-in callbacks, so assertions
        // see a settled game.
        idle();
        return controller.get();
    }

    /** Leaves the game and opens it again. */
    protected MyNativeActivityGoogle restart() {
        // The activity is torn down in lifecycle order. The Application, its preferences and its
        // files survive, which is how tests check what persists between starts.
        controller.pause().stop().destroy();
        return start();
    }

    protected static void idle() {
        // This runs every main-looper task already due without moving the clock, so delayed posts
        // stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under tag, oldest first. */
    protected static List<String> log(String tag) {
        final List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only the message text is kept, in the order ShadowLog recorded it.
            messages.add(item.msg);
        }
        return messages;
    }

    /** How many times tag logged message. */
    protected static int count(String tag, String message) {
        int n = 0;
        for (String m : log(tag)) {
            // The match is exact: count("TWP", "Sign-in failed.") counts only lines equal to that
            // text.
            if (m.equals(message)) {
                n++;
            }
        }
        return n;
    }

    /** Plays the store's purchase screen: returns the answer its intent holds. */
    protected void answerPurchaseScreen(Activity activity) {
        final ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // This is the PendingIntent the store put under BUY_INTENT, and its saved intent also
        // serves as the screen's answer.
        final Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // A missing RESPONSE_CODE reads as -1, so it counts as cancelled like any nonzero code.
        final int resultCode = 0 == screen.getIntExtra("RESPONSE_CODE", -1) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        ((MyNativeActivityGoogle) activity).onActivityResult(request.requestCode, resultCode, screen);
    }
}
