/*
 * Shows a headend's station list with a select-all box and a preview dialog for each row, fed by
 * an activity-scoped HeadendLineupViewModel. onCreate reads the headend and location from the
 * arguments, clears the view model on a fresh start, and observes both the load status and the
 * lineup. onCreateView builds the views only once and keeps them. Lineup results go through
 * updateStationList, which builds or refreshes the list adapter, the count label and the empty
 * placeholder. Status changes either show the empty state or are handed to the host activity
 * together with a LineupFetcher.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.activities.HostActivity;
import app.adapter.SelectableStationListAdapter;
import app.dialogs.StationListingsDialog;
import app.guide.HeadendLineupViewModel;
import com.solnelix.models.Headend;
import com.solnelix.models.LocationInfo;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.LineupConfigActivity;
import com.solnelix.tvlistings.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stations of one headend. The headend and location come from the arguments read in
 * onCreate, and loading runs through HeadendLineupViewModel.
 */
public class HeadendStationsFragment extends Fragment {

    SelectableStationListAdapter adapter = null;
    List stations = new ArrayList<Station>();
    View rootView = null;
    Headend headend = null;
    LocationInfo locationInfo = null;
    HeadendLineupViewModel viewModel;
    TextView countLabel;
    ListView channelList;
    CheckBox selectAllBox;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and cached; later calls return the same view, so the listeners
        // and views found here carry over when the view is recreated.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_headend_stations,container, false);
            selectAllBox = rootView.findViewById(R.id.checkBox);
            // A click listener, unlike a checked-change listener, fires only for user taps, so
            // setting the box back after Cancel does not reopen the dialog.
            selectAllBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    confirmSelectAll(checkBox.isChecked(), checkBox);
                }
            });

            channelList = rootView.findViewById(R.id.channelListView);
            channelList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    final Station selectedStation = (Station) channelList.getAdapter().getItem(position);
                    showPreviewDialog(selectedStation);
                }
            });
            countLabel = rootView.findViewById(R.id.selectedCountLabel);


        }


        return rootView;
    }

    /**
     * Status 4 hides the progress bar and shows the empty placeholder. Any other positive status
     * goes to the host activity, which must be a HostActivity, along with a LineupFetcher that
     * refreshes this headend's lineup. Zero or negative values are ignored.
     */
    private void handleLoadState(Integer progress) {
        if (progress == 4) {
            rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutEmpty).setVisibility(View.VISIBLE);
        } else if (progress > 0) {
            ((HostActivity)requireActivity()).handleLoadStatus(progress, new LineupFetcher(HeadendStationsFragment.this));
        }
    }


    public void uncheckAll() {
        for (Station station : (List<Station>) adapter.getStations()) {
            station.setStationActive(0);
            station.setEdited(true);
        }
        adapter.notifyDataSetChanged();
    }



    public Headend getHeadend() {
        return headend;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public List getStations() {
        return stations;
    }


    public void showPreviewDialog(Station station) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        StationListingsDialog previewDialog = new StationListingsDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("DIALOG_STATION_OBJECT", station);
        previewDialog.setArguments(bundle);
        previewDialog.show(fm, "StationListingsPreviewDialogFragment");
    }


    public void checkAll() {
        for (Station station : (List<Station>) adapter.getStations()) {
            station.setStationActive(1);
            station.setEdited(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Confirms a bulk check or uncheck. Cancel flips the box back to its state before the click,
     * since the box was already toggled when this ran.
     */
    public void confirmSelectAll(boolean isChecked, final CompoundButton button) {
        final boolean checked = isChecked;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Before the stations have loaded there is nothing to check
                if (adapter == null) return;
                if (checked) {
                    checkAll();
                } else {
                    uncheckAll();
                }
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                button.setChecked(!checked);
                dialog.dismiss();
            }
        });

        String title = "";
        if (isChecked) {
            alertDialogBuilder.setMessage("Select all channels?");
            title = "Check All";
        } else {
            alertDialogBuilder.setMessage("Uncheck all channels?");
            title = "Uncheck All";
        }
        alertDialogBuilder.setTitle(title);

        // show alert
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();


    }


    /**
     * Builds the adapter on first use and otherwise swaps in the new list. count only drives the
     * label: 12 shows "12 channels" and 0 clears it. Setting the action bar title to the headend
     * name with the device in parentheses needs a LineupConfigActivity host.
     */
    public void updateStationList(List stationList, int count) {
        stations = stationList;
        if (adapter == null) {
            adapter = new SelectableStationListAdapter(getActivity(), stations);
        } else {
            adapter.setStations(stations);
        }

        channelList.setAdapter(adapter);
        adapter.notifyDataSetChanged();


        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);


        String selectCountTitle = (count > 0) ? count + " channels" : "";
        countLabel.setText(selectCountTitle);

        if (stations.size() ==0) {
            rootView.findViewById(R.id.layoutEmpty).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.layoutEmpty).setVisibility(View.GONE);
        }

        if(headend!=null) {
            String providerName = headend.getName() + " (" + headend.getDeviceName() + ")";
            ((LineupConfigActivity) getActivity()).setActionBarTitle(providerName);
        }
    }


    private void onStationsLoaded(List stations) {
        updateStationList(stations, viewModel.getSelectedCount());
    }

    /**
     * The view model is shared through the activity. Clearing it only when there is no saved state
     * drops earlier data on a fresh start but keeps loaded data across recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(HeadendLineupViewModel.class);
        if (savedInstanceState == null) {
            viewModel.clear();
        }

        // Arguments are required: a null bundle throws here. Without a headend no lineup load
        // starts and only the status observer runs.
        Bundle arg = getArguments();
        headend = (Headend) arg.getSerializable("ARG_HEADEND");
        locationInfo = (LocationInfo) arg.getSerializable("ARG_LOCATION_INFO");

        viewModel.getStatus().observe(this, val -> handleLoadState((Integer) val));

        if(headend != null) {
            viewModel.loadLineup(headend.getHeadendId(), headend.getDeviceFlag())
                    .observe(this, val -> onStationsLoaded((List)val));
        }
    }


}
