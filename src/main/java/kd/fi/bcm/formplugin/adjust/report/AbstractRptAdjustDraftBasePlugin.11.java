package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

/**
 * Fields copied from the template record into every new adjustment record before the row-specific
 * values are written over them.
 */
private static final String[] pro = {"adjust", "model", "scenario", "year", "period", "process",
        "audittrail", "entity", "internalcompany", "account", "changetype", "currency",
        "multigaap", "datasort", "mycompany", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};

/**
 * Builds one bcm_rptadjustdata record from sheet row effectRow[effectRowIndex]. The record is
 * added to datalist, and dealNewAdjustEntry is called with it last.
 */
public void singleRptaAdjustData(DynamicObject datetmp, Map<String, Integer> indexmap, Map<String, Integer> muitlCurrencyIndexMap, List<Integer> effectRow,
                                 AdjustModel model, String curNumber, String curid, List<DynamicObject> datalist, String orgid, Sheet effectiveSheet, int effectRowIndex,
                                 boolean isMultiCurrency, String currrntOrgCurNumber
        , Object seqNumber, boolean isDefaultCurr) {
    Cell cell = null;
    // 复制新数据-bcm_rptadjustdata
    DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
    copyDyObject(datetmp, newDy);
    int row = effectRow.get(effectRowIndex);
    // 维度值
    for (SpreadDimensionEntry sp : model.getSpreadDimensionEntries()) {
        String sign = sp.getDimension().getMemberEntityNumber();
        int col = indexmap.get(sp.getDimension().getNumber());
        cell = effectiveSheet.getCell(row, col);
        // A dimension cell with no member is skipped, so that field keeps the value copied from
        // datetmp.
        if (CollectionUtils.isEmpty(cell.getMemberFromUserObject())) {
            continue;
        }
        IDimMember mem = (IDimMember) cell.getMemberFromUserObject().get(0);
        Long memId = (Long) cell.getUserObject("membid");

        // 如果是自定义维度，需用fieldmapped属性来获取字段名，不能简单地用维度编码
        if ("bcm_userdefinedmembertree".equals(sign)) newDy.set(sp.getDimension().getFieldmapped(), memId);
        else newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);

        // Collects process member numbers into a ';'-joined string. The check is a substring
        // match, so "AB" is not appended when the string already holds "ABC".
        if ("bcm_processmembertree".equals(sign)) {
            if (StringUtils.isEmpty(model.getProcess())) {
                model.setProcess(mem.getNumber());
            } else if (!model.getProcess().contains(mem.getNumber())) {
                model.setProcess(model.getProcess() + ";" + mem.getNumber());
            }
        }
    }
    // merge
    newDy.set("merge", getAdjustModel().getMergeId());
    newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), LongUtil.toLong(curid));
    // 是否默认币别：1是 0否
    newDy.set("isdefaultcurrency", isDefaultCurr ? "1" : "0");
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
    newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
    newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
    newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());
    // 默认本币
    if (!isMultiCurrency) {
        // 本币
        dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
        // 多币别 
    } else if (currrntOrgCurNumber.equals(curNumber)) {  // 本币
        dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
        // 外币
    } else {
        multiCurrencyAmountRate(muitlCurrencyIndexMap, curNumber, effectiveSheet, newDy, row);
    }
    // 分录序号
    cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
    // 如果是联查穿透页面,保持原分录序号
    if (isLinkPage()) {
        newDy.set("dseq", cell.getValue());
    } else {
        // 手动新增调整分录，显示序号自动累加
        newDy.set("dseq", cell.getValue());
        // Display sequence is seqNumber + 1, so seqNumber must be a non-null Integer. For example,
        // 4 gives showseq 5.
        newDy.set("showseq", ((Integer) seqNumber) + 1);
    }
    // 调整原因
    cell = effectiveSheet.getCell(row, indexmap.get("description"));
    newDy.set("description", cell.getValue());
    // 调整编号
    cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
    newDy.set("groupnum", cell.getValue());
    // 是否校验OLAP组织
    newDy.set("ischeckolaporg", cell.getUserObject("ischeckolaporg", false));
    // 更新调整数据id
    if ("1".equals(newDy.getString("isdefaultcurrency"))) {
        Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
        if (adjustDataInfo != null) {
            Long id = (Long) adjustDataInfo.getOrDefault("id", 0L);
            if (id != 0) {
                newDy.set("id", id);
            }
        }
    }
    // 数据来源
    cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
    // 数据来源为空或超过一位时，联查页面取4，否则取3
    newDy.set("entrysource", !ObjectUtils.isEmpty(cell.getValue()) && cell.getValue().toString().length() <= 1 ? cell.getValue() : Integer.valueOf(isLinkPage() ? 4 : 3));
    // 分录行类型
    cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
    newDy.set("entryrowtype", cell.getValue());
    // 存储录入后是否更改过数据
    cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
    newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
    // 联查来源id
    cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
    newDy.set("linksource", LongUtil.toLong(cell.getValue()));

    cell = effectiveSheet.getCell(row, indexmap.get("calculatecontent"));
    newDy.set("calculatecontent", cell.getValue());
    // OLAP组织
    cell = effectiveSheet.getCell(row, indexmap.get("olaporg"));
    newDy.set("olaporg", cell.getValue());
    // 填充OLAP组织
    AdjustOperationHelper.fillAdjustDataOfOlapOrg(getCtx().getModelNum(), getAdjustModel().getProcess(), newDy);
    getAdjustSheetHandler().setCellValue(row, indexmap.get("olaporg"), newDy.get("olaporg"));

    // 补充我的公司隐藏维度值
    AdjustOperationHelper.transformMyCompanyVars(getCtx().getModelNum(), newDy);

    // The record is already in datalist when the hook runs.
    datalist.add(newDy);
    dealNewAdjustEntry(row, newDy);

}

