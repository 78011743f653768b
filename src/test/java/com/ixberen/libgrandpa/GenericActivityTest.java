/*
 * Tests the library's base MyNativeActivity alone, without the Google subclass. It covers sticky
 * immersive mode and how it is reapplied, first-run defaults and analytics, coin use, the store
 * hook that does nothing, and noads bookkeeping through doPurchase, doUnpurchase and resetAll.
 * immersive checks the decor view for the IMMERSIVE_STICKY flag.
 */
package com.ixberen.libgrandpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.ixberen.grandpa.GameTestBase;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GenericActivityTest extends GameTestBase {
    private static boolean immersive(MyNativeActivity activity) {
        return 0 != (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Test
    public void startsImmersiveWithFirstRunCountsAndPromo() {
        final MyNativeActivity activity = Robolectric.buildActivity(MyNativeActivity.class).setup().get();
        idle();
        assertTrue(immersive(activity));
        // After the flags are cleared, letting the main looper run for 500 ms brings immersive
        // mode back, so the activity reapplies it within that time.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(immersive(activity));

        // A first run starts with 5 hints, logs normal=1 and reports 0 promo items to the engine.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app).getInt("num_hints", 0));
        assertTrue(log("Flurry").contains("event _start {normal=1}"));
        assertTrue(log("grandpa_app").contains("onMoreFromIxberenLoaded 0"));
        // The amount is added as given: 100 + (-30) = 70.
        activity.useCoins(-30);
        assertEquals(70, activity.getNumCoins());
        // Its store hook is empty: a purchase starts nothing, an unknown product fails at once.
        activity.purchaseWorld(0);
        activity.purchaseCoins(7, 0, null);
        assertEquals(1, count("grandpa_app", "onFailedPurchase"));
    }

    @Test
    public void immersiveStopsWithTheActivity() {
        // Once the activity has been destroyed, clearing the flags stays cleared, because nothing
        // reapplies them.
        final MyNativeActivity activity = Robolectric.buildActivity(MyNativeActivity.class).setup().pause().stop().destroy().get();
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(immersive(activity));
    }

    @Test
    public void noAdsIsBoughtTakenBackAndReset() {
        final MyNativeActivity activity = Robolectric.buildActivity(MyNativeActivity.class).setup().get();
        assertEquals("purchase_noads", activity.getSkuKey("noads"));
        activity.doPurchase("noads", false);
        assertTrue(activity.haveNoAdsPurchase());
        activity.doUnpurchase("noads");
        assertFalse(activity.haveNoAdsPurchase());
        activity.doPurchase("noads", true);
        activity.doPurchase("world_1", false);
        // resetAll clears noads and world state without an onUnpurchasedNoAds callback. That
        // leaves two purchase callbacks and just the one unpurchase logged by doUnpurchase.
        activity.resetAll();
        assertFalse(activity.haveNoAdsPurchase());
        assertEquals(0, activity.getWorldPurchaseState(0));
        assertEquals(2, count("grandpa_app", "onPurchasedNoAds"));
        assertEquals(1, count("grandpa_app", "onUnpurchasedNoAds"));
    }
}
