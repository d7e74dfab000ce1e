/*
 * Copies organizations from an org-structure source into a model's Entity dimension. The left tree
 * is loaded level by level from the source chosen in combofield. The right tree starts at the
 * model's Entity member. Left nodes whose numbers appear in the right tree are painted blue, and
 * the left root and a number-to-id map are kept in the page cache between requests.
 * afterCreateNewData seeds page-cache keys (dimension ids, parents, max dseq) that createICMember
 * reads and advances, so it must run first. On confirm the effective date is checked, and
 * afterSave then adds matching intercompany, my-company and OLAP members.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.lang.Lang;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 从组织架构导入实体成员
 */
public class OrgImportPlugin extends DimensionImportBasePlugin implements ClickListener, TreeNodeQueryListener{
	/**
	 * Written to only by setCreditAndOrgCode, which logs a warning when a member has no usable
	 * 18-character credit code.
	 */
	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(OrgImportPlugin.class);

	/**
	 * Page-cache key under which the left tree's number-to-node-id map is stored as JSON.
	 * afterCreateNewData seeds it with an empty map, and cacheLeftTree fills it on first use.
	 */
	private static final String leftTreeNodeIds = "leftTreeNodeIds";
	
	@Override
	protected DynamicObject getDefaultCurrencyByF7() {
		// Fails with a business exception instead of returning null, so callers always receive a
		// currency object.
		DynamicObject defaultcurrency = (DynamicObject) this.getModel().getValue("defaultcurrency");
		if(defaultcurrency == null){
			throw new KDBizException(ResManager.loadKDString("默认币种不能为空。", "OrgImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
		return defaultcurrency;
	}

	@Override
	public void initialize() {
		super.initialize();
		// The combo list is rebuilt on every initialize, because the extension sources are read
		// from the field's current metadata items.
		this.setComboList();
		// 切换左侧列表类型按钮
		this.getView().setVisible(true, new String[] { "combofield" });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

	}

	@Override
	protected void setLeftTreeNoteColor(String key, String strColor, List<TreeNode> selectNode, boolean doAll) {
		// doAll skips any lookup and only recolors the cached root and its direct children.
		// Otherwise the key picks the path. "btnback" clears the color of left nodes matched under
		// the first selected right node, and an empty selectNode list would throw there. "btngo"
		// colors the selected nodes' own ids blue. Any other key, including the empty string used
		// by afterBindData and propertyChanged, walks the whole cached right tree and colors every
		// match blue.
		if (doAll) {
			// 传值全选才进此处，全选只需要把节点置成蓝色就行，不需要查找节点
			setLeftTreeNoteColor(null, null, null, strColor, true);
		} else {

			List<String> bakNoteLst = new ArrayList<String>();

			switch (key) {
			case "btnback":
				// 取消选择时，取消高亮
				Map<String, String> leftCache = cacheLeftTree();
				TreeNode rightRoot = selectNode.get(0);
				getRightTreeSelNote(rightRoot, leftCache, bakNoteLst);
				this.setLeftTreeNoteColor(bakNoteLst, null, null, "", false);
				break;
			case "btngo":
				// 选择时，高亮选中的节点
				for (int i = 0; i < selectNode.size(); i++) {
					bakNoteLst.add(selectNode.get(i).getId());
				}
				this.setLeftTreeNoteColor(bakNoteLst, null, null, "blue", false);
				break;
			default:
				// 同步数据或被选状态改变 从右侧树中加载 更被选状态
				leftCache = cacheLeftTree();
				rightRoot = getCacheRightRoot();
				getRightTreeSelNote(rightRoot, leftCache, bakNoteLst);
				this.setLeftTreeNoteColor(bakNoteLst, null, null, "blue", false);
				break;
			}
		}
	}
	
	/**
	 * A null tree view or root falls back to the "treeleft" control and the cached left root. The
	 * colored root is written back to the page cache at the end, so later requests see the same
	 * colors.
	 */
	private void setLeftTreeNoteColor(List<String> actSelectIds, TreeView treeleft, TreeNode leftRoot, String strColor, boolean doAll) {
		if (treeleft == null) {
			treeleft = getView().getControl("treeleft");
		}
		if (leftRoot == null) {
			leftRoot = this.getCacheLeftRoot();
		}

		// Only the root and its immediate children are recolored and refreshed here; deeper loaded
		// levels keep their previous color.
		if (doAll) {
			// 传值全选，只需要把树形节点置成蓝色就行
			leftRoot.setColor(strColor);
			treeleft.updateNode(leftRoot);
			if (leftRoot.getChildren() != null) {
				List<TreeNode> childs = leftRoot.getChildren();
				for (TreeNode trdNote : childs) {
					trdNote.setColor(strColor);
				}
				treeleft.updateNodes(childs);
			}
			// The root is expanded so the recolored children are visible.
			treeleft.expand(leftRoot.getId());
		} else {
			// 查找选中的节点，并设置颜色
			List<TreeNode> colorNodeLst = new ArrayList<TreeNode>();
			// Null ids are skipped, and so are ids not found within MAXLEVEL levels under the
			// cached root. Only the nodes that were found are sent to updateNodes.
			for (String id : actSelectIds) {
				if (id != null) {
					TreeNode selectNode = leftRoot.getTreeNode(id, MAXLEVEL);
					if (selectNode != null) {
						selectNode.setColor(strColor);
						colorNodeLst.add(selectNode);
					}
				}
			}
			treeleft.updateNodes(colorNodeLst);
		}

		// setColor changed nodes of the cached root in place, so the root must be stored again or
		// the colors would be lost on the next request.
		cacheLeftRoot(leftRoot);
	}
	
	protected void cacheLeftIds(Map<String, String> LeftNodeIds) {
		// The whole map is replaced as one JSON string; nothing is merged with a previous value.
		getPageCache().put(leftTreeNodeIds, SerializationUtils.toJsonString(LeftNodeIds));
	}

	protected Map<String, String> getCacheLeftIds() {
		@SuppressWarnings("unchecked")
		Map<String, String> leftIds = SerializationUtils.fromJsonString(getPageCache().get(leftTreeNodeIds), Map.class);
		return leftIds;
	}
	
	// 将某一节点及其所有下级加入的缓存里
	private Map<String, String> addLeftCache(Map<String, String> cache, TreeNode leftRoot) {
		if (leftRoot == null) {
			return cache;
		}

		String number = (String) getNodeProperty("number", leftRoot);
		cache.put(number, leftRoot.getId());
		if (leftRoot.getChildren() != null) {

			leftRoot.getChildren().forEach(new Consumer<TreeNode>() {

				@Override
				public void accept(TreeNode t) {
					addLeftCache(cache, t);
				}
			});
		}
		return cache;
	}
	
	// 初始化数据的时候，将左侧树的左右级放入缓存中
	private Map<String, String> cacheLeftTree() {
		Map<String, String> leftCacheMap = getCacheLeftIds();
		// The map is built only while it is empty. After that it is reused as is, so it reflects
		// the left tree as it was when first built. For example, children loaded by a later expand
		// are not added.
		if (leftCacheMap == null || leftCacheMap.size() == 0) {
			TreeNode leftRoot = getCacheLeftRoot();
			leftCacheMap = addLeftCache(leftCacheMap, leftRoot);
			cacheLeftIds(leftCacheMap);
		}

		return leftCacheMap;
	}
	
	// 遍历右侧节点及其下级，收集在左侧树中存在的节点ID
	private List<String> getRightTreeSelNote(TreeNode rightFocusNode, Map<String, String> cache, List<String> returnList) {
		// A null cache skips the match but still descends. When a right node matches, the left id
		// stored under its number is added. The list passed in is filled in place and returned, so
		// callers can ignore the return value.
		if (cache != null && isNodeExists(cache, rightFocusNode, rightFocusNode)) {
			returnList.add(cache.get(getNodeProperty("number", rightFocusNode)));
		}

		if (rightFocusNode.getChildren() != null) {
			rightFocusNode.getChildren().forEach(new Consumer<TreeNode>() {

				@Override
				public void accept(TreeNode t) {
					getRightTreeSelNote(t, cache, returnList);
				}
			});
		}

		return returnList;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 按右侧树刷新左侧已选节点的颜色
		this.setLeftTreeNoteColor("", "blue", null, false);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// The property name picks the reaction below. Recoloring then runs for every property
		// change, not only the two handled ones.
		String prop = e.getProperty().getName();// 属性标识

		if ("combofield".equals(prop)) {
			// A new org source reloads the left tree from scratch.
			initLeftTree();
		} else if(StringUtils.equals(prop, "defaultcurrency")){
			DynamicObject orgCurreny = (DynamicObject)e.getChangeSet()[0].getNewValue(); 
			// Clearing the currency is undone by putting back the old value from the first change
			// row, so the field never stays empty. This matches the check in
			// getDefaultCurrencyByF7.
			if(orgCurreny == null){
				this.getModel().setValue("defaultcurrency", e.getChangeSet()[0].getOldValue());
				this.getView().showTipNotification(ResManager.loadKDString("默认币种不能为空。", "OrgImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
			}
		}

		this.setLeftTreeNoteColor("", "blue", null, false);
	}

	@Override
	protected TreeNode getLeftRoot() {
		// 查询默认的树形，根节点
		try (DataSet ds = QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org_structure",
				"org.id,org.number,org.name,org.simplename,org.fcomment,org.enable,parent.id,isleaf",
				new QFilter[] { new QFilter("view.isdefault", "=", "1"), new QFilter("view.treetype", "=", "10") },
				"level")) {
			Iterator<Row> it = ds.iterator();
			if (!it.hasNext()) {
				return null;
			}
			Row rootRow = it.next();
			TreeNode rootleft = new TreeNode();
			Long leftRootId = rootRow.getLong("org.id");

			rootleft.setId(leftRootId.toString());

			rootleft.setText(rootRow.getString("org.number") + " " + rootRow.getString("org.name"));

			// The node data mirrors the map shape built by the child loaders. "isNew" set to "1"
			// is the same flag isAddNew looks for in right-tree node data.
			Map<String, String> data = new HashMap<String, String>();
			data.put("isNew", "1");
			data.put("name", rootRow.getString("org.name"));
			data.put("number", rootRow.getString("org.number"));
			data.put("simplename", rootRow.getString("org.simplename"));
			data.put("id", rootRow.getLong("org.id").toString());
			data.put("comment", rootRow.getString("org.fcomment"));
			rootleft.setData(data);

			return rootleft;
		}
	}

	@Override
	protected TreeNode getRightRoot() {
		TreeNode rootRight = new TreeNode();

		// The member entity name and the model id both come from the page cache rather than from
		// fields of this form.
		String membermodel = getPageCache().get("membermodel");
		String modelId = getPageCache().get("modelID");
		// 获取右侧树的根节点
		QFilter fnumber = new QFilter("number", "=", "Entity");
		QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));

		QFilter[] filters = new QFilter[] { fnumber, fmodel };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), membermodel, getRightSelector(),
				filters, "dseq");
		// The first Entity member by dseq becomes the root. If the model has no such member,
		// iterator().next() throws NoSuchElementException.
		DynamicObject rightRootDy = dcs.iterator().next();
		String rightRootId = rightRootDy.getString("id");
		String name = rightRootDy.getString("name");
		rootRight.setId(rightRootId);
		rootRight.setText(rightRootDy.getString("number") + " " + name);
		rootRight.setData(rightRootDy);

		return rootRight;
	}
	
