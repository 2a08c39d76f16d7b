package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnelix.R;
import com.solnelix.constants.ServiceURL;
import com.solnelix.models.ProgramFull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.data.ServiceUrls;
import app.recycler.StickyHeaderDecoration;
import app.text.BadgeSpan;

/**
 * RecyclerView adapter for a list of {@link ProgramFull} items.  Shows
 * three kinds of rows: a header (station call sign + number), a small ad
 * and the program details itself. A header is inserted wherever the station
 * changes in the list.
 */
public class ProgramAdapter extends RecyclerView.Adapter implements StickyHeaderDecoration.StickyAdapter {

    /** The click listener that is informed when a program item is clicked **/
    private final ItemClickListener clickListener;
    /** The context of the containing activity **/
    private Context context;
    /** The list of Programs this adapter will display **/
    private List<ProgramFull> programs;
    /** The program items without the header and ad entries **/
    private List<ProgramFull> visibleItems;
    /** Drawable to use as a placeholder image **/
    private Drawable placeholder;
    /** Options to use when loading the images into a view asynchronously **/
    com.bumptech.glide.request.RequestOptions requestOptions = null;
    /** Transition settings used when loading the images */
    com.bumptech.glide.request.transition.DrawableCrossFadeFactory imageOptions = null;
    /** Positions in the program list at which a header starts (where the station changes). */
    private int[] headerIndices;
    private boolean showThumbnails = true;

    /** An AdView that is shared for all entries in the adapter**/
    private com.google.android.gms.ads.AdView adView;

