/*
 * Fills the "treeentryentity" entry of a form data model from member DynamicObjects. It builds a
 * DimensionTree with shared-member references and sorts the root's direct children by dseq. It
 * then walks the tree depth-first, using each node's walk index as the row whose fields
 * copyDynValue fills. newTreeEntry and newTreeEntryOfHie replace the whole entry, while
 * insertTreeEntry inserts a rebased subtree below an existing row. buildDimTree assembles a tree
 * from a level-1 root and groups of member ids; the model passed in must be an
 * AbstractFormDataModel.
 */
package kd.fi.bcm.formplugin.dimension.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;

/**
 * 维度 新树形结构的树形分录工具类
 */
public class TreeEntryNewUtil {

	/**
	 * 树形实体分录
	 */
	public static final String ENTRY_ENTITY = "treeentryentity";

	/**
	 * 共享成员详情弹窗，字段缓存临时key
	 */
	public static final String SHAREMEMBERPROPSHOW_CHANGETYPE = "sharePop_cache_01";

	public static final String SHAREMEMBERPROPSHOW_NAME = "sharePop_cache_03";

	public static final String SHAREMEMBERPROPSHOW_BIZEFFDATE = "sharePop_cache_02";

	public TreeEntryNewUtil() {
	}

	/**
	 * 用成员数据重建树形分录
	 */
	public static void newTreeEntry(
			IDataModel dataModel,
			DynamicObjectCollection dync,
			List<String> entryFields) {
		// Any IDataModel that is not an AbstractFormDataModel fails here with a
		// ClassCastException.
		AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		model.deleteEntryData(ENTRY_ENTITY);
		model.getDataEntity(true);
		// tree 结构 这里构建了共享节点 树
		DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dync.toArray(new DynamicObject[0]));
		// Rows were already deleted, so a null tree leaves the entry empty.
		if (null == tree) {return;}

		// Long numbers are recomputed only when the entry actually shows that column.
		if (entryFields.contains("longnumber")) {
			DimensionNode.updateLongNumber(tree);
		}

		List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
		// Only the root's direct children are sorted, in place, through the list returned by
		// getChildren; deeper levels keep the order createDimTreeWithShareRef gave them.
		children.sort(Comparator.comparingInt(o -> o.getData().getDseq()));


		setValueOfTree(tree, model, entryFields);

