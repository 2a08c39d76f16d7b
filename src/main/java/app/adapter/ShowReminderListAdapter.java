/*
 * Shows show reminders in a RecyclerView, grouped under sticky station headers, with
 * swipe-to-dismiss and undo. setItems copies the rows, and rebuildList inserts a synthetic header
 * before each run of rows that share a station id, then collects the remaining show rows in
 * filteredItems. getItemViewType tells headers (type 2) from shows (type 0) by the "header" marker
 * in tvObjectId, and onCreateViewHolder and onBindViewHolder build and fill the matching holder.
 * onItemDismiss and restoreItem share undoStack and removedHeader, so a restore relies on the
 * position that the dismissal passed to the snackbar.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.solnelix.R;
import com.solnelix.constants.ServiceURL;
import com.solnelix.models.ShowReminder;

import app.data.ServiceUrls;
import app.recycler.StickyHeaderDecoration;
import app.touch.AdapterEventListener;
import app.touch.ItemTouchAdapter;
import app.touch.ItemTouchViewHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every index that the sticky and swipe callbacks receive is a position in items, and header rows
 * count as positions.
 */
public class ShowReminderListAdapter extends RecyclerView.Adapter implements StickyHeaderDecoration.StickyAdapter, ItemTouchAdapter {

    private final ShowClickListener clickListener;
    private Drawable placeholder;
    /**
     * Group start indexes computed before headers are inserted, so they index the rows as setItems
     * received them.
     */
    private int[] headerPositions;
    RequestOptions requestOptions = null;
    DrawableCrossFadeFactory imageOptions = null;
    private Context context;
    /**
     * Dismissed shows with the newest on top; restoreItem pops them in reverse order of dismissal.
     */
    private ArrayDeque<ShowReminder> undoStack = new ArrayDeque<>();
    /** The header that the last dismissal took with the station's only show, or null. */
    private ShowReminder removedHeader;
    private List items;
    /**
     * Holds the show row objects themselves, with headers left out, and is rebuilt by rebuildList.
     */
    private List filteredItems = new ArrayList<>();
    private final AdapterEventListener swipeCallback;

    public interface ShowClickListener {
        void onItemClick(ShowReminder item, int position);
    }


    public ShowReminderListAdapter(Context context, List items, ShowClickListener clickListener, AdapterEventListener swipeCallback) {
         this.swipeCallback = swipeCallback;
        this.clickListener = clickListener;
        this.context = context;
        this.items = new ArrayList<>();
        this.setItems(items);

        this.placeholder = ContextCompat.getDrawable(context, R.drawable.no_series_poster_sm);
        this.requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(R.drawable.no_series_poster_sm).dontAnimate().fitCenter();
        this.imageOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
    }

    private void rebuildList() {
        headerPositions = this.computeHeaderPositions();

        // i - 1 is the number of headers inserted so far, because each insertion pushes later
        // group starts one row down; starts [0, 2] become inserts at 0 and at 3.
        int i = 1;
        for (int headerPosition : headerPositions) {
            // copy header above item or "ghost header"
            if (headerPosition + (i - 1) < items.size()) {
                // The header copies its group's first show and keeps that show's station fields
                // for bindTitle; tvObjectId moves into showTitle and the marker "header" replaces
                // it.
                ShowReminder headerReminder = new ShowReminder(
                        (ShowReminder) items.get(headerPosition + (i - 1)));
                headerReminder.setShowTitle(headerReminder.getTvObjectId());
                headerReminder.setTvObjectId("header");
                items.add(headerPosition + (i - 1), headerReminder);
                i++;
            }
        }
        filteredItems.clear();

        // realPositionInParentList counts every row, headers included, while realPositionInList
        // counts only shows. In [H, A, H, B], B gets 3 and 1.
        int realPositionInList = 0;
        int realPositionInParentList = 0;
        for (ShowReminder reminder : (List<ShowReminder>)items) {

            if (!"ads_small".equals(reminder.getTvObjectId()) && !"header".equals(reminder.getTvObjectId())) {
                reminder.setRealPositionInParentList(realPositionInParentList);
                reminder.setRealPositionInList(realPositionInList);
                filteredItems.add(reminder);
                realPositionInList++;
            }
            realPositionInParentList++;
        }

    }

