package com.baidu.dueros.libaccount.bean;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("MagicNumber")
public class CesBean {
    private int from = 1;
    // 业务线，开放平台渠道标识
    private static final String BUSINESS_FROM = "unicom";
    private String app_version;
    private String device_model;
    private String client_id = "xiaoduapp";
    // 业务域, 告警平台使用1.0.1
    private static final String SDK_VERSION = "1.0.1";
    private String sdk_version = "1.0.1";
    // 接入平台传回的日志id, 便于定位问题
    private String config_logid;
    private String device_brand;
    private String operation_system;
    private String operation_system_version;
    // 暂未使用到lbs,传空即可
    private String location_system = "";

    // 接入方的设备id
    private String device_id = "";

    // 事件信息集合
    private List<CesMainData> data;

    // 固定值, AB test参数目前暂无用到
    private int abtest = 0;
    // 固定值, 消息标识为真实数据
    private int real = 1;

    /**
     * Event payload of one CesMainData entry. error_type and description start null and change
     * only through their setters. Every other field keeps its default.
     */
    public static class CesContent {
        // 告警业务方标识
        private String business_from = "unicom";

        // 关于事件相关信息
        private String event_type = "unexpected";  // 事件类型
        private String event_flag = ""; // 非必须, 自定义信息
        private String event_page = ""; // 非必须, 跳转地址
        private String event_value = ""; // 非必须, 提示内容
        /**
         * Raw HashMap, so keys and values of any type are accepted.
         */
        private HashMap description; // 对象， key value形式的描述信息
        private String extension = "";  // 备注, 目前传空

        private String error_type;

        public void setErrorType(String error_type) {
            this.error_type = error_type;
        }

        public void setDescription(HashMap description) {
            this.description = description;
        }
    }

    /**
     * CesBean Inner Class
     */
    public static class CesMainData {
        /**
         * Only content has a setter. Type, log_type, la, lo, city, net_type and timestamp always
         * keep these defaults.
         */
        private int type = 5086;
        private int log_type = 0;
        private double la = 0;
        private double lo = 0;
        private String city = "";
        private String net_type = "";
        private CesContent content;
        private long timestamp = 0;

        public void setContent(CesContent content) {
            this.content = content;
        }
    }

    /**
     * device_model
     * e.g. STF-AL00
     *
     * @param device_model
     */
    public void setDeviceModel(String device_model) {
        this.device_model = device_model;
    }

    /**
     * Set Operation System
     * e.g. harmonyos
     *
     * @param operation_system
     */
    public void setOperationSystem(String operation_system) {
        this.operation_system = operation_system;
    }

    /**
     * Set Operation System Version
     * e.g. harmonyos-2.0.0
     *
     * @param operation_system_version
     */
    public void setOperationSystemVersion(String operation_system_version) {
        this.operation_system_version = operation_system_version;
    }

    /**
     * Set App Version
     * e.g. 1.0.0.300
     *
     * @param app_version
     */
    public void setAppVersion(String app_version) {
        this.app_version = app_version;
    }

    /**
     * Set Client ID
     * e.g. xiaoduapp
     *
     * @param client_id
     */
    public void setClientId(String client_id) {
        this.client_id = client_id;
    }

    /**
     * Set Config LogId
     *
     * @param configLogId - Cloud Config ID
     */
    public void setConfigLogid(String configLogId) {
        this.config_logid = configLogId;
    }

    /**
     * Set Device Brand
     * e.g. HUAWEI
     *
     * @param deviceBrand
     */
    public void setDeviceBrand(String deviceBrand) {
        this.device_brand = deviceBrand;
    }

    /**
     * e.g. CesMainData Object
     *
     * @param data
     */
    public void setData(List<CesMainData> data) {
        // data stays null until this is called. The list is stored as given, not copied.
        this.data = data;
    }
}
