package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * One check that may refuse the deletion of dimension members; validate gives the refusal
 * message. Checks with a higher weight run first.
 */
public abstract class AbstractDeleteMemberValidator {

    protected final DelMembContext ctx;

    /** the members this check looks at, when it is not the context's own members */
    private Map<Long, String> idNameMap;

    public AbstractDeleteMemberValidator(DelMembContext ctx) {
        this.ctx = ctx;
    }

    abstract Optional<String> validate();

    /**
     * Runs the check; no members to delete means nothing to refuse.
     */
    public Optional<String> doValidate() {
        if (getIdNameMap().isEmpty() && ctx.getAllMemberIds().isEmpty() && ctx.getSelectMemberIds().isEmpty()) {
            return Optional.empty();
        }
        return validate();
    }

    public int getWeight() {
        return 0;
    }

    /**
     * Makes the check look at other members, e.g. the intercompany members with the numbers of the
     * organisations being deleted.
     */
    public void setIdNameMap(Map<Long, String> idNameMap) {
        this.idNameMap = idNameMap;
    }

    protected Map<Long, String> getIdNameMap() {
        return idNameMap != null ? idNameMap : ctx.getIdNameMap();
    }

    /**
     * Ids of the members this check looks at.
     */
    protected List<Long> getMemberIds() {
        return idNameMap != null ? new ArrayList<>(idNameMap.keySet()) : ctx.getAllMemberIds();
    }

    /**
     * The refusal with the given text and resource key.
     */
    protected static Optional<String> refuse(String text, String key) {
        return Optional.of(ResManager.loadKDString(text, key, "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * The dimension being checked (the context's dimension number may change to InternalCompany or
     * MyCompany while the organisation check runs).
     */
    protected DynamicObject getCheckedDimension() {
        return QueryServiceHelper.queryOne("bcm_dimension", "id,number,fieldmapped,membermodel",
                new QFilter[]{new QFilter("model", "=", ctx.getModelId()), new QFilter("number", "=", ctx.getDimensionNum())});
    }

    /**
     * The field data rows hold the checked dimension's members in: the mapped field of a
     * user-defined dimension (dim1..dim6), else the dimension number in lower case.
     */
    protected String getDimField() {
        DynamicObject dim = getCheckedDimension();
        String mapped = dim == null ? null : dim.getString("fieldmapped");
        return mapped != null && !mapped.isEmpty() ? mapped : ctx.getDimensionNum().toLowerCase();
    }

    /**
     * Finds the records of entity that hold one of the checked members in one of the fields and
     * keeps them for the reference report under cacheKey of the page cache ("record number" ->
     * names of the members it refers to); the page then shows the report form. True when any
     * record refers to the members.
     */
    protected boolean collectReferences(String entity, String cacheKey, String... memberFields) {
        List<Long> ids = getMemberIds();
        QFilter refer = null;
        for (String field : memberFields) {
            QFilter one = new QFilter(field, "in", ids);
            refer = refer == null ? one : refer.or(one);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "number," + String.join(",", memberFields),
                new QFilter[]{new QFilter("model", "=", ctx.getModelId()), refer});
        if (rows.isEmpty()) {
            return false;
        }
        IPageCache cache = ctx.getPageCache();
        Map<String, Object> refs = new LinkedHashMap<>(16);
        if (cache != null && cache.get(cacheKey) != null) {
            refs.putAll(SerializationUtils.fromJsonString(cache.get(cacheKey), Map.class));
        }
        for (DynamicObject row : rows) {
            for (String field : memberFields) {
                String name = getIdNameMap().get(row.getLong(field));
                if (name != null) {
                    List<String> names = (List<String>) refs.computeIfAbsent(row.getString("number"), k -> new ArrayList<String>());
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            }
        }
        if (cache != null) {
            cache.put(cacheKey, SerializationUtils.toJsonString(refs));
        }
        // MemberDelete.SHOW_FORM: the page opens the reference report
        ctx.setResultShowType("SHOW_FORM");
        return true;
    }
}
