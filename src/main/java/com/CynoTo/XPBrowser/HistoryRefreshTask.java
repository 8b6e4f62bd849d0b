/*
 * A TimerTask that runs on the Timer's own thread and posts a HistoryRefreshRunnable to the
 * history screen's UI thread, so the view work happens there.
 */
package com.CynoTo.XPBrowser;

import java.util.TimerTask;

public class HistoryRefreshTask extends TimerTask
{
	public final Screen_History.SiteAdapter adapter;
	public final Screen_History history;

	@Override
	public void run()
	{
		history.runOnUiThread(new HistoryRefreshRunnable(this));
	}

	public HistoryRefreshTask(Screen_History h, Screen_History.SiteAdapter a)
	{
		history = h;
		adapter = a;
	}

}
