/*
 * Drives the help screen from the main drawer and checks what it shows and what it launches. It
 * checks the version line, a VIEW intent to the store page for this package from the rate button,
 * and a VIEW intent to the address held in help_moremsg from the more button. Finally it checks
 * that the back menu item finishes the screen.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest extends AppTestSupport {

    @Test
    public void helpShowsVersionAndOpensRateAndMoreLinks() {
        MainActivity main = startMain();
        // Drawer position Msg.I_MENU_HELP_ACTIVITY opens HelpActivity, which follow then picks up
        // from main.
        shadowOf((ListView) main.findViewById(R.id.frg_main_drawer)).performItemClick(Msg.I_MENU_HELP_ACTIVITY);
        HelpActivity help = follow(main, HelpActivity.class);
        assertEquals("1.0 - (Build:1)", ((TextView) help.findViewById(R.id.tv_help_versionmsg)).getText().toString());

        help.findViewById(R.id.btn_help_rate).performClick();
        // getNextStartedActivity takes a started intent off the shadow's queue, so each check
        // reads what the click just before it launched.
        Intent rate = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.caldafen.passwordhome", rate.getDataString());

        help.findViewById(R.id.ibtn_help_more).performClick();
        Intent more = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(help.getString(R.string.help_moremsg), more.getDataString());

        shadowOf(help).clickMenuItem(R.id.action_back);
        assertTrue(help.isFinishing());
    }
}
