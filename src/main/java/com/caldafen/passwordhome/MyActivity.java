/*
 * Plain Activity counterpart of the action-bar base, with the same background timeout lock.
 * onPause records the pause time, and onResume starts the pattern compare screen once the
 * configured timeout has passed in a pattern login mode. onActivityResult then clears the lock or
 * marks the app finished. Setting isLimited turns all of this off: app is never fetched, and
 * pauses, resumes and lock results are ignored.
 */
package com.caldafen.passwordhome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.haibison.android.lockpattern.LockPatternActivity;

public class MyActivity extends Activity 
{
	private MyApplication app;
	protected boolean isInLock = false;
	/**
	 * Read in onCreate, so a subclass must set it before super.onCreate runs and must not clear it
	 * later, because app stays null when it was true there.
	 */
	protected boolean isLimited = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if(!isLimited)
			app = (MyApplication)getApplication();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if(!isLimited)
		{
			app.setActivityPausedTime(System.currentTimeMillis());
			app.increaseActivityPaused();
		}
	}
	
	/**
	 * Indexes 0 to 6 map to 0, 3, 5, 10, 30, 60 and 180 minutes in milliseconds; other values give
	 * 0, which disables the lock.
	 */
	private long getResumeMillis(int resume)
	{
		switch(resume)
		{
			case 0: return 0;
			case 1: return 3 * 60 * 1000L;
			case 2: return 5 * 60 * 1000L;
			case 3: return 10 * 60 * 1000L;
			case 4: return 30 * 60 * 1000L;
			case 5: return 60 * 60 * 1000L;
			case 6: return 3 * 60 * 60 * 1000L;
			default: return 0;
		}
	}
	
	/**
	 * 在此之前，必须需要确定程序是否终结，如果已终结，则要finish()。
	 */
	@Override
	protected void onResume()
	{	
		super.onResume();
		
		if(isLimited)
			return;
		
		// The flag is set by a failed unlock, and finishing here passes the close on to each
		// screen as it resumes.
		if(app.getIsFinish())
		{
			finish();
			return;
		}
		
		SharedPreferences sprefFile = app.getSharedPreferences();
		int loginMode = sprefFile.getInt("loginMode", Msg.I_LOGINMODE_DEFAULT);
		long resume = getResumeMillis(sprefFile.getInt("resume", 0));
		
		// The lock applies only when a timeout is set and the login mode includes a pattern.
		if(resume <= 0
				|| (loginMode != Msg.I_LOGINMODE_PATTERN
				&& loginMode != Msg.I_LOGINMODE_PASSWORD_PATTERN))
			return;
		
		if(isInLock)
			return;
		
		app.increaseActivityResumed();
		
		if (System.currentTimeMillis() - app.getActivityPausedTime() > resume) 
		{	
			String lockPattern = sprefFile.getString("lockPattern", "");
			
			// Without a stored pattern there is nothing to compare against, so no lock is shown.
			if(lockPattern.equals(""))
				return;
			
			int seedIndex = sprefFile.getInt("seedIndex", Msg.I_SEED_PASSWORD_DEFAULT);
			try
			{
				lockPattern = AESEncryptor.passwordDecrypt(lockPattern, seedIndex);
			}
			catch(Exception e)
			{	
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				finish();
				terminateApp();
				return;
			}
			
			// Set before launching, so a resume while the compare screen is up does not start a
			// second one.
			isInLock = true;
			Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);  
	        intent.putExtra(LockPatternActivity.EXTRA_PATTERN, lockPattern.toCharArray());  
	        startActivityForResult(intent, Msg.I_ACTIVITY_PASS);
		} 
	}
	
	private void terminateApp()
	{
		SharedPreferences sprefFile = app.getSharedPreferences();
		SharedPreferences.Editor editor = sprefFile.edit();
		editor.putBoolean("pass", false);
		editor.commit();
		app.setIsFinish(true);
	}
		
	@Override
	public void finish()
	{
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(isLimited)
			return;
		
		if(isInLock)
		{
			switch(requestCode)
			{
				case Msg.I_ACTIVITY_PASS:
					switch(resultCode)
					{
						// Cancelling, forgetting or failing the pattern all end the session
						// through terminateApp.
						case RESULT_CANCELED: terminateApp(); break;
						case RESULT_OK: 
							app.setActivityPausedTime(System.currentTimeMillis());
						    isInLock = false;
						break;
						case LockPatternActivity.RESULT_FORGOT_PATTERN: terminateApp(); break;
						case LockPatternActivity.RESULT_FAILED: 
							Toast.makeText(this, R.string.msg_113, Toast.LENGTH_SHORT).show();
							terminateApp();
						break;
						default:break;
					}
				break;
				
				default:break;
			}
		}
	}
}
