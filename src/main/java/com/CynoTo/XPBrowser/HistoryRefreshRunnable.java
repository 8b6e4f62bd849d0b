/*
 * Runs on the UI thread at each timer tick. Once more than 5000 ms have passed since
 * undoStartTime, it ends the history screen's undo window: the clear button comes back and the
 * backup is dropped. It then reloads the adapter's list whenever its size differs from the list
 * y.c(history, null) returns.
 */
package com.CynoTo.XPBrowser;

import android.view.View;

import b.r.y;

public class HistoryRefreshRunnable implements Runnable
{
	public final HistoryRefreshTask task;

	@Override
	public void run()
	{
		// Undo function updating
		if (task.history.undoStartTime != 0 && System.currentTimeMillis() > task.history.undoStartTime + 5000)
		{
			task.history.findViewById(R.id.screen_history_ib_undo).setVisibility(View.GONE);
			task.history.findViewById(R.id.screen_history_ib_clear).setVisibility(View.VISIBLE);
			task.history.undoStartTime = 0;
			task.history.backupSites = null;
		}
		// End undo function updating

		if (task.adapter.sites.size() != y.c(task.history, null).size())
		{
			task.adapter.sites = y.c(task.history, null);
			task.adapter.notifyDataSetChanged();
		}
	}

	public HistoryRefreshRunnable(HistoryRefreshTask t)
	{
		task = t;
	}

}
