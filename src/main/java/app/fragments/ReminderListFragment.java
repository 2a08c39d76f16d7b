/*
 * Shows the reminders from an activity-scoped ReminderListViewModel in a RecyclerView with sticky
 * headers, swipe and drag handling, pull-to-refresh and an undo snackbar. Each list the view model
 * delivers goes to displayReminders along with the view model's ad position. That method builds
 * the adapter and touch helper on first use and only swaps the items afterwards. Tapping a
 * reminder opens GuideActivity for a result, and the position it returns scrolls the list.
 */
package app.fragments;

import app.adapter.ReminderListAdapter;

import app.data2.ReminderDao;

import app.guide.ReminderListViewModel;

import app.schedule.ReminderManager;

import app.recycler.StickyHeaderDecoration;
import app.touch.AdapterEventListener;
import app.touch.ReminderTouchCallback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.solnelix.models.Reminder;
import com.solnelix.tvlistings.GuideActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.TVListingsApplication;

import java.util.List;

public class ReminderListFragment extends Fragment implements AdapterEventListener {

    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    ReminderListAdapter adapter;
    Snackbar snackbar;

    ReminderListViewModel viewModel;

    private ItemTouchHelper touchHelper;
    View rootView = null;


    ReminderListAdapter.ReminderClickListener reminderListener = new ReminderListAdapter.ReminderClickListener() {


        @Override
        public void onItemClick(Reminder item, int position) {
            // Null items and items whose program id is "ads_small" are not opened.
            if (null!=item &&!"ads_small".equals(item.getProgramId())) {
                // The filtered items are handed over through a static field on GuideActivity,
                // which is set before the launch, and the intent carries the item's real position
                // in that list.
                GuideActivity.navigationPrograms=adapter.getFilteredItems();
                Intent intent = new Intent(getActivity(), GuideActivity.class);
                intent.putExtra("GUIDE_REQUEST_TYPE", "PROGRAM");
                intent.putExtra("GUIDE_PAGER_TITLE_SOURCE",2);
                intent.putExtra("GUIDE_ACTIVITY_TITLE","My Calendar");
                intent.putExtra("GUIDE_NAVIGATION_POSITION",item.getRealPositionInList());
                guideLauncher.launch(intent);

            }
        }

    };

    /**
     * Registered as a field initializer, so registration happens before the fragment starts, as
     * the Activity Result API requires.
     */
    ActivityResultLauncher guideLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback() {
                @Override
                public void onActivityResult(Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent!=null && intent.hasExtra("GUIDE_NAVIGATION_POSITION")) {
                            // The -1 default, a negative position or a missing view leaves the
                            // scroll where it is.
                            int navPos=intent.getIntExtra("GUIDE_NAVIGATION_POSITION",-1);
                            if (navPos>-1 && recyclerView!=null)
                                recyclerView.scrollToPosition(navPos);
                        }
                    }
                }
            });



    private void updateReminders(List value) {
        displayReminders(value,viewModel.getAdPosition());
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reminder_list, container, false);
        swipeRefresh=rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads only when the undo stack is empty; otherwise it just stops the
                // spinner.
                if (!hasReminders())
                    viewModel.loadReminders();
                else
                    swipeRefresh.setRefreshing(false);
            }
        });
        recyclerView=rootView.findViewById(R.id.reminderList);

        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    /**
     * True only when the adapter exists and its undo stack holds at least one reminder.
     */
    public boolean hasReminders() {
        if (adapter==null)
            return false;
        return adapter.getUndoStack().size()>0;
    }

    /**
     * Expects displayReminders to have created the adapter. One database connection covers the
     * whole loop, and each reminder's alarm is cancelled before its row is deleted by program auto
     * id. cleanupReminders runs only when the stack was non-empty.
     */
    public void deleteAllReminders() {

        if (adapter.getUndoStack().size()>0) {
            ReminderManager reminderManager = new ReminderManager(getContext());
            ReminderDao reminderDao = new ReminderDao(getContext());
            reminderDao.openDatabase();
            for (Reminder reminder : adapter.getUndoStack()) {
                reminderManager.cancelAlarm(reminder.getProgramAutoId() );
                reminderDao.deleteReminderByAutoId(reminder.getProgramAutoId());

            }
            reminderDao.closeDatabase();
            reminderManager.cleanupReminders();
        }
    }


    public void displayReminders(List reminderList,int adPosition) {

        // On the first delivery this takes the thumbnail setting from the application, hides the
        // loading indicator, and adds the sticky-header decoration and the swipe helper, each only
        // once; later deliveries only replace the items.
        if (adapter==null) {
            boolean showThumbs = ( (TVListingsApplication) getActivity().getApplication() )
                    .isEnabled();


            adapter = new ReminderListAdapter(getContext(), reminderList, reminderListener,this);
            adapter.setShowThumbnails(showThumbs);

            recyclerView.setAdapter(adapter);
            rootView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            recyclerView.addItemDecoration(new StickyHeaderDecoration(recyclerView, adapter));

            // Implement swipe to delete
            ReminderTouchCallback touchCallback = new ReminderTouchCallback(adapter, false);
            touchHelper = new ItemTouchHelper(touchCallback);
            touchHelper.attachToRecyclerView(recyclerView);

        }
        else
            adapter.setItems(reminderList);

        adapter.notifyDataSetChanged();
        if (reminderList.size()==0)
            rootView.findViewById(R.id.emptyPanel).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.emptyPanel).setVisibility(View.GONE);

        // New data ends any refresh and dismisses a pending undo snackbar.
        swipeRefresh.setRefreshing(false);
        if (snackbar!=null &&snackbar.isShown()) {
            snackbar.dismiss();
        }
        // Converts the ad position to a list position by counting the header rows before it, minus
        // one when there is any. For example, adPosition 5 with headers at indices 0 and 3 gives a
        // count of 2, then 1, so the list scrolls to 6.
        if (adPosition>0 && adapter!=null) {
            //Get heading count
            int count=0;
            for (int index=0;index<adPosition;index++) {
                if ("header".equals(((Reminder) adapter.getItems().get(index)).getProgramId()))
                    count++;
            }
            if (count>0)
               count--;
            recyclerView.scrollToPosition(adPosition+count);
        }
    }



    @Override
    public void showUndoSnackbar(int position,String title) {
        // The snackbar is kept in a field so a later displayReminders can dismiss it; UNDO hands
        // the position back to the adapter's restoreItem.
        snackbar = Snackbar.make(getView(), title, Snackbar.LENGTH_LONG);
        snackbar.setAction("UNDO", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.restoreItem(position);
            }
        });
        snackbar.setActionTextColor(Color.WHITE);

        snackbar.show();
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper exists only after the first displayReminders call.
        touchHelper.startDrag(viewHolder);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel=new ViewModelProvider(requireActivity()).get(ReminderListViewModel.class);

        // The observer's owner is the fragment, not its view.
        viewModel.getReminders().observe(this, value -> updateReminders((List) value));
    }
}
