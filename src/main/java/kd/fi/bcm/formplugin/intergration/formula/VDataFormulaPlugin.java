/*
 * Builds a data-fetch formula in a dialog. The user picks a data source (merge model, report
 * model, EB model plus dataset, integration metadata or EPM data model), browses its fields in a
 * tree, and double-clicks nodes to add condition rows to an entry grid. Each tree rebuild stores a
 * serialized node-id-to-TreeNode map in the page cache, which row restore, sorting and float
 * checks later read. Member selections live in the page cache as JSON, keyed by "MultiF7_" plus
 * the row's field value. Preview and OK turn the view into a VDataFormulaVo, and a formula passed
 * in is replayed into the view when the form opens.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.formula.VDataFormulaServiceHelper;
import kd.fi.bcm.business.formula.enums.DataSourceTypeEnum;
import kd.fi.bcm.business.formula.enums.EPMDataTypeEnum;
import kd.fi.bcm.business.formula.enums.MetaDataTypeEnum;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.integration.model.IntegrateProperty;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.vo.EPMDataDetailVo;
import kd.fi.bcm.business.vo.EPMDataVo;
import kd.fi.bcm.business.vo.EbDimVo;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataEBVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataIntegrateVo;
import kd.fi.bcm.business.vo.VDataPropertyVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.business.vo.VDataVoucherVo;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Form plugin that also serves as the tree's click listener. Double-clicking a node is the only
 * way rows are added interactively. Subclasses can override isSingleFormula to switch between
 * single-value formulas (float mapping, one return field) and multi-row formulas (show flags,
 * "is_sum").
 */
public class VDataFormulaPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener {
	protected static final String TREEVIEW_AP = "treeviewap";
	protected static final String SOURCE = "source";
	protected static final String EXTMODEL = "extmodel";
	protected static final String RPTMODEL = "rptmodel";
	protected static final String ISEXT = "isext";
	protected static final String BCMMODEL = "bcmmodel";
	protected static final String EBMODEL = "ebmodel";
	protected static final String EBMODEL_SEL = "ebmodelsel";
	protected static final String ID = "id";
	protected static final String DIM = "dim";
	protected static final String NAME = "name";
	protected static final String NUMBER = "number";

	protected static final String PROPERTY = "property";
	public static final String INTEGRATE = "integrate";
	public static final String EPMVOUCHER = "voucher";
	public static final String EPMTYPE = "epmtype";
	public static final String EPMMODEL = "epmmodel";

	protected static final String EXT = "ext";
	protected static final String ROOT = "root";
	protected static final String SOURCEENTITY = "SourceEntity";
	protected static final String SE = "SE";
	protected static final String DEFCONDITION = "defcondition";
	protected static final String RETURNVALUE = "returnvalue";
	protected static final String ENTRYENTITY = "entryentity";
	protected static final String METADATATYPE = "metadatatype";
	protected static final String ISCMETADATA = "iscmetadata";
	protected static final String ENTRYENTITY_FIELD = "field";
	protected static final String ENTRYENTITY_TYPE = "type";
	protected static final String ENTRYENTITY_CONDITION = "condition";
	protected static final String ENTRYENTITY_ISAPPEAR = "isappear";
	protected static final String ENTRYENTITY_MEMMODEL = "memmodel";
	/**
	 * Page-cache key for the byte-serialized LinkedHashMap of node id to TreeNode. Its insertion
	 * order is the tree order: sortEntryData ranks rows by it, and initExtModelTree preloads
	 * dimension rows from it.
	 */
	protected static final String TREE_NODE_CACHE = "treeNodeCache";
	protected static final String ENTRYENTITY_ISFLOAT = "isfloat";
	protected static final String ENTRYENTITY_MAPPING = "mapping";
	protected static final String ENTRYENTITY_VALUE = "fieldvalue";
	protected static final String ENTRYENTITY_DIM = "dim";
	protected static final String SHOW_VAR = "isShowSystemVariables";
	/**
	 * Prefix for per-row member-selection cache keys. A row whose field value is "Entity|dim"
	 * keeps its selection JSON under "MultiF7_Entity|dim".
	 */
	protected static final String MULTI_F7 = "MultiF7_";
	protected static final String DIMENSIONID = "dimensionid";
	protected static final String BCM_FORMULACONDITION = "bcm_formulacondition";
	/**
	 * Node text prefixes: PREFIX1 marks non-numeric fields and PREFIX2 marks numeric (measure)
	 * fields. The float check in propertyChanged only accepts nodes whose text starts with
	 * PREFIX1.
	 */
	protected static final String PREFIX1 = "Abc ";
	protected static final String PREFIX2 = " #  ";
	protected static final String BTN_DEL = "btn_del";
	protected static final String BTN_PREVIEW = "btn_preview";
	protected static final String BTN_OK = "btn_ok";


	public static final String PROP_ENTRYENTITY = "prop_entryentity";

	public static final String PROP_NAME = "prop_name";

	public static final String PROP_LABEL = "prop_label";

	public static final String DATA_TYPE = "data_type";
	public static final String DATA_SCHEMA = "data_schema";

	/**
	 * Seven fixed dimensions that head every ext-model tree. While the ext flag is on, their rows
	 * cannot be deleted, and initExtModelTree preloads at most seven dimension rows.
	 */
	protected static final List<String> BCM_DIM = Lists.newArrayList(
			"Entity", "Scenario", "Year", "Period", "Process", "Currency", "AuditTrail");

	/**
	 * EB dimensions that are added as rows automatically when a dataset is picked. Their rows can
	 * never be deleted while the EB source is active.
	 */
	protected static final Set<String> EB_DIM = Sets.newHashSet(
			"Entity", "Account", "BudgetPeriod", "Version", "Currency", "AuditTrail", "DataType", "Metric");

	/**
	 * Header fields reset by cleanAllData. METADATATYPE is reset to the ENTITY type rather than
	 * null, so the integration filter always has a type.
	 */
	protected static final Set<String> CLEAR_PROPERTY = Sets.newHashSet(BCMMODEL, RPTMODEL, EBMODEL, EXTMODEL,
			EBMODEL_SEL, METADATATYPE, ISCMETADATA, RETURNVALUE, EPMMODEL);
	/**
	 * Data types counted as measures for entity-type integration metadata. Table metadata uses
	 * TABLENUMTYPE plus any type starting with "decimal", and EPM details use EPM_NUM_TYPE.
	 */
	public static final Set<String> METADATANUMTYPE = Sets.newHashSet("decimal", "integer");
	public static final Set<String> TABLENUMTYPE = Sets.newHashSet("bigint", "int", "decimal");

	public static final Set<String> EPM_NUM_TYPE = Sets.newHashSet("decimal", "int", "long", "integer");

	public static final String DECIMAL = "decimal";

	public static final String METANUMTYPE = "metanumtype";
	public static final String ISSINGLEFORMULA = "isSingleFormula";
	public static final String RETURN_FIELD = "returnField";
	public static final String FORMULA = "formula";
	public static final String RADIOGROUP_FIELD = "radiogroupfield";
	public static final String EPDM_DM = "epdm_dm";

	/**
	 * Controls shown for each source type. Callers first hide the union of all sets and then show
	 * only the chosen type's set, so switching sources never leaves another source's fields
	 * visible.
	 */
	private static final Map<String, Set<String>> BTN_VISIBLE_MAP = MapInitHelper.ofMap(
			DataSourceTypeEnum.MERGE_MODEL.getType(), Sets.newHashSet(BCMMODEL, ISEXT, DEFCONDITION),
			DataSourceTypeEnum.RPT_MODEL.getType(), Sets.newHashSet(RPTMODEL, DEFCONDITION),
			DataSourceTypeEnum.EB_MODEL.getType(), Sets.newHashSet(EBMODEL, DEFCONDITION, EBMODEL_SEL),
			DataSourceTypeEnum.ISC_METADATA.getType(), Sets.newHashSet(METADATATYPE, ISCMETADATA, RETURNVALUE),
			DataSourceTypeEnum.EPM_DATAMANAGE.getType(),
			Sets.newHashSet(DataSourceTypeEnum.EPM_DATAMANAGE.getMark(), RETURNVALUE, EPMTYPE)
	);

	public static final String METRIC_FIELD = "metricField";
	/**
	 * Suffixes tried, in this order, when a dimension condition is matched to a tree node. They
	 * are also the only row types allowed to float.
	 */
	private static final List<String> FIRST_NODE_TYPE = Arrays.asList(DIM, INTEGRATE, EXT, EPMVOUCHER);
	/**
	 * Suffixes tried for property-style conditions. For the property suffix the id gains a middle
	 * segment, for example "Entity|p1|property".
	 */
	private static final List<String> SECOND_NODE_TYPE = Arrays.asList(NUMBER, NAME, PROPERTY);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = this.getControl(TREEVIEW_AP);
		treeView.addTreeNodeClickListener(this);

		List<String> models = Arrays.asList(new String[] { BCMMODEL, RPTMODEL, EBMODEL, EXTMODEL, ISCMETADATA, EBMODEL_SEL});

		for (String model : models) {
			BasedataEdit bcmModel = this.getControl(model);
			if( bcmModel != null )
				bcmModel.addBeforeF7SelectListener(this);
		}

		BasedataEdit mapping = this.getControl(ENTRYENTITY_MAPPING);
		if( mapping != null ){
			mapping.setF7BatchFill(false);
			mapping.addBeforeF7SelectListener(this);
		}

		this.addClickListeners(ENTRYENTITY_CONDITION, BTN_DEL, BTN_PREVIEW, BTN_OK, EPMMODEL);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Combo items must exist before SOURCE or METADATATYPE values are set, so this runs first
		// on both paths.
		this.buildComboEdit();

