/*
 * Base for action-bar screens that locks the app after it has spent a set time in the background.
 * onPause stores the pause time in the shared MyApplication. onResume compares the elapsed time
 * with the timeout chosen in preferences, and when the timeout is exceeded in a pattern login mode
 * it starts the compare screen with the decrypted stored pattern. onActivityResult handles that
 * screen's answer: success clears the lock, while cancel, forgot or failure mark the app finished,
 * so each screen closes as it resumes.
 */
package com.caldafen.passwordhome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.haibison.android.lockpattern.LockPatternActivity;

public class MyActionBarActivity extends ActionBarActivity 
{
	private MyApplication app;
	/**
	 * True while a lock screen is pending; subclasses also set it to keep onResume from starting
	 * another one.
	 */
	protected boolean isInLock = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		app = (MyApplication)getApplication();
	}
		
	@Override
	protected void onPause()
	{
		super.onPause();
		
		app.setActivityPausedTime(System.currentTimeMillis());
		app.increaseActivityPaused();
	}
	
	/**
	 * Maps the stored preference index to a timeout in milliseconds. Index 0 and unknown values
	 * give 0, which disables the lock; for example, index 2 gives 5 * 60 * 1000 = 300000.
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
		
		if(app.getIsFinish())
		{
			finish();
			return;
		}
		
		SharedPreferences sprefFile = app.getSharedPreferences();
		int loginMode = sprefFile.getInt("loginMode", Msg.I_LOGINMODE_DEFAULT);
		long resume = getResumeMillis(sprefFile.getInt("resume", 0));
		
		if(resume <= 0
				|| (loginMode != Msg.I_LOGINMODE_PATTERN
				&& loginMode != Msg.I_LOGINMODE_PASSWORD_PATTERN))
			return;
		
		if(isInLock)
			return;
		
		app.increaseActivityResumed();
		
		// Worked example: with a 300000 ms timeout and a pause 360000 ms ago, 360000 > 300000, so
		// the lock screen starts.
		if (System.currentTimeMillis() - app.getActivityPausedTime() > resume) 
		{	
			String lockPattern = sprefFile.getString("lockPattern", "");
			
			if(lockPattern.equals(""))
				return;
			
			int seedIndex = sprefFile.getInt("seedIndex", Msg.I_SEED_PASSWORD_DEFAULT);
			try
			{
				lockPattern = AESEncryptor.passwordDecrypt(lockPattern, seedIndex);
			}
			catch(Exception e)
			{	
				// If the stored pattern cannot be decrypted, this screen closes and the app is
				// marked finished.
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				finish();
				terminateApp();
				return;
			}
			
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
		// Clearing "pass" and setting the finish flag makes every other screen finish in its own
		// onResume.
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
		
		if(isInLock)
		{
			switch(requestCode)
			{
				case Msg.I_ACTIVITY_PASS:
					switch(resultCode)
					{
						case RESULT_CANCELED: terminateApp(); break;
						case RESULT_OK: 
							// Opening the lock screen paused this activity and updated the paused
							// time; stamping it again here makes the next timeout count from the
							// unlock.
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
