/*
 * Shows reminders in a RecyclerView, grouped under sticky date headers, with an optional ad row,
 * swipe-to-dismiss and undo. setItems copies the given rows, and rebuildList inserts a synthetic
 * header row before each run of equal relative air dates, then rebuilds filteredItems from the
 * reminder rows alone, each wrapped in ProgramFull. getItemViewType reads the programId markers
 * ("ads_small", "header") and the start time to pick one of four row kinds, which
 * onCreateViewHolder and onBindViewHolder turn into matching holders. onItemDismiss and
 * restoreItem share undoStack and removedHeader, so a restore relies on the position that the
 * dismissal passed to the snackbar.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.solnelix.models.ProgramFull;
import com.solnelix.models.Reminder;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import app.data.ServiceUrls;
import app.recycler.StickyHeaderDecoration;
import app.touch.AdapterEventListener;
import app.touch.ItemTouchAdapter;
import app.touch.ItemTouchViewHolder;
import app.schedule.TimeUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every index that the sticky-header and swipe callbacks receive is a position in items, and
 * header and ad rows count as positions.
 */
public class ReminderListAdapter extends RecyclerView.Adapter implements StickyHeaderDecoration.StickyAdapter, ItemTouchAdapter {

    private final ReminderClickListener clickListener;
    private final AdapterEventListener swipeCallback;
    private Context context;
    private boolean showThumbnails = true;
    private Drawable placeholder;
    /**
     * Group start indexes computed before any header is inserted, so they index the list as
     * setItems received it, not the list with headers.
     */
    private int[] headerPositions;
    RequestOptions requestOptions = null;
    DrawableCrossFadeFactory imageOptions = null;
    /**
     * Dismissed reminders with the newest on top: push in onItemDismiss and pop in restoreItem
     * give last-in-first-out undo.
     */
    private ArrayDeque<Reminder> undoStack = new ArrayDeque<>();
    /** The header that the last dismissal took with the date's only reminder, or null. */
    private Reminder removedHeader;
     private List items;
    /**
     * Holds only reminder rows, each wrapped in ProgramFull and rebuilt by rebuildList; header and
     * ad rows never appear here.
     */
    private List filteredItems = new ArrayList<>();
    private AdView adView;
    /**
     * Epoch seconds taken at the last setItems, and 0 before that; getItemViewType compares each
     * row's start time with it.
     */
    private long cutoffTime = 0;

    public interface ReminderClickListener {
        void onItemClick(Reminder item, int position);
    }

    public ReminderListAdapter(Context context, List items, ReminderClickListener clickListener, AdapterEventListener swipeCallback) {
         this.swipeCallback = swipeCallback;
        this.clickListener = clickListener;
        this.context = context;
        this.items = new ArrayList<>();
        this.setItems(items);

        this.placeholder = ContextCompat.getDrawable(context, R.drawable.no_series_poster_sm);
        this.requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontAnimate().fitCenter();
        this.imageOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        // Runs after setItems, so it scans the rows, headers included, for the ad marker.
        initAdView();
    }

    private void rebuildList() {
          headerPositions = computeHeaderPositions();

        // Each insertion pushes every later row down by one, so i - 1 counts the headers already
        // inserted and corrects the stored index. For dates [Today, Today, Tomorrow] the starts
        // are [0, 2], and headers go in at 0 and then at 2 + 1 = 3, giving [H, Today, Today, H,
        // Tomorrow].
        int i = 1;
        for (int headerPosition : headerPositions) {
            // copy header above item or "ghost header"
            if ( headerPosition + (i - 1) < items.size()) {
                // The header is a copy of its group's first row, so it keeps that row's relative
                // air date for bindTitle; the old programId moves into programTitle and the marker
                // "header" replaces it.
                Reminder headerReminder = new Reminder(
                        (Reminder) items.get(headerPosition + (i - 1)));
                headerReminder.setProgramTitle(headerReminder.getProgramId());
                headerReminder.setProgramId("header");
                items.add(headerPosition + (i - 1), headerReminder);
                i++;
            }
        }
        filteredItems.clear();

        // realPositionInParentList counts every row, headers and ads included, while
        // realPositionInList counts only the kept reminders. In [H, A, B, H, C], C gets 4 and 2.
        int realPositionInList = 0;
        int realPositionInParentList = 0;
        for (Reminder reminder : (List<Reminder>)items) {

            if (!"ads_small".equals(reminder.getProgramId()) && !"header".equals(reminder.getProgramId())) {
                reminder.setRealPositionInParentList(realPositionInParentList);
                reminder.setRealPositionInList(realPositionInList);
                ProgramFull item = new ProgramFull(reminder);
                filteredItems.add(item);
                realPositionInList++;
            }
            realPositionInParentList++;
        }

    }

