/*
 * Backs a form that either edits the dates, description and start period of an existing template
 * version or creates the next version of a template group by copying its newest template. The
 * custom parameter style chooses the mode: "new" works from group, and any other value works from
 * pkId; afterCreateNewData, validateRetionality and getModelId all follow that split. Both save
 * buttons first run validateRetionality, which checks the dates against neighbouring versions from
 * getVersionPair and against report records ordered by getSortReports. Creating clones the
 * template and its related rows into a shared multimap that saveData writes in one transaction,
 * then copies the permission class and start period. Editing updates the template and, when the
 * previous version is open-ended, closes it. The chosen start period is stored separately in
 * bcm_temp_startperiod, and its picker is filtered to candidate periods.
 */
package kd.fi.bcm.formplugin.template.version;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 模板版本管理
 */
public class TplVersionEditPlugin extends AbstractBaseFormPlugin {

    /**
     * Toolbar item keys matched in itemClick: btn_ok saves edits to an existing version and
     * btn_createandopen copies the newest version into a new one; afterCreateNewData hides
     * whichever one does not apply to the current mode.
     */
    private final static String btn_ok = "btn_ok";
    private final static String btn_createandopen = "btn_createandopen";
    /**
     * Form field holding the chosen start period, also used as the start-period column of
     * bcm_temp_startperiod and as the action id checked in closedCallBack.
     */
    private final static String STARTPERIOD = "startperiod";
    /**
     * Page-cache key under which getModelId stores the resolved model id as a string, so the
     * template query runs once per page as long as a model is found.
     */
    private static final String CURRENT_MODEL = "currentmodel";

