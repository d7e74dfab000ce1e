/*
 * Expands a form parameter that carries a dataToConvert entry (model number, template number and a
 * dimension-to-member-number map, as ReportProcessFormBuilder builds it) into the parameters the
 * linked report form reads. It resolves the model, template and member IDs, builds a report
 * postman for one template or entity, stores it serialized, and swaps dataToConvert for those
 * parameters. A parameter without the entry is left unchanged.
 */
package kd.fi.bcm.formplugin.ai.vector.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;

public class OpenFormUtils {
    private static final Log log = LogFactory.getLog(OpenFormUtils.class);
    public static final String DATATOCONVERT = "dataToConvert";
    private static final String NUMTOMEMS = "numtomems";
    private static final String FROMLINKQUERY = "fromlinkquery";

    /**
     * <p>从上层获取模板及维度信息组装成表单数据参数</p>
     *
     * @param fsp 待补充参数的表单参数，含dataToConvert时才处理
     */
    public static void checkAndbuildFormParams(FormShowParameter fsp) {
        // The results are merged back into this map at the end; the caption is the only other
        // thing set on fsp.
        Map<String, Object> customParams = fsp.getCustomParams();
        if (!customParams.containsKey(DATATOCONVERT)) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) customParams.get(DATATOCONVERT);
        String modelNumber = (String) map.get("modelnumber");
        String templateNumber = (String) map.get("templateNumber");
        Map<String, String> data = (Map<String, String>) map.get("data");
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        // A model ID of 0 from the member cache is taken as not found and triggers a direct query
        // on bcm_model by number.
        if (modelId == 0) {
            log.info("getmodeliderror:" + modelNumber);
            modelId = QueryServiceHelper.queryOne("bcm_model", "id",
                    new QFilter[]{new QFilter("number", "=", modelNumber)}).getLong("id");
        }
        // 通过模板编码查询对应模板
        QFBuilder templateQf = new QFBuilder();
        templateQf.add("number", "=", templateNumber);
        templateQf.add("model", "=", modelId);
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,usage,isonlyread",
                templateQf.toArray());
        // Without a template no form can be built, so the identifiers are logged and a
        // KDBizException is thrown.
        if (template == null) {
            log.info("modelNumber:" + modelNumber + ", templateNumber:" + templateNumber + ",modelId：" + modelId);
            throw new KDBizException("not found template by number");
        }

        long temId = template.getLong("id");
        // Each member number in data is resolved within its own dimension: entity, scenario, year,
        // period and currency.
        long orgId = MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.ENTITY.getNumber(),
                data.get(DimTypesEnum.ENTITY.getNumber())).getId();
        Map<String, Long> postmanMap = new HashMap<>(8);
        postmanMap.put("tem", temId);
        postmanMap.put("entity", orgId);
        postmanMap.put("scene", MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.SCENARIO.getNumber(),
                data.get(DimTypesEnum.SCENARIO.getNumber())).getId());
        postmanMap.put("fyear", MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.YEAR.getNumber(),
                data.get(DimTypesEnum.YEAR.getNumber())).getId());
        postmanMap.put("period", MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.PERIOD.getNumber(),
                data.get(DimTypesEnum.PERIOD.getNumber())).getId());
        postmanMap.put("currency", MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.CURRENCY.getNumber(),
                data.get(DimTypesEnum.CURRENCY.getNumber())).getId());
        postmanMap.put("model",modelId);
        // The same false flag goes to the postman factory and into isselectentitytab, so both
        // agree.
        boolean isSelectEntityTab = false;
        AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSelectEntityTab, postmanMap);
        // The pair key depends on how the postman sorts: the template ID when sorted by entity,
        // otherwise the org ID.
        if (postman.isSortByEntity()) {
            postman.addPair(temId, 0L);
        } else {
            postman.addPair(orgId, 0L);
        }
        Map<String, Object> formShowParameter = new HashMap<>();
        // The postman is passed as serialized bytes under reportpostman.
        formShowParameter.put("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        formShowParameter.put("isselectentitytab", isSelectEntityTab);
        formShowParameter.put(NUMTOMEMS, data);
        formShowParameter.put(FROMLINKQUERY, true);
        formShowParameter.put("clear", false);
        formShowParameter.put("KEY_MODEL_ID", postman.getModelPK());
        formShowParameter.put("processtype", "query");
        formShowParameter.put("isonlyquery", "true");
        customParams.putAll(formShowParameter);
        // Removing dataToConvert after the merge makes a repeated call on the same parameter
        // return early.
        customParams.remove(DATATOCONVERT);
        fsp.setCaption(ResManager.loadKDString("联查", "FormulaLinkShowForm_1", "fi-bcm-formplugin"));
    }

}
