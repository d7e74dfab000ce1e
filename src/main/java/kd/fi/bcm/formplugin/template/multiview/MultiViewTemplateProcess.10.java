package kd.fi.bcm.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CellField;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle,
        ICommunicateBtwForm, MainPage {

    private boolean isFromChangeArea = false;

    /**
     * Opens a modal child form set up for callBackId, which is also the key of the close callback.
     * If a precondition fails, a tip is shown and the method returns before any form opens.
     * Otherwise every case ends in the shared tail, which attaches the model id, the serialized
     * template and the callback.
     */
    private void openFormPage(String formId, String callBackId) {
        TemplateModel template = getTemplateModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        switch (callBackId) {
            case "callBack4DimSetting":
                formShowParameter.setCustomParam("hasSplit", hasSplit());
                formShowParameter.setCaption(ResManager.loadKDString("维度设置", "MultiViewTemplateProcess_47", "fi-bcm-formplugin", new Object[0]));
                break;
            case "callBack4AnalyMembSetting": {
                // Caption, "ps" and "area" are set only when the selection overlaps an area whose
                // analysis info has a source model. Otherwise the form opens without them.
                AreaRangeEntry analyArea = getOverlapAreaRange(getSpreadSelector().getRect());
                if (analyArea != null) {
                    PositionInfo analyPosInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(analyArea.getAreaRange());
                    if (analyPosInfo.getAnalyPosInfo().getSourceModel() != null) {
                        formShowParameter.setCaption(String.format(ResManager.loadKDString("分析型报表|数据区域【%s】-行列布局设置", "MultiViewTemplateProcess_124",
                                "fi-bcm-formplugin", new Object[0]), analyArea.getAreaRange()));
                        // The position info is passed as serialized bytes in a custom param.
                        formShowParameter.setCustomParam("ps", ObjectSerialUtil.toByteSerialized(analyPosInfo));
                        formShowParameter.setCustomParam("area", analyArea.getAreaRange());
                    }
                }
                break;
            }
            case "callBack4BaseSetting":
                TemplateModel templateModel = getTemplateModel();
                // Counts other templates in the same group, excluding this one by id.
                QFilter idFilter = new QFilter("id", "!=", templateModel.getId());
                QFilter groupFilter = new QFilter("group", "=", templateModel.getGroup());
                QFilter[] filters = {idFilter, groupFilter};
                boolean flag = QueryServiceHelper.exists("bcm_templateentity", filters);
                formShowParameter.setStatus(OperationStatus.EDIT);
                // "exist" is true only when no other template shares this group.
                formShowParameter.setCustomParam("exist", flag ? false : true);
                formShowParameter.setCaption(ResManager.loadKDString("基本信息", "MultiViewTemplateProcess_48", "fi-bcm-formplugin", new Object[0]));
                break;
            case "callBack4BaseweaveSetting":
                formShowParameter.setCustomParam("weave", "isweave");
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(ResManager.loadKDString("编制说明", "MultiViewTemplateProcess_49", "fi-bcm-formplugin", new Object[0]));
                break;
            case "callBack4MembSetting": {
                // Three checks run in order: the template has any area, the selection overlaps
                // one, and that area has a data start position. Each failure shows a tip and opens
                // nothing.
                if (template.getAreaRangeEntries().isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置区域。", "MultiViewTemplateProcess_32", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                AreaRangeEntry memberArea = getOverlapAreaRange(getSpreadSelector().getRect());
                if (memberArea == null) {
                    getView().showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。", "MultiViewTemplateProcess_33", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (kd.bos.util.StringUtils.isEmpty(memberArea.getStartPosition())) {
                    getView().showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。", "MultiViewTemplateProcess_34", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                formShowParameter.setCaption(String.format(ResManager.loadKDString("行列维位置 - %s", "MultiViewTemplateProcess_50",
                        "fi-bcm-formplugin", new Object[0]), memberArea.getAreaRange()));
                formShowParameter.setCustomParam("areaRange", memberArea.getAreaRange());
                formShowParameter.setCustomParam("startPosition", memberArea.getStartPosition());
                // The current area is kept in the page cache as well as in the custom params.
                getPageCache().put("current_area", memberArea.getAreaRange());
                // The cache flag is written only when true and is never cleared here, so an
                // earlier true stays in the cache.
                if (isFromChangeArea) {
                    getPageCache().put("isFromChangeArea", "true");
                }
                formShowParameter.setCustomParam("isFromChangeArea", isFromChangeArea);
                break;
            }
            case "sourcerowcolnum": {
                // Looks up the dimensions at the selection's top-left cell.
                List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(getSelectorStartCol(), getSelectorStartRow()), true);
                List<String> entitys = new ArrayList<>(16);
                rowColDimList.forEach(tuple -> entitys.add(tuple.p1));
                formShowParameter.setCustomParam("templateId", template.getId());
                // With no dimensions found, an empty serialized map is still sent as "ids", so the
                // key is always present for this case.
                if (entitys.isEmpty()) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(new HashMap<>(16)));
                    break;
                }
                Map<String, Long> selectCellMembers = getSelectCellMembers(entitys, false);
                formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(selectCellMembers));
                break;
            }
            case "tarpagenum":
                formShowParameter.setCustomParam("from", "page");
                // falls through: the target template is needed as well
            case "tarrowcolnum": {
                IDataModel model = getModel();
                // The target template is read from the current row of "entryentity". If it is not
                // a DynamicObject, the form is not opened.
                int index = model.getEntryCurrentRowIndex("entryentity");
                Object tarTemplate = model.getValue("tartemplate", index);
                if (!(tarTemplate instanceof DynamicObject)) {
                    getView().showTipNotification(ResManager.loadKDString("请先配置目标模板。", "MultiViewTemplateProcess_127", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                formShowParameter.setCustomParam("templateId", ((DynamicObject) tarTemplate).getLong("id"));
                break;
            }
            case "cellF7": {
                // If the selection lies in an analysis area, the analysis filter form is opened
                // instead and this F7 form is not shown.
                if (openAnalyFilterView()) {
                    return;
                }
                List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(getSelectorStartCol(), getSelectorStartRow()), false);
                List<String> entityList = new ArrayList<>(16);
                rowColDimList.forEach(tuple -> entityList.add(tuple.p1));
                // A cell outside every data area yields no dimensions, and the form is not opened.
                if (entityList.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("无效的F7选择，因所选单元格F7不在有效的数据区域内，请检查。", "MultiViewTemplateProcess_51", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                Map<String, Long> selectCellMembers = getSelectCellMembers(entityList, false);
                PositionInfo cellPosition = TemplateUtil.getOverlapPosition(getSelectorStartRow(), getSelectorStartCol(), getSpreadModel());
                formShowParameter.setCustomParam("areaRange", cellPosition.getAreaRange());
                // Unlike sourcerowcolnum, "ids" is left out when no members are selected.
                if (!selectCellMembers.isEmpty()) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(selectCellMembers));
                }
                formShowParameter.setCustomParam("positionType", judgeDimOnSelectCellPositionType(getSelectorStartRow(), getSelectorStartCol()).getValue());
                // Lock and lock-dimension params are sent only when non-empty.
                String lock = getLockType(cellPosition);
                if (kd.bos.util.StringUtils.isNotEmpty(lock)) {
                    formShowParameter.setCustomParam("lock", lock);
                }
                String lockDim = getLockDim();
                if (kd.bos.util.StringUtils.isNotEmpty(lockDim)) {
                    formShowParameter.setCustomParam("lockDim", lockDim);
                }
                formShowParameter.setCustomParam("FilterDimensions", ObjectSerialUtil.toByteSerialized(getFilterDimList()));
                break;
            }
            case "modifyCrossCellF7": {
                // Uses the selector's start position directly and does not check for an empty
                // dimension list. The position type is always ONCROSS.
                List<Tuple<String, String, String>> rowColDimList = findRowColDimList(getSpreadSelector().getStartPosition(), true);
                List<String> entityList = new ArrayList<>(16);
                rowColDimList.forEach(tuple -> entityList.add(tuple.p1));
                Map<String, Long> selectCellMembers = getSelectCellMembers(entityList, true);
                PositionInfo crossPosition = TemplateUtil.getOverlapPosition(getSelectorStartRow(), getSelectorStartCol(), getSpreadModel());
                formShowParameter.setCustomParam("areaRange", crossPosition.getAreaRange());
                if (!selectCellMembers.isEmpty()) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(selectCellMembers));
                }
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCROSS.getValue());
                formShowParameter.setCustomParam("checkAllFill", true);
                formShowParameter.setCustomParam("FilterDimensions", ObjectSerialUtil.toByteSerialized(getFilterDimList()));
                break;
            }
            case "callBackweaveinfo":
                formShowParameter.setCaption(ResManager.loadKDString("请填入编制信息。", "MultiViewTemplateProcess_52", "fi-bcm-formplugin", new Object[0]));
                formShowParameter.setCustomParam("selectrow", getSelectorStartRow());
                formShowParameter.setCustomParam("selectcol", getSelectorStartCol());
                break;
            case "callBack4FloatSetting":
                // While the floating form is shown, the page's visible controls are disabled.
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                getView().setEnable(false, getVisibleCtrlKeys());
                break;
            case "callBack4paramSetting": {
                formShowParameter.setCustomParam("isallowaddic", getTemplateModel().isAllowaddic());
                formShowParameter.setCustomParam("isautocalculate", getTemplateModel().isAutoCalculate());
                formShowParameter.setCustomParam(SheetConstant.ISONLYSHOWBEFCURPERIOD,
                        getSpreadModel().getBook().getSheet(0).getUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD));
                formShowParameter.setCustomParam("alternatefloat", AutoFloatUtil.isAlternateFloat(getSpreadModel(), false));
                formShowParameter.setCustomParam("accountreclass", getTemplateModel().getAccountreclass());
                formShowParameter.setCustomParam("issavebydim", getTemplateModel().isSaveByDim());
                formShowParameter.setCustomParam("ischeckstatus", getTemplateModel().getIsCheckStatus());
                formShowParameter.setCustomParam("uncheckentity", getTemplateModel().getUnCheckEntity());
                formShowParameter.setCustomParam("crosscheckstatus", getTemplateModel().getIsCheckCrossStatus());
                formShowParameter.setCustomParam("isglbookclosing", getTemplateModel().isGlBookClosing());
                String checkScope = getTemplateModel().getCheckScope();
                // An empty check scope is sent as "0".
                formShowParameter.setCustomParam("checkscope", StringUtil.isEmptyString(checkScope) ? "0" : checkScope);
                formShowParameter.setCustomParam("isdefaulthasauth", getTemplateModel().getIsDefaultHasAuth());
                // A template counts as a weave report unless it is read-only or a query template.
                formShowParameter.setCustomParam("isWeaveReport", !TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel()));
                break;
            }
            case "callBack4ExtendAreaSetting":
                // The selection is checked against the existing area positions before the form
                // opens.
                TemplateFloatUtil.checkAreaForExt(null, getSpreadSelector().getStartPosition(), getSpreadModel().getAreaManager().getPostionInfoSet());
                formShowParameter.setCustomParam("area", getSpreadSelector().getRect());
                formShowParameter.setCustomParam("templatenumber", getTemplateModel().getNumber());
                // True only for a template that is not read-only and whose usage is FORWEAVE.
                formShowParameter.setCustomParam("isweavetemplate", !getTemplateModel().getIsOnlyRead() && getTemplateModel().getUsage().equals(TemplateUsageEnum.FORWEAVE.getValue()));
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                getView().setEnable(false, getVisibleCtrlKeys());
                break;
            case "callBack4ExtendMembSetting":
                // Two paths. A selection overlapping an existing area resolves the extend model by
                // its number within the current model. A selection overlapping no area uses the
                // raw selection rectangle and the model id passed to this form.
                AreaRangeEntry areaEntry = getOverlapAreaRange(getSpreadSelector().getRect());
                String areaStr = "";
                // Stays 0 only when the overlapping position is null. The query path either sets
                // it or returns.
                Long extId = 0L;
                PositionInfo positionInfo = null;
                if (areaEntry != null) {
                    positionInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(areaEntry.getAreaRange());
                    ExtendInfo extendInfo = positionInfo.getExtendInfo();
                    if (positionInfo != null) {
                        areaStr = positionInfo.getAreaRange();
                        if (extendInfo == null) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("当前拓展数据区域和数据区域%s重叠，设置拓展数据区域失败。", "MultiViewTemplateProcess_95", "fi-bcm-formplugin", new Object[0]), areaStr));
                            return;
                        }
                        String extModelNumber = extendInfo.getExtModelNumber();
                        QFilter qFilter = new QFilter("number", "=", extModelNumber);
                        qFilter.and("model", "=", getModelId());
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                        // No matching extend model in this model: the form is not opened and no
                        // tip is shown.
                        if (dynamicObject == null) {
                            return;
                        }
                        extId = dynamicObject.getLong("id");
                    }
                } else {
                    areaStr = getSpreadSelector().getRect();
                    extId = (Long) getFormCustomParam("extenddatamodel");
                }
                ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
                String message = String.format(ResManager.loadKDString("拓展数据模型编码：%1$s | 业务分组编码：%2$s", "MultiViewTemplateProcess_90",
                        "fi-bcm-formplugin", new Object[0]), extendsModel.getNumber(), extendsModel.getExtendsGroupNumber());
                formShowParameter.setCaption(String.format(ResManager.loadKDString("拓展数据区域【%1$s】-行列设置 | %2$s", "MultiViewTemplateProcess_80",
                        "fi-bcm-formplugin", new Object[0]), areaStr, message));
                formShowParameter.setCustomParam("modelid", getModelId());
                formShowParameter.setCustomParam("extenddatamodel", extId);
                formShowParameter.setCustomParam("area", areaStr);
                // Null for a selection that overlaps no area, so the child form gets no position
                // to edit.
                formShowParameter.setCustomParam("ps", positionInfo == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo));
                break;
            // A selection overlapping no area aborts silently. An extend model missing from the
            // current model throws, unlike the member-setting case.
            case "callBack4ExtDataCalSetting":
                AreaRangeEntry areaRangeEntry = getOverlapAreaRange(getSpreadSelector().getRect());
                if (areaRangeEntry == null) {
                    return;
                }
                PositionInfo positionInfo1 = getSpreadModel().getAreaManager().searchStorePositionInfo(areaRangeEntry.getAreaRange());
                ExtendInfo extendInfo = positionInfo1.getExtendInfo();
                if (positionInfo1 != null && extendInfo != null) {
                    String extModelNumber = extendInfo.getExtModelNumber();
                    QFilter qFilter = new QFilter("number", "=", extModelNumber);
                    qFilter.and("model", "=", getModelId());
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                    if (dynamicObject == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s在当前体系不存在。", "MultiViewTemplateProcess_88", "fi-bcm-formplugin", new Object[0]), extModelNumber));
                    }
                    // The calculation check runs before the model id is passed on.
                    isCanSetCal(extendInfo, dynamicObject.getLong("id"));
                    formShowParameter.setCustomParam("extenddatamodel", dynamicObject.getLong("id"));
                }
                formShowParameter.setCustomParam("ps", positionInfo1 == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo1));
                formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                // The template rank is passed under the key "mustinput".
                List<String> rank = getTemplateModel().getRank();
                formShowParameter.setCustomParam("mustinput", rank);
                break;
            case "analyareasource":
                formShowParameter.setCustomParam("area", getFormCustomParam("area"));
                break;
            case "callBack4AnalyCellSetting":
                formShowParameter.setCustomParam("clickAreaFirstCell", isFirstCellInAnalyPos());
                formShowParameter.setCustomParam("selectedCell", getSelectorRect());
                PositionInfo pos = getSpreadModel().getInAreaPositionByRow(getSelectorStartRow(), getSelectorStartCol());
                CellField cellField = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getCellField(pos);
                formShowParameter.setCustomParam("cellfield", toByteSerialized(cellField));
                break;
            default:
                break;
        }

        // Cached F7 keys are forwarded only when present.
        if (getPageCache().get("f7keys") != null) {
            formShowParameter.setCustomParam("f7keys", getPageCache().get("f7keys"));
        }
        // The spread is written back into the template before it is serialized, so the child form
        // sees the current sheet.
        template.setData(getSpreadModelSerial());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
        // A close callback is attached only for a non-empty callBackId.
        if (kd.bos.util.StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        getView().showForm(formShowParameter);

    }

    /**
     * True only when the first overlapping position is an analysis area and its range starts at
     * the same cell as the selection. For area "B2:F10", selection "B2:C3" gives true and "C3:D4"
     * gives false.
     */
    public boolean isFirstCellInAnalyPos() {
        List<PositionInfo> poss = getOverlapPositions(getSelectorRect());
        if (!poss.isEmpty() && poss.get(0).getAnalyPosInfo() != null) {
            String[] ranges = poss.get(0).getAreaRange().split(":");
            String[] selranges = getSelectorRect().split(":");
            if (ranges[0].equals(selranges[0])) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only the first overlapping position is checked. Returns true once the analysis filter form
     * has been opened, so the caller must not open its own form.
     */
    public boolean openAnalyFilterView() {
        List<PositionInfo> poss = getOverlapPositions(getSelectorRect());
        boolean isClickAnaly = !poss.isEmpty() && poss.get(0).getAnalyPosInfo() != null;
        if (!poss.isEmpty() && isClickAnaly) {
            isFirstCellInAnalyPos();
            openFormPage("bcm_analyfilterset", "callBack4AnalyCellSetting");
            return true;
        }
        return false;
    }

}
