/*
 * Renders a station's program listings as list rows, with a second row type that shows a banner ad
 * for placeholder entries. The constructor copies the given programs, reads the time format
 * preference and takes the highlighted category from the application, and getView uses these for
 * every row. Each program row gets a category-coloured badge, a background that shows elapsed
 * airtime, the start time, the title with an optional LIVE or NEW icon and a season/episode
 * subtitle. The row width is measured once, kept in measuredWidth and reused for later progress
 * backgrounds.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.schedule.TimeUtils;

import com.solnelix.models.Program;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.TVListingsApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProgramListAdapter extends ArrayAdapter {

    private Context context;
    /**
     * The adapter's own copy of the programs. ArrayAdapter is given no list, so getCount and
     * getView read this one.
     */
    private List programs = new ArrayList();
    /**
     * Badge icons, loaded and sized when the first row is inflated and then shared by all rows.
     */
    private Drawable liveIcon, newIcon;
    /**
     * Row width in pixels. It stays 0 until a posted measurement fills it, and after that progress
     * insets are computed directly.
     */
    public int measuredWidth =0;
    /**
     * The category to highlight, or "None" for no highlight. hasSelection caches that comparison
     * once in the constructor.
     */
    private String selectedCategory = "None";
    private boolean hasSelection = false, use12HourFormat=false, useSixHourFormat = false;


    public ProgramListAdapter(Context context, List programs)
    {
        super(context, R.layout.layout_station_program_listitem);
        this.context = context;
        this.programs.addAll(programs);
        loadTimeFormat();

        // If the context is not an Activity, the cast throws and is caught. selectedCategory then
        // stays "None" and no row is highlighted.
        try {
            selectedCategory = ((TVListingsApplication) ((Activity)this.context).getApplication()).statusLabel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!selectedCategory.equalsIgnoreCase("None")) {
            hasSelection=true;
        }
    }

    /**
     * "12" sets use12HourFormat, and "6" or a missing preference (the default is "6") sets
     * useSixHourFormat. Any other stored value clears both, so getView falls back to
     * getStartClock.
     */
    private void loadTimeFormat() {
        SharedPreferences prefs = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        String format = prefs.getString("pref_time_format", "6");
        if ("12".equals(format)) {
            use12HourFormat = true;
        } else {
            use12HourFormat = false;
            useSixHourFormat = "6".equals(format);
        }
    }


    /**
     * Cached child views of a program row, stored as the row's tag so recycled rows skip
     * findViewById.
     */
    static class ProgramViewHolder {
        public RelativeLayout rootLayout;
        public LinearLayout badgeLayout;
        public TextView titleView;
        public TextView timeView;
        public TextView subtitleView;
    }

    /**
     * Replaces the contents of the adapter's own list in place. No change notification is sent
     * from here.
     */
    public void updatePrograms(List programs) {
        this.programs.clear();
        this.programs.addAll(programs);
    }


    /**
     * Overridden because ArrayAdapter holds no items of its own here.
     */
    public int getCount() {
        return programs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An entry with an empty program id and the title "ads_small" (any case) is an ad slot of
        // type 1. Every other entry is type 0.
        Program program = (Program)programs.get(position);
        if("".equals(program.getProgramId())  && program.getProgramTitle().equalsIgnoreCase("ads_small")) {
            return 1;
        }
        return 0;

    }


    @Override
    public int getViewTypeCount() {
        // Two types, so the list only recycles an AdView into an ad slot and a program row into a
        // program row.
        return 2;
    }

    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int badgeBackgroundId;
        int progressBackgroundId;
        int highlightColor;
        String time = "";
        final Program program = (Program) programs.get(position);

        if (getItemViewType(position) == 1) {

            View layout = view;

            // The AdView is created and loaded once. A recycled ad view is returned as it is,
            // without a new request.
            if(layout == null) {
                AdView adView = new AdView(context);
                layout = adView;

                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequest = new AdRequest.Builder().build();
                ((AdView) layout).loadAd(adRequest);
            }
            return  layout;



        }



        // Set some values
        boolean selected = hasSelection && selectedCategory.equalsIgnoreCase(program.getProgramCategory()) ? true : false;

        // This is the colour used for a highlighted start time. Categories outside the four cases
        // keep this default colour.
        highlightColor = ContextCompat.getColor(context, R.color.text_highlight_default);
        // Matching ignores case: the category is lowercased with a fixed locale, so "Sports" and
        // "SPORTS" both hit the sports case.
        String cat = program.getProgramCategory().toLowerCase(Locale.US);
        switch (cat){
            case "sports":
                badgeBackgroundId = R.drawable.listing_time_sports;
                progressBackgroundId = R.drawable.listing_progress_sports;
                highlightColor = ContextCompat.getColor(context, R.color.cat_sports);
                break;
            case "news":
                badgeBackgroundId = R.drawable.listing_time_news;
                progressBackgroundId = R.drawable.listing_progress_news;
                highlightColor = ContextCompat.getColor(context, R.color.cat_news);
                break;
            case "family":
                badgeBackgroundId = R.drawable.listing_time_family;
                progressBackgroundId = R.drawable.listing_progress_family;
                highlightColor = ContextCompat.getColor(context, R.color.cat_family);
                break;
            case "movies":
                badgeBackgroundId = R.drawable.listing_time_movies;
                progressBackgroundId = R.drawable.listing_progress_movies;
                highlightColor = ContextCompat.getColor(context, R.color.cat_movies);
                break;
            default:
                badgeBackgroundId = R.drawable.listing_time_show;
                progressBackgroundId = R.drawable.listing_progress_show;

                break;
        }

        // One timestamp serves the whole row, so the future, aired and in-progress tests and the
        // progress share all agree.
        long currentEpoch = TimeUtils.getCurrentEpochSeconds();


        final View rootView = view;
        ProgramViewHolder viewHolder;

        if (rootView == null) {
            view = inflater.inflate(R.layout.layout_station_program_listitem, parent, false); // view lookup cache stored in tag

            viewHolder = new ProgramViewHolder();
            viewHolder.rootLayout = (RelativeLayout) view.findViewById(R.id.rootlayout);
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            viewHolder.badgeLayout = (LinearLayout) view.findViewById(R.id.infolayout);
            viewHolder.timeView = (TextView) viewHolder.badgeLayout.findViewById(R.id.time);
            viewHolder.subtitleView = (TextView) viewHolder.badgeLayout.findViewById(R.id.subtitle);

            // Icon height is about 70% of the time view's line height, and the width is scaled to
            // keep the aspect ratio. Example: a line height of 40 gives a buffer of 12 and a
            // height of 28, and an icon 50 wide and 20 tall then gets width 70.
            if (liveIcon == null  || newIcon == null ) {
                liveIcon = ContextCompat.getDrawable(context, R.drawable.ic_badge_live);
                newIcon = ContextCompat.getDrawable(context, R.drawable.ic_badge_new);
                int buffer = (int) (viewHolder.timeView.getLineHeight() *0.30);
                int iconHeight = viewHolder.timeView.getLineHeight() -buffer;
                int iconWidth = (int) ((iconHeight / (double) liveIcon.getIntrinsicHeight()) * liveIcon.getIntrinsicWidth());
                liveIcon.setBounds(0, 0, iconWidth, iconHeight);
                iconWidth = (int) ((iconHeight / (double) newIcon.getIntrinsicHeight()) * newIcon.getIntrinsicWidth());
                newIcon.setBounds(0, 0, iconWidth, iconHeight);


            }


            view.setTag(viewHolder);
        } else {
            view = rootView;

            viewHolder = (ProgramViewHolder) view.getTag();

        }

        viewHolder.badgeLayout.setBackgroundResource(badgeBackgroundId);

        // There are three background states. A program not yet started clears the background, an
        // ended one shows layer 0 at full width, and one in progress shows layer 0 shortened from
        // the right.
        if( program.getStartTime() > currentEpoch) //in the future
        {
            viewHolder. rootLayout.setBackgroundResource(0);
        } else if(program.getEndTime() < currentEpoch ) { //already aired
            LayerDrawable itemBackground = (LayerDrawable) ResourcesCompat.getDrawable(context.getResources(), progressBackgroundId, null);
            if (itemBackground != null) {
                itemBackground.setLayerInset(0,0,0,0,0);
                viewHolder.rootLayout.setBackground(itemBackground);
            }     }else if(measuredWidth>0) {

            // This is the fraction of airtime still left, used as a right inset. Example: start
            // 1000, end 2000 and now 1250 give 0.75, so with width 400 the inset is 300 and layer
            // 0 covers the left 100 px.
            double remainingShare = (program.getEndTime()-(currentEpoch * 1.0) )/ (program.getEndTime()-(program.getStartTime()* 1.0));
            int progressMargin = (int)(measuredWidth * remainingShare);
            LayerDrawable itemBackground = (LayerDrawable)  ResourcesCompat.getDrawable(context.getResources(), progressBackgroundId, null);
            if (itemBackground != null) {
                itemBackground.setLayerInset(0,0,0,progressMargin,0);
                viewHolder.rootLayout.setBackground(itemBackground);
            }
        }
        else {
            // The width is not known yet, so the same computation is posted to run after layout,
            // and the measured width is stored for later rows.
            final int finalBackgroundId = progressBackgroundId;
            viewHolder.rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    measuredWidth = viewHolder.rootLayout.getMeasuredWidth();
                    double remainingShare = (program.getEndTime()-(currentEpoch * 1.0) )/ (program.getEndTime()-(program.getStartTime()* 1.0));
                    int progressMargin = (int)(measuredWidth * remainingShare);
                    LayerDrawable itemBackground = (LayerDrawable) ResourcesCompat.getDrawable(context.getResources(), finalBackgroundId, null);
                    if (itemBackground != null) {
                        itemBackground.setLayerInset(0, 0, 0, progressMargin, 0);
                        viewHolder.rootLayout.setBackground(itemBackground);
                    }
                }
            });

        }

        // The 12-hour and 6-hour preferences use the program's start time text; otherwise
        // getStartClock supplies it.
        if(use12HourFormat || useSixHourFormat) {
            time = program.getStartTimeText();
        } else {
            time = program.getStartClock();
        }

        // Only the first three rows can get the "Prev." line, and only when the start is before
        // the value TimeUtils derives from the end time with zero offsets.
        if(position<3 && program.getStartTime() < TimeUtils.getEpochAtDayOffsetFrom(program.getEndTime(),0,0,0)) {
            time += System.getProperty ("line.separator") + "Prev.";
        }


        // The start time goes into titleView. When the program's category is the selected one, the
        // whole text takes the category colour.
        if(selected)
        {
            SpannableStringBuilder builder = new SpannableStringBuilder(time);
            builder.setSpan(new ForegroundColorSpan(highlightColor), 0, time.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            viewHolder.titleView.setText(builder, TextView.BufferType.SPANNABLE);

        } else {
            viewHolder.titleView.setText(time);
        }

        // The title goes into timeView. Two trailing spaces are appended so an icon span can cover
        // the last one and leave a gap before the icon.
        time  = program.getProgramTitle()+"  ";
        if(!"".equals(program.getProgramAiringType())) {
            SpannableStringBuilder builderTitle;

            builderTitle = new SpannableStringBuilder(time);
            // LIVE wins over NEW when the airing type contains both. A non-empty type with neither
            // still goes through the spannable path as plain text.
            if(program.getProgramAiringType().contains("LIVE")) {
                ImageSpan span = new ImageSpan(liveIcon, ImageSpan.ALIGN_BASELINE);
                builderTitle.setSpan(span, (builderTitle.length() - 1), builderTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else if(program.getProgramAiringType().contains("NEW")) {
                ImageSpan span = new ImageSpan(newIcon, ImageSpan.ALIGN_BASELINE);
                builderTitle.setSpan(span, (builderTitle.length() - 1), builderTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            viewHolder.timeView.setText(builderTitle, TextView.BufferType.SPANNABLE);
        }
        else {
            viewHolder.timeView.setText(time);
        }



        // This builds the subtitle line. Season 2, episode 5 and subtitle "Pilot" give "S02 E05:
        // Pilot", and season 3 with episode 0 gives "Season 3". No season and no subtitle give an
        // empty string, and the view is hidden.
        time = "";
        if(program.getSeason()>0) {
            if(program.getEpisode()>0) {
                time += "S"+ String.format(Locale.US,"%02d",program.getSeason())+" E"+String.format(Locale.US,"%02d",program.getEpisode());
            } else {
                time += "Season "+program.getSeason();
            }
        }
        if(!"".equals(program.getProgramSubtitle())) {
            time += ( "".equals(time) ? "" : ": ") + program.getProgramSubtitle();
        }

        viewHolder.subtitleView.setText(time);
        viewHolder.subtitleView.setVisibility( time.length() == 0 ?  View.GONE : View.VISIBLE);





        return view;


    }
}
