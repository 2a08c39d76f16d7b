/*
 * Lists the stations of a chosen headend so the user can check which ones to add to a custom
 * lineup. onCreate takes the headend and location from the arguments, gets a
 * HeadendLineupViewModel scoped to the activity, clears it on a fresh start, and observes its
 * status and lineup data. Each lineup delivery goes through showStations, which sets each
 * station's active flag and fills the list adapter; getSelectedStations later reads those flags
 * back. The observers use the fragment as lifecycle owner, so values arrive only once it is
 * started, after onCreateView has created the views they touch.
 */
package app.fragments;

import app.activities.HostActivity;
import app.adapter.StationListAdapter;
import app.data2.StationDao;
import app.dialogs.StationListingsDialog;
import app.guide.HeadendLineupViewModel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.solnelix.models.Headend;
import com.solnelix.models.LocationInfo;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.CustomLineupConfigActivity;
import com.solnelix.tvlistings.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelSelectionFragment extends Fragment {
    ListView stationList;
    TextView countText;
    StationListAdapter stationAdapter = null;
    /**
     * Replaced by showStations on each delivery; it is the same list the adapter shows, so checks
     * made in the list are visible through getStations and getSelectedStations.
     */
    List stations = new ArrayList();
    View rootView = null;
    int stationCount;
    boolean noStations = false;
    Headend headend = null;
    LocationInfo locationInfo = null;
    HeadendLineupViewModel lineupViewModel;
    /**
     * True when the fragment was recreated from saved state. showStations then keeps the existing
     * checks instead of clearing them.
     */
    boolean restored = false;

    /**
     * A status of 4 ends loading by hiding the progress view and showing the empty view. Other
     * positive values go to the host's progress display together with a refresher for this
     * fragment, and 0 or negative values are ignored.
     */
    private void handleLoadingState(Integer progress) {

        if (progress == 4) {
            // Hide loading view and show empty view
            rootView.findViewById(R.id.loading_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);

        } else if (progress > 0) {
            // Show progress bar.
            ((HostActivity)requireActivity()).showProgress(progress, new ChannelSelectionRefresher(this));
        }
    }

    private void onLineupLoaded(List stations) {
        // The count comes from the view model, not from the list size, so the count text may
        // differ from the number of rows.
        showStations(stations, lineupViewModel.getTotalStations());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_channel_selection, container, false);
        stationList = rootView.findViewById(R.id.list_view_stations);

        stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The station is taken from the adapter by row position, so a tap shows a preview
                // and never changes the checked state.
                Station station = (Station) stationList.getAdapter().getItem(position);
                showStationPreview(station);
            }
        });

        //Count Text
        countText = rootView.findViewById(R.id.station_count);

        return rootView;
    }

    public Headend getHeadend() {
        return headend;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public List getStations() {
        return this.stations;
    }

    /**
     * The stations whose box is checked.
     */
    public List<Station> getSelectedStations() {
        // An active flag of 1 means checked. Each call builds a new list in lineup order.
        List<Station> selected = new ArrayList<Station>();
        for (Object s : stations) {
            if (((Station) s).getStationActive() == 1)
                selected.add((Station) s);
        }
        return selected;
    }

    public void showStationPreview(Station station) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        StationListingsDialog newFragment = new StationListingsDialog();
        Bundle args = new Bundle();
        args.putSerializable("DIALOG_STATION_OBJECT", station);
        newFragment.setArguments(args);
        newFragment.show(fragmentManager, "StationListingsPreviewDialogFragment");
    }

    public void showStations(List stations, int stationCount) {

        boolean isCustomLineup = getActivity().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE)
                .getBoolean("UTILS_IS_LINEUP_CUSTOM", false);

        // A newly loaded lineup starts with nothing checked (the service sends every station
        // active); the user picks the channels. A restored screen keeps its picks.
        for (Object s : stations) {
            // The adapter is still null only on the first delivery, so later deliveries keep the
            // user's checks.
            if (stationAdapter == null && !restored) ((Station) s).setStationActive(0);
        }

        // In custom mode, stations already in the local station table are checked and marked
        // added, which overrides the reset above. Every station's order is reset to 0. The station
        // table is queried once per station.
        if(isCustomLineup) {
            StationDao stationDao = new StationDao(getContext(), true);
            stationDao.open();
            Station station;
            for (Object s : stations) {
                station = (Station) s;
                //reset position
                station.setStationOrder(0);
                //Check if existed
                if(stationDao.stationExists(station.getStationId())) {
                    station.setStationActive(1);
                    station.setAdded(true);
                }
            }
            stationDao.close();
        }

        this.stations = stations;
        this.stationCount = stationCount;
        // The first delivery creates the adapter and hides the loading view. Later deliveries swap
        // the data into the existing adapter.
        if (stationAdapter == null) {
            stationAdapter = new StationListAdapter(getActivity(), this.stations);
            stationList.setAdapter(stationAdapter);
            stationAdapter.notifyDataSetChanged();

            //Hide progress bar
            rootView.findViewById(R.id.loading_view).setVisibility(View.GONE);
        } else {
            //Update station list
            stationAdapter.replaceStations(stations);
            stationAdapter.notifyDataSetChanged();
        }

        //Update count text
        countText.setText(this.stationCount > 0 ? this.stationCount + " channels" : "");

        // An empty lineup shows the empty view and sets noStations. The selection hint toast
        // appears on every non-empty delivery.
        if (this.stations.size() == 0) {
            //Show empty view
            getActivity().findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            noStations = true;
        } else {
            //Hide empty view
            getActivity().findViewById(R.id.empty_view).setVisibility(View.GONE);
            noStations = false;
            //Show selection list
            Toast.makeText(getContext(), "Please select channels you want to add!", Toast.LENGTH_LONG).show();
        }

        //Change title
        if(headend != null) {
            // For headend name "Cable" and device "HD", the title becomes "Cable (HD)". This
            // requires the host to be CustomLineupConfigActivity.
            String title = headend.getName() + " (" + headend.getDeviceName() + ")";
            ((CustomLineupConfigActivity) getActivity()).setActionBarTitle(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lineupViewModel = new ViewModelProvider(requireActivity()).get(HeadendLineupViewModel.class);

        // The view model belongs to the activity, so a fresh fragment clears data left from an
        // earlier headend. A recreated fragment keeps the loaded lineup.
        if (savedInstanceState == null) {
            lineupViewModel.clear();
        }
        restored = savedInstanceState != null;

        // The arguments must be present; the "ARG_HEADEND" and "ARG_LOCATION_INFO" entries may be
        // null.
        Bundle bundle = getArguments(); //Bundle passed to this fragment
        //headend & locationInfo
        headend = (Headend)bundle.getSerializable("ARG_HEADEND");
        locationInfo = (LocationInfo) bundle.getSerializable("ARG_LOCATION_INFO");

        lineupViewModel.getStatus().observe(this, value -> {
            handleLoadingState((Integer) value);
        });

        // Without a headend no lineup is requested, and only the status observer stays active.
        if(headend != null) {
            lineupViewModel.loadLineup(headend.getHeadendId(), headend.getDeviceFlag()).observe(this,
                    value -> { onLineupLoaded((List) value); });
        }
    }
}
