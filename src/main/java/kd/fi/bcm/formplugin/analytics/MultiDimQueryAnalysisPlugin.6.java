package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.mergecontrol.MergeUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * 多维度查询分析方案</br>
 *
 */
public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    protected boolean isModified;

    private DataTypeEnum getCellDataType(Sheet sheet, int row, int col) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();

        Map<String, String> pageDim2mem = new HashMap<>(10);
        Object common = sheet.getUserObject().get("dim2mem");
        if (common instanceof Map) {
            pageDim2mem.putAll(((Map<String, String>) common));
        }

        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();

        Map<String, String> rowColDim2Mem = new HashMap<>(10);
        HeadObject rowMem = rowHeader.get(row, false);
        HeadObject colMem = colHeader.get(col, false);

        rowColDim2Mem.putAll(rowMem.getCombineMap(rowDims));
        rowColDim2Mem.putAll(colMem.getCombineMap(colDims));
        rowColDim2Mem.putAll(pageDim2mem);

        Long modelId = LongUtil.toLong(sheet.getUserObject().get("modelId"));
        return CellDataTypeUtil.getCellDataType(modelId, rowColDim2Mem, dataTypeMap);
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        if (isModified) {
            setModified(true);
        }
    }

    private void cellSelectEvent(NotifyEvent event) {
        if (checkModel(false)) {
            return;
        }
        SpreadPostDataInfo selectCell = (SpreadPostDataInfo) event.getSource();
        SearchHelper.setObjectCache(getView(), "cellSelectRow", selectCell.getSelRows().size());
        // 更新状态栏
        setReportStatusBar();
        openAnalysisHelperView(true);
    }

    /**
     * 监听编辑下拉列表值变化
     */
    public void updateValueAfterEvent(NotifyEvent event) {
        Cell cell = (Cell) event.getSource();
        Object value = cell.getValue();
        int r = cell.getRow();
        int c = cell.getCol();
        Sheet sheet = getEffectiveSheet();
        PositionTypeEnum positionTypeEnum = MDQADataQueryHelper.getPositionTypeEnum(r, c, sheet);
        String dimNum = null;
        // On the row header, the column index picks the dimension. On the column header, the row
        // index does.
        if (PositionTypeEnum.ONROW == positionTypeEnum) {
            dimNum = sheet.getRowHeader().getDimNums().get(c);
        } else if (PositionTypeEnum.ONCOL == positionTypeEnum) {
            dimNum = sheet.getColHeader().getDimNums().get(r);
        } else if (PositionTypeEnum.ONCROSS == positionTypeEnum && cell.isChangeVal()) {
            isModified = true;
        }

        if (value != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dimNum)) {
            String showType = getModel().getValue("showtype").toString();
            long memberId = AnalyticsSolutionService.getAnalyticsSolutionService().getMemberIdByName(showType, dimNum,
                    value.toString(), getModelId());
            // Ids of zero or below mean the name matched no member in the current show type.
            if (memberId > 0) {
                // The spread model is cached only after the header cell has been rewritten with
                // the member.
                showF7CellValue(getModelId(), r, c, sheet, sheet.getColHeader().getDimNums().size(), memberId, dimNum,
                        PositionTypeEnum.ONROW == positionTypeEnum);
                // 缓存表格模型
                cacheSpreadModel();
            } else {
                getView().showTipNotification(ResManager
                        .loadKDString("当前维度成员不存在。", "MultiDimQueryAnalysisPlugin_43", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 查看单元格维度信息
     */
    public void fetchCellInfo() {
        Map<String, Object> cellInfo = getCellInfo();
        if (showTips(cellInfo)) {
            return;
        }
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setParentPageId(getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
        getView().showForm(formparam);

    }

    /**
     * Returns true when the caller must stop. Null means the selection is outside the data area,
     * and an empty map means the dimension combination is incomplete.
     */
    private boolean showTips(Map<String, Object> cellInfo) {
        boolean isBreak = false;
        if (cellInfo == null) {
            isBreak = true;
            getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]));
        } else if (cellInfo.isEmpty()) {
            isBreak = true;
            getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
        }
        return isBreak;
    }

    /**
     * 计算
     */
    public void execcalculate() {
        //获取选中单元格的维度信息
        Map<String, Object> cellInfo = getCellInfo();
        if (showTips(cellInfo)) {
            return;
        }
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        // Without an Entity member, calculation would have no organization to run for.
        String orgNumber = dimNumber2MembNumber.get("Entity");
        if (org.apache.commons.lang3.StringUtils.isEmpty(orgNumber)) {
            getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        MergeUtil.calculateResult(getModelId(), dimNumber2MembNumber, getView());
    }

    /**
     * get selected cell's cross info
     *
     * @return cell info
     */
    private Map<String, Object> getCellInfo() {
        SpreadSelector selector = getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        return getCellInfo(r, c, getPageDimValueNumberMap());
    }

    private void setReportStatusBar() {
        StatusBarModel statusBarModel = new StatusBarModel();
        SpreadSelector spreadSelector = getSpreadSelector();
        int r = spreadSelector.getStartRow();
        int c = spreadSelector.getStartCol();
        String msg = "";
        // A -1 row or column means no selection, and the status bar is then cleared with an empty
        // text.
        if (r != -1 && c != -1) {
            Sheet sheet = getEffectiveSheet();
            Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(getModelId(), sheet.getRowHeader()
                    , sheet.getColHeader(), r, c, this.getPageDimValueNumberMap(), true, "：", "，", false, true);
            if (cellInfo != null && cellInfo.get("infoText") != null) {
                msg = cellInfo.get("infoText").toString();
            }
        }
        statusBarModel.setCellNameStr(msg);
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "report", statusBarModel);
    }

    /**
     * get cross info by row, column and page dim infos
     *
     * @param r            row index
     * @param c            column index
     * @param pageDimMap   page dim infos 存储（key:维度编码，value:成员编码）
     * @return cross info
     */
    private Map<String, Object> getCellInfo(int r, int c, Map<String, String> pageDimMap) {
        return MDQADataQueryHelper.getCellInfo(getModelId(), getEffectiveSheet(), r, c, pageDimMap, null);
    }

    /**
     * 一键合并
     */
    public void onekeymerge() {
        Map<String, Object> cellInfo = getCellInfo();
        if (showTips(cellInfo)) {
            return;
        }
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        String orgNumber = dimNumber2MembNumber.get("Entity");
        if (StringUtils.isEmpty(orgNumber)) {
            getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, getView());
    }

    private Map<String, DynamicObject> getPageDimMemDyoMap() {
        Map<String, DynamicObject> map = new HashMap<>(16);
        List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
        Map<String, String> dimMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
        // The element sign is mapped through the model's case-insensitive dimension map. Elements
        // with no value are left out.
        for (Element e : pageDimElementList) {
            String sign = e.getSign();
            DynamicObject memberDyo = (DynamicObject) this.getValue(sign);
            if (memberDyo != null) {
                map.put(dimMap.get(sign), memberDyo);
            }
        }
        return map;
    }

    /**
     * Page dimension values as dimension number to member number. An entity member with a parent
     * is stored as "parent_member", for example parent "A" and member "B" give "A_B".
     */
    private Map<String, String> getPageDimValueNumberMap() {
        Map<String, String> pageDimMap = new HashMap<>(16);
        this.getPageDimMemDyoMap().forEach((k, v) -> {
            if (v != null) {
                String memberNumber = v.getString("number");
                if (DimTypesEnum.ENTITY.getNumber().equals(k) && v.getDynamicObject("parent") instanceof DynamicObject) {
                    memberNumber = String.join("_", v.getDynamicObject("parent").getString("number"), memberNumber);
                }
                pageDimMap.put(k, memberNumber);
            }
        });
        return pageDimMap;
    }

    /**
     * get page dim info : { dimNum, [ memberId, memberNumber ] }
     */
    public Map<String, Pair<Long, String>> getPageDimParam() {
        Map<String, Pair<Long, String>> pageDimParamMap = new HashMap<>(16);
        for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            DynamicObject mem = (DynamicObject) this.getValue(e.getSign());
            if (mem != null) {
                DynamicObject dim = (DynamicObject) mem.get("dimension");
                Pair<Long, String> pair = Pair.onePair(mem.getLong("id"), mem.getString("number"));
                pageDimParamMap.put(dim.getString("number"), pair);
            }
        }
        return pageDimParamMap;
    }

    /**
     * open analysis helper view
     * 创建/刷新数据分析助手
     *
     * @param isCellSelect 是否单元格选中事件触发打开/刷新
     */
    private void openAnalysisHelperView(boolean isCellSelect) {
        // A cell selection only refreshes a helper that is already open and never opens a new one.
        String pageId = this.getPageCache().get("AnalysisHelperPageId");
        if (pageId == null && isCellSelect) {
            return;
        }
        IFormView helperView = null;
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(pageId)) {
            // A failed lookup is treated the same as a missing view.
            try {
                helperView = this.getView().getView(pageId);
                if (helperView == null) {
                    helperView = this.getView().getMainView().getView(pageId);
                }
            } catch (Exception e) {
            }
        }

        // The cached id points to a helper that can no longer be found, so it is dropped. Later
        // cell selections then stop at the first check.
        if (helperView == null && isCellSelect) {
            this.getPageCache().remove("AnalysisHelperPageId");
        } else {
            // No live helper view means a new helper is opened. Otherwise the existing one is
            // refreshed.
            boolean isOpenAnalysisHelper = helperView == null;
            //存放选择的单元格对应的维度值
            Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
            //页面维度（key:维度编码，value:成员编码）
            Map<String, String> pageDimMap = this.getPageDimValueNumberMap();
            // A null result means a tip has already been shown while opening, so stop silently. An
            // empty string means every selected cell resolved, and any other text is an error for
            // the refresh path.
            String errorMsg = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap, pageDimMap);
            if (errorMsg == null) {
                return;
            }
            // Permissions are only checked when every selected cell resolved. The last argument is
            // true when any of the Entity, Process or Currency page dimensions is missing.
            if (org.apache.commons.lang3.StringUtils.isEmpty(errorMsg)) {
                errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(new QueryStatusCommandInfo(MemberReader.findModelNumberById(getModelId())), pageDimMap, selectedCellsInfoMap,
                        !(pageDimMap.containsKey(DimTypesEnum.ENTITY.getNumber()) && pageDimMap.containsKey(DimTypesEnum.PROCESS.getNumber()) && pageDimMap.containsKey(DimTypesEnum.CURRENCY.getNumber())));
                // When opening, a permission error aborts with an exception. When refreshing, the
                // text goes to the helper as "errorMsg" instead.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg) && isOpenAnalysisHelper) {
                    throw new KDBizException(errorMsg);
                }
            }
            Pair<Boolean, List<String>> checkResult = AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap, getModelId());
            Sheet effectiveSheet = getEffectiveSheet();
            int unit = (Integer) effectiveSheet.getUserObject("dataunit");
            if (isOpenAnalysisHelper) {
                // A false first element from isHaveOnlyOneChangeDim blocks opening. On refresh the
                // same flag is only passed on as "isMutilchangeDim".
                if (!(Boolean) checkResult.p1) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选单元格中的变动维度多于两个，请重新选择。", "AbstractMultiReportPlugin_251", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                Sheet sheet = getEffectiveSheet();
                List<String> rowColDimNumberList = new ArrayList<>(16);
                rowColDimNumberList.addAll(sheet.getRowHeader().getDimNums());
                rowColDimNumberList.addAll(sheet.getColHeader().getDimNums());

                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Floating);
                param.setFormId("bcm_analysis_helper");
                // The new page id is cached so later cell selections can find this helper and
                // refresh it.
                String newPageId = this.getPageIdAndCache(this.getPageCache(), "bcm_analysis_helper");
                this.getPageCache().put("AnalysisHelperPageId", newPageId);
                param.setPageId(newPageId);
                OpenStyle openStyle = param.getOpenStyle();
                openStyle.setShowType(ShowType.Floating);
                openStyle.setFloatingDirection(FloatingDirection.BottomRight);
                // Cell maps and dimension lists are passed as serialized bytes in custom
                // parameters.
                param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
                param.setCustomParam("changeDim", checkResult.p2);
                param.setCustomParam("isMutilchangeDim", !(Boolean) checkResult.p1);
                param.setCustomParam("rowColDims", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
                param.setCustomParam("unit", String.valueOf(unit));
                param.setCustomParam("KEY_MODEL_ID", getModelId());
                this.getView().showForm(param);

            } else {
                // Refresh updates the existing helper's show parameters first and then sends the
                // "refresh" command, so the helper reads the new values.
                CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analysis_helper", "refresh", isCellSelect);
                helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
                helperView.getFormShowParameter().setCustomParam("isMutilchangeDim", !(Boolean) checkResult.p1);
                helperView.getFormShowParameter().setCustomParam("changeDim", checkResult.p2);
                helperView.getFormShowParameter().setCustomParam("unit", String.valueOf(unit));
                helperView.getFormShowParameter().setCustomParam("errorMsg", errorMsg);
                this.sendMsg(this.getView(), commandParam);
            }

        }
    }

    /**
     * 解析维度成员
     *
     * @param isOpenAnalysisHelper    true:打开数据分析助手 false刷新数据分析助手。
     * @param selectedCellsInfoMap    每个单元格包含哪些维度成员
     * @param pageDimMap              页面维度（key:维度编码，value:成员编码）
     * @return 错误信息
     */
    private String resolveDimMembers(boolean isOpenAnalysisHelper, Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> pageDimMap) {
        // The result has three states. Null means stop, and when opening the tip has already been
        // shown. An empty string means every visited cell resolved. Any other text is the first
        // error, returned for the refresh path.
        String errorMsg = "";

        SpreadSelector selector = getSpreadSelector();
        List<Map<String, Integer>> selections = selector.getSelections();
        if (!CollectionUtils.isEmpty(selections)) {
            for (Map<String, Integer> selection : selections) {
                // Each selection contributes only the cell at its "row" and "col" entries.
                errorMsg = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap, selection.get("row").intValue(), selection.get("col").intValue(), pageDimMap);
                if (Objects.isNull(errorMsg)) {
                    return null;
                } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg)) {
                    return errorMsg;
                }
            }
        } else {
            // The outer condition stops further rows once an error text is set. The inner break
            // only ends the current row, so both are needed to stop at the first failing cell.
            for (int i = selector.getStartRow(); i < selector.getEndRow() + 1 && !org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg); i++) {
                for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                    errorMsg = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap, i, j, pageDimMap);
                    if (Objects.isNull(errorMsg)) {
                        return null;
                    } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg)) {
                        break;
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * Adds one cell's dimension-to-member map under its position key. When opening, a failure
     * shows the tip and returns null. When refreshing, it returns the message instead so the
     * helper can display it.
     */
    private String resolveDimMembers(boolean isOpenAnalysisHelper, Map<String, Map<String, String>> selectedCellsInfoMap, int r, int c, Map<String, String> pageDimMap) {
        String errorMsg = "";
        Map<String, Object> cellInfo = this.getCellInfo(r, c, pageDimMap);
        if (cellInfo == null) {
            if (isOpenAnalysisHelper) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
            return isOpenAnalysisHelper ? null : ResManager.loadKDString("请选择数据区域的单元格。", "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]);
        }
        if (cellInfo.isEmpty()) {
            if (isOpenAnalysisHelper) {
                this.getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
            }
            return isOpenAnalysisHelper ? null : ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]);
        }
        // The key comes from ExcelUtils.xy2Pos, so a cell visited twice overwrites its entry. The
        // caller's LinkedHashMap keeps the cells in visiting order.
        selectedCellsInfoMap.put(ExcelUtils.xy2Pos(r, c), (LinkedHashMap) cellInfo.get("dimNumber2MembNumber"));
        return errorMsg;
    }

    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        Sheet sheet = this.getEffectiveSheet();
        String dimNum = MDQADataQueryHelper.getDimNum(sheet, row, col);
        if (org.apache.commons.lang3.StringUtils.isEmpty(dimNum)) {
            return;
        }
        long modelId = this.getModelId();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", dimNum);
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{filter});
        // The dimension is looked up by model and number before the F7 is built. The callback
        // "cellf7callback" is handled by this plugin's class.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), modelId, dimObj.getLong("id"), "cellf7callback", null, true);
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
        f7.setCustomData(customParam);
        f7.setCallBackClassName(this.getClass().getName());
        // The F7 does not offer all fiscal-year or period members.
        f7.setDisplayAllFyOrPeriodMemb(false);
        f7.click();
    }

}
