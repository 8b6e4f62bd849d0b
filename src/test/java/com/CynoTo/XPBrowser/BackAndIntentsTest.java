/*
 * Robolectric checks of Screen_Browser's back-key chain and of the VIEW, WEB_SEARCH and ASSIST
 * intents it handles. The browser keeps tabs and currentTab in static fields, and
 * BrowserWebView.customViewCallback is static as well, so state can cross test methods. tab()
 * reads the current tab from those statics. submit types into the smart line and sends the IME Go
 * action, as a user would.
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;

import app.browser.web.BrowserWebView;
import b.r.y;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackAndIntentsTest {
    Screen_Browser a;
    boolean hidden;

    @Before
    public void reset() {
        // Clears the static fullscreen callback so one test's custom-view state can't carry into
        // the next.
        BrowserWebView.customViewCallback = null;
    }

    BrowserWebView tab() {
        return Screen_Browser.tabs.get(Screen_Browser.currentTab);
    }

    void submit(String text) {
        // The tap opens search, as a user's tap on the smart line would, before the text and the
        // Go action are given.
        a.findViewById(R.id.screen_browser_ett_smart_line).performClick();
        a.getSmartLine().setText(text);
        a.getSmartLine().onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void backKeyStepsThroughItsChain() {
        a = Robolectric.buildActivity(Screen_Browser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The long click is what leaves two tabs for the tab-closing steps at the end.
        a.findViewById(R.id.screen_browser_b_show_tabs).performLongClick();
        submit("a.org");
        submit("b.org");

        // A fake fullscreen view whose callback records being hidden; the first back press must
        // close it and clear the static callback.
        tab().chromeClient.onShowCustomView(new View(a), new WebChromeClient.CustomViewCallback() {
            public void onCustomViewHidden() { hidden = true; }
        });
        a.onBackPressed();
        assertTrue(hidden);
        assertNull(BrowserWebView.customViewCallback);
        assertNotNull(a.findViewById(R.id.screen_browser_fl_web_container));

        // Each back press below undoes exactly one layer, in order: tabs panel, main menu, then
        // search.
        View tabs = a.findViewById(R.id.layout_tabs_rl_root), menu = a.findViewById(R.id.layout_main_menu_rl_root);
        a.findViewById(R.id.screen_browser_b_show_tabs).performClick();
        a.onBackPressed();
        assertEquals(View.GONE, tabs.getVisibility());
        a.findViewById(R.id.screen_browser_fab_show_main_menu).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        a.findViewById(R.id.screen_browser_ett_smart_line).performClick();
        assertTrue(a.isSearchOpen());
        a.onBackPressed();
        assertFalse(a.isSearchOpen());

        // With every overlay closed, back walks the tab: from b.org to a.org, then hides the page,
        // then closes the second tab, then finishes.
        a.onBackPressed();
        assertEquals("http://a.org/", tab().getUrl());
        assertTrue(tab().pageVisible);
        a.onBackPressed();
        assertFalse(tab().pageVisible);
        assertEquals(View.GONE, a.findViewById(R.id.screen_browser_fl_web_container).getVisibility());
        assertEquals(2, Screen_Browser.tabs.size());
        a.onBackPressed();
        assertEquals(1, Screen_Browser.tabs.size());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Finishing stores the open tabs, so reading them back gives the one tab that remained.
        assertEquals(1, y.f(a, null).size());
    }

    @Test
    public void viewSearchAndAssistIntents() {
        ActivityController<Screen_Browser> c = Robolectric.buildActivity(Screen_Browser.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/one"))).setup();
        a = c.get();
        assertEquals(1, Screen_Browser.tabs.size());
        assertEquals("http://127.0.0.1:1/one", tab().getUrl());
        assertTrue(tab().pageVisible);

        // newIntent delivers a web search to the running activity; it opens a second, current tab
        // on the chosen engine's search URL.
        c.newIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "red fox"));
        assertEquals(2, Screen_Browser.tabs.size());
        assertEquals(1, Screen_Browser.currentTab);
        assertEquals(y.a(a).buildSearchUrl("red fox"), tab().getUrl());
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_browser_fl_web_container).getVisibility());
        // Back on that tab closes it and returns to the first tab's page.
        a.onBackPressed();
        assertEquals(1, Screen_Browser.tabs.size());
        assertEquals("http://127.0.0.1:1/one", tab().getUrl());

        // ASSIST opens search prefilled with the current tab's address.
        c.newIntent(new Intent(Intent.ACTION_ASSIST));
        assertTrue(a.isSearchOpen());
        assertEquals("http://127.0.0.1:1/one", a.getSmartLine().getText().toString());
    }
}
