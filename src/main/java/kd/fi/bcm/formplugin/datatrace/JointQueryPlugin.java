/*
 * Opens the consolidation report process form in query-only mode inside this page's container as
 * soon as the page's data is created. openPage reads the model and template ids from the caller's
 * custom parameters. buildTemplate loads the template's report entity row and overwrites its
 * entity, year, period, scenario and currency ids with the viewpoint members passed in. The
 * resulting row drives a report postman, which is serialized into the child form's parameters
 * together with an isolation key and the entity's scheme. When the child form closes, the callback
 * closes this page too.
 */
package kd.fi.bcm.formplugin.datatrace;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;

public class JointQueryPlugin extends AbstractBaseFormPlugin {

    /**
     * Dimension numbers whose viewpoint member must be supplied, mapped to the template field that
     * receives it; a missing one aborts with an error.
     */
    private static final Map<String, String> dimNumberMustInputMap;
    /**
     * Dimension numbers that fall back to a model default member when no valid member id is
     * supplied, mapped to the template field that receives it.
     */
    private static final Map<String, String> dimNumberCommonMap;

    static {

        Map<String, String> mustInputMap = new HashMap<>(16);
        mustInputMap.put(DimTypesEnum.ENTITY.getNumber(), "entity.id");
        mustInputMap.put(DimTypesEnum.YEAR.getNumber(), "fyear.id");
        mustInputMap.put(DimTypesEnum.PERIOD.getNumber(), "period.id");

        Map<String, String> commonMap = new HashMap<>(16);
        commonMap.put(DimTypesEnum.SCENARIO.getNumber(), "scene.id");
        commonMap.put(DimTypesEnum.CURRENCY.getNumber(), "currency.id");

        // Made unmodifiable because these static maps are shared by every plugin instance.
        dimNumberMustInputMap = Collections.unmodifiableMap(mustInputMap);
        dimNumberCommonMap = Collections.unmodifiableMap(commonMap);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.openPage();
    }

