package app.env;

public class EnvironmentConfig {
    /** Checks go to SdkConfig.securePrefix (https) when true, else to plainPrefix. */
    public static boolean useSecure = true;
}
