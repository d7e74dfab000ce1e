package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.vo.SolutionRowColOrder;

/**
 * Gives the solution builder of a kind of ad-hoc analysis (a QuickQueryOpEnum number). The
 * selected members go on rows and columns as the report lays them out; the kind's own dimensions
 * (see AnalyticsSolutionHelper.EXCLUDETYPE_DIM) are spread out: the organisation on the rows,
 * all years and all periods of the scenario on the columns. Every other dimension is a page
 * dimension with the report's member.
 */
public class QuickAnalysticFactory {

    private static final String ENTITY = "Entity";
    private static final String YEAR = "Year";
    private static final String PERIOD = "Period";
    private static final String SCENARIO = "Scenario";

    private QuickAnalysticFactory() {
    }

    public static IQuickAnalyticsService newInstance(String type) {
        List<String> spread = AnalyticsSolutionHelper.EXCLUDETYPE_DIM.getOrDefault(type, Collections.emptyList());
        return (modelId, select, common, rowDims) -> build(modelId, select, common, rowDims, spread);
    }

    private static DynamicObject build(long modelId, Map<String, List<String>> select, Map<String, String> common,
            Collection<String> rowDims, List<String> spread) {
        DynamicObject solution = AnalyticsSolutionHelper.genNewSolutin(modelId, RequestContext.get().getCurrUserId());
        DynamicObjectCollection allDimList = AnalyticsSolutionHelper.getAllDimdyByModelid(modelId);
        Map<String, DynamicObject> allDimMap = AnalyticsSolutionHelper.getDimNum2Dimdy(allDimList);
        List<String> rowColDims = new ArrayList<>(16);
        if (spread.contains(ENTITY)) {
            AnalyticsSolutionHelper.buildDimByOrg(modelId, solution, allDimMap, common, select, rowColDims,
                    select.containsKey("AuditTrail"), select.containsKey("Process"), AnalyticsSolutionHelper.ROW_DIM);
        }
        SolutionRowColOrder order = AnalyticsSolutionHelper.buildRolColForSolution(modelId, select, solution, allDimMap,
                rowColDims, rowDims, spread);
        int orderCol = order.getOrderCol();
        if (spread.contains(YEAR)) {
            AnalyticsSolutionHelper.buildYearDim(modelId, solution, allDimMap, rowColDims, orderCol++, order.getTotal(),
                    AnalyticsSolutionHelper.COL_DIM, memberOf(YEAR, select, common));
        }
        if (spread.contains(PERIOD)) {
            AnalyticsSolutionHelper.buildPeriodDim(modelId, solution, allDimMap, rowColDims, orderCol, order.getTotal(),
                    AnalyticsSolutionHelper.COL_DIM, memberOf(SCENARIO, select, common), memberOf(PERIOD, select, common));
        }
        AnalyticsSolutionHelper.buildPageDimForSolution(modelId, common, solution, allDimList, allDimMap, rowColDims);
        return solution;
    }

    /**
     * The report's member of the dimension, else the first selected one.
     */
    private static String memberOf(String dim, Map<String, List<String>> select, Map<String, String> common) {
        String member = common.get(dim);
        if (member == null || member.isEmpty()) {
            List<String> members = select.get(dim);
            member = members == null || members.isEmpty() ? null : members.get(0);
        }
        return member;
    }
}
