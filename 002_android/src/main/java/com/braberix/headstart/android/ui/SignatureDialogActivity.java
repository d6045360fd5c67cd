/*
 * Shows the merchant receipt passed in the intent and lets the user accept or decline the
 * signature through the service connection, closing after either choice. A valid timeout extra
 * schedules an automatic decline on mHandler. onDestroy clears that handler and unbinds the
 * connection.
 */
package com.braberix.headstart.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.braberix.headstart.R;
import com.braberix.headstart.android.HeadstartServiceConnection;

public class SignatureDialogActivity extends Activity{
	
	private HeadstartServiceConnection mConnection;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signature_dialog);

		Intent intent = getIntent();

		TextView messageView = (TextView) findViewById(R.id.message);
		// Stays 0 when the extra is missing or not a number, because parseInt throws
		// NumberFormatException in both cases. Since 0 falls outside the range, no automatic
		// decline is scheduled.
		int timeout = 0;
		try {
			timeout = Integer.parseInt(intent.getStringExtra("com.braberix.headstart.hal.EXTRA_SIGNATURE_TIMEOUT_SECONDS"));
		} catch (NumberFormatException e) {}

		// Max PoS timer should be within limits 5 ... 65535 seconds
		if (timeout >= 5 && timeout <= 65535) {
			// Decline one second before the timeout expires
			final int timeoutMillis = timeout * 1000;
			// For a 30-second timeout, timeoutMillis is 30000 and the decline runs after 29000 ms,
			// on the thread that ran onCreate. onDestroy removes it, so a closed screen declines nothing.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mConnection.getService().signatureDecline();
					finish();
				}
			}, timeoutMillis - 1000);
		}

		String merchantReceipt = intent.getStringExtra("com.braberix.headstart.hal.EXTRA_MERCHANT_RECEIPT_TEXT");
		if (merchantReceipt != null) {
			// The receipt is rendered as HTML; without the extra, the layout's own message text
			// stays.
			messageView.setText(Html.fromHtml(merchantReceipt));
		}

		Button positiveButton = (Button) findViewById(R.id.button1);
		positiveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mConnection.getService().signatureAccept();
				finish();
			}
		});

		Button negativeButton = (Button) findViewById(R.id.button2);
		negativeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mConnection.getService().signatureDecline();
				finish();
			}
		});

		// Created last, but the clicks and the delayed decline only run after onCreate returns, so
		// they see this connection.
		mConnection = new HeadstartServiceConnection(this, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);

		if (mConnection != null) {
			mConnection.doUnbindService(false);
		}
	}
}
