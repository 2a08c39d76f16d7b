/*
 * Feeds a RecyclerView with TV station rows, each showing up to two programs with progress bars,
 * category colors and live/new icons, plus banner-ad rows mixed into the list. The constructor and
 * updateStations copy stations into allStations, sort them by a favorite category when one is set,
 * copy them into displayedStations and splice in placeholder ad entries with insertAds.
 * StationFilter later rebuilds displayedStations from allStations the same way. getItemViewType
 * picks out ad placeholders by their station type, and one lazily created AdView is shared by
 * every ad row.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import app.data.ServiceUrls;
import app.schedule.TimeUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Program;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.TVListingsApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GuideAdapter extends BaseGuideAdapter {
    /**
     * Used for resources, preferences, Glide and the AdView; the constructor and updateStations
     * also cast it to Activity to read the favorite category.
     */
    private Context context;
    private BaseGuideAdapter.OnStationClickListener listener;
    private StationFilter filter;
    /**
     * Unfiltered station list owned by the adapter. The constructor and updateStations refill it,
     * sortStations reorders it, and StationFilter reads it as the source for displayedStations.
     */
    private List allStations;
    /**
     * What the RecyclerView shows: allStations or a filtered subset, plus ad placeholders whose
     * station type is "ads_small". Adapter positions index this list, ad rows included.
     */
    private List displayedStations = new ArrayList<>();
    private Drawable placeholderDrawable;
    /**
     * Written into the no-programs row only when non-empty; otherwise that row keeps the text it
     * already has.
     */
    private String emptyMessage = "";
    /**
     * Compared case-insensitively with program categories; the value "None" means no favorite,
     * which turns off sorting and favorite coloring.
     */
    private String favoriteCategory = "None";
    /**
     * Epoch seconds used as "now" for progress bars and gold start times. It changes only in the
     * constructor, updateStations and markRefreshed, so rows reflect the last refresh, not the
     * live clock.
     */
    private long currentTime = 0L;
    private boolean use12Hour = false;
    private boolean use6Hour = false;
    /**
     * Created by the first StationViewHolder and sized to that holder's title line height; later
     * holders reuse the same drawables.
     */
    public Drawable newIcon;
    public Drawable liveIcon;
    /**
     * Pixel width of a program row, cached from the first posted measurement; zero means not yet
     * measured.
     */
    public int measuredWidth = 0;
    /**
     * True when favoriteCategory is not "None"; it switches start-time coloring from gold to
     * category colors.
     */
    boolean hasFavorite = false;
    RequestOptions requestOptions = null;
    DrawableCrossFadeFactory imageOptions = null;

    // Banner ad shared by all ad rows
    private AdView adView;
    /**
     * Epoch seconds of the last ad load; refreshAd measures the 30-minute interval from here.
     */
    private long adRefreshTime = 0L;

    @Override
    public void showAd() {
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideAd() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshAd() {
        // The local variable shadows the currentTime field, so this does not move the progress-bar
        // clock. Example: loaded at 1000, a call at 2700 (difference 1700) does nothing; a call at
        // 2801 reloads and resets the timer.
        long currentTime = TimeUtils.getCurrentEpochSeconds();
        // Reload if more than 30 minutes have passed
        if ((currentTime - adRefreshTime) > 1800 && adView != null) {
            AdRequest loadedAd = new AdRequest.Builder().build();
            adView.loadAd(loadedAd);
            adRefreshTime = currentTime;
        }
    }

    @Override
    public void markRefreshed() {
        // Does not notify the adapter, so rows show the new time only when they are next bound.
        this.currentTime = TimeUtils.getCurrentEpochSeconds();
    }

    /**
     * All ad rows share one AdView. A view has only one parent, so binding moves the banner
     * into the row bound most recently, and the other ad rows are left empty.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        LinearLayout adContainer;

        AdViewHolder(View convertView) {
            super(convertView);
            adContainer = convertView.findViewById(R.id.ad_container);
        }

        /**
         * After the null check, loadAd has created adView, so the parent lookup below cannot see
         * null.
         */
        void bindAd() {
            // Lazy load ad if not already loaded
            if (adView == null) {
                loadAd();
            }

            // Add the shared ad view to this container
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }
    }

    public class StationViewHolder extends RecyclerView.ViewHolder {
        public ImageView logo;
        public TextView nameView;
        public TextView ratingView;
        public LinearLayout programsContainer;
        public View noProgramsView;
        public TextView emptyText;
        public RelativeLayout[] programRows = new RelativeLayout[2];
        public LinearLayout[] programBackgrounds = new LinearLayout[2];
        public TextView[] programTimes = new TextView[2];
        public TextView[] programTitles = new TextView[2];
        public TextView[] programDetails = new TextView[2];

        /**
         * Program rows and the empty view are inflated once per holder and reattached on each bind
         * instead of being inflated per bind.
         */
        StationViewHolder(View convertView) {
            super(convertView);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.logo = (ImageView) convertView.findViewById(R.id.station_logo);
            this.nameView = (TextView) convertView.findViewById(R.id.station_name);
            this.ratingView = (TextView) convertView.findViewById(R.id.station_rating);

            this.programsContainer = (LinearLayout) convertView.findViewById(R.id.programs_container);
            // Inflated with attachToRoot false, so it joins the container only when a bound
            // station has no programs.
            this.noProgramsView = inflater.inflate(R.layout.program_missing, this.programsContainer, false);
            this.emptyText = (TextView) this.noProgramsView.findViewById(R.id.empty_text);

            for (int i = 0; i < this.programRows.length; i++) {
                // Slot 0 uses the program_now layout and slot 1 program_next, so a row has room
                // for two programs.
                RelativeLayout convertViewRow = (RelativeLayout) inflater.inflate(((i == 0) ? R.layout.program_now : R.layout.program_next), this.programsContainer, false);
                this.programRows[i] = convertViewRow;
                this.programBackgrounds[i] = (LinearLayout) convertViewRow.findViewById(R.id.id_container);
                this.programTimes[i] = (TextView) convertViewRow.findViewById(R.id.program_time);
                this.programTitles[i] = (TextView) convertViewRow.findViewById(R.id.program_title);
                this.programDetails[i] = (TextView) convertViewRow.findViewById(R.id.program_details);
            }

            if (liveIcon == null || newIcon == null) {
                final TextView tv = this.programTitles[0];
                liveIcon = ContextCompat.getDrawable(context, R.drawable.airing_icon_live);
                newIcon = ContextCompat.getDrawable(context, R.drawable.airing_icon_new);

                // Icons fill 70% of the title line height. Example: line height 40 gives margin 12
                // and icon height 28.
                int iconBottomMargin = (int) (tv.getLineHeight() * 0.3);
                int iconHeight = tv.getLineHeight() - iconBottomMargin;

                // Width keeps the drawable's aspect ratio. Example: intrinsic 20 high by 50 wide
                // at height 28 gives (28 / 20.0) * 50 = 70.
                int iconWidth = (int) ((iconHeight / (double)liveIcon.getIntrinsicHeight()) * liveIcon.getIntrinsicWidth());

                // Set bounds of our live/new icons
                liveIcon.setBounds(0, 0, iconWidth, iconHeight);

                iconWidth = (int) ((iconHeight / (double)newIcon.getIntrinsicHeight()) * newIcon.getIntrinsicWidth());
                newIcon.setBounds(0, 0, iconWidth, iconHeight);
            }
        }

        /**
         * The position captured by the click listener is the bind-time index in displayedStations,
         * which counts ad rows placed before this station.
         */
        void bindStation(final Station station, final int position, final BaseGuideAdapter.OnStationClickListener listener) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onStationClick(station, position);
                }
            });

            // A recycled holder still has the previous station's views attached; the reused
            // program rows and empty view must be detached before they are added again.
            this.programsContainer.removeAllViews();

            RequestBuilder requestBuilder;
            // With an image name the logo URL is base URL + station id + "/" + name; otherwise the
            // placeholder is loaded. A failed load shows p_nologo.
            if (station.getStationImgName() != null && !"".equals(station.getStationImgName())) {
                String url = ServiceUrls.buildUrl(ServiceURL.STATION_RESOURCE_URL, context) + station.getStationId() + "/" + station.getStationImgName();
                requestBuilder = Glide.with(context)
                        .load(url);
            } else {
                requestBuilder = Glide.with(context)
                        .load(placeholderDrawable);
            }

            ((RequestBuilder) requestBuilder.apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(imageOptions))

                    .error(R.drawable.p_nologo)).into(this.logo);

            this.nameView.setText(station.getCallSign());

            if (station.getStationNumber() > 0) {
                // Whole numbers are zero-padded to three digits, others printed as is. Example:
                // 7.0 shows "007", 12.1 shows "12.1". A number of zero or less hides the view.
                String ch = (station.getStationNumber() % 1 == 0) ? String.format(Locale.US,"%03.0f", station.getStationNumber()) : String.valueOf(station.getStationNumber());

                this.ratingView.setVisibility(View.VISIBLE);
                this.ratingView.setText(ch);
            } else {
                this.ratingView.setText("");
                this.ratingView.setVisibility(View.GONE);
            }

            if (station.getPrograms().size() == 0) {
                this.programsContainer.addView(this.noProgramsView);
                // With an empty message the recycled text view keeps whatever text it last held.
                if (!"".equals(emptyMessage)) {
                    this.emptyText.setText(emptyMessage);

                }
            } else {
                // counter selects the preallocated slot for each program in list order.
                int counter = 0;
                for (final Program program : (List<Program>) station.getPrograms()) {

                    RelativeLayout programView = this.programRows[counter];

                    boolean isFavorite = false;
                    // A program counts as favorite only in favorite mode and when its category
                    // equals favoriteCategory ignoring case.
                    if (GuideAdapter.this.hasFavorite) {
                        if (favoriteCategory.equalsIgnoreCase(program.getProgramCategory())) {
                            isFavorite = true;
                        }
                    }

                    LinearLayout programContainer = this.programBackgrounds[counter];
                    TextView pTimeView = this.programTimes[counter];
                    TextView pTitleView = this.programTitles[counter];
                    TextView pDetailsView = this.programDetails[counter];

                    // The two leading spaces give the icon span a character to replace plus a gap
                    // before the title. When both markers are present, LIVE wins.
                    if (program.getProgramAiringType().contains("LIVE") || program.getProgramAiringType().contains("NEW")) {
                        String title = "  " + program.getProgramTitle();
                        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
                        ImageSpan image;
                        if (program.getProgramAiringType().contains("LIVE")) {
                            image = new ImageSpan(liveIcon, ImageSpan.ALIGN_BASELINE);
                            ssb.setSpan(image, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        } else if (program.getProgramAiringType().contains("NEW")) {
                            image = new ImageSpan(newIcon, ImageSpan.ALIGN_BASELINE);
                            ssb.setSpan(image, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        pTitleView.setText(ssb, TextView.BufferType.SPANNABLE);
                    } else {
                        pTitleView.setText(program.getProgramTitle());
                    }

                    // Only the current program, slot 0, gets season and subtitle text; slot 1 is
                    // shown or hidden by the text it already holds.
                    if (counter == 0) {
                        String season = "";
                        if (program.getSeason() > 0) {
                            if (program.getEpisode() > 0)
                                season = "S" + String.format(Locale.US,"%02d", program.getSeason()) + " E" + String.format(Locale.US,"%02d", program.getEpisode());
                            else
                                season = "Season " + program.getSeason();
                        }
                        // Example: season 2, episode 5, subtitle "Pilot" gives "S02 E05: Pilot";
                        // season 3, episode 0 gives "Season 3"; season 0 with subtitle "Pilot"
                        // gives "Pilot"; an empty subtitle leaves the season text alone.
                        pDetailsView.setText(season + (("".equals(program.getProgramSubtitle())) ? "" : (("".equals(season) ? "" : ": ") + program.getProgramSubtitle())));
                    }

                    if (pDetailsView.getText().length() == 0)
                        pDetailsView.setVisibility(View.GONE);
                    else
                        pDetailsView.setVisibility(View.VISIBLE);

                    // Default color for the favorite time span; the four matched categories
                    // replace it below.
                    int timeColor = ContextCompat.getColor(context, R.color.balls);
                    // Pick color and drawables by program category
                    int drawableResourceForegroundId;
                    int drawableResourceBackgroundId;
                    // The lowercased category picks the progress-bar drawable, the background
                    // drawable and the favorite time color; unknown categories fall back to the
                    // show drawables.
                    switch (program.getProgramCategory().toLowerCase(Locale.US)) {
                        case "family":
                            drawableResourceForegroundId = R.drawable.prog_fam;
                            drawableResourceBackgroundId = R.drawable.filling_fam;
                            timeColor = ContextCompat.getColor(context, R.color.mauve);
                            break;
                        case "news":
                            drawableResourceForegroundId = R.drawable.prog_news;
                            drawableResourceBackgroundId = R.drawable.filling_news;
                            timeColor = ContextCompat.getColor(context, R.color.orchid);
                            break;
                        case "sports":
                            drawableResourceForegroundId = R.drawable.prog_sports;
                            drawableResourceBackgroundId = R.drawable.filling_sports;
                            timeColor = ContextCompat.getColor(context, R.color.pink);
                            break;
                        case "movies":
                            drawableResourceForegroundId = R.drawable.prog_movie;
                            drawableResourceBackgroundId = R.drawable.filling_movie;
                            timeColor = ContextCompat.getColor(context, R.color.orange);
                            break;
                        default:
                            drawableResourceForegroundId = R.drawable.prog_show;
                            drawableResourceBackgroundId = R.drawable.filling_show;
                            break;
                    }
                    programContainer.setBackgroundResource(drawableResourceBackgroundId);


                    // Three cases: not started gets no progress background, ended gets a full bar,
                    // airing gets a partial bar.
                    if (program.getStartTime() > currentTime) {// Not started yet: no progress bar
                        programView.setBackgroundResource(0);
                    } else if (program.getEndTime() < currentTime) { // Fully fill a program bar with a progress bar if the program should have already aired
                        // The foreground resource is cast to LayerDrawable; a zero inset on layer
                        // 0 makes it span the whole row.
                        LayerDrawable finalDrawable = (LayerDrawable) ResourcesCompat.getDrawable(context.getResources(), drawableResourceForegroundId, null);
                        if (finalDrawable != null) {
                            finalDrawable.setLayerInset(0, 0, 0, 0, 0);
                            programView.setBackground(finalDrawable);
                        }
                    } else {

                        if (measuredWidth > 0) {
                            // currentProgress is the fraction still to air. Example: start 1000,
                            // end 2800, now 1600 gives 1200 / 1800 = 0.667; at width 900 the right
                            // inset is 600, so layer 0 covers the left 300 px, the elapsed third.
                            double currentProgress = (program.getEndTime() - (currentTime * 1.0)) / (program.getEndTime() - (program.getStartTime() * 1.0));
                            int progressMargin = (int) (measuredWidth * currentProgress);

                            LayerDrawable finalDrawable = (LayerDrawable) ResourcesCompat.getDrawable(context.getResources(), drawableResourceForegroundId, null);
                            if (finalDrawable != null) {
                                finalDrawable.setLayerInset(0, 0, 0, progressMargin, 0);
                                programView.setBackground(finalDrawable);
                            }
                        } else {

                            // Before the first layout the width is unknown; the posted runnable
                            // runs after layout, measures this row and caches measuredWidth so
                            // later binds skip the post. It reads currentTime when it runs, not
                            // when posted.
                            programView.post(new Runnable() {
                                @Override
                                public void run() {
                                    measuredWidth = programView.getMeasuredWidth();
                                    double currentProgress = (program.getEndTime() - (currentTime * 1.0)) / (program.getEndTime() - (program.getStartTime() * 1.0));
                                    int progressMargin = (int) (measuredWidth * currentProgress);

                                    LayerDrawable finalDrawable = (LayerDrawable) ResourcesCompat.getDrawable(context.getResources(), drawableResourceForegroundId, null);
                                    if (finalDrawable != null) {
                                        finalDrawable.setLayerInset(0, 0, 0, progressMargin, 0);
                                        programView.setBackground(finalDrawable);
                                    }
                                }
                            });
                        }

                    }

                    // Start time text
                    String startTime = (use12Hour || use6Hour) ? program.getStartTimeText() : program.getStartClock();
                    SpannableStringBuilder sbb = new SpannableStringBuilder(startTime);

                    // Without a favorite category, start times of programs that have begun are
                    // colored gold.
                    if (!hasFavorite && (program.getStartTime() <= currentTime)) {
                        sbb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gold)), 0, (program.getEndTime() <= currentTime) ? sbb.length() : startTime.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                    // This span and the gold one never both apply: gold needs hasFavorite false,
                    // this path needs it true.
                    if (isFavorite)
                        sbb.setSpan(new ForegroundColorSpan(timeColor), 0, sbb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    pTimeView.setText(sbb, TextView.BufferType.SPANNABLE);

                    // Slots are attached in program order, so the current program appears above
                    // the next one.
                    this.programsContainer.addView(programView);
                    counter++;
                }
            }
        }
    }

    /**
     * Filters allStations by query: full name contains it, call sign contains it only for queries
     * longer than 3 characters, or the station number's text starts with it. Example: "7" matches
     * number 7.0 because "7.0" starts with "7".
     */
    private class StationFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<Station> arrayList = new ArrayList();
                for (Station station : (List<Station>) GuideAdapter.this.allStations) {
                    if (station.getStationFullName().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            (constraint.length() > 3 && station.getCallSign().toLowerCase().contains(constraint.toString().toLowerCase())) ||
                            String.valueOf(station.getStationNumber()).startsWith(constraint.toString())) {
                        arrayList.add(station);
                    }
                }
                filterResults.count = arrayList.size();
                filterResults.values = arrayList;
            } else {
                filterResults.count = GuideAdapter.this.allStations.size();
                // An empty query returns allStations itself; publishResults copies it, so
                // insertAds never adds to allStations.
                filterResults.values = GuideAdapter.this.allStations;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            GuideAdapter.this.displayedStations.clear();
            GuideAdapter.this.displayedStations.addAll((List) results.values);

            // Filtered results get ads only above 6 stations, while the constructor and
            // updateStations call insertAds regardless of size.
            if (GuideAdapter.this.displayedStations.size() > 6)
                GuideAdapter.this.insertAds();

            // The whole list is replaced, so individual change notifications are not used.
            GuideAdapter.this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Ad placeholder rows use view type 1
        if ("ads_small".equals(((Station) displayedStations.get(position)).getStationType())) {
            return 1;
        }
        return 0;
    }

    /**
     * The caller's list is copied, so later changes to it do not reach the adapter.
     */
    public GuideAdapter(Context context, List allStations, BaseGuideAdapter.OnStationClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.allStations = new ArrayList<>();
        this.allStations.addAll(allStations);
        this.placeholderDrawable = ContextCompat.getDrawable(context, R.drawable.p_nologo);
        loadTimeFormat();
        try {
            // The context must be an Activity whose application is TVListingsApplication. If the
            // cast fails, the exception is printed and favoriteCategory stays "None".
            this.favoriteCategory = ((TVListingsApplication)  ((Activity)context).getApplication()).statusLabel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // sortStations reads stations from the argument but refills allStations, so sorting the
        // caller's list yields the same order as sorting the copy.
        if (!this.favoriteCategory.equalsIgnoreCase("None")) {
            this.hasFavorite = true;
            sortStations(allStations);
        }

        // Logos are cached on disk in every form and fitted inside the ImageView.
        this.requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .fitCenter();

        // Cross-fade for station logos
        this.imageOptions = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();

        // displayedStations is rebuilt after sorting, so ads are placed relative to the sorted
        // order.
        displayedStations.clear();
        displayedStations.addAll(this.allStations);
        insertAds();
        this.currentTime = TimeUtils.getCurrentEpochSeconds();
        // Creates the shared banner up front so the first ad row can show it without waiting.
        loadAd();
    }

    private AdSize getAdSize() {
        // Example: 360 dp gives a 330 dp banner; 330 dp or less uses the full width.
        int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
        // Keep a side margin on wider screens
        int adWidth = screenWidthDp > 330 ? screenWidthDp - 30 : screenWidthDp;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    private void loadAd() {
        if (adView == null) {
            // Runs once per adapter; stamping adRefreshTime makes refreshAd wait 30 minutes from
            // this first load.
            adView = new AdView(context);
            adView.setAdSize(getAdSize());
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adRefreshTime = TimeUtils.getCurrentEpochSeconds();
        }
    }

    private void loadTimeFormat() {
        // Unset preference defaults to "6". "12" sets use12Hour, "6" sets use6Hour, and any other
        // value clears both, which selects getStartClock.
        String timeFormat = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).getString("pref_time_format", "6");
        if ("12".equals(timeFormat)) {
            use12Hour = true;
        } else {
            use12Hour = false;
            use6Hour = "6".equals(timeFormat);
        }
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so every getFilter call returns the same instance.
        if (this.filter == null)
            this.filter = new StationFilter();
        return this.filter;
    }

    @Override
    public void updateStations(List stations) {
        // Unlike the constructor, this also clears hasFavorite when the category has become
        // "None". It does not call notifyDataSetChanged.
        this.allStations.clear();
        this.allStations.addAll(stations);
        try {
            this.favoriteCategory = ((TVListingsApplication)  ((Activity)context).getApplication()).statusLabel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!this.favoriteCategory.equalsIgnoreCase("None")) {
            this.hasFavorite = true;
            sortStations(stations);
        } else {
            this.hasFavorite = false;
        }
        // The list is cleared before insertAds so placeholders from the previous list are not
        // kept.
        displayedStations.clear();
        displayedStations.addAll(this.allStations);
        insertAds();
        this.currentTime = TimeUtils.getCurrentEpochSeconds();
    }

    @Override
    public void setEmptyMessage(String message) {
        this.emptyMessage = message;
    }

    /**
     * Adds placeholders to displayedStations as it stands, so callers clear and refill the list
     * first. Example: screen height 640 dp gives slot 5 and second slot 30; with 40 stations an ad
     * goes to index 5, then, at size 41, another to index 30. With 5 stations the ad is appended
     * at the end; with 3 none is added.
     */
    public void insertAds() {
        Configuration config = context.getResources().getConfiguration();
        int adPlacementSlot = (config.screenHeightDp < 700) ? 5 : 6;
        int secondAdPlacementSlot = adPlacementSlot + 25;

        if (displayedStations.size() > adPlacementSlot) {
            Station station = new Station();
            station.setStationType("ads_small");
            displayedStations.add(adPlacementSlot, station);
            if (displayedStations.size() > secondAdPlacementSlot) {
                Station station2 = new Station();
                station2.setStationType("ads_small");
                displayedStations.add(secondAdPlacementSlot, station2);
            }
        } else if(displayedStations.size() > 3) {
            Station station = new Station();
            station.setStationType("ads_small");
            displayedStations.add(station);
        }
    }

    /**
     * Splits stations into three buckets, keeping input order within each: favorite category in
     * the first (current) program, favorite later in the list, and none.
     */
    public void sortStations(List stations) {
        List prioritizedFavoriteStations = new ArrayList();
        List otherFavoriteStations = new ArrayList();
        List nonFavoriteStations = new ArrayList();

        boolean hasFavoriteProgram;
        for (Station station : (List<Station>) stations) {
            hasFavoriteProgram = false;
            int position = 0;
            // position counts programs before the first favorite. Example: categories [news,
            // sports] with favorite "sports" stop at position 1, so the station goes to
            // otherFavoriteStations.
            for (Program program : (List<Program>) station.getPrograms()) {
                if (this.favoriteCategory.equalsIgnoreCase(program.getProgramCategory())) {
                    hasFavoriteProgram = true;
                    break;
                }
                position++;
            }
            if (hasFavoriteProgram && position == 0) {
                prioritizedFavoriteStations.add(station);
            } else if (hasFavoriteProgram) {
                otherFavoriteStations.add(station);
            } else {
                nonFavoriteStations.add(station);
            }
        }
        // allStations is cleared before filling, so its own entries must not be what was passed in
        // as stations.
        this.allStations.clear();
        this.allStations.addAll(prioritizedFavoriteStations);
        this.allStations.addAll(otherFavoriteStations);
        this.allStations.addAll(nonFavoriteStations);
    }

    @Override
    public int getItemCount() {
        return displayedStations.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 1 comes from getItemViewType for "ads_small" placeholders.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_row, parent, false);
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listrow, parent, false);
            return new StationViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).bindAd();
        } else {
            StationViewHolder viewHolder = (StationViewHolder) holder;
            // position indexes displayedStations, ad placeholders included, and is passed on to
            // the click listener.
            Station station = (Station) this.displayedStations.get(position);
            viewHolder.bindStation(station, position, this.listener);
        }
    }

}
