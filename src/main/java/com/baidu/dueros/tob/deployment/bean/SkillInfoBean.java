/*
 * Represents one selectable skill entry with an id, a name, a selection flag and a status flag.
 * Both flags start out false.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class SkillInfoBean implements Serializable{
    private String skillId;
    private String skillName;
    private boolean isSelected;
    private boolean status;

    /**
     * Takes the name first and the id second, the reverse of the field order, so swapping the
     * arguments silently stores the id as the name.
     */
    public SkillInfoBean(String skillName, String skillId){
        this.skillName = skillName;
        this.skillId = skillId;

        isSelected = false;
    }

    public String getSkillId() {
        return skillId;
    }

    public String getSkillName() {
        return skillName;
    }

    /**
     * The getter isSelected and setter setSelected make the bean property name "selected", not
     * "isSelected".
     */
    public boolean isSelected() {
        return isSelected;
    }

    public boolean isStatus() {
        return status;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setSkillId(String skillId) {
        this.skillId = skillId;
    }

    public void setSkillName(String skillName) {
        this.skillName = skillName;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
