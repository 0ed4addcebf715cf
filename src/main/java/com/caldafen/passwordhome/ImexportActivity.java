/*
 * Lists the files of one working folder, either an app data folder on external storage or the
 * app's internal files folder, and lets the user check files and import, delete or share them, or
 * export every class to CSV. Each listed file has one map in filesArray holding its row views, its
 * name and a checked flag. The shared click listeners find a row by comparing view references, and
 * every file operation reads the checked entries and builds paths from currentDirectory. The slow
 * operations go through Msg.popThread with two runnables: the first does the work and posts any
 * dialogs through Msg.mHandler, and the second refreshes the screen afterwards. The running count
 * of imported classes is returned to the caller when the activity closes.
 */
package com.caldafen.passwordhome;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListReader;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Contents Export/Import Activity
 */
public class ImexportActivity extends MyActionBarActivity {
	/**
	 * Application object. It supplies the gray color filter and the external data path, and
	 * onResume checks its running flag.
	 */
	private MyApplication app;
	/**
	 * Fetched from SQLite.getDB and fetched again before each export and import. When it is null
	 * in onCreate, none of the buttons get listeners and no file list is built.
	 */
	private SQLiteDatabase db = null;
	
	/**
	 * Set in onCreateOptionsMenu. resizeVisible keeps exactly one of the two items visible, chosen
	 * by lineVisible.
	 */
	private MenuItem mi_resizeUp;
	private MenuItem mi_resizeDown;
	private TableLayout tl_files;
	/**
	 * One layout shared by every file-name TextView so that the name fills the rest of its row.
	 */
	private TableRow.LayoutParams fileNameLayout;
	/**
	 * One map per listed regular file, in listing order, with the keys imageViewCheck, textView,
	 * fileName, checked (a Boolean) and imageButtonPreview. listFiles clears and rebuilds it so
	 * that list indices match the table rows.
	 */
	private ArrayList<HashMap<String,Object>> filesArray = new ArrayList<HashMap<String,Object>>();
	private Spinner spn_media;
	private Button btn_media;
	/**
	 * Folder that is currently listed. Every import, delete, send and export path is built as this
	 * path plus a separator plus the file name.
	 */
	private File currentDirectory = null;
	private ImageButton ibtn_reload;

	/**
	 * Header rows that setLineVisibility hides or shows together.
	 */
	private TableRow tr_line01, tr_line02, tr_line03, tr_line04, tr_line05;
	private TextView tv_root, tv_ioPathMsg;
	private ImageButton ibtn_im, ibtn_ex, ibtn_remove, ibtn_send, ibtn_fbhelp;

