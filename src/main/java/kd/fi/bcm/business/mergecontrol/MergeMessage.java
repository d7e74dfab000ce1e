/*
 * Holds the consolidation control screen's message texts, each with a resource id, and returns
 * them localised through ResManager under the fi-bcm-business resource set.
 */
package kd.fi.bcm.business.mergecontrol;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the consolidation control screen.
 */
public enum MergeMessage {

    TIP_SCHEMA("当前组织使用合并方案“%s”。", "MergeMessage_0");

    private final String text;
    private final String resId;

    MergeMessage(String text, String resId) {
        this.text = text;
        this.resId = resId;
    }

    /**
     * Returns the text with its %s still unfilled.
     */
    public String getText() {
        return ResManager.loadKDString(text, resId, "fi-bcm-business", new Object[0]);
    }
}
