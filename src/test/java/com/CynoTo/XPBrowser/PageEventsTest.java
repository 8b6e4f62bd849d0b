/*
 * Robolectric tests that call a tab's page, chrome and download clients directly, as the WebView
 * would, and check how the browser responds. They cover history and favicons, error pages and
 * reconnection, the address and colour, permission prompts, downloads, links sent to other apps,
 * pop-up windows and the long-press menu. Each test starts Screen_Browser on a view intent for A
 * and works on the current tab from the static tabs list. The tab's shadow is ShadowPageWebView;
 * its href and hit-test result are set to give what the page would report. Dialogs are answered
 * through their buttons, and the main looper is idled so that posted work runs.
 */
package com.CynoTo.XPBrowser;

import static android.webkit.WebView.HitTestResult.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.os.*;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.browser.web.BrowserWebView;
import app.data.*;
import b.r.y;
import java.io.File;
import java.util.ArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Page events and the page context menu, played through the tab's own clients. */
@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {
    static ActivityController<Screen_Browser> start(String url) {
        // customViewCallback is static and so outlives a single test; it is cleared before each
        // start.
        BrowserWebView.customViewCallback = null;
        ActivityController<Screen_Browser> c = Robolectric.buildActivity(Screen_Browser.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        while (shadowOf(c.get()).getNextStartedActivity() != null) ;
        return c;
    }

    /**
     * tabs and currentTab are static on Screen_Browser, so after a pop-up or a new tab this
     * returns that tab, not the one kept in the field.
     */
    static BrowserWebView tab() { return Screen_Browser.tabs.get(Screen_Browser.currentTab); }

    static ShadowPageWebView page(WebView view) { return (ShadowPageWebView) Shadow.extract(view); }

    static final String A = "http://127.0.0.1/a", DATA = "data:text/html;charset=utf-8;base64,";
    ActivityController<Screen_Browser> controller;
    Screen_Browser a;
    BrowserWebView tab;
    Dialog menu;

    @Before
    public void setUp() {
        controller = start(A);
        a = controller.get();
        tab = tab();
    }

    /**
     * The calls come in the order of a real load: load, page finished, then title. The test
     * expects the finished page to be recorded with the title that arrives after it.
     */
    void visit(BrowserWebView tab, String url, String title) {
        tab.loadUrl(url);
        tab.pageClient.onPageFinished(tab, url);
        tab.chromeClient.onReceivedTitle(tab, title);
    }

    Intent started() { return shadowOf(a).getNextStartedActivity(); }

    @Test
    public void historyAndFavicon() {
        visit(tab, A, "Page A");
        Suggestion entry = y.c(a, null).get(0);
        assertEquals("Page A " + A, entry.text + " " + entry.link);
        // A second visit to the same address must keep a single entry whose kind exceeds the first
        // one's.
        visit(tab, A, "Page A");
        ArrayList<Suggestion> history = y.c(a, null);
        assertTrue(history.size() == 1 && history.get(0).kind > entry.kind);

        // The received icon must be written to the cache as a non-empty PNG named after the page's
        // host, the same name the history rows check for.
        tab.chromeClient.onReceivedIcon(tab, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        assertTrue(new File(a.getCacheDir(), "favicon-127.0.0.1.png").length() > 0);
        // The visited page leads the quick links (refreshed on resume), with its icon.
        controller.pause().resume();
        RecyclerView links = a.findViewById(R.id.layout_feed_rv_links);
        links.measure(0, 0);
        links.layout(0, 0, 1000, 1000);
        assertEquals(View.VISIBLE, links.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_link_iv_favicon).getVisibility());
    }

    static NetworkInfo network(NetworkInfo.State state) {
        // The detailed state is looked up by the simple state's name, so DISCONNECTED and
        // CONNECTED each map to the detailed state of the same name, on a Wi-Fi network.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    @Test
    public void errorPageReloadsWhenOnline() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED));
        // Error -2 while offline makes the tab load an error page as data that contains the code.
        // getPublicURL still reports the failed address.
        tab.pageClient.onReceivedError(tab, -2, "net::ERR_INTERNET_DISCONNECTED", A);
        assertTrue(shadowOf(tab).getLastLoadDataWithBaseURL().data.contains("ERROR -2"));
        assertEquals(A, tab.getPublicURL());
        // With the network down, checkConnection leaves the error page, whose getUrl is exactly
        // DATA. Once the network is up, a second call reloads the failed address.
        Broadcast.checkConnection(a);
        assertEquals(DATA, tab.getUrl());
        cm.setActiveNetworkInfo(network(NetworkInfo.State.CONNECTED));
        Broadcast.checkConnection(a);
        assertEquals(A, tab.getUrl());
        // Closing the screen gives its network callback back.
        controller.pause().stop().destroy();
        assertTrue(cm.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void progressShowsTheAddressAndThePageColour() throws Exception {
        // The address ends in a lone percent sign that can't be decoded, yet the hint must still
        // start with the readable part.
        tab.loadUrl("http://127.0.0.1/a?q=1+1%");
        tab.chromeClient.onProgressChanged(tab, 50);
        assertTrue(a.getSmartLine().getHint().toString().startsWith("http://127.0.0.1/a?q=1+1"));

        // The page script calls the bridge on its own thread; the colours change on the UI thread.
        Thread bridge = new Thread(() -> tab.new JsBridge().customizeBrowserAfterLoadPage("#123456"));
        bridge.start();
        bridge.join();
        View fab = a.findViewById(R.id.screen_browser_fab_show_main_menu);
        assertNotEquals(0xFF123456, fab.getBackgroundTintList().getDefaultColor());
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF123456, fab.getBackgroundTintList().getDefaultColor());
        // A colour form that parseColor can't read gives the theme's colour.
        tab.new JsBridge().customizeBrowserAfterLoadPage("#abc");
        assertEquals(y.b(a, R.attr.colorPrimaryDark), fab.getBackgroundTintList().getDefaultColor());
    }

    /**
     * The latest dialog must be an AlertDialog; the looper is idled after the click so that work
     * its listener posted has run.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cameraAndLocationWaitForTheUser() {
        // answers[0] records a grant and answers[1] a denial. An array is used because the
        // anonymous class can only capture effectively final locals.
        boolean[] answers = new boolean[2];
        tab.chromeClient.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(A); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers[0] = true; }
            public void deny() { answers[1] = true; }
        });
        // Neither grant nor deny has been called: the request waits on the dialog until the user
        // answers.
        assertFalse(answers[0] || answers[1]);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(answers[0] && !answers[1]);

        String[] location = new String[1];
        // The callback joins origin, allow and retain into one string, so a denial reads as A
        // followed by "falsefalse".
        tab.chromeClient.onGeolocationPermissionsShowPrompt(A, (origin, allow, retain) -> location[0] = origin + allow + retain);
        assertNull(location[0]);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(A + false + false, location[0]);
    }

    @Test
    public void pageDownloadsGetAFreeIdAndName() throws Exception {
        ArrayList<Download> downloads = new ArrayList<>();
        // The two stored downloads already use ids 12 and 11, and the new one is expected to get
        // 13.
        downloads.add(new Download(4, "http://127.0.0.1/x", A, "/x", 12));
        downloads.add(new Download(4, "http://127.0.0.1/y", A, "/y", 11));
        y.a(a, downloads);
        // An earlier download from an address without a file name
        File folder = new File(y.b(a, (String) null));
        folder.mkdirs();
        new File(folder, "null").createNewFile();
        // Run apart, so that a name that never frees up fails the test instead of hanging it.
        Thread page = new Thread(() -> tab.downloadClient.onDownloadStart("http://127.0.0.1", "agent", "", "text/html", 10));
        page.start();
        page.join(10000);
        assertFalse(page.isAlive());
        // The two earlier downloads come first in the stored list, so index 2 is the new one.
        Download added = y.a(a, (ArrayList<Download>) null).get(2);
        assertEquals(13, added.notificationId);
        assertEquals("null(1)", added.file.getName());
    }

    @Test
    public void linksToOtherAppsAndWindows() throws Exception {
        // One extra activity takes VIEW, SENDTO and DIAL for the listed schemes, so each non-web
        // link resolves to an app instead of loading in the tab.
        ComponentName other = new ComponentName("other.app", "other.app.Main"); // takes these links
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addAction(Intent.ACTION_SENDTO);
        filter.addAction(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : "mailto tel geo market rtsp zxing".split(" ")) filter.addDataScheme(scheme);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(other, filter);

        String[] links = {"mailto:me@x", "tel:123", "geo:1,2", "market://x", "rtsp://127.0.0.1/v", "intent://scan/#Intent;scheme=zxing;end"};
        for (int i = 0; i < links.length; i++) {
            assertTrue(tab.pageClient.shouldOverrideUrlLoading(tab, links[i]));
            Intent started = started();
            assertEquals(i == 0 ? Intent.ACTION_SENDTO : i == 1 ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, started.getAction());
            assertEquals(i < 5 ? links[i] : "zxing://scan/", started.getDataString());
        }
        // A web link loads in the tab itself.
        assertTrue(tab.pageClient.shouldOverrideUrlLoading(tab, "http://127.0.0.1/b"));
        assertNull(started());
        assertEquals("http://127.0.0.1/b", tab.getUrl());

        // The page opens a window for its focused link, and closes it again.
        page(tab).href = "http://127.0.0.1/popup";
        assertTrue(tab.chromeClient.onCreateWindow(tab, false, true, null));
        BrowserWebView popup = tab();
        assertEquals("http://127.0.0.1/popup", popup.getUrl());
        popup.chromeClient.onCloseWindow(popup);
        assertEquals(1, Screen_Browser.tabs.size());
    }

    /** Long press where the page's hit test finds (type, extra). */
    void press(int type, String extra) {
        shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        tab.showContextMenu();
        menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
    }

    /**
     * Menu views are found by the part of their id after dialog_content_web_menu_, resolved by
     * name at run time.
     */
    View view(String name) {
        return menu.findViewById(a.getResources().getIdentifier("dialog_content_web_menu_" + name, "id", a.getPackageName()));
    }

    void click(String name) {
        view(name).performClick();
        ShadowLooper.idleMainLooper();
    }

    String clip() {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Opened in a new tab behind the current one (dropped again). */
    void openedBehind(String url) {
        assertFalse(menu.isShowing());
        assertSame(tab, tab());
        assertEquals(url, Screen_Browser.tabs.remove(Screen_Browser.currentTab + 1).getUrl());
    }

    @Test
    public void menuLinkPhoneGeoMail() {
        String link = "http://127.0.0.1/a b+c";
        // The hit test reports the encoded link, and the menu shows it decoded: %20 becomes a
        // space and + is kept.
        press(SRC_ANCHOR_TYPE, "http://127.0.0.1/a%20b+c");
        assertEquals(link, ((TextView) view("tv_1")).getText().toString());
        // Copying puts the decoded link on the clipboard and shows the same text in a toast, so
        // the link appears twice.
        click("ll_1");
        assertEquals(link + link, clip() + ShadowToast.getTextOfLatestToast());
        // A long press shares the link through a chooser; the text sits in the intent it wraps.
        view("ll_1").performLongClick();
        assertEquals(link, ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click("1_ib_1");
        // Opening in a new tab uses the address as the page gave it, still encoded.
        openedBehind("http://127.0.0.1/a%20b+c");

        press(PHONE_TYPE, "123%20456");
        // Copying decodes the number, dialling keeps the encoded form in the tel: address, and
        // adding a contact passes the decoded number as the phone extra.
        click("ll_1");
        assertEquals("123 456", clip());
        click("1_ib_1");
        assertEquals("tel:123%20456", started().getDataString());
        click("1_ib_2");
        Intent contact = started();
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE + " 123 456", contact.getType() + " " + contact.getStringExtra("phone"));
        // A street address becomes a geo query at 0,0 with its spaces turned into +.
        press(GEO_TYPE, "1 Main St");
        click("1_ib_1");
        assertEquals("geo:0,0?q=1+Main+St", started().getDataString());
        press(EMAIL_TYPE, "me@127.0.0.1");
        click("1_ib_1");
        assertEquals("mailto:me@127.0.0.1", started().getDataString());
    }

    @Test
    public void menuImageAndImageLink() {
        String src = "http://127.0.0.1/i.png", href = "http://127.0.0.1/target";
        press(IMAGE_TYPE, src);
        // Downloading an image adds its address as the first stored download.
        click("1_ib_2");
        assertEquals(src, y.a(a, (ArrayList<Download>) null).get(0).url);

        // The link comes from the page's focused node.
        page(tab).href = href;
        press(SRC_IMAGE_ANCHOR_TYPE, src);
        assertEquals(href, ((TextView) view("tv_1")).getText().toString());
        click("ll_1");
        assertEquals(href, clip());
        click("1_ib_1");
        openedBehind(href);
    }
}
