/*
 * Hooks a view holder receives when a drag or swipe on it starts and ends.
 */
package app.browser.web;

public interface ItemTouchViewHolder {
    void onItemSelected();
    void onItemClear();
}
