/*
 * Drawer menu built as a ListView. onCreateView inflates the list, fills labels from the LABELS
 * string resources and binds MenuAdapter. The host must then call setUp with the drawer container
 * id and the DrawerLayout; until then closeDrawer does nothing and isDrawerOpen returns false. A
 * tap goes through selectItem, which ignores header rows, closes the drawer and forwards the
 * position to the attached activity. The labels array is shared with the adapter, and setFavorites
 * and resetMenu rewrite it and then notify the adapter.
 */
package com.caldafen.passwordhome;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Drawer menu of MainActivity. Row positions are the Msg.I_MENU_* values; a tap closes the drawer
 * and passes the position to the host's onNavigationDrawerItemSelected.
 */
public class NavigationDrawerFragment extends Fragment {

	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * The index of each entry is the row position passed to callbacks and tested by isHeader, so
	 * inserting an entry shifts every later position out of line with the Msg.I_MENU_* values.
	 */
	private static final int[] LABELS = {
		R.string.menu_item0,		// I_MENU_CLAS_PAGE
		R.string.menu_item1,		// I_MENU_TAG_PAGE
		R.string.menu_item2,		// I_MENU_FAVORITES_PAGE
		R.string.nav_item_history,	// I_MENU_HISTORY_ACTIVITY
		R.string.nav_header_tools,	// I_MENU_HEADER0
		R.string.nav_item_password,	// I_MENU_PASSWORD_ACTIVITY
		R.string.nav_item_backup,	// I_MENU_BACKUP_ACTIVITY
		R.string.nav_item_imexport,	// I_MENU_IMPORT_ACTIVITY
		R.string.nav_item_settings,	// I_MENU_SETTINGS_ACTIVITY
		R.string.nav_item_help,		// I_MENU_HELP_ACTIVITY
		R.string.nav_header_other,	// I_MENU_HEADER1
		R.string.nav_item_exit		// I_MENU_BACK
	};

	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mDrawerListView;
	private MenuAdapter mAdapter;
	/**
	 * Resolved texts in the same order as LABELS; the adapter reads rows straight from this array.
	 */
	private String[] labels = new String[LABELS.length];
	/**
	 * -1 means no count is known, and favoritesLabel then shows the plain label.
	 */
	private int favoritesCount = -1;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the interface leaves mCallbacks null, so taps still close
		// the drawer but select nothing.
		if (context instanceof NavigationDrawerCallbacks) {
			mCallbacks = (NavigationDrawerCallbacks) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that the home button reaches onOptionsItemSelected below.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mAdapter = new MenuAdapter(inflater);
		// Labels are filled before setAdapter so the first layout already shows the resolved text.
		buildLabels();
		mDrawerListView.setAdapter(mAdapter);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return mDrawerListView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mDrawerListView = null;
	}

	/**
	 * The host must call this once its layout exists, because the container is looked up through
	 * getActivity(); the host must also be an AppCompatActivity because of the cast below.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// Calling setUp again unregisters the previous toggle, so only one toggle listens to the
		// drawer.
		if (mDrawerToggle != null) {
			mDrawerLayout.removeDrawerListener(mDrawerToggle);
		}
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
				R.string.nav_drawer_open, R.string.nav_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Drawer events can arrive after the fragment has left its activity, when
				// getActivity() would return null.
				if (isAdded()) getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (isAdded()) getActivity().supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		// Synced after the activity has restored the drawer state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				if (mDrawerToggle != null) mDrawerToggle.syncState();
			}
		});
	}

	public boolean isDrawerOpen() {
		// Returns false before setUp has supplied the layout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * The count is stored even while detached, so the next buildLabels picks it up; a count of 3
	 * shows as the favourites label followed by " (3)".
	 */
	public void setFavorites(int favoritesCount) {
		this.favoritesCount = favoritesCount;
		if (isAdded()) {
			labels[Msg.I_MENU_FAVORITES_PAGE] = favoritesLabel();
			if (mAdapter != null) mAdapter.notifyDataSetChanged();
		}
	}

	public void resetMenu() {
		// getString needs an attached fragment, hence the guard; resetMenu re-reads every string
		// and the favourites count.
		if (isAdded()) buildLabels();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void selectItem(int position) {
		// Header rows are already disabled through isEnabled; this check also keeps a header
		// position from ever reaching the callback.
		if (isHeader(position)) return;
		closeDrawer();
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	private void closeDrawer() {
		if (mDrawerLayout != null) mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	private void buildLabels() {
		for (int i = 0; i < LABELS.length; i++) {
			labels[i] = getString(LABELS[i]);
		}
		labels[Msg.I_MENU_FAVORITES_PAGE] = favoritesLabel();
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}

	private String favoritesLabel() {
		String label = getString(R.string.menu_item2);
		return favoritesCount < 0 ? label : label + " (" + favoritesCount + ")";
	}

	private static boolean isHeader(int position) {
		return position == Msg.I_MENU_HEADER0 || position == Msg.I_MENU_HEADER1;
	}

	/**
	 * Reads the outer labels array on every call, so edits to it appear after
	 * notifyDataSetChanged.
	 */
	private class MenuAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		MenuAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return labels.length;
		}

		@Override
		public Object getItem(int position) {
			return labels[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return !isHeader(position);
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep header and item layouts from being recycled into each other, and
			// getView depends on this when it reuses convertView without checking its layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return isHeader(position) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = (TextView) inflater.inflate(isHeader(position)
						? R.layout.list_navdrawer_header : R.layout.list_navdrawer_item, parent, false);
			}
			tv.setText(labels[position]);
			return tv;
		}
	}
}
