package kd.fi.bcm.formplugin.invest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
		TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

	/**
	 * Returns true when validation fails and a tip has been shown, and false when the entries may
	 * be saved. Checks run in order and stop at the first failure.
	 */
	private boolean validateMergeStruct() {
		DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
		// The blank check must run before the grouping below. Collectors.groupingBy throws on a
		// null key, so a missing number would fail there instead of producing this tip.
		long numberBlankCount = entryColl.stream().map(en->en.get("mergeorgnumber")).filter(StringUtils::isBlank).count();
		if (numberBlankCount > 0) {
			getView().showTipNotification(String.format(ResManager.loadKDString("合并架构信息设置的组织编码不能为空，%1$s条数据存在编码为空。",
					"MergeDataSetListPlugin_12", "fi-bcm-formplugin", new Object[0]), numberBlankCount));
			return Boolean.TRUE;
		}
		// 判断合并页签中组织编码是否存在重复
		Map<String, Long> number2Count = entryColl.stream()
				.collect(Collectors.groupingBy(en->en.getString("mergeorgnumber"), Collectors.counting()));
		Set<String> repNumbers = number2Count.entrySet().stream().filter(en->en.getValue() > 1).map(Map.Entry::getKey)
				.collect(Collectors.toSet());
		if (!repNumbers.isEmpty()) {
			getView().showTipNotification(String.format(ResManager.loadKDString("合并架构信息设置组织编码不能重复，“%1$s”存在重复。",
					"MergeDataSetListPlugin_13", "fi-bcm-formplugin", new Object[0]), String.join(",", repNumbers)));
			return Boolean.TRUE;
		}
		// 当前节点组织
		IPageCache pageCache = this.getPageCache();
		String selectedNodeId = pageCache.get("nodeSelected");
		boolean structNotCheckSubmitStatus = ConfigServiceHelper.getBoolParam(this.getModelId(),
				"isStructNotCheckSubmitStatus");
		// The submitted or archived check runs only when a node is selected, checkValue() passes
		// and the model parameter does not switch it off. Even then it runs only if the structure
		// differs from what is stored.
		if (checkValue() && !StringUtil.isEmptyString(selectedNodeId) && !structNotCheckSubmitStatus) {
			// 该组织与父组织的合并架构信息无变化则不需校验状态。
			Pair<Boolean, List<DynamicObject>> booleanListPair = isMergeStructChanged(selectedNodeId);
			// The status is looked up only when the structure has changed, so saving an unchanged
			// structure is allowed even for a submitted node.
			if (booleanListPair.p1 && checkMergeNodeStatus()) {
				getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并架构信息。",
						"InvRelationSearchPlugin_117", "fi-bcm-formplugin", new Object[0]));
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	// 检查下合并架构信息是否有修改
	private Pair<Boolean, List<DynamicObject>> isMergeStructChanged(String selectedNodeId) {
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		long scenarioId = scenario.getLong("id");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		long fyId = year.getLong("id");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		long periodId = period.getLong("id");
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		long modelId = model.getLong("id");
		Long orgId = LongUtil.toLong(selectedNodeId);
		IDNumberTreeNode selectedNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), orgId);
		String parentNumber = selectedNode.getNumber();
		// 获取合并架构实体信息
		List<DynamicObject> list = new ArrayList<>(10);
		Date now = new Date();
		Long modifier = UserUtils.getUserId();
		DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
		for (DynamicObject en : entryColl) {
			DynamicObject msi = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_mergestructinfo"));
			msi.set("orgnumber", en.get("mergeorgnumber"));
			// Every row gets the selected node's number as its parent number. All rows share one
			// modifier and one timestamp.
			msi.set("orgpnumber", parentNumber);
			msi.set("ismerge", en.get("ismerge"));
			msi.set("mergemethod", en.get("mergemethod"));
			msi.set("userdefined1", en.get("userdefined1"));
			msi.set("userdefined2", en.get("userdefined2"));
			msi.set("userdefined3", en.get("userdefined3"));
			msi.set("modifier", modifier);
			msi.set("modifytime", now);
			msi.set("model", model);
			msi.set("scenario", scenario);
			msi.set("year", year);
			msi.set("period", period);
			list.add(msi);
		}
		return Pair.onePair(InvestServiceHelper.checkMergeStructChanged(modelId, scenarioId, fyId, periodId, orgId, list),
				list);
	}

	/**
	 * 模型、情景、年度、期间其中一个为空时返回 false；
	 * 组织的本币状态已提交或已归档时返回 true，否则返回 false。
	 */
	private boolean checkMergeNodeStatus() {
		// 获取配置参数里面是否校验提交状态
		boolean isStructNotCheckSubmitStatus = ConfigServiceHelper.getBoolParam(this.getModelId(),
				"isStructNotCheckSubmitStatus");
		if (isStructNotCheckSubmitStatus) {
			return Boolean.FALSE;
		}

		// Unlike the caller, this reads the model id from the page cache and the org from row 0 of
		// mergeentry, not from nodeSelected.
		String modelId = (String) this.getPageCache().get("KEY_MODEL_ID");
		// 保存时判断当前节点状态
		DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		if (scenario != null && year != null && period != null && modelId != null) {
			DynamicObject mergeEntryData = this.getModel().getEntryRowEntity("mergeentry", 0);
			String orgid = mergeEntryData.getString("orgid");
			McStatus mcStatus = McStatus.getMcStatus(LongUtil.toLong(modelId), LongUtil.toLong(orgid),
					scenario.getPkValue(), year.getPkValue(), period.getPkValue());
			// 提交或已归档，不能编辑数据
			return mcStatus.getFlow().isSubmit();
		} else {
			// 模型，年度，期间，组织的本币状态 其中一个为空，默认可以编辑
			return Boolean.FALSE;
		}
	}

	/**
	 * 打开比例关系已删除列表
	 */
	private void openDeleteStockRadioList() {
		String selectedNodeId = this.getPageCache().get("nodeSelected");
		if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
			return;
		}
		// 当前选中的组织维度
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(getCurModelNumber(),
				"Entity", selectedOrgId);
		// 比例关系-已删除记录列表
		IDataModel dataModel = this.getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");
		if (model == null || year == null || scenario == null || period == null) {
			return;
		}
		QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
		qFilter.and(new QFilter("year", "=", year.getLong("id")));
		qFilter.and(new QFilter("scenario", "=", scenario.getLong("id")));
		qFilter.and(new QFilter("period", "=", period.getLong("id")));
		qFilter.and(new QFilter("merge.number", "=", treeNode.getNumber()));
		// Only level 2 ratio records are listed. Status "1" marks them as deleted.
		qFilter.and(new QFilter("level", "=", 2));
		// 已删除数据
		qFilter.and(new QFilter("status", "=", "1"));
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bcm_invdyratiodellist");
		showParameter.getListFilterParameter().setFilter(qFilter);
		showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin", new Object[0]));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 打开投资关系已删除列表
	 */
	private void openDeleteList(String itemKey) {
		// The item key minus "showdelete" is the relation type, for example "showdelete1" gives
		// "1". Every occurrence is removed, not only a prefix.
		String invrelationType = itemKey.replace("showdelete", "");
		String orgId = ((String) this.getPageCache().get("nodeSelected"));
		if(StringUtils.isEmpty(orgId)){
			return;
		}
		//组织实体成员树
		IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()),
				Long.valueOf(Long.parseLong(orgId)));
		// The lookup returns a sentinel rather than null when the org is unknown, so compare
		// against NotFoundTreeNode.
		if(orgTree.equals(IDNumberTreeNode.NotFoundTreeNode)){
			return;
		}

		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bcm_invrelationdellist");
		QFilter dimQFilter = getDimFilter(false);
		dimQFilter.and("orgunit.number", "=", orgTree.getNumber());
		dimQFilter.and("invrelatype", "=", invrelationType);
		dimQFilter.and("isdelete", "=", "1");

		showParameter.getListFilterParameter().setFilter(dimQFilter);
		showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin", new Object[0]));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	private void exportNodeData(String exportType) {
		String selectedNodeId = (String) this.getPageCache().get("nodeSelected");
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("组织或筛选条件不能为空。", "InvRelationSearchPlugin_15", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
		String parentNumber = parent.getString("number");
		String parentLongNumber = parent.getString("longnumber");
		Set<String> orgNumbers = new HashSet<String>();
		List<DynamicObject> allorgs = new ArrayList<>();
		// 当前节点组织
		IDataModel dataModel = this.getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");
		// ① 本级
		orgNumbers.add(parentNumber);
		allorgs.add(parent);
		// Type "2" adds the non-leaf descendants. Any other value exports only the selected node.
		if ("2".equals(exportType)) {
			// 所有非末级下级组织
			QFBuilder unitOrgQf = new QFBuilder("model", "=", getModelId());
			unitOrgQf.add("isleaf", "=", false);
			// The "!" separator keeps the match to true descendants. For parent "A!B", "A!B!C"
			// matches but "A!BC" does not.
			unitOrgQf.add("longnumber", "like", parentLongNumber + "!%");
			Collection<DynamicObject> unitOrgs = BusinessDataServiceHelper
					.loadFromCache("bcm_entitymembertree", "id,number", unitOrgQf.toArray()).values();

			List<DynamicObject> list = unitOrgs.stream()
					.filter(org -> !checkOrgMemberIsNoPerm(String.valueOf(org.get("id"))))
					.collect(Collectors.toList());
			allorgs.addAll(list);
			// 有效的组织成员
			String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
			FilterOrgStructParam param = new FilterOrgStructParam(model.getLong("id"), scenario.getLong("id"), yearNum,
					period.getLong("id"));
			// This may drop entries from allorgs, and the result array is sized after it runs. The
			// parent number was added to orgNumbers earlier, so it stays in the storage lookup
			// even if the parent is removed here.
			EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
			Set<String> numbers = allorgs.stream().map(dy->(String) dy.get("number")).collect(Collectors.toSet());
			orgNumbers.addAll(numbers);
		}

		// 组织转存储
		Set<Long> orgIds = InvestServiceHelper.selectStorageIds(orgNumbers, getModelId());

		// 合并数据来源默认
		String mergedatasource = "1";
		QFBuilder qf = new QFBuilder("org", "in", orgIds);
		qf.add("model", "=", model.getPkValue());
		qf.and("scenario", "=", scenario.getPkValue());
		qf.and("year", "=", year.getPkValue());
		qf.and("period", "=", period.getPkValue());

		DynamicObject[] mergeobj = BusinessDataServiceHelper.load("bcm_mergesetentity",
				"org, mergedatasource, modifier, modifytime", qf.toArray());
		Map<String, DynamicObject> mcMap = Arrays.stream(mergeobj).collect(
				Collectors.toMap(m->(String) m.getDynamicObject("org").get("number"), t->t, (t, o)->t));

		DynamicObject[] resultDy = new DynamicObject[allorgs.size()];
		// The lambda cannot assign a local counter, so an AtomicInteger fills resultDy in the same
		// order as allorgs.
		AtomicInteger index = new AtomicInteger();
		allorgs.stream().forEach(org->{
			String number = (String) org.get("number");
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
			dynamicObject.set("model", model);
			dynamicObject.set("scenario", scenario);
			dynamicObject.set("year", year);
			dynamicObject.set("period", period);
			dynamicObject.set("org", org);

			if (mcMap.containsKey(number)) {
				dynamicObject.set("mergedatasource", mcMap.get(number).getString("mergedatasource"));
			} else {
				// Orgs with no saved merge setting get data source "1".
				dynamicObject.set("mergedatasource", mergedatasource);
			}
			resultDy[index.get()] = dynamicObject;

			index.getAndIncrement();
		});
		exportAndLog(resultDy, "bcm_mergesetentity", "bcm_invrelation_search", "1G2FW/G3YIL8");


	}

	/**
	 * @param allChild 导出所有下级
	 */
	public void exportStructData(boolean allChild) {
		Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
		HookFunction hookFunction = new HookFunction(
				() -> getView().showTipNotification(
				ResManager.loadKDString("组织或筛选条件不能为空。", "InvRelationSearchPlugin_15", "fi-bcm-formplugin", new Object[0])),
			() -> getView().showTipNotification(
				ResManager.loadKDString("没有查询到组织子级数据。", "InvRelationSearchPlugin_16", "fi-bcm-formplugin", new Object[0])),
			(qf, parent)->{
				// Direct children are always included. With allChild, any descendant in the same
				// model, matched by long number, is also included.
				qf.add("parent", "=", parent.getLong("id"));
				if (allChild) {
					QFBuilder allQf = new QFBuilder("longnumber", "like", parent.getString("longnumber") + "!%");
					allQf.and("model", "=", modelId);
					qf.or(allQf);
				}
			}, (parentNumber, orgList)->{
				// Saved structure rows are matched by parent number. With allChild, the parent
				// numbers of every listed org are matched as well.
				QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
				if (allChild) {
					sqf.or("orgpnumber", "in", orgList);
				}
				return sqf;
			}
		);

		Pair<Collection<DynamicObject>, Set<String>> results = buildMergeStructInfoDys(hookFunction, param->{
			List<DynamicObject> allOrgs = param.getAllOrgs();
			DynamicObject parent = param.getParent();
			// The parent goes at index 0 so that it is the first row considered when parentIdSet
			// is still empty.
			allOrgs.add(0, parent);
			int sz = allOrgs.size();
			List<DynamicObject> resultList = new ArrayList<>(sz);
			int plevel = parent.getInt("level");

			DynamicObjectType entityType = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo")
					.getDynamicObjectType();

			Set<Long> parentIdSet = new HashSet<>(16);

			for (int i = 0; i < sz; i++) {
				DynamicObject orgDy = allOrgs.get(i);
				String oNumber = orgDy.getString("number");
				String oPNumber = orgDy.getString("parent.number");
				String orgName = (String) param.getOrgNameByFYAndPeriod().get(oNumber);
				int level = orgDy.getInt("level");
				String key = oPNumber + "|" + oNumber;
				// Saved rows are keyed as "parentNumber|number".
				boolean hadSave = param.getMcMap().containsKey(key);
				String yearNum = param.getYear().getString("number");
				Date firstDate = param.getFirstDate();
				Date lastDate = param.getLastDate();
				OrgToStruct orgToStruct = getOrgToStruct(yearNum, firstDate, lastDate, orgName, orgDy);
				long pId = orgDy.getLong("parent.id");

				//本期新增或者已保存记录 且其父若未变更可以塞到行列里
				if ((hadSave || (orgToStruct.getOrgBizChangeType() != null
						&& !orgToStruct.getOrgBizChangeType().equals(getCheckTypeForDelete())))
						&& (parentIdSet.isEmpty() || parentIdSet.contains(pId))) {
					//去重存父级
					parentIdSet.add(orgDy.getLong("id"));
					DynamicObject rowObj = new DynamicObject(entityType);
					if (hadSave) {
						DynamicObject msi = (DynamicObject) param.getMcMap().get(key);
						rowObj.set("ismerge", msi.get("ismerge"));
						rowObj.set("mergemethod", msi.get("mergemethod"));
						rowObj.set("userdefined1", msi.get("userdefined1"));
						rowObj.set("userdefined2", msi.get("userdefined2"));
						rowObj.set("userdefined3", msi.get("userdefined3"));
					}
					String oName = orgToStruct.getMergeOrgName();

					StringBuilder pre = new StringBuilder();
					// Two spaces per level below the exported parent. For a parent at level 3, a
					// level 5 org gets four spaces.
					for (int j = 0; j < level - plevel; j++) {
						pre.append("  ");
					}
					rowObj.set("orgnumber", pre.append(oNumber).toString());
					// Removes the number so that the same indent can be reused in front of the
					// name.
					pre.delete(pre.length() - oNumber.length(), pre.length());

					rowObj.set("orgname", pre.append(oName).toString());
					rowObj.set("orgpnumber", oPNumber);
					rowObj.set("model", param.getModel());
					rowObj.set("scenario", param.getScenario());
					rowObj.set("year", param.getYear());
					rowObj.set("period", param.getPeriod());
					rowObj.set("orgbizchangetype", orgToStruct.getOrgBizChangeType());
					rowObj.set("orgbizimpact", orgToStruct.getOrgBizImpact());

					resultList.add(rowObj);
				}
			}

			return resultList;
		});

		// Nothing is exported when no row qualifies.
		if (results.p1.isEmpty()) {
			return;
		}

		exportAndLog(results.p1.toArray(new DynamicObject[0]), "bcm_mergestructinfo", "bcm_invrelation_search",
				"1G2FW/G3YIL8");

	}

}
