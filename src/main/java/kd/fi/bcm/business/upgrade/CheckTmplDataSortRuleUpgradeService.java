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
                    String sign = scope[1];
                    String elimSign = "elim" + sign;
                    if (isEmpty(line.getString(sign))) {
                        line.set(sign, text);
                        DynamicObjectCollection details = line.getDynamicObjectCollection("detailscope");
                        DynamicObject detail = details.addNew();
                        detail.set("dimension", dimId);
                        detail.set("memberid", root.getId());
                        detail.set("scope", all);
                        detail.set("sign", sign);
                        detail.set("seq", details.size());
                        update = true;
                    }
                    if (isEmpty(line.getString(elimSign))) {
                        line.set(elimSign, text);
                        DynamicObjectCollection details = line.getDynamicObjectCollection("elimdetailscope");
                        DynamicObject detail = details.addNew();
                        detail.set("elimdimension", dimId);
                        detail.set("elimmemberid", root.getId());
                        detail.set("elimscope", all);
                        detail.set("elimsign", elimSign);
                        detail.set("seq", details.size());
                        update = true;
                    }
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

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
