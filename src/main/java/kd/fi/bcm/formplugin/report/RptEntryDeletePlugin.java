/*
 * Drives a dialog where the user picks fiscal years and periods, and optionally a
 * reset-report-process flag, for the report records to reset. registerListener wires the OK button
 * and the year and period pickers. afterCreateNewData decides whether the flag is shown. An OK
 * click checks the picks and asks for confirmation, and on Yes confirmCallBack sends the chosen
 * year and period ids and the flag back to the parent view, then closes. beforeF7Select limits
 * both pickers to detail members of the current model.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Rpt Entry Delete Plugin 删录入数据用的插件
 */
public class RptEntryDeletePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * Key of the period multi-basedata field; beforeF7Select also compares it with the property
     * name to apply the period-only adjustment filter.
     */
    private static final String PERIOD = "period";

    private static final String IS_RESET_REPORT_PROCESS = "isresetreportprocess";

    public static final String YEAR = "year";

    /**
     * Both controls are cast to MulBasedataEdit, so both fields must be multi-select basedata
     * fields; registering this plugin on each makes beforeF7Select run for either picker.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_ok"});
        MulBasedataEdit yearF7 = (MulBasedataEdit) this.getControl(YEAR);
        MulBasedataEdit controlF7 = (MulBasedataEdit) this.getControl(PERIOD);
        yearF7.addBeforeF7SelectListener(this);
        controlF7.addBeforeF7SelectListener(this);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener passes the model id as a String custom param; Long.parseLong below throws if
        // it is null or not numeric.
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String userId = RequestContext.get().getUserId();
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId), modelId);
        // Because of the short-circuit, the CM073 model parameter is read only when the user has
        // root permission on the model.
        boolean canReset = isAdmin && ParamSettingServiceHelper.getBoolean(Long.parseLong(modelId), "CM073");
        boolean isDataLockOpen = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId), FacTabFieldDefEnum.FIELD_LOCK.getField());
        //非管理员、未开启参数CM073或已启用数据锁定时隐藏
        getView().setVisible(canReset && !isDataLockOpen, IS_RESET_REPORT_PROCESS);

    }




    /**
     * Both confirmation branches use the same callback id "del", so confirmCallBack treats them
     * alike and only the message text differs; the flag itself travels in the returned data.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            // 确认
            DynamicObjectCollection yearColl = (DynamicObjectCollection) this.getModel().getValue("year");
            DynamicObjectCollection periodColl = (DynamicObjectCollection) this.getModel().getValue("period");
            if (yearColl.isEmpty() || periodColl.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择财年期间。", "RptEntryDeletePlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // An unset checkbox value (null) counts as false.
            boolean isResetReportProcess = this.getModel().getValue(IS_RESET_REPORT_PROCESS) == null ? false :(boolean) this.getModel().getValue(IS_RESET_REPORT_PROCESS);
            if (isResetReportProcess) {
                this.getView().showConfirm(ResManager.loadKDString("确定重置所选报表模板再对应“财年”、“期间”的编制状态，且取消编制完成并打回已上报的报表？", "RptEntryDeletePlugin_3", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del", this));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("确定将所选模板、财年、期间的被打回或编制中报表记录状态重置为未编制？", "RptEntryDeletePlugin_0", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del", this));
            }


        }
    }


    /**
     * Year, period and flag are read again when the box closes, so the returned data matches the
     * form at confirmation time; only a Yes result returns anything.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("del".equals(evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                DynamicObjectCollection yearColl = (DynamicObjectCollection) this.getModel().getValue("year");
                DynamicObjectCollection periodColl = (DynamicObjectCollection) this.getModel().getValue("period");
                boolean isResetReportProcess = this.getModel().getValue(IS_RESET_REPORT_PROCESS) == null ? false :(boolean) this.getModel().getValue(IS_RESET_REPORT_PROCESS);

                // Keys "year" and "period" map to lists of primary keys in selection order, and
                // isresetreportprocess maps to a Boolean.
                Map<String, Object> map = new HashMap<>();
                map.put("year", this.getPKArray(yearColl));
                map.put("period", this.getPKArray(periodColl));
                map.put(IS_RESET_REPORT_PROCESS, isResetReportProcess);

                getView().setReturnData(map);
                getView().returnDataToParent(map);
                getView().close();
            }
        }
    }


    /**
     * Each row of a multi-basedata collection holds the referenced record under fbasedataid; its
     * id is collected in row order, and an empty collection gives an empty list.
     */
    private List<Object> getPKArray(DynamicObjectCollection coll) {
        List<Object> list = new ArrayList<>();
        coll.forEach(n -> {
            list.add(n.getDynamicObject("fbasedataid").get("id"));
        });
        return list;
    }

    /**
     * 期间和财年只能选择本模型下的明细成员；
     * 选择期间时，调整期的适用年份要包含所选财年。
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Base filter for both pickers: only members of the current model.
        QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<String> specificPeOrFY = Arrays.asList("LastPeriod", "CurrentPeriod", "LastYear", "CurrentYear", "AllYear");
        QFilter adjustFilter = null;
        // When the year value is an empty collection the loop adds no useyear condition, so
        // adjustFilter then keeps every adjustment period of the model.
        if (PERIOD.equals(evt.getProperty().getName()) && getModel().getValue(YEAR) != null) {
            DynamicObjectCollection fyDCollection = (DynamicObjectCollection) getModel().getValue(YEAR);
            adjustFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
            adjustFilter.and("isadjust", "=", "1");
            for (DynamicObject fy : fyDCollection) {
                // Each selected year adds an AND, so an adjustment period must list every selected
                // year number in useyear; picking Y1 and Y2 needs useyear to contain both.
                adjustFilter.and("useyear", "like", "%" + fy.getString("fbasedataid.number") + "%");
            }
            // 把调整期间移除，再拼接，要不不会达到使用调整期间的目的。
            qFilter.and(QFilter.of("isadjust !='1' or isadjust is null"));
        }
        // parent != 0 drops the root, and the number list drops the named relative members, but
        // both apply only to qFilter.
        qFilter.and("parent", "!=", 0);
        qFilter.and("number", "not in", specificPeOrFY);

        // The result is (model and non-adjustment, non-root, not excluded) OR adjustFilter, so
        // adjustment periods reached through adjustFilter are not checked against parent or
        // number.
        showParameter.getListFilterParameter().setFilter(adjustFilter == null ? qFilter : qFilter.or(adjustFilter));
    }
}
