package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Brings the check templates and check report layouts of a model up to its data sort (DataSort)
 * and GAAP rule (MultiGAAP) dimensions.
 */
public class CheckTmplDataSortRuleUpgradeService {

    private CheckTmplDataSortRuleUpgradeService() {
    }

    /**
     * Check templates (bcm_checktmpl) made before the model had these dimensions get the scope a
     * new template starts with: on both the check and the elimination side of each line, the
     * root member of the dimension with scope 90 (all detail members), as its display text and
     * one scope line (detailscope / elimdetailscope).
     */
    public static void updateCheckTmplDataSortRule(long modelId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<String[]> scopes = new ArrayList<>(2);
        if (MemberReader.isExistDimension(modelNumber, DimTypesEnum.DATASORT.getNumber())) {
            scopes.add(new String[]{DimTypesEnum.DATASORT.getNumber(), "datasorttree"});
        }
        if (MemberReader.isExistDimension(modelNumber, DimTypesEnum.MULTIGAAP.getNumber())) {
            scopes.add(new String[]{DimTypesEnum.MULTIGAAP.getNumber(), "multigaaptree"});
        }
        if (scopes.isEmpty()) {
            return;
        }
        String all = RangeEnum.VALUE_90.getNumber();
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject tmpl : BusinessDataServiceHelper.load("bcm_checktmpl", "id,entryentity",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            boolean update = false;
            for (String[] scope : scopes) {
                long dimId = MemberReader.getDimensionIdByNum(modelId, scope[0]);
                IDNumberTreeNode root = MemberReader.findMemberByNumber(modelNumber, scope[0], scope[0]);
                String text = root.getName() + ',' + RangeEnum.VALUE_90.getName();
                for (DynamicObject line : tmpl.getDynamicObjectCollection("entryentity")) {
                    update |= fillEmptyScope(line, "", scope[1], text, dimId, root.getId(), all);
                    update |= fillEmptyScope(line, "elim", scope[1], text, dimId, root.getId(), all);
                }
            }
            if (update) {
                changed.add(tmpl);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The check report layouts of the model get the data sort and GAAP rule columns
     * (entrydatasort, entrymultigaap) of the dimensions it has, hidden as in a new layout, after
     * the audit trail and change type columns.
     */
    public static void updateCheckTmplLayoutForRule(long modelId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        if (MemberReader.isExistDimension(modelNumber, DimTypesEnum.DATASORT.getNumber())) {
            CheckLayoutColumns.addColumn(modelId, "entrydatasort", false, "entryaudittrail", "entrychangetype");
        }
        if (MemberReader.isExistDimension(modelNumber, DimTypesEnum.MULTIGAAP.getNumber())) {
            CheckLayoutColumns.addColumn(modelId, "entrymultigaap", false, "entryaudittrail", "entrychangetype",
                    "entrydatasort");
        }
    }

    /**
     * Fills the line's empty scope field prefix + sign (prefix "" or "elim") with the root member
     * and its scope, adding the detail row; whether it was empty.
     */
    private static boolean fillEmptyScope(DynamicObject line, String prefix, String sign, String text, long dimId,
                                          Long memberId, String all) {
        String field = prefix + sign;
        if (!isEmpty(line.getString(field))) {
            return false;
        }
        line.set(field, text);
        DynamicObjectCollection details = line.getDynamicObjectCollection(prefix + "detailscope");
        DynamicObject detail = details.addNew();
        detail.set(prefix + "dimension", dimId);
        detail.set(prefix + "memberid", memberId);
        detail.set(prefix + "scope", all);
        detail.set(prefix + "sign", field);
        detail.set("seq", details.size());
        return true;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
