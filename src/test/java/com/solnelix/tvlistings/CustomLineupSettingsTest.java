/*
 * Drags and swipes rows of the custom lineup editor with synthetic touch events and checks what
 * the save menu item writes. The setup switches to the custom lineup and saves the OTA3000003
 * lineup into it, which the editor shows as four rows. stroke sends a down, four moves and an up,
 * and each goes through touch's animation wait and drawn frame.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.data2.ReminderDatabaseManager;

import com.solnelix.models.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomLineupSettingsTest extends StandInLineup {

    @Before
    public void customLineup() throws Exception {
        prefs.edit().putBoolean("UTILS_IS_LINEUP_CUSTOM", true).commit();
        // The database manager is cleared after the preference change, so the lineup below is
        // saved under the custom setting.
        ReminderDatabaseManager.clearInstance();
        saveLineup(context, "OTA3000003");
    }

    /**
     * A finger at (x, y) of the list, then half a second of animations and a frame drawn, which
     * ends the row animations of the drag and swipe helper.
     */
    private static void touch(RecyclerView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Puts a finger on the row at x, moves it by (dx, dy) in four steps and lifts it. */
    private static void stroke(RecyclerView list, View row, float x, float dx, float dy) {
        // Strokes start at the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 4; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4);
        }
        touch(list, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    @Test
    public void draggedAndSwipedChannelsAreSaved() throws Exception {
        CustomLineupSettingsActivity activity = open(CustomLineupSettingsActivity.class, null).get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitUntil("the custom lineup", () -> list.getAdapter() != null && list.getChildCount() == 4);

        View wccc = list.getChildAt(2);
        // WCCC, the third row, is dragged by its handle upward by more than one row height, so it
        // moves above the row over it.
        stroke(list, wccc, wccc.findViewById(R.id.dragHandle).getWidth() / 2f, 0, -wccc.getHeight() - 10);
        // A horizontal move of 60 % of the list's width swipes the top row away; UNDO then puts it
        // back.
        stroke(list, list.getChildAt(0), list.getWidth() / 2f, list.getWidth() * 0.6f, 0);
        find(activity.getWindow().getDecorView(), "UNDO").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The third row is swiped for good, leaving three of the four stations to save.
        stroke(list, list.getChildAt(2), list.getWidth() / 2f, list.getWidth() * 0.6f, 0);
        shadowOf(activity).clickMenuItem(R.id.action_save);

        List<Station> stations = savedStations();
        assertEquals(3, stations.size());
        assertEquals("WAAA", stations.get(0).getCallSign());
        assertEquals("WCCC", stations.get(1).getCallSign());
        assertEquals("WDPT", stations.get(2).getCallSign());
    }
}