    // Positions where the station changes.
    private int[] computeHeaderPositions() {
        // Station ids compare case-insensitively, so ["A",
        // "a", "B"] gives [0, 2]. The first row always starts a group, and an empty list gives an
        // empty array.
        List<Integer> headerPositions = new ArrayList<>();
        if (this.items.size() > 0) {
            String prevStationId = ((ShowReminder) this.items.get(0))
                    .getStationId();
            headerPositions.add(0);
            int i = 1;
            while (i < this.items.size()) {
                if (!prevStationId.equalsIgnoreCase(((ShowReminder) this.items.get(i))
                        .getStationId())) {
                    prevStationId = ((ShowReminder) this.items.get(i))
                            .getStationId();
                    headerPositions.add(i);
                }
                i++;
            }
        }
        int[] result = new int[headerPositions.size()];
        for (int i = 0; i < headerPositions.size(); i++) {
            result[i] = headerPositions.get(i);
        }
        return result;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Any holder that is not a header holder is bound as a show, because getItemViewType
        // returns only 2 or 0.
        if (viewHolder instanceof ShowHeaderViewHolder) {
            ((ShowHeaderViewHolder) viewHolder).bind((ShowReminder) this.items.get(position));
        } else {
            ((ShowViewHolder) viewHolder).bind((ShowReminder) this.items.get(position), position, this.clickListener);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 uses the sticky_header layout, and every other type uses the two-line item
        // layout.
        if (viewType == 2)

            return new ShowHeaderViewHolder(LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.sticky_header, parent,
                    false));

        return new ShowViewHolder(LayoutInflater.from(
                parent.getContext()).inflate(R.layout.my_two_line_expandable_list_item, parent,
                false));
    }

    public ArrayDeque<ShowReminder> getUndoStack() {
        return this.undoStack;
    }

    /**
     * Reinserts the last dismissed show at the given position, with the header it took along, or
     * does nothing when the stack is empty. The position comes from the caller.
     */
    public void restoreItem(int position) {
        // The header goes in first, at position - 1, so the show then lands directly below it. For
        // [H0, S1, H2, S3], dismissing S3 at 3 also removes H2, and restoreItem(3) rebuilds the
        // same four rows.
        if (undoStack.size() > 0) {
            if (removedHeader != null) {
                items.add(position - 1, removedHeader);
                notifyItemInserted(position - 1);
                removedHeader = null;
            }
            // Restore the recent deleted element.
            ShowReminder removedItem = undoStack.pop();
            items.add(position, removedItem);

            // Notify.
            notifyItemInserted(position);
        }
    }

    /**
     * The header text is the on-screen call sign, followed by the station number in parentheses
     * when that number is above 0. A whole number such as 7.0 prints as "07", and a fractional one
     * such as 7.1 prints as "7.1".
     */
    public void bindTitle(TextView titleTextView, ShowReminder item) {

        String stationNumber = "";
        if (item.getStationNumber() > 0) {
            if (item.getStationNumber() % 1 == 0) {
                stationNumber = String.format(Locale.US, "%02.0f", item.getStationNumber());
            } else {
                stationNumber = String.valueOf(item.getStationNumber());
            }
        }

        stationNumber = !"".equals(stationNumber) ? " (" + stationNumber + ")" : "";

        titleTextView.setText(item.getOnScreenCallSign() + stationNumber);

    }

