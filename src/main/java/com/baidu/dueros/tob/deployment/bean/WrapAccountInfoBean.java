/*
 * Response envelope whose data is a list of per-account results. Each Data entry reports an
 * account, a cuid, a success flag, a fail reason, a position name and a password. The list may be
 * null or empty, and then there are no entries to read.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;
import java.util.List;

public class WrapAccountInfoBean implements Serializable {

    private List<Data> data;

    private String errmsg;

    private int errno;

    private String logId;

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
     * Data is an inner, non-static class, so constructing one needs an enclosing
     * WrapAccountInfoBean instance, as in outer.new Data().
     */
    public class Data  implements Serializable{
        private String account;
        private String cuid;
        /**
         * isSuccess() and setSuccess() make the bean property name "success". The field defaults
         * to false, so an entry that never had the flag set reads false.
         */
        private boolean isSuccess;
        private String failReason;
        private String positionName;
        private String password;

        public String getAccount() {
            return account;
        }

        public String getCuid() {
            return cuid;
        }

        public String getFailReason() {
            return failReason;
        }

        public String getPassword() {
            return password;
        }

        public String getPositionName() {
            return positionName;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public void setCuid(String cuid) {
            this.cuid = cuid;
        }

        public void setFailReason(String failReason) {
            this.failReason = failReason;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setPositionName(String positionName) {
            this.positionName = positionName;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }
    }
}
