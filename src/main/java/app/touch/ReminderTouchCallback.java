/*
 * Maps ItemTouchHelper gestures onto an ItemTouchAdapter and tells each movable row when it is
 * picked up and released, moving the row's own item view rather than the holder's root.
 */
package app.touch;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe (both directions) and, when enabled, vertical drag for the rows of an {@link ItemTouchAdapter}.
 * Rows that are not {@link ItemTouchViewHolder}s, such as headers and ads, cannot be moved.
 * Drags start from the rows' handles, so long press does not start one.
 */
public class ReminderTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;
    private final boolean dragEnabled;

    public ReminderTouchCallback(ItemTouchAdapter adapter, boolean dragEnabled) {
        this.adapter = adapter;
        this.dragEnabled = dragEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!(viewHolder instanceof ItemTouchViewHolder)) {
            // Zero flags make the helper ignore the row for both swipe and drag.
            return 0;
        }
        int dragFlags = dragEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        // START and END follow the layout direction, so swipes behave the same in right-to-left
        // layouts.
        return makeMovementFlags(dragFlags, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The adapter's answer is passed back, so false leaves the dragged row where it was.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the pick-up is reported here; the release arrives through clearView, since the idle
        // state comes with a null holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ItemTouchViewHolder) {
            ItemTouchViewHolder holder = (ItemTouchViewHolder) viewHolder;
            // The item view's translation is reset before the row is told, so onItemClear sees it
            // back in place.
            getDefaultUIUtil().clearView(holder.getItemView());
            holder.onItemClear();
        } else {
            super.clearView(recyclerView, viewHolder);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof ItemTouchViewHolder) {
            // The same item view is drawn moved, matching the one that clearView resets.
            getDefaultUIUtil().onDraw(c, recyclerView, ((ItemTouchViewHolder) viewHolder).getItemView(),
                    dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
