/*
 * Holds the four strings of a QR-code activation answer. Each field is public and also has a
 * getter and setter, so both routes change the same value. All four are null until assigned.
 */
package com.baidu.dueros.tob.deployment.bean;

public class QrCodeAccountBean {

    /**
     * imageUrl : 图像地址url
     * contentUrl : 页面地址url
     * channelId :  激活通道唯一标识id
     * prompt : 提示语
     */

    public String imageUrl;
    public String contentUrl;
    public String channelId;
    public String prompt;

    public String getChannelId() {
        return channelId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
}
