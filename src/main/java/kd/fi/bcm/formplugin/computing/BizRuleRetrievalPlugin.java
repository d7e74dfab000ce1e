/*
 * List plugin that shows the business rules of the selected model, filtered by model, deletestatus
 * false and a search text matched against the debug field. Before each page is packaged, it
 * collects each row's allocation members on the Process dimension, joins their numbers with
 * commas, and puts the serialized map in the page cache; the per-cell package listener then fills
 * the alloprocessname column from that map. Changing the model clears the search box and reloads
 * the list, and the model F7 only offers models the user may reach. The donothing operation opens
 * the selected rule in an edit tab after a permission check.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.lang.StringUtils;

public class BizRuleRetrievalPlugin extends AbstractBaseListPlugin
                                           implements IRefreshList, SearchEnterListener, BeforeF7SelectListener
{
    /**
     * Key of the model field, also used as the filter field in refreshList.
     */
    private static final String KEY_BASEDATAFIELD1 = "model";
    private static final String SEARCH             = "search";
    private static final String KEY_BILLLISTAP     = "billlistap";

    /**
     * Key shared by the page cache entry and the ThreadCache entry that hold the rule-id to
     * process-numbers map.
     */
    private static final String PROCESS_MAP = "process_map";

    private static String getOperationView(){
        return ResManager.loadKDString("查看", "BizRuleRetrievalPlugin_0", "fi-bcm-formplugin",
                new Object[0]);
    }

    private static String getOperationStstusSuccess() {
        return ResManager
                .loadKDString("成功", "BizRuleRetrievalPlugin_1", "fi-bcm-formplugin", new Object[0]);
    };

    @Override
    public void initialize() {
        BillList  billList  = this.getView().getControl("billlistap");
        // Runs once per page load, before cells are formatted, so the map exists when the package
        // listener below reads it.
        billList.addBeforePackageDataListener(new BeforePackageDataListener() {
            @Override
            public void beforePackageData(BeforePackageDataEvent beforePackageDataEvent) {
                DynamicObjectCollection pageData = beforePackageDataEvent.getPageData();
                // Removed first so that an empty page leaves no stale map from an earlier page;
                // the cell listener then builds an empty map.
                getPageCache().remove(PROCESS_MAP);
                if (!pageData.isEmpty()) {
                    long modelId = getModelId();
                    String modelNum = MemberReader.findModelNumberById(modelId);
                    // Limits the allocation rows to the Process dimension of the current model.
                    Long proDim = MemberReader.getDimensionIdByNum(modelId, "Process");
                    List<Object> ids = pageData.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                    QFilter qFilter = new QFilter("bizrule", QCP.in,ids);
                    qFilter.and(new QFilter("dimension", QCP.equals,proDim));
                    DynamicObjectCollection collections = QueryServiceHelper.query("bcm_bizrulealloprocess","member,bizrule", new QFilter[]{qFilter});
                    ArrayListMultimap<Object,Long> listMap = ArrayListMultimap.create();
                    // Groups member ids by rule; a rule with no rows gets an empty list and so an
                    // empty string below.
                    collections.forEach(dyn->listMap.put(dyn.get("bizrule"),dyn.getLong("member")));
                    Map<String,String> processMap = new HashMap<>(16);
                    for(DynamicObject data : pageData){

                        List<Long> processes = listMap.get(data.getPkValue());
                        StringJoiner sj = new StringJoiner(",");
                        for(Long process:processes){
                            IDNumberTreeNode processMemberById = MemberReader.findProcessMemberById(modelNum, process);
                            // A member that cannot be found still adds an empty entry, so two
                            // members where only the first is found give its number followed by a
                            // trailing comma.
                            String number = processMemberById == IDNumberTreeNode.NotFoundTreeNode ? "" :processMemberById.getNumber();
                            sj.add(number);
                        }
                        // Keyed by the primary key as a string because the cell listener looks
                        // rows up with getPkValue().toString().
                        processMap.put(data.getPkValue().toString(),sj.toString());
                    }
                    // Stored serialized because the page cache holds strings.
                    getPageCache().put(PROCESS_MAP,toByteSerialized(processMap));
                }
            }
        });
        // Called for each cell; only the alloprocessname column is handled.
        billList.addPackageDataListener(packageDataEvent -> {

            String key = ((ColumnDesc) packageDataEvent.getSource()).getKey();
            if(!"alloprocessname".equals(key)){
                return;
            }
            //初始化调配规则的成员映射表
            Map<String,String> res = ThreadCache.get(PROCESS_MAP,() -> {

                String pageCache = getPageCache().get(PROCESS_MAP);
                Map<String,String> map = new HashMap<>(16);
                if(StringUtils.isNotEmpty(pageCache)){
                    map = deSerializedBytes(pageCache);
                }
                return map;
            });

            // A row missing from the map yields null, which becomes the formatted value.
            String processName = res.get(packageDataEvent.getRowData().getPkValue().toString());
            packageDataEvent.setFormatValue(processName);

        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if(SEARCH.equals(itemKey)){
            // The search toolbar item reloads the list with the current search text.
            refreshList();
        }
    }

    @Override
    public void refreshList() {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        FilterParameter fp = new FilterParameter();
        long modelId = getModelId();
        QFilter filter = new QFilter(KEY_BASEDATAFIELD1, QCP.equals, modelId);
        // With model id 0 the filter is only model = 0; the deletestatus and search conditions are
        // added just for a real model.
        if (modelId != 0) {
            filter.and("deletestatus", QCP.equals, false);
            Search mySearch = (Search) this.getView().getControl("searchap");
            String searchKey = mySearch.getSearchKey();
            if(StringUtils.isNotEmpty(searchKey)){
                // The search key is wrapped in % so it matches any substring of debug; % or _
                // typed by the user act as wildcards.
                filter.and(new QFilter("debug",QCP.like,"%"+searchKey+"%"));
            }
        }
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        long modelId = this.getModelId();
        // Puts the current model into the model field, then loads its rules.
        this.getModel().setValue(KEY_BASEDATAFIELD1, modelId);
        refreshList();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //按应用与权限过滤可选模型
        if(((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals(getModelSign()) &&
                StringUtils.isNotEmpty(getModelSign()) && this.getView().getControl(this.getModelSign()) != null){
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getView().getControl(this.getModelSign())).getQFilters();
            // getQFilters can return null, so a fresh list is used in that case.
            if(qFilterList == null){
                qFilterList = new ArrayList<>();
            }
            QFilter superid = new QFilter("id","in", MemberPermHelper.getLimitedModelListByUser());
            ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
            QFilter haspermid = new QFilter("id", QCP.in, BcmFunPermissionHelper.getEffectiveByPermModel("bcm_bizrulelist",applicationTypeEnum));
            QFilter perRoleids = new QFilter("id", QCP.in,BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model",applicationTypeEnum,"bcm_bizrulelist","47150e89000000ac"));
            // A model is offered if its id is in any of three sets: the user's limited models, the
            // models with effective permission on bcm_bizrulelist, or the models granted through
            // the user's roles; the application filter is added as a separate condition that must
            // also hold.
            qFilterList.add(superid.or(haspermid).or(perRoleids));
            qFilterList.add(ModelUtil.getModelQfilterByApp(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }
    }
    @Override
    public String getModelSign() {
        return "model";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (KEY_BASEDATAFIELD1.equals(name)) {
            Search mySearch = (Search) this.getView().getControl("searchap");
            // Clears the old search text so it does not filter the newly chosen model's list;
            // refreshList then reads the empty key.
            mySearch.setSearchKey("");
            refreshList();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // donothing is the operation that opens the selected rule for viewing.
        if("donothing".equals(operateKey)) {
            BillList billList = this.getControl("billlistap");
            // Reads the primary key of the currently selected list row.
            Object ruleId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            Object modelid = this.getModelId();
            int permResult = BcmBasePluginUtil.checkPermission(this.getUserId(), Long.parseLong(modelid.toString()), AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), "bcm_bizrulelist", "4715a0df000000ac");
            DynamicObject single = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_bizruleentity");
            boolean iscommon = single.getBoolean("iscommon");
            // Access is granted when checkPermission returns 1 or the user has root permission on
            // the model; otherwise a KDBizException stops the operation.
            if (permResult != 1&&!MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), modelid.toString())) {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "BizRuleRetrievalPlugin_4", "fi-bcm-formplugin", new Object[0]));
            } else {
                editBizRule(ruleId.toString(), single.getString("name"), iscommon, single.getString("type"));
                // Writes an operation log with the rule's number and name, the view operation and
                // a success status.
                writeOperationLog(getOperationView(),single.getString("number"),single.getString("name"),getOperationStstusSuccess());
            }
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = (Search) this.getView().getControl("searchap");
        // Pressing Enter in the search box calls search() below.
        search.addEnterListener(this);
        //增加F7选择前的监听事件
        BasedataEdit fieldEdit = this.getView().getControl(KEY_BASEDATAFIELD1);
        // Registers beforeF7Select above for the model field.
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        this.getModel();
        String searchKey = searchEnterEvent.getText();
        searchEnterEvent.setText(searchKey);
        UserSelectUtil.getF7SelectId(this.getView(), "model");
        // refreshList takes the search key from the searchap control itself.
        refreshList();
    }

    /**
     * Opens the rule in an edit tab, or brings an already open tab for the same rule to the front.
     */
    private void editBizRule(String bizRuleId, String bizRuleName,Boolean iscommon,String type) {
        Map<String, Object> openParameter = new HashMap(16);
        // CONFIG rules use the config form; every other type uses bcm_bizruleentity.
        if(BizRuleTypeEnum.CONFIG.getType().equals(type)){
            openParameter.put("formId","bcm_bizruleentityconfig");
        }else{
            openParameter.put("formId", "bcm_bizruleentity");
        }
        openParameter.put("pkId", bizRuleId);
        openParameter.put("listPageID", this.getView().getPageId());
        if(iscommon) {
            // Common rules are opened with nodeId -1.
            openParameter.put("nodeId", "-1");
        }
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // The tab's page id is the list page id followed by the rule id; for example list page abc
        // and rule 123 give abc123, so opening the same rule twice from this list finds the
        // existing tab.
        String pageId = this.getView().getPageId() + bizRuleId;
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            // The open tab is activated and the action is sent to the client, and no new form is
            // created.
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setPageId(pageId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleRetrievalPlugin_5",
                    "fi-bcm-formplugin", new Object[0]), bizRuleName));
            // The callback returns to this plugin with action id bcm_bizruleentity when the tab
            // closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_bizruleentity");
            showParameter.setCloseCallBack(closeCallBack);
            // Without a parent view the form is shown from this view; otherwise it is shown
            // through the parent, whose pending actions are then sent to the client.
            if (ObjectUtils.isEmpty(parentView)) {
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
                this.getView().showForm(showParameter);
            } else{
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), parentView, showParameter);
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }
}
