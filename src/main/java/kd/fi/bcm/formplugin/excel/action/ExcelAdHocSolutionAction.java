/*
 * Reads, saves and deletes ad-hoc analysis solutions stored as bcm_analyticssoluentry rows,
 * converting them to and from the AdHocSolution and AdHocSolutionDimMember objects the add-in
 * exchanges. PANELS maps each add-in position to its entry collection and its dimension, order and
 * member fields, and every read and write of the panels goes through it. A single solution is
 * fetched only through loadSolution, so an id of null or 0 always reads as no solution. Saving
 * replaces all panel entries of the row with the given dimMembers.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolution;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolutionDimMember;

/**
 * The ad-hoc analysis solutions of a model as the Excel add-in keeps them: rows of bcm_analyticssoluentry with
 * their page, row and column dimension entries (the same rows the analysis pages keep). Request keys: modelId,
 * solutionId; a solution to save is given as {id, name, modelId, dimMembers: [{dimensionNumber, position, orderIndex,
 * members}]}.
 */
public class ExcelAdHocSolutionAction {

    private static final String SOLUTION = "bcm_analyticssoluentry";
    /**
     * Each row holds the position name the add-in sends, the entry collection, the dimension
     * field, the order field and the member field. The field names differ per panel, so indexes 0
     * to 4 must keep this order for panelOf, saveSolution and toSolution.
     */
    private static final String[][] PANELS = {
            {"page", "pagedim", "dimid", "orderindex", "menberid"},
            {"row", "rowdim", "rowdimid", "roworderindex", "rowmenberid"},
            {"col", "coldim", "columndimid", "colorderindex", "columnmenberid"}};

    private ExcelAdHocSolutionAction() {
    }

