/*
 * Backs a RecyclerView of editable stations that supports drag reordering, swipe deletion with
 * undo, toggling each station active and opening an edit dialog. Deleted stations go onto a stack
 * so undo restores the latest one first, and a flag records whether the order changed. After a
 * deletion, an undo or a checkbox toggle, the adapter asks CustomLineupViewModel to recount the
 * selected stations. Each row loads its station logo with Glide, or the default icon when no image
 * name is set.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ServiceUrls;
import app.dialogs.EditStationDialog;
import app.guide.CustomLineupViewModel;
import app.touch.AdapterEventListener;
import app.touch.ItemTouchAdapter;
import app.touch.ItemTouchViewHolder;
import com.solnelix.R;
import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Station;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationViewHolder> implements ItemTouchAdapter {
    private Context context;
    private int layoutId;
    private List<Station> stations;
    /**
     * Receives undo-snackbar requests after a swipe and drag-start requests from a row's drag
     * handle.
     */
    private final AdapterEventListener listener;
    com.bumptech.glide.request.RequestOptions requestOptions = null;
    com.bumptech.glide.request.transition.DrawableCrossFadeFactory transformOptions = null;
    private Drawable placeholder;
    /**
     * Stations removed by swipe, most recent on top; undoDelete pops from here and setStations
     * empties it.
     */
    private ArrayDeque<Station> deletedStack = new ArrayDeque<Station>();
    /**
     * Set by the first move that shifts a station; nothing in this adapter clears it.
     */
    private boolean changed = false;
    /**
     * Called with the current list after each deletion, undo or checkbox change so the selected
     * count is recomputed.
     */
    CustomLineupViewModel saveCallback;

    public StationAdapter(Context context, int layoutId, List<Station> stations, AdapterEventListener listener, CustomLineupViewModel  callback) {
        this.context = context;
        this.layoutId = layoutId;
        this.stations = stations;
        this.listener = listener;
        this.saveCallback = callback;
        this.placeholder = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_station_default);
        // Logos are cached on disk as decoded resources and fitted inside the image view; the
        // cross-fade factory is built once and reused by every bind.
        requestOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .dontAnimate().fitCenter();
        transformOptions =
                new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder()
                        .setCrossFadeEnabled(true)
                        .build();
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {
        bindStationHolder(holder, position);
    }

    /**
     * Adds at the top without notifying the RecyclerView, so the caller must refresh the view.
     */
    public void addStation(Station st) {
        stations.add(0, st);
    }

    public List<Station> getStations() {
        return this.stations;
    }

    public ArrayDeque<Station> getDeletedStack() {
        return this.deletedStack;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public void bindStationHolder(StationViewHolder holder, int position) {
        holder.bind(stations.get(position));
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new StationViewHolder(this.context, v);
    }

    /**
     * Restores the most recently deleted station at the given index, usually where it was removed;
     * with an empty stack nothing happens.
     */
    public void undoDelete(int index) {
        if(deletedStack.size() > 0) {
            Station st = deletedStack.pop();
            stations.add(index, st);
            notifyItemInserted(index);
            saveCallback.countSelectedAsync(stations);
        }
    }

    /**
     * Replaces the list and drops pending undos, since they refer to the old list; the
     * RecyclerView is not notified here.
     */
    public void setStations(List<Station> s) {
        this.stations = s;
        deletedStack.clear();
    }

    /**
     * The context must be an AppCompatActivity, since the dialog is shown through its support
     * fragment manager.
     */
    public void showStationInfo(Station st) {
        EditStationDialog dialogFragment = new EditStationDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("DIALOG_STATION_OBJECT", st);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(((androidx.appcompat.app.AppCompatActivity)context).getSupportFragmentManager(), "StationInfoDialogFragment");
    }

    @Override
    public void onItemDismiss(int position) {
        Station st = stations.get(position);
        this.deletedStack.push(st);
        stations.remove(position);
        notifyItemRemoved(position);
        listener.showUndoSnackbar(position, "DELETED " + st.getCallSign());
        saveCallback.countSelectedAsync(stations);
    }

    /*
     * Swap the two items and remember that the order was changed
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(stations, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // Each drag step swaps neighbours, so a long drag is a series of moves; returning true
        // tells the touch helper the move was accepted.
        if(fromPosition != toPosition && this.changed == false) {
            this.changed = true;
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return this.stations.size();
    }

    /**
     * Not static, because its listeners use the adapter's list, callback, listener and dialog
     * method.
     */
    public class StationViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, ItemTouchViewHolder {
        private Context context;
        private RelativeLayout itemContainer;
        ImageView imageView;
        TextView titleView;
        TextView subtitleView;
        CheckBox checkBox;
        ImageButton menuButton;
        ImageView dragHandle;

        public StationViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            itemContainer = (RelativeLayout) itemView.findViewById(R.id.stationPanel);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            titleView = (TextView) itemView.findViewById(R.id.stationTitleView);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitleView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);

            // Created once per holder, so the station to change is read from the tag set in bind,
            // not from a captured position.
            checkBox.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Station s = (Station) checkBox.getTag();
                    s.setStationActive(((CheckBox) view).isChecked() ? 1:0);
                    s.setEdited(true);
                    // The station is marked edited so its active flag is known to have changed,
                    // then the selected count is refreshed.
                    saveCallback.countSelectedAsync(stations);
                }
            });

            menuButton = (ImageButton) itemView.findViewById(R.id.menuButton);
            menuButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Station st = (Station)menuButton.getTag();
                    showStationInfo(st);
                }
            });
            dragHandle = (ImageView) itemView.findViewById(R.id.dragHandle);
            itemView.setOnClickListener(this);
        }

        /**
         * Highlights the row while it is being dragged or swiped; onItemClear restores the normal
         * colour.
         */
        @Override
        public void onItemSelected() {
            this.itemContainer.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorLightSelected));
        }

        void bind(Station st) {
            checkBox.setTag(st);
            menuButton.setTag(st);
            String url = "";
            com.bumptech.glide.RequestBuilder<Drawable> img;
            if(st.getStationImgName() != null && !"".equals(st.getStationImgName())) {
                // Logo URL is the service's station resource base, then the station id, a slash
                // and the image name.
                url = ServiceUrls.buildUrl(ServiceURL.STATION_RESOURCE_URL, context) + st.getStationId() + "/" + st.getStationImgName();
                img = com.bumptech.glide.Glide.with(context).load(url);
            } else {
                img = com.bumptech.glide.Glide.with(context).load(placeholder);
            }

            img.apply(requestOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(transformOptions)).into(imageView);
            String number = "";
            // A whole channel number is zero-padded to three digits, so 7.0 becomes "007".
            if((st.getStationNumber() % 1) == 0) {
                number = String.format(Locale.US, "%03.0f", st.getStationNumber());
            } else {
                try {
                    // Counts the digits after the decimal point in the number's string form to
                    // choose between one and two decimals.
                    String[] split = String.valueOf(st.getStationNumber()).split("\\.");
                    if (split[1].length() > 1) {
                        // Two or more fractional digits use two decimals, so 7.25 shows "7.25";
                        // one digit uses one decimal, so 7.1 shows "7.1".
                        number = String.format(Locale.US, "%04.2f", st.getStationNumber());
                    } else {
                        number = String.format(Locale.US, "%03.1f", st.getStationNumber());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    number = String.format(Locale.US, "%03.1f", st.getStationNumber());
                }
            }
            // A number of zero or below shows no number prefix, only the call sign.
            if(st.getStationNumber() > 0) number += " - ";
            else number = "";

            titleView.setText(number + st.getCallSign());
            subtitleView.setText(st.getStationFullName());
            checkBox.setChecked( st.getStationActive() == 1 ? true : false);

            // Pressing the drag handle starts a drag through the listener at once, without waiting
            // for a long press.
            this.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.startDrag(StationViewHolder.this);
                    }
                    // Returning false leaves the touch event unconsumed, so other handlers still
                    // receive it.
                    return false;
                }
            });
        }

        @Override
        public void onItemClear() {
            this.itemContainer.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorLightPrimary));
        }

        @Override
        public View getItemView() {
            return this.itemContainer;
        }

        /**
         * Row taps are routed here but do nothing; the checkbox and menu button have their own
         * listeners.
         */
        @Override
        public void onClick(View v) {

        }
    }
}
