/*
 * Fills a tree-shaped entry grid, keyed "treeentryentity" unless a key is passed in, from flat
 * member records that carry an id, a parent id and a sort number. Most fill methods follow the
 * same pattern: group members into a parent-to-children map ordered by dseq or kseq, find the root
 * or roots, pre-create enough entry rows, then walk the tree depth first and write one row per
 * member with "id", "pid" and the requested properties. The insert methods append or insert rows
 * under an existing row and can push them to the client view. The selection helpers keep checked
 * rows in the page cache so each click can be compared with the previous selection and cascaded up
 * or down the tree.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.SearchHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.invest.InvrelationSearchSetPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Stateless helper; every method is static and works only on the model, view or collections passed
 * in, apart from reads of ThreadCache and the page cache.
 */
public class TreeEntryEntityUtil {
	/**
	 * Entry key used by most methods; cascaderSelection and the org-version builder take their
	 * entry key as a parameter instead.
	 */
	public static final String treeentryentity = "treeentryentity";
	public static final String NAME = "name";
	/**
	 * Holds the same list object as InvrelationSearchSetPlugin.noIntroduceInvType, since only the
	 * reference is assigned, so changes made through either field are seen by both.
	 */
	public static List<String> noIntroduceInvType = InvrelationSearchSetPlugin.noIntroduceInvType;

