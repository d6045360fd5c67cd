/*
 * Bluetooth name details that a reader command may return; bTReconnectRequired stays null when the
 * reader does not say.
 */
package com.braberix.headstart.api;

public class BluetoothInformation {

    public Boolean bTReconnectRequired;

    public String bluetoothName;

    public String oldBluetoothName;
}
