/*
 * Checks the main screen's navigation drawer. It has twelve labels, and its header entry is
 * disabled and leaves the drawer open. A page entry closes the drawer and switches both the pager
 * and the action bar navigation. The home button opens and closes the drawer. An activity entry
 * starts HistoryActivity, and recreating the main screen does not start it again. Opening and
 * closing the drawer animates, so each step is followed by settle(main), which runs the slide
 * frame by frame.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestSupport {

    @Test
    public void drawerListsTheMenuAndHandsTheTappedEntryToTheMainScreen() {
        MainActivity main = startMain();
        NavigationDrawerFragment nav = (NavigationDrawerFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.frg_main_drawer);
        ListView drawer = (ListView) main.findViewById(R.id.frg_main_drawer);
        // The favourites label carries the current count of favourites, 1 at the start.
        assertEquals("Classes|Tags|Favourites (1)|History|Tools|Password and lock|Backup|Import / Export"
                + "|Settings|Help|Other|Exit", labels(drawer.getAdapter()));
        assertFalse(drawer.getAdapter().isEnabled(Msg.I_MENU_HEADER0));

        shadowOf(main).clickMenuItem(android.R.id.home);
        settle(main);
        assertTrue(nav.isDrawerOpen());
        // The header entry is disabled, so tapping it leaves the open drawer as it is.
        shadowOf(drawer).performItemClick(Msg.I_MENU_HEADER0);
        settle(main);
        assertTrue(nav.isDrawerOpen());
        shadowOf(drawer).performItemClick(Msg.I_MENU_TAG_PAGE);
        settle(main);
        assertFalse(nav.isDrawerOpen());
        // The Tags entry selects index 1 in both the pager and the action bar navigation.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_main_pager)).getCurrentItem());
        assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());

        shadowOf(main).clickMenuItem(android.R.id.home);
        settle(main);
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle(main);
        // Two home presses open the drawer and close it again, and no activity has been started so
        // far.
        assertFalse(nav.isDrawerOpen());
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(drawer).performItemClick(Msg.I_MENU_HISTORY_ACTIVITY);
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // After the recreate, the new main screen has no pending start, so the history entry is
        // not replayed, and the drawer is rebuilt with all 12 entries.
        started.get(0).recreate();
        idle();
        MainActivity again = (MainActivity) started.get(0).get();
        assertNull(shadowOf(again).getNextStartedActivity());
        ListView drawerAgain = (ListView) again.findViewById(R.id.frg_main_drawer);
        assertEquals(12, drawerAgain.getAdapter().getCount());
        assertEquals("Favourites (1)", drawerAgain.getAdapter().getItem(Msg.I_MENU_FAVORITES_PAGE));
    }

    private static String labels(ListAdapter adapter) {
        StringBuilder s = new StringBuilder();
        // Joins each adapter item with "|" in order.
        for (int i = 0; i < adapter.getCount(); i++) s.append(i == 0 ? "" : "|").append(adapter.getItem(i));
        return s.toString();
    }

    /** Runs the drawer's slide to its end, as the frames drawn on a device do. */
    private static void settle(MainActivity main) {
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Forty rounds of computeScroll with 16 ms of main-looper time each, 640 ms in all, let
        // the slide run to its end.
        for (int i = 0; i < 40; i++) {
            layout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
