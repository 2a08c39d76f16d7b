/*
 * Binds Episode objects to list rows showing a title, a two-digit episode number, an optional
 * subtitle and a watched checkbox. Ticking the checkbox writes the episode's new watched state
 * through ReminderDao straight away. Rows are recycled, so the Episode shown is stored as the
 * checkbox tag on each bind, and the click listener set once at inflation reads that tag instead
 * of capturing a position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.data2.ReminderDao;
import com.solnelix.R;
import com.solnelix.models.Episode;

import java.util.List;
import java.util.Locale;

public class EpisodeAdapter extends ArrayAdapter {
    private Context context;
    private List episodes;

    public EpisodeAdapter(Context ctx, List episodes) {
        super(ctx, R.layout.layout_episode_listitem, episodes);
        this.context = ctx;
        this.episodes = episodes;
    }
    @Override
    public int getCount() {
        return episodes.size();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EpisodeViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Episode e = (Episode)episodes.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_episode_listitem, parent, false);
            final EpisodeViewHolder newHolder = new EpisodeViewHolder();
            newHolder.titleView = (TextView) convertView.findViewById(R.id.titleView);
            newHolder.numberView = (TextView) convertView.findViewById(R.id.numberView);
            newHolder.subtitleView = (TextView) convertView.findViewById(R.id.airDateView);
            newHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            // This listener is created once per inflated row but serves whatever episode the row
            // shows later, so it must read the current Episode from the tag set at bind time.
            newHolder.checkBox.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Episode e = (Episode) newHolder.checkBox.getTag();
                    e.setWatched(((CheckBox) view).isChecked());
                    // Each click opens the database, stores the episode and closes it again, so
                    // the saved watched flag matches the checkbox at once.
                    ReminderDao rd = new ReminderDao(context);
                    rd.openDatabase();
                    rd.insertEpisode(e);
                    rd.closeDatabase();
                }
            });
            convertView.setTag(newHolder);
        }
        holder = (EpisodeViewHolder) convertView.getTag();
        // The tag must be refreshed on every bind, recycled or new, or a click would update the
        // episode this row showed before.
        holder.checkBox.setTag(e);
        String title = e.getTitle();
        String subtitle = e.getAirDateText();

        // An untitled episode with a known air date shows the air date as its title and clears the
        // subtitle, which then hides it below.
        if("".equals(title) && e.getOriginalAirDate() > 0) {
            title = e.getAirDateText();
            subtitle = "";
        }
        holder.titleView.setText(title);
        // Zero-pads to two digits in a fixed US locale, so episode 3 shows as "03" and 12 as "12".
        holder.numberView.setText( String.format( Locale.US, "%02d", e.getEpisodeNumber()) );
        holder.subtitleView.setText(subtitle);
        holder.checkBox.setChecked(e.isWatched());

        // GONE rather than INVISIBLE, so an empty subtitle takes no space and the title row closes
        // up.
        if(!"".equals(subtitle)) {
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class EpisodeViewHolder {
        public TextView titleView;
        public TextView numberView;
        public TextView subtitleView;
        public CheckBox checkBox;
    }
}
