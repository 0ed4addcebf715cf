/*
 * Lets the user create or edit a folder (a row in clas) and the list of fields it defines (rows in
 * clas_field). With clasId 0, initDB stages five default fields under clas_id 0, and the OK button
 * inserts the new clas row and moves those staged fields to its new id. listField rebuilds the
 * field table from clas_field in sn order into five parallel lists, and tv_currentField marks the
 * selected row that the add, remove, edit, up, down and encrypt buttons act on. Field changes are
 * written to the database at once, but name, remark, icon and share flag are written only on OK.
 * Toggling a field's password flag when count is above zero first decrypts or encrypts that
 * field's stored contents values in one transaction.
 */
package com.caldafen.passwordhome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AddClasActivity extends MyActionBarActivity {
	/**
	 * Request code sent with IconActivity and matched again in onActivityResult.
	 */
	private static final int REQUEST_ICON = 0;
	/**
	 * Key that both app.getIsNoteMsg and Msg.popNoteMsg use for the shared-folder note.
	 */
	private static final int NOTEMSG_CLAS_TYPE = 2;
	private MyApplication app;
	private SQLiteDatabase db;
	/**
	 * Taken from the intent; 0 means a new folder whose fields live under clas_id 0 until OK
	 * inserts the clas row.
	 */
	private int clasId;
	/**
	 * Taken from the intent; when above zero, removing a field or toggling its password flag also
	 * rewrites rows in contents, not just clas_field.
	 */
	private int count;
	/**
	 * Written by the dialog's radio group listener and read by CustomListener when the field is
	 * saved.
	 */
	private int setFieldType;
	/**
	 * Type of the selected field; edit passes it to editFieldDialog to preselect the matching
	 * radio button.
	 */
	private int currentFieldType;
    private Button btn_cancel;
	private Button btn_ok;
	private EditText et_clasNm;
	private EditText et_clasRemark;
	private ImageView iv_icon;
	private ImageView iv_share;
	private TextView tv_share;
	/**
	 * Held in memory while the screen is open and stored as clas_type 1 or 0 only when OK is
	 * pressed.
	 */
	private boolean isShare = false;
	private int iconIndex;
	/**
	 * Icon loaded from the database, so onActivityResult raises the modified flag only when a
	 * different icon is picked.
	 */
	private int iconOriIndex;
	private ScrollView sv_field;
	private TableLayout tl_field;
    private TableRow.LayoutParams textLayout;
    private ImageButton ibtn_add;
    private ImageButton ibtn_remove;
    private ImageButton ibtn_edit;
    private ImageButton ibtn_up;
    private ImageButton ibtn_down;
    private ImageButton ibtn_encrypted;
    private TextView tv_currentField;
    /**
     * textList, editList, passwordList, snList and fieldTypeList are parallel: index i in each
     * describes the i-th row in sn order, and listField clears and refills all five together.
     */
    private ArrayList<TextView> textList = new ArrayList<TextView>();
    private ArrayList<EditText> editList = new ArrayList<EditText>();
    private ArrayList<Boolean> passwordList = new ArrayList<Boolean>();
    private ArrayList<Integer> snList = new ArrayList<Integer>();
    private ArrayList<Integer> fieldTypeList = new ArrayList<Integer>();
    private TableRow tr_line01;
    private TableRow tr_line02;
    private TableRow tr_line03;
    private TableRow tr_line04;
    private TableRow tr_subtitle;
    /**
     * True while the four header rows and the subtitle are shown; resizeVisible shows exactly one
     * of the two resize menu items to match.
     */
    private boolean lineVisible = true;
    private MenuItem mi_resizeUp;
	private MenuItem mi_resizeDown;
    /**
     * Outcome of the last encrypt or decrypt pass; the first runnable sets it and the follow-up
     * runnable reads it to decide whether to flip the flag.
     */
    private boolean rs = true;
    /**
     * View that got the last ACTION_DOWN; a row counts as tapped only when ACTION_UP lands on that
     * same view.
     */
    private View currentTouchView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_clas);
		
		app = (MyApplication)getApplication();
		
		// A missing extra gives 0, which is treated as a new folder.
		clasId = getIntent().getIntExtra("clasId", 0);
		count = getIntent().getIntExtra("count", 0);
		
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        tr_line01 = (TableRow)findViewById(R.id.tr_addclas_line01);
        tr_line02 = (TableRow)findViewById(R.id.tr_addclas_line02);
        tr_line03 = (TableRow)findViewById(R.id.tr_addclas_line03);
        tr_line04 = (TableRow)findViewById(R.id.tr_addclas_line04);
        tr_subtitle = (TableRow)findViewById(R.id.tr_addclas_subtitle);
        
        et_clasNm = (EditText)findViewById(R.id.et_addclas_nm);
		et_clasRemark = (EditText)findViewById(R.id.et_addclas_remark);
		
        // The database can be null; in that case the header rows are hidden, a toast is shown and
        // no buttons or field list are set up.
        db = SQLite.getDB(this);
        
        if (clasId == 0) {
        	actionBar.setTitle(R.string.title_03);
    		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable._ActionBarStyle_Background_New));
    		
            if (db != null){
    			// Each new-folder screen resets the staging fields under clas_id 0 to the five
    			// defaults.
    			initDB();
    		}
        } else {
        	actionBar.setTitle(R.string.title_04);
    		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable._ActionBarStyle_Background_Edit));
    	}
        
    	if (db == null){
    		tr_line01.setVisibility(View.GONE);
    		tr_line02.setVisibility(View.GONE);
    		tr_line03.setVisibility(View.GONE);
    		Toast.makeText(this,  R.string.msg_124, Toast.LENGTH_LONG).show();
    	} else {
	        // For a new folder this reads the clas row with id 0: only its name is replaced by a
	        // default string, while icon, remark and share flag still come from that row. IFNULL
	        // turns a null clas_type into 0, so isShare is false.
	        Cursor cs = db.rawQuery("SELECT clas_nm,icon,remark,IFNULL(clas_type,0) FROM clas WHERE clas_id="+clasId, null);
	        cs.moveToFirst();
	        if (clasId==0){
	        	et_clasNm.setText(getResources().getString(R.string.clasnm_09));
	        }else{
	        	et_clasNm.setText(cs.getString(0));
	        }
	        iconIndex = cs.getInt(1);
	        iconOriIndex = iconIndex;
	        et_clasRemark.setText(cs.getString(2));
	        isShare = cs.getInt(3)!=0;
	        
	        cs.close();
	        
			btn_cancel = (Button)findViewById(R.id.btn_addclas_cancel);
			btn_ok = (Button)findViewById(R.id.btn_addclas_ok);
			
			iv_icon = (ImageView)findViewById(R.id.iv_addclas_icon);
			iv_icon.setImageResource(ImageAdapter.getImageID(iconIndex));
			iv_icon.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					startActivityForResult(new Intent(AddClasActivity.this, IconActivity.class), REQUEST_ICON);
				}
			});
			
			// 共有
			iv_share = (ImageView)findViewById(R.id.iv_addclas_share);
			tv_share = (TextView)findViewById(R.id.tv_addclas_share);
			if (isShare) iv_share.setImageResource(R.drawable.ic_checka_on);
			else iv_share.setImageResource(R.drawable.ic_checka_off);
			iv_share.setOnClickListener( new View.OnClickListener() {
		            public void onClick(View v) {
		            	// Only the in-memory flag changes here; the database is written when OK is
		            	// pressed.
		            	isShare = !isShare;
		            	if (isShare){
		            		iv_share.setImageResource(R.drawable.ic_checka_on);
		            		// 提示共有資料夾備份訊息
							if(app.getIsNoteMsg(NOTEMSG_CLAS_TYPE)){
								Msg.popNoteMsg(app, AddClasActivity.this, R.string.notemsg_03, NOTEMSG_CLAS_TYPE);
							}
		            	}
		            	else {
		            		iv_share.setImageResource(R.drawable.ic_checka_off);
		            	}
		            }
		        });
			
			tv_share.setOnClickListener( new View.OnClickListener() {
		            public void onClick(View v) {
		            	// Tapping the label routes through the image's listener, so both toggle
		            	// the same flag.
		            	iv_share.performClick();
		            }
		        });
			
			btn_cancel.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					onBackPressed();
				}
			});
	
			btn_ok.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// The button stays disabled on every path that finishes the activity and is
					// re-enabled only when the name is empty.
					btn_ok.setEnabled(false);
					// Single quotes are doubled because the values go straight into SQL string
					// literals, e.g. O'Neil becomes O''Neil.
					String nm = et_clasNm.getText().toString().trim().replace("'", "''");
					String remark = et_clasRemark.getText().toString().trim().replace("'", "''");
					if (app.getAddClasActivity_isTextModified()){
						// Puts the trimmed text back into the boxes; the modified flag is cleared
						// anyway by finish.
						et_clasNm.setText(et_clasNm.getText().toString().trim());
						et_clasRemark.setText(et_clasRemark.getText().toString().trim());
					}
					if (nm.equals("")){
						Msg.popAlert(AddClasActivity.this, R.string.msg_06, R.string.msg_13);
						btn_ok.setEnabled(true);
					}
					else{
						// A fresh handle is fetched here; this local shadows the field of the same
						// name.
						SQLiteDatabase db = SQLite.getDB(AddClasActivity.this);
						if(db!=null){
							if (clasId==0){
								// Next clas_id is the current maximum plus one, or 1 when the
								// table is empty; a maximum of 7 gives 8.
								Cursor cs = db.rawQuery("SELECT IFNULL(MAX(clas_id),0)+1 FROM clas", null);
								cs.moveToFirst();
								int id = cs.getInt(0);
								// INSERT…SELECT with an aggregate always yields one row, so sn
								// becomes the largest sn plus one and the new folder sorts last.
								db.execSQL("INSERT INTO clas"
										+"(clas_id,clas_nm,sn,icon,remark,clas_type)"
										+" SELECT"
										+" "+id+",'"+nm+"',IFNULL(MAX(sn),0)+1,"+iconIndex+",'"+remark+"',"+((isShare)?1:0)
										+" FROM clas");
								// Moves the staged fields from clas_id 0 to the new folder's id.
								db.execSQL("UPDATE clas_field SET clas_id="+id+" WHERE clas_id=0");
								cs.close();
							}else{
								db.execSQL("UPDATE clas set clas_nm='"+nm+"',remark='"+remark+"',icon="+iconIndex+",clas_type="+((isShare)?1:0)+" WHERE clas_id="+clasId);
							}
							setResult(RESULT_OK, getIntent().putExtra("result", true).putExtra("clasId", clasId));
						} else {
							// Without a database nothing is saved and the caller gets result
							// false.
							setResult(RESULT_OK, getIntent().putExtra("result", false));
						}
						finish();
					}
		        }
		    });
	
			sv_field = (ScrollView)findViewById(R.id.sv_addclas_field);
			tl_field = (TableLayout)findViewById(R.id.tl_addclas_field);
			// One params object is shared by every row and label that listField creates.
			textLayout = new TableRow.LayoutParams(
			        TableRow.LayoutParams.WRAP_CONTENT,
			        TableRow.LayoutParams.WRAP_CONTENT);
			textLayout.setMargins(2, 0, 2, 0);
			
			ibtn_add = (ImageButton)findViewById(R.id.ibtn_addclas_add);
			ibtn_add.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Action 0 opens the dialog in add mode; type 0 preselects whichever radio's
					// constant matches 0.
					editFieldDialog(0,0);
				}
			});
			ibtn_remove = (ImageButton)findViewById(R.id.ibtn_addclas_remove);
			ibtn_remove.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if (tv_currentField!=null){
						// With stored contents, a confirmation first deletes this field's values
						// and then removes the field; otherwise the field is removed at once.
						if (count>0) {
							Msg.popThread(AddClasActivity.this, R.string.msg_24,
									new Runnable() {public void run() {
										// Raises the share-link change flag when this folder is
										// the one the application holds as the share link.
										if (clasId > 0 && clasId == app.getShareLinkClasId()){
											app.setShareLinkClasIdChanged(true);
										}
										db.execSQL("DELETE FROM contents WHERE clas_id="+clasId+" AND field_id="+tv_currentField.getId());
										// Sets the stored AUTOINCREMENT value for contents to the
										// largest remaining doc_id; SQLite hands out the next id
										// above seq.
										db.execSQL("UPDATE SQLITE_SEQUENCE SET seq=(SELECT MAX(doc_id) FROM contents) WHERE name='contents'");
										// Set after every database write this screen makes.
										app.isDBTrans = true;
									}
								},
								new Runnable() {public void run() {removeField();}});
						} else {
							if (clasId > 0 && clasId == app.getShareLinkClasId()){
								app.setShareLinkClasIdChanged(true);
							}
							removeField();
						}
					}
				}
			});
			ibtn_edit = (ImageButton)findViewById(R.id.ibtn_addclas_edit);
			ibtn_edit.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if (tv_currentField!=null){
						editFieldDialog(1,currentFieldType);
					}
				}
			});
			ibtn_up = (ImageButton)findViewById(R.id.ibtn_addclas_up);
			ibtn_up.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if (tv_currentField!=null){
						int i = getCurrentFieldIndex();
						if (i!=0) {
							// Swaps sn with the row above: if row 2 has sn 5 and row 1 has sn 3,
							// row 2 gets 3 and row 1 gets 5.
							db.execSQL("UPDATE clas_field SET sn="+snList.get(i-1)+" WHERE clas_id="+clasId+" AND field_id="+textList.get(i).getId());
							db.execSQL("UPDATE clas_field SET sn="+snList.get(i)+" WHERE clas_id="+clasId+" AND field_id="+textList.get(i-1).getId());
							// listField rebuilds all views and clears the selection, so the moved
							// field is selected again at its new index i-1.
							listField(clasId);
							if (clasId > 0 && clasId == app.getShareLinkClasId()){
								app.setShareLinkClasIdChanged(true);
							}
							app.isDBTrans = true;
							tv_currentField = textList.get(i-1);
							((TableRow)tv_currentField.getParent()).setBackgroundColor(getResources().getColor(R.drawable.TransWhite));
							// Posted so the row's layout is known before getTop is read; it
							// scrolls only when the row is above the visible area.
							sv_field.post(new Runnable() {
				                @Override
				                public void run() {
				                	int y = ((TableRow)tv_currentField.getParent()).getTop();
				                	if (y<sv_field.getScrollY()) sv_field.scrollTo(0, y);
				                }
							});
							setFieldButton(true);
						}
					}
				}
			});
			ibtn_down = (ImageButton)findViewById(R.id.ibtn_addclas_down);
			ibtn_down.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if (tv_currentField!=null){
						int i = getCurrentFieldIndex();
						if (i!=textList.size()-1) {
							// Swaps sn with the row below, mirroring the up button.
							db.execSQL("UPDATE clas_field SET sn="+snList.get(i+1)+" WHERE clas_id="+clasId+" AND field_id="+textList.get(i).getId());
							db.execSQL("UPDATE clas_field SET sn="+snList.get(i)+" WHERE clas_id="+clasId+" AND field_id="+textList.get(i+1).getId());
							listField(clasId);
							if (clasId > 0 && clasId == app.getShareLinkClasId()){
								app.setShareLinkClasIdChanged(true);
							}
							app.isDBTrans = true;
							tv_currentField = textList.get(i+1);
							((TableRow)tv_currentField.getParent()).setBackgroundColor(getResources().getColor(R.drawable.TransWhite));
							
							sv_field.post(new Runnable() {
			                @Override
			                    public void run() {
									// Scrolls only when the row's bottom falls below the viewport,
									// aligning it with the bottom edge: bottom 900, scrollY 200
									// and height 600 give 700 > 600, so it scrolls to 300.
									int y = ((TableRow)tv_currentField.getParent()).getBottom();
									if (y-sv_field.getScrollY()>sv_field.getHeight()) sv_field.scrollTo(0, y-sv_field.getHeight());
			                    }
			                });
							setFieldButton(true);
						}
					}
				}
			});
			ibtn_encrypted = (ImageButton)findViewById(R.id.ibtn_addclas_encrypted);
			ibtn_encrypted.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if (tv_currentField!=null){
						// The flag before toggling picks the confirmation text: msg_27 for a field
						// that is currently a password, msg_26 otherwise.
						final boolean password = passwordList.get(getCurrentFieldIndex());
						final int msgId;
						// 反轉資料夾結構
						if (password) msgId = R.string.msg_27;
						else msgId = R.string.msg_26;
						// With no stored contents, only the flag and input type change.
						if(count==0){
							if (clasId > 0 && clasId == app.getShareLinkClasId()){
								app.setShareLinkClasIdChanged(true);
							}
							reversePasswordField();
						}else{
							// When app.getIsDBKeyMatch() is false, an alert is shown and nothing
							// changes.
							if (!app.getIsDBKeyMatch()) Msg.popAlert(AddClasActivity.this, R.string.msg_06, R.string.msg_134);
							else Msg.popThread(AddClasActivity.this, msgId,
									new Runnable() {public void run() {
										int id = tv_currentField.getId();
										Cursor cs;
										// Reset before each pass so a failure from an earlier pass
										// does not carry over.
										rs = true;
										if (clasId > 0 && clasId == app.getShareLinkClasId()){
											app.setShareLinkClasIdChanged(true);
										}
										if(password){
											id = tv_currentField.getId();
											// The cursor is read before the transaction starts;
											// each row is decrypted and written back with its
											// quotes doubled.
											cs = db.rawQuery("SELECT content_id,datavalue FROM contents WHERE clas_id="+clasId+" AND field_id="+id, null);
											db.execSQL("BEGIN TRANSACTION;");
											while(cs.moveToNext()){
												try {
													db.execSQL("UPDATE contents SET datavalue='"+AESEncryptor.decrypt(cs.getString(1)).replace("'", "''")+"' WHERE clas_id="+clasId+" AND field_id="+tv_currentField.getId()+" AND content_id="+cs.getInt(0));
												} catch (Exception e) {
													final String msg = e.getMessage();
													// Feedback is posted through Msg.mHandler instead of
													// being shown from this runnable; the loop then
													// stops and the whole pass rolls back.
													Msg.mHandler.post(new Runnable(){
									                        public void run() {
									                            Msg.popFeedback(AddClasActivity.this, msg+"\n"+getString(R.string.msg_39));
									                        }
									                    });
													rs = false;
													break;
												}
											}
											cs.close();
											if(rs){
												db.execSQL("COMMIT;");
											}else{
												db.execSQL("ROLLBACK;");
											}
										}else{
											id = tv_currentField.getId();
											// Plain values are cut to their first 36 characters
											// before they are encrypted, inside the same
											// transaction, so a rollback restores them whole.
											db.execSQL("BEGIN TRANSACTION;");
											db.execSQL("UPDATE contents SET datavalue=SUBSTR(datavalue,1,36) WHERE clas_id="+clasId+" AND field_id="+id);
											// The query runs after the truncation, so every value
											// it returns is already at most 36 characters long; a
											// 40-character value keeps its first 36.
											cs = db.rawQuery("SELECT content_id,datavalue FROM contents WHERE clas_id="+clasId+" AND field_id="+id, null);
											while(cs.moveToNext()){
												try {
													db.execSQL("UPDATE contents SET datavalue='"+AESEncryptor.encrypt(cs.getString(1))+"' WHERE clas_id="+clasId+" AND field_id="+tv_currentField.getId()+" AND content_id="+cs.getInt(0));
												} catch (Exception e) {
													final String msg = e.getMessage();
													Msg.mHandler.post(new Runnable(){
									                        public void run() {
									                            Msg.popFeedback(AddClasActivity.this, msg+"\n"+getString(R.string.msg_39));
									                        }
									                    });
													rs = false;
													break;
												}
											}
											cs.close();
											if(rs){
												db.execSQL("COMMIT;");
											}else{
												db.execSQL("ROLLBACK;");
											}
										}
										app.isDBTrans = true;
									}
								},
								new Runnable() {public void run() {if(rs) reversePasswordField();}});
						}
					}
				}
			});
			
			// Builds the field table the first time, after all buttons that setFieldButton touches
			// have been found.
			listField(clasId);
    	}
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_ICON:	// 圖示
            if (resultCode == RESULT_OK) {
            	// The picked icon is only shown here; it is written to clas when OK is pressed.
            	iconIndex = data.getExtras().getInt("iconIndex");
            	iv_icon.setImageResource(ImageAdapter.getImageID(iconIndex));
            	if (iconIndex != iconOriIndex)
					app.setAddClasActivity_isTextModified(true);
	            }
            break;
        }
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_clas, menu);
        // resizeVisible uses these items, so it can run only once the menu has been inflated.
        mi_resizeUp = menu.findItem(R.id.action_resizeup);
		mi_resizeDown = menu.findItem(R.id.action_resizedown);
        resizeVisible();
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean rtn = true;
        switch (item.getItemId()){
        case android.R.id.home:
        case R.id.action_back:
    		onBackPressed();
            break;
        // Both items call the same toggle, and resizeVisible keeps only one of them visible.
        case R.id.action_resizeup:
        	setLineVisibility();
            break;
        case R.id.action_resizedown:
        	setLineVisibility();
            break;
        default:
    		rtn = super.onOptionsItemSelected(item);
            break;
        }

        return rtn;
    }
    
    @Override
	public void onBackPressed () {
    	// When anything has been marked modified, msg_05 asks for confirmation; both paths return
    	// result false, so nothing from the header is saved.
    	if (app.getAddClasActivity_isTextModified()) Msg.popRun(this, R.string.msg_05,
				new Runnable() {public void run() {
					setResult(RESULT_OK, getIntent().putExtra("result", false));
					finish();
				}});
		else {
			setResult(RESULT_OK, getIntent().putExtra("result", false));
			finish();
		}
	}

	@Override
	public void finish(){
		// The modified flag lives on the application, so it is cleared here for the next time this
		// screen opens.
		app.setAddClasActivity_isTextModified(false);
		super.finish();
	}
	@Override
	protected void onDestroy() {
	  super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The watchers are attached after onCreate has filled in the loaded values, so loading
		// does not count as a change.
		et_clasNm.addTextChangedListener(textWatcher);
		et_clasRemark.addTextChangedListener(textWatcher);
		
		// The screen closes when the application reports it is not running.
		if(app == null || !app.getIsAppRun()){
			finish();
		}
	}
	
	/**
	 * Returns true to consume every event, so the non-focusable edit boxes never get input; a tap
	 * only changes the selection.
	 */
	private View.OnTouchListener totl = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event){
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				currentTouchView = v;
				break;
			case MotionEvent.ACTION_UP:
				if(v==currentTouchView){
					setCurrentField(v);
				}
				break;
			}
			return true;
		}
	};

	private TextWatcher textWatcher = new TextWatcher(){
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			app.setAddClasActivity_isTextModified(true);
		}
	};
	
	/**
	 * Finds the row whose label or edit box is v. Tapping the selected row clears the selection;
	 * tapping another row moves the highlight there and enables the buttons.
	 */
	private void setCurrentField(View v){
		int i = 0;
		// The loop stops at the first row index whose label or edit box is v.
		for (;i<textList.size()&&v!=textList.get(i)&&v!=editList.get(i);i++){}
		if(tv_currentField!=null&&textList.get(i)==tv_currentField){
			((TableRow)tv_currentField.getParent()).setBackgroundResource(0);
			tv_currentField = null;
			setFieldButton(false);
		}else{
			if(tv_currentField!=null)((TableRow)tv_currentField.getParent()).setBackgroundResource(0);
			tv_currentField = textList.get(i);
			((TableRow)tv_currentField.getParent()).setBackgroundResource(R.drawable.TransWhite);
			setFieldButton(true);
		}
		// currentFieldType is updated only while a row stays selected.
		if(tv_currentField!=null) currentFieldType = fieldTypeList.get(i);
	}

	/**
	 * Shows or hides the four header rows and the subtitle together, then syncs the menu items.
	 */
	private void setLineVisibility(){
		if(lineVisible){
			tr_line01.setVisibility(View.GONE);
			tr_line02.setVisibility(View.GONE);
			tr_line03.setVisibility(View.GONE);
			tr_line04.setVisibility(View.GONE);
			tr_subtitle.setVisibility(View.GONE);
			lineVisible = false;
		}else{
			tr_line01.setVisibility(View.VISIBLE);
			tr_line02.setVisibility(View.VISIBLE);
			tr_line03.setVisibility(View.VISIBLE);
			tr_line04.setVisibility(View.VISIBLE);
			tr_subtitle.setVisibility(View.VISIBLE);
			lineVisible =true;
		}
		resizeVisible();
	}

    private void resizeVisible(){
		mi_resizeUp.setVisible(lineVisible);
		mi_resizeDown.setVisible(!lineVisible);
	}
    
	/**
	 * A disabled button is also hidden (GONE), so it takes no space in the layout.
	 */
	private void setButtonStatus(ImageButton ibtn, Boolean value){
		ibtn.setEnabled(value);
		if(value)ibtn.setVisibility(View.VISIBLE);
		else ibtn.setVisibility(View.GONE);
	}
	
	/**
	 * Position of tv_currentField in textList; with no match, including a null selection, it
	 * returns textList.size().
	 */
	private int getCurrentFieldIndex(){
		int i = 0;
		for (;i<textList.size()&&tv_currentField!=textList.get(i);i++){}
		return i; 
	}
	
	/**
	 * Flips the selected field between a password and a plain input type, updates passwordList,
	 * and writes the new flag to clas_field as 1 or 0.
	 */
	private void reversePasswordField(){
		int i = getCurrentFieldIndex();
		boolean password = passwordList.get(i);
		int pw = 0;
		if(!password){
			editList.get(i).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			password = true;
			passwordList.set(i, password);
			pw = 1;
		}else{
			editList.get(i).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
			password = false;
			passwordList.set(i, password);
			pw = 0;
		}
		db.execSQL("UPDATE clas_field SET password="+pw+" WHERE clas_id="+clasId+" AND field_id="+textList.get(i).getId());
	}
	
	/**
	 * Deletes the selected field and rebuilds the list, which also clears the selection.
	 */
	private void removeField(){
		db.execSQL("DELETE FROM clas_field WHERE clas_id="+clasId+" AND field_id="+tv_currentField.getId());
		listField(clasId);
	}
	
	/**
	 * Action 0 adds a field and any other value edits the selected one. The radio listener is set
	 * before preselection, so checking a radio also sets setFieldType. If fieldType matches no
	 * case, setFieldType keeps its previous value.
	 */
	private void editFieldDialog(final int action, int fieldType){
		int msgId = R.string.msg_16;
		LayoutInflater factory = getLayoutInflater();
		final View textEntryView = factory.inflate(R.layout.field_type, (ViewGroup) findViewById(R.id.ll_field_type));
		final EditText et = (EditText) textEntryView.findViewById(R.id.et_field_type_fieldname);
		final RadioGroup rg = (RadioGroup) textEntryView.findViewById(R.id.rg_field_type_type);
		final RadioButton rb01 = (RadioButton) textEntryView.findViewById(R.id.rd_field_type_01);
		final RadioButton rb02 = (RadioButton) textEntryView.findViewById(R.id.rd_field_type_02);
		final RadioButton rb03 = (RadioButton) textEntryView.findViewById(R.id.rd_field_type_03);
		final RadioButton rb04 = (RadioButton) textEntryView.findViewById(R.id.rd_field_type_04);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == rb01.getId()) setFieldType = Msg.I_FIELDTYPE_GENERAL;
				else if (checkedId == rb02.getId()) setFieldType = Msg.I_FIELDTYPE_PHONE;
				else if (checkedId == rb03.getId()) setFieldType = Msg.I_FIELDTYPE_WEBSUBJECT;
				else if (checkedId == rb04.getId()) setFieldType = Msg.I_FIELDTYPE_WEBURL;
			}
		});
		
		if (action>0) {
			msgId = R.string.msg_19;
			// In edit mode the dialog starts with the current label text, fully selected.
			et.setText(tv_currentField.getText());
			et.setSelectAllOnFocus(true);
		}
		et.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
		et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Msg.I_FIELDNAME_LENGTH)});//字串長度
		
		switch(fieldType){
		case Msg.I_FIELDTYPE_GENERAL:
			rb01.setChecked(true);
			break;
		case Msg.I_FIELDTYPE_PHONE:
			rb02.setChecked(true);
			break;
		case Msg.I_FIELDTYPE_WEBSUBJECT:
			rb03.setChecked(true);
			break;
		case Msg.I_FIELDTYPE_WEBURL:
			rb04.setChecked(true);
			break;
		}
		
		AlertDialog.Builder adb = new AlertDialog.Builder(AddClasActivity.this);
		adb.setTitle(msgId)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setCancelable(false)
		.setView(textEntryView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		// The positive button gets its own listener after show(), which replaces the dialog's
		// auto-dismiss so an empty name leaves it open.
		final AlertDialog dialog = adb.create();
		dialog.show();
		final Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		
		theButton.setOnClickListener(new CustomListener(dialog,et,action));
	}
	
	/**
	 * Validates and saves the dialog's field name and dismisses the dialog only after a successful
	 * write.
	 */
	class CustomListener implements View.OnClickListener {
		private Dialog dialog;
		private EditText et;
		private int action;
		public CustomListener(Dialog dialog, EditText editText, int action) {
			this.dialog = dialog;
			et = editText;
			this.action = action;
		}
		public void onClick(View v) {
			// The trimmed text is written back into the box, so the user sees what gets saved.
			String etText = et.getText().toString().trim();
			et.setText(etText);
			if(etText.equals("")){
				Toast.makeText(AddClasActivity.this, R.string.msg_18, Toast.LENGTH_SHORT).show();
			}else{
				Msg.hideSoftInput(AddClasActivity.this,et);
				if (action==0){
					// The new field gets the largest field_id and sn in this folder plus one, with
					// password 0; with fields 1 to 5 it gets field_id 6 and sn 6. Row 0 can never
					// be removed, so these maximums always exist.
					db.execSQL("INSERT INTO clas_field SELECT "+clasId+",MAX(field_id)+1,'"+etText.replace("'", "''")+"',MAX(sn)+1,"+setFieldType+",0 FROM clas_field WHERE clas_id="+clasId);
					listField(clasId);
					textList.get(textList.size()-1).performClick();
					// Posted so the rebuilt table is laid out before the scroll to its end.
					sv_field.post(new Runnable() {
	                @Override
	                    public void run() {
	                		sv_field.fullScroll(View.FOCUS_DOWN);
	                    }
	                });
					dialog.dismiss();
				}else{
					// An edit updates the row in place without calling listField, so the selection
					// and highlight stay.
					db.execSQL("UPDATE clas_field SET field_nm='"+etText.replace("'", "''")+"',field_type="+setFieldType+" WHERE field_id="+tv_currentField.getId()+" AND clas_id="+clasId);
					tv_currentField.setText(etText);
					int i = getCurrentFieldIndex();
					fieldTypeList.set(i, setFieldType);
					switch(setFieldType){
					case Msg.I_FIELDTYPE_GENERAL:
						editList.get(i).setText(R.string.text_08);
						break;
					case Msg.I_FIELDTYPE_PHONE:
						editList.get(i).setText(R.string.text_75);
						break;
					case Msg.I_FIELDTYPE_WEBSUBJECT:
						editList.get(i).setText(R.string.text_97);
						break;
					case Msg.I_FIELDTYPE_WEBURL:
						editList.get(i).setText(R.string.text_98);
						break;
					}
					currentFieldType = setFieldType;
					dialog.dismiss();
				}
				if (clasId > 0 && clasId == app.getShareLinkClasId()){
					app.setShareLinkClasIdChanged(true);
				}
				app.isDBTrans = true;
			}
		}
	}
	
	/**
	 * Inside one transaction, clears the staging rows under clas_id 0 and inserts five defaults
	 * with field_id and sn 1 to 5 and field_type 0. Only the third one is a password field.
	 */
	private void initDB(){
		db.execSQL("BEGIN TRANSACTION;");
		db.execSQL("DELETE FROM clas_field WHERE clas_id=0");
		db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(0,1,'"+getResources().getString(R.string.fieldnm_01).trim().replace("'", "''")+"',1,0,0)");
		db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(0,2,'"+getResources().getString(R.string.fieldnm_02).trim().replace("'", "''")+"',2,0,0)");
		db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(0,3,'"+getResources().getString(R.string.fieldnm_03).trim().replace("'", "''")+"',3,0,1)");
		db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(0,4,'"+getResources().getString(R.string.fieldnm_04).trim().replace("'", "''")+"',4,0,0)");
		db.execSQL("INSERT INTO clas_field(clas_id,field_id,field_nm,sn,field_type,password) VALUES(0,5,'"+getResources().getString(R.string.fieldnm_06).trim().replace("'", "''")+"',5,0,0)");
		db.execSQL("COMMIT;");
	}
	
	/**
	 * Clears all views, the five lists and the selection, then adds one row per clas_field record
	 * in sn order: a label, a non-focusable preview box and an invisible spacer.
	 */
	private void listField(int clasId){
        tl_field.removeAllViews();
        textList.clear();
        editList.clear();
        passwordList.clear();
        snList.clear();
        fieldTypeList.clear();
        tv_currentField = null;
        setFieldButton(false);
        Cursor cs = db.rawQuery("SELECT field_id,field_nm,sn,password,field_type FROM clas_field WHERE clas_id="+clasId+" ORDER BY sn", null);
        int i = 0;
        while (cs.moveToNext())
        {
        	final int password = cs.getInt(3);
        	final int fieldType = cs.getInt(4);
        	final int sn = cs.getInt(2);
        	
        	TableRow tr = new TableRow(this);
            textList.add(new TextView(this, null, android.R.attr.textAppearanceMedium));
            editList.add(new EditText(this));
            passwordList.add(password>0);
            snList.add(sn);
            fieldTypeList.add(fieldType);

			tr.setLayoutParams(textLayout);
			tr.setPadding(2, 2, 2, 2);
        	
        	textList.get(i).setPadding(2, 2, 2, 2);
        	// The view id is set to field_id, which is how the rest of this screen finds the field
        	// in SQL.
        	textList.get(i).setId(cs.getInt(0));
        	textList.get(i).setText(cs.getString(1));
        	textList.get(i).setLayoutParams(textLayout);
        	textList.get(i).setLayoutParams(textLayout);
        	// The first row is shown in yellow and every other row in white.
        	if(i>0)textList.get(i).setTextColor(getResources().getColor(R.drawable.White));
        	else textList.get(i).setTextColor(getResources().getColor(R.drawable.Yellow));
        	textList.get(i).setOnTouchListener(totl);
        	
        	// The preview shows a sample string for the field's type; an unknown type leaves it
        	// empty.
        	switch(fieldType){
        	case Msg.I_FIELDTYPE_GENERAL:
        		editList.get(i).setText(R.string.text_08);
        		break;
        	case Msg.I_FIELDTYPE_PHONE:
        		editList.get(i).setText(R.string.text_75);
        		break;
        	case Msg.I_FIELDTYPE_WEBSUBJECT:
        		editList.get(i).setText(R.string.text_97);
        		break;
        	case Msg.I_FIELDTYPE_WEBURL:
        		editList.get(i).setText(R.string.text_98);
        		break;
        	}

			editList.get(i).setBackgroundResource(R.drawable.apptheme_edit_text_holo_dark_style);
		    editList.get(i).setOnTouchListener(totl);
		    editList.get(i).setFocusable(false);
		    editList.get(i).setFocusableInTouchMode(false);
		    editList.get(i).setTextColor(getResources().getColor(R.drawable.Gray11));
			if(password==0){
				editList.get(i).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
			} else {
				editList.get(i).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
        	
            tl_field.addView(tr);
            tr.addView(textList.get(i));
            tr.addView(editList.get(i));

            // Invisible third cell that holds one space.
            TextView tv_temp = new TextView(this);
            tv_temp.setText(" ");
            tv_temp.setVisibility(View.INVISIBLE);
            tr.addView(tv_temp);
            
            i++;
        }
        cs.close();
	}
	
	private void setFieldButton(boolean status){
		// The first row can't be removed, so the remove button stays hidden while it is selected.
		setButtonStatus(ibtn_remove, status&&tv_currentField!=textList.get(0));
		setButtonStatus(ibtn_edit, status);
		setButtonStatus(ibtn_up, status);
		setButtonStatus(ibtn_down, status);
		setButtonStatus(ibtn_encrypted, status);
	}
}
