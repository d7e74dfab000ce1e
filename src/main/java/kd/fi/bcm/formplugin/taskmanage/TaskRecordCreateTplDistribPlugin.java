/*
 * Distributes report templates, or cycle tables in cycle-table mode, to organisation members as
 * exception records kept in the current activity's TaskActivityTabInfo, which is cached on the
 * parent page. The user fills the "dentity" organisation entry from a modal member selector and
 * ticks templates on a tree; "adddistribution" then builds a TaskRecordTplModel for each ticked
 * template and selected organisation pair not already recorded, and writes the list back to the
 * parent page cache. The visible grid is rebuilt from that list by refreshEntryGrid, filtered by
 * ticked tree nodes and selected organisations, into one of four entries chosen by cycle-table
 * mode and the viewcombo value. A "refresh" command from the parent page resets the view, clears
 * the organisations and reloads.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板分配页面
 */
public class TaskRecordCreateTplDistribPlugin extends TaskTplDistributionPlugin implements SubPage,TaskRecordCreateBase {

    private static final String LABELAP = "labelap";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Suffix added to entry keys and field keys when viewcombo is anything other than
     * VIEW_COMBO_TEMP, selecting the "…1" variant of each grid.
     */
    private static final String ENTRY_1 = "1";
    private static final String ENTRYENTITY_CYCLE = "entryentity_cycle";
    /**
     * Field-key prefixes: the template grids use "entry_", the cycle-table grids use
     * "entry_cycle_", as chosen by getPrefix.
     */
    private static final String ENTRYENTITY_PRE = "entry_";
    private static final String ENTRYENTITY_CYCLE_PRE = "entry_cycle_";
    public static final String cycleTable_treeID = "cycletabletree";
    /**
     * viewcombo value that selects the unsuffixed grids "entryentity" and "entryentity_cycle".
     */
    private static final String VIEW_COMBO_TEMP = "10";
    /**
     * Entry holding the organisations chosen in the member selector; its "oid" values filter the
     * grid and drive distribution.
     */
    private static final String ENTRYENTITY_ORG = "dentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grid is filled first, then the label, combo and tree visibility are adjusted to the
        // cycle-table mode.
        refreshEntryGrid();
        updateViewByCycle();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Switching the view moves data between the plain and "1"-suffixed grid, so the grid
            // must be rebuilt.
            case "viewcombo":
                refreshEntryGrid();
                break;
            default:
                break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case "selectorg":
                showSelectOrgView();
                break;
            case "deleteorg":
                deleteOrgMember();
                break;
            case "adddistribution":
                distribution();
                break;
            case "deletedistribution":
                deleteDistribution();
                break;
            case "details":
                showDetailsView();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Read before the switch so the merge can skip members already in the organisation entry.
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(ENTRYENTITY_ORG);
        switch (actionId) {
            case "selectmember":
                // Only a non-null return is treated as a member list; after merging, the grid is
                // refiltered by the enlarged organisation set.
                if (e.getReturnData() != null) {
                    DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
                    selectOrgMember(olddoc, newdoc);
                    refreshBillList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends each returned member whose organisation id (column 4) and range value (column 5)
     * pair is not already present, using columns 2, 3 and 6 for number, entity and pid. Then it
     * selects the new rows together with the rows that were already selected.
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = this.getModel();
        boolean isExist = false;
        Set<Integer> list = new HashSet<>(16);
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY_ORG);
        int[] rows = eg.getSelectRows();
        // 组织、自定义成员和属性值
        for (DynamicObject newone : newdoc) {
            isExist = false;
            for (DynamicObject oldone : olddoc) {
                // A member counts as existing only when both the organisation id and the range
                // value match; the same organisation with another range gets its own row.
                if (newone.get(4).equals(oldone.get("oid")) && newone.get(5).equals(oldone.get("rangevalue"))) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                int index = model.createNewEntryRow(ENTRYENTITY_ORG);
                model.setValue("orgnumber", newone.get(2), index);//组织编码
                model.setValue("entity", newone.get(3), index);
                model.setValue("rangevalue", newone.get(5), index);
                model.setValue("oid", newone.get(4), index);//组织ID
                model.setValue("pid", newone.get(6), index);
                list.add(index);
            }
        }
        // Previously selected rows are kept in the selection; the set drops indexes that appear
        // twice.
        for (int t : rows) {
            list.add(t);
        }
        if (list.isEmpty()) {
            return;
        }
        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        // The focus row is whichever index the HashSet yields first, not necessarily the smallest.
        eg.selectRows(rows, rows[0]);
    }

