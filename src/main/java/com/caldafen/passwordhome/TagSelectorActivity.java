/*
 * Lets the user pick one tag, or no tag, from a list read page by page from the SQLite tag table,
 * and hands the choice back to the caller as tagId, tagNm and iconIndex extras with RESULT_OK.
 * onCreate wires the buttons and the list, then starts a single background loader thread.
 * Scrolling near the end of the list raises loadTimes and displayTimes together, and the loader
 * then runs listTag once for each request. listTag reads the page after endSN and posts each row
 * to the UI thread, which is the only thread that changes tagList or refreshes the adapter. The
 * current choice is kept in tagId, tagNm and iconIndex, which the view binder and the no-tag
 * button read to mark the selected row.
 */
package com.caldafen.passwordhome;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class TagSelectorActivity extends MyActivity{

    private SQLiteDatabase db;
    private ArrayList<HashMap<String, Object>> tagList = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter adapter;
    private Thread loadThread;
    /**
     * sn of the last row read; the next page only asks for larger sn values, so pages follow sn
     * order without overlap.
     */
    private int endSN = 0;
    /**
     * Set when a page comes back short, when a query throws, or by endThread; it ends the loader
     * loop and switches the footer text.
     */
    private volatile boolean isLoadCompleted =false;
    /**
     * Pending page requests: onScroll raises it, and the loader lowers it after each page.
     */
    private volatile int loadTimes = 0;
    /**
     * Raised together with loadTimes, but lowered on the UI thread only after the adapter has been
     * told about a page; the loader waits until both values match.
     */
    private volatile int displayTimes = 0;

    private TableRow tr_msg;
    private ListView lv_tag;

    //お気に入りアイコン
    private Button btn_notag;
    private TextView tv_footerMsg;

    //現在の選択されているタグ
    private int tagId;
    /**
     * These stay unset until a row or the no-tag button is clicked, so pressing OK at once returns
     * the incoming tagId with a null tagNm and iconIndex 0.
     */
    private String tagNm;
    private int iconIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_selector);

        // When true, onPause closes this screen.
        isLimited = getIntent().getBooleanExtra("isLimited",false);

        db = SQLite.getDB(this);
        // Without a database no listeners are set and no loading starts; only the toast is shown.
        if(db == null) {
            Toast.makeText(TagSelectorActivity.this, R.string.msg_124, Toast.LENGTH_LONG).show();
        }else{
            tr_msg = (TableRow)findViewById(R.id.tr_tagselector_msg);
            btn_notag = (Button)findViewById(R.id.btn_tagselector_notag);

            //現在よばれたときのアイコンを取得
            tagId = getIntent().getIntExtra("tagId",0);
            // A tagId of 0, which is also the default, means no tag and turns the no-tag icon on.
            setNoTag(tagId);
            btn_notag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //お気に入りアイコンクリック時の処理
                    tagId=0;
                    // The no-tag choice returns tagId 0, tagNm "x" and iconIndex 0; the notify
                    // redraws the list so that no row stays red.
                    tagNm="x";
                    iconIndex=0;
                    setNoTag(tagId);
                    adapter.notifyDataSetChanged();
                }
            });

            //OKボタン
            Button btn_ok = (Button)findViewById(R.id.btn_tagselector_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //OKボタン
                    setResult(RESULT_OK,getIntent().putExtra("tagId",tagId)
                                    .putExtra("tagNm",tagNm)
                                    .putExtra("iconIndex",iconIndex)
                    );
                    finish();
                }
            });
            //キャンセルボタン
            Button btn_cancel = (Button)findViewById(R.id.btn_tagselector_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //キャンセルボタン
                    finish();
                }
            });

            //一覧表示
            lv_tag=(ListView)findViewById(R.id.lv_tagselector_data);
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View footerView = inflater.inflate(R.layout.layout_footer, null, false);
            tv_footerMsg = (TextView)footerView.findViewById(R.id.tv_layoutfooter_msg);
            lv_tag.addFooterView(footerView);
            // tagList is handed to the adapter as it is, so rows posted into it appear after
            // notifyDataSetChanged.
            adapter=new SimpleAdapter(
                    this,
                    tagList,
                    R.layout.list_tagselector,
                    new String[]{"icon","tag_nm","tag_id","icon_index"},
                    new int[]{R.id.iv_listtagselector_icon
                            ,R.id.tv_listtagselector_tagnm
                            ,R.id.tv_listtagselector_tagid
                            ,R.id.tv_listtagselector_iconIndex
                    }
            );
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    // Only the tag-id view gets custom binding; returning true skips the adapter's
                    // default binding, and false leaves the other views to it.
                    boolean blnOptions = false;
                    switch(view.getId()){
                        case R.id.tv_listtagselector_tagid:
                            ((TextView) view).setText(R.string.msg_995);
                            // The id text is replaced by a fixed string; its colour marks the
                            // selection, e.g. a row with tag_id 7 turns red while tagId is 7 and
                            // gray otherwise.
                            if(data!=null && Integer.parseInt(data.toString())==tagId){
                                ((TextView) view).setTextColor(getResources().getColor(R.drawable.Red));
                            }else{
                                ((TextView) view).setTextColor(getResources().getColor(R.drawable.Gray81));
                            }
                            blnOptions = true;
                            break;
                    }
                    return blnOptions;
                }
            });
            lv_tag.setAdapter(adapter);
            lv_tag.setOnScrollListener(new AbsListView.OnScrollListener(){
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Near-end test: with 30 rows plus the footer (total 31), first 20 and 8
                    // visible, it fires once 28 + I_LOAD_PADDING reaches 31. Both counters rise
                    // under one lock so the loader sees them equal, and I_LOAD_MAXTIMES caps
                    // pending requests.
                    if(isLoadCompleted ==false && loadTimes <Msg.I_LOAD_MAXTIMES && (firstVisibleItem+visibleItemCount+Msg.I_LOAD_PADDING)>=totalItemCount){
                        synchronized (TagSelectorActivity.this) { displayTimes++; loadTimes++; }
                    }
                    // When the footer is at the bottom of the view, it shows either the all-loaded
                    // text or the loading text.
                    if (firstVisibleItem + visibleItemCount == totalItemCount)
                        footerMsg(isLoadCompleted);
                    }
            });
            lv_tag.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //一覧アイテムクリック時の処理
                    if (position!= tagList.size()) {
                        // tag_id and icon_index are stored as Integer, so toString then parseInt
                        // gets the int back.
                        tagId = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(position)).get("tag_id").toString());
                        tagNm = ((HashMap<String, Object>) adapter.getItem(position)).get("tag_nm").toString();
                        iconIndex = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(position)).get("icon_index").toString());
                        adapter.notifyDataSetChanged();
                        // A tag row's id is taken from tag_id > 0 rows, so this turns the no-tag
                        // icon off.
                        setNoTag(tagId);
                    }
                }

            });
            bootListTag();
        }
    }

    /**
     * お気に入りアイコンの色を変更
     * @param checkInt 0:未選択 未選択
     */
    private void setNoTag(int checkInt){
        // 0 is the no-tag value and shows the checked icon; any other id shows the unchecked one.
        if(checkInt==0){
            btn_notag.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_checka_on), null, null, null);
        }else{
            btn_notag.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_checka_off), null, null, null);
        }
    }
    /**
     * タグ一覧スレッド用
     */
    private void bootListTag() {
        // Keeps to one loader at a time: it does not start without a database or while the
        // previous thread is still alive.
        if(db!=null && (loadThread==null || !loadThread.isAlive())) {
            loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls without sleeping until loading is marked complete.
                    while (!isLoadCompleted) {
                        while (loadTimes > 0) {
                            // The two counts are equal only after the UI thread has shown the
                            // previous page, because loadTimes drops here before displayTimes
                            // drops in the posted runnable.
                            if (loadTimes == displayTimes) {
                                try {
                                    listTag();
                                } catch (Exception e) {
                                    // A failed query ends all loading, and the error text is shown
                                    // in an alert on the UI thread.
                                    isLoadCompleted = true;
                                    Msg.mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Msg.popAlert(TagSelectorActivity.this
                                                    , getString(R.string.msg_103)
                                                    ,getString(R.string.msg_104) + e.getMessage()
                                            );
                                        }
                                    });
                                }
                                // Lowered even after a failure, which balances the increment made
                                // in onScroll.
                                synchronized (TagSelectorActivity.this) { loadTimes--; }
                                Msg.mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        displayTimes--;
                                    }
                                });
                            }
                        }
                    }
                    // tagList is read here off the UI thread; isMsg checks it again on the UI
                    // thread.
                    if(tagList.size()==0){
                        Msg.mHandler.post(new Runnable() {
                            @Override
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
     * タグ一覧用 - フォルダ追加分
     * */
    private void listTag(){
        if(db!=null) {
            // Keyset paging: up to 40 rows with sn after endSN, and tag_id > 0 keeps out 0, the
            // no-tag value. E.g. with endSN 0 the lowest 40 sn are read; if the last sn is 57, the
            // next query asks for sn > 57.
            String SQL = "SELECT tag_id,tag_nm,icon,sn From tag WHERE tag_id>0 AND sn>" + endSN + " ORDER BY sn LIMIT 40";
            Cursor cs = db.rawQuery(SQL, null);
            while (db!=null && cs.moveToNext()) {
                final HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("tag_id", cs.getInt(0));
                map.put("tag_nm", cs.getString(1));
                map.put("icon", ImageAdapter.getImageID(cs.getInt(2)));
                map.put("icon_index", cs.getInt(2));
                endSN= cs.getInt(3);

                // Rows are added only on the UI thread, where the adapter reads tagList.
                Msg.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tagList.add(map);
                    }
                });
            }
            // A page shorter than I_LOAD_RECORDS means no rows are left to read.
            if (cs.getCount()==0 || cs.getCount() < Msg.I_LOAD_RECORDS) isLoadCompleted = true;
            cs.close();
        }
    }

    private void isMsg(){
        // Posting again puts this check after the row additions listTag has already queued, so the
        // size it sees includes them.
        Msg.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The old message is cleared first so that it is never shown twice.
                removeMsg();
                if (tagList.size() == 0 ) {
                    addMsg();
                }
            }
        });
    }

    /**
     * 一覧に表示させるメッセージを表示
     */
    private void addMsg(){
        TextView tv_msg = new TextView(this);
        tv_msg.setText(R.string.text_85);
        tv_msg.setTextColor(getResources().getColor(R.drawable.OrangeRed));
        tr_msg.addView(tv_msg);
    }
    /**
     * 一覧に表示させるメッセージを削除
     */
    private void removeMsg(){
        tr_msg.removeAllViews();
    }

    private void footerMsg(boolean isComp){
        if (isComp) tv_footerMsg.setText(R.string.text_998);
        else tv_footerMsg.setText(R.string.text_21);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tag_selector, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean blnOptions = false;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch(id){
            //ふるいバージョンが戻るボタンようのID
            case android.R.id.home:       //戻る
            case R.id.action_back:
                onBackPressed();
                blnOptions = true;
                break;
        }
        // Items not handled here go to the superclass.
        if(!blnOptions) blnOptions = super.onOptionsItemSelected(item);
        return blnOptions;
    }
    @Override
    public void onBackPressed(){
        // Cancelling returns the caller's intent without selection extras.
        setResult(RESULT_CANCELED,this.getIntent());
        finish();
    }
    public void endThread(){
        // The flag ends the loader's outer loop, and zeroing the counters ends its inner loop.
        isLoadCompleted = true;
        loadTimes = 0;
        displayTimes = 0;
    }

    @Override
    public void onResume(){
        super.onResume();
        //アプリがメモリ上にいなければ終了する
        MyApplication app = (MyApplication)getApplication();
        // Closes the screen when the application object is missing or reports it is not running.
        if(app == null || !app.getIsAppRun()) finish();
    }
    @Override
    protected void onPause(){
        super.onPause();
        //制限モードのときは画面を離れたら終了する
        if(isLimited){
            finish();
        }
    }
    @Override
    protected void onDestroy() {
        //スレッドをとめる
        endThread();
        super.onDestroy();
    }
}
