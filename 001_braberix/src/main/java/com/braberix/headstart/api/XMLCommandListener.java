/*
 * Receives the outcome of one reader command; errors arrive as the reader's DeviceException.
 */
package com.braberix.headstart.api;

public interface XMLCommandListener {

    void onXMLCommandCompleted(HeadstartDeviceConnection connection, XMLCommandResult result);

    void onXMLCommandError(HeadstartDeviceConnection connection, Throwable error);
}
