/*
 * Shows the subject records of one class in a paged ListView and keeps the database, the in-memory
 * row maps and other screens in step as rows are opened, favorited, retagged, moved, reordered,
 * deleted or reset. A background thread fetches pages of rows whose sn is above endSN and posts
 * each row map through Msg.mHandler, while the scroll listener and the loadTimes/displayTimes
 * counters decide when the next page is fetched. Each map carries sn, the stored order, and asn,
 * its 1-based list position; the move methods rewrite sn in the subject table and mirror the same
 * shift in the maps. Results from the add/edit screen, the tag selector and the search fragment
 * arrive as flag sets that decide whether rows are refreshed, removed or fetched and which main
 * activity tabs must be told.
 */
package com.caldafen.passwordhome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements the search fragment's callback interface so the fragment can report its state and any
 * record edits made from search results back to this list.
 */
public class ListDataActivity extends MyActionBarActivity implements SearchFragment.OnFragmentInteractionListener {
    /**
     * Null when SQLite.getDB fails; onCreate then skips all list setup, and the add and reorder
     * menu actions check it before touching the database.
     */
    private SQLiteDatabase db;
    private ActionBar actionBar;
    private FragmentManager fragmentManager;
    private SearchFragment searchFragment;
    /**
     * Menu items hidden while a search runs; both are reassigned each time onPrepareOptionsMenu
     * rebuilds the menu, and stay null until then.
     */
    private MenuItem mi_additem, mi_reorder;
    private ListView lv_data;

    /**
     * clasId is the class being listed; currentContentId, currentPosition and oriTagId describe
     * the row last clicked or long-pressed and are read later by menu handlers and activity
     * results; displayFieldId is the field whose value titles each row; endSN is the sn of the
     * last loaded row, so the next page starts above it.
     */
    private int clasId, oriTagId, currentContentId = 0, currentPosition, displayFieldId, endSN;
    /**
     * isPassword makes every row show a masked text instead of its value; clickFrozen blocks
     * re-entry into the click and dialog handlers; sqlResult carries the outcome of the reorder
     * statement from its database runnable to its list runnable.
     */
    private boolean sqlResult, isPassword, isCurrentFavorite, clickFrozen = false;
    /**
     * Written by both the load thread and the UI thread; once true the load thread's outer loop
     * ends and the footer shows its end-of-data text.
     */
    private volatile boolean isLoadCompleted = false;

    private MyApplication app;
    /**
     * Index of the last row loaded so far, -1 while none; listData derives each row's asn from it,
     * and removals and moves adjust it.
     */
    private int endPosition = -1;
    /**
     * loadTimes counts page requests still to fetch and displayTimes counts requests not yet
     * shown; the load thread fetches only when both are equal. Example: both at 2, a page is
     * fetched and loadTimes drops to 1, so the thread waits until the posted refresh lowers
     * displayTimes to 1, and only then fetches the second page.
     */
    private volatile int loadTimes = 0, displayTimes = 0;
    private Thread loadThread;
    /**
     * Backing list of the adapter; listData never adds to it directly but posts each new map
     * through Msg.mHandler.
     */
    private ArrayList<HashMap<String, Object>> dataList = new ArrayList<>();
    private TableRow tr_msg;
    private SimpleAdapter adapter;
    private TextView tv_footerMsg;

