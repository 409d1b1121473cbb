/*
 * Holds the response envelope for a batch authorization request: errno, errmsg and logId plus a
 * Data giving the batch id, the shop id and the total task count. Accessors only store or return
 * fields.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class WrapRetryBatchAuthBean implements Serializable {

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
//shopId：创建的店铺ID
    //batchId：批量构建任务Id
    //taskTotalCnt：总任务数
    public class Data{
        /**
         * batchId and shopId are boxed Longs, so either is null until set and unboxing it then
         * throws NullPointerException.
         */
        private Long batchId;
        private Long shopId;
        /**
         * taskTotalCnt is a String although it names a count, so numeric use needs parsing:
         * Integer.parseInt("12") gives 12, while null or non-digit text throws
         * NumberFormatException.
         */
        private String taskTotalCnt;

        public Long getBatchId() {
            return batchId;
        }

        public Long getShopId() {
            return shopId;
        }

        public String getTaskTotalCnt() {
            return taskTotalCnt;
        }

        public void setBatchId(Long batchId) {
            this.batchId = batchId;
        }

        public void setShopId(Long shopId) {
            this.shopId = shopId;
        }

        public void setTaskTotalCnt(String taskTotalCnt) {
            this.taskTotalCnt = taskTotalCnt;
        }
    }
}
