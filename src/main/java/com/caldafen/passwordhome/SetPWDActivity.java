/*
 * Lets the user pick a login mode (password, lock pattern or both), enter a password twice or draw
 * a pattern, and store the result encrypted in the application's SharedPreferences together with
 * the mode and seed index. onCreate reads the stored mode, decrypts any stored pattern and
 * password with the stored seedIndex, and fills the form. The "modified" flags live in
 * MyApplication: the text watcher sets the text flag, a returned pattern sets the pattern flag,
 * onBackPressed reads them to decide whether to ask before leaving, and finish clears both. The
 * show/hide-password state is the application's AddDataActivity lock flag, which setLock writes
 * and passwordLock reads.
 */
package com.caldafen.passwordhome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.haibison.android.lockpattern.LockPatternActivity;

public class SetPWDActivity extends MyActionBarActivity {

	private Spinner spn_loginMode; 
	/**
	 * Shows the spinner's current item text; clicking it opens the spinner with performClick.
	 */
	private Button btn_loginMode; 
	private ImageButton ibtn_lockPattern; //手势设置按钮
	private TextView tv_lockPattern, //手势设置标题
					 tv_draw; //手势本身
	private LinearLayout ll_password, ll_lockPattern;
	private MenuItem mi_showPassword, mi_hidePassword;
	
	private EditText et_pwd, et_apwd;
	private String pwd, apwd, lockPattern; //lockPattern是手势密码
	private SharedPreferences sprefFile;
	/**
	 * seedIndex picks the key used to decrypt the stored values; every save re-encrypts with
	 * Msg.I_SEED_PASSWORD_01 and writes that index back.
	 */
	private int loginMode, seedIndex; //loginMode - 登录模式（密码、手势、密码和手势），seedIndex - 种子索引(0 or 1)
	private MyApplication app;

