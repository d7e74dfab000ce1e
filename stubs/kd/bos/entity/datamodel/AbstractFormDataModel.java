// Stand-in for the host platform's form data model (kd.bos): one DynamicObject, its entries, and change events.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import standin.DataStore.Values;
import standin.Types;

public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    /** The fields (entry, row, key) whose change listeners are running: a change they make to the same field raises no new events. */
    private final Set<String> changing = new HashSet<>();
    private boolean dataChanged;
    private final List<IDataModelChangeListener> changeListeners = new ArrayList<>();

    protected AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
        this.dataEntity = new DynamicObject(entityType);
    }

    /** The listener hears changes made through the model: values written, rows added and deleted. */
    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        changeListeners.add(listener);
    }

    private void each(Consumer<IDataModelChangeListener> call) {
        if (initDepth == 0) {
            new ArrayList<>(changeListeners).forEach(call);
        }
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty p = entityType.getProperties().get(entryKey);
        return p instanceof EntryProp ? (EntryProp) p : null;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object createNewData() {
        dataEntity = new DynamicObject(entityType);
        currentRows.clear();
        return dataEntity;
    }

    @Override
    public Object createNewData(DynamicObject data) {
        dataEntity = data == null ? new DynamicObject(entityType) : data;
        currentRows.clear();
        return dataEntity;
    }

    /** The entry holding the field, or null for a field of the head. */
    private String entryOf(String key) {
        if (entityType.getProperties().containsKey(key)) {
            return null;
        }
        return entryHolding(key);
    }

    private String entryHolding(String key) {
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperties().containsKey(key)) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = entityType.getProperties().get(key);
        if (p != null) {
            return p;
        }
        String entry = entryOf(key);
        return entry == null ? null : itemType(entry).getProperties().get(key);
    }

    private DynamicObjectType itemType(String entryKey) {
        IDataEntityProperty p = entityType.getProperties().get(entryKey);
        return p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return referenced(key, dataEntity.get(key));
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    /** As on the host, a base data field set to an id of no stored row reads empty (its row is loaded when it is set). */
    private Object referenced(String key, Object value) {
        IDataEntityProperty p = getProperty(key);
        return value == null || value instanceof DynamicObject || !(p instanceof BasedataProp)
                || ((BasedataProp) p).getComplexType() == null ? value : null;
    }

    @Override
    public Object getValue(String key, int row) {
        // as setValue: a row index with "id" names the entry row's own id, not the head's
        String entry = row >= 0 && "id".equals(key) ? entryHolding(key) : entryOf(key);
        if (entry == null) {
            return referenced(key, dataEntity.get(key));
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        return r == null ? null : referenced(key, r.get(key));
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        // a row index with "id" names the entry row's own id, not the head's
        String entry = row >= 0 && "id".equals(key) ? entryHolding(key) : entryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        if (target == null && entry != null && row >= 0 && row == getEntryRowCount(entry) && getEntryEntity(entry) != null) {
            // a value set on the row right after an entry's last row adds that row (the version compare screen fills
            // its rows so, one version a row, without creating them first)
            target = getEntryRowEntity(entry, createNewEntryRow(entry));
        }
        if (target == null) {
            return;
        }
        IDataEntityProperty p = getProperty(key);
        Object old = target.get(key);
        if (p instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)
                && (value instanceof Object[] || value instanceof Collection)) {
            // a multi-value reference set from ids (or objects): its rows hold them in fbasedataid
            DynamicObjectCollection items = new MulBasedataDynamicObjectCollection(
                    ((DynamicCollectionProperty) p).getItemType(), target);
            for (Object id : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                DynamicObject item = new DynamicObject(((DynamicCollectionProperty) p).getItemType());
                item.set("fbasedataid", id instanceof DynamicObject ? id : Values.plain(id));
                item.set("fbasedataid_id", id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : Values.plain(id));
                items.add(item);
            }
            value = items;
        }
        Object v = value instanceof DynamicObject || value instanceof DynamicObjectCollection ? value : Types.convert(p, Values.plain(value));
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            // a base data field set to an id holds the row it references, as on the host
            DynamicObject referenced = loadReferenceData(((BasedataProp) p).getComplexType(), v);
            v = referenced == null ? v : referenced;
        }
        if (v == null && p instanceof BooleanProp) {
            // a check box that is cleared holds false, as on the host
            v = Boolean.FALSE;
        }
        if (Values.equal(old, v)) {
            return;
        }
        String changeKey = entry + "|" + row + "|" + key;
        PropertyChangedArgs args = p == null || changing.contains(changeKey) ? null : new PropertyChangedArgs(p,
                new ChangeData[] {new ChangeData(entry == null ? -1 : row, target, old, v)});
        if (args != null) {
            each(l -> l.beforePropertyChanged(args));
        }
        target.set(key, v);
        dataChanged = true;
        if (args != null) {
            PropertyChangedArgs after = new PropertyChangedArgs(p,
                    new ChangeData[] {new ChangeData(entry == null ? -1 : row, target, old, target.get(key))});
            changing.add(changeKey);
            try {
                each(l -> l.propertyChanged(after));
            } finally {
                changing.remove(changeKey);
            }
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean isInitialized() {
        return initDepth == 0;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= getEntryRowCount(entryKey)) {
            return getEntryRowCount(entryKey) > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    /** A row from prepared data: the data's values are copied into the new row. */
    @Override
    public int createNewEntryRow(String entryKey, int parentRow, DynamicObject rowData) {
        int row = createNewEntryRow(entryKey);
        DynamicObject target = getEntryRowEntity(entryKey, row);
        if (rowData != null) {
            rowData.getValues().forEach((k, v) -> {
                if (target.getDataEntityType().getProperties().containsKey(k)) {
                    target.set(k, v);
                }
            });
        }
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        return batchInsertEntryRow(entryKey, getEntryRowCount(entryKey), rowCount);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectType rowType = itemType(entryKey);
        for (String field : rowType == null ? Collections.<String>emptyList() : setter.getFields()) {
            if (getProperty(field) == null) {
                // a column the rows are given that the entry lacks (a column of a page built at run time, which the
                // host's model takes from the entity type built for the page) joins the entry as a text field
                TextProp column = new TextProp();
                column.setName(field);
                rowType.addProperty(column);
            }
        }
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        beginInit();
        try {
            for (int i = 0; i < rows.length; i++) {
                for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                    setValue(e.getKey(), e.getValue(), rows[i]);
                }
            }
        } finally {
            endInit();
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        return batchInsertEntryRow(entryKey, row, 1)[0];
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int row, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(row, rows.size()));
        if (row >= 0 && row < rows.size() && (itemType(entryKey).getProperty("pid") != null || rows.get(row).get("pid") != null)) {
            // a tree entry (its rows hold their parent row's id, a column the page may have given them) takes the rows
            // as children of the row: after it and the descendants it has
            Set<String> tree = new HashSet<>(Collections.singleton(String.valueOf(rows.get(row).get("id"))));
            for (at = row + 1; at < rows.size() && rows.get(at).get("pid") != null
                    && tree.contains(String.valueOf(rows.get(at).get("pid"))); at++) {
                tree.add(String.valueOf(rows.get(at).get("id")));
            }
        }
        int[] made = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject item = new DynamicObject(itemType(entryKey));
            item.setParent(dataEntity);
            rows.add(at + i, item);
            made[i] = at + i;
        }
        renumber(rows);
        if (rowCount > 0) {
            currentRows.put(entryKey, made[rowCount - 1]);
        }
        dataChanged = true;
        if (rowCount > 0 && entryProp(entryKey) != null) {
            RowDataEntity[] added = new RowDataEntity[rowCount];
            for (int i = 0; i < rowCount; i++) {
                added[i] = new RowDataEntity(made[i], rows.get(made[i]));
            }
            each(l -> l.afterAddRow(new AfterAddRowEventArgs(entryProp(entryKey), added, made[0])));
        }
        return made;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int parentRow, int rowCount) {
        return batchInsertEntryRow(entryKey, parentRow + 1, rowCount);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDataEntityType().getProperties().containsKey("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (entryProp(entryKey) != null && initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), rowIndexes.clone());
            each(l -> l.beforeDeleteRow(before));
            if (before.isCancel()) {
                return;
            }
        }
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int startRow, int endRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int from = Math.max(0, startRow);
        int to = Math.min(rows.size(), endRow);
        return from >= to ? null : rows.subList(from, to).toArray(new DynamicObject[0]);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, DynamicObject rowData, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey, -1, rowData);
        }
        return rows;
    }

    /** A reference field takes the record with the id. */
    @Override
    public void setItemValueByID(String key, Object pk, int row) {
        setValue(key, pk, row);
    }

    @Override
    public DynamicObject loadReferenceData(DynamicObjectType type, Object pk) {
        return type == null || pk == null ? null : standin.Entities.load(type.getName(), pk);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void moveEntryRowUp(String entryKey, int row) {
        swapRows(entryKey, row, row - 1);
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        swapRows(entryKey, row, row + 1);
    }

    private void swapRows(String entryKey, int row, int to) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && to >= 0 && row < rows.size() && to < rows.size()) {
            DynamicObject r = rows.remove(row);
            rows.add(to, r);
            renumber(rows);
            currentRows.put(entryKey, to);
            dataChanged = true;
        }
    }

    /** Copies of the rows, appended at the end of the entry (values copied when asked). */
    @Override
    public int[] copyEntryRow(String entryKey, int[] rowIndexes, boolean copyValues) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] made = new int[rowIndexes.length];
        for (int i = 0; i < rowIndexes.length; i++) {
            made[i] = createNewEntryRow(entryKey, -1, copyValues ? rows.get(rowIndexes[i]) : null);
            if (copyValues) {
                rows.get(made[i]).set("id", null);
            }
        }
        return made;
    }

    /** The rows after the row (in a tree entry, its descendants; all rows below when asked). */
    @Override
    public int[] getEntryNextRows(String entryKey, int row, boolean allLevels) {
        int count = Math.max(0, getEntryRowCount(entryKey) - row - 1);
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = row + 1 + i;
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows != null) {
            rows.clear();
        }
        currentRows.remove(entryKey);
        dataChanged = true;
    }
}
