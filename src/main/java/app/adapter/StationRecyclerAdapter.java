/*
 * Binds Station objects from a shared list into rows with a logo, a channel-and-name label, a call
 * sign and two checkboxes. The list is changed in place: checkbox clicks, swipes, activateStation
 * and drag moves all change Station objects or their order. Every change to the active flag calls
 * stationStore.countSelectedAsync with the whole list. Drags start from a touch on a row's drag
 * handle through dragListener, which also shows the undo snackbar after a swipe. isReordered and
 * getStations let callers read back the edited order.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.R;

import app.data.ServiceUrls;
import app.guide.CustomLineupViewModel;

import app.touch.AdapterEventListener;
import app.touch.ItemTouchAdapter;
import app.touch.ItemTouchViewHolder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Backs an editable lineup. Rows can be dragged to reorder and swiped to deactivate. They also
 * toggle the active and favourite flags. Edits mark the station changed, and active edits ask
 * stationStore to recount.
 */
public class StationRecyclerAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    private Context context;

    /**
     * Starts drags when a handle is touched and shows the undo message after a swipe.
     */
    private final AdapterEventListener dragListener;
    CustomLineupViewModel stationStore;

    /**
     * Glide options are built once in the constructor: resource disk caching, no animation and
     * fit-centre, plus a cross-fade applied on each load.
     */
    RequestOptions requestOptions = null;
    DrawableCrossFadeFactory imageOptions = null;

    /**
     * This list is shared with the caller and not copied, so swaps and flag edits show in what
     * getStations returns.
     */
    private List stations;

    private Drawable placeholder;
    /**
     * Becomes true on the first move between different positions and is never reset here.
     */
    private boolean reordered = false;
    private int layoutId;

    public StationRecyclerAdapter(Context context, int layoutId, List stations, AdapterEventListener dragListener, CustomLineupViewModel stationStore ) {

        this.context = context;
        this.layoutId = layoutId;
        this.stations = stations;
        this.dragListener = dragListener;
        this.stationStore = stationStore;

        placeholder = ContextCompat.getDrawable(context, R.drawable.station_placeholder);

        requestOptions = new RequestOptions();
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .fitCenter();

        imageOptions = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        StationItemHolder itemHolder = (StationItemHolder) viewHolder;
        bindItem(itemHolder, position);
    }


    public List getStations() {
        return stations;
    }


    public boolean isReordered() {
        return reordered;
    }
    /**
     * Looks up the Station at the position and fills the holder, so the row's checkboxes and
     * listeners then work on that Station.
     */
    public void bindItem(StationItemHolder holder, int position) {
        Station station = (Station) stations.get(position);
        holder.bindStation(station);
    }

    @Override
    public StationItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the layout id given to the constructor, so this adapter serves whichever row
        // layout the caller picks.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new StationItemHolder(context, view);
    }


    /**
     * Marks the station at this position as active and changed, redraws that row and recounts
     * selections.
     */
    public void activateStation(int to) {
        ((Station)this.stations.get(to)).setStationActive(1);
        ((Station)this.stations.get(to)).setEdited(true);
        notifyItemChanged(to);
        stationStore.countSelectedAsync(stations);
    }

    /**
     * Only swaps the list reference, and no change notification is sent here. Later edits go to
     * the new list.
     */
    public void setStations(List stations) {
        this.stations = stations;
    }

    /**
     * Holds one row's views. Checkbox listeners are attached once here and reach the current
     * Station through tags that bindStation refreshes.
     */
    public class StationItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchViewHolder {
        ImageView logoView, dragHandle;
        TextView nameView;
        TextView callSignView;
        CheckBox favoriteBox;
        CheckBox secondaryBox;
        private RelativeLayout rootLayout;
        private Context context;

        public StationItemHolder(Context context, View view) {
            super(view);

            this.context = context;
            rootLayout = (RelativeLayout) view.findViewById(R.id.row_layout);
            logoView = (ImageView) view.findViewById(R.id.stationlogo);
            nameView = (TextView) view.findViewById(R.id.stationname);
            callSignView = (TextView) view.findViewById(R.id.callsign);

            favoriteBox = (CheckBox) view.findViewById(R.id.favoritecheckbox);
            // favoriteBox drives the active flag, not the favourite flag, and each click recounts
            // the selection.
            favoriteBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Station thisStation = (Station) favoriteBox.getTag();
                    thisStation.setStationActive(((CheckBox) v).isChecked() ? 1 : 0);
                    thisStation.setEdited(true);
                    stationStore.countSelectedAsync(stations);
                }
            });
            // Unlike the active box, this does not trigger a recount.
            secondaryBox = (CheckBox) view.findViewById(R.id.secondarycheckbox);
            secondaryBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Station thisStation = (Station) secondaryBox.getTag();
                    thisStation.setStationFavorite(((CheckBox) v).isChecked() ? 1 : 0);
                    thisStation.setEdited(true);

                }
            });
            dragHandle = (ImageView) view.findViewById(R.id.dragHandle);
            view.setOnClickListener(this);
        }


        /**
         * Drag highlight; onItemClear sets the normal row colour back.
         */
        @Override
        public void onItemSelected() {
            rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.drag_row_selected));
        }

        void bindStation(Station station) {

            favoriteBox.setTag(station);
            secondaryBox.setTag(station);
            RequestBuilder builder = null ;

            // A non-empty image name loads from the station resource URL plus
            // "<stationId>/<imageName>". Otherwise the placeholder drawable goes through the same
            // Glide options.
            if(station.getStationImgName() != null && !"".equals(station.getStationImgName())){
                String url = ServiceUrls.buildUrl(ServiceURL.STATION_RESOURCE_URL, this.context) + station.getStationId()+"/"+station.getStationImgName();
                 builder = Glide.with(context).load(url);
            } else {
                 builder = Glide.with(context).load(placeholder);
            }

            builder.apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(imageOptions))
                    .into(logoView);
            String channel ="";
            // Whole channel numbers are zero-padded to three digits, and fractional ones are
            // printed as they are. For example, 7 gives "007 - Name" and 12.5 gives "12.5 - Name",
            // while 0 or less shows the name alone.
            if(station.getStationNumber()>0) {
                if(station.getStationNumber()%1==0) {
                    channel = String.format(Locale.US,"%03.0f", station.getStationNumber());
                } else {
                    channel = String.valueOf(station.getStationNumber());
                }
            }
            String name = "";
            if(!"".equals(channel)) {
                name += channel +" - " ;
            }

            name += station.getStationFullName();
            nameView.setText(name);

            callSignView.setText(station.getCallSign());

            favoriteBox.setChecked(station.getStationActive()==1);
            secondaryBox.setChecked(station.getStationFavorite()==1);
            // The listener is set again on each bind. Returning false after ACTION_DOWN lets the
            // touch go on past the handle once the drag has started.
            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        dragListener.startDrag(StationItemHolder.this);
                    }
                    return false;
                }
            });

        }


        @Override
        public void onItemClear() {
            rootLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.list_row_normal));

        }


        @Override
        public void onClick(View v) {

        }

        /**
         * Returns the root layout, the same view that onItemSelected and onItemClear recolour.
         */
        @Override  public View getItemView(){return rootLayout;}
    }



    /**
     * A swipe does not remove the row. It clears the active flag, keeps the position, logs the
     * change and recounts.
     */
    @Override
    public void onItemDismiss(int position) {
        Station item = (Station) stations.get(position);
        item.setStationActive(0);
        item.setEdited(true);
        notifyItemChanged(position);
        dragListener.showUndoSnackbar(position, "DEACTIVATED "+item.getCallSign());
        stationStore.countSelectedAsync(stations);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // Swaps only the two positions given, and notifyItemMoved keeps the row animation in step
        // with the list. Returning true reports the move as accepted.
        Collections.swap(stations, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        if(fromPosition!=toPosition && !reordered){
            reordered=true;
        }
        return true;
    }


    @Override
    public int getItemCount() {
        return stations.size();
    }



}
