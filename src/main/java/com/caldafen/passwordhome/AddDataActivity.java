package com.caldafen.passwordhome;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Views, adds or edits one item (a subject row and one contents row per field of its clas).
 * The load mode comes from app.getAddDataActivity_loadMode(); the outcome goes back through
 * app.setListDataActivity_dataTrans/dataFlag and the result extras read by the five callers.
 */
public class AddDataActivity extends MyActionBarActivity {
	private static final int REQUEST_TAG = 1;
	private MyApplication app;
	private SQLiteDatabase db;
	private int loadMode;
	private int clasId;
	private int contentId;
	private boolean hasFixedTag;
	private int fixedTagId;
	private boolean isFromTag;
	private boolean isFavorite;
	private int oriTagId;
	private int savedTagId;
	private int tagId;
	private int dataTrans = 0;
	private int dataFlag = 0;
	private int sameTagIds = 0;
	private boolean isDeleted = false;
	private Calendar validDate = Calendar.getInstance();
	private Calendar expireDate = Calendar.getInstance();
	private ActionBar actionBar;
	private TableLayout tl_field;
	private ImageView iv_expire;
	private TextView tv_expire;
	private LinearLayout ll_dates;
	private LinearLayout ll_buttons;
	private Button btn_tag;
	private Button btn_validDate;
	private Button btn_expireDate;
	private Button btn_ok;
	private Button btn_cancel;
	private ArrayList<Field> fieldList = new ArrayList<Field>();
	private boolean hasPassword = false;

	private static class Field {
		int id;
		String nm;
		int type;
		boolean password;
		boolean hasRow;
		String undecrypted;
		EditText et;
		Button btn_generator;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_data);

		app = (MyApplication)getApplication();

		Intent intent = getIntent();
		clasId = intent.getIntExtra("clasId", 0);
		contentId = intent.getIntExtra("contentId", 0);
		// 0 is a real value here (the untagged list), so presence is tested separately.
		hasFixedTag = intent.hasExtra("fixedTagId");
		fixedTagId = Math.max(intent.getIntExtra("fixedTagId", 0), 0);
		isFromTag = intent.getBooleanExtra("isFromTag", false);
		isFavorite = intent.getIntExtra("favorite", 0) == 1;
		loadMode = app.getAddDataActivity_loadMode();
		if (contentId == 0) loadMode = Msg.I_LOADMODE_ADDNEW;

		app.setListDataActivity_dataTrans(0);
		app.setListDataActivity_dataFlag(0);
		app.setAddDataActivity_isTextModified(false);

		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		tl_field = (TableLayout)findViewById(R.id.tl_adddata_field);
		iv_expire = (ImageView)findViewById(R.id.iv_adddata_expire);
		tv_expire = (TextView)findViewById(R.id.tv_adddata_expire);
		ll_dates = (LinearLayout)findViewById(R.id.ll_adddata_dates);
		ll_buttons = (LinearLayout)findViewById(R.id.ll_adddata_buttons);
		btn_tag = (Button)findViewById(R.id.btn_adddata_tag);
		btn_validDate = (Button)findViewById(R.id.btn_adddata_validdate);
		btn_expireDate = (Button)findViewById(R.id.btn_adddata_expiredate);
		btn_ok = (Button)findViewById(R.id.btn_adddata_ok);
		btn_cancel = (Button)findViewById(R.id.btn_adddata_cancel);