// 处理调整分录实体
@SDKMark
protected void dealNewAdjustEntry(int row, DynamicObject newEntryDy) {

}

/**
 * Does nothing when there is no rate column for curNumber. If the rate column exists, the debit,
 * credit and summoney columns for that currency must exist too.
 */
public void multiCurrencyAmountRate(Map<String, Integer> muitlCurrencyIndexMap, String curNumber, Sheet effectiveSheet, DynamicObject newDy, int row) {
    if (muitlCurrencyIndexMap.containsKey("rate_" + curNumber)) {
        Cell cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("rate_" + curNumber));
        newDy.set("rate", cell.getValue() == null ? 0 : cell.getValue());
        cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("debit_" + curNumber));
        newDy.set("debit", cell.getValue() == null ? 0 : cell.getValue());
        cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("credit_" + curNumber));
        newDy.set("credit", cell.getValue() == null ? 0 : cell.getValue());
        cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("summoney_" + curNumber));
        newDy.set("summoney", cell.getValue() == null ? 0 : cell.getValue());
    }
}

public void dealDefaultCurrencyAmountAndRate(Map<String, Integer> indexmap, Sheet effectiveSheet, DynamicObject newDy, int row) {
    Cell cell = effectiveSheet.getCell(row, indexmap.get("rate"));
    // Non-null values go through toString into BigDecimal, so a non-numeric cell throws
    // NumberFormatException. A null value becomes 0.
    newDy.set("rate", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("debit"));
    newDy.set("debit", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("credit"));
    newDy.set("credit", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("summoney"));
    newDy.set("summoney", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
}
/**
 * Copies only the non-null fields listed in pro, so any field that is null in temp keeps whatever
 * value obj already has.
 */
public void copyDyObject(DynamicObject temp, DynamicObject obj) {
    for (String propName : pro) {
        if (temp.get(propName) != null) {
            obj.set(propName, temp.get(propName));
        }
    }
}

@Override
public void doClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.doClosedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    // The returned model is cached before the reset. The cached spread model, data, JSON and
    // spread are then cleared, so initPage rebuilds the page from the returned model.
    if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
        cacheReturnAdjustSerial(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() != null) {
            // 重新加载调整单页面
            getPageCache().remove(KEY_SPREAD_MODEL);
            getAdjustModel().setData(null);
            getAdjustModel().setSpreadJson(null);
            this.spread = null;
            initPage();
        }

    } else if ("confirm_creatlinkage".equals(actionId)) {
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String) closedCallBackEvent.getReturnData();
            // A result of "2" passes true; any other string passes false.
            doRebuildLinkage("2".equals(result));
        }
    } else if ("cellF7".equals(actionId)) {
        if (closedCallBackEvent.getReturnData() == null)
            return;
        // Row 0 is the header row, so a selection that starts there is rejected.
        if (getSpreadSelector().getStartRow() == 0) {
            getErrorCatcher().collectMsg(-1,
                    ResManager.loadKDString("更新数据范围不能包含首行。", "AbstractRptAdjustDraftBasePlugin_138", "fi-bcm-formplugin", new Object[0])
            );
            return;
        }
        int row = getSpreadSelector().getStartRow();
        int col = getSpreadSelector().getStartCol();
        String entitysign = getHeader(col).getUserObject().get("entitysign").toString();
        DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
        // Entity-tree columns store the member id; all other columns store the member number.
        if ("bcm_entitymembertree".equalsIgnoreCase(entitysign))
            handleUpdateCellvalue(row, col, LongUtil.toLong(result.get("id")));
        else
            handleUpdateCellvalue(row, col, result.get("number"));


    } else if ("action_audit".equals(actionId)) {
        Map<String, Long> yearPeriod = null;
        Map<String, Long> returnData = (Map<String, Long>) closedCallBackEvent.getReturnData();
        if (returnData == null)
            return;
        yearPeriod = returnData;
        if (yearPeriod != null) {
            // 查询是否存在以当前调整单为来源的连续调整单
            QFilter[] filters = QFilter.of("iscontinuous = ?", "1")
                    .and(new QFilter("extend", "=", getAdjustModel().getId()))
                    .toArray();
            // Looks for continuous adjustments whose extend field points to this adjustment.
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
            if (query != null && query.size() > 0) {
                getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }

        // 审核结束提示消息
        getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
    }
}

