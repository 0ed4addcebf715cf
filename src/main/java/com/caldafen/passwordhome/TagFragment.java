/*
 * Shows the user's tags as a list that loads in pages on a background thread, and lets the user
 * open, add, edit, delete and reorder tags from a context menu. A scroll listener raises request
 * counters, and the loader thread in bootListTag answers each request with listTag, which reads
 * the next page of rows by sort number (sn) and hands them to the UI thread. The edit and reorder
 * actions change the tag and subject tables first, then patch tagList in place so its rows and sn
 * values stay the same as the database without a reload. The hosting activity must implement
 * OnFragmentInteractionListener, which is told of creation, database failure, tag updates and
 * deletions.
 */
package com.caldafen.passwordhome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TagFragment extends Fragment {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private String mParam1;
	private String mParam2;
	private SQLiteDatabase db;
	private ListView lv_tag;
	private TableRow tr_msg;
	private TextView tv_footerMsg;
	private ArrayList<HashMap<String, Object>> tagList = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adapter;
	private boolean sqlResult;
	private View rootView;
	private MyApplication app;
	/**
	 * Number of subjects with no tag (tag_id NULL or 0), shown on the btn_noTag label.
	 */
	private int noTags = 0;
	private Button btn_noTag;
	private OnFragmentInteractionListener mListener;
	/**
	 * Index in tagList of the last row loaded from the database; -1 means nothing has been loaded
	 * yet.
	 */
	private int endPosition = -1;
	/**
	 * sn of the last loaded row, used as the lower bound for the next page (sn > endSN); 0 starts
	 * from the first tag.
	 */
	private int endSN = 0;
	private Thread loadThread;
	/**
	 * Set once a page comes back short or loading is stopped; it ends the loader thread's outer
	 * loop and stops the scroll listener from asking for more.
	 */
	private volatile boolean isLoadCompleted = false;
	/**
	 * loadTimes counts pages requested and not yet queried; displayTimes counts requested pages
	 * not yet shown by the UI thread. The loader only queries when they are equal, so one page is
	 * shown before the next query starts. For example, a scroll makes both 1; after the query
	 * loadTimes is 0 and displayTimes stays 1 until the posted notify runs.
	 */
	private volatile int loadTimes = 0;
	private volatile int displayTimes = 0;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param param1
	 *            Parameter 1.
	 * @param param2
	 *            Parameter 2.
	 * @return A new instance of fragment TagFragment.
	 */
	public static TagFragment newInstance(String param1, String param2) {
		TagFragment fragment = new TagFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getActivity().getApplication();
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
		// mListener is already set here because onAttach runs before onCreate, so an activity
		// without the interface has failed before this point.
		mListener.onTagFragmentCreated(mParam1, mParam2);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tag, container, false);
		db = SQLite.getDB(getActivity());
		// Without a database only the inflated view is returned; the list, footer, button and
		// loader are left unset.
		if (db == null) {
			mListener.onDbFailed();
		} else {
		tr_msg = (TableRow) rootView.findViewById(R.id.tr_tag_msg);
		lv_tag = (ListView) rootView.findViewById(R.id.lv_tag_tag);
		lv_tag.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// The footer view is added after the data rows, so the position equal to
				// tagList.size() is the footer, which gets no menu.
				if (((AdapterView.AdapterContextMenuInfo) menuInfo).position != tagList
						.size()) {
					menu.setHeaderTitle(R.string.contextmenu_32);
					menu.add(0, 2, 0, R.string.contextmenu_33);
					menu.add(0, 3, 1, R.string.contextmenu_34);
					menu.add(0, 4, 2, R.string.contextmenu_35);
					menu.add(0, 5, 3, R.string.contextmenu_36);
					menu.add(0, 6, 4, R.string.contextmenu_37);
					menu.add(0, 7, 5, R.string.contextmenu_38);
					menu.add(0, 8, 6, R.string.contextmenu_39);
				}

			}
		});
		lv_tag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position != tagList.size()) {
					int tagId = Integer.parseInt(((HashMap) adapter
							.getItem(position)).get("tag_id").toString());
					// Tag id 0 stands for subjects with no tag, so it is labelled with the same
					// text as btn_noTag and not with a row name.
					listTagData(
							tagId,
							tagId == 0 ? getString(R.string.text_82)
									: ((HashMap) adapter.getItem(position))
											.get("tag_nm").toString());
				}
			}
		});
		LayoutInflater footerInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = footerInflater.inflate(R.layout.layout_footer, null,
				false);
		tv_footerMsg = (TextView) footerView
				.findViewById(R.id.tv_layoutfooter_msg);
		lv_tag.addFooterView(footerView);
		adapter = new SimpleAdapter(getActivity(), tagList, R.layout.list_tag,
				new String[] { "icon", "tag_nm", "remark", "count", "tag_id",
						"sn" }, new int[] { R.id.iv_listtag_icon,
						R.id.tv_listtag_tagnm, R.id.tv_listtag_remark,
						R.id.tv_listtag_count, R.id.tv_listtag_tagid,
						R.id.tv_listtag_sn });
		lv_tag.setAdapter(adapter);
		lv_tag.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Asks for one more page when the last visible row is within Msg.I_LOAD_PADDING
				// rows of the end, up to Msg.I_LOAD_MAXTIMES requests waiting at once. Both
				// counters rise together under the fragment lock, which the loader also takes when
				// it lowers loadTimes.
				if (!isLoadCompleted && loadTimes < Msg.I_LOAD_MAXTIMES && (firstVisibleItem + visibleItemCount+Msg.I_LOAD_PADDING) >= totalItemCount) {
					synchronized (TagFragment.this) { displayTimes++; loadTimes++; }
				}
				// The footer text changes only when the footer row is on screen: one text once
				// everything is loaded, another while more may come.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					footerMsg(isLoadCompleted);
				}
			}
		});
		btn_noTag = (Button) rootView.findViewById(R.id.btn_listtag_notag);
		btn_noTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listTagData(0, getString(R.string.text_82));
			}
		});
		// setNoTags reads the database, so it must run after db is set above.
		setNoTags();
		bootListTag();
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	public int getListCount() {
		return tagList.size();
	}

	public void resetMessage() {
		if (getListCount() == 0) {
			removeMsg();
			addMsg();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu choices go to every fragment in the activity, so only the fragment the user
		// can see handles them; the others return false.
		if (this.getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			final int currentMenuPos = menuInfo.position;
			final int id = Integer.parseInt(((HashMap) adapter
					.getItem(currentMenuPos)).get("tag_id").toString());
			switch (item.getItemId()) {
			case 2:// New
				editTag(0);
				return true;
			case 3:// Modify
				editTag(id);
				return true;
			case 4:// delete
				String nm = ((TextView) menuInfo.targetView
						.findViewById(R.id.tv_listtag_tagnm)).getText()
						.toString();
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						getActivity());

				String msg = getResources().getString(R.string.msg_117)
						+ "\n\n[" + nm + "]";
				// The row's subject count decides the path below: a tag with subjects is handed to
				// Msg.popRun with a second message and the removal as a Runnable, while an empty
				// tag is removed at once.
				final int count = Integer
						.parseInt(((HashMap) adapter.getItem(currentMenuPos))
								.get("count").toString());
				dialog.setTitle(R.string.msg_119)
						.setMessage(msg)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setCancelable(false)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (count>0){
											Msg.popRun(getActivity(),R.string.msg_118,new Runnable(){
												public void run() {
													removeTag(id,
															currentMenuPos,count);
												}
											});
										}else{
										removeTag(id,
												currentMenuPos,0);
										}
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
				return true;
			case 5:
				// Moving up swaps sn values with the row above, first in the database and then in
				// the list through exchangePos, so the two stay in the same order.
				if (currentMenuPos != 0){//先頭以外
					db.execSQL("UPDATE tag SET sn="
							+ ((HashMap) adapter.getItem(currentMenuPos - 1))
									.get("sn") + " WHERE tag_id=" + id);
					db.execSQL("UPDATE tag SET sn="
							+ ((HashMap) adapter.getItem(currentMenuPos))
									.get("sn")
							+ " WHERE tag_id="
							+ ((HashMap) adapter.getItem(currentMenuPos - 1))
									.get("tag_id"));
					exchangePos(currentMenuPos - 1, currentMenuPos);
					adapter.notifyDataSetChanged();
					app.isDBTrans = true;
					return true;
				}
				break;
			case 6:
				// Moving down works like moving up but uses the next row; the last loaded row has
				// no row below it to swap with.
				if (currentMenuPos + 1 != adapter.getCount()){//尾以外
					db.execSQL("UPDATE tag SET sn="
							+ ((HashMap) adapter.getItem(currentMenuPos + 1))
									.get("sn") + " WHERE tag_id=" + id);
					db.execSQL("UPDATE tag SET sn="
							+ ((HashMap) adapter.getItem(currentMenuPos))
									.get("sn")
							+ " WHERE tag_id="
							+ ((HashMap) adapter.getItem(currentMenuPos + 1))
									.get("tag_id"));
					exchangePos(currentMenuPos + 1, currentMenuPos);
					adapter.notifyDataSetChanged();
					app.isDBTrans = true;
					return true;
				}
				break;
			case 7://先頭へ
				if (currentMenuPos != 0){
					// The database is changed on a worker through Msg.runThread, and the list is
					// rearranged in the second Runnable. The moved tag gets sn 0, then every tag
					// with a smaller sn (itself included) goes up by 1, so the moved tag ends at
					// sn 1.
					Msg.runThread(getActivity(), new Runnable() {
						public void run() {
							db.execSQL("UPDATE tag SET sn=0 WHERE tag_id=" + id);
							db.execSQL("UPDATE tag SET sn=sn+1 WHERE tag_id>0 AND sn<"+((HashMap) adapter
									.getItem(currentMenuPos)).get("sn"));
						}
					}, new Runnable() {
						public void run() {
							moveToFirst(currentMenuPos);
							adapter.notifyDataSetChanged();
							app.isDBTrans = true;
						}
					});
					return true;
				}
				break;
			case 8://末尾へ
				if (currentMenuPos + 1 != adapter.getCount()){
					// The moved tag takes the largest sn plus one, then every sn above its old
					// value drops by 1, which closes the gap it left. For example, sn 1,2,3 with
					// row 1 moved gives 4, then 1,2,3 again with the moved tag last.
					Msg.runThread(getActivity(), new Runnable() {
						public void run() {
							db.execSQL("UPDATE tag SET sn=(SELECT MAX(sn) FROM tag)+1 WHERE tag_id="+id);
							db.execSQL("UPDATE tag SET sn=sn-1 WHERE sn>"+((HashMap) adapter
									.getItem(currentMenuPos)).get("sn"));
						}
					}, new Runnable() {
						public void run() {
							moveToLast(currentMenuPos);
							adapter.notifyDataSetChanged();
							app.isDBTrans = true;
						}
					});
					return true;
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		return false;
	}
	
	/**
	 * Opens the subjects of one tag under request code 1, which onActivityResult does not handle.
	 */
	private void listTagData(int tagId,String tagNm){
		startActivityForResult(
				new Intent(getActivity(),
						ListTagDataActivity.class).putExtra(
						"tagId", tagId).putExtra("tagNm", tagNm)
				, 1);		
	}

	/**
	 * Keeps the list in step with the move-to-last SQL. When every row is loaded, a copy goes to
	 * the end with the last sn plus one and the sn values after the old spot drop by 1: [1,2,3]
	 * moving index 0 becomes [1,2,3,4], then [2,3,4], then [1,2,3]. When rows are still unloaded,
	 * the row just leaves the loaded window. Its pre-shift sn on the row before the old last one
	 * equals the last row's sn after the shift, so it becomes endSN for the next page.
	 */
	private void moveToLast(int index){
		if (isLoadCompleted){
			tagList.add(tagList.size(),(HashMap<String, Object>) ((HashMap<String, Object>) adapter
					.getItem(index)).clone());
			((HashMap) adapter.getItem(tagList.size()-1)).put("sn",(Integer) ((HashMap) adapter.getItem(tagList.size()-2)).get("sn")+1);
		}else{
			endSN=(Integer) ((HashMap) adapter.getItem(--endPosition)).get("sn");
		}
		tagList.remove(index);
		for (int i = index; i < tagList.size(); i++) {
			((HashMap) adapter.getItem(i)).put("sn",(Integer) ((HashMap) adapter.getItem(i)).get("sn")-1);
		}
	}
	
	/**
	 * Places a copy of the row at the front, drops the original (now one index further along),
	 * sets the copy to sn 0, then adds 1 to rows 0..index. [1,2,3] moving index 2 gives [3,1,2],
	 * then [0,1,2], then [1,2,3], which matches the SQL.
	 */
	private void moveToFirst(int index){
		tagList.add(0, (HashMap<String, Object>) ((HashMap<String, Object>) adapter
				.getItem(index)).clone());
		tagList.remove(index+1);
		((HashMap) adapter.getItem(0)).put("sn",0);
		for (int i = 0; i <= index; i++) {
			((HashMap) adapter.getItem(i)).put("sn",(Integer) ((HashMap) adapter.getItem(i)).get("sn")+1);
		}		
	}
	
	/**
	 * sn values stay tied to positions while the row maps change places: the sn values are swapped
	 * first, then the maps are swapped, so each position keeps its sn order.
	 */
	private void exchangePos(int pos1, int pos2) {
		int sn = (Integer) ((HashMap) adapter.getItem(pos1)).get("sn");
		((HashMap) adapter.getItem(pos1)).put("sn",
				(Integer) ((HashMap) adapter.getItem(pos2)).get("sn"));
		((HashMap) adapter.getItem(pos2)).put("sn", sn);
		HashMap<String, Object> tmpMap = (HashMap<String, Object>) ((HashMap<String, Object>) adapter
				.getItem(pos1)).clone();
		tagList.set(pos1, (HashMap<String, Object>) adapter.getItem(pos2));
		tagList.set(pos2, tmpMap);
	}

	private void footerMsg(boolean completed) {
		if (completed) {
			tv_footerMsg.setText(R.string.text_998);
		} else {
			tv_footerMsg.setText(R.string.text_21);
		}
	}

	/**
	 * Only one loader thread runs at a time. A new one starts when none exists or the previous one
	 * has ended, for example after actvateBootListTag clears isLoadCompleted.
	 */
	public void bootListTag() {
		if (db!=null&&(loadThread==null||!loadThread.isAlive())){
		loadThread = new Thread(new Runnable() {
			public void run() {
				// Loads a page whenever a scroll request is pending and the previous page has been displayed
				while (!isLoadCompleted) {
					while (loadTimes > 0) {
						if (loadTimes == displayTimes) {
							try{
								listTag();
							}catch (Exception e) {
								// A failed page ends loading for good; the alert is shown on the
								// UI thread through Msg.mHandler.
								isLoadCompleted=true;
								Msg.mHandler.post(new Runnable() {
									public void run() {
										Msg.popAlert(
												getActivity(),
												getString(R.string.msg_103),
												getString(R.string.msg_104)
														+ e.getMessage());
									}
								});
							}
							synchronized (TagFragment.this) { loadTimes--; }
							Msg.mHandler.post(new Runnable() {
								public void run() {
									adapter.notifyDataSetChanged();
									displayTimes--;
								}
							});
						}
					}
				}
				// With no rows loaded, the empty-list text is shown through the UI handler.
				if (tagList.size() == 0) {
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

	/**
	 * Shows the empty-list text only while the list is empty, removing any earlier copy first so
	 * it never appears twice.
	 */
	private void isMsg() {
		Msg.mHandler.post(new Runnable() {
			public void run() {
				removeMsg();
				if (tagList.size() == 0) {
					addMsg();
				}
			}
		});
	}

	private void addMsg() {
		TextView tv_msg = new TextView(getActivity());
		tv_msg.setText(R.string.text_85);
		tv_msg.setTextColor(getResources().getColor(R.drawable.Gray31));
		tr_msg.addView(tv_msg);
	}

	private void removeMsg() {
		tr_msg.removeAllViews();
	}

	public void editTag(int tagId) {
		startActivityForResult(
				new Intent(getActivity(), AddTagActivity.class).putExtra(
						"tagId", tagId), 0);
	}

	/**
	 * Deleting a tag moves its subjects to the untagged group. Their tsn is raised by the largest
	 * untagged tsn, so they come after the subjects already there: with a largest tsn of 10, tsn 1
	 * and 2 become 11 and 12. The update and the delete run in one transaction that is rolled back
	 * on any exception, and sqlResult tells the UI step whether to touch the list.
	 */
	private void removeTag(final int id, final int pos, final int count) {
		sqlResult = true;
		Msg.runThread(getActivity(), new Runnable() {
			public void run() {
				try {
					// This is checked before the delete so the app notices when the tag it stores
					// as the share-link tag no longer exists.
					if (id == app.getShareLinkTagId()) {
						app.setShareLinkTagIdChanged(true);
					}
					Cursor cs=db.rawQuery("SELECT IFNULL(MAX(tsn),0) FROM subject WHERE tag_id=0", null);
					cs.moveToFirst();
					int maxSn=cs.getInt(0);
					cs.close();
					db.execSQL("BEGIN TRANSACTION;");
					db.execSQL("UPDATE subject SET tsn=tsn+"+maxSn+" WHERE tag_id=" + id);
					db.execSQL("UPDATE subject SET tag_id=0 WHERE tag_id=" + id);
					db.execSQL("DELETE FROM tag WHERE tag_id=" + id);
					db.execSQL("COMMIT;");
				} catch (Exception e) {
					Msg.mHandler.post(new Runnable() {
						public void run() {
							Msg.popFeedback(getActivity(), e.getMessage());
						}
					});
					db.execSQL("ROLLBACK");
					sqlResult = false;
				}
				app.isDBTrans = true;
			}

		}, new Runnable() {
			public void run() {
				if (sqlResult) {
					// Keeps the page cursor on the last loaded row. A row removed before it shifts
					// it down by one. Removing the last loaded row itself moves the cursor to the
					// row before it, or resets it to the start (-1 and sn 0) when that was the
					// only row.
					if (endPosition > pos) {
						endPosition--;
					} else {
						if (endPosition == 0) {
							endPosition--;
							endSN = 0;
						} else {
							endSN = (Integer) ((HashMap) adapter
									.getItem(--endPosition)).get("sn");
						}
					}
					tagList.remove(pos);
					adapter.notifyDataSetChanged();
					isMsg();
					// The untagged count is read again because the deleted tag's subjects now have
					// tag_id 0.
					setNoTags();
					mListener.onTagFragmentDeleted(count);
				}
			}
		});
	}

	public void setNoTags() {
		Cursor cs = db.rawQuery(
				"SELECT COUNT(*) FROM subject WHERE tag_id IS NULL OR tag_id=0",
				null);
		if (cs.moveToFirst()) {
			noTags = cs.getInt(0);
		}
		cs.close();
		setNoTagText();
	}

	public void setNoTagText() {
		btn_noTag.setText(getResources().getString(R.string.text_82) + "("
				+ String.valueOf(noTags) + ")");
	}

	/**
	 * Restarts paging from the current cursor with one page already requested (both counters at
	 * 1). It does nothing while a load is still in progress.
	 */
	public void actvateBootListTag() {
		if (isLoadCompleted) {
			isLoadCompleted = false;
			displayTimes = 1;
			loadTimes = 1;
			bootListTag();
		}
	}

	/**
	 * Returns false when the tag name did not change, so onActivityResult tells the listener only
	 * about renames. Id 0 means a new tag was added, and it is picked up by restarting paging; a
	 * missing id (position equal to the count) is ignored.
	 */
	private boolean updateTagData(int id) {
		boolean result = true;
		if (id == 0) {
			removeMsg();
			actvateBootListTag();
		} else {
			int pos = getPositionByTagId(id);
			if (pos < adapter.getCount()) {
				Cursor cs = db.rawQuery(
						"SELECT icon,tag_nm,remark FROM tag WHERE tag_id=" + id,
						null);
				cs.moveToFirst();
				if (cs.getString(1).equals(
						((HashMap) adapter.getItem(pos)).get("tag_nm")
								.toString())) {
					result = false;
				} else {
					((HashMap) adapter.getItem(pos)).put("tag_nm",
							cs.getString(1));
				}
				((HashMap) adapter.getItem(pos)).put("icon",
						ImageAdapter.getImageID(cs.getInt(0)));
				((HashMap) adapter.getItem(pos)).put("remark", cs.getString(2));
				cs.close();
				if (id == app.getShareLinkTagId()) {
					app.setShareLinkTagIdChanged(true);
				}
				adapter.notifyDataSetChanged();
			}
		}
		return result;
	}

	/**
	 * Returns adapter.getCount() when no loaded row has the id, and callers test for that value.
	 */
	private int getPositionByTagId(int id) {
		int i;
		for (i = 0; i < adapter.getCount(); i++) {
			if (((Integer) ((HashMap) adapter.getItem(i))
					.get("tag_id")).intValue() == id) {
				break;
			}
		}
		return i;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 0 comes from editTag; the result extra says whether the tag was saved.
		case 0:// Tag
			if (data.getExtras().getBoolean("result")) {
				app.isDBTrans = true;
				if (updateTagData(data.getExtras().getInt("tagId"))) {
					mListener.onTagFragmentUpdated(data.getExtras().getInt(
							"tagId"));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Counts are read in sn order and limited to the number of loaded rows, so the n-th result is
	 * written to the n-th list row, which relies on tagList being in sn order.
	 */
	public void updateTagCount() {
		Cursor cs = db.rawQuery("SELECT IFNULL(subject.count,0) FROM tag"
				+ " LEFT JOIN ("
				+ "SELECT tag_id,COUNT(*)AS count FROM subject WHERE tag_id>0"
				+ " GROUP BY tag_id"
				+ ") AS subject ON tag.tag_id=subject.tag_id"
				+ " WHERE tag.tag_id>0 ORDER BY sn LIMIT " + adapter.getCount(),
				null);
		int i = 0;
		while (cs.moveToNext()) {
			((HashMap) adapter.getItem(i++)).put("count", cs.getInt(0));
		}
		cs.close();
		adapter.notifyDataSetChanged();
	}

	public void updateTagCount(int id) {
		int pos = getPositionByTagId(id);
		if (pos < adapter.getCount()) {
			Cursor cs = db.rawQuery("SELECT COUNT(*) FROM subject WHERE tag_id="
					+ id, null);
			cs.moveToFirst();
			((HashMap) adapter.getItem(pos)).put("count", cs.getInt(0));
			cs.close();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Refreshes the counts of both tags after a subject moves from one to the other. A tag id of 0
	 * or less means no tag, so the untagged count is read again instead.
	 */
	public void tagItemMoved(int tagId1, int tagId2) {

		if (tagId1 != tagId2) {
			if (tagId1 > 0) {
				updateTagCount(tagId1);
				if (tagId2 > 0) {
					updateTagCount(tagId2);
				} else {
					setNoTags();
				}
			} else {
				setNoTags();
				updateTagCount(tagId2);
			}
		}

	}

	public void tagItemChanged(int tagId) {
		if (tagId > 0) {
			updateTagCount(tagId);
		} else {
			setNoTags();
		}
	}

	/**
	 * Runs on the loader thread. It reads up to 40 tags after endSN with their subject counts, and
	 * advances endSN and endPosition for each row. The rows are added to tagList on the UI thread,
	 * because the adapter reads that list. A page with fewer than Msg.I_LOAD_RECORDS rows marks
	 * loading as complete.
	 */
	private void listTag() {
		if (db != null) {
		Cursor cs = db.rawQuery(
				"SELECT tag.icon,tag.tag_id,tag.tag_nm,tag.sn,tag.remark,IFNULL(subject.count,0)AS count FROM"
				+ " (SELECT * FROM tag WHERE tag.tag_id>0 AND sn>"
				+ endSN
				+ " ORDER BY sn LIMIT 40) AS tag"
				+ " LEFT JOIN ("
				+ "SELECT tag_id,COUNT(*)AS count FROM subject"
				+ " GROUP BY tag_id"
				+ ") AS subject ON"
				+ " tag.tag_id=subject.tag_id "
				, null);
		while (db!=null&&cs.moveToNext()) {
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon", ImageAdapter.getImageID(cs.getInt(0)));
			map.put("tag_id", cs.getInt(1));
			map.put("tag_nm", cs.getString(2));
			endSN=cs.getInt(3);
			endPosition++;
			map.put("sn",endSN);
			map.put("remark", cs.getString(4));
			map.put("count", cs.getInt(5));
			Msg.mHandler.post(new Runnable() {
				public void run() {
					tagList.add(map);
				}
			});
		}
		if (cs.getCount() == 0 || cs.getCount() < Msg.I_LOAD_RECORDS) {
			isLoadCompleted = true;
		}
		cs.close();
		}
	}

	public void setDB(SQLiteDatabase mydb) {
		db = mydb;
	}

	/**
	 * Ends both loops of the loader thread: the inner loop stops at loadTimes 0 and the outer loop
	 * at isLoadCompleted.
	 */
	public void endThread() {
		isLoadCompleted = true;
		loadTimes = 0;
		displayTimes = 0;
	}

	public void onDetach() {
		endThread();
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		public void onDbFailed();

		public void onTagFragmentCreated(String mParam1, String mParam2);

		public void onTagFragmentUpdated(int tagId);

		public void onTagFragmentDeleted(int count);
	}

}
