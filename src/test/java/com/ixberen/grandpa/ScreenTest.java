/*
 * Checks how the game activity hands off to other apps and the system: links, Facebook, mail,
 * rating, screen orientation, interstitial ads, Adjust's lifecycle calls, the expansion file path
 * and alerts. Each test calls the method the engine would call, then reads the started intent, the
 * latest dialog or a log through Robolectric's shadows. Started activities are queued, so
 * nextStarted takes them one at a time in call order.
 */
package com.ixberen.grandpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.Surface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

public class ScreenTest extends GameTestBase {
    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call consumes exactly one
        // start.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void linksAndMailOpenTheirApps() {
        final MyNativeActivityGoogle game = start();
        game.openURL("https://games.example/grandpa");
        assertEquals(Uri.parse("https://games.example/grandpa"), nextStarted().getData());
        game.gotoFacebook("1234", "grandpa");
        assertEquals(Uri.parse("http://www.facebook.com/grandpa"), nextStarted().getData());
        final PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        game.gotoFacebook("1234", "grandpa");
        assertEquals(Uri.parse("fb://profile/1234"), nextStarted().getData());

        game.feedback();
        // The started intent carries the mail under EXTRA_INTENT, as a chooser does, so the
        // subject and recipient are read from that inner intent.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        game.recommend();
        mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.CONTENT), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateAsksThenOpensTheStorePage() {
        final Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixberen.grandpa"));
        final ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "Store";
        // Registering a resolver makes the market URI resolve to a store activity for this package
        // manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, market);
        final MyNativeActivityGoogle game = start();
        // The Java literal holds a backslash and an n; the dialog shows a real line break, so
        // onRate converts that two-character sequence.
        game.onRate("Rate", "Like it?\\nRate it", true);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Like it?\nRate it", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(store.getData(), nextStarted().getData());
        assertTrue(log("Flurry").contains("event Options {action=rate}"));
    }

    @Test
    public void rotationLocksThePresentLandscapeSide() {
        final MyNativeActivityGoogle game = start();
        // The game reports the display's rotation. Locking at 90 gives LANDSCAPE and at 180 gives
        // REVERSE_LANDSCAPE; enableRotation then returns to SENSOR_LANDSCAPE.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, game.getRotation());
        game.disableRotation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        game.disableRotation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
        game.enableRotation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
    }

    @Test
    public void secondAdLoadWaitsUntilTheAdIsClosed() {
        final MyNativeActivityGoogle game = start();
        // The second load, made while an ad is already loaded, adds nothing. Only after showing
        // and closing does the third call load again, for 2 loads in all.
        game.loadInterstitial();
        game.loadInterstitial();
        game.showInterstitial();
        idle();
        game.loadInterstitial();
        assertEquals(2, count("Ads", "interstitial loaded for ca-app-pub-0000000000000000/0000000000"));
        assertTrue(log("Ads").contains("interstitial closed"));
    }

    @Test
    public void failedAdLoadIsTriedAgain() {
        final MyNativeActivityGoogle game = start();
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the first load fails and logs no "loaded" line; once the network
        // is back, the next call loads, giving a count of 1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        game.loadInterstitial();
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        game.loadInterstitial();
        assertEquals(1, count("Ads", "interstitial loaded for ca-app-pub-0000000000000000/0000000000"));
    }

    @Test
    public void adjustFollowsTheActivity() {
        start();
        controller.pause();
        // The whole log must be exactly these two lines in this order, so the activity forwards
        // its resume and pause and nothing else.
        assertEquals(java.util.Arrays.asList("resumed", "paused"), log("Adjust"));
    }

    @Test
    public void expansionFileProjectTypeAndAlerts() {
        final MyNativeActivityGoogle game = start();
        // The expected path is the obb directory for the package, holding main.<version
        // code>.<package>.obb, with version 1 here.
        assertEquals(Environment.getExternalStorageDirectory()
                + "/Android/obb/com.ixberen.grandpa/main.1.com.ixberen.grandpa.obb", game.getMegapakName());
        assertEquals("google", game.getProjType());
        game.showAlert("Saved");
        assertEquals("Saved", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }
}
