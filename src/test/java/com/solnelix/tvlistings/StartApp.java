package com.solnelix.tvlistings;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.ServiceUrls;

import listingsserver.ListingsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The host's part of the start command (README): starts the stand-in listings server, launches the
 * app from LauncherActivity as a person would, follows the screen it opens, prints that screen's
 * name and texts and writes its screenshot to target/start-screen.png. Runs only on demand.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ListingsServer server = ListingsServer.start(0);
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).edit()
					.putString(ServiceUrls.PREF_SERVICE_BASE_URL, server.baseUrl()).commit();
			Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			// The launcher may first run a lineup job in the background: wait up to 10 s for its screen.
			Intent next = null;
			for (int i = 0; i < 200 && next == null; i++) {
				idle(i == 0 ? 0 : 50);
				next = shadowOf(launcher).getNextStartedActivity();
			}
			assertNotNull("LauncherActivity opened no screen", next);
			Activity screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			for (int i = 0; i < 20; i++) {
				idle(50);
			}
			System.out.println("Screen: " + screen.getClass().getName());
			View root = screen.getWindow().getDecorView();
			printTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target", "start-screen.png");
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void idle(long sleepMillis) throws InterruptedException {
		Thread.sleep(sleepMillis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
