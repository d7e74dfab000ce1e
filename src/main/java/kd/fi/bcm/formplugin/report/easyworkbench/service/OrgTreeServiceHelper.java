/*
 * Builds the workbench's organization tree on the front-end tree control, marks nodes with
 * report-status icons, and keeps the current selection and a most-recent-last list of selected
 * organizations in the page cache. bindOrgTree is the entry point. It builds the TreeNode model,
 * calls fillStatusIcons when a model ID is set, then calls findCacheNode and expandAllSelected,
 * and finally serializes the tree into the page cache. fillStatusIcons queries bcm_reportentity
 * and bcm_status, converts organization IDs to member numbers, maps tree node IDs to icon pairs
 * and writes them onto the TreeNode tree. The keys ENTITY_SELECTED_NODE_ID and SELECTOR_ORGS are
 * shared by bindOrgTree, cacheSelectedOrg, findCacheNode and expandAllSelected, and clearOrgTree
 * removes them.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.highversion.HighVersionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.report.easyworkbench.context.EasyWorkBenchContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 简化工作台-组织树服务助手
 * <p>
 * 负责组织树的构建、绑定、状态图标填充、节点选中缓存及树展开等操作
 */
public class OrgTreeServiceHelper {

	/**
	 * Keys of form controls that bindOrgTree hides once icons are filled; this group is hidden
	 * when lessThan602 is false.
	 */
	private static final String ICON_UNWEAVE_ID = "icon_unwave";
	private static final String ICON_WEAVING_ID = "icon_weaving";
	private static final String ICON_COMMIT_ID = "icon_commit";
	private static final String ICON_ERROR_ID = "icon_error";

	/**
	 * CSS class names passed to TreeNode.setIcon; determineIconPaths pairs each one with the IMG_*
	 * path at the same position as [iconClass, imgPath].
	 */
	private static final String ICON_UNWEAVE = "kdfont kdfont-jian-yuan";
	private static final String ICON_WEAVING = "kdfont kdfont-shijian";
	private static final String ICON_COMMIT = "kdfont kdfont-wancheng7";
	private static final String ICON_ERROR = "kdfont kdfont-Toast-jinggao";

	/**
	 * Keys of form controls that bindOrgTree hides when lessThan602 is true.
	 */
	private static final String IMG_UNWEAVE_ID = "img_unwave";
	private static final String IMG_WEAVING_ID = "img_weaving";
	private static final String IMG_COMMIT_ID = "img_commit";
	private static final String IMG_ERROR_ID = "img_error";

	// 组织选中缓存
	public static final String ENTITY_SELECTED_NODE_ID = "easy_entityselectedNodeId";
	// 已选组织列表
	public static final String SELECTOR_ORGS = "easy_selectorgs";
	// 组织树页面缓存KEY
	public static final String TREE_VIEW_CACHE = "easy_treeview_entity";
	// 组织树后台缓存KEY
	public static final String CACHE_TREE_ORG = "easy_cache_treeentity";



	/**
	 * Image paths that setTreeNodeIcon passes to setImg through reflection when lessThan602 is
	 * false.
	 */
	private static final String IMG_UNWEAVE = "/icons/pc/state/unexecuted.png";

	private static final String IMG_WEAVING = "/icons/pc/state/yujiyuqi.png";

	private static final String IMG_COMMIT = "/icons/pc/state/completion34_34.png";

	private static final String IMG_ERROR = "/icons/pc/state/warning34_34.png";



