/*
 * Keeps a report data-selection scheme as dimension number mapped to a serializable member copy,
 * and converts it to and from a bcm_reportdata_custseting row. The row constructor resolves each
 * detail row's member through MemberReader and stores covert2Simple of it. toDy turns each entry
 * back into a detail row by finding the dimension in a SchemeContext and writing the member id.
 * The static helpers copy member trees and load the stored member rows those copies point to.
 */
package kd.fi.bcm.business.scheme;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A report data-selection scheme (bcm_reportdata_custseting): which member of which dimension a
 * report's data is taken with (detail rows: dimension, dimensionmember), for a scheme type and
 * the organisations in useorg.
 */
public class ReportDataScheme extends AbstractScheme {

    private static final long serialVersionUID = 1L;

    private static final String ENTITY = "bcm_reportdata_custseting";

    private String schemeType;

    public ReportDataScheme() {
    }

    public ReportDataScheme(long model, String number, LocaleString name, boolean issys, String schemeType,
                            Map<String, SimpleIDNumberTreeNode> details) {
        this.model = model;
        this.number = number;
        // name holds the value for the current locale, while localeName holds every language, and
        // toDy writes localeName whenever it is set.
        this.name = name == null ? null : name.getLocaleValue();
        if (name != null) {
            this.localeName = new OrmLocaleValue();
            this.localeName.putAll(name);
        }
        this.issys = issys;
        this.schemeType = schemeType;
        if (details != null) {
            // Without details the inherited schemeDetails map is kept, and the row constructor
            // relies on this to add its members to it.
            this.schemeDetails = details;
        }
    }

    /** A scheme with a plain (not localised) name. */
    public ReportDataScheme(long model, String number, String name, boolean issys, String schemeType,
                            Map<String, SimpleIDNumberTreeNode> details) {
        // The cast picks the LocaleString overload for a null name, since a bare null would match
        // both constructors.
        this(model, number, name == null ? (LocaleString) null : new LocaleString(name), issys, schemeType, details);
        // Replaces the locale value taken from the wrapped LocaleString, so name is exactly the
        // string given.
        this.name = name;
    }

    /**
     * From a stored row: its detail rows become the members of the scheme.
     */
    public ReportDataScheme(long model, DynamicObject row) {
        this(model, row.getString("number"), row.getLocaleString("name"), row.getBoolean("issystem"), row.getString("schemetype"), null);
        // useorg is not a constructor argument, so this is the only place it is set from a row.
        this.useOrg = row.getString("useorg");
        // MemberReader looks members up by model number, so the id is turned into the number once,
        // before the loop.
        String modelNumber = MemberReader.findModelNumberById(model);
        DynamicObjectCollection details = row.getDynamicObjectCollection("detail");
        if (details != null) {
            for (DynamicObject detail : details) {
                DynamicObject dim = detail.getDynamicObject("dimension");
                // A detail row without a dimension cannot be keyed and is skipped.
                if (dim == null) {
                    continue;
                }
                Object member = detail.get("dimensionmember");
                // The member reference may come back loaded as a DynamicObject or as a bare id;
                // either way this yields the member id.
                long memberId = member instanceof DynamicObject ? ((DynamicObject) member).getLong("id") : detail.getLong("dimensionmember");
                IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, dim.getString("membermodel"), memberId);
                // A member not found in the dimension's member tree is left out; a second row for
                // the same dimension number replaces the first.
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    schemeDetails.put(dim.getString("number"), covert2Simple(node));
                }
            }
        }
    }

    public String getSchemeType() {
        return schemeType;
    }

    public Map<String, SimpleIDNumberTreeNode> getTreeNodeSchemeDetails() {
        return schemeDetails;
    }

    @Override
    public DynamicObject toDy(SchemeContext context) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("model", model);
        row.set("number", number);
        row.set("name", localeName != null ? localeName : name);
        row.set("issystem", issys);
        row.set("schemetype", schemeType);
        row.set("useorg", useOrg);
        row.set("sequence", seq);
        DynamicObjectCollection details = row.getDynamicObjectCollection("detail");
        for (Map.Entry<String, SimpleIDNumberTreeNode> detail : schemeDetails.entrySet()) {
            // getDimensionByNumber falls back to a case-insensitive match, so keys written in
            // another case still find their dimension.
            Dimension dim = context.getDimensionByNumber(detail.getKey());
            // a dimension or member the model lacks (a preset scheme names members by number) gives no detail row
            if (dim == null || detail.getValue() == null) {
                continue;
            }
            DynamicObject entry = details.addNew();
            entry.set("dimension", dim.getId());
            entry.set("dimensionmember", detail.getValue().getId());
        }
        return row;
    }

    /**
     * A serializable copy of a member and its ancestors.
     */
    public static SimpleIDNumberTreeNode covert2Simple(IDNumberTreeNode node) {
        // The recursion copies the parent chain upward and stops at a null or not-found parent,
        // which becomes a null parent in the copy.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        // Without a dimension number there is no entity, and such a copy later loads as null in
        // queryDynamicObjectById.
        String entity = node.getDimNumber() == null ? null : MemberReader.getEntityNumberByDim(node.getModelNumber(), node.getDimNumber());
        return new SimpleIDNumberTreeNode(node.getId(), node.getNumber(), node.getName(), node.isLeaf(), node.getDimId(),
                node.getDimNumber(), entity, covert2Simple(node.getParent()));
    }

    /**
     * The stored member rows of the scheme's members, by dimension number.
     */
    public static Map<String, DynamicObject> convertIDNumberTreeNode2Dyna(Map<String, SimpleIDNumberTreeNode> details) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        if (details != null) {
            // Every key is kept, so a dimension whose member has no entity maps to null rather
            // than being absent.
            details.forEach((dim, node) -> result.put(dim, queryDynamicObjectById(node)));
        }
        return result;
    }

    public static DynamicObject queryDynamicObjectById(SimpleIDNumberTreeNode node) {
        // loadSingle reads the row with the member's id from its member tree entity; a null node
        // or entity gives null without a query.
        return node == null || node.getEntity() == null ? null
                : BusinessDataServiceHelper.loadSingle(node.getId(), node.getEntity());
    }
}
