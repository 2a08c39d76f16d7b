package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.data.ServiceUrls;

import listingsserver.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HelpJSONActivityTest {
	private ListingsServer server;

	@Before
	public void startServer() throws Exception {
		// The view models' factory is a static that keeps the first test's application.
		ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
		server = ListingsServer.start(0);
		pointAt(server);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void pointAt(ListingsServer s) {
		RuntimeEnvironment.getApplication().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).edit()
				.putString(ServiceUrls.PREF_SERVICE_BASE_URL, s.baseUrl()).commit();
	}

	/** Runs the main looper until the condition holds, for up to 5 s. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** True when a shown TextView under root has this text. */
	private static boolean shows(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (shows(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void listsTheServersSectionsAndOpensAPage() throws Exception {
		HelpJSONActivity activity = Robolectric.buildActivity(HelpJSONActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		waitFor(() -> shows(root, "Choosing your lineup"));
		assertTrue(shows(root, "Getting started"));
		assertTrue(shows(root, "Reminders"));
		assertTrue(shows(root, "Following a series"));

		// Rows: header "Getting started", then its topics; the first topic is "lineup".
		ListView list = activity.findViewById(R.id.helpList);
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor(() -> shows(root, "Enter your zip code, then pick your provider from the list."));
		assertEquals("Choosing your lineup",
				((TextView) activity.getSupportFragmentManager().findFragmentByTag("fragmentHelpDetails").getView()
						.findViewById(R.id.help_title)).getText().toString());
		assertTrue(shows(root, "Uncheck the channels you do not watch and save."));
	}

	@Test
	public void serverDownShowsRetryAndRetryLoadsTheList() throws Exception {
		server.stop();
		HelpJSONActivity activity = Robolectric.buildActivity(HelpJSONActivity.class).setup().get();
		View retryPanel = activity.findViewById(R.id.helpRetryPanel);
		waitFor(() -> retryPanel.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.help_retry_title2),
				((TextView) activity.findViewById(R.id.helpRetryTitle)).getText().toString());

		server = ListingsServer.start(0);
		pointAt(server);
		activity.findViewById(R.id.btnHelpRetry).performClick();
		View root = activity.getWindow().getDecorView();
		waitFor(() -> shows(root, "Choosing your lineup"));
		assertEquals(View.GONE, retryPanel.getVisibility());
	}
}
