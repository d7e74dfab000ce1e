package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.task.batchOperationTask.SaveOperationTask;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

/**
 * Form plugin behind saving report adjustment drafts. It builds the header and data rows from the
 * sheet, persists them, resolves the source/linkage pair and refreshes the view.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
    implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
    * 点击保存按钮后的处理逻辑。
    */
    public void actionSave(String spreadJson) {
        String oldStatus = getAdjustModel().getStatus();
        IPageCache pageCache = this.getPageCache();
        //维度、分录数据设置
        AdjustModel model = getAdjustModel();
        boolean isNewAdd = Boolean.FALSE;

        Long adjustid = null;
        // An id of 0 means the adjustment was never saved. A new global id is issued, and no save
        // log is written for this first save.
        if (model.getId() != 0) {
		    adjustid = model.getId();
        } else {
            adjustid = GlobalIdUtil.genGlobalLongId();
            isNewAdd = Boolean.TRUE;
        }
        model.setId(adjustid);
        // Template row holding the common dimension members; it is passed to the data-row builders
        // below.
        DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        model.setModelId(((DynamicObject) getModel().getValue("model")).getLong("id"));
        datetmp.set("model", model.getModelId());
        datetmp.set("adjust", adjustid);
        String opentype = (String)this.getFormCustomParam("opentype");
        AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
        for (CommDimensionEntry commDimension : model.getCommDimensionEntries()) {
            // A missing member stops the save at once. If the entity is empty and the sheet was
            // not opened as RPT, the message asks for the consolidation node; otherwise it names
            // the dimension.
            if (commDimension.getMember() == null) {
                if (this.getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点",
                        "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
                } else {
                    getErrorCatcher().collectMsg(-1, String.format(
                        ResManager.loadKDString("请选择%s成员", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin",
                            new Object[0]),
                        commDimension.getDimension().getName()));
                }
                getErrorCatcher().throwError();
                return;
            }
            if (commDimension.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                model.setYearId(commDimension.getMember().getId());
                datetmp.set("year", model.getYearId());
            } else if (commDimension.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                model.setPeriodId(commDimension.getMember().getId());
                datetmp.set("period", model.getPeriodId());
            } else if (commDimension.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
                model.setScenarioId(commDimension.getMember().getId());
                datetmp.set("scenario", model.getScenarioId());
            } else if (commDimension.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                model.setAudittrail(commDimension.getMember().getId());
                datetmp.set("audittrail", model.getAudittrail());
            } else if(commDimension.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())){
                // Process keeps the member number on the model but the member id on the data row.
                model.setProcess(commDimension.getMember().getNumber());
                datetmp.set("process", commDimension.getMember().getId());
            } else if(commDimension.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                datetmp.set(commDimension.getDimension().getNumber().toLowerCase(Locale.ENGLISH),commDimension.getMember().getId());
            } else if(commDimension.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")){
                String field = getFiledNameByNumber(model.getModelId(),commDimension.getDimension().getNumber());
                datetmp.set(field,commDimension.getMember().getId());
            } else {
                // The field name is the lower-cased dimension number. Locale.ENGLISH keeps that
                // casing independent of the server locale.
                datetmp.set(commDimension.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
                    commDimension.getMember().getId());
            }
        }

        model.setNumber(getModel().getValue("number").toString());
        model.setName(getModel().getValue("name").toString());
        model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
        model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
        model.setInputMode(getModel().getValue("inputmode").toString());
        model.setDescription(getModel().getValue("description").toString());
        RptAdjustStatusEnum saveStatus = RptAdjustStatusEnum.getStatusByNumber(pageCache.get("saveStatus"));
        model.setStatus(saveStatus.status());
        // Committing leaves the modifier and modify time unchanged.
        if (!RptAdjustStatusEnum.COMMIT.status().equals(saveStatus.status())) {
            model.setModifierId(getUserId());
            model.setModifyTime(getCurrentSysTime());
        }

        //保存时状态初始化
        model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        model.setIsContinuous("");
        // With no link-create type set, AUTOCREATEADJUST is used.
        String linkcreatetype = null == this.getValue("linkcreatetype") ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : this.getValue("linkcreatetype").toString();
        model.setLinkCreateType(linkcreatetype);
        model.setBussnesstype(getModel().getValue("bussnesstype").toString());
        model.setUpdatecycle(getModel().getValue("updatecycle").toString());

        model.setEntrySource((String) getModel().getValue("entrysource"));
        List<DynamicObject> datalist = null;
        // 多币种保存
        if (!isMultiCurrencySave()) {
            datalist = getData2Save(datetmp);
        } else {
            List<DimMember> multipleCurrency = getMultipleCurrency(false);
            Map<String, Integer> muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
            datalist = getMultiCurrencyDataList(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        }

        // On a link page the stored sheet data and spread JSON are left as they are.
        if (!isLinkPage()) {
            // 单币种且未配置不保留SpreadJson时保存SpreadJson；多币种不保存SpreadJson
            if (!isMultiCurrencySave()
                && !ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "isNoKeepAdjustSpreadJson")) {
                model.setData(getSpreadModelSerial());
                model.setSpreadJson(spreadJson);
            } else {
                model.setData(null);
                model.setSpreadJson(null);
            }
        }
        // 先重置id
        model.getSpreadDimensionEntries().forEach(entry -> entry.setId(0));
        model.getCommDimensionEntries().forEach(entry -> entry.setId(0));
        DynamicObject t = model.genDynamicObject();
        t.set("id", adjustid);
        // 先查出数据库的数据
        DynamicObject adjust = null;
        // The stored header is read before saving so fields this form does not edit (extend,
        // entrysource, share rows, source type) can be copied onto t. It stays null for a new
        // adjustment.
        try {
           adjust = BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust");
        } catch (Exception e) {

        }
        // 有错误信息时中止保存
        if (getErrorCatcher().needThrow()) {
            getAdjustModel().setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
            this.cacheAdjustModel(this.getAdjustModel());
            this.setVisible();
            this.afterCollectError();
            return;
        }
        // Any failure rolls back the whole save. Business messages are kept as they are; other
        // exceptions are rethrown with their full text.
        try (TXHandle tx = TX.required()) {
            try {
                dealCheckRecordEntryList(model);
                long linkagelinksourceId = 0;
                if (adjust != null) {
                    linkagelinksourceId = adjust.getLong("linkagelinksource");
                    t.set("extend",adjust.get("extend"));
                    t.set("extendfrom",adjust.get("extendfrom"));
                    t.set("entrysource",adjust.get("entrysource"));
                    t.set("allshareorg",adjust.get("allshareorg"));
                    t.set("sourcetype", SaveOperationTask.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))? adjust.get("sourcetype") : ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
                    DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
                    // Share rows are copied by id so the re-saved header keeps them.
                    shareEntry.forEach(shareRow -> {
                        DynamicObject addNew = newEntry.addNew();
                        addNew.set("shareorg", shareRow.get("shareorg.id"));
                        addNew.set("shareadjust", shareRow.get("shareadjust.id"));
                    });
                }
                t.set("templatecatalog", getModel().getValue("templatecatalog_id"));
                // A link page always saves as LINK. Otherwise a missing source type falls back to
                // manual.
                t.set("sourcetype", isLinkPage() ? ElimRptAdjSourceTypeEnum.LINK.getValue() : t.get("sourcetype") == null ? ElimRptAdjSourceTypeEnum.MANUAL.getValue() : t.get("sourcetype"));
                doCommonSave(t, datalist, saveStatus);
               
                // Only the first map entry is read: its key is the source adjustment id and its
                // value the linkage adjustment id. A linkage id of 0 means no linkage adjustment
                // exists.
                Map<Long, Long> sourceId2LinkageIdMap = LinkageMappingService.newObject(t, EntrySourceEnum.MANUALLINKAGECREATE).resetHistoryLinkageAdjustData();
                long newSourceid = sourceId2LinkageIdMap.keySet().stream().findFirst().get();
                long newLinkid = sourceId2LinkageIdMap.values().stream().findFirst().get();
                if (isLinkPage()) {
                    // Under CM017 the view switches to the linkage adjustment. If that relation
                    // has disappeared (id 0), the save fails and is rolled back.
                    if (isCM017()) {
                        if (newLinkid == 0)
                            throw new KDBizException(
                                ResManager.loadKDString("源分录和联动分录关系发生变化，请重新进入。",
                                    "AbstractRptAdjustDraftBasePlugin_66", "fi-bcm-formplugin", new Object[0]));
                        model.setId(newLinkid);
                        model.setLinkagelinksourceId(newSourceid);

                         // 联动分录的审计线索维度：有LinkageJournal成员时取该成员，否则沿用当前值
                         QFBuilder linkageTournalQF = new QFBuilder();
                         linkageTournalQF.add("model","=",Long.valueOf(adjust.getLong("model.id")));
                         linkageTournalQF.and("number","=","LinkageJournal");
                         DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id", linkageTournalQF.toArray());
                         if(null != atDy) {
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                            linkAdjust.set("audittrail",atDy);
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(atDy.getLong("id"));
                        }else{
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
                            linkAdjust.set("audittrail",model.getAudittrail());
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(sourceAdjust.getLong("audittrail.id"));
                        }
                    } else {
                        // Otherwise the view switches to the source adjustment. When the saved one
                        // was a linkage adjustment, its header fields are reloaded from the
                        // source.
                        model.setId(newSourceid);
                        model.setLinkagelinksourceId(0);
                        if (linkagelinksourceId != 0) {
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
                            List<SpreadDimensionEntry> sdes = model.getSpreadDimensionEntries();
                            model.getSpreadDimensionEntries().clear();
                            model.loadDynaObj2Model(sourceAdjust);
                            model.getSpreadDimensionEntries().clear();
                            model.getSpreadDimensionEntries().addAll(sdes);
                        }
                        // From here on adjustid points at the source, so the SAVE status update
                        // below writes to that row.
                        adjustid = newSourceid;
                    }
                } else {
                    model.setId(newSourceid);
                    model.setLinkagelinksourceId(newLinkid);
                    if (!isCM017()) {
                        // createLink may return a different status, which then drives the
                        // submit/save branch below.
                        saveStatus = createLink(oldStatus, saveStatus, newSourceid, pageCache, model, t);
                    }
                }
                this.removeCache("showNumber");
            } catch (Exception ex) {
              	tx.markRollback();
                throw new KDBizException(ex instanceof KDBizException ? ex.getMessage() : ThrowableHelper.toString(ex));
            }
        }
        AdjustmentServiceHelper.saveContinueHistory(Lists.newArrayList(t));
        RptAdjustCheckStatusEnum checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
        // Committing goes through actionSubmit. A plain SAVE writes SAVE and a successful check
        // status straight to the stored row.
        if (RptAdjustStatusEnum.COMMIT == saveStatus) {
            actionSubmit(checkStatus);
        } else {
            if (RptAdjustStatusEnum.SAVE == saveStatus) {
                model.setCheckStatus(checkStatus.getStatus());
                DynamicObject one = getRptAdjustById(adjustid);
                one.set("status", RptAdjustStatusEnum.SAVE.status());
                one.set("checkstatus", checkStatus.getStatus());
                SaveServiceHelper.save(new DynamicObject[] {one});
            }

            model.setStatus(saveStatus.status());

            // 非新增时记录保存日志
            if (!isNewAdd) {
                this.writeOperationLogForConsole(RptAdjustStatusEnum.SAVE.textMutiLang(), true);
            }

            if ("true".equals(pageCache.get("isSuccess"))) {
                this.getView().showSuccessNotification(saveStatus.text().concat(ResManager.loadKDString("操作成功。", "AbstractRptAdjustDraftBasePlugin_69", "fi-bcm-formplugin", new Object[0])));
            }
        }
        setDisplayContent(saveStatus.text());
        cacheTrueOrFalseFlag("close_window",true);
        cacheAdjustModel(model);
        lockAuditedSheet();

        // 保存重置金额
        resetMoney();
        // 设置为未修改状态
        this.setModifyStatus(false);
        // Splitting by belonging org and closing the window happen only for non-temporary saves
        // with base access.
        if (RptAdjustStatusEnum.TEMPSAVE != saveStatus && getAdjustModel().isBaseAccessible()) {
            AdjustOperationHelper.spiltAdjustEntryByBelongOrg(getAdjustModel().getModelId(),
                getAdjustModel().getId());
            // 保存成功后关闭界面
            Map<String, Object> arg = new HashMap<>();
            arg.put("pageId", this.getView().getPageId());
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("closeWindow", arg);
        }
        doAfterSpreadEventHandle();
        // The mutex key joins model id and number as strings, e.g. model 12 and number "ADJ001"
        // give "12ADJ001". The form then switches to edit mode.
        if(isAddNew()){
            String number = getAdjustModel().getModelId() + getAdjustModel().getNumber();
            MutexServiceHelper.request(number, "bcm_rptadjust", ResManager.loadKDString("修改", "AbstractRptAdjustDraftBasePlugin_21", "fi-bcm-formplugin", new Object[0]));
            getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * Replaces the header and its data rows in one transaction. A null datalist means nothing is
     * written.
     */
    public void doCommonSave(DynamicObject t, List<DynamicObject> datalist, RptAdjustStatusEnum saveStatus) {
        if(datalist == null){
            return;
        }
        PlatUtil.executeWithTX(tx -> {
            long adjustId = t.getLong("id");
            // 删除调整单据头
            DeleteServiceHelper.delete(t.getDataEntityType(), new Object[] {adjustId});
            // 删除分录表数据
            QFBuilder qf = new QFBuilder("model", "=", getAdjustModel().getModelId());
            qf.add("adjust", "=", adjustId);
            // Only rows whose entry source belongs to this page type are deleted, so rows from
            // other sources survive the re-save.
            qf.add("entrysource", "in", isLinkPage() ? EntrySourceEnum.getLinkListToString() : EntrySourceEnum.getEntrySources());
            DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());

            // 权限设置
            t.set("permission", this.getModel().getValue("permclass"));
            // The permission class is saved and logged both before and after the header is saved.
            PermClassEntityHelper.savePermClassAndLog(t, this.getModelId(), this.getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
            // 修复头表数据
            AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(t, datalist,true);
            // 保存头表
            SaveServiceHelper.save(new DynamicObject[] {t});
            PermClassEntityHelper.savePermClassAndLog(t, this.getModelId(), this.getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
            // 保存数据表
            SaveServiceHelper.save(datalist.toArray(new DynamicObject[0]));
        });
    }
}
