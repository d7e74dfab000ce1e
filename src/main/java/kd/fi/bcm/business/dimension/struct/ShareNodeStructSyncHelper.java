/*
 * Rebuilds, for each topmost shared member of a member tree, the rows below it so they mirror the
 * subtree of the member it shares. It can first turn repeated internal-company members into
 * shares. resyncShareNodeStructure reads the tree once into an id map and a parent-to-children
 * map. sync then walks each shared member recursively, matching existing share children by
 * copyfrom, creating missing ones and passing unmatched ones to delete. New and changed rows and
 * deleted ids are only collected during the walk, then written in one save followed by one delete.
 */
package kd.fi.bcm.business.dimension.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Keeps shared members (storagetype 3, copyfrom = the member they share) in step with what they
 * share: below a shared member sit shares of the shared member's children, in their order, down
 * its whole subtree. Shares no longer called for are deleted with what is below them.
 */
public class ShareNodeStructSyncHelper {

    /**
     * Columns read per member row; sync copies number, name, aggoprt, member and dimension into
     * new shares and derives the rest of a new row from longnumber, level and the children lists.
     */
    private static final String FIELDS = "id,number,name,parent,copyfrom,storagetype,longnumber,level,dseq,aggoprt,member,dimension,isleaf";

    private ShareNodeStructSyncHelper() {
    }

