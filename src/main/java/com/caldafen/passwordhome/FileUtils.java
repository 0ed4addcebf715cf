/*
 * Static file helpers for the app. They find the app's external files directory, copy a file
 * through a temporary sibling that is renamed into place, and delete the database file with its
 * SQLite companion files after closing the database. They also start a system file picker whose
 * result returns under I_FILE_CHOOSER, and strip the last extension from a file name.
 */
package com.caldafen.passwordhome;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * The host activity's onActivityResult must compare the request code with this value to
	 * recognise the file picked through fileChooser.
	 */
	public static final int I_FILE_CHOOSER = 2001;

	/**
	 * Returns null both when getExternalFilesDir gives no directory and when the call throws, so
	 * callers must check for null.
	 */
	public static String getSdcardDataPath(MyApplication app) {
		try {
			File dir = app.getExternalFilesDir(null);
			return dir == null ? null : dir.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	public static void copyFile(String srcPath, String dstPath) throws IOException {
		copyFile(new File(srcPath), new File(dstPath));
	}

	public static void copyFile(File src, File dst) throws IOException {
		// getAbsoluteFile comes first so that a bare relative name still has a parent directory to
		// create instead of null.
		File parent = dst.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("cannot create " + parent);
		// The copy goes to dst plus ".tmp" and is renamed only once it is complete, so a failed
		// copy leaves dst as it was.
		File tmp = new File(dst.getPath() + ".tmp");
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at end of stream, which ends the loop.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// On any failure while opening, reading or writing, the partial tmp file is removed
			// and the same exception is rethrown.
			tmp.delete();
			throw e;
		} finally {
			in.close();
		}
		// renameTo reports failure by returning false rather than throwing, so that case is turned
		// into an IOException here.
		if (!tmp.renameTo(dst)) {
			tmp.delete();
			throw new IOException("cannot write " + dst);
		}
	}

	/**
	 * The database is closed before its files are removed; every failure is printed and swallowed,
	 * so the caller gets no signal.
	 */
	public static void deleteDB(MyApplication app) {
		try {
			SQLite.closeDB();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			SharedPreferences pref = app.getSharedPreferences();
			if (pref == null)
				pref = app.getSharedPreferences(Msg.S_SHAREDPREFERENCES, Context.MODE_PRIVATE);
			// A path stored under Msg.S_SPRE_SDCARD_DB wins; a missing or empty value falls back
			// to the internal path of SQLite.DB_NAME.
			String path = pref.getString(Msg.S_SPRE_SDCARD_DB, "");
			if (path == null || path.equals(""))
				path = app.getDatabasePath(SQLite.DB_NAME).getPath();
			// Deleting a companion file that does not exist just returns false.
			for (String suffix : new String[] { "", "-journal", "-wal", "-shm" })
				new File(path + suffix).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void fileChooser(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
		try {
			activity.startActivityForResult(intent, I_FILE_CHOOSER);
		} catch (ActivityNotFoundException e) {
			Msg.popFeedback(activity, e.getMessage());
		}
	}

	public static String removeFileNameExtension(String fileName) {
		// Only the last dot counts: "pm.bak.tmp" gives "pm.bak", "README" is unchanged, ".hidden"
		// gives "", and a null name throws NullPointerException.
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}
}
