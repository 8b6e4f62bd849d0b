/*
 * A long press opens the cell's url through loadUrlInTab with true as the second flag, casting the
 * adapter's context to Screen_Browser.
 */
package app.tabs;

import android.view.View;

import com.CynoTo.XPBrowser.Screen_Browser;

public class LinkLongClickListener implements View.OnLongClickListener {
    public final LinkAdapter adapter;
    public final int position;

    public LinkLongClickListener(LinkAdapter adapter, int index) {
        this.adapter = adapter;
        this.position = index;
    }

    @Override
    public boolean onLongClick(View v) {
      ((Screen_Browser)adapter.context).loadUrlInTab(adapter.links.get(position).url, true, false);
      // Returning true consumes the press.
      return true;
    }
}