    @Override
    public void dealMsg(CommandParam cmp) {
        // Only the "refresh" operation is handled; every other command is ignored.
        if (Objects.equals(cmp.getOperation(), "refresh")) {
            TaskActivityTabInfo info = getTaskActivityTabInfo(getParentPageCache());
            this.setCycletable(info.isCycleTable());
            // The view combo is set inside beginInit/endInit, so it is loaded as initial data
            // rather than as a user edit; updateView then pushes it to the client.
            this.getModel().beginInit();
            this.setValue("viewcombo", VIEW_COMBO_TEMP);
            this.getModel().endInit();
            this.getView().updateView("viewcombo");
            this.setTempalteDate2View(this.getModelId(),true);
            // Clearing the organisations first means the following refresh applies no organisation
            // filter.
            clearOrgEntryEntity();
            refreshEntryGrid(info.getExceptiontpl());
            updateViewByCycle();
        }
    }

    @Override
    public void refreshBillList() {
        refreshEntryGrid();
    }

    @Override
    public String getTreeKey() {
        // The tree whose ticked nodes decide which templates are filtered and distributed.
        return !this.isCycletable() ? "temcatalogtree" : cycleTable_treeID;
    }

    @Override
    public boolean showCycleTree() {
        return this.isCycletable();
    }


    private String getEntryKey() {
        return !this.isCycletable() ? ENTRYENTITY : ENTRYENTITY_CYCLE;
    }

    /**
     * Example: viewcombo "10" gives "" and the grid "entryentity" or "entryentity_cycle"; any
     * other value gives "1" and "entryentity1" or "entryentity_cycle1".
     */
    private String getSuffix() {
        String value = (String) this.getValue("viewcombo");
        return VIEW_COMBO_TEMP.equals(value) ? "" : ENTRY_1;
    }

    /**
     * Combined with the suffix, this builds field keys such as "entry_number" or
     * "entry_cycle_number1".
     */
    private String getPrefix() {
        return !this.isCycletable() ? ENTRYENTITY_PRE : ENTRYENTITY_CYCLE_PRE;
    }

    private IPageCache getParentPageCache() {
        return this.getView().getParentView().getPageCache();
    }

    /**
     * 下发‘列表’信息列表
     */
    private void refreshEntryGrid() {
        // Reads the current activity's record list from the parent page cache.
        TaskActivityTabInfo info = getTaskActivityTabInfo(getParentPageCache());
        this.refreshEntryGrid(info.getExceptiontpl());
    }

    private void clearOrgEntryEntity() {
        this.getModel().deleteEntryData(ENTRYENTITY_ORG);
    }

