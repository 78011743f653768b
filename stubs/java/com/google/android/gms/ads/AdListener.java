/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): hears what happens to an
 * ad; the game listens for its closing and for a load that failed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
