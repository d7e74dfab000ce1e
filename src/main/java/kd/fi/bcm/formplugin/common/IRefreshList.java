package kd.fi.bcm.formplugin.common;

import kd.sdk.annotation.SdkDeprecated;

@FunctionalInterface
@SdkDeprecated
public interface IRefreshList {

    /**
     * The single abstract method lets a lambda or method reference implement this interface.
     */
    void refreshList();
}
