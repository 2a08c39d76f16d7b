/*
 * Exercises the station and reminder storage on the Robolectric database set up by StandInLineup.
 * restoreLineup writes stations the way a restore does, and savedStations reads them back.
 * switchLineup flips the custom-lineup preference and drops the cached database manager, so the
 * next access uses the other lineup's stations. The reminder tests save program reminders through
 * ReminderManager and follow a show. They then read pending alarms and delete reminders by
 * program, by show and station, and by time.
 */
package app.data2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.schedule.ReminderManager;
import app.schedule.TimeUtils;

import com.solnelix.models.Program;
import com.solnelix.models.Reminder;
import com.solnelix.models.ShowReminder;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.StandInLineup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest extends StandInLineup {

	/**
	 * Station numbers are order plus 0.1, and each call sign is CS followed by the id, so every
	 * field can be traced back to its station.
	 */
	private static Station station(String id, int order, int favorite, int active) {
		Station station = new Station();
		station.setStationId(id);
		station.setCallSign("CS" + id);
		station.setStationNumber(order + 0.1);
		station.setStationOrder(order);
		station.setStationFavorite(favorite);
		station.setStationActive(active);
		return station;
	}

	/** Saves stations the way a restore does: one transaction on StationDao(ctx, true). */
	private void restoreLineup(Station... stations) {
		StationDao stationDao = new StationDao(context, true);
		stationDao.open();
		stationDao.beginTransaction();
		// Each restore replaces the whole lineup, so stations from an earlier call in the same
		// test do not remain.
		stationDao.deleteAll();
		stationDao.insertStationsWithFavorite(Arrays.asList(stations));
		stationDao.setTransactionSuccessful();
		stationDao.endTransaction();
		stationDao.close();
	}

	private void switchLineup(boolean custom) {
		prefs.edit().putBoolean("UTILS_IS_LINEUP_CUSTOM", custom).commit();
		// Cleared after the preference changes, so the next database access is made under the new
		// lineup setting.
		ReminderDatabaseManager.clearInstance();
	}

	@Test
	public void stationsComeBackInSavedOrderWithTheirFlags() {
		// Inserted as B, C, A to show that the stations are read back sorted by station order, 1
		// to 3, not in insertion order.
		restoreLineup(station("B", 2, 0, 0), station("C", 3, 1, 1), station("A", 1, 1, 1));

		List<Station> stations = savedStations();

		assertEquals(3, stations.size());
		assertEquals("A", stations.get(0).getStationId());
		assertEquals("B", stations.get(1).getStationId());
		assertEquals("C", stations.get(2).getStationId());
		assertEquals("CSB", stations.get(1).getCallSign());
		assertEquals(0, stations.get(1).getStationActive());
		assertEquals(0, stations.get(1).getStationFavorite());
		assertEquals(1, stations.get(2).getStationActive());
		assertEquals(1, stations.get(2).getStationFavorite());
	}

	@Test
	public void defaultAndCustomLineupsKeepTheirOwnStations() {
		restoreLineup(station("D1", 1, 0, 1), station("D2", 2, 0, 1));

		switchLineup(true);
		// The custom lineup starts empty, even though the default one holds D1 and D2.
		assertTrue(savedStations().isEmpty());
		restoreLineup(station("C1", 1, 0, 1));

		switchLineup(false);
		List<Station> stations = savedStations();
		assertEquals(2, stations.size());
		assertEquals("D1", stations.get(0).getStationId());

		switchLineup(true);
		stations = savedStations();
		assertEquals(1, stations.size());
		assertEquals("C1", stations.get(0).getStationId());
	}

	@Test
	public void programAndShowRemindersArePendingAlarmsUntilDeleted() {
		long now = TimeUtils.getCurrentEpochSeconds();
		restoreLineup(station("S1", 1, 0, 1));

		// A single program reminder, 15 minutes before a start two hours ahead.
		Reminder reminder = new Reminder();
		reminder.setProgramAutoId(101);
		reminder.setProgramId("P101");
		reminder.setStationId("S1");
		reminder.setProgramTitle("News");
		reminder.setProgramSubtitle("");
		reminder.setProgramCategory("News");
		// A start at now + 7200 with the 15-minute lead passed below gives an alarm at now + 7200
		// − 900 = now + 6300.
		reminder.setStartTime(now + 7200);
		reminder.setEndTime(now + 9000);
		ReminderManager reminderManager = new ReminderManager(context);
		reminderManager.saveReminder(reminder, 15);

		// A show followed on S1, with one airing an hour ahead and a 600 s lead.
		ShowReminder show = new ShowReminder();
		show.setTvObjectId("SH1");
		show.setStationId("S1");
		show.setShowTitle("Drama");
		show.setReminderBefore(600);
		Program airing = new Program();
		airing.setProgramAutoId(202);
		airing.setProgramId("P202");
		airing.setStationId("S1");
		airing.setTvObjectId("SH1");
		airing.setProgramTitle("Drama");
		airing.setStartTime(now + 3600);
		airing.setEndTime(now + 5400);
		followShow("SH1", "S1", "Drama", 600);
		ReminderDao reminderDao = new ReminderDao(context);
		reminderDao.openDatabase();
		// Adds a reminder for the airing with the show's 600 s lead, so its alarm falls at now +
		// 3600 − 600 = now + 3000.
		reminderManager.insertShowReminder(show, airing, reminderDao);
		// The pending alarms come back earliest first: now + 3000 before now + 6300, so the show's
		// airing 202 leads.
		List<Reminder> pending = reminderDao.getPendingAlarms(now, 5);
		reminderDao.closeDatabase();

		assertEquals(2, pending.size());
		assertEquals(202, pending.get(0).getProgramAutoId());
		assertEquals(now + 3000, pending.get(0).getStartTime() - pending.get(0).getReminderBefore());
		assertEquals(101, pending.get(1).getProgramAutoId());
		assertEquals(now + 6300, pending.get(1).getStartTime() - pending.get(1).getReminderBefore());

		reminderManager.deleteReminder(101);
		reminderDao = new ReminderDao(context);
		reminderDao.openDatabase();
		// Removes the followed show's upcoming reminders on S1; the next line drops the follow
		// itself.
		reminderDao.deleteUpcomingRemindersForShow("SH1", "S1", now);
		reminderDao.deleteShowReminder("SH1", "S1");
		pending = reminderDao.getPendingAlarms(now, 5);
		boolean showLeft = reminderDao.hasShowReminder("SH1", "S1");
		reminderDao.closeDatabase();

		assertTrue(pending.isEmpty());
		assertFalse(showLeft);
	}

	@Test
	public void removingAShowFromOneStationKeepsItsRemindersOnAnother() {
		long now = TimeUtils.getCurrentEpochSeconds();
		restoreLineup(station("S1", 1, 0, 1), station("S2", 2, 0, 1));
		ReminderManager reminderManager = new ReminderManager(context);
		// The same show SH1 gets one reminder on each station, autoId 301 on S1 and 302 on S2,
		// both an hour ahead.
		for (String stationId : new String[] {"S1", "S2"}) {
			Reminder reminder = new Reminder();
			reminder.setProgramAutoId("S1".equals(stationId) ? 301 : 302);
			reminder.setProgramId("P" + stationId);
			reminder.setStationId(stationId);
			reminder.setTvObjectId("SH1");
			reminder.setProgramTitle("Drama");
			reminder.setProgramSubtitle("");
			reminder.setProgramCategory("Drama");
			reminder.setStartTime(now + 3600);
			reminder.setEndTime(now + 5400);
			reminderManager.saveReminder(reminder, 15);
		}

		ReminderDao reminderDao = new ReminderDao(context);
		reminderDao.openDatabase();
		// Only S1 is named, so 302 on S2 must survive the show-wide delete.
		reminderDao.deleteUpcomingRemindersForShow("SH1", "S1", now);
		boolean keptOnS2 = reminderDao.hasReminder(302);
		boolean goneOnS1 = !reminderDao.hasReminder(301);
		reminderDao.closeDatabase();

		assertTrue(goneOnS1);
		assertTrue(keptOnS2);
	}
}
