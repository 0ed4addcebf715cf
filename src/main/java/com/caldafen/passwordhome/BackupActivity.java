/*
 * Copies the app's SQLite database to and from one fixed backup file under the app's external data
 * directory, rebuilds an empty database while keeping a chosen set of preference values, and shows
 * the Dropbox sync state with its timestamps and sizes. onCreate wires each button. Copy work runs
 * off the UI thread through Msg.runThread or Msg.popThread, and screen updates are posted back
 * through Msg.mHandler. Flags on the shared application object (isRestoring, isDBTrans, the
 * restart flag, limitedTime, the Dropbox sync flag) tie restore and rebuild to the restart and
 * app-exit logic in onBackPressed. A poller thread started by dropboxSynButtonListener keeps the
 * Dropbox buttons disabled while a sync runs, and onDestroy stops it by clearing threadSyn.
 */
package com.caldafen.passwordhome;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class BackupActivity extends MyActionBarActivity {
	private MyApplication app;
	private SharedPreferences sprefFile;
	
	
	private ImageView iv_useDropbox, iv_linkDropbox;
	private TextView tv_linkDropbox, tv_dbDateMsg, tv_dropboxCompletedTimeMsg, tv_sdcardCompletedTimeMsg, tv_dropboxStartingTimeMsg;
	private TextView tv_dbSizeMsg, tv_sdcarddbsizemsg, tv_sdcardPosMsg, tv_dropboxDbSizeMsg;
	private Button btn_toDropbox, btn_fromDropbox, btn_toLocal, btn_fromLocal, btn_rebuilt, btn_cancelDropbox, btn_limitedTime;
	private Spinner spn_limitedTime;
	
	private ProgressDialog restoreDialog;			// 提示訊息
	private boolean isRestoreCancel;				// 是否取消還原
	private int restoreStage;
	private int restoreStatus;
	private String restoreMsg;
	/**
	 * Read by the poller thread and written on the UI thread, so it is volatile. True while a
	 * poller is alive, which stops a second one from starting, and cleared by onDestroy to end it.
	 */
	private volatile boolean threadSyn = false;
	
	/**
	 * True between onResume and onPause. While false, restore errors also raise a notification,
	 * and a restart ends the main activity as well.
	 */
	private boolean isFront;
	private File dbxCacheFile;
	
	private boolean dbxIsUse, dbxIsLink;
	private String dbxPathName;
	private String sdcardDataPath;
	/**
	 * Single backup slot at <sdcardDataPath>/bak/pm.bak. Each local backup overwrites it, and the
	 * size, time and path shown on screen are read from it.
	 */
	private File bakFile;
	private String bakFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup);
		app = (MyApplication) getApplication();
		app.setBackupActivityContext(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);//決定是否顯示ActionBar的Title
		
		sdcardDataPath = FileUtils.getSdcardDataPath(app);
		// The button handlers test sdcardDataPath for null before they touch this file, so a
		// missing external path stops them with an alert.
		bakFilePath = sdcardDataPath + File.separator + "bak" + File.separator + "pm.bak";
		bakFile = new File(bakFilePath);
		
		// Clears the sync flag when the application has no Dropbox sync listener, so the check
		// further down finds no sync in progress and does not start the poller.
		if(!app.isDropboxSynListener) app.setDropboxSyn(false);
		
		dbxIsLink = false;
		sprefFile = app.getSharedPreferences();
		btn_toDropbox = (Button) findViewById(R.id.btn_backup_todropbox);
		btn_fromDropbox = (Button) findViewById(R.id.btn_backup_fromdropbox);
		btn_toLocal = (Button) findViewById(R.id.btn_backup_tolocal);
		btn_fromLocal = (Button) findViewById(R.id.btn_backup_fromlocal);
		btn_rebuilt = (Button) findViewById(R.id.btn_backup_rebuilt);
		btn_cancelDropbox = (Button) findViewById(R.id.btn_backup_canceldropbox);
		spn_limitedTime = (Spinner) findViewById(R.id.spn_backup_limitedtime);
		btn_limitedTime = (Button) findViewById(R.id.btn_backup_limitedtime);
		// The spinner index comes from app.limitedTime, and the button mirrors the selected label
		// because it is the visible control that opens the spinner.
		spn_limitedTime.setSelection(app.limitedTime);
		btn_limitedTime.setText(spn_limitedTime.getSelectedItem().toString());
		// The listener is attached from a posted Runnable, after the current layout pass, so the
		// setSelection call above is not written back as if the user had chosen it.
		spn_limitedTime.post(new Runnable()
		{
			@Override
			public void run()
			{
				spn_limitedTime.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						// Saves the index under "limitedTime" and copies it to app.limitedTime, so
						// the stored and in-memory values stay equal.
						SharedPreferences.Editor editor = sprefFile.edit();
						editor.putInt("limitedTime", pos);
						editor.commit();
						app.limitedTime = pos;
						btn_limitedTime.setText(spn_limitedTime.getSelectedItem().toString());
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});			
			}
		});

		btn_limitedTime.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				spn_limitedTime.performClick();
			}
		});	
		
		btn_toLocal.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				if(sdcardDataPath == null){
					Msg.popAlert(BackupActivity.this, R.string.msg_33);
					btn_toLocal.setEnabled(true);
				} else {
					// Disabled while the copy runs so two copies can't write pm.bak at once. The
					// final posted Runnable re-enables it whether the copy succeeded or failed.
					btn_toLocal.setEnabled(false);
					Msg.runThread(BackupActivity.this, new Runnable() { public void run() {
						try {
							File file = new File(sdcardDataPath + File.separator + "bak");
							// The result of mkdirs is not checked. If the directory can't be made,
							// copyFile throws and the catch shows msg_141 with the exception text.
							if(!file.exists()) file.mkdirs(); 
							FileUtils.copyFile(SQLite.getDBPath(BackupActivity.this), bakFilePath);
							Msg.mHandler.post(new Runnable() { public void run() {
								Msg.popAlert(BackupActivity.this, R.string.msg_71);
							}});
						} catch (Exception e) {
							Msg.mHandler.post(new Runnable() { @Override public void run() {
								Msg.popAlert(BackupActivity.this, R.string.msg_141);
								Msg.popFeedback(BackupActivity.this, e.getMessage());
							}});
						}
						// Runs after both the success and the failure branch. It refreshes time,
						// path and size, and integer division by Msg.I_KB drops the remainder, so
						// a file smaller than one I_KB shows as 0 KB.
						Msg.mHandler.post(new Runnable() { @Override public void run() {
							tv_sdcardCompletedTimeMsg.setText(getSdcardCompletedTime());
							tv_sdcardPosMsg.setText(getSdcardPos());
							tv_sdcarddbsizemsg.setText(String.valueOf(getSdcardDbSize()/Msg.I_KB) + " KB");
							btn_toLocal.setEnabled(true);
						}});
					}});
				}
			}
		});
		
		btn_fromLocal.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				if(sdcardDataPath == null) {
					Msg.popAlert(BackupActivity.this, R.string.msg_33);
				} else {
					if(bakFile == null || !bakFile.exists()) {
						Msg.popAlert(BackupActivity.this, R.string.msg_106);
					} else {
						// msg_73 is the prompt Msg.popThread uses around the restore Runnable. The
						// second Runnable is empty, so all follow-up is posted from inside the
						// first.
						Msg.popThread(BackupActivity.this, R.string.msg_73, new Runnable(){ public void run() {
							try{
								// Lets onPause post a progress notification while the copy runs.
								// The finally block clears it on both outcomes.
								app.isRestoring = true;
								// Overwrites the live database file with the backup copy.
								FileUtils.copyFile(bakFile, new File(SQLite.getDBPath(BackupActivity.this)));
								// 還原完成給予新序號
								int startCount = sprefFile.getInt("startCount", 0);
								SharedPreferences.Editor editor = sprefFile.edit();
								editor.putInt("startCount", startCount + 1);
								editor.commit();
								Msg.mHandler.post(new Runnable() { public void run() {
									Toast.makeText(BackupActivity.this, R.string.msg_72, Toast.LENGTH_LONG).show();
									// Sets the restart flag first, so that onBackPressed takes its
									// restart branch and closes this screen, and the main activity
									// too when it is in the background.
									app.isDBTrans = false;
									app.setRestart(true);
									onBackPressed();
								}});
							}catch(Exception e){
								Msg.mHandler.post(new Runnable() { @Override public void run() {
									Msg.popAlert(BackupActivity.this, R.string.msg_141);
									Msg.popFeedback(BackupActivity.this, e.getMessage());
									// After a failed copy, reopens the database through
									// SQLite.getDB and marks the options screen's database as
									// changed.
									SQLite.getDB(BackupActivity.this);
									app.setOptionsActivity_isDbChanged(true);
								}});
								// While the screen is in the background the alert may go unseen,
								// so an error notification is raised as well.
								if(!isFront) Msg.showNotification(app, R.drawable.ic_key_error_48, getString(R.string.msg_62));
							}finally{
								app.isRestoring = false;
							}
						}}, new Runnable() { public void run() {
						}});
					}
				}
			}
		});		
		
		btn_rebuilt.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				Msg.popThread(BackupActivity.this, R.string.msg_69, new Runnable()
				{
					public void run()
					{
						app.isRestoring = true;
						// Removes the database file. The fresh seed and the incremented startCount
						// written below go with the new, empty data.
						FileUtils.deleteDB(app);
						// 取得資料
						String keys = sprefFile.getString("keys", "");
						String lockPattern = sprefFile.getString("lockPattern", "");
						String lastVersionCheckName = sprefFile.getString("lastVersionCheckName", "--");
						int passwordSymbols = sprefFile.getInt("passwordSymbols", Msg.I_PASSWORDTYPE_SYMBOLCOUNT);
						int passwordLowers = sprefFile.getInt("passwordLowers", Msg.I_PASSWORDTYPE_LOWERCASECOUNT);
						int passwordUpperss = sprefFile.getInt("passwordUpperss", Msg.I_PASSWORDTYPE_UPPERCASECOUNT);
						int passwordNumbers = sprefFile.getInt("passwordNumbers", Msg.I_PASSWORDTYPE_NUMBERCOUNT);

						int language = sprefFile.getInt("language", 0);
						int startCount = sprefFile.getInt("startCount", 0);
						int versionCode = sprefFile.getInt("versionCode", 0);
						int seedIndex = sprefFile.getInt("seedIndex", Msg.I_SEED_PASSWORD_DEFAULT);
						int loginMode = sprefFile.getInt("loginMode", Msg.I_LOGINMODE_DEFAULT);
						int limitedTime = sprefFile.getInt("limitedTime", 0);
						int resume = sprefFile.getInt("resume", 0);
						
						boolean fts = sprefFile.getBoolean("fts", false);
						boolean pwdGenerator = sprefFile.getBoolean("pwdGenerator", true);
						boolean excludeSimilar = sprefFile.getBoolean("excludeSimilar", true);
						boolean checkUpdate = sprefFile.getBoolean("update", true);
						boolean useDropbox = sprefFile.getBoolean("useDropbox", false);					
						boolean isNoteMsg01 = sprefFile.getBoolean("isNoteMsg01", true);					
						boolean isNoteMsg02 = sprefFile.getBoolean("isNoteMsg02", true);					
						boolean isNoteMsg03 = sprefFile.getBoolean("isNoteMsg03", true);
						long dropboxCompletedTime = sprefFile.getLong("dropboxCompletedTime", 0);
						long dropboxStartingTime = sprefFile.getLong("dropboxStartingTime", 0);
						long dropboxDbSize = sprefFile.getLong("dropboxDbSize", 0);
						long lastVersionCheckTime = sprefFile.getLong("lastVersionCheckTime", 0);
						// 清除與重設資料
						SharedPreferences.Editor editor = sprefFile.edit();
						// In SharedPreferences, clear() inside an editor is applied before that
						// editor's puts on commit. So only the keys put back below survive, and
						// any other key is dropped.
						editor.clear();
						// Unlike the other values, "seed" is not carried over but replaced by a
						// new value from AESEncryptor.getSeed().
						editor.putString("seed", AESEncryptor.getSeed());
						editor.putString("keys", keys);
						editor.putString("lockPattern", lockPattern);
						editor.putString("lastVersionCheckName", lastVersionCheckName);
						editor.putInt("language", language);
						editor.putInt("startCount", startCount + 1);	// 新的序號
						editor.putInt("versionCode", versionCode);
						editor.putInt("seedIndex", seedIndex);
						editor.putInt("loginMode", loginMode);
						editor.putInt("limitedTime", limitedTime);
						
						editor.putInt("passwordSymbols", passwordSymbols);
						editor.putInt("passwordLowers", passwordLowers);
						editor.putInt("passwordUpperss", passwordUpperss);
						editor.putInt("passwordNumbers", passwordNumbers);
						editor.putInt("resume", resume);
						
						editor.putBoolean("fts", fts);
						editor.putBoolean("pwdGenerator", pwdGenerator);
						editor.putBoolean("excludeSimilar", excludeSimilar);
						editor.putBoolean("update", checkUpdate);
						editor.putBoolean("useDropbox", useDropbox);
						editor.putBoolean("isNoteMsg01", isNoteMsg01);
						editor.putBoolean("isNoteMsg02", isNoteMsg02);
						editor.putBoolean("isNoteMsg03", isNoteMsg03);
						editor.putLong("dropboxStartingTime", dropboxStartingTime);
						editor.putLong("dropboxCompletedTime", dropboxCompletedTime);
						editor.putLong("dropboxDbSize", dropboxDbSize);
						editor.putLong("lastVersionCheckTime", lastVersionCheckTime);
						editor.commit();
					}
					
				}, 
				new Runnable(){ public void run() {
					// Completion step passed to Msg.popThread. Until it runs, isRestoring stays
					// true, so a pause during the rebuild still shows the notification.
					app.isDBTrans = false;
					app.isRestoring = false;
					Toast.makeText(BackupActivity.this, R.string.msg_70, Toast.LENGTH_LONG).show();
					app.setRestart(true);
					onBackPressed();
				}});	
			}
		});
		
		// With a sync in progress, the poller disables the Dropbox controls until it ends;
		// otherwise the controls are put in their idle state right away.
		if(app.getDropboxSyn()) dropboxSynButtonListener();
		else setBackupButtonStatus(false);
		
		iv_useDropbox = (ImageView) findViewById(R.id.iv_backup_usedropbox);
		tv_linkDropbox = (TextView) findViewById(R.id.tv_backup_linkdropbox);
		tv_dbDateMsg = (TextView) findViewById(R.id.tv_backup_dbdatemsg);
		tv_dropboxCompletedTimeMsg = (TextView) findViewById(R.id.tv_backup_dropboxcompletedtimemsg);
		tv_sdcardCompletedTimeMsg = (TextView) findViewById(R.id.tv_backup_sdcardcompletedtimemsg);
		tv_dropboxStartingTimeMsg = (TextView) findViewById(R.id.tv_backup_dropboxstartingtimemsg);
		tv_dbSizeMsg = (TextView) findViewById(R.id.tv_backup_dbsizemsg);
		tv_dropboxDbSizeMsg = (TextView) findViewById(R.id.tv_backup_dropboxdbsizemsg);
		tv_sdcarddbsizemsg = (TextView) findViewById(R.id.tv_backup_sdcarddbsizemsg);
		tv_sdcardPosMsg = (TextView) findViewById(R.id.tv_backup_sdcardposmsg);
		// Tapping the backup path opens FileUtils.fileChooser.
		tv_sdcardPosMsg.setOnClickListener(new TextView.OnClickListener()
		{
			public void onClick(View v) 
			{
				FileUtils.fileChooser(BackupActivity.this);
			}
		});
		
		File file = new File(SQLite.getDBPath(this));
		long dbSize = file.length();

		tv_dbDateMsg.setText(Msg.getLongDateTimeString(this, file.lastModified()));
		tv_dropboxCompletedTimeMsg.setText(getDropboxCompletedTime());
		tv_dropboxDbSizeMsg.setText(String.valueOf(getDropboxDbSize()/Msg.I_KB) + " KB");
		tv_sdcardCompletedTimeMsg.setText(getSdcardCompletedTime());
		tv_dropboxStartingTimeMsg.setText(getDropboxStartingTime());
		tv_dbSizeMsg.setText(" (" + dbSize/Msg.I_KB + " KB)");
		tv_sdcardPosMsg.setText(getSdcardPos());
		tv_sdcarddbsizemsg.setText(String.valueOf(getSdcardDbSize()/Msg.I_KB) + " KB");
		
		iv_linkDropbox = (ImageView) findViewById(R.id.iv_backup_linkdropbox);

		// dbxIsLink is only ever set to false, at the top of onCreate. So this takes the unlinked
		// branch, and resetUseDropbox(false) also stores useDropbox=false.
		setLinkDropbox(dbxIsLink);
		
		if(dbxIsLink) setUseDropbox(sprefFile.getBoolean("useDropbox", false));
		else resetUseDropbox(false);
	}
	
	/**
	 * Guarded by threadSyn, so repeated calls start at most one poller. The disabling is posted to
	 * the handler because this method may not run on the UI thread.
	 */
	private void dropboxSynButtonListener()
	{	
		if(!threadSyn) {
			threadSyn = true;
			Msg.mHandler.post(new Runnable() { @Override public void run() {
				setBackupButtonStatus(true);
			}});
			// Polls every 3 seconds until the Dropbox sync has finished
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends when the sync flag clears or when onDestroy clears threadSyn.
					// Each check happens after a 3-second sleep.
					while(app.getDropboxSyn() && threadSyn) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							// An interrupt is only logged. The two flags are the loop's only
							// exits.
							e.printStackTrace();
						}
					}
					// Skipped when threadSyn was cleared by onDestroy, so no views are touched
					// after destruction. Otherwise threadSyn is reset on the UI thread, which lets
					// a later call start a new poller.
					if(!app.getDropboxSyn() && threadSyn) {
						Msg.mHandler.post(new Runnable() { @Override public void run() {
							threadSyn = false;
							setBackupButtonStatus(false);
							tv_dropboxCompletedTimeMsg.setText(getDropboxCompletedTime());
							tv_dropboxDbSizeMsg.setText(String.valueOf(getDropboxDbSize()/Msg.I_KB) + " KB");
						}});
					}
				}
			});
			thread.start();		
		}
	}
	
	private void backupFile()
	{
		
	}
	
	private void setLinkDropbox(boolean link)
	{
		if(link) {		
			iv_linkDropbox.setImageResource(R.drawable.ic_dropbox_48); 
			tv_linkDropbox.setText(R.string.text_37);
		} else {
			iv_linkDropbox.setImageResource(R.drawable.ic_dropbox_c_48);
			tv_linkDropbox.setText(R.string.text_36);
		}
		setDropboxButton(link);
	}
	
	private void setUseDropbox(boolean use)
	{
		if (use) iv_useDropbox.setImageResource(R.drawable.ic_check_on);
		else iv_useDropbox.setImageResource(R.drawable.ic_check_off);
		dbxIsUse = use;
	}
	
	/**
	 * When unlinked, the cancel, local-restore and rebuild buttons stay usable and only the
	 * Dropbox and time controls follow use. When linked, use=false, as during a sync, disables
	 * local restore and rebuild and enables cancel.
	 */
	private void setDropboxButton(boolean use)
	{
		btn_toDropbox.setEnabled(use);
		btn_fromDropbox.setEnabled(use);
		if (dbxIsLink){
			btn_cancelDropbox.setEnabled(!use);
			btn_fromLocal.setEnabled(use);
			btn_rebuilt.setEnabled(use);
		} else {
			btn_cancelDropbox.setEnabled(use);
			btn_fromLocal.setEnabled(true);
			btn_rebuilt.setEnabled(true);
		}
		spn_limitedTime.setEnabled(use);
		btn_limitedTime.setEnabled(use);
	}
	
	private void resetUseDropbox(boolean use)
	{
		setUseDropbox(use);
		SharedPreferences.Editor editor = sprefFile.edit();
		editor.putBoolean("useDropbox", use);
		editor.commit();			
	}
	
	private void setBackupButtonStatus(boolean sync) {
		// During a sync the upload button shows msg_47, and the negated flag disables the Dropbox
		// controls through setDropboxButton.
		if(sync) btn_toDropbox.setText(R.string.msg_47);
		else btn_toDropbox.setText(R.string.to_dropbox);
		setDropboxButton(!sync);
	}
  
  	public String getDropboxCompletedTime()
  	{
  		Long dateLong = sprefFile.getLong("dropboxCompletedTime", 0);
  		// A stored 0 means no upload has completed, and the placeholder text_998 is shown instead
  		// of a date.
  		if(dateLong == 0) return getString(R.string.text_998);
  		else return Msg.getLongDateTimeString(this, dateLong);
  	}
  	
  	public long getDropboxDbSize()
  	{
  		// Reports 0 until a completion time is stored, so a size is shown only after an upload has
  		// completed.
  		Long dateLong = sprefFile.getLong("dropboxCompletedTime", 0);
  		if(dateLong == 0) return 0;
  		else return sprefFile.getLong("dropboxDbSize", 0);
  	}
  	
  	public void setDropboxDbSize(long dbSize)
  	{
  		SharedPreferences.Editor editor = sprefFile.edit();
		editor.putLong("dropboxDbSize", dbSize);
		editor.commit();  		
  	}
  	
  	public String getSdcardCompletedTime()
  	{
  		// The placeholder text_998 stands in whenever pm.bak does not exist. The size and path
  		// getters below follow the same rule.
  		if(!bakFile.exists()) return getString(R.string.text_998);
  		else return Msg.getLongDateTimeString(this, bakFile.lastModified());
  	}
  	
  	public long getSdcardDbSize()
  	{
  		if(!bakFile.exists()) return 0;
  		else return bakFile.length();
  	}
  	
  	public String getDropboxStartingTime()
  	{
  		Long dateLong = sprefFile.getLong("dropboxStartingTime", 0);
  		if(dateLong == 0) return getString(R.string.text_998);
  		else return Msg.getLongDateTimeString(this, dateLong);
  	}
  	
  	public String getSdcardPos()
  	{
  		if(!bakFile.exists()) return getString(R.string.text_998);
  		else return bakFilePath;
  	}
  	
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      switch (requestCode) {
		  // For request code 0, any result other than RESULT_OK shows msg_43. Other request codes
		  // go to the superclass.
		  case 0:
		      if (resultCode != RESULT_OK) {
				  Toast.makeText(BackupActivity.this, R.string.msg_43, Toast.LENGTH_SHORT).show();
			  }
		  	 break;
          default:
              super.onActivityResult(requestCode, resultCode, intent);
      }
  }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.backup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			// Both the home arrow and the menu's back item go through onBackPressed, so the
			// restart handling applies to them too.
			case android.R.id.home:
			case R.id.action_back:
				onBackPressed();
				return true;			
			default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
    public void finish()
    {
		super.finish();
    }
	
	@Override
	protected void onDestroy()
	{
		// Stops the poller. It sees the change after at most one more 3-second sleep and then
		// skips its UI update.
		threadSyn = false;
		app.setIsBackupActivityExist(false);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// The restart flag is set by a successful restore or rebuild. In that case only this
		// screen finishes, and when it is in the background the main activity is finished too.
		if(app.getRestart()){
			app.isRestoring = false;
			finish();
			if(!isFront) {		// 如果是在背景狀態
				app.setOptionsActivity_isDbChanged(false);	// 將密碼選項設定成沒有更動
				app.doubleBackToExitPressedOnce = true;
				app.mainActivity.finish();// 結束應用程式
			}
		} else {
			super.onBackPressed();
			finish();
		}
	}
	
    @Override
    public void onPause()
    {
        super.onPause();
        isFront = false;
        // Shows an ongoing-restore notification when the screen leaves the foreground mid-restore.
        // onResume cancels it.
        if(app.isRestoring) Msg.showNotification(app, R.drawable.ic_key_48, getString(R.string.msg_95));
    }
    
	@Override
    public void onResume()
    {
        super.onResume();
        isFront = true;
        if(app.isRestoring) Msg.cancelNotification(app);
        // Closes this screen when the application reports it is no longer running.
        if(app == null || !app.getIsAppRun()) finish();
	}
}
