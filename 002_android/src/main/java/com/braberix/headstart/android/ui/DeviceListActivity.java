package com.braberix.headstart.android.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.braberix.headstart.R;
import com.braberix.headstart.android.HeadstartServiceConnection;
import com.braberix.headstart.android.HeadstartServiceConnection.BindListener;
import com.braberix.headstart.android.ParcelDeviceDescriptor;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.util.Vector;

/**
 * 
 * DeviceListActivity
 * 
 * Activity used for scanning and
 * selecting wanted device.
 */
public class DeviceListActivity extends Activity {

	// Debugging
	private static final String TAG = DeviceListActivity.class.getSimpleName();
	private static Logger logger = ApplicationLogger.getLogger(TAG);

	// Return Intent extra
	public static String EXTRA_DEVICE = "extra_device";

	/**
	 * Tracks whether mReceiver is registered, so onPause unregisters at most once per onResume.
	 */
	boolean mRegistered;

	// Member fields
	BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	ListView mPairedListView;

	HeadstartServiceConnection mConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Initialize the button to perform device discovery
		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button hides after one press, even when doDiscovery skipped the scan because
				// Bluetooth is off or the service is not bound yet.
				v.setVisibility(View.GONE);
			}
		});

		// Discovery starts with false as soon as the bind completes. The scan button later calls
		// it with true after clearing the new-device list.
		mConnection = new HeadstartServiceConnection(this, false, new BindListener() {

			@Override
			public void onBindCompleted() {
				try {
					mConnection.getService().discoverDevices(false);
				} catch (HeadstartOperationException e) {
					logger.log(Level.WARNING, "Error on device discovering", e); //$NON-NLS-1$
				}
			}
		});

		// Initialize array adapters. One for already paired devices and one for newly discovered devices
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		// Find and set up the ListView for paired devices
		mPairedListView = (ListView) findViewById(R.id.paired_devices);
		mPairedListView.setAdapter(mPairedDevicesArrayAdapter);
		mPairedListView.setOnItemClickListener(mDeviceClickListener);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);
	} // onCreate

	@Override
	protected void onResume() {
		super.onResume();
		
		// Receivers are live only between onResume and onPause, so devices found while paused are
		// not added to the lists.
		registerBroadcastReceivers();
		mRegistered = true;
	} // onResume

	@Override
	protected void onPause() {
		super.onPause();

		if (mRegistered) {
			mRegistered = false;
			unregisterReceiver(mReceiver);
		}
	} // onPause

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mConnection != null) {
			// Discovery is stopped before unbinding, while the service is still reachable.
			mConnection.getService().stopDiscoverDevices();
			mConnection.doUnbindService(false);
		}
	} // onDestroy

	/**
	 * Start device discovery through the Headstart service
	 */
	private void doDiscovery() {
		logger.log(Level.FINE, "doDiscovery()"); //$NON-NLS-1$

		// Does nothing when Bluetooth is missing or off, or the service isn't bound.
		if (mBtAdapter != null && mBtAdapter.isEnabled() && mConnection.isBinded()) {
			setProgressBarIndeterminateVisibility(true);
			setTitle(R.string.scanning);

			findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

			// clear previous discovered devices
			mNewDevicesArrayAdapter.clear();

			try {
				mConnection.getService().discoverDevices(true);
			} catch (HeadstartOperationException e) {
				logger.log(Level.WARNING, "Error on device discovering", e); //$NON-NLS-1$
			}
		}
	} // doDiscovery

	/**
	 * device found method called when device is found during discovery
	 * @param deviceDescriptor
	 */
	public void onDeviceFound(DeviceDescriptor deviceDescriptor) {
		// The State attribute is compared with BOND_BONDED as a decimal string. Any other value,
		// including none, puts the entry in the new-devices list. Each entry is "name\naddress",
		// which the click listener splits back apart.
		if (!Integer.toString(BluetoothDevice.BOND_BONDED).equals(deviceDescriptor.getAttribute("State"))) {
			mNewDevicesArrayAdapter.add(deviceDescriptor.getName() + "\n" + deviceDescriptor.getAttribute("Address"));
		} else {
			mPairedDevicesArrayAdapter.add(deviceDescriptor.getName() + "\n" + deviceDescriptor.getAttribute("Address"));
		}
	}

	/**
	 * called on discovery completed
	 * @param deviceDescriptors
	 */
	public void onDiscoveryCompleted(Vector<DeviceDescriptor> deviceDescriptors) {
		setProgressBarIndeterminateVisibility(false);
		setTitle(R.string.select_device);

		// if there aren't any paired devices add a placeholder entry
		if (mPairedDevicesArrayAdapter.isEmpty()) {
			String noDevices = getResources().getText(R.string.none_paired).toString();
			mPairedDevicesArrayAdapter.add(noDevices);
			mPairedListView.setClickable(false);
			mPairedListView.setDuplicateParentStateEnabled(true);
		} else {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
		}
	}

	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Cancel discovery
			mConnection.getService().stopDiscoverDevices();

			String info = ((TextView) v).getText().toString();
			int index = info.indexOf('\n');
			// The entry that says no devices are paired holds no address, and picks nothing.
			if (index < 0) {
				return;
			}
			String name = ""; //$NON-NLS-1$
			// index > 0 rejects an empty name, leaving name as "". For
			// "Reader\n00:11:22:33:44:55", index is 6 and name is "Reader".
			if (index > 0) {
				name = info.substring(0, index);
			}
			// the address is the last 17 characters of the entry
			String address = info.substring(info.length() - 17);

			// For the example above, the address is "00:11:22:33:44:55": six hex pairs plus five
			// colons make 17 characters.
			DeviceDescriptor descriptor = new DeviceDescriptor("BT", name);
			descriptor.setAttribute("Address", address);

			// Create the result Intent and include the selected device
			Intent intent = new Intent();
			// The descriptor carries only the name and Address. The caller receives it under
			// EXTRA_DEVICE along with RESULT_OK.
			intent.putExtra(EXTRA_DEVICE, new ParcelDeviceDescriptor(descriptor));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * register broadcast receivers for action which takes place during discovery
	 */
	private void registerBroadcastReceivers() {
		IntentFilter btServiceFilter = new IntentFilter();
		btServiceFilter.addAction("com.braberix.headstart.hal.CONNECTION_DEVICE_FOUND");
		btServiceFilter.addAction("com.braberix.headstart.hal.CONNECTION_DISCOVERY_FINISHED");
		registerReceiver(mReceiver, btServiceFilter, RECEIVER_NOT_EXPORTED);
	}

	/**
	 * broadcast receiver for receiving broadcasts from bluetooth service
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, final Intent intent) {
			if ("com.braberix.headstart.hal.CONNECTION_DEVICE_FOUND".equals(intent.getAction())) {
				// The descriptor is expected under extra_remote_device. The entry text is built
				// from its name and Address.
				ParcelDeviceDescriptor dd = (ParcelDeviceDescriptor) intent
						.getParcelableExtra("com.braberix.headstart.hal.extra_remote_device");
				onDeviceFound(dd.getResult());
			} else if ("com.braberix.headstart.hal.CONNECTION_DISCOVERY_FINISHED".equals(intent.getAction())) {
				// An empty vector is passed; onDiscoveryCompleted works only from the adapters'
				// contents.
				onDiscoveryCompleted(new Vector<DeviceDescriptor>());
			}
		}
	};
}
