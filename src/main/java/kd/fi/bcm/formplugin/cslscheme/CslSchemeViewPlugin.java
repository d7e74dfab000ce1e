/*
 * Previews the members of one consolidation scheme of a dimension in a tree grid that loads
 * children when clicked. On creation, initTreeByCslschemeId reads the model, dimension and scheme
 * ids from show parameters. For the organization member model it loads levels 2 and 3 that have no
 * business expiry date. Otherwise it gathers the scheme's member nodes plus level-1 members and
 * builds a hierarchy from them. Organization-only columns are shown only when the dimension number
 * is Entity. A cell click runs addChildRows, which inserts the clicked member's children under its
 * row unless they are already there.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

/**
 * 
 * Description 维度设置视图预览
 */
public class CslSchemeViewPlugin extends AbstractBaseListPlugin {
	/**
	 * Key of the tree grid used by loading, expanding and column visibility.
	 */
	private static final String treeentryentity = "treeentryentity";
	/**
	 * Aliases such as memberid, creator and bizchangetype produce the column names listed in
	 * propertyOrg.
	 */
	private static final String selectorOrg = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,"
			+ "creator.name as creator,createtime,modifier.name as modifier,modifyTime,isleaf,level,"
			+ "currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg, "
			+ "bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";
	private static final String selectorCom = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,"
			+ "creator.name as creator,createtime,modifier.name as modifier,modifyTime,isleaf,level";

