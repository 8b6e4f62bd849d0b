/*
 * Shows the download list in a RecyclerView and lets the user rename, share, inspect, delete,
 * pause or resume entries. DownloadAdapter does not keep its own copy of the list: each count,
 * bind and delete calls y.a(this, null) again. Changed lists go back through y.a(this, list). The
 * row whose index equals selectedPosition is drawn as a rename panel and every other row as a
 * status row. Swipes, the play-all and pause-all buttons and a once-a-second timer task all change
 * or redraw rows. The static fields of Service_Downloads connect the rows to the running download.
 */
package com.CynoTo.XPBrowser;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import b.r.y;

import app.browser.ui.DownloadItemClickListener;
import app.browser.ui.DownloadLongClickListener;
import app.browser.ui.FileInfoClickListener;
import app.browser.ui.RenameCancelClickListener;
import app.browser.ui.RenameConfirmClickListener;
import app.browser.ui.RenameNameWatcher;
import app.browser.ui.ShareFileClickListener;
import app.browser.web.ItemTouchListener;
import app.browser.web.TabTouchCallback;
import app.data.Download;

import java.util.ArrayList;
import java.util.Timer;

/**
 * The activity that owns the adapter, the two bulk buttons and the refresh timer, and the field
 * that puts one row into rename mode.
 */
public class Screen_Downloads extends AppCompatActivity {
	// Row currently shown in rename mode, -1 when none
	public int selectedPosition = -1;
	// Refreshes the rows every second from onCreate until onDestroy
	private Timer timer;

    /**
     * Each call to count or bind fetches the list again, so a row shows whatever was last stored.
     * No stable ids are kept, so rows are matched by index only.
     */
    public class DownloadAdapter extends RecyclerView.Adapter implements ItemTouchListener {
        /**
         * Gives code that holds only the adapter a way to reach the owning activity.
         */
        public final Screen_Downloads screen = Screen_Downloads.this;

