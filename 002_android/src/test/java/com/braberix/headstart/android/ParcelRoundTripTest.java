/*
 * Checks that each Parcelable wrapper brings its value back field for field. Every value is
 * written into a real Parcel, read back through the wrapper's CREATOR, and compared with the
 * original. The cases cover device descriptors, including the order of their attributes, financial
 * transaction results with null fields, XML command results with nested Bluetooth information, and
 * device states.
 */
package com.braberix.headstart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.braberix.headstart.api.BluetoothInformation;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.DeviceState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * The value and the creator are typed separately, so any wrapper can be paired with its own
     * creator.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data, so without this rewind the
            // creator would read nothing.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // The parcel is returned to its pool in finally, even when writing or reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void deviceDescriptor() {
        DeviceDescriptor device = new DeviceDescriptor("BT", "Reader 1");
        device.setAttribute("Address", "00:11:22:33:44:55");
        device.setAttribute("State", "12");
        DeviceDescriptor copy = roundTrip(new ParcelDeviceDescriptor(device), ParcelDeviceDescriptor.CREATOR).getResult();
        // Comparing toString covers the type, the name and the attributes in a single check.
        assertEquals(device.toString(), copy.toString());
        // The attributes must come back in the order they were set, not merely as the same set.
        assertEquals(List.of("Address", "State"), List.copyOf(copy.attributes()));
    }

    @Test
    public void financialTransactionResult() {
        // Two constructor arguments are null, and the assertions below expect requestAmount and
        // errorMessage to come back null.
        FinancialTransactionResult result = new FinancialTransactionResult(1, 2, 1250, "tx-1", "merchant", "customer",
                "APPROVED", "SALE", "AUTHORISED", null, 100, 8, 1350, "0826", "eft-1", "2024-01-01", "A1",
                "PIN", "ICC", "VISA", null, "ref-7", "b-3");
        // type is assigned after construction, and the copy must still carry 4.
        result.type = 4;
        FinancialTransactionResult copy = roundTrip(new ParcelFinancialTransactionResult(result),
                ParcelFinancialTransactionResult.CREATOR).getResult();
        assertNull(copy.requestAmount);
        assertEquals(4, copy.type);
        assertEquals("0826", copy.currency);
        // The six int fields are compared in one list, so a field read back in the wrong order
        // fails the check.
        assertEquals(List.of(1, 2, 1250, 100, 8, 1350), List.of(copy.operationStatus, copy.transactionStatus,
                copy.authorizedAmount, copy.gratuityAmount, copy.gratuityPercentage, copy.totalAmount));
        assertEquals(List.of("tx-1", "merchant", "customer", "APPROVED", "SALE", "AUTHORISED", "eft-1", "2024-01-01",
                "A1", "PIN", "ICC", "VISA", "ref-7", "b-3"), List.of(copy.transactionId, copy.merchantReceipt,
                copy.customerReceipt, copy.statusMessage, copy.transactionType, copy.financialStatus,
                copy.eftTransactionId, copy.eftTimestamp, copy.authorisationCode, copy.cvm, copy.cardEntryType,
                copy.cardSchemeName, copy.customerReference, copy.budgetNumber));
        assertNull(copy.errorMessage);
    }

    @Test
    public void xmlCommandResult() {
        BluetoothInformation bt = new BluetoothInformation();
        bt.bTReconnectRequired = true;
        bt.bluetoothName = "new";
        XMLCommandResult copy = roundTrip(new ParcelXmlCommandResult(
                new XMLCommandResult(3, bt, "OK", "SN1", 2, 3900, true, false)), ParcelXmlCommandResult.CREATOR).getResult();
        assertEquals(List.of(3, 2, 3900), List.of(copy.type, copy.batteryStatus, copy.batteryMv));
        // oldBluetoothName was never set, and it is expected to come back as an empty string.
        assertEquals(List.of("OK", "SN1", "new", ""), List.of(copy.statusMessage, copy.serialNumber,
                copy.btInfo.bluetoothName, copy.btInfo.oldBluetoothName));
        // Both true flags are checked in one assertion, the nested one included.
        assertTrue(copy.batteryCharging && copy.btInfo.bTReconnectRequired);
        assertFalse(copy.externalPower);
    }

    @Test
    public void deviceState() {
        DeviceState copy = roundTrip(new ParcelDeviceState(new DeviceState(7, "Insert card", true)),
                ParcelDeviceState.CREATOR).getResult();
        // All three DeviceState fields must survive, the cancel flag encoded as a byte among them.
        assertEquals(7, copy.getState());
        assertEquals("Insert card", copy.getStatusMessage());
        assertTrue(copy.isCancelAllowed());
    }
}
