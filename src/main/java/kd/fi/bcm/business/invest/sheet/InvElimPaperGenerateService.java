package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.operation.AbstractAdjustOperation;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Works on the investment elimination papers (bcm_invlimsheetentity) of an org in a scenario, year and
 * period and logs what it did (bcm_invlimsheetlog). Deleting a paper deletes the adjustment and
 * elimination entries made from it (bcm_rptadjust of source type "investment paper", "invsheet" the
 * paper) with their rows and their linkage entries; a paper with an entry that is submitted, audited
 * or ratified stays, and the reason is kept in the error messages.
 */
public class InvElimPaperGenerateService {

    private static final String PAPER = "bcm_invlimsheetentity";

    private static final String FI_BCM_BUSINESS = "fi-bcm-business";

    private static final Set<String> LOCKED = Arrays.asList(RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.AUDIT,
            RptAdjustStatusEnum.RATIFY).stream().map(RptAdjustStatusEnum::status).collect(Collectors.toSet());

    private final long modelId;

    private final long scenarioId;

    private final long yearId;

    private final long periodId;

    private final long orgId;

    private final InvLimSheetLogConstant.Operation operation;

    private final List<String> errMsg = new ArrayList<>(4);

    private final List<String> logLines = new ArrayList<>(8);

    private int delSheetCount;

    private int delEntryCount;

    public InvElimPaperGenerateService(long modelId, long scenarioId, long yearId, long periodId, long orgId,
            InvLimSheetLogConstant.Operation operation) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
        this.operation = operation;
    }

    /** Deletes the papers of the ids that lie in this scenario, year and period, with their entries. */
    public void deletePaperNormal(Collection<Long> paperIds) {
        if (paperIds == null || paperIds.isEmpty()) {
            return;
        }
        for (DynamicObject paper : QueryServiceHelper.query(PAPER, "id,number,template.number", new QFilter[]{
                new QFilter("id", "in", paperIds), new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)}, "number")) {
            long paperId = paper.getLong("id");
            String paperNumber = paper.getString("template.number");
            List<DynamicObject> entries = new ArrayList<>(QueryServiceHelper.query(AbstractAdjustOperation.ADJUST, "id,number,status",
                    new QFilter[]{new QFilter("invsheet", "=", paperId),
                            new QFilter("sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue())}, "number"));
            List<String> locked = entries.stream().filter(e -> LOCKED.contains(e.getString("status")))
                    .map(e -> e.getString("number")).collect(Collectors.toList());
            if (!locked.isEmpty()) {
                errMsg.add(String.format(ResManager.loadKDString("底稿%1$s的分录%2$s已提交或审核，不能删除", "InvElimPaperGenerateService_0",
                        FI_BCM_BUSINESS), paperNumber, String.join("、", locked)));
                continue;
            }
            Set<Long> entryIds = new HashSet<>(16);
            entries.forEach(e -> entryIds.add(e.getLong("id")));
            if (!entryIds.isEmpty()) {
                QueryServiceHelper.queryPrimaryKeys(AbstractAdjustOperation.ADJUST,
                        new QFilter("linkagelinksource", "in", entryIds).toArray(), null, -1)
                        .forEach(id -> entryIds.add((Long) id));
                AbstractAdjustOperation.deleteAdjusts(entryIds);
            }
            DeleteServiceHelper.delete(PAPER, new QFilter[]{new QFilter("id", "=", paperId)});
            delSheetCount++;
            delEntryCount += entries.size();
            logLines.add(String.format(ResManager.loadKDString("底稿%1$s，分录%2$s个", "InvElimPaperGenerateService_1",
                    FI_BCM_BUSINESS), paperNumber, entries.size()));
        }
    }

    /** Writes what was done as a log row of the operation. */
    public void saveLog() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(InvLimSheetLogConstant.LOG_ENTITY);
        log.set("model", modelId);
        log.set("scenario", scenarioId);
        log.set("year", yearId);
        log.set("period", periodId);
        log.set("entity", orgId);
        log.set("operation", operation.getCode());
        log.set("opname", operation.getName());
        List<String> content = new ArrayList<>(logLines);
        content.addAll(errMsg);
        log.set("content", String.join("\n", content));
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * How a paper's sheet floats (InvSheetTemplateConstant.SpreadTypeEnum code): as the sheet was
     * made ("spreadtype" user object), else as its paper template says, else by rows.
     */
    public static String getSpreadType(Sheet sheet, long templateId) {
        Object type = sheet == null ? null : sheet.getUserObject("spreadtype");
        if (type != null && !type.toString().isEmpty()) {
            return type.toString();
        }
        DynamicObject template = templateId == 0L ? null : QueryServiceHelper.queryOne("bcm_papertemplate", "spreadtype",
                new QFilter[]{new QFilter("id", "=", templateId)});
        String spreadType = template == null ? null : template.getString("spreadtype");
        return spreadType == null || spreadType.isEmpty()
                ? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode()
                : spreadType;
    }

    /** The reasons papers were left. */
    public List<String> getErrMsg() {
        return errMsg;
    }

    public int delSheetCount() {
        return delSheetCount;
    }

    public int delEntryCount() {
        return delEntryCount;
    }
}