    /**
     * Copies the rows into the adapter's own list, so the caller's list keeps its size and order
     * while headers are added here. Clearing the undo stack drops entries that belong to the
     * previous list.
     */
    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        this.undoStack.clear();
        this.rebuildList();
    }

    @Override
    public boolean isHeader(int i) {
        // Checking NO_POSITION first avoids reading items at -1.
        return (i == RecyclerView.NO_POSITION || getItemViewType(i) != 2) ? false : true;
    }

    @Override
    public int getHeaderLayoutId(int i) {
        return R.layout.sticky_header;
    }

    @Override
    public void onItemDismiss(int position) {
        // Only show rows (type 0) can be dismissed; a swipe on a header changes nothing.
        if (getItemViewType(position) == 0) {
            ShowReminder removedItem = (ShowReminder) items.get(position);
            // Save items to the stacks, to re-add it later.
            undoStack.push(removedItem);
            items.remove(position);

            // Update widget position.
            notifyItemRemoved(position);
            // A header left with no show beneath it goes as well.
            removedHeader = isHeader(position - 1) && (position == items.size() || isHeader(position))
                    ? (ShowReminder) items.remove(position - 1) : null;
            // The header's notification follows the show's, in the order of the two removals.
            // removedHeader keeps only the header from the latest dismissal.
            if (removedHeader != null) {
                notifyItemRemoved(position - 1);
            }

            // The snackbar receives the dismissed index so that undo can pass it back to
            // restoreItem.
            swipeCallback.showUndoSnackbar(position, "Deleted " + removedItem.getShowTitle());
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false rejects every drag, so the order changes only through dismissal and
        // restore.
        return false;
    }

    @Override
    public void bindHeader(View view, int i) {
        // i is the header row found by getHeaderPosition, and its station fields become the sticky
        // title.
        ShowReminder item = (ShowReminder) this.items.get(i);
        bindTitle((TextView) view.findViewById(R.id.title), item);
    }

    @Override
    public int getHeaderPosition(int i) {
        // Walks upward to the nearest header: in [H, A, B, H, C], position 2 gives 0 and position
        // 4 gives 3. If no header is found before the top, it returns 0.
        while (!isHeader(i) && (i = i - 1) >= 0) {
        }
        if (i < 0) {
            return 0;
        }
        return i;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {

        ShowReminder reminder = (ShowReminder) this.items.get(position);

        // Only the "header" marker, in any letter case, gives type 2; every other row is typed as
        // a show.
        if ("header".equalsIgnoreCase(reminder.getTvObjectId()))
            return 2;

        return 0;
    }

    public class ShowHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        ShowHeaderViewHolder(View itemView

        ) {
            super(itemView);
            titleView = itemView
                    .findViewById(R.id.title);
        }

        void bind(ShowReminder item) {
            bindTitle(titleView, item);
        }
    }

    public class ShowViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchViewHolder {
        /**
         * Field initializers run after super(itemView), so itemView is already set here. The same
         * container is tinted on selection and returned to the touch helper.
         */
        private RelativeLayout container =
                itemView.findViewById(R.id.item_container);
        public TextView titleView;
        public TextView subtitleView;
        public TextView countText;
        public ImageView thumbnail;
        public CheckBox watchedCheckBox;

        ShowViewHolder(View itemView

        ) {
            super(itemView);
            titleView = (TextView) itemView
                    .findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.description);
            countText = itemView.findViewById(R.id.count);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            watchedCheckBox = (CheckBox) itemView.findViewById(R.id.watched);

        }

        @Override
        public void onItemSelected() {
            container.setBackgroundColor(ContextCompat.getColor(context,R.color.bg_selected));
        }

        @Override
        public void onItemClear() {
            container.setBackgroundColor(ContextCompat.getColor(context, R.color.background));
        }

        void bind(ShowReminder show,
                  final int position,
                  final ShowClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's position now, which a dismissal above it may have moved.
                    listener.onItemClick(show, getBindingAdapterPosition());
                }
            });
            titleView.setText(show.getShowTitle());
            subtitleView.setText(show.getShowDes());
            // Visibility is set on every bind because recycled holders keep the previous row's
            // state, and GONE frees the space of an empty description.
            if (!"".equals(show.getShowDes())) {
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
            String releaseYear = "";
            // Years at or below 0 leave releaseYear as the "" literal, and the reference check
            // below depends on that.
            if (show.getReleaseYear() > 0) {
                releaseYear = String.valueOf(show.getReleaseYear());
            }

            countText.setText(String.valueOf(releaseYear));
            // This compares references. It is true only when releaseYear is no longer the ""
            // literal assigned above, that is, when a release year was set.
            if ("" != releaseYear) {
                countText.setVisibility(View.VISIBLE);
            } else {
                countText.setVisibility(View.GONE);
            }

            RequestBuilder<Drawable> requestBuilder;

            // The built URL loads when both image parts are set, and the placeholder drawable
            // loads otherwise. Here requestOptions also shows that poster while a load is in
            // progress.
            if (!"".equals(show.getShowImgDir())  && !"".equals(show.getShowImgName())) {
                String url = ServiceUrls.buildUrl(ServiceURL.THUMB_RESOURCE_URL, context) +  show.getShowImgDir() + "/thumb150x200_"+show.getShowImgName();
                requestBuilder = Glide.with(context).load(url);
            } else {
                requestBuilder = Glide.with(context).load(placeholder);
            }
            requestBuilder.apply(requestOptions).transition(
                    DrawableTransitionOptions.withCrossFade(imageOptions)).error(R.drawable.no_series_poster_sm).into(thumbnail);
            // The box is checked exactly when autoSetReminder is 1. It is set on every bind, so a
            // recycled checkbox never keeps the previous show's state.
            watchedCheckBox.setChecked((show.getAutoSetReminder() == 1 ) ? true : false);
        }

        @Override
        public View getItemView() {
            return container;
        }
    }
}
