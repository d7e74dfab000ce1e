/*
 * Lets the user pick adjustment entries from an embedded list and share them to the organization
 * passed in the "selectorgid" custom parameter. On creation it opens the list form inside a panel
 * under a page id built from "shareFrom" and the user id, and every later method finds that child
 * view again by rebuilding the same id to read its selected rows and its scenario, year and
 * period. The cover button validates, then runs createNew, which builds a mapping from entry ids
 * to target organization ids (cached in the page cache), checks currencies and hands the share to
 * AdjustOperationThreadHelper. The split button validates, then dispatches a share task through
 * AdjustOperTaskSchedulePlan. Both paths negate the "isupdaterate" checkbox to get the
 * apply-rate-conversion flag, then return "success" to the parent and close.
 */
package kd.fi.bcm.formplugin.adjust;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.dimensionnew.ChangeTypeMemberEdit;

import org.apache.commons.collections4.CollectionUtils;

public class ReportAdjustShareFromPlugin extends AbstractBaseFormPlugin {
    /**
     * Page cache key for the serialized entry-to-organization Multimap; the same key with the
     * suffix "_selection" holds the selection string the cached map was built for.
     */
    public static final String CACHE_COMMON_SETTING = "cache_commonSetting";
    private static final String SHARE_FROM = "shareFrom";
    private static final String PERIOD = "period";
    private static final String PERIOD_ID = "periodId";
    private static final String YEAR_ID = "yearId";
    private static final String SCENARIO = "scenario";
    private static final String NUMBER = "number";
    private static final String MEMBER = "member";
    private static final String CSL_SCHEME = "cslscheme";
    /**
     * Resource project name passed to ResManager.loadKDString for every tip and error text here.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(String.format("%s_%s",SHARE_FROM,RequestContext.get().getUserId()));
        parameter.setFormId("bcm_rptadjust_list");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexpanelap");
        // Forwards this form's custom parameters so the embedded list receives the same model and
        // organization parameters.
        parameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        this.getView().showForm(parameter);
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_covernew","btn_createnew","btn_splitnew");
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String nodeid = (String) this.getFormCustomParam("selectorgid");
        String key =  ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_covernew":
                if (this.isSelectRows() && this.isAllowCheck(nodeid, true)) {
                        this.coverNew();
                }
                break;
            case "btn_splitnew":
                // Passing false limits isAllowCheck to the archiving check; the organization
                // status and scheme checks apply only to the cover path.
                if (isSelectRows() && this.isAllowCheck(nodeid, false)) {
                    Map<String, Long> commonDims = this.getCommonDims();
                    IFormView parent = this.getView().getView(String.format("%s_%s", SHARE_FROM, RequestContext.get().getUserId()));
                    BillList billList =  (BillList) parent.getControl("billlistap");
                    // Primary keys come back as Objects and are normalized with LongUtil.toLong
                    // before being handed to the task.
                    List<Long> pkIds = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList());
                    AdjustOperationContext ctx = new AdjustOperationContext(this.getModelId(),
                            commonDims.get(SCENARIO),commonDims.get("year"),commonDims.get("period"));
                    // The apply-rate flag is the inverse of the checkbox: ticking "isupdaterate"
                    // sends isApplyRateCvtSetSchemes=false, leaving it clear sends true;
                    // "mergeorg" carries the selected organization as a long.
                    AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(ctx,AdjustOperTypeEnum.SHAREOPERATION,
                            pkIds,MapInitHelper.ofMap("mergeorg", LongUtil.toLong(nodeid),"isApplyRateCvtSetSchemes", !(boolean) getModel().getValue("isupdaterate")));
                    this.getView().returnDataToParent("success");
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks that adjustment entries are selected and that scenario, year and period are set.
     *
     * @return true if the selection is complete
     */
    private boolean isSelectRows(){
        // Checks run in the order selection, scenario, year, period, so only the first missing
        // item is reported, each with its own tip and a false return.
        IFormView parent = this.getView().getView(String.format("%s_%s", SHARE_FROM, RequestContext.get().getUserId()));
        BillList billList = (BillList) parent.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows =  billList.getSelectedRows();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u8c03\u6574\u62b5\u9500\u5206\u5f55","ReportAdjustShareFromPlugin_0",FI_BCM_FORMPLUGIN,new Object[0]));
            return false;
        }
        DynamicObject period = (DynamicObject) parent.getModel().getValue("period");
        DynamicObject year = (DynamicObject) parent.getModel().getValue("year");
        DynamicObject scenario = (DynamicObject) parent.getModel().getValue("scenario");
        if(scenario==null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u60c5\u666f","ReportAdjustShareFromPlugin_1",FI_BCM_FORMPLUGIN,new Object[0]));
            return false;
        }
        if (year==null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8d22\u5e74","ReportAdjustShareFromPlugin_2",FI_BCM_FORMPLUGIN,new Object[0]));
            return false;
        }
        if (period==null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u671f\u95f4","ReportAdjustShareFromPlugin_3",FI_BCM_FORMPLUGIN,new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Returns the raw primary keys as a fixed-size list view; getAdjustShareOrgIdsMapping later
     * casts each element to Long, so the list's keys must be Long values.
     */
    private List<Object> getSelectRowsIds(){
        IFormView parent = this.getView().getView(String.format("%s_%s", SHARE_FROM, RequestContext.get().getUserId()));
        BillList billList = (BillList) parent.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows =  billList.getSelectedRows();
        Object[] rows = listSelectedRows.getPrimaryKeyValues();
        return Arrays.asList(rows);
    }

    /**
     * Builds the payload for the share operation: the period id plus the numbers of year, scenario
     * and period; it dereferences all three without null checks, so it relies on isSelectRows
     * having passed.
     */
    private Map<String, Object> getCustomData(){
        IFormView parent = this.getView().getView(String.format("%s_%s", SHARE_FROM, RequestContext.get().getUserId()));
        Map<String, Object> customData = Maps.newHashMap();
        DynamicObject period = (DynamicObject) parent.getModel().getValue("period");
        DynamicObject year = (DynamicObject) parent.getModel().getValue("year");
        DynamicObject scenario = (DynamicObject) parent.getModel().getValue("scenario");
        long periodId = period.getLong("id");
        customData.put("periodId",periodId);
        customData.put("yearNum",year.getString(NUMBER));
        customData.put("scenarioNum",scenario.getString(NUMBER));
        customData.put("periodNum",period.getString(NUMBER));
        return customData;
    }

    /**
     * Returns ids under the keys "model", "year", "scenario" and "period"; the model id is parsed
     * from the KEY_MODEL_ID custom parameter as a String, so a non-numeric value throws
     * NumberFormatException.
     */
    private Map<String, Long> getCommonDims(){
        IFormView parent = this.getView().getView(String.format("%s_%s", SHARE_FROM, RequestContext.get().getUserId()));
        Map<String,Long> commonDim = Maps.newHashMap();
        DynamicObject period = (DynamicObject) parent.getModel().getValue("period");
        DynamicObject year = (DynamicObject) parent.getModel().getValue("year");
        DynamicObject scenario = (DynamicObject) parent.getModel().getValue("scenario");

        commonDim.put("model", Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        commonDim.put("year",year.getLong("id"));
        commonDim.put(SCENARIO,scenario.getLong("id"));
        commonDim.put("period",period.getLong("id"));
        return commonDim;
    }

    private void coverNew(){
        this.createNew(true);
    }

    /**
     * Steps run in this order: fill customData with names and ids, optionally check the sharing
     * organization's entry period, build the share mapping, verify currencies, resolve the change
     * type when exchange-rate entries are on, then start the share; any KDBizException thrown
     * along the way stops the flow before the share starts.
     */
    public void createNew(boolean isCover){
        Map<String, Object> customData = this.getCustomData();
        Map<String, Long> commonDims = this.getCommonDims();
        long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // These ids must be in customData before checkCopyEntryByExchange runs, because it reads
        // YEAR_ID and PERIOD_ID from this same map.
        customData.put(YEAR_ID,commonDims.get("year"));
        customData.put(PERIOD_ID,commonDims.get("period"));
        customData.put("scenarioId",commonDims.get(SCENARIO));
        // CM012: the entry period of the sharing organization must be open
        if(ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()),"CM012")){
            // Resolves the model number, then the selected organization's entity node, so the
            // period status can be checked by organization number for the chosen scenario, year
            // and period under the "entrystatus" field.
            String shareOrgNum = MemberReader.findModelNumberById(Long.valueOf(this.getModelId()));
            IDNumberTreeNode fromOrgTneNode = MemberReader.findEntityMemberById(shareOrgNum,Long.valueOf(Long.parseLong(this.getFormCustomParam("selectorgid").toString())));
            boolean periodStatus = PeriodSettingHelper.checkPeriodStatus(modelId,fromOrgTneNode.getNumber(),commonDims.get(SCENARIO),commonDims.get("year"),commonDims.get("period"),"entrystatus");
            if(!periodStatus)throw new KDBizException(ResManager.loadKDString("\u8c03\u6574\u62b5\u9500\u5206\u5f55\u671f\u95f4\u662f\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002","ReportAdjustShareFromPlugin_11",FI_BCM_FORMPLUGIN,new Object[0]));
        }
        List<Object> ids = this.getSelectRowsIds();
        // The returned mapping already includes the selected organization as a value for every
        // entry, so the currency check below covers it as well.
        Multimap<Long, Long> adjustShareOrgIdsMapping = getAdjustShareOrgIdsMapping(ids);
        this.checkCopyEntryByExchange(adjustShareOrgIdsMapping,customData,modelId);
        DynamicObject changeType = null;
        // When exchange-rate entries are enabled a change-type member is required; if none is
        // found the user gets a tip and nothing is shared.
        if(RptAdjustEntryCopyHelper.isEntryExchangeRate(modelId)){
            changeType = ChangeTypeMemberEdit.getChangetypeDoc(modelId);
            if (changeType == null) {
                this.getView().showTipNotification( String.format(ResManager.loadKDString("\u53d8\u52a8\u7c7b\u578b\u7ef4\u5ea6\u6ca1\u6709\u627e\u5230\u7528\u4e8e\u751f\u6210\u6c47\u7387\u5dee\u7684\u6210\u5458\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5728\u7ef4\u5ea6\u7ba1\u7406-\u53d8\u52a8\u7c7b\u578b\u4e2d\u7ef4\u62a4\u3002","ReportAdjustShareFromPlugin_4",FI_BCM_FORMPLUGIN,new Object[0])));return;}
        }
        // Stored even when null, i.e. when exchange-rate entries are disabled for the model.
        customData.put("changeType", changeType);
        if (adjustShareOrgIdsMapping.isEmpty()) {
            this.getView().showTipNotification( ResManager.loadKDString("\u65e0\u53ef\u5171\u4eab\u8c03\u6574\u62b5\u6d88\u5206\u5f55\u3002","ReportAdjustShareFromPlugin_5",FI_BCM_FORMPLUGIN,new Object[0]));
        }else {
            // Dimension ids for the share call, mirroring getCommonDims but with the model id
            // parsed above.
            Map<String, Object> f7Map = new HashMap<>(16);
            f7Map.put("model", modelId);
            f7Map.put(SCENARIO, commonDims.get(SCENARIO));
            f7Map.put("year", commonDims.get("year"));
            f7Map.put("period", commonDims.get("period"));
            customData.put("selectorgid", this.getFormCustomParam("selectorgid"));
            // isCover is passed through unchanged, and the last argument is the same negated
            // "isupdaterate" flag used by the split path.
            AdjustOperationThreadHelper.shareAdjustOperation(f7Map, isCover,adjustShareOrgIdsMapping, customData, !(boolean) getModel().getValue("isupdaterate"));
            this.getView().returnDataToParent("success");
            this.getView().close();
        }
    }

