/*
 * Builds a mapping form where the members of the dimension focused in the left tree are listed in
 * a source tree grid and copied into a target entry that has extra data type, range, dimension and
 * source columns. Clicking a tree node stores its id in the page cache under "currentDim", shows
 * or hides the data type column, then rebuilds the scheme combo, the intercompany combo and bill
 * list, and the source rows. For the intercompany dimension the source grid is hidden, and members
 * are picked from a bill list filtered by the chosen intercompany member and added with the right
 * button. On close, the target rows are cached in the parent view's page cache under the
 * "module_index" form parameter.
 */
package kd.fi.bcm.formplugin.twotiererp;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.batch.BatchInsertService;

/**
 * Listens to data binding of the target entry so that rows filled from a source get their range
 * locked.
 */
public class TwoTierERPDimMemberPlugin extends TwoTierERPNormalPlugin implements EntryGridBindDataListener {
	public static final String IC_COMBO_FIELD = "combofield1";
	public static final String ENTITY_VIEWER_FIELD = "combofield";
	public static final String BILLLIST_AP = "billlistap";
	/**
	 * Member numbers offered in the intercompany combo, in display order; each is looked up by
	 * number in the model's intercompany dimension.
	 */
	public static final List<String> ICComboFields = Arrays.asList("InternalCompany", "ICNone", "ICTotal", "ICEntity", "ICOEntity");

	@Override
	public void initialize() {
		super.initialize();
		// Registering here makes entryGridBindData run whenever the target grid binds rows.
		EntryGrid targetGrid=this.getControl("tarentryentity");
		targetGrid.addDataBindListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// initLeftTree runs before the view setup calls because it stores the first dimension
		// under "currentDim", which initEntityView reads for its scheme query.
		buildEntryEntity();
		initLeftTree();
		initEntityView();
		initICComboEdit();
		initSrcEntryData();
		// The data type column starts hidden; treeNodeClick shows it again only for dimensions
		// whose member entity has a datatype property.
		getView().setVisible(false, new String[]{SRC_PREFIX + "datatype"});
		initTarEntryData();
	}

	@Override
	public void beforeClosed( BeforeClosedEvent e) {
		// The target entry is written into the parent view's cache, so the opener can read it
		// after this form closes.
		IPageCache parentCache = this.getView().getParentView().getPageCache();
		String index = this.getFormCustomParam("module_index").toString();
		ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(index);
		cacheTarEntry(byIndex, parentCache,index);
	}

	@Override
	protected void addDefaultProperty(List<String> properties) {
		properties.addAll(getSpecialProp());
	}

	@Override
	protected void addDefaultValue(DynamicObject dynamicObject, List<Object> mcRowData, boolean showDataType) {
		// Appends the four default values in the same order as getSpecialProp: data type (blank
		// when not shown), range index of ONLY, number of the focused dimension, and an empty
		// source.
		mcRowData.add(!showDataType ? "" : dynamicObject.getString(SRC_PREFIX + "datatype"));
		mcRowData.add(String.valueOf(RangeEnum.ONLY.getIndex()));
		String focusNodeId = this.getFocusNodeId();
		String dimNum= MemberReader.getDimensionNumById(Long.parseLong(focusNodeId));
		mcRowData.add(dimNum);
		mcRowData.add("");
	}

	@Override
	protected boolean showDataType() {

		// The result is cached for the current thread under a fixed key, so later calls in the
		// same thread reuse the first computed value.
		return (Boolean) ThreadCache.get("showDataType",()->{
			String focusNodeId = this.getFocusNodeId();
			String dimNum= MemberReader.getDimensionNumById(Long.parseLong(focusNodeId));
			return showDataType(dimNum);
		});
	}

