/*
 * Carries the downloads screen, its adapter and the two buttons to each periodic refresh; run only
 * hands a DownloadsUpdateRunnable to the screen.
 */
package com.CynoTo.XPBrowser;

import android.widget.ImageButton;

import java.util.TimerTask;

/**
 * Runs on the Timer thread, so all view work is posted to the UI thread.
 */
public class DownloadsUpdateTask extends TimerTask {
	public final Screen_Downloads screen; public final Screen_Downloads.DownloadAdapter adapter; public final ImageButton pauseButton; public final ImageButton playButton;
	public DownloadsUpdateTask(Screen_Downloads screen, Screen_Downloads.DownloadAdapter adapter, ImageButton pauseButton, ImageButton playButton) { this.screen = screen; this.adapter = adapter; this.pauseButton = pauseButton; this.playButton = playButton; }

	@Override public void run() {
		// runOnUiThread queues the runnable when called from the timer thread, so views are
		// touched only on the UI thread.
		screen.runOnUiThread(new DownloadsUpdateRunnable(this));
	}
}
