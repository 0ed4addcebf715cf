/*
 * Shows the text from the "notifyMessage" extra with an OK button that acts like back. On back,
 * the app's notification is cancelled when the "notifyIcon" extra matches one of three drawable
 * ids, and the screen then finishes.
 */
package com.caldafen.passwordhome;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NotifyActivity extends Activity {

	private Bundle bundle;
	private MyApplication app;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_notify );

		this.app = (MyApplication) getApplication();
		// The launching intent must carry extras; both onCreate and onBackPressed read from this
		// bundle.
		this.bundle = getIntent().getExtras();

		TextView tv_msg = (TextView) this.findViewById( R.id.tv_notify_msg );
		tv_msg.setText( this.bundle.getString( "notifyMessage" ) );

		setTitle( R.string.title_15 );

		Button btn_ok = (Button) this.findViewById( R.id.btn_notify_ok );
		btn_ok.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				NotifyActivity.this.onBackPressed();
			}
		} );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.notify, menu );
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public void onBackPressed() {
		// A missing "notifyIcon" reads as 0 and matches no case, so the screen finishes without
		// cancelling.
		switch ( this.bundle.getInt( "notifyIcon" ) ) {
			case R.drawable.ic_key_ok_48:
				Msg.cancelNotification( this.app );
				break;

			case R.drawable.ic_key_stop_48:
				Msg.cancelNotification( this.app );
				break;

			case R.drawable.ic_key_error_48:
				Msg.cancelNotification( this.app );
				break;
		}

		finish();
	}

}
