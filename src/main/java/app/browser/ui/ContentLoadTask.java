/*
 * Fills the browser's start screen on a background thread in three stages. First it passes a fixed
 * list of four site links to y.d. Then, for each link returned by y.d(context, null), it caches a
 * favicon in the app cache directory and posts progress code -1 so the feed redraws. Last, only
 * while the static ArticleAdapter.articles list is empty, it fills that list from a news headlines
 * service or from y.e, posts code -2, and downloads missing thumbnails. onProgressUpdate turns the
 * codes back into UI calls on the main thread: code -1 casts the context to Screen_Browser, so the
 * task must be given that activity.
 */
package app.browser.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import app.data.Snapshot;
import app.data.TitledUrl;
import app.tabs.ArticleAdapter;

import b.r.y;

import com.CynoTo.XPBrowser.Screen_Browser;

import org.jsoup.Jsoup;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ContentLoadTask extends AsyncTask<Void, Integer, Void>
{
	public Context context;

	public ContentLoadTask(Context context)
	{
		this.context = context;
	}

	/**
	 * The stages run in a fixed order, and each stage swallows its own exceptions, so a failure in
	 * one still lets the later stages run.
	 */
	@Override
	public Void doInBackground(Void... arg0)
	{
		/* define content */
		try
		{
			// Any exception while building or passing this list is swallowed, and progress -1
			// below is still posted.
			ArrayList<TitledUrl> urls = new ArrayList<TitledUrl>();
			urls.add(new TitledUrl("VK", "https://m.vk.com"));
			urls.add(new TitledUrl("Twitter", "https://mobile.twitter.com"));
			urls.add(new TitledUrl("Facebook", "https://m.facebook.com/"));
			urls.add(new TitledUrl("Instagram", "https://www.instagram.com/"));
			y.d(context, urls);
		}catch(Exception e){}
		// This redraws the feed with the site entries before any icon has been fetched.
		publishProgress(-1);

		/* download icons */
		for(TitledUrl url : y.d(context, null))
		{
			// Cancelling only leaves the icon loop; the news stage below still runs, with its own
			// cancellation check only in the read loop.
			if(isCancelled()) break;

			File iconFile = new File(context.getCacheDir(), "favicon-" + Uri.parse(url.url).getHost() + ".png");
			if(!iconFile.exists())
			{
				String iconURL = null;
				try
				{
					org.jsoup.nodes.Element element = Jsoup.connect(url.url).get();
					// Every matching tag overwrites iconURL, so the last link with rel "icon" and
					// sizes "192x192" wins.
					for (org.jsoup.nodes.Element _element : element.getElementsByTag("link"))
						if (_element.attr("rel").equalsIgnoreCase("icon") && _element.attr("sizes").equalsIgnoreCase("192x192")) iconURL = _element.attr("href");
					if (iconURL == null)
						for (org.jsoup.nodes.Element _element : element.getElementsByTag("link"))
							if (_element.attr("rel").equalsIgnoreCase("shortcut icon"))
								iconURL = _element.attr("href");
					if(iconURL == null)
						iconURL = url.url + (url.url.endsWith("/") ? "" : "/") + "favicon.ico";
					if(!iconURL.startsWith("http"))
						iconURL = new URL(new URL(url.url), iconURL).toString();
					File file = new File(context.getCacheDir(), "favicon-" + Uri.parse(url.url).getHost() + ".png");

					HttpURLConnection connection = (HttpURLConnection) new URL(iconURL).openConnection();
					connection.connect();
					int len;
					OutputStream output = new FileOutputStream(file);
					InputStream input = new BufferedInputStream(connection.getInputStream());
					byte[] data = new byte[1024];
					// Copies in 1024-byte chunks until end of stream or until the task is
					// cancelled.
					while(!isCancelled())
					{
						if ((len = input.read(data)) == -1) break;
						output.write(data, 0, len);
					}
					output.flush();
					output.close();
					input.close();
					connection.disconnect();
					// A copy cut short by cancelling leaves no part of a file behind.
					if(isCancelled()) iconFile.delete();
				}catch(Exception e){iconFile.delete();}
				// Posted when an icon URL was chosen, even if the download then failed and the
				// file was deleted; a failed page fetch leaves iconURL null and posts nothing.
				if(iconURL != null)
					publishProgress(-1);
			}
		}

		/* newsapi.org */
		if(ArticleAdapter.articles.size() == 0)
		{
			// A fetch happens when more than 86,400,000 ms (24 hours) separate now from the long
			// that y.a(context, 0L) returns, or when y.e(context, null) is empty; otherwise y.e's
			// list is used.
			if(System.currentTimeMillis() - y.a(context, 0L) > 86400000L || y.e(context, null).size() == 0)
			{
				try
				{
					Locale primaryLocale;
					// The country parameter is the primary locale's country, so a device set to
					// en_US requests country=US.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
						primaryLocale = context.getResources().getConfiguration().getLocales().get(0);
					else primaryLocale = context.getResources().getConfiguration().locale;
					String urlUri = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("NewsService", "https://newsapi.org") + "/v2/top-headlines?country=" + primaryLocale.getCountry() + "&pageSize=50&apiKey=YOUR_NEWSAPI_KEY";
					URL url = new URL(urlUri);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					InputStream inputStream = urlConnection.getInputStream();
					InputStreamReader isw = new InputStreamReader(inputStream);
					String data;
					BufferedReader br = new BufferedReader(isw);
					StringBuilder sb = new StringBuilder();
					// A cancelled read leaves partial text for the parser; any exception from
					// parsing is swallowed by the catch below.
					while(!isCancelled())
					{
						data = br.readLine();
						if(data == null) break;
						sb.append(data);
						sb.append("\n");
					}
					br.close();
					urlConnection.disconnect();

					data = sb.toString();

					JSONObject json = (JSONObject) new JSONTokener(data).nextValue();
					// The status is compared without regard to case, so "OK" and "ok" both pass.
					if(json.getString("status").equalsIgnoreCase("ok"))
					{
						// A missing field throws part way through, which keeps the articles added
						// so far but skips the two y calls after the loop.
						for (int i = 0; i < json.getJSONArray("articles").length(); i++)
							ArticleAdapter.articles.add(new Snapshot(
									json.getJSONArray("articles").getJSONObject(i).getJSONObject("source").getString("name"),
									json.getJSONArray("articles").getJSONObject(i).getString("publishedAt"),
									json.getJSONArray("articles").getJSONObject(i).getString("title"),
									json.getJSONArray("articles").getJSONObject(i).getString("description"),
									json.getJSONArray("articles").getJSONObject(i).getString("url"),
									json.getJSONArray("articles").getJSONObject(i).getString("urlToImage")));
						// These two calls run only after every article was added without an
						// exception.
						y.a(context, System.currentTimeMillis());
						y.e(context, ArticleAdapter.articles);
					}
				}catch(Exception e){}
			}else if(y.e(context, null).size() > 0) ArticleAdapter.articles = y.e(context, null);
			// Posted whether or not the fetch succeeded, so the adapter redraws with whatever the
			// list now holds.
			publishProgress(-2);

			/* images */
			for (Snapshot item : ArticleAdapter.articles)
			{
				// Only items whose loadThumbnail returns null are downloaded. Each success posts
				// -2, so the list redraws once per image. This loop does not check for
				// cancellation.
				if(item.loadThumbnail(context) == null)
				{
					try
					{
						InputStream inputStream = new URL(item.imageUrl).openConnection().getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
						y.a(context, item.title, bitmap);
						item.thumbnail = bitmap;
						publishProgress(-2);
					}catch(Exception e){}
				}
			}
		}

		return null;
	}

	@Override
	public void onProgressUpdate(Integer... note)
	{
		// Code -1 refreshes the feed on the hosting activity, and code -2 refreshes the static
		// content adapter's rows.
		if(note[0] == -1) ((Screen_Browser) context).updateFeed();
		if(note[0] == -2) Screen_Browser.contentAdapter.notifyDataSetChanged();
	}
}
