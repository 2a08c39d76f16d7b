/*
 * Supplies ViewPager2 pages, one ProgramDetailFragment per ProgramFull, passing the identifiers,
 * start time and time format as fragment arguments. It also builds a short page label whose
 * content depends on the content type chosen at construction, and on the time format preference
 * read once when the adapter is made.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.fragments.ProgramDetailFragment;
import app.schedule.TimeUtils;
import com.solnelix.models.ProgramFull;

import java.util.List;
import java.util.Locale;

public class ProgramPagerAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter {
    private List programs;
    /**
     * Holds "6", "12" or "24" as read from preferences; it picks the time label style and is also
     * passed to each fragment.
     */
    private String timeFormat = "12";
    private int contentType = 0;
    public ProgramPagerAdapter(Fragment fragment, Context context, List programs, int contentType) {
        super(fragment);
        this.programs = programs;
        this.contentType = contentType;
        this.loadTimeFormat(context);
    }

    private void loadTimeFormat(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("UTILS_PREFERENCE", context.MODE_PRIVATE );
        // Read once in the constructor, so a preference changed while the adapter exists is not
        // picked up by it.
        this.timeFormat = prefs.getString("pref_time_format", "12");
    }

    @Override
    public Fragment createFragment(int position) {
        ProgramFull p = (ProgramFull) this.programs.get(position);
        String tvObjectId = p.getTvObjectId();
        String programId = p.getProgramId();
        String stationId = p.getStationId();
        // An episode identifier is passed only when both season and episode are positive;
        // otherwise the fragment receives an empty string.
        String eprogramId = p.getSeason() > 0 && p.getEpisode() > 0 ? p.getProgramId() : "";
        // A program without a positive start time asks for details as of the current moment, in
        // epoch seconds.
        long requestStartTime = p.getStartTime() > 0 ? p.getStartTime() : TimeUtils.getCurrentEpochSeconds();

        final Fragment fragment = new ProgramDetailFragment();
        Bundle args = new Bundle();
        args.putString("tvObjectId", tvObjectId);
        args.putString("eprogramId", eprogramId);
        args.putString("programId", programId);
        args.putString("stationId", stationId);
        args.putLong("requestStartTime", requestStartTime);
        args.putInt("GUIDE_PAGER_POSITION", position);
        args.putString("GUIDE_TIME_FORMAT", timeFormat);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns "" for a null list or an out-of-range position rather than throwing.
     */
    public CharSequence getPageTitle(int position) {
        List <ProgramFull> list = this.programs;

        if(list != null && list.size() > position) {
            ProgramFull p = list.get(position);
            String title = "";

            switch(contentType) {
                case 0:
                    title = p.getOnScreenCallSign();
                    if (p.getStationNumber()  > 0) {
                        // Whole channel numbers are zero-padded to three digits, so 7.0 gives "NBC
                        // - 007"; others print as is, so 7.1 gives "NBC - 7.1". A number of zero
                        // or below adds nothing.
                        title += " - " + (p.getStationNumber() % 1 == 0 ? String.format(Locale.US, "%03.0f", p.getStationNumber()) : String.valueOf(p.getStationNumber()));
                    }
                    break;
                case 1:
                    // A time format other than the three listed leaves the title as "".
                    switch(timeFormat) {
                        case "6":
                            title = p.getShortMeridiemTime();
                            break;
                        case "12":
                            title = p.getStartTimeWithMeridiem();
                            break;
                        case "24":
                            title = p.getStartTime24Hour();
                            break;
                    }
                    break;
                case 2:
                    title = p.getProgramTitle();
                    // Titles longer than 25 characters are cut to their first 24.
                    if(title.length() > 25) {
                        title = title.substring(0, 24);
                    }
                    break;
                case 3:
                    title = p.getShortRelativeAirDate();
                    break;
                default:
                    title = p.getOnScreenCallSign();
                    break;
            }
            return title;
        } else {
            return "";
        }

    }

    /**
     * Bounds-checked, so callers get null rather than an exception for a position outside the
     * list.
     */
    public ProgramFull getProgram(int position) {
        if(position >= 0 && position < this.programs.size()) {
            return (ProgramFull)this.programs.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return this.programs.size();
    }
}
