/*
 * Checks the help screen against the listings server. Once the sections load, tapping a topic row
 * opens the details fragment with that page's title and text. With the server stopped, a retry
 * panel shows; after a fresh server is served and retry is clicked, the list loads and the panel
 * hides.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import listingsserver.ListingsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpJSONActivityTest extends StandInLineup {

	@Test
	public void listsTheServersSectionsAndOpensAPage() throws Exception {
		HelpJSONActivity activity = open(HelpJSONActivity.class, null).get();
		View root = activity.getWindow().getDecorView();
		// The sections arrive asynchronously, so the test waits on one title and only then asserts
		// the others.
		waitUntil("the sections", () -> find(root, "Choosing your lineup") != null);
		assertNotNull(find(root, "Getting started"));
		assertNotNull(find(root, "Reminders"));
		assertNotNull(find(root, "Following a series"));

		// Rows: header "Getting started", then its topics; the first topic is "lineup".
		ListView list = activity.findViewById(R.id.helpList);
		// Row 0 is the "Getting started" header, so the row, position and id passed are all 1, the
		// first topic.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitUntil("the page", () -> find(root, "Enter your zip code, then pick your provider from the list.") != null);
		assertEquals("Choosing your lineup",
				((TextView) activity.getSupportFragmentManager().findFragmentByTag("fragmentHelpDetails").getView()
						.findViewById(R.id.help_title)).getText().toString());
		assertNotNull(find(root, "Uncheck the channels you do not watch and save."));
	}

	@Test
	public void serverDownShowsRetryAndRetryLoadsTheList() throws Exception {
		// The server is stopped before the activity opens, so its first load fails.
		server.stop();
		HelpJSONActivity activity = open(HelpJSONActivity.class, null).get();
		View retryPanel = activity.findViewById(R.id.helpRetryPanel);
		waitUntil("the retry panel", () -> retryPanel.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.help_retry_title2),
				((TextView) activity.findViewById(R.id.helpRetryTitle)).getText().toString());

		// Port 0 lets the system pick a free port for the new server.
		serve(ListingsServer.start(0));
		activity.findViewById(R.id.btnHelpRetry).performClick();
		View root = activity.getWindow().getDecorView();
		waitUntil("the sections", () -> find(root, "Choosing your lineup") != null);
		// After a successful reload, the retry panel is hidden again.
		assertEquals(View.GONE, retryPanel.getVisibility());
	}
}
