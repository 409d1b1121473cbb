/*
 * Holds a product id and firmware version fixed when the object is built, plus a bin URL and a
 * speed that can be set later.
 */
package com.baidu.blemeshota.xbu;

public class OperatorParams {
    private String productId;
    private String firmwareVersion;
    private String binUrl;
    /**
     * Starts at -1 until setSpeed is called; binUrl likewise stays null until setBinUrl is called.
     */
    private int speed = -1;

    public OperatorParams(String productID, String version) {
        productId = productID;
        firmwareVersion = version;
    }

    public String getBinUrl() {
        return binUrl;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getProductId() {
        return productId;
    }

    public int getSpeed() {
        return speed;
    }

    public void setBinUrl(String binUrl) {
        this.binUrl = binUrl;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
