/*
 * Mutable holder for the settings of one user task list export: the task record id, an entity
 * type, a scheme object, a FixedItem and a field-name map.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.bcm.business.model.FixedItem;

/**
 * No checks are made; each field stays null until its setter runs.
 */
public class UserTaskListExportPlan {
    private Long taskRecordId;
    private DynamicObjectType entityType;
    private DynamicObject schemeDyn;
    private FixedItem fixedItem;
    /**
     * Getter and setter pass this map by reference, so changes made by the caller show up in the
     * stored map.
     */
    private Map<String, String> fieldNameMap;

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    public void setEntityType(DynamicObjectType entityType) {
        this.entityType = entityType;
    }

    public DynamicObject getSchemeDyn() {
        return schemeDyn;
    }

    public void setSchemeDyn(DynamicObject schemeDyn) {
        this.schemeDyn = schemeDyn;
    }

    public FixedItem getFixedItem() {
        return fixedItem;
    }

    public void setFixedItem(FixedItem fixedItem) {
        this.fixedItem = fixedItem;
    }

    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }

    public void setFieldNameMap(Map<String, String> fieldNameMap) {
        this.fieldNameMap = fieldNameMap;
    }
}
