/*
 * Drives both menus through their real buttons and checks what each entry does to the tab, the
 * window and the screens it starts. Each test starts Screen_Browser on A through
 * PageEventsTest.start and keeps the current tab with its ShadowPageWebView. That shadow's
 * progress, stopped, found and script fields let the tests steer and observe the page. Helpers
 * find views by resource name and click menu items. For screens opened for a result, they return
 * the intent so a reply can be fed back through receiveResult.
 */
package com.CynoTo.XPBrowser;

import static com.CynoTo.XPBrowser.PageEventsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.*;
import android.widget.*;
import app.browser.web.BrowserWebView;
import app.util.FileUtils;
import b.r.y;
import java.io.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The page actions (the smart line's right button) and the main menu (fab). */
@RunWith(RobolectricTestRunner.class)
public class PageMenusTest {
    static final String B = "http://127.0.0.1/b";
    ActivityController<Screen_Browser> controller;
    Screen_Browser a;
    BrowserWebView tab;
    ShadowPageWebView page;

    @Before
    public void setUp() {
        controller = start(A);
        a = controller.get();
        tab = tab();
        page = page(tab);
    }

    /**
     * The id is resolved from its name at run time, so item names can be built from strings.
     */
    View find(View root, String name) { return root.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName())); }

    Dialog panel() {
        a.findViewById(R.id.screen_browser_ib_clear_smart_line_or_show_function_menu_or_stop_loading).performClick();
        return ShadowDialog.getLatestDialog();
    }

    void action(String name) {
        Dialog dialog = panel();
        // Every action must also dismiss the panel.
        find(dialog.getWindow().getDecorView(), "dialog_content_functional_panel_ib_" + name).performClick();
        assertFalse(dialog.isShowing());
    }

    String agent() { return tab.getSettings().getUserAgentString(); }

    @Test
    public void pageActions() {
        // At 50% progress the button stops the page instead of opening the panel, so no dialog is
        // shown; progress 100 lets the later presses open it.
        page.progress = 50;
        assertNull(panel());
        assertTrue(page.stopped);
        page.progress = 100;

        action("screenshot");
        // The screenshot must be a non-empty PNG in the "XP Browser/Screenshots" folder of
        // external storage.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "XP Browser/Screenshots").listFiles();
        assertTrue(shots[0].getName().endsWith(".png") && shots[0].length() > 0);
        action("find_in_page");
        assertTrue(page.found);
        // Earlier starts are dropped so that the next started activity is the share chooser.
        shadowOf(a).clearNextStartedActivities();
        action("share");
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(A + "\n"));
        // The first switch puts Windows NT into the user agent and reloads once; the second brings
        // back an agent with " XPBrowser/" and without Windows NT.
        action("change_version");
        assertTrue(agent().contains("Windows NT"));
        assertEquals(1, shadowOf(tab).getReloadInvocations());
        action("change_version");
        assertTrue(agent().contains(" XPBrowser/") && !agent().contains("Windows NT"));
        action("create_shortcut");
        // The shortcut goes out as the launcher's install broadcast, picked out of any other
        // broadcasts by its action.
        Intent shortcut = shadowOf(a.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        assertEquals(A, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
        action("translate");
        // Translate loads a translation address carrying the URI-encoded page address, with auto
        // as source and a word-character target language.
        assertTrue(tab.getUrl().matches("https://translate\\.google\\.com/translate\\?sl=auto&tl=\\w+&js=y&u=" + android.net.Uri.encode(A)));
    }

    @Test
    public void sourceRoundTrip() {
        action("code");
        // The panel asks the page by script to pass its markup to the JSI bridge; the test then
        // calls showHTML itself with sample markup.
        assertTrue(page.script.startsWith("javascript:window.JSI.showHTML("));
        // The page's script hands its markup to the bridge; the edited text comes back.
        ((BrowserWebView.JsBridge) shadowOf(tab).getJavascriptInterface("JSI")).showHTML("<html><body><p>Hi</p></body></html>");
        IntentForResult forResult = shadowOf(a).getNextStartedActivityForResult();
        Activity source = Robolectric.buildActivity(Screen_SourceCode.class, forResult.intent).setup().get();
        EditText code = source.findViewById(R.id.screen_source_code_et);
        code.setText("<html><body>Edited</body></html>");
        ((ViewGroup) ((ViewGroup) code.getParent()).getChildAt(0)).getChildAt(1).performClick(); // Load
        // The edited markup is loaded as data while getPublicURL stays A; refresh from the main
        // menu then loads A again.
        shadowOf(a).receiveResult(forResult.intent, shadowOf(source).getResultCode(), shadowOf(source).getResultIntent());
        assertEquals("<html><body>Edited</body></html>", shadowOf(tab).getLastLoadDataWithBaseURL().data);
        assertEquals(A, tab.getPublicURL());
        click("ib_refresh");
        assertEquals(A, tab.getUrl());
    }

    View item(String name) { return find(a.getWindow().getDecorView(), "layout_main_menu_" + name); }

    /** Opens the main menu (fab), clicks the item. */
    void click(String name) {
        a.findViewById(R.id.screen_browser_fab_show_main_menu).performClick();
        assertEquals(View.VISIBLE, item("rl_root").getVisibility());
        item(name).performClick();
    }

    /**
     * Reads the resource id the item's drawable was created from, so the star icon can be
     * compared.
     */
    int icon(String name) { return shadowOf(((ImageView) item(name)).getDrawable()).getCreatedFromResId(); }

    IntentForResult open(String name, Class<?> screen) {
        click(name);
        IntentForResult forResult = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(screen.getName(), forResult.intent.getComponent().getClassName());
        return forResult;
    }

    void result(IntentForResult forResult, String url) {
        // Replies as the opened screen would on success: RESULT_OK with the address in the "url"
        // extra.
        shadowOf(a).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent().putExtra("url", url));
    }

    @Test
    public void mainMenu() throws Exception {
        // B is loaded over A through the page client, giving one step to go back and forward
        // through.
        tab.pageClient.shouldOverrideUrlLoading(tab, B);
        click("ib_to_back");
        assertEquals(A, tab.getUrl());
        // Back and forward leave the main menu open.
        assertEquals(View.VISIBLE, item("rl_root").getVisibility());
        click("ib_to_forward");
        assertEquals(B, tab.getUrl());
        click("ib_refresh");
        assertEquals(1, shadowOf(tab).getReloadInvocations());
        click("ib_to_back");
        // Going back past A shows the start page and hides the web page; forward shows it again.
        click("ib_to_back"); // past the first page: the start page
        assertFalse(tab.pageVisible);
        click("ib_to_forward");
        assertTrue(tab.pageVisible);

        // The star shows whether the page is bookmarked; bookmarks open with the page to bookmark.
        click("rl_root");
        assertEquals(R.drawable.ic_star_border, icon("fab_open_screen_bookmarks"));
        try (FileWriter writer = new FileWriter(new File(FileUtils.getOrCreateDir(a, "BOOKMARKS"), "a"))) {
            // A bookmark is a JSON file in the BOOKMARKS folder holding a title and a url.
            writer.write("{\"title\":\"A\",\"url\":\"" + A + "\"}");
        }
        IntentForResult bookmarks = open("fab_open_screen_bookmarks", Screen_Bookmarks.class);
        assertEquals(R.drawable.ic_star, icon("fab_open_screen_bookmarks"));
        assertEquals(A, bookmarks.intent.getStringExtra(Intent.EXTRA_TEXT));

        // A url from the settings (privacy policy) opens in a new tab.
        result(open("fab_open_settings", Screen_Settings.class), "http://127.0.0.1/policy");
        assertEquals(2, Screen_Browser.tabs.size());
        assertEquals("http://127.0.0.1/policy", tab().getUrl());
        click("fab_open_downloads");
        assertEquals(Screen_Downloads.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    boolean fullscreen() { return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0; }

    int menuColor() {
        click("rl_root");
        return ((ColorDrawable) item("rl_root").getBackground()).getColor();
    }

    @Test
    public void nightThemeAndFullscreen() {
        click("iv_theme");
        // After the theme item, y.f(a) must return true.
        assertTrue(y.f(a));
        // The views are rebuilt: the page sits dimmed in the new container, the menu in night colours.
        ViewGroup web = a.findViewById(R.id.screen_browser_fl_web_container);
        assertTrue(web.indexOfChild(tab) == 0 && web.getChildCount() == 2);
        assertEquals(0xE6212121, menuColor());
        assertEquals(R.drawable.ic_day, icon("iv_theme"));
        click("ib_fullscreen");
        // The fullscreen item must make y.c(a) true and set the window's fullscreen flag; the menu
        // keeps its night colour.
        assertTrue(y.c(a) && fullscreen());
        assertEquals(0xE6212121, menuColor());

        // Both survive the activity being recreated, and toggle back.
        a = controller.recreate().get();
        assertTrue(fullscreen());
        assertEquals(0xE6212121, y.b(a, R.attr.overlay));
        click("iv_theme");
        click("ib_fullscreen");
        // Toggling both again clears them and brings back the other overlay value.
        assertFalse(y.f(a) || y.c(a) || fullscreen());
        assertEquals(0xE6F5F5F5, y.b(a, R.attr.overlay));
    }
}
