/*
 * A plain stand-in for the Google Mobile Ads listener, an ad service that is not rebuilt here. The
 * InterstitialAd stand-in shows no ad, so it never calls onAdClosed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
