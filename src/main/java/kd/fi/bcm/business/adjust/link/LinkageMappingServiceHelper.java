package kd.fi.bcm.business.adjust.link;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the linkage mappings of adjustment entries (bcm_linkagemapping): groups of rows, each row
 * a template with its member conditions, a linkage type, weight and operator.
 */
public class LinkageMappingServiceHelper {

    public static final String ENTITY = "bcm_linkagemapping";

    private static final String[] MEMBER_FIELDS = {"account", "audittrial", "changetype", "mycompany", "intercompany",
            "multigaap", "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6"};

    private LinkageMappingServiceHelper() {
    }

    /**
     * The fields read for a mapping with its rows: header, row, the row's template and each member
     * condition (id, number, name, dimension number) with its range.
     */
    public static String getQuerySelectFields() {
        StringBuilder fields = new StringBuilder("id,number,name,model,status,description,entryentity.id,"
                + "entryentity.groupnum,entryentity.groupname,entryentity.seq,entryentity.linkagetype,entryentity.weight,"
                + "entryentity.operator,entryentity.dimshow,entryentity.template.id,entryentity.template.number,"
                + "entryentity.template.name");
        for (String field : MEMBER_FIELDS) {
            String member = "entryentity." + field;
            fields.append(',').append(member).append(".id,").append(member).append(".number,").append(member)
                    .append(".name,").append(member).append(".dimension.number,")
                    .append(member.startsWith("entryentity.userdefined") ? "entryentity.userdefinedrange" + field.substring(11) : member + "range");
        }
        return fields.toString();
    }

    /**
     * The rows of one mapping (a row per mapping row), by group and then row order.
     */
    public static DynamicObjectCollection queryById(long id) {
        return QueryServiceHelper.query(ENTITY, getQuerySelectFields(), new QFilter[]{new QFilter("id", "=", id)},
                "entryentity.groupnum,entryentity.seq");
    }
}
