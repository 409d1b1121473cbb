/*
 * Response envelope returned by a re-upload, with errno, errmsg and logId. Its Data carries the
 * shop id, the batchId, a total task count and a size. Data is an inner class, so it is created
 * through an enclosing instance.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

/**
 * 重新上传返回的结果
 */
public class WrapBatchAuthUploadResultBean implements Serializable {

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

        private int shopId;
        private int taskTotalCnt;
        /**
         * batchId is the only boxed field in Data, so it is the one value that can be null. The
         * three int fields read 0 when unset.
         */
        private Long batchId;
        private int size;

        public Long getBatchId() {
            return batchId;
        }

        public int getShopId() {
            return shopId;
        }

        public int getSize() {
            return size;
        }

        public int getTaskTotalCnt() {
            return taskTotalCnt;
        }

        public void setBatchId(Long batchId) {
            this.batchId = batchId;
        }

        public void setShopId(int shopId) {
            this.shopId = shopId;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public void setTaskTotalCnt(int taskTotalCnt) {
            this.taskTotalCnt = taskTotalCnt;
        }
    }

}