    /**
     * 刷新分录列表
     *
     * @param list 源列表
     */
    private void refreshEntryGrid(List<TaskRecordTplModel> list) {
        // Empties and hides all four grids, then shows only the one for the current mode and view,
        // so rows from another mode never stay visible. It returns early, leaving that grid empty,
        // when the list is empty, no template is ticked, or nothing survives filtering.
        this.setColumnDimName();
        String suffix = this.getSuffix();
        String prefix = this.getPrefix();
        this.getModel().deleteEntryData(ENTRYENTITY);
        this.getModel().deleteEntryData("entryentity1");
        this.getModel().deleteEntryData(ENTRYENTITY_CYCLE);
        this.getModel().deleteEntryData("entryentity_cycle1");
        this.getView().setVisible(false, ENTRYENTITY, "entryentity1", ENTRYENTITY_CYCLE, "entryentity_cycle1");
        this.getView().setVisible(StringUtils.isEmpty(suffix), this.getEntryKey());
        this.getView().setVisible(!StringUtils.isEmpty(suffix), this.getEntryKey() + ENTRY_1);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(this.getEntryKey() + suffix);
        // 根据当前树上选中的节点进行过滤
        List<Long> templateIds = this.getTemSelectedAndResultList(this.getTreeKey());
        if (CollectionUtils.isEmpty(templateIds)) {
            // 模板都未选择
            return;
        }
        // 剩余的需要显示的数据
        List<TaskRecordTplModel> showList = list.stream().filter(r -> new HashSet<>(templateIds).contains(r.getTemplate())).collect(Collectors.toList());
        // 根据当前选择的组织成员过滤
        Set<Long> selectOrgIdSet = this.getSelectOrgIdSet();
        // An empty organisation entry means no organisation filter, so all records of ticked
        // templates are shown.
        if (!selectOrgIdSet.isEmpty()) {
            showList = showList.stream().filter(r -> selectOrgIdSet.contains(r.getEntity())).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(showList)) {
            return;
        }
        // Rows are created at indexes 0 to n-1 because the entry was emptied above, which the
        // index-based setValue calls below rely on.
        this.getModel().batchCreateNewEntryRow(entryGrid.getEntryKey(), showList.size());
        for (int i = 0; i < showList.size(); i++) {
            TaskRecordTplModel item = showList.get(i);
            // Example: cycle mode with viewcombo not "10" writes "entry_cycle_number1".
            this.getModel().setValue(prefix + "number" + suffix, item.getTemplateNumber(), i);
            this.getModel().setValue(prefix + "name" + suffix, item.getTemplateName(), i);
            this.getModel().setValue(prefix + "textname" + suffix, item.getTextname(), i);
            this.getModel().setValue(prefix + "range" + suffix, item.getRange(), i);
            this.getModel().setValue(prefix + "templateid" + suffix, item.getTemplate(), i);
            this.getModel().setValue(prefix + "entityid" + suffix, item.getEntity(), i);
        }
        this.getView().updateView(entryGrid.getEntryKey());
    }

    /**
     * Collects the "oid" of every organisation row; an organisation picked with several ranges
     * contributes one id.
     */
    private Set<Long> getSelectOrgIdSet() {
        Set<Long> orgIdSet = new HashSet<>(16);
        DynamicObjectCollection selectOrgList = this.getModel().getEntryEntity(ENTRYENTITY_ORG);
        for (DynamicObject orgDyn : selectOrgList) {
            orgIdSet.add(orgDyn.getLong("oid"));
        }
        return orgIdSet;
    }

