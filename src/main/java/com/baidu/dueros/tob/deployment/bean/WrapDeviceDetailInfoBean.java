/*
 * Response envelope for one device's detail. Data holds the device's cuid, shopId, accountName, an
 * sn string and a list of CheckSkillDto entries, each giving a bot id, bot name and status.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;
import java.util.List;

public class WrapDeviceDetailInfoBean implements Serializable {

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

        private String sn;
        private Long shopId;
        private String cuid;
        private String accountName;
        /**
         * Despite its name, this list holds CheckSkillDto objects, not id strings, so reading the
         * ids means calling getBotId() on each entry.
         */
        private List<CheckSkillDto> skillIds;

        public String getAccountName() {
            return accountName;
        }

        public String getCuid() {
            return cuid;
        }

        public Long getShopId() {
            return shopId;
        }

        public List<CheckSkillDto> getSkillIds() {
            return skillIds;
        }

        public String getSn() {
            return sn;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public void setCuid(String cuid) {
            this.cuid = cuid;
        }

        public void setShopId(Long shopId) {
            this.shopId = shopId;
        }

        public void setSkillIds(List<CheckSkillDto> skillIds) {
            this.skillIds = skillIds;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }
    }


    public class CheckSkillDto {

        /**
         * status : 0：  连接超时
         *          1：  待确认
         *          2：  失败
         *          3：  已确认
         * botName : 原始的botName（批量模板上传时获取）
         * botId : 批量或凭证中获取的botId
         */

        private String status;
        /**
         * botId and botName start as empty strings, so reading them yields null only if a setter
         * stored null. status has no default and reads null until set.
         */
        private String botId = "";
        private String botName = "";

        public String getBotId() {
            return botId;
        }

        public String getBotName() {
            return botName;
        }

        /**
         * status is a String, so the codes listed above compare as text, e.g.
         * "3".equals(getStatus()), not by numeric comparison.
         */
        public String getStatus() {
            return status;
        }

        public void setBotId(String botId) {
            this.botId = botId;
        }

        public void setBotName(String botName) {
            this.botName = botName;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
