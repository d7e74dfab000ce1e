package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.reportlist.event.ReportStatusOpAfterEvent;
import kd.fi.bcm.business.reportlist.validate.ReportListValidator;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {


    List<ReportListValidator> validateResults=new ArrayList<>(16);

    List<ReportStatusOpAfterEvent> afterEvents=new ArrayList<>(16);

    private void actionDelete() {
        if (!this.checkSelected()) {
            return;
        }
        // 选中的报表中若有只读组织的报表，则不允许状态重置
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isResetStatus")) {
            QFilter filter = new QFilter("id", "in", this.getSelectedPks());
            BillList billList = this.getView().getControl("billlistap");
            DynamicObject[] objects = QueryServiceHelper.query(billList.getEntityType().getName(), "entity.id", new QFilter[]{filter}).toArray(new DynamicObject[0]);
            // Any single selected report whose organisation member is read-only blocks the whole
            // status reset, not just that report.
            if (Arrays.stream(objects)
                    .anyMatch(d -> this.getOrgMemberPerm(d.getString("entity.id")).intValue() == PermEnum.READONLY.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("所选报表包含只读报表，不允许执行状态重置。", "ReportListPlugin_181", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // The committed-report check runs only when the cube has the lock measure.
        boolean isDataLockOpen = OlapServiceHelper.checkMeasure(getModelNum(), FacTabFieldDefEnum.FIELD_LOCK.getField());
        if (isDataLockOpen) {
            BillList list = this.getControl("billlistap");
            QFilter filter = new QFilter("id", "in", list.getSelectedRows().getPrimaryKeyValues());
            filter.and("reportstatus", "=", ReportStatusEnum.COMMIT.status());
            // Committed reports block the reset only while isResetStatus is off; with it on, the
            // read-only check above applies instead.
            if (QueryServiceHelper.exists("bcm_reportlistentity", filter.toArray()) && !ConfigServiceHelper.getBoolParam(this.getModelId(), "isResetStatus")) {
                this.getView().showTipNotification(ResManager.loadKDString("已上报的报表不允许执行状态重置。", "ReportListPlugin_164", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // CM073 only selects the wording of the confirmation. Both branches use the same
        // "btn_delete" callback, so the reset itself runs only after the user confirms.
        if (ParamSettingServiceHelper.getBoolean(this.getModelId(), "CM073")) {
            this.getView().showConfirm(ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n有维度报表：编制中的报表会被重置为未编制状态；编制完成和已上报的报表不会更新报表状态，但会更新表样设置、清空表样数据、保留维度数据。\r\n无维度报表：编制中的报表会被重置为未编制状态，更新表样设置、清空表样数据；编制完成和已上报的报表不允许状态重置。", "ReportListPlugin_35", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete"));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n编制完成和已上报的报表均不允许状态重置，将跳过执行。\r\n编制中的报表均会被重置为未编制状态，更新表样设置，清空无维度单元格报表录入的数据。", "ReportListPlugin_185", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete"));
        }
    }

    /**
     * Returns the live list rather than a copy, so callers can register validators on it.
     */
    public List<ReportListValidator> getValidateResults() {
        return validateResults;
    }

    /**
     * Returns the live list, so events added by callers stay on this plugin instance.
     */
    public List<ReportStatusOpAfterEvent> getAfterEvents() {
        return afterEvents;
    }

}