    /** The model's solutions (without their dimensions), by number. */
    public static List<AdHocSolution> getSolutionList(Map<String, Object> param) {
        List<AdHocSolution> result = new ArrayList<>(16);
        // Only id, number, name and model are loaded, which is why dimensions are not read here;
        // the list is ordered by solution number.
        for (DynamicObject row : BusinessDataServiceHelper.load(SOLUTION, "id,solutionnumber,name,model",
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(param.get("modelId")))}, "solutionnumber")) {
            result.add(toSolution(row, false));
        }
        return result;
    }

    /** The solution of solutionId with its dimensions; null when there is none. */
    public static AdHocSolution getSolution(Map<String, Object> param) {
        DynamicObject row = loadSolution(param.get("solutionId"));
        return row == null ? null : toSolution(row, true);
    }

    /** The dimensions of the solution of solutionId (none when there is no such solution). */
    public static List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        AdHocSolution solution = getSolution(param);
        // Returns an empty list rather than null, so the caller always gets a list.
        return solution == null ? new ArrayList<>() : solution.getDimMembers();
    }

    /** Saves the solution (a new one when it has no stored id) with its dimensions; the reply holds its id. */
    public static ExcelApiOutput saveSolution(Map<String, Object> solution) {
        long modelId = LongUtil.toLong(solution.get("modelId"));
        DynamicObject row = loadSolution(solution.get("id"));
        // A missing id, an id of 0 or an unknown id all lead to a new row from
        // AnalyticsSolutionHelper for the current user; an existing row gets its update user and
        // time set instead.
        if (row == null) {
            row = AnalyticsSolutionHelper.genNewSolutin(modelId, RequestContext.get().getCurrUserId());
        } else {
            row.set("updateuserid", RequestContext.get().getCurrUserId());
            row.set("updatetime", TimeServiceHelper.now());
        }
        // A missing name keeps whatever name the row already holds.
        if (solution.get("name") != null) {
            row.set("name", solution.get("name"));
        }
        Map<String, DynamicObject> dims = AnalyticsSolutionHelper.getDimNum2Dimdy(AnalyticsSolutionHelper.getAllDimdyByModelid(modelId));
        for (String[] panel : PANELS) {
            // All three panels are emptied before they are refilled, so the saved entries are
            // exactly those in dimMembers; any dimension left out is removed.
            row.getDynamicObjectCollection(panel[1]).clear();
        }
        // A missing or non-list dimMembers saves the solution with no dimensions.
        List<?> members = solution.get("dimMembers") instanceof List ? (List<?>) solution.get("dimMembers") : new ArrayList<>();
        for (Object item : members) {
            Map<?, ?> member = (Map<?, ?>) item;
            String[] panel = panelOf(String.valueOf(member.get("position")));
            String dimNumber = String.valueOf(member.get("dimensionNumber"));
            // Stops at the first unknown position or dimension number, such as position "filter",
            // and returns before save, so nothing from this call is persisted.
            if (panel == null || !dims.containsKey(dimNumber)) {
                return new ExcelApiOutput(false, String.format("维度%s不在模型中或位置%s无效。", dimNumber, member.get("position")));
            }
            DynamicObject entry = row.getDynamicObjectCollection(panel[1]).addNew();
            entry.set(panel[2], dims.get(dimNumber));
            // A present orderIndex must arrive as a number because it is cast to Number; an absent
            // one becomes 0.
            entry.set(panel[3], member.get("orderIndex") == null ? 0 : ((Number) member.get("orderIndex")).intValue());
            // members is stored as the text String.valueOf gives for it, or null when absent.
            entry.set(panel[4], member.get("members") == null ? null : String.valueOf(member.get("members")));
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        // The id is read after save, so a new row's id is returned as well.
        return new ExcelApiOutput(row.getLong("id"));
    }

    /** Deletes the solution of solutionId; refused when there is none. */
    public static ExcelApiOutput deleteSolution(Map<String, Object> param) {
        DynamicObject row = loadSolution(param.get("solutionId"));
        if (row == null) {
            return new ExcelApiOutput(false, "方案不存在。");
        }
        DeleteServiceHelper.delete(SOLUTION, new QFilter[]{new QFilter("id", "=", row.getLong("id"))});
        return new ExcelApiOutput(true);
    }

    private static DynamicObject loadSolution(Object id) {
        // Null and 0 both mean no solution, without a query.
        if (id == null || LongUtil.toLong(id) == 0L) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(SOLUTION, "id", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(id))});
        // An id-only query checks that the row exists; only then is the full row with its entry
        // collections loaded.
        return rows.length == 0 ? null : BusinessDataServiceHelper.loadSingle(rows[0].getPkValue(), SOLUTION);
    }

    private static String[] panelOf(String position) {
        for (String[] panel : PANELS) {
            if (panel[0].equals(position)) {
                return panel;
            }
        }
        return null;
    }

    private static AdHocSolution toSolution(DynamicObject row, boolean withDims) {
        AdHocSolution solution = new AdHocSolution();
        solution.setId(row.getLong("id"));
        solution.setNumber(row.getString("solutionnumber"));
        solution.setName(row.getString("name"));
        Object model = row.get("model");
        // model is read as an id whether it holds the referenced object or a plain value.
        solution.setModelId(model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : LongUtil.toLong(model));
        if (withDims) {
            for (String[] panel : PANELS) {
                DynamicObjectCollection entries = row.getDynamicObjectCollection(panel[1]);
                for (DynamicObject entry : entries) {
                    AdHocSolutionDimMember member = new AdHocSolutionDimMember();
                    DynamicObject dim = entry.getDynamicObject(panel[2]);
                    // An entry with an empty dimension reference still appears, without a
                    // dimension id or number.
                    if (dim != null) {
                        member.setDimensionId(dim.getLong("id"));
                        member.setDimensionNumber(dim.getString("number"));
                    }
                    member.setPosition(panel[0]);
                    member.setOrderIndex(entry.getInt(panel[3]));
                    member.setMembers(entry.getString(panel[4]));
                    solution.getDimMembers().add(member);
                }
            }
        }
        return solution;
    }
}
