/*
 * Tests the settings screen, which each test opens fresh. The test then drives the screen through
 * helpers that select a list value, click a view, answer the document picker with a file, or read
 * a status text, running the main looper after each step. The tests cover the theme, the guide's
 * time format, a full backup-then-restore round trip, and restoring a file that is not a backup.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;

import app.data2.ReminderDao;
import app.data2.StationDao;
import app.fragments.SettingsFragment;

import com.solnelix.models.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInLineup {
	/**
	 * The settings screen opened before each test; every helper reaches views and fragments
	 * through it.
	 */
	private ActivityController<SettingsActivity> controller;

	@Before
	public void openSettings() {
		// The launcher creates the reminder channel on every start; the settings read its sound.
		context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
				"NOTIFICATION_CHANNEL_DEFAULT_DUP", "Reminders", NotificationManager.IMPORTANCE_HIGH));
		// The channel has to exist before the screen opens, because the settings read its sound.
		controller = open(SettingsActivity.class, null);
	}

	/** Picks value in a list preference, as its dialog does. */
	private void choose(String key, String value) {
		SettingsFragment settings = (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		ListPreference preference = settings.findPreference(key);
		// Only sets the value when the change listener accepts it, as the real dialog does; a
		// refused value leaves the preference unchanged.
		if (preference.callChangeListener(value)) {
			preference.setValue(value);
		}
		// Idles the main looper so work posted by the listener runs before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	/** Answers the document picker that the last click opened with file. */
	private void pick(File file) {
		// Takes and consumes the pending result request, so a later pick() answers the next
		// request, not this one.
		Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// -1 is Activity.RESULT_OK; the file's Uri is returned as the picked document.
		shadowOf(controller.get()).receiveResult(request, -1, new Intent().setData(Uri.fromFile(file)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openBackupScreen() {
		SettingsFragment settings = (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		settings.findPreference(context.getString(R.string.pref_backup)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps the order in which savedStations() returns the stations, so the restore test also
	 * checks their order.
	 */
	private static List<String> stationIds() {
		List<String> ids = new ArrayList<>();
		for (Station station : savedStations()) {
			ids.add(station.getStationId());
		}
		return ids;
	}

	@Test
	public void darkThemeTurnsNightModeOn() {
		choose("pref_theme", "MODE_NIGHT_YES");
		// Night mode is static AppCompat state; closeScreens() resets it after each test.
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
	}

	@Test
	public void guideTimesFollowTheTimeFormat() throws Exception {
		choose("pref_time_format", "24");
		// The lineup is saved after the time format is chosen, so the guide opens already in
		// 24-hour mode.
		saveLineup(context, "OTA3000003");
		ViewGroup timeLine = openGuide(null).get().findViewById(R.id.layoutTimeLine);
		List<String> tabs = new ArrayList<>();
		for (int i = 0; i < timeLine.getChildCount(); i++) {
			tabs.add(((TextView) timeLine.getChildAt(i)).getText().toString());
		}
		// The tab list goes into the failure message so a wrong format shows what was drawn.
		assertTrue(tabs.toString(), tabs.contains("20:00"));
		assertFalse(tabs.contains("8:00 PM"));
	}

	@Test
	public void restoreBringsBackTheBackedUpLineupAndShows() throws Exception {
		saveStation("S1", "WAAA", 1, 1);
		saveStation("S2", "WBBB", 2, 1);
		followShow("SH1", "S1", "Harbor Lights", 900);

		// The backup is written to the cache directory and read back from the same file.
		File backup = new File(context.getCacheDir(), "backup.tvs");
		openBackupScreen();
		click(R.id.btn_backup);
		pick(backup);
		// startsWith because the success status holds more text after the fixed message.
		assertTrue(status(R.id.tv_backup_status).startsWith(context.getString(R.string.backup_write_file_ok)));

		// The lineup changes after the backup: a station goes, another comes, the show is dropped.
		StationDao stationDao = new StationDao(context, true);
		stationDao.open();
		stationDao.deleteStation("S2");
		stationDao.close();
		saveStation("S3", "WCCC", 3, 1);
		ReminderDao reminderDao = new ReminderDao(context);
		reminderDao.openDatabase();
		reminderDao.deleteShowReminder("SH1", "S1");
		reminderDao.closeDatabase();

		click(R.id.btn_restore);
		pick(backup);
		// The restore screen reports the backup's contents before applying; two channels match S1
		// and S2 as backed up.
		waitUntil("the backup details", () -> status(R.id.tv_restore_status).contains("Total channel: 2"));
		click(R.id.btn_apply_restore);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The restore ends by finishing the settings screen, which is the signal that it is done.
		waitUntil("the restore", () -> controller.get().isFinishing());

		// S3, added after the backup, is gone and S2 is back, in the backed-up order.
		assertEquals(List.of("S1", "S2"), stationIds());
		reminderDao = new ReminderDao(context);
		reminderDao.openDatabase();
		assertTrue(reminderDao.hasShowReminder("SH1", "S1"));
		// The followed show returns with its reminder of 900.
		assertEquals(900, reminderDao.getShowReminder("SH1").getReminderBefore());
		reminderDao.closeDatabase();
		// After the restore the app is started again at MainActivity.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void restoringAFileThatIsNoBackupShowsTheError() throws Exception {
		File notBackup = new File(context.getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(notBackup)) {
			// Plain text bytes, which the restore must reject.
			out.write("not a backup".getBytes());
		}
		openBackupScreen();
		click(R.id.btn_restore);
		pick(notBackup);
		// Waits until the status moves past the "reading file" message, whatever it moves to, then
		// asserts what that is.
		waitUntil("the file check", () -> !status(R.id.tv_restore_status)
				.equals(context.getString(R.string.backup_restore_reading_file)));

		assertEquals(context.getString(R.string.backup_restore_invalid_file), status(R.id.tv_restore_status));
		// An invalid file must leave apply disabled, so nothing can be restored from it.
		assertFalse(controller.get().findViewById(R.id.btn_apply_restore).isEnabled());
	}
}
