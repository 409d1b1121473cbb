// Stand-in for the BLE DFU library's disconnection error (com.baidu.iotdfu), which cannot be had.
package com.baidu.iotdfu.internal.exception;

/**
 * The device went away during the DFU.
 */
public class DeviceDisconnectedException extends Exception {
    public DeviceDisconnectedException(String message) {
        super(message);
    }
}
