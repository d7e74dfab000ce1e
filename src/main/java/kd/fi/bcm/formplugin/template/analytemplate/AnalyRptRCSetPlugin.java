/*
 * Lets the user lay out the dimensions of an analysis report area by dragging text fields between
 * four panels: select (available), common, row and column. Each panel's content lives in the page
 * cache as a JSON list of field keys, each "bcm_" plus a lowercase number, built on first use from
 * the position info in the "ps" parameter, either from the model's dimensions or from an extended
 * model's fields. Beside each list the cache holds a list of plain numbers, a key-to-name map and
 * a key-to-sequence map. The load methods push panel metadata to the client, and bindCtrlMapping
 * then registers a text property and control for every key so the fields can be shown and dragged.
 * Drops and measure selection rewrite the cached lists, and the OK button writes the number lists
 * back into the stored area position, optionally clearing its headers and float areas, then
 * returns it to the parent.
 */
package kd.fi.bcm.formplugin.template.analytemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.analytemplate.util.RptAnalyModelUtil;
import kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum;
import kd.fi.bcm.spread.domain.enums.VDataTypeEnum;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RptAnalySourceModel;

import org.apache.commons.lang3.StringUtils;

public class AnalyRptRCSetPlugin extends AbstractTemplateBasePlugin {

	private static final String ANALYRPT = "analyrpt_";

	private static final String SELECT_PANEL = "selectpanel";

	private static final String COMMON_PANEL = "commonpanel";

	private static final String ROW_PANEL = "rowpanel";

	private static final String COL_PANEL = "colpanel";

	private static final String SELECT = "select";

	private static final String COMMON = "common";

	private static final String ROW = "row";

	private static final String COL = "col";

	/**
	 * Page-cache key for the JSON list of field keys in the select panel; COMMON, ROW and COL
	 * above are the keys for the other three panels' lists.
	 */
	private static final String ALL = "all";

	/**
	 * Page-cache keys for the plain-number lists, where each field key loses its four-character
	 * bcm_ prefix and the measure placeholder becomes the chosen measures; these are what the OK
	 * button writes back.
	 */
	private static final String ROWLIST = "rowlist";

	private static final String COLLIST = "collist";

	private static final String SELECTLIST = "selectlist";

	private static final String COMMONLIST = "commonlist";

	/**
	 * Page-cache key for the JSON map from field key to the display name written into each dynamic
	 * field.
	 */
	private static final String ALL_NAME = "map";

	/**
	 * Page-cache key for the JSON map from field key to its sequence value; the measure
	 * placeholder gets "999".
	 */
	private static final String ALL_SEQ = "seq";

	/**
	 * Prepended to every dimension display name stored in the name map.
	 */
	protected static final String PREFIX1 = "Abc ";

	protected static final String PREFIX2 = " #  ";

	/**
	 * Suffix that marks the measure placeholder; its full key is bcm_#measure, and any dragged key
	 * ending with it is treated as the measure.
	 */
	private static final String MEASURE = "#measure";
	
	private static final String NUMBER = "number";

	/**
	 * Page-cache key for the byte-serialized list of chosen measure numbers; it is also the
	 * close-callback id of the measure selection form.
	 */
	public static final String MEASURESELECT = "measureselect";

	/**
	 * Page-cache key recording which side holds the measure, stored as ROWMEASURE or COLMEASURE.
	 */
	public static final String MEASUREPOS = "measurepos";

	/**
	 * Keys of the row and column measure buttons; the same strings are stored as the MEASUREPOS
	 * value.
	 */
	public static final String ROWMEASURE = "rowmeasure";

	public static final String COLMEASURE = "colmeasure";
	 

	/**
	 * Re-registers the dynamic fields on every request from the "<panel>Fields" cache entries; on
	 * first open those entries are still empty, so nothing is added until afterCreateNewData fills
	 * them.
	 */
	@Override
	public void initialize() {
		super.initialize();
		bindCtrlMapping();
	}

	/**
	 * Builds a draggable, droppable TextEdit for any key starting with bcm_, the prefix of every
	 * dynamic dimension field, because those fields have no control in the static form.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		// 为动态添加的字段创建可拖拽的文本控件
		if (ctrlKey.startsWith("bcm_")) {
			TextEdit edit = new TextEdit();
			edit.setKey(ctrlKey);
			edit.setModel(getModel());
			edit.setView(getView());
			edit.setDraggable(true);
			edit.setDroppable(true);
			e.setControl(edit);
		}

	}

	/**
	 * Hands the framework a clone of the entity type, so the TextProp properties added in
	 * addTextFieldToMainEntity go onto this copy rather than onto the original type object.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Handles the client's drop event; only bcm_ fields can be dragged, and a drop onto a field or
	 * panel reshuffles the cached lists and redraws all four panels.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		String name = e.getEventName();
		if ("drop".equals(name)) {
			String eventArgs = e.getEventArgs();
			// translateMessage turns the event text into target and source, for example
			// ["rowpanel","bcm_entity"] gives target rowpanel and source bcm_entity.
			String[] msg = translateMessage(eventArgs);
			String target = msg[0];// 目标
			String source = msg[1];// 执行拖动的字段
			// 拖拽进行字段调换
			if (source.startsWith("bcm_")) {
				// The measure may only be dropped on the row or column panel itself; dropping it
				// onto a field inside those panels is refused as well, because the target is then
				// that field's key.
				if (source.endsWith(MEASURE) && !COL_PANEL.equals(target) && !ROW_PANEL.equals(target)) {
					getView().showTipNotification(ResManager.loadKDString("度量字段只可以放置在行维或者列维。", "AnalyRptRCSetPlugin_3",
							"fi-bcm-formplugin", new Object[0]));
					return;
				}
				// interChange has already rewritten the cached lists; each panel is first replaced
				// on the client with an empty flex panel, then reloaded with its current items,
				// and bindCtrlMapping re-registers the fields so their names appear.
				if (interChange(target, source)) {
					FlexPanelAp selectpanel = new FlexPanelAp();
					selectpanel.setKey(SELECT_PANEL);

					FlexPanelAp colpanel = new FlexPanelAp();
					colpanel.setKey(COL_PANEL);

					FlexPanelAp rowpanel = new FlexPanelAp();
					rowpanel.setKey(ROW_PANEL);

					FlexPanelAp commonpanel = new FlexPanelAp();
					commonpanel.setKey(COMMON_PANEL);
					updateControlMetadata(SELECT_PANEL, selectpanel.createControl());
					updateControlMetadata(COMMON_PANEL, commonpanel.createControl());
					updateControlMetadata(COL_PANEL, colpanel.createControl());
					updateControlMetadata(ROW_PANEL, rowpanel.createControl());
					loadAllEntry(template);
					loadCommonEntry(template);
					loadRowEntry(template);
					loadColEntry(template);
					bindCtrlMapping();

					// Stores the data entity, which now holds the dynamic field values, in the
					// model cache for this page and marks the data as changed.
					RedisModelCache cache = new RedisModelCache((IRefrencedataProvider) this.getView().getService(IDataModel.class), this.getModel().getDataEntityType(), this.getView().getPageId());
					cache.storeAll(this.getModel().getDataEntity());
					this.getModel().setDataChanged(true);
				} else {// 一个维度
					getView().showTipNotification(
							ResManager.loadKDString("行维或列维至少保留1个维度。", "TemplateRankSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
				}

			}
		}
	}

	/**
	 * Sends an updateControlMetadata client action for the given control key; a panel built with
	 * no items gets an explicit empty items array, so an emptied panel is sent with no children.
	 */
	private void updateControlMetadata(String key, Map<String, Object> ctl) {
		List<Object> paras = new ArrayList<>(2);
		paras.add(key);
		if (ctl.get("items") == null) {
			ctl.put("items", new Object[0]);
		}
		paras.add(ctl);
		getView().getService(IClientViewProxy.class).addAction("updateControlMetadata", paras);
	}

