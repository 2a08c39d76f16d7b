package app.touch;

import android.view.View;

/**
 * Row side of {@link ReminderTouchCallback}. Only rows implementing it can be swiped or dragged.
 */
public interface ItemTouchViewHolder {
    /** The row was picked up for a swipe or drag. */
    void onItemSelected();

    /** The swipe or drag ended. */
    void onItemClear();

    /** The view that follows the finger. */
    View getItemView();
}
