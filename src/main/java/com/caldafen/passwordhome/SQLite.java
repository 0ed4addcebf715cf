/*
 * Manages one app-wide SQLite database through static state: the file path, its folder and a
 * shared open handle. onCreate builds tables for settings, categories, tags, category fields,
 * subjects and contents, and uses triggers to keep an FTS3 index of content values in step.
 * getDBPath works out the path the first time from the "sdcardDb" preference or the default
 * location, and getDB opens that file on demand. The key and verification helpers work only after
 * the handle is set through onCreate, setDB or getDB. closeDB closes the handle and clears it.
 */
package com.caldafen.passwordhome;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SQLite extends SQLiteOpenHelper {
	public final static String DB_NAME = "pm.db";
	public final static String DB_DIRNAME = "db";//数据库子目录(相对路径)
	public final static String DB_BAKDIRNAME = "bak";//备份文件子目录(相对路径)
	public final static String DB_IODIRNAME = "io";//导入/导出文件子目录(相对路径)	
	public final static String DB_BAKNAME = "pm.bak";//数据库备份文件名称
	
	/**
	 * Null until getDBPath or setDBPath runs; once set, it is reused.
	 */
	private static String dbPath;//数据库文件全路径
	private static String dbDir;//数据库根目录(字头)
	/**
	 * Shared by every static helper; null means no database is open.
	 */
	private static SQLiteDatabase mydb;//当前数据库
	
	public SQLite(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	/**
	* 当数据库首次被创建时执行该方法，一般将创建表等初始化操作放在该方法中执行.<BR>    
	*这个方法传入的参数是一个数据库对象
	*@param db SQLiteDatabase
	*/
	@Override
	public void onCreate(SQLiteDatabase db) {
		//设置表，keys列保存数据库密钥
		db.execSQL("CREATE TABLE settings("
			+"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+"keys VARCHAR,"
			+"int_value INT NOT NULL DEFAULT ( 0 )"
			+",str_value VARCHAR( 512 )"
			+");");
		// Seeds the single settings row with id 0 that getDBKey and setDBKey read and write.
		db.execSQL("INSERT INTO settings(id,keys,int_value,str_value) VALUES(0,'',2,'1.2')");
		//分类表
		db.execSQL("CREATE TABLE clas("
			+"clas_id INTEGER NOT NULL"
			+",clas_nm VARCHAR( 30 )"
			+",sn INTEGER NOT NULL"
			+",icon INTEGER NOT NULL"
			+",remark  VARCHAR( 256 )"
			+",clas_type INTEGER DEFAULT ( 0 )"
			+",PRIMARY KEY ( clas_id )  ON CONFLICT ROLLBACK"
			+");");
		//标签表
		db.execSQL("CREATE TABLE tag("
			+"tag_id INTEGER NOT NULL"
			+",tag_nm VARCHAR( 30 )"
			+",sn INTEGER NOT NULL"
			+",icon INTEGER NOT NULL"
			+",remark  VARCHAR( 256 )"
			+",PRIMARY KEY ( tag_id )  ON CONFLICT ROLLBACK"
			+");");
		//分类明细表（字段）
		db.execSQL("CREATE TABLE clas_field ("
			+"clas_id  INTEGER NOT NULL,"
			+"field_id INTEGER NOT NULL,"
			+"field_nm VARCHAR( 30 ) NOT NULL,"			
			+"sn INTEGER NOT NULL,"
			+"field_type INTEGER NOT NULL,"
			+"password INTEGER NOT NULL,"
			+"PRIMARY KEY ( clas_id, field_id ) ON CONFLICT ROLLBACK,"
			+"FOREIGN KEY ( clas_id ) REFERENCES clas ( clas_id ) ON DELETE CASCADE"
			+");");
		//主题表/密码记录主表/
		db.execSQL("CREATE TABLE subject ("
			+"clas_id     INTEGER NOT NULL,"
			+"content_id  INTEGER NOT NULL,"
			+"sn INTEGER NOT NULL,"
			+"isexpire\t INTEGER NOT NULL,"
			+"valid_date  DATE,"
			+"expire_date DATE,"
			+"clicks  INTEGER NOT NULL DEFAULT ( 0 ),"
			+"fsn  INTEGER NOT NULL DEFAULT ( 0 ),"
			+"favorite  INTEGER NOT NULL DEFAULT ( 0 ),"
			+"tag_id    INTEGER,"
			+"tsn         INTEGER,"
			+"subject_type INTEGER DEFAULT ( 0 ),"
			+"history     CHAR( 14 ),"
			+"PRIMARY KEY ( clas_id, content_id ) ON CONFLICT ROLLBACK,"
			+"FOREIGN KEY ( clas_id ) REFERENCES clas ( clas_id ) ON DELETE CASCADE"
			+");");
		//详细内容表
		db.execSQL("CREATE TABLE contents ("
			+"doc_id     INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
			+"clas_id    INTEGER\tNOT NULL,"
			+"field_id   INTEGER\tNOT NULL,"
			+"content_id INTEGER\tNOT NULL,"
			+"datavalue  VARCHAR( 512 ) NOT NULL,"
			+"FOREIGN KEY ( clas_id, content_id ) REFERENCES subject ( clas_id, content_id ) ON DELETE CASCADE,"
			+"FOREIGN KEY ( clas_id, field_id ) REFERENCES clas_field ( clas_id, field_id ) ON DELETE CASCADE"
			+");");	
		//FTS全文检索设置
		db.execSQL("CREATE VIRTUAL TABLE fts_contents USING FTS3(datavalue)");
		// These three triggers keep fts_contents.docid equal to contents.doc_id, so a full-text
		// hit maps back to its contents row.
		db.execSQL("CREATE TRIGGER contents_insert AFTER INSERT ON contents"
			+" BEGIN"
			+" INSERT INTO fts_contents (docid,datavalue) VALUES (NEW.doc_id, NEW.datavalue);"
			+" END");
		db.execSQL("CREATE TRIGGER contents_update AFTER UPDATE ON contents"
			+" BEGIN"
			+" UPDATE fts_contents SET datavalue = NEW.datavalue WHERE docid = OLD.doc_id;"
			+" END");
		db.execSQL("CREATE TRIGGER contents_delete AFTER DELETE ON contents"
			+" BEGIN"
			+" DELETE FROM fts_contents WHERE docid = OLD.doc_id;"
			+" END");
		
		// The indexes match the sort columns sn, fsn and tsn.
		db.execSQL("CREATE INDEX idx_sn ON clas (sn ASC);");
		db.execSQL("CREATE INDEX idx_tag_sn ON tag (sn ASC );");
		db.execSQL("CREATE INDEX idx_subject_clas_id_sn ON subject (clas_id,sn ASC);");
		db.execSQL("CREATE INDEX idx_subject_fsn ON subject (fsn ASC);");
		db.execSQL("CREATE INDEX idx_subject_tag_id_tsn ON subject (tag_id,tsn ASC);");
		db.execSQL("CREATE UNIQUE INDEX idx_contents_clas_id_field_id_content_id ON contents ("+
			"clas_id ASC,field_id ASC,content_id ASC);");
		
		// Keeps the new handle so the static helpers can use it straight after creation.
		mydb = db;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
	}
	/**
	 * 获取数据库占用的空间大小(KB)
	 * @param c Context
	 * @return float
	 */
	public static float getDBSpace(Context c) {
		File file = new File(getDBPath(c));
		// Bytes divided by 1024: 51200 bytes gives 50.0, and a missing file gives 0.
		return file.length()/1024f;
	}
	
	/**
	 * Stores the encrypted fixed text in row 0 inside an explicit transaction. Returns true only
	 * when all three statements succeed, and false when there is no handle or a statement throws.
	 */
	public static boolean setDBKey(){		
		boolean rs=false;
		if (mydb!=null){
			try {
				mydb.execSQL("BEGIN TRANSACTION;");
				mydb.execSQL("UPDATE settings SET keys='"+AESEncryptor.encrypt("PasswordHome")+"' WHERE id=0");
				mydb.execSQL("COMMIT;");
				rs=true;	
			} catch (Exception e) {
				
			}
		}
		return rs;						
	}
	
	/**
	 * Returns "" when there is no handle, no row 0 or an error; IFNULL also turns a null key into
	 * "".
	 */
	public static String getDBKey(){
		String dbKey="";
		if (mydb!=null){
			try {
				Cursor cs=mydb.rawQuery("SELECT IFNULL(keys,'') FROM settings WHERE id=0",null);
				if (cs.moveToFirst()) {
					dbKey=cs.getString(0);
				}
				cs.close();
			} catch (Exception e) {
				
			}			
		}
		return dbKey;
	}
	
	/**
	 * Returns -1 with no handle, 0 at the first password value that fails to decrypt, and 1 when
	 * every checked value decrypts. With n=5 the query gets " LIMIT 5"; with n≤0 it checks all
	 * rows. The doc_id>0 test drops fields that the LEFT JOIN left without content.
	 */
	public static int verifyEncrypt(int n){
		int i=0;
		if (mydb!=null){
			String whereSQL="";
			if (n>0) {
				whereSQL=" LIMIT "+String.valueOf(n);
			}
			Cursor cs = mydb.rawQuery("SELECT datavalue FROM clas_field LEFT JOIN contents ON clas_field.clas_id=contents.clas_id AND clas_field.field_id=contents.field_id "
					+"WHERE password=1 AND doc_id >0 "+whereSQL,null);
			while (cs.moveToNext()){
				try {
					AESEncryptor.decrypt(cs.getString(0));
				} catch (Exception e) {
					//解密失败
					cs.close(); 
					return i;
				}
			}		
			cs.close();
			i=1;
		}else{
			i=-1;
		}
		return i;
	}
	
	/**
	 * 设置数据库路径，并据此得出数据库所在目录
	 * @param path String
	 */
	public static void setDBPath(String path){
		dbPath = path;
		// Strips every occurrence of the file name, so "/x/db/pm.db" gives "/x/db/".
		dbDir = path.replace(DB_NAME, "");
	}
	
	/**
	 * 获取数据库路径
	 * @return String
	 */
	public static String getDBPath(Context c){
		
		// The cast requires c to be an Activity whose application is MyApplication.
		if (dbPath==null||dbPath.equals("")){
			Activity act = (Activity)c;
			MyApplication app = (MyApplication) act.getApplication();
			String sdcardDb = app.getSharedPreferences().getString("sdcardDb", "");			
			if (sdcardDb.equals("")){
				setDBPath(getDBDefaultPath(c));
			}else{
				setDBPath(sdcardDb);
			}
		}
		return dbPath;
	}
		
	public static String getDBDir(){
		return dbDir;
	}
	
	public static String getDBTempFileName(){
		// Timestamps are precise to the millisecond, so two calls in the same millisecond give the
		// same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
     	String dtnow = dateFormat.format(new Date());
		return dtnow+".db";
	}
	
	/**
	 * 获取数据库最后更新时间
	 * @return long
	 */
	public static long getDBTime(Context c){
		File file = new File(getDBPath(c));
		// File.lastModified returns 0 when the file is missing.
		return file.lastModified();
	}

	public static void setDB(SQLiteDatabase db){
		mydb = db;
	}
	
	public static SQLiteDatabase getDB(Context c){	
		String path = getDBPath(c);
		SQLiteDatabase database = null;
		try {
			File f = new File(path);
			// The file is never created here; null comes back if it is missing or fails to open,
			// and an open handle is reused.
			if (f.exists()){
				if (mydb==null || !mydb.isOpen()){
					setDB(SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE));
				}
				database = mydb;
			}
		} catch (Exception e) {
		}
		return database;
	}
	/**
	 * 获取当前活的的db对象(全局对象）
	 * @return SQLiteDatabase
	 */
	public static SQLiteDatabase getCurrentAliveDB(){
		// May be null if no database has been opened or it was closed.
		return mydb;
	}
	
	/**
	 * 获取数据库默认路径
	 * @param c Context
	 * @return String
	 */
	public static String getDBDefaultPath(Context c){
		//默认存储路径
		return c.getDatabasePath(DB_NAME).toString();
	}
	
	/**
	 * 关闭数据库
	 */
	public static void closeDB(){
		if (mydb!=null && mydb.isOpen()){
			mydb.close();
			// Clearing the handle lets getDB reopen it later.
			mydb=null;
		}
	}
	
}