	/**
	 * Columns filled for organization members, which include currency, control org and business
	 * change fields.
	 */
	private static final List<String> propertyOrg = Arrays.asList("number", "name", "aggoprt", "storagetype",
			"currency", "ctrlorg", "isinnerorg", "bizchangetype", "bizeffdate", "memberid", "creator", "createtime",
			"modifier", "modifytime");
	/**
	 * Columns filled for members of other dimensions.
	 */
	private static final List<String> propertyCom = Arrays.asList("number", "name", "aggoprt", "storagetype", "creator",
			"createtime", "modifier", "modifytime");
	private static final String CSLSCHEMEID = "cslschemeId";
	/**
	 * Organization-only columns; afterCreateNewData shows or hides them.
	 */
	private static final List<String> hideCollumn = Arrays.asList("currency", "ctrlorg", "isinnerorg", "bizchangetype",
			"bizeffdate");

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeEntryGrid treeEntry = this.getControl(treeentryentity);
		// Children are not loaded up front; each cell click fetches the clicked member's children.
		treeEntry.addCellClickListener(evt -> addChildRows(evt));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		initTreeByCslschemeId();
		this.getView().setVisible(false, "flexpanelap3");
		// 控制公司维度与组织维度的视图
		long dimId = (Long) this.getView().getFormShowParameter().getCustomParam("dimensionId");
		// This test uses the dimension number, while the tree loader decides by the dimension's
		// member model.
		boolean isOpen = SysDimensionEnum.Entity.getNumber().equals(MemberReader.getDimensionNumById(dimId));
		hideCollumn.forEach(ele -> {
			((TreeEntryGrid) this.getControl(treeentryentity)).setColumnProperty(ele, "visible", isOpen);
		});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

	}

	/**
	 * Builds the initial grid and caches the scheme id only when something was loaded; each early
	 * return leaves the grid empty and the cache unset.
	 */
	private void initTreeByCslschemeId() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// KEY_MODEL_ID, dimensionId and cslschemeId are all read as Long show parameters.
		long modelId = (Long) formShowParameter.getCustomParam("KEY_MODEL_ID");
		long dimId = (Long) formShowParameter.getCustomParam("dimensionId");
		String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
		// The organization branch is chosen when the dimension's member model equals the Entity
		// tree model.
		boolean isOrgDim = SysDimensionEnum.Entity.getMemberTreemodel().equals(entityName);
		Long cslschemeId = (Long) this.getView().getFormShowParameter().getCustomParam(CSLSCHEMEID);
		DynamicObjectCollection members;
		if (isOrgDim) {
			QFBuilder qf = new QFBuilder("cslscheme", "=", cslschemeId);
			// Only levels 2 and 3 are loaded here; deeper members arrive through addChildRows.
			qf.add("level", "in", Arrays.asList(2, 3));
			// Members with a business expiry date are excluded.
			qf.add(QFilter.isNull("bizchangerds.bizexpdate"));
			members = QueryServiceHelper.query(entityName, selectorOrg, qf.toArray(), "level, dseq");
			if (members.isEmpty()) {
				return;
			}
			// Ordering by level, then dseq, puts a lowest-level member first, and its parent
			// becomes the root parent for the fill.
			Long parentId = members.get(0).getLong("parent");
			TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), members, propertyOrg, true, parentId,
					modelId);
		} else {
			// 获取视图下的全部成员节点，加上所有顶级成员
			Map<Long, Set<Long>> id2Nodes = DimensionUtils.getAllMemberNodes(modelId, cslschemeId, 0L, entityName,
					true);
			// No nodes means the scheme has no members to preview.
			if (id2Nodes.size() == 0) {
				return;
			}
			Set<Long> ids = id2Nodes.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
			QFilter qf = new QFilter("model", "=", modelId);
			qf.and("dimension", "=", dimId);
			// A member is kept when it belongs to the scheme's node sets or sits at level 1.
			qf.and(new QFilter("id", "in", ids).or("level", "=", 1));
			String selectMemberFields = DimensionUtils.getSelectMemberFields(entityName);
			members = QueryServiceHelper.query(entityName, selectMemberFields, qf.toArray(), "level, dseq");
			// A single returned row, such as one level-1 member alone, leaves nothing to show
			// beneath it.
			if (members.size() == 1) {
				return;
			}
			DimensionTree<String, DimensionNode> dimTree = TreeEntryNewUtil.buildDimTree(members, id2Nodes);
			TreeEntryNewUtil.newTreeEntryOfHie(this.getModel(), members, propertyCom, dimTree);
			// The first grid row is dropped after filling, so the preview starts below it.
			this.getModel().getEntryEntity(treeentryentity).remove(0);
		}

		TreeEntryGrid treeEntry = this.getControl(treeentryentity);
		// All rows start collapsed; only the organization view expands its first row.
		treeEntry.setCollapse(true);
		if (isOrgDim) {
			treeEntry.expandOne(0);
		}
		this.getView().updateView(treeentryentity);
		this.getPageCache().put(CSLSCHEMEID, cslschemeId.toString());

	}

	/**
	 * Replaces each member's change-type number with a display name. Kept types fail
	 * isContainsNumber and are either default or have a change value other than "0". BD000 maps to
	 * the localized "disabled" label, and any other number becomes null.
	 */
	private void assignBizChangeTypeValue(DynamicObjectCollection members) {
		Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper
				.getInvChangetypeModel((Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		List<ChangeTypeModel> dcs = invChangetypeModel.values().stream()
				.filter(x -> !TreeEntryEntityUtil.isContainsNumber(x.number())
						&& (x.GetIsdefault() || !"0".equals(x.change())))
				.collect(Collectors.toList());
		// Duplicate numbers among the kept types would make toMap throw.
		Map<String, String> result = dcs.stream().collect(Collectors.toMap(x -> x.number(), y-> y.name()));
		result.put("BD000", ResManager.loadKDString("禁用", "OpItemEnum_26", "fi-bcm-formplugin"));
		for (DynamicObject x : members) {
			x.set("bizchangetype", result.get(x.getString("bizchangetype")));
		}
	}

	/**
	 * Uses the clicked row's memberid as the parent id for the child query.
	 */
	private void addChildRows(TreeNodeEvent evt) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		long dimId = (Long) formShowParameter.getCustomParam("dimensionId");
		String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
		boolean isOrgDim = SysDimensionEnum.Entity.getMemberTreemodel().equals(entityName);
		DynamicObject obj = this.getModel().getEntryRowEntity(treeentryentity, evt.getRowKey());
		long pid = obj.getLong("memberid");
		// 下一行已是当前节点的子节点时不再加载
		DynamicObject next = this.getModel().getEntryRowEntity(treeentryentity, evt.getRowKey() + 1);
		// The next row counts as an already-loaded child when its pid equals this row's id and its
		// number is not blank.
		if (next != null && next.getLong("pid") == obj.getLong("id")
				&& StringUtils.isNotEmpty(next.getString("number").trim())) {
			return;
		}
		// Children are ordered by dseq.
		QFBuilder qf = new QFBuilder("parent.id", "=", pid);
		if (isOrgDim) {
			qf.add(QFilter.isNull("bizchangerds.bizexpdate"));
		}
		// Org children exclude members with a business expiry date, matching the initial org load.
		DynamicObjectCollection members = QueryServiceHelper.query(entityName,
				isOrgDim ? selectorOrg : selectorCom, qf.toArray(), "dseq");
		// Only organization members carry change-type values to translate.
		if (isOrgDim) {
			assignBizChangeTypeValue(members);
		}
		// New rows are inserted after the clicked row with pid as their parent.
		TreeEntryEntityUtil.insertTreeEntryRows(this.getView(), members, (isOrgDim ? propertyOrg : propertyCom),
				evt.getRowKey(), pid, false, true);
		this.getView().updateView(treeentryentity);

	}

}
