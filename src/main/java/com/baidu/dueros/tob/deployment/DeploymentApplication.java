package com.baidu.dueros.tob.deployment;

import android.content.Context;

import com.baidu.dueros.tob.core.LocalDisplay;

/**
 * The application's context, as App set it at start.
 */
public class DeploymentApplication {
    public static Context getContext() {
        return LocalDisplay.getContext();
    }
}
