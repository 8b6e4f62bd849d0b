// Stand-in for the Google Mobile Ads SDK (no registry serves it here): it never fills, so no ad is ever shown.
package com.google.android.gms.ads;

/**
 * Told about ad events; the stand-in never loads an ad, so onAdLoaded is never called.
 */
public abstract class AdListener {
    /**
     * The SDK's AdListener also has failure, open, close, click and impression callbacks; this
     * stub has only this one.
     */
    public void onAdLoaded() {
    }
}
