package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.data.ServiceUrls;

import com.solnelix.models.Program;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.HelpActivity;
import com.solnelix.tvlistings.R;

import listingsserver.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationListingsDialogTest {
	private ListingsServer server;
	private FragmentActivity activity;

	@Before
	public void startServer() throws Exception {
		server = ListingsServer.start(0);
		activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		activity.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).edit()
				.putString(ServiceUrls.PREF_SERVICE_BASE_URL, server.baseUrl()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Opens the preview as the channel lists do and waits (up to 5 s) until loading ends. */
	private StationListingsDialog showPreview(String stationId) throws InterruptedException {
		Station station = new Station();
		station.setStationId(stationId);
		StationListingsDialog dialog = new StationListingsDialog();
		Bundle args = new Bundle();
		args.putSerializable("DIALOG_STATION_OBJECT", station);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "StationListingsPreviewDialogFragment");
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 100 && dialog.dialogView.findViewById(R.id.progressbar).getVisibility() != View.GONE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, dialog.dialogView.findViewById(R.id.progressbar).getVisibility());
		return dialog;
	}

	@Test
	public void previewShowsEachStationsProgramsInTimeOrder() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		for (String stationId : new String[] {"10001", "10005"}) {
			StationListingsDialog dialog = showPreview(stationId);
			List<Program> programs = dialog.station.getPrograms();
			ListView list = dialog.dialogView.findViewById(R.id.list);
			assertEquals(programs.size(), list.getAdapter().getCount());
			assertTrue(programs.size() > 1);
			assertTrue(programs.get(0).getStartTime() <= now && programs.get(0).getEndTime() > now);
			for (int i = 0; i < programs.size(); i++) {
				assertEquals(stationId, programs.get(i).getStationId());
				if (i > 0) {
					assertEquals(programs.get(i - 1).getEndTime(), programs.get(i).getStartTime());
				}
				View row = list.getAdapter().getView(i, null, list);
				assertEquals(programs.get(i).getProgramTitle() + "  ", ((TextView) row.findViewById(R.id.time)).getText().toString());
			}
			dialog.dismiss();
		}
	}

	@Test
	public void previewWithServerDownShowsNoListings() throws Exception {
		server.stop();
		View view = showPreview("10001").dialogView;
		assertEquals(0, ((ListView) view.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, view.findViewById(R.id.status_no_result).getVisibility());
	}
}
