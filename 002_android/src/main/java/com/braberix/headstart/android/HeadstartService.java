/*
 * Runs a bound Android service that owns a single connection to a payment device and drives
 * discovery, connecting, financial transactions and device configuration commands on AsyncTask
 * workers. Public methods called from the UI queue a worker, and the worker calls into the
 * HeadstartDeviceConnection, which reports back through the listener, timeout-handler and
 * signature-verifier interfaces this service implements itself. Progress and outcomes go out as
 * broadcasts limited to this app's package and as a status notification. The last transaction or
 * command result is kept in default SharedPreferences until a client marks it handled. Fields such
 * as mConnection, mDevice, mDeviceState, mInTransaction and mError are shared between the main
 * thread and the workers. Signature and timeout prompts block the worker on mConnection's monitor
 * until the UI answers through signatureAccept, signatureDecline or timeoutHandleResult.
 */
package com.braberix.headstart.android;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.braberix.headstart.R;
import com.braberix.headstart.api.BluetoothInformation;
import com.braberix.headstart.api.DeviceConnectionException;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.DeviceException;
import com.braberix.headstart.api.DeviceLogDownloadListener;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionCancelledException;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.Headstart;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerificationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutException;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.api.XMLCommandListener;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.api.android.AndroidHeadstart;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.pc.simulator.MockHeadstart;
import com.braberix.headstart.pc.simulator.Mped400SimulatorProvider;
import com.braberix.util.NotificationMgr;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.util.Properties;
import java.util.Vector;

/**
 * This class contains most of the Headstart logic
 */
