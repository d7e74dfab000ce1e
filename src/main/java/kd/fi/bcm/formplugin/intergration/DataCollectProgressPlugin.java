/*
 * Shows data-collection progress records (bcm_collectrecord) for one model, scenario, year and
 * period, and a progress bar for the selected record's batch. On open, the model and dimensions
 * are read from the show parameters. Records whose batch has no READY or EXCUTING detail rows in
 * bcm_datacollect are then set to finished, and the list is loaded. Row clicks, the showsuccess
 * toggle and progress-bar events all call dealProgressInfo. It counts the batch's unfinished
 * detail rows, derives a percentage and fills the labels. When no rows are left, it also writes
 * remainder=0 back to the record. refreshBill builds the list filter, and refreshById narrows the
 * list to one record.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 取数进度
 *
 */
public class DataCollectProgressPlugin extends AbstractBaseListPlugin implements ProgresssListener {

    private static final String model = "model";
    private static final String scenario = "scenario";
    private static final String year = "year";
    private static final String period = "period";
    /**
     * The three dimension fields that initialize sets up as single-member pickers.
     */
    private List<String> dimKeys = Lists.newArrayList(scenario, year, period);
    private static final String BILL_LIST_AP = "billlistap";
    private static final String PROGRESSBARAP = "progressbarap";
    /**
     * Record field holding the count of reports not yet processed; zero is treated as finished
     * both in the display and in the list filter.
     */
    private static final String REMAINDER = "remainder";
    // 已完成和中断的状态
    private static final List<String> FINISH_STATUS = Arrays.asList(Character.toString(DataCollectRecordEnum.EXECUTED.index), Character.toString(DataCollectRecordEnum.BREAK.index));

    @Override
    public void initialize() {
        super.initialize();
        // The datacollectbar toolbar's items are registered for item clicks here.
        this.addItemClickListeners("datacollectbar");
        // 添加进度条控件监听
        ((ProgressBar)this.getControl(PROGRESSBARAP)).addProgressListener(this);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // 列表数据的进行封装
        billList.addPackageDataListener(this::packageData);
        // Each of scenario, year and period is mapped to SingleF7TypeEnum.LEAF before the member
        // pickers are initialised.
        Map<String, SingleF7TypeEnum> map = new HashMap(16);
        this.asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id is taken from the caller's show parameters and cached as text under
        // KEY_MODEL_ID before being set on the model; scenario, year and period are copied the
        // same way.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(model);
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        this.getModel().setValue(model, modelId);
        this.getModel().setValue(scenario, this.getView().getFormShowParameter().getCustomParam(scenario));
        this.getModel().setValue(year, this.getView().getFormShowParameter().getCustomParam(year));
        this.getModel().setValue(period, this.getView().getFormShowParameter().getCustomParam(period));
        // 兜底：将 remainder>0 但实际已经不在跑的 bcm_collectrecord 记录强制转为 remainder=0
        try {
            // Runs before the first refreshBill so that stale records are already zeroed when the
            // list is filtered on remainder; any failure is only logged and the list still loads.
            autoCleanupStaleProgressRecords(modelId);
        } catch (Exception ex) {
            log.error("autoCleanupStaleProgressRecords error", ex);
        }
        this.refreshBill();
    }

    @Override
    public long getModelId() {
        // Throws KDBizException when no model is set, and refreshBill calls this before its
        // dimension checks, so an empty model aborts a refresh with that message.
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空。", "DataCollectProcessPlugin_10", "fi-bcm-formplugin", new Object[0]));
        } else {
            return model.getLong("id");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click; row clicks go to listRowClick, and afterBindData runs
        // after each list bind.
        this.addClickListeners("close", "refresh");
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.addListRowClickListener(this);
        billList.addAfterBindDataListener(this::afterBindData);
    }

