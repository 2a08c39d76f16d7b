/*
 * Covers the reminder and followed-series lists and their alarms. Before each test, one station,
 * two program reminders one and two hours ahead, and a followed show are saved. swipe calls the
 * adapter's onItemDismiss for the matching row, then lets two seconds of main-looper time pass.
 * Deletions are checked in ReminderDao only after the activity is torn down, and undo is tapped
 * through the "UNDO" text. The alarm tests fire or cancel the scheduled alarms and compare trigger
 * times against now.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.data2.ReminderDao;
import app.schedule.ReminderManager;
import app.schedule.TimeUtils;
import app.touch.ItemTouchAdapter;

import com.solnelix.models.Reminder;
import com.solnelix.models.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyRemindersTest extends StandInLineup {
	private long now;

	/** Two program reminders and a followed show, saved as the program and show screens save them. */
	@Before
	public void saveReminders() {
		// now is taken once so that later trigger times can be computed from the same base.
		now = TimeUtils.getCurrentEpochSeconds();
		Station station = new Station();
		station.setStationId("S1");
		station.setCallSign("WAAA");
		// Station number 7 is shown padded as "WAAA (07)".
		station.setStationNumber(7);
		station.setStationOrder(1);
		station.setStationActive(1);
		saveStations(station);

		ReminderManager reminderManager = new ReminderManager(context);
		// With 15, the first alarm falls at now + 3600 − 900 seconds, 15 minutes before Evening
		// News, as the boot test checks.
		reminderManager.saveReminder(reminder(101, "Evening News", now + 3600), 15);
		reminderManager.saveReminder(reminder(102, "Late Movie", now + 7200), 15);

		followShow("SH1", "S1", "Harbor Lights", 900);
	}

	private static Reminder reminder(long autoId, String title, long start) {
		Reminder reminder = new Reminder();
		reminder.setProgramAutoId(autoId);
		reminder.setProgramId("P" + autoId);
		reminder.setStationId("S1");
		reminder.setTvObjectId("T" + autoId);
		reminder.setProgramTitle(title);
		reminder.setProgramSubtitle("");
		reminder.setProgramCategory("News");
		reminder.setShowImgDir("");
		reminder.setShowImgName("");
		reminder.setStartTime(start);
		// Each program runs 1800 seconds, half an hour.
		reminder.setEndTime(start + 1800);
		return reminder;
	}

	/** Swipes away the row that shows title, as the list's touch helper does. */
	private static void swipe(RecyclerView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(title)) {
				((ItemTouchAdapter) list.getAdapter()).onItemDismiss(list.getChildAdapterPosition(list.getChildAt(i)));
				// Two seconds of looper time let the work posted after the dismiss run before the
				// list is checked.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static RecyclerView list(ActivityController<?> controller, int listId, String firstTitle) throws InterruptedException {
		RecyclerView list = controller.get().findViewById(listId);
		// The list fills asynchronously, so the wait lasts until its text shows the expected first
		// title.
		waitUntil(firstTitle, () -> texts(list).contains(firstTitle));
		return list;
	}

	@Test
	public void calendarListsTheRemindersAndSeriesTheShow() throws Exception {
		RecyclerView calendar = list(open(MyProgramActivity.class, null), R.id.reminderList, "Evening News");
		assertTrue(texts(calendar).contains("Late Movie"));
		assertTrue(texts(calendar).contains("WAAA (07)"));

		RecyclerView series = list(open(MySeriesActivity.class, null), R.id.reminder_recycler_view, "Harbor Lights");
		assertFalse(texts(series).contains("Evening News"));
	}

	@Test
	public void swipedReminderGoesWhenLeavingAndUndoKeepsIt() throws Exception {
		ActivityController<MyProgramActivity> controller = open(MyProgramActivity.class, null);
		RecyclerView list = list(controller, R.id.reminderList, "Evening News");

		swipe(list, "Evening News");
		assertFalse(texts(list).contains("Evening News"));
		find(controller.get().getWindow().getDecorView(), "UNDO").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(texts(list).contains("Evening News"));

		swipe(list, "Late Movie");
		// Leaving the screen and destroying it is what commits the pending removals: 101 was
		// undone and stays, while 102 is deleted.
		controller.get().onBackPressed();
		controller.pause().stop().destroy();

		ReminderDao reminderDao = new ReminderDao(context);
		reminderDao.openDatabase();
		assertTrue(reminderDao.hasReminder(101));
		assertFalse(reminderDao.hasReminder(102));
		reminderDao.closeDatabase();
	}

	@Test
	public void followedShowsStayListedWhenTheListsViewIsRecreated() throws Exception {
		ActivityController<MySeriesActivity> controller = open(MySeriesActivity.class, null);
		list(controller, R.id.reminder_recycler_view, "Harbor Lights");
		// The list fragment's view is rebuilt, and the followed show must load again with the
		// progress layout gone.
		recreateView(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container));
		list(controller, R.id.reminder_recycler_view, "Harbor Lights");
		assertEquals(View.GONE, controller.get().findViewById(R.id.progress_layout).getVisibility());
	}

	@Test
	public void swipingTheLastRemindersOfADayTakesItsHeader() throws Exception {
		RecyclerView list = list(open(MyProgramActivity.class, null), R.id.reminderList, "Evening News");
		swipe(list, "Evening News");
		swipe(list, "Late Movie");
		// Removing both reminders of the day also removes that day's header, so the list shows no
		// text at all.
		assertEquals("", texts(list));
	}

	@Test
	public void swipedShowIsUnfollowedWhenLeaving() throws Exception {
		ActivityController<MySeriesActivity> controller = open(MySeriesActivity.class, null);
		swipe(list(controller, R.id.reminder_recycler_view, "Harbor Lights"), "Harbor Lights");
		controller.get().onBackPressed();
		controller.pause().stop().destroy();

		ReminderDao reminderDao = new ReminderDao(context);
		reminderDao.openDatabase();
		assertFalse(reminderDao.hasShowReminder("SH1", "S1"));
		reminderDao.closeDatabase();
	}

	@Test
	public void swipingAStationsOnlyShowTakesItsHeaderUntilUndo() throws Exception {
		ActivityController<MySeriesActivity> controller = open(MySeriesActivity.class, null);
		RecyclerView series = list(controller, R.id.reminder_recycler_view, "WAAA (07)");

		swipe(series, "Harbor Lights");
		// The station header goes with its only show, and undo puts it back ahead of the show.
		assertFalse(texts(series).contains("WAAA (07)"));
		find(controller.get().getWindow().getDecorView(), "UNDO").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(texts(series).startsWith("WAAA (07)"));
		assertTrue(texts(series).contains("Harbor Lights"));
	}

	@Test
	public void alarmPostsANotificationThatOpensTheProgram() {
		ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
		// The earliest alarm is Evening News's, at now + 2700 seconds.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Evening News", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("on WAAA (07)"));
		Intent[] opened = shadowOf(posted.get(0).contentIntent).getSavedIntents();
		// The last of the pending intent's saved intents is the one that opens GuideActivity.
		assertEquals(GuideActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
	}

	@Test
	public void bootBroadcastArmsThePendingAlarmsAgain() {
		AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		// Only the two program reminders have alarms scheduled.
		assertEquals(2, alarms.getScheduledAlarms().size());
		// A reboot drops every alarm.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			alarmManager.cancel(alarm.operation);
		}
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// setPackage makes the broadcast explicit, so the app's own receiver gets it.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, alarms.getScheduledAlarms().size());
		// Example: Evening News starts at now + 3600, and 900 seconds earlier is now + 2700,
		// scheduled in milliseconds.
		assertEquals((now + 3600 - 900) * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
	}
}