    /**
     * 分配模板到组织并更新到缓存中
     */
    private void distribution() {
        // Template rows come from queryTemplate by id in template mode, or from TaskReportHelper
        // in cycle-table mode, using the ticked tree ids.
        Long modelId = this.getModelId();
        List<Long> templateIds = this.getTemSelectedAndResultList(this.getTreeKey());
        DynamicObjectCollection templateDyns;
        if (!this.isCycletable()) {
            // 单表分配
            templateDyns = this.queryTemplate(new QFilter("id", "in", templateIds));
        } else {
            templateDyns = TaskReportHelper.getCycleTableList(modelId, templateIds, false);
        }
        DynamicObjectCollection selectOrgList = this.getModel().getEntryEntity(ENTRYENTITY_ORG);
        TaskActivityTabManager manager = getTaskActivityTabManagerFromCache(getParentPageCache());
        TaskActivityTabInfo info = manager.searchTab(getCurrentActivityId(getParentPageCache()));
        // Without a tab for the current activity nothing is distributed, and the grid and cache
        // are left unchanged.
        if (null == info) {
            return;
        }
        List<TaskRecordTplModel> curlist = info.getExceptiontpl();
        // Key is template number, organisation id and range joined as text, e.g. "T01" + 1001 +
        // "2" gives "T0110012".
        Set<String> onlyKeySet = new HashSet<>(curlist.size());
        for (TaskRecordTplModel taskRecordTplModel : curlist) {
            onlyKeySet.add(taskRecordTplModel.getTemplateNumber() + taskRecordTplModel.getEntity() + taskRecordTplModel.getRange());
        }
        for (DynamicObject dyn : templateDyns) {
            for (DynamicObject orgDyn : selectOrgList) {
                // Only new template, organisation and range combinations are added; the range is
                // stored as String.valueOf of the int, so later keys built from getRange match
                // this form.
                if (!onlyKeySet.contains(dyn.getString("number") + orgDyn.getLong("oid") + orgDyn.getInt("rangevalue"))) {
                    TaskRecordTplModel tplModel = new TaskRecordTplModel();
                    tplModel.setModelId(modelId);
                    tplModel.setEntity(orgDyn.getLong("oid"));
                    tplModel.setTemplate(dyn.getLong("id"));
                    tplModel.setTemplateNumber(dyn.getString("number"));
                    tplModel.setTemplateName(dyn.getString("name"));
                    tplModel.setType(!this.isCycletable() ? "bcm_templateentity" : "bcm_cycletable");
                    tplModel.setRange(String.valueOf(orgDyn.getInt("rangevalue")));
                    // Property value is always 0 for records created here.
                    tplModel.setPropertyvalue(0L);
                    // The text name shown in the grid is the organisation member's name looked up
                    // by model and id.
                    tplModel.setTextname(MemberReader.findEntityMemberById(modelId, orgDyn.getLong("oid")).getName());
                    tplModel.setActivity(info.getActivityId());
                    curlist.add(tplModel);
                }
            }
        }
        // The grid is rebuilt from the updated list, then the list is stored on the tab info and
        // the manager is re-cached on the parent page, so the distribution outlives this request.
        this.refreshEntryGrid(curlist);
        info.setExceptiontpl(curlist);
        this.cacheTaskActivityTabManager(this.getParentPageCache(), manager);
    }

