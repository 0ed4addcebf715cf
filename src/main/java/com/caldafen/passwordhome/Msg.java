/*
 * Msg gathers app-wide constants (preference keys, limits, ids, character sets, time spans)
 * together with static helpers for dialogs, background work, network checks, date text and
 * notifications. The alert helpers build non-cancelable dialogs and keep only the newest one in
 * currentReplyDialog. The thread helpers show a ProgressDialog, push it on progressDialogStack,
 * and start a worker that runs the first task. The worker then posts the follow-up task to the
 * main looper through mHandler and removes its own dialog. dismissDialog can empty the stack at
 * any time, and removeProgressDialog then does nothing for dialogs already taken off it.
 */
package com.caldafen.passwordhome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Stack;

public class Msg {
	
	/**
	 * Holds the worker started by the most recent confirm in popDropboxThread; each confirm
	 * replaces it with the new thread.
	 */
	static Thread dropboxThread;
	
	/* ================================================
	 * 	count
	 * ================================================
	 */
	public static final int I_KB = 1024;
	/**
	 * 1024 * 1024 = 1048576 bytes.
	 */
	public static final int I_MB = I_KB * 1024;
	
	/**
	 * Activity indices count up from 0 by one, so I_ACTIVITY10 is 9; I_ACTIVITY100 (99) and
	 * I_ACTIVITY_PASS (1000) are fixed values outside that run.
	 */
	public static final int I_ACTIVITY01 = 0;
	public static final int I_ACTIVITY02 = I_ACTIVITY01 + 1;
	public static final int I_ACTIVITY03 = I_ACTIVITY02 + 1;
	public static final int I_ACTIVITY04 = I_ACTIVITY03 + 1;
	public static final int I_ACTIVITY05 = I_ACTIVITY04 + 1;
	public static final int I_ACTIVITY06 = I_ACTIVITY05 + 1;
	public static final int I_ACTIVITY07 = I_ACTIVITY06 + 1;
	public static final int I_ACTIVITY08 = I_ACTIVITY07 + 1;
	public static final int I_ACTIVITY09 = I_ACTIVITY08 + 1;
	public static final int I_ACTIVITY10 = I_ACTIVITY09 + 1;
	public static final int I_ACTIVITY100 = 99;
	public static final int I_ACTIVITY_PASS = 1000;
	
	// add > edit > delete
	public static final int I_ADD_FLAG = 1;
	/**
	 * The flags are distinct powers of two, so they can be combined with bitwise OR and tested
	 * with AND; for example add plus delete is 1 | 4 = 5.
	 */
	public static final int I_EDIT_FLAG = 2;		// include add
	public static final int I_DELETE_FLAG = 4;

	
	public static final int I_SEARCH_MAXLENGTH = 2;
	public static final int I_TEXT_LENGTH = 500;
	public static final int I_LOAD_RECORDS = 40;
	public static final int I_LOAD_MAXTIMES = 5;
	public static final int I_LOAD_PADDING = 20;
	public static final int I_LOAD_HISTORY_PAGESIZE = 10;

	
	// database version no
	public static final int I_DBSETTINGS_DBVERSION_ID = 0;
	/**
	 * Version numbers start at the settings id 0 and rise by one: OLD is 0, 01 is 1, 02 is 2, 03
	 * is 3.
	 */
	public static final int I_DBVERSION_NO_OLD = I_DBSETTINGS_DBVERSION_ID;
	public static final int I_DBVERSION_NO_01 = I_DBVERSION_NO_OLD + 1;
	public static final int I_DBVERSION_NO_02 = I_DBVERSION_NO_01 + 1;
	/**
	 * The current version is set to I_DBVERSION_NO_02 (value 2), so this value 3 is one step
	 * beyond the current number.
	 */
	public static final int I_DBVERSION_NO_03 = I_DBVERSION_NO_02 + 1;

	// database version no - current
	public static final int I_DBVERSION_NO_NOW = I_DBVERSION_NO_02;
	
	/**
	 * Three load modes, 0 to 2, for adding, editing or viewing.
	 */
	public static final int I_LOADMODE_ADDNEW = 0;
	public static final int I_LOADMODE_EDIT = 1;
	public static final int I_LOADMODE_VIEW = 2;

	// field info
	public static final int I_FIELDTYPE_GENERAL = 0;
	/**
	 * Field types run from 0 to 3, and getFieldTypeImage maps each of these four values to an
	 * icon.
	 */
	public static final int I_FIELDTYPE_PHONE = 1;
	public static final int I_FIELDTYPE_WEBSUBJECT = 2;
	public static final int I_FIELDTYPE_WEBURL = 3;
	
	public static final int I_FIELDNAME_LENGTH = 20;
	
