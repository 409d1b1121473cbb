/*
 * Models a response about a device binding: errno, errmsg and logId at the top level, plus a
 * nested Data object with the binding's ids, statuses and timestamps. Both levels are
 * Serializable, and every nested field is a String, so statuses and times are kept as raw text.
 * toString appends data through Data's own toString, which gives one line for the whole response,
 * or data=null when nothing was set.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class DeviceInfoBean implements Serializable {
    private int errno;
    private String errmsg;
    private String logId;
    private Data data;

    public Data getData() {
        return data;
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

    public void setData(Data data) {
        this.data = data;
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

    @Override
    public String toString() {
        // data is appended unquoted so that Data's own text nests inside this one. A null data
        // prints as data=null.
        return "DeviceInfoBean{" +
                "errno=" + errno +
                ", errmsg='" + errmsg + '\'' +
                ", logId='" + logId + '\'' +
                ", data=" + data +
                '}';
    }

    /**
     * Data is an inner class rather than a static nested one, so each instance holds a reference
     * to an enclosing DeviceInfoBean. Creating one by hand needs an outer instance, as in
     * outer.new Data(), and serializing a Data also writes out that outer object.
     */
    public class Data implements Serializable {
        private String bindId;
        private String uid;
        private String cuid;
        private String clientId;
        /**
         * bindStatus, syncBindStatus and syncResetStatus are kept as independent strings. No
         * method here ties one to another or checks their values.
         */
        private String bindStatus;
        private String syncBindStatus;
        private String syncResetStatus;
        private String createTime;
        private String updateTime;

        public String getBindId() {
            return bindId;
        }

        public String getBindStatus() {
            return bindStatus;
        }

        public String getClientId() {
            return clientId;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getCuid() {
            return cuid;
        }

        public String getSyncBindStatus() {
            return syncBindStatus;
        }

        public String getSyncResetStatus() {
            return syncResetStatus;
        }

        public String getUid() {
            return uid;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public void setBindId(String bindId) {
            this.bindId = bindId;
        }

        public void setBindStatus(String bindStatus) {
            this.bindStatus = bindStatus;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setCuid(String cuid) {
            this.cuid = cuid;
        }

        public void setSyncBindStatus(String syncBindStatus) {
            this.syncBindStatus = syncBindStatus;
        }

        public void setSyncResetStatus(String syncResetStatus) {
            this.syncResetStatus = syncResetStatus;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        @Override
        public String toString() {
            // Each field is wrapped in single quotes by string concatenation. A null field
            // therefore prints as 'null', the same as the text null would, while an empty string
            // prints as ''.
            return "Data{" +
                    "bindId='" + bindId + '\'' +
                    ", uid='" + uid + '\'' +
                    ", cuid='" + cuid + '\'' +
                    ", clientId='" + clientId + '\'' +
                    ", bindStatus='" + bindStatus + '\'' +
                    ", syncBindStatus='" + syncBindStatus + '\'' +
                    ", syncResetStatus='" + syncResetStatus + '\'' +
                    ", createTime='" + createTime + '\'' +
                    ", updateTime='" + updateTime + '\'' +
                    '}';
        }
    }
}
