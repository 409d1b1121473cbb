/*
 * Response envelope for one batch's detail. Data gives the batch's shopId, process, totalCnt and
 * status, plus a list of Taskinfo. Each Taskinfo describes one task with its ids, device cuid,
 * bot, room, status, try count and type. Data and Taskinfo are inner classes reached through an
 * enclosing instance.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;
import java.util.List;

public class WrapBatchDetailResultBean implements Serializable {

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

        private int shopId;
        /**
         * process and totalCnt are independent ints, and nothing here derives one from the other
         * or from list.size(). A consumer showing progress such as 3 of 10 must compute it from
         * these values itself.
         */
        private int process;
        private int totalCnt;
        private int status;
        /**
         * The list is null until set, so check it before iterating.
         */
        private List<Taskinfo> list;

        public List<Taskinfo> getList() {
            return list;
        }

        public int getProcess() {
            return process;
        }

        public int getShopId() {
            return shopId;
        }

        public int getStatus() {
            return status;
        }

        public int getTotalCnt() {
            return totalCnt;
        }

        public void setList(List<Taskinfo> list) {
            this.list = list;
        }

        public void setProcess(int process) {
            this.process = process;
        }

        public void setShopId(int shopId) {
            this.shopId = shopId;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setTotalCnt(int totalCnt) {
            this.totalCnt = totalCnt;
        }
    }

    /**
     * Shares its simple name with WrapBatchResultListBean.Taskinfo but has different fields. Code
     * that uses both must qualify them, e.g. WrapBatchDetailResultBean.Taskinfo.
     */
    public class Taskinfo {

        /**
         * shopId is a Long here while Data.shopId is an int. Comparing the two needs unboxing and
         * widening, and unboxing a null Long throws NullPointerException.
         */
        private Long shopId;
        private Integer status;
        private String cuid;
        private Long taskId;
        private Long batchId;
        private String botId;
        private String roomId;
        /**
         * trycnt and type are boxed Integers, so they are null when absent rather than 0.
         */
        private Integer trycnt;
        private Integer type;

        public Long getBatchId() {
            return batchId;
        }

        public String getBotId() {
            return botId;
        }

        public String getCuid() {
            return cuid;
        }

        public String getRoomId() {
            return roomId;
        }

        public Long getShopId() {
            return shopId;
        }

        public Integer getStatus() {
            return status;
        }

        public Long getTaskId() {
            return taskId;
        }

        public Integer getTrycnt() {
            return trycnt;
        }

        public Integer getType() {
            return type;
        }

        public void setBatchId(Long batchId) {
            this.batchId = batchId;
        }

        public void setBotId(String botId) {
            this.botId = botId;
        }

        public void setCuid(String cuid) {
            this.cuid = cuid;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public void setShopId(Long shopId) {
            this.shopId = shopId;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public void setTaskId(Long taskId) {
            this.taskId = taskId;
        }

        public void setTrycnt(Integer trycnt) {
            this.trycnt = trycnt;
        }

        public void setType(Integer type) {
            this.type = type;
        }
    }

}
