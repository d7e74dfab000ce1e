/*
 * Checks the same fetch parameters as BIFetchContext and turns them into id/number pairs. Unlike
 * that class, it resolves the entity through MemberReader using its full number and lets year and
 * period into the scope map. The constructor does everything in order: required-key check, model
 * load, member lookups, existence checks, permission check, process and currency resolution, then
 * scope parsing. Any failure throws KDBizException. A built instance is read only through the
 * getters and holds no filter strings.
 */
package kd.fi.bcm.formplugin.intergration.bifetch.ctx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class BIFetchContextV2 implements IBIFetchContext, Cloneable {
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(BIFetchContext.class);
    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> currency;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> org;
    private List<String> processList;
    private List<String> tmplList;
    /**
     * Extra dimension filters keyed by dimension number, each value a list of member numbers;
     * empty when no scope was passed.
     */
    private Map<String, Object> scope = new HashMap<>();
    /**
     * Set only when EC or DC was requested: the requested code paired with the org's actual
     * currency number.
     */
    private Pair<String, String> EC2RealCurrency;
    /**
     * Dimensions that come in as their own parameters; initScope skips them except Year and
     * Period.
     */
    private final Set<String> MUSTDIM = new HashSet<String>(){
        {
            add(SysDimensionEnum.Entity.getNumber());
            add(SysDimensionEnum.Scenario.getNumber());
            add(SysDimensionEnum.Year.getNumber());
            add(SysDimensionEnum.Period.getNumber());
            add(SysDimensionEnum.Process.getNumber());
            add(SysDimensionEnum.Currency.getNumber());
        }
    };

    /**
     * Requires non-null model, entity, scene, year, period and tmplList; an empty currency falls
     * back to the EC code and an empty processList to a new list. this.model is assigned before
     * handleProcess and initScope, which both read it, and checkPerm runs before process and
     * currency are derived.
     */
    public BIFetchContextV2(Map<String, Object> param) {
        String modelNum = (String) param.get("model");
        String orgNum = (String) param.get("entity");
        String sceneNum = (String) param.get("scene");
        String yearNum = (String) param.get("year");
        String periodNum = (String) param.get("period");
        String currencyNum = ObjectUtils.isEmpty(param.get("currency")) ? CurrencyEnum.EC.getNumber() : (String) param.get("currency");
        List<String> processList = ObjectUtils.isEmpty(param.get("processList")) ? new ArrayList<>() : (List<String>) param.get("processList");
        List<String> tmplList = (List<String>) param.get("tmplList");
        if (!(Objects.nonNull(modelNum) && Objects.nonNull(orgNum) && Objects.nonNull(sceneNum) &&
                Objects.nonNull(yearNum) && Objects.nonNull(periodNum) && Objects.nonNull(tmplList))) {
            throw new KDBizException(ResManager.loadKDString("缺失必要参数。", "BIFetchContext_0", "fi-bcm-formplugin", new Object[0]));
        }
        // The model is found by number; every later member query is limited to its id via
        // modelQFilter.
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number", new QFilter[]{new QFilter("number", "=", modelNum)});
        if (null == model) {
            throw new KDBizException(ResManager.loadKDString("传入的体系不存在。", "BIFetchContext_3", "fi-bcm-formplugin", new Object[0]));
        }
        this.model = Pair.onePair(model.getLong("id"), modelNum);
        QFilter modelQFilter = new QFilter("model", "=", model.getLong("id"));
        String orgNum4Check = orgNum;
        if (orgNum.contains("_")) {
            orgNum4Check = orgNum4Check.split("_")[0];
        }
        // The entity id comes from MemberReader by model number and the full entity number, suffix
        // included; the query then confirms that id in the model's entity tree and supplies its
        // number for handleProcess.
        long orgId = MemberReader.findEntityMemberByNum(modelNum, orgNum).getId();
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number", new QFilter[]{modelQFilter, new QFilter("id", "=", orgId)});
        DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter[]{modelQFilter, new QFilter("number", "=", sceneNum)});
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "id", new QFilter[]{modelQFilter, new QFilter("number", "=", yearNum)});
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter[]{modelQFilter, new QFilter("number", "=", periodNum)});
        // validate param
        validateParam(org, DimTypesEnum.ENTITY);
        validateParam(scene, DimTypesEnum.SCENARIO);
        validateParam(year, DimTypesEnum.YEAR);
        validateParam(period, DimTypesEnum.PERIOD);
        // check perm
        this.checkPerm(model, org);

        // Runs only after checkPerm has accepted the org.
        this.handleProcess(org, processList, modelQFilter);
        this.handleCurrency(org, year, period, currencyNum, modelQFilter);

        // The org pair uses the id from MemberReader with the number as passed.
        this.org = Pair.onePair(orgId, orgNum);
        this.scene = Pair.onePair(scene.getLong("id"), sceneNum);
        this.year = Pair.onePair(year.getLong("id"), yearNum);
        this.period = Pair.onePair(period.getLong("id"), periodNum);
        this.tmplList = tmplList;
        // Last step because initScope reads this.model.p1 to list the model's dimensions.
        initScope(param.get("scope"));
    }

    /**
     * Throws a localized "does not exist" error naming the dimension when the lookup returned
     * null.
     */
    private void validateParam(DynamicObject dyn, DimTypesEnum dim) {
        if (dyn == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("传入的%s不存在。", "BIFetchContext_4", "fi-bcm-formplugin", new Object[0]), dim.getName()));
        }
    }

    /**
     * Both a model with a DC currency member and a leaf org map to IRpt; only a non-leaf org in a
     * model without DC gets CS. An empty list receives that value; otherwise IRpt and CS entries
     * are overwritten, e.g. [CS, ERpt] for a leaf org becomes [IRpt, ERpt]. The list is changed in
     * place and stored.
     */
    private void handleProcess(DynamicObject org, List<String> processList, QFilter modelQFilter) {
        boolean isNewModel = QueryServiceHelper.exists("bcm_currencymembertree",
                new QFilter[]{modelQFilter, new QFilter("number", "=", CurrencyEnum.DC.getNumber())});
        boolean isLeaf = TreeStructureServiceHelper.isLeafMembNode("bcm_entitymembertree", org.getString("number"), model.p1);
        String process = isNewModel ? "IRpt" : isLeaf ? "IRpt" : "CS";
        if (processList.size() == 0) {
            processList.add(process);
        } else {
            for (int i = 0; i < processList.size(); i++) {
                if (processList.get(i).equals("IRpt") || processList.get(i).equals("CS")) {
                    processList.set(i, process);
                }
            }
        }
        this.processList = processList;
    }

    /**
     * EC and DC resolve to the org's currency for the given org, year and period and fill
     * EC2RealCurrency; any other code must be a currency member of the model or construction
     * fails.
     */
    private void handleCurrency(DynamicObject org, DynamicObject year, DynamicObject period,
                                String currencyNum, QFilter modelQFilter) {
        Long curId = 0L;
        String curNum = "";
        if (CurrencyEnum.EC.getNumber().equals(currencyNum) || CurrencyEnum.DC.getNumber().equals(currencyNum)) {
            // 功能币种、本位币
            DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgById(org.getLong("id"),
                    year.getLong("id"), period.getLong("id"));
            curId = orgCurrency.getLong("currency.id");
            curNum = orgCurrency.getString("currency.number");
            EC2RealCurrency = Pair.onePair(currencyNum, curNum);
        } else {
            DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number",
                    new QFilter[]{modelQFilter, new QFilter("number", "=", currencyNum)});
            validateParam(currency, DimTypesEnum.CURRENCY);
            curId = currency.getLong("id");
            curNum = currency.getString("number");
        }
        this.currency = Pair.onePair(curId, curNum);
    }

    /**
     * 检查体系和组织权限
     */
    private void checkPerm(DynamicObject model, DynamicObject org) {
        log.info(String.format("BIFetchContext userId is %s", LongUtil.toLong(RequestContext.get().getUserId())));
        // A model id in this set ends the check at once without looking at org permissions.
        Set<Long> modelids = MemberPermHelper.getLimitedModelListByUser();
        if (modelids.contains(model.getLong("id"))) {
            return;
        }
        // Full data permission on the model entity also skips the org check.
        HasPermDimObjResult result = PermissionServiceHelper
                .getUserHasPermDimObjs(LongUtil.toLong(RequestContext.get().getUserId()), "bcm_model");
        //用户拥有模型的全数据权限
        if (result.hasAllDimObjPerm()) {
            return;
        }
        // 组织维度ID
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", model.getLong("id"),
                DimEntityNumEnum.ENTITY.getNumber());
        // Refuses only when the model's permission service reports no permission at all on this
        // one org of the entity dimension.
        Set<Long> orgIds = new HashSet<>(2);
        orgIds.add(org.getLong("id"));
        if (PermissionServiceImpl.getInstance(model.getLong("id")).isAllNoPerm(orgDimId,
                "bcm_entitymembertree", orgIds)) {
            throw new KDBizException(
                    ResManager.loadKDString("用户无当前组织数据查询权限。", "BIFetchContext_2", "fi-bcm-formplugin", new Object[]{}));
        }

    }

    /**
     * Accepts a JSON string or an already parsed map; a parse failure becomes a KDBizException
     * from the cause's message. Keys that are not dimension numbers of the model are ignored, and
     * each kept value is split on commas from its string form.
     */
    private void initScope(Object scope) {
        if (scope == null) return;
        try {
            Map<String, Object> objectMap;
            if (scope instanceof String) {
                objectMap = (Map<String, Object>) JSONUtils.cast((String) scope, Map.class);
            } else {
                objectMap = (Map<String, Object>) scope;
            }
            List<String> dimensions = DimensionServiceHelper.getDimensionNumListByModel(model.p1);
            dimensions.forEach(d -> {
                // Year and Period are in MUSTDIM but pass here explicitly, so a year value "a,b"
                // is kept as [a, b]; Entity, Scenario, Process and Currency are still dropped.
                if ((!MUSTDIM.contains(d) || SysDimensionEnum.Year.getNumber().equals(d) || SysDimensionEnum.Period.getNumber().equals(d)) && objectMap.get(d) != null) {
                    this.scope.put(d, Arrays.asList(objectMap.get(d).toString().split(",")));
                }
            });
        } catch (IOException e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    @Override
    public Pair<Long, String> getCurrency() {
        return currency;
    }

    @Override
    public Pair<Long, String> getYear() {
        return year;
    }

    @Override
    public Pair<Long, String> getPeriod() {
        return period;
    }

    @Override
    public Pair<Long, String> getOrg() {
        return org;
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    @Override
    public Pair<Long, String> getScene() {
        return scene;
    }

    @Override
    public List<String> getProcessList() {
        return processList;
    }

    @Override
    public List<String> getTmplList() {
        return tmplList;
    }

    @Override
    public Map<String, Object> getScope() {
        return scope;
    }

    @Override
    public Pair<String, String> getEC2RealCurrency() {
        return EC2RealCurrency;
    }

}
