/*
 * Holds one integration data source for listing in the Excel add-in. It carries its identity (id,
 * name, number), a synStatus and a type code, its catalog and table names, a cusName and remark,
 * an isObjectId, the creator and modifier names with their dates, and a status code.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * An integration data source (bcm_isdatasource) as the Excel add-in lists it.
 */
public class IsDataSource {

    private Long id;

    private String name;

    private String number;

    /**
     * synStatus and status are separate int codes that read as 0 when unset, so a reader cannot
     * tell an unset value from a code of 0.
     */
    private int synStatus;

    private int type;

    private String catalogName;

    private String tableName;

    private String cusName;

    private String remark;

    /**
     * A boxed Long like id, so it stays null when unset, unlike the int codes.
     */
    private Long isObjectId;

    private String createName;

    /**
     * The create and modify dates are kept as strings, not Date values, so their format is
     * whatever the caller wrote. Nothing here parses or checks them, and comparing them orders
     * them as text.
     */
    private String createDate;

    private String modifyName;

    private String modifyDate;

    private int status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSynStatus() {
        return synStatus;
    }

    public void setSynStatus(int synStatus) {
        this.synStatus = synStatus;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getCusName() {
        return cusName;
    }

    public void setCusName(String cusName) {
        this.cusName = cusName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getIsObjectId() {
        return isObjectId;
    }

    public void setIsObjectId(Long isObjectId) {
        this.isObjectId = isObjectId;
    }

    public String getCreateName() {
        return createName;
    }

    public void setCreateName(String createName) {
        this.createName = createName;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getModifyName() {
        return modifyName;
    }

    public void setModifyName(String modifyName) {
        this.modifyName = modifyName;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
