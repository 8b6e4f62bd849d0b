/*
 * Runs the Downloads screen over five stored entries: one finished, one finished but with its file
 * gone, one running at 50 of 100, one paused at 25 of 100 and one failed at 0 of 100. The tests
 * tap, long-press and swipe rows, then read back row views, stored preferences, started intents
 * and dialogs. row idles the main looper before it fetches a view holder, so binds and broadcasts
 * queued by a click have run before the test inspects anything. shown flattens a row into a single
 * string, so that one assert can cover its name, state icon, progress, sizes and alpha.
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.*;
import app.data.Download;
import com.CynoTo.XPBrowser.Screen_Downloads.DownloadAdapter.DownloadViewHolder;
import b.r.y;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Downloads screen, run by clicking its rows and buttons. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {
    /**
     * URL holds an escaped space, so the info dialog can be checked for its decoded form "f
     * x.txt".
     */
    static final String URL = "http://127.0.0.1:9/f%20x.txt", PAGE = "http://127.0.0.1:9/page";
    Application app;
    SharedPreferences prefs;
    File dir;
    Screen_Downloads screen;
    RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DOWNLOADS", Context.MODE_PRIVATE);
        Service_Downloads.downloadRunning = false;
        dir = new File(y.b(app, (String) null));
        dir.mkdirs();
        ArrayList<Download> list = new ArrayList<>();
        // finished, finished but gone, running 50/100, paused 25/100, failed 0/100
        String[] names = {"f.txt", "gone.txt", "r.bin", "p.txt", "e.txt"};
        // The sizes give file lengths on disk; -1 means no file is written, which makes gone.txt
        // the entry whose file is gone.
        int[] states = {4, 4, 1, 2, 3}, sizes = {5, -1, 50, 25, 0};
        for (int i = 0; i < 5; i++) {
            File file = new File(dir, names[i]);
            if (sizes[i] >= 0) Files.write(file.toPath(), new byte[sizes[i]]);
            Download d = new Download(states[i], URL, PAGE, file.getAbsolutePath(), 11 + i);
            // The two finished entries take their own size as total (5, and -1 for the gone one),
            // while the rest count out of 100, so their rows read 50%, 25% and 0%.
            d.length = i < 2 ? sizes[i] : 100;
            list.add(d);
        }
        y.a(app, list);
        screen = Robolectric.buildActivity(Screen_Downloads.class, new Intent(app, Screen_Downloads.class)).setup().get();
        rv = screen.findViewById(R.id.screen_downloads_rv);
    }

    int state(int i) { return prefs.getInt("state" + i, 0); }

    DownloadViewHolder row(int i) {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null for a position that has no laid-out view holder.
        return (DownloadViewHolder) rv.findViewHolderForAdapterPosition(i);
    }

    /** name|state icon and progress|sizes|alpha, each part shown only when visible */
    String shown(int i) {
        // The state area and the sizes are read only when they are visible, so a finished row
        // gives "f.txt||5 B|1.0".
        DownloadViewHolder h = row(i);
        return text(h.fileNameText) + "|" + (h.stateLayout.getVisibility() == View.VISIBLE ? shadowOf(h.stateIcon.getDrawable()).getCreatedFromResId()
                + " " + h.progressBar.getProgress() : "") + "|" + (h.statusText.getVisibility() == View.VISIBLE ? text(h.statusText) : "") + "|" + h.itemView.getAlpha();
    }

    static String text(View v) { return ((TextView) v).getText().toString(); }

    /** Another app on the device that takes the action. */
    void handles(String action, String type) throws Exception {
        ComponentName viewer = new ComponentName("other.app", "other.app.Viewer");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void rowsAndTaps() throws Exception {
        assertEquals("f.txt||5 B|1.0", shown(0));
        // The finished entry whose file is gone shows no state and no sizes, and is drawn at half
        // alpha.
        assertEquals("gone.txt|||0.5", shown(1));
        assertEquals("r.bin|" + android.R.drawable.stat_sys_download + " 50|50 B/100 B (50%)|1.0", shown(2));
        assertEquals("p.txt|" + R.drawable.ic_pause + " 25|25 B/100 B (25%)|1.0", shown(3));
        assertEquals("e.txt|" + android.R.drawable.stat_notify_error + " 0|0 B/100 B (0%)|1.0", shown(4));
        // tap: a finished file opens in a viewer by its MIME type
        handles(Intent.ACTION_VIEW, "text/plain");
        row(0).itemView.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        // The viewer receives a content Uri typed text/plain rather than a file path.
        assertEquals(Intent.ACTION_VIEW + " text/plain content", view.getAction() + " " + view.getType() + " " + view.getData().getScheme());
        // a finished file that is gone is queued again
        row(1).itemView.performClick();
        assertEquals(1, state(1));
        assertEquals(Service_Downloads.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // others toggle through Broadcast
        row(3).itemView.performClick();
        // Reading the row again idles the looper so that the broadcast is handled before the state
        // is checked.
        row(3);
        assertEquals(1, state(3));
    }

    /** Rows bound again: an unknown or zero total gives 0%, a gone file queued again is shown in full. */
    @Test
    public void reboundRows() throws Exception {
        ArrayList<Download> list = y.a(app, (ArrayList<Download>) null);
        // Totals of -1 and 0 are stored, to check the percentage when the total is unknown or
        // zero.
        list.get(2).length = -1;
        list.get(3).length = 0;
        y.a(app, list);
        row(1).itemView.performClick();
        // Tapping the gone row queues it again, and play all sets the paused and failed entries
        // running.
        screen.findViewById(R.id.screen_downloads_ib_all_play).performClick();
        String running = "|" + android.R.drawable.stat_sys_download + " 0|";
        // An unknown total shows as "...", and both it and a zero total give 0%.
        assertEquals("gone.txt" + running + "0 B/... (0%)|1.0", shown(1));
        assertEquals("r.bin" + running + "50 B/... (0%)|1.0", shown(2));
        assertEquals("p.txt" + running + "25 B/0 B (0%)|1.0", shown(3));
    }

    @Test
    public void closingStopsTimer() throws Exception {
        // The threads that exist beforehand are noted, so that the timer found below is the one
        // this second screen started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<Screen_Downloads> other = Robolectric.buildActivity(Screen_Downloads.class, new Intent(app, Screen_Downloads.class)).setup();
        Thread timer = null;
        // java.util.Timer names its thread "Timer-" followed by a number.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().startsWith("Timer-")) timer = t;
        other.pause().stop().destroy();
        // Waits up to 5 s for the timer thread to end after destroy.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void renameInfoAndShare() throws Exception {
        // A long press opens the row's tools panel with the name ready to edit.
        row(0).itemView.performLongClick();
        DownloadViewHolder h = row(0);
        assertEquals(View.VISIBLE, h.toolsPanel.getVisibility());
        assertEquals("f.txt", h.fileNameEdit.getText().toString());
        // The selection ends at 1, just before the ".txt" extension.
        assertEquals(1, h.fileNameEdit.getSelectionEnd());
        // A g.txt on disk makes that name taken, and an empty name is refused as well.
        Files.write(new File(dir, "g.txt").toPath(), new byte[0]);
        h.fileNameEdit.setText("g.txt");
        assertFalse(h.okButton.isEnabled());
        h.fileNameEdit.setText("");
        assertFalse(h.okButton.isEnabled());
        h.fileNameEdit.setText("h.txt");
        assertTrue(h.okButton.isEnabled());
        // OK renames the file on disk, updates path0 and closes the panel.
        h.okButton.performClick();
        assertTrue(new File(dir, "h.txt").exists());
        assertFalse(new File(dir, "f.txt").exists());
        assertEquals(new File(dir, "h.txt").getAbsolutePath(), prefs.getString("path0", ""));
        assertEquals(View.GONE, row(0).toolsPanel.getVisibility());
        // info: each line copies its value
        row(0).itemView.performLongClick();
        row(0).infoButton.performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        int[] lines = {R.id.dialog_content_info_tv_1, R.id.dialog_content_info_tv_2, R.id.dialog_content_info_tv_3};
        String[] values = {"http://127.0.0.1:9/f x.txt", PAGE, new File(dir, "h.txt").getAbsolutePath()};
        for (int i = 0; i < 3; i++) {
            // Each line ends with ": " and its value, and clicking the line puts that value on the
            // clipboard, with the page URL decoded.
            assertTrue(text(info.findViewById(lines[i])).endsWith(": " + values[i]));
            info.findViewById(lines[i]).performClick();
            assertEquals(values[i], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
        info.dismiss();
        // share offers a finished file, not a gone one
        handles(Intent.ACTION_CHOOSER, null);
        row(0).itemView.performLongClick();
        row(0).shareButton.performClick();
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        row(1).itemView.performLongClick();
        // Share is hidden on the row whose file is gone.
        assertEquals(View.GONE, row(1).shareButton.getVisibility());
        // rename reopened on other rows: a reused row judges only its own name
        for (int reopened : new int[] {0, 2, 0}) {
            row(reopened).itemView.performLongClick();
            assertTrue(row(reopened).okButton.isEnabled());
            row(reopened).cancelButton.performClick();
        }
    }

    @Test
    public void swipeDeletes() throws Exception {
        // ItemTouchHelper keeps its callback in a private field, and the helper is the
        // RecyclerView's first item decoration, so reflection reaches the swipe handling without
        // simulating a touch gesture.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback"); // the screen's swipe callback
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(rv.getItemDecorationAt(0))).onSwiped(row(0), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog deletes the file and its entry; the list shrinks from 5 to 4 and
        // gone.txt moves up to row 0.
        assertEquals(4, prefs.getInt("size", 0));
        assertFalse(new File(dir, "f.txt").exists());
        assertEquals("gone.txt", text(row(0).fileNameText));
    }
}
