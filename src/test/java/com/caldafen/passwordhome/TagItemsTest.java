/*
 * Walks through the list of items under one tag. It covers adding an item through a class picker,
 * masking the values of a password field, and editing from a search hit. It also covers
 * context-menu actions for favourite, tag change, position, moving and click resets, reordering by
 * value, and the paged "No tag" list. Each step is checked on the list view through rows, compared
 * with strings such as "1:1,1:5,1:6", and in the subject table through count and pairs.
 * contextItem takes the list, a row position and a menu entry, and settle() comes before each read
 * of the reloaded list.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TagItemsTest extends AppTestSupport {

    @Test
    public void itemsOfATag() throws Exception {
        MainActivity main = startMain();
        // Input: class 4's first field becomes a password field, so its items are masked.
        SQLite.getCurrentAliveDB().execSQL("UPDATE clas_field SET password=1 WHERE clas_id=4 AND sn=1");
        main.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        // Position 3 on the tag tab opens tag 4, the tag checked in the subject table below.
        shadowOf((ListView) main.findViewById(R.id.lv_tag_tag)).performItemClick(3);
        ListTagDataActivity list = follow(main, ListTagDataActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.lv_listtagdata_data);
        settle();
        assertEquals("1:1,1:5,1:6", rows(lv));

        // Add an item after picking its class (class 4); it lands in this tag.
        shadowOf(list).clickMenuItem(R.id.action_additem);
        ClasSelectorActivity pick = follow(list, ClasSelectorActivity.class);
        settle();
        // Position 3 picks class 4, whose first field was made a password field above.
        shadowOf((ListView) pick.findViewById(R.id.lv_classelector_data)).performItemClick(3);
        finishInto(pick, list);
        AddDataActivity add = follow(list, AddDataActivity.class);
        editTexts(add.findViewById(R.id.tl_adddata_field)).get(0).setText("Hidden door");
        add.findViewById(R.id.btn_adddata_ok).performClick();
        finishInto(add, list);
        settle();
        assertEquals("1:1,1:5,1:6,4:1", rows(lv));
        assertEquals(4, count("SELECT tag_id FROM subject WHERE clas_id=4 AND content_id=1"));
        // The masked row shows the text_18 placeholder instead of its value.
        assertEquals(list.getString(R.string.text_18), row(lv, 3).get("datavalue"));

        // Open the masked item, then edit item 1:5 from a search hit: its new value shows.
        shadowOf(lv).performItemClick(3);
        // Opening and closing the masked item must leave the list as it was before the search
        // edit.
        finishInto(follow(list, AddDataActivity.class), list);
        search(list, "Social");
        ListView hits = (ListView) list.findViewById(R.id.lv_search_search);
        shadowOf(hits).performItemClick(0);
        AddDataActivity edit = follow(list, AddDataActivity.class);
        shadowOf(edit).clickMenuItem(R.id.action_adddata_edit);
        editTexts(edit.findViewById(R.id.tl_adddata_field)).get(0).setText("Renamed Social");
        edit.findViewById(R.id.btn_adddata_ok).performClick();
        finishInto(edit, list);
        assertEquals("Renamed Social", row(lv, 1).get("datavalue"));

        // Favourite on; change item 1:6's tag to tag 5 (it leaves this list).
        contextItem(lv, 0, 2);
        assertEquals(1, count("SELECT favorite FROM subject WHERE clas_id=1 AND content_id=1"));
        // Row 2 is item 1:6. Picking position 4 moves it to tag 5, and the list drops it.
        contextItem(lv, 2, 3);
        TagSelectorActivity tags = follow(list, TagSelectorActivity.class);
        settle();
        shadowOf((ListView) tags.findViewById(R.id.lv_tagselector_data)).performItemClick(4);
        tags.findViewById(R.id.btn_tagselector_ok).performClick();
        finishInto(tags, list);
        assertEquals(list.getString(R.string.msg_123), ShadowToast.getTextOfLatestToast());
        assertEquals(5, count("SELECT tag_id FROM subject WHERE clas_id=1 AND content_id=6"));
        assertEquals("1:1,1:5,4:1", rows(lv));

        // Set position: 0 is out of range, then 1.
        contextItem(lv, 2, 7);
        AlertDialog pos = ShadowAlertDialog.getLatestAlertDialog();
        EditText et = (EditText) pos.findViewById(R.id.et_position_pos);
        et.setText("0");
        pos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With three rows the allowed range is 1 to 3, so 0 is refused and the dialog stays open;
        // 1 then puts 4:1 first.
        assertEquals(list.getString(R.string.msg_126) + "(1 - 3)", ShadowToast.getTextOfLatestToast());
        assertTrue(pos.isShowing());
        et.setText("1");
        pos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("4:1,1:1,1:5", rows(lv));

        // Down, then to the top.
        contextItem(lv, 0, 9);
        contextItem(lv, 2, 10);
        settle();
        assertEquals("1:5,1:1,4:1", rows(lv));
        assertEquals(rows(lv), pairs("SELECT clas_id,content_id FROM subject WHERE tag_id=4 ORDER BY tsn"));

        // Reset one item's clicks, then the whole tag's.
        contextItem(lv, 2, 12);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT clicks FROM subject WHERE clas_id=4 AND content_id=1"));
        contextItem(lv, 0, 13);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, count("SELECT SUM(clicks) FROM subject WHERE tag_id=4"));

        // Reorder ascending by value (class 4's value is stored encrypted); history stamps stay.
        int opened = count("SELECT COUNT(*) FROM subject WHERE history IS NOT NULL");
        shadowOf(list).clickMenuItem(R.id.action_reorder);
        // Reordering asks twice, and both positive buttons are pressed before the list reloads.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        String byValue = pairs("SELECT s.clas_id,s.content_id FROM subject s JOIN clas_field f ON f.clas_id=s.clas_id AND f.sn=1"
                + " JOIN contents c ON c.clas_id=s.clas_id AND c.content_id=s.content_id AND c.field_id=f.field_id"
                + " WHERE s.tag_id=4 ORDER BY c.datavalue");
        // The new order follows the stored first-field values and is written back as tsn, so the
        // list and the table agree.
        assertEquals(byValue, rows(lv));
        assertEquals(byValue, pairs("SELECT clas_id,content_id FROM subject WHERE tag_id=4 ORDER BY tsn"));
        assertEquals(opened, count("SELECT COUNT(*) FROM subject WHERE history IS NOT NULL"));

        // Back, then "No tag" lists the untagged item and, over two pages, 40 rows whose tag is NULL.
        SQLite.getCurrentAliveDB().execSQL("WITH RECURSIVE n(i) AS (SELECT 10 UNION ALL SELECT i+1 FROM n WHERE i<49)"
                + " INSERT INTO subject(clas_id,content_id,sn,isexpire,tsn) SELECT 1,i,i,0,i FROM n");
        // Leaving the tag list returns to the main screen's tag tab. There, the No tag button
        // opens the same activity for items without a tag.
        list.onBackPressed();
        finishInto(list, main);
        main.findViewById(R.id.btn_listtag_notag).performClick();
        ListTagDataActivity noTag = follow(main, ListTagDataActivity.class);
        settle();
        ListView untagged = (ListView) noTag.findViewById(R.id.lv_listtagdata_data);
        // Selecting index 39 scrolls to the end of the first loaded rows so the rest is fetched.
        // The 40 inserted rows plus item 1:3 make 41.
        untagged.setSelection(39);
        settle();
        assertEquals(41, rowCount(untagged));
        assertEquals("1:3", rows(untagged).substring(0, 3));
    }

    /** Opens the action bar search and types a keyword, then waits for hits. */
    private static void search(ListTagDataActivity list, String keyword) throws InterruptedException {
        // The search item sits on the toolbar menu, so it is expanded through MenuItemCompat
        // before its SearchView gets the query.
        MenuItem item = find(list.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.action_search);
        MenuItemCompat.expandActionView(item);
        idle();
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(keyword, false);
        ListView hits = (ListView) list.findViewById(R.id.lv_search_search);
        // Polls up to 100 times, 50 ms apart (about five seconds), until any hit appears.
        for (int i = 0; i < 100 && hits.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(hits.getAdapter().getCount() > 0);
    }
}
