/*
 * Checks the model type, then whether there are level-2 organisations, then whether an Entity view
 * already exists, and stops at the first that rules the upgrade out. Otherwise it writes three
 * saves in order: the view, its root nodes pointing to the view's id, then the members that lack a
 * view reference.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Upgrades the organisation view of a model: a model other than a report (RPT) model whose Entity
 * dimension has organisations under its root (level 2) but no view (bcm_cslscheme) gets its
 * default view DefaultScheme (a view node, nodetype 1, enabled), with those organisations as its
 * root nodes (bcm_cslrootnode) and every organisation without a view in it.
 */
public class DimSchemeUpgradeService {

    private static final String SCHEME = "bcm_cslscheme";
    private static final String DEFAULT_SCHEME = "DefaultScheme";

    public void doUpgrade(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        if (ApplicationTypeEnum.RPT.getOIndex().equals(model.getString("reporttype"))) {
            return;
        }
        DynamicObject[] orgs = UpgradeServiceHelper.getOrgLevel2List(modelId);
        long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        // Any existing view of the model's Entity dimension stops the upgrade, so a second run
        // adds no second DefaultScheme.
        if (orgs.length == 0 || QueryServiceHelper.exists(SCHEME,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimId)})) {
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(SCHEME);
        scheme.set("model", modelId);
        scheme.set("dimension", dimId);
        scheme.set("number", DEFAULT_SCHEME);
        scheme.set("name", DEFAULT_SCHEME);
        scheme.set("nodetype", "1");
        scheme.set("isenable", true);
        // The view is saved on its own before anything refers to it; its id is read from the
        // object after this save.
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        long schemeId = scheme.getLong("id");

        // One root node for each level-2 organisation, all under the new view.
        List<DynamicObject> roots = new ArrayList<>(orgs.length);
        for (DynamicObject org : orgs) {
            DynamicObject root = BusinessDataServiceHelper.newDynamicObject("bcm_cslrootnode");
            root.set("model", modelId);
            root.set("dimension", dimId);
            root.set("cslscheme", schemeId);
            root.set("member", org.getLong("id"));
            roots.add(root);
        }
        SaveServiceHelper.save(roots.toArray(new DynamicObject[0]));

        List<DynamicObject> members = new ArrayList<>(16);
        for (DynamicObject member : BusinessDataServiceHelper.load("bcm_entitymembertree", "id,cslscheme,belongscheme",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            boolean update = false;
            // The two references are filled independently; a member that already has a view keeps
            // it.
            if (member.getLong("cslscheme_id") == 0L) {
                member.set("cslscheme", schemeId);
                update = true;
            }
            if (member.getLong("belongscheme_id") == 0L) {
                member.set("belongscheme", schemeId);
                update = true;
            }
            if (update) {
                members.add(member);
            }
        }
        // Skipped when every member already held both references.
        if (!members.isEmpty()) {
            SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        }
    }
}
