/*
 * Drives a modal dialog where the user sets member and condition filters for one selected cell of
 * an analysis report template. On new data, initPage builds a row, a column and a common panel
 * from the cell's RAnalyPosInfo and the serialized CellField passed in by the caller. While
 * building, it caches three things in the page cache: element descriptors under "allPoint", a
 * sign-to-field-number map under "sign2Key", and per-element values under "allvalue". Clicking an
 * element opens a member picker, condition form or measure form, and closedCallBack writes the
 * result back into the model and the value cache. OK assembles a CellField with getCellFiled,
 * validates it with checkField, updates the float settings and returns the field to the parent.
 * Toggling row or column float asks for confirmation, clears that panel and returns a Pair of the
 * flag and the CellField.
 */
package kd.fi.bcm.formplugin.template.analytemplate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.analytemplate.util.RptAnalyModelUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum;
import kd.fi.bcm.spread.domain.enums.VDataTypeEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AbstractField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CellField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.ColumnField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CommonField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.FieldScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RAnalyPosInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RowField;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表单元格条件设置
 */
public class AnalyRptFilterSetPlugin extends AbstractTemplateBasePlugin implements ClickListener, DynamicPage {

	/**
	 * Page cache key for the JSON list of element descriptor maps (name, number, entity, panel,
	 * sign, value, seq). cacheAllPoint appends to it, getSingleElementMap reads it and
	 * updateAllPointMapBySign rewrites it.
	 */
	private static final String ALL = "allPoint";
	private static final String ISEDIT = "edit";
	private static final String NAME_KEY = "name";
	private static final String NUMBER_KEY = "number";
	private static final String ENTITY_KEY = "entity";
	private static final String SEQ_KEY = "seq";
	private static final String SIGN_KEY = "sign";
	private static final String PANEL_KEY = "panel";
	private static final String VALUE_KEY = "value";
	private static final String RANKINIT_KEY = "rankinit";
	private static final String RANK_KEY = "rank";

	/**
	 * Suffix that buildSign adds after the panel part when isFilterDim is true.
	 */
	private static final String FILTER_DIMENSION_SIGN = "fd";
	private static final String PREFIX = "bcm_";
	private static final String CHECK_BOX_SIGN = "cb";
	/**
	 * Joins the parts of an element sign in buildSign; getSingleElementMap also accepts a sign
	 * followed by this and "cb".
	 */
	private static final String SEPARATOR_SIGN = "!";
	private static final String ENTITYNUMBER = "entitynumber";
	private static final String COMMON_PANEL = "commonpanel";
	private static final String ROW_PANEL = "rowpanel";
	private static final String COL_PANEL = "colpanel";

	public static final String MEASURESELECT = "measureselect";
	public static final String MEASURE = "measure";
	public static final String ADDCOMMONDIM = "addcommondim";
	/**
	 * Page cache key of the serialized map from element sign to the field number the element
	 * stands for; addArea fills it and getOriDimNumber reads it.
	 */
	public static final String SIGN_2_KEY = "sign2Key";
	private static final String ROWFLOAT = "rowfloat";

	private static final String COLFLOAT = "colfloat";
	public static final String ISFLOAT = "isFloat";
	public static final String BCMMEMBER = "bcmmember";
	public static final String CLICKCONTROL = "clickcontrol";
	/**
	 * Page cache key of the serialized map from element sign to its value. The value may be a
	 * DynamicObject, a list of member maps, a Pair, an AbstractField, or a map of measure fields.
	 */
	public static final String ALLVALUE = "allvalue";
	public static final String ANALYFLOATAREA = "analyfloatarea";
	public static final String FLOATTYPE = "floattype";
	/**
	 * Added to an element sign to form the page cache key holding that element's serialized
	 * AbstractField, which the member picker receives back as a parameter.
	 */
	public static final String _FILED = "@filed";
	/**
	 * Filled lazily by getAnalyPosInfo from the first overlapping position, then reused by this
	 * instance; initAnalyPosInfo changes its float flag and direction in place.
	 */
	RAnalyPosInfo analyPosInfo;

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		// Besides OK and cancel, the add-common-dimension button opens the measure selection form.
		this.addClickListeners("btn_ok", "btn_cancel", ADDCOMMONDIM);
		// Click listeners are registered for every element sign on each call once the page is
		// built (afterCreateNewData builds it). isListener is true here, so no model values are written.
		Page page = getPage(this.getView());
		if (page != null) {
			initAreaValueOrListener(page, true);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String opkey = ((Control) evt.getSource()).getKey();
		if ("btn_ok".equals(opkey)) {
			// 按钮事件
			CellField cellField = getCellFiled();
			// checkField returns true after it has already shown a tip, so the dialog stays open
			// with nothing returned.
			if (checkField(cellField)) {
				return;
			}
			// Writes the float checkboxes into the cached RAnalyPosInfo before the cell field is
			// handed back.
			initAnalyPosInfo();
			getView().returnDataToParent(cellField);
			getView().close();
			return;
		} else if (ADDCOMMONDIM.equals(opkey)) {
			RAnalyPosInfo rAnalyPosInfo = getAnalyPosInfo();
			// Candidates for the selection form: all fields and the must-input fields of the
			// position info.
			Map<String, Map<String, Object>> fieldMaps = RptAnalyModelUtil.getFieldNames(rAnalyPosInfo);
			Map<String, Map<String, Object>> mustInuptFields = RptAnalyModelUtil.getMustInuptFields(rAnalyPosInfo);
			List<Map<String, Object>> measures = new ArrayList<>(16);
			Set<String> dealedFields = new HashSet<>(16);
			// Must-input fields come first and keys are deduplicated in lowercase; for example,
			// "Amount" from the must-input map blocks a later "amount" in the field map.
			for (Map.Entry<String, Map<String, Object>> entry : mustInuptFields.entrySet()) {
				if (dealedFields.add(entry.getKey().toLowerCase(Locale.ENGLISH))) {
					measures.add(entry.getValue());
				}
			}
			for (Map.Entry<String, Map<String, Object>> entry : fieldMaps.entrySet()) {
				// Other fields are added only if not already taken and if their lowercase key is
				// not in the position's row or column lists.
				if (dealedFields.add(entry.getKey().toLowerCase(Locale.ENGLISH))
						&& !rAnalyPosInfo.getRows().contains(entry.getKey().toLowerCase(Locale.ENGLISH))
						&& !rAnalyPosInfo.getCols().contains(entry.getKey().toLowerCase(Locale.ENGLISH))) {
					measures.add(entry.getValue());
				}
			}
			openMeasureSelectForm(measures);
			return;
		}
		// Returns "" when the sign is not mapped to a model dimension, as for measures or extended
		// fields, so the check below fails and the sign map branch is tried instead.
		String oriDim = getOriDimNumber(opkey);// 获得原来真正的纬度
		// 模型纬度
		Map<String, String> map = MemberReader.getDimNumberMapNameById(getModelId(true));
		Map<String, String> sign2KeyMaps = getSign2KeyMaps();
		Map<String, String> elementMap = getSingleElementMap(opkey);
		Map<String, Map<String, Object>> infoMaps = RptAnalyModelUtil.getAllFieldNames(getAnalyPosInfo());
		if (map.containsKey(oriDim)) {
			// For source models other than report or merge models, clicking a dimension element
			// does nothing.
			if (DataSourceTypeEnum.RPT_MODEL == getAnalyPosInfo().getSourceModel().getSourceTypeEnum()
					|| DataSourceTypeEnum.MERGE_MODEL == getAnalyPosInfo().getSourceModel().getSourceTypeEnum()) {
				// A common-panel dimension takes a single member; row and column dimensions open
				// the multi-member picker.
				if (!ROW_PANEL.equals(elementMap.get(PANEL_KEY)) && !COL_PANEL.equals(elementMap.get(PANEL_KEY))) {
					openCommonField(opkey);
				} else {
					openShowFormForPageDim(opkey);
				}
			}
		} else if (sign2KeyMaps.containsKey(opkey)) {
			// The descriptor's number is the field number, or "measure" for the combined measure
			// element of a row or column panel.
			String key = elementMap.get(NUMBER_KEY);
			if (StringUtils.isEmpty(key)) {
				return;
			}
			String extNum = key;
			// extNum可能为偏移文本
			if (!MEASURE.equals(key)) {
				// Resolves the field number to its field info; an unknown field ends the click
				// without opening a form.
				Map<String, Object> infos = infoMaps.get(key);
				if (null == infos) {
					return;
				}
				extNum = (String) infos.get(NUMBER_KEY);
			}
			if (StringUtils.isEmpty(extNum)) {
				return;
			}
			// The float flag of the element's own panel; common-panel elements always use false.
			boolean isFloat = false;
			if (ROW_PANEL.equals(elementMap.get(PANEL_KEY))) {
				isFloat = (boolean) getModel().getValue(ROWFLOAT);
			} else if (COL_PANEL.equals(elementMap.get(PANEL_KEY))) {
				isFloat = (boolean) getModel().getValue(COLFLOAT);
			}
			if (MEASURE.equals(extNum)) {
				RAnalyPosInfo posInfo = getAnalyPosInfo();
				if (posInfo == null) {
					return;
				}
				Map<String, Map<String, Object>> measureFieldNames = RptAnalyModelUtil.getMeasureFieldNames(posInfo);
				FormShowParameter fsp = new FormShowParameter();
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				// Measure numbers and names are taken from the rows, columns or commons of the
				// position info, chosen by the sign's panel suffix.
				List<Pair<String, Object>> measureInfos = collectNumber2Name(opkey, posInfo, measureFieldNames);
				fsp.setCustomParam(MEASURE, toByteSerialized(measureInfos));
				fsp.setCustomParam(CLICKCONTROL, opkey);
				fsp.setCustomParam("ismeasure", true);
				// Earlier conditions exist only when the cached value for this element is a map
				// keyed by measure number, as written by dealMeaaure or addArea.
				Map<String, Object> allValue = getfieldValues();
				Map<String, AbstractField> measureConditons = new HashMap<>(16);
				for (Pair<String, Object> measureInfo : measureInfos) {
					if (allValue.get(opkey) instanceof Map) {
						((Map) measureConditons).put(measureInfo.p1, ((Map) allValue.get(opkey)).get(measureInfo.p1));
					}
				}
				// Records which element was clicked so that closedCallBack knows which model field
				// and cache entry to update.
				getPageCache().put(CLICKCONTROL, opkey);
				fsp.setCustomParam("measureconditions", toByteSerialized(measureConditons));
				fsp.setCustomParam(ISFLOAT, isFloat);
				// A float measure form needs the float area covering the selected cell; without
				// one it shows a tip and opens nothing.
				if (isFloat) {
					AnalyFloatAreaInfo analyFloatAreaInfo = this.getAnalyFloatAreaInfo();
					if (analyFloatAreaInfo == null) {
						getView().showTipNotification(ResManager.loadKDString("请设置浮动区域。", "AnalyRptFilterSetPlugin_5",
								"fi-bcm-formplugin", new Object[] {}));
						return;
					}
					fsp.setCustomParam(ANALYFLOATAREA, toByteSerialized(analyFloatAreaInfo));
					fsp.setCustomParam(FLOATTYPE, getAnalyPosInfo().isDirectHoriz());
				}
				// The form id also serves as the close callback id, which the switch in
				// closedCallBack matches.
				String formId = isFloat ? "bcm_measure_contidonfloat" : "bcm_measure_contidon";
				fsp.setFormId(formId);
				fsp.setCloseCallBack(new CloseCallBack(this, formId));
				this.getView().showForm(fsp);
			} else {
				Map<String, Object> allValue = getfieldValues();
				Object value = allValue.get(opkey);
				// The current condition is passed serialized only when the cached value is already
				// an AbstractField; otherwise the form gets an empty string.
				String condition = "";
				if (value instanceof AbstractField) {
					condition = toByteSerialized(value);
				}
				openConditionForm(opkey, extNum, elementMap.get(NAME_KEY), condition, isFloat);
			}
		}
	}

