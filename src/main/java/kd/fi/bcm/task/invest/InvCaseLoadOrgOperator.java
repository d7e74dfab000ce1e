/*
 * Runs a scheduled load of organizations into investment change cases, using the plan's JSON
 * parameter setting (keys year, cslscheme, period, entity, invcase). doOperation checks the
 * executor's permission on the change-handle page, then builds period and entity dimension scopes
 * from the config or from defaults. It hands them to InvCasePageDimLoadOrgService along with the
 * case ids the current user may not access. The field cslschemeId is set from the config, may be
 * replaced by getOrgIdByApi for open-API runs, and is then read when no entity is configured.
 */
package kd.fi.bcm.task.invest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.invest.changecase.InvCasePageDimLoadOrgService;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.invest.util.TreeBillPermUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.lang.StringUtils;

public class InvCaseLoadOrgOperator extends AbstractScheduleOperator {

    /**
     * Organization view id shared between doOperation and getOrgIdByApi; its value after the
     * getOrgIdByApi call is the one used for the root-entity lookup.
     */
    Long cslschemeId;

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        Map<String, String> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        Long modelId = planParam.getModelId();
        OperatorHelper.checkPermission(modelId,  "bcm_invchangehandle", "2D=BA/D4CEDJ", planParam.getExecutor());

