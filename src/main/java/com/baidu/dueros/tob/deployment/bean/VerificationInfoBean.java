/*
 * Response envelope carrying a VerificationDataBean, whose public fields hold the shop's account
 * counts, paging values and bizAccountDtoList, alongside errno, errmsg and logId. The primitive
 * errno reads 0 when absent.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class VerificationInfoBean implements Serializable{

    private VerificationDataBean data;
    private String errmsg;
    private int errno;
    private String logId;

    public VerificationDataBean getData() {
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

    public void setData(VerificationDataBean data) {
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


}
