/*
 * Runs Screen_FileManager on a tree built under external storage and starts it in each of the ways
 * shown: from the Downloads screen's folder picker, with a plain or path Intent, from the page's
 * file chooser, and as a GET_CONTENT folder picker. row measures and lays out the list afresh and
 * then finds a row by the entry's name in fileAdapter.files, so the tests work by name rather than
 * by position. Each test reads back currentDir, the visibility of buttons, the result Intent and
 * dialog texts, and checks the files on disk after a rename, a new folder or a delete.
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import app.browser.web.BrowserWebView;
import b.r.y;

/** The file manager, started as the downloads screen, the page's file chooser or GET_CONTENT start it. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private File dir;
    private Screen_FileManager fm;

    @Before
    public void setUp() throws Exception {
        // The tree is fm/sub/inner/x.bin (2048 B), fm/sub/y.bin (1024 B), fm/a.txt (100 B),
        // fm/b.txt (10 B) and fm/.hidden (3 B), so fm lists four entries.
        dir = new File(Environment.getExternalStorageDirectory(), "fm");
        new File(dir, "sub/inner").mkdirs();
        write(new File(dir, "sub/inner/x.bin"), 2048);
        write(new File(dir, "sub/y.bin"), 1024);
        write(new File(dir, "a.txt"), 100);
        write(new File(dir, "b.txt"), 10);
        write(new File(dir, ".hidden"), 3);
    }

    private static void write(File f, int n) throws Exception {
        // Writes n zero bytes, which is all the size checks need.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[n]); }
    }

    private Screen_FileManager start(Intent intent) {
        // Keeps the activity in fm so that find and row work on the latest screen.
        return fm = Robolectric.buildActivity(Screen_FileManager.class, intent).setup().get();
    }

    private View find(int id) {
        return fm.findViewById(id);
    }

    /** The row view of the named entry, laid out afresh. */
    private View row(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = fm.findViewById(R.id.screen_file_manager_rv);
        // A 4000 px tall exact measure is enough to lay out every row of these short lists, so
        // each position has a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < fm.fileAdapter.files.length; i++)
            if (fm.fileAdapter.files[i].getName().equals(name)) return rv.findViewHolderForAdapterPosition(i).itemView;
        // Fails with the current folder in the message when no entry has that name.
        throw new AssertionError(name + " not listed in " + fm.currentDir);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void check(String name) {
        row(name).findViewById(R.id.item_file_ib_checkbox).performClick();
    }

    @Test
    public void pickFolderForDownloads() {
        // y.b is given fm's path, and the Downloads screen then opens the file manager in that
        // folder, as the currentDir assert shows.
        y.b(RuntimeEnvironment.getApplication(), dir.getPath());
        Screen_Downloads downloads = Robolectric.buildActivity(Screen_Downloads.class).setup().get();
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its content description.
        downloads.getWindow().getDecorView().findViewsWithText(buttons, "Change folder", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
        // The Intent the Downloads screen started for a result is replayed into a fresh file
        // manager.
        Intent request = shadowOf(downloads).getNextStartedActivityForResult().intent;
        start(request);
        assertEquals(dir, fm.currentDir);
        assertEquals(View.GONE, find(R.id.screen_file_manager_ib_send_files).getVisibility());
        row("sub").performClick();
        assertEquals(new File(dir, "sub"), fm.currentDir);
        // Sending the folder finishes with RESULT_OK and a file Uri of the current folder.
        find(R.id.screen_file_manager_ib_send_folder).performClick();
        assertTrue(fm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
        assertEquals(Uri.fromFile(new File(dir, "sub")), shadowOf(fm).getResultIntent().getData());
        // Handing the result back to the Downloads screen makes y.b with null give the chosen sub
        // folder.
        shadowOf(downloads).receiveResult(request, Activity.RESULT_OK, shadowOf(fm).getResultIntent());
        assertEquals(new File(dir, "sub").getPath(), y.b(downloads, (String) null));
    }

    @Test
    public void listsBreadcrumbsAndBack() {
        // With a folder passed to y.a, an Intent with no path opens there.
        y.a(RuntimeEnvironment.getApplication(), new File(dir, "sub").getPath());
        start(new Intent());
        assertEquals(new File(dir, "sub"), fm.currentDir);
        View up = find(R.id.screen_file_manager_ib_subdirectory_back);
        up.performClick();
        assertEquals(dir, fm.currentDir);
        // Going up also stores the new folder, which y.a with null reads back.
        assertEquals(dir.getPath(), y.a(fm, (String) null));
        // Four entries, because the hidden file is listed too.
        assertEquals(4, fm.fileAdapter.getItemCount());
        // A folder's info is its entry count: sub holds inner and y.bin, so it shows "2".
        assertEquals("2", text(row("sub"), R.id.item_file_tv_info));
        assertEquals(View.VISIBLE, row("sub").findViewById(R.id.item_file_iv_icon).getVisibility());
        assertEquals("100 B", text(row("a.txt"), R.id.item_file_tv_info));
        assertEquals(View.GONE, row("a.txt").findViewById(R.id.item_file_iv_icon).getVisibility());
        // A hidden name is drawn at half alpha.
        assertEquals(0.5f, row(".hidden").findViewById(R.id.item_file_tv_filename).getAlpha(), 0);
        assertEquals(1f, row("a.txt").findViewById(R.id.item_file_tv_filename).getAlpha(), 0);
        // breadcrumbs: root parent, storage root, fm, sub, inner; a crumb opens its folder
        start(new Intent().putExtra("path", new File(dir, "sub/inner").getPath()));
        RecyclerView crumbs = fm.findViewById(R.id.screen_file_manager_rv_path);
        shadowOf(Looper.getMainLooper()).idle();
        // The five crumbs are the parent of the storage root, the storage root, fm, sub and inner;
        // crumb 2 is fm.
        assertEquals(5, fm.pathAdapter.getItemCount());
        View crumb = crumbs.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("/fm", ((TextView) crumb).getText().toString());
        crumb.performClick();
        assertEquals(dir, fm.currentDir);
        // back goes up to the storage root, then to the roots listing, then leaves
        fm.onBackPressed();
        File storage = Environment.getExternalStorageDirectory();
        assertEquals(storage, fm.currentDir);
        fm.onBackPressed();
        assertEquals(storage.getParentFile(), fm.currentDir);
        // The roots listing shows the storage root alone, without a checkbox, new folder or up
        // button.
        assertEquals(1, fm.fileAdapter.getItemCount());
        assertEquals(View.GONE, row(storage.getName()).findViewById(R.id.item_file_ib_checkbox).getVisibility());
        assertEquals(View.GONE, find(R.id.screen_file_manager_ib_create_new_folder).getVisibility());
        assertEquals(View.GONE, find(R.id.screen_file_manager_ib_subdirectory_back).getVisibility());
        assertFalse(fm.isFinishing());
        fm.onBackPressed();
        assertTrue(fm.isFinishing());
        // outside the storage roots back climbs to the filesystem root, then leaves
        start(new Intent().putExtra("path", "/"));
        fm.onBackPressed();
        assertTrue(fm.isFinishing());
    }

    @Test
    public void opensSharesAndShowsInfo() {
        start(new Intent().putExtra("path", dir.getPath()));
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        try { view.addDataType("text/plain"); } catch (IntentFilter.MalformedMimeTypeException e) { throw new RuntimeException(e); }
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        shadowOf(fm.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(fm.getPackageManager()).addIntentFilterForActivity(viewer, view);
        row("a.txt").performClick();
        Intent open = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // The file opens as ACTION_VIEW typed text/plain, with data ending in the file's path.
        assertTrue(open.getData().toString(), open.getData().toString().endsWith("/fm/a.txt"));
        // long press opens rename with info and share for a file
        row("a.txt").performLongClick();
        EditText name = row("a.txt").findViewById(R.id.item_file_et_filename);
        // The selection ends at 1, before ".txt", as in the Downloads screen.
        assertEquals(1, name.getSelectionEnd());
        IntentFilter pick = new IntentFilter(Intent.ACTION_CHOOSER); // the system's chooser
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        // The chooser filter is added to the same viewer, so ACTION_CHOOSER resolves.
        shadowOf(fm.getPackageManager()).addIntentFilterForActivity(viewer, pick);
        row("a.txt").findViewById(R.id.item_file_ib_share).performClick();
        Intent chooser = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Sharing closes the rename, which renamingIndex -1 shows.
        assertEquals(-1, fm.renamingIndex);
        // info on a folder sums the sizes below it
        row("sub").performLongClick();
        row("sub").findViewById(R.id.item_file_ib_info).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("sub", ((TextView) info.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Folder info sums everything below it: 2048 + 1024 = 3072 bytes, shown as "3.0 KB".
        assertEquals("3.0 KB", ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.dialog_content_info_tv_1)).getText().toString().endsWith(": " + new File(dir, "sub").getAbsolutePath()));
        assertEquals(-1, fm.renamingIndex);
    }

    @Test
    public void newFolderAndRename() {
        start(new Intent().putExtra("path", dir.getPath()));
        View add = find(R.id.screen_file_manager_ib_create_new_folder);
        add.performClick();
        // A new folder takes the name "New Folder" and opens at once in rename.
        assertTrue(new File(dir, "New Folder").isDirectory());
        View r = row("New Folder");
        assertEquals(View.VISIBLE, r.findViewById(R.id.item_file_ll_tools_panel).getVisibility());
        r.findViewById(R.id.item_file_ib_cancel).performClick();
        assertEquals(-1, fm.renamingIndex);
        add.performClick();
        // The name "New Folder" is taken now, so the next one becomes "New Folder 2".
        assertTrue(new File(dir, "New Folder 2").isDirectory());
        r = row("New Folder 2");
        EditText name = r.findViewById(R.id.item_file_et_filename);
        View ok = r.findViewById(R.id.item_file_ib_ok);
        // A name that already exists (a.txt) or an empty name disables OK.
        name.setText("a.txt");
        assertFalse(ok.isEnabled());
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("Docs");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(new File(dir, "Docs").isDirectory());
        assertFalse(new File(dir, "New Folder 2").exists());
        assertEquals("Docs", text(row("Docs"), R.id.item_file_tv_filename));
        // each row's rename, then the first's again: a reused row judges only its own name
        for (int p : new int[] {0, 1, 2, 3, 4, 5, 0}) {
            String reopened = fm.fileAdapter.files[p].getName();
            row(reopened).performLongClick();
            assertTrue(reopened, row(reopened).findViewById(R.id.item_file_ib_ok).isEnabled());
            row(reopened).findViewById(R.id.item_file_ib_cancel).performClick();
        }
        // long press renames a file
        row("b.txt").performLongClick();
        r = row("b.txt");
        ((EditText) r.findViewById(R.id.item_file_et_filename)).setText("c.txt");
        r.findViewById(R.id.item_file_ib_ok).performClick();
        assertTrue(new File(dir, "c.txt").isFile());
        // The renamed file keeps its 10 bytes.
        assertEquals("10 B", text(row("c.txt"), R.id.item_file_tv_info));
    }

    @Test
    public void selectAndDelete() {
        start(new Intent().putExtra("path", dir.getPath()));
        View panel = find(R.id.screen_file_manager_ll_edit_panel);
        TextView counter = fm.findViewById(R.id.screen_file_manager_tv_selection_counter);
        check("sub");
        check("a.txt");
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The counter reads selected out of listed: 2 of the 4 entries.
        assertEquals("2/4", counter.getText().toString());
        check("a.txt");
        assertEquals("1/4", counter.getText().toString());
        find(R.id.screen_file_manager_ib_select_all).performClick();
        assertEquals("4/4", counter.getText().toString());
        fm.onBackPressed(); // closes the panel, clears the selection
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(dir, fm.currentDir);
        check("sub");
        check("b.txt");
        find(R.id.screen_file_manager_ib_delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete dialog repeats the same count, and cancelling it deletes nothing.
        assertEquals("2/4", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(new File(dir, "sub").exists());
        find(R.id.screen_file_manager_ib_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes sub with everything in it and b.txt, leaving a.txt and .hidden, and
        // the edit panel closes.
        assertFalse(new File(dir, "sub").exists());
        assertFalse(new File(dir, "b.txt").exists());
        assertTrue(new File(dir, "a.txt").exists());
        assertEquals(dir, fm.currentDir);
        assertEquals(2, fm.fileAdapter.getItemCount());
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** Host stand-in: this machine has no WebView provider, whose parseFileChooserResult gives the picked Uri. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Gives the picked Uri only for RESULT_OK with an Intent that carries data; in every
            // other case it gives null.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void pickFiles() {
        // the page's file chooser starts the file manager in the stored folder
        Screen_Browser.tabs = new ArrayList<>();
        Screen_Browser.currentTab = -1;
        BrowserWebView.uploadCallbackArray = null;
        y.a(RuntimeEnvironment.getApplication(), dir.getPath());
        Screen_Browser browser = Robolectric.buildActivity(Screen_Browser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        while (shadowOf(browser).getNextStartedActivityForResult() != null) ;
        BrowserWebView tab = Screen_Browser.tabs.get(Screen_Browser.currentTab);
        Uri[][] uploaded = new Uri[1][];
        // The chooser is opened with null params, and the callback keeps the picked Uris in
        // uploaded[0].
        tab.chromeClient.onShowFileChooser(tab, v -> uploaded[0] = v, null);
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        // The chooser wraps the GET_CONTENT Intent that is given to the file manager.
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        start(get);
        assertEquals(dir, fm.currentDir);
        View send = find(R.id.screen_file_manager_ib_send_files);
        assertEquals(View.GONE, find(R.id.screen_file_manager_ib_send_folder).getVisibility());
        check("a.txt");
        // Without EXTRA_ALLOW_MULTIPLE, send shows only while exactly one file and no folder are
        // selected.
        assertEquals(View.VISIBLE, send.getVisibility());
        check("sub");
        assertEquals(View.GONE, send.getVisibility());
        check("sub");
        check("b.txt");
        assertEquals(View.GONE, send.getVisibility()); // two files need EXTRA_ALLOW_MULTIPLE
        check("b.txt");
        send.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
        assertEquals(new File(dir, "a.txt").getPath(), shadowOf(fm).getResultIntent().getData().getPath());
        // The browser passes the result through parseResult to the page's callback, which receives
        // the file Uri.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, shadowOf(fm).getResultIntent());
        assertEquals(Uri.fromFile(new File(dir, "a.txt")), uploaded[0][0]);
        // with EXTRA_ALLOW_MULTIPLE every selected file comes back as ClipData
        start(get.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        check("a.txt");
        check("b.txt");
        find(R.id.screen_file_manager_ib_send_files).performClick();
        Intent result = shadowOf(fm).getResultIntent();
        // With EXTRA_ALLOW_MULTIPLE both files come back in ClipData, checked by name because
        // their order is not fixed.
        assertEquals(2, result.getClipData().getItemCount());
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) names.add(new File(result.getClipData().getItemAt(i).getUri().getPath()).getName());
        assertTrue(names.toString(), names.contains("a.txt") && names.contains("b.txt"));
        // a folder picker offers no folder in the roots listing
        start(new Intent(Intent.ACTION_GET_CONTENT).setType("resource/folder").putExtra("path", Environment.getExternalStorageDirectory().getParent()));
        assertEquals(View.GONE, find(R.id.screen_file_manager_ib_send_folder).getVisibility());
        row(Environment.getExternalStorageDirectory().getName()).performClick();
        // Inside the storage root the send folder button appears, and going back to the roots
        // listing hides it again.
        assertEquals(View.VISIBLE, find(R.id.screen_file_manager_ib_send_folder).getVisibility());
        fm.onBackPressed(); // up to the roots listing again
        assertEquals(View.GONE, find(R.id.screen_file_manager_ib_send_folder).getVisibility());
    }
}
