/*
 * Drives the item list of the first class (clas_id 1) from the main screen, acting through row
 * taps, long-press menu entries, dialogs, the editor and the tag selector. After each step it
 * checks both the rows on screen and the subject and contents tables in the live database. Every
 * step runs in one test and starts from what the previous step left: clicks, tags, favourite flags
 * and sn values. Moving or dropping a step therefore changes the values expected after it. Two
 * local helpers turn the list rows, and a query's first column, into comma-joined id strings so
 * the two sides compare as text.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClasItemsTest extends AppTestSupport {

    @Test
    public void itemsOfAClass() throws Exception {
        MainActivity main = startMain();
        // Row 0 of the class list opens the items of clas_id 1, the class every SQL check below
        // filters on; six items, ids 1 to 6, are listed.
        shadowOf((ListView) main.findViewById(R.id.lv_clas_clas)).performItemClick(0);
        ListDataActivity list = follow(main, ListDataActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.lv_listdata_data);
        // The rows are read only after settle(), once the list has been filled.
        settle();
        assertEquals("1,2,3,4,5,6", rowIds(lv));

        // A row tap counts a click and opens the item; Back returns without change.
        shadowOf(lv).performItemClick(0);
        // Each editor is finished straight back into the list, so only the taps change data: rows
        // 0 and 4 (items 1 and 5) get one click each, and the sum checked next is 2.
        finishInto(follow(list, AddDataActivity.class), list);
        shadowOf(lv).performItemClick(4);
        finishInto(follow(list, AddDataActivity.class), list);
        assertEquals(2, count("SELECT SUM(clicks) FROM subject WHERE clas_id=1"));

        // Favourite on for item 2, off for item 4.
        contextItem(lv, 1, 2);
        // Positions are 0-based, so rows 1 and 3 are items 2 and 4; the query returns only item 2.
        contextItem(lv, 3, 2);
        assertEquals("2", ids("SELECT content_id FROM subject WHERE favorite=1"));

        // Edit item 2 (tag 1) and move it to tag 3 in the editor: tag 1's count drops to 0.
        contextItem(lv, 1, 5);
        AddDataActivity edit = follow(list, AddDataActivity.class);
        edit.findViewById(R.id.btn_adddata_tag).performClick();
        // Row 2 of the selector is tag 3; selector, editor and list must be finished in that order
        // so each result reaches the screen that opened it.
        TagSelectorActivity tags = follow(edit, TagSelectorActivity.class);
        shadowOf((ListView) tags.findViewById(R.id.lv_tagselector_data)).performItemClick(2);
        tags.findViewById(R.id.btn_tagselector_ok).performClick();
        finishInto(tags, edit);
        edit.findViewById(R.id.btn_adddata_ok).performClick();
        finishInto(edit, list);
        assertEquals(3, count("SELECT tag_id FROM subject WHERE clas_id=1 AND content_id=2"));
        ListView tagList = (ListView) main.findViewById(R.id.lv_tag_tag);
        // The Tags tab lists tags by adapter position, 0 for tag 1 and 2 for tag 3, and already
        // shows the new counts when read here.
        assertEquals("0", ((HashMap<?, ?>) tagList.getAdapter().getItem(0)).get("count").toString());
        assertEquals("1", ((HashMap<?, ?>) tagList.getAdapter().getItem(2)).get("count").toString());

        // Change item 1's tag to "No tag" through the long-press menu.
        contextItem(lv, 0, 3);
        TagSelectorActivity noTag = follow(list, TagSelectorActivity.class);
        noTag.findViewById(R.id.btn_tagselector_notag).performClick();
        noTag.findViewById(R.id.btn_tagselector_ok).performClick();
        finishInto(noTag, list);
        // The No tag button stores tag_id 0, and the row's tag_nm then reads "x".
        assertEquals(0, count("SELECT tag_id FROM subject WHERE clas_id=1 AND content_id=1"));
        assertEquals("x", row(lv, 0).get("tag_nm"));

        // Set position: 7 is out of range (toast, dialog stays), then 2.
        contextItem(lv, 5, 7);
        AlertDialog pos = ShadowAlertDialog.getLatestAlertDialog();
        // The position prompt takes a 1-based place in the list.
        EditText et = (EditText) pos.findViewById(R.id.et_position_pos);
        et.setText("7");
        pos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The allowed range is built from the item count, six here, and added to the message as
        // "(1 - 6)".
        assertEquals(list.getString(R.string.msg_126) + "(1 - 6)", ShadowToast.getTextOfLatestToast());
        assertTrue(pos.isShowing());
        et.setText("2");
        pos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Row 5 held item 6; place 2 puts it second and shifts items 2 to 5 down by one, giving
        // 1,6,2,3,4,5. The sn order in the table must match.
        assertEquals("1,6,2,3,4,5", rowIds(lv));
        assertEquals(rowIds(lv), ids("SELECT content_id FROM subject WHERE clas_id=1 ORDER BY sn"));

        // Up, then to the bottom.
        contextItem(lv, 1, 8);
        contextItem(lv, 1, 11);
        settle();
        // Row 1 (item 6) goes up to the top, giving 6,1,2,3,4,5; row 1 is then item 1, which goes
        // to the bottom, giving 6,2,3,4,5,1.
        assertEquals("6,2,3,4,5,1", rowIds(lv));
        assertEquals(rowIds(lv), ids("SELECT content_id FROM subject WHERE clas_id=1 ORDER BY sn"));

        // Reset one item's clicks, then the whole class's.
        contextItem(lv, 5, 12);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT clicks FROM subject WHERE clas_id=1 AND content_id=1"));
        assertEquals("0", row(lv, 5).get("clicks").toString());
        // Item 5 still holds one click, so the sum reaching 0 shows that this reset cleared the
        // whole class, whichever row it was started from.
        contextItem(lv, 0, 13);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, count("SELECT SUM(clicks) FROM subject WHERE clas_id=1"));
        assertEquals("0", row(lv, 3).get("clicks").toString());

        // Reorder all items by value, descending, after the confirmation; history stamps stay.
        int opened = count("SELECT COUNT(*) FROM subject WHERE history IS NOT NULL");
        shadowOf(list).clickMenuItem(R.id.action_reorder);
        AlertDialog reorder = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) reorder.findViewById(R.id.rd_reorder_02)).setChecked(true);
        reorder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The choice opens a second dialog with msg_125 text, and the reorder runs only after that
        // dialog's positive button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.msg_125), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The expected order comes from the contents table, field 1 values sorted descending, so
        // the check holds whatever values the items have.
        String byValue = ids("SELECT content_id FROM contents WHERE clas_id=1 AND field_id=1 ORDER BY datavalue DESC");
        assertEquals(byValue, rowIds(lv));
        assertEquals(byValue, ids("SELECT content_id FROM subject WHERE clas_id=1 ORDER BY sn"));
        assertEquals(opened, count("SELECT COUNT(*) FROM subject WHERE history IS NOT NULL"));
    }

    /**
     * Joins each row's content_id in display order, for example "1,6,2" for items 1, 6 and 2; an
     * empty list gives "".
     */
    private static String rowIds(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rowCount(lv); i++) {
            sb.append(i > 0 ? "," : "").append(row(lv, i).get("content_id"));
        }
        return sb.toString();
    }

    /**
     * Reads the first column of each result row as an int and joins them with commas in cursor
     * order; no rows give "".
     */
    private static String ids(String sql) {
        StringBuilder sb = new StringBuilder();
        Cursor cs = SQLite.getCurrentAliveDB().rawQuery(sql, null);
        while (cs.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(cs.getInt(0));
        cs.close();
        return sb.toString();
    }
}
