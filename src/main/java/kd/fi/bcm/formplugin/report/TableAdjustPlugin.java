/*
 * Runs a grid dialog in which a user confirms adjustments for selected report cells and writes
 * them back to the cube. afterCreateNewData resolves system currency and "$ECur" company members
 * per cell, loads the model's dimensions, builds the entry columns at run time, caches the
 * row/column dimension list in the page cache, and then fills one row per selected cell from a
 * single OLAP query. propertyChanged keeps the adjustment and after-adjustment columns of the
 * focused row consistent with each other, using a ThreadCache flag to ignore the change events
 * caused by its own writes. click on "btn_save" checks permission on the CWP audit-trail member,
 * turns each row's hidden member-number columns and adjustment value into cube coordinates, saves
 * numeric and text data, and writes an operation log. The save depends on the column list cached
 * during creation, so afterCreateNewData must run first.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import com.kingdee.bos.ctrl.common.util.ObjectUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.log.api.AppLogInfo;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumItem;
import kd.fi.bcm.business.dimension.enumvalue.Enumvalue;
import kd.fi.bcm.business.dimension.enumvalue.MemberEnum;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 表式调整插件
 *
 */
public class TableAdjustPlugin extends BaseTableAdjustplugin {
	/**
	 * Page-cache key for the serialized list of row/column dimension numbers that createTable
	 * returns; getColNums reads it on save, and the save coordinates depend on it.
	 */
	private static final String COL_NUMS = "colNums";
	
	
	/** 系统币 */
	private static final List<String> SYSCURRENCY = Arrays.asList("PC", "EC", "DC");
	/**
	 * Custom parameter holding a serialized Guava Table keyed by dimension number and member
	 * number, whose cells give the member name shown in the grid.
	 */
	private static final String DIMMEM_NUM2NAME = "dimMemNum2Name";
	/** 维度后缀标识*/
	private static final String COLNUM_SUFFIX = "number";
	/** 单元格类型及影响数属性标识*/
	protected static final String CELLDATA = "cellvalue", ADJUSTDATA = "adjustdata", AFTERDATA = "afterdata", 
			AFTERADJ_WITHOUT_CWP = "afterWithCwp";
	
	/**
	 * Keys in a selected-cell map that carry cell metadata rather than a dimension member, so they
	 * are skipped when building query filters and member columns.
	 */
	protected static final List<String> FILTERNUMBER = Arrays.asList("celltype" ,"cellvalue"  ,"cellenumkey" );
	
	/** 文本数据类型 */
	protected static final List<String> TXTE_INDEX = Arrays.asList(DataTypeEnum.TXT.index, DataTypeEnum.DATETP.index);

	/** 数值数据类型 */
	protected static final List<String> NUMBER_INDEX = Arrays.asList(DataTypeEnum.CURRENCY.index, DataTypeEnum.DEFAULT.index);
	/**
	 * Types written as strings on save; enum is included so enum cells take the text branch in
	 * click, where numeric enums are split off again.
	 */
	protected static final List<String> TXTE_INDEXWITH_ENUM = Arrays.asList(DataTypeEnum.TXT.index, DataTypeEnum.DATETP.index,DataTypeEnum.ENUMTP.index);
	
	/**
	 * Enum data types handled like text: their after value is replaced or copied rather than
	 * computed with add and subtract.
	 */
	protected static final List<String> ENUM_TXT_INDEX = Arrays.asList(DataTypeEnum.TXT.index, DataTypeEnum.DATETP.index,DataTypeEnum.PROPORTION.index,DataTypeEnum.UNCURRENCY.index);
	/**
	 * Used with matches(), so the whole input must be four digits, dash, two digits, dash, two
	 * digits; the digits are not checked against real month or day ranges.
	 */
	protected static final String PATTERN = "\\d{4}-\\d{2}-\\d{2}";