	@Override
	protected void expandleftNextLevel(TreeNode parentNode, boolean isAll) {
		// 使用队列来层序遍历树
		Queue<TreeNode> queue = new LinkedList<>();
		queue.add(parentNode);
		while (!queue.isEmpty()) {
			// 获取当前层的节点
			TreeNode currentNode = queue.poll();

			String combofield = (String) this.getModel().getValue("combofield");
			long parentId = LongUtil.toLong(currentNode.getId());
			List<Map<String, String>> levelData = new ArrayList<>(8);
			// 核算组织和业务单元 还内置树形 行政组织
			if ("0".equals(combofield)) {
				levelData = OrgViewServiceHelper.getOrgChildrenTreeData("10", parentId);
			} else if ("1".equals(combofield)) {
				levelData = getOrgChildrenTreeDataEB("15", parentId);
			} else if ("2".equals(combofield)) {
				levelData = getOrgChildrenTreeDataEB("01", parentId);
			} else {
				levelData = getExtChildrenTreeData(combofield, parentId);
			}

			// 遍历当前层的子节点
			if (!levelData.isEmpty()) {
				for (Map<String, String> task : levelData) {
					// 创建树节点对象
					TreeNode childNode = createTreeNode(task);
					currentNode.addChild(childNode);

					// 将子节点加入到队列中，以便下一层的遍历
					if ("0".equals(task.get("isleaf")) && isAll) {
						queue.add(childNode);
					}

				}
			}
		}
	}

