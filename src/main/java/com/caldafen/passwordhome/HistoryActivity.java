/*
 * Lists recently used subject entries, newest first. Tapping one hands its class, content and tag
 * ids and favorite flag to app.mainActivity.editData, then closes the screen. One background query
 * reads the whole list. Each row is posted to the main thread, where it is added to historyList
 * and the adapter is refreshed. When no rows come back, a message is shown in tr_msg instead.
 */
package com.caldafen.passwordhome;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryActivity extends MyActivity
{
  private SQLiteDatabase db;
  private ListView       lv_history;
  private Thread         loadThread;
  private MyApplication  app;

  private TableRow                           tr_msg;
  private TextView                           tv_footerMsg;
  private ArrayList<HashMap<String, Object>> historyList   = new ArrayList<HashMap<String, Object>>();
  private SimpleAdapter                      adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_history);

    app = (MyApplication)this.getApplication();
    db  = SQLite.getDB(this);
    if(db == null)
    {
      Toast.makeText(this, R.string.msg_124, Toast.LENGTH_LONG).show();
    }
    else
    {
      tr_msg      = (TableRow)findViewById(R.id.tr_history_msg);
      lv_history  = (ListView)findViewById(R.id.lv_history_data);

      //フッター
      LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
      View           view     = inflater.inflate(R.layout.layout_footer, null, false);
      tv_footerMsg            = (TextView)view.findViewById(R.id.tv_layoutfooter_msg);
      // The whole list comes from one query, so the footer shows the end text from the start.
      footerMsg();
      lv_history.addFooterView(view);

      adapter = new SimpleAdapter(this,
                                  historyList,
                                  R.layout.list_history,
                                  new String[]{"clas_id", "content_id", "tag_id", "favorite", "datavalue"},
                                  new int   []{R.id.tv_listhistory_clasid, R.id.tv_listhistory_contentid, R.id.tv_listhistory_tagid,R.id.tv_listhistory_favorite, R.id.tv_listhistory_datavalue}
                                 );

      lv_history.setAdapter(adapter);
      //リストクリック
      lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          // Skips the footer row, which sits at position historyList.size().
          if(position != historyList.size())
          {
            int     clasId      = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(position)).get("clas_id").toString());
            int     contentId   = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(position)).get("content_id").toString());
            int     tagId       = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(position)).get("tag_id").toString());
            // favorite was stored as a Boolean, so its "true" or "false" text parses back.
            boolean isFavorite  = Boolean.parseBoolean(((HashMap<String, Object>)adapter.getItem(position)).get("favorite").toString());

            // The row's ids go to the main screen's editData, and this screen then closes.
            app.mainActivity.editData(clasId,contentId,tagId,isFavorite);

            finish();
          }
        }
      });

      listHistory();
    }
  }

  //リストボックスの項目を取得
  private void listHistory()
  {
    // At most one loader thread runs at a time.
    if(db != null && (loadThread == null || !loadThread.isAlive()))
    {
      loadThread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          // The row limit grows with the app's history setting: getHistory() of 2 with a page size
          // of 10 would allow 30 rows.
          int    hist          = (app.getHistory() + 1) * Msg.I_LOAD_HISTORY_PAGESIZE;
          // The inner query keeps subjects with a history value, joins their class's field with
          // sn=1, orders by history descending and applies the limit; a null favorite becomes 0.
          // The outer left join fetches that field's value from contents, leaving datavalue null
          // when there is none.
          Cursor cs            = db.rawQuery("SELECT t1.password,t1.clas_id,t1.content_id,t1.tag_id,t1.favorite,t1.history,datavalue FROM (SELECT password,subject.clas_id,subject.content_id,tag_id,IFNULL(favorite,0) AS favorite,field_id,history FROM subject LEFT JOIN clas_field ON subject.clas_id=clas_field.clas_id WHERE history IS NOT NULL AND clas_field.sn=1 ORDER BY history DESC LIMIT " + hist + ")t1 LEFT JOIN contents ON t1.clas_id=contents.clas_id AND t1.content_id=contents.content_id AND t1.field_id=contents.field_id", null);
          String newValue      = getResources().getString(R.string.text_16);
          while(cs.moveToNext())
          {
            final HashMap<String, Object> map       = new HashMap<String, Object>();
            String                        dataValue = null;
            // When the password column is 0, the first field's value is shown, or text_16 if that
            // value is null; otherwise text_18 is shown in its place.
            if(cs.getInt(0) == 0)
            {
              dataValue = cs.getString(6);
              if(dataValue == null){dataValue = newValue;}
            }
            else
            {
              dataValue = getResources().getString(R.string.text_18);
            }
            map.put("clas_id",    cs.getInt(1));
            map.put("content_id", cs.getInt(2));
            map.put("tag_id",     cs.getInt(3));
            map.put("favorite",   cs.getInt(4) == 0?false:true);
            map.put("datavalue",  dataValue);

            // Each row is added and the adapter refreshed on the main thread, where the adapter
            // reads historyList.
            Msg.mHandler.post(new Runnable(){@Override public void run(){historyList.add(map);adapter.notifyDataSetChanged();}});
          }
          cs.close();
          // This check runs on the worker before posted adds may have been applied, so isMsg
          // checks again on the main thread.
          if(historyList.size() == 0)
          {
            Msg.mHandler.post(new Runnable(){@Override public void run(){isMsg();}});
          }
          else
          {
            Msg.mHandler.post(new Runnable(){@Override public void run(){adapter.notifyDataSetChanged();}});
          }
        }
      });
      loadThread.start();
    }
  }

  private void isMsg()
  {
    // Refreshes the adapter, clears any old message and shows text_110 only if the list is still
    // empty.
    Msg.mHandler.post(new Runnable(){@Override public void run()
    {
      adapter.notifyDataSetChanged();
      removeMsg();
      if(historyList.size() == 0){addMsg();}
    }});
  }

  //メッセージを追加
  private void addMsg()
  {
    final TextView tv_msg = new TextView(this);
    tv_msg.setText(R.string.text_110);
    tv_msg.setTextColor(getResources().getColor(R.drawable.OrangeRed));
    tr_msg.addView(tv_msg);
  }

  //メッセージをクリア
  private void removeMsg()
  {
    tr_msg.removeAllViews();
  }

  //フッターのメッセージ
  private void footerMsg()
  {
    tv_footerMsg.setText(R.string.text_998);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.history, menu);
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
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed()
  {
    finish();
  }

  @Override
  protected void onDestroy()
  {
    //thread停止
    if(loadThread != null)
    {
      // Interrupts the loader thread and drops the reference, so a later listHistory call would
      // start a new thread.
      loadThread.interrupt();
      loadThread = null;
    }
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    MyApplication app = (MyApplication)this.getApplication();
    if(app == null || !app.getIsAppRun()){finish();}
  }
}
