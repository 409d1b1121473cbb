package com.baidu.dueros.tob.deployment.utils;

import com.baidu.dueros.tob.core.LogUtils;

/**
 * The screens' log, {@code Console.log.i(tag, msg)}: the app's LogUtils.
 */
public class Console {
    public static final LogUtils log = new LogUtils();
}
