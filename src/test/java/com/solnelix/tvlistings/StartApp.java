/*
 * Opens the launcher, follows the intent it starts into the screen that intent names, and lets
 * that screen's main-looper work settle. It then prints the screen's class name and visible texts
 * and renders its decor view into a PNG file.
 */
package com.solnelix.tvlistings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
public class StartApp extends StandInLineup {

	@Test
	public void start() throws Exception {
		// The launcher may first run a lineup job in the background.
		Intent next = nextScreen(open(LauncherActivity.class, null).get());
		// The next intent's component names the activity class by string, so it is loaded by name
		// and narrowed with asSubclass. This lets open start whichever screen the launcher chose,
		// and throws ClassCastException if that class is not an Activity.
		Activity screen = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).get();
		// Twenty rounds of a 50 ms sleep followed by a main-looper idle, about one second in all,
		// give background work time to post its results to the UI before the texts are read.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Screen: " + screen.getClass().getName());
		View root = screen.getWindow().getDecorView();
		for (String text : texts(root).split("\n")) {
			if (!text.isEmpty()) {
				System.out.println("  " + text);
			}
		}
		// The bitmap takes the decor view's laid-out size, so the view must already be measured. A
		// width or height of zero makes createBitmap throw. Under the native graphics mode,
		// drawing into the canvas yields real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", "start-screen.png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
