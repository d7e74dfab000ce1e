/*
 * Serializable holder of one toolbar function button, filled through setters and read through
 * getters. The children list holds the nested buttons of a group, so a tree of these objects
 * mirrors the toolbar's grouping. The name is kept as whatever object was set and is only turned
 * into a LocaleString when it is read.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A function button of the report workbench toolbar (a bcm_report_funcbutton row) with its child
 * buttons when it is a group.
 */
public class FuncButtonDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String key;

    /** the stored multi-language name */
    private Object name;

    private String img;

    private boolean group;

    private boolean showBorder;

    private boolean system;

    private boolean enable;

    private int seq;

    private String permForm;

    private String permItem;

    /**
     * Starts as an empty list, so getChildren returns null only after setChildren was given null.
     * Both accessors hand over this same list, with no copy.
     */
    private List<FuncButtonDto> children = new ArrayList<>(0);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The name as the toolbar shows it.
     */
    public LocaleString getName() {
        // A null name comes back as null and a LocaleString as the same object. Anything else,
        // such as a plain String, is wrapped by its toString into a new LocaleString on every
        // call, so changes to that returned object are not kept.
        if (name == null || name instanceof LocaleString) {
            return (LocaleString) name;
        }
        return new LocaleString(name.toString());
    }

    /**
     * Unlike getName, this gives back the name exactly as it was set, with no wrapping.
     */
    public Object getNameRaw() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public boolean isGroup() {
        return group;
    }

    /**
     * Takes a Boolean so that a null from a stored row reads as false; only Boolean.TRUE makes the
     * button a group, and setShowBorder works the same way.
     */
    public void setGroup(Boolean group) {
        this.group = Boolean.TRUE.equals(group);
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(Boolean showBorder) {
        this.showBorder = Boolean.TRUE.equals(showBorder);
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getPermForm() {
        return permForm;
    }

    public void setPermForm(String permForm) {
        this.permForm = permForm;
    }

    public String getPermItem() {
        return permItem;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }

    public List<FuncButtonDto> getChildren() {
        return children;
    }

    public void setChildren(List<FuncButtonDto> children) {
        this.children = children;
    }
}
