package app.fragments;

import app.adapter.ShowReminderListAdapter;
import app.data2.ReminderDao;
import app.guide.FollowedShowsViewModel;
import app.touch.AdapterEventListener;
import app.touch.ReminderTouchCallback;
import app.recycler.StickyHeaderDecoration;
import app.schedule.ReminderManager;
import app.schedule.TimeUtils;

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

import com.google.android.material.snackbar.Snackbar;
import com.solnelix.models.ShowReminder;
import com.solnelix.tvlistings.GuideActivity;
import com.solnelix.tvlistings.R;

import java.util.List;

/**
 * Lists reminders. Reminders waiting on the adapter's undo stack are deleted from storage when
 * deleteAllReminders runs, not when they are swiped.
 */
public class ReminderFragment extends Fragment implements AdapterEventListener
{
	ShowReminderListAdapter adapter;
	RecyclerView recyclerView;
	View rootView = null;
	Snackbar snackbar;

	private FollowedShowsViewModel viewModel;
	private ItemTouchHelper itemTouchHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		// The view is inflated once and reused, so a recreated view keeps the list's adapter.
		if (rootView != null) return rootView;
		rootView = inflater.inflate(R.layout.fragment_show_reminder_list, container, false);

		recyclerView = rootView.findViewById(R.id.reminder_recycler_view);
		LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(llm);

		return rootView;
	}

	/**
	 * Determines if there are reminders pending deletion
	 *
	 * @return true if there are
	 */
	public boolean hasReminders()
	{
		// The adapter is null until showReminders has built it, and then nothing is pending.
		return adapter != null && adapter.getUndoStack().size() > 0 ? true : false;
	}

	/**
	 * Commits every reminder on the undo stack: its alarms and program reminders go, then the show.
	 * Rescheduling runs once, after all of them, and nothing happens when the stack is empty.
	 */
	public void deleteAllReminders()
	{
		if (adapter.getUndoStack().size() > 0)
		{
			ReminderDao reminderDao = new ReminderDao(this.getContext());
			reminderDao.openDatabase();
			for (ShowReminder reminder : adapter.getUndoStack())
			{
				reminderDao.deleteUpcomingRemindersForShow(reminder.getTvObjectId(), reminder.getStationId(), TimeUtils.getCurrentEpochSeconds());
				reminderDao.deleteShowReminder(reminder.getTvObjectId(), reminder.getStationId());
			}
			reminderDao.closeDatabase();
			new ReminderManager(this.getContext()).cleanupReminders();
		}
	}

	public void showReminders(List<ShowReminder> reminders)
	{
		// The first call builds the adapter, header decoration and touch helper. Later calls only
		// swap the items, so none of these is attached twice.
		if (adapter == null)
		{
			adapter = new ShowReminderListAdapter(this.getContext(), reminders, this.reminderListener, this);
			recyclerView.setAdapter(adapter);

			recyclerView.addItemDecoration(new StickyHeaderDecoration(
				recyclerView, adapter));

			ReminderTouchCallback touchCallback = new ReminderTouchCallback(adapter, false);
			itemTouchHelper = new ItemTouchHelper(touchCallback); // ITH handles swipes and drag n drop
			itemTouchHelper.attachToRecyclerView(recyclerView);

			// The progress view is hidden only on this first call.
			rootView.findViewById(R.id.progress_layout).setVisibility(View.GONE);
		}
		else
		{
			adapter.setItems(reminders);
		}

		adapter.notifyDataSetChanged();

		if (reminders.size() == 0)
		{
			rootView.findViewById(R.id.empty_holder).setVisibility(View.VISIBLE);
		}
		else
		{
			rootView.findViewById(R.id.empty_holder).setVisibility(View.GONE);
		}
	}

	ShowReminderListAdapter.ShowClickListener reminderListener =
		new ShowReminderListAdapter.ShowClickListener()
	{
		@Override
		public void onItemClick(ShowReminder s, int position)
		{
			if (s != null)
			{
				Intent intent = new Intent(ReminderFragment.this.getContext(),
					com.solnelix.tvlistings.GuideActivity.class);
				intent.putExtra("GUIDE_REQUEST_TYPE", "SHOW");
				intent.putExtra("tvObjectId", s.getTvObjectId());
				intent.putExtra("stationId", s.getStationId());
				// Launched through guideLauncher so that a RESULT_OK return reloads the lineup.
				guideLauncher.launch(intent);
			}
		}
	};



	@Override
	public void showUndoSnackbar(final int position, String displayText)
	{
		// LENGTH_INDEFINITE keeps UNDO available until the snackbar is dismissed. Each call
		// replaces the stored snackbar.
		snackbar = Snackbar.make(
			this.getView(),
			displayText, Snackbar.LENGTH_INDEFINITE)
			.setAction("UNDO", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Restores the position captured when this snackbar was shown.
				adapter.restoreItem(position);
			}
		});
		snackbar.setActionTextColor(Color.YELLOW);
		snackbar.show();
	}



	@Override
	public void startDrag(RecyclerView.ViewHolder viewHolder)
	{
		itemTouchHelper.startDrag(viewHolder);
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		viewModel = new ViewModelProvider(this.requireActivity()).get(FollowedShowsViewModel.class);

		// Every emission of the shows re-renders the list through showReminders.
		viewModel.getShows().observe(this,
			value -> showReminders(value)
		);
	}


	ActivityResultLauncher guideLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback()
	{
		@Override
		public void onActivityResult(Object result)
		{
			handleResult((ActivityResult) result);
		}

		public void handleResult(ActivityResult result)
		{
			if (result.getResultCode() == Activity.RESULT_OK)
			{
				Intent data = result.getData();

				// The guide returned RESULT_OK, so the lineup is reloaded from the view model.
				viewModel.reload();
			}
		}
	});

}
