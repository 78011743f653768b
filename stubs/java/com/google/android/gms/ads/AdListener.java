/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): hears what happens to an
 * ad; the game listens only for its closing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
