/*
 * Lists the headends for a zip code and city id, grouped under Antenna, Cable and Satellite header
 * rows, and hands the one tapped to the host activity. onCreate reads the location from arguments
 * and observes two LiveData streams of the activity-scoped LocationViewModel. Status values go to
 * handleStatus. Loaded lists pass through onHeadendsLoaded to groupHeadends, which rebuilds the
 * headends field and calls showLocation to refresh the adapter, title and empty panel. The adapter
 * and the click handler both read that single headends list.
 */
package app.fragments;

import app.activities.HostActivity;
import app.adapter.HeadendAdapter;
import app.guide.LocationViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.solnelix.models.Headend;
import com.solnelix.models.LocationInfo;
import com.solnelix.tvlistings.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HeadendListFragment extends Fragment {
    ListView headendList;
    LocationViewModel viewModel;
    HeadendAdapter adapter = null;
    List<Headend> headends = new ArrayList<Headend>();
    View rootView = null;

    /**
     * Status 4 swaps the loading panel for the empty panel. Any other positive status asks the
     * host for a retry panel whose action reloads this same zip and city id. Zero or below changes
     * nothing.
     */
    private void handleStatus(String zip, String cityId, Integer status) {
        // Handle any state
        if (status == 4) {
            rootView.findViewById(R.id.loading_panel).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_panel).setVisibility(View.VISIBLE);
        }
        else if (status > 0) {
            HostActivity parentActivity = (HostActivity)requireActivity();
            parentActivity.showRetryPanel(status, () ->{
                viewModel.reloadHeadends(zip,cityId);
                return 0;
            });
        }
    }

    private void onHeadendsLoaded(List loadedHeadends) {
        LocationInfo location = viewModel.getLocation();
        groupHeadends(loadedHeadends, location);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again when the view is recreated, so the list
        // view and whatever was set on it survive.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_headend_list, container, false);
            headendList = rootView.findViewById(R.id.headend_list);
        }
        return rootView;
    }

    public void showLocation(LocationInfo location) {

        // Positions index into the grouped headends list, header rows included; taps on header
        // rows are ignored.
        headendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Headend headend = headends.get(position);
                if (headend != null && !"header".equals(headend.getHeadendType())) {
                    HostActivity activity = (HostActivity)getActivity();
                    activity.onHeadendSelected(headend, location);
                }
            }
        });


        // The adapter is created once over the headends list itself, so a later regrouping
        // refreshes it through notifyDataSetChanged instead of a new adapter.
        if (adapter == null) {
            adapter = new HeadendAdapter(getActivity(), headends);
        }

        headendList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        rootView.findViewById(R.id.loading_panel).setVisibility(View.GONE);

        // With zip Z, city C and state S the title is "Z - C (S)". An empty zip or state drops its
        // part, so the title is just "C" when both are empty.
        String title = "";
        if (location != null) {
            if (!"".equals(location.getZipCode()))
                title += location.getZipCode() + " - ";
            title += location.getCity();
            if (!"".equals(location.getState()))
                title += " (" + location.getState() + ")";
            HostActivity activity = (HostActivity)getActivity();
            activity.showLocationTitle(title);
        }

        if (headends.size() == 0)
            rootView.findViewById(R.id.empty_panel).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.empty_panel).setVisibility(View.GONE);
    }

    public void groupHeadends(List loadedHeadends, LocationInfo location) {
        // Cleared first so that a repeated load replaces the entries instead of appending to them.
        headends.clear();

        List<Headend> cable = new ArrayList<Headend>();
        List<Headend> satellite = new ArrayList<Headend>();
        List<Headend> ota = new ArrayList<Headend>();

        Iterator iterator = loadedHeadends.iterator();
        while(iterator.hasNext()) {
            Headend headend = (Headend)iterator.next();

            // Types are compared ignoring case; a headend of any other type is left out.
            if ("cable".equalsIgnoreCase(headend.getHeadendType())) {
                cable.add(headend);
            }
            else if ("satellite".equalsIgnoreCase(headend.getHeadendType())) {
                satellite.add(headend);
            }
            else if ("broadcast".equalsIgnoreCase(headend.getHeadendType()) || "ota".equalsIgnoreCase(headend.getHeadendType())) {
                ota.add(headend);
            }
        }

        // Groups go Antenna, Cable, Satellite, each with a header only when it has entries. Input
        // [cable A, ota B, satellite C] becomes [Antenna, B, Cable, A, Satellite, C].
        if (ota.size() > 0) {
            Headend header = new Headend();
            header.setName("Antenna");
            header.setHeadendType("header");

            headends.add(header);
            headends.addAll(ota);
        }

        if (cable.size() > 0) {
            Headend header = new Headend();
            header.setName("Cable");
            header.setHeadendType("header");

            headends.add(header);
            headends.addAll(cable);
        }

        if (satellite.size() > 0) {
            Headend header = new Headend();
            header.setName("Satellite");
            header.setHeadendType("header");

            headends.add(header);
            headends.addAll(satellite);
        }

        showLocation(location);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(LocationViewModel.class);
        if (savedInstanceState == null) {
            // Only a fresh fragment clears the shared model; a recreated one keeps what was
            // loaded.
            viewModel.clear();
        }

        Bundle bundle = this.getArguments();
        String zip = bundle.getString("PARAM_ZIPCODE","");
        String id = bundle.getString("PARAM_CITY_ID","");

        // Observers follow the fragment's lifecycle; the captured zip and id feed the retry
        // action.
        viewModel.getStatus().observe(this, status -> {
            handleStatus(zip,id,(Integer) status);
        });

        viewModel.getHeadends(zip,id).observe(this, headends -> {
            onHeadendsLoaded((List)headends);
        });

    }

}