	// 注册事件
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Listens to the OK button and the two measure buttons.
		addClickListeners("btn_ok", ROWMEASURE, COLMEASURE);

	}

	@Override
	public void click(EventObject evt) {
		// The OK button checks in order: a measure must be chosen unless the source's data type is
		// CM, the row and column panels must each hold at least one field, and a layout that
		// differs from the stored one needs confirmation before it is saved.
		super.click(evt);
		String opkey = ((Control) evt.getSource()).getKey();
		switch (opkey) {
		case "btn_ok":
			if (getRptAnalySourceModel().getvDataTypeEnum() != VDataTypeEnum.CM && StringUtils.isEmpty(getPageCache().get(MEASURESELECT))) {
				getView().showTipNotification(ResManager.loadKDString("请选择度量字段。", "MeasureSelectPlugin_1", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			if (getColEntry().isEmpty() || getRowEntry().isEmpty()) {// 行列是否为空
				getView().showTipNotification(
						ResManager.loadKDString("行维或列维至少保留1个维度。", "TemplateRankSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
				return;
			} else {
				// A changed layout goes through confirmCallBack, which saves with headers and
				// float areas cleared; an unchanged one is saved at once and keeps them.
				if(isRCSetChange()){
					getView().showConfirm(ResManager.loadKDString("修改布局将清空该区域的条件设置，是否确认修改？", "TemplateRankSettingPlugin_3",
							"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_ok", this));
				}else{
					handleAreaRangAndClose(false);
					break;
				}
				
			}

			return;
		// Both measure buttons open the same selection form, but only for a merge-model source
		// that is not MDD and names an extended model; the offered measures are the extended
		// fields whose mapping contains numext.
		case "rowmeasure":
		case "colmeasure":
			RptAnalySourceModel sourceModel = getRptAnalySourceModel();
			if(sourceModel != null && sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL
			&& !sourceModel.isMDD() && StringUtils.isNotEmpty(sourceModel.getExtModel())) { //合并报表的单表模型
				ExtendsModel extendsModel = ExtendService.existExtendModel(sourceModel.getExtModel(), MemberReader.findModelNumberByShowNum(sourceModel.getBcmShowNumber()));
				List<String> extCol = extendsModel.getExtFieldEntry().stream().map(entry -> entry.getExtField().getNumber()).collect(Collectors.toList());
				List<Map<String, Object>> measures = new ArrayList<>(16);
				for (String col : extCol) {
					FieldEntry entry = extendsModel.getFieldEntryByNumber(col);
					ExtField extField = entry.getExtField();
					if (extField.getMapped().contains("numext")) {// 扩展度量
						Map<String, Object> map = new HashMap<>(16);
						map.put("id", extField.getId());
						map.put("number", extField.getNumber());
						map.put("name", extField.getName());
						measures.add(map);
					}
				}
				// The pressed button decides which cached number list supplies the preselected
				// measures and where updateDimList later places the result.
				getPageCache().put(MEASUREPOS, opkey);
				openMeasureSelectForm(measures);
			}
			
		}
	
	}

	/**
	 * Compares the stored area's commons, rows and cols, lowercased, with the cached number lists
	 * by size and containsAll, so order does not count: stored rows [Entity, Account] against
	 * cached [account, entity] is unchanged. A missing position, or one whose three lists are all
	 * empty, counts as unchanged, so a first layout is saved without confirmation.
	 */
	public Boolean isRCSetChange(){
		String area = (String) getFormCustomParam("area");
		PositionInfo pos = 	getSpreadModel().getAreaManager().searchStorePositionInfo(area);
			if(pos!=null && pos.getAnalyPosInfo() !=null  ){
				if(pos.getAnalyPosInfo().getCommons().isEmpty() && pos.getAnalyPosInfo().getRows().isEmpty() && pos.getAnalyPosInfo().getCols().isEmpty()){
					return false;
				}
				List<String> sCommonList = pos.getAnalyPosInfo().getCommons().stream().map(l->l.toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
				List<String> sRowList =  pos.getAnalyPosInfo().getRows().stream().map(l->l.toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
				List<String> sColList = pos.getAnalyPosInfo().getCols().stream().map(l->l.toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
				List<String> commonList = getCommonList();
				List<String> rowList = getRowList();
				List<String> colList = getColList();
				if(sCommonList.size()==commonList.size() && sCommonList.containsAll(commonList)){
					if(sRowList.size()==rowList.size() &&sRowList.containsAll(rowList)){
						if(sColList.size()==colList.size() &&sColList.containsAll(colList)){
							return false;
						}else{
							return true;
						}
					}else{
						return true;
					}
					
				}else{
					return true;
				}
							
			}
			return false;
			
	}
	
	private void openMeasureSelectForm(List<Map<String, Object>> measures) {
		// Opens bcm_measureselect modally with the model id, the available measures and the
		// current row or column number list chosen by MEASUREPOS; the result comes back in
		// closedCallBack under the MEASURESELECT action id.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_measureselect");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		getRptAnalySourceModel();
		// 取横向或纵向已选度量
		parameter.setCustomParam("measure", measures);
		// If MEASUREPOS holds neither button key the preselection stays empty.
		List<String> selMeasures = new ArrayList<>(16);
		if (COLMEASURE.equals(getPageCache().get(MEASUREPOS))) {
			selMeasures = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(COLLIST), List.class);

		} else if (ROWMEASURE.equals(getPageCache().get(MEASUREPOS))) {
			selMeasures = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(ROWLIST), List.class);

		}
		parameter.setCustomParam("measure", measures);
		parameter.setCustomParam("selectedmeasure", selMeasures);
		CloseCallBack closeCallBack = new CloseCallBack(this, MEASURESELECT);
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// A returned list replaces MEASURESELECT, and updateDimList then expands the measure
		// placeholder into those numbers on the side named by MEASUREPOS; closing the form with no
		// data keeps the previous choice.
		super.closedCallBack(evt);
		String closeId = evt.getActionId();
		if (MEASURESELECT.equals(closeId) && evt.getReturnData() != null) {
			@SuppressWarnings("unchecked")
			List<String> measures = (List<String>) evt.getReturnData();
			getPageCache().put(MEASURESELECT, toByteSerialized(measures));
			// 按所选度量更新行列维度列表
			updateDimList();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Only a Yes answer to the layout-change confirmation saves, and that save clears the
		// area's headers and float areas.
		super.confirmCallBack(e);
		String key = e.getCallBackId();
		if ("btn_ok".equals(key) && MessageBoxResult.Yes == e.getResult()) {
			handleAreaRangAndClose(true);
		}

	}

	private void handleAreaRangAndClose(boolean isClear) {
		// Rewrites the stored area position from the cached number lists and hands it back to the
		// parent form. Each list is cleared and refilled, every cached entry translated through
		// the field maps to the value under the "number" key; entries found in neither map are
		// dropped.
		getTemplateModel();
		String area = (String) getFormCustomParam("area");
		PositionInfo pos = 	getSpreadModel().getAreaManager().searchStorePositionInfo(area);
		pos.getAnalyPosInfo().getCommons().clear();
		pos.getAnalyPosInfo().getRows().clear();
		pos.getAnalyPosInfo().getCols().clear();
		Map<String, Map<String, Object>> maps  = RptAnalyModelUtil.getMustInuptFields(getPositionInfo().getAnalyPosInfo());//必录字段
		Map<String, Map<String, Object>> allMaps = RptAnalyModelUtil.getFieldNames(getPositionInfo().getAnalyPosInfo());
		// Must-input fields are put last, so their entries replace same-key entries from
		// getFieldNames.
		allMaps.putAll(maps);
		List<String> commonList = getCommonList();
		List<String> rowList = getRowList();
		List<String> colList = getColList();
		List<String> nCommonList = new ArrayList<>(16);
		List<String> nRowList = new ArrayList<>(16);
		List<String> nColList = new ArrayList<>(16);
		for(String s: commonList){
			if(allMaps.get(s) ==null){
				continue;
			}
			nCommonList.add((String) allMaps.get(s).get(NUMBER));
		}
		for(String s: rowList){
			if(allMaps.get(s) ==null){
				continue;
			}
			nRowList.add((String) allMaps.get(s).get(NUMBER));
		}
		for(String s: colList){
			if(allMaps.get(s) ==null){
				continue;
			}
			nColList.add((String) allMaps.get(s).get(NUMBER));
		}
		pos.getAnalyPosInfo().getCommons().addAll(nCommonList);
		pos.getAnalyPosInfo().getRows().addAll(nRowList);
		pos.getAnalyPosInfo().getCols().addAll(nColList);
		// With isClear the row and column headers and float areas are emptied too, as the
		// confirmation message warns.
		if (isClear) {
			pos.getAnalyPosInfo().getRowHeader().clear();
			pos.getAnalyPosInfo().getColHeader().clear();
			pos.getAnalyPosInfo().getaFloatAreas().clear();
		}
		// cacheSpreadModel saves the modified spread model before the position is returned and the
		// form closes.
		cacheSpreadModel();
		getView().returnDataToParent(pos);
		getView().close();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// On a new form the entry getters build the panel lists from the position info, each load
		// sends its panel to the client and records its field keys, and bindCtrlMapping then
		// creates the fields; the panels are made droppable so a field can land on empty panel
		// space as well as on another field.
		super.afterCreateNewData(e);
		loadAllEntry(template);
		loadCommonEntry(template);
		loadRowEntry(template);
		loadColEntry(template);
		bindCtrlMapping();
		this.getControl(SELECT_PANEL).setDroppable(true);
		this.getControl(COMMON_PANEL).setDroppable(true);
		this.getControl(ROW_PANEL).setDroppable(true);
		this.getControl(COL_PANEL).setDroppable(true);
	}

	private Map<String, String> getNameMap() {
		// Creates an empty map in the cache on first use; each call parses a new map from the
		// cached JSON, so callers that change it must put it back, as the init methods do.
		if (getPageCache().get(ALL_NAME) == null) {
			Map<String, String> map = new HashMap<>();
			getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
		}
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(ALL_NAME), Map.class);
		return map;
	}

	private void bindCtrlMapping() {
		// 绑定显示字段
		bindCtrlMapping(SELECT);
		bindCtrlMapping(COMMON);
		bindCtrlMapping(ROW);
		bindCtrlMapping(COL);
	}

	private void bindCtrlMapping(String item) {
		// Reads the semicolon-separated keys saved under item plus "Fields" and adds each one to
		// the container named item plus "panel", for example rowpanel; an empty or missing entry
		// leaves the panel untouched.
		String f7MapFields = getPageCache().get(item + "Fields");
		if (StringUtils.isEmpty(f7MapFields)) {
			return;
		}
		String[] fields = f7MapFields.split(";");
		// The runtime form and entity metadata are found through the entity type's name, so each
		// new TextField is also registered among the entity metadata items.
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
		EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
				MetaCategory.Entity);
		for (String sign : fields) {
			addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, sign, this.getModel(), this.getView());
			// The display name comes from the name map, which the init methods filled with PREFIX1
			// plus the dimension or field name.
			getModel().setValue(sign, getNameMap().get(sign));
			getControl(sign).setDraggable(true);
			getControl(sign).setDroppable(true);

		}

	}

	/**
	 * 将指定字段添加到实体属性中
	 * 
	 * @param targContainer
	 *            目标容器
	 * @param targetEntity
	 *            目标实体
	 * @param entityMeta
	 * @param fieldKey
	 *            创建的字段ID，需防止重复
	 * @param model
	 * @param view
	 */
	private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity,
			EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view) {
		// 添加字段到实体属性
		TextProp fieldprop = new TextProp();
		// The property is named by the field key, which is how getModel().setValue(sign, ...) in
		// bindCtrlMapping finds it.
		fieldprop.setName(fieldKey);
		targetEntity.addProperty(fieldprop);

		// Only entry grids also need the property on their row type; the flex panels used here
		// skip this branch.
		if (targContainer instanceof EntryGrid) {
			((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
					.addProperty(fieldprop);
		}

		// 添加字段ap到元数据
		FieldAp field = new FieldAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		TextField textFiled = new TextField();
		textFiled.setKey(fieldKey);
		textFiled.setEntityMetadata(entityMeta);
		entityMeta.getItems().add(textFiled);
		field.setFieldStyle(1);
		field.setField(textFiled);
		// The runtime control is built from the field's metadata and bound to this model and view
		// before it joins the container.
		Control control = ((ControlAp) field).buildRuntimeControl();
		control.setModel(model);
		control.setView(view);

		// 添加字段到容器
		targContainer.getItems().add(control);

	}

	private String[] translateMessage(String text) {
		// Drops the outer first and last characters, splits on commas and drops the first and last
		// character of each piece, so ["colpanel","bcm_account"] becomes colpanel and bcm_account.
		text = text.substring(1, text.length() - 1);
		String[] msg = text.split(",");
		for (int i = 0; i < msg.length; i++) {
			msg[i] = msg[i].substring(1, msg[i].length() - 1);
		}
		return msg;
	}

	private boolean interChange(String target, String source) {
		// 获取源以及目标数据所在的元数据
		List<String> selects = getAllEntry();
		List<String> commons = getCommonEntry();
		List<String> rows = getRowEntry();
		List<String> cols = getColEntry();
		String targetPanel = "";
		String sourcePanel = rows.contains(source) ? ROW_PANEL
				: selects.contains(source) ? SELECT_PANEL : commons.contains(source) ? COMMON_PANEL : COL_PANEL;
		// Dropped on a field: source is inserted at the target's index, read before source is
		// removed. Within one list this puts it after a later target and before an earlier one:
		// rows [a,b,c], a onto c gives [b,c,a]; c onto a gives [c,a,b].
		if (target.startsWith("bcm_")) {// 拖放到某个字段上
			targetPanel = rows.contains(target) ? ROW_PANEL
					: selects.contains(target) ? SELECT_PANEL : commons.contains(target) ? COMMON_PANEL : COL_PANEL;
			List<String> tarlist = targetPanel.equals(ROW_PANEL) ? rows
					: targetPanel.equals(SELECT_PANEL) ? selects : targetPanel.equals(COMMON_PANEL) ? commons : cols;
			List<String> sorlist = sourcePanel.equals(ROW_PANEL) ? rows
					: sourcePanel.equals(SELECT_PANEL) ? selects : sourcePanel.equals(COMMON_PANEL) ? commons : cols;
			int tarnum = tarlist.indexOf(target);
			int sornum = sorlist.indexOf(source);
			sorlist.remove(sornum);
			tarlist.add(tarnum, source);
		} else if (ROW_PANEL.equals(target) || COL_PANEL.equals(target) || COMMON_PANEL.equals(target)
				|| SELECT_PANEL.equals(target)) {
			// Dropped on a panel: source goes to the end of that panel's list; any other target
			// leaves the lists unchanged.
			targetPanel = target;
			List<String> tarlist = targetPanel.equals(ROW_PANEL) ? rows
					: targetPanel.equals(SELECT_PANEL) ? selects : targetPanel.equals(COMMON_PANEL) ? commons : cols;
			List<String> sorlist = sourcePanel.equals(ROW_PANEL) ? rows
					: sourcePanel.equals(SELECT_PANEL) ? selects : sourcePanel.equals(COMMON_PANEL) ? commons : cols;
			if (sorlist.size() == 1) {
			}
			int sornum = sorlist.indexOf(source);
			sorlist.remove(sornum);
			tarlist.add(source);
		}

		// Moving the measure into rows or columns updates MEASUREPOS, so updateDimList expands the
		// chosen measures on that side.
		if (source.endsWith(MEASURE)) {// 记录度量字段所在位置
			if (ROW_PANEL.equals(targetPanel) || COL_PANEL.equals(targetPanel)) {
				getPageCache().put(MEASUREPOS, ROW_PANEL.equals(targetPanel) ? ROWMEASURE : COLMEASURE);
			}
		}
		visibleMemsureClick(targetPanel, source);
		// All four lists are written back even when only one changed, and the number lists are
		// then rebuilt from them.
		getPageCache().put(ALL, SerializationUtils.toJsonString(selects));
		getPageCache().put(COMMON, SerializationUtils.toJsonString(commons));
		getPageCache().put(ROW, SerializationUtils.toJsonString(rows));
		getPageCache().put(COL, SerializationUtils.toJsonString(cols));
		updateDimList();
		return true;

	}
	
	public void visibleMemsureClick(String targetPanel,String source) {
		// When the measure lands anywhere but the select panel, only the row button is shown for
		// the row panel and only the column button for any other panel; a move to the select panel
		// leaves the buttons as they were.
		if (source.endsWith(MEASURE)&&!targetPanel.equals(SELECT_PANEL) ) {
			getView().setVisible(false, new String[] { ROWMEASURE, COLMEASURE });
			getView().setVisible(true, new String[] { targetPanel.equals(ROW_PANEL)?ROWMEASURE:COLMEASURE });
		}
	}

	public void updateDimList() {
		// Rebuilds the four number lists from the field-key lists by dropping the bcm_ prefix. The
		// measure placeholder is left out of select and common, and in rows or columns becomes the
		// chosen measures only if MEASUREPOS names that side: rows [bcm_entity, bcm_#measure] with
		// measures [m1, m2] and MEASUREPOS rowmeasure give ROWLIST [entity, m1, m2].
		List<String> selectList = getSelectList();
		List<String> commonlist = getCommonList();
		List<String> rowList = getRowList();
		List<String> colList = getColList();
		List<String> selects = getAllEntry();
		List<String> commons = getCommonEntry();
		List<String> rows = getRowEntry();
		List<String> cols = getColEntry();
		// The lists read from the cache serve only as containers; their old contents are discarded
		// before refilling.
		selectList.clear();
		for (String select : selects) {
			if (select.endsWith(MEASURE)) {
				continue;
			}
			selectList.add(select.substring(4));
		}
		commonlist.clear();
		for (String common : commons) {
			if (common.endsWith(MEASURE)) {
				continue;
			}
			commonlist.add(common.substring(4));
		}
		rowList.clear();
		for (String row : rows) {
			if (row.endsWith(MEASURE)) {
				if (StringUtils.isNotEmpty(getPageCache().get(MEASURESELECT))
						&& ROWMEASURE.equals(getPageCache().get(MEASUREPOS))) {
					rowList.addAll((List<String>) deSerializedBytes(getPageCache().get(MEASURESELECT)));
				}
				continue;
			}
			rowList.add(row.substring(4));
		}
		colList.clear();
		for (String col : cols) {
			if (col.endsWith(MEASURE)) {
				if (StringUtils.isNotEmpty(getPageCache().get(MEASURESELECT))
						&& COLMEASURE.equals(getPageCache().get(MEASUREPOS))) {
					colList.addAll((List<String>) (deSerializedBytes(getPageCache().get(MEASURESELECT))));
				}
				continue;
			}
			colList.add(col.substring(4));
		}
		getPageCache().put(SELECTLIST, SerializationUtils.toJsonString(selectList));
		getPageCache().put(COMMONLIST, SerializationUtils.toJsonString(commonlist));
		getPageCache().put(ROWLIST, SerializationUtils.toJsonString(rowList));
		getPageCache().put(COLLIST, SerializationUtils.toJsonString(colList));
	}

	private Map<String, String> getSeqMap() {
		// Works like getNameMap, for the sequence map.
		if (getPageCache().get(ALL_SEQ) == null) {
			Map<String, String> map = new HashMap<>();
			getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(map));
		}
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(ALL_SEQ),
				Map.class);
		return map;
	}

	private void loadAllEntry(TemplateModel template) {
		// Sends the select panel with one item per cached key and saves the keys joined by
		// semicolons under selectFields for bindCtrlMapping, so [bcm_a, bcm_b] becomes bcm_a;bcm_b
		// and an empty list saves an empty string.
		List<String> all = getAllEntry();
		FlexPanelAp selectpanel = new FlexPanelAp();
		selectpanel.setKey(SELECT_PANEL);
		if (!all.isEmpty()) {
			addItems(selectpanel, all);
		}
		updateControlMetadata(SELECT_PANEL, selectpanel.createControl());
		StringBuilder sb = new StringBuilder();
		for (String string : all) {
			sb.append(string).append(';');
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		getPageCache().put("selectFields", sb.toString());

	}

	private void loadCommonEntry(TemplateModel template) {
		// Same as loadAllEntry, for the common panel, saved under commonFields.
		List<String> common = getCommonEntry();
		FlexPanelAp commonpanel = new FlexPanelAp();
		commonpanel.setKey(COMMON_PANEL);
		if (!common.isEmpty()) {
			addItems(commonpanel, common);
		}
		updateControlMetadata(COMMON_PANEL, commonpanel.createControl());
		StringBuilder sb = new StringBuilder();
		for (String string : common) {
			sb.append(string).append(';');
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		getPageCache().put("commonFields", sb.toString());

	}

	private void loadRowEntry(TemplateModel template) {
		// Same as loadAllEntry, for the row panel, saved under rowFields.
		List<String> row = getRowEntry();
		FlexPanelAp rowpanel = new FlexPanelAp();
		rowpanel.setKey(ROW_PANEL);
		if (!row.isEmpty()) {
			addItems(rowpanel, row);
		}
		updateControlMetadata(ROW_PANEL, rowpanel.createControl());
		StringBuilder sb = new StringBuilder();
		for (String string : row) {
			sb.append(string).append(';');
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		getPageCache().put("rowFields", sb.toString());
	}

	private void loadColEntry(TemplateModel template) {
		// Same as loadAllEntry, for the column panel, saved under colFields.
		List<String> col = getColEntry();
		FlexPanelAp colpanel = new FlexPanelAp();
		colpanel.setKey(COL_PANEL);
		if (!col.isEmpty()) {
			addItems(colpanel, col);
		}
		updateControlMetadata(COL_PANEL, colpanel.createControl());
		StringBuilder sb = new StringBuilder();
		for (String string : col) {
			sb.append(string).append(';');
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		getPageCache().put("colFields", sb.toString());
	}

	/**
	 * init select panel, merge ext models.
	 * 
	 * @param sourceModel
	 */
	private void initExtSelectModel(RptAnalySourceModel sourceModel) {
		// Fills the select panel for an extended model with every field entry, keyed by lowercase
		// number, minus those already in the stored commons, rows or cols and minus the measure
		// fields whose mapping contains numext.
		Map<String, String> map = getNameMap();
		Map<String, String> seq = getSeqMap();
		List<String> selectlist = new ArrayList<>(16);
		List<String> commonlist = getPositionInfo().getAnalyPosInfo().getCommonsIgnoreCase();
		List<String> rowlist = getPositionInfo().getAnalyPosInfo().getRowsIgnoreCase();
		List<String> collist = getPositionInfo().getAnalyPosInfo().getColsIgnoreCase();
		List<String> list = new ArrayList<>(16);

		Map<String, String> dimMap = new LinkedHashMap<>(16);
		Map<String, String> dimSeq = new LinkedHashMap<>(16);

		ExtendsModel extendsModel = ExtendService.existExtendModel(sourceModel.getExtModel(), MemberReader.findModelNumberByShowNum(sourceModel.getBcmShowNumber()));
		List<String> extCol = extendsModel.getExtFieldEntry().stream().map(entry -> entry.getExtField().getNumber()).collect(Collectors.toList());
		List<String> numCols = new ArrayList<>(10);
		for (String col : extCol) {
			FieldEntry entry = extendsModel.getFieldEntryByNumber(col);
			ExtField extField = entry.getExtField();
			if (extField.getMapped().contains("numext")) {// 扩展度量
				numCols.add(col.toLowerCase(Locale.ENGLISH));
			}
		}

		for (FieldEntry entry : extendsModel.getFieldEntry()) {
			dimMap.put(entry.getNumber().toLowerCase(Locale.ENGLISH), entry.getName());
			dimSeq.put(entry.getNumber().toLowerCase(Locale.ENGLISH), String.valueOf(entry.getSeq()));
		}

		// Each used number is removed both lowercased and as stored, since the dimMap keys are
		// lowercase.
		for (String s : commonlist) {
			dimMap.remove(s.toLowerCase(Locale.ENGLISH));
			dimMap.remove(s);
		}
		for (String s : rowlist) {
			dimMap.remove(s.toLowerCase(Locale.ENGLISH));
			dimMap.remove(s);
		}
		for (String s : collist) {
			dimMap.remove(s.toLowerCase(Locale.ENGLISH));
			dimMap.remove(s);
		}

		for (Map.Entry<String, String> entry : dimMap.entrySet()) {
			// 过滤度量
			if (!numCols.contains(entry.getKey())) {
				selectlist.add(entry.getKey());
				list.add("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH));
				map.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), PREFIX1 + entry.getValue());
				seq.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), dimSeq.get(entry.getKey()));
			}
		}
		// The name and sequence maps were read from the cache at the start, so writing them back
		// keeps the entries added by the other init methods.
		getPageCache().put(SELECTLIST, SerializationUtils.toJsonString(selectlist));
		getPageCache().put(ALL, SerializationUtils.toJsonString(list));
		getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
		getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));

	}

	/**
	 * init common panel, merge ext models.
	 * 
	 * @param sourceModel
	 */
	private void initExtCommonModel(RptAnalySourceModel sourceModel) {
		// Must-input fields head the common list, each lowercase key once, followed by stored
		// commons that are extended fields, not measures and not must-input keys.
		Map<String, String> map = getNameMap();
		Map<String, String> seq = getSeqMap();
		List<String> commonList = getPositionInfo().getAnalyPosInfo().getCommonsIgnoreCase();
		List<String> rowlist = getPositionInfo().getAnalyPosInfo().getRowsIgnoreCase();
		List<String> collist = getPositionInfo().getAnalyPosInfo().getColsIgnoreCase();
		List<String> list = new ArrayList<>(16);

		long modelId = MemberReader.findModelIdByShowNum(sourceModel.getBcmShowNumber());
		Map<String, String> dimMap = new LinkedHashMap<>(16);
		Map<String, String> dimSeq = new LinkedHashMap<>(16);

		ExtendsModel extendsModel = ExtendService.existExtendModel(sourceModel.getExtModel(), MemberReader.findModelNumberByShowNum(sourceModel.getBcmShowNumber()));
		List<String> extDims = extendsModel.getDimFieldEntry().stream().map(entry -> entry.getDimension().getNumber()).collect(Collectors.toList());
		List<String> extCols = extendsModel.getExtFieldEntry().stream().map(entry -> entry.getExtField().getNumber()).collect(Collectors.toList());

		List<String> numCols = new ArrayList<>(10);
		for (String col : extCols) {
			FieldEntry entry = extendsModel.getFieldEntryByNumber(col);
			ExtField extField = entry.getExtField();
			if (extField.getMapped().contains("numext")) {// 扩展度量
				numCols.add(col.toLowerCase(Locale.ENGLISH));
			}
		}

		for (FieldEntry entry : extendsModel.getFieldEntry()) {

			dimMap.put(entry.getNumber().toLowerCase(Locale.ENGLISH), entry.getName());
			dimSeq.put(entry.getNumber().toLowerCase(Locale.ENGLISH), String.valueOf(entry.getSeq()));
		}

		Map<String, Map<String, Object>> mustInputMaps  = RptAnalyModelUtil.getMustInuptFields(getPositionInfo().getAnalyPosInfo());

		Set<String> nums = new HashSet<>(16);

		for (Map.Entry<String, Map<String, Object>> entry : mustInputMaps.entrySet()) {
			if (nums.add(entry.getKey().toLowerCase(Locale.ENGLISH))) {
				list.add("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH));
				map.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), PREFIX1 + entry.getValue().get("name"));
				seq.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), dimSeq.get(entry.getKey()));
			}
		}

		for (Map.Entry<String, String> entry : dimMap.entrySet()) {
			// 过滤度量
			if (commonList.contains(entry.getKey()) && !numCols.contains(entry.getKey()) && !mustInputMaps.containsKey(entry.getKey())) {
				list.add("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH));
				map.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), PREFIX1 + entry.getValue());
				seq.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), dimSeq.get(entry.getKey()));

			}
		}
		// COMMONLIST holds only the stored commons; the must-input numbers join it when
		// updateDimList rebuilds it from COMMON after a drop or a measure choice.
		getPageCache().put(COMMONLIST, SerializationUtils.toJsonString(commonList));
		getPageCache().put(COMMON, SerializationUtils.toJsonString(list));
		getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
		getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));
	}

	/**
	 * init row panel, merge ext models.
	 * 
	 * @param sourceModel
	 */
	private void initExtRowModel(RptAnalySourceModel sourceModel) {
		// Builds the row panel from the stored rows that are extended fields; measure fields among
		// them get no entry of their own and are gathered in measureSelRows instead.
		Map<String, String> map = getNameMap();
		Map<String, String> seq = getSeqMap();
		List<String> rowlist = getPositionInfo().getAnalyPosInfo().getRowsIgnoreCase();
		List<String> list = new ArrayList<>();
		List<String> measureSelRows = new ArrayList<>(10);
		
		if (!rowlist.isEmpty()) {
			long modelId = MemberReader.findModelIdByShowNum(sourceModel.getBcmShowNumber());
			Map<String, String> dimMap = new LinkedHashMap<>(16);
			Map<String, String> dimSeq = new LinkedHashMap<>(16);

			ExtendsModel extendsModel = ExtendService.existExtendModel(sourceModel.getExtModel(), MemberReader.findModelNumberByShowNum(sourceModel.getBcmShowNumber()));
			List<String> extDim = extendsModel.getDimFieldEntry().stream().map(entry -> entry.getDimension().getNumber()).collect(Collectors.toList());
			List<String> extCol = extendsModel.getExtFieldEntry().stream().map(entry -> entry.getExtField().getNumber()).collect(Collectors.toList());

			List<String> numCols = new ArrayList<>(10);
			for (String col : extCol) {
				FieldEntry entry = extendsModel.getFieldEntryByNumber(col);
				ExtField extField = entry.getExtField();
				if (extField.getMapped().contains("numext")) {// 扩展度量
					numCols.add(col.toLowerCase(Locale.ENGLISH));
				}
			}

			for (FieldEntry entry : extendsModel.getFieldEntry()) {

				dimMap.put(entry.getNumber().toLowerCase(Locale.ENGLISH), entry.getName());
				dimSeq.put(entry.getNumber().toLowerCase(Locale.ENGLISH), String.valueOf(entry.getSeq()));
			}

			for (Map.Entry<String, String> entry : dimMap.entrySet()) {
				if (rowlist.contains(entry.getKey()) && !numCols.contains(entry.getKey())) {
					list.add("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH));
					map.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), PREFIX1 + entry.getValue());
					seq.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), dimSeq.get(entry.getKey()));
				}
				if(rowlist.contains(entry.getKey()) && numCols.contains(entry.getKey())){
					measureSelRows.add(entry.getKey().toLowerCase(Locale.ENGLISH));
				}

			}
			// Any stored row that is a measure adds the single bcm_#measure placeholder, with
			// sequence 999, and shows the row measure button.
			if (!numCols.isEmpty() && !Collections.disjoint(numCols, rowlist)) {
				list.add("bcm_" + MEASURE.toLowerCase(Locale.ENGLISH));
				map.put("bcm_" + MEASURE.toLowerCase(Locale.ENGLISH),
						ResManager.loadKDString("#度量", "AnalyRptRCSetPlugin_2", "fi-bcm-formplugin", new Object[0]));
				seq.put("bcm_" + MEASURE.toLowerCase(Locale.ENGLISH), "999");
				visibleMemsureClick(ROW_PANEL, MEASURE);
				getPageCache().put(MEASURESELECT, toByteSerialized(rowlist));
			}

		}
		// A non-empty measureSelRows replaces MEASURESELECT with just those measures and sets
		// MEASUREPOS to rowmeasure.
		if(!measureSelRows.isEmpty()){
			getPageCache().put(MEASURESELECT, toByteSerialized(measureSelRows));
			getPageCache().put(MEASUREPOS, ROWMEASURE);
		}
		getPageCache().put(ROWLIST, SerializationUtils.toJsonString(rowlist));
		getPageCache().put(ROW, SerializationUtils.toJsonString(list));
		getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
		getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));
	}

	/**
	 * init col panel, merge ext models.
	 * 
	 * @param sourceModel
	 */
	private void initExtColModel(RptAnalySourceModel sourceModel) {
		// Builds the column panel as initExtRowModel does for rows, and also decides where the
		// measure placeholder sits by default.
		Map<String, String> map = getNameMap();
		Map<String, String> seq = getSeqMap();
		List<String> rowlist = getPositionInfo().getAnalyPosInfo().getRowsIgnoreCase();
		List<String> collist = getPositionInfo().getAnalyPosInfo().getColsIgnoreCase();
		List<String> list = new ArrayList<>();
	
		long modelId = MemberReader.findModelIdByShowNum(sourceModel.getBcmShowNumber());
		Map<String, String> dimMap = new LinkedHashMap<>(16);
		Map<String, String> dimSeq = new LinkedHashMap<>(16);
		// 初始化扩展字段
		ExtendsModel extendsModel = ExtendService.existExtendModel(sourceModel.getExtModel(), MemberReader.findModelNumberByShowNum(sourceModel.getBcmShowNumber()));
		List<String> extDim = extendsModel.getDimFieldEntry().stream().map(entry -> entry.getDimension().getNumber()).collect(Collectors.toList());
		List<String> extCol = extendsModel.getExtFieldEntry().stream().map(entry -> entry.getExtField().getNumber()).collect(Collectors.toList());
		boolean isCHasNumFields;
		List<String> numCols = new ArrayList<>(10);
		List<String> measureSelCols = new ArrayList<>(10);
		for (String col : extCol) {
			FieldEntry entry = extendsModel.getFieldEntryByNumber(col);
			ExtField extField = entry.getExtField();
			if (extField.getMapped().contains("numext")) {// 扩展度量
				numCols.add(col.toLowerCase(Locale.ENGLISH));
			}
		}

		if(!collist.isEmpty()) {
			for (FieldEntry entry : extendsModel.getFieldEntry()) {
				dimMap.put(entry.getNumber().toLowerCase(Locale.ENGLISH), entry.getName());
				dimSeq.put(entry.getNumber().toLowerCase(Locale.ENGLISH), String.valueOf(entry.getSeq()));
			}

			for (Map.Entry<String, String> entry : dimMap.entrySet()) {
				if (collist.contains(entry.getKey()) && !numCols.contains(entry.getKey())) {
					list.add("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH));
					map.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), PREFIX1 + entry.getValue());
					seq.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), dimSeq.get(entry.getKey()));
				}
				
				if(collist.contains(entry.getKey()) && numCols.contains(entry.getKey())){
					measureSelCols.add(entry.getKey().toLowerCase(Locale.ENGLISH));
				}
				

			}
			// Collections.disjoint is true when the lists share no element, so a false
			// isCHasNumFields means some stored column is a measure.
			boolean isRHasNumFields = Collections.disjoint(numCols, rowlist);
			isCHasNumFields = Collections.disjoint(numCols, collist);
			if (!numCols.isEmpty() && !isCHasNumFields) {
				list.add("bcm_" + MEASURE.toLowerCase(Locale.ENGLISH));
				map.put("bcm_" + MEASURE.toLowerCase(Locale.ENGLISH),
						ResManager.loadKDString("#度量", "AnalyRptRCSetPlugin_2", "fi-bcm-formplugin", new Object[0]));
				seq.put("bcm_" + MEASURE.toLowerCase(Locale.ENGLISH), "999");
				visibleMemsureClick(COL_PANEL, MEASURE);
				getPageCache().put(MEASURESELECT, toByteSerialized(collist));
			}
		}
		else {
			// With no stored columns, the placeholder goes to the column panel when measures exist
			// and none is stored in rows or cols, or when rows and cols are both empty, as in a
			// new layout.
			boolean isRHasNumFields = Collections.disjoint(numCols, rowlist);
			 isCHasNumFields = Collections.disjoint(numCols, collist);
			if ((!numCols.isEmpty() && isRHasNumFields && isCHasNumFields)||(rowlist.isEmpty() && collist.isEmpty())) {
				list.add("bcm_" + MEASURE.toLowerCase(Locale.ENGLISH));
				map.put("bcm_" + MEASURE.toLowerCase(Locale.ENGLISH),
						ResManager.loadKDString("#度量", "AnalyRptRCSetPlugin_2", "fi-bcm-formplugin", new Object[0]));
				seq.put("bcm_" + MEASURE.toLowerCase(Locale.ENGLISH), "999");
				visibleMemsureClick(COL_PANEL, MEASURE);
			}
		
		}
		// A non-empty measureSelCols replaces MEASURESELECT with those measures and sets
		// MEASUREPOS to colmeasure.
		if(!measureSelCols.isEmpty()){
			getPageCache().put(MEASURESELECT, toByteSerialized(measureSelCols));
			getPageCache().put(MEASUREPOS, COLMEASURE);
		}
		getPageCache().put(COLLIST, SerializationUtils.toJsonString(collist));
		getPageCache().put(COL, SerializationUtils.toJsonString(list));
		getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
		getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));

	}

	/**
	 * init select panel, merge mdd models and rpt models.
	 * 
	 * @param sourceModel
	 */
	private void initMergeMDDSelectModel(RptAnalySourceModel sourceModel) {
		// For MDD and report models the select panel lists every dimension of the model, found
		// through the show number's model id, that is not already in the stored commons, rows or
		// cols.
		Map<String, String> map = getNameMap();
		Map<String, String> seq = getSeqMap();
		List<String> selectlist = new ArrayList<>(16);
		List<String> commonlist = getPositionInfo().getAnalyPosInfo().getCommonsIgnoreCase();
		List<String> rowlist = getPositionInfo().getAnalyPosInfo().getRowsIgnoreCase();
		List<String> collist = getPositionInfo().getAnalyPosInfo().getColsIgnoreCase();
		List<String> list = new ArrayList<>(16);

		long modelId = MemberReader.findModelIdByShowNum(sourceModel.getBcmShowNumber());
		Map<String, String> dimMap = RptAnalyModelUtil.getDimNumIgnoreCaseNameById(modelId);
		Map<String, String> dimSeq = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(modelId);

		for (String s : commonlist) {
			dimMap.remove(s.toLowerCase(Locale.ENGLISH));
			dimMap.remove(s);
		}
		for (String s : rowlist) {
			dimMap.remove(s.toLowerCase(Locale.ENGLISH));
			dimMap.remove(s);
		}
		for (String s : collist) {
			dimMap.remove(s.toLowerCase(Locale.ENGLISH));
			dimMap.remove(s);
		}

		for (Map.Entry<String, String> entry : dimMap.entrySet()) {
			selectlist.add(entry.getKey());
			list.add("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH));
			map.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), PREFIX1 + entry.getValue());
			seq.put("bcm_" + entry.getKey().toLowerCase(Locale.ENGLISH), dimSeq.get(entry.getKey()));
		}
		// 隐藏全部的度量按钮
		getView().setVisible(false, new String[] { ROWMEASURE, COLMEASURE });
		getPageCache().put(SELECTLIST, SerializationUtils.toJsonString(selectlist));
		getPageCache().put(ALL, SerializationUtils.toJsonString(list));
		getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
		getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));
	}

	/**
	 * init common panel, merge mdd models and rpt models.
	 * 
	 * @param sourceModel
	 */
	private void initMergeMDDCommonModel(RptAnalySourceModel sourceModel) {
		// Each stored common becomes a field key carrying its model dimension name and sequence,
		// in stored order.
		Map<String, String> map = getNameMap();
		Map<String, String> seq = getSeqMap();
		List<String> commonlist = getPositionInfo().getAnalyPosInfo().getCommonsIgnoreCase();
		List<String> list = new ArrayList<>(16);

		long modelId = MemberReader.findModelIdByShowNum(sourceModel.getBcmShowNumber());
		Map<String, String> dimMap = RptAnalyModelUtil.getDimNumIgnoreCaseNameById(modelId);
		Map<String, String> dimSeq = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(modelId);

		if (!commonlist.isEmpty()) {
			for (String s : commonlist) {
				list.add("bcm_" + s.toLowerCase(Locale.ENGLISH));
				map.put("bcm_" + s.toLowerCase(Locale.ENGLISH), PREFIX1 + dimMap.get(s));
				seq.put("bcm_" + s.toLowerCase(Locale.ENGLISH), dimSeq.get(s));
			}

		}
		getPageCache().put(COMMONLIST, SerializationUtils.toJsonString(commonlist));
		getPageCache().put(COMMON, SerializationUtils.toJsonString(list));
		getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
		getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));
	}

	/**
	 * init row panel, merge mdd models and rpt models.
	 * 
	 * @param sourceModel
	 */
	private void initMergeMDDRowModel(RptAnalySourceModel sourceModel) {

		// Each stored row becomes a field key carrying its model dimension name and sequence, in
		// stored order.
		Map<String, String> map = getNameMap();
		Map<String, String> seq = getSeqMap();
		List<String> rowlist = getPositionInfo().getAnalyPosInfo().getRowsIgnoreCase();
		List<String> list = new ArrayList<>();

		long modelId = MemberReader.findModelIdByShowNum(sourceModel.getBcmShowNumber());
		Map<String, String> dimMap = RptAnalyModelUtil.getDimNumIgnoreCaseNameById(modelId);
		Map<String, String> dimSeq = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(modelId);

		if (!rowlist.isEmpty()) {
			for (String s : rowlist) {
				list.add("bcm_" + s.toLowerCase(Locale.ENGLISH));
				map.put("bcm_" + s.toLowerCase(Locale.ENGLISH), PREFIX1 + dimMap.get(s));
				seq.put("bcm_" + s.toLowerCase(Locale.ENGLISH), dimSeq.get(s));
			}

		}
		getPageCache().put(ROWLIST, SerializationUtils.toJsonString(rowlist));
		getPageCache().put(ROW, SerializationUtils.toJsonString(list));
		getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
		getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));
	}

	/**
	 * init col panel, merge mdd models and rpt models.
	 * 
	 * @param sourceModel
	 */
	private void initMergeMDDColModel(RptAnalySourceModel sourceModel) {

		// Each stored column becomes a field key carrying its model dimension name and sequence,
		// in stored order.
		Map<String, String> map = getNameMap();
		Map<String, String> seq = getSeqMap();
		List<String> collist = getPositionInfo().getAnalyPosInfo().getColsIgnoreCase();
		List<String> list = new ArrayList<>();

		long modelId = MemberReader.findModelIdByShowNum(sourceModel.getBcmShowNumber());
		Map<String, String> dimMap = RptAnalyModelUtil.getDimNumIgnoreCaseNameById(modelId);
		Map<String, String> dimSeq = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(modelId);

		if (!collist.isEmpty()) {
			for (String s : collist) {
				list.add("bcm_" + s.toLowerCase(Locale.ENGLISH));
				map.put("bcm_" + s.toLowerCase(Locale.ENGLISH), PREFIX1 + dimMap.get(s));
				seq.put("bcm_" + s.toLowerCase(Locale.ENGLISH), dimSeq.get(s));
			}

		}
		getPageCache().put(COLLIST, SerializationUtils.toJsonString(collist));
		getPageCache().put(COL, SerializationUtils.toJsonString(list));
		getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
		getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));
	}

	/**
	 * The cached number lists hold dimension or measure numbers, unlike the bcm_ keys returned by
	 * the entry getters.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getSelectList() {
		return (List<String>) SerializationUtils.fromJsonString(getPageCache().get(SELECTLIST), List.class);
	}

	@SuppressWarnings("unchecked")
	public List<String> getCommonList() {
		return (List<String>) SerializationUtils.fromJsonString(getPageCache().get(COMMONLIST), List.class);
	}

	@SuppressWarnings("unchecked")
	public List<String> getRowList() {
		return (List<String>) SerializationUtils.fromJsonString(getPageCache().get(ROWLIST), List.class);
	}

	@SuppressWarnings("unchecked")
	public List<String> getColList() {
		return (List<String>) SerializationUtils.fromJsonString(getPageCache().get(COLLIST), List.class);
	}

	/**
	 * Returns null when the form was opened without a ps parameter.
	 */
	public RptAnalySourceModel getRptAnalySourceModel() {
		RptAnalySourceModel sourceModel = null;
		PositionInfo ps = getPositionInfo();
		if (ps != null) {
			sourceModel = ps.getAnalyPosInfo().getSourceModel();
		}
		return sourceModel;
	}

	/**
	 * Deserializes the ps form parameter afresh on every call, so changes to the returned object
	 * are not kept between calls.
	 */
	public PositionInfo getPositionInfo() {
		String str = (String) getFormCustomParam("ps");
		if (StringUtils.isEmpty(str)) {
			return null;
		}
		return (PositionInfo) ObjectSerialUtil.deSerializedBytes(str);
	}

	private List<String> getAllEntry() {
		// Builds the select list lazily on first use. The condition reads (merge model and MDD) or
		// report model, since && binds tighter than ||; a merge model without MDD takes the
		// extended-model path only when it names an extended model, and any other source leaves
		// the cache entry unset.
		if (getPageCache().get(ALL) == null) {
			RptAnalySourceModel sourceModel = getRptAnalySourceModel();
			if (sourceModel != null) {
				if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && sourceModel.isMDD()
						|| sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.RPT_MODEL) {
					initMergeMDDSelectModel(sourceModel);
				} else if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && !sourceModel.isMDD()
						&& StringUtils.isNotEmpty(sourceModel.getExtModel())) {// 初始化扩展字段--输入模型
					initExtSelectModel(sourceModel);
				}
			}
		}

		@SuppressWarnings("unchecked")
		List<String> cp = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(ALL), List.class);
		return cp;
	}

	private List<String> getCommonEntry() {
		// Same lazy pattern as getAllEntry, for the common panel.
		if (getPageCache().get(COMMON) == null) {
			RptAnalySourceModel sourceModel = getRptAnalySourceModel();
			if (sourceModel != null) {

				if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && sourceModel.isMDD()
						|| sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.RPT_MODEL) {
					initMergeMDDCommonModel(sourceModel);
				} else if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && !sourceModel.isMDD()
						&& StringUtils.isNotEmpty(sourceModel.getExtModel())) {
					initExtCommonModel(sourceModel);
				}

			}
		}
		@SuppressWarnings("unchecked")
		List<String> rp = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(COMMON), List.class);
		return rp;
	}

	private List<String> getRowEntry() {
		// Same lazy pattern as getAllEntry, for the row panel.
		if (getPageCache().get(ROW) == null) {
			RptAnalySourceModel sourceModel = getRptAnalySourceModel();
			if (sourceModel != null) {
				if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && sourceModel.isMDD()
						|| sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.RPT_MODEL) {
					initMergeMDDRowModel(sourceModel);
				} else if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && !sourceModel.isMDD()
						&& StringUtils.isNotEmpty(sourceModel.getExtModel())) {
					initExtRowModel(sourceModel);
				}
			}

		}
		@SuppressWarnings("unchecked")
		List<String> rp = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(ROW), List.class);
		return rp;
	}

	private List<String> getColEntry() {
		// Same lazy pattern as getAllEntry, for the column panel.
		if (getPageCache().get(COL) == null) {
			RptAnalySourceModel sourceModel = getRptAnalySourceModel();
			if (sourceModel != null) {
				if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && sourceModel.isMDD()
						|| sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.RPT_MODEL) {
					initMergeMDDColModel(sourceModel);
				} else if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && !sourceModel.isMDD()
						&& StringUtils.isNotEmpty(sourceModel.getExtModel())) {
					initExtColModel(sourceModel);
				}
			}

		}
		@SuppressWarnings("unchecked")
		List<String> cp = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(COL), List.class);
		return cp;
	}

	private void addItems(FlexPanelAp pageviewpanel, List<String> list) {
		// Builds one text item per key, locked in new, edit and view states so its value cannot be
		// typed; select items take the full width in field style 1, while common, row and column
		// items are 45% wide with small margins, a white background and no title.
		for (String e : list) {// 是所有的字段
			EntryFieldAp lb = new EntryFieldAp();
			lb.setName(new LocaleString(e));
			lb.setKey(e);
			if (SELECT_PANEL.equals(pageviewpanel.getKey())) {
				lb.setWidth(new LocaleString("100%"));
				lb.setHeight(new LocaleString("30px"));
				lb.setFieldStyle(1);
			} else {
				lb.setWidth(new LocaleString("45%"));
				lb.setHeight(new LocaleString("25px"));
				Style style = new Style();
				Margin margin = new Margin();
				margin.setBottom("2px");
				margin.setRight("2px");
				style.setMargin(margin);
				lb.setStyle(style);
				lb.setFieldStyle(2);
				lb.setHideFieldTitle(true);
				lb.setShowTitle(false);
				lb.setFieldBackColor("#ffffff");
			}
			TextField asd = new TextField();
			lb.setField(asd);
			lb.setShowTitle(false);
			lb.setTextAlign("flex-start");
			lb.setFieldTextAlign("flex-start");
			lb.setLock("new,edit,view");
			pageviewpanel.getItems().add(lb);
		}
	}

}
