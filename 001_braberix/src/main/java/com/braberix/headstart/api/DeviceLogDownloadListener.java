/*
 * Receives the status steps of a device log download.
 */
package com.braberix.headstart.api;

public interface DeviceLogDownloadListener {

    /**
     * 1 when the download starts, 2 when it finished, then 0 when idle again (also after a
     * failure).
     */
    void onDownloadProgress(int status);
}
