/*
 * Connects the consolidation report list page (a MainPage) to the user task tree page it hosts in
 * a container, and ties report submission to task activities. A task click arrives through
 * setTemplateIdByUserTask, which stores the task's template ids, org id, task info id and related
 * operation in the page cache, and a refresh flag in ThreadCache. Later getters, template filters
 * and submit checks read those values back. Before a submit, checkCommitByUserTask must run on the
 * same thread: it writes the UserTaskCheckCommit flag that commitByUserTask needs before it
 * finishes the activity. The remaining methods query templates, catalogs and cycle tables to build
 * template trees and mappings.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskOperateMsgEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.taskmanage.status.TaskOperateResult;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

import org.apache.commons.collections4.CollectionUtils;

public class TaskReportHelper {

	/**
	 * Used only by syncModifyUserTaskStatus, which logs swallowed failures at debug level.
	 */
	protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(TaskReportHelper.class);

	/**
	 * Page-cache keys for the clicked task; setTemplateIdByUserTask fills them from the command
	 * parameter map entries with the same names.
	 */
	public final static String UsertaskinfoId = "usertaskinfoId";
	public final static String UsertaskTemplateIds = "usertask_templateids";
	public final static String UsertaskOrgId = "usertask_orgid";
	/**
	 * Used both as a page-cache key and as a ThreadCache key; a value of "false" in either place
	 * stops openUserTaskTreePage from rebuilding the tree.
	 */
	public final static String RrefreshPageKey = "SUB_PAGEID_USERTASK_REFRESH_FLAG";
	/**
	 * Operation names compared with CommandParam.getOperation to tell a task click from a manual
	 * tab switch.
	 */
	public final static String ClickTaskOperate = "bcm_usertasktree_clicktask";
	public final static String CTStatusOperate = "bcm_usertasktree_ctstatus";
	public final static String UsertaskRelevantop = "usertask_relevantop";
	/**
	 * ThreadCache key holding "true" or "false", written by checkCommitByUserTask and read by
	 * isCommitByUserTask.
	 */
	public final static String UserTaskCheckCommit = "usertask_checkcommit";
	public final static String ToTemplateByCycle = "toTemplateByCycle";

	/**
	 * True only when the form was opened under the app id "cm".
	 */
	private static boolean isBCM(IFormView formView) {
		return Objects.equals("cm", formView.getFormShowParameter().getAppId());
	}

	/*
	 * 是否显示前台配置显示上报任务树
	 */
	public static boolean showUsertaskTabpage(IFormView formView, boolean isCycleTablesView) {
		// Shown only when the global IS_SHOW_REPORTTASK switch is on and the current form is
		// bcm_report_list.
		String formId = formView.getFormShowParameter().getFormId();
		boolean show = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SHOW_REPORTTASK.getNumber());
		show = show && Objects.equals("bcm_report_list", formId);
		return show;
	}

	/**
	 * Applies the same rule to the visibility of the given tab page control.
	 */
	public static void showUsertaskTabpage(IFormView formView, boolean isCycleTablesView, String tabpageKey) {
		boolean show = showUsertaskTabpage(formView, isCycleTablesView);
		formView.setVisible(show, new String[] { tabpageKey });
	}

	/**
	 * Picks the tree node to focus. It takes the last org id from the serialized list cached under
	 * selectorgKey, so a cached list ["101","205"] gives "205". The selected node is kept unless
	 * the app is "cm", an org is cached, it differs from the selected node, and the page carries
	 * the "isFromTaskManage" flag.
	 */
	public static TreeNode getOrgFocusNode(IFormView formView, Long modelId, TreeNode rootTreeNode, TreeNode selectnode, String selectorgKey) {

		String seria = formView.getPageCache().get(selectorgKey);
		List<String> selects = StringUtils.isNotEmpty(seria) ? (List<String>) ObjectSerialUtil.deSerializedBytes(seria) : Collections.emptyList();
		String selectorg = CollectionUtils.isNotEmpty(selects) ? selects.get(selects.size() - 1) : null;

		if (!isBCM(formView) || StringUtils.isEmpty(selectorg) || Objects.equals(selectorg, selectnode.getId())
				|| formView.getPageCache().get("isFromTaskManage") == null) {
			return selectnode;
		}

		// Looks up the entity member for that id, then searches the whole tree by the member's
		// number rather than its id.
		IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, Long.valueOf(selectorg));
		List<TreeNode> hitNode = new ArrayList(4);
		rootTreeNode.getTreeNodeListByText(hitNode, node.getNumber(), 999);
		// With no match, the selected node is kept and the cache is not changed.
		if (CollectionUtils.isEmpty(hitNode)) {
			return selectnode;
		}

		// Replaces the cache with a one-element list holding the matched node id, so a later call
		// that selects this node returns it unchanged.
		List<String> newSelects = new ArrayList(1);
		newSelects.add(hitNode.get(0).getId());
		formView.getPageCache().put(selectorgKey, ObjectSerialUtil.toByteSerialized(newSelects));
		return hitNode.get(0);
	}

	/** 从上报主界面打开上报任务树*/
	public static void openUserTaskTreePage(AbstractFormPlugin plugin, String targetKey, Long modelId, String orgName, Long orgId,
			boolean isCycletable, Map<String, Long> f7IdMap, boolean isCTStatus, String orgScope) {

		// Only a MainPage host can send refresh commands or hand out page ids, and the tree opens
		// only when the tab is shown.
		if (!(plugin instanceof MainPage) || !showUsertaskTabpage(plugin.getView(), isCycletable)) {
			return;
		}

		// A "false" flag in ThreadCache, put there by a task click in the same request, or in the
		// page cache, means the tree is current and must not be reloaded.
		if (Objects.equals(Boolean.FALSE.toString(), ThreadCache.get(RrefreshPageKey)) ||
				Objects.equals(Boolean.FALSE.toString(), plugin.getPageCache().get(RrefreshPageKey))) {
			return;
		}
		// The tree is always opened with the base org, not a copied one.
		orgId = TaskReportHelper.change2BaseOrg(modelId, orgId);

		// Marks the tree as loaded, so later calls on this page are skipped until
		// refreshUserTaskTree sets the flag to "true" again.
		refreshUserTaskTree(plugin.getPageCache(), Boolean.FALSE.toString());
		Map<String, Object> params = new HashMap(8);
		params.put("KEY_MODEL_ID", modelId);
		params.put("orgName", orgName);
		params.put("orgId", orgId);
		params.put("orgScope", orgScope);
		params.put("isCycletable", isCycletable);
		params.put("isCTStatus", isCTStatus);
		// Scenario, year and period ids go in under the system dimension numbers; without the map
		// they are left out.
		if (null != f7IdMap) {
			params.put(SysDimensionEnum.Scenario.getNumber(), f7IdMap.get("scenariof7id"));
			params.put(SysDimensionEnum.Year.getNumber(), f7IdMap.get("yearf7id"));
			params.put(SysDimensionEnum.Period.getNumber(), f7IdMap.get("periodf7id"));
		}

		String pageIdCacheKey = "SUB_PAGEID_USERTASK";
		String formId = "bcm_usertasktree";
		String oldPageId = plugin.getPageCache().get(pageIdCacheKey);

		// An existing tree page whose cache is still valid is refreshed by a command. Otherwise a
		// new page id is taken, remembered under SUB_PAGEID_USERTASK and shown in the target
		// container.
		if (StringUtils.isNotEmpty(oldPageId) && null != plugin.getView().getView(oldPageId)
				&& !isPageCacheExpire(plugin.getView().getView(oldPageId))) {
			CommandParam com = new CommandParam("bcm_report_list", formId, "refresh",
					 params);
			((MainPage) plugin).sendMsg(plugin.getView(), com);
		} else {
			String pageId = ((MainPage) plugin).getPageIdAndCache(plugin.getPageCache(), formId);
			plugin.getPageCache().put(pageIdCacheKey, pageId);
			FormShowParameter formParameter = new FormShowParameter();
			formParameter.setFormId(formId);
			formParameter.getOpenStyle().setShowType(ShowType.InContainer);
			formParameter.getOpenStyle().setTargetKey(targetKey);
			formParameter.setPageId(pageId);
			formParameter.setCustomParams(params);
			plugin.getView().showForm(formParameter);
		}

	}

	/**
	 * Probes the page by reading its "combofield_ct" value. Only a KDException with code
	 * bos.pageCacheInvalid counts as expired; other KDException codes are caught and the page is
	 * treated as live.
	 */
	private static boolean isPageCacheExpire(IFormView formView) {
		boolean isExpire = false;
		try {
			formView.getModel().getValue("combofield_ct");
		} catch (KDException e) {
			if (Objects.equals("bos.pageCacheInvalid", e.getErrorCode().getCode())) {
				isExpire = true;
			}
		}

		return isExpire;
	}

	/**
	 * When the org member has a valid copy-from id, that id is returned instead. For example, org
	 * 500 copied from 300 gives 300, and an org with no copy source is returned as is.
	 */
	public static Long change2BaseOrg(Long modelId, Long orgId) {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		if (LongUtil.isvalidLong(orgNode.getCopyfromId())) {
			orgId = orgNode.getCopyfromId();
		}
		return orgId;

	}

	/** 非上报任务树页签下,下一次打开上报任务树需要重新加载*/
	public static void refreshUserTaskTree(boolean isTabUsertask, IPageCache pageCache) {
		if (!isTabUsertask) {
			refreshUserTaskTree(pageCache, Boolean.TRUE.toString());
		}
	}

	private static void refreshUserTaskTree(IPageCache pageCache, String refresh) {
		pageCache.put(RrefreshPageKey, refresh);
	}

	/** 上报任务树点击后,根据任务对应模板操作*/
	public static void setTemplateIdByUserTask(IFormView formView, CommandParam com, Consumer<Object> action) {

		if (!Objects.equals(com.getOperation(), ClickTaskOperate) || null == action) {
			return;
		}

		IPageCache pageCache = formView.getPageCache();
		Map<String, Object> params = (Map<String, Object>) com.getParam().get(0);
		// Template ids are stored as JSON. The org and task info ids are stored through
		// String.valueOf, so a missing value is stored as the text "null".
		pageCache.put(UsertaskTemplateIds, JacksonUtils.toJson(params.get(UsertaskTemplateIds)));
		pageCache.put(UsertaskOrgId, String.valueOf(params.get(UsertaskOrgId)));
		pageCache.put(UsertaskinfoId, String.valueOf(params.get(UsertaskinfoId)));
		pageCache.put(UsertaskRelevantop, (String) params.get(UsertaskRelevantop));
		// The cache values and the refresh flag are written before the action runs, because the
		// action reloads the page, and that reload reads them.
		ThreadCache.put(RrefreshPageKey, params.get(RrefreshPageKey));

		action.accept(null);
	}

	/**
	 * Returns 0 when no task has been clicked on this page. Otherwise the stored text is parsed as
	 * a long.
	 */
	public static Long getUsertaskinfoId(IPageCache pageCache) {
		String seria = pageCache.get(UsertaskinfoId);
		return StringUtils.isNotEmpty(seria) ? Long.parseLong(seria) : 0L;
	}

	/**
	 * True only when the clicked task's related operation is the report-submit code.
	 */
	public static boolean reportSubmitByUsertask(IPageCache pageCache) {
		return Objects.equals(TaskRelaOperEnum.ReportSubmit.getCode(), pageCache.get(UsertaskRelevantop));
	}

	/** 手工切页签页面更新*/
	public static void updateShowCTTypeByUserTask(IFormView formView, CommandParam com, Consumer<Boolean> action) {
		if (!Objects.equals(com.getOperation(), CTStatusOperate) || null == action) {
			return;
		}

		String isCTStatus = (String) com.getParam().get(0);
		isCTStatus = StringUtils.isNotEmpty(isCTStatus) ? isCTStatus : Boolean.TRUE.toString();
		action.accept(Objects.equals(Boolean.TRUE.toString(), isCTStatus));
	}

	/**
	 * The text "null", stored when the task has no template list, is treated the same as a missing
	 * value and gives an empty list.
	 */
	public static List<Long> getTemplateByUserTask(IPageCache pageCache) {

		String taskInfoTemplateIdSerial = pageCache.get(UsertaskTemplateIds);
		if (StringUtils.isNotEmpty(taskInfoTemplateIdSerial) && !"null".equals(taskInfoTemplateIdSerial)) {
			return JacksonUtils.fromJson(taskInfoTemplateIdSerial, List.class);
		}
		return Collections.emptyList();
	}

	/**
	 * Returns 0 when the value is missing or is the text "null".
	 */
	public static Long getOrgIdByUserTaskInfoFromCache(IPageCache pageCache) {

		String orgId = pageCache.get(UsertaskOrgId);
		if (StringUtils.isNotEmpty(orgId) && !"null".equals(orgId)) {
			return LongUtil.toLong(orgId);
		}
		return 0L;
	}

	/** 选择模板时,根据任务中模板过滤*/
	public static void filterTemplateByUserTask(IPageCache pageCache, Set<Long> selectTemplateIdSet, boolean isTabUsertask,
			Set<Long> templateByUserTask) {

		// 选择列表过滤当前上报涉及的模板:上报任务&任务中有模板信息
		if (isTabUsertask) {
			// A template set passed in by the caller wins over the page cache. An empty task list
			// removes every selected template; for example, a selection {1,2,3} with task
			// templates {2} leaves {2}.
			List<Long> tplIdsByUserTask = null == templateByUserTask ? getTemplateByUserTask(pageCache)
					: new ArrayList<>(templateByUserTask);

			selectTemplateIdSet.removeIf(e -> !tplIdsByUserTask.contains(e));
		}

	}

	/** 任务中的手工,关闭-引用方法-重新打开时 重置任务树*/
	public static void refreshUserTaskByImmediate(AbstractFormPlugin plugin, String targetKey, Long modelId, String orgName, Long orgId,
			boolean isCycletable, Map<String, Long> f7IdMap, boolean isCTStatus, String orgScope) {

		// Forces the page-cache flag to "true" first, so openUserTaskTreePage does not stop at its
		// page-cache check.
		TaskReportHelper.refreshUserTaskTree(false, plugin.getPageCache());
		TaskReportHelper.openUserTaskTreePage(plugin, targetKey, modelId, orgName, orgId, isCycletable, f7IdMap, isCTStatus, orgScope);
	}

	/**
	 * Builds the catalog tree below rootid by recursion. Each catalog whose parent is rootid gets
	 * leaf nodes for its templates, then recurses with itself as root, carrying those leaves. With
	 * an empty catalog list, a new blank node is returned instead of root.
	 */
	public static TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList, DynamicObjectCollection templateColls,
			List<TreeNode> templateNodeList, String rootid, TreeNode root, boolean disable) {
		// A leaf list from the caller becomes the children of the node built one level up.
		if (templateNodeList.size() != 0) {
			root.setChildren(templateNodeList);
		}
		if (templatecatalogList.size() == 0) {
			return new TreeNode();
		}
		Iterator<Map<String, String>> iter = templatecatalogList.iterator();
		List<TreeNode> children = null;
		String fieldId = "";
		String fieldName = "";
		String parentid = "";
		while (iter.hasNext()) {
			Map<String, String> map = iter.next();
			fieldId = map.get("id");
			fieldName = map.get("name");
			parentid = map.get("parentid");
			// Each level scans the whole catalog list and keeps only the direct children of
			// rootid.
			if (parentid.equals(rootid)) {
				if (templateColls != null && templateColls.size() > 0) {
					templateNodeList = new ArrayList<>();
					// 设置模板成为页节点
					Iterator<DynamicObject> templateIter = templateColls.iterator();
					while (templateIter.hasNext()) {
						DynamicObject templateObject = templateIter.next();
						// Templates are matched to a catalog through their templatecatalog value,
						// which replaceByCycletable may have changed to a cycle table id.
						if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
							TreeNode templateNode = new TreeNode();
							templateNode.setLeaf(true);
							templateNode.setDisabled(disable);
							templateNode.setParentid(fieldId);
							templateNode.setId(templateObject.get("id").toString());

							// A version suffix is added only when the row type has a versionnumber
							// property. For example, 2 gives the text "number   name   V2.0".
							String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber") == null ? ""
									: String.format("V%.1f", templateObject.getBigDecimal("versionnumber").floatValue());
							templateNode.setText(templateObject.get("number").toString() + "   "
									+ templateObject.get("name").toString() + "   " + versionnumber);

							templateNode.setData(null);
							templateNodeList.add(templateNode);
						}
					}
				}
				TreeNode entry = new TreeNode();
				entry.setParentid(parentid);
				entry.setId(fieldId);
				entry.setText(fieldName);
				entry.setData(map.get("number"));
				// The recursion sets the leaf list as the entry's children, then adds sub-catalogs
				// to it.
				entry = TaskReportHelper.getTemplateTree(templatecatalogList, templateColls, templateNodeList, fieldId, entry, disable);
				children = root.getChildren();
				if (children == null) {
					children = new ArrayList<>();
					root.setChildren(children);
				}
				// A catalog with no templates and no non-empty sub-catalogs has null children and
				// is left out of the tree.
				if (entry.getChildren() != null)
					children.add(entry);

				entry.setIsOpened(true);
			}
		}
		return root;
	}

	/**
	 * Reads template to cycle table links for the model. A null or empty id list means all cycle
	 * tables.
	 */
	public static DynamicObjectCollection getTempDisCycletable(Long modelId, List<Long> cycletableIds) {
		QFilter filter = new QFilter("model", "=", modelId);
		if (CollectionUtils.isNotEmpty(cycletableIds)) {
			filter.and("cycletable", "in", cycletableIds);
		}
		String selectFields = "id, model, template, cycletable, template.number";
		return QueryServiceHelper.query("bcm_tempdiscycletable", selectFields, new QFilter[] { filter });
	}

	/**
	 * One entry per link row, so a template linked to several cycle tables appears more than once.
	 */
	public static List<String> getTemplateNumbersByCycletable(Long modelId, List<Long> cycletableIds) {
		DynamicObjectCollection list = getTempDisCycletable(modelId, cycletableIds);
		return list.stream().map(e -> e.getString("template.number")).collect(Collectors.toList());
	}

	public static List<Long> getTemplateIdsByCycletable(Long modelId, List<Long> cycletableIds) {
		DynamicObjectCollection list = getTempDisCycletable(modelId, cycletableIds);
		return list.stream().map(e -> e.getLong("template")).collect(Collectors.toList());
	}

	/**
	 * key:template
	 * value:cycletable
	 */
	public static Map<Long, Long> getTempDisCycletable(Long modelId) {
		DynamicObjectCollection disObjs = getTempDisCycletable(modelId, null);
		//使用toMap()方法,唯一键(key)重复会报错
		Map<Long, Long> map = disObjs.stream().collect(Collectors.toMap(e -> e.getLong("template"),
				e -> e.getLong("cycletable")));

		return map;
	}

	public static DynamicObjectCollection getCycleTableList(Long modelId, List<Long> ids, boolean isContainRoot) {
		return getCycleTableList(modelId, ids, isContainRoot, null);
	}

	/**
	 * Cycle tables ordered by sequence. Roots, which have parent id 0, are dropped unless
	 * isContainRoot is set.
	 */
	public static DynamicObjectCollection getCycleTableList(Long modelId, List<Long> ids, boolean isContainRoot, List<Long> scenarioIds) {
		QFilter filter = new QFilter("model", "=", modelId);
		if (CollectionUtils.isNotEmpty(ids)) {
			filter.and("id", "in", ids);
		}
		if (!isContainRoot) {
			filter.and("parent.id", "!=", 0);
		}

		// Adds 0 to the caller's own list, so tables with scenario 0 also match any scenario
		// filter. The caller sees the added element.
		if (CollectionUtils.isNotEmpty(scenarioIds)) {
			scenarioIds.add(0L);
			filter.and("scenario", "in", scenarioIds);
		}
		QFilter[] filters = new QFilter[] { filter };
		String selectFields = "id,name,number,scenario,parent,number as longnumber,belongtask";
		String orderBys = "sequence";
		return QueryServiceHelper.query("bcm_cycletable", selectFields, filters, orderBys);
	}

	/**
	 * A null result from the service becomes an empty, unmodifiable set.
	 */
	public static Set<Long> getAllCycleTables(Long modelid) {
		Collection<Long> allCycleIds = CycleTablesServiceHelper.getAllCycleTables(modelid);
		return (null != allCycleIds) ? Sets.newHashSet(allCycleIds) : Collections.emptySet();

	}

	/**
	 * Catalogs of the model that match the catalog-type filter, ordered by longnumber so parents
	 * come before children.
	 */
	public static DynamicObjectCollection getTemplatecatalogList(Long modelId) {
		QFilter filter = new QFilter("model", "=", modelId);
		QFilter[] filters = new QFilter[] { filter, TemplateCatalogTypeEnum.getTemplateCalcogFilter() };
		String selectFields = "id,parent,name,longnumber,number";
		String orderBys = "longnumber";
		return QueryServiceHelper.query("bcm_templatecatalog", selectFields, filters, orderBys);
	}

	/**
	 * For each template row linked to a cycle table, replaces templatecatalog with the cycle table
	 * id. getTemplateTree then places the template under that cycle table instead of its catalog.
	 */
	public static void replaceByCycletable(Long modelId, DynamicObjectCollection result) {
		Map<Long, Long> cycletableMap = getTempDisCycletable(modelId);
		result.forEach(c -> {
			Long cycletableId = cycletableMap.get(c.getLong("id"));
			if (LongUtil.isvalidLong(cycletableId)) {
				c.set("templatecatalog", cycletableId);
			}
		});
	}

	public static DynamicObjectCollection queryTemplate(Collection<Long> ids) {
		return queryTemplate(new QFilter("id", "in", ids));
	}

	/**
	 * Rows are ordered by sequence, then number, then version.
	 */
	public static DynamicObjectCollection queryTemplate(QFilter filter) {
		String selectFields = "id,name,templatecatalog,number,group,templatecatalog.name";
		DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, filter.toArray(),
				"sequence,number asc,versionnumber asc");
		return queryResult;
	}

	/**
	 * Every selected template maps to the same org set instance, so a change to one entry's set
	 * shows in all entries.
	 */
	public static Map<Long, Set<Long>> getTemplate2OrgMap(Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {

		if (CollectionUtils.isEmpty(selectTemplateIdSet) || CollectionUtils.isEmpty(orgRangeBsaeMembers)) {
			return Collections.emptyMap();
		}

		Map<Long, Set<Long>> map = new HashMap(selectTemplateIdSet.size());
		selectTemplateIdSet.forEach(e -> map.put(e, orgRangeBsaeMembers));
		return map;
	}

	/**
	 * The reverse shape: every org maps to the same shared set of cycle table ids.
	 */
	public static Map<Long, Set<Long>> getCycleTablesDisByOrg(Set<Long> cycleIds, Set<Long> orgIds) {

		if (CollectionUtils.isEmpty(cycleIds) || CollectionUtils.isEmpty(orgIds)) {
			return Collections.emptyMap();
		}

		Map<Long, Set<Long>> map = new HashMap(orgIds.size());
		orgIds.forEach(e -> map.put(e, cycleIds));
		return map;
	}

	/**
	 * Decides whether a submit, or a return when isFinishOper is false, should also finish or
	 * reopen the clicked task's activity. It returns a message only when the activity check names
	 * a blocking condition. Because && binds tighter than ||, it stops in cycle-table view when
	 * the CT status is hidden, off the task tab, or when the task is not a report submit.
	 */
	public static String checkCommitByUserTask(boolean isTabUsertask, boolean isCycleTablesView, boolean isShowCTStatus, IPageCache pageCache,
			Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
			Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, boolean isFinishOper) {

		if (isCycleTablesView && !isShowCTStatus || !isTabUsertask || !reportSubmitByUsertask(pageCache)) {
			return null;
		}

		// Keys where p2, the failed template list, is non-empty.
		List<Pair<Object, Object>> errorCtList = orgCtCheckTemplateResult.entrySet().stream()
				.filter(e -> CollectionUtils.isNotEmpty(e.getValue().p2)).map(e -> e.getKey()).collect(Collectors.toList());

		// 成功:正常提交
		List<Object> successIds;
		// Template view: every successful report id across all keys, with duplicates removed,
		// including ids from keys that also had errors.
		if (!isCycleTablesView) {
			// 模板:错误组织提交:失败; 成功组织提交:部分提交或者全部提交
			successIds = orgCtCheckTemplateResult.entrySet().stream().flatMap(e -> e.getValue().p1.stream()).distinct()
					.collect(Collectors.toList());
		} else {
			// 套表:错误组织提交:已提交-视为提交成功, 组织提交:失败; 成功组织提交:部分提交或者全部提交
			// 套表-弱校验
			successIds = orgCtCheckTemplateResult.entrySet().stream()
					.filter(e -> CollectionUtils.isNotEmpty(e.getValue().p1) && CollectionUtils.isEmpty(e.getValue().p2))
					.map(e -> orgCtReportMap.get(e.getKey()).getLong("cycletablerpt.id"))
					.collect(Collectors.toList());

			// 提交的套表数据
			List<Pair<Object, Object>> commitCtByError = errorCtList.stream()
					.filter(e -> Objects.equals(ReportStatusEnum.COMMIT.status(), orgCtReportMap.get(e).getString("reportstatus")))
					.collect(Collectors.toList());
			// A failed key whose cycle table report already has COMMIT status is treated as a
			// success.
			errorCtList.removeAll(commitCtByError);
			successIds.addAll(commitCtByError.stream().map(e -> orgCtReportMap.get(e).getLong("cycletablerpt.id")).collect(Collectors.toList()));

		}

		// 仍有错误或没有成功提交的数据时不处理任务
		if (CollectionUtils.isNotEmpty(errorCtList) || CollectionUtils.isEmpty(successIds)) {
			return null;
		}

		// 模板或者套表是否满足完成条件
		Set<Long> tplByUsertask = new HashSet<>(getTemplateByUserTask(pageCache));
		Set<Long> allTemplates;
		// 这里只有:1普通提交 完成打回,2:提交
		Set<Long> dealTemplate;
		Set<Long> commitedTemplate;
		if (!isCycleTablesView) {
			// Template view compares template group ids: those of the task's templates, those of
			// the reports just handled, and those already committed. The first report is used for
			// the committed set.
			allTemplates = queryTemplate(tplByUsertask).stream().map(e -> e.getLong("group")).collect(Collectors.toSet());
			DynamicObjectCollection reports = ReportServiceHelper.queryReport(successIds);
			dealTemplate = reports.stream().map(e -> e.getLong("template.group")).collect(Collectors.toSet());
			commitedTemplate = ReportServiceHelper.getCommitTemplateByReport(reports.get(0));
		} else {
			// Cycle-table view compares the cycle table ids directly.
			allTemplates = tplByUsertask;
			DynamicObjectCollection reports = ReportServiceHelper.queryCycleTableReport(successIds);
			dealTemplate = reports.stream().map(e -> e.getLong("cycletable.id")).collect(Collectors.toSet());
			commitedTemplate = ReportServiceHelper.getCommitCycleTableByReport(reports.get(0), tplByUsertask);
		}

		String message = null;
		// Finish: committed plus just-handled must cover every task template. For example, all
		// {A,B}, committed {A}, handled {B} passes.
		if (isFinishOper) {
			commitedTemplate.addAll(dealTemplate);
			// 任务包含所有组织的所有模板:提交过的,提交打回到正常,上报方式提交到完成
			if (!commitedTemplate.containsAll(allTemplates)) {
				return null;
			}
		} else {

			// Return: every task template must be committed, and at least one of them must be
			// among those handled now. For example, all {A,B}, committed {A,B}, handled {B} leaves
			// {A}, which does not cover all, so it passes.
			Set<Long> commitedTemplate2 = new HashSet<>(commitedTemplate);
			commitedTemplate2.removeAll(dealTemplate);

			// 任务包含所有组织的所有模板:提交过的,但其中需要有模板是可以完成的情况下关闭操作
			if (!commitedTemplate.containsAll(allTemplates) || commitedTemplate2.containsAll(allTemplates)) {
				return null;
			}

		}

		// The activity check result decides the message. Only its first tip is quoted, or an empty
		// text when there are no tips.
		TaskOperateResult result = TaskOperateHelper.checkFinishByActivity(getUsertaskinfoId(pageCache), isFinishOper);
		// 判断是否合法,否则不允许上报
		String taskErrorMsg = CollectionUtils.isNotEmpty(result.getResult().getTipList()) ?
				result.getResult().getTipList().get(0).getMessage() : "";
		if (TaskOperateMsgEnum.NEED_FINISH_BEFORE == result.getMsgEnum()) {
			message = String.format(
					ResManager.loadKDString("不满足上报条件，请检查：“%s”。", "TaskReportHelper_1", "fi-bcm-formplugin", new Object[0]), taskErrorMsg);
		}

		if (TaskOperateMsgEnum.NO_LAST_FINISH == result.getMsgEnum()) {
			message = String.format(
					ResManager.loadKDString("不满足打回条件，请检查：“%s”。", "TaskReportHelper_2", "fi-bcm-formplugin", new Object[0]), taskErrorMsg);
		}

		// Stored as the text "true" or "false". commitByUserTask runs only when it reads "true".
		ThreadCache.put(UserTaskCheckCommit, String.valueOf(result.getResult().isSuccess()));

		return message;
	}

	/**
	 * Finishes or reopens the clicked task's activity after a submit, only when
	 * checkCommitByUserTask set the flag on this thread. It returns the first error, or else the
	 * first tip, when the activity operation fails.
	 */
	public static String commitByUserTask(Long orgId, boolean isTabUsertask, IPageCache pageCache, boolean isFinishOper) {

		if (!isTabUsertask || !reportSubmitByUsertask(pageCache) || !isCommitByUserTask()) {
			return null;
		}

		String message = null;
		TaskOperateResult result = TaskOperateHelper.finishByActivity(orgId, getUsertaskinfoId(pageCache), isFinishOper, true);
		if (!result.getResult().isSuccess()) {
			message = result.getResult().isError() ? result.getResult().getErrorList().get(0).getMessage()
					: result.getResult().getTipList().get(0).getMessage();
		} else if (null == result.getLastStatusResult().getData() || !(boolean) result.getLastStatusResult().getData()) {
			String title = String.format(
					ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]),
					result.getOperName());
			List<String> msgs = result.getLastStatusResult().getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(msgs)) {
				msgs.add(0, title);
				message = Joiner.on("\n").join(msgs);
			}
		}

		return message;
	}

	/**
	 * Finishes or reopens every task activity tied to the given reports' orgs. All reports are
	 * assumed to share the first report's scenario, year and period. Messages are joined by
	 * newlines, so a run with no messages returns an empty text rather than null.
	 */
	public static String syncModifyUserTaskStatus(Long modelId, List<Object> reportIdList, boolean isFinishOp) {

		String message = null;
		if (CollectionUtils.isEmpty(reportIdList)) {
			return null;
		}

		try {
			String selectFields = "id,template,model,reportstatus,fyear,period,scene,currency,currency.number,entity";
			QFilter filter = new QFilter("id", "in", reportIdList).and("model", "=", modelId);
			DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", selectFields, new QFilter[] { filter });

			long yearId = 0L;
			long periodId = 0L;
			long scenarioId = 0L;
			if (reports.size() > 0) {
				scenarioId = reports.get(0).getLong("scene");
				yearId = reports.get(0).getLong("fyear");
				periodId = reports.get(0).getLong("period");
			}

			// Also covers an empty query result, since every id is still 0.
			if (yearId <= 0 || periodId <= 0 || scenarioId <= 0) {
				return message;
			}

			// Only the org ids matter from this grouping; the report rows themselves are not read
			// again.
			Map<Long, List<DynamicObject>> orgToReportMap = reports.stream().collect(Collectors.groupingBy(dy -> dy.getLong("entity")));
			Map<String, Long> dimF7IdMap = new HashMap(3);
			dimF7IdMap.put(SysDimensionEnum.Scenario.getNumber(), scenarioId);
			dimF7IdMap.put(SysDimensionEnum.Year.getNumber(), yearId);
			dimF7IdMap.put(SysDimensionEnum.Period.getNumber(), periodId);
			Set<Long> orgIds = orgToReportMap.keySet();

			// 上报任务有关信息
			Set<Long> taskRecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimF7IdMap);
			List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTask(modelId, orgIds, taskRecordIds);
			if (CollectionUtils.isEmpty(usertaskList)) {
				return null;
			}

			Set<Long> userTaskIdSet = usertaskList.stream().map(DynaEntityObject::getId).collect(Collectors.toSet());
			// Maps each user task id to its report activity task info ids.
			Map<Long, List<Long>> usertaskInfoMap = UserTaskHelper.queryUserTaskReportAct(userTaskIdSet, null, null);
			// Maps each org member to its user task ids. An org without tasks gets an empty list
			// below, and nothing runs for it.
			Map<Long, List<Long>> org2UserTaskIdMap = usertaskList.stream()
					.collect(Collectors.groupingBy(UserTaskModel::getMember, Collectors.mapping(UserTaskModel::getId, Collectors.toList())));

			List<String> tipMsg = new ArrayList(10);
			for (Map.Entry<Long, List<DynamicObject>> entry : orgToReportMap.entrySet()) {
				Long orgId = entry.getKey();

				List<Long> allTaskInfoIds = new ArrayList(10);
				List<Long> userTaskIdList = org2UserTaskIdMap.getOrDefault(orgId, Collections.emptyList());
				for (Long userTaskId : userTaskIdList) {
					allTaskInfoIds.addAll(usertaskInfoMap.getOrDefault(userTaskId, Collections.emptyList()));
				}

				for (Long taskInfoId : allTaskInfoIds) {

					if (isFinishOp) {
						// 活动与上报关联关系检查
						String checkMsg = checkTaskInfoReportCommit(modelId, orgId, scenarioId, yearId, periodId, taskInfoId);
						if (StringUtils.isNotEmpty(checkMsg)) {
							tipMsg.add(checkMsg);
							continue;
						}
					}

					// false is passed here, while commitByUserTask passes true.
					TaskOperateResult result = TaskOperateHelper.finishByActivity(orgId, taskInfoId, isFinishOp, false);
					if (!result.getResult().isSuccess()) {
						tipMsg.add(result.getResult().isError() ? result.getResult().getErrorList().get(0).getMessage()
								: result.getResult().getTipList().get(0).getMessage());

					} else if (null == result.getLastStatusResult().getData() || !(boolean) result.getLastStatusResult().getData()) {
						String title = String.format(
								ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]),
								result.getOperName());
						List<String> errorMsgList = result.getLastStatusResult().getMessageList().stream().map(MessageInfo::getMessage)
								.collect(Collectors.toList());
						if (CollectionUtils.isNotEmpty(errorMsgList)) {
							errorMsgList.add(0, title);
							tipMsg.add(Joiner.on("\n").join(errorMsgList));
						}
					}

				}
			}

			message = Joiner.on("\n").join(tipMsg);
		} catch (Exception e) {
			message = ResManager.loadKDString("同步任务状态失败。", "TaskReportHelper_3", "fi-bcm-formplugin", new Object[0]);
			log.debug(message + "\n" + ThrowableHelper.generatekernelMessageInfo(e, 30));
		}

		return message;

	}

	/**
	 * Returns an empty text when every template of the task info is submitted for this org and
	 * period. Otherwise it returns a message naming the activity, which is blank when the task
	 * info has no activity. p1 tells cycle tables from report templates.
	 */
	private static String checkTaskInfoReportCommit(long modelId, long orgId, long sceneId, long yearId, long periodId, long taskInfoId) {

		String msg = "";
		Pair<Boolean, List<Long>> tplByUsertaskPair = TaskRecordServiceHelper.getTaskRecordTemplateIds(modelId, orgId, taskInfoId, false);
		boolean isCycleTable = tplByUsertaskPair.p1;
		Set<Long> tplByUserTask = new HashSet<>(tplByUsertaskPair.p2);

		// Report templates are compared by group id, and cycle tables by id.
		Set<Long> allTemplates = !isCycleTable ? queryTemplateGroup(tplByUserTask) : tplByUserTask;
		Set<Long> commitTemplateIds = getCommitTemplate(modelId, orgId, sceneId, yearId, periodId, isCycleTable, tplByUserTask);

		if (!commitTemplateIds.containsAll(allTemplates)) {
			String actName = "";
			UserTaskInfoModel userTaskInfoModel = UserTaskInfoModel.dynToModel(taskInfoId);
			TaskTemplateActModel activityModel = userTaskInfoModel.getActivityModel();
			if (Objects.nonNull(activityModel)) {
				actName = ((ILocaleString) userTaskInfoModel.getActivityModel().getActName()).getLocaleValue();
			}
			if (isCycleTable) {
				msg = String.format(ResManager.loadKDString("任务活动%s不满足完成条件，请检查: 存在未上报的套表。",
						"TaskReportHelper_5", "fi-bcm-formplugin", new Object[0]), actName);
			} else {
				msg = String.format(ResManager.loadKDString("任务活动%s不满足完成条件，请检查: 存在未上报的报表。",
						"TaskReportHelper_4", "fi-bcm-formplugin", new Object[0]), actName);
			}
		}

		return msg;
	}

	/**
	 * Distinct group ids of the given templates.
	 */
	private static Set<Long> queryTemplateGroup(Set<Long> templateIds) {
		String group = "group";
		DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", group,
				new QFilter("id", "in", templateIds).toArray());
		return queryResult.stream().map(e -> e.getLong(group)).collect(Collectors.toSet());
	}

	/** 有哪些提交的模板,报表为模板 套表为cycletableid*/
	private static Set<Long> getCommitTemplate(long modelId, long orgId, long sceneId, long yearId, long periodId, boolean isCycleTable,
			Set<Long> cycleIds) {

		String currencyNumber = MemberReader.findEntityMemberById(modelId, orgId).getCurrency();

		if (!isCycleTable) {
			return ReportServiceHelper.getCommitTemplateByReport(modelId, sceneId, yearId, periodId, orgId, currencyNumber);
		}

		return ReportServiceHelper.getCommitCycleTableByReport(modelId, sceneId, yearId, periodId, orgId, currencyNumber, cycleIds);
	}

	/** 将要进行提交时,是否需要修改任务中状态*/
	public static boolean isCommitByUserTask() {
		return Objects.equals(Boolean.TRUE.toString(), ThreadCache.get(UserTaskCheckCommit));
	}

}
