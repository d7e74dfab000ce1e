/*
 * Builds a dialog that shows one member picker for each row or column dimension of a template
 * area, so the user can choose one member per dimension and return the choices to the calling
 * view. The template model, area range, position type and serialized inner-line info all come from
 * form custom parameters, and getDimMemberDetail turns them into the list of dimensions that every
 * other step reads. Setup runs in order: pickers are bound as model properties, the field layout
 * is generated, previous selections are filled in, then locked pickers are disabled. On confirm,
 * afterDoOperation checks how complete the selection is and returns the selected member ids to the
 * parent view.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.TempCatalogMembScopeUtil;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * 指标行/列维度成员选择界面，按行/列维度动态生成成员F7
 */
public class TemplateMembSetting4SpreadF7Plugin extends AbstractTemplateBasePlugin {
	/**
	 * Key of the flex panel that buildPageViewPanel replaces and bindCtrlMapping adds the picker
	 * properties to.
	 */
	private static final String FLEX_PANEL_AP = "flexpanelap";
	private static final String NUMBER = "number";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	/**
	 * Custom parameter key holding the numeric PositionTypeEnum value (row, column or cross).
	 */
	private static final String POSITION_TYPE="positionType";
	private static final String ROW_TAB="rowtab";
	private static final String COL_TAB="coltab";

	@Override
	public void initialize() {
		super.initialize();
		// Property binding runs here and again in afterCreateNewData; the containsKey check in
		// bindCtrlMapping keeps a property from being added to the entity type twice.
		bindCtrlMapping();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		bindCtrlMapping(); // 动态控件，并绑定属性至MainEntityType中
		buildPageViewPanel(); //创建动态界面
		initPageviewPanelValues();//回填当前数据已拥有的成员信息
		checkLock();// 某维度锁定不能调整
		// Runs after initPageviewPanelValues, so pickers that checkLock disables already show
		// their filled-in values.
		SingleMemberF7Util.cacheModelPrem(getPageCache(), getTemplateModel().getModelId(), getApplicationType());
	}
	
	/**
	 * Disables pickers the caller must not change. A "row" value of lock disables every
	 * row-dimension picker, and any other non-empty value disables every column-dimension picker.
	 * lockDim disables the one picker whose dimension number matches it exactly (case-sensitive).
	 */
	private void checkLock() {
		String lock = (String) getFormCustomParam("lock");
		String lockDim = (String) getFormCustomParam("lockDim");
		if (StringUtils.isNotEmpty(lock)) {
			List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
			MembSettingBaseDetail c = "row".equals(lock) ? new RowDimensionEntry(null) : new ColDimensionEntry(null);
			if (ls != null) {
				for (MembSettingBaseDetail m : ls) {
					//锁定方向上的维度成员不能调整
					if (m.getClass().isInstance(c)) {
						getView().setEnable(false, sugarF7Key(m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber()));
					}
				}
			}
		}
		
		if(StringUtils.isNotEmpty(lockDim)) {
			List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
			for(MembSettingBaseDetail m : ls == null ? new ArrayList<MembSettingBaseDetail>() : ls) {
				if(m.getDimension().getNumber().equals(lockDim)) {
					getView().setEnable(false, sugarF7Key(m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber()));
				}
			}
		}
		
	}

