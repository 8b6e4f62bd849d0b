/*
 * Plain holder for a suggestion's display text, target link and kind code.
 */
package app.data;

public class Suggestion {
    public int kind;
    public String link;
    public String text;

    public Suggestion(String text, String link, int kind) {
        this.text = text;
        this.link = link;
        this.kind = kind;
    }
}
