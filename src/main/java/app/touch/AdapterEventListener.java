package app.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Events that the swipe and drag adapters report to the screen holding the list.
 */
public interface AdapterEventListener {
    /** A row was swiped; the screen offers an undo with the given message. */
    void showUndoSnackbar(int position, String message);

    /** The drag handle of a row was pressed. */
    void startDrag(RecyclerView.ViewHolder holder);
}
