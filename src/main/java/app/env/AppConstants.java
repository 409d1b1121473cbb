package app.env;

import android.content.Context;

public class AppConstants {
    /** The application context, set by OtaSdkInitializer. */
    public static Context context;
    /** The system version reported for the system package while no product is registered. */
    public static String systemVersion = "";
}
