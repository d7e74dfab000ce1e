package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    String excelfiletype;

    private void openBillShowView(String formId, String actionId, String planDeatilId, boolean isSave) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("批量导出方案", "ReportMultiExportPlugin_3", "fi-bcm-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("planDeatilId",planDeatilId);
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        // Work papers send exporttype "1" and reports send "0". isPrint is true only when this
        // instance is a ReportMultiPrintPlugin.
        formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ?"1":"0");
        formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);
        // The save flag is sent as the string "1" or "0", not as a boolean.
        formShowParameter.setCustomParam("isSave", isSave ?"1":"0");
        formShowParameter.setShowTitle(true);
        switch (actionId) {
            case "bar_plansaveas":
            case "bar_plansave":
                // Save edits the cached plan only if it still exists in bcm_batchexportplan; if it
                // does not, the plan is added as new. Save-as always adds.
                if (actionId.equals("bar_plansave")) {
                    Object planId = this.getPageCache().get("planId");
                    boolean flag = QueryServiceHelper.exists("bcm_batchexportplan", planId);
                    if(flag){
                        formShowParameter.setPkId(planId);
                        formShowParameter.setStatus(OperationStatus.EDIT);
                        formShowParameter.setCustomParam("status", OperationStatus.EDIT);
                    }else{
                        formShowParameter.setStatus(OperationStatus.ADDNEW);
                        formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                    }
                } else {
                    //另存为情况，不需要判断方案是否存在，直接新增
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                }
                break;
        }
        this.getView().showForm(formShowParameter);
    }

    private void openListShowView(String formId, String actionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("方案列表", "ReportMultiExportPlugin_4", "fi-bcm-formplugin"));
        formShowParameter.setCustomParam("model",getModelId());
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        // The planId may be null when no plan is cached.
        formShowParameter.setCustomParam("planId", getPageCache().get("planId"));
        formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ?"1":"0");
        formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setShowTitle(true);
        formShowParameter.setAppId(getBizAppId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds a new, unsaved plan detail from the current form. Creator and modifier are both the
     * current user, and both timestamps are now.
     */
    private DynamicObject getBatchExportPlanDetail(){
        IDataModel model = getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        dynamicObject.set("isformula", model.getValue("isformula"));
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("model", model.getValue("model"));
        dynamicObject.set("name", "exampleco");
        dynamicObject.set("status", "A");
        dynamicObject.set("enable", "1");
        dynamicObject.set("startyear", model.getValue("startyear"));
        dynamicObject.set("startperiod", model.getValue("startperiod"));
        dynamicObject.set("endyear", model.getValue("endyear"));
        dynamicObject.set("endperiod", model.getValue("endperiod"));
        dynamicObject.set("scenario", model.getValue("scenario"));
        dynamicObject.set("cslscheme", model.getValue("cslscheme"));
        dynamicObject.set("currency", model.getValue("currency"));
        dynamicObject.set("reportdata", model.getValue("reportdata"));
        dynamicObject.set("box_all", model.getValue("box_all"));
        dynamicObject.set("box_unweave", model.getValue("box_unweave"));
        dynamicObject.set("box_weaving", model.getValue("box_weaving"));
        dynamicObject.set("box_complete", model.getValue("box_complete"));
        dynamicObject.set("box_commit", model.getValue("box_commit"));
        dynamicObject.set("box_back", model.getValue("box_back"));
        dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
        dynamicObject.set("dataunit", model.getValue("dataunit"));
        dynamicObject.set("scale", model.getValue("scale"));
        dynamicObject.set("stylesource", model.getValue("stylesource"));
        dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));
        dynamicObject.set("language", model.getValue("language"));
        // This value comes from isDealScale(), not from a form field.
        dynamicObject.set("isdealscale", isDealScale());
        dynamicObject.set("pack_download", model.getValue("pack_download"));
        // Sheet and file names come from the page cache keys sheetclick and fileclick, not from
        // the model.
        dynamicObject.set("sheetname", getPageCache().get("sheetclick"));
        dynamicObject.set("filename",getPageCache().get("fileclick"));
        // 表页 表 明细表 信息
        DynamicObjectCollection reportEntry = model.getEntryEntity("reportentry");
        // 组织信息
        DynamicObjectCollection orgEntry = model.getEntryEntity("orgentry");
        buildEntry(dynamicObject,reportEntry,"reportentry","report_number");
        buildEntry(dynamicObject,orgEntry,"orgentry","org_number");
        // 水印处理
        if(model.getProperty("watermark") != null){
            dynamicObject.set("watermark", model.getValue("watermark"));
        }else{
            String planDetailId = getPageCache().get("planDetailId");
            if(StringUtils.isNotEmpty(planDetailId)){
                DynamicObject obj = QueryServiceHelper.queryOne("bcm_batchexportplandetail", "watermark", new QFilter("id", "=", LongUtil.toLong(planDetailId)).toArray());
                if(obj != null){
                    dynamicObject.set("watermark",obj.getString("watermark"));
                }
            }
        }
        dynamicObject.set("scheme", model.getValue("schemename"));//扩展方案
        dynamicObject.set("entityflowstatus", model.getValue("entityflowstatus"));
        //保存导出的目标路径。
        dynamicObject.set("fileaddress", model.getValue("fileaddress"));
        //创建配置文件INI
        dynamicObject.set("createinifile",model.getValue("createinifile"));
        //合并配置文件
        dynamicObject.set("mergeinifile",model.getValue("mergeinifile"));
        return dynamicObject;
    }

    /**
     * Only the listed fields are copied into new rows of the target entry. Appending a row whose
     * seq is already present is not checked. An empty source adds nothing and leaves the target as
     * it is.
     */
    private void buildEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName, String entryNumber) {
        if (!entryEntity.isEmpty()) {
            DynamicObjectCollection reportEntryNews = dynamicObject.getDynamicObjectCollection(entryName);
            for (DynamicObject obj : entryEntity) {
                DynamicObject entryObj = new DynamicObject(reportEntryNews.getDynamicObjectType());
                entryObj.set(entryNumber, obj.get(entryNumber));
                entryObj.set("seq", obj.get("seq"));
                if ("orgentry".equals(entryName)) {
                    entryObj.set("membrange", obj.get("membrange"));
                    entryObj.set("definedprop_number", obj.get("definedprop_number"));
                } else if ("reportentry".equals(entryName)) {
                    entryObj.set("definednumber", obj.get("definednumber"));
                    entryObj.set("definedname", obj.get("definedname"));
                    // The form fields filterdimdata and filtercommdimdata are stored under the
                    // names filterdim and filtercommdim.
                    entryObj.set("filterdim", obj.get("filterdimdata"));
                    entryObj.set("filtercommdim", obj.get("filtercommdimdata"));
                }
                reportEntryNews.add(entryObj);
            }
        }
    }

    /**
     * Persists a new detail and returns the saved object.
     */
    private DynamicObject savePlan() {
        DynamicObject obj = getBatchExportPlanDetail();
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Overwrites an existing detail from the form. Creator, create time, model, name, status and
     * enable are left as stored.
     */
    private void updatePlan(String planDetailId) {
        IDataModel model = getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId,"bcm_batchexportplandetail");
        dynamicObject.set("isformula", model.getValue("isformula"));
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("startyear", model.getValue("startyear"));
        dynamicObject.set("startperiod", model.getValue("startperiod"));
        dynamicObject.set("endyear", model.getValue("endyear"));
        dynamicObject.set("endperiod", model.getValue("endperiod"));
        dynamicObject.set("cslscheme", model.getValue("cslscheme"));
        dynamicObject.set("scenario", model.getValue("scenario"));
        dynamicObject.set("currency", model.getValue("currency"));
        dynamicObject.set("reportdata", model.getValue("reportdata"));
        dynamicObject.set("box_all", model.getValue("box_all"));
        dynamicObject.set("box_unweave", model.getValue("box_unweave"));
        dynamicObject.set("box_weaving", model.getValue("box_weaving"));
        dynamicObject.set("box_complete", model.getValue("box_complete"));
        dynamicObject.set("box_commit", model.getValue("box_commit"));
        dynamicObject.set("box_back", model.getValue("box_back"));
        dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
        dynamicObject.set("filetype", model.getValue("filetype"));
        dynamicObject.set("dataunit", model.getValue("dataunit"));
        dynamicObject.set("scale", model.getValue("scale"));
        dynamicObject.set("isdealscale",isDealScale());
        dynamicObject.set("stylesource", model.getValue("stylesource"));
        dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));
        dynamicObject.set("language", model.getValue("language"));
        dynamicObject.set("pack_download", model.getValue("pack_download"));
        // 水印更新
        if(model.getProperty("watermark") != null){
            dynamicObject.set("watermark", model.getValue("watermark"));
        }
        dynamicObject.set("scheme", model.getValue("schemename"));//扩展方案
        dynamicObject.set("entityflowstatus", model.getValue("entityflowstatus"));
        //保存导出的目标路径。
        dynamicObject.set("fileaddress", model.getValue("fileaddress"));
        //创建配置文件INI
        dynamicObject.set("createinifile",model.getValue("createinifile"));
        //合并配置文件
        dynamicObject.set("mergeinifile",model.getValue("mergeinifile"));
        dynamicObject.set("sheetname", getPageCache().get("sheetclick"));//表页- 模版批量导出、打印 表页扩展属性支持
        dynamicObject.set("filename", getPageCache().get("fileclick"));//表 -模版批量导出、打印表扩展属性支持

        DynamicObjectCollection reportEntry = model.getEntryEntity("reportentry");
        DynamicObjectCollection orgEntry = model.getEntryEntity("orgentry");
        QFilter filters = new QFilter("id", "=", LongUtil.toLong(planDetailId));
        // 删除旧的私有分录数据, 新的下面会覆盖
        List<Object> entryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "reportentry.id", new QFilter[]{filters}).stream()
                .map(id -> id.get("reportentry.id")).collect(Collectors.toList());
        // With no stored rows there is nothing to delete, so the delete call is skipped.
        if (!entryIds.isEmpty()) {
            DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("reportentry").getDynamicObjectType(), entryIds.toArray());
        }
        buildEntry(dynamicObject, reportEntry, "reportentry", "report_number");

        // Organization rows are replaced the same way as report rows.
        List<Object> orgEntryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "orgentry.id", new QFilter[]{filters}).stream()
                .map(id -> id.get("orgentry.id")).collect(Collectors.toList());
        if (!orgEntryIds.isEmpty()) {
            DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("orgentry").getDynamicObjectType(), orgEntryIds.toArray());
        }
        buildEntry(dynamicObject,orgEntry,"orgentry","org_number");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The default blank row is cancelled. A picker opens instead, and its close callback,
        // keyed by the action id, supplies the rows.
        if (args.getSource() instanceof NewEntry) {
            args.setCancel(true);
            if("reportnewentry".equals(operateKey)){
                // For work papers, reports are picked from bcm_templateentity in a multi-select F7
                // instead of the template tree.
                if(isFromWorkPaper()){
                    showMultiF7("bcm_templateentity", "reportnewentry");
                }else{
                    showSelectReportView();
                }
            }else if("orgnewentry".equals(operateKey)){
                showSelectOrgView();
            }
        } else if (args.getSource() instanceof DeleteEntry) {
            // Selected report rows give up their template ids from the cached list so the pickers
            // stop treating them as chosen. This runs before the delete, so the rows are still in
            // the model at the selected indexes.
            List<Object> templateIdList = (List<Object>) SerializationUtils.fromJsonString(getPageCache().get("templateIdList"), List.class);
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("reportentry");
            int[] selectIndexs = entryGrid.getSelectRows();
            int len = selectIndexs.length;
            for (int i = 0; i < len; i++) {
                DynamicObject dobj = (DynamicObject) this.getModel().getEntryEntity("reportentry").get(selectIndexs[i]);
                // The id is boxed with Long.valueOf so that remove(Object) runs and drops the
                // matching value; a primitive argument would pick remove(int) and drop an element
                // by position instead.
                templateIdList.remove(Long.valueOf(dobj.getLong("report_number_id")));
            }
            getPageCache().put("templateIdList", SerializationUtils.toJsonString(templateIdList));
        }
    }

    private void showSelectOrgView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_tem");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        formShowParameter.setCustomParam("sign", "Entity");
        formShowParameter.setCustomParam("isUpDownBtn", true);
        List<Map<String, String>> orgList = getOrgList();
        // The picker always gets a JSON list, even when empty, and never null.
        if(orgList!=null){
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(orgList));
        }else{
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(new ArrayList<>(10)));
        }
        Object cslscheme = getModel().getValue("cslscheme");
        // The consolidation scheme is sent as its id, and only when one is set.
        if(cslscheme !=null){
            formShowParameter.setCustomParam("cslscheme", ((DynamicObject)cslscheme).getLong("id"));
        }
        // The custom-property column is shown only for export file type "3".
        if (isJQ()) {
            formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
        }
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void showSelectReportView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempatetreef7");// 表页
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        if (isJQ()) {
            formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
        }
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "reportnewentry");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 导出文件类型是否为 "3"，取值出错时返回 false
     */
    public boolean isJQ() {
        // A missing field or a non-string value makes this return false instead of throwing.
        try {
            String excelfiletype =(String) getModel().getValue("excelfiletype");
            return "3".equals(excelfiletype);
        } catch (Exception e) {
            log.error("isSBJQ" + e);
            return false;
        }
    }

    private List<Map<String, String>> getOrgList() {
        try {
            // 收集分录中已选的成员
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("orgentry");
            // An empty entry returns null; showSelectOrgView then sends an empty JSON list
            // instead.
            if(entryEntity.isEmpty()){
                return null;
            }
            List<Map<String, String>> maps = new ArrayList<>(entryEntity.size());
            // The first row decides the mode for the whole entry. If it has an org member, every
            // row is read as an org member; otherwise every row is read as a defined property,
            // with pid taken from that property.
            if (entryEntity.get(0).get("org_number") != null) {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong("org_number_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put("number",object.getString("org_number.number"));
                    m.put("name", object.getString("org_number.name"));
                    maps.add(m);
                }
            } else {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong("definedprop_number_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put("number",object.getString("number"));
                    m.put("name", object.getString("name"));
                    m.put("pid", object.getDynamicObject("definedprop_number").getString("propertyid.id"));
                    maps.add(m);
                }
            }
            return maps;
        } catch (Exception e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            return null;
        }
    }


}
