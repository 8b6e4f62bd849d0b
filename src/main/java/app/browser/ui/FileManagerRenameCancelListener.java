/*
 * Cancels a rename in the file manager: hides the keyboard, clears renamingIndex and redraws the
 * rows.
 */
package app.browser.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.CynoTo.XPBrowser.Screen_FileManager;

public class FileManagerRenameCancelListener implements View.OnClickListener
{
	public final Screen_FileManager.FileAdapter adapter;

	public final Screen_FileManager.FileAdapter.FileViewHolder holder;

	public FileManagerRenameCancelListener(Screen_FileManager.FileAdapter adapter, Screen_FileManager.FileAdapter.FileViewHolder holder)
	{
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onClick(View v)
	{
		InputMethodManager imm = (InputMethodManager) adapter.manager.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(holder.nameEdit.getWindowToken(), 0);
		// -1 means no row is being renamed; the redraw leaves rename mode.
		adapter.manager.renamingIndex = -1;
		adapter.notifyDataSetChanged();
	}
}
