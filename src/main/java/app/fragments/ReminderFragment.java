package app.fragments;

import app.adapter.ShowReminderListAdapter;
import app.data2.ReminderDao;
import app.guide.LineupViewModel2;
import app.recycler.AdapterEventListener;
import app.recycler.ReminderTouchCallback;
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
 * scheduleAllReminders runs, not when they are swiped.
 */
public class ReminderFragment extends Fragment implements AdapterEventListener
{
	ShowReminderListAdapter adapter;
	RecyclerView recyclerView;
	View rootView = null;
	Snackbar snackbar;

	private LineupViewModel2 viewModel;
	private ItemTouchHelper itemTouchHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_show_reminder_list, container, false);

		recyclerView = rootView.findViewById(R.id.reminder_recycler_view);
		LinearLayoutManager llm = new LinearLayoutManager(this.s());
		llm.E2(LinearLayoutManager.VERTICAL);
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
		// Call only after showReminders has built the adapter, because it is null until then.
		return adapter.getUndoStack().size() > 0 ? true : false;
	}

	/**
	 * Commits every reminder on the undo stack by recording its removal time and then deleting it.
	 * Rescheduling runs once, after all of them, and nothing happens when the stack is empty.
	 */
	public void scheduleAllReminders()
	{
		if (adapter.getUndoStack().size() > 0)
		{
			ReminderDao reminderDao = new ReminderDao(this.z());
			reminderDao.open();
			for (ShowReminder reminder : adapter.getUndoStack())
			{
				reminderDao.recordRemoval(reminder.getTvObjectId(), reminder.getStationId(), TimeUtils.now());
				reminderDao.deleteReminder(reminder.getTvObjectId(), reminder.getStationId());
			}
			reminderDao.close();
			new ReminderManager(this.z()).rescheduleReminders();
		}
	}

	public void showReminders(List<ShowReminder> rminders)
	{
		// The first call builds the adapter, header decoration and touch helper. Later calls only
		// swap the items, so none of these is attached twice.
		if (adapter == null)
		{
			adapter = new ShowReminderListAdapter(this.z(), rminders, this.reminderListener, this);
			recyclerView.setAdapter(adapter);

			recyclerView.j(new StickyHeaderDecoration(
				recyclerView, adapter));

			ReminderTouchCallback touchCallback = new ReminderTouchCallback(adapter, false);
			itemTouchHelper = new ItemTouchHelper(touchCallback); // ITH handles swipes and drag n drop
			itemTouchHelper.attachToRecyclerView(recyclerView);

			// The progress view is hidden only on this first call.
			rootView.findViewById(R.id.progress_layout).setVisibility(View.GONE);
		}
		else
		{
			adapter.setItems(rminders);
		}

		adapter.t();

		if (rminders.size() == 0)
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
				Intent intent = new Intent(ReminderFragment.this.z(),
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
			this.f0(),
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
		snackbar.o0(Color.YELLOW);
		snackbar.W();
	}



	@Override
	public void startDrag(RecyclerView.ViewHolder viewHolder)
	{
		itemTouchHelper.H(viewHolder);
	}



	@Override
	public void y0(Bundle savedInstanceState)
	{
		super.y0(savedInstanceState);
		viewModel = new ViewModelProvider(this.B1()).get(LineupViewModel2.class);

		// Every lineup emission re-renders the list through showReminders.
		viewModel.getLineup().e(this,
			value -> showReminders(value)
		);
	}


	ActivityResultLauncher guideLauncher = registerForActivityResult(
		new d.d_2(), new ActivityResultCallback()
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
