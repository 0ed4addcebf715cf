/*
 * Walks the Tags tab of MainActivity through listing, an abandoned add, a validated add with an
 * icon, an edit, reordering and two deletes, checking the list rows, the No tag button and the tag
 * and subject tables. The contextItem item numbers can be read from their effects: 3 opens
 * AddTagActivity on the row's tag, 4 deletes, 5 and 6 move a row up or down one place, and 7 and 8
 * move it to the top or bottom.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagTest extends AppTestSupport {

    @Test
    public void tagsAreListedAddedEditedMovedAndDeleted() throws Exception {
        MainActivity main = startMain();
        main.getSupportActionBar().getTabAt(1).select();
        ListView tags = (ListView) main.findViewById(R.id.lv_tag_tag);
        // The test waits for the tab's five rows to appear before it reads any of them.
        waitUntil(() -> rowCount(tags) == 5);
        assertEquals("3", rowText(tags, 3, R.id.tv_listtag_count));
        assertEquals("0", rowText(tags, 2, R.id.tv_listtag_count));
        TextView noTag = (TextView) main.findViewById(R.id.btn_listtag_notag);
        // The count in brackets is the number of subjects that have no tag, here one.
        assertEquals("No tag(1)", noTag.getText().toString());

        contextItem(tags, 0, 2);
        AddTagActivity cancelled = follow(main, AddTagActivity.class);
        ((EditText) cancelled.findViewById(R.id.et_addtag_nm)).setText("Unsaved");
        click(cancelled, R.id.btn_addtag_cancel);
        // Leaving with an unsaved name asks msg_05 first, and the positive button confirms
        // leaving, so the tag table still holds five rows.
        assertEquals(main.getString(R.string.msg_05), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishInto(cancelled, main);
        assertEquals(5, count("SELECT COUNT(*) FROM tag"));

        shadowOf(main).clickMenuItem(R.id.action_addtag);
        AddTagActivity add = follow(main, AddTagActivity.class);
        EditText name = (EditText) add.findViewById(R.id.et_addtag_nm);
        assertEquals("New tag", name.getText().toString());
        // A name of only a space is refused with msg_13 and the form stays open after the dialog
        // is dismissed.
        name.setText(" ");
        click(add, R.id.btn_addtag_ok);
        assertEquals(add.getString(R.string.msg_13), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        name.setText("Travel");
        ((EditText) add.findViewById(R.id.et_addtag_remark)).setText("Trips abroad");
        click(add, R.id.iv_addtag_icon);
        IconActivity icons = follow(add, IconActivity.class);
        shadowOf((GridView) icons.findViewById(R.id.gv_icon)).performItemClick(20);
        finishInto(icons, add);
        click(add, R.id.btn_addtag_ok);
        finishInto(add, main);
        waitUntil(() -> rowCount(tags) == 6);
        assertEquals("Travel", rowText(tags, 5, R.id.tv_listtag_tagnm));
        // The new tag takes id 6 and sn 6, one past the five existing tags, so it is listed last,
        // and it keeps the icon index picked in the grid.
        assertEquals("6|20|Trips abroad|6", query("SELECT tag_id||'|'||icon||'|'||remark||'|'||sn FROM tag WHERE tag_nm='Travel'"));

        contextItem(tags, 5, 3);
        AddTagActivity edit = follow(main, AddTagActivity.class);
        name = (EditText) edit.findViewById(R.id.et_addtag_nm);
        assertEquals("Travel", name.getText().toString());
        name.setText("Holidays");
        click(edit, R.id.btn_addtag_ok);
        finishInto(edit, main);
        assertEquals("Holidays", rowText(tags, 5, R.id.tv_listtag_tagnm));

        contextItem(tags, 5, 7);
        waitUntil(() -> "Holidays".equals(rowText(tags, 0, R.id.tv_listtag_tagnm)));
        contextItem(tags, 0, 6);
        contextItem(tags, 1, 6);
        contextItem(tags, 2, 5);
        // Trace from 1,2,3,4,5,6: item 7 on row 5 gives 6,1,2,3,4,5; item 6 on row 0 gives
        // 1,6,2,3,4,5; item 6 on row 1 gives 1,2,6,3,4,5; item 5 on row 2 gives 1,6,2,3,4,5.
        assertEquals("1,6,2,3,4,5", order());
        contextItem(tags, 1, 8);
        waitUntil(() -> "Holidays".equals(rowText(tags, 5, R.id.tv_listtag_tagnm)));
        assertEquals("1,2,3,4,5,6", order());
        // After the moves, sn is still a gapless run from 1 to 6.
        assertEquals("1,2,3,4,5,6", query("SELECT GROUP_CONCAT(sn) FROM (SELECT sn FROM tag ORDER BY sn)"));

        contextItem(tags, 3, 4);
        assertEquals(main.getString(R.string.msg_117) + "\n\n[Personal]", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second dialog, msg_118, only appears once the first click has been processed.
        idle();
        assertEquals(main.getString(R.string.msg_118), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rowCount(tags) == 5);
        assertEquals("No tag(4)", noTag.getText().toString());
        // The deleted tag's three subjects join the untagged ones, so the count goes from 1 to 4
        // and tag 0 holds tsn 1 to 4 with no gaps.
        assertEquals("3:1,1:2,5:3,6:4", query("SELECT GROUP_CONCAT(content_id||':'||tsn) FROM (SELECT * FROM subject WHERE tag_id=0 ORDER BY tsn)"));
        // Row 4 is now Holidays (tag 6), which holds no subjects; one confirmation removes it,
        // leaving tags 1,2,3,5.
        contextItem(tags, 4, 4);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rowCount(tags) == 4);
        assertEquals("1,2,3,5", order());
    }

    /**
     * Gives the tag ids as a comma-separated list in sn order, which is the list's row order.
     */
    private static String order() {
        return query("SELECT GROUP_CONCAT(tag_id) FROM (SELECT tag_id FROM tag ORDER BY sn)");
    }
}
