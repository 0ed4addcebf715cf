/*
 * Exercises the main screen's search box in both modes: the default mode highlights hits in one
 * color, and full-text mode, switched on in Settings, uses another. waitForHits polls the hit
 * list, because the results are not there right after setQuery. color reads the highlight span
 * from a freshly built row view. Rows are also added directly through SQL to check that many
 * matches in one field do not crowd out a match elsewhere.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestSupport {

    @Test
    public void searchLikeThenFullTextAndOpenAHit() throws Exception {
        MainActivity main = startMain();
        SearchView search = openSearch(main);
        // Submitting a single letter shows the msg_30 toast.
        search.setQuery("B", true);
        idle();
        assertEquals(main.getString(R.string.msg_30), ShadowToast.getTextOfLatestToast());

        search.setQuery("ank", false);
        ListView hits = (ListView) main.findViewById(R.id.lv_search_search);
        waitForHits(hits, 2);
        assertEquals(0xFFFF4500, color(hits, 0));

        main.onBackPressed();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        // Toggles full-text search before returning to the main screen, so the next searches run
        // in the other mode.
        settings.findViewById(R.id.iv_settings_fts).performClick();
        finishInto(settings, main);

        search = openSearch(main);
        // A trailing double quote in full-text mode still yields the same two hits.
        search.setQuery("ban\"", false);
        waitForHits(hits, 2);
        // Forty password-field matches come first; the plain match after them is still found.
        SQLite.getCurrentAliveDB().execSQL("WITH RECURSIVE n(i) AS (SELECT 100 UNION ALL SELECT i+1 FROM n WHERE i<140)"
                + " INSERT INTO subject(clas_id,content_id,sn,isexpire,tag_id,tsn) SELECT 1,i,i,0,0,i FROM n");
        // Subject rows 100 to 139 get the value "bandwidth" in field 3. Row 140 gets none of these
        // and instead receives the "Banjo club" value below.
        SQLite.getCurrentAliveDB().execSQL("WITH RECURSIVE n(i) AS (SELECT 100 UNION ALL SELECT i+1 FROM n WHERE i<139)"
                + " INSERT INTO contents(clas_id,field_id,content_id,datavalue) SELECT 1,3,i,'bandwidth' FROM n");
        SQLite.getCurrentAliveDB().execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,1,140,'Banjo club')");
        search.setQuery("ban", false);
        // The count moves from two to three, so the forty "bandwidth" rows add no hits and only
        // "Banjo club" adds one.
        waitForHits(hits, 3);
        assertEquals(0xFFA020F0, color(hits, 0));

        shadowOf(hits).performItemClick(0);
        AddDataActivity item = follow(main, AddDataActivity.class);
        assertEquals("Example Bank", editTexts(item.findViewById(R.id.tl_adddata_field)).get(0).getText().toString());
    }

    private static SearchView openSearch(MainActivity main) {
        main.getWindow().getDecorView().findViewById(R.id.action_search).performClick();
        idle();
        return find(main.getWindow().getDecorView(), SearchView.class);
    }

    private static void waitForHits(ListView hits, int n) throws InterruptedException {
        // Polls at most 150 times, 20 ms apart (about three seconds), calling idle() between
        // sleeps. A timeout then shows up as a count mismatch in the assertion.
        for (int i = 0; i < 150 && hits.getAdapter().getCount() != n; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(n, hits.getAdapter().getCount());
    }

    private static int color(ListView hits, int pos) {
        TextView tv = (TextView) hits.getAdapter().getView(pos, null, hits).findViewById(R.id.tv_listsearch_datavalue);
        // Takes the first foreground span of the value text; a row with no span throws instead of
        // returning a color.
        return ((Spanned) tv.getText()).getSpans(0, tv.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }
}
