/*
 * Puts a download row into selection mode on long press.
 */
package app.browser.ui;

import android.view.View;

import com.CynoTo.XPBrowser.Screen_Downloads;

public class DownloadLongClickListener implements View.OnLongClickListener
{
	public final Screen_Downloads.DownloadAdapter adapter;

	public final int position;

	public DownloadLongClickListener(Screen_Downloads.DownloadAdapter adapter, int position)
	{
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public boolean onLongClick(View v)
	{
		// A row is selected only when none is already selected (-1), so long-pressing another row
		// keeps the first selection; returning true consumes the event.
		if(adapter.screen.selectedPosition == -1)
		{
			adapter.screen.selectedPosition = position;
			adapter.notifyDataSetChanged();
		}
		return true;
	}
}
