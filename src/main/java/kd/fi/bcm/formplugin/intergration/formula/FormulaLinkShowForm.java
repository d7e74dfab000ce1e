/*
 * Opens a linked-query report page for one entity and template. The constructor reads the link
 * context (entity, template, year, period, model, scene, cell and member maps) from a parameter
 * map and builds a report postman. showForm then checks entity permission, adds the report pair to
 * the postman, and either reactivates an existing page with the same page id or builds a new
 * report-process form. The page id is made from a tab-kind prefix, the sorted view's key and the
 * caller's page id, so repeated link queries for the same entity or template from one page reuse
 * one tab. Where a new page is hosted depends on getParentView and on whether the caller came from
 * a guide page.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;

public class FormulaLinkShowForm {

    private final static String PREFIX_ENT = "Prefix_Ent_";
    private final static String PREFIX_TEMPLATE = "Prefix_Template_";
    private static final String SELECTCELL = "selectCell";
    private static final String NUMTOMEMS = "numtomems";
    private static final String EXTENDNUMTOMEMS = "extendnumtomems";
    private static final String FROMLINKQUERY = "fromlinkquery";
    /**
     * Loaded from the model's IS_LINKREP_BYATTR config. It is one of the conditions that must hold
     * for a new page to open in fill-in ("rpt") mode rather than query mode.
     */
    private boolean isLinkRepByAttr = false;
    private IFormView formView;
    private AbstractReportPostman postman;
    private long orgId;
    private long temId;
    private long yearId;
    private long periodId;
    private long modelId;
    private long sceneId;
    private boolean isSelectEntityTab;
    private String selectCell;
    private boolean clear;
    /**
     * Member-number maps passed unchanged to a newly opened page. A non-null numToMems also marks
     * that page with the fromlinkquery flag.
     */
    private Map<String, String> numToMems, extendNumToMems;

    /**
     * Only a Map parameter is read. Any other parameter, including a FormShowParameter, leaves
     * every field at its default and the postman unset.
     */
    public FormulaLinkShowForm(IFormView view, Object param, boolean isSelectEntityTab) {
        this.formView = view;
        if (!(param instanceof FormShowParameter)) {
            if (param instanceof Map) {
                Map<String, Object> map = (Map)param;
                // 初始化参数&服务
                this.postman = ReportPostmanFactory.getReportPostmanNoReport(isSelectEntityTab, (Map)param);
                // 从参数中读取联查信息
                this.orgId = (long)map.get("entity");
                this.temId = (long)map.get("tem");
                this.yearId = (long)map.get("fyear");
                this.periodId = (long)map.get("period");
                this.modelId = (long)map.get("model");
                this.sceneId = (long)map.get("scene");
                this.selectCell = (String)map.get("cell");
                this.numToMems = (Map<String, String>)map.get(NUMTOMEMS);
                this.extendNumToMems = (Map<String, String>)map.get(EXTENDNUMTOMEMS);
                this.isSelectEntityTab = isSelectEntityTab;
                // A missing "clear" key is treated as false.
                this.clear = map.get("clear") != null && (Boolean)map.get("clear");

                // Needs modelId, so it must run after the map values have been read.
                this.isLinkRepByAttr = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_LINKREP_BYATTR.getNumber());
            }
        }

    }

    public void showForm() {
        PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
        long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        // The check covers only the one target org, and it runs before the postman is changed, so
        // a denied link query leaves no pair behind.
        boolean isNoPerm = permissionService.isAllNoPerm(dimensionId, "bcm_entitymembertree", Collections.singletonList(orgId));
        if (isNoPerm) {
            throw new KDBizException(ResManager.loadKDString("无法进行联查，因为没有对应组织的权限。", "FormulaLinkShowForm_2", "fi-bcm-formplugin", new Object[0]));
        }
        // 添加报表片段
        if (postman.isSortByEntity()) {
            postman.addPair(temId, getReportId(postman, orgId, temId));
        } else {
            postman.addPair(orgId, getReportId(postman, orgId, temId));
        }

        IFormView mainPageView = this.formView.getMainView();
        IFormView parentView = getParentView(formView);

        // 创建/查找附页
        String menuPageID = getMenuPageId(postman);
        boolean fromGuide = GuidePageUtils.isFromGuide(formView);
        // True when there is no main view or the main view holds no page with this id. Only in
        // that case is a new page built.
        boolean mainPageIsNull = (mainPageView == null || mainPageView.getView(menuPageID) == null);

        if (!mainPageIsNull) {
            // 附页已存在, 激活并设置
            IFormView childFormView = mainPageView.getView(menuPageID);
            childFormView.getFormShowParameter().setCustomParam(SELECTCELL, this.selectCell);
            // 保存参数缓存后再获取插件代理
            childFormView.cacheFormShowParameter();
            childFormView.activate();
            // Every plugin of the existing page that implements IIncreaseReportTab receives the
            // postman, so it can add the newly paired report as another tab instead of opening a
            // second page.
            FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
            AbstractReportPostman pm = postman;
            pluginProxy.getPlugIns().forEach((e) -> {
                if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                    IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
                }
            });
            formView.sendFormAction(childFormView);
        } else {
            // 附页不存在，创建填报页面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setPageId(menuPageID);
            formShowParameter.setFormId("bcm_cslreportprocess");
            // 新建卡片的标题
            String moduleName = ResManager.loadKDString("联查", "FormulaLinkShowForm_1", "fi-bcm-formplugin", new Object[0]);
            String caption = getOpenFormCaption(postman);
            formShowParameter.setCaption(moduleName + " : " + caption);
            // The postman is handed over as serialized bytes, so the opened page works on its own
            // copy of the pair list.
            formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
            formShowParameter.setCustomParam("listPageID", formView.getPageId());
            formShowParameter.setCustomParam("isselectentitytab", isSelectEntityTab);
            if (StringUtils.isNotEmpty(selectCell)) {
                formShowParameter.setCustomParam(SELECTCELL, this.selectCell);
            }
            if (numToMems != null) {
                formShowParameter.setCustomParam(NUMTOMEMS, this.numToMems);
                formShowParameter.setCustomParam(FROMLINKQUERY, true);
            }
            if (extendNumToMems != null) {
                formShowParameter.setCustomParam(EXTENDNUMTOMEMS, this.extendNumToMems);
            }
            formShowParameter.setCustomParam("clear", clear);
            formShowParameter.setCustomParam("KEY_MODEL_ID", postman.getModelPK());
            QFBuilder builder = new QFBuilder("id", "=", temId);
            // The template row supplies usage and isonlyread, which decide the open mode below.
            DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,usage,isonlyread", builder.toArray());
            boolean isWrite = permissionService.isAllWritePerm(dimensionId, "bcm_entitymembertree", Collections.singletonList(orgId));
            // 有写权限、按属性联查报表开关开启且模板可编辑时以填报模式打开
            boolean openRpt = isWrite && isLinkRepByAttr && template.getString("usage").equals("1") && !template.getBoolean("isonlyread");
            // processtype and isonlyquery are always set together. For example, write permission
            // with the config switch on, usage "1" and isonlyread false gives "rpt"/"false"; if
            // any one of these fails, the page opens as "query"/"true".
            if (openRpt) {
                formShowParameter.setCustomParam("processtype", "rpt");
                formShowParameter.setCustomParam("isonlyquery", "false");
            } else {
                formShowParameter.setCustomParam("processtype", "query");
                formShowParameter.setCustomParam("isonlyquery", "true");
            }

            // No host page was found, so the form opens as a new tab directly from the calling
            // view.
            if (parentView == null) {
                // 设置新开标签页
                XkMergeUtils.setNewTabPage(formView.getFormShowParameter().getAppId(), formView, formShowParameter);
                formView.showForm(formShowParameter);
            } else {
                // 从指引页面进入时, 在主页面打开
                if (fromGuide && mainPageView != null) {
                    formShowParameter.setParentPageId(mainPageView.getPageId());
                    formShowParameter.setParentFormId(mainPageView.getEntityId());
                    XkMergeUtils.setNewTabPage(formView.getFormShowParameter().getAppId(), mainPageView, formShowParameter);
                    mainPageView.showForm(formShowParameter);
                    formView.sendFormAction(mainPageView);
                } else {
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    // 设置新开标签页
                    XkMergeUtils.setNewTabPage(formView.getFormShowParameter().getAppId(), parentView, formShowParameter);
                    parentView.showForm(formShowParameter);
                    formView.sendFormAction(parentView);
                }
            }

        }
    }


    /**
     * Matches the report on the postman's model, year, period, scenario and currency plus the
     * given entity and template. Returns the first match's id, or 0 when none exists.
     */
    private long getReportId(AbstractReportPostman postman, long orgid, long temId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", postman.getModelPK());
        qf.add("fyear", "=", postman.getYearPK());
        qf.add("period", "=", postman.getPeriodPK());
        qf.add("scene", "=", postman.getScenarioPK());
        qf.add("currency", "=", postman.getCurrencyPK());
        qf.add("entity", "=", orgid);
        qf.add("template", "=", temId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "id", qf.toArray());
        return report == null ? 0L : report.getLong("id");
    }

    /**
     * The prefix follows isSelectEntityTab, while the key follows the postman's isSortByEntity;
     * these are two separate flags. For example, an entity tab, entity key 100 and caller page id
     * "abc" give "Prefix_Ent_100abc".
     */
    private String getMenuPageId(AbstractReportPostman pm) {
        return this.getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null))
                + this.formView.getPageId();
    }

    private String getMenuPagePrefix() {
        return this.isSelectEntityTab ? PREFIX_ENT : PREFIX_TEMPLATE;
    }

    /**
     * Looks up the postman's sorted-view record in whichever entity the tab sort names. For a
     * template, the caption is the template name, or an empty string if the template is not found.
     * For an org, it is the name valid in the merge structure for the model, scene, year and
     * period, falling back to the cached member name.
     */
    private String getOpenFormCaption(AbstractReportPostman pm) {
        String entityNum = pm.getTabSort().getEntityNumber();
        DynamicObject entity = QueryServiceHelper.queryOne(entityNum, "name,id,number",
                new QFilter[] {new QFilter("id", "=", pm.getSortViewPK())});
        String name = "";
        if ("bcm_templateentity".equals(entityNum)) {
            if (entity != null) {
                name = entity.getString("name");
            }
        } else {
            FilterOrgStructParam param = new FilterOrgStructParam(this.modelId, this.sceneId, this.yearId, this.periodId);
            List<Long> orgList = new ArrayList(1);
            orgList.add(entity.getLong("id"));
            // Returns only the orgs effective in that structure. An empty map means the org has no
            // effective version there, so the member cache name is used instead.
            Map<Long, String> orgIdNameMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, orgList);
            if (!orgIdNameMap.isEmpty()) {
                name = orgIdNameMap.values().stream().findFirst().get();
            } else {
                name = MemberReader.findEntityMemberById(this.modelId,entity.getLong("id")).getName();
            }
        }

        return name;
    }

    /**
     * Chooses the page that will host a new link page, and may return null. In the WF application
     * it climbs the parents until the next parent is the main view or has no page id. From a guide
     * page it keeps the direct parent. Otherwise it climbs to the application home page, returning
     * null if no ancestor is that page.
     */
    private IFormView getParentView(IFormView formView) {
        IFormView parentView = formView.getParentView();
        ApplicationTypeEnum sign = ModelUtil.queryApp(formView);
        if (ApplicationTypeEnum.WF == sign){
            // 向上查找, 直到上级页面为主页面或不存在
            while (parentView != null && parentView.getParentView() != null
                    && parentView.getParentView().getPageId() != null
                    && !parentView.getParentView().getPageId().equals(formView.getMainView().getPageId())){
                parentView = parentView.getParentView();
            }
        } else if (GuidePageUtils.isFromGuide(formView)) {
            // 从指引页面打开时直接使用父页面
        } else {
            // The CM application uses bcm_apphome as its home form; every other application uses
            // report_apphome_new.
            String appHome = ApplicationTypeEnum.CM == sign ? "bcm_apphome":"report_apphome_new";
            while (parentView != null ){
                if (parentView.getEntityId().equals(appHome)){
                    break;
                }
                parentView = parentView.getParentView();
            }
        }
        return parentView;
    }
}
