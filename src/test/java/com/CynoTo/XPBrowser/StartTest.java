/*
 * Checks that starting the app the way a launcher does puts the toolbar, smart line, both
 * start-page lists and a single tab on screen. The @Before resets the static tab and article state
 * and points the NewsService setting at a fresh NewsStandIn. launch and finishBackgroundWork are
 * static so StartPageTest can reuse them. browser is protected so StartApp can draw the activity
 * after start().
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.tabs.ArticleAdapter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import newsapi.NewsStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher activity of the manifest opens toolbar, smart line, start page and one tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    protected NewsStandIn news;
    protected Screen_Browser browser;

    @Before
    public void startNewsService() throws Exception {
        // currentTab is reset together with the list, so no index points into the emptied list.
        Screen_Browser.tabs = new ArrayList<>();
        Screen_Browser.currentTab = -1;
        ArticleAdapter.articles = new ArrayList<>();
        news = NewsStandIn.start(new File("stubs/newsapi/top-headlines.json"), 0);
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("NewsService", news.address()).commit();
    }

    @After
    public void stopNewsService() {
        news.stop();
    }

    /** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity, through create/start/resume. */
    static Screen_Browser launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest decides which activity starts, not the test. When no launcher activity is
        // declared this returns null and the next line throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast fails if the launcher activity is ever a different class.
        return (Screen_Browser) Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for ContentLoadTask (AsyncTask's serial executor runs one task after another), then lets the UI catch up. */
    static void finishBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // A false return after 60 seconds fails the test instead of letting it hang.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Idling the main looper for a second lets posted results and delayed UI work run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void assertOnScreen(View view) {
        // isShown needs the view and all its ancestors visible and attached, and a zero width or
        // height means the view was never laid out.
        assertTrue(view + " not on screen", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
    }

    @Test
    public void start() throws Exception {
        browser = launch();
        finishBackgroundWork();
        assertOnScreen(browser.findViewById(R.id.screen_browser_toolbar));
        assertOnScreen(browser.getSmartLine());
        assertEquals(browser.getString(R.string.url_or_search_query), browser.getSmartLine().getHint().toString());
        RecyclerView links = browser.findViewById(R.id.layout_feed_rv_links);
        RecyclerView headlines = browser.findViewById(R.id.layout_feed_rv_content);
        assertOnScreen(links);
        // getChildAt(0) is null when the list bound no rows, and the check then throws
        // NullPointerException instead of failing with its message.
        assertOnScreen(links.getChildAt(0));
        assertOnScreen(headlines);
        assertOnScreen(headlines.getChildAt(0));
        assertEquals(View.GONE, browser.findViewById(R.id.screen_browser_fl_web_container).getVisibility());
        assertEquals(1, Screen_Browser.tabs.size());
        // The tab button shows the number of tabs as its text.
        assertEquals("1", ((Button) browser.findViewById(R.id.screen_browser_b_show_tabs)).getText().toString());
    }
}
