package app.browser.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.CynoTo.XPBrowser.Screen_FileManager;

import java.io.File;

/**
 * Turns the rename OK button of a file manager row on or off as the name is typed.
 */
public class FileManagerNameWatcher implements TextWatcher
{
	public final Screen_FileManager.FileAdapter adapter;

	public final int position;

	public final Screen_FileManager.FileAdapter.FileViewHolder holder;

	public FileManagerNameWatcher(Screen_FileManager.FileAdapter adapter, int position, Screen_FileManager.FileAdapter.FileViewHolder holder)
	{
		this.adapter = adapter;
		this.position = position;
		this.holder = holder;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s)
	{
		// allow ends up true when the typed name matches a file in the adapter list
		// (case-sensitive), meaning the name is taken.
		boolean allow = false;
		for (File file : adapter.files)
			if (file.getName().equals(s.toString()))
				allow = true;
		// The row's own current name does not count as taken, so with files a.txt and b.txt at row
		// 0, "a.txt" enables OK, while "b.txt" or empty text disables it.
		if(s.toString().equals(adapter.files[position].getName()))
			allow = false;
		if(s.toString().isEmpty() || allow) holder.okButton.setEnabled(false);
		else holder.okButton.setEnabled(true);
	}
}
