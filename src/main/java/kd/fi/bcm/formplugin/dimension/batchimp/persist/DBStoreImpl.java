/*
 * Implements the member store by going to the database on every call. Reads load by id or by a
 * model and dimension filter, writes save or delete at once, and batchSave stores the entries'
 * base members before the tree rows.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * The members as the database holds them; every write is stored at once.
 */
public class DBStoreImpl extends AbstractMemberStore {

    /**
     * The one shared instance; the private constructor keeps others from being made, and the class
     * adds no fields of its own.
     */
    public static final DBStoreImpl instance = new DBStoreImpl();

    private DBStoreImpl() {
    }

    /** The database is read on each call: there is nothing to load before. */
    @Override
    public void preInitData() {
    }

    @Override
    public DynamicObject getById(long id, boolean isForceRefresh) {
        // isForceRefresh is not read: every call loads from the database.
        return BusinessDataServiceHelper.loadSingle(id, PersistentHelper.getEntityName());
    }

    @Override
    public Collection<DynamicObject> listAllMembers(boolean isForceRefresh) {
        QFilter filter = new QFilter("model", "=", PersistentHelper.getModelId());
        long dimensionId = PersistentHelper.getDimensionId();
        // A dimension id of 0 leaves only the model condition, so the members of every dimension
        // of the model are loaded.
        if (dimensionId != 0L) {
            filter.and("dimension", "=", dimensionId);
        }
        // Arrays.asList gives a fixed-size list over the loaded array.
        return Arrays.asList(BusinessDataServiceHelper.load(PersistentHelper.getEntityName(), PersistentHelper.selectFields(),
                filter.toArray()));
    }

    @Override
    public void batchSave(List<PersistEntry> persistEntries) {
        // Entries without a base member are skipped, and no save is made when none has one.
        DynamicObject[] members = persistEntries.stream().map(PersistEntry::getMember).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
        if (members.length > 0) {
            SaveServiceHelper.save(members);
        }
        // Tree rows are saved after the base members, in a second save call.
        batchSaveOrUpdate(memberTrees(persistEntries));
    }

    @Override
    public void batchSaveOrUpdate(List<DynamicObject> dynamicObjects) {
        // An empty list skips the save call.
        if (!dynamicObjects.isEmpty()) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        DeleteServiceHelper.delete(PersistentHelper.getEntityName(), new QFilter[]{new QFilter("id", "in", ids)});
    }

    List<DynamicObject> copyAll() {
        // A new list copied from the loaded members, apart from the fixed-size one listAllMembers
        // returns.
        return listAllMembers(true).stream().collect(Collectors.toList());
    }
}
