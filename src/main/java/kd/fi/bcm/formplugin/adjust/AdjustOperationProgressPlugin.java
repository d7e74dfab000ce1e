/*
 * Shows a list of background adjustment operation records and a progress bar for one of them. On
 * creation, the form copies the model, scenario, year, period and operation type from its show
 * parameters into its fields. It then builds a filter from those fields and the success/failed
 * checkboxes and refreshes the list. The same refresh runs after any property change and on the
 * refresh button. The bar is started in initialize, and each onProgress call reads the selected
 * record (or the first row) from the helper's cache. It then computes a percent, fills the count,
 * time and cost labels, and writes one back-operation log per finished record, tracked by
 * page-cache keys.
 */
package kd.fi.bcm.formplugin.adjust;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.IOperationLog;

public class AdjustOperationProgressPlugin extends AbstractBaseListPlugin implements ProgresssListener, HyperLinkClickListener,IOperationLog {

    private static final String scenario = "scenario";
    private static final String year = "year";
    private static final String period = "period";
    /**
     * Registered in registerListener as single-member F7 fields of the COMMON type; model is not
     * among them.
     */
    private final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
    private static final String BILL_LIST_AP = "billlistap";
    /**
     * Every key here becomes an equality filter on the list in refreshBillist, including model,
     * which dimKeys leaves out.
     */
    private List<String> f7Keys = Arrays.asList("model", "year", "period", "scenario");


