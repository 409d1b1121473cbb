/*
 * Combines a local link layer, a remote link layer or both behind one ILinkLayer, choosing them
 * from the constructor's type. One shared inner listener receives every layer's events and merges
 * them into single events for the outside listeners, which are posted on the main looper. The
 * connection counts as up while any layer is connected, and only changes between up and down are
 * passed on. Reads are filtered by message id so a message arriving on both layers is delivered
 * once. Writes go to every layer and report success on the first success, or failure once every
 * layer has failed. Failed connects are retried with growing delays, using a remaining-attempt
 * counter that connect() resets and reconnect() consumes.
 */
package com.baidu.dueros.libdlp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.dueros.common.Logger;
import com.baidu.dueros.libdlp.bean.ToClientOuter;
import com.baidu.dueros.libdlp.bean.ToServerOuter;
import com.baidu.dueros.libscan.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DlpClient implements ILinkLayer {

    private static final String TAG = DlpClient.class.getSimpleName();

    public static final String TYPE_LOCAL_DLP_CLIENT = "TYPE_LOCAL_DLP_CLIENT";
    public static final String TYPE_REMOTE_DLP_CLIENT = "TYPE_REMOTE_DLP_CLIENT";

    /**
     * A reconnectTime of 0 or below turns off reconnecting after a drop; ALWAYS_RECONNECT is
     * compared against the per-attempt layer counter in the connect-failure branch.
     */
    private static final int NEVER_RECONNECT = 0;
    private static final int ALWAYS_RECONNECT = -1;

    // DlpClient构造函数传入参数reconnectTime构造的重连次数
    private int reconnectTimes = 0;

    // 剩余重连次数
    private int restOfReconnectTimes = 0;

    /**
     * Last delay chosen by setWaitSecondsForReconnect, in milliseconds; the constructor's
     * waitTimes value is stored here, but connect() resets it to 0 and each failed round
     * overwrites it.
     */
    private long waitTimesForReconnect = 0;

    private Handler mHandler;

    /**
     * Set by disconnect() and cleared only by connect(); while true, reconnect() returns at once
     * and connect failures are not counted.
     */
    private boolean isClosedByUser;

    private List<ILinkLayer> linkLayers;

    private ILinkLayer.Listener listener;

    private DeviceInfo mDevice;

    /**
     * Separate handler so disconnect() can cancel a pending delayed reconnect by removing
     * reconnectRunnable without affecting the posted listener callbacks.
     */
    private Handler reconnectHandler = new Handler(Looper.getMainLooper());

    /**
     * Timeout from the last connect() call, reused for every later reconnect.
     */
    private int timeoutInSeconds;

    // Saves the last state of connection, so that only changes between disconnected and connected are reported.
    private boolean lastConnectionState = false;

    /**
     * Layers in the current attempt that have not yet reported CONNECT_FAILED; reconnect() resets
     * it to linkLayerCount, and when it reaches 0 the whole attempt has failed.
     */
    private int restOfConnectedLinkLayer;

    /**
     * Writes still waiting for an outcome, mapped to how many layers have reported failure for
     * them.
     */
    private Map<ToServerOuter, Integer> requestMap = new HashMap<>();

    /**
     * Number of layers, used both as the failure threshold in onWrite and as the start value of
     * restOfConnectedLinkLayer.
     */
    private int linkLayerCount = 0;

    // save 100 messageid, avoid double listen.
    private List<String> messageIdList = new ArrayList<>();

    /**
     * Posted with a delay after a failed attempt; it reuses the saved timeout.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            reconnect(timeoutInSeconds);
        }
    };

    /**
     * Add Sub DLPClient into LinkLayers with {@link Listener}
     * @param linkLayer DlpClient
     * @param listener ILinkLayer.Listener
     */
    private void addLinkLayer(ILinkLayer linkLayer, ILinkLayer.Listener listener) {
        // Registering before adding means every layer reports into the same shared listener.
        linkLayer.registerListener(listener);
        linkLayers.add(linkLayer);
        linkLayerCount = linkLayers.size();
    }

    /**
     * Handle Data From Socket
     *
     * @param data network data
     */
    private void onReadHandler(final ToClientOuter data) {
        // Posting to the main looper runs listeners there, in posting order, whichever thread the
        // layer reported from.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener callback : listeners) {
                    callback.onRead(data);
                }
            }
        });
    }

    /**
     * onWriteHandler
     *
     * @param code Push msg to upper model which need to know if write success or fail.
     * @param data (ToServerOuter) Pushed msg.
     */
    private void onWriteHandler(final int code, final ToServerOuter data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Iterator<Listener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                    Listener listener = iterator.next();
                    listener.onWrite(code, data);
                }
            }
        });
    }

    /**
     * Passes the state to every registered listener on the main looper; the callers decide which
     * states reach here.
     */
    private void onConnectionStateChangeHandler(final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Iterator<Listener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                    Listener listener = iterator.next();
                    listener.onConnectionStateChange(state);
                }
            }
        });
    }

    /**
     * The list is read when a posted runnable runs, not when it is posted, so a listener
     * registered in between still receives that event.
     */
    private List<ILinkLayer.Listener> listeners = new ArrayList<>();

    /**
     * DLP Client
     *
     * @param context       Android Base Context
     * @param device        Easy Link DeviceInfo Object
     * @param remoteKey     for Remote Channel
     * @param serverPath    for Remote Channel
     * @param remoteToken   for Remote Channel
     * @param type          Target LinkLayer Type.
     * @param reconnectTime Reconnect Times Config, used when the connection is not closed by user
     * @param waitTimes     Deprecated
     */
    public DlpClient(Context context, DeviceInfo device, String remoteKey, String serverPath, String remoteToken, @Nullable String type,
                     final int reconnectTime, @Deprecated int waitTimes) {

        mHandler = new Handler(Looper.getMainLooper());
        linkLayers = new ArrayList<ILinkLayer>();

        // Single listener shared by all layers; it merges their events before anything is reported
        // outward.
        listener = new Listener() {


            @Override
            public void onConnectionStateChange(int state) {
                Logger.i(TAG, "onConnectionStateChange : ByUser  " + isClosedByUser + " reconnectTimesParam : " + reconnectTime + ", state : " + state + ", restOfConnectedLinkLayer : " + restOfConnectedLinkLayer);
                // 处理刚刚连接成功的状态
                if (isConnected() && !lastConnectionState) {
                    onConnectionStateChangeHandler(state);
                }

                // Only the combined state matters: with two layers, one dropping while the other
                // stays connected reports nothing.
                if (!isConnected() && lastConnectionState) {
                    // 处理用户主动断开连接的状态
                    if (isClosedByUser) {
                        onConnectionStateChangeHandler(state);
                    } else {
                        try {
                            onConnectionStateChangeHandler(state);
                            // After a drop the user did not request, the counter is set to the
                            // configured count and reconnect() spends one, so a reconnectTime of 3
                            // gives an immediate attempt plus two delayed retries.
                            if (reconnectTime > NEVER_RECONNECT) {
                                if (state == DISCONNECTED) {
                                    restOfReconnectTimes = reconnectTimes;
                                    reconnect(timeoutInSeconds);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // 若网络连接失败, 则反复尝试重连
                if (state == CONNECT_FAILED) {
                    // Each failing layer counts down the layers still trying, and the attempt ends
                    // only when the last one fails. For example, with two layers and
                    // reconnectTimes 3, connect() sets 4 and reconnect() makes it 3 with the
                    // counter at 2. Two failures bring the counter to 0, and since 3 attempts
                    // remain, a retry is posted after 30 seconds.
                    if (restOfConnectedLinkLayer != ALWAYS_RECONNECT && !isClosedByUser) {
                        restOfConnectedLinkLayer--;

                        if (restOfConnectedLinkLayer == 0) {
                            if (restOfReconnectTimes <= 0) {
                                onConnectionStateChangeHandler(state);
                            } else {
                                onConnectionStateChangeHandler(state);
                                reconnectHandler.postDelayed(reconnectRunnable, setWaitSecondsForReconnect(restOfReconnectTimes));
                            }
                        }
                    }
                }

                // Saved after every event so the next one can tell a real transition from a
                // repeat.
                lastConnectionState = isConnected();
            }

            @Override
            public void onRead(ToClientOuter data) {
                Logger.i(TAG, "dlpClient onRead raw data : " + data.toString());
                String msgId = data.getToClient().getHeader().getMessageId();
                // Duplicate ids, such as the same message arriving over both local and remote, are
                // dropped. When the list reaches 100 the oldest id is removed, so 99 ids are
                // remembered between messages.
                if (!messageIdList.contains(msgId)) {
                    messageIdList.add(msgId);
                    Logger.i(TAG, "dlpClient onRead data by selected");
                    onReadHandler(data);
                    if (messageIdList.size() >= 100) {
                        messageIdList.remove(0);
                    }
                }
            }

            @Override
            public void onWrite(int code, ToServerOuter data) {
                // Results for writes this client did not record, or has already settled, are
                // ignored. So after the first success, later results from other layers for the
                // same request are dropped.
                if (!requestMap.containsKey(data)) {
                    return;
                }
                if (code == WRITE_SUCCESS) {
                    onWriteHandler(code, data);
                    requestMap.remove(data);
                }

                if (code == WRITE_FAILURE) {
                    // For example, with two layers the first failure stores 1 and the second makes
                    // 2, which reaches linkLayerCount, so one WRITE_FAILURE is reported and the
                    // entry is removed.
                    int sendFailTimes = requestMap.get(data) + 1;
                    if (sendFailTimes >= linkLayerCount) {
                        onWriteHandler(code, data);
                        requestMap.remove(data);
                    } else {
                        requestMap.put(data, sendFailTimes);
                    }
                }
            }
        };

        // without a type both local and remote link layers are used
        if (type == null) {
            LocalDlpClient localDlp = new LocalDlpClient(context, device);
            addLinkLayer(localDlp, listener);
            RemoteDlpClient remoteDlp = new RemoteDlpClient(device, remoteKey, serverPath, remoteToken);
            addLinkLayer(remoteDlp, listener);
        } else {
            // A type that matches neither constant adds no layer, so isConnected() stays false and
            // every write fails at once.
            if (type.equals(TYPE_LOCAL_DLP_CLIENT)) {
                LocalDlpClient localDlp = new LocalDlpClient(context, device);
                addLinkLayer(localDlp, listener);
            } else if (type.equals(TYPE_REMOTE_DLP_CLIENT)) {
                RemoteDlpClient remoteDlp = new RemoteDlpClient(device, remoteKey, serverPath, remoteToken);
                addLinkLayer(remoteDlp, listener);
            }
        }
        this.mDevice = device;
        // Kept for resetting restOfReconnectTimes in connect() and after a drop.
        this.reconnectTimes = reconnectTime;
        this.waitTimesForReconnect = waitTimes;
    }

    public DeviceInfo getDevice() {
        return mDevice;
    }

    /**
     * Connects every link layer again, unless closed by user.
     * Note : {@link DlpClient#setWaitSecondsForReconnect(int)}
     */
    private void reconnect(int timeoutInSeconds) {
        if (isClosedByUser) {
            Logger.i(TAG, "reconnect isClosedByUser true");
            return;
        }
        Logger.i(TAG, this + " reconnect()");
        // Every layer gets a fresh chance to report failure for this attempt.
        restOfConnectedLinkLayer = linkLayerCount;

        // Spends one attempt before connecting, which is why connect() adds one to the configured
        // count.
        --restOfReconnectTimes;

        for (ILinkLayer iLinkLayer : linkLayers) {
            iLinkLayer.connect(timeoutInSeconds);
        }
    }

    /**
     * Maps the attempts left to a delay in milliseconds that grows as attempts run out: 5 gives 5
     * s, 4 gives 10 s, 3 gives 30 s, 2 gives 1 min and 1 gives 5 min. Any other count gives no
     * delay, and the value is also stored in waitTimesForReconnect.
     */
    private long setWaitSecondsForReconnect(int leftReconnectTimes) {
        switch (leftReconnectTimes) {
            case 5:
                waitTimesForReconnect = DateUtils.MINUTE_IN_MILLIS / 12;
                break;
            case 4:
                waitTimesForReconnect = DateUtils.MINUTE_IN_MILLIS / 6;
                break;
            case 3:
                waitTimesForReconnect = DateUtils.MINUTE_IN_MILLIS / 2;
                break;
            case 2:
                waitTimesForReconnect = DateUtils.MINUTE_IN_MILLIS;
                break;
            case 1:
                waitTimesForReconnect = DateUtils.MINUTE_IN_MILLIS * 5;
                break;
            default:
                waitTimesForReconnect = 0L;
                break;
        }
        return waitTimesForReconnect;
    }


    @Override
    public void connectAtFirstTime(int timeoutInSeconds) {

    }

    /**
     * a.   connect device
     * b.   Link is linked
     * c.   Error , timeOut
     */
    @Override
    public void connect(int timeoutInSeconds) {
        // Each early return reports through the listeners instead of throwing, and none of them
        // changes the retry counters.
        if (mDevice.getDeviceId() == null) {
            onConnectionStateChangeHandler(CONNECT_FAILED);
            return;
        }

        if (isConnected()) {
            onConnectionStateChangeHandler(CONNECTED);
            return;
        }
        if (timeoutInSeconds < 0) {
            onConnectionStateChangeHandler(CONNECT_FAILED);
            return;
        }

        // 重连次数设置为用户设置 + 1, 确保过走一遍流程
        this.timeoutInSeconds = timeoutInSeconds;
        // One extra so that the first attempt, whose reconnect() spends one, leaves the full
        // configured number of retries.
        this.restOfReconnectTimes = reconnectTimes + 1;
        // 在用户主动调用连接的时候, 把上次用户挂断的统计信息清零
        isClosedByUser = false;
        waitTimesForReconnect = 0;

        reconnect(timeoutInSeconds);
    }

    /**
     * disconnect().
     */
    @Override
    public void disconnect() {
        // The flag is set first so that disconnect events from the layers are reported without
        // starting a reconnect; any delayed retry is also cancelled.
        isClosedByUser = true;
        reconnectHandler.removeCallbacks(reconnectRunnable);
        for (ILinkLayer iLinkLayer : linkLayers) {
            iLinkLayer.disconnect();
        }
    }

    @Override
    public ToServerOuter write(@NonNull ToServerOuter data) {
        // With no layer connected, the failure is reported through a post and nothing is sent or
        // recorded.
        if (!isConnected()) {
            onWriteHandler(WRITE_FAILURE, data);
            return data;
        }

        // Recorded before writing, so that if a layer reports its result while write() is still
        // running, the entry already exists and the result is not ignored.
        requestMap.put(data, 0);
        for (ILinkLayer iLinkLayer : linkLayers) {
            iLinkLayer.write(data);
        }

        return data;
    }

    @Override
    public boolean isConnected() {
        // True as soon as any layer is connected; with no layers it is false.
        for (ILinkLayer iLinkLayer : linkLayers) {
            if (iLinkLayer.isConnected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void unRegisterListener(Listener listener) {
        listeners.remove(listener);
    }

}
