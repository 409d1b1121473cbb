// Stand-in for the BLE DFU library's listener registry (com.baidu.iotdfu), which cannot be had.
package com.baidu.iotdfu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the DFU service's broadcasts for one device address into listener calls on the main thread.
 * Unregistering a listener that is not registered does nothing.
 */
public class DfuServiceListenerHelper {
    private static final Map<Object, BroadcastReceiver> RECEIVERS = new HashMap<>();

    public static void registerProgressListener(Context context, DfuProgressListener listener, String deviceAddress) {
        register(context, listener, deviceAddress, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String address = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
                if (DfuBaseService.BROADCAST_ERROR.equals(intent.getAction())) {
                    listener.onError(address, intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0),
                            intent.getIntExtra(DfuBaseService.EXTRA_ERROR_TYPE, 0), intent.getStringExtra(DfuBaseService.EXTRA_MESSAGE));
                    return;
                }
                int progress = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                switch (progress) {
                    case DfuBaseService.PROGRESS_CONNECTING: listener.onDeviceConnecting(address); break;
                    case DfuBaseService.PROGRESS_CONNECTED: listener.onDeviceConnected(address); break;
                    case DfuBaseService.PROGRESS_STARTING: listener.onDfuProcessStarting(address); break;
                    case DfuBaseService.PROGRESS_STARTED: listener.onDfuProcessStarted(address); break;
                    case DfuBaseService.PROGRESS_VALIDATING: listener.onFirmwareValidating(address); break;
                    case DfuBaseService.PROGRESS_DISCONNECTING: listener.onDeviceDisconnecting(address); break;
                    case DfuBaseService.PROGRESS_DISCONNECTED: listener.onDeviceDisconnected(address); break;
                    case DfuBaseService.PROGRESS_COMPLETED:
                        listener.onDfuCompleted(address, intent.getStringExtra(DfuBaseService.EXTRA_MESSAGE));
                        break;
                    default:
                        listener.onProgressChanged(address, progress, intent.getFloatExtra(DfuBaseService.EXTRA_SPEED, 0),
                                intent.getFloatExtra(DfuBaseService.EXTRA_AVG_SPEED, 0));
                }
            }
        }, DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.BROADCAST_ERROR);
    }

    public static void registerLogListener(Context context, DfuLogListener listener, String deviceAddress) {
        register(context, listener, deviceAddress, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                listener.onLogEvent(intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS),
                        intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0), intent.getStringExtra(DfuBaseService.EXTRA_MESSAGE));
            }
        }, DfuBaseService.BROADCAST_LOG);
    }

    public static void unregisterProgressListener(Context context, DfuProgressListener listener) {
        unregister(context, listener);
    }

    public static void unregisterLogListener(Context context, DfuLogListener listener) {
        unregister(context, listener);
    }

    private static synchronized void register(Context context, Object listener, String deviceAddress,
                                              BroadcastReceiver receiver, String... actions) {
        unregister(context, listener);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        BroadcastReceiver forDevice = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (deviceAddress == null || deviceAddress.equals(intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))) {
                    receiver.onReceive(c, intent);
                }
            }
        };
        RECEIVERS.put(listener, forDevice);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(forDevice, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(forDevice, filter);
        }
    }

    private static synchronized void unregister(Context context, Object listener) {
        BroadcastReceiver receiver = RECEIVERS.remove(listener);
        try {
            if (receiver != null) {
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException e) {
            // registered on a context that is gone
        }
    }
}
