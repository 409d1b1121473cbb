/*
 * Holds the response envelope for a retry request whose Data gives a room id, a shop id and a
 * status code with its message. Both the envelope and Data implement Serializable. Accessors only
 * store or return fields.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class WrapRetryInfoBean implements Serializable {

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
     * Inner class, so a serialized Data also carries its enclosing WrapRetryInfoBean; both
     * implement Serializable.
     */
    public class Data implements Serializable{
        private String roomId;
        /**
         * shopId is a String here, unlike the int in WrapResultBean.Data, so comparing the two
         * needs a conversion, e.g. String.valueOf(12) equals "12".
         */
        private String shopId;
        /**
         * Defaults to 0 when unset, while showStatusMsg defaults to null.
         */
        private int showStatusCode;
        private String showStatusMsg;

        public String getRoomId() {
            return roomId;
        }

        public String getShopId() {
            return shopId;
        }

        public int getShowStatusCode() {
            return showStatusCode;
        }

        public String getShowStatusMsg() {
            return showStatusMsg;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public void setShopId(String shopId) {
            this.shopId = shopId;
        }

        public void setShowStatusCode(int showStatusCode) {
            this.showStatusCode = showStatusCode;
        }

        public void setShowStatusMsg(String showStatusMsg) {
            this.showStatusMsg = showStatusMsg;
        }
    }

}
