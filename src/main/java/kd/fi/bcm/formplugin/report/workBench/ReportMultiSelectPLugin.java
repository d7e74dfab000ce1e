/*
 * Drives a dialog in which the user picks report tab rows from a tree grid and sets options for a
 * batch action, then hands the choices back to the calling page. On creation it fills the grid
 * from the serialized "data" parameter, hides the controls that do not apply to the "actionId"
 * parameter and shows any "tips" text. Clicking btn_save checks the selection, builds a result map
 * whose keys depend on the action, returns the map to the parent and closes the dialog. Selected
 * rows are read twice per save, once to check and once to build the result, and both passes read
 * the same grid selection.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportMultiSelectPLugin  extends AbstractBaseFormPlugin {
    /**
     * These field keys are used both to read option values in collectSelectMap and to hide the
     * same controls in hideControl.
     */
    private static final String CHECKMERGE = "checkmerge";
    private static final String KEEP_ENTITY = "keepentity";
    private static final String TIPNOTIFICATION = "tipnotification";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_save is registered here, and click below acts on no other key.
        addClickListeners("btn_save");

        TreeEntryGrid treeentry = this.getControl("treeentryentity");
        // Single and double clicks pass the event to the same selection helper, so the two
        // gestures behave alike on the grid.
        treeentry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                TreeEntryEntityUtil.cascaderSelection(getView(), "treeentryentity", evt);
            }
            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                TreeEntryEntityUtil.cascaderSelection(getView(), "treeentryentity", evt);
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control)evt.getSource()).getKey();
        if("btn_save".equals(opkey)){
            Object actionId = this.getFormCustomParam("actionId");
            // A missing actionId stops the save without any tip, while a failed check has already
            // shown its own tip.
            if (actionId==null || !checkBeforeSave(actionId.toString())) {
                return;
            }
            // The map is returned only after the checks pass, and the view closes straight after.
            returnDataToParent(collectSelectMap(actionId.toString()));
            this.getView().close();
        }
    }

    /**
     * checkBeforeSave
     */
    private boolean checkBeforeSave(String actionId) {
        // Rows whose tabkey is null or empty do not count, so a selection made only of such rows
        // is treated as no selection.
        if (CollectionUtils.isEmpty(getSelectTabs())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // Only the batch save-version action requires a version number; the version name is not
        // checked and may reach the parent as null.
        if (WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getNumber().equals(actionId)) {
            if (this.getModel().getValue("versionnumber") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填充好版本号。", "ReportMultiSelectPLugin_0", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * getSelectTabs
     */
    private List<String> getSelectTabs() {
        List<String> tabs = new ArrayList<>(16);
        TreeEntryGrid treeEntry = this.getView().getControl("treeentryentity");
        // getSelectRows gives row indexes into the tree entry, and each index is used to read that
        // row's tabkey from the model.
        for (int row : treeEntry.getSelectRows()) {
            Object value = this.getModel().getValue("tabkey", row);
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                tabs.add(value.toString());
            }
        }
        return tabs;
    }

    /**
     * collectSelectMap
     */
    private Map<String, Object> collectSelectMap(String actionId) {
        Map<String, Object> map = new HashMap<>(16);

        // Action-specific options are added first, and any other action yields a map holding only
        // selectTabs. For merge-sum the checkmerge value is sent under the key
        // isContainNotMergeMember, not under its field key.
        if (WorkBenchButtonEnum.BTN_BAT_MERGESUM.getNumber().equals(actionId)) {
            // 当在合并配置表页中被排除的单位，是否参与计算
            map.put("isContainNotMergeMember", this.getModel().getValue(CHECKMERGE));
            // 合并后是否移除合并单位
            map.put(KEEP_ENTITY,this.getModel().getValue(KEEP_ENTITY));
        }else if (WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getNumber().equals(actionId)){
            //版本名称
            map.put("versionname",this.getModel().getValue("versionname"));
            //版本号
            map.put("versionnumber",this.getModel().getValue("versionnumber"));
        }
        map.put("selectTabs", this.getSelectTabs());
        return map;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object data = this.getFormCustomParam("data");
        Object modelIdStr = this.getFormCustomParam("modelid");
        // Both parameters must be present, so without modelid the grid stays empty even when data
        // was passed.
        if (data != null && modelIdStr != null) {
            // The data parameter is read as a serialized byte string that decodes to a list of row
            // maps; an empty list also leaves the grid untouched.
            List<Map<String, Object>> maps = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(data.toString());
            if (CollectionUtils.isNotEmpty(maps)) {
                ReportWorkBenchUtil.updateEntryEntity(maps, this.getView(), LongUtil.toLong(modelIdStr), "treeentryentity");
            }
        }
        Object actionId = this.getFormCustomParam("actionId");
        // Hiding runs after the grid is filled and only when an actionId was passed; with no
        // actionId every control keeps its form visibility.
        if (actionId != null) {
            hideControl(actionId.toString());
        }

        Object tips = this.getFormCustomParam("tips");
        if(tips != null){
            this.getModel().setValue(TIPNOTIFICATION,tips);
        }

    }

    @Override
    public long getModelId(){
        // The model id comes from the form parameter, so the extension-dimension check in
        // hideControl uses the id the caller passed.
        return LongUtil.toLong(this.getFormCustomParam("modelid"));
    }

    private void hideControl(String actionId) {
        Set<String> cols = new HashSet<>(16);
        // Each case names the controls to hide for one action; any other action id falls to the
        // default, which hides both merge options, both flex panels' shared flexpanelap,
        // datacollectstatus and chkresult.
        switch (actionId) {
            case "btn_bat_datacollect":
                cols.add("flexpanelap");
                cols.add("chkresult");
                cols.add("checkmerge");
                cols.add("keepentity");
                break;
            case "btn_bat_checkupchk":
                cols.add("flexpanelap2");
                cols.add("flexpanelap");
                cols.add("datacollectstatus");
                break;
            // keepentity stays visible only when isCM() holds, the global isSupExtMerge flag is on
            // and the model has an extension dimension; if any of the three fails it is hidden
            // with the rest.
            case "btn_bat_mergesum":
                cols.add("flexpanelap");
                cols.add("chkresult");
                cols.add("datacollectstatus");
                // 合并模型且模型存在扩展维时保留该字段显示
                if (isCM() && ConfigServiceHelper.getGlobalBoolParam("isSupExtMerge")
                        && ExtConvertServiceHelper.checkIsExistExtDimension(getModelId())) {
                    break;
                }else {
                    cols.add(KEEP_ENTITY);
                }
                break;
            // Save-version hides both merge options, matching collectSelectMap, which sends only
            // the version name and number for this action.
            case "btn_batch_saveversion":
                cols.add("chkresult");
                cols.add("datacollectstatus");
                cols.add(CHECKMERGE);
                //合并后移除合并单位
                cols.add(KEEP_ENTITY);
                break;
            default:
                cols.add(CHECKMERGE);
                cols.add(KEEP_ENTITY);
                cols.add("flexpanelap");
                cols.add("datacollectstatus");
                cols.add("chkresult");
                break;
        }
        // All collected keys are hidden in one call, and this method never makes a control
        // visible.
        this.getView().setVisible(false, cols.toArray(new String[0]));
    }

}
