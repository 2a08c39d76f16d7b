/*
 * Lists station search results. Each row has a logo, the call sign, a "Title: " line, and either
 * an add button or an already-in-lineup button, chosen by isInLineup. Rows are recycled through a
 * holder kept in the row tag. Both buttons carry the bound station in their tags, and the
 * listeners attached at inflation read it from there. Add opens AddChannelNumberDialog for that
 * station, and the other button shows a toast. setStations refills the shared list in place.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnelix.R;
import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Station;

import java.util.List;

import app.dialogs.AddChannelNumberDialog;
import app.data.ServiceUrls;

public class StationSearchAdapter extends ArrayAdapter {
    /**
     * Inflates rows, loads images and shows toasts. showAddDialog also casts it to an activity to
     * host the dialog.
     */
    private Context context;
    private List<Station> stations;
    com.bumptech.glide.request.RequestOptions requestOptions = null;
    com.bumptech.glide.request.transition.DrawableCrossFadeFactory imageOptions = null;
    private Drawable placeholder;

    static class StationViewHolder {
        public ImageView logoView;
        public TextView nameView;
        public TextView titleView;
        public ImageButton addButton;
        public ImageButton existsButton;
    }
    /**
     * objects is a raw List kept as List<Station>. getView reads each element as a Station, so it
     * must hold only Stations.
     */
    public StationSearchAdapter(Context context, List objects) {
        super(context, R.layout.station_list_item2, objects);
        this.context = context;
        this.stations = objects;
        // Loaded once; it is the load source for stations without a logo, and ic_default_tv is
        // also the error drawable.
        placeholder = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_default_tv);
        this.requestOptions = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .fitCenter();
        this.imageOptions = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
    }

    public void setStations(List<Station> stations) {
        // This is the list given to the constructor and the superclass, so both see the change.
        // Passing that same list empties it. Nothing here tells the view to redraw.
        this.stations.clear();
        this.stations.addAll(stations);
    }
    public void showAddDialog(final Station station) {
        // Show the AddChannelNumberDialog
        AddChannelNumberDialog addNumDialog = new AddChannelNumberDialog();
        Bundle bundle = new Bundle();
        // Putting the station in the arguments, not a field, lets the fragment keep it when it is
        // recreated.
        bundle.putSerializable("DIALOG_STATION_OBJECT",  station);
        addNumDialog.setArguments(bundle);
        // Not cancelable: a back press or a tap outside does not dismiss the dialog.
        addNumDialog.setCancelable(false);
        // context must be an AppCompatActivity, or this cast throws ClassCastException.
        addNumDialog.show(((androidx.appcompat.app.AppCompatActivity)this.context).getSupportFragmentManager(), "AddStationDialogFragment");
    }
    @Override
    public int getCount() {
        // Reads the same list that setStations refills, so the count follows it.
        return this.stations.size();
    }

    @Override
    public View getView(final int position, View grid, ViewGroup parent) {
        View row = grid;
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read before inflation so that a newly built row can be tagged with it at once.
        final Station currentStation = this.stations.get(position);

        if (row==null) {
            row = inflator.inflate(R.layout.station_list_item2, parent, false);
            final StationViewHolder holder = new StationViewHolder();
            holder.logoView = (ImageView) row.findViewById(R.id.station_logo);
            holder.nameView = (TextView) row.findViewById(R.id.station_name);
            holder.titleView = (TextView) row.findViewById(R.id.station_title);
            holder.addButton = (ImageButton) row.findViewById(R.id.station_add_inactive_btn);
            // The listener is attached once, when the row is built, so it reads the station from
            // the button tag. Each getView call sets that tag to the current position's station.
            holder.addButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag gives the station bound to this row at the time of the tap,
                            // not the one from when the row was built.
                            final Station sta = (Station) holder.addButton.getTag();
                            // The buttons flip at once, before the dialog closes. The next getView
                            // sets them again from isInLineup.
                            holder.addButton.setVisibility(View.GONE);
                            holder.existsButton.setVisibility(View.VISIBLE);
                            showAddDialog(sta);
                        }
                    }
            );
            // Assigned before the row is returned, so the add listener never sees it unset.
            holder.existsButton = (ImageButton) row.findViewById(R.id.station_exists_btn);
            holder.existsButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Station sta = (Station) holder.existsButton.getTag();
                            // The message names the station by its call sign.
                            Toast.makeText(context, sta.getCallSign()+" already exists on your lineup!", Toast.LENGTH_LONG).show();
                        }
                    }
            );
            row.setTag(holder);
            holder.addButton.setTag(currentStation);
            holder.existsButton.setTag(currentStation);
        }
        // Taken from the tag in both paths, so the code below treats new and recycled rows the
        // same.
        final StationViewHolder holder = (StationViewHolder) row.getTag();

        // Rows are reused for other positions, so the tags are set on every call, not only when
        // the row is built.
        holder.addButton.setTag(currentStation);
        holder.existsButton.setTag(currentStation);

        com.bumptech.glide.RequestBuilder<Drawable> rb;
        // A null or empty logo name loads the placeholder.
        if (currentStation.getStationImgName() == null || "".equals(currentStation.getStationImgName())) {
            rb = com.bumptech.glide.Glide.with(context).load(placeholder);
        } else {
            StringBuilder imageURL = new StringBuilder();
            imageURL.append(ServiceUrls.buildUrl(ServiceURL.STATION_RESOURCE_URL, context));
            // This path uses the station's image directory, not its id. With directory "d" and
            // name "x.png" the URL is base + "logos/" + "d/x.png".
            imageURL.append(currentStation.getStationImgDir());
            imageURL.append("/");
            imageURL.append(currentStation.getStationImgName());
            rb = com.bumptech.glide.Glide.with(context).load(imageURL.toString());
        }
        // All requests share the constructor's options. A failed load shows ic_default_tv.
        rb.apply(requestOptions)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(imageOptions))
                .error(R.drawable.ic_default_tv)
                .into(holder.logoView);
        holder.nameView.setText(currentStation.getCallSign());
        // Prefixes the full name with "Title: ". The call sign goes in the name view above.
        holder.titleView.setText("Title: " + currentStation.getStationFullName());
        // Setting both visibilities on every bind undoes a flip left by an earlier tap on a
        // recycled row.
        if (currentStation.isInLineup()) {
            holder.addButton.setVisibility(View.GONE);
            holder.existsButton.setVisibility(View.VISIBLE);
        } else {
            holder.addButton.setVisibility(View.VISIBLE);
            holder.existsButton.setVisibility(View.GONE);
        }

        return row;
    }


}
