/*
 * Describes one feed item and loads its thumbnail on demand from a PNG in the cache directory
 * named after the title.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Snapshot {
    public String sourceName;
    public String timestamp;
    public String title;
    public String description;
    public String url;
    public String imageUrl;
    public Bitmap thumbnail;

    public Snapshot(String sourceName, String timestamp, String title, String description, String url, String imageUrl) {
        this.sourceName = sourceName;
        // Each T anywhere in the string becomes a space and each Z is dropped.
        this.timestamp = timestamp.replaceAll("T", " ").replaceAll("Z", "");
        this.title = title;
        this.description = description;
        this.url = url;
        this.imageUrl = imageUrl;
    }

    /**
     * Returns null whenever the cache file is absent, even if a bitmap was decoded earlier;
     * otherwise it decodes once and reuses the stored bitmap.
     */
    public Bitmap loadThumbnail(Context context) {
        File file = new File(context.getCacheDir(), this.title + ".png");
        if (!file.exists()) {
            return null;
        }
        if (this.thumbnail == null) {
            this.thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return this.thumbnail;
    }
}
