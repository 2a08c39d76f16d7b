/*
 * Builds the compact station guide. The constructor and updateStations copy the stations, may
 * reorder them by the application's selected genre, copy them into the display list, insert ad
 * rows and then index each station's current program into nowPlaying. getItemViewType separates ad
 * rows, which share one AdView, from station rows, which StationViewHolder fills with logo,
 * number, current program, time range, episode line and progress. The text filter rebuilds the
 * display list from allStations and repeats the ad and indexing steps. The guide button hands
 * nowPlaying to GuideActivity with the station's index in it.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
import com.solnelix.models.ProgramFull;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.GuideActivity;
import com.solnelix.tvlistings.MainActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.TVListingsApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows one row per station, with its programs, plus banner ad rows placed among them.
 * displayedStations holds the rows shown, and allStations is the unfiltered, genre-sorted source.
 */
public class CompactGuideAdapter extends BaseGuideAdapter {

    /**
     * The genre lookup casts this to an Activity, and the guide button casts it to MainActivity.
     */
    private Context context;
    private OnStationClickListener listener;
    /**
     * Rows the RecyclerView shows, ad rows included; positions passed to onBindViewHolder,
     * getItemViewType and the guide button tag all index this list.
     */
    private List displayedStations = new ArrayList<>();
    /**
     * addAds never touches this list; displayedStations is rebuilt from it by the constructor,
     * updateStations and an empty filter.
     */
    private List allStations;
    /**
     * Created on the first getFilter call and reused afterwards.
     */
    private StationFilter filter;
    /**
     * One ProgramFull per station that has programs, in display order. buildPrograms clears and
     * refills this same object.
     */
    private List nowPlaying = new ArrayList<>();
    /**
     * Loaded once; rows whose image name is null or empty load it through Glide.
     */
    private Drawable placeholderLogo;
    /**
     * Sized by the first StationViewHolder that finds it null, then shared by every row.
     */
    private Drawable liveIcon;
    private Drawable newIcon;
    /**
     * An empty value tells bind to leave the message text of a recycled row as it is.
     */
    private String emptyMessage = "";

    /**
     * Taken from the application's statusLabel. "None", in any case, turns genre ordering and
     * genre highlighting off.
     */
    private String selectedGenre = "None";
    /**
     * Chooses the highlighting rule in bind: genre color when true, elapsed-time color when false.
     */
    private boolean hasGenreFilter = false;
    /**
     * Epoch seconds, compared with program start and end times for progress and highlights.
     */
    private long currentTime = 0;
    private int rowCount = 0;
    /**
     * Set by loadTimeFormat; either flag makes bind use the preformatted time text.
     */
    private boolean use12HourFormat = false;
    private boolean use6HourFormat = false;
    /**
     * Shared by all rows, so one guide button click blocks the guide button of every row until its
     * handler finishes.
     */
    private boolean clickEnabled = true;
    /**
     * One banner for the whole adapter, created by loadAd and moved between ad rows when they
     * bind.
     */
    private AdView adView;
    /**
     * Epoch seconds of the last load request; refreshAd compares against it.
     */
    private long lastAdRefresh = 0;
    /**
     * Built once in the constructor and used by every logo load in bind.
     */
    RequestOptions requestOptions = null;
    DrawableCrossFadeFactory imageOptions = null;

