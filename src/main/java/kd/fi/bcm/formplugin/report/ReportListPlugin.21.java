package kd.fi.bcm.formplugin.report;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.parameter.ParameterService;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckTaskHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

	private static final String model = "model";

	private static final String entity = "entity";

	private boolean isOpenWay;

	private boolean isOpenMultiPeriodReport = false;

	protected String getSuccessPrompt(String key) {
		// "套表" replaces %s only in the cycle-table status view, else "报表". Keys not listed get the
		// generic success message.
		String operate = (isCycleTablesView() && isShowCTStatus()) ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0]) :  ResManager.loadKDString("报表", "ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]);
		String message =  ResManager.loadKDString("%s操作成功。", "ReportListPlugin_145", "fi-bcm-formplugin", new Object[0]);
		switch (key) {
			case "baritemap_submit":
				message =  ResManager.loadKDString("%s上报成功。", "ReportListPlugin_149", "fi-bcm-formplugin", new Object[0]);
				break;
			case "baritemap_cancel":
				message =  ResManager.loadKDString("%s取消编制完成成功。", "ReportListPlugin_148", "fi-bcm-formplugin", new Object[0]);
				break;
			case "baritemap_ok":
				message =  ResManager.loadKDString("%s编制完成成功。", "ReportListPlugin_147", "fi-bcm-formplugin", new Object[0]);
				break;
			case "baritemap_return":
				message =  ResManager.loadKDString("%s打回成功。", "ReportListPlugin_146", "fi-bcm-formplugin", new Object[0]);
				break;
			default:
				break;
		}
		return String.format(message, operate);
	}

	private void actionResult() {
		// Permission is checked before any view is touched.
		doCheckPermission("bcm_chkspeechlist", "47150e89000000ac");
		IFormView mainPageView = getView().getMainView();

		if (mainPageView != null) {
			// The key ties one check-report view to each main page. An existing view is refreshed
			// with the current filters and reactivated rather than opened again.
			String pageId = getBizAppId() + "checkReport" + mainPageView.getPageId();
			IFormView childView = mainPageView.getView(pageId);
			if (childView != null) {
				updateChkReportF7(childView);
				childView.updateView();
				childView.activate();
				getView().sendFormAction(childView);
			}else{
				openNewTabView(pageId);
			}
		} else {
			// Without a main view, this list's own page id forms the key.
			openNewTabView(getBizAppId() + "checkReport" + getView().getPageId());
		}
		writeOperationLog( ResManager.loadKDString("查看检查报告", "ReportListPlugin_156", "fi-bcm-formplugin", new Object[0]),  ResManager.loadKDString("成功", "ReportListPlugin_157", "fi-bcm-formplugin", new Object[0]));
	}

	private void openNewTabView(String pageId) {
		Object model = getModel().getValue("model");
		Object cslscheme = getModel().getValue("cslscheme");
		Object scenario = getModel().getValue("scenario");
		Object year = getModel().getValue("year");
		Object period = getModel().getValue("period");
		Object currency = getModel().getValue("currency");
		Map<String, Object> values = new HashMap<>();
		values.put("page", "reportlist");
		values.put("model", model == null ? null : ((DynamicObject) model).getString("id"));
		values.put("KEY_MODEL_ID", model == null ? null : ((DynamicObject) model).getString("id"));
		// An empty scheme is sent as 0 rather than null, unlike the other dimensions.
		values.put("cslscheme", cslscheme == null ? Long.valueOf(0L) : ((DynamicObject) cslscheme).getString("id"));
		values.put("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
		values.put("year", year == null ? null : ((DynamicObject) year).getString("id"));
		values.put("period", period == null ? null : ((DynamicObject) period).getString("id"));
		values.put("currency", currency == null ? null : ((DynamicObject) currency).getString("id"));
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParams(values);
		showParameter.setPageId(pageId);
		// The new page is parented to the parent view when there is one, else to this list.
		if (getView().getParentView() != null) {
			showParameter.setParentPageId(getView().getParentView().getPageId());
		} else {
			showParameter.setParentPageId(getView().getPageId());
		}
		showParameter.setFormId("bcm_chkspeechlist");
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
		getView().showForm(showParameter);
	}

	private void updateChkReportF7(IFormView childView) {
		Object model = getModel().getValue("model");
		Object cslscheme = getModel().getValue("cslscheme");
		Object scenario = getModel().getValue("scenario");
		Object year = getModel().getValue("year");
		Object period = getModel().getValue("period");
		getModel().getValue("currency");
		IDataModel childViewModel = childView.getModel();
		// The writes happen between beginInit and endInit so they count as initialization rather
		// than user edits.
		childViewModel.beginInit();
		childViewModel.setValue("model", model == null ? null : ((DynamicObject) model).getString("id"));
		childViewModel.setValue("cslscheme", cslscheme == null ? Long.valueOf(0L) : ((DynamicObject) cslscheme).getString("id"));
		childViewModel.setValue("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
		childViewModel.setValue("year", year == null ? null : ((DynamicObject) year).getString("id"));
		childViewModel.setValue("period", period == null ? null : ((DynamicObject) period).getString("id"));
		childViewModel.endInit();
	}

	private void checkUpChk() {
		List<String> otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
		Map<String, String> map = getCurrentFilterParam(otherDim, "number");

		// A null map means the filter dimensions are not all chosen, so no check runs.
		if (map == null) {
			getView().showTipNotification( ResManager.loadKDString("请先选择维度成员。", "ReportListPlugin_57", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// A scheme that is not a DynamicObject gives id 0.
		long cslschemeId = getModel().getValue("cslscheme") instanceof DynamicObject ? ((DynamicObject) getModel().getValue("cslscheme")).getLong("id") : 0;
		QFilter filter = new QFilter("id", "in", getSelectedPks());
		// In the cycle-table status view, complete and committed reports are left out of the
		// check.
		if(isCycleTablesView() && isShowCTStatus()) {
			filter.and("reportstatus", "not in", new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
		}
		DynamicObjectCollection reportlist = QueryServiceHelper.query("bcm_reportlistentity", "entity,template,cycletable,template.id,template.number", new QFilter[]{ filter });

		CalContext ctx = new CalContext(map.get("model"), null, map.get("year"), map.get("period"), map.get("scenario"),
				map.get("currency"));
		ctx.setProperty("selecttemplatelist", reportlist);
		ctx.setProperty("cslSchemeId", cslschemeId);
		ctx.setProperty("reporttype", ReportServiceHelper.getReportType(isCsl(), isCWPReport(),isFromReportQuery()));
		ctx.setProperty("clickCheck", true);
		// A check task is created only when some selected report remains. For example, templates
		// T1 and T2 give batchChkTmp "T1,T2".
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(reportlist)) {
			ctx.setProperty("batchChkTmp", reportlist.stream().map(t -> t.getString("template.number")).collect(Collectors.joining(",")));
			ChkCheckTaskHelper.createTask(getPlugin(), Collections.singletonList(ctx), 2);
		}
	}


	/**
	 * 编制非财务信息 页签
	 */
	private void openNoFinanaialPage(DynamicObject template, String menuPageID, IFormView parentView) {
		BaseShowParameter base = new BaseShowParameter();
		base.setPageId(menuPageID);
		base.setFormId("bcm_nofinancialentity");
		base.setParentPageId(parentView.getPageId());
		Long NoFinanaialPK = getNoFinanaialPK(template);
		// Only a non-zero pk opens an existing record in edit mode with its report id. Otherwise
		// the form opens without a pk.
		if (NoFinanaialPK.longValue() != 0) {
			base.setPkId(NoFinanaialPK);
			base.setStatus(OperationStatus.EDIT);
			base.setCustomParam("reportid", template.getLong("report.id"));
		}
		base.setParentFormId(parentView.getEntityId());
		base.setCustomParam("listid", template.getLong("id"));
		base.setCustomParam("template_id", template.getLong("template.id"));
		base.setCustomParam("listPageID", getView().getPageId());
		base.setCustomParam("dimensionPk", getDimensionPK(template));

		base.setCaption(String.format( ResManager.loadKDString("编制非财务信息-%s", "ReportListPlugin_58", "fi-bcm-formplugin", new Object[0]), template.getString("template.name")));
		XkMergeUtils.setNewTabPage(getView().getFormShowParameter().getAppId(), parentView, base);
		parentView.showForm(base);
		getView().sendFormAction(parentView);
	}

	private void openMultTabReportProcessPage(DynamicObject[] templates) {
		if (templates == null) return;
		List<DynamicObject> notFinList = new ArrayList<>();
		List<DynamicObject> finList = new ArrayList<>();
		for (DynamicObject template : templates) {
			boolean isfintemplate = template.getBoolean("template.isfintemplate");
			boolean isoldtemplate = template.getBoolean("template.isoldtemplate");
			// One old-format template aborts the whole batch after the tip. Nothing is opened, not
			// even templates already sorted into the lists.
			if(isoldtemplate){
				SaveTemplateUtil.showOldTemplateTips(getModelId(),getView());
				return;
			}
			if (isfintemplate) {
				finList.add(template);
			} else {
				notFinList.add(template);
			}
		}
		/*
		 * 处理打开【非财务模板】的逻辑
		 */
		handleOpenNotFinTemplate(notFinList);
		/*
		 * 构建多页签
		 */
		LinkedHashMap<Long, List<DynamicObject>> linkedHashMap = TemplateUtil.groupTemplate(finList, isSelectEntityTab());
		if (linkedHashMap != null) {
			linkedHashMap.forEach((k, v) -> handleOpenFinTemplate(v));
		}
	}

	/**
	 * 打开：<br>
	 * 1.按模板排序，选多个模板打开一个“报表编制”多页签窗口，双击一个 模板只打开一个页签<br>
	 * 2.按实体排序，选多个实体打开一个“报表编制”多页签窗口，双击一个 实体只打开一个页签<br>
	 *
	 * @param templates
	 *            被选中的多个模板
	 */
	private void handleOpenFinTemplate(Collection<DynamicObject> templates) {
		AbstractReportPostman postman = null;
		Long templateId = null;
		for (DynamicObject template : templates) {
			// The postman is built from the first template of the group, so all templates in one
			// group must share its sort mode.
			if (templateId == null) {
				templateId = template.getLong("template.id");
			}
			if (postman == null) {
				postman = ReportPostmanFactory.getReportPostman(isSelectEntityTab(), template);
			}
			// The pair key is the tab axis. Sorting by entity makes one tab per template (key
			// template.id). Otherwise there is one tab per entity (key entity.id). The report id
			// is always the value.
			if(postman.isSortByEntity()){
				postman.addPair(template.get("template.id"), template.get("report.id"));
			} else {
				postman.addPair(template.get("entity.id"), template.get("report.id"));
			}
			postman.addReportListId(template.getLong("id"));

		}
		if (postman != null) {
			// 同一个模板的多页签，页面标识为模板id，按实体排序 则为实体id
			String menuPageID = getMenuPageId(postman);
			// This defaults to the page id. The report-processing branch below replaces it with
			// "bcm_reportlist", so all processing windows share one mutex key while query windows
			// stay per page.
			String mutexisolation = menuPageID;
			String openPageId  = "";
			// The cached form id is kept only while the window for this menuPageID still exists
			// under the main view. Otherwise model parameter CM055 picks the form again: true
			// gives bcm_unrefreshreport, false gives bcm_cslreportprocess. The choice is cached
			// for later opens.
			String cacheOpenPageId = getPageCache().get("openPageId");
			// 页面缓存可互斥页面是否为空
			if(StringUtils.isNotEmpty(cacheOpenPageId)&& getView() != null && getView().getMainView() != null
					&& getView().getMainView().getView(menuPageID) != null){
				openPageId = cacheOpenPageId;
			} else if(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),"CM055")){
				openPageId = "bcm_unrefreshreport";
				getPageCache().put("openPageId",openPageId);
			} else {
				openPageId = "bcm_cslreportprocess";
				getPageCache().put("openPageId",openPageId);
			}
			IFormView mainPageView = getView().getMainView();
			IFormView parentView = getView().getParentView();
			// The two lock probes run only without the new portal and with a main view. The open
			// lock at the next step is taken in every case.
			if (!ParameterService.isSupportNewPortal() && getView().getMainView() != null) {
				if (!BcmDLockUtil.tryOpenReport(menuPageID) || !BcmDLockUtil.tryOpenReportWhenSave(menuPageID)) {
					getView().showTipNotification( ResManager.loadKDString("前一报表操作未完成，界面已锁定，请刷新浏览器页面后重试。", "ReportListPlugin_134", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			}
			BcmDLockUtil.lockOpenReport(menuPageID);
			// An open window with this page id is reused. Each plugin that implements
			// IIncreaseReportTab gets the postman and appends its reports as new tabs, instead of
			// a second window opening.
			if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
				IFormView childFormView = mainPageView.getView(menuPageID);
				childFormView.activate();
				// 多页签已存在，将页数追加到页签
				FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childFormView.getService(FormViewPluginProxy.class);
				// postman is reassigned in the loop above, so the lambda needs this effectively
				// final copy.
				AbstractReportPostman pm = postman;
				pluginProxy.getPlugIns().forEach((e)->{
					if(IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
						((IIncreaseReportTab)e).increaseReportTab(pm);
					}
				});
				getView().sendFormAction(childFormView);
			} else {
				FormShowParameter formShowParameter = new FormShowParameter();
				// The selected tree node may be absent from the cache, and then null is passed.
				String selectedNodeId = getPageCache().get("entityselectedNodeId");
				formShowParameter.setCustomParam("ruleentity", selectedNodeId);
				// 是否是查询状态
				formShowParameter.setCustomParam("isonlyquery", String.valueOf(!isLeafPeriod() || isFromReportQuery()));
				formShowParameter.setCustomParam("isselectentitytab",isSelectEntityTab());
				formShowParameter.setPageId(menuPageID);
				// openway is passed only when true, so receivers must treat its absence as false.
				if(isOpenWay){
					formShowParameter.setCustomParam("openway",isOpenWay);
				}
				if (isFromReportQuery()) {
					formShowParameter.setFormId(openPageId);
					String moduleName =  ResManager.loadKDString("报表查询", "ReportListPlugin_62", "fi-bcm-formplugin", new Object[0]);
					String caption = getOpenFormDynamicObject(postman).getString("name");
					formShowParameter.setCustomParam("processtype", "query");
					formShowParameter.setCaption(surgeCaption(moduleName, caption,postman));
				} else {
					formShowParameter.setFormId(openPageId);
					String moduleName =  ResManager.loadKDString("报表编制", "ReportListPlugin_63", "fi-bcm-formplugin", new Object[0]);
					DynamicObject entity = getOpenFormDynamicObject(postman);
					DynamicObject model = (DynamicObject) getModel().getValue("model");
					String number = model.getString("number");
					formShowParameter.setCustomParam("model_number",number);
					formShowParameter.setCaption(surgeCaption(moduleName, entity.getString("name"), postman));

					if(postman.isSortByEntity()){
						formShowParameter.setCustomParam("orgpermvalue",getOrgMemberPerm(entity.getString("id")).toString());
					}else{
						// Here the postman is not sorted by entity, so each pair was keyed by
						// entity id. The first pair therefore gives the entity for the permission
						// lookup. The list is never empty, because postman is only non-null after
						// at least one addPair.
						formShowParameter.setCustomParam("orgpermvalue",getOrgMemberPerm(((Pair) postman.getPairs().get(0)).p1.toString()).toString());
					}
					formShowParameter.setCustomParam("processtype", "rpt");
					formShowParameter.setCustomParam("menutype", "report");
					mutexisolation = "bcm_reportlist";
				}
				formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(getModelId()));
				formShowParameter.setCustomParam("mutexisolation", mutexisolation);
				// The whole postman is passed to the opened form in serialized bytes.
				formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
				if (isCM() && getModel().getValue("cslscheme") != null) {
					formShowParameter.setCustomParam("cslscheme", ((DynamicObject) getModel().getValue("cslscheme")).getString("id"));
				}
				formShowParameter.setCustomParam("listPageID", getView().getPageId());
				formShowParameter.setCustomParam("groupId", getPageCache().get("groupId"));
				// The quit_process close callback is registered only outside the XkEpm
				// integration.
				if(!IntergrationUtil.isXkEpm()){
					formShowParameter.setCloseCallBack(new CloseCallBack(this, "quit_process"));
				}
				// The window opens under the parent view only when both the parent view and the
				// main view exist. Otherwise it opens from this view.
				if (parentView != null && mainPageView != null) {
					formShowParameter.setParentPageId(parentView.getPageId());
					formShowParameter.setParentFormId(parentView.getEntityId());
					XkMergeUtils.setNewTabPage(getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
					parentView.showForm(formShowParameter);
					getView().sendFormAction(parentView);
				} else {
					XkMergeUtils.setNewTabPage(getView().getFormShowParameter().getAppId(), getView(), formShowParameter);
					getView().showForm(formShowParameter);
				}
			}
		}
	}

	protected String surgeCaption(String moduleName, String caption, AbstractReportPostman postman) {
		// For multi-period opens the caption includes the period name, as "module-period :
		// caption".
		if(isOpenMultiPeriodReport){
			String modelNum = getModelNum();
			return String.format("%s-%s : %s", moduleName,
					MemberReader.findPeriodMemberById(modelNum, (Long) postman.getPeriodPK()).getName(), caption);
		}
		return moduleName + " : " + caption;
	}

	/**
	 * 获取要打开的表单所需对象
	 */
	protected DynamicObject getOpenFormDynamicObject(AbstractReportPostman pm){

		DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(),
				"name,id,number",
				new QFilter[]{new QFilter("id","=", ConvertUtil.convertObjToLong(pm.getSortViewPK()))});

		// Template rows are returned as queried. For other rows, filterVersionOrgTree runs only
		// when year, period and scenario are all set. The queried row is returned either way.
		if("bcm_templateentity".equals(pm.getTabSort().getEntityNumber())){
			return entity;
		}

		DynamicObject year = (DynamicObject)getModel().getValue("year");
		DynamicObject period = (DynamicObject)getModel().getValue("period");
		DynamicObject scene = (DynamicObject)getModel().getValue("scenario");
		DynamicObjectCollection dys = new DynamicObjectCollection();
		dys.add(entity);
		if(year != null && period != null && scene != null){
			EntityVersioningUtil.filterVersionOrgTree(dys,getModelId(),year.getLong("id"),period.getLong("id"),scene.getLong("id"));
			return entity;
		}else {
			return entity;
		}

	}

	/**
	 * 处理非财务模板的打开逻辑
	 *
	 * @param templates
	 *            非财务模板
	 */
	private void handleOpenNotFinTemplate(List<DynamicObject> templates) {
		IFormView mainPageView = getView().getMainView();
		IFormView parentView = getView().getParentView();
		for (DynamicObject template : templates) {
			// One tab per template and entity pair under the parent page. Both the main view and
			// the parent view must be non-null here.
			String menuPageID = template.get("template.id") + parentView.getPageId() + template.getLong("entity.id");
			if (mainPageView.getView(menuPageID) == null) {
				openNoFinanaialPage(template, menuPageID, parentView);
			} else {
				IFormView childFormView = mainPageView.getView(menuPageID);
				childFormView.activate();
				getView().sendFormAction(childFormView);
			}
		}
	}

	/**
	 * 动态获取唯一页面标识
	 */
	protected String getMenuPageId(AbstractReportPostman pm) {
		// Under the new portal a random UUID is part of the id, so every open gets a distinct page
		// id and the reuse check further down never matches. Without the new portal the id is
		// deterministic, so opening the same selection again reuses its window.
		if (ParameterService.isSupportNewPortal()) {
			return getMenuPagePrefix() + UUID.randomUUID() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null))
					+ getView().getPageId() + isolationByPageFilterInfo(pm);
		}
		return getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + getView().getPageId()
				+ isolationByPageFilterInfo(pm);
	}

	/**
	 * 通过页面过滤信息隔离
	 */
	private String isolationByPageFilterInfo(AbstractReportPostman pm) {
		String modelNum = ((DynamicObject)getModel().getValue("model")).getString("number");
		// Scenario, year, period and currency numbers are joined with '-'. For example "ACT",
		// "FY", "P1" and "CNY" give "ACT-FY-P1-CNY". The same template or entity under other
		// filters therefore gets its own page. The model must be selected, or this dereferences
		// null.
		List<String> otherDim = Lists.newArrayList( MemberReader.findScenaMemberById(modelNum, (Long)pm.getScenarioPK()).getNumber(),
				MemberReader.findFyMemberById(modelNum, (Long)pm.getYearPK()).getNumber(),
				MemberReader.findPeriodMemberById(modelNum, (Long)pm.getPeriodPK()).getNumber(),
				MemberReader.findCurrencyMemberById(modelNum, (Long)pm.getCurrencyPK()).getNumber());
		return Joiner.on('-').join(otherDim);
	}

	private String getMenuPagePrefix() {
		// The prefixes keep entity-keyed and template-keyed page ids from colliding when the ids
		// are numerically equal.
		return isSelectEntityTab() ? "Prefix_Ent_" : "Prefix_Template_";
	}
}
