package app.tabs;

import android.view.View;

/**
 * A long press loads the entry's url through loadUrlInTab with true as the second flag.
 */
public class ArticleLongClickListener implements View.OnLongClickListener {
    public final ArticleAdapter adapter;
    public final int position;

    public ArticleLongClickListener(ArticleAdapter adapter, int index) {
        this.adapter = adapter;
        this.position = index;
    }

    @Override
    public boolean onLongClick(View v) {
      adapter.browser.loadUrlInTab(ArticleAdapter.articles.get(position).url, true, false);
      return true;
    }
}
