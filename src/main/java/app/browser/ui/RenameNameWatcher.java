/*
 * Turns the download rename OK button on or off as the name is typed, checking against files in
 * the download's directory.
 */
package app.browser.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.data.Download;

import com.CynoTo.XPBrowser.Screen_Downloads;

import java.io.File;

public class RenameNameWatcher implements TextWatcher
{
	public final Download item;

	public final Screen_Downloads.DownloadAdapter.DownloadViewHolder holder;

	public RenameNameWatcher(Screen_Downloads.DownloadAdapter adapter, Download item, Screen_Downloads.DownloadAdapter.DownloadViewHolder holder)
	{
		this.item = item;
		this.holder = holder;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s)
	{
		boolean allow = false;
		// With no parent directory, or when listFiles returns null, no name counts as taken.
		File file = item.file.getParentFile() != null ? item.file.getParentFile() : null;
		if(file != null)
		{
			File[] children = file.listFiles();
			if(children != null)
				for (File _file : children)
					if (_file.getName().equals(s.toString()))
						allow = true;
		}
		// The file's own name stays allowed; any other existing sibling name, or empty text,
		// disables OK.
		if(s.toString().equals(item.file.getName()))
			allow = false;
		if(s.toString().isEmpty() || allow) holder.okButton.setEnabled(false);
		else holder.okButton.setEnabled(true);
	}
}