    @Override
    public void initialize() {
        super.initialize();
        // Only the refresh and close buttons are handled in click; other control keys fall through
        // the switch's default case.
        this.addClickListeners("progrefresh", "progclose");
        ((BillList) this.getControl(BILL_LIST_AP)).addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        ((BillList) this.getControl(BILL_LIST_AP)).addListRowClickListener(this);
        ((BillList) this.getControl(BILL_LIST_AP)).addHyperClickListener(this);
        ((ProgressBar) this.getControl("progressbarap")).addProgressListener(this);
        ((ProgressBar) this.getControl("progressbarap")).start();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildComboOperationType();
        getModel().setValue("model", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // The model id is kept in the page cache as a decimal string under the same key name as
        // the show parameter.
        this.getPageCache().put("KEY_MODEL_ID", Long.toString(this.getModelId()));
        getModel().setValue(scenario, getView().getFormShowParameter().getCustomParam(scenario));
        getModel().setValue(year, getView().getFormShowParameter().getCustomParam(year));
        getModel().setValue(period, getView().getFormShowParameter().getCustomParam(period));
        getModel().setValue("operationtype", getView().getFormShowParameter().getCustomParam("operationtype"));
        // The list and bar refresh only after every passed-in field is set, so the first query
        // already carries all of them.
        this.refreshBillist();
        this.refreshPercent();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "progclose":
                getView().close();
                break;
            case "progrefresh":
                refreshBillist();
                refreshPercent();
                break;
            default:
                break;
        }
    }

    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        // A selected row matters because onProgress reads the selected record in preference to the
        // first row.
        if (billList.getSelectedRows().size() > 0) {
            ((ProgressBar) this.getControl("progressbarap")).getPercent();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change, including the showsuccess/showfailed checkboxes and the operation
        // type, rebuilds the whole filter and reloads the list.
        this.refreshBillist();
        this.refreshPercent();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so each page of rows is adjusted after loading, without
        // changing which rows are returned.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page, or an entity without a status property, is passed through
                // untouched.
                if (rows.isEmpty()) return rows;
                if (!rows.get(0).getDataEntityType().getProperties().containsKey("status")) return rows;
                for (DynamicObject row : rows) {
                    // Status is held as a string and is trimmed here, so padded values display
                    // cleanly; refreshProcess trims the same field before parsing it.
                    row.set("status", row.getString("status").trim());
                    // Every row's failedlog cell is overwritten with the same localized link text,
                    // whatever its stored value, so the column always offers the detail link.
                    row.set("failedlog", ResManager.loadKDString("点击查看详情", "AdjustOperationProgressPlugin_12", "fi-bcm-formplugin"));
                }
                return rows;
            }
        });
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if ("failedlog".equals(e.getFieldName())) {
            // The selected row's primary key is the log record id that the detail form is opened
            // for; with no selection, nothing happens.
            ListSelectedRow row = ((BillList) this.getView().getControl(BILL_LIST_AP)).getCurrentSelectedRowInfo();
            if (row != null) {
                //显示失败详细日志
                AdjustOperationThreadHelper.showDetailLogForm(this.getView(), LongUtil.toLong(row.getPrimaryKeyValue()));
            }
        }

    }

    public void onProgress(ProgressEvent e) {
        Control control = (Control) e.getSource();
        if ("progressbarap".equals(control.getKey())) {
            try {
                BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
                // With no rows in the list, the bar keeps its last progress and text.
                if (billList.getCurrentListAllRowCollection() != null && !billList.getCurrentListAllRowCollection().isEmpty()) {
                    Pair<Integer, String> result;
                    if (billList.getCurrentSelectedRowInfo() == null) {//当前没有选中行，默认取第一行
                        // With no selected row, the first row of the whole current list is shown.
                        result = this.refreshProcess(billList.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());
                    } else {
                        result = this.refreshProcess(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
                    }
                    e.setProgress(result.p1);
                    e.setText(result.p2);
                }
            } catch (Exception ex) {
            }
        }
    }

    private void refreshPercent() {
        ((ProgressBar) this.getControl("progressbarap")).getPercent();
    }

    private void refreshBillist() {
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        Map<String, Object> f7Map = this.collectF7ValueMap();
        FilterParameter fp = new FilterParameter();
        // A constant 1 = 1 condition gives a starting QFilter that the following and() calls
        // extend.
        QFilter filter = new QFilter("1", "=", 1);
        // An F7 field left empty is compared with id 0 (see collectF7ValueMap).
        f7Map.forEach((key, value) -> {
            filter.and(key, "=", value);
        });
        //未勾选显示成功/失败时，过滤掉对应状态的记录
        if (!((Boolean) this.getModel().getValue("showsuccess"))) {
            filter.and("status", "!=", Integer.toString(AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus()));
        }
        if (!((Boolean) this.getModel().getValue("showfailed"))) {
            filter.and("status", "!=", Integer.toString(AdjustOperationStatusEnum.ERRORSTATUS.getStatus()));
        }
        // Rows are also limited to the statuses defined in AdjustOperationStatusEnum.
        filter.and("status", "in", Arrays.stream(AdjustOperationStatusEnum.values()).map(integer -> Integer.toString(integer.getStatus())).collect(Collectors.toList()));
        Object op = this.getValue("operationtype");
        if (!ObjectUtils.isEmpty(op)) {
            // Period continuation and year continuation form one group: picking either shows
            // records of both types; any other type is matched exactly.
            if(op.toString().equals(Integer.toString(AdjustOperTypeEnum.PERIODCONTINUEOPERATION.getValue()))
            || op.toString().equals(Integer.toString(AdjustOperTypeEnum.YEARCONTINUEOPERATION.getValue()))){
                filter.and("operationtype", "in", new String[]{AdjustOperTypeEnum.PERIODCONTINUEOPERATION.getValue() + "",
                        AdjustOperTypeEnum.YEARCONTINUEOPERATION.getValue() + ""});
            }else{
                filter.and("operationtype", "=", op.toString());
            }
        }
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        // The filter parameter is replaced as a whole on each call, so no earlier conditions carry
        // over.
        billList.refresh();
    }

    private Map<String, Object> collectF7ValueMap() {
        Map<String, Object> f7Map = new HashMap<>();
        f7Keys.forEach(f7Key -> {
            // Each F7 value is read as a DynamicObject; null maps to 0L so the filter still has a
            // value for that key.
            DynamicObject dim = (DynamicObject) this.getModel().getValue(f7Key);
            if (dim == null) {
                f7Map.put(f7Key, 0L);
            } else {
                f7Map.put(f7Key, dim.getLong("id"));
            }
        });
        return f7Map;
    }

    private Pair<Integer, String> refreshProcess(Object progressId) {
        // The record comes from AdjustOperationThreadHelper's cache by id, and its count fields
        // drive both the percent and the labels.
        DynamicObject record = AdjustOperationThreadHelper.getAdjLogFromCache((Long) progressId);
        int successcount = record.getInt("successcount");
        int errorcount = record.getInt("errorcount");
        int count = record.getInt("count");
        int status = Integer.parseInt(record.getString("status").trim()) ;
        // Percent counts finished entries, successful or failed, against the total, using integer
        // division. For example, count 200 with success 120 and error 30 gives 150*100/200 = 75.
        int percent = (count == 0) ? 0 : (((errorcount + successcount) * 100) / count);
        AdjustOperationStatusEnum statusEnum = AdjustOperationStatusEnum.getStatusByIndex(status);
        // Finished states (success, error, completed) keep the computed value, or show 100 when
        // count is 0. All other states are capped at 99, so 200 of 200 done while still running
        // shows 99.
        switch (statusEnum) {
            case SUCCESSSTATUS:
            case ERRORSTATUS:
            case COMPLETEDSTATUS:
                percent = (count == 0) ? 100 : percent;
                break;
            default:
                percent = Math.min(99, percent);
                break;
        }
        //按操作类型显示组织数或分录数
        AdjustOperTypeEnum operType =AdjustOperTypeEnum.getEnumByValue(record.getInt("operationtype"));
        Pair<Integer, String> result=null;
        // Batch create invest and create auto count organizations and blank the error label; every
        // other type counts entries, with a failed count.
        if(operType==AdjustOperTypeEnum.BATCHCREATEINVESTOPERATION || operType==AdjustOperTypeEnum.CREATEAUTOOPERATION){
            ((Label) this.getControl("count")).setText(ResManager.loadKDString("总组织数：%s", "AdjustOperationProgressPlugin_15", "fi-bcm-formplugin", count));
            ((Label) this.getControl("successcount")).setText(ResManager.loadKDString("完成组织数：%s", "AdjustOperationProgressPlugin_16", "fi-bcm-formplugin", successcount));
            ((Label) this.getControl("errorcount")).setText("");
        }else {
            ((Label) this.getControl("count")).setText(ResManager.loadKDString("总分录数：%s", "AdjustOperationProgressPlugin_0", "fi-bcm-formplugin", count));
            ((Label) this.getControl("successcount")).setText(ResManager.loadKDString("成功分录数：%s", "AdjustOperationProgressPlugin_1", "fi-bcm-formplugin", successcount));
            ((Label) this.getControl("errorcount")).setText(ResManager.loadKDString("失败分录数：%s", "AdjustOperationProgressPlugin_2", "fi-bcm-formplugin", errorcount));
        }
        // The bar text joins the status text and the percent, for example "<status text> : 75%".
        result = Pair.onePair(percent, statusEnum.getText() + " : " + percent + "%");
        Date beginTime = record.getDate("begintime"), endTime = record.getDate("endtime");
        // The time labels are refreshed on every poll, so the end and cost values appear once the
        // record has an end time.
        this.dealCostTime(beginTime, endTime);
        // This runs on every progress poll; the page cache keeps the log entry for status 3 or 5
        // to one per record while the form is open.
        if("BACKOPERATION".equals(operType.toString()) && (status == AdjustOperationStatusEnum.ERRORSTATUS.getStatus() || status == AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus())
                && this.getPageCache().get("backoplog_" + progressId) == null){
            // The cache key is set before the log is written, so a later poll sees it and skips
            // the log.
            this.getPageCache().put("backoplog_" + progressId, Integer.toString(status));
            // Only error and success statuses reach here, so exactly one of these two writes runs.
            if (status == AdjustOperationStatusEnum.ERRORSTATUS.getStatus()) {
                this.writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("打回", "AdjustOperationProgressPlugin_3", "fi-bcm-formplugin", "back"),
                        new OPDescMultiLangEnumBridge("打回失败", "AdjustOperationProgressPlugin_4", "fi-bcm-formplugin")
                );
            }
            if (status == AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus()) {
                this.writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("打回", "AdjustOperationProgressPlugin_3", "fi-bcm-formplugin", "back"),
                        new OPDescMultiLangEnumBridge("打回成功", "AdjustOperationProgressPlugin_5", "fi-bcm-formplugin")
                );
            }
        }
        return result;
    }

    /**
     * Fills the begin, end and cost labels. beginTime is always formatted; when endTime is null,
     * the end and cost labels are shown empty.
     */
    private void dealCostTime(Date beginTime, Date endTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String costTimeStr = "";
        String endTimeStr = "";
        String beginTimeStr = sdf.format(beginTime);
        if (endTime != null) {
            beginTimeStr = sdf.format(beginTime);
            endTimeStr = sdf.format(endTime);
            // The duration is cut to whole seconds and split into hours, minutes and seconds. For
            // example, 3725 s gives 1 hour, 2 minutes and 5 seconds.
            long costTalTime = (endTime.getTime() - beginTime.getTime()) / 1000;
            long hours = costTalTime / 3600;
            long min = (costTalTime - hours * 3600) / 60;
            Long second = costTalTime - hours * 3600 - min * 60;
            // Zero hours or zero minutes are left out, while seconds always appear, so 45 s shows
            // as just the seconds part.
            if (hours > 0) {
                String hourStr = ResManager.loadKDString("小时、", "AdjustOperationProgressPlugin_17", "fi-bcm-formplugin");
                costTimeStr += hours + hourStr;
            }
            if (min > 0) {
                String minStr = ResManager.loadKDString("分钟、", "AdjustOperationProgressPlugin_18", "fi-bcm-formplugin");
                costTimeStr += min + minStr;
            }
            String sceStr = ResManager.loadKDString("秒", "AdjustOperationProgressPlugin_19", "fi-bcm-formplugin");
            costTimeStr += second + sceStr;
        }
        //开始时间：
        ((Label) this.getControl("begintime")).setText(String.format(ResManager.loadKDString("开始时间：%s", "AdjustOperationProgressPlugin_6", "fi-bcm-formplugin"), beginTimeStr));
        //结束时间：
        ((Label) this.getControl("endtime")).setText(String.format(ResManager.loadKDString("结束时间：%s", "AdjustOperationProgressPlugin_7", "fi-bcm-formplugin"), endTimeStr));
        //耗时：
        ((Label) this.getControl("costtime")).setText(String.format(ResManager.loadKDString("耗时：%s", "AdjustOperationProgressPlugin_11", "fi-bcm-formplugin"), costTimeStr));
    }

    /**
     * Fills the operation-type combo with one item per AdjustOperTypeEnum value, using its numeric
     * value as a string, which matches the filter in refreshBillist.
     */
    private void buildComboOperationType() {
        ComboEdit comboOperationType = (ComboEdit) this.getControl("operationtype");
        List<ComboItem> comboItems = Arrays.stream(
                AdjustOperTypeEnum.values()).map(logEnum -> new ComboItem(
                new LocaleString(logEnum==AdjustOperTypeEnum.PERIODCONTINUEOPERATION
                        ?ResManager.loadKDString("延续","AdjustOperationProgressPlugin_21","fi-bcm-formplugin")
                        : logEnum.getName()),
                String.valueOf(logEnum.getValue()))
        ).collect(Collectors.toList());
        comboOperationType.setComboItems(comboItems);
    }


}
