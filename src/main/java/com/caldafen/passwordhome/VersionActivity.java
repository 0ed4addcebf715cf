/*
 * Shows the installed package's version name and code, and closes on its OK button, the Up button
 * or Back. onResume also closes it whenever the application's run flag is false.
 */
package com.caldafen.passwordhome;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Notice shown by MainActivity once after the app's versionCode rose.
 */
public class VersionActivity extends MyActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.nav_version_title);

		// These defaults are shown when the package lookup fails.
		String versionName = "";
		int versionCode = 0;
		// NameNotFoundException is ignored, so the text then falls back to an empty name and code
		// 0.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pinfo.versionName;
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}

		((TextView)findViewById(R.id.tv_version_info)).setText(
				getString(R.string.nav_version_info, versionName, versionCode));

		((Button)findViewById(R.id.btn_version_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back only finishes this activity and skips the default handling.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyApplication app = (MyApplication)getApplication();
		// Closes the screen when no application is available or its run flag is false, so the
		// notice never stays open by itself.
		if(app == null || !app.getIsAppRun()){
			finish();
		}
	}
}
