/*
 * Builds a settings screen that reads stored values from the application object and its
 * SharedPreferences, shows them in spinners, check icons and text fields, and writes each change
 * back to both at once. The database-location toggle copies the database file between the default
 * path and a db/pm.db file under the external data path inside a Msg.popThread runnable, then
 * reopens it and posts view updates through Msg.mHandler. The seed section saves a new encryption
 * seed and checks it against the stored database key. The re-encrypt dialog decrypts every
 * password value with an entered old seed and encrypts it again with the current one, inside one
 * transaction. The "text modified" flag and the edited seed text live on the application object so
 * that they survive the restart a language change triggers, and text watchers are attached only in
 * onResume.
 */
package com.caldafen.passwordhome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * A settings page.
 * 
 */
public class SettingsActivity extends MyActionBarActivity
{
	private Button btn_language, btn_history, btn_resume, btn_testPassword,
						btn_encrypt_ok, btn_encrypt_cancel, btn_encrypt_reencrypt;
	private Spinner spn_language, spn_history, spn_resume;
	private ImageView iv_sdcard, iv_fts, iv_pwdGenerator, iv_excludeSimilar,
						iv_update;
	private EditText et_symbols, et_lowers, et_uppers, et_numbers, et_testPassword, et_encrypt;
	private TextView tv_go, tv_sdcard, tv_passwordLength, tv_firstSeed, tv_match;
	/**
	 * sdcardDb holds the stored external database path, or an empty string while the database sits
	 * at the default path. sdcardMsg is the label text, rebuilt on each move and read later by a
	 * posted runnable.
	 */
	private String sdcardDb, sdcardMsg;
	/**
	 * Size in KB, computed once in onCreate, so the label keeps showing the size from when the
	 * screen opened even after a move.
	 */
	private long dbSize;
	private SharedPreferences sprefFile;
	private MyApplication app;
	/**
	 * Marks the seed as edited on the application object and enables OK and Cancel on any edit.
	 * Because setText also fires this watcher, the button handlers that call setText must reset
	 * the flag and the buttons after that call, not before it.
	 */
	private TextWatcher encryptedTextWatcher = new TextWatcher(){
		 
		@Override
		public void afterTextChanged(Editable s) {
			app.setOptionsActivity_isTextModified(true);
			setButtonStatus(btn_encrypt_ok, true);
			setButtonStatus(btn_encrypt_cancel, true);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
              int after){}

       @Override
       public void onTextChanged(CharSequence s, int start, int before,
                   int count)
       {
    	   // Keeps the full current text on the application object so that onCreate can put it
    	   // back after a language restart.
    	   app.setChangedEncryptText(s.toString());
       }
	};
	/**
	 * Null means opening failed and onCreate returned early, leaving the other views unset.
	 * onResume checks this before it touches them.
	 */
	private SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		app = (MyApplication)getApplication();
		  
