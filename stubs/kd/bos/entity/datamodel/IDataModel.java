// Stand-in for the host platform's form data model (kd.bos), written from its callers.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;

public interface IDataModel {
    MainEntityType getDataEntityType();

    void addDataModelChangeListener(IDataModelChangeListener listener);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void beginInit();

    void endInit();

    boolean isInitialized();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void updateCache();

    Object createNewData();

    Object createNewData(DynamicObject dataEntity);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    int createNewEntryRow(String entryKey, int parentRow, DynamicObject rowData);

    /** The row data becomes a new row of the entry (a row already added to the entry's collection stays the one row). */
    default int createNewEntryRow(String entryKey, DynamicObject rowData) {
        int at = getEntryEntity(entryKey).indexOf(rowData);
        return at >= 0 ? at : createNewEntryRow(entryKey, -1, rowData);
    }

    int insertEntryRow(String entryKey, int row);

    int[] batchInsertEntryRow(String entryKey, int row, int rowCount);

    int[] appendEntryRow(String entryKey, int parentRow, int rowCount);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    DynamicObject[] getEntryEntity(String entryKey, int startRow, int endRow);

    int[] batchCreateNewEntryRow(String entryKey, DynamicObject rowData, int rowCount);

    void setItemValueByID(String key, Object pk, int row);

    DynamicObject loadReferenceData(DynamicObjectType type, Object pk);

    void updateEntryCache(DynamicObjectCollection rows);

    void moveEntryRowUp(String entryKey, int row);

    void moveEntryRowDown(String entryKey, int row);

    int[] copyEntryRow(String entryKey, int[] rows, boolean copyValues);

    int[] getEntryNextRows(String entryKey, int row, boolean allLevels);
}
