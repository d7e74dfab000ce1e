// Stand-in for the host platform's main entity type (kd.bos), written from its callers.
package kd.bos.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** A copy with its own field list, so fields added to it leave this type unchanged. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setAppId(appId);
        copy.setDisplayName(getDisplayName());
        for (IDataEntityProperty property : new ArrayList<>(getProperties())) {
            copy.getProperties().add(property);
        }
        return copy;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
