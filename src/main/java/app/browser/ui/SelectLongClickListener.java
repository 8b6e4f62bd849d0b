/*
 * A long press puts this row into rename mode by storing its position in renamingIndex, but only
 * when no row is being renamed already.
 */
package app.browser.ui;

import android.view.View;

import com.CynoTo.XPBrowser.Screen_FileManager;

public class SelectLongClickListener implements View.OnLongClickListener {
    public final Screen_FileManager.FileAdapter adapter;
    public final int position;

    public SelectLongClickListener(Screen_FileManager.FileAdapter adapter, int index) {
        this.adapter = adapter;
        this.position = index;
    }

    @Override
    public boolean onLongClick(View v) {
      if (adapter.manager.renamingIndex == -1) {
        adapter.manager.renamingIndex = position;
        adapter.notifyDataSetChanged();
      }
      // Returning true consumes the press.
      return true;
    }
}
