/*
 * Exports the chosen members of a dimension or org view together with all members beneath them.
 * The chosen members' long numbers become roots. Every member of the dimension and view is then
 * read in level and sequence order, and a member is kept when it lies under a root.
 */
package kd.fi.bcm.business.export.strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.NewExportUtil;

/**
 * As DimOrgViewExportStrategy, by level: each chosen member with everything below it (by long number), in level
 * order, so that each parent comes before its children.
 */
public class DimOrgViewLevelExportStrategy extends DimOrgViewExportStrategy {

    @Override
    public String export(String appId, Long id, String entityId, String entityName, Map<String, Object> params) {
        List<DynamicObject> rows = new ArrayList<>();
        List<String> roots = new ArrayList<>();
        for (DynamicObject chosen : QueryServiceHelper.query(entityName, FIELDS, new QFilter[]{filter(params)}, "level,dseq")) {
            roots.add(chosen.getString("longnumber"));
        }
        Map<String, Object> allParams = new HashMap<>(params);
        // Without selectData the filter spans the whole dimension and view, so descendants that
        // were not chosen are read too.
        allParams.remove("selectData");
        QFilter all = filter(allParams);
        for (DynamicObject row : QueryServiceHelper.query(entityName, FIELDS, new QFilter[]{all}, "level,dseq")) {
            String longNumber = row.getString("longnumber");
            // A root followed by "!" matches only descendants: root A!B keeps A!B!C but not A!BC.
            // Because anyMatch stops at the first hit, a member under two roots is added once.
            if (roots.stream().anyMatch(root -> longNumber.equals(root) || longNumber.startsWith(root + "!"))) {
                rows.add(row);
            }
        }
        return NewExportUtil.export(appId, rows.toArray(new DynamicObject[0]), entityId, entityName, entityId);
    }
}
