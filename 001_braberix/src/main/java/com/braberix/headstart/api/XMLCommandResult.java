/*
 * Mped400Connection always sets btInfo, even for commands unrelated to Bluetooth. It sets numeric
 * fields to 0 and flags to false when the reader's reply lacks them.
 */
package com.braberix.headstart.api;

/**
 * Result of a reader (XML) command.
 */
public class XMLCommandResult {

    public int type;
    public BluetoothInformation btInfo;
    public String statusMessage;
    public String serialNumber;
    public int batteryStatus;
    public int batteryMv;
    public boolean batteryCharging;
    public boolean externalPower;

    public XMLCommandResult(int type, BluetoothInformation btInfo, String statusMessage, String serialNumber,
                            int batteryStatus, int batteryMv, boolean batteryCharging, boolean externalPower) {
        this.type = type;
        this.btInfo = btInfo;
        this.statusMessage = statusMessage;
        this.serialNumber = serialNumber;
        this.batteryStatus = batteryStatus;
        this.batteryMv = batteryMv;
        this.batteryCharging = batteryCharging;
        this.externalPower = externalPower;
    }
}
