/*
 * Tip texts shared by screens, each loaded by ResManager at every call under its own key, so it
 * follows the current language; the getters share no state.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Tip texts shared by many screens.
 */
public class MessageConstant {

    /**
     * The resource group all five keys are read from.
     */
    private static final String SYSTEM_TYPE = "fi-bcm-common";

    private MessageConstant() {
    }

    public static String getMEMBER_NOINPUT() {
        return ResManager.loadKDString("请输入成员编码或名称。", "MessageConstant_0", SYSTEM_TYPE);
    }

    public static String getMODEL_NOTEXISTS() {
        return ResManager.loadKDString("体系不存在，请先新增体系。", "MessageConstant_1", SYSTEM_TYPE);
    }

    public static String getNO_DATA() {
        return ResManager.loadKDString("没有找到匹配的数据。", "MessageConstant_2", SYSTEM_TYPE);
    }

    public static String getSELECT_FIRST() {
        return ResManager.loadKDString("已经是第一个了。", "MessageConstant_3", SYSTEM_TYPE);
    }

    public static String getSELECT_LAST() {
        return ResManager.loadKDString("已经是最后一个了。", "MessageConstant_4", SYSTEM_TYPE);
    }
}
