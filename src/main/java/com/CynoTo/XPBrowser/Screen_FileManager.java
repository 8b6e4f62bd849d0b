/*
 * A storage browser activity with a breadcrumb row of path segments above a file list. It can
 * create, rename, select and delete entries, and when started with ACTION_GET_CONTENT it can
 * return a folder or the selected files as its result. navigateTo is the hub: it sets currentDir,
 * finds rootPath, rebuilds the breadcrumb and reloads FileAdapter. That reload also replaces the
 * shared selected array. Indexes in selected match the order of currentDir.listFiles(), which
 * delete, send and updateSendButtons each read again, so that order must not change between calls.
 * At the parent of a storage root, the list shows FileUtils.getStorageRoots() instead of the
 * directory's contents.
 */
package com.CynoTo.XPBrowser;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import b.r.y;

import app.browser.web.TabTouchCallback;
import app.browser.web.ItemTouchListener;
import app.browser.ui.FileManagerRenameCancelListener;
import app.browser.ui.FileManagerNameWatcher;
import app.browser.ui.RenameClickListener;
import app.browser.ui.InfoClickListener;
import app.browser.ui.ShareClickListener;
import app.browser.ui.SelectLongClickListener;
import app.browser.ui.OpenFileClickListener;
import app.browser.ui.CheckClickListener;
import app.browser.ui.ItemClickListener;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class Screen_FileManager extends AppCompatActivity
{
	/**
	 * The directory being shown. onCreate replaces this starting value before the first listing.
	 */
	public File currentDir = new File("/storage");
	public FileAdapter fileAdapter;
	/**
	 * Index in fileAdapter.files of the single row shown as a rename editor, or -1 when none.
	 * navigateTo resets it, and the new-folder button does nothing while it is set.
	 */
	public int renamingIndex = -1;
	public TextView selectionCounter;
	/**
	 * One flag per listed entry, indexed like the current listing. setFiles reallocates it all
	 * false on every reload, so a selection never survives navigation.
	 */
	public boolean[] selected;
	public LinearLayout editPanel;
	public PathAdapter pathAdapter;
	public RecyclerView pathView;
	/**
	 * The breadcrumb adapter. It holds one File per level, from the root entry down to the current
	 * directory.
	 */
	public class PathAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		public Screen_FileManager manager = Screen_FileManager.this;
		public class PathViewHolder extends RecyclerView.ViewHolder
		{
			public TextView label;

			public PathViewHolder(View view)
			{
				super(view);
				label = view.findViewById(R.id.item_path_tv);
			}
		}
		public ArrayList<File> paths = new ArrayList<>();
		public PathAdapter()
		{
		}

		/**
		 * Rebuilds paths from scratch. The first entry is rootPath, then one entry per
		 * "/"-separated segment of the rest of path, each built by appending to the previous
		 * entry's absolute path. If path does not start with rootPath, the whole of path is split
		 * and appended under the root entry.
		 */
		public void setPath(String path)
		{
			paths = new ArrayList<>();
			paths.add(new File(rootPath));
			String buildPath = path.startsWith(rootPath) ? path.substring(rootPath.length()) : path;
			for (String branch : buildPath.split("/"))
			{
				paths.add(new File(paths.get(paths.size() - 1).getAbsolutePath() + "/" + branch));
			}
			// The leading empty segment re-adds the root ("/storage/" normalises to "/storage"),
			// so dropping index 0 leaves the root exactly once: /storage, /storage/emulated,
			// /storage/emulated/0. The path "/" splits into no segment, so its root is kept.
			if (paths.size() > 1)
				paths.remove(0);
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new PathViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_path, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			((PathViewHolder)holder).label.setText("/" + paths.get(position).getName());
			holder.itemView.setOnClickListener(new ItemClickListener(this, position));
		}

		@Override
		public int getItemCount()
		{
			return paths.size();
		}
	}

	@Override
	public void onBackPressed()
	{
		// While the edit panel is showing, back only closes it and reloads the listing, which also
		// clears the selection.
		if (editPanel.getVisibility() == View.VISIBLE)
		{
			editPanel.setVisibility(View.GONE);
			navigateTo(currentDir);
			return;
		}
		// At the parent of a storage root, which is the roots listing, back goes to the dispatcher rather
		// than going up further.
		for (int i = 0; i < FileUtils.getStorageRoots().length; i++)
		{
			File parent = FileUtils.getStorageRoots()[i].getParentFile();
			if (parent != null && currentDir.getAbsolutePath().equals(parent.getAbsolutePath()))
			{
				getOnBackPressedDispatcher().onBackPressed();
				return;
			}
		}
		File parent = currentDir.getParentFile();
		// The filesystem root has no parent, so back leaves there too.
		if (parent == null)
			getOnBackPressedDispatcher().onBackPressed();
		else
			navigateTo(parent);
	}

	/**
	 * The parent of the storage root that contains currentDir, as found by navigateTo, and the
	 * prefix that setPath strips. When no root matches, it keeps its last value, which starts
	 * empty.
	 */
	public String rootPath = "";
	/**
	 * Shows dir in both the breadcrumb and the file list. pathAdapter, pathView and fileAdapter
	 * must already exist, which is why onCreate calls it only after creating them.
	 */
	public void navigateTo(File dir)
	{
		currentDir = dir;
		y.a(this, currentDir.getAbsolutePath());
		// The match uses contains, not a prefix test, and a later matching root overwrites an
		// earlier one. Example: roots /storage/emulated/0 and /storage/sdcard1 both have parent
		// /storage, so any path under /storage gets rootPath "/storage".
		for (int i = 0; i < FileUtils.getStorageRoots().length; i++)
		{
			File parent = FileUtils.getStorageRoots()[i].getParentFile();
			if (parent != null && currentDir.getAbsolutePath().contains(parent.getAbsolutePath()))
			{
				rootPath = parent.getAbsolutePath();
			}
		}
		pathAdapter.setPath(dir.getAbsolutePath());
		// The last crumb is the current directory.
		pathView.smoothScrollToPosition(pathAdapter.getItemCount() - 1);
		// A rename in progress is dropped because row indexes change with the new listing.
		renamingIndex = -1;
		for (int i = 0; i < FileUtils.getStorageRoots().length; i++)
		{
			File parent = FileUtils.getStorageRoots()[i].getParentFile();
			// Same test as in onBackPressed: the parent of any storage root switches the list to
			// the roots listing.
			if (parent != null && currentDir.getAbsolutePath().equals(parent.getAbsolutePath()))
			{
				// true sets rootsListing, which hides the checkboxes.
				// updateSendButtons hides both send buttons here.
				fileAdapter.setFiles(FileUtils.getStorageRoots(), true);
				findViewById(R.id.screen_file_manager_ib_create_new_folder).setVisibility(View.GONE);
				findViewById(R.id.screen_file_manager_ib_subdirectory_back).setVisibility(View.GONE);
				updateSendButtons();
				return;
			}
		}
		// listFiles can return null, for example for an unreadable directory; setFiles turns that
		// into an empty list.
		fileAdapter.setFiles(currentDir.listFiles(), false);
		findViewById(R.id.screen_file_manager_ib_create_new_folder).setVisibility(View.VISIBLE);
		findViewById(R.id.screen_file_manager_ib_subdirectory_back).setVisibility(View.VISIBLE);
		updateSendButtons();
	}

	/**
	 * Ends the activity without calling setResult, so a caller waiting for a result gets the
	 * default cancelled result.
	 */
	public void cancel(View v)
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// setContentView must come before the findViewById calls below, or they find nothing.
		super.onCreate(savedInstanceState);
		App.setUpActivity(this);
		setContentView(R.layout.screen_file_manager);
		editPanel = (LinearLayout) findViewById(R.id.screen_file_manager_ll_edit_panel);
		selectionCounter = (TextView) findViewById(R.id.screen_file_manager_tv_selection_counter);
		findViewById(R.id.screen_file_manager_ib_create_new_folder).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Create a new folder
					if (renamingIndex != -1)
					{
						return;
					}
					File folder = new File(currentDir, "New Folder");
					// Takes the first free name: "New Folder", then "New Folder 2", "New Folder
					// 3", and so on.
					for (int i = 2; folder.exists(); i++)
					{
						folder = new File(currentDir, "New Folder " + i);
					}
					// On success the listing is reloaded, and the new folder's row is found by
					// name in a fresh listFiles() and opened for renaming. That index matches the
					// adapter row only if this listFiles call returns the same order as the one
					// inside navigateTo. If mkdirs fails, nothing changes.
					if (folder.mkdirs())
					{
						navigateTo(currentDir);
						File[] files = currentDir.listFiles();
						for (int i = 0; files != null && i < files.length; i++)
						{
							if (files[i].getName().equals(folder.getName()))
							{
								renamingIndex = i;
								fileAdapter.notifyItemChanged(i);
								break;
							}
						}
					}
				}
			});

		// The start directory is the "path" extra when given; otherwise it is built from the
		// string y.a(this, null) returns.
		if (getIntent().getStringExtra("path") == null)
			currentDir = new File(y.a(this, (String) null));
		else
		{
			String startDir = getIntent().getStringExtra("path");
			if (startDir != null)
				currentDir = new File(startDir);
		}
		// Walk up until an existing directory is found
		while (!currentDir.exists())
		{
			// Stops at a path with no parent even if that path does not exist, so currentDir may
			// still be missing and list as empty.
			if (currentDir.getParentFile() != null)
				currentDir = new File(currentDir.getParentFile().getAbsolutePath());
			else
				break;
		}
		pathView = (RecyclerView) findViewById(R.id.screen_file_manager_rv_path);
		pathAdapter = new PathAdapter();
		pathAdapter.setPath(currentDir.getAbsolutePath());
		pathView.setAdapter(pathAdapter);
		pathView.setHasFixedSize(true);

		// If listFiles returns null here, selected stays null until navigateTo's setFiles creates
		// it.
		File[] files = currentDir.listFiles();
		if (files != null)
		{
			selected = new boolean[files.length];
			for (int i = 0; i < selected.length; i++)
				selected[i] = false;
		}

		RecyclerView rv = (RecyclerView) findViewById(R.id.screen_file_manager_rv);
		rv.setLayoutManager(new LinearLayoutManager(this, LinearLayout.VERTICAL, false));
		// Only a starting list; navigateTo below replaces it through setFiles.
		fileAdapter = new FileAdapter(currentDir.listFiles());
		rv.setAdapter(fileAdapter);
		rv.setHasFixedSize(true);
		// FileAdapter answers onItemMove with false and ignores onItemDismiss, so whatever
		// gestures this callback allows leave the files unchanged.
		TabTouchCallback callback = new TabTouchCallback(fileAdapter, false, false);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(rv);

		// Runs the full refresh now that every view and adapter exists. onResume then runs it
		// again on first start.
		navigateTo(currentDir);

		ImageButton selectAll = (ImageButton) findViewById(R.id.screen_file_manager_ib_select_all);
		selectAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Marks every entry, folders included. An empty listing shows "0/0". Any
					// folder in the selection then makes updateSendButtons hide the send-files
					// button.
					for (int i = 0; i < selected.length; i++)
						selected[i] = true;
					selectionCounter.setText(((selected.length + "/" + selected.length)));
					updateSendButtons();
					fileAdapter.notifyDataSetChanged();
				}
			});

		ImageButton delete = (ImageButton) findViewById(R.id.screen_file_manager_ib_delete);
		delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The counter text and a deletion listener go to y.a. Files are deleted only
					// when that listener runs.
					y.a(Screen_FileManager.this, selectionCounter.getText().toString(), new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								// Goes from the last index down and lists the directory again for
								// each selected entry. Deleting a higher index leaves the lower
								// indexes pointing at the same files. Example: with 1 and 3
								// selected, 3 is removed first, so 1 still names the same entry.
								for (int i = selected.length - 1; i > -1; i--)
								{
									if (selected[i])
									{
										File[] files = currentDir.listFiles();
										if (files != null)
										{
											FileUtils.deleteRecursively(Screen_FileManager.this, files[i]);
										}
									}
								}
								// The reload resizes and clears selected to match the shrunken
								// listing.
								navigateTo(currentDir);
							}
						}, null);
				}
			});

		findViewById(R.id.screen_file_manager_ib_subdirectory_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Behaves like the system back: it closes the edit panel first, or leaves the
					// screen at the roots listing.
					onBackPressed();
				}
			});

		findViewById(R.id.screen_file_manager_ib_send_folder).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					Uri uri = Uri.fromFile(currentDir);
					intent.setData(uri);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});

		findViewById(R.id.screen_file_manager_ib_send_files).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Intent result = new Intent();
					File[] selectedFiles = currentDir.listFiles();
					// Before API 18, or without EXTRA_ALLOW_MULTIPLE, only the first selected
					// regular file goes into setData, and selected folders are skipped. If none
					// matches, the result carries no data.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
					{
						for (int i = 0; i < selected.length; i++)
						{
							if (selected[i] && selectedFiles != null && selectedFiles[i].isFile())
							{
								Uri uri = Uri.fromFile(selectedFiles[i]);
								result.setData(uri);
								break;
							}
						}
					}
					else
					{
						// With multiple allowed, the first selected file goes into both setData
						// and a new ClipData labelled "Files", and later files are added as
						// ClipData items. Example: with 1 and 4 selected, the data is entry 1 and
						// the ClipData holds entries 1 and 4.
						ClipData data = null;
						for (int i = 0; i < selected.length; i++)
						{
							if (selected[i] && selectedFiles != null && selectedFiles[i].isFile())
							{
								if (data == null)
								{
									data = ClipData.newUri(getContentResolver(), "Files", Uri.fromFile(selectedFiles[i]));
									result.setData(Uri.fromFile(selectedFiles[i]));
								}
								else
									data.addItem(new ClipData.Item(Uri.fromFile(selectedFiles[i])));
							}
						}
						result.setClipData(data);
					}
					// RESULT_OK is set even when no selected file was a regular file.
					setResult(Activity.RESULT_OK, result);
					finish();
				}
			});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Lists the directory again on every return to the screen, so outside changes appear. This
		// also drops any selection and rename.
		navigateTo(currentDir);
	}

	/**
	 * Both send buttons stay hidden unless the intent action is ACTION_GET_CONTENT. For any type
	 * other than the two directory MIME types, send-folder is hidden, and send-files shows when at
	 * least one file and no folder is selected. Several files are allowed only on API 18+ with
	 * EXTRA_ALLOW_MULTIPLE. Example: two files selected without the extra gives hidden, one file
	 * gives shown. For a directory type, send-folder shows except in the roots listing, and
	 * send-files is always hidden.
	 */
	public void updateSendButtons()
	{
		if (!Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()))
		{
			findViewById(R.id.screen_file_manager_ib_send_folder).setVisibility(View.GONE);
			findViewById(R.id.screen_file_manager_ib_send_files).setVisibility(View.GONE);
			return;
		}
		if (getIntent().getType() == null ||
			(!getIntent().getType().equals("vnd.android.document/directory") && !getIntent().getType().equals("resource/folder")))
		{
			findViewById(R.id.screen_file_manager_ib_send_folder).setVisibility(View.GONE);
			int selectedFiles = 0;
			int selectedDirs = 0;
			// Counts through a fresh listFiles(), indexed like selected. Entries that are neither
			// file nor directory count as neither.
			for (int i = 0; i < selected.length; i++)
			{
				if (selected[i])
				{
					File[] files = currentDir.listFiles();
					if (files != null)
					{
						if (files[i].isFile())
							selectedFiles++;
						if (files[i].isDirectory())
							selectedDirs++;
					}
				}
			}
			if (selectedFiles > 0 && selectedDirs <= 0)
			{
				if (selectedFiles <= 1 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)))
					findViewById(R.id.screen_file_manager_ib_send_files).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.screen_file_manager_ib_send_files).setVisibility(View.GONE);
			}
			else
				findViewById(R.id.screen_file_manager_ib_send_files).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.screen_file_manager_ib_send_folder).setVisibility(View.VISIBLE);
		for (int i = 0; i < FileUtils.getStorageRoots().length; i++)
		{
			File parent = FileUtils.getStorageRoots()[i].getParentFile();
			if (parent != null && currentDir.getAbsolutePath().equals(parent.getAbsolutePath()))
			{
				findViewById(R.id.screen_file_manager_ib_send_folder).setVisibility(View.GONE);
				findViewById(R.id.screen_file_manager_ib_send_files).setVisibility(View.GONE);
				return;
			}
		}
		findViewById(R.id.screen_file_manager_ib_send_files).setVisibility(View.GONE);
	}
	/**
	 * Adapter for the current listing. The row at renamingIndex is an inline rename editor and
	 * every other row is a normal entry. It reads the activity's selected array and renamingIndex,
	 * and passes itself with the row position to each row listener.
	 */
	public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchListener
	{
		public Screen_FileManager manager = Screen_FileManager.this;
		public FileAdapter(File[] files)
		{
			this.files = files;
		}

		public class FileViewHolder extends RecyclerView.ViewHolder
		{
			public TextView nameView;
			public TextView infoView;
			public ImageView icon;
			public ImageButton checkBox;

			public View contentLayout;

			public EditText nameEdit;
			public FileManagerNameWatcher nameWatcher;
			public View cancelButton, okButton;
			public View toolsPanel;

			public View buttonsPanel;
			public View infoButton, shareButton;

			public FileViewHolder(View view)
			{
				super(view);
				contentLayout = view.findViewById(R.id.item_file_ll_content);
				icon = (ImageView) view.findViewById(R.id.item_file_iv_icon);
				nameView = (TextView) view.findViewById(R.id.item_file_tv_filename);
				infoView = (TextView) view.findViewById(R.id.item_file_tv_info);

				toolsPanel = view.findViewById(R.id.item_file_ll_tools_panel);
				cancelButton = view.findViewById(R.id.item_file_ib_cancel);
				okButton = view.findViewById(R.id.item_file_ib_ok);
				nameEdit = (EditText) view.findViewById(R.id.item_file_et_filename);
				checkBox = (ImageButton) view.findViewById(R.id.item_file_ib_checkbox);

				buttonsPanel = view.findViewById(R.id.item_file_ll_buttons);
				infoButton = view.findViewById(R.id.item_file_ib_info);
				shareButton = view.findViewById(R.id.item_file_ib_share);
			}
		}
		public File[] files;
		/**
		 * True while files holds the storage roots; it hides every checkbox.
		 */
		public boolean rootsListing;

		@Override
		public void onItemDismiss(RecyclerView.ViewHolder holder, int position)
		{
		}

		@Override
		public boolean onItemMove(int from, int to)
		{
			return false;
		}

		/**
		 * Also hides the edit panel and replaces selected with an all-false array of the new
		 * length, so callers need not reset the selection. A null array, as listFiles can return,
		 * becomes an empty one.
		 */
		public void setFiles(File[] files, boolean rootsListing)
		{
			this.rootsListing = rootsListing;
			editPanel.setVisibility(View.GONE);
			if (files == null)
				this.files = new File[0];
			else
				this.files = files;
			selected = new boolean[this.files.length];
			for (int j = 0; j < selected.length; j++)
				selected[j] = false;
			notifyDataSetChanged();
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
			return new FileViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
		{
			FileViewHolder fileViewHolder = (FileViewHolder)holder;
			// Rename mode: the content row is swapped for the tools panel.
			if (position == renamingIndex)
			{
				fileViewHolder.contentLayout.setVisibility(View.GONE);
				fileViewHolder.toolsPanel.setVisibility(View.VISIBLE);
				// Rename
				fileViewHolder.itemView.setOnLongClickListener(null);
				fileViewHolder.itemView.setOnClickListener(null);
				fileViewHolder.cancelButton.setOnClickListener(new FileManagerRenameCancelListener(this, fileViewHolder));
				// A reused row drops the watcher of its earlier bind, which would judge this name.
				fileViewHolder.nameEdit.removeTextChangedListener(fileViewHolder.nameWatcher);
				fileViewHolder.nameEdit.setHint(files[position].getName());
				fileViewHolder.nameEdit.setText(files[position].getName());
				// The cursor goes before the last dot so that typing keeps the extension.
				// "photo.jpg" puts it at 5, and "README", which has no dot, at its end, 6.
				fileViewHolder.nameEdit.setSelection((files[position].getName().lastIndexOf(".") != -1 ? files[position].getName().lastIndexOf(".") : files[position].getName().length()));
				// The watcher is stored in the holder so the next bind of this reused row can
				// remove it.
				fileViewHolder.nameEdit.addTextChangedListener(fileViewHolder.nameWatcher = new FileManagerNameWatcher(this, position, fileViewHolder));
				// Show keyboard
				InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (mgr != null)
				{
					mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					fileViewHolder.nameEdit.requestFocus();
					mgr.showSoftInput(fileViewHolder.nameEdit, InputMethodManager.SHOW_IMPLICIT);
				}
				fileViewHolder.okButton.setOnClickListener(new RenameClickListener(this, fileViewHolder, position));

				// Info and share are offered for files and folders.
				if (files[position].exists())
				{
					fileViewHolder.buttonsPanel.setVisibility(View.VISIBLE);
					fileViewHolder.infoButton.setOnClickListener(new InfoClickListener(this, fileViewHolder, position));

					fileViewHolder.shareButton.setOnClickListener(new ShareClickListener(this, fileViewHolder, position));
				}
				else
					fileViewHolder.buttonsPanel.setVisibility(View.GONE);
			}
			else
			{
				fileViewHolder.contentLayout.setVisibility(View.VISIBLE);
				fileViewHolder.toolsPanel.setVisibility(View.GONE);
				// Listeners are set again on every bind because each one holds the position it was
				// created with.
				fileViewHolder.itemView.setOnLongClickListener(new SelectLongClickListener(this, position));
				fileViewHolder.itemView.setOnClickListener(new OpenFileClickListener(this, position));
				// Only directories show the icon.
				if (files[position].isDirectory())
					fileViewHolder.icon.setVisibility(View.VISIBLE);
				else
					fileViewHolder.icon.setVisibility(View.GONE);

				// Hidden entries are drawn at half opacity in icon, name and info.
				fileViewHolder.icon.setAlpha((float)(files[position].isHidden() ? 0.5 : 1));
				fileViewHolder.nameView.setText(files[position].getName());
				fileViewHolder.nameView.setAlpha((float)(files[position].isHidden() ? 0.5 : 1));
				// Folders show their child count, or "0" when listFiles returns null. Files show
				// the string that y.a gives for their length in bytes.
				fileViewHolder.infoView.setText(files[position].isDirectory() ? (files[position].listFiles() == null ? "0" : "" + files[position].listFiles().length) : y.a(files[position].length()));
				fileViewHolder.infoView.setAlpha((float)(files[position].isHidden() ? 0.5 : 1));
			}
			// Checkboxes are hidden for every row while any rename is open, and in the roots
			// listing.
			if (renamingIndex != -1 || rootsListing)
			{
				fileViewHolder.checkBox.setVisibility(View.GONE);
			}
			else
			{
				fileViewHolder.checkBox.setVisibility(View.VISIBLE);
				// The image follows selected[position], so notifyDataSetChanged after changing
				// selected redraws the boxes.
				fileViewHolder.checkBox.setImageResource(selected[position] ? R.drawable.ic_check_box : R.drawable.ic_check_box_blank);
				fileViewHolder.checkBox.setOnClickListener(new CheckClickListener(this, position, fileViewHolder));
			}
		}
		@Override
		public int getItemCount()
		{
			// Reports 0 if files is null.
			return files == null ? 0 : files.length;
		}
	}
}
