/*
 * Maps the storage types of dimension members to one-digit string codes and localized names. Every
 * lookup goes by code: getStorageTypeEnumByIndex finds the constant, isShare tests for the shared
 * type, and getRealStorageEnumIndexs lists the codes of the types whose members hold their own
 * data.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Storage type of a dimension member (member tree field storagetype).
 */
public enum StorageTypeEnum {

    LABEL("1", "标签", "StorageTypeEnum_0"),
    STORAGE("2", "存储", "StorageTypeEnum_1"),
    SHARE("3", "共享", "StorageTypeEnum_2"),
    UNSHARE("4", "不共享", "StorageTypeEnum_3"),
    DYNAMIC("5", "动态计算", "StorageTypeEnum_4");

    public final String index;

    private final String name;

    private final String resId;

    StorageTypeEnum(String index, String name, String resId) {
        this.index = index;
        this.name = name;
        this.resId = resId;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }

    public static StorageTypeEnum getStorageTypeEnumByIndex(String index) {
        for (StorageTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }

    public static boolean isShare(String index) {
        // The comparison starts from the constant's side, so a null index returns false instead of
        // throwing.
        return SHARE.index.equals(index);
    }

    /**
     * The storage types of members that hold their own data.
     */
    public static List<String> getRealStorageEnumIndexs() {
        // Returns ["2", "4"], storage and unshared. Arrays.asList makes a fixed-size list, so
        // adding or removing codes throws.
        return Arrays.asList(STORAGE.index, UNSHARE.index);
    }
}
