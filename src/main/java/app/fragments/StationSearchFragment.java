/*
 * Searches TV stations through a StationSearchViewModel shared with the hosting activity and lists
 * them with a StationSearchAdapter. In onCreate, the query and a "true"/"false" time zone
 * expansion flag are restored from saved state, or the query is taken from the "search_key"
 * argument. Both are passed to the view model, whose station lists go to showStations and whose
 * status goes to handleStatus. showStations marks the stations already stored locally before
 * showing them, and tapping a row opens a StationListingsDialog preview. The expand checkbox sets
 * the flag used by the next search, and a non-empty result unchecks it again.
 */
package app.fragments;

import app.adapter.StationSearchAdapter;
import app.data2.StationDao;
import app.dialogs.StationListingsDialog;
import app.guide.StationSearchViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.solnelix.models.Station;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.SearchStationActivity;

import java.util.List;

public class StationSearchFragment extends Fragment
{
    StationSearchAdapter adapter;
    ListView stationList;
    View rootView = null;
    CheckBox expandCheckBox;

    String query = "";
    /**
     * Kept as the string "true" or "false" and passed unchanged to the view model.
     */
    String timeZoneExpanded = "false"; // default


    StationSearchViewModel viewModel;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_station_search, container, false);


        // expand time zone for search
        expandCheckBox = rootView.findViewById(R.id.checkbox_optional);
        // Changing the checkbox only updates the flag and calls the activity's focusSearch; no
        // search runs until search is called.
        expandCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                timeZoneExpanded = isChecked ? "true" : "false";
                ((SearchStationActivity)getActivity()).focusSearch();
            }
        });


        stationList = rootView.findViewById(R.id.stationList);
        stationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row's Station is read back from the list's adapter by position.
                Station s = (Station)stationList.getAdapter().getItem(position);

                showPreview(s);
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("key", query);
        // Both values are restored in onCreate. Without saved state, timeZoneExpanded keeps its "false"
        // default.
        outState.putString("expandTimeZone", timeZoneExpanded);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // no query yet, so show the blank search page
        if (query.length() == 0)
        {
            rootView.findViewById(R.id.progress_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.empty_holder).setVisibility(View.GONE);
        }
    }

    public void hideSearchViews()
    {
        rootView.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.search_layout).setVisibility(View.GONE);
    }

    public void showPreview(Station s)
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        StationListingsDialog dialog = new StationListingsDialog();

        Bundle args = new Bundle();
        // The dialog receives the Station in its arguments through putSerializable, so Station
        // must be Serializable.
        args.putSerializable("DIALOG_STATION_OBJECT", s);
        dialog.setArguments(args);

        dialog.show(fm, "StationListingsPreviewDialogFragment");
    }

    public void search(String query)
    {
        this.query = query;
        // The time zone flag is read when search is called, so toggling the checkbox before
        // searching affects this request.
        viewModel.refreshStations(query, timeZoneExpanded);
    }

    public void showSearching()
    {
        rootView.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.search_layout).setVisibility(View.GONE);
    }

    public void showStations(List<Station> stations)
    {    // check which stations have been added already
        // Each result whose station id already exists in the station store is flagged as added.
        // This changes the Station objects passed in before the adapter sees them, and the store
        // is opened and closed on every call.
        StationDao stationDao = new StationDao(this.getContext(), true);
        stationDao.open();
        for (Station s : stations)
        {
            if (stationDao.stationExists(s.getStationId()))
            {
                s.setAdded(true);
            }
        }
        stationDao.close();

        if (adapter == null)
        {
            adapter = new StationSearchAdapter(
                this.getActivity(), stations);
            stationList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // The first result hides all three layouts, but the size check below then sets
            // empty_holder to match the actual count.
            rootView.findViewById(R.id.progress_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.search_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_holder).setVisibility(View.GONE);
        }
        else
        {
            rootView.findViewById(R.id.progress_layout).setVisibility(View.GONE);

            adapter.setStations(stations);
            adapter.notifyDataSetChanged();
        }

        if (stations.size() == 0)
        {
            rootView.findViewById(R.id.empty_holder).setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.empty_holder).setVisibility(View.GONE);

            // Unchecking fires the checkbox listener only if the box was checked; the listener
            // then resets timeZoneExpanded to "false" and calls focusSearch, so the next search
            // runs unexpanded unless the box is checked again.
            expandCheckBox.setChecked(false);

            // The tip toast shows after every non-empty result, not just the first one.
            Toast.makeText(getContext(), "Tip: click on any channel to see preview of listings!",
                Toast.LENGTH_LONG).show();
        }
    }

    private void handleStatus(Integer status)
    {
        // Status 4 shows the empty view in place of the search and progress layouts. Other
        // positive values go to showErrorWithRetry with a StationSearchRefresher, and zero or
        // negative values change nothing.
        if (status == 4)
        {
            hideSearchViews();
            rootView.findViewById(R.id.empty_holder).setVisibility(View.VISIBLE);
        }
        else if (status > 0)
        {
            ((SearchStationActivity)this.requireActivity()).showErrorWithRetry(status,
                new StationSearchRefresher(this));
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            query = savedInstanceState.getString("key");
            // The restored flag also drives the initial getStations call below.
            timeZoneExpanded = savedInstanceState.getString("expandTimeZone");
        }
        else
        {
            Bundle extras = this.getArguments();
            query = extras.getString("search_key", "");
        }


        viewModel = new ViewModelProvider(this.requireActivity()).get(StationSearchViewModel.class);

        // The query and flag known at creation select the stations LiveData; later searches go
        // through search and refreshStations.
        viewModel.getStations(query, timeZoneExpanded).observe(this,
            stations -> showStations(stations));

        viewModel.getStatus().observe(this, status -> handleStatus(status));
    }

}
