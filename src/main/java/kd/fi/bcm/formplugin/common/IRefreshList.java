package kd.fi.bcm.formplugin.common;

import kd.sdk.annotation.SdkDeprecated;

@FunctionalInterface
@SdkDeprecated
public interface IRefreshList {

    /**
     * The single abstract method lets a lambda or method reference implement this interface.
     */
    void refreshList();

    /** Shows the list of the org view, scenario, year and period; a list that takes none of them just reloads. */
    default void refresh(Long cslSchemeId, Long scenarioId, Long yearId, Long periodId) {
        refreshList();
    }
}
