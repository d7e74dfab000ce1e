package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.MultiDimQueryAnalysisPlugin;
import kd.fi.bcm.formplugin.analytics.SearchHelper;

/**
 * The analytics solution (bcm_analyticssoluentry: row, column and page dimension entries) shown
 * on a multidimensional analysis page: kept serialized in the page cache, opened from the
 * solution list, saved and saved as a new one.
 */
public class AnalyticsSolutionService {

    private static final String SOLUTION = "bcm_analyticssoluentry";

    /** The page-cache key of the serialized solution on the page. */
    private static final String SERIAL_KEY = "solution_serial";

    /** The page where a solution is named and saved. */
    private static final String SAVE_FORM = "bcm_analyticssolusave";

    private static final String PLUS = "+  ";

    private static final String MINUS = "-  ";

    private static final AnalyticsSolutionService INSTANCE = new AnalyticsSolutionService();

    private AnalyticsSolutionService() {
    }

    public static AnalyticsSolutionService getAnalyticsSolutionService() {
        return INSTANCE;
    }

    /**
     * The solution on the page: the one cached, else the saved one the page was opened on; null
     * when there is neither.
     */
    public DynamicObject getAnalyticsSolutionDynamicObject(IFormView view, IPageCache pageCache) {
        String serial = pageCache.get(SERIAL_KEY);
        if (serial != null) {
            return ObjectSerialUtil.deSerializedBytes(serial);
        }
        Object solutionId = SearchHelper.getObjectCache(view, "solutionId");
        if (solutionId == null) {
            return null;
        }
        DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, SOLUTION);
        cacheAnalyticsSolutionSerial(pageCache, solution);
        return solution;
    }

    public void cacheAnalyticsSolutionSerial(IPageCache pageCache, String solutionSerial) {
        pageCache.put(SERIAL_KEY, solutionSerial);
    }

    public void cacheAnalyticsSolutionSerial(IPageCache pageCache, DynamicObject solution) {
        pageCache.put(SERIAL_KEY, ObjectSerialUtil.toByteSerialized(solution));
    }

    /**
     * The id of the member of the dimension whose header text (as the show type writes it: the
     * number, the name, or "number name"; marks and indent ignored) is given; 0 when none.
     */
    public long getMemberIdByName(String showType, String dimNum, String text, long modelId) {
        String value = text.replaceAll("^[\u3000 ]+", "");
        if (value.startsWith(PLUS) || value.startsWith(MINUS)) {
            value = value.substring(PLUS.length());
        }
        value = value.trim();
        if ("btn_name".equalsIgnoreCase(showType)) {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("name", "=", value);
            DynamicObject member = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimNum), "id",
                    new QFilter[] {filter});
            return member == null ? 0L : member.getLong("id");
        }
        if (!"btn_number".equalsIgnoreCase(showType) && value.contains(" ")) {
            value = value.substring(0, value.indexOf(' '));
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, value);
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
    }

    /**
     * A new solution of the model: the first of the given dimensions on the rows, the others on
     * the columns (each with its root member), every other dimension on the page without a member.
     */
    public DynamicObject getDefaultSolution(IFormView view, long modelId, List<String> layoutDims) {
        DynamicObject solution = AnalyticsSolutionHelper.genNewSolutin(modelId, RequestContext.get().getCurrUserId());
        DynamicObjectCollection allDims = AnalyticsSolutionHelper.getAllDimdyByModelid(modelId);
        Map<String, DynamicObject> allDimMap = AnalyticsSolutionHelper.getDimNum2Dimdy(allDims);
        Map<String, List<String>> select = new HashMap<>(4);
        for (String dim : layoutDims) {
            if (allDimMap.containsKey(dim)) {
                select.put(dim, Collections.singletonList(dim));
            }
        }
        List<String> rowColDims = new ArrayList<>(8);
        List<String> rowDims = layoutDims.isEmpty() ? Collections.emptyList() : Collections.singletonList(layoutDims.get(0));
        AnalyticsSolutionHelper.buildRolColForSolution(modelId, select, solution, allDimMap, rowColDims, rowDims, null);
        AnalyticsSolutionHelper.buildPageDimForSolution(modelId, new HashMap<>(1), solution, allDims, allDimMap, rowColDims);
        return solution;
    }

    /**
     * Opens the list of the model's solutions to pick one (its id comes back to the callback).
     */
    public void openSolutionList(IFormView view, long modelId, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(SOLUTION);
        parameter.setLookUp(true);
        parameter.setListFilterParameter(new ListFilterParameter(new QFilter("model", "=", modelId), "solutionnumber"));
        parameter.setCustomParam("model", modelId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * Opens the page that names and saves the page's solution, with the page members chosen (the
     * saved solution's id comes back to the callback); key tells the toolbar item (save as, new).
     */
    public void openAddOrSaveOtherPage(IFormView view, IPageCache pageCache, CloseCallBack closeCallBack, String key,
            Map<Long, Object> pageDimValueMap, long modelId) {
        DynamicObject solution = getAnalyticsSolutionDynamicObject(view, pageCache);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SAVE_FORM);
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("key", key);
        if (solution != null) {
            setPageMembers(solution, pageDimValueMap);
            parameter.setCustomParam("solutionSerial", ObjectSerialUtil.toByteSerialized(solution));
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * Saves the page's solution with the page members chosen; a solution never saved is named on
     * the save page first.
     */
    public void saveSolution(IFormView view, IPageCache pageCache, long modelId, String bizEntityNumber,
            Map<Long, Object> pageDimValueMap) {
        DynamicObject solution = getAnalyticsSolutionDynamicObject(view, pageCache);
        if (solution == null || !QueryServiceHelper.exists(SOLUTION, solution.getPkValue())) {
            openAddOrSaveOtherPage(view, pageCache, new CloseCallBack(MultiDimQueryAnalysisPlugin.class.getName(), "save_other"),
                    "btn_saveother", pageDimValueMap, modelId);
            return;
        }
        setPageMembers(solution, pageDimValueMap);
        solution.set("updateuserid", RequestContext.get().getCurrUserId());
        solution.set("updatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {solution});
        cacheAnalyticsSolutionSerial(pageCache, solution);
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiDimQueryAnalysisPlugin_19", "fi-bcm-formplugin"));
    }

    /**
     * Sets each page entry's member to the one chosen for its dimension (dimension id -> member id).
     */
    private static void setPageMembers(DynamicObject solution, Map<Long, Object> pageDimValueMap) {
        for (DynamicObject entry : solution.getDynamicObjectCollection("pagedim")) {
            DynamicObject dim = entry.getDynamicObject("dimid");
            if (dim != null && pageDimValueMap.containsKey(dim.getLong("id"))) {
                Object member = pageDimValueMap.get(dim.getLong("id"));
                entry.set("menberid", member instanceof DynamicObject ? ((DynamicObject) member).getPkValue() : member);
            }
        }
    }
}