		if( this.getFormCustomParam(FORMULA) == null || StringUtils.isEmpty(this.getFormCustomParam(FORMULA).toString()) ){
			setDefaultSource();
			initModelTree();
			return ;
		}
		try {

			VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormula(this.getFormCustomParam(FORMULA).toString());
			this.setValue(SOURCE,formulaVo.getType().getVal());
			// Resets every header field, the grid and the tree. SOURCE is not in CLEAR_PROPERTY,
			// so the value set just above survives.
			this.cleanAllData();
			// A default condition of "None" maps to radio option "1"; any other value maps to "2".
			this.setValue(RADIOGROUP_FIELD, "None".equals(formulaVo.getDefaultCon()) ? "1" : "2");
			this.getView().setVisible(false, EXTMODEL);
			this.getView().setVisible(false,BTN_VISIBLE_MAP.values().stream().flatMap(Collection::stream).distinct().toArray(String[]::new));
			this.getView().setVisible(true,BTN_VISIBLE_MAP.getOrDefault(formulaVo.getType().getVal(),Collections.emptySet()).toArray(new String[0]));
			// Merge-model formulas carry the model show number. It is converted to an id, and
			// setting it makes getModelId return this model for the lookups that follow.
			if( formulaVo.getType() == VDataTypeEnum.CM || formulaVo.getType() == VDataTypeEnum.CM_ETX ){
				this.setValue(RETURNVALUE,formulaVo.getReturnFields());
				String modelShowNum = formulaVo.getModelNum();
				Long modelId = MemberReader.findModelIdByShowNum(modelShowNum);
				this.setValue(DataSourceTypeEnum.MERGE_MODEL.getMark(), modelId);

				// Ext formulas look up the extends model by the formula's ext number within the
				// model just set. If it is gone, an error is shown and the restore stops before
				// any rows are added.
				if( formulaVo.getType() == VDataTypeEnum.CM_ETX ){
					this.getView().setVisible(true, EXTMODEL, RETURNVALUE);
					this.setValue( ISEXT,Boolean.valueOf(true));
					this.getView().setVisible(false, DEFCONDITION);
					DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel",ID,
							new QFilter("model", "=",this.getModelId()).and(new QFilter(NUMBER,"=",formulaVo.getExtNum())).toArray());
					if( extModel == null ){
						this.getView().showErrorNotification(ResManager.loadKDString("模型已删除，请重新选择。", "VDataFormulaPlugin_17", "fi-bcm-formplugin", new Object[0]));
						return ;
					}
					this.setValue(EXTMODEL, extModel.get(ID));
					this.initExtModelTree(true);
					// A single formula has one return field, so only the first one is kept in the
					// return combo.
					if(isSingleFormula() && !CollectionUtil.isEmpty(formulaVo.getReturnFields())) {
						this.setValue(RETURNVALUE, formulaVo.getReturnFields().get(0));
					}
				}else{
					this.getView().setVisible(false, EXTMODEL);
					this.initBcmModelTree(true);
				}
			}else if(formulaVo.getType() == VDataTypeEnum.ISC) {
				// For integration formulas, the model number holds the metadata type and the ext
				// number holds the schema number. A missing schema aborts with an error.
				this.setValue( METADATATYPE,formulaVo.getModelNum());
				DynamicObject dyn = QueryServiceHelper.queryOne("isc_metadata_schema",ID, new QFilter[]{new QFilter(NUMBER, "=",formulaVo.getExtNum())});
				if( dyn == null ){
					this.getView().showErrorNotification(ResManager.loadKDString("找不到编码为%s的集成对象，请检查数据。", "VDataFormulaPlugin_16","fi-bcm-formplugin", new Object[] { formulaVo.getExtNum() }));
					return ;
				}
				this.setValue(DataSourceTypeEnum.ISC_METADATA.getMark(), dyn.getLong(ID));
				List<IntegrateProperty> IntegratePropertyList =  VDataFormulaUtils.getMetadataProperty(formulaVo.getModelNum(), formulaVo.getExtNum());
				this.initIntegrateTreeData(IntegratePropertyList);
				if(isSingleFormula() && !CollectionUtil.isEmpty(formulaVo.getReturnFields())) {
					this.setValue(RETURNVALUE, formulaVo.getReturnFields().get(0));
				}
				if(!isSingleFormula()){
					// The aggregate flag exists only on the multi-row form.
					this.setValue("is_sum", formulaVo.isAgg());
				}
			}else if(formulaVo.getType() == VDataTypeEnum.RPT){
				String modelShowNum = formulaVo.getModelNum();
				Long modelId = MemberReader.findModelIdByShowNum(modelShowNum);
				this.setValue(DataSourceTypeEnum.RPT_MODEL.getMark(), modelId);
				this.initBcmModelTree(true);
			}else if(formulaVo.getType() == VDataTypeEnum.EB){
				String modelShowNum = formulaVo.getModelNum();
				// The EB model is found by show number and the dataset by model id plus ext
				// number. The tree is built only when both exist; otherwise the pickers stay
				// partly empty and no tree is drawn.
				DynamicObjectCollection models = QueryServiceHelper.query(DataSourceTypeEnum.EB_MODEL.getFormId(), ID, new QFilter("shownumber", "=", modelShowNum).toArray());
				if( !models.isEmpty() ){
					long modelId = models.get(0).getLong(ID);
					this.setValue(EBMODEL, modelId);
					QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
					qfBuilder.and(NUMBER, "=", formulaVo.getExtNum());
					DynamicObjectCollection dataSet = QueryServiceHelper.query("eb_dataset", ID, qfBuilder.toArray());
					if( !dataSet.isEmpty() ){
						long dataSetId = dataSet.get(0).getLong(ID);
						this.setValue(EBMODEL_SEL, dataSetId);
						this.initEBModelTree(true);
					}
				}
			} else if(formulaVo.getType() == VDataTypeEnum.EPM){
				// For EPM formulas, the model number carries the EPM data type value and the ext
				// number carries the stored "number,catalog" model string.
				this.setValue(EPMTYPE, EPMDataTypeEnum.getByValue(formulaVo.getModelNum()).getValue());
				this.setValue(EPMMODEL, formulaVo.getExtNum());
				this.initEPMModelTree();
				if(isSingleFormula() && !CollectionUtil.isEmpty(formulaVo.getReturnFields())) {
					this.setValue(RETURNVALUE, formulaVo.getReturnFields().get(0));
				}
				if(!isSingleFormula()){
					this.setValue("is_sum", formulaVo.isAgg());
				}
			}