    /**
     * Creates at most one shared AdView, and only when a row's programId is "ads_small" in any
     * letter case; once it exists, later calls reuse it. The loop stops at the first such row.
     */
    private void initAdView() {

            for (Reminder reminder: (List<Reminder>) this.items) {

                if (reminder.getProgramId().equalsIgnoreCase("ads_small")) {
                    if (this.adView == null) {
                        this.adView = new AdView(context);
                        AdSize adSize = AdSize.MEDIUM_RECTANGLE;
                        adView.setAdSize(adSize);
                        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                        AdRequest adRequest = new AdRequest.Builder().build();
                        // Start loading the ad.
                        adView.loadAd(adRequest);
                    }
                    break;
                }
            }

    }

    // Positions where the relative air date changes.
    private int[] computeHeaderPositions() {
        // Dates compare case-insensitively with the previous group's date, so each change of date
        // starts a new group and row 0 always starts one; an empty list gives an empty array.
        List<Integer> headerPositions = new ArrayList<>();
        if (this.items.size() > 0) {
            String prevDate = ((Reminder) this.items.get(0))
                    .getRelativeAirDate();
            headerPositions.add(0);
            int i = 1;
            while (i < this.items.size()) {
                if (!prevDate.equalsIgnoreCase(((Reminder) this.items.get(i))
                        .getRelativeAirDate())) {
                    prevDate = ((Reminder) this.items.get(i))
                            .getRelativeAirDate();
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
        // onCreateViewHolder chose the holder class from getItemViewType, and that class picks the
        // binding here; ad rows bind no reminder data.
        if (viewHolder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) viewHolder).bind((Reminder) this.items.get(position), position);
        } else if (viewHolder instanceof AdViewHolder) {
            ((AdViewHolder) viewHolder).bind();
        } else {
            ((ReminderViewHolder) viewHolder).bind((Reminder) this.items.get(position), position, this.clickListener);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 is a header, type 1 an ad, and type 3 a reminder that started before cutoffTime,
        // which gets reminder_row_old; every other type gets reminder_row.
        if (viewType == 2)

            return new HeaderViewHolder(LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.sticky_header, parent,
                        false));

        if (viewType == 1)
            return new AdViewHolder(LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.banner_ad, parent,
                        false));

        if (viewType == 3)
            return new ReminderViewHolder(LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.reminder_row_old,
                    parent, false));

