/*
 * Base list plugin that opens adjustment entry forms, either the report adjustment form named by
 * the page's opentype or the offset entry form. Each opener either takes an existing AdjustModel,
 * filling check-record members through setCheckrecordInfo when it has a check record, or builds a
 * new one through buildDefaultAdjustModel. That default copies the selected scenario, year and
 * period and the user's saved layout into the model. The model is then serialized into a
 * FormShowParameter along with the model key, the max group index and a close callback. In
 * openAdjustOffsetEntry, getOpenType turns a business type into a process and opentype pair, and
 * those values travel in the returnData map, which also becomes the form's custom parameters.
 * dealAdjustModelBuilder is an empty hook that subclasses can use to change the model or
 * parameters just before the form is shown.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;

/**
 * @description 抽取底层创建调整单逻辑
 */
public class AbstractAdjustBaseListPlugin extends AbstractBaseListPlugin {

    /**
     * Key of the page's custom parameter that picks the adjustment form type. It is read from this
     * page and passed on unchanged to the entry form.
     */
    private static final String OPEN_TYPE = "opentype";
    private static final String ADJUST = "adjust";

    private static final String NUMBER = "number";

    /**
     * 通过调整单Id获取调整单实体模型
     *
     * @param pkId
     * @return return AdjustModel
     */
    protected AdjustModel getAdjustModel(Object pkId) {
        // Loads the bcm_rptadjust record with the given primary key and copies its fields into a
        // new AdjustModel.
        AdjustModel am = new AdjustModel();
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId,
                EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        am.loadDynaObj2Model(dy);
        return am;
    }

