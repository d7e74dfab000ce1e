/*
 * Holds one sheet mapping: a sheet name, a form template's number, name and catalog fields, and a
 * version number. It builds the display text for the template and tests search text against it.
 * getText and searchText both choose fields by a DisplayTypeEnum, and a null or any other value is
 * handled the same as name.
 */
package kd.fi.bcm.formplugin.regularreport.cell.dto;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.formplugin.regularreport.cell.enums.DisplayTypeEnum;

/**
 * @description: Bcm表单页映射dto
 */
public class BcmSheetMappingDTO {

    /**
     * 主键
     */
    private Long sheetMappingId;
    /**
     * 页签名称
     */
    private String sheetName;
    /**
     * 表单模板编号
     */
    private String tempNumber;
    /**
     * 表单模板名称
     */
    private String tempName;
    /**
     * 表单模板-目录主键
     */
    private Long tempCatalogId;
    /**
     * 表单模板-目录编码
     */
    private String tempCatalogNumber;
    /**
     * 表单模板-目录长编码
     */
    private String tempCatalogLongNumber;
    /**
     * 表单模板-目录名称
     */
    private String tempCatalogName;
    /**
     * 版本号
     */
    private String versionNumber;

    public Long getSheetMappingId() {
        return sheetMappingId;
    }

    public void setSheetMappingId(Long sheetMappingId) {
        this.sheetMappingId = sheetMappingId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getTempNumber() {
        return tempNumber;
    }

    public void setTempNumber(String tempNumber) {
        this.tempNumber = tempNumber;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public Long getTempCatalogId() {
        return tempCatalogId;
    }

    public void setTempCatalogId(Long tempCatalogId) {
        this.tempCatalogId = tempCatalogId;
    }

    public String getTempCatalogNumber() {
        return tempCatalogNumber;
    }

    public void setTempCatalogNumber(String tempCatalogNumber) {
        this.tempCatalogNumber = tempCatalogNumber;
    }

    public String getTempCatalogLongNumber() {
        return tempCatalogLongNumber;
    }

    public void setTempCatalogLongNumber(String tempCatalogLongNumber) {
        this.tempCatalogLongNumber = tempCatalogLongNumber;
    }

    public String getTempCatalogName() {
        return tempCatalogName;
    }

    public void setTempCatalogName(String tempCatalogName) {
        this.tempCatalogName = tempCatalogName;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    /**
     * The count is looked up by tempNumber in the map, and a null map counts as zero. When the map
     * is non-null it is expected to hold an entry for this template's number, because the value is
     * unboxed. A count above one means several mappings share the number, so the version is
     * appended to tell them apart. Example: number_name, tempNumber "T01", tempName "Balance",
     * count 2, version "V2" gives "T01  Balance_V2".
     */
    public String getText(DisplayTypeEnum displayTypeEnum, Map<String, Long> tempNumCountMap) {
        long count = tempNumCountMap == null ? 0L : tempNumCountMap.get(tempNumber).longValue();
        String text;
        if (DisplayTypeEnum.number == displayTypeEnum) {
            text = tempNumber;
        } else if (DisplayTypeEnum.name == displayTypeEnum) {
            text = tempName;
        } else if (DisplayTypeEnum.number_name == displayTypeEnum) {
            // Number and name are joined by two spaces.
            text = tempNumber + "  " + tempName;
        } else{
            text = tempName;
        }
        // A count of 0 or 1 leaves the text unchanged, so a template with a unique number shows no
        // version suffix.
        text = count > 1L ? (text + "_" + versionNumber) : text;
        return text;
    }

    /**
     * The match is a case-insensitive substring test, because both sides are lower-cased first.
     * number_name matches if either the number or the name contains the text. An empty search text
     * matches any non-null field, since every string contains the empty string.
     */
    public boolean searchText(DisplayTypeEnum displayTypeEnum, String searchText) {
        boolean contains;
        String lowerCaseSearchText = StringUtils.lowerCase(searchText);
        String lowerCaseTempNumber = StringUtils.lowerCase(tempNumber);
        String lowerCaseTempName = StringUtils.lowerCase(tempName);
        if (DisplayTypeEnum.number == displayTypeEnum) {
            contains = lowerCaseTempNumber.contains(lowerCaseSearchText);
        } else if (DisplayTypeEnum.name == displayTypeEnum) {
            contains = lowerCaseTempName.contains(lowerCaseSearchText);
        } else if (DisplayTypeEnum.number_name == displayTypeEnum) {
            contains = lowerCaseTempNumber.contains(lowerCaseSearchText) || lowerCaseTempName.contains(lowerCaseSearchText);
        } else{
            contains = lowerCaseTempName.contains(lowerCaseSearchText);
        }
        return contains;
    }

}
