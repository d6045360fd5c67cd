/*
 * Shows a connecting progress screen while the Headstart service connects to a device, and holds a
 * dim-screen wake lock for the screen's lifetime. The screen closes when the service reports
 * connection state 3 or 4, on an error broadcast, on a bind that finds the service already
 * connected, or on the cancel button. onCreate registers the receiver, binds the service and
 * acquires the lock, and onDestroy undoes all three.
 */
package com.braberix.headstart.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.braberix.headstart.R;
import com.braberix.headstart.android.HeadstartServiceConnection;
import com.braberix.headstart.android.HeadstartServiceConnection.BindListener;
import com.braberix.headstart.android.ParcelDeviceDescriptor;
import com.braberix.headstart.api.DeviceDescriptor;

public class ConnectionProgressActivity extends Activity {

	TextView mMessageView;
	DeviceDescriptor mDeviceDescriptor;
	HeadstartServiceConnection mConnection;
	AlertDialog mErrorDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The device extra is optional; when it is absent, mDeviceDescriptor stays null.
		ParcelDeviceDescriptor pdd = (ParcelDeviceDescriptor) getIntent().getParcelableExtra(
				"com.braberix.headstart.hal.extra_remote_device");
		if (pdd != null) {
			mDeviceDescriptor = pdd.getResult();
		}
		registerBroadcastReceivers();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.progress_dialog);
		
		TextView title = (TextView) findViewById(R.id.alertTitle);
		title.setText(R.string.connect_ped_title);

		mMessageView = (TextView) findViewById(R.id.message);
		mMessageView.setText(getString(R.string.connecting));

		ImageView icon = (ImageView) findViewById(R.id.icon);
		icon.setImageResource(R.drawable.icon);

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cancelCurrentOperation();
			}
		});

		mConnection = new HeadstartServiceConnection(this, false, new BindListener() {

			@Override
			public void onBindCompleted() {
				// state 3: already connected
				if (mConnection.getService().getCurrentConnectionState() == 3) {
					finish();
					return;
				}
			}
		});

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// ON_AFTER_RELEASE keeps the screen lit a little longer after onDestroy releases the lock.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
				"com.braberix.headstart.hal");
		mWakeLock.acquire();
	}

	private PowerManager.WakeLock mWakeLock;

	private void registerBroadcastReceivers() {
		IntentFilter btServiceFilter = new IntentFilter();
		btServiceFilter.addAction("com.braberix.headstart.hal.CONNECTION_STATE_CHANGED");
		btServiceFilter.addAction("com.braberix.headstart.hal.ERROR");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
		registerReceiver(mBtServiceReceiver, btServiceFilter, RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checked first because releasing a lock that is not held throws.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		unregisterReceiver(mBtServiceReceiver);

		if (mConnection != null) {
			mConnection.doUnbindService(false);
		}
	}

	/**
	 * Only a bound service in state 2 is told to cancel. In any other case, such as a tap before
	 * binding completes, the activity just closes and the service is left alone.
	 */
	protected void cancelCurrentOperation() {
		// state 2: connecting
		if (mConnection.isBinded()
				&& mConnection.getService().getCurrentConnectionState() == 2) {
			mConnection.getService().cancelConnectionProccess();
		}
		finish();
	}

	/**
	 * on connection state changed intent listener
	 */
	private BroadcastReceiver mBtServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.braberix.headstart.hal.CONNECTION_STATE_CHANGED".equals(intent.getAction())) {
				// A missing extra defaults to 0, which matches neither 3 nor 4, so the screen
				// stays open.
				int status = intent.getIntExtra("com.braberix.headstart.hal.extra_ped_state", 0);
				if (status == 3) {
					finish();
				}

				if (status == 4) {
					finish();
				}
			} else if ("com.braberix.headstart.hal.ERROR".equals(intent.getAction())) {
				// Any error broadcast closes the screen, whatever its extras hold.
				finish();
			}
		}
	};
}