	// predetermined metadata count in database
	public static final int I_SEED_LENGTH = 6;

	/**
	 * Key size in bits; 128 bits is 16 bytes.
	 */
	public static final int I_ENCRYPTION_BITS = 128;
	public static final int I_PASSWORD_LENGTH = 36;
	public static final int I_ENCRYPT_LENGTH = 10;
	
	public static final int I_LOGINMODE_PASSWORD = 0;
	public static final int I_LOGINMODE_PATTERN = 1;
	public static final int I_LOGINMODE_PASSWORD_PATTERN = 2;

	/**
	 * The default login mode is 2, which requires both password and pattern.
	 */
	public static final int I_LOGINMODE_DEFAULT = I_LOGINMODE_PASSWORD_PATTERN;
	
	// create default database
	public static final int I_IMPORT_RECORDS = 500;
	public static final int I_DEBUG_RECORDS = 0;

	// notification ids
	public static final int I_BACKUP_NOTIFICATION = 1;
	/**
	 * Used as notification ids: showing again with the same id replaces the earlier notification
	 * of that kind, and the cancel methods remove it by the same id.
	 */
	public static final int I_ITEM_NOTIFICATION = 2;
	
	// Seed-password 
	public static final int I_SEED_PASSWORD_00 = 0;
	public static final int I_SEED_PASSWORD_01 = 1;
	/**
	 * The default seed index is 0, matching S_SEED_PASSWORD_DEFAULT, which is also the 00 entry.
	 */
	public static final int I_SEED_PASSWORD_DEFAULT = I_SEED_PASSWORD_00;
	
	// create database from
	public static final int I_XML_FROM_SD = 0;
	/**
	 * Sources a database can be created from, numbered 0 to 2.
	 */
	public static final int I_XML_FROM_URL = 1;
	public static final int I_XML_FROM_ASSETS = 2;

	// menu
	public static final int I_MENU_CLAS_PAGE = 0;
	/**
	 * Menu positions 0 to 11 are contiguous, including the two header rows at 4 and 10.
	 */
	public static final int I_MENU_TAG_PAGE = 1;
	public static final int I_MENU_FAVORITES_PAGE = 2;
	public static final int I_MENU_HISTORY_ACTIVITY = 3;
	public static final int I_MENU_HEADER0 = 4;
	public static final int I_MENU_PASSWORD_ACTIVITY = 5;
	public static final int I_MENU_BACKUP_ACTIVITY = 6;
	public static final int I_MENU_IMPORT_ACTIVITY = 7;
	public static final int I_MENU_SETTINGS_ACTIVITY = 8;
	public static final int I_MENU_HELP_ACTIVITY = 9;
	public static final int I_MENU_HEADER1 = 10;
	public static final int I_MENU_BACK = 11;
	/**
	 * 91, 92 and 99 sit outside the 0 to 11 menu range, so they cannot collide with a list
	 * position.
	 */
	public static final int I_MENU_LISTDATA_ACTIVITY = 91;
	public static final int I_MENU_LISTTAGDATA_ACTIVITY = 92;
	public static final int I_MENU_MAIN = 99;

	// tagIcon
	public static final int I_TAGICON_DEFAULT = 38;
	
	// share preferences
	public static final String S_SHAREDPREFERENCES = "spreFile";
	
	/**
	 * Key names inside the shared preferences file named by S_SHAREDPREFERENCES. Lookups match the
	 * exact string, so renaming a key here loses any value already stored under the old name.
	 */
	public static final String S_SPRE_LANGUAGE = "language";
	public static final String S_SPRE_VERSION_CODE = "versionCode";
	public static final String S_SPRE_LOGIN_MODE = "loginMode";
	public static final String S_SPRE_LOCK_PATTERN = "lockPattern";
	public static final String S_SPRE_KEYS = "keys";
	public static final String S_SPRE_SEED_INDEX = "seedIndex";
	public static final String S_SPRE_START_COUNT = "startCount";
	public static final String S_SPRE_LAST_VERSION_CHECK_TIME = "lastVersionCheckTime";
	public static final String S_SPRE_LAST_VERSION_CHECK_NAME = "lastVersionCheckName";
	
	public static final String S_SPRE_ISNOTE_MSG01 = "isNoteMsg01";
	public static final String S_SPRE_ISNOTE_MSG02 = "isNoteMsg02";
	public static final String S_SPRE_ISNOTE_MSG03 = "isNoteMsg03";
	
