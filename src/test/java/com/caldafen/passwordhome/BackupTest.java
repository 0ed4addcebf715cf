/*
 * Robolectric end-to-end tests of the backup screen, opened through the drawer's backup row. The
 * first test backs up to bak/pm.bak and deletes some subjects. It then restores from a named pipe
 * so the worker blocks while the screen is paused, checks the notification and NotifyActivity, and
 * finally feeds the saved bytes and checks that six subjects are back. The second test rebuilds
 * the database and checks that the file is gone, the seed preferences are kept, startCount rises
 * by one and one termination is counted; a fresh start must then show five classes and six
 * subjects.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends AppTestSupport {

    @Test
    public void backupThenRestoreWhileAwayBringsTheDataBack() throws Exception {
        MainActivity main = startMain();
        MyApplication app = (MyApplication) main.getApplication();
        BackupActivity backup = openBackup(main);
        // The backup is expected under the app's external files directory.
        File bak = new File(FileUtils.getSdcardDataPath(app), "bak/pm.bak");

        backup.findViewById(R.id.btn_backup_fromlocal).performClick();
        // Restoring before any backup has been made must only raise the msg_106 alert.
        assertEquals(backup.getString(R.string.msg_106), latestAlert());

        backup.findViewById(R.id.btn_backup_tolocal).performClick();
        awaitWorker();
        assertEquals(backup.getString(R.string.msg_71), latestAlert());
        assertEquals(bak.getPath(), ((TextView) backup.findViewById(R.id.tv_backup_sdcardposmsg)).getText().toString());

        // Removing the subjects of classes 1 and 2 gives the restore something to bring back; left
        // < 6 proves rows were removed.
        SQLite.getCurrentAliveDB().execSQL("DELETE FROM subject WHERE clas_id IN (1,2)");
        int left = count("SELECT COUNT(*) FROM subject");
        assertTrue(left < 6);

        // The restore waits on a pipe in place of pm.bak, so the user can leave the screen while it runs.
        byte[] saved = Files.readAllBytes(bak.toPath());
        assertTrue(bak.delete());
        // mkfifo must exit with 0, so this test needs a host with that command.
        assertEquals(0, new ProcessBuilder("mkfifo", bak.getPath()).start().waitFor());
        backup.findViewById(R.id.btn_backup_fromlocal).performClick();
        assertEquals(backup.getString(R.string.msg_73), latestAlert());
        clickYes();
        Dialog progress = lastProgress();
        // Waits up to about 5 s for app.isRestoring, which means the worker is blocked reading the
        // pipe, then pauses the newest activity.
        for (int i = 0; i < 500 && !app.isRestoring; i++) Thread.sleep(10);
        started.get(started.size() - 1).pause();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the screen is paused, the restore's progress must show as a notification whose tap
        // intent opens NotifyActivity.
        Notification shown = shadowOf(nm).getNotification(Msg.I_BACKUP_NOTIFICATION);
        assertEquals(backup.getString(R.string.msg_95), shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        NotifyActivity notify = start(NotifyActivity.class, tap);
        assertEquals(backup.getString(R.string.msg_95), ((TextView) notify.findViewById(R.id.tv_notify_msg)).getText().toString());
        notify.findViewById(R.id.btn_notify_ok).performClick();
        assertTrue(notify.isFinishing());

        // Opening the pipe for writing unblocks the reader, and closing it gives the reader end of
        // file after the saved bytes.
        FileOutputStream pipe = new FileOutputStream(bak);
        pipe.write(saved);
        pipe.close();
        awaitWorker(progress);
        assertEquals(backup.getString(R.string.msg_72), ShadowToast.getTextOfLatestToast());
        // After the restore the backup screen finishes itself, and its result then makes the main
        // screen finish too.
        assertTrue(backup.isFinishing());
        finishInto(backup, main);
        assertTrue(main.isFinishing());

        String path = SQLite.getDBPath(main);
        // The app's handle is closed first so the restored file can be read directly, read-only.
        SQLite.closeDB();
        SQLiteDatabase restored = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cs = restored.rawQuery("SELECT COUNT(*) FROM subject", null);
        cs.moveToFirst();
        assertEquals(6, cs.getInt(0));
        cs.close();
        restored.close();
    }

    @Test
    public void rebuildDropsTheDatabaseAndKeepsThePreferences() throws Exception {
        MainActivity main = startMain();
        MyApplication app = (MyApplication) main.getApplication();
        SharedPreferences pref = app.getSharedPreferences();
        String seed = pref.getString("seed", "");
        int seedIndex = pref.getInt("seedIndex", 0);
        int startCount = pref.getInt("startCount", 0);
        String path = SQLite.getDBPath(main);
        BackupActivity backup = openBackup(main);

        backup.findViewById(R.id.btn_backup_rebuilt).performClick();
        assertEquals(backup.getString(R.string.msg_69), latestAlert());
        clickYes();
        awaitWorker();
        assertEquals(backup.getString(R.string.msg_70), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path).exists());
        assertEquals(seed, pref.getString("seed", ""));
        assertEquals(seedIndex, pref.getInt("seedIndex", 0));
        assertEquals(startCount + 1, pref.getInt("startCount", 0));
        finishInto(backup, main);
        assertTrue(main.isFinishing());
        // Destroying the first main activity after a rebuild must raise
        // TestApplication.terminations by exactly one.
        int terminations = TestApplication.terminations;
        started.get(0).pause().stop().destroy();
        assertEquals(terminations + 1, TestApplication.terminations);

        MainActivity restarted = startMain();
        ListView classes = (ListView) restarted.findViewById(R.id.lv_clas_clas);
        // Counts the class rows, excluding footer views.
        assertEquals(5, classes.getAdapter().getCount() - classes.getFooterViewsCount());
        assertEquals(6, count("SELECT COUNT(*) FROM subject"));
    }

    private BackupActivity openBackup(MainActivity main) {
        // The drawer's ListView is clicked at the position Msg.I_MENU_BACKUP_ACTIVITY, which must
        // start BackupActivity.
        shadowOf((ListView) main.findViewById(R.id.frg_main_drawer)).performItemClick(Msg.I_MENU_BACKUP_ACTIVITY);
        return follow(main, BackupActivity.class);
    }
}
