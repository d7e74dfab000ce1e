// Stand-in for the host platform's text field design metadata (kd.bos), written from its callers.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityMetadata;

public class TextField extends Field<Object> {
    private EntityMetadata entityMetadata;

    public void setEditStyle(int editStyle) {
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