	/**
	 * Registers a base data property and picker filters for each dimension that will be shown.
	 * Data flows from the dimension list through the skip rule, then property creation, then
	 * filters on the picker.
	 */
	private void bindCtrlMapping() {
		List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
		String infoStr = (String) getFormCustomParam("innerInfo");
		List<BasePointInnerLineInfo> bls = new ArrayList<>(16);
		// innerInfo holds a serialized BasePointInnerLineInfo array; when it is absent, no
		// dimension is skipped.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(infoStr)) {
			BasePointInnerLineInfo[] innerInfos = (BasePointInnerLineInfo[]) ObjectSerialUtil.deSerializedBytes(infoStr);
			for (BasePointInnerLineInfo innerInfo : innerInfos) {
				bls.add(innerInfo);
			}
		}
		if (ls != null) {
			MainEntityType mainEntityType = getModel().getDataEntityType();
			DataEntityPropertyCollection props = mainEntityType.getProperties();
			ls.forEach(e -> {
				String membEntityNum = e.getDimension().getMemberEntityNumber();
				String f7Key = sugarF7Key(membEntityNum, e.getDimension().getNumber());
				// A dimension is skipped when an inner-line entry has the same number and is
				// neither a sequence, hidden nor floated. fillDimItemField applies the same rule,
				// so properties and visible fields stay matched.
				for (BasePointInnerLineInfo innerInfo : bls) {
					if (innerInfo.getDimension().getNumber().equals(e.getDimension().getNumber())
							&& !innerInfo.isSeq() && !innerInfo.isIshide()
							&& !innerInfo.isFloated()) {
						return;
					}
				}
				if(!props.containsKey(f7Key)) {
					DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl(FLEX_PANEL_AP), mainEntityType,
							f7Key.toLowerCase(Locale.ENGLISH), membEntityNum, getModel(), getView());
				}
				BasedataEdit f7 = (BasedataEdit) getControl(f7Key);
				// 非合并报表流程界面打开时排除共享成员
				if (!"bcm_cslreportprocess"
						.equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
					f7.getQFilters().add(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
				}
				//用户自定义成员维度 多一层维度过滤
				if (membEntityNum.equals("bcm_userdefinedmembertree")) {
					QFilter dimFilter = new QFilter("dimension.number", "=", e.getDimension().getNumber());
					f7.getQFilters().add(dimFilter);
				}
				Set<String> scope = getDimScope(e.getDimension().getNumber());
				// A null or empty scope leaves the picker unrestricted by number.
				if (CollectionUtils.isNotEmpty(scope)) {
					f7.getQFilters().add(new QFilter(NUMBER, "in", scope));
				}
				// Only currency pickers get this listener, which lets beforeF7Select add the
				// original-currency flag.
				if (membEntityNum.equals("bcm_currencymembertree")) {
					f7.addBeforeF7SelectListener(this);
				}
			});
		}
	}
	
	 /***
     * 根据其他维度的选中与指标所在行列范围 计算出的本维度成员范围集合
     * @param dimNum
     * @return
     */
    public Set<String> getDimScope(String dimNum) {
        if (null == getView().getFormShowParameter().getCustomParam("row")
                || null == getView().getFormShowParameter().getCustomParam("col")) {
            // Without a row and column there is no cell to resolve, so an empty set is returned
            // and no scope filter is applied.
            return new HashSet<>(16);
        }
        int row = (int) getView().getFormShowParameter().getCustomParam("row");
        int col = (int) getView().getFormShowParameter().getCustomParam("col");
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(
                (String) getView().getFormShowParameter().getCustomParam("spreadmanager"));
        TemplateModel tempModel = getTemplateModelFromSerial((String) getView().getFormShowParameter().getCustomParam(
                "templatemodel"));
        // The cell is always read from the first sheet of the deserialized spread.
        Cell cell = sm.getBook().getSheet(0).getCell(row, col);
        Map<String, String> hadMembNums = TempCatalogMembScopeUtil.collectHadMembNums(cell, sm);
        try {
            List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
            if (ls != null) {
                for (MembSettingBaseDetail m : ls) {
                    // The dimension being scoped is skipped, so its current value does not
                    // restrict its own choices.
                    if (m.getDimension().getNumber().equals(dimNum)) {
                        continue;
                    }
                    String f7Key = sugarF7Key(m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber());
                    if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                        DynamicObject membObj = getModel().getDataEntity().getDynamicObject(f7Key);
                        if (membObj != null) {
                            // A pick made in the dialog replaces the number collected from the
                            // cell for that dimension. For example, if the cell holds Account A100
                            // and the user picks A200, the scope search uses A200.
                            hadMembNums.put(m.getDimension().getNumber(), membObj.getString("number"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If reading the picks fails, the error is logged and the search still runs with
            // whatever numbers were collected.
            log.error(e);
        }
        Map<String, Set<String>> scopes = TempCatalogMembScopeUtil.searchTmpCatalogMemberScope(getPageCache(), tempModel, hadMembNums);
        return scopes.get(dimNum);
    }
	
	/**
	 * 币种F7打开时通过参数显示原币
	 *
	 * @param beforeF7SelectEvent
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// The change applies only to list forms of the currency member entity.
			if (DimEntityNumEnum.CURRENCY.getEntityNum().equals(lsp.getBillFormId())) {
				JSONObject customParamJson = (JSONObject) lsp.getCustomParam("customData");
				if (customParamJson == null) {
					customParamJson = new JSONObject();
				}
				// Existing customData keys are kept; only showCurrencyOC is added or overwritten.
				customParamJson.put("showCurrencyOC", "true");
				lsp.setCustomParam("customData", customParamJson);
			}
		}
	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// The model gets a clone of the original entity type, so properties added later by
			// bindCtrlMapping are made on the clone.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * 回填当前数据已拥有的成员信息 impl
	 *
	 */
	private void initPageviewPanelValues() {
		List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
		String ids = (String) getFormCustomParam("ids");
		if (ls != null && StringUtils.isNotEmpty(ids)) {
			Map<String, Long> dimMemberMap = (Map<String, Long> ) ObjectSerialUtil.deSerializedBytes(ids);
			for (MembSettingBaseDetail m : ls) {
				String membEntityNum = m.getDimension().getMemberEntityNumber();
				String dimNumber = m.getDimension().getNumber();
				if (dimMemberMap.get(dimNumber) != null) {
					Long memberId = dimMemberMap.get(dimNumber);
					Long currentId = LongUtil.toLong(SystemVarsEnum.CURRENT.getId());
					String number = null;
					String name = null;
					// The "current" system variable has a fixed id and no member row, so its name
					// and number come from the enum instead of a query.
					if (currentId.equals(memberId)) {
						  //处理"当前"系统变量
						name=SystemVarsEnum.CURRENT.getName();
						number=SystemVarsEnum.CURRENT.getNumber();
					}else {
						DynamicObject dynaObj = QueryServiceHelper.queryOne(membEntityNum,"id,name,number",
								new QFilter[]{new QFilter("id", "=", memberId),new QFilter("dimension.number", "=", dimNumber)});
						if (dynaObj != null) {
							name = dynaObj.getString("name");
							number = dynaObj.getString("number");
						}
					}
					//构造成员对象回填到F7
					if(name!=null&&number!=null) {
						// Only id, name and number are set on the new object, which is enough for
						// the picker to display and return the member.
						DynamicObject o = ORM.create().newDynamicObject(membEntityNum);
						o.set("id", memberId);
						o.set("name", name);
						o.set("number", number);
						getModel().setValue(sugarF7Key(m.getDimension().getMemberEntityNumber(), dimNumber), o);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the layout: ONROW creates only the row tab, ONCOL only the column tab, ONCROSS both.
	 * Any other value leaves the flex panel empty. The built panel then replaces the control
	 * metadata of FLEX_PANEL_AP.
	 */
	private void buildPageViewPanel() {
		int positionType = (int) getFormCustomParam(POSITION_TYPE);
		PositionTypeEnum type = PositionTypeEnum.getPositionTypeByVal(positionType);
		FlexPanelAp flex = new FlexPanelAp();
		flex.setKey(FLEX_PANEL_AP);
		List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
		FieldsetPanelAp rowDimFieldPanel = null;
		FieldsetPanelAp colDimFieldPanel = null;
		switch (type) {
		    case ONROW:
				rowDimFieldPanel = contructTabAp(flex, ROW_TAB, ROW_TAB, true);
				fillDimItemField(rowDimFieldPanel,null, ls);
				break;
			case ONCOL:
				colDimFieldPanel = contructTabAp(flex, COL_TAB, COL_TAB, false);
				fillDimItemField(null, colDimFieldPanel,ls);
				break;
			case ONCROSS:
				rowDimFieldPanel = contructTabAp(flex, ROW_TAB, ROW_TAB, true);
				colDimFieldPanel = contructTabAp(flex, COL_TAB, COL_TAB, false);
				fillDimItemField(rowDimFieldPanel, colDimFieldPanel, ls);
				break;
			default:
				break;
			
		}
		getView().updateControlMetadata(FLEX_PANEL_AP, flex.createControl());
	}
	
	/**
	 * Adds one base data field per shown dimension to the row or column fieldset. Both panels
	 * share one margin style (1px top, 15px bottom), and each field gets a 20px left indent.
	 */
	private void fillDimItemField(FieldsetPanelAp rowFieldPanel, FieldsetPanelAp colFieldPanel,
								  List<MembSettingBaseDetail> ls) {
		if (ls != null) {
			Style style = new Style();
			Margin margin = new Margin();
			margin.setTop("1px");
			margin.setBottom("15px");
			style.setMargin(margin);
			if (rowFieldPanel != null) {
				rowFieldPanel.setStyle(style);
				rowFieldPanel.setAlignItems("right");
			}
			if (colFieldPanel != null) {
				colFieldPanel.setStyle(style);
				colFieldPanel.setAlignItems("right");
			}
			Style f7Style = new Style();
			Margin f7Margin = new Margin();
			f7Margin.setLeft("20px");
			f7Margin.setTop("1px");
			f7Margin.setBottom("15px");
			f7Style.setMargin(f7Margin);
			String infoStr = (String) getFormCustomParam("innerInfo");
			List<BasePointInnerLineInfo> bls = new ArrayList<>(16);
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(infoStr)) {
				BasePointInnerLineInfo[] innerInfos = (BasePointInnerLineInfo[]) ObjectSerialUtil.deSerializedBytes(infoStr);
				for (BasePointInnerLineInfo innerInfo : innerInfos) {
					bls.add(innerInfo);
				}
			}
			ls.forEach(e -> {
						// Same skip rule as bindCtrlMapping; changing one without the other leaves
						// a field without a property or a property without a field.
						for (BasePointInnerLineInfo innerInfo : bls) {
							if (innerInfo.getDimension().getNumber().equals(e.getDimension().getNumber())
									&& !innerInfo.isSeq() && !innerInfo.isIshide() && !innerInfo.isFloated()) {
								return;
							}
						}

						EntryFieldAp f7Field = new EntryFieldAp();
						Field basedata = new BasedataField();
						f7Field.setName(new LocaleString(e.getDimension().getName()));
						// The field key must equal the key bindCtrlMapping, onGetControl and
						// afterDoOperation derive with sugarF7Key, or those steps will not find
						// the picker.
						f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber()));
						f7Field.setFieldTextAlign("center");
						f7Field.setTextAlign("left");
						f7Field.setAlignSelf("center");
						f7Field.setLabelDirection("h");
						f7Field.setLabelWidth(new LocaleString("100px"));
						f7Field.setWidth(new LocaleString("250px"));
						f7Field.setStyle(f7Style);
						f7Field.setQuickAddNew(false);
						((BasedataField) basedata).setViewDetail(false);
						((BasedataField) basedata).setKey(e.getDimension().getMemberEntityNumber());
						((BasedataField) basedata).setBaseEntityId(e.getDimension().getMemberEntityNumber());
						f7Field.setField(basedata);
						// RowDimensionEntry instances go to the row panel and every other entry
						// goes to the column panel.
						if (e instanceof RowDimensionEntry) {
							rowFieldPanel.getItems().add(f7Field);
						} else {
							colFieldPanel.getItems().add(f7Field);
						}
					}
			);
		}
	}
	
	/**
	 * Nests a fieldset inside a tab page inside a tab, appends the tab to flex and returns the
	 * fieldset for the fields. The page and fieldset keys are fixed per direction, so each
	 * direction can be built only once per flex panel.
	 */
	private FieldsetPanelAp contructTabAp(FlexPanelAp flex,String key,String name, boolean isRowDim) {
		TabAp tabap = new TabAp();
		tabap.setKey(key);
		tabap.setName(new LocaleString(name));
		TabPageAp page = new TabPageAp();
		page.setKey(isRowDim ? "rowpage" : "colpage");
		page.setName(new LocaleString(isRowDim ? ResManager.loadKDString("行维","TemplateMembSetting4SpreadF7Plugin_0",FI_BCM_FORMPLUGIN,new Object[]{}):
				ResManager.loadKDString("列维","TemplateMembSetting4SpreadF7Plugin_1",FI_BCM_FORMPLUGIN,new Object[]{})));
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		fieldsetpanelap.setKey(isRowDim ? "rowdimpanel" : "coldimpanel");
		page.getItems().add(fieldsetpanelap);
		tabap.getItems().add(page);
		flex.getItems().add(tabap);
		return fieldsetpanelap;
	}
	
	/**
	 * Returns the dimensions the dialog works on. In float mode it takes the first area range
	 * whose range equals originalarearange, then collects its column entries and then its row
	 * entries whose numbers appear in the numbers JSON array. If no range matches, the list is
	 * empty.
	 */
	private List<?> getDimMemberDetail() {
		int positionType = (int) getFormCustomParam(POSITION_TYPE);
		String isFloat = (String) getFormCustomParam("isFloat");
		String areaRange = (String) getFormCustomParam("areaRange");
		String originalAreaRange = (String) getFormCustomParam("originalarearange");
		if (Boolean.parseBoolean(isFloat)) {
			String[] numbers = SerializationUtils.fromJsonString(
					(String) getFormCustomParam("numbers"),
					String[].class);
			List<MembSettingBaseDetail> ls = new ArrayList();
			List<AreaRangeEntry> areaRangeEntry = getTemplateModel()
					.getAreaRangeEntries().stream().filter(r -> originalAreaRange.equals(r.getAreaRange())).collect(Collectors.toList());
			if (!areaRangeEntry.isEmpty()) {
				for (MembSettingBaseDetail memb : areaRangeEntry.get(0).getColDimEntries()) {
					if (Arrays.asList(numbers).contains(memb.getDimension().getNumber())) {
						ls.add(memb);
					}
				}
				for (MembSettingBaseDetail memb : areaRangeEntry.get(0).getRowDimEntries()) {
					if (Arrays.asList(numbers).contains(memb.getDimension().getNumber())) {
						ls.add(memb);
					}
				}
			}
			return ls;
		}
		// In non-float mode the first area range equal to areaRange decides the result: row
		// entries, column entries, or for ONCROSS a new list of row entries followed by column
		// entries. For example, 2 row and 3 column dimensions give 5 entries.
		PositionTypeEnum type = PositionTypeEnum.getPositionTypeByVal(positionType);
		for (AreaRangeEntry ar : getTemplateModel().getAreaRangeEntries()) {
			if (ar.getAreaRange().equals(areaRange)) {
				switch (type) {
					case ONROW:
						return ar.getRowDimEntries();
					case ONCOL:
						return ar.getColDimEntries();
					case ONCROSS:
						List<MembSettingBaseDetail> ls = new ArrayList<>();
						ls.addAll(ar.getRowDimEntries());
						ls.addAll(ar.getColDimEntries());
						return ls;
					default:
						continue;
				}
			}
		}
		// Returns null when no area range matches; most callers check for null before iterating.
		return null;
	}
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String oprtId = args.getOperateKey();
		ListSelectedRowCollection coll = new ListSelectedRowCollection();
		int rowdimSize=0;
		int coldimSize=0;
		//未选择成员的行/列维度数量
		int notSelectRowdimCount=0;
		int notSelectColdimCount=0;
		boolean checkAllFill = getFormCustomParam("checkAllFill", Boolean.valueOf(false)).booleanValue();
		if ("confirm".equals(oprtId)) {
			List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
			boolean isRow=false;
			if (ls != null) {
				for (MembSettingBaseDetail m : ls) {
					String f7Key = sugarF7Key(m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber());
					// Dimensions skipped by the inner-info rule have no property, so they are
					// counted neither in the size nor as unselected.
					if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
						if(m instanceof RowDimensionEntry) {
							rowdimSize++;
							isRow=true;
						}else {
							coldimSize++;
							isRow=false;
						}
						if(getModel().getValue(f7Key)==null) {
					    	if(isRow) {
					    		notSelectRowdimCount++;
					    	}else {
					    		notSelectColdimCount++;
					    	}
							continue;
						}
						ListSelectedRow row = new ListSelectedRow(getModel().getDataEntity().getDynamicObject(f7Key).get("id"));
						coll.add(row);
					}
				}
				// A direction may be left completely empty or completely filled. For example, with
				// 3 row dimensions and 1 picked, 3 differs from 2 unpicked, so a tip is shown. The
				// dialog stays open because the method returns before close.
				if (rowdimSize != notSelectRowdimCount) {
					if (notSelectRowdimCount > 0) {
						this.getView().showTipNotification(ResManager.loadKDString("行维存在未选择的成员。","TemplateMembSetting4SpreadF7Plugin_2", FI_BCM_FORMPLUGIN, new Object[]{}));
						return;
					}
				}
				if (coldimSize != notSelectColdimCount) {
					if (notSelectColdimCount > 0) {
						this.getView().showTipNotification(ResManager.loadKDString("列维存在未选择的成员。", "TemplateMembSetting4SpreadF7Plugin_3", FI_BCM_FORMPLUGIN, new Object[]{}));
						return;
					}
				}
				// With checkAllFill, an empty direction is also rejected.
				if(checkAllFill&&(notSelectRowdimCount+notSelectColdimCount)>0) {
					this.getView().showTipNotification(ResManager.loadKDString("存在未选择的成员。", "TemplateMembSetting4SpreadF7Plugin_4", FI_BCM_FORMPLUGIN, new Object[]{}));
					return;
				}
			}
		}
		if(!coll.isEmpty()) {
			int positionType = (int) getFormCustomParam(POSITION_TYPE);
			// In cross mode the returned map says which directions were filled. Both filled gives
			// ONCROSS; rows complete with some columns unpicked gives ONROW; otherwise ONCOL. For
			// example, rows filled and columns empty return ONROW.
			if(PositionTypeEnum.ONCROSS.getValue() == positionType) {
				//如果都填了返回交叉,否则取存在维成员未填的值
				Map<String,Object> result=new HashMap<>();
				result.put(POSITION_TYPE, (notSelectColdimCount+notSelectRowdimCount)==0?PositionTypeEnum.ONCROSS.getValue():
					(notSelectRowdimCount==0)?PositionTypeEnum.ONROW.getValue():PositionTypeEnum.ONCOL.getValue());
				result.put("result", coll);
				this.getView().returnDataToParent(result);
			}else {
				// Other position types return only the collection of selected member ids.
				this.getView().returnDataToParent(coll);
			}
		}
		this.getView().close();
	}

	
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		if (checkControlKeyPrefix(getView(), ctrlKey) && !ctrlKey.endsWith("_id")) {
			String isFloat = (String) getFormCustomParam("isFloat");
			// In float mode the picker's filter comes from the inner-line entry of the dimension
			// rather than from the template's dimension list.
			if (Boolean.parseBoolean(isFloat)) {
				BasePointInnerLineInfo info = null;
				BasePointInnerLineInfo[] innerInfos = (BasePointInnerLineInfo[]) ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("innerInfo"));
				String dimNum = splitUserDefineDimNumByF7key(ctrlKey);
				if (dimNum == null) {
					// Keys without a user-defined dimension number are mapped to a dimension
					// number through their entity number.
					dimNum=DimEntityNumEnum.getNumberByEntieyNum(ctrlKey);
				}
				for (BasePointInnerLineInfo basePointInnerLineInfo : innerInfos) {
					// The comparison ignores case because the number derived from the control key
					// may differ in case from the stored number.
					if (dimNum.equalsIgnoreCase(basePointInnerLineInfo.getDimension().getNumber())) {
						info = basePointInnerLineInfo;
						break;
					}
				}
				if (info == null) {
					// Without a matching inner-line entry, no custom control is set.
					return;
				}
				QFilter numberFilter = new QFilter("number", "=", info.getDimension().getNumber());
				DynamicObject dimObj=BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,dseq,membermodel",new QFilter [] {getQFilterByModelID(),numberFilter});
				QFilter filter=TemplateFloatUtil.getFilterByInnerInfo(info, getTemplateModel().getModelId(),dimObj.getLong("id"));
				if(filter==null) {
					// When the inner-line info yields no filter, the picker falls back to all
					// members of the dimension.
					filter=new QFilter("dimension", "=", dimObj.get("id"));
				}
				BasedataEdit basedataEdit = DataEntityUtils.createF7Component(ctrlKey, getModel(), getView(), filter,null);
				e.setControl(basedataEdit);
				return;
			}
			String entityNum = getEntityNumByF7key(ctrlKey);
			String dimNum= splitUserDefineDimNumByF7key(ctrlKey);
			long dimId = 0l;
			List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
			for (MembSettingBaseDetail p : ls) {
				// A null dimNum means the entity is not user-defined, so the first entry with the
				// same member entity matches.
				if (p.getDimension().getMemberEntityNumber().equals(entityNum)
						&&((dimNum!=null&&dimNum.equalsIgnoreCase(p.getDimension().getNumber()))||dimNum==null)) {
					dimId = p.getDimension().getId();
					break;
				}
			}
			if (dimId == 0l) {
				// A control key that maps to no listed dimension is treated as an error instead of
				// showing an unfiltered picker.
				throw new KDBizException("not found dimension number ->"+dimNum);
			} else {
				BasedataEditSingleMemberF7 basedataSingleF7 = SingleMemberF7Util
						.createBasedataEditSingleMemberF7(getView(), getModel(), Long.valueOf(getTemplateModel().getModelId()), Long.valueOf(dimId), ctrlKey,
								null,false);
				basedataSingleF7.setDisplayAllFyOrPeriodMemb(true);
				Map<String, Object> customData = new HashMap<>();
				customData.put("f7Click", "true");
				if (entityNum.equals("bcm_entitymembertree")) {
					customData.put("disableRateCls", true);
				}
				if (entityNum.equals("bcm_currencymembertree")) {
					customData.put("showCurrencyOC", "true");
				}
				if(dimNum==null) {
					// Derived numbers are lowercased so they compare with getFilterDimList, which
					// lowercases its entries too.
					dimNum=DimEntityNumEnum.getNumberByEntieyNum(entityNum).toLowerCase(Locale.ENGLISH);
				}
				if (getFilterDimList().contains(dimNum)) {
					// Report system variables are offered only for dimensions listed in the
					// FilterDimensions parameter.
					basedataSingleF7.setSystemVariables(SystemVarsEnum.getReportVars());
				}
				basedataSingleF7.setCustomData(customData);
				e.setControl(basedataSingleF7);
				return;
			}
		}
	}
	
	/**
	 * Returns the FilterDimensions parameter as lowercased dimension numbers, or an empty list
	 * when the parameter is absent.
	 */
	private List<String> getFilterDimList() {
		List<String> filterDimList=new ArrayList<>(16);
		Object filterDimensions = getFormCustomParam("FilterDimensions");
		if (filterDimensions != null) {
			List<String> deSerializedBytes = (List<String>) ObjectSerialUtil.deSerializedBytes(filterDimensions.toString());
			deSerializedBytes.forEach(dim->filterDimList.add(dim.toLowerCase(Locale.ENGLISH)));
		}
		return filterDimList;
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first change in the set is read, and its new value is assumed to be a member
		// object or null.
		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		switch (key) {
		case "bcm_entitymembertree":
		case "bcm_accountmembertree":
		case "bcm_fymembertree":
		case "bcm_periodmembertree":
		case "bcm_scenemembertree":
		case "bcm_processmembertree":
		case "bcm_currencymembertree":
		case "bcm_audittrialmembertree":
		case "bcm_changetypemembertree":
		case "bcm_icmembertree":
		case "bcm_rulemembertree":
			propertyChangedDimUse(key, newValue);
			break;
		default:
			// User-defined dimension properties carry a suffix after the entity number, so they
			// are matched by prefix; other properties are ignored.
			if (key.startsWith("bcm_userdefinedmembertree")) {
				propertyChangedDimUse(key, newValue);
			}
			break;
		}
	}
}
