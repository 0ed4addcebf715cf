/*
 * Covers leaving the app. A task started with Msg.runThread must end without an uncaught exception
 * when the main screen is destroyed while it still runs. Back must be pressed twice in quick
 * succession, or the drawer's exit entry used, to finish the main screen. The shared preferences
 * show that exiting sets pass to false and that startCount rises by one for each start.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExitTest extends AppTestSupport {

    @Test
    public void aTaskStillRunningWhenTheMainScreenClosesEndsQuietly() throws Exception {
        MainActivity main = startMain();
        // The two latches order the threads: the worker signals that it is running, the test
        // destroys the main screen, and only then is the worker let go.
        CountDownLatch running = new CountDownLatch(1), release = new CountDownLatch(1);
        AtomicReference<Thread> worker = new AtomicReference<Thread>();
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Msg.runThread(main, () -> {
            worker.set(Thread.currentThread());
            // Any exception that escapes the worker is kept here, because a failure on another
            // thread would not fail the test by itself.
            worker.get().setUncaughtExceptionHandler((t, e) -> failure.set(e));
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        running.await();
        // Removing the controller from started drives the main screen through pause, stop and
        // destroy while the worker is still blocked.
        started.remove(0).pause().stop().destroy();
        release.countDown();
        // Waits up to 5 s for the worker to end before checking that it threw nothing.
        worker.get().join(5000);
        assertNull(failure.get());
    }

    @Test
    public void backTwiceExitsAndSoDoesTheDrawerExit() {
        MainActivity main = startMain();
        SharedPreferences prefs = ((MyApplication) main.getApplication()).getSharedPreferences();

        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_91), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After 2.1 s of looper time the first Back no longer counts, so the next Back shows the
        // toast again instead of exiting.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_91), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Exiting after one start leaves pass false and startCount 1.
        assertFalse(prefs.getBoolean("pass", true));
        assertEquals(1, prefs.getInt("startCount", 0));
        started.remove(started.size() - 1).pause().stop().destroy();

        main = startMain();
        // The second start raises startCount to 2, and the drawer's exit entry finishes the screen
        // with a single tap.
        shadowOf((ListView) main.findViewById(R.id.frg_main_drawer)).performItemClick(Msg.I_MENU_BACK);
        assertTrue(main.isFinishing());
        assertEquals(2, prefs.getInt("startCount", 0));
    }
}
