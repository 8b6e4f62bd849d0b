/*
 * Tests the smart line of Screen_Browser: submitting text, the kept list of past inputs, and the
 * suggestion rows with tap, long press and swipe. The helpers submit, tab, inputs and row all act
 * on the activity a, which is rebuilt before each test. inputs renders the entries from y.b(a,
 * null) into the title|url; string that the assertions compare.
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.web.BrowserWebView;
import app.data.TitledUrl;
import app.util.FileUtils;
import b.r.y;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmartLineTest {
    Screen_Browser a;

    @Before
    public void start() {
        // A static field shared across tests, cleared so a custom view left by another test cannot
        // affect this start.
        BrowserWebView.customViewCallback = null;
        a = Robolectric.buildActivity(Screen_Browser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    void submit(String text) {
        // The line is clicked before typing, as a user would, which opens search mode.
        // IME_ACTION_GO then submits the text the way the keyboard's Go key does.
        a.findViewById(R.id.screen_browser_ett_smart_line).performClick();
        a.getSmartLine().setText(text);
        a.getSmartLine().onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    BrowserWebView tab() {
        return Screen_Browser.tabs.get(Screen_Browser.currentTab);
    }

    String inputs() {
        StringBuilder b = new StringBuilder();
        for (TitledUrl t : y.b(a, (ArrayList<TitledUrl>) null)) b.append(t.title).append('|').append(t.url).append(';');
        return b.toString();
    }

    RecyclerView.ViewHolder row(int i) {
        RecyclerView rv = a.findViewById(R.id.screen_browser_rv_history_input_search_queries_and_url);
        // Without a fixed 480 by 4000 pixel measure and layout the list has no size, and
        // findViewHolderForAdapterPosition returns null for every row. The tall height lets all
        // suggestions bind at once.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        // Returns null past the last bound row, which ends the loop in the suggestion test.
        return rv.findViewHolderForAdapterPosition(i);
    }

    @Test
    public void addressOrSearchLoadsAndIsKept() {
        // Fixes the engine by its string resource so the literal search URL asserted below holds.
        y.a(a, R.string.search_engine_bing);
        submit("example.org");
        assertEquals("http://example.org/", tab().getUrl());
        assertTrue(tab().pageVisible);
        assertFalse(a.isSearchOpen());
        submit("two words");
        assertEquals(y.a(a).buildSearchUrl("two words"), tab().getUrl());
        assertEquals("https://www.bing.com/search?q=two+words", tab().getUrl());
        assertEquals("|http://example.org/;two words|;", inputs());

        submit("https://a.org");
        assertEquals("https://a.org/", tab().getUrl());
        submit("example.org");
        submit("two words");
        // A dot alone does not make an address: text containing a space still goes to search.
        submit("not.a url");
        assertEquals(y.a(a).buildSearchUrl("not.a url"), tab().getUrl());
        // Repeating an input moves it to the end instead of adding a copy. Starting from [example,
        // two words] and adding a.org, example.org, two words, then not.a url ends as a.org,
        // example.org, two words, not.a url.
        assertEquals("|https://a.org/;|http://example.org/;two words|;not.a url|;", inputs());

        a.findViewById(R.id.screen_browser_b_show_tabs).performClick();
        // A long press on the add-tab button opens a tab whose submissions are not kept, as the
        // unchanged list below shows.
        a.findViewById(R.id.layout_tabs_fab_add_or_undo_tab).performLongClick();
        submit("private.org");
        submit("secret words");
        assertEquals(y.a(a).buildSearchUrl("secret words"), tab().getUrl());
        assertEquals("|https://a.org/;|http://example.org/;two words|;not.a url|;", inputs());
    }

    @Test
    public void suggestionsMatchTapCopyAndSwipe() throws Exception {
        submit("kitten food");
        submit("dogs.org");
        BrowserWebView t = tab();
        t.loadUrl("http://cats.org/kitten");
        t.pageClient.onPageFinished(t, "http://cats.org/kitten");
        File folder = new File(FileUtils.getOrCreateDir(a, "BOOKMARKS"), "Pets");
        folder.mkdirs();
        FileUtils.writeFile(new File(folder, "1"), "{\"title\":\"Kitten shop\",\"url\":\"http://shop.org/\"}");
        FileUtils.writeFile(new File(folder, "2"), "{\"title\":\"Dog shop\",\"url\":\"http://dogshop.org/\"}");
        // Waits up to 500 × 10 ms = 5 s for y.d(a, null) to return something after the page finish
        // above.
        for (int i = 0; i < 500 && y.d(a, null).isEmpty(); i++) Thread.sleep(10);
        y.d(a, new ArrayList<>(java.util.Arrays.asList(new TitledUrl("Kitten TV", "http://kitten.tv/"), new TitledUrl("News", "http://news.org/"))));

        a.findViewById(R.id.screen_browser_ett_smart_line).performClick();
        a.getSmartLine().setText("KITTEN");
        assertTrue(a.isSearchOpen());
        String shown = "";
        for (int i = 0; row(i) != null; i++)
            shown += ((android.widget.TextView) row(i).itemView.findViewById(R.id.item_site_tv_title)).getText() + ";";
        // Matching ignores case, so KITTEN finds kitten. One row comes from each source, in the
        // order typed input, visited page, list given to y.d, bookmark; News and the dog entries
        // don't contain the text.
        assertEquals("kitten food;http://cats.org/kitten;Kitten TV;Kitten shop;", shown);

        // A long press copies the row's URL into the line instead of opening it, and reports the
        // event as handled.
        assertTrue(row(3).itemView.performLongClick());
        assertEquals("http://shop.org/", a.getSmartLine().getText().toString());
        a.getSmartLine().setText("kitten");
        // Tapping the input row searches its full text, not the typed prefix, and closes the
        // suggestions.
        row(0).itemView.performClick();
        assertEquals(y.a(a).buildSearchUrl("kitten food"), tab().getUrl());
        assertFalse(a.isSearchOpen());

        a.findViewById(R.id.screen_browser_ett_smart_line).performClick();
        a.getSmartLine().setText("");
        RecyclerView rv = a.findViewById(R.id.screen_browser_rv_history_input_search_queries_and_url);
        // The swipe callback is read from the private mCallback of the ItemTouchHelper, which is
        // the list's first item decoration, so a swipe can be run without a gesture.
        ItemTouchHelper.Callback touch = ReflectionHelpers.getField(rv.getItemDecorationAt(0), "mCallback");
        assertEquals("|http://dogs.org/;kitten food|;", inputs());
        // With the line empty, row 0 is dogs.org, because the tap above moved kitten food behind
        // it; the swipe deletes that input.
        touch.onSwiped(row(0), ItemTouchHelper.END);
        assertEquals("kitten food|;", inputs());
        a.getSmartLine().setText("kitten");
        // With text typed, the same swipe leaves the kept inputs unchanged, even though row 0 then
        // shows the matching kitten food input.
        touch.onSwiped(row(0), ItemTouchHelper.END);
        assertEquals("kitten food|;", inputs());
    }
}
