package app.browser.web;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by TabAdapter; TabTouchCallback calls onItemMove when a dragged row is dropped over
 * another with the same view type, and onItemDismiss when a row is swiped away.
 */
public interface ItemTouchListener {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position);
}
