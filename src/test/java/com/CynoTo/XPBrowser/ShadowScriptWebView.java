package com.CynoTo.XPBrowser;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host fact: Robolectric's WebView takes loadUrl("javascript:...") as a new address; a real WebView runs the script and keeps its page, so this one does too. */
@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
    @Implementation
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) evaluateJavascript(url, null);
        else super.loadUrl(url);
    }
}
