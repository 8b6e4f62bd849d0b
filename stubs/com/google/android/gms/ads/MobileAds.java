// Stand-in for the Google Mobile Ads SDK (no registry serves it here): it never fills, so no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Initializing does nothing: there is no ad service behind the stand-in.
 */
public class MobileAds {
    private MobileAds() {
    }

    /**
     * The SDK also offers an overload that takes a completion listener; here only the context form
     * exists, and it ignores the context.
     */
    public static void initialize(Context context) {
    }
}
