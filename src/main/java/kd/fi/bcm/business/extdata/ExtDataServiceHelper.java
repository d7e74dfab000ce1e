package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.StbSaveComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtendDimGroupType;

/**
 * Reads and writes extended data. A row is stored in bcm_extenddata (bcm_extenddata_bus for transaction
 * groups) with the model id (model), the extends model id (extmodel) and the members and values in the
 * storage columns of the dimensions and extended fields (see ExtFieldMappedService).
 */
public class ExtDataServiceHelper {

    private ExtDataServiceHelper() {
    }

    /** The group type of the model's extends group with this number; null if there is none. */
    public static String getGroupType(long modelId, String extGroup) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", extGroup);
        DynamicObject group = QueryServiceHelper.queryOne("bcm_structofextend", "grouptype", new QFilter[]{filter});
        return group == null ? null : group.getString("grouptype");
    }

    private static String dataEntity(long modelId, String extGroup) {
        return ExtendDimGroupType.TRANSACTION.getIndex().equals(getGroupType(modelId, extGroup)) ? "bcm_extenddata_bus" : "bcm_extenddata";
    }

    private static long modelId(String modelNum) {
        long id = MemberReader.findModelIdByShowNum(modelNum);
        return id != 0L ? id : MemberReader.findModelIdByNum(modelNum);
    }

    private static long extModelId(long modelId, String extModel) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", extModel);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{filter});
        return model == null ? 0L : model.getLong("id");
    }

    /** The column of each dimension or extended field number. */
    private static Map<String, String> columns(long modelId, String extGroup, String[] dims, String[] cols) {
        return columns(modelId, extGroup, dims, cols, new LinkedHashMap<>(16));
    }

    /** The column of each dimension or extended field number; those of the extended fields also go to colColumns. */
    private static Map<String, String> columns(long modelId, String extGroup, String[] dims, String[] cols,
            Map<String, String> colColumns) {
        ExtFieldMappedService mapped = new ExtFieldMappedService(modelId, extGroup);
        Map<String, String> columns = new LinkedHashMap<>(mapped.getDimsFieldMapped(dims));
        colColumns.putAll(mapped.getColsFieldMapped(cols));
        columns.putAll(colColumns);
        return columns;
    }

    private static String column(Map<String, String> columns, String field) {
        String column = columns.get(field);
        return column == null ? field.toLowerCase(Locale.ENGLISH) : column;
    }

    // ---------------------------------------------------------------- query

    /**
     * The members a dimension filter stands for: a parent member (of any dimension but Entity, whose orgs the
     * callers list themselves) stands for itself and the members below it, where the rows are kept.
     */
    private static String[] filterMembers(long modelId, String dim, String[] members) {
        if ("Entity".equals(dim)) {
            return members;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Set<String> all = new LinkedHashSet<>(Arrays.asList(members));
        for (String member : members) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, member);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                node.getAllChildren().forEach(child -> all.add(child.getNumber()));
            }
        }
        return all.toArray(new String[0]);
    }

    /**
     * The rows the query finds, each field (dimension or extended field, listed in fields) to its value; the columns of
     * the extended fields read go to colColumns.
     */
    private static List<Map<String, Object>> queryRows(EdQueryComInfo info, List<String> fields,
            Map<String, String> colColumns, String... moreDims) {
        long modelId = info.getModelId();
        Set<String> dims = new LinkedHashSet<>(info.getDimFilter().keySet());
        if (info.getDimselects() != null) {
            dims.addAll(Arrays.asList(info.getDimselects()));
        }
        dims.addAll(Arrays.asList(moreDims));
        String[] extSelects = info.getExtselects() == null ? new String[0] : info.getExtselects();
        Map<String, String> columns = columns(modelId, info.getExtGroup(), dims.toArray(new String[0]), extSelects,
                colColumns);
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("extmodel", "=", extModelId(modelId, info.getExtModel())));
        for (Map.Entry<String, String[]> filter : info.getDimFilter().entrySet()) {
            if (filter.getValue() != null && filter.getValue().length > 0) {
                filters.add(new QFilter(column(columns, filter.getKey()), "in",
                        filterMembers(modelId, filter.getKey(), filter.getValue())));
            }
        }
        if (info.getCustomFilter() != null) {
            filters.add(info.getCustomFilter());
        }
        fields.addAll(dims);
        fields.addAll(Arrays.asList(extSelects));
        StringBuilder select = new StringBuilder("id");
        fields.forEach(f -> select.append(',').append(column(columns, f)));
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (DynamicObject stored : QueryServiceHelper.query(dataEntity(modelId, info.getExtGroup()),
                select.toString(), filters.toArray(new QFilter[0]))) {
            Map<String, Object> row = new LinkedHashMap<>(fields.size() * 2);
            for (String field : fields) {
                row.put(field, stored.get(column(columns, field)));
            }
            rows.add(row);
        }
        return rows;
    }

    public static EDResultSet queryData(EdQueryComInfo info) {
        List<EDRow> rows = new ArrayList<>(16);
        for (Map<String, Object> row : queryRows(info, new ArrayList<>(16), new LinkedHashMap<>(16))) {
            rows.add(new EDRow(row));
        }
        return new EDResultSet(rows);
    }

    /**
     * The queried rows as a data set, one column per dimension and extended field read; an extended field's
     * column is named by its storage column, as the callers read it.
     */
    public static DataSet queryDataset(EdQueryComInfo info) {
        List<String> fields = new ArrayList<>(16);
        Map<String, String> mapped = new LinkedHashMap<>(16);
        List<Map<String, Object>> rows = queryRows(info, fields, mapped);
        DataType[] types = new DataType[fields.size()];
        Arrays.fill(types, DataType.AnyType);
        DataSetBuilder builder = Algo.create("bcm_ext").createDataSetBuilder(
                RowMetaFactory.createRowMeta(fields.stream().map(f -> mapped.getOrDefault(f, f)).toArray(String[]::new), types));
        for (Map<String, Object> row : rows) {
            builder.append(row.values().toArray());
        }
        return builder.build();
    }

    /**
     * Of the rows the query finds: per org they are kept under ("org"), per process, the audit trails they have.
     */
    public static Map<String, Map<String, Set<String>>> getQueryMappingFilter(EdQueryComInfo info) {
        Map<String, Map<String, Set<String>>> result = new LinkedHashMap<>(8);
        for (Map<String, Object> row : queryRows(info, new ArrayList<>(16), new LinkedHashMap<>(16), "org", "Process", "AuditTrail")) {
            Object org = row.get("org");
            Object process = row.get("Process");
            Object audit = row.get("AuditTrail");
            Map<String, Set<String>> processes = result.computeIfAbsent(org == null ? "" : org.toString(),
                    k -> new LinkedHashMap<>(8));
            Set<String> audits = processes.computeIfAbsent(process == null ? "" : process.toString(),
                    k -> new LinkedHashSet<>(8));
            if (audit != null) {
                audits.add(audit.toString());
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- save and delete

    /**
     * Saves the rows, each with its storage org (org); unless unique values are ignored, a row with dimension members
     * replaces the stored rows with the same fixed and dimension members. Returns the rows saved, in the order of the
     * values, each with its new id.
     */
    public static DynamicObject[] saveData(EDSaveComInfo info) {
        long modelId = modelId(info.getModelNum());
        long extModelId = extModelId(modelId, info.getExtModel());
        String entity = dataEntity(modelId, info.getExtGroup());
        List<String> dims = new ArrayList<>(info.getfixedDimension().keySet());
        dims.addAll(Arrays.asList(info.getDims()));
        Map<String, String> columns = columns(modelId, info.getExtGroup(), dims.toArray(new String[0]), info.getCols());
        if (info instanceof StbSaveComInfo && !((StbSaveComInfo) info).getUpdateIds().isEmpty()) {
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", ((StbSaveComInfo) info).getUpdateIds()),
                    new QFilter("extmodel", "=", extModelId)});
        }
        List<DynamicObject> saves = new ArrayList<>(info.getAllValues().size());
        for (Object[] value : info.getAllValues()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("model", modelId);
            row.set("extmodel", extModelId);
            // the model's and the extends model's numbers, which the ledger's query filters on
            row.set("modelnumber", info.getModelNum());
            row.set("datamodel", info.getExtModel());
            // the storage org: the row's entity, as "parent_entity" when the save names its parent org
            String org = info.getfixedDimension().get("Entity");
            row.set("org", info.getParentOrg() == null ? org : info.getParentOrg() + "_" + org);
            List<QFilter> same = new ArrayList<>(8);
            same.add(new QFilter("model", "=", modelId));
            same.add(new QFilter("extmodel", "=", extModelId));
            for (Map.Entry<String, String> fixed : info.getfixedDimension().entrySet()) {
                row.set(column(columns, fixed.getKey()), fixed.getValue());
                same.add(new QFilter(column(columns, fixed.getKey()), "=", fixed.getValue()));
            }
            for (int i = 0; i < info.getDims().length; i++) {
                Object member = value[info.getCols().length + i];
                row.set(column(columns, info.getDims()[i]), member);
                same.add(new QFilter(column(columns, info.getDims()[i]), "=", member));
            }
            for (int i = 0; i < info.getCols().length; i++) {
                row.set(column(columns, info.getCols()[i]), value[i]);
            }
            if (!info.isIgnoreuniquevalue() && info.getDims().length > 0) {
                DeleteServiceHelper.delete(entity, same.toArray(new QFilter[0]));
            }
            saves.add(row);
        }
        DynamicObject[] saved = saves.toArray(new DynamicObject[0]);
        if (saved.length > 0) {
            SaveServiceHelper.save(saved);
        }
        return saved;
    }

    /** Deletes the stored rows of the extends model with the fixed members of the save info. */
    public static void deleteDataBySaveInfo(EDSaveComInfo info) {
        long modelId = modelId(info.getModelNum());
        Map<String, String> columns = columns(modelId, info.getExtGroup(),
                info.getfixedDimension().keySet().toArray(new String[0]), new String[0]);
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("extmodel", "=", extModelId(modelId, info.getExtModel())));
        info.getfixedDimension().forEach((dim, member) -> filters.add(new QFilter(column(columns, dim), "=", member)));
        DeleteServiceHelper.delete(dataEntity(modelId, info.getExtGroup()), filters.toArray(new QFilter[0]));
    }

    /** Deletes the stored rows of the extends model with these ids. */
    public static void deleteDataBySaveInfo(Set<Long> ids, StbSaveComInfo info) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        long modelId = modelId(info.getModelNum());
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("extmodel", "=", extModelId(modelId, info.getExtModel()));
        DeleteServiceHelper.delete(dataEntity(modelId, info.getExtGroup()), new QFilter[]{filter});
    }
}
