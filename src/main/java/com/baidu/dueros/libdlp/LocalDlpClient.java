/*
 * Keeps a long-lived TCP link to one LAN device and exchanges DLP-framed messages with it.
 * connect() either scans the LAN for the device id (when ip, port or encryption mode is missing)
 * or goes straight to startDlpConnect(), which starts three threads over one shared socket. The
 * connect thread opens the socket and then sends heartbeats and watches for silence. The receive
 * thread parses frames and hands decoded messages to the listener. write() posts each message to a
 * HandlerThread, which offers it into a bounded queue drained by the send thread; socket writes
 * from heartbeat and send paths are serialized on the instance. Register a listener before
 * connect(); disconnect() and connection failure stop the loops via mIsRunning and post socket and
 * thread cleanup to the main looper.
 */
package com.baidu.dueros.libdlp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.dueros.common.Logger;
import com.baidu.dueros.common.utils.TcpCommonUtils;
import com.baidu.dueros.common.utils.ThreadUtils;
import com.baidu.dueros.libdlp.bean.DlpMessage;
import com.baidu.dueros.libdlp.bean.DlpMessageHeader;
import com.baidu.dueros.libdlp.bean.ToClientOuter;
import com.baidu.dueros.libdlp.bean.ToServerOuter;
import com.baidu.dueros.libscan.DeviceInfo;
import com.baidu.dueros.libscan.IScanner;
import com.baidu.dueros.libscan.LanScanner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 局域网dlp跟内网服务端连接
 */

public class LocalDlpClient implements ILinkLayer {
    private static final String TAG = "LocalDlpClient";
    /**
     * Milliseconds the handler thread waits for room in the 20-slot send queue before reporting
     * WRITE_FAILURE for that message.
     */
    private static final int BLOCKING_QUEUE_OFFER_TIMEOUT = 1 * 1000;
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Back-off in milliseconds after a failed connect attempt, a receive error or a send error, so
     * the loops do not spin.
     */
    private static final int COMMON_INTERVAL = 100;
    private static final int DEFAULT_HEARTBEAT_INTERVAL = 5000; // 发送心跳时间
    /**
     * Checked once per heartbeat loop, so with a 5000 ms interval a silent link is noticed roughly
     * 10 to 15 seconds after the last decoded message.
     */
    private static final int HEARTBEAT_TIMEOUT = 10000; // 心跳超时时间
    /**
     * Upper bound for a single Socket.connect attempt; the connect thread retries attempts until
     * the overall budget in socketConnectTimeout runs out.
     */
    private static final int SOCKET_CONNECT_TIMEOUT_ONCE = 5000; // 连接的超时时间
    /**
     * Value returned by isConnected(); set true only once the socket has connected and cleared by
     * disconnect() or by a CONNECT_FAILED report.
     */
    private boolean flagOnIsConnected = false;
    private Context mContext;
    /**
     * Overall connect budget in milliseconds; connect() overwrites it from its seconds argument
     * and startDlpConnect() then reduces it by the time already spent scanning.
     */
    private int socketConnectTimeout;
    private String mServerIp;
    private int mServerPort;
    private byte mDlpEncryptMode;
    /**
     * Fixed 16-byte key used both to decode received frames and to encode outgoing ones; setKey()
     * fills it.
     */
    private byte mKey[];
    private DeviceInfo mDevice;
    /**
     * Loop condition for all three worker threads and the scan callbacks; set true just before the
     * threads start and false on disconnect or failure.
     */
    private boolean mIsRunning;
    private ILinkLayer.Listener listener;
    private LanScanner mLanScanner;
    private Socket mSocket;
    private Thread mSendThread;
    private Thread mReceiveThread;
    private Thread mConnectThread;
    /**
     * Time of the last decoded inbound frame of any type, not only heartbeat responses; the
     * connect thread compares it with HEARTBEAT_TIMEOUT.
     */
    private long mLastHeartBeatTimestamp;
    private byte mHeartBeatReqData[];
    private  Handler sendMessageHandler;
    private HandlerThread sendMessageHandlerThread ;
    /**
     * Cleanup runnables from disconnect() and from failure reports are posted here, so socket
     * closing and thread interrupts run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by startDlpConnect() to subtract the time spent scanning from the connect budget.
     */
    private long startTimeInMillis ; //connect() 调用时间
    /**
     * 发送队列
     */
    private BlockingQueue<ToServerOuter> mSendQueue = new ArrayBlockingQueue<>(20);

