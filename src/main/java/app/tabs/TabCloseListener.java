/*
 * Row click handler: shows the tab at the position captured at bind time, then hides the tab list.
 */
package app.tabs;

import android.view.View;

public class TabCloseListener implements View.OnClickListener {
    public final TabAdapter adapter;
    public final int position;

    public TabCloseListener(TabAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        adapter.browser.showTab(position);
        adapter.browser.hideTabs(null);
    }
}
