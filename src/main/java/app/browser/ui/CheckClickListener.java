/*
 * Toggles one file row's selection in the manager's shared selected array and swaps its check box
 * icon. It then recounts the whole array to show or hide the edit panel and refresh the send
 * buttons.
 */
package app.browser.ui;

import android.view.View;

import com.CynoTo.XPBrowser.R;
import com.CynoTo.XPBrowser.Screen_FileManager;

public class CheckClickListener implements View.OnClickListener {
    public final Screen_FileManager.FileAdapter adapter;
    public final int position;
    public final Screen_FileManager.FileAdapter.FileViewHolder holder;

    public CheckClickListener(Screen_FileManager.FileAdapter adapter, int index, Screen_FileManager.FileAdapter.FileViewHolder viewHolder) {
        this.adapter = adapter;
        this.position = index;
        this.holder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        adapter.manager.selected[position] = !adapter.manager.selected[position];
        holder.checkBox.setImageResource(adapter.manager.selected[position] ? R.drawable.ic_check_box : R.drawable.ic_check_box_blank);
        int selected = 0;
        // Every flag is recounted instead of keeping a running total, so the count always matches
        // the array.
        for (int i=0; i < adapter.manager.selected.length; i++) if(adapter.manager.selected[i]) selected++;
        if (selected > 0) {
            adapter.manager.editPanel.setVisibility(View.VISIBLE);
            // Shows selected over total; for example, 3 checked rows out of 10 show as 3/10.
            adapter.manager.selectionCounter.setText(selected + "/" + adapter.manager.selected.length);
        }
        else adapter.manager.editPanel.setVisibility(View.GONE);
        adapter.manager.updateSendButtons();
    }
}
