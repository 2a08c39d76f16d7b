/*
 * Draws over the list a measured copy of the header that owns the topmost visible row, and shifts
 * that copy up when the next header row reaches it. The adapter decides which positions are
 * headers, which header a row belongs to, and how a header is inflated and bound. The decoration
 * caches one view per header layout and rebinds it on every frame.
 */
package app.recycler;

import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Pins a copy of the header of the topmost visible group to the top of the list. The header rows
 * themselves are ordinary adapter rows; the next header pushes the pinned copy up as it arrives.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /** The adapter side: which rows are headers and how a header view is built. */
    public interface StickyAdapter {
        boolean isHeader(int itemPosition);

        int getHeaderLayoutId(int headerPosition);

        void bindHeader(View headerView, int position);

        int getHeaderPosition(int itemPosition);
    }

    private final StickyAdapter adapter;
    private final RecyclerView parent;
    /** One header view per layout id, rebound on every draw. */
    private final SparseArray<View> headerViews = new SparseArray<>();

    public StickyHeaderDecoration(RecyclerView parent, StickyAdapter adapter) {
        this.parent = parent;
        this.adapter = adapter;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDrawOver(c, recyclerView, state);
        // With no children, as for an empty list, nothing is drawn.
        View topChild = recyclerView.getChildAt(0);
        if (topChild == null) {
            return;
        }
        int topPosition = recyclerView.getChildAdapterPosition(topChild);
        if (topPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int headerPosition = adapter.getHeaderPosition(topPosition);
        // getHeaderPosition may name a row that is not a header, for instance when no header comes
        // before the top row, and then no copy is drawn.
        if (!adapter.isHeader(headerPosition)) {
            return;
        }
        View header = getHeaderView(recyclerView, headerPosition);

        // A header row reaching the bottom edge of the pinned copy pushes the copy up.
        float offset = 0;
        View contact = getChildInContact(recyclerView, header.getBottom());
        // The top child itself is excluded, so the header row lying under the copy never pushes
        // it.
        if (contact != null && contact != topChild
                && adapter.isHeader(recyclerView.getChildAdapterPosition(contact))) {
            // With a 48-pixel copy and the next header's top at 30, the offset is -18 and the copy
            // is drawn 18 pixels higher.
            offset = contact.getTop() - header.getHeight();
        }
        c.save();
        c.translate(0, offset);
        header.draw(c);
        c.restore();
    }

    private View getHeaderView(RecyclerView recyclerView, int headerPosition) {
        int layoutId = adapter.getHeaderLayoutId(headerPosition);
        View header = headerViews.get(layoutId);
        if (header == null) {
            // Inflated without attaching, since the view is only drawn and never added to the
            // list.
            header = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            headerViews.put(layoutId, header);
        }
        adapter.bindHeader(header, headerPosition);

        // Width is exact to the list's width less its horizontal padding, and height is
        // unspecified so the header takes its wrap height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                recyclerView.getPaddingLeft() + recyclerView.getPaddingRight(), lp.width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                recyclerView.getPaddingTop() + recyclerView.getPaddingBottom(), lp.height);
        header.measure(childWidth, childHeight);
        // Laid out at the origin, so only the canvas translation sets where it appears.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    private View getChildInContact(RecyclerView recyclerView, int contactPoint) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Top is inclusive and bottom exclusive, so a point on the border between two rows
            // matches the lower one.
            if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                return child;
            }
        }
        return null;
    }
}