	public static final String S_SPRE_LAST_TEMP_DBNAME = "lastTempDBName";	
	public static final String S_SPRE_USE_DROPBOX = "useDropbox";
	public static final String S_SPRE_DROPBOX_DB_SIZE = "dropboxDbSize";
	public static final String S_SPRE_DROPBOX_STARTING_TIME = "dropboxStartingTime";
	/**
	 * This key starts with a capital letter, unlike its neighbours; it must stay exactly as
	 * written to keep reading stored values.
	 */
	public static final String S_SPRE_DROPBOX_BACKUP_TIMES = "DropboxBackupTimes";
	public static final String S_SPRE_DROPBOX_COMPLETED_TIME = "dropboxCompletedTime";
	
	public static final String S_SPRE_DB_DROPBOX_VERSION_TIME = "DBDropboxVersionTime";
	

	// hidden password value
	public static final String S_DB_VERIFIEDCHAR = "PasswordHome";
	/**
	 * Further preference keys; the same exact-match rule applies to each.
	 */
	public static final String S_SPRE_PWD = "pwd";
	public static final String S_SPRE_PASS = "pass";
	public static final String S_SPRE_PWD_GENERATOR = "pwdGenerator";
	public static final String S_SPRE_RESTART = "restart";
	public static final String S_SPRE_RESUME = "resume";
	public static final String S_SPRE_IS_DROPBOX_SYN = "isDropboxSyn";
	public static final String S_SPRE_SDCARD_DB = "sdcardDb";

	// exclude similar & similar characters
	public static final String S_SPRE_EXCLUDE_SIMILAR = "excludeSimilar";
	/**
	 * "01" plus S_NUMBER_CHARS makes up all ten digits, and "lo" plus S_LOWERCASE_CHARS makes up
	 * all 26 lowercase letters.
	 */
	public static final String S_EXNUMBER_CHARS = "01";
	public static final String S_EXLOWERCASE_CHARS = "lo";
	public static final String S_EXUPPERCASE_CHARS = "CIKOPSVXZ";
	
	// generator password settings
	public static final String S_SPRE_PASSWORD_SYMBOLS = "passwordSymbols";
	public static final String S_SPRE_PASSWORD_NUMBERS = "passwordNumbers";
	public static final String S_SPRE_PASSWORD_LOWERS = "passwordLowers";
	/**
	 * The stored key string ends in "uppers" with a doubled s; the value must stay as written to
	 * match saved data.
	 */
	public static final String S_SPRE_PASSWORD_UPPERS = "passwordUpperss";
	/**
	 * Type values order the classes as symbol 0, lowercase 1, uppercase 2, number 3. The COUNT
	 * constants share those small values but are separate numbers: 1 symbol, 2 numbers, 3
	 * lowercase, 2 uppercase, 8 characters in all.
	 */
	public static final int I_PASSWORDTYPE_SYMBOL = 0;
	public static final int I_PASSWORDTYPE_SYMBOLCOUNT = 1;
	public static final int I_PASSWORDTYPE_NUMBER = 3;
	public static final int I_PASSWORDTYPE_NUMBERCOUNT = 2;
	public static final int I_PASSWORDTYPE_LOWERCASE = 1;
	public static final int I_PASSWORDTYPE_LOWERCASECOUNT = 3;
	public static final int I_PASSWORDTYPE_UPPERCASE = 2;
	public static final int I_PASSWORDTYPE_UPPERCASECOUNT = 2;
	
	public static final String S_SPRE_LIMITED_TIME = "limitedTime";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it is computed in int arithmetic and fits
	 * below Integer.MAX_VALUE before widening to long.
	 */
	public static final long L_LIMITEDTIME_ITEM07 = 1000 * 60 * 60 * 24;
	/**
	 * 43,200,000 ms is 12 hours; below it come 6 hours, 1 hour, 30 minutes and 10 minutes.
	 */
	public static final long L_LIMITEDTIME_ITEM06 = 1000 * 60 * 60 * 12;
	public static final long L_LIMITEDTIME_ITEM05 = 1000 * 60 * 60 * 6;
	public static final long L_LIMITEDTIME_ITEM04 = 1000 * 60 * 60;
	public static final long L_LIMITEDTIME_ITEM03 = 1000 * 60 * 30;
	public static final long L_LIMITEDTIME_ITEM02 = 1000 * 60 * 10;
	/**
	 * Zero is the first option; getLimitedLoops also returns 0 for any position outside 0 to 6.
	 */
	public static final long L_LIMITEDTIME_ITEM01 = 0;
	
	public static final String S_SPRE_HISTORY = "history";
	
	
    /**
     * Restore outcomes: completed 0, failure 1, error 2.
     */
    public static final int I_RESTORESTATUS_COMPLETED = 0;
    public static final int I_RESTORESTATUS_FAILURE = 1;
    public static final int I_RESTORESTATUS_ERROR = 2;

