// Stand-in for the door into the application's investment elimination paper engine, written from the paper list that
// starts it as a background job. It turns each paper's content as the paper calculation (InvElimPaperCalculateJobHandler)
// leaves it (a header row, then a row a line: investor, investee, equity ratio, account, debit, credit, the account cell
// keeping the account and process ids) into one elimination entry of the paper (bcm_rptadjust of source type
// "investment paper", invsheet the paper, on the paper's org, scenario, year and period, the lines' process, saved,
// normal journal, numbered by the numbering rule of bcm_rptadjust) with a data row a line with an amount, as the
// check-and-offset path builds one (CheckRecordHelper sets its balance); the paper's earlier entries are deleted first,
// and a paper whose earlier entry is submitted, audited or ratified gets none. It answers {"success": [entry ids],
// "dealCount", "message": [...]} naming each paper: one without content, or without an amount, as having no entry.
package kd.fi.bcm.business.invest.taskjob;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.operation.AbstractAdjustOperation;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

public class InvElimSpreadGenerateJobHandler extends AbstractTask {

    private static final Set<String> LOCKED = new HashSet<>(Arrays.asList(RptAdjustStatusEnum.COMMIT.status(),
            RptAdjustStatusEnum.AUDIT.status(), RptAdjustStatusEnum.RATIFY.status()));

    /** The paper's fields an entry and its data rows take. */
    private static final String[] PAPER_FIELDS = {"model", "scenario", "year", "period", "entity"};

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Collection<DynamicObject> papers = (Collection<DynamicObject>) ObjectSerialUtil.deSerializedBytes((String) params.get("sheetList"));
        List<String> message = new ArrayList<>(papers.size());
        List<Object> success = new ArrayList<>(papers.size());
        for (DynamicObject paper : papers) {
            String data = paper.getString("data");
            String number = paper.getString("template.number");
            DynamicObject made = data == null || data.trim().isEmpty() ? null : makeEntry(paper.getLong("id"), data, message, number);
            if (made != null) {
                success.add(made.getPkValue());
                message.add(String.format("底稿%s生成分录%s。", number, made.getString("number")));
            } else if (data == null || data.trim().isEmpty()) {
                message.add(String.format("底稿%s没有数据，未生成分录。", number));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("success", success);
        result.put("dealCount", success.size());
        result.put("message", message);
        feedbackCustomdata(result);
    }

    /** The paper's new entry, saved; null (with the reason in message) when it makes none. */
    private static DynamicObject makeEntry(long paperId, String data, List<String> message, String number) {
        Sheet sheet = JsonSerializerUtil.toSpreadManager(data).getEffectiveSheet();
        DynamicObject paper = QueryServiceHelper.queryOne("bcm_invlimsheetentity", String.join(",", PAPER_FIELDS),
                new QFilter[]{new QFilter("id", "=", paperId)});
        List<DynamicObject> earlier = new ArrayList<>(QueryServiceHelper.query(AbstractAdjustOperation.ADJUST, "id,number,status",
                new QFilter[]{new QFilter("invsheet", "=", paperId),
                        new QFilter("sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue())}));
        for (DynamicObject entry : earlier) {
            if (LOCKED.contains(entry.getString("status"))) {
                message.add(String.format("底稿%s的分录%s已提交或审核，未生成分录。", number, entry.getString("number")));
                return null;
            }
        }
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject(AbstractAdjustOperation.ADJUST);
        head.set("id", DB.genGlobalLongId());
        DynamicObject proto = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        DynamicObjectCollection rows = new DynamicObjectCollection(proto.getDynamicObjectType(), null);
        long process = 0L;
        for (int r = 1; r < sheet.getMaxRowCount(); r++) {
            Cell account = sheet.getCell(r, InvElimPaperCalculateJobHandler.ACCOUNT_COL, false);
            BigDecimal debit = amount(sheet.getCell(r, InvElimPaperCalculateJobHandler.DEBIT_COL, false));
            BigDecimal credit = amount(sheet.getCell(r, InvElimPaperCalculateJobHandler.CREDIT_COL, false));
            if (account == null || account.getUserObject(InvElimPaperCalculateJobHandler.ACCOUNT_KEY) == null
                    || debit.signum() == 0 && credit.signum() == 0) {
                continue;
            }
            process = ((Number) account.getUserObject(InvElimPaperCalculateJobHandler.PROCESS_KEY)).longValue();
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            row.set("id", DB.genGlobalLongId());
            row.set("adjust", head.getPkValue());
            for (String field : PAPER_FIELDS) {
                row.set(field, paper.get(field));
            }
            row.set("account", account.getUserObject(InvElimPaperCalculateJobHandler.ACCOUNT_KEY));
            row.set("process", process);
            row.set("debit", debit);
            row.set("credit", credit);
            row.set("dseq", rows.size() + 1);
            row.set("showseq", rows.size() + 1);
            row.set("groupnum", 1);
            row.set("isdefaultcurrency", "1");
            rows.add(row);
        }
        if (rows.isEmpty()) {
            message.add(String.format("底稿%s未生成分录。", number));
            return null;
        }
        Set<Long> earlierIds = new HashSet<>(8);
        earlier.forEach(entry -> earlierIds.add(entry.getLong("id")));
        if (!earlierIds.isEmpty()) {
            AbstractAdjustOperation.deleteAdjusts(earlierIds);
        }
        long modelId = paper.getLong("model");
        for (String field : PAPER_FIELDS) {
            head.set(field, paper.get(field));
        }
        head.set("belongorg", paper.get("entity"));
        head.set("process", MemberReader.findMemberById(modelId, "bcm_processmembertree", process).getNumber());
        head.set("status", RptAdjustStatusEnum.SAVE.status());
        head.set("journaltype", JournalTypeEnum.NORMAL.getKey());
        head.set("sourcetype", ElimRptAdjSourceTypeEnum.SHEETINV.getValue());
        head.set("invsheet", paperId);
        head.set("name", number);
        String[] numbers = CodeRuleServiceHelper.getBatchNumber(AbstractAdjustOperation.ADJUST, head, null, 1);
        head.set("number", numbers.length > 0 ? numbers[0] : number);
        head.set("creator", RequestContext.get().getCurrUserId());
        head.set("createtime", TimeServiceHelper.now());
        CheckRecordHelper.resetAdjustBalance(modelId, Collections.singletonList(head), rows);
        SaveServiceHelper.save(new DynamicObject[]{head});
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return head;
    }

    private static BigDecimal amount(Cell cell) {
        Object value = cell == null ? null : cell.getValue();
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
