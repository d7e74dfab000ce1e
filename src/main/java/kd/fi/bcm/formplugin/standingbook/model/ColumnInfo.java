package kd.fi.bcm.formplugin.standingbook.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A column of the standing-book editor: the field it shows (sign, name, data type, whether it is part of
 * the unique key and must be filled), the entity its values are checked against with the dimension they
 * belong to, the items of an enumerated field (id, value per item), and the members a linked field may
 * take.
 */
public class ColumnInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sign;
    private final String name;
    private final boolean uniqueCheck;
    private final boolean necessary;
    private final String fieldType;
    private String dbEntity;
    private String dimNumber;
    private List<List<Object>> enumValues = new ArrayList<>(0);
    private boolean link;
    private List<Long> linkMemberIds = new ArrayList<>(0);

    public ColumnInfo(String sign, String name, boolean uniqueCheck, boolean necessary, String fieldType) {
        this.sign = sign;
        this.name = name;
        this.uniqueCheck = uniqueCheck;
        this.necessary = necessary;
        this.fieldType = fieldType;
    }

    public String getSign() {
        return sign;
    }

    public String getName() {
        return name;
    }

    public boolean isUniqueCheck() {
        return uniqueCheck;
    }

    public boolean isNecessary() {
        return necessary;
    }

    /** The extended field's data type; "-1" for a dimension column. */
    public String getFieldType() {
        return fieldType;
    }

    public String getDbEntity() {
        return dbEntity;
    }

    public void setDbEntity(String dbEntity) {
        this.dbEntity = dbEntity;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<List<Object>> getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(List<List<Object>> enumValues) {
        this.enumValues = enumValues;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public List<Long> getLinkMemberIds() {
        return linkMemberIds;
    }

    public void setLinkMemberIds(List<Long> linkMemberIds) {
        this.linkMemberIds = linkMemberIds;
    }
}
