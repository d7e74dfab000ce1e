package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * The members of a dry run: a copy of the database's members taken when the run starts; the run's
 * writes change only the copy, so the database stays as it was.
 */
public class CachedStoreImpl extends AbstractMemberStore {

    public static final CachedStoreImpl instance = new CachedStoreImpl();

    private static final ThreadLocal<Map<Long, DynamicObject>> MEMBERS = new ThreadLocal<>();

    private CachedStoreImpl() {
    }

    @Override
    public void preInitData() {
        Map<Long, DynamicObject> members = new LinkedHashMap<>(64);
        for (DynamicObject member : DBStoreImpl.instance.copyAll()) {
            members.put(member.getLong("id"), member);
        }
        MEMBERS.set(members);
    }

    private Map<Long, DynamicObject> members() {
        if (MEMBERS.get() == null) {
            preInitData();
        }
        return MEMBERS.get();
    }

    @Override
    public Collection<DynamicObject> listAllMembers(boolean isForceRefresh) {
        return members().values();
    }

    @Override
    public void batchSave(List<PersistEntry> persistEntries) {
        batchSaveOrUpdate(memberTrees(persistEntries));
    }

    @Override
    public void batchSaveOrUpdate(List<DynamicObject> dynamicObjects) {
        dynamicObjects.forEach(x -> members().put(x.getLong("id"), x));
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        ids.forEach(members()::remove);
    }

    /** Drops the copy when the dry run is over. */
    public void clear() {
        MEMBERS.remove();
    }
}
