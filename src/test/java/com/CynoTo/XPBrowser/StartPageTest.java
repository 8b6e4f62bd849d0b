/*
 * Checks the start page's headline list and quick-link grid against a local NewsStandIn server.
 * Before each test the server starts and its address is stored as the NewsService setting, and the
 * app reads that setting. start() resets the static tab and article lists, then launches through
 * StartTest and waits for its background loading. The one-day test calls start() repeatedly
 * against the same server and counts its headline requests.
 */
package com.CynoTo.XPBrowser;

import static com.CynoTo.XPBrowser.StartTest.finishBackgroundWork;
import static com.CynoTo.XPBrowser.StartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.Suggestion;
import app.tabs.ArticleAdapter;
import app.tabs.LinkAdapter;

import b.r.y;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import newsapi.NewsStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start page: headlines from the news service (kept a day) and the quick-link grid. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private NewsStandIn news;

    @Before
    public void startNewsService() throws Exception {
        news = NewsStandIn.start(new File("stubs/newsapi/top-headlines.json"), 0);
        // commit writes synchronously, so the address is in place before start() launches the
        // activity.
        context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putString("NewsService", news.address()).commit();
    }

    @After
    public void stopNewsService() {
        // Stopped after every test, so each test has its own server and request count.
        news.stop();
    }

    /** A new start of the app, as in a new process: the static lists are empty again. */
    private Screen_Browser start() throws Exception {
        // Tabs and articles live in static fields; without this reset, a second start in the same
        // test would still count the first start's entries.
        Screen_Browser.tabs = new ArrayList<>();
        Screen_Browser.currentTab = -1;
        ArticleAdapter.articles = new ArrayList<>();
        Screen_Browser browser = launch();
        finishBackgroundWork();
        return browser;
    }

    private static ArticleAdapter.ArticleViewHolder row(Screen_Browser browser, int position) {
        RecyclerView list = browser.findViewById(R.id.layout_feed_rv_content);
        // Null for a row that is not laid out.
        return (ArticleAdapter.ArticleViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void headlinesOpenInTheTabOrInANewTab() throws Exception {
        Screen_Browser browser = start();
        // the locale's country (US) picks three of the five articles
        assertEquals(3, ((RecyclerView) browser.findViewById(R.id.layout_feed_rv_content)).getAdapter().getItemCount());
        ArticleAdapter.ArticleViewHolder first = row(browser, 0);
        // Source name and publish time are joined by a bullet, U+2022.
        assertEquals("Harbor Gazette \u2022 2024-05-02 08:15:00", first.sourceAndDate.getText().toString());
        assertEquals("City opens a new riverside park", first.title.getText().toString());
        assertEquals("Twelve acres of former rail yard are now lawns, paths and a playground.", first.description.getText().toString());
        assertEquals(View.VISIBLE, first.image.getVisibility());
        assertNotNull(first.image.getDrawable());
        // The image is cached under the article title plus .png, so a non-empty file shows the
        // download finished during start().
        assertTrue(new File(context.getCacheDir(), "City opens a new riverside park.png").length() > 0);

        // A long press opens the article in a new tab behind the current one: the count rises to
        // two, currentTab stays 0 and the web container stays hidden.
        row(browser, 1).itemView.performLongClick();
        assertEquals(2, Screen_Browser.tabs.size());
        assertEquals("https://example.com/news/chip-quarter", shadowOf(Screen_Browser.tabs.get(1)).getLastLoadedUrl());
        assertEquals(0, Screen_Browser.currentTab);
        assertEquals(View.GONE, browser.findViewById(R.id.screen_browser_fl_web_container).getVisibility());

        // A plain tap loads into the current tab 0 instead of adding one, and shows the web
        // container.
        row(browser, 0).itemView.performClick();
        assertEquals(2, Screen_Browser.tabs.size());
        assertEquals("https://example.com/news/riverside-park", shadowOf(Screen_Browser.tabs.get(0)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.screen_browser_fl_web_container).getVisibility());
    }

    @Test
    public void newsAreKeptADay() throws Exception {
        start();
        // A second start within the day reuses the stored headlines: the count stays 1 while row 2
        // still has its title and image.
        assertEquals(1, news.headlineRequests());
        Screen_Browser again = start();
        assertEquals(1, news.headlineRequests());
        assertEquals("Warm week ahead for the coast", row(again, 2).title.getText().toString());
        assertNotNull(row(again, 2).image.getDrawable());

        // After y.a(context, ...) is given a time 25 hours back (25 × 60 × 60 × 1000 = 90,000,000
        // ms), the next start asks the server again, so the count reaches 2.
        y.a(context, System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        start();
        assertEquals(2, news.headlineRequests());
    }

    @Test
    public void quickLinksShowFaviconOrFirstLetterInWholeRows() throws Exception {
        // Only the first default host gets a cached image, so its link shows a picture while the
        // link at position 5 falls back to a letter.
        Files.copy(new File("stubs/newsapi/images/blue.png").toPath(), new File(context.getCacheDir(), "favicon-m.vk.com.png").toPath());
        // Visit counts order the grid highest first: news 9, Gamma 7, Alpha 5, Beta 3. The empty
        // title is left out despite its top count of 20, and Delta with 1 misses the row.
        y.c(context, new ArrayList<>(Arrays.asList(new Suggestion("Alpha", "https://alpha.example/", 5),
                new Suggestion("https://news.example/", "https://news.example/", 9), new Suggestion("", "https://empty.example/", 20),
                new Suggestion("Beta", "https://beta.example/", 3), new Suggestion("Gamma", "https://gamma.example/", 7),
                new Suggestion("Delta", "https://delta.example/", 1))));
        Screen_Browser browser = start();
        RecyclerView grid = browser.findViewById(R.id.layout_feed_rv_links);
        // The test screen yields 4 columns, and the grid's span count must agree.
        int columns = LinkAdapter.computeColumnCount(browser);
        assertEquals(4, columns);
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // 4 quick links fill one row, so the most visited history fills one more: no empty title, no Delta
        String[] titles = {"https://news.example/", "Gamma", "Alpha", "Beta", "VK", "Twitter", "Facebook", "Instagram"};
        // Eight items, two full rows of four.
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            LinkAdapter.LinkViewHolder link = (LinkAdapter.LinkViewHolder) grid.findViewHolderForAdapterPosition(i);
            assertEquals(titles[i], link.title.getText().toString());
            // The row from layout must equal position / columns; for example, position 5 sits at
            // top = 1 × height, which is row 1.
            assertEquals(i / columns, link.itemView.getTop() / link.itemView.getHeight());
        }
        LinkAdapter.LinkViewHolder news = (LinkAdapter.LinkViewHolder) grid.findViewHolderForAdapterPosition(0);
        // The letter is 'n', the first letter of the host, not the 'h' that starts this URL title;
        // a plain title such as the one at position 5 gives its own first letter, 'T'.
        assertEquals("n", news.faviconText.getText().toString());
        LinkAdapter.LinkViewHolder vk = (LinkAdapter.LinkViewHolder) grid.findViewHolderForAdapterPosition(4);
        assertEquals(View.VISIBLE, vk.favicon.getVisibility());
        assertEquals(View.GONE, vk.faviconText.getVisibility());
        LinkAdapter.LinkViewHolder twitter = (LinkAdapter.LinkViewHolder) grid.findViewHolderForAdapterPosition(5);
        assertEquals(View.GONE, twitter.favicon.getVisibility());
        assertEquals("T", twitter.faviconText.getText().toString());

        // A quick link loads its address, without a trailing slash, into the existing tab 0.
        twitter.itemView.performClick();
        assertEquals("https://mobile.twitter.com", shadowOf(Screen_Browser.tabs.get(0)).getLastLoadedUrl());
    }
}
