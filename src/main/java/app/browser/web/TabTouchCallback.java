/*
 * Drives drag-to-reorder and swipe-to-dismiss for a RecyclerView through ItemTouchHelper.
 * getMovementFlags picks the allowed directions from the layout manager. onMove and onSwiped pass
 * changes to the ItemTouchListener. onChildDraw fades a swiped row and clearView restores its
 * opacity. The two public booleans are read each time the helper asks, so changing them affects
 * later gestures, and holders that implement ItemTouchViewHolder are told when a gesture starts
 * and ends.
 */
package app.browser.web;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

public class TabTouchCallback extends ItemTouchHelper.Callback {
    public final ItemTouchListener listener;
    public boolean longPressDragEnabled;
    public boolean swipeEnabled;

    public TabTouchCallback(ItemTouchListener listener, boolean longPressDragEnabled, boolean swipeEnabled) {
        this.listener = listener;
        this.longPressDragEnabled = longPressDragEnabled;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // GridLayoutManager extends LinearLayoutManager, so grids must be caught here before the
        // orientation test below; 983055 is 15<<16 | 15.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // drag in all four directions, no swipe
            return 983055;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Defaults apply when there is no layout manager or getOrientation() is not 1.
        int swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int dragFlags;
        // getOrientation() returning 1 yields 3<<16 | 48<<8 | 51 = 208947; otherwise 12<<16 | 3<<8 | 15 =
        // 787215.
        if (layoutManager != null && ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation() == LinearLayoutManager.VERTICAL) {
            // A vertical list drags rows up and down and swipes them sideways, and a horizontal
            // list does the opposite.
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        } else {
            dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        // drag flags in bits 16-23, swipe flags in bits 8-15, both combined in bits 0-7
        return dragFlags << 16 | ((swipeFlags | dragFlags) << 0 | swipeFlags << 8);
    }

    /**
     * Returning true tells ItemTouchHelper the move took place; the listener's boolean result is
     * ignored, and it gets both adapter positions as they stand before it reorders anything.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Moves between holders with different view types are refused and the listener is not told.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        this.listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only swipes are drawn here, and without calling super, so the row's movement comes from
        // the translation set below.
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // while swiping, fade the item out as it moves away
            if (((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation() == LinearLayoutManager.VERTICAL) {
                // A vertical list swipes sideways, so opacity falls with horizontal distance: a dX
                // of -270 on a 1080-pixel-wide row gives 1 - 270/1080 = 0.75.
                viewHolder.itemView.setAlpha(1.0f - (Math.abs(dX) / viewHolder.itemView.getWidth()));
                viewHolder.itemView.setTranslationX(dX);
                return;
            }
            // A horizontal list swipes vertically, so the same fade uses dY over the row height.
            viewHolder.itemView.setAlpha(1.0f - (Math.abs(dY) / viewHolder.itemView.getHeight()));
            viewHolder.itemView.setTranslationY(dY);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // onItemSelected runs only in a non-idle state and only for a holder that implements
        // ItemTouchViewHolder.
        if (!(actionState == ItemTouchHelper.ACTION_STATE_IDLE || !(viewHolder instanceof ItemTouchViewHolder))) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Undo the fade applied in onChildDraw, so a reused row view does not stay faded.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        this.listener.onItemDismiss(viewHolder, viewHolder.getAdapterPosition());
    }
}
