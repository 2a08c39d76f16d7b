/*
 * Opens the station preview dialog in a HelpActivity host, against StandInLineup's test server,
 * and inspects the list it fills. showPreview passes a Station that holds only an id under the
 * DIALOG_STATION_OBJECT argument and waits for the progress bar to go. After that, the dialog's
 * station holds the programs it fetched. The other tests cover recreation while loading, a stopped
 * server, and a progress dialog that stays up on back.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.solnelix.models.Program;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.HelpActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.StandInLineup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationListingsDialogTest extends StandInLineup {
	private ActivityController<HelpActivity> host;
	private FragmentActivity activity;

	@Before
	public void openHost() {
		// open returns the controller, so a test can recreate the host later.
		host = open(HelpActivity.class, null);
		activity = host.get();
	}

	/** Opens the preview as the channel lists do and waits until loading ends. */
	private StationListingsDialog showPreview(String stationId) throws InterruptedException {
		Station station = new Station();
		station.setStationId(stationId);
		StationListingsDialog dialog = new StationListingsDialog();
		Bundle args = new Bundle();
		args.putSerializable("DIALOG_STATION_OBJECT", station);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "StationListingsPreviewDialogFragment");
		// Loading has ended once the progress bar is GONE, whether programs arrived or the fetch
		// failed.
		waitUntil("the preview", () -> dialog.dialogView.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		return dialog;
	}

	@Test
	public void previewShowsTheStationsProgramsInTimeOrder() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		StationListingsDialog dialog = showPreview("10001");
		List<Program> programs = dialog.station.getPrograms();
		ListView list = dialog.dialogView.findViewById(R.id.list);
		assertEquals(programs.size(), list.getAdapter().getCount());
		assertTrue(programs.size() > 1);
		// The first program is the one airing now: it started at or before now and has not yet
		// ended.
		assertTrue(programs.get(0).getStartTime() <= now && programs.get(0).getEndTime() > now);
		for (int i = 0; i < programs.size(); i++) {
			assertEquals("10001", programs.get(i).getStationId());
			if (i > 0) {
				// Each program starts where the previous one ends, so the listing has no gaps or
				// overlaps.
				assertEquals(programs.get(i - 1).getEndTime(), programs.get(i).getStartTime());
			}
			View row = list.getAdapter().getView(i, null, list);
			// The time view's text is the title followed by two spaces.
			assertEquals(programs.get(i).getProgramTitle() + "  ", ((TextView) row.findViewById(R.id.time)).getText().toString());
		}
	}

	@Test
	public void previewRecreatedWhileLoadingShowsTheListings() throws Exception {
		Station station = new Station();
		station.setStationId("10001");
		StationListingsDialog dialog = new StationListingsDialog();
		Bundle args = new Bundle();
		args.putSerializable("DIALOG_STATION_OBJECT", station);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "StationListingsPreviewDialogFragment");
		// Recreating before the load ends checks that the restored dialog, found again by its tag,
		// still fills its list.
		host.recreate();

		StationListingsDialog shown = (StationListingsDialog) host.get().getSupportFragmentManager()
				.findFragmentByTag("StationListingsPreviewDialogFragment");
		ListView list = shown.dialogView.findViewById(R.id.list);
		waitUntil("the listings", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
	}

	@Test
	public void previewWithServerDownShowsNoListings() throws Exception {
		// With the server stopped the fetch fails, which must end in an empty list with the
		// no-result status shown.
		server.stop();
		View view = showPreview("10001").dialogView;
		assertEquals(0, ((ListView) view.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, view.findViewById(R.id.status_no_result).getVisibility());
	}

	@Test
	public void progressDialogStaysOnBack() {
		ProgressDialogFragment progress = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("dialogMessage", "Saving");
		progress.setArguments(args);
		progress.show(activity.getSupportFragmentManager(), "ProcessingDialogFragment");
		activity.getSupportFragmentManager().executePendingTransactions();

		progress.getDialog().onBackPressed();
		// Idling the main looper runs any dismissal that back posted, before the dialog is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progress.isAdded() && progress.getDialog().isShowing());
	}
}
