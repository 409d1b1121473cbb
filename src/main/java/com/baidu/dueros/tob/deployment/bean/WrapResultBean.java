/*
 * Holds the response envelope whose Data describes one device's authorization outcome: ids for the
 * bot, device cuid, room and shop, a qrcodeUri, three integer status fields, a display message and
 * a uname. Both the envelope and Data implement Serializable. Accessors only store or return
 * fields, and the int fields read as 0 until set.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class WrapResultBean implements Serializable {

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
     * Because Data is an inner class, serializing it also writes the enclosing WrapResultBean
     * through its hidden outer reference; both classes implement Serializable, so that succeeds.
     */
    public class Data implements Serializable{
        private String botId;
        private String cuid;
        /**
         * proStatus, retStatus and showStatusCode are independent ints that default to 0; nothing
         * in this class maps them to meanings, so a 0 read here may simply mean the value was
         * never set.
         */
        private int proStatus;
        private String qrcodeUri;
        private int retStatus;
        private String roomId;
        /**
         * shopId is an int here, while WrapRetryInfoBean.Data keeps shopId as a String and
         * WrapHotelIntroBean.Data as a Long, so moving a value between them needs a conversion.
         */
        private int shopId;
        private int showStatusCode;
        /**
         * Paired with showStatusCode for display, but the two are set by separate calls and are
         * never checked against each other.
         */
        private String showStatusMsg;
        private String uname;

        public String getBotId() {
            return botId;
        }

        public String getCuid() {
            return cuid;
        }

        public int getProStatus() {
            return proStatus;
        }

        public String getQrcodeUri() {
            return qrcodeUri;
        }

        public int getRetStatus() {
            return retStatus;
        }

        public String getRoomId() {
            return roomId;
        }

        public int getShopId() {
            return shopId;
        }

        public int getShowStatusCode() {
            return showStatusCode;
        }

        public String getShowStatusMsg() {
            return showStatusMsg;
        }

        public String getUname() {
            return uname;
        }

        public void setBotId(String botId) {
            this.botId = botId;
        }

        public void setCuid(String cuid) {
            this.cuid = cuid;
        }

        public void setProStatus(int proStatus) {
            this.proStatus = proStatus;
        }

        public void setQrcodeUri(String qrcodeUri) {
            this.qrcodeUri = qrcodeUri;
        }

        public void setRetStatus(int retStatus) {
            this.retStatus = retStatus;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public void setShopId(int shopId) {
            this.shopId = shopId;
        }

        public void setShowStatusCode(int showStatusCode) {
            this.showStatusCode = showStatusCode;
        }

        public void setShowStatusMsg(String showStatusMsg) {
            this.showStatusMsg = showStatusMsg;
        }

        public void setUname(String uname) {
            this.uname = uname;
        }
    }
}
