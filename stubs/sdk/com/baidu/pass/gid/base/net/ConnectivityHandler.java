// Stand-in for the account SDK's connectivity handler: reads the network state after a connectivity change.
// The pending GID server check it would retry belongs to the sign-in service and is not rebuilt: the state is logged.
package com.baidu.pass.gid.base.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.pass.ndid.base.utils.LogUtil;

public class ConnectivityHandler {

    public static void onConnectivityChange(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        LogUtil.log("GidConnectivity", "connected " + (info != null && info.isConnected()));
    }
}
