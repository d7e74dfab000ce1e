/*
 * Runs one or more selected business rules for an entity, scenario, year, period, currency and
 * process that the user picks in a dialog. At initialization the single-member pickers for five
 * dimensions are set up. When the form's data is created, the user's last saved choices are
 * restored and a default process is preset from the execute type passed in the form's custom
 * parameters. The process, period and fiscal-year pickers are narrowed by filters. On OK, each
 * rule is checked, parameterised, passed through a chain of guard checks and started. The choices
 * are then saved and "OK" is returned to the parent.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class BizRuleExecutePlugin extends AbstractBaseFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle {

    /**
     * Field names passed to the single-member picker setup and restored from the saved user
     * selection in afterCreateNewData. "process" is not listed, so it is neither restored from the
     * saved selection nor saved back.
     */
    private static final List<String> keys = Lists.newArrayList("currency", "entity", "period", "scenario", "year");

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("bar_ok");
        // Dimension numbers used to look up the model's dimension ids for the five pickers.
        List<String> dims = Lists.newArrayList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.SCENARIO.getNumber(),
                DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber());
        // The model id arrives as a string custom parameter and must parse as a long, or
        // Long.parseLong throws before any picker is set up.
        String modelId = (String) this.getFormCustomParam("KEY_MODEL_ID");
        QFilter filter1 = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter filter2 = new QFilter("number", "in", dims.toArray());
        // Rows are ordered by dimension number, so dimIds follow that sort order rather than the
        // order of the dims list.
        DynamicObjectCollection dimObjs = QueryServiceHelper.query("bcm_dimension", "id,number",
                new QFilter[]{filter1, filter2}, "number");
        List<Long> dimIds = new ArrayList<>();
        dimObjs.forEach(e -> dimIds.add(e.getLong("id")));
        SingleMemberF7Util.cacheSingleMemberF7ByModelId(getView(), getModel(), Long.parseLong(modelId), dimIds, keys, this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the before-select listener of the process field, so
        // beforeF7Select below can filter its list.
        BasedataEdit process = this.getControl("process");
        process.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("process".equals(key)) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The execute type code comes from the form's custom parameters and also decides the
            // filters in the else branch below.
            BizRuleExecuteTypeEnum enumByCode = BizRuleExecuteTypeEnum.getEnumByCode((String)this.getFormCustomParam("executeType"));
            // For execute types listed in EXECUTE_TYPE_CODES, the list is limited to this model's
            // processes whose long number contains "CCTotal!" and whose number is in the list
            // returned by getExecuteProcess.
            if (BizRuleConstant.EXECUTE_TYPE_CODES.contains(enumByCode.getCode())) {
                QFilter qFilter = new QFilter("model", "=", getModelId());

                List<String> process = getExecuteProcess(enumByCode);
                qFilter.and("longnumber", "like", "%CCTotal!%");
                qFilter.and("number", "in", process);
                listShowParameter.getListFilterParameter().setFilter(qFilter);
            }else {
                // Otherwise, a comma-separated id list in "alloprocessid" takes precedence and
                // restricts the list to exactly those ids.
                String alloprocess  = (String) this.getFormCustomParam("alloprocessid");
                if (StringUtils.isNotEmpty(alloprocess)){
                    String[] processsids = alloprocess.split(",");
                    // Each piece of the split string is converted with LongUtil.toLong before
                    // being used in the "in" filter.
                    QFilter filter = new QFilter("id","in",Arrays.stream(processsids).map(LongUtil::toLong).collect(Collectors.toList()));
                    listShowParameter.getListFilterParameter().setFilter(filter);
                }else {
                    // Without that list, any leaf process of the model is offered, except BPNone,
                    // TCF and members whose long number contains "TCF!".
                    QFilter qFilter = new QFilter("model", "=", getModelId());
                    qFilter.and("number", "not in", Lists.newArrayList("BPNone", "TCF"));
                    qFilter.and("longnumber", "not like", "%TCF!%");
                    qFilter.and("isleaf", "=", true);
                    listShowParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        }
    }

    // 获取允许执行的过程
    private List<String> getExecuteProcess(BizRuleExecuteTypeEnum enumByCode) {
        // Maps the execute type to the process numbers the picker may offer. For example, RPT_ONLY
        // in a model where isCM() is true yields EIRpt, IRpt, ERAdj, RAdj and CSTE. Types without
        // their own case get EIRpt alone.
        List<String> process = new ArrayList<>(10);
        switch (enumByCode) {
            // 仅报表 && 仅内转
            case RPT_ONLY:
            // XSYN_ONLY falls through to the RPT_ONLY case and gets the same list.
            case XSYN_ONLY:
                process.addAll(Arrays.asList("EIRpt", "IRpt", "ERAdj", "RAdj"));
                // CSTE is added for report-only and XSYN-only runs only when isCM() returns true.
                if (this.isCM()) {
                    process.add("CSTE");
                }
                break;
            case EQUITY_ONLY:
                process.addAll(Arrays.asList("ERAdj", "ADJ", "CADJ", "EJE", "CCADJ"));
                break;
            case INTR_ONLY:
                process.add("ADJ");
                break;
            case INT_ONLY:
                process.addAll(Arrays.asList("EIRpt", "IRpt", "CSTE"));
                break;
            default:
                process.add("EIRpt");
                break;
        }
        return process;
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only single-member picker sources are handled. getEntity gives the member tree entity,
        // which tells the period picker from the fiscal-year picker.
        Object eventSource = beforeF7SelectEvent.getSource();
        if (eventSource instanceof BasedataEditSingleMemberF7) {
            BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) eventSource;
            String dimNum = f7.getEntity();
            if ("bcm_periodmembertree".equals(dimNum)) {
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                // The scenario is read from the model first and from this.getValue only if the
                // model has none.
                DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
                if (null == scenarioDy) {
                    scenarioDy = (DynamicObject) this.getValue("scenario");
                }
                //周期配置是否存在
                DimensionServiceHelper.checkSPConfig(true, scenarioDy, getModelId(),
                        getPlugin().getView().getModel(), getPeriodLogo());

                // The period filter is applied twice: to the list's show parameter and to the
                // picker's own QFilter, both keyed by model id and scenario id.
                DimensionServiceHelper.buildPeriodFilter(getModelId(), scenarioDy.getLong("id"), formShowParameter);
                f7.getQFilter().and(DimensionServiceHelper.getFilter(getModelId(), scenarioDy.getLong("id")));
            }else if ("bcm_fymembertree".equals(dimNum)) {
                // The fiscal-year picker hides the members CurrentYear, LastYear and Year, so only
                // concrete years can be chosen.
                QFilter filter = new QFilter("number", "not in", new String[]{"CurrentYear", "LastYear", "Year"});
                f7.getQFilter().and(filter);
            }
        }
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_bizruleentity";
    }

    /**
     * Does a plain text search on the rule's debug content. If the rule refers to Year.CurrentYear
     * or Year.LastYear while no year is chosen, a KDBizException is thrown, and the same applies
     * to the period members. For example, content containing "Period.LastPeriod" with an empty
     * period field throws BizRuleExecutePlugin_1. Because it runs inside the click loop, rules
     * already started in earlier iterations stay executed.
     */
    private void checkParams(String content) {
        boolean isIncludeCurrentYear = (content.contains("Year.CurrentYear") || content.contains("Year.LastYear")) && this.getModel().getValue("year") == null;
        if (isIncludeCurrentYear) {
            throw new KDBizException(ResManager.loadKDString("业务规则中包含本年或上年，请选择财年的成员。", "BizRuleExecutePlugin_0", "fi-bcm-formplugin"));
        }
        boolean isIncludeCurrentPeriod = (content.contains("Period.CurrentPeriod") || content.contains("Period.LastPeriod")) && this.getModel().getValue("period") == null;
        if (isIncludeCurrentPeriod) {
            throw new KDBizException(ResManager.loadKDString("业务规则中包含本期或上期，请选择期间的成员。", "BizRuleExecutePlugin_1", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_ok".equals(key)) {
            // Ids of the rules to run, passed in by the opening form.
            List<Long> bizRuleIds = (List<Long>) this.getFormCustomParam("select_ids");
            String executeType = (String) this.getFormCustomParam("executeType");
            // Built once before the loop, so every rule runs with the same form selections.
            Map<String, Pair<String, Long>> map = getParams();

            // The model is loaded by id only to get its number, which keys the execution parameter
            // and the member lookups.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model", "id,number");
            String ecCurrency = "";
            DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
            if (entity != null) {
                // The root member "Entity" is rejected: the field is cleared and no rule runs.
                if ("Entity".equals(entity.getString("number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择其他组织。", "BizRuleExecutePlugin_2", "fi-bcm-formplugin"));
                    this.getModel().setValue("entity", null);
                    return;
                }
            }
            Map<Long, String> csMap = Maps.newHashMap();
            if (this.getModel().getValue("entity") != null) {
                csMap.put(entity.getLong("id"), entity.getString("number"));
            }
            // These keep their defaults of 0, "" and false unless a currency is chosen, because
            // only the currency branch fills them. With no currency, the parent-flow check is
            // skipped and the org counts as non-leaf.
            Long orgParent = 0L;
            String orgNumber = "";
            boolean isLeaf = false;
            for (Long bizRuleId : bizRuleIds) {
                // The "debug" field holds the rule text that checkParams scans.
                DynamicObject bizRuleObj = BusinessDataServiceHelper.loadSingle(bizRuleId, "bcm_bizruleentity", "number, catalog, debug");
                String content = bizRuleObj.getString("debug");
                this.checkParams(content);
                // A fresh parameter object is built per rule, keyed by the model number.
                BizRuleExecParam param = new BizRuleExecParam(object.getString("number"));
                param.setExecuteType(BizRuleExecuteTypeEnum.getEnumByCode(executeType));
                // Each dimension is added only when its number is present. Unselected fields come
                // from getNullOrNumber as (null, 0). Note that map pairs are (number, id) while
                // addCommonParamPair takes the id first.
                if (map.get("entity").p1 != null) {
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.ENTITY.getNumber(), map.get("entity").p2, map.get("entity").p1);
                }
                if (map.get("year").p1 != null) {
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.YEAR.getNumber(), map.get("year").p2, map.get("year").p1);
                }
                if (map.get("period").p1 != null) {
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.PERIOD.getNumber(), map.get("period").p2, map.get("period").p1);
                }
                boolean isECOrDC = false;
                if (map.get("currency").p1 != null) {
                    String currencyNumber = map.get("currency").p1;
                    // The entity node is looked up by the selected entity id under the model
                    // number.
                    IDNumberTreeNode org = MemberReader.findEntityMemberById(object.getString("number"), map.get("entity").p2);
                    // The second element of the returned pair replaces the currency number the
                    // user picked, and the member id is then looked up for that number.
                    Pair<String, String> orgCurrencyPair = TransMemberUtil.getTransOrgAndCurbyOrgId(org, getModelId(), map.get("process").p1, currencyNumber);

                    currencyNumber = orgCurrencyPair.p2;
                    Long currencyId = MemberReader.findCurrencyMemberByNum(object.getString("number"), currencyNumber).getId();
                    // If the currency cannot be determined, a tip is shown and the whole click
                    // ends, including all remaining rules.
                    if (currencyNumber == null || currencyId == -1) {
                        this.getView().showTipNotification(ResManager.loadKDString("对应币种不存在，请到维度管理检查该组织的币种变更记录。", "BizRuleExecutePlugin_10", "fi-bcm-formplugin"));
                        return;
                    }
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.CURRENCY.getNumber(), currencyId, currencyNumber);

                    // When the currency is DC or EC itself, it counts as the base currency.
                    // Otherwise the base currency is found by asking the same helper for "EC" on
                    // the same org and process. checkProcessAndCurrency compares against this
                    // value.
                    if ("DC".equals(currencyNumber) || "EC".equals(currencyNumber)) {
                        ecCurrency = currencyNumber;
                        isECOrDC = true;
                    }else {
                        ecCurrency = TransMemberUtil.getTransOrgAndCurbyOrgId(org, getModelId(), map.get("process").p1, "EC").p2;
                    }
                    // The parent id, leaf flag and number of the org are kept for the period, org
                    // and flow checks below.
                    orgParent = org.getParent().getId();
                    isLeaf = org.isLeaf();
                    orgNumber = org.getNumber();
                }
                if (map.get("scenario").p1 != null) {
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.SCENARIO.getNumber(), map.get("scenario").p2, map.get("scenario").p1);
                }
                if (map.get("process").p1 != null) {
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.PROCESS.getNumber(), map.get("process").p2, map.get("process").p1);
                }
                // The current rule id is put in the thread cache under "exclude_rule_id" before
                // this rule runs, and is overwritten on each iteration.
                ThreadCache.put("exclude_rule_id", bizRuleId);
                param.getCommonParam().addCommonParamPair(DimTypesEnum.PROCESS.getNumber(), map.get("process").p2, map.get("process").p1);

                // 仅股权重算执行类型
                if (param.getExecuteType() == BizRuleExecuteTypeEnum.INVEST_ONLY && !checkInvestOnlyCanRun(param, isLeaf, isECOrDC)) {
                    return;
                }
                // 特殊过程与组织互斥
                if (!checkProcessAndOrg(param, isLeaf)) {
                    return;
                }
                // 检查组织数据期间状态
                if (!checkPeriodStatus(param, orgNumber)) {
                    return;
                }
                // 特殊过程和流程状态互斥
                if (!checkFlowStatus(param, orgParent)){
                    return;
                }
                // 特殊过程与币种互斥
                if (!checkProcessAndCurrency(param, ecCurrency)) {
                    return;
                }

                // 检查是否引用锁定
                if (MergeControlHelper.isQuoteLocked(getModelId(), map.get("scenario").p2, map.get("year").p2, map.get("period").p2, map.get("entity").p2)) {
                    throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
                }
                // 关联过程下，组织编码不含“_”时替换为其虚拟组织
                boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(map.get("process").p1);
                if (isRelaProcess && map.get("entity").p1 != null && !map.get("entity").p1.contains("_")) {
                    String virtualEntity = MemberReader.findEntityMemberById(getModelId(), map.get("entity").p2).getVirtualEntity();
                    param.getCommonParam().getDimMemberPair(DimTypesEnum.ENTITY.getNumber());
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.ENTITY.getNumber(), map.get("entity").p2, virtualEntity);
                }
                param.setPaperTemplateNumber("");
                param.setCalcTypeWay("2");
                // Runs only the current rule with the parameter assembled above.
                BizRuleExecStarter.execBizRule(Lists.newArrayList( bizRuleId), param, true, true);
            }
            // Reached only when every rule passed its checks and ran. It persists the choices for
            // the next opening.
            this.saveUserSelect();
            this.getView().returnDataToParent("OK");
            this.getView().close();
        }
    }

    /**
     * 仅股权重算执行类型运行条件检测
     * @param param  执行参数
     * @param isLeaf 末级组织
     * @param isECOrDC 币种是否为EC或DC
     * @return 是否能执行
     */
    private boolean checkInvestOnlyCanRun(BizRuleExecParam param, boolean isLeaf, boolean isECOrDC) {
        // Reads the model's investment relation setting. If there is no row, or supportruleexc is
        // false, it fails with the ownership-settings tip. If the flag is set, the process must be
        // EIRpt, the org must not be a leaf, and the currency must be DC, EC or the entity's own
        // currency. For example, a chosen currency "USD" for an entity whose currency is "CNY"
        // fails.
        DynamicObject query = QueryServiceHelper.queryOne("bcm_invrelationset", "supportruleexc", new QFilter("model", "=", getModelId()).toArray());
        if (!Objects.isNull(query) && query.getBoolean("supportruleexc")) {
            Pair<Long, String> process = param.getCommonParam().getParams().get(DimTypesEnum.PROCESS.getNumber());
            if (!"EIRpt".equals(process.p2)) {
                this.getView().showTipNotification(ResManager.loadKDString("“仅股权重算”执行类型的规则只能定义在EIRpt过程上。", "BizRuleExecutePlugin_12", "fi-bcm-formplugin"));
                return false;
            } else if (isLeaf) {
                this.getView().showTipNotification(ResManager.loadKDString("“仅股权重算”执行类型的规则，只允许选择合并组织调试。", "BizRuleExecutePlugin_13", "fi-bcm-formplugin"));
                return false;
            } else {
                // The entity node is looked up by model number and entity number from the
                // parameter, not by id.
                IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(param.getModelNum(), param.getEntityNumber());
                if (!isECOrDC && !param.getCurrencyNumber().equals(entityNode.getCurrency())) {
                    this.getView().showTipNotification(ResManager.loadKDString("“仅股权重算”执行类型的规则，币种只可选DC、EC或合并组织的本位币种。", "BizRuleExecutePlugin_14", "fi-bcm-formplugin"));
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前体系的股权数据不允许规则写入，请到合并所有权设置页面修改股权查询参数配置。", "BizRuleExecutePlugin_15", "fi-bcm-formplugin"));
            return false;
        }
    }

    /**
     * 特殊过程只能选合并组织
     * @param wctx 执行参数
     * @param isLeaf 末级组织
     * @return 是否通过
     */
    private boolean checkProcessAndOrg(BizRuleExecParam wctx, boolean isLeaf) {
        // Processes listed in ONLY_EXECUTE_PROCESS_IN_MERGE_ORG are refused for leaf orgs. Since
        // isLeaf stays false when no currency was chosen, the check passes in that case.
        Pair<Long, String> process = wctx.getCommonParam().getParams().get(DimTypesEnum.PROCESS.getNumber());
        if (BizRuleConstant.ONLY_EXECUTE_PROCESS_IN_MERGE_ORG.contains(process.p2) && isLeaf) {
            this.getView().showTipNotification(ResManager.loadKDString("当前过程只对合并组织有效，请重新选择。", "BizRuleExecutePlugin_8", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 启用期间管理时，检查组织数据期间状态
     * @param wctx 执行参数
     * @param orgNumber 组织编码
     * @return 是否通过
     */
    private boolean checkPeriodStatus(BizRuleExecParam wctx, String orgNumber) {
        Pair<Long, String> scene = wctx.getCommonParam().getParams().get(DimTypesEnum.SCENARIO.getNumber());
        Pair<Long, String> year = wctx.getCommonParam().getParams().get(DimTypesEnum.YEAR.getNumber());
        Pair<Long, String> period = wctx.getCommonParam().getParams().get(DimTypesEnum.PERIOD.getNumber());
        // The check runs only when config CM012 is on for the model. It uses the ids (p1) of
        // scenario, year and period, and the org number, against the "datastatus" period status.
        if (ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM012.getNumber())) {
            boolean checkPeriodStatus = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber, scene.p1, year.p1, period.p1, "datastatus");
            if (!checkPeriodStatus) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前组织“%s”数据期间已关闭或未开启，无法进行操作。", "BizRuleExecutePlugin_9", "fi-bcm-formplugin"), orgNumber));
                return false;
            }
        }
        return true;
    }

    /**
     * 特殊过程和报表流程互斥
     * @param wctx 执行参数
     * @param orgParent 上级组织ID
     * @return 是否通过
     */
    private boolean checkFlowStatus(BizRuleExecParam wctx, Long orgParent) {
        // Parameter pairs hold the id in p1 and the number in p2, so status lookups use p1 and
        // process membership uses p2.
        Pair<Long, String> entity = wctx.getCommonParam().getParams().get(DimTypesEnum.ENTITY.getNumber());
        Pair<Long, String> process = wctx.getCommonParam().getParams().get(DimTypesEnum.PROCESS.getNumber());
        Pair<Long, String> scene = wctx.getCommonParam().getParams().get(DimTypesEnum.SCENARIO.getNumber());
        Pair<Long, String> year = wctx.getCommonParam().getParams().get(DimTypesEnum.YEAR.getNumber());
        Pair<Long, String> period = wctx.getCommonParam().getParams().get(DimTypesEnum.PERIOD.getNumber());

        // 本位币过程：默认币报表已提交
        if (BizRuleConstant.ONLY_EXECUTE_PROCESS_IN_EC.contains(process.p2)) {
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), Collections.singletonList(entity.p1),
                    scene.p1, year.p1, period.p1);
            McStatus mcStatus = mcStatusMap.get(entity.p1);
            if (mcStatus.getFlow().isSubmit()) {
                this.getView().showTipNotification(ResManager.loadKDString("ERpt-默认币报表已提交或已归档，无法执行业务规则调试。", "BizRuleExecutePlugin_4", "fi-bcm-formplugin"));
                return false;
            }
        }
        // 折算币过程：折算币报表已提交
        if (BizRuleConstant.NO_EXECUTE_PROCESS_IN_EC.contains(process.p2)) {
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), Collections.singletonList(entity.p1),
                    scene.p1, year.p1, period.p1);
            McStatus mcStatus = mcStatusMap.get(entity.p1);
            if (mcStatus.getPcFlow().isSubmit()) {
                this.getView().showTipNotification(ResManager.loadKDString("Rpt-折算币报表已提交或已归档，无法执行业务规则调试。", "BizRuleExecutePlugin_5", "fi-bcm-formplugin"));
                return false;
            }
        }

        // 有上层的流程，检查其流程状态
        if (orgParent != 0) {
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), Collections.singletonList(orgParent),
                    scene.p1, year.p1, period.p1);
            McStatus mcStatus = mcStatusMap.get(orgParent);
            if (mcStatus.getFlow().isSubmit()) {
                this.getView().showTipNotification(ResManager.loadKDString("上级“ERpt-默认币报表”已提交或已归档，无法执行业务规则调试。", "BizRuleExecutePlugin_6", "fi-bcm-formplugin"));
                return false;
            }
        }
        return true;
    }


    /**
     *指定特殊过程和币种互斥
     * @param wctx 执行参数
     * @param ecCurrency 本位币
     * @return 是否通过
     */
    private boolean checkProcessAndCurrency(BizRuleExecParam wctx, String ecCurrency) {
        Pair<Long, String> process = wctx.getCommonParam().getParams().get(DimTypesEnum.PROCESS.getNumber());
        Pair<Long, String> currency = wctx.getCommonParam().getParams().get(DimTypesEnum.CURRENCY.getNumber());
        // If either process or currency is missing from the parameter, there is nothing to
        // compare, so the check passes.
        if (process == null || currency == null) {
            return true;
        }
        if (BizRuleConstant.ONLY_EXECUTE_PROCESS_IN_EC.contains(process.p2)) {
            // Base-currency processes need a non-empty base currency equal to the chosen currency
            // number. For example, ecCurrency "EC" with currency "EC" passes, and an empty
            // ecCurrency always fails.
            if (!StringUtils.isNotEmpty(ecCurrency) || !ecCurrency.equals(currency.p2)) {
                this.getView().showTipNotification(ResManager.loadKDString("本位币过程不允许在非本位币币种上执行规则，请重新选择。", "BizRuleExecutePlugin_3", "fi-bcm-formplugin"));
                return false;
            }
        }
        if (BizRuleConstant.NO_EXECUTE_PROCESS_IN_EC.contains(process.p2)) {
            // Translated-currency processes fail only when the base currency is known and equals
            // the chosen currency.
            if (StringUtils.isNotEmpty(ecCurrency) && ecCurrency.equals(currency.p2)) {
                this.getView().showTipNotification(ResManager.loadKDString("折算币过程不允许在本位币币种上执行规则，请重新选择。", "BizRuleExecutePlugin_7", "fi-bcm-formplugin"));
                return false;
            }
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Looks up this user's saved selection for this model and this form id, the same triple
        // that saveUserSelect writes.
        String modelId = (String) this.getFormCustomParam("KEY_MODEL_ID");
        QFilter filter1 = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter filter2 = new QFilter("modifier", "=", Long.parseLong(RequestContext.get().getUserId()));
        QFilter filter3 = new QFilter("formid", "=", "bcm_bizruleexecuteform");
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_userselect", "entity, scenario, year, period, currency", new QFilter[]{filter1, filter2, filter3});
        if (obj != null) {
            for (String key : keys) {
                if ("process".equals(key)) {
                    continue;
                }
                // A zero id means nothing was saved for that field, so the field is left empty.
                if (obj.getLong(key) == 0) {
                    continue;
                }
                this.getModel().setValue(key, obj.get(key));
            }
        }

        // When an explicit process id list is passed, its first id is preselected as the process.
        String alloprocess = (String) this.getFormCustomParam("alloprocessid");
        if (StringUtils.isNotEmpty(alloprocess)){
            String[] processsids = alloprocess.split(",");
            this.getModel().setValue("process", processsids[0]);
        }else {
            Long processId = 0L;
            String executeType = (String) this.getFormCustomParam("executeType");
            BizRuleExecuteTypeEnum typeEnum = BizRuleExecuteTypeEnum.getEnumByCode(executeType);
            String modelNum = MemberReader.findModelNumberById(modelId);
            // The default process follows the execute type. RPT_ONLY, XSYN_ONLY, INT_ONLY and
            // INVEST_ONLY get EIRpt, the only process checkInvestOnlyCanRun accepts. EQUITY_ONLY
            // gets ERAdj and INTR_ONLY gets ADJ. Any other type leaves processId at 0, so no
            // process is set.
            switch (typeEnum) {
                // 仅报表 && 仅内转 && 股权
                case RPT_ONLY:
                case XSYN_ONLY:
                case INT_ONLY:
                case INVEST_ONLY:
                    processId = MemberReader.findProcessMemberByNum(modelNum, "EIRpt").getId();
                    break;
                case EQUITY_ONLY:
                    processId = MemberReader.findProcessMemberByNum(modelNum, "ERAdj").getId();
                    break;
                case INTR_ONLY:
                    processId = MemberReader.findProcessMemberByNum(modelNum, "ADJ").getId();
                    break;
                default:
                    break;
            }
            if (processId != 0L) {
                this.getModel().setValue("process", processId);
            }
        }
    }

    private void saveUserSelect() {
        // Stores the ids of the five picker fields, together with model, user and form id, so
        // afterCreateNewData can restore them on the next opening.
        UserSelectModel userSelectModel = new UserSelectModel();

        userSelectModel.setOrg(UserSelectUtil.getF7SelectId(this.getView(), "entity"));
        userSelectModel.setScene(UserSelectUtil.getF7SelectId(this.getView(), "scenario"));
        userSelectModel.setYear(UserSelectUtil.getF7SelectId(this.getView(), "year"));
        userSelectModel.setPeriod(UserSelectUtil.getF7SelectId(this.getView(), "period"));
        userSelectModel.setCurrency(UserSelectUtil.getF7SelectId(this.getView(), "currency"));
        userSelectModel.setModel((String) this.getFormCustomParam("KEY_MODEL_ID"));
        userSelectModel.setApplication(ApplicationTypeEnum.CM);
        userSelectModel.setOnlyModel(false);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        userSelectModel.setFormid("bcm_bizruleexecuteform");
        UserSelectUtil.savetUserSelect(userSelectModel);
    }

    private Map<String, Pair<String, Long>> getParams() {
        // Keyed by field name. Each pair holds the member number in p1 and the id in p2, and an
        // empty field gives (null, 0).
        Map<String, Pair<String, Long>> map = new HashMap<>();
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        map.put("entity", getNullOrNumber(entity));
        // For the EB or BGM-family applications checked here, the scenario field is ignored and a
        // fixed "NoScenario" with id 0 is used.
        if (ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(ModelUtil.queryApp(this.getView()))) {
            map.put("scenario", Pair.onePair("NoScenario", 0L));
        } else {
            DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
            map.put("scenario", getNullOrNumber(scenario));
        }


        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        map.put("year", getNullOrNumber(year));
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        map.put("period", getNullOrNumber(period));
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        map.put("currency", getNullOrNumber(currency));
        DynamicObject process = (DynamicObject) this.getModel().getValue("process");
        map.put("process", getNullOrNumber(process));
        return map;
    }

    private Pair<String, Long> getNullOrNumber(DynamicObject object) {
        // Turns an optional member into a (number, id) pair. A null member becomes (null, 0),
        // which callers test through p1.
        return object == null ? Pair.onePair(null, 0L) : Pair.onePair(object.getString("number"), object.getLong("id"));
    }

}
