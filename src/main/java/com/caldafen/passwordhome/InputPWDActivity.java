/*
 * Asks for a password, and optionally a lock pattern, before returning to the caller. The expected
 * password and the encoded pattern arrive as the "pwd" and "lockPattern" extras, and the login
 * mode stored in shared preferences decides whether the pattern button works. Every exit returns
 * RESULT_OK with a boolean "result" extra, which is true only after a matching password or
 * pattern, so the caller must check that extra rather than the result code. A successful check
 * also stamps the application's paused time, so the inherited timeout lock does not fire straight
 * away.
 */
package com.caldafen.passwordhome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.haibison.android.lockpattern.LockPatternActivity;

public class InputPWDActivity extends MyActionBarActivity 
{
	private MyApplication app;
	private SharedPreferences sprefFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_pwd);

		app = (MyApplication)getApplication();
		sprefFile = app.getSharedPreferences();
		
		Intent it = getIntent();
		final EditText et_pwd = (EditText)findViewById(R.id.et_inputpwd_pwd);		
		final String pwd = it.getStringExtra("pwd");
		final String lockPattern = it.getStringExtra("lockPattern");
		
		LinearLayout ll_lockPattern = (LinearLayout)findViewById(R.id.ll_inputpwd_lockpattern);
		int loginMode = sprefFile.getInt("loginMode", Msg.I_LOGINMODE_DEFAULT);		
	    // Password mode hides the pattern area. Password-plus-pattern mode wires the button to
	    // start a comparison. Any other mode leaves the area visible but gives the button no
	    // listener.
	    switch(loginMode)
	    {
	    	case Msg.I_LOGINMODE_PASSWORD: ll_lockPattern.setVisibility(View.GONE); break;
	    	case Msg.I_LOGINMODE_PASSWORD_PATTERN: 
	    		ImageButton ibtn_lockPattern = (ImageButton)findViewById(R.id.ibtn_inputpwd_lockpattern);
	    		ibtn_lockPattern.setOnClickListener(new View.OnClickListener() 
	    		{
					public void onClick(View v) 
					{
						// An empty pattern means none is set, so an alert is shown instead of
						// opening the pattern screen.
						if (lockPattern.equals(""))
							Msg.popAlert(InputPWDActivity.this, R.string.msg_06, R.string.msg_111);
						else 
						{
							Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, InputPWDActivity.this, LockPatternActivity.class);  
					        intent.putExtra(LockPatternActivity.EXTRA_PATTERN, lockPattern.toCharArray());  
					        // Request code 0 is the one matched in onActivityResult below.
					        startActivityForResult(intent, 0);
						}					    
					}
				});	    		
	    	break;
	    	    		
	    	default:break;
	    }
		
		Button btn_cancel = (Button)findViewById(R.id.btn_inputpwd_cancel);
		Button btn_ok = (Button)findViewById(R.id.btn_inputpwd_ok);

		btn_cancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onBackPressed();							
			}
		});
		
		btn_ok.setOnClickListener(new View.OnClickListener() 
		{		
			public void onClick(View v)
			{
				// Compares the typed text with the passed password as plain strings; a mismatch
				// keeps the screen open and shows an alert.
				if(et_pwd.getText().toString().equals(pwd))
				{
					Intent it = getIntent();
					it.putExtra("result", true);
					setResult(RESULT_OK, it);
					// Stamping the shared paused time makes the elapsed-time check in the base
					// onResume count from now.
					app.setActivityPausedTime(System.currentTimeMillis());
					isInLock = false;
					finish();
				}					
				else
				{
					Msg.popAlert(InputPWDActivity.this, R.string.msg_06, R.string.msg_11);
				}
			}	
		});
	}
	
	/**
	 * super is not called, so the base class's lock-result handling does not run for this screen;
	 * only request code 0 is handled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		switch(requestCode)
		{
			case 0:
			    if(resultCode == RESULT_OK)
			    {  
			    	Intent it = getIntent();
					it.putExtra("result", true);
					setResult(RESULT_OK, it);
					app.setActivityPausedTime(System.currentTimeMillis());
					isInLock = false;
					finish();			        
			    }  
			    else if(resultCode == LockPatternActivity.RESULT_FAILED)
			    {
			    	// A failed pattern only shows an alert, so the user can retry or type the
			    	// password instead.
			    	Msg.popAlert(this, R.string.msg_06, R.string.msg_112);
			    }  
			    break;
			
			default: break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// This is set after super.onResume, so the base lock check still runs on the first resume,
		// but later resumes of this screen skip it.
		isInLock = true;
	    if(app == null || !app.getIsAppRun())
	    	onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// Cancel, back and the home button all report "result" false under RESULT_OK.
		setResult(RESULT_OK, getIntent().putExtra("result", false));
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.input_pwd, menu);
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
}