		// 只有单个成员时，首行不作为分组节点
		if (dync.size() == 1) {
			model.getEntryRowEntity(ENTRY_ENTITY, 0).set("isgroupnode", false);
		}
	}


	/**
	 *
	 * @param dync  需要展现的列表
	 * @param tree  基于dync构建的一个树
	 */
	public static void newTreeEntryOfHie(
			IDataModel dataModel,
			Collection<DynamicObject> dync,
			List<String> entryFields,
			DimensionTree<String, DimensionNode> tree) {
		// Unlike newTreeEntry, a null tree returns before deletion, so the existing rows stay.
		if (null == tree)
			return;
		AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		model.deleteEntryData(ENTRY_ENTITY);
		model.getDataEntity(true);

		setValueOfTree(tree, model, entryFields);

		// 只有单个成员时，首行不作为分组节点
		if (dync.size() == 1) {
			model.getEntryRowEntity(ENTRY_ENTITY, 0).set("isgroupnode", false);
		}

	}

	// 给树形分录填充数据
	private static void setValueOfTree(
			DimensionTree<String, DimensionNode> tree,
			AbstractFormDataModel model,
			List<String> entryFields) {
		model.beginInit();
		// Exactly tree.count() rows are created, so the walk indices starting at 0 map onto rows 0
		// to count-1.
		model.batchCreateNewEntryRow(ENTRY_ENTITY, tree.count());
		model.endInit();
		// Property metadata comes from the root's type and is applied to every node, so all
		// members must share that type.
		DynamicObjectType type = tree.getData().getDyn().getDynamicObjectType();
		DataEntityPropertyCollection properties = type.getProperties();
		tree.dfsWithIdx((t, idx) -> {
			DimensionNode node = t.getData();

			DynamicObject rowObj = model.getEntryRowEntity(ENTRY_ENTITY, idx);

			copyDynValue(entryFields, properties, node, rowObj);
		}, 0);
	}


	public static void insertTreeEntry(
			IDataModel model,
			DynamicObjectCollection members,
			List<String> entryFields,
			int pRow,
			long pid,
			String storageType,
			String entityName) {

		// 构建树形结构
		DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(members.toArray(new DynamicObject[0]));
		if (null == tree) {return;}
		DimensionNode rootStoredNode = tree.getData();
		DynamicObject rootStoredDyn = rootStoredNode.getDyn();


		// 子节点按 dseq 排序
		List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
		children.sort(Comparator.comparingInt(o -> o.getData().getDseq()));


		// 重构树型结构，将存储型树形转换为 共享树形  即需要修改 上述树形结构
		DimensionNode rootSharedNode = new DimensionNode(rootStoredDyn);
		rootSharedNode.setId(pid);
		rootSharedNode.setStorageType(storageType);
		DimensionTree<String, DimensionNode>  rootSharedTree = new DimensionTree<>(rootStoredDyn.getString("number"), rootSharedNode);
		DimensionNode.refChildrenOfDim(rootSharedTree, tree, 0, entityName);


		int count = rootSharedTree.count();
		// A count of 1 means only the root exists, which already sits at pRow, so there is nothing
		// to insert.
		if (count <= 1) {return;}


		model.getDataEntity(true);
		// 设置新成员长编码，根据上级长编码计算
		if (entryFields.contains("longnumber")) {
			// The parent row's long number seeds the new root so that the descendants' long
			// numbers extend it.
			DynamicObject pRowEntity = model.getEntryRowEntity(ENTRY_ENTITY, pRow);
			String longnumber = pRowEntity.getString("longnumber");
			rootSharedTree.getData().setLongNumber(longnumber);
			DimensionNode.updateLongNumber(rootSharedTree);
		}

		model.beginInit();
		// The root is the existing row pRow, so only count-1 rows are added; for example, pRow 4
		// with count 3 inserts 2 rows, which are filled at rows 5 and 6.
		model.batchInsertEntryRow(ENTRY_ENTITY, pRow, count - 1);
		model.endInit();


		DynamicObjectType type = rootStoredDyn.getDynamicObjectType();
		DataEntityPropertyCollection properties = type.getProperties();

		BiConsumer<DimensionTree, Integer> consumer = (t, idx) -> {
			DimensionNode node = (DimensionNode) t.getData();

			DynamicObject rowObj = model.getEntryRowEntity(ENTRY_ENTITY, idx);

			copyDynValue(entryFields, properties, node, rowObj);
		};
		// The pre-increment makes the first descendant land on the row right after its parent.
		rootSharedTree.dfsWithoutRoot(consumer, ++pRow);
	}


	public static void copyDynValue(List<String> entryFields, DataEntityPropertyCollection properties, DimensionNode node, DynamicObject rowObj) {
		DynamicObject dyn = node.getDyn();
		for (String field : entryFields) {

			// 此处 属性为特殊字段
			if ("showdproperty".equals(field)) {
				StringBuilder sb = new StringBuilder();
				// Pairs 1 to 10 are read, and a pair is appended only when both values are
				// non-empty; for example, dppaname "Color" and dpname "Red" give "Color:Red;".
				for (int i = 1; i <= 10; i++) {
					String dpname = (String) properties
							.get("dpname" + i)
							.getValueFast(dyn);
					String dppaname = (String) properties
							.get("dppaname" + i)
							.getValueFast(dyn);
					if (StringUtils.isNotEmpty(dpname)
							&& StringUtils.isNotEmpty(dppaname)) {
						sb.append(dppaname).append(':').append(dpname)
								.append(';');
					}
				}
				rowObj.set(field, sb.toString());
			} else if ("cycle".equals(field)) {
				// "cycle" fills no column of its own; it copies the two *1 date properties into
				// the range start and end columns.
				rowObj.set("daterangefield_startdate",
						properties
								.get("daterangefield_startdate1")
								.getValueFast(dyn));
				rowObj.set("daterangefield_enddate",
						properties
								.get("daterangefield_enddate1")
								.getValueFast(dyn));
			} else if ("memberid".equals(field)) {
				rowObj.set(field, node.getMemberId());
			} else if ("storagetype".equals(field)) {
				rowObj.set(field, node.getStorageType());
			} else if ("aggoprt".equals(field)) {
				rowObj.set(field, node.getAggoprt());
			} else if ("modifytime".equals(field)) {
				rowObj.set(field, node.getModifyTime());
			} else if ("modifier".equals(field)) {
				rowObj.set(field, node.getModifier());
			} else if ("longnumber".equals(field)) {
				rowObj.set(field, node.getLongNumber());
			} else if ("diffstatus".equals(field)) {
				rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
			} else if ("nodetype".equals(field)) {
				rowObj.set(field, node.getNodeType().getValue());
			} else if ("belongscheme".equals(field)) {
				rowObj.set(field, node.getDyn().getString("belongscheme"));
			} else if ("description".equals(field)) {
				// Description is written to the "description2" column, and simplename1 below reads
				// the "simplename" property.
				rowObj.set(field + "2", node.getDyn().getString("description"));
			} else if ("simplename1".equals(field)) {
				rowObj.set(field, node.getDyn().getString("simplename"));
			} else {
				// Any other field is copied by the same name, so it must exist as a property of
				// the member type.
				rowObj.set(field, properties.get(field).getValueFast(dyn));
			}

		}
		// 默认存在字段
		rowObj.set("id", node.getId());
		rowObj.set("isgroupnode", !node.isLeaf());
		rowObj.set("pid", node.getParent());
	}



	/**
	 *
	 * @param members	dyn所有数据 ，其中包括 根的信息
	 * @param id2Nodes  id -> 共享节点（含根及分组数据）
	 */
	public static DimensionTree<String, DimensionNode> buildDimTree(List<DynamicObject> members, Map<Long,Set<Long>> id2Nodes ) {

		// The root is a member at level 1; if several exist, any one is taken, and if none exists
		// the method returns null.
		Optional<DynamicObject> rootOp = members.stream().filter(x -> x.getInt("level") == 1).findAny();
		if (rootOp.isPresent()) {
			DynamicObject root = rootOp.get();
			DimensionTree<String, DimensionNode> rootTree = new DimensionTree<>(root.getString("number"), new DimensionNode(root));
			// One list is built per map entry, in the map's iteration order, holding the members
			// whose id is in that entry's set.
			List<List<DynamicObject>> sortMems = new ArrayList<>(id2Nodes.size());
			Iterator<Map.Entry<Long, Set<Long>>> iterator = id2Nodes.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, Set<Long>> next = iterator.next();
				Set<Long> ids = next.getValue();
				sortMems.add(members.stream().filter(x -> ids.contains(x.getLong("id"))).collect(Collectors.toList()));
			}
			for (List<DynamicObject> dys : sortMems) {
				// Each group becomes its own subtree under the root; empty results are skipped,
				// and the subtree root's parent is set to the root's id.
				DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dys.toArray(new DynamicObject[0]));
				if (null != tree) {
					tree.getData().setParent(rootTree.getData().getId());
					rootTree.getChildren().add(tree);
				}
			}
			return rootTree;
		}

		return null;
	}



}
