/*
 * Handles field changes on a multi-dimensional report form, mainly the shortcut scheme combo and
 * the page-dimension member pickers, and keeps the spread filter, the report tab model and the
 * toolbar in step with them. A member change is written into the browsing filter. If it changes
 * which report or template applies, reInitModel rebuilds the tab model through cacheService and
 * the schema is reloaded. After that the sheet is refreshed and the buttons are reset. A period or
 * year change that moves the template to a new version takes a different route: the serialized
 * postman in the form parameters is updated and the whole report is reloaded. State is shared
 * through the spread and template fields, the form custom parameters processtype,
 * before_processtype and reportpostman, and short-lived ThreadCache markers that stop a scheme
 * from overwriting the member the user just picked.
 */
package kd.fi.bcm.formplugin.report;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 多维报表
 *
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
    implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    /**
     * Used by reInitModel to fetch the tab model for the chosen report or template via
     * getReportModelByForce. Nothing in this class assigns it, so it must be set before a page
     * member change reaches reInitModel.
     */
    protected ReportCacheService cacheService;

    /**
     * 报表tab缓存
     */
    private ReportTabModel currTabModel;

    protected Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16 >> 1);

    /**
     * When true, reInitModel returns false if the lookup finds the same report id the current tab
     * already shows. propertyChanged treats that false as a failed rebuild and puts back the old
     * member.
     */
    protected boolean checkRep; // 是否校验报表是否有改变

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Both process-type parameters are read before branching, because resetFormShowParameter
        // needs the earlier saved type to decide whether to restore it.
        Object beforeType =  getView().getFormShowParameter().getCustomParam("before_processtype");
        Object type =  getView().getFormShowParameter().getCustomParam("processtype");
        // The shortcut combo is handled first, so the member-picker branch below never sees this
        // property.
        if ("shortcut_select".equals(e.getProperty().getName())) {
            String newvalue = (String) e.getChangeSet()[0].getNewValue();
            // The access state is adjusted for the new scheme number before the auto-save
            // decision, so it already holds on both paths.
            resetFormShowParameter(beforeType,type,newvalue);
            // When unsaved data must be offered for saving, the scheme is not loaded here. Loading
            // is left to whatever handles the shortcutchgcallback confirmation.
            if (needAutoSave() && !checkPeriodCanNotSave() && !isWorkPaperTemplate()) {// 明细工作底稿 不需要自动保存
                String oldvalue = (String) e.getChangeSet()[0].getOldValue();
                // Stored as "new;old", e.g. new "S1" and old "S2" give "S1;S2", so the callback
                // can either apply or roll back the switch.
                getPageCache().put("shortcutchangevalue", newvalue + ';' + oldvalue);
                this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin",
                    new Object[0]), "shortcutchgcallback");
            } else {
                // Without a pending save, the scheme is applied at once, with a full refresh.
                loadReportDataSelectScheme(newvalue, true);
            }
        } else if (!"spreadf7type".equals(e.getProperty().getName()) && !this.isTrueFlagInCache("isIgnoreChangeSaved") && isModified() && !isWorkPaperTemplate()
                && !"attachmenttype".equals(e.getProperty().getName())) {
            // Reaching this branch means the data is modified and no isIgnoreChangeSaved flag is
            // set. It also means the field is neither spreadf7type nor attachmenttype and the
            // template is not a detail working paper. In that case the page-member handling below
            // does not run.
            if (e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
                DynamicObject newMember = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newMember == null) {
                    newMember = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    getModel().setValue(e.getProperty().getName(), newMember.get("id"));
                }
            }
        }
        else if (checkControlKeyPrefix(this.getView(), e.getProperty().getName()) && !e.getProperty().getName().endsWith("_id")){
            // Only page-dimension picker controls reach here. Their "_id" companion properties are
            // excluded, so each change is handled once.
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String propname = e.getProperty().getName();
            if (member != null) {
                // Marks the control with its own name. loadReportDataSelectScheme skips any
                // control whose ThreadCache entry equals its key, so a scheme applied during this
                // request keeps the member just chosen.
                ThreadCache.put(propname,propname);
                // Page dimensions and the template version are captured before the change, so the
                // version comparison and checkPeriodAndScene later work against the previous
                // state.
                List<IDimension> pageDimensions = this.getSpreadModel().getFilter().getPageDomain().getDimensions(); //当前页面上的维度
                BigDecimal versionNumber = this.getTemplateModel().getVersionNumber();
                // A process or audit-trail member change can switch the access type in the same
                // way a shortcut scheme number does.
                if("bcm_processmembertree".equals(propname) || "bcm_audittrialmembertree".equals(propname)){
                    resetFormShowParameter(beforeType,type,member.getString("number"));
                }
                // A scenario change may move the period to the scenario's first period before the
                // model is rebuilt, so the rebuild sees the matching pair.
                changeSceneAndPeriod(member, propname);
                // 重新构造Model
                if (this.isReportPropertyChanged(propname) || isWorkPaperTemplate()) {
                    boolean result = this.reInitModel();
                    // 重新构造失败时还原原值
                    if (!result) {
                        // A failed rebuild (no usable template, or the same report under checkRep)
                        // writes the old member back through the model.
                        member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                        getModel().setValue(e.getProperty().getName(), member.get("id"));
                    }
                }
                if ("bcm_periodmembertree".equals(propname) || "bcm_fymembertree".equals(propname)) {
                    // Effectiveness is checked against the year, period and scenario ids the
                    // report currently holds, after any rebuild above.
                    boolean isEffect = checkEffivePeriod(); // 检查当前组织在所选期间是否生效
                    if (!isEffect) {
                        if (isWorkPaperTemplate()) { // 底稿模型暂不做处理
                            // A detail working paper keeps the new period without a notice or
                            // restore, and skips the rest of the handling, including
                            // forcePushCache.
                            return ;
                        }
                        this.getView().showTipNotification(
                                ResManager.loadKDString("当前组织在所选财年期间未生效。", "MultiTabWorkPaperPlugin_2", "fi-bcm-formplugin", new Object[0]));
                        member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                        // beginInit/endInit around a direct data-entity write restores the old
                        // member without raising another change event. setDataChanged(false) keeps
                        // the revert from counting as an edit.
                        getModel().beginInit();
                        getModel().setDataChanged(false);
                        getModel().getDataEntity().set(e.getProperty().getName(), member); // 还原值，不会触发事件
                        getView().updateView(propname);
                        getModel().endInit();
                        return;
                    }
                }
                // The view filter is remembered for the member the user picked, before any re-read
                // from the model.
                this.rememberPageViewDimFilter(e.getProperty().getName(), convertDyna2Map(member));
                if(!this.isVarDimension(propname)) {
                    // The member is re-read from the model because a restore or
                    // changeSceneAndPeriod may have altered it. Variable dimensions are not pushed
                    // into the spread filter.
                    member = (DynamicObject)this.getValue(e.getProperty().getName());
                    this.setDynaFilter2SpreadFilter(member);
                }
                // 明细底稿切换期间时不需要重新加载
                if (!isWorkPaperTemplate() && ("bcm_periodmembertree".equals(propname) || "bcm_fymembertree".equals(propname))) {
                    // If the period or year change moved the template to another version, the
                    // report is rebuilt from the postman instead of being refreshed, and the
                    // method returns early.
                    BigDecimal newVersionNumber = this.getTemplateModel().getVersionNumber();
                    if (!newVersionNumber.equals(versionNumber)) {
                        // The postman travels serialized in the form parameters, and a missing one
                        // stops the change with an exception.
                        String postmanSerial = (String) this.getFormCustomParam("reportpostman");
                        if (StringUtils.isEmpty(postmanSerial)) {
                            throw new KDBizException("not found ReportPostman Info!");
                        }
                        AbstractReportPostman postman = (AbstractReportPostman) this.deSerializedBytes(postmanSerial);
                        // After the re-read above, the id is the model's current period or year
                        // member, and it updates only the matching postman key.
                        Long mId = (Long) member.get("id");
                        if ("bcm_periodmembertree".equals(propname)){
                            postman.setPeriodPK(mId);
                        }
                        if ("bcm_fymembertree".equals(propname)){
                            postman.setYearPK(mId);
                        }
                        // The steps run in order (clear, collect from the updated postman, derive
                        // the filter info), so the common dimensions reflect the new period or
                        // year before loading.
                        this.clearCommonDimensionInfo();
                        this.collectCommonDimensionInfo(postman);
                        this.getCommonFilterDimensionInfo();

                        // Throws if the new version's period or scenario picker lacks the member
                        // the page showed before the change.
                        this.checkPeriodAndScene(pageDimensions);

                        this.loadReport();
                        // The updated postman is saved back, so the next change starts from the
                        // new period or year.
                        this.getView().getFormShowParameter().setCustomParam("reportpostman", toByteSerialized(postman));
                        this.destory();

                        return;
                    }
                }
                // For these dimensions the shortcut combo is rebuilt while matchpcscheme is set in
                // ThreadCache. The flag exists only for the duration of that call.
                if ("bcm_processmembertree".equals(propname)|| "bcm_audittrialmembertree".equals(propname) || "bcm_currencymembertree".equals(propname)|| propname.startsWith("bcm_userdefinedmembertree")) {
                    ThreadCache.put("matchpcscheme",true);
                    this.initShortcutSelectCombo();
                    ThreadCache.remove("matchpcscheme");
                }
                // The schema is reloaded only when the report or template may have changed, or for
                // detail working papers.
                if (this.isWorkPaperTemplate() || this.isReportPropertyChanged(propname)) {
                    reloadReportSchema();
                }
                this.refreshReport();
                // Entity, year, period and currency changes reset all buttons. Audit-trail and
                // process changes only affect the save button's writability.
                if("bcm_entitymembertree".equals(propname) || "bcm_fymembertree".equals( propname) ||
                    "bcm_periodmembertree".equals(propname) || "bcm_currencymembertree".equals(propname)) {
                    this.initBtnState();
                } else if("bcm_audittrialmembertree".equals(propname) || "bcm_processmembertree".equals(propname)){
                    this.setSaveBtnEnabe();
                }
                // 批注信息需要更新
                this.intWeaveInfo();

                this.changeDataUnitDisplay();

                // Client values and styles are pushed only when an entity is present. Detail
                // working papers skip the value push.
                if (!this.noEntity()) {
                    if (!this.isWorkPaperTemplate()) {
                        this.updateClientSpreadValues();
                    }
                    this.callBackControlSpreadStyle(null);
                }
                if (DimEntityNumEnum.ENTITY.getEntityNum().equals(propname)) {
                    this.setPageComponentEnable();
                }
            }
            else {
                // A cleared picker is set back to its old member directly on the data entity, with
                // no further processing.
                member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                this.getModel().getDataEntity().set(e.getProperty().getName(), member);
            }
            // The ignore flag is removed only in the member-picker branch.
            removeCache("isIgnoreChangeSaved");
        }
        // Runs on every path except the early returns for an ineffective period and for a version
        // reload.
        this.forcePushCache();
    }

    /**
     * Acts only on a scenario change when the period is on the page. Taking the first sceneperiod
     * entry's fbasedataid id inside beginInit/endInit updates the period without a period change
     * event.
     */
    protected void changeSceneAndPeriod(DynamicObject member, String propname) {
        if ("bcm_scenemembertree".equals(propname)) {
            if (checkPeriodInPage()) {
                this.getModel().beginInit();
                if (member != null && member.get("sceneperiod") instanceof DynamicObjectCollection && (!((DynamicObjectCollection) member.get("sceneperiod")).isEmpty())) {
                    Long periodid = ((DynamicObjectCollection) member.get("sceneperiod")).get(0).getDynamicObject("fbasedataid").getLong("id");
                    this.getModel().setValue("bcm_periodmembertree", periodid);
                    this.getView().updateView("bcm_periodmembertree");
                }
                this.getModel().endInit();
            }
        }
    }

    /**
     * Switches processtype to "cste" for the CSTE/EntityInput combination. Example: the scheme
     * number is "CSTE", the audit-trail member is "EntityInput" and the entity is not a leaf. The
     * first switch saves the previous type in before_processtype. Any other value restores that
     * saved type, which is never cleared here, so every restore uses the first saved type.
     */
    private void resetFormShowParameter(Object beforeType,Object type,String numOrEntity){
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair =
            getCurrentReportCommonParam4Pair();
        // The entity is looked up by the current report entity id and is used only for the leaf
        // test.
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(getModelNumber(),
            (Long) currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber()).p1);
        DynamicObject audObj = null;
        // Audit-trail and process members count only when the form has that field and the
        // dimension is not on rows or columns. Otherwise they count as an empty number.
        if(this.getModel().getDataEntityType().getProperties().containsKey("bcm_audittrialmembertree")){
            audObj = isOnRowOrColDim(DimTypesEnum.AUDITTRIAL.getNumber()) ? null
                : (DynamicObject) this.getModel().getValue("bcm_audittrialmembertree");
        }
        String audNumber = audObj == null ? "" : audObj.getString("number");
        DynamicObject processObj = isOnRowOrColDim(DimTypesEnum.PROCESS.getNumber()) ?
            null : (DynamicObject) this.getModel().getValue("bcm_processmembertree");
        String processNumber = processObj == null ? "" : processObj.getString("number");
        if("CSTE#EntityInput".equals(numOrEntity) || ("CSTE".equalsIgnoreCase(numOrEntity) && "EntityInput".equals(audNumber) && !entity.isLeaf())
            || ("EntityInput".equalsIgnoreCase(numOrEntity) && "CSTE".equals(processNumber) && !entity.isLeaf())){
            if (beforeType == null) {
                getView().getFormShowParameter().setCustomParam("before_processtype",type);
            }
            getView().getFormShowParameter().setCustomParam("processtype","cste");
        } else {// 非存过程方案时恢复原来的访问状态
            if (beforeType != null) {
                getView().getFormShowParameter().setCustomParam("processtype",beforeType);
            }
        }
        // Stores the changed parameters so they persist for later requests on this view.
        getView().cacheFormShowParameter();
    }

    /**
     * Collects the first member number of the Period and Scenario page dimensions captured before
     * the change. Each template page entry that has members, except year, is then checked against
     * the member numbers its picker now offers. Only a missing period or scenario member throws.
     * Other dimensions are looked up but never rejected.
     */
    private void checkPeriodAndScene(List<IDimension> dimensions){
        Set<String> excludedDims = new HashSet<>();
        excludedDims.add("bcm_fymembertree");
        String period = "Period";
        String scenario = "Scenario";
        Map<String,String> maps = new HashMap<>(16);
        for (IDimension dimension : dimensions) {
            IDimMember dimMember = (IDimMember)dimension.getMembers().get(0);
            if (period.equals(dimMember.getDimension().getNumber()) || scenario.equals(dimMember.getDimension().getNumber())) {
                maps.put(dimMember.getDimension().getNumber(),dimMember.getNumber());
            }
        }

        for (PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
            List<Member> members = e.getMembers();
            if (members != null && !members.isEmpty()) {
                String entityNum = e.getDimension().getMemberEntityNumber();
                if (excludedDims.contains(entityNum)){
                    continue;
                }
                Member m = members.get(0);
                String oldDimMemberNum = maps.get(m.getDimension().getNumber());
                String ctrlKey = sugarF7Key(entityNum,e.getDimension().getNumber());
                Set<String> allMembers = this.getAllMemberNumbers(ctrlKey);
                if (!allMembers.contains(oldDimMemberNum) && (entityNum.equals("bcm_periodmembertree") || entityNum.equals("bcm_scenemembertree") )) {
                    throw new KDBizException(ResManager.loadKDString("该版本在当前情景或期间不存在。", "AbstractMultiReportPlugin_832",
                            "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Queries the organisation tree for the report's current model, scheme, scenario, year and
     * period. It returns true only if the current organisation id is a node in that tree. The
     * lambda adds the currency number and name to each node's data.
     */
    protected boolean checkEffivePeriod() {
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        long yearid = (Long) idMap.get(DimTypesEnum.YEAR);
        long periodid = (Long) idMap.get(DimTypesEnum.PERIOD);
        long sceneId = (Long) idMap.get(DimTypesEnum.SCENARIO);
        Map<Long, MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(this.getModelId(), this.getSchemeId(), sceneId, yearid, periodid,
                Pair.onePair(() -> "currency.number, currency.name, simplename,", obj -> {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("currency.name", obj.getString("currency.name"));
                    map.put("currency.number", obj.getString("currency.number"));
                    return map;
                }));
        MemberTreeNode currentOrgNode = orgCache.get(getCurrentOrgInfo().p1);
        if (currentOrgNode == null) {
            return false;
        }
        return true;
    }

    /**
     * 自动加载，快捷选择
     *
     * @param combine 当前快捷选择下的项
     * @param isRefresh 是否需要刷新数据
     */
    protected String loadReportDataSelectScheme(String combine, boolean isRefresh) {
        if ("custom".equals(combine)) {
            return "custom";
        }
        ReportDataSelectScheme rdss = getAndFilterReportDataSelectScheme();
        if (rdss == null) {
            return "custom";
        }
        Map<String, SimpleIDNumberTreeNode> details = null;
        if(StringUtils.isNotEmpty(combine)){
            details = rdss.searchTreeNodeSchemeByNumber(combine);
        } else {
            // 自动匹配并带出多维度
            ReportDataScheme scheme = (ReportDataScheme) rdss.searchSchemeByFilter((Long) getRealOrgInfo().p1, getSpreadModel().getFilter());
            if(scheme != null){
                details = scheme.getTreeNodeSchemeDetails();
                combine = scheme.getNumber();
            }
        }
        if (details != null && !details.isEmpty()) {
            DynamicObject dy = getModel().getDataEntity();
            details.forEach((k, v) -> {
                // Detail keys are mapped to control keys. Controls marked in ThreadCache by
                // propertyChanged, and keys the form does not have, are skipped.
                String realKey = ReportDataSelectScheme.getCtrlKey(k);
                if ((ThreadCache.get(realKey) == null || !ThreadCache.get(realKey).toString().equals(realKey))
                    && dy.getDynamicObjectType().getProperty(realKey) != null) {
                    DynamicObject periodDyo = null;
                    if(getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree")
                        && getModel().getValue("bcm_periodmembertree") != null){
                        periodDyo = (DynamicObject)getModel().getValue("bcm_periodmembertree") ;
                    }
                    // The current period member is passed along with each detail, so the spread
                    // filter is set in the context of that period.
                    ReportDataSchemeUtil.setIDNumberTreeNodeFilter2SpreadFilter(getSpreadModel(), v, periodDyo);
                    // Written directly to the data entity, which raises no change event.
                    // updateView then shows the new member.
                    dy.set(realKey, ReportDataScheme.queryDynamicObjectById(v));
                    getView().updateView(realKey);
                    rememberPageViewDimFilter(realKey, ReportDataSchemeUtil.convertDyna2Map(v));
                }
            });
            // A new report or template is picked up once, after all details are applied, and the
            // schema is reloaded only if the rebuild succeeded.
            if (reInitModel()) {
                reloadReportSchema();
            }
            // The cached page member list is reset because several page members may have changed
            // at once.
            getSpreadModel().getFilter().getPageDomain().resetCachedMemberList();
            this.initBtnState();
            this.setSaveBtnEnabe();

            if (isRefresh) {
                refreshReport();
                changeDataUnitDisplay();
                this.updateClientSpreadValues();
                this.callBackControlSpreadStyle(null);
            }
            return combine;
        }
        return combine;
    }

    /**
     * For a normal report with an entity, save is disabled when the audit-trail dimension is on
     * rows or columns and EffectCombChecker says its member cannot be written.
     */
    protected void setSaveBtnEnabe(){
        if (isNormal() && !noEntity()) {
            boolean existAuditTrailDimension = isExistAuditTrailDimension(); // 审计试图维度 是否在行列上
            Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
            String auditTrailMemberNumber = pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null ?
                    pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).p2 : "";
            EffectCombChecker ecc = new EffectCombChecker(this.getModelId());
            if (!ecc.checkAtCanWrite(auditTrailMemberNumber) && existAuditTrailDimension) {
                this.setRPTEnable(false, "btn_save");
            } else {
                this.setRPTEnable(true, "btn_save");
            }
        }
        // Runs after the audit-trail check and sets btn_save again, together with the other
        // toolbar buttons, from the organisation read-only permission. A read-only template then
        // disables save once more.
        setRPTEnable(!isOnlyRead(), "btn_save", "btn_complete", "btn_checkupchk",
                "btn_convert", "btn_datacollect", "btn_mergesum", "btn_extdata2olap", "execcalculate"); // 底稿工具栏按钮
        if(!isOnlyRead() && this.getTemplateModel().getIsOnlyRead()){ // 模板只读时禁用保存
            setRPTEnable(!this.getTemplateModel().getIsOnlyRead(), "btn_save");
        }
    }

    protected boolean isOnlyRead() {
        boolean isOnlyRead = false;
        // Read-only holds only when orgpermvalue equals the string form of PermEnum.READONLY's
        // value. A missing parameter means editable.
        String orgPermValue = (String) this.getView().getFormShowParameter().getCustomParam("orgpermvalue");
        if (String.valueOf(PermEnum.READONLY.getValue()).equals(orgPermValue)) {
            isOnlyRead = true;
        }
        return isOnlyRead;
    }

    /**
     * 当前底稿模型是不是明细表模式 如果是明细表 比较复杂 需要兼容
     */
    protected boolean isWorkPaperTemplate() {
        // A template with no type is never treated as a detail working paper. Otherwise the type
        // must equal the MSN type.
        if(this.getTemplateModel().getTemplateType() == null){
            return false;
        }
        return this.getTemplateModel().getTemplateType().intValue() == TemplateTypeEnum.MSN.getType();
    }

    @Override
    protected boolean isFromQuery() {
        // Only the processtype value "query" counts. resetFormShowParameter can change that
        // parameter during the session.
        String processType = (String) this.getView().getFormShowParameter().getCustomParam("processtype");
        if ("query".equals(processType)) {
            return true;
        }
        return false;
    }

    protected boolean isFromCHKReport() {
        // Any non-null isFromCHKReport parameter counts, whatever its value.
        return this.getFormCustomParam("isFromCHKReport") != null;
    }

    protected boolean isFromEasyWorkBench() {
        // Always false here. Subclasses can override it to report that origin.
        return false;
    }

    /**
     * Builds a one-member dimension from the picked member. In the page domain it replaces the
     * page dimension. In the filter domain it also sets the member id and a parent_son number,
     * e.g. parent "P1" and number "C1" give "P1_C1". A dimension in neither domain leaves the
     * filter unchanged.
     */
    private void setDynaFilter2SpreadFilter(DynamicObject member) {
        IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
        IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
        dim.addMember(m);
        if (getSpreadModel().getFilter().getPageDomain().containsDimension(dim)) {
            // On a scenario change the current period member is pushed into the page domain first,
            // because changeSceneAndPeriod may have just moved it.
            if(dim.getNumber().equals(DimTypesEnum.SCENARIO.getNumber())
                && getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree")
                && getModel().getValue("bcm_periodmembertree") != null){// 切换情景时 期间有变化 需要整合到浏览容器中
                DynamicObject pmember = (DynamicObject) getModel().getValue("bcm_periodmembertree") ;
                IDimension pdim = ObjectConvertUtils.toIDimension(pmember.getDynamicObject("dimension"));
                IDimMember pm = ObjectConvertUtils.toDimMember(pmember, pdim);
                pdim.addMember(pm);
                getSpreadModel().getFilter().changePageDim(pdim);
            }
            getSpreadModel().getFilter().changePageDim(dim);
        }
        else if (getSpreadModel().getFilter().getFilterDomain().containsDimension(dim)) {
            ((DimMember) m).setId(member.getLong("id"));
            if (member.get("parent") != null) {
                ((DimMember) m).setPar_SonNum(member.getString("parent.number") + '_' + member.getString("number"));
            }
            // After the filter dimension changes, LinkReportUtil updates the row and column system
            // values in the spread model.
            getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
            LinkReportUtil.changeRCSysValue(dim, getSpreadModel());
        }
    }

    /**
     * 根据过渡容器信息重新加载Model
     */
    private boolean reInitModel() {
        // The report record is found from the current common filter. With no record, the report id
        // is cleared and a template is chosen by setRightTempalteId (except for detail working
        // papers), and false is returned if none fits. With a record, its report and template ids
        // are taken.
        DynamicObject report = queryReportRecord(this.commonFilterMap(), "id,template.id");
        ReportTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (report == null) {
            tabInfo.setReportId(null);
            if (!isWorkPaperTemplate()) {// 明细的工作底稿不处理
                boolean result = setRightTempalteId(tabInfo);
                if (!result) {
                    return false;
                }
            }
        } else {
            if (checkRep) {
                if (tabInfo.getReportId() != null && report.getString("id").equals(tabInfo.getReportId().toString())) {
                    return false;
                }
            }
            tabInfo.setReportId(report.getLong("id"));
            tabInfo.setTemplateId(report.getLong("template.id"));
        }

        // Forced lookup of the tab model for the chosen ids, followed by correctModelFilter,
        // before the browsing filter replaces the model's own.
        ReportTabModel tabModel = cacheService.getReportModelByForce(tabInfo);
        correctModelFilter(tabModel);
        // 用当前浏览状态容器替换掉模型容器
        tabModel.getSpreadModel().setFilter(getSpreadModel().getFilter());
        // Each filter dimension is applied again against the new spread model, so its row and
        // column system values match the current members.
        for (IDimension member : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
            tabModel.getSpreadModel().getFilter().changeFilterDim(member, tabModel.getSpreadModel());
            LinkReportUtil.changeRCSysValue(member, tabModel.getSpreadModel());
        }
        // The template and spread fields are swapped before caching, so the cached tab model and
        // tab manager hold the rebuilt state.
        this.template = tabModel.getTemplateModel();
        this.spread = tabModel.getSpreadModel();
        currTabModel = tabModel;
        cacheCurrentTabModel();
        cacherReportTabManager();
        return true;
    }

}
