/*
 * Callback receiving scan results as a list of key-value maps.
 */
package com.baidu.dueros.tob.deployment.utils;

import java.util.List;
import java.util.Map;

public interface IOnScanResultListener {
    /**
     * 扫码结果
     */
    void onScanResult(List<Map<String, Object>> res);
}
