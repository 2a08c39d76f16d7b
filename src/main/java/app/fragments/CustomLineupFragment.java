/*
 * Lets the user edit a custom channel lineup in a RecyclerView. Stations arrive from an
 * activity-scoped CustomLineupViewModel, and the user can sort them, check or uncheck them in
 * bulk, drag them, swipe them away and restore them; saveSettings writes the result back to the
 * station database. The shared state is the fragment's stations list, the adapter built on first
 * load, and the orderChanged and addedFromSearch flags, which decide whether saveSettings
 * renumbers every station before writing. Loading is observed from onCreate and the views are
 * found in onCreateView. The adapter, drag helper and divider are created only when the first
 * station list reaches setStations.
 */
package app.fragments;

import app.adapter.StationAdapter;
import app.data2.ReminderDao;
import app.data2.StationDao;
import app.dialogs.SortOrderDialog;
import app.guide.CustomLineupViewModel;
import app.touch.AdapterEventListener;
import app.touch.ReminderTouchCallback;
import app.schedule.TimeUtils;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.CustomLineupSettingsActivity;
import com.solnelix.tvlistings.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomLineupFragment extends Fragment implements AdapterEventListener{
    private View rootView = null;
    /**
     * Replaced wholesale by setStations; the sort methods reorder this list in place, and
     * getStations hands it out directly.
     */
    private List stations = new ArrayList<Station>();
    private StationAdapter adapter;
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Set by applySort and addStations, or taken from adapter.isChanged on save. While true,
     * saveSettings rewrites stationOrder for every station and resets the primary sorting
     * preference; it survives recreation through the saved instance state.
     */
    private boolean orderChanged = false;
    /**
     * Set once stations are added from search; like orderChanged, it forces saveSettings to
     * renumber the whole list.
     */
    private boolean addedFromSearch = false;
    /**
     * Empty means the current sort is not yet known; showSortDialog then fills it from the
     * preference.
     */
    private String sortColumn = "";


    /**
     * Obtained in onCreate from the activity's ViewModelProvider, so it is shared with the host
     * activity and outlives this fragment's view.
     */
    CustomLineupViewModel viewModel;


    private void onStationsLoaded(List stations) {
        setStations(stations);
    }


    /**
     * Shows selected versus total in the action bar: a count of 5 with 20 loaded stations gives
     * "5/20 channels". The host must be a CustomLineupSettingsActivity or the cast throws.
     */
    private void updateCountTitle(Integer count) {
        String countLabel = count + "/" + stations.size() + " channels";
        ((CustomLineupSettingsActivity)requireActivity()).setActionBarTitle(countLabel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_custom_lineup,container, false);

        // Reacts to every checked-state change and always asks for confirmation before touching
        // the stations.
        CheckBox checkBox = rootView.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                confirmSelectAll(buttonView.isChecked());
            }
        });

        ImageButton sortBtn = rootView.findViewById(R.id.sortBtn);
        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });

        // No adapter is set here. setStations attaches one when the first list arrives, which
        // LiveData delivers only once the fragment is started, after this view exists.
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


        return rootView;
    }


    private void showSortDialog() {
        if(getActivity() == null) {
            return;
        }
        // Reads the saved primary sorting only when no sort has been chosen or restored yet,
        // defaulting to stationOrder, so the dialog can show the current choice.
        if ("".equals(sortColumn)) {
            SharedPreferences mPrefs = getActivity().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
            sortColumn = mPrefs.getString("pref_primary_sorting", "stationOrder");
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SortOrderDialog sortDialog = new SortOrderDialog();
        Bundle bundle = new Bundle();
        bundle.putString("DIALOG_CURRENT_SORTING", sortColumn);
        sortDialog.setArguments(bundle);
        sortDialog.show(fm, "SortDialogFragment");
    }

    /**
     * Called with the key the sort dialog chose; an unknown key falls back to listing order. The
     * adapter must already exist, since it is notified after the sort.
     */
    public void applySort(String sort) {
        sortColumn = sort;
        switch (sort) {
            case "stationNumber":
                sortByNumber();
                break;
            case "stationCallSign":
                sortByCallSign();
                break;
            case "stationOrder":
                sortByOrder();
                break;
            case "stationFavorite":
                sortByFavorite();
                break;
            case "stationPopular":
                sortByPopular();
                break;
            default:
                sortByOrder();
                break;
        }
        // Any explicit sort counts as a reorder, so saveSettings persists the new positions as
        // stationOrder.
        orderChanged=true;
        adapter.notifyDataSetChanged();
    }


    private void sortByCallSign() {
        //sorting by call sign
        Collections.sort(stations, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Station q1 = (Station) o1;
                Station q2 = (Station) o2;
                // Names that differ only in case compare equal, and the order ignores case too.
                if (q1.getCallSign().equalsIgnoreCase(q2.getCallSign())){
                    return 0;
                } else {
                    return (( q1.getCallSign().compareToIgnoreCase(q2.getCallSign()) ));
                }

            }});

    }

    /**
     * Sorts by ascending stationOrder. Collections.sort is stable, so stations with equal order
     * keep their current relative positions.
     */
    private void sortByOrder() {
        //sorting by listing order
        Collections.sort(stations, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Station q1 = (Station) o1;
                Station q2 = (Station) o2;
                if (q1.getStationOrder() == q2.getStationOrder()){
                    return 0;
                } else {
                    return (( q1.getStationOrder() < q2.getStationOrder() ? -1 : 1 ));
                }

            }});

    }

    /**
     * Sorts by ascending station number, with ties left in their current order.
     */
    private void sortByNumber() {
        //sorting by Number
        Collections.sort(stations, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Station q1 = (Station) o1;
                Station q2 = (Station) o2;
                if (q1.getStationNumber() == q2.getStationNumber()) {
                    return 0;
                } else {
                    return (( q1.getStationNumber() < q2.getStationNumber() ? -1 : 1 ));
                }

            }});

    }

    /**
     * Higher favorite values come first: a station with favorite 1 sorts ahead of one with 0.
     * Within each group the previous order is kept because the sort is stable.
     */
    private void sortByFavorite() {
        //sorting by favorite, favorites first
        Collections.sort(stations, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Station q1 = (Station) o1;
                Station q2 = (Station) o2;
                if (q1.getStationFavorite() == q2.getStationFavorite()){
                    return 0;
                } else {
                    return (( q1.getStationFavorite() > q2.getStationFavorite() ? -1 : 1 ));
                }

            }});

    }

    /**
     * Sorts by descending popularity: if q1 has 10 and q2 has 3, compare returns -1 and q1 goes
     * first.
     */
    private void sortByPopular() {
        //sorting by popularity, most popular first
        Collections.sort(stations, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Station q1 = (Station) o1;
                Station q2 = (Station) o2;
                if (q1.getStationPopular() == q2.getStationPopular()){
                    return 0;
                } else {
                    return (( (q1.getStationPopular() < q2.getStationPopular()) ? 1 : -1 ));
                }

            }});
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Folds in any change the adapter recorded, so a recreated fragment still knows to
        // renumber on save; onCreate reads these three keys back.
        if (!orderChanged) {
            if (adapter!= null) {
                orderChanged = adapter.isChanged();
            }
        }
        outState.putBoolean("isUpdateOrder", orderChanged);
        outState.putBoolean("isAddedFromSearch", addedFromSearch);
        outState.putString("primaryColumn", sortColumn);
    }

    /**
     * Appends stations picked from search to the adapter, hides the empty placeholder and asks the
     * view model to recount selected channels. It needs the adapter, so it works only after the
     * first load. Setting addedFromSearch means saveSettings will renumber and write every
     * station, including these.
     */
    public void addStations(List stationsToAdd) {
        for (Station station : (List<Station>) stationsToAdd) {
            station.setEdited(false);
            adapter.addStation(station);
        }

        adapter.notifyDataSetChanged();
        rootView.findViewById(R.id.layoutEmpty).setVisibility(View.GONE);
        orderChanged=true;
        addedFromSearch = true;
        viewModel.countSelectedAsync(stations);
    }

    /**
     * Marks every adapter station inactive and edited so saveSettings writes the change; the
     * caller refreshes the selected count.
     */
    public void uncheckAll() {
        for (Station station : adapter.getStations()) {
            station.setStationActive(0);
            station.setEdited(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Offers an undo for the row at position, whose action asks the adapter to restore it. It
     * needs the fragment's view to exist, since getView supplies the Snackbar's anchor.
     */
    @Override
    public void showUndoSnackbar(int position, String name) {
        Snackbar snackbar = Snackbar
                .make(getView(), name, Snackbar.LENGTH_LONG).setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.undoDelete(position);
                    }
                });

        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();

    }

    public List getStations() {
        return stations;
    }


    /**
     * Hands a drag start to the ItemTouchHelper created in setStations, so it works only after the
     * first load.
     */
    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Writes the edited lineup inside one station transaction: optional renumbering first, then
     * updates of edited rows, then deletion of swiped-away stations along with their upcoming
     * reminders.
     */
    public void saveSettings() {
        List<Station> stations = adapter.getStations();
        ArrayDeque<Station> stationsToDelete = adapter.getDeletedStack();

        StationDao stationDao = new StationDao(getActivity(), true);
        stationDao.open();

        stationDao.beginTransaction();
        int count = 0;
        try {

            // Picks up changes the adapter recorded itself, which applySort and addStations do not
            // cover.
            if (!orderChanged) {
                orderChanged = adapter.isChanged();
            }

            // Renumbers in the adapter's current order starting at 1, so three stations get orders
            // 1, 2 and 3. Marking each one as edited makes the loop below write every row.
            if ((addedFromSearch)||(orderChanged)) {
                int order = 1;
                for (Station station : stations) {
                    station.setEdited(true);
                    station.setStationOrder(order);
                    order++;
                }
            }

            for (Station station : stations) {

                // Only edited stations are written; unchanged ones cost no database update.
                if (station.isEdited()) {
                    ContentValues values = new ContentValues();
                    values.put("stationActive", station.getStationActive());
                    values.put("stationFavorite", station.getStationFavorite());
                    values.put("stationNumber", station.getStationNumber());
                    values.put("stationCallSign", station.getCallSign());
                    values.put("stationOrder", station.getStationOrder());

                    stationDao.updateStation(station.getStationId(), values);
                    count ++;
                }

            }

            // For each deleted station, reminders scheduled from now on are removed before its row
            // goes. count adds these deletions to the updates for the log line.
            long schTime = TimeUtils.getCurrentEpochSeconds();
            ReminderDao reminderDao =  new ReminderDao(getActivity());
            reminderDao.openDatabase();
            for (Station station : stationsToDelete) {
                reminderDao.deleteUpcomingRemindersForStation(station.getStationId(), schTime);
                stationDao.deleteStation(station.getStationId());
                count ++;
            }
            reminderDao.closeDatabase();

            // Reached only if every write above succeeded. An exception skips this call and lands
            // in the catch, which prints and swallows it, so finally ends the transaction without
            // marking it successful.
            stationDao.setTransactionSuccessful();
            Log.v("TVS", "saveSettings: " + count);
            // After a reorder, the primary sorting preference is pointed back at stationOrder, the
            // column just rewritten.
            if(orderChanged) {
                SharedPreferences mPrefs = requireActivity().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
                boolean isLineupCustom = mPrefs.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);

                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("pref_primary_sorting", "stationOrder");
                editor.apply();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stationDao.endTransaction();
            stationDao.close();
        }

    }

    /**
     * Marks every adapter station active and edited so saveSettings writes them.
     */
    public void checkAll() {
        for (Station station : adapter.getStations()) {
            station.setStationActive(1);
            station.setEdited(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks before a bulk check or uncheck. On OK it applies the change and triggers a recount in
     * the view model; on Cancel nothing changes.
     */
    public void confirmSelectAll(boolean isChecked) {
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
                viewModel.countSelectedAsync(stations);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        String title = "Confirm";
        String message = "";
        if (isChecked) {
            message = "Select all channels?";
            title = "Confirm";
        } else {
            message = "Uncheck all channels?";
            title = "Confirm";
        }
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle(title);
        // show alert
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The first call builds the adapter with this fragment as its listener, attaches an
     * ItemTouchHelper driven by ReminderTouchCallback and adds row dividers. Later calls only hand
     * the new list to the existing adapter, so the helper and dividers are not added twice.
     */
    public void setStations(List stations) {
        this.stations = stations;
        if (adapter == null) {
            adapter = new StationAdapter(getContext(), R.layout.card_custom_channel, this.stations, this, viewModel);
            recyclerView.setAdapter(adapter);
            ReminderTouchCallback callback = new ReminderTouchCallback(adapter, true);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);
        } else {
            adapter.setStations(this.stations);

        }
        adapter.notifyDataSetChanged();



        // The progress bar is hidden either way; an empty list shows the empty placeholder instead
        // of the swipe tip.
        if(this.stations.size() >0) {
            rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutEmpty).setVisibility(View.GONE);

            Toast.makeText(getContext(), "Tip: Swipe left/right on any channel to delete it.", Toast.LENGTH_LONG).show();
        } else {
            rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutEmpty).setVisibility(View.VISIBLE);
        }

        viewModel.getChannelCount();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flags and sort saved in onSaveInstanceState; a fresh start keeps the
        // defaults.
        if(savedInstanceState != null) {
            orderChanged = savedInstanceState.getBoolean("isUpdateOrder");
            addedFromSearch = savedInstanceState.getBoolean("isAddedFromSearch");
            sortColumn = savedInstanceState.getString("primaryColumn", "");
        }
        viewModel = new ViewModelProvider(requireActivity()).get(CustomLineupViewModel.class);
        // Both observers use the fragment's lifecycle, so updates arrive only while it is started
        // and stop when it is destroyed.
        viewModel.getChannels().observe(this, val -> onStationsLoaded((List)val));

        viewModel.getChannelCount().observe(this, val -> updateCountTitle((Integer) val));

    }


}
