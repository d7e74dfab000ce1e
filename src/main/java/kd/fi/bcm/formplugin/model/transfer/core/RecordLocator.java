/*
 * Identifies one record and one of its properties for error messages such as PKExchanger's
 * missing-key exception; toString fills a localized template with the entity identifier, the key
 * value and the property name, in that order.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import kd.bos.dataentity.resource.ResManager;

public class RecordLocator {
  private final EntityName entityName;
  private final String propName;
  private final Object pkValue;

  public RecordLocator(EntityName entityName, String propName, Object pkValue) {
    this.entityName = entityName;
    this.propName = propName;
    this.pkValue = pkValue;
  }

  public EntityName getEntityName() {
    return entityName;
  }

  public Object getPkValue() {
    return pkValue;
  }

  public String getPropName() {
    return propName;
  }

  @Override
  public String toString() {
    return String.format(ResManager.loadKDString("%1$s：%2$s属性%3$s。",
            "RecordLocator_0", "fi-bcm-formplugin", new Object[0]),
            entityName.buildIdentifier(), pkValue, propName);
  }
}