    public LocalDlpClient(Context context, DeviceInfo deviceInfo) {
        mKey =  new byte[16];
        // Default budget, used only if startDlpConnect() runs without connect() having set one.
        socketConnectTimeout = 18000;
        mIsRunning = false;
        mContext = context;
        mDevice = deviceInfo;
        // 心跳请求
        mHeartBeatReqData = DlpMessage.getHeartBeatReqMsg().toBytes();
    }

    /**
     * Builds the thread that first connects within the budget and then stays alive as the
     * heartbeat sender and liveness watchdog until mIsRunning drops or a check fails.
     */
    private Thread getConnectThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "serverIp:" + mServerIp + " serverPort: " + mServerPort);
                // Without a known address no attempt is made; the failure is reported and cleanup
                // is requested at once.
                if (mServerIp == null || mServerPort < 0) {
                    onConnectionStateChange(CONNECT_FAILED);
                    disconnect();
                    return;
                }
                long startTime = System.currentTimeMillis();
                // Retries until connected, the budget runs out or the client is stopped; if the
                // scan already used up the budget, the loop body never runs and the thread reports
                // CONNECT_FAILED.
                while (System.currentTimeMillis()  - startTime < socketConnectTimeout && mIsRunning) {
                    try {
                        mSocket.connect(new InetSocketAddress(mServerIp, mServerPort), SOCKET_CONNECT_TIMEOUT_ONCE);
                        if (mSocket.isConnected()) {
                            break;
                        }
                    } catch (Exception e) {
                        // A fresh Socket is made for the next attempt because a socket whose
                        // connect threw is not used again.
                        mSocket = new Socket();
                        ThreadUtils.sleep(COMMON_INTERVAL);
                    }
                }

                if (mSocket != null && mSocket.isConnected()) {
                    Logger.i(TAG, "connected to socket server");
                    // Starting the timestamp at connect time means the heartbeat timeout counts
                    // from the connection rather than from some earlier value.
                    mLastHeartBeatTimestamp = System.currentTimeMillis();
                    // The send handler thread exists only after a successful connect, which is why
                    // write() fails until then.
                    initSendMessageHandlerThread();
                    onConnectionStateChange(CONNECTED);
                    flagOnIsConnected = true;
                } else {
                    Logger.i(TAG, "connection timeout");
                    onConnectionStateChange(CONNECT_FAILED);
                    return;
                }

                // Each pass checks the socket and the heartbeat age, sends one heartbeat, then
                // sleeps the interval; any failed check calls disconnect() and ends the thread.
                while (mIsRunning) {
                    try {
                        // 超时时间
                        if (mSocket != null && !mSocket.isConnected()) {
                            Logger.i(TAG, "tcp socket disconnected");
                            disconnect();
                            return;
                        } else if (System.currentTimeMillis() - mLastHeartBeatTimestamp > HEARTBEAT_TIMEOUT) {
                            Logger.i(TAG, "heartbeat timeout");
                            disconnect();
                            return;
                        }
                    } catch (Exception e) {
                        Logger.i(TAG, "disconnect()出现异常" + e.toString());
                        break;
                    }

                    try {
                        // 定时发送心跳
                        Logger.i(TAG, "send heartbeat req" + Thread.currentThread().getName());
                        if (mSocket != null) {
                            // Locking on the client instance keeps heartbeat bytes from
                            // interleaving with message bytes written by the send thread on the
                            // same stream.
                            synchronized (LocalDlpClient.this) {
                                mSocket.getOutputStream().write(mHeartBeatReqData, 0, mHeartBeatReqData.length);
                                mSocket.getOutputStream().flush();
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Write errors above are ignored on purpose; a dead link is caught by the
                    // heartbeat timeout on a later pass.
                    ThreadUtils.sleep(DEFAULT_HEARTBEAT_INTERVAL);
                }
            }
        });
    }

    /**
     * Builds the thread that reads frames: two magic bytes, two version bytes and a four-byte
     * total length, then the rest of the frame up to that length.
     */
    private Thread getReceiveThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts at 64 KiB and is replaced by a larger copy when a frame does not fit; the
                // larger buffer is kept for later frames.
                byte dlp_header_with_length[] = new byte[64 * 1024];
                while (mIsRunning) {
                    try {
                        if (mSocket != null && mSocket.isConnected()) {
                            // Magic bytes are read one at a time so that after garbage the reader
                            // moves ahead byte by byte until a valid prefix appears.
                            if (mSocket.getInputStream().read(dlp_header_with_length, 0, 1) == 1) { // read dlp prefix: 1
                                if (dlp_header_with_length[0] != DlpMessageHeader.MAGIC_LOW) {
                                    continue;
                                }
                                if (mSocket.getInputStream().read(dlp_header_with_length, 1, 1) == 1) { // read dlp prefix: 2
                                    if (dlp_header_with_length[1] != DlpMessageHeader.MAGIC_HIGH) {
                                        continue;
                                    }
                                    if (mSocket.getInputStream().read(dlp_header_with_length, 2, 2) == 2) { // read dlp version
                                        if (mSocket.getInputStream().read(dlp_header_with_length, 4, 4) == 4) { // read dlp length: 4
                                            // The length field at offset 4 counts the whole frame,
                                            // including the 8 prefix bytes already read, hence the
                                            // 8 subtracted below.
                                            int msg_length = TcpCommonUtils.toInt(dlp_header_with_length, 4);
                                            if (msg_length < DlpMessageHeader.getHeaderLength()) {
                                                continue;
                                            }
                                            int readedLength = 8;
                                            int needLength = msg_length - 8;
                                            while (needLength > 0) {
                                                // Doubles the buffer, capped at the frame length:
                                                // for a 200000-byte frame, 65536 grows to 131072 and
                                                // then to min(200000, 262144) = 200000.
                                                if (readedLength == dlp_header_with_length.length) {
                                                    // 按实际收到的数据逐步扩容
                                                    int newLength = (int) Math.min((long) msg_length, (long) dlp_header_with_length.length * 2);
                                                    dlp_header_with_length = Arrays.copyOf(dlp_header_with_length, newLength);
                                                }
                                                int toRead = Math.min(needLength, dlp_header_with_length.length - readedLength);
                                                int tmp_length = 0;
                                                // A read that returns zero or less ends the frame
                                                // with an IOException, which the catch below logs
                                                // before backing off.
                                                if ((tmp_length = mSocket.getInputStream().read(dlp_header_with_length, readedLength, toRead)) > 0) {
                                                    readedLength += tmp_length;
                                                    needLength -= tmp_length;
                                                } else {
                                                    throw new IOException();
                                                }
                                            }
                                            // Only the first msg_length bytes are decoded, since
                                            // the buffer may be larger than this frame.
                                            DlpMessage dlpMessage = DlpMessage.fromBytes(Arrays.copyOf(dlp_header_with_length, msg_length), mKey);
                                            if (dlpMessage == null) {
                                                continue;
                                            } else {
                                                // Any frame that decodes counts as a sign of life,
                                                // so regular traffic also keeps the heartbeat
                                                // timeout from firing.
                                                mLastHeartBeatTimestamp = System.currentTimeMillis();
                                            }

                                            if (dlpMessage.getHeader().getMsgType() == DlpMessage.MSG_TYPE_HEARTBEAT_RESP) {
                                                Logger.i(TAG, "recv heartbeat resp");
                                            } else {
                                                Logger.i(TAG, "recv msg: " + dlpMessage.getBody());
                                                // Frames that are not heartbeat responses are parsed
                                                // from the body; if parsing returns null the frame
                                                // is dropped without notifying the listener.
                                                ToClientOuter outer = DlpConverter.stringToToClientOuter(dlpMessage.getBody());
                                                if (outer != null) {
                                                    onRead(outer);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Errors do not end the loop; it sleeps briefly and continues while
                        // mIsRunning is true, so a broken socket produces repeated retries until
                        // cleanup.
                        e.printStackTrace();
                        Logger.i(TAG, "接收线程出现异常：" + e.toString());
                        ThreadUtils.sleep(COMMON_INTERVAL);
                    }
                }
            }
        });
    }

    /**
     * Builds the thread that drains mSendQueue one message at a time, encodes it with the current
     * encrypt mode and key, writes it, and reports the outcome to the listener.
     */
    private Thread getSendThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsRunning) {
                    ToServerOuter outer = null;
                    try {
                        // take() blocks while the queue is empty; the interrupt from cleanup lands
                        // here, and the loop then exits because mIsRunning is already false.
                        outer = mSendQueue.take();
                    } catch (Exception e) {
                        ThreadUtils.sleep(COMMON_INTERVAL);
                        continue;
                    }
                    // The uuid is cleared before the message is turned into text, so the sent body
                    // never carries it.
                    outer.setUuid(null);
                    DlpMessage dlpMessage = DlpMessage.getToServerMsg(DlpConverter.toServerOuterToString(outer), mDlpEncryptMode);
                    Logger.i(TAG, "send msg: " + DlpConverter.toServerOuterToString(outer));
                    byte messageBytes[] = dlpMessage.toBytes(mKey);

                    String error = null;
                    if (mSocket != null) {
                        try {
                            // Shares the instance lock with the heartbeat writer so each frame
                            // reaches the stream whole.
                            synchronized (LocalDlpClient.this) {
                                mSocket.getOutputStream().write(messageBytes, 0, messageBytes.length);
                                mSocket.getOutputStream().flush();
                            }
                            // Success is reported once the bytes are flushed; it says nothing
                            // about whether the device processed them.
                            onWrite(WRITE_SUCCESS, outer);
                            continue;
                        } catch (Exception e) {
                            ThreadUtils.sleep(COMMON_INTERVAL);
                            error = "send error" + e.toString();
                        }
                    } else {
                        error = "socket 为空";
                    }
                    Logger.i(TAG, error);
                    // Reached both when the socket is null and when the write threw, so every
                    // dequeued message gets exactly one onWrite report.
                    onWrite(WRITE_FAILURE, outer);
                }
            }
        });
    }

    /**
     * 初始化发消息的handler
     */
    private void initSendMessageHandlerThread() {
        // Runs on the connect thread after the socket connects; the handler moves messages from
        // write() callers into the bounded queue without blocking them.
        sendMessageHandlerThread = new HandlerThread("config-handler-thread");
        sendMessageHandlerThread.start();
        sendMessageHandler = new Handler(sendMessageHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ToServerOuter message = (ToServerOuter) msg.obj;
                try {
                    // Waits up to one second for a free slot in the 20-message queue; a timeout or
                    // interrupt reports WRITE_FAILURE for that message.
                    boolean result = mSendQueue.offer(message, BLOCKING_QUEUE_OFFER_TIMEOUT, TimeUnit.MILLISECONDS);
                    if (!result) {
                        // 队列已满，写入失败
                        onWrite(WRITE_FAILURE, message);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Logger.i(TAG, "写入阻塞队列被中断");
                    onWrite(WRITE_FAILURE, message);
                }
            }
        };

    }

    /**
     * 连接前扫描设备，判断是否存在目标设备
     * @param context
     * @param deviceId
     */
    private void lanScannerStartInConfig(Context context, final String deviceId) {
        // Scans the LAN for a device with the given id and, on the first match, stores the found
        // DeviceInfo and starts the DLP connection.
        mLanScanner = new LanScanner(context);
        mLanScanner.start(10, new IScanner.Listener<DeviceInfo, String>() {
            @Override
            public void onScanResults(HashMap<DeviceInfo, String> results) {
                // Once a connection is under way, later scan results are ignored so the threads
                // are not started twice.
                if (mIsRunning) {
                    return;
                }
                Iterator<DeviceInfo> iterator = results.keySet().iterator();

                while (iterator.hasNext()) {
                    DeviceInfo device = iterator.next();
                    Logger.i(TAG, "局域网扫描到的热点" + device.getDeviceId());
                    // Matching is by device id only; the found entry replaces mDevice so its ip,
                    // port and encryption mode are used for the connection.
                    if (deviceId.equals(device.getDeviceId())) {
                        mLanScanner.stop();
                        Logger.i(TAG, "确定目标设备");
                        mDevice = device;
                        startDlpConnect();
                        break;
                    }

                }
                Logger.i(TAG, "onScanResults");
            }


            @Override
            public void onStateChange(int state) {
                String msg = "default 未知状态！";
                // Per the log texts, 1 is a scan error and 3 is scan finished; both report
                // CONNECT_FAILED if no connection was started, while 0 and 2 only log.
                switch (state) {
                    case 1:
                        Logger.i(TAG, "局域网扫描出现错误");
                        mLanScanner.stop();
                        if (!mIsRunning) {
                            onConnectionStateChange(CONNECT_FAILED);
                        }
                        return;
                    case 3:
                        msg = "局域网扫描完毕";
                        if (!mIsRunning) {
                            onConnectionStateChange(CONNECT_FAILED);
                        }
                        break;
                    case 0:
                        msg = "局域网扫描开始";
                        break;
                    case 2:
                        msg = "局域网扫描停止";
                        break;
                }
                Logger.i(TAG, msg);
            }

        });
    }

    /**
     * Updates the connected flag, performs cleanup for failures, then forwards the state to the
     * listener on the calling thread, which may be a worker or the main thread.
     */
    private void onConnectionStateChange(int state) {
        switch (state) {
            case DISCONNECTED:
                // disconnect() 调用
                flagOnIsConnected = false;
                break;
            case CONNECTED:
                flagOnIsConnected = true;
                break;
            // Failure clears mIsRunning first so every loop stops on its next check, then posts
            // the same cleanup as disconnect() but without reporting DISCONNECTED afterwards.
            case CONNECT_FAILED:
                // 出错时停止所有线程并关闭socket
                mIsRunning = false;
                flagOnIsConnected = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sendMessageHandlerThread != null && sendMessageHandlerThread.isAlive()) {
                            sendMessageHandlerThread.quit();
                        }
                        try {
                            if (mConnectThread != null && !mConnectThread.isInterrupted()) {
                                mConnectThread.interrupt();
                            }
                            if (mSendThread != null && !mSendThread.isInterrupted()) {
                                mSendThread.interrupt();
                            }
                            if (mReceiveThread != null && !mReceiveThread.isInterrupted()) {
                                mReceiveThread.interrupt();
                            }
                            if (mSocket != null && !mSocket.isClosed()) {
                                mSocket.close();
                            }
                            mSocket = null;
                        } catch (Exception e) {
                            Logger.i(TAG, "throws exception: " + e.toString());
                        }
                    }
                });

                break;
            default:
                Logger.i(TAG, "无法识别的状态");
                break;
        }
        // Unknown states are still forwarded after being logged.
        if (listener != null) {
            listener.onConnectionStateChange(state);
        }

    }

    private void onRead(ToClientOuter message) {
        if (listener != null) {
            listener.onRead(message);
        }
    }

    private void onWrite(int code, ToServerOuter message) {
        if (listener != null) {
            listener.onWrite(code, message);
        }
    }


    @Override
    public void connect(int timeout) {
        // A negative timeout is ignored without any callback.
        if ( timeout < 0 ) {
            return;
        }
        // Without a listener no connection is started, since all results are reported through it.
        if (listener == null) {
            Logger.i(TAG, "没有添加listener");
            return;
        }
        startTimeInMillis = System.currentTimeMillis();
        // The argument is in seconds: connect(18) gives an 18000 ms budget.
        socketConnectTimeout = timeout * 1000;
        // Missing ip, negative port or negative encryption mode means the address must be found by
        // scanning first.
        if (TextUtils.isEmpty(mDevice.ip) || mDevice.port < 0 || mDevice.encryptionMode < 0) {
            // 扫描
            lanScannerStartInConfig(mContext, mDevice.getDeviceId());
        } else {
            // 直接连接
            startDlpConnect();
        }
    }

    @Override
    public void connectAtFirstTime(int timeout) {

    }

    /**
     * 释放资源
     */
    @Override
    public void disconnect() {
        // Flags are cleared at once so the worker loops stop; the rest runs later on the main
        // thread, and DISCONNECTED is reported only after that cleanup.
        mIsRunning = false;
        flagOnIsConnected = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stopping the scanner here keeps a late scan match from starting a new connection
                // after the caller has disconnected.
                if (mLanScanner != null) {
                    mLanScanner.stop();
                }

                if (sendMessageHandlerThread != null && sendMessageHandlerThread.isAlive()) {
                    sendMessageHandlerThread.quit();
                }

                try {
                    if (mConnectThread != null && !mConnectThread.isInterrupted()) {
                        mConnectThread.interrupt();
                    }
                    if (mSendThread != null && !mSendThread.isInterrupted()) {
                        mSendThread.interrupt();
                    }
                    if (mReceiveThread != null && !mReceiveThread.isInterrupted()) {
                        mReceiveThread.interrupt();
                    }
                    if (mSocket != null && !mSocket.isClosed()) {
                        mSocket.close();
                    }
                    mSocket = null;
                } catch (Exception e) {
                    Logger.i(TAG, "disconnect() throws exception: " + e.toString());
                }
                onConnectionStateChange(DISCONNECTED);
            }
        });
    }

    @Override
    public boolean isConnected() {
        return flagOnIsConnected;
    }

    @Override
    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void unRegisterListener(Listener listener) {
        // Clears whatever listener is set, whatever listener is passed in.
        this.listener = null;
    }

    public void setKey(byte key[]) {
        if (key == null) {
            return;
        }
        // At most 16 bytes are copied; a shorter key overwrites only its own length and leaves the
        // remaining bytes of mKey as they were.
        if (key.length > 16) {
            System.arraycopy(key, 0, mKey, 0, 16);
        } else {
            System.arraycopy(key, 0, mKey, 0, key.length);
        }
    }

    /**
     * 建立dlp长连接，超时时间扣除扫描已用时间
     */
    public void startDlpConnect() {
        // Example: connect(18) gives 18000 ms; if the scan took 3000 ms, the connect thread gets
        // 15000 ms, and a budget at or below zero fails without any attempt.
        long endTimeInMillis = System.currentTimeMillis();
        long costTime = endTimeInMillis - startTimeInMillis;
        int reminderTimeout = socketConnectTimeout - (int)costTime;
        socketConnectTimeout = reminderTimeout;
        Logger.i(TAG, "建立LocalDlp长连接");
        mServerIp = mDevice.ip;
        mServerPort = mDevice.port;
        mDlpEncryptMode = mDevice.encryptionMode;
        // The key is taken from the bytes of the device id, so both sides must derive it the same
        // way.
        setKey(mDevice.getDeviceId().getBytes());
        // Each call builds a new socket and three new threads, replacing the references held in
        // the fields.
        mSocket = new Socket();
        mConnectThread = getConnectThread();
        mSendThread = getSendThread();
        mReceiveThread = getReceiveThread();
        // Set before the threads start because each of their loops checks it right away and would
        // exit otherwise.
        mIsRunning = true;
        mConnectThread.start();
        mSendThread.start();
        mReceiveThread.start();
    }

    /**
     * 将消息交给发送线程
     * @param message
     * @return
     */
    @Override
    public ToServerOuter write(ToServerOuter message) {
        // Requires both a connected flag and a live handler thread; otherwise the message is
        // reported as WRITE_FAILURE at once and still returned to the caller.
        if (isConnected() && sendMessageHandlerThread.isAlive()) {
            sendMessageHandler.obtainMessage(0, message).sendToTarget();
        } else {
            Logger.i(TAG, "dlp连接已断开或 sendMessageHandlerThread.isAlive()=false");
            onWrite(WRITE_FAILURE, message);
        }
        return message;
    }
}
