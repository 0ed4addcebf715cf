/*
 * Lets the user pick a row from the clas table and returns its clas_id to the caller as the
 * "clasId" extra, or RESULT_CANCELED on back. A background thread reads rows 40 at a time in sn
 * order. The list's scroll listener asks for each page through two counters it shares with that
 * thread. Each request raises loadTimes and displayTimes. The thread runs one query per request
 * and lowers loadTimes, and a main-thread runnable lowers displayTimes after refreshing the
 * adapter. Rows reach clasList only through runnables posted to Msg.mHandler.
 */
package com.caldafen.passwordhome;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ClasSelectorActivity extends MyActivity
{
  private SQLiteDatabase db;
  private ListView       lv_clas;
  private Thread         loadThread;
  private TableRow       tr_msg;
  private TextView       tv_footerMsg;
  private SimpleAdapter  adapter;

  private ArrayList<HashMap<String, Object>> clasList = new ArrayList<HashMap<String, Object>>();
  /**
   * Highest sn read so far; each query asks only for rows above it, so pages follow on without
   * offsets.
   */
  private int               endSN            = 0;
  /**
   * Set once a short page is read, a query fails or endThread runs; it ends the worker and stops
   * further page requests.
   */
  private volatile boolean  isLoadCompleted  = false;
  /**
   * Pending page requests, raised by onScroll and lowered by the worker after each query.
   */
  private volatile int      loadTimes        = 0;
  /**
   * Rises with loadTimes but is lowered only on the main thread after the adapter refresh, so the
   * two are equal only when no refresh is pending.
   */
  private volatile int      displayTimes     = 0;
  /**
   * Placed right after WHERE: in limited mode the query reads "WHERE clas_type=1 AND  clas_id>0
   * ...", otherwise "WHERE clas_id>0 ...".
   */
  private String            whereSQL         = "";

  @SuppressLint("InflateParams")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_clas_selector);

    isLimited = getIntent().getBooleanExtra("isLimited", false);
    db        = SQLite.getDB(this);
    // Without a database no listeners are set and no load starts, so the screen stays empty after
    // the toast.
    if(db == null)
    {
      Toast.makeText(this, R.string.msg_124, Toast.LENGTH_LONG).show();
    }
    else
    {
      if(isLimited){whereSQL = " clas_type=1 AND ";}
      tr_msg = (TableRow)findViewById(R.id.tr_classelector_msg);
      lv_clas = (ListView)findViewById(R.id.lv_classelector_data);

      //フッター
      LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
      View view               = inflater.inflate(R.layout.layout_footer, null, false);
      tv_footerMsg            = (TextView)view.findViewById(R.id.tv_layoutfooter_msg);
      // The footer takes the last list position, index clasList.size(), which the click handler
      // skips.
      lv_clas.addFooterView(view);

      adapter = new SimpleAdapter(this,
                                  clasList,
                                  R.layout.list_classelector,
                                  new String[]{"icon",     "clas_nm",                  "clas_id",                       },
                                  new int   []{R.id.iv_listclasselector_icon, R.id.tv_listclasselector_clasnm, R.id.tv_listclasselector_clasid, }
                                 );

      lv_clas.setAdapter(adapter);

      //スクロールイベント
      lv_clas.setOnScrollListener(new AbsListView.OnScrollListener()
      {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState){}

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
          // With an empty list, 0 + 0 + padding >= 0 holds, so the first page is requested as soon
          // as onScroll runs. Later pages are requested when the visible end comes within
          // I_LOAD_PADDING rows of the total. Fewer than I_LOAD_MAXTIMES requests may be pending
          // when a new one is added.
          if(
              !isLoadCompleted                                    //全件読込が完了していない場合
           && loadTimes < Msg.I_LOAD_MAXTIMES                     //次の読込が5回以内の場合
           && firstVisibleItem + visibleItemCount + Msg.I_LOAD_PADDING >= totalItemCount  //アイテムの最後から20件先に達した場合
            )
          {
            // Both counters rise together under the activity lock, which the worker also takes
            // when lowering loadTimes.
            synchronized(ClasSelectorActivity.this){displayTimes++;loadTimes++;}
          }

          //最後までスクロールされたとき
          if(firstVisibleItem + visibleItemCount == totalItemCount)
          {
            // Once the footer is in view it shows whether more rows remain.
            footerMsg(isLoadCompleted);
          }
        }
      });

      //リストクリック
      lv_clas.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          if(position != clasList.size())
          {
            // clas_id was stored as an Integer by listClas, so its text parses back to the same
            // number.
            Integer clasId = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(position)).get("clas_id").toString());

            setResult(RESULT_OK, getIntent().putExtra("clasId", clasId.intValue()));

            finish();
          }
        }
      });

      // Starts the worker, which does nothing until onScroll adds a request.
      bootListClas();
    }
  }

  //リストボックスの項目を取得
  private void bootListClas()
  {
    // At most one worker runs at a time.
    if(db != null && (loadThread == null || !loadThread.isAlive()))
    {
      loadThread = new Thread(new Runnable(){@Override public void run()
      {
        //全件読込が完了するまで処理を行う
        while(!isLoadCompleted)
        {
          //読込回数が0より大の場合
          while(loadTimes > 0)
          {
            //読込回数と表示回数が一致する場合、アダプターの更新処理を行う
            if(loadTimes == displayTimes)
            {
              // Queries only while loadTimes equals displayTimes, that is, once the previous
              // page's refresh has run on the main thread.
              try
              {
                listClas();
              }
              catch(Exception e)
              {
                //エラー発生後は処理を終了する
                isLoadCompleted = true;
                Msg.mHandler.post(new Runnable(){@Override public void run()
                {
                  Msg.popAlert(ClasSelectorActivity.this, getString(R.string.msg_103), getString(R.string.msg_104) + e.getMessage());
                }});
              }
              // After this decrement displayTimes stays one higher until the posted runnable below
              // runs, which holds back the next query.
              synchronized(ClasSelectorActivity.this){loadTimes--;}
              Msg.mHandler.post(new Runnable(){@Override public void run(){adapter.notifyDataSetChanged();displayTimes--;}});
            }
          }
        }
        // If no rows arrived by the time loading ends, the empty message is shown via isMsg.
        if(clasList.size() == 0)
        {
          Msg.mHandler.post(new Runnable(){@Override public void run(){isMsg();}});
        }
      }});
      loadThread.start();
    }
  }

  //属性を取得
  private void listClas()
  {
    if(db != null)
    {
      // whereSQL and endSN are joined into the SQL, and only rows with clas_id above 0 are read. A
      // page shorter than I_LOAD_RECORDS rows marks loading complete.
      Cursor cs = db.rawQuery("SELECT clas_id,clas_nm,icon,sn From clas WHERE" + whereSQL + " clas_id>0 AND sn>" + endSN + " ORDER BY sn LIMIT 40", null);

      while (db != null && cs.moveToNext())
      {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("clas_id",  cs.getInt(0));
        map.put("clas_nm",  cs.getString(1));
        map.put("icon",     ImageAdapter.getImageID(cs.getInt(2)));
        // Rows arrive in sn order, so the last one sets the next start; a page ending at sn 57
        // makes the next query use sn>57.
        endSN = cs.getInt(3);//検索語の最後のSNを格納

        // The row is added on the main thread, where the adapter reads clasList.
        Msg.mHandler.post(new Runnable(){@Override public void run(){clasList.add(map);}});
      }

      //最終レコードの場合、処理を中断する
      if(cs.getCount() == 0 || cs.getCount() < Msg.I_LOAD_RECORDS){isLoadCompleted = true;}

      cs.close();
    }
  }

  /**
   * Rechecks on the main thread, after every posted add has been applied, and replaces any old
   * message with the empty text only if no rows arrived.
   */
  private void isMsg()
  {
    Msg.mHandler.post(new Runnable(){@Override public void run()
    {
      removeMsg();
      if(clasList.size() == 0){addMsg();}
    }});
  }

  //メッセージを追加
  private void addMsg()
  {
    final TextView tv_msg = new TextView(this);
    // Limited mode has its own empty text because it lists only clas_type=1 rows.
    if(!isLimited)
    {
      tv_msg.setText(R.string.text_19);
    }
    else
    {
      tv_msg.setText(R.string.text_109);
    }
    tv_msg.setTextColor(getResources().getColor(R.drawable.OrangeRed));
    tr_msg.addView(tv_msg);
  }

  //メッセージをクリア
  private void removeMsg()
  {
    tr_msg.removeAllViews();
  }

  //フッターのメッセージ
  private void footerMsg(boolean isComplete)
  {
    if(isComplete)
    {
      tv_footerMsg.setText(R.string.text_998);
    }
    else
    {
      tv_footerMsg.setText(R.string.text_21);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.clas_selector, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      //戻るボタン
      case android.R.id.home:
      //項目選択
      case R.id.action_back:
        // The home arrow and the back action both return RESULT_CANCELED through onBackPressed.
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed()
  {
    //データなし
    setResult(RESULT_CANCELED, getIntent());
    finish();
  }

  /**
   * Setting isLoadCompleted and zeroing both counters lets the worker leave its inner and outer
   * loops.
   */
  public void endThread()
  {
    isLoadCompleted = true;
    loadTimes       = 0;
    displayTimes    = 0;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    final MyApplication app = (MyApplication)this.getApplication();
    // Closes the picker when the application object is missing or reports it is not running.
    if(app == null || !app.getIsAppRun()){finish();}
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // In limited mode the picker finishes whenever it leaves the foreground.
    if(isLimited)
    {
      finish();
    }
  }

  @Override
  protected void onDestroy()
  {
    endThread();

    super.onDestroy();
  }
}
