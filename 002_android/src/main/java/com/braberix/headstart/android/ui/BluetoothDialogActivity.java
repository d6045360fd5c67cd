/*
 * Asks the user to confirm turning Bluetooth on or off, as chosen by the EXTRA_TURN_OFF extra, and
 * then follows the adapter's state broadcasts. The yes button calls enable or disable. The
 * receiver shows a non-cancelable progress dialog during the turning states and closes the
 * activity once the adapter reaches ON or OFF. onDestroy then broadcasts the last known state back
 * as an OK or CANCEL status, so the no button and the early exit for a missing adapter also report
 * a result.
 */
package com.braberix.headstart.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.braberix.headstart.R;
import com.braberix.headstart.android.HeadstartService;

/**
 * 
 * BluetoothDialogActivity
 * 
 * Used for bluetooth enabling and disabling 
 * 
 */
public class BluetoothDialogActivity extends Activity {

	public static final String EXTRA_TURN_OFF = "com.braberix.headstart.hal.bt.turnoff";
	public static final String EXTRA_BLUETOOTH_STATE = "com.braberix.headstart.hal.bt.state";

	/**
	 * True when the intent asked to turn Bluetooth off; it is read once in onCreate and used for
	 * both the message text and the yes button.
	 */
	boolean isTurnOff;

	TextView messageView;
	Button positiveButton;
	BluetoothAdapter mBluetoothAdapter;
	ProgressDialog mEnablingBtDialog;
	/**
	 * Holds the last adapter state seen: it is read in onCreate and updated by the receiver on ON
	 * or OFF. If the device has no adapter it stays 0, which never equals STATE_ON, so onDestroy
	 * reports BACK_RESULT_CANCEL.
	 */
	int mState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.alert_dialog);

		TextView title = (TextView) findViewById(R.id.alertTitle);
		title.setText(R.string.bt_enable_dialog_title);

		isTurnOff = getIntent().getBooleanExtra(EXTRA_TURN_OFF, false);

		messageView = (TextView) findViewById(R.id.message);
		if (isTurnOff) {
			messageView.setText(R.string.bt_disable_dialog_text);
		} else {
			messageView.setText(R.string.bt_enable_dialog_text);
		}

		positiveButton = (Button) findViewById(R.id.button1);
		positiveButton.setText(R.string.yes);
		positiveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A false return from enable or disable means the request was not started, so the
				// dialog stays open with an error and a retry label. Success shows nothing here,
				// because progress arrives through mBtStateListener.
				if ((!isTurnOff && !mBluetoothAdapter.enable()) || 
				    (isTurnOff && !mBluetoothAdapter.disable())) {

					messageView.setText(R.string.bt_operation_error_text);
					positiveButton.setText(R.string.try_again);
				}
			}
		});

		Button negativeButton = (Button) findViewById(R.id.button2);
		negativeButton.setText(R.string.no);
		negativeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Registered before the adapter check, so the early finish still reaches an onDestroy
		// whose unregisterReceiver has a matching registration.
		registerReceiver(mBtStateListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth
			finish();
			return;
		}
		mState = mBluetoothAdapter.getState();
	}

	private BroadcastReceiver mBtStateListener = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch (state) {
				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_ON:
					if (mEnablingBtDialog != null) {
						mEnablingBtDialog.dismiss();
						mEnablingBtDialog = null;
					}
					mState = state;
					// Finishing here leads to onDestroy, which reports the newly stored state.
					finish();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					mEnablingBtDialog = ProgressDialog.show(context, getString(R.string.bt_enable_dialog_title),
							getString(R.string.turning_off_bt));
					mEnablingBtDialog.setCancelable(false);
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					mEnablingBtDialog = ProgressDialog.show(context, getString(R.string.bt_enable_dialog_title),
							getString(R.string.turning_on_bt));
					mEnablingBtDialog.setCancelable(false);
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mBtStateListener);
		// Status is BACK_RESULT_OK only when the last known state was STATE_ON, otherwise
		// BACK_RESULT_CANCEL, whether the request was to enable or to disable.
		Intent intent = new Intent("com.braberix.headstart.hal.bt.back");
		intent.putExtra("com.braberix.headstart.hal.extra_back_status",
				BluetoothAdapter.STATE_ON == mState ? HeadstartService.BACK_RESULT_OK : HeadstartService.BACK_RESULT_CANCEL);
		sendBroadcast(intent);
	}
}