	/**
	 * Treats members whose parent is 0 as top level.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf) {
		fillTreeEntryEntityUserSeq(model, memberColls, propertyList, checkIsLeaf, 0l);
	}

	/**
	 * Writes the first member whose parent equals parentid to row 0 and every other member below
	 * it in dseq order. Rows are created for the whole collection up front, so the caller gets one
	 * row per member even if some are never written.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf, Long parentid) {
		// 为了代码兼容性，这里返回的数据实体会返回分录数据行，否则会导致后面几行代码会模型的分录操作会出现异常
		model.getDataEntity(true);
		DynamicObject root = null; // 根成员
		List<Long> allMembIds = new ArrayList<>();
		if ((memberColls != null) && (memberColls.size() > 0)) {
			// The row count must be known before filling because expandNextLevel only fetches rows
			// by index and never creates them.
			model.batchCreateNewEntryRow(treeentryentity, memberColls.size());
			// Only the last member's "parent" value is checked, so all members are expected to
			// hold the parent in the same form, either a Long or a base-data object.
			String parentKey = "parent";
			// 兼容parent为Long或基础资料两种方式
			if (!(memberColls.get(memberColls.size() - 1).get("parent") instanceof Long)) {
				parentKey = "parent.id";
			}
			for (DynamicObject memb : memberColls) {
				// Only the first member in collection order whose parent equals parentid becomes
				// the root; without one, nothing below is filled and the pre-created rows stay
				// empty.
				if (root == null && memb.getLong(parentKey) == parentid) {
					root = memb;
				}
				allMembIds.add(memb.getLong("id"));
			}
			// 父id下的孩子map
			Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();
			if (root != null) {
				Comparator comparator = getSeqComparator();
				for (int i = 0; i < memberColls.size(); i++) {
					DynamicObject memberObject = memberColls.get(i);
					long parent = memberObject.getLong(parentKey);// 父id
					// Any other member whose parent equals parentid is kept out of the child map
					// and so never gets a row.
					if (parent == parentid) {
						continue;
					}
					if (!allMembIds.contains(parent)) {// 找不到父，就默认放到根下
						parent = root.getLong("id");
					}
					// Children are kept in a TreeSet ordered by getSeqComparator, so two members
					// with equal dseq and equal id count as one entry and only the first is kept.
					TreeSet<DynamicObject> treeSet = searchChild.get(parent);
					if (treeSet != null) {
						treeSet.add(memberObject);
					} else {
						TreeSet<DynamicObject> children = new TreeSet<>(comparator);
						children.add(memberObject);
						searchChild.put(parent, children);
					}
				}
				// The root always occupies row 0, and expandNextLevel numbers its descendants from
				// row 1.
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					// Builds "dppaname:dpname;" for each of the ten numbered pairs where both
					// values are non-empty; for example pair 1 ("Region","East") and pair 3
					// ("Size","L") give "Region:East;Size:L;".
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
						for (int i = 1; i <= 10; i++) {
							String dpname = root.getString("dpname" + i);
							String dppaname = root.getString("dppaname" + i);
							if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
								sb.append(dppaname).append(':').append(dpname).append(';');
							}
						}
						rowObj.set(property, sb.toString());
					} else if ("cycle".equals(property)) {
						// "cycle" is not a field of the row itself; it stands for the two date
						// fields, copied from the member's "1"-suffixed start and end dates.
						rowObj.set("daterangefield_startdate", root.get("daterangefield_startdate1"));
						rowObj.set("daterangefield_enddate", root.get("daterangefield_enddate1"));
					} else if ("drcrdirect1".equals(property)) {
						// The root row gets an empty direction, while descendant rows get the
						// member's "drcrdirect" in expandNextLevel.
						rowObj.set("drcrdirect1", "");
					} else if ("memberid".equals(property)) {
						rowObj.set(property, root.getLong("id"));
					} else {
						rowObj.set(property, root.get(property));
					}
				}
				rowObj.set("id", root.getLong("id"));
				rowObj.set("pid", 0);
				// The root is marked as a group only when leaf checking is on, it is not a leaf,
				// and the child map has more than one parent key, meaning at least two members
				// have children.
				if (checkIsLeaf && !root.getBoolean("isleaf") && searchChild.size() > 1) {
					rowObj.set("isgroupnode", true);
				}
				expandNextLevel(model, propertyList, 0, root, searchChild, checkIsLeaf);
			}
		}
	}

	/**
	 * Same fill as the parentid overload, plus relabelling of "bizchangetype" when the members
	 * belong to the entity member tree of the given model.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf, Long parentid, Long modelId) {
		// 为了代码兼容性，这里返回的数据实体会返回分录数据行，否则会导致后面几行代码会模型的分录操作会出现异常
		model.getDataEntity(true);
		DynamicObject root = null; // 根成员
		List<Long> allMembIds = new ArrayList<>();
		if ((memberColls != null) && (memberColls.size() > 0)) {
			model.batchCreateNewEntryRow(treeentryentity, memberColls.size());
			String parentKey = "parent";
			// 兼容parent为Long或基础资料两种方式
			if (!(memberColls.get(memberColls.size() - 1).get("parent") instanceof Long)) {
				parentKey = "parent.id";
			}
			for (DynamicObject memb : memberColls) {
				if (root == null && memb.getLong(parentKey) == parentid) {
					root = memb;
				}
				allMembIds.add(memb.getLong("id"));
			}
			// 父id下的孩子map
			Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();
			if (root != null) {
				// The org-dimension case is recognised only by the entity type name of the
				// collection.
				boolean isOrgDim = "bcm_entitymembertree".equals(memberColls.getDynamicObjectType().getName());
				Map<String, String> result = new HashMap<>(16);
				if (isOrgDim) {
					Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
					// Keeps change types whose number is not in noIntroduceInvType and that are
					// either the default or have a change value other than "0".
					List<ChangeTypeModel> dcs = invChangetypeModel.values().stream().filter(x -> !isContainsNumber(x.number()) && (x.GetIsdefault() || !"0".equals(x.change()))).collect(Collectors.toList());
					// Maps number to display name; if two change types share a number, the first
					// one streamed wins.
					result = dcs.stream().collect(Collectors.toMap(x -> x.number(), y -> y.name(), (v1, v2) -> v1));
					// "BD000" is added by hand with a localized label loaded under resource key
					// OpItemEnum_26, so it is always present in the org case.
					result.put("BD000", ResManager.loadKDString("禁用", "OpItemEnum_26", "fi-bcm-formplugin"));
				}
				Comparator comparator = getSeqComparator();
				for (int i = 0; i < memberColls.size(); i++) {
					DynamicObject memberObject = memberColls.get(i);
					long parent = memberObject.getLong(parentKey);// 父id
					if (isOrgDim) {
						// Every member is relabelled, including those skipped just below as
						// children of parentid. A code with no entry in the map becomes null.
						memberObject.set("bizchangetype", result.get(memberObject.getString("bizchangetype")));
					}
					if (parent == parentid) {
						continue;
					}
					if (!allMembIds.contains(parent)) {// 找不到父，就默认放到根下
						parent = root.getLong("id");
					}
					TreeSet<DynamicObject> treeSet = searchChild.get(parent);
					if (treeSet != null) {
						treeSet.add(memberObject);
					} else {
						TreeSet<DynamicObject> children = new TreeSet<>(comparator);
						children.add(memberObject);
						searchChild.put(parent, children);
					}
				}
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
						for (int i = 1; i <= 10; i++) {
							String dpname = root.getString("dpname" + i);
							String dppaname = root.getString("dppaname" + i);
							if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
								sb.append(dppaname).append(':').append(dpname).append(';');
							}
						}
						rowObj.set(property, sb.toString());
					} else if ("cycle".equals(property)) {
						rowObj.set("daterangefield_startdate", root.get("daterangefield_startdate1"));
						rowObj.set("daterangefield_enddate", root.get("daterangefield_enddate1"));
					} else if ("drcrdirect1".equals(property)) {
						rowObj.set("drcrdirect1", "");
					} else if ("memberid".equals(property)) {
						rowObj.set(property, root.getLong("id"));
					} else {
						rowObj.set(property, root.get(property));
					}
				}
				rowObj.set("id", root.getLong("id"));
				rowObj.set("pid", 0);
				if (checkIsLeaf && !root.getBoolean("isleaf") && searchChild.size() > 1) {
					rowObj.set("isgroupnode", true);
				}
				expandNextLevel(model, propertyList, 0, root, searchChild, checkIsLeaf);
			}
		}
	}

	/**
	 * Fills the grid with only the members whose ids are in memberIds, possibly with several
	 * roots. Members not shown are removed from the caller's allMember collection.
	 */
	public static void fillTreeEntryEntityUserSeqDm(IDataModel model, DynamicObjectCollection allMember, Set<Long> memberIds, List<String> propertyList, List<String> dynamicObjecPpropertyList, Boolean noRoot) {
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new LinkedHashMap(16);
		// Parent id to child ids, first over all members so visibility is judged before anything
		// is removed.
		SetMultimap<Long, Long> multimap = LinkedHashMultimap.create();
		for (DynamicObject member : allMember) {
			Long parent = member.getLong("parent");
			multimap.put(parent, member.getLong("id"));
		}
		DynamicObjectCollection allMemberCopy = new DynamicObjectCollection();
		allMemberCopy.addAll(allMember);
		// Iterating a copy lets members be removed from allMember during the loop. With a null
		// permission map, memberCanShow reduces to whether the id is in memberIds.
		for (DynamicObject member : allMemberCopy) {
			if (!memberCanShow(member.getLong("id"), memberIds, multimap, null)) {
				allMember.remove(member);
			}
		}
		// Rebuilt from the surviving members only, so root detection below ignores removed
		// members.
		multimap.clear();
		for (DynamicObject memberObject : allMember) {
			Long parent = memberObject.getLong("parent");// 父id
			int dseq = memberObject.getInt("dseq");
			if (searchChild.containsKey(parent)) {
				// Two children of one parent with the same dseq cannot share a TreeMap key, so the
				// later one moves to the next free number; dseq 2, 2, 2 become 2, 3, 4.
				dseq = getNewSeq(dseq, searchChild.get(parent));
				searchChild.get(parent).put(dseq, memberObject);
			} else {
				TreeMap<Integer, DynamicObject> children = new TreeMap<>();
				children.put(dseq, memberObject);
				searchChild.put(parent, children);
			}
			multimap.put(parent, memberObject.getLong("id"));
		}
		// A root id is a parent id that is not itself a member id; for example members 1 (parent
		// 0) and 2 (parent 1) give the root id 0.
		Set<Long> rootIdSets = getAllRootIds(multimap);
		List<Long> rootIds = new ArrayList<>(16);
		int realRows = 0;
		for (Long rootId : rootIdSets) {
			// The count limits each parent to getMaxCount(0) children when that setting is
			// positive, so the number of rows created matches a fill that writes no more than that
			// many children per parent.
			realRows += countRows(searchChild, rootId, 0, getMaxCount(0));
		}
		// Root ids are re-collected in searchChild insertion order, that is, the order in which
		// their first child appeared in allMember.
		for (Map.Entry<Long, TreeMap<Integer, DynamicObject>> entry : searchChild.entrySet()) {
			if (rootIdSets.contains(entry.getKey())) {
				rootIds.add(entry.getKey());
			}
		}
		// With noRoot the single top member's row is not written, so one fewer row is created.
		realRows = noRoot ? realRows - 1 : realRows;
		if (realRows > 0) {
			model.beginInit();
			model.batchCreateNewEntryRow(treeentryentity, realRows);
			int row = 0;
			// With several roots, the children of parent 0 are skipped and each other root's
			// children are written as top rows.
			if (noRoot && rootIds.size() > 1) {
				for (Long rootId : rootIds) {
					if (rootId == 0) {
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			} else {
				for (Long rootId : rootIds) {
					if (noRoot) {
						// Skips one level: the children of rootId get no rows, and their subtrees
						// start at the current row.
						row = expandNextLevelNoRoot(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			}
		}
		model.endInit();
	}

	/**
	 * Reads the "dimMaxCount" model parameter. A modelId of 0 falls back to the "getModelId"
	 * ThreadCache value. It returns 0 when no model is found or any step throws, including a
	 * non-numeric value, and callers treat 0 as no limit.
	 */
	public static int getMaxCount(long modelId) {
		int maxCount = 0;
		try {
			if (modelId == 0) {
				modelId = LongUtil.toLong(ThreadCache.get("getModelId"));
			}
			if (modelId == 0) {
				return maxCount;
			}
			maxCount = Integer.parseInt(ConfigServiceHelper.getStringParam(Long.valueOf(modelId), "dimMaxCount"));
		} catch (Exception ex) {
			maxCount = 0;
		}
		return maxCount;
	}

	/**
	 * 成员能不能显示、
	 *
	 * @param memberId    成员id
	 * @param memberIds   所有能显示出来的成员id，
	 * @param relationMap 父子关系map
	 * @param permMap     权限map
	 * @return 成员是不是能显示
	 */
	private static boolean memberCanShow(Long memberId, Set<Long> memberIds, SetMultimap<Long, Long> relationMap, Map<Long, Integer> permMap) {
		/* 在树节点显示的集合里面的成员才需要判断
		 */
		if (memberIds.contains(memberId)) {
			// A member outside memberIds is never shown. Inside it, a member is shown when it has
			// a permission other than NOPERM, or has no permission entry at all, or the map is
			// null.
			if (permMap != null && permMap.get(memberId) != null && permMap.get(memberId) != PermEnum.NOPERM.getValue()) {
				return true;
			}
			if (permMap == null || permMap.get(memberId) == null) {
				return true;
			}
			/*成员没有权限，但是最底层有权限的成员要能够被看见，所以需要向下递归的找成员的孩子
			 * */
			if (relationMap.get(memberId) != null) {
				// A member with NOPERM is still shown if any child in relationMap can be shown,
				// which keeps the path to a permitted descendant visible; for example a NOPERM
				// parent with one permitted child returns true.
				for (long id : relationMap.get(memberId)) {
					if (memberCanShow(id, memberIds, relationMap, permMap)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Permission-aware variant. The permission map is trimmed to the surviving members, and its
	 * size decides how many rows are created.
	 */
	public static void fillTreeEntryEntityUserSeqDm(IDataModel model, DynamicObjectCollection allMember, Set<Long> memberIds, Map<Long, Integer> permission, List<String> propertyList, List<String> dynamicObjecPpropertyList, Boolean noRoot) {
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new LinkedHashMap(16);
		SetMultimap<Long, Long> multimap = LinkedHashMultimap.create();
		for (DynamicObject member : allMember) {
			Long parent = member.getLong("parent");
			multimap.put(parent, member.getLong("id"));
		}
		DynamicObjectCollection allMemberCopy = new DynamicObjectCollection();
		allMemberCopy.addAll(allMember);
		// Visibility is judged on relations over all members, so a hidden ancestor is kept when a
		// descendant with permission exists.
		for (DynamicObject member : allMemberCopy) {
			if (!memberCanShow(member.getLong("id"), memberIds, multimap, permission)) {
				allMember.remove(member);
			}
		}

		for (DynamicObject memberObject : allMember) {
			Long parent = memberObject.getLong("parent");// 父id
			int dseq = memberObject.getInt("dseq");
			if (searchChild.containsKey(parent)) {
				dseq = getNewSeq(dseq, searchChild.get(parent));
				searchChild.get(parent).put(dseq, memberObject);
			} else {
				TreeMap<Integer, DynamicObject> children = new TreeMap<>();
				children.put(dseq, memberObject);
				searchChild.put(parent, children);
			}
		}
		// Removes entries of filtered-out members from the caller's permission map, so afterwards
		// it has at most one key per remaining member.
		filterPermission(permission, allMember);
		if (permission.size() > 0) {
			// The row count comes from permission entries rather than counted children, so members
			// with no permission entry get no row of their own in this count.
			int rows = permission.size() - (noRoot ? 1 : 0);
			if (rows <= 0) {
				return;
			}
			model.beginInit();
			model.batchCreateNewEntryRow(treeentryentity, rows);
			// Unlike the other Dm variant, roots are taken from the relations before filtering.
			Set<Long> rootIds = getAllRootIds(multimap);
			int row = 0;
			if (noRoot && rootIds.size() > 1) {
				for (Long rootId : rootIds) {
					if (rootId == 0) {
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			} else {
				for (Long rootId : rootIds) {
					if (noRoot) {
						row = expandNextLevelNoRoot(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			}
			model.endInit();
		}
	}

	/**
	 * Writes every member whose parent is 0 as its own top row (pid 0), each followed by its
	 * descendants. Only plain property copies are made at the top level, with no group or leaf
	 * marking.
	 */
	public static void fillMultiRootProperties(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList) {
		// 为了代码兼容性，这里返回的数据实体会返回分录数据行，否则会导致后面几行代码会模型的分录操作会出现异常
		model.getDataEntity(true);
		List<DynamicObject> roots = new ArrayList<>();
		if ((memberColls != null) && (memberColls.size() > 0)) {
			model.batchCreateNewEntryRow(treeentryentity, memberColls.size());
			for (DynamicObject memb : memberColls) {
				if (memb.getLong("parent") == 0) {
					roots.add(memb);
				}
			}
			// 父id下的孩子map
			Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();
			if (roots.size() > 0) {
				Comparator comparator = getSeqComparator();
				for (int i = 0; i < memberColls.size(); i++) {
					DynamicObject memberObject = memberColls.get(i);
					// Members with parent 0 are roots and never enter the child map; all others
					// are grouped under their parent id.
					long parent = memberObject.getLong("parent");// 父id
					if (parent != 0) {
						TreeSet<DynamicObject> treeSet = searchChild.get(parent);
						if (treeSet != null) {
							treeSet.add(memberObject);
						} else {
							TreeSet<DynamicObject> children = new TreeSet<>(comparator);
							children.add(memberObject);
							searchChild.put(parent, children);
						}
					}
				}
				int index = 0;
				for (DynamicObject root : roots) {
					DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, index);
					for (int k = 0; k < propertyList.size(); k++) {
						String property = propertyList.get(k);
						rowObj.set(property, root.get(property));
					}
					rowObj.set("id", root.getLong("id"));
					rowObj.set("pid", 0);
					if (searchChild.get(root.getLong("id")) != null) {
						// expandNextLevel returns the index of the last row it wrote, so adding
						// one gives the next root's row; with root A at 0 and two descendants at 1
						// and 2, the next root goes to row 3.
						index = expandNextLevel(model, propertyList, index, root, searchChild, false) + 1;
					} else {
						index++;
					}
				}
			}
		}
	}

	/**
	 * Makes dseq unique among siblings. Members whose dseq repeats are moved past the current
	 * maximum and saved; all others are left untouched.
	 */
	public static void updateMemberSeq(DynamicObjectCollection members) {
		Map<Long, TreeSet<DynamicObject>> searchChild = SearchHelper.fillParentMapChild(members);
		List<DynamicObject> dynamicObjects = new ArrayList<>(16);
		for (TreeSet<DynamicObject> treeSet : searchChild.values()) {
			List<Long> seqs = new ArrayList<>(16);
			// The new numbers start after the dseq of the set's last element, so they do not
			// collide with values already in the group.
			long dseqMax = treeSet.last().getLong("dseq");
			for (DynamicObject dy : treeSet) {
				long dseq = dy.getLong("dseq");
				if (seqs.contains(dseq)) {
					// For example, a group iterated as 1, 2, 2, 3 keeps 1, 2 and 3, and the second
					// 2 becomes 4.
					dy.set("dseq", ++dseqMax);
					dynamicObjects.add(dy);
				} else {
					seqs.add(dseq);
				}
			}
		}
		if (dynamicObjects.size() > 0) {
			// Only the changed members are saved, in one batch.
			SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
		}
	}

	public static Comparator<DynamicObject> getSeqComparator() {
		Comparator<DynamicObject> comparator = (o1, o2) -> {
			// Orders by dseq and then by id, so siblings with equal dseq still sort in a fixed
			// order and only an identical id at the same dseq counts as a duplicate in a TreeSet.
			int seq = o1.getInt("dseq") - o2.getInt("dseq");
			if (seq == 0) {
				Long id1 = o1.getLong("id");
				Long id2 = o2.getLong("id");
				return (id1).compareTo(id2);
			}
			return seq;
		};
		return comparator;
	}

	/**
	 * Writes the subtree below parent depth first. The row is incremented before each write, so
	 * the caller passes the parent's own row and gets back the index of the last row written.
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, DynamicObject parent, Map<Long, TreeSet<DynamicObject>> searchChild, boolean checkIsLeaf) {
		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeSet<DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
			for (DynamicObject child : childrenMap) {
				row++;
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
						for (int i = 1; i <= 10; i++) {
							String dpname = child.getString("dpname" + i);
							String dppaname = child.getString("dppaname" + i);
							if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
								sb.append(dppaname).append(':').append(dpname).append(';');
							}
						}
						rowObj.set(property, sb.toString());
					} else if ("cycle".equals(property)) {
						rowObj.set("daterangefield_startdate", child.get("daterangefield_startdate1"));
						rowObj.set("daterangefield_enddate", child.get("daterangefield_enddate1"));
					} else if ("drcrdirect1".equals(property)) {
						// Entry field "drcrdirect1" takes the member's "drcrdirect" value.
						rowObj.set("drcrdirect1", child.get("drcrdirect"));
					} else if ("memberid".equals(property)) {
						rowObj.set(property, child.getLong("id"));
					} else {
						rowObj.set(property, child.get(property));
					}
				}
				rowObj.set("id", child.getLong("id"));
				rowObj.set("pid", parent.getLong("id"));
				// Descendants are marked as groups whenever they are not leaves, with no need for
				// children to be present.
				if (checkIsLeaf && !child.getBoolean("isleaf")) {
					rowObj.set("isgroupnode", true);
				}
				// Recursing before the next sibling places each child's subtree directly under it
				// in row order.
				row = expandNextLevel(model, propertyList, row, child, searchChild, checkIsLeaf);
			}
		}
		return row;
	}

	/**
	 * Map-based fill where "kseq" is a numeric string and "parent" may be Integer or Long. Rows
	 * are created for every record.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, List<Map<String, Object>> memberColls, List<String> propertyList) {
		Map<String, Object> root = null; // 根成员
		Map<Long, TreeMap<Integer, Map<String, Object>>> searchChild = new LinkedHashMap(16);
		if ((memberColls != null) && (memberColls.size() > 0)) {
			model.batchCreateNewEntryRow(treeentryentity, memberColls.size());
			for (Map<String, Object> dd : memberColls) {
				Object data = dd.get("parent");
				// Any other type for "parent" fails the cast, and a null value throws on unboxing.
				long parent = data instanceof Integer ? (int) data : (long) data;// 父id
				int dseq = Integer.parseInt((String) dd.get("kseq"));
				if (parent == 0) {
					// Each record with parent 0 replaces the previous one, so the last such record
					// in the list becomes the root.
					root = dd;
				} else {
					if (searchChild.containsKey(parent)) {
						TreeMap<Integer, Map<String, Object>> treeMap = searchChild.get(parent);
						while (treeMap.containsKey(dseq)) {
							// A repeated kseq is moved to the next free value.
							dseq = dseq + 1;
						}
						treeMap.put(dseq, dd);
					} else {
						TreeMap<Integer, Map<String, Object>> children = new TreeMap<>();
						children.put(dseq, dd);
						searchChild.put(parent, children);
					}
				}
			}
		}
		// Row 0 is always touched: pid is set to 0 even when no root was found, though the
		// properties are copied only when one exists.
		DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
		for (int k = 0; k < propertyList.size(); k++) {
			String property = propertyList.get(k);
			if (root != null) {
				rowObj.set(property, root.get(property));
			}
		}
		rowObj.set("pid", Integer.valueOf(0));
		if (root != null) {
			expandNextLevel(model, propertyList, 0, root, searchChild);
		}
	}

	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, Map<String, Object> parent, Map<Long, TreeMap<Integer, Map<String, Object>>> searchChild) {
		// The map keys are Long, so a parent's children are found only when its "id" value is
		// itself a Long with the same value.
		if (searchChild.containsKey(parent.get("id"))) {
			TreeMap<Integer, Map<String, Object>> childrenMap = searchChild.get(parent.get("id"));
			Collection<Map<String, Object>> children = childrenMap.values();
			for (Map<String, Object> child : children) {
				row++;
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					rowObj.set(property, child.get(property));
				}
				rowObj.set("pid", parent.get("id"));
				row = expandNextLevel(model, propertyList, row, child, searchChild);
			}
		}
		return row;
	}

	/**
	 * Writes members as flat rows, taking "id" and "pid" straight from each member rather than
	 * building a tree. propertyList gives the entry field names, and dynamicObjecPpropertyList
	 * gives, at the same index, the member field to read.
	 */
	public static void fillTreeEntryEntity4Virture(IFormView view, IDataModel model, //
								DynamicObjectCollection memberColls, List<String> propertyList, //
								List<String> dynamicObjecPpropertyList, int insertIdx) {
		// An insertIdx of -1 or 0 creates rows from the top; any other value inserts the block at
		// that index.
		int insertFrom   = insertIdx == -1 ? 0 : insertIdx;
		int insertSize = memberColls.size();
		if (insertSize == 0) {
			return;
		}

		model.getDataEntity(true);
		model.beginInit();
		if (insertFrom == 0) {
			model.batchCreateNewEntryRow(treeentryentity, insertSize);
		} else {
			model.batchInsertEntryRow(treeentryentity, insertFrom, insertSize);
		}
		model.endInit();

		DataEntityPropertyCollection props = null;
		// When inserting, writing starts at insertIdx + 1; for insertIdx 5 and three members, rows
		// 6, 7 and 8 are written.
		int row = (insertFrom == 0) ? 0 : insertIdx + 1;
		EntryProp entryProp = (EntryProp) model.getProperty(treeentryentity);
		DynamicObjectType dt = entryProp.getDynamicCollectionItemPropertyType();
		DynamicProperty isgroupnodeProp = dt.getProperty("isgroupnode");
		for (DynamicObject child : memberColls) {
			DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row++);
			// The property collection is taken once from the first row, since all rows share the
			// entry type.
			if (props == null) {
				props = rowObj.getDataEntityType().getProperties();
			}
			rowObj.set("id", child.getLong("id"));
			rowObj.set("pid", child.getLong("parent"));
			for (int k = 0; k < propertyList.size(); k++) {
				String property = propertyList.get(k);
				if ("storagetype".equals(property)) {
					// The stored storage type index is turned into its display name through
					// StorageTypeEnum.
					rowObj.set(props.get(property), StorageTypeEnum.getStorageTypeEnumByIndex(child.getString(dynamicObjecPpropertyList.get(k))).getName());
				} else if ("dimension".equals(property) && props.get(property) instanceof BasedataProp) {
					final int idx = k;
					// The dimension value is obtained from ThreadCache under the fixed key
					// "dimesnion-dy". The supplier builds a bcm_dimension object holding only the
					// member's dimension id.
					DynamicObject dimension = ThreadCache.get("dimesnion-dy", () -> {
							MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_dimension");
							DynamicObject dynaObj = new DynamicObject(entityType, null);
							dynaObj.set("id", child.get(dynamicObjecPpropertyList.get(idx)));
							return dynaObj;
						});
					rowObj.set(props.get(property), dimension);
				} else if("isleaf".equals(property)) {
					// The leaf flag is stored as 1 or 0, and non-leaf rows are also flagged as
					// groups; a null leaf value throws on unboxing.
					rowObj.set(props.get(property), ((Boolean) child.get(dynamicObjecPpropertyList.get(k))) ? 1 : 0);
					if (!(Boolean) child.get(dynamicObjecPpropertyList.get(k))) {
						isgroupnodeProp.setValueFast(rowObj, true);
					}
				} else {
					rowObj.set(props.get(property), child.get(dynamicObjecPpropertyList.get(k)));
				}
			}
		}
	}

	/**
	 * Linear probe for a free TreeMap key; with keys 3 and 4 taken, a dseq of 3 becomes 5.
	 */
	private static int getNewSeq(int dseq, TreeMap<Integer, DynamicObject> map) {
		while (map.keySet().contains(dseq)) {
			dseq = dseq + 1;
		}
		return dseq;
	}

	/**
	 * Counts the descendants of rootId, not rootId itself. When maxCount is positive, only the
	 * first maxCount children per parent are counted; for example, maxCount 2 with three leaf
	 * children gives 2.
	 */
	private static int countRows(Map<Long, TreeMap<Integer, DynamicObject>> searchChild, long rootId, int rows, int maxCount) {
		TreeMap<Integer, DynamicObject> children = searchChild.get(rootId);
		if (children == null || children.isEmpty()) {
			return rows;
		}
		int i = 0;
		for (DynamicObject child : children.values()) {
			if (maxCount > 0 && ++i > maxCount) {
				return rows;
			}
			rows = rows + 1;
			rows = countRows(searchChild, child.getLong("id"), rows, maxCount);
		}
		return rows;
	}

	/**
	 * No merge filtering; every member is eligible.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members, List<String> propertyList, List<String> dPropertyList, boolean noRoot) {
		fillTreeEntryEntityUserSeq(model, members, propertyList, dPropertyList, noRoot, null);
	}

	/**
	 * Fills from a member list whose first element is the top member. It can drop members listed
	 * in mergeList together with their subtrees, handle several roots, and limit children per
	 * parent with BCMTreeUtils.getMaxCount.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members, List<String> propertyList, List<String> dPropertyList, boolean noRoot, PairList<String, String> mergeList) {
		// 父id下的孩子map
		Map<Long, TreeMap<Integer, DynamicObject>> searchRelation = new LinkedHashMap(128);
		Set<Long> noMerges = new HashSet<>(16);
		for (DynamicObject member : members) {
			long id = member.getLong("id");
			long parent = member.getLong("parent");
			// A member is kept when there is no merge list, or it is the first member, or both its
			// (parent number, number) pair is not in mergeList and its parent was not dropped; &&
			// binds tighter than ||.
			if (mergeList == null || id == members.get(0).getLong("id")
					|| !mergeList.contains(Pair.onePair(member.getString("parent.number"), member.getString("number")))
							&& !noMerges.contains(parent)) {
				int seq = member.getInt("dseq");
				if (searchRelation.containsKey(parent)) {
					seq = getNewSeq(seq, searchRelation.get(parent));
					searchRelation.get(parent).put(seq, member);
				} else {
					TreeMap<Integer, DynamicObject> children = new TreeMap<>();
					children.put(seq, member);
					searchRelation.put(parent, children);
				}
			} else {
				// Recording the dropped id drops later children of it too, but only children that
				// come after it in members.
				noMerges.add(id);
			}
		}
		if (members.size() > 0) {
			// With noRoot, a lone member would leave zero rows, so nothing is created.
			if (noRoot && members.size() == 1) {
				return;
			}
			model.beginInit();
			Set<Long> rootIds = getAllRoots(searchRelation);
			int row = 0;
			int realRows = 0;
			if (rootIds.size() > 1) {
				// With several roots, any non-zero root id included in the ids
				// MemberReader.filterNotExistIds returns for this model and dimension is dropped.
				// The model and dimension are taken from the first member.
				Set<Long> notExistIds = MemberReader.filterNotExistIds(members.get(0).getLong("model"), members.get(0).getLong("dimension"), rootIds);
				rootIds.removeIf(r -> r != 0 && notExistIds.contains(r));
			}
			for (Long rootId : rootIds) {
				realRows += countRows(searchRelation, rootId, 0, BCMTreeUtils.getMaxCount(0L));
			}
			// The hidden top row is left out of the count when noRoot is set.
			realRows = noRoot ? realRows - 1 : realRows;
			model.batchCreateNewEntryRow(treeentryentity, realRows);
			if (noRoot && rootIds.size() > 1) {
				for (Long rootId : rootIds) {
					if (rootId == 0) {
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchRelation, dPropertyList);
				}
			} else {
				for (Long rootId : rootIds) {
					if (noRoot) {
						row = expandNextLevelNoRoot(model, propertyList, row, rootId, searchRelation, dPropertyList);
						continue;
					}
					row = expandNextLevel(model, propertyList, row, rootId, searchRelation, dPropertyList);
				}
			}
			model.endInit();
		}
	}

	/**
	 * A parent id that never appears as a child id is a root. For example, relations 0→{1}, 1→{2},
	 * 9→{5} give roots 0 and 9.
	 */
	private static Set<Long> getAllRootIds(SetMultimap<Long, Long> relationMap) {
		Set<Long> set = new LinkedHashSet<>(16);
		relationMap.keySet().forEach(key -> {
			Collection<Long> values = relationMap.values();
			if (!values.contains(key)) {
				set.add(key);
			}
		});
		return set;
	}

	/**
	 * Same rule as getAllRootIds, applied to the seq-ordered child map: a root is any parent key
	 * that is not the id of some child.
	 */
	private static Set<Long> getAllRoots(Map<Long, TreeMap<Integer, DynamicObject>> searchRelation) {
		Set<Long> roots = new LinkedHashSet<>(16);
		Set<Long> ids = new HashSet<>(16);
		searchRelation.values().forEach(r -> ids.addAll(r.values().stream().map(m -> m.getLong("id")).collect(Collectors.toSet())));
		searchRelation.keySet().forEach(key -> {
			if (!ids.contains(key)) {
				roots.add(key);
			}
		});
		return roots;
	}

	/**
	 * Writes the children of parentid depth first. The row is used and then incremented, so the
	 * caller passes the next free row and gets back the next free row after the subtree.
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, Long parentid, Map<Long, TreeMap<Integer, DynamicObject>> searchChild, List<String> dynamicObjecPpropertyList) {
		if (searchChild.containsKey(parentid)) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parentid);
			Collection<DynamicObject> children = childrenMap.values();
			DataEntityPropertyCollection props = null;
			long maxCount = BCMTreeUtils.getMaxCount(0L);
			int index = 0;
			for (DynamicObject child : children) {
				// When the limit is positive, children past the first maxCount end this level
				// early; their subtrees get no rows, which matches countRows.
				if (maxCount > 0) {
					index++;
					if (index > maxCount) {
						return row;
					}
				}
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row++);
				// A null child or a missing row still uses up a row index.
				if (child == null || rowObj == null) {
					continue;
				}
				if (props == null) {
					props = rowObj.getDataEntityType().getProperties();
				}

				rowObj.set("id", child.getLong("id"));
				rowObj.set("pid", parentid);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					if ("storagetype".equals(property)) {
						rowObj.set(props.get(property), StorageTypeEnum.getStorageTypeEnumByIndex(child.getString(dynamicObjecPpropertyList.get(k))).getName());
					} else if ("dimension".equals(property) && props.get(property) instanceof BasedataProp) {
						final int idx = k;
						DynamicObject dimension = ThreadCache.get("dimesnion-dy", () -> {
							MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_dimension");
							DynamicObject dynaObj = new DynamicObject(entityType, null);
							dynaObj.set("id", child.get(dynamicObjecPpropertyList.get(idx)));
							return dynaObj;
						});
						rowObj.set(props.get(property), dimension);
					} else if("isleaf".equals(property)) {
						// Leaf flags are written as 1 or 0 here, with no group marking.
						rowObj.set(props.get(property), ((Boolean) child.get(dynamicObjecPpropertyList.get(k))) ? 1 : 0);
					} else {
					rowObj.set(props.get(property), child.get(dynamicObjecPpropertyList.get(k)));
					}
				}
				row = expandNextLevel(model, propertyList, row, child.getLong("id"), searchChild, dynamicObjecPpropertyList);
			}
		}
		return row;
	}

	/**
	 * Writes the subtrees of the children of parentid without rows for those children themselves.
	 */
	private static int expandNextLevelNoRoot(IDataModel model, List<String> propertyList, int row, Long parentid, Map<Long, TreeMap<Integer, DynamicObject>> searchChild, List<String> dynamicObjecPpropertyList) {
		if (searchChild.containsKey(parentid)) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parentid);
			Collection<DynamicObject> children = childrenMap.values();
			for (DynamicObject child : children) {
				row = expandNextLevel(model, propertyList, row, child.getLong("id"), searchChild, dynamicObjecPpropertyList);
			}
		}
		return row;
	}

	/**
	 * Takes the first member whose "level" string equals level as the root and adds it as row 0.
	 * It then appends all other members as direct children of that row through insertTreeEntry and
	 * returns their row indexes.
	 */
	public static int[] createTreeEntry(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, String level, boolean updateView) {
		DynamicObject root = null;
		for (DynamicObject obj : memberColls) {
			if (level.equals(obj.getString("level"))) {
				root = obj;
				break;
			}
		}
		if (root == null)
			throw new KDBizException("root is null");
		MainEntityType maintype = view.getModel().getDataEntityType();
		EntryType entityType = (EntryType) maintype.getAllEntities().get(treeentryentity);
		DynamicObject rowObj = new DynamicObject(entityType);
		for (String property : propertyList) {
			if ("showdproperty".equals(property)) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= 10; i++) {
					String dpname = root.getString("dpname" + i);
					String dppaname = root.getString("dppaname" + i);
					if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
						sb.append(dppaname).append(':').append(dpname).append(';');
					}
				}
				rowObj.set(property, sb.toString());
			} else {
				rowObj.set(property, root.get(property));
			}
		}
		rowObj.set("id", root.getLong("id"));
		rowObj.set("pid", Integer.valueOf(0));
		view.getModel().beginInit();

		// These two values are read from the built row before insertion and written back to row 0
		// through setValue inside the same init block.
		Long ecdataid = rowObj.getLong("ecdataid");
		Long pcdataid = rowObj.getLong("pcdataid");
		view.getModel().createNewEntryRow(treeentryentity, 0, rowObj);
		view.getModel().setValue("ecdataid", ecdataid, 0);
		view.getModel().setValue("pcdataid", pcdataid, 0);
		view.getModel().endInit();

		// The root is removed from the caller's collection so it is not appended again as a child.
		memberColls.remove(root);

		return insertTreeEntry(view, memberColls, propertyList, 0, root.getLong("id"), false, updateView);
	}

	/**
	 * Same as createTreeEntry but copies every property directly and does not rewrite ecdataid or
	 * pcdataid.
	 */
	public static int[] createTreeEntryFp(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, String level, boolean updateView) {
		DynamicObject root = null;
		for (DynamicObject obj : memberColls) {
			if (level.equals(obj.getString("level"))) {
				root = obj;
				break;
			}
		}
		if (root == null)
			throw new KDBizException("root is null");
		MainEntityType maintype = view.getModel().getDataEntityType();
		EntryType entityType = (EntryType) maintype.getAllEntities().get(treeentryentity);
		DynamicObject rowObj = new DynamicObject(entityType);
		for (String property : propertyList) {
			rowObj.set(property, root.get(property));
		}
		rowObj.set("id", root.getLong("id"));
		rowObj.set("pid", Integer.valueOf(0));

		view.getModel().beginInit();
		view.getModel().createNewEntryRow(treeentryentity, 0, rowObj);
		view.getModel().endInit();

		memberColls.remove(root);

		return insertTreeEntry(view, memberColls, propertyList, 0, root.getLong("id"), false, updateView);
	}

	/**
	 * Returns the row indexes of all ancestors of the given row, ascending, by following "pid"
	 * through the rows' "id" values as strings. Row -1 gives an empty array.
	 */
	public static int[] focus(IDataModel model, int row) {
		if (row == -1) {
			return new int[] {};
		}
		List<Integer> pids = new ArrayList<>();
		DynamicObjectCollection objs = model.getEntryEntity(treeentryentity);
		List<String> ids = new ArrayList<>(10);
		int i = 0;
		for (; i < objs.size(); i++) {
			ids.add(objs.get(i).getString("id"));
		}
		DynamicObject oo = objs.get(row);
		String pid = oo.getString("pid");
		// The walk stops at the first pid that matches no row id; for example, for row 4 with
		// parent row 1 whose parent row 0 has pid "0", it returns [0, 1].
		while (StringUtils.isNotEmpty(pid)) {
			i = -1;
			if (ids.contains(pid)) {
				i = ids.indexOf(pid);
				pids.add(i);
			}
			if (i != -1) {
				pid = objs.get(i).getString("pid");
			} else {
				pid = "";
			}
		}
		Collections.sort(pids);
		int[] exids = new int[pids.size()];
		for (i = 0; i < exids.length; i++) {
			exids[i] = pids.get(i);
		}
		return exids;
	}

	/**
	 * Always pushes the new rows to the client view when the model is not in its initialized
	 * state.
	 */
	public static int[] insertTreeEntry(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, int row, long pid, boolean isDel) {
		return insertTreeEntry(view, memberColls, propertyList, row, pid, isDel, true);
	}
	
	/**
	 * Inserts the members as a block at row and fills them below the row now at that index, using
	 * its id as the parent key. Rows are written from row + 1 onward in the order of
	 * SearchHelper.fillParentMapChild.
	 */
	public static void insertTreeEntryRows(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, int row, long pid, boolean isDel, boolean checkIsLeaf) {
		IDataModel model = view.getModel();
		if (memberColls.size() == 0) {
			return;
		}
		// When isDel is set and row is not 0, the single row right after row is deleted first.
		if (isDel && row != 0) {
			model.beginInit();
			model.deleteEntryRow(treeentryentity, row + 1);
			model.endInit();
		}
		// 为了代码兼容性，这里返回的数据实体会返回分录数据行，否则会导致后面几行代码会模型的分录操作会出现异常
		model.getDataEntity(true);
		model.beginInit();
		model.batchInsertEntryRow(treeentryentity, row, memberColls.size());
		model.endInit();
		Map<Long, TreeSet<DynamicObject>> rowObjs = SearchHelper.fillParentMapChild(memberColls);
		DynamicObject pRow = model.getEntryRowEntity(treeentryentity, row);
		expandNextLevel(model, propertyList, row, pRow, rowObjs, checkIsLeaf);
	}

	/**
	 * Appends all members as direct children of the row at index row and returns their new row
	 * indexes, or null when there are no members.
	 */
	public static int[] insertTreeEntry(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, int row, long pid, boolean isDel, boolean updateView) {
		IDataModel model = view.getModel();
		if (memberColls.size() == 0) {
			return null;
		}
		int index = row + 1;
		// isDel removes just the row at row + 1; row 0 is never followed by a deletion.
		if (isDel && row != 0) {
			model.beginInit();
			model.deleteEntryRow(treeentryentity, index);
			model.endInit();
		}
		TreeEntryGrid treeEntry = view.getControl(treeentryentity);
		Map<Integer, DynamicObject> returnMap = doInsertTreeEntry(model, memberColls, propertyList, row);
		int[] list = new int[returnMap.size()];
		int i = 0;
		// If the model reports itself initialized, only the indexes are returned. Otherwise each
		// new row is bound through the grid and sent to the client with insertRow when updateView
		// is set.
		if(model.isInitialized()) {
			for (Map.Entry<Integer, DynamicObject> entry : returnMap.entrySet()) {
				list[i++] = entry.getKey();
			}
		} else {
			ClientViewProxy client = (ClientViewProxy) view.getService(IClientViewProxy.class);
			for (Map.Entry<Integer, DynamicObject> entry : returnMap.entrySet()) {
				if (updateView) {
					BindingContext bindCtx = new BindingContext(entry.getValue().getDataEntityType(), entry.getValue(), entry.getKey());
					List<Object> rowValues = treeEntry.getRowBindValue(bindCtx);
					client.insertRow(treeentryentity, entry.getKey(), rowValues);
				}
				list[i++] = entry.getKey();
			}	
		}
		return list;
	}

	/**
	 * Appends a new entry object to the end of the grid collection for each member, with pid set
	 * to the primary key of the active row. Returns a map from each new row index to its object.
	 */
	private static Map<Integer, DynamicObject> doInsertTreeEntry(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, int row) {
		DynamicObjectCollection treeEntryRows = (DynamicObjectCollection) model.getDataEntity(true).get(treeentryentity);
		EntryProp entryProp = (EntryProp) model.getProperty(treeentryentity);
		DynamicObjectType dt = entryProp.getDynamicCollectionItemPropertyType();
		DynamicObject activeRow = treeEntryRows.get(row);
		// The active row becomes a group because it now has children.
		activeRow.set("isGroupNode", true);
		Object pkVal = activeRow.getPkValue();
		// Property handles are resolved once from the first member's type, so all members must
		// share that type and contain every non-"showdproperty" field named in propertyList, as
		// well as dpname1..10 and dppaname1..10.
		DynamicObjectType objEntityType = memberColls.get(0).getDynamicObjectType();
		DataEntityPropertyCollection objAllProps = objEntityType.getProperties();
		Map<String, DynamicProperty> objnotShowdpProps = new HashMap<>();
		List<DynamicProperty> treeEntryProperties = new ArrayList<>(10);
		DynamicProperty isgroupnodeProp = dt.getProperty("isgroupnode");
		for (int k = 0; k < propertyList.size(); k++) {
			String propertyName = propertyList.get(k);
			treeEntryProperties.add(dt.getProperty(propertyName));
			if (!"showdproperty".equals(propertyName)) {
				objnotShowdpProps.put(propertyName, (DynamicProperty) objAllProps.get(propertyName));
			}
		}
		Map<String, DynamicProperty> objDPProps = new HashMap<>(16);
		Map<String, DynamicProperty> objDPPAProps = new HashMap<>(16);
		for (int i = 1; i <= 10; i++) {
			String propName = "dpname" + i;
			String dppaname = "dppaname" + i;
			objDPProps.put(propName, (DynamicProperty) objAllProps.get(propName));
			objDPPAProps.put(dppaname, (DynamicProperty) objAllProps.get(dppaname));
		}
		Map<Integer, DynamicObject> returnMap = new HashMap<>();
		// Indexes continue from the current last row; with 5 existing rows, the new members get 5,
		// 6, 7 and so on.
		int curindex = treeEntryRows.size() - 1;
		for (DynamicObject obj : memberColls) {
			DynamicObject newInsertObj = new DynamicObject(dt);
			newInsertObj.beginInit();
			newInsertObj.set("pid", pkVal);
			IDataEntityProperty entryIdProp = dt.getPrimaryKey();
			// A fresh primary key is generated to suit the key type: a string id for a varchar key
			// or a global long id for a long key.
			if (entryIdProp instanceof VarcharProp) {
				newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genStringId(""));
			} else if (entryIdProp instanceof LongProp) {
				newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genGlobalLongId());
			}
			IDataEntityProperty dpSeq = dt.getProperty("seq");
			curindex = curindex + 1;
			dpSeq.setValueFast(newInsertObj, curindex);
			treeEntryRows.add(newInsertObj);
			for (DynamicProperty property : treeEntryProperties) {
				if ("showdproperty".equals(property.getName())) {
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i <= 10; i++) {
						String dpname = (String) objDPProps.get("dpname" + i).getValueFast(obj);
						String dppaname = (String) objDPPAProps.get("dppaname" + i).getValueFast(obj);
						if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
							sb.append(dppaname).append(':').append(dpname).append(';');
						}
					}
					property.setValueFast(newInsertObj, sb.toString());
				} else if ("drcrdirect1".equals(property.getName())) {
					property.setValueFast(newInsertObj, obj.getString("drcrdirect"));
				} else if ("memberid".equals(property.getName())) {
					property.setValueFast(newInsertObj, obj.getString("id"));
				} else {
					property.setValueFast(newInsertObj, objnotShowdpProps.get(property.getName()).getValueFast(obj));
				}
			}
			// Non-leaf members are flagged as groups even though their children are not added by
			// this call.
			if (!obj.getBoolean("isleaf")) {
				isgroupnodeProp.setValueFast(newInsertObj, true);
			}
			newInsertObj.endInit();

			returnMap.put(curindex, newInsertObj);
		}
		return returnMap;
	}

	/**
	 * Trims the caller's permission map to the ids still in memberColls.
	 */
	private static void filterPermission(Map<Long, Integer> permission, DynamicObjectCollection memberColls) {
		Set<Long> ids = new HashSet<>();
		memberColls.forEach(member -> ids.add(member.getLong("id")));
		permission.keySet().retainAll(ids);
	}

	/**
	 * True when the number is in noIntroduceInvType.
	 */
	public static boolean isContainsNumber(String number) {
		return noIntroduceInvType.contains(number);
	}

	/**
	 * Fills enum value rows for members at any depth, using a temporary row 0 with id -1 as a
	 * shared parent. Top-level members are reparented to -1, which changes the caller's objects,
	 * and the temporary row is removed at the end.
	 */
	public static void fillEnumValueEntity(IDataModel model, DynamicObjectCollection members) {
		model.getDataEntity(true);
		model.batchCreateNewEntryRow(treeentryentity, members.size() + 1);
		Map<Long, TreeSet<DynamicObject>> parentChild = new LinkedHashMap<>(16);
		Comparator comparator = TreeEntryEntityUtil.getSeqComparator();
		TreeSet<DynamicObject> roots = new TreeSet<>(comparator);
		// -1 stands for the temporary root, so top-level members can be found the same way as any
		// other children.
		parentChild.put(-1L, roots);
		members.forEach(m -> {
			long parent = m.getLong("parent");
			if (parent == 0) {
				roots.add(m);
				m.set("parent", -1L);
			} else {
				TreeSet<DynamicObject> treeSet = parentChild.get(parent);
				if (treeSet != null) {
					treeSet.add(m);
				} else {
					parentChild.computeIfAbsent(parent, k -> new TreeSet<>(comparator)).add(m);
				}
			}
		});
		DynamicObject root = model.getEntryRowEntity(treeentryentity, 0);
		root.set("id", -1L);

		expandNextEnum(model, root, 0, parentChild);

		DynamicObjectCollection enumvalueEntity = model.getEntryEntity(treeentryentity);
		// After the removal, members fill rows 0 to n-1 in dseq order.
		enumvalueEntity.remove(0);
	}

	/**
	 * Writes the fixed enum fields for each child of parent depth first. The row is incremented
	 * before each write, and the last row written is returned.
	 */
	public static int expandNextEnum(IDataModel model, DynamicObject parent, int row, Map<Long, TreeSet<DynamicObject>> parentChild) {
		if (parentChild.containsKey(parent.getLong("id"))) {
			TreeSet<DynamicObject> childrenMap = parentChild.get(parent.getLong("id"));
			for (DynamicObject child : childrenMap) {
				row++;
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
				rowObj.set("id", child.getLong("id"));
				rowObj.set("pid", parent.getLong("id"));
				rowObj.set("number", child.getString("number"));
				rowObj.set(NAME, child.getString(NAME));
				rowObj.set("parent", child.getString("pnumber"));
				rowObj.set("enumvalue", child.getString("enumvalue"));
				rowObj.set("datatypes", child.getString("datatype"));
				rowObj.set("isgroupnode", !child.getBoolean("isleaf"));
				rowObj.set("dseq", child.getInt("dseq"));
				rowObj.set("entryid", child.getLong("id"));
				row = expandNextEnum(model, child, row, parentChild);
			}
		}
		return row;
	}

	/**
	 * Handles a click on the tree grid by finding which row's checkbox changed since the cached
	 * selection. A parent's check or uncheck cascades to its subtree, a leaf uncheck clears its
	 * ancestors, and row 0 selects all or none.
	 */
	public static void cascaderSelection(IFormView view, String sign, RowClickEvent evt) {
		int clickRow = evt.getRow();
		if (clickRow == -1) {
			// A click outside the rows clears the cached selection.
			cacheSelectRows(new ArrayList<>(), view);
			return;
		}
		DynamicObjectCollection objects = view.getModel().getEntryEntity(sign);
		if (CollectionUtils.isNotEmpty(objects)) {
			TreeEntryGrid treeEntryGrid = view.getControl(sign);
			List<Integer> selRows = getSelectRows(view);
			List<Integer> curSelRows = new ArrayList<>(16);
			int[] selectRows = treeEntryGrid.getSelectRows();
			for (int selectRow : selectRows) {
				curSelRows.add(selectRow);
			}
			boolean flag = false;
			// First check after an empty cache: the clicked row is taken as newly checked.
			if (selRows.isEmpty() && CollectionUtils.isNotEmpty(curSelRows)) {
				flag = true;
			} else if (selRows.size() == curSelRows.size()) {
				return;
			} else {
				if (selRows.size() > curSelRows.size()) {
					// Fewer rows now means an uncheck; selRows is reduced to the rows that
					// disappeared, and the first of them becomes the changed row.
					selRows.removeAll(curSelRows);
					if (!selRows.isEmpty()) {
						clickRow = selRows.get(0);
					}
				} else {
					// More rows now means a check; the first newly selected row becomes the
					// changed row.
					List<Integer> rows = new ArrayList<>(curSelRows);
					rows.removeAll(selRows);
					if (!rows.isEmpty()) {
						clickRow = rows.get(0);
					}
	 				flag = true;
				}
			}
			DynamicObject currentRow = view.getModel().getEntryRowEntity(sign, clickRow);
			if (currentRow == null) {
				return;
			}
			int focusRowIndex = -1;
			//勾选的是根节点，
			if (clickRow == 0) {
				// True when row 0 was in the previous selection, or among the rows just unchecked;
				// in that case everything is cleared, otherwise all rows are selected.
				boolean isNotExit = selRows.contains(clickRow);
				curSelRows.clear();
				if (!isNotExit) {
					for (int i = 0; i < objects.size(); i++) {
						curSelRows.add(i);
					}
					//前面没有勾选上，这里是勾选上效果 ，所以要给焦点
					focusRowIndex = clickRow;
				}
			} else {
				// Parent id to child ids, and id to row index, built from the grid rows for the
				// cascade helpers.
				Map<Long, List<Long>> parentToIdMap = new HashMap<>(16);
				Map<Long, Integer> idToRowMap = new HashMap<>(16);
				for (int i = 0; i < objects.size(); i++) {
					DynamicObject o = objects.get(i);
					parentToIdMap.computeIfAbsent(o.getLong("pid"), k -> new ArrayList<>()).add(o.getLong("id"));
					idToRowMap.put(o.getLong("id"), i);
				}
				//勾选的是叶子节点，向上取消勾选父节点
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(currentRow.getString("tabkey"))) {
					unCheckParentLevelByLeaf(objects, currentRow.getLong("pid"), clickRow, curSelRows, idToRowMap);
				} else {
					//勾选的是父节点，向下递归勾选或取消勾选子节点
					focusRowIndex = checkLeafByParent(currentRow.getLong("id"), clickRow, curSelRows, idToRowMap, parentToIdMap, flag);
				}
			}
			updateSelectRows(view, treeEntryGrid, curSelRows, focusRowIndex);
		}
	}


	/**
	 * 通过父勾选子
	 *
	 * @param cid           当前勾选id
	 * @param clickRow      点击行
	 * @param curSelRows    之前已经勾选的行
	 * @param idToRowMap    所有树形的行对应的id
	 * @param parentToIdMap 所有父对应所有子的id
	 * @param flag          是否是勾选操作
	 */
	private static int checkLeafByParent(long cid, int clickRow, List<Integer> curSelRows, Map<Long, Integer> idToRowMap, Map<Long, List<Long>> parentToIdMap, boolean flag) {
		// The clicked id is expanded through TemplatePermCrossUtil.appendSonCatalog with the
		// parent-to-children map. Then every row whose id ends up in the set is added to or
		// removed from the selection.
		Set<Long> idSet = new HashSet<>(16);
		idSet.add(cid);
		TemplatePermCrossUtil.appendSonCatalog(idSet, parentToIdMap);
		List<Integer> rows = new ArrayList<>(16);
		idToRowMap.forEach((k, v) -> {
			if (idSet.contains(k)) {
				rows.add(v);
			}
		});
		int focusRowIndex = -1;
		if (!flag) {
			// The method reference uses remove(Object), so selected row values are dropped, not
			// list positions.
			rows.forEach(curSelRows::remove);
		} else {
			curSelRows.addAll(rows);
			// Focus moves to the clicked row only when checking.
			focusRowIndex = clickRow;
		}
		return focusRowIndex;
	}

	/**
	 * 向上取消勾选，取消勾选相关父行
	 *
	 * @param objects    所有行数据
	 * @param curPid     当前勾选行的父id
	 * @param clickRow   点击行
	 * @param curSelRows 已经勾选的行
	 * @param idToRowMap id对应的行
	 */
	private static void unCheckParentLevelByLeaf(DynamicObjectCollection objects, long curPid, int clickRow, List<Integer> curSelRows, Map<Long, Integer> idToRowMap) {
		Set<Long> ids = new HashSet<>(16);
		ids.add(curPid);
		// Rows above the clicked row are scanned bottom-up. Because parents come before children
		// in row order, each matching parent adds its own pid, so the chain of ancestors is
		// collected.
		for (int i = clickRow - 1; i >= 0; i--) {
			DynamicObject object = objects.get(i);
			if (org.apache.commons.lang3.StringUtils.isEmpty(object.getString("tabkey"))) {
				long id = object.getLong("id");
				if (ids.contains(id)) {
					ids.add(id);
					ids.add(object.getLong("pid"));
				}
			}
		}
		// Ids with no row, such as a root pid of 0, give null, and remove(null) leaves the list
		// unchanged.
		ids.forEach(id -> curSelRows.remove(idToRowMap.get(id)));
	}

	/**
	 * 根据是否勾选更新已选行以及焦点行
	 *
	 * @param view       模型视图
	 * @param treeEntry  树列表
	 * @param curSelRows 已勾选所有行
	 * @param focusRow   焦点行
	 */
	private static void updateSelectRows(IFormView view, TreeEntryGrid treeEntry, List<Integer> curSelRows, int focusRow) {
		cacheSelectRows(curSelRows, view);
		// The list is sorted before the array is made, so the rows passed to the grid are
		// ascending; focusRow -1 sets no focus.
		Collections.sort(curSelRows);
		int[] selects = Ints.toArray(curSelRows);
		if (CollectionUtils.isNotEmpty(curSelRows)) {
			Arrays.sort(selects);
		}
		treeEntry.selectRows(selects, focusRow);
	}

	/**
	 * 获取当前勾选所有行
	 *
	 * @param view 模型视图
	 * @return 勾选行
	 */
	private static List<Integer> getSelectRows(IFormView view) {
		// Selections are stored as serialized bytes under "select_rows".
		if (view.getPageCache().get("select_rows") != null) {
			return (List<Integer>) ObjectSerialUtil.deSerializedBytes(view.getPageCache().get("select_rows"));
		}
		return new ArrayList<>(16);
	}

	/**
	 * 缓存已选行，勾选会触发点击事件
	 *
	 * @param rows 已选行
	 * @param view 模型视图
	 */
	private static void cacheSelectRows(List<Integer> rows, IFormView view) {
		// An empty selection removes the key, so a later getSelectRows returns a new empty list.
		if (CollectionUtils.isNotEmpty(rows)) {
			view.getPageCache().put("select_rows", ObjectSerialUtil.toByteSerialized(rows));
		} else {
			view.getPageCache().remove("select_rows");
		}
	}

	/**
	 * Builds the whole tree directly in the data entity collection: the first member whose "level"
	 * equals rootLevel goes at index 0, and the others follow in depth-first order using
	 * "parentid" links. Throws when no member matches.
	 */
	public static void createCompleteTreeEntryForMerge(IFormView view, DynamicObjectCollection members, List<String> propertyList, String rootLevel) {

		DynamicObject root = null;
		for (DynamicObject obj : members) {
			if (rootLevel.equals(obj.getString("level"))) {
				root = obj;
				break;
			}
		}
		if (root == null) {
			throw new KDBizException("build treeEntry root is null");
		}
		MainEntityType mainType = view.getModel().getDataEntityType();
		EntryType entityType = (EntryType) mainType.getAllEntities().get(treeentryentity);

		DynamicObject rootRow = new DynamicObject(entityType);
		for (String property : propertyList) {
			rootRow.set(property, root.get(property));
		}
		long rootRowId = root.getLong("id");
		rootRow.set("id", rootRowId);
		rootRow.set("pid", Integer.valueOf(0));

		// The root is removed from the caller's collection so it is not placed again as a child.
		members.remove(root);

		DynamicObjectCollection treeEntryRows = (DynamicObjectCollection) view.getModel().getDataEntity(true).get(treeentryentity);

		// The root row is added straight to the collection rather than through model row creation.
		treeEntryRows.add(0, rootRow);

		Map<Long, List<DynamicObject>> parentNodeMap = new LinkedHashMap<>(16);
		for (DynamicObject member : members) {
			// Children keep their order from members within each parent's list.
			long pId = member.getLong("parentid");
			List<DynamicObject> childrenNodeList = parentNodeMap.getOrDefault(pId, new ArrayList<>(10));
			childrenNodeList.add(member);
			parentNodeMap.put(pId, childrenNodeList);
		}
		AtomicInteger curIndex = new AtomicInteger(0);
		// The counter starts at 0, so the first child gets seq 1, right after the root.
		buildTreeEntryChildren(rootRowId, curIndex, entityType, parentNodeMap, propertyList, treeEntryRows);

	}

	/**
	 * Builds the source or target tree of an org version comparison. Any treeKey other than
	 * treeentryentity reads the "_target" variants of id, parentid, level, directcount and
	 * allcount. Throws when no member has the root level.
	 */
	public static void createCompleteTreeEntryForOrgVersionView(IFormView view, DynamicObjectCollection members, List<String> propertyList,
			String rootLevel, String treeKey) {
		DynamicObject root = null;
		boolean isTarget = !treeKey.equals(treeentryentity);
		for (DynamicObject obj : members) {
			String level = isTarget ? obj.getString("level_target") : obj.getString("level");
			if (rootLevel.equals(level)) {
				root = obj;
				break;
			}
		}
		if (root == null) {
			throw new KDBizException("build treeEntry root is null");
		}
		MainEntityType mainType = view.getModel().getDataEntityType();
		EntryType entityType = (EntryType) mainType.getAllEntities().get(treeKey);

		DynamicObject rootRow = new DynamicObject(entityType);
		for (String property : propertyList) {
			rootRow.set(property, root.get(property));
		}

		long rootRowId = root.getLong("id" + (isTarget ? "_target" : ""));
		rootRow.set("id", rootRowId);
		rootRow.set("pid", Integer.valueOf(0));
		view.getModel().beginInit();
		view.getModel().createNewEntryRow(treeKey, 0, rootRow);
		// The root row is set to level 1 and takes its counts from the root member.
		view.getModel().setValue(isTarget ? "level_target" : "level", Integer.valueOf(1), 0);
		view.getModel().setValue(isTarget ? "directcount_target" : "directcount", root.getInt("directcount" + (isTarget ? "_target" : "")), 0);
		view.getModel().setValue(isTarget ? "allcount_target" : "allcount", root.getInt("allcount" + (isTarget ? "_target" : "")), 0);
		view.getModel().endInit();

		members.remove(root);

		DynamicObjectCollection treeEntryRows = (DynamicObjectCollection) view.getModel().getDataEntity(true).get(treeKey);
		Map<Long, List<DynamicObject>> parentNodeMap = new LinkedHashMap<>(16);
		for (DynamicObject member : members) {
			long pId = isTarget ? member.getLong("parentid_target") : member.getLong("parentid");
			List<DynamicObject> childrenNodeList = parentNodeMap.getOrDefault(pId, new ArrayList<>(10));
			childrenNodeList.add(member);
			parentNodeMap.put(pId, childrenNodeList);
		}
		AtomicInteger curIndex = new AtomicInteger(0);
		// Children start at level 2, since the callee increments the level before writing.
		buildTreeEntryChildrenForOrgVersion(rootRowId, curIndex, 1, entityType, parentNodeMap, propertyList, treeEntryRows, treeKey);
	}

	/**
	 * Writes the children of parentId depth first, with each row's primary key set to the member
	 * id and its level set to one more than its parent's.
	 */
	private static void buildTreeEntryChildrenForOrgVersion(Long parentId, AtomicInteger curIndex, int level, EntryType entityType,
			Map<Long, List<DynamicObject>> parentNodeMap, List<String> propertyList, DynamicObjectCollection treeEntryRows, String treeKey) {
		List<DynamicObject> childList = parentNodeMap.get(parentId);
		boolean isTargetTree = !treeKey.equals(treeentryentity);
		if (childList == null || childList.size() <= 0) {
			return;
		}
		level++;
		for (DynamicObject obj : childList) {
			DynamicObject newInsertObj = new DynamicObject(entityType);
			long treeNodeId = isTargetTree ? obj.getLong("id_target") : obj.getLong("id");
			long treeNodeParentId = isTargetTree ? obj.getLong("parentid_target") : obj.getLong("parentid");
			newInsertObj.beginInit();
			newInsertObj.set("pid", parentId);
			// Unlike buildTreeEntryChildren, the row key is the member's own id, so "pid" links
			// refer to row keys.
			newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, treeNodeId);
			IDataEntityProperty dpSeq = entityType.getProperty("seq");
			int seq = curIndex.incrementAndGet();
			dpSeq.setValueFast(newInsertObj, seq);
			for (String property : propertyList) {
				newInsertObj.set(property, obj.get(property));
			}
			newInsertObj.set(isTargetTree ? "level_target" : "level", level);
			// seq grows by one per row from 1, so inserting at seq places each row at its
			// depth-first position after the root.
			treeEntryRows.add(seq, newInsertObj);
			newInsertObj.endInit();
			
			// It descends only when this member's own parent id is positive.
			if (treeNodeParentId > 0) {
				buildTreeEntryChildrenForOrgVersion(treeNodeId, curIndex, level, entityType, parentNodeMap, propertyList, treeEntryRows, treeKey);
			}
		}
	}

	/**
	 * Writes the children of parentId depth first into the collection. Each row gets a generated
	 * primary key, while "pid" holds the parent member's id.
	 */
	private static void buildTreeEntryChildren(Long parentId, AtomicInteger curIndex, EntryType entityType, Map<Long, List<DynamicObject>> parentNodeMap,
			List<String> propertyList, DynamicObjectCollection treeEntryRows) {
		List<DynamicObject> childList = parentNodeMap.get(parentId);
		if (childList != null && childList.size() > 0) {
			for (DynamicObject obj : childList) {
				DynamicObject newInsertObj = new DynamicObject(entityType);
				newInsertObj.set("pid", parentId);
				IDataEntityProperty entryIdProp = entityType.getPrimaryKey();

				if (entryIdProp instanceof VarcharProp) {
					newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genStringId(""));
				} else if (entryIdProp instanceof LongProp) {
					newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genGlobalLongId());
				}
				IDataEntityProperty dpSeq = entityType.getProperty("seq");
				int seq = curIndex.incrementAndGet();
				dpSeq.setValueFast(newInsertObj, seq);

				for (String property : propertyList) {
					newInsertObj.set(property, obj.get(property));
				}
				// Inserting at seq puts each row at its depth-first index, since seq has been
				// incremented once for each row added after the root.
				treeEntryRows.add(seq, newInsertObj);
				// Only non-leaf members are searched for children; a leaf's children, if any, are
				// never placed.
				if (!obj.getBoolean("isleaf")) {
					buildTreeEntryChildren(obj.getLong("id"), curIndex, entityType, parentNodeMap, propertyList, treeEntryRows);
				}
			}
		}
	}
	
