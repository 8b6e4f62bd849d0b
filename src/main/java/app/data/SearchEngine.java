/*
 * Pairs display resources and a label with a URL template for search requests.
 */
package app.data;

import java.net.URLEncoder;

public class SearchEngine {
    public int nameResId;
    public int iconResId;
    public String label;
    public String urlTemplate;

    public SearchEngine(int name, int icon, String label, String urlTemplate) {
        this.nameResId = name;
        this.iconResId = icon;
        this.label = label;
        this.urlTemplate = urlTemplate;
    }

    /**
     * Every SEARCH_QUERY in the template is replaced by the form-encoded query, so "a b" becomes
     * "a+b".
     */
    public String buildSearchUrl(String query) {
        return this.urlTemplate.replaceAll("SEARCH_QUERY", URLEncoder.encode(query));
    }
}
