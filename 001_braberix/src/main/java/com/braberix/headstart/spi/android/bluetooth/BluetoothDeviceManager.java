/*
 * Makes Bluetooth serial-port devices available to the Headstart layer. A discovery object lists
 * bonded devices and, on request, runs an adapter scan whose results arrive as broadcasts. connect
 * opens an RFCOMM socket to an address taken from a discovered descriptor. discoverDevices blocks
 * its caller on a BooleanLock until a broadcast for scan end or adapter shutdown sets it. Without
 * a Bluetooth adapter, a no-op discovery is used instead.
 */
package com.braberix.headstart.spi.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;
import com.braberix.util.BooleanLock;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;

public class BluetoothDeviceManager implements DeviceManager {
	
	
	private static final String TAG = BluetoothDeviceManager.class.getSimpleName();
	private static Logger logger = ApplicationLogger.getLogger(TAG);
	
	public static final String DEFAULT_NAME = "Bluetooth device";

	public static final String DEVICE_TYPE = "BT";

	/** Well known SPP UUID */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth. This initialiser runs before
	 * the constructor body, which picks the discovery type from the result.
	 */
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	private BluetoothDeviceDiscovery discovery;

	public BluetoothDeviceManager(Context context) {
		if (null==adapter) {
			discovery = new NoOpBluetoothDiscovery(context, adapter);
		} else {
			discovery = new BluetoothDeviceDiscovery(context, adapter);
		}
	}

	@Override
	public HeadstartDeviceDiscovery getDeviceDiscovery() {
		return discovery;
	}

	public String getSupportedDeviceType() {
		return DEVICE_TYPE;
	}

	public SyncRawConnection connect(String address) throws HeadstartOperationException {
		try {
			// With a null adapter, the NullPointerException here is wrapped like any other
			// failure. An invalid address makes getRemoteDevice throw IllegalArgumentException,
			// which is also wrapped.
			BluetoothDevice device = adapter.getRemoteDevice(address);
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			try {
				socket.connect();
			} catch (IOException e) {
				// A failed connect closes the socket before rethrowing, so the RFCOMM channel is
				// not left open.
				socket.close();
				throw e;
			}
			return new BluetoothRawConnection(socket);
		} catch (Exception e) {
			throw new HeadstartOperationException(e);
		}
	}

	public SyncRawConnection connect(DeviceDescriptor device) throws HeadstartOperationException {
		// Uses the "Address" attribute that addDevice stores on every descriptor.
		return connect(device.getAttribute("Address"));
	}

	public static class BluetoothDeviceDiscovery implements HeadstartDeviceDiscovery {

		private BluetoothAdapter adapter;
		private DeviceDiscoveryListener listener;
		/**
		 * The receiver sets this when the scan ends or the adapter goes off, and discoverDevices
		 * waits on it.
		 */
		final BooleanLock finished;
		Vector<DeviceDescriptor> foundDevices;
		private Context context;

		public BluetoothDeviceDiscovery(Context context, BluetoothAdapter adapter) {
			this.context = context;
			this.adapter = adapter;
			// Bonded devices are added silently here because no listener exists yet; reporting
			// them would call onDeviceFound on a null listener.
			addBondedDevices(true);
			finished = new BooleanLock(false);
		}

		private void registerReceivers() {
			logger.log(Level.FINEST, "Registering broadcast receiver : ");

			IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			context.registerReceiver(receiver, foundFilter);

			IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(receiver, finishedFilter);

			IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(receiver, stateFilter);
		}

		private void unregisterReceivers() {
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception ignore) {
			}
		}

