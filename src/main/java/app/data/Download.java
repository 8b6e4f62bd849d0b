package app.data;

import java.io.File;

/**
 * sequence starts at 1; path must be non-null because File rejects null.
 */
public class Download {
    public File file;
    public int type;
    public String name;
    public String url;
    public int state;
    public long sequence = 1;

    public Download(int type, String name, String url, String path, int state) {
        this.type = type;
        this.name = name;
        this.url = url;
        this.file = new File(path);
        this.state = state;
    }
}
