package kd.fi.bcm.common;

import kd.bos.entity.AppMetadataCache;

/**
 * The applications of this product: app number and app id.
 */
public enum AppEnum {

    CM("cm");

    private final String appNum;

    AppEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }

    /**
     * The id of the app, from the host's app metadata.
     */
    public String getId() {
        return AppMetadataCache.getAppInfo(appNum).getId();
    }
}