    /**
     * Runs setPrograms before loadAd, so loadAd sees the ad entries of the given list.
     */
    public ProgramAdapter(Context context, List<ProgramFull> programs, ItemClickListener listener) {
        clickListener = listener;
        this.context = context;
        this.programs = new ArrayList<>();
        this.visibleItems = new ArrayList<>();
        setPrograms(programs);
        placeholder = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_default_tvs);
        requestOptions = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .fitCenter();
        imageOptions = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
        loadAd();
    }
    /**
     * Inserts header items (copies whose program id is set to "header") into
     * the {@link #programs} list at every header index and rebuilds the list of
     * visible items, which leaves out the header and "ads_small" entries.
     * Every visible item gets its position in the program list and its
     * position among the visible items.
     */
    private void rebuildItems() {
        /* Find the headers based on station */
        headerIndices = computeHeaderIndices();

        /* Insert header items into the list of programs */
        int offset = 0;
        // Each insert moves every later entry down one, so offset adds the number of headers
        // already put in. Example: headers [0, 3] over five programs go in at 0, then at 3 + 1 =
        // 4, giving seven entries.
        for (int index : headerIndices) {
            index += offset;
            if (index < programs.size()) {
                // A copy is inserted so the program row keeps its own id. The header keeps that id
                // as originalProgramId and takes "header", which getItemViewType maps to type 2.
                ProgramFull headerItem = new ProgramFull(programs.get(index));
                headerItem.setOriginalProgramId(headerItem.getProgramId());
                headerItem.setProgramId("header");
                programs.add(index, headerItem);
                offset++;
            }
        }

        /* Set the visible items **/
        visibleItems.clear();
        // i counts every entry and vi only program rows. Example: [header, A, B, header, C] gives
        // list/visible indices A 1/0, B 2/1, C 4/2. The indices are written onto the same objects
        // the caller passed in.
        int i = 0;
        int vi = 0;
        for (ProgramFull pfull : programs) {
            if ("ads_small".equals(pfull.getProgramId()) || "header".equals(pfull.getProgramId())) {
                i++;
                continue;
            }
            pfull.setRealPositionInParentList(i);
            pfull.setRealPositionInList(vi);
            visibleItems.add(pfull);
            i++;
            vi++;

        }
    }

    /**
     * Finds header indices in the array of programs. The first program always
     * starts a header and a new header starts wherever the station id changes.
     *
     * @return an array of indices representing the headers of the program list
     */
    private int[] computeHeaderIndices() {
        ArrayList<Integer> headers = new ArrayList<>();

        /* Put the first ProgramFull (should be the first in the list) in the header list */
        if (programs.size() > 0) {
            String currentHeaderValue = programs.get(0).getStationId();
            headers.add(0);
            for (int i = 1; i < programs.size(); i++) {
                // Station ids match ignoring case. A station that returns after another one gets a
                // second header, and ad entries are compared like any other entry. A null id, and
                // any entry after one, always counts as a change.
                if (currentHeaderValue == null || !currentHeaderValue.equalsIgnoreCase(programs.get(i).getStationId())) {
                    currentHeaderValue = programs.get(i).getStationId();
                    headers.add(i);
                }
            }
        }
        int[] temp = new int[headers.size()];
        for (int i = 0; i < headers.size(); i++) {
            temp[i] = headers.get(i);
        }
        return temp;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(programs.get(position), position);
        } else if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).bind();
        } else {
            ((ProgramViewHolder) holder).bind(programs.get(position), position, clickListener);
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.program_card_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.program_row_ads_small, parent, false);
            return new ProgramAdapter.AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.program_row, parent, false);
            return new ProgramAdapter.ProgramViewHolder(view);
        }
    }

    /**
     * Builds the one shared ad view on the first call that finds an "ads_small" entry. Later calls
     * leave it as is, and with no ad entry nothing is built.
     */
    public void loadAd() {
        for (ProgramFull pf : programs) {
            if (!pf.getProgramId().equalsIgnoreCase("ads_small")) continue;
            if (adView == null) {
                adView = new com.google.android.gms.ads.AdView(context);
                adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
            break;
        }
    }

    /**
     * The adapter's own list, cleared and refilled by each setPrograms.
     */
    public List<ProgramFull> getVisibleItems() {
        return this.visibleItems;
    }

    /**
     * Only rows bound after this call follow the new setting; nothing here rebinds rows already
     * shown.
     */
    public void setShowThumbnails(boolean showThumbnails) {
        this.showThumbnails = showThumbnails;
    }


    public void bindTitle(TextView view, ProgramFull pf, int position) {
        // This tests the title, not the program id. Such entries show the station id instead of
        // the call sign.
        if ("ads_small".equalsIgnoreCase(pf.getProgramTitle())) {
            view.setText(pf.getStationId());
        } else {
            String stationNumberString = "";
            if (pf.getStationNumber() > 0) {
                // Whole numbers print with at least two digits and others as they are: 7.0 gives
                // "07", 4.1 gives "4.1". A number of zero or below adds nothing.
                if (pf.getStationNumber() % 1 == 0) {
                    stationNumberString = String.format(Locale.US, "%02.0f", pf.getStationNumber());
                } else {
                    stationNumberString = String.valueOf(pf.getStationNumber());
                }
            }
            String stationNumberAppend = (!"".equals(stationNumberString)) ? " (" + stationNumberString + ")" : "";
            view.setText(pf.getOnScreenCallSign() + stationNumberAppend);
        }
    }

    // allows clicks events to be caught
    public interface ItemClickListener {
        void onItemClick(ProgramFull program, int position);
    }

    // stores and recycles views as they are scrolled off screen
    public class ProgramViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public TextView genreView;
        public TextView descriptionView;
        public TextView detailsView;
        public ImageView thumbnailView;

        ProgramViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.program_title);
            subtitleView = (TextView) itemView.findViewById(R.id.program_subtitle);
            genreView = (TextView) itemView.findViewById(R.id.program_genre);
            descriptionView = (TextView) itemView.findViewById(R.id.program_description);
            detailsView = (TextView) itemView.findViewById(R.id.program_details);
            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);

        }

        void bind(final ProgramFull program, final int position, final ItemClickListener listener) {
            // Captures the position at bind time, an adapter position that counts headers and ads.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(program, position);
                }
            });

            titleView.setText(program.getProgramTitle());
            // genreView holds the start time and descriptionView its meridiem; the genre text goes
            // to detailsView below.
            genreView.setText(program.getStartTimeNoMeridiem());
            descriptionView.setText(program.getStartMeridiem());

            String genreText = "";
            int programDetailsTextColor;
            String titleBadge = "";
            String subtitle = "";
            // Movies show the runtime as details, the rating as badge, and genres (else network)
            // as subtitle. Other programs show "network / runtime", the airing type as badge, and
            // season and episode.
            if ("movie".equalsIgnoreCase(program.getStype())) {
                String runtime = "";
                String rating = "";

                if (program.getSduration() > 0) {
                    runtime = program.getSduration() + " min ";
                }
                // A rating of "none" or empty gets no badge.
                if (!"none".equals(program.getProgramRating()) && !"".equals(program.getProgramRating())) {
                    rating = "  " + program.getProgramRating() + " ";
                }
                programDetailsTextColor = R.color.program_listing_item_movie_details;
                if (!"".equals(program.getGenres())) {
                    subtitle = program.getGenres();
                } else if (!"".equals(program.getNetwork())) {
                    subtitle = program.getNetwork() + " ";
                }
                genreText = runtime;
                titleBadge = rating;
            } else {
                if (!"".equals(program.getNetwork())) {
                    genreText = program.getNetwork();
                }
                if (program.getSduration() > 0) {
                    if (!"".equals(genreText)) genreText += " / ";
                    genreText += program.getSduration() + " min ";
                }
                if (!"".equals(program.getProgramAiringType())) {
                    titleBadge = "  " + program.getProgramAiringType() + " ";
                }
                String seasonText = "";
                if (program.getSeason() > 0) {
                    if (program.getEpisode() > 0) {
                        seasonText = "S" + String.format(Locale.US, "%02d", program.getSeason())
                                + " E" + String.format(Locale.US, "%02d", program.getEpisode());
                    } else {
                        seasonText = "Season " + program.getSeason();
                    }
                }

                // ": " is added only when both parts exist. Example: season 2, episode 5 and
                // "Pilot" give "S02 E05: Pilot"; season 2 alone gives "Season 2".
                subtitle = seasonText +
                        (("".equals(program.getProgramSubtitle())) ? "" :
                                (("".equals(seasonText)) ? "" : ": ") + program.getProgramSubtitle()
                        );
                programDetailsTextColor = R.color.program_listing_item_details;
            }
            if (!"".equals(titleBadge)) {
                SpannableStringBuilder str = new SpannableStringBuilder(genreText);
                str.append(titleBadge);
                // The span starts one past the start of titleBadge, which begins with two spaces,
                // so the first space stays outside the badge. Example: "120 min " plus "  PG " is
                // 13 chars, and the span covers 9 to 13, " PG ".
                str.setSpan(new BadgeSpan(androidx.core.content.ContextCompat.getColor(context, programDetailsTextColor), androidx.core.content.ContextCompat.getColor(context, R.color.program_listing_item_top_details), 0.75f),
                        str.length() - titleBadge.length() + 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                this.detailsView.setText(str, TextView.BufferType.SPANNABLE);
                this.detailsView.setVisibility(View.VISIBLE);
            } else {
                detailsView.setText(genreText);
                if ("".equals(genreText)) {
                    this.detailsView.setVisibility(View.GONE);
                } else {
                    this.detailsView.setVisibility(View.VISIBLE);
                }

            }

            subtitleView.setText(subtitle);
            if (!"".equals(subtitle)) {
                this.subtitleView.setVisibility(View.VISIBLE);
            } else {
                this.subtitleView.setVisibility(View.GONE);
            }

            com.bumptech.glide.RequestBuilder<Drawable> rb;
            // Both branches make a request, so a recycled row never keeps the previous image. The
            // placeholder is used when thumbnails are off or either image part is empty.
            if (showThumbnails && !"".equals(program.getShowImageDir()) && !"".equals(program.getShowImageName())) {
                String imgUrl = ServiceUrls.buildUrl(ServiceURL.THUMB_RESOURCE_URL, context)
                        + program.getShowImageDir() + "/thumb150x200_" + program.getShowImageName();
                rb = com.bumptech.glide.Glide.with(context)
                        .load(imgUrl);
            } else {
                rb = com.bumptech.glide.Glide.with(context)
                        .load(placeholder);
            }
            rb
                    .apply(requestOptions)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(imageOptions))
                    .error(R.drawable.ic_default_tvs)
                    .into(thumbnailView);

        }

    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.program_title);
        }

        void bind(ProgramFull program, int position) {
            bindTitle(this.titleView, program, position);
        }

    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        LinearLayout adContainer;

        AdViewHolder(View itemView) {
            super(itemView);
            this.adContainer = (LinearLayout) itemView.findViewById(R.id.adContainer);
        }

        void bind() {
            // This row is itself an "ads_small" entry, so loadAd finds one and adView is set
            // before the lines below use it.
            if (adView == null) {
                loadAd();
            }
            // A view can have only one parent, so the shared ad view is taken from the row that
            // showed it before. It ends up in whichever ad row was bound last.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }

    }

    // replaces the dataset and rebuilds the header and visible items
    public void setPrograms(List<ProgramFull> programs) {
        // The given list is copied, so inserting headers leaves the caller's list unchanged.
        this.programs.clear();
        this.programs.addAll(programs);
        rebuildItems();
    }

    /**
     * Return true if this position is a header.
     *
     * @param itemPosition a given list item position
     * @return true if that list item is a header, false if otherwise
     */
    @Override
    public boolean isHeader(int itemPosition) {
        return itemPosition != RecyclerView.NO_POSITION && getItemViewType(itemPosition) == 2;
    }

    /**
     * Return the list item id for a header at {@code headerPosition}
     *
     * @param headerPosition the header position within the list
     * @return the list item id for a header
     */
    @Override
    public int getHeaderLayoutId(int headerPosition) {
        return R.layout.program_card_header;
    }

    /**
     * Bind data from the item at {@code programPosition} to the given
     * {@code headerView}
     *
     * @param headerView the view that will become a header
     * @param programPosition the position of the program list item
     */
    @Override
    public void bindHeader(View headerView, int programPosition) {
        // programPosition counts header and ad entries, like the adapter position.
        ProgramFull pfull = this.programs.get(programPosition);
        TextView titleView = (TextView) headerView.findViewById(R.id.program_title);
        bindTitle(titleView, pfull, programPosition);

    }

    /**
     * Return the program list position of the header that represents the item
     * at {@code itemPosition}
     *
     * @param itemPosition a given program list item position
     * @return the first list element position before and including
     * {@code itemPosition} that is marked as a header, or 0 if there is none
     */
    @Override
    public int getHeaderPosition(int itemPosition) {
        // Walks back to the nearest header at or before itemPosition. Returns 0 when there is
        // none, also for NO_POSITION, which isHeader rejects.
        do {
            if (isHeader(itemPosition)) {
                return itemPosition;
            }
        } while (--itemPosition >= 0);
        return 0;
    }

    // return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return programs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Types must match onCreateViewHolder: 0 program, 1 ad, 2 header. A null program id throws
        // NullPointerException.
        ProgramFull temp = programs.get(position);
        if (temp.getProgramId().equalsIgnoreCase("ads_small")) {
            return 1;
        } else if (temp.getProgramId().equalsIgnoreCase("header")) {
            return 2;
        } else {
            return 0;
        }
    }

}
