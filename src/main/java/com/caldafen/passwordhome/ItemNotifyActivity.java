/*
 * Shows a message passed in the "notifyMessage" extra and offers four actions on it: close, cancel
 * the item notification and close, send the text by e-mail, or copy it to the clipboard. Send and
 * copy both close the screen afterwards. The class extends plain Activity, so the timeout lock of
 * the two base activities does not apply here.
 */
package com.caldafen.passwordhome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ItemNotifyActivity extends Activity
{
	private MyApplication app;	
	private Bundle bundle;
	/**
	 * Holds the message text that both the send and the copy handlers use.
	 */
	private String msg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_notify);
		
		app = (MyApplication)getApplication(); 
		// getExtras() is used without a check, so the starting intent must carry extras.
		bundle = getIntent().getExtras();
		
		msg = bundle.getString("notifyMessage");		
		TextView tv_msg = (TextView)findViewById(R.id.tv_itemnotify_msg);
		tv_msg.setText(msg);
		setTitle(R.string.title_15);
		
		Button btn_ok = (Button)findViewById(R.id.btn_itemnotify_ok);
		Button btn_cancel = (Button)findViewById(R.id.btn_itemnotify_cancel);
		Button btn_send = (Button)findViewById(R.id.btn_itemnotify_send);
		Button btn_copy = (Button)findViewById(R.id.btn_itemnotify_copy);
		
		btn_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike OK, this also removes the item notification through Msg before closing.
				Msg.cancelItemNotification(app);
				finish();
			}
		});
		
		btn_send.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try 
				{
					Intent intent = new Intent();  
			        // ACTION_SENDTO with a bare "mailto:" URI limits the choice to e-mail apps and
			        // leaves the recipient empty; only the subject and the body are filled in.
			        intent.setAction(Intent.ACTION_SENDTO);  
			        intent.setData(Uri.parse("mailto:")); 			      					        					        
			        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_96));
			        intent.putExtra(Intent.EXTRA_TEXT, msg);  
			        startActivity(intent);
				}
				catch(Exception e)
				{
					Msg.popFeedback(ItemNotifyActivity.this, e.getMessage());
				}
				finally
				{
					// Because this runs in finally, the screen closes whether or not an app could
					// handle the send.
					finish();
				}
			}
		});
		
		btn_copy.setOnClickListener(new View.OnClickListener() 
		{
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) 
			{
				// From API 14 the content ClipboardManager with a labelled ClipData is used; older
				// versions fall back to the text clipboard.
				if (Build.VERSION.SDK_INT >= 14)
				{
					ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);  
		            ClipData clip = ClipData.newPlainText(getString(R.string.app_name), msg);
		            clipboard.setPrimaryClip(clip);
				}	
		        else 
		        {
		            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		            clipboard.setText(msg);
		        } 
		        Toast.makeText(ItemNotifyActivity.this, getResources().getString(R.string.msg_89), Toast.LENGTH_SHORT).show(); 
		        finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.item_notify, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}
}
