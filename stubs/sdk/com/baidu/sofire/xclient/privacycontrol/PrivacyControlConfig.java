// Stand-in for the privacy SDK's PrivacyControlConfig (com.baidu.sofire, a privacy-compliance service that can't be had here).
package com.baidu.sofire.xclient.privacycontrol;

public class PrivacyControlConfig {
    public final boolean cacheSwitch;
    public final boolean isDebugModel;

    private PrivacyControlConfig(Builder builder) {
        cacheSwitch = builder.cacheSwitch;
        isDebugModel = builder.isDebugModel;
    }

    public static class Builder {
        public boolean cacheSwitch = true;
        public boolean isDebugModel;

        public PrivacyControlConfig build() {
            return new PrivacyControlConfig(this);
        }
    }
}
