/*
 * Robolectric tests that drive the Screen_Browser activity only through its views and then check
 * the static Screen_Browser.tabs list and the Screen_Browser.currentTab index. Before each test a
 * new activity is built and fully set up. The submit helper types into the smart line, and the row
 * helper lays out the tab list so its rows can be fetched. The tests cover the tab counter button,
 * the tabs overlay, adding normal and private tabs, closing with undo, swiping and dragging rows,
 * and whether closed tabs' web views get destroyed.
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.web.BrowserWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    ActivityController<Screen_Browser> c;
    Screen_Browser a;

    @Before
    public void start() {
        // This static field is cleared before the activity is built, so a value left by an earlier
        // test is not seen by the new activity.
        BrowserWebView.customViewCallback = null;
        // setup() runs create, start, resume and visible, so views exist and can be clicked
        // straight away.
        c = Robolectric.buildActivity(Screen_Browser.class, new Intent(Intent.ACTION_MAIN)).setup();
        a = c.get();
    }

    void submit(String text) {
        // The field is tapped first, as a user would, and only then is its text set and the Go
        // action fired as the keyboard's Go key would.
        a.findViewById(R.id.screen_browser_ett_smart_line).performClick();
        a.getSmartLine().setText(text);
        a.getSmartLine().onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    RecyclerView.ViewHolder row(int i) {
        RecyclerView rv = a.findViewById(R.id.layout_tabs_rv_tabs);
        // Robolectric runs no layout pass of its own, and view holders exist only for rows that
        // have been laid out. The 4000-pixel height gives room for every row the tests use, so
        // findViewHolderForAdapterPosition does not return null for them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(i);
    }

    @Test
    public void tabsSavedAndRestored() {
        assertEquals(1, Screen_Browser.tabs.size());
        submit("example.org");
        BrowserWebView first = Screen_Browser.tabs.get(0);
        assertEquals("http://example.org/", first.getUrl());
        // Robolectric loads no page, so the finished callback is invoked by hand; the restored tab
        // is later expected to have pageVisible set.
        first.pageClient.onPageFinished(first, first.getUrl());
        a.findViewById(R.id.screen_browser_b_show_tabs).performClick();
        // A long click on the add button adds a private tab, and a long click on the counter adds
        // another tab, which makes three.
        a.findViewById(R.id.layout_tabs_fab_add_or_undo_tab).performLongClick();
        a.findViewById(R.id.screen_browser_b_show_tabs).performLongClick();
        assertEquals("3", ((Button) a.findViewById(R.id.screen_browser_b_show_tabs)).getText().toString());
        a.findViewById(R.id.screen_browser_b_show_tabs).performClick();
        // Closing the third tab leaves two before the activity is torn down; the rebuilt activity
        // must show exactly those two.
        row(2).itemView.findViewById(R.id.item_tab_ib_close).performClick();
        c.pause().stop().destroy();

        a = Robolectric.buildActivity(Screen_Browser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(2, Screen_Browser.tabs.size());
        assertEquals("http://example.org/", Screen_Browser.tabs.get(0).getUrl());
        assertTrue(Screen_Browser.tabs.get(0).pageVisible);
        assertFalse(Screen_Browser.tabs.get(0).privateMode);
        assertTrue(Screen_Browser.tabs.get(1).privateMode);
        // The private tab is expected back without a visible page, since nothing was ever loaded
        // in it.
        assertFalse(Screen_Browser.tabs.get(1).pageVisible);
        assertEquals("2", ((Button) a.findViewById(R.id.screen_browser_b_show_tabs)).getText().toString());
    }

    @Test
    public void addListSwitchCloseUndoAndDragTabs() {
        Button count = a.findViewById(R.id.screen_browser_b_show_tabs);
        View list = a.findViewById(R.id.layout_tabs_rl_root), fab = a.findViewById(R.id.layout_tabs_fab_add_or_undo_tab);
        assertEquals("1", count.getText().toString());
        count.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // A click on the add button adds a tab, selects it and hides the overlay, so currentTab
        // becomes 1.
        fab.performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(2, Screen_Browser.tabs.size());
        assertEquals(1, Screen_Browser.currentTab);
        assertEquals("2", count.getText().toString());
        count.performClick();
        fab.performLongClick();
        assertEquals(2, Screen_Browser.currentTab);
        assertTrue(Screen_Browser.tabs.get(2).privateMode);
        // Selecting a private tab shows the private-mode icon in the toolbar, and each row shows
        // the same icon only for a private tab.
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_browser_iv_icon_private_mode).getVisibility());
        count.performClick();
        assertEquals(View.VISIBLE, row(2).itemView.findViewById(R.id.item_tab_iv_icon_private_mode).getVisibility());
        assertEquals(View.GONE, row(1).itemView.findViewById(R.id.item_tab_iv_icon_private_mode).getVisibility());
        // Tapping a row selects its tab and closes the overlay; tab 0 is not private, so the
        // toolbar icon hides again.
        row(0).itemView.performClick();
        assertEquals(0, Screen_Browser.currentTab);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.screen_browser_iv_icon_private_mode).getVisibility());

        BrowserWebView t0 = Screen_Browser.tabs.get(0), t1 = Screen_Browser.tabs.get(1), t2 = Screen_Browser.tabs.get(2);
        count.performClick();
        row(1).itemView.findViewById(R.id.item_tab_ib_close).performClick();
        assertFalse(Screen_Browser.tabs.contains(t1));
        assertEquals("2", count.getText().toString());
        // After a close, the add button acts as undo: t1 comes back at its old index, and the
        // overlay stays open.
        fab.performClick();
        assertSame(t1, Screen_Browser.tabs.get(1));
        assertEquals(3, Screen_Browser.tabs.size());
        assertEquals(View.VISIBLE, list.getVisibility());
        RecyclerView rv = a.findViewById(R.id.layout_tabs_rv_tabs);
        // The ItemTouchHelper is the first item decoration; its callback is read by reflection so
        // swipes and drags can be fired directly without touch events.
        ItemTouchHelper.Callback touch = ReflectionHelpers.getField(rv.getItemDecorationAt(0), "mCallback");
        touch.onSwiped(row(2), ItemTouchHelper.END);
        assertEquals(2, Screen_Browser.tabs.size());
        fab.performClick();
        assertSame(t2, Screen_Browser.tabs.get(2));
        assertSame(t0, Screen_Browser.tabs.get(Screen_Browser.currentTab));

        // Two moves carry t0 from index 0 to index 2, so [t0,t1,t2] becomes [t1,t0,t2] and then
        // [t1,t2,t0], and currentTab must follow t0 to 2.
        touch.onMove(rv, row(0), row(1));
        touch.onMove(rv, row(1), row(2));
        assertSame(t1, Screen_Browser.tabs.get(0));
        assertSame(t2, Screen_Browser.tabs.get(1));
        assertSame(t0, Screen_Browser.tabs.get(2));
        assertEquals(2, Screen_Browser.currentTab);
        // This move gives [t2,t1,t0]; closing row 0 then gives [t1,t0], and undo gives [t2,t1,t0].
        // Through all of it the current index keeps pointing at t0.
        touch.onMove(rv, row(1), row(0));
        assertSame(t0, Screen_Browser.tabs.get(Screen_Browser.currentTab));
        row(0).itemView.findViewById(R.id.item_tab_ib_close).performClick();
        assertSame(t0, Screen_Browser.tabs.get(Screen_Browser.currentTab));
        fab.performClick();
        assertSame(t2, Screen_Browser.tabs.get(0));
        assertSame(t0, Screen_Browser.tabs.get(Screen_Browser.currentTab));
        // Runs the tasks that the closes and undos posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        list.performClick();
        assertEquals(View.GONE, list.getVisibility());
        // Here a long click on the counter adds a tab, so three tabs become four.
        count.performLongClick();
        assertEquals(4, Screen_Browser.tabs.size());
        assertEquals("4", count.getText().toString());
    }

    @Test
    public void undoneCloseKeepsItsWebViewWhenAnotherTabCloses() throws InterruptedException {
        View count = a.findViewById(R.id.screen_browser_b_show_tabs), fab = a.findViewById(R.id.layout_tabs_fab_add_or_undo_tab);
        count.performClick();
        fab.performClick();
        count.performClick();
        fab.performClick();
        BrowserWebView tabA = Screen_Browser.tabs.get(1), tabB = Screen_Browser.tabs.get(2);
        count.performClick();
        // Tab A is closed and its close undone, and then tab B is closed, so only B's removal is
        // meant to go through.
        row(1).itemView.findViewById(R.id.item_tab_ib_close).performClick();
        fab.performClick();
        row(2).itemView.findViewById(R.id.item_tab_ib_close).performClick();
        // Waits in real time before draining the main looper; the test relies on a delayed destroy
        // having come due by then. The shadows report whether destroy() reached each web view.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(tabA, Screen_Browser.tabs.get(1));
        assertFalse(((ShadowPageWebView) Shadow.extract(tabA)).wasDestroyCalled());
        assertTrue(((ShadowPageWebView) Shadow.extract(tabB)).wasDestroyCalled());
    }
}
