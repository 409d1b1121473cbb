/*
 * Holds the response envelope whose payload is a list of skill entries, each Data giving a botId
 * and a botName. errno, errmsg and logId follow the same layout as the other response beans in
 * this package, and every accessor only stores or returns a field.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;
import java.util.List;

public class WrapSkillInfoBean implements Serializable {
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


    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this bean; it is
     * null until setData is called.
     */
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
     * Non-static inner class; a new entry needs an enclosing bean, as in bean.new Data().
     */
    public class Data{

        private String botId;
        private String botName;

        public String getBotId() {
            return botId;
        }

        public String getBotName() {
            return botName;
        }

        public void setBotId(String botId) {
            this.botId = botId;
        }

        public void setBotName(String botName) {
            this.botName = botName;
        }
    }




}
