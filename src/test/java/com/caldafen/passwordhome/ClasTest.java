/*
 * Tests the class screens. One test creates a class with its field list, icon and share flag.
 * Another edits, encrypts, moves and deletes classes from the long-press menu of the class list. A
 * third exports one class to CSV and reads the file back with Super CSV. Results are checked in
 * the clas, clas_field, contents and subject tables of the live database. In the class editor a
 * field is chosen by touching the label of its table row; the edit, encrypt, move and remove
 * buttons then act on that row, so touch() must come before those clicks.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

@RunWith(RobolectricTestRunner.class)
public class ClasTest extends AppTestSupport {

    @Test
    public void newClassWithItsFieldsIconAndShareFlagIsListed() throws Exception {
        MainActivity main = startMain();
        ListView classes = (ListView) main.findViewById(R.id.lv_clas_clas);
        shadowOf(main).clickMenuItem(R.id.action_addclas);
        AddClasActivity add = follow(main, AddClasActivity.class);
        EditText name = (EditText) add.findViewById(R.id.et_addclas_nm);
        // A name made only of spaces is rejected with a msg_13 dialog, which is dismissed before
        // the real name is typed.
        name.setText("  ");
        click(add, R.id.btn_addclas_ok);
        assertEquals(add.getString(R.string.msg_13), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        name.setText("Bank cards");
        ((EditText) add.findViewById(R.id.et_addclas_remark)).setText("Debit and credit");

        TableLayout fields = (TableLayout) add.findViewById(R.id.tl_addclas_field);
        // The five starting rows are the default fields; the row numbers below are 0-based
        // positions that include them.
        assertEquals(5, fields.getChildCount());
        click(add, R.id.ibtn_addclas_add);
        AlertDialog dialog = latestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(add.getString(R.string.msg_18), ShadowToast.getTextOfLatestToast());
        // OK with an empty field name shows a toast and leaves the dialog open for input.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_field_type_fieldname)).setText("Card number");
        ((RadioButton) dialog.findViewById(R.id.rd_field_type_02)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(add, R.id.ibtn_addclas_add);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_field_type_fieldname)).setText("CVV");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7, fields.getChildCount());

        // Row 6 holds CVV, the field added last; touching its label selects it and shows the edit
        // button.
        touch(label(fields, 6));
        assertEquals(View.VISIBLE, add.findViewById(R.id.ibtn_addclas_edit).getVisibility());
        click(add, R.id.ibtn_addclas_edit);
        dialog = latestDialog();
        EditText fieldName = (EditText) dialog.findViewById(R.id.et_field_type_fieldname);
        assertEquals("CVV", fieldName.getText().toString());
        fieldName.setText("Card code");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(add, R.id.ibtn_addclas_encrypted);
        click(add, R.id.ibtn_addclas_up);
        click(add, R.id.ibtn_addclas_up);
        click(add, R.id.ibtn_addclas_down);
        // Trace: Card code is flagged as a password at row 6, goes up to 5 and then 4, and down to
        // 5, so Card number ends at row 6.
        assertEquals("Card code", label(fields, 5).getText().toString());
        // Row 1 is the second default field; in an unsaved class it goes at once, with no prompt,
        // and Card code and Card number become rows 4 and 5.
        touch(label(fields, 1));
        click(add, R.id.ibtn_addclas_remove);
        assertEquals(6, fields.getChildCount());

        click(add, R.id.iv_addclas_icon);
        IconActivity icons = follow(add, IconActivity.class);
        // Grid item 12 is stored as icon 12; tapping the share label stores clas_type 1. The query
        // checks both.
        shadowOf((GridView) icons.findViewById(R.id.gv_icon)).performItemClick(12);
        finishInto(icons, add);
        click(add, R.id.tv_addclas_share);
        click(add, R.id.btn_addclas_ok);
        finishInto(add, main);
        // The new class shows up in the list only after a delay, so the test polls for the sixth
        // row.
        waitUntil(() -> rowCount(classes) == 6);

        assertEquals("Bank cards", rowText(classes, 5, R.id.tv_listclas_clasnm));
        // The new class takes sn 6, after the five existing classes.
        assertEquals("1|12|Debit and credit|6", query("SELECT clas_type||'|'||icon||'|'||remark||'|'||sn FROM clas WHERE clas_nm='Bank cards'"));
        // Fields are read back in sn order as name:type:password, matching the row order traced
        // above.
        assertEquals("Name:0:0,Password:0:1,URL:0:0,Notes:0:0,Card code:0:1,Card number:1:0",
                query("SELECT GROUP_CONCAT(field_nm||':'||field_type||':'||password) FROM"
                        + " (SELECT * FROM clas_field WHERE clas_id=6 ORDER BY sn)"));
        // No clas_field row may be left under clas_id 0; all six fields belong to class 6.
        assertEquals(0, count("SELECT COUNT(*) FROM clas_field WHERE clas_id=0"));
    }

    @Test
    public void classIsEditedMovedAndDeletedFromItsLongPressMenu() throws Exception {
        MainActivity main = startMain();
        ListView classes = (ListView) main.findViewById(R.id.lv_clas_clas);
        // Row 0 is class 1, and its count label shows its six items.
        assertEquals("6", rowText(classes, 0, R.id.tv_listclas_count));
        contextItem(classes, 2, 2);
        AddClasActivity cancelled = follow(main, AddClasActivity.class);
        click(cancelled, R.id.btn_addclas_cancel);
        // Cancelling the editor saves nothing; the list still has five classes.
        finishInto(cancelled, main);
        assertEquals(5, rowCount(classes));
        contextItem(classes, 0, 3);
        AddClasActivity edit = follow(main, AddClasActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.et_addclas_nm);
        assertEquals("Websites", name.getText().toString());
        name.setText("Web sites");
        TableLayout fields = (TableLayout) edit.findViewById(R.id.tl_addclas_field);
        // A stored password that cannot be decrypted stops its field's conversion; the next one
        // still converts.
        SQLite.getCurrentAliveDB().execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,3,1,'plain')");
        // Row 2 is field 3, which is already flagged; the plain value inserted above cannot be
        // decrypted, so a message starting with msg_102 text appears and the flag stays 1.
        touch(label(fields, 2));
        click(edit, R.id.ibtn_addclas_encrypted);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the start of the message is fixed text, so the test matches with startsWith.
        waitUntil(() -> shadowOf(latestDialog()).getMessage().toString().startsWith(edit.getString(R.string.msg_102)));
        assertEquals(1, count("SELECT password FROM clas_field WHERE clas_id=1 AND field_id=3"));
        // Row 3 is field 4, which is not flagged; after msg_26 is confirmed its stored values are
        // encrypted, and the URL reads back only through AESEncryptor.decrypt.
        touch(label(fields, 3));
        click(edit, R.id.ibtn_addclas_encrypted);
        assertEquals(edit.getString(R.string.msg_26), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> count("SELECT password FROM clas_field WHERE clas_id=1 AND field_id=4") == 1);
        String url = "SELECT datavalue FROM contents WHERE clas_id=1 AND field_id=4 AND content_id=1";
        assertEquals("https://mail.example.com", AESEncryptor.decrypt(query(url)));
        // The same field stays selected; the button now asks msg_27 and turns the values back into
        // plain text.
        click(edit, R.id.ibtn_addclas_encrypted);
        assertEquals(edit.getString(R.string.msg_27), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> count("SELECT password FROM clas_field WHERE clas_id=1 AND field_id=4") == 0);
        assertEquals("https://mail.example.com", query(url));
        // Removing a field of a saved class first asks msg_24, then deletes that field's contents
        // rows, leaving four rows in the table.
        click(edit, R.id.ibtn_addclas_remove);
        assertEquals(edit.getString(R.string.msg_24), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> fields.getChildCount() == 4);
        assertEquals(0, count("SELECT COUNT(*) FROM contents WHERE field_id=4 AND clas_id=1"));
        click(edit, R.id.btn_addclas_ok);
        finishInto(edit, main);
        assertEquals("Web sites", rowText(classes, 0, R.id.tv_listclas_clasnm));

        contextItem(classes, 4, 7);
        // Class 5 (Bookmarks) in row 4 goes to the top. The moves that follow trace 5,1,2,3,4,
        // then 1,5,2,3,4, then 1,2,5,3,4, then 1,5,2,3,4. Moving the top row up leaves it in
        // place.
        waitUntil(() -> "Bookmarks".equals(rowText(classes, 0, R.id.tv_listclas_clasnm)));
        contextItem(classes, 0, 6);
        contextItem(classes, 1, 6);
        contextItem(classes, 2, 5);
        contextItem(classes, 0, 5);
        assertEquals("1,5,2,3,4", order());
        contextItem(classes, 1, 8);
        waitUntil(() -> "Bookmarks".equals(rowText(classes, 4, R.id.tv_listclas_clasnm)));
        assertEquals("1,2,3,4,5", order());
        // Sending class 5 to the bottom brings back 1,2,3,4,5, and the sn values are again exactly
        // 1 to 5.
        assertEquals("1,2,3,4,5", query("SELECT GROUP_CONCAT(sn) FROM (SELECT sn FROM clas WHERE clas_id>0 ORDER BY sn)"));

        contextItem(classes, 1, 4);
        // Row 1 is class 2; its delete prompt puts the class name in brackets after the msg_15
        // text.
        assertEquals(main.getString(R.string.msg_15) + "\n\n[Email]", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rowCount(classes) == 4);
        contextItem(classes, 0, 4);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Class 1 asks a second question, msg_25, before it is deleted.
        assertEquals(main.getString(R.string.msg_25), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rowCount(classes) == 3);
        assertEquals("3,4,5", order());
        // With classes 1 and 2 gone, no subject or contents rows remain, and neither do these two
        // classes' field rows.
        assertEquals(0, count("SELECT COUNT(*) FROM subject") + count("SELECT COUNT(*) FROM contents")
                + count("SELECT COUNT(*) FROM clas_field WHERE clas_id IN (1,2)"));
        ListView drawer = (ListView) main.findViewById(R.id.frg_main_drawer);
        // The drawer's favourites label and the No tag button both drop to 0 after the deletes.
        assertEquals("Favourites (0)", drawer.getAdapter().getItem(Msg.I_MENU_FAVORITES_PAGE));
        assertEquals("No tag(0)", ((TextView) main.findViewById(R.id.btn_listtag_notag)).getText().toString());
    }

    @Test
    public void oneClassIsExportedToCsv() throws Exception {
        MainActivity main = startMain();
        ListView classes = (ListView) main.findViewById(R.id.lv_clas_clas);
        shadowOf(classes).performItemClick(0);
        ListDataActivity list = follow(main, ListDataActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_additem);
        AddDataActivity add = follow(list, AddDataActivity.class);
        List<EditText> values = editTexts(add.findViewById(R.id.tl_adddata_field));
        values.get(0).setText("City library");
        // The third field, Password, holds a comma and double quotes, which the CSV has to quote
        // and escape.
        values.get(2).setText("s3cret, \"quoted\"");
        add.findViewById(R.id.btn_adddata_ok).performClick();
        finishInto(add, list);

        contextItem(classes, 0, 9);
        assertEquals(main.getString(R.string.msg_86), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Export asks msg_86 first and shows msg_90 when it is done; the test polls for msg_90
        // before opening the file.
        waitUntil(() -> main.getString(R.string.msg_90).equals(shadowOf(latestDialog()).getMessage().toString()));

        // The file is written under io in the app's external files directory and named after the
        // class.
        File csv = new File(main.getExternalFilesDir(null), "io" + File.separator + "Websites.csv");
        List<List<String>> lines = new ArrayList<List<String>>();
        CsvListReader reader = new CsvListReader(new FileReader(csv), CsvPreference.STANDARD_PREFERENCE);
        List<String> line;
        while ((line = reader.read()) != null) lines.add(line);
        reader.close();
        // One header line plus seven items: the six existing ones and the one just added, which
        // comes last.
        assertEquals(8, lines.size());
        assertEquals("[Name, Username, Password, URL, Notes]", lines.get(0).toString());
        // Super CSV reads empty columns back as null.
        assertEquals("[Example Mail, null, null, https://mail.example.com, null]", lines.get(1).toString());
        assertEquals("City library", lines.get(7).get(0));
        assertEquals("s3cret, \"quoted\"", lines.get(7).get(2));
        // No contents row begins with the plain password, although the CSV holds it in clear text.
        assertEquals(0, count("SELECT COUNT(*) FROM contents WHERE datavalue LIKE 's3cret%'"));
    }

    private String order() {
        // Joins the ids of classes above 0 in sn order, for example "1,5,2,3,4".
        return query("SELECT GROUP_CONCAT(clas_id) FROM (SELECT clas_id FROM clas WHERE clas_id>0 ORDER BY sn)");
    }

    private static TextView label(TableLayout fields, int row) {
        // Returns the first child of the 0-based table row, which is the field's label.
        return (TextView) ((TableRow) fields.getChildAt(row)).getChildAt(0);
    }

    private static void touch(View v) {
        // Sends a down event and then an up event 50 ms later, both at (1,1), straight to the
        // view, which its touch handling takes as a tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
