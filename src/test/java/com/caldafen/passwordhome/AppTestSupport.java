/*
 * Base class for Robolectric tests that drive the app end to end. start launches an activity
 * through an ActivityController and records it in started, while follow and finishInto copy
 * Android's start-and-return between screens. idle, settle, waitUntil and awaitWorker mix real
 * sleeps with main-looper idling so worker threads can finish and their posts run. Other helpers
 * query the open database through SQLite.getCurrentAliveDB, walk view trees, and work list rows
 * and dialogs. After every test, closeAll destroys the started activities in reverse order and
 * closes the database.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app the way the launcher does and follows it from screen to screen. */
public abstract class AppTestSupport {
    /**
     * Controllers in start order; closeAll walks the list backwards, and tests reach the newest
     * one by its index.
     */
    protected final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    protected MainActivity startMain() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return start(MainActivity.class, intent);
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs the activity through creation up to visible; the idle afterwards runs
        // anything posted during those steps.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the activity that {@code from} asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Only the component class name is compared; no started intent or a different class fails
        // the test with the intent shown.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
        }
        return start(cls, intent);
    }

    /** Finishes {@code child} and hands its result to {@code parent}, as Android would. */
    protected void finishInto(Activity child, Activity parent) {
        if (!child.isFinishing()) child.finish();
        ShadowActivity shadow = shadowOf(child);
        // The child's launching intent tells Robolectric which startActivityForResult call this
        // result code and data answer.
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Opens the first class's item list from the main screen and waits for its six items. */
    protected ListDataActivity openFirstClass(MainActivity main) throws InterruptedException {
        shadowOf((ListView) main.findViewById(R.id.lv_clas_clas)).performItemClick(0);
        ListDataActivity list = follow(main, ListDataActivity.class);
        ListView items = (ListView) list.findViewById(R.id.lv_listdata_data);
        // Polls up to 50 times with 20 ms sleeps, about one second, until the adapter count
        // reaches 7; it returns even if the count never gets there, so callers must check it
        // themselves.
        for (int i = 0; i < 50 && items.getAdapter().getCount() < 7; i++) {
            Thread.sleep(20);
            idle();
        }
        return list;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets worker threads finish and their posts run. */
    protected static void settle() throws InterruptedException {
        // Twenty rounds of idling with 40 ms sleeps give worker threads about 0.8 s of real time;
        // the last idle runs whatever they posted.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(40);
        }
        idle();
    }

    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            // idleFor moves the looper clock 100 ms ahead, which fires delayed posts; 200 rounds
            // give about 5 s of real time and 20 s of looper time before the timeout.
            idleFor(100);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    protected static int count(String sql) {
        // Expects at least one row with an integer in column 0, as a COUNT(*) query returns.
        Cursor cs = SQLite.getCurrentAliveDB().rawQuery(sql, null);
        cs.moveToFirst();
        int n = cs.getInt(0);
        cs.close();
        return n;
    }

    protected static String query(String sql) {
        Cursor cs = SQLite.getCurrentAliveDB().rawQuery(sql, null);
        // Returns null when the query gives no rows.
        String s = cs.moveToFirst() ? cs.getString(0) : null;
        cs.close();
        return s;
    }

    protected static String pairs(String sql) {
        StringBuilder sb = new StringBuilder();
        Cursor cs = SQLite.getCurrentAliveDB().rawQuery(sql, null);
        while (cs.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(cs.getInt(0)).append(':').append(cs.getInt(1));
        cs.close();
        return sb.toString();
    }

    protected static List<EditText> editTexts(View root) {
        List<EditText> found = new ArrayList<EditText>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * Depth-first search that returns the root itself if it matches, or null when nothing matches.
     */
    protected static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the lock pattern's cells, then its Confirm button. */
    protected static void draw(Activity lock, int... cells) {
        View root = lock.findViewById(android.R.id.content);
        // Cells are found by tags equal to the boxed integers given.
        for (int id : cells) root.findViewWithTag(id).performClick();
        clickText((ViewGroup) root, "Confirm");
    }

    protected static boolean clickText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Clicks the first Button with exactly this text, depth-first, and returns the click's
            // result; returns false when there is none.
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v.performClick();
            if (v instanceof ViewGroup && clickText((ViewGroup) v, text)) return true;
        }
        return false;
    }

    protected static int rowCount(ListView lv) {
        // getCount includes footer views, which are not data rows.
        return lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    /** Scrolls a row into view and returns it. */
    protected static View rowView(ListView lv, int position) {
        lv.setSelection(position);
        idleFor(100);
        // setSelection scrolls the row into view and idleFor lets layout run; the child index is
        // relative to the first visible position.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    protected static String rowText(ListView lv, int position, int id) {
        return ((TextView) rowView(lv, position).findViewById(id)).getText().toString();
    }

    protected static HashMap<?, ?> row(ListView lv, int position) {
        return (HashMap<?, ?>) lv.getAdapter().getItem(position);
    }

    /** The rows as clas_id:content_id pairs. */
    protected static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rowCount(lv); i++) {
            // Each adapter item is a HashMap holding clas_id and content_id.
            sb.append(i > 0 ? "," : "").append(row(lv, i).get("clas_id")).append(':').append(row(lv, i).get("content_id"));
        }
        return sb.toString();
    }

    /** Long-presses a row and picks the context menu item with this id. */
    protected static void contextItem(ListView lv, int position, int itemId) {
        assertTrue(rowView(lv, position).performLongClick());
        idle();
        // The context menu appears as an AlertDialog whose list items are MenuItems, matched here
        // by id.
        AlertDialog menu = latestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                idleFor(100);
                return;
            }
        }
        throw new AssertionError("no context item " + itemId);
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the latest alert dialog, or null if none was shown. */
    protected static String latestAlert() {
        AlertDialog dialog = latestDialog();
        // The latest alert may be one shown earlier and already dismissed, so tests read it right
        // after the action that should raise it.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static void clickYes() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static Dialog lastProgress() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first and fails the test if no ProgressDialog was ever shown.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i) instanceof ProgressDialog) return shown.get(i);
        throw new AssertionError("no progress dialog");
    }

    protected static void awaitWorker() throws InterruptedException {
        awaitWorker(lastProgress());
    }

    protected static void awaitWorker(Dialog progress) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about 5 s, for the dialog to close, then asserts that
        // it has.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(progress.isShowing());
        idle();
    }

    @After
    public void closeAll() {
        // Newer screens are torn down before the ones beneath them; a controller whose activity
        // the app already destroyed throws, and that is ignored.
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed by the app itself
            }
        }
        // Closes the database after every test.
        SQLite.closeDB();
    }
}
