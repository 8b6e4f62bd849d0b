// Stand-in for the Google Mobile Ads SDK (no registry serves it here): it never fills, so no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain, empty view that layouts hold in place of a banner ad. Loading never fills it and never
 * calls the listener.
 */
public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Always false here, while the SDK returns true whenever a request is in flight.
     */
    public boolean isLoading() {
        return false;
    }

    /**
     * The listener is dropped rather than kept, as the SDK would keep it.
     */
    public void setAdListener(AdListener listener) {
    }
}
