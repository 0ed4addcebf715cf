/*
 * Runs the Settings screen from the main drawer and checks its effects on preferences, the
 * encryption seed, the displayed language and the database location. The first test adds two items
 * whose fields all hold a known password, changes the seed, re-encrypts, and decrypts the stored
 * values again through passwords(). It then changes the language: Settings restarts itself, and
 * the main screen receives its result through onActivityResult with request code 4. The second
 * test moves the database to external storage and checks that leaving Settings finishes the main
 * screen, and that destroying it counts one application termination.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    @Test
    public void settingsAreStoredAndASeedChangeIsReEncrypted() throws Exception {
        MainActivity main = startMain();
        MyApplication app = (MyApplication) main.getApplication();
        SharedPreferences pref = app.getSharedPreferences();
        // Two items are added first so that the re-encryption below has password values to
        // rewrite.
        addItemWithPassword(main, "pw-one");
        addItemWithPassword(main, "pw-two");
        // Kept to prove that an empty seed is rejected without replacing the current one.
        String oldSeed = AESEncryptor.getSeed();
        SettingsActivity settings = openSettings(main);

        settings.findViewById(R.id.btn_settings_history).performClick();
        ((Spinner) settings.findViewById(R.id.spn_settings_history)).setSelection(2);
        settings.findViewById(R.id.btn_settings_resume).performClick();
        ((Spinner) settings.findViewById(R.id.spn_settings_resume)).setSelection(3);
        // The spinner choices are read only after idle(), so that their selection handling has
        // run.
        idle();
        assertEquals(2, pref.getInt("history", 0));
        assertEquals(3, pref.getInt("resume", 0));
        boolean fts = app.getIsFTS();
        settings.findViewById(R.id.iv_settings_fts).performClick();
        assertEquals(!fts, pref.getBoolean("fts", fts));
        assertEquals(!fts, app.getIsFTS());

        ((EditText) settings.findViewById(R.id.et_settings_symbols)).setText("2");
        ((EditText) settings.findViewById(R.id.et_settings_numbers)).setText("5");
        // Typing in the numbers field stores the value at once, with no save button.
        assertEquals(5, pref.getInt("passwordNumbers", 0));
        int length = Integer.parseInt(((TextView) settings.findViewById(R.id.tv_settings_passwordlength)).getText().toString());
        // The shown length adds the symbol and number counts to the two character counts the
        // application reports; with 2 symbols and 5 numbers it is 7 plus those two counts.
        assertEquals(2 + app.getPasswordCharacters(1) + app.getPasswordCharacters(2) + 5, length);
        settings.findViewById(R.id.btn_settings_testpassword).performClick();
        // The generated test password has exactly the shown length.
        assertEquals(length, ((EditText) settings.findViewById(R.id.et_settings_testpassword)).getText().length());

        EditText seed = (EditText) settings.findViewById(R.id.et_settings_encrypt);
        seed.setText("");
        settings.findViewById(R.id.btn_settings_encrypt_ok).performClick();
        // An empty seed gives the msg_34 toast and keeps the old seed in use.
        assertEquals(settings.getString(R.string.msg_34), ShadowToast.getTextOfLatestToast());
        assertEquals(oldSeed, AESEncryptor.getSeed());
        seed.setText("n3wSeed");
        settings.findViewById(R.id.btn_settings_encrypt_ok).performClick();
        // A new seed is stored at once, but the match label shows text_103 until the data is
        // re-encrypted.
        assertEquals(settings.getString(R.string.msg_133), latestAlert());
        assertEquals("n3wSeed", pref.getString("seed", ""));
        assertEquals(settings.getString(R.string.text_103), text(settings, R.id.tv_settings_match));

        // Re-encryption needs two confirmations: the dialog button, then the msg_38 prompt. The
        // work then runs on a worker, and awaitWorker waits for it before msg_40 appears.
        settings.findViewById(R.id.btn_settings_encrypt_reencrypt).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(settings.getString(R.string.msg_38), latestAlert());
        clickYes();
        awaitWorker();
        assertEquals(settings.getString(R.string.msg_40), latestAlert());
        assertEquals(settings.getString(R.string.text_102), text(settings, R.id.tv_settings_match));
        assertEquals("n3wSeed", text(settings, R.id.tv_settings_firstseed));
        // Both values decrypt with the new seed, and the match label and first-seed label now
        // reflect it.
        assertEquals("pw-one,pw-two", passwords());
        assertEquals(1, SQLite.verifyEncrypt(0));

        settings.findViewById(R.id.btn_settings_language).performClick();
        ((Spinner) settings.findViewById(R.id.spn_settings_language)).setSelection(1);
        idle();
        assertEquals(1, pref.getInt("language", 0));
        // A language change finishes Settings and starts a new copy of it; backing out of that
        // copy finishes it too.
        assertTrue(settings.isFinishing());
        SettingsActivity again = follow(settings, SettingsActivity.class);
        assertFalse(again.isFinishing());
        shadowOf(again).clickMenuItem(R.id.action_back);
        assertTrue(again.isFinishing());
        // The first screen finished to restart itself, so its result (request 4) is what Android hands back.
        main.onActivityResult(4, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
        // Handling the first screen's result leaves the main screen open and the language-changed
        // flag off.
        assertFalse(app.getLanChanged());
        assertFalse(main.isFinishing());

        // Japanese, Simplified and Traditional Chinese, then the system language (English here).
        int[] picks = {2, 3, 4, 0};
        // The expected first tab title and history drawer entry for each pick, in the same order
        // as picks.
        String[][] shown = {{"クラス", "履歴"}, {"类别", "历史记录"}, {"類別", "記錄"}, {"Classes", "History"}};
        for (int i = 0; i < picks.length; i++) {
            // Each pass relabels the same main activity, so the tab and drawer texts are read from
            // one object throughout.
            pickLanguage(main, picks[i]);
            assertEquals(shown[i][0], main.getSupportActionBar().getTabAt(0).getText().toString());
            assertEquals(shown[i][1], ((ListView) main.findViewById(R.id.frg_main_drawer)).getAdapter()
                    .getItem(Msg.I_MENU_HISTORY_ACTIVITY));
        }
    }

    /** Picks a language in Settings as a user does and hands the result back to the main screen. */
    private void pickLanguage(MainActivity main, int position) {
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.btn_settings_language).performClick();
        ((Spinner) settings.findViewById(R.id.spn_settings_language)).setSelection(position);
        idle();
        // The language change restarts Settings, so the back item is clicked on the new copy while
        // the result is taken from the first one.
        shadowOf(follow(settings, SettingsActivity.class)).clickMenuItem(R.id.action_back);
        main.onActivityResult(4, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
    }

    @Test
    public void databaseMovesToExternalStorageAndTheAppRestarts() throws Exception {
        MainActivity main = startMain();
        MyApplication app = (MyApplication) main.getApplication();
        String internal = SQLite.getDBPath(main);
        SettingsActivity settings = openSettings(main);
        assertEquals(View.GONE, settings.findViewById(R.id.tv_settings_go).getVisibility());

        // Moving the database asks for confirmation with msg_31 and copies on a worker. Afterwards
        // the new path is stored under "sdcardDb", the internal file is gone, and the six demo
        // items can still be read.
        settings.findViewById(R.id.iv_settings_sdcard).performClick();
        assertEquals(settings.getString(R.string.msg_31), latestAlert());
        clickYes();
        awaitWorker();
        File external = new File(FileUtils.getSdcardDataPath(app), "db/pm.db");
        assertEquals(external.getPath(), app.getSharedPreferences().getString("sdcardDb", ""));
        assertTrue(external.exists());
        assertFalse(new File(internal).exists());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_settings_go).getVisibility());
        assertEquals(external.getPath(), text(settings, R.id.tv_settings_go));
        assertEquals(6, count("SELECT COUNT(*) FROM subject"));

        settings.onBackPressed();
        // Read before leaving Settings, so that the single termination caused by destroying the
        // main screen can be counted.
        int terminations = TestApplication.terminations;
        finishInto(settings, main);
        // Returning from Settings after the move shows msg_129 and finishes the main screen.
        assertEquals(settings.getString(R.string.msg_129), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        started.get(0).pause().stop().destroy();
        assertEquals(terminations + 1, TestApplication.terminations);
    }

    private void addItemWithPassword(MainActivity main, String password) {
        shadowOf((ListView) main.findViewById(R.id.lv_clas_clas)).performItemClick(0);
        ListDataActivity list = follow(main, ListDataActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_additem);
        AddDataActivity add = follow(list, AddDataActivity.class);
        List<EditText> fields = editTexts(add.findViewById(R.id.tl_adddata_field));
        // Every field gets the same password, whatever the class's field count.
        for (int i = 0; i < fields.size(); i++) fields.get(i).setText(password);
        add.findViewById(R.id.btn_adddata_ok).performClick();
        finishInto(add, list);
        // Closing the list returns to the main screen, so the next call starts from the class list
        // again.
        list.finish();
    }

    private static String passwords() throws Exception {
        // Reads each distinct stored value of a password field in item order, decrypts it with the
        // current seed and joins the results with commas; two items give "pw-one,pw-two". DISTINCT
        // collapses the repeats when one item has several password fields holding the same text.
        Cursor cs = SQLite.getCurrentAliveDB().rawQuery("SELECT DISTINCT c.datavalue FROM clas_field f JOIN contents c"
                + " ON f.clas_id=c.clas_id AND f.field_id=c.field_id WHERE f.password=1 ORDER BY c.content_id", null);
        StringBuilder clear = new StringBuilder();
        while (cs.moveToNext()) clear.append(clear.length() > 0 ? "," : "").append(AESEncryptor.decrypt(cs.getString(0)));
        cs.close();
        return clear.toString();
    }

    private SettingsActivity openSettings(MainActivity main) {
        shadowOf((ListView) main.findViewById(R.id.frg_main_drawer)).performItemClick(Msg.I_MENU_SETTINGS_ACTIVITY);
        return follow(main, SettingsActivity.class);
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
