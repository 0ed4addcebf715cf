/*
 * Shows the rows of the clas table as a paged ListView and lets the user add, edit, delete,
 * reorder and export them to CSV. onCreateView opens the database, wires the list, footer, adapter
 * and scroll listener, then starts a loader thread; each time the list nears its end, onScroll
 * raises a pair of counters and the thread reads the next batch through listClas. clasList backs
 * the SimpleAdapter and is kept in step with the database by hand after every change, with
 * endPosition and endSN marking the last loaded row. The host activity must implement
 * OnFragmentInteractionListener, which onAttach casts before onCreate uses it.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class ClasFragment extends Fragment {

    /**
     * Backing data of the SimpleAdapter; each map holds icon, clas_nm, remark, count, clas_id, sn
     * and clas_type and is kept in ascending sn order, so list position and sn order agree.
     */
    private ArrayList<HashMap<String, Object>> clasList =
            new ArrayList<HashMap<String, Object>>();
    private View rootView;
    private TableRow tr_msg;
    private ListView lv_clas;
    private TextView tv_footerMsg;

    private MyApplication app;
    private SQLiteDatabase db;

    private SimpleAdapter adapter;
    /**
     * At most one loader runs at a time: bootListClas starts a new thread only when this one is
     * null or finished.
     */
    private Thread loadThread;
    /**
     * Result flag shared by removeClas and the CSV export; each sets it at its start and reads it
     * in its follow-up Runnable.
     */
    private boolean sqlResult;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Only read from the arguments and handed to the listener in onCreate.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Index in clasList of the last row listClas has read; -1 means no row is loaded yet.
     */
    private int endPosition = -1;
    /**
     * sn of the last loaded row; listClas reads only rows with a greater sn, so 0 starts from the
     * beginning.
     */
    private int endSN = 0;
    /**
     * Set once a batch comes back short or a load fails; it stops scroll-triggered loading and
     * ends the loader thread's outer loop.
     */
    private volatile boolean isLoadCompleted = false;
    /**
     * Number of batch loads requested by onScroll and not yet read by the loader thread.
     */
    private volatile int loadTimes = 0;
    /**
     * Number of requested batches whose adapter refresh has not yet run; the loader reads the next
     * batch only when it equals loadTimes.
     */
    private volatile int displayTimes = 0;


    /**
     * Set in onAttach and cleared in onDetach, so callbacks are only valid while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * インスタンスの生成と変数を受け渡し
     *
     * @param param1
     * @param param2
     * @return
     */
    public static ClasFragment newInstance(String param1, String param2) {
        ClasFragment fragment = new ClasFragment();
        // The values go into the argument Bundle so they survive recreation of the fragment;
        // onCreate reads them back.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ClasFragment() {
        // Required empty public constructor
    }

    /**
     * onCreate
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // グローバル変数呼び出し
        app = (MyApplication) getActivity().getApplication();

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Needs mListener, which onAttach sets before onCreate runs in the fragment lifecycle.
        mListener.onClasFragmentCreated(mParam1, mParam2);

    }

    /**
     * onCreateView
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return view
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_clas, container, false);

        // DB取得
        db = SQLite.getDB(getActivity());
        // Without a database the view is returned bare: no list, adapter or loader is set up and
        // the host is told through onDbFailed.
        if (db == null) {
            // DB取得・保持失敗
            mListener.onDbFailed();
            return rootView;
        }

        // Viewオブジェクト取得
        tr_msg = (TableRow) rootView.findViewById(R.id.tr_clas_msg);
        lv_clas = (ListView) rootView.findViewById(R.id.lv_clas_clas);

        // コンテキストメニュー設定(長押しメニュー)
        lv_clas.setOnCreateContextMenuListener(
                new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(
                            ContextMenu menu,
                            View v,
                            ContextMenu.ContextMenuInfo menuInfo) {
                        // 長押し位置を取得
                        AdapterView.AdapterContextMenuInfo info =
                                (AdapterView.AdapterContextMenuInfo) menuInfo;
                        // リストがダミーでない場合メニュー表示
                        if(info.position != clasList.size()) {
                            // Rows only: the footer added below sits at position clasList.size().
                            // The item ids 2 to 9 are the cases handled in onContextItemSelected.
                            menu.setHeaderTitle(R.string.contextmenu_00);
                            menu.add(0, 2, 0, R.string.contextmenu_01);
                            menu.add(0, 3, 1, R.string.contextmenu_02);
                            menu.add(0, 4, 2, R.string.contextmenu_03);
                            menu.add(0, 5, 3, R.string.contextmenu_04);
                            menu.add(0, 6, 4, R.string.contextmenu_05);
                            menu.add(0, 7, 5, R.string.contextmenu_06);
                            menu.add(0, 8, 6, R.string.contextmenu_07);
                            menu.add(0, 9, 7, R.string.contextmenu_08);
                        }
                    }
                }
        );

        // データ表示
        lv_clas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Skips the footer; any other row opens ListDataActivity for its clas_id with request
            // code 2, which onActivityResult does not handle.
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {
                // position位置を取得し、ダミーでない場合、データ表示
                if(position != clasList.size())
                    listData(Integer.parseInt(((HashMap<?, ?>)adapter.getItem(position))
                            .get("clas_id").toString()));
            }
        });

        // Footer shows the loading or end-of-list text set by footerMsg.
        LayoutInflater inflater_footer =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view_footer = inflater_footer.inflate(R.layout.layout_footer, null, false);
        tv_footerMsg = (TextView) view_footer.findViewById(R.id.tv_layoutfooter_msg);
        // Added before setAdapter, which older Android versions require for footer views.
        lv_clas.addFooterView(view_footer);

        // アダプタ設定
        adapter = new SimpleAdapter(
                getActivity(), clasList,
                R.layout.list_clas,
                new String[]{"icon", "clas_nm", "remark", "count",
                        "clas_id", "sn", "clas_type"},
                new int[]{R.id.iv_listclas_icon, R.id.tv_listclas_clasnm,
                        R.id.tv_listclas_remark, R.id.tv_listclas_count,
                        R.id.tv_listclas_clasid, R.id.tv_listclas_sn, R.id.iv_listclas_clastype}
        );
        // The adapter reads clasList directly, so every change to the list is followed by
        // notifyDataSetChanged.
        lv_clas.setAdapter(adapter);

        // リストスクロール時イベント利用
        lv_clas.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Requests a batch when the last visible position is within Msg.I_LOAD_PADDING of the
            // total count, which includes the footer; Msg.I_LOAD_MAXTIMES caps how many requests
            // may be outstanding.
            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // リスト最下部付近までスクロールしたとき、ロードを行う
                // ロードタイムは回数制限を設ける(暴走対策）
                if (!isLoadCompleted && loadTimes < Msg.I_LOAD_MAXTIMES &&
                        firstVisibleItem + visibleItemCount + Msg.I_LOAD_PADDING >= totalItemCount) {
                    // Both counters rise together under the fragment's lock, which the loader also
                    // takes when it lowers loadTimes, so a request is not lost between the two
                    // threads.
                    synchronized (ClasFragment.this) { displayTimes++; loadTimes++; }
                }
                // 最下部まで表示したときにフッターにメッセージを表示する
                if ((firstVisibleItem + visibleItemCount == totalItemCount)) {
                    // Runs when the footer, the last item, is on screen.
                    footerMsg(isLoadCompleted);
                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // 初回ロード
        bootListClas();

        // Viewオブジェクトを返す
        return rootView;
    }

    /**
     * Counts loaded rows only, not every row in the table.
     */
    public int getListCount(){
        return clasList.size();
    }

    /**
     * データがない場合メッセージを再表示する
     */
    public void resetMessage() {
        // データ存在確認
        if (getListCount() == 0)
        {
            // Clears first so the empty-list message is never added twice.
            removeMsg();
            addMsg();
        }
    }

    /**
     * contextMenu選択時処理
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // TabLayout対応
        // 現在のフラグメントが表示されていないとき無効にする
        if (!getUserVisibleHint())
            return false;

        // 長押し位置の値を取得
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Kept final because the dialog and thread Runnables below use it after this method
        // returns.
        final int currentMenuPos = info.position;

        // クラス名・ID・件数を取得
        TextView tv_clasNm = (TextView) info.targetView
                .findViewById(R.id.tv_listclas_clasnm);
        // The name is read from the row's view and later used in the delete prompt and as the CSV
        // file name.
        final String nm = tv_clasNm.getText().toString();
        // Taken from the adapter's map at the long-pressed position, not from the view.
        final int id = Integer.parseInt(((HashMap<?,?>)adapter.getItem(currentMenuPos))
                .get("clas_id").toString());
        final int count = Integer.parseInt(((HashMap<?,?>)adapter.getItem(currentMenuPos))
                .get("count").toString());

        // 選択アイテムにより処理を分岐する
        switch (item.getItemId()) {
            // Add: id 0 tells AddClasActivity to create a new class; the result comes back through
            // onActivityResult with request code 1.
            case 2:
                // id=0の場合、追加判定
                editClas(0, 0);
                return true;
            // Edit: the subject count goes along with the id.
            case 3:
                //クラス編集アクテビティへ遷移(該当idデータ表示）
                editClas(id, count);
                return true;
            // Delete: after this first confirmation, a second prompt from Msg.popRun appears only
            // when the class has subjects (count greater than 0).
            case 4:
                //メッセージ表示
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                String msg = getString(R.string.msg_15) + "\n\n[" + nm + "]";
                dialog.setTitle(R.string.msg_14)
                        .setMessage(msg)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // データが1件もない場合は確認なし
                                        if (count > 0) {
                                            // データ削除確認のメッセージ表示
                                            Msg.popRun(getActivity(), R.string.msg_25,
                                                    new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // クラスデータ削除(OKのコールバック)
                                                        removeClas(id, currentMenuPos, count);
                                                    }
                                            });
                                        } else {
                                            // No subjects, so removeClas runs straight away.
                                            removeClas(id, currentMenuPos, count);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                    }
                                }).show();
                return true;
            // Move up by swapping sn with the row above. Example: row 3 with sn 10 and row 2 with
            // sn 7: this row gets 7, the row above gets 10, then exchangePos swaps the two maps so
            // positions stay sorted by sn.
            case 5:
                // 一番上の場合は終了(表記上の一番上を設定）
                if (currentMenuPos == 0) {
                    return false;
                } else {
                    // クラスの表示順を更新する
                    // 処理対象データ
                    db.execSQL("UPDATE clas SET sn=" + ((HashMap<?,?>)adapter.getItem(currentMenuPos - 1))
                            .get("sn") + " WHERE clas_id=" + id);
                    db.execSQL("UPDATE clas SET sn=" + ((HashMap<?,?>)adapter.getItem(currentMenuPos))
                            .get("sn") + " WHERE clas_id="
                            + ((HashMap<?,?>)adapter.getItem(currentMenuPos - 1))
                                    .get("clas_id"));
                    // DB更新成功後リスト(表示)データ変更を行う(DBと連動)
                    exchangePos(currentMenuPos - 1, currentMenuPos);
                    // idの表示順が更新された事でadapter変更
                    adapter.notifyDataSetChanged();
                    // DB更新済みフラグ設定
                    app.isDBTrans = true;
                    // isDBTrans tells the rest of the app that the database has changed.
                    return true;
                }
            // Move down, mirror image of case 5; adapter.getCount() is the number of loaded rows,
            // so the last loaded row cannot move down even if more rows exist in the table.
            case 6:
                // 一番下の場合は終了(表記上の一番下を設定）
                if (currentMenuPos + 1 == adapter.getCount()) {
                    return false;
                } else {
                    // クラスの表示順を更新する
                    // 処理対象データ
                    db.execSQL("UPDATE clas SET sn=" + ((HashMap<?,?>)adapter.getItem(currentMenuPos + 1))
                            .get("sn") + " WHERE clas_id=" + id);
                    db.execSQL("UPDATE clas SET sn=" + ((HashMap<?,?>)adapter.getItem(currentMenuPos))
                            .get("sn") + " WHERE clas_id="
                            + ((HashMap<?,?>)adapter.getItem(currentMenuPos + 1))
                                    .get("clas_id"));
                    // DB更新成功後リスト(表示)データ変更を行う(DBと連動)
                    exchangePos(currentMenuPos + 1, currentMenuPos);
                    // idの表示順が更新された事でadapter変更
                    adapter.notifyDataSetChanged();
                    // DB更新済みフラグ設定
                    app.isDBTrans = true;
                    return true;
                }
            // Move to top. Example with sn 1, 2, 3 moving sn 3: it is set to 0, then every row
            // below the old sn 3 gains 1, including the moved row, giving moved=1, others 2 and 3.
            case 7:
                if (currentMenuPos == 0) {
                    return false;
                } else {
                    // The first Runnable changes the database; the second changes the list
                    // afterwards.
                    Msg.runThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            // クラスの表示順を更新する
                            // 処理対象データ
                            db.execSQL("UPDATE clas SET sn=0 WHERE clas_id=" + id);
                            // The moved row's old sn is still read from the list here, since
                            // moveToFirst only runs in the second Runnable.
                            db.execSQL(
                                    "UPDATE clas SET sn=sn+1 WHERE clas_id>0 " +
                                    "AND sn<" + ((HashMap<?, ?>) adapter.getItem(currentMenuPos)).get("sn"));
                        }
                    }, new Runnable() {
                        // moveToFirst puts a copy of the row at index 0 with sn 0, removes the
                        // original, then adds 1 to the sn of rows 0 through pos, matching the two
                        // UPDATE statements.
                        @Override
                        public void run() {
                            // DB更新成功後リスト(表示)データ変更を行う(DBと連動)
                            moveToFirst(currentMenuPos);

                            // idの表示順が更新された事でadapter変更
                            adapter.notifyDataSetChanged();
                            // DB更新済みフラグ設定
                            app.isDBTrans = true;
                        }
                    });
                    return true;
                }
            // Move to bottom. Example with sn 1, 2, 3 moving sn 1: it becomes MAX(sn)+1 = 4, then
            // every row above the old sn 1 loses 1, giving 2→1, 3→2 and moved=3.
            case 8:
                if (currentMenuPos + 1 == adapter.getCount()) {
                    return false;
                } else {
                    Msg.runThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {

                            // クラスの表示順を更新する
                            // 処理対象データ
                            db.execSQL("UPDATE clas " +
                                    "SET sn=(SELECT MAX(sn) FROM clas)+1 " +
                                    "WHERE clas_id=" + id);
                            // The moved row, now at the maximum, is also matched here, which
                            // brings it back down to the old maximum.
                            db.execSQL("UPDATE clas " +
                                    "SET sn=sn-1 " +
                                    "WHERE sn>" + ((HashMap<?, ?>) adapter.getItem(currentMenuPos)).get("sn"));
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                            // DB更新成功後リスト(表示)データ変更を行う(DBと連動)
                            moveToLast(currentMenuPos);
                            // idの表示順が更新された事でadapter変更
                            adapter.notifyDataSetChanged();
                            // DB更新済みフラグ設定
                            app.isDBTrans = true;
                        }
                    });
                    return true;
                }
            // CSV export of the long-pressed class; the first Runnable writes the file and the
            // second reports the result.
            case 9:
                // CSV出力
                Msg.popThread(getActivity(), R.string.msg_86, new Runnable() {
                    @Override
                    public void run() {
                        // Reset because exportToFile sets it to true only after a header was
                        // written.
                        sqlResult = false;
                        String path;
                        // Writes under an "io" folder on external storage when FileUtils gives a
                        // path, otherwise into the app's internal files directory.
                        String sdcardPath = FileUtils.getSdcardDataPath(app);
                        if(sdcardPath != null)
                            path = sdcardPath + File.separator + "io";
                        else
                            path = getActivity().getFilesDir().getAbsolutePath();
                        // The file is named after the class name shown in the row, so exporting a
                        // class with the same name again reuses the same file.
                        exportToFile(id, nm + ".csv", path);
                    } }, new Runnable() {
                    @Override
                    public void run() {
                        // No success alert when the class has no fields or writing failed;
                        // failures report themselves from exportToFile.
                        if(sqlResult) {
                            Msg.popAlert(getActivity(), getString(R.string.msg_107),
                                    getString(R.string.msg_90));
                        }
                    } }                        );
                return true;
            // Unknown ids go to the default handling.
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * 編集・データ表示アクテビティ遷移後から戻ってきた時の送信データを受信
     * requestCodeにより処理を分ける
     *
     * @param requestCode requestCode　1：編集画面戻り時、2：データ表示画面戻り時
     * @param resultCode resultCode　このリクエストは利用なし
     * @param data 送信データ
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 (AddClasActivity) is handled; the data screen's code 2 falls through
        // with nothing done.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // 更新有無を受信
                if (data.getExtras().getBoolean("result")) {
                    // "result" is true only when the edit screen changed the database.
                    app.isDBTrans = true;
                    // DBが更新された場合、表示更新
                    if (updateClasData(data.getExtras().getInt("clasId"))) {
                        // The host is told only when updateClasData returns true: a new class, a
                        // row not yet loaded, or a changed name.
                        mListener.onClasFragmentUpdated(data.getExtras().getInt("clasId"));
                    }
                }
        }
    }

    /**
     * Replaces the handle that onCreateView got from SQLite.getDB.
     */
    public void setDB(SQLiteDatabase mydb) {
        db = mydb;
    }

    /**
     * CSV出力
     */
    private void exportToFile(final int clasId, final String fileName, final String path ) {

        // Writes one header line of the class's field names in field sn order, then one line per
        // subject. Fields marked as passwords are decrypted, and a failed decryption writes the
        // text_32 string. Errors are shown through Msg.mHandler, and the writer is closed in
        // finally.
        ICsvListWriter csvListWriter = null;
        try {
            File dir = new File(path);
            // mkdirs also creates missing parent folders.
            if(!dir.exists()) dir.mkdirs();

            File file = new File(path + File.separator + fileName);
            csvListWriter = new CsvListWriter(new FileWriter(file),
                    CsvPreference.STANDARD_PREFERENCE);

            // 項目列をcsvにセット(ヘッダー）
            Cursor cs = db.rawQuery("SELECT field_nm FROM clas_field WHERE clas_id=" + clasId +
                    " ORDER BY sn", null);
            // The same array holds the header and then each data line in turn, so its length fixes
            // the number of columns.
            String[] header = new String[cs.getCount()];
            String data;
            int i = 0;
            while (cs.moveToNext()) {
                header[i] = cs.getString(0);
                i++;
            }
            cs.close();

            // 項目がない場合は出力成功としない
            if (header.length > 0) {
                // From here the file has at least a header line even when no data follows.
                csvListWriter.writeHeader(header);
                // データをcsvにセット
                cs = db.rawQuery("SELECT COUNT(clas_id) FROM contents WHERE clas_id=" +
                        clasId, null);
                // COUNT always returns one row, so moveToNext succeeds.
                cs.moveToNext();
                int count = cs.getInt(0);
                cs.close();
                // A class with fields but no contents exports as a header line only.
                if (count > 0) {
                    // Joins every field with every subject of the class, ordered by subject then
                    // field, so each subject gives header.length consecutive rows. Example: 3
                    // fields and 2 subjects give 6 rows and 2 CSV lines.
                    cs = db.rawQuery("SELECT password,datavalue " +
                            "FROM clas_field " +
                            "LEFT JOIN subject " +
                            "ON clas_field.clas_id=subject.clas_id " +
                            "LEFT JOIN contents " +
                            "ON subject.clas_id=contents.clas_id " +
                            "AND subject.content_id=contents.content_id " +
                            "AND clas_field.field_id=contents.field_id " +
                            "WHERE clas_field.clas_id=" + clasId + " " +
                            "ORDER BY subject.sn,clas_field.sn", null);
                    // Each pass of the inner loop fills one line from the next header.length rows;
                    // a field with no contents row gives a null value, written as an empty cell.
                    while (!cs.isLast()) {
                        for (i=0; i < header.length; i++) {
                            if (cs.moveToNext()) {
                                // decode
                                data = cs.getString(1);
                                if (data != null) {
                                    // Column 0 (password) equal to 1 marks an encrypted value.
                                    if (cs.getInt(0) == 1)
                                        try {
                                            data = AESEncryptor.decrypt(data);
                                        } catch (Exception e) {
                                            data = getString(R.string.text_32);
                                        }
                                } else
                                    data = "";
                                // The cell overwrites the header slot for this column.
                                header[i] = data;
                            } else
                                break;
                        }
                        // Each line is written before the next is filled into the same array.
                        csvListWriter.write(header);
                    }
                    cs.close();
                }

                // 出力成功
                sqlResult = true;
            }

        } catch (final Exception e) {
            // Runs on the export thread, so the error message is posted through Msg.mHandler with
            // the file name and exception text.
            Msg.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Msg.popFeedback(getActivity(),
                            getString(R.string.msg_75) + fileName + "\n\n" + e.getMessage());
                }
            });
        } finally {
            try {
                // Closing also flushes the buffered lines to the file.
                if (csvListWriter != null) {
                    csvListWriter.close();
                }
            } catch (final Exception e) {
                Msg.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Msg.popFeedback(getActivity(),
                                getString(R.string.msg_75) + fileName + "\n\n" + e.getMessage());
                    }
                });
            }
        }
    }

    /**
     * ＜<SN交換>
     * SN値を交換し、並び替え
     *
     * @param pos1 POSITION
     * @param pos2 POSITION
     */
    private void exchangePos (int pos1, int pos2) {
        // sn交換
        int sn = (int)((HashMap<String, Object>)adapter.getItem(pos1)).get("sn");
        ((HashMap<String, Object>)adapter.getItem(pos1)).put(
                "sn", ((HashMap<String, Object>)adapter.getItem(pos2)).get("sn"));
        ((HashMap<String, Object>)adapter.getItem(pos2)).put("sn", sn);

        // clasListの該当アイテム入れ替え
        HashMap<String, Object> tmpMap =
                (HashMap<String, Object>) ((HashMap<String, Object>)adapter.getItem(pos1)).clone();
        // Called after the two sn values have already been swapped, so the copy of pos1 carries
        // pos2's old sn. Swapping the entries then leaves each position with the sn it had before
        // while the rows trade places.
        clasList.set(pos1, ((HashMap<String, Object>)adapter.getItem(pos2)));
        clasList.set(pos2, tmpMap);
    }

    /**
     * ＜<先頭位置>
     * 位置を一番上に変更
     */
    private void moveToFirst(int pos) {
        // 表示データを一番上へ追加
        clasList.add(0, (HashMap<String, Object>) ((HashMap<String, Object>)adapter.getItem(pos)).clone());
        // 追加した分移動元の位置は+1されるので移動元を削除
        clasList.remove(pos + 1);
        // sn更新
        ((HashMap<String, Object>)adapter.getItem(0)).put("sn", 0);
        // 移動元<=の表示位置は+1、途中・最下段は変更なし
        for (int i = 0; i <= pos; i++)
            ((HashMap<String, Object>)adapter.getItem(i)).put("sn",
                    ((int) ((HashMap<String, Object>) adapter.getItem(i)).get("sn")) + 1);
    }

    /**
     * ＜<末尾位置>
     * 位置を一番下に変更
     */
    private void moveToLast(int pos) {
        // 表示データを一番下へ追加
        if (isLoadCompleted) {
            // When all rows are loaded, a copy of the row is appended with sn one above the old
            // last row and the shift loop below brings both down by 1. Otherwise the row leaves
            // the loaded range: endPosition steps back one, and endSN takes the sn of that row
            // before the shift, which equals the new sn of the last loaded row when sn values are
            // consecutive.
            clasList.add(clasList.size(),
                    (HashMap<String, Object>) ((HashMap<String, Object>) adapter.getItem(pos)).clone());
            // 追加位置のsn更新
            ((HashMap<String, Object>) adapter.getItem(clasList.size() - 1)).put(
                    "sn", ((int) ((HashMap<String, Object>) adapter.getItem(
                            clasList.size() - 2)).get("sn")) + 1);
        } else {
            // 未ロード分があるため読込済み末尾を1つ戻す
            endSN = (int) ((HashMap<String, Object>) adapter.getItem(--endPosition)).get("sn");
        }
        // 移動元を削除
        clasList.remove(pos);
        // 移動元以降の表示位置は-1
        for (int i = pos; i < clasList.size(); i++)
            ((HashMap<String, Object>)adapter.getItem(i)).put("sn",
                    ((int) ((HashMap<String, Object>) adapter.getItem(i)).get("sn")) - 1);
    }

    /**
     * 削除処理
     *
     * @param id
     */
    private void removeClas(final int id, final int pos, final int count) {

        // Preset to true; only the catch block below clears it.
        sqlResult = true;

        // The first Runnable does the deletion; the second updates the list, and only if the
        // deletion succeeded.
        Msg.runThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                try {
                    // Marks the shared-link class as changed before its data goes away.
                    if(id == app.getShareLinkClasId()) {
                        app.setShareLinkClasIdChanged(true);
                    }

                    // トランザクション開始
                    db.execSQL("BEGIN TRANSACTION;");
                    // Child tables are cleared first and the clas row last, all in one
                    // transaction.
                    db.execSQL("DELETE FROM contents WHERE clas_id=" + id);
                    db.execSQL("DELETE FROM subject WHERE clas_id=" + id);
                    db.execSQL("DELETE FROM clas_field WHERE clas_id=" + id);
                    db.execSQL("DELETE FROM clas WHERE clas_id=" + id);
                    // contentsのシーケンス再設定
                    db.execSQL("UPDATE SQLITE_SEQUENCE SET seq=(SELECT MAX(doc_id) " +
                            "FROM contents) WHERE name='contents'");
                    // Resetting the sequence to the highest remaining doc_id makes new contents
                    // rows continue numbering from there.
                    db.execSQL("COMMIT;");
                } catch (Exception e) {
                    // Error text is posted through Msg.mHandler because this runs in runThread's
                    // first Runnable.
                    Msg.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Msg.popFeedback(getActivity(), e.getMessage());
                        }
                    });
                    // ロールバック
                    db.execSQL("ROLLBACK");
                    // Skips all list changes in the second Runnable.
                    sqlResult = false;
                }
                // Set even after a rollback.
                app.isDBTrans = true;
            } }, new Runnable() {
            @Override
            public void run() {
                // endPosition and endSN must follow the removal so the next batch starts right
                // after the last loaded row.
                if(sqlResult) {
                    // endPositionを-1
                    if(endPosition > pos) {
                        // The deleted row was before the last loaded one, so only the index moves;
                        // endSN stays. Example: endPosition 39 and pos 10 give 38.
                        --endPosition;
                    } else if (endPosition == 0) {
                        // The only loaded row was deleted; endSN 0 makes the next load start from
                        // the first sn.
                        --endPosition;
                        endSN = 0;
                    } else {
                        // The last loaded row itself was deleted, so the row before it becomes the
                        // end marker.
                        endSN = (int) ((HashMap<String, Object>) adapter.getItem(--endPosition)).get("sn");
                    }
                    // リストビュー表示から削除
                    clasList.remove(pos);
                    // ListViewデータ更新
                    adapter.notifyDataSetChanged();
                    // Shows the empty-list message if this was the last row.
                    isMsg();
                    // Passes the deleted class's subject count to the host.
                    mListener.onClasFragmentDeleted(count);
                } } }
        );
    }

    /**
     * クラス編集アクテビティへ遷移(該当idデータ表示）
     *
     * @param id クラスID
     * @param count データ件数
     */
    public void editClas(int id, int count) {
        // Request code 1 brings the result to onActivityResult; id 0 means a new class.
        startActivityForResult(new Intent(getActivity(), AddClasActivity.class)
                .putExtra("clasId", id)
                .putExtra("count", count), 1);
    }

    /**
     * クラス表示(最大40件取得）
     */
    private void listClas() {
        // DB未取得時の処理終了
        if(db == null)
            return;

        // リストビュー表示処理
        // SQL実行
        Cursor cs;
        // Keyset paging: up to 40 rows with sn greater than endSN in sn order, each with its
        // subject count from a grouped LEFT JOIN (0 when it has none). A batch shorter than
        // Msg.I_LOAD_RECORDS, or an empty one, sets isLoadCompleted.
        cs = db.rawQuery("" +
                "SELECT clas.icon,clas.clas_id,clas.clas_nm,clas.sn,clas.remark," +
                "IFNULL(clas.clas_type,0)AS clas_type," +
                "IFNULL(subject.count,0)AS count " +
                "FROM (" +
                "SELECT * FROM clas WHERE clas.clas_id>0 AND sn>" + endSN +
                " ORDER BY sn LIMIT 40" +
                ") AS clas " +
                "LEFT JOIN (" +
                "SELECT clas_id,COUNT(*)AS count FROM subject GROUP BY clas_id" +
                ") AS subject " +
                "ON clas.clas_id=subject.clas_id ", null);

        // エントリーをリストへ追加
        while(db != null && cs.moveToNext()) {
            // A new map per row because each one is handed to a posted Runnable.
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("icon", ImageAdapter.getImageID(cs.getInt(0)));
            map.put("clas_id", cs.getInt(1));
            map.put("clas_nm", cs.getString(2));
            // endSN and endPosition advance here on the loader thread, while the row itself is
            // added to clasList only when the posted Runnable runs.
            endSN = cs.getInt(3);
            // Starting from -1, a first batch of 40 rows leaves endPosition at 39.
            ++endPosition;
            map.put("sn", endSN);
            map.put("remark", cs.getString(4));
            map.put("clas_type", cs.getInt(5) == 0 ?
                    R.drawable.ic_share_off : R.drawable.ic_share_on);
            map.put("count", cs.getInt(6));
            // The list is changed through Msg.mHandler, not from the loader thread.
            Msg.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    clasList.add(map);
                }
            });
        }

        // 取得データが40未満の場合、更新不要処理終了
        if(cs.getCount() == 0 || cs.getCount() < Msg.I_LOAD_RECORDS)
            isLoadCompleted = true;

        // The loader thread posts notifyDataSetChanged after this returns.
        cs.close();
    }

    /**
     * 新規追加後などのスクロール新規ロードを有効にする
     */
    public void actvateBootListClas() {
        // Acts only after loading has finished; a running loader already picks up new rows.
        if(isLoadCompleted) {
            isLoadCompleted = false;
            // Equal counters of 1 make the new loader read one batch right away without waiting
            // for a scroll, starting after endSN so rows added past it are picked up.
            displayTimes = 1;
            loadTimes = 1;
            bootListClas();
        }
    }

    /**
     * 指定クラスのデータを更新する
     *
     * @param id クラスID
     */
    private boolean updateClasData(int id) {
        // Returned to onActivityResult to decide whether the host is told about the change.
        boolean doSearch = true;

        // 新規追加時
        if(id == 0) {
            // メッセージを削除
            removeMsg();
            // 追加分のロードを再開
            actvateBootListClas();
        } else {
            // Returns adapter.getCount() when the class is not loaded; then nothing is updated and
            // true is returned.
            int pos = getPositionByClasId(id);
            // 該当クラスが表示リスト内にある場合
            if (pos < adapter.getCount()) {
                // SQL実行
                Cursor cs = db.rawQuery("SELECT icon,clas_nm,remark,clas_type FROM clas " +
                        "WHERE clas_id=" + id, null);
                // Assumes the class still exists; the edit screen has just returned for this id.
                cs.moveToFirst();
                // An unchanged name makes this return false so the host is not notified; icon,
                // remark and share type are still refreshed.
                if (cs.getString(1).equals(((HashMap<String, Object>) adapter.getItem(pos)).get("clas_nm").toString())) {
                    // クラス名はそのままとする(=後更新なし)
                    doSearch = false;
                } else {
                    ((HashMap<String, Object>) adapter.getItem(pos)).put("clas_nm", cs.getString(1));
                }
                ((HashMap<String, Object>) adapter.getItem(pos)).put("icon", ImageAdapter.getImageID(cs.getInt(0)));
                ((HashMap<String, Object>) adapter.getItem(pos)).put("remark", cs.getString(2));
                ((HashMap<String, Object>) adapter.getItem(pos)).put("clas_type",
                        cs.getInt(3) == 0 ? R.drawable.ic_share_off : R.drawable.ic_share_on);

                cs.close();

                // 共有クラスのデータ変更を通知
                if (id == app.getShareLinkClasId())
                    app.setShareLinkClasIdChanged(true);

                // ListViewデータ更新
                adapter.notifyDataSetChanged();
            }
        }
        // true for a new class, a class not loaded, or a renamed class.
        return doSearch;
    }

    /**
     * 該当クラスのデータを表示する(リストをタップした場合に呼び出し）
     *
     * @param id クラスID
     */
    private void listData(int id) {
        // Request code 2; onActivityResult ignores it.
        startActivityForResult(new Intent(getActivity(), ListDataActivity.class)
                .putExtra("clasId", id), 2);
    }

    /**
     * クラスのデータ数を更新する
     */
    public void updateClasCount() {
        // Row counter in step with the cursor.
        int i = 0;
        // Re-reads counts for the first N classes by sn, N being the number of loaded rows, and
        // assigns them by position; this depends on the loaded rows being exactly those first N.
        Cursor cs = db.rawQuery(
                "SELECT IFNULL(subject.count,0) " +
                        "FROM clas " +
                        "LEFT JOIN (" +
                        "SELECT clas_id,COUNT(*)AS count FROM subject GROUP BY clas_id" +
                        ") AS subject " +
                        "ON clas.clas_id=subject.clas_id " +
                        "WHERE clas.clas_id>0 " +
                        "ORDER BY sn " +
                        "LIMIT " + adapter.getCount(), null);
        // Cursor row i goes to list position i.
        while(cs.moveToNext()) {
            ((HashMap<String, Object>)adapter.getItem(i++)).put("count", cs.getInt(0));
        }

        cs.close();

        // ListViewデータ更新
        adapter.notifyDataSetChanged();
    }

    /**
     * 該当クラスのデータ件数を更新する
     *
     * @param clasId クラスID
     */
    public void updateClasCount(int clasId) {
        // A class that is not loaded is left alone; it gets its count when loaded.
        int pos = getPositionByClasId(clasId);
        // 該当クラスが表示リスト内にある場合のみ更新
        if (pos < adapter.getCount()) {
            // SQL実行
            Cursor cs = db.rawQuery("SELECT COUNT(*) FROM subject WHERE clas_id=" + clasId, null);
            cs.moveToFirst();

            // リストビューのアダプタ内データ変更
            ((HashMap<String, Object>)adapter.getItem(pos)).put("count", cs.getInt(0));

            cs.close();

            // ListViewデータ更新
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * クラスIDよりリスト(表示データ)のポジション番号を取得する
     *
     * @param clasId クラスID
     * @return int
     */
    private int getPositionByClasId(int clasId) {
        // Linear scan over loaded rows only.
        int i = 0;
        while (i < adapter.getCount() &&
                ((int) ((HashMap<String, Object>) adapter.getItem(i)).get("clas_id")) != clasId)
            i++;
        // Equals adapter.getCount() when the id is not found, which callers test for.
        return i;
    }

    /**
     * クラス一覧を取得(firstVisibleItem基準)
     *
     */
    public void bootListClas() {
        // Needs an open database, and at most one loader thread at a time.
        if (db != null && (loadThread == null || !loadThread.isAlive())) {

            loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The outer loop runs until loading ends by a short batch, an error, or
                    // endThread on detach.
                    while (!isLoadCompleted) {
                        while (loadTimes > 0) {
                            // Waits until the refresh of the previous batch has run (displayTimes
                            // catches down to loadTimes), so each batch reads from an up-to-date
                            // endSN.
                            if (loadTimes == displayTimes) {
                                try {
                                    listClas();
                                } catch (Exception e) {
                                    isLoadCompleted = true;
                                    Msg.mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Msg.popAlert(getActivity(),
                                                    getString(R.string.msg_103),
                                                    getString(R.string.msg_104) + e.getMessage());
                                        }
                                    });
                                }
                                // Lowered under the same lock onScroll uses to raise it.
                                synchronized (ClasFragment.this) { loadTimes--; }
                                // displayTimes drops only after notifyDataSetChanged has run,
                                // which releases the next load.
                                Msg.mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        displayTimes--;
                                    }
                                });
                            }
                        }
                    }
                    // Shows the empty-list message when loading ended with no rows.
                    if(clasList.size()==0) {
                        Msg.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            isMsg();
                            }
                        });
                    }
                }
            });

            // スレッド開始
            loadThread.start();
        }
    }

    private void isMsg() {
        // Posted so it runs after list additions already queued on Msg.mHandler.
        Msg.mHandler.post(new Runnable() {
            @Override
            public void run() {
                removeMsg();
                if(clasList.size()==0){
                    addMsg();
                }
            }
        });
    }

    /**
     * データ未存在時のメッセージを表示する
     */
    private void addMsg() {
        // Placed in the tr_msg row above the list.
        TextView tv_msg = new TextView(getActivity());
        tv_msg.setText(R.string.text_19);
        tv_msg.setTextColor(getResources().getColor(R.drawable.Gray31));
        tr_msg.addView(tv_msg);
    }

    /**
     * データ未存在時のメッセージを消す
     */
    public void removeMsg() {
        // Also called before a new class is loaded so the empty message disappears.
        tr_msg.removeAllViews();
    }

    /**
     * isLastLoad true means every row is loaded; otherwise the footer shows the loading text.
     */
    private void footerMsg(boolean isLastLoad) {
        if (isLastLoad) {
            tv_footerMsg.setText(R.string.text_998);
        } else {
            tv_footerMsg.setText(R.string.text_21);
        }
    }

    /**
     * スクロールローディングの表示終了
     */
    private void endThread() {
        // Setting the flag ends the loader's outer loop and zeroing the counters ends its inner
        // loop.
        isLoadCompleted = true;
        loadTimes = 0;
        displayTimes = 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails early with a clear message if the activity does not implement the callback
            // interface.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Stops the loader before mListener is cleared.
        endThread();
        super.onDetach();
        mListener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called from onCreateView when SQLite.getDB returns null.
         */
        void onDbFailed();
        /**
         * Called from onCreate with the two argument strings.
         */
        void onClasFragmentCreated(String mParam1, String mParam2);
        /**
         * Called after an edit when updateClasData returns true.
         */
        void onClasFragmentUpdated(int clasId);
        /**
         * Called after a successful delete with the removed class's subject count.
         */
        void onClasFragmentDeleted(int count);
    }

}
