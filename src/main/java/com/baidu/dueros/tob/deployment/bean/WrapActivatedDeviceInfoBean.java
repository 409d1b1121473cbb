/*
 * Response envelope for a page of activated devices. data is one Data object holding this page's
 * DeviceInfos list plus totalNum and curPageNum. Each DeviceInfos describes one device by cuid,
 * account, QR code URI, bot, room, shop and two status codes. Both nested classes are inner,
 * non-static classes, so their instances are created only through an enclosing
 * WrapActivatedDeviceInfoBean.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;
import java.util.List;

public class WrapActivatedDeviceInfoBean implements Serializable {

    private Data data;
    private String errmsg;
    private int errno;
    private String logId;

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

    public class Data implements Serializable {

        /**
         * Only the current page's entries are held here. totalNum and curPageNum are separate
         * numbers, and nothing in this class ties list.size() to them.
         */
        private List<DeviceInfos> list;
        private int totalNum;
        /**
         * curPageNum and totalNum read 0 when never set, which cannot be told apart from a real
         * value of 0.
         */
        private int curPageNum;

        public int getCurPageNum() {
            return curPageNum;
        }

        public List<DeviceInfos> getList() {
            return list;
        }

        public int getTotalNum() {
            return totalNum;
        }

        public void setCurPageNum(int curPageNum) {
            this.curPageNum = curPageNum;
        }

        public void setList(List<DeviceInfos> list) {
            this.list = list;
        }

        public void setTotalNum(int totalNum) {
            this.totalNum = totalNum;
        }
    }

    public class DeviceInfos implements Serializable {

        private String cuid;
        private int accountType;
        private String uname;
        private String qrcodeUri;
        private String botId;
        /**
         * retStatus and proStatus are raw int codes with no constants or checks here, so their
         * meanings come from whatever fills them. When unset, both read 0.
         */
        private int retStatus;
        private int proStatus;
        private String roomId;
        /**
         * shopId is an int, like VerificationData.shopId, not a Long as in HotelIntroBean.
         */
        private int shopId;

        public int getAccountType() {
            return accountType;
        }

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

        public String getUname() {
            return uname;
        }

        public void setAccountType(int accountType) {
            this.accountType = accountType;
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

        public void setUname(String uname) {
            this.uname = uname;
        }
    }
}