	/**
	 * 将组织树绑定到前端树控件，并填充节点状态图标
	 *
	 * @param orgTreeRoot 组织树根节点
	 * @param treeViewKey 树控件标识
	 * @param view        当前表单视图
	 * @param pageCache   页面缓存
	 * @param ctx         工作台上下文（含报表模板映射等）
	 */
	public void bindOrgTree(OrgTreeNode orgTreeRoot, String treeViewKey, IFormView view, IPageCache pageCache,String getUserSelectOrg, EasyWorkBenchContext ctx) {
		// A root without children is handled the same as a missing root: the control is emptied
		// and every cache key this class writes is removed.
		if (orgTreeRoot == null || CollectionUtils.isEmpty(orgTreeRoot.getChildren())) {
			// 树为空时清理缓存和树节点
			clearOrgTree(treeViewKey, view, pageCache);
			return;
		}
		TreeView tree = (TreeView) view.getControl(treeViewKey);
		// Reads the thread-local "orgrealnames" map, or a new empty HashMap if none is present on
		// this thread, and copies it into the page cache as bytes so later requests can read it;
		// clearOrgTree removes the same key.
		Map<String, String> treeCacheMap = ThreadCache.get("orgrealnames", HashMap::new);
		pageCache.put("orgrealnames", ObjectSerialUtil.toByteSerialized(treeCacheMap));

		// 默认展开组织第一级
		TreeBuilder.setOpen(orgTreeRoot.getChildren().get(0));
		// The root is hidden, so its children form the top level and the first of them is opened
		// by the line above.
		tree.setRootVisible(false);

		// 构建前端树节点模型
		TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<>(orgTreeRoot);
		// realRoot is the TreeNode structure shown by the control; fillStatusIcons must set its
		// icons before it is serialized into TREE_VIEW_CACHE at the end of this method.
		TreeNode realRoot = treeModel.buildEntryTree(tree);

		// 填充组织状态图标
		if (ctx != null && ctx.getModelId() != 0) {
			// Icons are only filled when a context with a non-zero model ID is supplied; otherwise
			// nodes keep their default look.
			fillStatusIcons(orgTreeRoot, realRoot, ctx);
			// The hidden group is the one whose kind setTreeNodeIcon does not use in the same
			// branch: IMG_* controls when CSS classes are set, ICON_* controls when images are
			// set.
			if(BcmLicenceControl.lessThan602()){
				view.setVisible(false, new String[]{IMG_UNWEAVE_ID, IMG_WEAVING_ID, IMG_COMMIT_ID, IMG_ERROR_ID});
			}else{
				view.setVisible(false, new String[]{ICON_UNWEAVE_ID, ICON_WEAVING_ID, ICON_COMMIT_ID, ICON_ERROR_ID});
			}

		}

		// 查找并选中缓存的节点
		TreeNode selectNode = findCacheNode(orgTreeRoot, pageCache,getUserSelectOrg);
		// findCacheNode must run before expandAllSelected, because it appends the chosen ID to
		// SELECTOR_ORGS and expandAllSelected reads that list; every path of findCacheNode returns
		// a new TreeNode, so selectNode is not null.
		tree.focusNode(selectNode);
		pageCache.put(ENTITY_SELECTED_NODE_ID, selectNode.getId());
		// 展开已选节点的父级路径
		expandAllSelected(treeModel, tree, pageCache);

		// 缓存树数据
		pageCache.put(TREE_VIEW_CACHE, SerializationUtils.toJsonString(realRoot));
		// The model is passed to ache2page under CACHE_TREE_ORG; clearOrgTree removes that key
		// with removeBigObject.
		treeModel.ache2page(pageCache, CACHE_TREE_ORG);
	}

	/**
	 * 清空组织树及相关页面缓存
	 *
	 * @param treeViewKey 树控件标识
	 * @param view        当前表单视图
	 * @param pageCache   页面缓存
	 */
	public void clearOrgTree(String treeViewKey, IFormView view, IPageCache pageCache) {
		// Deletes the nodes on the control and removes each page-cache key that bindOrgTree and
		// cacheSelectedOrg write, so the next bind starts with no selection history.
		TreeView tree = (TreeView) view.getControl(treeViewKey);
		tree.deleteAllNodes();
		pageCache.remove(ENTITY_SELECTED_NODE_ID);
		pageCache.remove(SELECTOR_ORGS);
		pageCache.removeBigObject(CACHE_TREE_ORG);
		pageCache.remove(TREE_VIEW_CACHE);
		pageCache.remove("orgrealnames");
	}

	/**
	 * 缓存用户选中的组织节点ID，并更新已选组织列表
	 *
	 * @param selectedNodeId 选中节点ID
	 * @param userId         用户ID
	 * @param modelId        模型ID
	 * @param pageCache      页面缓存
	 */
	public void cacheSelectedOrg(String selectedNodeId, long userId, long modelId, IPageCache pageCache) {
		// 持久化用户选中的默认组织
		UserSelectServiceHelper.setEntity(userId, modelId, selectedNodeId);
		// 更新已选组织列表：去重后追加到末尾
		List<String> selectNodes = new ArrayList<>(16);
		// The list is kept most-recent-last. Removing and then adding moves an existing ID to the
		// end, for example selecting B in [A, B, C] gives [A, C, B]. Because every add is preceded
		// by a remove, this method never creates a duplicate.
		if (pageCache.get(SELECTOR_ORGS) != null) {
			selectNodes = (List<String>) ObjectSerialUtil.deSerializedBytes(pageCache.get(SELECTOR_ORGS));
		}
		selectNodes.remove(selectedNodeId);
		selectNodes.add(selectedNodeId);
		pageCache.put(SELECTOR_ORGS, ObjectSerialUtil.toByteSerialized(selectNodes));
		// findCacheNode reads this key first on the next bind, ahead of the user's stored
		// selection.
		pageCache.put(ENTITY_SELECTED_NODE_ID, selectedNodeId);
	}