	/**
	 * 对浮动做校验，数据分析模型中的必输项字段做校验
	 *
	 * @param cellField
	 * @return
	 */
	private boolean checkField(CellField cellField) {
		// For extended data model sources, a common field whose number is in either must-input set
		// blocks OK when it has no member. Filters on that field do not count as a value.
		if (VDataTypeEnum.CM_ETX == getAnalyPosInfo().getSourceModel().getvDataTypeEnum()) {
			for (CommonField commonField : cellField.getCommonFields()) {
				if ((RptAnalyModelUtil.extModelMustInputFields.contains(commonField.getNumber())
						|| RptAnalyModelUtil.extModelMustInputFields_lc.contains(commonField.getNumber()))
						&& commonField.getMember() == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择必录项。", "AnalyRptFilterSetPlugin_6",
							"fi-bcm-formplugin", new Object[0]));
					return true;
				}
			}
		}
		// When a float flag is set, the row fields (for row float) or else the column fields must
		// include at least one float field.
		if (cellField.isRowFloat() || cellField.isColFloat()) {
			boolean hasFloat = cellField.isRowFloat() ? cellField.getRowFields().stream().anyMatch(f -> f.isFloat())
					: cellField.getColFields().stream().anyMatch(f -> f.isFloat());
			if (!hasFloat) {
				getView().showTipNotification(ResManager.loadKDString("请至少设置一个条件浮动。",
						"AnalyRptFilterSetPlugin_7", "fi-bcm-formplugin", new Object[0]));
				return true;
			}
			// Offsets of 0 or more must be unique among non-measure fields. For example, two
			// dimension fields both at offset 1 make the second add fail, so OK is blocked. A
			// measure field at an offset already taken passes, but a dimension field after it at
			// the same offset is still blocked.
			Set<Integer> offsets = new HashSet<>(16);
			if (cellField.isRowFloat() || cellField.isColFloat()) {
				boolean isContain = false;
				Map<String, Map<String, Object>> measureFieldNames = RptAnalyModelUtil
						.getMeasureFieldNames(getAnalyPosInfo());
				for (AbstractField field : cellField.isRowFloat() ? cellField.getRowFields() : cellField.getColFields()) {
					if (field.getOffset() >= 0 && !offsets.add(field.getOffset())
							&& !measureFieldNames.containsKey(field.getNumber())) {
						isContain = true;
						break;
					}
				}
				if (isContain) {
					getView().showTipNotification(ResManager.loadKDString("浮动条件显示位置重复，请重新选择。",
							"AnalyRptFilterSetPlugin_8", "fi-bcm-formplugin", new Object[0]));
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * 获取参数
	 *
	 * @param opkey
	 * @param posInfo
	 * @param measureFieldNames
	 * @return
	 */
	private List<Pair<String, Object>> collectNumber2Name(String opkey, RAnalyPosInfo posInfo,
			Map<String, Map<String, Object>> measureFieldNames) {
		// Chooses the panel's field list by the sign suffix and keeps only the measures among
		// them, as number and name pairs in list order.
		List<Pair<String, Object>> measureInfos = new ArrayList<>(16);
		List<String> numbers = new ArrayList<>(16);
		if (opkey.endsWith(ROW_PANEL)) {
			numbers = posInfo.getRows();
		} else if (opkey.endsWith(COL_PANEL)) {
			numbers = posInfo.getCols();
		} else {
			numbers = posInfo.getCommons();
		}
		collectNumber2Name(measureFieldNames, measureInfos, numbers);
		return measureInfos;
	}

	/**
	 * 收集度量信息
	 *
	 * @param measureFieldNames
	 * @param measureInfos
	 * @param rows
	 */
	private void collectNumber2Name(Map<String, Map<String, Object>> measureFieldNames,
			List<Pair<String, Object>> measureInfos, List<String> rows) {
		// Numbers that are not in the measure map are skipped, so the result can be shorter than
		// the panel list.
		for (String row : rows) {
			Map<String, Object> measureInfo = measureFieldNames.get(row);
			if (measureInfo != null) {
				measureInfos.add(Pair.onePair(row, measureInfo.get(NAME_KEY)));
			}
		}
	}


	/**
	 * Builds the CellField from the cached value map, sorting each entry by its sign suffix;
	 * entries with none of the three panel suffixes are ignored. The float flags come from the two
	 * checkboxes, not from the cached values.
	 */
	public CellField getCellFiled() {
		Map<String, Object> fields = getfieldValues();
		CellField cellField = new CellField();
		for (Map.Entry<String, Object> entry : fields.entrySet()) {
			if (entry.getKey().endsWith(COMMON_PANEL)) {

				CommonField commonField = (CommonField) initAndGetField(entry.getValue(), entry.getKey());
				if (commonField == null) {
					continue;
				}
				// A null model value means the user cleared the element, so the field is marked as
				// a blank filter.
				if (getModel().getValue(entry.getKey()) == null) {
					commonField.setBlankFilter();
				}
				cellField.getCommonFields().add(commonField);

			} else if (entry.getKey().endsWith(ROW_PANEL)) {
				// The combined measure sign, e.g. "measure!measure!rowpanel", holds a map of
				// measure fields, and all of its values become row fields.
				if (entry.getKey().startsWith(MEASURE)) {
					Object value = entry.getValue();
					if (value instanceof Map) {
						Collection<RowField> rowFields = ((Map) value).values();
						cellField.getRowFields().addAll(rowFields);
					}
				} else {
					RowField rowField = (RowField) initAndGetField(entry.getValue(), entry.getKey());
					if (rowField == null) {
						continue;
					}
					if (getModel().getValue(entry.getKey()) == null) {
						rowField.setBlankFilter();
					}
					cellField.getRowFields().add(rowField);
				}
			} else if (entry.getKey().endsWith(COL_PANEL)) {
				if (entry.getKey().startsWith(MEASURE)) {
					Object value = entry.getValue();
					if (value instanceof Map) {
						Collection<ColumnField> colFiles = ((Map) value).values();
						cellField.getColFields().addAll(colFiles);
					}
				} else {
					ColumnField columnField = (ColumnField) initAndGetField(entry.getValue(), entry.getKey());
					if (columnField == null) {
						continue;
					}
					if (getModel().getValue(entry.getKey()) == null) {
						columnField.setBlankFilter();
					}
					cellField.getColFields().add(columnField);
				}
			}
		}
		cellField.setRowFloat((boolean) getModel().getValue(ROWFLOAT));
		cellField.setColFloat((boolean) getModel().getValue(COLFLOAT));

		return cellField;
	}

	/**
	 * Converts each cached value shape into a panel field. A DynamicObject from the single picker
	 * becomes one member. A list of picker result maps becomes scope infos. A Pair does the same
	 * and also copies the float flag and offset from its first element. An existing AbstractField
	 * is returned unchanged.
	 */
	private AbstractField initAndGetField(Object value, String ctrlKey) {
		AbstractField o = null;
		Map<String, String> sign2Map = getSign2KeyMaps();
		if (value instanceof DynamicObject) {
			DynamicObject valueDy = (DynamicObject) value;
			Dimension dimension = new Dimension(valueDy.getString("dimension.name"),
					valueDy.getString("dimension.number"), null);
			DimMember member = new DimMember(valueDy.getString(NAME_KEY), valueDy.getString(NUMBER_KEY), null, dimension);
			member.setId(valueDy.getLong("id"));
			if (ctrlKey.endsWith(COMMON_PANEL)) {
				o = new CommonField(getOriDimNumber(ctrlKey), member);
			} else if (ctrlKey.endsWith(ROW_PANEL)) {
				o = new RowField(getOriDimNumber(ctrlKey), member);
			} else if (ctrlKey.endsWith(COL_PANEL)) {
				o = new ColumnField(getOriDimNumber(ctrlKey), member);
			}
		} else if (value instanceof List) {
			List<Map<String, String>> values = (List<Map<String, String>>) value;
			List<FieldScopeInfo> fs = new ArrayList<>(values.size());
			String diNum = getOriDimNumber(ctrlKey);
			Dimension dimension = new Dimension(null, diNum, null);
			for (Map<String, String> map : values) {
				DimMember member = new DimMember(map.get(NAME_KEY), map.get(NUMBER_KEY), null, dimension);
				// Each result map must hold numeric "id" and "scope" strings; otherwise parseLong
				// or parseInt throws NumberFormatException.
				member.setId(Long.parseLong(map.get("id")));
				String scope = map.get("scope");
				FieldScopeInfo ms;
				// The third FieldScopeInfo argument is true only when the map carries a non-empty
				// "pid".
				if (StringUtils.isEmpty(map.get("pid"))) {
					ms = new FieldScopeInfo(member, Integer.parseInt(scope), false);
					ms.setFieldNum(dimension.getNumber());
				} else {
					ms = new FieldScopeInfo(member, Integer.parseInt(scope), true);
					ms.setFieldNum(dimension.getNumber());
				}
				fs.add(ms);
			}
			if (ctrlKey.endsWith(COMMON_PANEL)) {
				o = new CommonField(getOriDimNumber(ctrlKey), fs);
			} else if (ctrlKey.endsWith(ROW_PANEL)) {
				o = new RowField(getOriDimNumber(ctrlKey), fs);
			} else if (ctrlKey.endsWith(COL_PANEL)) {
				o = new ColumnField(getOriDimNumber(ctrlKey), fs);
			}
		} else if (value instanceof Pair) {
			Pair<AbstractField, List> pair = (Pair<AbstractField, List>) value;
			List<Map<String, String>> values = (List<Map<String, String>>) pair.p2;
			List<FieldScopeInfo> fs = new ArrayList<>(values.size());
			String diNum = getOriDimNumber(ctrlKey);
			Dimension dimension = new Dimension(null, diNum, null);
			for (Map<String, String> map : values) {
				DimMember member = new DimMember(map.get(NAME_KEY), map.get(NUMBER_KEY), null, dimension);
				member.setId(Long.parseLong(map.get("id")));
				String scope = map.get("scope");
				FieldScopeInfo ms;
				if (StringUtils.isEmpty(map.get("pid"))) {
					ms = new FieldScopeInfo(member, Integer.parseInt(scope), false);
					ms.setFieldNum(dimension.getNumber());
				} else {
					ms = new FieldScopeInfo(member, Integer.parseInt(scope), true);
					ms.setFieldNum(dimension.getNumber());
				}
				fs.add(ms);
			}
			if (ctrlKey.endsWith(COMMON_PANEL)) {
				o = new CommonField(getOriDimNumber(ctrlKey), fs);
			} else if (ctrlKey.endsWith(ROW_PANEL)) {
				o = new RowField(getOriDimNumber(ctrlKey), fs);
			} else if (ctrlKey.endsWith(COL_PANEL)) {
				o = new ColumnField(getOriDimNumber(ctrlKey), fs);
			}
			if (o != null) {
				o.setFloat(pair.p1.isFloat());
				o.setOffset(pair.p1.getOffset());
			}
		} else if (value instanceof AbstractField) {
			return (AbstractField) value;
		}
		// When the value is null, as after clearPanelValue, or of an unhandled type, an empty
		// field is built from the position info's original number for the mapped field.
		if (o == null) {
			if (ctrlKey.endsWith(COMMON_PANEL)) {
				o = new CommonField(getAnalyPosInfo().getOriNum(sign2Map.get(ctrlKey)));
			} else if (ctrlKey.endsWith(ROW_PANEL)) {
				o = new RowField(getAnalyPosInfo().getOriNum(sign2Map.get(ctrlKey)));
			} else if (ctrlKey.endsWith(COL_PANEL)) {
				o = new ColumnField(getAnalyPosInfo().getOriNum(sign2Map.get(ctrlKey)));
			}
		}
		return o;
	}

	public void initAnalyPosInfo() {
		// Row float sets direction 2 and column float sets direction 1; if both were set, the
		// column call runs last and wins. With neither set, the float flag is cleared only when
		// the position has at most one float area, otherwise it is left unchanged.
		RAnalyPosInfo rAnalyPosInfo = this.getAnalyPosInfo();
		boolean rFloat = (boolean) getModel().getValue(ROWFLOAT);
		boolean cFloat = (boolean) getModel().getValue(COLFLOAT);
		if (rFloat) {
			rAnalyPosInfo.setFloat(true);
			rAnalyPosInfo.setDirect(2);
		}
		if (cFloat) {
			rAnalyPosInfo.setFloat(true);
			rAnalyPosInfo.setDirect(1);
		}
		if (!rFloat && !cFloat && rAnalyPosInfo.getaFloatAreas().size() <= 1) {
			rAnalyPosInfo.setFloat(false);
		}
	}

	/**
	 * 对公共面板的维度字段，打开单选F7
	 *
	 * @param opkey
	 */
	private void openCommonField(String opkey) {
		// Opens the single-member picker for a common-panel dimension, passing the model, the
		// dimension id, and its dseq value as "f7Value". Its result comes back through the
		// BCMMEMBER case of closedCallBack.
		String oriDim = getOriDimNumber(opkey);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_singlemember");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, BCMMEMBER));
		getPageCache().put(CLICKCONTROL, opkey);
		formShowParameter.setCustomParam("entity", getEntitynumber(opkey));
		formShowParameter.setCustomParam("modelId", getModelId(true));
		formShowParameter.setCustomParam("isShowSystemVariables", Lists.newArrayList(SystemVarsEnum.CURRENT.getNumber()));

		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId(true));
		Long dimId = MemberReader.getDimensionIdByNum(getModelId(true), oriDim);
		DynamicObject dy = MemberReader.getDimensionDynById(dimId);
		formShowParameter.setCustomParam("dimId", dimId);
		formShowParameter.setCustomParam("f7Value", dy.getInt("dseq"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 打开条件form
	 *
	 * @param opkey
	 * @param number
	 * @param name
	 */
	private void openConditionForm(String opkey, String number, String name, String condition, boolean isFloat) {
		// The clicked sign is cached before the float-area check, so it is recorded even when the
		// form is not opened.
		FormShowParameter fsp = new FormShowParameter();
		getPageCache().put(CLICKCONTROL, opkey);
		String formId = isFloat ? "bcm_condition_text_float" : "bcm_rptcondition_text";
		fsp.setFormId(formId);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("condition", condition);
		fsp.setCustomParam(NUMBER_KEY, number);
		fsp.setCustomParam(CLICKCONTROL, opkey);
		if (isFloat) {
			AnalyFloatAreaInfo analyFloatAreaInfo = this.getAnalyFloatAreaInfo();
			if (analyFloatAreaInfo == null) {
				getView().showTipNotification(ResManager.loadKDString("请设置浮动区域。", "AnalyRptFilterSetPlugin_5",
						"fi-bcm-formplugin", new Object[] {}));
				return;
			}
			fsp.setCustomParam(ANALYFLOATAREA, toByteSerialized(analyFloatAreaInfo));
			fsp.setCustomParam(FLOATTYPE, getAnalyPosInfo().isDirectHoriz());
			fsp.setCustomParam(ISFLOAT, isFloat);
		}
		// Both resource texts contain one %s, which is filled with the element name.
		String msg = isFloat
				? ResManager.loadKDString("%s-浮动条件设置", "VDataFormulaPlugin_113", "fi-bcm-formplugin",
				new Object[0])
				: ResManager.loadKDString("%s条件设置", "VDataFormulaPlugin_13", "fi-bcm-formplugin",
				new Object[0]);
		fsp.setCaption(String.format(msg, name));
		fsp.setCloseCallBack(new CloseCallBack(this, formId));
		this.getView().showForm(fsp);
	}

	/**
	 * 打开系统内置维度选择form,包括内部公司
	 *
	 * @param key
	 */
	private void openShowFormForPageDim(String key) {
		// Opens the multi-member picker for a row or column dimension, passing the float area and
		// the element's earlier field. The callback id is the element sign itself, which
		// closedCallBack resolves through getSingleElementMap.
		String entityNumber = getEntitynumber(key);
		String dimNumber = getOriDimNumber(key);
		Map<String, Object> params = new HashMap<>(16);
		FormShowParameter para = new FormShowParameter();
		// 内部公司或自定义维度，指定form
		if ("bcm_icmembertree".equals(entityNumber)
				|| key.startsWith("bcm_userdefinedmembertree") && BCMTreeUtils.getMaxCount(0L) > 0) {
			para.setFormId("bcm_memberf7_analy_ic");
		} else {
			para.setFormId("bcm_memberf7_analy_temp");
		}
		para.getOpenStyle().setShowType(ShowType.Modal);
		long modelId = this.getModelId(true);
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
		String dimName = MemberReader.getDimensionNameById(dimensionId);
		params.put("dimensionid", dimensionId);
		params.put(SIGN_KEY, key);
		// The float area and direction are passed even when the panel does not float; the area may
		// then be null.
		AnalyFloatAreaInfo analyFloatAreaInfo = this.getAnalyFloatAreaInfo();
		params.put(ANALYFLOATAREA, toByteSerialized(analyFloatAreaInfo));
		params.put(FLOATTYPE, getAnalyPosInfo().isDirectHoriz());
		params.put("isShowSystemVariables", SystemVarsEnum.getReportVars());
		Map<String, String> elementMap = getSingleElementMap(key);
		if (ROW_PANEL.equals(elementMap.get(PANEL_KEY))) {
			params.put(ISFLOAT, getModel().getValue(ROWFLOAT));
		} else if (COL_PANEL.equals(elementMap.get(PANEL_KEY))) {
			params.put(ISFLOAT, getModel().getValue(COLFLOAT));
		} else {
			params.put(ISFLOAT, false);
		}
		// Hands over the serialized field cached under sign plus "@filed", as stored by addArea or
		// by an earlier picker result.
		params.put(key + _FILED, getPageCache().get(key + _FILED));
		params.put("KEY_MODEL_ID", Long.toString(getModelId(true)));
		// Only the entity dimension tree gets disableRateCls set to "true".
		if ("bcm_entitymembertree".equals(entityNumber)) {
			params.put("disableRateCls", "true");
		}
		para.setCustomParams(params);
		para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "TemplateDimSettingPlugin_3",
				"fi-bcm-formplugin", new Object[0]), dimName));
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		para.setCloseCallBack(closeCallBack);
		getView().showForm(para);
	}

	/**
	 * Finds the float area that covers the selected cell's start row and column within the
	 * overlapping position; callers treat null as meaning no float area is set.
	 */
	private AnalyFloatAreaInfo getAnalyFloatAreaInfo() {
		getSpreadModel();
		return SpreadManager.getAnalyFloatAreaInfo(getSelectorStartRow(), getSelectorStartCol(), getPosInfo());
	}

	private List<String> getFloatPos() {
		// Returns the area's row list when the position is horizontal, otherwise its column list.
		AnalyFloatAreaInfo floatArea = this.getAnalyFloatAreaInfo();
		List<String> pos;
		if (getAnalyPosInfo().isDirectHoriz()) {
			pos = SpreadAreaUtil.getRow(floatArea.getAreaRange());
		} else {
			pos = SpreadAreaUtil.getCol(floatArea.getAreaRange());
		}
		return pos;
	}
	/**
	 * 打开度量选择form
	 */
	private void openMeasureSelectForm(List<Map<String, Object>> measures) {
		// Passes the candidate field maps and an empty selection list; the form reports back under
		// the MEASURESELECT callback id.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_measureselect");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("KEY_MODEL_ID", this.getModelId(true));
		this.getAnalyPosInfo().getSourceModel();
		parameter.setCustomParam(MEASURE, measures);
		List<String> selMeasures = new ArrayList<>(16);
		parameter.setCustomParam(MEASURE, measures);
		parameter.setCustomParam("selectedmeasure", selMeasures);
		CloseCallBack closeCallBack = new CloseCallBack(this, MEASURESELECT);
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// The first block handles multi-member picker results whose callback id is an element
		// sign. The second block dispatches on the callback id for the element whose sign was
		// cached as the last click.
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Map<String, String> elementMap = getSingleElementMap(actionId);//按钮Key对应的标签信息 name, number, entity, panel, sign, value, seq
		if (!elementMap.isEmpty()) {
			if (elementMap.get(SIGN_KEY) != null && ( COMMON_PANEL.equals(elementMap.get(PANEL_KEY))
					|| ROW_PANEL.equals(elementMap.get(PANEL_KEY)) ||
					COL_PANEL.equals(elementMap.get(PANEL_KEY)))) {
				DynamicObjectCollection doc = null;
				// Float pickers return a Pair of the edited field and the selected rows; non-float
				// pickers return the collection alone.
				if (event.getReturnData() instanceof Pair) {
					doc = ((Pair<AbstractField, DynamicObjectCollection>) event.getReturnData()).p2;
				} else {
					doc = (DynamicObjectCollection) event.getReturnData();
				}
				// With no rows returned and no "okbtn" entry in the thread cache, the method
				// returns here and also skips the switch below.
				if (doc == null && ThreadCache.get("okbtn") == null) {
					return;
				}
				if (doc != null && !doc.isEmpty()) {
					MultiF7Results results = MultiF7Results.buildParam(doc, this.getModelId(true));
					// Caches the picker rows as JSON under the sign and stores them in the value
					// map, wrapped in a Pair with the field when the picker floats.
					getPageCache().put(actionId, SerializationUtils.toJsonString(results.toList()));
					Map<String, Object> values = getfieldValues();
					if (event.getReturnData() instanceof Pair) {
						values.put(actionId, Pair.onePair(
								((Pair<AbstractField, DynamicObjectCollection>) event.getReturnData()).p1,
								results.toList()));
					} else {
						values.put(actionId, results.toList());
					}
					this.cachefieldValues(values);
					String pre = "";
					if (event.getReturnData() instanceof Pair) {
						AnalyFloatAreaInfo floatAreaInfo = getAnalyFloatAreaInfo();
						AbstractField p1 = ((Pair<AbstractField, DynamicObjectCollection>) event.getReturnData()).p1;
						// Keeps the float field so that a later picker opening receives it, and
						// builds the position prefix shown before the member text.
						getPageCache().put(actionId + _FILED, toByteSerialized(p1));
						pre = getMDDFloatPreStr(actionId, floatAreaInfo, p1);
					}
					this.getModel().setValue(actionId, pre + results.getShowText());
					updateAllPointMapBySign(actionId, pre + results.getShowText());
				} else if (doc != null && doc.isEmpty()) {
					// An empty selection shows a single space, drops the sign's cache entry and
					// blanks the descriptor value.
					this.getModel().setValue(actionId, " ");
					this.getPageCache().put(actionId, null);
					updateAllPointMapBySign(actionId, "");
				}
			}

		}

		// The switch runs only when some element click has been recorded.
		String opKey = getPageCache().get(CLICKCONTROL);
		if (StringUtils.isEmpty(opKey)) {
			return;
		}
		switch (actionId) {
		case BCMMEMBER:
			// The single picker returns the chosen member row; its name is shown and the row
			// itself is cached for initAndGetField.
			DynamicObject dy = (DynamicObject) event.getReturnData();
			if (StringUtils.isEmpty(opKey) || dy == null) {
				return;
			}
			String value = dy.getString(NAME_KEY);
			getModel().setValue(opKey, value);
			Map<String, Object> values = getfieldValues();
			values.put(opKey, dy);
			cachefieldValues(values);
			break;
		case "bcm_rptcondition_text":
			if (event.getReturnData() instanceof Pair) {
				Map<String, Object> v = getfieldValues();
				Pair<String, AbstractField> textDatas = ((Pair<String, AbstractField>) event.getReturnData());
				String condition = textDatas.p2.getShowConditons();
				this.setValue(opKey, textDatas.p2.getShowConditons());
				this.getView().updateView(opKey);
				// An empty condition removes the cached value, so getCellFiled falls back to an
				// empty field for this element.
				if (StringUtils.isEmpty(condition)) {
					v.remove(opKey);
				} else {
					v.put(opKey, textDatas.p2);
				}
				this.cachefieldValues(v);
			}
			break;
		case "bcm_condition_text_float":
			// 浮动报表，处理浮动条件
			if (event.getReturnData() instanceof Pair) {
				// The float condition is always stored, even when its text is empty.
				Pair<String, AbstractField> floatTextDatas = ((Pair<String, AbstractField>) event.getReturnData());
				Map<String, Object> v = getfieldValues();
				AbstractField field = floatTextDatas.p2;
				setValue(opKey, field.getShowConditons());
				this.getView().updateView(opKey);
				v.put(opKey, field);
				this.cachefieldValues(v);
			}
			break;
		// Both measure forms return the same shape and are handled alike.
		case "bcm_measure_contidon":
			dealMeaaure(event, opKey);
			break;
		case "bcm_measure_contidonfloat":
			dealMeaaure(event, opKey);
			break;
		default:
			break;
		}
		if ("bcm_formulacondition".equals(actionId)) {
		}
	}

	/**
	 * The Pair holds the display text and a map from measure number to field; the map is stored
	 * under the clicked sign so getCellFiled can add all its values.
	 */
	private void dealMeaaure(ClosedCallBackEvent event, String opKey) {
		if (event.getReturnData() instanceof Pair) {
			Pair<String, Map<String, AbstractField>> returnData = (Pair<String, Map<String, AbstractField>>) event
					.getReturnData();
			Map<String, Object> v = getfieldValues();
			Map<String, AbstractField> measureInfos = returnData.p2;
			v.put(opKey, measureInfos);
			setValue(opKey, returnData.p1);
			this.cachefieldValues(v);
		}
	}

	/**
	 * Builds the position label shown before a float field's text. For a row-panel field it uses
	 * the float area's column entry at the field's offset; otherwise it uses the row entry. For
	 * example, offset 1 picks the second entry and the label ends with "|@". It returns "" when
	 * there is no area or the field does not float, and the offset must index into the list or
	 * list.get throws.
	 */
	private String getMDDFloatPreStr(String actionId, AnalyFloatAreaInfo floatAreaInfo, AbstractField p1) {
		String pre = "";
		if (floatAreaInfo == null) {
			return pre;
		}
		if (p1.isFloat()) {
			if (actionId.endsWith(ROW_PANEL)) {
				List<String> list = SpreadAreaUtil.getCol(floatAreaInfo.getAreaRange());
				pre = String.format(ResManager.loadKDString("%1$s列", "AnalyRptFilterSetPlugin_3",
						"fi-bcm-formplugin", new Object[0]), list.get(p1.getOffset()));
			} else {
				List<String> list = SpreadAreaUtil.getRow(floatAreaInfo.getAreaRange());
				pre = String.format(ResManager.loadKDString("%1$s行", "AnalyRptFilterSetPlugin_4",
						"fi-bcm-formplugin", new Object[0]), list.get(p1.getOffset()));
			}
			pre = pre + "|@";
		}
		return pre;
	}

	/**
	 * Builds the display text of the combined measure element. Normally this is "name{conditions}"
	 * items joined by commas, with each show-field name put in front followed by "|". When the
	 * first float measure has an offset, the text instead lists the position label, then "@" and
	 * the float names, then their seq values, separated by "|".
	 */
	private String measureShowMsg(Map<String, Map<String, Object>> measureFieldNames,
			Map<String, AbstractField> measureInfos, AnalyFloatAreaInfo floatInfo) {
		StringBuilder sb = new StringBuilder();
		int inxex = 0;
		int size = measureInfos.size() - 1;
		StringBuilder returnRowCol = new StringBuilder();// 111|@销售额|1|{xxx}
		StringBuilder returnMeasure = new StringBuilder();
		StringBuilder showSeqStr = new StringBuilder();
		StringBuilder showCondition = new StringBuilder();
		int floatMemSize = 0;// 浮动成员度量个数
		int floatPosSize = 0;// 浮动位置行列
		for (Map.Entry<String, AbstractField> number2measureInfo : measureInfos.entrySet()) {
			AbstractField field = number2measureInfo.getValue();
			if (field == null) {
				continue;
			}
			String number = field.getNumber();
			Map<String, Object> info = measureFieldNames.get(number);
			String name = getMeasureName(number, info);
			if (field.isFloat()) {
				floatMemSize++;
				// Only the first float measure can set the position label; if its offset is -1,
				// floatPosSize stays 0 and the plain format is returned.
				if (field.getOffset() != -1 && floatMemSize == 1) {
					floatPosSize++;
					if (field instanceof RowField) {
						List<String> list = SpreadAreaUtil.getCol(floatInfo.getAreaRange());
						returnRowCol.append(String.format(ResManager.loadKDString("%1$s列",
								"AnalyRptFilterSetPlugin_3", "fi-bcm-formplugin", new Object[0]),
								list.get(field.getOffset())));
					} else {
						List<String> list = SpreadAreaUtil.getRow(floatInfo.getAreaRange());
						returnRowCol.append(String.format(ResManager.loadKDString("%1$s行",
								"AnalyRptFilterSetPlugin_4", "fi-bcm-formplugin", new Object[0]),
								list.get(field.getOffset())));
					}
				}
				returnMeasure.append(name).append(",");
				showSeqStr.append(field.getSeq()).append(",");
			}
			if (field.isShowField()) {
				// Each show-field name is inserted at the front, so fields A then B give "B|A|"
				// before the list.
				sb.insert(0, name + '|');
			}
			if (inxex == size) {
				sb.append(name).append("{").append(field.getShowConditons()).append("}");
			} else {
				sb.append(name).append("{").append(field.getShowConditons()).append("}").append(",");
			}
			inxex++;
		}
		// Example: float row measures A (offset 0, seq 1) and B (seq 2) with column entry X at
		// index 0 give "X列|@A,B|1,2|".
		if (floatPosSize == 1) {
			// 表示行列浮动，一个位置下有多个度量
			returnMeasure = returnMeasure.length() > 0
					? returnMeasure.insert(0, "@").deleteCharAt(returnMeasure.length() - 1)
					: new StringBuilder();
			// 默认为排序序号
			showSeqStr = showSeqStr.length() > 0 ? showSeqStr.deleteCharAt(showSeqStr.length() - 1)
					: new StringBuilder();
			showCondition = showCondition.length() > 0
					? showCondition.deleteCharAt(showCondition.length() - 1).insert(0, "{").append("}")
					: new StringBuilder();
			return returnRowCol.append("|").append(returnMeasure).append("|").append(showSeqStr).append("|")
					.append(showCondition).toString();
		}
		return sb.toString();
	}

	private String getMeasureName(String number, Map<String, Object> info) {
		// Uses the field number when the info has no name.
		Object nameInfo = info.get(NAME_KEY);
		String name;
		if (nameInfo != null) {
			name = nameInfo.toString();
		} else {
			name = number;
		}
		return name;
	}

	/**
	 * Deserializes a fresh map from the cache on every call; changes persist only after
	 * cachefieldValues writes the map back.
	 */
	public Map<String, Object> getfieldValues() {
		String cacheStr = getPageCache().get(ALLVALUE);
		if (StringUtils.isEmpty(cacheStr)) {
			return new HashMap<>(16);
		}
		return (Map<String, Object>) deSerializedBytes(cacheStr);
	}

	public void cachefieldValues(Map<String, Object> values) {
		String cacheStr = toByteSerialized(values);
		getPageCache().put(ALLVALUE, cacheStr);
	}

	/**
	 * Sets the value of the descriptor whose sign matches and rewrites the whole list under
	 * "allPoint".
	 */
	private void updateAllPointMapBySign(String sign, String value) {
		List<Map<String, String>> pointEntry = getPointEntry();
		pointEntry.forEach(map -> {
			if (map.get(SIGN_KEY).equals(sign)) {
				map.put(VALUE_KEY, value);
			}
		});
		getPageCache().put(ALL, SerializationUtils.toJsonString(pointEntry));
	}

	private List<Map<String, String>> getPointEntry() {
		return TemplateDimSettingUtil.getPointEntry(this, getTemplateModel(), false);
	}

	@Override
	public void afterCreateNewData(EventObject event) {
		super.afterCreateNewData(event);
		initPage(getTemplateModel());
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs event) {
		super.beforePropertyChanged(event);
		String realctr = event.getProperty().getName();
		Map<String, String> elementMap = getSingleElementMap(realctr);
		if (!elementMap.isEmpty()) {
			String panel = elementMap.get(PANEL_KEY);
			String entity = elementMap.get(ENTITY_KEY);
			Object newValue = event.getChangeSet()[0].getNewValue();
			Object oldValue = event.getChangeSet()[0].getOldValue();
			boolean isNoChange = newValue == oldValue;
			getValue(realctr);
			if (isNoChange) {
				Map<String, Object> values = getfieldValues();
				values.remove(realctr);
				cachefieldValues(values);
				getPageCache().put(realctr + _FILED, toByteSerialized(null));
				getPageCache().remove(realctr);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		super.propertyChanged(event);
		String propertyName = event.getProperty().getName();
		ChangeData[] changeSet = event.getChangeSet();
		Object oldValue = changeSet[0].getOldValue();
		Object newValue = changeSet[0].getNewValue();
		switch (propertyName) {
		case ROWFLOAT:
			if ((boolean) newValue) {
				// If the position already floats in the horizontal direction, row float is
				// refused. The checkbox is reset inside beginInit and endInit, like the other
				// programmatic resets in this class.
				if (getAnalyPosInfo().isFloat() && getAnalyPosInfo().isDirectHoriz()) {
					getModel().beginInit();
					getModel().setDataChanged(false);
					getModel().setValue(ROWFLOAT, false);
					getView().updateView(ROWFLOAT);
					getModel().endInit();
					getView().showTipNotification(ResManager.loadKDString("当前页面已经设置列浮动，只可支持列浮动。",
							"TemplateFloatSettingPlugin_0",
							"fi-bcm-formplugin", new Object[0]));
					return;
				}
				getView().showConfirm(ResManager.loadKDString("将清空当前的条件设置，是否确认设为浮动？",
						"AnalyRptFilterSetPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(ROWFLOAT, this));

			} else {
				getView().showConfirm(
						ResManager.loadKDString("将清空当前区域的浮动区域选择和浮动条件设置，是否确认取消？",
								"AnalyRptFilterSetPlugin_2",
								"fi-bcm-formplugin",
								new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ROWFLOAT, this));
			}
			break;
		case COLFLOAT:
			if ((boolean) newValue) {
				// The column check is the mirror case: column float is refused when the position
				// already floats in the other direction.
				if (getAnalyPosInfo().isFloat() && !getAnalyPosInfo().isDirectHoriz()) {
					getModel().beginInit();
					getModel().setDataChanged(false);
					getModel().getDataEntity().set(COLFLOAT, false);
					getView().updateView(COLFLOAT);
					getModel().endInit();
					getView().showTipNotification(
							ResManager.loadKDString("当前页面已经设置行浮动，只可支持行浮动。",
									"TemplateFloatSettingPlugin_2", "fi-bcm-formplugin",
									new Object[0]));
					return;
				}
				getView().showConfirm(ResManager.loadKDString("将清空当前的条件设置，是否确认设为浮动？",
						"AnalyRptFilterSetPlugin_1", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(COLFLOAT, this));

			} else {
				getView().showConfirm(
						ResManager.loadKDString("将清空当前区域的浮动区域选择和浮动条件设置，是否确认取消？",
								"AnalyRptFilterSetPlugin_2",
								"fi-bcm-formplugin",
								new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(COLFLOAT, this));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Both flags are re-enabled first. Cancel always leaves the flag false, whichever way it
		// was being toggled. OK clears that panel and closes the dialog, returning a Pair of the
		// current flag and the rebuilt CellField.
		super.confirmCallBack(event);
		String key = event.getCallBackId();
		switch (key) {
		case ROWFLOAT:
			getView().setEnable(true, ROWFLOAT, COLFLOAT);
			if (MessageBoxResult.Cancel.equals(event.getResult())) {
				getModel().beginInit();
				getModel().setValue(ROWFLOAT, false);
				getView().updateView(ROWFLOAT);
				getModel().endInit();
				return;
			}
			if ((boolean) getModel().getValue(ROWFLOAT)) {
				// While row float is on, column float stays disabled.
				getView().setEnable(false, COLFLOAT);
			}

			// Clearing comes before getCellFiled, so each cleared element becomes an empty field
			// with a blank filter.
			clearPanelValue(ROW_PANEL);
			if ((boolean) getModel().getValue(ROWFLOAT)) {
				CellField cellField = getCellFiled();
				initAnalyPosInfo();
				Pair<Boolean, CellField> result = Pair.onePair(true, cellField);
				getView().returnDataToParent(result);
				getView().close();
			} else {
				CellField cellField = getCellFiled();
				initAnalyPosInfo();
				Pair<Boolean, CellField> result = Pair.onePair(false, cellField);
				getView().returnDataToParent(result);
				getView().close();
			}
			break;
		case COLFLOAT:
			getView().setEnable(true, ROWFLOAT, COLFLOAT);
			if (MessageBoxResult.Cancel.equals(event.getResult())) {
				getModel().beginInit();
				getModel().setValue(COLFLOAT, false);
				getView().updateView(COLFLOAT);
				getModel().endInit();
				return;
			}
			// While column float is on, row float stays disabled.
			if ((boolean) getModel().getValue(COLFLOAT)) {
				getView().setEnable(false, ROWFLOAT);
			}
			clearPanelValue(COL_PANEL);
			if ((boolean) getModel().getValue(COLFLOAT)) {
				CellField cellField = getCellFiled();
				initAnalyPosInfo();
				Pair<Boolean, CellField> result = Pair.onePair(true, cellField);
				getView().returnDataToParent(result);
				getView().close();
			} else {
				CellField cellField = getCellFiled();
				initAnalyPosInfo();
				Pair<Boolean, CellField> result = Pair.onePair(false, cellField);
				getView().returnDataToParent(result);
				getView().close();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 点击需要多选条件的面板需要清空其他面板，比如浮动了行面板列面板不能选条件
	 *
	 * @param panelKey
	 */
	private void clearPanelValue(String panelKey) {
		// Sets the value and the model field to null for every sign ending with the panel key,
		// including the combined measure sign; the model writes run in init mode.
		Map<String, String> sign2Keys = getSign2KeyMaps();
		Map<String, Object> values = getfieldValues();
		getModel().beginInit();
		for (Map.Entry<String, String> entry : sign2Keys.entrySet()) {
			if (entry.getKey().endsWith(panelKey)) {
				values.put(entry.getKey(), null);
				getModel().setValue(entry.getKey(), null);
				getView().updateView(entry.getKey());
			}
		}
		getModel().endInit();
		this.cachefieldValues(values);
	}
	/**
	 * 初始化页面
	 *
	 * @param template
	 */
	private void initPage(TemplateModel template) {
		// Areas are added in the order row, column, common. Each addArea call reads and extends
		// the cached descriptor list, sign map and value map, so the panels build on each other.
		boolean isSelectCell = (boolean) getFormCustomParam("clickAreaFirstCell");
		RAnalyPosInfo isFloatPos = getAnalyPosInfo();
		Page page = new Page();
		page.setChangeable(true);
		this.addArea(template, page, ROW_PANEL);
		this.addArea(template, page, COL_PANEL);
		this.addArea(template, page, COMMON_PANEL);
		CellField cellField = (CellField) deSerializedBytes((String) getFormCustomParam("cellfield"));
		// The checkboxes start from the float flags of the CellField passed in.
		this.getModel().setValue(ROWFLOAT, cellField.isRowFloat());
		this.getModel().setValue(COLFLOAT, cellField.isColFloat());
		RangeModel psRangeModel = new RangeModel(this.getPosInfo().getAreaRange());
		// A cell in the area's first column but not its first row can only take row conditions, so
		// the common and column panels are disabled. A cell in the first row but not the first
		// column can only take column conditions. Example: area start (x 0, y 0) and cell (x 0, y
		// 3) leave only the row panel enabled.
		if (getSelectorStartCol() == psRangeModel.getX_start() && getSelectorStartRow() != psRangeModel.getY_start()) {
			this.getView().setEnable(false, COMMON_PANEL);
			this.getView().setEnable(false, COL_PANEL);
		} else if (getSelectorStartRow() == psRangeModel.getY_start()
				&& getSelectorStartCol() != psRangeModel.getX_start()) {
			this.getView().setEnable(false, ROW_PANEL);
			this.getView().setEnable(false, COMMON_PANEL);
		}
		if (this.getAnalyPosInfo().isFloat()) {
		}
		// Renders the page, then writes each element's cached value into its model field.
		commomAction(page);
		initAreaValueOrListener(page, false);
	}

	/**
	 * 获得起始行、列
	 *
	 * @return
	 */
	@Override
	public int getSelectorStartRow() {
		// Parses the "selectedCell" custom parameter on every call; Y is the row.
		String str = (String) this.getFormCustomParam("selectedCell");
		RangeModel rangeModel = new RangeModel(str);
		return rangeModel.getY_start();
	}

	@Override
	public int getSelectorStartCol() {
		String str = (String) this.getFormCustomParam("selectedCell");
		RangeModel rangeModel = new RangeModel(str);
		return rangeModel.getX_start();
	}

	/**
	 * Uses the first position overlapping the selected cell; an empty list makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	private RAnalyPosInfo getAnalyPosInfo() {
		if (this.analyPosInfo == null) {
			List<PositionInfo> poss = this
					.getOverlapPositions((String) this.getFormCustomParam("selectedCell"));
			this.analyPosInfo = poss.get(0).getAnalyPosInfo();
			return this.analyPosInfo;
		} else {
			return this.analyPosInfo;
		}
	}

	private PositionInfo getPosInfo() {
		// Unlike getAnalyPosInfo, this is recomputed on every call.
		List<PositionInfo> poss = this
				.getOverlapPositions((String) this.getFormCustomParam("selectedCell"));
		return poss.get(0);
	}

	private void commomAction(Page page) {
		// The page is set on the view before it is rendered and made droppable.
		setPage(getView(), page);
		page.updatePage(this.getView());
		allDrag(page);
	}

	/**
	 * 把按钮全变成可以接受拖拽的形式
	 *
	 * @param page
	 */
	private void allDrag(Page page) {
		// Makes every area control and every element control droppable, looked up by sign.
		IFormView view = this.getView();
		page.getAreaList().forEach(area -> {
			view.getControl(area.getSign()).setDroppable(true);
			area.getElementListList().forEach(element -> {
				String sign = element.getSign();
				view.getControl(sign).setDroppable(true);
			});
		});
	}

	/**
	 * 初始化区域值或监听
	 *
	 * @param page
	 */
	private void initAreaValueOrListener(Page page, boolean isListener) {
		// With isListener false, each element's cached descriptor value is written into its model
		// field in init mode. With isListener true, only the element signs are collected and
		// registered for clicks.
		List<Area> areaList = page.getAreaList();
		List<String> elementListenerList = new ArrayList<>(16);
		this.getModel().beginInit();
		IFormView view = getView();
		areaList.forEach(area -> {
			area.getSign();
			area.getElementListList().forEach(element -> {
				String elementSign = element.getSign();
				Map<String, String> map = getSingleElementMap(elementSign);
				if (!isListener) {
					if (!map.isEmpty()) {
						String value = map.get(VALUE_KEY);
						String entity = map.get(ENTITY_KEY);
						setValue(elementSign, value);
					}
				} else {
					elementListenerList.add(elementSign);
				}
			});
		});
		this.getModel().endInit();
		if (!elementListenerList.isEmpty()) {
			this.addClickListeners(elementListenerList.stream().toArray(String[]::new));
		}
	}

	/**
	 * 通过标识获取单个标签Map元素
	 *
	 * @param sign
	 * @return
	 */
	private Map<String, String> getSingleElementMap(String sign) {
		// Returns the first descriptor whose sign equals the given sign, or equals it with "!cb"
		// removed. For example, "x!y!rowpanel!cb" finds "x!y!rowpanel". With no match it returns a
		// new empty map, which callers test with isEmpty.
		Map<String, String> map = new HashMap<>(16);
		if (this.getPageCache().get(ALL) != null) {
			List<Map<String, String>> ap = (List<Map<String, String>>) SerializationUtils
					.fromJsonString(this.getPageCache().get(ALL), List.class);
			for (Map<String, String> map1 : ap) {
				String s = map1.get(SIGN_KEY);
				if (Arrays.asList(s + SEPARATOR_SIGN + CHECK_BOX_SIGN, s).contains(sign)) {
					map = map1;
					break;
				}
			}
		}
		return map;
	}

	/**
	 * 添加区域
	 *
	 * @param template
	 * @param page
	 * @param sign
	 */
	private void addArea(TemplateModel template, Page page, String sign) {
		// Builds one panel's descriptors and elements. It also updates the cached sign map, value
		// map and per-sign cache entries, including "@filed", for every field of that panel in the
		// position info that has field info.
		Area area = new Area(sign);
		List<Map<String, String>> list = new ArrayList<>(16);
		String modelNumber = MemberReader.findModelNumberById(getModelId(true));
		Map<String, Map<String, Object>> infoMaps = RptAnalyModelUtil.getAllFieldNames(getAnalyPosInfo());
		Map<String, String> sign2KeyMaps = getSign2KeyMaps();
		CellField cellField = (CellField) deSerializedBytes((String) getFormCustomParam("cellfield"));
		Map<String, Map<String, Object>> measureFieldNames = RptAnalyModelUtil.getMeasureFieldNames(getAnalyPosInfo());
		Map<String, Map<String, Object>> fieldNames = RptAnalyModelUtil.getFieldNames(getAnalyPosInfo());
		Map<String, String> dimNumber = RptAnalyModelUtil.getDimNumberMapById(getModelId(true));
		// Detects whether this panel already holds the combined measure element, so that only one
		// is added per panel.
		Predicate<List<Map<String, String>>> isContainMeasure = new Predicate<List<Map<String, String>>>() {
			@Override
			public boolean test(List<Map<String, String>> maps) {
				for (Map<String, String> map : maps) {
					if (MEASURE.equals(map.get(NUMBER_KEY))) {
						return true;
					}
				}
				return false;
			}
		};
		Map<String, Object> values = getfieldValues();
		AnalyFloatAreaInfo floatAreaInfo = getAnalyFloatAreaInfo();
		switch (sign) {
		case COMMON_PANEL:
			// 初始化公共区域数据
			for (String common : getAnalyPosInfo().getCommonsIgnoreCase()) {
				if (infoMaps.get(common) == null) {
					continue;
				}
				// The key matches the descriptor sign built in getDimMessageMap, so the sign map,
				// value map and element signs stay in step.
				String key = buildSign(common, common, COMMON_PANEL, false);
				CommonField commonField = (CommonField) cellField.getField(common);
				values.put(key, commonField);
				boolean isEmpty = commonField == null ? true
						: (commonField.getMember() == null && commonField.getFilters().isEmpty()
						&& commonField.getFieldScopeInfos().isEmpty());
				// The shown text is the member name looked up by id when there is a member,
				// otherwise the field's condition text, and "" when the field is missing or empty.
				String value = commonField == null ? ""
						: isEmpty ? ""
						: commonField.getMember() != null
						? MemberReader.findMemberById(getModelId(true),
						DimEntityNumEnum.getEntieyNumByNumber(commonField.getNumber()),
						Long.valueOf(commonField.getMember().getId())).getName()
						: commonField.getShowConditons();
				list.add(getDimMessageMap(common, (String) infoMaps.get(common).get(NAME_KEY), common, COMMON_PANEL, value));
				sign2KeyMaps.put(key, common);
				// The sign's cache entry holds "0" for empty, the condition text, or the member
				// id.
				String showText = (commonField == null || isEmpty) ? "0" : ((commonField.getMember() == null)
						? commonField.getShowConditons() : Long.toString(commonField.getMember().getId()));
				getPageCache().put(key, showText);
				getPageCache().put(key + _FILED, toByteSerialized(commonField));
			}
			break;
		case ROW_PANEL:
			for (String row : getAnalyPosInfo().getRowsIgnoreCase()) {
				if (infoMaps.get(row) == null) {
					continue;
				}
				RowField rowField = (RowField) cellField.getField(row);
				if (!measureFieldNames.containsKey(row)) {
					MultiF7Results results = null;
					if (rowField == null) {
						results = new MultiF7Results();
					} else {
						// Picker results are rebuilt only for model dimensions, matched by
						// lowercase key. For other fields, results stays null and the field's own
						// condition text is shown and cached.
						if (dimNumber.containsKey(row.toLowerCase(Locale.ENGLISH))) {
							results = MultiF7Results.buildParam_Analy(getModelId(true), rowField.getFieldScopeInfos());
						}
					}
					String showText = results == null ? rowField.getShowConditons() : results.getShowText();
					String key = buildSign(row, row, ROW_PANEL, false);
					String pre = "";
					// The float prefix is added only when the field's number is a model dimension
					// value.
					if (floatAreaInfo != null && rowField != null && dimNumber.containsValue(rowField.getNumber())) {
						pre = getMDDFloatPreStr(key, floatAreaInfo, rowField);
					}
					list.add(getDimMessageMap(row, (String) infoMaps.get(row).get(NAME_KEY), row, ROW_PANEL, pre + showText));
					sign2KeyMaps.put(key, row);
					getPageCache().put(key,
							results == null ? showText : SerializationUtils.toJsonString(results.toList()));
					getPageCache().put(key + _FILED, toByteSerialized(rowField));
					values.put(key, rowField);
				} else {
					// All measure row fields collapse into one "measure" element whose value is
					// the map from measure number to field.
					if (!isContainMeasure.test(list)) {
						List<RowField> rowFields = cellField.getRowFields();
						Map<String, AbstractField> measureInfos = new HashMap<>(16);
						for (RowField field : rowFields) {
							String number = field.getNumber();
							if (measureFieldNames.containsKey(number)) {
								measureInfos.put(number, field);
							}
						}
						String sb = measureShowMsg(measureFieldNames, measureInfos, getAnalyFloatAreaInfo());
						String buildSign = buildSign(MEASURE, MEASURE, ROW_PANEL, false);
						list.add(getDimMessageMap(MEASURE,
								ResManager.loadKDString("度量", "AnalyRptRCSetPlugin_1", "fi-bcm-formplugin",
										new Object[0]),
								MEASURE, ROW_PANEL, sb));
						sign2KeyMaps.put(buildSign, MEASURE);
						getPageCache().put(buildSign,
								SerializationUtils.toJsonString(new MultiF7Results().toList()));
						values.put(buildSign, measureInfos);
					}
				}
			}
			break;
		case COL_PANEL:// 初始化列维度
			for (String col : getAnalyPosInfo().getColsIgnoreCase()) {
				if (infoMaps.get(col) == null) {
					continue;
				}
				ColumnField columnField = (ColumnField) cellField.getField(col);
				if (!measureFieldNames.containsKey(col)) {
					MultiF7Results results = null;
					if (columnField == null) {
						results = new MultiF7Results();
					} else {
						// Same rule as for rows: picker results only for model dimensions,
						// otherwise the field's condition text.
						if (dimNumber.containsKey(col.toLowerCase(Locale.ENGLISH))) {
							results = MultiF7Results.buildParam_Analy(getModelId(true),
									columnField.getFieldScopeInfos());
						}
					}
					String showText = (results == null) ? columnField.getShowConditons() : results.getShowText();
					String key = buildSign(col, col, COL_PANEL, false);
					String pre = "";
					if (floatAreaInfo != null && columnField != null
							&& dimNumber.containsValue(columnField.getNumber())) {
						pre = getMDDFloatPreStr(key, floatAreaInfo, columnField);
					}
					list.add(getDimMessageMap(col, (String) infoMaps.get(col).get(NAME_KEY), col, COL_PANEL,
							pre + showText));
					values.put(key, columnField);
					sign2KeyMaps.put(key, col);
					getPageCache().put(key,
							results == null ? showText : SerializationUtils.toJsonString(results.toList()));
					getPageCache().put(key + _FILED, toByteSerialized(columnField));
				} else {
					// As for rows, all measure column fields collapse into one combined element.
					if (!isContainMeasure.test(list)) {
						List<ColumnField> colFields = cellField.getColFields();
						Map<String, AbstractField> measureInfos = new HashMap<>(16);
						for (ColumnField field : colFields) {
							String number = field.getNumber();
							if (measureFieldNames.containsKey(number)) {
								measureInfos.put(number, field);
							}
						}
						String sb = measureShowMsg(measureFieldNames, measureInfos, getAnalyFloatAreaInfo());
						String buildSign = buildSign(MEASURE, MEASURE, COL_PANEL, false);
						list.add(getDimMessageMap(MEASURE,
								ResManager.loadKDString("度量", "AnalyRptRCSetPlugin_1", "fi-bcm-formplugin",
										new Object[0]),
								MEASURE, COL_PANEL, sb));
						sign2KeyMaps.put(buildSign, MEASURE);
						getPageCache().put(buildSign,
								SerializationUtils.toJsonString(new MultiF7Results().toList()));
						values.put(buildSign, measureInfos);
					}
				}
			}
			break;
		default:
			break;
		}
		// Appends this panel's descriptors to the cached list before the elements are created.
		this.cacheAllPoint(list);
		if (!list.isEmpty()) {
			list.forEach(map -> {
				area.addElement(fillValueElememt(map, sign, false));
			});
		}
		// Writes back the value map and sign map read at the start, so the next addArea call sees
		// this panel's entries.
		this.cachefieldValues(values);
		this.getPageCache().put(SIGN_2_KEY, toByteSerialized(sign2KeyMaps));
		page.addArea(area);

	}

	/**
	 * 获取标识-原维度映射表
	 *
	 * @return
	 */
	public Map<String, String> getSign2KeyMaps() {
		// Returns an empty new map before any panel has been built.
		Map<String, String> sign2KeyMaps = new HashMap<>(16);
		String str = getPageCache().get(SIGN_2_KEY);
		if (str != null) {
			sign2KeyMaps = (Map<String, String>) deSerializedBytes(str);
		}
		return sign2KeyMaps;
	}

	/**
	 * 获取来源实体
	 *
	 * @param sign
	 * @return
	 */
	public String getEntitynumber(String sign) {
		// Maps the sign to its dimension number, then to the member entity number through
		// DimEntityNumEnum.
		String oriDimNum = getOriDimNumber(sign);
		return DimEntityNumEnum.getEntieyNumByNumber(oriDimNum);
	}

	/**
	 * Resolves sign, then field number through the sign map, then the model's dimension number
	 * from the case-insensitive map. Returns "" when the sign is unmapped or the field is not a
	 * model dimension.
	 */
	private String getOriDimNumber(String sign) {
		Map<String, String> sign2KeyMaps = getSign2KeyMaps();
		String dim = sign2KeyMaps.get(sign);
		Map<String, String> ignoreCaseMap = RptAnalyModelUtil.getDimNumberMapById(getModelId(true));
		if (ignoreCaseMap.get(dim) == null) {
			return "";
		}
		return ignoreCaseMap.get(dim);
	}

	private Map<String, String> getDimMessageMap(String dimNumber, String dimName, String entityNumber, String sign,
			String value) {
		return getDimMessageMap(dimNumber, dimName, entityNumber, sign, value, false);
	}

	/**
	 * For report or merge source models, the model is resolved from the source's show number on
	 * every call; otherwise the base model id is used.
	 */
	public long getModelId(boolean isSourceModel) {
		if (isSourceModel) {
			DataSourceTypeEnum typeEnum = getAnalyPosInfo().getSourceModel().getSourceTypeEnum();
			if (DataSourceTypeEnum.RPT_MODEL == typeEnum || DataSourceTypeEnum.MERGE_MODEL == typeEnum) {
				return MemberReader.findModelIdByShowNum(getAnalyPosInfo().getSourceModel().getBcmShowNumber());
			}
		}
		return super.getModelId();
	}

	/**
	 * seq comes from the dimension's dseq. For a field that is not a dimension, it comes from the
	 * extended model field of the source's extended model, and it is "999" when neither is found.
	 */
	private Map<String, String> getDimMessageMap(String dimNumber, String dimName, String entityNumber, String sign,
			String value, boolean isFilterDim) {
		Map<String, String> map = new HashMap<>(16);
		map.put(NAME_KEY, dimName);
		map.put(NUMBER_KEY, dimNumber);
		map.put(ENTITY_KEY, entityNumber);
		DynamicObject dy = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(getModelId(true), dimNumber);
		String buildSign = "";
		String seq = null;
		if (dy == null) {
			String extModel = this.getAnalyPosInfo().getSourceModel().getExtModel();
			long extModelId = (long) TemplateExtendModelRefUtil.getAllExtendDataModel(getModelId(true)).get(extModel);
			ExtendsModel extendsModel = new ExtendsModel(extModelId);
			ExtFieldEntry extFieldEntry = extendsModel.getColByExtendModel(dimNumber);
			if (extFieldEntry == null) {
				buildSign = buildSign(entityNumber, dimNumber, sign, false);
				map.put(SIGN_KEY, buildSign);
				map.put(PANEL_KEY, sign);
				map.put(VALUE_KEY, value);
				map.put(SEQ_KEY, "999");
				return map;
			} else {
				seq = String.valueOf(extFieldEntry.getSeq());
			}
		} else {
			seq = dy.getString("dseq");
		}
		map.put(SEQ_KEY, seq);
		if (isFilterDim) {
			buildSign = buildSign(entityNumber, dimNumber, sign, true);
		} else {
			buildSign = buildSign(entityNumber, dimNumber, sign, false);
		}
		map.put(SIGN_KEY, buildSign);
		map.put(PANEL_KEY, sign);
		map.put(VALUE_KEY, value);
		return map;
	}

	/**
	 * Example: ("Entity", "Entity", "rowpanel", false) gives "entity!entity!rowpanel", and with
	 * isFilterDim the result is "entity!entity!rowpanel!fd". Locale.ENGLISH keeps the lowercasing
	 * independent of the default locale.
	 */
	private String buildSign(String entity, String number, String sign, boolean isFilterDim) {
		if (isFilterDim) {
			sign = sign + SEPARATOR_SIGN + FILTER_DIMENSION_SIGN;
		}
		return (entity + SEPARATOR_SIGN + number + SEPARATOR_SIGN + sign).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * 生成面板文本元素
	 *
	 * @param map
	 * @param sign
	 * @return
	 */
	private Element fillValueElememt(Map<String, String> map, String sign, boolean isCheckBox) {
		// Each of the three panels gets a text element; any other sign returns null. In the common
		// panel, extended data sources mark fields in the lowercase must-input set as required,
		// with the descriptor's entity being the field number.
		String name = map.get(NAME_KEY);
		String elementSign = map.get(SIGN_KEY);
		String entityNumber = map.get(ENTITY_KEY);
		Element element = null;
		switch (sign) {
		case COMMON_PANEL:
			element = new TextEditElement(name, elementSign, entityNumber);
			if (VDataTypeEnum.CM_ETX == this.getAnalyPosInfo().getSourceModel().getvDataTypeEnum()
					&& RptAnalyModelUtil.extModelMustInputFields_lc.contains(entityNumber)) {
				element.setMustInput(true);
			}
			break;
		case ROW_PANEL:
			element = new TextEditElement(name, elementSign, entityNumber);
			break;
		case COL_PANEL:
			element = new TextEditElement(name, elementSign, entityNumber);
			break;
		default:
			break;
		}
		if (element != null) {
			// 自定义字段样式
			element.setCustomStyle(fieldAp -> {
				// All elements share one style: horizontal label, fixed 40px height, 14px font,
				// and the same padding and margins.
				FieldAp newfilap = (FieldAp) fieldAp;
				newfilap.setQuickAddNew(false);
				// 输入后触发输入改变事件
				newfilap.setFireUpdEvt(true);
				newfilap.setFieldTextAlign("center");
				newfilap.setTextAlign("left");
				newfilap.setHeight(new LocaleString("40px"));
				newfilap.setFontSize(14);
				Style style = new Style();
				Margin margin = new Margin();
				Padding padding = new Padding();
				// 上
				padding.setTop("14px");
				margin.setTop("1px");
				margin.setBottom("10px");
				newfilap.setLabelDirection("h");
				padding.setRight("14px");
				padding.setLeft("14px");
				margin.setLeft("10px");
				margin.setRight("1px");
				style.setMargin(margin);
				style.setPadding(padding);
				newfilap.setStyle(style);
			});
		}
		return element;
	}

	/**
	 * 添加单个元素
	 *
	 * @param dimAndMemberPareEntry
	 * @param modelNumber
	 * @param list
	 */
	private void addSingleDimMap(DimAndMemberPareEntry dimAndMemberPareEntry, String modelNumber,
			List<Map<String, String>> list) {
		// Adds a column-panel descriptor only when the dimension exists in the model; the
		// dimension name is used as the value.
		String dimNumber = dimAndMemberPareEntry.getDimension().getNumber();
		if (MemberReader.isExistDimension(modelNumber, dimNumber)) {
			if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)
					&& !MemberReader.isExistDimension(modelNumber, dimNumber)) {
				return;
			}
			list.add(getDimMessageMap(dimNumber, dimAndMemberPareEntry.getDimension().getName(),
					dimAndMemberPareEntry.getDimension().getMemberEntityNumber(), COL_PANEL,
					dimAndMemberPareEntry.getDimension().getName()));
		}
	}

	/**
	 * 获取模板的公共区域范围
	 *
	 * @param template
	 * @return
	 */
	private AreaRangeEntry getCommonAreaRangeEntry(TemplateModel template) {
		// Only the range part of the pair is used; null when there is no common area.
		Pair<AreaRangeEntry, List<String>> pair = TemplateUtil.getCommonAreaRangeEntry(template);
		return pair == null ? null : pair.p1;
	}

	/**
	 * 添加到缓存
	 *
	 * @param list
	 */
	private void cacheAllPoint(List<Map<String, String>> list) {
		// An empty list leaves the cache unchanged; otherwise the list is appended to any existing
		// descriptors.
		if (!list.isEmpty()) {
			List<Map<String, String>> mapList = new ArrayList<>(16);
			if (this.getPageCache().get(ALL) != null) {
				List<Map<String, String>> ap = (List<Map<String, String>>) SerializationUtils
						.fromJsonString(this.getPageCache().get(ALL), List.class);
				mapList.addAll(ap);
			}
			mapList.addAll(list);
			this.getPageCache().put(ALL, SerializationUtils.toJsonString(mapList));
		}
	}
}
