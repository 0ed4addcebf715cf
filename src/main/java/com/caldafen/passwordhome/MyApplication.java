/*
 * Holds process-wide state shared by the app's screens: in-memory flags and counters that
 * activities set and read, plus settings kept in the private "spreFile" SharedPreferences.
 * onCreate reads the package's version info, assigns sprefFile, copies stored preferences into
 * fields, applies the chosen locale and builds a grayscale color filter, so every
 * preference-backed method depends on onCreate having run first. Writers go through Editor.commit,
 * which writes to disk before returning. onTerminate either clears the stored restart flag and
 * schedules a relaunch through restart(int), or ends the process.
 */
package com.caldafen.passwordhome;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;

import java.util.Locale;

public class MyApplication extends Application {

	public boolean isDropboxSynListener = false;
	public Thread dropboxThread;
	public ListDataActivity listDataActivity;
	public ListTagDataActivity listTagDataActivity;
	public MainActivity mainActivity;
	private SharedPreferences sprefFile;
	private boolean isLanChanged = false;
	private boolean isDBKeyMatch = true;
	private boolean optionsActivity_isTextModified = false;
	private boolean setPWDActivity_isTextModified = false;
	private boolean setPWDActivity_isPatternModified = false;
	private boolean addClasActivity_isTextModified = false;
	private boolean addTagActivity_isTextModified = false;
	private boolean addDataActivity_isTextModified = false;
	private boolean optionsActivity_isDbChanged = false;
	/**
	 * Starts true, unlike the other per-screen flags, until a screen calls
	 * setAddDataActivity_lock.
	 */
	private boolean addDataActivity_lock = true;
	private int addDataActivity_loadMode;
	private boolean addDataActivity_isExpire;

	private boolean isFTS = false;

	// 是否為語言設定首次進入
	private boolean isLanguageSetting = true;
	private boolean isAppRun = false;
	private int currentFragmentNo = 0;
	/**
	 * The initializer 10 lasts only until onCreate, which replaces it with the stored "history"
	 * value, or 0 when none is stored.
	 */
	private int history = 10;
	private int resume = 0;
	private boolean isFinish = false;

	/**
	 * Counters changed only through the increase and set methods below; this class reads them back
	 * but never compares them itself.
	 */
	private int activityResumed = 0;
	private int activityPaused = 0;
	public boolean doubleBackToExitPressedOnce;
	private long activityPausedTime = 0;

	/*--程式狀態變數*/
	private boolean isNoteMsg01 = true;
	private boolean isNoteMsg02 = true;
	private boolean isNoteMsg03 = true;
	private boolean isPWDGenerator = true;
	private boolean isExcludeSimilar = true;
	/**
	 * Defaults come from Msg constants; onCreate replaces them with stored values, while
	 * setPasswordCharacters changes only these fields and writes nothing back to preferences.
	 */
	private int passwordSymbols = Msg.I_PASSWORDTYPE_SYMBOLCOUNT;
	private int passwordLowers = Msg.I_PASSWORDTYPE_LOWERCASECOUNT;
	private int passwordUppers = Msg.I_PASSWORDTYPE_UPPERCASECOUNT;
	private int passwordNumbers = Msg.I_PASSWORDTYPE_NUMBERCOUNT;
	private boolean isCheckUpdate = true;
	private boolean hasNewVersion = false;

	/**
	 * Null until onCreate builds it from a zero-saturation color matrix.
	 */
	private ColorMatrixColorFilter cfGray;

	public void setActivityPausedTime(long time) {
		activityPausedTime = time;
	}

	public long getActivityPausedTime() {
		return activityPausedTime;
	}

	public void increaseActivityResumed(){
		activityResumed = activityResumed + 1;
	}
	public void increaseActivityPaused(){
		activityPaused = activityPaused + 1;
	}

	public void setActivityResumed(int value){
		activityResumed = value;
	}

	public void setActivityPaused(int value){
		activityPaused = value;
	}
	public int getActivityResumed(){
		return activityResumed;
	}
	public int getActivityPaused(){
		return activityPaused;
	}
	public int getHistory() {
		return history;
	}
	public void setHistory(int history) {
		this.history = history;
	}
	public int getResume() {
		return resume;
	}
	public void setResume(int resume) {
		this.resume = resume;
	}

