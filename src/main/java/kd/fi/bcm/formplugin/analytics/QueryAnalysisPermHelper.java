package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;

/**
 * Function permission checks of the query, analysis and export pages, on the model: a missing
 * permission stops the action with a message unless the user has root permission on the model.
 */
public class QueryAnalysisPermHelper {

    private static final String PERM_VIEW = "47150e89000000ac";
    private static final String PERM_MODIFY = "4715a0df000000ac";
    private static final String PERM_EXPORT = "1G2FW/G3YIL8";
    private static final String PERM_PRINT = "1VV514IHEN5T";

    /** The multidimensional analysis page. */
    private static final String ANALYSIS_PAGE = "bcm_analyticssolutiondata";

    /** The analysis toolbar items that change the solution or export, with the permission each needs. */
    private static final Map<String, String> ITEM_PERMS = new HashMap<>(8);

    static {
        ITEM_PERMS.put("btn_save", PERM_MODIFY);
        ITEM_PERMS.put("btn_saveother", PERM_MODIFY);
        ITEM_PERMS.put("btn_add", PERM_MODIFY);
        ITEM_PERMS.put("btn_export", PERM_EXPORT);
    }

    private QueryAnalysisPermHelper() {
    }

    /**
     * The user needs the page's permission on the model: viewing when read only, else modifying.
     */
    public static void checkModelFunctionPerm(long modelId, String appNum, String entityId, boolean isReadOnly) {
        check(modelId, appNum, entityId, isReadOnly ? PERM_VIEW : PERM_MODIFY);
    }

    /**
     * The user needs the export (or print) permission of the report list, or of the working paper
     * list for working papers.
     */
    public static void checkModelFunctionPermForExport(long modelId, String appNum, boolean isExport, boolean isWorkPaper) {
        check(modelId, appNum, isWorkPaper ? "bcm_workpaper_list" : "bcm_report_list", isExport ? PERM_EXPORT : PERM_PRINT);
    }

    /**
     * The user needs the viewing permission of the multidimensional analysis page.
     */
    public static void checkMenuPerm(long modelId, String appNum) {
        check(modelId, appNum, ANALYSIS_PAGE, PERM_VIEW);
    }

    /**
     * A toolbar item of the analysis page that changes or exports needs that permission of the
     * page; other items need none beyond viewing.
     */
    public static void checkItemPerm(long modelId, String itemKey, String appNum) {
        String permItem = ITEM_PERMS.get(itemKey);
        if (permItem != null) {
            check(modelId, appNum, ANALYSIS_PAGE, permItem);
        }
    }

    /**
     * Whether the user may see the data of the selected cells (each a dimension -> member map,
     * with the page members): the cells the status engine reports without permission give the
     * message, else the result is empty. With needTrans the page members are not fixed (they are
     * resolved per cell).
     */
    public static String checkPermForAnalysisHelper(QueryStatusCommandInfo info, Map<String, String> pageDimMap,
            Map<String, Map<String, String>> selectedCellsInfoMap, boolean needTrans) {
        List<String> crossDims = new ArrayList<>(8);
        selectedCellsInfoMap.values().forEach(cell -> cell.keySet().forEach(dim -> {
            if (!crossDims.contains(dim) && (needTrans || !pageDimMap.containsKey(dim))) {
                crossDims.add(dim);
            }
        }));
        if (!needTrans) {
            pageDimMap.forEach((dim, member) -> {
                if (!crossDims.contains(dim)) {
                    info.addFixDimension(dim, member);
                }
            });
        }
        info.setCrossDimensions(crossDims);
        for (Map<String, String> cell : selectedCellsInfoMap.values()) {
            List<String> members = new ArrayList<>(crossDims.size());
            crossDims.forEach(dim -> members.add(cell.getOrDefault(dim, pageDimMap.get(dim))));
            info.addCrossMembers(members);
        }
        info.setBizStatusQueryTypes(Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()));
        info.setKeyPacker(membs -> String.join("|", crossDims.stream().map(membs::get).collect(Collectors.toList())));
        Map<String, StatusResult> result = BizStatusServer.queryStatus(new BizStatusContext(info));
        return result.isEmpty() ? "" : ResManager.loadKDString("所选单元格无数据权限。", "QueryAnalysisPermHelper_1", "fi-bcm-formplugin");
    }

    private static void check(long modelId, String appNum, String entityId, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        if (BcmBasePluginUtil.checkPermission(userId, modelId, AppMetadataCache.getAppInfo(appNum).getId(), entityId, permItem) == 0
                && !MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            throw new KDBizException(ResManager.loadKDString("无该功能的操作权限。", "QueryAnalysisPermHelper_0", "fi-bcm-formplugin"));
        }
    }
}
