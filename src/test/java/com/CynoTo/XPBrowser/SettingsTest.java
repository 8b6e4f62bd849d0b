/*
 * Drives the settings screen under Robolectric, both as the browser's main menu starts it for a
 * result and on its own. startBrowser prepares the cache and resets the shared static tab list
 * before building the launcher activity. openFromMainMenu then clicks through the menu and
 * captures the started intent. The first test builds Screen_Settings from that intent and hands
 * its result back through receiveResult. The second test covers the unchanged back path, the about
 * text, the search-engine dialog and the result set by the privacy-policy button.
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.browser.web.BrowserWebView;
import b.r.y;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** The launcher screen, with the quick-link favicons cached so nothing is fetched. */
    static Screen_Browser startBrowser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // createNewFile returns false and leaves an existing file as it is, so calling
        // startBrowser more than once in a run is harmless.
        for (String host : new String[]{"m.vk.com", "mobile.twitter.com", "m.facebook.com", "www.instagram.com"})
            new File(context.getCacheDir(), "favicon-" + host + ".png").createNewFile();
        // Screen_Browser.tabs is static and outlives a single test in the same JVM; a fresh list
        // keeps earlier tabs out of the size check below.
        Screen_Browser.tabs = new ArrayList<>();
        return Robolectric.buildActivity(Screen_Browser.class, new Intent(context, Screen_Browser.class)).setup().get();
    }

    /** Clicks a button of the browser's main menu; returns the screen it starts for a result. */
    static IntentForResult openFromMainMenu(Screen_Browser browser, int button) {
        browser.findViewById(R.id.screen_browser_fab_show_main_menu).performClick();
        browser.findViewById(button).performClick();
        // The menu starts the next screen for a result, so the shadow records the start instead of
        // running it. The returned record carries the intent that the result is later delivered
        // against.
        return shadowOf(browser).getNextStartedActivityForResult();
    }

    /**
     * Returns the first window view whose text contains the given string. It throws
     * IndexOutOfBoundsException when nothing matches, which fails the test at the click.
     */
    static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Changed switches return RESULT_OK and the browser applies them to every tab. */
    @Test
    public void switchesFromMainMenuApplyToEveryTab() throws Exception {
        Screen_Browser browser = startBrowser();
        // A second tab, so the loop below proves the change reaches more than the current tab; the
        // size check expects exactly two.
        browser.loadUrlInTab("http://127.0.0.1/second", true, true);
        IntentForResult sent = openFromMainMenu(browser, R.id.layout_main_menu_fab_open_settings);
        Screen_Settings settings = Robolectric.buildActivity(Screen_Settings.class, sent.intent).setup().get();
        // One click per switch must leave all three stored false. The getBoolean default of true
        // makes a switch that never wrote its key fail the assertion.
        for (int id : new int[]{R.id.screen_settings_sc_javascript, R.id.screen_settings_sc_cookies, R.id.screen_settings_sc_upload_images})
            settings.findViewById(id).performClick();
        SharedPreferences prefs = settings.getSharedPreferences("SETTINGS", 0);
        assertFalse(prefs.getBoolean("JavaScript", true) || prefs.getBoolean("Cookies", true) || prefs.getBoolean("UploadImages", true));

        button(settings, "Back").performClick();
        // Robolectric does not pass results between activities by itself, so the settings' result
        // code and intent are handed to the browser by hand.
        shadowOf(browser).receiveResult(sent.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(2, Screen_Browser.tabs.size());
        for (BrowserWebView tab : Screen_Browser.tabs) {
            tab.chromeClient.onProgressChanged(tab, 100); // runs the page script, then restores the setting
            assertFalse(tab.getSettings().getJavaScriptEnabled() || tab.getSettings().getLoadsImagesAutomatically());
        }
    }

    @Test
    public void unchangedBackSearchEngineAboutPrivacyPolicy() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Screen_Settings.class);
        Screen_Settings settings = Robolectric.buildActivity(Screen_Settings.class, intent).setup().get();
        settings.findViewById(R.id.screen_settings_sc_upload_images).performClick();
        settings.findViewById(R.id.screen_settings_sc_upload_images).performClick();
        // Two clicks return the switch to where it started, so back reports RESULT_CANCELED:
        // settings left as they were count as no change.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

        // A new activity, since the first one finished on back.
        settings = Robolectric.buildActivity(Screen_Settings.class, intent).setup().get();
        // The end year of the text follows the current calendar, so the expectation is built the
        // same way to hold in any year.
        assertEquals("XP Browser 1.0\n\u00A9 Sample Studio, 2018-" + Calendar.getInstance().get(Calendar.YEAR),
                ((TextView) settings.findViewById(R.id.screen_settings_tv_about_browser)).getText().toString());
        View icon = settings.findViewById(R.id.screen_settings_ImageView_SEARCH_SYSTEM);
        assertEquals(y.f().get(0).iconResId, shadowOf(icon.getBackground()).getCreatedFromResId());
        button(settings, "Search engine").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        HistoryTest.idle(0);
        assertEquals(y.f().size(), list.getChildCount());
        for (int i = 0; i < y.f().size(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.item_link_tv_title);
            assertEquals(y.f().get(i).label, label.getText().toString());
            // Only row 0, the entry whose icon the screen showed at start, may use the accent
            // colour.
            assertEquals(i == 0, label.getCurrentTextColor() == y.b(settings, R.attr.colorAccent));
        }
        // Picking row 2 must close the dialog, make y.a(settings, -1) equal that entry's nameResId
        // and switch the icon to its iconResId.
        list.getChildAt(2).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(y.f().get(2).nameResId, y.a(settings, -1));
        assertEquals(y.f().get(2).iconResId, shadowOf(icon.getBackground()).getCreatedFromResId());

        button(settings, "Privacy policy").performClick();
        // The policy is not opened here: the screen returns to the browser with RESULT_OK and the
        // address in the url extra.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("https://samplestudio.example/XP-Browser/privacy_policy.html", shadowOf(settings).getResultIntent().getStringExtra("url"));
    }
}
