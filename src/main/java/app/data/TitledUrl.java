/*
 * Plain pair of a page title and its URL.
 */
package app.data;

public class TitledUrl {
    public String title;
    public String url;

    public TitledUrl(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
