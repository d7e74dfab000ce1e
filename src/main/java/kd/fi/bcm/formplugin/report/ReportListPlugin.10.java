package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage
{

	/**
	 * When true, the currency dimension is skipped entirely in handleTemplateViewPageDim, so
	 * currency can never mark a template out of range.
	 */
	boolean initTempTree_BeforeOrgTree = false;

	/**
	 * Visits children before the parent and collects every node id into orgIds. Nodes whose
	 * storage type is SHARE are left out of orgIdsWithoutShareNode.
	 */
	private void getPermOrg(OrgTreeNode orgroot, Set<Long> orgIds, Set<Long> orgIdsWithoutShareNode)
	{
		if (orgroot.getChildren() != null && !orgroot.getChildren().isEmpty()) 
		{
			for (ITreeNode<Object> tn : orgroot.getChildren()) 
			{
				getPermOrg((OrgTreeNode) (Object) tn, orgIds, orgIdsWithoutShareNode);
			}
		}
		orgIds.add(orgroot.getId());
		if (!orgroot.getStoragetype().equals(StorageTypeEnum.SHARE.getOIndex())) {
			orgIdsWithoutShareNode.add(orgroot.getId());
		}
	}
	/**
	 * Returns true when the template should be skipped for the current page dimensions. A selected
	 * org outside the template's view range returns true before any other dimension is checked.
	 */
	private boolean handleTemplateViewPageDim(List<Pair<String, String>> dimensionPairList, TemplateModel templateModel, boolean isNewModel) {
		boolean iscontinueTemp = false;
		DynamicObject sel_org = getSelectedEntity();
		String modelNum = MemberReader.findModelNumberById(getModelId());
		if (sel_org != null) {
			boolean isInnerRange = TemplateRangeService.isViewInnerRange("bcm_entitymembertree", templateModel, sel_org.getLong("id"));
			if (!isInnerRange) {
				return true;
			}
		}
		for (int i = 0; i < dimensionPairList.size(); i++) {
			// Scenario is only checked when the template is saved by dimension; every other
			// dimension is always checked.
			if (!(templateModel.isSaveByDim() || !DimEntityNumEnum.SCENARIO.getEntityNum().equals(dimensionPairList.get(i).p2))) {
				continue;
			}
			String f7Key = dimensionPairList.get(i).p1;
			DynamicObject dy = (DynamicObject) this.getModel().getValue(f7Key);
			if (dy == null) {
				continue;
			}
			boolean isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, dy.getLong("id"));
			if (f7Key.equals("currency")) {
				if (initTempTree_BeforeOrgTree) {
					continue;
				} else {
					// For DC and EC, the currency also counts as in range when the template covers
					// the selected org's own currency. That currency comes from the "org_curr"
					// thread cache, or else from the entity member's currency. If neither is
					// found, the result from the first range check stands.
					if ("DC".equals(dy.getString("number")) || "EC".equals(dy.getString("number"))) {
						if (ThreadCache.get("org_curr") != null) {
							Map<Long, DynamicObject> org_curr = (Map<Long, DynamicObject>) ThreadCache.get("org_curr");
							if (sel_org != null) {
								DynamicObject cyDy = org_curr.get(sel_org.getLong("id"));
								Long curId = null;
								if (cyDy != null) {
									curId = cyDy.getLong("id");
								} else {
									IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), sel_org.getLong("id"));
									if (node != IDNumberTreeNode.NotFoundTreeNode) {
										IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.CURRENCY.getNumber(),
												node.getCurrency());
										if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
											curId = currencyNode.getId();
										}
									}
								}
								if (curId != null) {
									// This only widens the result; a currency already in range
									// stays in range.
									isInnerRange = isInnerRange
											|| TemplateRangeService.isInnerRangeNotAnalyCY(dimensionPairList.get(i).p2, templateModel, dy.getLong("id"), curId);
								}
							}
						}
					} else {
						isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, dy.getLong("id"));
					}
				}
			}
			// In a new model, a year or period outside the range still passes when the template
			// range holds the CurrentYear/LastYear or CurrentPeriod/LastPeriod member.
			if (isNewModel) {
				if (f7Key.equals("year")) {
					if (!isInnerRange) {
						boolean isCurrentOrLastYear = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
								getIdByNumber(dimensionPairList.get(i).p2, "CurrentYear", templateModel.getModelId())) ||
								TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
										getIdByNumber(dimensionPairList.get(i).p2, "LastYear", templateModel.getModelId()));
						isInnerRange = isCurrentOrLastYear;
					}
				} else if (f7Key.equals("period")) {
					if (!isInnerRange) {
						boolean isCurrentOrLastPeriod = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
								getIdByNumber(dimensionPairList.get(i).p2, "CurrentPeriod", templateModel.getModelId())) ||
								TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
										getIdByNumber(dimensionPairList.get(i).p2, "LastPeriod", templateModel.getModelId()));
						isInnerRange = isCurrentOrLastPeriod;
					}
				}
			}
			// The first dimension out of range ends the scan; later dimensions are not checked.
			if (!isInnerRange) {
				iscontinueTemp = true;
				break;
			}
		}
		return iscontinueTemp;
	}

	/**
	 * Maps each id to its leaf flag. For a share node, the source node's leaf flag is also
	 * recorded under the source id; a copy-from id of 0 means there is no source.
	 */
	private Map<Long, Boolean> queryOrgLeafInfo(Set<Long> ids){
		Map<Long, Boolean> leafInfo = new HashMap<>(ids.size());
		long copyFromId = 0L;
		long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
		for (Long id : ids) {
			IDNumberTreeNode node = MemberReader.findMemberById(((DynamicObject)this.getModel().getValue("model")).getLong("id"),"bcm_entitymembertree", id);
			leafInfo.put(id, node.isLeaf());
			//如果是共享，记录上源节点的leaf
			if(node.isShare()){
				copyFromId = node.getCopyfromId();
				if(copyFromId != 0){
					leafInfo.put(copyFromId,MemberReader.findMemberById(modelId, "bcm_entitymembertree", copyFromId).isLeaf());
				}
			}
		}
		return leafInfo;
	}

	// Member id by number, cached per thread
	private Object getIdByNumber(final String entity, final String number, final Long modelId) {
		return ThreadCache.get("id:" +entity+"|"+ number, () -> {
			DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
					new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
			return at.getLong("id");
		});
	}

	/**
	 * Counts are taken before filtering so every status label shows its full total. The list is
	 * then cut to the checked statuses, and the checked set is saved.
	 */
	private void setCheckBoxNum(List<DynamicObject> reportList)
	{
		setReportStatusCheckboxCount(reportList);
		removeNotInCheckboxs(reportList);
		cacheCheckBox();
	}
	private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers){
		if (isTabUserTask()) {
			return TaskReportHelper.getTemplate2OrgMap(selectTemplateIdSet, orgRangeBsaeMembers);
		}
		return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet, orgRangeBsaeMembers);
	}

	/**
	 * Stores the status of every checked box that exists on the form, as JSON under
	 * "reportstatus". box_all is not read here, and statuses are stored without upper-casing.
	 */
	private void cacheCheckBox()
	{
		List<String> boxstatus = new ArrayList<String>();
		for (ReportStatusEnum rse : ReportStatusEnum.values())
		{
			String key = "box_" + rse.number();
			DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
			IDataEntityProperty iDataEntityProperty = properties.get(key);
			if (iDataEntityProperty != null)
			{
				if ((Boolean) this.getModel().getValue(key))
				{
					boxstatus.add(rse.status());
				}
			}
		}
		getPageCache().put("reportstatus", SerializationUtils.toJsonString(boxstatus));
	}

	/**
	 * Filters in place. Both sides are upper-cased in the English locale, so the case of a stored
	 * status does not matter. A null list is left untouched, and an empty checkbox set removes
	 * every row.
	 */
	private void removeNotInCheckboxs(List<DynamicObject> reportList)
	{
		List<String> statusCheckbox = getCheckboxStatus();

		if (reportList != null)
		{
			reportList.removeIf(obj -> {
				return !statusCheckbox.contains(obj.getString("reportstatus").toUpperCase(Locale.ENGLISH));
			});
		}
	}

	private List<String> getCheckboxStatus()
	{
		List<String> statusCheckbox = new ArrayList<String>();
		// box_all overrides the individual boxes and admits every status.
		if ((Boolean) this.getModel().getValue("box_all"))
		{
			for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values())
			{
				statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
			}
			return statusCheckbox;
		}

		for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values())
		{
			String key = "box_" + reportStatusEnum.number();
			DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
			IDataEntityProperty iDataEntityProperty = properties.get(key);
			// Status boxes that the form does not define are skipped rather than read.
			if (iDataEntityProperty != null)
			{
				if ((Boolean) this.getModel().getValue(key))
				{
					statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
				}
			}
		}
		return statusCheckbox;
	}

	// 设置状态复选框数量
	private void setReportStatusCheckboxCount(List<DynamicObject> reportList)
	{
		// Every status starts at 0 so a status with no reports still shows "（0）". A null list
		// shows 0 for every label.
		Map<ReportStatusEnum, Integer> statusCountMap = new HashMap<ReportStatusEnum, Integer>(16);
		for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values())
		{
			statusCountMap.put(reportStatusEnum, 0);
		}
		if (reportList == null)
		{
			setCount("lab_all", 0);
		}
		else
		{
			for (DynamicObject dynamicObject : reportList)
			{

				ReportStatusEnum key = ReportStatusEnum
						.getStatusEnumBy(dynamicObject.getString("reportstatus"));
				statusCountMap.put(key, statusCountMap.get(key) + 1);
			}
			// 全部数量
			setCount("lab_all", reportList.size());
		}
		setStatusCountLabel(statusCountMap);
	}

	private void setStatusCountLabel(Map<ReportStatusEnum, Integer> statusCountMap)
	{
		for (Map.Entry<ReportStatusEnum, Integer> entry : statusCountMap.entrySet())
		{
			setCount("lab_" + entry.getKey().number(), entry.getValue());
		}
	}

	private void setCount(String labelName, int count)
	{
		Label lab = getControl(labelName);
		if (lab != null)
		{
			// Full-width parentheses; a count of 5 shows as "（5）". A label missing from the form
			// is silently skipped.
			lab.setText("（" + count + "）");
		}
	}

	/**
	 * Returns false when the entity has no currency in org_curr. Otherwise it queues for deletion,
	 * in "toDel_rpts", every report of this entity whose currency differs from the entity's
	 * currency. It then returns whether that currency is in the template range. The caller must
	 * have put "rptId2CYIds", "rptId2OrgIds" and "toDel_rpts" in the thread cache.
	 */
	private Boolean doByCurrency(DynamicObjectCollection reportColls, Long entityId, TemplateModel templatemodel, Map<String, Boolean> iscurrencyinner,
			Map<Long, DynamicObject> org_curr, Long defCpId)
	{
		if (!org_curr.containsKey(entityId))
		{
			return false;
		}
		long definiteCurrencyId = org_curr.get(entityId).getLong(getDTProperty("bcm_currencymembertree", "id", org_curr.get(entityId)));
		Map<Long, Long> rptId2CYIds = (Map<Long, Long>) ThreadCache.get("rptId2CYIds");
		Map<Long, Long> rptId2OrgIds = (Map<Long, Long>) ThreadCache.get("rptId2OrgIds");
		Set<Long> toDel_rpts = (Set<Long>) ThreadCache.get("toDel_rpts");

		for (Map.Entry<Long, Long> entry : rptId2OrgIds.entrySet())
		{
			if (entry.getValue().equals(entityId))
			{
				long reportCurrencyId = rptId2CYIds.get(entry.getKey());
				if (definiteCurrencyId != reportCurrencyId)
				{
					toDel_rpts.add(entry.getKey());
				}
			}
		}
		String currencyNum = org_curr.get(entityId).getString(getDTProperty("bcm_currencymembertree", "number", org_curr.get(entityId)));

		// The range result is memoised per currency number in iscurrencyinner, so later entities
		// with the same currency skip the range service.
		Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);

		if (isCurrencyInTemplateInnerRange == null)
		{
			// Either range check passing counts as in range.
			isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY("bcm_currencymembertree", templatemodel, definiteCurrencyId,
					defCpId);
			isCurrencyInTemplateInnerRange = isCurrencyInTemplateInnerRange
					|| TemplateRangeService.isInnerRange("bcm_currencymembertree", templatemodel, definiteCurrencyId, defCpId);
			iscurrencyinner.put(currencyNum, isCurrencyInTemplateInnerRange);
		}
		return isCurrencyInTemplateInnerRange;
	}

	/**
	 * Builds an unsaved list row and returns null when getF7id yields no ids. An existing report
	 * has its fields copied; without one the row is a placeholder with no report id and status
	 * UNWEAVE.
	 */
	private DynamicObject getReportList(HashMap<String, Long> F7idMap, Long entityId, Long templateid, DynamicObject reportObject)
	{
		F7idMap = getF7id(F7idMap);
		if (F7idMap == null)
		{
			return null;
		}
		DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");

		reportListObject.set(getDTProperty("bcm_reportlistentity", "groupid", reportListObject), gainGroupId());
		reportListObject.set(getDTProperty("bcm_reportlistentity", "model", reportListObject), F7idMap.get("modelf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "scene", reportListObject), F7idMap.get("scenariof7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "fyear", reportListObject), F7idMap.get("yearf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "period", reportListObject), F7idMap.get("periodf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "currency", reportListObject), F7idMap.get("currencyf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "description", reportListObject), getDescription());
		// The stage is only set in the stage view.
		if(isStageView()) {
			reportListObject.set(getDTProperty("bcm_reportlistentity", "stage", reportListObject), getTabInfo(getTabLabelInfo()).id);
		}
		if (reportObject != null)
		{
			reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "id", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "entity", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), reportObject.getString(getDTProperty("bcm_reportentity", "reportstatus", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "modifier", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "modifier", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "modifytime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "modifytime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacker", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacker", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktimes", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "commitor", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "commitor", reportObject)));
			//上报时间：committime,首次上报时间：firstcommittime,上报次数：committimes
			reportListObject.set(getDTProperty("bcm_reportlistentity", "committime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "committimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committimes", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "firstcommittime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "firstcommittime", reportObject)));
			//完成/提交时间：completetime,完成者/提交者：completer
			reportListObject.set(getDTProperty("bcm_reportlistentity", "completetime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completetime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "completer", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completer", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "template", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "template", reportObject)));
		}
		if (reportObject == null)
		{
			reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), null);
			reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), entityId);
			reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), ReportStatusEnum.UNWEAVE.status());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "template", reportListObject), templateid);
		}
		return reportListObject;
	}

	/**
	 * With EC currency, the entity's own currency from orgmap replaces the selected currency. isEC
	 * is also true when the selected currency equals the entity's currency. A missing
	 * consolidation scheme is passed as "0".
	 */
	private void buildChkStatus(HashMap<String, Long> F7idMap, Map<String, Pair<Integer, Integer>> statusMap, Map<Long, DynamicObject> orgmap, boolean isEcCurrency, Long firVerTmpId, DynamicObject reportListObject) {
		if (F7idMap != null) {
			long curid = F7idMap.get("currencyf7id");
			long entityId = reportListObject.getLong(getDTProperty("bcm_reportlistentity", "entity", reportListObject));
			if (isEcCurrency && orgmap.get(entityId) != null) {
				curid = orgmap.get(entityId).getLong("id");
			}
			boolean isEC = isEcCurrency;
			if (orgmap.get(entityId) != null) {
				isEC = isEcCurrency || curid == orgmap.get(entityId).getLong("id");
			}

			String cslSchemeId = (getModel().getValue("cslscheme") == null ? "0" : ((DynamicObject) getModel().getValue("cslscheme")).getString("id"));
			Pair<Integer, Integer> status = ChkCheckStatusHelper.getStatus(cslSchemeId, reportListObject.getString("entity"), firVerTmpId, String.valueOf(curid), statusMap, isEC);
			reportListObject.set("checkresult", status.p1);
			reportListObject.set("chkresult", status.p2);
		}
	}

	/**
	 * The selection and cached PKS are cleared first so no stale selection survives the refresh.
	 * The status filter is added to the caller's filter object itself. Copy stays disabled until a
	 * row is selected again.
	 */
	private void doRefreshBillList(QFilter filter)
	{
		BillList billList = this.getView().getControl("billlistap");
		billList.clearSelection();
		getPageCache().put("PKS", null);
		List<String> checkBoxStatus = getCheckboxStatus();
		filter.and(new QFilter("reportstatus", "in", checkBoxStatus));
		billList.setFilter(filter);
		billList.setOrderBy(getListEntryOrderBy());
		billList.refresh();
		getView().setEnable(Boolean.FALSE, "baritemap_copy");
		TaskReportHelper.refreshUserTaskTree(isTabUserTask(), getPageCache());
	}

	/**
	 * The user task tab counts as the entity tab.
	 */
	protected boolean isSelectEntityTab()// 是否选择的组织
	{
		return "tabpageap_entity".equals(getPageCache().get("tabSelected")) || isTabUserTask();
	}

	protected boolean isSelectTemplateTab()// 是否选择的模版
	{
		return "tabpageap_template".equals(getPageCache().get("tabSelected"));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e)
	{
		// Temporary report list rows are deleted before the base close handling runs.
		doDeleteReportList();
		super.beforeClosed(e);
	}


}
