/*
 * Restricts the list to the versions of the group that the opener passed as custom parameter
 * "group", and opens the bcm_tplversion form as a modal. The new button opens it for that group,
 * and a hyperlink opens it for the clicked row. Both openings share one close callback keyed
 * bcm_tplversion: returned data is handed to the parent view and closes this list, while a close
 * without data only reloads the list.
 */
package kd.fi.bcm.formplugin.template.version;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 模板版本列表：列出模板组的各版本，新增或修改版本
 */
public class TplVersionListPlugin extends AbstractBaseListPlugin {

    private static final String GROUP = "group";
    private static final String BTN_NEW = "btn_new";
    private static final String BCM_TPLVERSION = "bcm_tplversion";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter(GROUP, "=", getView().getFormShowParameter().getCustomParam(GROUP)));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BTN_NEW.equals(evt.getItemKey())) {
            FormShowParameter param = newVersionEditParameter();
            param.setCustomParam("style", "new");
            param.setCustomParam(GROUP, getView().getFormShowParameter().getCustomParam(GROUP));
            getView().showForm(param);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 打开版本编辑，而非模板单据
        args.setCancel(true);
        FormShowParameter param = newVersionEditParameter();
        // The hyperlink event is cast to the bill-list kind to reach the clicked row; its primary
        // key goes as pkId, and no style or group is set, unlike the new button.
        param.setCustomParam("pkId", ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue());
        getView().showForm(param);
    }

    private FormShowParameter newVersionEditParameter() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(BCM_TPLVERSION);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The action id equals the form id, so closedCallBack can single out these closes;
        // callbacks with any other id stop after the base handling.
        param.setCloseCallBack(new CloseCallBack(this, BCM_TPLVERSION));
        return param;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!BCM_TPLVERSION.equals(e.getActionId())) {
            return;
        }
        // Null return data leads to a refresh of the billlistap list only.
        if (e.getReturnData() != null) {
            // 新版本交给模板列表打开
            getView().getParentView().getPageCache().put("newversion", "true");
            getView().returnDataToParent(e.getReturnData());
            getView().close();
        } else {
            ((BillList) getControl("billlistap")).refresh();
        }
    }
}