    public CompactGuideAdapter(Context context, List stations, OnStationClickListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        // allStations is a separate list, so filterByGenre can clear it while it iterates the
        // caller's list, and clearing it never empties the caller's list.
        allStations = new ArrayList();
        allStations.addAll(stations);
        // This drawable goes through Glide in bind, the same path as a real logo.
        placeholderLogo = ContextCompat.getDrawable(context, R.drawable.station_logo);
        // Read only here. updateStations does not call it again, so a changed preference shows
        // only in a new adapter.
        loadTimeFormat();
        try {
            // The cast needs an Activity whose Application is TVListingsApplication; anything else
            // throws and is caught below.
            selectedGenre = ((TVListingsApplication) ((Activity) context).getApplication()).statusLabel;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If the genre lookup failed, the previous value stays ("None" on first use), which leaves
        // the filter off. The comparison ignores case.
        if (!selectedGenre.equalsIgnoreCase("None")) {
            hasGenreFilter =true;
            filterByGenre(stations);
        }
        // Every logo is cached on disk in both its fetched and decoded forms, shown without
        // animation and scaled to fit the view.
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().fitCenter();
        // With cross-fade enabled, the previous drawable fades out while the new logo fades in.
        imageOptions = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
        // The display list is copied after genre sorting, so ads are inserted into the sorted
        // order. buildPrograms runs last so its positions include the ad rows.
        displayedStations.clear();
        displayedStations.addAll(allStations);
        addAds();

        // Taken before any row binds; every bind later calls markRefreshed and replaces it.
        currentTime = TimeUtils.getCurrentEpochSeconds();
        // The banner starts loading now, so it may be ready before the first ad row binds.
        loadAd();
        buildPrograms();
    }

    private void addAds() {
        // Ad rows are Station entries typed "ads_small". The first goes at index 4 on screens
        // under 700dp tall, else 5, and the second 25 rows later, counted after the first insert.
        // Example: 40 stations on a 650dp screen get ads at 4 and 29. Lists longer than 2 but not
        // longer than firstAdSlot get one ad at the end, and shorter lists get none.
        int firstAdSlot = context.getResources().getConfiguration().screenHeightDp < 700 ? 4 : 5;
        int secondAdSlot = firstAdSlot + 25;
        // The size checked here counts stations only, because no ad row has been inserted yet.
        if (displayedStations.size() > firstAdSlot) {
            Station station = new Station();
            station.setStationType("ads_small");
            displayedStations.add(firstAdSlot, station);
            // The size now includes the first ad, so a second ad needs at least 29 stations when
            // firstAdSlot is 4, or 30 when it is 5.
            if (displayedStations.size() > secondAdSlot) {
                // Another ad
                station = new Station();
                station.setStationType("ads_small");
                displayedStations.add(secondAdSlot, station);
            }
        } else if (displayedStations.size() > 2) {
            Station station = new Station();
            station.setStationType("ads_small");
            displayedStations.add(station);
        }
    }

    private AdSize buildAdSize() {
        // Widths above 330dp lose 30dp, e.g. 411 becomes 381. Narrower screens use the full width.
        int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        if (screenWidth > 330) {
            // Leave a margin around the ad
            screenWidth = screenWidth - 30;
        }
        // The SDK picks the banner height for this width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, screenWidth);
    }

    private void loadAd() {
        // Only the first call builds and loads the banner; later calls do nothing, and reloads go
        // through refreshAd.
        if (adView == null) {
            adView = new AdView(context);
            adView.setAdSize(buildAdSize());
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            // Recording the first load makes refreshAd wait 30 minutes before reloading.
            lastAdRefresh = TimeUtils.getCurrentEpochSeconds();
        }
    }

    /**
     * Must run after every change to displayedStations, because both the parent positions and the
     * nowPlaying indices refer to positions in that list.
     */
    private void buildPrograms() {
        nowPlaying.clear();
        int rowIndex = 0;
        int stationIndex = 0;
        for (Station station : (List<Station>) displayedStations) {
            if (station.getPrograms().size() > 0) {
                // Only the first program of each station goes into nowPlaying. Its parent position
                // counts every row, ad rows included. The station's own position is its index in
                // nowPlaying.
                ProgramFull program = new ProgramFull((Program) station.getPrograms().get(0));
                program.setOnScreenCallSign(station.getCallSign());
                program.setStationNumber(station.getStationNumber());
                program.setStationImageDir(station.getStationImgDir());
                program.setStationImageName(station.getStationImgName());
                program.setRealPositionInParentList(rowIndex);
                nowPlaying.add(program);
                // The guide button sends this value as GUIDE_NAVIGATION_POSITION, so it must index
                // nowPlaying. Example: A (programs), B (none), ad row, C (programs) give
                // nowPlaying [A at row 0, C at row 3], A gets 0 and C gets 1. B keeps any earlier
                // value, and the guide button ignores it because B has no programs.
                station.setRealPositionInList(stationIndex);
                stationIndex++;
            }
            rowIndex++;
        }
    }

    private void filterByGenre(final List stations) {
        List genreHits = new ArrayList();
        List genreAny = new ArrayList();
        List genreMisses = new ArrayList();
        for (Station station : (List<Station>) stations) {
            boolean currentProgramFound = false;
            int highlightPosition = 0;
            // highlightPosition ends as the index of the first program whose category equals the
            // selected genre, ignoring case. 0 means the first listed program matches.
            for (Program program : (List<Program>) station.getPrograms()) {
                // A null category here does not throw; equalsIgnoreCase returns false for null, so
                // that program counts as a miss.
                if (selectedGenre.equalsIgnoreCase(program.getProgramCategory())) {
                    currentProgramFound = true;
                    break;
                }
                highlightPosition++;
            }
            // Stations whose first program matches come first, then any other match
            if (currentProgramFound && highlightPosition == 0) {
                genreHits.add(station);

            } else if (currentProgramFound) {
                genreAny.add(station);

            } else {
                genreMisses.add(station);
            }
        }
        // allStations becomes: first-program matches, then later matches, then the rest, each
        // group keeping the incoming order. Stations with no programs land in the last group.
        allStations.clear();
        allStations.addAll(genreHits);
        allStations.addAll(genreAny);
        allStations.addAll(genreMisses);
    }

    private void loadTimeFormat() {
        SharedPreferences prefs = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        String formatValue = prefs.getString("pref_time_format", "6");
        // "12" and "6" both use the preformatted time text. Any other value clears both flags and
        // uses the clock strings. A missing preference counts as "6".
        if ("12".equals(formatValue)) {
            use12HourFormat = true;
        } else {
            use12HourFormat = false;
            if ("6".equals(formatValue)) {
                use6HourFormat = true;
            } else {
                use6HourFormat = false;
            }
        }
    }

    /**
     * The holder's class picks the bind. getItemViewType made ad holders only for ad rows, so the
     * Station cast applies to the other rows.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).bind();
        } else {
            ((StationViewHolder) holder).bind((Station) displayedStations.get(position), position, listener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.small_ad_view_holder, parent, false);
            return new AdViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.station_guide_view_holder, parent, false);
            return new StationViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks ad rows and must match the check in onCreateViewHolder.
        if ("ads_small".equals(((Station) displayedStations.get(position)).getStationType())) {
            return 1;

        } else {
            return 0;
        }
    }

    /**
     * Filter cancels requests that have not run yet when filter is called again, so only the
     * latest constraint reaches publishResults.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new StationFilter();
        }
        return filter;
    }


    /**
     * The count includes the inserted ad rows.
     */
    @Override
    public int getItemCount() {
        return displayedStations.size();
    }

    /**
     * Same steps as the constructor, except the ad is not reloaded and the genre flag is also
     * cleared when the genre is "None".
     */
    @Override
    public void updateStations(List stations) {
        allStations.clear();
        allStations.addAll(stations);
        try {
            selectedGenre = ((TVListingsApplication) ((Activity) context).getApplication()).statusLabel;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!selectedGenre.equalsIgnoreCase("None")) {
            hasGenreFilter =true;
            filterByGenre(stations);
        } else {
            // Clearing the flag sends bind back to elapsed-time highlighting instead of genre
            // colors.
            hasGenreFilter =false;
        }
        // A text filter set earlier is not applied again, so every station shows until the filter
        // runs once more.
        displayedStations.clear();
        displayedStations.addAll(allStations);
        addAds();
        currentTime = TimeUtils.getCurrentEpochSeconds();
        buildPrograms();
    }

    /**
     * Takes effect only when rows bind again; nothing is notified here.
     */
    @Override
    public void setEmptyMessage(String message) {
        emptyMessage = message;
    }

    /**
     * An ad row: a container that the shared banner is moved into on bind.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {

        LinearLayout adContainer;

        AdViewHolder(View view) {
            super(view);
            adContainer = view.findViewById(R.id.ad_view_container);
        }

        /**
         * Loads the banner first if it is still null, so the steps below always have an adView to
         * attach.
         */
        void bind() {
            if (adView == null) {
                loadAd();
            }
            // One adView is shared by every ad row. A View can have only one parent, so it is
            // detached from its previous row before being added here, and only the most recently
            // bound ad row shows it.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            // Clears anything else left in this container before the banner is added.
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }
    }

