/*
 * Response envelope listing batches. Data wraps a single list of Taskinfo, and each Taskinfo
 * summarises one batch by batchId, shopId, task count, type and status. Every Taskinfo field is
 * boxed, so any of them may be null. Data and Taskinfo are inner classes created through an
 * enclosing instance.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;
import java.util.List;

public class WrapBatchResultListBean implements Serializable {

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

    public class Data {

        /**
         * Data has no fields besides this list, so a null or empty list is the only way the
         * payload can show that there are no batches.
         */
        private List<Taskinfo> list;

        public List<Taskinfo> getList() {
            return list;
        }

        public void setList(List<Taskinfo> list) {
            this.list = list;
        }
    }

    public class Taskinfo {

        private Long batchId;
        private Long shopId;
        /**
         * taskCnt is an Integer, the same type as HotelIntroBean.taskCnt, so the value can be
         * copied across directly.
         */
        private Integer taskCnt;
        private Integer type;
        private Integer status;

        public Long getBatchId() {
            return batchId;
        }

        public Long getShopId() {
            return shopId;
        }

        public Integer getStatus() {
            return status;
        }

        public Integer getTaskCnt() {
            return taskCnt;
        }

        public Integer getType() {
            return type;
        }

        public void setBatchId(Long batchId) {
            this.batchId = batchId;
        }

        public void setShopId(Long shopId) {
            this.shopId = shopId;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public void setTaskCnt(Integer taskCnt) {
            this.taskCnt = taskCnt;
        }

        public void setType(Integer type) {
            this.type = type;
        }
    }


}
