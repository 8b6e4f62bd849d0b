/*
 * Robolectric tests for the history screen, checked against the entries that y.c returns. The
 * helpers seed entries as Suggestion lists through y.c, read the stored links back the same way,
 * and drive the main looper and the swipe callback directly. Each test builds Screen_History,
 * either directly or from the browser's main menu. It idles the main looper so the RecyclerView
 * lays out its rows, then compares the rows with what y.c returns. The refresh timer runs on its
 * own thread, so the tests sleep before idling to let it post its work.
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import app.data.Suggestion;
import b.r.y;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Each link becomes a Suggestion titled "Title " plus the link, with 1 as its last argument,
     * and the whole list goes to y.c in one call, in the order given.
     */
    static void store(Context context, String... links) {
        ArrayList<Suggestion> list = new ArrayList<>();
        for (String link : links) list.add(new Suggestion("Title " + link, link, 1));
        y.c(context, list);
    }

    static String links(Context context) {
        String links = "";
        // Every link is followed by a space, so entries a and c read as "a c " and an empty result
        // reads as the empty string; the assertions compare against exactly that form.
        for (Suggestion s : y.c(context, null)) links += s.link + " ";
        return links;
    }

    /** Runs what waits on the main thread: layout, and with a wait, the refresh timer's next tick. */
    static void idle(long wait) throws InterruptedException {
        // The sleep comes first, so work that another thread posts to the main looper in that time
        // is run by the idle; with a wait of 0 only what is already queued runs.
        Thread.sleep(wait);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A swipe as ItemTouchHelper reports it: its callback's onSwiped for the row. */
    static void swipe(RecyclerView list, int position) throws Exception {
        // ItemTouchHelper keeps its callback in a private field, read here by reflection. The
        // helper must be the list's first item decoration, and the row must already be laid out,
        // or findViewHolderForAdapterPosition finds no holder.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
    }

    /** History from the main menu; a tap loads the entry in the browser. */
    @Test
    public void historyFromMainMenuTapLoadsUrl() throws Exception {
        Screen_Browser browser = SettingsTest.startBrowser();
        // The first link has a percent-encoded space and the second an escape that can't be
        // decoded, so the rows show the first decoded and the second unchanged.
        store(browser, "http://127.0.0.1/a%20b", "http://other.test/%zz");
        // An empty favicon file named after the first link's host is enough for that row to show
        // its icon; the second host has no file, so its icon stays invisible.
        new File(browser.getCacheDir(), "favicon-127.0.0.1.png").createNewFile();
        IntentForResult sent = SettingsTest.openFromMainMenu(browser, R.id.layout_main_menu_fab_open_history);
        // The history screen is started with the very intent the browser sent for a result, so the
        // tap's result can be routed back with it.
        Screen_History history = Robolectric.buildActivity(Screen_History.class, sent.intent).setup().get();
        idle(0);
        RecyclerView rv = history.findViewById(R.id.screen_history_rv);
        View first = rv.getChildAt(0), second = rv.getChildAt(1);
        assertEquals("Title http://127.0.0.1/a%20b", text(first, R.id.item_site_tv_title));
        assertEquals("http://127.0.0.1/a b", text(first, R.id.item_site_tv_url));
        assertEquals("http://other.test/%zz", text(second, R.id.item_site_tv_url));
        assertEquals(View.VISIBLE, first.findViewById(R.id.item_site_iv_favicon).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.item_site_iv_favicon).getVisibility());

        // The tap sets the history screen's result, which is handed to the browser by hand; the
        // current tab must then have loaded the stored link, still encoded.
        first.performClick();
        shadowOf(browser).receiveResult(sent.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals("http://127.0.0.1/a%20b", shadowOf(Screen_Browser.tabs.get(Screen_Browser.currentTab)).getLastLoadedUrl());
    }

    @Test
    public void swipeClearUndoAndRefresh() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With a, b and c stored, the swipe at position 1 removes b from storage at once. The list
        // shows the change only after the next idle, when c moves to row 1.
        store(context, "a", "b", "c");
        Screen_History history = Robolectric.buildActivity(Screen_History.class, new Intent(context, Screen_History.class)).setup().get();
        idle(0);
        RecyclerView rv = history.findViewById(R.id.screen_history_rv);
        swipe(rv, 1);
        assertEquals("a c ", links(context));
        idle(0);
        assertEquals("c", text(rv.getChildAt(1), R.id.item_site_tv_url));

        View clear = history.findViewById(R.id.screen_history_ib_clear), undo = history.findViewById(R.id.screen_history_ib_undo);
        // The clear empties storage at once; the entries that undo brings back are not in storage.
        clear.performClick();
        assertEquals("", links(context));
        // The timer saw the emptied history and rebuilt the list; undo is still offered
        idle(1100);
        assertEquals(0, rv.getChildCount());
        assertEquals(View.VISIBLE, undo.getVisibility());
        // An entry stored after the clear is kept: undo puts the cleared a and c after it, giving
        // "d a c ".
        store(context, "d");
        undo.performClick();
        assertEquals("d a c ", links(context));
        assertEquals(View.VISIBLE, clear.getVisibility());
        idle(1100);
        assertEquals(3, rv.getChildCount());

        // 5 s after a clear the undo is withdrawn
        clear.performClick();
        // Shifting undoStartTime back by 5000 ms makes the clear look 5 s old to the next timer
        // tick. That tick must then hide undo, show clear and set backupSites to null.
        history.undoStartTime -= 5000;
        idle(1100);
        assertEquals(View.GONE, undo.getVisibility());
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertNull(history.backupSites);
    }

    /** Leaving the screen ends its refresh timer's thread. */
    @Test
    public void destroyStopsRefreshTimer() throws Exception {
        // Threads that were alive before the screen started are set aside, so only a new thread
        // whose name starts with "Timer-" is counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<Screen_History> screen = Robolectric.buildActivity(Screen_History.class).setup();
        ArrayList<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().startsWith("Timer-")) timers.add(t);
        assertEquals(1, timers.size());
        screen.pause().stop().destroy();
        // join waits at most 2 s, so a timer that keeps running fails the assertion instead of
        // hanging the test.
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }
}