    /**
     * One station row. Its views are looked up once per inflated layout and then rebound as the
     * row is recycled.
     */
    public class StationViewHolder extends RecyclerView.ViewHolder {
        public View itemContainer;
        public ImageView logoView;
        public TextView nameText;
        public TextView ratingText;
        public RelativeLayout programContainer;
        public View emptyContainer;
        public TextView titleText;
        public TextView subtitleText;
        public TextView programTitle;
        public TextView emptyText;
        public ProgressBar progressBar;
        public LinearLayout guideButton;

        StationViewHolder(View view) {
            super(view);
            itemContainer = view.findViewById(R.id.station_guide_item);
            logoView = view.findViewById(R.id.station_view_logo);
            nameText = view.findViewById(R.id.station_view_name);
            ratingText = view.findViewById(R.id.station_view_rating);
            programContainer = view.findViewById(R.id.station_view_program_container);
            emptyContainer = view.findViewById(R.id.station_view_no_program);
            // Searched inside emptyContainer, so it finds that container's message_text and not
            // another view with the same id.
            emptyText = emptyContainer.findViewById(R.id.message_text);
            titleText = view.findViewById(R.id.station_view_program_title);
            subtitleText = view.findViewById(R.id.station_view_program_subtitle);
            programTitle = view.findViewById(R.id.station_view_program_name);
            progressBar = view.findViewById(R.id.station_view_progress_bar);
            guideButton = view.findViewById(R.id.station_view_guide);

            if (liveIcon == null || newIcon == null) {
                liveIcon = ContextCompat.getDrawable(context, R.drawable.live_icon);
                newIcon = ContextCompat.getDrawable(context, R.drawable.new_icon);
                // The live and new icons are adapter fields, sized once for all rows. Their height
                // is 70% of the title line height, and their width keeps each icon's aspect ratio.
                // Example: a line height of 40 gives 40 - 12 = 28, and a 60x30 icon becomes 56x28.
                int iconHeight = (int)((titleText.getLineHeight() * .3));
                iconHeight = titleText.getLineHeight() - iconHeight;
                int iconWidth = (int) ((iconHeight / (double) liveIcon.getIntrinsicHeight()) * liveIcon.getIntrinsicWidth());
                liveIcon.setBounds(0, 0, iconWidth, iconHeight);
                iconWidth = (int) ((iconHeight / (double) newIcon.getIntrinsicHeight()) * newIcon.getIntrinsicWidth());
                newIcon.setBounds(0, 0, iconWidth, iconHeight);
            }
        }

