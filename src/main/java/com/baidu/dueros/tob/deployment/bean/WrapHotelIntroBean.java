/*
 * Holds a response envelope whose payload is a list of shop entries rather than one object: errno,
 * errmsg and logId sit beside List<Data>, each Data describing one shop by id, name, logo, a
 * numeric state with its display name, and a clientId. Every method only stores or returns a
 * field.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;
import java.util.List;

public class WrapHotelIntroBean implements Serializable {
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
    private List<Data> data;


    public List<Data> getData() {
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

    public void setData(List<Data> data) {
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

    /**
     * Inner, non-static class: creating one needs an enclosing WrapHotelIntroBean instance, as in
     * outer.new Data().
     */
    public class Data{

        private String clientId;
        /**
         * shopId is a boxed Long, so it is null when unset, unlike the int shopId in
         * WrapHotelInfoBean.Data; unboxing it to long without a check throws NullPointerException.
         */
        private Long shopId;
        private String shopLogo;
        private String shopName;
        /**
         * state is kept as an int with stateName as separate text; nothing here links the two, so
         * setting one leaves the other unchanged.
         */
        private int state;
        private String stateName;

        public String getClientId() {
            return clientId;
        }

        public Long getShopId() {
            return shopId;
        }

        public String getShopLogo() {
            return shopLogo;
        }

        public String getShopName() {
            return shopName;
        }

        public int getState() {
            return state;
        }

        public String getStateName() {
            return stateName;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setShopId(Long shopId) {
            this.shopId = shopId;
        }

        public void setShopLogo(String shopLogo) {
            this.shopLogo = shopLogo;
        }

        public void setShopName(String shopName) {
            this.shopName = shopName;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setStateName(String stateName) {
            this.stateName = stateName;
        }
    }




}
