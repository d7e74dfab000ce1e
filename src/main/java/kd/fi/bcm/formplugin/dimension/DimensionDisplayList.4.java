package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener,
		TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

	/** 当前渲染的 list 是哪一个维度 */
	protected static String dimensionCacheKey = "select";
	protected static String memberformCacheKey = "memberformCache";

	private void memberCutAndPaste(String key) {		
		List<Long> selectMembers = getSelectMembers();
		// 未选择行或选择了多行，不做处理
		if (checkSelectMember(selectMembers)) {
			return;
		}
		// 组织维度如果没有选择成员，return
		if (checkOrgSelect(selectMembers)) {
			return;
		}
		String dimId = getPageCache().get(dimensionCacheKey);
		String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
		Long selectMemberId = selectMembers.get(0);
		String entityName = getPageCache().get(memberformCacheKey);
		String modelId = getPageCache().get("KEY_MODEL_ID");
		if ("baritemcut".equals(key)) {
			// 获取当前选中的树节点ID
			TreeView treeView = getControl("cslschemetree");
			Long schemeId = LongUtil.toLong(treeView.getTreeState().getFocusNodeId());

			DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId), "", entityName,
					"", modelId,schemeId);
			String message=action.checkCutOperation(selectMemberId, schemeId);
			if(!StringUtils.isEmpty(message)) {
				getView().showTipNotification(message);
				return;
			}
			List<Long> memberIds = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId)
					.getAllChildren().stream().map(m -> m.getId()).collect(Collectors.toList());
			// The cut member goes first, followed by all its descendants, so the cached list
			// always covers the whole moved subtree.
			memberIds.add(0, selectMemberId);
			// 判断要剪切的维度节点的父级是否已共享至其他节点下
			IDNumberTreeNode parent = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId);
			// Cutting is refused if any shared member under this model was copied from the
			// selected member's parent.
			if (QueryServiceHelper.exists(entityName,
					new QFilter[] { new QFilter("model", "=", LongUtil.toLong(modelId)),
							new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index),
							new QFilter("copyfrom", "=", parent.getParent().getId()) })) {
				getView().showTipNotification(ResManager.loadKDString("该维度成员父级已共享至其他成员下，不支持剪切。",
						"DimensionDisplayList_192", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			List<String> numbers = memberIds.stream()
					.map(id -> MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, id).getNumber())
					.collect(Collectors.toList());
			if (DimensionUtil.checkHasDataB4DelMemb(MemberReader.findModelNumberById(modelId), numbers, dimNum)) {
				getView().showTipNotification(
						ResManager.loadKDString("该维度成员或其下级成员已存在多维数据，剪切失败。", "DimensionDisplayList_49",
								"fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Cutting only records ids in the page cache. Nothing moves until a later paste reads
			// "allcutmember".
			getPageCache().put("cutmember", String.valueOf(selectMemberId));
			// 需要剪切的成员id和其下级成员
			String str = memberIds.toString();
			// The list prints as "[11, 12, 13]"; stripping the brackets and spaces caches
			// "11,12,13", which the paste step splits on commas.
			getPageCache().put("allcutmember", str.substring(1, str.length() - 1).replace(" ", ""));
			// The operation log is written asynchronously so it does not hold up the page.
			BatchProcessHelper.handleAsync(()-> {
				// 剪切后增加日志记录
				SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, selectMemberId, getUserId(),
						DimMemberOperateTypeEnum.CUT);
			});
		} else if ("baritempaste".equals(key)) {
			IDNumberTreeNode pasteNode = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName,selectMemberId);
			DimemberBaseAction action = new DimemberBaseAction("", "", entityName, "", modelId);

			String message = action.checkAddEnable(pasteNode.getNumber(), modelId, dimNum, entityName,
					"baritemaddsub", "", true);

			if (!StringUtils.isEmpty(message)) {
				getView().showTipNotification(message);
				return;
			}
			String allMembers = getPageCache().get("allcutmember");
			// Paste requires an earlier cut in this page; otherwise the cached list is empty.
			if (StringUtils.isEmpty(allMembers)) {
				getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}

			message = action.checkPasteOperation(selectMemberId, allMembers.split(","));
			if (!StringUtils.isEmpty(message)) {
				getView().showTipNotification(message);
				return;
			}
			// A target that already has children can take the paste. Only a detail (leaf) target
			// that holds data is refused.
			if (pasteNode.isLeaf()&&DimensionUtil.checkHasDataB4DelMemb(MemberReader.findModelNumberById(modelId),
					 Lists.newArrayList(pasteNode.getNumber()), dimNum)) {
				getView().showTipNotification(ResManager.loadKDString("被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。",
						"DimensionDisplayList_51", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// 粘贴目标成员id
			getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));
			getView().showConfirm(
					ResManager.loadKDString("是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？",
							"DimensionDisplayList_53", "fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("paste_comfirm", this));
		}
	}

	private void pasteUpdate(String entityName, Long modelId, DynamicObject cutTree, DynamicObject pasteTree) {
		// 这里做的事情是将被剪切的成员移动到选中成员的下级上。
		long cutParentId = cutTree.getLong("parent.id");
		String cutParentNum = cutTree.getString("parent.number");
		String[] members = getPageCache().get("allcutmember").split(",");
		Long[] pks = LongUtil.toLongList(Arrays.asList(members)).toArray(new Long[members.length]);
		// 将cutmember 放到粘贴成员下
		int oldLevel = cutTree.getInt("level");
		int pasteLevel = pasteTree.getInt("level") + 1;
		cutTree.set("parent", pasteTree);
		cutTree.set("level", pasteTree.getInt("level") + 1);
		// The long number chains ancestor numbers with '!', so the cut member's becomes the
		// target's long number plus "!" plus its own number.
		cutTree.set("longnumber", pasteTree.getString("longnumber") + '!' + cutTree.getString("number"));
		// One more than the largest sequence under the target, so the moved member sorts last
		// among its new siblings.
		cutTree.set("dseq", MemberServiceHelper.getMaxSeqByParent(entityName, modelId, pasteTree.getLong("id")) + 1);

		// 加载所有被移动的成员的信息，修改他们的层级和长编码。
		DynamicObject[] allMembers = BusinessDataServiceHelper.load(pks, cutTree.getDynamicObjectType());
		for (int i = 0; i < allMembers.length; i++) {
			// Swap in the cut member already edited above; the freshly loaded copy still holds its
			// old parent, level and long number.
			if (allMembers[i].getLong("id") == cutTree.getLong("id")) {
				allMembers[i] = cutTree;
			} else {
				// Descendants keep their depth relative to the cut member. For example, with the
				// paste target at level 5 (pasteLevel 6) and the cut member at level 3, a child at
				// level 4 becomes 6 + 4 - 3 = 7.
				allMembers[i].set("level", pasteLevel + allMembers[i].getInt("level") - oldLevel);
				assemSysField(allMembers[i]);
				setLongNumber(allMembers[i], cutTree);
			}
		}
		// The paste target now has children, so it is marked as non-detail.
		pasteTree.set("isleaf", 0);
		List<DynamicObject> saveMembers = new ArrayList<>(16);
		saveMembers.addAll(Arrays.asList(allMembers));
		saveMembers.add(pasteTree);
		String modelNum = MemberReader.findModelNumberById(modelId);
		String dimNum = getPageCache().get("dimensionNum");
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("parent.id", "=", Long.valueOf(cutParentId)));
		// The cut member is excluded because the database still lists it under the old parent
		// until the save below runs.
		filter.and(new QFilter("id", "!=", Long.valueOf(cutTree.getLong("id"))));
		// 如果之前的父成员没有下级了，那么要将其修改为明细成员
		if (!QueryServiceHelper.exists(entityName, filter.toArray())) {
			DynamicObject parent = BusinessDataServiceHelper.loadSingle(cutParentId, entityName);
			parent.set("isleaf", 1);
			saveMembers.add(parent);
		}
		// The member save and the steps after it share one transaction. Any failure marks it for
		// rollback and is rethrown.
		try (TXHandle tx = TX.required("bcm_memberPaste")) {
			try {
				SaveServiceHelper.save(saveMembers.toArray(new DynamicObject[0]));
				// Only the organisation tree is synced to the multidimensional store. The derived
				// member under the old parent number is dropped and one under the new parent
				// number is created.
				if ("bcm_entitymembertree".equals(entityName)) {
					// 如果是组织表，还要同步多维库，即删除老实体成员，创建新实体成员
					OlapServiceHelper.dropDimensionMember(modelNum, dimNum,
							OlapPresetHelper.getDeriveNum(cutTree, cutParentNum));
					OlapServiceHelper.createMember(modelNum, dimNum,
							OlapPresetHelper.getDeriveNum(cutTree, pasteTree.getString("number")));
				}
				// 构建关系
				DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, true,
						Lists.newArrayList(pasteTree.getLong("id"), cutParentId));
				AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Returns true, after showing a tip, only for the organisation tree with no row selected.
	 */
	private boolean checkOrgSelect(List<Long> selectMembers) {
		DynamicObject dim = getDimension();
		if (dim != null) {
			String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
			if ("bcm_entitymembertree".equals(entityName)) {
				// 业务组织需要选中成员
				if (selectMembers.size() == 0) {
					getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30",
							"fi-bcm-formplugin", new Object[0]));
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true when the caller must stop. An empty selection on the organisation tree passes
	 * here and is handled by checkOrgSelect.
	 */
	private boolean checkSelectMember(List<Long> selectMembers) {
		if (selectMembers.size() == 0) {
			DynamicObject dim = getDimension();
			if (dim != null) {
				String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
				if ("bcm_entitymembertree".equals(entityName)) {
					return false;
				}
				getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30",
						"fi-bcm-formplugin", new Object[0]));
				return true;
			}
		} else if (selectMembers.size() > 1) {
			// 选择多个行时不支持该操作
			getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54",
					"fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	private void enumEvent() {
			long modelId = getModelId();
			String dimID = getPageCache().get(dimensionCacheKey);
			QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimID));
			DynamicObject dimDoc = QueryServiceHelper.queryOne("bcm_dimension",
					"name,number,issysdimension",
					filter.toArray());
			boolean isSysDimension = dimDoc.getBoolean("issysdimension");
			String dimName = dimDoc.getString("name");
			String dimNum = dimDoc.getString("number");
			// System dimensions are refused unless they are account, scenario or change type.
			// Non-system dimensions are always allowed.
			if (!DimTypesEnum.ACCOUNT.getNumber().equals(dimNum)
					&& !DimTypesEnum.SCENARIO.getNumber().equals(dimNum)
							&& !DimTypesEnum.CHANGETYPE.getNumber().equals(dimNum)
							&& isSysDimension) {
				// 只有"科目"、"情景"和"变动类型"、自定义维度和"拓展维"可以使用
				getView().showTipNotification(
						ResManager.loadKDString("只有“科目”、“情景”、“变动类型”、“自定义维度”和“拓展维”可以使用枚举。",
								"DimensionDisplayList_56", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_enumedit");
			showParameter.setCustomParam("dimensionName", dimName);
			showParameter.setCustomParam("dimensionID", dimID);
			showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(String.format(ResManager.loadKDString("枚举-%s", "DimensionDisplayList_55",
					"fi-bcm-formplugin", new Object[0]), dimName));
			getView().showForm(showParameter);
		
	}

}