        void bind(final Station station, final int position, final OnStationClickListener listener) {
            // A new listener is set on every bind, capturing this station and the position from
            // this bind, and it replaces the recycled view's old listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStationClick(station, position);
                }
            });

            // The clock is read at every bind, so progress and time highlights reflect the moment
            // the row was bound.
            markRefreshed();

            // The tag holds the position from this bind, and the click uses it to look the station
            // up in displayedStations.
            guideButton.setTag(position);
            guideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickEnabled) {
                        // The flag goes back to true at the end of this same handler, so it only
                        // blocks a second click handled while this one is still running.
                        clickEnabled = false;
                        // The tag is read at click time, so the row uses the position from its
                        // latest bind.
                        int position = (int) v.getTag();
                        // Only stations with programs open the guide.
                        if (((Station) displayedStations.get(position)).getPrograms().size() > 0) {
                            // GuideActivity gets this very list object, not a copy, so a later
                            // buildPrograms call clears and refills what it holds.
                            GuideActivity.navigationPrograms = nowPlaying;
                            // The extras open GuideActivity in program mode titled "Now Playing".
                            // The launch goes through the MainActivity cast of context.
                            Intent intent = new Intent(context, GuideActivity.class);
                            intent.putExtra("GUIDE_REQUEST_TYPE", "PROGRAM");
                            intent.putExtra("GUIDE_PAGER_TITLE_SOURCE", 0);
                            intent.putExtra("GUIDE_ACTIVITY_TITLE", "Now Playing");
                            // This is the index in nowPlaying, not the row. Example: a station at
                            // row 6, with one ad row and one program-less station above it, sends
                            // 4.
                            intent.putExtra("GUIDE_NAVIGATION_POSITION", ((Station) displayedStations.get(position)).getRealPositionInList());
                            ((MainActivity) context).launchPrimeTimeActivity(intent);
                        }
                        clickEnabled = true;
                    }

                }
            });
            String url;
            // A null or empty image name shows the bundled placeholder. Otherwise the logo URL is
            // the station resource base followed by imageDir, "/" and imageName.
            if (station.getStationImgName() == null || "".equals(station.getStationImgName())) {
                // Loading the placeholder through Glide as well cancels any request still loading
                // a previous station's logo into this recycled view.
                RequestBuilder<Drawable> glide =
                        Glide
                                .with(context)
                                .load(placeholderLogo);
                glide.apply(requestOptions)
                        .transition(DrawableTransitionOptions.withCrossFade(imageOptions))
                        .error(R.drawable.station_logo)
                        .into(logoView);

            } else {
                // Any load failure, including a bad URL, shows the bundled station_logo through
                // the error call below.
                url =
                        ServiceUrls.buildUrl(ServiceURL.STATION_RESOURCE_URL, context) + station.getStationImgDir() + "/" + station.getStationImgName();
                RequestBuilder<Drawable> glide =
                        Glide
                                .with(context)
                                .load(url);
                glide.apply(requestOptions)
                        .transition(DrawableTransitionOptions.withCrossFade(imageOptions))
                        .error(R.drawable.station_logo)
                        .into(logoView);
            }

            nameText.setText(station.getCallSign());
            // Zero or negative numbers hide the number text.
            if (station.getStationNumber() > 0) {
                String number;
                // Station numbers can be fractional. Whole ones are zero-padded to three digits (7
                // shows as "007"), and others print as they are (12.1 shows as "12.1").
                if (station.getStationNumber() % 1 == 0) {
                    // The width 3 is a minimum, so 125 stays "125" and 1234 prints all four
                    // digits.
                    number = String.format(Locale.US,"%03.0f", station.getStationNumber());
                } else {
                    number = String.valueOf(station.getStationNumber());
                }
                // Both branches set visibility and text, because a recycled holder keeps the last
                // row's state.
                ratingText.setVisibility(View.VISIBLE);
                ratingText.setText(number);
            } else {
                ratingText.setText("");
                ratingText.setVisibility(View.GONE);
            }

            if (station.getPrograms().size() == 0) {
                // Each branch sets both containers, so a recycled row never shows the empty panel
                // and the program views together.
                programContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.VISIBLE);
                // An empty message leaves whatever text the recycled view already shows.
                if (!"".equals(emptyMessage)) {
                    emptyText.setText(emptyMessage);
                }
                // Resets the bar, because a recycled view may still show another station's
                // progress.
                progressBar.setProgress(0);

            } else {
                programContainer.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
                // The row has one set of views, so only the station's first program, the one on
                // now (as in nowPlaying), fills them; the loop ends after it.
                for (Program program : (List<Program>) station.getPrograms()) {
                    int genreHighlightColor = R.color.solnelix_dark_blue;
                    boolean highlightRow = false;
                    int progressBarDrawable = R.drawable.custom_progressbar;
                    // highlightRow needs the genre mode on and this program's category equal to
                    // the selected genre. With genre mode on and no match, the time text gets no
                    // highlight at all.
                    if (hasGenreFilter) {
                        if (selectedGenre.equalsIgnoreCase(program.getProgramCategory())) {
                            highlightRow = true;
                        }
                    }
                    // Categories outside these four keep the dark blue color and the default
                    // progress drawable.
                    switch(program.getProgramCategory().toLowerCase(Locale.US)) {
                        // The category is lowercased with Locale.US before matching, so "Sports"
                        // and "SPORTS" land here whatever the device locale.
                        case "sports":
                            genreHighlightColor = R.color.sport;
                            progressBarDrawable = R.drawable.custom_progressbar_sports;
                            break;
                        case "news":
                            genreHighlightColor = R.color.news;
                            progressBarDrawable = R.drawable.custom_progressbar_news;
                            break;
                        case "movies":
                            genreHighlightColor = R.color.movie;
                            progressBarDrawable = R.drawable.custom_progressbar_movies;
                            break;
                        case "family":
                            genreHighlightColor = R.color.family;
                            progressBarDrawable = R.drawable.custom_progressbar_family;
                            break;
                    }
                    // Before this line the variable holds a color resource id, and after it a
                    // resolved color value.
                    genreHighlightColor = ContextCompat.getColor(context, genreHighlightColor);

                    // Build title
                    if (program.getProgramAiringType().contains("LIVE") || program.getProgramAiringType().contains("NEW")) {
                        // Icon replaces the first of the two leading spaces
                        String text = "  " + program.getProgramTitle();
                        SpannableStringBuilder programText = new SpannableStringBuilder(text);
                        ImageSpan imageSpan;
                        // LIVE wins when both markers appear.
                        if (program.getProgramAiringType().contains("LIVE")) {
                            imageSpan = new ImageSpan(liveIcon, ImageSpan.ALIGN_BASELINE);
                            // The span covers index 0, the first space. The second space separates
                            // the icon from the title, so "Game" shows as the icon, a space, then
                            // "Game".
                            programText.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        } else if (program.getProgramAiringType().contains("NEW")) {
                            imageSpan = new ImageSpan(newIcon, ImageSpan.ALIGN_BASELINE);
                            programText.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                        titleText.setText(programText, TextView.BufferType.SPANNABLE);
                    } else {
                        titleText.setText(program.getProgramTitle());
                    }

                    // Build time range
                    String start;
                    String end;
                    // Both the 12-hour and 6-hour settings use the preformatted text.
                    if (use12HourFormat || use6HourFormat) {
                        start = program.getStartTimeText();
                        end = program.getEndTimeText();
                    } else {
                        start = program.getStartClock();
                        end = program.getEndClock();
                    }
                    // Example: "8:00 PM" and "9:00 PM" give a text of length 17, so a started
                    // program is highlighted from 0 to 7 and an ended one from 0 to 17.
                    SpannableStringBuilder timeText = new SpannableStringBuilder(start + " - " + end);
                    // This highlight needs no genre filter, while highlightRow needs one, so the
                    // two spans never both apply. A started program highlights its start time,
                    // e.g. "8:00 PM" of "8:00 PM - 9:00 PM", and an ended one highlights the whole
                    // range.
                    if (!hasGenreFilter && program.getStartTime() <= currentTime) {
                        // Highlight time
                        timeText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.highlight_text)), 0,
                                program.getEndTime() <= currentTime ? timeText.length() : start.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if (highlightRow) {
                        // Highlight all
                        timeText.setSpan(new ForegroundColorSpan(genreHighlightColor), 0, timeText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    programTitle.setText(timeText, TextView.BufferType.SPANNABLE);

                    // Build season/episode and episode title (if any)
                    String seasonEpisode = "";
                    // Episode numbers show only with a season: "S02 E05", or "Season 3" without an
                    // episode. Then come ": " and the subtitle, or the subtitle alone when there
                    // is no season. An empty result hides the line.
                    if (program.getSeason() > 0) {
                        // An episode number without a season never shows, because this check sits
                        // inside the season check.
                        if (program.getEpisode() > 0) {
                            seasonEpisode =
                                    "S" + String.format(Locale.US, "%02d", program.getSeason()) + " E" + String.format(Locale.US, "%02d", program.getEpisode());
                        } else {
                            seasonEpisode = "Season " + program.getSeason();
                        }
                    }
                    // Example: season 2, episode 5 and subtitle "Pilot" give "S02 E05: Pilot";
                    // season 0 with "Pilot" gives "Pilot".
                    seasonEpisode += "".equals(program.getProgramSubtitle()) ? "" :
                            ("".equals(seasonEpisode) ? "" :": ") + program.getProgramSubtitle();
                    subtitleText.setText(seasonEpisode);
                    if ("".equals(seasonEpisode)) {
                        subtitleText.setVisibility(View.GONE);
                    } else {
                        subtitleText.setVisibility(View.VISIBLE);
                    }

                    // The drawable is set on every bind, because a recycled row may have shown a
                    // different category.
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(context, progressBarDrawable));
                    // Set program progress within showing
                    if (program.getStartTime() > currentTime) {
                        // A start equal to currentTime skips this branch and gets 0 from the
                        // percentage below, and an end equal to currentTime gets 100 there. When
                        // start, end and currentTime are all equal, 0/0 gives NaN, and the int
                        // cast turns it into 0.
                        progressBar.setProgress(0);
                    } else if (program.getEndTime() < currentTime) {
                        progressBar.setProgress(100);
                    } else {
                        // Program time, in percent, relative to show time
                        double progress = (currentTime * 1.0 - program.getStartTime()) / (program.getEndTime() - program.getStartTime() * 1.0);
                        progressBar.setProgress((int) (progress * 100.0));
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void refreshAd() {
        // Reload the ad at most every 30 minutes
        long currentTime = TimeUtils.getCurrentEpochSeconds();
        // lastAdRefresh advances only when a reload is sent.
        if ((currentTime - lastAdRefresh) > 1800 && adView != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // The same AdView reloads, so the ad row that currently holds it shows the new banner.
            adView.loadAd(adRequest);
            // This is the local currentTime, which hides the field, so the time used for progress
            // and highlights is not changed here.
            lastAdRefresh = currentTime;
        }
    }

    @Override
    public void markRefreshed() {
        // Every StationViewHolder bind calls this, so rows bound at different moments can use
        // different reference times.
        currentTime = TimeUtils.getCurrentEpochSeconds();
    }

    @Override
    public void hideAd() {
        // Only the shared banner's visibility changes; the ad rows stay in the list, and before
        // the banner exists nothing happens.
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAd() {
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each constraint is matched against allStations, so every search starts from the full
     * genre-sorted list and not from the previous result.
     */
    private class StationFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty constraint hands back allStations itself, and publishResults copies it
            // rather than sharing it.
            if (constraint == null || constraint.length() <= 0) {
                results.count = allStations.size();
                results.values = allStations;
            } else {
                List filteredList = new ArrayList();
                // Example: "news" (4 characters) can also match by genre, while "abc" matches only
                // by call sign or number.
                for (Station station : (List<Station>) allStations) {
                    // Name and genre match as substrings ignoring case, with genre checked only
                    // for constraints over 3 characters. The number matches as a string prefix, so
                    // "12" finds 12.0, 120.0 and 12.1.
                    if (station.getCallSign().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            (constraint.length() > 3 && station.getGenre().toLowerCase().contains(constraint.toString().toLowerCase())) ||
                            String.valueOf(station.getStationNumber()).startsWith(constraint.toString())) {
                        filteredList.add(station);
                    }
                }
                results.count = filteredList.size();
                results.values = filteredList;
            }
            return results;
        }

        /**
         * Filter runs performFiltering on a worker thread and this method on the UI thread. Ad
         * rows and program positions are rebuilt from the new list before the views are refreshed.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            displayedStations.clear();
            displayedStations.addAll((List<Station>) results.values);
            // After filtering, ads are added only to lists longer than 6. The constructor and
            // updateStations also add them to shorter lists.
            if (displayedStations.size() > 6) {
                addAds();
            }
            buildPrograms();
            // The whole list is notified because inserting ad rows shifts every position after
            // them.
            notifyDataSetChanged();
        }
    }
}