public class HeadstartService extends Service implements DeviceLogDownloadListener, DeviceStateListener, XMLCommandListener, TimeoutHandler,
		SignatureVerifier, DeviceDiscoveryListener {

	private static final String TAG = HeadstartService.class.getSimpleName();
	private static Logger logger = ApplicationLogger.getLogger(TAG);

	/**
	 * Broadcast actions sent by this service. All of them go through sendAppBroadcast, so only
	 * components inside this app's own package receive them.
	 */
	public static final String BROADCAST_DEVICE_FOUND = "com.braberix.headstart.hal.CONNECTION_DEVICE_FOUND";
	public static final String BROADCAST_DISCOVERY_FINISHED = "com.braberix.headstart.hal.CONNECTION_DISCOVERY_FINISHED";
	public static final String BROADCAST_CONNECTION_STATE_CHANGE = "com.braberix.headstart.hal.CONNECTION_STATE_CHANGED";
	public static final String BROADCAST_TRANSACTION_STATE_CHANGE = "com.braberix.headstart.hal.TRANSACTION_STATE_CHANGED";
	public static final String BROADCAST_FINANCIAL_TRANSACTION_FINISHED = "com.braberix.headstart.hal.FINANCIAL_TRANSACTION_FINISHED";
	public static final String BROADCAST_XML_COMMAND_REQUEST_FINISHED = "com.braberix.headstart.hal.XML_COMMAND_REQUEST_FINISHED";
	public static final String BROADCAST_ERROR = "com.braberix.headstart.hal.ERROR";
	public static final String BROADCAST_OPERATION_CANCEL = "com.braberix.headstart.hal.CANCELL";


	/**
	 * Service-generated DeviceState codes that travel in the same transaction-state broadcast as
	 * states reported by the connection. The worker tasks use STARTING, onDownloadProgress uses
	 * the two log codes, handleTimeout uses HANDLING_TIMEOUT and verifySignature uses
	 * SIGNATURE_VERIFIED.
	 */
	public static final int ADDITIONAL_DEVICE_STATE_STARTING = 100;
	public static final int ADDITIONAL_DEVICE_STATE_DOWNLOADING_LOGS = 101;
	public static final int ADDITIONAL_DEVICE_STATE_HANDLING_TIMEOUT = 102;
	public static final int ADDITIONAL_DEVICE_STATE_SIGNATURE_VERIFIED = 103;
	public static final int ADDITIONAL_DEVICE_STATE_DOWNLOADING_LOGS_FINISHED = 104;

	/**
	 * Only XMLCommandAsyncTask uses this code, in its finally block, to tell receivers that a
	 * configuration command ended.
	 */
	public static final int ADDITIONAL_DEVICE_STATE_FINISHED = 200;


	/**
	 * ACTION_MAIN is the action attached to every status notification. ACTION_VERIFY_SIGNATURE and
	 * ACTION_HANDLE_TIMEOUT are broadcast to ask the UI for a decision while a worker is blocked
	 * waiting for it.
	 */
	public static final String ACTION_MAIN = "com.braberix.action.MAIN";
	public static final String ACTION_DEVICE_PICK = "com.braberix.settings.connection.PICK";
	public static final String ACTION_DISCOVERY = "com.braberix.headstart.hal.ACTION_DISCOVERY";
	public static final String ACTION_CONNECT_PED = "com.braberix.headstart.hal.ACTION_CONNECT_PED";
	public static final String ACTION_DISCONNECT_PED = "com.braberix.headstart.hal.ACTION_DISCONNET_PED";
	public static final String ACTION_SALE = "com.braberix.headstart.hal.ACTION_SALE";
	public static final String ACTION_SALE_VOID = "com.braberix.headstart.hal.ACTION_SALE_VOID";
	public static final String ACTION_REFUND = "com.braberix.headstart.hal.ACTION_REFUND";
	public static final String ACTION_REFUND_VOID = "com.braberix.headstart.hal.ACTION_REFUND_VOID";
	public static final String ACTION_CANCEL = "com.braberix.headstart.hal.ACTION_CANCEL";

	public static final String ACTION_BLUETOOTH = "com.braberix.headstart.hal.ACTION_BLUETOOTH";
	public static final String ACTION_CONNECTION = "com.braberix.headstart.hal.ACTION_CONNECTION";
	public static final String ACTION_CONNECTION_PROGRESS = "com.braberix.headstart.hal.ACTION_CONNECTION_PROGRESS";
	public static final String ACTION_FT_PROGRESS = "com.braberix.headstart.hal.ACTION_FT_PROGRESS";
	public static final String ACTION_VERIFY_SIGNATURE = "com.braberix.headstart.hal.ACTION_VERIFY_SIGNATURE";
	public static final String ACTION_HANDLE_TIMEOUT = "com.braberix.headstart.hal.ACTION_HANDLE_TIMEOUT";


	/**
	 * EXTRA_REMOTE_DEVICE carries a single ParcelDeviceDescriptor in device-found and
	 * connection-state broadcasts. The discovery-finished broadcast uses the same key for an array
	 * of them.
	 */
	public static final String EXTRA_REMOTE_DEVICE = "com.braberix.headstart.hal.extra_remote_device";
	public static final String EXTRA_REMOTE_DEVICES = "com.braberix.headstart.hal.extra_remote_devices";
	public static final String EXTRA_PAYMENT_VALUE = "com.braberix.headstart.hal.extra_payment_value";
	public static final String EXTRA_PAYMENT_CURRENCY = "com.braberix.headstart.hal.extra_payment_currency";
	public static final String EXTRA_PAYMENT_TRANSACTION_ID = "com.braberix.headstart.hal.extra_payment_transaction_id";
	public static final String EXTRA_PAYMENT_CUSTOMER_REFERENCE = "com.braberix.headstart.hal.extra_customer_reference";
	public static final String EXTRA_PAYMENT_DIVIDE_BY_MONTHS = "com.braberix.headstart.hal.extra_divide_by_months";

	public static final String EXTRA_PED_STATE = "com.braberix.headstart.hal.extra_ped_state";
	public static final String EXTRA_OPERATION_TYPE = "com.braberix.headstart.hal.extra_operation_type";
	public static final String EXTRA_FINANCIAL_RESULT = "com.braberix.headstart.hal.extra_financial_result";

	public static final String EXTRA_BACK_RESULT = "com.braberix.headstart.hal.extra_back_status";
	public static final String EXTRA_ERROR_DESCRIPTION = "com.braberix.headstart.hal.extra_error_description";
	public static final String EXTRA_ERROR_CODE = "com.braberix.headstart.hal.extra_error_code";

	public static final String EXTRA_MERCHANT_RECEIPT_TEXT = "com.braberix.headstart.hal.EXTRA_MERCHANT_RECEIPT_TEXT";
	/**
	 * Holds the signature timeout as a decimal string, not an int. For example, a timeout of 90 is
	 * sent as "90".
	 */
	public static final String EXTRA_SIGNATURE_TIMEOUT_SECONDS = "com.braberix.headstart.hal.EXTRA_SIGNATURE_TIMEOUT_SECONDS";

	public static final String EXTRA_TRANSACTION_STATE = "com.braberix.headstart.hal.extra_transaction_state";

	public static final String EXTRA_XML_COMMAND_RESULT = "com.braberix.headstart.hal.extra_xml_command_result";

	/**
	 * initDefaultValues seeds the default currency, the shared secret and the connection type when
	 * they are missing or empty. The simulator delay is stored as a string and parsed in
	 * initHeadstart.
	 */
	public static final String PREFERENCE_SIMULATION_MODE = "mode_simulator";
	public static final String PREFERENCE_SS_KEY = "shared_secret_key";
	public static final String PREFERENCE_SIMULATOR_DELAY = "simulator_delay";
	public static final String PREFERENCE_LAST_USED_ADDRESS = "last_used_device_address";
	public static final String PREFERENCE_LAST_USED_NAME = "last_used_device_name";
	public static final String PREFERENCE_LAST_USED_TYPE = "last_used_device_type";
	public static final String PREFERENCE_DEFAULT_CURRENCY = "default_currency";
	public static final String PREFERENCE_MERCHANT_NAME = "merchant_name";
	public static final String PREFERENCE_MERCHANT_EMAIL_ADDRESS = "merchant_email_address";

	/**
	 * Besides naming stored preferences, getSerialDevice uses these serial-port keys as attribute
	 * names on the DeviceDescriptor it builds.
	 */
	public static final String PREFERENCE_CONNECTION_TYPE = "connection_type";
	public static final String PREFERENCE_COM_PORT = "com_port";
	public static final String PREFERENCE_BAUD_RATE = "baud_rate";
	public static final String PREFERENCE_NUMBER_OF_BITS = "number_of_bits";
	public static final String PREFERENCE_PARITY = "parity";
	public static final String PREFERENCE_STOP_BITS = "stop_bits";
	public static final String PREFERENCE_HANDSHAKE = "handshake";
	public static final String PREFERENCE_FLOW_CONTROL = "flow_control";

	/**
	 * Keys for the last financial result. PREFERENCE_LAST_FT_TYPE marks whether a result is
	 * stored: getLastTransaction treats its absence as "no result", and setLastTransactionHandled
	 * removes every key in this group.
	 */
	final static String PREFERENCE_LAST_FT_TYPE = "last_ft_type";
	final static String PREFERENCE_LAST_FT_OPERATION_STATUS = "last_ft_operation_status";
	final static String PREFERENCE_LAST_FT_TRANSACTION_STATUS = "last_ft_transaction_status";
	final static String PREFERENCE_LAST_FT_AMOUNT = "last_ft_amount";
	final static String PREFERENCE_LAST_FT_TRANSACTION_ID = "last_ft_transaction_id";
	final static String PREFERENCE_LAST_FT_MERCHANT_RECEIPT = "last_ft_merchant_receipt";
	final static String PREFERENCE_LAST_FT_CUSTOMER_RECEIPT = "last_ft_customer_receipt";
	final static String PREFERENCE_LAST_FT_CURRENCY = "last_ft_currency";
	final static String PREFERENCE_LAST_FT_STATUS_MESSAGE = "last_ft_status_message";

	final static String PREFERENCE_LAST_FT_TRANSACTION_TYPE = "last_ft_transaction_type";
	final static String PREFERENCE_LAST_FT_FINANCIAL_STATUS = "last_ft_financial_status";
	final static String PREFERENCE_LAST_FT_REQUESTED_AMOUNT = "last_ft_requested_amount";
	final static String PREFERENCE_LAST_FT_GRATUITY_AMOUNT = "last_ft_gratuity_amount";
	final static String PREFERENCE_LAST_FT_GRATUITY_PERCENTAGE = "last_ft_gratuity_percentage";
	final static String PREFERENCE_LAST_FT_TOTAL_AMOUNT = "last_ft_total_amount";

	final static String PREFERENCE_LAST_FT_EFT_TRANSACTION_ID = "last_ft_eft_transaction_id";
	final static String PREFERENCE_LAST_FT_EFT_TIMESTAMP = "last_ft_eft_timestamp";
	final static String PREFERENCE_LAST_FT_AUTHORISATION_CODE = "last_ft_authorisation_code";
	final static String PREFERENCE_LAST_FT_CVM = "last_ft_cvm";
	final static String PREFERENCE_LAST_FT_CARD_ENTRY_TYPE = "last_ft_card_entry_type";
	final static String PREFERENCE_LAST_FT_CARD_SCHEME_NAME = "last_ft_card_scheme_name";
	final static String PREFERENCE_LAST_FT_ERROR_MESSAGE = "last_ft_error_message";
	final static String PREFERENCE_LAST_FT_CUSTOMER_REFERENCE = "last_ft_customer_reference";
	final static String PREFERENCE_LAST_FT_DIVIDE_BY_MONTHS = "last_ft_divide_by_months";
	/**
	 * The signature text and timeout use the last_ft_ group so that setLastTransactionHandled
	 * removes them together with the transaction they belong to.
	 */
	final static String PREFERENCE_MERCHANT_SIGNATURE_TEXT = "last_ft_merchant_signature_text";
	final static String PREFERENCE_SIGNATURE_TIMEOUT_SECONDS = "last_ft_signature_timeout_seconds";

	/**
	 * Keys for the last XML command result. PREFERENCE_LAST_XML_CMD_TYPE marks its presence in the
	 * same way the FT type key does.
	 */
	final static String PREFERENCE_LAST_XML_CMD_TYPE = "last_xml_cmd_type";
	final static String PREFERENCE_LAST_XML_CMD_SERIAL_NUMBER = "last_xml_cmd_serial_number";
	final static String PREFERENCE_LAST_XML_CMD_STATUS_MESSAGE = "last_xml_cmd_status_message";
	final static String PREFERENCE_LAST_XML_CMD_BATTERY_STATUS = "last_xml_cmd_battery_status";
	final static String PREFERENCE_LAST_XML_CMD_BATTERY_MV = "last_xml_cmd_battery_mv";
	final static String PREFERENCE_LAST_XML_CMD_BATTERY_CHARGING = "last_xml_cmd_battery_charging";
	final static String PREFERENCE_LAST_XML_CMD_EXTERNAL_POWER = "last_xml_cmd_external_power";
	final static String PREFERENCE_LAST_XML_CMD_OLD_BT_NAME = "last_xml_cmd_old_bt_name";
	final static String PREFERENCE_LAST_XML_CMD_BT_NAME = "last_xml_cmd_";
	final static String PREFERENCE_LAST_XML_CMD_RECONNECTION_REQUIRED = "last_xml_cmd_reconnection_required";

	public static final String BACK_ACTION_BLUETOOTH = "com.braberix.headstart.hal.bt.back";
	public static final String BACK_ACTION_CONNECT = "com.braberix.headstart.hal.connection.back";
	public static final int BACK_RESULT_OK = 0;
	public static final int BACK_RESULT_CANCEL = 1;

	/**
	 * mProperties is static, created in onCreate and nulled in onDestroy. The static accessors at
	 * the end check for null, so outside the service's lifetime reads return null and writes do
	 * nothing.
	 */
	private static Properties mProperties;
	/**
	 * The same LocalBinder instance is returned to every client that binds.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * mHeadstart is either the simulator or the Android implementation, chosen by initHeadstart
	 * and replaced on refresh.
	 */
	Headstart mHeadstart;
	SharedPreferences mPreferences;
	String mProtocolName;
	/**
	 * mHdd keeps the most recent discovery engine so that stopDiscoverDevices can stop it.
	 */
	HeadstartDeviceDiscovery mHdd;
	/**
	 * mDevice is the descriptor of the current or attempted connection and the payload of
	 * connection-state broadcasts. While it is null, those broadcasts are skipped.
	 */
	DeviceDescriptor mDevice;
	/**
	 * mConnection is null when no connection exists. Its object also serves as the monitor on
	 * which signature and timeout handling wait and are notified.
	 */
	HeadstartDeviceConnection mConnection;
	/**
	 * mDeviceState holds the latest state of a running operation. It is non-null while a worker is
	 * active, and isNewTransactionAvailable relies on that.
	 */
	DeviceState mDeviceState;
	/**
	 * Set by doFinancialTransaction when it queues FinancialTransactionAsyncTask, which clears it.
	 */
	boolean mInTransaction;
	/**
	 * mDownloadingLogs is raised by onDownloadProgress status 1 and lowered by status 2.
	 */
	boolean mDownloadingLogs;
	/**
	 * mPath is the signature image path set by signatureAccept(String) or setPath. Both "handled"
	 * methods clear it.
	 */
	String mPath;
	/**
	 * mError is the last error from either a financial transaction or an XML command. The two
	 * flows share this one field.
	 */
	Throwable mError;
	/**
	 * connectToDevice sets mWasConnectionAttempt to true, and nothing in this class sets it back
	 * to false.
	 */
	boolean mWasConnectionAttempt;

	private String mMerchantText;
	/**
	 * The UI thread writes mSignatureOk through signatureAccept or signatureDecline. The worker
	 * thread reads it after waking in verifySignature.
	 */
	private boolean mSignatureOk;

	/**
	 * Binding within the same process hands clients the service object itself, so they call its
	 * public methods directly rather than through IPC.
	 */
	public class LocalBinder extends Binder {
		public HeadstartService getService() {
			return HeadstartService.this;
		}
	}

	/**
	 * Order matters here. Preferences must exist before initDefaultValues and initHeadstart read
	 * them, and the properties map must exist before any static accessor is used.
	 */
	@Override
	public void onCreate() {
		logger.log(Level.FINEST, "Core service created");
		super.onCreate();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mProperties = new Properties();
		// NotificationMgr must be initialised before notifyDisconnected, which uses its instance.
		// The service starts out showing the disconnected status.
		NotificationMgr.init(this);
		notifyDisconnected();
		initDefaultValues();
		initHeadstart();
	}

	/**
	 * Writes each default only when the stored value is missing or empty. An emptied setting
	 * therefore gets its default back on the next service start, and a non-empty user value is
	 * never overwritten.
	 */
	private void initDefaultValues() {
		if ("".equals(mPreferences.getString(PREFERENCE_DEFAULT_CURRENCY, ""))) {
			mPreferences.edit().putString(PREFERENCE_DEFAULT_CURRENCY, "0826").commit();
		}
		if ("".equals(mPreferences.getString(PREFERENCE_SS_KEY, ""))) {
			mPreferences.edit().putString(PREFERENCE_SS_KEY, "FF00000000000000000000000000000000000000000000000000000000000000").commit();
		}
		if ("".equals(mPreferences.getString(PREFERENCE_CONNECTION_TYPE, ""))) {
			mPreferences.edit().putString(PREFERENCE_CONNECTION_TYPE, "BT").commit();
		}
	}

	/**
	 * Chooses the simulator when the simulation-mode preference is true, otherwise the Android
	 * implementation. A delay string that does not parse, such as "abc", silently falls back to 0.
	 */
	private void initHeadstart() {
		if (mPreferences.getBoolean(PREFERENCE_SIMULATION_MODE, false)) {
			int delay = 0;
			try {
				delay = Integer.parseInt(mPreferences.getString(PREFERENCE_SIMULATOR_DELAY, "0"));
			} catch (NumberFormatException ignore) {
			}
			mHeadstart = new MockHeadstart(delay, new Mped400SimulatorProvider());
		} else {
			mHeadstart = new AndroidHeadstart(this);
		}
	}

	/**
	 * Disconnects first so that the connection opened through the old mHeadstart is closed before
	 * that instance is replaced, for example after the simulation-mode preference changes.
	 */
	public void refresh() {
		disconnectFromDevice();
		initHeadstart();
	}

	/**
	 * The connection is closed and its notification cancelled here. Clearing mProperties makes the
	 * static property accessors inert until the next onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.log(Level.FINEST, "Core service destroyed");
		disconnectFromDevice();
		NotificationMgr.getInstance().cancelStatusChanged();
		mProperties = null;
	}

	/**
	 * Reads the connection type from preferences and runs discovery on a worker. Because this
	 * service is passed as the listener, results come back through onDeviceFound and
	 * onDiscoveryCompleted and are rebroadcast from there.
	 */
	public void discoverDevices(boolean force) throws HeadstartOperationException {
		mHdd = mHeadstart.getDeviceDiscovery(mPreferences.getString(PREFERENCE_CONNECTION_TYPE, ""));
		DiscoveryDevicesAsyncTask taskDiscovery = new DiscoveryDevicesAsyncTask();
		taskDiscovery.execute(new DiscoveryDevicesHolder(mHdd, this, force));
	}

	public void stopDiscoverDevices() {
		// This does nothing until discoverDevices has been called at least once.
		if (mHdd != null) {
			mHdd.stop();
		}
	}

	/**
	 * Returns 4 when there is no connection, the same value this service puts in every
	 * disconnection broadcast. Otherwise it returns whatever state the connection reports.
	 */
	public int getCurrentConnectionState() {
		if (mConnection == null) {
			// not connected
			return 4;
		} else {
			return mConnection.getState();
		}
	}

	public boolean isInTransaction() {
		return mInTransaction;
	}

	public boolean isDownloadingLogs() {
		return mDownloadingLogs;
	}

	/**
	 * Returns true only when no transaction is queued and no worker has left a state behind. The
	 * worker's finally block clears mDeviceState, so the result turns true only after that block
	 * has run.
	 */
	public boolean isNewTransactionAvailable() {
		if (!mInTransaction && mDeviceState == null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true once no stored result and no error remain. Because mError is shared with XML
	 * commands, a failed command also makes this false until one of the handled methods clears it.
	 */
	public boolean isLastTransactionHandled() {
		if (getLastTransaction() == null && mError == null) {
			return true;
		}

		return false;
	}

	public DeviceState getDeviceState() {
		return mDeviceState;
	}

	public boolean wasConnectionAttempt() {
		return mWasConnectionAttempt;
	}

	/**
	 * Drops any existing connection first, then records the target and marks the attempt before
	 * opening. Any exception from opening is rethrown wrapped, and in that case no worker is
	 * queued. The blocking connect call runs in ConnectToDeviceAsyncTask.
	 */
	public void connectToDevice(DeviceDescriptor descriptor, String protocolName, byte[] ss) throws HeadstartOperationException {
		disconnectFromDevice();
		mDevice = descriptor;
		mProtocolName = protocolName;
		try {
			mWasConnectionAttempt = true;
			mConnection = mHeadstart.openDeviceConnection(descriptor, protocolName, ss);
		} catch (Exception e) {
			throw new HeadstartOperationException(e);
		}
		AsyncTask<DeviceDescriptor, Void, Void> taskConnection = new ConnectToDeviceAsyncTask();
		taskConnection.execute(descriptor);
	}

	/**
	 * Sends the disconnection broadcast before clearing mDevice, so receivers still get the device
	 * identity. If there is no connection, nothing happens and nothing is sent.
	 */
	public void disconnectFromDevice()  {
		if (mConnection != null) {
			mConnection.disconnect();
			notifyDisconnected();
			sendConnectionStateChangedBroadcast(4, mDevice);
			mConnection = null;
			mDevice = null;
		}
	}

	/**
	 * Closes the link and reports state 4 like disconnectFromDevice, but leaves mConnection and
	 * mDevice assigned.
	 */
	public void cancelConnectionProccess() {
		if (mConnection != null) {
			mConnection.disconnect();
			sendConnectionStateChangedBroadcast(4, mDevice);
			notifyDisconnected();
		}
	}

	/*
	 * Device XMLCmd commands
	 */
	public void setCardReaderSystemTimeout(int value) {
		// XML command type codes 0 to 7 match the switch in XMLCommandAsyncTask. Integer settings
		// are sent as decimal strings, so a value of 30 becomes "30".
		doXMLCommandRequest(5, Integer.toString(value), this);
	}

	public void setCardReaderScreenTimeout(int value) {
		doXMLCommandRequest(7, Integer.toString(value), this);
	}

	public void setSignatureTimeout(int value) {
		doXMLCommandRequest(6, Integer.toString(value), this);
	}

	public void setCardReaderOperatingMode(String mode) {
		doXMLCommandRequest(3, mode, this);
	}

	public void setCardReaderLanguage(String language) {
		doXMLCommandRequest(4, language, this);
	}

	public void setCardReaderBTName(String name) {
		doXMLCommandRequest(1, name, this);
	}

	public void getCardReaderBTName() {
		// Query commands such as this one pass a null parameter, which their branch in the worker
		// does not use.
		doXMLCommandRequest(2, null, this);
	}

	public void getCardReaderStatus() {
		doXMLCommandRequest(0, null,this);
	}

	/*
	 * Financial Transactions
	 */
	public void startFinancialInitialization() {
		// Codes 0, 5 and 6 select financialInitialization, startDay and endDay in
		// FinancialTransactionAsyncTask.
		doOtherTransaction(0);
	}

	public void startStartOfDayOperation() {
		doOtherTransaction(5);
	}

	public void startEndOfDayOperation(DeviceStateListener stateListener) {
		doOtherTransaction(6);
	}

	public void startSaleTransaction(int amount, String currencyCode, boolean cardHolderPresent) {
		// Sale is type 1. Passing this service as state listener, signature verifier and timeout
		// handler routes signature and timeout prompts to the UI through broadcasts.
		doFinancialTransaction(1, amount, currencyCode, cardHolderPresent, null, null, null, this, this, this);
	}

	public void startSaleTransaction(int amount, String currencyCode, boolean cardHolderPresent, String customerReference) {
		doFinancialTransaction(1, amount, currencyCode, cardHolderPresent, null, customerReference, null,
				this,
				this,
				this);
	}

	/**
	 * The divide-by-months string reaches the sale call unchanged. Only the sale path forwards it;
	 * refund and void calls in the worker do not take it.
	 */
	public void startSaleTransaction(int amount, String currencyCode, boolean cardHolderPresent, String customerReference, String divideByMonths) {
		doFinancialTransaction(1, amount, currencyCode, cardHolderPresent, null, customerReference,
				divideByMonths, this, this, this);
	}

	public void startSaleVoidTransaction(String originTransactionId, int amount, String currencyCode, boolean cardHolderPresent) {
		// The void types, 2 and 4, are the only ones that carry the original transaction id to the
		// connection.
		doFinancialTransaction(2, amount, currencyCode, cardHolderPresent, originTransactionId, null,
				null, this, this, this);
	}

	public void startRefundTransaction(int amount, String currencyCode, boolean cardHolderPresent) {
		doFinancialTransaction(3, amount, currencyCode, cardHolderPresent, null, null, null, this, this, this);
	}

	public void startRefundTransaction(int amount, String currencyCode, boolean cardHolderPresent, String customerReference) {
		doFinancialTransaction(3, amount, currencyCode, cardHolderPresent, null, customerReference, null,
				this,
				this,
				this);
	}

	public void startRefundVoidTransaction(String originTransactionId, int amount, String currencyCode, boolean cardHolderPresent) {
		doFinancialTransaction(4, amount, currencyCode, cardHolderPresent, originTransactionId, null,
				null, this, this, this);
	}

	/**
	 * Does nothing without a connection. If the library then ends the transaction through
	 * onTransactionError with a FinancialTransactionCancelledException, a cancel broadcast is sent
	 * instead of an error.
	 */
	public void cancelFinancialTransaction() throws HeadstartOperationException {
		if (mConnection != null) {
			logger.log(Level.FINE, "Canceling current Financial Transaction ...");
			mConnection.cancelCurrentFinancialTransaction();
		}
	}

	private void doOtherTransaction(int type) {
		// Uses the library's default timeout handler and NULL_VERIFIER, so these non-payment
		// operations never block on this service's signature or timeout prompts.
		doFinancialTransaction(type, 0, null, false, null, null, null, this, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER, SignatureVerifier.NULL_VERIFIER);
	}

	/**
	 * Drops the request without any broadcast while another transaction is in progress. Without a
	 * connection, it reports state 4 and a "not connected" error instead; the state broadcast is
	 * skipped when mDevice is null.
	 */
	private void doFinancialTransaction(int type, int amount, String currencyCode, boolean cardHolderPresent, String originTransactionId,
	                                    String customerReference, String divideByMonths, DeviceStateListener stateListener, TimeoutHandler timeoutHandler,
	                                    SignatureVerifier signatureVerifier) {

		if (isInTransaction()) {
			// another operation in progress
			return;
		}
		if (mConnection != null) {

			// AsyncTask takes a single parameter type, so all the arguments are packed into one
			// holder for the worker.
			FtDataHolder data = new FtDataHolder();
			data.type = type;
			data.amount = amount;
			data.currencyCode = currencyCode;
			data.cardHolderPresent = cardHolderPresent;
			data.originTransactionId = originTransactionId;
			data.customerReference = customerReference;
			data.divideByMonths = divideByMonths;
			data.stateListener = stateListener;
			data.signatureVerifier = signatureVerifier;
			data.timeoutHandler = timeoutHandler;

			logger.log(Level.FINE, "Starting Financial Transaction: " + type);
			// Raised before the worker starts, so that a second request made meanwhile is dropped.
			mInTransaction = true;
			FinancialTransactionAsyncTask ftAsyncTask = new FinancialTransactionAsyncTask();
			ftAsyncTask.execute(data);

		} else {
			notifyDisconnected();
			sendConnectionStateChangedBroadcast(4, mDevice);
			sendErrorBroadcast(getResources().getString(R.string.not_connected_to_ped));
		}
	}

	private void sendErrorBroadcast(String message) {
		sendErrorBroadcast(message, null);
	}

	/**
	 * The error code extra is added only when a code is given, so receivers must check whether it
	 * is present before reading it.
	 */
	private void sendErrorBroadcast(String message, Integer code) {
		logger.log(Level.FINE, "Sending error broadcast:" + message);
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_DESCRIPTION, message);
		if (code != null) {
			intent.putExtra(EXTRA_ERROR_CODE, code.intValue());
		}
		sendAppBroadcast(intent);
	}

	private void sendAppBroadcast(Intent intent) {
		// Setting the package restricts delivery to receivers in this application.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void sendCancelOperationBroadcast() {
		logger.log(Level.FINE, "Sending cancel operation broadcast:");
		Intent intent = new Intent(BROADCAST_OPERATION_CANCEL);
		sendAppBroadcast(intent);
	}

	void sendConnectionStateChangedBroadcast(int state, DeviceDescriptor descriptor) {
		logger.log(Level.FINE, "Sending connection state changed broadcast: " + descriptor + " going to " + state);
		// With a null descriptor nothing is sent at all. This happens, for example, when a
		// disconnect is reported after mDevice has already been cleared.
		if (descriptor != null) {
			Intent intent = new Intent(BROADCAST_CONNECTION_STATE_CHANGE);
			intent.putExtra(EXTRA_PED_STATE, state);
			intent.putExtra(EXTRA_REMOTE_DEVICE, new ParcelDeviceDescriptor(descriptor));
			sendAppBroadcast(intent);
		}
	}

	void sendTransactionStateChangedBroadcast(DeviceState transactionState) {
		if (transactionState != null) {
			Intent intent = new Intent(BROADCAST_TRANSACTION_STATE_CHANGE);
			intent.putExtra(EXTRA_TRANSACTION_STATE, new ParcelDeviceState(transactionState));
			sendAppBroadcast(intent);
		}
	}

	/**
	 * The finished broadcast is sent even for a null result, just without the result extra.
	 */
	void sendTransactionFinishedBroadcast(FinancialTransactionResult transactionResult) {
		Intent intent = new Intent(BROADCAST_FINANCIAL_TRANSACTION_FINISHED);
		if (transactionResult != null) {
			intent.putExtra(EXTRA_FINANCIAL_RESULT, new ParcelFinancialTransactionResult(transactionResult));
		}
		sendAppBroadcast(intent);
	}

	void sendVerifySignatureBroadcast(String text) {
		Intent intent = new Intent(ACTION_VERIFY_SIGNATURE);
		if (text != null) {
			intent.putExtra(EXTRA_MERCHANT_RECEIPT_TEXT, text);
		}
		sendAppBroadcast(intent);
	}

	void sendVerifySignatureBroadcast(String receipt, String timeout) {
		Intent intent = new Intent(ACTION_VERIFY_SIGNATURE);
		// Both extras are added only when receipt and timeout are both non-null. Otherwise the
		// broadcast goes out bare.
		if (receipt != null && timeout != null) {
			intent.putExtra(EXTRA_MERCHANT_RECEIPT_TEXT, receipt);
			intent.putExtra(EXTRA_SIGNATURE_TIMEOUT_SECONDS, timeout);
		}
		sendAppBroadcast(intent);
	}


	void sendHandleTimeoutBroadcast() {
		Intent intent = new Intent(ACTION_HANDLE_TIMEOUT);
		sendAppBroadcast(intent);
	}

	void sendDeviceFoundBroadcast(DeviceDescriptor descriptor) {
		if (descriptor != null) {
			Intent intent = new Intent(BROADCAST_DEVICE_FOUND);
			intent.putExtra(EXTRA_REMOTE_DEVICE, new ParcelDeviceDescriptor(descriptor));
			sendAppBroadcast(intent);
		}
	}

	void sendDeviceDiscoveryFinishedBroadcast(Vector<DeviceDescriptor> descriptors) {
		if (descriptors != null) {
			Intent intent = new Intent(BROADCAST_DISCOVERY_FINISHED);
			// The array keeps the descriptors' iteration order. Three discovered devices become a
			// three-element array under EXTRA_REMOTE_DEVICE.
			ParcelDeviceDescriptor[] parcels = new ParcelDeviceDescriptor[descriptors.size()];
			int i = 0;
			for (DeviceDescriptor descriptor : descriptors) {
				parcels[i++] = new ParcelDeviceDescriptor(descriptor);
			}
			intent.putExtra(EXTRA_REMOTE_DEVICE, parcels);
			sendAppBroadcast(intent);
		}
	}

	public DeviceDescriptor getConnectedDevice() {
		return mDevice;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/*
	 * DeviceXMLCommand implementation
	 */
	private void doXMLCommandRequest(int type, String parameter, XMLCommandListener listener) {

		if (isInTransaction()) {
			// another operation in progress
			return;
		}
		if (mConnection != null) {

			XMLDataHolder data = new XMLDataHolder();
			data.type = type;
			data.parameter = parameter;
			data.listener = listener;

			logger.log(Level.FINE, "Starting XML Command Request: " + type);
			XMLCommandAsyncTask xmlCmdAsyncTask = new XMLCommandAsyncTask();
			xmlCmdAsyncTask.execute(data);

		} else {
			notifyDisconnected();
			sendConnectionStateChangedBroadcast(4, mDevice);
			sendErrorBroadcast(getResources().getString(R.string.not_connected_to_ped));
		}

	}

    /*
     * XMLCommand Results Management
     */

	void saveXMLCommandResult(XMLCommandResult result) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(PREFERENCE_LAST_XML_CMD_TYPE, result.type);
		editor.putInt(PREFERENCE_LAST_XML_CMD_BATTERY_MV, result.batteryMv);
		editor.putInt(PREFERENCE_LAST_XML_CMD_BATTERY_STATUS, result.batteryStatus);
		editor.putBoolean(PREFERENCE_LAST_XML_CMD_BATTERY_CHARGING, result.batteryCharging);
		editor.putBoolean(PREFERENCE_LAST_XML_CMD_EXTERNAL_POWER, result.externalPower);
		editor.putString(PREFERENCE_LAST_XML_CMD_SERIAL_NUMBER, result.serialNumber);
		editor.putString(PREFERENCE_LAST_XML_CMD_STATUS_MESSAGE, result.statusMessage);

		if (result.btInfo != null) {
			if (result.btInfo.bTReconnectRequired != null) {
				editor.putBoolean(PREFERENCE_LAST_XML_CMD_RECONNECTION_REQUIRED, result.btInfo.bTReconnectRequired);
			}

			if (result.btInfo.bluetoothName != null) {
				editor.putString(PREFERENCE_LAST_XML_CMD_BT_NAME, result.btInfo.bluetoothName);
			}

			if (result.btInfo.oldBluetoothName != null) {
				editor.putString(PREFERENCE_LAST_XML_CMD_OLD_BT_NAME, result.btInfo.oldBluetoothName);
			}
		}

		editor.commit();
	}

	public XMLCommandResult getLastXMLResults() {
		// A missing type key (-1) means no stored result. Missing Bluetooth keys come back as
		// false or null, and other missing fields come back as "" or 0.
		int type = mPreferences.getInt(PREFERENCE_LAST_XML_CMD_TYPE, -1);
		if (type == -1) {
			return null;
		}

		BluetoothInformation btInfo = new BluetoothInformation();
		btInfo.bTReconnectRequired = mPreferences.getBoolean(PREFERENCE_LAST_XML_CMD_RECONNECTION_REQUIRED, false);
		btInfo.bluetoothName = mPreferences.getString(PREFERENCE_LAST_XML_CMD_BT_NAME, null);
		btInfo.oldBluetoothName = mPreferences.getString(PREFERENCE_LAST_XML_CMD_OLD_BT_NAME, null);

		return new XMLCommandResult(type, btInfo, mPreferences.getString(PREFERENCE_LAST_XML_CMD_STATUS_MESSAGE, ""),
				mPreferences.getString(PREFERENCE_LAST_XML_CMD_SERIAL_NUMBER, ""),
				mPreferences.getInt(PREFERENCE_LAST_XML_CMD_BATTERY_STATUS, 0),
				mPreferences.getInt(PREFERENCE_LAST_XML_CMD_BATTERY_MV, 0),
				mPreferences.getBoolean(PREFERENCE_LAST_XML_CMD_BATTERY_CHARGING, false),
				mPreferences.getBoolean(PREFERENCE_LAST_XML_CMD_EXTERNAL_POWER, false));
	}

	/**
	 * Always clears mPath and mError, even when no XML result is stored and the early return skips
	 * the preference removal.
	 */
	public void setLastXMLCommandRequestHandled() {
		mPath = null;
		mError = null;
		int type = mPreferences.getInt(PREFERENCE_LAST_XML_CMD_TYPE, -1);
		if (type == -1) {
			return;
		}

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(PREFERENCE_LAST_XML_CMD_TYPE);
		editor.remove(PREFERENCE_LAST_XML_CMD_SERIAL_NUMBER);
		editor.remove(PREFERENCE_LAST_XML_CMD_STATUS_MESSAGE);
		editor.remove(PREFERENCE_LAST_XML_CMD_BATTERY_STATUS);
		editor.remove(PREFERENCE_LAST_XML_CMD_BATTERY_MV);
		editor.remove(PREFERENCE_LAST_XML_CMD_BATTERY_CHARGING);
		editor.remove(PREFERENCE_LAST_XML_CMD_EXTERNAL_POWER);
		editor.remove(PREFERENCE_LAST_XML_CMD_OLD_BT_NAME);
		editor.remove(PREFERENCE_LAST_XML_CMD_BT_NAME);
		editor.remove(PREFERENCE_LAST_XML_CMD_RECONNECTION_REQUIRED);
		editor.commit();
	}

	/**
	 * Stores the result before broadcasting it, so a receiver that calls getLastXMLResults already
	 * sees the new data; commit writes synchronously.
	 */
	public void onXMLCommandCompleted(HeadstartDeviceConnection activeConnection, XMLCommandResult result) {
		logger.log(Level.FINE, "XML Command request completed");
		saveXMLCommandResult(result);
		sendXMLCommandRequestFinishedBroadcast(result);
	}

	/**
	 * Keeps the error for isLastXMLRequestHandled and getLastTransactionError. The DeviceException
	 * code is forwarded when there is one.
	 */
	public void onXMLCommandError(HeadstartDeviceConnection activeConnection, Throwable error) {
		logger.log(Level.FINE, "XML Command request error:" + error);
		mError = error;
		if (error instanceof DeviceException) {
			sendErrorBroadcast(error.getMessage(), ((DeviceException) error).code);
		} else {
			sendErrorBroadcast(error.getMessage());
		}
	}

	public boolean isLastXMLRequestHandled() {
		if (getLastXMLResults() == null && mError == null) {
			return true;
		}
		return false;
	}

	void sendXMLCommandRequestFinishedBroadcast(XMLCommandResult result) {
		Intent intent = new Intent(BROADCAST_XML_COMMAND_REQUEST_FINISHED);
		if (result != null) {
			intent.putExtra(EXTRA_XML_COMMAND_RESULT, new ParcelXmlCommandResult(result));
		}
		sendAppBroadcast(intent);
	}



    /*
     * Financial Transactions Results Management
     */

	void saveFinancialTransaction(FinancialTransactionResult result) {
		SharedPreferences.Editor editor = mPreferences.edit();

		editor.putInt(PREFERENCE_LAST_FT_TYPE, result.type);
		editor.putInt(PREFERENCE_LAST_FT_OPERATION_STATUS, result.operationStatus);
		editor.putInt(PREFERENCE_LAST_FT_TRANSACTION_STATUS, result.transactionStatus);
		editor.putInt(PREFERENCE_LAST_FT_AMOUNT, result.authorizedAmount);
		editor.putString(PREFERENCE_LAST_FT_TRANSACTION_ID, result.transactionId);
		editor.putString(PREFERENCE_LAST_FT_MERCHANT_RECEIPT, result.merchantReceipt);
		editor.putString(PREFERENCE_LAST_FT_CUSTOMER_RECEIPT, result.customerReceipt);
		editor.putString(PREFERENCE_LAST_FT_CURRENCY, result.currency);
		editor.putString(PREFERENCE_LAST_FT_STATUS_MESSAGE, result.statusMessage);

		editor.putString(PREFERENCE_LAST_FT_TRANSACTION_TYPE, result.transactionType);
		editor.putString(PREFERENCE_LAST_FT_FINANCIAL_STATUS, result.financialStatus);
		if (result.requestAmount != null) {
			editor.putInt(PREFERENCE_LAST_FT_REQUESTED_AMOUNT, result.requestAmount.intValue());
		}
		if (result.gratuityAmount != null) {
			editor.putInt(PREFERENCE_LAST_FT_GRATUITY_AMOUNT, result.gratuityAmount.intValue());
		}
		if (result.gratuityPercentage != null) {
			editor.putInt(PREFERENCE_LAST_FT_GRATUITY_PERCENTAGE, result.gratuityPercentage.intValue());
		}
		if (result.totalAmount != null) {
			editor.putInt(PREFERENCE_LAST_FT_TOTAL_AMOUNT, result.totalAmount.intValue());
		}

		editor.putString(PREFERENCE_LAST_FT_EFT_TRANSACTION_ID, result.eftTransactionId);
		editor.putString(PREFERENCE_LAST_FT_EFT_TIMESTAMP, result.eftTimestamp);
		editor.putString(PREFERENCE_LAST_FT_AUTHORISATION_CODE, result.authorisationCode);
		editor.putString(PREFERENCE_LAST_FT_CVM, result.cvm);
		editor.putString(PREFERENCE_LAST_FT_CARD_ENTRY_TYPE, result.cardEntryType);
		editor.putString(PREFERENCE_LAST_FT_CARD_SCHEME_NAME, result.cardSchemeName);
		editor.putString(PREFERENCE_LAST_FT_ERROR_MESSAGE, result.errorMessage);

		if (result.customerReference != null) {
			editor.putString(PREFERENCE_LAST_FT_CUSTOMER_REFERENCE, result.customerReference);
		}

		// budgetNumber is stored under the divide-by-months key and read back from there.
		if (result.budgetNumber != null) {
			editor.putString(PREFERENCE_LAST_FT_DIVIDE_BY_MONTHS, result.budgetNumber);
		}

		editor.commit();
	}

	public FinancialTransactionResult getLastTransaction() {

		// When the type key is missing, getLastTransaction reports that there is no stored
		// transaction.
		int type = mPreferences.getInt(PREFERENCE_LAST_FT_TYPE, -1);
		if (type == -1) {
			return null;
		}
		FinancialTransactionResult result = new FinancialTransactionResult(
				mPreferences.getInt(PREFERENCE_LAST_FT_OPERATION_STATUS, 0),
				mPreferences.getInt(PREFERENCE_LAST_FT_TRANSACTION_STATUS, 0),
				mPreferences.getInt(PREFERENCE_LAST_FT_AMOUNT, 0),
				mPreferences.getString(PREFERENCE_LAST_FT_TRANSACTION_ID, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_MERCHANT_RECEIPT, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_CUSTOMER_RECEIPT, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_STATUS_MESSAGE, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_TRANSACTION_TYPE, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_FINANCIAL_STATUS, ""),
				mPreferences.getInt(PREFERENCE_LAST_FT_REQUESTED_AMOUNT, 0),
				mPreferences.getInt(PREFERENCE_LAST_FT_GRATUITY_AMOUNT, 0),
				mPreferences.getInt(PREFERENCE_LAST_FT_GRATUITY_PERCENTAGE, 0),
				mPreferences.getInt(PREFERENCE_LAST_FT_TOTAL_AMOUNT, 0),
				mPreferences.getString(PREFERENCE_LAST_FT_CURRENCY, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_EFT_TRANSACTION_ID, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_EFT_TIMESTAMP, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_AUTHORISATION_CODE, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_CVM, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_CARD_ENTRY_TYPE, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_CARD_SCHEME_NAME, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_ERROR_MESSAGE, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_CUSTOMER_REFERENCE, ""),
				mPreferences.getString(PREFERENCE_LAST_FT_DIVIDE_BY_MONTHS, "")
		);

		// The constructor takes no type, so the stored type is set on the rebuilt object
		// afterwards.
		result.type = type;
		return result;
	}

	/**
	 * Besides explicit calls from clients, the transaction worker calls this before each operation
	 * starts, so a new transaction discards any unhandled previous result, error and signature
	 * data.
	 */
	public void setLastTransactionHandled() {
		mPath = null;
		mError = null;
		int type = mPreferences.getInt(PREFERENCE_LAST_FT_TYPE, -1);
		if (type == -1) {
			return;
		}

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(PREFERENCE_LAST_FT_TYPE);
		editor.remove(PREFERENCE_LAST_FT_OPERATION_STATUS);
		editor.remove(PREFERENCE_LAST_FT_TRANSACTION_STATUS);
		editor.remove(PREFERENCE_LAST_FT_AMOUNT);
		editor.remove(PREFERENCE_LAST_FT_TRANSACTION_ID);
		editor.remove(PREFERENCE_LAST_FT_MERCHANT_RECEIPT);
		editor.remove(PREFERENCE_LAST_FT_CUSTOMER_RECEIPT);
		editor.remove(PREFERENCE_LAST_FT_STATUS_MESSAGE);


		editor.remove(PREFERENCE_LAST_FT_TRANSACTION_TYPE);
		editor.remove(PREFERENCE_LAST_FT_FINANCIAL_STATUS);
		editor.remove(PREFERENCE_LAST_FT_REQUESTED_AMOUNT);
		editor.remove(PREFERENCE_LAST_FT_GRATUITY_AMOUNT);
		editor.remove(PREFERENCE_LAST_FT_GRATUITY_PERCENTAGE);
		editor.remove(PREFERENCE_LAST_FT_TOTAL_AMOUNT);
		editor.remove(PREFERENCE_LAST_FT_CURRENCY);
		editor.remove(PREFERENCE_LAST_FT_EFT_TRANSACTION_ID);
		editor.remove(PREFERENCE_LAST_FT_EFT_TIMESTAMP);
		editor.remove(PREFERENCE_LAST_FT_AUTHORISATION_CODE);
		editor.remove(PREFERENCE_LAST_FT_CVM);
		editor.remove(PREFERENCE_LAST_FT_CARD_ENTRY_TYPE);
		editor.remove(PREFERENCE_LAST_FT_CARD_SCHEME_NAME);
		editor.remove(PREFERENCE_LAST_FT_ERROR_MESSAGE);
		editor.remove(PREFERENCE_LAST_FT_CUSTOMER_REFERENCE);
		editor.remove(PREFERENCE_LAST_FT_DIVIDE_BY_MONTHS);
		editor.remove(PREFERENCE_MERCHANT_SIGNATURE_TEXT);
		editor.remove(PREFERENCE_SIGNATURE_TIMEOUT_SECONDS);

		editor.commit();
	}

	/**
	 * Returns the shared mError, which may come from an XML command rather than a transaction.
	 */
	public Throwable getLastTransactionError() {
		return mError;
	}

	void saveSignatureTimeoutSeconds(String timeout) {
		mPreferences.edit().putString(PREFERENCE_SIGNATURE_TIMEOUT_SECONDS, timeout).commit();
	}


	public String getSignatureTimeoutSeconds() {
		// Returns null when no signature prompt is pending, or after setLastTransactionHandled has
		// removed the value.
		return mPreferences.getString(PREFERENCE_SIGNATURE_TIMEOUT_SECONDS, null);
	}

	void saveSignatureVerificationText(String merchantText) {
		mPreferences.edit().putString(PREFERENCE_MERCHANT_SIGNATURE_TEXT, merchantText).commit();
	}

	public String getSignatureVerificationText() {
		// The receipt text survives in preferences, so a UI opened after the broadcast can still
		// fetch the pending prompt's text.
		return mPreferences.getString(PREFERENCE_MERCHANT_SIGNATURE_TEXT, null);
	}

	/**
	 * Returns the path of the signature image
	 *
	 * @return signature image path
	 */
	public String getPath() {
		// Cleared by setLastTransactionHandled and setLastXMLCommandRequestHandled, and also at
		// the start of each transaction or command worker.
		return mPath;
	}

	/**
	 * Sets the path of the signature image
	 *
	 * @param path signature image path
	 */
	public void setPath(String path) {
		mPath = path;
	}

	/**
	 * Connects on a worker thread. On success it updates the notification, broadcasts the state
	 * reported by the connection and remembers the device. A HeadstartOperationException resets
	 * the connection fields and broadcasts state 4 plus an error. Any other exception only updates
	 * the notification and leaves mConnection and mDevice assigned.
	 */
	private class ConnectToDeviceAsyncTask extends AsyncTask<DeviceDescriptor, Void, Void> {

		@Override
		protected Void doInBackground(DeviceDescriptor... params) {
			try {
				notifyConnecting();
				mConnection.connect();
				notifyConnected();
				sendConnectionStateChangedBroadcast(mConnection.getState(), params[0]);
				// Stores the "Address" attribute, name and type so the last used device can be
				// offered again later.
				mPreferences.edit().putString(PREFERENCE_LAST_USED_ADDRESS, params[0].getAttribute("Address")).putString(PREFERENCE_LAST_USED_NAME, params[0].getName())
						.putString(PREFERENCE_LAST_USED_TYPE, params[0].getType()).commit();
			} catch (HeadstartOperationException e) {
				logger.log(Level.SEVERE, "Error connection to device", e);
				notifyDisconnected();
				sendConnectionStateChangedBroadcast(4, params[0]);
				sendErrorBroadcast(e.getMessage());
				mConnection = null;
				mDevice = null;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error connection to device (other)", e);
				notifyDisconnected();
			}
			return null;
		}
	}

	private class DiscoveryDevicesHolder {
		/**
		 * Bundles the engine, the listener and the force flag, because AsyncTask passes a single
		 * parameter type to the worker.
		 */
		public DiscoveryDevicesHolder(HeadstartDeviceDiscovery hdd, DeviceDiscoveryListener discoveryListener, boolean force) {
			this.hdd=hdd;
			this.discoveryListener=discoveryListener;
			this.force=force;
		}

		public HeadstartDeviceDiscovery hdd;
		public DeviceDiscoveryListener discoveryListener;
		public boolean force;
	}

	private class DiscoveryDevicesAsyncTask extends AsyncTask<DiscoveryDevicesHolder, Void, Void> {

		@Override
		protected Void doInBackground(DiscoveryDevicesHolder... holder) {
			try {
				holder[0].hdd.discoverDevices(holder[0].discoveryListener, holder[0].force);
			} catch (HeadstartOperationException e) {
				logger.log(Level.SEVERE, "Error on device discovery", e);
				sendErrorBroadcast(e.getMessage());
			}
			return null;
		}
	}

	private class FinancialTransactionAsyncTask extends AsyncTask<FtDataHolder, Void, Void> {

		@Override
		protected Void doInBackground(FtDataHolder... data) {
			try {
				// The busy flag is raised when queued and on the worker. The finally block lowers it on
				// every exit, including exceptions. doFinancialTransaction and doXMLCommandRequest
				// refuse new work only while this flag is up.
				mInTransaction = true;
				// The STARTING state is published in mDeviceState before any device call, so
				// isNewTransactionAvailable is false for the whole run.
				mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_STARTING, getResources().getString(R.string.ft_starting), true);
				// Clears the previous stored result and error so that only this operation's
				// outcome can be found afterwards.
				setLastTransactionHandled();

				// A type outside 0 to 6 matches no case. The finally block still lowers the flag
				// and clears the state.
				switch (data[0].type) {
					case 0:
						mConnection.financialInitialization(data[0].stateListener);
						// Clears the stored result again after initialization, so this operation
						// leaves no result for isLastTransactionHandled to report.
						setLastTransactionHandled();
						break;
					case 1:
						mConnection.sale(data[0].amount, data[0].currencyCode, data[0].cardHolderPresent, data[0].customerReference,
								data[0].divideByMonths, data[0].stateListener, data[0].signatureVerifier, data[0].timeoutHandler);
						break;
					case 2:
						mConnection.saleVoid(data[0].originTransactionId, data[0].amount, data[0].currencyCode, data[0].cardHolderPresent,
								data[0].stateListener, data[0].signatureVerifier, data[0].timeoutHandler);
						break;
					case 3:
						mConnection.refund(data[0].amount, data[0].currencyCode, data[0].cardHolderPresent, data[0].customerReference,
								data[0].stateListener, data[0].signatureVerifier, data[0].timeoutHandler);
						break;
					case 4:
						mConnection.refundVoid(data[0].originTransactionId, data[0].amount, data[0].currencyCode, data[0].cardHolderPresent,
								data[0].stateListener, data[0].signatureVerifier, data[0].timeoutHandler);
						break;
					case 5:
						mConnection.startDay(data[0].stateListener);
						break;
					case 6:
						mConnection.endDay(data[0].stateListener);
						break;
				}
			} catch (HeadstartOperationException e) {
				logger.log(Level.SEVERE, "Financial transaction failed", e);
				// Only a connection failure drops the connection. For other operation failures the
				// connection stays usable for the next request.
				if (e instanceof DeviceConnectionException) {
					notifyDisconnected();
					sendConnectionStateChangedBroadcast(4, mDevice);
					mConnection = null;
					mDevice = null;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error financial transaction (other)", e);
			} finally {
				// The flag is lowered before the log download starts, so isInTransaction is false
				// during the download and isDownloadingLogs covers that phase.
				mInTransaction = false;
				if (mConnection != null) {
					// Passing this service as the listener routes download progress to
					// onDownloadProgress.
					mConnection.downloadDeviceLog(HeadstartService.this);
				}
				// Clearing the state last is what lets isNewTransactionAvailable return true
				// again.
				mDeviceState = null;
			}
			return null;
		}
	}

	/**
	 * @hide
	 */
	private class FtDataHolder {
		/**
		 * type is one of the codes 0 to 6 matched in FinancialTransactionAsyncTask. Unused fields
		 * stay null or 0 for operations that do not need them.
		 */
		public int type;
		public int amount;
		public String currencyCode;
		public boolean cardHolderPresent;
		public String customerReference;
		public String divideByMonths;

		public DeviceStateListener stateListener;
		public SignatureVerifier signatureVerifier;
		public TimeoutHandler timeoutHandler;
		public String originTransactionId;
	}

	/**
	 * @hide
	 */
	private class XMLDataHolder {
		/**
		 * type is one of the codes 0 to 7 matched in XMLCommandAsyncTask. parameter is null for
		 * the query commands.
		 */
		public int type;
		public String parameter;

		public XMLCommandListener listener;

	}

	private class XMLCommandAsyncTask extends AsyncTask<XMLDataHolder, Void, Void> {

		@Override
		protected Void doInBackground(XMLDataHolder... data) {
			try {
				mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_STARTING, getResources().getString(R.string.xml_cmd_starting), true);
				// Removes the previous stored command result and clears mPath and mError before
				// the new command runs.
				setLastXMLCommandRequestHandled();

				switch (data[0].type) {
					case 0:
						mConnection.getStatus(data[0].listener);
						break;
					case 1:
						mConnection.setBluetoothName(data[0].parameter, data[0].listener);
						break;
					case 2:
						mConnection.getBluetoothName(data[0].listener);
						break;
					case 3:
						mConnection.setOperatingMode(data[0].parameter, data[0].listener);
						break;
					case 4:
						mConnection.setLanguage(data[0].parameter, data[0].listener);
						break;
					case 5:
						mConnection.setSystemTimeout(data[0].parameter, data[0].listener);
						break;
					case 6:
						mConnection.setSignatureTimeout(data[0].parameter, data[0].listener);
						break;
					case 7:
						mConnection.setScreenTimeout(data[0].parameter, data[0].listener);
						break;
				}
			} catch (HeadstartOperationException e) {
				logger.log(Level.SEVERE, "XML Command request failed", e);
				if (e instanceof DeviceConnectionException) {
					notifyDisconnected();
					sendConnectionStateChangedBroadcast(4, mDevice);
					mConnection = null;
					mDevice = null;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error XML Command request (other)", e);
			} finally {
				// Runs on success and on every caught failure, so receivers always get a FINISHED
				// state for each command. mDeviceState is then cleared back to idle.
				mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_FINISHED, getResources().getString(R.string.xml_cmd_completed), true);
				sendTransactionStateChangedBroadcast(mDeviceState);
				mDeviceState = null;
			}
			return null;
		}
	}

	/**
	 * Builds a fixed serial-port descriptor whose attribute names are the preference keys and
	 * whose values are decimal strings. As a side effect it writes the same values to preferences.
	 */
	public DeviceDescriptor getSerialDevice() {
		DeviceDescriptor device = new DeviceDescriptor("COM", Integer.toString(1));
		device.setAttribute(PREFERENCE_COM_PORT, Integer.toString(1));
		device.setAttribute(PREFERENCE_BAUD_RATE, Integer.toString(5));
		device.setAttribute(PREFERENCE_NUMBER_OF_BITS, Integer.toString(8));
		device.setAttribute(PREFERENCE_PARITY, Integer.toString(0));
		device.setAttribute(PREFERENCE_STOP_BITS, Integer.toString(1));
		device.setAttribute(PREFERENCE_FLOW_CONTROL, Integer.toString(0));
		device.setAttribute(PREFERENCE_HANDSHAKE, Integer.toString(0));

		setSerialDevicePreferences();

		return device;
	}

	/**
	 * Stores the same fixed serial values that getSerialDevice puts on the descriptor, so settings
	 * screens reading these keys match it.
	 */
	private void setSerialDevicePreferences() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(PREFERENCE_COM_PORT, Integer.toString(1));
		editor.putString(PREFERENCE_BAUD_RATE, Integer.toString(5));
		editor.putString(PREFERENCE_NUMBER_OF_BITS, Integer.toString(8));
		editor.putString(PREFERENCE_PARITY, Integer.toString(0));
		editor.putString(PREFERENCE_STOP_BITS, Integer.toString(1));
		editor.putString(PREFERENCE_HANDSHAKE, Integer.toString(0));
		editor.putString(PREFERENCE_FLOW_CONTROL, Integer.toString(0));
		editor.commit();
	}

	/**
	 * Every status notification opens ACTION_MAIN. The connecting status still uses the
	 * disconnected icon until connect succeeds.
	 */
	private void notifyDisconnected() {
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, getResources().getString(R.string.disconnected), R.drawable.status_disconnected, null);
	}

	private void notifyConnecting() {
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, getResources().getString(R.string.connecting), R.drawable.status_disconnected, null);
	}

	private void notifyConnected() {
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, getResources().getString(R.string.connected), R.drawable.status_connected, null);
	}

	/**
	 * Status 1 marks the download start and status 2 its end, each with a state broadcast. Any
	 * other status only refreshes the notification from the connection state; for example, status
	 * 0 with an open connection shows "connected".
	 */
	public void onDownloadProgress(int status) {
		switch (status) {
			case 1:
				mDownloadingLogs = true;
				String statusMessage = getResources().getString(R.string.logs_download);
				NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, statusMessage, R.drawable.status_connected, null);
				mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_DOWNLOADING_LOGS, statusMessage, false);
				sendTransactionStateChangedBroadcast(mDeviceState);
				break;
			case 2:
				mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_DOWNLOADING_LOGS_FINISHED, getResources().getString(R.string.logs_download_finish), false);
				mDownloadingLogs = false;
				sendTransactionStateChangedBroadcast(mDeviceState);
				break;
			default:
			if (mConnection != null) {
				notifyConnected();
			} else {
				notifyDisconnected();
			}
			break;
		}
	}

	/**
	 * The discovery listener callbacks only forward their data as broadcasts.
	 */
	public void onDeviceFound(HeadstartDeviceDiscovery discoveryEngine, DeviceDescriptor deviceDescriptor) {
		sendDeviceFoundBroadcast(deviceDescriptor);
	}

	public void onDiscoveryCompleted(HeadstartDeviceDiscovery discoveryEngine, Vector<DeviceDescriptor> deviceDescriptors) {
		sendDeviceDiscoveryFinishedBroadcast(deviceDescriptors);
	}

	public void signatureAccept() {
		signatureAccept(null);
	}

	/**
	 * Sets the path and the flag before notifying, so the worker reads them when it wakes. notify
	 * wakes one thread waiting on mConnection, either in verifySignature or in handleTimeout.
	 * Without a connection nothing is woken.
	 */
	public void signatureAccept(String signaturePath) {
		mPath = signaturePath;
		mSignatureOk = true;
		if(mConnection != null) {
			synchronized (mConnection) {
				mConnection.notify();
			}
		}
	}

	/**
	 * Leaves mPath unchanged; only the accept flag is lowered before waking the waiting worker.
	 */
	public void signatureDecline() {
		mSignatureOk = false;
		if(mConnection != null) {
			synchronized (mConnection) {
				mConnection.notify();
			}
		}
	}

	/**
	 * Called on the transaction worker thread. It persists the receipt text, shows a notification
	 * and broadcasts ACTION_VERIFY_SIGNATURE, then blocks on mConnection until signatureAccept,
	 * signatureDecline or timeoutHandleResult notifies it. It returns normally only after an
	 * accept, and throws after a decline or an interrupt.
	 */
	public void verifySignature(HeadstartDeviceConnection currentConnection, String merchantReceiptData) throws SignatureVerificationException {
		// The flag is reset first so that an accept from an earlier signature cannot pass this
		// one.
		mSignatureOk = false;
		mMerchantText = merchantReceiptData;
		saveSignatureVerificationText(mMerchantText);

		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_MERCHANT_RECEIPT_TEXT, merchantReceiptData);

		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, getResources().getString(R.string.sv_notification_text), R.drawable.status_connected, bundle);
		sendVerifySignatureBroadcast(merchantReceiptData);
		synchronized (mConnection) {
			try {
				mConnection.wait();
			} catch (InterruptedException e) {
				throw new SignatureVerificationException();
			}
		}
		// The SIGNATURE_VERIFIED state is recorded whether the signature was accepted or declined,
		// before the decision is checked below.
		mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_SIGNATURE_VERIFIED, getResources().getString(R.string.sv_signature_verified), false);
		mMerchantText = null;

		if (!mSignatureOk) {
			throw new SignatureVerificationException();
		}
	}

	/**
	 * @param timeout seconds for merchant to sign.
	 */
	public void verifySignature(HeadstartDeviceConnection currentConnection, String merchantReceiptData, int timeout) throws SignatureVerificationException {
		// Same flow as the two-argument overload, with the timeout also persisted and broadcast as
		// a decimal string. For example, 60 is saved and sent as "60".
		mSignatureOk = false;
		mMerchantText = merchantReceiptData;
		String seconds = Integer.toString(timeout);
		saveSignatureTimeoutSeconds(seconds);
		saveSignatureVerificationText(mMerchantText);
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_MERCHANT_RECEIPT_TEXT, merchantReceiptData);
		bundle.putString(EXTRA_SIGNATURE_TIMEOUT_SECONDS, seconds);

		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, getResources().getString(R.string.sv_notification_text), R.drawable.status_connected, bundle);
		sendVerifySignatureBroadcast(merchantReceiptData, seconds);
		synchronized (mConnection) {
			try {
				mConnection.wait();
			} catch (InterruptedException e) {
				throw new SignatureVerificationException();
			}
		}
		mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_SIGNATURE_VERIFIED, getResources().getString(R.string.sv_signature_verified), false);
		mMerchantText = null;

		if (!mSignatureOk) {
			throw new SignatureVerificationException();
		}
	}


	/**
	 * continueWait is set by timeoutHandleResult on the UI side and read by handleTimeout after it
	 * wakes.
	 */
	private boolean continueWait;

	/**
	 * Stores the decision before notifying, so handleTimeout returns the new value. Like
	 * signatureAccept, it wakes one thread waiting on mConnection.
	 */
	public void timeoutHandleResult(boolean waitMore) {
		continueWait = waitMore;
		if (mConnection != null) {
			synchronized (mConnection) {
				mConnection.notify();
			}
		}
	}

	/**
	 * Broadcasts the prompt, swaps in a HANDLING_TIMEOUT state and blocks the worker until
	 * timeoutHandleResult notifies it. It then restores the previous state and notification and
	 * returns the UI's answer: true to keep waiting, false to give up. An interrupt is ignored and
	 * the current continueWait is returned.
	 */
	public boolean handleTimeout(TimeoutException e) {
		sendHandleTimeoutBroadcast();
		String statusMessage = getResources().getString(R.string.th_waiting_timeout_handling);
		DeviceState backup = mDeviceState;
		mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_HANDLING_TIMEOUT, statusMessage, false);
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, statusMessage, R.drawable.status_connected, null);
		synchronized (mConnection) {
			try {
				mConnection.wait();
			} catch (InterruptedException ignore) {
			}
		}
		mDeviceState = backup;
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, mDeviceState.getStatusMessage(), R.drawable.status_connected, null);
		logger.log(Level.FINE, "Timeout handled: " + (continueWait ? "waiting more time" : "cancelling connection"));
		return continueWait;
	}

	/**
	 * Each state reported by the connection updates the field read by getDeviceState, the
	 * notification text and a state broadcast.
	 */
	public void onDeviceState(HeadstartDeviceConnection activeConnection, DeviceState deviceState) {
		mDeviceState = deviceState;
		logger.log(Level.FINE, "Financial Transaction state changed: " + deviceState.getState() + "=" + deviceState.getStatusMessage());
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, deviceState.getStatusMessage(), R.drawable.status_connected, null);
		sendTransactionStateChangedBroadcast(deviceState);
	}

	/**
	 * Persists the result before broadcasting it, so receivers can read it through
	 * getLastTransaction.
	 */
	public void onTransactionCompleted(HeadstartDeviceConnection activeConnection, FinancialTransactionResult result) {
		logger.log(Level.FINE, "Financial Transaction completed");
		saveFinancialTransaction(result);
		sendTransactionFinishedBroadcast(result);
	}

	public void onTransactionError(HeadstartDeviceConnection activeConnection, Throwable error) {
		logger.log(Level.FINE, "Financial Transaction error:" + error);
		// A cancellation is reported only as a cancel broadcast and is not stored in mError, so
		// isLastTransactionHandled is not affected by it.
		if (error instanceof FinancialTransactionCancelledException) {
			sendCancelOperationBroadcast();
		} else {
			mError = error;
			if (error instanceof DeviceException) {
				sendErrorBroadcast(error.getMessage(), ((DeviceException) error).code);
			} else {
				sendErrorBroadcast(error.getMessage());
			}
		}
	}

	/**
	 * The static accessors synchronize on the class and return null when the service is not alive
	 * and mProperties is unset.
	 */
	public static synchronized String getProperty(String name) {
		if (mProperties == null) {
			return null;
		}
		return mProperties.getProperty(name);
	}

	/**
	 * Writes are dropped silently while mProperties is null, that is before onCreate or after
	 * onDestroy.
	 */
	public static synchronized void setProperty(String name, String value) {
		if (mProperties != null) {
			mProperties.setProperty(name, value);
		}
	}

	public static synchronized void removeProperty(String name) {
		if (mProperties != null) {
			mProperties.remove(name);
		}
	}
}
