/*
 * Declares the two calls the touch callback makes; onItemMove's result becomes onMove's.
 */
package app.touch;

/**
 * Adapter side of {@link ReminderTouchCallback}: receives swipes and drags by adapter position.
 */
public interface ItemTouchAdapter {
    void onItemDismiss(int position);

    boolean onItemMove(int fromPosition, int toPosition);
}
