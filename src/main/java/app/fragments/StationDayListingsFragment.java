/*
 * Loads one day of a station's programs on a background task, sometimes running a program sync
 * first, and shows them in a ListView with at most one ad placeholder row. ListingsLoadTask reads
 * the station and day from the arguments and decides whether to sync. It queries that day's
 * window, inserts the placeholder and hands the station to showStation in onPostExecute.
 * showStation builds the placeholder-free ProgramFull list used for navigation and binds the
 * adapter to the full list. A long press opens a reminder menu, and the choice is saved through
 * ReminderManager after a notification permission check.
 */
package app.fragments;

import app.adapter.ProgramListAdapter;

import app.data2.ProgramSyncTask;
import app.data2.ReminderDao;
import app.data2.StationDao;

import app.schedule.BackgroundTask;
import app.schedule.ReminderManager;
import app.schedule.TimeUtils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solnelix.models.Program;
import com.solnelix.models.ProgramFull;
import com.solnelix.models.Reminder;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.GuideActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.StationListingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays list of program information for a given station.
 */
public class StationDayListingsFragment
	extends Fragment {

	private ListView stationListView;
	private ProgramListAdapter adapter;
	private View rootView = null;
	/**
	 * Stays an empty Station until the first load or a restore replaces it.
	 */
	private Station station = new Station();
	/**
	 * Holds ProgramFull copies of real programs only, without ad placeholders. It is handed to
	 * GuideActivity for navigation.
	 */
	private List programs = new ArrayList();
	/**
	 * True when the last load needed no sync or the sync returned 0. It is saved with the instance
	 * state.
	 */
	private boolean updated = false;
	/**
	 * Set after the first showStation. onResume reloads only after that, and only when the last
	 * sync did not succeed.
	 */
	private boolean loaded = false;
	/**
	 * Gates ad insertion and setReminder.
	 */
	private boolean resumed = false;
	/**
	 * Set from the arguments when loading, and restored from the saved state. Only 0 enables the
	 * auto-scroll in showStation.
	 */
	private int dayOffset = 0;
	/**
	 * Written by the load task and read by showStation. It is not saved, so after a restore it is
	 * 0 and no auto-scroll happens.
	 */
	int scrollPosition = 0;
	int adsPosition = 0;
	/**
	 * Registered in the field initializer, because registerForActivityResult must be called before
	 * the fragment is created.
	 */
	private ActivityResultLauncher<String> permissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(),
			isGranted -> {
				onPermissionResult(isGranted);
			});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.station_listings, container, false);

		// Populate list
		stationListView = rootView.findViewById(R.id.listings);
		// Unregistered in onPause and registered again in onResume, so long presses open no menu
		// while the fragment is paused.
		registerForContextMenu(stationListView);

		// Add the onItemClickListener to the list for navigation
		stationListView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes station.getPrograms(), which includes placeholders.
					// Placeholders have an empty program id and are ignored on click.
					Program program = (Program) station.getPrograms().get(position);
					if (!"".equals(program.getProgramId())) {
						// The same list object is handed over, so the next showStation clears and
						// refills what GuideActivity.navigationPrograms holds.
						GuideActivity.navigationPrograms = programs;

						int PROGRAM_REQUEST_TYPE = 1;

						// Open Guide Activity when someone click on the program listing
						Intent intent = new Intent(getActivity(), GuideActivity.class);
						intent.putExtra("GUIDE_REQUEST_TYPE", "PROGRAM");
						intent.putExtra("GUIDE_PAGER_TITLE_SOURCE", PROGRAM_REQUEST_TYPE);
						intent.putExtra("GUIDE_ACTIVITY_TITLE", station.getStationFullName());
						// The guide indexes the placeholder-free programs list, so it gets the
						// real position instead of the row.
						intent.putExtra("GUIDE_NAVIGATION_POSITION", program.getRealPositionInList());
						startActivity(intent);
						// Animate
						requireActivity().overridePendingTransition(R.anim.treendo_slide_right_in, R.anim.treendo_fade_out);
					}
				}
			});

		return rootView;
	}

	@Override
	public void onPause() {
		resumed = false;
		// Paired with the registration in onResume.
		unregisterForContextMenu(stationListView);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		registerForContextMenu(stationListView);
		// The first load comes from onViewCreated. A resume reloads only after a shown load whose
		// sync did not succeed.
		if (!updated && loaded) {
			loadStationListings();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// The station is saved with any placeholder row, and showStation skips that row again on
		// restore.
		outState.putSerializable("station", station);
		outState.putBoolean("isUpdated", updated);
		outState.putInt("day", dayOffset);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A fresh start loads from the database. A restore shows the saved station without
		// reloading.
		if (savedInstanceState == null) {
			loadStationListings();
		} else {
			updated = savedInstanceState.getBoolean("isUpdated");
			station = (Station) savedInstanceState.getSerializable("station");
			dayOffset = savedInstanceState.getInt("day");
			showStation(station, getContext());
		}
	}

	/**
	 * Requires arguments holding "STATION_ID", plus "numberDay" (defaults to 0). The spinner stays
	 * visible until showStation hides it.
	 */
	public void loadStationListings() {
		rootView.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
		Bundle args = getArguments();
		// A missing STATION_ID becomes "", and a missing numberDay becomes 0.
		String stationId = args.getString("STATION_ID", "");
		dayOffset = args.getInt("numberDay", 0);
		Map<String, String> params = new HashMap<String, String>();
		params.put("numberDay", String.valueOf(dayOffset));
		params.put("STATION_ID", stationId);

		new ListingsLoadTask().execute(params);
	}

	/**
	 * Threaded listings loading task.
	 */
	private class ListingsLoadTask
		extends BackgroundTask {

		Station loadedStation = new Station();
		int syncResult = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("unchecked")
		protected Void loadListings(Map<String, String>... params) {

			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			if (params.length > 0) {
				Map<String, String> stationData = params[0];
				int dayNumber;

				// Parse String -> Integers and/or get Strings
				try {
					// A missing or non-numeric day falls back to 0.
					dayNumber = Integer.parseInt(stationData.get("numberDay"));
				} catch (Exception e) {
					dayNumber = 0;
				}
				String stationId;
				try {
					stationId = stationData.get("STATION_ID");
					if (stationId == null) {
						stationId = "";
					}

				} catch (Exception e) {
					stationId = "";
				}

				// Determine start/end times for query
				long startTime = TimeUtils.getEpochAtDayOffset(dayNumber, 0, 0);
				long endTime = TimeUtils.getEpochAtDayOffset(dayNumber, 23, 59);

				// Attempt fetch data from non-UI thread
				FragmentActivity activity = getActivity();
				// If the fragment is detached by now, nothing loads and applyResult shows nothing.
				if (activity != null) {
					StationDao stationDb = new StationDao(requireContext(), true);
					ReminderDao reminderDb = new ReminderDao(requireContext());

					stationDb.open();
					reminderDb.openDatabase();

					// Determine whether it is time to try syncing program data for this station
					boolean attemptSync = false;
					long secondsSinceVersionCheck = TimeUtils.getCurrentEpochSeconds() - stationDb.getVersionLastModify(stationId);
					// Sync when stored programs end before this day does and the day offset is
					// 0–5, or when the last version check is over 12 hours old (43200 s = 12 ×
					// 3600).
					if ((stationDb.getLatestProgramStart(stationId) < endTime && dayNumber < 6) || secondsSinceVersionCheck > 43200L) {
						// A check 13 hours old (46800 s) syncs whatever the day, while day 6 syncs
						// only through the age clause.
						attemptSync = true;
					}

					// If it is time to attempt a sync for the program data, start the process, or
					// check the result after it is done
					if (attemptSync) {
						Map<String, String> syncParams = new HashMap<String, String>();
						// A sync always covers seven days, counted from today's midnight.
						syncParams.put("numberNextDays", String.valueOf(7));
						syncParams.put("currentTime", String.valueOf(TimeUtils.getEpochAtDayOffset(0, 0, 0)));
						// The returned code is taken as the sync outcome, and the window is
						// queried only after runSync returns.
						syncResult = ProgramSyncTask.runSync(activity, stationId, syncParams);

						// A non-zero result leaves updated false, so onResume loads again.
						if (syncResult != 0) {
							updated = false;
						} else {
							updated = true;
						}
					} else {
						// When no sync starts here, a sync still active for this station decides
						// the result. No active sync counts as up to date.
						BackgroundTask chkSync = ProgramSyncTask.getActiveInstance(activity, stationId);
						if (chkSync == null) {
							updated = true;
						} else if (((Integer) chkSync.getResult()).intValue() != 0) {
							updated = false;
						} else {
							updated = true;
						}
					}

					Station tempStation = stationDb.getStation(stationId);
					// This local list shadows the programs field. The field is rebuilt later by
					// showStation.
					List<Program> programs = reminderDb.getProgramsInWindow(tempStation.getStationId(), startTime, endTime);
					StationListingsActivity stationListingsActivity = (StationListingsActivity) getActivity();
					if (stationListingsActivity != null) {
						// Today with more than 7 programs: scroll to the program airing now and
						// put the ad at most 8 rows below it.
						if (dayNumber == 0 && programs.size() > 7) {
							// Get current epoch in seconds
							long now = TimeUtils.getCurrentEpochSeconds();
							scrollPosition = 0;
							adsPosition = 0;
							int i = 0;
							for (Program p : programs) {
								// The first program with start ≤ now ≤ end sets the scroll row. If
								// none matches, it stays 0.
								if (p.getEndTime() >= now && p.getStartTime() <= now) {
									scrollPosition = i;
									break;
								}
								i++;
							}
							// Insert an ad placeholder inside the list
							if (!stationListingsActivity.hasNoData() && resumed) {
								// Example: 20 programs with the current one at index 5 gives 14
								// remaining, so the ad goes at 13. With 10 programs and the
								// current one at 4, 5 remain, so the ad goes at 9, just before the
								// last program.
								int itemsRemaining = programs.size() - scrollPosition - 1;
								if (itemsRemaining < 9) {
									adsPosition = scrollPosition + itemsRemaining;
								} else {
									adsPosition = scrollPosition + 8;
								}

								if (programs.size() > adsPosition && !stationListingsActivity.hasNoData()) {
									// A placeholder has an empty program id, which showStation and
									// the click handler skip.
									Program programDummy = new Program();
									programDummy.setProgramId("");
									programDummy.setProgramTitle("ads_small");

									// Add the fake ad on the list
									if (adsPosition > 8) {
										programs.add(adsPosition, programDummy);
										// Every insertion path checks hasNoData() first, and it is
										// set true here, so later loads add no further
										// placeholder.
										stationListingsActivity.setHasNoData(true);
									} else if (programs.size() > 9) {
										if (programs.size() > 8) {
											programs.add(8, programDummy);
										} else {
											programs.add(programDummy);
										}
										stationListingsActivity.setHasNoData(true);
									}
								}

							}
						} else if (programs.size() > 9 && dayNumber > 0 && !stationListingsActivity.hasNoData() && resumed) {
							// Insert an ad placeholder inside the list
							Program programDummy = new Program();
							programDummy.setProgramId("");
							programDummy.setProgramTitle("ads_small");
							if (programs.size() > 8) {
								programs.add(8, programDummy);
							} else {
								programs.add(programDummy);
							}
							stationListingsActivity.setHasNoData(true);
						} else if (dayNumber == 0 && programs.size() > 4 && !stationListingsActivity.hasNoData() && resumed) {
							Program programDummy = new Program();
							programDummy.setProgramId("");
							programDummy.setProgramTitle("ads_small");
							programs.add(programDummy);
							stationListingsActivity.setHasNoData(true);
						}
					}
					tempStation.setPrograms(programs);
					loadedStation = tempStation;
					// Both databases close only in this branch, after the query.
					stationDb.close();
					reminderDb.closeDatabase();
				}
			}
			return null;
		}

		@Override
		protected Object doInBackground(Object... args) {
			return loadListings((Map<String, String>) args[0]);
		}

		protected void applyResult(Void v) {
			// A detached fragment shows nothing, and loaded stays unchanged.
			if (getActivity() != null) {
				showStation(loadedStation, getActivity());
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			applyResult(null);
		}
	}

	/**
	 * Rebuilds programs with real programs only, while the adapter gets the full list. position
	 * counts every row and realPositionInList counts only real ones. With a placeholder at row 8,
	 * the program at row 9 gets position 9 and real position 8.
	 */
	public void showStation(Station station, Context context) {
		this.station = station;
		// Clears the list shared with GuideActivity before refilling it.
		programs.clear();
		int position = 0;
		int realPositionInList = 0;
		for (Program p : (List<Program>) this.station.getPrograms()) {
			if (!"".equals(p.getProgramId())) {
				ProgramFull program = new ProgramFull(p);
				program.setStationName(this.station.getStationFullName());
				program.setStationImageName(this.station.getStationImgName());
				program.setStationNumber(this.station.getStationNumber());
				program.setOnScreenCallSign(this.station.getCallSign());
				// The ProgramFull gets its full-list row, while the Program below gets its
				// placeholder-free index.
				program.setRealPositionInParentList(position);
				programs.add(program);
				p.setRealPositionInList(realPositionInList);
				realPositionInList++;
			}
			position++;
		}

		if (adapter == null) {
			// The adapter is created once. Later loads pass the new list to it.
			adapter = new ProgramListAdapter(context, this.station.getPrograms());
		} else {
			adapter.updatePrograms(this.station.getPrograms());
		}
		stationListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		rootView.findViewById(R.id.progress_container).setVisibility(View.GONE);
		if (this.station.getPrograms().size() > 0) {
			rootView.findViewById(R.id.empty_list_item).setVisibility(View.GONE);
		} else {
			RelativeLayout emptyString = rootView.findViewById(R.id.empty_list_item);
			// If the activity is gone, the empty panel keeps its layout texts.
			StationListingsActivity stationListingsActivity = ((StationListingsActivity) getActivity());
			if (stationListingsActivity != null) {
				TextView noDetailsText = emptyString.findViewById(R.id.txt_empty_desc);
				TextView noDataText = emptyString.findViewById(R.id.txt_no_data);

				noDetailsText.setText(stationListingsActivity.getNoDataTitle());
				noDataText.setText(stationListingsActivity.getNoDataDetails());
			}
			emptyString.setVisibility(View.VISIBLE);
		}
		// Auto-scroll applies only to today. A scrollPosition of 0 leaves the list at the top.
		if (dayOffset == 0) {
			if (scrollPosition > 0) {
				stationListView.setSelection(scrollPosition);
			}
		}
		// Enables the reload check in onResume.
		loaded = true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		// This is the same moreinfo menu the detail page uses, including at_start_time.
		inflater.inflate(R.menu.moreinfo, menu);
		menu.setHeaderTitle("Set Reminder");
	}

	public boolean onContextItemSelected(MenuItem item) {
		// check if the app is enabled for push notification
		ReminderManager reminderManager = new ReminderManager(requireContext());
		// Before Android 13 posting notifications needs no runtime permission. When a request is
		// needed, the chosen item is not applied after the grant, so the user has to pick it
		// again.
		if (reminderManager.hasNotificationPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			setReminder(item);
		} else {
			requestNotificationPermission();
		}

		// The superclass's result is returned rather than true.
		return super.onContextItemSelected(item);
	}

	public void requestNotificationPermission() {
		showDialog("Notification Permissions", "You need to allow Notifications Permission to receive notifications!", "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only launches the request. The result just shows a toast.
				permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		});
	}

	private void setReminder(MenuItem item) {
		// do nothing if not resumed
		if (!resumed) {
			return;
		}

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position indexes the full list, placeholders included.
		Program program = (Program) station.getPrograms().get(info.position);

		// create program object from menu info
		final Reminder reminder = new Reminder(program.getProgramId(),
				program.getParentProgramId(),
				program.getStationId(),
				program.getProgramTitle(),
				program.getProgramSubtitle(),
				program.getSeason(),
				program.getEpisode(),
				program.getStartTime(),
				program.getEndTime(),
				program.getProgramAiringType(),
				program.getProgramCategory(),
				program.getProgramRating(),
				program.getTvObjectId(),
				"",
				0.0,
				"",
				"",
				"",
				"",
				program.getProgramAutoId(),
				0,
				0L);

		// Reminders are refused from one minute before the start onward.
		if (TimeUtils.getCurrentEpochSeconds() > program.getStartTime() - 60L) {
			Toast.makeText(getContext(), "Error: This program has started!", Toast.LENGTH_LONG).show();
			return;
		}

		// set reminder
		ReminderManager reminderManager = new ReminderManager(getContext());
		// Each menu item maps to a number of minutes before the start.
		int id = item.getItemId();
		// An item id outside this list saves nothing.
		if (id == R.id.at_start_time) {
			reminderManager.saveReminder(reminder, 0);
		} else if (id == R.id.five_minutes_early) {
			reminderManager.saveReminder(reminder, 5);
		} else if (id == R.id.ten_minutes_early) {
			reminderManager.saveReminder(reminder, 10);
		} else if (id == R.id.fifteen_minutes_early) {
			reminderManager.saveReminder(reminder, 15);
		} else if (id == R.id.thirty_minutes_early) {
			reminderManager.saveReminder(reminder, 30);
		} else if (id == R.id.one_hour_early) {
			reminderManager.saveReminder(reminder, 60);
		}

		Toast.makeText(getContext(), "Reminder set successfully!", Toast.LENGTH_LONG).show();
	}

	private void showDialog(String title, String message, String permit, DialogInterface.OnClickListener onClickListener) {
		// Only a positive button is set, so dismissing the dialog any other way requests nothing.
		AlertDialog dialog = new AlertDialog.Builder(requireContext())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(permit, onClickListener)
				.create();
		dialog.show();
	}

	private void onPermissionResult(Boolean isGranted) {
		// Only a toast is shown. No reminder is set after a grant.
		if (isGranted) {
			Toast.makeText(requireContext(), "Notification permission granted!", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(requireContext(), "Notification permission denied!", Toast.LENGTH_LONG).show();
		}
	}
}
