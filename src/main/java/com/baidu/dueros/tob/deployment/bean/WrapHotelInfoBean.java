/*
 * Holds one response envelope for a paged device listing: errno, errmsg and logId sit beside a
 * single Data object, which carries the paging numbers and a list of DeviceInfos rows. Data and
 * DeviceInfos are inner classes, not static, so each of their instances is tied to an enclosing
 * WrapHotelInfoBean. No member computes anything; every method stores or returns exactly one
 * field.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;
import java.util.List;

public class WrapHotelInfoBean implements Serializable {

    /**
     * 错误码
     */
    private int errno;
    /**
     * 错误文案
     */
    private String errmsg;
    /**
     * 对应日志id
     */
    private String logId;
    /**
     * 返回列表数据内容
     */
    private  Data data;

    public void setData(Data data) {
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public int getErrno() {
        return errno;
    }

    public String getLogId() {
        return logId;
    }


    /**
     * Paging block of the response: count, page, shopId and size are plain ints that read as 0
     * when never set, so an unset page cannot be told apart from page 0, while deviceInfos stays
     * null until setDeviceInfos is called.
     */
    public class Data {
        private int count;//返回量
        private List<DeviceInfos> deviceInfos;
        private int page;//页下标
        private int shopId;//店铺ID
        private int size;//页大小

        public void setCount(int count) {
            this.count = count;
        }

        public void setDeviceInfos(List<DeviceInfos> deviceInfos) {
            this.deviceInfos = deviceInfos;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setShopId(int shopId) {
            this.shopId = shopId;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getCount() {
            return count;
        }

        /**
         * Returns the stored list itself rather than a copy, so edits a caller makes to it show up
         * in this Data; it is null if no list was ever set.
         */
        public List<DeviceInfos> getDeviceInfos() {
            return deviceInfos;
        }

        public int getPage() {
            return page;
        }

        public int getShopId() {
            return shopId;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * One device row; all three fields are Strings that stay null until set, and no setter checks
     * or trims them.
     */
    public class DeviceInfos {
        private String cuid;//device cuid
        private String deviceId;//device id
        private String positionName;

        public String getCuid() {
            return cuid;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getPositionName() {
            return positionName;
        }

        public void setCuid(String cuid) {
            this.cuid = cuid;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setPositionName(String positionName) {
            this.positionName = positionName;
        }
    }


}
