package kd.fi.bcm.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * A text with its resource id and resource group, resolved in the current language when read.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * The text in the current language; a bridge without a resource id carries text that is
     * shown as it is.
     */
    public String loadKDString() {
        if (resourceID == null) {
            return description;
        }
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    /**
     * The text in the current language as a locale string.
     */
    public LocaleString getLocaleString() {
        return new LocaleString(loadKDString());
    }

    public String getDescription() {
        return loadKDString();
    }

    @Override
    public String toString() {
        return loadKDString();
    }

    /**
     * The text as written, before translation.
     */
    public String getDescriptionText() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }
}