	/**
	 * Shows the intercompany combo and bill list only when the focused dimension is the model's
	 * intercompany dimension. Each combo item is labelled "name(number)" and holds the member id;
	 * a member with number ICTotal and name Total shows as "Total(ICTotal)" and becomes the
	 * default value.
	 */
	private void initICComboEdit() {
		long modelId = getModelId();
		String modelNum = MemberReader.findModelNumberById(modelId);
		Long entityId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.INTERCOMPANY.getNumber());
		if (entityId.toString().equals(getFocusNodeId())) {
			getView().setVisible(Boolean.TRUE, new String[]{IC_COMBO_FIELD, BILLLIST_AP});
			List<ComboItem> comboEditList = new ArrayList<>(10);
			ComboEdit comboEdit=this.getControl(IC_COMBO_FIELD);
			String defaultValue = "";
			for(String mem: ICComboFields) {
				IDNumberTreeNode node=MemberReader.findMemberByNumber(modelNum,DimTypesEnum.INTERCOMPANY.getNumber(),mem);
				comboEditList.add(new ComboItem(new LocaleString(String.format("%s(%s)", node.getName(), node.getNumber())), node.getId().toString()));
				if(node.getNumber().equals("ICTotal")) {
					defaultValue = node.getId().toString();

				}
			}

			comboEdit.setComboItems(comboEditList);
			this.getModel().setValue(IC_COMBO_FIELD, defaultValue);
			// The bill list is filtered with the default member just set.
			refreshBillList();
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{IC_COMBO_FIELD, BILLLIST_AP});
		}
	}



	/**
	 * Clears the previous selection and column filters, then lists members of this model and the
	 * focused dimension. When a combo member is chosen it also keeps rows whose parent is that
	 * member or which are that member, so choosing ICTotal shows ICTotal and its direct children,
	 * ordered by level then dseq.
	 */
	private void refreshBillList() {
		BillList billList=(BillList) this.getControl(BILLLIST_AP);
		billList.setClearSelection(true);
		billList.getEntryState().setColumnQFilter(null);
		String dimIdStr = this.getFocusNodeId();
		String parentId =this.getModel().getValue(IC_COMBO_FIELD).toString();
		QFilter qFilter = new QFilter("model", "=",getModelId());
		long dimId = LongUtil.toLong(dimIdStr);
		qFilter.and(new QFilter("dimension", "=", dimId));
		if (StringUtils.isNotEmpty(parentId)) {
			Long id=LongUtil.toLong(parentId);
			qFilter.and(new QFilter("parent.id", "=", id).or("id","=",id));
		}
		billList.getFilterParameter().setFilter(qFilter);
		billList.setOrderBy("level,dseq");
		billList.refresh();
	}



	/**
	 * Hides the source grid for the intercompany dimension, where the bill list is used instead.
	 * For the entity dimension it fills the scheme combo with the enabled leaf rows of
	 * bcm_cslscheme for the dimension in "currentDim", ordered by level and id.
	 */
	private void initEntityView() {
		Long entityId = MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber());
		Long ic = MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.INTERCOMPANY.getNumber());
		if (ic.toString().equals(getFocusNodeId())) {
			getView().setVisible(Boolean.FALSE, new String[]{"srcentryentity"});
		}else {
			getView().setVisible(Boolean.TRUE, new String[]{"srcentryentity"});

		}
		if (entityId.toString().equals(getFocusNodeId())) {
			getView().setVisible(Boolean.TRUE, new String[]{ENTITY_VIEWER_FIELD});
			List<ComboItem> comboEditList = Lists.newArrayList();
			ComboEdit comboEdit=this.getControl(ENTITY_VIEWER_FIELD);
			QFilter filters = QFilter.of("model = ?", getModelId());
			filters.and("dimension", "=", LongUtil.toLong(getPageCache().get("currentDim")));
			filters.and("isleaf", "=", true);
			filters.and(QFilter.of("isenable = ?", true));

			DynamicObjectCollection queryNodes = QueryServiceHelper.query("bcm_cslscheme",
					"id, number, name, parent", filters.toArray(), "level, id");

			for (DynamicObject queryNode : queryNodes) {
				comboEditList.add(new ComboItem(new LocaleString(String.format("%s(%s)", queryNode.getString("name"), queryNode.getString("number"))), queryNode.getString("id")));
			}
			comboEdit.setComboItems(comboEditList);
			// With no scheme rows the combo is left with no value, and initSrcEntryData then
			// filters on that value as converted by LongUtil.toLong.
			if (!queryNodes.isEmpty()) {
				this.getModel().setValue(ENTITY_VIEWER_FIELD, queryNodes.get(0).getString("id"));
			}
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{ENTITY_VIEWER_FIELD});
		}
	}


	@Override
	public void registerListener( EventObject e) {

		super.registerListener(e);


	}
	@Override
	public void entryGridBindData(EntryGridBindDataEvent evt) {
		// A row whose source value is filled keeps its range fixed; rows without one stay
		// editable.
		for (RowDataEntity row : evt.getRows()) {
			DynamicObject dynaObj = row.getDataEntity();
			if(StringUtils.isNotEmpty(dynaObj.getString(TAR_PREFIX + "from"))) {
				this.getView().setEnable(Boolean.valueOf(false), row.getRowIndex(), new String[]{TAR_PREFIX + "range"});
			}


		}
	}

	@Override
	public void click( EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		if (BTN_RIGHT.equals(key)) {
			rightIC();
		}
	}

	/**
	 * Acts only when the intercompany dimension is focused and bill list rows are selected. It
	 * reads those members from bcm_icmembertree and adds one target row per member, taking the
	 * first getProps().length + 1 target properties with the prefix removed (id plus each module
	 * property) and then the four defaults. With three module properties that gives four values
	 * plus four defaults.
	 */
	public void rightIC() {

		long modelId = getModelId();
		Long entityId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.INTERCOMPANY.getNumber());

			if (entityId.toString().equals(getFocusNodeId())) {
				BillList billList=(BillList) this.getControl(BILLLIST_AP);
				ListSelectedRowCollection selectedRows=billList.getSelectedRows();
				if(!selectedRows.isEmpty()) {
					List<Long> ids = selectedRows.stream().map(row -> LongUtil.toLong(row.getPrimaryKeyValue())).collect(Collectors.toList());
					List<String> properties = getProperties(ERPModuleEnum.DIM_MEMBER);
					DynamicObjectCollection datas = QueryServiceHelper.query("bcm_icmembertree",
							"id," +Joiner.on(",").join(ERPModuleEnum.DIM_MEMBER.getProps()),
							new QFilter("id", "in", ids).toArray());
					DynamicObjectCollection entity = this.getModel().getEntryEntity("tarentryentity");
					// rows already in the target entry, keyed by id and range, are skipped
					Set<String> exists = entity.stream().map(d -> d.getString(TAR_PREFIX + ID) + "," + d.getString(TAR_PREFIX + "range")).collect(Collectors.toSet());
					BatchInsertService<DynamicObject> bs = new BatchInsertService<>("tarentryentity", properties.toArray(new String[0]));
					bs.batchCreateNewEntryRow(getView(),  datas, data -> {
						List<Object> mcRowData = new ArrayList<>(10);
						// New rows always get range ONLY, so a member already present with a
						// different range is still added; a duplicate yields an empty value array.
						String rowKey = data.get(ID) + "," + RangeEnum.ONLY.getIndex();
						if (!exists.contains(rowKey)) {
							IntStream.range(0, ERPModuleEnum.DIM_MEMBER.getProps().length + 1)
									.forEach(ind -> mcRowData.add(data.get(properties.get(ind).substring(TAR_PREFIX.length()))));
							addDefaultValue(data, mcRowData, false);
						}
						return mcRowData.toArray();
					});
				}

		}
	}
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Kept in the page cache because initEntityView reads the current dimension from there.
		this.getPageCache().put("currentDim", evt.getNodeId().toString());
		String dimNum= MemberReader.getDimensionNumById(Long.parseLong(evt.getNodeId().toString()));
		if (showDataType(dimNum)) {
			getView().setVisible(Boolean.TRUE, new String[]{SRC_PREFIX + "datatype"});
		} else {
			getView().setVisible(false, new String[]{SRC_PREFIX + "datatype"});
		}

		initEntityView();
		initICComboEdit();
		initSrcEntryData();

	}


	@Override
	public void initLeftTree() {
		super.initLeftTree();
		TreeView treeView= (TreeView) this.getControl("treeviewap");
		QFilter modelFilter = new QFilter("model", "=", getModelId());
		DynamicObjectCollection dcs=QueryServiceHelper.query(this.getClass().getName(),"bcm_dimension",
					"id,number",    modelFilter.toArray(), "dseq");
		this.getPageCache().put("currentDim", dcs.get(0).getString("id"));
		treeView.focusNode(new TreeNode("0", dcs.get(0).getString("id"), ""));
	}
	@Override
	protected void initSrcEntryData() {
		 ERPModuleEnum  byIndex = ERPModuleEnum.getByIndex(this.getFormCustomParam("module_index").toString());
		QFilter qFilter = new QFilter("model", "=", getModelId());
		String focusNodeId = this.getFocusNodeId();
		DynamicObject dimension = MemberReader.getDimensionDynById(Long.parseLong(focusNodeId));
		// An unknown dimension returns early and leaves the current source rows as they are.
		if (dimension == null) {
			return;
		}
		qFilter.and("dimension", "=", Long.parseLong(focusNodeId));
		qFilter.and("status", "!=", "A");
		String memberModel = dimension.getString("membermodel");
		String fields = "id,dseq,longnumber,parent,isleaf,level,storagetype,copyfrom,aggoprt,modifytime";
		if (SysDimensionEnum.Entity.getMemberTreemodel().equals(memberModel)) {
			qFilter.and("cslscheme", "=", LongUtil.toLong(this.getModel().getValue(ENTITY_VIEWER_FIELD )));
		}

		if (showDataType(dimension.getString("number"))) {
			fields = fields + ",datatype";
		}


		DynamicObjectCollection datas = QueryServiceHelper.query(memberModel,
				fields +"," +Joiner.on(",").join(byIndex.getProps()), qFilter.toArray(), "dseq");
		addEntryRow(datas, byIndex);


	}

	@Override
	protected void addEntryRow(DynamicObjectCollection datas, ERPModuleEnum byIndex){
		AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
		model.deleteEntryData("srcentryentity");
		model.getDataEntity(true);
		DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(datas.toArray(new DynamicObject[0]));
		if (tree == null) {
			return;
		}
		List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
		children.sort(Comparator.comparingInt(o -> o.getData().getDseq()));
		List<String> props = new ArrayList<>(10);

		props.addAll(Arrays.asList(byIndex.getProps()));
		String focusNodeId = this.getFocusNodeId();
		String dimNum= MemberReader.getDimensionNumById(Long.parseLong(focusNodeId));
		// The datatype field is copied only when queried, matching the field list built in
		// initSrcEntryData.
		if (showDataType(dimNum)) {
			props.add("datatype");
		}

		setValueOfTree(tree, model, props);

		TreeEntryGrid treeEntry = ((TreeEntryGrid) this.getControl("srcentryentity"));
		treeEntry.setCollapse(true);

		// The tree starts collapsed with the first row selected.
		treeEntry.selectRows(0);
		this.getView().updateView("srcentryentity");

	}

	/**
	 * Creates tree.count() empty rows between beginInit and endInit, then fills them in
	 * depth-first order, where idx starts at 0 and matches the row index. Each row gets the member
	 * id in both id fields and the listed fields with the source prefix. It also gets isgroupnode
	 * for non-leaf members and pid for the parent, which the tree grid uses to nest rows.
	 */
	private void setValueOfTree(DimensionTree<String, DimensionNode> tree, AbstractFormDataModel model, List<String> entryFields) {
		model.beginInit();
		model.batchCreateNewEntryRow("srcentryentity", tree.count());
		model.endInit();
		tree.dfsWithIdx((t, idx) -> {
			DimensionNode node = t.getData();
			DynamicObject rowObj = model.getEntryRowEntity("srcentryentity", idx);
			rowObj.set(SRC_PREFIX + ID, node.getId());
			rowObj.set(ID, node.getId());
			for (String field : entryFields) {
				rowObj.set(SRC_PREFIX + field, node.getDyn().get(field));
			}
			rowObj.set("isgroupnode", !node.isLeaf());
			rowObj.set("pid", node.getParent());
		}, 0);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String name=e.getProperty().getName();
		// A new scheme reloads the entity members; a new intercompany member filters the bill list
		// again.
		if (name.equals(ENTITY_VIEWER_FIELD)) {
			initSrcEntryData();
		}else if(name.equals(IC_COMBO_FIELD)) {
			refreshBillList();
		}

	}

	@Override
	protected void refreshEntry(String entry, List<Map<String,Object>> datas) {
		super.refreshEntry(entry, datas);
	}

	@Override
	protected void addElementByProps(DynamicEntry srcEntry, DynamicEntry tarEntry,ERPModuleEnum byIndex) {
		super.addElementByProps(srcEntry, tarEntry,byIndex);
		for (String prop : getSpecialProp()) {
			if (prop.equals(TAR_PREFIX + "range")) {
				ComboEditElement tarElement = new ComboEditElement(prop, ResManager.loadKDString("范围", "GroupMemMapSheetHandel_10", "fi-bcm-formplugin"),
						TwoTierERPHelper.getRangeComboItems());
				tarEntry.addElement(tarElement);
			} else if (prop.equals(TAR_PREFIX + "dim")) {
				ComboEditElement tarElement = new ComboEditElement(prop, ResManager.loadKDString("维度", "DmVariableTypeEnum_4", "fi-bcm-common"),
						TwoTierERPHelper.getDimComboItems(getModelId()));
				tarElement.setLock("new,edit,view");
				tarEntry.addElement(tarElement);
			} else if (prop.equals(TAR_PREFIX + "from")) {
				ComboEditElement tarElement = new ComboEditElement(prop, ResManager.loadKDString("来源", "DIDataHandleService_13", "fi-bcm-business"),
						TwoTierERPHelper.getDImSourceComboItems());
				tarElement.setLock("new,edit,view");
				tarEntry.addElement(tarElement);
				tarElement.setMustinput(false);
			} else if (prop.equals(TAR_PREFIX + "datatype")) {
				ComboEditElement srcElement = new ComboEditElement(SRC_PREFIX + "datatype", ResManager.loadKDString("数据类型", "TwoTierERPDimMemberPlugin_1", "fi-bcm-formplugin"),
						TwoTierERPHelper.getDataTypeComboItems());
				ComboEditElement tarElement = new ComboEditElement(prop, ResManager.loadKDString("数据类型", "TwoTierERPDimMemberPlugin_1", "fi-bcm-formplugin"),
						TwoTierERPHelper.getDataTypeComboItems());
				srcElement.setLock("new,edit,view");
				tarElement.setLock("new,edit,view");
				srcEntry.addElement(srcElement);
				tarEntry.addElement(tarElement);
				srcElement.setMustinput(false);
				tarElement.setMustinput(false);

			}

		}
	}

	@Override
	protected List<String> getSpecialProp() {
		return Arrays.asList(TAR_PREFIX + "datatype", TAR_PREFIX + "range", TAR_PREFIX + "dim", TAR_PREFIX + "from");
	}

	/**
	 * Finds the member entity for the dimension number in the current model and checks whether its
	 * metadata has a property named datatype, ignoring case.
	 */
	private boolean showDataType(String dim) {
		String memModel= MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()),dim);
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(memModel);
		return dataEntityType.getProperties().stream().anyMatch(prop -> prop.getName().equalsIgnoreCase("datatype"));
	}


}
