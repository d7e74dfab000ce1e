/*
 * List page plugin for business-rule execution records in bcm_brexecuteinfoentity, scoped to one
 * model whose id getModelId reads from the "modelid" form parameter and keeps in the page cache.
 * setFilter narrows every list query to that model and swaps the "last executed" and "last
 * success" status choices for an id filter built by getIdFilter. It also limits users without root
 * permission on the model to their own runs, and sets the order. Deleting goes from the toolbar
 * through a confirm box to confirmCallBack, which reads the rows, deletes them and writes one
 * operation log entry per record. Link clicks open an error-detail form, and row double-clicks are
 * cancelled.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;

import org.apache.commons.lang3.StringUtils;

public class BizRuleExecInfoPlugin extends AbstractListPlugin {

    private static final String filtercontainerap = "filtercontainerap";
    private static final String billlistap = "billlistap";
    private static final String bar_refresh = "bar_refresh";
    private static final String bar_delete = "bar_delete";
    /**
     * Page-cache key for the model id; getModelId fills it on first use so later events skip the
     * form parameter.
     */
    private static final String modelid_cachekey = "MODELID";

    private String getOperationDelete() {
        return ResManager.loadKDString("删除","BizRuleExecInfoPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功","BizRuleExecInfoPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusFail() {
        return ResManager.loadKDString("失败","BizRuleExecInfoPlugin_5", "fi-bcm-formplugin", new Object[0]);
    }



    @Override
    public void initialize() {
        super.initialize();
        FilterContainer fc = this.getControl(filtercontainerap);
        // Binds the filter container to the execution-record entity so its filter fields come from
        // that entity.
        fc.setBillFormId("bcm_brexecuteinfoentity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer fc = this.getControl(filtercontainerap);
        // Searching from the filter container takes the same path as the refresh button.
        fc.addSearchClickListener(evt -> refreshBillList());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        //获取点击按钮的标识
        String key = evt.getItemKey();
        // Toolbar keys other than refresh and delete fall through with nothing done.
        switch (key) {
            case bar_refresh:                //处理刷新按钮点击的逻辑
                refreshBillList();
                break;
            case bar_delete:                //处理删除按钮点击的逻辑
                deleteExecuteInfo();
                break;
        }
    }

    // 刷新列表页面
    private void refreshBillList() {
        BillList billList = getControl(billlistap);
        // Selection is cleared before reloading so rows picked before the refresh are not carried
        // into a later delete.
        billList.clearSelection();
        billList.refresh();
    }

    //删除执行记录
    private void deleteExecuteInfo() {
        BillList billList = getControl(billlistap);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected only a tip is shown and no confirm box opens.
        if (selectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要删除的记录。","BizRuleExecInfoPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //删除操作
        this.getView().showConfirm(ResManager.loadKDString("确认要删除业务规则执行记录？","BizRuleExecInfoPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_delete", this));
    }

    //再次确认删除
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Runs only for the delete confirm and a Yes result; any other answer leaves the records
        // untouched.
        if ("action_delete".equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)) {
            BillList billList = getControl(billlistap);
            // The selection is read again here, at the time the user confirms.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Long> ids = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                // The cast needs the list's primary keys to be Long values.
                ids.add((Long) row.getPrimaryKeyValue());
            }
            QFilter filter = new QFilter("id", "in", ids);
            // Rule number and name are queried before the delete, because afterwards the rows are
            // gone and the log could not name them.
            DynamicObjectCollection execInfo = QueryServiceHelper.query("bcm_brexecuteinfoentity",
                    "id,bizrule.id,bizrule.number,bizrule.name", new QFilter[]{filter});
            // Any count above zero is treated as success: with three rows queried and two deleted,
            // all three are still logged as deleted successfully.
            int deleteSize = BusinessDataWriter.delete("bcm_brexecuteinfoentity", new QFilter[]{filter});
            if (deleteSize > 0) {
                //生成删除操作日志
                writeDelOpLog(execInfo, getOperationStatusSuccess());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","BizRuleExecInfoPlugin_6", "fi-bcm-formplugin", new Object[0]));
            } else {
                writeDelOpLog(execInfo, getOperationStatusFail());
                this.getView().showErrorNotification(ResManager.loadKDString("删除失败。","BizRuleExecInfoPlugin_7", "fi-bcm-formplugin", new Object[0]));
            }
            this.refreshBillList();
        }
    }

    /**
     * Writes one log entry per queried record as "number name,operationstatus"; rule R01 named
     * Alloc with the default texts gives "R01 Alloc,删除成功".
     */
    private void writeDelOpLog(DynamicObjectCollection delDyMap, String status) {
        for (DynamicObject dy : delDyMap) {
            String number = dy.getString("bizrule.number");
            String name = dy.getString("bizrule.name");
            String log = String.format("%s %s,%s%s", number, name,getOperationDelete(), status);
            OperationLogUtil.writeOperationLog(this.getView(), getOperationDelete(), log, getModelId());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 添加根据模型过滤
        long modelId = getModelId();
        // The model filter is added before the loop and is not an execstatus filter, so it always
        // stays.
        QFilter filterModel = new QFilter("model", "=", modelId);
        List<QFilter> filterList = e.getQFilters();
        filterList.add(filterModel);
        // Removing through the iterator keeps the walk valid while entries are dropped; if several
        // execstatus filters match, the id filter from the last one is the one kept.
        Iterator<QFilter> iterator = filterList.iterator();
        QFilter qFilter = null;
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            String property = filter.getProperty();
            if ("execstatus".equals(property)) {
                Object filterValue = filter.getValue();
                // Other execstatus values stay in the list and filter the field directly.
                if (BRExecStatusEnum.LASTEXECUTED.getIndex().equals(filterValue)) {
                    iterator.remove();
                    qFilter = getLastExecutedIdFilter();
                } else if (BRExecStatusEnum.LASTSUCCESS.getIndex().equals(filterValue)) {
                    iterator.remove();
                    qFilter = getLastSuccessIdFilter();
                }
            }
        }
        if (qFilter != null) {
            filterList.add(qFilter);
        }
        // Without root permission on this model a user sees only records where they are the
        // executor; the user id string is parsed as a long.
        if(!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))){
            filterList.add(new QFilter("executor","=",Long.parseLong(RequestContext.get().getUserId())));
        }
        // Newest runs come first, and runs with the same start time follow the rule's execute
        // sequence.
        e.setOrderBy("starttime desc, bizrule.executeseq asc");
    }

    /**
     * Only SUCCESS records are searched, so each rule's latest successful run is kept even when a
     * later run failed.
     */
    private QFilter getLastSuccessIdFilter() {
        QFilter filter1 = new QFilter("model", "=", getModelId());
        QFilter filter2 = new QFilter("execstatus", "=", BRExecStatusEnum.SUCCESS.getIndex());
        return getIdFilter(new QFilter[]{filter1, filter2});
    }

    /**
     * Reads at most 10000 records newest first; TreeSet.add returns true only the first time a
     * rule id appears, so each rule keeps just its newest record. Example: rows (id 9, rule A),
     * (id 7, rule B), (id 5, rule A) in that order give ids [9, 7]. A rule whose records all lie
     * beyond the 10000th row gets no id.
     */
    private QFilter getIdFilter(QFilter[] filterArray) {
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_brexecuteinfoentity",
                "id, bizrule", filterArray, "starttime desc",10000);
        Set<Long> bizruleSet = new TreeSet<>();
        List<Long> idList = new ArrayList<>();
        if (collection != null) {
            for (DynamicObject dynamicObject : collection) {
                if (bizruleSet.add(dynamicObject.getLong("bizrule"))) {
                    idList.add(dynamicObject.getLong("id"));
                }
            }
        }
        return new QFilter("id", "in", idList);
    }

    /**
     * Latest run of each rule in the model, whatever its status.
     */
    private QFilter getLastExecutedIdFilter() {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        return getIdFilter(new QFilter[]{qFilter});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link handling is cancelled; the clicked record's id and the field name are
        // passed to the modal form.
        args.setCancel(true);
        Object id = BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_bizruleerrorinfo");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("field", args.getFieldName());
        getView().showForm(parameter);
    }

    /**
     * Returns the cached id when present; otherwise it reads the form parameter, throws
     * KDBizException when that is empty or absent, and caches it. A non-numeric value makes
     * Long.parseLong throw NumberFormatException.
     */
    private long getModelId() {
        String modelId = this.getPageCache().get(modelid_cachekey);
        if (StringUtils.isEmpty(modelId)) {
            modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
            if (!StringUtils.isNotEmpty(modelId)) {
                throw new KDBizException(ResManager.loadKDString("没有体系参数，页面访问出错。","BizRuleExecInfoPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }
            this.getPageCache().put(modelid_cachekey, modelId);
        }
        return Long.parseLong(modelId);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancelled so that double-clicking a row opens nothing.
        evt.setCancel(true);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Filter columns here and F7 pickers in the filter container below both get the same two
        // filters from getFilters.
        args.setCustomQFilters(getFilters());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        args.setCustomQFilters(getFilters());
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 业务规则编码过滤字段设置默认值
        String ruleId = (String) this.getView().getFormShowParameter().getCustomParam("bizruleid");
        if(StringUtils.isNotEmpty(ruleId)){
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for(FilterColumn filterColumn : commonFilterColumns){
                if("bizrule.number".equals(filterColumn.getFieldName())){
                    ((CommonFilterColumn)filterColumn).setConstantDefaultValue(ruleId);
                }
            }
        }
    }

    /**
     * A new list on each call: records of the current model whose deletestatus is false.
     */
    private List<QFilter> getFilters(){
        List<QFilter> result = new ArrayList<>();
        QFilter filter = new QFilter("model", "=", getModelId());
        QFilter filter1 = new QFilter("deletestatus", "=", Boolean.FALSE);
        result.add(filter);
        result.add(filter1);
        return result;
    }
}
