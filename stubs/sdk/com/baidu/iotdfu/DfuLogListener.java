// Stand-in for the BLE DFU library's log listener (com.baidu.iotdfu), which cannot be had.
package com.baidu.iotdfu;

/**
 * The DFU service's log lines for one device.
 */
public interface DfuLogListener {
    void onLogEvent(String deviceAddress, int level, String message);
}