    /**
     * Prefills the form from the custom parameters: style "new" reads group, and any other style
     * reads pkId.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        //新增版本/编辑版本
        String style = (String) formShowParameter.getCustomParam("style");
        // In new mode only the newest version of the group is read (versionnumber descending,
        // limit 1); if the group has none, the fields stay blank.
        if("new".equals(style)){
            Long group = (Long) formShowParameter.getCustomParam("group");
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_templateentity", "id, versionnumber, group, effectivedate, expiringdate", QFilter.of("group = ?", group).toArray(), "versionnumber desc", 1);
            if(!query.isEmpty()){
                DynamicObject template = query.get(0);
                IDataModel dataModel = getModel();
                // The default label is the newest number read as a long plus one, formatted with
                // one decimal, e.g. 2 gives "V3.0"; copyAndReturnData later parses this text back
                // after its first character.
                dataModel.setValue("versionnum", String.format("V%.1f", (float)(template.getLong("versionnumber") + 1)));
                Date effectiveDate = template.getDate("expiringdate");
                // With no expiring date on the newest version, today is used; otherwise one day
                // (86,400,000 ms) is added, e.g. an expiry on 31 March defaults the new version to
                // 1 April.
                if(effectiveDate == null) {effectiveDate = new Date();}else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(effectiveDate.getTime() + 1000 * 60 * 60 * 24);
                    effectiveDate = cal.getTime();
                }// 生效日期默认为上一版本失效日期的次日
                dataModel.setValue("effectivedate", effectiveDate);
                // Hiding btn_ok leaves only create-and-open in new mode, so the copy path is the
                // only way to save here.
                view.setVisible(false, btn_ok);
            }
        }else {
            // Edit mode loads the fields from the template named by pkId; if it no longer exists
            // the form stays empty, and saveTemplateInfo later raises an error.
            Long  pkId = (Long) formShowParameter.getCustomParam("pkId");
            DynamicObject query = QueryServiceHelper.queryOne("bcm_templateentity",
                    "id, versionnumber, group, effectivedate, expiringdate, versiondescription",
                    QFilter.of("id = ?",pkId).toArray());
            if( query != null){
            	IDataModel dataModel = getModel();
                // The stored number is shown as it is, e.g. 3 becomes "V3.0".
                dataModel.setValue("versionnum", String.format("V%.1f",(float) query.getLong("versionnumber")));
                Date effectiveDate = query.getDate("effectivedate");
                dataModel.setValue("effectivedate", effectiveDate);
                Date expiringdate = query.getDate("expiringdate");
                dataModel.setValue("expiringdate" , expiringdate);
                String versiondescription = query.getString("versiondescription");
                dataModel.setValue("versiondescription" , versiondescription);
                // Hiding create-and-open leaves btn_ok as the only save action when editing.
                view.setVisible(false, btn_createandopen);
                // A zero id from the start-period lookup means none is set, so the field is left
                // empty.
                long periodId = TemplateStartPeriodUtil.getTempStartPeriod(pkId);
                if(periodId != 0L){
                    dataModel.setValue(STARTPERIOD, periodId);
                } 
            }   
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both buttons run validateRetionality first; a false result has already shown its error
        // notification, so nothing is saved and the form stays open.
        switch (itemKey){
            case btn_ok:
                if(validateRetionality()){
                    //保存信息
                    saveTemplateInfo();
                }
                break;
            case btn_createandopen:
                if(validateRetionality()){
                    //复制并返回新数据
                    copyAndReturnData();
                }
                break;
        }
    }


    /**
     * Creates the next version from the newest template of the group. Base info is cloned first so
     * that its new object can be set as the template of every copied child. All queued rows are
     * then saved in one transaction by saveData, after which the permission class and start period
     * rows are written and the new id is returned to the parent. Nothing happens when the group
     * has no templates.
     */
    private void copyAndReturnData(){
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long group = (Long) formShowParameter.getCustomParam("group");
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_templateentity",
                "id,cycletable, versionnumber, group, model", QFilter.of("group = ?", group).toArray(),
                "versionnumber desc", 1);
        if(!query.isEmpty()){
            IDataModel dataModel = getModel();
            //新增版本
            //查询当前模板的所有数据
            String versionNumber = (String) dataModel.getValue("versionnum");
            // The label is expected as one prefix character followed by a number, e.g. "V3.0"
            // gives 3.0; a null or non-numeric label makes this throw.
            Double versionNum = Double.valueOf(versionNumber.substring(1));
            // A version number already present in the group is rejected, so this path never
            // creates two versions with the same number.
            if(QueryServiceHelper.exists("bcm_templateentity",
                    QFilter.of("group = ? and versionnumber = ?", group , versionNum).toArray())){
                throw new KDBizException(ResManager.loadKDString("当前版本已被创建，请检查。","TplVersionEditPlugin_0","fi-bcm-formplugin",new Object[]{}));
            }
            DynamicObject template = query.get(0);
            // The query row carries only a few fields, so the full template is loaded by id before
            // cloning.
            template = BusinessDataServiceHelper.loadSingle(Long.valueOf(template.getLong("id")), "bcm_templateentity");
            CloneUtils cloneUtil = new CloneUtils(true,true);
            Multimap<String, DynamicObject> multiMap = ArrayListMultimap.create();
            DynamicObject genGlobalLongId = copyBaseInfo(dataModel, versionNum, template, cloneUtil, multiMap);
            long modelId = template.getDynamicObject("model").getLong("id");
            long templateId = template.getLong("id");
            // Child records are found by the model and the source template id; each copier points
            // its clones at the new template object.
            QFilter filter1 = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("template", "=", templateId);
            QFilter[] filters = new QFilter[]{filter1, filter2};
            copyEntityRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_userdefcvtformula");
            copyEntityRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_distributionentity");
            copyEntityRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_beginperioddims");
            copyEntityRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_extmodelref");
            copyEntityRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_tempdiscycletable");
            copyDataSetRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_reportdata_custseting");
            copyRedireceSetRecord(cloneUtil, multiMap, genGlobalLongId, filters);
            // Nothing is persisted before this call. All queued objects are saved together,
            // including the source template when copyBaseInfo changed its expiry.
            saveData(multiMap);
            // The permission class and start period are written after the transaction in saveData,
            // each with its own save call.
            copyPermClass(modelId, templateId, genGlobalLongId.getLong("id"));
            saveStartPeriod(genGlobalLongId.getLong("id"));
            // The parent view receives the new template id as return data.
            view.returnDataToParent(genGlobalLongId.getLong("id"));
            view.close();
        }

    }

    /**
     * 复制权限卡上的权限方案
     *
     * @param modelId
     * @param templateId
     * @param newTemplateId
     */
    private void copyPermClass(long modelId, long templateId, long newTemplateId) {
        // Looks up the permission class record of the source template for this model; when one
        // exists, a new record with the same permclass value is saved for the new template id. No
        // record means nothing is copied.
        QFilter permClassFilter = new QFilter("model", "=", Long.valueOf(modelId));
        permClassFilter = permClassFilter.and("entityname", "=", "bcm_templateentity");
        permClassFilter.and("entityid", "=", templateId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass", permClassFilter.toArray());
        if (dynamicObject != null) {
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname", "bcm_templateentity");
            entity.set("model", modelId);
            entity.set("entityid", newTemplateId);
            entity.set("permclass", dynamicObject.get("permclass"));
            SaveServiceHelper.save(new DynamicObject[]{entity});
        }
    }

    /**
     * Saves each entity key's objects in one batch call, all inside the single new transaction
     * opened by executeWithTX, so any failure rolls the whole copy back and surfaces as a
     * KDException.
     */
    public void saveData(Multimap<String, DynamicObject> multiMap ) {
        executeWithTX(handle -> multiMap.asMap().forEach((k, v) -> SaveServiceHelper.save(v.toArray(new DynamicObject[0]))));
    }

    /**
     * Queries the ids of entitySign rows matching filters and loads the full objects with the
     * entity's metadata. Each one is cloned, its template is set to the new template object, and
     * the clone is queued under entitySign; no matching rows adds nothing.
     */
    private void copyEntityRecord(CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap, DynamicObject genGlobalLongId, QFilter[] filters , String entitySign) {
        DynamicObjectCollection tempCollection = QueryServiceHelper.query(entitySign, "id", filters);
        if (!tempCollection.isEmpty()) {
            DynamicObject[] load = BusinessDataServiceHelper.load(tempCollection.stream().map(v -> v.get("id")).toArray(), MetadataServiceHelper.getDataEntityType(entitySign));
            if(load != null && load.length > 0){
                Stream.of(load).forEach(c -> {
                    DynamicObject temp = (DynamicObject)cloneUtil.clone(c.getDataEntityType(), c);
                    temp.set("template", genGlobalLongId);
                    multiMap.put(entitySign, temp);
                });
            }
        }
    }

    /**
     * Works the same way as copyEntityRecord; copyAndReturnData applies it to
     * bcm_reportdata_custseting.
     */
    private void copyDataSetRecord(CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap, DynamicObject genGlobalLongId, QFilter[] filters , String entitySign) {
        DynamicObjectCollection tempCollection = QueryServiceHelper.query(entitySign, "id", filters);
        if (!tempCollection.isEmpty()) {
            DynamicObject[] load = BusinessDataServiceHelper.load(tempCollection.stream().map(v -> v.get("id")).toArray(), MetadataServiceHelper.getDataEntityType(entitySign));
            if(load != null && load.length > 0){
                Stream.of(load).forEach(c -> {
                    DynamicObject temp = (DynamicObject)cloneUtil.clone(c.getDataEntityType(), c);
                    temp.set("template", genGlobalLongId);
                    multiMap.put(entitySign, temp);
                });
            }
        }
    }

    /**
     * Copies source rows together with their target rows. A source is cloned only when it owns at
     * least one target, and its targets are cloned under the clone of that source, so the
     * source-target link follows the new records.
     */
    private void copyRedireceSetRecord(CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap, DynamicObject genGlobalLongId, QFilter[] filters) {
        DynamicObjectCollection sourceCollection = QueryServiceHelper.query("bcm_templatesource", "id", filters);
        if (sourceCollection.isEmpty()) {
            //模板源数据不存在
            return;
        }
        Object[] ids = sourceCollection.stream().map(v -> v.get("id")).toArray();
        DynamicObject[] sources = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("bcm_templatesource"));
        // Targets are loaded with only the listed fields, matched by any of the source ids.
        DynamicObject[] tars = BusinessDataServiceHelper.load("bcm_templatetarget",
                "source,coordinate,area,position,type,template,pageinfo",
                new QFilter[]{new QFilter("source", "in", ids)});
        // If either side is empty, nothing from these two entities is copied.
        if (sources == null || sources.length <= 0 || tars == null || tars.length <= 0) {
            //模板源或模板目标数据不存在
            return;
        }
        // Groups targets by source id, e.g. targets t1 and t2 of source 10 and t3 of source 11
        // give {10:[t1,t2], 11:[t3]}.
        Map<Long, List<DynamicObject>> sourceId2Tars = Arrays.stream(tars).collect(Collectors.groupingBy(v -> v.getLong("source.id")));
        for (DynamicObject source : sources) {
            long sourceId = source.getLong("id");
            List<DynamicObject> tarDys = sourceId2Tars.get(sourceId);
            if (CollectionUtils.isEmpty(tarDys)) {
                continue;
            }
            DynamicObject cloneSource = (DynamicObject) cloneUtil.clone(source.getDataEntityType(), source);
            cloneSource.set("template", genGlobalLongId);
            // The source clone is given a fresh global id explicitly, and its targets point at the
            // clone object itself rather than at an id.
            long globalLongId = GlobalIdUtil.genGlobalLongId();
            cloneSource.set("id", globalLongId);
            multiMap.put("bcm_templatesource", cloneSource);

            for (DynamicObject tarDy : tarDys) {
                DynamicObject cloneTarDy = (DynamicObject) cloneUtil.clone(tarDy.getDataEntityType(), tarDy);
                cloneTarDy.set("source", cloneSource);
                multiMap.put("bcm_templatetarget", cloneTarDy);
            }
        }
    }

    //复制模板基本信息、取数设置
    public DynamicObject copyBaseInfo(IDataModel dataModel, Double versionNum, DynamicObject template, CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap){
        // Clones the loaded template, overwrites the version fields from the form, resets status
        // to "0", stamps creator and modifier with the current user and time, and gives the clone
        // a fresh global id. The clone is queued under bcm_templateentity and returned so that the
        // child copiers can set it as their template.
        DynamicObject newTemplate = (DynamicObject) cloneUtil.clone(template);
        Date effectiveDate = (Date)dataModel.getValue("effectivedate");
        newTemplate.set("effectivedate", effectiveDate);
        newTemplate.set("expiringdate", dataModel.getValue("expiringdate"));
        newTemplate.set("versiondescription", dataModel.getValue("versiondescription"));
        newTemplate.set("versionnumber", versionNum);
        newTemplate.set("status","0");
        LocalDateTime localDateTime = LocalDateTime.now();
        // Current time in the system default zone, as a Date.
        Date now = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        RequestContext requestContext = RequestContext.get();
        newTemplate.set("creator", requestContext.getUserId());
        newTemplate.set("createtime", now);
        newTemplate.set("modifier", requestContext.getUserId());
        newTemplate.set("modifytime", now);
        long genGlobalLongId = GlobalIdUtil.genGlobalLongId();
        newTemplate.set("id", genGlobalLongId);
        // When the source has a cycle table, the clone gets it by id; a zero id means none, and
        // the field is left as cloned.
        if(template.getLong("cycletable.id") != 0){
            newTemplate.set("cycletable", Long.valueOf(template.getLong("cycletable.id")));}

        multiMap.put("bcm_templateentity", newTemplate);
		// A source template without an expiring date is closed off the day before the new
		// effective date, e.g. a new effective date of 1 April sets its expiry to 31 March. It is
		// queued under the same key, so both rows are saved in the same transaction. effectiveDate
		// is non-null here because validateRetionality requires it.
		if (template.getDate("expiringdate") == null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(effectiveDate.getTime() - 1000 * 60 * 60 * 24);
			effectiveDate = cal.getTime();
			template.set("expiringdate", effectiveDate);
			multiMap.put("bcm_templateentity", template);
		}
        return newTemplate;
    }

    /**
     * Opens a new transaction with TX.requiresNew and runs the consumer; on any exception it marks
     * the transaction for rollback before rethrowing. The outer catch turns any exception,
     * including the rethrown one, into a KDException with the TXException code and the original
     * message.
     */
    private void executeWithTX(Consumer<TXHandle> consumer) {
        String txException = "TXException";
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                consumer.accept(txHandle);
            } catch (Exception e) {
                txHandle.markRollback();
                throw new KDException(new ErrorCode(txException, e.getMessage()));
            }
        } catch (Exception e) {
            throw new KDException(new ErrorCode(txException, e.getMessage()));
        }
    }

    /**
     * Saves edits to the template named by pkId by copying the dates and description from the
     * form. If the previous version has no expiring date, it is given one the day before the new
     * effective date, and both rows are updated together. The start period, template cache,
     * operation log and parent notification follow; a missing template raises KDBizException.
     */
    private void saveTemplateInfo() {
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long  pkId = (Long) formShowParameter.getCustomParam("pkId");
        String selectStr = "id,cycletable,model.id,number,name, versionnumber, group, effectivedate, expiringdate, versiondescription,modifier,modifytime";
        DynamicObject template = BusinessDataServiceHelper.loadSingle("bcm_templateentity",selectStr,
                QFilter.of("id = ?",pkId).toArray());
        if( template != null){
            //修改版本
            IDataModel dataModel = getModel();
            Date effectiveDate = (Date)dataModel.getValue("effectivedate");
            template.set("effectivedate", effectiveDate);
            template.set("expiringdate", dataModel.getValue("expiringdate"));
            template.set("versiondescription", dataModel.getValue("versiondescription"));
            CommonSqlMsgUtil.modifi(template);
            // Only the previous version (p1) is used here; the later one was already checked in
            // validateRetionality.
            Pair<DynamicObject, DynamicObject> versionPair = getVersionPair(template.getLong("group"), template.getLong("id"));
            DynamicObject frontVersion = versionPair.p1;
			List<DynamicObject> waitSave   = Lists.newArrayListWithCapacity(2);
			waitSave.add(template);
            if (frontVersion != null && frontVersion.getDate("expiringdate") == null) {
                // The pair row comes from a query, so the previous version is reloaded with the
                // same fields before it is updated.
                frontVersion = BusinessDataServiceHelper.loadSingle(frontVersion.getLong("id"),
                        "bcm_templateentity", selectStr);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(effectiveDate.getTime() - 1000 * 60 * 60 * 24);
                effectiveDate = cal.getTime();
                frontVersion.set("expiringdate", effectiveDate);
                CommonSqlMsgUtil.modifi(frontVersion);
                waitSave.add(frontVersion);
            }
            // One update call covers the edited template and, when needed, the previous version.
            SaveServiceHelper.update(waitSave.toArray(new DynamicObject[0]));
            // 保存 生效起始期间
            saveStartPeriod(pkId);
            // Drops the cached template data for this id so that later reads see the new dates.
            TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), new Object[] { pkId });
            // A stored version number of 3 is logged as "V3.0", together with the template's
            // number and name.
            BigDecimal versionNumber = (BigDecimal) template.get("versionnumber");
            String version = String.format("V%.1f",versionNumber.floatValue());
            OperationLogUtil.writeOperationLog(getView().getParentView(),ResManager.loadKDString("修改版本信息","TplVersionEditPlugin_10", "fi-bcm-formplugin",new Object[]{}),
                    String.format(ResManager.loadKDString("%1$s %2$s %3$s，版本信息修改成功。","TplVersionEditPlugin_8","fi-bcm-formplugin", new Object[]{}), template.getString("number"),template.getString("name"),version),
                    ConvertUtil.convertObjToLong(template.get("model.id")));
            view.getParentView().showSuccessNotification(ResManager.loadKDString("修改成功。","TplVersionEditPlugin_1","fi-bcm-formplugin", new Object[]{}));
            view.close();

        }else {
            throw new KDBizException(ResManager.loadKDString("当前模板已不存在。","TplVersionEditPlugin_2","fi-bcm-formplugin", new Object[]{}));
        }
    }

    /**
     * Replaces the start-period row for this model and template. Any existing row is deleted
     * first, and a new one is saved only when the form field holds a period, so clearing the field
     * removes the setting. The model id comes from getModelId, which resolves it from the form's
     * own template or group.
     */
    private void saveStartPeriod(long templateId) {
        long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        DeleteServiceHelper.delete("bcm_temp_startperiod", qFilter.toArray());
        if (getModel().getValue(STARTPERIOD) instanceof DynamicObject) {
            DynamicObject periodDyo = (DynamicObject) getModel().getValue(STARTPERIOD);
            DynamicObject entity =BusinessDataServiceHelper.newDynamicObject("bcm_temp_startperiod");
            entity.set("model", modelId);
            entity.set("template", templateId);
            entity.set(STARTPERIOD, periodDyo.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{entity});

        }
    }


    /**
     *
     * @param recordDyo 报表编制记录
     * @param tempStartPeriod  模板中配置的生效起始期间
     * @param date 生效时间
     * @param recordDate 记录时间
     * @param isDefault 无法按起始期间判断时的返回值
     * @return 按生效起始期间判断的结果
     */
    private boolean checkReportRecordForStartPeriod(final DynamicObject recordDyo, final long tempStartPeriod,final Date date ,final Date recordDate, final boolean isDefault) {
        //没有生效起始期间,加载历史记录的信息
        if(tempStartPeriod == 0 || recordDyo == null) {
            return isDefault;
        }
        // A report record is judged against a start period only when the effective date and the
        // record date fall in the same year and month. In every other case, and when either period
        // cannot be found, isDefault is returned.
        LocalDateTime  localDate = TemplateStartPeriodUtil.dateToLocalDateTime(date);
        LocalDateTime  localRecordDate = TemplateStartPeriodUtil.dateToLocalDateTime(recordDate);
        // 年月相同
        if(localDate.getYear() != localRecordDate.getYear() ||
        		localRecordDate.getMonthValue() != localDate.getMonthValue()) {
            return isDefault;
        }
        long modelId = getModelId();
        // Periods for the model are read once and kept in ThreadCache under a key built from the
        // model id, e.g. checkReportRecordForStartPeriod_42, as a map keyed by period id.
        Map<Long, DynamicObject> idDyoMap = (Map<Long, DynamicObject>) ThreadCache.get(String.join("_","checkReportRecordForStartPeriod",modelId+""), () -> {
            return TemplateStartPeriodUtil.getPeriodForMRpt(modelId).stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        });
        DynamicObject periodDyo = idDyoMap.get(tempStartPeriod);
        DynamicObject recordPeriodDyo = idDyoMap.get(recordDyo.getLong("period.id"));
        if (periodDyo == null || recordPeriodDyo == null) {
            return isDefault;
        }
		// The record qualifies when its period is at or after the start period in dseq order, e.g.
		// a start dseq of 5 with a record dseq of 7 gives true, and a record dseq of 4 gives
		// false.
		boolean flag = periodDyo.getInt("dseq") <= recordPeriodDyo.getInt("dseq");
		// In December the period numbered M_M13 has its own rule: if the start period is M_M13,
		// only a record in M_M13 qualifies; otherwise a record in M_M13 always qualifies.
		if (localRecordDate.getMonthValue() == 12) {
			boolean is13Mrpt = "M_M13".equals(periodDyo.getString("number"));
			boolean isR13Mrpt = "M_M13".equals(recordPeriodDyo.getString("number"));
			if (is13Mrpt) {
				flag = isR13Mrpt;
			} else if (isR13Mrpt) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 
	 * @param recordDyo  报表编制记录
	 * @param date      生效时间
	 * @param recordDate 记录时间
	 * @param isAfter            true大，false小
	 * @return
	 */
    private boolean checkReportRecordForStartPeriod(final DynamicObject recordDyo,final Date date, final Date recordDate,
            final boolean isAfter) {
        // Reads the start period from the form and delegates to the five-argument overload; with
        // no record date, no record or no selected period, it returns isAfter unchanged.
        Object sPeriod = getModel().getValue(STARTPERIOD);
        //没有生效起始期间,加载历史记录的信息
        if(recordDate == null || !(sPeriod instanceof DynamicObject) || recordDyo == null) {
            return  isAfter;
        }
        return checkReportRecordForStartPeriod(recordDyo,((DynamicObject) sPeriod).getLong("id"),date,recordDate,isAfter);
    }

    /**
     * Runs the checks in order and stops at the first failure, showing its message and returning
     * false. The checks are: effective date present, start period valid, expiry not before
     * effective, no overlap with neighbouring versions, and agreement with the report records of
     * the previous and current version. Dates are compared as yyyyMMdd text, so the time of day is
     * ignored.
     */
    private boolean validateRetionality(){
        IDataModel model = getModel();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date effectiveDate = (Date) model.getValue("effectivedate");
        if(effectiveDate == null){
            getView().showErrorNotification(ResManager.loadKDString("请输入生效日期。","TplVersionEditPlugin_3","fi-bcm-formplugin", new Object[]{}));
            return false;
        }
        if(!validateStartPeriod()){
            return false;
        }
        Date expiringDate = (Date) model.getValue("expiringdate");
        // An expiring date on the same day as the effective date passes; effective 20240401 with
        // expiry 20240331 fails.
        if (expiringDate != null && format.format(expiringDate).compareTo(format.format(effectiveDate)) < 0) {
            getView().showErrorNotification(ResManager.loadKDString("失效日期必须晚于生效日期。","TplVersionEditPlugin_4","fi-bcm-formplugin",
                    new Object[]{}));
            return false;
        }
        // 检查当前日期是否和 模板组里面的 其他模板 日期出现重叠
        DynamicObject frontVersion = null;
        DynamicObject behindVersion = null;
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        //新增版本/编辑版本
        String style = (String) formShowParameter.getCustomParam("style");
        // In new mode the newest version of the group is the one before the new version, and there
        // is no later one; in edit mode both neighbours come from getVersionPair.
        if("new".equals(style)){
            Long group = (Long) formShowParameter.getCustomParam("group");
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_templateentity",
                    "id, model,versionnumber, group, effectivedate, expiringdate",
                    QFilter.of("group = ?", group).toArray(), "versionnumber desc", 1);
            if(!query.isEmpty()){
                // 新增时，最新版本即为前一版本
                DynamicObject template = query.get(0);
                frontVersion = template;
            }
        }else {
            Long  pkId = (Long) formShowParameter.getCustomParam("pkId");
            DynamicObject tempGroup = QueryServiceHelper.queryOne("bcm_templateentity",
                    "id, group", QFilter.of("id = ?",pkId).toArray());
            if(tempGroup != null){
                Pair<DynamicObject, DynamicObject> versionPair = getVersionPair(tempGroup.getLong("group"), pkId);
                frontVersion = versionPair.p1;
                behindVersion = versionPair.p2;
            }
        }
        // 如果存在后一版本 则失效日期不为空
        if (behindVersion != null && expiringDate == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("已存在后一版本，失效日期不允许为空。","TplVersionEditPlugin_5","fi-bcm-formplugin",
                            new Object[]{}));
            return false;
        }
        Date frontDate = null;
        Date behindDate = null;
        // The lower bound is the previous version's expiry, or its effective date when it has no
        // expiry.
        if (frontVersion != null) {
            // 取前一版本失效日期
            frontDate = frontVersion.getDate("expiringdate");
            if (frontDate == null) {
                // 取前一版本的生效日期
                frontDate = frontVersion.getDate("effectivedate");
            }
        }
        if (behindVersion != null) {
            behindDate = behindVersion.getDate("effectivedate");
        }
        // 确保日期时间不能重叠
        if (frontDate != null && format.format(effectiveDate).compareTo(format.format(frontDate)) <= 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("生效日期必须晚于上一版本的生效/失效日期。","TplVersionEditPlugin_6","fi-bcm-formplugin",
                            new Object[]{}));
            return false;
        }
        // The expiry must be strictly before the next version's effective date; with no expiry
        // this check is skipped.
        if (behindDate != null && expiringDate != null
                && format.format(expiringDate).compareTo(format.format(behindDate)) >= 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("失效日期必须早于后一版本的生效日期。","TplVersionEditPlugin_7","fi-bcm-formplugin",
                            new Object[]{}));
            return false;
        }
        //检查前一版本存在编制记录的情况
        if(frontVersion != null){
            QFilter filter1 = new QFilter("model", "in", frontVersion.getLong("model"));
            QFilter filter2 = new QFilter("template.id", "in", frontVersion.getLong("id"));
            QFilter[] filters = new QFilter[]{filter1 , filter2};
            DynamicObjectCollection reportRecords = queryReportRecords(filters);
            if (reportRecords != null && !reportRecords.isEmpty()) {
                List<DynamicObject> sortReports = getSortReports(reportRecords);
                DynamicObject lastReport = sortReports.get(0);
                String expDate = getReportDate(lastReport);
                Date recordExpDate = null;
                try {
                    // getReportDate returns "0" when it cannot build a date; a ParseException here
                    // leaves the date null, which skips the two checks below.
                    recordExpDate = DateTimeUtils.parseStrDate(expDate);
                } catch (ParseException e) {
                    recordExpDate = null;
                }
                //存在报表   生效日期必须晚于 上一版本
                if(recordExpDate != null && format.format(effectiveDate).compareTo(format.format(recordExpDate)) <= 0
                		&& checkReportRecordForStartPeriod(lastReport, effectiveDate,recordExpDate, true)) {
                    getView().showErrorNotification(String.format(
                            ResManager.loadKDString("生效日期必须晚于上一版本存在报表编制记录的最晚财年期间：%s。","TplVersionEditPlugin_9","fi-bcm-formplugin",
                                    new Object[]{}), expDate));
                    return false;
                }
                // Reached only when the previous check passed, that is, when the start period
                // placed the record before the start; even then, the effective date may not be the
                // first day of its month.
                if (recordExpDate != null && format.format(effectiveDate).compareTo(format.format(recordExpDate)) <= 0) {
                	LocalDateTime effectiveTime = TemplateStartPeriodUtil.dateToLocalDateTime(effectiveDate);
                    if (effectiveTime.getDayOfMonth() == 1) {
                        getView().showErrorNotification(ResManager.loadKDString("生效期间为调整期时，不可选择调整期所在自然月的第一天作为生效日期。","TplVersionEditPlugin_15","fi-bcm-formplugin",new Object[]{}));
                        return false;
                    }
                }
            }
        }
        // Edit mode only: the current version's own report records must lie between its effective
        // and expiring dates.
        if(!"new".equals(style)){
            Long  pkId = (Long) formShowParameter.getCustomParam("pkId");
            // 如果存在报表编制记录
            QFilter filter2 = new QFilter("template.id", "in", pkId);
            QFilter[] filters = new QFilter[]{ filter2};
            DynamicObjectCollection reports = queryReportRecords(filters);
            if (reports != null && !reports.isEmpty()) {
                List<DynamicObject> sortReports = getSortReports(reports);
                DynamicObject lastReport = sortReports.get(0);
                String expDate = getReportDate(lastReport);
                Date recordExpDate = null;
                try {
                    recordExpDate = DateTimeUtils.parseStrDate(expDate);
                } catch (ParseException e) {
                    recordExpDate = null;
                }
                //除了最后一个版本  其他版本收集报表日期+调整期 者不能在失效日期之后
                if(expiringDate != null && recordExpDate != null && format.format(expiringDate).compareTo(format.format(recordExpDate)) < 0){
                    //计算收集日期
                    boolean flag = true;
                    String periodNum = lastReport.getString("period.number");
                    Collection<IDNumberTreeNode> periods = MemberReader
                            .getAllNodeByDimNum(DimTypesEnum.PERIOD.getNumber(), MemberReader.findModelNumberById(getModelId()));
                    // hasAdjPeriod is true when some period member names the record's period as
                    // its relatednumber, or is that period itself and is marked isadjust.
                    boolean hasAdjPeriod = periods.stream().anyMatch(p -> periodNum.equals(p.getProperty("relatednumber"))
                            || (periodNum.equals(p.getNumber()) && (boolean) p.getProperty("isadjust")));
                    LocalDateTime expiringDateTime = TemplateStartPeriodUtil.dateToLocalDateTime(expiringDate);
                    LocalDateTime reportDateTime = TemplateStartPeriodUtil.dateToLocalDateTime(recordExpDate);
                    // With such a period, an expiry in the same year and month as the record is
                    // allowed, e.g. a record dated 2024-12-31 with an expiry of 20241215.
                    if(hasAdjPeriod){
                        flag  = reportDateTime.getYear()  != expiringDateTime.getYear()
                                || reportDateTime.getMonth() != expiringDateTime.getMonth();
                    }
                    //存在下一版本,并且失效日期前是 下一版本的年月,使用下一版本的生效时间进行判断
                    if (flag && behindVersion != null && expiringDate != null && behindDate != null){
                        LocalDateTime  behindDateTime = TemplateStartPeriodUtil.dateToLocalDateTime(behindDate);
                        if(expiringDateTime.getYear() == behindDateTime.getYear() && expiringDateTime.getMonthValue() == behindDateTime.getMonthValue()){
                            flag = checkReportRecordForStartPeriod(lastReport,
                            		TemplateStartPeriodUtil.getTempStartPeriod(behindVersion.getLong("id")),behindDate,recordExpDate, true);
                        }
                    }
                    if(flag){
                        String msg = String.format(
                                ResManager.loadKDString("失效日期应晚于等于当前版本存在报表编制记录的最晚财年期间：%s，当存在调整期时，失效日期才可在最晚日期所在自然月最后一天之前。","TplVersionEditPlugin_11","fi-bcm-formplugin",
                                        new Object[]{}), expDate);
                        getView().showErrorNotification(msg);
                        return false;
                    }
                }
                // 除了第一个版本  其他版本收集报表 日期-调整期 不能早于 生效日期
                int lastIndex = sortReports.size() - 1;
                DynamicObject firstReport = sortReports.get(lastIndex);
                String reportDate = getReportDate(firstReport);
                Date recordEffDate = null;
                try {
                    recordEffDate = DateTimeUtils.parseStrDate(reportDate);
                } catch (ParseException e) {
                    recordExpDate = null;
                }
                //存在报表   生效日期必须早于当前版本最早的报表编制记录
                if(recordEffDate != null && effectiveDate != null && format.format(effectiveDate).compareTo(format.format(recordEffDate)) >= 0
                		&& !checkReportRecordForStartPeriod(firstReport,effectiveDate,recordEffDate, false)) {
                    String msg = String.format(
                            ResManager.loadKDString("生效日期必须早于当前版本存在报表编制记录的最早财年期间最后一天：%s。","TplVersionEditPlugin_12","fi-bcm-formplugin",
                                    new Object[]{}), reportDate);
                    getView().showErrorNotification(msg);
                    return false;
                }
            }
        }
        return  true;
    }

    /**
     * Loads the report records matching filters with their year, period and model fields;
     * getSortReports replaces the database order given here.
     */
    private static DynamicObjectCollection queryReportRecords(QFilter[] filters) {
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
                "id,fyear.number,fyear.name,period.id,period.number,period.expdate,period.expmonth,period.expday, model", filters,
                "fyear.number desc");
        return reports;
    }

    /**
     * Sorts by the year member order, then the period member order, and reverses the whole chain
     * so that index 0 is the latest record. After the reversal, records whose year or period is
     * missing from the sort maps come first, because the nullsLast ordering is reversed too.
     */
    private List<DynamicObject> getSortReports(DynamicObjectCollection reports) {
        long modelId = this.getModelId();
        Map<String, Integer> periodSort = AnalyticsDimMemService.getMemberSort(modelId,
                DimTypesEnum.PERIOD.getNumber(), null);
        Map<String, Integer> yearSort = AnalyticsDimMemService.getMemberSort(modelId, DimTypesEnum.YEAR.getNumber(),
                null);
        List<DynamicObject> sortReports = reports.stream()
                .sorted(yearComparator(yearSort).thenComparing(report ->periodSort.get(((DynamicObject) report).getString("period.number")), Comparator.nullsLast(Integer::compareTo)).reversed())
                .collect(Collectors.toList());
        return sortReports;
    }

    /**
     * Builds the record's date as "year-month-day" text without zero padding, e.g. 2024-3-31. The
     * year is characters 2 to 5 of the year number, e.g. "XX2024" gives 2024, and PeriodUtils then
     * adjusts the year and day from the model and month. A missing year, month or day gives "0",
     * and so does any Throwable, which is logged.
     */
    private static String getReportDate(DynamicObject firstReport)  {
        try {
            String year = firstReport.getString("fyear.number");
            int expmonth = firstReport.getInt("period.expmonth");
            int expday = firstReport.getInt("period.expday");
            if(StringUtil.isEmptyString(year) || expmonth == 0 || expday == 0){
                return "0";
            }
            int yearInt = Integer.parseInt(year.substring(2, 6));
            yearInt = PeriodUtils.getRealYear(firstReport.getLong("model"), yearInt, expmonth);
            expday = PeriodUtils.getRealDay(expmonth, expday, yearInt);
            return yearInt + "-" + expmonth + "-" + expday;
        }catch (Throwable e){
            log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
        }
        return "0";
    }

    /**
     * Orders records by the sort position of their year number; years without a position go last
     * before any reversal.
     */
    private static Comparator<Object> yearComparator(Map<String, Integer> yearSort) {
        return Comparator.comparing(report -> yearSort.get(((DynamicObject) report).getString("fyear.number")), Comparator.nullsLast(Integer::compareTo));
    }

    /**
     * Finds the neighbours of pkId in its group, sorted by version number descending: p1 is the
     * next lower version (previous) and p2 the next higher (later). Versions 3, 2, 1 with pkId at
     * version 2 give p1 = 1 and p2 = 3. If pkId is not in the group, index stays 0 and it is
     * treated as the newest, so p2 is null and p1 is the row at index 1.
     */
    private Pair<DynamicObject, DynamicObject> getVersionPair(long groupId, Long pkId){
        Pair<DynamicObject, DynamicObject> result = Pair.onePair(null, null);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_templateentity",
                "id, model,versionnumber, group, effectivedate, expiringdate", QFilter.of("group = ?", groupId).toArray(), "versionnumber desc");
        int index = 0;
        if(!query.isEmpty()){
            for(int i = 0; i < query.size() ; i++){
                DynamicObject temp = query.get(i);
                if(temp.getLong("id") == pkId){
                    index = i;
                    break;
                }
            }
        }
        // 按版本号降序，前一条为后一版本，后一条为前一版本
        if(index - 1>= 0)
            result = Pair.onePair(result.p1, query.get(index - 1));
        if (index + 1 < query.size())
            result = Pair.onePair(query.get(index + 1), result.p2);
        return result;
    }

    /**
     * Routes clicks on the toolbarap toolbar to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Registers this plugin for F7 opening on the start period field, so that beforeF7Select can
     * filter the list.
     */
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit unfloatmem = this.getControl(STARTPERIOD);
        unfloatmem.addBeforeF7SelectListener(this);
    }

    /**
     * Returns the model of this form's template, taken from the page cache when it is set and
     * otherwise from the group (new mode) or pkId. The id is cached only when a template is found;
     * otherwise 0 is returned and the next call queries again.
     */
    @Override
    public long getModelId() {
        if (this.getPageCache().get(CURRENT_MODEL) != null) {
            return LongUtil.toLong(this.getPageCache().get(CURRENT_MODEL));
        } else {
            QFilter qFilter;
            String style = (String)this.getFormCustomParam("style");
            if ("new".equals(style)) {
                qFilter = new QFilter("group", "=", this.getFormCustomParam("group", 0L));
            } else {
                qFilter = new QFilter("id", "=", this.getFormCustomParam("pkId", 0L));
            }
            DynamicObject object = QueryServiceHelper.queryOne("bcm_templateentity", "model.id",
                    qFilter.toArray());
            long modelId = 0L;
            if (object != null) {
                modelId = object.getLong("model.id");
                this.getPageCache().put(CURRENT_MODEL, Long.toString(modelId));
            }
            return modelId;
        }

    }

    /**
     * Limits the start-period list to candidate periods. With fewer than two candidates it returns
     * a 1 = 0 filter that matches no rows, in line with validateStartPeriod, which rejects a start
     * period when only one candidate exists.
     */
    private QFilter getPeriodQFilter() {
        List<Long> periodIds = getEffectStartPeriodIds();
        if(CollectionUtils.isEmpty(periodIds) || periodIds.size() == 1) {
            return  new QFilter("1","=",0);
        }else {
            return new QFilter("id","in",periodIds);
        }
    }

    /**
     * Collects the ids of the model's periods that isEffectStartPeriod accepts for the form's
     * effective and expiring dates; the expiring date may be null, and no effective date gives an
     * empty list.
     */
    private List<Long> getEffectStartPeriodIds() {
        List<Long> ids = new ArrayList<>(16);
        if(getModel().getValue("effectivedate") == null) {
            return ids;
        }
        LocalDateTime effectDate =TemplateStartPeriodUtil.dateToLocalDateTime((Date) getModel().getValue("effectivedate"));
        LocalDateTime expiringdate = null;
        if(getModel().getValue("expiringdate") != null) {
            expiringdate = TemplateStartPeriodUtil.dateToLocalDateTime((Date) getModel().getValue("expiringdate"));
        }
        List<DynamicObject> objects = TemplateStartPeriodUtil.getPeriodForMRpt(getModelId());
        for(DynamicObject object :objects) {
            if(TemplateStartPeriodUtil.isEffectStartPeriod(effectDate,expiringdate,object)) {
                ids.add(object.getLong("id"));
            }
        }
        return ids;
    }
    /**
     * Checks a selected start period only: it must be among the candidate ids, and there must be
     * more than one candidate. An empty field passes.
     */
    private boolean validateStartPeriod() {
        if(getModel().getValue(STARTPERIOD) instanceof DynamicObject) {
            List<Long> periodIds = getEffectStartPeriodIds();
            if(periodIds.contains(((DynamicObject) getModel().getValue(STARTPERIOD)).getLong("id"))) {
                if(periodIds.size() > 1) {
                    return true;
                }else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("所选生效日期不存在多个期间，生效起始期间设置失败。", "TplVersionEditPlugin_13",
                                    "fi-bcm-formplugin", new Object[]{}));
                }
            }else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("生效起始期间不在所选生效日期内，生效起始期间设置失败。", "TplVersionEditPlugin_14",
                                "fi-bcm-formplugin", new Object[]{}));
            }
            return false;
        }   
        return true;
    }
    /**
     * For the click, getLookupList and showMore operations only, the period list is restricted to
     * the model, the user's permitted period members and the candidate start periods.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit bs = (BasedataEdit) beforeF7SelectEvent.getSource();
        String methodName = PlatUtil.getOpMethod();
        long modelId = this.getModelId();
        Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.PERIOD.getNumber());
        if ("click".equalsIgnoreCase(methodName) || "getLookupList".equalsIgnoreCase(methodName)
                || "showMore".equalsIgnoreCase(methodName)) {
            QFilter filter = new QFilter("model", "=", modelId);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<QFilter>(10);
            qFilters.add(filter);
            qFilters.add(SingleMemberF7Util.getPermissionFilter(
                    DimEntityNumEnum.PERIOD.getEntityNum(), dimId, modelId));
    		qFilters.add(getPeriodQFilter());
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));

        }

    }

    /**
     * When the start period picker closes with data, the returned period is written into the
     * field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(STARTPERIOD.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            DynamicObject result =(DynamicObject) closedCallBackEvent.getReturnData();
            getModel().setValue(STARTPERIOD,result);	
        }
    }
}
