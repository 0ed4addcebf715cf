/*
 * Walks through the favourites page in one long test: adding favourites through the class picker
 * and editor, changing tags, setting positions, moving, resetting clicks, reordering and removing.
 * Rows are written as clas_id:content_id pairs, and after changes the screen order is compared
 * with the subject rows flagged favorite=1, sorted by fsn. Each step starts from the state the
 * previous one left, so the expected pairs depend on every earlier step.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest extends AppTestSupport {

    @Test
    public void favourites() throws Exception {
        MainActivity main = startMain();
        // Navigation index 2 is the favourites page; at the start only 1:4 is listed.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        settle();
        ListView lv = (ListView) main.findViewById(R.id.lv_listfavorites_data);
        assertEquals("1:4", rows(lv));

        // Add two favourites after picking their classes (2 and 5).
        addFavourite(main, 1, "Club card");
        addFavourite(main, 4, "Gym");
        // Picker rows 1 and 4 are classes 2 and 5; each new item gets content_id 1 there, is a
        // favourite at once and is added at the end.
        assertEquals("1:4,2:1,5:1", rows(lv));
        assertEquals(3, count("SELECT COUNT(*) FROM subject WHERE favorite=1"));
        ListView drawer = (ListView) main.findViewById(R.id.frg_main_drawer);
        // The drawer's favourites label now contains the new count, 3.
        assertTrue(((TextView) drawer.getAdapter().getView(Msg.I_MENU_FAVORITES_PAGE, null, drawer)).getText().toString().contains("3"));

        // Change 2:1's tag to tag 2 ("Daily"); the Tags tab counts it.
        shadowOf(lv).performItemClick(0);
        finishInto(follow(main, AddDataActivity.class), main);
        // Row 1 is 2:1, and row 1 of the selector is tag 2.
        contextItem(lv, 1, 3);
        TagSelectorActivity tags = follow(main, TagSelectorActivity.class);
        settle();
        shadowOf((ListView) tags.findViewById(R.id.lv_tagselector_data)).performItemClick(1);
        tags.findViewById(R.id.btn_tagselector_ok).performClick();
        finishInto(tags, main);
        assertEquals(2, count("SELECT tag_id FROM subject WHERE clas_id=2 AND content_id=1"));
        assertEquals(main.getString(R.string.tagnm_02), row(lv, 1).get("tag_nm"));
        ListView tagList = (ListView) main.findViewById(R.id.lv_tag_tag);
        // Tag 2 now counts both 2:1 and 1:4; the next step moves 1:4 to tag 3.
        assertEquals("2", ((HashMap<?, ?>) tagList.getAdapter().getItem(1)).get("count").toString());

        // Edit 1:4 from the long-press menu and move it to tag 3: tag 2's count drops back to 1.
        contextItem(lv, 0, 5);
        AddDataActivity edit = follow(main, AddDataActivity.class);
        edit.findViewById(R.id.btn_adddata_tag).performClick();
        TagSelectorActivity tag3 = follow(edit, TagSelectorActivity.class);
        settle();
        shadowOf((ListView) tag3.findViewById(R.id.lv_tagselector_data)).performItemClick(2);
        tag3.findViewById(R.id.btn_tagselector_ok).performClick();
        finishInto(tag3, edit);
        edit.findViewById(R.id.btn_adddata_ok).performClick();
        finishInto(edit, main);
        assertEquals(3, count("SELECT tag_id FROM subject WHERE clas_id=1 AND content_id=4"));
        assertEquals("1", ((HashMap<?, ?>) tagList.getAdapter().getItem(1)).get("count").toString());
        assertEquals("1", ((HashMap<?, ?>) tagList.getAdapter().getItem(2)).get("count").toString());

        // Set position: 4 is out of range, then 1.
        contextItem(lv, 2, 7);
        AlertDialog pos = ShadowAlertDialog.getLatestAlertDialog();
        EditText et = (EditText) pos.findViewById(R.id.et_position_pos);
        et.setText("4");
        pos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With three favourites the range is 1 to 3; place 1 then puts 5:1 first, giving
        // 5:1,1:4,2:1.
        assertEquals(main.getString(R.string.msg_126) + "(1 - 3)", ShadowToast.getTextOfLatestToast());
        assertTrue(pos.isShowing());
        et.setText("1");
        pos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("5:1,1:4,2:1", rows(lv));

        // Down, then to the bottom.
        contextItem(lv, 0, 9);
        contextItem(lv, 0, 11);
        settle();
        // 5:1 moves down one, giving 1:4,5:1,2:1, and then 1:4 goes to the bottom, giving
        // 5:1,2:1,1:4.
        assertEquals("5:1,2:1,1:4", rows(lv));
        assertEquals(rows(lv), pairs("SELECT clas_id,content_id FROM subject WHERE favorite=1 ORDER BY fsn"));

        // Reset one favourite's clicks (1:4 was tapped), then all.
        shadowOf(lv).performItemClick(0);
        finishInto(follow(main, AddDataActivity.class), main);
        contextItem(lv, 2, 12);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT clicks FROM subject WHERE clas_id=1 AND content_id=4"));
        contextItem(lv, 0, 13);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, count("SELECT SUM(clicks) FROM subject WHERE favorite=1"));
        assertEquals("0", row(lv, 0).get("clicks").toString());

        // Reorder: keep the first, the rest by value descending; history stamps stay.
        int opened = count("SELECT COUNT(*) FROM subject WHERE history IS NOT NULL");
        shadowOf(main).clickMenuItem(R.id.action_reorder);
        AlertDialog reorder = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reorder.findViewById(R.id.et_reorder_top)).setText("1");
        ((RadioButton) reorder.findViewById(R.id.rd_reorder_02)).setChecked(true);
        reorder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // A top count of 1 keeps 5:1 first, and the other two are sorted by value descending into
        // 1:4, 2:1.
        assertEquals("5:1,1:4,2:1", rows(lv));
        assertEquals(rows(lv), pairs("SELECT clas_id,content_id FROM subject WHERE favorite=1 ORDER BY fsn"));
        assertEquals(opened, count("SELECT COUNT(*) FROM subject WHERE history IS NOT NULL"));

        // Remove the first from favourites.
        contextItem(lv, 0, 2);
        settle();
        // Only the favourite flag is cleared; 5:1 leaves the list.
        assertEquals("1:4,2:1", rows(lv));
        assertEquals(0, count("SELECT favorite FROM subject WHERE clas_id=5 AND content_id=1"));

        // Reorder all with two equal values: every favourite keeps its own place.
        addFavourite(main, 1, "Club card");
        shadowOf(main).clickMenuItem(R.id.action_reorder);
        // The options are confirmed as they stand, then the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(3, count("SELECT COUNT(DISTINCT fsn) FROM subject WHERE favorite=1"));
        assertEquals(rows(lv), pairs("SELECT clas_id,content_id FROM subject WHERE favorite=1 ORDER BY fsn"));
    }

    /**
     * Adds an item as a favourite: it opens the class picker from the add menu, picks the class at
     * the given row and saves the value in the new item's first field. Each screen is finished
     * into the main screen in turn so its result reaches it, and the method returns once the list
     * has settled.
     */
    private void addFavourite(MainActivity main, int clasRow, String value) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.action_additem);
        ClasSelectorActivity pick = follow(main, ClasSelectorActivity.class);
        settle();
        shadowOf((ListView) pick.findViewById(R.id.lv_classelector_data)).performItemClick(clasRow);
        finishInto(pick, main);
        AddDataActivity add = follow(main, AddDataActivity.class);
        editTexts(add.findViewById(R.id.tl_adddata_field)).get(0).setText(value);
        add.findViewById(R.id.btn_adddata_ok).performClick();
        finishInto(add, main);
        settle();
    }
}
