/*
 * Defines the contract the link layers and the proxy share: connect, disconnect, write and
 * listener registration, with results delivered as int codes to Listener. Codes 0 to 2 are
 * connection states, and 5 to 10 and 100 are write results.
 */
package com.baidu.dueros.libdlp;

import com.baidu.dueros.libdlp.bean.ToClientOuter;
import com.baidu.dueros.libdlp.bean.ToServerOuter;

public interface ILinkLayer {
    int CONNECTED = 0;
    int DISCONNECTED = 1;

    // WRITE_FAILURE时，每个链路回调此状态，若每个链路都回调，汇总上报此状态。
    @Deprecated
    int WRITE_FAILURE = 6;
    int WRITE_SUCCESS = 5;
    int CONNECT_FAILED = 2;
    int WRITE_FAILURE_NO_NETWORK = 8;
    int WRITE_FAILURE_NOT_CONNECTED = 7;
    int WRITE_FAILURE_NO_PERMISSION = 10;
    int WRITE_FAILURE_SERVER_OFFLINE = 9;
    int WRITE_FAILURE_OTHER = 100;

    /**
     * Receives connection-state codes, incoming data and per-request write results.
     */
    interface Listener {

        void onConnectionStateChange(int state);

        void onRead(ToClientOuter data);

        void onWrite(int code, ToServerOuter data);
    }

    void connect(int maxRetries);

    void connectAtFirstTime(int maxRetries);

    void disconnect();

    boolean isConnected();

    void registerListener(Listener listener);

    void unRegisterListener(Listener listener);

    ToServerOuter write(ToServerOuter data);
}