        Long scenarioId = planParam.getScenarioId();
        long yearId = LongUtil.toLong(configMap.get("year"));
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        // Assigned before getOrgIdByApi is called below, so an open-API run overwrites this config
        // value with the API entity's organization view.
        cslschemeId = LongUtil.toLong(configMap.get("cslscheme"));
        Object periodObj = configMap.get("period");
        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(modelId);
        String periodStr = "";
        DimensionScope periodDs = new DimensionScope(modelId+"", schemeContext.getDimensionByNumber("Period"));
        if (periodObj != null) {
            // The stored value is a byte-serialized list of maps with "id" and "scope" entries; a
            // scope that is not an integer string makes Integer.parseInt throw.
            List<Map<String, String>> multiPeriods = (List<Map<String, String>>) ObjectSerialUtil.deSerializedBytes(periodObj.toString());
            if (!CollectionUtil.isEmpty(multiPeriods)) {
                multiPeriods.forEach(periodMap -> periodDs.addDimeMemRange(LongUtil.toLong(periodMap.get("id")), Integer.parseInt(periodMap.get("scope"))));
            }
        }
        // Computed even when year and period are configured, because its year part is still the
        // fallback for an invalid yearId.
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam,scenarioNumber, yearId, 0L);
        if (periodDs.isEmpty()) {
            // With no configured period, the scope defaults to the plan's calculated period (p2)
            // at range VALUE_10.
            periodDs.addDimeMemRange(yearAndPeriod.p2, RangeEnum.VALUE_10.getValue());
        }
        if (!LongUtil.isvalidLong(yearId)) {
            yearId = yearAndPeriod.p1;
        }
        periodStr = SerializationUtils.serializeToBase64(periodDs);

        Object entityObj = configMap.get("entity");
        // For open-API runs this returns a re-serialized entity list; otherwise entityObj is
        // returned unchanged.
        entityObj = getOrgIdByApi(planParam,entityObj);
        Set<String> entityNumberSet = new HashSet<>();
        if (entityObj != null) {
            List<Map<String, String>> multiEntityObjs = (List<Map<String, String>>) ObjectSerialUtil.deSerializedBytes(entityObj.toString());
            if (!CollectionUtil.isEmpty(multiEntityObjs)) {
                DimensionScope entityDs = new DimensionScope(modelId+"", schemeContext.getDimensionByNumber("Entity"));
                multiEntityObjs.forEach(entityMap -> entityDs.addDimeMemRange(LongUtil.toLong(entityMap.get("id")), Integer.parseInt(entityMap.get("scope"))));
                entityNumberSet.addAll(entityDs.getResolveScopes());
                if (CollectionUtil.isEmpty(entityNumberSet)) {
                    // An explicit entity list that resolves to no numbers becomes null, which
                    // skips the service call and returns (true, "").
                    entityNumberSet = null;
                }
            }
        } else {
            // 未指定组织时，取该组织视图根节点下的全部组织
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), "Entity");
            // Picks the first top-level child of the Entity root whose "cslscheme.id" equals
            // cslschemeId; if none matches, the set stays empty but non-null, so the service is
            // still called.
            Optional<IDNumberTreeNode> rootOp = entityNode.getChildren().stream().filter(node -> cslschemeId.equals(node.getProperty("cslscheme.id"))).findFirst();
            if (rootOp.isPresent()) {
                DimensionScope entityDs = new DimensionScope(modelId+"", schemeContext.getDimensionByNumber("Entity"));
                entityDs.addDimeMemRange(rootOp.get().getId(), RangeEnum.VALUE_50.getValue());
                entityNumberSet.addAll(entityDs.getResolveScopes());
            }
        }

        Object invcase = configMap.get("invcase");
        Set<Long> invcaseSet = Collections.emptySet();
        if (invcase != null) {
            // Comma-separated case ids; entries rejected by LongUtil.isvalidLong are dropped, so
            // "12,,34" yields {12, 34}.
            invcaseSet = Arrays.stream(invcase.toString().split(",")).filter(LongUtil::isvalidLong).map(LongUtil::toLong).collect(Collectors.toSet());
        }
        if (entityNumberSet != null) {
            InvCasePageDimLoadOrgService loadOrgService = new InvCasePageDimLoadOrgService(modelId, cslschemeId, scenarioId, yearId);
            // An empty case set selects ALL_CASE, a non-empty one SELECTED; cases the user lacks
            // permission on are passed alongside either way.
            ResultBox resultBox = loadOrgService.doHandleLoadOrg(periodStr, entityNumberSet, invcaseSet,
                    CollectionUtil.isEmpty(invcaseSet) ? InvCasePageDimLoadOrgService.CaseScopeEnum.ALL_CASE.getCode(): InvCasePageDimLoadOrgService.CaseScopeEnum.SELECTED.getCode(), getNoPermCase(modelId));
            String messageText = resultBox.getMessageText();
            // A blank service message is replaced by the localized "no change records" text, so
            // the returned set always holds one message.
            if (StringUtils.isBlank(messageText)) {
                messageText = ResManager.loadKDString("无变动记录", "InvCaseLoadOrgOperator_1", "fi-bcm-formplugin", new Object[0]);
            }
            return Pair.onePair(!resultBox.isError(), Collections.singleton(messageText));
        }
        return Pair.onePair(true, Collections.singleton(""));
    }

    /**
     * 获取当前用户没权限的变动方案
     */
    private List<Long> getNoPermCase(Long modelId) {
        // Built with a null view, unlike the parameter page's equivalent call; it pairs the
        // template catalog tree with the change-case bill to collect the entry ids without
        // permission.
        return new TreeBillPermUtil(null).setModelId(String.valueOf(modelId))
                .setEntityNameLTree("bcm_templatecatalog")
                .setEntityNameRBill("bcm_invchangecaseentity")
                .noPermEntryIds();
    }


    @Override
    public Object getOrgIdByApi(PlanParam planParam,Object orgInfo){
        // Only open-API runs are altered; scheduled runs keep the configured entity value.
        if(planParam.isFromOpenApi()) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(planParam.getModelId()), Long.valueOf(planParam.getEntityIdFromApi()));
            // The organization view comes from the API entity's "cslscheme.id" property, or 0 when
            // that entity is not found.
            cslschemeId = entityNode == IDNumberTreeNode.NotFoundTreeNode ? Long.valueOf(0L) : (Long) entityNode.getProperty("cslscheme.id");
            // A missing entity config is treated as an empty list before it is handed to the
            // parent implementation.
            List<Map<String, String>> multiEntityObjs = orgInfo == null ? new ArrayList<>() : (List<Map<String, String>>) ObjectSerialUtil.deSerializedBytes(orgInfo.toString());
            // Re-serialized so doOperation can deserialize it the same way as a configured entity
            // value.
            return ObjectSerialUtil.toByteSerialized(super.getOrgIdByApi(planParam,multiEntityObjs));
        }
        return orgInfo;
    }
}
