/*
 * Bridges the look flags stored in y's DATA preferences to an activity. The night flag picks one
 * of two styles, and the fullscreen flag sets or clears a window flag.
 */
package com.CynoTo.XPBrowser;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import b.r.y;

/**
 * Applies the stored look (night or day theme, fullscreen) to the app's screens.
 */
public class App {
    /**
     * Applies the night or day theme and fullscreen from the stored settings; call before
     * setContentView.
     */
    public static void setUpActivity(Activity activity) {
        applyTheme(activity);
        setFullScreen(y.c(activity), activity);
    }

    /**
     * Sets the night or day theme, as "DATA" isNightTheme says.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(y.f(activity) ? R.style.AppTheme_Night : R.style.AppTheme);
    }

    /**
     * Turns the window of the activity the context is on fullscreen or back.
     */
    public static void setFullScreen(boolean fullScreen, Context context) {
        // The context is cast to Activity, so any other kind of context throws ClassCastException.
        if (fullScreen) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