    /**
     * 列表对成功的进行展示
     *
     * @param e
     */
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only the remainder column is reformatted: 0 is shown as the EXECUTED text and any other
        // value as the EXCUTING text, so the raw count never appears.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            // 对成功的数据进行展示
            if (REMAINDER.equals(key)) {
                int count = e.getRowData().getInt(REMAINDER);
                if (count == 0) {
                    e.setFormatValue(DataCollectRecordEnum.EXECUTED.getValue());
                } else {
                    e.setFormatValue(DataCollectRecordEnum.EXCUTING.getValue());
                }
            }
        }
    }

    /**
     * 列表数据绑定后事件
     *
     * @param e
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // 列表面板默认选择第一行
        billList.selectRows(0);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // 选择了进度记录
        if (!billList.getSelectedRows().isEmpty()) {
            // 获取选择的进度记录的id
            long recordId = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
            // A null event makes dealProgressInfo set the bar percentage directly instead of
            // answering a progress event.
            this.dealProgressInfo(recordId, true, null);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Only close and refresh are handled; other control keys fall through to the default case.
        switch (key) {
            case "close":
                // 点击取消按钮，关闭界面
                this.getView().close();
                break;
            case "refresh":
                // 点击刷新按钮，刷新进度条显示的信息
                this.refreshBill();
                break;
            default:
                break;
        }
    }

    /**
     * 处理字段变更
     *
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // 获得变更字段名称
        String propertyName = e.getProperty().getName();
        // Changing scenario clears period, and changing model clears all three dimensions; these
        // cases only update the view, since refreshBill would return early on an empty dimension
        // anyway. Changing showsuccess re-renders the selected record and then refreshes the list
        // with the opposite remainder filter. Any other field, such as year or period, refreshes
        // the list.
        boolean willReflesh = true;
        if (scenario.equals(propertyName)) {
            this.getModel().getDataEntity().set(period, null);
            willReflesh = false;
        } else if (model.equals(propertyName)) {
            this.getModel().getDataEntity().set(scenario, null);
            this.getModel().getDataEntity().set(year, null);
            this.getModel().getDataEntity().set(period, null);
            willReflesh = false;
        } else if ("showsuccess".equals(propertyName)) {
            BillList billList = this.getView().getControl(BILL_LIST_AP);
            // 选择列表数据，展示右边进度信息
            if (!billList.getSelectedRows().isEmpty()) {
                // 获取选择的进度记录的id
                long recordId = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
                this.dealProgressInfo(recordId, true, null);
            }
        }

        if (willReflesh) {
            this.refreshBill();
        } else {
            this.getView().updateView();
        }
    }

    /**
     * 处理进度信息
     *
     * @param recordId
     * @param isClick  是否点击进度记录处理的
     * @param evt
     */
    private void dealProgressInfo(Long recordId, boolean isClick, ProgressEvent evt) {
        // 根据记录id取记录的值
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "bcm_collectrecord",
                "model, count, remainder, createtime, endtime, group, creator.name");
        // group is the batch id shared by this record and its bcm_datacollect detail rows; count
        // is the batch's total number of reports.
        Long modelId = record.getLong("model.id");
        int count = record.getInt("count");
        Long groupId = record.getLong("group");
        QFilter qFilter = new QFilter("model", "=", modelId).and("group", "=", groupId);
        ProgressBar bar = this.getControl(PROGRESSBARAP);
        // 查询取数记录
        DynamicObjectCollection dataCollects = QueryServiceHelper.query("bcm_datacollect", "collectstatus", qFilter.toArray());
        //同一批次中，查询未完成和未中断的取数记录
        int left = (int) dataCollects.stream().filter(e -> !FINISH_STATUS.contains(e.getString("collectstatus"))).count();
        // Example: count 10 with 3 unfinished rows gives finish 7 and, below, percent 7*100/10 =
        // 70.
        int finish = count - left;
        int percent;
        String progressStr;
        // 未完成和未中断的取数记录为空，证明已经取数完成
        if (left == 0) {
            percent = 100;
            progressStr = ResManager.loadKDString("完成", "DataCollectProcessPlugin_1", "fi-bcm-formplugin", new Object[0]);
            // 检查记录表中的取数状态
            if (record.getInt(REMAINDER) != 0) {
                // 更新记录表中的取数状态
                record.set(REMAINDER, 0);
                record.set("endtime", record.getDate("endtime") != null ? record.getDate("endtime") : TimeServiceHelper.now());
                // 修改记录
                BusinessDataWriter.update(record.getDataEntityType(), new DynamicObject[]{record});
                // 重新获取记录
                this.refreshById(recordId);
            }
            bar.stop();
        } else {
            // Integer division truncates: count 3 with finish 2 gives 66, not 67.
            percent = finish * 100 / count;
            progressStr = String.format(ResManager.loadKDString("进度: %s", "DataCollectProcessPlugin_2", "fi-bcm-formplugin", new Object[0]), percent + "%");
            // The bar is started while rows remain and stopped once none do.
            bar.start();
        }

        // Shows the total report count and the processed count, for example 10 and 7.
        String countStr = String.format(ResManager.loadKDString("取数报表：%1d张，已处理：%2d张。", "DataCollectProcessPlugin_3", "fi-bcm-formplugin", new Object[0]), count, finish);
        // 自动刷新时，方法是由ProgressEvent触发，通过evt设置进度回传
        if (evt != null) {
            evt.setProgress(percent);
            evt.setText(progressStr);
        } else {
            // Set directly when the call comes from a row click or the showsuccess toggle rather
            // than from the bar.
            bar.setPercent(percent, progressStr);
        }
        this.setProgressInfo(record, countStr);
    }

    /**
     * 设置进度条右侧进度信息
     *
     * @param record
     * @param count
     */
    private void setProgressInfo(DynamicObject record, String count) {
        // A missing endtime clears the end-time label and leaves the duration blank; otherwise
        // dealCostTime fills the end-time label and returns the duration text.
        Date beginTime = record.getDate("createtime");
        Date endTime = record.getDate("endtime");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        ((Label) this.getControl("username")).setText(record.getString("creator.name"));
        ((Label) this.getControl("count")).setText(count);
        ((Label) this.getControl("begintime")).setText(String.format(ResManager.loadKDString("开始时间：%s", "DataCollectProcessPlugin_4", "fi-bcm-formplugin", new Object[0]), sdf.format(beginTime)));
        String costTimeStr = "";
        if (endTime != null) {
            costTimeStr = this.dealCostTime(beginTime, endTime, sdf, costTimeStr);
        } else {
            ((Label) this.getControl("overtime")).setText("");
        }

        ((Label) this.getControl("costtime")).setText(costTimeStr);
    }

    /**
     * 处理耗时时间
     *
     * @param beginTime
     * @param endTime
     * @param sdf
     * @param costTimeStr
     * @return
     */
    private String dealCostTime(Date beginTime, Date endTime, SimpleDateFormat sdf, String costTimeStr) {
        // Elapsed whole seconds are split into hours, minutes and seconds. Example: 3725 s gives 1
        // hour, 2 minutes and 5 seconds, rendered as "1 小时 2 分钟 5 秒". Hours and minutes are left
        // out when they are zero, but seconds always appear. costTimeStr is the prefix the parts
        // are appended to, and setProgressInfo passes an empty one.
        Long costTalTime = ((endTime.getTime() - beginTime.getTime()) / 1000);
        Long hours = costTalTime / 3600;
        Long min = (costTalTime - hours * 3600) / 60;
        Long second = costTalTime - hours * 3600 - min * 60;
        if (hours > 0) {
            costTimeStr += String.format(ResManager.loadKDString("%s 小时 ", "DataCollectProcessPlugin_5", "fi-bcm-formplugin", new Object[0]), hours);
        }
        if (min > 0) {
            costTimeStr += String.format(ResManager.loadKDString("%s 分钟 ", "DataCollectProcessPlugin_6", "fi-bcm-formplugin", new Object[0]), min);
        }
        costTimeStr += String.format(ResManager.loadKDString("%s 秒", "DataCollectProcessPlugin_7", "fi-bcm-formplugin", new Object[0]), second);
        ((Label) this.getControl("overtime")).setText(String.format(ResManager.loadKDString("结束时间：%s", "DataCollectProcessPlugin_8", "fi-bcm-formplugin", new Object[0]), sdf.format(endTime)));
        return String.format(ResManager.loadKDString("耗时：%s", "DataCollectProcessPlugin_9", "fi-bcm-formplugin", new Object[0]), costTimeStr);
    }

    /**
     * 事件驱动进度条的刷新
     *
     * @param progressEvent
     */
    public void onProgress(ProgressEvent progressEvent) {
        // Only events from progressbarap are handled. Errors raised while loading or rendering the
        // selected record are logged rather than passed back to the bar.
        String key = ((Control) progressEvent.getSource()).getKey();
        // 进度条进度的更新
        if (PROGRESSBARAP.equals(key)) {
            try {
                BillList billList = this.getView().getControl(BILL_LIST_AP);
                // 选择列表数据，展示右边进度信息
                if (!billList.getSelectedRows().isEmpty()) {
                    // 获取选择的进度记录的id
                    long progressId = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
                    this.dealProgressInfo(progressId, false, progressEvent);
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * 查询取数记录
     */
    private void refreshBill() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        // The model id is resolved first, so an empty model throws before the check below.
        long modelId = this.getModelId();
        // If any of year, scenario or period is empty, the method returns and the list keeps its
        // previous filter and rows.
        if (this.getModel().getValue(year) == null || this.getModel().getValue(scenario) == null || this.getModel().getValue(period) == null) {
            return;
        }
        // 根据体系、年份、场景、期间等数据进行过滤
        DynamicObject yearObj = (DynamicObject) this.getModel().getValue(year);
        QFilter filter = new QFilter(model, "=", modelId);
        filter.and(year, "=", yearObj.getLong("id"));
        DynamicObject scen = (DynamicObject) this.getModel().getValue(scenario);
        filter.and(scenario, "=", scen.getLong("id"));
        DynamicObject periodObj = (DynamicObject) this.getModel().getValue(period);
        filter.and(period, "=", periodObj.getLong("id"));
        String modelStr = String.valueOf(modelId);
        // Users without root permission on the model see only the records they created themselves.
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelStr);
        // 如果不是管理员，展示当前登录人发起取数的记录
        if (!isAdmin) {
            filter.and("creator", "=", LongUtil.toLong(RequestContext.get().getUserId()));
        }
        // 如果点击了显示完成按钮，查询剩余张数等于0的
        if ((boolean) this.getModel().getValue("showsuccess")) {
            filter.and(REMAINDER, "=", 0);
        } else {
            // 查询待执行ready和执行中executing的取数记录
            filter.and(REMAINDER, "!=", 0);
        }

        fp.setFilter(filter);
        // Sorted newest first, so selecting row 0 picks the most recent record.
        fp.setOrderBy("createtime desc");
        billList.setFilterParameter(fp);
        billList.refresh();
        billList.selectRows(0);
    }

    /**
     * 按记录 id 过滤并刷新列表
     *
     * @param groupId 取数记录 id
     */
    private void refreshById(Long groupId) {
        // Filters on the record primary key, and dealProgressInfo passes the record id here. The
        // whole filter is replaced, so the model, dimension, creator and remainder conditions no
        // longer apply until the next refreshBill.
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(new QFilter("id", "=", groupId));
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    /**
     * 取数进度记录弹窗打开时，兜底修复"残留进度"问题：
     * <p>
     * 当前体系下 remainder>0 的进度记录（bcm_collectrecord），若其批次下已没有
     * 待执行(READY) / 执行中(EXCUTING) 的 bcm_datacollect 明细单据，则自动清理为 remainder=0，
     * 结束时间为空时补为当前时间。
     * <p>
     * 排除条件：该批次仍有待执行 / 执行中的明细单据，说明真的还在跑，不能强制归零。
     *
     * @param modelId 当前体系
     */
    protected void autoCleanupStaleProgressRecords(Long modelId) {
        // A null or non-positive model id skips the cleanup.
        if (modelId == null || modelId <= 0) {
            return;
        }
        // 1) 取出当前体系下 remainder > 0 的进度记录（候选：可能是"假死"的）
        QFilter pendingFilter = new QFilter("model", "=", modelId);
        // Candidates are the model's records that still report unprocessed reports.
        pendingFilter.and(REMAINDER, ">", 0);
        DynamicObject[] pendingRecords = BusinessDataServiceHelper.load("bcm_collectrecord",
                "id, remainder, createtime, endtime, group", pendingFilter.toArray());
        if (pendingRecords == null || pendingRecords.length == 0) {
            return;
        }
        // 2) 构造 group 集合，查询这些批次下是否还有 READY/EXCUTING 的明细单据
        Set<Long> allGroupIds = Arrays.stream(pendingRecords)
                .map(r -> r.getLong("group"))
                .collect(Collectors.toSet());
        Set<Long> groupExcutedRunnings = new HashSet<>(16);
        if (!allGroupIds.isEmpty()) {
            // A batch counts as still running if any of its detail rows is READY or EXCUTING. This
            // is narrower than dealProgressInfo, where any status other than EXECUTED or BREAK
            // counts as unfinished.
            QFilter runningFilter = new QFilter("model", "=", modelId)
                    .and("group", "in", allGroupIds)
                    .and("collectstatus", "in", Arrays.asList(
                            Character.valueOf(DataCollectRecordEnum.EXCUTING.index),
                            Character.valueOf(DataCollectRecordEnum.READY.index)));
            DynamicObjectCollection excutedCollects = QueryServiceHelper.query("bcm_datacollect", "id, group",
                    runningFilter.toArray());
            if (excutedCollects != null) {
                groupExcutedRunnings.addAll(excutedCollects.stream()
                        .map(r -> r.getLong("group"))
                        .collect(Collectors.toSet()));
            }
        }
        // 3) 对于仍存在待执行/执行中明细单据的 group 跳过；其它残留进度直接归零
        List<DynamicObject> toMarkFinished = new ArrayList<>();
        // Example: batch A has one READY row and batch B has only EXECUTED rows, so only B's
        // record is set to remainder 0. An existing endtime is kept, and an empty one is set to
        // the current time.
        for (DynamicObject rec : pendingRecords) {
            long groupId = rec.getLong("group");
            // True when the batch still has a READY or EXCUTING row, and in that case the record
            // is left unchanged.
            boolean isDetachedFinished = groupExcutedRunnings.contains(groupId);
            if (isDetachedFinished) {
                continue;
            }
            rec.set(REMAINDER, 0);
            if (rec.getDate("endtime") == null) {
                rec.set("endtime", TimeServiceHelper.now());
            }
            toMarkFinished.add(rec);
        }
        // Nothing is saved when every candidate batch is still running; otherwise all changed
        // records are saved in one call.
        if (toMarkFinished.isEmpty()) {
            return;
        }
        // 4) 批量落库
        BusinessDataServiceHelper.save(toMarkFinished.get(0).getDataEntityType(),
                toMarkFinished.toArray(new DynamicObject[0]));
    }
}
