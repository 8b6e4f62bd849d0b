/*
 * Persists the browser's lists and settings in SharedPreferences and gathers small Android
 * helpers. Each list member overwrites the whole stored list, so callers load the list, change it
 * in memory and hand the complete list back. There is no per-item update. Four lists go through
 * readArray and writeArray as one JSON string per key in DATA. Downloads are spread over indexed
 * keys in DOWNLOADS. The rest format sizes and dates, resolve theme colours, snapshot views to PNG
 * files in the cache, probe a URL's response code and build a confirmation dialog.
 */
package b.r;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.browser.web.BrowserWebView;
import app.data.Download;
import app.data.SearchEngine;
import app.data.Snapshot;
import app.data.Suggestion;
import app.data.TitledUrl;
import app.util.DismissingClickListener;

import com.CynoTo.XPBrowser.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own storage and utility helper. A member given null (or 0 / -1 for a number) reads
 * the stored value; given a value it stores it and returns it. Lists are kept as JSON strings in
 * the SharedPreferences "DATA", except the downloads, which live in "DOWNLOADS" under the keys
 * Service_Downloads reads.
 */
public final class y {
    /**
     * Name of the preferences file shared by the JSON lists, the two folders, the news time and
     * the look flags; the chosen search engine is kept in SETTINGS instead.
     */
    private static final String DATA = "DATA";

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private y() {
    }

    /**
     * Downloads: "size", and per index i "state", "path" (file), "url" (the file's
     * address), "length", "idNotification" (notificationId) and "urlPage" (pageUrl).
     */
    public static ArrayList<Download> a(Context context, ArrayList<Download> downloads) {
        // Reading builds a fresh list on every call, so changes to it stay in memory until the
        // list is passed back in.
        SharedPreferences preferences = context.getSharedPreferences("DOWNLOADS", Context.MODE_PRIVATE);
        if (downloads == null) {
            ArrayList<Download> list = new ArrayList<>();
            // With nothing stored, size reads as 0 and an empty list comes back; missing per-index
            // keys fall back to 0 or empty strings.
            for (int i = 0; i < preferences.getInt("size", 0); i++) {
                // The constructor takes state, url, urlPage, path and notification id, in a
                // different order from the writes below; only the key names have to agree.
                Download download = new Download(preferences.getInt("state" + i, 0), preferences.getString("url" + i, ""),
                        preferences.getString("urlPage" + i, ""), preferences.getString("path" + i, ""), preferences.getInt("idNotification" + i, 0));
                // length is set after construction and falls back to 1, not 0, when the key is
                // missing.
                download.length = preferences.getLong("length" + i, 1);
                list.add(download);
            }
            return list;
        }
        // clear() drops every old key first, so a shorter list leaves nothing stale behind: saving
        // 2 entries after 3 removes state2, path2, url2 and the other index-2 keys.
        SharedPreferences.Editor editor = preferences.edit().clear().putInt("size", downloads.size());
        for (int i = 0; i < downloads.size(); i++) {
            Download download = downloads.get(i);
            // The file is stored as its absolute path string under path, which is the string
            // handed back to the constructor on reading.
            editor.putInt("state" + i, download.state)
                    .putString("path" + i, download.file.getAbsolutePath())
                    .putString("url" + i, download.url)
                    .putLong("length" + i, download.length)
                    .putInt("idNotification" + i, download.notificationId)
                    .putString("urlPage" + i, download.pageUrl);
        }
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a read right after sees the new list.
        editor.apply();
        return downloads;
    }

    /**
     * Recent smart-line inputs: a URL has an empty title, a search an empty url.
     */
    public static ArrayList<TitledUrl> b(Context context, ArrayList<TitledUrl> inputs) {
        // Same title/url JSON shape as the quick links, stored under its own key.
        return titledUrls(context, "recentInputs", inputs);
    }

