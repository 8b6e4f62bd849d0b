/*
 * Shares a downloaded file through the system chooser. It first hides the keyboard and clears the
 * selection.
 */
package app.browser.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import app.data.Download;

import com.CynoTo.XPBrowser.Screen_Downloads;

public class ShareFileClickListener implements View.OnClickListener
{
	public final Screen_Downloads.DownloadAdapter adapter;

	public final Screen_Downloads.DownloadAdapter.DownloadViewHolder holder;

	public final Download item;

	/* on share file click */
	public ShareFileClickListener(Screen_Downloads.DownloadAdapter adapter, Screen_Downloads.DownloadAdapter.DownloadViewHolder holder, Download item)
	{
		this.adapter = adapter;
		this.holder = holder;
		this.item = item;
	}

	@Override
	public void onClick(View v)
	{
		InputMethodManager imm = (InputMethodManager) adapter.screen.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(holder.fileNameEdit.getWindowToken(), 0);
		adapter.screen.selectedPosition = -1;
		adapter.notifyDataSetChanged();
		MimeTypeMap map = MimeTypeMap.getSingleton();
		// The extension is taken from the file URI and lower-cased, e.g. "Photo.JPG" gives "jpg"
		// and type "image/jpeg"; with an unknown type nothing is shared.
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(item.file).toString()).toLowerCase();
		String mimetype = map.getMimeTypeFromExtension(extension);
		if (mimetype != null)
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType(mimetype);
			// The stream extra is a plain file URI built from the download's file.
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(item.file));
			Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
			// The chooser starts only when some activity can receive it.
			if (chooserIntent.resolveActivity(adapter.screen.getPackageManager()) != null)
				adapter.screen.startActivity(chooserIntent);
		}
	}
}
