/*
 * Runs on the UI thread for each tick of DownloadsUpdateTask. It refreshes the running download's
 * row and sets the screen's pause and play buttons from the stored list.
 */
package com.CynoTo.XPBrowser;

import android.view.View;

import b.r.y;

import app.data.Download;

import java.util.ArrayList;

/**
 * Hides both buttons, then shows pause if any download is running and play if any is paused or
 * failed. Finished entries are ignored, so an empty or all-finished list hides both.
 */
public class DownloadsUpdateRunnable implements Runnable {
	public final DownloadsUpdateTask updateTask;
	@Override public void run() {
		// Refresh the running download's row unless a row is in rename mode
		if (Service_Downloads.downloadRunning) { if (updateTask.screen.selectedPosition == -1) updateTask.adapter.notifyItemChanged(Service_Downloads.downloadIndex); }
		updateTask.pauseButton.setVisibility(View.GONE);
		updateTask.playButton.setVisibility(View.GONE);
		// Reads the full list from storage on every tick, not from the adapter, so state changed
		// by the notification button shows here too.
		ArrayList<Download> downloads = y.a(updateTask.screen,(ArrayList<Download>)null);
		for (Download download : downloads) {
			if (download.state == 4) continue;
			// Each entry can only turn a button on, never off, so one running and one paused entry
			// shows both buttons.
			if (download.state == 1) updateTask.pauseButton.setVisibility(View.VISIBLE);
			else updateTask.playButton.setVisibility(View.VISIBLE);
		}
	}


	public DownloadsUpdateRunnable(DownloadsUpdateTask updateTask) {
		this.updateTask = updateTask;
	}
}
