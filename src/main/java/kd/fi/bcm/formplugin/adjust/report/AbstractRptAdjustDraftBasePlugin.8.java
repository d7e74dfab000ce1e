package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.task.batchOperationTask.SaveOperationTask;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.IDimMember;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * 处理暂存
     *
     * @param spreadJson json
     */
    public void actionTempSave(String spreadJson) {
        AdjustModel model = this.getAdjustModel();
        // A new draft gets its global id here, so the header and every data row built from the
        // template share the same adjust id.
        if (model.getId() == 0) {
            model.setId(GlobalIdUtil.genGlobalLongId());
        }
        long adjustid = model.getId();
        DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        model.setModelId(((DynamicObject)getModel().getValue("model")).getLong("id"));
        datetmp.set("model", model.getModelId());
        datetmp.set("adjust", adjustid);

        String opentype = (String)this.getFormCustomParam("opentype");
        AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
        //组织公共维度
        for (CommDimensionEntry com : model.getCommDimensionEntries()) {
            // The first common dimension without a member stops the save. When the entity field is
            // empty and the type is not RPT, the entity message is shown. Otherwise the message
            // names the dimension.
            if (com.getMember() == null) {
                if (getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
                    getErrorCatcher().collectMsg(-1,  ResManager.loadKDString("\u8bf7\u9009\u62e9\u5408\u5e76\u8282\u70b9", "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
                }else{
                    getErrorCatcher().collectMsg(-1, String.format(ResManager.loadKDString("\u8bf7\u9009\u62e9%s\u6210\u5458", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]), com.getDimension().getName()));
                }
                afterCollectError();
                return;
            }

            if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                model.setYearId(com.getMember().getId());
                datetmp.set("year", model.getYearId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                model.setPeriodId(com.getMember().getId());
                datetmp.set("period", model.getPeriodId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
                model.setScenarioId(com.getMember().getId());
                datetmp.set("scenario", model.getScenarioId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                model.setAudittrail(com.getMember().getId());
                datetmp.set("audittrail", model.getAudittrail());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                // For the process dimension, the model keeps the member number while the data row
                // keeps the member id.
                model.setProcess(com.getMember().getNumber());
                datetmp.set("process", com.getMember().getId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
            } else if (com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
                String field = getFiledNameByNumber(model.getModelId(), com.getDimension().getNumber());
                datetmp.set(field, com.getMember().getId());
            } else {
                datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
            }
        }

        // 基本信息
        model.setNumber(getModel().getValue("number").toString());
        model.setName(getModel().getValue("name").toString());
        model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
        model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
        model.setInputMode(getModel().getValue("inputmode").toString());
        model.setDescription(getModel().getValue("description").toString());
        model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
        model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        model.setIsContinuous("");
        model.setBussnesstype(getModel().getValue("bussnesstype").toString());
        model.setUpdatecycle(getModel().getValue("updatecycle").toString());
        model.setEntrySource((String)getModel().getValue("entrysource"));

        // Entry ids are zeroed because the old header is deleted and written again below.
        model.getSpreadDimensionEntries().forEach(p -> p.setId(0L));
        model.getCommDimensionEntries().forEach(p -> p.setId(0L));

        model.setMultiplecurrency("0");

        // Spread JSON and serialized data are dropped on a multi-currency save or when the model
        // parameter isNoKeepAdjustSpreadJson is set.
        boolean isNoKeepAdjustSpreadJson = isMultiCurrencySave() || ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "isNoKeepAdjustSpreadJson");
        if (!isNoKeepAdjustSpreadJson) {
            model.setData(this.getSpreadModelSerial());
            model.setSpreadJson(spreadJson);
        } else {
            //不保存spreadJson和data
            model.setData(null);
            model.setSpreadJson(null);
        }
        // The model is cached before the rows are built, because getData2SaveNoCheck reads the
        // adjust model again through getAdjustModel.
        this.cacheAdjustModel(model);

        List<DynamicObject> datalist = getData2SaveNoCheck(datetmp);

        DynamicObject t = model.genDynamicObject();
        // Existence is checked before the transaction opens. An existing header supplies fields
        // that the form does not edit, so a temp save does not reset them.
        boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", adjustid);
        DynamicObject adjust = isExist ? BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust") : null;
        try (TXHandle tx = TX.required()) {
            try {
                if (adjust != null) {
                    dealCheckRecordEntryList(model);
                    t.set("iscontinuous", adjust.get("iscontinuous"));
                    t.set("extend", adjust.get("extend"));
                    t.set("extendfrom", adjust.get("extendfrom"));
                    //来源类型不可变更时保留原来源类型
                    if(SaveOperationTask.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))) {
                        t.set("sourcetype", adjust.get("sourcetype"));
                    } else {
                        t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    t.set("entrysource", adjust.get("entrysource"));
                    t.set("allshareorg", adjust.get("allshareorg"));
                    //link单据关联来源
                    t.set("linkagelinksource", adjust.getLong("linkagelinksource"));
                    // 授权组织
                    DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
                    DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
                    // The authorised organisation entries are copied one by one into the new
                    // header, referencing the stored org and adjust ids.
                    shareEntry.forEach( s -> {
                        DynamicObject addNew = newEntry.addNew();
                        addNew.set("shareorg", s.get("shareorg.id"));
                        addNew.set("shareadjust", s.get("shareadjust.id"));
                    });
                }
                t.set("templatecatalog", getModel().getValue("templatecatalog_id"));
                // 删除历史数据
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", model.getModelId());
                qf.add("adjust", "=", adjustid);
                if (isLinkPage()){
                    t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
                    // On the link page only data rows with entry source 2, 4 or 6 are deleted.
                    // Elsewhere only the sources listed by EntrySourceEnum are deleted, so rows of
                    // any other source stay stored.
                    qf.add("entrysource", "in", new String[]{"2","4","6"});
                } else {
                    if (t.get("sourcetype") == null) {
                        //赋默认值手工调整
                        t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
                }

                // The old header and its data rows are deleted and then saved again inside one
                // transaction. A failure at any step before commit rolls back the deletes as well,
                // so the stored draft stays as it was.
                DeleteServiceHelper.delete(t.getDataEntityType(), new Object[]{adjustid});
                DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());

                // 权限
                t.set("permission", getModel().getValue("permclass"));
                // bcm_rptadjustdata
                setModifyStatus(false);
                // With no usable rows, no data is saved, but the header is still saved.
                if (!CollectionUtil.isEmpty(datalist)) {
                    SaveServiceHelper.save(datalist.toArray(new DynamicObject[0]));
                }
                // The header's belonging orgs are filled from the saved data rows before the
                // header itself is saved.
                AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(t,datalist,true);
                // bcm_rptadjust
                SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[] {t});
                // 权限保存和日志
                PermClassEntityHelper.savePermClassAndLog(t, this.getModelId(), this.getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST,
                        "permission");
                removeCache("showNumber");
            } catch (Exception e){
                // Any exception marks the transaction for rollback and is rethrown as a
                // KDBizException. The success notice and log below are then never reached.
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }

        // The modify flag is cleared again after commit, so closing the form does not prompt about
        // unsaved changes.
        setModifyStatus(false);
        getView().showSuccessNotification(ResManager.loadKDString("\u6682\u5b58\u6210\u529f\u3002", "AbstractRptAdjustDraftBasePlugin_63", "fi-bcm-formplugin", new Object[0]));
        super.writeSuccessLog(RptAdjustStatusEnum.TEMPSAVE.textMutiLang(), model.getNumber());

    }

    //从表格生成待保存的调整数据，不做校验
    public List<DynamicObject> getData2SaveNoCheck(DynamicObject datetmp) {
        // 所有数据，维度，行号 等
        Map<String, Integer> indexmap = this.createOrGetIndexMap();
        int indexSeq = indexmap.get("dseq");
        int indexEntryRowType = indexmap.get("entryrowtype");
        int indexEntrySource = indexmap.get("entrysource");
        DynamicObject newDy;
        Cell cell;

        List<DynamicObject> datalist = new ArrayList<>();
        Sheet effectiveSheet = getEffectiveSheet();
        int maxRow = effectiveSheet.getMaxRowCount();
        AdjustModel model = this.getAdjustModel();
        // Rows run from 1 to maxRow inclusive, and row 0 is not read. Empty and separator rows
        // produce nothing.
        for (int row = 1; row <= maxRow; row++) {
            if (isEmptyRow(row)) {
                continue;
            }
            if(isSeparateRow(effectiveSheet, row)){
                continue;
            }
            // Empty source and row type cells count as "0".
            String entrySource = effectiveSheet.getCell(row, indexEntrySource).getValue() == null ? "0" : effectiveSheet.getCell(row, indexEntrySource).getValue().toString();
            String entryRowType = effectiveSheet.getCell(row, indexEntryRowType).getValue() == null ? "0" : effectiveSheet.getCell(row, indexEntryRowType).getValue().toString();
            // A row is rebuilt when the page is not the link page, or its sequence is empty or
            // contains "-", or it has row type 2 with entry source 4. Other rows on the link page
            // are skipped here and keep their stored data.
            if (!isLinkPage() || effectiveSheet.getCell(row, indexSeq).getValue() == null
                    || effectiveSheet.getCell(row, indexSeq).getValue().toString().contains("-")
                    || "2".equals(entryRowType) && "4".equals(entrySource)) {
                cell = null;
                newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");

                // Each row starts from the template, so the common dimensions, model and adjust id
                // are the same on all rows.
                copyDyObject(datetmp, newDy);
                boolean isUse = true;
                for (SpreadDimensionEntry sp : getAdjustModel().getSpreadDimensionEntries()) {
                    String sign = sp.getDimension().getMemberEntityNumber();
                    int col = indexmap.get(sp.getDimension().getNumber());
                    cell = effectiveSheet.getCell(row, col);

                    // A dimension cell holding "=" or "--" makes the whole row unusable, so it is
                    // left out of the result and the remaining dimensions are not read.
                    if (cell.getValue() != null && !StringUtils.isEmpty(cell.getValue().toString()) && (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
                        isUse = false;
                        break;
                    }

                    if (cell.getMemberFromUserObject() == null) {
                        continue;
                    }

                    IDimMember mem = (IDimMember)cell.getMemberFromUserObject().get(0);
                    Long memId = (Long)cell.getUserObject("membid");
                    if ("bcm_userdefinedmembertree".equals(sign)) {
                        newDy.set(sp.getDimension().getFieldmapped(), memId);
                    } else if ("bcm_entitymembertree".equals(sign)) {
                        newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                        // merge保存
                        Integer mergeNode = indexmap.get("bcm_mergenode");
                        // The merge node comes from the row's merge column when that column
                        // exists. Otherwise the model's merge id is used.
                        if (mergeNode != null) {
                            Cell mergeCell = this.getEffectiveSheet().getCell(row, mergeNode);
                            newDy.set("merge", mergeCell.getUserObject("membid"));
                        } else {
                            newDy.set("merge", this.getAdjustModel().getMergeId());
                        }
                    } else {
                        newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                    }
                    // Process numbers found in rows are collected into the model separated by ";".
                    // For example, "P1" followed by "P2" gives "P1;P2". A number already contained
                    // in the string is not added again.
                    if ("bcm_processmembertree".equals(sign)) {
                        if (StringUtils.isEmpty(model.getProcess())) {
                            model.setProcess(mem.getNumber());
                        } else if (!model.getProcess().contains(mem.getNumber())) {
                            model.setProcess(model.getProcess() + ";" + mem.getNumber());
                        }
                    }
                }

                if (isUse) {
                    Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(row);

                    String currid = resloveRowCurrency(row, defaultCurrMap.get("number").toString()).p1;
                    // The currency resolved from the row wins. When it is empty, the id of the
                    // row's default currency is used.
                    newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), (StringUtils.isEmpty(currid)?defaultCurrMap.get("id"):currid));
                    //默认币种标记
                    newDy.set("isdefaultcurrency", "1");

                    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
                    newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
                    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
                    newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
                    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
                    newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());

                    dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);

                    // 序号
                    cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
                    newDy.set("dseq", cell.getValue());
                    // 描述
                    cell = effectiveSheet.getCell(row, indexmap.get("description"));
                    newDy.set("description", cell.getValue());
                    cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
                    Map<String, Object> adjustDataFromGroupNumCell = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
                    // A non-zero id carried by the group number cell is reused, so the row keeps
                    // its existing data id. An id of 0 leaves the row new.
                    if(adjustDataFromGroupNumCell!=null){
                        long id = (long) adjustDataFromGroupNumCell.getOrDefault("id", 0L);
                        if (id != 0L){
                            newDy.set("id", id);
                        }
                    }
                    newDy.set("groupnum", cell.getValue());
                    newDy.set("ischeckolaporg", cell.getUserObject("ischeckolaporg", Boolean.FALSE));

                    cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
                    // An empty entry source cell defaults to 4 on the link page and 3 elsewhere.
                    newDy.set("entrysource", cell.getValue() == null ? (isLinkPage()?4:3) : cell.getValue());
                    // 分录行类型
                    cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
                    newDy.set("entryrowtype", cell.getValue() == null ? null : cell.getValue());

                    cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
                    newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
                    cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
                    newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());
                    cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
                    //Link来源
                    newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());
                    //OLAP组织
                    cell = effectiveSheet.getCell(row, indexmap.get("olaporg"));
                    newDy.set("olaporg", cell.getValue());
                    AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(model.getModelId()), this.getAdjustModel().getProcess(), newDy);
                    AdjustOperationHelper.transformMyCompanyVars(MemberReader.findModelNumberById(model.getModelId()), newDy);//跨实体值处理

                    datalist.add(newDy);
                }
            }
        }
        return datalist;
    }

    public void setVisible() {}


}
