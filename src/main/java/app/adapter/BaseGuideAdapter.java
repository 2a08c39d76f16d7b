/*
 * Gives the station list screen one type for either guide layout: a RecyclerView adapter that a
 * text filter can narrow. It adds hooks to swap the stations, set the empty-row text, control the
 * banner ad and reset the reference time. Row clicks reach the screen through
 * OnStationClickListener.
 */
package app.adapter;

import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.solnelix.models.Station;

import java.util.List;

/**
 * What the station list screen needs from either guide layout (GuideAdapter or CompactGuideAdapter).
 */
public abstract class BaseGuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    public interface OnStationClickListener {
        void onStationClick(Station item, int position);
    }

    /** Replaces the stations shown; the caller notifies. */
    public abstract void updateStations(List stations);

    /** Text shown in rows of stations without programs. */
    public abstract void setEmptyMessage(String message);

    public abstract void showAd();

    public abstract void hideAd();

    /** Reloads the banner when it is old enough. */
    public abstract void refreshAd();

    /** Takes the current time as the reference for progress and highlights. */
    public abstract void markRefreshed();
}
