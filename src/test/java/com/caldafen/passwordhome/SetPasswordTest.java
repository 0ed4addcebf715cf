/*
 * Checks the password settings screen opened from the main drawer. A mismatched confirmation is
 * refused, and a matching password is saved encrypted together with the login mode. A drawn
 * pattern is then saved alongside it, and a stored pattern that cannot be decrypted blocks
 * pattern-only mode. chooseMode opens the login-mode dialog and clicks the list item at the given
 * index. Saved values are read back from the application's SharedPreferences and decrypted with
 * the stored seed index.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetPasswordTest extends AppTestSupport {

    private SetPWDActivity openFromDrawer(MainActivity main) {
        shadowOf((ListView) main.findViewById(R.id.frg_main_drawer)).performItemClick(Msg.I_MENU_PASSWORD_ACTIVITY);
        return follow(main, SetPWDActivity.class);
    }

    private static void chooseMode(SetPWDActivity set, int mode) {
        set.findViewById(R.id.btn_setpwd_loginmode).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
        idle();
    }

    @Test
    public void passwordMismatchIsRefusedThenPasswordPatternAndModeAreSaved() throws Exception {
        MainActivity main = startMain();
        SharedPreferences prefs = ((MyApplication) main.getApplication()).getSharedPreferences();
        SetPWDActivity set = openFromDrawer(main);

        chooseMode(set, Msg.I_LOGINMODE_PASSWORD);
        // Choosing the mode alone leaves loginMode unset or at 2; only OK below stores it, as 0
        // for this mode. The pattern row, however, hides straight away.
        assertEquals(2, prefs.getInt("loginMode", 2));
        assertEquals(View.GONE, set.findViewById(R.id.ll_setpwd_lockpattern).getVisibility());
        ((EditText) set.findViewById(R.id.et_setpwd_pwd)).setText("Blue-Harbor7");
        ((EditText) set.findViewById(R.id.et_setpwd_apwd)).setText("Blue-Harbr7");
        // The two fields differ by one letter, so OK shows the msg_10 alert, keeps the screen open
        // and stores no "keys" value.
        set.findViewById(R.id.btn_setpwd_ok).performClick();
        assertEquals(set.getString(R.string.msg_10),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(set.isFinishing());
        assertEquals("", prefs.getString("keys", ""));

        ((EditText) set.findViewById(R.id.et_setpwd_apwd)).setText("Blue-Harbor7");
        set.findViewById(R.id.btn_setpwd_ok).performClick();
        assertTrue(set.isFinishing());
        assertEquals(set.getString(R.string.msg_12), ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getInt("loginMode", 2));
        // The password is stored encrypted under "keys" and decrypts with the stored seed index.
        assertEquals("Blue-Harbor7", AESEncryptor.passwordDecrypt(prefs.getString("keys", ""), prefs.getInt("seedIndex", 0)));

        set = openFromDrawer(main);
        // Reopening fills the confirmation field with the saved password, so the OK below needs no
        // typing.
        assertEquals("Blue-Harbor7", ((EditText) set.findViewById(R.id.et_setpwd_apwd)).getText().toString());
        chooseMode(set, Msg.I_LOGINMODE_PASSWORD_PATTERN);
        set.findViewById(R.id.ibtn_pwd_lockpattern).performClick();
        LockPatternActivity lock = follow(set, LockPatternActivity.class);
        // Cells are zero-based here and one-based once stored: 2,4,6,7 is saved as "3-5-7-8".
        draw(lock, 2, 4, 6, 7);
        finishInto(lock, set);
        assertEquals(set.getString(R.string.text_79), ((TextView) set.findViewById(R.id.tv_setpwd_lockpattern)).getText().toString());
        set.findViewById(R.id.btn_setpwd_ok).performClick();
        assertTrue(set.isFinishing());
        // Password-and-pattern mode is stored as 2, and both secrets decrypt with the same seed
        // index.
        assertEquals(2, prefs.getInt("loginMode", 0));
        int seed = prefs.getInt("seedIndex", 0);
        assertEquals("3-5-7-8", AESEncryptor.passwordDecrypt(prefs.getString("lockPattern", ""), seed));
        assertEquals("Blue-Harbor7", AESEncryptor.passwordDecrypt(prefs.getString("keys", ""), seed));

        // A stored pattern that cannot be decrypted counts as none.
        prefs.edit().putString("lockPattern", "garbled").commit();
        set = openFromDrawer(main);
        chooseMode(set, Msg.I_LOGINMODE_PATTERN);
        set.findViewById(R.id.btn_setpwd_ok).performClick();
        // In pattern-only mode with no readable pattern, OK shows the msg_114 alert and leaves the
        // stored value untouched.
        assertEquals(set.getString(R.string.msg_114), latestAlert());
        assertEquals("garbled", prefs.getString("lockPattern", ""));
    }
}