    /**
     * Reuses the scheme-derived target organizations while the selection is unchanged, then adds
     * the selected organization for each entry.
     */
    private Multimap<Long, Long> getAdjustShareOrgIdsMapping(List<Object> ids) {
        Multimap<Long, Long> commonSetting = null;
        // the shared organization settings are kept in the page cache
        IPageCache pageCache = this.getPageCache();
        String commonSettingCacheSerial = pageCache.get(CACHE_COMMON_SETTING);
        Map<String, Long> commonDims = this.getCommonDims();
        // The selection key concatenates both toString forms, e.g. ids [101, 102] with dims
        // {period=7, year=3, ...} give "[101, 102]{period=7, year=3, ...}"; any change of rows or
        // dimension ids yields a different key and forces a recompute.
        String selectionKey = ids.toString() + commonDims.toString();
        // The settings are computed once per selection and then reused from the cache while the
        // selected entries, scenario, year and period stay the same.
        if (StringUtils.isEmpty(commonSettingCacheSerial) || !selectionKey.equals(pageCache.get(CACHE_COMMON_SETTING + "_selection"))) {
            commonSetting  = CslSchemeUtils.getCommonSettingOrgs(ids, commonDims);
            // The map is serialized before the selected organization is added below, so the cache
            // holds only the CslSchemeUtils result and the addition is redone on every call.
            pageCache.put(CACHE_COMMON_SETTING,  ObjectSerialUtil.toByteSerialized(commonSetting));
            pageCache.put(CACHE_COMMON_SETTING + "_selection", selectionKey);
        } else {
            commonSetting = (Multimap<Long, Long>) ObjectSerialUtil.deSerializedBytes(commonSettingCacheSerial);
        }
        Multimap<Long, Long> commonSettingTemp = commonSetting;
        // Each selected entry id gets the selected organization id as an extra value; the casts
        // require Long keys and a String "selectorgid" parameter.
        ids.forEach(r -> commonSettingTemp.put((Long) r,Long.valueOf((String) this.getFormCustomParam("selectorgid"))));
        return commonSetting;
    }

