/*
 * Supplies a ViewPager2 with seven StationDayListingsFragment pages, one per day. Each page gets
 * its index as "numberDay" and the station id from the constructor as "STATION_ID".
 */
package app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.fragments.StationDayListingsFragment;

public class DayPagerAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter {

    String stationId;
    public DayPagerAdapter(androidx.fragment.app.FragmentActivity host, String stationId) {
        super(host);
        this.stationId = stationId;
    }

    @Override
    public Fragment createFragment(int i) {
        // A new fragment is built on each call, and the index i runs from 0 to 6.
        Fragment fragment = new StationDayListingsFragment();
        Bundle args = new Bundle();
        args.putInt("numberDay", i );
        args.putString("STATION_ID",stationId);
        fragment.setArguments(args);

        return fragment;
    }

    // one page per day of the week
    @Override
    public int getItemCount() {
        return 7;
    }
}
