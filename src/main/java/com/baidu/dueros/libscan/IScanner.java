package com.baidu.dueros.libscan;

import java.util.HashMap;

/**
 * A scan for devices that runs until stopped or until its timeout.
 */
public interface IScanner {

    /**
     * @param timeoutSecond the scan stops by itself after this many seconds
     * @param listener      gets the results and the states
     */
    void start(int timeoutSecond, Listener listener);

    void stop();

    interface Listener<K, V> {
        /**
         * All devices found so far, each with what was read from it.
         */
        void onScanResults(HashMap<K, V> scanResults);

        /**
         * 状态值: 0 开始, 1 失败, 2 停止, 3 完成
         */
        void onStateChange(int state);
    }
}
