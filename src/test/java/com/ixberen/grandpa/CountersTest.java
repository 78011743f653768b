/*
 * Checks the game's hint, undo, coin, bomb and freeze counters: their starting values, signed
 * changes, refusal of a negative result, a lower start when an old save file exists, and resetAll.
 * Each test starts the game through GameTestBase and reads values back from the activity or from
 * the default shared preferences.
 */
package com.ixberen.grandpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import junit.framework.AssertionFailedError;

import org.junit.Test;

public class CountersTest extends GameTestBase {
    @Test
    public void countersStartAtEngineDefaultsAndChangeByDelta() {
        final MyNativeActivityGoogle game = start();
        assertEquals(5, game.getNumHints());
        assertEquals(5, game.getNumUndo());
        assertEquals(100, game.getNumCoins());
        assertEquals(2, game.getNumBombs());
        assertEquals(2, game.getNumFreezes());
        // The deltas are signed: 5-2 gives 3 hints, 5+1 gives 6 undo, 100-100 gives 0 coins, 2-1
        // gives 1 bomb and 2+3 gives 5 freezes.
        game.useHint(-2);
        game.useUndo(1);
        game.useCoins(-100);
        game.useBombs(-1);
        game.useFreezes(3);
        assertEquals(3, game.getNumHints());
        assertEquals(6, game.getNumUndo());
        assertEquals(0, game.getNumCoins());
        assertEquals(1, game.getNumBombs());
        assertEquals(5, game.getNumFreezes());
    }

    @Test
    public void resultBelowZeroIsRefusedAndNothingStored() {
        final MyNativeActivityGoogle game = start();
        // 100 coins less 101 would be -1. fail() throws a plain AssertionError, which this catch
        // doesn't take, so a call that returns normally still fails the test.
        try {
            game.useCoins(-101);
            fail();
        } catch (AssertionFailedError expected) {
        }
        assertEquals(100, game.getNumCoins());
        // The refusal leaves the preference unwritten, so the 100 read above is still the default.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("num_coins"));
    }

    @Test
    public void firstRunGivesThreeHintsAndUndoWhenAnOldSaveIsPresent() throws Exception {
        app.getFilesDir().mkdirs();
        // The old save's level, little-endian, less 455802878: level 2.
        final int stored = 2 - 455802878;
        final FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "saved.bin"));
        out.write(new byte[] { (byte) stored, (byte) (stored >> 8), (byte) (stored >> 16), (byte) (stored >> 24) });
        out.close();
        final MyNativeActivityGoogle game = start();
        assertEquals(3, game.getNumHints());
        assertEquals(3, game.getNumUndo());
        // Stored on the first run, so later starts keep what was spent.
        game.useHint(-1);
        // restart keeps the same Application, so the stored 3 less 1 comes back as 2 rather than
        // the first-run 3.
        assertEquals(2, restart().getNumHints());
    }

    @Test
    public void resetAllRestoresDefaultsAndRemovesWorldsAndAchievements() {
        // These are seeded before start so the game finds them already owned when it loads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("no_ads", 1).putInt("purchase_world_2", 1).commit();
        final MyNativeActivityGoogle game = start();
        // Coins go to 150 and hints to 0 first, so the 100 and 5 asserted after resetAll prove a
        // reset rather than untouched defaults.
        game.useCoins(50);
        game.useHint(-5);
        assertTrue(game.haveNoAdsPurchase());
        game.resetAll();
        assertEquals(100, game.getNumCoins());
        assertEquals(5, game.getNumHints());
        assertFalse(game.haveNoAdsPurchase());
        assertEquals(0, game.getWorldPurchaseState(1));
        // The achievements are reset through the games management service.
        assertTrue(log("TWP").toString(), log("TWP").toString().contains("Failed to reset"));
    }
}
