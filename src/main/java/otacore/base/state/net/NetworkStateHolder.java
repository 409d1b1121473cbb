package otacore.base.state.net;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class NetworkStateHolder {
    /** -1 none, 1 Wi-Fi or Ethernet, 0 another connection (NetworkChangeReceiver). */
    public static final AtomicInteger networkState = new AtomicInteger(-1);
    public static Context context;
}
