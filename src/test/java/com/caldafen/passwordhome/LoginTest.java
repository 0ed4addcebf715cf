/*
 * Checks the startup login paths by writing the preferences an installed app would hold, then
 * starting MainActivity. Mode 0 asks for a password. Mode 1 opens the lock pattern screen at once.
 * Mode 2 asks for a password but offers a button to the pattern screen. The main pager stays GONE
 * until a login succeeds, after which "pass" is true.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.haibison.android.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    /**
     * Reads the store the app itself reads at start, through MyApplication, rather than a
     * separately named preferences file.
     */
    private static SharedPreferences prefs() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getSharedPreferences();
    }

    /** An installed app whose login was set on the password screen (SetPWDActivity saves with seed index 1). */
    private static void installedWith(int loginMode, String password, String pattern) throws Exception {
        // A null password or pattern is stored as an empty string. Both values are encrypted with
        // seed index 1, the same value written to seedIndex.
        prefs().edit().putInt("startCount", 1).putInt("versionCode", 1).putInt("loginMode", loginMode)
                .putString("keys", password == null ? "" : AESEncryptor.passwordEncrypt(password, 1))
                .putString("lockPattern", pattern == null ? "" : AESEncryptor.passwordEncrypt(pattern, 1))
                .putInt("seedIndex", 1).commit();
    }

    @Test
    public void passwordLoginRejectsAWrongPasswordThenUnlocks() throws Exception {
        installedWith(0, "Blue-Harbor7", null);
        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.vp_main_pager).getVisibility());
        InputPWDActivity input = follow(main, InputPWDActivity.class);
        assertEquals(View.GONE, input.findViewById(R.id.ll_inputpwd_lockpattern).getVisibility());
        EditText pwd = (EditText) input.findViewById(R.id.et_inputpwd_pwd);

        // The check is case-sensitive: the lowercased password gets msg_11 and the screen stays
        // open.
        pwd.setText("blue-harbor7");
        input.findViewById(R.id.btn_inputpwd_ok).performClick();
        assertEquals(input.getString(R.string.msg_11), latestAlert());
        assertFalse(input.isFinishing());

        pwd.setText("Blue-Harbor7");
        input.findViewById(R.id.btn_inputpwd_ok).performClick();
        finishInto(input, main);
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.vp_main_pager).getVisibility());
        assertTrue(prefs().getBoolean("pass", false));
    }

    @Test
    public void patternLoginInModeOneAndThroughThePatternButtonInModeTwo() throws Exception {
        installedWith(1, null, "1-5-9-6");
        MainActivity main = startMain();
        LockPatternActivity lock = follow(main, LockPatternActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.vp_main_pager).getVisibility());
        // A wrong drawing leaves the lock open; cells 0, 4, 8, 5 draw "1-5-9-6" and return to
        // main.
        draw(lock, 0, 4, 8, 7);
        assertFalse(lock.isFinishing());
        draw(lock, 0, 4, 8, 5);
        finishInto(lock, main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.vp_main_pager).getVisibility());
        assertTrue(prefs().getBoolean("pass", false));

        // Two back presses finish main. Its controller is then removed from started and torn down,
        // so the next startMain begins from a fresh activity.
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        started.remove(started.size() - 1).pause().stop().destroy();

        installedWith(2, "Blue-Harbor7", "2-5-8-9");
        main = startMain();
        InputPWDActivity input = follow(main, InputPWDActivity.class);
        input.findViewById(R.id.ibtn_inputpwd_lockpattern).performClick();
        lock = follow(input, LockPatternActivity.class);
        // Cells 1, 4, 7, 8 draw "2-5-8-9". Success finishes the pattern screen and then the
        // password screen that opened it.
        draw(lock, 1, 4, 7, 8);
        finishInto(lock, input);
        assertTrue(input.isFinishing());
        finishInto(input, main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.vp_main_pager).getVisibility());
    }
}
