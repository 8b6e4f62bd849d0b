package app.tabs;

import android.view.View;

import android.net.Uri;

/**
 * A long press puts the url into the search field percent-decoded, so "%20" and "+" both become
 * spaces.
 */
public class SiteLongClickListener implements View.OnLongClickListener {
    public final SiteAdapter adapter;
    public final int position;

    public SiteLongClickListener(SiteAdapter adapter, int index) {
        this.adapter = adapter;
        this.position = index;
    }

    @Override
    public boolean onLongClick(View v) {
      // copy the url (or the title if there is no url) to the search field
      adapter.searchField.setText(adapter.sites.get(position).url.isEmpty() ? adapter.sites.get(position).title : Uri.decode(adapter.sites.get(position).url));
      // The cursor moves to the end so further typing appends to the copied text.
      adapter.searchField.setSelection(adapter.searchField.getText().toString().length());
      return true;
    }
}
