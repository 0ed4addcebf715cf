/*
 * Icon picker that shows every ImageAdapter icon in a four-column grid. It returns the tapped
 * position as the "iconIndex" extra with RESULT_OK, or RESULT_CANCELED on back. That position is
 * the same index that ImageAdapter.getImageID takes to find the drawable.
 */
package com.caldafen.passwordhome;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class IconActivity extends MyActivity
{
  ImageAdapter adapter;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_icon);

    adapter  = new ImageAdapter(this);
    GridView gv_icon = (GridView)findViewById(R.id.gv_icon);
    gv_icon.setNumColumns(4);

    gv_icon.setAdapter(adapter);
    gv_icon.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
      {
        // pos runs from 0 to the adapter's count minus 1, so it is a valid index into the icons
        // array.
        setResult(RESULT_OK, getIntent().putExtra("iconIndex", pos));
        finish();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.icon, menu);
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
  public void onResume()
  {
    super.onResume();

    MyApplication app = (MyApplication)this.getApplication();
    // Closes the picker when the application object is missing or reports it is not running.
    if(app == null || !app.getIsAppRun()){finish();}
  }

  @Override
  public void onBackPressed()
  {
    setResult(RESULT_CANCELED, getIntent());
    finish();
  }
}
