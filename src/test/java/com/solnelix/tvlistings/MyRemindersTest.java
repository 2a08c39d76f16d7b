package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.data2.ReminderDao;
import app.data2.ReminderDatabaseManager;
import app.data2.StationDao;
import app.schedule.ReminderManager;
import app.schedule.TimeUtils;
import app.touch.ItemTouchAdapter;

import com.solnelix.models.Reminder;
import com.solnelix.models.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyRemindersTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private long now;

	/** Two program reminders and a followed show, saved as the program and show screens save them. */
	@Before
	public void saveReminders() {
		// The view models' factory is a static that keeps the first test's application.
		ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		now = TimeUtils.getCurrentEpochSeconds();
		Station station = new Station();
		station.setStationId("S1");
		station.setCallSign("WAAA");
		station.setStationNumber(7);
		station.setStationOrder(1);
		station.setStationActive(1);
		StationDao stationDao = new StationDao(context, true);
		stationDao.open();
		stationDao.insertStations(Collections.singletonList(station));
		stationDao.close();

		ReminderManager reminderManager = new ReminderManager(context);
		reminderManager.saveReminder(reminder(101, "Evening News", now + 3600), 15);
		reminderManager.saveReminder(reminder(102, "Late Movie", now + 7200), 15);

		ContentValues show = new ContentValues();
		show.put("parentProgramId", "SH1");
		show.put("tvObjectId", "SH1");
		show.put("stationId", "S1");
		show.put("showTitle", "Harbor Lights");
		show.put("showDes", "");
		show.put("showImgDir", "");
		show.put("showImgName", "");
		show.put("autoSetReminder", 1);
		show.put("showReminderBefore", 900);
		ReminderDao reminderDao = new ReminderDao(context);
		reminderDao.openDatabase();
		reminderDao.insertShowReminder(show);
		reminderDao.closeDatabase();
	}

	@After
	public void dropDatabase() {
		ReminderDatabaseManager.clearInstance();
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
		reminder.setEndTime(start + 1800);
		return reminder;
	}

	/** Swipes away the row that shows title, as the list's touch helper does. */
	private static void swipe(RecyclerView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (StandInLineup.texts(list.getChildAt(i)).contains(title)) {
				((ItemTouchAdapter) list.getAdapter()).onItemDismiss(list.getChildAdapterPosition(list.getChildAt(i)));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private RecyclerView open(ActivityController<?> controller, int listId, String firstTitle) throws InterruptedException {
		RecyclerView list = controller.get().findViewById(listId);
		StandInLineup.waitUntil(firstTitle, () -> StandInLineup.texts(list).contains(firstTitle));
		return list;
	}

	@Test
	public void calendarListsTheRemindersAndSeriesTheShow() throws Exception {
		RecyclerView calendar = open(Robolectric.buildActivity(MyProgramActivity.class).setup(), R.id.reminderList, "Evening News");
		assertTrue(StandInLineup.texts(calendar).contains("Late Movie"));
		assertTrue(StandInLineup.texts(calendar).contains("WAAA (07)"));

		RecyclerView series = open(Robolectric.buildActivity(MySeriesActivity.class).setup(), R.id.reminder_recycler_view, "Harbor Lights");
		assertFalse(StandInLineup.texts(series).contains("Evening News"));
	}

	@Test
	public void swipedReminderGoesWhenLeavingAndUndoKeepsIt() throws Exception {
		ActivityController<MyProgramActivity> controller = Robolectric.buildActivity(MyProgramActivity.class).setup();
		RecyclerView list = open(controller, R.id.reminderList, "Evening News");

		swipe(list, "Evening News");
		assertFalse(StandInLineup.texts(list).contains("Evening News"));
		find(controller.get().getWindow().getDecorView(), "UNDO").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(StandInLineup.texts(list).contains("Evening News"));

		swipe(list, "Late Movie");
		controller.get().onBackPressed();
		controller.pause().stop().destroy();

		ReminderDao reminderDao = new ReminderDao(context);
		reminderDao.openDatabase();
		assertTrue(reminderDao.hasReminder(101));
		assertFalse(reminderDao.hasReminder(102));
		reminderDao.closeDatabase();
	}

	@Test
	public void swipedShowIsUnfollowedWhenLeaving() throws Exception {
		ActivityController<MySeriesActivity> controller = Robolectric.buildActivity(MySeriesActivity.class).setup();
		swipe(open(controller, R.id.reminder_recycler_view, "Harbor Lights"), "Harbor Lights");
		controller.get().onBackPressed();
		controller.pause().stop().destroy();

		ReminderDao reminderDao = new ReminderDao(context);
		reminderDao.openDatabase();
		assertFalse(reminderDao.hasShowReminder("SH1", "S1"));
		reminderDao.closeDatabase();
	}

	@Test
	public void alarmPostsANotificationThatOpensTheProgram() {
		ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Evening News", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("on WAAA (07)"));
		Intent[] opened = shadowOf(posted.get(0).contentIntent).getSavedIntents();
		assertEquals(GuideActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
	}

	@Test
	public void bootBroadcastArmsThePendingAlarmsAgain() {
		AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		assertEquals(2, alarms.getScheduledAlarms().size());
		// A reboot drops every alarm.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			alarmManager.cancel(alarm.operation);
		}
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals((now + 3600 - 900) * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
	}
}