		// return button to home
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_10);

		db = SQLite.getDB(this);
		// If the database cannot be opened, the whole settings view is hidden and nothing else is
		// set up.
		if(db == null)
		{
			((ScrollView) findViewById(R.id.sv_settings_001)).setVisibility(View.GONE);
			Toast.makeText(this, R.string.msg_124, Toast.LENGTH_LONG).show();
			return;
		}

		sprefFile = app.getSharedPreferences();

		tv_go = (TextView)findViewById(R.id.tv_settings_go);
		tv_go.setOnClickListener(new TextView.OnClickListener(){
			@Override
			public void onClick(View v) {
				FileUtils.fileChooser(SettingsActivity.this);
			}
		});

		iv_sdcard = (ImageView)findViewById(R.id.iv_settings_sdcard);
		iv_sdcard.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View v) {
				String sdcardDataPath = FileUtils.getSdcardDataPath(app);
				// A null path means no external data location is available, so the toggle only
				// shows an alert.
				if(sdcardDataPath == null)
				{
					Msg.popAlert(SettingsActivity.this, R.string.msg_33);
				}
				else
				{
					String s_file, d_file;
					int msgId, imageId, goId;
					// The direction depends on sdcardDb. An empty value moves the file from the
					// default path out to db/pm.db, and any other value moves it back. The
					// message, icon and link visibility chosen here describe the state after the
					// move.
					if(sdcardDb.equals(""))
					{
						s_file = SQLite.getDBDefaultPath(SettingsActivity.this);
						d_file = sdcardDataPath + File.separator + "db" 
						       + File.separator + "pm.db";
						msgId = R.string.msg_31;
						sdcardMsg = getResources().getString(R.string.text_24) + "(" + dbSize + " KB)";
						imageId = R.drawable.ic_check_on;
						goId = View.VISIBLE;
						File dir = new File(sdcardDataPath + File.separator + "db");
						// The external db directory is created before the copy so that copyFile
						// has a place to write to.
						if(!dir.exists()) dir.mkdirs();
					}
					else
					{
						s_file = sdcardDataPath + File.separator + "db" 
							   + File.separator + "pm.db";
						d_file = SQLite.getDBDefaultPath(SettingsActivity.this);
						sdcardMsg = getResources().getString(R.string.text_23) + "(" + dbSize + " KB)";
						msgId = R.string.msg_32;
						imageId = R.drawable.ic_check_off;
						goId = View.GONE;
					}
					// Final copies let the work runnable and the posted UI runnable read the
					// values chosen by the branch above.
					final int imageRes = imageId;
					final int goVisibility = goId;
					final String srcPath = s_file;
					final String dstPath = d_file;
					Msg.popThread(SettingsActivity.this, msgId, new Runnable(){
						@Override
						public void run() {
							try {
								// The database is closed before its file is copied. If the copy
								// throws, the message is posted to the UI and the preference is
								// left as it was.
								SQLite.closeDB();
								FileUtils.copyFile(srcPath, dstPath);
							} catch (final Exception e) {
								final String msg = e.getMessage();
								Msg.mHandler.post(new Runnable(){
									@Override
									public void run() {
										Msg.popFeedback(SettingsActivity.this, msg);
									}
								});
								return;
							}
							// The stored path flips only after a successful copy. Testing sdcardDb
							// again repeats the direction chosen above: from empty it becomes
							// dstPath, otherwise it becomes empty.
							SharedPreferences.Editor e = sprefFile.edit();
							if(!sdcardDb.equals(""))
							{
								e.putString("sdcardDb", "");
								sdcardDb = "";
							}
							else
							{
								e.putString("sdcardDb", dstPath);
								sdcardDb = dstPath;
							}
							e.commit();
							// SQLite is pointed at the copy and reopened, the change is flagged
							// for the rest of the app, and only then is the source file deleted,
							// so one copy of the database remains.
							SQLite.setDBPath(dstPath);
							SQLite.getDB(SettingsActivity.this);
							app.setOptionsActivity_isDbChanged(true);
							new File(srcPath).delete();
							// The views are changed through the handler rather than directly from
							// the work runnable.
							Msg.mHandler.post(new Runnable(){
								@Override
								public void run() {
									iv_sdcard.setImageResource(imageRes);
									tv_sdcard.setText(sdcardMsg);
									tv_go.setText(dstPath);
									tv_go.setVisibility(goVisibility);
								}
							});
						}
					}, new Runnable(){@Override
						public void run() {}});
				}
			}
		});
		
		spn_language = (Spinner)findViewById(R.id.spn_settings_language);
		btn_language = (Button)findViewById(R.id.btn_settings_language);
		btn_language.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the flag arms the listener below, so that the next selection counts as
				// the user's choice. The listener sets the flag again before it saves, which keeps
				// the initial selection event of the restarted activity from restarting it once
				// more.
				app.setIsLanguageSetting(false);
				spn_language.performClick();
			}
		});
		spn_language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(!app.getIsLanguageSetting())
				{
					app.setIsLanguageSetting(true);
					SharedPreferences.Editor e = sprefFile.edit();
					e.putInt("language", position);
					e.commit();
					app.changeLanguage();
					app.setLanChanged(true);
					// A new language needs the layout to be rebuilt, so the activity restarts
					// itself.
					reStart();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				app.setIsLanguageSetting(true);
			}
		});
		
		spn_history = (Spinner)findViewById(R.id.spn_settings_history);
		btn_history = (Button)findViewById(R.id.btn_settings_history);
		btn_history.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				spn_history.performClick();
			}
		});
		spn_history.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(	AdapterView<?> parent, View view,
										int position, long id) {
				// History and resume have no guard, so the selection event fired by setSelection
				// in onCreate simply stores the same index again.
				btn_history.setText(spn_history.getSelectedItem().toString());
				SharedPreferences.Editor e = sprefFile.edit();
				e.putInt("history", position);
				e.commit();
				app.setHistory(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});

		spn_resume = (Spinner)findViewById(R.id.spn_settings_resume);
		btn_resume = (Button)findViewById(R.id.btn_settings_resume);
		btn_resume.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				spn_resume.performClick();
			}
		});
		spn_resume.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(	AdapterView<?> parent, View view,
										int position, long id) {
				btn_resume.setText(spn_resume.getSelectedItem().toString());
				SharedPreferences.Editor e = sprefFile.edit();
				e.putInt("resume", position);
				e.commit();
				app.setResume(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});
			
		/*
		 * use full-text search to search the contents
		 */
		iv_fts = (ImageView)findViewById(R.id.iv_settings_fts);
		iv_fts.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each toggle icon shows the new value, which is the negation of the current one.
				// The same value goes to the application object and to its preference key. The
				// three toggles below follow the same pattern.
				boolean rs = app.getIsFTS();
				if(rs)
				{
					iv_fts.setImageResource(R.drawable.ic_check_off);
				}
				else
				{
					iv_fts.setImageResource(R.drawable.ic_check_on);
				}
				app.setIsFTS(!rs);
				SharedPreferences.Editor e = sprefFile.edit();
				e.putBoolean("fts", !rs);
				e.commit();
			}
		});
		
		iv_pwdGenerator = (ImageView)findViewById(R.id.iv_settings_pwdgenerator);
		iv_pwdGenerator.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean rs = app.getIsPWDGenerator();
				if(rs)
				{
					iv_pwdGenerator.setImageResource(R.drawable.ic_check_off);
				}
				else
				{
					iv_pwdGenerator.setImageResource(R.drawable.ic_check_on);
				}
				app.setIsPWDGenerator(!rs);
				SharedPreferences.Editor e = sprefFile.edit();
				e.putBoolean("pwdGenerator", !rs);
				e.commit();
			}
		});

		/*
		 * toggle the exclude-similar option
		 */
		iv_excludeSimilar = (ImageView)findViewById(R.id.iv_settings_similar);
		iv_excludeSimilar.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean rs = app.getIsExcludeSimilar();
				if(rs)
				{
					iv_excludeSimilar.setImageResource(R.drawable.ic_check_off);
				}
				else
				{
					iv_excludeSimilar.setImageResource(R.drawable.ic_check_on);
				}
				app.setIsExcludeSimilar(!rs);
				SharedPreferences.Editor e = sprefFile.edit();
				e.putBoolean("excludeSimilar", !rs);
				e.commit();
			}
		});

		/*
		 * auto check update
		 */
		iv_update = (ImageView)findViewById(R.id.iv_settings_update);
		iv_update.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean rs = app.getIsCheckUpdate();
				if(rs)
				{
					iv_update.setImageResource(R.drawable.ic_check_off);
				}
				else
				{
					iv_update.setImageResource(R.drawable.ic_check_on);
				}
				app.setIsCheckUpdate(!rs);
				SharedPreferences.Editor e = sprefFile.edit();
				e.putBoolean("update", !rs);
				e.commit();
			}
		});

		et_symbols = (EditText)findViewById(R.id.et_settings_symbols);
		et_lowers = (EditText)findViewById(R.id.et_settings_lowers);
		et_uppers = (EditText)findViewById(R.id.et_settings_uppers);
		et_numbers = (EditText)findViewById(R.id.et_settings_numbers);
		tv_passwordLength = (TextView)findViewById(R.id.tv_settings_passwordlength);
		et_testPassword = (EditText)findViewById(R.id.et_settings_testpassword);
		btn_testPassword = (Button)findViewById(R.id.btn_settings_testpassword);
		btn_testPassword.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Fills the test field with a password produced from the current settings.
				String password = AESEncryptor.getPassword(app);
				et_testPassword.setText(password);
			}
		});

		// The stored path decides the initial icon and whether the path link is shown. Its
		// default, an empty string, means the default location.
		sdcardDb = sprefFile.getString("sdcardDb", "");
		tv_sdcard = (TextView)findViewById(R.id.tv_settings_sdcardexp);
		// Integer division by Msg.I_KB drops any remainder.
		dbSize = new File(SQLite.getDBPath(this)).length()/Msg.I_KB;
		if(sdcardDb.equals(""))
		{
			sdcardMsg = getResources().getString(R.string.text_23)+ "(" + dbSize + " KB)";
			iv_sdcard.setImageResource(R.drawable.ic_check_off);
			tv_go.setVisibility(View.GONE);
		}
		else
		{
			sdcardMsg = getResources().getString(R.string.text_24)+ "(" + dbSize + " KB)";
			iv_sdcard.setImageResource(R.drawable.ic_check_on);
			tv_go.setText(SQLite.getDBPath(this));
			tv_go.setVisibility(View.VISIBLE);
		}
		tv_sdcard.setText(sdcardMsg);

		// Each spinner starts at its stored index, 0 if none, and its button copies the selected
		// item's text.
		spn_language.setSelection(sprefFile.getInt("language", 0));
		btn_language.setText(spn_language.getSelectedItem().toString());
		spn_history.setSelection(sprefFile.getInt("history", 0));
		btn_history.setText(spn_history.getSelectedItem().toString());
		spn_resume.setSelection(sprefFile.getInt("resume", 0));
		btn_resume.setText(spn_resume.getSelectedItem().toString());
		

		if(app.getIsFTS())
		{
			iv_fts.setImageResource(R.drawable.ic_check_on);
		}
		else
		{
			iv_fts.setImageResource(R.drawable.ic_check_off);
		}

		if(app.getIsPWDGenerator())
		{
			iv_pwdGenerator.setImageResource(R.drawable.ic_check_on);
		}
		else
		{
			iv_pwdGenerator.setImageResource(R.drawable.ic_check_off);
		}

		if(app.getIsExcludeSimilar())
		{
			iv_excludeSimilar.setImageResource(R.drawable.ic_check_on);
		}
		else
		{
			iv_excludeSimilar.setImageResource(R.drawable.ic_check_off);
		}

		if(app.getIsCheckUpdate())
		{
			iv_update.setImageResource(R.drawable.ic_check_on);
		}
		else
		{
			iv_update.setImageResource(R.drawable.ic_check_off);
		}

		TextView tv_version = (TextView)findViewById(R.id.tv_settings_version);
		TextView tv_checkTime = (TextView)findViewById(R.id.tv_settings_checktime);
		// The last checked version and time appear only while update checks are on. A stored time
		// of 0 or less shows "--".
		if(app.getIsCheckUpdate())
		{
			tv_version.setText(app.getLastVersionCheckName());
			long timeValue = app.getLastVersionCheckTime();
			if(timeValue > 0)
			{
				tv_checkTime.setText(Msg.getLongDateTimeString(this, timeValue));
			}
			else
			{
				tv_checkTime.setText("--");
			}
		}
		else
		{
			tv_version.setText("--");
			tv_checkTime.setText("--");
		}

		TextView tv_curVersion = (TextView)findViewById(R.id.tv_settings_curversion);
		tv_curVersion.setText(app.getCurrentVersionName());

		// The four per-type character counts fill their fields, and getPasswordLength gives their
		// total.
		et_symbols.setText(String.valueOf(app.getPasswordCharacters(Msg.I_PASSWORDTYPE_SYMBOL)));
		et_lowers.setText(String.valueOf(app.getPasswordCharacters(Msg.I_PASSWORDTYPE_LOWERCASE)));
		et_uppers.setText(String.valueOf(app.getPasswordCharacters(Msg.I_PASSWORDTYPE_UPPERCASE)));
		et_numbers.setText(String.valueOf(app.getPasswordCharacters(Msg.I_PASSWORDTYPE_NUMBER)));
		tv_passwordLength.setText(String.valueOf(getPasswordLength()));

		tv_match = (TextView)findViewById(R.id.tv_settings_match);
		et_encrypt = (EditText)findViewById(R.id.et_settings_encrypt);
		btn_encrypt_ok = (Button)findViewById(R.id.btn_settings_encrypt_ok);
		btn_encrypt_cancel = (Button)findViewById(R.id.btn_settings_encrypt_cancel);
		// The seed is set here, before onResume attaches the watcher, so filling the field does
		// not mark it modified. The button states come from the application flag, which keeps its
		// value across a language restart.
		setMatchText();
		et_encrypt.setText(AESEncryptor.getSeed());
		setButtonStatus(btn_encrypt_ok, app.getOptionsActivity_isTextModified());
		btn_encrypt_ok.setOnClickListener(new Button.OnClickListener(){
			@Override
        	public void onClick(View v) {
				// Trimmed text is written back so that the field shows what will be saved. An
				// empty seed is rejected with a toast.
				String seed = et_encrypt.getText().toString().trim();
				et_encrypt.setText(seed);
				if(seed.equals(""))
				{
					Toast.makeText(SettingsActivity.this, R.string.msg_34, Toast.LENGTH_SHORT).show();
				}
				else
				{
					et_encrypt.setText(seed);
					// This runs after setText because setText fires the watcher, which would
					// otherwise leave the flag set and the buttons enabled.
					app.setOptionsActivity_isTextModified(false);
					setButtonStatus(btn_encrypt_ok, false);
	            	setButtonStatus(btn_encrypt_cancel, false);
	            	SharedPreferences.Editor e = sprefFile.edit();
	            	e.putString("seed", seed);
	            	e.commit();
					AESEncryptor.setSeed(seed);
					// With a stored key, the seed matches only if decrypting that key gives
					// "PasswordHome", and any exception counts as a mismatch. Without one,
					// verifyEncrypt(1) decides: 1 is a match and calls SQLite.setDBKey, 0 is a
					// mismatch, and any other result leaves the match flag as it was.
					if(!SQLite.getDBKey().equals(""))
					{
						try{
							if(AESEncryptor.decrypt(SQLite.getDBKey()).equals("PasswordHome"))
							{
								Msg.popAlert(SettingsActivity.this, R.string.msg_41);
								app.setIsDBKeyMatch(true);
							}
							else
							{
								Msg.popAlert(SettingsActivity.this, R.string.msg_133);
								app.setIsDBKeyMatch(false);
							}
						}
						catch(Exception e2)
						{
							Msg.popAlert(SettingsActivity.this, R.string.msg_133);
							app.setIsDBKeyMatch(false);
						}
					}
					else
					{
						int rs = SQLite.verifyEncrypt(1);
						if(rs == 1)
						{
							Msg.popAlert(SettingsActivity.this, R.string.msg_41);
							app.setIsDBKeyMatch(true);
							SQLite.setDBKey();
						}
						else if(rs == 0)
						{
							Msg.popAlert(SettingsActivity.this, R.string.msg_133);
							app.setIsDBKeyMatch(false);
						}
					}
					// The label is refreshed from whatever match flag the checks above left.
					setMatchText();
				}
        	}
		});
		setButtonStatus(btn_encrypt_cancel, app.getOptionsActivity_isTextModified());
		btn_encrypt_cancel.setOnClickListener(new Button.OnClickListener(){
			@Override
        	public void onClick(View v) {
            	// Restores the saved seed. The flag and the buttons are reset after setText for
            	// the same watcher reason as in the OK handler.
            	et_encrypt.setText(AESEncryptor.getSeed());
            	app.setOptionsActivity_isTextModified(false);
            	setButtonStatus(btn_encrypt_ok, false);
            	setButtonStatus(btn_encrypt_cancel, false);
        	}
		});
		btn_encrypt_reencrypt = (Button)findViewById(R.id.btn_settings_encrypt_reencrypt);
		btn_encrypt_reencrypt.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v){
				reEncryptDialog();
			}
		});
		tv_firstSeed = (TextView)findViewById(R.id.tv_settings_firstseed);
		tv_firstSeed.setText(app.getFirstSeed());
		// After a language restart, edited text that was never saved replaces the stored seed in
		// the field.
		if(app.getLanChanged() && app.getOptionsActivity_isTextModified())
		{
			et_encrypt.setText(app.getChangedEncryptText());
		}
	}
	
	/**
	 * Shows the application's match flag as a label in green or orange-red.
	 */
	private void setMatchText()
	{
		if(app.getIsDBKeyMatch())
		{
			tv_match.setText(R.string.text_102);
			tv_match.setTextColor(getResources().getColor(R.drawable.LightSeaGreen));
		}
		else
		{
			tv_match.setText(R.string.text_103);
			tv_match.setTextColor(getResources().getColor(R.drawable.OrangeRed));
		}
	}
	
	/**
	 * Asks for the old seed, prefilled with the application's first seed and capped at
	 * Msg.I_ENCRYPT_LENGTH characters. The message shows the current seed, which the data will be
	 * encrypted with.
	 */
	private void reEncryptDialog()
	{
		final EditText et = new EditText(this);
		et.setText(app.getFirstSeed());
		et.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.setBackgroundResource(R.drawable.apptheme_edit_text_holo_dark);
		et.setTextColor(getResources().getColor(R.drawable.RoyalBlue));
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Msg.I_ENCRYPT_LENGTH) });

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.re_encrypt)
			   .setMessage(getString(R.string.msg_37) + AESEncryptor.getSeed()
	   						+ '\n' + getString(R.string.msg_36))
	   		   .setIcon(android.R.drawable.ic_dialog_info)
	   		   .setCancelable(false)
	   		   .setView(et)
	   		   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	   			// This empty listener only makes the dialog create a positive button. Its
	   			// behaviour is replaced after show.
	   			@Override
	   			public void onClick(DialogInterface dialog, int which){}
	   		   })
	   		   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {			
	   			@Override
	   			public void onClick(DialogInterface dialog, int which) {
	   				Msg.hideSoftInput(SettingsActivity.this, et);
	   			}
	   		   });
		AlertDialog dialog = builder.create();
		dialog.show();
		// replace the positive button's listener so the dialog stays open on invalid input
		Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(new CustomListener(dialog, et));
  	}

	/**
	 * Sum of the four per-type counts. For example, 2 symbols, 4 lowercase, 4 uppercase and 2
	 * digits give 12.
	 */
	private int getPasswordLength()
	{
		return app.getPasswordCharacters(Msg.I_PASSWORDTYPE_SYMBOL) + app.getPasswordCharacters(Msg.I_PASSWORDTYPE_LOWERCASE) +
			   app.getPasswordCharacters(Msg.I_PASSWORDTYPE_UPPERCASE) + app.getPasswordCharacters(Msg.I_PASSWORDTYPE_NUMBER);
	}

	/**
	 * The flag is saved before finish() because the overridden finish clears it. It is then put
	 * back so the new instance restores the edited seed text.
	 */
	private void reStart()
	{
    	Intent intent = getIntent();
    	boolean isTextModified = app.getOptionsActivity_isTextModified();
    	finish();
    	app.setOptionsActivity_isTextModified(isTextModified);
    	startActivity(intent);
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the home arrow and the menu back item go through onBackPressed, so the caller
		// always receives RESULT_OK.
		switch (item.getItemId()) {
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
		// Clearing the flag lets a later fresh open start with the seed buttons disabled. reStart
		// saves and restores it around this call.
		app.setOptionsActivity_isTextModified(false);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
	    setResult(RESULT_OK);
	    finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(db != null)
		{
			// Watchers are attached here, after onCreate has filled the fields, so the initial
			// setText calls neither mark the seed as modified nor rewrite the counts.
			et_encrypt.addTextChangedListener(encryptedTextWatcher);
			et_symbols.addTextChangedListener(new PasswordCharactersTextWatcher(et_symbols));
			et_lowers.addTextChangedListener(new PasswordCharactersTextWatcher(et_lowers));
			et_uppers.addTextChangedListener(new PasswordCharactersTextWatcher(et_uppers));
			et_numbers.addTextChangedListener(new PasswordCharactersTextWatcher(et_numbers));
		}
		// The screen closes itself when the application reports that it is not running.
		if(app == null || app.getIsAppRun() == false) finish();
	}
	
	private void setButtonStatus(Button btn, boolean enabled)
	{
		btn.setEnabled(enabled);
	}

	/**
	 * One instance per count field. The field's view id selects both the preference key and the
	 * password type. Empty or blank text counts as 0, so clearing the symbols field stores 0 under
	 * passwordSymbols and shrinks the total.
	 */
	private class PasswordCharactersTextWatcher implements TextWatcher
	{
		private EditText mEditText;
		
		public PasswordCharactersTextWatcher(EditText e)
		{
			mEditText = e;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
	              int after){}

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                    int count)
        {
        	String key = "";
        	int lengthValue = 0;
   			String str = s.toString().trim();
   			if(!str.equals("")) lengthValue = Integer.parseInt(str);
        	switch(mEditText.getId())
        	{
        		case R.id.et_settings_symbols:
        			key = "passwordSymbols";
        			app.setPasswordCharacters(Msg.I_PASSWORDTYPE_SYMBOL, lengthValue);
        		break;
        		case R.id.et_settings_lowers:
        			key = "passwordLowers";
        			app.setPasswordCharacters(Msg.I_PASSWORDTYPE_LOWERCASE, lengthValue);
        		break;
        		case R.id.et_settings_uppers:
        			key = "passwordUpperss";
        			app.setPasswordCharacters(Msg.I_PASSWORDTYPE_UPPERCASE, lengthValue);
        		break;
        		case R.id.et_settings_numbers:
        			key = "passwordNumbers";
        			app.setPasswordCharacters(Msg.I_PASSWORDTYPE_NUMBER, lengthValue);
        		break;
        	}
        	// Each keystroke commits the value at once and recomputes the total label.
        	SharedPreferences.Editor e = sprefFile.edit();
        	e.putInt(key, lengthValue);
        	e.commit();
        	tv_passwordLength.setText(String.valueOf(getPasswordLength()));
        }

		@Override
		public void afterTextChanged(Editable s) {}
	}
	
	/**
	 * Replaces the dialog's positive-button handling. Empty input, or input equal to the current
	 * seed, shows a toast and keeps the dialog open. Any other input closes it and starts the
	 * re-encryption.
	 */
	class CustomListener implements View.OnClickListener
	{
		private Dialog dialog;
		private EditText et;

		public CustomListener(Dialog dialog, EditText editText)
		{
			this.dialog = dialog;
			this.et = editText;
		}
		@Override
		public void onClick(View v)
		{
			final String etText = et.getText().toString().trim();
			// newSeed is the current seed and the target of the re-encryption. etText is the old
			// seed the stored values were encrypted with.
			final String newSeed = AESEncryptor.getSeed();
			et.setText(etText);
			if(etText.equals(""))
			{
				Toast.makeText(SettingsActivity.this, R.string.msg_34, Toast.LENGTH_SHORT).show();
			}
			else if(etText.equals(newSeed))
			{
				Toast.makeText(SettingsActivity.this, R.string.msg_42, Toast.LENGTH_SHORT).show();
			}
			else
			{
				dialog.dismiss();
				Msg.popThread(SettingsActivity.this, R.string.msg_38, new Runnable(){
					@Override
				   	public void run() {
					   // The database is fetched again because the location toggle may have
					   // reopened it at another path.
					   db = SQLite.getDB(SettingsActivity.this);
					   if(db != null)
					   {
						   boolean rs = true;
						   // Picks the doc_id and value of every content row whose field is marked
						   // as a password, for documents with id above 0.
						   Cursor cs = db.rawQuery("SELECT doc_id,datavalue " +
								   				   "FROM clas_field LEFT JOIN contents " +
								   				   "ON clas_field.clas_id=contents.clas_id " +
								   				   "AND clas_field.field_id=contents.field_id " +
											 	   "WHERE password=1 AND doc_id >0", null );
						   // One transaction means that a failure on any row can roll back every
						   // update made before it.
						   db.execSQL("BEGIN TRANSACTION;");
						   // decrypt each password with the old seed and encrypt it again with the current one
						   while(cs.moveToNext())
						   {
							   int docId = cs.getInt(0);
							   String dataValue = cs.getString(1);
							   try{
								   // AESEncryptor holds a single seed, so each row switches to the
								   // old seed to decrypt and back to the new seed to encrypt.
								   AESEncryptor.setSeed(etText);
								   dataValue = AESEncryptor.decrypt(dataValue);
								   AESEncryptor.setSeed(newSeed);
								   dataValue = AESEncryptor.encrypt(dataValue);
								   db.execSQL("UPDATE contents SET datavalue=? WHERE doc_id=?",
										   	  new Object[] { dataValue, docId });
							   }catch(Exception e){
								   final String msg = e.getMessage();
								   Msg.mHandler.post(new Runnable(){
									   @Override
									   public void run()
									   {
										   Msg.popFeedback(SettingsActivity.this, msg + "\n"
													   + getString(R.string.msg_39));
									   }
								   });
								   rs = false;
								   // The first failure stops the loop, and the rollback below
								   // discards the rows already updated.
								   break;
							   }
						   }
						   if(rs)
						   {
							   try{
								   // The key row is rewritten as "PasswordHome" encrypted with the
								   // new seed, which is the value the OK button's match check
								   // decrypts and compares.
								   db.execSQL("UPDATE settings SET keys=? WHERE id=0",
										   	  new Object[] { AESEncryptor.encrypt("PasswordHome") });
							   }catch(Exception e){
								   final String msg = e.getMessage();
								   Msg.mHandler.post(new Runnable(){
									   @Override
									   public void run()
									   {
										   Msg.popFeedback(SettingsActivity.this, msg + "\n"
													   + getString(R.string.msg_39));
									   }
								   });
								   rs = false;
							   }
						   }
						   cs.close();
						   if(rs)
						   {
							   // Only on success does the first seed become the current one and
							   // the match flag turn on. The labels are refreshed on the UI
							   // handler.
							   db.execSQL("COMMIT;");
							   app.setFirstSeed(newSeed);
							   app.setIsDBKeyMatch(true);
							   Msg.mHandler.post(new Runnable(){
								   @Override
								   public void run()
								   {
									   Msg.popAlert(SettingsActivity.this, R.string.msg_40);
									   tv_firstSeed.setText(app.getFirstSeed());
									   setMatchText();
								   }
							   });
						   }
						   else
						   {
							   db.execSQL("ROLLBACK;");
						   }
						   // This restores the current seed on every path, since a failed decrypt
						   // leaves the old seed set.
						   AESEncryptor.setSeed(newSeed);
					   }
					   else
					   {
						   Msg.mHandler.post(new Runnable(){
							   @Override
							   public void run()
							   {
								   Toast.makeText(SettingsActivity.this, R.string.msg_124,
										   Toast.LENGTH_LONG).show();
							   }
						   });
					   }
					}
				}, new Runnable(){@Override
				   	public void run() {}});
			}
		}
	}
}
