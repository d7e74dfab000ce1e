/*
 * Names each item a report reset may delete by its number, with a display name and a description,
 * both looked up through ResManager in fi-bcm-common when asked. CHKRECORD, numbered "chkrecord",
 * is the only item.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * What is deleted with a report when it is reset (isDeleteRecordWithReset).
 */
public enum DeleteReportSetEnum {

    CHKRECORD("chkrecord", "勾稽记录", "DeleteReportSetEnum_0", "重置报表时删除勾稽记录", "DeleteReportSetEnum_0");

    private final String number;

    private final String name;

    private final String nameResId;

    private final String description;

    private final String descriptionResId;

    DeleteReportSetEnum(String number, String name, String nameResId, String description, String descriptionResId) {
        this.number = number;
        this.name = name;
        this.nameResId = nameResId;
        this.description = description;
        this.descriptionResId = descriptionResId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    /**
     * The description is looked up on each call rather than cached.
     */
    public String getdescription() {
        return ResManager.loadKDString(description, descriptionResId, "fi-bcm-common");
    }
}
