/*
 * Shows stations in a plain list view with a logo, a numbered call sign, full name and an active
 * checkbox. Ticking the checkbox changes only the Station object held in the list, and locked
 * stations have their checkbox disabled. Logos load through Glide from the station resource URL,
 * or use the default icon when there is no image name or the load fails.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.ServiceUrls;
import com.solnelix.R;
import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Station;

import java.util.List;
import java.util.Locale;

public class StationListAdapter extends ArrayAdapter {
    private Context context;
    private List stations;
    com.bumptech.glide.request.RequestOptions requestOptions = null;
    com.bumptech.glide.request.transition.DrawableCrossFadeFactory transformOptions = null;
    private Drawable placeholder;

    public StationListAdapter(Context ctx, List stations) {
        super(ctx, R.layout.layout_station_listitem, stations);
        this.context = ctx;
        this.stations = stations;
        this.placeholder = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_station_default);
        this.requestOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .dontAnimate().fitCenter();
        this.transformOptions =
                new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder()
                        .setCrossFadeEnabled(true)
                        .build();
    }

    /**
     * Empties and refills the same list object the ArrayAdapter holds, so the adapter's own list
     * stays in step; the caller must still notify the list view.
     */
    public void replaceStations(List s) {
        this.stations.clear();
        this.stations.addAll(s);
    }
    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StationListViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Station st = (Station)stations.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_station_listitem, parent, false);
            final StationListViewHolder newHolder = new StationListViewHolder();
            newHolder.thumbnail = (ImageView)convertView.findViewById(R.id.imageView);
            newHolder.titleView = (TextView)convertView.findViewById(R.id.stationTitleView);
            newHolder.subtitleView = (TextView) convertView.findViewById(R.id.subtitleView);
            newHolder.checkBox =  (CheckBox)convertView.findViewById(R.id.checkBox);
            // This only updates the in-memory Station found in the tag; nothing is saved here.
            newHolder.checkBox.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Station s = (Station) newHolder.checkBox.getTag();
                    s.setStationActive(((CheckBox) view).isChecked() ? 1:0);
                }
            });
            convertView.setTag(newHolder);
            // The tag is set again for every row just below, so both new and recycled rows point
            // at the current station.
            newHolder.checkBox.setTag(st);
        }
        holder = (StationListViewHolder) convertView.getTag();
        holder.checkBox.setTag(st);
        String url = "";
        com.bumptech.glide.RequestBuilder<Drawable> img;
        if(st.getStationImgName() != null && !"".equals(st.getStationImgName())) {
            url = ServiceUrls.buildUrl(ServiceURL.STATION_RESOURCE_URL, this.context) + st.getStationId() + "/" + st.getStationImgName();
            img = com.bumptech.glide.Glide.with(context).load(url);
        } else {
            img = com.bumptech.glide.Glide.with(context).load(placeholder);
        }

        // The error drawable shows the default icon when the logo URL fails to load.
        img.apply(requestOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(transformOptions)).error(R.drawable.ic_station_default).into(holder.thumbnail);

        String number = "";
        // Whole numbers are padded to three digits, so 7.0 gives "007"; others always show one
        // decimal, so 7.25 becomes "7.3".
        if((st.getStationNumber() % 1) == 0) {
            number = String.format(Locale.US, "%03.0f", st.getStationNumber());
        } else {
            number = String.format(Locale.US, "%03.1f", st.getStationNumber());
        }
        // A number of zero or below shows only the call sign, without a prefix.
        if(st.getStationNumber() > 0) number += " - ";
        else number = "";

        holder.titleView.setText(number + st.getCallSign());
        holder.subtitleView.setText(st.getStationFullName());
        holder.checkBox.setChecked(st.getStationActive() == 1 ? true : false);
        // Both states are set explicitly because a recycled row may still be disabled from a
        // locked station it showed earlier.
        if(st.isLocked()) {
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setEnabled(true);
        }
        return convertView;
    }

    static class StationListViewHolder {
        public ImageView thumbnail;
        public TextView titleView;
        public TextView subtitleView;
        public CheckBox checkBox;
    }
}