	/**
	 * 遍历组织树，为每个组织节点填充报表编制状态图标
	 * <p>
	 * 根据各组织下模板的编制状态（未编制/编制中/已完成/已提交/退回/退回申请）设置对应节点的图标
	 *
	 * @param orgTreeRoot  组织树根节点（OrgTreeNode 结构，携带 Number 属性）
	 * @param treeNodeRoot 前端树控件的真实根节点（TreeNode 结构，用于设置 Icon）
	 * @param ctx          工作台上下文（含模型ID、方案ID、财年、期间、币种、模板列表等）
	 */
	private void fillStatusIcons(OrgTreeNode orgTreeRoot, TreeNode treeNodeRoot, EasyWorkBenchContext ctx) {
		// ==================== 第一步：收集所有组织ID ====================
		// 使用 Set 去重，确保每个组织ID只出现一次，避免重复查询
		Set<Long> orgIds = new HashSet<>(16);
		// 将组织树根节点自身的ID也纳入收集范围
		orgIds.add(LongUtil.toLong(orgTreeRoot.getId()));
		// 递归收集树中所有子孙组织节点的ID
		collectAllOrgIds(orgTreeRoot, orgIds);
		// 若无任何组织节点，提前返回，避免无意义的查询
		if (orgIds.isEmpty()) {
			return;
		}

		// 获取当前上下文下所有模板的ID集合
		Set<Long> templateIds = ctx.getTemplates().keySet();
		// 若无任何模板，提前返回
		if (templateIds.isEmpty()) {
			// The template IDs are the key set of ctx.getTemplates(). With no templates, every
			// organization would have a zero report count, so no icon would be set and the queries
			// are skipped.
			return;
		}

		// ==================== 第二步：查询报表编制状态 ====================
		// 构建报表实体查询条件：模型相同
		QFilter filter = new QFilter("model", "=", ctx.getModelId());
		// 条件：组织ID在收集到的组织ID集合中
		filter.and("entity", "in", orgIds);
		// 条件：方案相同
		filter.and("scene", "=", ctx.getScenarioId());
		// 条件：财年相同
		filter.and("fyear", "=", ctx.getFyId());
		// 条件：期间相同
		filter.and("period", "=", ctx.getPeriodId());
		// 条件：模板ID在收集到的模板ID集合中
		filter.and("template", "in", templateIds);

		// Adds the report-type restriction from TemplateUtil.getReportTypeFilter to the same
		// query.
		filter.and(TemplateUtil.getReportTypeFilter());
		// 非DC币种时按上下文币种过滤（DC下由后续逻辑根据组织实际币种筛选）
		if (!ctx.isDC()) {
			// In DC mode no currency condition is added, so one organization may return rows in
			// several currencies; the DC block below keeps only rows in the organization's own
			// currency.
			filter.and("currency", "=", ctx.getCurrencyId());
		}

		// 查询报表状态表 bcm_reportentity，获取每个组织下各模板的编制状态
		// 查询列：组织ID、模板ID、报表状态（存储状态代码）、币种ID、币种编码
		DynamicObjectCollection records = QueryServiceHelper.query("bcm_reportentity",
				"entity,template,reportstatus,currency.id,currency.number", filter.toArray());

		// ==================== 第三步：DC币种报表过滤 ====================
		// DC币种下只保留币种与组织本位币一致的报表记录
		if (ctx.isDC() && !records.isEmpty()) {
			// 根据收集到的组织ID，批量获取组织对应的本位币ID映射（组织ID -> 本位币ID）
			Map<Long, Long> orgRealCurrencyIdMap = buildOrgRealCurrencyIdMap(orgIds, ctx);

			// 创建新的集合用于存放符合条件的报表记录
			DynamicObjectCollection filteredRecords = new DynamicObjectCollection();
			// 遍历原始查询结果，只保留币种与组织本位币一致的记录
			for (DynamicObject record : records) {
				// 获取组织ID
				long entityId = record.getLong("entity");
				// 从映射中获取该组织的本位币ID
				Long realCurrencyId = orgRealCurrencyIdMap.get(entityId);
				// 获取当前记录的币种ID
				long recordCurrencyId = record.getLong("currency.id");
				// 若存在有效本位币ID且与记录币种一致，则保留此记录
				if (realCurrencyId != null && realCurrencyId == recordCurrencyId) {
					// A record is dropped if its organization has no resolved currency (null in
					// the map). Example: organization 10 maps to currency 7, and rows for
					// organization 10 in currencies 7 and 8 exist; only the row in currency 7
					// survives.
					filteredRecords.add(record);
				}
			}
			records = filteredRecords;
		}

		// ==================== 第四步：构建组织-模板状态映射 ====================
		// 创建映射：组织ID -> (模板ID -> 报表状态)
		// 用于快速查询某个组织的某个模板的编制状态
		Map<Long, Map<Long, String>> orgTemplateStatusMap = new HashMap<>(orgIds.size());
		// 遍历过滤后的报表记录，填充映射
		for (DynamicObject record : records) {
			// If two records share both organization and template, put keeps the status of the
			// record read last.
			long entityId = record.getLong("entity");       // 组织ID
			long tplId = record.getLong("template");        // 模板ID
			String reportStatus = record.getString("reportstatus"); // 报表状态（存储值）
			// 获取该组织的模板状态映射，若不存在则新建一个内层 HashMap
			orgTemplateStatusMap.computeIfAbsent(entityId, k -> new HashMap<>(16))
					.put(tplId, reportStatus);
		}

		// ==================== 第五步：构建各组织的报表编制状态对象 ====================
		// 创建映射：组织ID -> 报表编制状态对象（ReportEditStatus）
		Map<Long, ReportEditStatus> statusMap = new HashMap<>(orgIds.size());

		// 遍历所有组织ID，为每个组织构建报表编制状态对象，并按模板分类
		for (Long orgId : orgIds) {
			// 创建报表编制状态对象，携带当前上下文的维度信息
			ReportEditStatus editStatus = new ReportEditStatus(ctx.getModelId(), orgId,
					ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getCurrencyId());

			// 从映射中取出该组织下各模板的编制状态，若不存在则返回新建的空 HashMap
			Map<Long, String> tplStatusMap = orgTemplateStatusMap.getOrDefault(orgId, new HashMap<>(0));

			// 遍历当前工作台中的所有模板，根据该组织的编制状态将模板归入对应分类
			for (Long tplId : templateIds) {
				// 获取该模板在当前组织下的编制状态
				String reportStatus = tplStatusMap.get(tplId);

				// 若状态记录不存在，说明该组织的该模板尚未生成报表实体，归入"未编制"分类
				if (reportStatus == null) {
					// A template with no record for this organization counts as unprepared. When
					// an organization has no records, getOrDefault returns an empty map and every
					// template lands here.
					editStatus.getUnweaveTemplates().add(tplId);
					continue;
				}

				// 将数据库存储的状态值转换为枚举，便于判断
				ReportStatusEnum statusEnum = ReportStatusEnum.getStatusEnumBy(reportStatus);
				// Each template is added to exactly one of the six lists of this organization's
				// status; unrecognized statuses go to the unprepared list through the default
				// case.
				switch (statusEnum) {
					case WEAVING:
						editStatus.getWeavingTemplates().add(tplId);
						break;
					case COMPLETE:
						editStatus.getCompleteTemplates().add(tplId);
						break;
					case COMMIT:
						editStatus.getCommitTemplates().add(tplId);
						break;
					case BACK:
						editStatus.getBackTemplates().add(tplId);
						break;
					case BACKAPPLY:
						editStatus.getBackapplyTemplates().add(tplId);
						break;
					default:
						// 其他状态归入"未编制"分类
						editStatus.getUnweaveTemplates().add(tplId);
						break;
				}
			}
			// 仅当组织关联了至少一个模板时才保存，避免空白状态对象污染映射
			if (editStatus.getAllReportCount() > 0) {
				// Organizations whose status has a zero total get no entry, so buildNodeIconMap
				// finds no status for them and sets no icon.
				statusMap.put(orgId, editStatus);
			}
		}

		// 若没有任何组织生成了报表状态，无需后续处理，直接返回
		if (statusMap.isEmpty()) {
			// With no status at all, bcm_status is not queried and no node gets an icon.
			return;
		}

		// ==================== 第六步：查询组织的合并校验状态 ====================
		// 传入收集到的组织ID集合，判断哪些组织的合并校验结果为未通过
		Set<Long> chkUnpassOrgIds = queryChkUnpassOrgs(orgIds, ctx);

		// ==================== 第七步：将组织ID映射转换为编码映射 ====================
		String modelNum = MemberReader.findModelNumberById(ctx.getModelId());
		// 创建映射：组织编码 -> 报表编制状态对象（转换为编码是因为树节点上存储的是编码 Number）
		Map<String, ReportEditStatus> numberStatusMap = new HashMap<>(statusMap.size());
		// 创建集合：存储合并校验未通过的组织编码
		Set<String> chkUnpassOrgNumbers = new HashSet<>(chkUnpassOrgIds.size());

		// 遍历报表状态映射，通过组织ID获取组织编码并转换
		statusMap.forEach((orgId, status) -> {
			// 从缓存中根据组织ID查找组织节点，获取对应的编码
			IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum,
					DimTypesEnum.ENTITY.getNumber(), orgId);
			// The number is looked up in the thread cache by model number and the ENTITY
			// dimension. Organizations not found there get no number, so they get no icon even
			// when report records exist for them.
			if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
				// 若未找到有效节点，跳过本次映射
				return;
			}
			// 以组织编码为键存入映射
			numberStatusMap.put(node.getNumber(), status);
			// 若该组织在合并校验中未通过，将其编码存入集合
			if (chkUnpassOrgIds.contains(orgId)) {
				// chkUnpassOrgNumbers is filled inside this loop over statusMap, so it only holds
				// organizations that also have a status entry.
				chkUnpassOrgNumbers.add(node.getNumber());
			}
		});

		// 若无法映射任何组织编码，提前返回
		if (numberStatusMap.isEmpty()) {
			// Tree nodes are matched by number, so an empty number map means no node can receive
			// an icon.
			return;
		}

		// ==================== 第八步：构建节点图标映射 ====================
		// 创建映射：节点ID（树控件中节点的 id）-> 图标样式数组 [iconClass, imgPath]
		Map<String, String[]> nodeIdIconMap = new HashMap<>(16);
		// 递归遍历组织树，为每个组织节点确定图标并存入映射
		buildNodeIconMap(orgTreeRoot, numberStatusMap, chkUnpassOrgNumbers, nodeIdIconMap);

		// 若构建出的图标映射非空，执行实际的图标设置
		if (!nodeIdIconMap.isEmpty()) {
			// nodeIdIconMap is keyed by OrgTreeNode IDs and looked up with the IDs of realRoot's
			// TreeNodes, so icons land only on TreeNodes whose IDs equal those OrgTreeNode IDs.
			applyIconsToTreeNode(treeNodeRoot, nodeIdIconMap);
		}
	}

	/**
	 * 查询指定组织中存在合并校验未通过记录的组织ID集合
	 * <p>
	 * 校验状态来源于 bcm_status 实体，查询当前合并方案及 cslscheme=0 的状态
	 * 只要存在其中之一的校验不通过，即视为该组织合并校验未通过
	 *
	 * @param orgIds 需要查询的组织ID集合
	 * @param ctx    工作台上下文（含模型、方案、财年、期间、币种等信息）
	 * @return 合并校验未通过的组织ID集合
	 */
	private Set<Long> queryChkUnpassOrgs(Set<Long> orgIds, EasyWorkBenchContext ctx) {
		// 初始化结果集合
		Set<Long> unpassOrgIds = new HashSet<>(16);

		// 构建查询条件
		// 条件：模型相同
		QFilter chkFilter = new QFilter("model", "=", ctx.getModelId());
		// 条件：组织ID在收集到的组织ID集合中
		chkFilter.and("org", "in", orgIds);
		// 条件：方案相同
		chkFilter.and("scenario", "=", ctx.getScenarioId());
		// 条件：财年相同
		chkFilter.and("year", "=", ctx.getFyId());
		// 条件：期间相同
		chkFilter.and("period", "=", ctx.getPeriodId());
		// 非DC币种时加上币种过滤条件
		if (!ctx.isDC()) {
			// In DC mode currency is not filtered in the query; each organization's own currency
			// is checked after the query instead.
			chkFilter.and("currency", "=", ctx.getCurrencyId());
		}
		// 条件：合并方案ID为当前合并方案或 0
		chkFilter.and("cslscheme", "in", Arrays.asList(ctx.getCslSchemeId(), 0L));

		// 条件：校验状态为"未通过"（ChkStatusEnum.UNPASS）
		chkFilter.and("checkedstatus", "=", String.valueOf(ChkStatusEnum.UNPASS.getStatus()));

		// 查询状态表，获取存在校验未通过记录的状态数据
		DynamicObjectCollection chkRecords = QueryServiceHelper.query("bcm_status", "org,currency.id", chkFilter.toArray());
		// The currency map is built a second time here, from the same orgIds and period as in
		// fillStatusIcons.
		if (ctx.isDC()) {
			// DC币种下，需要根据组织的实际本位币过滤校验结果，避免非本位币版本的校验结果干扰判断
			// 获取组织与本位币ID的映射
			Map<Long, Long> orgRealCurrencyIdMap = buildOrgRealCurrencyIdMap(orgIds, ctx);
			for (DynamicObject chkRecord : chkRecords) {
				long orgId = chkRecord.getLong("org");          // 组织ID
				// 若该组织已被标记为未通过，跳过后续判断（避免重复添加）
				if (unpassOrgIds.contains(orgId)) {
					// Once an organization is marked, its later records are skipped, which saves
					// the currency lookups; the set would ignore a duplicate add anyway.
					continue;
				}
				// 获取该组织的实际本位币ID
				Long realCurrencyId = orgRealCurrencyIdMap.get(orgId);
				// 获取当前校验记录的币种ID
				long recordCurrencyId = chkRecord.getLong("currency.id");
				// 只有当记录币种与组织本位币一致时，才认为该校验记录有效
				if (realCurrencyId != null && realCurrencyId == recordCurrencyId) {
					// Example: organization 5 with its own currency 3 has failed-check records in
					// currencies 3 and 4; only the record in currency 3 marks it.
					unpassOrgIds.add(orgId);
				}
			}
		} else {
			// 非DC币种下，直接将所有存在校验未通过记录的组织ID加入结果集合
			for (DynamicObject chkRecord : chkRecords) {
				// Without DC, every organization returned by the query is marked, because the
				// query already restricts the currency to the context currency.
				unpassOrgIds.add(chkRecord.getLong("org"));
			}
		}
		// The returned set is never null; it is empty when no matching failed record exists.
		return unpassOrgIds;
	}

	/**
	 * 构建组织ID到其本位币ID的映射
	 * <p>
	 * 分两步：
	 * <ol>
	 *   <li>通过 {@link OrgCurrencyServiceHelper#getOrgModelAndCurrencyMap} 获取组织ID -> 本位币编码的映射</li>
	 *   <li>通过线程缓存，将本位币编码转换为本位币ID</li>
	 * </ol>
	 *
	 * @param orgIds 需要构建映射的组织ID集合
	 * @param ctx    工作台上下文（含模型编码、财年ID、期间ID等）
	 * @return 组织ID -> 本位币ID 的映射表
	 */
	private Map<Long, Long> buildOrgRealCurrencyIdMap(Set<Long> orgIds, EasyWorkBenchContext ctx) {
		// 通过组织币种服务获取组织模型与币种编码的映射关系
		// 返回值：组织ID -> DynamicObject（包含 currency.number 字段）
		Map<Object, DynamicObject> orgCurrencyMap = OrgCurrencyServiceHelper.getOrgModelAndCurrencyMap(orgIds,
				ctx.getFyId(), ctx.getPeriodId());

		// 从组织币种映射中提取所有不重复的币种编码，用于后续转换为币种ID
		Set<String> currencyNumbers = new HashSet<>(16);
		// Organizations whose currency.number is empty are left out here and therefore get no
		// entry in the final map.
		for (DynamicObject orgObj : orgCurrencyMap.values()) {
			// 从组织对象中取币种编码字段 currency.number
			String cNum = orgObj.getString("currency.number");
			if (StringUtils.isNotEmpty(cNum)) {
				currencyNumbers.add(cNum);
			}
		}

		// 创建映射：币种编码 -> 币种ID
		Map<String, Long> currencyNumToIdMap = new HashMap<>(currencyNumbers.size());
		// 通过线程缓存批量查找币种成员信息
		if (!currencyNumbers.isEmpty()) {
			String modelNum = ctx.getModelNum();

			String currencyDimNum = DimTypesEnum.CURRENCY.getNumber();
			for (String cNum : currencyNumbers) {
				// Each distinct currency number is resolved only once, even when many
				// organizations share that currency.
				IDNumberTreeNode cNode = BcmThreadCache.findMemberByNum(modelNum, currencyDimNum, cNum);
				// 仅当节点有效时才存入映射（排除 NotFoundTreeNode 等异常节点）
				if (cNode != null && cNode != IDNumberTreeNode.NotFoundTreeNode) {
					currencyNumToIdMap.put(cNum, cNode.getId());
				}
			}
		}

		// 构建最终映射：组织ID -> 本位币ID
		Map<Long, Long> orgRealCurrencyIdMap = new HashMap<>(orgCurrencyMap.size());
		for (Map.Entry<Object, DynamicObject> entry : orgCurrencyMap.entrySet()) {
			// 从组织-币种映射中取币种编码，再通过编码-ID映射获取币种ID
			Long realCurrencyId = currencyNumToIdMap.get(entry.getValue().getString("currency.number"));
			if (realCurrencyId != null) {
				// 以组织ID为键，本位币ID为值存入最终映射
				orgRealCurrencyIdMap.put(LongUtil.toLong(entry.getKey()), realCurrencyId);
			}
		}
		return orgRealCurrencyIdMap;
	}

	/**
	 * 递归收集组织树中所有子孙节点的ID（不含传入的根节点自身）
	 *
	 * @param root   组织树根节点
	 * @param orgIds 用于存放收集到的组织ID的集合（由调用方传入，本方法填充）
	 */
	private void collectAllOrgIds(ITreeNode<Object> root, Set<Long> orgIds) {
		// The ID of the node passed in is not added; fillStatusIcons adds the root ID itself
		// before calling this method.
		if (root.getChildren() == null) {
			return;
		}
		// 递归遍历每个子节点
		for (ITreeNode<Object> child : root.getChildren()) {
			orgIds.add(LongUtil.toLong(child.getId()));
			// 若子节点不是叶子节点，继续递归收集其后代ID
			if (!child.isLeaf()) {
				// Leaf children are not recursed into; a non-leaf child with null children stops
				// at the null check at the top.
				collectAllOrgIds(child, orgIds);
			}
		}
	}

	/**
	 * 递归遍历组织树节点，为每个组织节点确定图标并存入映射
	 * <p>
	 * 规则：
	 * <ol>
	 *   <li>无报表状态记录 -> 不设置图标</li>
	 *   <li>有报表状态记录且合并校验未通过 -> 使用错误图标</li>
	 *   <li>有报表状态记录 -> 按状态类型设置对应图标</li>
	 * </ol>
	 *
	 * @param root              当前遍历的组织树节点
	 * @param numberStatusMap   组织编码 -> 报表编制状态对象的映射
	 * @param chkUnpassOrgNumbers 合并校验未通过的组织编码集合
	 * @param nodeIdIconMap     输出参数：节点ID -> 图标样式数组 [iconClass, imgPath]
	 */
	private void buildNodeIconMap(OrgTreeNode root, Map<String, ReportEditStatus> numberStatusMap,
								  Set<String> chkUnpassOrgNumbers,
								  Map<String, String[]> nodeIdIconMap) {
		// 根据当前节点的编码，从报表状态映射中获取其报表编制状态
		ReportEditStatus status = numberStatusMap.get(root.getNumber());
		// 判断该组织是否存在合并校验未通过
		boolean hasChkUnpass = chkUnpassOrgNumbers.contains(root.getNumber());

		// 根据状态情况确定最终设置的图标（iconClass 和 imgPath）
		String[] iconPaths = determineIconPaths(status, hasChkUnpass);

		// 若确定了非空图标，存入映射（下一阶段才会实际应用到前端节点）
		if (iconPaths != null) {
			// Nodes without an icon get no entry, so applyIconsToTreeNode leaves their existing
			// icon untouched.
			nodeIdIconMap.put(root.getId(), iconPaths);
		}

		// 递归处理子节点
		if (root.getChildren() != null) {
			for (ITreeNode<Object> child : root.getChildren()) {
				// Each child is cast to OrgTreeNode, so every node below the root must be an
				// OrgTreeNode for this recursion to work.
				buildNodeIconMap((OrgTreeNode) child, numberStatusMap, chkUnpassOrgNumbers, nodeIdIconMap);
			}
		}
	}

	/**
	 * 根据报表编制状态和合并校验结果，确定组织树节点应显示的图标
	 * <p>
	 * 判断优先级（从高到低）：
	 * <ol>
	 *   <li>若 status 为 null 或无任何报表记录 -> 返回 null（不设置图标）</li>
	 *   <li>若有合并校验未通过 -> 错误警告图标</li>
	 *   <li>若全部为"未编制" -> 未编制图标</li>
	 *   <li>若全部为"已提交" -> 已提交图标</li>
	 *   <li>其他情况（如含编制中/已完成/退回等混合状态） -> 编制中图标</li>
	 * </ol>
	 *
	 * @param status           报表编制状态对象
	 * @param hasChkUnpassFlag 是否存在合并校验未通过
	 * @return 图标路径数组 [iconClass, imgPath]，若不应设置则返回 null
	 */
	private String[] determineIconPaths(ReportEditStatus status, boolean hasChkUnpassFlag) {
		// 若状态对象为空或未关联任何报表模板，不设置图标
		if (status == null || status.getAllReportCount() == 0) {
			// A zero total is handled like a missing status: the node gets no icon at all.
			return null;
		}

		// 优先级1：存在合并校验未通过时，显示错误警告图标
		if (hasChkUnpassFlag) {
			// A failed check outranks every report status; even an organization whose templates
			// are all committed shows the error pair.
			return new String[]{ICON_ERROR, IMG_ERROR};
		}

		// 优先级2：所有模板均为"未编制"状态时，显示未编制图标
		if (CollectionUtils.isNotEmpty(status.getUnweaveTemplates())
				&& CollectionUtils.isEmpty(status.getWeavingTemplates())
				&& CollectionUtils.isEmpty(status.getCompleteTemplates())
				&& CollectionUtils.isEmpty(status.getCommitTemplates())
				&& CollectionUtils.isEmpty(status.getBackTemplates())
				&& CollectionUtils.isEmpty(status.getBackapplyTemplates())) {
			// Example: with three templates and no report records for an organization, all three
			// are unprepared, so the unprepared pair is used.
			return new String[]{ICON_UNWEAVE, IMG_UNWEAVE};
		}
		// 优先级3：所有模板均为"已提交"状态时，显示已提交图标
		if (CollectionUtils.isNotEmpty(status.getCommitTemplates())
				&& CollectionUtils.isEmpty(status.getUnweaveTemplates())
				&& CollectionUtils.isEmpty(status.getWeavingTemplates())
				&& CollectionUtils.isEmpty(status.getCompleteTemplates())
				&& CollectionUtils.isEmpty(status.getBackTemplates())
				&& CollectionUtils.isEmpty(status.getBackapplyTemplates())) {
			// The committed pair requires every template to be committed. Example: two committed
			// templates and one BACK template fall through to the final return, which uses the
			// weaving pair.
			return new String[]{ICON_COMMIT, IMG_COMMIT};
		}
		// 优先级4：其他情况（混合状态），默认显示编制中图标
		return new String[]{ICON_WEAVING, IMG_WEAVING};
	}

	/**
	 * 递归将预计算的图标映射应用到前端树节点
	 * <p>
	 * 仅对映射中已存在的节点设置图标，不修改其他节点
	 *
	 * @param treeNode      当前遍历的前端树节点
	 * @param nodeIdIconMap 预计算好的节点ID -> 图标样式数组映射
	 */
	private void applyIconsToTreeNode(TreeNode treeNode, Map<String, String[]> nodeIdIconMap) {
		// 从映射中获取该节点对应的图标样式（[iconClass, imgPath]）
		String[] iconPaths = nodeIdIconMap.get(treeNode.getId());
		if (iconPaths != null) {
			// Index 0 holds the CSS class and index 1 the image path, in the order
			// determineIconPaths builds them.
			setTreeNodeIcon(treeNode, iconPaths[0], iconPaths[1]);
		}
		// 递归处理子节点
		if (treeNode.getChildren() != null) {
			for (TreeNode child : treeNode.getChildren()) {
				// Every node is visited, including nodes without an icon entry, because their
				// descendants may still have one.
				applyIconsToTreeNode(child, nodeIdIconMap);
			}
		}
	}

	/**
	 * 安全地为树节点设置图标
	 * <p>
	 * lessThan602 时直接设置图标样式（setIcon）；否则通过反射调用 setImg 设置图片，
	 * 调用抛出异常时回退到 setIcon
	 *
	 * @param treeNode 目标树节点
	 * @param iconPath 图标CSS类名（如 "kdfont kdfont-jian-yuan"）
	 * @param imgPath  图片路径（如 "/icons/pc/state/unexecuted.png"）
	 */
	private void setTreeNodeIcon(TreeNode treeNode, String iconPath, String imgPath) {
		if(BcmLicenceControl.lessThan602()){
			// When lessThan602 is true, only the CSS class is applied, and imgPath is unused.
			treeNode.setIcon(iconPath);
		}else{
			// setImg is looked up on TreeNode by reflection at run time inside
			// HighVersionUtil.doHighVersion.
			HighVersionUtil.doHighVersion(()->{
				try {
					Class<?> clazz = Class.forName("kd.bos.entity.tree.TreeNode");
					Method method = clazz.getDeclaredMethod("setImg", String.class);
					method.invoke(treeNode, imgPath);
				} catch (Exception e) {
					// Any exception from the lookup or the invocation, such as a missing method,
					// falls back to the CSS class, so the node still receives an icon.
					treeNode.setIcon(iconPath);
				}
			});
		}

	}
	/**
	 * 查找缓存节点（默认选中节点）
	 * <p>
	 * 优先级：缓存ID -> 用户上次选择ID -> 树根第一个子节点。
	 * 同时维护"已选组织列表"，用于展开各级父节点。
	 *
	 * @param root      组织树根节点
	 * @param pageCache 页面缓存
	 * @return 构建完成的 TreeNode 对象
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root, IPageCache pageCache,String getUserSelectOrg) {
		String selectNode = pageCache.get(ENTITY_SELECTED_NODE_ID);
		// 若缓存中没有，取用户表中的选择
		if(StringUtils.isEmpty(selectNode)){
			// The user's stored organization is used only when the page cache has no selection or
			// an empty one.
			selectNode = getUserSelectOrg;
		}
		List<String> selects;
		// The chosen ID is moved to the end of the list, the same way as in cacheSelectedOrg;
		// expandAllSelected reads the list written here right after this method returns.
		if (pageCache.get(SELECTOR_ORGS) != null) {
			selects = (List<String>) ObjectSerialUtil.deSerializedBytes(pageCache.get(SELECTOR_ORGS));
			// 去重并追加到末尾
			selects.remove(selectNode);
			selects.add(selectNode);
		} else {
			selects = new ArrayList<>(16);
			selects.add(selectNode);
		}
		pageCache.put(SELECTOR_ORGS, ObjectSerialUtil.toByteSerialized(selects));

		// 若缓存ID与根节点相同，或没有缓存，默认选中第一个子节点
		if (selectNode == null || selectNode.equals(root.getId())) {
			// The root is hidden on the control, so selecting it would show nothing; the first
			// child is selected instead, and its parent ID is the root ID.
			if (CollectionUtils.isNotEmpty(root.getChildren())) {
				AbstractTreeNode<?> firstChild = (AbstractTreeNode<?>) root.getChildren().get(0);
				return new TreeNode(firstChild.getParent().getId(), firstChild.getId(), firstChild.getName());
			}
			// A root without children is given "0" as its parent ID; bindOrgTree returns before
			// this method for a childless root.
			return new TreeNode("0", root.getId(), root.getName());
		}

		// 广度优先搜索查找指定节点
		Queue<ITreeNode<Object>> queue = new LinkedList<>();
		// Breadth-first search from the root; children are queued only when they exist.
		queue.add(root);
		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			List<ITreeNode<Object>> children = node.getChildren();
			if (node.getId().equals(selectNode)) {
				boolean isLeaf = children == null || children.isEmpty();
				// The root never matches here, because a selection equal to the root ID returned
				// earlier, so getParent is called on a non-root node. Leaf status is set from the
				// node's actual children.
				TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
				result.setLeaf(isLeaf);
				return result;
			}
			if (children != null && !children.isEmpty()) {
				queue.addAll(children);
			}
		}

		// 未找到时兜底选中第一个子节点
		if (CollectionUtils.isNotEmpty(root.getChildren())) {
			AbstractTreeNode<?> firstChild = (AbstractTreeNode<?>) root.getChildren().get(0);
			return new TreeNode(firstChild.getParent().getId(), firstChild.getId(), firstChild.getName());
		}
		return new TreeNode("0", root.getId(), root.getName());
	}

	/**
	 * 展开所有已选组织节点的父级路径
	 *
	 * @param treeModel  树模型
	 * @param treeView   树控件
	 * @param pageCache  页面缓存（存储已选组织ID列表）
	 */
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treeModel, TreeView treeView,
								   IPageCache pageCache) {
		if (pageCache.get(SELECTOR_ORGS) == null) {
			return;
		}
		List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(pageCache.get(SELECTOR_ORGS));
		// searchByNodeId results are cast to OrgTreeNode below, so expansion is only done for
		// trees rooted in an OrgTreeNode.
		if (!(treeModel.getRoot() instanceof OrgTreeNode)) {
			return;
		}
		OrgTreeNode root = (OrgTreeNode) treeModel.getRoot();
		for (String nodeId : selects) {
			OrgTreeNode node = (OrgTreeNode) treeModel.searchByNodeId(nodeId);
			// IDs not found in the model and the root itself are skipped, since the root has no
			// ancestors to expand.
			if (node == null || node.getId() == null || node.getId().equals(root.getId())) {
				continue;
			}
			// 展开从当前节点到第二级的所有父节点（第二级是根的下一层）
			String parentId = node.getParent().getId();
			while (!parentId.equals(root.getId())) {
				treeView.expand(parentId);
				node = (OrgTreeNode) node.getParent();
				parentId = node.getParent().getId();
			}
		}
	}




}
