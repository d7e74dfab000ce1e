/*
 * Service entry points that take a consolidation context as JSON text, rebuild it as an
 * ExecuteContext and pass it to the MergeControlService singleton. Both convert and calculate
 * parse the text through context, which reads each dimension through item. Convert returns
 * whatever text the service's convert call gives back. Calculate returns null once the synchronous
 * calculation call has returned.
 */
package kd.fi.bcm.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

/**
 * The consolidation control micro-service (fi.bcm MergeControlMsService) that the conversion and calculation jobs
 * call with a consolidation context as its JSON text (ExecuteContext.toString). Each answers with the error text,
 * null when the run succeeded.
 */
public class MergeControlMsServiceImpl {

    /**
     * Converts the context's org along its conversion path (nowPaths) at its scenario, year and period.
     */
    public String convert(String ctx) {
        return MergeControlService.getInstance().convert(context(ctx));
    }

    /**
     * Calculates the context's org at its scenario, year and period.
     */
    public String calculate(String ctx) {
        ExecuteContext context = context(ctx);
        // The fixed item pins the calculation to one model, scenario, year, period and org, all
        // taken from the parsed context.
        FixedItem fixedItem = FixedItem.newOne(context.getModel(), context.getScenario(), context.getFy(), context.getPeriod(),
                context.getOrg());
        MergeControlService.getInstance().syncExecuteCalculate(fixedItem, MergeControlService.getInstance().getDefaultCalculateCondition());
        return null;
    }

    /**
     * fastjson's getBooleanValue and getLongValue give false and 0 for keys the text lacks, so a
     * context such as {"model":{"id":1,"number":"M"}} parses with every flag off and user id 0.
     */
    private static ExecuteContext context(String text) {
        JSONObject json = JSON.parseObject(text);
        ExecuteContext ctx = new ExecuteContext(item(json, "model"), item(json, "org"), item(json, "fy"), item(json, "period"),
                item(json, "scenario"), json.getBooleanValue("isCsl"));
        ctx.setCsl(json.getBooleanValue("csl"));
        ctx.setUserId(json.getLongValue("userId"));
        ctx.setFromRpt(json.getBooleanValue("fromRpt"));
        ctx.setSingleCalc(json.getBooleanValue("singleCalc"));
        ctx.setSkipCheck(json.getBooleanValue("skipCheck"));
        ctx.setSkipEcRule(json.getBooleanValue("skipEcRule"));
        ctx.setSkipPcRule(json.getBooleanValue("skipPcRule"));
        ctx.setSkipInvElim(json.getBooleanValue("skipInvElim"));
        ctx.setContainNotMergeMember(json.getBooleanValue("containNotMergeMember"));
        ctx.setKeepEntity(json.getBooleanValue("keepEntity"));
        ctx.setEntryCtx(json.getBooleanValue("entryCtx"));
        ctx.setMergeSum(json.getBooleanValue("mergeSum"));
        ctx.setPcCurrencyNumber(json.getString("pcCurrencyNumber"));
        // The path list is never null: without a nowPaths array the context gets an empty list.
        List<Pair<Long, String>> paths = new ArrayList<>(2);
        JSONArray nowPaths = json.getJSONArray("nowPaths");
        if (nowPaths != null) {
            for (int i = 0; i < nowPaths.size(); i++) {
                // Each path entry is an object whose p1 is read as a Long and p2 as a String, kept
                // in array order.
                JSONObject pair = nowPaths.getJSONObject(i);
                paths.add(Pair.onePair(pair.getLong("p1"), pair.getString("p2")));
            }
        }
        ctx.setNowPaths(paths);
        ctx.setTemplateNumber(json.getString("templateNumber"));
        ctx.setCvtScope(json.getString("cvtScope"));
        return ctx;
    }

    /**
     * A dimension absent from the JSON gives null; otherwise its id and number, so
     * {"id":7,"number":"FY2"} becomes item 7 with number FY2.
     */
    private static SimpleItem item(JSONObject json, String key) {
        JSONObject item = json.getJSONObject(key);
        return item == null ? null : SimpleItem.newOne(item.getLong("id"), item.getString("number"));
    }
}
