/*
 * Shows the station guide for a start time as a RecyclerView inside MainActivity, with the adapter
 * type picked from the stored home mode. onCreate subscribes to an activity-scoped
 * StationListViewModel for that start time. Every delivered list goes to updateStations, which
 * builds the adapter once and then feeds it new lists. onViewCreated and refreshForTime compare
 * the requested time with the last synced time kept in preferences, and start a ListingSyncTask
 * when the stored data does not reach past it. The host calls the public methods to filter, toggle
 * ads, move the list and change the time.
 */
package app.fragments;

import app.adapter.BaseGuideAdapter;
import app.adapter.GuideAdapter;
import app.adapter.CompactGuideAdapter;

import app.data2.ListingSyncTask;

import app.guide.StationListViewModel;

import app.schedule.TimeUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnelix.models.Station;
import com.solnelix.tvlistings.MainActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.StationListingsActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StationListFragment extends Fragment {

    RecyclerView recyclerView;
    TextView progressText;
    ProgressBar progressBar;
    View rootView = null;
    /**
     * Empty-list message handed to the adapter; it survives recreation through the saved state.
     */
    String noDataMessage="";
    BaseGuideAdapter adapter;
    StationListViewModel viewModel;
    /**
     * Stays true until the first updateStations call finishes.
     */
    boolean firstLoad=true;

    BaseGuideAdapter.OnStationClickListener stationListener = new BaseGuideAdapter.OnStationClickListener() {

        @Override
        public void onStationClick(Station item, int position) {

            // Rows with station id "ads_small" open nothing. Other rows open
            // StationListingsActivity with the station id, and with day 1 when tomorrow is
            // selected in MainActivity or 0 otherwise, launched through MainActivity.
            if (!"ads_small".equals(item.getStationId())) {
                Intent intent = new Intent(requireContext().getApplicationContext(),
                        StationListingsActivity.class);
                intent.putExtra("STATION_ID", item.getStationId());
                intent.putExtra("numberDay", ((MainActivity) requireActivity()).isTomorrowSelected() ? 1 : 0);
                ((MainActivity) requireActivity()).launchPrimeTimeActivity(intent);
            }
        }
    };

    private BaseGuideAdapter createAdapter(BaseGuideAdapter.OnStationClickListener stationListener, List items) {
        // The preference is read on each call, but updateStations calls this only when no adapter
        // exists, so a changed mode affects only a newly created adapter.
        SharedPreferences sharedPreferences=requireActivity()
                .getSharedPreferences("UTILS_PREFERENCE",
                        Context.MODE_PRIVATE);
        String startupHomeMode=sharedPreferences.getString("STARTUP_HOME_MODE",
                "VALUE_COMPACT");

        // Only VALUE_TRADITIONAL picks GuideAdapter; every other value gets CompactGuideAdapter.
        if (startupHomeMode.equals("VALUE_TRADITIONAL"))
            return new GuideAdapter(getActivity(),items,stationListener);
        else if (startupHomeMode.equals("VALUE_COMPACT"))
            return new CompactGuideAdapter(getActivity(),items,stationListener);
        else
            return new CompactGuideAdapter(getActivity(),items,stationListener);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("noData",noDataMessage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused, so a recreated view keeps the list's adapter.
        if (rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.fragment_page_list, container, false);
        progressBar=rootView.findViewById(R.id.progressBar);
        progressText=rootView.findViewById(R.id.txtProgress);
        recyclerView=rootView.findViewById(R.id.stationList);

        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = this.getArguments();
        // Defaults to now in epoch seconds; the currentTime argument overrides it when arguments
        // exist.
        long startTime = TimeUtils.getCurrentEpochSeconds();
        if (bundle != null) {
            startTime = bundle.getLong("currentTime", TimeUtils.getCurrentEpochSeconds());
        }
        SharedPreferences sharedPreferences = requireActivity()
                .getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        // A custom lineup uses its own stored maximum; when the chosen key holds no value the
        // result is 0.
        long endTime=sharedPreferences.getLong(sharedPreferences.getBoolean("UTILS_IS_LINEUP_CUSTOM",false)?"UTILS_CUSTOM_MAX_UPDATED_TIME":"UTILS_MAX_UPDATED_TIME",0);
        // Syncing is skipped only when the stored data reaches past startTime. For example, an
        // endTime of 0, or one equal to startTime, shows the loading indicator and starts a sync
        // of today's listings.
        if (endTime>0 && endTime>startTime) {
            setNoDataMessage("TBD");
            setLoadingProgress(0);
            rootView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            setNoDataMessage(getResources().getString(R.string.loading_tv_stations));
            Map<String, String> params = new HashMap<>();
            params.put("numberNextDays", "0");
            ListingSyncTask.runSync(requireActivity(), params);
        }
    }

    /**
     * Does nothing until the first list has created the adapter; the same holds for the ad and
     * refresh methods below.
     */
    public void filterStations(String text) {
        if (adapter!=null)
            adapter.getFilter().filter(text);
    }
    public void hideAd() {
        if (adapter!=null)
            adapter.hideAd();
    }
    public void refreshAd() {
        if (recyclerView!=null) {
            if (adapter!=null)
                adapter.refreshAd();

        }


    }
    /**
     * Needs both the list and the adapter, and redraws every row after marking.
     */
    public void markRefreshed() {
        if (recyclerView!=null) {
             if (adapter!=null) {
                 adapter.markRefreshed();
                 adapter.notifyDataSetChanged();
             }

        }


    }
    public void setCurrentTime(long currentTime) {
        // This needs viewModel, which is only set in onCreate.
        viewModel.refreshStations(currentTime);
    }



    public void showAd() {
        if (adapter!=null)
            adapter.showAd();
    }

    /**
     * These need the view from onCreateView, because recyclerView is used directly.
     */
    public void scrollToPosition(int pos) {
        recyclerView.scrollToPosition(pos);
    }
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * The message is stored even without an adapter, and updateStations applies it when the
     * adapter is made.
     */
    public void setNoDataMessage(String msg) {
        noDataMessage=msg;
        if (adapter!=null)
            adapter.setEmptyMessage(noDataMessage);
    }
    public void setLoadingProgress(int progress) {
        progressBar.setProgress(progress);
        // For example, 45 shows "45%".
        progressText.setText(progress+"%");


    }

    /**
     * Unlike onViewCreated, this forces the update and asks for a number of hours ahead, and the
     * view model is refreshed in both branches.
     */
    public void refreshForTime(long currentTime) {
        SharedPreferences sharedPreferences = requireActivity()
                .getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        long endTime=sharedPreferences.getLong(sharedPreferences.getBoolean("UTILS_IS_LINEUP_CUSTOM",false)?"UTILS_CUSTOM_MAX_UPDATED_TIME":"UTILS_MAX_UPDATED_TIME",0);
        if (endTime>0 && endTime>currentTime)
            setNoDataMessage("TBD");
        else {

            setNoDataMessage(getResources().getString(R.string.loading_tv_stations));
            // Four hours plus the whole hours between now and currentTime: 9000 seconds ahead
            // gives 4 + 2 = 6, and 7200 seconds in the past gives 2.
            long hours=4+(currentTime-TimeUtils.getCurrentEpochSeconds())/3600;

            Map<String, String> params = new HashMap<>();
            params.put("forceUpdate", "1");
            params.put("numberNextDays", "0");
            params.put("numberNextHours",String.valueOf(hours));

            ListingSyncTask.runSync(getActivity(), params);
        }
        viewModel.refreshStations(currentTime);
   }


    public void updateStations(List stationList) {
        if (adapter==null) {
            adapter = createAdapter(stationListener, stationList);
            recyclerView.setAdapter(adapter);
            // Only the traditional GuideAdapter gets divider lines between rows.
            if (adapter instanceof GuideAdapter) {
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                        DividerItemDecoration.VERTICAL);

                recyclerView.addItemDecoration(dividerItemDecoration);
            }
        }
        else
            adapter.updateStations(stationList);
        adapter.setEmptyMessage(noDataMessage);

        adapter.notifyDataSetChanged();
        // In either case, MainActivity's onStationsDisplayed runs afterwards and firstLoad is
        // cleared.
        if (stationList.size()>0) {
            // The first non-empty list leaves the loading indicator as onViewCreated set it; later ones reset
            // progress and hide it.
            if (!firstLoad) {
                setLoadingProgress(0);
                rootView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            }
        }
        else {
            // An empty list changes the message inside the loading indicator instead of hiding the
            // indicator.
            TextView textView=rootView.findViewById(R.id.loading_indicator).findViewById(R.id.loading_message);
            textView.setText("No active channels in Channel Settings");
        }
        ((MainActivity)requireActivity()).onStationsDisplayed();
        firstLoad=false;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState!=null) {
            // This restores the message saved by onSaveInstanceState under "noData".
            noDataMessage=savedInstanceState.getString("noData");
        }
        Bundle bundle = this.getArguments();
        long startTime = TimeUtils.getCurrentEpochSeconds();
        if (bundle != null) {
            startTime = bundle.getLong("currentTime", TimeUtils.getCurrentEpochSeconds());
        }
        viewModel = new ViewModelProvider(requireActivity())
                .get(StationListViewModel.class);
        // Observes stations from the same startTime rule as onViewCreated, with this fragment as owner.
        viewModel.getStations(startTime).observe(this, value -> handleStations((List) value));

    }

    private void handleStations(List value) {
        updateStations(value);

    }
}
