/*
 * Help screen that shows the app's version name and build code. One button opens the app's store
 * page, and another opens the link held in the help_moremsg string. The action bar shows an up
 * arrow; it and the back action both just finish the screen. onResume also finishes it when the
 * application reports it is not running.
 */
package com.caldafen.passwordhome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class HelpActivity extends MyActionBarActivity
{
  private MyApplication app;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);

    app = (MyApplication)this.getApplication();
    ActionBar actionBar = getSupportActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    // アイコンにActionBar.DISPLAY_HOME_AS_UPフラグを追加
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);

    final Button btn_rate = (Button)findViewById(R.id.btn_help_rate);
    final ImageButton ibtn_more = (ImageButton)findViewById(R.id.ibtn_help_more);
    final TextView tv_version = (TextView)findViewById(R.id.tv_help_versionmsg);
    // Joins version name and code, e.g. name "2.1" and code 7 give "2.1 - (Build:7)".
    tv_version.setText(app.getCurrentVersionName() + " - (Build:" + app.getCurrentVersionCode() + ")");

    btn_rate.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // If starting the store page throws, the exception's message is shown through
        // Msg.popFeedback instead.
        try
        {
          //Google Playに遷移
          startActivity(app.getGoogleAppPage());
        }
        catch(Exception e)
        {
          //エラーが発生した場合は、エラーメッセージを表示する
          Msg.popFeedback(HelpActivity.this, e.getMessage());
        }
      }
    });

    ibtn_more.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The link comes from a string resource and is opened with an ACTION_VIEW intent.
        final String URL = getString(R.string.help_moremsg);
        final Intent  i   = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(URL));
        startActivity(i);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.help, menu);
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
  public void onResume()
  {
    super.onResume();

    MyApplication app = (MyApplication)this.getApplication();
    if(app == null || !app.getIsAppRun()){finish();}
  }
}