protected void afterF7ValueChanged(Cell possibleAnalysisCell) {

}

// 是否新增状态
protected boolean isAddNew() {
    return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
}

// 缓存布局页面返回的调整单模型
private void cacheReturnAdjustSerial(ClosedCallBackEvent closedCallBackEvent) {
    if (closedCallBackEvent.getReturnData() == null) {
        return;
    }
    // The returned model replaces both the cached model and the adjust field.
    AdjustModel model = (AdjustModel) getReturnData(closedCallBackEvent);
    if (model != null) {
        cacheAdjustModel(model);
        adjust = model;
    }
}

protected void initPage() {

}

protected void buildSpreadData() {

}

@Override
public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
}

@Override
public void beforeF7Select(BeforeF7SelectEvent event) {
    super.beforeF7Select(event);
}

// 根据维度编码获取维度映射字段名
public String getFiledNameByNumber(long modelid, String number) {
    String selectFields = "fieldmapped";
    QFilter fmodelid = new QFilter("model", "=", modelid);
    QFilter fmodelid2 = new QFilter("number", "=", number);
    // queryOne's result is dereferenced directly, so the dimension number must exist in the model.
    String field = QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[] {fmodelid, fmodelid2}).getString("fieldmapped");
    return field;
}

// 在指定行中查找维度标识相符的单元格
protected Cell getHeaderBySignAndRow(String sign, int row) {
    // Scans the row from left to right and returns the first cell whose entitysign equals sign, or
    // null if none matches.
    Sheet sheet = getEffectiveSheet();
    int maxcol = sheet.getMaxColumnCount();
    for (int col = 0; col < maxcol; col++) {
        Cell cell = sheet.getCell(row, col);
        if (sign.equals(cell.getUserObject("entitysign"))) {
            return cell;
        }
    }
    return null;
}

@Override
protected ISpreadAction getSpreadDataModelService() {
    return new SpreadDataModel(this);
}

/**
 * True when this adjustment, or its linked page when that id is non-zero, has linkage entries
 * (entrysource 2, 4 or 6). Only default-currency rows are counted, so each entry matches once.
 * getLinkagelinksourceId must not be null, because it is unboxed in the comparison.
 */
private boolean hasLinkage() {
    boolean hasLinkPage = false;
    AdjustModel adjust = getAdjustModel();
    Long linkageAdjustId =  adjust.getLinkagelinksourceId();

    QFBuilder linkBuilder = new QFBuilder();
    linkBuilder.add("model", "=", adjust.getModelId());

    if (linkageAdjustId != 0) {
        linkBuilder.add("adjust", "in", Arrays.asList(adjust.getId(), linkageAdjustId));
    } else {
        linkBuilder.add("adjust", "=", adjust.getId());
    }
    linkBuilder.add("entrysource", "in", new String[]{"2", "4", "6"});
    linkBuilder.add("isdefaultcurrency", "=", "1");
    // Only the temp-save, save and back statuses reset historical linkage data and refresh the
    // cached model.
    if (QueryServiceHelper.exists("bcm_rptadjustdata", linkBuilder.toArray())) {
        // 存在联动分录就设置联动页签id
        if (RptAdjustStatusEnum.TEMPSAVE.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.SAVE.status().equals(getAdjustModel().getStatus())
                || RptAdjustStatusEnum.BACK.status().equals(getAdjustModel().getStatus())) {
            // 重置历史联动调整数据
            Map<Long, Long> source2LinkageMap = new LinkageMappingService(getModelId(), adjust.getYearId(), adjust.getScenarioId(), adjust.getPeriodId(), Collections.singletonList(adjust.getId())).resetHistoryLinkageAdjustData();
            // Takes the first mapped linkage id, or 0 when the reset returns no mapping.
            Long linkPageId = source2LinkageMap.values().stream().findFirst().orElseGet(() -> 0L);
            adjust.setLinkagelinksourceId(linkPageId);
            cacheAdjustModel(adjust);
        }
        hasLinkPage = true;
    }
    return hasLinkPage;

}


}