    /**
     * Checks that the source organization and every target organization have a default currency.
     *
     * @param adjustShareOrgIdsMapping adjustment id to target organization ids
     * @param paramMap param
     * @param modelId modelId
     */
    public void checkCopyEntryByExchange(Multimap<Long, Long> adjustShareOrgIdsMapping, Map<String, Object> paramMap, long modelId){
        // The keys are the adjustment entry ids; their headers are loaded to find the owning
        // organization.
        Set<Long> allAdjustIds = adjustShareOrgIdsMapping.keySet();
        DynamicObject[] adjustHeader = BusinessDataServiceHelper.load(allAdjustIds.toArray(), MetadataServiceHelper.getDataEntityType("bcm_rptadjust"));
        if(adjustHeader.length > 0) {
            // Only the first loaded header's owning organization is checked as the source.
            Long sourceOrgId = (Long) adjustHeader[0].get("belongorg_id");
            // Currency is looked up for the year and period ids that createNew put into paramMap.
            DynamicObject sourceCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(sourceOrgId, (Long) paramMap.get(YEAR_ID), (Long) paramMap.get(PERIOD_ID));
            if (sourceCurrency == null) {
                throw new KDBizException(ResManager.loadKDString("\u6e90\u7ec4\u7ec7\u9ed8\u8ba4\u5e01\u79cd\u4e0d\u80fd\u4e3a\u7a7a", "ReportAdjustShareFromPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            // Values include every target organization, plus the selected organization added for
            // each entry, so repeated ids are looked up again; the first target without a currency
            // throws and ends the check.
            Collection<Long> targetOrgIds = adjustShareOrgIdsMapping.values();
                targetOrgIds.forEach(d -> {
                    DynamicObject targetCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(d, (Long) paramMap.get(YEAR_ID), (Long) paramMap.get(PERIOD_ID));
                    if (targetCurrency == null) {
                        throw new KDBizException(ResManager.loadKDString("\u76ee\u6807\u7ec4\u7ec7\u9ed8\u8ba4\u5e01\u79cd\u4e0d\u80fd\u4e3a\u7a7a", "ReportAdjustShareFromPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
                    }
                });
        }
    }

    /**
     * Archiving of the period is checked for both buttons and throws; the remaining checks, only
     * for the cover path, show a tip and return false.
     */
    private boolean isAllowCheck(String nodeId, boolean isOldShare) {
        Map<String, Long> commonDims = this.getCommonDims();
        long modelId = commonDims.get("model");
        IDNumberTreeNode sceneNode =  MemberReader.findScenaMemberById(modelId,commonDims.get(SCENARIO));
        IDNumberTreeNode fyNode =  MemberReader.findFyMemberById(modelId,commonDims.get("year"));
        IDNumberTreeNode periodNode =  MemberReader.findPeriodMemberById(modelId,commonDims.get("period"));
        // The archiving lookup works on member numbers, so the scenario, year and period ids are
        // first resolved to their tree nodes.
        boolean existArchiving = LockScopeServiceHelper.isExistArchiving(modelId, sceneNode.getNumber(), fyNode.getNumber(), periodNode.getNumber());
        if (existArchiving) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u64cd\u4f5c\u5931\u8d25\uff0c\u56e0\u4e3a\u5f53\u671f\u671f\u95f4\u5206\u9636\u6bb5\u65b9\u6848\u5df2\u5f52\u6863\u3002","ReportAdjustShareFromPlugin_13",FI_BCM_FORMPLUGIN,new Object[0]));
        }

        if(isOldShare) {
            // nodeId must parse as a long; a null or non-numeric organization parameter throws
            // here.
            long shareOrgId = Long.parseLong(nodeId);
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode shareOrgNode =  BcmThreadCache.findNodeById( modelNum,"Entity", shareOrgId);
            if (shareOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u8bbe\u7f6e\u8981\u5171\u4eab\u7684\u7ec4\u7ec7\u3002","CslSchemeUtils_4",FI_BCM_FORMPLUGIN,new Object[0]));
                return false;
            } else {
                // The sharing organization must be neither submitted in its flow nor archived for
                // this scenario, year and period.
                McStatus mcStatus = McStatus.getMcStatus(modelId, shareOrgId, commonDims.get(SCENARIO), commonDims.get("year"), commonDims.get("period"));
                if (mcStatus.getFlow().isSubmit() || mcStatus.getArchive().isArchive()) {
                    // The organization's display name is formatted into the tip.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s\u7ec4\u7ec7\u6d41\u7a0b\u72b6\u6001\u4e3a\u201c\u5df2\u63d0\u4ea4\u201d\u6216\u201c\u5df2\u5f52\u6863\u201d\uff0c\u4e0d\u5141\u8bb8\u518d\u751f\u6210\u5171\u4eab\u5206\u5f55\u3002","ReportAdjustShareFromPlugin_12",FI_BCM_FORMPLUGIN,new Object[0]),shareOrgNode.getName()));
                    return false;
                }else {
                    Set<Long> sourceOrgs = new HashSet<>(16);
                    // Collects the distinct owning organizations of the selected entries;
                    // try-with-resources closes the DataSet.
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryAdjustFastDataSet", "bcm_rptadjust", "belongorg", new QFBuilder("id", "in", this.getSelectRowsIds()).toArray(), null, -1)) {
                        ds.forEachRemaining(row -> sourceOrgs.add(row.getLong("belongorg")));
                    }
                    // sharing between organizations of the same consolidation scheme is not allowed
                    for (Long sourceId : sourceOrgs) {
                        IDNumberTreeNode source =  BcmThreadCache.findNodeById( modelNum,"Entity", sourceId);
                        // Sources missing from the Entity tree are skipped; otherwise equal scheme
                        // ids give a difference of zero, e.g. scheme 5 against scheme 5 gives 0,
                        // and sharing is refused.
                        boolean isSame = source != IDNumberTreeNode.NotFoundTreeNode && (LongUtil.toLong(source.getProperty("cslscheme.id")) - LongUtil.toLong(shareOrgNode.getProperty("cslscheme.id")) == 0);
                        if (isSame) {
                            this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u76f8\u540c\u7ec4\u7ec7\u89c6\u56fe\u7ec4\u7ec7\u95f4\u8fdb\u884c\u5171\u4eab\u3002","CslSchemeUtils_6",FI_BCM_FORMPLUGIN,new Object[0]));
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }


}
