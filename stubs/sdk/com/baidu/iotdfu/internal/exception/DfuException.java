// Stand-in for the BLE DFU library's transfer error (com.baidu.iotdfu), which cannot be had.
package com.baidu.iotdfu.internal.exception;

/**
 * A DFU step failed; the error number is what the listeners' onError receives.
 */
public class DfuException extends Exception {
    private final int errorNumber;

    public DfuException(String message, int errorNumber) {
        super(message);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber() {
        return errorNumber;
    }
}
