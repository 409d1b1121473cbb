// Stand-in for the sign-in SDK's SapiConfiguration (com.baidu.sapi2, a sign-in service not rebuilt here): keeps the
// product line's tpl; the other options are accepted and have no effect here.
package com.baidu.sapi2;

import android.content.Context;

import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.Language;
import com.baidu.sapi2.utils.enums.Switch;

public class SapiConfiguration {
    public final Context context;
    public final String tpl;

    private SapiConfiguration(Builder builder) {
        context = builder.context;
        tpl = builder.tpl;
    }

    public static class SmsLoginConfig {
        public SmsLoginConfig(Switch a, Switch b, Switch c, Switch d, Switch e) {
        }
    }

    public static class Builder {
        private final Context context;
        private String tpl;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setProductLineInfo(String tpl, String appId, String appSignKey) {
            this.tpl = tpl;
            return this;
        }

        public Builder setRuntimeEnvironment(Domain domain) {
            return this;
        }

        public Builder smsLoginConfig(SmsLoginConfig config) {
            return this;
        }

        public Builder sofireSdkConfig(String appKey, String secKey, int hostId) {
            return this;
        }

        public Builder customActionBar(boolean custom) {
            return this;
        }

        public Builder enableShare(boolean enable) {
            return this;
        }

        public Builder setSupportFaceLogin(boolean support) {
            return this;
        }

        public Builder setLanguage(Language language) {
            return this;
        }

        public SapiConfiguration build() {
            return new SapiConfiguration(this);
        }
    }
}
