package kd.fi.bcm.formplugin.intergration.di;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.intergration.di.utils.DIUserSelectUtil;

/**
 * Base of the data-integration list pages, which work on the integration scheme chosen in their
 * "discheme" (or "scheme") field.
 */
public abstract class DIAbstractListPlugin extends AbstractBaseListPlugin {

    private static final String[] SCHEME_KEYS = {"discheme", "scheme"};

    /**
     * The id of the chosen integration scheme, 0 when none is chosen.
     */
    protected Long getSchemeId() {
        for (String key : SCHEME_KEYS) {
            if (getModel().getDataEntityType().getProperties().containsKey(key)) {
                Object scheme = getModel().getValue(key);
                return scheme instanceof DynamicObject ? ((DynamicObject) scheme).getLong("id") : 0L;
            }
        }
        return 0L;
    }

    /**
     * A member chosen in a field: kept and saved as the user's selection, or cleared when the user
     * may not pick it.
     */
    protected boolean propertyChangedUse(String key, DynamicObject newValue, boolean isOnlyLeaf, boolean hasCurrency) {
        return DIUserSelectUtil.propertyChangedUse(getView(), key, newValue, isOnlyLeaf, hasCurrency);
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }
}
