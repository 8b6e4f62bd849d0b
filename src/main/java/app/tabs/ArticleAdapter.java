/*
 * Binds the static articles list of Snapshot entries to article cards on the browser screen. Each
 * card shows source and timestamp, title, an optional thumbnail and an optional description.
 * Tapping a card and long-pressing it each create a listener holding the card's position, which
 * opens that entry's url through the browser.
 */
package app.tabs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.CynoTo.XPBrowser.R;
import com.CynoTo.XPBrowser.Screen_Browser;

import app.data.Snapshot;

import java.util.ArrayList;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {
    /**
     * Static, so every ArticleAdapter instance and both article listeners read the same list.
     */
    public static ArrayList<Snapshot> articles = new ArrayList<>();
    /**
     * Used to load thumbnails, and by the listeners to open urls.
     */
    public Screen_Browser browser;

    public ArticleAdapter(Screen_Browser b) {
      browser = b;
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
      return new ArticleViewHolder(LayoutInflater.from(container.getContext()).inflate(R.layout.item_article, container, false));
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, final int position) {
      // Listeners are rebuilt on every bind so that a recycled view carries its new position.
      holder.itemView.setOnLongClickListener(new ArticleLongClickListener(this, position));
      holder.itemView.setOnClickListener(new ArticleClickListener(this, position));

      // Joins the two with a spaced bullet, so source X and timestamp T show as X • T.
      holder.sourceAndDate.setText(articles.get(position).sourceName + " \u2022 " + articles.get(position).timestamp);
      holder.title.setText(articles.get(position).title);
      // A null thumbnail hides the image; otherwise loadThumbnail is called a second time to get
      // the bitmap.
      if(articles.get(position).loadThumbnail(browser) == null) holder.image.setVisibility(View.GONE);
      else {
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setImageBitmap(articles.get(position).loadThumbnail(browser));
      }
      // An empty description hides its line.
      if(articles.get(position).description.isEmpty()) holder.description.setVisibility(View.GONE);
      else {
        holder.description.setVisibility(View.VISIBLE);
        holder.description.setText(articles.get(position).description);
      }
    }

    @Override
    public int getItemCount() {
      return articles.size();
    }

    public class ArticleViewHolder extends RecyclerView.ViewHolder {
      public ImageView image;
      public TextView sourceAndDate, title, description;

      public ArticleViewHolder(View v) {
        super(v);
        sourceAndDate = v.findViewById(R.id.item_article_tv_source_and_published_at);
        title = v.findViewById(R.id.item_article_tv_title);
        description = v.findViewById(R.id.item_article_tv_description);
        image = v.findViewById(R.id.item_article_iv_image);
      }
    }
}
