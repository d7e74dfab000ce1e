package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;

/**
 * The list of check results (bcm_chkreport): its formula columns (the left and right side of each
 * row's check formula, lformula and rformula, whose value references link to the report cells) and
 * the check that a result's template reaches its organisation.
 */
public class ChkCheckReportListHelper {

    private static final String LEFT = "lformula";

    private static final String RIGHT = "rformula";

    private ChkCheckReportListHelper() {
    }

    /** The formula columns hold long texts: they are neither sorted nor filtered. */
    public static void createListColumns(BeforeCreateListColumnsArgs e) {
        e.getListColumns().forEach(column -> {
            if (LEFT.equals(column.getListFieldKey()) || RIGHT.equals(column.getListFieldKey())) {
                column.setColumnOrderAndFilter(false);
            }
        });
    }

    /** A side of a row's formula that references no data (a judge formula) is shown without a link. */
    public static void packageData(PackageDataEvent e) {
        DynamicObject row = e.getRowData();
        if (row == null) {
            return;
        }
        if (row.containsProperty("fulllformula") && ChkFormulaServiceHelper.isJudgeFormula(row.getString("fulllformula"))) {
            e.getNoLinkKey().add(LEFT);
        }
        if (row.containsProperty("fullrformula") && ChkFormulaServiceHelper.isJudgeFormula(row.getString("fullrformula"))) {
            e.getNoLinkKey().add(RIGHT);
        }
    }

    /**
     * The organisation of the consolidation scheme that stands for the entity: the scheme's member
     * of the same number, else the entity itself.
     */
    public static long convert2EffectiveOrg(long entityId, long modelId, long scenarioId, long yearId, long periodId, long cslschemeId) {
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,cslscheme",
                new QFilter[]{new QFilter("id", "=", entityId)});
        if (entity == null || cslschemeId == 0L || entity.getLong("cslscheme") == cslschemeId) {
            return entityId;
        }
        DynamicObject inScheme = QueryServiceHelper.queryOne("bcm_entitymembertree", "id",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("number", "=", entity.getString("number")),
                        new QFilter("cslscheme", "=", cslschemeId)});
        return inScheme == null ? entityId : inScheme.getLong("id");
    }

    /**
     * Refuses a template that is not distributed to the organisation, whose report therefore
     * cannot be opened.
     */
    public static void checkTemplateDistributionOrg(long modelId, long scenarioId, long yearId, long periodId, long orgId, long currencyId,
            long templateId) {
        Set<Long> templates = TemplateDistributionOrgUtil.getOrgDisTemplateMap(modelId, Collections.singleton(templateId),
                Collections.singleton(orgId)).getOrDefault(orgId, Collections.emptySet());
        if (!templates.contains(templateId)) {
            throw new KDBizException(ResManager.loadKDString("报表模板未分配给该组织，无法定位。", "ChkCheckReportListHelper_0", "fi-bcm-business"));
        }
    }
}