	/**
	 * Starts true, so the header rows are shown and the resize-up item is visible first.
	 */
	private boolean lineVisible = true;
	/**
	 * importTables counts classes whose definition was committed, across every import run of this
	 * activity; it is never reset, so each completion message shows the total so far. deleteFiles
	 * is reset at the start of each delete run.
	 */
	private int importTables = 0,
				deleteFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imexport);

		this.app = (MyApplication) getApplication();

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_12);

		// init table rows
		this.tr_line01 = (TableRow) findViewById(R.id.tr_imexport_line01);
		this.tr_line02 = (TableRow) findViewById(R.id.tr_imexport_line02);
		this.tr_line03 = (TableRow) findViewById(R.id.tr_imexport_line03);
		this.tr_line04 = (TableRow) findViewById(R.id.tr_imexport_line04);
		this.tr_line05 = (TableRow) findViewById(R.id.tr_imexport_line05);

		// With no database the activity only shows a toast. The rows stay visible but nothing else
		// is wired.
		this.db = SQLite.getDB(this);
		if(this.db != null){
			// set fileNameLayout
			this.fileNameLayout = new TableRow.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);

			this.tl_files = (TableLayout) findViewById(R.id.tl_imexport_files);
			this.tv_root = (TextView) findViewById(R.id.tv_imexport_root);
			this.tv_ioPathMsg = (TextView) findViewById(R.id.tv_imexport_iopathmsg);

			this.spn_media = (Spinner) findViewById(R.id.spn_imexport_media);
			this.btn_media = (Button) findViewById(R.id.btn_imexport_media);
			// The button shows the spinner's current text and opens the spinner when tapped, so
			// the two always show the same choice.
			this.btn_media.setText(this.spn_media.getSelectedItem().toString());
			this.ibtn_reload = (ImageButton) findViewById(R.id.ibtn_imexport_reload);

			this.ibtn_im = (ImageButton) findViewById(R.id.ibtn_imexport_im);
			this.ibtn_ex = (ImageButton) findViewById(R.id.ibtn_imexport_ex);
			this.ibtn_remove = (ImageButton) findViewById(R.id.ibtn_imexport_remove);
			this.ibtn_send = (ImageButton) findViewById(R.id.ibtn_imexport_send);
			this.ibtn_fbhelp = (ImageButton) findViewById(R.id.ibtn_imexport_fbhelp);

			//fileChooser
			this.tv_ioPathMsg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FileUtils.fileChooser(ImexportActivity.this);
				}
			});
			//Spinner media
			this.spn_media.post(new Runnable() {//#Post
				@Override
				public void run() {
					// The listener is attached inside a posted Runnable, after the spinner's first
					// layout pass. A spinner reports its initial selection during layout, and
					// attaching later keeps that report from starting a second listing on top of
					// the one made at the end of onCreate.
					spn_media.setOnItemSelectedListener(new OnItemSelectedListener(){
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							btn_media.setText(spn_media.getSelectedItem().toString());
							// Position 0 lists the external data folder and position 1 the
							// internal files folder; see loadFiles.
							loadFiles(position);
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
					});// OnItemSelectedListener
				}
			});//#Post

			this.btn_media.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the button opens the spinner's dropdown.
					spn_media.performClick();
				}
			});
			//reload 
			this.ibtn_reload.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reloads whichever folder the spinner currently selects.
					loadFiles(spn_media.getSelectedItemPosition());
				}
			});

			//import
			this.ibtn_im.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Import, remove and send each need at least one checked file. Otherwise the
					// same msg_77 alert is shown.
					if(isCheckedFile()){
						importCheckedFiles();
					}else{
						Msg.popAlert(ImexportActivity.this, R.string.msg_77);
					}
				}
			});

			//export
			this.ibtn_ex.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exportToFiles();
				}
			});

			//remove
			this.ibtn_remove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isCheckedFile()){
						deleteCheckedFiles();
					}else{
						Msg.popAlert(ImexportActivity.this, R.string.msg_77);
					}
				}
			});

			//send
			this.ibtn_send.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isCheckedFile()){
						sendCheckedFiles();
					}else{
						Msg.popAlert(ImexportActivity.this, R.string.msg_77);
					}
				}
			});

			//FbHelp
			this.ibtn_fbhelp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the help URL stored in fbhelp_02 in whatever app handles ACTION_VIEW
					// for it.
					String url = ImexportActivity.this.getString(R.string.fbhelp_02);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
			//file list
			this.currentDirectory = getSdcardFilesPath();
			if(this.currentDirectory != null){
				listFiles(this.currentDirectory);
			}else{
				// No folder is available, so filesArray is still empty and a placeholder row is
				// shown.
				showNoFileMsg();
			}
		}else{
			// No listeners are set, so the buttons do nothing in this state.
			Toast.makeText(this, R.string.msg_124, Toast.LENGTH_LONG).show();
		}// db
	}

	//click listener for dynamical preview ImageButton
	private OnClickListener previewOnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			int idx=0;
			// Linear search by reference. For example, a tap on the third row's preview button
			// stops at idx 2, and that row's name is passed to ImportViewActivity together with
			// the current folder path.
			for(idx=0; idx<ImexportActivity.this.filesArray.size(); idx++){
				if(ImexportActivity.this.filesArray.get(idx).get("imageButtonPreview") == v){
					break;
				}
			}
			startActivity(new Intent(ImexportActivity.this,ImportViewActivity.class)
				.putExtra("filePath",ImexportActivity.this.currentDirectory.getPath())
				.putExtra("fileName",(String) ImexportActivity.this.filesArray.get(idx).get("fileName")));
		}
	};

	//click listener for dynamical check ImageView and file name
	private OnClickListener checkboxOnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			int idx=0;
			// The check icon and the file name both toggle the same row, so either view can match.
			for(idx=0; idx<ImexportActivity.this.filesArray.size(); idx++){
				if(ImexportActivity.this.filesArray.get(idx).get("imageViewCheck") == v
						|| ImexportActivity.this.filesArray.get(idx).get("textView") == v){
					break;
				}
			}
			// Flips the row's flag and swaps its icon, then checkButtons shows or hides the action
			// buttons to match.
			if((Boolean) ImexportActivity.this.filesArray.get(idx).get("checked")){
				((ImageView) ImexportActivity.this.filesArray.get(idx).get("imageViewCheck")).setImageResource(R.drawable.ic_checka_off);
				ImexportActivity.this.filesArray.get(idx).put("checked",false);
			}else{
				((ImageView) ImexportActivity.this.filesArray.get(idx).get("imageViewCheck")).setImageResource(R.drawable.ic_checka_on);
				ImexportActivity.this.filesArray.get(idx).put("checked",true);
			}
			checkButtons();
		}
	};

	private void setLineVisibility(){
		// Both resize menu actions call this toggle. Only one of the two items is visible at a
		// time, so the toggle always matches the item the user tapped.
		if(this.lineVisible){
			this.tr_line01.setVisibility(View.GONE);
			this.tr_line02.setVisibility(View.GONE);
			this.tr_line03.setVisibility(View.GONE);
			this.tr_line04.setVisibility(View.GONE);
			this.tr_line05.setVisibility(View.GONE);
			this.lineVisible = false;
		}else{
			this.tr_line01.setVisibility(View.VISIBLE);
			this.tr_line02.setVisibility(View.VISIBLE);
			this.tr_line03.setVisibility(View.VISIBLE);
			this.tr_line04.setVisibility(View.VISIBLE);
			this.tr_line05.setVisibility(View.VISIBLE);
			this.lineVisible = true;
		}
		resizeVisible();
	}

	private void resizeVisible(){
		// Uses the menu items. This is reached only from onCreateOptionsMenu and the menu
		// handlers, after both items have been assigned.
		this.mi_resizeUp.setVisible(this.lineVisible);
		this.mi_resizeDown.setVisible(!this.lineVisible);
	}

	//依是否有勾選檔案來顯示/隱藏按鈕
	private void checkButtons(){
		// Stops at the first checked row. Import, remove and send are enabled and visible only
		// while some file is checked; export is never affected.
		boolean isCheckFile = false;
		for(int i=0; i<this.filesArray.size(); i++){
			if((Boolean) this.filesArray.get(i).get("checked")){
				isCheckFile = true;
				break;
			}
		}

		ibtn_im.setEnabled(isCheckFile);
		ibtn_remove.setEnabled(isCheckFile);
		ibtn_send.setEnabled(isCheckFile);
		if(isCheckFile){
			ibtn_im.setVisibility(View.VISIBLE);
			ibtn_remove.setVisibility(View.VISIBLE);
			ibtn_send.setVisibility(View.VISIBLE);
		}else{
			ibtn_im.setVisibility(View.GONE);
			ibtn_remove.setVisibility(View.GONE);
			ibtn_send.setVisibility(View.GONE);
		}
	}

	private Drawable getColorDrawable(int resId){
		// Clears any color filter so the icon shows in its own colors.
		Drawable d = getResources().getDrawable(resId);
		d.clearColorFilter();
		return d;
	}

	private Drawable getGrayDrawable(int resId){
		// The filter is cleared first and then replaced with the application's gray filter.
		Drawable d = getResources().getDrawable(resId);
		d.clearColorFilter();
		d.setColorFilter(this.app.getGrayCF());
		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu, keeps both resize items, and syncs their visibility with the current
		// lineVisible state.
		getMenuInflater().inflate(R.menu.imexport, menu);
		this.mi_resizeUp = menu.findItem(R.id.action_resizeup);
		this.mi_resizeDown = menu.findItem(R.id.action_resizedown);
		resizeVisible();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch(item.getItemId()){
			// The home arrow and the back item both go through onBackPressed, so the import count
			// is always put in the result.
			case android.R.id.home://back
			case R.id.action_back://back
				onBackPressed();
				break;
			// Both resize actions call the same toggle; see setLineVisibility.
			case R.id.action_resizeup:
				setLineVisibility();
				break;
			case R.id.action_resizedown:
				setLineVisibility();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	//export to files
	private void exportToFiles(){
		// Refetches the database. If it is null, nothing happens and no message is shown.
		this.db = SQLite.getDB(this);
		if(this.db != null){
			// Counts user classes, those with clas_id above 0. With none, msg_83 is shown; with no
			// folder, msg_84 is shown; only otherwise are files written.
			Cursor cs = this.db.rawQuery("SELECT COUNT(clas_id) FROM clas WHERE clas_id>0",null);
			cs.moveToFirst();
			int items = cs.getInt(0);
			cs.close();
			if(items == 0){
				Msg.popAlert(ImexportActivity.this, R.string.msg_83);
			}else if(this.currentDirectory == null){
				Msg.popAlert(ImexportActivity.this, R.string.msg_84);
			}else{
				// The first runnable writes one CSV per class. The second reloads the current
				// folder list so the new files appear, then shows the result alert.
				Msg.popThread(ImexportActivity.this, R.string.msg_82
					,new Runnable() {
						@Override
						public void run() {
							//get classes
							Cursor cs = ImexportActivity.this.db.rawQuery("SELECT clas_id,clas_nm FROM clas WHERE clas_id>0 ORDER BY clas_id",null);
							ArrayList<HashMap<String,Object>> fileNameArrays = new ArrayList<HashMap<String,Object>>();
							while(cs.moveToNext()){
								HashMap<String,Object> map = new HashMap<String,Object>();
								map.put("clas_id",cs.getInt(0));
								map.put("clas_nm",cs.getString(1));
								fileNameArrays.add(map);
							}
							cs.close();
							for(int i=0; i<fileNameArrays.size(); i++){
								// Each class goes to its own file, for example class "Bank"
								// becomes Bank.csv in the current folder. FileWriter without
								// append truncates an existing file of that name.
								final String fileName = fileNameArrays.get(i).get("clas_nm") + ".csv";
								//open a file
								ICsvListWriter listWriter = null;
								try {
									// The header array holds the field names in field sn order.
									// After the header is written it is reused as the buffer for
									// each data row.
									String[] header = null;
									File file = new File(ImexportActivity.this.currentDirectory.getPath() + File.separator + fileName);
									listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE);
									int clasId = (Integer) fileNameArrays.get(i).get("clas_id");
									cs = ImexportActivity.this.db.rawQuery(new StringBuilder("SELECT field_nm FROM clas_field WHERE clas_id=").append(clasId).append(" ORDER BY sn").toString(),null);
									header = new String[cs.getCount()];
									int j=0;
									while(cs.moveToNext()){
										header[j++] = cs.getString(0);
									}
									cs.close();
									// 只有欄位大於0的才處理
									if(header.length>0){
										// A header and data are written only for a class that has
										// fields; a class with no fields leaves an empty file.
										listWriter.writeHeader(header);
										//如果有資料則進行匯出
										cs = db.rawQuery(new StringBuilder("SELECT COUNT(clas_id) FROM contents WHERE clas_id=").append(clasId).toString(),null);
										// The joined data query runs only when the class has at
										// least one contents row.
										cs.moveToNext();
										int counts = cs.getInt(0);
										cs.close();
										if(counts > 0){
											/* 讀取此類別欄位的依欄位排序的資料 */
											cs = db.rawQuery(new StringBuilder("SELECT password,datavalue FROM clas_field ")
													.append("LEFT JOIN subject ON clas_field.clas_id=subject.clas_id ")
													.append("LEFT JOIN contents ON subject.clas_id=contents.clas_id AND subject.content_id=contents.content_id AND clas_field.field_id=contents.field_id ")
													.append("WHERE clas_field.clas_id=")
													.append(clasId)
													.append(" ORDER BY subject.sn,clas_field.sn").toString(),null);
											// write each line of the content
											while(!cs.isLast()){
												// fill the items of one line
												for(int x=0; x<header.length; x++){
													// The join returns one row per subject and field
													// pair, ordered by subject sn and then field sn, so
													// each run of header.length rows is one record. For
													// example, 3 fields and 2 subjects give 6 rows, and
													// rows 1 to 3 form the first CSV line.
													if(cs.moveToNext()){
														String dataValue = cs.getString(1);
														if(dataValue == null){
															dataValue = "";
														}else if(cs.getInt(0) == 1){//if request password
															// A password flag of 1 marks a field stored
															// encrypted, so its value is decrypted before
															// export. A null value is written as an empty string
															// instead.
															try {
																dataValue = AESEncryptor.decrypt(dataValue);
															} catch (Exception ex) {
																// If decryption fails, the text_32 string is written
																// in that cell and the export continues.
																dataValue = getString(R.string.text_32);
															}
														}
														// The value goes into slot x of the reused buffer,
														// which is written as one line after the inner loop.
														header[x] = dataValue;
													}else
														break;
												}
												//write
												listWriter.write(header);
											}
											cs.close();
										}
									}
								} catch(Exception ex){
									// A failure is reported for this class's file only, through
									// the main handler, and the loop goes on with the next class.
									final Exception error = ex;
									Msg.mHandler.post(new Runnable(){
										@Override
										public void run() {
											Msg.popFeedback(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_75) + fileName + "\n\n" + error.getMessage());
										}
									});
								} finally {
									// Closing the writer flushes the buffered lines to the file. A
									// close failure is reported the same way.
									if(listWriter != null){
										try{
											listWriter.close();
										}catch(Exception ex){
											Msg.mHandler.post(new Runnable(){
												@Override
												public void run() {
													Msg.popFeedback(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_75) + fileName + "\n\n" + ex.getMessage());
												}
											});
										}
									}
								}// try open
							}// for each fileNameArrays
						}//.run
					},new Runnable() {
						@Override
						public void run() {
							// Relists the currently selected folder so the new CSV files are
							// shown.
							loadFiles(ImexportActivity.this.spn_media.getSelectedItemPosition());
							Msg.popAlert(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_107)
								,ImexportActivity.this.getString(R.string.msg_85));
						}
				});
			}
		}//this.db
	}// export to files

	private void warnAndExit(){
		// Shows msg_141 and passes onBackPressed as the dialog's action, so leaving still returns
		// the import count.
		Msg.popRun(ImexportActivity.this
			,R.string.msg_141
			,new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			}
			,R.string.ok);
	}

	private void showNoFileMsg(){
		// Runs only when no file row exists. The placeholder row is not added to filesArray, so
		// the listeners and the selection logic never see it.
		if(this.filesArray.size() == 0){
			TableRow tr = new TableRow(ImexportActivity.this);
			TextView textView = new TextView(ImexportActivity.this, null, android.R.attr.textAppearanceSmall);
			textView.setText(R.string.text_54);
			textView.setTextColor(getResources().getColor(R.drawable.Gray61));
			ImexportActivity.this.tl_files.addView(tr);
			tr.addView(textView);
		}
	}

	private void listFiles(File directory){
		// Callers clear tl_files first, since rows are only appended here. Any exception, such as
		// listFiles returning null on an I/O error, ends in warnAndExit.
		try {
			if(directory == null)
				return;

			// A missing folder is created first. If mkdirs fails, msg_74 is shown and
			// currentDirectory keeps its old value.
			if(!directory.exists()){
				if(!directory.mkdirs()){
					Msg.popAlert(ImexportActivity.this, R.string.msg_74);
					return;
				}
			}

			if(directory.isDirectory()){
				// Cleared so that indices in filesArray line up with the rows about to be added.
				this.filesArray.clear();
				// Files come in whatever order File.listFiles returns them, unsorted. Only regular
				// files get rows; subfolders are skipped.
				File[] files = directory.listFiles();
				for(int i=0; i<files.length; i++){
					if(files[i].isFile()){
						TableRow tr = new TableRow(ImexportActivity.this);

						final ImageView imageViewCheck = new ImageView(ImexportActivity.this);//create ImageView
						imageViewCheck.setImageResource(R.drawable.ic_checka_off);
						imageViewCheck.setOnClickListener(this.checkboxOnClickListener);//add eventListener

						ImageButton imageButtonPreview = new ImageButton(ImexportActivity.this);
						imageButtonPreview.setImageResource(R.drawable.ic_preview);
						imageButtonPreview.setOnClickListener(this.previewOnClickListener);//add eventListener
						imageButtonPreview.setBackgroundResource(R.drawable.custom_btn_transparent);

						TextView textView = new TextView(ImexportActivity.this, null, android.R.attr.textAppearanceMedium);
						textView.setLayoutParams(this.fileNameLayout);
						textView.setText(files[i].getName());
						textView.setTextColor(getResources().getColor(R.drawable.Gray21));
						textView.setOnClickListener(this.checkboxOnClickListener);//add eventListener
						textView.setGravity(Gravity.CENTER_VERTICAL);
						textView.setBackgroundResource(R.drawable.custom_btn_transparent);

						// The row holds, in order, the preview button, the check icon and the
						// name.
						tl_files.addView(tr);//add row to table
						tr.setGravity(Gravity.CENTER_VERTICAL);
						tr.addView(imageButtonPreview);
						tr.addView(imageViewCheck);
						tr.addView(textView);

						// The views are stored in the map so the shared listeners can match a
						// tapped view by reference.
						final HashMap<String,Object> map = new HashMap<String,Object>();
						map.put("imageViewCheck", imageViewCheck);
						map.put("textView", textView);
						map.put("fileName", files[i].getName());
						map.put("checked", false);
						map.put("imageButtonPreview",imageButtonPreview);
						this.filesArray.add(map);
					}
				}
				if(this.filesArray.size() == 0){
					showNoFileMsg();
				}
				// currentDirectory changes only after a successful listing of a real directory. A
				// path that is not a directory leaves it unchanged.
				this.currentDirectory = directory;
				// Every new row starts unchecked, so this hides the import, remove and send
				// buttons.
				checkButtons();
			}
		} catch(Exception ex){
			warnAndExit();
		}
	}

	// get a CSV reader
	private ICsvListReader getCsvReader(File file) throws Exception {
		// STANDARD_PREFERENCE reads comma-separated values with double-quote quoting. FileReader
		// uses the platform's default charset.
		return new CsvListReader(new FileReader(file), CsvPreference.STANDARD_PREFERENCE);
	}

	// get a CSV reader header
	private String[] getCsvHeader(ICsvListReader listReader) throws Exception {
		// Reads the first line as the header, which leaves the reader positioned on the first data
		// record.
		return listReader.getHeader(true);
	}

	//createContentSQL
	private List<String> createContentSQL(int clasId, String currentDate, String addDate, ICsvListReader listReader, int readCount, int fields, int tsn) throws Exception {
		// Reads up to readCount records from a reader already past its header. Each record
		// produces one subject INSERT plus one contents INSERT per field. An empty result means
		// the file is exhausted, which ends the caller's batch loop.
		List<String> statements = new ArrayList<String>();
		while(readCount>0){
			List<String> items = listReader.read();
			if(items != null){
				readCount--;
				int contentId = listReader.getLineNumber() - 1;
				// New subjects start unexpired, with zero clicks and tag 0. valid_date is today,
				// expire_date is the later date passed in, and tsn continues from the base, for
				// example base 40 gives the first record tsn 41.
				statements.add(new StringBuilder("INSERT INTO subject")
					.append("(clas_id,content_id,isexpire,valid_date,expire_date,clicks,sn,tag_id,tsn) VALUES(")
					.append(clasId).append(",")//clas_id
					.append(contentId).append(",")//content_id
					.append(0).append(",")//isexpire
					.append("'").append(currentDate).append("',")//valid_date
					.append("'").append(addDate).append("',")//expire_date
					.append(0).append(",")//clicks
					.append(contentId).append(",")//sn
					.append(0).append(",")//tag_id
					.append(tsn + contentId)
					.append(")")//tsn
					.toString());
				// field_id runs from 1 to match the clas_field rows. Columns beyond fields are
				// ignored, and a record with fewer columns throws, which the caller catches.
				for(int i=0; i<fields; i++){
					// 單引號要作跳脫處理
					String value = items.get(i) == null ? "" : items.get(i).replace("'","''");
					// Single quotes are doubled for the SQL literal, for example O'Neil becomes
					// O''Neil, and a null cell becomes an empty string.
					statements.add(new StringBuilder("INSERT INTO contents ")
						.append("(clas_id,field_id,content_id,datavalue) VALUES(")
						.append(clasId).append(",")
						.append(i+1).append(",")//field_id
						.append(contentId).append(",")
						.append("'").append(value).append("'")
						.append(")").toString());
				}
			}else{
				// A null from read marks the end of the file, so any partial batch is returned.
				break;
			}
		}//while
		return statements;
	}

	//create column SQL
	private List<String> createClasSQL(int clasId, String fileName, int clasSn, String[] fieldNames){
		// Builds one clas INSERT and one clas_field INSERT per header column. Icon is 0, the
		// remark is the trimmed remark_09 text, and quotes are doubled. String.valueOf writes a
		// null name as the text "null".
		List<String> statements = new ArrayList<String>();
		statements.add(new StringBuilder("INSERT INTO clas")
			.append("(clas_id,clas_nm,sn,icon,remark) VALUES(")
			.append(clasId).append(",")
			.append("'").append(String.valueOf(fileName).replace("'","''")).append("',")
			.append(clasSn).append(",")
			.append("0").append(",")
			.append("'")//+remark_09
			.append(getResources().getString(R.string.remark_09)
			.trim().replace("'","''"))
			.append("'")
			.append(")").toString());
		//create column field SQL
		for(int i=0; i<fieldNames.length; i++){
			// Field ids and sn both run from 1 in column order. field_type and password are 0, so
			// imported fields are stored and shown as plain values.
			statements.add(new StringBuilder("INSERT INTO clas_field")
				.append("(clas_id,field_id,field_nm,sn,field_type,password) VALUES(")
				.append(clasId).append(",")//clas_id
				.append(i+1).append(",")//field_id
				.append("'").append(String.valueOf(fieldNames[i]).replace("'","''")).append("',")//field_nm
				.append(i+1).append(",")//sn
				.append(0).append(",")//field_type
				.append(0).append(")")//password
				.toString());
		}
		return statements;
	}

	/**
	 * import file to clas
	 */
	private void importCheckedFiles(){
		// The worker imports each checked file as a new class. The completion runnable shows the
		// cumulative importTables count and unchecks every file.
		Msg.popThread(this, R.string.msg_78
			,new Runnable() {
				@Override
				public void run() {
					// If the database is null, nothing is imported, but the completion alert still
					// runs.
					ImexportActivity.this.db = SQLite.getDB(ImexportActivity.this);
					if(ImexportActivity.this.db != null){
						// Every subject imported in this run gets today as valid_date and the date
						// six months later as expire_date, both formatted yyyyMMdd.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						Calendar calendar = Calendar.getInstance();//date
						String currentDate, addDate;
						currentDate = sdf.format(calendar.getTime());
						calendar.add(Calendar.MONTH, 6);
						addDate = sdf.format(calendar.getTime());

						// Unchecked rows are skipped. Each checked file becomes its own class,
						// named after the file with its extension removed.
						for(int i=0; i<ImexportActivity.this.filesArray.size(); i++){
							if(!(Boolean) ImexportActivity.this.filesArray.get(i).get("checked"))
								continue;
							String fileName = (String) ImexportActivity.this.filesArray.get(i).get("fileName");
							final File file = new File(ImexportActivity.this.currentDirectory.getPath() + File.separator + fileName);
							//File reader
							ICsvListReader listReader = null;
							try {
								listReader = getCsvReader(file);
								if(listReader != null){
									String[] header = getCsvHeader(listReader);
									//檔頭欄位要大於0
									if(header.length > 0){
										//get max clas_id and sn
										Cursor cs = ImexportActivity.this.db.rawQuery("SELECT IFNULL(MAX(clas_id),0)+1,IFNULL(MAX(sn),0)+1 FROM clas",null);
										// The next id and sn are the current maximum plus 1, or 1
										// for an empty table; for example, a max clas_id of 7
										// gives 8. They are queried for each file, so each file
										// sees the previous file's committed class.
										cs.moveToFirst();
										int clasId = cs.getInt(0);
										int clasSn = cs.getInt(1);
										cs.close();
										// Highest tsn among subjects with tag 0, or 0 if there are
										// none. Imported records continue numbering from it.
										cs = ImexportActivity.this.db.rawQuery("SELECT IFNULL(MAX(tsn),0) FROM subject WHERE tag_id=0",null);
										cs.moveToFirst();
										int tsn = cs.getInt(0);
										cs.close();
										// create clas
										List<String> statements = createClasSQL(clasId,FileUtils.removeFileNameExtension(fileName),clasSn,header);
										// The class definition is committed in its own transaction
										// before any content. A later content failure therefore
										// leaves the class and any batches already committed.
										try {
											ImexportActivity.this.db.execSQL("BEGIN TRANSACTION;");
											for(int x=0; x<statements.size(); x++)
												ImexportActivity.this.db.execSQL(statements.get(x));
											ImexportActivity.this.db.execSQL("COMMIT;");
											statements.clear();
											importTables++;

											// Records are read and committed in batches of 500,
											// and an empty batch ends the loop. For example, 1,200
											// records give batches of 500, 500 and 200, then an
											// empty one.
											while(true){
												statements = createContentSQL(clasId
													,currentDate
													,addDate
													,listReader
													,500//readCount
													,header.length
													,tsn);
												if(statements.size() > 0){
													ImexportActivity.this.db.execSQL("BEGIN TRANSACTION;");
													for(int i2=0; i2<statements.size(); i2++){
														ImexportActivity.this.db.execSQL(statements.get(i2));
													}
													ImexportActivity.this.db.execSQL("COMMIT;");
													statements.clear();
												}else{
													break;
												}
											}// while(true)
										} catch (Exception ex){
											final Exception error = ex;
											Msg.mHandler.post(new Runnable(){
												@Override
												public void run() {
													Msg.popFeedback(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_75) + file.getName() + "\n\n" + error.getMessage());
												}
											});
											// Rolls back only the batch in progress; earlier
											// committed batches and the class stay.
											if(ImexportActivity.this.db.inTransaction())
												ImexportActivity.this.db.execSQL("ROLLBACK");
										}// try create
									}else{
										// A header with no columns creates nothing, and the user
										// gets msg_76 for this file.
										Msg.mHandler.post(new Runnable(){
											@Override
											public void run() {
												Msg.popAlert(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_101)
													,ImexportActivity.this.getString(R.string.msg_75) + file.getName() + "\n\n" + ImexportActivity.this.getString(R.string.msg_76));
											}
										});
									}
								}else{
									Msg.mHandler.post(new Runnable(){
										@Override
										public void run() {
											Msg.popAlert(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_101)
												,ImexportActivity.this.getString(R.string.msg_75) + file.getName() + "\n\n" + ImexportActivity.this.getString(R.string.msg_76));
										}
									});
								}
							} catch (final Exception ex) {
								// Errors opening the file or reading its header are reported with
								// msg_76, and the loop moves on to the next file.
								Msg.mHandler.post(new Runnable(){
									@Override
									public void run() {
										Msg.popFeedback(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_75) + file.getName() + "\n\n" + ImexportActivity.this.getString(R.string.msg_76));
									}
								});
							} finally {
								// The reader is closed for every file, whatever happened above.
								if(listReader != null){
									try {
										listReader.close();
									} catch (final Exception ex) {
										Msg.mHandler.post(new Runnable(){
											@Override
											public void run() {
											Msg.popFeedback(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_75) + file.getName() + "\n\n" + ex.getMessage());
											}
										});
									}
								}
							}// listReader try catch finally
						}//for each
					}//if db != null
				}
			},new Runnable() {
				@Override
				public void run() {
					Msg.popAlert(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_107)
						,ImexportActivity.this.getString(R.string.msg_79) + importTables);
					unCheckFiles();
				}
		});// Message
	}//importCheckedFiles()

	/**
	 * Fills parsedDatas with the header first, followed by up to maxLines records. A missing or
	 * empty header leaves the list empty and shows msg_76; an exception leaves whatever was read
	 * so far.
	 */
	private void parseFile(File file, int maxLines, List<String[]> parsedDatas){
		ICsvListReader listReader = null;
		try {
			listReader = new CsvListReader(new FileReader(file), CsvPreference.STANDARD_PREFERENCE);//new file reader object
			String[] header = listReader.getHeader(true);
			//first line存在且欄位大於0
			if(header != null && header.length > 0){
				List<String> items = null;
				// The limit is checked after each read, so one record past the limit is read and
				// then dropped.
				while((items = listReader.read()) != null){
					if(maxLines <= 0)
						break;
					// Each record is sized to the header. With a 3-column header, a 2-value record
					// becomes [a, b, null]; a longer record keeps all its values.
					parsedDatas.add(items.toArray(new String[header.length]));
					maxLines--;
				}
				parsedDatas.add(0,header);
			}else{
				Msg.mHandler.post(new Runnable(){
					@Override
					public void run() {
						Msg.popAlert(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_101)
							,ImexportActivity.this.getString(R.string.msg_75) + file.getName() + "\n\n" + ImexportActivity.this.getString(R.string.msg_76));
					}
				});
			}
		} catch (final Exception ex) {
			Msg.mHandler.post(new Runnable(){
				@Override
				public void run() {
					Msg.popFeedback(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_75) + file.getName() + "\n\n" + ex.getMessage());
				}
			});
		} finally {
			if(listReader != null){
				try {
					listReader.close();
				} catch (final Exception ex) {
					Msg.mHandler.post(new Runnable(){
						@Override
						public void run() {
						Msg.popFeedback(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_75) + file.getName() + "\n\n" + ex.getMessage());
						}
					});
				}
			}
		}// listReader try catch finally
	}//parseFile()

	/**
	 * import file to clas
	 */
	private void parseCheckedFiles(){
		// The worker imports each checked file as a new class, with at most 1,000 records per file
		// and all of the file's inserts in a single transaction. Ids are read once and advanced
		// only after a file commits.
		Msg.popThread(this, R.string.msg_78
			,new Runnable() {
				@SuppressWarnings("unused")
				@Override
				public void run() {
					ImexportActivity.this.db = SQLite.getDB(ImexportActivity.this);
					if(ImexportActivity.this.db != null){
						Cursor cs = ImexportActivity.this.db.rawQuery("SELECT MAX(clas_id)+1,MAX(sn)+1 FROM clas",null);
						cs.moveToFirst();
						int clas_id = cs.getInt(0);
						int sn = cs.getInt(1);
						cs.close();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						Calendar calendar = Calendar.getInstance();//date
						String currentDate, addDate;
						currentDate = sdf.format(calendar.getTime());
						calendar.add(Calendar.MONTH, 6);
						addDate = sdf.format(calendar.getTime());
						for(int i=0; i<ImexportActivity.this.filesArray.size(); i++){
							if(!(Boolean) ImexportActivity.this.filesArray.get(i).get("checked"))
								continue;
							String fileName = (String) ImexportActivity.this.filesArray.get(i).get("fileName");
							final File file = new File(ImexportActivity.this.currentDirectory.getPath() + File.separator + fileName);
							List<String[]> items = new ArrayList<String[]>();
							parseFile(file,1000,items);
							//檔頭欄位要大於0
							if(items.size() > 0){
								// A non-empty list means the header was read; items.get(0) is the
								// header and the later entries are the records.
								ImexportActivity.this.db.execSQL("BEGIN TRANSACTION;");
								try {
									//create clas
									ImexportActivity.this.db.execSQL(new StringBuilder("INSERT INTO clas(clas_id,clas_nm,sn,icon,remark) VALUES(").append(clas_id).append(",'").append(String.valueOf(FileUtils.removeFileNameExtension(fileName)).replace("'","''")).append("',").append(sn).append(",0,'").append(getResources().getString(R.string.remark_09).trim().replace("'","''")).append("')").toString());//+remark_09
									//create clas_field
									for(int i2=0; i2<items.get(0).length; i2++){
										ImexportActivity.this.db.execSQL(new StringBuilder("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(").append(clas_id).append(",").append(i2+1).append(",'").append(String.valueOf(items.get(0)[i2]).replace("'","''")).append("',").append(i2+1).append(",0,0)").toString());
									}
									//create contents
									for(int i2=1,content_id=0,sn2=0; i2<items.size(); i2++){
										// content_id and sn2 are 0, so content_id and sn equal the
										// record index, starting at 1. This subject insert does
										// not set tag_id or tsn.
										ImexportActivity.this.db.execSQL(new StringBuilder("INSERT INTO subject(clas_id,content_id,isexpire,valid_date,expire_date,clicks,sn) VALUES(").append(clas_id).append(",").append(content_id+i2).append(",0,'").append(currentDate).append("','").append(addDate).append("',0,").append(sn2+i2).append(")").toString());
										for(int i3=0; i3<items.get(0).length; i3++){
											// Null cells, including the padding from parseFile,
											// become empty strings, and quotes are doubled.
											String value = items.get(i2)[i3] == null ? "" : items.get(i2)[i3].replace("'","''");
											ImexportActivity.this.db.execSQL(new StringBuilder("INSERT INTO contents (clas_id,field_id,content_id,datavalue) VALUES(").append(clas_id).append(",").append(i3+1).append(",").append(content_id+i2).append(",'").append(value).append("')").toString());
										}
									}
									// Advanced only after all of this file's inserts succeed.
									// After a rollback, the next file reuses the same id and sn.
									clas_id++;
									sn++;
									importTables++;
									ImexportActivity.this.db.execSQL("COMMIT;");
								} catch (final Exception ex){
									Msg.mHandler.post(new Runnable(){
										@Override
										public void run() {
											Msg.popFeedback(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_75) + file.getName() + "\n\n" + ex.getMessage());
										}
									});
									// The rollback discards the whole file, class included.
									ImexportActivity.this.db.execSQL("ROLLBACK");
								}// try import
							}
						}//for each file
					}//db != null
				}
			},new Runnable() {
				@Override
				public void run() {
					Msg.popAlert(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_107)
						,ImexportActivity.this.getString(R.string.msg_79) + importTables);
					unCheckFiles();
				}
		});// Message
	}//parseCheckedFiles()

	//反向選取
	private void antiCheckFiles(){
		// Flips every row's flag and swaps its icon.
		for(int i=0; i<this.filesArray.size(); i++){
			if((Boolean) this.filesArray.get(i).get("checked")){
				this.filesArray.get(i).put("checked",false);
				((ImageView) this.filesArray.get(i).get("imageViewCheck")).setImageResource(R.drawable.ic_checka_off);
			}else{
				this.filesArray.get(i).put("checked",true);
				((ImageView) this.filesArray.get(i).get("imageViewCheck")).setImageResource(R.drawable.ic_checka_on);
			}
		}
	}

	//全不選
	private void unCheckFiles(){
		// Clears every flag, then checkButtons hides the action buttons.
		for(int i=0; i<this.filesArray.size(); i++){
			if((Boolean) this.filesArray.get(i).get("checked")){
				this.filesArray.get(i).put("checked",false);
				((ImageView) this.filesArray.get(i).get("imageViewCheck")).setImageResource(R.drawable.ic_checka_off);
			}
		}
		checkButtons();
	}

	//有任一已勾選檔案
	private boolean isCheckedFile(){
		// True as soon as one checked row is found; false for an empty list.
		boolean checked = false;
		for(int i=0; i<ImexportActivity.this.filesArray.size(); i++){
			if((Boolean) this.filesArray.get(i).get("checked")){
				checked = true;
				break;
			}
		}
		return checked;
	}

	/**
	 * send checked files
	 */
	private void sendCheckedFiles(){
		// Collects every checked name into the message text, but only attaches files that still
		// exist.
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> fileUris = new ArrayList<Uri>();
			String fileNames = "";
			for(int i=0; i<this.filesArray.size(); i++){
				if((Boolean) this.filesArray.get(i).get("checked")){
					String fileName = (String) this.filesArray.get(i).get("fileName");
					fileNames = fileNames + fileName + "\n";
					File file = new File(this.currentDirectory.getPath() + File.separator + fileName);
					if(file.exists()){
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
							fileUris.add(uri);
						} else {
							fileUris.add(Uri.fromFile(file));
						}
					}
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_87));
			sendIntent.putExtra(Intent.EXTRA_TEXT, fileNames);
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
			// The message/rfc822 type steers the chooser toward email apps.
			sendIntent.setType("message/rfc822");

			startActivity(Intent.createChooser(sendIntent,getString(R.string.msg_88)));
		} catch (Exception ex) {
			// Any failure is shown to the user; for example, getUriForFile throws for a file
			// outside the provider's configured paths.
			Msg.popFeedback(ImexportActivity.this, ex.getMessage());
		}
	}// sendCheckedFiles()

	/**
	 * delete checked files
	 */
	private void deleteCheckedFiles(){
		// The worker deletes each checked file and counts how many deletions succeeded. The
		// completion alert shows that count and relists the folder only if at least one file was
		// removed; otherwise the checks stay as they were.
		Msg.popThread(this, R.string.msg_80
			,new Runnable() {
				@Override
				public void run() {
					ImexportActivity.this.deleteFiles = 0;
					for(int i=0; i<ImexportActivity.this.filesArray.size(); i++){
						if(!(Boolean) ImexportActivity.this.filesArray.get(i).get("checked"))
							continue;
						String fileName = (String) ImexportActivity.this.filesArray.get(i).get("fileName");
						File file = new File(ImexportActivity.this.currentDirectory.getPath() + File.separator + fileName);
						if(file.delete()){
							ImexportActivity.this.deleteFiles++;
						}
					}
				}
			},new Runnable() {
				@Override
				public void run() {
					Msg.popAlert(ImexportActivity.this, ImexportActivity.this.getString(R.string.msg_107)
						,ImexportActivity.this.getString(R.string.msg_81) + ImexportActivity.this.deleteFiles);
					if(ImexportActivity.this.deleteFiles > 0){
						loadFiles(ImexportActivity.this.spn_media.getSelectedItemPosition());
					}
				}
		});// Message
	}

	private File getInternalFilesPath(){
		// Clears the table and shows the app's private files folder, which always exists, together
		// with the tv_root label.
		this.tl_files.removeAllViews();
		File file = ImexportActivity.this.getFilesDir();
		this.tv_ioPathMsg.setText(file.getAbsolutePath());
		this.tv_ioPathMsg.setVisibility(View.VISIBLE);
		this.tv_root.setVisibility(View.VISIBLE);
		return file;
	}

	private File getSdcardFilesPath(){
		try {
			// Clears the table and hides tv_root. The folder is the app's external data path plus
			// an io subfolder, which listFiles creates when missing.
			this.tl_files.removeAllViews();
			this.tv_root.setVisibility(View.GONE);
			String sdcardDataPath = FileUtils.getSdcardDataPath(this.app);
			if(sdcardDataPath != null){
				sdcardDataPath = sdcardDataPath + File.separator + "io";
				this.tv_ioPathMsg.setText(sdcardDataPath);
				return new File(sdcardDataPath);
			}else{
				// With no external path, the label shows msg_33 and null is returned, so listFiles
				// returns without adding rows.
				this.tv_ioPathMsg.setText(R.string.msg_33);
				return null;
			}
		} catch (Exception ex) {
			// An exception shows the exit dialog and null is returned.
			warnAndExit();
		}
		return null;
	}

	private void loadFiles(int position){
		// Any position other than 0 or 1 is ignored, and the table is left as it is.
		switch(position){
			case 0://sdcard
				listFiles(getSdcardFilesPath());
				break;
			case 1://internal
				listFiles(getInternalFilesPath());
				break;
		}
	}

	@Override
	 public void onResume() {
		 super.onResume();
		  // Closes the activity when the application object is missing or its running flag is off.
		  if(this.app == null || !this.app.getIsAppRun())
			  finish();
	 }

	@Override
	public void onBackPressed() {
		// Every exit that goes through here returns RESULT_OK with the total importTables count,
		// so the caller can tell whether any classes were added.
		setResult(RESULT_OK, getIntent()
			.putExtra("importTables",this.importTables));
		finish();
	}
}