    /**
     * Restore stages rise by one in the order listed, from none (0) to completed (5).
     */
    public static final int I_RESTORESTAGE_NONE = 0;
    public static final int I_RESTORESTAGE_STARTED = 1;
    public static final int I_RESTORESTAGE_DOWNLOADED = 2;
    public static final int I_RESTORESTAGE_RENAMED = 3;
    public static final int I_RESTORESTAGE_REPLACED = 4;
    public static final int I_RESTORESTAGE_COMPLETED = 5;
	
	// app will go back when interval in milliseconds > L_BACK_LOOPS
	public static final long L_BACK_LOOPS = 1000 * 3;
	
	// 72 hours
	public static final long L_MAIN_CHECK_SESSION = 1000 * 60 * 60 * 72;
	
	/**
	 * One second, 1000 ms.
	 */
	public static final long L_LOOPS = 1000 * 1;
	
	/**
	 * Five seconds, 5000 ms.
	 */
	public static final long L_MAIN_SHOW_SESSION = 1000 * 5;
	
	// handler message codes
	private static final int MSG_SUCCESS = 0;
	/**
	 * mHandler's handleMessage has a case for both codes, and both cases do nothing.
	 */
	private static final int MSG_FAILURE = 1;
	
	/**
	 * Holds the Activity most recently passed to popThread, popDropboxThread or a runThread
	 * overload that takes a Context; the cast there throws ClassCastException for a Context that
	 * is not an Activity.
	 */
	static Activity activity;
	
	/**
	 * 1000 * 60 * 3 = 180,000 ms, three minutes.
	 */
	public static final long L_PASS_SESSION = 1000 * 60 * 3;
	/**
	 * Note indices 0 to 2 are the values popNoteMsg accepts for turning a note off.
	 */
	public static final int I_NOTEMSG_01 = 0;
	public static final int I_NOTEMSG_02 = I_NOTEMSG_01 + 1;
	public static final int I_NOTEMSG_03 = I_NOTEMSG_02 + 1;
	
	// android.os.Build.VERSION_CODES
	// compare: check >= or <
	public static final int I_BUILD_VERSION_CODES_N = 24;
	/**
	 * API levels 24 and 28, compared with >= or < against Build.VERSION.SDK_INT.
	 */
	public static final int I_BUILD_VERSION_CODES_P = 28;
	
	
	
	
	/* ================================================
	 * 	characteristic string
	 * ================================================
	 */
	public static final String S_CHECKVERSION_TEXT = "--";
	
	// date and time format
	public static final String S_DATE_FORMAT = "yyyyMMdd";
	/**
	 * Fourteen digits down to the second, e.g. a time at 09:05:07 gives ...090507.
	 */
	public static final String S_HISTORY_FORMAT = "yyyyMMddHHmmss";	
	public static final String S_DATE_NONE = "--";
	/**
	 * Adds milliseconds, so two names made within the same second still differ unless they fall in
	 * the same millisecond.
	 */
	public static final String S_TEMPDB_FORMAT = "yyyyMMddHHmmssSSS";
	
	/**
	 * Folder name used for XML files on the SD card.
	 */
	public static final String S_XML_SD_PATH = "xml";
	
	public static final String S_CSV = ".csv";

	// excluded symbol characters: \
	public static final String S_SYMBOL_CHARS = "~@#$%^(),;?+=[]<>";
	/**
	 * Character pools for generated passwords. Each holds distinct characters, and the uppercase
	 * pool omits letters such as C, I, K, O and P.
	 */
	public static final String S_UPPERCASE_CHARS = "ABDEFGHJLMNQRTUWX";
	public static final String S_LOWERCASE_CHARS = "abcdefghijkmnpqrstuvwxyz";
	/**
	 * Digits 2 to 9 only; 0 and 1 appear in S_EXNUMBER_CHARS instead.
	 */
	public static final String S_NUMBER_CHARS = "23456789";
	
	public static final String S_AD_UNIT_ID = "AD_UNIT_ID_PLACEHOLDER";
	public static final String S_AD_DEVICE_BLUESTACKS = "629376EF49590A07C550ABA0C8F1B044";	
	public static final String S_AD_DEVICE_GOOGLE_NEW_NEXUS = "BF034879F1018AF030228A6BC6881F23";
	public static final String S_AD_DEVICE_VBOX = "23CD67072406B7BB3A062274DD57BBD5";
	public static final String S_AD_DEVICE_MOTO_XT319 = "B4007D5F09907221B32C908371FA9285";
	public static final String S_AD_DEVICE_SAMSUNG_GALAXY_S2 = "860164CF69945773AF23321A00F4054A";
	public static final String S_AD_DEVICE_HTC_ONE_X = "06BE72E6E0574E3DC19BF5A940F4C914";
	
