/*
 * Serves a BI data-fetch integration. query picks a fetch context and executor from the "version"
 * parameter, then wraps the caller's params and the fetched data into one result map, turning
 * every failure into a KDBizException. getModels lists the CM- and RPT-type models the current
 * user may see, keyed by model number. The two getTemplates overloads list enabled common-type
 * templates either per model or per model and organisation. The organisation variant first
 * resolves org numbers to the template ids distributed to them, then turns those ids into
 * number/name pairs with a second query.
 */
package kd.fi.bcm.formplugin.intergration.bifetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.BIFetchContext;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.BIFetchContextV2;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.IBIFetchContext;

public class BIReportFetchMsServiceHelper{

    /**
     * Static logger shared by every instance; query starts its watch before logging the params.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(BIReportFetchMsServiceHelper.class);

    public Map<String, Object> query(Map<String, Object> param){
        log.startWatch();
        log.info( "--BIReportFetchMsServiceHelper--param:" + param );
        try {
            IBIFetchContext ctx;
            Map<String, Object> data;
            // Only the exact value "V2" selects the V2 context and executor. Any other value, or
            // none, falls back to the original pair. A non-String "version" fails the cast, and
            // the catch below turns that into a KDBizException.
            if( StringUtils.isNotEmpty((String) param.get("version")) && param.get("version").equals("V2")){
                ctx = new BIFetchContextV2(param);
                data = BIReportFetchServiceHelperV2.execute(ctx);
            } else {
                ctx = new BIFetchContext(param);
                data = BIReportFetchServiceHelper.execute( ctx );
            }
            if( DebugServiceHelper.isDebugModel() ) {
                log.info( "--BIReportFetchMsServiceHelper--" + data );
            }
            Map<String, Object> result = new HashMap<>(4);
            // Written into the caller's own param map, so the returned "param" entry and the
            // caller's map both carry realCurrency. It is the second element of the pair.
            if( ctx.getEC2RealCurrency() != null ){
                param.put("realCurrency", ctx.getEC2RealCurrency().p2);
            }
            result.put( "param", param );
            result.put( "data", data );
            return result;
        } catch( Exception e ) {
            log.error("--BIReportFetchMsServiceHelper--error\n" + ThrowableHelper.generateFirstThreadCauseMessageInfo( e, 30 ));
            // A business exception is rebuilt from its message alone, so the caller sees the
            // original text. Any other exception becomes a KDBizException whose message is the
            // same cause summary that was logged.
            if (e instanceof KDBizException) {
                throw new KDBizException(e.getMessage());
            } else {
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo( e, 30 ));
            }
        }
    }

    public Map<String, Object> getModels(){
        HasPermDimObjResult result = PermissionServiceHelper.getUserHasPermDimObjs( LongUtil.toLong( RequestContext.get().getUserId() ),
                "bcm_model" );
        QFilter qf;
        // A user with rights on all model objects gets an always-true filter, leaving only the
        // report-type filter to restrict the query.
        if( result.hasAllDimObjPerm() ) {
            qf = new QFilter( "1", "=", 1 );
        } else {
            Set<Long> modelids = MemberPermHelper.getLimitedModelListByUser();
            // Unions the permitted dimension objects into the set returned by MemberPermHelper, so
            // a model reachable either way is included.
            modelids.addAll(result.getHasPermDimObjs());
            qf = new QFilter( "id", "in", modelids );
        }
        // 过滤模型类型
        QFilter reporttype = new QFilter( "reporttype", "in",
                new String[]{ApplicationTypeEnum.CM.getOIndex(), ApplicationTypeEnum.RPT.getOIndex()} );
        // 查询模型
        DynamicObjectCollection modelDyns = QueryServiceHelper.query( "bcm_model",
                "number,shownumber,name,reporttype", new QFilter[]{qf, reporttype} );
        // 解析模型
        Map<String, Object> models = new HashMap<>(modelDyns.size());
        for( DynamicObject d : modelDyns ) {
            Map<String, Object> map = new HashMap<>(4);
            map.put( "shownumber", d.getString( "shownumber" ) );
            map.put( "name", d.getString( "name" ) );
            map.put("reporttype", d.getString("reporttype"));
            // Keyed by model number; if two rows share a number, the later row overwrites the
            // earlier one.
            models.put( d.getString( "number" ), map );
        }
        return models;
    }

    public Map<String, Object> getTemplates(List<String> modelNumbers){
        // modelNumbers must not be null, since its size is read before any query.
        Map<String, Object> result = new HashMap<>(modelNumbers.size());
        // 过滤模型
        QFilter qfModel = new QFilter("model.number", "in", modelNumbers);
        // Only templates whose status is "1" are returned.
        QFilter qfStatus = new QFilter("status", "=", "1");
        // 过滤模板类型
        QFilter qfType = new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection tmplDyns = QueryServiceHelper.query("bcm_templateentity",
                "number,name,model.number", new QFilter[]{qfModel, qfStatus, qfType} );
        tmplDyns.forEach(tmpl -> {
            // The inner map is created on a model's first template and put back each time. A model
            // with no matching template therefore never appears in the result.
            Map<String, String> map = (Map<String, String>) result.getOrDefault(tmpl.getString("model.number"), new HashMap<String, String>());
            map.put(tmpl.getString("number"), tmpl.getString("name"));
            result.put(tmpl.getString("model.number"), map);
        });
        return result;
    }

    // Map<模型number, Map<组织number, Map<模板number, 模板name>>>
    public Map<String, Map<String, Map<String, String>>> getTemplates(Map<String,List<String>> modelOrgNumbers){
        // key 模型number, value 模板id
        Map<String,Map<String,Set<Long>>> result = getTemplateIds(modelOrgNumbers);
        // 转换到key 模型number, value 模板number 、模板名称
        return convertToNumberName(result);
    }

    /**
     * 根据bcm_templateentity id 转换到number 和name
     */
    private Map<String, Map<String, Map<String, String>>> convertToNumberName(Map<String, Map<String, Set<Long>>> source) {
        // Empty or null input short-circuits so that no query with an empty id list is issued.
        if( source == null || source.isEmpty() ) {
            return new HashMap<>(0);
        }
        //收集所有的模板id
        Set<Long> templateIds = source.values().stream()
                .flatMap(innerMap1 -> innerMap1.values().stream())
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
        //重新获取所有的模板
        List<QFilter> qFilters = new ArrayList<>(1);
        // The set can be empty when no org had distributed templates; every org then ends with an
        // empty inner map.
        qFilters.add(new QFilter("id", "in", templateIds));
        qFilters.add(new QFilter("status", "=", "1"));
        // 过滤模板类型
        qFilters.add(new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));