	/**
	 * The task map is marked "isNew" = "1" in place before it becomes the node data. Only non-leaf
	 * rows get an empty children list, which lets the view show them as expandable. Leaf nodes
	 * keep null children.
	 */
	private TreeNode createTreeNode(Map<String, String> task) {
		TreeNode node = new TreeNode();
		node.setId(task.get("id"));
		node.setText(task.get("number") + " " + task.get("name"));
		node.setParentid(task.get("parentid"));
		task.put("isNew", "1");
		node.setData(task);
		if ("0".equals(task.get("isleaf"))) {
			node.setChildren(new ArrayList<TreeNode>());
		}

		return node;
	}
	
	/**
	 * Returns enabled, unfrozen children of parentid in a view of the given tree type, sorted by
	 * org number. Each row becomes a string map. Missing texts become "" and a missing parent
	 * becomes "0". isleaf is "1" when the flag is true or missing and "0" when it is false.
	 */
	private List<Map<String, String>> getOrgChildrenTreeDataEB(String ovType, Long parentid) {
		List<Map<String, String>> orgTreeData = new ArrayList<>();
		ORM ormOV = ORM.create();
		QFilter f2 = new QFilter("view.treetype", "=", ovType);
		QFilter f3 = new QFilter("parent", "=", parentid);
		QFilter f4 = new QFilter("org.enable", "=", "1");// 启用
		QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
		QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
		// The or() call makes the freeze condition pass for rows with isfreeze "0" and for rows
		// with no value.
		freezeFilter.or(freezeFilter1);
		String orderBys = "org.number asc";

		try (DataSet ds = ormOV.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org_structure",
				"org.id,org.name,org.number,org.simplename,org.fcomment,parent.id,isleaf", new QFilter[] { f2, f3, f4, freezeFilter },
				orderBys)) {
			Iterator iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				// Rows without an org id are dropped, because the id becomes the tree node id.
				if (row.get("org.id") == null
						|| (row.get("org.id") != null && kd.bos.orm.util.StringUtils.isEmpty(row.getString("org.id"))))// ID为空不采集
					continue;
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", row.get("org.id") == null ? "0" : row.getString("org.id"));
				map.put("name", row.get("org.name") == null ? "" : row.getString("org.name"));
				map.put("number", row.get("org.number") == null ? "" : row.getString("org.number"));
				map.put("simplename", row.get("org.simplename") == null ? "" : row.getString("org.simplename"));
				map.put("comment", row.get("org.fcomment") == null ? "" : row.getString("org.fcomment"));
				map.put("parentid", row.get("parent.id") == null ? "0" : row.getString("parent.id"));
				if (row.get("isleaf") == null) {
					map.put("isleaf", "1");
				} else {
					map.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
				}
				orgTreeData.add(map);
			}
		}
		return orgTreeData;
	}
	
	/**
	 * source is the combo value, used as an entity name. A parent id of -1 is mapped to 0, so a -1
	 * root loads the rows whose parent is 0. Unlike the org-view loader, this one applies no
	 * enable or freeze filter, orders by longnumber, and sets no simplename or comment keys.
	 */
	private List<Map<String, String>> getExtChildrenTreeData(String source, Long parentId) {
		List<Map<String, String>> orgTreeData = new ArrayList<>(16);
		if (parentId == -1L) {
			parentId = 0L;
		}
		QFilter filter = new QFilter("parent", "=", parentId);
		DynamicObjectCollection docs = QueryServiceHelper.query(source, "id,number,longnumber,name,isleaf,level,parent.id", new QFilter[] { filter },
				"longnumber");
		if (docs == null || docs.isEmpty()) {
			return orgTreeData;
		}
		for (DynamicObject row : docs) {
			Map<String, String> map = new HashMap<>(1);
			map.put("id", row.get("id") == null ? "0" : row.getString("id"));
			map.put("name", row.get("name") == null ? "" : row.getString("name"));
			map.put("number", row.get("number") == null ? "" : row.getString("number"));
			map.put("parentid", row.get("parent.id") == null ? "0" : row.getString("parent.id"));
			if (row.get("isleaf") == null) {
				map.put("isleaf", "1");
			} else {
				map.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
			}
			map.put("isNew", "1");
			orgTreeData.add(map);
		}

		return orgTreeData;
	}
	
	
	/**
	 * Looks up the currency with number CNY in status "C" and returns only its id. It may return
	 * null, which afterCreateNewData handles by leaving the field unset.
	 */
	private DynamicObject getDefaultCurrency() {
		QFilter qfnumber = new QFilter("number", "=", "CNY");
		QFilter currencyFilter = new QFilter("status", "=", "C");
		QFilter[] filters = new QFilter[] { qfnumber, currencyFilter };
		return QueryServiceHelper.queryOne("bd_currency", "id", filters);
	}

	@Override
	protected void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data) {
		treeMem.set("aggoprt", "1");
		// 默认数据
		treeMem.set("isclearorg", "0");
		treeMem.set("isinnerorg", "1");
		// 默认币种
		DynamicObject currency = (DynamicObject) this.getModel().getValue("defaultcurrency");
		treeMem.set("currency", currency);
		// 默认描述
		treeMem.set("description", data.get("comment"));
		// 默认生效日期
		Date effdate = (Date) this.getModel().getValue("datefield");
		Date nowTime = TimeServiceHelper.now();
		String userId = RequestContext.get().getUserId();
		// 名称记录
		DynamicObjectCollection nameRecords = treeMem.getDynamicObjectCollection("namechangerds");
		DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
		nameRecord.set("namerds", treeMem.get("name"));
		nameRecord.set("simplenamerds", treeMem.get("simplename"));
		nameRecord.set("nameeffdate", effdate);
		nameRecord.set("namemodifier", userId);
		nameRecord.set("namemodifytime", nowTime);
		nameRecord.set("seq", 1);
		nameRecords.add(nameRecord);
		// 业务调整
		DynamicObjectCollection bizRecords = treeMem.getDynamicObjectCollection("bizchangerds");
		DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
		bizRecord.set("changetype", this.getModel().getValue("addtype"));
		bizRecord.set("bizeffdate", effdate);
		bizRecord.set("bizmodifier", userId);
		bizRecord.set("bizmodifytime", nowTime);
		bizRecord.set("seq", 1);
		bizRecords.add(bizRecord);
		// 币种调整
		DynamicObjectCollection currencyRecords = treeMem.getDynamicObjectCollection("currencychangerds");
		DynamicObject currencyRecord = new DynamicObject(currencyRecords.getDynamicObjectType());
		currencyRecord.set("currencyrds", currency);
		currencyRecord.set("currencyeffdate", effdate);
		currencyRecord.set("currencymodifier", userId);
		currencyRecord.set("currencymodifytime", nowTime);
		currencyRecord.set("seq", 1);
		currencyRecords.add(currencyRecord);
	}

	/**
	 * isIc true targets bcm_icmembertree under ICEntity; false targets bcm_mycompanymembertree
	 * under MyCompany. Example: number "C01" gives longnumber
	 * "InternalCompany!ICTotal!ICEntity!C01" at level 4, or "MyCompany!C01" at level 2.
	 */
	private void createICMember(DynamicObject basemem, DynamicObject treeMem, boolean isIc) {
		long modelId = this.getModelId();
		String modelNum = MemberReader.findModelNumberById(modelId);
		String number = treeMem.getString("number");
		String name = treeMem.getString("name");
		QFilter mFilter = new QFilter("model", "=", modelId);
		QFilter nFilter = new QFilter("number", "=", number);
		String entityName = isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree";
		// An existing member with the same number in the model is reused, not duplicated. An
		// existing my-company member is left untouched. An existing intercompany member is moved
		// under ICEntity.
		if (QueryServiceHelper.exists(entityName, new QFilter[] { mFilter, nFilter })) {
			//校验往来组织是否有预制数据，或者是手工录入的 以修改参数isAdjustHierarchyIC是否为false为准
			boolean needCheck = !ConfigServiceHelper.getBoolParam(modelId, "isAdjustHierarchyIC");
			if (isIc && needCheck && OlapServiceHelper.hasOlapData(modelNum, Lists.newArrayList(treeMem.getString("number")), "InternalCompany")) {
				throw new KDBizException(ResManager.loadKDString("往来组织已经存在报表数据(余额)，不能跟组织进行关联。", "EntityMemberSaveOp_1", "fi-bcm-opplugin", new Object[0]));
			}
			if (isIc) {
				changeICMemberToInner(modelId, name, number);
			}
			return ;
		}
		long dimension = LongUtil.toLong(this.getPageCache().get(isIc ? "icDimension" : "mcDimension"));
		DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree");
		DimensionServiceHelper.initDimensionDyObject(memberTree);
		memberTree.set("number", number);
		memberTree.set("name", name);
		StringBuilder longnumber = new StringBuilder();
		if (isIc) {
			longnumber.append("InternalCompany").append('!').append("ICTotal").append('!').append("ICEntity").append('!').append(treeMem.getString("number"));
		} else {
			longnumber.append("MyCompany").append('!').append(treeMem.getString("number"));
		}
		memberTree.set("simplename", treeMem.get("simplename"));
		memberTree.set("longnumber", longnumber.toString());
		memberTree.set("storagetype", 4);
		memberTree.set("aggoprt", treeMem.get("aggoprt"));
		memberTree.set("description", treeMem.get("description"));
		memberTree.set("model", basemem.get("model"));
		memberTree.set("dimension", dimension);
		memberTree.set("issysmember", 2);
		memberTree.set("isleaf", 1);
		memberTree.set("level", isIc ? 4 : 2);
		// The next dseq is the cached maximum plus one, and it is written back at once so later
		// members in the same page keep rising. Example: icMaxSeq "5" gives 6, and the next member
		// gets 7. The key must already be seeded, or parseInt throws.
		int seq = Integer.parseInt(this.getPageCache().get(isIc ? "icMaxSeq" : "mcMaxSeq")) + 1;
		this.getPageCache().put(isIc ? "icMaxSeq" : "mcMaxSeq", String.valueOf(seq));
		memberTree.set("dseq", seq);
		Long parentId = Long.valueOf(this.getPageCache().get(isIc ? "icParent" : "mcParent"));
		memberTree.set("parent", parentId);
		BusinessDataWriter.save(memberTree.getDynamicObjectType(), new Object[] {memberTree});
		// After a child is added, the parent is saved as a non-leaf if it was still flagged as a
		// leaf.
		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(parentId, isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree", "id, isleaf");
		if (parent != null && parent.getBoolean("isleaf")) {
			parent.set("isleaf", 0);
			BusinessDataWriter.save(parent.getDynamicObjectType(), new Object[] {parent});
		}
		
	}
	
	@Override
	protected String getModelType() {
		return "bcm_entitymember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_entitymembertree";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String modelId = this.getPageCache().get("modelID");
		// When the model has a begin date, it becomes both the default effective date and the
		// earliest date the picker allows.
		Date modelDate = EntityVersioningUtil.getModelBeginDate(modelId);
		if (modelDate != null) {
			// 设置成模型设置的生效日期
			this.getModel().setValue("datefield", modelDate);

			// 生效日期不能早于模型开始日期
			DateEdit de = this.getControl("datefield");
			de.setMinDate(modelDate);

			this.getModel().setValue("tiptext", ResManager.loadKDString("生效日期：", "OrgImportPlugin_5", "fi-bcm-formplugin", new Object[0]));
		}
		
		Map<String, String> cacheMap = new HashMap<String, String>();
		// The model must have an InternalCompany dimension with an ICEntity member; both query
		// results are dereferenced without a null check.
		DynamicObject icDimension = QueryServiceHelper.queryOne("bcm_dimension", "id,number", new QFBuilder("model", "=", LongUtil.toLong(modelId)).add("number", "=", "InternalCompany").toArray());
		cacheMap.put("icDimension", icDimension.getString("id"));
		
		DynamicObject icParent = QueryServiceHelper.queryOne("bcm_icmembertree", "id", new QFBuilder("dimension", "=", icDimension.getLong("id")).add("number", "=", "ICEntity").toArray());
		cacheMap.put("icParent", icParent.getString("id"));
		int icMaxSeq = 0;
		// Takes the one child with the highest dseq to get the current maximum. With no children
		// the maximum stays 0, so the first new member gets 1.
		DynamicObjectCollection icChildren = QueryServiceHelper.query("bcm_icmembertree", "dseq", new QFBuilder("parent", "=", icParent.getLong("id")).toArray(), "dseq desc", 1);
		if (icChildren != null && icChildren.size() > 0) {
			icMaxSeq = icChildren.get(0).getInt("dseq");
		}
		cacheMap.put("icMaxSeq", String.valueOf(icMaxSeq));
		
		DynamicObject mcDimension = DimensionServiceHelper.queryMyCompanyDim(Long.parseLong(modelId));
		// Models without a my-company dimension get no mc keys. afterSave reads mcDimension to
		// decide whether my-company members are created at all.
		if (mcDimension != null) {
			cacheMap.put("mcDimension", mcDimension.getString("id"));
			DynamicObject mcParent = QueryServiceHelper.queryOne("bcm_mycompanymembertree", "id", new QFBuilder("dimension", "=", mcDimension.getLong("id")).add("number", "=", "MyCompany").toArray());
			cacheMap.put("mcParent", mcParent.getString("id"));
			int mcMaxSeq = 0;
			DynamicObjectCollection mcChildren = QueryServiceHelper.query("bcm_mycompanymembertree", "dseq", new QFBuilder("parent", "=", mcParent.getLong("id")).toArray(), "dseq desc", 1);
			if (mcChildren != null && mcChildren.size() > 0) {
				mcMaxSeq = mcChildren.get(0).getInt("dseq");
			}
			cacheMap.put("mcMaxSeq", String.valueOf(mcMaxSeq));
		}
		this.getPageCache().put(cacheMap);
		
		// 初始化左侧树节点缓存
		Map<String, String> leftNodeIds = new HashMap<String, String>();
		// An empty map makes cacheLeftTree build the real map the first time it is needed.
		cacheLeftIds(leftNodeIds);
		
		// 设置默认币种
		DynamicObject defaultCurrency = getDefaultCurrency();
		if (defaultCurrency != null) {
			this.getModel().setValue("defaultcurrency", defaultCurrency.get("id"));
		}
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("baritemconfirm".equals(key)) {
			// 变更之前判断右侧要被同步上去的多组织至少存在一条新组织
			// 获取右侧完整树
			TreeNode rightRoot = SerializationUtils.fromJsonString(getPageCache().get("righttree"), TreeNode.class);
			// 从右侧子节点开始遍历
			if (rightRoot.getChildren() != null) {
				List<TreeNode> childs = rightRoot.getChildren();
				// 逐一校验组织，是否有需要新增的记录
				for (int i = 0; i < childs.size(); i++) {
					isAddNew(childs.get(i), rightRoot, i);
				}
			}
			if ("1".equals(this.getPageCache().get("isNew"))) {
				//校验生效日
				Date effDate = (Date) this.getModel().getValue("datefield");
				String messge = EntityVersioningUtil.checkModelDate(this.getPageCache().get("modelID"), effDate);
				if (StringUtils.isNotEmpty(messge)) {
					this.getView().showErrorNotification(messge);
					this.getPageCache().put("isNew", null);
					return;	
				} 
			}
		}
		super.click(evt);
	}
	
	/**
	 * Depth-first search for node data with "isNew" set to "1". The first hit sets the page-cache
	 * flag and stops descending into that node's subtree. Siblings are still visited by the
	 * caller's loop.
	 */
	private void isAddNew(TreeNode rightRoot, TreeNode parent, int seq) {

		Map<String, Object> rightRootMap = (Map<String, Object>) rightRoot.getData();

		// 往回传是否选择了新节点
		List<TreeNode> childs = rightRoot.getChildren();

		if ("1".equals(rightRootMap.get("isNew"))) {
			getPageCache().put("isNew", "1");
			return;
		}

		if (childs != null) {
			for (int i = 0; i < childs.size(); i++) {
				isAddNew(childs.get(i), rightRoot, i);
			}
		}
	}

	@Override
	protected void afterSave(DynamicObject basemem, DynamicObject treeMem, int newIndex, String parentNumber) throws KDBizException {
		String modelNum = this.getPageCache().get("modelNum");
		String number = basemem.getString("number");
		int agg = treeMem.getInt("aggoprt");
		//创建往来组织
		createICMember(basemem, treeMem, true);
		if (this.getPageCache().get("mcDimension") != null) {
			//创建我的公司
			createICMember(basemem, treeMem, false);
			OlapServiceHelper.createMember(modelNum, "MyCompany", number, agg, "MyCompany");
		}
		//实体成员
		OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), number, agg, parentNumber);
		OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), OlapPresetHelper.getDeriveNum(treeMem, parentNumber));
		//往来组织
		OlapServiceHelper.createMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), number, agg, "ICEntity");
		
	}

	@Override
	protected void afterOperator() throws KDBizException {
		// Refreshes task status for the model, then resolves the model number to clear its
		// template-dispense cache.
		String model = this.getPageCache().get("modelID");
		MyTaskStatusHelper.refreshTaskStatusRecord4Model(model);
		//清缓存
		//获取模型编码
		DynamicObject dyModel = QueryServiceHelper.queryOne("bcm_model", "number", new QFBuilder().add("id", "=", LongUtil.toLong(model)).toArray());
		String modelNum = dyModel.getString("number");
		AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
	}
	
	@Override
	protected void afterTxResyncShareNode() throws KDBizException {
		// The dimension id comes from the form's custom parameters. Resync is skipped when no
		// model id is cached.
		String dimensionId = (String)this.getView().getFormShowParameter().getCustomParam("dimensionId");
		String modelId = this.getPageCache().get("modelID");
		if (modelId != null)
			ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_entitymembertree", LongUtil.toLong(modelId), LongUtil.toLong(dimensionId));
	}

	@Override
	protected QFilter[] getRightFilter(String modelId) {
		QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
		QFilter fefilter = new QFilter("isexchangerate", "=", "0");
		if (this.isCM()) {
			QFilter fscheme = new QFilter("cslscheme", "=", LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("schemeid")));
			fscheme.or("number", "=", "Entity");
			return new QFilter[] { fmodel, fefilter, fscheme };
		}
		return new QFilter[] { fmodel, fefilter };
	}

	@Override
	public void setComboList() {
		ComboEdit fieldEditor = getView().getControl("combofield");
		ComboProp prop = (ComboProp) fieldEditor.getProperty();
		List<ValueMapItem> valueMapItems = prop.getComboItems();
		Set<ComboItem> extCombo = new HashSet<ComboItem>(10);
		String currLCId = Lang.get().toString();

		if (!valueMapItems.isEmpty()) {
			valueMapItems.forEach(v -> {
				// 扩展树排除内置的核算组织和业务单元
				if (!"0".equals(v.getValue()) && !"1".equals(v.getValue())) {
					extCombo.add(new ComboItem(v.getName(), v.getValue()));
				}
			});
		}

		List<ComboItem> items = new ArrayList<ComboItem>(10);

		items.add(new ComboItem(new LocaleString(currLCId, ResManager.loadKDString("核算组织", "OrgImportPlugin_1", "fi-bcm-formplugin", new Object[0])), "0"));
		items.add(new ComboItem(new LocaleString(currLCId, ResManager.loadKDString("业务单元", "OrgImportPlugin_2", "fi-bcm-formplugin", new Object[0])), "1"));
		items.add(new ComboItem(new LocaleString(currLCId, ResManager.loadKDString("行政组织", "OrgImportPlugin_6", "fi-bcm-formplugin", new Object[0])), "2"));

		if (!extCombo.isEmpty()) {
			items.addAll(extCombo);
		}

		fieldEditor.setComboItems(items);
	}

	/**
	 * Moves an existing intercompany member under ICEntity and rebuilds its longnumber as the
	 * parent's longnumber plus "!" and the number. A name change is logged with the old and new
	 * names before the new name is saved.
	 */
	private void changeICMemberToInner(Long modelId, String name, String number) {
		String modelNum = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode parent = MemberReader.findMemberByNumber(modelNum, "InternalCompany", "ICEntity");
		QFilter filter = new QFilter("model", "=", modelId);
		QFilter filter1 = new QFilter("number", "=", number);
		DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "number,name,aggoprt,longnumber,parent", new QFilter[] { filter, filter1 });
		dot.set("parent", parent.getId());
		dot.set("longnumber", parent.getLongNumber() + '!' + number);
		if (!dot.getString("name").equals(name)) {
			long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.INTERCOMPANY.getNumber());
			DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId, dimId, dot.getLong("id"), number, name, DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(), dot.getString("name"), name, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
			SaveDimMemberHelper.batchInsertDimMemberModifyLog(Collections.singletonList(modifyLog));
		}
		dot.set("name", name);
		BusinessDataWriter.save(dot.getDataEntityType(), new DynamicObject[] {dot});
		List<AggFactorMetadataItem> factorList = new ArrayList<AggFactorMetadataItem>(16);
		// The member's aggregation factor is dropped under ICOEntity and created under ICEntity,
		// matching the new parent.
		factorList.add(OlapUtils.createAggFactorMetadataItem(number, dot.getInt("aggoprt"))); // 聚合符号
		OlapServiceHelper.dropAggFactor(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), "ICOEntity", factorList);// 清聚合符号
		OlapServiceHelper.createAggFactor(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), "ICEntity", factorList);
	}
	
	@Override
	protected void setCreditAndOrgCode(MainEntityType treeType, List<DynamicObject> treeList, long modelId) {
		//由统一信用码填充信用码和组织代码
		if (treeList != null) {
			Map<String, String> numberToCode = this.getOrgCode(treeList.stream().map(e -> e.getString("number")).collect(Collectors.toSet()));
			for (DynamicObject treeDyn : treeList) {
				String number = treeDyn.getString("number");
				String orgcode = numberToCode.get(number);
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(orgcode) && orgcode.length() == 18) {
					treeDyn.set("orgcode", orgcode.substring(8, 17));//截取9个字符
					treeDyn.set("creditcode", orgcode);// 填统一信用码
				} else {
					LOG.warn("the uniformsocialcreditcode is null or is error data, the number is " + number);
				}
				// 设置成员独立组织
				boolean isleaf = treeDyn.getBoolean("isleaf");
				// Only leaves get the independent-org flag. It is true unless some parent already
				// has it. Example: longnumber "Entity!A!B" checks the parents of "Entity!A". A
				// leaf longnumber without "!" would make substring throw.
				if (isleaf) {
					String longNumber = treeDyn.getString("longnumber");
					int pidx = longNumber.lastIndexOf('!');
					String parentLongNum = longNumber.substring(0, pidx);
					boolean pIsDependent = false;

					DynamicObjectCollection allParent = QueryDimensionServiceHelper.getOrgParents(modelId, parentLongNum, true, "isindependentorg");

					for (DynamicObject dot : allParent) {
						if (dot.getBoolean("isindependentorg")) {
							pIsDependent = true;
							break;
						}
					}
					treeDyn.set("isindependentorg", !pIsDependent);
				}
			}
		}
	}

}
