/*
 * Drives the edit form for one node in a tree of template catalogs, taking model, parent, catalog
 * type, scenario and add/edit type from the form's custom show parameters. When data is created or
 * bound it fills these fields, gives a new child the next sequence under its parent and locks
 * fields on root nodes. Before a save it cancels if the number is already used in the same
 * top-level catalog branch, then sets status "C". After a successful save it stores the permission
 * class, writes a data permission log and an operation log, returns the saved ids to the caller
 * and closes. The load and bind handlers clear the data-changed flag, so values set in code don't
 * count as user edits.
 */
package kd.fi.bcm.formplugin.template;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

public class TemplateCatalogEditPlugin extends AbstractBasePlugIn implements IOperationLog {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(TemplateCatalogEditPlugin.class);

    private static final String MODEL = "model";

    private static final String PARENT = "parent";

    private static final String SEQUENCE = "sequence";


    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Limits the permclass F7 to permission classes of the current model, so the model
        // parameter must already be present when listeners are registered.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), getModelId());
    }

    @Override
    public void afterLoadData(EventObject e) {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object catcalogType= map.get("catcalogType");
        Object objParent = map.get(TemplateCatalogEditPlugin.PARENT);
        // Adding an empty string turns a null type into the text "null", which matches none of the
        // type checks below.
        if("3".equalsIgnoreCase(catcalogType+"")&&"0".equals(objParent)){
            this.getView().setEnable(false, "permclass");// 根节点不能设置权限
        }
        // Type "3" checks read permission against the form's own entity. Any other type first
        // loads the permission class into the model and then checks against bcm_templatecatalog.
        String en=this.getModel().getDataEntity().getDataEntityType().getName();
        if(!"3".equalsIgnoreCase(catcalogType+"")){
            PermClassEntityHelper.loadPermClass(this.getModel(), getModelId(), false);
            en="bcm_templatecatalog";
        }
        // The model parameter must be a String holding a number here, because Long.valueOf throws
        // on null or non-numeric text.
        boolean modelManager=MemberPermHelper.isModelManager((Long.valueOf((String) getModelId())));
        boolean readOnlyPermClass=PermClassEntityHelper.isHasReadPerm(en, (Long.valueOf((String) getModelId())),this.getModel().getDataEntity().getLong("id"));

        // Only a user who is not a model manager and has read-only permission on this record loses
        // the save button. Model managers keep it in every case.
        if(!modelManager && readOnlyPermClass){
            this.getView().setEnable(false, new String[] { "bar_save" });
        }
        if ("0".equals(objParent)&&"0".equalsIgnoreCase(catcalogType+"")) {
            this.getView().setEnable(false, "number");// 根节点不能改变number
        }
        // Without this, the values set while loading would show up as unsaved changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        /*
         *  重置以下脏数据，避免引起数据发生变更
         */
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // Only these two keys are reset, and a key the entity lacks is skipped. For a basedata
        // property the companion key with the _id suffix is reset too, for example level and
        // level_id.
        String[] propKeys = new String[] {"longnumber", "level"};
        for (String propKey : propKeys) {
            IDataEntityProperty property = properties.get(propKey);
            if (property != null) {
                dataEntityState.setBizChanged(property.getOrdinal(), false);
                /*
                 *  两种类型字段都得重置
                 */
                if (property instanceof BasedataProp) {
                    property = properties.get(propKey + "_id"); // 基础资料字段的id字段
                    Optional.ofNullable(property).ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), false));
                }
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get(TemplateCatalogEditPlugin.MODEL);
        Object objParent = map.get(TemplateCatalogEditPlugin.PARENT);

        Object catcalogType= map.get("catcalogType");
        Object scene = map.get("scenario");

        // The model value from the show parameters is written over the loaded value, for existing
        // records as well.
        getModel().setValue(TemplateCatalogEditPlugin.MODEL, objModel );

        // 场景
        if (!ObjectUtils.isEmpty(scene)) {
            getModel().setValue("scenario", scene);
        }

        // 分录分类
        if(!ObjectUtils.isEmpty(catcalogType)
                &&!"0".equals(objParent)){
            getModel().setValue("catalogtype", catcalogType );
        }

        // Only the text "0" marks the root. Any other parent value, including null, takes the
        // child branch and is written to parent.
        if (!"0".equals(objParent)) {
            getModel().setValue(TemplateCatalogEditPlugin.PARENT, objParent );
            // Without a model or a non-empty parent id, name is locked and the method stops before
            // the sequence lookup, which parses both ids as long.
            if (objModel == null || objParent == null || StringUtils.isEmpty(objParent.toString())){
                this.getView().setEnable(false, new String[] { "name" });
                this.getModel().setDataChanged(false);
                return;
            }

            // The sequence is recomputed only when the form was opened with type add. Editing
            // keeps the stored sequence.
            if ("add".equals(map.get("type"))) {// 新增同级或者新增节点相对于编辑分组的时候
                int seq = getCurNodeSequence(map.get(TemplateCatalogEditPlugin.MODEL).toString(), map.get(TemplateCatalogEditPlugin.PARENT).toString());
                getModel().setValue(TemplateCatalogEditPlugin.SEQUENCE, seq);
            }

            // After the parent id is set, the basedata field returns the referenced object, and
            // that object's name fills parenttext.
            DynamicObject parent = (DynamicObject) getModel().getValue(TemplateCatalogEditPlugin.PARENT);
            getModel().setValue("parenttext", parent.getString("name"));
            // 二级
            if("3".equalsIgnoreCase(catcalogType+"")
                    && "root".equalsIgnoreCase(parent.getString("number"))){
                getModel().setValue("parenttext", ResManager.loadKDString("分录分类","TemplateCatalogEditPlugin_0","fi-bcm-formplugin"));
            }
        } else {// 根节点
            // A root gets a fixed localized name, one label for type "3" and another for any other
            // or null type, and the name field can't be edited.
            getModel().setValue("name",catcalogType!=null&&"3".equalsIgnoreCase(catcalogType.toString())?
                     ResManager.loadKDString("分录分类","TemplateCatalogEditPlugin_0","fi-bcm-formplugin"):
                     ResManager.loadKDString("模板分类","TemplateCatalogEditPlugin_1","fi-bcm-formplugin"));
            this.getView().setEnable(false, new String[] { "name" });// name的值
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * Does the same work as afterBindData for a new record, with these differences: it always
     * computes the sequence, it does nothing extra for the root, and it neither locks name nor
     * clears the data-changed flag.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get(TemplateCatalogEditPlugin.MODEL);
        Object objParent = map.get(TemplateCatalogEditPlugin.PARENT);
        Object catcalogType= map.get("catcalogType");
        Object scene = map.get("scenario");

        getModel().setValue(TemplateCatalogEditPlugin.MODEL, objModel );

        // 场景
        if (!ObjectUtils.isEmpty(scene)) {
            getModel().setValue("scenario", scene);
        }

        // 分录分类
        if(!ObjectUtils.isEmpty(catcalogType)){
            getModel().setValue("catalogtype", catcalogType );
        }

        if (!"0".equals(objParent)) {
            getModel().setValue(TemplateCatalogEditPlugin.PARENT, objParent );
            // As in afterBindData, an empty-string parent is caught here. It never reaches the
            // sequence lookup.
            if (objModel == null || objParent == null || StringUtils.isEmpty(objParent.toString())) {
                return;
            }

            // The next sequence is one more than the largest sibling sequence. For example,
            // siblings 1, 2 and 5 give 6.
            int seq = getCurNodeSequence(map.get(TemplateCatalogEditPlugin.MODEL).toString(), map.get(TemplateCatalogEditPlugin.PARENT).toString());
            getModel().setValue(TemplateCatalogEditPlugin.SEQUENCE, seq);
            DynamicObject parent = (DynamicObject) getModel().getValue(TemplateCatalogEditPlugin.PARENT);
            getModel().setValue("parenttext", parent.getString("name"));
            if("3".equalsIgnoreCase(catcalogType+"")
                    && "root".equalsIgnoreCase(parent.getString("number"))){
                getModel().setValue("parenttext", ResManager.loadKDString("分录分类","TemplateCatalogEditPlugin_0","fi-bcm-formplugin"));
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Save operation is checked. A duplicate number cancels it before status is
        // touched, so a cancelled save leaves status unchanged.
        if (args.getSource() instanceof Save) {
            if(checkBeforeSave()){
                args.setCancel(true);
                return;
            }
            this.getModel().setValue("status", "C");
        }

    }

    /**
     * Returns true when the save must be cancelled. It looks for another record of the same model
     * that has the same number and whose longnumber starts with the root longnumber, then "!",
     * then the top-level catalog found from the parent's longnumber, so numbers only need to be
     * unique within that branch. If the parent's longnumber maps to no catalog, nothing is checked
     * and it returns false.
     */
    protected boolean checkBeforeSave(){
        String number = (String) this.getModel().getValue("number");
        QFilter filter = new QFilter("model", "=", ConvertUtil.convertObjToLong(this.getModelId()));
        filter.and("id","!=",this.getModel().getValue("id"));
        TemplateCatalogEnum prefixcatalog = PaperTemplateService.getCatalogEnumByLongnumber(this.getModel().getDataEntity().getString("parent.longnumber"));
        if(prefixcatalog==null){
            return false;
        }
        filter.and("longnumber","like",TemplateCatalogEnum.ROOT.getLongnumber()+"!"+prefixcatalog.getLongnumber()+"%");
        filter.and("number","=",number);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // When a catalog type was passed, only records of that type count as duplicates.
        if(map!=null&&map.get("catcalogType")!=null){
            filter.and("catalogtype","=",map.get("catcalogType").toString());
        }
        // The lookup always runs on bcm_papertemplatecatalog, whatever entity the form edits.
        DynamicObject  cataLogs=QueryServiceHelper.queryOne("bcm_papertemplatecatalog","id",new QFilter[]{filter});
        if(cataLogs!=null){
            this.getView().showTipNotification(prefixcatalog.getName()+String.format(ResManager.loadKDString("已存在编码为%1$s的方案分类。","TemplateCatalogEditPlugin_4","fi-bcm-formplugin"),number));
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A missing operation result counts as success.
        boolean issuccess = e.getOperationResult()==null||e.getOperationResult().getValidateResult().isSuccess();
        Object number = this.getModel().getValue("number");
        Object name = this.getModel().getValue("name");
        if (e.getSource() instanceof Save && issuccess) {

            // With no operation result, an empty id list is returned to the caller.
            List<Object> ids = e.getOperationResult() == null ? Collections.emptyList() : e.getOperationResult().getSuccessPkIds();
            DynamicObject dyn=this.getModel().getDataEntity();
            // The permission class entity is fetched before savePermClass runs, and that fetched
            // object is what goes to the permission log.
            DynamicObject entity=saveCatalogPermClass(dyn);
            String bizAppId = getBizAppId();
            String bizAppNumber = "";
            // Maps the id returned by getBizAppId to the app number passed to the permission log.
            // Any other id leaves the number empty.
            if("11H66HLOX4IC".equals(bizAppId)){
                bizAppNumber = "cm";
            }else if("L/B5N23NCFS".equals(bizAppId)){
                bizAppNumber = "rpt";
            }
            // The log category defaults to template classification and switches by entity name for
            // bcm_invtemplatecatalog and bcm_adjustcatalogscope.
            DataPermLogMultiLangEnum permLogMultiLangEnum = DataPermLogMultiLangEnum.DistributeObject_TEMPLATE_CLASSIFICATION;
            if("bcm_invtemplatecatalog".equals(dyn.getDynamicObjectType().getName())){
                permLogMultiLangEnum = DataPermLogMultiLangEnum.DistributeObject_INVTEMPLATE_CLASSIFICATION;
            }
            else if("bcm_adjustcatalogscope".equals(dyn.getDynamicObjectType().getName())){
                permLogMultiLangEnum = DataPermLogMultiLangEnum.PermCLASS__ADJUST_CATALOG;
            }
            DataPermLogHelper.saveDataPermissionLogs(ConvertUtil.convertObjToLong(this.getModelId()), name.toString(),
                    (DynamicObject) this.getModel().getValue("permclass"), entity,  permLogMultiLangEnum,log,bizAppNumber);
            // The saved ids go back to the caller before the view closes. The operation log is
            // written afterwards, using the add or save wording according to the type parameter.
            this.getView().returnDataToParent(ids);
            this.getView().close();
            if (isAdd()) {
                OperationLogUtil.writeOperationLog(this.getView(),ResManager.loadKDString("新增模板分类","TemplateCatalogEditPlugin_2","fi-bcm-formplugin")
                        ,String.format(ResManager.loadKDString("%1$s %2$s,新增成功","TemplateCatalogEditPlugin_3","fi-bcm-formplugin")
                                ,number.toString(),name.toString()),ConvertUtil.convertObjToLong(this.getModelId()));

            } else {
                OperationLogUtil.writeOperationLog(this.getView(),ResManager.loadKDString("保存","TemplateCatalogEditPlugin_6","fi-bcm-formplugin")
                        ,String.format(ResManager.loadKDString("%1$s %2$s,保存成功","TemplateCatalogEditPlugin_7","fi-bcm-formplugin")
                                ,number.toString(),name.toString()),ConvertUtil.convertObjToLong(this.getModelId()));
            }

        }
    }

    protected DynamicObject saveCatalogPermClass(DynamicObject dyn){
        DynamicObject entity=PermClassEntityHelper.getPermissionClassEntity(dyn);
        PermClassEntityHelper.savePermClass(dyn, ConvertUtil.convertObjToLong(this.getModelId()));
        return entity;
    }

    /**
     * Queries the sequence of every child of the parent in this model from the entity chosen by
     * getCATALOGEntity, sorted descending so the first row holds the largest. It returns that
     * value plus one, treating an empty value as 0, and returns 1 when there are no children.
     */
    private int getCurNodeSequence(String modelId, String parentId) {

        QFilter model = new QFilter(TemplateCatalogEditPlugin.MODEL, "=", Long.valueOf(modelId));
        QFilter parent = new QFilter(TemplateCatalogEditPlugin.PARENT, "=", Long.valueOf(parentId));
        QFilter[] filters = new QFilter[]{model,parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), getCATALOGEntity(),
                TemplateCatalogEditPlugin.SEQUENCE, filters, "sequence desc");

        if (dcs != null && !dcs.isEmpty()) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(TemplateCatalogEditPlugin.SEQUENCE);
            return (strSeq.isEmpty()? 0 : Integer.parseInt(strSeq)) + 1;
        }

        return 1;
    }

    /**
     * Falls back to bcm_templatecatalog when the entity parameter is missing or empty.
     */
    private String getCATALOGEntity(){
        String entity= (String)this.getView().getFormShowParameter().getCustomParam("entity");
        return StringUtils.isEmpty(entity)?"bcm_templatecatalog":entity;
    }

    /**
     * Returns no business entity number, so logs built in writeLog carry null for it.
     */
    @Override
    public String getBizEntityNumber() {
        return null;
    }

    /**
     * Looks up the app cm, or rpt when the view belongs to an RPT application, in the metadata
     * cache. Returns that app's id, or an empty string if the cache has no entry.
     */
    @Override
    public String getBizAppId() {
        String appId = "";
        String curAppId = "cm";
        if ( isRPT())  curAppId = "rpt";
        AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);
        if(null != appInfo) appId = appInfo.getId();
        return appId;
    }
    private boolean isRPT() {
        ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
        return ApplicationTypeEnum.RPT == sign;
    }
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Builds the log entry from the operation name, description and model id, then sets the
        // business object id to bcm_rptadjust_list before adding it.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, (Long) getModelId(), getBizEntityNumber());
        logInfo.setBizObjID("bcm_rptadjust_list");
        logService.addLog(logInfo);
    }
    /**
     * Every handler reads the model id through this custom parameter, which is null when the
     * caller passed none.
     */
    protected Object getModelId() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return map.get(TemplateCatalogEditPlugin.MODEL);
    }


    /**
     * True only when the type parameter's text is exactly add.
     */
    private boolean isAdd() {

        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (map.get("type") != null && map.get("type").toString().equals("add")) {
            return true;
        }

        return false;
    }
}
