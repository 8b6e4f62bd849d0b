/*
 * Cancels a rename in the downloads list: hides the keyboard, clears the selected position and
 * redraws the rows.
 */
package app.browser.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.CynoTo.XPBrowser.Screen_Downloads;

public class RenameCancelClickListener implements View.OnClickListener
{
	public final Screen_Downloads.DownloadAdapter adapter;

	public final Screen_Downloads.DownloadAdapter.DownloadViewHolder holder;

	/* on cancel click in rename mode */
	public RenameCancelClickListener(Screen_Downloads.DownloadAdapter adapter, Screen_Downloads.DownloadAdapter.DownloadViewHolder holder)
	{
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onClick(View v)
	{
		InputMethodManager imm = (InputMethodManager) adapter.screen.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(holder.fileNameEdit.getWindowToken(), 0);
		// Setting -1 ends selection mode; the redraw rebinds the row in its normal state.
		adapter.screen.selectedPosition = -1;
		adapter.notifyDataSetChanged();
	}
}
