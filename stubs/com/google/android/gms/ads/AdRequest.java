// Stand-in for the Google Mobile Ads SDK (no registry serves it here): it never fills, so no ad is ever shown.
package com.google.android.gms.ads;

/**
 * An ad request; it carries nothing.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        /**
         * The SDK's Builder can also add keywords and a content URL; this one only builds an empty
         * request.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
