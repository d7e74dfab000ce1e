// Stand-in for the host platform's entity property (kd.bos), written from its callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    LocaleString getDisplayName();

    int getOrdinal();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    /** Whether the property is not stored. */
    default boolean isDbIgnore() {
        return false;
    }

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
