package app.data;

import java.io.File;

/**
 * length starts at 1; path must be non-null because File rejects null.
 */
public class Download {
    public File file;
    public int state;
    public String url;
    public String pageUrl;
    public int notificationId;
    public long length = 1;

    public Download(int state, String url, String pageUrl, String path, int notificationId) {
        this.state = state;
        this.url = url;
        this.pageUrl = pageUrl;
        this.file = new File(path);
        this.notificationId = notificationId;
    }
}
