package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class SimpleProgramAdapter extends RecyclerView.Adapter implements StickyHeaderDecoration.StickyAdapter {
    private Context context;
    private List<ProgramFull> programs;
    private List<ProgramFull> visibleItems;
    private Drawable placeholder;

    private final ItemClickListener clickListener;
    com.bumptech.glide.request.RequestOptions requestOptions = null;
    com.bumptech.glide.request.transition.DrawableCrossFadeFactory imageOptions = null;
    private int[] headerIndices;
    private boolean showThumbnails = true;

    public SimpleProgramAdapter(Context context, List<ProgramFull> programs, ItemClickListener listener) {
        this.clickListener = listener;
        this.context = context;
        this.programs = new ArrayList<>();
        this.visibleItems = new ArrayList<>();
        setPrograms(programs);
        placeholder = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_default_tvs);
        this.requestOptions = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .fitCenter();
        this.imageOptions = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
    }
    private void rebuildItems() {
        /* Find the headers based on air date */
        headerIndices = computeHeaderIndices();

        /* Insert header items into the list of programs */
        int offset = 0;
        // Each insert moves later entries down one: headers [0, 2] over four programs go in at 0
        // and then at 3.
        for (int index : headerIndices) {
            index += offset;
            if (index < programs.size()) {
                // A copy keeps the program row's id; the header keeps that id as
                // originalProgramId.
                ProgramFull headerItem = new ProgramFull(programs.get(index));
                headerItem.setOriginalProgramId(headerItem.getProgramId());
                headerItem.setProgramId("header");
                programs.add(index, headerItem);
                offset++;
            }
        }

        /* Set the visible items **/
        visibleItems.clear();
        int i = 0;
        int vi = 0;
        // i counts all entries and vi only program rows, so realPositionInParentList is the adapter position and
        // realPositionInList the position among programs. Both are written onto the caller's objects.
        for (ProgramFull pfull: programs) {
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
     * starts a header and a new header starts wherever the relative air date
     * changes.
     * @return an array of indices representing the headers of the program list
     */
    private int[] computeHeaderIndices() {
        ArrayList<Integer> headers = new ArrayList<>();

        /* Put the first ProgramFull (should be the first in the list) in the header list */
        if (programs.size() > 0) {
            String currentHeaderValue = programs.get(0).getRelativeAirDate();
            headers.add(0);
            for (int i = 1; i < programs.size(); i++) {
                // Headers follow the relative air date, compared ignoring case. A date that
                // returns after another one gets a new header. A null date on a later entry always
                // counts as a change; on the first it throws NullPointerException.
                if (!currentHeaderValue.equalsIgnoreCase(programs.get(i).getRelativeAirDate())) {
                    currentHeaderValue = programs.get(i).getRelativeAirDate();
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
            ((HeaderViewHolder)holder).bind(programs.get(position), position);
        } else if (holder instanceof AdViewHolder) {
            ((AdViewHolder)holder).bind();
        } else {
            ((ProgramViewHolder)holder).bind(programs.get(position), position, clickListener);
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
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.program_row, parent, false);
            return new ProgramViewHolder(view);
        }
    }

    /**
     * The adapter's own list of program rows, refilled by each setPrograms.
     */
    public List<ProgramFull> getItems() {
        return this.visibleItems;
    }
    public void setShowThumbnails(boolean showThumbnails) {
        this.showThumbnails = showThumbnails;
    }

    public void bindTitle(TextView view, ProgramFull pf, int position) {
        if ("ads_small".equalsIgnoreCase(pf.getProgramTitle())) {
            view.setText(pf.getStationId());
        } else {
            // A header shows the relative air date of the program it was copied from.
            view.setText(pf.getRelativeAirDate());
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
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(program, position);
                }
            });
            titleView.setText(program.getProgramTitle());

            String seasonText = "";
            if (program.getSeason() > 0) {
                if (program.getEpisode() > 0) {
                    seasonText = "S" + String.format(Locale.US, "%02d", program.getSeason())
                            + " E" + String.format(Locale.US, "%02d", program.getEpisode());
                } else {
                    seasonText = "Season " + program.getSeason();
                }
            }

            // ": " only joins two non-empty parts: "S01 E03: Pilot", or "Season 1" when there is
            // no episode.
            String subtitle = seasonText + (("".equals(program.getProgramSubtitle())) ? "" :
                    (("".equals(seasonText)) ? "" : ": ") + program.getProgramSubtitle()
            );
            this.subtitleView.setText(subtitle);
            if (!"".equals(subtitle)) {
                this.subtitleView.setVisibility(View.VISIBLE);
            } else {
                this.subtitleView.setVisibility(View.GONE);
            }

            this.genreView.setText(program.getStartTimeNoMeridiem());
            this.descriptionView.setText(program.getStartMeridiem());
            String stationNumberString = "";
            if (program.getStationNumber() > 0) {
                // Whole numbers keep two digits (7.0 gives "07"); others print as is (4.1 gives
                // "4.1"). Zero or below adds no number.
                if (program.getStationNumber() % 1 == 0) {
                    stationNumberString = String.format(Locale.US, "%02.0f", program.getStationNumber());
                } else {
                    stationNumberString = String.valueOf(program.getStationNumber());
                }
            }
            String stationNumberAppend = (!"".equals(stationNumberString)) ? " (" + stationNumberString + ")" : "";
            stationNumberAppend = program.getOnScreenCallSign() + stationNumberAppend;
            this.detailsView.setText(stationNumberAppend);
            // Empty only when the call sign is empty and no number is shown.
            if (!"".equals(stationNumberAppend)) {
                this.detailsView.setVisibility(View.VISIBLE);
            } else {
                this.detailsView.setVisibility(View.GONE);
            }

            com.bumptech.glide.RequestBuilder<Drawable> rb;
            // Both branches make a request, so a recycled row drops the previous program's image.
            if (showThumbnails && !"".equals(program.getShowImageDir()) && !"".equals(program.getShowImageName())) {
                String imgUrl = ServiceUrls.buildUrl(ServiceURL.THUMB_RESOURCE_URL, context)
                        + program.getShowImageDir() + "/thumb150x200_" + program.getShowImageName();
                if ("".equals(imgUrl)) return;
                rb = com.bumptech.glide.Glide.with(context)
                        .load(imgUrl);
            } else {
                rb = com.bumptech.glide.Glide.with(context)
                        .load(placeholder);
            }
            rb.apply(requestOptions)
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
            // Ad rows are only emptied; no view is added to them here.
            this.adContainer.removeAllViews();
        }

    }

    // replaces the dataset and rebuilds the header and visible items
    public void setPrograms(List<ProgramFull> programs) {
        // Copying keeps header inserts out of the caller's list.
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
     *         {@code itemPosition} that is marked as a header, or 0 if there is none
     */
    @Override
    public int getHeaderPosition(int itemPosition) {
        // Nearest header at or before itemPosition; 0 when there is none, also for NO_POSITION.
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
        // Types must match onCreateViewHolder: 0 program, 1 ad, 2 header.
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
