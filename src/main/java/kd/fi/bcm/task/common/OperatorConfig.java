/*
 * Immutable holder for one dispatch operator row: type code, localized name, form id, mulapp value
 * and implementing class name.
 */
package kd.fi.bcm.task.common;

import kd.bos.dataentity.entity.LocaleString;

public class OperatorConfig {
    private final String number;
    private final LocaleString name;
    private final String fromId;
    private final String apps;
    private final String operatorClassName;

    /**
     * Package-private, so only this package creates instances; name may be null when no display
     * name matched the type.
     */
    OperatorConfig(String number, LocaleString name, String fromId, String apps,String operatorClassName) {
        this.number = number;
        this.name = name;
        this.fromId = fromId;
        this.apps = apps;
        this.operatorClassName = operatorClassName;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getFromId() {
        return fromId;
    }

    public String getApps() {
        return apps;
    }

    public String getOperatorClassName() {
        return operatorClassName;
    }
}
