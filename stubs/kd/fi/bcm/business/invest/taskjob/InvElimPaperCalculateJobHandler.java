// Stand-in for the door into the application's investment elimination paper engine, written from the paper list that
// starts it as a background job (its fetch "执行取数" and its rule run "执行规则" come here alike, told apart by a flag
// only). For each paper of the list it takes the relations of the paper's org (bcm_invrelation: orgunit, the paper's
// scenario, year and period, not deleted) and, of each relation's elimination templates (invelimtemplate, and effecttemp
// where the relation page saves them), those of the paper's template (sheettemplate); each template line's formula
// (ruleexprsource) is calculated by the formula engine
// stand-in in the investee's context, on the debit side when ruleexprdept is set, else on the credit side. The paper's
// content (data, the spread model the paper page reads; spreadjson, the sheet it sends the client) becomes a header row and a row
// a calculated line: investor, investee, equity ratio, account, debit, credit (the account cell keeps the account and
// the template's process ids). A line the engine can't calculate is left out and is the paper's error with the
// engine's message. It records the run on each paper (modifier, modify time) and answers {"error": {paper id: text},
// "message"} as the list reads it: a paper that no longer exists is an error. The paper template's own fetch cells are
// not in this tree and are not fetched.
package kd.fi.bcm.business.invest.taskjob;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class InvElimPaperCalculateJobHandler extends AbstractTask {

    private static final String[] HEADER = {"投资方", "被投资方", "权益比例", "科目", "借方", "贷方"};

    /** The columns of a line's account, debit and credit (InvElimSpreadGenerateJobHandler reads them). */
    static final int ACCOUNT_COL = 3;
    static final int DEBIT_COL = 4;
    static final int CREDIT_COL = 5;

    /** The keys of the account cell's user object holding the account and the template's process ids. */
    static final String ACCOUNT_KEY = "account";
    static final String PROCESS_KEY = "process";

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Collection<Long> ids = (Collection<Long>) ObjectSerialUtil.deSerializedBytes((String) params.get("sheetList"));
        Map<Long, DynamicObject> papers = new LinkedHashMap<>(16);
        for (DynamicObject paper : BusinessDataServiceHelper.load("bcm_invlimsheetentity",
                "id,number,model,scenario,year,period,entity,template,data,spreadjson,modifier,modifytime",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            papers.put(paper.getLong("id"), paper);
        }
        Map<String, String> error = new LinkedHashMap<>(4);
        for (Long id : ids) {
            if (!papers.containsKey(id)) {
                error.put(String.valueOf(id), "底稿不存在。");
            }
        }
        List<String> lines = new ArrayList<>(16);
        papers.values().forEach(paper -> {
            List<String> failed = calculate(paper, lines);
            if (!failed.isEmpty()) {
                error.put(String.valueOf(paper.getLong("id")), String.join("; ", failed));
            }
            paper.set("modifier", requestContext.getCurrUserId());
            paper.set("modifytime", TimeServiceHelper.now());
        });
        SaveServiceHelper.save(papers.values().toArray(new DynamicObject[0]));
        String what = Boolean.TRUE.equals(params.get("excuteRule")) ? "执行规则" : "执行取数";
        StringBuilder message = new StringBuilder(String.format("%s：%d个底稿完成。", what, papers.size()));
        lines.forEach(line -> message.append('\n').append(line));
        error.forEach((id, text) -> message.append('\n').append(id).append(": ").append(text));
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("error", error);
        data.put("message", message.toString());
        feedbackCustomdata(data);
    }

    /** Fills the paper's content with its calculated lines (each also added to lines); answers the failed lines. */
    private static List<String> calculate(DynamicObject paper, List<String> lines) {
        long modelId = id(paper.get("model"));
        String model = MemberReader.findModelNumberById(modelId);
        String number = paper.getString("number");
        SpreadManager spread = new SpreadManager(number, null);
        Sheet sheet = spread.getEffectiveSheet();
        // the paper's table starts at the sheet's first cell, as the paper page reads it
        sheet.putUserObject("startRow", 0);
        sheet.putUserObject("startCol", 0);
        for (int col = 0; col < HEADER.length; col++) {
            sheet.getCell(0, col).setValue(HEADER[col]);
        }
        List<String> failed = new ArrayList<>(2);
        int row = 1;
        CalContext context = new CalContext(model, modelId, id(paper.get("year")), id(paper.get("period")),
                id(paper.get("scenario")));
        for (DynamicObject relation : BusinessDataServiceHelper.load("bcm_invrelation",
                "id,shareholder,investeecompany,equvscale,invelimtemplate,effecttemp", new QFilter[]{
                        new QFilter("model", "=", modelId), new QFilter("scenario", "=", id(paper.get("scenario"))),
                        new QFilter("year", "=", id(paper.get("year"))), new QFilter("period", "=", id(paper.get("period"))),
                        new QFilter("orgunit", "=", id(paper.get("entity"))), new QFilter("isdelete", "=", false)})) {
            List<Object> templateIds = new ArrayList<>(2);
            relation.getDynamicObjectCollection("invelimtemplate").forEach(t -> templateIds.add(id(t.get("fbasedataid"))));
            // the links the relation page saves: a template by id (temp) or by group and number (tempnew)
            relation.getDynamicObjectCollection("effecttemp").forEach(t -> templateIds.add(id(t.get(t.get("temp") != null ? "temp" : "tempnew"))));
            if (templateIds.isEmpty()) {
                continue;
            }
            String investor = relation.getDynamicObject("shareholder").getString("number");
            String investee = relation.getDynamicObject("investeecompany").getString("number");
            CalculateService engine = new CalculateService(new CalContext(model, investee, context.getYear(),
                    context.getPeriod(), context.getScenario()));
            for (DynamicObject template : BusinessDataServiceHelper.load("bcm_invelimtemplate",
                    "id,number,process,sheettemplate,invelimtplentry", new QFilter[]{new QFilter("id", "in", templateIds),
                            new QFilter("sheettemplate", "=", id(paper.get("template")))})) {
                for (DynamicObject entry : template.getDynamicObjectCollection("invelimtplentry")) {
                    String formula = entry.getString("ruleexprsource");
                    if (formula == null || formula.trim().isEmpty()) {
                        continue;
                    }
                    Object value = engine.singleCalculate(formula);
                    String where = String.format("%s %s->%s %s %s", number, investor, investee, template.getString("number"),
                            formula);
                    if (value instanceof Throwable) {
                        failed.add(where + ": " + ((Throwable) value).getMessage());
                        continue;
                    }
                    boolean debit = entry.getString("ruleexprdept") != null && !entry.getString("ruleexprdept").trim().isEmpty();
                    DynamicObject account = entry.getDynamicObject("account");
                    sheet.getCell(row, 0).setValue(investor);
                    sheet.getCell(row, 1).setValue(investee);
                    sheet.getCell(row, 2).setValue(relation.getBigDecimal("equvscale"));
                    sheet.getCell(row, ACCOUNT_COL).setValue(account.getString("number"));
                    sheet.getCell(row, ACCOUNT_COL).setUserObject(ACCOUNT_KEY, account.getLong("id"));
                    sheet.getCell(row, ACCOUNT_COL).setUserObject(PROCESS_KEY, id(template.get("process")));
                    sheet.getCell(row, debit ? DEBIT_COL : CREDIT_COL).setValue(value);
                    sheet.getCell(row, debit ? CREDIT_COL : DEBIT_COL).setValue(BigDecimal.ZERO);
                    row++;
                    lines.add(String.format("%s = %s (%s %s)", where, value, account.getString("number"), debit ? "借" : "贷"));
                }
            }
        }
        paper.set("data", JsonSerializerUtil.toJson(spread));
        paper.set("spreadjson", spread.getBook().toJSon());
        return failed;
    }

    private static long id(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
