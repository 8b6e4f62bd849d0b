/*
 * Handles a tap on a download row. For a finished download (state 4) whose file exists, it opens
 * the file in a viewer chosen from its extension. For a finished download whose file is gone, it
 * stops the download service, sets the stored entry back to state 1 and restarts the service. Any
 * other state is sent as a broadcast carrying the row position.
 */
package app.browser.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.data.Download;

import b.r.y;

import com.CynoTo.XPBrowser.Broadcast;
import com.CynoTo.XPBrowser.Screen_Downloads;
import com.CynoTo.XPBrowser.Service_Downloads;

import java.util.ArrayList;

public class DownloadItemClickListener implements View.OnClickListener
{
	public final Screen_Downloads.DownloadAdapter adapter;

	public final Download item;

	public final int position;

	public DownloadItemClickListener(Screen_Downloads.DownloadAdapter adapter, Download item, int position)
	{
		this.adapter = adapter;
		this.item = item;
		this.position = position;
	}

	@Override
	public void onClick(View v)
	{
		if (item.state == 4)
		{
			if (item.file.exists())
			{
				MimeTypeMap map = MimeTypeMap.getSingleton();
				// The extension comes from the file URI and is lower-cased, so "Song.MP3" gives
				// "mp3"; when no MIME type is known for it, the tap does nothing.
				String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(item.file).toString()).toLowerCase();
				String mimetype = map.getMimeTypeFromExtension(extension);
				if (mimetype == null) return;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri;
				// From API 24 the file is shared through a FileProvider content URI with a read
				// grant; older versions get a plain file URI.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
				{
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					uri = FileProvider.getUriForFile(adapter.screen, "com.CynoTo.XPBrowser.provider", item.file);
				}
				else
					uri = Uri.fromFile(item.file);
				intent.setDataAndType(uri, mimetype);
				// Starts the viewer only when some activity can handle the intent, so a missing
				// app does not throw.
				if (intent.resolveActivity(adapter.screen.getPackageManager()) != null)
					adapter.screen.startActivity(intent);
			}
			/* download */
			else
			{
				// The running service is stopped before the stored list is read and written again.
				if(Service_Downloads.downloadRunning)
					adapter.screen.stopService(new Intent(adapter.screen, Service_Downloads.class));
				ArrayList<Download> updateList = y.a(adapter.screen, (ArrayList<Download>) null);
				if (!updateList.get(position).file.exists() || updateList.get(position).file.delete())
				{
					// The state is set to 1 and the service restarted only when delete returns
					// true or the file is already gone.
					updateList.get(position).state = 1;
					y.a(adapter.screen, updateList);
					// From API 26 the service must be started as a foreground service.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
						adapter.screen.startForegroundService(new Intent(adapter.screen, Service_Downloads.class));
					else adapter.screen.startService(new Intent(adapter.screen, Service_Downloads.class));
				}
			}
		}
		else
		{
			// The receiver gets the row position under the "position" extra.
			Intent intent = new Intent(adapter.screen, Broadcast.class);
			intent.setAction("com.CynoTo.XPBrowser.ACTION_DOWNLOAD_NOTIFICATION_BUTTON");
			intent.putExtra("position", position);
			adapter.screen.sendBroadcast(intent);
		}
	}
}
