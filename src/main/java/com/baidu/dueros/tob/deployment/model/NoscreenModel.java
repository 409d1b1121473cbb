/*
 * Holds only callback interfaces for Wi-Fi, configuration and Bluetooth scanning. Each reports an
 * outcome as an errno and message; the configuration and scanning ones add progress callbacks.
 */
package com.baidu.dueros.tob.deployment.model;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public class NoscreenModel {

    public interface IWifiReuslt{
        void onSuccess();
        void onFailed(int errno,String err);
    }
    public interface IConfigReuslt {
        void onSuccess();
        void onFailed(int errno,String err);
        void onStateChanged(int state,String text);
    }

    /**
     * Unlike the other two, a scan can end three ways (failed, finished or stopped), and each way
     * has its own errno and message callback.
     */
    public interface IScannerReuslt{
        void onChanged(List<BluetoothDevice> list);
        void onFailed(int errno,String err);
        void onFinished(int errno,String err);
        void onStop(int errno,String err);
    }


}
