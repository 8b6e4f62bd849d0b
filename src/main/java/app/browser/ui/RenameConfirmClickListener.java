package app.browser.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.data.Download;

import b.r.y;

import com.CynoTo.XPBrowser.Screen_Downloads;

import java.io.File;
import java.util.ArrayList;

/**
 * Confirms a download rename. It renames the file in its own directory, updates the stored
 * download list at this position and asks the media scanner to rescan the old and new paths. Only
 * on success does it leave selection mode.
 */
public class RenameConfirmClickListener implements View.OnClickListener
{
	public final Screen_Downloads.DownloadAdapter adapter;

	public final InputMethodManager inputMethodManager;

	public final Screen_Downloads.DownloadAdapter.DownloadViewHolder holder;

	public final Download item;

	public final int position;

	/* on rename confirm button click */
	public RenameConfirmClickListener(Screen_Downloads.DownloadAdapter adapter, InputMethodManager inputMethodManager, Screen_Downloads.DownloadAdapter.DownloadViewHolder holder, Download item, int position)
	{
		this.adapter = adapter;
		this.inputMethodManager = inputMethodManager;
		this.holder = holder;
		this.item = item;
		this.position = position;
	}

	@Override
	public void onClick(View v)
	{
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(holder.fileNameEdit.getWindowToken(), 0);

		// The list is read fresh, and the entry at position is changed in it rather than in item.
		ArrayList<Download> downloads = y.a(adapter.screen, (ArrayList<Download>) null);
		NotificationManager manager = (NotificationManager) adapter.screen.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is cancelled before the rename is tried, so it is gone even if the
		// rename fails.
		if(manager != null)
			manager.cancel(item.notificationId);
		// The old path is kept because item.file still points to it after renameTo.
		String absolutePath = item.file.getAbsolutePath();
		// A failed rename returns early, so the row stays selected for another try.
		if(holder.fileNameEdit.getText() != null && item.file.renameTo(new File(item.file.getParent(), holder.fileNameEdit.getText().toString())))
		{
			downloads.get(position).file = new File(item.file.getParent(), holder.fileNameEdit.getText().toString());
			y.a(adapter.screen, downloads);
			// Both paths are scanned so the old entry can be dropped and the new one added.
			MediaScannerConnection.scanFile(adapter.screen.getApplicationContext(), new String[]{absolutePath, downloads.get(position).file.getAbsolutePath()}, null, null);
		}
		else return;

		adapter.screen.selectedPosition = -1;
		adapter.notifyDataSetChanged();
	}
}
