/*
 * Drives each screen the way a user would, with Robolectric against HeadstartService in simulation
 * mode. bindSimulator serves the service's binder to bindService and switches Robolectric's
 * receiver export-flag check on, and the flag is cleared after every test. The main looper only
 * runs when a test idles it, and the service's background tasks post their broadcasts to that
 * looper. So await repeatedly sleeps and idles until a condition holds, and take builds on it to
 * consume broadcasts from a list. The cases cover the device list, connection progress, the
 * Bluetooth dialog and the signature dialog, including a closed signature screen's timer not
 * reaching the next sale.
 */
package com.braberix.headstart.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.braberix.headstart.R;
import com.braberix.headstart.android.HeadstartService;
import com.braberix.headstart.android.ParcelDeviceDescriptor;
import com.braberix.headstart.android.ParcelFinancialTransactionResult;
import com.braberix.headstart.api.DeviceDescriptor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each screen as its user drives it, against HeadstartService in simulation mode. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * This system property is read by Robolectric. It is cleared after every test so that a test
     * which set it does not affect the next one.
     */
    private static final String FLAGS = "robolectric.validateReceiverExportFlags";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void checkFlagsNoMore() {
        System.clearProperty(FLAGS);
    }

    @Test
    public void deviceListReturnsThePairedReader() throws Exception {
        bindSimulator();
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView paired = activity.findViewById(R.id.paired_devices);
        // The list fills from a broadcast the service posts later, so the test waits for it.
        await(() -> paired.getCount() > 0);
        // The entry shows the name and the address on two lines.
        assertEquals("Simulator\n00:11:22:33:44:55", paired.getItemAtPosition(0));

        // Bluetooth must be on for the scan button to start discovery.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.findViewById(R.id.button_scan).performClick();
        // The title changes to scanning as soon as the button is clicked, and back to
        // select_device once discovery finishes.
        assertEquals(activity.getString(R.string.scanning), activity.getTitle().toString());
        await(() -> activity.getString(R.string.select_device).equals(activity.getTitle().toString()));

        // Picking the first entry finishes the screen with RESULT_OK and puts the device in the
        // result intent.
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ParcelDeviceDescriptor picked = shadowOf(activity).getResultIntent()
                .getParcelableExtra(DeviceListActivity.EXTRA_DEVICE);
        assertEquals("00:11:22:33:44:55", picked.getResult().getAttribute("Address"));
    }

    @Test
    public void theNoPairedReadersEntryPicksNothing() throws Exception {
        HeadstartService service = bindSimulator();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(HeadstartService.PREFERENCE_SIMULATION_MODE, false).commit();
        // With simulation off, refresh moves the service to its Android implementation.
        service.refresh();
        System.clearProperty(FLAGS); // Android lets the Bluetooth discovery's system broadcasts in unflagged
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Intent finished = new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // A broadcast sent before the screen registers its receiver would be lost, so this waits
        // for the registration first.
        await(() -> shadowOf(app).hasReceiverForIntent(finished));
        app.sendBroadcast(finished);
        ListView paired = activity.findViewById(R.id.paired_devices);
        await(() -> paired.getCount() > 0);
        // With no paired readers the list shows a single none_paired entry, and clicking it does
        // not finish the screen.
        assertEquals(activity.getString(R.string.none_paired), paired.getItemAtPosition(0));
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void connectionProgressClosesWhenConnectedOrCancelled() throws Exception {
        HeadstartService service = bindSimulator();
        DeviceDescriptor reader = new DeviceDescriptor("BT", "Simulator");
        reader.setAttribute("Address", "00:11:22:33:44:55");
        Intent intent = new Intent(app, ConnectionProgressActivity.class)
                .putExtra(HeadstartService.EXTRA_REMOTE_DEVICE, new ParcelDeviceDescriptor(reader));

        Activity cancelled = Robolectric.buildActivity(ConnectionProgressActivity.class, intent).setup().get();
        // Idling lets the screen's binding to the service complete before it is used.
        idle();
        // Cancel finishes this screen before any connection is made.
        cancelled.findViewById(R.id.cancelButton).performClick();
        assertTrue(cancelled.isFinishing());

        Activity activity = Robolectric.buildActivity(ConnectionProgressActivity.class, intent).setup().get();
        idle();
        assertEquals(app.getString(R.string.connecting), text(activity, R.id.message));
        assertFalse(activity.isFinishing());
        service.connectToDevice(reader, "EFT", new byte[] {1, 2, 3, 4});
        // Connecting from the test is enough to close the second screen.
        await(activity::isFinishing);
        assertEquals(3, service.getCurrentConnectionState());
    }

    @Test
    public void bluetoothDialogTurnsBluetoothOnAndReportsIt() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off so the dialog has something to turn on.
        shadowOf(adapter).setEnabled(false);
        List<Integer> back = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra would be recorded as -1.
                back.add(intent.getIntExtra(HeadstartService.EXTRA_BACK_RESULT, -1));
            }
        }, new IntentFilter(HeadstartService.BACK_ACTION_BLUETOOTH), Context.RECEIVER_NOT_EXPORTED);
        ActivityController<BluetoothDialogActivity> controller =
                Robolectric.buildActivity(BluetoothDialogActivity.class).setup();
        Activity activity = controller.get();
        assertEquals(app.getString(R.string.bt_enable_dialog_text), text(activity, R.id.message));

        // button1 turns the adapter on.
        activity.findViewById(R.id.button1).performClick();
        assertTrue(adapter.isEnabled());
        // The state-change broadcast is sent by hand, and the dialog finishes on STATE_ON.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        idle();
        // Once the activity is destroyed, exactly one back result has been received, and it is 0.
        assertEquals(List.of(0), back);
    }

    @Test
    public void signatureDialogAcceptsOrDeclinesBeforeTheTimeout() {
        bindSimulator();
        Intent intent = new Intent(app, SignatureDialogActivity.class)
                .putExtra(HeadstartService.EXTRA_MERCHANT_RECEIPT_TEXT, "Merchant copy<br>Amount 10.00");
        Activity accepted = Robolectric.buildActivity(SignatureDialogActivity.class, intent).setup().get();
        idle();
        // The HTML break in the receipt text is shown as a newline.
        assertEquals("Merchant copy\nAmount 10.00", text(accepted, R.id.message));
        accepted.findViewById(R.id.button1).performClick();
        assertTrue(accepted.isFinishing());

        // The timeout travels as the string "5".
        intent.putExtra(HeadstartService.EXTRA_SIGNATURE_TIMEOUT_SECONDS, "5");
        Activity timedOut = Robolectric.buildActivity(SignatureDialogActivity.class, intent).setup().get();
        idle();
        // After 3900 ms the screen is still open. After 100 ms more, 4000 ms in total, it has
        // closed, one second before the five-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(timedOut.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(timedOut.isFinishing());
    }

    @Test
    public void aClosedSignatureScreenDoesNotDeclineTheNextSale() throws Exception {
        HeadstartService service = bindSimulator();
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(HeadstartService.ACTION_VERIFY_SIGNATURE);
        filter.addAction(HeadstartService.BROADCAST_FINANCIAL_TRANSACTION_FINISHED);
        filter.addAction(HeadstartService.BROADCAST_XML_COMMAND_REQUEST_FINISHED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        DeviceDescriptor reader = new DeviceDescriptor("BT", "Simulator");
        reader.setAttribute("Address", "00:11:22:33:44:55");
        service.connectToDevice(reader, "EFT", new byte[] {1, 2, 3, 4});
        await(() -> service.getCurrentConnectionState() == 3);
        // Setting the timeout ends with an XML-finished broadcast, which is consumed here so later
        // takes start from a clean list.
        service.setSignatureTimeout(5);
        take(broadcasts, HeadstartService.BROADCAST_XML_COMMAND_REQUEST_FINISHED);

        service.startSaleTransaction(6100, "0978", true);
        ActivityController<SignatureDialogActivity> first = signatureScreen(broadcasts);
        // The first screen is accepted 2 s after it opens and then destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        first.get().findViewById(R.id.button1).performClick();
        first.pause().stop().destroy();
        assertEquals("APPROVED", financialStatus(broadcasts));

        service.startSaleTransaction(777, "0840", true);
        ActivityController<SignatureDialogActivity> next = signatureScreen(broadcasts);
        // The second screen stays open for 2.5 s, which together with the first screen's 2 s is
        // 4.5 s. That is past the 4 s close seen above, so a timer left over from the first screen
        // would already have closed this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(next.get().isFinishing());
        next.get().findViewById(R.id.button1).performClick();
        // The second sale must end APPROVED, not declined by the first screen's timer.
        assertEquals("APPROVED", financialStatus(broadcasts));
        service.disconnectFromDevice();
    }

    /** The screen the app opens for the service's signature request, once the service waits. */
    private ActivityController<SignatureDialogActivity> signatureScreen(List<Intent> broadcasts) throws Exception {
        Intent request = take(broadcasts, HeadstartService.ACTION_VERIFY_SIGNATURE);
        // The pause gives the service time to reach its wait before the screen can answer.
        Thread.sleep(100);
        ActivityController<SignatureDialogActivity> screen = Robolectric.buildActivity(SignatureDialogActivity.class,
                new Intent(app, SignatureDialogActivity.class).putExtras(request)).setup();
        idle();
        return screen;
    }

    private static String financialStatus(List<Intent> broadcasts) throws InterruptedException {
        return ((ParcelFinancialTransactionResult) take(broadcasts, HeadstartService.BROADCAST_FINANCIAL_TRANSACTION_FINISHED)
                .getParcelableExtra(HeadstartService.EXTRA_FINANCIAL_RESULT)).getResult().financialStatus;
    }

    private static Intent take(List<Intent> broadcasts, String action) throws InterruptedException {
        await(() -> broadcasts.stream().anyMatch(intent -> action.equals(intent.getAction())));
        // The oldest matching intent is taken and removed, so each broadcast is used only once.
        Intent taken = broadcasts.stream().filter(intent -> action.equals(intent.getAction())).findFirst().get();
        broadcasts.remove(taken);
        return taken;
    }

    /** The service in simulation mode, served to bindService; app broadcasts need an export flag. */
    private HeadstartService bindSimulator() {
        // Robolectric's receiver export-flag check is switched on here and cleared after each
        // test.
        System.setProperty(FLAGS, "true");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(HeadstartService.PREFERENCE_SIMULATION_MODE, true).commit();
        HeadstartService service = Robolectric.buildService(HeadstartService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HeadstartService.class), service.onBind(null));
        return service;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background tasks post their broadcasts to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The loop makes at most 500 rounds of a 10 ms sleep and an idle. The final assertion
        // fails the test if the condition still does not hold after about five seconds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
