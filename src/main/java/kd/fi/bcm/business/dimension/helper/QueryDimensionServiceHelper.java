package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reads dimension rows (bcm_dimension) of a model.
 */
public class QueryDimensionServiceHelper {

    private static final String DIM_FIELDS = "id,number,name,shortnumber,membermodel,fieldmapped,dseq,model,issysdimension";

    private QueryDimensionServiceHelper() {
    }

    public static DynamicObject getMsgByNumber(long modelId, String dimNumber) {
        return QueryServiceHelper.queryOne("bcm_dimension", DIM_FIELDS, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", dimNumber)});
    }

    /**
     * The dimension of the model whose number equals dimNumber ignoring case, null if none.
     */
    public static DynamicObject getMsgByNumberIgnoreCase(long modelId, String dimNumber) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", DIM_FIELDS, new QFilter[]{new QFilter("model", "=", modelId)})) {
            if (dim.getString("number").equalsIgnoreCase(dimNumber)) {
                return dim;
            }
        }
        return null;
    }

    /**
     * Dimension number, and the number in lower case, to the dimension's sequence.
     */
    public static Map<String, String> getMsgByNumberIgnoreCase(long modelId) {
        Map<String, String> seqs = new HashMap<>(32);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,dseq", new QFilter[]{new QFilter("model", "=", modelId)})) {
            seqs.put(dim.getString("number"), dim.getString("dseq"));
            seqs.put(dim.getString("number").toLowerCase(Locale.ENGLISH), dim.getString("dseq"));
        }
        return seqs;
    }

    public static String getModelNumber(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        return model == null ? null : model.getString("number");
    }

    /**
     * The member of the model with the number in the member tree (entity).
     */
    public static DynamicObject getMemberMsgByNumber(long modelId, String number, String memberEntity) {
        return QueryServiceHelper.queryOne(memberEntity, "id,number,name,parent,isleaf,longnumber,dimension", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    public static DynamicObject getMemMsgById(String memberId, String memberEntity) {
        return QueryServiceHelper.queryOne(memberEntity, "id,number,name,parent,isleaf,longnumber,level,model,dimension",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(memberId))});
    }

    public static String getDimIdByNumber(String dimNumber, String modelId) {
        DynamicObject dim = getMsgByNumber(Long.parseLong(modelId), dimNumber);
        return dim == null ? "0" : String.valueOf(dim.getLong("id"));
    }

    /**
     * The dimensions of the model in their sequence.
     */
    public static DynamicObjectCollection getDimensionBaseInfos(Object modelId) {
        return QueryServiceHelper.query("bcm_dimension", DIM_FIELDS, new QFilter[]{new QFilter("model", "=", Long.parseLong(String.valueOf(modelId)))}, "dseq");
    }

    public static DynamicObject getDimByDseq(int dseq, Object modelId) {
        return QueryServiceHelper.queryOne("bcm_dimension", DIM_FIELDS, new QFilter[]{
                new QFilter("model", "=", Long.parseLong(String.valueOf(modelId))), new QFilter("dseq", "=", dseq)});
    }

    /**
     * The model's dimension number that equals dimNumber ignoring case; dimNumber when none does.
     */
    public static String getDimNumberEgnoreCase(String dimNumber, long modelId) {
        DynamicObject dim = getMsgByNumberIgnoreCase(modelId, dimNumber);
        return dim == null ? dimNumber : dim.getString("number");
    }

    public static DynamicObject getMsgByDimId(long dimId) {
        return QueryServiceHelper.queryOne("bcm_dimension", DIM_FIELDS, new QFilter[]{new QFilter("id", "=", dimId)});
    }

    /** The highest dseq of the model's dimensions (0 without any). */
    public static int getMaxDseq(String modelId) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "dseq", new QFilter[]{
                new QFilter("model", "=", Long.parseLong(modelId))})) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }

    /** The highest dseq of the children of the member in the member tree entity (0 without any). */
    public static int getMaxDSeq(long parentId, String memberEntity) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(memberEntity, "dseq", new QFilter[]{new QFilter("parent", "=", parentId)})) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }

    /**
     * The organisations on the path to the long number (its ancestors, and itself when
     * includeSelf), with id, number, longnumber and the extra fields (comma separated).
     */
    public static DynamicObjectCollection getOrgParents(long modelId, String longNumber, boolean includeSelf, String extraFields) {
        List<String> path = new ArrayList<>(8);
        int i = longNumber.indexOf('!');
        while (i > 0) {
            path.add(longNumber.substring(0, i));
            i = longNumber.indexOf('!', i + 1);
        }
        if (includeSelf) {
            path.add(longNumber);
        }
        String fields = "id,number,longnumber" + (extraFields == null || extraFields.isEmpty() ? "" : "," + extraFields);
        return QueryServiceHelper.query("bcm_entitymembertree", fields, new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("longnumber", "in", path)}, "level");
    }

    /** Sets whether the model's dimension is hidden (ishide). */
    public static void updateHide(long modelId, String dimNumber, boolean hide) {
        DynamicObject[] dims = BusinessDataServiceHelper.load("bcm_dimension", "id,ishide",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        for (DynamicObject dim : dims) {
            dim.set("ishide", hide);
        }
        if (dims.length > 0) {
            SaveServiceHelper.save(dims);
        }
    }

    /**
     * Whether the model has a row in the entity whose filterField is the value (selectField is
     * the field read).
     */
    public static boolean checkInfoInModel(String selectField, String filterField, String value, String entity, String modelId) {
        return QueryServiceHelper.queryOne(entity, selectField, new QFilter[]{
                new QFilter("model", "=", Long.parseLong(modelId)), new QFilter(filterField, "=", value)}) != null;
    }

    /**
     * Deletes the model's default values of the dimension (bcm_dimdefaultvalue, numbered by the
     * dimension) that name one of the deleted members (ids as text).
     */
    public static void delectDimensionDefaultValue(Collection<String> memberIds, String dimNumber, long modelId) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(memberIds.size());
        for (String id : memberIds) {
            ids.add(Long.parseLong(id));
        }
        DeleteServiceHelper.delete("bcm_dimdefaultvalue", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber), new QFilter("member", "in", ids)});
    }

    /** Whether the model has an intercompany (InternalCompany) dimension. */
    public static boolean checkIcEnt(long modelId) {
        return getMsgByNumber(modelId, "InternalCompany") != null;
    }
}
