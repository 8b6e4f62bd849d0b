/*
 * Holds one bookmark as a title and URL that round-trip through a JSON object, and finds the
 * stored file for a URL by walking the BOOKMARKS directory tree. findBookmarkFile clears the
 * shared static foundBookmarkFile, searchDirectory writes each match into it, and findBookmarkFile
 * then returns it, so the last matching file visited wins.
 */
package app.data;

import android.content.Context;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.util.FileUtils;

public class Bookmark {
    public String title = "";
    public String url = "";
    public static File foundBookmarkFile;

    public static File findBookmarkFile(Context context, String url) {
        foundBookmarkFile = null;
        searchDirectory(FileUtils.getOrCreateDir(context, "BOOKMARKS"), url);
        return foundBookmarkFile;
    }

    /**
     * Directories recurse into their children, and each file is read and parsed as a JSON object
     * with title and url.
     */
    public static void searchDirectory(File directory, String url) {
        File[] files;
        if (directory.isDirectory() && (files = directory.listFiles()) != null) {
            for (File file : files) {
                searchDirectory(file, url);
            }
        }
        if (directory.isFile()) {
            String content = FileUtils.readFile(directory);
            String fileUrl = "";
            try {
                JSONObject jsonObject = (JSONObject) new JSONTokener(content).nextValue();
                // a bookmark without a title is not matched
                jsonObject.getString("title");
                fileUrl = jsonObject.getString("url");
            } catch (JSONException e) {
            }
            // The URLs are compared case-insensitively under the default locale, so a stored URL
            // that differs only by letter case still matches.
            if (fileUrl.toLowerCase(Locale.getDefault()).equals(url.toLowerCase(Locale.getDefault()))) {
                foundBookmarkFile = directory;
            }
        }
    }

    /**
     * Malformed JSON leaves both fields at their defaults; title is read before url, so a missing
     * url still keeps a parsed title.
     */
    public Bookmark(String json) {
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
            this.title = jsonObject.getString("title");
            this.url = jsonObject.getString("url");
        } catch (JSONException e) {
        }
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", this.title);
            jsonObject.put("url", this.url);
        } catch (JSONException e) {

        }
        return jsonObject.toString();
    }
}