	/**
	 * Creates one row per tree node and writes them in the order given by dimTree.dfsWithIdx,
	 * starting from index 0.
	 */
	public static void fillTreeEntryEntity(IDataModel model, List<String> propertyList, List<String> dyProPertyList, DimensionTree<String, DimensionNode> dimTree) {
		model.beginInit();
		model.batchCreateNewEntryRow(treeentryentity, dimTree.count());
		model.endInit();
		// Properties are read from row 0 and reused for every row, since all rows share the entry
		// type.
		DataEntityPropertyCollection props = model.getEntryRowEntity(treeentryentity, 0).getDynamicObjectType().getProperties();
		dimTree.dfsWithIdx((t, idx) -> {
				DimensionNode data = t.getData();
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, idx);
				setValueOfEntry(props, propertyList, dyProPertyList, data, rowObj);
			}, 0);
	}

	/**
	 * Writes one tree node into a row: id, parent id, and a group flag for non-leaf nodes. Then
	 * each entry field in propertyList is set from the node's field named at the same index in
	 * dyProPertyList.
	 */
	public static void setValueOfEntry(DataEntityPropertyCollection props, List<String> propertyList, List<String> dyProPertyList, DimensionNode data, DynamicObject rowObj) {
		DynamicObject dyn = data.getDyn();
		rowObj.set("id", dyn.getLong("id"));
		rowObj.set("pid", dyn.getLong("parent"));
		rowObj.set("isgroupnode", !data.isLeaf());
		for (int k = 0; k < propertyList.size(); k++) {
			String property = propertyList.get(k);
			if ("storagetype".equals(property)) {
				// The stored storage type index is turned into its display name, as in the other
				// fill paths.
				rowObj.set(props.get(property), StorageTypeEnum.getStorageTypeEnumByIndex(dyn.getString(dyProPertyList.get(k))).getName());
			} else if ("dimension".equals(property) && props.get(property) instanceof BasedataProp) {
				final int idx = k;
				DynamicObject dimension = ThreadCache.get("dimesnion-dy", () -> {
					MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_dimension");
					DynamicObject dynaObj = new DynamicObject(entityType, null);
					dynaObj.set("id", dyn.get(dyProPertyList.get(idx)));
					return dynaObj;
				});
				rowObj.set(props.get(property), dimension);
			} else {
				rowObj.set(props.get(property), dyn.get(dyProPertyList.get(k)));
			}
		}
	}
}
