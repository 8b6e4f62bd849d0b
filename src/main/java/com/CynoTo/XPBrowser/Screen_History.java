/*
 * An activity that lists history entries, starting from the list y.c(this, null) returns, and
 * removes an entry on item dismiss. Clear keeps that list in backupSites and passes y.c an empty
 * list. Undo, available for 5 seconds, passes y.c the current list with the backup appended.
 * HistoryRefreshTask ticks once a second and shares undoStartTime, backupSites and the adapter
 * with this class; its runnable closes the undo window and reloads the adapter when the stored
 * list's size changes.
 */
package com.CynoTo.XPBrowser;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import b.r.y;

import app.browser.web.TabTouchCallback;
import app.browser.web.ItemTouchListener;
import app.browser.web.ItemTouchViewHolder;
import app.data.Suggestion;
import app.browser.ui.HistoryResultClickListener;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;

public class Screen_History extends AppCompatActivity
{
	/**
	 * The list from y.c taken just before a clear; it is non-null only while the undo window is
	 * open.
	 */
	public ArrayList<Suggestion> backupSites;
	/**
	 * Time of the last clear in milliseconds, or 0 when no undo is pending. HistoryRefreshRunnable
	 * closes the window 5000 ms after it.
	 */
	public long undoStartTime = 0;
	public Timer refreshTimer;
	public void back(View v)
	{
		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		getOnBackPressedDispatcher().onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		App.setUpActivity(this);
		setContentView(R.layout.screen_history);
		SiteAdapter adapter = new SiteAdapter();
		RecyclerView rvTab = (RecyclerView) findViewById(R.id.screen_history_rv);
		rvTab.setAdapter(adapter);
		rvTab.setHasFixedSize(true);
		TabTouchCallback callback = new TabTouchCallback(adapter, false, true);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(rvTab);
		findViewById(R.id.screen_history_ib_clear).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The time is recorded first, then a copy of the list is kept, and only then
					// is y.c given the empty list. The adapter picks up the change at the next
					// refresh tick.
					undoStartTime = System.currentTimeMillis();
					backupSites = y.c(Screen_History.this, null);
					y.c(Screen_History.this, new ArrayList<Suggestion>());
					v.setVisibility(View.GONE);
					findViewById(R.id.screen_history_ib_undo).setVisibility(View.VISIBLE);
				}
			});
		findViewById(R.id.screen_history_ib_undo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The backup is appended after whatever y.c returns now, so entries added
					// during the window come first.
					undoStartTime = 0;
					ArrayList<Suggestion> resultSites = y.c(Screen_History.this, null);
					resultSites.addAll(backupSites);
					y.c(Screen_History.this, resultSites);
					v.setVisibility(View.GONE);
					findViewById(R.id.screen_history_ib_clear).setVisibility(View.VISIBLE);
					backupSites = null;
				}
			});

		// Fires every 1000 ms on the Timer thread, starting immediately, until onDestroy cancels
		// it. HistoryRefreshTask hands the work to the UI thread.
		(refreshTimer = new Timer()).schedule(new HistoryRefreshTask(this, adapter), 0, 1000);
	}

	@Override
	public void onDestroy()
	{
		// Stops further ticks before the activity is torn down.
		refreshTimer.cancel();
		super.onDestroy();
	}
	/**
	 * Adapter over the history entries.
	 */
	public class SiteAdapter extends RecyclerView.Adapter implements ItemTouchListener
	{
		public class SiteViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder
		{
			public ImageView favicon;
			public TextView titleView, urlView;

			public SiteViewHolder(View itemView)
			{
				super(itemView);
				favicon = (ImageView) itemView.findViewById(R.id.item_site_iv_favicon);
				titleView = (TextView) itemView.findViewById(R.id.item_site_tv_title);
				urlView = (TextView) itemView.findViewById(R.id.item_site_tv_url);
			}

			@Override
			public void onItemSelected()
			{

			}

			@Override
			public void onItemClear()
			{

			}
		}
		/**
		 * Replaced wholesale by HistoryRefreshRunnable when the size from y.c differs.
		 */
		public ArrayList<Suggestion> sites;
		public Screen_History history = Screen_History.this;

		public SiteAdapter()
		{
			sites = y.c(Screen_History.this, null);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new SiteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_site, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			SiteViewHolder siteViewHolder = (SiteViewHolder)holder;
			// The listener holds the position from bind time, which is why onItemDismiss rebinds
			// the rows that follow.
			siteViewHolder.itemView.setOnClickListener(new HistoryResultClickListener(this, position));
			// Favicons are cached as "favicon-<host>.png" in the cache directory. INVISIBLE rather
			// than GONE keeps the icon's space so titles stay aligned.
			File faviconFile = new File(getCacheDir(), "favicon-" + Uri.parse(sites.get(position).link).getHost() + ".png");
			if (faviconFile.exists())
			{
				siteViewHolder.favicon.setVisibility(View.VISIBLE);
				siteViewHolder.favicon.setImageURI(Uri.parse(getCacheDir().getAbsolutePath() + "/favicon-" + Uri.parse(sites.get(position).link).getHost() + ".png"));
			}
			else
				siteViewHolder.favicon.setVisibility(View.INVISIBLE);
			siteViewHolder.titleView.setText(sites.get(position).text);
			try
			{
				siteViewHolder.urlView.setText(URLDecoder.decode(sites.get(position).link));
			}
			catch (IllegalArgumentException e)
			{
				// Malformed escapes: show the link as stored
				siteViewHolder.urlView.setText(sites.get(position).link);
			}
		}

		@Override
		public int getItemCount()
		{
			return sites.size();
		}

		@Override
		public boolean onItemMove(int fromPosition, int toPosition)
		{
			return false;
		}

		@Override
		public void onItemDismiss(RecyclerView.ViewHolder holder, int position)
		{
			// Removes the entry from the adapter's own list and passes that list to y.c. It then
			// notifies the removal and rebinds every row from position onward, so their click
			// listeners get the shifted positions.
			sites.remove(position);
			y.c(Screen_History.this, sites);
			notifyItemRangeRemoved(position, 1);
			notifyItemRangeChanged(position, sites.size());
		}
	}
}