	/**
	 * Recomputes the partner column of the focused row when either the adjustment or the after
	 * value is edited, then writes both back.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Set by this method just before its own setValue calls, so the change events those writes
		// raise return here instead of recomputing in a loop.
		Object again = ThreadCache.get("again");
		//发生变更之后再调整变更的字段和影响数字段不在触发此逻辑
		if (again != null) {
			return;
		}
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		IDataModel model = this.getModel();
		EntryGrid entry = this.getControl("entryentity");
		// The edited row is taken from the grid's focus row rather than from the change arguments;
		// with no focused row (-1) nothing is recomputed.
		int focusRow = entry.getEntryState().getFocusRow();
		if (focusRow == -1) {
			return;
		}
		// Every stored value is normalised through dealValue before it is compared or used in
		// arithmetic.
		Object afterData = SpreadDataModelUtil.dealValue(model.getValue(AFTERDATA, focusRow));
		Object adjustValue = SpreadDataModelUtil.dealValue(model.getValue(ADJUSTDATA, focusRow)) ;
		Object afterAdjWithoutCwp = SpreadDataModelUtil.dealValue(model.getValue(AFTERADJ_WITHOUT_CWP, focusRow));
		Object cellValue = SpreadDataModelUtil.dealValue( model.getValue("cellvalue", focusRow));
		Object celltype = model.getValue("celltype", focusRow);
		Object cellEnumKey =  model.getValue("cellenumkey", focusRow);
		
		// The enum definitions are deserialized only for enum cells; for other cells the map stays
		// empty and every lookup returns null.
		String memEnumStr = getFormShowParam("memenum");
		Map<String, MemberEnum> memEnum = new HashMap<>(16); 
		if(ObjectUtil.equals(DataTypeEnum.ENUMTP.index, celltype) && !StringUtil.isEmptyString(memEnumStr)) {
			memEnum = (Map<String, MemberEnum>) ObjectSerialUtil.deSerializedBytes(memEnumStr);
		}
		
		// A cell counts as text when its type is text or date, or when it is an enum whose
		// definition is missing or whose data type is text, date, proportion or uncurrency; text
		// cells are replaced, never summed.
		boolean isTxt = TXTE_INDEX.contains(celltype) 
				|| (ObjectUtil.equals(DataTypeEnum.ENUMTP.index, celltype) 
				&& (memEnum.get(cellEnumKey) == null || ENUM_TXT_INDEX.contains( memEnum.get(cellEnumKey).getDataType().index)));
		// Both branches write inside this init block, which is closed by the endInit at the end of
		// the method.
		model.beginInit();
		if (ADJUSTDATA.equals(key)) {
			try {
				Object afterValue = "";
				if (isTxt) {
					adjustValue = checkEnum(adjustValue, celltype, cellEnumKey, memEnum, ADJUSTDATA);
					adjustValue = checkDate(adjustValue, celltype);
					// Text rule: when the original is non-blank and differs from the adjustment,
					// the after value shows the original only if the adjustment is blank and stays
					// "" otherwise; when the original is blank or equal, the adjustment becomes
					// the after value. Examples: cell "A", adjustment "" gives after "A"; cell
					// "A", adjustment "B" gives ""; cell "", adjustment "B" gives "B".
					if (cellValue != null && !StringUtils.isBlank(cellValue.toString()) 
							&& !ObjectUtil.equals(cellValue, adjustValue)) {
						if (adjustValue == null || StringUtils.isBlank(adjustValue.toString())) {
							afterValue = cellValue;
						}
					} else {
						afterValue = adjustValue;
					}
				} else {
					adjustValue = checkEnum(adjustValue, celltype, cellEnumKey, memEnum, ADJUSTDATA);
					// Numeric after value follows the tooltip formula through add, for example
					// non-CWP 5, adjustment 3 and before 100 give 108.
					afterValue = add(afterAdjWithoutCwp, adjustValue, cellValue);
				}
				ThreadCache.put("again", true);
				model.setValue(AFTERDATA, afterValue, focusRow);
				// The adjustment is written back as well because checkEnum and checkDate may have
				// cleared or reformatted it.
				model.setValue(ADJUSTDATA, adjustValue, focusRow);
			} catch (Exception ex) {
				log.error(ex);
			}
			this.getView().updateView("entryentity");
		}
		// Editing the after value derives the adjustment from it.
		if (AFTERDATA.equals(key)) {
			try {
				Object adjValue = adjustValue;
				if (isTxt) {
					afterData = checkDate(afterData, celltype);
					afterData = checkEnum(afterData, celltype, cellEnumKey, memEnum, AFTERDATA);
					// The previous after value from the first change entry is kept so that a
					// conflicting text edit can be reverted.
					ChangeData[] changeSet = e.getChangeSet();
					Object oldValue = changeSet[0].getOldValue();
					// 调整后影响数改变
					if (cellValue != null && !StringUtils.isBlank(cellValue.toString()) 
							&& !ObjectUtil.equals(cellValue, afterData)) {
						if (!ObjectUtil.equals(cellValue, afterData)) {
							// 使用老数据
							afterData = oldValue;
						}
					} else {
						// 原始影响数为空时候，代表之前没有影响调整，直接使用当前调整后影响数作为影响数 & 调整数
						adjValue = afterData;
					}
				} else {
					// Adjustment = after − non-CWP − before, the inverse of the add above; for
					// example 108 − 5 − 100 = 3.
					adjValue = subtract(afterData, afterAdjWithoutCwp, cellValue);
					Object adj = checkEnum(adjValue, celltype, cellEnumKey, memEnum, AFTERDATA);
					// Resetting the after value to the original keeps the row consistent with the
					// cleared adjustment.
					if(adj ==null && adjValue !=null ) {  //adj=null 枚举值不存在   afterdata !=null 空值不提示
						afterData = cellValue ; 
						adjValue = null;
					}
				}
				ThreadCache.put("again", true);
				model.setValue(ADJUSTDATA, adjValue, focusRow);
				model.setValue(AFTERDATA, afterData, focusRow);
			} catch (Exception ex) {
				log.error(ex);
			}
			this.getView().updateView("entryentity");
		}
		model.endInit();
	}
	
	/** 
	 * 校验枚举值是否存在，不存在时提示并置空
	 * @param value
	 * @param celltype
	 * @param cellEnumKey
	 * @param memEnum
	 * @param type   AFTERDATA反写调整数
	 * @return
	 */
	private Object checkEnum(Object value, Object celltype, Object cellEnumKey, Map<String, MemberEnum> memEnum, String type){

		// Blank input comes back unchanged, so clearing a cell never shows a notification; values
		// of non-enum cells, and enum cells with no definition under the key, also pass through
		// unchanged.
		if (value == null || StringUtils.isBlank(value.toString())) {
			return value;
		}
		if(DataTypeEnum.ENUMTP.index.equals(celltype)) {
			// 判断枚举存在
			boolean isEqual=false;
			boolean isEnumNum = false;
			MemberEnum memberEnum = memEnum.get(cellEnumKey);
			if(memberEnum != null) {
				EnumItem enumItem = memberEnum.getEnumItem();
				// An enum with no item or no values rejects any non-blank input: the value is
				// cleared and a tip is shown.
				if(enumItem == null || CollectionUtil.isEmpty(enumItem.getEnumvalues())) {
					// 枚举不存在
					value = null;
					getView().showTipNotification(ResManager.loadKDString("枚举值不存在，请重新维护。", "TableAdjustPlugin_11", "fi-bcm-formplugin"));
				}else {
					List<Enumvalue> enumvalues = enumItem.getEnumvalues();
					// Numeric enum types are matched with BigDecimal.compareTo, so scale does not
					// matter and "1.0" matches an item named "1"; a match keeps the parsed
					// BigDecimal for currency/default types and becomes a two-decimal string
					// through "%.2f" for proportion/uncurrency.
					if((DataTypeEnum.PROPORTION == enumItem.getDataType() 
							|| DataTypeEnum.UNCURRENCY == enumItem.getDataType()
							|| DataTypeEnum.CURRENCY == enumItem.getDataType()
							|| DataTypeEnum.DEFAULT == enumItem.getDataType())
							&& NumberUtils.isNumber(value.toString())) {
						BigDecimal adjust = new BigDecimal(value.toString());
						isEnumNum = DataTypeEnum.CURRENCY == enumItem.getDataType()
								|| DataTypeEnum.DEFAULT == enumItem.getDataType();
						for(Enumvalue enumvalue : enumvalues) {
							if(new BigDecimal(enumvalue.getName()).compareTo(adjust)==0) {
								//保留枚举值得精度
								if(isEnumNum) {
									value = adjust;
								}else{
									value = String.format("%.2f", adjust);
								}
								isEqual = true;
								break;
							}
						}
					}else {
						// Other enum types, or input that is not a number, must equal an item name
						// exactly.
						for(Enumvalue enumvalue : enumvalues) {
							if(ObjectUtil.equals(enumvalue.getName(), value)) {
								isEqual=true;
								break;
							}
						}
					}
					// An unmatched value is always cleared. The tip is skipped only for a
					// currency/default enum on the after-value path when the value arrived as a
					// BigDecimal zero, for example when subtract derives an adjustment of 0.
					if(!isEqual) {
						if(!isEnumNum || !AFTERDATA.equals(type) || !(value instanceof BigDecimal) || BigDecimal.ZERO.compareTo((BigDecimal) value) != 0) {
							getView().showTipNotification(ResManager.loadKDString("枚举值不存在，请重新维护。", "TableAdjustPlugin_11", "fi-bcm-formplugin"));
						}
						value = null;
					}
				}
			}
		}
		return value;

	}
	