    /**
     * 编辑组织
     */
    private void showSelectOrgView() {
        // Opens the organisation member selector (dimension "1") modally; its result comes back
        // through closedCallBack under "selectmember".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 删除选中的组织
     */
    private void deleteOrgMember() {
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY_ORG);
        int[] row = eg.getEntryState().getSelectedRows();
        // With no selection only a tip is shown and nothing is deleted.
        if (row.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "DistributionPlugin_16", "fi-bcm-formplugin"));
            return;
        }
        this.getModel().deleteEntryRows(ENTRYENTITY_ORG, row);
        // The grid is refiltered by the remaining organisations; removing all of them removes the
        // filter.
        refreshBillList();
    }

    /**
     * 删除分配记录
     */
    private void deleteDistribution() {
        // Removes each selected row's record from the cached list, matching template, entity and
        // range, then deletes the grid rows, unticks templates left without any record, and
        // re-caches.
        String suffix = this.getSuffix();
        String prefix = this.getPrefix();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(this.getEntryKey() + suffix);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据进行操作。", "TaskRecordCreatePlugin_2", "fi-bcm-formplugin"));
            return;
        }
        Set<Long> delTemplateIds = new HashSet<>(rows.length);
        // 从缓存中获取当前的模板分配情况，然后进行相应的删除，最后重新刷新和缓存
        TaskActivityTabManager manager = getTaskActivityTabManagerFromCache(getParentPageCache());
        TaskActivityTabInfo info = manager.searchTab(getCurrentActivityId(getParentPageCache()));
        // With no tab the removals go to a throwaway list, so only the grid rows disappear.
        List<TaskRecordTplModel> curlist = null != info ? info.getExceptiontpl() : Lists.newArrayList();
        // 删除数据行
        for (int row : rows) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(entryGrid.getEntryKey(), row);
            if (rowEntity != null) {
                Long templateId = rowEntity.getLong(prefix + "templateid" + suffix);
                Long entityId = rowEntity.getLong(prefix + "entityid" + suffix);
                // The range is compared as text, matching the String.valueOf form stored by
                // distribution.
                String range = String.valueOf(rowEntity.get(prefix + "range" + suffix));
                curlist.removeIf(e -> Objects.equals(templateId, e.getTemplate()) && Objects.equals(entityId, e.getEntity()) && Objects.equals(range, e.getRange()));
                delTemplateIds.add(templateId);
            }
        }
        this.getModel().deleteEntryRows(entryGrid.getEntryKey(), rows);
        // 更新树上的数据，例如删除了现在不存在的模板/套表，取消选中
        List<String> uncheckTemplateIds = new ArrayList<>(delTemplateIds.size());
        for (Long templateId : delTemplateIds) {
            // Example: template 5 given to organisations A and B; deleting only A's row leaves B's
            // record, so node 5 stays ticked; deleting both unticks it.
            TaskRecordTplModel tplModel = curlist.stream().filter(e -> Objects.equals(templateId, e.getTemplate())).findFirst().orElseGet(() -> null);
            if (null == tplModel) {
                uncheckTemplateIds.add(templateId.toString());
            }
        }
        TreeView tree = this.getControl(this.getTreeKey());
        tree.uncheckNodes(uncheckTemplateIds);
        this.cacheTaskActivityTabManager(this.getParentPageCache(), manager);
        this.getView().updateView(entryGrid.getEntryKey());
    }

    /**
     * 展示例外详情
     */
    private void showDetailsView() {
        // Builds "templateId_entityId" ids, e.g. "5_1001", for the selected rows and passes them
        // as JSON with the model id to a modal detail form. There is no selection check, so an
        // empty list can be sent.
        String suffix = this.getSuffix();
        String prefix = this.getPrefix();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(this.getEntryKey() + suffix);

        int[] rows = entryGrid.getSelectRows();
        List<String> ids = new ArrayList<>(rows.length);
        for (int row : rows) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(entryGrid.getEntryKey(), row);
            Long templateId = rowEntity.getLong(prefix + "templateid" + suffix);
            Long entityId = rowEntity.getLong(prefix + "entityid" + suffix);
            ids.add(templateId + "_" + entityId);
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_taskcreate_tpldetail");
        // Caption names templates or cycle tables according to the current mode.
        if (!this.isCycletable()) {
            param.setCaption(ResManager.loadKDString("模板分配例外详情", "TaskRecordCreateTplDistribPlugin_1", "fi-bcm-formplugin"));
        } else {
            param.setCaption(ResManager.loadKDString("套表分配例外详情", "TaskRecordCreateTplDistribPlugin_2", "fi-bcm-formplugin"));
        }
        param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        param.setCustomParam("KEY_MODEL_ID", this.getModelId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    /**
     * 根据当前的选中套表还是模板调整显示的内容
     */
    private void updateViewByCycle() {
        // Sets the label text and shows exactly one of the two trees, matching getTreeKey.
        this.modifyComboByCycle(this.isCycletable());
        String labelName;
        if (!this.isCycletable()) {
            labelName = ResManager.loadKDString("报表模板", "TaskCommonHelper_2", "fi-bcm-formplugin");
        } else {
            labelName = ResManager.loadKDString("套表", "TaskRecordCreateBase_3", "fi-bcm-formplugin");
        }
        Label lb = this.getControl(LABELAP);
        lb.setText(labelName);
        this.getView().setVisible(!this.isCycletable(), "temcatalogtree");
        this.getView().setVisible(this.isCycletable(), cycleTable_treeID);
    }

    /**
     * 设置维度名称
     */
    private void setColumnDimName() {
        // Applies the dimension name to the text-name column of the grid currently in use, which
        // is why refreshEntryGrid calls this before choosing the suffix.
        TaskCommonHelper.setColumnDimName(this.getView(), this.getModelId(), this.getPrefix() + "textname" + this.getSuffix(), "entity");
    }
}
