package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * description: 多维报表批量导出
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    /**
     * Opens the multi-select F7 list for `entityForm`, pre-checking rows already in the matching
     * entry. Its close callback arrives in closedCallBack under `closeCallbackkey`.
     */
    private void showMultiF7(String entityForm, String closeCallbackkey) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(entityForm);
        ListFilterParameter listFilter = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("model", "=", getModelId()));
        List<Long> ids = new ArrayList<>(16);
        DynamicObjectCollection entryEntity;
        String key = "";
        //如果是组织，需要过滤掉系统组织
        if ("bcm_entitymembertree".equals(entityForm)){
            // Organisation picks leave out system members and exchange-rate members, and keep only
            // members whose storage type is STORAGE.
            filters.add(new QFilter("IsSysMember", "!=", 1));
            filters.add(new QFilter("IsExchangeRate", "!=", "1"));
            filters.add(new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.index));
            entryEntity = this.getModel().getEntryEntity("orgentry");
            key = "org_number_id";
        } else {
            if (isFromWorkPaper()){
                // From a work paper only MSN templates are listed; otherwise only the common
                // template types are.
                filters.add(new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType()+""));
            } else {
                filters.add(new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
            }
            entryEntity = this.getModel().getEntryEntity("reportentry");
            key = "report_number_id";

            if (isFromWorkPaper()){
                param.setCustomParam("fromworkpaper", true);
            }
        }
        // Collects the ids already in the entry, so the list opens with those rows selected.
        for (DynamicObject object : entryEntity) {
            ids.add(object.getLong(key));
        }
        param.setSelectedRows(ids.toArray());
        // 非管理态，需要使用权限过滤
        boolean modelManager = MemberPermHelper.isModelManager(this.getModelId());
        // Model managers see every member. Other users lose the ids listed under key "1" in the
        // permission map. An empty list adds no filter, since "not in" with no values is skipped.
        if (!modelManager) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityForm, String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds)) {
                filters.add(new QFilter("id", "not in", noPermIds));
            }
        }
        listFilter.setQFilters(filters);
        param.setListFilterParameter(listFilter);
        param.setShowApproved(true);
        param.setShowUsed(true);
        param.setLookUp(true);
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        param.setShowTitle(false);
        param.setMultiSelect(true);
        param.setCaption(ResManager.loadKDString("", "ReportMultiExportPlugin_5", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setCloseCallBack(new CloseCallBack(this, closeCallbackkey));
        this.getView().showForm(param);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionKey = e.getActionId();
        //根据不同的key值及控件更新动态对象
        if ("reportnewentry".equals(actionKey)) {
            this.fillBackReportEntrys(e);
        } else if ("orgnewentry".equals(actionKey)) {
            this.setEntryGrid(e, "orgentry", "org_number", "bcm_entitymembertree", "number,name,isleaf,currency.number");
        } else if ("selectmember".equals(actionKey)){
            this.fillBackOrgEntrys(e);
        } else if ("sheetclick".equals(actionKey)) {
            this.setClickLable(e, "sheetclick", "sheetrule");
        } else if ("fileclick".equals(actionKey)) {
            this.setClickLable(e, "fileclick", "filerule");
        } else if ("iniclick".equals(actionKey)) {
            this.setClickLable(e, "iniclick", "inirule");
        }else if ("bar_plansave".equals(actionKey) || "bar_plansaveas".equals(actionKey)) {
            closeCallback_SavePlan(e, actionKey);
        } else if ("bar_planlist".equals(actionKey)) {
            Map<String,Object> returnData = (Map)e.getReturnData();
            if (returnData != null) {
                Object planDetailId = returnData.get("planDetailId");
                Object planId = returnData.get("planId");
                this.getPageCache().put("planId", String.valueOf(planId));
                if (planId != null) {
                    // The file-name rule is keyed by the plan detail id, not by the plan id.
                    DynamicObject planFileNameDy = QueryServiceHelper.queryOne("bcm_exportfilenamerule", "id", new QFilter[]{new QFilter("plan", "=", planDetailId)});
                    if (planFileNameDy != null) {
                        this.getPageCache().put("ruleId", planFileNameDy.getString("id"));
                    }
                }

                // Loading the plan inside beginInit/endInit keeps field-change events from firing
                // for each value. updateView then pushes the loaded values to the client.
                this.getModel().beginInit();
                this.initData(String.valueOf(planDetailId));
                this.getModel().endInit();
                this.getView().updateView();
            }
        } else if ("taskcloseback".equals(actionKey)) {
            this.taskCompleteCallback(e);
        } else if ("filterdim".equals(actionKey)){
            Object returnData = e.getReturnData();
            if(returnData == null){
                return;
            }
            // The return data must be the text of a JSON array of {name, members:[{name}]}
            // objects. Other JSON fails this cast.
            JSONArray dims = (JSONArray) JSONObject.parse(String.valueOf(returnData));
            StringBuilder sb = new StringBuilder();
            if (dims != null){
               for (Object dim : dims) {
                   JSONObject dimObj = (JSONObject) dim;
                   sb.append(dimObj.getString("name"));
                   sb.append(":");
                   JSONArray membs = dimObj.getJSONArray("members");
                    if (membs != null) {
                        for (Object memb : membs) {
                            JSONObject membObj = (JSONObject) memb;
                            sb.append(membObj.getString("name"));
                            sb.append(",");
                        }
                    }
                   // Turns the trailing separator into ';'. For example, Entity with members A and
                   // B gives "Entity:A,B;". A dimension with no members gives "Entity;".
                   sb.setCharAt(sb.length()-1,';');
               }
            }
            int[] selectIndexs = ((EntryGrid)this.getView().getControl("reportentry")).getSelectRows();
            // Only the first selected row of reportentry is written, so a row must be selected
            // when this dialog closes.
            this.getModel().setValue("filterdim",sb.toString(),selectIndexs[0]);
            this.getModel().setValue("filterdimdata",JSONObject.toJSONString(dims),selectIndexs[0]);
        } else if ("filtercommdim".equals(actionKey)){
            Object returnData = e.getReturnData();
            if(returnData == null){
                return;
            }
            JSONArray dims = (JSONArray) JSONObject.parse(String.valueOf(returnData));
            StringBuilder sb = new StringBuilder();
            if (dims != null){
               for (Object dim : dims) {
                   JSONObject dimObj = (JSONObject) dim;
                   sb.append(dimObj.getString("name"));
                   sb.append(":");
                   JSONArray membs = dimObj.getJSONArray("members");
                    if (membs != null) {
                        for (Object memb : membs) {
                            JSONObject membObj = (JSONObject) memb;
                            sb.append(membObj.getString("name"));
                            sb.append(",");
                        }
                    }
                   sb.setCharAt(sb.length()-1,';');
               }
            }
            int[] selectIndexs = ((EntryGrid)this.getView().getControl("reportentry")).getSelectRows();
            this.getModel().setValue("filtercommdim",sb.toString(),selectIndexs[0]);
            this.getModel().setValue("filtercommdimdata",JSONObject.toJSONString(dims),selectIndexs[0]);
        }
    }

    /**
     * Saves the current settings either into the cached plan detail or into a new one. It then
     * copies the file-name rule onto that detail and links the plan to it.
     */
    public void closeCallback_SavePlan(ClosedCallBackEvent e, String actionKey) {
        boolean isSaveOtherNew = "bar_plansaveas".equals(actionKey);
        String planDetailId = this.getPageCache().get("planDetailId");
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        if (returnData == null) {
            return;
        }
        String planId = String.valueOf(returnData.get("planId"));
        if (planId != null) {
            this.getPageCache().put("planId", planId);
        }

        // A plain save overwrites the cached detail. Save-as, or having no cached detail, creates
        // a new detail id.
        if (!isSaveOtherNew && planDetailId != null) {
            this.updatePlan(planDetailId);
        } else {
            planDetailId = this.getNewPlanDetailId(isSaveOtherNew);
        }
        String ruleId = this.getPageCache().get("ruleId");
        if (ruleId != null) {
            DynamicObject ruleDy = null;
            // The stored rule is loaded only when no serialized rule is cached. A cached rule_dy
            // takes precedence over the database copy.
            if (QueryServiceHelper.exists("bcm_exportfilenamerule", ruleId) && (this.getPageCache().get("rule_dy") == null)) {
                ruleDy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
            }
            if (ruleDy == null && this.getPageCache().get("rule_dy") != null) {
                String dyCacheStr = this.getPageCache().get("rule_dy");
                ruleDy = (DynamicObject)ObjectSerialUtil.deSerializedToDynaObj("bcm_exportfilenamerule", dyCacheStr);
            }
            if (ruleDy != null) {
                // The rule is cloned so the saved record is a separate copy bound to this plan
                // detail.
                ruleDy = this.cloneRule(ruleDy);
                Throwable e1 = null;
                // Deleting the detail's old rules and saving the new one run in one transaction.
                // Any failure rolls both back and surfaces as a generic save-failed message.
                TXHandle tx = TX.required();
                try {
                    try {
                        QFilter filter = new QFilter("plan", "=", Long.parseLong(planDetailId));
                        DeleteServiceHelper.delete("bcm_exportfilenamerule", filter.toArray());
                        ruleDy.set("plan", planDetailId);
                        SaveServiceHelper.save(new DynamicObject[]{ruleDy});
                        // Clearing ruleId means a later save takes the setLabelName path unless a
                        // rule is chosen again.
                        this.getPageCache().remove("ruleId");
                    } catch (Exception exp) {
                        tx.markRollback();
                        log.error(exp);
                        throw new KDBizException(ResManager.loadKDString("保存失败，请退出重试。", "ReportMultiExportPlugin_57", "fi-bcm-formplugin", new Object[0]));
                    }
                } catch (Throwable e2) {
                    e1 = e2;
                    throw e2;
                } finally {
                    // The transaction is closed on every path. If closing fails after an earlier
                    // error, the close error is attached as suppressed, so the original error
                    // still propagates.
                    if (tx != null) {
                        if (e1 != null) {
                            try {
                                tx.close();
                            } catch (Throwable e2) {
                                e1.addSuppressed(e2);
                            }
                        } else {
                            tx.close();
                        }
                    }
                }
            }
        } else {
            this.setLabelName(String.valueOf(this.getModel().getValue("excelfiletype")));
        }
        DynamicObject planDy = BusinessDataServiceHelper.loadSingle(returnData.get("planId"), "bcm_batchexportplan");
        planDy.set("plan", planDetailId);
        SaveServiceHelper.save(new DynamicObject[]{planDy});
        DynamicObject planDetailDy = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        if (planDetailDy != null) {
            planDetailDy.set("name", planDy.getString("name"));
            SaveServiceHelper.update(planDetailDy);
        }
        // If the detail record is not found, the current-plan field is set to empty.
        this.getModel().setValue("currentplan", planDetailDy == null ? "" : planDetailDy.getString("name"));
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportMultiExportPlugin_6", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Handles the end of the background export. It logs success or failure and then downloads or
     * previews each produced file.
     */
    @SuppressWarnings("unchecked")
    public void taskCompleteCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() == null) {
            return;
        }
        Object v = e.getReturnData();
        Map<String, Object> result = (Map<String, Object>) v;
        // This logs every callback result at error level.
        log.error("taskCompleteCallback" + result.toString());
        if (result.containsKey("taskinfo")) {
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isNotEmpty(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                //过滤任务结果多次返回 任务结束且未记录过的结果
                if (taskInfo.isTaskEnd() && this.getPageCache().get(taskInfo.getId()) == null) {
                    String data = taskInfo.getData();
                    JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                    JSONArray urls = dataObj.getJSONArray("data");//真正的内容
                    String message = (String) dataObj.get("message");
                    this.getPageCache().put(taskInfo.getId(), "1");//缓存任务id
                    if (StringUtils.isNotEmpty(message)) {
                        // 报表导出日志记录
                        if (isFromWorkPaper()){
                            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT_FROM_WORKPAPER.getMultiLangEnumBridge(),
                                            OpItemEnum.EXPORT_FROM_WORKPAPER.getCode()),
                                    new OPDescMultiLangEnumBridge("工作底稿批量导出失败", "ReportListPlugin_178", "fi-bcm-formplugin", new String[0]));
                        } else {
                            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(),
                                    OpItemEnum.EXPORT.getCode()),
                                    new OPDescMultiLangEnumBridge("导出失败", "ReportListPlugin_176", "fi-bcm-formplugin", new String[0]));
                        }
                        this.getView().showTipNotification(message);
                    } else {
                        if (isFromWorkPaper()){
                            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT_FROM_WORKPAPER.getMultiLangEnumBridge(),
                                            OpItemEnum.EXPORT_FROM_WORKPAPER.getCode()),
                                    new OPDescMultiLangEnumBridge("工作底稿批量导出成功", "ReportListPlugin_177", "fi-bcm-formplugin", new String[0]));
                        } else {
                            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(),
                                    OpItemEnum.EXPORT.getCode()),
                                    new OPDescMultiLangEnumBridge("导出成功", "ReportListPlugin_175", "fi-bcm-formplugin", new String[0]));
                        }
                    }
                    // 下载文件
                    if (urls != null && !urls.isEmpty()) {
                        for (Object o : urls.toArray()) {
                            // ispreview is read only if this form's entity defines it, so forms
                            // without the field always download.
                            if (this.getModel().getDataEntityType().getProperties().containsKey("ispreview") && (Boolean) this.getModel().getValue("ispreview")) {
                                this.previewPDF(o);
                            } else {
                                try {
                                    // The download is attributed to the report search form when
                                    // that is the parent view, and to the report list form
                                    // otherwise. A failure while resolving the parent is only
                                    // logged, and that URL is not downloaded.
                                    if ("bcm_report_search".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
                                        this.downloadFile(o.toString(), "bcm_report_search", "47150e89000000ac");
                                    } else {
                                        this.downloadFile(o.toString(), "bcm_report_list", "47150e89000000ac");
                                    }
                                } catch (Exception exp) {
                                    log.error("this.getView().getParentView().getFormShowParameter().getFormId() error");
                                }
                            }
                        }
                        // noEffOrgs lists organisations skipped during the export. It is checked
                        // only when at least one file was produced.
                        String orgs = (String) dataObj.get("noEffOrgs");
                        if (StringUtils.isNotEmpty(orgs)) {
                            String detail = IsRpaSchemeUtil.getMessageDetail(orgs);
                            this.getView().showMessage(ResManager.loadKDString("执行完毕。部分组织未分配集成方案或未在集成方案维度组合映射中维护，导致未导出。", "ReportMultiExportPlugin_38", "fi-bcm-formplugin", new Object[0]), detail, MessageTypes.Default);
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("无可导出的内容。", "ReportMultiExportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    }
                    // Returning here skips the fallback tip below. That tip is shown when there is
                    // no task info, when the task has not ended, or when this result was already
                    // handled.
                    return;
                }
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("执行完毕，环境异常无法自动下载文件，请在批量导出-下载列表界面选择对应文件手动下载。", "ReportMultiExportPlugin_54", "fi-bcm-formplugin", new Object[0]));
    }

    private void previewPDF(Object o) {
        RequestContext rc = RequestContext.getOrCreate();
        // Appending a random UUID to the form id gives each preview its own file name.
        String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId() + UUID.randomUUID().toString(), "preview");
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // `o` is a key into the temp file cache. Its stream is uploaded as a .pdf attachment and
        // shown through the attachment preview URL.
        InputStream inputStream = cache.getInputStream(o.toString());
        String pdfURL = service.upload(new FileItem("preview", path + ".pdf", inputStream));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_printpreview");
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        showParameter.setShowTitle(false);
        showParameter.getCustomParams().put("src", UrlService.getAttachmentPreviewUrl(pdfURL));
        this.getView().showForm(showParameter);
    }



}
