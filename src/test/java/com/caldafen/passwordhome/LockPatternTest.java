/*
 * Drives LockPatternActivity directly with intents. In create mode it records a drawn pattern and
 * returns it; in compare mode it checks a drawing against the pattern passed in. draw takes
 * zero-based cell indexes, while the returned pattern is one-based numbers joined by dashes: cells
 * 0, 4, 8, 5 become "1-5-9-6". In compare mode a wrong drawing is tolerated four times, and the
 * fifth finishes with RESULT_FAILED, whose value is 2.
 */
package com.caldafen.passwordhome;

import static com.caldafen.passwordhome.AppTestSupport.draw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.haibison.android.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockPatternTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * EXTRA_PATTERN is added only when a pattern is given; create mode passes null.
     */
    private LockPatternActivity start(String action, char[] pattern) {
        Intent intent = new Intent(action, null, context, LockPatternActivity.class);
        if (pattern != null)
            intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
        return Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
    }

    @Test
    public void createThenCompare() {
        LockPatternActivity create = start(LockPatternActivity.ACTION_CREATE_PATTERN, null);
        draw(create, 0, 4, 8, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        char[] stored = shadowOf(create).getResultIntent().getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
        assertArrayEquals("1-5-9-6".toCharArray(), stored);

        LockPatternActivity right = start(LockPatternActivity.ACTION_COMPARE_PATTERN, stored);
        draw(right, 0, 4, 8, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
        assertTrue(right.isFinishing());

        LockPatternActivity wrong = start(LockPatternActivity.ACTION_COMPARE_PATTERN, stored);
        // i runs from 1 to 4, so four wrong drawings each leave the screen open. The fifth one,
        // after the loop, ends it.
        for (int i = 1; i < 5; i++) {
            draw(wrong, 0, 4, 8, 7);
            assertFalse(wrong.isFinishing());
        }
        draw(wrong, 0, 4, 8, 7);
        assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(wrong).getResultCode());
        // Pins the numeric value of RESULT_FAILED.
        assertEquals(2, LockPatternActivity.RESULT_FAILED);
        assertTrue(wrong.isFinishing());
    }
}
