/*
 * Posts the notification for the first item of the first class from the item screen's notify menu.
 * It then replays the notification's tap intent three times into ItemNotifyActivity to check the
 * copy, send and cancel buttons. The message shown must name the item and contain text_18. Copy
 * must put that exact message on the clipboard, toast msg_89 and finish. Send must start a mailto:
 * SENDTO intent with the message as EXTRA_TEXT. Cancel must leave no notification under
 * Msg.I_ITEM_NOTIFICATION.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemNotifyTest extends AppTestSupport {

    @Test
    public void itemNotificationCopiesSendsAndCancels() throws Exception {
        MainActivity main = startMain();
        ListDataActivity list = openFirstClass(main);
        ListView items = (ListView) list.findViewById(R.id.lv_listdata_data);
        shadowOf(items).performItemClick(0);
        AddDataActivity item = follow(list, AddDataActivity.class);
        shadowOf(item).clickMenuItem(R.id.action_adddata_notify);

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(Msg.I_ITEM_NOTIFICATION);
        // getSavedIntent unwraps the PendingIntent, so each start below receives the same intent a
        // tap would deliver.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();

        // A fresh activity is started for each button because copy finishes its screen.
        ItemNotifyActivity copy = start(ItemNotifyActivity.class, tap);
        String msg = ((TextView) copy.findViewById(R.id.tv_itemnotify_msg)).getText().toString();
        assertTrue(msg.contains("Example Mail"));
        assertTrue(msg.contains(main.getString(R.string.text_18)));
        copy.findViewById(R.id.btn_itemnotify_copy).performClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(msg, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.msg_89), ShadowToast.getTextOfLatestToast());
        assertTrue(copy.isFinishing());

        ItemNotifyActivity send = start(ItemNotifyActivity.class, tap);
        send.findViewById(R.id.btn_itemnotify_send).performClick();
        Intent mail = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(msg, mail.getStringExtra(Intent.EXTRA_TEXT));

        ItemNotifyActivity cancel = start(ItemNotifyActivity.class, tap);
        cancel.findViewById(R.id.btn_itemnotify_cancel).performClick();
        assertNull(shadowOf(nm).getNotification(Msg.I_ITEM_NOTIFICATION));
    }
}
