/*
 * Mped400Connection calls these on the thread that runs the operation. A finished operation gets
 * one final callback, while a lost link or a given-up timeout is thrown to the caller instead.
 */
package com.braberix.headstart.api;

import com.braberix.headstart.eft.DeviceState;

/**
 * Follows a financial operation: its states, then either its result or its error.
 */
public interface DeviceStateListener {

    void onDeviceState(HeadstartDeviceConnection connection, DeviceState deviceState);

    void onTransactionCompleted(HeadstartDeviceConnection connection, FinancialTransactionResult result);

    void onTransactionError(HeadstartDeviceConnection connection, Throwable error);
}
