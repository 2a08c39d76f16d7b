/*
 * Exercises the program detail screen reached from search results. openAiring searches a title,
 * taps one airing and builds the GuideActivity from the intent that the search started. page
 * reaches a pager page through the quick-navigation fragment's child manager and returns it once
 * its loading panel is gone. The tests page across airings, set a reminder through the popup menu,
 * follow the series and open a season. They also check the title source handed to the pager and
 * the toast for a program with no series. Reminder rows are checked straight in ReminderDao, which
 * is opened and closed around each query.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.SimpleProgramAdapter;
import app.data2.ReminderDao;

import com.solnelix.models.Episode;
import com.solnelix.models.ProgramFull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest extends StandInLineup {

    /** Searches for the title and taps its airing at the given place in the results. */
    private GuideActivity openAiring(String title, int index) throws InterruptedException {
        SearchActivity search = search(title);
        RecyclerView list = search.findViewById(R.id.search_recycler_view);
        // The airing is picked by its index among the adapter's items, but the row to click is
        // found by the airing's own getRealPositionInParentList, because that is the position
        // findViewHolderForAdapterPosition expects.
        ProgramFull airing = ((SimpleProgramAdapter) list.getAdapter()).getItems().get(index);
        list.findViewHolderForAdapterPosition(airing.getRealPositionInParentList()).itemView.performClick();
        // Under Robolectric the click only records the started intent; the guide is built from
        // that intent.
        return open(GuideActivity.class, shadowOf(search).getNextStartedActivity()).get();
    }

    /** The pager's page at the position, once its details are shown. */
    private View page(GuideActivity guide, int position) throws InterruptedException {
        // The pages live in the child manager of the quick-navigation fragment, not in the
        // activity's own manager.
        FragmentManager pages = guide.getSupportFragmentManager().findFragmentByTag("fragmentGuideQuickNavigation")
                .getChildFragmentManager();
        waitUntil("page " + position, () -> {
            // FragmentStateAdapter tags each page fragment "f" plus its item id, which by default
            // is its position, so page 3 is found under "f3".
            Fragment page = pages.findFragmentByTag("f" + position);
            // A page counts as ready only when its fragment exists, its view is created and its
            // loading panel is GONE; before that its text fields are not final.
            return page != null && page.getView() != null
                    && page.getView().findViewById(R.id.loading_panel).getVisibility() == View.GONE;
        });
        return pages.findFragmentByTag("f" + position).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aProgramPagesOnAndItsFollowedSeriesGetsReminders() throws Exception {
        saveLineup(context, "SAT2000002");
        // The airing at result index 1 opens on pager page 1. Waiting for that page first means
        // navigationPrograms is filled before it is scanned below.
        GuideActivity guide = openAiring("harbor lights", 1);
        page(guide, 1);

        // The next airing on DRME (10011); which airings come first follows the time of day.
        int next = 2;
        // The scan throws IndexOutOfBoundsException, failing the test, if no DRME airing follows
        // page 1.
        while (!"10011".equals(((ProgramFull) GuideActivity.navigationPrograms.get(next)).getStationId())) {
            next++;
        }
        ((ViewPager2) guide.findViewById(R.id.info_pager)).setCurrentItem(next, false);
        // Passing false to setCurrentItem jumps without a smooth scroll, so the target page is
        // created directly, and page then waits for its details.
        View page = page(guide, next);
        // The program is read from the same list and position as the page, so its auto id, start
        // time and station id match what the page shows.
        ProgramFull program = (ProgramFull) GuideActivity.navigationPrograms.get(next);
        assertEquals("Harbor Lights", text(page, R.id.program_title));
        // Only the leading S of the season and episode text is checked, because which airing lands
        // here changes with the time of day.
        assertTrue(text(page, R.id.program_episode).startsWith("S"));
        // The number of the station in StarSky's lineup, as the guide shows it, not its own 60.
        assertEquals("DRME - 240", text(page, R.id.program_station));
        // The page lies on the guide's dark background: its texts and rows read light.
        LinearLayout airings = page.findViewById(R.id.airings_list);
        for (TextView text : new TextView[]{page.findViewById(R.id.program_title), page.findViewById(R.id.program_time),
                page.findViewById(R.id.airings_label), airings.getChildAt(0).findViewById(android.R.id.text1)}) {
            // Color.luminance gives 0 for black and 1 for white, so above 0.6 means a light text
            // color on the dark page.
            assertTrue(text.getText() + " reads light", Color.luminance(text.getCurrentTextColor()) > 0.6f);
        }
        assertEquals(3, ((LinearLayout) page.findViewById(R.id.cast_list)).getChildCount());

        page.findViewById(R.id.reminder_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the fifteen-minutes-early item, as a tap on
        // that menu entry would call it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.fifteen_minutes_early));
        // The DAO is opened only for this query and closed right after it.
        ReminderDao reminders = new ReminderDao(context);
        reminders.openDatabase();
        assertTrue(reminders.hasReminder(program.getProgramAutoId()));
        reminders.closeDatabase();

        page.findViewById(R.id.series_button).performClick();
        FragmentManager screens = guide.getSupportFragmentManager();
        // The show fragment's view is taken once, and its title fills in later, so the wait polls
        // that same view.
        View show = screens.findFragmentByTag("fragmentGuideShow").getView();
        waitUntil("the show", () -> "Harbor Lights".equals(text(show, R.id.show_title)));
        show.findViewById(R.id.add_Show_Button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Following the series saves its reminders later, so each poll reopens the DAO and asks
        // again for upcoming reminders of show SH0001 on the program's station from its start time
        // on.
        waitUntil("reminders of the followed show", () -> {
            reminders.openDatabase();
            try {
                return reminders.getUpcomingRemindersForShow(program.getStartTime(), "SH0001", program.getStationId()).size() > 0;
            } finally {
                reminders.closeDatabase();
            }
        });

        ((ListView) show.findViewById(R.id.season_list)).performItemClick(null, 1, 0);
        // Position 1 in season_list is the second row, season 2, which loads into the episodes
        // fragment.
        waitUntil("season 2", () -> screens.findFragmentByTag("fragmentGuideEpisodes").getView()
                .findViewById(R.id.loading_panel).getVisibility() == View.GONE);
        ListView episodes = screens.findFragmentByTag("fragmentGuideEpisodes").getView().findViewById(R.id.episode_list);
        // Season 2 holds three episodes, and the first one is "Return".
        assertEquals(3, episodes.getAdapter().getCount());
        assertEquals("Return", ((Episode) episodes.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void thePagerGivesTheTitleSourceItWasOpenedWith() throws Exception {
        // Station 10008 (MOVE) is stored, so searching for "summer of stars" finds its airings.
        saveStation("10008", "MOVE", 1, 1);
        GuideActivity guide = openAiring("summer of stars", 0);
        // Result index 0 opens on pager page 0.
        page(guide, 0);

        // The search opens its airings with title source 2, here at page 0.
        assertEquals(2, guide.getPagerTitleSource());
    }

    @Test
    public void aProgramOfNoSeriesSaysSo() throws Exception {
        saveStation("10008", "MOVE", 1, 1);
        GuideActivity guide = openAiring("summer of stars", 0);

        // This program has no series, so the series button shows a toast and does not open the
        // show screen.
        page(guide, 0).findViewById(R.id.series_button).performClick();

        // The toast text is compared word for word as the activity shows it.
        assertEquals("This program is not belong to a TV series", ShadowToast.getTextOfLatestToast());
        assertNull(guide.getSupportFragmentManager().findFragmentByTag("fragmentGuideShow"));
    }
}
