/*
 * Shows one row per season with a watched checkbox, a watched/total count and a progress bar, all
 * computed on each bind from the season's episodes. Checking or unchecking a row marks every
 * episode of that season watched or unwatched, saves them through ReminderDao and redraws the
 * list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data2.ReminderDao;

import com.solnelix.models.Episode;
import com.solnelix.models.Season;
import com.solnelix.tvlistings.R;

import java.util.List;

public class SeasonListAdapter extends ArrayAdapter {

    private Context context;
    /**
     * The same list is handed to ArrayAdapter, and checkbox clicks change its episodes in place.
     */
    private List seasons;


    public SeasonListAdapter(Context context, List seasons) {
        super(context, R.layout.layout_season_listitem, seasons);
        this.context = context;
        this.seasons = seasons;
    }

    static class SeasonViewHolder {
        public CheckBox checkBox;
        public TextView titleView, countView;

        public ProgressBar progressBar;
    }

    @Override
    public int getCount() {
        return seasons.size();
    }

    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int progress = 0;
        String count = "";
        String title = "";

        final Season season = (Season) seasons.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (view == null) {
             view = inflater.inflate(R.layout.layout_season_listitem, parent, false); // view lookup cache stored in tag

            final SeasonViewHolder holder = new SeasonViewHolder();
            holder.checkBox = (CheckBox) view.findViewById(R.id.favoritecheckbox);
            // The listener is set once per inflated row and finds its season through the checkbox
            // tag, which each bind updates. A recycled row therefore acts on the season it now
            // shows.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Season thisSeason = (Season)holder.checkBox.getTag();
                    for(Episode episode : thisSeason.getEpisodes() ) {
                        episode.setWatched(((CheckBox) v).isChecked());
                    }

                    // The database is opened, written and closed within the click.
                    // notifyDataSetChanged then rebinds the rows so counts and progress show the
                    // new state.
                    final ReminderDao db = new ReminderDao(context);
                    db.openDatabase();
                    db.saveEpisodes(thisSeason.getEpisodes());
                    db.closeDatabase();

                    notifyDataSetChanged();
                }

            });
            holder.titleView = (TextView)view.findViewById(R.id.seasontitle);
            holder.countView = (TextView) view.findViewById(R.id.episodecount);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            view.setTag(holder);
        }



        SeasonViewHolder viewHolder = (SeasonViewHolder)view.getTag() ;
        viewHolder.checkBox.setTag(season);
        int watchedCount = 0;
        for(Episode episode : season.getEpisodes()  ) {
            if (episode.isWatched()) {
                watchedCount++;
            }
        }

        // Example: 3 of 10 watched gives 30 and "3/10". An empty season yields 0/0.0, which is
        // NaN, and casting NaN to int gives 0.
        progress = (int)(watchedCount /((double)season.getEpisodes().size())*100);
        count = watchedCount+"/"+season.getEpisodes().size();


        title = "Season "+season.getSeasonNumber();

        // The box is checked when any episode is watched, so a partly watched season also shows as
        // checked.
        viewHolder.checkBox.setChecked(watchedCount>0 ? true:false );
        viewHolder.titleView.setText(title);


        viewHolder.countView.setText(count);
        viewHolder.progressBar.setProgress(progress);

        return view;


    }
}
