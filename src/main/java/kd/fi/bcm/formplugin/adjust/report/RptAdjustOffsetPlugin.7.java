package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleNewController;
import kd.fi.bcm.business.adjust.controller.AdjustStyleNewContext;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Form plugin for the offset-type report adjustment draft. It fills the header from show
 * parameters or the stored bill and decides which spreadsheet columns are visible.
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {
    /**
     * Sets the Currency entry of every common dimension to the model's DC member when isDC is
     * true, otherwise to EC. The member is looked up per model.
     */
    void setCurrencyValue(boolean isDC) {
        for(CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
            if (DimTypesEnum.CURRENCY.getNumber().equals(com.getDimension().getNumber())) {
                QFilter qFilter2 = new QFilter("model", "=", getAdjustModel().getModelId());
                qFilter2.and("number", "=", isDC ? "DC":"EC");
                DynamicObject cur = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("currency"),"id,number,name", new QFilter[]{qFilter2});
                Member member = TemplateDimSettingUtil.convertDynaObj2Member(cur);
                member.setDimension(com.getDimension());
                com.setMember(member);
            }
        }
        // Re-caches the adjust model so the changed currency members survive later requests.
        cacheAdjustModel(getAdjustModel());
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Gives the form its own copy of the entity type, so later changes to this page's type
            // leave the original untouched. clone declares a checked exception, which is rethrown
            // unchecked.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Fills the header fields and the page cache when the form opens. New bills read their values
     * from show parameters; existing bills keep their loaded values and only reload the permission
     * class.
     */
    public void setDefaultValue() {
        // 获取传递的模型
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
        Map<String, String> cache=new HashMap<>(16);
        // KEY_MODEL_ID is written only for a nonzero model. buildOrgCache parses it back from the
        // page cache.
        if (modelId!=0) {
            // 设置调整单据的核心属性
            getModel().setValue("model", modelId);
            cache.put("KEY_MODEL_ID", String.valueOf(modelId));
        }
        // New bill: every header value comes from the caller. The period key is read as "perioId".
        if(isAddNew()){
            getAdjustModel().setYearId((Long) getView().getFormShowParameter().getCustomParam("yearId"));
            getAdjustModel().setPeriodId((Long) getView().getFormShowParameter().getCustomParam("perioId"));
            getAdjustModel().setScenarioId((Long) getView().getFormShowParameter().getCustomParam("scenarioId"));
            getAdjustModel().setLinkCreateType((String) getView().getFormShowParameter().getCustomParam("linkcreatetype"));
            getAdjustModel().setBussnesstype((String) getView().getFormShowParameter().getCustomParam("bussnesstype"));
            getAdjustModel().setName((String) getView().getFormShowParameter().getCustomParam("name"));
            getAdjustModel().setNumber((String) getView().getFormShowParameter().getCustomParam("number"));//调整单号
            getAdjustModel().setProcess((String) getView().getFormShowParameter().getCustomParam("process"));// 调整流程
            getAdjustModel().setTemplatecatalog(getView().getFormShowParameter().getCustomParam("templatecatalog") == null?"0":getView().getFormShowParameter().getCustomParam("templatecatalog").toString()); // 分录类型
            getAdjustModel().setDescription((String) getView().getFormShowParameter().getCustomParam("description"));//描述
            // Without a mergeid parameter the default consolidation org is used. The same id
            // becomes merge id, belonging org and an entry of the belonging org list.
            long mergeid= getView().getFormShowParameter().getCustomParam("mergeid")==null? getDefaultCslOrg().getLong("id"):Long.parseLong(getView().getFormShowParameter().getCustomParam("mergeid").toString());//合并主体
            getAdjustModel().setMergeId(mergeid);
            getAdjustModel().setBelongOrg(mergeid);
            getAdjustModel().getBelongOrgList().add(mergeid);
            getAdjustModel().setEntrySource("0");
            // balancetype must be passed. An empty value falls back to 1.
            String balancetype=getView().getFormShowParameter().getCustomParam("balancetype").toString();
            getAdjustModel().setBalancetype(StringUtil.isEmptyString(balancetype)?1:Integer.parseInt(balancetype));
            getAdjustModel().setUpdatecycle("0");
            getAdjustModel().setSourceType(ElimRptAdjSourceTypeEnum.MANUAL.getValue()+"");//调整来源为手工
            getAdjustModel().setMultiplecurrency((String) getFormCustomParam("multiplecurrency"));
            getAdjustModel().setPermClass(getView().getFormShowParameter().getCustomParam("permclass"));
            setProcessValue(getAdjustModel().getProcess());
            // Process "RAdj" selects the DC currency member; any other process selects EC.
            setCurrencyValue("RAdj".equals(getAdjustModel().getProcess()));
        } else {
            // Existing bill: the permission class comes from the stored permission entity and is
            // left as loaded when none exists.
            DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust", getAdjustModel().getId(), this.getModelId());
            if(perm != null){
                getAdjustModel().setPermClass(perm.get("permclass"));
            }
        }
        // 合并主体
        if(getAdjustModel().getMergeId()==0) {
            getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
        }else{
            DynamicObject merge= QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",new QFilter("id","=",getAdjustModel().getMergeId()).toArray());
            if (merge!=null) {
                getModel().setValue("cslscheme", merge.getLong("cslscheme"));
                getView().getFormShowParameter().setCustomParam("cslscheme",merge.getLong("cslscheme"));
                getView().cacheFormShowParameter();
            }
        }
        String foreigncurrencytext="";// 外币名称
        long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
        // With no pre-conversion currency the caller's name is shown, with blank as "". Otherwise
        // the name is queried by id and stays "" if not found.
        if (cvtBeforeCurrencyId == 0)
        {
            foreigncurrencytext = StringUtils.isBlank((String)getView().getFormShowParameter().getCustomParam("foreigncurrencyName")) ? "" : (String)getView().getFormShowParameter().getCustomParam("foreigncurrencyName");
        }
        else
        {
            QFilter filter=new QFilter("id","=",cvtBeforeCurrencyId);
            DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree","name",new QFilter[]{filter});
            if (currencyObj != null)
            {
                foreigncurrencytext = currencyObj.getString("name");
            }
        }
        // Runs after both branches, so a link page always gets balance type 2 whatever the
        // parameter said.
        if(isLinkPage()){
            getAdjustModel().setBalancetype(2);
        }
        getModel().setValue("isbaseaccessible" , getAdjustModel().isBaseAccessible());
        getModel().setValue("ischeckolaporg" , getAdjustModel().isIgnoreOrgStruct());
        getModel().setValue("foreigncurrencytext", foreigncurrencytext);
        getModel().setValue("linkcreatetype", getAdjustModel().getLinkCreateType());
        getModel().setValue("templatecatalog", getAdjustModel().getTemplatecatalog());
        getModel().setValue("number", getAdjustModel().getNumber());
        getModel().setValue("name", getAdjustModel().getName());
        getModel().setValue("journaltype", getAdjustModel().getJournaltype());
        getModel().setValue("description", getAdjustModel().getDescription());
        getModel().setValue("entity", getAdjustModel().getMergeId());
        getModel().setValue("updatecycle", getAdjustModel().getUpdatecycle());
        getModel().setValue("entrysource", getAdjustModel().getEntrySource());
        getModel().setValue("balancetype", getAdjustModel().getBalancetype());
        getModel().setValue("permclass",getAdjustModel().getPermClass());
        getModel().setValue("bussnesstype", getAdjustModel().getBussnesstype());
        // 设置业务类型文本
        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
        getModel().setValue("businesstypetext", bizTypeShow.get(getAdjustModel().getBussnesstype()));

        // The business type combo offers only the sub-level and layer-level adjustment types,
        // captioned from the model's business type map.
        ComboEdit combo = (ComboEdit)this.getView().getControl("bussnesstype");
        List<ComboItem> comboItems = new ArrayList<>(10);
        comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTSUBLEVEL.getName())),
        		BusinessTypeEnum.ADJUSTSUBLEVEL.getName()));
        comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTLAYERLEVEL.getName())),
        		BusinessTypeEnum.ADJUSTLAYERLEVEL.getName()));
        combo.setComboItems(comboItems);

        // 单币种多币种字段类型转换
        String strYes = ResManager.loadKDString("是","RptAdjustOffsetPlugin_35","fi-bcm-formplugin", new Object[0]);
        String strNo = ResManager.loadKDString("否","RptAdjustOffsetPlugin_36","fi-bcm-formplugin", new Object[0]);
        getModel().setValue("multiplecurrencytext", "1".equals(getAdjustModel().getMultiplecurrency())?strYes:strNo);

        String inputMode = getInputMode();
        // The caption depends on the mode: "summoney" gets text _6 and any other mode gets text
        // _5.
        String inputModeName =   ("summoney".equalsIgnoreCase(inputMode))?
                ResManager.loadKDString("借贷式","RptAdjustOffsetPlugin_6","fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("金额式","RptAdjustOffsetPlugin_5","fi-bcm-formplugin", new Object[0]);
        Map<String,Object> captionInfo2 = new HashMap<>(16);
        captionInfo2.put("text", new LocaleString(inputModeName));
        getView().updateControlMetadata("btn_inputmode", captionInfo2);
        getModel().setValue("inputmode", inputMode);
        getModel().setValue("combofield", isCopyFrom() ? "1" : '0');
        // Pushes KEY_MODEL_ID, if set, into the page cache after all fields are filled.
        getPageCache().put(cache);
        cacheSpreadModel();
        String status = getAdjustModel().getStatus();
        // A committed bill can no longer change its permission class.
        if(RptAdjustStatusEnum.COMMIT.status().equals(status)){
            getView().setEnable(false,"permclass");
        }
        // Filling defaults must not leave the form marked as modified.
        setModifyStatus(false);
    }
    /**
     * True only for a parent page id starting with "copyFrom". A null or empty id gives false.
     */
    public boolean isCopyFrom(){
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        return !StringUtil.isEmptyString(parentPageId) && parentPageId.startsWith("copyFrom");
    }
    /**
     * With no saved user selection the mode is "summoney". A saved selection gives "summoney" when
     * isSummury is set, otherwise "debit".
     */
    private String getInputMode()
    {
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", ModelUtil.queryApp(getView()));
        return userSelectModel == null?"summoney":(userSelectModel.isSummury()?"summoney":"debit");
    }

    /**
     * Stores the mode in the user's saved selection and clears onlyModel before saving.
     */
    private void setInputMode(boolean isSummury)
    {
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",ModelUtil.queryApp(getView()));
        userSelectModel.setOnlyModel(false);
        userSelectModel.setIsSummury(isSummury);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    /**
     * Refreshes the header texts. KEY_MODEL_ID and entryOrgId must already be in the page cache,
     * or parseLong fails.
     */
    public void buildOrgCache(){
        Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        Long entryOrgId = Long.valueOf(Long.parseLong(getPageCache().get("entryOrgId")));
        String modelNum = MemberReader.findModelNumberById(modelId);

        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
        // 设置业务类型文本
        getModel().setValue("businesstypetext", bizTypeShow.get(getModel().getValue("bussnesstype")));

        // 单币种多币种字段类型转换
        String strYes = ResManager.loadKDString("是","RptAdjustOffsetPlugin_35","fi-bcm-formplugin", new Object[0]);
        String strNo = ResManager.loadKDString("否","RptAdjustOffsetPlugin_36","fi-bcm-formplugin", new Object[0]);
        // Unlike setDefaultValue, the multi-currency flag is read from the show parameter here.
        getModel().setValue("multiplecurrencytext", "1".equals(getView().getFormShowParameter().getCustomParam("multiplecurrency"))?strYes:strNo);

        String foreigncurrencytext="";// 外币名称
        long cvtBeforeCurrencyId=getAdjustModel().getCvtBeforeCurrencyId();
        if (cvtBeforeCurrencyId==0) {
            foreigncurrencytext = (String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName");
            foreigncurrencytext=StringUtils.isBlank(foreigncurrencytext)?"":foreigncurrencytext;
        }
        else {
            // The currency name comes from the thread cache tree. NotFoundTreeNode leaves the text
            // "".
            IDNumberTreeNode curTreeNode = BcmThreadCache.findNodeById(modelNum, "Currency", cvtBeforeCurrencyId);
            if (curTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
                foreigncurrencytext = curTreeNode.getName();
            }
        }
        getModel().setValue("foreigncurrencytext", foreigncurrencytext);

        setModifyStatus(false);
    }

    void setColumnVisble() {
        // 1.分录来源类型 - 隐藏 2.分录行类型 - 隐藏 3.联查来源 - 隐藏 4.计算内容 - 根据参数配置<是否显示计算列> 5.汇率 - 多币种显示 6.折本前金额发生额/借方发生额/贷方发生额 - 多币种显示

        List<Integer> effectRowList = getRealEffectRows();
        boolean isNeedInitF7=false;
        boolean isDebit = "debit".equalsIgnoreCase(getModel().getValue("inputmode").toString());
        boolean isConvert = isMultipleCurrency();
        boolean isShowOtherCurrency = "1".equals(getPageCache().get("showMoreCurrencyValue"));
        boolean isStockOrgModifiable = !isAdjustTemplatePage() && ConfigServiceHelper.getBoolChildParam(getAdjustModel().getModelId(),
                "isStockOrgModifiable", "isStockOrgModifiable");

        // Dimension columns always stay visible with fewer than two effective rows, with CM051
        // off, or with the same-column button shown.
        boolean isShowSameColmun = effectRowList.size() < 2 ||
                !ConfigServiceHelper.getBoolParam(getModelId(), "CM051") || isBtnKeyShow("btn_showsamecolmun");

        // Exact keys are matched before the "_" test. A key such as "cvtbeforedebit" therefore
        // never falls into the extra-currency branch.
        for (String colKey : getAreaPositionManger().createOrGetIndexMap().keySet()) {
            Colmun colmun = getAreaPositionManger().getColmunBySign(colKey);
            if(colmun == null){
                continue;
            }
            int colIndex = getAreaPositionManger().getColIndexBySign(colKey);
            boolean isHidden = false;
            if ("entrysource".equals(colKey) ||
                    "entryrowtype".equals(colKey) ||
                    "linksource".equals(colKey) ||
                    "ischanged".equals(colKey)) {
                isHidden = true;
            } else if (colKey.equals("calculatecontent")) {
                isHidden = !isBtnKeyShow("btn_showcalcount");
            } else if (colKey.equals("summoney")) {
                isHidden = isDebit;
            } else if (colKey.equals("rate")) {
                isHidden = !isConvert;
            } else if (colKey.equals("debit") || colKey.equals("credit")) {
                isHidden = !isDebit;
            } else if(colKey.equals("olaporg")){
                isHidden = !isStockOrgModifiable;
            }else if (colKey.equals("cvtbeforesummoney")) {
                isHidden = isDebit || !isConvert;
            } else if (colKey.equals("cvtbeforedebit") || colKey.equals("cvtbeforecredit")) {
                isHidden = !isDebit|| !isConvert;
            } else if (colKey.contains("_")){
                // Columns whose keys contain "_" are all hidden unless showMoreCurrencyValue is
                // "1".
                if(!isShowOtherCurrency){
                    isHidden =true;
                }else if (colKey.startsWith("summoney")) {
                    isHidden = isDebit;
                } else if (colKey.startsWith("debit") || colKey.startsWith("credit")) {
                    isHidden = !isDebit;
                }else if(colKey.startsWith("rate")){
                    isHidden = !isConvert;
                }
            } else if(colmun.getDim() != null) {
                // Entity, Account and Currency columns are never hidden by the same-value rule.
                if (isShowSameColmun ||
                        "Entity".equals(colmun.getDim().getNumber()) ||
                        "Account".equals(colmun.getDim().getNumber()) ||
                        "Currency".equals(colmun.getDim().getNumber())) {
                    isHidden = false;
                }else{
                    // Collects the distinct member ids of this column over the effective rows; a
                    // cell without one counts as 0. For example, ids {5,5,5} give {5}, so the
                    // column is hidden with default 5. Ids {5,7} keep it visible with default 0.
                    Set<Long> membIdList = effectRowList.parallelStream().map(r -> ((Long) getEffectiveSheet().getCell(r, colIndex).getUserObject("membid", 0L))).collect(Collectors.toSet());
                    Long memId;
                    if(membIdList.size() == 1 && LongUtil.isvalidLong(memId = membIdList.iterator().next())){
                        isHidden = true;
                        colmun.setDefaultValue(memId);
                    }else{
                        colmun.setDefaultValue(0L);
                    }
                }
            }
            // The sheet is touched only for a column still in its initial state or whose hidden
            // flag actually flips. A change to any dimension column triggers one F7 init after the
            // loop.
            if(colmun.isInit() || isHidden ^ colmun.isHidden()){
                colmun.setHidden(isHidden);
                colmun.setInit(false);
                getAdjustSheetHandler().setColumnVisible(new int[]{colIndex}, !isHidden);
                if(colmun.getDim() != null){
                    isNeedInitF7 = true;
                }
            }
        }
        if(isNeedInitF7){
            try {
                // The "setColumnVisble" marker exists only while initCommonF7 runs, and finally
                // removes it even if that call throws.
                getPageCache().put("setColumnVisble","");
                initCommonF7();
            }finally {
                getPageCache().remove("setColumnVisble");
            }
        }
    }

    @Override
    public void setVisible() {
        AdjustStyleNewContext ctx = new AdjustStyleNewContext(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId());
        ctx.setDataPerm(getOperationPerm());
        // The adjust-list property is true only when more than one adjustment list is shown.
        ctx.addProperty("showAdjustList", getShowAdjustList().size() > 1);
        AdjustShowStyleNewController.refreshManualSpreadShowStyle(getView(), ctx, isLinkPage(),  getAdjustModel());
        // Passes true when the user lacks operation permission or the bill is ratified, committed
        // or audited.
        setReportPanel(!getOperationPerm() || Arrays.asList(RptAdjustStatusEnum.RATIFY.status(), RptAdjustStatusEnum.COMMIT.status(), RptAdjustStatusEnum.AUDIT.status()).contains(getAdjustModel().getStatus()));
    }
}