	// key seed
	public static final String S_SEED_CHARS = "23456789ABDEFGHJLMNQRTUWYabcdefghijkmnpqrstuvwxyz";

	public static final String S_SEED_PASSWORD_00 = "SEED_PASSWORD_00_PLACEHOLDER";
	public static final String S_SEED_PASSWORD_01 = "SEED_PASSWORD_01_PLACEHOLDER";
	/**
	 * Index I_SEED_PASSWORD_DEFAULT is 0, and this default is likewise the 00 entry.
	 */
	public static final String S_SEED_PASSWORD_DEFAULT = S_SEED_PASSWORD_00;
	
	public static final String S_NOTAG_TEXT = "x";
	
	// drop box input keys
	public static final String APP_KEY = "DROPBOX_APP_KEY_PLACEHOLDER";
	public static final String APP_SECRET = "DROPBOX_APP_SECRET_PLACEHOLDER";
	
	// path in drop box folder
	public static final String S_DROPBOX_PATH = "com.caldafen.passwordmanager";
	public static final String S_DROPBOX_CACHE = "app_DropboxSyncCache";
	
	// database version no
	public static final String S_DBVERSION_NO_01 = "1.1";
	/**
	 * The string versions pair with the int ones: "1.1" is 1, "1.2" is 2, "1.3" is 3; the current
	 * one, "1.2", matches I_DBVERSION_NO_NOW.
	 */
	public static final String S_DBVERSION_NO_02 = "1.2";
	public static final String S_DBVERSION_NO_03 = "1.3";

	// database version no - current
	public static final String S_DBVERSION_NO_NOW = S_DBVERSION_NO_02;
	

	/**
	 * Each pop method overwrites this with the dialog it has just shown. Earlier dialogs are no
	 * longer referenced here, and the field is null until the first pop call.
	 */
	private static AlertDialog currentReplyDialog;

	/**
	 * Shared between the main thread, which pushes dialogs and may clear them, and the worker
	 * threads, which remove their own dialog when their task ends.
	 */
	private static Stack<ProgressDialog> progressDialogStack = new Stack<ProgressDialog>();

	// add new dialog to stack
	static void addProgressDialog(ProgressDialog dialog) {
		// Callers push right after creating the dialog and before starting the worker, so the
		// worker's removeProgressDialog can find it.
		progressDialogStack.push(dialog);
	}
	
	// remove dialog from stack
	static void removeProgressDialog(ProgressDialog dialog) {
		// Removes and dismisses the worker's own dialog. A dialog that dismissDialog has already
		// taken off the stack is left alone. The worker threads below call this once their task
		// returns.
		if (progressDialogStack.remove(dialog))
			dialog.dismiss();
	}

	// get current dialog
	public static ProgressDialog getCurrentProgressDialog() {
		// Stack.peek throws EmptyStackException when nothing is pushed, e.g. before any thread
		// helper runs or right after dismissDialog.
		return progressDialogStack.peek();
	} 
	
	// get the latest dialog
	public static AlertDialog getCurrentReplyDialog() {
		// Returns the dialog from the most recent pop call, whether or not it is still on screen;
		// null before any pop call.
		return currentReplyDialog;
	} 
	
