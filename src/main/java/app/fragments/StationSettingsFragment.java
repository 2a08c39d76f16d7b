/*
 * Shows the lineup's stations in a draggable list where the user can sort them, switch every
 * station on or off, and save the result to the database. onCreate takes the activity-scoped
 * CustomLineupViewModel and observes two of its values: each loaded list goes through setStations
 * into the adapter, and each active count goes into the activity title. A chosen sort is applied
 * through setPrimarySorting, which reorders the stations list in place and sets updateOrder.
 * saveStationOrder later renumbers the stations and writes the edited ones in one transaction.
 * updateOrder and primarySorting survive recreation through the saved-state bundle.
 */
package app.fragments;

import app.adapter.StationRecyclerAdapter;
import app.data2.StationDao;
import app.dialogs.SortOrderDialog;
import app.guide.CustomLineupViewModel;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.StationSettingsActivity;

import app.touch.AdapterEventListener;
import app.touch.ReminderTouchCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StationSettingsFragment extends Fragment implements  AdapterEventListener {
    RecyclerView stationList;
    StationRecyclerAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    View rootView = null;
    CustomLineupViewModel viewModel;
    /**
     * When true, saveStationOrder renumbers every station by its list position. It is set by
     * setPrimarySorting, setUpdateOrder, an adapter drag or restored state, and is cleared only by
     * refreshList(true).
     */
    private boolean updateOrder = false;
    /**
     * Key of the current sort, as passed to setPrimarySorting.
     */
    private String primarySorting = "";
    /**
     * List from the last load. The sort methods reorder it in place, and confirmSelectAll passes
     * it to the count.
     */
    private List stations = new ArrayList();
    private ImageButton sortButton;
    private CheckBox selectAllCheckBox;


    /**
     * Observer callback, run for every list the view model posts.
     */
    private void onStationsLoaded(List stations) {
        setStations(stations);
    }

    /**
     * The parameter is the active count from getSelectedCount and the denominator is the size of
     * the last loaded list, so 12 active out of 40 reads "12/40 channels". The cast requires the
     * host activity to be a StationSettingsActivity.
     */
    private void showStationCount(Integer total) {
        ((StationSettingsActivity) requireActivity()).setTitleText(total + "/" + stations.size() + " channels");
    }

    private void showSortDialog() {
        // Skipped while the fragment is detached, since the preferences and fragment manager both
        // come from the activity.
        if (getActivity() != null) {
            // An empty value means no sort was chosen or restored for this instance, so the saved
            // preference is used, defaulting to stationOrder.
            if ("".equals(primarySorting)) {
                primarySorting = getActivity().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE)
                        .getString("pref_primary_sorting", "stationOrder");
            }
            SortOrderDialog sortDialog = new SortOrderDialog();
            Bundle args = new Bundle();
            // The dialog receives the current key so it can show which sort is in effect.
            args.putString("DIALOG_CURRENT_SORTING", primarySorting);
            sortDialog.setArguments(args);
            sortDialog.show(
                    getActivity().getSupportFragmentManager(), "SortDialogFragment");
        }
    }

    /**
     * Orders by call sign ignoring case, so "abc" sorts before "KXYZ". Equal call signs keep their
     * previous relative order because Collections.sort is stable.
     */
    private void sortByCallSign() {
        Collections.sort(stations,
                new Comparator<Station>() {
                    public int compare(Station station1, Station station2) {
                        if (station1.getCallSign().equalsIgnoreCase(station2.getCallSign())) {
                            return 0;
                        }
                        return station1.getCallSign().compareToIgnoreCase(station2.getCallSign());

                    }
                });
    }

    private void sortByFavorite() {
        Collections.sort(stations,
                new Comparator<Station>() {
                    // Higher favorite values come first; Collections.sort is stable, so ties keep
                    // their previous relative order.
                    public int compare(Station station1, Station station2) {
                        if (station1.getStationFavorite() == station2.getStationFavorite()) {
                            return 0;
                        }
                        return station1.getStationFavorite() > station2.getStationFavorite() ? -1 : 1;
                    }
                });
    }

    private void sortByNumber() {
        Collections.sort(stations,
                new Comparator<Station>() {
                    // Ascending by number; equal numbers keep their previous relative order.
                    public int compare(Station station1, Station station2) {
                        if (station1.getStationNumber() == station2.getStationNumber()) {
                            return 0;
                        }
                        return station1.getStationNumber() < station2.getStationNumber() ? -1 : 1;

                    }
                });
    }

    /**
     * Ascending by the stored stationOrder, which is the numbering saveStationOrder writes.
     */
    private void sortByOrder() {
        Collections.sort(stations,
                new Comparator<Station>() {
                    public int compare(Station station1, Station station2) {
                        if (station1.getStationOrder() == station2.getStationOrder()) {
                            return 0;
                        }
                        return station1.getStationOrder() < station2.getStationOrder() ? -1 : 1;
                    }
                });
    }

    private void sortByPopular() {
        Collections.sort(stations,
                new Comparator<Station>() {
                    // Most popular first, ties keep their previous relative order.
                    public int compare(Station station1, Station station2) {
                        if (station1.getStationPopular() == station2.getStationPopular()) {
                            return 0;
                        }
                        return station1.getStationPopular() > station2.getStationPopular() ? -1 : 1;
                    }
                });
    }

    /**
     * The adapter is not built here because the stations arrive later through setStations.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_station_list,container, false);

        sortButton = rootView.findViewById(R.id.sort_button);
        sortButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        showSortDialog();
                    }
                });
        selectAllCheckBox = rootView.findViewById(R.id.select_all_checkbox);
        selectAllCheckBox.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        CheckBox ch = (CheckBox)v;
                        // By the time the click fires the checkbox has already toggled, so
                        // isChecked is the state the user is asking for.
                        confirmSelectAll(ch.isChecked(),ch);
                    }
                });

        stationList = rootView.findViewById(R.id.station_list);
        // The layout manager is set now so that setStations only has to attach an adapter.
        stationList.setLayoutManager(new LinearLayoutManager(getContext()));

        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // The adapter's reorder flag is lost when the fragment is recreated, so it is folded into
        // updateOrder and carried through the bundle; once true it stays true.
        if (!updateOrder && adapter!=null) {
            updateOrder = adapter.isReordered();
        }
        // These keys are read back in onCreate.
        savedInstanceState.putBoolean("isUpdateOrder", updateOrder);
        savedInstanceState.putString("primaryColumn", primarySorting);
    }

    /**
     * Needs the adapter to exist; confirmSelectAll returns early when it does not.
     */
    public void deselectAllStations()
    {
        for (Station station : (List<Station>) adapter.getStations()) {
            // Marking the station changed makes saveStationOrder write its new active value.
            station.setStationActive(0);
            station.setEdited(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called by the adapter through AdapterEventListener. The position is captured so that UNDO
     * can put the station back where it was.
     */
    @Override
    public void showUndoSnackbar(int position,String message) {
        Snackbar snackbar = Snackbar.make(getView(),message,
                Snackbar.LENGTH_LONG);
        snackbar.setAction("UNDO", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo reactivates the station at the position it was removed from.
                adapter.activateStation(position);
            }
        });

        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();

    }

    /**
     * Order of work: fold in any drag, renumber if needed, write the edited stations, then reset
     * the sort preference. For example, if A, B, C are dragged into C, A, B, the stations get
     * orders C=1, A=2, B=3 and all three are written.
     */
    public void saveStationOrder()
    {
        // The adapter's list is what gets written, in the order it is displayed.
        List stations = adapter.getStations();
        StationDao stationData = new StationDao(getActivity(), true);
        stationData.open();
        stationData.beginTransaction();
        try {
            // A drag in the adapter counts as a reorder even if setPrimarySorting was never
            // called.
            if (!updateOrder) updateOrder = adapter.isReordered();
            if (updateOrder) {
                // renumber the stations in their current list order
                int order=1;
                for (Station station : (List<Station>) stations) {
                    station.setEdited(true);
                    station.setStationOrder(order);
                    order += 1;
                }
            }
            // Only stations flagged as changed are written; untouched ones keep their stored
            // values.
            for (Station station : (List<Station>) stations) {
                if (station.isEdited()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("stationActive", station.getStationActive());
                    contentValues.put("stationFavorite", station.getStationFavorite());
                    contentValues.put("stationOrder", station.getStationOrder());
                    stationData.updateStation(station.getStationId(), contentValues);
                }
            }
            // Reached only if every update above completed without throwing; endTransaction in
            // finally always closes the transaction either way.
            stationData.setTransactionSuccessful();
            // The stored order now matches the displayed list, so the default sort switches back
            // to stationOrder.
            if (updateOrder) {
                SharedPreferences preferences = requireActivity().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("pref_primary_sorting", "stationOrder");
                editor.apply();
            }
        }
        catch (Exception e){
            // A failure is only printed and the caller is not told. The preference step comes
            // after the updates, so it is skipped in that case.
            e.printStackTrace();
        }
        finally {
            // Runs on both success and failure, so the transaction and the DAO are always closed.
            stationData.endTransaction();
            stationData.close();
        }
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // itemTouchHelper only exists after the first setStations call, so drags are only possible
        // once stations have loaded.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Needs the adapter to exist; confirmSelectAll returns early when it does not.
     */
    public void selectAllStations()
    {
        for (Station station : (List<Station>) adapter.getStations()) {
            // Marking the station changed makes saveStationOrder write its new active value.
            station.setStationActive(1);
            station.setEdited(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * With reset, a reorder or sort not yet saved is dropped. The reloaded stations themselves
     * arrive through getStationList.
     */
    public void refreshList(boolean reset)
    {
        if (reset) {
            updateOrder = false;
            primarySorting = "";
        }
    }

    /**
     * Lets callers force or cancel renumbering on the next save.
     */
    public void setUpdateOrder(boolean bOrder)
    {
        updateOrder = bOrder;
    }

    /**
     * For example, "stationFavorite" with favorites 0, 2, 1 gives the order 2, 1, 0. Any key is
     * stored as given, even an unrecognised one, and is later passed to the sort dialog and saved
     * with the instance state. The adapter must already exist because of the notify call at the
     * end.
     */
    public void setPrimarySorting(String sorting)
    {
        primarySorting = sorting;
        switch (primarySorting) {
            case "stationNumber" : sortByNumber();break;
            case "stationCallSign" : sortByCallSign();break;
            case "stationFavorite" : sortByFavorite();break;
            case "stationPopular" : sortByPopular();break;
            case "stationOrder" :
            // Any unrecognised key falls back to the stored order.
            default :
                sortByOrder();break;
        }
        // Sorting changes the arrangement, so saveStationOrder will renumber stations to match the
        // chosen sort.
        updateOrder = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * The checkbox has already toggled, so checked is the requested state. On cancel the button is
     * set back by hand.
     */
    public void confirmSelectAll(final boolean checked, final CompoundButton button) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());

        dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Before the stations have loaded there is nothing to check
                if (adapter == null) return;
                if (checked)  selectAllStations();
                else deselectAllStations();
                // The selected count is recomputed after every station's active flag has been
                // changed.
                viewModel.countSelectedAsync(stations);
            }
        });
        dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancelled: restore the checkbox to its previous state
                button.setChecked(!checked);
                dialog.dismiss();
            }
        });
        // The wording follows the requested state: unchecking asks to clear every station.
        if (!checked) dlg.setMessage("Uncheck all channels?").setTitle("Uncheck All");
        else dlg.setMessage("Select all channels?").setTitle("Check All");
        AlertDialog alertDlg = dlg.create();
        alertDlg.show();

    }

    /**
     * Called for every list the view model posts, including after a reload.
     */
    public void setStations(List stations)
    {
        this.stations = stations;
        // The adapter, touch helper and divider are built once on the first load; later loads only
        // swap data, so decorations are not added again.
        if (adapter==null) {
            // The adapter is given this fragment as its event listener (drag and undo) and the
            // shared view model.
            adapter = new StationRecyclerAdapter(getContext(),
                    R.layout.layout_station_item_draggable,
                    this.stations, this, viewModel);
            stationList.setAdapter(adapter);
            ReminderTouchCallback callback = new ReminderTouchCallback (adapter, true);
            itemTouchHelper = new ItemTouchHelper(callback);
            // Attaching the helper here is what makes startDrag usable.
            itemTouchHelper.attachToRecyclerView(stationList);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(stationList.getContext(),
                    DividerItemDecoration.VERTICAL);
            stationList.addItemDecoration(dividerItemDecoration);
        }
        else {
            adapter.setStations(stations);
        }
        adapter.notifyDataSetChanged();
        // The empty-lineup view is hidden only when there is at least one station; it is never
        // shown again here.
        if (this.stations.size() > 0) {
            rootView.findViewById(R.id.empty_lineup_view).setVisibility(View.GONE);
        }

        // Asking for the count makes the view model recount the loaded list, and the new value
        // reaches showStationCount through the observer.
        viewModel.getSelectedCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before observing, so the first loaded list already sees the saved sort key and
        // reorder flag.
        if (savedInstanceState != null) {
            updateOrder = savedInstanceState.getBoolean("isUpdateOrder");
            primarySorting = savedInstanceState.getString("primaryColumn", "");
        }
        // Scoped to the activity, so any other fragment of the same activity shares this list and
        // count.
        viewModel = new ViewModelProvider(requireActivity()).get(CustomLineupViewModel.class);
        // The observers are tied to the fragment's lifecycle, so values arrive only once it has
        // started, after onCreateView has set rootView and stationList. The first getStationList
        // call starts the load.
        viewModel.getStationList()
                .observe(this, loaded -> onStationsLoaded((List)loaded));
        viewModel.getSelectedCount()
                .observe(this, count -> showStationCount((Integer)count));
    }
}
