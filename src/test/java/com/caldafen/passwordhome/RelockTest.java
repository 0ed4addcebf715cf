/*
 * Checks through Robolectric that a stored lock pattern locks the main screen at launch and again
 * after the auto-lock time, and that the password settings screen relocks the same way.
 * Preferences are seeded before the first launch. unlock passes through the pattern screen, and
 * awayAndBack fakes the elapsed time by moving the application's recorded pause time backwards
 * instead of waiting. Both helpers pause the locked screen before the step and resume it after, as
 * Android does for an activity hidden behind another.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.haibison.android.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RelockTest extends AppTestSupport {

    /**
     * Four minutes in milliseconds; the test expects this shift to exceed the auto-lock delay
     * stored under "resume".
     */
    private static final long FOUR_MINUTES = 4 * 60 * 1000L;

    /** The user leaves the screen for longer than the auto-lock time and comes back. */
    private void awayAndBack(ActivityController<?> screen, MyApplication app) {
        screen.pause();
        // This runs between pause() and resume(), so the resume check sees a pause that looks four
        // minutes older.
        app.setActivityPausedTime(app.getActivityPausedTime() - FOUR_MINUTES);
        screen.resume();
        idle();
    }

    /** Unlocks with the pattern while the locked screen waits paused, as Android runs it. */
    private void unlock(ActivityController<?> screen, int... cells) {
        LockPatternActivity lock = follow((Activity) screen.get(), LockPatternActivity.class);
        screen.pause();
        draw(lock, cells);
        finishInto(lock, (Activity) screen.get());
        screen.resume();
        idle();
    }

    @Test
    public void patternRelocksMainAndPasswordScreensAfterTheAutoLockTime() throws Exception {
        MyApplication app = (MyApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // The values are committed before startMain so that the first launch reads them, including
        // a pattern encrypted with seed index 1. Stored cells count from one, so the unlock calls
        // draw 0,1,2,5,8 to match "1-2-3-6-9".
        app.getSharedPreferences().edit().putInt("startCount", 1).putInt("versionCode", 1).putInt("loginMode", 1)
                .putString("lockPattern", AESEncryptor.passwordEncrypt("1-2-3-6-9", 1)).putInt("seedIndex", 1)
                .putInt("resume", 1).commit();
        MainActivity main = startMain();
        ActivityController<?> mainScreen = started.get(0);
        unlock(mainScreen, 0, 1, 2, 5, 8);
        assertFalse(main.isInLock);

        awayAndBack(mainScreen, app);
        assertTrue(main.isInLock);
        unlock(mainScreen, 0, 1, 2, 5, 8);
        assertFalse(main.isInLock);

        shadowOf((ListView) main.findViewById(R.id.frg_main_drawer)).performItemClick(Msg.I_MENU_PASSWORD_ACTIVITY);
        SetPWDActivity set = follow(main, SetPWDActivity.class);
        // The password screen's controller is the last one started, because the drawer click
        // launched it after the main screen.
        ActivityController<?> setScreen = started.get(started.size() - 1);
        awayAndBack(setScreen, app);
        assertTrue(set.isInLock);
        unlock(setScreen, 0, 1, 2, 5, 8);
        assertFalse(set.isInLock);
        assertFalse(set.isFinishing());

        awayAndBack(setScreen, app);
        LockPatternActivity lock = follow(set, LockPatternActivity.class);
        setScreen.pause();
        // Backing out of the pattern screen instead of drawing closes the password screen. The
        // read below defaults to true, so its assertion only passes if false was actually written
        // under "pass".
        lock.onBackPressed();
        finishInto(lock, set);
        setScreen.resume();
        assertTrue(set.isFinishing());
        assertFalse(app.getSharedPreferences().getBoolean("pass", true));
    }
}
