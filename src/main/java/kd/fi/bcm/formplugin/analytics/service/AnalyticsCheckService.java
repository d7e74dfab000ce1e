package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Checks of the multidimensional analysis page: whether the solution's layout changed and whether
 * every header entry names a member of each of its dimensions. An incomplete header is kept in the
 * page cache ("checkTableHeadCount" = "true") until it is complete again.
 */
public class AnalyticsCheckService {

    private static final String INCOMPLETE = "checkTableHeadCount";

    private static final AnalyticsCheckService INSTANCE = new AnalyticsCheckService();

    private AnalyticsCheckService() {
    }

    public static AnalyticsCheckService getCheckService() {
        return INSTANCE;
    }

    /**
     * Whether the row or column layout (dimensions, their order and members) of the serialized
     * solution differs from the old solution.
     */
    public boolean checkSolutionIsChange(String solutionSerial, DynamicObject oldSolution) {
        if (oldSolution == null) {
            return true;
        }
        DynamicObject newSolution = ObjectSerialUtil.deSerializedBytes(solutionSerial);
        return !layout(newSolution, "rowdim", "rowdimid", "roworderindex", "rowmenberid")
                .equals(layout(oldSolution, "rowdim", "rowdimid", "roworderindex", "rowmenberid"))
                || !layout(newSolution, "coldim", "columndimid", "colorderindex", "columnmenberid")
                .equals(layout(oldSolution, "coldim", "columndimid", "colorderindex", "columnmenberid"));
    }

    private static List<String> layout(DynamicObject solution, String entry, String dimField, String orderField, String memberField) {
        List<String> layout = new ArrayList<>(8);
        for (DynamicObject row : solution.getDynamicObjectCollection(entry)) {
            DynamicObject dim = row.getDynamicObject(dimField);
            layout.add((dim == null ? "" : dim.getString("number")) + ";" + row.get(orderField) + ";" + row.get(memberField));
        }
        return layout;
    }

    /**
     * After a member was put into the header cell at r, c: records whether some header entry of
     * the sheet still lacks a member.
     */
    public void checkCompleteDimMem(IPageCache pageCache, Sheet sheet, boolean isRow, int r, int c) {
        if (isIncomplete(sheet.getRowHeader(), sheet.getColHeader().getDimNums().size())
                || isIncomplete(sheet.getColHeader(), sheet.getRowHeader().getDimNums().size())) {
            pageCache.put(INCOMPLETE, "true");
        } else {
            pageCache.remove(INCOMPLETE);
        }
    }

    private static boolean isIncomplete(Header header, int start) {
        for (int i = start; i < header.getObjects().size(); i++) {
            if (MDQADataQueryHelper.isNotCompleteDimMem(header.get(i, false), header.getDimNums(), true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether every row and column dimension of the page's solution has members chosen; otherwise
     * the user is told.
     */
    public boolean checkRowColDimHasMember(IFormView view, IPageCache pageCache, long modelId) {
        DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
        boolean hasMember = solution != null && hasMembers(solution, "rowdim", "rowmenberid")
                && hasMembers(solution, "coldim", "columnmenberid");
        if (!hasMember) {
            view.showTipNotification(ResManager.loadKDString("请为行列维度选择成员。", "AnalyticsCheckService_2", "fi-bcm-formplugin"));
        }
        return hasMember;
    }

    private static boolean hasMembers(DynamicObject solution, String entry, String memberField) {
        for (DynamicObject row : solution.getDynamicObjectCollection(entry)) {
            Object members = row.get(memberField);
            if (members == null || members.toString().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Data may be saved only when every header entry is complete; otherwise the user is told.
     */
    public boolean checkDimCompleteBeforeSaveData(IFormView view, IPageCache pageCache) {
        if ("true".equals(pageCache.get(INCOMPLETE))) {
            view.showTipNotification(ResManager.loadKDString("行列维度成员未填写完整，请先完善后再保存数据。",
                    "AnalyticsCheckService_0", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }
}
