/*
 * Close-button handler: closes the tab at the position captured when the row was bound, passing
 * true.
 */
package app.tabs;

import android.view.View;

public class TabSelectListener implements View.OnClickListener {
    public final TabAdapter adapter;
    public final int position;

    public TabSelectListener(TabAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        adapter.browser.closeTab(position, true);
    }
}
