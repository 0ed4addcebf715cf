/*
 * Checks that VersionActivity is shown when the stored versionCode is below the installed one, and
 * that showing it records the installed code so the notice does not come back. A first start
 * stores the code and opens nothing. The test then lowers the stored code by one to make the next
 * start look like an upgrade, and after that a third start shows nothing again.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionNoticeTest extends AppTestSupport {

    private void exit(MainActivity main) {
        main.onBackPressed();
        main.onBackPressed();
        started.remove(started.size() - 1).pause().stop().destroy();
    }

    @Test
    public void noticeShowsOnceAfterAnUpgrade() throws Exception {
        MainActivity main = startMain();
        SharedPreferences prefs = ((MyApplication) main.getApplication()).getSharedPreferences();
        int installed = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionCode;
        // A start without a notice has already stored the installed code.
        assertEquals(installed, prefs.getInt("versionCode", 0));
        assertNull(shadowOf(main).getNextStartedActivity());
        exit(main);

        prefs.edit().putInt("versionCode", installed - 1).commit();
        main = startMain();
        VersionActivity notice = follow(main, VersionActivity.class);
        assertTrue(((TextView) notice.findViewById(R.id.tv_version_info)).getText().toString().contains(String.valueOf(installed)));
        // The code is stored as soon as the notice opens, before OK is pressed.
        assertEquals(installed, prefs.getInt("versionCode", 0));
        notice.findViewById(R.id.btn_version_ok).performClick();
        assertTrue(notice.isFinishing());
        exit(main);

        main = startMain();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
