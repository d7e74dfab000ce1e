/*
 * Holds one CslScheme record's data for the Excel add-in as private fields with plain getters and
 * setters that store and return values unchecked: id, number, name, parent, level, long number,
 * modify time, description, node type and four flags. The primitive fields read 0 or false until
 * set, and the String and Date fields read null.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * DTO of the Excel add-in API.
 */
public class CslScheme {

    /**
     * A primitive long, so it reads 0 when unset, and parentId follows the same rule.
     */
    private long id;
    private String number;
    private String name;
    private long parentId;
    private boolean leaf;
    private int level;
    private Date modifyTime;
    private String description;
    private boolean effectiveStatus;
    private boolean legalOrgView;
    private boolean enable;
    private int nodeType;
    private String longNumber;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Each boolean getter here uses the get prefix, so under the JavaBeans rule the properties
     * keep their field names, such as leaf and enable.
     */
    public boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Hands out the stored Date itself, so a caller that changes it changes this scheme's value as
     * well.
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getEffectiveStatus() {
        return effectiveStatus;
    }

    public void setEffectiveStatus(boolean effectiveStatus) {
        this.effectiveStatus = effectiveStatus;
    }

    public boolean getLegalOrgView() {
        return legalOrgView;
    }

    public void setLegalOrgView(boolean legalOrgView) {
        this.legalOrgView = legalOrgView;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