	// close all dialogs
	public static void dismissDialog() {
		// Pops every entry, so a worker that finishes later gets false from remove and skips its
		// dismiss. Only dialogs still showing are dismissed here.
		while (!progressDialogStack.isEmpty()) {
			ProgressDialog dialog = progressDialogStack.pop();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * Bound to the main looper, so every runnable posted here (each func2) runs on the UI thread,
	 * whichever thread posts it.
	 */
	public static Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				break;
			case MSG_FAILURE:
				break;
			}
		}
	};
	
	
	public static void showDbFailedMessage(Context c){
		// Shows the fixed database-failure text as a long toast; nothing is returned or recorded.
		Toast.makeText(c, R.string.msg_124, Toast.LENGTH_LONG).show();
	}
	
	public static void popAlert(Context c, int msgId) {
		// Defaults the title to R.string.msg_06, the title most other dialogs here also use.
		popAlert(c, R.string.msg_06, msgId);
	}

	public static void popAlert(Context c, int titleId, int msgId) {
		// setCancelable(false) keeps the back key from closing it; the OK listener is empty, so
		// pressing OK only closes the dialog.
		currentReplyDialog = new AlertDialog.Builder(c)
				.setTitle (titleId)
				.setMessage(msgId)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	
							int which) {
				}}).show();
	}

	public static void popAlert(Context c, String title, String msg) {
		// Same as the resource-id version but takes literal title and message text.
		currentReplyDialog = new AlertDialog.Builder(c)
				.setTitle(title)
				.setMessage(msg)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				}}).show();
	}
	
	public static void popFeedback(Context c, String msg) {
		// The message is the msg_102 text followed directly by msg, with no separator added.
		currentReplyDialog = new AlertDialog.Builder(c)
				.setTitle(R.string.msg_101)
				.setMessage(c.getResources().getString(R.string.msg_102) + msg)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				}}).show();
	}
	
	public static void popNoteMsg(final MyApplication app, Context c, int msgId, final int i){
		// Shows nothing unless the app reports note i as still enabled; answering No turns it off,
		// so later calls for the same i return without a dialog.
		if(app.getIsNoteMsg(i)){
			// The note text is followed by a blank line and then the shared notemsg_99 text.
			String msg = c.getResources().getString(msgId)  + "\n\n" + c.getResources().getString(R.string.notemsg_99);
			currentReplyDialog = new AlertDialog.Builder(c)
					.setTitle(R.string.msg_06)
					.setMessage(msg)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					}})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// All three cases do the same thing; an i other than 0, 1 or 2 leaves
							// the flag unchanged.
							switch(i){
							case I_NOTEMSG_01: app.setIsNoteMsg(i, false); break;
							case I_NOTEMSG_02: app.setIsNoteMsg(i, false); break;
							case I_NOTEMSG_03: app.setIsNoteMsg(i, false); break;
							}
						}
					}).show();
		}
	}
	
	public static void popRun(Context c, int msgId, final Runnable func) {
		// Uses Yes and No labels; No only closes the dialog.
		popRun(c, msgId, func, R.string.yes, R.string.no);
	}
	
	public static void popRun(Context c, int msgId, final Runnable func1, final Runnable func2) {
		// Yes runs func1 and No runs func2, both on the UI thread where the click arrives.
		popRun(c, msgId, func1, func2, R.string.yes, R.string.no);
	}

	public static void popRun(Context c, int msgId, final Runnable func, int positive) {
		// Single-button variant: the positive button is the only way to close it, and it always
		// runs func.
		currentReplyDialog = new AlertDialog.Builder(c)
				.setTitle(R.string.msg_06)
				.setMessage(msgId)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						func.run();
					}
				}).show();
	}

	public static void popRun(Context c, int msgId, final Runnable func, int positive, int negative) {
		// The negative listener is empty, so that button only closes the dialog and func does not
		// run.
		currentReplyDialog = new AlertDialog.Builder(c).setTitle(R.string.msg_06)
				.setMessage(msgId).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						func.run();
					}}).setNegativeButton(negative, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}}).show();
	}

	public static void popRun(Context c, int msgId, final Runnable func1,
			final Runnable func2, int positive, int negative) {
		// Both callbacks run synchronously on the UI thread inside the click, so a slow func1 or
		// func2 blocks the screen; popThread moves the first one to a worker.
		currentReplyDialog = new AlertDialog.Builder(c).setTitle(R.string.msg_06)
				.setMessage(msgId).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						func1.run();
					}
				}).setNegativeButton(negative,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								func2.run();
							}}).show();
	}
	
	public static void popThread(Context c, int msgId, final Runnable func1, final Runnable func2){
		// Uses Yes and No labels; No only closes the dialog.
		popThread(c, msgId, func1, func2, R.string.yes, R.string.no);
	}

	// pop msg and run thread		(for drop box sync)
	public static void popDropboxThread(Context c, final Runnable func1, final Runnable func2, 
			final Runnable func3, final Runnable func4){
		// Stored in the static field so the click listeners below use this Activity for the
		// progress dialog and its strings.
		activity = (Activity) c;
		
		currentReplyDialog = new AlertDialog.Builder(c)
				.setTitle(R.string.msg_06).setMessage(R.string.msg_59)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						ProgressDialog myDialog = new ProgressDialog(activity);
						// Pushed before show, so the worker finds it on the stack even while it
						// is still being set up.
						addProgressDialog(myDialog);
						myDialog.setMessage(activity.getString(R.string.msg_100));
						myDialog.setCancelable(false);
						myDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.cancel), 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancel only runs func4 on the main thread. The worker
										// keeps going and still removes this dialog when func1
										// returns.
										func4.run();
									}
						});
						myDialog.show();

						// The new thread is stored in dropboxThread before it starts, replacing
						// any earlier one.
						dropboxThread = new Thread(new Runnable() {
							public void run() {
								func1.run();
								// func2 is queued for the UI thread before the dialog is removed,
								// so it runs after func1 returns and possibly after the dialog is
								// gone.
								mHandler.post(func2);
								removeProgressDialog(myDialog);
							}
						});					
						dropboxThread.start();
					}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// No runs func3 on the UI thread and starts no worker or progress
							// dialog.
							func3.run();
			}}).show();
	}

	// pop msg (with progress dialog)
	public static void popThread(Context c, int msgId, final Runnable func1,
			final Runnable func2, int positive, int negative) {
		// Saved before the builder runs; the positive listener reads this field when clicked, so a
		// later call that changes activity affects which Activity an older, still-open dialog
		// uses.
		activity = (Activity) c;
		currentReplyDialog = new AlertDialog.Builder(c)
				.setTitle(R.string.msg_06)
				.setMessage(msgId)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// ProgressDialog.show displays the dialog at once. It is pushed so the
						// worker can remove it when func1 is done.
						ProgressDialog myDialog = ProgressDialog.show(activity, "", activity.getString(R.string.msg_100));
						addProgressDialog(myDialog);

						new Thread(new Runnable() {
							public void run() {
								func1.run();
								// func2 is queued on the main looper before the dialog is removed.
								// It runs on the UI thread after func1 has finished, and possibly
								// after the dialog is already gone.
								mHandler.post(func2);
								removeProgressDialog(myDialog);
							}
						}).start();
					}
				})
				.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				}}).show();
	}
	
	// run thread
	public static void runThread(Context c, int msgId, final Runnable func1, final Runnable func2){
		activity = (Activity) c;
		// The dialog is shown and pushed before the worker starts, so the stack holds it for the
		// whole time func1 runs.
		ProgressDialog myDialog = ProgressDialog.show(activity, "", activity.getString(msgId));
		addProgressDialog(myDialog);

		new Thread(new Runnable() {
			public void run() {
				func1.run();
				mHandler.post(func2);
				// Runs after func2 is posted, so the dialog is removed without waiting for func2
				// to execute.
				removeProgressDialog(myDialog);
			}
		}).start();
	}
	
	// run thread
	public static void runThread(Context c, final Runnable func1, final Runnable func2){
		// Uses the default message R.string.msg_99.
		runThread(c, R.string.msg_99, func1, func2);
	}
	
	// run thread
	public static void runThread(final Runnable func1, final Runnable func2){
		// No progress dialog and no Activity are involved; func1 runs on the new thread and func2
		// is still posted to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				func1.run();
				mHandler.post(func2);
			}
		}).start();
	}

	// run thread
	public static void runThread(Context c, int msgId, final Runnable func){
		activity = (Activity) c;
		ProgressDialog myDialog = ProgressDialog.show(activity, "", activity.getString(msgId));
		addProgressDialog(myDialog);
		
		new Thread(new Runnable() {
			public void run() {
				// There is no follow-up step; the dialog is removed as soon as func returns.
				func.run();
				removeProgressDialog(myDialog);
			}
		}).start();
	}
	
	// run thread
	public static void runThread(Context c, final Runnable func){
		// Uses the default message R.string.msg_99 with no follow-up task.
		runThread(c, R.string.msg_99, func);
	}
	
	public static void sleep(long time) {
		try {
			// If interrupted, the trace is printed and the method returns early. Thread.sleep
			// clears the interrupt status when it throws, so callers cannot see that an interrupt
			// happened.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	// hide soft keyboard
	public static void hideSoftInput(Context c, EditText et) {
		// Hides the keyboard for the window that holds et; flag 0 requests no special hide
		// behaviour.
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	
	// Method to check whether the network is connected		0 = disconnected | 1 = wifi | 2 = xg
	public static int getNetworkStatus(Context c) {
		// Returns the first connected network found in array order, so if mobile comes before
		// Wi-Fi and both are connected the result is 2. Types other than WIFI and MOBILE, and a
		// null array, give 0.
		int i = 0;
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		
		if(netInfo != null){
			for(NetworkInfo ni: netInfo){
				if(ni.getTypeName().equalsIgnoreCase("WIFI"))
					if(ni.isConnected())
						return 1;
				if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
					if(ni.isConnected())
						return 2;
			}	
		}
		return i;
	}
	
	// get field type image 
	public static int getFieldTypeImage(int typeNo){
		// An unknown type keeps -1, e.g. getFieldTypeImage(7) returns -1.
		int i = -1;
		
		switch(typeNo){
		case I_FIELDTYPE_GENERAL: i = R.drawable.ic_text; break;
		case I_FIELDTYPE_PHONE: i = R.drawable.ic_phone; break;
		case I_FIELDTYPE_WEBSUBJECT: i = R.drawable.ic_text_subject; break;
		case I_FIELDTYPE_WEBURL: i= R.drawable.ic_text_url; break;
		}	
		return i;
	}
	
	// get long date and time format string
	public static String getLongDateTimeString(Context c, long dateLong) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateLong);
		// Formats the date and the time separately in the device's locale formats and joins them
		// with the text_997 string.
		return DateFormat.getDateFormat(c).format(calendar.getTime()).toString() + c.getString(R.string.text_997) 
				+ DateFormat.getTimeFormat(c).format(calendar.getTime()).toString();	
	}
	
	// get date format string
	public static String getCalendarDateString(Context c, Calendar calendar) {
		// Date only, no time, in the device's date format.
		return DateFormat.getDateFormat(c).format(calendar.getTime()).toString();	
	}
	
	public static long getLimitedLoops(int position){
		// Positions 0 to 6 map to ITEM01 to ITEM07; for example 3 gives one hour, 3,600,000 ms.
		long l = 0;
		switch(position){
		case 6: l = Msg.L_LIMITEDTIME_ITEM07; break;
		case 5: l = Msg.L_LIMITEDTIME_ITEM06; break;
		case 4: l = Msg.L_LIMITEDTIME_ITEM05; break;
		case 3: l = Msg.L_LIMITEDTIME_ITEM04; break;
		case 2: l = Msg.L_LIMITEDTIME_ITEM03; break;
		case 1: l = Msg.L_LIMITEDTIME_ITEM02; break;
		case 0: l = Msg.L_LIMITEDTIME_ITEM01; break;
		}
		return l;
		
	}

	/**************************************************************
	 * item notification
	 **************************************************************
	 * 
	 */
	@SuppressLint("NewApi")
	public static void showItemNotification(MyApplication app, int icon, String msg){
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent nfIntent = new Intent(app.getApplicationContext(), 
				ItemNotifyActivity.class).putExtra("notifyMessage", msg);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent, so its extras
		// are replaced with the latest message.
		PendingIntent contentIntent = PendingIntent.getActivity(app.getApplicationContext(), 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification nf;
        // API 11 and above use Notification.Builder; older releases take the constructor path
        // below.
        if (Build.VERSION.SDK_INT >= 11) {
    		String title = app.getApplicationContext().getString(R.string.msg_96);
        	
        	nf = new Notification.Builder(app.getApplicationContext())
                .setSmallIcon(icon) // required
                .setContentTitle(title) // required
                .setContentText(msg) // required
                .setContentIntent(contentIntent)
                .build();
            
        } else {
            // The older path puts msg_96 in the ticker and uses the app name as the content title.
            nf = new Notification(icon, app.getApplicationContext().getString(R.string.msg_96), System.currentTimeMillis()); 
            nf.setLatestEventInfo(app.getApplicationContext(), app.getApplicationContext().getString(R.string.app_name), msg, contentIntent);
        }
		// The fixed id means a new item notification replaces the one already shown.
		nm.notify(Msg.I_ITEM_NOTIFICATION, nf);
	}

	public static void cancelItemNotification(MyApplication app) {
		// Removes only the item notification; the backup one uses a different id.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(Msg.I_ITEM_NOTIFICATION);
	}

	/**************************************************************
	 * drop box notification
	 **************************************************************
	 * 
	 */
	@SuppressLint("NewApi")
	public static void showNotification(MyApplication app, int icon, String msg){
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent nfIntent = new Intent(app.getApplicationContext(), 
				NotifyActivity.class).putExtra("notifyIcon", icon)
				.putExtra("notifyMessage", msg);

		// Unlike the item notification, this intent also carries the icon so NotifyActivity
		// receives it with the message.
		PendingIntent contentIntent = PendingIntent.getActivity(app.getApplicationContext(), 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification nf;
        if (Build.VERSION.SDK_INT >= 11) {
    		String title = app.getApplicationContext().getString(R.string.msg_56);
        	
        	nf = new Notification.Builder(app.getApplicationContext())
                .setSmallIcon(icon) // required
                .setContentTitle(title) // required
                .setContentText(msg) // required
                .setContentIntent(contentIntent)
                .build();
            
        } else {
            // The older path puts msg_56 in the ticker and uses the app name as the content title.
            nf = new Notification(icon, app.getApplicationContext().getString(R.string.msg_56), System.currentTimeMillis());
            nf.setLatestEventInfo(app.getApplicationContext(), app.getApplicationContext().getString(R.string.app_name), msg, contentIntent);
        }
        // Posts under I_BACKUP_NOTIFICATION, which cancelNotification later uses to remove it.
        nm.notify(Msg.I_BACKUP_NOTIFICATION, nf);
	}
	
	public static void cancelNotification(MyApplication app) {
		// Removes only the notification with id I_BACKUP_NOTIFICATION, leaving the item
		// notification in place.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(Msg.I_BACKUP_NOTIFICATION);
	}
	

}