		protected void addBondedDevices(boolean discover) {
			foundDevices = new Vector<DeviceDescriptor>();
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				addDevice(device, discover);
			}
		}

		public String getSupportedDeviceType() {
			return DEVICE_TYPE;
		}

		public Vector<DeviceDescriptor> discoverDevices(DeviceDiscoveryListener listener, boolean active) throws HeadstartOperationException {
			logger.log(Level.FINE, "Start discovering devices ...");
			Assert.notNull(listener);
			this.listener = listener;
			// A passive request reuses a non-empty list without scanning: each device is replayed
			// to the new listener and completion is signalled at once.
			if (!active && null != foundDevices && foundDevices.size() > 0) {
				reportFoundDevices();
				listener.onDiscoveryCompleted(this, foundDevices);
				return foundDevices;
			}
			try {
				// Rebuilds the list from bonded devices, and passing false reports each one to the
				// listener. Scan results added later are unbonded devices only.
				addBondedDevices(false);
				// A scan already running is cancelled before the receivers are registered, so that
				// its finished broadcast does not end this one.
				if (adapter.isDiscovering()) {
					adapter.cancelDiscovery();
				}
				// The receivers are registered without a handler, so broadcasts arrive on the main
				// thread. A call made on the main thread would therefore block in waitUntilTrue
				// with nothing able to release it.
				registerReceivers();
				finished.setValue(false);
				logger.log(Level.FINE, "Request discover from BluetoothAdapter");
				// Refused (Bluetooth off): no scan runs and no broadcast ends the wait.
				if (!adapter.startDiscovery()) {
					finished.setValue(true);
					listener.onDiscoveryCompleted(this, foundDevices);
				}
				finished.waitUntilTrue();
				return foundDevices;
			} catch (Exception e) {
				throw HeadstartOperationException.headstartOperationException(e);
			} finally {
				// A single unregisterReceiver removes all three filter registrations. Its error,
				// for example when registration never took place, is ignored.
				unregisterReceivers();
			}
		}

		public void stop() {
			if (adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
		}

		private final BroadcastReceiver receiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				logger.log(Level.FINE, "Broadcast received : " + action);

				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					logger.log(Level.FINE, "Device found: " + device);
					// Bonded devices are already in the list from addBondedDevices, so they are
					// skipped. Unbonded devices are not checked for repeats, so a device found
					// twice in one scan is listed twice.
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						addDevice(device, false);
					}

				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					finished.setValue(true);
					listener.onDiscoveryCompleted(BluetoothDeviceDiscovery.this, foundDevices);
				} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					// the adapter turning off, or off, ends the discovery
					if (BluetoothAdapter.STATE_TURNING_OFF == adapter.getState()) {
						// The state is read from the adapter, not from the intent extra. Both
						// turning off and off end the wait, other states are ignored, and every
						// matching broadcast calls onDiscoveryCompleted again.
						finished.setValue(true);
						listener.onDiscoveryCompleted(BluetoothDeviceDiscovery.this, foundDevices);
					} else if (BluetoothAdapter.STATE_OFF == adapter.getState()) {
						finished.setValue(true);
						listener.onDiscoveryCompleted(BluetoothDeviceDiscovery.this, foundDevices);
					}
				}
			}
		};

		void reportFoundDevices() {
			Enumeration<DeviceDescriptor> it = foundDevices.elements();
			while (it.hasMoreElements()) {
				reportDevice(it.nextElement());
			}
		}

		void reportDevice(DeviceDescriptor device) {
			listener.onDeviceFound(this, device);
		}

		void addDevice(BluetoothDevice device, boolean silent) {
			// A device without a name gets an empty name, and the bond state is stored as a
			// decimal integer string.
			DeviceDescriptor descriptor = new DeviceDescriptor(DEVICE_TYPE, null == device.getName() ? "" : device.getName());
			descriptor.setAttribute("Address", device.getAddress());
			descriptor.setAttribute("State", Integer.toString(device.getBondState()));
			foundDevices.add(descriptor);
			if (!silent) {
				reportDevice(descriptor);
			}
		}

	}

	/**
	 * Used when there is no adapter. The superclass constructor's call to addBondedDevices reaches
	 * this override, which never touches the null adapter, so foundDevices stays null.
	 */
	public static class NoOpBluetoothDiscovery extends BluetoothDeviceDiscovery {

		public NoOpBluetoothDiscovery(Context context, BluetoothAdapter adapter) {
			super(context, adapter);
		}

		@Override
		protected void addBondedDevices(boolean discover) {
			// noop.
		}

		@Override
		public String getSupportedDeviceType() {
			return "";
		}

		@Override
		public Vector<DeviceDescriptor> discoverDevices(DeviceDiscoveryListener listener, boolean active) throws HeadstartOperationException {
			// Returns an empty list without calling the listener, so neither onDeviceFound nor
			// onDiscoveryCompleted is delivered.
			return new Vector<DeviceDescriptor>();
		}

		@Override
		public void stop() {
			// noop
		}

	}


}
