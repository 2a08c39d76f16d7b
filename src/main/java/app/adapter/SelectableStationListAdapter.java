/*
 * Binds Station objects to checkable rows. Each row shows a logo loaded with Glide, a "channel -
 * name" line, the call sign, and a checkbox that both shows and sets the station's active flag.
 * The constructor builds the Glide options once and every bind reuses them. getView recycles rows
 * through a view holder kept in the row tag, and the checkbox tag holds the station now shown, so
 * the one click listener per row writes to the right object. getCount, getItem and getView all
 * read the stations field, so setStations changes what later binds show.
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

import androidx.core.content.ContextCompat;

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

import java.util.List;
import java.util.Locale;

/**
 * Rows show the station logo, an optional "channel - name" line, the call sign and a checkbox
 * for the station's active flag.
 */
public class SelectableStationListAdapter extends ArrayAdapter  {

    private Context context;
    private Drawable placeholder;

    /**
     * Built once in the constructor and applied to every logo request: disk caching of the decoded
     * resource only, no Glide animation, and fit-center scaling.
     */
    RequestOptions requestOptions = null;
    /**
     * Cross-fade factory passed to each request's transition, so a loaded logo fades in over what
     * the view held before.
     */
    DrawableCrossFadeFactory imageOptions = null;

    /**
     * The list the rows read. The superclass keeps the list given to the constructor, so after
     * setStations the two can differ.
     */
    private List stations;

    public List getStations() {
        return stations;
    }

    /**
     * Only this field changes, so getItem is overridden to read it as the rows do.
     */
    public void setStations(List stations) {
        this.stations = stations;
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }


    public SelectableStationListAdapter(Context context, List stations) {
        super(context, R.layout.layout_station_selectable_listitem, stations);

        this.context = context;
        this.stations = stations;

        // Used as the load source for stations without a logo name.
        placeholder = ContextCompat.getDrawable(context, R.drawable.station_placeholder);
        requestOptions = new RequestOptions();
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .fitCenter();

        imageOptions = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();



    }

    static class StationViewHolder {
        public ImageView logoView;
        public TextView nameView;
        public TextView callSignView;
        public CheckBox favoriteBox;
    }

    @Override
    public int getCount() {
        // Counts the field, so after setStations the count matches what getItem and getView read.
        return stations.size();
    }

    public View getView(int position, View view, ViewGroup parent) {


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Check if an existing view is being reused, otherwise inflate the view

        StationViewHolder viewHolder;// view lookup cache stored in tag

        // Read by position from the field, the same list getCount sizes.
        final Station station = (Station) stations.get(position);
        
        if (view == null) {
            // A null view means nothing can be recycled, so the row is built and its holder is
            // made once here.
            view = inflater.inflate(R.layout.layout_station_selectable_listitem, parent, false); // view lookup cache stored in tag

            viewHolder = new StationViewHolder();
            viewHolder.logoView = (ImageView) view.findViewById(R.id.stationlogo);
            viewHolder.nameView = (TextView) view.findViewById(R.id.stationname);
            viewHolder.callSignView = (TextView) view.findViewById(R.id.callsign);
            viewHolder.favoriteBox = (CheckBox) view.findViewById(R.id.favoritecheckbox);
            // Changing the box only updates the Station object in memory; nothing is saved
            // here.
            viewHolder.favoriteBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The station comes from the checkbox tag, not a captured variable, because
                    // this listener stays with the row while it is rebound to other positions.
                    Station thisStation = (Station)viewHolder.favoriteBox.getTag();
                    // Checked stores 1 and unchecked stores 0, the same encoding the bind below
                    // reads back.
                    thisStation.setStationActive(((CheckBox) v).isChecked()?1:0);


                }
            });

            view.setTag(viewHolder);
            viewHolder.favoriteBox.setTag(station);
        }else {

            // A recycled row already has its holder and listener, so only the data is rebound
            // below.
            viewHolder = (StationViewHolder) view.getTag();
        }




        RequestBuilder builder = null;

        // Reassigned on every bind so the listener set at inflation acts on the station now shown
        // in this row.
        viewHolder.favoriteBox.setTag(station);

        // The logo URL is the built base URL + station id + "/" + logo file. Stations without a
        // logo load the placeholder through the same request, so a recycled row never keeps a
        // previous logo.
        if(station.getStationImgName() != null && !"".equals(station.getStationImgName())){
            // With a base ending in "logos/", station id 42 and image "a.png", the URL is base +
            // "42/a.png".
            String url = ServiceUrls.buildUrl(ServiceURL.STATION_RESOURCE_URL, this.context) + station.getStationId()+"/"+station.getStationImgName();
            builder = Glide.with(context).load(url);
        } else {
            // A URL that fails to load also ends on station_placeholder, through the error
            // drawable set on the request.
            builder = Glide.with(context).load(placeholder);
        }

        ((RequestBuilder) builder.apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(imageOptions))
            .error(R.drawable.station_placeholder))
            .into(viewHolder.logoView);


        String channel ="";

        // The channel number is fractional-typed. Whole numbers are zero-padded to three digits: 7
        // becomes "007". Fractional ones keep one decimal: 7.1 stays "7.1", 12.5 stays "12.5".
        // Zero or negative numbers add no prefix.
        if(station.getStationNumber()>0) {
            // A remainder of 0 from % 1 marks a whole number, which selects the three-digit
            // pattern with no decimals.
            if(station.getStationNumber()%1==0) {
                channel = String.format(Locale.US,"%03.0f", station.getStationNumber());
            } else {
                channel = String.format(Locale.US,"%03.1f", station.getStationNumber());
            }
        }
        String name = "";
        // Tested again so that the " - " separator appears only when a channel prefix was built.
        // For example, number 7 and full name "News" give "007 - News".
        if(station.getStationNumber()>0) {
            name += channel +" - " ;
        }

        name += station.getStationFullName();
        viewHolder.nameView.setText(name);

        viewHolder.callSignView.setText(station.getCallSign());

        // setChecked does not fire the OnClickListener, so binding a row never writes back to the
        // station. Only a user tap does.
        viewHolder.favoriteBox.setChecked(station.getStationActive()==1);


        return view;


    }
}
