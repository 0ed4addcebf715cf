/*
 * Shows a read-only preview of a CSV file as a table. onCreate joins the "filePath" and "fileName"
 * extras into a File. parseFile reads the header plus up to 30 records into a list whose first
 * entry is the header, and listToTable turns that list into rows, doing nothing when parsing
 * returned null. Leaving through back or the menu always reports RESULT_OK, and the timeout lock
 * comes from MyActionBarActivity.
 */
package com.caldafen.passwordhome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

public class ImportViewActivity extends MyActionBarActivity 
{
	/**
	 * Receives one title row followed by one row per previewed record.
	 */
	private TableLayout tl_file;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_view);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		tl_file = (TableLayout)findViewById(R.id.tl_importview_file);
		
		Intent it = getIntent();
		String filePath = it.getStringExtra("filePath");
		String fileName = it.getStringExtra("fileName");
		
		TextView tv_fileName = (TextView)findViewById(R.id.tv_importview_filename);
		tv_fileName.setText(fileName + getString(R.string.text_57));
		File file = new File(filePath + File.separator + fileName);
		List<String[]> contentList = parseFile(file);
		listToTable(contentList);
	}

	/**
	 * Row 0 of the list is the header, and its length fixes the column count for every row, so
	 * extra fields in a longer record are not shown.
	 */
	private void listToTable(List<String[]> list)
	{
		if(list == null)
			return;
		TableRow tr = new TableRow(this);
		tl_file.addView(tr);
		// All cells share one layout object; the margins of 1 on the top and right leave thin gaps
		// between cells.
		TableRow.LayoutParams textLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.MATCH_PARENT);
		textLayout.setMargins(0, 1, 1, 0);
		for (int i = 0; i < list.get(0).length; i++) 
		{
			TextView tv = new TextView(this);
			tv.setLayoutParams(textLayout);
			tv.setText(list.get(0)[i]);
			tv.setTextColor(getResources().getColor(R.drawable.Black));
			tv.setBackgroundResource(R.drawable.bg_celltitle);
			tv.setPadding(2, 2, 2, 2);					
			tr.addView(tv);
		}
		for (int i = 1; i < list.size(); i++) 
		{
			TableRow trDetail = new TableRow(this);
			tl_file.addView(trDetail);
			for (int j = 0; j < list.get(0).length; j++) 
			{
				TextView tv = new TextView(this);
				tv.setLayoutParams(textLayout);
				tv.setText(list.get(i)[j]);
				tv.setTextColor(getResources().getColor(R.drawable.Black));
				tv.setBackgroundResource(R.drawable.bg_cellcontent);
				tv.setPadding(2, 2, 2, 2);
				trDetail.addView(tv);
			}
		}
	}
	
	private List<String[]> parseFile(File file)
	{
		ICsvListReader listReader = null;
		String[] header = null;
		List<String[]> contentList = new ArrayList<String[]>();
		try 
		{
			listReader = new CsvListReader(new FileReader(file), CsvPreference.STANDARD_PREFERENCE);
			// Passing true consumes the first line as the header, so the read() calls that follow
			// return only data records.
			header = listReader.getHeader(true);
			if(header == null || header.length <= 0)
			{
				Msg.popAlert(this, R.string.msg_76);
				return null;
			}
			else
			{
				// only a preview: at most 30 data rows are read
				int max = 30;
				List<String> fields = null;
				while ((fields = listReader.read()) != null && max > 0)
				{
					// Because the array is sized to the header width, a record with fewer fields
					// gets null in its missing cells, while a longer record yields a larger array.
					contentList.add(fields.toArray(new String[header.length]));
					max--;
				}
				// The header is inserted at index 0 after the records are read, so listToTable can
				// treat the first entry as titles.
				contentList.add(0, header);
			}
		}
		
		catch (Exception e) 
		{
			// Any open or parse error shows its message and returns null, which listToTable treats
			// as nothing to show.
			Msg.popFeedback(this, e.getMessage());
			return null;
		}
		finally
		{
			if(listReader != null)
				try 
				{
					listReader.close();
				} 
				catch (Exception e) 
				{
					Msg.popFeedback(this, e.getMessage());
				}
		}
		return contentList;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.import_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		    case android.R.id.home:
			case R.id.action_back:
				onBackPressed();
			    return true;
		    default:
		    	return(super.onOptionsItemSelected(item));
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		MyApplication mapp = (MyApplication)getApplication();		
		
	    // Closes the preview when the application reports it is no longer running.
	    if(mapp == null || !mapp.getIsAppRun())
	    	finish();
	}

	@Override
	public void onBackPressed()
	{
		// RESULT_OK is returned however the preview is left, so the caller learns nothing from the
		// result code.
		setResult(RESULT_OK);
		finish();
	}
}
