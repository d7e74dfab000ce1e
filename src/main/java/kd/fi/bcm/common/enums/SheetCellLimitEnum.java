/*
 * Names the three modules whose sheets have a cell limit. Each module has a lowercase number, a
 * name and a limit description. Both texts are loaded from the fi-bcm-common resources on each
 * call, so what the getters return follows the current language.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Modules whose sheets have a cell limit.
 */
public enum SheetCellLimitEnum {

    REPORT("report", "报表", "SheetCellLimitEnum_0", "报表单元格上限", "SheetCellLimitEnum_0"),
    WORKPAPER("workpaper", "底稿", "SheetCellLimitEnum_1", "底稿单元格上限", "SheetCellLimitEnum_1"),
    ANALY("analy", "分析报告", "SheetCellLimitEnum_2", "分析报告单元格上限", "SheetCellLimitEnum_2");

    private final String number;

    private final String name;

    private final String nameResId;

    private final String description;

    private final String descriptionResId;

    SheetCellLimitEnum(String number, String name, String nameResId, String description, String descriptionResId) {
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
     * Loads the limit description the same way getName loads the module name, with the Chinese
     * literal passed as the default text.
     */
    public String getdescription() {
        return ResManager.loadKDString(description, descriptionResId, "fi-bcm-common");
    }
}
