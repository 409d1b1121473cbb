package com.baidu.dueros.tob.deployment.bean;

/**
 * A device type to deploy: its name, whether it is picked, and its type (0 with a screen, 1 screenless).
 */
public class DeviceTypeBean {
    private final String name;
    private boolean select;
    private final int type;

    public DeviceTypeBean(String name, boolean select, int type) {
        this.name = name;
        this.select = select;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public int getType() {
        return type;
    }
}