	/** 
	 *检查日期格式是否合法
	 * @param value
	 * @param celltype
	 * @return
	 */
	private Object checkDate(Object value, Object celltype){

		// Only non-blank values of date cells are checked; an invalid date shows a tip and returns
		// "", which the caller then stores in place of the input.
		if (value != null && !StringUtils.isBlank(value.toString()) 
							&& DataTypeEnum.DATETP.index.equals(celltype)) {
			
			try {
				Pattern p = Pattern.compile(PATTERN);
				Matcher matcher = p.matcher(value.toString());
		        if (matcher.matches()) {
		        	return value;
		        }else {
		    		getView().showTipNotification(ResManager.loadKDString("请输入YYYY-MM-DD格式日期。", "TableAdjustPlugin_12", "fi-bcm-formplugin"));
		    		return "";
		    	}
			}catch(Exception e) {
				log.error(e);
				getView().showTipNotification(ResManager.loadKDString("请输入YYYY-MM-DD格式日期。", "TableAdjustPlugin_12", "fi-bcm-formplugin"));
	    		return "";
			}
				
		}
		return value;
	}

	/**
	 * Prepares the dialog: normalises members, builds and binds the page, then fills the rows.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//准备计算维度
		Long modelId = getView().getFormShowParameter().getCustomParam("model");
		String cube = getView().getFormShowParameter().getCustomParam("cube");
		List<Map<String, String>> selectDimCell = getView().getFormShowParameter().getCustomParam(SELECTCELL);
		Map<String, String> commonMember = getView().getFormShowParameter().getCustomParam(COMMONMEMBER);
		List<Map<String, String>> originSelectDimCell = getView().getFormShowParameter().getCustomParam(ORI_SELECTCELL);
		Map<String, String> originCommonMember = getView().getFormShowParameter().getCustomParam(ORI_COMMONMEMBER);
		// Process and Entity are null when those dimensions sit on rows or columns; dealDC then
		// reads them from each cell.
		String bpNum = commonMember.get("Process");
		String entity = commonMember.get("Entity");
		Long orgId = getView().getFormShowParameter().getCustomParam("orgId");
		Table<String, String, String> dimMemNum2Name = (Table) ObjectSerialUtil.deSerializedBytes(getView().getFormShowParameter().getCustomParam(DIMMEM_NUM2NAME));
		
		// Associated members are loaded once per cube and thread through ThreadCache under a
		// cube-specific key.
		Table<String,String,String> allAssoMembers = ThreadCache.get("assoMembInModel"+cube,() -> {
			return AssoStorageMemUtil.getAllAssoMembers(cube);
		});
		
		// A common "$ECur" company is replaced in each cell by that cell's entity number (the part
		// of "number|id" before "|") and removed from commonMember; originCommonMember keeps it.
		if (commonMember.containsKey("MyCompany")) {
			if ("$ECur".equals(commonMember.get("MyCompany"))) {
				for (Map<String, String> dim2mem : selectDimCell) {
					String num = dim2mem.get("Entity").split("\\|")[0];
					dim2mem.put("MyCompany", num);
				}
				commonMember.remove("MyCompany");
			}
		} 
		else {
			for (Map<String, String> dim2mem : selectDimCell) {
				 if ("$ECur".equals(dim2mem.get("MyCompany"))) {
					String num = dim2mem.get("Entity").split("\\|")[0];
					dim2mem.put("MyCompany", num);
				 }
			}
		}
		
		// When currency varies by cell, each system currency (PC, EC, DC) is resolved per cell and
		// written into both lists so that the adjusted and original query keys stay aligned.
		if (!commonMember.containsKey("Currency")) {
			for (int i = 0; i < selectDimCell.size(); i++) {
				Map<String, String> dim2num = selectDimCell.get(i);
				Map<String, String> dim2num4Ori = originSelectDimCell.get(i);
				if (SYSCURRENCY.contains(dim2num.get("Currency"))) {
					String currency = dealDC(bpNum, entity, orgId, modelId, dim2num.get("Currency"), dim2num);
					dim2num.put("Currency", currency);
					dim2num4Ori.put("Currency", currency);
				}
			}
		}
		
		
		// A common system currency is resolved per cell, moved into both cell lists, and removed
		// from both common maps.
		if (SYSCURRENCY.contains(commonMember.get("Currency"))) {
			for (int i = 0; i < selectDimCell.size(); i++) {
				Map<String, String> cellDim2mem = selectDimCell.get(i);
				Map<String, String> originCellDim2mem = originSelectDimCell.get(i);
				String currency = dealDC(bpNum, entity, orgId, modelId, commonMember.get("Currency"), cellDim2mem);
				cellDim2mem.put("Currency", currency);
				originCellDim2mem.put("Currency", currency);
			}
			commonMember.remove("Currency");
			originCommonMember.remove("Currency");
		}
		
		// Only dimensions whose number appears in originCommonMember get a member node and a row
		// for the panel; dimensions present in the first cell's map become grid columns. Every
		// cell is assumed to carry the same keys as the first, and an empty selection throws at
		// get(0).
		QFilter filter = new QFilter("model", "=", modelId);
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number,membermodel,name,id", new QFilter[] { filter });
		Map<String, IDNumberTreeNode> dim2mem = new HashMap<>(16);
		Map<String, DynamicObject> commonDimModelNum2dimDy = new HashMap<>(16);
		Map<String, DynamicObject> rowColDimNum2Dy  = new HashMap<>(16);
		for(DynamicObject dim : dims) {
			String dimNum = dim.getString("number");
			if (originCommonMember.containsKey(dimNum)) {
				dim2mem.put(dim.getString("membermodel"),
						MemberReader.findMemberByNumber(cube, dimNum, originCommonMember.get(dimNum)));
				commonDimModelNum2dimDy.put(dim.getString("membermodel"),dim);
			}
			if(selectDimCell.get(0).containsKey(dimNum)) {
				rowColDimNum2Dy.put(dimNum, dim);
			}
		}
		//动态构建分录
		initNewStylePageViewPanel(commonDimModelNum2dimDy);
		//绑定
		bindCtrlMapping(commonDimModelNum2dimDy);
		//赋值
		setDefaultValue(dim2mem);
		//初始化表格
		List<String> colNums = createTable(rowColDimNum2Dy);
		// Cached for click, which rebuilds the save dimensions from this list.
		getView().getPageCache().put(COL_NUMS, ObjectSerialUtil.toByteSerialized(colNums));
		//填充
		fillData(commonMember, originCommonMember, selectDimCell, originSelectDimCell, cube, dimMemNum2Name, allAssoMembers);
	}

	/**
	 * Turns a system currency code into a currency member through TransMemberUtil and returns the
	 * pair's second element; when the common entity is missing, the org id is parsed from the part
	 * of the cell's "number|id" entity after "|".
	 */
	private String dealDC(String bpNum, String entity, Long orgId,Long modelId, String currency, Map<String, String> dim2mem) {
		if (bpNum == null) {
			bpNum = dim2mem.get("Process");
		}
		if (entity == null) {
			orgId = Long.parseLong(dim2mem.get("Entity").split("\\|")[1]);
		}
		Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, currency, 0L, 0L);
		
