/*
 * Opens the bookmark adapter's path at this listener's position as a directory when the row is
 * tapped.
 */
package app.browser.ui;

import android.view.View;

import com.CynoTo.XPBrowser.Screen_Bookmarks;

public class BookmarkClickListener implements View.OnClickListener
{
	public final int position;

	public final Screen_Bookmarks.PathAdapter adapter;

	public BookmarkClickListener(Screen_Bookmarks.PathAdapter adapter, int position)
	{
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v)
	{
		// The path is read from the list at click time, not when the listener is built.
		adapter.screen.openDirectory(adapter.pathList.get(position));
	}
}
