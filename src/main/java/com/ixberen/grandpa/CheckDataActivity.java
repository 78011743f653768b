/*
 * Checks only that the expansion file exists, under the name Helpers builds from the package and
 * the pakVersion resource, before handing over to the game activity.
 */
package com.ixberen.grandpa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;

/**
 * The Google Play flavour's launcher. The game needs its main expansion file; when the file is on
 * the device, this starts the game with the extras it was given and finishes, and when it is
 * missing, it says so and starts nothing.
 */
public class CheckDataActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Passing true asks for the main file's name rather than the patch file's.
		final String mainPak = Helpers.getExpansionAPKFileName(
				this,
				true,
				getResources().getInteger(R.integer.pakVersion));
		if (new File(Helpers.generateSaveFileName(this, mainPak)).exists()) {
			final Intent intent = new Intent(this, MyNativeActivityGoogle.class);
			// The launching intent's extras are copied so the game sees what the launcher was
			// started with.
			intent.putExtras(getIntent());
			startActivity(intent);
			// Finishing takes the launcher off the back stack.
			finish();
		} else {
			MyUtils.Log("Missing expansion file " + mainPak);
			final TextView message = new TextView(this);
			message.setText(R.string.expansion_missing);
			// The activity stays open showing only this text, and nothing retries the check.
			setContentView(message);
		}
	}
}