	/*--Ad變數--------------*/
	private int adLoadedCount = 0;
	public int getAdLoadedCount() {
		return adLoadedCount;
	}

	public void setAdLoadedCount(int _adLoadedCount) {
		this.adLoadedCount = _adLoadedCount;
	}

	public void increaseAdLoadedCount() {
		this.adLoadedCount = adLoadedCount + 1;
	}

	/**
	 * The time and name are written in one commit, so getLastVersionCheckTime and
	 * getLastVersionCheckName always come from the same call; before any call they return 0 and
	 * "--".
	 */
	public void setLastVersionCheck(String name) {
		Editor e = sprefFile.edit();

		e.putLong("lastVersionCheckTime", System.currentTimeMillis());
		e.putString("lastVersionCheckName", name);
		e.commit();
	}

	public void setLastVersionCheckName(String name) {
		Editor e = sprefFile.edit();

		e.putString("lastVersionCheckName", name);
		e.commit();
	}

	public String getLastVersionCheckName() {
		return sprefFile.getString("lastVersionCheckName", "--");
	}

	public long getLastVersionCheckTime() {
		return sprefFile.getLong("lastVersionCheckTime", 0);
	}

	public Intent getGoogleAppPage() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ this.getPackageName()));
	}

	private String currentVersionName = "";

	/**
	 * Looks up this package with flags 0; if the lookup throws NameNotFoundException the name
	 * falls back to the empty string.
	 */
	private void setCurrentVersionName() {
		PackageInfo pinfo;

		try {
			pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			this.currentVersionName = pinfo.versionName;
		} catch (NameNotFoundException e) {
			this.currentVersionName = "";
		}
	}

	public String getCurrentVersionName() {
		return this.currentVersionName;
	}

	private int currentVersionCode = 0;

	/**
	 * Same lookup as setCurrentVersionName, with 0 as the fallback code.
	 */
	private void setCurrentVersionCode() {
		PackageInfo pinfo;

		try {
			pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			this.currentVersionCode = pinfo.versionCode;
		} catch (NameNotFoundException e) {
			this.currentVersionCode = 0;
		}
	}

	public int getCurrentVersionCode() {
		return this.currentVersionCode;
	}

	public ColorMatrixColorFilter getGrayCF() {
		return this.cfGray;
	}

	public void setHasNewVersion(boolean value) {
		this.hasNewVersion = value;
	}

	public boolean getHasNewVersion() {
		return this.hasNewVersion;
	}

	/**
	 * Each id has its own Changed flag, and setting an id does not raise that flag; callers set
	 * the id and the flag separately and clear the flag themselves.
	 */
	private int shareLinkClasId;
	private int shareLinkTagId;
	private boolean shareLinkClasIdChanged;
	private boolean shareLinkTagIdChanged;

	public int getShareLinkClasId() {
		return shareLinkClasId;
	}

	public void setShareLinkClasId(int value) {
		shareLinkClasId = value;
	}

	public int getShareLinkTagId() {
		return shareLinkTagId;
	}

	public void setShareLinkTagIdChanged(boolean value) {
		shareLinkTagIdChanged = value;
	}

	public boolean getShareLinkClasIdChanged() {
		return shareLinkClasIdChanged;
	}


	public void setShareLinkClasIdChanged(boolean value) {
		shareLinkClasIdChanged = value;
	}

	public boolean getShareLinkTagIdChanged() {
		return shareLinkTagIdChanged;
	}

	public void setShareLinkTagId(int value) {
		shareLinkTagId = value;
	}

	public boolean getIsDBKeyMatch() {
		return isDBKeyMatch;
	}

	public void setIsDBKeyMatch(boolean value) {
		isDBKeyMatch = value;
	}

	public boolean getIsFinish() {
		return isFinish;
	}

	public void setIsFinish(boolean value) {
		isFinish = value;
	}

	public int getDropboxBackupTimes() {
		return sprefFile.getInt("DropboxBackupTimes", 0);
	}

	/**
	 * Reads the stored count, defaulting to 0, and commits count + 1, so the first call stores 1.
	 */
	public void addDropboxBackupTimes() {
		Editor e = sprefFile.edit();

		e.putInt("DropboxBackupTimes", sprefFile.getInt("DropboxBackupTimes", 0) + 1);
		e.commit();
	}

	public Context currentBackupActivityContext;

	/**
	 * Also marks the backup screen as existing; only setIsBackupActivityExist turns that flag back
	 * off, and currentBackupActivityContext keeps its last value either way.
	 */
	public void setBackupActivityContext(Context context) {
		currentBackupActivityContext = context;
		isBackupActivityExist = true;
	}

	public Context getCurrentBackupActivityContext() {
		return currentBackupActivityContext;
	}

	public boolean isBackupActivityFront;
	public boolean isBackupCancel;
	private boolean isBackupActivityExist = false;

	public void setIsBackupActivityExist(boolean value) {
		isBackupActivityExist = value;
	}

	public boolean getIsBackupActivityExist() {
		return isBackupActivityExist;
	}

	private boolean isMainActivityExist = false;

	public void setIsMainActivityExist(boolean value) {
		isMainActivityExist = value;
	}

	public boolean getIsMainActivityExist() {
		return isMainActivityExist;
	}

	public boolean getIsFTS() {
		return isFTS;
	}

	public void setIsFTS(boolean value) {
		isFTS = value;
	}

	public boolean getIsAppRun() {
		return isAppRun;
	}

	public void setIsAppRun(boolean value) {
		isAppRun = value;
	}

	public boolean getIsLanguageSetting() {
		return isLanguageSetting;
	}

	public void setIsLanguageSetting(boolean value) {
		isLanguageSetting = value;
	}

	public boolean getIsPWDGenerator() {
		return this.isPWDGenerator;
	}

	public void setIsPWDGenerator(boolean value) {
		this.isPWDGenerator = value;
	}

	public boolean getIsExcludeSimilar() {
		return this.isExcludeSimilar;
	}

	public void setIsExcludeSimilar(boolean value) {
		this.isExcludeSimilar = value;
	}

	public boolean getIsCheckUpdate() {
		return this.isCheckUpdate;
	}

	public void setIsCheckUpdate(boolean value) {
		this.isCheckUpdate = value;
	}

	/**
	 * A number outside the three note constants returns true, the same as the untouched default.
	 */
	public boolean getIsNoteMsg(int no) {
		boolean value = true;

		switch (no) {
			case Msg.I_NOTEMSG_01:
				value = isNoteMsg01;
				break;

			case Msg.I_NOTEMSG_02:
				value = isNoteMsg02;
				break;

			case Msg.I_NOTEMSG_03:
				value = isNoteMsg03;
				break;
		}

		return value;
	}

	/**
	 * Updates the field and commits the matching preference in one step; an unknown number opens
	 * an editor but writes nothing. onCreate also routes through here, so loading the stored
	 * values commits them again unchanged.
	 */
	public void setIsNoteMsg(int no, boolean value) {
		Editor e = sprefFile.edit();

		switch (no) {
			case Msg.I_NOTEMSG_01:
				isNoteMsg01 = value;
				e.putBoolean("isNoteMsg01", value);
				e.commit();
				break;

			case Msg.I_NOTEMSG_02:
				isNoteMsg02 = value;
				e.putBoolean("isNoteMsg02", value);
				e.commit();
				break;

			case Msg.I_NOTEMSG_03:
				isNoteMsg03 = value;
				e.putBoolean("isNoteMsg03", value);
				e.commit();
				break;
		}
	}

	/**
	 * An unknown type number returns 0.
	 */
	public int getPasswordCharacters(int no) {
		int value = 0;

		switch (no) {
			case Msg.I_PASSWORDTYPE_SYMBOL:
				value = this.passwordSymbols;
				break;

			case Msg.I_PASSWORDTYPE_LOWERCASE:
				value = this.passwordLowers;
				break;

			case Msg.I_PASSWORDTYPE_UPPERCASE:
				value = this.passwordUppers;
				break;

			case Msg.I_PASSWORDTYPE_NUMBER:
				value = this.passwordNumbers;
				break;
		}

		return value;
	}

	/**
	 * An unknown type number is ignored.
	 */
	public void setPasswordCharacters(int no, int value) {
		switch (no) {
			case Msg.I_PASSWORDTYPE_SYMBOL:
				this.passwordSymbols = value;
				break;

			case Msg.I_PASSWORDTYPE_LOWERCASE:
				this.passwordLowers = value;
				break;

			case Msg.I_PASSWORDTYPE_UPPERCASE:
				this.passwordUppers = value;
				break;

			case Msg.I_PASSWORDTYPE_NUMBER:
				this.passwordNumbers = value;
				break;
		}
	}

	// 試產變更加密種子中的文字檔
	private String changedEncryptText = "";

	public String getChangedEncryptText() {
		return this.changedEncryptText;
	}

	public void setChangedEncryptText(String value) {
		this.changedEncryptText = value;
	}

	// 資料庫起始的加密種子
	private String firstSeed = "";

	public String getFirstSeed() {
		return this.firstSeed;
	}

	public void setFirstSeed(String value) {
		this.firstSeed = value;
	}

	public boolean getOptionsActivity_isTextModified() {
		return optionsActivity_isTextModified;
	}

	public void setOptionsActivity_isTextModified(boolean value) {
		optionsActivity_isTextModified = value;
	}

	public boolean getSetPWDActivity_isTextModified() {
		return setPWDActivity_isTextModified;
	}

	public void setSetPWDActivity_isTextModified(boolean value) {
		setPWDActivity_isTextModified = value;
	}

	public boolean getSetPWDActivity_isPatternModified() {
		return setPWDActivity_isPatternModified;
	}

	public void setSetPWDActivity_isPatternModified(boolean value) {
		setPWDActivity_isPatternModified = value;
	}

	public boolean getAddDataActivity_lock() {
		return addDataActivity_lock;
	}

	public void setAddDataActivity_lock(boolean value) {
		addDataActivity_lock = value;
	}

	public int getAddDataActivity_loadMode() {
		return addDataActivity_loadMode;
	}

	public void setCurrentFragmentNo(int no) {
		currentFragmentNo = no;
	}

	public int getCurrentFragmentNo() {
		return currentFragmentNo;
	}

	public void setAddDataActivity_loadMode(int value) {
		addDataActivity_loadMode = value;
	}

	public boolean getAddDataActivity_isExpire() {
		return addDataActivity_isExpire;
	}

	public void setAddDataActivity_isExpire(boolean value) {
		addDataActivity_isExpire = value;
	}

	public boolean getAddClasActivity_isTextModified() {
		return addClasActivity_isTextModified;
	}

	public void setAddClasActivity_isTextModified(boolean value) {
		addClasActivity_isTextModified = value;
	}

	public boolean getAddTagActivity_isTextModified() {
		return addTagActivity_isTextModified;
	}

	public void setAddTagActivity_isTextModified(boolean value) {
		addTagActivity_isTextModified = value;
	}

	public boolean getAddDataActivity_isTextModified() {
		return addDataActivity_isTextModified;
	}

	public void setAddDataActivity_isTextModified(boolean value) {
		addDataActivity_isTextModified = value;
	}

	public void setOptionsActivity_isDbChanged(boolean value) {
		optionsActivity_isDbChanged = value;
	}

	public boolean getOptionsActivity_isDbChanged() {
		return optionsActivity_isDbChanged;
	}

	private int mainActivity_dataInflations = 0;

	public void setMainActivity_dataInflations(int value) {
		mainActivity_dataInflations = value;
	}

	public int getMainActivity_dataInflations() {
		return mainActivity_dataInflations;
	}

	private int listDataActivity_dataTrans = 0;

	public void setListDataActivity_dataTrans(int value) {
		listDataActivity_dataTrans = value;
	}

	public int getListDataActivity_dataTrans() {
		return listDataActivity_dataTrans;
	}

	private int listDataActivity_dataFlag = 0;

	public void setListDataActivity_dataFlag(int value) {
		listDataActivity_dataFlag = value;
	}

	public int getListDataActivity_dataFlag() {
		return listDataActivity_dataFlag;
	}

	public void setLanChanged(boolean value) {
		isLanChanged = value;
	}

	public boolean getLanChanged() {
		return isLanChanged;
	}

	public SharedPreferences getSharedPreferences() {
		return sprefFile;
	}

	/**
	 * Pushes the stored "seed" preference into AESEncryptor only while firstSeed is empty; once a
	 * non-empty seed has been loaded here or set through setFirstSeed, later calls leave the
	 * encryptor untouched.
	 */
	public void getSpreFileSeed() {
		if (this.firstSeed.equals("")) {
			String seed = sprefFile.getString("seed", "");
			AESEncryptor.setSeed(seed);
			this.firstSeed = seed;
		}
	}

	/**
	 * Stores whatever SQLite.getDBTime returns for the given context; getDBDropboxVersionTime
	 * reads it back, returning 0 until it has been set.
	 */
	public void setDBDropboxVersionTime(Context context) {
		Editor e = sprefFile.edit();

		e.putLong("DBDropboxVersionTime", SQLite.getDBTime(context));
		e.commit();
	}

	public long getDBDropboxVersionTime() {
		return sprefFile.getLong("DBDropboxVersionTime", 0);
	}

	/**
	 * Kept in preferences rather than a field so the value is still there when onTerminate reads
	 * it.
	 */
	public void setRestart(boolean value) {
		Editor e = sprefFile.edit();

		e.putBoolean("restart", value);
		e.commit();
	}

	public boolean getRestart() {
		return sprefFile.getBoolean("restart", false);
	}

	/**
	 * Writes 0 rather than removing the key, so readers of "dropboxCompletedTime" see an explicit
	 * zero.
	 */
	public void clearDropboxCompletedTime() {
		Editor e = sprefFile.edit();

		e.putLong("dropboxCompletedTime", 0);
		e.commit();
	}

	public void setLastTempDBName(String path) {
		Editor e = sprefFile.edit();

		e.putString("lastTempDBName", path);
		e.commit();
	}

	public String getLastTempDBName() {
		return sprefFile.getString("lastTempDBName", "");
	}

	/**
	 * Both this and setDropboxStartingTime store wall-clock milliseconds at the moment of the
	 * call.
	 */
	public void setDropboxCompletedTime() {
		Editor e = sprefFile.edit();

		e.putLong("dropboxCompletedTime", System.currentTimeMillis());
		e.commit();
	}

	public void setDropboxStartingTime() {
		Editor e = sprefFile.edit();

		e.putLong("dropboxStartingTime", System.currentTimeMillis());
		e.commit();
	}

	public void setDropboxSyn(boolean value) {
		Editor e = sprefFile.edit();

		e.putBoolean("isDropboxSyn", value);
		e.commit();
	}

	public boolean getDropboxSyn() {
		return sprefFile.getBoolean("isDropboxSyn", false);
	}

	public String dbxCachePath;

	@Override
	public void onCreate() {
		// Version info comes first because it needs only the package manager, not preferences.
		super.onCreate();
		setCurrentVersionName();
		setCurrentVersionCode();

		// Lowercases the files path and then replaces every "files" in it. The replacement keeps
		// its own case, so "/data/user/0/com.caldafen.passwordhome/files" becomes
		// "/data/user/0/com.caldafen.passwordhome/app_DropboxSyncCache".
		dbxCachePath = this.getFilesDir().toString()
				.toLowerCase().replace("files", "app_DropboxSyncCache");

		// 註冊一個SharePreference文件
		sprefFile = this.getSharedPreferences("spreFile", MODE_PRIVATE);

		// Stored preferences are read only after sprefFile is assigned above; with nothing stored,
		// limitedTime becomes 1 and history and resume become 0.
		this.limitedTime = this.sprefFile.getInt("limitedTime", 1);
		this.history = sprefFile.getInt("history", 0);
		this.resume = sprefFile.getInt("resume", 0);

		// Values go through the setters, so the note flags are also committed back, while the
		// other values only update fields.
		this.setIsFTS(sprefFile.getBoolean("fts", false));
		this.setIsPWDGenerator(sprefFile.getBoolean("pwdGenerator", true));
		this.setIsExcludeSimilar(sprefFile.getBoolean("excludeSimilar", true));
		this.setPasswordCharacters(Msg.I_PASSWORDTYPE_SYMBOL, sprefFile.getInt("passwordSymbols", Msg.I_PASSWORDTYPE_SYMBOLCOUNT));
		this.setPasswordCharacters(Msg.I_PASSWORDTYPE_LOWERCASE, sprefFile.getInt("passwordLowers", Msg.I_PASSWORDTYPE_LOWERCASECOUNT));
		this.setPasswordCharacters(Msg.I_PASSWORDTYPE_UPPERCASE, sprefFile.getInt("passwordUpperss", Msg.I_PASSWORDTYPE_UPPERCASECOUNT));
		this.setPasswordCharacters(Msg.I_PASSWORDTYPE_NUMBER, sprefFile.getInt("passwordNumbers", Msg.I_PASSWORDTYPE_NUMBERCOUNT));
		this.setIsCheckUpdate(sprefFile.getBoolean("update", true));
		this.setIsNoteMsg(Msg.I_NOTEMSG_01, sprefFile.getBoolean("isNoteMsg01", true));
		this.setIsNoteMsg(Msg.I_NOTEMSG_02, sprefFile.getBoolean("isNoteMsg02", true));
		this.setIsNoteMsg(Msg.I_NOTEMSG_03, sprefFile.getBoolean("isNoteMsg03", true));

		// Runs after sprefFile is ready because changeLanguage reads the stored "language" index
		// from it.
		this.changeLanguage();

		// Saturation 0 removes all color, so views drawn with this filter appear in grayscale.
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		this.cfGray = new ColorMatrixColorFilter(matrix);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The stored language is applied again before the framework handles the new configuration.
		this.changeLanguage();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Maps the stored "language" index onto a locale, e.g. 2 selects Japanese and 0 follows the
	 * device default; any other index leaves the current locale as it is. The configuration object
	 * is changed and then pushed back through updateConfiguration with the current display
	 * metrics.
	 */
	public void changeLanguage() {
		Configuration config = this.getBaseContext().getResources().getConfiguration();
		switch (sprefFile.getInt("language", 0)) {
			case 0:
				config.locale = Locale.getDefault();
				break;
			case 1:
				config.locale = Locale.ENGLISH;
				break;
			case 2:
				config.locale = Locale.JAPANESE;
				break;
			case 3:
				config.locale = Locale.SIMPLIFIED_CHINESE;
				break;
			case 4:
				config.locale = Locale.TRADITIONAL_CHINESE;
				break;
		}
		this.getBaseContext().getResources()
				.updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		// The flag is cleared before restart runs, because restart ends the process and no later
		// step would reset it; otherwise the next termination would relaunch again.
		if (this.getRestart()) {
			Msg.cancelNotification(this);

			this.setRestart(false);

			// Schedules a relaunch 500 ms ahead, then exits inside restart with status 2.
			this.restart(500);
		} else {
			// 強制終止應用
			System.exit(0);
		}
	}

	/**
	 * Starts the package's launch intent; FLAG_ACTIVITY_NEW_TASK is required when an activity is
	 * started from an application context rather than an activity.
	 */
	public void restart() {
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * 重啟應用程式
	 * 在onTerminate()中呼叫它
	 */
	public void restart(int milliseconds) {
		// Builds a MAIN/LAUNCHER intent for MainActivity, wraps it in an immutable PendingIntent
		// with request code 0, and sets an RTC alarm to fire that many milliseconds from now, e.g.
		// 500 fires half a second later; the process then exits so the alarm starts a fresh one.
		Intent intent = new Intent(getBaseContext(), MainActivity.class);

		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pendingIntent = PendingIntent.getActivity
				(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + milliseconds, pendingIntent);

		System.exit(2);
	}

	private long loopsValue;
	private long limitedLoops;
	private long nowLoops;
	/**
	 * Loaded in onCreate from "limitedTime", defaulting to 1.
	 */
	public int limitedTime;

	private boolean isDropboxBackupStop = false;

	// 是否正在轉換資料庫
	public boolean isDBTrans = false;

	public boolean isRestoring = false;
}
