/*
 * Shows a dialog at the bottom of the screen with a download's source URL, page URL and file path.
 * Before building it, the listener hides the keyboard and clears the row selection. Tapping any of
 * the three rows copies that text to the clipboard and passes the same text to y.a with
 * Toast.LENGTH_SHORT.
 */
package app.browser.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import app.data.Download;

import b.r.y;

import com.CynoTo.XPBrowser.R;
import com.CynoTo.XPBrowser.Screen_Downloads;

import android.net.Uri;

public class FileInfoClickListener implements View.OnClickListener
{

	public final Screen_Downloads.DownloadAdapter adapter;

	public final InputMethodManager inputMethodManager;

	public final Screen_Downloads.DownloadAdapter.DownloadViewHolder holder;

	public final Download item;

	/* on open file info click */
	public FileInfoClickListener(Screen_Downloads.DownloadAdapter adapter, InputMethodManager inputMethodManager, Screen_Downloads.DownloadAdapter.DownloadViewHolder holder, Download item)
	{
		this.adapter = adapter;
		this.inputMethodManager = inputMethodManager;
		this.holder = holder;
		this.item = item;
	}

	@Override
	public void onClick(View v)
	{
		// The rename field may still hold focus, so its window token is used to close the
		// keyboard.
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(holder.fileNameEdit.getWindowToken(), 0);
		// Clearing the selection and redrawing leaves selection mode before the dialog opens.
		adapter.screen.selectedPosition = -1;

		adapter.notifyDataSetChanged();
		View view = adapter.screen.getLayoutInflater().inflate(R.layout.dialog_content_info, null);
		((TextView) view.findViewById(R.id.dialog_content_info_tv_1)).setText(adapter.screen.getResources().getText(R.string.url) + ": " + Uri.decode(item.url));
		view.findViewById(R.id.dialog_content_info_tv_1).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ClipboardManager clipboard = (ClipboardManager) adapter.screen.getSystemService(Context.CLIPBOARD_SERVICE);
				// Without a clipboard service the copy is skipped, but y.a is still called.
				if(clipboard != null)
				{
					// The URL is copied in decoded form, so "%20" becomes a space.
					ClipData clip = ClipData.newPlainText(adapter.screen.getResources().getText(R.string.url), Uri.decode(item.url));
					clipboard.setPrimaryClip(clip);
				}
				y.a(adapter.screen, Uri.decode(item.url), Toast.LENGTH_SHORT);
			}
		});
		((TextView) view.findViewById(R.id.dialog_content_info_tv_2)).setText(adapter.screen.getResources().getString(R.string.url_page) + ": " + Uri.decode(item.pageUrl));
		// The second and third rows are made visible here explicitly.
		view.findViewById(R.id.dialog_content_info_tv_2).setVisibility(View.VISIBLE);
		view.findViewById(R.id.dialog_content_info_tv_2).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ClipboardManager clipboard = (ClipboardManager) adapter.screen.getSystemService(Context.CLIPBOARD_SERVICE);
				if(clipboard != null)
				{
					ClipData clip = ClipData.newPlainText(adapter.screen.getResources().getText(R.string.url_page), Uri.decode(item.pageUrl));
					clipboard.setPrimaryClip(clip);
				}
				y.a(adapter.screen, Uri.decode(item.pageUrl), Toast.LENGTH_SHORT);
			}
		});
		((TextView) view.findViewById(R.id.dialog_content_info_tv_3)).setText(adapter.screen.getResources().getString(R.string.path) + ": " + item.file.getAbsolutePath());
		view.findViewById(R.id.dialog_content_info_tv_3).setVisibility(View.VISIBLE);
		view.findViewById(R.id.dialog_content_info_tv_3).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ClipboardManager clipboard = (ClipboardManager) adapter.screen.getSystemService(Context.CLIPBOARD_SERVICE);
				if(clipboard != null)
				{
					ClipData clip = ClipData.newPlainText(adapter.screen.getResources().getText(R.string.path), item.file.getAbsolutePath());
					clipboard.setPrimaryClip(clip);
				}
				y.a(adapter.screen, item.file.getAbsolutePath(), Toast.LENGTH_SHORT);
			}
		});
		androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(adapter.screen);
		alertDialog.setTitle(item.file.getName());
		alertDialog.setView(view);
		androidx.appcompat.app.AlertDialog dialog = alertDialog.create();
		// The window can be null, in which case the dialog keeps its default position.
		if(dialog.getWindow() != null)
		{
			WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
			wmlp.gravity = Gravity.BOTTOM;
			dialog.getWindow().setAttributes(wmlp);
		}
		dialog.show();
	}
}