        // Status and template type are checked again here. Ids distributed to an org but disabled
        // or of another type do not come back.
        DynamicObjectCollection templateDys = QueryServiceHelper.query("bcm_templateentity", "id,number,name", qFilters.toArray(new QFilter[0]));
        Map<String, Map<String, Map<String, String>>> target = new HashMap<>(source.size());
        // 1 循环模型
        for( Map.Entry<String, Map<String, Set<Long>>> outerEntry : source.entrySet() ) {
            String outerKey = outerEntry.getKey();
            Map<String, Set<Long>> middleMap = outerEntry.getValue();
            Map<String, Map<String, String>> convertedMiddleMap = new HashMap<>(middleMap.size());
            // 2 循环组织
            for( Map.Entry<String, Set<Long>> middleEntry : middleMap.entrySet() ) {
                String middleKey = middleEntry.getKey();
                Set<Long> ids = middleEntry.getValue();
                Map<String, String> innerMap = new HashMap<>();
                // 3取出模板
                for( Long id : ids ) {
                    // 3.1 循环所有的模板
                    for( DynamicObject template : templateDys ) {
                        if( id.equals( template.getLong( "id" ) ) ) {
                            innerMap.put( template.getString( "number" ), template.getString( "name" ) );
                            break;
                        }
                    }
                }
                // Every org from the source gets an entry, even when none of its ids matched.
                convertedMiddleMap.put( middleKey, innerMap );
            }
            target.put( outerKey, convertedMiddleMap );
        }
        return target;
    }

    /**
     * 获取分发了的可用的模板 id
     *
     * @param modelOrgNumbers 模型-org集合
     * @return Map< 模型number, Map< Org number, set< 模板id > > >
     */
    private Map<String, Map<String, Set<Long>>> getTemplateIds(Map<String,List<String>> modelOrgNumbers) {
        // Null or empty input yields an empty map, so the outer conversion also returns empty.
        if( modelOrgNumbers == null || modelOrgNumbers.isEmpty() ) {
            return new HashMap<>(0);
        }
        Map<String, Map<String, Set<Long>>> result = new HashMap<>(modelOrgNumbers.size());
        for( Map.Entry<String, List<String>> entity : modelOrgNumbers.entrySet() ) {
            String modelNumber = entity.getKey();
            List<String> orgNumbers = entity.getValue();
            // A blank model number is kept as a key with an empty org map, so the caller still
            // sees it in the result.
            if( StringUtils.isEmpty( modelNumber ) ) {
                result.put(modelNumber, new HashMap<>(0));
                continue;
            }
            long modelId = MemberReader.findModelIdByNum( modelNumber );
            // 0 is treated as "model not found"; such a model also maps to an empty org map, with
            // no org lookup.
            if( modelId == 0 ) {
                result.put(modelNumber, new HashMap<>(0));
                continue;
            }
            result.put(modelNumber, getTemplateIds(modelId, orgNumbers));
        }
        return result;
    }

    /**
     * 获取分发了的可用的模板 id
     *
     * @param modelId    模型id
     * @param orgNumbers org的number集合
     * @return Map< org number, set< 模板id > >
     */
    private Map<String, Set<Long>> getTemplateIds(long modelId, List<String> orgNumbers) {
        // No org numbers means no queries and an empty map for this model.
        if( orgNumbers == null || orgNumbers.isEmpty() ) {
            return new HashMap<>(0);
        }
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("number", "in", orgNumbers));
        // Only entity members whose copyfrom is 0 are considered.
        qFilters.add(new QFilter("copyfrom", "=", 0L));
        // 查询组织
        DynamicObjectCollection orgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,number", qFilters.toArray(new QFilter[0]));
        // 获取组织id
        Set<Long> orgIds = orgDys.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        // 获取组织分发的模板, key =组织id ,value=模板id
        Map<Long, Set<Long>> orgTemplateIds = TemplateDistributionOrgUtil.getOrgDisTemplateMap(modelId, orgIds);
        // key = number, value = id, 如果key相同,取value最大的
        Map<String, Long> orgNumberToId = orgDys.stream().collect( Collectors.toMap( o -> o.getString( "number" ), o -> o.getLong( "id" ), Long::max ) );
        Map<String, Set<Long>> orgTemplates = new HashMap<>(orgNumbers.size());
        // Each requested org number gets an entry in the input order. Blank, unresolved, or
        // template-less numbers map to an empty set. Example: orgs ["A","B"] where only A resolves
        // to id 5 with templates {7} gives {A={7}, B={}}.
        for( String orgNumber : orgNumbers ) {
            if( StringUtils.isEmpty( orgNumber ) ) {
                orgTemplates.put(orgNumber, new HashSet<>(0));
                continue;
            }
            Long orgId = orgNumberToId.get(orgNumber);
            if( orgId != null && orgTemplateIds.containsKey(orgId) ) {
                // Stores the set object held in orgTemplateIds rather than building a new one.
                orgTemplates.put(orgNumber, orgTemplateIds.get(orgId));
            } else {
                orgTemplates.put(orgNumber, new HashSet<>(0));
            }
        }
        return orgTemplates;
    }

}