    /** Resyncs the shared members of a dimension of the model (member tree entity, dimension id). */
    public static void resyncShareNodeStructure(String entity, long modelId, Long dimensionId) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (DimEntityNumEnum.USER_DEFINED_ENTITY.equals(entity) && dimensionId != null) {
            filter.and(new QFilter("dimension", "=", dimensionId));
        }
        Map<Long, DynamicObject> rows = new LinkedHashMap<>(64);
        Map<Long, List<DynamicObject>> children = new HashMap<>(64);
        // Sorting by dseq leaves each children list in display order, which is the order new
        // shares are laid out in.
        for (DynamicObject row : QueryServiceHelper.query(entity, FIELDS, new QFilter[]{filter}, "dseq")) {
            rows.put(row.getLong("id"), row);
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>(8)).add(row);
        }
        List<DynamicObject> saves = new ArrayList<>(16);
        List<Object> deletes = new ArrayList<>(16);
        for (DynamicObject row : new ArrayList<>(rows.values())) {
            // Only topmost shares start a walk, since shares nested below a share are reached by
            // the recursion in sync, so each shared subtree is synced once. A parent missing from
            // rows, such as a root's, gives null, which isShare counts as not shared.
            if (isShare(row) && !isShare(rows.get(row.getLong("parent")))) {
                sync(entity, modelId, row, rows, children, saves, deletes);
            }
        }
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
        if (!deletes.isEmpty()) {
            DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType(), deletes.toArray());
        }
    }

    /** Resyncs the shared members of every dimension of the model. */
    public static void resyncShareNodeStructureForAllDimensions(long modelId) {
        for (DynamicObject dim : DimensionServiceHelper.getAllDimensions(modelId)) {
            resyncShareNodeStructure(dim.getString("membermodel"), modelId, dim.getLong("id"));
        }
    }

    /**
     * In the internal-company dimension an org may stand more than once (e.g. under ICEntity and ICOEntity): the
     * first of a number (by level, then order) stays stored, the others become shares of it; then the shares are
     * resynced.
     */
    public static void syncICNodeStorageType(long modelId, long dimensionId) {
        String entity = DimEntityNumEnum.INTERCOMPANY.getEntityNum();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimensionId));
        Map<String, Long> first = new HashMap<>(64);
        List<Long> toShare = new ArrayList<>(16);
        Map<Long, Long> copyFrom = new HashMap<>(16);
        // Level then dseq order decides which occurrence stays stored: number X at level 2 (id 10)
        // and level 3 (id 20) makes id 20 a share with copyfrom 10. Rows already shared neither
        // claim a number nor change.
        for (DynamicObject row : QueryServiceHelper.query(entity, FIELDS, new QFilter[]{filter}, "level,dseq")) {
            if (isShare(row)) {
                continue;
            }
            Long source = first.putIfAbsent(row.getString("number"), row.getLong("id"));
            if (source != null) {
                toShare.add(row.getLong("id"));
                copyFrom.put(row.getLong("id"), source);
            }
        }
        if (!toShare.isEmpty()) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,storagetype,copyfrom",
                    new QFilter[]{new QFilter("id", "in", toShare)});
            for (DynamicObject row : rows) {
                row.set("storagetype", StorageTypeEnum.SHARE.index);
                row.set("copyfrom", copyFrom.get(row.getLong("id")));
            }
            // Saved before the resync so its query sees these rows as shares and lays out their
            // source's children below them.
            SaveServiceHelper.save(rows);
        }
        resyncShareNodeStructure(entity, modelId, dimensionId);
    }

    /**
     * Aligns the rows directly below share with the children of the member it stands for
     * (sourceId), then recurses into each copy. Children of share that are not shares are neither
     * matched nor deleted.
     */
    private static void sync(String entity, long modelId, DynamicObject share, Map<Long, DynamicObject> rows,
            Map<Long, List<DynamicObject>> children, List<DynamicObject> saves, List<Object> deletes) {
        Map<Long, DynamicObject> have = new HashMap<>(8);
        for (DynamicObject child : children.getOrDefault(share.getLong("id"), new ArrayList<>(0))) {
            if (isShare(child)) {
                // Keyed by copyfrom: if two share children copy the same member, only the later in
                // dseq order stays in this map.
                have.put(child.getLong("copyfrom"), child);
            }
        }
        boolean leaf = children.getOrDefault(sourceId(share), new ArrayList<>(0)).isEmpty();
        // The share's isleaf follows whether its source has children; a row with only id and
        // isleaf is loaded to carry the new value.
        if (share.getBoolean("isleaf") != leaf) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(share.getLong("id"), entity, "id,isleaf");
            stored.set("isleaf", leaf);
            saves.add(stored);
        }
        int dseq = 0;
        for (DynamicObject source : children.getOrDefault(sourceId(share), new ArrayList<>(0))) {
            // A source that is itself a share is looked up by what it shares, the same value a new
            // copy gets as copyfrom.
            DynamicObject copy = have.remove(sourceId(source));
            if (copy == null) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
                row.set("id", DBServiceHelper.genGlobalLongId());
                for (String field : new String[]{"number", "name", "aggoprt", "member", "dimension"}) {
                    row.set(field, source.get(field));
                }
                row.set("model", modelId);
                row.set("parent", share.getLong("id"));
                row.set("copyfrom", sourceId(source));
                row.set("storagetype", StorageTypeEnum.SHARE.index);
                row.set("longnumber", share.getString("longnumber") + "!" + source.getString("number"));
                row.set("level", share.getInt("level") + 1);
                // New copies take the next number after the highest dseq seen so far: sources A,
                // B, C with copies of A at dseq 1 and C at 5 give B dseq 2, and C keeps 5.
                row.set("dseq", ++dseq);
                row.set("isleaf", children.getOrDefault(sourceId(source), new ArrayList<>(0)).isEmpty());
                saves.add(row);
                copy = row;
            } else {
                dseq = Math.max(dseq, copy.getInt("dseq"));
            }
            // A new copy has no entry in children, so every child of its source is created below
            // it.
            sync(entity, modelId, copy, rows, children, saves, deletes);
        }
        // Shares left in have match no child of the source any more and go with everything below
        // them.
        for (DynamicObject stale : have.values()) {
            delete(stale.getLong("id"), children, deletes);
        }
    }

    /**
     * Depth first over the tree as read at the start; sync never creates rows below a stale share.
     */
    private static void delete(long id, Map<Long, List<DynamicObject>> children, List<Object> deletes) {
        deletes.add(id);
        for (DynamicObject child : children.getOrDefault(id, new ArrayList<>(0))) {
            delete(child.getLong("id"), children, deletes);
        }
    }

    /** The member a row stands for: what it shares, or itself. */
    private static long sourceId(DynamicObject row) {
        // A share whose copyfrom is 0 falls back to its own id.
        return isShare(row) && row.getLong("copyfrom") != 0L ? row.getLong("copyfrom") : row.getLong("id");
    }

    private static boolean isShare(DynamicObject row) {
        return row != null && StorageTypeEnum.isShare(row.getString("storagetype"));
    }
}
