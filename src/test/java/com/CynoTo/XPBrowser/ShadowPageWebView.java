/*
 * Shadows WebView so tests can steer and observe a page without rendering. Tests set progress and
 * href before acting, then read script, stopped and found afterwards. Real loads and base-less
 * data pages are pushed into the shadow's history, so back and forward find entries.
 */
package com.CynoTo.XPBrowser;

import android.graphics.Color;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's WebView as a real one: javascript: keeps the address, a load or data page commits an entry. */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    /**
     * Starts at 100, so every page counts as fully loaded unless a test lowers it.
     */
    public int progress = 100;
    public String script, href;
    public boolean stopped, found;
    @Implementation protected void loadUrl(String url) {
        // A javascript: URL only replaces the last stored script; it neither reaches the super
        // loadUrl nor adds a history entry.
        if (url.startsWith("javascript:")) script = url;
        else { super.loadUrl(url); pushEntryToHistory(url); }
    }
    @Implementation protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
        super.loadDataWithBaseURL(base, data, mime, enc, history);
        // Only a load without a base URL commits PageEventsTest.DATA as an entry; with a base URL,
        // the super call's bookkeeping is all that happens.
        if (base == null) pushEntryToHistory(PageEventsTest.DATA);
    }
    @Implementation protected int getProgress() { return progress; }
    @Implementation protected void stopLoading() { stopped = true; }
    @Implementation protected boolean showFindDialog(String text, boolean showIme) { return found = true; }
    @Implementation protected Picture capturePicture() {
        Picture picture = new Picture();
        picture.beginRecording(4, 3).drawColor(Color.RED);
        picture.endRecording();
        return picture;
    }
    /**
     * Returns a new main-looper Handler on each call, so posted messages run when the test idles
     * that looper.
     */
    @Implementation protected Handler getHandler() { return new Handler(Looper.getMainLooper()); }
    @Implementation protected void requestFocusNodeHref(Message msg) {
        // Answers with whatever href a test set, or null when it set none, and delivers the
        // message straight away.
        msg.getData().putString("url", href);
        msg.sendToTarget();
    }
}
