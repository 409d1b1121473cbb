// Stand-in for the BLE DFU library's progress listener (com.baidu.iotdfu), which cannot be had.
package com.baidu.iotdfu;

/**
 * The DFU service's events for one device, delivered on the main thread by DfuServiceListenerHelper.
 */
public interface DfuProgressListener {
    void onDeviceConnecting(String deviceAddress);

    void onDeviceConnected(String deviceAddress);

    void onDfuProcessStarting(String deviceAddress);

    void onDfuProcessStarted(String deviceAddress);

    void onEnablingDfuMode(String deviceAddress);

    void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed);

    void onFirmwareValidating(String deviceAddress);

    void onDeviceDisconnecting(String deviceAddress);

    void onDeviceDisconnected(String deviceAddress);

    void onDfuCompleted(String deviceAddress, String versionAfterOTA);

    void onError(String deviceAddress, int error, int errorType, String message);
}
