/*
 * Exercises the import/export screen end to end. Export writes files into the io folder under the
 * app's data path, and two hand-written CSV files are then reloaded, previewed, imported, sent and
 * removed. The storage spinner is checked to switch the shown path. Each action button first shows
 * a confirmation alert: clickYes accepts it, awaitWorker waits for the work, and latestAlert then
 * reads the result message. A second test checks that cancelling the lock screen raised on resume
 * finishes the import screen.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImexportTest extends AppTestSupport {

    @Test
    public void exportPreviewImportSendRemoveAndSwitchStorage() throws Exception {
        MainActivity main = startMain();
        ImexportActivity im = openImexport(main);
        File io = new File(FileUtils.getSdcardDataPath((MyApplication) main.getApplication()), "io");
        TableLayout files = (TableLayout) im.findViewById(R.id.tl_imexport_files);
        // With no files present, the table holds a single row whose first cell shows text_54.
        assertEquals(im.getString(R.string.text_54), cell(files, 0, 0));

        im.findViewById(R.id.ibtn_imexport_ex).performClick();
        assertEquals(im.getString(R.string.msg_82), latestAlert());
        clickYes();
        awaitWorker();
        assertEquals(im.getString(R.string.msg_85), latestAlert());
        // Export produced five files, and the table shows one row per file.
        assertEquals(5, io.list().length);
        assertEquals(5, files.getChildCount());

        // Cards.csv has a quoted field that contains a comma, which must arrive whole as "Shop,
        // the". Short.csv's first data line has only two of its three fields.
        write(new File(io, "Cards.csv"), "Card,Number,PIN\nVisa,4111 1111,1234\n\"Shop, the\",5500,0000\n");
        write(new File(io, "Short.csv"), "Site,User,Password\nexample.org,ann\nexample.net,bob,pw2\n");
        im.findViewById(R.id.ibtn_imexport_reload).performClick();
        // Reload picks up the two new files, taking the rows from 5 to 7. The import button stays
        // hidden while no file is chosen.
        assertEquals(7, files.getChildCount());
        assertEquals(View.GONE, im.findViewById(R.id.ibtn_imexport_im).getVisibility());

        // Cell 0 of a file row opens the preview of that file.
        row(files, "Short.csv").getChildAt(0).performClick();
        ImportViewActivity view = follow(im, ImportViewActivity.class);
        TableLayout preview = (TableLayout) view.findViewById(R.id.tl_importview_file);
        // The preview has the header plus two data lines, so 3 rows. The missing third field of
        // "example.org,ann" shows as an empty cell instead of shifting columns.
        assertEquals(3, preview.getChildCount());
        assertEquals("Password", cell(preview, 0, 2));
        assertEquals("ann", cell(preview, 1, 1));
        assertEquals("", cell(preview, 1, 2));
        assertEquals("pw2", cell(preview, 2, 2));
        shadowOf(view).clickMenuItem(R.id.action_back);
        assertTrue(view.isFinishing());

        // These clicks choose three files for import, after which the import button becomes
        // visible.
        row(files, "Cards.csv").getChildAt(2).performClick();
        row(files, "Email.csv").getChildAt(1).performClick();
        row(files, "Short.csv").getChildAt(2).performClick();
        assertEquals(View.VISIBLE, im.findViewById(R.id.ibtn_imexport_im).getVisibility());
        im.findViewById(R.id.ibtn_imexport_im).performClick();
        assertEquals(im.getString(R.string.msg_78), latestAlert());
        clickYes();
        awaitWorker();
        // Short.csv's class is committed before its short line fails, and that failure gives one alert only.
        assertEquals(im.getString(R.string.msg_79) + "3", latestAlert());
        // Exactly one shown alert names Short.csv.
        assertEquals(1, alertsAbout("Short.csv"));
        // After the import there are 8 classes with clas_id above 0. The Cards class holds 2
        // subjects, one per data line of Cards.csv.
        assertEquals(8, count("SELECT COUNT(*) FROM clas WHERE clas_id>0"));
        assertEquals(2, count("SELECT COUNT(*) FROM subject s JOIN clas c ON s.clas_id=c.clas_id WHERE c.clas_nm='Cards'"));
        assertEquals(1, count("SELECT COUNT(*) FROM contents WHERE datavalue='Shop, the'"));
        // The newest class named Email must end up with as many subjects as class 2.
        assertEquals(count("SELECT COUNT(*) FROM subject WHERE clas_id=2"),
                count("SELECT COUNT(*) FROM subject WHERE clas_id=(SELECT MAX(clas_id) FROM clas WHERE clas_nm='Email')"));

        // After this click exactly one file is chosen, so the share intent below carries a single
        // stream.
        row(files, "Short.csv").getChildAt(2).performClick();
        im.findViewById(R.id.ibtn_imexport_send).performClick();
        // The send button starts a chooser whose EXTRA_INTENT holds the ACTION_SEND_MULTIPLE
        // intent. Its stream URIs use the app's FileProvider authority rather than plain file
        // paths.
        Intent chooser = shadowOf(im).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertEquals("com.caldafen.passwordhome.fileprovider", streams.get(0).getAuthority());

        // Remove deletes the chosen file from disk and its row from the table, 7 rows less 1 is 6.
        // msg_81 is followed by the number of files removed, here 1.
        im.findViewById(R.id.ibtn_imexport_remove).performClick();
        assertEquals(im.getString(R.string.msg_80), latestAlert());
        clickYes();
        awaitWorker();
        assertEquals(im.getString(R.string.msg_81) + "1", latestAlert());
        assertFalse(new File(io, "Short.csv").exists());
        assertEquals(6, files.getChildCount());

        // The media button reveals the spinner. Choosing position 1 switches the path label to the
        // app's files directory and shows the root label.
        im.findViewById(R.id.btn_imexport_media).performClick();
        ((Spinner) im.findViewById(R.id.spn_imexport_media)).setSelection(1);
        idle();
        assertEquals(View.VISIBLE, im.findViewById(R.id.tv_imexport_root).getVisibility());
        assertEquals(im.getFilesDir().getAbsolutePath(), ((TextView) im.findViewById(R.id.tv_imexport_iopathmsg)).getText().toString());

        // Back on main, the class list must show 8 classes once footer rows are subtracted. The
        // loop polls up to 500 times at 10 ms before the final assertion.
        im.onBackPressed();
        finishInto(im, main);
        ListView classes = (ListView) main.findViewById(R.id.lv_clas_clas);
        for (int i = 0; i < 500 && classes.getAdapter().getCount() - classes.getFooterViewsCount() < 8; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(8, classes.getAdapter().getCount() - classes.getFooterViewsCount());
    }

    @Test
    public void lockCancelledOnImexportClosesTheAppWithoutACrash() {
        MainActivity main = startMain();
        MyApplication app = (MyApplication) main.getApplication();
        ImexportActivity im = openImexport(main);
        try {
            app.getSharedPreferences().edit().putInt("resume", 1).putInt("loginMode", 1)
                    .putString("lockPattern", AESEncryptor.passwordEncrypt("1-5-9-6", 0)).commit();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        started.get(started.size() - 1).pause();
        // 10 * 60 * 1000L is 600000 ms; the long literal keeps the product in long arithmetic.
        app.setActivityPausedTime(System.currentTimeMillis() - 10 * 60 * 1000L);
        started.get(started.size() - 1).resume();
        LockPatternActivity lock = follow(im, LockPatternActivity.class);
        lock.onBackPressed();
        finishInto(lock, im);
        // A second pause and resume after the cancelled lock is where the import screen is
        // expected to finish.
        started.get(started.size() - 2).pause().resume();
        assertTrue(im.isFinishing());
        finishInto(im, main);
    }

    private ImexportActivity openImexport(MainActivity main) {
        shadowOf((ListView) main.findViewById(R.id.frg_main_drawer)).performItemClick(Msg.I_MENU_IMPORT_ACTIVITY);
        return follow(main, ImexportActivity.class);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Finds the table row whose last cell holds the file name. If no row matches, it fails with an
     * AssertionError that names the file.
     */
    private static TableRow row(TableLayout table, String fileName) {
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (fileName.equals(((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + fileName);
    }

    /**
     * Counts every AlertDialog shown so far in the test whose message contains the name.
     * String.valueOf turns a null message into "null" instead of throwing.
     */
    private static int alertsAbout(String fileName) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(fileName)) n++;
        return n;
    }

    /**
     * row and column are zero-based child indexes into the table and the row.
     */
    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }
}