		btn_cancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				onBackPressed();
			}
		});

		db = SQLite.getDB(this);
		if (db == null) {
			findViewById(R.id.sv_adddata_field).setVisibility(View.GONE);
			btn_ok.setVisibility(View.GONE);
			Toast.makeText(this, R.string.msg_124, Toast.LENGTH_LONG).show();
			setModeTitle();
			return;
		}
		if (!loadData()) {
			Toast.makeText(this, R.string.adddata_msg_notfound, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		btn_ok.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				save();
			}
		});
		btn_tag.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				startActivityForResult(new Intent(AddDataActivity.this, TagSelectorActivity.class).putExtra("tagId", tagId), REQUEST_TAG);
			}
		});
		iv_expire.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				app.setAddDataActivity_isExpire(!app.getAddDataActivity_isExpire());
				app.setAddDataActivity_isTextModified(true);
				showExpire();
			}
		});
		tv_expire.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				iv_expire.performClick();
			}
		});
		btn_validDate.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				pickDate(validDate, btn_validDate);
			}
		});
		btn_expireDate.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				pickDate(expireDate, btn_expireDate);
			}
		});

		showTag();
		showExpire();
		btn_validDate.setText(Msg.getCalendarDateString(this, validDate));
		btn_expireDate.setText(Msg.getCalendarDateString(this, expireDate));
		applyMode();
		for (Field f : fieldList) f.et.addTextChangedListener(textWatcher);
	}

	/**
	 * Reads the clas, the subject row (existing items) and the field values. Returns false when
	 * the clas or the item no longer exists.
	 */
	private boolean loadData() {
		String[] clasArg = new String[]{String.valueOf(clasId)};
		Cursor cs = db.rawQuery("SELECT clas_nm,icon FROM clas WHERE clas_id=?", clasArg);
		if (!cs.moveToFirst()) {
			cs.close();
			return false;
		}
		((TextView)findViewById(R.id.tv_adddata_clasnm)).setText(cs.getString(0));
		((ImageView)findViewById(R.id.iv_adddata_icon)).setImageResource(ImageAdapter.getImageID(cs.getInt(1)));
		cs.close();

		boolean isExpire = false;
		String valid = null;
		String expire = null;
		if (contentId > 0) {
			cs = db.rawQuery("SELECT isexpire,valid_date,expire_date,IFNULL(tag_id,0) FROM subject WHERE clas_id=? AND content_id=?",
					new String[]{String.valueOf(clasId), String.valueOf(contentId)});
			if (!cs.moveToFirst()) {
				cs.close();
				return false;
			}
			isExpire = cs.getInt(0) > 0;
			valid = cs.getString(1);
			expire = cs.getString(2);
			tagId = cs.getInt(3);
			cs.close();
			db.execSQL("UPDATE subject SET history=? WHERE clas_id=? AND content_id=?",
					new Object[]{now(Msg.S_HISTORY_FORMAT), clasId, contentId});
		} else {
			tagId = hasFixedTag ? fixedTagId : 0;
		}
		oriTagId = tagId;
		savedTagId = tagId;
		app.setAddDataActivity_isExpire(isExpire);
		expireDate.add(Calendar.MONTH, 6);
		setCalendar(validDate, valid);
		setCalendar(expireDate, expire);

		cs = db.rawQuery("SELECT clas_field.field_id,clas_field.field_nm,clas_field.field_type,clas_field.password,contents.datavalue"
				+" FROM clas_field LEFT JOIN contents ON contents.clas_id=clas_field.clas_id AND contents.field_id=clas_field.field_id AND contents.content_id=?"
				+" WHERE clas_field.clas_id=? ORDER BY clas_field.sn",
				new String[]{String.valueOf(contentId), String.valueOf(clasId)});
		while (cs.moveToNext()) {
			Field f = new Field();
			f.id = cs.getInt(0);
			f.nm = cs.getString(1);
			f.type = cs.getInt(2);
			f.password = cs.getInt(3) == 1;
			f.hasRow = !cs.isNull(4);
			String value = f.hasRow ? cs.getString(4) : "";
			if (f.password && f.hasRow) {
				try {
					value = AESEncryptor.decrypt(value);
				} catch (Exception e) {
					// Kept as stored; an empty box on save writes it back unchanged.
					f.undecrypted = value;
					value = "";
				}
			}
			addFieldRow(f, value);
			fieldList.add(f);
			if (f.password) hasPassword = true;
		}
		cs.close();
		return true;
	}

	private void addFieldRow(final Field f, String value) {
		TableRow tr = new TableRow(this);
		tr.setPadding(2, 2, 2, 2);

		ImageView iv = new ImageView(this);
		int image = Msg.getFieldTypeImage(f.type);
		if (image != -1) iv.setImageResource(image);
		iv.setLayoutParams(newCell());
		tr.addView(iv);

		TextView tv = new TextView(this, null, android.R.attr.textAppearanceMedium);
		tv.setText(f.nm);
		tv.setLayoutParams(newCell());
		tr.addView(tv);

		f.et = new EditText(this);
		f.et.setLayoutParams(newCell());
		if (f.password) {
			f.et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Msg.I_PASSWORD_LENGTH)});
			f.et.setInputType(passwordInputType(app.getAddDataActivity_lock()));
			if (f.undecrypted != null) f.et.setHint(R.string.adddata_hint_undecrypted);
		} else {
			f.et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Msg.I_TEXT_LENGTH)});
			switch (f.type) {
			case Msg.I_FIELDTYPE_PHONE:
				f.et.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case Msg.I_FIELDTYPE_WEBURL:
				f.et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				break;
			default:
				f.et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				break;
			}
		}
		f.et.setText(value);
		OnClickListener open = new OnClickListener(){
			public void onClick(View v) {
				openField(f);
			}
		};
		f.et.setOnClickListener(open);
		iv.setOnClickListener(open);
		tr.addView(f.et);

		if (f.password) {
			f.btn_generator = new Button(this);
			f.btn_generator.setText(R.string.adddata_generate);
			f.btn_generator.setLayoutParams(newCell());
			f.btn_generator.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					f.et.setText(AESEncryptor.getPassword(app));
				}
			});
			tr.addView(f.btn_generator);
		}
		tl_field.addView(tr);
	}

	private TableRow.LayoutParams newCell() {
		TableRow.LayoutParams cell = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		cell.setMargins(2, 0, 2, 0);
		cell.gravity = Gravity.CENTER_VERTICAL;
		return cell;
	}

	/**
	 * In view mode a phone field dials and a web-address field opens the browser.
	 */
	private void openField(Field f) {
		if (loadMode != Msg.I_LOADMODE_VIEW || f.password) return;
		String value = f.et.getText().toString().trim();
		if (value.equals("")) return;
		Intent intent;
		if (f.type == Msg.I_FIELDTYPE_PHONE) {
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(value)));
		} else if (f.type == Msg.I_FIELDTYPE_WEBURL) {
			if (!value.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) value = "http://" + value;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
		} else {
			return;
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.adddata_msg_noapp, Toast.LENGTH_SHORT).show();
		}
	}

	private int passwordInputType(boolean isLock) {
		return InputType.TYPE_CLASS_TEXT | (isLock ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	}

	private void setModeTitle() {
		switch (loadMode) {
		case Msg.I_LOADMODE_ADDNEW:
			actionBar.setTitle(R.string.adddata_title_new);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable._ActionBarStyle_Background_New));
			break;
		case Msg.I_LOADMODE_EDIT:
			actionBar.setTitle(R.string.adddata_title_edit);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable._ActionBarStyle_Background_Edit));
			break;
		default:
			actionBar.setTitle(R.string.adddata_title_view);
			break;
		}
	}

	/**
	 * Makes the form read-only in view mode and editable otherwise.
	 */
	private void applyMode() {
		setModeTitle();
		boolean editable = loadMode != Msg.I_LOADMODE_VIEW;
		for (Field f : fieldList) {
			f.et.setFocusable(editable);
			f.et.setFocusableInTouchMode(editable);
			f.et.setCursorVisible(editable);
			if (f.btn_generator != null)
				f.btn_generator.setVisibility(editable && app.getIsPWDGenerator() ? View.VISIBLE : View.GONE);
		}
		btn_tag.setEnabled(editable);
		iv_expire.setEnabled(editable);
		tv_expire.setEnabled(editable);
		btn_validDate.setEnabled(editable);
		btn_expireDate.setEnabled(editable);
		ll_buttons.setVisibility(editable ? View.VISIBLE : View.GONE);
		supportInvalidateOptionsMenu();
	}

	private void showExpire() {
		boolean isExpire = app.getAddDataActivity_isExpire();
		iv_expire.setImageResource(isExpire ? R.drawable.ic_checka_on : R.drawable.ic_checka_off);
		ll_dates.setVisibility(isExpire ? View.VISIBLE : View.GONE);
	}

	private void showTag() {
		String tagNm = null;
		if (tagId > 0) {
			Cursor cs = db.rawQuery("SELECT tag_nm FROM tag WHERE tag_id=?", new String[]{String.valueOf(tagId)});
			if (cs.moveToFirst()) tagNm = cs.getString(0);
			cs.close();
		}
		if (tagNm == null) tagNm = getString(R.string.text_82);
		btn_tag.setText(tagNm);
	}

	private void pickDate(final Calendar cal, final Button btn) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				cal.set(year, month, day);
				btn.setText(Msg.getCalendarDateString(AddDataActivity.this, cal));
				app.setAddDataActivity_isTextModified(true);
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void setCalendar(Calendar cal, String value) {
		if (value == null) return;
		try {
			cal.setTime(new SimpleDateFormat(Msg.S_DATE_FORMAT, Locale.US).parse(value));
		} catch (ParseException e) {
		}
	}

	private String format(Calendar cal) {
		return new SimpleDateFormat(Msg.S_DATE_FORMAT, Locale.US).format(cal.getTime());
	}

	private String now(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	private int queryInt(String sql, Object... args) {
		String[] s = new String[args.length];
		for (int i = 0; i < args.length; i++) s[i] = String.valueOf(args[i]);
		Cursor cs = db.rawQuery(sql, s);
		cs.moveToFirst();
		int i = cs.getInt(0);
		cs.close();
		return i;
	}

	private void save() {
		btn_ok.setEnabled(false);
		String[] values = new String[fieldList.size()];
		try {
			for (int i = 0; i < values.length; i++) {
				Field f = fieldList.get(i);
				String value = f.et.getText().toString();
				if (f.password) {
					if (f.undecrypted != null && value.equals("")) {
						value = f.undecrypted;
					} else {
						if (value.length() > Msg.I_PASSWORD_LENGTH) value = value.substring(0, Msg.I_PASSWORD_LENGTH);
						value = AESEncryptor.encrypt(value);
					}
				}
				values[i] = value;
			}
		} catch (Exception e) {
			Msg.popFeedback(this, e.getMessage());
			btn_ok.setEnabled(true);
			return;
		}

		int isExpire = app.getAddDataActivity_isExpire() ? 1 : 0;
		String history = now(Msg.S_HISTORY_FORMAT);
		boolean isAdd = loadMode == Msg.I_LOADMODE_ADDNEW;
		db.beginTransaction();
		try {
			if (isAdd) {
				contentId = queryInt("SELECT MAX(IFNULL((SELECT MAX(content_id) FROM subject WHERE clas_id=?),0),"
						+"IFNULL((SELECT MAX(content_id) FROM contents WHERE clas_id=?),0))+1", clasId, clasId);
				int sn = queryInt("SELECT IFNULL(MAX(sn),0)+1 FROM subject WHERE clas_id=?", clasId);
				int tsn = queryInt("SELECT IFNULL(MAX(tsn),0)+1 FROM subject WHERE IFNULL(tag_id,0)=CAST(? AS INTEGER)", tagId);
				int fsn = isFavorite ? queryInt("SELECT IFNULL(MAX(fsn),0)+1 FROM subject WHERE favorite=?", 1) : 0;
				db.execSQL("INSERT INTO subject(clas_id,content_id,sn,isexpire,valid_date,expire_date,clicks,fsn,favorite,tag_id,tsn,subject_type,history)"
						+" VALUES(?,?,?,?,?,?,0,?,?,?,?,0,?)",
						new Object[]{clasId, contentId, sn, isExpire, format(validDate), format(expireDate),
						fsn, isFavorite ? 1 : 0, tagId, tsn, history});
			} else {
				db.execSQL("UPDATE subject SET isexpire=?,valid_date=?,expire_date=?,history=? WHERE clas_id=? AND content_id=?",
						new Object[]{isExpire, format(validDate), format(expireDate), history, clasId, contentId});
				if (tagId != savedTagId) {
					db.execSQL("UPDATE subject SET tag_id=?,tsn=(SELECT IFNULL(MAX(tsn),0)+1 FROM subject WHERE IFNULL(tag_id,0)=?)"
							+" WHERE clas_id=? AND content_id=?", new Object[]{tagId, tagId, clasId, contentId});
				}
			}
			for (int i = 0; i < values.length; i++) {
				Field f = fieldList.get(i);
				if (f.hasRow) {
					db.execSQL("UPDATE contents SET datavalue=? WHERE clas_id=? AND field_id=? AND content_id=?",
							new Object[]{values[i], clasId, f.id, contentId});
				} else {
					db.execSQL("INSERT INTO contents(clas_id,field_id,content_id,datavalue) VALUES(?,?,?,?)",
							new Object[]{clasId, f.id, contentId, values[i]});
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (isAdd) contentId = 0;
			Msg.popFeedback(this, e.getMessage());
			btn_ok.setEnabled(true);
			return;
		} finally {
			db.endTransaction();
		}

		savedTagId = tagId;
		dataTrans++;
		if (isAdd) {
			dataFlag |= Msg.I_ADD_FLAG;
			if (hasFixedTag && tagId == fixedTagId) sameTagIds++;
			app.setMainActivity_dataInflations(app.getMainActivity_dataInflations() + 1);
			// The new item is not the one the caller's EDIT/DELETE bits refer to.
			contentId = 0;
		} else {
			dataFlag |= Msg.I_EDIT_FLAG;
		}
		app.isDBTrans = true;
		app.setAddDataActivity_isTextModified(false);
		finish();
	}

	private void delete() {
		Msg.popRun(this, R.string.msg_23, new Runnable() {public void run() {
			Object[] args = new Object[]{clasId, contentId};
			db.execSQL("DELETE FROM contents WHERE clas_id=? AND content_id=?", args);
			db.execSQL("DELETE FROM subject WHERE clas_id=? AND content_id=?", args);
			db.execSQL("UPDATE SQLITE_SEQUENCE SET seq=(SELECT MAX(doc_id) FROM contents) WHERE name='contents'");
			app.setMainActivity_dataInflations(app.getMainActivity_dataInflations() - 1);
			app.isDBTrans = true;
			dataTrans++;
			dataFlag |= Msg.I_DELETE_FLAG;
			isDeleted = true;
			app.setAddDataActivity_isTextModified(false);
			finish();
		}});
	}

	/**
	 * Switching the input type re-sets the text, which would fire the TextWatcher, so the
	 * modified flag is kept around the change (as SetPWDActivity does).
	 */
	private void setLock(boolean isLock) {
		boolean isModified = app.getAddDataActivity_isTextModified();
		for (Field f : fieldList) {
			if (f.password) f.et.setInputType(passwordInputType(isLock));
		}
		app.setAddDataActivity_lock(isLock);
		app.setAddDataActivity_isTextModified(isModified);
		applyMode();
	}

	private void showNotification() {
		StringBuilder sb = new StringBuilder();
		boolean isLock = app.getAddDataActivity_lock();
		for (Field f : fieldList) {
			if (sb.length() > 0) sb.append("\n");
			sb.append(f.nm).append(": ");
			if (f.password && isLock) sb.append(getString(R.string.text_18));
			else sb.append(f.et.getText().toString());
		}
		Msg.showItemNotification(app, R.drawable.ic_key_48, sb.toString());
		Toast.makeText(this, R.string.adddata_msg_notified, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_TAG:
			if (resultCode == RESULT_OK && data != null) {
				int newTagId = data.getIntExtra("tagId", tagId);
				if (newTagId != tagId) {
					tagId = newTagId;
					showTag();
					app.setAddDataActivity_isTextModified(true);
				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_data, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean hasData = db != null && !fieldList.isEmpty();
		boolean isLock = app.getAddDataActivity_lock();
		menu.findItem(R.id.action_adddata_edit).setVisible(hasData && loadMode == Msg.I_LOADMODE_VIEW);
		menu.findItem(R.id.action_adddata_delete).setVisible(hasData && contentId > 0 && !isDeleted);
		menu.findItem(R.id.action_adddata_showpassword).setVisible(hasPassword && isLock);
		menu.findItem(R.id.action_adddata_hidepassword).setVisible(hasPassword && !isLock);
		menu.findItem(R.id.action_adddata_notify).setVisible(hasData);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = true;
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.action_back:
			onBackPressed();
			break;
		case R.id.action_adddata_edit:
			loadMode = Msg.I_LOADMODE_EDIT;
			applyMode();
			break;
		case R.id.action_adddata_delete:
			delete();
			break;
		case R.id.action_adddata_showpassword:
			setLock(false);
			break;
		case R.id.action_adddata_hidepassword:
			setLock(true);
			break;
		case R.id.action_adddata_notify:
			showNotification();
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
			break;
		}
		return rtn;
	}

	@Override
	public void onBackPressed() {
		if (app.getAddDataActivity_isTextModified()) Msg.popRun(this, R.string.msg_05,
				new Runnable() {public void run() {
					finish();
				}});
		else finish();
	}

	/**
	 * Every exit reports through here. From a tag list (isFromTag), an item whose tag no longer
	 * is that list's tag is reported as left it: DELETE bit, isTagChanged and the new tagId.
	 */
	@Override
	public void finish() {
		boolean isTagChanged = !isDeleted && isFromTag && contentId > 0
				&& oriTagId == fixedTagId && savedTagId != fixedTagId;
		int flag = dataFlag;
		if (isTagChanged) flag |= Msg.I_DELETE_FLAG;
		app.setListDataActivity_dataTrans(dataTrans);
		app.setListDataActivity_dataFlag(dataTrans > 0 ? flag : 0);
		setResult(RESULT_OK, getIntent().putExtra("clasId", clasId)
				.putExtra("newTagId", savedTagId)
				.putExtra("sameTagIds", sameTagIds)
				.putExtra("isTagChanged", isTagChanged)
				.putExtra("tagId", savedTagId));
		app.setAddDataActivity_isTextModified(false);
		super.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (app == null || !app.getIsAppRun()) {
			finish();
		}
	}

	private TextWatcher textWatcher = new TextWatcher(){
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			app.setAddDataActivity_isTextModified(true);
		}
	};
}
