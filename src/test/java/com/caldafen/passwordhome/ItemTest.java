/*
 * Covers the item screen opened from a class list or a tag list. Viewing is read-only until the
 * edit menu item; backing out with changes asks msg_05, and saving stores the password encrypted.
 * Delete asks msg_23 and removes the subject row. A tag change made from a tag list is reported in
 * the result intent, and that list then drops the item. A past expire date is stored as yyyyMMdd
 * and painted in the class list.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ItemTest extends AppTestSupport {

    @Test
    public void viewEditAndDeleteAnItemWithTheDiscardPrompt() throws Exception {
        MainActivity main = startMain();
        shadowOf((ListView) main.findViewById(R.id.lv_clas_clas)).performItemClick(0);
        ListDataActivity list = follow(main, ListDataActivity.class);
        final ListView items = (ListView) list.findViewById(R.id.lv_listdata_data);
        // The class list is expected to hold six items; waitUntil blocks until all of them are
        // shown.
        waitUntil(() -> rowCount(items) == 6);

        shadowOf(items).performItemClick(1);
        AddDataActivity view = follow(list, AddDataActivity.class);
        List<EditText> fields = editTexts(view.findViewById(R.id.tl_adddata_field));
        assertEquals("Example Shop", fields.get(0).getText().toString());
        // In view mode the fields are not focusable and the button row is hidden; the edit menu
        // item makes them focusable.
        assertFalse(fields.get(0).isFocusable());
        assertEquals(View.GONE, view.findViewById(R.id.ll_adddata_buttons).getVisibility());

        shadowOf(view).clickMenuItem(R.id.action_adddata_edit);
        assertTrue(fields.get(0).isFocusable());
        fields.get(0).setText("Example Shop 2");
        fields.get(2).setText("pw-123");
        view.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(view.getString(R.string.msg_05), shadowOf(prompt).getMessage().toString());
        // The negative button on the discard prompt keeps the screen open with the edits intact,
        // so OK can still save them.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(view.isFinishing());
        view.findViewById(R.id.btn_adddata_ok).performClick();
        finishInto(view, list);
        assertEquals("Example Shop 2", rowText(items, 1, R.id.tv_listdata_nm));
        // The third field of content 2 in class 1, the item at row 1, is stored encrypted. It
        // differs from the typed text but decrypts back to it.
        String stored = query("SELECT datavalue FROM contents WHERE clas_id=1 AND content_id=2 AND field_id=3");
        assertNotEquals("pw-123", stored);
        assertEquals("pw-123", AESEncryptor.decrypt(stored));

        shadowOf(items).performItemClick(1);
        AddDataActivity again = follow(list, AddDataActivity.class);
        shadowOf(again).clickMenuItem(R.id.action_adddata_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.msg_23), shadowOf(confirm).getMessage().toString());
        // Confirming the delete takes the list from 6 to 5 rows and leaves no subject row for
        // content 2.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        finishInto(again, list);
        assertEquals(5, rowCount(items));
        assertEquals(0, count("SELECT COUNT(*) FROM subject WHERE clas_id=1 AND content_id=2"));
    }

    @Test
    public void tagChangedFromATagListTakesTheItemOutOfThatList() {
        MainActivity main = startMain();
        // Tab 1 shows the tags; position 3 opens a tag list expected to hold three items.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        idle();
        shadowOf((ListView) main.findViewById(R.id.lv_tag_tag)).performItemClick(3);
        ListTagDataActivity tagList = follow(main, ListTagDataActivity.class);
        final ListView items = (ListView) tagList.findViewById(R.id.lv_listtagdata_data);
        waitUntil(() -> rowCount(items) == 3);

        shadowOf(items).performItemClick(0);
        AddDataActivity item = follow(tagList, AddDataActivity.class);
        TextView tag = (TextView) item.findViewById(R.id.btn_adddata_tag);
        assertEquals("Personal", tag.getText().toString());
        shadowOf(item).clickMenuItem(R.id.action_adddata_edit);
        tag.performClick();
        TagSelectorActivity selector = follow(item, TagSelectorActivity.class);
        // Picking row 0 in the selector and pressing OK sets the item's tag button to "Shopping".
        shadowOf((ListView) selector.findViewById(R.id.lv_tagselector_data)).performItemClick(0);
        selector.findViewById(R.id.btn_tagselector_ok).performClick();
        finishInto(selector, item);
        assertEquals("Shopping", tag.getText().toString());
        item.findViewById(R.id.btn_adddata_ok).performClick();
        // The result intent carries the tag-change flag and the tag ids asserted below.
        android.content.Intent result = shadowOf(item).getResultIntent();
        assertTrue(result.getBooleanExtra("isTagChanged", false));
        assertEquals(1, result.getIntExtra("tagId", -1));
        assertEquals(1, result.getIntExtra("newTagId", -1));
        finishInto(item, tagList);

        // The tag list drops the moved item, leaving 2 of its 3 rows.
        assertEquals(2, rowCount(items));
        assertEquals(2, count("SELECT tsn FROM subject WHERE clas_id=1 AND content_id=1 AND tag_id=1"));
    }

    @Test
    public void itemWithAPastExpireDateIsPaintedInItsList() {
        MainActivity main = startMain();
        shadowOf((ListView) main.findViewById(R.id.lv_clas_clas)).performItemClick(0);
        ListDataActivity list = follow(main, ListDataActivity.class);
        final ListView items = (ListView) list.findViewById(R.id.lv_listdata_data);
        waitUntil(() -> rowCount(items) == 6);
        // Before any expire date is set, row 2 shows "--" in its expire column.
        assertEquals("--", rowText(items, 2, R.id.tv_listdata_expiredate));

        shadowOf(items).performItemClick(2);
        AddDataActivity item = follow(list, AddDataActivity.class);
        shadowOf(item).clickMenuItem(R.id.action_adddata_edit);
        // In edit mode the dates block stays hidden until the expire icon is tapped.
        assertEquals(View.GONE, item.findViewById(R.id.ll_adddata_dates).getVisibility());
        item.findViewById(R.id.iv_adddata_expire).performClick();
        assertEquals(View.VISIBLE, item.findViewById(R.id.ll_adddata_dates).getVisibility());
        item.findViewById(R.id.btn_adddata_expiredate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2020, 0, 15) is 15 January 2020, which is stored
        // as "20200115".
        picker.updateDate(2020, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        item.findViewById(R.id.btn_adddata_ok).performClick();
        finishInto(item, list);

        assertEquals("20200115", query("SELECT expire_date FROM subject WHERE clas_id=1 AND content_id=3 AND isexpire=1"));
        TextView expire = rowView(items, 2).findViewById(R.id.tv_listdata_expiredate);
        // The expire text in the list is a Spanned, and its first ForegroundColorSpan must carry
        // the asserted ARGB value.
        ForegroundColorSpan[] paint = ((Spanned) expire.getText()).getSpans(0, expire.length(), ForegroundColorSpan.class);
        assertEquals(0xFFFF4500, paint[0].getForegroundColor());
        // Once dates are set, the valid-date cell no longer shows "--".
        assertNotEquals("--", rowText(items, 2, R.id.tv_listdata_validdate));
    }
}
