/*
 * Builds the grid of quick links on the start page. Each call to getItemCount rebuilds links:
 * suggestions from y.c come first, ordered by kind, followed by every entry from y.d. The number
 * of suggestions kept is chosen so that the grid ends on a full row. Each cell shows a cached
 * favicon, or without one, the first letter of the title or url. Tapping or long-pressing a cell
 * opens its url through the browser.
 */
package app.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import b.r.y;

import com.CynoTo.XPBrowser.Custom.Custom_TextView_OUTLINE;
import com.CynoTo.XPBrowser.R;

import app.data.Suggestion;
import app.data.TitledUrl;

import java.io.File;
import java.util.ArrayList;

public class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkViewHolder> {
    /**
     * Replaced on every getItemCount call, so the positions used by onBindViewHolder and the
     * listeners refer to the latest rebuild.
     */
    public ArrayList<TitledUrl> links = new ArrayList<>();
    public Context context;

    public LinkAdapter(Context con) {
      context = con;
    }

    @Override
    public LinkViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
      return new LinkViewHolder(LayoutInflater.from(container.getContext()).inflate(R.layout.item_link, container, false));
    }

    @Override
    public void onBindViewHolder(LinkViewHolder holder, final int position) {
      holder.itemView.setOnLongClickListener(new LinkLongClickListener(this, position));
      holder.itemView.setOnClickListener(new LinkClickListener(this, position));
      // A favicon is used only if its cache file, named after the url's host, exists and is not
      // empty.
      if (new File(context.getCacheDir(), "favicon-" + Uri.parse(links.get(position).url).getHost() + ".png").exists() &&
              new File(context.getCacheDir(), "favicon-" + Uri.parse(links.get(position).url).getHost() + ".png").length() > 0) {
        holder.faviconText.setVisibility(View.GONE);
        holder.favicon.setVisibility(View.VISIBLE);
        holder.favicon.setImageURI(Uri.parse(context.getCacheDir() + "/favicon-" + Uri.parse(links.get(position).url).getHost() + ".png"));
      } else {
        holder.favicon.setVisibility(View.GONE);
        holder.faviconText.setVisibility(View.VISIBLE);
        String letter;
        if(links.get(position).title.length() > 0) {
          String title = links.get(position).title;
          // remove protocol
          if (title.startsWith("http://")) title = title.replaceAll("http://", "");
          else if (title.startsWith("https://")) title = title.replaceAll("https://", "");
          if (title.isEmpty()) title = links.get(position).title;
          letter = title.charAt(0) + "";
        }
        else {
          String url = links.get(position).url;
          // remove protocol
          if (url.startsWith("http://")) url = url.replaceAll("http://", "");
          else if (url.startsWith("https://")) url = url.replaceAll("https://", "");
          if (url.isEmpty()) url = links.get(position).url;
          letter = url.charAt(0) + "";
        }
        holder.faviconText.setText(letter);
      }
      holder.title.setText(links.get(position).title);
    }

    @Override
    public int getItemCount() {
      links = new ArrayList<>();
      // Here y.d is used only for its count; the same call supplies the entries appended at the
      // end.
      int bookmarkCount = y.d(context, null).size();
      ArrayList<Suggestion> finalSuggestions = new ArrayList<>();
      ArrayList<Suggestion> suggestions = y.c(context, null);
      for (int i =0; i < suggestions.size(); i++) {
        // Suggestions with empty text are dropped, and i steps back so the element shifted into
        // slot i is checked as well.
        if(suggestions.get(i).text.isEmpty()) {
          suggestions.remove(i);
          i--;
        }
      }
      // Selection sort by kind, highest first. The strict comparison keeps the earlier entry when
      // kinds are equal.
      while (suggestions.size() > 0) {
        int max = 0;
        for (int i =0; i < suggestions.size(); i++) {
          if(suggestions.get(i).kind > suggestions.get(max).kind) max = i;
        }
        finalSuggestions.add(suggestions.remove(max));
      }
      int column = LinkAdapter.computeColumnCount(context);
      // toAdd is the most suggestions to keep so that suggestions plus bookmarks end on a full
      // row. With 4 columns: 0 bookmarks keep 8, 3 keep 5, 6 keep 6 (remainder 2) and 8 keep 4.
      int toAdd = column;
      if(bookmarkCount == 0) toAdd = column * 2;
      else if(bookmarkCount >= column) {
        int remainder = bookmarkCount % column;
        if(remainder != 0) toAdd = column * 2 - remainder;
      }
      else toAdd = column * 2 - bookmarkCount;

      // Trims from the end, which drops the lowest kinds first.
      while(finalSuggestions.size() > toAdd) {
        finalSuggestions.remove(finalSuggestions.size() - 1);
      }
      for (Suggestion suggestion: finalSuggestions) {
        links.add(new TitledUrl(suggestion.text, suggestion.link));
      }
      links.addAll(y.d(context, null));
      return links.size();
    }

    /**
     * Column count at 80dp per icon. For example, 1080px at density 2.75 gives 220px icons and 4
     * columns. The context must be an AppCompatActivity.
     */
    public static int computeColumnCount(Context context) {
      // 80dp per column
      int iconSize = (int) (80 * Resources.getSystem().getDisplayMetrics().density);
      Display display = ((AppCompatActivity) context).getWindowManager().getDefaultDisplay();
      int screenWidth = display.getWidth();

      return screenWidth / iconSize;
    }

    public class LinkViewHolder extends RecyclerView.ViewHolder {
      public ImageView favicon;
      public Custom_TextView_OUTLINE faviconText;
      public TextView title;

      public LinkViewHolder(View v) {
        super(v);
        favicon = v.findViewById(R.id.item_link_iv_favicon);
        faviconText = v.findViewById(R.id.item_link_ctvo_favicon);
        title = v.findViewById(R.id.item_link_tv_title);
      }
    }
}