    /**
     * Parses the yyyyMMdd strings read from the valid_date and expire_date columns; it is shared
     * with calendar by both threads, which is why dbToLocale is synchronized.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private Calendar calendar = Calendar.getInstance();

    /**
     * Sets up the action bar, reads the class header, builds the adapter and the list listeners
     * and starts the load thread; nothing list-related is set up when the database could not be
     * opened.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_data);
        app = (MyApplication) getApplication();
        app.listDataActivity = this;
        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.title_09);
        fragmentManager = getSupportFragmentManager();
        searchFragment = (SearchFragment) fragmentManager.findFragmentById(R.id.frg_main_search);

        db = SQLite.getDB(this);
        if (db==null) {
            Toast.makeText(this, R.string.msg_124, Toast.LENGTH_LONG).show();
        } else {
            clasId = getIntent().getIntExtra("clasId", 0);
            // A missing clasId extra yields 0, which ends the activity through finish.
            if (clasId == 0) finish();

            TextView tv_clasNm = (TextView) findViewById(R.id.tv_listdata_clasnm);
            // Reads the class name, its password flag and the field whose clas_field.sn is 1; that
            // field's value becomes each row's title, and password classes hide it.
            Cursor cs = db.rawQuery("SELECT clas_nm,password,field_id FROM clas LEFT JOIN clas_field ON clas.clas_id=clas_field.clas_id WHERE clas.clas_id=" + clasId + " AND clas_field.sn=1", null);
            cs.moveToFirst();
            tv_clasNm.setText(cs.getString(0));
            isPassword = cs.getInt(1) > 0;
            displayFieldId = cs.getInt(2);
            cs.close();
            tr_msg = (TableRow) findViewById(R.id.tr_listdata_msg);

            lv_data = (ListView) findViewById(R.id.lv_listdata_data);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The footer sits after the data rows, so its ListView position equals
            // dataList.size(); the click and context menu handlers compare against that to ignore
            // it.
            View footerView = inflater.inflate(R.layout.layout_footer, null, false);
            tv_footerMsg = (TextView) footerView.findViewById(R.id.tv_layoutfooter_msg);
            lv_data.addFooterView(footerView);

            // Binds every map key to a TextView of list_data, including content_id, sn, fsn and
            // tag_id, which the handlers later read back from the map rather than from the views.
            adapter = new SimpleAdapter(this, dataList, R.layout.list_data,
                    new String[]{"content_id", "datavalue", "clicks", "sn", "asn", "valid_date", "expire_date", "favorite", "fsn", "tag_nm", "tag_id"},
                    new int[]{R.id.tv_listdata_contentid, R.id.tv_listdata_nm, R.id.tv_listdata_clicks, R.id.tv_listdata_sn, R.id.tv_listdata_asn,
                            R.id.tv_listdata_validdate, R.id.tv_listdata_expiredate, R.id.tv_listdata_favorite, R.id.tv_listdata_fsn, R.id.tv_listdata_tagnm, R.id.tv_listdata_tagid});
            // Expire dates in the past are tinted, the favorite column shows one fixed label whose
            // colour tells the state, and every other value is shown as plain text; returning true
            // stops SimpleAdapter from binding the view itself.
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    switch (view.getId()) {
                        case R.id.tv_listdata_expiredate:
                            // '--' marks a row without dates, set by listData and editFlag when
                            // isexpire is 0.
                            if (!data.toString().equals("--")) {
                                try {
                                    Calendar date = Calendar.getInstance();
                                    // The value was formatted by dbToLocale with the device's date
                                    // format, so the same format parses it back for comparing with
                                    // the current time.
                                    date.setTime(DateFormat.getDateFormat(ListDataActivity.this).parse(data.toString()));
                                    if (date.before(Calendar.getInstance())) {
                                        ((TextView) view).setText(Html.fromHtml("<font color='#FF4500'>" + data.toString() + "</font>"));
                                    } else
                                        ((TextView) view).setText(String.valueOf(data));
                                } catch (ParseException e) {
                                    // A date that fails to parse leaves the view's text as it was
                                    // and shows the parser's message.
                                    Msg.popFeedback(ListDataActivity.this, e.getMessage());
                                }
                            } else
                                ((TextView) view).setText(String.valueOf(data));
                            break;
                        case R.id.tv_listdata_favorite:
                            ((TextView) view).setText(R.string.msg_998);
                            // 0 shows gray; any other value, a missing one included, shows red.
                            if (data != null && Integer.parseInt(data.toString()) == 0)
                                ((TextView) view).setTextColor(getResources().getColor(R.drawable.Gray81));
                            else
                                ((TextView) view).setTextColor(getResources().getColor(R.drawable.Red));
                            break;
                        default:
                            ((TextView) view).setText(String.valueOf(data));
                            break;
                    }
                    return true;
                }
            });
            lv_data.setAdapter(adapter);
            lv_data.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Asks for another page when no more than Msg.I_LOAD_PADDING rows remain below
                    // the visible ones and fewer than Msg.I_LOAD_MAXTIMES requests are queued;
                    // totalItemCount includes the footer. Both counters rise together under the
                    // activity lock, which the load thread also takes when lowering loadTimes.
                    if (!isLoadCompleted && loadTimes < Msg.I_LOAD_MAXTIMES && (firstVisibleItem + visibleItemCount + Msg.I_LOAD_PADDING >= totalItemCount)) {
                        synchronized (ListDataActivity.this) { displayTimes++; loadTimes++; }
                    }
                    // The last visible position reaching the item count means the footer is on
                    // screen, and only then is its text refreshed.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) footerMsg(isLoadCompleted);
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // Starts the load thread; it fetches nothing until the scroll listener raises the
            // counters.
            bootListData();

            lv_data.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                /* 在用戶領擊某行資料後建立ContextMenu選單 */
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // The long-pressed position is kept for onContextItemSelected; the footer
                    // position, dataList.size(), gets no menu.
                    currentPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                    if (currentPosition == dataList.size()) return;
                    // The first entry toggles favorite, so its title depends on the row's current
                    // favorite value.
                    int favoriteTitleId = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition)).get("favorite").toString()) == 0 ? R.string.contextmenu_30 : R.string.contextmenu_31;
                    menu.setHeaderTitle(R.string.contextmenu_20);
                    // Item ids 2 to 13 are the cases handled in onContextItemSelected; the third
                    // argument fixes the display order.
                    menu.add(0, 2, 0, favoriteTitleId);
                    menu.add(0, 3, 1, R.string.contextmenu_40);
                    menu.add(0, 4, 2, R.string.contextmenu_21);
                    menu.add(0, 5, 3, R.string.contextmenu_22);
                    menu.add(0, 6, 4, R.string.contextmenu_23);
                    menu.add(0, 7, 5, R.string.contextmenu_41);
                    menu.add(0, 8, 6, R.string.contextmenu_24);
                    menu.add(0, 9, 7, R.string.contextmenu_25);
                    menu.add(0, 10, 8, R.string.contextmenu_26);
                    menu.add(0, 11, 9, R.string.contextmenu_27);
                    menu.add(0, 12, 10, R.string.contextmenu_28);
                    menu.add(0, 13, 11, R.string.contextmenu_29);
                }
            });

            lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // clickFrozen and the footer check keep a click from running twice or acting
                    // on the footer row.
                    if (!clickFrozen && position != dataList.size()) {
                        clickFrozen = true;
                        // Remembers the row's id, position, favorite state and original tag so
                        // onActivityResult can refresh it, tell the tag tab of a tag change and
                        // update favorites.
                        currentContentId = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(position)).get("content_id").toString());
                        currentPosition = position;
                        isCurrentFavorite = (Integer.parseInt(((HashMap<String, Object>) adapter.getItem(position)).get("favorite").toString()) == 1);
                        oriTagId = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(position)).get("tag_id").toString());
                        ((HashMap<String, Object>) adapter.getItem(position)).put("clicks", (Integer.parseInt(((HashMap<String, Object>) adapter.getItem(position)).get("clicks").toString()) + 1));
                        // The click count is raised in the map and shown at once, then in the
                        // subject table, so the list need not be reloaded.
                        adapter.notifyDataSetChanged();
                        if (isCurrentFavorite) {
                            if (app.mainActivity != null) {
                                FavoriteFragment favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                                /* 若「我的最愛」第三索引標籤(索引值=2)fragment在現存的Activity之內，則對該項目增加點擊次數欄位值 */
                                if (favoriteFragment != null) favoriteFragment.increaseHits(clasId, currentContentId);
                            }
                        }
                        db.execSQL("UPDATE subject SET clicks=clicks+1 WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
                        // Opens the record read-only in AddDataActivity; its result comes back in
                        // onActivityResult with request code 0.
                        editData(clasId, currentContentId, Msg.I_LOADMODE_VIEW);
                        clickFrozen = false;
                    }
                }
            });
        }

        // Shows the note for Msg.I_NOTEMSG_02 while the application reports it as still pending.
        if (app.getIsNoteMsg(Msg.I_NOTEMSG_02)) Msg.popNoteMsg(app, this, R.string.notemsg_02, Msg.I_NOTEMSG_02);
    }

    /**
     * The load mode travels through the application object, while class and content ids travel as
     * extras; content id 0 is passed when adding a new record.
     */
    private void editData(int clasId, int contentId, int loadMode) {
        app.setAddDataActivity_loadMode(loadMode);
        startActivityForResult(new Intent(this, AddDataActivity.class).putExtra("clasId", clasId).putExtra("contentId", contentId),
                0);
    }

    /**
     * Acts only after loading had finished: it sets both counters to 1 so the restarted load
     * thread fetches one more page of rows with sn above endSN. While a load is still in progress
     * nothing is changed.
     */
    public void actvateBootListData() {
        if (isLoadCompleted) {
            isLoadCompleted = false;
            displayTimes = 1;
            loadTimes = 1;
            bootListData();
        }
    }

    /**
     * Used after a record was added: clears the empty-list message and fetches rows past the last
     * loaded one.
     */
    private void addFlag() {
        removeMsg();
        actvateBootListData();
    }

    /**
     * getPositionByContentId returns the item count when the record is not among the loaded maps,
     * so such a record is left alone.
     */
    private void deleteFlag() {
        int pos = getPositionByContentId(currentContentId);
        if (pos < adapter.getCount()) removeItem(pos);
    }

    /**
     * Rereads the title value, dates and tag of the current record and overwrites them in its map;
     * a record not among the loaded rows is skipped.
     */
    private void editFlag() {
        int pos = getPositionByContentId(currentContentId);
        if (pos < adapter.getCount()) {
            // Each join is narrowed to this class and record first; the title comes from contents
            // for the field with clas_field.sn 1, and IFNULL turns a missing tag into id 0 and an
            // empty name.
            Cursor cs = db.rawQuery("SELECT contents.datavalue,subject.isexpire,subject.valid_date,subject.expire_date,IFNULL(subject.tag_id,0),IFNULL(tag.tag_nm,'') " +
                    "FROM (SELECT * FROM subject WHERE subject.clas_id=" + clasId + " AND subject.content_id=" + currentContentId + ") AS subject " +
                    "LEFT JOIN (SELECT clas_id,field_id FROM clas_field WHERE clas_id=" + clasId + " AND sn=1 ) clas_field ON subject.clas_id=clas_field.clas_id " +
                    "LEFT JOIN (SELECT field_id,content_id,datavalue FROM contents WHERE clas_id=" + clasId + " AND content_id=" + currentContentId + ") contents " +
                    "ON clas_field.field_id=contents.field_id " +
                    "LEFT JOIN tag ON subject.tag_id=tag.tag_id", null);
            cs.moveToFirst();
            if (isPassword)
                ((HashMap<String, Object>) adapter.getItem(pos)).put("datavalue", getResources().getString(R.string.text_18));
            else
                ((HashMap<String, Object>) adapter.getItem(pos)).put("datavalue", cs.getString(0));
            // isexpire above 0 means the record carries dates; otherwise both columns show '--'.
            if (cs.getInt(1) > 0) {
                ((HashMap<String, Object>) adapter.getItem(pos)).put("valid_date", dbToLocale(cs.getString(2)));
                ((HashMap<String, Object>) adapter.getItem(pos)).put("expire_date", dbToLocale(cs.getString(3)));
            } else {
                ((HashMap<String, Object>) adapter.getItem(pos)).put("valid_date", "--");
                ((HashMap<String, Object>) adapter.getItem(pos)).put("expire_date", "--");
            }
            // Tag id 0 means no tag and is shown as 'x', the same marker listData uses.
            int tagId = cs.getInt(4);
            ((HashMap<String, Object>) adapter.getItem(pos)).put("tag_id", tagId);
            ((HashMap<String, Object>) adapter.getItem(pos)).put("tag_nm", tagId == 0 ? "x" : cs.getString(5));
            cs.close();
            adapter.notifyDataSetChanged();
        }
    }

    public int getClasId() {
        return clasId;
    }

    /**
     * Linear scan over the loaded maps by content_id; callers treat a result equal to
     * adapter.getCount() as not found.
     */
    private int getPositionByContentId(int id) {
        int i = 0;
        // Example: with three loaded rows and no match, the loop stops at 3, the item count.
        while (i < adapter.getCount() && ((int) ((HashMap<String, Object>) adapter.getItem(i)).get("content_id") != id)) {
            i++;
        }
        return i;
    }

    /**
     * Fetches the next page: up to 40 subject rows of this class with sn above endSN, in sn order,
     * each joined to its title value and tag. Each row becomes a map posted through Msg.mHandler,
     * and endSN and endPosition advance as rows are read.
     */
    private void listData() {
        String newValue = getResources().getString(R.string.text_16);
        // The LIMIT sits in the subquery so paging runs on subject alone; the outer condition
        // subject.clas_id IS NOT NULL drops the row the LEFT JOIN yields when no subject matched.
        Cursor cs = db.rawQuery("SELECT subject.content_id,contents.datavalue,subject.clicks,subject.sn,subject.isexpire,subject.valid_date," +
                "subject.expire_date,subject.favorite,subject.fsn,IFNULL(tag.tag_nm,''),IFNULL(tag.tag_id,0) FROM clas_field " +
                "LEFT JOIN (SELECT sn,clas_id,content_id,clicks,isexpire,valid_date,expire_date,favorite,fsn,tag_id FROM subject WHERE subject.sn>" + endSN + " AND subject.clas_id=" + clasId + " ORDER BY subject.sn LIMIT 40) AS subject " +
                "ON clas_field.clas_id=subject.clas_id AND clas_field.field_id=" + displayFieldId + " " +
                "LEFT JOIN contents ON contents.clas_id=" + clasId + " AND contents.field_id=" + displayFieldId + " " +
                "AND subject.content_id=contents.content_id " +
                "LEFT JOIN tag ON subject.tag_id=tag.tag_id " +
                "WHERE clas_field.clas_id=" + clasId + " AND clas_field.field_id=" + displayFieldId + " AND subject.clas_id IS NOT NULL", null);
        while (cs.moveToNext()) {
            final HashMap<String, Object> map = new HashMap<>();
            String dataValue;
            if (!isPassword) {
                dataValue = cs.getString(1);
                // A record without a stored title value is shown with a placeholder text.
                if (dataValue == null) dataValue = newValue;
            } else
                dataValue = getResources().getString(R.string.text_18);
            map.put("datavalue", dataValue);
            map.put("content_id", cs.getInt(0));
            map.put("clicks", cs.getInt(2));
            map.put("favorite", cs.getInt(7));
            map.put("fsn", cs.getInt(8));
            // Rows arrive in ascending sn, so endSN ends as the sn of the last row read.
            endSN = cs.getInt(3);
            map.put("sn", endSN);
            // asn is the 1-based position: endPosition starts at -1, so the first row gets index 0
            // and asn 1, the fifth index 4 and asn 5.
            map.put("asn", ++endPosition + 1);
            // IFNULL gives an empty tag name for untagged rows, which is shown as 'x'.
            map.put("tag_nm", cs.getString(9).equals("") ? "x" : cs.getString(9));
            map.put("tag_id", cs.getInt(10));
            if (cs.getInt(4) > 0) {
                map.put("valid_date", dbToLocale(cs.getString(5)));
                map.put("expire_date", dbToLocale(cs.getString(6)));
            } else {
                map.put("valid_date", "--");
                map.put("expire_date", "--");
            }
            // The map is added by the posted runnable rather than on the load thread, so dataList
            // is only changed where the adapter reads it.
            Msg.mHandler.post(new Runnable() {
                public void run() {
                    dataList.add(map);
                }
            });
        }
        // A page with fewer rows than Msg.I_LOAD_RECORDS, an empty one included, is taken as the
        // last; this ends the load thread's outer loop.
        if (cs.getCount() == 0 || cs.getCount() < Msg.I_LOAD_RECORDS) isLoadCompleted = true;
        cs.close();
    }

    /**
     * Starts a load thread unless one is still alive. The thread loops while isLoadCompleted is
     * false, fetching a page whenever loadTimes is positive and equal to displayTimes and then
     * queuing the adapter refresh; after the loop it queues the empty-list check if no rows
     * arrived.
     */
    private void bootListData() {
        if (db != null && (loadThread == null || !loadThread.isAlive())) {
            loadThread = new Thread(new Runnable() {
                public void run() {
                    while (!isLoadCompleted) {
                        while (loadTimes > 0) {
                            if (loadTimes == displayTimes) {
                                try {
                                    listData();
                                } catch (Exception e) {
                                    // A failed query ends loading and reports the error through
                                    // Msg.mHandler.
                                    isLoadCompleted = true;
                                    Msg.mHandler.post(new Runnable() {
                                        public void run() {
                                            Msg.popAlert(ListDataActivity.this, getString(R.string.msg_103), getString(R.string.msg_104) + e.getMessage());
                                        }
                                    });
                                }
                                // loadTimes drops at once while displayTimes drops only after the
                                // posted refresh, and that gap holds back the next fetch until the
                                // page is shown.
                                synchronized (ListDataActivity.this) { loadTimes--; }
                                Msg.mHandler.post(new Runnable() {
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        displayTimes--;
                                    }
                                });
                            }
                        }
                    }
                    // Checked after the loop; isMsg checks the size again inside a posted
                    // runnable, after the queued row additions have run.
                    if (dataList.size() == 0) {
                        Msg.mHandler.post(new Runnable() {
                            public void run() {
                                isMsg();
                            }
                        });
                    }
                }
            });
            loadThread.start();
        }
    }

    /**
     * Converts a stored yyyyMMdd date into the device's short date format; a string that fails to
     * parse gives an empty result and a feedback message. Synchronized because the load thread and
     * the UI thread share sdf and calendar.
     */
    public synchronized String dbToLocale(String dbDate) {
        String returnDate = "";
        try {
            calendar.setTime(sdf.parse(dbDate));
            returnDate = DateFormat.getDateFormat(this).format(calendar.getTime()).toString();
        } catch (ParseException e) {
            Msg.popFeedback(this, e.getMessage());
        }
        return returnDate;
    }

    /**
     * Clears the message row first so repeated calls do not stack messages, and adds the
     * empty-list text only if dataList is still empty when the posted runnable runs.
     */
    private void isMsg() {
        Msg.mHandler.post(new Runnable() {
            public void run() {
                removeMsg();
                if (dataList.size() == 0) addMsg();
            }
        });
    }

    private void addMsg() {
        TextView tv_msg = new TextView(this);
        tv_msg.setText(R.string.text_12);
        tv_msg.setTextColor(getResources().getColor(R.drawable.Gray31));
        tr_msg.addView(tv_msg);
    }

    private void removeMsg() {
        tr_msg.removeAllViews();
    }

    /**
     * The parameter shadows the field; callers pass the field's current value.
     */
    private void footerMsg(boolean isLoadCompleted) {
        if (isLoadCompleted)
            tv_footerMsg.setText(R.string.text_998);
        else
            tv_footerMsg.setText(R.string.text_21);
    }

    /**
     * Moves the current row up one place by swapping its sn with the row above, first in the
     * subject table and then in the maps; the first row cannot move up.
     */
    public void itemToPrevious() {
        if (currentPosition != 0) {
            // Both updates read sn values from the maps before exchangePos swaps them, so the
            // statements must run before the swap.
            db.execSQL("UPDATE subject SET sn=" + ((HashMap<String, Object>) adapter.getItem(currentPosition - 1)).get("sn") + " WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
            db.execSQL("UPDATE subject SET sn=" + ((HashMap<String, Object>) adapter.getItem(currentPosition)).get("sn") + " WHERE clas_id=" + clasId + " AND content_id=" + ((HashMap<String, Object>) adapter.getItem(currentPosition - 1)).get("content_id"));
            exchangePos(currentPosition - 1, currentPosition);
            adapter.notifyDataSetChanged();
            // Set to true after the move is written to the database.
            app.isDBTrans = true;
        }
    }

    /**
     * Same as itemToPrevious for the row below; the last loaded row cannot move down.
     */
    public void itemToNext() {
        if (currentPosition + 1 != adapter.getCount()) {
            db.execSQL("UPDATE subject SET sn=" + ((HashMap<String, Object>) adapter.getItem(currentPosition + 1)).get("sn") + " WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
            db.execSQL("UPDATE subject SET sn=" + ((HashMap<String, Object>) adapter.getItem(currentPosition)).get("sn") + " WHERE clas_id=" + clasId + " AND content_id=" + ((HashMap<String, Object>) adapter.getItem(currentPosition + 1)).get("content_id"));
            exchangePos(currentPosition + 1, currentPosition);
            adapter.notifyDataSetChanged();
            app.isDBTrans = true;
        }
    }

    /**
     * Moves the current row to the top: its sn becomes 0, then every row of the class with an sn
     * below its old one gains one. Example: sn 1, 2, 3 with the current row at 3, it goes to 0,
     * then 0, 1, 2 become 1, 2, 3, so it ends at 1 and the others follow.
     */
    public void itemToFirst() {
        if (currentPosition != 0) {
            // The first runnable carries the database work and the second replays the same shift
            // on the maps through moveToFirst.
            Msg.runThread(this, new Runnable() {
                        @Override
                        public void run() {
                            db.execSQL("UPDATE subject SET sn=0 WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
                            // The current map still holds the old sn here, because the maps change
                            // only in the second runnable.
                            db.execSQL("UPDATE subject SET sn=sn+1 WHERE clas_id=" + clasId + " AND sn<" + ((HashMap<String, Object>) adapter.getItem(currentPosition)).get("sn"));
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            moveToFirst(currentPosition);
                            adapter.notifyDataSetChanged();
                            app.isDBTrans = true;
                        }
                    });
        }
    }

    /**
     * Moves the current row to the end: its sn becomes the class maximum plus one, then every row
     * above its old sn loses one, which closes the gap. Example: sn 1, 2, 3 with the current row
     * at 1, it becomes 4, then 2, 3, 4 become 1, 2, 3, so it ends at 3.
     */
    public void itemToLast() {
        if (currentPosition + 1 != adapter.getCount()) {
            Msg.runThread(this, new Runnable() {
                        @Override
                        public void run() {
                            db.execSQL("UPDATE subject SET sn=(SELECT MAX(sn) FROM subject WHERE clas_id=" + clasId + ")+1 WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
                            db.execSQL("UPDATE subject SET sn=sn-1 WHERE clas_id=" + clasId + " AND sn>" + ((HashMap<String, Object>) adapter.getItem(currentPosition)).get("sn"));
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            moveToLast(currentPosition);
                            adapter.notifyDataSetChanged();
                            app.isDBTrans = true;
                        }
                    });
        }
    }

    /**
     * Asks for a 1-based target position for the current row and hands the check to
     * CustomListener.
     */
    public void setItemPos() {
        if (!clickFrozen) {
            clickFrozen = true;
            LayoutInflater posInflater = getLayoutInflater();
            View pos_layout = posInflater.inflate(R.layout.position, (ViewGroup) findViewById(R.id.ll_position));
            final EditText et = (EditText) pos_layout.findViewById(R.id.et_position_pos);
            int records = 1;
            // The count covers every record of the class, not only the loaded pages, so a target
            // past the loaded rows is allowed.
            Cursor cs = db.rawQuery("SELECT COUNT(*) FROM subject WHERE clas_id=" + clasId, null);
            if (cs.moveToFirst()) records = cs.getInt(0);
            et.setHint("1 - " + records);
            cs.close();
            AlertDialog.Builder fieldBuilder = new AlertDialog.Builder(this);
            fieldBuilder.setTitle(R.string.text_94)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(false)
                    .setView(pos_layout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // The positive button gets its own listener after show(), which stops the dialog from
            // closing on its own; CustomListener dismisses it only for a valid number.
            AlertDialog dialog = fieldBuilder.create();
            dialog.show();
            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            theButton.setOnClickListener(new CustomListener(dialog, et, records));
            clickFrozen = false;
        }
    }

    /**
     * Handles the position dialog's OK button: checks the number, reuses the single-step and
     * first/last moves where they fit, and otherwise shifts the sn range between the old and the
     * new place.
     */
    class CustomListener implements View.OnClickListener {
        private Dialog dialog;
        private EditText et;
        private int maxASN;

        /**
         * records is the class's row count and becomes the highest allowed position.
         */
        public CustomListener(Dialog dialog, EditText editText, int records) {
            this.dialog = dialog;
            et = editText;
            maxASN = records;
        }

        @Override
        public void onClick(View v) {
            String etText = et.getText().toString().trim();
            et.setText(etText);
            if (etText.equals("")) {
                Toast.makeText(ListDataActivity.this, R.string.msg_126, Toast.LENGTH_SHORT).show();
            } else {
                final int newASN = Integer.parseInt(etText);
                if (newASN >= 1 && newASN <= maxASN) {
                    Msg.hideSoftInput(ListDataActivity.this, et);
                    // asn and sn of the row being moved; asn equals currentPosition + 1.
                    final int currentASN = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition)).get("asn").toString());
                    final int currentSN = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition)).get("sn").toString());
                    // One step up, one step down, the top and the end reuse the simpler moves;
                    // only the remaining targets need a range shift.
                    if (newASN + 1 == currentASN)
                        itemToPrevious();
                    else if (newASN == currentASN + 1)
                        itemToNext();
                    else if (newASN == 1)
                        itemToFirst();
                    else if (newASN == maxASN)
                        itemToLast();
                    else if (newASN < currentASN) {
                        // The target lies above the current row, so its row is loaded and its sn
                        // can be read from the maps.
                        final int newSN = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(newASN - 1)).get("sn").toString());
                        Msg.runThread(
                                ListDataActivity.this,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Inside a transaction the moved row is parked at sn 0,
                                        // the rows from newSN up to just below currentSN get sn
                                        // plus one, and the parked row takes newSN. Example:
                                        // moving sn 7 to the place of sn 3 turns 3 to 6 into 4 to
                                        // 7 and the moved row into 3.
                                        db.execSQL("BEGIN TRANSACTION;");
                                        db.execSQL("UPDATE subject SET sn=0 WHERE clas_id=" + clasId + " AND sn=" + currentSN);
                                        db.execSQL("UPDATE subject SET sn=sn+1 WHERE clas_id=" + clasId + " AND sn>=" + newSN + " AND sn<" + currentSN);
                                        db.execSQL("UPDATE subject SET sn=" + newSN + " WHERE clas_id=" + clasId + " AND sn=0");
                                        db.execSQL("COMMIT;");
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The map leaves its old index and goes back in at newASN
                                        // - 1; the rows it passed, from newASN to its old index,
                                        // get their asn from the index and their sn raised by one,
                                        // matching the table.
                                        HashMap<String, Object> tmpMap = (HashMap<String, Object>) ((HashMap<String, Object>) adapter.getItem(currentPosition)).clone();
                                        dataList.remove(currentPosition);
                                        dataList.add(newASN - 1, tmpMap);
                                        ((HashMap<String, Object>) adapter.getItem(newASN - 1)).put("asn", newASN);
                                        ((HashMap<String, Object>) adapter.getItem(newASN - 1)).put("sn", newSN);
                                        for (int i = newASN; i <= currentPosition; i++) {
                                            ((HashMap<String, Object>) adapter.getItem(i)).put("asn", i + 1);
                                            ((HashMap<String, Object>) adapter.getItem(i)).put("sn", (int) ((HashMap<String, Object>) adapter.getItem(i)).get("sn") + 1);
                                        }
                                        adapter.notifyDataSetChanged();
                                        app.isDBTrans = true;
                                    }
                                });
                    } else if (newASN > currentASN) {
                        // The target may lie past the loaded rows, so its sn is read from the
                        // table by offset; when that finds nothing the last loaded row's sn is
                        // used.
                        int newSN = 0;
                        if (newASN > dataList.size()) {
                            Cursor cs = db.rawQuery("SELECT sn FROM subject WHERE clas_id=" + clasId + " ORDER BY sn ASC LIMIT 1 OFFSET " + (newASN - 1), null);
                            if (cs.moveToFirst())
                                newSN = cs.getInt(0);
                            else
                                newSN = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(dataList.size() - 1)).get("sn").toString());
                            cs.close();
                        } else
                            newSN = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(newASN - 1)).get("sn").toString());
                        final int finalNewSN = newSN;
                        Msg.runThread(
                                ListDataActivity.this,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The downward move parks the row at 0, lowers by one the
                                        // sn of rows after it up to finalNewSN, and gives the
                                        // parked row finalNewSN. Example: moving sn 2 to the place
                                        // of sn 5 turns 3 to 5 into 2 to 4 and the moved row into
                                        // 5.
                                        db.execSQL("BEGIN TRANSACTION;");
                                        db.execSQL("UPDATE subject SET sn=0 WHERE clas_id=" + clasId + " AND sn=" + currentSN);
                                        db.execSQL("UPDATE subject SET sn=sn-1 WHERE clas_id=" + clasId + " AND sn>" + currentSN + " AND sn<=" + finalNewSN);
                                        db.execSQL("UPDATE subject SET sn=" + finalNewSN + " WHERE clas_id=" + clasId + " AND sn=0");
                                        db.execSQL("COMMIT;");
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // When the target lies beyond the loaded rows, the row is
                                        // only removed from the list; endPosition and endSN step
                                        // back by one because every loaded row after it shifted
                                        // down.
                                        if (newASN > adapter.getCount()) {
                                            --endPosition;
                                            --endSN;
                                            dataList.remove(currentPosition);
                                            for (int i = currentPosition; i < dataList.size(); i++) {
                                                ((HashMap<String, Object>) adapter.getItem(i)).put("asn", i + 1);
                                                ((HashMap<String, Object>) adapter.getItem(i)).put("sn", (int) ((HashMap<String, Object>) adapter.getItem(i)).get("sn") - 1);
                                            }
                                        } else {
                                            HashMap<String, Object> tmpMap = (HashMap<String, Object>) ((HashMap<String, Object>) adapter.getItem(currentPosition)).clone();
                                            // The clone is inserted after the target index before
                                            // the original is removed, so it ends at newASN - 1.
                                            // Example: from index 1 to position 5, inserting at 5
                                            // then removing index 1 leaves it at index 4.
                                            dataList.add(newASN, tmpMap);
                                            dataList.remove(currentPosition);
                                            ((HashMap<String, Object>) adapter.getItem(newASN - 1)).put("asn", newASN);
                                            ((HashMap<String, Object>) adapter.getItem(newASN - 1)).put("sn", finalNewSN);
                                            // Rows between the old index and the new one move up a
                                            // place, so their asn follows the index and their sn
                                            // drops by one.
                                            for (int i = currentPosition; i < newASN - 1; i++) {
                                                ((HashMap<String, Object>) adapter.getItem(i)).put("asn", i + 1);
                                                ((HashMap<String, Object>) adapter.getItem(i)).put("sn", (int) ((HashMap<String, Object>) adapter.getItem(i)).get("sn") - 1);
                                            }
                                        }
                                        adapter.notifyDataSetChanged();
                                        app.isDBTrans = true;
                                    }
                                });
                    }
                    // Reached only for a number in range; an out-of-range one shows the allowed
                    // range and leaves the dialog open.
                    dialog.dismiss();
                } else
                    Toast.makeText(ListDataActivity.this, getString(R.string.msg_126) + "(1 - " + maxASN + ")", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Swaps the maps at two positions while leaving asn and sn with the positions, mirroring a
     * swap of sn values in the table. Example: index 4 (asn 5, sn 12) and index 5 (asn 6, sn 15)
     * trade maps, and index 4 still shows asn 5 and sn 12.
     */
    private void exchangePos(int pos1, int pos2) {
        // The clone keeps the first map's values after its slot is overwritten.
        HashMap<String, Object> tmpMap = (HashMap<String, Object>) ((HashMap<String, Object>) adapter.getItem(pos1)).clone();
        dataList.set(pos1, (HashMap<String, Object>) adapter.getItem(pos2));
        dataList.set(pos2, tmpMap);
        int sn = (int) ((HashMap<String, Object>) adapter.getItem(pos2)).get("asn");
        ((HashMap<String, Object>) adapter.getItem(pos2)).put("asn", (int) ((HashMap<String, Object>) adapter.getItem(pos1)).get("asn"));
        ((HashMap<String, Object>) adapter.getItem(pos1)).put("asn", sn);
        sn = (int) ((HashMap<String, Object>) adapter.getItem(pos2)).get("sn");
        ((HashMap<String, Object>) adapter.getItem(pos2)).put("sn", (int) ((HashMap<String, Object>) adapter.getItem(pos1)).get("sn"));
        ((HashMap<String, Object>) adapter.getItem(pos1)).put("sn", sn);
    }

    /**
     * Moves the map at index to the top and renumbers every row down to its old index; its sn is
     * set to 0 first so the loop's plus one gives it 1, the same value the database update gives.
     */
    private void moveToFirst(int index) {
        dataList.add(0, (HashMap<String, Object>) ((HashMap<String, Object>) adapter.getItem(index)).clone());
        dataList.remove(index + 1);
        ((HashMap<String, Object>) adapter.getItem(0)).put("sn", 0);
        for (int i = 0; i <= index; i++) {
            ((HashMap<String, Object>) adapter.getItem(i)).put("asn", i + 1);
            ((HashMap<String, Object>) adapter.getItem(i)).put("sn", (int) ((HashMap<String, Object>) adapter.getItem(i)).get("sn") + 1);
        }
    }

    /**
     * With all rows loaded, a clone goes to the end with sn one above the previous last; otherwise
     * the row just leaves the loaded list and endPosition and endSN step back. Rows from the old
     * index on then move up a place with sn lowered by one, which brings the clone to the old last
     * sn.
     */
    private void moveToLast(int index) {
        if (isLoadCompleted) {
            dataList.add(dataList.size(), (HashMap<String, Object>) ((HashMap<String, Object>) adapter.getItem(index)).clone());
            ((HashMap<String, Object>) adapter.getItem(dataList.size() - 1)).put("sn", (int) (((HashMap<String, Object>) adapter.getItem(dataList.size() - 2)).get("sn")) + 1);
        } else {
            --endPosition;
            endSN = (int) ((HashMap<String, Object>) adapter.getItem(endPosition)).get("sn");
        }
        dataList.remove(index);
        for (int i = index; i < dataList.size(); i++) {
            ((HashMap<String, Object>) adapter.getItem(i)).put("asn", i + 1);
            ((HashMap<String, Object>) adapter.getItem(i)).put("sn", (int) ((HashMap<String, Object>) adapter.getItem(i)).get("sn") - 1);
        }
    }

    /**
     * Sorts the class's rows by title value, keeping the first N rows in place when the dialog's
     * top field holds N, ascending unless the second radio button is checked; after a successful
     * write the whole list is reloaded.
     */
    public void reorder() {
        if (!clickFrozen) {
            if (dataList.size() == 0) {
                Toast.makeText(this, R.string.text_12, Toast.LENGTH_SHORT).show();
            } else {
                clickFrozen = true;
                LayoutInflater reorderInflater = getLayoutInflater();
                View reorder_layout = reorderInflater.inflate(R.layout.reorder, (ViewGroup) findViewById(R.id.ll_reorder));
                final EditText et = (EditText) reorder_layout.findViewById(R.id.et_reorder_top);
                final RadioButton rb02 = (RadioButton) reorder_layout.findViewById(R.id.rd_reorder_02);
                AlertDialog.Builder fieldBuilder = new AlertDialog.Builder(this);
                fieldBuilder.setTitle(R.string.text_89)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false)
                        .setView(reorder_layout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog dialog = fieldBuilder.create();
                dialog.show();
                Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // DialogButtonListener gets the dialog, the field and two runnables: the first
                // writes the new order to the table, the second reloads the list when sqlResult is
                // true.
                theButton.setOnClickListener(new DialogButtonListener(ListDataActivity.this, dialog, et,
                        new Runnable() {
                            @Override
                            public void run() {
                                String etText = et.getText().toString().trim();
                                String orderSQL = "ASC;", orderSign = "<", whereSQL;
                                int topCount = 0, sn = 1;
                                if (!etText.equals("")) topCount = Integer.parseInt(etText);
                                // A blank or zero top count sorts every row with sn above 0,
                                // numbering from 1; if the offset finds no row, the condition sn<0
                                // is used, which leaves out every row with a non-negative sn.
                                if (topCount > 0) {
                                    // OFFSET topCount finds the first row to be sorted, so rows
                                    // before it keep their sn and its sn becomes the base.
                                    // Example: top 2 with sn 1, 2, 3, 4 gives base 3, and only the
                                    // rows at 3 and 4 are renumbered.
                                    Cursor cs = db.rawQuery("SELECT sn FROM subject WHERE clas_id=" + clasId + " ORDER BY sn ASC LIMIT 1 OFFSET " + topCount, null);
                                    if (cs.moveToFirst()) {
                                        sn = cs.getInt(0);
                                        whereSQL = "sn>=" + sn;
                                    } else
                                        whereSQL = "sn<0";
                                    cs.close();
                                } else
                                    whereSQL = "sn>0";
                                // Descending flips both the outer ORDER BY and the comparison used
                                // to count the rows that come first.
                                if (rb02.isChecked()) {
                                    orderSQL = "DESC;";
                                    orderSign = ">";
                                }
                                sqlResult = true;
                                try {
                                    db.execSQL("PRAGMA foreign_keys=OFF;");
                                    db.execSQL("BEGIN TRANSACTION;");
                                    // Each row in scope gets a new sn: the base sn plus the number
                                    // of rows in scope whose display value sorts before it (after
                                    // it for descending). Example, ascending from base 1 with
                                    // values b, a, c: a gets 1, b gets 2, c gets 3. A NULL value
                                    // counts as empty, and equal values are told apart by
                                    // content_id, so every row gets its own sn.
                                    db.execSQL("REPLACE INTO subject (clas_id,content_id,sn,isexpire,valid_date,expire_date,clicks,fsn,favorite,tag_id,tsn,subject_type,history) " +
                                            "SELECT s1.clas_id,s1.content_id," +
                                            "(SELECT COUNT(*) FROM subject LEFT JOIN (SELECT clas_id,field_id FROM clas_field WHERE clas_id=" + clasId + " AND sn=1) clas_field " +
                                            "ON subject.clas_id=clas_field.clas_id LEFT JOIN contents ON subject.clas_id=contents.clas_id AND subject.content_id=contents.content_id " +
                                            "AND clas_field.field_id=contents.field_id WHERE subject.clas_id=" + clasId + " AND " + whereSQL + " AND (IFNULL(datavalue,''),subject.content_id)" + orderSign + "(IFNULL(t1.datavalue,''),s1.content_id))+" + sn + " AS row_number," +
                                            "isexpire,valid_date,expire_date,clicks,fsn,favorite,tag_id,tsn,subject_type,history " +
                                            "FROM subject AS s1 LEFT JOIN (SELECT clas_id,field_id FROM clas_field WHERE clas_id=" + clasId + " AND sn=1) clas_field ON s1.clas_id=clas_field.clas_id " +
                                            "LEFT JOIN contents AS t1 ON s1.clas_id=t1.clas_id AND s1.content_id=t1.content_id AND clas_field.field_id=t1.field_id " +
                                            "WHERE s1.clas_id=" + clasId + " AND " + whereSQL + " ORDER BY datavalue " + orderSQL);
                                    db.execSQL("COMMIT;");
                                    db.execSQL("PRAGMA foreign_keys=ON;");
                                } catch (Exception e) {
                                    Msg.mHandler.post(new Runnable() {
                                        public void run() {
                                            Msg.popFeedback(ListDataActivity.this, e.getMessage());
                                        }
                                    });
                                    // Any failure rolls back an open transaction, turns foreign
                                    // keys back on and clears sqlResult so the list is not
                                    // reloaded.
                                    if (db.inTransaction()) db.execSQL("ROLLBACK");
                                    db.execSQL("PRAGMA foreign_keys=ON;");
                                    sqlResult = false;
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                if (sqlResult) {
                                    reListData();
                                    app.isDBTrans = true;
                                }
                            }
                        }));
                clickFrozen = false;
            }
        }
    }

    /**
     * Starts paging again from the top: endSN 0 fetches rows with sn above 0, and both counters at
     * 1 queue one page; bootListData does nothing while an earlier load thread is still alive.
     */
    private void reListData() {
        dataList.clear();
        adapter.notifyDataSetChanged();
        endPosition = -1;
        endSN = 0;
        displayTimes = 1;
        loadTimes = 1;
        isLoadCompleted = false;
        bootListData();
    }

    /**
     * The items exist only after onPrepareOptionsMenu has run; before that the call does nothing.
     */
    private void setEditActionIconVisible(boolean isVisible) {
        if (mi_additem != null) {
            mi_additem.setVisible(isVisible);
            mi_reorder.setVisible(isVisible);
        }
    }

    /**
     * Keeps paging state in step with a removal: if the last loaded row lies after pos only
     * endPosition steps back; if pos was the only row, endPosition returns to -1 and endSN to 0;
     * otherwise pos was the last loaded row and endSN becomes the sn of the row before it.
     */
    private void removeItem(int pos) {
        if (endPosition > pos)
            --endPosition;
        else if (endPosition == 0) {
            --endPosition;
            endSN = 0;
        } else {
            --endPosition;
            endSN = (int) ((HashMap<String, Object>) adapter.getItem(endPosition)).get("sn");
        }
        // asn is lowered from pos onward before the removal, so the rows after pos end up numbered
        // one lower.
        for (int i = pos; i < adapter.getCount(); i++)
            ((HashMap<String, Object>) adapter.getItem(i)).put("asn", Integer.parseInt(((HashMap<String, Object>) adapter.getItem(i)).get("asn").toString()) - 1);
        dataList.remove(pos);
        adapter.notifyDataSetChanged();
        // Shows the empty-list message if the last row was removed.
        isMsg();
    }

    /**
     * Rebuilds the menu each time it is prepared, so the edit items and search listeners are set
     * afresh; search mode starts disabled and follows the search action's expand and collapse.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.list_data, menu);
        searchFragment.setSearchEnable(false);
        mi_additem = menu.findItem(R.id.action_additem);
        mi_reorder = menu.findItem(R.id.action_reorder);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchFragment.setSearchEnable(false);
                return true;
            }

            public boolean onMenuItemActionExpand(MenuItem item) {
                searchFragment.setSearchEnable(true);
                return true;
            }
        });
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.text_20));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submit calls pushNewSearch without text and a change passes the new text; returning
            // false leaves the search view's default handling in place.
            public boolean onQueryTextSubmit(String s) {
                searchFragment.pushNewSearch();
                return false;
            }

            public boolean onQueryTextChange(String s) {
                searchFragment.pushNewSearch(s);
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                return false;
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The back arrow and the menu's back action both go through onBackPressed, so an open search
     * is closed first.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_back:
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_reorder:
                if (db!=null)
                    reorder();
                else
                    Msg.showDbFailedMessage(this);
                break;
            case R.id.action_additem:
                if (db!=null)
                    editData(clasId, 0, Msg.I_LOADMODE_ADDNEW);
                else
                    Msg.showDbFailedMessage(this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * currentPosition was set when the context menu was built; the row's id, favorite state and
     * tag are read from its map before any action.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        currentContentId = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition)).get("content_id").toString());
        isCurrentFavorite = (Integer.parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition)).get("favorite").toString()) == 1);
        oriTagId = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition)).get("tag_id").toString());
        switch (item.getItemId()) {
            // Toggles favorite. A new favorite gets fsn one above the largest fsn of all
            // favorites, across every class since the query has no class filter; removing sets fsn
            // to 0. The favorites tab reloads or drops the item and the main activity refreshes
            // its favorites.
            case 2:
                int favorite = 0, maxFsn = 0;
                isCurrentFavorite = !isCurrentFavorite;
                if (isCurrentFavorite) favorite = 1;
                Fragment fragment = null;
                if (app.mainActivity != null) fragment = app.mainActivity.getPagerFragment(2);
                if (favorite == 1) {
                    Cursor cs = db.rawQuery("SELECT MAX(fsn) FROM subject WHERE favorite=1", null);
                    cs.moveToFirst();
                    maxFsn = cs.getInt(0) + 1;
                    cs.close();
                }
                db.execSQL("UPDATE subject SET favorite=" + favorite + ",fsn=" + maxFsn + " WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
                if (favorite == 1) {
                    if (fragment != null) ((FavoriteFragment) fragment).actvateBootListFavorites();
                } else {
                    if (fragment != null) ((FavoriteFragment) fragment).removeItem(clasId, currentContentId);
                }
                ((HashMap<String, Object>) adapter.getItem(currentPosition)).put("favorite", favorite);
                ((HashMap<String, Object>) adapter.getItem(currentPosition)).put("fsn", maxFsn);
                if (app.mainActivity != null) app.mainActivity.setFavorites();
                adapter.notifyDataSetChanged();
                break;
            // Opens the tag selector with the current tag; the choice returns with request code 1.
            case 3:
                oriTagId = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition)).get("tag_id").toString());
                startActivityForResult(new Intent(this, TagSelectorActivity.class).putExtra("tagId", oriTagId), 1);
                break;
            case 4:
                editData(clasId, 0, Msg.I_LOADMODE_ADDNEW);
                break;
            case 5:
                editData(clasId, currentContentId, Msg.I_LOADMODE_EDIT);
                break;
            // Asks for confirmation, then deletes the record's contents and subject rows, sets the
            // contents sequence to the largest doc_id left and lowers the application's record
            // count.
            case 6:
                Msg.popThread(this,
                        R.string.msg_23,
                        new Runnable() {
                            @Override
                            public void run() {
                                db.execSQL("DELETE FROM contents WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
                                db.execSQL("DELETE FROM subject WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
                                db.execSQL("UPDATE SQLITE_SEQUENCE SET seq=(SELECT MAX(doc_id) FROM contents) WHERE name='contents'");
                                app.setMainActivity_dataInflations(app.getMainActivity_dataInflations() - 1);
                                app.isDBTrans = true;
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // The tag id is read before removeItem drops the map, then used to
                                // update the tag count.
                                final int tagId = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition)).get("tag_id").toString());
                                removeItem(currentPosition);
                                if (isCurrentFavorite) {
                                    if (app.mainActivity != null) {
                                        FavoriteFragment favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                                        if (favoriteFragment != null) favoriteFragment.removeItem(clasId, currentContentId);
                                        if (app.mainActivity != null) app.mainActivity.setFavorites();
                                    }
                                }
                                if (app.mainActivity != null) {
                                    app.mainActivity.updateTagCount(tagId);
                                    app.mainActivity.updateClasCount(clasId);
                                }
                            }
                        });
                break;
            case 7:
                setItemPos();
                break;
            case 8:
                itemToPrevious();
                break;
            case 9:
                itemToNext();
                break;
            case 10:
                itemToFirst();
                break;
            case 11:
                itemToLast();
                break;
            // Resets the click count of this record after confirmation, in the table, its map and
            // the favorites tab.
            case 12:
                Msg.popRun(this, R.string.msg_28, new Runnable() {
                    @Override
                    public void run() {
                        db.execSQL("UPDATE subject SET clicks=0 WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
                        ((HashMap<String, Object>) adapter.getItem(currentPosition)).put("clicks", 0);
                        adapter.notifyDataSetChanged();
                        if (isCurrentFavorite) {
                            if (app.mainActivity != null) {
                                FavoriteFragment favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                                if (favoriteFragment != null) favoriteFragment.zeroHits(clasId, currentContentId);
                            }
                        }
                    }
                });
                break;
            // Resets the click count of every record of the class, rows not yet loaded included;
            // only the loaded maps need updating on screen.
            case 13:
                Msg.popThread(this,
                        R.string.msg_29,
                        new Runnable() {
                            @Override
                            public void run() {
                                db.execSQL("UPDATE subject SET clicks=0 WHERE clas_id=" + clasId);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < dataList.size(); i++) ((HashMap<String, Object>) adapter.getItem(i)).put("clicks", 0);
                                adapter.notifyDataSetChanged();
                                if (app.mainActivity != null) {
                                    FavoriteFragment favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                                    if (favoriteFragment != null) favoriteFragment.zeroAllHitsByClas(clasId);
                                }
                            }
                        });
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Request 0 returns from AddDataActivity, which leaves a change count and a bit set of add,
     * edit and delete flags in the application object; each combination decides whether the
     * current row is refreshed, removed or followed by a fetch of further rows and which main
     * activity tabs are told. Request 1 returns from the tag selector.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment;
        FavoriteFragment favoriteFragment;
        int tagId;
        switch (requestCode) {
            case 0:
                // Nothing happens unless the screen returned RESULT_OK and reported at least one
                // change.
                if (resultCode == RESULT_OK && app.getListDataActivity_dataTrans() > 0) {
                    switch (app.getListDataActivity_dataFlag()) {
                        case Msg.I_ADD_FLAG:
                            addFlag();
                            if (app.mainActivity != null) {
                                app.mainActivity.updateTagCount();
                                app.mainActivity.updateClasCount(clasId);
                            }
                            break;
                        case Msg.I_EDIT_FLAG:
                            editFlag();
                            // editFlag has already written the new tag id into the map, so it can
                            // be compared with the tag saved before the record was opened.
                            tagId = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition)).get("tag_id").toString());
                            if (tagId != oriTagId && app.mainActivity != null) {
                                fragment = app.mainActivity.getPagerFragment(1);
                                if (fragment != null) ((TagFragment) fragment).tagItemMoved(oriTagId, tagId);
                            }
                            if (isCurrentFavorite) {
                                if (app.mainActivity != null) {
                                    favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                                    if (favoriteFragment != null) favoriteFragment.changeItem(clasId, currentContentId);
                                }
                            }
                            break;
                        // Edit plus add: the opened record is refreshed and rows past the last
                        // loaded one are fetched.
                        case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG:
                            editFlag();
                            addFlag();
                            if (app.mainActivity != null) {
                                app.mainActivity.updateTagCount();
                                app.mainActivity.updateClasCount(clasId);
                            }
                            if (isCurrentFavorite) {
                                if (app.mainActivity != null) {
                                    favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                                    if (favoriteFragment != null) favoriteFragment.changeItem(clasId, currentContentId);
                                }
                            }
                            break;
                        // A delete, alone or with an edit, removes the record from the list and
                        // updates counts for its original tag.
                        case Msg.I_DELETE_FLAG:
                        case Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
                            deleteFlag();
                            if (app.mainActivity != null) {
                                app.mainActivity.updateTagCount(oriTagId);
                                app.mainActivity.updateClasCount(clasId);
                            }
                            if (isCurrentFavorite) {
                                if (app.mainActivity != null) {
                                    favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                                    if (favoriteFragment != null) favoriteFragment.removeItem(clasId, currentContentId);
                                    if (app.mainActivity != null) app.mainActivity.setFavorites();
                                }
                            }
                            break;
                        case Msg.I_ADD_FLAG | Msg.I_DELETE_FLAG:
                        case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
                            deleteFlag();
                            addFlag();
                            if (app.mainActivity != null) {
                                app.mainActivity.updateTagCount();
                                app.mainActivity.updateClasCount(clasId);
                            }
                            if (isCurrentFavorite) {
                                if (app.mainActivity != null) {
                                    favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                                    if (favoriteFragment != null) favoriteFragment.removeItem(clasId, currentContentId);
                                    if (app.mainActivity != null) app.mainActivity.setFavorites();
                                }
                            }
                            break;
                    }
                    // Both values go back to 0 so a later result is not read with these flags.
                    app.setListDataActivity_dataTrans(0);
                    app.setListDataActivity_dataFlag(0);
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    tagId = data.getExtras().getInt("tagId");
                    String tagNm = "x";
                    // The record joins the chosen tag at the end of that tag's order: tsn becomes
                    // the tag's largest tsn plus one, or 1 when the tag has no rows.
                    db.execSQL("UPDATE subject SET tag_id=" + tagId + ",tsn=(SELECT IFNULL(MAX(tsn),0)+1 FROM subject WHERE tag_id=" + tagId + ") WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
                    // Tag id 0 means no tag, which keeps the 'x' name without a lookup.
                    if (tagId > 0) {
                        Cursor cs = db.rawQuery("SELECT tag_nm from tag WHERE tag_id=" + tagId, null);
                        cs.moveToFirst();
                        tagNm = cs.getString(0);
                        cs.close();
                    }
                    ((HashMap<String, Object>) adapter.getItem(currentPosition)).put("tag_id", tagId);
                    ((HashMap<String, Object>) adapter.getItem(currentPosition)).put("tag_nm", tagNm);
                    adapter.notifyDataSetChanged();
                    app.isDBTrans = true;
                    if (app.mainActivity != null) {
                        if (isCurrentFavorite) {
                            fragment = app.mainActivity.getPagerFragment(2);
                            if (fragment != null) ((FavoriteFragment) fragment).changeTag(clasId, currentContentId, tagId, tagNm);
                        }
                        fragment = app.mainActivity.getPagerFragment(1);
                        if (fragment != null) ((TagFragment) fragment).tagItemMoved(oriTagId, tagId);
                    }
                }
                break;
        }
    }

    /**
     * Makes the load thread finish: the outer loop ends on isLoadCompleted and the inner one on
     * loadTimes 0.
     */
    public void endThread() {
        isLoadCompleted = true;
        loadTimes = 0;
        displayTimes = 0;
    }

    @Override
    public void onBackPressed() {
        // An open search is closed first; otherwise every pending Msg.mHandler callback is
        // dropped, queued row additions and refreshes included, and the class id is returned to
        // the caller.
        if (searchFragment.getSearchEnable())
            onSearchFragmentBackTouch();
        else {
            Msg.mHandler.removeCallbacksAndMessages(null);
            setResult(RESULT_OK, this.getIntent().putExtra("clasId", clasId));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the load thread's loops before the activity goes away.
        endThread();
        super.onDestroy();
    }

    /**
     * The activity closes itself when the application reports it is no longer running.
     */
    public void onResume() {
        super.onResume();
        if (app == null || !app.getIsAppRun()) finish();
    }

    /**
     * Clears app.listDataActivity, set in onCreate, before finishing.
     */
    public void finish() {
        app.listDataActivity = null;
        super.finish();
    }

    /* -- 實作SearchFragment.OnFragmentInteractionListener中回調方法 -- */
    @Override
    public void onSearchFragmentEnable(boolean isSearchFragmentEnable) {
    }

    /**
     * Turns search off and asks for the menu to be rebuilt, which resets the search view.
     */
    @Override
    public void onSearchFragmentBackTouch() {
        searchFragment.setSearchEnable(false);
        supportInvalidateOptionsMenu();
    }

    /**
     * The add and reorder actions are hidden while a search runs and shown again when it ends.
     */
    @Override
    public void onSearchStart() {
        setEditActionIconVisible(false);
    }

    @Override
    public void onSearchEnd() {
        setEditActionIconVisible(true);
    }

    @Override
    public int onSearchCallerNo() {
        return Msg.I_MENU_LISTDATA_ACTIVITY;
    }

    /**
     * Applies an edit made from search results. Only a record of this class touches the list,
     * through the same add, edit and delete helpers used after AddDataActivity; tag counts, class
     * counts and the favorites tab are updated for any class.
     */
    @Override
    public void onSearchEditAction(int actionNo, int searchClasId, int searchContentId, int searchOriTagId, int searchNewTagId, int searchSameTagIds, boolean isSearchFavorite) {
        Fragment fragment;
        FavoriteFragment favoriteFragment;
        // The helpers locate the row by currentContentId, so it is set to the searched record
        // first.
        currentContentId = searchContentId;
        switch (actionNo) {
            case Msg.I_ADD_FLAG:
                if (searchClasId == clasId) addFlag();
                if (app.mainActivity != null) {
                    app.mainActivity.updateTagCount();
                    app.mainActivity.updateClasCount(searchClasId);
                }
                break;
            case Msg.I_EDIT_FLAG:
                if (searchClasId == clasId) editFlag();
                if (searchOriTagId != searchNewTagId && app.mainActivity != null) {
                    fragment = app.mainActivity.getPagerFragment(1);
                    if (fragment != null) ((TagFragment) fragment).tagItemMoved(searchOriTagId, searchNewTagId);
                }
                if (isSearchFavorite) {
                    if (app.mainActivity != null) {
                        favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                        if (favoriteFragment != null) favoriteFragment.changeItem(searchClasId, searchContentId);
                    }
                }
                break;
            case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG:
                if (searchClasId == clasId) {
                    editFlag();
                    addFlag();
                }
                if (app.mainActivity != null) {
                    app.mainActivity.updateTagCount();
                    app.mainActivity.updateClasCount(searchClasId);
                }
                if (isSearchFavorite) {
                    if (app.mainActivity != null) {
                        favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                        if (favoriteFragment != null) favoriteFragment.changeItem(searchClasId, searchContentId);
                    }
                }
                break;
            case Msg.I_DELETE_FLAG:
            case Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
                if (searchClasId == clasId) deleteFlag();
                if (app.mainActivity != null) {
                    app.mainActivity.updateTagCount(searchOriTagId);
                    app.mainActivity.updateClasCount(searchClasId);
                }
                if (isSearchFavorite) {
                    if (app.mainActivity != null) {
                        favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                        if (favoriteFragment != null) favoriteFragment.removeItem(searchClasId, searchContentId);
                        if (app.mainActivity != null) app.mainActivity.setFavorites();
                    }
                }
                break;
            case Msg.I_ADD_FLAG | Msg.I_DELETE_FLAG:
            case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
                if (searchClasId == clasId) {
                    deleteFlag();
                    addFlag();
                }
                if (app.mainActivity != null) {
                    app.mainActivity.updateTagCount();
                    app.mainActivity.updateClasCount(searchClasId);
                }
                if (isSearchFavorite) {
                    if (app.mainActivity != null) {
                        favoriteFragment = (FavoriteFragment) app.mainActivity.getPagerFragment(2);
                        if (favoriteFragment != null) favoriteFragment.removeItem(searchClasId, searchContentId);
                        if (app.mainActivity != null) app.mainActivity.setFavorites();
                    }
                }
                break;
        }
    }
}
