package kd.fi.bcm.business.check.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The display values of the head fields of check records.
 */
public final class CheckRecordEntityHelper {

    private CheckRecordEntityHelper() {
    }

    /**
     * The org (entity, myentity, oppositeentity) or check template (checktmpl) shown in the style "number",
     * "name" or "numbername" (number|name); empty when there is none or the style is unknown.
     */
    public static String getEntityDisplayValue(String key, long modelId, long id, String showStyle) {
        if (id == 0L) {
            return "";
        }
        String number;
        String name;
        if ("checktmpl".equals(key)) {
            DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_checktmpl", "number,name",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (tmpl == null) {
                return "";
            }
            number = tmpl.getString("number");
            name = tmpl.getString("name");
        } else {
            IDNumberTreeNode org = MemberReader.findMemberById(modelId, "bcm_entitymembertree", id);
            if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
                return "";
            }
            number = org.getNumber();
            name = org.getName();
        }
        if ("number".equals(showStyle)) {
            return number;
        } else if ("name".equals(showStyle)) {
            return name;
        } else if ("numbername".equals(showStyle)) {
            return number + "|" + name;
        }
        return "";
    }
}
