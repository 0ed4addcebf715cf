/*
 * Shows the favorite records in a list, paging them from a SQLite database 40 rows at a time in
 * fsn order. A background thread runs the paging, and the UI thread owns the list. Each row is a
 * HashMap in dataList, shown through a SimpleAdapter. endPosition and endSN mark the last loaded
 * row and act as the cursor for the next page, while loadTimes and displayTimes pace page loads
 * against list refreshes. Most actions (context menu, dialogs, results from child activities)
 * write to the database first and then patch the affected rows and their asn/sn numbers in place;
 * re-sorting instead reloads from the start. Events go out through OnFragmentInteractionListener,
 * which the host activity must implement.
 */
package com.caldafen.passwordhome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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

public class FavoriteFragment extends Fragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;
	/**
	 * The host activity, set in onAttach and cleared in onDetach; onCreate calls it, which works
	 * because onAttach runs before onCreate.
	 */
	private OnFragmentInteractionListener mListener;

	private View rootView;
	private TableRow tr_msg;
	private TextView tv_footerMsg;
	private SQLiteDatabase db;
	private MyApplication app;
	private ListView lv_data;
	private SimpleAdapter adapter;
	/**
	 * Backing list of the adapter. Each map holds one row's display values plus "sn" (its fsn in
	 * the subject table) and "asn" (its 1-based place in the list). Rows are added only from
	 * runnables posted to Msg.mHandler.
	 */
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	private Thread loadThread;
	/**
	 * Identify the row last clicked or long-pressed. Context actions, the position dialog and
	 * onActivityResult all read them, so they must be set first. oriTagId keeps the tag the row
	 * had before an edit so a move between tags can be reported.
	 */
	private int currentPosition = 0, currentContentId = 0, clasId, oriTagId;
	/**
	 * clickFrozen blocks a second click or dialog while one is being set up; sqlResult carries the
	 * outcome of the reorder SQL from its first runnable to its second.
	 */
	private boolean isPassword, clickFrozen = false, sqlResult;
	/**
	 * endPosition is the index of the last loaded row (-1 when none) and endSN is its fsn.
	 * listFavorites asks for rows with fsn above endSN, so both must follow any removal or move at
	 * the loaded end.
	 */
	private int endPosition = -1, endSN = 0;
	/**
	 * Turns true when a page comes back short, when loading fails or when endThread runs; it ends
	 * the loader's outer loop.
	 */
	private volatile boolean isLoadCompleted = false;
	/**
	 * loadTimes counts page loads requested by scrolling and not yet run; displayTimes counts
	 * loads not yet shown. The loader runs a page only when the two are equal. Example: a scroll
	 * makes both 1; the loader loads, drops loadTimes to 0 and posts a refresh that drops
	 * displayTimes to 0.
	 */
	private volatile int loadTimes = 0, displayTimes = 0;
	/**
	 * Parses the stored yyyyMMdd strings; this and calendar are shared and used only inside
	 * synchronized dbToLocale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private Calendar calendar = Calendar.getInstance();

	public static FavoriteFragment newInstance(String param1, String param2) {
		// The two parameters go into the arguments bundle, where onCreate reads them back.
		FavoriteFragment fragment = new FavoriteFragment();

		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object carries flags and references between this fragment, the
		// activities it starts and the main activity.
		app = (MyApplication) getActivity().getApplication();
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}

		// Passes the two arguments on to the host activity.
		mListener.onFavoriteFragmentCreated(mParam1, mParam2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
		// When no database is returned the host is told and the view comes back without any of the
		// list wiring below.
		db = SQLite.getDB(getActivity());
		if (db == null) {
			mListener.onDbFailed();
		} else {
			tr_msg = (TableRow) rootView.findViewById(R.id.tr_listfavorites_msg);
			lv_data = (ListView) rootView.findViewById(R.id.lv_listfavorites_data);
			LayoutInflater inflater_footer = (LayoutInflater) getActivity()
			    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = inflater_footer.inflate(R.layout.layout_footer, null,
			    false);
			tv_footerMsg = (TextView) footerView
			    .findViewById(R.id.tv_layoutfooter_msg);
			// The footer sits at list position dataList.size(); the click and context-menu
			// handlers test for that position to ignore it.
			lv_data.addFooterView(footerView);
			// Each key in the first array fills the TextView at the same index in the second
			// array.
			adapter = new SimpleAdapter(getActivity(), dataList,
			    R.layout.list_favorites, new String[] { "clas_id", "content_id",
			        "datavalue", "clicks", "sn", "asn", "valid_date", "expire_date",
			        "clas_nm", "password", "tag_nm", "tag_id" }, new int[] {
			        R.id.tv_listfavorites_clasid, R.id.tv_listfavorites_contentid,
			        R.id.tv_listfavorites_nm, R.id.tv_listfavorites_clicks,
			        R.id.tv_listfavorites_sn, R.id.tv_listfavorites_asn,
			        R.id.tv_listfavorites_validdate,
			        R.id.tv_listfavorites_expiredate, R.id.tv_listfavorites_clasnm,
			        R.id.tv_listfavorites_password, R.id.tv_listfavorites_tagnm,
			        R.id.tv_listfavorites_tagid });
			// Returns true for every view, so all values are set as text here; only the expiry
			// date gets extra handling.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data,
				    String textRepresentation) {
					switch (view.getId()) {
					case R.id.tv_listfavorites_expiredate:
						// "--" means the record has no dates. Otherwise the text is the locale
						// short date made by dbToLocale, so it is parsed back with the same locale
						// format and compared with the current time.
						if (!data.toString().equals("--")) {
							try {
								Calendar thisDay = Calendar.getInstance();
								thisDay.setTime(DateFormat.getDateFormat(getActivity())
								    .parse(data.toString()));
								// A date already past is drawn in orange-red; others are plain
								// text.
								if (thisDay.before(Calendar.getInstance()))
									((TextView) view).setText(Html
									    .fromHtml("<font color='#FF4500'>"
									        + data.toString() + "</font>"));
								else
									((TextView) view).setText(String.valueOf(data));
							} catch (ParseException e) {
								// On a parse failure the message is shown and the view's text is
								// left as it was.
								Msg.popFeedback(getActivity(), e.getMessage());
							}
						} else
							((TextView) view).setText(String.valueOf(data));
						break;
					default:
						((TextView) view).setText(String.valueOf(data));
						break;
					}
					return true;
				}
			});
			lv_data.setAdapter(adapter);
			lv_data.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
				    int visibleItemCount, int totalItemCount) {
					// Asks for another page when the last visible row is within I_LOAD_PADDING
					// rows of the end, loading is not finished and fewer than I_LOAD_MAXTIMES
					// loads are pending. The lock here is the same one the loader takes to lower
					// loadTimes.
					if (!isLoadCompleted && loadTimes < Msg.I_LOAD_MAXTIMES
					    && firstVisibleItem + visibleItemCount + Msg.I_LOAD_PADDING >= totalItemCount) {
						synchronized (FavoriteFragment.this) { displayTimes++; loadTimes++; }
					}
					// When the last item, the footer, is in view, its text tells whether every
					// favorite is loaded.
					if (firstVisibleItem + visibleItemCount == totalItemCount)
						footerMsg(isLoadCompleted);
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
			});
			// Starts the loader thread; it waits until the scroll listener raises loadTimes above
			// zero.
			bootListFavorites();
			lv_data
			    .setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				    public void onCreateContextMenu(ContextMenu menu, View v,
				        ContextMenu.ContextMenuInfo menuInfo) {
					    // The pressed position is kept for onContextItemSelected, which also
					    // relies on clasId set here; pressing the footer builds no menu.
					    currentPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
					    if (currentPosition != dataList.size()) {
						    clasId = Integer.parseInt(((HashMap<String, Object>) adapter
						        .getItem(currentPosition)).get("clas_id").toString());
						    menu.setHeaderTitle(R.string.contextmenu_20);
						    // Item ids 2 to 13 are matched in onContextItemSelected; the third
						    // argument only sets the order in the menu.
						    menu.add(0, 2, 0, R.string.contextmenu_31);
						    menu.add(0, 3, 1, R.string.contextmenu_40);
						    menu.add(0, 4, 2, R.string.contextmenu_21);
						    menu.add(0, 5, 3, R.string.contextmenu_22);
						    menu.add(0, 6, 4, R.string.contextmenu_23);
						    menu.add(0, 7, 5, R.string.contextmenu_41);
						    menu.add(0, 8, 6, R.string.contextmenu_24);
						    menu.add(0, 9, 6, R.string.contextmenu_25);
						    menu.add(0, 10, 7, R.string.contextmenu_26);
						    menu.add(0, 11, 8, R.string.contextmenu_27);
						    menu.add(0, 12, 9, R.string.contextmenu_28);
						    menu.add(0, 13, 10, R.string.contextmenu_29);
					    }
				    }
			    });
			lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
				    int position, long id) {
					// Footer taps and taps during clickFrozen are ignored. The row's ids, password
					// flag and tag are cached because onActivityResult and changeItem read them
					// after the record screen closes.
					if (!clickFrozen && position != dataList.size()) {
						clickFrozen = true;
						currentContentId = Integer
						    .parseInt(((HashMap<String, Object>) adapter
						        .getItem(position)).get("content_id").toString());
						currentPosition = position;
						clasId = Integer.parseInt(((HashMap<String, Object>) adapter
						    .getItem(position)).get("clas_id").toString());
						isPassword = (Integer.parseInt(((HashMap<String, Object>) adapter
						    .getItem(position)).get("password").toString()) > 0);
						oriTagId = Integer
						    .parseInt(((HashMap<String, Object>) adapter
						        .getItem(position)).get("tag_id").toString());
						// The click count rises both in the row and in the subject table before
						// the record opens in view mode.
						increaseHits(position);
						db.execSQL("UPDATE subject SET clicks=clicks+1 WHERE clas_id="
						    + clasId + " AND content_id=" + currentContentId);
						editData(clasId, currentContentId, Msg.I_LOADMODE_VIEW);
						// editData only starts an activity and returns, so the freeze is lifted
						// right away.
						clickFrozen = false;
					}
				}
			});
		}
		return rootView;
	}

	/**
	 * Restarts paging from endSN only when loading had finished, so favorites with fsn above the
	 * last loaded row get read; both counters set to 1 let the loader run one page at once.
	 */
	public void actvateBootListFavorites() {
		if (isLoadCompleted) {
			isLoadCompleted = false;
			displayTimes = 1;
			loadTimes = 1;
			bootListFavorites();
		}
	}

	private void addFlag() {
		// Clears the empty-list message before loading again.
		removeMsg();
		actvateBootListFavorites();
	}

	private void deleteFlag() {
		// The row is found by ids rather than currentPosition; getPositionById returns getCount()
		// when nothing matches, and then nothing is removed.
		int pos = getPositionById(clasId, currentContentId);
		if (pos < adapter.getCount())
			removeItem(pos);
	}

	private void editFlag() {
		// Reloads the row of the record that was open in the add-data screen.
		changeItem(clasId, currentContentId);
	}

	public void changeItem(int clasId, int contentId) {
		// Reloads one record's displayed value, dates and tag from the database into its row; does
		// nothing when the record is not among the loaded rows.
		int pos = getPositionById(clasId, contentId);
		if (pos < adapter.getCount()) {
			// The displayed value is the record's value for its class's field with sn=1; IFNULL
			// turns a missing tag into id 0 and an empty name.
			Cursor cs = db
			    .rawQuery(
			        "SELECT contents.datavalue,subject.isexpire,subject.valid_date,subject.expire_date,IFNULL(subject.tag_id,0),IFNULL(tag.tag_nm,'') FROM (SELECT * FROM subject WHERE subject.clas_id="
			            + clasId
			            + " AND subject.content_id="
			            + contentId
			            + ") AS subject LEFT JOIN (SELECT clas_id,field_id FROM clas_field WHERE clas_id="
			            + clasId
			            + " AND sn=1 ) clas_field ON subject.clas_id=clas_field.clas_id LEFT JOIN (SELECT field_id,content_id,datavalue FROM contents WHERE clas_id="
			            + clasId
			            + " AND content_id="
			            + contentId
			            + ") contents ON clas_field.field_id=contents.field_id LEFT JOIN tag ON subject.tag_id=tag.tag_id",
			        null);
			cs.moveToFirst();
			// isPassword comes from the last clicked or long-pressed row, not from this query;
			// when set, the value is masked with text_18.
			if (isPassword)
				((HashMap<String, Object>) adapter.getItem(pos)).put("datavalue",
				    getResources().getString(R.string.text_18));
			else
				((HashMap<String, Object>) adapter.getItem(pos)).put("datavalue",
				    cs.getString(0));
			// isexpire above 0 means the record has dates; otherwise both show "--", which the
			// ViewBinder leaves uncolored.
			if (cs.getInt(1) > 0) {
				((HashMap<String, Object>) adapter.getItem(pos)).put("valid_date",
				    dbToLocale(cs.getString(2)));
				((HashMap<String, Object>) adapter.getItem(pos)).put("expire_date",
				    dbToLocale(cs.getString(3)));
			} else {
				((HashMap<String, Object>) adapter.getItem(pos)).put("valid_date",
				    "--");
				((HashMap<String, Object>) adapter.getItem(pos)).put("expire_date",
				    "--");
			}
			// Tag id 0 is shown as "x", as in listFavorites.
			int tagId = cs.getInt(4);
			((HashMap<String, Object>) adapter.getItem(pos)).put("tag_id", tagId);
			((HashMap<String, Object>) adapter.getItem(pos)).put("tag_nm",
			    (tagId == 0 ? "x" : cs.getString(5)));
			cs.close();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 comes from AddDataActivity, 1 from TagSelectorActivity and 2 from
		// ClasSelectorActivity, all started by this fragment.
		switch (requestCode) {
		case 0:
			// The add-data screen reports through app: dataTrans above 0 when something changed,
			// and dataFlag as a bitmask of I_ADD_FLAG, I_EDIT_FLAG and I_DELETE_FLAG, each
			// combination with its own case.
			if (resultCode == Activity.RESULT_OK
			    && app.getListDataActivity_dataTrans() > 0) {
				switch (app.getListDataActivity_dataFlag()) {
				case Msg.I_ADD_FLAG:
					addFlag();
					if (app.mainActivity != null) {
						app.mainActivity.updateTagCount();
						app.mainActivity.updateClasCount(clasId);
						app.mainActivity.setFavorites();
					}
					break;
				case Msg.I_EDIT_FLAG:
					editFlag();
					// The tag is read again after editFlag refreshed the row; when it differs from
					// oriTagId, the tag page held as pager fragment 1 is told that the record
					// moved.
					int tagId = Integer
					    .parseInt(((HashMap<String, Object>) adapter
					        .getItem(currentPosition)).get("tag_id").toString());
					if (tagId != oriTagId) {
						if (app.mainActivity != null) {
							Fragment fragment = app.mainActivity.getPagerFragment(1);
							if (fragment != null)
								((TagFragment) fragment).tagItemMoved(oriTagId, tagId);
						}
					}
					break;
				// The edited row is refreshed in place before loading restarts for the added
				// records.
				case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG:
					editFlag();
					addFlag();
					if (app.mainActivity != null) {
						app.mainActivity.updateTagCount();
						app.mainActivity.updateClasCount(clasId);
						app.mainActivity.setFavorites();
					}
					int tagId1 = Integer
					    .parseInt(((HashMap<String, Object>) adapter
					        .getItem(currentPosition)).get("tag_id").toString());
					if (tagId1 != oriTagId) {
						if (app.mainActivity != null) {
							Fragment fragment = app.mainActivity.getPagerFragment(1);
							if (fragment != null)
								((TagFragment) fragment)
								    .tagItemMoved(oriTagId, tagId1);
						}
					}
					break;
				// For a delete, with or without an edit, the tag count is refreshed for the tag
				// the record had before, held in oriTagId.
				case Msg.I_DELETE_FLAG:
				case Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
					deleteFlag();
					if (app.mainActivity != null) {
						app.mainActivity.updateTagCount(oriTagId);
						app.mainActivity.updateClasCount(clasId);
						app.mainActivity.setFavorites();
					}
					break;
				case Msg.I_ADD_FLAG | Msg.I_DELETE_FLAG:
				case Msg.I_ADD_FLAG | Msg.I_EDIT_FLAG | Msg.I_DELETE_FLAG:
					// After a delete together with an add, counts are refreshed for all tags and
					// classes rather than one.
					deleteFlag();
					addFlag();
					if (app.mainActivity != null) {
						app.mainActivity.updateTagCount();
						app.mainActivity.updateClasCount();
						app.mainActivity.setFavorites();
					}
					break;
				}
				// Both flags are cleared so a later result does not replay them.
				app.setListDataActivity_dataTrans(0);
				app.setListDataActivity_dataFlag(0);
			}
			break;
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// tsn becomes one more than the highest tsn within the new tag, putting the record
				// last in that tag's order; tag id 0 keeps the name "x".
				int tagId = data.getExtras().getInt("tagId");
				String tagNm = "x";
				db.execSQL("UPDATE subject SET tag_id=" + tagId
				    + ",tsn=(SELECT IFNULL(MAX(tsn),0)+1 FROM subject WHERE tag_id="
				    + tagId + ") WHERE clas_id=" + clasId + " AND content_id="
				    + currentContentId);
				if (tagId > 0) {
					Cursor cs = db.rawQuery("SELECT tag_nm from tag WHERE tag_id="
					    + tagId, null);
					cs.moveToFirst();
					tagNm = cs.getString(0);
					cs.close();
				}
				((HashMap<String, Object>) adapter.getItem(currentPosition)).put(
				    "tag_id", tagId);
				((HashMap<String, Object>) adapter.getItem(currentPosition)).put(
				    "tag_nm", tagNm);
				adapter.notifyDataSetChanged();
				// The change is recorded on app.isDBTrans and the host learns the old and new tag.
				app.isDBTrans = true;
				mListener.onFavoriteFragmentTagSelected(oriTagId, tagId);
			}
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				// A class was picked for a new record; calling editData again with this non-zero
				// id opens the add screen.
				clasId = data.getExtras().getInt("clasId");
				editData(clasId, 0, Msg.I_LOADMODE_ADDNEW);
			}
			break;
		}
	}

	public void updateTagName(int tagId) {
		// Writes a tag's current name into every loaded row with that tag; when the tag is not
		// found, nothing changes.
		Cursor cs = db.rawQuery("SELECT tag_nm FROM tag WHERE tag_id=" + tagId,
		    null);
		if (cs.moveToFirst()) {
			String tagName = cs.getString(0);
			for (int i = 0; i < adapter.getCount(); i++) {
				if ((Integer) ((HashMap<String, Object>) adapter.getItem(i)).get("tag_id") == tagId)
					((HashMap<String, Object>) adapter.getItem(i)).put("tag_nm",
					    tagName);
			}
			adapter.notifyDataSetChanged();
		}
		cs.close();
	}

	public void updateClasName(int clasId) {
		// Writes a class's current name into every loaded row of that class; when the class is not
		// found, nothing changes.
		Cursor cs = db.rawQuery("SELECT clas_nm FROM clas WHERE clas_id=" + clasId,
		    null);
		if (cs.moveToFirst()) {
			String clasName = cs.getString(0);
			for (int i = 0; i < adapter.getCount(); i++) {
				if ((Integer) ((HashMap<String, Object>) adapter.getItem(i))
				    .get("clas_id") == clasId)
					((HashMap<String, Object>) adapter.getItem(i)).put("clas_nm",
					    clasName);
			}
			adapter.notifyDataSetChanged();
		}
		cs.close();
	}

	public void clearZeroTagName() {
		// Resets rows whose tag was cleared in the table to tag 0 and "x". It reads as many
		// favorites as are loaded, in fsn order, and pairs cursor row i with list row i, so it
		// relies on the list holding the first rows in fsn order.
		Cursor cs = db.rawQuery(
		    "SELECT IFNULL(tag_id,0) FROM subject WHERE favorite=1 ORDER BY fsn LIMIT "
		        + adapter.getCount(), null);
		int i = 0;
		while (cs.moveToNext()) {
			if (cs.getInt(0) == 0) {
				((HashMap<String, Object>) adapter.getItem(i)).put("tag_id", 0);
				((HashMap<String, Object>) adapter.getItem(i)).put("tag_nm", "x");
			}
			i++;
		}
		cs.close();
		adapter.notifyDataSetChanged();
	}

	// Message functions
	public int getListCount() {
		return dataList.size();
	}

	public void resetMessage() {
		// Shows the empty-list message when no row is loaded; removing first keeps it from
		// appearing twice.
		if (getListCount() == 0) {
			removeMsg();
			addMsg();
		}
	}

	// onContextItemSelected
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Every fragment in the activity receives context item callbacks; returning false when
		// this page is not the visible one lets the others handle the item.
		if (!this.getUserVisibleHint())
			return false;
		// currentPosition and clasId were set in onCreateContextMenu. The content id, password
		// flag and tag id are read again here from that row.
		currentContentId = Integer
		    .parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition))
		        .get("content_id").toString());
		isPassword = (Integer
		    .parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition))
		        .get("password").toString()) > 0);
		oriTagId = Integer.parseInt(((HashMap<String, Object>) adapter.getItem(currentPosition)).get("tag_id").toString());
		// Item ids match those added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 2:
			// Removes the record from the favorites: the first runnable clears favorite and fsn in
			// the table, the second drops the row and tells the host.
			Msg.runThread(getActivity(), new Runnable() {
				public void run() {
					db.execSQL("UPDATE subject SET favorite=0,fsn=0 WHERE clas_id="
					    + clasId + " AND content_id=" + currentContentId);
					app.isDBTrans = true;
				}
			}, new Runnable() {
				public void run() {
					removeItem(currentPosition);
					mListener.onFavoriteFragmentRemoved();
				}
			});
			return true;
		case 3:
			oriTagId = Integer.parseInt(((HashMap<String, Object>) adapter
			    .getItem(currentPosition)).get("tag_id").toString());
			// The selector gets the current tag; its result returns here as request code 1.
			startActivityForResult(new Intent(getActivity(),
			    TagSelectorActivity.class).putExtra("tagId", oriTagId), 1);
			return true;
		case 4:
			// Opens the add screen for a new record (contentId 0) in the same class.
			editData(clasId, 0, Msg.I_LOADMODE_ADDNEW);
			return true;
		case 5:
			editData(clasId, currentContentId, Msg.I_LOADMODE_EDIT);
			return true;
		case 6:
			// After confirming, deletes the record's values and its subject row, then sets the
			// contents autoincrement counter to the highest doc_id left, so new ids continue from
			// there.
			Msg.popThread(getActivity(), R.string.msg_23, new Runnable() {
				public void run() {
					db.execSQL("DELETE FROM contents WHERE clas_id=" + clasId
					    + " AND content_id=" + currentContentId);
					db.execSQL("DELETE FROM subject WHERE clas_id=" + clasId
					    + " AND content_id=" + currentContentId);
					db.execSQL("UPDATE SQLITE_SEQUENCE SET seq=(SELECT MAX(doc_id) FROM contents) WHERE name='contents'");
					app.isDBTrans = true;
				}
			}, new Runnable() {
				public void run() {
					// The tag id is read before removeItem drops the row, for the host's count
					// update.
					int tagId = Integer
					    .parseInt(((HashMap<String, Object>) adapter
					        .getItem(currentPosition)).get("tag_id").toString());
					removeItem(currentPosition);
					mListener.onFavoriteFragmentDeleted(clasId, tagId);
				}
			});
			return true;
		case 7:
			// Ids 7 to 11 reposition the row; each writes the new fsn values to the table and then
			// mirrors them in the list.
			setItemPos();
			return true;
		case 8:
			itemToPrevious();
			return true;
		case 9:
			itemToNext();
			return true;
		case 10:
			itemToFirst();
			return true;
		case 11:
			itemToLast();
			return true;
		case 12:
			// After confirming, sets this record's clicks to 0 in the table and in its row.
			Msg.popRun(getActivity(), R.string.msg_28, new Runnable() {
				public void run() {
					db.execSQL("UPDATE subject SET clicks=0 WHERE clas_id=" + clasId
					    + " AND content_id=" + currentContentId);
					zeroHits(currentPosition);
				}
			});
			return true;
		case 13:
			// Sets clicks to 0 for all favorites in the table, loaded or not, then for every
			// loaded row.
			Msg.popThread(getActivity(), R.string.msg_29, new Runnable() {
				public void run() {
					db.execSQL("UPDATE subject SET clicks=0 WHERE favorite=1");
				}
			}, new Runnable() {
				public void run() {
					for (int i = 0; i < dataList.size(); i++)
						((HashMap<String, Object>) adapter.getItem(i)).put("clicks", 0);
					adapter.notifyDataSetChanged();
				}
			});
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	// Operate functions
	public void zeroHits(int pos) {
		((HashMap<String, Object>) adapter.getItem(pos)).put("clicks", 0);
		adapter.notifyDataSetChanged();
	}

	public void zeroHits(int clasId, int contentId) {
		// Id-based form: finds the row first and does nothing when the record is not loaded.
		int pos = getPositionById(clasId, contentId);
		if (pos < adapter.getCount())
			zeroHits(pos);
	}

	public void zeroAllHitsByClas(int clasId) {
		// Only loaded rows change; rows loaded later read their counts from the table.
		for (int i = 0; i < adapter.getCount(); i++) {
			if ((Integer) ((HashMap<String, Object>) adapter.getItem(i))
			    .get("clas_id") == clasId)
				((HashMap<String, Object>) adapter.getItem(i)).put("clicks", 0);
		}
		adapter.notifyDataSetChanged();
	}

	public void zeroAllHitsByTag(int tagId) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if ((Integer) ((HashMap<String, Object>) adapter.getItem(i))
			    .get("tag_id") == tagId)
				((HashMap<String, Object>) adapter.getItem(i)).put("clicks", 0);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adds one to the row's click count, read through toString so a number or text both parse; the
	 * table is updated by the caller.
	 */
	public void increaseHits(int pos) {
		((HashMap<String, Object>) adapter.getItem(pos))
		    .put("clicks",
		        Integer.parseInt(((HashMap<String, Object>) adapter.getItem(pos))
		            .get("clicks").toString()) + 1);
		adapter.notifyDataSetChanged();
	}

	public void increaseHits(int clasId, int contentId) {
		int pos = getPositionById(clasId, contentId);
		if (pos < adapter.getCount())
			increaseHits(pos);
	}

	// Data editing functions (edit mode, new mode)
	public void editData(int clasId, int contentId, int loadMode) {
		// Without a class the class picker opens first (request code 2), whose result calls back
		// into editData. Otherwise the load mode is left on app for AddDataActivity, and the
		// record ids plus favorite=1 go as extras.
		if (clasId == 0)
			startActivityForResult(new Intent(getActivity(),
			    ClasSelectorActivity.class), 2);
		else {
			app.setAddDataActivity_loadMode(loadMode);
			startActivityForResult(new Intent(getActivity(), AddDataActivity.class)
			    .putExtra("clasId", clasId).putExtra("contentId", contentId)
			    .putExtra("favorite", 1), 0);
		}
	}

	// Footer message display
	private void footerMsg(boolean isCompleted) {
		// text_998 when every favorite is loaded, text_21 while more remain.
		if (isCompleted)
			tv_footerMsg.setText(R.string.text_998);
		else
			tv_footerMsg.setText(R.string.text_21);
	}

	// Other functions
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnFragmentInteractionListener; otherwise attaching
			// fails with this exception.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
			    + " must implement OnFragmentInteractionListener");
		}
	}

	// List data
	// Boot thread
	public void bootListFavorites() {
		// Starts a loader only when the database is open and no earlier loader is still alive, so
		// at most one runs at a time.
		if (db != null && (loadThread == null || !loadThread.isAlive())) {
			loadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The outer loop lasts until a short page, a failure or endThread sets
					// isLoadCompleted; the inner loop spins while requests are pending and runs a
					// page only when the UI has caught up.
					while (!isLoadCompleted) {
						while (loadTimes > 0) {
							if (loadTimes == displayTimes) {
								try {
									listFavorites();
								} catch (final Exception e) {
									// A failure ends loading, and the alert is posted to the
									// handler so it is built on the UI thread.
									isLoadCompleted = true;
									Msg.mHandler.post(new Runnable() {
										public void run() {
											Msg.popAlert(getActivity(),
											    getString(R.string.msg_103), getString(R.string.msg_104)
											        + e.getMessage());
										}
									});
								}
								// The add runnables from listFavorites were posted before this
								// refresh, so the rows are in dataList when it runs; displayTimes
								// drops only after that, which holds back the next page.
								synchronized (FavoriteFragment.this) { loadTimes--; }
								Msg.mHandler.post(new Runnable() {
									public void run() {
										adapter.notifyDataSetChanged();
										displayTimes--;
									}
								});
							}
						}
					}
					// When loading stops with no rows, the empty-list message is shown.
					if (dataList.size() == 0) {
						Msg.mHandler.post(new Runnable() {
							public void run() {
								isMsg();
							}
						});
					}
				}
			});
			loadThread.start();
		}
	}

	// Load the next page of favorites
	private void listFavorites() {
		// Reads up to 40 favorites with fsn above endSN, in fsn order, each joined with its
		// class's field sn=1 value, class name and tag. Example: after a page whose last row had
		// fsn 40, endSN is 40 and this query starts above it.
		Cursor cs = db
		    .rawQuery(
		        "SELECT clas_field.password,datavalue,subject.clas_id,subject.content_id,subject.fsn,subject.isexpire,subject.valid_date,subject.expire_date,subject.clicks,clas_field.field_id,clas.clas_nm,IFNULL(tag.tag_nm,''),IFNULL(tag.tag_id,0) FROM (SELECT clas_id,content_id,fsn,isexpire,valid_date,expire_date,clicks,tag_id FROM subject WHERE subject.fsn>"
		            + endSN
		            + " AND subject.favorite=1 ORDER BY subject.fsn LIMIT 40) AS subject LEFT JOIN clas_field ON subject.clas_id=clas_field.clas_id LEFT JOIN contents ON subject.clas_id=contents.clas_id AND subject.content_id=contents.content_id AND clas_field.field_id=contents.field_id LEFT JOIN clas ON subject.clas_id=clas.clas_id LEFT JOIN tag ON subject.tag_id=tag.tag_id WHERE clas_field.sn=1",
		        null);
		String newValue, dataValue;
		newValue = getResources().getString(R.string.text_16);
		while (cs.moveToNext()) {
			final HashMap<String, Object> map = new HashMap<String, Object>();
			// A non-zero password column masks the value with text_18; a record with no value
			// shows text_16.
			if (cs.getInt(0) == 0) {
				dataValue = cs.getString(1);
				if (dataValue == null) {
					dataValue = newValue;
				}
			} else {
				dataValue = getResources().getString(R.string.text_18);
			}
			map.put("password", cs.getInt(0));
			map.put("datavalue", dataValue);
			map.put("clas_id", cs.getInt(2));
			map.put("content_id", cs.getInt(3));
			map.put("clicks", cs.getInt(8));
			// endSN and endPosition advance on the loader thread for each row, ahead of the posted
			// add. asn is the 1-based place: the first row moves endPosition from -1 to 0 and gets
			// asn 1.
			endSN = cs.getInt(4);
			map.put("sn", endSN);
			map.put("asn", ++endPosition + 1);
			map.put("clas_nm", cs.getString(10));
			map.put("tag_nm",
			    cs.getString(11).equals("") ? "x" : cs.getString(11));
			map.put("tag_id", cs.getInt(12));
			if (cs.getInt(5) > 0) {
				map.put("valid_date", dbToLocale(cs.getString(6)));
				map.put("expire_date", dbToLocale(cs.getString(7)));
			} else {
				map.put("valid_date", "--");
				map.put("expire_date", "--");
			}
			// Rows reach dataList only through the handler, so the adapter's list changes on the
			// UI thread.
			Msg.mHandler.post(new Runnable() {
				public void run() {
					dataList.add(map);
				}
			});
		}
		// A page shorter than I_LOAD_RECORDS ends loading; a full page leaves it open for the next
		// scroll.
		if (cs.getCount() == 0 || cs.getCount() < Msg.I_LOAD_RECORDS)
			isLoadCompleted = true;
		cs.close();
	}

	// Locale
	public synchronized String dbToLocale(String dbDate) {
		// Turns a stored yyyyMMdd string into the device's short date format. The method is
		// synchronized because the loader thread and the UI thread share calendar and
		// SimpleDateFormat, which is not thread-safe; on a parse failure the message is shown and
		// "" is returned.
		String s = "";
		try {
			calendar.setTime(dateFormat.parse(dbDate));
			s = DateFormat.getDateFormat(getActivity()).format(calendar.getTime())
			    .toString();
		} catch (ParseException e) {
			Msg.popFeedback(getActivity(), e.getMessage());
		}
		return s;
	}

	// display message
	private void isMsg() {
		// Posts the work so it can be called from any thread; the message is rebuilt only when the
		// list is empty.
		Msg.mHandler.post(new Runnable() {
			public void run() {
				removeMsg();
				if (dataList.size() == 0)
					addMsg();
			}
		});
	}

	// Remove content from list
	private void removeItem(int pos) {
		// If the removed row lies before the last loaded one, that row just moves up one index. If
		// the removed row is the last loaded one, endSN falls back to the sn of the row before it,
		// or to 0 when the list empties, so the next page starts right after the rows still shown.
		// Example: rows 0 to 39 loaded, removing row 39 gives endPosition 38 and endSN from row
		// 38.
		if (endPosition > pos)
			endPosition--;
		else {
			if (endPosition == 0) {
				endPosition--;
				endSN = 0;
			} else {
				endSN = (Integer) ((HashMap<String, Object>) adapter
				    .getItem(--endPosition)).get("sn");
			}
		}
		// asn drops by one from pos onward; the removed row's own value is discarded on the next
		// line.
		for (int i = pos; i < adapter.getCount(); i++)
			((HashMap<String, Object>) adapter.getItem(i)).put("asn", Integer
			    .parseInt(((HashMap<String, Object>) adapter.getItem(i)).get("asn")
			        .toString()) - 1);
		dataList.remove(pos);
		adapter.notifyDataSetChanged();
		isMsg();
	}

	public void removeItem(int clasId, int contentId) {
		int pos = getPositionById(clasId, contentId);
		if (pos < adapter.getCount())
			removeItem(pos);
	}

	// Get item's position by clas id and content id
	private int getPositionById(int clasId, int contentId) {
		int i;
		// Linear search on both ids; returns getCount() when no row matches, which callers test
		// for.
		for (i = 0; i < adapter.getCount(); i++) {
			if ((Integer) ((HashMap<String, Object>) adapter.getItem(i))
			    .get("content_id") == contentId
			    && (Integer) ((HashMap<String, Object>) adapter.getItem(i))
			        .get("clas_id") == clasId)
				break;
		}
		return i;
	}

	// Move item to first
	private void moveToFirst(int index) {
		// List side of itemToFirst. A clone goes in at 0 and the original, now at index+1, is
		// removed. The first row's sn becomes 0, then every row up to index gains one, matching
		// the SQL. Example: sns 1,2,3 with index 2 become order 3,1,2, then sns 0,1,2, then 1,2,3.
		dataList.add(0, (HashMap<String, Object>) ((HashMap<String, Object>) adapter
		    .getItem(index)).clone());
		dataList.remove(index + 1);
		((HashMap<String, Object>) adapter.getItem(0)).put("sn", 0);
		for (int i = 0; i <= index; i++) {
			((HashMap<String, Object>) adapter.getItem(i)).put("asn", i + 1);
			((HashMap<String, Object>) adapter.getItem(i)).put("sn",
			    (Integer) ((HashMap<String, Object>) adapter.getItem(i)).get("sn") + 1);
		}
	}

	// Move item to last
	private void moveToLast(int index) {
		// With every row loaded, a clone is appended with sn one above the current last row.
		// Otherwise the row is only dropped and the cursor steps back one row, so it comes back
		// with a later page. Example: sn 1..40 loaded, moving index 5: endPosition goes 39 to 38
		// and endSN reads 39 from row 38, which is the new sn of the last row after the shift
		// below.
		if (isLoadCompleted) {
			dataList.add(dataList.size(),
			    (HashMap<String, Object>) ((HashMap<String, Object>) adapter
			        .getItem(index)).clone());
			((HashMap<String, Object>) adapter.getItem(dataList.size() - 1)).put(
			    "sn",
			    (Integer) ((HashMap<String, Object>) adapter.getItem(dataList.size() - 2))
			        .get("sn") + 1);
		} else {
			endSN = (Integer) ((HashMap<String, Object>) adapter
			    .getItem(--endPosition)).get("sn");
		}
		dataList.remove(index);
		// Rows after the removed one move up: asn follows the index, and sn drops by one like fsn
		// above the old value in the table.
		for (int i = index; i < dataList.size(); i++) {
			((HashMap<String, Object>) adapter.getItem(i)).put("asn", i + 1);
			((HashMap<String, Object>) adapter.getItem(i)).put("sn",
			    (Integer) ((HashMap<String, Object>) adapter.getItem(i)).get("sn") - 1);
		}
	}
	
	// Exchange position
	private void exchangePos(int pos1, int pos2) {
		// Swaps the contents of two rows, then swaps their asn and sn back, so position numbers
		// stay with positions.
		HashMap<String, Object> tmpMap = (HashMap<String, Object>) ((HashMap<String, Object>) adapter
		    .getItem(pos1)).clone();
		dataList.set(pos1, ((HashMap<String, Object>) adapter.getItem(pos2)));
		dataList.set(pos2, tmpMap);
		int sn = (Integer) ((HashMap<String, Object>) adapter.getItem(pos2))
		    .get("asn");
		((HashMap<String, Object>) adapter.getItem(pos2))
		    .put(
		        "asn",
		        (Integer) ((HashMap<String, Object>) adapter.getItem(pos1))
		            .get("asn"));
		((HashMap<String, Object>) adapter.getItem(pos1)).put("asn", sn);
		sn = (Integer) ((HashMap<String, Object>) adapter.getItem(pos2)).get("sn");
		((HashMap<String, Object>) adapter.getItem(pos2)).put("sn",
		    (Integer) ((HashMap<String, Object>) adapter.getItem(pos1)).get("sn"));
		((HashMap<String, Object>) adapter.getItem(pos1)).put("sn", sn);
	}
	
	// Adjust position: Exchange previous
	public void itemToPrevious() {
		// only below first position
		if (currentPosition != 0) {
			// Exchanges the stored fsn of this record and the one above it, then mirrors the swap
			// in the list; row 0 has nothing above.
			db.execSQL("UPDATE subject SET fsn="
			    + ((HashMap<String, Object>) adapter.getItem(currentPosition - 1))
			        .get("sn") + " WHERE clas_id=" + clasId + " AND content_id="
			    + currentContentId);
			db.execSQL("UPDATE subject SET fsn="
			    + ((HashMap<String, Object>) adapter.getItem(currentPosition))
			        .get("sn")
			    + " WHERE clas_id="
			    + ((HashMap<String, Object>) adapter.getItem(currentPosition - 1))
			        .get("clas_id")
			    + " AND content_id="
			    + ((HashMap<String, Object>) adapter.getItem(currentPosition - 1))
			        .get("content_id"));
			exchangePos(currentPosition - 1, currentPosition);
			adapter.notifyDataSetChanged();
			app.isDBTrans = true;
		}
	}
	
	// Adjust position: Exchange next
	public void itemToNext() {
		// only above last position
		if (currentPosition + 1 != adapter.getCount()) {
			// Same as itemToPrevious with the row below; the last loaded row is left alone.
			db.execSQL("UPDATE subject SET fsn="
			    + ((HashMap<String, Object>) adapter.getItem(currentPosition + 1))
			        .get("sn") + " WHERE clas_id=" + clasId + " AND content_id="
			    + currentContentId);
			db.execSQL("UPDATE subject SET fsn="
			    + ((HashMap<String, Object>) adapter.getItem(currentPosition))
			        .get("sn")
			    + " WHERE clas_id="
			    + ((HashMap<String, Object>) adapter.getItem(currentPosition + 1))
			        .get("clas_id")
			    + " AND content_id="
			    + ((HashMap<String, Object>) adapter.getItem(currentPosition + 1))
			        .get("content_id"));
			exchangePos(currentPosition + 1, currentPosition);
			adapter.notifyDataSetChanged();
			app.isDBTrans = true;
		}
	}
		
	// Adjust position: Move to first
	public void itemToFirst() {
		// In the table the record gets fsn 0, then every favorite with a smaller fsn than its old
		// one, itself included, gains one; moveToFirst mirrors this in the list.
		if (currentPosition != 0) {
			Msg.runThread(getActivity(), new Runnable() {
				public void run() {
					db.execSQL("UPDATE subject SET fsn=0 WHERE clas_id=" + clasId
					    + " AND content_id=" + currentContentId);
					db
					    .execSQL("UPDATE subject SET fsn=fsn+1 WHERE favorite=1 AND fsn<"
					        + ((HashMap<String, Object>) adapter
					            .getItem(currentPosition)).get("sn"));
				}
			}, new Runnable() {
				public void run() {
					moveToFirst(currentPosition);
					adapter.notifyDataSetChanged();
					app.isDBTrans = true;
				}
			});
		}
	}
	
	// Adjust position: Move to last
	public void itemToLast() {
		// The record gets the highest favorite fsn plus one, and favorites above its old fsn drop
		// by one to close the gap; moveToLast mirrors this in the list.
		if (currentPosition + 1 != adapter.getCount()) {
			Msg.runThread(getActivity(), new Runnable() {
				public void run() {
					db
					    .execSQL("UPDATE subject SET fsn=(SELECT MAX(fsn) FROM subject WHERE favorite=1)+1 WHERE clas_id="
					        + clasId + " AND content_id=" + currentContentId);
					db
					    .execSQL("UPDATE subject SET fsn=fsn-1 WHERE favorite=1 AND fsn>"
					        + ((HashMap<String, Object>) adapter
					            .getItem(currentPosition)).get("sn"));
				}
			}, new Runnable() {
				public void run() {
					moveToLast(currentPosition);
					adapter.notifyDataSetChanged();
					app.isDBTrans = true;
				}
			});
		}
	}
	
	// Adjust position: Move to specify
	public void setItemPos() {
		if (!clickFrozen) {
			clickFrozen = true;
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View layout = inflater.inflate(R.layout.position,
			    (ViewGroup) getActivity().findViewById(R.id.ll_position));
			EditText et = (EditText) layout.findViewById(R.id.et_position_pos);
			// The upper bound is the count of all favorites in the table, loaded or not; it stays
			// 1 if the count query returns no row.
			int records = 1;
			Cursor cs = db.rawQuery(
			    "SELECT COUNT(*) FROM subject WHERE favorite=1", null);
			if (cs.moveToFirst()) {
				records = cs.getInt(0);
			}
			et.setHint("1 - " + records);
			cs.close();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.text_94).setIcon(android.R.drawable.ic_dialog_info)
			    .setCancelable(false).setView(layout)
			    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {}
			    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {}
			    });
			AlertDialog dialog = builder.create();
			dialog.show();
			// The positive button's listener is replaced after show(), so the dialog stays open on
			// bad input; CustomListener dismisses it itself.
			Button theButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			theButton.setOnClickListener(new CustomListener(dialog, et, records));
			clickFrozen = false;
		}
	}
	
	// Remove message
	private void removeMsg() {
		tr_msg.removeAllViews();
	}

	// Add message
	private void addMsg() {
		// The empty-list message is text_61 in gray, placed in the tr_msg row.
		TextView tv_msg = new TextView(getActivity());
		tv_msg.setText(R.string.text_61);
		tv_msg.setTextColor(getResources().getColor(R.drawable.Gray31));
		tr_msg.addView(tv_msg);
	}
	
	// Re-order
	public void reorder() {
		if (!clickFrozen) {
			// With nothing loaded there is nothing to sort, so only a toast is shown.
			if (dataList.size() == 0)
				Toast.makeText(getActivity(), R.string.text_61, Toast.LENGTH_SHORT)
				    .show();
			else {
				clickFrozen = true;
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View layout = inflater.inflate(R.layout.reorder,
				    (ViewGroup) getActivity().findViewById(R.id.ll_reorder));
				final EditText et = (EditText) layout
				    .findViewById(R.id.et_reorder_top);
				final RadioButton rb02 = (RadioButton) layout
				    .findViewById(R.id.rd_reorder_02);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.text_89)
				    .setIcon(android.R.drawable.ic_dialog_info).setCancelable(false)
				    .setView(layout)
				    .setPositiveButton(R.string.ok,
				        new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {}
				        })
				    .setNegativeButton(R.string.cancel,
				        new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {}
				        });
				AlertDialog dialog = builder.create();
				dialog.show();
				Button theButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
				// DialogButtonListener gets the dialog, the text field and two runnables: the
				// first holds the SQL, the second reloads the list when sqlResult is true.
				theButton.setOnClickListener(new DialogButtonListener(getActivity(), dialog, et, new Runnable() { 
					public void run() {
						// With no top count every favorite is renumbered, starting from fsn 1.
						int fsn = 1, topCount = 0;
						String whereSQL, etText = et.getText().toString().trim(), orderBy = "ASC;", orderSign = "<";
						if (!etText.equals("")) {
							topCount = Integer.parseInt(etText);
						}
						// The first topCount rows keep their places; the fsn at that offset starts
						// the numbering for the rest. Example: fsn 1..10 and topCount 3 give fsn 4
						// at offset 3, so rows 4..10 are renumbered 4..10 by value. With no row at
						// that offset the condition becomes fsn<0.
						if (topCount > 0) {
							Cursor cs = db.rawQuery("SELECT fsn FROM subject WHERE favorite=1 ORDER BY fsn ASC LIMIT 1 OFFSET " + topCount, null);
							if (cs.moveToFirst()) {
								fsn = cs.getInt(0);
								whereSQL = "fsn>=" + fsn;
							} else {
								whereSQL = "fsn<0";
							}
							cs.close();
						} else {
							whereSQL = "fsn>0";
						}
						// The second radio button sorts descending, which flips the comparison
						// that counts the rows ahead.
						if (rb02.isChecked()) {
							orderBy = "DESC;";
							orderSign = ">";
						}
						sqlResult = true;
						try {
							db.execSQL("PRAGMA foreign_keys=OFF;");
							db.execSQL("BEGIN TRANSACTION;");
							// The new fsn is the number of rows in range whose first-field value
							// sorts before this row's value (after it for DESC), plus fsn. Equal
							// or empty values are told apart by clas_id and content_id, so every
							// row gets its own fsn.
							db.execSQL("REPLACE INTO subject (clas_id,content_id,sn,isexpire,valid_date,expire_date,clicks,fsn,favorite,tag_id,tsn,subject_type,history)" + 
								" SELECT s1.clas_id,s1.content_id,sn,isexpire,valid_date,expire_date,clicks," +
								"(SELECT COUNT(*) FROM subject LEFT JOIN (SELECT clas_id,field_id FROM clas_field WHERE sn=1) clas_field ON subject.clas_id=clas_field.clas_id" +
								" LEFT JOIN contents ON subject.clas_id=contents.clas_id AND subject.content_id=contents.content_id AND clas_field.field_id=contents.field_id" +
								" WHERE favorite=1 AND " + whereSQL + " AND (IFNULL(datavalue,''),subject.clas_id,subject.content_id)" + orderSign + "(IFNULL(t1.datavalue,''),s1.clas_id,s1.content_id))+" + fsn + " AS row_number,favorite,tag_id,tsn,subject_type,history" +
								" FROM subject AS s1 LEFT JOIN (SELECT clas_id,field_id FROM clas_field WHERE sn=1) clas_field ON s1.clas_id=clas_field.clas_id" +
								" LEFT JOIN contents AS t1 ON s1.clas_id=t1.clas_id AND s1.content_id=t1.content_id AND clas_field.field_id=t1.field_id" +
								" WHERE favorite=1 AND " + whereSQL + " ORDER BY datavalue " + orderBy);
							db.execSQL("COMMIT;");
							db.execSQL("PRAGMA foreign_keys=ON;");
						} catch (final Exception e) {
							Msg.mHandler.post(new Runnable() {
								public void run() {
									Msg.popFeedback(getActivity(), e.getMessage());
								}
							});
							// Rolls back only when a transaction is open, turns foreign keys back
							// on, and leaves sqlResult false so the list is not reloaded.
							if (db.inTransaction())
								db.execSQL("ROLLBACK");
							db.execSQL("PRAGMA foreign_keys=ON;");
							sqlResult = false;
						}
					}
				}, new Runnable() {
					public void run() {
						if (sqlResult) {
							reListFavorites();
							app.isDBTrans = true;
						}
					}
				}));
				clickFrozen = false;
			}
		}
	}
	
	// reboot List favorites
	public void reListFavorites() {
		// Empties the list and resets the cursor so loading starts again from the lowest fsn;
		// counters set to 1 let the first page load without waiting for a scroll. A new thread
		// starts only if the old one has ended.
		dataList.clear();
		adapter.notifyDataSetChanged();
		endPosition = -1;
		endSN = 0;
		displayTimes = 1;
		loadTimes = 1;
		isLoadCompleted = false;
		bootListFavorites();
	}

	public void changeTag(int clasId, int contentId, int tagId, String tagNm) {
		// Only the first matching row is changed, since the pair of ids names one record.
		for (int i = 0; i < adapter.getCount(); i++) {
			if ((Integer) ((HashMap<String, Object>) adapter.getItem(i))
			    .get("clas_id") == clasId
			    && (Integer) ((HashMap<String, Object>) adapter.getItem(i))
			        .get("content_id") == contentId) {
				((HashMap<String, Object>) adapter.getItem(i)).put("tag_id", tagId);
				((HashMap<String, Object>) adapter.getItem(i)).put("tag_nm", tagNm);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	public void setDB(SQLiteDatabase mydb) {
		db = mydb;
	}

	/**
	 * isLoadCompleted ends the loader's outer loop and the zero counters end its inner loop.
	 */
	public void endThread() {
		isLoadCompleted = true;
		loadTimes = 0;
		displayTimes = 0;
	}

	@Override
	public void onDetach() {
		// The loader is stopped before the listener is cleared.
		endThread();
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		public void onFavoriteFragmentCreated(String param1, String param2);

		public void onFavoriteFragmentRemoved();

		public void onFavoriteFragmentDeleted(int clasId, int tagId);

		public void onFavoriteFragmentTagSelected(int oriTagId, int tagId);

		public void onDbFailed();
	}
	
    // Position
	class CustomListener implements View.OnClickListener {
		private Dialog dialog;
		private EditText et;
		/**
		 * Total number of favorites from setItemPos, the highest position allowed.
		 */
		private int maxASN;

		public CustomListener(Dialog dialog, EditText editText, int records) {
			this.dialog = dialog;
			this.et = editText;
			this.maxASN = records;
		}

		@Override
		public void onClick(View v) {
			// The trimmed text is written back; empty input only shows a toast and keeps the
			// dialog open.
			String etText = et.getText().toString().trim();
			et.setText(etText);
			if (etText.equals("")) {
				Toast.makeText(getActivity(), R.string.msg_126, Toast.LENGTH_SHORT)
				    .show();
			} else {
				final int newASN = Integer.parseInt(etText);
				if (newASN >= 1 && newASN <= maxASN) {
					Msg.hideSoftInput(getActivity(), et);
					int currentASN = Integer
					    .parseInt(((HashMap<String, Object>) adapter
					        .getItem(currentPosition)).get("asn").toString());
					final int currentSN = Integer
					    .parseInt(((HashMap<String, Object>) adapter
					        .getItem(currentPosition)).get("sn").toString());
					// Neighbors use the swap methods, and 1 or maxASN use the move-to-end methods.
					// Other targets shift the rows in between.
					if (newASN + 1 == currentASN) {
						itemToPrevious();
					} else if (newASN - 1 == currentASN) {
						itemToNext();
					} else if (newASN == 1) {
						itemToFirst();
					} else if (newASN == maxASN) {
						itemToLast();
					} else if (newASN < currentASN) {
						// In one transaction the record parks at fsn 0, rows from newSN to below
						// currentSN gain one, and the parked row takes newSN. Example: sn 1..5
						// with the record at asn 5 and newASN 2: rows 2,3,4 become 3,4,5 and the
						// record takes 2.
						final int newSN = Integer
						    .parseInt(((HashMap<String, Object>) adapter
						        .getItem(newASN - 1)).get("sn").toString());
						Msg.runThread(getActivity(), new Runnable() {
							public void run() {
								db.execSQL("BEGIN TRANSACTION;");
								db.execSQL("UPDATE subject SET fsn=0 WHERE favorite=1 AND fsn="
								    + currentSN);
								db.execSQL("UPDATE subject SET fsn=fsn+1 WHERE favorite=1 AND fsn>="
								    + newSN + " AND fsn<" + currentSN);
								db.execSQL("UPDATE subject SET fsn=" + newSN
								    + " WHERE favorite=1 AND fsn=0");
								db.execSQL("COMMIT;");
							}
						}, new Runnable() {
							public void run() {
								HashMap<String, Object> tmpMap = (HashMap<String, Object>) ((HashMap<String, Object>) adapter
								    .getItem(currentPosition)).clone();
								dataList.remove(currentPosition);
								dataList.add(newASN - 1, tmpMap);
								((HashMap<String, Object>) adapter.getItem(newASN - 1))
								    .put("asn", newASN);
								((HashMap<String, Object>) adapter.getItem(newASN - 1))
								    .put("sn", newSN);
								// Rows from the target up to the record's old place gain one in
								// asn and sn, as in the table.
								for (int i = newASN; i <= currentPosition; i++) {
									((HashMap<String, Object>) adapter.getItem(i)).put("asn",
									    i + 1);
									((HashMap<String, Object>) adapter.getItem(i)).put("sn",
									    (Integer) ((HashMap<String, Object>) adapter.getItem(i))
									        .get("sn") + 1);
								}
								adapter.notifyDataSetChanged();
								app.isDBTrans = true;
							}
						});
					} else if (newASN > currentASN) {
						int newSN;
						// A target beyond the loaded rows takes its sn from the table at that
						// offset; with no row there, the last loaded row's sn is used.
						if (newASN > dataList.size()) {
							Cursor cs = db.rawQuery("SELECT fsn FROM subject WHERE favorite=1 ORDER BY fsn ASC LIMIT 1 OFFSET "
							    + (newASN - 1), null);
							if (cs.moveToFirst()) {
								newSN = cs.getInt(0);
							} else {
								newSN = Integer
								    .parseInt(((HashMap<String, Object>) adapter
								        .getItem(dataList.size() - 1)).get("sn")
								        .toString());
							}
							cs.close();
						} else {
							newSN = Integer
							    .parseInt(((HashMap<String, Object>) adapter
							        .getItem(newASN - 1)).get("sn").toString());
						}
						final int newSNb = newSN;
						Msg.runThread(getActivity(), new Runnable() {
							public void run() {
								db.execSQL("BEGIN TRANSACTION;");
								// Mirror of the upward case: rows above currentSN up to newSNb
								// lose one and the parked row takes newSNb.
								db.execSQL("UPDATE subject SET fsn=0 WHERE favorite=1 AND fsn="
								    + currentSN);
								db.execSQL("UPDATE subject SET fsn=fsn-1 WHERE favorite=1 AND fsn>"
								    + currentSN + " AND fsn<=" + newSNb);
								db.execSQL("UPDATE subject SET fsn=" + newSNb
								    + " WHERE favorite=1 AND fsn=0");
								db.execSQL("COMMIT;");
							}
						}, new Runnable() {
							public void run() {
								// When the target lies past the loaded rows, the row is only
								// dropped and the cursor steps back one row, as in moveToLast.
								if (newASN > adapter.getCount()) {
									endPosition -= 1;
									endSN -= 1;
									dataList.remove(currentPosition);
									for (int i = currentPosition; i < dataList.size(); i++) {
										((HashMap<String, Object>) adapter.getItem(i)).put(
										    "asn", i + 1);
										((HashMap<String, Object>) adapter.getItem(i)).put(
										    "sn",
										    (Integer) ((HashMap<String, Object>) adapter
										        .getItem(i)).get("sn") - 1);
									}
								} else {
									// The clone goes in at newASN before the original is removed,
									// so it ends at newASN-1. Example: sn 1..5, record at index 1,
									// newASN 4 and newSN 4: rows with sn 3 and 4 move up to 2 and
									// 3, and the record takes 4.
									HashMap<String, Object> tmpMap = (HashMap<String, Object>) ((HashMap<String, Object>) adapter
									    .getItem(currentPosition)).clone();
									dataList.add(newASN, tmpMap);
									dataList.remove(currentPosition);
									((HashMap<String, Object>) adapter.getItem(newASN - 1))
									    .put("asn", newASN);
									((HashMap<String, Object>) adapter.getItem(newASN - 1))
									    .put("sn", newSNb);
									for (int i = currentPosition; i < newASN - 1; i++) {
										((HashMap<String, Object>) adapter.getItem(i)).put(
										    "asn", i + 1);
										((HashMap<String, Object>) adapter.getItem(i)).put(
										    "sn",
										    (Integer) ((HashMap<String, Object>) adapter
										        .getItem(i)).get("sn") - 1);
									}
								}
								adapter.notifyDataSetChanged();
								app.isDBTrans = true;
							}
						});
					}
					// Closes only after a valid position; out-of-range input shows the allowed
					// range and keeps the dialog open.
					dialog.dismiss();
				} else {
					Toast.makeText(
					    getActivity(),
					    getString(R.string.msg_126) + "(1 - " + maxASN + ")",
					    Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
