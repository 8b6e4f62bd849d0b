/*
 * Robolectric checks of Screen_Bookmarks, where each bookmark is a JSON file holding title and url
 * under files/BOOKMARKS and each folder is a real directory. Helpers write bookmark files
 * directly, start the screen with an intent, and find rows by their visible text. The checks cover
 * adding from the browser's menu and from shared text, the edit panels' OK rules, folder creation,
 * cut and paste between folders, swipe deletion with confirmation, and opening a bookmark when no
 * browser tabs exist.
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.data.Bookmark;
import app.util.FileUtils;
import java.io.File;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * The directory Screen_Bookmarks browses; the helpers create bookmarks and folders here before
     * the screen opens.
     */
    final File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "BOOKMARKS");

    /**
     * Writes a bookmark whose title is T plus the file name, e.g. name 7 gives title T7, which
     * row() then searches for.
     */
    static File bookmark(File dir, String name, String url) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        FileUtils.writeFile(file, new JSONObject().put("title", "T" + name).put("url", url).toString());
        return file;
    }

    static Screen_Bookmarks open(Intent intent) {
        // setClass points any given intent at Screen_Bookmarks; setup drives it through create,
        // start and resume.
        return Robolectric.buildActivity(Screen_Bookmarks.class, intent.setClass(RuntimeEnvironment.getApplication(), Screen_Bookmarks.class)).setup().get();
    }

    static RecyclerView rows(Activity screen) throws Exception {
        // Every row lookup calls HistoryTest.idle(0) before reading the list.
        HistoryTest.idle(0);
        return screen.findViewById(R.id.screen_bookmarks_rv);
    }

    /** The row showing the text (folder name, name being edited, or bookmark title). */
    static View row(Activity screen, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        rows(screen).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches substrings, so the exact-text check keeps "New Folder" from
        // matching "New Folder 2". Hidden views are skipped, and the result is the list item that
        // contains the match.
        for (View v : found) if (v.isShown() && text.equals(((TextView) v).getText().toString())) return rows(screen).findContainingItemView(v);
        // With no visible exact match, the test fails with the text as the message.
        throw new AssertionError(text);
    }

    /** Bookmark the shown page from the main menu, edit it, tap it to load it in the browser. */
    @Test
    public void bookmarkPageFromMainMenuEditAndOpen() throws Exception {
        Screen_Browser browser = SettingsTest.startBrowser();
        // The page shown in the browser is the address the new bookmark receives.
        browser.loadUrlInTab("http://127.0.0.1/page", false, false);
        // The main menu's bookmarks button sends an intent for result, and starting the screen
        // from that same intent lets its result go back to the browser.
        IntentForResult sent = SettingsTest.openFromMainMenu(browser, R.id.layout_main_menu_fab_open_screen_bookmarks);
        Screen_Bookmarks screen = Robolectric.buildActivity(Screen_Bookmarks.class, sent.intent).setup().get();
        screen.findViewById(R.id.screen_bookmarks_fab_create_bookmark).performClick();
        // The root starts empty here, so its only file is the new bookmark.
        File file = root.listFiles()[0];
        assertEquals("http://127.0.0.1/page", new Bookmark(FileUtils.readFile(file)).url);
        // A new bookmark appears at the top with its edit panel already open.
        View edit = rows(screen).getChildAt(0).findViewById(R.id.item_site_ll_edit_panel);
        assertTrue(edit.isShown());
        ((EditText) edit.findViewById(R.id.item_site_et_title)).setText("Page");
        ((EditText) edit.findViewById(R.id.item_site_et_url)).setText("http://127.0.0.1/edited");
        edit.findViewById(R.id.item_site_ib_ok).performClick();
        // OK rewrites the same file in place; org.json escapes slashes, hence the \/ in the
        // expected text.
        assertEquals("{\"title\":\"Page\",\"url\":\"http:\\/\\/127.0.0.1\\/edited\"}", FileUtils.readFile(file));

        row(screen, "Page").performClick();
        // Tapping the row finishes with a result; receiveResult passes it to the browser, which
        // loads the edited address in the current tab.
        shadowOf(browser).receiveResult(sent.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("http://127.0.0.1/edited", shadowOf(Screen_Browser.tabs.get(Screen_Browser.currentTab)).getLastLoadedUrl());
    }

    @Test
    public void sharedUrlsUrlRulesPathAndBack() throws Exception {
        // Work holds bookmark 1 for own.test; bookmark 2 for other.test is in the root.
        File work = new File(root, "Work"), own = bookmark(work, "1", "http://own.test/");
        bookmark(root, "2", "http://other.test/");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Shared");
        // A SEND intent's text becomes the new bookmark's url and its subject the title.
        open(send.putExtra(Intent.EXTRA_TEXT, "http://new.test/")).findViewById(R.id.screen_bookmarks_fab_create_bookmark).performClick();
        assertEquals("Shared", new Bookmark(FileUtils.readFile(Bookmark.findBookmarkFile(RuntimeEnvironment.getApplication(), "http://new.test/"))).title);

        // A url already bookmarked: its folder opens, the bookmark in edit
        Screen_Bookmarks screen = open(send.putExtra(Intent.EXTRA_TEXT, "http://own.test/"));
        assertEquals(own, screen.editingFile);
        View edit = rows(screen).getChildAt(0).findViewById(R.id.item_site_ll_edit_panel), ok = edit.findViewById(R.id.item_site_ib_ok);
        assertTrue(edit.isShown());
        EditText url = edit.findViewById(R.id.item_site_et_url);
        // OK stays off for a url another bookmark already has and for an empty url, but is on for
        // the bookmark's own url.
        url.setText("http://other.test/");
        assertFalse(ok.isEnabled());
        url.setText("");
        assertFalse(ok.isEnabled());
        url.setText("http://own.test/");
        assertTrue(ok.isEnabled());

        RecyclerView path = screen.findViewById(R.id.screen_bookmarks_rv_path);
        // Path-bar entry 1 is the opened folder, shown with a leading slash.
        assertEquals("/Work", ((TextView) path.getChildAt(1)).getText().toString());
        // The on-screen Back button climbs to the root without finishing; the system back at the
        // root then finishes.
        SettingsTest.button(screen, "Back").performClick();
        assertTrue(root.equals(screen.currentDir) && !screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void foldersCutPasteSwipeAndTapWithoutTabs() throws Exception {
        // The url holds %20 so the delete prompt later shows it decoded as a space.
        File cut = bookmark(new File(root, "Work"), "7", "http://seven.test/a%20b");
        bookmark(root, "6", "http://six.test/");
        Screen_Bookmarks screen = open(new Intent());
        View newFolder = screen.findViewById(R.id.screen_bookmarks_ib_create_new_folder);
        newFolder.performClick();
        // After one new folder is cancelled, the next is offered as New Folder 2.
        row(screen, "New Folder").findViewById(R.id.item_file_ib_cancel).performClick();
        newFolder.performClick();
        View row = row(screen, "New Folder 2"), ok = row.findViewById(R.id.item_file_ib_ok);
        EditText name = row.findViewById(R.id.item_file_et_filename);
        // OK is off for a name already used in this folder and for an empty name.
        name.setText("Work");
        assertFalse(ok.isEnabled());
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("Trips");
        ok.performClick();
        File trips = new File(root, "Trips");

        // Cut in Work, back to the root by the path bar, paste in Trips
        row(screen, "Work").performClick();
        row(screen, "T7").performLongClick();
        rows(screen).getChildAt(0).findViewById(R.id.item_site_ib_cut).performClick();
        ((RecyclerView) screen.findViewById(R.id.screen_bookmarks_rv_path)).getChildAt(0).performClick();
        row(screen, "Trips").performClick();
        screen.findViewById(R.id.screen_bookmarks_ib_paste).performClick();
        // Paste moves the file: it exists in Trips and is gone from Work.
        assertTrue(new File(trips, "7").exists() && !cut.exists());

        // Swipe asks; the list is rebuilt on cancel and on OK, OK deletes
        final int[] rebuilt = {0};
        // onChanged fires for whole-list notifications, which the swipe must send on both answers.
        screen.bookmarkAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { rebuilt[0]++; }
        });
        HistoryTest.swipe(rows(screen), 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt is the title, a blank line, then the decoded url.
        assertEquals("T7\n\nhttp://seven.test/a b", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel keeps the bookmark, and the swiped row comes back.
        assertEquals(1, rows(screen).getChildCount());
        HistoryTest.swipe(rows(screen), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, rows(screen).getChildCount());
        // One whole-list rebuild per answer: cancel and OK.
        assertEquals(2, rebuilt[0]);

        screen.onBackPressed();
        // With no tabs, tapping a bookmark starts Screen_Browser with a VIEW intent instead of
        // returning a result, and the screen finishes.
        Screen_Browser.tabs = new ArrayList<>();
        row(screen, "T6").performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen_Browser.class.getName() + " " + Intent.ACTION_VIEW + " http://six.test/",
                started.getComponent().getClassName() + " " + started.getAction() + " " + started.getDataString());
        assertTrue(screen.isFinishing());
    }

    /** A stored url with a lone percent sign shows as stored, in its row and in the swipe's prompt. */
    @Test
    public void malformedUrlShowsAsStored() throws Exception {
        bookmark(root, "1", "http://one.test/100%");
        Screen_Bookmarks screen = open(new Intent());
        // The url text is read straight from the row's url view.
        assertEquals("http://one.test/100%", HistoryTest.text(row(screen, "T1"), R.id.item_site_tv_url));
        HistoryTest.swipe(rows(screen), 0);
        assertEquals("T1\n\nhttp://one.test/100%", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** A reused row's edit panel judges only its own bookmark or folder: their own url and name keep OK on. */
    @Test
    public void reopenedEditsAcceptTheirOwnUrlAndName() throws Exception {
        bookmark(root, "1", "http://one.test/");
        bookmark(root, "2", "http://two.test/");
        new File(root, "A").mkdirs();
        new File(root, "B").mkdirs();
        Screen_Bookmarks screen = open(new Intent());
        // Alternates bookmarks and folders, so each long press may reuse a row that last held
        // another item.
        for (String text : new String[] {"T1", "T2", "T1", "A", "B", "A"}) {
            row(screen, text).performLongClick();
            // Folder names here are one letter and bookmark titles two, which tells the kinds
            // apart.
            boolean folder = text.length() == 1;
            View edit = null;
            // The last row whose panel is shown is taken as the one being edited.
            for (int i = 0; i < rows(screen).getChildCount(); i++) {
                View panel = rows(screen).getChildAt(i).findViewById(folder ? R.id.item_file_ll_tools_panel : R.id.item_site_ll_edit_panel);
                if (panel != null && panel.isShown()) edit = rows(screen).getChildAt(i);
            }
            assertTrue(text, edit.findViewById(folder ? R.id.item_file_ib_ok : R.id.item_site_ib_ok).isEnabled());
            // Cancel closes the panel before the next long press.
            edit.findViewById(folder ? R.id.item_file_ib_cancel : R.id.item_site_ib_cancel).performClick();
        }
    }
}
