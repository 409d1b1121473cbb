/*
 * Holds the response envelope for an upload call, whose Data names a bot id, a room id and a shop
 * name. Each accessor stores or returns a single field, and the String fields of Data stay null
 * until set.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class WrapUploadBean implements Serializable {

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
     * 返回数据内容
     */
    private Data data;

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
     * Inner, non-static class, so each instance holds a reference to the WrapUploadBean it was
     * created from.
     */
    public class Data{
        private String botId;
        private String roomId;
        private String shopName;

        public String getBotId() {
            return botId;
        }

        public String getRoomId() {
            return roomId;
        }

        public String getShopName() {
            return shopName;
        }

        public void setBotId(String botId) {
            this.botId = botId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public void setShopName(String shopName) {
            this.shopName = shopName;
        }
    }




}
