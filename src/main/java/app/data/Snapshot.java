package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Snapshot {
    public String url;
    public String timestamp;
    public String fileName;
    public String title;
    public String category;
    public String source;
    public Bitmap thumbnail;

    public Snapshot(String url, String timestamp, String fileName, String title, String category, String source) {
        this.url = url;
        // timestamp must be non-null; every T becomes a space and every Z is dropped, so
        // "…T08:15:00Z" becomes "… 08:15:00".
        this.timestamp = timestamp.replaceAll("T", " ").replaceAll("Z", "");
        this.fileName = fileName;
        this.title = title;
        this.category = category;
        this.source = source;
    }

    public Bitmap loadThumbnail(Context context) {
        File file = new File(context.getCacheDir(), this.fileName + ".png");
        // Returns null whenever the file is missing, even if a bitmap was cached earlier.
        if (!file.exists()) {
            return null;
        }
        if (this.thumbnail == null) {
            // Decoded once and cached; if decoding yields null, the next call tries again.
            this.thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return this.thumbnail;
    }
}