			// Each condition vo is matched to a tree node and replayed as rows. index is the grid
			// row that holds the vo's node, and serves as the row for the condition, float and
			// show values.
			List<VDataRowVo> conditionVos = formulaVo.getColumnVos();
			if( CollectionUtils.isNotEmpty(conditionVos) && StringUtils.isNotEmpty( this.getPageCache().get(TREE_NODE_CACHE)) ){
				Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) deSerializedBytes(this.getPageCache().get(TREE_NODE_CACHE));
				int index = 0;
				for( VDataRowVo conditionVo : conditionVos ){
					TreeNode treeNode = getTreeNodeByCondition(conditionVo, treeNodeMap);
					if( treeNode != null ){
						this.addRightConditionRow(treeNode.getId(), treeNodeMap);
						index = this.findRowIndex(treeNode.getId());
						setRightConditionValue(formulaVo, conditionVo, index);

						// Float rows in a single formula get "@" as their condition. Their mapping
						// is the dimension whose number is resolved from the float-mapping short
						// number through the KEY_MODEL_ID model's short-number map, falling back
						// to the mapping text itself.
						if( formulaVo.isSingleFormula() ){
							if( conditionVo.isFloat() ){
								this.getModel().setValue(ENTRYENTITY_ISFLOAT, Boolean.valueOf(true),index);
								this.getView().setEnable( Boolean.valueOf(false), index, new String[]{ENTRYENTITY_CONDITION});
								this.getView().setEnable( Boolean.valueOf(true), index, new String[]{ENTRYENTITY_MAPPING});
								String dimNum =MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(this.getFormCustomParam("KEY_MODEL_ID"))).getOrDefault(conditionVo.getFloatMapping(),
										conditionVo.getFloatMapping());
								this.getModel().setValue(ENTRYENTITY_MAPPING,MemberReader.getDimensionIdByNum((Long) this.getFormCustomParam("KEY_MODEL_ID"),dimNum),index);
								this.getModel().setValue(ENTRYENTITY_CONDITION, "@",index);
							}
						}else{
							// The multi-row form records whether each condition column is
							// displayed.
							this.getView().getModel().setValue(ENTRYENTITY_ISAPPEAR, Boolean.valueOf(conditionVo.isShow()),index);
						}

					}
					index++;
				}
			}
		}catch (Exception ex){
			// Any failure during restore leaves only the source combo usable: the message is shown
			// and all model pickers are hidden.
			this.getView().showTipNotification( ex.getMessage() );
			this.getView().setVisible(false, BCMMODEL, RPTMODEL, EBMODEL, EBMODEL_SEL, ISEXT, EXTMODEL, METADATATYPE, ISCMETADATA);
			return ;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
	}

	/**
	 * Writes only when the view has a control with this key, so the shared restore code can run on
	 * forms that lack some fields.
	 */
	@Override
	public void setValue(String sign, Object value) {
		if (this.getView().getControl(sign) != null) {
			super.setValue(sign, value, true);
		}
	}

	/**
	 * Restores one row's condition. Dimension conditions show the F7 show text, falling back to
	 * the raw condition. "*" means every member: no condition is shown and the row's cached
	 * selection is dropped. The selection is also cached under the dimension number, or
	 * "SourceEntity" for "SE", which is the same key the member F7 callback uses.
	 */
	private void setRightConditionValue(VDataFormulaVo formulaVo, VDataRowVo conditionVo, int rowIndex) {

		if( conditionVo instanceof VDataDimNodeVo && formulaVo.getType() != VDataTypeEnum.ISC ) {

			MultiF7Results f7Results = ((VDataDimNodeVo) conditionVo).getMultiF7Results();
			String condition = f7Results.getShowText();
			if (StringUtils.isEmpty(f7Results.getShowText())) {
				condition = conditionVo.getCondition();
			}
			if ("*".equals(condition)) {
				this.getPageCache().remove(MULTI_F7 + this.getModel().getValue(ENTRYENTITY_VALUE, rowIndex));
			} else {
				this.getModel().setValue(ENTRYENTITY_CONDITION, condition, rowIndex);
				this.getPageCache().put(MULTI_F7 + this.getModel().getValue(ENTRYENTITY_VALUE, rowIndex), SerializationUtils.toJsonString(f7Results.toList()));
			}
			this.getPageCache().put("SE".equals(conditionVo.getNumber()) ? SOURCEENTITY : conditionVo.getDimNum(), SerializationUtils.toJsonString(f7Results.toList()));
		}else if( !"*".equals(conditionVo.getCondition()) ){
			this.getView().getModel().setValue(ENTRYENTITY_CONDITION, conditionVo.getCondition(), rowIndex);
		}
	}

	/**
	 * Rebuilds the candidate node id for a condition vo and returns the first id present in the
	 * map, or null. A dimension vo tries number|dim, number|integrate, number|ext and
	 * number|voucher in turn. For the dim suffix, the number goes through the current model's
	 * short-number map, and "SE" becomes "SourceEntity", so "SE" resolves to "SourceEntity|dim".
	 */
	private TreeNode getTreeNodeByCondition(VDataRowVo conditionVo, Map<String, TreeNode> treeNodeMap) {
		if( conditionVo instanceof VDataDimNodeVo ){

			for( String dim : FIRST_NODE_TYPE ){

				String tempId = conditionVo.getNumber() + "|" +dim;
				if( dim.equals(DIM) ){
					Map<String, String> shortMap =MemberReader.getDimensionShortNumber2NumberMap(this.getModelNumber());
					if( shortMap.containsKey(conditionVo.getNumber()) ) {
						tempId = shortMap.get(conditionVo.getNumber()) + "|" +DIM;
					}else if(SE.equals(conditionVo.getNumber())){
						tempId = SOURCEENTITY + "|" +DIM;
					}
				}
				if( treeNodeMap.get(tempId) != null ){
					return treeNodeMap.get(tempId);
				}
			}

		}else if( conditionVo instanceof VDataEBVo ){
			String tempId = "";
			if( ((VDataEBVo) conditionVo).getProperty() == null ) {
				tempId = conditionVo.getDimNum() + "|" +DIM;
			}else {
				tempId = conditionVo.getDimNum() + "|" +((VDataEBVo) conditionVo).getProperty();
			}
			return treeNodeMap.get(tempId);
		}else if( conditionVo instanceof VDataIntegrateVo ){
			return treeNodeMap.get(conditionVo.getNumber() + "|" +INTEGRATE);
		}else if( conditionVo instanceof VDataVoucherVo ){
			return treeNodeMap.get(conditionVo.getNumber() + "|" +EPMVOUCHER);
		}else{
			// Remaining vos are property-style. number and name are tried before property, and the
			// vo is cast to VDataPropertyVo only when the property id is built.
			for( String dim : SECOND_NODE_TYPE ){
				String tempId = PROPERTY.equals(dim) ? conditionVo.getDimNum() + "|" +((VDataPropertyVo) conditionVo).getProperty() + "|" +dim : conditionVo.getDimNum() + "|" +dim;
				if( treeNodeMap.get(tempId) != null ){
					return treeNodeMap.get(tempId);
				}
			}
		}
		return null;
	}

	/**
	 * Runs only in the CM application. It fills the merge model from the KEY_MODEL_ID parameter
	 * and builds its tree as a new formula.
	 */
	private void initModelTree() {
		if( StringUtil.equals(getBizAppId(), ApplicationTypeEnum.CM.getAppnum()) ){
			this.getModel().setValue(BCMMODEL, LongUtil.toLong(this.getFormCustomParam("KEY_MODEL_ID")));
			this.initBcmModelTree(false);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();
		String key = source.getKey();
		EntryGrid grid = this.getControl(ENTRYENTITY);

		switch (key) {
			case ENTRYENTITY_CONDITION:
				if (grid.getSelectRows().length == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "VDataFormulaPlugin_4", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				int index = grid.getSelectRows()[0];
				String rowValue = this.getModel().getValue(ENTRYENTITY_VALUE, index).toString();
				// Dimension rows with an empty member-model string open the multi-member F7 for
				// the model's dimension. A row carrying a member model (set for EB rows) opens a
				// list F7 on that member entity instead.
				if( rowValue.endsWith("|" +DIM) ){
					if( this.getModel().getValue(ENTRYENTITY_MEMMODEL, index) != null && StringUtils.isEmpty(this.getModel().getValue(ENTRYENTITY_MEMMODEL, index).toString()) ) {
						String dim = rowValue.split("\\|")[0];
						// With an empty condition, both cached selections for this dimension are
						// dropped so the F7 opens without a preselection.
						if( this.getModel().getValue(ENTRYENTITY_CONDITION, index) == null || StringUtils.isEmpty( this.getModel().getValue(ENTRYENTITY_CONDITION, index).toString()) ){
							this.getView().getPageCache().remove(MULTI_F7 + rowValue);
							this.getView().getPageCache().remove(dim);
						}
						this.openMultiF7(dim);
					}else{
						String mems = this.getModel().getValue(ENTRYENTITY_CONDITION, index) == null ? "" : this.getModel().getValue(ENTRYENTITY_CONDITION, index).toString();
						String dim = rowValue.split("\\|")[0];
						this.openMemModel(dim,  this.getModel().getValue(ENTRYENTITY_MEMMODEL, index).toString(), mems);
					}
				}else{
					// Non-dimension rows edit a free-text condition in the condition form. The
					// result comes back through the BCM_FORMULACONDITION callback.
					Object value = this.getModel().getValue(ENTRYENTITY_CONDITION, index);
					this.openConditionForm(this.getModel().getValue(ENTRYENTITY_FIELD, index).toString(),value.toString());
				}
				break;
			case BTN_DEL:
				if (grid.getSelectRows().length == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "VDataFormulaPlugin_4", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				int deleteIndex = grid.getSelectRows()[0];
				String deleteRowValue = this.getModel().getValue(ENTRYENTITY_VALUE, deleteIndex).toString();
				// Required dimensions are protected: the BCM_DIM rows while the ext flag is on,
				// and the EB_DIM rows for the EB source.
				if( isExtFormula() && deleteRowValue.endsWith(DIM) && BCM_DIM.contains( deleteRowValue.split("\\|")[0] ) ){
					this.getView().showTipNotification(String.format(ResManager.loadKDString("拓展维取数时，不允许删除必录条件维度“%s”。", "VDataFormulaPlugin_26", "fi-bcm-formplugin", new Object[0]), deleteRowValue.split("\\|")[0]));
					return ;
				}
				if( isEB() && deleteRowValue.endsWith(DIM) && EB_DIM.contains( deleteRowValue.split("\\|")[0] ) ){
					this.getView().showTipNotification(String.format(ResManager.loadKDString("不允许删除必录条件维度“%s”。", "VDataFormulaPlugin_25", "fi-bcm-formplugin", new Object[0]), deleteRowValue.split("\\|")[0]));
					return ;
				}
				// Deleting a dimension row also deletes every row whose dim column holds that
				// dimension, so deleting "Entity|dim" removes the "Entity|name" and
				// "Entity|number" rows added with it. Other rows are deleted alone.
				if( deleteRowValue.endsWith("|" +DIM) ){

					String dim = deleteRowValue.split("\\|")[0];
					List<Integer> rowIndex = new ArrayList<Integer>(10);
					int row = 0;
					DynamicObject[] dyns = ((EntryGrid)this.getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
					for( DynamicObject rowDyn : dyns ){
						if( StringUtils.isNotEmpty( rowDyn.getString(DIM)) && dim.equals( rowDyn.getString(DIM))) {
							rowIndex.add(row);
						}
						row ++;
					}
					int[] rows = new int[ rowIndex.size() ];
					for( int i = 0; i < rowIndex.size(); i++ ){
						rows[i] = rowIndex.get(i);
					}
					this.getModel().deleteEntryRows(ENTRYENTITY, rows);
				}else{
					this.getModel().deleteEntryRow(ENTRYENTITY, deleteIndex);
				}
				break;
			case BTN_PREVIEW:
				if( !this.checkMustInput() ){
					return ;
				}

				// If any dimension selection uses the "$Cur" variable, preview first asks for
				// concrete members. The bcm_formulaselect callback then finishes the preview with
				// the chosen map.
				List<String> dims = checkVarDim();
				if( !dims.isEmpty() ){
					showDataSelectForm(dims);
					break;
				}

				VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormulaFromView(this.getView(), isSingleFormula(),Collections.emptyMap());
				// Float information passed in by the opener lets transferMultiRow expand the
				// formula before preview.
				Map<String, JSONArray> dimMap	= (Map<String, JSONArray>) this.getView().getFormShowParameter().getCustomParam("FLOAT_INFO");
				formulaVo = VDataFormulaUtils.transferMultiRow(formulaVo,dimMap);
				showPreviewForm(formulaVo);
				break;
			case EPMMODEL:
				// Opens a modal single-select list of EPM data models, filtered to the chosen EPM
				// type as "DataModel." plus the type. The choice returns through the EPDM_DM
				// callback.
				ListShowParameter formShowParameter = new ListShowParameter();
				formShowParameter.setBillFormId(EPDM_DM);
				formShowParameter.setFormId("epdm_dm_f7");
				EPMDataTypeEnum typeEnum = EPMDataTypeEnum.getByValue((String) this.getModel().getValue(EPMTYPE));
				formShowParameter.getListFilterParameter().setFilter(new QFilter("type.number","=","DataModel."+typeEnum.getType()));
				CloseCallBack closeCallBack = new CloseCallBack(this, EPDM_DM);
				formShowParameter.setCloseCallBack(closeCallBack);
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				StyleCss css = new StyleCss();
				css.setWidth("960px");
				css.setHeight("580px");
				formShowParameter.getOpenStyle().setInlineStyleCss(css);
				formShowParameter.setShowTitle(false);
				formShowParameter.setMultiSelect(false);
				this.getView().showForm(formShowParameter);
				break;
			case BTN_OK:

				if( !this.checkMustInput() ){
					return ;
				}

				// OK repeats the input checks but skips the "$Cur" prompt, returns the Excel
				// formula text to the parent, and closes.
				formulaVo = VDataFormulaUtils.parseFormulaFromView(this.getView(), isSingleFormula(),Collections.emptyMap());
				this.getView().returnDataToParent(formulaVo.toExcelFormula());

				this.getView().close();
				break;
		}
	}

	/**
	 * Lists members of an EB dimension in a modal multi-select list, filtered by model and
	 * dimension number. Except for BudgetPeriod, the list is also restricted to the member numbers
	 * the EB model and dataset report for that dimension. The comma-separated numbers already in
	 * the condition are resolved to ids so they open preselected.
	 */
	private void openMemModel(String dim,String entityForm,String mems) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_listf7");
		parameter.setBillFormId(entityForm);

		parameter.setShowApproved(true);
		parameter.setShowUsed(true);
		parameter.setLookUp(true);
		parameter.setShowFilter(false);
		parameter.setShowQuickFilter(false);
		parameter.setShowTitle(false);
		parameter.setMultiSelect(true);
		List<QFilter> qFilters = new ArrayList<QFilter>(10);
		qFilters.add(new QFilter("model","=",this.getModelId()));
		qFilters.add(new QFilter("dimension.number", "=", dim));
		if( !dim.equals("BudgetPeriod") ){
			qFilters.add(new QFilter(NUMBER, "in", VDataFormulaServiceHelper.getDimMember(((DynamicObject)this.getModel().getValue(EBMODEL)).getString("shownumber"), ((DynamicObject)this.getModel().getValue(EBMODEL_SEL)).getString(NUMBER), dim)));
		}
		if( "Currency".equals(dim) ){
			parameter.setCaption(ResManager.loadKDString("币种成员", "VDataFormulaPlugin_21","fi-bcm-formplugin", new Object[0]));
		}
		// The preselection query adds the number filter to a copy, so the list filter itself stays
		// unrestricted by the current condition.
		if( StringUtils.isNotEmpty(mems) ){
			String[] nums = mems.split(",");
			List<QFilter> list = new ArrayList<QFilter>(qFilters);
			list.add(new QFilter(NUMBER, "in", Arrays.asList(nums)));
			DynamicObjectCollection dyns = QueryServiceHelper.query(entityForm, ID, list.toArray(new QFilter[0]));
			parameter.setSelectedRows( dyns.stream().map(dyn -> dyn.getLong(ID)).toArray());
		}
		parameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
		CloseCallBack closeCallBack = new CloseCallBack(this, "memmodel");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		parameter.setCloseCallBack(closeCallBack);
		parameter.getOpenStyle().setInlineStyleCss(css);
		this.getView().showForm(parameter);
	}

	/**
	 * Validates the form before preview or OK. Checks run in order and stop at the first failure,
	 * which shows a tip. Row numbers in messages are 1-based: a float row at index 2 without a
	 * mapping reports row 3.
	 */
	private boolean checkMustInput(){
		if( isExtFormula() && this.getValue(EXTMODEL) == null ){
			this.getView().showTipNotification(ResManager.loadKDString("请选择拓展数据模型。", "VDataFormulaPlugin_18", "fi-bcm-formplugin", new Object[0]));
			return false;
		}

		if( isSingleFormula() && (isExtFormula() || isISC() || isEPMSource())){
			String value = (String) this.getModel().getValue(RETURNVALUE);
			if(StringUtils.isEmpty(value)){
				this.getView().showTipNotification(ResManager.loadKDString("请选择度量值。", "VDataFormulaPlugin_10", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}

		DynamicObjectCollection entities = this.getModel().getEntryEntity(ENTRYENTITY);
		if( entities.isEmpty() ){
			this.getView().showTipNotification(ResManager.loadKDString("请选择过滤字段。", "VDataFormulaPlugin_11", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		Set<String> metricFields=new HashSet<>(16);
		// The measure field numbers are written by initIntegrateTreeData. They are only needed for
		// the multi-row integration check below.
		String metricFieldStr=this.getPageCache().getBigObject(METRIC_FIELD);
		if(StringUtils.isNotBlank(metricFieldStr)){
			metricFields = (Set<String>) SerializationUtils.deSerializeFromBase64(metricFieldStr);
		}

		// When a row's first cached member number equals the SystemVarsEnum.CURRENT number
		// (ignoring case), that row's field must be a dimension of the KEY_MODEL_ID model.
		Map<String, String> sourceDimMap = MemberReader.getDimNumberMapNameById((Long) this.getFormCustomParam("KEY_MODEL_ID"));
		boolean haveMetric=false;
		for (int i = 0; i < entities.size();i++){
			DynamicObject e = entities.get(i);
			String mf7Str=getPageCache().get(MULTI_F7+e.getString(ENTRYENTITY_VALUE));
			String fieldNumber = e.getString(ENTRYENTITY_VALUE).split("\\|")[0];
			if(StringUtils.isNotBlank(mf7Str)){
				List<Map<String,String>> f7result=(List<Map<String,String>>)SerializationUtils.fromJsonString(mf7Str,List.class);
				if(!CollectionUtil.isEmpty(f7result)&&SystemVarsEnum.CURRENT.getNumber().equalsIgnoreCase(f7result.get(0).get("number"))){
					if(!sourceDimMap.containsKey(fieldNumber)){
						this.getView().showTipNotification(ResManager.loadKDString("当前体系不存在维度“%s”，请修改查询设置。", "VDataFormulaPlugin_19", "fi-bcm-formplugin", new Object[]{e.getString(ENTRYENTITY_FIELD)}));
						return  false;
					}
				}
			}
			if( e.getBoolean(ENTRYENTITY_ISFLOAT) && e.get(ENTRYENTITY_MAPPING) == null ){
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入第%s行的浮动映射。", "VDataFormulaPlugin_12", "fi-bcm-formplugin", new Object[0]), i + 1));
				return false;
			}
			// In a single formula, every dimension row needs a member condition.
			if( this.isSingleFormula() && e.getString(ENTRYENTITY_VALUE).endsWith("|dim") && StringUtils.isEmpty(e.getString(ENTRYENTITY_CONDITION)) ){
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入第%s行的条件。", "VDataFormulaPlugin_7", "fi-bcm-formplugin", new Object[0]), i + 1));
				return false;
			}
			// For integration sources, single formulas need a condition on every non-float row.
			// Multi-row formulas need at least one measure field marked as shown.
			if(isISC()){
				if(this.isSingleFormula()){
					if ( !e.getBoolean(ENTRYENTITY_ISFLOAT) && StringUtils.isEmpty(e.getString(ENTRYENTITY_CONDITION))) {
						this.getView().showTipNotification(ResManager.loadKDString("请输入第%s行的条件。", "VDataFormulaPlugin_7", "fi-bcm-formplugin", new Object[]{i + 1}));
						return false;
					}
				}else{
					if(metricFields.contains(fieldNumber) && e.getBoolean(ENTRYENTITY_ISAPPEAR) ){
						haveMetric=true;
					}
				}
			}
		}
		if(isISC() && !isSingleFormula() && !haveMetric){
			this.getView().showTipNotification(ResManager.loadKDString("至少要选择一个度量字段为显示列。", "VDataFormulaPlugin_15", "fi-bcm-formplugin", new Object[0]));
			return false;
		}

		return true;
	}

	/**
	 * Source checks compare the source combo value with each enum's type string.
	 */
	private boolean isISC() {
		return DataSourceTypeEnum.ISC_METADATA.getType().equals(this.getModel().getValue(SOURCE));
	}

	private boolean isEB() {
		return DataSourceTypeEnum.EB_MODEL.getType().equals(this.getModel().getValue(SOURCE));
	}

	private boolean isEPMSource() {
		return DataSourceTypeEnum.EPM_DATAMANAGE.getType().equals(this.getModel().getValue(SOURCE));
	}

	/**
	 * Opens the modal member picker for the dimensions that use a variable. The chosen
	 * dimension-to-number map comes back as the "bcm_formulaselect" callback.
	 */
	private void showDataSelectForm(List<String> dims) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_formulaselect");
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		formShowParameter.setCustomParam("SHOW_DIMS", dims);
		formShowParameter.setCustomParam("SHOW_DIM_NUM_MAP", Collections.emptyMap());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_formulaselect"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Collects the dimension numbers of "dim"-type rows whose cached selection JSON contains
	 * "$Cur". For example, a "Period|dim" row whose cached JSON contains "$Cur" adds "Period".
	 */
	private List<String> checkVarDim(){

		DynamicObjectCollection entities = this.getModel().getEntryEntity(ENTRYENTITY);
		List<String> dims = Lists.newArrayList();
		for( DynamicObject entity : entities ){
			if("dim".equals(entity.getString(ENTRYENTITY_TYPE))){
				String cache =  this.getPageCache().get(MULTI_F7 + entity.get(ENTRYENTITY_VALUE));
				if( StringUtils.isNotEmpty(cache) && cache.contains("$Cur")
						&& StringUtils.isNotEmpty(entity.getString(ENTRYENTITY_VALUE)) && entity.getString(ENTRYENTITY_VALUE).contains("|")
				){
					String dim = entity.getString(ENTRYENTITY_VALUE).split("\\|")[0];
					dims.add(dim);
				}
			}
		}
		return dims;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		Object value = e.getChangeSet()[0].getNewValue();

		TreeView tree = this.getView().getControl(TREEVIEW_AP);
		try {
			switch (propertyName) {
			// Changing the source resets visibility and clears all data. Only the merge-model
			// source reloads a tree at once; the others wait until their model is picked.
			case SOURCE:
				this.getView().setVisible(false, EXTMODEL);
				this.getView().setVisible(false,BTN_VISIBLE_MAP.values().stream().flatMap(Collection::stream).distinct().toArray(String[]::new));
				this.getView().setVisible(true,BTN_VISIBLE_MAP.getOrDefault(value.toString(),Collections.emptySet()).toArray(new String[0]));
				this.cleanAllData();
				if(Objects.equals(value, DataSourceTypeEnum.MERGE_MODEL.getType())){
					this.initModelTree();
				}
				break;
			// Toggling the ext flag clears the ext model, tree and rows. On: shows the ext model
			// and return field and hides the default condition. Off: rebuilds the plain model tree
			// when a model is selected.
			case ISEXT:
				this.getModel().setValue( EXTMODEL ,null);
				tree.deleteAllNodes();
				this.getModel().deleteEntryData(ENTRYENTITY);
				if( Objects.equals(Boolean.valueOf(true), value) ){
					this.getView().setVisible(Boolean.TRUE, ISEXT, EXTMODEL, RETURNVALUE);
					this.getView().setVisible(false, DEFCONDITION);
				} else {
					this.getView().setVisible( Boolean.FALSE, EXTMODEL, RETURNVALUE);
					Object bcmModel = this.getModel().getValue(BCMMODEL);
					if( bcmModel instanceof DynamicObject ){
						initBcmModelTree(false);
					}
				}
				break;
			// A new merge model always starts without the ext flag and with an empty grid.
			// Clearing the model also hides the ext model and empties the tree.
			case BCMMODEL:
				if( value != null ){
					this.getView().setVisible(Boolean.TRUE, ISEXT);
					this.getModel().setValue(ISEXT,false);
					this.getModel().deleteEntryData(ENTRYENTITY);
					this.initBcmModelTree(false);
				}else {
					this.getModel().setValue(ISEXT,false);
					this.getView().setVisible(false, EXTMODEL);
					this.getModel().deleteEntryData(ENTRYENTITY);
					tree.deleteAllNodes();
				}
				break;
			case RPTMODEL:
				if( value != null ){
					this.getModel().deleteEntryData(ENTRYENTITY);
					this.initBcmModelTree(false);
				}else {
					this.getModel().deleteEntryData(ENTRYENTITY);
					tree.deleteAllNodes();
				}
				break;
			// Clearing the ext model empties the tree and the return-field options.
			case EXTMODEL:
				this.getModel().deleteEntryData(ENTRYENTITY);
				if( value != null ){
					this.initExtModelTree(false);
				}else {
					tree.deleteAllNodes();
					this.buildMoneyComboEdit( null, Collections.emptyList() );
					this.getModel().deleteEntryData(ENTRYENTITY);
				}
				break;
			// Changing the EB model invalidates the dataset. The tree is rebuilt only after a
			// dataset is chosen.
			case EBMODEL:
				this.getModel().setValue(EBMODEL_SEL, null);
				tree.deleteAllNodes();
				this.getModel().deleteEntryData(ENTRYENTITY);
				break;
			case EBMODEL_SEL:
				TreeView treeView = this.getView().getControl(TREEVIEW_AP);
				treeView.deleteAllNodes();
				this.getModel().deleteEntryData(ENTRYENTITY);
				Object model = this.getModel().getValue(EBMODEL_SEL);
				if( model instanceof DynamicObject ){
					this.initEBModelTree(false);
				}
				break;
			// Reloads the integration properties for the current type and schema number. A cleared
			// schema passes null and ends up in the empty-list branch.
			case ISCMETADATA:
				this.getModel().deleteEntryData(ENTRYENTITY);
				DynamicObject iscDyn = (DynamicObject) this.getModel().getValue(ISCMETADATA);
				List<IntegrateProperty>  IntegratePropertyList = VDataFormulaUtils.getMetadataProperty((String) this.getModel().getValue(METADATATYPE),iscDyn==null?null:iscDyn.getString(NUMBER) );
				this.initIntegrateTreeData(IntegratePropertyList);
				break;
			case EPMTYPE:
				this.getModel().setValue(EPMMODEL,null);
				// falls through: the tree is rebuilt for the cleared model as well
			case EPMMODEL:
				tree = this.getView().getControl(TREEVIEW_AP);
				tree.deleteAllNodes();
				this.getModel().deleteEntryData(ENTRYENTITY);
				Object epmModel = this.getModel().getValue(EPMMODEL);
				if (epmModel != null && !epmModel.toString().isEmpty())
					this.initEPMModelTree();
				else
					this.buildMoneyComboEdit(null,Collections.emptyList());
				break;
			// The float flag is allowed only on rows whose type is in FIRST_NODE_TYPE and whose
			// tree node text starts with PREFIX1. Otherwise the old value is put back.
			case ENTRYENTITY_ISFLOAT:
				EntryGrid grid = this.getControl(ENTRYENTITY);
				if (e.getChangeSet()[0].getRowIndex() >= 0) {
					int index = e.getChangeSet()[0].getRowIndex();
					Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) deSerializedBytes(getPageCache().get(TREE_NODE_CACHE));
					String nodeText = treeNodeMap.get(this.getModel().getValue(ENTRYENTITY_VALUE, index).toString()).getText();
					if ((e.getChangeSet()[0].getNewValue() != null) && (((Boolean) e.getChangeSet()[0].getNewValue()).booleanValue())) {
						if ((this.getModel().getValue(ENTRYENTITY_TYPE, index) == null) ||
								(!FIRST_NODE_TYPE.contains(this.getModel().getValue(ENTRYENTITY_TYPE, index).toString())) ||
								(!nodeText.startsWith("Abc "))) {
							this.getView().showTipNotification(ResManager.loadKDString("仅多维一级字段、拓展维和集成对象的非度量字段可以勾选是否浮动。", "VDataFormulaPlugin_6", "fi-bcm-formplugin", new Object[0]));
							this.getModel().setValue(ENTRYENTITY_ISFLOAT, e.getChangeSet()[0].getOldValue(), index);
							return;
						}
						// Turning float on sets the condition to "@", drops cached selections, and
						// swaps editing from condition to mapping. It then deletes the other rows
						// of the same field: rows starting with field+"|" (except this one, since
						// seq is 1-based) or field+".". Floating "Entity|dim" at index 0 removes
						// its "Entity|name" and "Entity|number" rows.
						this.getModel().setValue(ENTRYENTITY_CONDITION, "@", index);
						this.getPageCache().remove(MULTI_F7 + this.getModel().getValue(ENTRYENTITY_VALUE, index));
						this.getPageCache().remove(this.getModel().getValue(ENTRYENTITY_DIM, index).toString());
						this.getView().setEnable(Boolean.valueOf(false), index, new String[]{ENTRYENTITY_CONDITION});
						this.getView().setEnable(Boolean.valueOf(true), index, new String[]{ENTRYENTITY_MAPPING});
						String fieldNumber = grid.getEntryData().getDataEntitys()[index].getString(ENTRYENTITY_VALUE).split("\\|")[0];
						int[] needDeleteIndexs = Arrays.stream(grid.getEntryData().getDataEntitys())
								.filter(d -> (d.getString(ENTRYENTITY_VALUE).startsWith(fieldNumber + "|") && d.getInt("seq") != index+1 )
										|| d.getString(ENTRYENTITY_VALUE).startsWith(fieldNumber + "."))
								.mapToInt(d -> d.getInt("seq") - 1).toArray();
						if (needDeleteIndexs.length > 0) {
							this.getModel().deleteEntryRows(ENTRYENTITY, needDeleteIndexs);
						}
					} else if ((e.getChangeSet()[0].getNewValue() != null) && (!((Boolean) e.getChangeSet()[0].getNewValue()).booleanValue())) {
						// Turning float off clears the condition and mapping and hands editing
						// back to the condition cell.
						this.getModel().setValue(ENTRYENTITY_CONDITION, "", index);
						this.getView().setEnable(Boolean.valueOf(true), index, new String[] { ENTRYENTITY_CONDITION });
						this.getModel().setValue(ENTRYENTITY_MAPPING, null, index);
						this.getView().setEnable( Boolean.valueOf(false), index, new String[] { ENTRYENTITY_MAPPING });
					}

				}

				break;
			case METADATATYPE:
				this.getModel().setValue(ISCMETADATA, null);
				break;
			}
		}catch( Exception ex ){
			this.getView().showTipNotification(ex.getMessage());
		}
	}

	/**
	 * Builds the EPM tree from the data model's detail fields. Non-numeric fields are added before
	 * numeric ones, each with id field+"|voucher". The numeric fields become the return-value
	 * options (label shown, field number stored).
	 */
	private void initEPMModelTree() {
		String number = this.getModel().getValue(EPMMODEL).toString();
		String type = EPMDataTypeEnum.getByValue(this.getModel().getValue(EPMTYPE).toString()).getType();
		EPMDataVo epmDataModel = VDataFormulaServiceHelper.getEPMDataModel(number, type);
		TreeView tree = this.getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setId(ROOT);
		root.isDisabled();
		tree.addNode(root);
		List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);
		List<TreeNode> nums =new ArrayList<>( 10 );
		List<TreeNode> texts =new ArrayList<>( 10 );
		for(EPMDataDetailVo detailVo:epmDataModel.getDetails()) {
			if (EPM_NUM_TYPE.contains(detailVo.getDataType())) {
				nums.add(createTreeNode(detailVo.getField() + "|" +"voucher", PREFIX2 + detailVo.getLabel(), detailVo.getLabel(), ROOT));
			} else {
				texts.add(createTreeNode(detailVo.getField() + "|" +"voucher", PREFIX1 + detailVo.getLabel(), detailVo.getLabel(), ROOT));
			}
		}
		root.addChildren(texts);
		root.addChildren(nums);
		allTreeNodeList.addAll(root.getChildren());
		tree.updateNode(root);
		tree.expand(root.getId());
		if( allTreeNodeList.isEmpty() ) {
			this.getPageCache().remove(TREE_NODE_CACHE);
		}else {
			Map<String, TreeNode> treeNodeMap = new LinkedHashMap<String, TreeNode>(16);
			allTreeNodeList.forEach(node -> {TreeNode node2 = treeNodeMap.put(node.getId(), node);});
			this.getPageCache().put(TREE_NODE_CACHE, toByteSerialized(treeNodeMap));
		}
		ComboEdit comboEdit = this.getControl(RETURNVALUE);
		List<ComboItem> items = new ArrayList<ComboItem>(16);
		if( !nums.isEmpty() ){
			for( TreeNode num : nums ){
				items.add(new ComboItem(new LocaleString(num.getData().toString()), num.getId().split("\\|")[0]));
			}
		}
		comboEdit.setComboItems(items);
	}

	/**
	 * Builds the EB dataset tree and caches its nodes. For a new formula, it adds a row for each
	 * dimension in EB_DIM and stores the dimension's member model on that row, which is always the
	 * last row right after the add.
	 */
	private void initEBModelTree(boolean isEdit) {
		String modelNum = ((DynamicObject)this.getModel().getValue(EBMODEL)).getString("shownumber");
		String dataSetNum = ((DynamicObject)this.getModel().getValue(EBMODEL_SEL)).getString("number");
		List<EbDimVo> ebDimVos = VDataFormulaServiceHelper.getDim(modelNum, dataSetNum);
		TreeView tree = this.getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setId(ROOT);
		root.isDisabled();
		tree.addNode(root);
		List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);
		createEBDimensionNode(root, ebDimVos,allTreeNodeList);
		tree.updateNode(root);
		tree.expand(root.getId());
		if( allTreeNodeList.isEmpty() ){
			this.getPageCache().remove(TREE_NODE_CACHE);
		}else {
			Map<String, TreeNode> treeNodeMap = new LinkedHashMap<String, TreeNode>(16);
			allTreeNodeList.forEach(node -> {TreeNode node1 = treeNodeMap.put(node.getId(), node);});
			this.getPageCache().put(TREE_NODE_CACHE, toByteSerialized(treeNodeMap));
		}

		if( !isEdit ) {
			for (EbDimVo ebDimVo : ebDimVos) {
				if (EB_DIM.contains(ebDimVo.getNumber())) {
					this.addEntryRow(ebDimVo.getName(), "", null, DIM, ebDimVo.getNumber(),
							ebDimVo.getNumber() + "|" +DIM);
					EntryGrid entryEntity = (EntryGrid) getControl(ENTRYENTITY);
					DynamicObject[] entities = entryEntity.getEntryData().getDataEntitys();
					this.getModel().setValue(ENTRYENTITY_MEMMODEL, ebDimVo.getMemberModel(), entities.length - 1);
				}
			}
		}
	}

	/**
	 * Each EB dimension yields a dimension node and two children, name and number, whose parent id
	 * is the dimension node id.
	 */
	private void createEBDimensionNode(TreeNode root, List<EbDimVo> ebDimVos, List<TreeNode> nodeList) {
		String localName = ResManager.loadKDString("名称", "VDataFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]);
		String localNumber = ResManager.loadKDString("编码", "VDataFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]);

		for (EbDimVo ebDimVo : ebDimVos) {

			String dimNodeId = ebDimVo.getNumber() + "|" + DIM;
			TreeNode dimNode = createTreeNode(dimNodeId, PREFIX1 + ebDimVo.getName(), ebDimVo.getName(), ROOT);
			nodeList.add(dimNode);
			root.addChild(dimNode);

			TreeNode nameNode = createTreeNode(ebDimVo.getNumber() + "|" + NAME, PREFIX1 + localName, ebDimVo.getName() + "-" + localName, dimNodeId);
			nodeList.add(nameNode);
			dimNode.addChild(nameNode);

			TreeNode numNode = createTreeNode(ebDimVo.getNumber() + "|" + NUMBER, PREFIX1 + localNumber, ebDimVo.getName() + "-" + localNumber, dimNodeId);
			nodeList.add(numNode);
			dimNode.addChild(numNode);

		}
	}

	/**
	 * Builds the ext-model tree from BCM_DIM plus the extends model's dimensions, with property
	 * lists looked up in the merge model. Ext fields come after the dimensions and source entity.
	 * For a new formula, it then adds rows for the first seven dimension nodes in cache order,
	 * which are normally the BCM_DIM dimensions.
	 */
	private void initExtModelTree(boolean isEdit) {
		long modelId = ((DynamicObject) this.getModel().getValue(BCMMODEL)).getLong(ID);
		long extendId = ((DynamicObject) this.getModel().getValue(EXTMODEL)).getLong(ID);
		ExtendsModel extendsModel = new ExtendsModel(Long.valueOf(extendId));
		List<String> allDim = new ArrayList<String>(BCM_DIM);
		List<String> extDim = extendsModel.getDimFieldEntry().stream().map(entry -> entry.getDimension().getNumber()).collect(Collectors.toList());
		List<String> extCol = extendsModel.getExtFieldEntry().stream().map(entry -> entry.getExtField().getNumber()).collect(Collectors.toList());
		allDim.addAll(extDim);
		Map<String, DimPropList> propMap = new HashMap<String, DimPropList>(16);
		for (String dim : allDim) {
			long dimensionId = MemberReader.getDimensionIdByNum(modelId, dim);
			propMap.put(dim, DimPropList.getDimPropList(dimensionId));
		}

		this.initTreeNode(allDim, extCol, propMap, extendsModel);
		if (!isEdit) {
			String cache = this.getPageCache().get(TREE_NODE_CACHE);
			if (StringUtils.isNotEmpty(cache)) {
				LinkedHashMap<String, TreeNode> treeNodeMap = (LinkedHashMap<String, TreeNode>) deSerializedBytes(cache);
				Map<String, String> dimNumber2Name = MemberReader.getDimNumberMapNameById(this.getModelId());
				int i = 0;
				for (Map.Entry<String, TreeNode> nodeEntry : treeNodeMap.entrySet()) {
					if (i >= 7)
						break;
					String nodeId = nodeEntry.getValue().getId();
					if (!nodeId.endsWith(DIM))
						continue;
					String dimNumber = nodeEntry.getValue().getId().split("\\|")[0];
					addEntryRow(dimNumber2Name.get(dimNumber), "", null, DIM, dimNumber, nodeId);
					i++;
				}
			}
			getView().updateView(ENTRYENTITY);
		}
	}

	/**
	 * Builds a flat integration tree with ids prop+"|integrate". Entity metadata also gets child
	 * nodes labelled "parent_child". Numeric fields get PREFIX2 and are recorded as measures;
	 * other fields get PREFIX1. Metadata of any other type gets no prefix, so its fields can never
	 * float. An empty list clears the tree and its caches.
	 */
	private void initIntegrateTreeData(List<IntegrateProperty>  integratePropertyList) {
		Map<String, TreeNode> treeNodeMap = new LinkedHashMap<String, TreeNode>(16);
		Map<String,String> metricMap=new LinkedHashMap<>(16);
		if(!integratePropertyList.isEmpty()){
			TreeView tree = this.getView().getControl(TREEVIEW_AP);
			tree.deleteAllNodes();
			TreeNode root = new TreeNode();
			root.setId(ROOT);

			integratePropertyList.forEach(integrateProperty -> {
				String propNumber=integrateProperty.getPropNumber();
				String treeNodeNumber = propNumber + "|" + INTEGRATE;
				String propLabel = integrateProperty.getPropLabel();
				String dataType = integrateProperty.getDataType();
				TreeNode firstMetadataNode = createTreeNode(treeNodeNumber, propLabel, propLabel, ROOT);
				firstMetadataNode.setType(dataType);
				treeNodeMap.put(treeNodeNumber,firstMetadataNode);
				String metadataType = (String) this.getModel().getValue(METADATATYPE);
				if(MetaDataTypeEnum.ENTITY.getType().equals(metadataType)) {
					if(METADATANUMTYPE.contains(dataType)){
						firstMetadataNode.setText(PREFIX2 + firstMetadataNode.getText());
						metricMap.put(propNumber, propLabel);
					}else{
						firstMetadataNode.setText(PREFIX1 + firstMetadataNode.getText());
					}
					List<IntegrateProperty> childPropertyList = integrateProperty.getChildPropertyList();
					if(childPropertyList != null && !childPropertyList.isEmpty()) {
						childPropertyList.forEach(childproperty -> {
							String childPropNumber = childproperty.getPropNumber();
							String childNodeNumber = childPropNumber + "|" + INTEGRATE;
							String childPropLabel = childproperty.getPropLabel();
							String childDataType = childproperty.getDataType();
							TreeNode childMetadataNode = createTreeNode(childNodeNumber, propLabel+"_"+childPropLabel, propLabel+"_"+childPropLabel, treeNodeNumber);
							childMetadataNode.setType(childDataType);
							treeNodeMap.put(childNodeNumber,childMetadataNode);
							if(METADATANUMTYPE.contains(childDataType)){
								childMetadataNode.setText(PREFIX2 + childMetadataNode.getText());
								metricMap.put(childPropNumber,propLabel+"_"+childPropLabel);
							}else{
								childMetadataNode.setText(PREFIX1 + childMetadataNode.getText());
							}

							firstMetadataNode.addChild(childMetadataNode);
						});
					}
				}else if(MetaDataTypeEnum.TABLE.getType().equals(metadataType)){
					if(TABLENUMTYPE.contains(dataType)){
						firstMetadataNode.setText(PREFIX2 + firstMetadataNode.getText());
						metricMap.put(propNumber, propLabel);
					}else if(dataType.startsWith(DECIMAL)){
						firstMetadataNode.setText(PREFIX2 + firstMetadataNode.getText());
						metricMap.put(propNumber, propLabel);
					}else{
						firstMetadataNode.setText(PREFIX1 + firstMetadataNode.getText());
					}
				}
				root.addChild(firstMetadataNode);
			});
			tree.addNode(root);
			tree.expand(root.getId());
			this.getPageCache().put(TREE_NODE_CACHE, toByteSerialized(treeNodeMap));
		}else{
			TreeView tree = this.getView().getControl(TREEVIEW_AP);
			tree.deleteAllNodes();
			this.getPageCache().remove(METANUMTYPE);
			this.getPageCache().remove(TREE_NODE_CACHE);
		}
		// The measure set is always written, even when empty, so checkMustInput never reads a
		// stale set. The return combo is refreshed from the same map.
		this.getPageCache().putBigObject(METRIC_FIELD, SerializationUtils.serializeToBase64(new HashSet<>(metricMap.keySet())));
		setMetricComboItems(metricMap);
	}

	/**
	 * A null or empty map leaves the return combo with no items.
	 */
	private void setMetricComboItems(Map<String,String> metricMap) {
		ComboEdit comboEdit = this.getControl(RETURNVALUE);
		List<ComboItem> items = new ArrayList<ComboItem>(16);
		if( metricMap != null && !metricMap.isEmpty() ){
			for( Map.Entry<String, String> kv : metricMap.entrySet() ){
				items.add(new ComboItem(new LocaleString(kv.getValue()), kv.getKey()));
			}
		}
		comboEdit.setComboItems(items);
	}

	/**
	 * Resets run between beginInit and endInit, so they are written without firing this plugin's
	 * change handling (which would otherwise cascade, e.g. METADATATYPE clearing the schema). The
	 * whole view is refreshed afterwards.
	 */
	private void cleanAllData() {
		this.getModel().beginInit();
		CLEAR_PROPERTY.forEach(e -> {
			if( !e.equals(METADATATYPE) ){
				this.getModel().setValue( e, null);
			}else{
				this.getModel().setValue( e, MetaDataTypeEnum.ENTITY.getType());
			}

		});
		this.getModel().setValue(ISEXT, false);
		this.getModel().setValue(RADIOGROUP_FIELD, "1");
		this.getModel().deleteEntryData(ENTRYENTITY);
		TreeView tree = this.getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
		this.setMetricComboItems(null);
		this.getModel().endInit();
		this.getView().updateView();
	}

	/**
	 * Builds the tree for the model getModelId resolves (merge, report, then EB). It holds only
	 * dimension nodes, with no source-entity or ext nodes.
	 */
	private void initBcmModelTree(boolean isEdit) {
		long modelId = this.getModelId();

		Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
		Map<String, DimPropList> propMap = new HashMap<String, DimPropList>(16);
		for (String dim : dimMap.keySet()) {
			long dimensionId = MemberReader.getDimensionIdByNum(modelId, dim);
			propMap.put( dim, DimPropList.getDimPropList(dimensionId) );
		}

		TreeView tree = this.getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setId(ROOT);
		root.isDisabled();
		tree.addNode(root);
		List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);
		createDimensionNode(new ArrayList<String>(dimMap.keySet()), propMap, root,allTreeNodeList);
		tree.updateNode(root);
		tree.expand(root.getId());
		if( allTreeNodeList.isEmpty() ){
			this.getPageCache().remove(TREE_NODE_CACHE);
		}else {
			Map<String, TreeNode> treeNodeMap = new LinkedHashMap<String, TreeNode>(16);
			allTreeNodeList.forEach(node -> {TreeNode node1 = treeNodeMap.put(node.getId(), node);});
			this.getPageCache().put(TREE_NODE_CACHE, toByteSerialized(treeNodeMap));
		}

	}

	/**
	 * Adds the rows for the clicked node. Single formulas then reorder the whole grid to tree
	 * order.
	 */
	public void treeNodeDoubleClick(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();
		String cache = this.getPageCache().get(TREE_NODE_CACHE);
		if( StringUtils.isNotEmpty(cache) ) {
			Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) deSerializedBytes(cache);
			addRightConditionRow(nodeId, treeNodeMap);
			if( this.isSingleFormula() ){
				this.sortEntryData(treeNodeMap);
			}
		}
	}

	/**
	 * EB nodes are resolved against a freshly fetched dimension list, and their rows carry the
	 * dimension's member model. A name or number node adds the parent dimension row first, then
	 * its own row with type "name" or "number". The member model is written to the row found by
	 * its field value.
	 */
	private void addRightConditionRow(String nodeId, Map<String, TreeNode> treeNodeMap) {
		if ( this.isEB() ){
			String modelNum = ((DynamicObject)this.getModel().getValue(EBMODEL)).getString("shownumber");
			String dataSetNum = ((DynamicObject)this.getModel().getValue(EBMODEL_SEL)).getString("number");
			List<EbDimVo> ebDimVos = VDataFormulaServiceHelper.getDim(modelNum, dataSetNum);
			String dim = nodeId.split("\\|")[0];
			Optional<EbDimVo> first = ebDimVos.stream().filter(dimVo -> dimVo.getNumber().equals(dim)).findFirst();
			if( nodeId.endsWith("|" +DIM) ){
				first.ifPresent(ebDimVo -> {
					this.addEntryRow(ebDimVo.getName(), "", null, DIM, dim, nodeId);
					this.getModel().setValue(ENTRYENTITY_MEMMODEL, ebDimVo.getMemberModel(), this.findRowIndex(nodeId));
				});
			}else if( nodeId.endsWith("|" +NUMBER) ||  nodeId.endsWith("|" +NAME) ){
				String number = nodeId.substring(nodeId.lastIndexOf('|') + 1);
				first.ifPresent(ebDimVo -> {
					this.addEntryRow(ebDimVo.getName(), "", null, DIM, dim, dim + "|" +DIM);
					this.getModel().setValue(ENTRYENTITY_MEMMODEL, ebDimVo.getMemberModel(), this.findRowIndex(dim + "|" +DIM));

					TreeNode treeNode = treeNodeMap.get(nodeId);
					this.addEntryRow(treeNode.getData().toString(), "", null, number, dim, nodeId);
					this.getModel().setValue(ENTRYENTITY_MEMMODEL, ebDimVo.getMemberModel(), this.findRowIndex(nodeId));

				});
			}
		}else if( nodeId.endsWith("|" +DIM) ){
			Map<String, String> dimName = MemberReader.getDimNumberMapNameById(this.getModelId());
			String dim = nodeId.split("\\|")[0];
			this.addEntryRow(SOURCEENTITY.equals(dim) ? ResManager.loadKDString("来源组织", "VDataFormulaPlugin_3", "fi-bcm-formplugin", new Object[0]) : dimName.get(dim), "", null, DIM, dim, nodeId);
		}else if( nodeId.endsWith("|" +NUMBER) ){
			addSecondLevelNode(nodeId, treeNodeMap, NUMBER);
		}else if( nodeId.endsWith("|" +NAME) ){
			addSecondLevelNode(nodeId, treeNodeMap, NAME);
		}else if( nodeId.endsWith("|" +PROPERTY) ){
			addSecondLevelNode(nodeId, treeNodeMap, PROPERTY);
		}else if(nodeId.endsWith("|" +INTEGRATE)){
			TreeNode treeNode = treeNodeMap.get(nodeId);
			this. addEntryRow(treeNode.getData().toString(), "", null,INTEGRATE, "", nodeId);
		}else if(nodeId.endsWith("|" +EPMVOUCHER)){
			TreeNode treeNode = treeNodeMap.get(nodeId);
			this. addEntryRow(treeNode.getData().toString(), "", null,EPMVOUCHER, "", nodeId);
		}else{
			TreeNode treeNode = treeNodeMap.get(nodeId);
			this.addEntryRow(treeNode.getData().toString(), "", null,EXT, "", nodeId);
		}
	}


	private int findRowIndex(String fieldValue) {
		DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
		for (int i = 0; i < rows.size(); i++) {
			if (fieldValue.equals(rows.get(i).getString(ENTRYENTITY_VALUE))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The base dialog builds single-value formulas; subclasses override this for multi-row
	 * formulas.
	 */
	protected boolean isSingleFormula(){return true;}

	/**
	 * An unset ext flag counts as false.
	 */
	protected boolean isExtFormula(){
		return this.getModel().getValue(ISEXT) != null && (Boolean)this.getModel().getValue(ISEXT);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String key = closedCallBackEvent.getActionId();
		if( Objects.nonNull(closedCallBackEvent.getReturnData()) ) {
			if ("bcm_formulaselect".equals(key)) {
				// Finishes a preview that needed concrete members for "$Cur" dimensions.
				Map<String, String> dimNumMap = (Map<String, String>) closedCallBackEvent.getReturnData();
				VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormulaFromView(this.getView(), isSingleFormula(), dimNumMap);
				Map<String, JSONArray> dimMap = (Map<String, JSONArray>) this.getView().getFormShowParameter().getCustomParam("FLOAT_INFO");
				formulaVo = VDataFormulaUtils.transferMultiRow(formulaVo,dimMap);
				showPreviewForm(formulaVo);
			} else if ( "memmodel".equals(key) ) {
				EntryGrid grid = this.getControl(ENTRYENTITY);
				int index = grid.getSelectRows()[0];
				if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
					// The chosen members' numbers are joined with commas, the same format
					// openMemModel splits for preselection.
					String condition = ((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).stream().map(e -> e.getNumber()).collect(Collectors.joining(","));
					this.getModel().setValue(ENTRYENTITY_CONDITION, condition, index);
				} else {
					this.getModel().setValue(ENTRYENTITY_CONDITION, "", index);
				}
			} else if(EPDM_DM.equals(key)){
				// The EPM model value is stored as "number,catalog number" and is set only when
				// the catalog number is found. A non-list result or an empty selection clears it.
				if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
					if(!((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).isEmpty()) {
						Object primaryKeyValue = ((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).get(0).getPrimaryKeyValue();
						DynamicObject one = QueryServiceHelper.queryOne(DataSourceTypeEnum.EPM_DATAMANAGE.getFormId(), "id,catalog.number", new QFilter("id", "=", primaryKeyValue).toArray());
						if(one!=null && StringUtils.isNotEmpty(one.getString("catalog.number"))) {
							this.getModel().setValue(EPMMODEL, ((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).get(0).getNumber() + "," + one.getString("catalog.number"));
						}
					}else {
						this.getModel().setValue(EPMMODEL, "");
					}
				}else {
					this.getModel().setValue(EPMMODEL, "");
				}
			}else {

				EntryGrid grid = this.getControl(ENTRYENTITY);
				if (grid.getSelectRows().length > 0) {
					int index = grid.getSelectRows()[0];
					if (key.equals(BCM_FORMULACONDITION) && Objects.nonNull(closedCallBackEvent.getReturnData())) {
						this.getView().getModel().setValue(ENTRYENTITY_CONDITION, closedCallBackEvent.getReturnData(), index);
					} else {
						if (closedCallBackEvent.getReturnData() != null) {
							DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
							// An empty selection clears the condition and both cache entries.
							// Otherwise the show text becomes the condition and the selection JSON
							// is cached under the row key and under the sign, which is the
							// dimension number or "SourceEntity".
							MultiF7Results mps = MultiF7Results.buildParam(doc);
							if (doc.isEmpty()) {
								this.getModel().setValue(ENTRYENTITY_CONDITION, null, index);
								this.getPageCache().remove(MULTI_F7 + this.getModel().getValue(ENTRYENTITY_VALUE, index));
								this.getPageCache().remove(key);
							} else {
								this.getModel().setValue(ENTRYENTITY_CONDITION, mps.getShowText(), index);
								this.getPageCache().put(MULTI_F7 + this.getModel().getValue(ENTRYENTITY_VALUE, index), SerializationUtils.toJsonString(mps.toList()));
								this.getPageCache().put(key, SerializationUtils.toJsonString(mps.toList()));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Checks permission on the formula first; a thrown exception is shown as a tip and stops the
	 * preview. The fetch string is byte-serialized into the preview form's parameters.
	 */
	private void showPreviewForm(VDataFormulaVo formulaVo) {

		try {
			VDataFormulaUtils.hasPermission(formulaVo);
		}catch( Exception e ){
			this.getView().showTipNotification(e.getMessage());
			return;
		}

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_formulapreview");
		formShowParameter.setCustomParam("PREVIEW_FORMULA", toByteSerialized(formulaVo.toFetchDataString()));
		formShowParameter.setCustomParam(ISSINGLEFORMULA, formulaVo.isSingleFormula());
		formShowParameter.setCustomParam(RETURN_FIELD,VDataFormulaUtils.getReturnField(this.getView(), isSingleFormula()));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Reorders rows by the rank of their field value in the node map's insertion order. The rows
	 * are read before the grid is cleared, then copied into freshly created rows, and the enable
	 * state of the mapping and condition cells is re-applied. For example, [Period|dim,
	 * Entity|name, Entity|dim] becomes [Entity|dim, Entity|name, Period|dim].
	 */
	private void sortEntryData(Map<String, TreeNode> treeNodeMap) {

		DynamicObject[] rows = ((EntryGrid)this.getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
		if( rows.length > 0 ){
			Map<String, Integer> sortMap = new HashMap<String, Integer>(16);
			int index = 0;
			for( String key : treeNodeMap.keySet() ){
				sortMap.put(key, Integer.valueOf(index));
				index++;
			}
			this.getModel().deleteEntryData( ENTRYENTITY );
			this.getModel().batchCreateNewEntryRow( ENTRYENTITY,rows.length);
			List<DynamicObject> entities = Arrays.stream(rows).sorted(Comparator.comparingInt(ind -> sortMap.get(ind.getString(ENTRYENTITY_VALUE)))).collect(Collectors.toList());
			index = 0;
			this.getModel().beginInit();
			for( DynamicObject dyn : entities ){
				this.getModel().setValue( ENTRYENTITY_FIELD, dyn.getString(ENTRYENTITY_FIELD), index );
				this.getModel().setValue( ENTRYENTITY_CONDITION, dyn.getString(ENTRYENTITY_CONDITION), index );
				this.getModel().setValue( ENTRYENTITY_ISFLOAT, Boolean.valueOf(dyn.getBoolean(ENTRYENTITY_ISFLOAT)), index );
				this.getModel().setValue( ENTRYENTITY_MAPPING, dyn.getDynamicObject(ENTRYENTITY_MAPPING), index );
				this.getModel().setValue( ENTRYENTITY_TYPE, dyn.getString(ENTRYENTITY_TYPE), index );
				this.getModel().setValue( ENTRYENTITY_DIM, dyn.getString(ENTRYENTITY_DIM), index );
				this.getModel().setValue( ENTRYENTITY_VALUE, dyn.getString(ENTRYENTITY_VALUE), index );
				this.getModel().setValue( ENTRYENTITY_MEMMODEL, dyn.getString(ENTRYENTITY_MEMMODEL), index );
				if( dyn.getBoolean( ENTRYENTITY_ISFLOAT ) ){
					this.getView().setEnable(Boolean.valueOf(true), index, new String[]{ENTRYENTITY_MAPPING});
					this.getView().setEnable(Boolean.valueOf(false), index, new String[]{ENTRYENTITY_CONDITION});
				}else {
					this.getView().setEnable(Boolean.valueOf(false), index, new String[]{ENTRYENTITY_MAPPING});
					this.getView().setEnable(Boolean.valueOf(true), index, new String[]{ENTRYENTITY_CONDITION});
				}
				index++;
			}
			this.getModel().endInit();
			this.getView().updateView(ENTRYENTITY);
		}
	}

	/**
	 * Opens the modal free-text condition editor, seeded with the current condition and captioned
	 * with the field name.
	 */
	private void openConditionForm(String name, String condition) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(BCM_FORMULACONDITION);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("condition", condition);
		fsp.setCaption(String.format(ResManager.loadKDString("%s条件设置", "VDataFormulaPlugin_13", "fi-bcm-formplugin", new Object[0]), name));
		CloseCallBack closeCallBack = new CloseCallBack(this, BCM_FORMULACONDITION);
		fsp.setCloseCallBack(closeCallBack);
		this.getView().showForm(fsp);
	}


	/**
	 * Opens the multi-member F7 for a dimension. The sign "SourceEntity" maps to the Entity
	 * dimension with a source-organization caption, and Intercompany uses its own form. The sign
	 * doubles as the callback action id and the cache key in closedCallBack. Single formulas also
	 * offer the report system variables.
	 */
	private void openMultiF7(String sign) {

		FormShowParameter para = new FormShowParameter();
		String dim;
		String captionPrefix = "";
		if( SOURCEENTITY.equals(sign) ){
			dim = DimTypesEnum.ENTITY.getNumber();
			captionPrefix = ResManager.loadKDString("来源组织", "VDataFormulaPlugin_3", "fi-bcm-formplugin", new Object[0]);
		}else{
			dim = sign;
		}
		Long dimensionId = MemberReader.getDimensionIdByNum(this.getModelId(), dim);
		DynamicObject dimensionDynById = MemberReader.getDimensionDynById(dimensionId);
		captionPrefix = "".equals(captionPrefix) ? dimensionDynById.getString("name") : captionPrefix;
		if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dim)){
			para.setFormId("bcm_mulmemberf7_tem_ic");
		}else {
			para.setFormId("bcm_mulmemberf7base_tem");
		}

		para.getOpenStyle().setShowType(ShowType.Modal);
		this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
		Map<String, Object> params = new HashMap<>(16);
		params.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
		params.put(DIMENSIONID, String.valueOf(dimensionId));
		params.put("sign", sign);
		if( isSingleFormula() ){
			params.put(SHOW_VAR, SystemVarsEnum.getReportVars());
		}
		para.setCustomParams(params);

		para.setCaption( String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin", new Object[0]), captionPrefix));
		CloseCallBack closeCallBack = new CloseCallBack(this, sign);
		para.setCloseCallBack(closeCallBack);
		this.getView().showForm(para);
	}

	/**
	 * Adds the parent dimension row before the field row, so a field never appears without its
	 * dimension. addEntryRow skips the parent row when it already exists. The dim column set here
	 * is what BTN_DEL uses to delete rows by dimension.
	 */
	private void addSecondLevelNode(String nodeId, Map<String, TreeNode> treeNodeMap, String number) {
		Map<String, String> dimName = MemberReader.getDimNumberMapNameById(this.getModelId());
		TreeNode treeNode = treeNodeMap.get(nodeId);
		String dim = nodeId.split("\\|")[0];
		this.addEntryRow(SOURCEENTITY.equals(dim) ? ResManager.loadKDString("来源组织", "VDataFormulaPlugin_3", "fi-bcm-formplugin", new Object[0]) : dimName.get(dim), "", null, DIM, dim, dim + "|" +DIM);
		this.addEntryRow(treeNode.getData().toString(), "", null, number, dim, nodeId);
	}

	/**
	 * Appends a row unless one with the same type and field value exists, and returns the row
	 * count afterwards. With two rows, a new row lands at index 2 and 3 is returned; a duplicate
	 * returns 2 and adds nothing. The row is created in init mode, then filled, with its mapping
	 * cell disabled.
	 */
	private int addEntryRow(String fieldName, String condition, DynamicObject mapping, String type, String dim, String fieldValue) {
		EntryGrid entryEntity = (EntryGrid) getControl(ENTRYENTITY);
		DynamicObject[] entities = entryEntity.getEntryData().getDataEntitys();
		boolean match = Arrays.stream(entities).anyMatch(ent -> ent.getString(ENTRYENTITY_TYPE).equals(type) && ent.getString(ENTRYENTITY_VALUE).equals(fieldValue));
		int current = entities.length;
		if (!match) {
			this.getModel().beginInit();
			this.getModel().createNewEntryRow(ENTRYENTITY);
			this.getModel().endInit();
			this.getModel().setValue(ENTRYENTITY_FIELD, fieldName, entities.length);
			this.getModel().setValue(ENTRYENTITY_CONDITION, condition, entities.length);
			this.getModel().setValue(ENTRYENTITY_MAPPING, mapping, entities.length);
			this.getModel().setValue(ENTRYENTITY_TYPE, type, entities.length);
			this.getModel().setValue(ENTRYENTITY_DIM, dim, entities.length);
			this.getModel().setValue(ENTRYENTITY_VALUE, fieldValue, entities.length);
			this.getView().setEnable(Boolean.valueOf(false), entities.length, new String[]{ENTRYENTITY_MAPPING});
			current = current + 1;
		}
		return current;
	}

	/**
	 * Node order matters: dimensions, then the source entity, then ext fields. The cached map
	 * keeps this order, and sorting and preloading rely on it.
	 */
	private void initTreeNode(List<String> allDim, List<String> extCol, Map<String, DimPropList> propMap, ExtendsModel extendsModel) {
		TreeView tree = this.getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setId(ROOT);
		root.isDisabled();
		tree.addNode(root);

		List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);
		this.createDimensionNode(allDim, propMap, root,allTreeNodeList);

		this.addSourceEntityNode(root,allTreeNodeList);

		this.createExtNode(extendsModel, extCol, root, allTreeNodeList);

		tree.updateNode(root);
		tree.expand(root.getId());
		if( allTreeNodeList.isEmpty() ) {
			this.getPageCache().remove(TREE_NODE_CACHE);
		}else {
			Map<String, TreeNode> treeNodeMap = new LinkedHashMap<String, TreeNode>(16);
			allTreeNodeList.forEach(node -> {TreeNode node1 = treeNodeMap.put(node.getId(), node);});
			this.getPageCache().put(TREE_NODE_CACHE, toByteSerialized(treeNodeMap));
		}
	}

	/**
	 * The source organization gets the same dimension, name and number nodes as a model dimension,
	 * but under the id "SourceEntity". The children's parent id is SOURCEENTITY itself.
	 */
	private void addSourceEntityNode(TreeNode root, List<TreeNode> nodeList) {
		String localName = ResManager.loadKDString("名称", "VDataFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]);
		String localNumber = ResManager.loadKDString("编码", "VDataFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]);
		String sourceName = ResManager.loadKDString("来源组织", "VDataFormulaPlugin_3", "fi-bcm-formplugin", new Object[0]);
		TreeNode sourceNode = createTreeNode(SOURCEENTITY +"|dim", PREFIX1 + sourceName, sourceName, ROOT);
		nodeList.add(sourceNode);
		root.addChild(sourceNode);

		TreeNode sourceNameNode = createTreeNode(SOURCEENTITY +"|name", PREFIX1 + localName, sourceName + "-" + localName, SOURCEENTITY);
		nodeList.add(sourceNameNode);
		sourceNode.addChild(sourceNameNode);

		TreeNode sourceNumNode = createTreeNode(SOURCEENTITY +"|number", PREFIX1 + localNumber, sourceName + "-" + localNumber, SOURCEENTITY);
		nodeList.add(sourceNumNode);
		sourceNode.addChild(sourceNumNode);
	}

	/**
	 * Text ext fields ("textext" mapping) are added first with PREFIX1, and numeric ones
	 * ("numext") after them with PREFIX2. Fields with any other mapping are not shown. The numeric
	 * fields also become the return-value options.
	 */
	private void createExtNode(ExtendsModel extendsModel, List<String> extCol, TreeNode root, List<TreeNode> allTreeNodeList) {
		List<String> numCols = new ArrayList<String>(10);
		for (String col : extCol) {
			FieldEntry entry = extendsModel.getFieldEntryByNumber(col);
			ExtField extField = entry.getExtField();
			if (extField.getMapped().contains("textext")) {
				TreeNode extNode = createTreeNode(extField.getNumber() + "|" + EXT,PREFIX1 + extField.getName(), extField.getName(), ROOT);
				allTreeNodeList.add(extNode);
				root.addChild(extNode);
			} else if (extField.getMapped().contains("numext")) {
				numCols.add(col);
			}
		}
		for (String numCol : numCols) {
			FieldEntry entry = extendsModel.getFieldEntryByNumber(numCol);
			ExtField extField = entry.getExtField();
			TreeNode extNode = createTreeNode(extField.getNumber() + "|" + EXT,PREFIX2 + extField.getName(), extField.getName(), ROOT);
			allTreeNodeList.add(extNode);
			root.addChild(extNode);
		}
		buildMoneyComboEdit(extendsModel, numCols);
	}

	/**
	 * Dimensions with no dimension record in the current model are skipped. Each remaining one
	 * gets name and number children plus one child per custom property, with id dim|prop|property.
	 */
	private void createDimensionNode(List<String> dims, Map<String, DimPropList> propMap, TreeNode root, List<TreeNode> nodeList) {
		String localName = ResManager.loadKDString("名称", "VDataFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]);
		String localNumber = ResManager.loadKDString("编码", "VDataFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]);
		for (String dim : dims) {
			DynamicObject dyn = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(this.getModelId(), dim));
			if( dyn != null ){
				String dimNodeId = dim + "|" +DIM;
				TreeNode dimNode = createTreeNode(dimNodeId, PREFIX1 + dyn.getString("name"), dyn.getString("name"), ROOT);
				nodeList.add(dimNode);
				root.addChild(dimNode);

				TreeNode nameNode = createTreeNode(dim + "|" +NAME, PREFIX1 + localName, dyn.getString("name") + "-" + localName, dimNodeId);
				nodeList.add(nameNode);
				dimNode.addChild(nameNode);

				TreeNode numNode = createTreeNode(dim + "|" +NUMBER, PREFIX1 + localNumber, dyn.getString("name") + "-" + localNumber, dimNodeId);
				nodeList.add(numNode);
				dimNode.addChild(numNode);

				if( propMap.containsKey(dim) ){
					DimPropList dimPropList = propMap.get(dim);
					for( String propNum : dimPropList.getPropList() ){
						String propName = ResManager.loadKDString("自定义属性 - %s", "VDataFormulaPlugin_2", "fi-bcm-formplugin", new Object[0]);
						String disName = String.format(propName, dimPropList.getFieldName(propNum));
						TreeNode propNode = createTreeNode(dim + "|" + propNum + "|" + PROPERTY, PREFIX1 + disName,dyn.getString("name") + "-" + disName, dimNodeId);
						nodeList.add(propNode);
						dimNode.addChild(propNode);
					}
				}

			}

		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String sourceKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		if (BCMMODEL.equals(sourceKey)) {
			setModelBeforeSelect(beforeF7SelectEvent, ApplicationTypeEnum.CM,BCMMODEL);
		}else if (RPTMODEL.equals(sourceKey))
			setModelBeforeSelect(beforeF7SelectEvent, ApplicationTypeEnum.RPT,"rptmodel");
		else if (sourceKey.equals(EXTMODEL)) {
			QFilter modelfFilter = new QFilter(ID, "in", MemberPermHelper.getLimitedModelListByUser());
			Object model = this.getModel().getValue(BCMMODEL);
			if( model == null ){
				this.getView().showTipNotification( ResManager.loadKDString("请选择“体系”。", "VDataFormulaPlugin_5", "fi-bcm-formplugin", new Object[0]) );
				beforeF7SelectEvent.setCancel(true);
			}else{
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(new QFilter("model","=",((DynamicObject) model).getLong(ID)),new QFilter("extendsgroup.grouptype","in",getNoEquityExtendGroupType())), null));
			}
		}else if(sourceKey.equals(EBMODEL)){
			HasPermDimObjResult perResult = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "epm_model");
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			if( perResult == null ){
				showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("1","=", 0)), null));
			}else{
				if( ! perResult.hasAllDimObjPerm() ){
					showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("id","in", perResult.getHasPermDimObjs() )), null));
				}
			}
		} else if(sourceKey.equals(EBMODEL_SEL)){
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			Object model = this.getModel().getValue(EBMODEL);
			if( model instanceof DynamicObject ){
				showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("model","=", this.getModelId() )), null));
			}else {
				showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("1","=", 0 )), null));
			}
		}else if(sourceKey.equals(ENTRYENTITY_MAPPING)){
			Map<String, Set<String>> dimMap = (Map<String, Set<String>>) getFormCustomParam("FLOAT_INFO");
			Map<String, String> shortMap = MemberReader
					.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(this.getFormCustomParam("KEY_MODEL_ID")));
			List<String> dims = new ArrayList<String>(10);
			for( String shortDim : dimMap.keySet() ){
				dims.add(shortMap.getOrDefault(shortDim, shortDim));
			}
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.setListFilterParameter(new ListFilterParameter(
					Arrays.asList(new QFilter("model", "=", this.getFormCustomParam("KEY_MODEL_ID")),
							new QFilter("number", "in", dims) ), null));

		}else if(sourceKey.equals(ISCMETADATA)){
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilterList = ((BasedataEdit)this.getControl(ISCMETADATA)).getQFilters();
			if (qFilterList == null)
				qFilterList = new ArrayList<>();
			MetaDataTypeEnum metaDataTypeEnum = MetaDataTypeEnum.getByType((String) this.getModel().getValue(METADATATYPE));
			if (metaDataTypeEnum != null) {
				qFilterList.add(new QFilter("type","=",metaDataTypeEnum.getType()));
			}else {
				this.getView().showTipNotification( ResManager.loadKDString("请先选择集成对象类型。", "VDataFormulaPlugin_9", "fi-bcm-formplugin", new Object[0]) );
				beforeF7SelectEvent.setCancel(true);
			}
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
	}

	/**
	 * Lists models of the given application type from the user's limited model list, or models
	 * granted through the role check. The custom parameter tells the list not to add its default
	 * filter.
	 */
	private void setModelBeforeSelect(BeforeF7SelectEvent beforeF7SelectEvent,ApplicationTypeEnum applicationTypeEnum,String modelKEy) {
		QFilter modelFilter = new QFilter("reporttype","=",applicationTypeEnum.getOIndex());
		modelFilter.and(new QFilter(ID, "in", MemberPermHelper.getLimitedModelListByUser()));
		QFilter roleIds = new QFilter(ID,"in", BcmFunPermissionHelper.getRoleModel
                (Long.parseLong(RequestContext.get().getUserId()),"bcm_model", applicationTypeEnum, "bcm_templatelist","47150e89000000ac"));
        modelFilter.or(roleIds);

		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilterList = ((BasedataEdit)this.getControl(modelKEy)).getQFilters();
		if (qFilterList == null){qFilterList = new ArrayList<>();}
		qFilterList.add(modelFilter);
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		beforeF7SelectEvent.getFormShowParameter().setCustomParam("noNeedDefaultQFilter", true);
	}

	/**
	 * Keeps the index of every group type except EQUITY.
	 */
	private List<String> getNoEquityExtendGroupType() {
		return Arrays.stream(ExtendDimGroupType.values()).filter(value -> value != ExtendDimGroupType.EQUITY).map(ExtendDimGroupType::getIndex).collect(Collectors.toList());
	}

	/**
	 * New formulas start on the merge-model source with every other source's fields hidden.
	 */
	private void setDefaultSource() {
		this.getView().getModel().setValue(SOURCE, DataSourceTypeEnum.MERGE_MODEL.getType());
		this.getView().setVisible(false,RPTMODEL, EBMODEL, EBMODEL_SEL, DataSourceTypeEnum.EPM_DATAMANAGE.getMark(), EXTMODEL,
				RETURNVALUE, METADATATYPE, ISCMETADATA, EPMMODEL,EPMTYPE);
	}

	@Override
	public long getModelId() {
		if(this.getControl(BCMMODEL)!=null && this.getModel().getValue(BCMMODEL) instanceof DynamicObject) {
			return ( (DynamicObject) this.getModel().getValue(BCMMODEL) ).getLong(ID);
		}
		if(this.getControl(RPTMODEL)!=null && this.getModel().getValue(RPTMODEL) instanceof DynamicObject) {
			return ( (DynamicObject) this.getModel().getValue(RPTMODEL) ).getLong(ID);
		}
		if(this.getControl(EBMODEL)!=null && this.getModel().getValue(EBMODEL) instanceof DynamicObject) {
			return ( (DynamicObject) this.getModel().getValue(EBMODEL) ).getLong(ID);
		}
		return super.getModelId();
	}

	@Override
	public String getModelNumber() {
		if(this.getControl(BCMMODEL)!=null && this.getModel().getValue(BCMMODEL) instanceof DynamicObject) {
			return ( (DynamicObject) this.getModel().getValue(BCMMODEL) ).getString(NUMBER);
		}
		if(this.getControl(RPTMODEL)!=null && this.getModel().getValue(RPTMODEL) instanceof DynamicObject) {
			return ( (DynamicObject) this.getModel().getValue(RPTMODEL) ).getString(NUMBER);
		}
		if(this.getControl(EBMODEL)!=null && this.getModel().getValue(EBMODEL) instanceof DynamicObject) {
			return ( (DynamicObject) this.getModel().getValue(EBMODEL) ).getString(NUMBER);
		}
		return super.getModelNumber();
	}

	private TreeNode createTreeNode(String id, String text, String data, String parent) {
		TreeNode treeNode = new TreeNode();
		treeNode.setId(id);
		treeNode.setText(text);
		treeNode.setData(data);
		treeNode.setParentid(parent);
		return treeNode;
	}

	/**
	 * Offers the EPM source only when the "iscx_catalog" entity metadata loads; a null result or
	 * any exception hides that option. The metadata type combo is filled and defaults to ENTITY.
	 */
	private void buildComboEdit() {
		ComboEdit comboEdit = (ComboEdit) this.getControl(SOURCE);
		List<ComboItem> items = new ArrayList<ComboItem>(16);
		boolean showEPM = true;
		try{
			MainEntityType catalog = EntityMetadataCache.getDataEntityType("iscx_catalog");
			showEPM = catalog != null;
		}catch ( Exception e ){
			showEPM = false;
		}

		for( DataSourceTypeEnum dataSourceTypeEnum : DataSourceTypeEnum.values() ){
			if( !showEPM && dataSourceTypeEnum == DataSourceTypeEnum.EPM_DATAMANAGE ){
				continue;
			}
			items.add(new ComboItem(new LocaleString(dataSourceTypeEnum.getName()), dataSourceTypeEnum.getType()));
		}
		comboEdit.setComboItems(items);
		ComboEdit metaTypeEdit = (ComboEdit) this.getControl(METADATATYPE);
		List<ComboItem> metaTypes = new ArrayList<ComboItem>(16);
		for( MetaDataTypeEnum metaDataTypeEnum : MetaDataTypeEnum.values() ){
			metaTypes.add(new ComboItem(new LocaleString(metaDataTypeEnum.getName()), metaDataTypeEnum.getType()));
		}
		metaTypeEdit.setComboItems(metaTypes);
		this.getView().updateView(METADATATYPE);
		this.getModel().setValue(METADATATYPE,MetaDataTypeEnum.ENTITY.getType());
	}

	/**
	 * Numeric ext fields become the return-value options, and the first one is selected
	 * automatically. A null model leaves the combo empty and the value untouched.
	 */
	private void buildMoneyComboEdit(ExtendsModel extendsModel, List<String> extCols) {
		ComboEdit comboEdit = (ComboEdit) this.getControl(RETURNVALUE);
		List<ComboItem> items = new ArrayList<ComboItem>(16);
		if( extendsModel != null ){
			for( String extCol : extCols ){
				items.add(new ComboItem(new LocaleString(extendsModel.getFieldEntryByNumber(extCol).getExtField().getName()), extendsModel.getFieldEntryByNumber(extCol).getExtField().getNumber()));
			}
		}
		comboEdit.setComboItems(items);
		if(!items.isEmpty()) {
			this.getModel().setValue(RETURNVALUE, items.get(0).getValue());
		}
	}
}
