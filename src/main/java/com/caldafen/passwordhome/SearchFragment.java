/*
 * Shows a hidden search overlay that lists stored content values matching a keyword, and opens a
 * tapped entry in AddDataActivity. The hosting activity must implement
 * OnFragmentInteractionListener, and it drives the fragment through setSearchEnable and
 * pushNewSearch. Each pushed keyword goes onto a stack whose size acts as a generation number. A
 * background thread waits, queries SQLite, and publishes its rows through Msg.mHandler only if no
 * newer keyword arrived in the meantime. Scrolling near the end raises a counter that a polling
 * thread turns into the next page of rows after the last doc id read, and the ids of the opened
 * entry are kept so the edit result can be reported back to the host.
 */
package com.caldafen.passwordhome;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFragment extends Fragment {
    /**
     * Set by an item click from the opened row and read later in onActivityResult, so they always
     * describe the last entry opened from the list.
     */
    private int tagId,clasId,contentId;
    private boolean isFavorite;
    private MyApplication app;
    private SearchManager searchManager;
    private View rootView;
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onSearchFragmentEnable(boolean isEnable);
        void onSearchFragmentBackTouch();
        int onSearchCallerNo();
        void onSearchStart();
        void onSearchEnd();
        /**
         * Called from onActivityResult with the app's action code, the new ids from the result
         * intent and the ids stored at the last item click.
         */
        void onSearchEditAction(int actionNo,int clasId,int contentId,int tagId,int newTagId,int sameTagIds,boolean isFavorite);
    }

    /**
     * searchManager is created in onCreateView, so this and the pushNewSearch methods need the
     * view to exist first.
     */
    public void setSearchEnable(boolean b){
        searchManager.setSearchEnable(b);
        mListener.onSearchFragmentEnable(b);
    }
    public boolean getSearchEnable(){
        return searchManager.getSearchEnable();
    }
    public void pushNewSearch(String str){
        searchManager.pushNewSearch(str);
    }
    public void pushNewSearch(){
        searchManager.pushNewSearch();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        rootView.setVisibility(View.GONE);
        // Returning true consumes every touch that reaches the root, so touches on the overlay's
        // empty area never reach views beneath it and instead ask the host to close the search.
        rootView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                mListener.onSearchFragmentBackTouch();
                return true;
            }
        });
        
        // The SearchManager constructor calls getActivity(), which is why it is built here, after
        // onAttach, rather than in a field initializer.
        searchManager = new SearchManager(rootView,(ListView)rootView.findViewById(R.id.lv_search_search));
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

    @Override
    public void onDetach() {
        super.onDetach();
        // Only clears the scroll flag, and the polling thread leaves its loop on its next check.
        searchManager.stopScrollThread();
        mListener = null;
    }

    private class SearchManager{
        /**
         * searchEndRowId is the doc id of the last row read and is the keyset start of the next
         * page (rowid > searchEndRowId). searchEndPosition counts rows read, starting from -1.
         */
        private int searchEndPosition=-1,searchEndRowId=0;
        /**
         * Volatile because the UI thread, search threads and the scroll thread all read and write
         * these flags.
         */
        private volatile boolean searchIsLoadCompleted=false,isFTS,isSearchEnable,isScroll;
        /**
         * Load requests raised by the scroll listener and reset to 0 by the scroll thread, capped
         * by Msg.I_LOAD_MAXTIMES.
         */
        private volatile int scrolls=0;
        private volatile Thread scrollThread;
        /**
         * The top holds the current keyword, and the size is the generation that search threads
         * compare against to tell whether they are still current.
         */
        private Stack<String> searchStringStack=new Stack<String>();
        private SQLiteDatabase db;
        private ListView lvSearch;
        private View searchContainer;
        private SimpleAdapter searchAdapter;
        private ArrayList<HashMap<String,Object>> searchList=new ArrayList<HashMap<String,Object>>();
        /**
         * Parallel lists where threadList's entry i searched strList's entry i, and both are
         * changed only while holding this manager's lock.
         */
        private ArrayList<Thread> threadList=new ArrayList<Thread>();
        private ArrayList<String> strList=new ArrayList<String>();
    
        public SearchManager(View searchContainer,ListView lvSearch){
            app=(MyApplication)getActivity().getApplication();
        
            this.searchContainer=searchContainer;
            this.lvSearch=lvSearch;
            searchAdapter=new SimpleAdapter(getActivity(),searchList,R.layout.list_search
                ,new String[]{"rowid","datavalue"}
                ,new int[]{R.id.tv_listsearch_rowid,R.id.tv_listsearch_datavalue});
            // A Spanned value keeps the markup produced by Html.fromHtml, while other values such
            // as the Integer rowid are shown as plain text. Returning true skips SimpleAdapter's
            // own binding.
            searchAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){
                @Override
                public boolean setViewValue(View view, Object data,
                        String textRepresentation){
                    if(data instanceof Spanned && view instanceof TextView) {
                        ((TextView)view).setText((Spanned)data);
                    } else {
                        ((TextView)view).setText(String.valueOf(data));
                    }
                    return true;
                }
            });
            lvSearch.setAdapter(searchAdapter);
            lvSearch.setOnScrollListener(new AbsListView.OnScrollListener(){
                @Override
                public void onScroll(AbsListView arg0, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount){
                    // Fires near the bottom of the list. For example, with 40 rows, first visible
                    // 30 and 8 visible, 38 + padding must reach 40, so a padding of at least 2
                    // triggers a request.
                    if(scrolls < Msg.I_LOAD_MAXTIMES && !searchIsLoadCompleted 
                            && isSearchEnable && searchAdapter.getCount() > 0 
                            && firstVisibleItem+visibleItemCount+Msg.I_LOAD_PADDING>=totalItemCount){
                        scrolls++;
                    }
                }
                @Override
                public void onScrollStateChanged(AbsListView arg0, int arg1){}
            });
            lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                        int position, long arg3){
                    if(searchList.size()>0){
                        // The doc id comes from the row's "rowid" map entry, not from the list
                        // position.
                        int docId=Integer.parseInt(((HashMap<?,?>)searchAdapter.getItem(position)).get("rowid").toString());
                        
                        // LEFT JOIN keeps the class and content ids even when no subject row
                        // exists for the entry.
                        Cursor cursor=db.rawQuery("SELECT t1.clas_id,t1.content_id,tag_id,favorite"
                                +" FROM (SELECT clas_id,content_id FROM contents WHERE doc_id="+docId+") t1"
                                +" LEFT JOIN subject ON t1.clas_id=subject.clas_id AND t1.content_id=subject.content_id"
                                ,null);
                        cursor.moveToFirst();
                        clasId=cursor.getInt(0);
                        contentId=cursor.getInt(1);                         
                        tagId=cursor.getInt(2);
                        isFavorite=cursor.getInt(3)==1?true:false;
                        cursor.close();
                        // load mode: opened from search
                        app.setAddDataActivity_loadMode(Msg.I_LOADMODE_VIEW);
                        final Intent intent=new Intent(getActivity(),AddDataActivity.class)
                                .putExtra("docId",docId).putExtra("clasId",clasId).putExtra("contentId",contentId);
                        // When the search was opened from ListTagDataActivity, that activity's tag
                        // id is passed on as fixedTagId.
                        if(mListener.onSearchCallerNo() == Msg.I_MENU_LISTTAGDATA_ACTIVITY){
                            intent.putExtra("fixedTagId",((ListTagDataActivity)getActivity()).getTagId());
                        }
                        // Request code 99 is the case handled in onActivityResult.
                        startActivityForResult(intent,99);
                        mListener.onSearchFragmentBackTouch();
                    }
                }
            });
        }
        private void setVisibility(boolean visibility){
            if(visibility){
                searchContainer.setVisibility(View.VISIBLE);
            }else{
                searchContainer.setVisibility(View.GONE);
            }
        }
        /**
         * Enabling reads the FTS setting once per session and empties the keyword stack and thread
         * lists so a fresh search starts at generation 1. Disabling empties the thread list, which
         * makes getThread return null so the scroll thread loads nothing more.
         */
        private void setSearchEnable(boolean b){
            isSearchEnable=b;
            setVisibility(b);
            if(b){
                mListener.onSearchStart();
                isFTS=app.getIsFTS();
                searchStringStack.clear();
                clearThreadList();
                startScrollThread();
            }else{
                mListener.onSearchEnd();
                searchList.clear();
                searchAdapter.notifyDataSetChanged();
                clearThreadList();
                stopScrollThread();
            }
        }
        private boolean getSearchEnable(){
            return isSearchEnable;
        }
        private void pushNewSearch(String originalSearchString){
            // An empty keyword is ignored when no search has run yet, and otherwise it is pushed
            // so the list gets replaced by an empty result.
            if(threadList.size() == 0 
                    && originalSearchString.equals("")){
                
            }else{
                initSearchPosition();
                lvSearch.setSelectionAfterHeaderView();
                // The length test runs before trimming. For example, "a" becomes "" and "ab "
                // becomes "ab", and an empty keyword leads getCursor to its doc_id<0 query.
                searchStringStack.push(originalSearchString.length()<2?"":originalSearchString.trim());
                search();
            }
        }
        /**
         * Re-runs the current top keyword, and shows a toast instead when it is shorter than 2
         * characters or the stack is empty.
         */
        private void pushNewSearch(){
            String originalSearchString = searchStringStack.isEmpty() ? "" : searchStringStack.peek();
            if(originalSearchString.length()<2){
                Toast.makeText(getActivity(), R.string.msg_30, Toast.LENGTH_SHORT).show();
            }else{
                pushNewSearch(originalSearchString);
            }
        }
        private void search(){
            
            db=SQLite.getDB(getActivity());
            String keyword = searchStringStack.peek();
            
            // The stack size right after the push, which is this search's generation.
            final int index = searchStringStack.size();
            Thread t=new Thread(new Runnable(){
                @Override
                public void run(){         
                    // Debounce: if "ab" and then "abc" are pushed within 500 ms, the first thread
                    // holds index 1 but the stack size is now 2, so only the second thread
                    // queries.
                    Msg.sleep(500);
                    if(index==searchStringStack.size()){
                        // Single quotes are doubled because getCursor concatenates the keyword
                        // into SQL string literals.
                        Cursor cursor=getCursor(keyword.replace("'","''"));
                        
                        ArrayList<HashMap<String,Object>> searchTempList=new ArrayList<HashMap<String,Object>>();
                        // FTS rows already carry SNIPPET markup, and an empty keyword needs no
                        // highlighting. The LIKE path instead marks matches itself with
                        // formatFuzzy.
                        if(keyword.equals("") || isFTS){
                            // Stops reading as soon as the search is disabled or a newer keyword
                            // is pushed.
                            while(isSearchEnable && index==searchStringStack.size() && cursor.moveToNext()){
                                HashMap<String,Object> hashMap=new HashMap<String,Object>();
                                // Updated for every row so a later scroll load continues after the
                                // last doc id read.
                                searchEndRowId=cursor.getInt(0);
                                String str=cursor.getString(1);
                                
                                hashMap.put("rowid",searchEndRowId);
                                hashMap.put("datavalue",Html.fromHtml(str));
                                searchEndPosition++;
                                searchTempList.add(hashMap);
                            }
                        }else{
                            Pattern p=Pattern.compile(Pattern.quote(keyword),Pattern.CASE_INSENSITIVE);
                            while(isSearchEnable && index==searchStringStack.size() && cursor.moveToNext()){
                                HashMap<String,Object> hashMap=new HashMap<String,Object>();
                                searchEndRowId=cursor.getInt(0);
                                String str=cursor.getString(1);
                                str = formatFuzzy(str,p);
                                hashMap.put("rowid",searchEndRowId);
                                hashMap.put("datavalue",Html.fromHtml(str));
                                searchEndPosition++;
                                searchTempList.add(hashMap);
                            }
                        }
                        if(isSearchEnable){
                            // Publishes only when every row was read, so a loop cut short by a
                            // newer search publishes nothing. isMain true replaces the list
                            // instead of appending.
                            if(cursor.isAfterLast()){
                                refreshSearchAdapter(searchTempList,index,true);
                            }
                            // Queries return at most 40 rows. A page of 40 may have more after it,
                            // but a page of, say, 17 marks the search complete, and scrolling then
                            // stops requesting loads. A newer search keeps its own flag.
                            if(index==searchStringStack.size() && (cursor.getCount() == 0 || cursor.getCount()<Msg.I_LOAD_RECORDS)){
                                searchIsLoadCompleted = true;
                            }
                        }else{
                            // Adapter data is changed on the handler's thread, not on this
                            // background thread.
                            Msg.mHandler.post(new Runnable(){
                                @Override
                                public void run(){
                                    clearSearchList();
                                }
                            });
                        }
                        cursor.close();
                    }  
                }
            });
            // Locks the same monitor as the synchronized methods, so the scroll thread never sees
            // a thread without its keyword.
            synchronized(this){
                threadList.add(t);
                strList.add(keyword);
            }
            t.start();
            
        }
        /**
         * Wraps each case-insensitive match in font and italic tags while keeping the matched
         * text's own casing. For example, "Mail Box" with keyword "box" becomes "Mail
         * <font…><i>Box</i></font>", and quoteReplacement stops a "$" or "\" in the match from
         * being read as a group reference.
         */
        private String formatFuzzy(String str,Pattern p){
            Matcher m=p.matcher(str);
            StringBuffer sb=new StringBuffer();
            while(m.find()){
                m.appendReplacement(sb,"<font color='#FF4500'><i>"+Matcher.quoteReplacement(m.group(0))+"</i></font>");
                
            }
            m.appendTail(sb);
            return sb.toString();
        }
        private synchronized void clearThreadList(){
            threadList.clear();
            strList.clear();
        }
        /**
         * Resets paging so the new keyword's first page starts from doc id 0.
         */
        private void initSearchPosition(){
            searchEndPosition=-1;//初始化
            searchEndRowId=0;
            searchIsLoadCompleted=false;
        }
        /**
         * Returns the newest search thread, or null once the list has been cleared.
         */
        private synchronized Thread getThread(){
            return threadList.isEmpty()?null:threadList.get(threadList.size()-1);
        }
        
        /**
         * Builds one page of at most 40 rows ordered by doc id after searchEndRowId, excluding
         * fields whose clas_field.password is not 0. The FTS query turns each run of non-letter,
         * non-digit characters into a space and adds a prefix "*", so "foo-bar" matches as "foo
         * bar*". An empty keyword gets the doc_id<0 query instead of a search.
         */
        private Cursor getCursor(String keyword){
            Cursor cursor;
            if(!keyword.equals("")){
                if(isFTS){
                    cursor=db.rawQuery("SELECT fts.rowid,fts.datavalue FROM("
                        +" SELECT rowid,SNIPPET(fts_contents,'<font color=''#A020F0''><i>','</i></font>') AS datavalue"
                        +" FROM fts_contents WHERE rowid>"+searchEndRowId+" AND fts_contents MATCH 'datavalue:"+keyword.replaceAll("[^\\p{L}\\p{N}]+"," ").trim()+"*')fts"
                        +" LEFT JOIN contents ON fts.rowid=contents.doc_id"
                        +" LEFT JOIN clas_field ON contents.clas_id=clas_field.clas_id AND contents.field_id=clas_field.field_id"
                        +" WHERE clas_field.password=0 ORDER BY fts.rowid LIMIT 40"
                        ,null);
                }else{
                    cursor=db.rawQuery("SELECT doc_id,datavalue FROM contents"
                        +" LEFT JOIN clas_field ON contents.clas_id=clas_field.clas_id AND contents.field_id=clas_field.field_id"
                        +" WHERE clas_field.password=0 AND doc_id>"+searchEndRowId+" AND datavalue LIKE '%"+keyword+"%' ORDER BY doc_id LIMIT 40"
                        ,null);
                }
            }else{
                cursor=db.rawQuery("SELECT doc_id,datavalue FROM contents WHERE doc_id<0",null);
            }
            return cursor;
        }
        /**
         * Also empties the keyword stack, so pushNewSearch() with no argument then shows the
         * toast.
         */
        private void clearSearchList(){
            searchStringStack.clear();
            searchList.clear();
            searchAdapter.notifyDataSetChanged();
        }
        /**
         * The generation is checked again when the post runs, because a newer keyword may have
         * been pushed between posting and running.
         */
        private synchronized void refreshSearchAdapter(final ArrayList<HashMap<String,Object>> searchTempList,final int index,final boolean isMain){
            Msg.mHandler.post(new Runnable(){
                @Override
                public void run(){
                    if(index==searchStringStack.size()){
                        if(isMain){
                            searchList.clear();
                        }
                        searchList.addAll(searchTempList);
                        searchAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        /**
         * Only clears the flag, and the thread leaves its loop on its next check.
         */
        public void stopScrollThread(){
            isScroll=false;
        }
        private void startScrollThread(){
            // Set before the thread starts, and each thread runs only while it is the newest one,
            // so a quick disable and enable never leaves two scroll threads running.
            isScroll=true;
            scrollThread=new Thread(new Runnable(){
                @Override
                public void run(){
                    // A thread also exits once scrollThread points to a newer thread.
                    while(isScroll && scrollThread==Thread.currentThread()){
                        if(scrolls>0){
                            // Resetting before loading folds several scroll requests into a single
                            // page load.
                            scrolls=0;
                            Thread t;
                            String keyword;
                            // The thread and keyword are read together under the lock so they
                            // belong to the same search.
                            synchronized(SearchManager.this){
                                t=getThread();
                                keyword=t==null?"":strList.get(threadList.size()-1);
                            }
                            // Waits until the newest search thread has finished, so its first page
                            // has already set searchEndRowId.
                            if(t!=null && (!t.isAlive())){
                                Cursor cursor=getCursor(keyword.replace("'","''"));
                                
                                ArrayList<HashMap<String,Object>> searchTempList=new ArrayList<HashMap<String,Object>>();
                                if(keyword.equals("") || isFTS){
                                    // getThread returns the newest thread, so starting a new
                                    // search or disabling the search ends this page early.
                                    while(isSearchEnable && getThread()==t && cursor.moveToNext()){
                                        HashMap<String,Object> hashMap=new HashMap<String,Object>();
                                        searchEndRowId=cursor.getInt(0);
                                        String str=cursor.getString(1);
                                        
                                        hashMap.put("rowid",searchEndRowId);
                                        hashMap.put("datavalue",Html.fromHtml(str));
                                        searchEndPosition++;
                                        searchTempList.add(hashMap);
                                    }
                                }else{
                                    Pattern p=Pattern.compile(Pattern.quote(keyword),Pattern.CASE_INSENSITIVE);
                                    while(isSearchEnable && getThread()==t && cursor.moveToNext()){
                                        HashMap<String,Object> hashMap=new HashMap<String,Object>();
                                        searchEndRowId=cursor.getInt(0);
                                        String str=cursor.getString(1);
                                        str = formatFuzzy(str,p);
                                        hashMap.put("rowid",searchEndRowId);
                                        hashMap.put("datavalue",Html.fromHtml(str));
                                        searchEndPosition++;
                                        searchTempList.add(hashMap);
                                    }
                                }
                                if(isSearchEnable){
                                    if(cursor.isAfterLast()){
                                        // isMain false appends this page after the rows already
                                        // shown.
                                        refreshSearchAdapter(searchTempList,threadList.size(),false);
                                    }
                                    // A short page means no further rows follow, and the check is
                                    // made only when this is still the newest search.
                                    if(getThread()==t && (cursor.getCount() == 0 || cursor.getCount()<Msg.I_LOAD_RECORDS)){
                                        searchIsLoadCompleted = true;
                                    }
                                }else{
                                    Msg.mHandler.post(new Runnable(){
                                        @Override
                                        public void run(){
                                            clearSearchList();
                                        }
                                    });
                                }
                                // Closed here on every pass that opened a cursor, whether or not
                                // the page was published.
                                if(cursor != null){
                                    cursor.close();
                                }
                            }
                        }
                    }
                }
            });
            scrollThread.start();
        }
        
    }
    
    /**
     * Forwards an edit only on RESULT_OK and when the app's dataTrans value is above 0. It uses
     * the action code stored in the app, the new ids from the intent and the ids saved at the last
     * item click.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode){
        case 99:
            if(resultCode==Activity.RESULT_OK && app.getListDataActivity_dataTrans()>0){
                int codeFlag=app.getListDataActivity_dataFlag();
                int newClasId=intent.getExtras().getInt("clasId");
                int newTagId=intent.getExtras().getInt("newTagId");
                int sameTagIds=intent.getExtras().getInt("sameTagIds");
                mListener.onSearchEditAction(codeFlag,newClasId,contentId,tagId,newTagId,sameTagIds,isFavorite);
                // Both app values are reset to 0, so the same result is not forwarded a second
                // time.
                app.setListDataActivity_dataTrans(0);
                app.setListDataActivity_dataFlag(0);
            }
            break;
        }
    }
}
