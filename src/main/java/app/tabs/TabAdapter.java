/*
 * Shows the static Screen_Browser.tabs list as rows and writes drag and swipe gestures back to it.
 * The row count and each bound row read both Screen_Browser.tabs and Screen_Browser.currentTab, so
 * onItemMove updates both before it notifies the RecyclerView. A row click runs TabCloseListener,
 * which shows that tab and hides the list. The close button runs TabSelectListener, and a swipe
 * runs onItemDismiss; both close the tab.
 */
package app.tabs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.browser.web.ItemTouchListener;
import app.browser.web.ItemTouchViewHolder;

import b.r.y;

import com.CynoTo.XPBrowser.R;
import com.CynoTo.XPBrowser.Screen_Browser;

public class TabAdapter extends RecyclerView.Adapter implements ItemTouchListener {
    public Screen_Browser browser;

    public TabAdapter(Screen_Browser browser) {
        this.browser = browser;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Screen_Browser.tabs.add(toPosition, Screen_Browser.tabs.remove(fromPosition));
        // keep the selected index pointing at the same tab after the move
        int current = Screen_Browser.currentTab;
        // Example with four tabs and currentTab 1: moving 3 to 0 shifts it to 2, moving 1 to 3
        // sets it to 3, and moving 0 to 2 shifts it down to 0.
        if (current == fromPosition) {
            Screen_Browser.currentTab = toPosition;
        } else if (current < fromPosition && current >= toPosition) {
            Screen_Browser.currentTab = current + 1;
        } else if (current > fromPosition && current <= toPosition) {
            Screen_Browser.currentTab = current - 1;
        }
        y.f(this.browser, Screen_Browser.tabs);
        // report the move and refresh both affected rows
        notifyItemMoved(fromPosition, toPosition);
        // Rebinding both rows refreshes their number prefix, their highlight and the positions
        // their click listeners hold.
        notifyItemRangeChanged(fromPosition, 1);
        notifyItemRangeChanged(toPosition, 1);
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new TabViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_tab, viewGroup, false));
    }

    @Override 
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TabViewHolder tabViewHolder = (TabViewHolder) viewHolder;
        // Both listeners capture the position at bind time, so a row has to be rebound after its
        // index changes.
        viewHolder.itemView.setOnClickListener(new TabCloseListener(this, position));
        tabViewHolder.closeButton.setOnClickListener(new TabSelectListener(this, position));
        tabViewHolder.titleView.setText((position + 1) + ". " + Screen_Browser.tabs.get(position).getPublicTitle());
        // A finished load of 100 shows an empty bar; any other value, such as 40, is shown as it
        // is.
        tabViewHolder.progressBar.setProgress(Screen_Browser.tabs.get(position).getProgress() == 100 ? 0 : Screen_Browser.tabs.get(position).getProgress());
        // Uses the tab itself when pageVisible is true, otherwise the view with id
        // layout_feed_nsv_root.
        tabViewHolder.thumbnailView.setImageBitmap(y.a(Screen_Browser.tabs.get(position).pageVisible ? Screen_Browser.tabs.get(position) : this.browser.findViewById(R.id.layout_feed_nsv_root)));
        // Only the row at currentTab gets the accent background; every other row gets the
        // fixed colour.
        if (position == Screen_Browser.currentTab) {
            tabViewHolder.itemView.setBackgroundResource(R.drawable.background_accent_rectangle);
        } else {
            tabViewHolder.itemView.setBackgroundColor(-872415232);
        }
        // A missing favicon is hidden but keeps its space, while the private-mode icon below is
        // removed from the layout entirely.
        if (Screen_Browser.tabs.get(position).getFavicon() != null) {
            tabViewHolder.faviconView.setVisibility(View.VISIBLE);
            tabViewHolder.faviconView.setImageBitmap(Screen_Browser.tabs.get(position).getFavicon());
        } else {
            tabViewHolder.faviconView.setVisibility(View.INVISIBLE);
        }
        if (Screen_Browser.tabs.get(position).privateMode) {
            tabViewHolder.privateModeIcon.setVisibility(View.VISIBLE);
        } else {
            tabViewHolder.privateModeIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so the count changes as soon as tabs are added or
        // removed anywhere else.
        return Screen_Browser.tabs.size();
    }

    @Override
    public void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position) {
        // A swipe closes the tab in the same way the row's close button does.
        this.browser.closeTab(position, true);
    }

    /**
     * Looks up the row's child views once, when the row is inflated; the drag hooks do nothing for
     * tab rows.
     */
    public class TabViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public View privateModeIcon;
        public ImageView faviconView;
        public TextView titleView;
        public ImageButton closeButton;
        public ImageView thumbnailView;
        public ProgressBar progressBar;

        public TabViewHolder(View view) {
            super(view);
            this.privateModeIcon = view.findViewById(R.id.item_tab_iv_icon_private_mode);
            this.faviconView = (ImageView) view.findViewById(R.id.item_tab_iv_favicon);
            this.titleView = (TextView) view.findViewById(R.id.item_tab_tv);
            this.closeButton = (ImageButton) view.findViewById(R.id.item_tab_ib_close);
            this.thumbnailView = (ImageView) view.findViewById(R.id.item_tab_iv_content);
            this.progressBar = (ProgressBar) view.findViewById(R.id.item_tab_pb_progress);
        }

        @Override
        public void onItemSelected() {

        }
        @Override
        public void onItemClear() {

        }
    }
}
