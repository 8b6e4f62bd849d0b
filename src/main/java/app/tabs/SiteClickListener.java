/*
 * A tap submits the entry to the browser's navigateToInput, using the title when the url is empty,
 * then rebinds every row.
 */
package app.tabs;

import android.view.View;

import com.CynoTo.XPBrowser.Screen_Browser;

public class SiteClickListener implements View.OnClickListener {
    public final SiteAdapter adapter;
    public final int position;

    public SiteClickListener(SiteAdapter adapter, int index) {
        this.adapter = adapter;
        this.position = index;
    }

    @Override
    public void onClick(View v) {
      ((Screen_Browser)adapter.context).navigateToInput(adapter.sites.get(position).url.isEmpty() ? adapter.sites.get(position).title : adapter.sites.get(position).url);
      adapter.notifyDataSetChanged();
    }
}
