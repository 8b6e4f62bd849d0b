package app.browser.web;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by TabAdapter; TabTouchCallback calls onItemMove when a dragged row is dropped over
 * another with the same view type.
 */
public interface ItemTouchListener {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemClick(RecyclerView.ViewHolder viewHolder, int position);
}
