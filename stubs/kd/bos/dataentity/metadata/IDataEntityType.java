// Stand-in for the host platform's entity type (kd.bos), written from its callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    Object createInstance();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();
}
