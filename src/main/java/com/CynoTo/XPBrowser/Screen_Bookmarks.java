/*
 * Shows a bookmark store kept on disk as folders and JSON bookmark files, and lets the user
 * browse, open, edit, rename, cut and paste, swipe to delete, and create bookmarks and folders.
 * The disk is the only model: BookmarkAdapter lists currentDir again on every call, and
 * openDirectory sets currentDir, rebuilds the path bar and redraws the list, so actions that
 * change files end by calling it or by notifying the adapter. Two shared fields steer binding:
 * editingFile picks the single row shown with its edit panel, and cutFile marks the bookmark
 * waiting for the paste button. PathAdapter turns the current folder's absolute path into one
 * path-bar entry per level below the root.
 */
package com.CynoTo.XPBrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import b.r.y;

import app.browser.ui.BookmarkClickListener;
import app.data.Bookmark;
import app.browser.web.ItemTouchListener;
import app.browser.web.TabTouchCallback;
import app.util.FileUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Screen_Bookmarks extends AppCompatActivity {
    /**
     * Holds no list of its own; it reads currentDir through getFiles(), so openDirectory only
     * needs to notify it.
     */
    public BookmarkAdapter bookmarkAdapter;

    /**
     * Folder whose entries the list shows. It starts at the BOOKMARKS directory, and every
     * getFiles() call reads it again.
     */
    public File currentDir;

    public PathAdapter pathAdapter;

    /**
     * The path bar; openDirectory scrolls it to its last entry so the deepest folder stays in
     * view.
     */
    public RecyclerView pathView;

    /* File that was cut and waits to be pasted */
    public File cutFile;

    /* File or folder whose edit panel is open */
    public File editingFile;

    /**
     * Rows come from a fresh directory listing on every call, so a position means the same entry
     * only while the folder is unchanged between calls. Type 0 rows are folders bound through
     * FileViewHolder; all other rows use SiteViewHolder.
     */
    public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchListener {

        public BookmarkAdapter() {
        }

        /* Folders first, then bookmark files */
        public ArrayList<File> getFiles() {
            // Example: entries [file 1700, folder Work, folder News] give [Work, News, 1700].
            // Inside each group the order is whatever listFiles() returns.
            ArrayList<File> files = new ArrayList<>();
            File[] children = Screen_Bookmarks.this.currentDir.listFiles();
            // listFiles() returns null when currentDir is not a readable directory, for example
            // after it was deleted; the list is then empty and the screen shows no rows.
            if (children != null) {
                for (File file : children) {
                    if (file.isDirectory()) {
                        files.add(file);
                    }
                }
                for (File file : children) {
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
            }
            return files;
        }

        @Override
        public int getItemCount() {
            // Each count lists the disk again, but RecyclerView only asks for it after a notify
            // call, which is why actions that change files redraw afterwards.
            return getFiles().size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Type 0 gets the folder layout. Type 1 and the fallback type 3 both get the site
            // layout.
            if (viewType == 0) {
                return new FileViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_file, viewGroup, false));
            }
            return new SiteViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_site, viewGroup, false));
        }

        @Override
        public void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position) {
            // Called with the swiped row. It builds the confirmation text from the folder name, or
            // from the bookmark's title and decoded url, before anything is deleted.
            final File file = getFiles().get(position);
            int viewType = getItemViewType(position);
            String message = "";
            if (viewType == 0) {
                message = file.getName();
            } else if (viewType == 1) {
                // The JSON is read by hand, so missing keys leave empty strings. A missing title
                // skips the url lookup too, because both sit in the outer try; a missing url only
                // leaves the url empty.
                String json = FileUtils.readFile(file);
                String title = "";
                String url = "";
                try {
                    JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
                    title = jsonObject.getString("title");
                    try {
                        url = jsonObject.getString("url");
                    } catch (JSONException e) {
                    }
                } catch (JSONException e) {
                }
                try {
                    message = title + "\n\n" + URLDecoder.decode(url);
                } catch (IllegalArgumentException e) {
                    // Malformed escapes: show the url as stored
                    message = title + "\n\n" + url;
                }
            }
            // y.a receives the text and two listeners. The click listener passes the swiped file
            // or folder to FileUtils.deleteRecursively. The dismiss listener reloads currentDir,
            // which rebinds every row, including a swiped row whose file is still on disk.
            y.a(Screen_Bookmarks.this, message, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileUtils.deleteRecursively(Screen_Bookmarks.this, file);
                }
            }, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Screen_Bookmarks.this.openDirectory(Screen_Bookmarks.this.currentDir);
                }
            });
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // Each call picks one of four shapes by type and shared state: a bookmark row, a
            // bookmark edit panel, a folder row, or a folder rename panel. The edited row is the
            // one whose absolute path equals editingFile.
            final File file = getFiles().get(position);
            int viewType = getItemViewType(position);
            if (viewType != 0) {
                if (viewType == 1) {
                    // Parsed from the file's current text on every bind, so the row always shows
                    // what is on disk.
                    final Bookmark bookmark = new Bookmark(FileUtils.readFile(file));
                    final SiteViewHolder siteViewHolder = (SiteViewHolder) viewHolder;
                    // The cut bookmark stays hidden until it is pasted
                    if (Screen_Bookmarks.this.cutFile != null && Screen_Bookmarks.this.cutFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                        siteViewHolder.itemView.setVisibility(View.INVISIBLE);
                    } else {
                        siteViewHolder.itemView.setVisibility(View.VISIBLE);
                    }
                    // Normal bookmark row: the content is shown and the edit panel is hidden, with
                    // tap and long-press handlers attached.
                    if (Screen_Bookmarks.this.editingFile == null || !Screen_Bookmarks.this.editingFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                        siteViewHolder.contentView.setVisibility(View.VISIBLE);
                        siteViewHolder.editPanel.setVisibility(View.GONE);
                        siteViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                // Only one row can be in edit mode at a time. A long press while
                                // another row is open does nothing, but it still returns true, so
                                // no click follows it.
                                if (Screen_Bookmarks.this.editingFile == null) {
                                    Screen_Bookmarks.this.editingFile = file;
                                    notifyDataSetChanged();
                                }
                                return true;
                            }
                        });
                        siteViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // With no open tabs, the browser is launched with a VIEW intent
                                // for the bookmark's url. Otherwise the url is handed back to the
                                // caller as an extra named "url" with RESULT_OK. Either way this
                                // screen then closes.
                                if (Screen_Browser.tabs.isEmpty()) {
                                    Intent intent = new Intent(Screen_Bookmarks.this, Screen_Browser.class);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(bookmark.url));
                                    // If Screen_Browser is already on top, it receives the VIEW
                                    // intent instead of a new copy being stacked.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    Screen_Bookmarks.this.startActivity(intent);
                                } else {
                                    Intent intent2 = new Intent();
                                    intent2.putExtra("url", bookmark.url);
                                    Screen_Bookmarks.this.setResult(RESULT_OK, intent2);
                                }
                                Screen_Bookmarks.this.finish();
                            }
                        });
                        if (new File(Screen_Bookmarks.this.getCacheDir(), "favicon-" + Uri.parse(bookmark.url).getHost() + ".png").exists()) {
                            siteViewHolder.faviconView.setVisibility(View.VISIBLE);
                            siteViewHolder.faviconView.setImageURI(Uri.parse(Screen_Bookmarks.this.getCacheDir().getAbsolutePath() + "/favicon-" + Uri.parse(bookmark.url).getHost() + ".png"));
                        } else {
                            siteViewHolder.faviconView.setVisibility(View.INVISIBLE);
                        }
                        siteViewHolder.titleView.setText(bookmark.title);
                        try {
                            siteViewHolder.urlView.setText(URLDecoder.decode(bookmark.url));
                        } catch (IllegalArgumentException e) {
                            // Malformed escapes: show the url as stored
                            siteViewHolder.urlView.setText(bookmark.url);
                        }
                        // Here the cut file is matched by name only. A matching row is drawn at
                        // half opacity, and the return skips the reset to full opacity at the end
                        // of the method.
                        if (Screen_Bookmarks.this.cutFile != null && Screen_Bookmarks.this.cutFile.getName().equals(file.getName())) {
                            siteViewHolder.itemView.setAlpha(0.5f);
                            return;
                        }
                    } else {
                        // Edit panel: the row's own tap and long-press handlers are cleared so
                        // that touches inside the panel neither open the url nor start another
                        // edit.
                        siteViewHolder.contentView.setVisibility(View.GONE);
                        siteViewHolder.editPanel.setVisibility(View.VISIBLE);
                        siteViewHolder.itemView.setOnLongClickListener(null);
                        siteViewHolder.itemView.setOnClickListener(null);
                        // Cut closes edit mode and marks this file as cut, then shows the paste
                        // button. The file stays in its folder on disk until paste moves it.
                        siteViewHolder.cutButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                InputMethodManager inputMethodManager = (InputMethodManager) Screen_Bookmarks.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputMethodManager != null) {
                                    inputMethodManager.hideSoftInputFromWindow(siteViewHolder.titleEdit.getWindowToken(), 0);
                                    inputMethodManager.hideSoftInputFromWindow(siteViewHolder.urlEdit.getWindowToken(), 0);
                                }
                                // editingFile is cleared before notifyItemChanged, so the rebind
                                // draws the plain row, which the cutFile check then hides.
                                Screen_Bookmarks.this.editingFile = null;
                                Screen_Bookmarks.this.cutFile = file;
                                BookmarkAdapter.this.notifyItemChanged(position);
                                Screen_Bookmarks.this.findViewById(R.id.screen_bookmarks_ib_paste).setVisibility(View.VISIBLE);
                            }
                        });
                        // Cancel writes nothing; the typed title and url are lost, and the next
                        // bind fills the fields from the file again.
                        siteViewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                InputMethodManager inputMethodManager = (InputMethodManager) Screen_Bookmarks.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputMethodManager != null) {
                                    inputMethodManager.hideSoftInputFromWindow(siteViewHolder.titleEdit.getWindowToken(), 0);
                                    inputMethodManager.hideSoftInputFromWindow(siteViewHolder.urlEdit.getWindowToken(), 0);
                                }
                                Screen_Bookmarks.this.editingFile = null;
                                notifyDataSetChanged();
                            }
                        });
                        // The row may be reused: the watcher of its earlier bind goes first, so
                        // it can't judge this bookmark's url against its own file.
                        siteViewHolder.urlEdit.removeTextChangedListener(siteViewHolder.urlWatcher);
                        // Hints keep the saved values visible when a field is cleared. The texts
                        // are set before the new watcher is attached, so the url check first runs
                        // on the user's first edit.
                        siteViewHolder.titleEdit.setHint(bookmark.title);
                        siteViewHolder.titleEdit.setText(bookmark.title);
                        siteViewHolder.urlEdit.setHint(bookmark.url);
                        siteViewHolder.urlEdit.setText(bookmark.url);
                        // The watcher is stored in the holder so that the next bind of this row
                        // can remove it again.
                        siteViewHolder.urlEdit.addTextChangedListener(siteViewHolder.urlWatcher = new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Reject empty urls and urls already saved in another bookmark
                                if (Bookmark.findBookmarkFile(Screen_Bookmarks.this, editable.toString()) != null && !Bookmark.findBookmarkFile(Screen_Bookmarks.this, editable.toString()).getName().equals(file.getName()) || editable.toString().isEmpty()) {
                                    siteViewHolder.okButton.setEnabled(false);
                                } else {
                                    siteViewHolder.okButton.setEnabled(true);
                                }
                            }
                        });

                        InputMethodManager inputMethodManager = (InputMethodManager) Screen_Bookmarks.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            // SHOW_FORCED and HIDE_IMPLICIT_ONLY bring the keyboard
                            // up with the panel. Focus then moves to the url field, and
                            // showSoftInput with SHOW_IMPLICIT targets it. This runs on every
                            // bind while the panel is open.
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                            siteViewHolder.urlEdit.requestFocus();
                            inputMethodManager.showSoftInput(siteViewHolder.urlEdit, InputMethodManager.SHOW_IMPLICIT);
                        }

                        // Saves the typed title and url into the same file through
                        // Bookmark.toJson(); the file name is not changed.
                        siteViewHolder.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                InputMethodManager inputMethodManager = (InputMethodManager) Screen_Bookmarks.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputMethodManager != null) {
                                    inputMethodManager.hideSoftInputFromWindow(siteViewHolder.titleEdit.getWindowToken(), 0);
                                    inputMethodManager.hideSoftInputFromWindow(siteViewHolder.urlEdit.getWindowToken(), 0);
                                }
                                bookmark.title = siteViewHolder.titleEdit.getText().toString();
                                bookmark.url = siteViewHolder.urlEdit.getText().toString();
                                FileUtils.writeFile(file, bookmark.toJson());
                                Screen_Bookmarks.this.editingFile = null;
                                notifyDataSetChanged();
                            }
                        });
                    }
                    // Reached by un-cut bookmark rows and by edit panels. It resets the half
                    // opacity that a recycled row may carry over from a cut bookmark.
                    siteViewHolder.itemView.setAlpha(1.0f);
                }
                // Type 3 rows also end here, with nothing bound.
                return;
            }
            // Folder row. It shows a rename panel when this folder is editingFile and a plain row
            // otherwise.
            final FileViewHolder fileViewHolder = (FileViewHolder) viewHolder;
            if (Screen_Bookmarks.this.editingFile != null && Screen_Bookmarks.this.editingFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                fileViewHolder.contentView.setVisibility(View.GONE);
                // Like the bookmark panel, the row's own handlers are cleared while the tools
                // panel is open.
                fileViewHolder.toolsPanel.setVisibility(View.VISIBLE);
                fileViewHolder.itemView.setOnLongClickListener(null);
                fileViewHolder.itemView.setOnClickListener(null);
                fileViewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager inputMethodManager = (InputMethodManager) Screen_Bookmarks.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(fileViewHolder.nameEdit.getWindowToken(), 0);
                        }
                        Screen_Bookmarks.this.editingFile = null;
                        notifyDataSetChanged();
                    }
                });
                // A reused row drops the watcher of its earlier bind, which would judge this name.
                fileViewHolder.nameEdit.removeTextChangedListener(fileViewHolder.nameWatcher);
                // As with the url field, the text is set before the watcher is attached, so
                // validation begins with the first change.
                fileViewHolder.nameEdit.setHint(file.getName());
                fileViewHolder.nameEdit.setText(file.getName());
                fileViewHolder.nameEdit.addTextChangedListener(fileViewHolder.nameWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The name is checked against every entry in the current folder, files and
                        // folders alike. Example: with entries A and B, renaming A to "B" disables
                        // OK, renaming it to "A" enables it, and "" disables it.
                        boolean exists = false;
                        for (File other : getFiles()) {
                            if (other.getName().equals(editable.toString())) {
                                exists = true;
                            }
                        }
                        if (editable.toString().equals(file.getName())) {
                            exists = false;
                        }
                        if (editable.toString().isEmpty() || exists) {
                            fileViewHolder.okButton.setEnabled(false);
                        } else {
                            fileViewHolder.okButton.setEnabled(true);
                        }
                    }
                });
                InputMethodManager inputMethodManager = (InputMethodManager) Screen_Bookmarks.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    fileViewHolder.nameEdit.requestFocus();
                    inputMethodManager.showSoftInput(fileViewHolder.nameEdit, InputMethodManager.SHOW_IMPLICIT);
                }
                fileViewHolder.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager inputMethodManager = (InputMethodManager) Screen_Bookmarks.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(fileViewHolder.nameEdit.getWindowToken(), 0);
                        }
                        // The folder is renamed inside currentDir. When renameTo returns false,
                        // the panel stays open with the typed name, so the user can change it and
                        // try again.
                        if (file.renameTo(new File(Screen_Bookmarks.this.currentDir, fileViewHolder.nameEdit.getText().toString()))) {
                            Screen_Bookmarks.this.editingFile = null;
                            notifyDataSetChanged();
                        }
                    }
                });
                return;
            }
            fileViewHolder.contentView.setVisibility(View.VISIBLE);
            fileViewHolder.toolsPanel.setVisibility(View.GONE);
            // Plain folder row: a long press opens the rename panel under the same single-edit
            // rule as bookmarks.
            fileViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (Screen_Bookmarks.this.editingFile == null) {
                        Screen_Bookmarks.this.editingFile = file;
                        notifyDataSetChanged();
                    }
                    return true;
                }
            });
            fileViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a folder descends into it, which also adds its level to the path
                    // bar.
                    Screen_Bookmarks.this.openDirectory(file);
                }
            });
            fileViewHolder.nameView.setText(file.getName());
            // The info text shows the number of direct entries in the folder, files and subfolders
            // together.
            File[] files = file.listFiles();
            if (files != null) {
                fileViewHolder.infoView.setText(String.valueOf(files.length));
            }
        }

        /* 0 for folders, 1 for bookmark files */
        @Override
        public int getItemViewType(int position) {
            // Returns 3 only when the entry is neither a folder nor a file, such as one removed
            // after getFiles() listed it. onCreateViewHolder() builds a SiteViewHolder for any type other
            // than 0, and onBindViewHolder() binds nothing for type 3.
            if (getFiles().get(position).isDirectory()) {
                return 0;
            }
            if (getFiles().get(position).isFile()) {
                return 1;
            }
            return 3;
        }

        /**
         * Drag reordering is refused, because the order comes from the disk listing and no order
         * is stored.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            return false;
        }

        /**
         * Folder row holder. The shared item_file layout's checkbox and button strip are hidden
         * once, when the holder is built.
         */
        public class FileViewHolder extends RecyclerView.ViewHolder {
            public View contentView;
            public TextView nameView;
            public TextView infoView;
            public View toolsPanel;
            public View cancelButton;
            public View okButton;
            public EditText nameEdit;
            /**
             * Watcher attached by the last rename bind; kept so a later bind can detach it.
             */
            public TextWatcher nameWatcher;

            public FileViewHolder(View view) {
                super(view);
                this.contentView = view.findViewById(R.id.item_file_ll_content);
                this.nameView = (TextView) view.findViewById(R.id.item_file_tv_filename);
                this.infoView = (TextView) view.findViewById(R.id.item_file_tv_info);
                this.toolsPanel = view.findViewById(R.id.item_file_ll_tools_panel);
                this.cancelButton = view.findViewById(R.id.item_file_ib_cancel);
                this.okButton = view.findViewById(R.id.item_file_ib_ok);
                this.nameEdit = (EditText) view.findViewById(R.id.item_file_et_filename);
                view.findViewById(R.id.item_file_ib_checkbox).setVisibility(View.GONE);
                view.findViewById(R.id.item_file_ll_buttons).setVisibility(View.GONE);
            }
        }

        /**
         * Bookmark row holder with both the display views and the edit panel, of which binding
         * shows one at a time.
         */
        public class SiteViewHolder extends RecyclerView.ViewHolder {
            public View contentView;
            public ImageView faviconView;
            public TextView titleView;
            public TextView urlView;
            public View editPanel;
            public View cutButton;
            public View cancelButton;
            public View okButton;
            public EditText titleEdit;
            public EditText urlEdit;
            /**
             * Watcher attached by the last edit bind; kept so a later bind can detach it.
             */
            public TextWatcher urlWatcher;

            public SiteViewHolder(View view) {
                super(view);
                this.contentView = view.findViewById(R.id.item_site_ll_content);
                this.faviconView = (ImageView) view.findViewById(R.id.item_site_iv_favicon);
                this.titleView = (TextView) view.findViewById(R.id.item_site_tv_title);
                this.urlView = (TextView) view.findViewById(R.id.item_site_tv_url);
                this.editPanel = view.findViewById(R.id.item_site_ll_edit_panel);
                this.cutButton = view.findViewById(R.id.item_site_ib_cut);
                this.cancelButton = view.findViewById(R.id.item_site_ib_cancel);
                this.okButton = view.findViewById(R.id.item_site_ib_ok);
                this.titleEdit = (EditText) view.findViewById(R.id.item_site_et_title);
                this.urlEdit = (EditText) view.findViewById(R.id.item_site_et_url);
            }
        }
    }

    /**
     * Path bar adapter. pathList holds one File per folder level, from the bookmark root down to
     * the current folder.
     */
    public class PathAdapter extends RecyclerView.Adapter {
        public String rootPath;
        public ArrayList<File> pathList = new ArrayList<>();
        public Screen_Bookmarks screen = Screen_Bookmarks.this;

        public PathAdapter(String rootPath) {
            this.rootPath = rootPath;
        }

        @Override
        public int getItemCount() {
            return this.pathList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new PathViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_path, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PathViewHolder pathViewHolder = (PathViewHolder) viewHolder;
            // Example: the entry for folder ".../BOOKMARKS/Work" shows "/Work".
            pathViewHolder.pathText.setText("/" + this.pathList.get(position).getName());
            // BookmarkClickListener receives this adapter and the tapped position.
            pathViewHolder.itemView.setOnClickListener(new BookmarkClickListener(this, position));
        }

        /* Splits the path below the root into one entry per folder level */
        public void buildPaths(String path) {
            // Trace with root R and path R/Work/News: removing R leaves "/Work/News", and split
            // gives ["", "Work", "News"]. The empty segment yields R again, because File drops the
            // trailing slash. So the list becomes [R, R, R/Work, R/Work/News], and removing index
            // 0 leaves [R, R/Work, R/Work/News]. At the root itself the path leaves [""], so only
            // R remains.
            this.pathList = new ArrayList<>();
            this.pathList.add(new File(this.rootPath));
            for (String segment : path.replaceAll(this.rootPath, "").split("/")) {
                this.pathList.add(new File(this.pathList.get(this.pathList.size() - 1).getAbsolutePath() + "/" + segment));
            }
            this.pathList.remove(0);
            // The list is replaced outright, so a full notify is needed.
            notifyDataSetChanged();
        }

        public class PathViewHolder extends RecyclerView.ViewHolder {
            public TextView pathText;

            public PathViewHolder(View view) {
                super(view);
                this.pathText = (TextView) view.findViewById(R.id.item_path_tv);
            }
        }
    }

    /**
     * Makes file the current folder and rebuilds the path bar from its absolute path.
     * pathAdapter.getItemCount() - 1 is the index of the deepest path entry. Callers use this to redraw after
     * any change on disk.
     */
    public void openDirectory(File file) {
        this.currentDir = file;
        // The path bar is rebuilt before scrolling, so getItemCount() already counts the new
        // levels.
        this.pathAdapter.buildPaths(file.getAbsolutePath());
        this.pathView.smoothScrollToPosition(this.pathAdapter.getItemCount() - 1);
        // A full notify is enough, because the adapter lists currentDir again on every call.
        this.bookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * Takes a View so that it can serve as a click handler. It behaves exactly like the system
     * back key.
     */
    public void back(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // At the bookmark root, back leaves the screen like the other screens. Below the
        // root, back goes up one folder. A folder with no parent leaves back doing nothing.
        if (this.currentDir.getAbsolutePath().equals(FileUtils.getOrCreateDir(this, "BOOKMARKS").getAbsolutePath())) {
            getOnBackPressedDispatcher().onBackPressed();
        } else if (this.currentDir.getParentFile() != null) {
            openDirectory(this.currentDir.getParentFile());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared activity setup from App runs before the layout is inflated.
        App.setUpActivity(this);
        setContentView(R.layout.screen_bookmarks);
        this.currentDir = FileUtils.getOrCreateDir(this, "BOOKMARKS");
        // The root folder is created here if it is not present yet.
        if (!this.currentDir.exists()) {
            this.currentDir.mkdirs();
        }
        this.pathView = findViewById(R.id.screen_bookmarks_rv_path);
        // The root path given here is what buildPaths strips from every later path.
        this.pathAdapter = new PathAdapter(this.currentDir.getAbsolutePath());
        // The bar starts with a single entry, the root.
        this.pathAdapter.buildPaths(this.currentDir.getAbsolutePath());
        this.pathView.setAdapter(this.pathAdapter);
        this.pathView.setHasFixedSize(true);
        RecyclerView recyclerView = findViewById(R.id.screen_bookmarks_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.bookmarkAdapter = new BookmarkAdapter();
        recyclerView.setAdapter(this.bookmarkAdapter);
        recyclerView.setHasFixedSize(true);
        // Swipe handling comes from an ItemTouchHelper driven by TabTouchCallback. The adapter is
        // passed to it as the ItemTouchListener whose onItemDismiss and onItemMove handle the
        // gestures.
        new ItemTouchHelper(new TabTouchCallback(this.bookmarkAdapter, false, true)).attachToRecyclerView(recyclerView);
        // When a shared url is already bookmarked, this screen opens that bookmark's folder with
        // its edit panel open, instead of offering to create a new bookmark.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())
                && Bookmark.findBookmarkFile(this, getIntent().getStringExtra(Intent.EXTRA_TEXT)) != null) {
            // The shared url is already bookmarked: open its folder and start editing it
            File bookmarkFile = Bookmark.findBookmarkFile(this, getIntent().getStringExtra(Intent.EXTRA_TEXT));
            this.currentDir = bookmarkFile.getParentFile();
            if (this.currentDir != null) {
                // editingFile is set before openDirectory, so the first bind already shows the
                // edit panel for this bookmark.
                this.editingFile = bookmarkFile;
                openDirectory(this.currentDir);
            }
        } else if (getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
            findViewById(R.id.screen_bookmarks_fab_create_bookmark).setVisibility(View.VISIBLE);
            findViewById(R.id.screen_bookmarks_fab_create_bookmark).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
                    if (title == null || title.isEmpty()) {
                        // Without a subject, the title comes from y.b applied to the current time
                        // in whole seconds.
                        title = y.b(System.currentTimeMillis() / 1000);
                    }
                    String url = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                    // The bookmark is named by the current time in milliseconds, for example
                    // "1700000000000", with no extension, and it is created in whichever folder is
                    // open.
                    File file = new File(Screen_Bookmarks.this.currentDir, "" + System.currentTimeMillis());
                    JSONObject jsonObject = new JSONObject();
                    // The keys are fixed strings, and in this branch both values are non-null
                    // strings.
                    try {
                        jsonObject.put("title", title);
                        jsonObject.put("url", url);
                    } catch (JSONException e) {
                    }
                    FileUtils.writeFile(file, jsonObject.toString());
                    // The new bookmark opens straight in edit mode. The button is then hidden, so
                    // each launch creates at most one bookmark.
                    Screen_Bookmarks.this.editingFile = file;
                    Screen_Bookmarks.this.openDirectory(Screen_Bookmarks.this.currentDir);
                    Screen_Bookmarks.this.findViewById(R.id.screen_bookmarks_fab_create_bookmark).setVisibility(View.GONE);
                }
            });
        }
        findViewById(R.id.screen_bookmarks_ib_paste).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the cut file into the open folder under the same name. If renameTo returns
                // false, the cut state and the paste button stay as they are, so paste can be
                // tried again.
                if (Screen_Bookmarks.this.cutFile.renameTo(new File(Screen_Bookmarks.this.currentDir, Screen_Bookmarks.this.cutFile.getName()))) {
                    Screen_Bookmarks.this.cutFile = null;
                    view.setVisibility(View.GONE);
                    Screen_Bookmarks.this.openDirectory(Screen_Bookmarks.this.currentDir);
                }
            }
        });
        ((ImageButton) findViewById(R.id.screen_bookmarks_ib_create_new_folder)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No new folder is created while any row is in edit mode, since the new folder
                // would need to open its own rename panel.
                if (editingFile != null) {
                    return;
                }
                File file = new File(Screen_Bookmarks.this.currentDir, "New Folder");
                // i is raised before it is used, so the names go "New Folder", "New Folder 2",
                // "New Folder 3". Example: with the first two present, "New Folder 3" is made.
                int i = 1;
                while (file.exists()) {
                    i++;
                    file = new File(Screen_Bookmarks.this.currentDir, "New Folder " + i);
                }
                if (file.mkdirs()) {
                    // The new folder opens at once in rename mode.
                    editingFile = file;
                    Screen_Bookmarks.this.openDirectory(Screen_Bookmarks.this.currentDir);
                }
            }
        });
    }
}
