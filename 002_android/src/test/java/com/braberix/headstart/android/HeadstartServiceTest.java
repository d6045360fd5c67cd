/*
 * Drives HeadstartService against the simulated reader, through the same
 * HeadstartServiceConnection binding path the app uses. Before each test the service is created in
 * simulation mode and served to bindService. A receiver registered for every service action then
 * appends each broadcast to a shared list. Tests call service methods and await consumes the
 * matching broadcasts one at a time, idling the main looper where the service's background tasks
 * post them. Helpers build on that: connect runs discovery and connection, signAndFinish answers
 * the signature request, and state and notificationText read results back. After each test any
 * pending signature is declined and the reader is disconnected.
 */
package com.braberix.headstart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.braberix.headstart.R;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.TimeoutException;
import com.braberix.headstart.api.android.AndroidHeadstart;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.pc.simulator.MockHeadstart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * HeadstartService bound by HeadstartServiceConnection, in simulation mode.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadstartServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This list is filled by the receiver during looper idles and emptied only by await.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HeadstartService service;

    @Before
    public void bind() {
        // The preference must be set before the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(HeadstartService.PREFERENCE_SIMULATION_MODE, true).commit();
        HeadstartService created = Robolectric.buildService(HeadstartService.class).create().get();
        // Both the service and its binder come from the Robolectric controller.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HeadstartService.class), created.onBind(null));
        HeadstartServiceConnection connection = new HeadstartServiceConnection(app, false);
        // Idling lets the binding callback run, so getService on the next line returns the bound
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        service = connection.getService();
        IntentFilter filter = new IntentFilter();
        // Any action missing from this filter would make await for it time out.
        for (String action : new String[]{HeadstartService.BROADCAST_DEVICE_FOUND, HeadstartService.BROADCAST_DISCOVERY_FINISHED,
                HeadstartService.BROADCAST_CONNECTION_STATE_CHANGE, HeadstartService.BROADCAST_TRANSACTION_STATE_CHANGE,
                HeadstartService.BROADCAST_FINANCIAL_TRANSACTION_FINISHED, HeadstartService.BROADCAST_XML_COMMAND_REQUEST_FINISHED,
                HeadstartService.BROADCAST_ERROR, HeadstartService.BROADCAST_OPERATION_CANCEL, HeadstartService.ACTION_VERIFY_SIGNATURE,
                HeadstartService.ACTION_HANDLE_TIMEOUT}) {
            filter.addAction(action);
        }
        // RECEIVER_NOT_EXPORTED means only broadcasts from inside the app reach this receiver.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void disconnect() {
        // This runs after every test, failed ones included. Any signature prompt a test left open
        // is answered before the reader is dropped.
        service.signatureDecline();
        service.disconnectFromDevice();
    }

    /** The next broadcast of that action, waiting for the service's background tasks. */
    private Intent await(String action) throws InterruptedException {
        // The loop makes at most 500 passes of about 10 ms each, roughly five seconds, and idles
        // the looper before each scan so newly posted broadcasts are included.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    // The matched intent is removed so it is used only once. Returning straight
                    // away keeps the loop from going on over the changed list.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // The failure message lists every broadcast still left unconsumed, which shows what
        // arrived instead.
        throw new AssertionError("No broadcast " + action + " in " + broadcasts);
    }

    private DeviceDescriptor connect() throws Exception {
        service.discoverDevices(false);
        // Only the first device found is used, unwrapped from its ParcelDeviceDescriptor.
        DeviceDescriptor reader = ((ParcelDeviceDescriptor) await(HeadstartService.BROADCAST_DEVICE_FOUND)
                .getParcelableExtra(HeadstartService.EXTRA_REMOTE_DEVICE)).getResult();
        service.connectToDevice(reader, "EFT", new byte[]{1, 2, 3, 4});
        // A connection-state broadcast must carry 3. A missing extra reads as 0 and fails the
        // assertion.
        assertEquals(3, await(HeadstartService.BROADCAST_CONNECTION_STATE_CHANGE).getIntExtra(HeadstartService.EXTRA_PED_STATE, 0));
        return reader;
    }

    private static int state(Intent intent) {
        // This reads the state number out of the parcelled DeviceState in a transaction-state
        // broadcast.
        return ((ParcelDeviceState) intent.getParcelableExtra(HeadstartService.EXTRA_TRANSACTION_STATE)).getResult().getState();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reading index 0 expects the service to keep a single notification and update its text.
        return shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    /** Answers the signature request once the service waits for it. */
    private FinancialTransactionResult signAndFinish(boolean accept) throws Exception {
        // The signature request must carry the merchant receipt text.
        assertNotNull(await(HeadstartService.ACTION_VERIFY_SIGNATURE).getStringExtra(HeadstartService.EXTRA_MERCHANT_RECEIPT_TEXT));
        // The 100 ms pause gives the background task time to reach its wait after broadcasting,
        // before the answer is sent.
        Thread.sleep(100);
        if (accept) {
            service.signatureAccept();
        } else {
            service.signatureDecline();
        }
        return ((ParcelFinancialTransactionResult) await(HeadstartService.BROADCAST_FINANCIAL_TRANSACTION_FINISHED)
                .getParcelableExtra(HeadstartService.EXTRA_FINANCIAL_RESULT)).getResult();
    }

    @Test
    public void discoversConnectsRemembersTheReaderDisconnectsAndRefreshesItsMode() throws Exception {
        DeviceDescriptor reader = connect();
        // The discovery-finished broadcast carries the full list of devices found, and here that
        // list holds one.
        assertEquals(1, await(HeadstartService.BROADCAST_DISCOVERY_FINISHED).getParcelableArrayExtra(HeadstartService.EXTRA_REMOTE_DEVICE).length);
        assertEquals(app.getString(R.string.connected), notificationText());
        assertEquals(3, service.getCurrentConnectionState());
        // Connecting also stores the reader's address as the last-used address in preferences.
        assertEquals(reader.getAttribute("Address"), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(HeadstartService.PREFERENCE_LAST_USED_ADDRESS, null));

        service.disconnectFromDevice();
        // After a disconnect the state broadcast carries 4, and the notification text changes to
        // match.
        assertEquals(4, await(HeadstartService.BROADCAST_CONNECTION_STATE_CHANGE).getIntExtra(HeadstartService.EXTRA_PED_STATE, 0));
        assertEquals(app.getString(R.string.disconnected), notificationText());

        connect();
        // Cancelling an established connection ends in the same state 4 as a disconnect.
        service.cancelConnectionProccess();
        assertEquals(4, await(HeadstartService.BROADCAST_CONNECTION_STATE_CHANGE).getIntExtra(HeadstartService.EXTRA_PED_STATE, 0));
        assertEquals(4, service.getCurrentConnectionState());

        assertTrue(service.mHeadstart instanceof MockHeadstart);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(HeadstartService.PREFERENCE_SIMULATION_MODE, false).commit();
        // refresh rereads the simulation preference and replaces mHeadstart with the matching
        // implementation.
        service.refresh();
        assertTrue(service.mHeadstart instanceof AndroidHeadstart);
    }

    @Test
    public void aSaleBroadcastsItsStatesAsksForTheSignatureAndStoresItsResultUntilHandled() throws Exception {
        connect();
        // A second sale is started straight after the first. The test then follows only the
        // broadcasts that arrive.
        service.startSaleTransaction(1000, "0826", true);
        service.startSaleTransaction(2000, "0826", true);
        assertEquals(1, state(await(HeadstartService.BROADCAST_TRANSACTION_STATE_CHANGE)));
        service.getCardReaderStatus();
        FinancialTransactionResult result = signAndFinish(true);
        assertEquals("APPROVED", result.financialStatus);
        assertEquals(result.authorisationCode, service.getLastTransaction().authorisationCode);
        // The stored result stays unhandled until setLastTransactionHandled is called.
        assertFalse(service.isLastTransactionHandled());
        service.setLastTransactionHandled();
        assertTrue(service.isLastTransactionHandled());
        // No reader command has run in this test, so there is no XML result yet.
        assertNull(service.getLastXMLResults());

        service.startRefundTransaction(500, "0826", true);
        result = signAndFinish(false);
        // A declined refund is expected with type 3 and the financial status DECLINED.
        assertEquals(3 + " DECLINED", result.type + " " + result.financialStatus);
    }

    @Test
    public void errorsCancelTimeoutAndDayOperationsAreBroadcast() throws Exception {
        // Before any connection, a sale fails at once with the not_connected_to_ped text.
        service.startSaleTransaction(1000, "0826", true);
        assertEquals(app.getString(R.string.not_connected_to_ped), await(HeadstartService.BROADCAST_ERROR)
                .getStringExtra(HeadstartService.EXTRA_ERROR_DESCRIPTION));

        // The delay is stored as the string "300". refresh applies it to a new simulator before
        // the connection is made.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(HeadstartService.PREFERENCE_SIMULATOR_DELAY, "300").commit();
        service.refresh();
        connect();
        service.startSaleTransaction(0, "0826", true);
        // A zero amount is expected to fail with error code 4.
        assertEquals(4, await(HeadstartService.BROADCAST_ERROR).getIntExtra(HeadstartService.EXTRA_ERROR_CODE, 0));

        service.startSaleTransaction(1000, "0826", true);
        while (state(await(HeadstartService.BROADCAST_TRANSACTION_STATE_CHANGE)) != 1) {
            // the log download after the previous operation
        }
        service.cancelFinancialTransaction();
        await(HeadstartService.BROADCAST_OPERATION_CANCEL);

        // This loop has no upper bound and polls every 10 ms until the cancelled sale leaves a new
        // transaction available.
        while (!service.isNewTransactionAvailable()) {
            Thread.sleep(10);
        }
        // The device state is set directly so that a cancellable state is in place when the
        // timeout is raised.
        service.mDeviceState = new DeviceState(1, "Insert card", true);
        // handleTimeout waits for an answer, so it runs on another thread while this thread keeps
        // idling the looper to receive the broadcast.
        CompletableFuture<Boolean> handled = CompletableFuture.supplyAsync(() -> service.handleTimeout(new TimeoutException()));
        await(HeadstartService.ACTION_HANDLE_TIMEOUT);
        Thread.sleep(100);
        service.timeoutHandleResult(true);
        // The answer true must come back as the call's result within five seconds.
        assertTrue(handled.get(5, TimeUnit.SECONDS));

        // The end-of-day result arrives as a financial transaction broadcast with type 6.
        service.startEndOfDayOperation(service);
        assertEquals(6, ((ParcelFinancialTransactionResult) await(HeadstartService.BROADCAST_FINANCIAL_TRANSACTION_FINISHED)
                .getParcelableExtra(HeadstartService.EXTRA_FINANCIAL_RESULT)).getResult().type);
    }

    @Test
    public void readerCommandsStoreTheirLastResult() throws Exception {
        connect();
        service.setCardReaderBTName("Till 2");
        // Each reader command ends with its own XML-finished broadcast, and each one is consumed
        // before the next command.
        await(HeadstartService.BROADCAST_XML_COMMAND_REQUEST_FINISHED);
        service.getCardReaderStatus();
        await(HeadstartService.BROADCAST_XML_COMMAND_REQUEST_FINISHED);
        assertEquals("SIM-0001", service.getLastXMLResults().serialNumber);
        service.getCardReaderBTName();
        assertEquals("Till 2", ((ParcelXmlCommandResult) await(HeadstartService.BROADCAST_XML_COMMAND_REQUEST_FINISHED)
                .getParcelableExtra(HeadstartService.EXTRA_XML_COMMAND_RESULT)).getResult().btInfo.bluetoothName);
        // The last stored XML result is the name query, so it holds the name set at the start of
        // the test.
        assertEquals("Till 2", service.getLastXMLResults().btInfo.bluetoothName);
        service.setLastXMLCommandRequestHandled();
        assertTrue(service.isLastXMLRequestHandled());

        // The serial device and the stored baud rate are expected to hold "1" and "5".
        assertEquals("1", service.getSerialDevice().getAttribute(HeadstartService.PREFERENCE_COM_PORT));
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(app).getString(HeadstartService.PREFERENCE_BAUD_RATE, null));
    }
}
