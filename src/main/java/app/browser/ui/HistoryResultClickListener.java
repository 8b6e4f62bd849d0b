/*
 * Hands the tapped history entry's link back to the calling activity under the url extra with
 * RESULT_OK, then closes the history screen.
 */
package app.browser.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.CynoTo.XPBrowser.Screen_History;

public class HistoryResultClickListener implements View.OnClickListener {
    public final Screen_History.SiteAdapter adapter;
    public final int position;

    public HistoryResultClickListener(Screen_History.SiteAdapter adapter, int index) {
        this.adapter = adapter;
        this.position = index;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("url", adapter.sites.get(position).link);
        // The result is set before finish so the caller receives it.
        adapter.history.setResult(Activity.RESULT_OK, intent);
        adapter.history.finish();
    }
}