    /**
     * 打开报表调整分录页面
     *
     * @param opera
     * @param am
     */
    protected void openRptAdjustEntry(OperationStatus opera, AdjustModel am) {
        FormShowParameter param = new FormShowParameter();
        String opentype = (String) getFormCustomParam(OPEN_TYPE);
        // The opentype read from this page decides which form id the entry form opens with.
        AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
        param.setFormId(type.getFormId());
        param.setStatus(opera);
        // The model id is taken from this page's cache, not from the bill, so the entry form works
        // in the model currently open in the list.
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam(OPEN_TYPE, opentype);
        AdjustModel adjust = null;
        if (am == null) {
            adjust = buildDefaultAdjustModel();
        } else {
            // Only bills created from a check record have a non-zero checkrecordId; those get
            // Process and Currency members filled before they are shown.
            if (am.getCheckrecordId() != 0) {
                setCheckrecordInfo(am);
            }
            adjust = am;
        }
        // 获取调整单显示已发布的分组，目的是为了修改单据的时候定位上次修改状态并定位到最后
        int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
        // A new bill gets a fresh id; an existing bill keeps its own. The id also goes into the page id.
        if (am == null) {
            adjust.setId(GlobalIdUtil.genGlobalLongId());
        }
        // 设置唯一的pageID，保证切换多页签状态可以保存，不互相干扰
        param.setPageId(getView().getPageId() + getBizAppId() + getUserId() + "-" + adjust.getId() + "source");
        param.setCustomParam("maxgroup", maxgroup);
        // 处理调整模型对象为二进制数组
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
        // The action id lets this plugin recognize the entry form's close event.
        param.setCloseCallBack(new CloseCallBack(this, "bcm_rptadjustdraft_entry"));
        // Runs before showForm so the tab settings for this app are applied to the parameter.
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), param);
        getView().showForm(param);
    }

    /**
     * 打开抵消调整分录页面
     *
     * @param opera      操作状态
     * @param am         调整单
     * @param returnData 生成调整单提取的参数集合
     */
    protected void openAdjustOffsetEntry(OperationStatus opera, AdjustModel am, Map<String, Object> returnData,
                                         Long template) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(opera);
        AdjustModel adjust = new AdjustModel();
        // When returnData carries a business type, it is mapped to a process and opentype, and
        // both are written back into returnData. If the mapped process is one of
        // AdjustTypeEnum.ELIM's numbers and the model is a CM02 model, the process becomes EJE
        // while the opentype keeps its mapped value.
        if (returnData.get("bussnesstype") != null) {
            adjust.setBussnesstype(returnData.get("bussnesstype").toString());
            String[] processAndOpenType = getOpenType(adjust.getBussnesstype());
            String process =
                    (AdjustTypeEnum.ELIM.getNumbers().contains(processAndOpenType[0]) && DimensionServiceHelper.isCM02Model(
                            getModelId())) ? "EJE" : processAndOpenType[0];
            returnData.put("opentype", processAndOpenType[1]);
            returnData.put("process", process);
            adjust.setProcess(process);
        }
        // BooleanUtils.isTrue treats a missing value as false, so the absence of either key below
        // clears that flag. A value that is present but not a Boolean fails the cast.
        adjust.setPermClass(returnData.get("permclass"));
        adjust.setIgnoreOrgStruct(BooleanUtils.isTrue((Boolean) returnData.get("ischeckolaporg")));
        adjust.setBaseAccessible(BooleanUtils.isTrue((Boolean) returnData.get("isbaseaccessible")));
        if (am == null) {
            // The template path runs only for a new bill whose template id is non-null and
            // non-zero; otherwise the model gets defaults with no saved spread.
            if (template != null && template != 0) {
                DynamicObject tmp = BusinessDataServiceHelper.loadSingle(template, "bcm_adjusttemplate");
                // The template's business type is used only when returnData did not already supply
                // a process.
                if (!returnData.containsKey("process")) {
                    String[] processAndOpenType = getOpenType(tmp.getString("bussnesstype"));
                    String process = (AdjustTypeEnum.ELIM.getNumbers().contains(processAndOpenType[0])
                            && DimensionServiceHelper.isCM02Model(getModelId())) ?
                            "EJE" :
                            processAndOpenType[0];
                    returnData.put("opentype", processAndOpenType[1]);
                    returnData.put("process", process);
                    adjust.setProcess(process);
                }
                // buildDefaultAdjustModel fills and returns the same adjust object it is given, so
                // the process and flags set above survive.
                adjust = buildDefaultAdjustModel(tmp.getString("spreadjson"), adjust);
                adjust.setTemplateId(template);
                adjust.setData(tmp.getString("data"));
                // The template's spreadjson is also read back as a serialized AdjustModel, only to
                // copy its linkCreateType to the bill and to returnData.
                AdjustModel data = (AdjustModel) deSerializedBytes(tmp.getString("spreadjson"));
                adjust.setLinkCreateType(data.getLinkCreateType());

                returnData.put("linkcreatetype", data.getLinkCreateType());

                // Header defaults come from the template only when the caller gave no bill number.
                // In that case one number is generated from a single dynamic object built from the
                // model, and its first result is used.
                if (returnData.get(NUMBER) == null) {
                    returnData.put(NUMBER,
                            AdjustOperationHelper.batchGetNumbers("bcm_rptadjust",
                                    Collections.singletonList(adjust.genDynamicObject())).get(0));
                    returnData.put("name", tmp.getString("name"));
                    returnData.put("journaltype", tmp.getString("journaltype"));
                    returnData.put("updatecycle", "REQUIRED");
                    returnData.put("balancetype", tmp.getString("balancetype"));
                    returnData.put("bussnesstype", tmp.getString("bussnesstype"));
                    returnData.put("templatecatalog", tmp.getString("templatecatalog.id"));
                }
                returnData.put("loadType", "addByTemplate");
            } else {
                adjust = buildDefaultAdjustModel(null, adjust);
                returnData.put("loadType", "addNew");
            }
            // returnData must hold balancetype and journaltype by now, from the caller or the
            // template. An empty balancetype falls back to BALANCE, and journaltype must parse as
            // an integer.
            if (StringUtils.isNotEmpty(returnData.get("balancetype").toString())) {
                adjust.setBalancetype(Integer.parseInt(returnData.get("balancetype").toString()));
            } else {
                adjust.setBalancetype(BalanceTypeEnum.BALANCE.index);
            }
            adjust.setJournaltype(Integer.parseInt(returnData.get("journaltype").toString()));
            // A missing multiplecurrency becomes "0". A missing foreigncurrency becomes 0L, and a
            // present one must be a Long.
            adjust.setMultiplecurrency(
                    null == returnData.get("multiplecurrency") ? "0" : returnData.get("multiplecurrency").toString());
            adjust.setCvtBeforeCurrencyId(
                    (null == returnData.get("foreigncurrency") ? 0L : (Long) returnData.get("foreigncurrency")));
            // 移除公共维度中的组织维度条目
            adjust.getCommDimensionEntries()
                    .removeIf(entry -> entry.getDimension() != null && "Entity".equalsIgnoreCase(
                            entry.getDimension().getNumber()));
            // Only new bills get a custom page id here; an existing bill is shown with the
            // parameter's default page id.
            param.setPageId(getView().getPageId() + getBizAppId() + getUserId() + "-" + adjust.getId() + "source");
        } else {
            if (am.getCheckrecordId() != 0) {
                setCheckrecordInfo(am);
            }
            adjust = am;
        }
        // Runs after the model is complete and before returnData is copied into the parameters, so
        // the hook's changes to either reach the entry form.
        dealAdjustModelBuilder(adjust, returnData);
        // Every returnData entry becomes a custom parameter, and the setCustomParam calls below
        // overwrite any entries with the same keys.
        param.setCustomParams(returnData);
        param.setCustomParam("isLinkPage", false);
        param.setCustomParam("cslscheme", getValue("cslscheme_id"));
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam("model", getModelId());
        // The merge id is read from the returnData key merge and passed on as mergeid.
        param.setCustomParam("mergeid", returnData.get("merge"));
        param.setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(adjust.getId()));
        // 处理调整模型对象为二进制数组
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
        param.setCloseCallBack(new CloseCallBack(this, "openPage"));
        // Inside a parent view the form is shown from the parent and the pending actions are sent
        // to it; otherwise it opens from this view.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), param);
            getView().showForm(param);
        } else {
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, param);
            parentView.showForm(param);
            getView().sendFormAction(parentView);
        }
    }

    /**
     * @param adjust
     * @param returnData
     * @description 抽取特定调整单打开调整单时参数的前处理
     */
    public void dealAdjustModelBuilder(AdjustModel adjust,Map<String, Object> returnData) {
    }

    /**
     * 获取对应流程公司，与处理类型
     *
     * @param businessType
     * @return openType
     */
    private String[] getOpenType(String businessType) {
        // A business type that matches no branch, including null, yields two empty strings.
        String openType = "";
        String process = "";
        // Each branch compares case-insensitively with the enum name. For example, ADJUSTSUBLEVEL
        // gives process ADJ with opentype adjust, and OFFSETEICA gives EICA with elim. EADJ uses
        // its own enum name as the process and pairs it with erpt.
        if (BusinessTypeEnum.ADJUSTSELFLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "DADJ";
            openType = "rpt";
        } else if (BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "IRpt";
            openType = "rpt";
        } else if (BusinessTypeEnum.ADJUSTCROSSLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "CS";
            openType = "rpt";
        } else if (BusinessTypeEnum.OFFSETSELFLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "DEJE";
            openType = "rpt";
        } else if (BusinessTypeEnum.ADJUSTSUBLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "ADJ";
            openType = ADJUST;
        } else if (BusinessTypeEnum.OFFSETEICA.getName().equalsIgnoreCase(businessType)) {
            process = "EICA";
            openType = "elim";
        } else if (BusinessTypeEnum.OFFSETEIT.getName().equalsIgnoreCase(businessType)) {
            process = "EIT";
            openType = "elim";
        } else if (BusinessTypeEnum.OFFSETECF.getName().equalsIgnoreCase(businessType)) {
            process = "ECF";
            openType = "elim";
        } else if (BusinessTypeEnum.OFFSETEOE.getName().equalsIgnoreCase(businessType)) {
            process = "EOE";
            openType = "elim";
        } else if (BusinessTypeEnum.OFFSETEOther.getName().equalsIgnoreCase(businessType)) {
            process = "EOther";
            openType = "elim";
        } else if (BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "CCADJ";
            openType = ADJUST;
        } else if (BusinessTypeEnum.ADJUSTLAYERLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "CADJ";
            openType = ADJUST;
        } else if (BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "EJE";
            openType = ADJUST;
        } else if (BusinessTypeEnum.RADJ.getName().equalsIgnoreCase(businessType)) {
            process = "RAdj";
            openType = "rpt";
        } else if (BusinessTypeEnum.EADJ.getName().equalsIgnoreCase(businessType)) {
            process = BusinessTypeEnum.EADJ.getName();
            openType = "erpt";
        } else if (BusinessTypeEnum.PADJ.getName().equalsIgnoreCase(businessType)) {
            process = "PADJ";
            openType = ADJUST;
        }
        // Callers read index 0 as the process and index 1 as the opentype.
        String[] result = new String[2];
        result[0] = process;
        result[1] = openType;
        return result;
    }

    /**
     * set 核对表抵销值数据，到调整单
     *
     * @param am
     */
    public void setCheckrecordInfo(AdjustModel am) {
        // If either the spread or the common dimension entries are empty, both layouts are filled
        // back from the user's saved layout, with no default spread.
        if (CollectionUtils.isEmpty(am.getSpreadDimensionEntries()) || CollectionUtils.isEmpty(
                am.getCommDimensionEntries())) {
            AdjustUserConfigHelper.fillBackManualLayoutAdjustModel(this.getModelId(), am, null);
        }
        // 为公共维度Process、Currency填充成员
        List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
        for (CommDimensionEntry entry : commDimensionEntries) {
            // The Process entry is always set to the member whose number equals the bill's
            // process, replacing any member it had.
            if ("Process".equals(entry.getDimension().getNumber())) {
                DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(),
                        am.getProcess(), "bcm_processmembertree");
                Member member = new Member();
                member.setId(memberDy.getLong("id"));
                member.setName(memberDy.getString("name"));
                member.setNumber(memberDy.getString(NUMBER));
                entry.setMember(member);
            } else if ("Currency".equals(entry.getDimension().getNumber()) && entry.getMember() == null) {
                DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(),
                        am.getYearId(), am.getPeriodId());
                DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
                        new QFilter(NUMBER, "=", currency.getString("currency.number")).and("model", "=",
                                am.getModelId()).toArray());
                Member member = new Member();
                member.setId(currencyDim.getLong("id"));
                member.setName(currencyDim.getString("name"));
                member.setNumber(currencyDim.getString(NUMBER));
                entry.setMember(member);
            }
        }
        // These flags and the cached idsMap are stored in the model's own map, so they travel with
        // the serialized model to the entry form.
        am.put("isAdjustOnlyView", "true");
        am.put("isIncludeLinkage", "false");// 预览调整时是否包含关联方关联键
        am.put("idsMap", getPageCache().get("idsMap"));
    }

    private DynamicObject getAuditTrialMemberByNumber(String number) {
        // Both conditions must hold: the current model id and the given member number.
        QFilter filter = new QFilter("model", "=", this.getModelId());
        QFilter filter1 = new QFilter(NUMBER, "=", number);
        return BusinessDataServiceHelper.loadSingle("bcm_audittrialmembertree", "id,numebr,name", new QFilter[] {filter,
                filter1});
    }

    /**
     * 新建调整单，新调整单赋默认值
     *
     * @return adjust
     */
    public AdjustModel buildDefaultAdjustModel(String defautSpread, AdjustModel adjust) {
        adjust.setModelId(this.getModelId());
        // defaultIfNull applies the extractor only when this predicate says the value is not null.
        // For example, an empty period gives 0L, while a selected scenario whose id is 100 gives
        // 100.
        Predicate<Object> p = Objects::isNull;
        // 默认取当前选择的场景、年、期间，为空时取0
        adjust.setScenarioId(defaultIfNull(p, this.getModel().getValue("scenario"), 0L,
                v -> ((DynamicObject) v).getLong("id")));
        adjust.setYearId(defaultIfNull(p, this.getModel().getValue("year"), 0L,
                v -> ((DynamicObject) v).getLong("id")));
        adjust.setPeriodId(defaultIfNull(p, this.getModel().getValue("period"), 0L,
                v -> ((DynamicObject) v).getLong("id")));
        // The audit trail is set only when the model has that dimension; if no ManualJournal
        // member is found it becomes 0.
        if (this.isExistAuditTrailDimension()) {
            adjust.setAudittrail(defaultIfNull(p, getAuditTrialMemberByNumber("ManualJournal"), 0L,
                    v -> ((DynamicObject) v).getLong("id")));
        }
        // The saved layout is applied after the ids are set; a non-null defautSpread from a
        // template is handed to the helper.
        AdjustUserConfigHelper.fillBackManualLayoutAdjustModel(this.getModelId(), adjust, defautSpread);
        adjust.setCreateTime(TimeServiceHelper.now());
        adjust.setCreatorId(getUserId());
        // Every new bill starts with status "0" and journal type 1. openAdjustOffsetEntry later
        // overwrites the journal type from returnData.
        adjust.setStatus("0");
        adjust.setJournaltype(1);
        return adjust;
    }

    /**
     * Convenience overload for a brand-new model with no template spread.
     */
    public AdjustModel buildDefaultAdjustModel() {
        return buildDefaultAdjustModel(null, new AdjustModel());
    }

    /**
     * Returns defaultValue when the predicate accepts v; otherwise returns f applied to v.
     */
    private <R> R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object, R> f) {
        return p.test(v) ? defaultValue : f.apply(v);
    }

    /**
     * Matching ignores case, and any process not listed, including null or an empty string, falls
     * to elim.
     */
    protected String getOpenTypeByProcess(String sProcess) {
        String opentype = "";
        if ("IRpt".equalsIgnoreCase(sProcess) || "CS".equalsIgnoreCase(sProcess) || "DADJ".equalsIgnoreCase(sProcess)
                || "DEJE".equalsIgnoreCase(sProcess)) {
            opentype = "rpt";
        } else if ("ADJ".equalsIgnoreCase(sProcess) || "CCADJ".equalsIgnoreCase(sProcess) || "CADJ".equalsIgnoreCase(
                sProcess) || "EJE".equalsIgnoreCase(sProcess)) {
            opentype = ADJUST;
        } else {
            opentype = "elim";
        }
        return opentype;
    }

    /**
     * 当前模型是否开启CM017
     * @return
     */
    protected boolean isCM017() {
        // Reads the CM017 boolean parameter configured for the current model.
        return ConfigServiceHelper.getBoolParam(this.getModelId(), "CM017");
    }
}
