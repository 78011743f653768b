/*
 * Runs the launcher path. With the expansion file present, CheckDataActivity starts the game and
 * finishes, and the game's start-up log shows each service being set up; without the file nothing
 * starts and the launcher shows the missing-file text.
 */
package com.ixberen.grandpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends GameTestBase {
    @Test
    public void launcherStartsTheGameWhichSetsEverythingUp() throws Exception {
        putExpansionFile();
        final CheckDataActivity launcher = Robolectric.buildActivity(CheckDataActivity.class).setup().get();
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MyNativeActivityGoogle.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Starting the game from the launcher's own intent gives it exactly what a device would.
        final MyNativeActivityGoogle game = start(started);
        assertEquals(5, game.getNumHints());
        assertTrue(log("TWP").toString(), log("TWP").contains("Container version = 1"));
        assertTrue(log("Flurry").contains("event _start {normal=1}"));
        assertTrue(log("TWP").contains("SK success setup"));
        // The assertion message prints the whole Billing log if the purchases query is missing.
        assertTrue(log("Billing").toString(), log("Billing").contains("getPurchases {}"));
        assertTrue(log("TWP").contains("Sign-in succeeded."));
    }

    @Test
    public void missingExpansionFileStartsNothing() {
        final CheckDataActivity launcher = Robolectric.buildActivity(CheckDataActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedActivity());
        // setContentView made the TextView the only child of the content frame.
        final ViewGroup content = launcher.findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.expansion_missing), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
