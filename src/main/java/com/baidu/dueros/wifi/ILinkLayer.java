package com.baidu.dueros.wifi;

import java.io.IOException;

/**
 * The link to a device that carries provisioning frames on two channels.
 */
public interface ILinkLayer {

    enum Channel {
        /** The provisioning handshake; each frame written is confirmed by ConfigListener.onWrite. */
        DipbChannel,
        /** Status, Wi-Fi list and OAuth messages, in both directions. */
        StatusChannel
    }

    /**
     * Writes bytes[offset, offset + length) on the channel; false when they could not be sent.
     */
    boolean write(byte[] bytes, int offset, int length, Channel channel) throws IOException;

    void config(ConfigListener listener);

    void removeConfig();

    void connect(ConnectListener listener);

    void disconnect() throws IOException;

    boolean isConnected();

    /**
     * read events: 3 success, 5 failure; write events: 4 success, 6 failure
     */
    interface ConfigListener {
        void onRead(Channel channel, int event, byte[] value);

        void onWrite(int event);
    }

    /**
     * status: 0 connected, 1 disconnected, 2 connect failed
     */
    interface ConnectListener {
        void onConnectionStateChange(int status, String deviceName, String errorText);
    }
}
