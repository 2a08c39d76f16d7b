package app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.fragments.StationListFragment2;

public class DayPagerAdapter extends h0.a_2 {

    String stationId;
    public DayPagerAdapter(androidx.fragment.app.j_2 host, String stationId) {
        super(host);
        this.stationId = stationId;
    }

    /**
     * Each page gets its own fragment with its day index (0–6) as "numberDay" and the shared
     * station id.
     */
    @Override
    public Fragment N(int i) {
        Fragment fragment = new StationListFragment2();
        Bundle args = new Bundle();
        args.putInt("numberDay", i );
        args.putString("STATION_ID",stationId);
        fragment.setArguments(args);

        return fragment;
    }

    // one page per day of the week
    @Override
    public int o() {
        return 7;
    }
}
