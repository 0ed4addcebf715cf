/*
 * Launches the app and checks three things: the demo data and main screen on a fresh install, the
 * upgrade of a settings table that lacks the version columns, and adding an item from a class
 * list. Counts are read both from the views, leaving out footer rows, and straight from the
 * database through SQL.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void freshInstallShowsTheDemoDataUnlocked() {
        MainActivity main = startMain();
        // A fresh install opens unlocked on three tabs, with the page view visible.
        assertEquals(3, main.getSupportActionBar().getTabCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.vp_main_pager).getVisibility());
        ListView classes = (ListView) main.findViewById(R.id.lv_clas_clas);
        // Footers are subtracted so that only class rows count: five demo classes, alongside six
        // items and five tags in the tables.
        assertEquals(5, classes.getAdapter().getCount() - classes.getFooterViewsCount());
        assertEquals(6, count("SELECT COUNT(*) FROM subject"));
        assertEquals(5, count("SELECT COUNT(*) FROM tag"));
        ListView drawer = (ListView) main.findViewById(R.id.frg_main_drawer);
        // The favourites drawer row is built through the adapter's getView and is expected to
        // mention the single favourite in the demo data.
        assertTrue(((TextView) drawer.getAdapter().getView(Msg.I_MENU_FAVORITES_PAGE, null, drawer)).getText().toString().contains("1"));
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
    }

    @Test
    public void anOldDatabaseWithoutVersionColumnsIsUpgraded() {
        startMain();
        SQLite.getCurrentAliveDB().execSQL("DROP TABLE settings");
        // A table with only id and keys columns stands for the older schema. Destroying and
        // relaunching the main screen makes startup upgrade it.
        SQLite.getCurrentAliveDB().execSQL("CREATE TABLE settings(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,keys VARCHAR)");
        started.remove(0).pause().stop().destroy();
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.vp_main_pager).getVisibility());
        // After the upgrade, row 0 holds int_value 2 and str_value "1.2", joined here with a
        // colon.
        assertEquals("2:1.2", query("SELECT int_value||':'||str_value FROM settings WHERE id=0"));
    }

    @Test
    public void itemAddedFromAClassListIsCounted() {
        MainActivity main = startMain();
        ListView classes = (ListView) main.findViewById(R.id.lv_clas_clas);
        shadowOf(classes).performItemClick(0);
        ListDataActivity list = follow(main, ListDataActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_additem);
        AddDataActivity add = follow(list, AddDataActivity.class);
        List<android.widget.EditText> fields = editTexts(add.findViewById(R.id.tl_adddata_field));
        fields.get(0).setText("Example library");
        fields.get(1).setText("s3cret");
        add.findViewById(R.id.btn_adddata_ok).performClick();
        finishInto(add, list);
        ListView items = (ListView) list.findViewById(R.id.lv_listdata_data);
        // After the single add, class 1 has seven rows, both in the list without footers and in
        // the subject table.
        assertEquals(7, items.getAdapter().getCount() - items.getFooterViewsCount());
        assertEquals(7, count("SELECT COUNT(*) FROM subject WHERE clas_id=1"));
    }
}