		return pair.p2;
	}
	
	/**
	 * 生成分录
	 * @return 返回报表行列上的维度
	 */
	private List<String> createTable(Map<String, DynamicObject> rowColDimNum2Dy){
		
		// Columns are added in this order: the four value columns, then a name column (lowercase
		// dimension number) and a number column (plus the suffix) for each row/column dimension,
		// then the hidden type columns. The returned dimension numbers follow the map's iteration
		// order.
		List<String> colNames = new ArrayList<>(10);
		Page page = new Page();
		DynamicEntry entity = new DynamicEntry("entryentity");
		
		//调整前报表数
		LocaleString width = new LocaleString("10%");
		// Before and non-CWP columns are created with true as the last argument, while the
		// adjustment and after columns below use false and are highlighted with COLOR.
		TextEditElement reportCell = createTextEditElement(ResManager.loadKDString("调整前报表数", "TableAdjustPlugin_1", "fi-bcm-formplugin"), CELLDATA, width, 0, true);
		entity.addElement(reportCell);
		//非表式调整数
		TextEditElement wihtoutCwpCell = createTextEditElement(ResManager.loadKDString("非表式调整数", "TableAdjustPlugin_2", "fi-bcm-formplugin"), AFTERADJ_WITHOUT_CWP, width, 0, true);
		Tips tips1 = new Tips();
		tips1.setContent(new LocaleString(ResManager.loadKDString("非表式调整数=报表调整数（ERADJ+ATTotal）-表式调整数（ERADJ+CWP）。", "TableAdjustPlugin_10", "fi-bcm-formplugin")));
		tips1.setType("text");
		wihtoutCwpCell.setTips(tips1);
		entity.addElement(wihtoutCwpCell);
		//确认表式调整数
		TextEditElement adjCell = createTextEditElement(ResManager.loadKDString("确认表式调整数", "TableAdjustPlugin_6", "fi-bcm-formplugin"), ADJUSTDATA, width, 0, false);
		adjCell.setColor(COLOR);
		entity.addElement(adjCell);
		//调整后报表数
		TextEditElement afterAdjCell = createTextEditElement(ResManager.loadKDString("调整后报表数", "TableAdjustPlugin_3", "fi-bcm-formplugin"), AFTERDATA, width, 0, false);
		afterAdjCell.setColor(COLOR);
		Tips tips = new Tips();
		tips.setContent(new LocaleString(ResManager.loadKDString("调整后报表数=调整前报表数+非表式调整数+确认表式调整数；文本类型调整后报表数按照文本聚合逻辑展示。"
				, "TableAdjustPlugin_5", "fi-bcm-formplugin")));
		tips.setType("text");
		afterAdjCell.setTips(tips);
		entity.addElement(afterAdjCell);
		
		//绑定行列维度成员
		for (Map.Entry<String, DynamicObject> entry : rowColDimNum2Dy.entrySet()) {
			String dimName = entry.getValue().getString("name");
			String dimNum = entry.getKey();
			entity.addElement(createTextEditElement(dimName, dimNum.toLowerCase(), width, 0, true));
			entity.addElement(createTextEditElement(dimName, dimNum.toLowerCase() + COLNUM_SUFFIX , width, 0, true));
			colNames.add(dimNum);
		}
		
		//为计算方便，隐藏这些列
		TextEditElement datatype = createTextEditElement("celltype", "celltype", width, 0, true);
		entity.addElement(datatype);
		
		TextEditElement cellEnumKey = createTextEditElement("cellenumkey","cellenumkey", width, 0, true);
		entity.addElement(cellEnumKey);
		
		// setPage registers the dynamic entry, and updatePage renders it on the view.
		page.addEntry(entity);
		setPage(getView(), page);
		page.updatePage(getView());
		return colNames;
	}
	
	/**
	 * 填充分录表格数据
	 * @param commonMember 公共维度到成员映射
	 * @param cube 维度模型
	 */
	private void fillData(Map<String, String> commonMember,
			Map<String, String> orignCommonMember, List<Map<String, String>> selectDimCell,
			List<Map<String, String>> originSelectDimCell, String cube,
			Table<String, String, String> dimMemNum2Name, Table<String, String, String> allAssoMembers) {
		// Hides, as columns, every number column, the name column of any row/column dimension that
		// is also a common dimension in the original members, and the two type columns, then
		// builds the rows inside an init block.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		
		List<String> needHideDim = new ArrayList<>(16); //需要隐藏的维度属性
		for (String dim : selectDimCell.get(0).keySet()) {
			if (CELLDATA.equals(dim)) {
				continue;
			}
			if (orignCommonMember.containsKey(dim)) {
				needHideDim.add(dim.toLowerCase());
			}
			needHideDim.add(dim.toLowerCase() + COLNUM_SUFFIX); //隐藏显示编码
		}
		needHideDim.add("celltype");
		needHideDim.add("cellenumkey");
		
		getView().setVisible(false, needHideDim.toArray(new String[] {}));
		
		bulidEntry(commonMember, orignCommonMember,selectDimCell, originSelectDimCell, cube, dimMemNum2Name);
		model.endInit();
		getView().updateView("entryentity");
	}
	
	private void bulidEntry(Map<String, String> commonMember, Map<String, String> oriCommonMember,
			List<Map<String, String>> selectDimCell, List<Map<String, String>> oriSelectDimCell, String cube,
			Table<String, String, String> dimMemNum2Name) {
		
		//构建查询SQL
		SQLBuilder sql = getOlapSql(commonMember, oriCommonMember, selectDimCell, oriSelectDimCell, cube,adjAtMem);
		Map<String, Object> result = OlapServiceHelper.queryData(sql).asMap();
		String[] dimOrder = sql.getSelectField();
		
		IDataModel model = this.getModel();
		
		int size = selectDimCell.size();
		// One row is created per selected cell, and the fill loop uses its index i as the row
		// index, so row i corresponds to cell map i.
		int[] rows = model.batchCreateNewEntryRow("entryentity",size);
		
		// Here the enum definitions are deserialized for all cells, not just enum ones, because
		// fillCellValue checks every row's enum key.
		String memEnumStr = getFormShowParam("memenum");
		Map<String, MemberEnum> memEnum = new HashMap<>(16); 
		if(!StringUtil.isEmptyString(memEnumStr)) {
			memEnum = (Map<String, MemberEnum>) ObjectSerialUtil.deSerializedBytes(memEnumStr);
		}
		
		for (int i = 0; i < rows.length; i++) {
			Map<String, String> rowcolMems = selectDimCell.get(i);  //当前行表的行列成员
			Map<String, String> oriCowcolMems = oriSelectDimCell.get(i); //当前行表的行列成员-调整前
			
			//行列维度赋值：调整后
			fillDimMemData(oriCowcolMems, rowcolMems, dimMemNum2Name, model, i, adjAtName);
			//填充报表数据，调整数，影响调整数
			fillCellValue(commonMember,oriCommonMember,result,dimOrder, model, i, rowcolMems, oriCowcolMems,adjAtMem, memEnum);
		}
		
		// Removes the row at index size, which lies just past the size rows filled above.
		model.deleteEntryRow("entryentity", size);
		
	}
	
	private void fillCellValue(Map<String, String> commonMember, Map<String, String> oriCommonMember,
			Map<String, Object> result, String[] dimOrder,
			IDataModel model, int i, Map<String, String> rowcolMems, Map<String, String> oriRowcolMems,
			String adjustAtMem, Map<String, MemberEnum> memEnum) {
		// Builds three lookup keys in dimOrder: the adjustment key from adjusted members passed
		// through dealProcessAndAudit with adjustAtMem, and the ATTotal and before keys from the
		// original members through their own helpers. Keys absent from the result give null.
		ArrayList<String> adjustMemLists = new ArrayList<>(16);
		ArrayList<String> attotalMemLists = new ArrayList<>(16);
		ArrayList<String> cellMemLists = new ArrayList<>(16);
		//报表数
		for (String dim : dimOrder) {
			String mem = getMember(commonMember, rowcolMems, dim);
			adjustMemLists.add(dealProcessAndAudit(dim, mem, adjustAtMem));
			String oriMem = getMember(oriCommonMember, oriRowcolMems, dim);
			attotalMemLists.add(dealProcessAndAudit4Attotal(dim, oriMem));
			cellMemLists.add(dealProcessAndAudit4Cell(dim, oriMem));
		}
		
		String cellValueKey = String.join("|", cellMemLists);
		Object cellValue = result.get(cellValueKey);
		//调整数
		String adjustDimKey = String.join("|", adjustMemLists);
		Object adjValue = result.get(adjustDimKey);
		
		//attotal
		String attotalDimKey = String.join("|", attotalMemLists);
		Object attotalValue = result.get(attotalDimKey);
		
		String cellType = rowcolMems.get("celltype");
		String cellEnumKey = rowcolMems.get("cellenumkey");
		
		// Non-CWP adjustment = ATTotal − adjustment − before, for example 108 − 3 − 100 = 5; text
		// types and text-like enums get "".
		Object withouCwp ;
		MemberEnum memberEnum = memEnum.get(cellEnumKey);
		//文本数据调整后字段为空
		if((memberEnum != null && ENUM_TXT_INDEX.contains(memberEnum.getDataType().index)) || TXTE_INDEX.contains(cellType)) {
			withouCwp = "";
		} else {
			withouCwp = subtract(attotalValue, adjValue, cellValue);
		}
		
		//如果时文本如果时日期，做日期格式化
		if(DataTypeEnum.DATETP.index.equals(cellType) 
				|| (memberEnum != null && memberEnum.getDataType() == DataTypeEnum.DATETP)) {
			cellValue = dateValue(cellValue);
			adjValue = dateValue(adjValue);
			withouCwp = dateValue(withouCwp);
			attotalValue = dateValue(attotalValue);
		}
		
		model.setValue(ADJUSTDATA, adjValue, i);
		model.setValue(CELLDATA, cellValue, i);
		// The after column starts from the ATTotal value, so with nothing edited after = before +
		// non-CWP + adjustment holds by construction of the non-CWP value.
		model.setValue(AFTERDATA, attotalValue, i) ; //调整后影响数（字段同多维value）
		model.setValue(AFTERADJ_WITHOUT_CWP, withouCwp, i); //未受ERADJ:CWP+ATTotal影响
		model.setValue("celltype", cellType, i);
		model.setValue("cellenumkey", cellEnumKey, i);
	}


	/**
	 * Returns null for null input; a new formatter is made on each call.
	 */
	private static Object dateValue(Object cellValue) {
		if(cellValue!=null) {
			try {
				SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
				Date date = DateTimeUtils.parseStrDate(cellValue.toString());
				cellValue = SDF.format(date);
			}catch(Exception e) {
				log.error(e);
			}
		}
		return cellValue;
	}


	/**
	 * A row/column member wins over a common one, with Entity cut down to its number; when the
	 * dimension is in neither map the result is null.
	 */
	private String getMember(Map<String, String> commonMember, Map<String, String> rowcolMems, String dim) {
		String mem = "";
		if(rowcolMems.get(dim) != null) {
			mem = rowcolMems.get(dim);	
			mem = getEntityNum(dim, mem);
		}else {
			mem = commonMember.get(dim);
		}
		return mem;
	}

	private void fillDimMemData(Map<String, String> oriRowColMems, Map<String, String> rowcolMems,
			Table<String, String, String> dimMemNum2Name, IDataModel model, int i, String adjatName) {
		// Writes each dimension's member number into its number column and its name into the name
		// column. Currency shows the number as its name; other names are looked up with the
		// original member, except Entity, which uses the adjusted one, and then passed through
		// dealProcessAndAuditname.
		for(Map.Entry<String, String> entry : rowcolMems.entrySet()) {
			String dim = entry.getKey();
			if (FILTERNUMBER.contains(dim)) {
				continue;
			}
			String memNum =  entry.getValue();
			memNum = getEntityNum(dim, memNum);
			
			model.setValue(dim + "number", memNum, i);
			
			if ("Currency".equals(dim)) {
				model.setValue(dim, memNum, i);
				continue;
			}
			
			String oriMemNum = memNum;
			if (oriRowColMems.containsKey(dim)) {
				if (!"Entity".equals(dim)) {
					oriMemNum = oriRowColMems.get(dim); //单位就用调整后的
				}
			}
			
			String name = dimMemNum2Name.get(dim, oriMemNum); //名称取调整前的
			name = dealProcessAndAuditname(dim, adjatName, name);
			
			model.setValue(dim, name, i);//行列维度名称赋值
		}
	}
	/**
	 * 获取sql
	 * @param commonMember
	 * @param oriCommonMember
	 * @param selectDimCell
	 * @param originSelectDimCell
	 * @param cube
	 * @param adjustAtMem
	 * @return
	 */
	private SQLBuilder getOlapSql(Map<String, String> commonMember, Map<String, String> oriCommonMember,
			List<Map<String, String>> selectDimCell, List<Map<String, String>> originSelectDimCell, String cube,
			String adjustAtMem) {
		// Gathers the members of each dimension from both the adjusted and the original cells into
		// a HashMultimap, which drops duplicates; Entity values are cut to their number first.
		SQLBuilder sql = new SQLBuilder(cube);
		HashMultimap<String, String> dim2MembMap = HashMultimap.create();
		for (int i = 0; i < selectDimCell.size(); i++) {
			Map<String, String> dim2mem = selectDimCell.get(i);
			Map<String, String> dim2mem4ori = originSelectDimCell.get(i);
			dim2mem.forEach((k,v) ->{
				v = getEntityNum(k, v);
				if (FILTERNUMBER.contains(k)) {
					return;
				}
				dim2MembMap.put(k, v); //行列成员
			});
			dim2mem4ori.forEach((k,v) ->{
				v = getEntityNum(k, v);
				if (FILTERNUMBER.contains(k)) {
					return;
				}
				dim2MembMap.put(k, v); //调整前的行列成员还需要，调整前的报表数还得取出
			});
		}
		// Adding to a Guava multimap get() view writes into the multimap, so Process also filters
		// on EIRpt, ERpt, ERAdj and RAdj, AuditTrail on ATTotal and adjustAtMem, and MyCompany on
		// MyCompany itself, letting one query return the before, adjustment and total cells.
		for(String dim : dim2MembMap.keySet()) {
			sql.addSelectField(dim);
			if ("Process".equalsIgnoreCase(dim)) {
				Set<String> processMems = dim2MembMap.get(dim);
				processMems.add("EIRpt");
				processMems.add("ERpt");
				processMems.add("ERAdj");
				processMems.add("RAdj");
				sql.addFilter(dim, processMems.toArray(new String[] {}));
			}  else if ("AuditTrail".equalsIgnoreCase(dim)) {
				Set<String> auditMems = dim2MembMap.get(dim);
				auditMems.add("ATTotal");
				auditMems.add(adjustAtMem);
				sql.addFilter(dim, auditMems.toArray(new String[] {}));
			}  else if ("MyCompany".equalsIgnoreCase(dim)) {
				Set<String> auditMems = dim2MembMap.get(dim);
				auditMems.add("MyCompany");
				sql.addFilter(dim, auditMems.toArray(new String[] {}));
			}else {
				sql.addFilter(dim, dim2MembMap.get(dim).toArray(new String[] {}));
			}
		}
		
		
		// Plain common dimensions filter on both the adjusted and the original member, while
		// Process, AuditTrail and MyCompany use fixed lists built around the adjusted member only.
		HashMultimap<String, String> commonDim2MembMap = HashMultimap.create(); //公共维度
		commonMember.forEach((dim1, v) ->{
			commonDim2MembMap.put(dim1, v);
			commonDim2MembMap.put(dim1, oriCommonMember.get(dim1)); //调整前的公共维度也作为过滤条件
		});
		
		commonMember.forEach((dim1, v) -> {
			sql.addSelectField(dim1);
			if ("Process".equalsIgnoreCase(dim1)) {
				sql.addFilter(dim1, new String[]{v, "ERAdj", "RAdj", "ERpt", "EIRpt"}); //调整后、调整前过程
			} else if ("AuditTrail".equalsIgnoreCase(dim1)) {
				sql.addFilter(dim1, new String[]{v, adjustAtMem, "ATTotal"});
			} else if ("MyCompany".equalsIgnoreCase(dim1)) {
				sql.addFilter(dim1, new String[]{v, "MyCompany"});
			} else {
				sql.addFilter(dim1, commonDim2MembMap.get(dim1).toArray(new String[] {}));
			}
		});
		
		// Only the money measure is queried, and it holds text, date and numeric values alike.
		sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		
		return sql;
	}
	
	/**
	 * 处理公司维度：取“|”前的编码
	 * @param k
	 * @param v
	 * @return
	 */
	private String getEntityNum(String k, String v) {
		// Keeps the part of an Entity member before "|", so "E01|123" becomes "E01"; other
		// dimensions, and values without "|", are returned unchanged.
		if ("Entity".equals(k)) {
			String[] split = v.split("\\|");
			v = split[0];
		}
		return v;
	}



	private void setDefaultValue(Map<String, IDNumberTreeNode> dim2mem) {

		// For each common dimension's member model, builds an unsaved DynamicObject of that entity
		// type with id, number and adjusted name, and assigns it to the header F7 field named by
		// sugarF7Key.
		ORM orm = ORM.create();
		for (Map.Entry<String, IDNumberTreeNode> entry : dim2mem.entrySet()) {
			String dimModelNum = entry.getKey();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(dimModelNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			memberDyna.set("id", entry.getValue().getId());
			memberDyna.set("number", entry.getValue().getNumber());
			String name = entry.getValue().getName();
			name = dealProcessAndAuditname(entry.getKey(), adjAtName, name);
			memberDyna.set("name",name);
			this.getModel().getDataEntity().set(sugarF7Key(dimModelNum, entry.getValue().getDimNumber()), memberDyna);
		}
	}

	/**
	 * 保存
	 * 
	 */
	@Override
	public void click(EventObject evt) {
		// Only "btn_save" is handled; other controls fall through with no action.
		String key = ((Control) evt.getSource()).getKey();
		if ("btn_save".equals(key)) {
			checkPerm("btn_save","bcm_cslreportprocess");
			Long modelId = getView().getFormShowParameter().getCustomParam("model");
			PermissionService instance = PermissionServiceImpl.getInstance(modelId);
			//管理员不校验权限
			if (!instance.isAdmin()) {
				Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.AUDITTRIAL.getNumber());
				IDNumberTreeNode cwp = MemberReader.findMemberByNumber(
						MemberReader.findModelNumberById(modelId),
						DimTypesEnum.AUDITTRIAL.getNumber(), "CWP");
				//CWP无权限
				if (cwp != IDNumberTreeNode.NotFoundTreeNode) {
					if (instance.hasNoPerm(dimId,cwp.getId())) {
						throw new KDBizException(ResManager.loadKDString("CWP成员无权，不可表式调整。", "AbstractMultiReportPlugin_503", "fi-bcm-formplugin"));
					}
					//CWP只读什么都不能做
					if (instance.hasReadPerm(dimId,cwp.getId())) {
						getView().showTipNotification(ResManager.loadKDString("CWP成员只读。", "AbstractMultiReportPlugin_504", "fi-bcm-formplugin"));
						return;
					}
				}
			}
			// Fixed dimensions come from the common members minus a system currency and "$ECur",
			// because afterCreateNewData moved those into the cells; Process and AuditTrail pass
			// through dealProcessAndAudit with the cached adjustment member so the writes land on
			// the adjustment cells.
			SaveCommandInfo info = new SaveCommandInfo();
			Map<String, String> commonMember = getFormShowParam(COMMONMEMBER);
			//忽略系统币、企业合并币/我的公司
			if (SYSCURRENCY.contains(commonMember.get("Currency"))) {
				commonMember.remove("Currency");
			}
			
			if ("$ECur".equals(commonMember.get("MyCompany"))) {
				commonMember.remove("MyCompany");
			}
			
			String adjAt = getView().getPageCache().get(ADJUST_AT_MEM);
			commonMember.forEach((dim,mem1) -> {
				mem1 = dealProcessAndAudit(dim, mem1, adjAt);
				info.addfixedDimension(dim,mem1);
			});
			
			String cube = getFormShowParam("cube");
			info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			
			//保存时使用源模式，影响数取M1
			OlapCommandUtil.addSourceMeasure(cube, info, OlapSourceEnum.M1);
			
			//行列维度
			List<String> colNums = getColNums();
			String[] rowColDimensions = colNums.toArray(new String[] {});
			info.setDimensions(rowColDimensions);
			
			CellSet cellSets = new CellSet(rowColDimensions,
					new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			DynamicObjectCollection datas = getModel().getEntryEntity("entryentity");
			ArrayList<String> numberLists = new ArrayList<>(16);
			String memEnumStr = getFormShowParam("memenum");
			Map<String, MemberEnum> memEnum = new HashMap<>(16); 
			if(!StringUtil.isEmptyString(memEnumStr)) {
				memEnum = (Map<String, MemberEnum>) ObjectSerialUtil.deSerializedBytes(memEnumStr);
			}
			// Each row's coordinates are read from its hidden number columns; numberLists is
			// cleared and reused, and copied to an array on each set.
			for (DynamicObject data : datas) {
				numberLists.clear();
				for (String colNum : colNums) {
					String mem = data.getString(colNum.toLowerCase() + COLNUM_SUFFIX);
					numberLists.add(dealProcessAndAudit(colNum, mem, adjAt));
				}
				cellSets.setFromQuery(false);
				Object cellType = data.get("celltype");
				Object cellEnumKey = data.get("cellenumkey");
				// Text, date and enum rows: a blank adjustment sets null; a date is converted with
				// formatDateToUTC; a currency/default enum is stored as a BigDecimal only when
				// numeric; anything else is stored as a string.
				if(TXTE_INDEXWITH_ENUM.contains(cellType)) {
					if(StringUtil.isEmptyString(data.getString(ADJUSTDATA))) {
						cellSets.set(numberLists.toArray(new String[] {}), FacTabFieldDefEnum.FIELD_MONEY.getField(),null);
					}else {
						MemberEnum memberEnum = memEnum.get(cellEnumKey);
						boolean isEnumNumber = ObjectUtil.equals(DataTypeEnum.ENUMTP.index, cellType) &&
												memberEnum != null && 
												NUMBER_INDEX.contains(memberEnum.getDataType().index);
						if(DataTypeEnum.DATETP.index.equals(cellType)) {
							String adj = data.getString(ADJUSTDATA);
							if(!StringUtil.isEmptyString(adj)) {
								adj = DateTimeUtils.formatDateToUTC(adj);
								cellSets.set(numberLists.toArray(new String[] {}), FacTabFieldDefEnum.FIELD_MONEY.getField(), adj);
							}
						}else if(isEnumNumber){
							if (NumberUtils.isNumber(data.getString(ADJUSTDATA))) {
								cellSets.set(numberLists.toArray(new String[] {}), FacTabFieldDefEnum.FIELD_MONEY.getField(), new BigDecimal(data.getString(ADJUSTDATA)));
							}
						}else {
							cellSets.set(numberLists.toArray(new String[] {}), FacTabFieldDefEnum.FIELD_MONEY.getField(), data.getString(ADJUSTDATA));
						}
					}
				}else if (NumberUtils.isNumber(data.getString(ADJUSTDATA))) {
					cellSets.set(numberLists.toArray(new String[] {}), FacTabFieldDefEnum.FIELD_MONEY.getField(), new BigDecimal(data.getString(ADJUSTDATA)));
				}
			}
			// Numeric data is saved first, then the same cell set is passed on to collect and save
			// the text values.
			OlapServiceHelper.saveData(info, cellSets, cube);
			
			//文本类型数据回写
			MDDataHandleService.collectAndSaveTXTData(info, cellSets, cube);			
			
			String opName = ResManager.loadKDString("快捷表式调整", "TableAdjustPlugin_8", "fi-bcm-formplugin");
			// The log description is filled positionally with year, period, entity and template
			// from the form parameters.
			String opDescription =  ResManager.loadKDString("%1s %2s %3s %4s 保存成功", "TableAdjustPlugin_9", "fi-bcm-formplugin");
			AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,
					String.format(opDescription, getFormShowParam("year"), getFormShowParam("period"),
							getFormShowParam("entity"),
							getFormShowParam("template")), modelId,
							getModel().getDataEntityType().getName());
			OperationLogUtil.writeOperationLog(logInfo);

			// Signals success to the parent form before closing.
			this.getView().returnDataToParent(true);
			this.getView().close();
		}
	}

	private <T> T getFormShowParam(String name) {
		
		// The generic return is an unchecked cast, so a parameter of another type fails at the
		// caller's assignment with a ClassCastException.
		return  this.getView().getFormShowParameter().getCustomParam(name);
	}
	
	
	/**
	 * 获取行列维度属性标识
	 * @return
	 */
	private List<String> getColNums(){
		// A missing cache entry gives an empty list, in which case save would run with no
		// row/column dimensions.
		String cloNamesCache = this.getPageCache().get(COL_NUMS);
		if (StringUtil.isEmptyString(cloNamesCache)) {
			return new ArrayList<>(20);
		}
		return (List<String>)ObjectSerialUtil.deSerializedBytes(cloNamesCache);
	}
	
}