        /**
         * The list is fetched on every count. A null argument is passed, unlike the delete path,
         * which passes the changed list.
         */
        @Override public int getItemCount() { return y.a(Screen_Downloads.this,(ArrayList<Download>)null).size(); }
		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) { return new DownloadViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_download,viewGroup,false)); }
		/**
		 * Binds one of two layouts in the same inflated row: the rename tools panel or the normal
		 * status row. Views are shown or hidden to switch between them.
		 */
		@Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			DownloadViewHolder holder = (DownloadViewHolder) viewHolder;
			Download download = y.a(Screen_Downloads.this,(ArrayList<Download>)null).get(position);
			// Only one index can equal selectedPosition, so at most one row is in rename mode. A
			// value of -1 matches no row.
			if (position == selectedPosition) {
				holder.contentLayout.setVisibility(View.GONE);
				holder.toolsPanel.setVisibility(View.VISIBLE);
				// The row's own click and long-click listeners are removed while editing, so taps
				// on the panel do not open or select the row.
				holder.itemView.setOnLongClickListener(null);
				holder.itemView.setOnClickListener(null);
				holder.cancelButton.setOnClickListener(new RenameCancelClickListener(this,holder));
				// A reused row drops the watcher of its earlier bind, which would judge this name.
				holder.fileNameEdit.removeTextChangedListener(holder.nameWatcher);
				holder.fileNameEdit.setHint(download.file.getName());
				holder.fileNameEdit.setText(download.file.getName());
				// Puts the cursor before the last dot so the extension stays after it. For
				// "report.pdf", lastIndexOf(".") is 6, and the cursor sits between "report" and
				// ".pdf". For "README" there is no dot, so the cursor goes to the end (6).
				holder.fileNameEdit.setSelection(download.file.getName().lastIndexOf(".") != -1 ? download.file.getName().lastIndexOf(".") : download.file.getName().length());
				// The watcher is added after setText, so filling in the current name does not
				// trigger it. It is stored on the holder so the next bind can remove it.
				holder.fileNameEdit.addTextChangedListener(holder.nameWatcher = new RenameNameWatcher(this,download,holder));
				InputMethodManager manager = (InputMethodManager) Screen_Downloads.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (manager != null) {
					// Forces the keyboard open and then focuses the edit field. If the manager is
					// null, no keyboard is requested, but the null manager is still passed to the
					// confirm and info listeners.
					manager.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
					holder.fileNameEdit.requestFocus();
					manager.showSoftInput(holder.fileNameEdit,InputMethodManager.SHOW_IMPLICIT);
				}
				holder.okButton.setOnClickListener(new RenameConfirmClickListener(this,manager,holder,download,position));
				holder.infoButton.setOnClickListener(new FileInfoClickListener(this,manager,holder,download));

				// Download state: 1 running, 2 paused, 3 failed, 4 finished
				switch (download.state) {
					case 1: {
						((ImageButton)holder.cancelButton).setColorFilter(0xFF00FF00,PorterDuff.Mode.SRC_ATOP);
						((ImageButton)holder.okButton).setColorFilter(0xFF00FF00,PorterDuff.Mode.SRC_ATOP);
						holder.fileNameEdit.setSupportBackgroundTintList(ColorStateList.valueOf(0xFF00FF00));
						((ImageButton)holder.infoButton).setColorFilter(0xFF00FF00,PorterDuff.Mode.SRC_ATOP);
						((ImageButton)holder.shareButton).setColorFilter(0xFF00FF00,PorterDuff.Mode.SRC_ATOP);
						// No share button is shown in states 1 to 3, because only a finished
						// download has a complete file to share.
						holder.shareButton.setVisibility(View.GONE);
					} break;

					case 2: {
						((ImageButton)holder.cancelButton).setColorFilter(0xFFFFFF00,PorterDuff.Mode.SRC_ATOP);
						((ImageButton)holder.okButton).setColorFilter(0xFFFFFF00,PorterDuff.Mode.SRC_ATOP);
						holder.fileNameEdit.setSupportBackgroundTintList(ColorStateList.valueOf(0xFFFFFF00));
						((ImageButton)holder.infoButton).setColorFilter(0xFFFFFF00,PorterDuff.Mode.SRC_ATOP);
						((ImageButton)holder.shareButton).setColorFilter(0xFFFFFF00,PorterDuff.Mode.SRC_ATOP);
						holder.shareButton.setVisibility(View.GONE);
					} break;

					case 3: {
						((ImageButton)holder.cancelButton).setColorFilter(0xFFFF0000,PorterDuff.Mode.SRC_ATOP);
						((ImageButton)holder.okButton).setColorFilter(0xFFFF0000,PorterDuff.Mode.SRC_ATOP);
						holder.fileNameEdit.setSupportBackgroundTintList(ColorStateList.valueOf(0xFFFF0000));
						((ImageButton)holder.infoButton).setColorFilter(0xFFFF0000,PorterDuff.Mode.SRC_ATOP);
						((ImageButton)holder.shareButton).setColorFilter(0xFFFF0000,PorterDuff.Mode.SRC_ATOP);
						holder.shareButton.setVisibility(View.GONE);
					} break;

					case 4: {
						((ImageButton)holder.cancelButton).setColorFilter(0xFF888888,PorterDuff.Mode.SRC_ATOP);
						((ImageButton)holder.okButton).setColorFilter(0xFF888888,PorterDuff.Mode.SRC_ATOP);
						holder.fileNameEdit.setSupportBackgroundTintList(ColorStateList.valueOf(0xFF888888));
						((ImageButton)holder.infoButton).setColorFilter(0xFF888888,PorterDuff.Mode.SRC_ATOP);
						((ImageButton)holder.shareButton).setColorFilter(0xFF888888,PorterDuff.Mode.SRC_ATOP);
						// A finished entry offers sharing only if its file is still on disk.
						if (download.file.exists()) {
							holder.shareButton.setVisibility(View.VISIBLE);
							holder.shareButton.setOnClickListener(new ShareFileClickListener(this,holder,download));
						} else holder.shareButton.setVisibility(View.GONE);
					} break;
				}
			} else {
				holder.contentLayout.setVisibility(View.VISIBLE);
				holder.toolsPanel.setVisibility(View.GONE);
				// The listeners capture the position of this bind, so they refer to an index in
				// the list as it was when the row was drawn.
				holder.itemView.setOnLongClickListener(new DownloadLongClickListener(this,position));
				holder.itemView.setOnClickListener(new DownloadItemClickListener(this,download,position));
				holder.fileNameText.setText(download.file.getName());
				// A holder dimmed for a missing file (state 4 below) may be reused for another state.
				holder.itemView.setAlpha(1.0f);
				// Made visible again here because state 4 below can hide it on a reused holder.
				holder.statusText.setVisibility(View.VISIBLE);
				
				switch (download.state) {
					case 1: {
						holder.itemView.setBackgroundColor(0x22002200);
						holder.stateLayout.setVisibility(View.VISIBLE);
						holder.stateIcon.setImageResource(android.R.drawable.stat_sys_download);
						holder.stateIcon.setColorFilter(0xFF00FF00,PorterDuff.Mode.SRC_ATOP);
						holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_horizontal_notification_green));
						// Percent is the bytes on disk times 100 divided by the expected length,
						// computed in long arithmetic. For example, 250 of 1000 bytes gives 25. A
						// length of 0 or less gives 0, which avoids dividing by zero.
						holder.progressBar.setProgress((int)(download.length > 0 ? download.file.length()*100/download.length : 0));
						// A length of -1 prints "..." in place of the total. The speed line is
						// added only while the service is running and this row is the one at its
						// downloadIndex.
						holder.statusText.setText(y.a(download.file.length())+"/"+(download.length == -1 ? "..." : y.a(download.length))+" ("+(download.length > 0 ? download.file.length()*100/download.length : 0)+"%)"+(!Service_Downloads.downloadRunning || position != Service_Downloads.downloadIndex ? "" : "\n"+y.a(Service_Downloads.downloadSpeed)+"/s"));
					} break;

					case 2: {
						holder.itemView.setBackgroundColor(0x22222200);
						holder.stateLayout.setVisibility(View.VISIBLE);
						holder.stateIcon.setImageResource(R.drawable.ic_pause);
						holder.stateIcon.setColorFilter(0xFFFFFF00,PorterDuff.Mode.SRC_ATOP);
						holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_horizontal_notification_yellow));
						holder.progressBar.setProgress((int)(download.length > 0 ? download.file.length()*100/download.length : 0));
						holder.statusText.setText(y.a(download.file.length())+"/"+(download.length == -1 ? "..." : y.a(download.length))+" ("+(download.length > 0 ? download.file.length()*100/download.length : 0)+"%)");
					} break;

					case 3: {
						holder.itemView.setBackgroundColor(0x22220000);
						holder.stateLayout.setVisibility(View.VISIBLE);
						holder.stateIcon.setImageResource(android.R.drawable.stat_notify_error);
						holder.stateIcon.setColorFilter(0xFFFF0000,PorterDuff.Mode.SRC_ATOP);
						holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_horizontal_notification_red));
						holder.progressBar.setProgress((int)(download.length > 0 ? download.file.length()*100/download.length : 0));
						holder.statusText.setText(y.a(download.file.length())+"/"+(download.length == -1 ? "..." : y.a(download.length))+" ("+(download.length > 0 ? download.file.length()*100/download.length : 0)+"%)");
					} break;

					case 4: {
						holder.itemView.setBackgroundColor(0x22000000);
						// Finished rows have no icon or progress bar.
						holder.stateLayout.setVisibility(View.GONE);
						// The entry is finished but its file is gone. The row is dimmed to half
						// opacity and has no size line.
						if (!download.file.exists()) {
							holder.itemView.setAlpha(0.5f);
							holder.statusText.setVisibility(View.GONE);
						} else {
							holder.itemView.setAlpha(1.0f);
							holder.statusText.setVisibility(View.VISIBLE);
							holder.statusText.setText(y.a(download.file.length()));
						}
					} break;
				}
			}
		}

		/**
		 * Returning false means no reordering is applied to the list.
		 */
		@Override public boolean onItemMove(int from, int to) { return false; }
		/**
		 * Passes y.a the swiped entry's file name, a delete action and a dismiss handler. The
		 * dismiss handler rebinds every row, so a swiped row that was kept is drawn again.
		 */
		@Override public void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position) {
			y.a(Screen_Downloads.this,y.a(Screen_Downloads.this,(ArrayList<Download>)null).get(position).file.getName(),new View.OnClickListener() {
				@Override public void onClick(View view) {
					// Deleting at or before the service's current index removes or shifts the
					// entry it is working on, so the service is stopped first. For example, with
					// downloadIndex 3, deleting position 1 moves that entry to index 2.
					if (Service_Downloads.downloadRunning && position <= Service_Downloads.downloadIndex) stopService(new Intent(Screen_Downloads.this,Service_Downloads.class));
					ArrayList<Download> downloads = y.a(Screen_Downloads.this,(ArrayList<Download>)null);
					// The list is fetched again when the action runs, and the same position is
					// used for the file, notification and media-scan lookups.
					downloads.get(position).file.delete();
                    NotificationManager notificationManager = (NotificationManager) Screen_Downloads.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes any notification still shown for the deleted entry.
                    if (notificationManager != null) notificationManager.cancel(downloads.get(position).notificationId);
					// Scanning the deleted path lets the media store drop its record of the file.
					MediaScannerConnection.scanFile(Screen_Downloads.this.getApplicationContext(),new String[] { downloads.get(position).file.getAbsolutePath() },null,null);
					// Removal comes after every downloads.get(position) read, since afterwards that
					// index holds the next entry.
					downloads.remove(position);
					// The shortened list is handed to y.a before the service is started again
					// below.
					y.a(Screen_Downloads.this,downloads);
					// The service is started whether or not it was running before the delete. From
					// API 26, startForegroundService is used in place of startService.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(new Intent(Screen_Downloads.this,Service_Downloads.class));
					else startService(new Intent(Screen_Downloads.this,Service_Downloads.class));
				}
			},new DialogInterface.OnDismissListener() {
				@Override public void onDismiss(DialogInterface di) { notifyDataSetChanged(); }
			});
		}

		/**
		 * Looks up all views of one inflated row once. Each holder keeps both the status row and
		 * the rename panel.
		 */
		public class DownloadViewHolder extends RecyclerView.ViewHolder {
			public View contentLayout; public View stateLayout; public ImageView stateIcon; public ProgressBar progressBar; public TextView fileNameText; public TextView statusText;
			public View toolsPanel; public View cancelButton; public AppCompatEditText fileNameEdit; public View okButton; public View infoButton; public View shareButton;
			/**
			 * The watcher from the last rename bind. It is null until this holder is first bound
			 * in rename mode.
			 */
			public RenameNameWatcher nameWatcher;
			public DownloadViewHolder(View item) {
				super(item);
				contentLayout = item.findViewById(R.id.item_download_ll_content);
				stateLayout = item.findViewById(R.id.item_download_ll_icon_state_and_progress);
				stateIcon = item.findViewById(R.id.item_download_iv_icon_state);
				progressBar = item.findViewById(R.id.item_download_pb_progress);
				fileNameText = item.findViewById(R.id.item_download_tv_filename);
				statusText = item.findViewById(R.id.item_download_tv_status);
				toolsPanel = item.findViewById(R.id.item_download_ll_tools_panel);
				cancelButton = item.findViewById(R.id.item_download_ib_cancel);
				fileNameEdit = item.findViewById(R.id.item_download_acet_filename);
				okButton = item.findViewById(R.id.item_download_ib_ok);
				infoButton = item.findViewById(R.id.item_download_ib_info);
				shareButton = item.findViewById(R.id.item_download_ib_share);
			}
		}
	};

	@Override public void onBackPressed() { getOnBackPressedDispatcher().onBackPressed(); }
	/**
	 * Takes a View so a layout can wire it as a click handler. It behaves like the back key.
	 */
	public void back(View view) { onBackPressed(); }
	/**
	 * Opens Screen_FileManager to choose a directory. It starts from the path given by y.b(this,
	 * null), and request code 3 marks the reply.
	 */
	public void changeFolder(View view) {
		Intent intent = new Intent(this,Screen_FileManager.class);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("vnd.android.document/directory");
		intent.putExtra("path", y.b(this, (String) null));
		startActivityForResult(intent,3);
	}
	@Override public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request,result,data);
		// Only a successful reply to request 3 is used. A reply with no data URI is ignored before
		// its path is passed to y.b.
		if (result == RESULT_OK && request == 3) {
			if (data.getData() != null) y.b(this,data.getData().getPath());
		}
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.setUpActivity(this);
		setContentView(R.layout.screen_downloads);
        RecyclerView downloadRecycler = findViewById(R.id.screen_downloads_rv);
        DownloadAdapter adapter = new DownloadAdapter();
        downloadRecycler.setAdapter(adapter);
        // Tells the RecyclerView that its own size does not change when items change, so changing
        // the rows does not force a re-measure.
        downloadRecycler.setHasFixedSize(true);
        // The adapter is given to the touch callback. The callback's two flags are passed exactly
        // as written.
        ItemTouchHelper tabTouchHelper = new ItemTouchHelper(new TabTouchCallback(adapter,false,true));
        tabTouchHelper.attachToRecyclerView(downloadRecycler);
		ImageButton playAll = findViewById(R.id.screen_downloads_ib_all_play);
		playAll.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				ArrayList<Download> downloads = y.a(Screen_Downloads.this,(ArrayList<Download>)null);
				// Every unfinished entry is set to 1; finished ones (4) stay finished.
				for (int i = 0;i < downloads.size();i++) if (downloads.get(i).state != 4) downloads.get(i).state = 1;
				y.a(Screen_Downloads.this,downloads);
				// If the service is already running it is left as it is, because it runs on with
				// the new states. If not, it is started with the API-dependent call.
				if (!Service_Downloads.downloadRunning) { 
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(new Intent(Screen_Downloads.this,Service_Downloads.class));
                    else
                        startService(new Intent(Screen_Downloads.this,Service_Downloads.class));
                }
				// Redraws all rows so the new states show at once, without waiting for the timer.
				adapter.notifyDataSetChanged();
			}
		});
		ImageButton pauseAll = findViewById(R.id.screen_downloads_ib_all_pause);
		pauseAll.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				ArrayList<Download> downloads = y.a(Screen_Downloads.this,(ArrayList<Download>)null);
				// Only the stored states of unfinished entries change here. The service is not stopped.
				for (int i = 0;i < downloads.size();i++) if (downloads.get(i).state != 4) downloads.get(i).state = 2;
				y.a(Screen_Downloads.this,downloads);
				// A running download keeps the service alive. Only the stored states and the rows
				// change here.
				adapter.notifyDataSetChanged();
			}
		});
		(timer = new Timer()).schedule(new DownloadsUpdateTask(this,adapter,pauseAll,playAll),1000,1000);
	}
	/**
	 * The timer is cancelled first, so no refresh task runs against the destroyed activity.
	 */
	@Override public void onDestroy() { timer.cancel(); super.onDestroy(); }
} //Screen Downloads
