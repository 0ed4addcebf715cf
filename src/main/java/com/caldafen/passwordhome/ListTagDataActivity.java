/*
 * Lists the entries filed under one tag from a SQLite database as a paged, scrollable list, with
 * actions to view, add, edit, delete, favorite, retag, reorder and reset click counts. A
 * background thread started by bootListTagData reads pages of rows ordered by subject.tsn after
 * the last loaded one; the scroll listener asks for more pages by raising loadTimes and
 * displayTimes together, and each row map is posted to Msg.mHandler before the adapter is
 * refreshed. Each row map keeps "sn" (its tsn in the database) and "asn" (its 1-based position),
 * and the move and remove helpers update both, together with the endPosition/endSN paging cursor,
 * to match the SQL they run. Edits happen in AddDataActivity (request 0), TagSelectorActivity (1)
 * and ClasSelectorActivity (2), and their results come back through onActivityResult and flags on
 * MyApplication, then go on to MainActivity's tag and class counts and its favorite fragment.
 */
package com.caldafen.passwordhome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ListTagDataActivity extends MyActionBarActivity implements SearchFragment.OnFragmentInteractionListener {
	private MyApplication app;
	private FragmentManager fragmentManager;
	private SearchFragment searchFragment;

	private ActionBar actionBar;

	/**
	 * Backing list of the SimpleAdapter, one map per loaded row using the twelve keys bound in
	 * onCreate; the loader adds rows only through Msg.mHandler posts, and other changes happen in
	 * UI callbacks.
	 */
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Index of the row last clicked or long-pressed; the move, delete, favorite, retag and reset
	 * actions all work on the row at this index.
	 */
	private int currentPosition;
	private int currentContentId = 0;
	private MenuItem mi_reorder, mi_additem;
	private SimpleAdapter adapter;
	private SQLiteDatabase db;
	private ListView lv_data;
	private TableRow tr_msg;
	private String tagSQL;

	/**
	 * Set while a click or a dialog is being set up, so a second tap arriving in that time returns
	 * at once.
	 */
	private boolean clickFrozen = false;
	private boolean isPassword, sqlResult, isCurrentFavorite;

	/**
	 * tagId comes from the launching intent, and 0 means entries with no tag; clasId is the class
	 * of the current row, or the class picked for a new entry.
	 */
	private int tagId, clasId;

	/**
	 * endPosition is the index of the last loaded row (-1 when nothing is loaded) and endSN is its
	 * tsn; the next page query asks for tsn greater than endSN.
	 */
	private int endPosition = -1;
	private int endSN = 0;
	/**
	 * Set when a page comes back short, when loading fails, or from endThread; it ends the loader
	 * thread's outer loop.
	 */
	private volatile boolean isLoadCompleted = false;
	private Thread loadThread;
	/**
	 * loadTimes counts pages asked for and not yet fetched; displayTimes counts pages whose
	 * adapter refresh has not yet run on the handler. The loader fetches only while the two are
	 * equal, so a page waits until the previous page's refresh has run.
	 */
	private volatile int loadTimes = 0, displayTimes = 0;
	private TextView tv_footerMsg;

	/**
	 * Dates are stored in the database as yyyyMMdd text; dbToLocale turns them into the device's
	 * date format using these two shared objects.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private Calendar calendar = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_tag_data);

		app = (MyApplication)getApplication();
		app.listTagDataActivity = this;

		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_23);

		fragmentManager = getSupportFragmentManager();
		searchFragment = (SearchFragment) fragmentManager.findFragmentById(R.id.frg_main_search);

		// When no database is available, nothing below is set up: no adapter, listeners or loader,
		// and the menu actions check db before they run.
		db = SQLite.getDB(this);

		if(db == null)
			Toast.makeText(this, R.string.msg_124, Toast.LENGTH_LONG).show();
		else
		{
			tagId = getIntent().getIntExtra("tagId", 0);

			TextView tv_tagNm = (TextView)findViewById(R.id.tv_listtagdata_tagnm);
			tv_tagNm.setText(getIntent().getStringExtra("tagNm"));

			// Row filter used by every page query; a tagId of 0 selects entries whose tag_id is 0
			// or NULL.
			if(tagId > 0)
				tagSQL = "subject.tag_id=" + tagId;
			else
				tagSQL = "(subject.tag_id=0 OR subject.tag_id IS NULL)";

			tr_msg = (TableRow)findViewById(R.id.tr_listtagdata_msg);
			lv_data = (ListView)findViewById(R.id.lv_listtagdata_data);

			// The footer takes up one extra list position after the data rows, which is why the
			// click handlers treat position == dataList.size() as the footer.
			LayoutInflater footerInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View footerView = footerInflater.inflate(R.layout.layout_footer, null, false);
			tv_footerMsg = (TextView)footerView.findViewById(R.id.tv_layoutfooter_msg);
			lv_data.addFooterView(footerView);

			// Binds each of the twelve map keys, in order, to the TextView with the same index in
			// the id array.
			adapter = new SimpleAdapter(this, dataList, R.layout.list_tagdata,
					new String[] {"clas_id", "content_id", "datavalue", "clicks", "sn", "asn", "valid_date", "expire_date", "clas_nm", "password", "favorite", "fsn"},
					new int[] {R.id.tv_listtagdata_clasid, R.id.tv_listtagdata_contentid, R.id.tv_listtagdata_nm, R.id.tv_listtagdata_clicks, R.id.tv_listtagdata_sn, R.id.tv_listtagdata_asn,
							R.id.tv_listtagdata_validdate, R.id.tv_listtagdata_expiredate, R.id.tv_listtagdata_clasnm, R.id.tv_listtagdata_password, R.id.tv_listtagdata_favorite, R.id.tv_listtagdata_fsn});
			// Replaces SimpleAdapter's own binding; it always returns true, so every view is set
			// here.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					Calendar thisDay;
					switch(view.getId())
					{
					// "--" marks an entry without expiry and is shown as it is; other values are
					// in the locale format that dbToLocale produced, so they are parsed back with
					// the same DateFormat, and a date earlier than now is shown in an orange-red
					// colour.
					case R.id.tv_listtagdata_expiredate:
						if(data.toString().equals("--"))
							((TextView)view).setText(String.valueOf(data));
						else
						{
							try
							{
								thisDay = Calendar.getInstance();
								thisDay.setTime(DateFormat.getDateFormat(ListTagDataActivity.this).parse(data.toString()));
								if(thisDay.before(Calendar.getInstance()))
									((TextView)view).setText(Html.fromHtml("<font color='#FF4500'>" + data.toString() + "</font>"));
								else
									((TextView)view).setText(String.valueOf(data));
							}
							catch(ParseException e)
							{
								Msg.popFeedback(ListTagDataActivity.this, e.getMessage());
							}
						}
						break;

					// The favorite view always shows the same msg_998 text, and only its colour
					// shows the state: gray for 0, red for any other value or null.
					case R.id.tv_listtagdata_favorite:
						((TextView)view).setText(R.string.msg_998);
						if(data != null && Integer.parseInt(data.toString()) == 0)
							((TextView)view).setTextColor(ListTagDataActivity.this.getResources().getColor(R.drawable.Gray81));
						else
							((TextView)view).setTextColor(ListTagDataActivity.this.getResources().getColor(R.drawable.Red));
						break;

					default:
						((TextView)view).setText(String.valueOf(data));
						break;
					}

					return true;
				}
			});

			lv_data.setAdapter(adapter);

			lv_data.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				// Before loading is complete, and within the Msg.I_LOAD_MAXTIMES limit of pending
				// requests, another page is requested once the last visible position plus
				// Msg.I_LOAD_PADDING reaches the item count (which includes the footer).
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// Load the next page when the list nears its end
					if(!isLoadCompleted && loadTimes < Msg.I_LOAD_MAXTIMES && firstVisibleItem + visibleItemCount + Msg.I_LOAD_PADDING >= totalItemCount)
					{
						// Both counters go up together under the activity lock, matching the
						// loader's decrement of loadTimes under the same lock.
						synchronized (ListTagDataActivity.this) { displayTimes++; loadTimes++; }
					}

					// The footer text is only refreshed when the final position, the footer, is on
					// screen.
					if(firstVisibleItem + visibleItemCount == totalItemCount)
						footerMsg(isLoadCompleted);
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});

			// Starts the loader thread; it fetches nothing until loadTimes is raised, either by
			// the scroll listener or by reListTagData and actvateBootListTagData.
			bootListTagData();

			// Long-press on the footer yields no menu; on a row, clasId and currentPosition are
			// stored for onContextItemSelected, whose cases match the item ids 2 to 13 added here.
			lv_data.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					int favoriteTitleId;

					currentPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
					if(currentPosition == dataList.size())
						return;
					clasId = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(currentPosition)).get("clas_id").toString());

					// The first item reads as add-to-favorites or remove-from-favorites, depending
					// on the row's current favorite value.
					favoriteTitleId = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(currentPosition)).get("favorite").toString()) == 0 ? R.string.contextmenu_30 : R.string.contextmenu_31;

					menu.setHeaderTitle(R.string.contextmenu_20);
					menu.add(0, 2, 0, favoriteTitleId);
					menu.add(0, 3, 1, R.string.contextmenu_40);
					menu.add(0, 4, 2, R.string.contextmenu_21);
					menu.add(0, 5, 3, R.string.contextmenu_22);
					menu.add(0, 6, 4, R.string.contextmenu_23);
					menu.add(0, 7, 5, R.string.contextmenu_41);
					menu.add(0, 8, 6, R.string.contextmenu_24);
					menu.add(0, 9, 7, R.string.contextmenu_25);
					menu.add(0, 10, 8, R.string.contextmenu_26);
					menu.add(0, 11, 9, R.string.contextmenu_27);
					menu.add(0, 12, 10, R.string.contextmenu_28);
					menu.add(0, 13, 11, R.string.contextmenu_29);
				}
			});

			// Opening a row first counts the click in the row map, in the favorite fragment when
			// the row is a favorite, and in subject.clicks, then opens the entry in view mode.
			lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(clickFrozen || position == dataList.size())
						return;

					clickFrozen = true;

					// The ids and flags are kept in fields because editData, onActivityResult and
					// the favorite updates read them after this call returns.
					currentContentId = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(position)).get("content_id").toString());
					currentPosition = position;
					clasId = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(position)).get("clas_id").toString());
					isPassword = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(position)).get("password").toString()) > 0;
					isCurrentFavorite = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(position)).get("favorite").toString()) == 1;
					((HashMap<String, Object>)adapter.getItem(position)).put("clicks", Integer.parseInt(((HashMap<String, Object>)adapter.getItem(position)).get("clicks").toString()) + 1);
					adapter.notifyDataSetChanged();

					if(isCurrentFavorite && app.mainActivity != null)
					{
						FavoriteFragment favoriteFragment = (FavoriteFragment)app.mainActivity.getPagerFragment(2);
						if(favoriteFragment != null)
							favoriteFragment.increaseHits(clasId, currentContentId);
					}

					db.execSQL("UPDATE subject SET clicks=clicks+1 WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
					editData(clasId, currentContentId, Msg.I_LOADMODE_VIEW);

					clickFrozen = false;
				}
			});
		}
	}

	/**
	 * Reorder dialog: an optional count of leading rows to keep in place and an
	 * ascending/descending choice, then a rewrite of tsn for the rest of the tag sorted by each
	 * entry's first field value.
	 */
	public void reorder()
	{
		if(clickFrozen)
			return;
		else if(dataList.size() == 0)
		{
			Toast.makeText(this, R.string.text_87, Toast.LENGTH_SHORT).show();
			return;
		}

		clickFrozen = true;

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.reorder, (ViewGroup)findViewById(R.id.ll_reorder));
		final EditText et = (EditText)layout.findViewById(R.id.et_reorder_top);
		final RadioButton rb02 = (RadioButton)layout.findViewById(R.id.rd_reorder_02);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The empty button listeners make the buttons exist; after show(), the positive button's
		// own click listener is replaced, so a click no longer goes through AlertDialog's default
		// handler, which dismisses the dialog.
		builder.setTitle(R.string.text_89).setIcon(android.R.drawable.ic_dialog_info)
		.setCancelable(false).setView(layout)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { }
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { }
		});

		AlertDialog dialog = builder.create();
		dialog.show();

		Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// DialogButtonListener receives the database work and the list refresh as two runnables;
		// sqlResult carries the outcome of the first to the second.
		theButton.setOnClickListener(new DialogButtonListener(this, dialog, et,
				new Runnable()
		{
			public void run()
			{
				String etText = et.getText().toString().trim(), orderBy = "ASC;", orderSign = "<", whereSQL;
				int topCount = 0, tsn = 1;
				Cursor cs;

				if(!etText.equals(""))
					topCount = Integer.parseInt(etText);

				// With topCount 3 and tsn values 1 to 10, OFFSET 3 returns the fourth row's tsn 4,
				// so rows 1 to 3 stay and rows 4 to 10 are renumbered from 4. With fewer than
				// topCount+1 rows, "tsn<0" matches nothing. With no count, every row with a
				// positive tsn is renumbered from 1.
				if(topCount > 0)
				{
					cs = db.rawQuery("SELECT tsn FROM subject WHERE tag_id=" + tagId + " ORDER BY tsn ASC LIMIT 1 OFFSET " + topCount, null);
					if(cs.moveToFirst())
					{
						tsn = cs.getInt(0);
						whereSQL = "tsn>=" + tsn;
					}
					else
						whereSQL = "tsn<0";
					cs.close();
				}
				else
					whereSQL = "tsn>0";

				// For descending order, the comparison counts the rows that sort after each row,
				// so the largest value gets the base number.
				if(rb02.isChecked())
				{
					orderBy = "DESC;";
					orderSign = ">";
				}

				sqlResult = true;
				try
				{
					db.execSQL("PRAGMA foreign_keys=OFF;");
					db.execSQL("BEGIN TRANSACTION;");
					// Every row in the range is rewritten with tsn = (number of rows in the range
					// whose datavalue sorts before it) + tsn, so the range is renumbered from tsn
					// upwards in datavalue order. With values B, A, C, base 4 and ascending order,
					// A gets 4, B 5 and C 6. Equal or empty values are told apart by clas_id and
					// content_id, so every row gets its own number. The value compared is the one
					// in the class's field with clas_field.sn=1.
					db.execSQL("REPLACE INTO subject (clas_id,content_id,sn,isexpire,valid_date,expire_date,clicks,fsn,favorite,tag_id,tsn,subject_type,history) SELECT " +
							"s1.clas_id,s1.content_id,sn,isexpire,valid_date,expire_date,clicks,fsn,favorite,tag_id," +
							"(SELECT COUNT(*) FROM subject LEFT JOIN (SELECT clas_id,field_id FROM clas_field WHERE sn=1) clas_field" +
							" ON subject.clas_id=clas_field.clas_id LEFT JOIN contents ON subject.clas_id=contents.clas_id AND" +
							" subject.content_id=contents.content_id AND clas_field.field_id=contents.field_id WHERE" +
							" subject.tag_id=" + tagId + " AND " + whereSQL + " AND (IFNULL(datavalue,''),subject.clas_id,subject.content_id)" + orderSign + "(IFNULL(t1.datavalue,''),s1.clas_id,s1.content_id))+" + tsn +
							" AS row_number,subject_type,history FROM subject AS s1 LEFT JOIN (SELECT clas_id,field_id FROM clas_field WHERE sn=1) clas_field" +
							" ON s1.clas_id=clas_field.clas_id LEFT JOIN contents AS t1 ON s1.clas_id=t1.clas_id AND" +
							" s1.content_id=t1.content_id AND clas_field.field_id=t1.field_id WHERE s1.tag_id=" +
							tagId + " AND " + whereSQL + " ORDER BY datavalue " + orderBy);
					db.execSQL("COMMIT;");
					db.execSQL("PRAGMA foreign_keys=ON;");
				}
				catch(final Exception e)
				{
					// The error text is shown through Msg.mHandler rather than directly from this
					// runnable.
					Msg.mHandler.post(new Runnable()
					{
						public void run()
						{
							Msg.popFeedback(ListTagDataActivity.this, e.getMessage());
						}
					});

					// The failure may happen before BEGIN ran, so a rollback is issued only when a
					// transaction is open; foreign keys are turned back on in either case.
					if(db.inTransaction())
						db.execSQL("ROLLBACK");
					db.execSQL("PRAGMA foreign_keys=ON;");
					sqlResult = false;
				}
			}
		},
		new Runnable()
		{
			public void run()
			{
				if(sqlResult)
				{
					reListTagData();
					// app.isDBTrans is set after each successful database change in this activity.
					app.isDBTrans = true;
				}
			}
		}));

		// Cleared as soon as the dialog is showing, so the flag only blocks repeat taps while the
		// dialog is built.
		clickFrozen = false;
	}

	/**
	 * Drops every loaded row and resets the paging cursor to its start, then sets both counters to
	 * 1 so the loader fetches the first page straight away. If the previous loader is still alive,
	 * bootListTagData starts no new one, and the running loop picks up the reset state.
	 */
	private void reListTagData()
	{
		dataList.clear();
		adapter.notifyDataSetChanged();
		endPosition = -1;
		endSN = 0;
		displayTimes = 1;
		loadTimes = 1;
		isLoadCompleted = false;
		bootListTagData();
	}

	private void bootListTagData()
	{
		// Only one loader thread runs at a time; a request made while one is alive is served by
		// that thread's loop.
		if(db != null && (loadThread == null || !loadThread.isAlive()))
		{
			loadThread = new Thread(new Runnable()
			{
				public void run()
				{
					// The outer loop keeps polling until a page comes back short or endThread
					// stops it; the inner loop runs while requests are pending.
					while(!isLoadCompleted)
					{
						while(loadTimes > 0)
						{
							// When the counters differ, the previous page's refresh is still
							// waiting on the handler, so this loop spins until it has run.
							if(loadTimes == displayTimes)
							{
								try
								{
									listTagData();
								}
								catch(final Exception e)
								{
									// A failed page ends loading for good, and the error is shown
									// through the handler.
									isLoadCompleted = true;
									Msg.mHandler.post(new Runnable()
									{
										public void run()
										{
											Msg.popAlert(ListTagDataActivity.this, getString(R.string.msg_103), getString(R.string.msg_104) + e.getMessage());
										}
									});
								}

								// loadTimes drops at once, but displayTimes drops only when the
								// posted refresh runs; this gap is what holds the next fetch back.
								// Because the row additions were posted earlier on the same
								// handler, they run before this refresh.
								synchronized (ListTagDataActivity.this) { loadTimes--; }
								Msg.mHandler.post(new Runnable()
								{
									public void run()
									{
										adapter.notifyDataSetChanged();
										displayTimes--;
									}
								});
							}
						}
					}

					// Once loading has finished with no rows, the empty-list message is shown.
					if(dataList.size() == 0)
					{
						Msg.mHandler.post(new Runnable()
						{
							public void run()
							{
								isMsg();
							}
						});
					}
				}
			});
			loadThread.start();
		}
	}

	private void listTagData()
	{
		// The inner query takes the next 40 subject rows of this tag past endSN in tsn order; the
		// joins attach each class's fields and their values, and the condition clas_field.sn=1
		// keeps only the class's first field. This yields one row per entry, carrying its value
		// and password flag.
		Cursor cs = db.rawQuery("SELECT clas_field.password,datavalue,subject.clas_id,subject.content_id,subject.tsn,subject.isexpire,subject.valid_date," +
				"subject.expire_date,subject.clicks,clas_field.field_id,clas.clas_nm,subject.favorite,subject.fsn FROM " +
				"(SELECT clas_id,content_id,tsn,isexpire,valid_date,expire_date,clicks,favorite,fsn " +
				"FROM subject WHERE subject.tsn>" + endSN + " AND " + tagSQL +
				" ORDER BY subject.tsn LIMIT 40) AS subject " +
				"LEFT JOIN clas_field ON subject.clas_id=clas_field.clas_id " +
				"LEFT JOIN contents ON subject.clas_id=contents.clas_id AND " +
				"subject.content_id=contents.content_id AND clas_field.field_id=contents.field_id " +
				"LEFT JOIN clas ON subject.clas_id=clas.clas_id WHERE clas_field.sn=1", null);

		// Placeholder text for entries whose first field has no stored value.
		String newValue = getResources().getString(R.string.text_16);

		while(cs.moveToNext())
		{
			final HashMap<String, Object> map = new HashMap<String, Object>();

			String dataValue;
			// A nonzero password flag on the first field hides the value behind the text_18
			// placeholder.
			if(cs.getInt(0) == 0)
			{
				dataValue = cs.getString(1);
				if(dataValue == null)
					dataValue = newValue;
			}
			else
				dataValue = getResources().getString(R.string.text_18);

			map.put("password", cs.getInt(0));
			map.put("datavalue", dataValue);
			map.put("clas_id", cs.getInt(2));
			map.put("content_id", cs.getInt(3));
			map.put("clicks", cs.getInt(8));
			// endSN follows each row, so after the loop it holds the tsn of the last row fetched,
			// where the next page starts.
			map.put("sn", endSN = cs.getInt(4));
			// endPosition is advanced on the loader thread before the map reaches dataList;
			// starting from -1, the first row gets index 0 and asn 1.
			map.put("asn", ++endPosition+1);
			map.put("clas_nm", cs.getString(10));
			map.put("favorite", cs.getInt(11));
			map.put("fsn", cs.getInt(12));
			// A positive isexpire means the entry has validity dates; otherwise both columns show
			// "--", which the view binder treats as no expiry.
			if(cs.getInt(5) > 0)
			{
				map.put("valid_date", dbToLocale(cs.getString(6)));
				map.put("expire_date", dbToLocale(cs.getString(7)));
			}
			else
			{
				map.put("valid_date", "--");
				map.put("expire_date", "--");
			}

			// The map is added on the handler thread, so dataList changes only there while the
			// adapter may be reading it.
			Msg.mHandler.post(new Runnable()
			{
				public void run()
				{
					dataList.add(map);
				}
			});
		}

		// A page shorter than Msg.I_LOAD_RECORDS means the tag has no more rows, so loading stops.
		if(cs.getCount() == 0 || cs.getCount() < Msg.I_LOAD_RECORDS)
			isLoadCompleted = true;

		cs.close();
	}

	/**
	 * Synchronized because it is called from the loader thread and from the UI thread, and both
	 * share the one SimpleDateFormat and Calendar. A value that does not parse as yyyyMMdd is
	 * reported through Msg.popFeedback and comes back as an empty string.
	 */
	public synchronized String dbToLocale(String dbDate)
	{
		String str;

		try
		{
			calendar.setTime(dateFormat.parse(dbDate));
			str = DateFormat.getDateFormat(this).format(calendar.getTime()).toString();
		}
		catch(ParseException e)
		{
			Msg.popFeedback(this, e.getMessage());
			str = "";
		}

		return str;
	}

	/**
	 * Posts the check, so it runs after any row changes already queued; the old message is removed
	 * first, then the empty-list text is added only if no rows are loaded.
	 */
	private void isMsg()
	{
		Msg.mHandler.post(new Runnable()
		{
			public void run()
			{
				removeMsg();
				if(dataList.size() == 0)
					addMsg();
			}
		});
	}

	private void removeMsg()
	{
		tr_msg.removeAllViews();
	}

	private void addMsg()
	{
		TextView tv_msg = new TextView(this);
		tv_msg.setText(R.string.text_87);
		tv_msg.setTextColor(getResources().getColor(R.drawable.Gray31));
		tr_msg.addView(tv_msg);
	}

	/**
	 * Swaps the current row with the one above it, both in the database and in the list. With the
	 * row above at sn 7 and the current row at sn 9, the current entry gets tsn 7 and the other
	 * entry gets 9; exchangePos then swaps the maps while each position keeps its numbers.
	 */
	public void itemToPrevious()
	{
		if(currentPosition == 0)
			return;

		db.execSQL("UPDATE subject SET tsn=" + ((HashMap<String, Integer>)adapter.getItem(currentPosition-1)).get("sn") + " WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
		db.execSQL("UPDATE subject SET tsn=" + ((HashMap<String, Integer>)adapter.getItem(currentPosition)).get("sn") + " WHERE clas_id=" +
				((HashMap<String, Integer>)adapter.getItem(currentPosition-1)).get("clas_id") + " AND content_id=" +
				((HashMap<String, Integer>)adapter.getItem(currentPosition-1)).get("content_id"));

		exchangePos(currentPosition-1, currentPosition);
		adapter.notifyDataSetChanged();

		app.isDBTrans = true;
	}

	/**
	 * Mirror of itemToPrevious using the row below. adapter.getCount() counts only data rows (the
	 * footer belongs to the ListView), so the last loaded row cannot move down from here.
	 */
	public void itemToNext()
	{
		if(currentPosition+1 == adapter.getCount())
			return;

		db.execSQL("UPDATE subject SET tsn=" + ((HashMap<String, Integer>)adapter.getItem(currentPosition+1)).get("sn") + " WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
		db.execSQL("UPDATE subject SET tsn=" + ((HashMap<String, Integer>)adapter.getItem(currentPosition)).get("sn") + " WHERE clas_id=" +
				((HashMap<String, Integer>)adapter.getItem(currentPosition+1)).get("clas_id") + " AND content_id=" +
				((HashMap<String, Integer>)adapter.getItem(currentPosition+1)).get("content_id"));

		exchangePos(currentPosition+1, currentPosition);
		adapter.notifyDataSetChanged();

		app.isDBTrans = true;
	}

	/**
	 * The current row is first set to tsn 0; then every row of the tag below its old sn moves up
	 * by one, including that 0. With the current sn at 5, rows 1 to 4 become 2 to 5 and the moved
	 * row becomes 1.
	 */
	public void itemToFirst()
	{
		if(currentPosition == 0)
			return;

		Msg.runThread(this,
		new Runnable()
		{
			public void run()
			{
				// This runnable does the database work and the second one updates the list; the
				// list update expects both statements to have run.
				db.execSQL("UPDATE subject SET tsn=0 WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
				db.execSQL("UPDATE subject SET tsn=tsn+1 WHERE tag_id=" + tagId + " AND tsn<" + ((HashMap<String, Integer>)adapter.getItem(currentPosition)).get("sn"));
			}
		},
		new Runnable()
		{
			public void run()
			{
				moveToFirst(currentPosition);
				adapter.notifyDataSetChanged();

				app.isDBTrans = true;
			}
		});
	}

	/**
	 * The current row gets MAX(tsn)+1, then every row above its old sn moves down by one,
	 * including the moved row. With tsn 1 to 10 and the current row at 4, rows 5 to 10 become 4 to
	 * 9 and the moved row ends at 10.
	 */
	public void itemToLast()
	{
		if(currentPosition+1 == adapter.getCount())
			return;

		Msg.runThread(this,
		new Runnable()
		{
			public void run()
			{
				db.execSQL("UPDATE subject SET tsn=(SELECT MAX(tsn) FROM subject WHERE tag_id=" + tagId + ")+1 WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
				db.execSQL("UPDATE subject SET tsn=tsn-1 WHERE tag_id=" + tagId + " AND tsn>" + ((HashMap<String, Integer>)adapter.getItem(currentPosition)).get("sn"));
			}
		},
		new Runnable()
		{
			public void run()
			{
				moveToLast(currentPosition);
				adapter.notifyDataSetChanged();

				app.isDBTrans = true;
			}
		});
	}

	/**
	 * Builds the move-to-position dialog; the hint and CustomListener's upper bound come from the
	 * number of rows in the tag, or 1 when the count query returns no row.
	 */
	public void setItemPos()
	{
		if(clickFrozen)
			return;

		clickFrozen = true;

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.position, (ViewGroup)findViewById(R.id.ll_position));
		final EditText et = (EditText)layout.findViewById(R.id.et_position_pos);

		Cursor cs = db.rawQuery("SELECT COUNT(*) FROM subject WHERE tag_id=" + tagId, null);
		final int records;
		if(cs.moveToFirst())
			records = cs.getInt(0);
		else
			records = 1;
		et.setHint("1 - " + records);
		cs.close();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_94).setIcon(android.R.drawable.ic_dialog_info)
		.setCancelable(false).setView(layout)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { }
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { }
		});

		AlertDialog dialog = builder.create();
		dialog.show();

		Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(new CustomListener(dialog, et, records));

		clickFrozen = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// clasId was stored when the menu was built; the remaining fields are read from the same
		// row here, so every case below works on that row.
		currentContentId = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(currentPosition)).get("content_id").toString());
		isPassword = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(currentPosition)).get("password").toString()) > 0;
		isCurrentFavorite = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(currentPosition)).get("favorite").toString()) == 1;

		switch(item.getItemId())
		{
		// Toggles the favorite flag. A new favorite gets the next fsn after the largest fsn among
		// favorites, while removing it sets fsn to 0; the favorite fragment is then told to reload
		// or to drop the item.
		case 2:
			isCurrentFavorite = isCurrentFavorite ? false:true;

			int favorite = isCurrentFavorite ? 1:0, fsn = 0;
			FavoriteFragment favoriteFragment = null;
			if(app.mainActivity != null)
				favoriteFragment = (FavoriteFragment)app.mainActivity.getPagerFragment(2);

			if(favorite == 1)
			{
				Cursor cs = db.rawQuery("SELECT MAX(fsn) FROM subject WHERE favorite=1", null);
				cs.moveToFirst();
				fsn = cs.getInt(0) + 1;
				cs.close();
			}

			db.execSQL("UPDATE subject SET favorite=" + favorite + ",fsn=" + fsn + " WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);

			if(favorite == 1)
			{
				if(favoriteFragment != null)
					favoriteFragment.actvateBootListFavorites();
			}
			else if(favoriteFragment != null)
				favoriteFragment.removeItem(clasId, currentContentId);

			((HashMap<String, Object>)adapter.getItem(currentPosition)).put("favorite", favorite);
			((HashMap<String, Object>)adapter.getItem(currentPosition)).put("fsn", fsn);

			if(app.mainActivity != null)
				app.mainActivity.setFavorites();

			adapter.notifyDataSetChanged();

			break;

		// Picking another tag comes back through onActivityResult request 1.
		case 3:
			startActivityForResult(new Intent(this, TagSelectorActivity.class).putExtra("tagId", tagId), 1);
			break;

		// Adds a new entry of the same class as the pressed row, in this tag.
		case 4:
			editData(clasId, 0, Msg.I_LOADMODE_ADDNEW);
			break;

		case 5:
			editData(clasId, currentContentId, Msg.I_LOADMODE_EDIT);
			break;

		// Deletes the entry's field values and its subject row in the first runnable; the second
		// runnable updates the list, the favorite fragment and the counts.
		case 6:
			Msg.popThread(this, R.string.msg_23,
			new Runnable()
			{
				public void run()
				{
					db.execSQL("DELETE FROM contents WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
					db.execSQL("DELETE FROM subject WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
					// Resets the contents autoincrement counter to the highest doc_id still
					// present.
					db.execSQL("UPDATE SQLITE_SEQUENCE SET seq=(SELECT MAX(doc_id) FROM contents) WHERE name='contents'");

					// The application-wide entry counter drops by one for the deleted entry.
					app.setMainActivity_dataInflations(app.getMainActivity_dataInflations()-1);

					app.isDBTrans = true;
				}
			},
			new Runnable()
			{
				public void run()
				{
					removeItem(currentPosition);

					if(isCurrentFavorite && app.mainActivity != null)
					{
						FavoriteFragment favoriteFragment = (FavoriteFragment)app.mainActivity.getPagerFragment(2);
						if(favoriteFragment != null)
							favoriteFragment.removeItem(clasId, currentContentId);

						if(app.mainActivity != null)
							app.mainActivity.setFavorites();
					}

					if(app.mainActivity != null)
					{
						app.mainActivity.updateTagCount(tagId);
						app.mainActivity.updateClasCount(clasId);
					}
				}
			});
			break;

		case 7:
			setItemPos();
			break;

		case 8:
			itemToPrevious();
			break;

		case 9:
			itemToNext();
			break;

		case 10:
			itemToFirst();
			break;

		case 11:
			itemToLast();
			break;

		// Resets one entry's click count in the database, the row map and, for a favorite, the
		// favorite fragment.
		case 12:
			Msg.popRun(this, R.string.msg_28,
			new Runnable()
			{
				public void run()
				{
					db.execSQL("UPDATE subject SET clicks=0 WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
					((HashMap<String, Integer>)adapter.getItem(currentPosition)).put("clicks", 0);
					adapter.notifyDataSetChanged();

					if(isCurrentFavorite && app.mainActivity != null)
					{
						FavoriteFragment favoriteFragment = (FavoriteFragment)app.mainActivity.getPagerFragment(2);
						if(favoriteFragment != null)
							favoriteFragment.zeroHits(clasId, currentContentId);
					}
				}
			});
			break;

		// Resets click counts for the whole tag in the database; only loaded rows are in the list,
		// and every one of them is zeroed in memory.
		case 13:
			Msg.popThread(this, R.string.msg_29,
			new Runnable()
			{
				public void run()
				{
					db.execSQL("UPDATE subject SET clicks=0 WHERE tag_id=" + tagId);
				}
			},
			new Runnable()
			{
				public void run()
				{
					for(int a = 0; a < dataList.size(); a++)
						((HashMap<String, Integer>)adapter.getItem(a)).put("clicks", 0);

					adapter.notifyDataSetChanged();

					if(app.mainActivity != null)
					{
						FavoriteFragment favoriteFragment = (FavoriteFragment)app.mainActivity.getPagerFragment(2);
						if(favoriteFragment != null)
							favoriteFragment.zeroAllHitsByTag(tagId);
					}
				}
			});
			break;

		default:
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Resumes paging from endSN after loading had finished, so rows added after the last loaded
	 * one show up; it does nothing while a load is still running.
	 */
	public void actvateBootListTagData()
	{
		if(isLoadCompleted)
		{
			isLoadCompleted = false;
			displayTimes = 1;
			loadTimes = 1;
			bootListTagData();
		}
	}

	private void addFlag()
	{
		removeMsg();
		actvateBootListTagData();
	}

	/**
	 * Reloads the first field value and the dates of the edited entry into its loaded row.
	 * getPositionById returns the row count when the entry is not loaded, and then nothing is
	 * changed.
	 */
	private void editFlag()
	{
		int pos = getPositionById(clasId, currentContentId);
		if(pos < adapter.getCount())
		{
			Cursor cs = db.rawQuery("SELECT contents.datavalue,subject.isexpire,subject.valid_date,subject.expire_date FROM " +
					"(SELECT * FROM subject WHERE subject.clas_id=" + clasId + " AND subject.content_id=" + currentContentId + ") AS subject " +
					"LEFT JOIN " +
					"(SELECT clas_id,field_id FROM clas_field WHERE clas_id=" + clasId + " AND sn=1 ) clas_field " +
					"ON subject.clas_id=clas_field.clas_id " +
					"LEFT JOIN " +
					"(SELECT field_id,content_id,datavalue FROM contents WHERE clas_id=" + clasId + " AND " +
					"content_id=" + currentContentId + ") contents " +
					"ON clas_field.field_id=contents.field_id ", null);
			cs.moveToFirst();

			// Password rows keep the placeholder instead of the stored value.
			if(Integer.parseInt(((HashMap<String, Object>)adapter.getItem(pos)).get("password").toString()) > 0)
				((HashMap<String, Object>)adapter.getItem(pos)).put("datavalue", getResources().getString(R.string.text_18));
			else
				((HashMap<String, Object>)adapter.getItem(pos)).put("datavalue", cs.getString(0));

			if(cs.getInt(1) > 0)
			{
				((HashMap<String, Object>)adapter.getItem(pos)).put("valid_date", dbToLocale(cs.getString(2)));
				((HashMap<String, Object>)adapter.getItem(pos)).put("expire_date", dbToLocale(cs.getString(3)));
			}
			else
			{
				((HashMap<String, Object>)adapter.getItem(pos)).put("valid_date", "--");
				((HashMap<String, Object>)adapter.getItem(pos)).put("expire_date", "--");
			}

			cs.close();
			adapter.notifyDataSetChanged();
		}
	}

	private void deleteFlag()
	{
		int pos = getPositionById(clasId, currentContentId);
		if(pos < adapter.getCount())
			removeItem(pos);
	}

	/**
	 * Linear search over the loaded rows, comparing the Integer values stored by listTagData;
	 * returns the row count when nothing matches.
	 */
	private int getPositionById(int clasId, int contentId)
	{
		int i;
		for(i = 0; i < adapter.getCount(); i++)
			if(((Integer)((HashMap<String, Object>)adapter.getItem(i)).get("content_id")).intValue() == contentId &&
			((Integer)((HashMap<String, Object>)adapter.getItem(i)).get("clas_id")).intValue() == clasId)
				break;

		return i;
	}

	/**
	 * Request 0 is AddDataActivity, request 1 the tag selector and request 2 the class selector.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case 0:
			// AddDataActivity reports through MyApplication: dataTrans counts changes, and
			// dataFlag is a bit mask of add, edit and delete. Both are reset to 0 once handled.
			if(resultCode != RESULT_OK || app.getListDataActivity_dataTrans() <= 0)
				break;

			Fragment fragment;
			switch(app.getListDataActivity_dataFlag())
			{
			case Msg.I_ADD_FLAG:
				addFlag();
				if(app.mainActivity != null)
				{
					app.mainActivity.updateTagCount();
					app.mainActivity.updateClasCount(clasId);
				}
				break;

			case Msg.I_EDIT_FLAG:
				editFlag();
				if(isCurrentFavorite && app.mainActivity != null)
				{
					fragment = app.mainActivity.getPagerFragment(2);
					if(fragment != null)
						((FavoriteFragment)fragment).changeItem(clasId, currentContentId);
				}
				break;

			// For an edit that also added entries, the row is refreshed first, then new rows are
			// fetched.
			case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG:
				editFlag();
				addFlag();
				if(app.mainActivity != null)
				{
					app.mainActivity.updateTagCount();
					app.mainActivity.updateClasCount(clasId);
				}

				if(isCurrentFavorite && app.mainActivity != null)
				{
					fragment = app.mainActivity.getPagerFragment(2);
					if(fragment != null)
						((FavoriteFragment)fragment).changeItem(clasId, currentContentId);
				}
				break;

			// A delete flag also covers an edit that moved the entry to another tag; isTagChanged
			// tells the two apart, deciding whether the other tag's count or the class count is
			// updated and whether the favorite is changed or removed.
			case Msg.I_DELETE_FLAG:
			case Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
				deleteFlag();
				if(app.mainActivity != null)
				{
					app.mainActivity.updateTagCount(tagId);
					if(data.getExtras().getBoolean("isTagChanged"))
						app.mainActivity.updateTagCount(data.getExtras().getInt("tagId"));
					else
						app.mainActivity.updateClasCount(clasId);
				}

				if(isCurrentFavorite && app.mainActivity != null)
				{
					fragment = app.mainActivity.getPagerFragment(2);
					if(data.getExtras().getBoolean("isTagChanged"))
					{
						if(fragment != null)
							((FavoriteFragment)fragment).changeItem(clasId, currentContentId);
					}
					else
					{
						if(fragment != null)
							((FavoriteFragment)fragment).removeItem(clasId, currentContentId);

						app.mainActivity.setFavorites();
					}
				}
				break;

			// Add plus delete: the row is removed before paging resumes, so the paging cursor is
			// already adjusted when the fetch starts.
			case Msg.I_ADD_FLAG | Msg.I_DELETE_FLAG:
			case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
				deleteFlag();
				addFlag();
				if(app.mainActivity != null)
				{
					app.mainActivity.updateTagCount();
					app.mainActivity.updateClasCount(clasId);
				}

				if(isCurrentFavorite && app.mainActivity != null)
				{
					fragment = app.mainActivity.getPagerFragment(2);

					if(data.getExtras().getBoolean("isTagChanged"))
					{
						if(fragment != null)
							((FavoriteFragment)fragment).changeItem(clasId, currentContentId);
					}
					else
					{
						if(fragment != null)
							((FavoriteFragment)fragment).removeItem(clasId, currentContentId);

						app.mainActivity.setFavorites();
					}
				}
				break;
			}

			app.setListDataActivity_dataTrans(0);
			app.setListDataActivity_dataFlag(0);
			break;

		// The entry goes to the end of the new tag: its tsn becomes that tag's largest tsn plus
		// one, or 1 when the tag is empty. The row is removed from this list first.
		case 1:
			if(resultCode != RESULT_OK)
				break;

			int newTagId = data.getExtras().getInt("tagId");
			if(tagId != newTagId)
			{
				removeItem(currentPosition);

				db.execSQL("UPDATE subject SET tag_id=" + newTagId + ",tsn=(SELECT IFNULL(MAX(tsn),0)+1 FROM subject WHERE tag_id=" + newTagId + ") WHERE clas_id=" + clasId + " AND content_id=" + currentContentId);
				app.isDBTrans = true;

				Toast.makeText(this, R.string.msg_123, Toast.LENGTH_SHORT).show();

				if(app.mainActivity != null)
				{
					if(isCurrentFavorite)
					{
						fragment = app.mainActivity.getPagerFragment(2);
						if(fragment != null)
							((FavoriteFragment)fragment).changeTag(clasId, currentContentId, newTagId, data.getExtras().getString("tagNm"));
					}

					// The tag list fragment is told that one item moved from this tag to the new
					// one.
					fragment = app.mainActivity.getPagerFragment(1);
					if(fragment != null)
						((TagFragment)fragment).tagItemMoved(tagId, newTagId);
				}
			}
			break;

			// Adding from the menu without a class first opens the class selector; the chosen
			// class comes back here and the add form opens with it.
			case 2:
				if(resultCode != RESULT_OK)
					break;

				clasId = data.getExtras().getInt("clasId");
				editData(clasId, 0, Msg.I_LOADMODE_ADDNEW);
				break;
		}
	}

	/**
	 * Removes a loaded row and keeps the paging cursor valid, so the next page still starts right
	 * after the last loaded row.
	 */
	private void removeItem(int pos)
	{
		// If the last loaded row stays, only its index drops. If the list held a single row, the
		// cursor goes back to empty. Otherwise the last row is the one removed, and the cursor
		// steps back to the row before it and its tsn.
		if(endPosition > pos)
			endPosition--;
		else if(endPosition == 0)
		{
			endPosition--;
			endSN = 0;
		}
		else
			endSN = ((Integer)((HashMap<String, Object>)adapter.getItem(--endPosition)).get("sn")).intValue();

		// Rows from pos onward lose one from asn, before the removal, so the rows that follow show
		// consecutive positions.
		for(int a = pos; a < adapter.getCount(); a++)
			((HashMap<String, Integer>)adapter.getItem(a)).put("asn", Integer.parseInt(((HashMap<String, Object>)adapter.getItem(a)).get("asn").toString()) - 1);

		dataList.remove(pos);

		adapter.notifyDataSetChanged();

		isMsg();
	}

	/**
	 * Moves a row to the end to match itemToLast's SQL. When every row is loaded, a copy is
	 * appended with the previous last sn plus one, and the decrement loop below lowers it back to
	 * that sn. While more rows remain unloaded, the row is not re-added: it comes back when paging
	 * reaches it, and the cursor steps back by one.
	 */
	private void moveToLast(int index)
	{
		if(isLoadCompleted)
		{
			dataList.add(dataList.size(), (HashMap<String, Object>)((HashMap<String, Object>)adapter.getItem(index)).clone());
			((HashMap<String, Integer>)adapter.getItem(dataList.size()-1)).put("sn", ((Integer)((HashMap<String, Object>)adapter.getItem(dataList.size()-2)).get("sn")).intValue() + 1);
		}
		else
			endSN = ((Integer)((HashMap<String, Object>)adapter.getItem(--endPosition)).get("sn")).intValue();

		// The original is removed after the copy is added, so the index still points at it; rows
		// after it then get consecutive asn values and their sn lowered by one, as the database
		// did.
		dataList.remove(index);

		for(int a = index; a < dataList.size(); a++)
		{
			((HashMap<String, Integer>)adapter.getItem(a)).put("asn", a+1);
			((HashMap<String, Integer>)adapter.getItem(a)).put("sn", ((Integer)((HashMap<String, Object>)adapter.getItem(a)).get("sn")).intValue() - 1);
		}
	}

	/**
	 * Puts a copy at the head, removes the original (now one index further down), and sets its sn
	 * to 0; the loop then adds one to every sn up to the old index, so the moved row ends at 1, as
	 * in itemToFirst's SQL.
	 */
	private void moveToFirst(int index)
	{
		dataList.add(0, (HashMap<String, Object>)((HashMap<String, Object>)adapter.getItem(index)).clone());
		dataList.remove(index+1);

		((HashMap<String, Integer>)adapter.getItem(0)).put("sn", 0);

		for(int a = 0; a <= index; a++)
		{
			((HashMap<String, Integer>)adapter.getItem(a)).put("asn", a+1);
			((HashMap<String, Integer>)adapter.getItem(a)).put("sn", ((Integer)((HashMap<String, Object>)adapter.getItem(a)).get("sn")).intValue() + 1);
		}
	}

	/**
	 * Swaps the two maps in the list, then swaps their asn and sn back, so each position keeps its
	 * display number and tsn while the entries change places.
	 */
	private void exchangePos(int pos1, int pos2)
	{
		HashMap<String, Object> tmpMap;
		tmpMap = (HashMap<String, Object>)((HashMap<String, Object>)adapter.getItem(pos1)).clone();
		dataList.set(pos1, (HashMap<String, Object>)adapter.getItem(pos2));
		dataList.set(pos2, tmpMap);

		int sn;
		sn = ((Integer)((HashMap<String, Object>)adapter.getItem(pos2)).get("asn")).intValue();
		((HashMap<String, Integer>)adapter.getItem(pos2)).put("asn", ((Integer)((HashMap<String, Object>)adapter.getItem(pos1)).get("asn")).intValue());
		((HashMap<String, Integer>)adapter.getItem(pos1)).put("asn", sn);

		sn = ((Integer)((HashMap<String, Object>)adapter.getItem(pos2)).get("sn")).intValue();
		((HashMap<String, Integer>)adapter.getItem(pos2)).put("sn", ((Integer)((HashMap<String, Object>)adapter.getItem(pos1)).get("sn")).intValue());
		((HashMap<String, Integer>)adapter.getItem(pos1)).put("sn", sn);
	}

	/**
	 * The menu items are null until onPrepareOptionsMenu has run; they are hidden while a search
	 * is active.
	 */
	private void setEditActionIconVisible(boolean visible)
	{
		if(mi_additem != null)
		{
			mi_additem.setVisible(visible);
			mi_reorder.setVisible(visible);
		}
	}

	/**
	 * The menu is rebuilt on every prepare; search starts disabled, and expanding or collapsing
	 * the search item switches the search fragment on or off, while query text is forwarded to it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.list_tag_data, menu);

		searchFragment.setSearchEnable(false);

		mi_additem = menu.findItem(R.id.action_additem);
		mi_reorder = menu.findItem(R.id.action_reorder);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener()
		{
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchFragment.setSearchEnable(false);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				searchFragment.setSearchEnable(true);
				return true;
			}
		});

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(getString(R.string.text_20));
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newText) {
				searchFragment.pushNewSearch(newText);
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				searchFragment.pushNewSearch();
				return false;
			}
		});
		searchView.setOnSearchClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { }
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose() {
				return false;
			}
		});

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId())
		{
		case android.R.id.home:
		case R.id.action_back:
			onBackPressed();
			break;

		case R.id.action_reorder:
			if(db != null)
				reorder();
			else
				Msg.showDbFailedMessage(this);
			break;

		case R.id.action_additem:
			if(db != null)
				editData(0, 0, Msg.I_LOADMODE_ADDNEW);
			else
				Msg.showDbFailedMessage(this);
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}


		return result;
	}

	public int getTagId()
	{
		return tagId;
	}

	/**
	 * A clasId of 0 means no class is chosen yet, so the class selector opens first; otherwise the
	 * load mode is stored on MyApplication and the entry form opens for this tag as request 0.
	 */
	private void editData(int clasId, int contentId, int loadMode)
	{
		if(clasId == 0)
			startActivityForResult(new Intent(this, ClasSelectorActivity.class), 2);
		else
		{
			app.setAddDataActivity_loadMode(loadMode);
			startActivityForResult(new Intent(this, AddDataActivity.class).putExtra("clasId", clasId).putExtra("contentId", contentId).putExtra("tagId", tagId).putExtra("isFromTag", true).putExtra("fixedTagId", tagId), 0);
		}
	}

	private void footerMsg(boolean completed)
	{
		if(completed)
			tv_footerMsg.setText(R.string.text_998);
		else
			tv_footerMsg.setText(R.string.text_21);
	}

	/**
	 * Makes both loader loops end: the outer one sees completion, and the inner one sees no
	 * pending requests.
	 */
	public void endThread()
	{
		isLoadCompleted = true;
		loadTimes = displayTimes = 0;
	}

	/**
	 * While search is active, back only closes the search; otherwise pending handler posts are
	 * dropped so queued list updates don't run after finish, and tagId is returned to the caller.
	 */
	@Override
	public void onBackPressed()
	{
		if(searchFragment.getSearchEnable())
			onSearchFragmentBackTouch();
		else
		{
			Msg.mHandler.removeCallbacksAndMessages(null);
			setResult(RESULT_OK, getIntent().putExtra("tagId", tagId));
			finish();
		}
	}

	@Override
	public void finish()
	{
		app.listTagDataActivity = null;
		super.finish();
	}

	/**
	 * Closes the activity if the application object is missing or reports that the app is not
	 * running.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(app == null || !app.getIsAppRun())
			finish();
	}

	@Override
	protected void onDestroy() {
		endThread();
		super.onDestroy();
	}

	@Override
	public void onSearchFragmentEnable(boolean enable) {
	}

	@Override
	public void onSearchFragmentBackTouch()
	{
		searchFragment.setSearchEnable(false);
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onSearchStart()
	{
		setEditActionIconVisible(false);
	}

	@Override
	public void onSearchEnd()
	{
		setEditActionIconVisible(true);
	}

	@Override
	public int onSearchCallerNo()
	{
		return Msg.I_MENU_LISTTAGDATA_ACTIVITY;
	}

	/**
	 * Applies an edit made from a search result to this list. The entry's tag before and after the
	 * edit decides the step: leaving this tag removes the row, entering it fetches rows, staying
	 * refreshes the row, and otherwise only counts change.
	 */
	@Override
	public void onSearchEditAction(int actionNo, int searchClasId, int searchContentId, int searchOriTagId, int searchNewTagId, int searchSameTagIds, boolean isSearchFavorite)
	{
		currentContentId = searchContentId;
		clasId = searchClasId;

		switch(actionNo)
		{
		case Msg.I_ADD_FLAG:
			if(searchSameTagIds > 0)
				addFlag();

			if(app.mainActivity != null)
			{
				app.mainActivity.updateTagCount();
				app.mainActivity.updateClasCount(searchClasId);
			}
			break;

		case Msg.I_EDIT_FLAG:
			if(tagId == searchOriTagId && tagId != searchNewTagId)
			{
				deleteFlag();
				app.mainActivity.updateTagCount(searchOriTagId);
				app.mainActivity.updateTagCount(searchNewTagId);
			}
			else if(tagId != searchOriTagId && tagId == searchNewTagId)
			{
				addFlag();
				app.mainActivity.updateTagCount(searchOriTagId);
				app.mainActivity.updateTagCount(searchNewTagId);
			}
			else if(tagId == searchOriTagId && tagId == searchNewTagId)
				editFlag();
			else if(tagId != searchOriTagId && tagId != searchNewTagId && searchOriTagId != searchNewTagId)
			{
				app.mainActivity.updateTagCount(searchOriTagId);
				app.mainActivity.updateTagCount(searchNewTagId);
			}

			if(isSearchFavorite && app.mainActivity != null)
			{
				FavoriteFragment favoriteFragment = (FavoriteFragment)app.mainActivity.getPagerFragment(2);
				if(favoriteFragment != null)
					favoriteFragment.changeItem(searchClasId, searchContentId);
			}
			break;

		// Edit plus add: the edited entry is handled by the tag rules as for an edit, then a
		// positive searchSameTagIds fetches rows for entries added to this tag.
		case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG:
			if(tagId == searchOriTagId && tagId != searchNewTagId)
				deleteFlag();
			else if(tagId != searchOriTagId && tagId == searchNewTagId)
				addFlag();
			else if(tagId == searchOriTagId && tagId == searchNewTagId)
				editFlag();
			else if(tagId != searchOriTagId)
				;

			if(searchSameTagIds > 0)
				addFlag();

			app.mainActivity.updateTagCount();
			app.mainActivity.updateClasCount(searchClasId);

			if(isSearchFavorite && app.mainActivity != null)
			{
				FavoriteFragment favoriteFragment = (FavoriteFragment)app.mainActivity.getPagerFragment(2);
				if(favoriteFragment != null)
					favoriteFragment.changeItem(searchClasId, searchContentId);
			}
			break;

		// The row is removed only when the deleted entry was in this tag; counts and favorites are
		// updated in either case.
		case Msg.I_DELETE_FLAG:
		case Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
			if(searchOriTagId == tagId)
				deleteFlag();

			if(app.mainActivity != null)
			{
				app.mainActivity.updateTagCount(searchOriTagId);
				app.mainActivity.updateClasCount(searchClasId);
			}

			if(isSearchFavorite && app.mainActivity != null)
			{
				FavoriteFragment favoriteFragment = (FavoriteFragment)app.mainActivity.getPagerFragment(2);
				if(favoriteFragment != null)
					favoriteFragment.removeItem(searchClasId, searchContentId);

				if(app.mainActivity != null)
					app.mainActivity.setFavorites();
			}
			break;

		case Msg.I_ADD_FLAG | Msg.I_DELETE_FLAG:
		case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
			if(searchOriTagId == tagId)
				deleteFlag();

			if(searchSameTagIds > 0)
				addFlag();

			if(app.mainActivity != null)
			{
				app.mainActivity.updateTagCount();
				app.mainActivity.updateClasCount(searchClasId);
			}

			if(isSearchFavorite && app.mainActivity != null)
			{
				FavoriteFragment favoriteFragment = (FavoriteFragment)app.mainActivity.getPagerFragment(2);
				if(favoriteFragment != null)
					favoriteFragment.removeItem(searchClasId, searchContentId);

				if(app.mainActivity != null)
					app.mainActivity.setFavorites();
			}
			break;
		}
	}

	/**
	 * Handles the move-to-position dialog's OK button: validates the 1-based target, reuses the
	 * single-step, first and last moves where they apply, and otherwise shifts the block of rows
	 * in between.
	 */
	class CustomListener implements View.OnClickListener
	{
		private Dialog dialog;
		private EditText et;
		/**
		 * Upper bound for the target position: the number of rows in the tag when the dialog
		 * opened.
		 */
		private int maxASN;

		public CustomListener(Dialog dialog, EditText editText, int records)
		{
			this.dialog = dialog;
			this.et = editText;
			this.maxASN = records;
		}

		@Override
		public void onClick(View v) {
			String etText = et.getText().toString().trim();
			et.setText(etText);

			if(etText.equals(""))
				Toast.makeText(ListTagDataActivity.this, R.string.msg_126, Toast.LENGTH_SHORT).show();
			else
			{
				final int newASN = Integer.parseInt(etText), currentASN = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(currentPosition)).get("asn").toString()),
				currentSN = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(currentPosition)).get("sn").toString());

				if(newASN >= 1 && newASN <= maxASN)
				{
					Msg.hideSoftInput(ListTagDataActivity.this, this.et);

					// The special cases are tested in this order, so a target adjacent to the
					// current row uses a swap even when it is also the first or last position.
					if(newASN+1 == currentASN)
						itemToPrevious();
					else if(newASN == currentASN+1)
						itemToNext();
					else if(newASN == 1)
						itemToFirst();
					else if(newASN == maxASN)
						itemToLast();
					else if(newASN < currentASN)
					{
						// Moving up: the target's tsn comes from the loaded row already at that
						// position.
						final int newSN = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(newASN-1)).get("sn").toString());

						Msg.runThread(ListTagDataActivity.this,
						new Runnable()
						{
							public void run()
							{
								// The moved row is parked at tsn 0 while the block is shifted,
								// then given the target tsn. With currentSN 8 and newSN 3, rows 3
								// to 7 become 4 to 8 and the moved row takes 3. This relies on no
								// other row of the tag holding tsn 0.
								db.execSQL("BEGIN TRANSACTION;");
								db.execSQL("UPDATE subject SET tsn=0 WHERE tag_id=" + tagId + " AND tsn=" + currentSN);
								db.execSQL("UPDATE subject SET tsn=tsn+1 WHERE tag_id=" + tagId + " AND tsn>=" + newSN + " AND tsn<" + currentSN);
								db.execSQL("UPDATE subject SET tsn=" + newSN + " WHERE tag_id=" + tagId + " AND tsn=0");
								db.execSQL("COMMIT;");
							}
						},
						new Runnable()
						{
							public void run()
							{
								// The list mirrors the SQL: the row moves to newASN-1 with newSN,
								// and each row from there to the old position gets one more asn
								// and one more sn.
								HashMap<String, Object> tmpMap = (HashMap<String, Object>)((HashMap<String, Object>)adapter.getItem(currentPosition)).clone();
								dataList.remove(currentPosition);

								dataList.add(newASN-1, tmpMap);

								((HashMap<String, Integer>)adapter.getItem(newASN-1)).put("asn", newASN);
								((HashMap<String, Integer>)adapter.getItem(newASN-1)).put("sn", newSN);

								for(int a = newASN; a <= currentPosition; a++)
								{
									((HashMap<String, Integer>)adapter.getItem(a)).put("asn", a+1);
									((HashMap<String, Integer>)adapter.getItem(a)).put("sn", ((Integer)((HashMap<String, Object>)adapter.getItem(a)).get("sn")).intValue() + 1);
								}

								adapter.notifyDataSetChanged();

								app.isDBTrans = true;
							}
						});
					}
					else if(newASN > currentASN)
					{
						final int newSN;
						if(newASN > dataList.size())
						{
							// Target lies beyond the loaded rows, so look up its sort number in the database
							Cursor cs = db.rawQuery("SELECT tsn FROM subject WHERE tag_id=" + tagId + " ORDER BY tsn ASC LIMIT 1 OFFSET " + (newASN-1), null);
							// When the database has no row at that offset, the last loaded row's
							// tsn is used instead.
							if(cs.moveToFirst())
								newSN = cs.getInt(0);
							else
								newSN = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(dataList.size()-1)).get("sn").toString());
							cs.close();
						}
						else
							newSN = Integer.parseInt(((HashMap<String, Object>)adapter.getItem(newASN-1)).get("sn").toString());

						Msg.runThread(ListTagDataActivity.this,
						new Runnable()
						{
							public void run()
							{
								// Moving down: with currentSN 3 and newSN 8, rows 4 to 8 become 3
								// to 7 and the moved row takes 8.
								db.execSQL("BEGIN TRANSACTION;");
								db.execSQL("UPDATE subject SET tsn=0 WHERE tag_id=" + tagId + " AND tsn=" + currentSN);
								db.execSQL("UPDATE subject SET tsn=tsn-1 WHERE tag_id=" + tagId + " AND tsn>" + currentSN + " AND tsn<=" + newSN);
								db.execSQL("UPDATE subject SET tsn=" + newSN + " WHERE tag_id=" + tagId + " AND tsn=0");
								db.execSQL("COMMIT;");
							}
						},
						new Runnable()
						{
							public void run()
							{
								// A target past the loaded rows just removes the row, which
								// returns when paging reaches it; the last loaded row's tsn fell
								// by one, so endPosition and endSN both step back by one.
								if(newASN > adapter.getCount())
								{
									endPosition--;
									endSN--;

									dataList.remove(currentPosition);

									for(int a = currentPosition; a < dataList.size(); a++)
									{
										((HashMap<String, Integer>)adapter.getItem(a)).put("asn", a+1);
										((HashMap<String, Integer>)adapter.getItem(a)).put("sn", ((Integer)((HashMap<String, Object>)adapter.getItem(a)).get("sn")).intValue() - 1);
									}
								}
								else
								{
									// Inserted at newASN before the original is removed, so the
									// removal shifts the copy into index newASN-1; the rows it
									// passed over lose one from asn and from sn.
									HashMap<String, Object> tmpMap = (HashMap<String, Object>)((HashMap<String, Object>)adapter.getItem(currentPosition)).clone();
									dataList.add(newASN, tmpMap);
									dataList.remove(currentPosition);

									((HashMap<String, Integer>)adapter.getItem(newASN-1)).put("asn", newASN);
									((HashMap<String, Integer>)adapter.getItem(newASN-1)).put("sn", newSN);

									for(int a = currentPosition; a < newASN-1; a++)
									{
										((HashMap<String, Integer>)adapter.getItem(a)).put("asn", a+1);
										((HashMap<String, Integer>)adapter.getItem(a)).put("sn", ((Integer)((HashMap<String, Object>)adapter.getItem(a)).get("sn")).intValue() - 1);
									}
								}

								adapter.notifyDataSetChanged();

								app.isDBTrans = true;
							}
						});
					}
					// The dialog closes only after a valid position; an out-of-range value shows a
					// message with the allowed range and leaves the dialog open.
					dialog.dismiss();
				}
				else
					Toast.makeText(ListTagDataActivity.this, getString(R.string.msg_126) + "(1 - " + maxASN + ")", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
