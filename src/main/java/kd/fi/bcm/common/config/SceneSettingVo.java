/*
 * A mutable bean: the no-argument constructor leaves every field at its default, and each field is
 * read and written only through its own getter and setter pair.
 */
package kd.fi.bcm.common.config;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of a scenario setting: scenario, type, setting text, who changed it and when, and its place.
 */
public class SceneSettingVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sceneNumber;

    private String type;

    private String setting;

    private Long userId;

    /**
     * The Date object passed to the setter is stored as is, not copied, so later changes to that
     * object show through getModifyTime.
     */
    private Date modifyTime;

    /**
     * seq is a primitive, so an unset row reports 0, while userId is a boxed Long and stays null
     * until it is set.
     */
    private int seq;

    private String entityScope;

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** The organisations the setting is limited to; null for all. */
    public String getEntityScope() {
        return entityScope;
    }

    public void setEntityScope(String entityScope) {
        this.entityScope = entityScope;
    }
}
