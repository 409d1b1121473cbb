/*
 * Listens for connectivity-change broadcasts and passes ConnectivityHandler.onConnectivityChange
 * to the TaskRunner given at construction, which decides the thread it runs on; it ignores other
 * actions.
 */
package com.baidu.pass.gid.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.pass.gid.base.net.ConnectivityHandler;

public class ConnectReceiver extends BroadcastReceiver {

    public TaskRunner callback;

    public ConnectReceiver(TaskRunner callback){
        this.callback = callback;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            callback.execute(new Runnable() {
                @Override
                public void run() {
                    ConnectivityHandler.onConnectivityChange(context);
                }
            });
        }
    }

    /**
     * Supplied by the registering code; it must be non-null, because onReceive calls it on every
     * connectivity change.
     */
    public interface TaskRunner{

        public void execute(Runnable runnable);

    }

}