    /**
     * History: text is the title, link the address, kind the visit count.
     */
    public static ArrayList<Suggestion> c(Context context, ArrayList<Suggestion> history) {
        if (history == null) {
            ArrayList<Suggestion> list = new ArrayList<>();
            JSONArray array = readArray(context, "history");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Elements that are not objects are skipped; a missing kind reads as 1.
                if (object != null) list.add(new Suggestion(object.optString("text", ""), object.optString("link", ""), object.optInt("kind", 1)));
            }
            return list;
        }
        JSONArray array = new JSONArray();
        // A JSONException ends the loop, and the array built so far is still saved, so the failing
        // entry and all after it are dropped.
        try {
            for (Suggestion suggestion : history)
                array.put(new JSONObject().put("text", suggestion.text).put("link", suggestion.link).put("kind", suggestion.kind));
        } catch (JSONException ignored) {
        }
        writeArray(context, "history", array);
        return history;
    }

    /**
     * The start page's quick links.
     */
    public static ArrayList<TitledUrl> d(Context context, ArrayList<TitledUrl> links) {
        return titledUrls(context, "quickLinks", links);
    }

    /**
     * The cached news articles, every field but the thumbnail bitmap.
     */
    public static ArrayList<Snapshot> e(Context context, ArrayList<Snapshot> articles) {
        // The thumbnail bitmap is not part of the stored objects, so read-back articles never
        // carry one.
        if (articles == null) {
            ArrayList<Snapshot> list = new ArrayList<>();
            JSONArray array = readArray(context, "articles");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Any missing field reads as an empty string.
                if (object != null) list.add(new Snapshot(object.optString("url", ""), object.optString("timestamp", ""), object.optString("fileName", ""),
                        object.optString("title", ""), object.optString("category", ""), object.optString("source", "")));
            }
            return list;
        }
        JSONArray array = new JSONArray();
        try {
            for (Snapshot article : articles)
                array.put(new JSONObject().put("url", article.sourceName).put("timestamp", article.timestamp).put("fileName", article.title)
                        .put("title", article.description).put("category", article.url).put("source", article.imageUrl));
        } catch (JSONException ignored) {
        }
        writeArray(context, "articles", array);
        return articles;
    }

    /**
     * The open tabs: each tab's address, private mode, page-visible and home-page flags. Reading
     * makes a new tab per stored one that loads its address.
     */
    public static ArrayList<BrowserWebView> f(Context context, ArrayList<BrowserWebView> tabs) {
        // Reading creates live BrowserWebView instances from the given context, one per stored
        // object.
        if (tabs == null) {
            ArrayList<BrowserWebView> list = new ArrayList<>();
            JSONArray array = readArray(context, "tabs");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                // Private mode and home page are fixed at construction; a stored tab without
                // homePage gets one by default.
                BrowserWebView tab = new BrowserWebView(context, object.optBoolean("private", false), object.optBoolean("homePage", true));
                String url = object.optString("url", "");
                // An empty address leaves the new tab unloaded instead of loading an empty URL.
                if (!url.isEmpty()) tab.loadUrl(url);
                // pageVisible is restored as stored, false when missing.
                tab.pageVisible = object.optBoolean("pageVisible", false);
                list.add(tab);
            }
            return list;
        }
        JSONArray array = new JSONArray();
        try {
            for (BrowserWebView tab : tabs) {
                // A data: view (error page or edited source) stands in for the page in savedUrl.
                String url = tab.getUrl();
                // A null URL also falls back to savedUrl. A null savedUrl is written as an empty
                // string, which the reading branch then skips loading.
                if (url == null || url.startsWith("data:")) url = tab.savedUrl;
                array.put(new JSONObject().put("url", url == null ? "" : url).put("private", tab.privateMode)
                        .put("pageVisible", tab.pageVisible).put("homePage", tab.hasHomePage));
            }
        } catch (JSONException ignored) {
        }
        writeArray(context, "tabs", array);
        return tabs;
    }

    /**
     * Shared read/write for the two title-and-url lists; key selects which JSON string in DATA is
     * used.
     */
    private static ArrayList<TitledUrl> titledUrls(Context context, String key, ArrayList<TitledUrl> urls) {
        if (urls == null) {
            ArrayList<TitledUrl> list = new ArrayList<>();
            JSONArray array = readArray(context, key);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // A missing title or url reads as an empty string; a recent search therefore comes
                // back with an empty url.
                if (object != null) list.add(new TitledUrl(object.optString("title", ""), object.optString("url", "")));
            }
            return list;
        }
        JSONArray array = new JSONArray();
        try {
            for (TitledUrl url : urls)
                array.put(new JSONObject().put("title", url.title).put("url", url.url));
        } catch (JSONException ignored) {
        }
        writeArray(context, key, array);
        return urls;
    }

    /**
     * A missing key reads as "[]"; a stored value that doesn't parse as a JSON array is treated as
     * an empty list until the next write replaces it.
     */
    private static JSONArray readArray(Context context, String key) {
        try {
            return new JSONArray(context.getSharedPreferences(DATA, Context.MODE_PRIVATE).getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Replaces the whole string for the key; nothing is merged with the previous value.
     */
    private static void writeArray(Context context, String key, JSONArray array) {
        context.getSharedPreferences(DATA, Context.MODE_PRIVATE).edit().putString(key, array.toString()).apply();
    }

    /**
     * The file manager's last folder; the primary external storage by default.
     */
    public static String a(Context context, String path) {
        // The storage default is only returned, never stored, so it applies until a folder is
        // saved.
        return string(context, "fileManagerFolder", path, Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * The download folder; the public Downloads folder by default.
     */
    public static String b(Context context, String path) {
        return string(context, "downloadFolder", path, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }

    /**
     * null means read; any other value is stored and returned unchanged.
     */
    private static String string(Context context, String key, String value, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        if (value == null) return preferences.getString(key, defaultValue);
        preferences.edit().putString(key, value).apply();
        return value;
    }

    /**
     * When the news were last fetched, in ms; 0 when never.
     */
    public static long a(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        // 0 is the read sentinel, so a time of 0 can never be stored through this member.
        if (time == 0) return preferences.getLong("newsTime", 0);
        preferences.edit().putLong("newsTime", time).apply();
        return time;
    }

    /**
     * The chosen search engine's nameResId; the first engine's by default.
     */
    public static int a(Context context, int nameResId) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // -1 means read; with nothing stored, the fallback is the nameResId of index 0 in a
        // freshly built f() list.
        if (nameResId == -1) return preferences.getInt("SearchEngine", f().get(0).nameResId);
        preferences.edit().putInt("SearchEngine", nameResId).apply();
        return nameResId;
    }

    /**
     * The chosen search engine.
     */
    public static SearchEngine a(Context context) {
        // A stored id that no engine in f() has falls back to the first engine, the same default
        // the read uses.
        int nameResId = a(context, -1);
        for (SearchEngine engine : f()) {
            if (engine.nameResId == nameResId) return engine;
        }
        return f().get(0);
    }

    /**
     * The search engines offered.
     */
    public static ArrayList<SearchEngine> f() {
        // A new list on every call, so callers may change it freely; index 0 is the default in
        // both lookups, so the order matters.
        ArrayList<SearchEngine> engines = new ArrayList<>();
        engines.add(new SearchEngine(R.string.search_engine_google, R.drawable.ic_search_engine_google, "Google", "https://www.google.com/search?q=SEARCH_QUERY"));
        engines.add(new SearchEngine(R.string.search_engine_bing, R.drawable.ic_search_engine_bing, "Bing", "https://www.bing.com/search?q=SEARCH_QUERY"));
        engines.add(new SearchEngine(R.string.search_engine_duckduckgo, R.drawable.ic_search_engine_duckduckgo, "DuckDuckGo", "https://duckduckgo.com/?q=SEARCH_QUERY"));
        engines.add(new SearchEngine(R.string.search_engine_yandex, R.drawable.ic_search_engine_yandex, "Yandex", "https://yandex.com/search/?text=SEARCH_QUERY"));
        return engines;
    }

    /**
     * Whether the network is connected now.
     */
    public static boolean b(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as not connected, the same as having no active
        // network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "DATA" isFullscreenMode.
     */
    public static boolean c(Context context) {
        // Only read here; nothing in this class writes the flag.
        return context.getSharedPreferences(DATA, Context.MODE_PRIVATE).getBoolean("isFullscreenMode", false);
    }

    /**
     * "DATA" isNightTheme.
     */
    public static boolean f(Context context) {
        return context.getSharedPreferences(DATA, Context.MODE_PRIVATE).getBoolean("isNightTheme", false);
    }

    /**
     * A byte count as short text: 512 B, 1.5 KB, 2.0 MB, 1.2 GB.
     */
    public static String a(long bytes) {
        // Thresholds are powers of 1024: 1536 bytes gives 1536 / 1024.0 = 1.5, shown as 1.5 KB.
        // Locale.US keeps the decimal separator a dot.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        // Anything from 1 GB up stays in GB, so 1024^4 bytes shows as 1024.0 GB.
        return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Seconds since the epoch as date and time usable in a file name, e.g. 2024-05-01_13-45-07.
     */
    public static String b(long seconds) {
        // Multiplied by 1000 because Date takes milliseconds; the formatter uses the device's
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date(seconds * 1000L));
    }

    /**
     * The colour a theme attribute resolves to in the context.
     */
    public static int b(Context context, int attr) {
        // The attribute is resolved against the context's theme; if it resolves to no colour,
        // getColor returns the default 0.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        // The TypedArray goes back to the system pool here and must not be used afterwards.
        array.recycle();
        return color;
    }

    /**
     * A bitmap of the view as drawn; null when it has no size.
     */
    public static Bitmap a(View view) {
        // A view not yet laid out has width or height 0, and createBitmap throws for a zero size,
        // so such views give null.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view's current state into the bitmap synchronously on the calling thread.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves the bitmap as name.png in the cache dir.
     */
    public static void a(Context context, String name, Bitmap bitmap) {
        if (bitmap == null) return;
        // An existing file of that name is overwritten. The stream closes on every path, and a
        // write failure is ignored, so the caller gets no signal.
        try (FileOutputStream output = new FileOutputStream(new File(context.getCacheDir(), name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (IOException ignored) {
        }
    }

    /**
     * Shows a toast.
     */
    public static void a(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * The HTTP response code of the address; -1 when it can't be had.
     */
    public static int i(String url) {
        // Makes a blocking network request. On Android's main thread the platform throws
        // NetworkOnMainThreadException, a RuntimeException, so the call gives -1 there.
        HttpURLConnection connection = null;
        try {
            // A malformed address throws MalformedURLException, an IOException, and a non-HTTP
            // scheme fails the cast with a RuntimeException; both give -1.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s each for connecting and reading, so an unresponsive host gives -1 instead of
            // blocking indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return connection.getResponseCode();
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            // Runs on every path, including after both returns.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A confirmation dialog showing the message: OK dismisses it and runs onOk, Cancel dismisses
     * it; every dismissal calls onDismiss (may be null).
     */
    public static void a(Activity activity, String message, View.OnClickListener onOk, DialogInterface.OnDismissListener onDismiss) {
        // The buttons are given null listeners here; OK's real handler is attached after show().
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(onDismiss)
                .create();
        dialog.show();
        // getButton returns null until the dialog has been shown, so this must follow show(). A
        // listener set on the button itself replaces the dialog's built-in dismiss-on-click, which
        // leaves dismissal to DismissingClickListener.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DismissingClickListener(dialog, onOk));
    }
}