        return new ReminderViewHolder(LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.reminder_row, parent,
                        false));
    }

    /**
     * Returns the adapter's own list, not a copy, so its contents change whenever setItems runs
     * again.
     */
    public List getFilteredItems() {
        return this.filteredItems;
    }

    public List getItems() {
        return this.items;
    }

    public ArrayDeque<Reminder> getUndoStack() {
        return this.undoStack;
    }

    /**
     * Reinserts the last dismissed reminder at the given position, with the header it took along,
     * or does nothing when the stack is empty. The position comes from the caller, not from the
     * dismissal.
     */
    public void restoreItem(int position) {
        // For [H0, A, H2, B], dismissing B at 3 also removes H2, and restoreItem(3) puts H2 back
        // at 2 and B at 3, which rebuilds the original order. The header goes in first so that
        // position then lies directly below it.
        if (undoStack.size() > 0) {
            if (removedHeader != null) {
                items.add(position - 1, removedHeader);
                notifyItemInserted(position - 1);
                removedHeader = null;
            }
            // Restore the recent deleted element.
            Reminder removedItem = undoStack.pop();
            items.add(position, removedItem);

            // Notify.
            notifyItemInserted(position);
        }
    }

    public void setShowThumbnails(boolean showThumbnails) {
        this.showThumbnails = showThumbnails;
    }

    public void bindTitle(TextView titleTextView, Reminder item, int position) {
        String lblRow = "";
        // A header's title holds the programId it was copied from, so a header copied from an ad
        // row shows its station id; every other header shows the relative air date.
        if ("ads_small".equalsIgnoreCase(item.getProgramTitle())) {
            lblRow = item.getStationId();
        } else {
            lblRow = item.getRelativeAirDate();
        }

        titleTextView.setText(lblRow);
    }

    /**
     * Copies the rows into the adapter's own list, so headers are inserted there and the caller's
     * list keeps its size and order. Clearing the undo stack drops dismissed reminders whose
     * positions belonged to the old list. cutoffTime is taken at load time, so row types compare
     * start times with that moment.
     */
    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        this.undoStack.clear();
        rebuildList();
        cutoffTime = TimeUtils.getCurrentEpochSeconds();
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
        // Only reminder rows (types 0 and 3) can be dismissed; a swipe on a header or ad row
        // leaves the list unchanged.
        if (getItemViewType(position) == 0 || getItemViewType(position) == 3) {
            Reminder removedItem = (Reminder) items.get(position);
            // Save items to the stacks, to re-add it later.
            undoStack.push(removedItem);
            items.remove(position);

            // Update widget position.
            notifyItemRemoved(position);
            // A header left with no reminder beneath it goes as well.
            removedHeader = isHeader(position - 1) && (position == items.size() || isHeader(position))
                    ? (Reminder) items.remove(position - 1) : null;
            // The header's notification comes after the row's, in the same order as the two
            // removals. removedHeader holds only the header from the latest dismissal.
            if (removedHeader != null) {
                notifyItemRemoved(position - 1);
            }

            // The snackbar receives the dismissed row's index, which restoreItem expects back.
            swipeCallback.showUndoSnackbar(position, "Deleted " + removedItem.getProgramTitle());
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false rejects every drag, so rows change only through dismissal and restore.
        return false;
    }

    @Override
    public void bindHeader(View view, int i) {
        // i is a header row found by getHeaderPosition, and its copied date becomes the sticky
        // title.
        Reminder item = (Reminder) this.items.get(i);
        bindTitle((TextView) view.findViewById(R.id.title), item, i);
    }

    @Override
    public int getHeaderPosition(int i) {
        // Walks upward to the nearest header: in [H, A, B, H, C], position 2 gives 0 and position
        // 4 gives 3. The decrement happens only after the check fails, so isHeader is never called
        // with -1 here, and 0 is returned when no header is found.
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

        // The marker checks come before the time check, so header copies, which keep their group's
        // start time, are never typed as reminders.
        Reminder reminder = (Reminder) this.items.get(position);

        if (reminder.getProgramId().equalsIgnoreCase("ads_small"))
            return 1;
        if (reminder.getProgramId().equalsIgnoreCase("header"))
            return 2;

        // Rows that started before the last setItems get type 3 and the older row layout, but they
        // can still be dismissed.
        if (reminder.getStartTime() < cutoffTime) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Binds a header row through the adapter's bindTitle, which gives the same text the sticky
     * decoration draws.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        HeaderViewHolder(View itemView

       ) {
            super(itemView);
            titleView = itemView
                    .findViewById(R.id.title);
        }

        void bind(Reminder item, int position) {
            bindTitle(titleView, item, position);
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {

        LinearLayout adContainer;

        AdViewHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.adView);
        }

        /**
         * The single AdView moves into whichever holder is bound. A View can have only one parent,
         * so it is taken out of its previous parent before addView.
         */
        void bind() {
            if (adView == null) {
                initAdView();
            }

            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            adContainer.removeAllViews();
            adContainer.addView(adView);
        }
    }

    public class ReminderViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchViewHolder

    {
        /**
         * Field initializers run after super(itemView), so itemView is already set here. The same
         * container is returned to the touch helper and tinted on selection.
         */
        private RelativeLayout container =
                itemView.findViewById(R.id.item_container);
        public TextView titleView;
        public TextView subtitleView;
        public TextView countText;
        public TextView primaryText;
        public TextView secondaryText;
        public ImageView thumbnail;

        ReminderViewHolder(View itemView

       ) {
            super(itemView);
            titleView = (TextView) itemView
                    .findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.description);
            primaryText = itemView.findViewById(R.id.primary_text);
            secondaryText = itemView.findViewById(R.id.secondary_text);
            countText = itemView.findViewById(R.id.count);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        }

        @Override
        public void onItemSelected() {
            container.setBackgroundColor(ContextCompat.getColor(context,R.color.bg_selected));
        }

        @Override
        public void onItemClear() {
            container.setBackgroundColor(ContextCompat.getColor(context,R.color.background));
        }

        void bind(Reminder item,
                final int position,
                final ReminderClickListener listener) {
            // The listener receives the row's position now, which a dismissal above it may have
            // moved.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, getBindingAdapterPosition());
                }
            });
            titleView.setText(item.getProgramTitle());
            String subtitle = "";

            // Season 1 with episode 5 gives "S01 E05", season 2 with no episode gives "Season 2",
            // and season 0 gives nothing.
            if (item.getSeason() > 0) {
                if (item.getEpisode() > 0) {
                    subtitle = "S" + String.format(Locale.US, "%02d", item.getSeason()) +
                            " E" + String.format(Locale.US, "%02d", item.getEpisode());
                } else {
                    subtitle = "Season " + item.getSeason();
                }


            }
            // The program subtitle gets a ": " separator only when a season part exists, so "S01
            // E05" with "Pilot" becomes "S01 E05: Pilot", while "Pilot" alone stays "Pilot".
            subtitle += !"".equals(item.getProgramSubtitle()) ? (("".equals(subtitle)) ? "" : ": ") + item.getProgramSubtitle() : "";

            subtitleView.setText(subtitle);
            // Visibility is set on every bind because recycled holders keep the previous row's
            // state; GONE also frees the row's space.
            if (!"".equals(subtitle)) {
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            // Rows whose parentProgramId is not "1" show the time and meridiem in italics, with
            // each span covering its whole string.
            if (!"1".equals(item.getParentProgramId())) {

                SpannableStringBuilder spannableText = new SpannableStringBuilder(item.getStartTimeNoMeridiem());
                SpannableStringBuilder spannableSuffix = new SpannableStringBuilder(item.getStartMeridiem());
                spannableText.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableSuffix.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableSuffix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                primaryText.setText(spannableText, TextView.BufferType.SPANNABLE);
                secondaryText.setText(spannableSuffix, TextView.BufferType.SPANNABLE);

            } else {
                primaryText.setText(item.getStartTimeNoMeridiem());
                secondaryText.setText(item.getStartMeridiem());
            }

            String stationNumber = "";
            // A whole station number prints with at least two digits, so 5.0 becomes "05" and 12.0
            // becomes "12". A fractional one such as 5.1 prints as is, and numbers at or below 0
            // are left out.
            if (item.getStationNumber() > 0) {
                if (item.getStationNumber() % 1 == 0) {
                    stationNumber = String.format(Locale.US, "%02.0f", item.getStationNumber());
                } else {
                    stationNumber = String.valueOf(item.getStationNumber());
                }
            }

            // The number goes in parentheses after the call sign, as the call sign followed by "
            // (05)".
            stationNumber = !"".equals(stationNumber) ? " (" + stationNumber + ")" : "";
            stationNumber = item.getCallSign() + stationNumber;

            countText.setText(stationNumber);
            if (!"".equals(stationNumber)) {
                countText.setVisibility(View.VISIBLE);
            } else {
                countText.setVisibility(View.GONE);
            }

            RequestBuilder<Drawable> requestBuilder;

            // The built URL loads only when thumbnails are on and both image parts are set;
            // otherwise the placeholder drawable goes through the same request, which replaces the
            // recycled view's previous image.
            if (showThumbnails && (!"".equals(item.getShowImgDir()) && !"".equals(item.getShowImgName()))) {
                String url = ServiceUrls.buildUrl(ServiceURL.THUMB_RESOURCE_URL, context) +  item.getShowImgDir() + "/thumb150x200_"+item.getShowImgName();
                requestBuilder = Glide.with(context).load(url);
            } else {
                requestBuilder = Glide.with(context).load(placeholder);
            }
            // Failed loads fall back to the same poster resource. The cross-fade comes from
            // imageOptions, while requestOptions adds resource disk caching, dontAnimate and
            // fitCenter.
            requestBuilder.apply(requestOptions).transition(
                    DrawableTransitionOptions.withCrossFade(imageOptions)).error(R.drawable.no_series_poster_sm).into(thumbnail);
        }

        @Override
        public View getItemView() {
            return container;
        }
    }
}
