/*
 * Shows TitledUrl entries, starting from the list y.b returns, as rows with a cached favicon, the
 * title and the decoded url. collectSites can add more entries by walking a directory of JSON
 * files. A tap submits an entry, a long press copies it into the search field, and a swipe passes
 * the shortened list back to y.b.
 */
package app.tabs;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import b.r.y;

import com.CynoTo.XPBrowser.R;

import app.util.FileUtils;
import app.data.TitledUrl;
import app.browser.web.ItemTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Suggestion list under the search field. onItemDismiss removes an entry only while the field is
 * empty.
 */
public class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.SiteViewHolder> implements ItemTouchListener {
    public Context context;
    /**
     * Shared with both listeners; collectSites and onItemDismiss change it in place.
     */
    public ArrayList<TitledUrl> sites;
    public EditText searchField;

    public SiteAdapter(Context context, EditText field) {
      this.context = context;
      sites = y.b(context, (ArrayList) null);
      searchField = field;
    }

    @Override
    public SiteViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
      return new SiteViewHolder(LayoutInflater.from(container.getContext()).inflate(R.layout.item_site, container, false));
    }

    @Override
    public void onBindViewHolder(SiteViewHolder holder, final int position) {
      // bind listeners
      holder.itemView.setOnClickListener(new SiteClickListener(this, position));
      holder.itemView.setOnLongClickListener(new SiteLongClickListener(this, position));

      // An entry with an empty url has no host to look up, so it skips the favicon check.
      // INVISIBLE rather than GONE keeps the icon's space.
      if (!sites.get(position).url.isEmpty() && new File(context.getCacheDir(), "favicon-" + Uri.parse(sites.get(position).url).getHost() + ".png").exists()) {
        holder.favicon.setVisibility(View.VISIBLE);
        holder.favicon.setImageURI(Uri.parse(context.getCacheDir() + "/favicon-" + Uri.parse(sites.get(position).url).getHost() + ".png"));
      } else holder.favicon.setVisibility(View.INVISIBLE);

      // bind title and url
      holder.title.setText(sites.get(position).title);
      if (sites.get(position).url.isEmpty()) holder.url.setVisibility(View.GONE);
      else {
        holder.url.setVisibility(View.VISIBLE);
        // Shown decoded, so percent-escapes such as %20 appear as spaces.
        String url = Uri.decode(sites.get(position).url);
        holder.url.setText(url);
      }
    }

    @Override
    public int getItemCount() {
      return sites.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
      // Returning false declines every drag move, so the order stays fixed.
      return false;
    }

    @Override
    public void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position) {
      // When the field has text, notifyDataSetChanged redraws all rows instead, which brings the
      // swiped row back.
      if(searchField.getText().toString().isEmpty()) {
        sites.remove(position);
        y.b(context, sites);
        // Removes one row and rebinds the rows after it, because their listeners hold positions
        // that are now out of date.
        notifyItemRangeRemoved(position, 1);
        notifyItemRangeChanged(position, sites.size());
      }
      else notifyDataSetChanged();
    }

    /**
     * Visits every file under dir recursively and parses each one as a JSON object with title and
     * url. An entry is added when its lowercased title or url contains query and no existing entry
     * has the same url, ignoring case. query must already be lowercase to match. Parse errors are
     * ignored, and any field not read stays empty.
     */
    public final void collectSites(File dir, String query) {
      if (!dir.exists()) return;
      if (dir.isDirectory()) {
        File[] children = dir.listFiles();
        if(children != null) for (File child : children) {
          collectSites(child, query);
        }
      }
      if (dir.isFile()) {
        JSONObject obj;
        String title = "", url = "";
        boolean add = true;
        try {
          obj = (JSONObject) new JSONTokener(FileUtils.readFile(dir)).nextValue();
          title =  obj.getString("title");
          url = obj.getString("url");
        } catch (JSONException ignored) {}
        if (title.toLowerCase(Locale.getDefault()).contains(query) || url.toLowerCase(Locale.getDefault()).contains(query)) {
          for (TitledUrl u: sites) {
            if(u.url.equalsIgnoreCase(url)) add = false;
          }
          if(add) sites.add(new TitledUrl(title, url));
        }
      }
    }

    public class SiteViewHolder extends RecyclerView.ViewHolder {
      public ImageView favicon;
      public TextView title, url;

      public SiteViewHolder(View v) {
        super(v);
        favicon = v.findViewById(R.id.item_site_iv_favicon);
        title = v.findViewById(R.id.item_site_tv_title);
        url = v.findViewById(R.id.item_site_tv_url);
      }
    }
}
