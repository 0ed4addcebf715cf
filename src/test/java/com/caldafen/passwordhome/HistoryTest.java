/*
 * Opens two items of the first class one after another, then checks that the history screen lists
 * them newest first and that tapping a history row reopens that item. The open helper always
 * returns to the item list, so the two opens start from the same screen.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestSupport {

    @Test
    public void openedItemsAreListedNewestFirstAndReopen() throws Exception {
        MainActivity main = startMain();
        ListDataActivity list = openFirstClass(main);
        ListView items = (ListView) list.findViewById(R.id.lv_listdata_data);
        open(list, items, 2);
        // Separates the two opens by more than a second before the newest-first order is asserted.
        Thread.sleep(1100);
        open(list, items, 4);
        list.onBackPressed();
        finishInto(list, main);

        shadowOf((ListView) main.findViewById(R.id.frg_main_drawer)).performItemClick(Msg.I_MENU_HISTORY_ACTIVITY);
        HistoryActivity history = follow(main, HistoryActivity.class);
        ListView rows = (ListView) history.findViewById(R.id.lv_history_data);
        // The history list can fill after the screen starts, so this polls up to 50 times at 20
        // ms, about one second in all, until three rows appear. The loop asserts nothing itself;
        // the count check after it fails if the rows never came.
        for (int i = 0; i < 50 && rows.getCount() < 3; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(3, rows.getCount());
        // Row 0 is the item at position 4, opened last, and row 1 is the item at position 2,
        // opened first.
        assertEquals("Example Social", text(rows, 0));
        assertEquals("Example Bank", text(rows, 1));

        shadowOf(rows).performItemClick(1);
        AddDataActivity item = follow(main, AddDataActivity.class);
        assertEquals("Example Bank", editTexts(item.findViewById(R.id.tl_adddata_field)).get(0).getText().toString());
    }

    /**
     * Taps the row at pos, backs out of the opened item, and finishes back into the list, so the
     * next call starts from the list again.
     */
    private void open(ListDataActivity list, ListView items, int pos) {
        shadowOf(items).performItemClick(pos);
        AddDataActivity item = follow(list, AddDataActivity.class);
        item.onBackPressed();
        finishInto(item, list);
    }

    /**
     * Reads a laid-out child view, so pos must be a row that currently has a child in the
     * ListView.
     */
    private static String text(ListView lv, int pos) {
        return ((TextView) lv.getChildAt(pos).findViewById(R.id.tv_listhistory_datavalue)).getText().toString();
    }
}
