package com.ixberen.grandpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.Test;

public class PurchaseTest extends GameTestBase {
    @Test
    public void unpaidPurchaseEndsCancelled() {
        final MyNativeActivityGoogle game = start();
        // The store is left unpaid, so the screen answers RESPONSE_CODE 1 (user cancelled); until
        // answerPurchaseScreen runs, the purchase stays active even after idle().
        game.purchaseCoins(0, 1, "x");
        idle();
        assertTrue(game.hasActivePurchases());
        answerPurchaseScreen(game);
        idle();
        assertFalse(game.hasActivePurchases());
        // The balance stays at the 100 coins every test starts with.
        assertEquals(100, game.getNumCoins());
        assertTrue(log("Flurry").contains("event Buy {result=cancel}"));
        assertTrue(log("Flurry").contains("event Buy_coins_popup {result=cancel}"));
        assertEquals(1, count("grandpa_app", "onFailedPurchase"));
    }

    @Test
    public void paidCoinsAreGrantedOnlyOnceConsumed() {
        store.setPaid(true);
        final MyNativeActivityGoogle game = start();
        game.purchaseCoins(0, 0, "level 7");
        answerPurchaseScreen(game);
        // The screen has answered, yet coins are still 100: the grant waits for the consume step,
        // which only runs in idle(); after it, the balance is 100 + 100 = 200.
        assertEquals(100, game.getNumCoins());
        idle();
        assertEquals(200, game.getNumCoins());
        assertTrue(log("grandpa_app").contains("onPurchasedCoins 0"));
        assertTrue(log("Adjust").contains("event fppwhw"));
        // The origin and the additional data are reported once, with this purchase only.
        assertTrue(log("Flurry").contains("event Buy_coins_level {result=coins_1}"));
        assertTrue(log("Flurry").contains("event Bought_coins {coins_1=level 7}"));
        game.purchaseCoins(0, 2, null);
        answerPurchaseScreen(game);
        idle();
        assertEquals(300, game.getNumCoins());
        assertTrue(log("Flurry").contains("event Buy_coins_slots {result=coins_1}"));
        // The second purchase passes null as its extra data, so the "level 7" event is still
        // counted once.
        assertEquals(1, count("Flurry", "event Bought_coins {coins_1=level 7}"));
    }

    @Test
    public void unknownProductFailsAtOnceAndOwnedItemIsRestored() {
        final MyNativeActivityGoogle game = start();
        // Pack index 4 matches no product, so the failure is reported synchronously, with no
        // idle(), and no getBuyIntent reaches the store.
        game.purchaseCoins(4, 0, null);
        assertEquals(1, count("grandpa_app", "onFailedPurchase"));
        assertFalse(log("Billing").toString().contains("getBuyIntent"));

        // Index 1 names world_2. The store already owns it, so getBuyIntent answers 7 and the game
        // restores the item (state 2) instead of keeping a pending purchase.
        store.setOwned("world_2", 0);
        game.purchaseWorld(1);
        idle();
        assertEquals(2, game.getWorldPurchaseState(1));
        assertFalse(game.hasActivePurchases());
    }

    @Test
    public void worldStateChangesAndTellsTheEngineOnlyOnChange() {
        store.setPaid(true);
        MyNativeActivityGoogle game = start();
        game.purchaseWorld(0);
        answerPurchaseScreen(game);
        idle();
        assertEquals(1, game.getWorldPurchaseState(0));
        assertTrue(log("Adjust").contains("event xii8gj"));
        // The first restart lifts the bought world from state 1 to 2 and tells the engine. The
        // second restart finds it at 2 already and stays silent, so onPurchasedWorld 0 is logged
        // twice in all.
        restart();
        restart();
        assertEquals(2, controller.get().getWorldPurchaseState(0));
        assertEquals(2, count("grandpa_app", "onPurchasedWorld 0"));
    }

    @Test
    public void ownedItemsAreRestoredAndRevokedOnesTakenBack() {
        // The saved preference says world index 2 was bought, but the store reports world_3 in
        // state 2 (refunded), so start() takes it back to 0 and logs onUnpurchasedWorld 2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("purchase_world_3", 1).commit();
        store.setOwned("world_1", 0);
        store.setOwned("world_3", 2);
        final MyNativeActivityGoogle game = start();
        assertEquals(2, game.getWorldPurchaseState(0));
        assertEquals(0, game.getWorldPurchaseState(2));
        assertTrue(log("grandpa_app").contains("onUnpurchasedWorld 2"));
    }

    @Test
    public void pricesAreToldByPackIndexAndKnownOnesWithoutAsking() {
        store.setPrice("coins_1", "$0.99");
        store.setPrice("coins_3", "$4.99");
        store.setPrice("world_3", "$1.99");
        final MyNativeActivityGoogle game = start();
        // Coin prices are broadcast by pack index: coins_1 is index 0 and coins_3 is index 2. The
        // second getPriceCoins repeats both known prices without asking the store, which is why
        // each price is counted twice.
        game.getPriceCoins();
        game.getPriceWorld(2);
        idle();
        game.getPriceCoins();
        idle();
        assertEquals(2, count("grandpa_app", "broadcastPriceCoins 0 $0.99"));
        assertEquals(2, count("grandpa_app", "broadcastPriceCoins 2 $4.99"));
        assertTrue(log("grandpa_app").contains("broadcastPriceWorld 2 $1.99"));
        // The second request asks only for the products with no price yet.
        assertTrue(log("Billing").get(log("Billing").size() - 1).startsWith("getSkuDetails []"));
    }

    @Test
    public void productIdsMapBackToTheirKeys() {
        final MyNativeActivityGoogle game = start();
        assertEquals("purchase_world_3", game.getSkuKey("world_3"));
        assertEquals("purchase_coins_1", game.getSkuKey("coins_1"));
        assertEquals("purchase_hint_2", game.getSkuKey("hint_2"));
        assertEquals("purchase_undo_4", game.getSkuKey("undo_4"));
        assertEquals("purchase_bombs_3", game.getSkuKey("bombs_3"));
        // This activity maps an id it does not know to "twp_unknown"; the base activity maps
        // "noads" to "purchase_noads" instead.
        assertEquals("twp_unknown", game.getSkuKey("noads"));
        assertTrue(game.isConsumable("bombs_1"));
        assertFalse(game.isConsumable("world_1"));
    }

    @Test
    public void withNoBillingServiceSetupFailsAndPurchasesFail() {
        // Robolectric then refuses to bind the billing action, so setup fails and a later purchase
        // fails at once without starting.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        final MyNativeActivityGoogle game = start();
        assertTrue(log("TWP").toString().contains("SK failed to setup"));
        game.purchaseWorld(0);
        assertEquals(1, count("grandpa_app", "onFailedPurchase"));
        assertFalse(game.hasActivePurchases());
    }
}
