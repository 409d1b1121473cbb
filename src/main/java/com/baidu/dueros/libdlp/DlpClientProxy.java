/*
 * Combines a local and/or remote link layer into one ILinkLayer: connect, disconnect and write go
 * to each layer, and one internal Listener registered on each layer merges their callbacks. The
 * proxy counts as connected while any layer is connected, and the Listener reports changes of that
 * combined state, reposting events to registered listeners through a main-looper handler. It also
 * counts CONNECT_FAILED replies per round to schedule delayed reconnects with growing waits. It
 * counts write failures per request, so a failure is reported only after every layer has failed,
 * and it relays remote statistics events to statistics listeners the same way.
 */
package com.baidu.dueros.libdlp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.dueros.common.Logger;
import com.baidu.dueros.libdlp.bean.ToClientOuter;
import com.baidu.dueros.libdlp.bean.ToServerOuter;
import com.baidu.dueros.libscan.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DlpClientProxy implements ILinkLayer {
    public static final String TYPE_LOCAL_DLP_CLIENT = "TYPE_LOCAL_DLP_CLIENT";
    public static final String TYPE_REMOTE_DLP_CLIENT = "TYPE_REMOTE_DLP_CLIENT";
    private static final String TAG = "DlpClientProxy";
    public static final int DEFAULT_RECONNECT_INTERVAL = 5000;
    /**
     * Set by disconnect and cleared by connect; while true, reconnect returns at once and neither
     * a drop nor a failed round schedules a retry.
     */
    private boolean isClosedByUser;
    /**
     * Retries still allowed. connect sets it to reconnectTimes + 1 and each reconnect call takes
     * one, so the first attempt does not count as a retry.
     */
    private int restOfReconnectTimes = 0;
    /**
     * Retry budget from maxConnectionRetry, capped at 500. Zero or negative means a drop starts no
     * reconnect and the first failed round after connect retries nothing.
     */
    private int reconnectTimes;
    private DeviceInfo mDevice;
    // 本次链接中剩余需要连接成功的链路层数量
    private int restOfConnectedLinkLayer;
    private long waitTimesForReconnect = 5000;
    private Handler reconnectHandler = new Handler(Looper.getMainLooper());
    /**
     * Combined state as seen at the end of the previous callback; comparing it with isConnected
     * detects real transitions only, so a second layer connecting while the first is up produces
     * no new CONNECTED event.
     */
    private boolean lastConnectionState = false;
    /**
     * Pending writes mapped to how many layers have reported a failure for them; an entry is
     * removed once the request is resolved.
     */
    private Map<ToServerOuter,Integer> requestMap = new HashMap<>();
    private Listener listener;
    private IStatisticsListener statisticsListener;
    /**
     * Cached size of linkLayers, used both as the per-round count of layers expected to answer and
     * as the number of failures that end a write.
     */
    private int linkLayerCount = 0;
    /**
     * Posted on reconnectHandler after a failed round; disconnect removes it so a scheduled retry
     * cannot fire after the user closes.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            reconnect(false);
        }
    };

    /**
     * Copy-on-write lists let listeners register or unregister while a posted callback is
     * iterating them.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    private List<IStatisticsListener> statisticsListeners = new CopyOnWriteArrayList<>();

    /**
     * Outward callbacks are posted here, so registered listeners run on the main thread after the
     * layer's own callback has returned.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private List<ILinkLayer> linkLayers = new ArrayList<>();

    public DlpClientProxy(Context context, DeviceInfo device, String deviceSecurityId,
                          String deviceSecurityKey, String accessToken, @Nullable String type,
                          int maxConnectionRetry, @Deprecated int maxWriteRetries) {
        this(context, device, deviceSecurityId, deviceSecurityKey, accessToken, type,
                maxConnectionRetry, maxWriteRetries, true);
    }

    public DlpClientProxy(Context context, DeviceInfo device, String deviceSecurityId,
                          String deviceSecurityKey, String accessToken, @Nullable String type,
                          int maxConnectionRetry, @Deprecated int maxWriteRetries, boolean writeAck) {
          // The same instance is registered on every layer, so its checks use the combined
          // isConnected rather than the state of the single layer that called.
          listener = new Listener() {
            @Override
            public void onConnectionStateChange(int status) {
                Logger.i(TAG,
                        "onConnectionStateChange : ByUser  " + isClosedByUser + " reconnectTimesParam : "
                                + maxConnectionRetry + ", state : "
                                + status + ", restOfConnectedLinkLayer : " + restOfConnectedLinkLayer);
                // 通道由断开变为可用时通知
                if (isConnected() && !lastConnectionState) {
                    onConnectionStateChangeHandler(status);
                }
                // 通道由可用变为断开时通知，非用户主动断开时重连
                if (!isConnected() && lastConnectionState) {
                    if (isClosedByUser) {
                        onConnectionStateChangeHandler(status);
                    } else {
                        try {
                            onConnectionStateChangeHandler(status);
                            // After a drop the budget is reset to reconnectTimes without the extra
                            // attempt connect adds. With reconnectTimes 3, reconnect leaves 2, so
                            // two delayed retries follow, at 60000 and 300000 ms.
                            if (maxConnectionRetry > 0 && status == ILinkLayer.DISCONNECTED) {
                                restOfReconnectTimes = reconnectTimes;
                                waitTimesForReconnect = DEFAULT_RECONNECT_INTERVAL;
                                reconnect(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // 所有链路均连接失败时，根据剩余重连次数决定是否延迟重连
                if (status == ILinkLayer.CONNECT_FAILED && restOfConnectedLinkLayer != -1 &&
                        !isClosedByUser) {
                    // The field starts at 0, so a CONNECT_FAILED arriving before any reconnect
                    // moves it to -1, and later failures are skipped until reconnect resets it.
                    restOfConnectedLinkLayer--;
                    // Zero means every layer of this round has failed. With maxConnectionRetry 3
                    // after connect, 3 retries remain, so the waits are 30000, then 60000, then
                    // 300000 ms, and after the fourth failed round nothing more is scheduled.
                    if (restOfConnectedLinkLayer == 0) {
                        // 重连结束
                        if (restOfReconnectTimes <= 0) {
                            onConnectionStateChangeHandler(status);
                        } else {
                            // 未满足最大重连次数，还需要继续重连
                            onConnectionStateChangeHandler(status);
                            reconnectHandler.postDelayed(reconnectRunnable,
                                    setWaitSecondsForReconnect(restOfReconnectTimes));
                        }
                    }
                }
                lastConnectionState = isConnected();
            }

            @Override
            public void onRead(ToClientOuter data) {
                Logger.i(TAG, "dlpClient onRead raw data : " + data.toString());
                onReadHandler(data);
            }

            @Override
            public void onWrite(int status, ToServerOuter data) {
                // Requests not in the map are ignored, so once one layer has resolved a request,
                // any later result from another layer for it is dropped.
                if (!requestMap.containsKey(data)) {
                    return;
                }

                // The first success resolves the request at once, whatever the other layers report
                // afterwards.
                if (status == ILinkLayer.WRITE_SUCCESS) {
                    onWriteHandler(status, data);
                    requestMap.remove(data);
                }

                if (status == ILinkLayer.WRITE_FAILURE ||
                        status == ILinkLayer.WRITE_FAILURE_NOT_CONNECTED ||
                        status == ILinkLayer.WRITE_FAILURE_NO_NETWORK ||
                        status == ILinkLayer.WRITE_FAILURE_SERVER_OFFLINE ||
                        status == ILinkLayer.WRITE_FAILURE_NO_PERMISSION ||
                        status == ILinkLayer.WRITE_FAILURE_OTHER) {
                    // With two layers, the first failure stores 1 and a second failure reaches 2,
                    // which reports that layer's failure code and removes the entry; a success in
                    // between would have resolved the request instead.
                    int count = requestMap.get(data) + 1;
                    if (count >= linkLayerCount) {
                        onWriteHandler(status, data);
                        requestMap.remove(data);
                    } else {
                        requestMap.put(data, count);
                    }
                }
            }
        };

        statisticsListener = new IStatisticsListener() {
            @Override
            public void onConnectEvent() {
                onConnectEventHandler();
            }

            @Override
            public void onConnectFailedEvent(String errMsg) {
                onConnectFailEventHandler(errMsg);
            }

            @Override
            public void onConnectSuccessEvent() {
                onConnectSuccessEventHandler();
            }
        };

        // A null type builds both layers, local first; either named type builds only that layer,
        // and any other value adds none, leaving the proxy never connected.
        if (type == null) {
            addLinkLayer(new LocalDlpClient(context, device), listener, null);
            addLinkLayer(new RemoteDlpClientImpl(device, deviceSecurityId, deviceSecurityKey,
                    accessToken, writeAck), listener, statisticsListener);
        } else if (type.equals(TYPE_LOCAL_DLP_CLIENT)) {
            addLinkLayer(new LocalDlpClient(context, device), listener, null);
        } else if (type.equals(TYPE_REMOTE_DLP_CLIENT)) {
            addLinkLayer(new RemoteDlpClientImpl(device, deviceSecurityId, deviceSecurityKey,
                    accessToken, writeAck), listener, statisticsListener);
        }
        mDevice = device;
        // 重连次数最多500次
        reconnectTimes = Math.min(maxConnectionRetry, 500);
    }

    /**
     * Registers the merging listener on the layer, attaches the statistics listener only to a
     * remote layer, and refreshes linkLayerCount so write and reconnect counting follow the list.
     */
    private void addLinkLayer(ILinkLayer linkLayer, Listener incomingListener,
                              IStatisticsListener statisticsListener) {
        linkLayer.registerListener(incomingListener);
        // 目前统计上报只在远程的链接中存在
        if (linkLayer instanceof RemoteDlpClientImpl && statisticsListener != null) {
            Logger.i(TAG, "registerStatisticsListener");
            ((RemoteDlpClientImpl) linkLayer).registerStatisticsListener(statisticsListener);
        }
        linkLayers.add(linkLayer);
        linkLayerCount = linkLayers.size();
    }

    /**
     * Each handler below reposts one event to every registered listener of its kind on the main
     * looper; the event value is captured as final because the post runs later.
     */
    private void onConnectEventHandler() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IStatisticsListener listener : statisticsListeners) {
                    listener.onConnectEvent();
                }
            }
        });
    }

    private void onConnectFailEventHandler(final String errMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IStatisticsListener listener : statisticsListeners) {
                    listener.onConnectFailedEvent(errMsg);
                }
            }
        });
    }

    private void onConnectSuccessEventHandler() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IStatisticsListener listener : statisticsListeners) {
                    listener.onConnectSuccessEvent();
                }
            }
        });
    }

    private void onConnectionStateChangeHandler(final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onConnectionStateChange(state);
                }
            }
        });
    }

    private void onReadHandler(final ToClientOuter data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onRead(data);
                }
            }
        });
    }

    private void onWriteHandler(final int code, final ToServerOuter data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onWrite(code, data);
                }
            }
        });
    }

    /**
     * 重连不需要抛出异常，主要是日志上操作
     */
    private void reconnect(boolean isFirstTime) {
        // Checked first so that no caller can reopen the layers after disconnect.
        if (isClosedByUser) {
            Logger.i(TAG, "reconnect isClosedByUser true");
            return;
        }
        Logger.i(TAG, this + " reconnect()");
        // 重置本次待连接的链路数量
        restOfConnectedLinkLayer = linkLayerCount;
        // Each call uses one retry, including the initial attempt made from connect, which is why
        // connect adds one.
        restOfReconnectTimes--;
        for (ILinkLayer linkLayer : linkLayers) {
            // On the call from connect the remote layer is opened with connectAtFirstTime and the
            // local one with connect; later reconnects use connect for all layers, each with 0 as
            // maxRetries.
            if (linkLayer instanceof RemoteDlpClientImpl && isFirstTime) {
                linkLayer.connectAtFirstTime(0);
            } else {
                linkLayer.connect(0);
            }
        }
    }

    /**
     * Returns milliseconds: 5 left gives 5000, 4 gives 10000, 3 gives 30000, 2 gives 60000 and 1
     * gives 300000. Any other count keeps the last value, so counts above 5 get the 5000 set in
     * connect or after a drop.
     */
    private long setWaitSecondsForReconnect(int leftReconnectTimes) {
        switch (leftReconnectTimes) {
            case 5:
                waitTimesForReconnect = 5000;
                break;
            case 4:
                waitTimesForReconnect = 10000;
                break;
            case 3:
                waitTimesForReconnect = 30000;
                break;
            case 2:
                waitTimesForReconnect = 60000;
                break;
            case 1:
                waitTimesForReconnect = 300000;
                break;
            default:
                break;
        }
        return waitTimesForReconnect;
    }

    @Override
    public void connect(int maxRetries) {
        // A device without an id reports CONNECT_FAILED through the posted handler and leaves the
        // retry state untouched.
        if (mDevice.getDeviceId() == null) {
            onConnectionStateChangeHandler(CONNECT_FAILED);
            return;
        }
        // When already connected it re-reports CONNECTED, so the caller gets a reply without the
        // layers being restarted.
        if (isConnected()) {
            onConnectionStateChangeHandler(CONNECTED);
            return;
        }
        // One more than the budget because reconnect below takes one for the initial attempt.
        // Clearing isClosedByUser re-enables retries after an earlier disconnect.
        restOfReconnectTimes = reconnectTimes + 1;
        isClosedByUser = false;
        waitTimesForReconnect = DEFAULT_RECONNECT_INTERVAL;
        reconnect(true);
    }

    @Override
    public void connectAtFirstTime(int maxRetries) {
    }

    @Override
    public void disconnect() {
        // The flag is set before the layers close, so the DISCONNECTED callbacks they cause are
        // reported without scheduling a reconnect; any pending delayed retry is also removed.
        isClosedByUser = true;
        reconnectHandler.removeCallbacks(reconnectRunnable);
        for (ILinkLayer linkLayer : linkLayers) {
            linkLayer.disconnect();
        }
    }

    public DeviceInfo getDevice() {
        return mDevice;
    }

    @Override
    public boolean isConnected() {
        // True as soon as any layer is connected; with no layers it is always false.
        for (ILinkLayer linkLayer : linkLayers) {
            if (linkLayer.isConnected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public void registerStatisticsListener(IStatisticsListener listener) {
        statisticsListeners.add(listener);
    }

    @Override
    public void unRegisterListener(Listener listener) {
        listeners.remove(listener);
    }

    public void unRegisterStatisticsListener(IStatisticsListener listener) {
        statisticsListeners.remove(listener);
    }

    @Override
    public ToServerOuter write(@NonNull ToServerOuter data) {
        // The count starts at 0 before sending, so callbacks that arrive during the write loop
        // find the entry; writing the same request again resets its count.
        requestMap.put(data, 0);
        for (ILinkLayer linkLayer : linkLayers) {
            linkLayer.write(data);
        }
        return data;
    }
}