    private void openPage() {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        // The cast expects the caller to store the id as a Long; any other boxed type fails here
        // with ClassCastException.
        final Long modelId = (Long) parameter.getCustomParams().get("modelId");
        if (!LongUtil.isvalidLong(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin",
                    new Object[0]));
        }
        final String modelNumber = MemberReader.findModelNumberById(modelId);
        final Long templateId = (Long) parameter.getCustomParams().get("templateId");
        if (!LongUtil.isvalidLong(templateId)) {
            throw new KDBizException(ResManager.loadKDString("请选择模板", "InvElimSelectPagePlugin_0", "fi-bcm-formplugin",
                    new Object[0]));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // buildTemplate may write numtomems into formShowParameter, so it must receive the same
        // instance that is shown at the end.
        DynamicObject template = buildTemplate(parameter, modelId, modelNumber, templateId, formShowParameter);
        // Read after buildTemplate, so this is the viewpoint entity rather than the one stored on
        // the template row.
        long entityId = template.getLong("entity.id");
        AbstractReportPostman postman = ReportPostmanFactory.getReportPostman(true, template);
        postman.addPair(template.get("template.id"), template.get("id"));
        formShowParameter.setCustomParam("ruleentity", Long.toString(entityId));
        formShowParameter.setCustomParam("isonlyquery", String.valueOf(true));
        formShowParameter.setCustomParam("isselectentitytab", true);
        formShowParameter.setFormId("bcm_cslreportprocess");
        formShowParameter.setCustomParam("processtype", "query");
        formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(modelId));
        // The isolation key needs the postman built from the overwritten template, since it reads
        // the entity, scenario, year, period and currency from it.
        String mutexisolation = this.getMenuPageId(postman);
        formShowParameter.setCustomParam("mutexisolation", mutexisolation);
        formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        formShowParameter.setCustomParam("cslscheme", getCslScheme(modelId, entityId));
        formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
        // A fresh 32-character hex id per opening, because the dashes of the UUID are stripped.
        formShowParameter.setCustomParam("groupId", UUID.randomUUID().toString().replaceAll("-", ""));
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        // Closing the child triggers closedCallBack below, which then closes this page.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "quit_process"));
        this.getView().showForm(formShowParameter);
    }

    private String getCslScheme(final Long modelId, final Long entityId) {

        final String selectedField = "id, number, belongscheme, parent.belongscheme";
        final QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("id", "=", entityId);
        // Filters on both model and entity id, so only the entity member of this model is matched.
        final DynamicObject memDy = QueryServiceHelper.queryOne("bcm_entitymembertree", selectedField, qFilter.toArray());
        return memDy.getString("belongscheme");

    }

    private DynamicObject buildTemplate(FormShowParameter parameter, Long modelId, String modelNumber, Long templateId, FormShowParameter formShowParameter) {
        String selectFiled = "id,template.id,model.id,entity.id,entity.copyfrom,scene.id,fyear.id,period.id,currency.id";
        // Only the template id filters the query; the dimension fields of the returned row are
        // replaced in the loop below.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_reportentity", selectFiled, new QFilter[]{new QFilter("template.id", "=", templateId)});
        if (Objects.isNull(template)) {
            throw new KDBizException(ResManager.loadKDString("请选择模板", "InvElimSelectPagePlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        // Keys are dimension ids as strings and values are member ids; the raw cast relies on the
        // caller having built the map that way.
        Map<String, Long> dimMembers = (Map) parameter.getCustomParams().get("dimMemberMap");
        if (dimMembers == null || dimMembers.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("视点页面维中不存在组织/期间/财年/币种。", "CslReportProcessPlugin_18", "fi-bcm-formplugin", new Object[0]));
        }
        Map<String, DynamicObject> dimDyoByModelId = MemberReader.getDimDyoByModelId(modelId);
        Map<String, String> num2mems = new HashMap<>(16);
        // Each model dimension falls into one of three cases. Entity, year and period must appear
        // in dimMembers. Scenario and currency take a model default when absent or invalid. Any
        // other dimension present in dimMembers is turned into its member number for numtomems,
        // and the rest are skipped.
        for (Map.Entry<String, DynamicObject> entry : dimDyoByModelId.entrySet()) {
            String dimNumber = entry.getKey();
            String dimId = entry.getValue().getString("id");
            if (dimNumberMustInputMap.containsKey(dimNumber)) {
                if (!dimMembers.containsKey(dimId)) {
                    throw new KDBizException(ResManager.loadKDString("视点页面维中不存在组织/期间/财年/币种。", "CslReportProcessPlugin_18", "fi-bcm-formplugin", new Object[0]));
                }

                template.set(dimNumberMustInputMap.get(dimNumber), dimMembers.get(dimId));
                continue;
            }
            if (dimNumberCommonMap.containsKey(dimNumber)) {
                Long memberId = dimMembers.get(dimId);
                if (!LongUtil.isvalidLong(memberId)) {
                    // For example, with no valid scenario member id the model's default scenario
                    // is used, and for currency the default currency is used.
                    memberId = dimNumber.equals(DimTypesEnum.SCENARIO.getNumber())
                            ? getDefaultScenrioId(modelNumber)
                            : getDefaultCurrencyId(modelNumber);
                }

                template.set(dimNumberCommonMap.get(dimNumber), memberId);
                continue;
            }
            if (!dimMembers.containsKey(dimId)) continue;

            // The dimension's membermodel tells MemberReader which member set to search for the
            // viewpoint member id.
            IDNumberTreeNode member = MemberReader.findMemberById(modelId.longValue(), entry.getValue().getString("membermodel"), dimMembers
                    .get(dimId));
            num2mems.put(dimNumber, member.getNumber());
        }

        // numtomems is only added when at least one extra dimension had a member, so the child
        // form sees no empty map.
        if (!num2mems.isEmpty()) {
            formShowParameter.getCustomParams().put("numtomems", num2mems);
        }
        return template;
    }

    private Long getDefaultScenrioId(String modelNumber) {

        return MemberReader.findScenaMemberByNum(modelNumber, ScenarioMemberEnum.MRPT.number).getId();
    }

    private Long getDefaultCurrencyId(String modelNumber) {
        return MemberReader.findCurrencyMemberByNum(modelNumber, CurrencyEnum.DC.number).getId();
    }


    /**
     * Joins the scenario, year, period and currency member numbers with '-'; numbers S, Y, P and C
     * give "S-Y-P-C".
     */
    private String isolationByPageFilterInfo(final AbstractReportPostman pm) {
        final String modelNum = MemberReader.findModelNumberById(pm.getModelPK());
        final List<String> otherDim = Lists.newArrayList(new String[]{
                MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(),
                MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(),
                MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber()});
        return Joiner.on('-').join(otherDim);
    }

    private String getMenuPageId(AbstractReportPostman pm) {
        // The entity id, this page id and the dimension string are concatenated with no separator
        // between them.
        return "Prefix_Ent_" + pm.getEntityPK(null)
                + getView().getPageId()
                + isolationByPageFilterInfo(pm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        getView().close();
    }
}
