package kd.fi.bcm.formplugin.analytics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.QuickQueryMultilangOpEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;

public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        super.spreadF7LookUpData(args);
        String dimNum = MDQADataQueryHelper.getDimNum(getEffectiveSheet(), args.getR(), args.getC());
        if (StringUtils.isEmpty(dimNum)) {
            return;
        }
        QFilter qFilter = new QFilter("model", "=", getModelId());
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "report", entity, args, qFilter);
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        Sheet sheet = getEffectiveSheet();
        String dimNum = MDQADataQueryHelper.getDimNum(sheet, arg.getR(), arg.getC());
        if (StringUtils.isEmpty(dimNum)) {
            return;
        }
        long modelId = this.getModelId();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        // A row index greater than the number of column dimensions counts as a row-header cell.
        // With 2 column dimensions, row 3 is a row cell, while row 2 still belongs to the column
        // header.
        boolean isRow = arg.getR() > colDimSize;
        long memberId = arg.getId();
        showF7CellValue(modelId, arg.getR(), arg.getC(), sheet, colDimSize, memberId, dimNum, isRow);
        // 检测行列的维度点是否都已填写完成
        AnalyticsCheckService.getCheckService().checkCompleteDimMem(getPageCache(), sheet, isRow, arg.getR(), arg.getC());
    }

    private void showF7CellValue(long modelId, int r, int c, Sheet sheet, int colDimSize, Long memberId, String dimNum, boolean isRow) {

        int max = isRow ? sheet.getMaxRowHeaderSize() : sheet.getMaxColHeaderSize();
        int start = isRow ? r : c;
        // 数据单元格的起始坐标
        Header rHeader = sheet.getRowHeader();
        Header cHeader = sheet.getColHeader();
        int rDimSzie = rHeader.getDimNums().size();
        // 需要锁定/解锁的单元格的起始坐标
        int cur = isRow ? r : colDimSize;
        int cuc = isRow ? rDimSzie : c;
        // 根据维度类别、成员ID找出该成员节点
        IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId,
                DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
        // An unknown member leaves both the header and the cell unchanged.
        if (treeNode == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        // 如果是行元素，获取行表头对象；否则，列表头
        Header header = isRow ? rHeader : cHeader;
        // 将选择的成员填入对应点的表头信息
        HeadObject headObject = header.get(start, start > max);
        // 获取组织视图的节点名称与节点编号的对应关系
        Map<String, String> orgNameMap = new HashMap<>(16);
        // The organisation name map is filled only for the entity dimension. Other dimensions get
        // an empty map.
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            List<IDNumberTreeNode>[] dimAndMember = new List[1];
            dimAndMember[0] = Collections.singletonList(treeNode);
            orgNameMap = getOrgNameMap(dimAndMember);
        }
        headObject.addMember(dimNum, MDQADataQueryHelper.getHeadMap(treeNode, orgNameMap));
        // 刷新前台单元格的信息
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
        String showValue = headObject.getShowValue(getModel().getValue("showtype").toString(), dimNum);
        invoker.updataValue(r, c, showValue);
        // The server-side sheet gets the same text as the client, so the cached spread model
        // matches what is shown.
        sheet.getCell(r, c).setValue(showValue);
        // 是否行列的维度点都已经成员数据
        boolean notCompleteDimMem = MDQADataQueryHelper.isNotCompleteDimMem(headObject, header.getDimNums());
        // 锁定或解锁数据单元格
        if (notCompleteDimMem) {
            // The range covers one full data row or column. With 10 row-header objects and 2
            // column dimensions, a column cell locks 8 rows and 1 column.
            invoker.lockCell(cur, cuc, isRow ? 1 : rHeader.getObjects().size() - colDimSize,
                    isRow ? cHeader.getObjects().size() - rDimSzie : 1);
        } else {
            invoker.unlockCell(cur, cuc, isRow ? 1 : rHeader.getObjects().size() - colDimSize,
                    isRow ? cHeader.getObjects().size() - rDimSzie : 1);
        }
        // The header cell the user just filled stays locked whether or not the data cells were
        // unlocked.
        MultiDimQAStyleService.lockTableHead(invoker, r, c, 1, 1);

        // Data is rebuilt only when this header is complete and every page dimension is selected.
        // Otherwise only the header styling is reset.
        if (!notCompleteDimMem && checkPageDimAllSelect(true)) {
            MultiDimQueryAnalysisPlugin.RangeWindow curLastWindow = this.getRangeWindow();
            buildSpreadData(curLastWindow, sheet, true);
        } else {
            // Batch mode queues the border, header and colour calls, and startToInvoke sends them
            // to the client together.
            invoker.setBatch(true);
            MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
            MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
            // 这一块单元格的样式，重新设置回原来的样式
            Map<String, Object> style = new HashMap<>(16);
            style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), MultiDimQAStyleService.DEFAULT_BACKCOLOR);
            style.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), MultiDimQAStyleService.DEFAULT_FORECOLOR);
            invoker.setStyle(isRow ? r : 0, isRow ? 0 : c, isRow ? 1 : sheet.getMaxRowHeaderSize(), isRow ? sheet.getMaxColHeaderSize() : 1, style);
            invoker.startToInvoke();
        }
    }

    /**
     * Checks run in order: button permission, then config parameter CM008, then page dimensions,
     * then header completeness. The first failure returns false and nothing is written.
     */
    private boolean saveData() {
        checkPerm("btn_savedata");
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM008")) {
            getView().showTipNotification(ResManager.loadKDString("当前用户没有权限，无法修改数据", "MultiDimQueryAnalysisPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (!checkPageDimAllSelect(true)) {
            return false;
        }
        if (!AnalyticsCheckService.getCheckService().checkDimCompleteBeforeSaveData(getView(), getPageCache())) {
            return false;
        }
        try (TXHandle tx = TX.required()) {
            try {
                VerifyResult verifyResult = MDQADataQueryHelper.saveDataForMDQAD(getEffectiveSheet(), getModelId(),
                        getPageDimParam());
                // A non-empty verify result is shown as a tip, but the save still commits.
                if (null != verifyResult && !verifyResult.isEmpty()) {
                    getView().showTipNotification(verifyResult.toString());
                }
            } catch (KDBizException biz) {
                // A business error rolls back and shows its message. Any other exception rolls
                // back and is rethrown.
                tx.markRollback();
                getView().showTipNotification(biz.getMessage());
                return false;
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        // The spread model is cached, the success message shown and the log written only after the
        // transaction closes without error.
        cacheSpreadModel();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiDimQueryAnalysisPlugin_19", "fi-bcm-formplugin", new Object[0]));
        writeMultiLangLog(
                new OpNameMultiLangEnumBridge("保存数据", "MultiDimQueryAnalysisPlugin_20",
                        "fi-bcm-formplugin", "Save Data"),
                new OPDescMultiLangEnumBridge("保存数据成功", "MultiDimQueryAnalysisPlugin_21",
                        "fi-bcm-formplugin", null));
        return true;
    }

    private void refreshData(boolean isShowMsg, boolean isRefresh) {
        this.showLoading();
        try {
            // An empty sheet, or one where isFilterPerm is true, gets a full rebuild instead of a
            // data refresh.
            if (isEmptySheet(false)) {
                buildAllData();
                return;
            }
            if (isFilterPerm()) {
                buildAllData();
                return;
            }
            AnalyticsCheckService analyticsCheckService = AnalyticsCheckService.getCheckService();
            if (this.checkPageDimAllSelect(isShowMsg) &&
                    analyticsCheckService.checkRowColDimHasMember(this.getView(), this.getPageCache(), this.getModelId())) {
                Sheet sheet = this.getEffectiveSheet();
                MDQADataQueryHelper.cleanValueForDataRange(this.getClientViewProxy(), "report", sheet);
                loadSpreadData(sheet, !isRefresh);
                if (isRefresh) {
                    SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
                    getPageCache().remove("saveDataFlag");
                    // With no data unit cached, the default is btn_unit0, which uses
                    // statusControl. Every other unit uses unitDataControl.
                    String key = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");

                    MultiDimQAStyleService.changeDataUnit(getView(), key, sheet, false, invoker);
                    if ("btn_unit0".equals(key)) {
                        this.getMDQueryAnalysisStyleHandle().statusControl();
                    } else {
                        this.getMDQueryAnalysisStyleHandle().unitDataControl();
                    }
                }
                this.cacheSpreadModel();
            }
        } catch (Exception e) {
            // Errors are logged and shown rather than thrown. The finally block always hides the
            // loading mask.
            log.error(e);
            getView().showErrorNotification(e.getMessage());
        } finally {
            this.hideLoading();
        }
    }

    private MDQueryAnalysisStyleHandle getMDQueryAnalysisStyleHandle() {
        // A new handle is built on each call, so it always reflects the current view, model and
        // page dimensions.
        return new MDQueryAnalysisStyleHandle(getView(), this.getSpreadKey(), getModelId(), getSpreadModel(), getPageDimParam());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("cellf7callback".equals(actionId)) {
            // 获取焦点单元格的坐标
            int row = this.getF7SelectRow();
            int col = this.getF7SelectCol();
            // The F7 selection is cleared right after it is read, so it does not linger even if no
            // member is returned.
            removeF7SelectCache();

            Sheet sheet = this.getEffectiveSheet();

            int colDimSize = sheet.getColHeader().getDimNums().size();
            if (closedCallBackEvent.getReturnData() != null) {
                DynamicObject coll = (DynamicObject) closedCallBackEvent.getReturnData();
                if (coll == null) {
                    return;
                }

                Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(row, col, sheet);
                if (tuple != null && tuple.p1 != null) {
                    // 将选择的成员回填到单元格
                    showF7CellValue(this.getModelId(), row, col, sheet, colDimSize, coll.getLong("id"), tuple.p2,
                            tuple.p3);
                    this.cacheSpreadModel();
                    AnalyticsCheckService.getCheckService().checkCompleteDimMem(getPageCache(), sheet, tuple.p3, row, col);
                }
            }
        } else if ("selectNewSolutionCallback".equals(actionId)
                || "save_other".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                long newModelId = 0;
                if (LongUtil.isvalidLong(getView().getFormShowParameter().getCustomParam("model"))) {
                    newModelId = (Long) getView().getFormShowParameter().getCustomParam("model");
                }
                long modelid = Long.parseLong(
                        this.getPageCache().get("KEY_MODEL_ID"));
                // The model switches only when the form passes a non-zero model that differs from
                // the one cached under KEY_MODEL_ID.
                if (!(newModelId == 0 || newModelId == modelid)) {
                    getModel().setValue("model", newModelId);
                    String newModelNumber = (String) getView().getFormShowParameter().getCustomParam("modelNumber");
                    getPageCache().put("KEY_MODEL_ID", String.valueOf(newModelId));
                    getPageCache().put("KEY_MODEL_NUMBER", newModelNumber);
                    showToolBtn(newModelId);
                }
                Long solutionId = (Long) closedCallBackEvent.getReturnData();
                // The solution id and action id wait in the page cache. The work continues in
                // selectNewSolution once the client returns the spread JSON.
                getPageCache().put("selectNewSolutionCallback", String.valueOf(solutionId));
                getPageCache().put("selectNewSolutionCallbackActionId", actionId);
                invokeselectNewSolutionEvent();
            }
        } else if ("save_other_info".equals(actionId)) {
            Long solutionId = (Long) closedCallBackEvent.getReturnData();
            changeAnalytisSolutionScheme(solutionId);
        } else if ("openPageDim".equals(actionId)) {
            this.getPageCache().remove("POV");
            this.showPageDim(false);
        } else if ("unfoldtox".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                int x = (int) closedCallBackEvent.getReturnData();
                getPageCache().put("unfoldtox", String.valueOf(x));
                invokeSaveEvent();
            }
        }
    }

    private void invokeselectNewSolutionEvent() {
        Map<String, String> params = new HashMap<>(16);
        // The client is asked for its spread JSON and then calls back the method named by
        // invokemethod, which here is selectNewSolution.
        params.put("callback", "invokeAction");
        params.put("invokemethod", "selectNewSolution");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    private void invokeSaveEvent() {
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "unfoldtox");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void selectNewSolution(String json) {
        try {
            // Both values are read before clearPageCache runs.
            Long solutionId = LongUtil.toLong(getPageCache().get("selectNewSolutionCallback"));
            String actionId = getPageCache().get("selectNewSolutionCallbackActionId");
            clearPageCache();
            getPageCache().remove("solution_serial");
            // The queryData flag is present only while the data and the designer are being
            // rebuilt.
            getPageCache().put("queryData", "queryData");
            SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
            DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
            AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
            buildAllData();
            getPageCache().remove("designer");
            // 重新构造设计器
            showDimDesigner();
            getPageCache().remove("queryData");
            cacheSpreadModel();
            if ("save_other".equals(actionId)) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiDimQueryAnalysisPlugin_19", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
            // On a business error, the client is restored from the JSON captured before the
            // change.
            SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", json);
        }
    }

    public void unfoldtox(String json) {
        try {
            // The expansion level comes from the page cache, where the unfoldtox callback stored
            // it.
            int x = Integer.parseInt(getPageCache().get("unfoldtox"));
            unfoldDescendants(x);
            invokeHideRC(false, false);
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
            SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", json);
        }
    }

    private void changeAnalytisSolutionScheme(Long solutionId) {
        // A null solution id leaves the page unchanged. A failed data build is reported, but the
        // designer is still rebuilt.
        if (solutionId != null) {
            getPageCache().put("queryData", "queryData");
            SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
            DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
            AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
            try {
                buildAllData();
            } catch (KDBizException e) {
                getView().showErrorNotification(e.getMessage());
            }
            getPageCache().remove("designer");
            // 重新构造设计器
            showDimDesigner();
            getPageCache().remove("queryData");
        }
    }

    /**
     * 重写基类的方法，将取到的值放在线程内缓存；组织成员编号只保留下划线后的部分
     */
    @Override
    public Object getValue(String sign) {
        // Results are cached per thread under "asdgv" plus the sign, and setValue evicts that
        // entry.
        return ThreadCache.get("asdgv" + sign, () -> {
            Object value = super.getValue(sign);
            if (value != null) {
                DynamicObject o = (DynamicObject) value;
                if ("bcm_entitymembertree".equalsIgnoreCase(o.getDynamicObjectType().getName())) {
                    String number = o.getString("number");
                    // Only the second segment is kept: "A_B" becomes "B" and "A_B_C" also becomes
                    // "B". A number without an underscore is unchanged. The object is modified in
                    // place.
                    String[] codes = number.split("_");
                    if (codes.length > 1) {
                        number = codes[1];
                    }
                    o.set("number", number);
                }

                return o;
            } else {
                return null;
            }
        });
    }

    /**
     * 重写基类方法，清理该属性的线程内缓存
     */
    @Override
    public void setValue(String sign, Object value, boolean cachePage) {
        super.setValue(sign, value, cachePage);
        ThreadCache.remove("asdgv" + sign);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        MultiDimQAStyleService.hideContextMenu(getClientViewProxy(), "report");
        super.afterCreateNewData(e);

        if (isRPT()) {
            getView().setVisible(false, "btn_analysishelper");
        }
        getPageCache().put("mainpageid", getView().getPageId());

        Long solutionId = (Long) this.getView().getFormShowParameter().getCustomParam("key_analyid");
        Long modelId;
        // When a solution is passed in, the current model is used. Otherwise the model comes from
        // the user's selection.
        if (solutionId != null) {
            modelId = this.getModelId();
        } else {
            String modelIdStr = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
            // Without a model, the page dimension is hidden and setup stops before the toolbar,
            // caches or data are touched.
            if (StringUtil.isEmptyString(modelIdStr)) {
                getView().showTipNotification(ResManager.loadKDString("请选择一个体系", "MultiDimQueryAnalysisPlugin_22", "fi-bcm-formplugin", new Object[0]));
                hidePageDim();
                return;
            }
            // A model passed as a form parameter takes precedence over the selected one.
            modelId = (Long) getFormCustomParam("model");
            if (modelId == null) {
                modelId = Long.parseLong(modelIdStr);
            }
        }
        lockToolbarItems();
        getModel().setValue("model", modelId);
        // The model id and number must be cached before showToolBtn and buildAllData run, and
        // closedCallBack later parses KEY_MODEL_ID.
        updateModelCache(modelId);
        showToolBtn(modelId);
        getModel().setValue("showtype", "btn_numname");
        // Members without data are filtered unless the page was opened from a report.
        getModel().setValue("filternodatamember", !this.getFormCustomParam("open_from_report", false));
        initParam();
        buildAllData();
        showDimDesigner();
        Object openFirstOrg = getFormCustomParam("openFirstOrg");
        if (openFirstOrg != null) {
            // The openFirstOrg flag is set only while the first organisations are expanded from
            // row 1.
            getPageCache().put("openFirstOrg", "open");
            SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
            expandAllOrgsDirectChildren();
            getPageCache().put("openFirstOrg", null);
        }
        if (solutionId != null) {
            // The passed solution is applied after the default build, so it replaces the default
            // layout.
            changeAnalytisSolutionScheme(solutionId);
        }
        getView().setVisible(false, "btn_savelog");
        OpNameMultiLangEnumBridge opName = QuickQueryMultilangOpEnum
                .getOpName((String) this.getFormCustomParam("type"));
        // The log is written only when the type parameter maps to a known operation name.
        if (opName != null) {
            writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%s查询成功", "MultiDimQueryAnalysisPlugin_24", "fi-bcm-formplugin", opName.loadKDString()));
        }
    }

    private void lockToolbarItems() {
        List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
        // Locks the fore and back colour toolbar item on the report spread.
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
                SpreadProperties.ToolbarItemNamesEnum.ForeAndBackColor, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "report", toolbarItems);
    }

    private void updateModelCache(long modelId) {
        QFilter qfilter = new QFilter("id", "=", modelId);
        DynamicObject md = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[]{qfilter});
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        getPageCache().put("KEY_MODEL_NUMBER", md.getString("number"));
    }

}
