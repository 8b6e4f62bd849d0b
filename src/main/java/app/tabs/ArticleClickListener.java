package app.tabs;

import android.view.View;

/**
 * A tap loads the entry's url through loadUrlInTab with both flags false.
 */
public class ArticleClickListener implements View.OnClickListener {
    public final ArticleAdapter adapter;
    public final int position;

    public ArticleClickListener(ArticleAdapter adapter, int index) {
        this.adapter = adapter;
        this.position = index;
    }

    @Override
    public void onClick(View v) {
      adapter.browser.loadUrlInTab(ArticleAdapter.articles.get(position).url, false, false);
    }
}