	/* 文本改变事件监听类 */
	private TextWatcher textWatcher = new TextWatcher() {  
		  
		@Override  
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{  
		}  
		  
		@Override  
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{	  
		}  
		  
		@Override  
		public void afterTextChanged(Editable s) 
		{  
			// Any edit in the password box marks the form dirty so that leaving asks for
			// confirmation. The watcher is attached in onResume, after onCreate has filled the
			// boxes, so loading the saved password does not set this flag.
			app.setSetPWDActivity_isTextModified(true);  
		}  
	}; 
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pwd);
		
		app = ((MyApplication) getApplication());
		sprefFile = app.getSharedPreferences(); //保险箱文件

		/* ActionBar设置*/
		ActionBar actionBar = getSupportActionBar(); 
		
		// 设置模式为导航模式
		actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );
		// 显示应用图标旁的小箭头，用户可以按它返回上一层。
		actionBar.setDisplayHomeAsUpEnabled( true );
		// 显示应用的标题。
		actionBar.setDisplayShowTitleEnabled( true );
		actionBar.setTitle(R.string.title_02);  

		/* 获取页面控件 */
		ll_password = (LinearLayout) findViewById(R.id.ll_setpwd_password);
		ll_lockPattern = (LinearLayout) findViewById(R.id.ll_setpwd_lockpattern);
		spn_loginMode = (Spinner) findViewById(R.id.spn_setpwd_loginmode);
		btn_loginMode = (Button) findViewById(R.id.btn_setpwd_loginmode);
		btn_loginMode.setText(spn_loginMode.getSelectedItem().toString());
		ibtn_lockPattern = (ImageButton) findViewById(R.id.ibtn_pwd_lockpattern);
		tv_lockPattern = (TextView) findViewById(R.id.tv_setpwd_lockpattern);
		tv_draw = (TextView) findViewById(R.id.tv_setpwd_draw);
		Button btn_cancel = (Button) findViewById(R.id.btn_setpwd_cancel);
		Button btn_ok = (Button) findViewById(R.id.btn_setpwd_ok);

		/* 初始化下拉列表框和手势设置控件 */
		spn_loginMode.setSelection(
				loginMode = sprefFile.getInt("loginMode", Msg.I_LOGINMODE_DEFAULT));
		showLoginMode(loginMode);
		lockPattern = sprefFile.getString("lockPattern", "");
		seedIndex = sprefFile.getInt("seedIndex", Msg.I_SEED_PASSWORD_DEFAULT);
		if (!lockPattern.equals("")) {
			try {
				// A stored pattern that fails to decrypt is reported and then treated as not set,
				// which makes OK in pattern modes show msg_114 or msg_115.
				lockPattern = AESEncryptor.passwordDecrypt(lockPattern, //解码
										seedIndex); 
			} catch (Exception ee) {
				Msg.popFeedback(this, ee.getMessage()); //提交反馈信息
				// As with the password below, a pattern that cannot be decrypted counts as none.
				lockPattern = "";
			}
		}
		
		//下拉列表选项改变事件
		spn_loginMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				showLoginMode(position);
				btn_loginMode.setText(spn_loginMode.getSelectedItem().toString());
				// The selection sets the loginMode that the OK and back handlers switch on. It is
				// written to preferences only with the password or pattern that OK saves.
				loginMode = position; //成员变量登录模式为当前模式
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		btn_loginMode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				spn_loginMode.performClick();
			}
		});
		
		//设置手势按钮
		ibtn_lockPattern.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
						null, SetPWDActivity.this, LockPatternActivity.class);
				// Request code 0 is the case that onActivityResult handles.
				startActivityForResult(intent, 0); 
			}
		});
		
		//取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel goes through onBackPressed so the discard-changes prompt applies here
				// too.
				SetPWDActivity.this.onBackPressed();
			}
		});
		
		//确定按钮
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both boxes are read into fields at click time; the deferred save below uses the
				// field pwd.
				pwd = et_pwd.getText().toString(); //获取文本框录入的密码
				apwd = et_apwd.getText().toString(); //确认密码

				switch (loginMode) { //根据登录模式保存相应的密码内容
	            case Msg.I_LOGINMODE_PASSWORD: //只有密码
	            	// An empty password skips the confirm-box check. savePWD only runs from the
	            	// Runnable passed to Msg.popRun with msg_07, and it stores "keys" as an empty
	            	// string.
	            	if (pwd.equals("")) { //未输入密码
						Msg.popRun(SetPWDActivity.this, R.string.msg_07,
								new Runnable() {

							@Override
							public void run() {
								if (savePWD(pwd) == 0) 
									finish();
							}
							
						} );
					}
					//两次密码是否一致
					else if (pwd.equals(apwd)) {
						if (savePWD(pwd) == 0) 
							finish();
					} 
					else 
						Msg.popAlert(SetPWDActivity.this, //弹出消息
								R.string.msg_06, R.string.msg_10);
	                break;
	            case Msg.I_LOGINMODE_PATTERN: //只有手势
	            	//未设置手势密码
	            	if (lockPattern.equals("")) 
	            		Msg.popAlert(SetPWDActivity.this, R.string.msg_06,
	                			R.string.msg_114);
					else if (saveLockPattern(lockPattern) == 0) 
						finish();
	                break;
	            // Both mode needs a non-empty password, a non-empty pattern and matching boxes.
	            case Msg.I_LOGINMODE_PASSWORD_PATTERN: //密码和手势
					//未录入密码或手势
					if (pwd.equals("")||lockPattern.equals("")) 
						Msg.popAlert(SetPWDActivity.this, R.string.msg_06,
								R.string.msg_115);
					else if (pwd.equals(apwd)) {
						// The && short-circuits: if savePWD returns -1, the pattern is not saved
						// and the activity stays open.
						if (savePWD(pwd) == 0 
								&& saveLockPattern(lockPattern) == 0)
							finish();
					}
					else 
						Msg.popAlert(SetPWDActivity.this, //弹出消息
								R.string.msg_06, R.string.msg_10);
	                break;
	            }
			}
		});
		
		//密码文本框和确认密码框
		et_pwd = (EditText) findViewById(R.id.et_setpwd_pwd);
		et_apwd = (EditText) findViewById(R.id.et_setpwd_apwd);
		
		// This local pwd shadows the field pwd and is used only to prefill the two boxes.
		String pwd = sprefFile.getString("keys", ""); //获取已保存密码
		/* 如果存在已保存的密码 */
		if (!pwd.equals("")) {
			try {
				pwd = AESEncryptor.passwordDecrypt(pwd, //解码
										seedIndex); 
			} catch (Exception ee) {
				Msg.popFeedback(this, ee.getMessage()); //提交反馈信息
				pwd = "";
			}
		}
		et_pwd.setText(pwd);
		et_apwd.setText(pwd);
		
		// Applies the stored show/hide state to the boxes and to tv_draw.
		setLock(app.getAddDataActivity_lock());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				/* 记录新设置的图案 */
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				// The pattern is kept as plain text in memory; saveLockPattern encrypts it only
				// when OK is pressed.
				lockPattern = String.valueOf(pattern);
				tv_lockPattern.setText(R.string.text_79);
				app.setSetPWDActivity_isPatternModified(true);
				// Called again so that tv_draw shows the new pattern if passwords are currently
				// shown.
				setLock(app.getAddDataActivity_lock());
			}
			break;
		}
	}


	@Override
	public void onResume()
	{	
		super.onResume();
		
		et_pwd.addTextChangedListener(textWatcher);
		
		// Closes the screen when the application reports it is not running, such as after the
		// process was recreated.
		if (app == null || app.getIsAppRun() == false) {
			finish();
		} 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// 加载菜单资源文件。
		getMenuInflater().inflate(R.menu.set_pwd, menu);
		mi_showPassword = menu.findItem(R.id.action_showpassword);
		mi_hidePassword = menu.findItem(R.id.action_hidepassword);
		// Must come after the two findItem calls, because passwordLock sets their visibility.
		passwordLock();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean returnBack = true;
		
		// 处理菜单点击项目。
		switch (item.getItemId()) {
		case android.R.id.home: //应用顶部左上角图标
		case R.id.action_back: 
			onBackPressed();
			break;
		case R.id.action_showpassword: //显示密码
			// Only one of the two menu items is visible at a time: showing passwords switches the
			// menu to offer "hide", and hiding switches it to offer "show".
			setLock(false);
			passwordLock();
			break;
		case R.id.action_hidepassword: //隐藏密码
			setLock(true);
			passwordLock();
			break;
		default:
			returnBack = super.onOptionsItemSelected(item);
			break;
		}
		return returnBack;
	}
	
	@Override
	public void onBackPressed() //(返回键)
	{
		// A mode change alone sets neither flag. Password mode checks only the text flag, pattern
		// mode only the pattern flag, and both mode checks either one. Any other loginMode value
		// leaves the activity open.
		switch (loginMode) {
		case Msg.I_LOGINMODE_PASSWORD: //只有密码
            if (app.getSetPWDActivity_isTextModified() == true) 
            	Msg.popRun(this, R.string.msg_108, new Runnable() { //确认是否放弃修改

					@Override
					public void run() {
						finish();
					}
				});
			else 
            	finish();
			break;
        case Msg.I_LOGINMODE_PATTERN: //只有手势密码
        	if (app.getSetPWDActivity_isPatternModified() == true) 
            	Msg.popRun(this, R.string.msg_109, new Runnable() { //确认是否放弃修改

					@Override
					public void run() {
						finish();
					}
				});
			else 
            	finish();
        	break;
        case Msg.I_LOGINMODE_PASSWORD_PATTERN: //密码和手势都用
        	if (app.getSetPWDActivity_isTextModified() == true 
        			|| app.getSetPWDActivity_isPatternModified() == true) {
            	Msg.popRun(this, R.string.msg_110, new Runnable() { //确认是否放弃修改

					@Override
					public void run() {
						finish();
					}
				});
        	}
			else 
            	finish();
            break;
        }
	}
	
	/* 保存手势密码到Preference */
	private int saveLockPattern(String lockPattern) 
	{
		int flag = 0;
		
		try {
			// The pattern is always encrypted with seed 01, and that index is stored with it so
			// onCreate can decrypt it.
			lockPattern = AESEncryptor.passwordEncrypt(lockPattern, Msg.I_SEED_PASSWORD_01);
		} catch (Exception ee) {
			Msg.popFeedback(this,
					getResources().getString(R.string.text_78)
					+ getResources().getString(R.string.text_998)
					+ ee.getMessage());
			return -1;
		}
		
		// Mode and seed index are written with the pattern. commit writes synchronously before the
		// toast and before the caller finishes.
		SharedPreferences.Editor e = app.getSharedPreferences().edit();
		e.putString("lockPattern", lockPattern);
		e.putInt("seedIndex", Msg.I_SEED_PASSWORD_01);
		e.putInt("loginMode", loginMode);
		e.commit();
		
		Toast.makeText(this, R.string.msg_12, Toast.LENGTH_SHORT).show();
		// Returns 0 on success and -1 when encryption fails; callers finish only on 0.
		return flag;
	}

	/* 保存密码到Preference */
	private int savePWD(String pwd) 
	{
		int flag = 0;

		// An empty password is stored unencrypted as "", which onCreate reads as "no saved
		// password".
		if (!pwd.equals("")) {
			try {
				pwd = AESEncryptor.passwordEncrypt(pwd, Msg.I_SEED_PASSWORD_01);
			} catch (Exception ee) {
				Msg.popFeedback(this,
						getResources().getString(R.string.text_77)
						+ getResources().getString(R.string.text_998)
						+ ee.getMessage());
				return -1;
			}
		}

		SharedPreferences.Editor e = app.getSharedPreferences().edit();
		e.putString("keys", pwd);
		e.putInt("loginMode", loginMode);
		e.putInt("seedIndex", Msg.I_SEED_PASSWORD_01);
		e.commit();
		
		Toast.makeText(this, R.string.msg_12, Toast.LENGTH_SHORT).show();
		return flag;
	}
	
	/* 根据登录方式，显示密码或者手势模式的控件 */
	private void showLoginMode(int mode) 
	{
		// Mode values other than the three constants leave the visibility unchanged.
		switch (mode) {
		case Msg.I_LOGINMODE_PASSWORD: //只有密码
			ll_password.setVisibility(View.VISIBLE);
			ll_lockPattern.setVisibility(View.GONE);
			break;
		case Msg.I_LOGINMODE_PATTERN: //只有手势
			ll_password.setVisibility(View.GONE);
			ll_lockPattern.setVisibility(View.VISIBLE);
			break;
		case Msg.I_LOGINMODE_PASSWORD_PATTERN: //密码和手势
			ll_lockPattern.setVisibility(View.VISIBLE);
			ll_password.setVisibility(View.VISIBLE);
			break;
		}

	}
	
	/* 操作菜单中的项是显示还是隐藏 */
	private void passwordLock() {
		boolean isLock = app.getAddDataActivity_lock();
		
		// When the form is locked (passwords hidden), the "show" item is offered; otherwise the
		// "hide" item is offered.
		mi_showPassword.setVisible(isLock);
		mi_hidePassword.setVisible(!isLock);
	}
	
	private void setLock(boolean isLock) {
		// setInputType on a box that has the watcher attached can fire afterTextChanged, so the
		// flag is saved here and restored at the end; switching visibility then never counts as an
		// edit.
		boolean isModified = app.getSetPWDActivity_isTextModified(); //获取内容是否被修改，传入有可能被改变的值，再传出
		
		if (isLock) {          
			et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); //隐藏密码
			et_apwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); //隐藏密码
			// While locked, tv_draw shows a fixed string instead of the plain pattern.
			tv_draw.setText(R.string.text_998);
		} else { //显示密码
			et_pwd.setInputType(InputType.TYPE_CLASS_TEXT); //显示密码
			et_apwd.setInputType(InputType.TYPE_CLASS_TEXT); //显示密码
			tv_draw.setText(lockPattern);
		}
		// Stored on the application, so the choice persists across screens that read
		// getAddDataActivity_lock.
		app.setAddDataActivity_lock(isLock);
		app.setSetPWDActivity_isTextModified(isModified);
	}
	
	@Override
	public void finish() 
	{
		// Every save and discard path ends here. Clearing both flags makes the next visit start
		// unmodified.
		app.setSetPWDActivity_isTextModified(false);
		app.setSetPWDActivity_isPatternModified(false);
		super.finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	
}
