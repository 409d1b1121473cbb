// Stand-in for the map engine's context holder: the engine (native, absent here) runs in the app's process,
// so its context is the application.
package com.baidu.vi;

import android.app.ActivityThread;
import android.content.Context;

public class VIContext {

    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
