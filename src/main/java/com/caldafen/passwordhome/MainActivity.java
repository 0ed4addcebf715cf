/*
 * The main screen of a password store. On creation it checks a login session kept in shared
 * preferences and, when no valid pass exists, sends the user to a password or lock-pattern screen.
 * It then opens the SQLite database, or creates and seeds a new one, upgrades its schema, and
 * builds a three-page ViewPager kept in step with action bar tabs and a navigation drawer.
 * Fragment callbacks route a change made on one page into count and list refreshes on the other
 * pages, which are found through getPagerFragment. Child screens report back through
 * onActivityResult by request code, and flags shared across screens live in the MyApplication
 * object.
 */
package com.caldafen.passwordhome;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.haibison.android.lockpattern.LockPatternActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Implements the callback interfaces of the three pager pages, the search fragment and the drawer,
 * plus the tab and page listeners, so that this activity is the hub every page talks through.
 */
public class MainActivity extends MyActionBarActivity implements
                                                      ClasFragment.OnFragmentInteractionListener
                                                      ,FavoriteFragment.OnFragmentInteractionListener
                                                      ,TagFragment.OnFragmentInteractionListener
                                                      ,SearchFragment.OnFragmentInteractionListener
                                                      ,ActionBar.TabListener
                                                      ,ViewPager.OnPageChangeListener
                                                      ,NavigationDrawerFragment.NavigationDrawerCallbacks{
	/**
	 * pass mirrors the "pass" preference. isDbFailed is set by onDbFailed and then blocks
	 * settings, import, reorder and the add actions. isShowInitMsg is raised by loadDb when a
	 * database had to be recreated on a later run.
	 */
	private boolean isShowInitMsg = false,pass,isDbFailed = false;
	/**
	 * isShowUpdate keeps the new-version prompt to one showing per instance. isFavorite is kept
	 * from editData for when request 99 returns. isUpdateChecked makes checkAppUpdate run only
	 * once.
	 */
	private boolean isShowUpdate = false,isFavorite,isUpdateChecked = false;
	/**
	 * Stays false for an instance that was not the task root, so finish and onDestroy skip the
	 * app-level cleanup that only the real launch owns.
	 */
	private boolean isLaunch;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private CharSequence mTitle;
	private ActionBar actionBar;
	private FragmentManager fragmentManager;
	private MyPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private SharedPreferences sprefFile;
	private SQLiteDatabase db;
	private SearchFragment searchFragment;
	/**
	 * startCount is read once from preferences at creation, and 0 means no exit has been recorded
	 * yet. contentId and tagId hold what editData opened, for use when request 99 returns.
	 */
	private int startCount,contentId,tagId;
	private String dbPath;
	/**
	 * Set by setLastLoginTime when the app is entered. onResume uses it to hold back the update
	 * prompt until L_MAIN_SHOW_SESSION milliseconds have passed.
	 */
	private long loginTime;
	/**
	 * Rebuilt on every onPrepareOptionsMenu; they stay null until the menu is first inflated,
	 * which is why setEditActionIcon checks mi_addclas first.
	 */
	private MenuItem mi_addclas,mi_addtag,mi_additem,mi_reorder;
	private MyApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Starts hidden, so the pager stays invisible until an unlock succeeds; it becomes VISIBLE
	    // right away only when the session is still valid or no password is stored.
	    int uiStatus = View.GONE;
		super.onCreate(savedInstanceState);
		isLaunch = true;		

		// A second instance that is not the task root finishes at once without touching app, and
		// its cleared isLaunch lets finish and onDestroy skip the shared cleanup.
		if (!isTaskRoot()) {
			isLaunch = false;
			finish();
		}else{
			setContentView(R.layout.activity_main);
			app = (MyApplication)getApplication();
			app.setIsMainActivityExist(true);
	        app.setIsFinish(false);
	        app.mainActivity = this;
	        app.setIsAppRun(true);

	        //Shared Preferences
			sprefFile = app.getSharedPreferences();
			long nowLoginTime = System.currentTimeMillis();
			// Defaults to 0, so the very first launch sees a huge gap and always takes the locked
			// branch below.
			long lastLoginTime = sprefFile.getLong("lastLoginTime",0);
			
			// A relaunch within L_PASS_SESSION milliseconds of the last login reuses the stored
			// pass flag; any longer gap stores pass as false so the user must unlock again.
			if(nowLoginTime - lastLoginTime < Msg.L_PASS_SESSION){
			    pass = getPassStatus();
			}else{
				setPass(false);
				pass = false;
			}

			// Read before any branch below because the empty-password paths use it to tell a first
			// run (0) from a later one.
			startCount = getStartCount();

	        // The stored password and pattern are both encrypted with the seed at seedIndex, and
	        // loginMode decides which unlock screen is shown.
	        if (!pass) {
				String keys = sprefFile.getString("keys", "");
				String lockPattern = sprefFile.getString("lockPattern", "");
				int seedIndex = sprefFile.getInt("seedIndex", Msg.I_SEED_PASSWORD_DEFAULT);
				Intent it;

				switch (sprefFile.getInt("loginMode", Msg.I_LOGINMODE_DEFAULT)) {
				case Msg.I_LOGINMODE_PASSWORD:
					// With no password stored the user counts as passed. A first run offers to
					// open SetPWDActivity to create one, while later runs only show a toast.
					if (keys.equals("")) {

						setPass(true);

						if (startCount == 0) {
							Msg.popRun(this, R.string.msg_02, new Runnable() {
								@Override
								public void run() {
									MainActivity.this.startActivity(new Intent(
											MainActivity.this,
											SetPWDActivity.class));
								}
							});
						} else
							Toast.makeText(this, R.string.msg_92, Toast.LENGTH_SHORT)
									.show();

						uiStatus = View.VISIBLE;
					} else {

						try {
							// A failed decryption shows the error through popFeedback and requests
							// finish.
							keys = AESEncryptor.passwordDecrypt(keys, seedIndex);
						} catch (Exception e) {
							Msg.popFeedback(this, e.getMessage());
							finish();
						}

						// InputPWDActivity compares the entry against the decrypted password and
						// answers on request 0, where onActivityResult reads the boolean "result"
						// extra.
						it = new Intent(this, InputPWDActivity.class);
						it.putExtra("pwd", keys);
						startActivityForResult(it, 0);
					}
					break;

				case Msg.I_LOGINMODE_PATTERN:
					// An empty stored pattern is handled like an empty password: the user is
					// passed and offered setup on a first run.
					if (lockPattern.equals("")) {

						setPass(true);

						if (startCount == 0) {
							Msg.popRun(this, R.string.msg_02, new Runnable() {
								@Override
								public void run() {
									MainActivity.this.startActivity(new Intent(MainActivity.this,SetPWDActivity.class));
								}
							});
						} else {
							Toast.makeText(this, R.string.msg_92, Toast.LENGTH_SHORT).show();
						}

						uiStatus = View.VISIBLE;
					} else {				

						try {
							lockPattern = AESEncryptor.passwordDecrypt(lockPattern, seedIndex);
						} catch (Exception e) {
							Msg.popFeedback(this, e.getMessage());
							finish();
						}

						// PATTERN //
						isInLock = true;
						// Hands the decrypted pattern to the lock-pattern library for comparison;
						// request 8 comes back with RESULT_OK, RESULT_CANCELED or RESULT_FAILED.
						it = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
								this, LockPatternActivity.class);
						it.putExtra(LockPatternActivity.EXTRA_PATTERN,
								lockPattern.toCharArray());
						startActivityForResult(it, 8);
					}
					break;

				// The password is required here, and the pattern is decrypted only when one is
				// stored. Otherwise the empty string is passed through, so InputPWDActivity always
				// receives both extras.
				case Msg.I_LOGINMODE_PASSWORD_PATTERN:
					if (keys.equals("")) {

						setPass(true);

						if (startCount == 0) {
							Msg.popRun(this, R.string.msg_02, new Runnable() {
								@Override
								public void run() {
									MainActivity.this.startActivity(new Intent(
											MainActivity.this,
											SetPWDActivity.class));
								}
							});
						} else
							Toast.makeText(this, R.string.msg_92, Toast.LENGTH_SHORT)
									.show();

						uiStatus = View.VISIBLE;
					} else {

						try {
							keys = AESEncryptor.passwordDecrypt(keys, seedIndex);
							if (!lockPattern.equals(""))
								lockPattern = AESEncryptor.passwordDecrypt(
										lockPattern, seedIndex);
						} catch (Exception e) {
							Msg.popFeedback(this, e.getMessage());
							finish();
						}

						it = new Intent(this, InputPWDActivity.class);
						it.putExtra("pwd", keys);
						it.putExtra("lockPattern", lockPattern);
						startActivityForResult(it, 0);
					}
					break;
					
				}

	        }else{
	            uiStatus = View.VISIBLE;
	        }

	        // Stamps the current time as the app's paused time, the same stamp that is refreshed
	        // after a successful pattern unlock.
	        app.setActivityPausedTime(System.currentTimeMillis());
	        
	        // appEntry fails only when the database cannot be opened, and then the activity
	        // closes.
	        if(!appEntry(uiStatus)){
	        	finish();
	        }
	        
		}
	}
	
    public void setFavorites(){
	    
	    // The count of subjects flagged favorite feeds the drawer badge. This needs both db and
	    // mNavigationDrawerFragment, so it can run only after appEntry has loaded the database and
	    // built the UI.
	    Cursor cs = db.rawQuery("SELECT COUNT(*) FROM subject WHERE favorite=1", null);
	    cs.moveToFirst();
	    mNavigationDrawerFragment.setFavorites(cs.getInt(0));
	    cs.close();
	}
	
	/**
	 * Called each time the menu is prepared while the drawer is closed. It re-applies the title of
	 * the selected tab and makes sure the tabs exist.
	 */
	public void restoreActionBar() {
		actionBar.setDisplayShowTitleEnabled(true);
		setActionTitle(actionBar.getSelectedNavigationIndex()); 
		addTab();
	}
	
	private boolean getPassStatus(){
		return sprefFile.getBoolean("pass", false);
	}
	
	/**
	 * commit writes the flag synchronously, and the field is kept in step so later checks in this
	 * instance agree with the stored value.
	 */
	private void setPass(boolean value){		
		SharedPreferences.Editor e = sprefFile.edit();
		e.putBoolean("pass", value);
		e.commit();
		pass = value;				
	}
	
	private int getStartCount(){
		return sprefFile.getInt("startCount", 0);
	}
    
	/**
	 * Runs on every menu preparation and whenever search ends, so the tabs are added only while
	 * none exist. Their order 0, 1, 2 matches the pager's page order.
	 */
	private void addTab() {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		if(actionBar.getTabCount() == 0){
	        actionBar.addTab(actionBar.newTab().setText(R.string.tab_section1).setTabListener(this));
	        actionBar.addTab(actionBar.newTab().setText(R.string.tab_section2).setTabListener(this));
	        actionBar.addTab(actionBar.newTab().setText(R.string.tab_section3).setTabListener(this));		
		}
	}
	
	/**
	 * After a language change, this re-reads every resource string shown on the drawer, the title,
	 * the tabs and each page already created. Pages the pager has not built yet come back null and
	 * are skipped, and they pick up the new language when built.
	 */
	private void refreshText(){
		mNavigationDrawerFragment.resetMenu();
		setActionTitle(app.getCurrentFragmentNo());
		// Tabs exist only after addTab has run, so the count check avoids getTabAt on missing
		// tabs.
		if(actionBar.getTabCount() == 3){
			actionBar.getTabAt(0).setText(R.string.tab_section1);
			actionBar.getTabAt(1).setText(R.string.tab_section2);
			actionBar.getTabAt(2).setText(R.string.tab_section3);
		}
		Fragment fragment = getPagerFragment(1);
	    if(fragment != null){
	    	((TagFragment)fragment).setNoTagText();
	    	((TagFragment)fragment).resetMessage();
	    }
	    
		fragment = getPagerFragment(0);
	    if(fragment != null){
	    	((ClasFragment)fragment).resetMessage();
	    }
	    
	    fragment = getPagerFragment(2);
	    if(fragment != null){
	    	((FavoriteFragment)fragment).resetMessage();
	    }

	    setFavorites();
	}
	
	private void showInitMsg(){
	    // Requires a visible pager, meaning the user is unlocked. Clearing the flag makes the
	    // alert appear once even though onActivityResult calls this again after an unlock.
	    if(viewPager.getVisibility() == View.VISIBLE && isShowInitMsg){
	        Msg.popAlert(this, R.string.msg_01);
            isShowInitMsg = false;
	    }
	}
	
	/**
	 * The order matters: the database must be open before the version checks and the login stamp,
	 * and prepareUI must run before setFavorites, which needs the drawer, and before showInitMsg,
	 * which needs viewPager.
	 */
	private Boolean appEntry(int status){
		Boolean result = false;
		
		if(this.loadDb()){
	    	checkAppVersion();	
	    	checkDBVersion();
	    	setLastLoginTime();	
	    	prepareUI(status);
	    	app.increaseAdLoadedCount(); // stands in for the ad service (not part of this program): one ad loaded
	    	setFavorites();
	    	showInitMsg();
	    	showEncryptMsg();	
	    	result = true;
		}
		
		return result;
	}
	
	private void showEncryptMsg(){
		// The match flag is decided earlier in the same entry by checkDBVersion.
		if(!app.getIsDBKeyMatch()){
	        Msg.popAlert(this, R.string.msg_132);
		}
	}
	
	private void checkAppUpdate(){
	    // Set first so onResume calls this once per instance, whether or not a request is actually
	    // sent.
	    isUpdateChecked = true;
	    
	    if(app.getIsCheckUpdate()){
	    	// The absolute difference keeps a clock set backward from forcing a new check. A check
	    	// made less than L_MAIN_CHECK_SESSION milliseconds ago in either direction skips the
	    	// request and clears the new-version flag.
	    	if(Math.abs(System.currentTimeMillis() - app.getLastVersionCheckTime()) < Msg.L_MAIN_CHECK_SESSION){
	    		app.setHasNewVersion(false);
	    	}else{
	            // Shows "--" while the asynchronous parse of the version XML from the URL resource
	            // runs; if starting it throws, the text_105 message is stored instead.
	            app.setLastVersionCheck("--");

	            try{
    	            ParseXmlAsync parseXmlAsync = new ParseXmlAsync((MyApplication)getApplication(), this, Msg.I_XML_FROM_URL, getString(R.string.xml_01));
    		        parseXmlAsync.execute();
	            }catch(NullPointerException npe){
	                app.setLastVersionCheck(getResources().getString(R.string.text_105));
	            }catch(Exception e){
	                app.setLastVersionCheck(getResources().getString(R.string.text_105));
	            }

	    	}
	    }else{
	    	app.setHasNewVersion(false);	    	
	    }
	}
	
	/**
	 * status is the visibility worked out in onCreate: GONE keeps the pages hidden behind the
	 * unlock screen until onActivityResult reveals them.
	 */
	private void prepareUI(int status){
		fragmentManager = getSupportFragmentManager();
		actionBar = getSupportActionBar();
		searchFragment = (SearchFragment)fragmentManager.findFragmentById(R.id.frg_main_search);
		
		// FRAGMENT //
		pagerAdapter = new MyPagerAdapter(fragmentManager);		

		viewPager = (ViewPager) findViewById(R.id.vp_main_pager);
		viewPager.setVisibility(status);
		viewPager.setAdapter(pagerAdapter);
        // Swipes report here and update the tabs, while onTabSelected moves the pager, which keeps
        // both views pointing at the same page.
        viewPager.setOnPageChangeListener(this);
        viewPager.setPageMarginDrawable(R.drawable.bg_grey_border);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin_width));
        
		mNavigationDrawerFragment = (NavigationDrawerFragment)
        fragmentManager.findFragmentById(R.id.frg_main_drawer);
		
		mNavigationDrawerFragment.setUp(
        R.id.frg_main_drawer,
        (DrawerLayout) findViewById(R.id.drawer_layout));
		
		// Overflow forcing is applied only from API level 14 up.
		if(Build.VERSION.SDK_INT >= 14){
			getOverflowMenu();
		}			
	}
	
	private void checkDBVersion(){
		int dbVersion = 0;
	    String dbKey = "";
	    boolean hasVersionRecord = false;
		
		try{
	    	// The row with id 0 holds the schema version and the data key. If the query throws,
	    	// the settings table predates those columns.
	    	Cursor cs=db.rawQuery("SELECT int_value,IFNULL(keys,'') FROM settings WHERE id=0",null);
	    	if(cs.moveToFirst()){
	    		hasVersionRecord = true;
	    		dbVersion = cs.getInt(0);
	    		dbKey = cs.getString(1);
	    	}
	    	cs.close();
	    }
		catch(Exception e){
			 //資料庫沒有版本旗標欄位
			 try{
				 // Adds the missing columns and a version row in one transaction. Any failure is
				 // swallowed, and dbVersion stays 0 for the switch below.
				 db.execSQL("BEGIN TRANSACTION;");
			     //STEP_01: table settings
		    	 db.execSQL("ALTER TABLE settings ADD COLUMN int_value INT NOT NULL DEFAULT (0)");
		    	 db.execSQL("ALTER TABLE settings ADD COLUMN str_value VARCHAR( 512 )");
		    	 
		    	 //STEP_02: add DB_VERSION flag
		    	 db.execSQL("INSERT INTO settings(id,keys,int_value,str_value) VALUES(0,'',2,'1.2')");
		    	 db.execSQL("COMMIT;");
		    	 // The version row now exists, so the upgrade below updates it.
		    	 hasVersionRecord = true;
			 }catch(Exception e1){}
		}
	    
	    //檢查是否為預設的DATA_KEY		    
	    if(dbKey.equals("")){
	    	// An empty key defers to SQLite.verifyEncrypt. A result of 1 marks a match and stores
	    	// the key, 0 marks a mismatch, and any other result leaves the app flag as it was.
	    	int rs = SQLite.verifyEncrypt(1);
	    	if(rs == 1){ //DB_KEY可用
	    		app.setIsDBKeyMatch(true);
				SQLite.setDBKey();
	    	}else if(rs == 0){ //DB為其他key加密
	    		app.setIsDBKeyMatch(false);
	    	}
	    }else{
	    	try {
	    		// A stored key counts as matching only if it decrypts to the fixed text; any
	    		// decryption exception is treated as a mismatch.
	    		if(AESEncryptor.decrypt(dbKey).equals("PasswordHome")){
	    			app.setIsDBKeyMatch(true);
	    		}else{
	    			app.setIsDBKeyMatch(false);
	    		}
	    	} catch (Exception e) {
	    		app.setIsDBKeyMatch(false);
	    	}
	    }
	    
	    // The two oldest versions run the tag and type upgrades and then stamp version 2. Versions
	    // 02 and 03 need nothing. Any other value deletes the version row and runs the whole check
	    // again against the now-missing row.
	    switch(dbVersion){
	    case Msg.I_DBVERSION_NO_OLD:
	    case Msg.I_DBVERSION_NO_01:
	    	try{
	    		// Probes for the tag table. The exception thrown when it is absent triggers
	    		// creation of the tag schema and its five default tags.
	    		Cursor cs = db.rawQuery("SELECT tag_id FROM tag LIMIT 1", null);
	    		cs.moveToFirst();
	    		cs.close();
	    	}catch(Exception e){
	    		db.execSQL("BEGIN TRANSACTION;");
	    		
	    		//STEP_01: Alter And Add Table
		    	db.execSQL("ALTER TABLE subject ADD COLUMN tag_id INTEGER");
		    	db.execSQL("ALTER TABLE subject ADD COLUMN tsn INTEGER");
		    	db.execSQL("CREATE INDEX idx_subject_tag_id_tsn ON subject (tag_id,tsn ASC);");
		    	db.execSQL("CREATE TABLE tag(tag_id INTEGER NOT NULL,tag_nm VARCHAR( 30 ),sn INTEGER NOT NULL,icon INTEGER NOT NULL,remark  VARCHAR( 256 ),PRIMARY KEY ( tag_id )  ON CONFLICT ROLLBACK);");
		    	db.execSQL("CREATE INDEX idx_tag_sn ON tag (sn ASC );");
		    	
		    	//STEP_02: add new settings
		    	db.execSQL("INSERT INTO tag(tag_id,tag_nm,sn,icon,remark) VALUES(1,'" + getString(R.string.tagnm_01) + "',1,7,'" + getString(R.string.tagremark_01).trim().replace("'", "''") + "')");
		    	db.execSQL("INSERT INTO tag(tag_id,tag_nm,sn,icon,remark) VALUES(2,'" + getString(R.string.tagnm_02) + "',2,4,'" + getString(R.string.tagremark_02).trim().replace("'", "''") + "')");
		    	db.execSQL("INSERT INTO tag(tag_id,tag_nm,sn,icon,remark) VALUES(3,'" + getString(R.string.tagnm_03) + "',3,9,'" + getString(R.string.tagremark_03).trim().replace("'", "''") + "')");
		    	db.execSQL("INSERT INTO tag(tag_id,tag_nm,sn,icon,remark) VALUES(4,'" + getString(R.string.tagnm_04) + "',4,1,'" + getString(R.string.tagremark_04).trim().replace("'", "''") + "')");
		    	db.execSQL("INSERT INTO tag(tag_id,tag_nm,sn,icon,remark) VALUES(5,'" + getString(R.string.tagnm_05) + "',5,8,'" + getString(R.string.tagremark_05).trim().replace("'", "''") + "')");
		    	db.execSQL("COMMIT;");
	    	}finally{
		    	// Runs in finally, so subjects without a tag are repaired whether or not the tag
		    	// table had to be created.
		    	checkTagData(); //檢查是否存在無tag_id的資料
	    	}

	    	try{
	    		// Probes for the clas_type column; when it is missing, the type and history
	    		// columns are added to clas and subject together.
	    		Cursor cs = db.rawQuery("SELECT clas_type FROM clas LIMIT 1", null);
	    		cs.moveToFirst();
	    		cs.close();
	    	}catch(Exception e){
	    		//STEP_01: Alter Tables
				db.execSQL("BEGIN TRANSACTION;");
		    	db.execSQL("ALTER TABLE clas ADD COLUMN clas_type INTEGER DEFAULT (0)");
		    	db.execSQL("ALTER TABLE subject ADD COLUMN subject_type INTEGER DEFAULT (0)");
		    	db.execSQL("ALTER TABLE subject ADD COLUMN history CHAR(14)");
		    	db.execSQL("COMMIT;");
	    	}
	    	
			
	    	//STEP_02: Upgrade Version Info
			db.execSQL("BEGIN TRANSACTION;");
	    	// Updates the version row if one exists, otherwise inserts it, so the row ends at
	    	// int_value 2, str_value '1.2'.
	    	if(hasVersionRecord){
		    	db.execSQL("UPDATE settings SET int_value=2,str_value='1.2' WHERE id=0");
	    	}else{
	    		db.execSQL("INSERT INTO settings(id,keys,int_value,str_value) VALUES(0,'',2,'1.2')");
	    	}
	    	db.execSQL("COMMIT;");
	    	break;
	    case Msg.I_DBVERSION_NO_02:
	    	break;
	    case Msg.I_DBVERSION_NO_03:
	    	break;
	    default:
	    	db.execSQL("BEGIN TRANSACTION;");
	    	db.execSQL("DELETE FROM settings WHERE id=0");
	    	db.execSQL("COMMIT;");
	    	checkDBVersion();
	    	break;
	    }
	}
    
    private void checkTagData(){
	    //取得無mapping tag_id的資料
	    Cursor cs = db.rawQuery("SELECT COUNT(*) FROM subject WHERE tag_id IS NULL",null);	    
	    cs.moveToFirst();
	    if(cs.getInt(0) > 0){
	    	Msg.runThread(this, R.string.msg_120, new Runnable(){
	    		@Override
	    		public void run(){
	    			Msg.sleep(1000L);
		    		//將無tag_id資料對應至tag_id=0
			    	db.execSQL("BEGIN TRANSACTION;");
			    	// Subjects with no tag are moved to tag 0 before renumbering, so the next
			    	// statement sees them as tag-0 rows.
			    	db.execSQL("UPDATE subject SET tag_id=0 WHERE tag_id IS NULL;");
			    	//重新編排tag_id=0的順號			
			    	db.execSQL("UPDATE subject SET tsn=(SELECT COUNT(*)+1 FROM subject AS t1 WHERE tag_id=0 AND t1.rowid<subject.rowid) WHERE tag_id=0;");
			    	db.execSQL("COMMIT;");
	    		}
	    	});
	    }
	    
	    cs.close();
	}
	
	private void checkAppVersion(){
    	// A result of 0 means the package lookup failed, and then nothing is recorded.
    	int runtimeVersionCode = getRuntimeVersionCode();
    	if(runtimeVersionCode > 0){
	    	// A first run only records the installed version code. Later runs show VersionActivity
	    	// once per upgrade: a stored 5 with a runtime 6 shows the screen and stores 6, so the
	    	// next launch compares 6 with 6 and skips it.
	    	if(getStartCount()>0){
		    	if(runtimeVersionCode > getSprefVersionCode()){
		    		startActivity(new Intent(this,VersionActivity.class));
			    	setSprefVersionCode(runtimeVersionCode);
		    	}
	    	}else{
	    		setSprefVersionCode(runtimeVersionCode);
	    	}
    	}
    }
    
	private void setLastLoginTime(){
		SharedPreferences.Editor e = sprefFile.edit();
		// Also kept in the field, where onResume measures how long ago the user logged in.
		loginTime = System.currentTimeMillis();
		e.putLong("lastLoginTime",loginTime);
		e.commit();	
	}
	
	private void setSprefVersionCode(int versionCode){
		SharedPreferences.Editor e = sprefFile.edit();
		e.putInt("versionCode",versionCode);
		e.commit();	
	}	
	
	private int getSprefVersionCode(){		
		return sprefFile.getInt("versionCode",0);
	}
	
	private int getRuntimeVersionCode(){
		
		int versionCode = 0;
		
		try {
			// versionCode comes from the package manager entry for this app's own package.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		
		return versionCode;
	}
	 
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	// The menu is rebuilt from scratch each time, and search is switched off before any new
    	// search view exists.
    	menu.clear();
        
        searchFragment.setSearchEnable(false);
    	
    	// While the drawer is open the menu stays empty and only the tabs are ensured; otherwise
    	// the main menu and its search view are set up.
    	if(!mNavigationDrawerFragment.isDrawerOpen()){
	        getMenuInflater().inflate(R.menu.main, menu);
	        restoreActionBar();
	        
	        mi_addclas = menu.findItem(R.id.action_addclas);
	        mi_addtag = menu.findItem(R.id.action_addtag);
	        mi_additem = menu.findItem(R.id.action_additem);
	        mi_reorder = menu.findItem(R.id.action_reorder);
	        
	        // Shows only the add or reorder items that fit the current page, using the page number
	        // kept in the app object.
	        setEditActionIcon(app.getCurrentFragmentNo());
	        
	        final MenuItem searchItem = menu.findItem(R.id.action_search);
	        
		    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
		        @Override
		        public boolean onMenuItemActionCollapse(MenuItem item) {
		            // Do something when collapsed
		            searchFragment.setSearchEnable(false);
		            return true;  // Return true to collapse action view
		        }
		
		        @Override
		        public boolean onMenuItemActionExpand(MenuItem item) {
		            // Do something when expanded
		            searchFragment.setSearchEnable(true);
		            return true;  // Return true to expand action view
		        }
		    });
		    		    
		    SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
		    
		    searchView.setQueryHint(getString(R.string.text_20));
		    searchView.setSubmitButtonEnabled(true);
		    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

				@Override
				public boolean onQueryTextChange(String query) {
                    // Every keystroke sends the current text to the search fragment. Returning
                    // false leaves the SearchView's default handling in place.
                    searchFragment.pushNewSearch(query);
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
                    // Submit calls the no-argument pushNewSearch, which works on whatever query
                    // the search fragment already holds.
                    searchFragment.pushNewSearch();
					return false;
				}
		    	
		    });

		    searchView.setOnSearchClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
				}
		    });
		    

		    searchView.setOnCloseListener(new SearchView.OnCloseListener(){

				@Override
				public boolean onClose() {
					return false;
				}
		    	
		    });			    
    	}else{
    		addTab();
    	}
    	
	    return super.onPrepareOptionsMenu(menu);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_settings:
        	
        	// Each action checks isDbFailed first and shows the shared failure message instead of
        	// opening anything.
        	if(!isDbFailed){
	        	// SettingsActivity returns on request 4, where database and language changes are
	        	// handled.
	        	startActivityForResult(new Intent(this,SettingsActivity.class),4);
        	}else{
        		Msg.showDbFailedMessage(this);
        	}
            
            return true;
            
        case R.id.action_reorder:
        	
        	if(!isDbFailed){
	            // The favorites page is the pager page at position 2; it is null if that page has
	            // not been built yet, and then nothing happens.
	            FavoriteFragment favoriteFragment = (FavoriteFragment)getPagerFragment(2);
	            if(favoriteFragment != null)
	                favoriteFragment.reorder();
        	}else{
        		Msg.showDbFailedMessage(this);
        	}
            
        	return true;
        	
        case R.id.action_additem:
        	
            if(!isDbFailed){
	            // Content id 0 together with I_LOADMODE_ADDNEW asks the favorites page to open an
	            // empty entry.
	            FavoriteFragment favoriteFragment = (FavoriteFragment)getPagerFragment(2);
	            if(favoriteFragment != null)
	                favoriteFragment.editData(0, 0, Msg.I_LOADMODE_ADDNEW);
            }else{
            	Msg.showDbFailedMessage(this);                
            }
            
            return true;

        case R.id.action_addclas:
        	
        	if(!isDbFailed){
	        	ClasFragment clasFragment = (ClasFragment)getPagerFragment(0);
	        	// Class id 0 asks the class page to create a new class.
	        	clasFragment.editClas(0, 0);
        	}else{
        		Msg.showDbFailedMessage(this);
        	}
        	
            return true;

        case R.id.action_addtag:
        	
        	if(!isDbFailed){
	        	TagFragment tagFragment = (TagFragment)getPagerFragment(1);
	            if(tagFragment != null)
	            	tagFragment.editTag(0);
        	}else{
        		Msg.showDbFailedMessage(this);
        	}
        	
            return true;
            
        default:
            break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
	private void getOverflowMenu() {
        try{
        	ViewConfiguration config = ViewConfiguration.get(this);
        	// Reflection clears the private static flag sHasPermanentMenuKey on ViewConfiguration,
        	// so the action bar shows an overflow button even on devices with a hardware menu key;
        	// any failure is only logged.
        	Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
        	if(menuKeyField != null) {
        		menuKeyField.setAccessible(true);
        		menuKeyField.setBoolean(config, false);
        	}
        }catch (Exception e){
        	e.printStackTrace();
        }
    }
    
	private void initDB()
    {
        // Fills a freshly created database, so db must already be open; loadDb calls this right
        // after creating it.
        if (db !=null)	//必須在loadDB()後執行
        {
        	String s;
        	// validate is today's date as yyyyMMdd, and changedate is six months later. Calendar
        	// clamps the day, so the 31st moves to the last day of a shorter month.
        	SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd");
        	Calendar c = Calendar.getInstance();
        	String validate = sdfm.format(c.getTime());
        	c.add(Calendar.MONTH, 6);
        	String changedate = sdfm.format(c.getTime());
        	        	
            // Every seed row goes into one transaction, so the whole demo data set lands in a
            // single commit.
            db.execSQL("BEGIN TRANSACTION;");

            // A class row with id 0, an empty name and sn 0 comes before the five named classes.
            db.execSQL("INSERT INTO clas(clas_id,clas_nm,sn,icon,remark) VALUES(0,'',0,0,'')");

        	// Each class row gets its id, name, order, icon, remark and clas_type; class names are
        	// inserted as they are, while remarks get their quotes doubled.
        	s="INSERT INTO clas(clas_id,clas_nm,sn,icon,remark,clas_type) VALUES("
              	+ "1,'" + getString(R.string.clasnm_01) + "',1,10,'" + getString(R.string.remark_01).trim().replace("'", "''") + "',1)";
            db.execSQL(s);
            	
            // Field rows are keyed by class id and field id, with sn giving the display order and
            // a password flag of 1 on the fields that take secret values.
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
             	+ "1,1,'" + getString(R.string.fieldnm_01).trim().replace("'", "''") + "',1,2,0)");
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(" 
            	+ "1,2,'" + getString(R.string.fieldnm_02).trim().replace("'", "''") + "',2,0,0)");		
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "1,3,'" + getString(R.string.fieldnm_03).trim().replace("'", "''") + "',3,0,1)");
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "1,4,'" + getString(R.string.fieldnm_04).trim().replace("'", "''") + "',4,3,0)");
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
            	+ "1,5,'" + getString(R.string.fieldnm_06).trim().replace("'", "''") + "',5,0,0)");
    			
            db.execSQL("INSERT INTO clas(clas_id,clas_nm,sn,icon,remark,clas_type) VALUES("
    	    	+ "2,'" + getString(R.string.clasnm_02) + "',2,11,'" + getString(R.string.remark_02).trim().replace("'", "''") + "',"
    	    	+ "0);");
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(" 
				+ "2,1,'" + getString(R.string.fieldnm_01).trim().replace("'", "''") + "',1,0,0)");
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "2,2,'" + getString(R.string.fieldnm_02).trim().replace("'", "''") + "',2,0,0)");		

            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "2,3,'" + getString(R.string.fieldnm_03).trim().replace("'", "''") + "',3,0,1)");

            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "2,4,'" + getString(R.string.fieldnm_05).trim().replace("'", "''") + "',4,0,0)");

            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
            	+ "2,5,'" + getString(R.string.fieldnm_06).trim().replace("'", "''") + "',5,0,0)");
           
            db.execSQL("INSERT INTO clas(clas_id,clas_nm,sn,icon,remark,clas_type) VALUES(" 
			  	+ "3,'" + getString(R.string.clasnm_03) + "',3,18,'" + getString(R.string.remark_03).trim().replace("'", "''") + "',"
			  	+ "1);");

            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(" 
			  	+ "3,1,'" + getString(R.string.fieldnm_01).trim().replace("'", "''") + "',1,2,0)");
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(" 
			  	+ "3,2,'" + getString(R.string.fieldnm_02).trim().replace("'", "''") + "',2,0,0)");		

            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(" 
			  	+ "3,3,'" + getString(R.string.fieldnm_03).trim().replace("'", "''") + "',3,0,1)");

            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(" 
			  	+ "3,4,'" + getString(R.string.fieldnm_10).trim().replace("'", "''") + "',4,1,0)");

            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(" 
			  	+ "3,5,'" + getString(R.string.fieldnm_06).trim().replace("'", "''") + "',5,3,0)");
        	
            db.execSQL("INSERT INTO clas(clas_id,clas_nm,sn,icon,remark,clas_type) VALUES(" 
			   	+ "4,'" + getString(R.string.clasnm_04) + "',4,16,'" + getString(R.string.remark_04).trim().replace("'", "''") + "',"
			   	+ "0);");
	       	
            // The fourth class has nine fields, several of them with the password flag set.
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
             	+ "4,1,'" + getString(R.string.fieldnm_01).trim().replace("'", "''") + "',1,0,0)");
  		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(" 
            	+ "4,2,'" + getString(R.string.fieldnm_07).trim().replace("'", "''") + "',2,0,1)");		
  		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "4,3,'" + getString(R.string.fieldnm_08).trim().replace("'", "''") + "',3,0,0)");
  		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "4,4,'" + getString(R.string.fieldnm_09).trim().replace("'", "''") + "',4,0,1)");
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "4,5,'" + getString(R.string.fieldnm_10).trim().replace("'", "''") + "',5,1,0)");

            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "4,6,'" + getString(R.string.fieldnm_04).trim().replace("'", "''") + "',6,0,0)");
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "4,7,'" + getString(R.string.fieldnm_02).trim().replace("'", "''") + "',7,0,1)");
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
            	+ "4,8,'" + getString(R.string.fieldnm_03).trim().replace("'", "''") + "',8,0,1)");
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "4,9,'" + getString(R.string.fieldnm_06).trim().replace("'", "''") + "',9,0,0)");
     		
            // The fifth and last class has only three fields.
            db.execSQL("INSERT INTO clas(clas_id,clas_nm,sn,icon,remark,clas_type) VALUES("
				+ "5,'" + getString(R.string.clasnm_05) + "',5,56,'" + getString(R.string.remark_05).trim().replace("'", "''") + "',"
				+ "1)");
		
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(" 
				+ "5,1,'" + getString(R.string.fieldnm_01).trim().replace("'", "''") + "',1,2,0)");
			
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "5,2,'" + getString(R.string.fieldnm_04).trim().replace("'", "''") + "',2,3,0)");
			
            db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES("
				+ "5,3,'" + getString(R.string.fieldnm_06).trim().replace("'", "''") + "',3,0,0)");
		
            //STEP_TAG
            db.execSQL("INSERT INTO tag(tag_id,tag_nm,sn,icon,remark) VALUES(1,'" + getString(R.string.tagnm_01) + "',1,7,'" + getString(R.string.tagremark_01).trim().replace("'", "''") + "')");
            db.execSQL("INSERT INTO tag(tag_id,tag_nm,sn,icon,remark) VALUES(2,'" + getString(R.string.tagnm_02) + "',2,4,'" + getString(R.string.tagremark_02).trim().replace("'", "''") + "')");
            db.execSQL("INSERT INTO tag(tag_id,tag_nm,sn,icon,remark) VALUES(3,'" + getString(R.string.tagnm_03) + "',3,9,'" + getString(R.string.tagremark_03).trim().replace("'", "''") + "')");
            db.execSQL("INSERT INTO tag(tag_id,tag_nm,sn,icon,remark) VALUES(4,'" + getString(R.string.tagnm_04) + "',4,1,'" + getString(R.string.tagremark_04).trim().replace("'", "''") + "')");
            db.execSQL("INSERT INTO tag(tag_id,tag_nm,sn,icon,remark) VALUES(5,'" + getString(R.string.tagnm_05) + "',5,8,'" + getString(R.string.tagremark_05).trim().replace("'", "''") + "')");
            
            //STEP_SUBJECT
            db.execSQL("INSERT INTO subject(clas_id,content_id,sn,isexpire,valid_date,expire_date,tag_id,tsn) VALUES(1,1,1,0,'" + validate + "','" + changedate +"',4,1)");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,1,1,'" + getString(R.string.demoset01_field_01) + "')");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,4,1,'" + getString(R.string.demoset01_field_02) + "')");
            db.execSQL("INSERT INTO subject(clas_id,content_id,sn,isexpire,valid_date,expire_date,tag_id,tsn) VALUES(1,2,2,0,'" + validate + "','" + changedate +"',1,1)");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,1,2,'" + getString(R.string.demoset02_field_01) + "')");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,4,2,'" + getString(R.string.demoset02_field_02) + "')");
            db.execSQL("INSERT INTO subject(clas_id,content_id,sn,isexpire,valid_date,expire_date,tag_id,tsn) VALUES(1,3,3,0,'" + validate + "','" + changedate +"',0,1)");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,1,3,'" + getString(R.string.demoset03_field_01) + "')");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,4,3,'" + getString(R.string.demoset03_field_02) + "')");
            // Only this demo subject is a favorite, with favorite 1 and favorites order fsn 1.
            db.execSQL("INSERT INTO subject(clas_id,content_id,sn,isexpire,valid_date,expire_date,fsn,favorite,tag_id,tsn) VALUES(1,4,4,0,'" + validate + "','" + changedate +"',1,1,2,1)");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,1,4,'" + getString(R.string.demoset04_field_01) + "')");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,4,4,'" + getString(R.string.demoset04_field_02) + "')");
            db.execSQL("INSERT INTO subject(clas_id,content_id,sn,isexpire,valid_date,expire_date,tag_id,tsn) VALUES(1,5,5,0,'" + validate + "','" + changedate +"',4,2)");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,1,5,'" + getString(R.string.demoset05_field_01) + "')");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,4,5,'" + getString(R.string.demoset05_field_02) + "')");
            db.execSQL("INSERT INTO subject(clas_id,content_id,sn,isexpire,valid_date,expire_date,tag_id,tsn) VALUES(1,6,6,0,'" + validate + "','" + changedate +"',4,3)");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,1,6,'" + getString(R.string.demoset06_field_01) + "')");
            db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(1,4,6,'" + getString(R.string.demoset06_field_02) + "')");
            
            db.execSQL("COMMIT;");

        }//END OF IF 
          
    }
    
    private boolean loadDb()
    {
    	boolean loaded = false;
        
        // An empty "sdcardDb" preference means the database sits at the default path; any other
        // value is an alternative file path.
        String sdcardDb = sprefFile.getString("sdcardDb", "");
        if(sdcardDb.equals("")){
        	dbPath = SQLite.getDBDefaultPath(this);
        }else{
        	dbPath = sdcardDb;
        }
        
        // An existing file is opened read-write and registered with SQLite. If opening throws, the
        // file is removed through FileUtils and entry fails, so onCreate closes the activity.
        if(new File(dbPath).exists()){
        	try{
	            //open database
	            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
	            SQLite.setDB(db);
        	}catch(Exception e){
        		Toast.makeText(this, R.string.msg_68, Toast.LENGTH_LONG).show();
        		FileUtils.deleteDB(app);
        		return loaded;
        	}
        	
        }else{
        	// A missing file, including a missing alternative file, makes the code fall back to
        	// the default path and start over with a new seeded database.
        	dbPath = SQLite.getDBDefaultPath(this);
        	// Removes any file left at the default path before the helper creates the database.
        	new File(dbPath).delete();
        	
        	//create DB
        	SQLite sqlite = new SQLite(MainActivity.this, "pm.db", null, 1);
            //get writeable db
    		db = sqlite.getWritableDatabase();
    		
            //insert default data
            initDB();
            
    		SharedPreferences.Editor e = sprefFile.edit();
    		// Resets the alternative path preference so later launches use the default file.
    		e.putString("sdcardDb", "");
    		
    		// A seed is created only once. It is the first I_SEED_LENGTH characters of ANDROID_ID,
    		// or a random seed when that ID is null or shorter than I_SEED_LENGTH.
    		if(sprefFile.getString("seed","").equals("")){
        		String seed = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        		if(seed == null || seed.length() < Msg.I_SEED_LENGTH)
        			seed = AESEncryptor.getRandomSeed();
        		else
        			seed = seed.substring(0,Msg.I_SEED_LENGTH);
    			e.putString("seed",seed);
        	}
        	
        	e.commit();
        	// A database recreated on a later run raises the msg_01 notice; a first run does not,
        	// since it has its own setup prompts.
        	if(startCount > 0)
        		isShowInitMsg = true;
        } 
        
        SQLite.setDBPath(dbPath);
        // Runs after any new seed has been committed, so the app object reads the stored value.
        app.getSpreFileSeed();
        
        return true;
    }
    
    /**
     * Positions outside 0 to 2 keep the previous mTitle but still set it on the action bar.
     */
    private void setActionTitle(int position){
		switch (position) {
	    case 0:
            mTitle= getString(R.string.menu_item0);
            break;
 	    case 1:
	        mTitle= getString(R.string.menu_item1);
	        break;
	    case 2:
            mTitle= getString(R.string.menu_item2);
            break;
    	default:
    	    break;   
	    }
		
		actionBar.setTitle(mTitle);
    }
    
    private void setStartCount(){
		SharedPreferences.Editor e = sprefFile.edit();
		// Always writes the value read in onCreate plus one, so calling it several times in one
		// instance stores the same number: a startCount of 0 becomes 1 however often this runs.
		e.putInt("startCount", startCount+1);
		e.commit();
    }
    
    public void setDropboxDbSize(long size){
		SharedPreferences.Editor e = sprefFile.edit();
		e.putLong("dropboxDbSize", size);
		e.commit();
    }
    
    /**
     * When the app flags the database as changed, this fetches the current handle from SQLite and
     * gives it to each page already built, so their lists are rebuilt against the new file.
     */
    private void reBootListForDb(){
    	if(app.getOptionsActivity_isDbChanged()){
    		app.setOptionsActivity_isDbChanged(false);
    		db = SQLite.getDB(this);
    		
    		Fragment fragment = getPagerFragment(0);
			if(fragment != null){
				((ClasFragment)fragment).setDB(db);
				((ClasFragment)fragment).bootListClas();
			}
			
			fragment = getPagerFragment(1);
			if(fragment != null){
				((TagFragment)fragment).setDB(db);
				((TagFragment)fragment).bootListTag();
			}
			
			fragment = getPagerFragment(2);
			if(fragment != null){
				((FavoriteFragment)fragment).setDB(db);
				((FavoriteFragment)fragment).bootListFavorites();
			}
    	}	
    }

    public Fragment getPagerFragment(int fragmentNo){
		
		// FragmentPagerAdapter tags its pages "android:switcher:<view id>:<position>". A page not
		// yet instantiated returns null, which is why every caller checks for null.
		return fragmentManager
        .findFragmentByTag("android:switcher:"+R.id.vp_main_pager+":" + fragmentNo);
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
        case 0:
        	// Request 0 is the password screen, whose "result" extra decides between revealing the
        	// pages and closing the app.
        	Bundle extras = data.getExtras();
            boolean result = extras.getBoolean("result");
            
            if(result){
            	setPass(true);
                viewPager.setVisibility(View.VISIBLE);
                showInitMsg();
            }else{
            	finish();
            }
            
            break;
            
        case 4:
        	// After a database change the activity asks for a restart and exits through
        	// onBackPressed. The double-back flag makes that exit immediate, and because the
        	// restart flag stops onBackPressed from counting the start, a first run counts it
        	// here.
        	if(app.getOptionsActivity_isDbChanged()){
        		app.setOptionsActivity_isDbChanged(false);
        		app.setRestart(true);
        		
	    		app.doubleBackToExitPressedOnce = true;
                if(startCount == 0)
                    setStartCount();
	    		
	    		if(app.getLanChanged())
	    			app.setLanChanged(false);
	    		
	    		Toast.makeText(this, R.string.msg_129, Toast.LENGTH_SHORT).show();
	    		onBackPressed();
	    		
	        }else if(app.getLanChanged()){
				app.setLanChanged(false);
	        	refreshText();
	        }
            
            break;
            
        case 5:
        	// The backup screen on request 5 may ask for a restart; the exit then works the same
        	// way as after a settings change.
        	if(app.getRestart()){
        		app.setOptionsActivity_isDbChanged(false);
				
	    		app.doubleBackToExitPressedOnce = true;
                if(startCount == 0)
                    setStartCount();
	    		
	    		onBackPressed();
	        }
            
            break;
            
        case 6:
            // data is null when the screen finished without a result; then nothing is refreshed.
            int importTables = data == null ? 0 : data.getIntExtra("importTables", 0);
            
            // A positive importTables count means the import wrote data, so the class list is
            // rebooted and the tag page rechecks its empty state.
            if(importTables>0){
            	ClasFragment clasFragment = (ClasFragment)getPagerFragment(0);
                if(clasFragment != null){
        	    	clasFragment.removeMsg();
        	    	clasFragment.actvateBootListClas();
            	}
                
                TagFragment tagFragment = (TagFragment)getPagerFragment(1);
                if(tagFragment != null){
                	tagFragment.setNoTags();
            	}
            }
            
            break;

        case 8:
            // Request 8 is the lock-pattern screen. Success reveals the pages, while a cancel or a
            // failed pattern closes the app, with a toast shown for the failure.
            switch (resultCode) {
            case RESULT_OK:
                setPass(true);
                viewPager.setVisibility(View.VISIBLE);
                showInitMsg();
                //resume count down
                app.setActivityPausedTime(System.currentTimeMillis());
                isInLock = false;
                break;
 
            case RESULT_CANCELED:                
            	finish();
                break;
 
            case LockPatternActivity.RESULT_FAILED:
                Toast.makeText(this, R.string.msg_113,
                		Toast.LENGTH_SHORT).show();
                finish();
                break;
            }
 
            break;
        case 99:
        	// A positive transfer count from the app object means the data screen changed
        	// something. The flag value is used as the edit type, and both values are reset after
        	// use so a later return is not handled twice.
        	if(app.getListDataActivity_dataTrans()>0){
        		onSearchEditAction(app.getListDataActivity_dataFlag()
        				          ,data.getExtras().getInt("clasId")
        				          ,contentId
        				          ,tagId
        				          ,data.getExtras().getInt("newTagId")
        				          ,data.getExtras().getInt("sameTagIds")
        				          ,isFavorite);

        		app.setListDataActivity_dataTrans(0);
        		app.setListDataActivity_dataFlag(0);
            }
        	break;
        }
        
	}
	
	/**
	 * The ids and favorite state are kept in fields because the result on request 99 carries only
	 * clasId, newTagId and sameTagIds.
	 */
	public void editData(int clasId,int contentId,int tagId,boolean isFavorite){
		this.contentId = contentId;
		this.tagId = tagId;
		this.isFavorite = isFavorite;

		app.setAddDataActivity_loadMode(Msg.I_LOADMODE_VIEW);
		
		startActivityForResult(
				new Intent(MainActivity.this, AddDataActivity.class)
				.putExtra("clasId", clasId)
				.putExtra("contentId", contentId)
				,99);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed(){		
		// An open search absorbs the back press and closes, and it also cancels any pending exit.
		if(searchFragment.getSearchEnable()){
	    	app.doubleBackToExitPressedOnce = false;
        	onSearchFragmentBackTouch();	        
	    }else{		
			// A second press within 2000 ms, or a caller that set the flag, exits. It stores pass
			// as false so the next launch asks to unlock, and it counts the start unless a restart
			// is pending.
			if (app.doubleBackToExitPressedOnce) {
				setPass(false);
				if(!app.getRestart())
				    setStartCount();
				finish();
			} else {
				app.doubleBackToExitPressedOnce = true;
				
				Toast.makeText(this, R.string.msg_91, Toast.LENGTH_SHORT).show();
	
				// Clears the exit flag after 2000 ms, so only a second press within that window
				// exits.
				Msg.mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						app.doubleBackToExitPressedOnce = false;
					}
				}, 2000L);
			}
	    }
	}
     
	@Override
    protected void onResume() {
        super.onResume();
        
        // Each return to the screen cancels a pending double-back exit.
        app.doubleBackToExitPressedOnce = false;

        if(app != null && app.getIsAppRun()){
	        // The update check starts only after the app object reports at least one loaded ad,
	        // and only once per instance.
	        if(!isUpdateChecked && app.getAdLoadedCount()>0){
	        	checkAppUpdate();
	        }
	        
	        // The prompt needs update checking to be on and a new version to be flagged. It also
	        // waits until L_MAIN_SHOW_SESSION milliseconds after login and appears at most once
	        // per instance.
	        if(isUpdateChecked && app.getIsCheckUpdate() && !isShowUpdate && app.getHasNewVersion() && System.currentTimeMillis()-loginTime>Msg.L_MAIN_SHOW_SESSION){
	        	isShowUpdate = true;
	        	
	        	Msg.popRun(this, R.string.msg_140, new Runnable(){
	        		@Override
	        		public void run(){
	        			try{
                    		startActivity(app.getGoogleAppPage());
	        			}catch(Exception e){
	        				Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
	        			}
	        		}
	        	});
	        }
        }else{
            // A resumed instance whose app is no longer marked as running closes itself.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
	
	@Override
	public void finish(){
		
		// Only the instance that really launched clears the first seed and locks AddDataActivity.
		if(isLaunch){
			app.setFirstSeed("");
			app.setAddDataActivity_lock(true);
		}
		
		//app is not set when the activity is not the task root
		if(app != null){
			app.mainActivity = null;
	        // Detaching the activity and zeroing the ad count means a new launch triggers the
	        // update check again.
	        app.setAdLoadedCount(0);
		}
        
		super.finish();
		if(app != null)
			app.setIsFinish(false);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
	}	
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// A selected tab index of 0 or more shows the action bar was set up by prepareUI. Without
		// it the restored state cannot be used, so the screen closes, clears pass and asks the app
		// to restart.
		if(actionBar != null && actionBar.getSelectedNavigationIndex() >= 0){
			super.onRestoreInstanceState(savedInstanceState);
		}else{
			Toast.makeText(this, R.string.msg_127, Toast.LENGTH_SHORT).show();
			super.finish();
			
			if(sprefFile != null)
			    setPass(false);
			
			if(app != null){
				app.setRestart(true);
			    app.onTerminate();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// An instance that was not the task root never opened the database, so only the launched
		// instance closes it and clears the app flags.
		if(!isLaunch){
			super.onDestroy();
		}else{
		SQLite.closeDB();
		
		app.setIsMainActivityExist(false);
		Msg.dismissDialog();
		super.onDestroy();
		
		// A pending restart ends through app.onTerminate after this destroy completes.
		if(app.getRestart())
	        app.onTerminate();
		}	
	}
	
	private void hideEditActionIcon(){
        // Hidden while a search runs; onSearchEnd restores the items that fit the current page.
        mi_addclas.setVisible(false);
        mi_addtag.setVisible(false);
        mi_additem.setVisible(false);
        mi_reorder.setVisible(false);
	}
	
	private void setEditActionIcon(int position){
		if(mi_addclas != null){
			// Page 0 shows add class, page 1 shows add tag, and page 2 shows add item and reorder;
			// any other position leaves the items as they are.
			switch (position) {
			case 0:
				mi_addclas.setVisible(true);
                mi_addtag.setVisible(false);         
                mi_additem.setVisible(false); 
                mi_reorder.setVisible(false);
				break;
		 	case 1:
		 		mi_addclas.setVisible(false);
                mi_addtag.setVisible(true);         
                mi_additem.setVisible(false);
                mi_reorder.setVisible(false);
			    break;
			case 2:
				mi_addclas.setVisible(false);
                mi_addtag.setVisible(false);         
                mi_additem.setVisible(true);
                mi_reorder.setVisible(true);
				break;
			default:
				break;   
			}
		}
	}
	
    /**
     * Used when any tag count may have changed: every count is refreshed and the empty-tags state
     * is rechecked.
     */
    public void updateTagCount(){
        Fragment fragment = getPagerFragment(1);
        if(fragment != null){
        	((TagFragment)fragment).updateTagCount();
        	((TagFragment)fragment).setNoTags();
        }	    
    }
    
    /**
     * Refreshes a single tag's entry on the tag page.
     */
    public void updateTagCount(int tagId){
        Fragment fragment = getPagerFragment(1);
        if(fragment != null){
            ((TagFragment)fragment).tagItemChanged(tagId);
        }
    }
    
    /**
     * Refreshes the class page's counts, all of them here or one class in the overload below.
     */
    public void updateClasCount(){
        Fragment fragment = getPagerFragment(0);
        if(fragment != null){
        	((ClasFragment)fragment).updateClasCount();
        }
    }
    
    public void updateClasCount(int clasId){
        Fragment fragment = getPagerFragment(0);
        if(fragment != null){
        	((ClasFragment)fragment).updateClasCount(clasId);
        }
    }
    
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		switch (position) {
		case Msg.I_MENU_CLAS_PAGE:
			// The page changes only when the tab differs, and onPageSelected then moves the tab
			// and the title.
			if(actionBar != null && actionBar.getSelectedNavigationIndex() != 0)
			    viewPager.setCurrentItem(0);
			break;
		case Msg.I_MENU_TAG_PAGE:
		    if(actionBar != null && actionBar.getSelectedNavigationIndex() != 1)
			    viewPager.setCurrentItem(1);
			break;
		case Msg.I_MENU_FAVORITES_PAGE:
			if(actionBar != null && actionBar.getSelectedNavigationIndex() != 2)
			    viewPager.setCurrentItem(2);
			break;
		case Msg.I_MENU_HISTORY_ACTIVITY:
			startActivity(new Intent(this,HistoryActivity.class));
			break;
	    case Msg.I_MENU_PASSWORD_ACTIVITY:
	        startActivity(new Intent(this, SetPWDActivity.class));
	        break;
		case Msg.I_MENU_BACKUP_ACTIVITY:
			// Backup returns on request 5 and import on request 6, where a restart or a list
			// refresh is handled.
			startActivityForResult(new Intent(this,BackupActivity.class),5);
			break;
    	case Msg.I_MENU_IMPORT_ACTIVITY:
    		if(isDbFailed){
    			Msg.showDbFailedMessage(this);
    		}else{
			    startActivityForResult(new Intent(this,ImexportActivity.class),6);
    		}
		    break;
		case Msg.I_MENU_SETTINGS_ACTIVITY:
    		if(isDbFailed){
    			Msg.showDbFailedMessage(this);
    		}else{
		    	startActivityForResult(new Intent(this,SettingsActivity.class),4);
    		}
			break;
		case Msg.I_MENU_HELP_ACTIVITY:
			startActivity(new Intent(this,HelpActivity.class));
			break;
		case Msg.I_MENU_BACK:
			// Setting the flag first makes onBackPressed exit at once instead of asking for a
			// second press, unless a search is open.
			app.doubleBackToExitPressedOnce = true;
			onBackPressed();
			break;			
		default:
			break;
		}
	}

	@Override
	public void onClasFragmentCreated(String id, String str) {}
	
	@Override
	public void onClasFragmentDeleted(int itemCount){
		
		// A positive count means subjects were removed along with the class, so the favorites
		// badge, the tag counts and the favorites list are refreshed.
		if(itemCount > 0){
		    //最愛tag_nm與計數
		    setFavorites();
	
		    //tag tagcount
		    Fragment fragment = getPagerFragment(1);
		    if(fragment != null){
		    	((TagFragment)fragment).setNoTags();
		    	((TagFragment)fragment).updateTagCount();
		    }
		    
		    //favorites listViews & hasMapping
		    fragment = getPagerFragment(2);
		    if(fragment != null)
		        ((FavoriteFragment)fragment).reListFavorites();
		}
	}
	
	@Override
	public void onClasFragmentUpdated(int id){
        // Ids of 0 or below are ignored; a real class id renames its entries shown among the
        // favorites.
        if(id > 0){
            Fragment fragment = getPagerFragment(2);
            if(fragment != null)
                ((FavoriteFragment)fragment).updateClasName(id);
        }
    }


	@Override
	public void onTagFragmentCreated(String id, String str) {}
	
	@Override
	public void onTagFragmentDeleted(int itemCount){
       // After tags are deleted, favorites that showed those tags lose their tag names.
       if(itemCount > 0){
		    //delete favorite tagName
		    Fragment fragment = getPagerFragment(2);
		    if(fragment != null)
		        ((FavoriteFragment)fragment).clearZeroTagName();
      }
	}

	@Override
    public void onTagFragmentUpdated(int id){
        if(id > 0){
            Fragment fragment = getPagerFragment(2);
            if(fragment != null)
                ((FavoriteFragment)fragment).updateTagName(id);
        }
    }

	@Override
	public void onFavoriteFragmentCreated(String id, String str) {}
	
	@Override
	public void onFavoriteFragmentRemoved(){
	    setFavorites();
	}
	
	@Override
    public void onFavoriteFragmentTagSelected(int preTagId,int nowTagId){
        // Moves one count from the old tag to the new tag only when the tag really changed.
        if(preTagId != nowTagId){
            Fragment fragment = getPagerFragment(1);
            if(fragment != null)
                ((TagFragment)fragment).tagItemMoved(preTagId,nowTagId);
        }
    }
	
	@Override
    public void onFavoriteFragmentDeleted(int clasId,int tagId){
        // A deleted favorite lowers the counts of its tag and class and the favorites badge.
        updateTagCount(tagId);
        updateClasCount(clasId);
        setFavorites();
    }
	
	//SEARCH FRAGMENT EVENTS
	@Override
	public void onSearchFragmentEnable(boolean state) {
		// Search uses standard navigation, which hides the tabs; ending it puts the tabs back
		// through addTab.
		if(state){
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}else{
			addTab();
		}
	}

	@Override
	public void onSearchFragmentBackTouch() {
		searchFragment.setSearchEnable(false);
		// Rebuilding the menu collapses the search view and brings back the normal items.
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onSearchStart() {
		hideEditActionIcon();
	}
	
	@Override
	public void onSearchEnd() {
		setEditActionIcon(app.getCurrentFragmentNo());
	}
	
	@Override
	public int onSearchCallerNo(){
	    // Tells the search fragment it was opened from the main screen.
	    return Msg.I_MENU_MAIN;
	}
	
	@Override
	public void onSearchEditAction(int editType,int searchClasId,int searchContentId,int searchOriTagId,int searchNewTagId,int searchSameTagIds,boolean isSearchFavorite){
		//同期關聯fragment
	    switch (editType) {
		case Msg.I_ADD_FLAG:
			updateTagCount();
			updateClasCount(searchClasId);
			break;
	    case Msg.I_EDIT_FLAG:
	        if(searchOriTagId != searchNewTagId){
	            Fragment fragment = getPagerFragment(1);
			    if(fragment != null)
		    	    ((TagFragment)fragment).tagItemMoved(searchOriTagId, searchNewTagId);
	        }
	        
		    if(isSearchFavorite){
		    	FavoriteFragment favoriteFragment = (FavoriteFragment)getPagerFragment(2);
		    	if(favoriteFragment != null){
				    favoriteFragment.changeItem(searchClasId,searchContentId);
		    	}
		    }
	    	break;
		case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG:
			updateTagCount();
			updateClasCount(searchClasId);
			if(isSearchFavorite){
				FavoriteFragment favoriteFragment = (FavoriteFragment)getPagerFragment(2);
				if(favoriteFragment != null){
				    favoriteFragment.changeItem(searchClasId,searchContentId);
				}
			}	        
			break;
		case Msg.I_DELETE_FLAG:
		case Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
            // Without an add, only the original tag loses a count, so a single tag is refreshed
            // instead of all of them.
            updateTagCount(searchOriTagId);
            updateClasCount(searchClasId);
            if(isSearchFavorite){
                FavoriteFragment favoriteFragment = (FavoriteFragment)getPagerFragment(2);
                if(favoriteFragment != null){
                    favoriteFragment.removeItem(searchClasId,searchContentId);
                }
                setFavorites();
            }           
            break;
		case Msg.I_ADD_FLAG | Msg.I_DELETE_FLAG:
		case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
			updateTagCount();
			updateClasCount(searchClasId);	    
			if(isSearchFavorite){
				FavoriteFragment favoriteFragment = (FavoriteFragment)getPagerFragment(2);
				if(favoriteFragment != null){
				    favoriteFragment.removeItem(searchClasId,searchContentId);
				}
				setFavorites();
			}
			break;
		default:
		    break;
		}
    }
	
	@Override
	public void onDbFailed(){
		// Once set, the flag stays true for this instance and blocks the actions that need the
		// database.
		isDbFailed = true;
		Msg.showDbFailedMessage(this);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        int position = tab.getPosition();
        // Setting the page the pager already shows does not fire onPageSelected again, so the tab
        // and page listeners do not loop.
        viewPager.setCurrentItem(position);
        
        app.setCurrentFragmentNo(position);
        setEditActionIcon(position);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Moving the tab here fires onTabSelected, which records the page and updates the icons as
		// well.
		actionBar.setSelectedNavigationItem(position);

        app.setCurrentFragmentNo(position);
        setEditActionIcon(position);
        
		// The title is left alone while the drawer is open, and restoreActionBar sets it again
		// when the menu is prepared.
		if(!mNavigationDrawerFragment.isDrawerOpen())
			setActionTitle(position);
		
	}

	/**
	 * Supplies the three fixed pages in tab order: classes, tags and favorites. getItem is called
	 * only when the fragment manager holds no page under that position's tag.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

			switch (position){
			case 0:
				fragment = ClasFragment.newInstance("ClasFragment is attached!", ">>>Clas");
				break;
			case 1:
				fragment = TagFragment.newInstance("TagFragment is attached!", ">>>Tag");
				break;
			case 2:
				fragment = FavoriteFragment.newInstance("FavoriteFragment is attached!", ">>>Favorite ");
				break;
            }
			
			return fragment;
        }
		
		@Override
		public int getCount() {
			return 3;
		}

	}

}
