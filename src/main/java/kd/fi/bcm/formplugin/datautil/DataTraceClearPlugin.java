/*
 * Lets a user pick a model, a fiscal year and optionally several periods, lists the matching rows
 * of the data trace table, and deletes those rows when the confirm button is clicked. The list
 * control is bound in initialize, and its filter is rebuilt from the current model, year and
 * period values each time it loads, so a field change only needs a refresh. The year and period
 * pickers are limited to leaf members of the selected model. Deletion runs under a distributed
 * lock per model, then writes an operation log and reloads the list.
 */
package kd.fi.bcm.formplugin.datautil;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 数据追溯表数据清除
 */
public class DataTraceClearPlugin extends AbstractBaseListPlugin {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataTraceClearPlugin.class);

    @SuppressWarnings("AlibabaUndefineMagicConstant")
    @Override
    public void initialize() {
        super.initialize();
        // Binds the list control to the trace entity before any data loads; the filter listener
        // added there keeps the list empty until a model and year are chosen.
        initializeBillList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only year and period get the picker listener; the model picker stays unrestricted,
        // matching the early return in beforeF7Select.
        BasedataEdit year = this.getControl("year");
        year.addBeforeF7SelectListener(this);

        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Without a model and year, the always-false condition 1=2 makes the list return no rows
        // instead of showing trace data for every model.
        if (getModel().getValue("model") == null || getModel().getValue("year") == null) {
            qFilters.add(QFilter.of("1=2"));
        } else {
            qFilters.add(getQFilter());
        }
    }

    /**
     * Builds the list condition from the model id, the year's number and, when any periods are
     * chosen, the set of period numbers; an empty period selection means all periods of the year.
     */
    private QFilter getQFilter() {
        QFilter filter = new QFilter("model", "=", getModelId());
        if (getModel().getValue("year") != null) {
            DynamicObject year = ((DynamicObject) getModel().getValue("year"));
            filter.and(new QFilter("yearnumber", "=", year.getString("number")));
        }
        DynamicObjectCollection periods = (DynamicObjectCollection)getModel().getValue("period");
        if (periods.size() > 0) {
            // Each entry of the multi-select period value wraps the picked member under
            // fbasedataid; collecting into a set drops duplicate numbers, e.g. picks P1 and P2
            // give periodnumber in (P1, P2).
            Set<String> numbers = periods.stream().map(m->m.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
            filter.and(new QFilter("periodnumber", "in", numbers));
        }
        return filter;
    }

    private void initializeBillList() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.setBillFormId("bcm_isdatatrace_from");
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Reacts to any field change: with model or year missing the list is emptied directly,
        // otherwise it is reloaded so setFilter rebuilds the condition from the new values.
        if (getModel().getValue("model") == null || getModel().getValue("year") == null) {
            billList.clearData();
        } else {
            billList.refresh();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        if (key.equals("model")) {
            return;
        }
        // A model id of 0 means no model is chosen yet, so the picker is cancelled with a tip.
        if (getModelId() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
            event.setCancel(true);
        } else if (key.equals("period") && getModel().getValue("year") == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择财年。", "RptAdjustQueryEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
            event.setCancel(true);
        } else {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listParameter = parameter.getListFilterParameter();
            // Both pickers show only leaf members of the current model, and the relative members
            // listed below are excluded, leaving only concrete year and period members.
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and("isleaf", "=", true);
            if (key.equals("year")) {
                filter.and("number", "not in", new String[]{"LastYear", "CurrentYear"});
            } else if (key.equals("period")) {
                filter.and("number", "not in", new String[]{"CurrentPeriod", "LastPeriod"});
            }
            listParameter.getQFilters().add(filter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // Year is required here but periods are not; with no period chosen the delete covers
            // the whole year for the model.
            if (getModel().getValue("year") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择财年。", "RptAdjustQueryEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The lock name carries the model id, e.g. model 1001 gives DataTraceClearPlugin1001,
            // so clears on different models can run at once while two clears on the same model
            // cannot; try-with-resources releases it.
            try (DLock lock = DLock.create("DataTraceClearPlugin" + getModelId()).fastMode()) {
                if (lock.tryLock()) {
                    // 年，期间
                    DynamicObject year = (DynamicObject) getModel().getValue("year");
                    DynamicObjectCollection periods = (DynamicObjectCollection)getModel().getValue("period");
                    // Stays empty when no period is chosen, so the log then shows a blank period.
                    String periodNumbers = "";
                    // 删除数据
                    SQLBuilder4RDB sqlBuilder = new SQLBuilder4RDB();
                    // The conditions mirror those of getQFilter (model, year number, optional
                    // period numbers) on the table's columns.
                    sqlBuilder.append("delete from t_bcm_isdatatrace_from where ");
                    sqlBuilder.equal("fmodelid", getModelId());
                    sqlBuilder.append(" and");
                    sqlBuilder.equal("fyearnumber", year.getString("number"));
                    if (periods.size() > 0) {
                        Set<String> numbers = periods.stream().map(m->m.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
                        sqlBuilder.append(" and");
                        sqlBuilder.in("fperiodnumber", numbers);
                        periodNumbers = String.join(",", numbers);
                    }
                    // Runs the delete on the BCM database route with the parameters collected by
                    // the builder.
                    DB.execute(BCMConstant.DBROUTE, sqlBuilder.getSQL(), sqlBuilder.getParams());
                    // 日志记录
                    String modelNum = MemberReader.findModelNumberById(getModelId());
                    OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("数据追溯表清除", "DataTraceClearPlugin_1", "fi-bcm-formplugin", "data trace clear");
                    OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge("体系：%1$s，财年：%2$s，期间：%3$s 数据清除成功。", "DataTraceClearPlugin_2", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(modelNum, year.getString("number"), periodNumbers));
                    // The log description fills %1$s, %2$s and %3$s with the model number, the
                    // year number and the comma-joined period numbers.
                    super.writeMultiLangLog(opName, opDesc);
                    // 清除成功、刷新列表
                    this.getView().showTipNotification(ResManager.loadKDString("数据清除成功。", "DataTraceClearPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    BillList billList = (BillList) this.getView().getControl("billlistap");
                    billList.refresh();
                } else {
                    // If another clear on the same model holds the lock, nothing is deleted and
                    // the user gets no notification; only this error line is logged.
                    log.error("clear data trace try lock fail.");
                }
            }
        }
    }

}
