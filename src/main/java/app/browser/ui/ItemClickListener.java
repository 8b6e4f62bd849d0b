/*
 * When a path entry is tapped, navigates the file manager to the entry at this listener's position
 * in the path adapter's list.
 */
package app.browser.ui;

import android.view.View;

import com.CynoTo.XPBrowser.Screen_FileManager;

public class ItemClickListener implements View.OnClickListener {
    public final Screen_FileManager.PathAdapter adapter;
    public final int position;

    public ItemClickListener(Screen_FileManager.PathAdapter adapter, int index) {
        this.adapter = adapter;
        this.position = index;
    }

    @Override
    public void onClick(View v) {
      adapter.manager.navigateTo(adapter.paths.get(position));
    }
}
