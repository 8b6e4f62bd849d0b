/*
 * A tap opens the cell's url through loadUrlInTab with both flags false. The adapter's context
 * must be the Screen_Browser activity for the cast to work.
 */
package app.tabs;

import android.view.View;

import com.CynoTo.XPBrowser.Screen_Browser;

public class LinkClickListener implements View.OnClickListener {
    public final LinkAdapter adapter;
    public final int position;

    public LinkClickListener(LinkAdapter adapter, int index) {
        this.adapter = adapter;
        this.position = index;
    }

    @Override
    public void onClick(View v) {
      ((Screen_Browser)adapter.context).loadUrlInTab(adapter.links.get(position).url, false, false);
    }
}
