/*
 * Holds the settings of one column as plain mutable state. The short constructor sets only id,
 * number and name. The long one delegates to it, then fills the reference and input settings,
 * turning each null argument into a default. After construction, setters can change every setting
 * except id, number and name, which stay fixed. readOnly and seq are set only through their
 * setters.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A field (column) of an inner trade table: a field of its extends model, or the seller and buyer fields.
 */
public class IntrField implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * 0 until setSeq is called; neither constructor sets it.
     */
    private int seq;
    /** "F7" for a dimension member field, else the input kind. */
    private String showType;
    private String dataType;
    private boolean readOnly;
    private boolean required;
    private boolean unique;
    private boolean linkDim;
    private String extFieldRefType;
    private long extFieldRefId;
    /**
     * Starts empty rather than null; getEunmList hands out this list itself, and setEunmList
     * stores the given list without copying, so changes made through either reach this field.
     */
    private List<Object> eunmList = new ArrayList<>(4);

    /**
     * A field referring to a dimension ("dim") or an extended field ("ext") of the id; the settings left null
     * keep their defaults.
     */
    public IntrField(Long id, String number, String name, String extFieldRefType, Long extFieldRefId, String showType,
            String dataType, Boolean required, Boolean unique, Boolean linkDim) {
        // Delegation must come first, and it turns a null id into 0L before any other field is
        // set.
        this(id == null ? 0L : id, number, name);
        this.extFieldRefType = extFieldRefType;
        // Runs after the delegation, so a null extFieldRefId takes the already defaulted id: id 42
        // gives 42, and a null id gives 0.
        this.extFieldRefId = extFieldRefId == null ? this.id : extFieldRefId;
        this.showType = showType;
        this.dataType = dataType;
        // Boolean.TRUE.equals turns null as well as false into false, where unboxing a null
        // argument would throw.
        this.required = Boolean.TRUE.equals(required);
        this.unique = Boolean.TRUE.equals(unique);
        this.linkDim = Boolean.TRUE.equals(linkDim);
    }

    /**
     * Leaves showType, dataType and extFieldRefType null, extFieldRefId 0 and every flag false.
     */
    public IntrField(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isLinkDim() {
        return linkDim;
    }

    public void setLinkDim(boolean linkDim) {
        this.linkDim = linkDim;
    }

    public String getExtFieldRefType() {
        return extFieldRefType;
    }

    public void setExtFieldRefType(String extFieldRefType) {
        this.extFieldRefType = extFieldRefType;
    }

    public long getExtFieldRefId() {
        return extFieldRefId;
    }

    public void setExtFieldRefId(long extFieldRefId) {
        this.extFieldRefId = extFieldRefId;
    }

    /** The values an enumeration field may take. */
    public List<Object> getEunmList() {
        return eunmList;
    }

    public void setEunmList(List<Object> eunmList) {
        this.eunmList = eunmList;
    }
}
