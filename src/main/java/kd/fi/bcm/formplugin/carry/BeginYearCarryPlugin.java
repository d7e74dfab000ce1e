package kd.fi.bcm.formplugin.carry;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.Close;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.FormShowUtil;

/**
 * 年初结转设置界面插件
 */
public class BeginYearCarryPlugin extends AbstractBaseBasicPlugIn {

	/** 模型 **/
    private static final String modelkey = "model";
    /** 情景 **/
    private static final String scenariokey = "scenario";
    /** 财年 **/
    private static final String yearkey = "year";
    /** 组织 **/
    private static final String orgkey = "orgid";
    /** 分录 **/
    private static final String entryentitykey = "entryentity";
    
    /** 当前财年 **/
    private static final String CUR_YEAR = "curyear";
    /** 当前期间 **/
    private static final String CUR_PERIOD = "curperiod";
    /** 上年情景 **/
    private static final String LAST_SCENARIO = "lastscenario";
    /** 情景维度ID **/
    private static final String DIM_SCENARIO_ID = "dim_scenario_id";
    /** 上年财年 **/
    private static final String LAST_YEAR = "lastyear";
    /** 上年期间 **/
    private static final String LAST_PERIOD = "lastperiod";
    /** 期间维度ID **/
    private static final String DIM_PREIOD_ID = "dim_poeriod_id";
    
    /** 维度(特殊设置) **/
    private static final String DIMENSION = "dimension";
    /**	科目范围 **/
    private static final String ACCOUNT_SCOPE = "accountscope";
    /** 特殊维度(客户化) **/
    private static final String DIMENSION_SCOPE = "dimensionscope";
    /** 特殊结转(客户化) **/
    private static final String SPECIAL_ENTRY = "specialentry";
    /** 年初期间 **/
    private static final String BEFORE_YEAR = "beforeperiod";
    /** 来源期间 **/
    private static final String SOURCE_YEAR = "sourceperiod";
    /** 来源情景 **/
    private static final String SOURCE_SCENARIO = "sourcescenario";
    
    private final static String getOperationBeginningOfTheYear() {
        return ResManager.loadKDString("年初结转", "BeginYearCarryPlugin_0", "fi-bcm-formplugin");
    }
    private final static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "BeginYearCarryPlugin_1", "fi-bcm-formplugin");
    }

	@Override
    public void initialize() {
        super.initialize();
        // Turns off F7 batch fill on the prior-year period, prior-year scenario and source
        // scenario fields, so a lookup selection is written only to the row being edited.
        BasedataEdit lastperiodBE = this.getControl(LAST_PERIOD);
        lastperiodBE.setF7BatchFill(false);
        BasedataEdit lastsceneBE = this.getControl(LAST_SCENARIO);
        lastsceneBE.setF7BatchFill(false);
        BasedataEdit sourceScenario = this.getControl(SOURCE_SCENARIO);
        sourceScenario.setF7BatchFill(false);
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 工具栏点击事件
        this.addItemClickListeners(new String[] {"toolbarap"});
        // 上年期间字段
        BasedataEdit lastperiodBE = this.getControl(LAST_PERIOD);
		// The plugin itself is the F7 listener for five fields; beforeF7Select tells them apart by
		// property name and builds a separate filter for each.
		lastperiodBE.addBeforeF7SelectListener(this);
		// 上年情景
		BasedataEdit lastscenario = this.getControl(LAST_SCENARIO);
		lastscenario.addBeforeF7SelectListener(this);
		// 年初期间以及来源期间
		BasedataEdit beforeYear = this.getControl(BEFORE_YEAR);
		beforeYear.addBeforeF7SelectListener(this);
		BasedataEdit sourceYear = this.getControl(SOURCE_YEAR);
		sourceYear.addBeforeF7SelectListener(this);
		// 来源情景
		BasedataEdit sourceScenario = this.getControl(SOURCE_SCENARIO);
        sourceScenario.addBeforeF7SelectListener(this);
        // 特殊结转设置的控件
		this.addClickListeners(DIMENSION);
		// 插件内容的按钮(复制按钮)
		this.addItemClickListeners("advcontoolbarap");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
    	// Only the dimension cell of the special grid is handled here; it opens the scope editor
    	// for the current special row and does nothing when no row is selected (index -1).
    	if (key.equals(DIMENSION)) { // 弹出维度范围界面
    		int row = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
    		// The page-cache entry is reset before the row check, so it is cleared even when no
    		// dialog opens.
    		this.getView().getPageCache().put(DIMENSION, null);
    		if (row >= 0) {
    			Map<String, List<Map<String, String>>> mapParams = new HashMap<>(2);
    			// accountscope takes precedence over dimensionscope: a row with an account list is
    			// converted with transOldSetting, otherwise the dimension JSON is parsed, and an
    			// empty map is sent when both are empty.
    			if (StringUtils.isNotEmpty(this.getModel().getValue(ACCOUNT_SCOPE, row).toString())) {
    				mapParams = this.transOldSetting(this.getModel().getValue(ACCOUNT_SCOPE, row).toString());
    			} else if (StringUtils.isNotEmpty(this.getModel().getValue(DIMENSION_SCOPE, row).toString())) {
    				mapParams = this.transDimSetting(this.getModel().getValue(DIMENSION_SCOPE, row).toString());
    			}
    			FormShowParameter para = new FormShowParameter();
    			// 使用维度设置界面
        		para.setFormId("bcm_carrydimsetting");
				// The editor receives the scope map under "dimension" and the model id as a
				// string; the callback id bcm_carrydimsetting is what closedCallBack matches when
				// the dialog returns.
				para.setCustomParam("dimension", mapParams);
				para.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
				CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_carrydimsetting");
				para.setCloseCallBack(closeCallBack);
				para.getOpenStyle().setShowType(ShowType.Modal);
	            this.getView().showForm(para);
    		}
    	}
	}
	
	/**
	 * 将维度范围的JSON转换为维度到范围设置的映射
	 * @param accounts
	 * @return
	 */
	private Map<String, List<Map<String, String>>> transDimSetting(String accounts) {
		// Parses the JSON object straight into the dimension-key to scope-item-list shape, without
		// checking the element types.
		return SerializationUtils.fromJsonString(accounts, Map.class);
	}
	
	/**
	 * 转换旧版本的科目字段到新的客户化版本上面
	 * @param accounts
	 * @return
	 */
	private Map<String, List<Map<String, String>>> transOldSetting(String accounts) {
		// Wraps the account-only JSON list under the Account dimension sign, so the editor sees it
		// in the same map shape as dimensionscope; e.g. a list of two account items becomes a
		// one-key map holding those two items.
		Map<String, List<Map<String, String>>>  mapParams = new HashMap<>(2);
		List<Map<String, String>> list = SerializationUtils.fromJsonString(accounts, List.class);
		mapParams.put(SysDimensionEnum.Account.getSign(), list);
		return mapParams;
	}
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent cb) {
		super.closedCallBack(cb);
		String key = cb.getActionId();
		Object data = cb.getReturnData();
		if (key.equals("bcm_carrydimsetting") && data != null) {
			// The returned data is a serialized string turned back into the scope map, then
			// written as JSON to dimensionscope and as display text to dimension; accountscope is
			// set to null so later clicks on this row read the dimension JSON.
			Map<String, List<Map<String, String>>> newMap =
					(Map<String, List<Map<String, String>>>) this.deSerializedBytes((String) data);
			int row = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
			String newVal = SerializationUtils.toJsonString(newMap);
			this.getModel().setValue(DIMENSION, this.getDimStr(newVal), row);
			this.getModel().setValue(DIMENSION_SCOPE, newVal, row);
			this.getModel().setValue(ACCOUNT_SCOPE, null, row);
		} else if (key.equals("baritecopy") && data != null) {
			// 设置特殊一个忽略的标识位
			ThreadCache.put("ignoreChange", true);
			// The ignore flag is put in the thread cache before copying, so the many setValue
			// calls in copySpecialSetting return early in propertyChanged instead of rebuilding
			// the common grid.
			this.copySpecialSetting(cb.getReturnData());
		}
	}

	
	/**
	 * 复制特殊设置的分录
	 *
	 * @param returnData 外层界面返回的数据
	 */
	private void copySpecialSetting(Object returnData) {
		// Expects the copy form to return a map with scenarioId and yearId as numeric strings;
		// they are resolved to tree nodes whose ids select the source bill.
		Map<String, String> param = (Map) returnData;
		IDNumberTreeNode sourceScenarioNode = MemberReader.findScenaMemberById(getModelId(), Long.valueOf(param.get("scenarioId")));
		IDNumberTreeNode sourceYearNode = MemberReader.findFyMemberById(getModelId(), Long.valueOf(param.get("yearId")));
		QFilter qfmodel = new QFilter("model", "=", getModelId());
		QFilter qfscenario = new QFilter("scenario", "=", sourceScenarioNode.getId());
		QFilter qfyear = new QFilter("year", "=", sourceYearNode.getId());
		// Takes at most one bcm_carrymap for the source model, scenario and year, the first when
		// ordered by id, and then loads it in full to read its special rows.
		DynamicObjectCollection carryobj = QueryServiceHelper.query("bcm_carrymap",
				"id", new QFilter[] { qfmodel, qfscenario, qfyear }, "id", 1);
		if (!carryobj.isEmpty()) {
			DynamicObject dyn = BusinessDataServiceHelper.loadSingle(carryobj.get(0).get("id"), "bcm_carrymap");
			// When no source bill exists or it has no special rows, the form is left unchanged and
			// no message is shown.
			if (dyn != null && !dyn.getDynamicObjectCollection(SPECIAL_ENTRY).isEmpty()) {
				// 首先删除列表中的单据
				getModel().deleteEntryData(SPECIAL_ENTRY);
				DynamicObjectCollection entries = dyn.getDynamicObjectCollection(SPECIAL_ENTRY);
				// 创建有值的一些行
				this.getModel().batchCreateNewEntryRow(SPECIAL_ENTRY, entries.size());
				// Rows are created in bulk first and then filled by position, so row i receives
				// the i-th source entry.
				int row = 0;
				for (DynamicObject entry : entries) {
					String accountScope = entry.getString("accountscope");
					String dimensionScope = entry.getString("dimensionscope");
					if (StringUtils.isNotEmpty(dimensionScope)) {
						// Display text is built here only from dimensionscope; a source row
						// holding only accountscope gets its raw scopes copied but no dimension
						// text in this loop.
						getModel().setValue(DIMENSION, this.getDimStr(dimensionScope), row);
					}
					getModel().setValue("dimensionscope", dimensionScope, row);
					getModel().setValue(ACCOUNT_SCOPE, accountScope, row);
					// Source scenario, start periods and source period are copied as the objects
					// stored on the source row.
					this.getModel().setValue(SOURCE_SCENARIO, entry.get(SOURCE_SCENARIO), row);
					this.getModel().setValue(BEFORE_YEAR, entry.get(BEFORE_YEAR), row);
					this.getModel().setValue(SOURCE_YEAR, entry.get(SOURCE_YEAR), row);
					row++;
				}
				// 更新数据
				this.getView().updateView(SPECIAL_ENTRY);
				// The whole form entity, common rows included, is saved at once, and the changed
				// flag is cleared so the form is not left marked as modified.
				SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity()});
				this.getModel().setDataChanged(false);
				this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "BeginYearCarryPlugin_22", "fi-bcm-formplugin"));
			}
		}
	}
	
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 已保存的单据需要重新初始化结转分录
		if (this.getModel().getValue("id") != null && (Long) this.getModel().getValue("id") != 0) {
			// For a saved bill (id neither null nor 0) the common grid is rebuilt through the same
			// path as a new bill, so periods added to the scenario since the last save appear
			// while earlier row choices are kept.
			this.afterCreateNewData(e);
		}
		// 特殊结转界面, 维度字段设置
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SPECIAL_ENTRY);
		// Each special row shows accountscope text when present, else dimensionscope text; a row
		// with neither keeps its stored dimension value.
		int row = 0;
		for (DynamicObject entry : entryEntity) {
			String accounts = entry.getString("accountscope");
			// 所有的科目设置都变成一个字段进行显示
			if (StringUtils.isNotEmpty(accounts)) {
				getModel().setValue(DIMENSION, this.getAccountStr(entry.getString("accountscope")), row);
			} else if (StringUtils.isNotEmpty(entry.getString("dimensionscope"))) {
				getModel().setValue(DIMENSION, this.getDimStr(entry.getString("dimensionscope")), row);
			}
			row++;
		}
		// Filling the display column changes the model, so the changed flag is reset afterwards.
		getModel().setDataChanged(false);
	}
	
	/**
	 * 获取显示的维度的字符串
	 * @param accounts
	 * @return
	 */
	private String getAccountStr(String accounts) {
		// Builds "<Account name>:" followed by one "number name; " part per scope item; for a
		// member item (RangeEnum.VALUE_10) the name comes from the model's account tree and
		// unknown members are skipped, for other ranges the stored name is joined to the range
		// name. E.g. one member item A01 named Cash yields "<Account name>:A01 Cash;" after the
		// trailing space is cut.
		StringBuilder sb = new StringBuilder();
		List<Map<String, String>> list = SerializationUtils.fromJsonString(accounts, List.class);
		sb.append(DimEntityNumEnum.ACCOUNT.getName()).append(":");
		for (Map<String, String> doc : list) {
			// 如果是成员范围,取成员的名称
			if (RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope"))) == RangeEnum.VALUE_10) {
				IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()),
						PresetConstant.ACCOUNT_DIM, doc.get("number"));
				// 成员找不到时不显示
				if (node == IDNumberTreeNode.NotFoundTreeNode) {
					continue;
				}
				sb.append(doc.get("number")).append(' ');
				sb.append(node.getName()).append(';').append(' ');
			} else {
				sb.append(doc.get("number")).append(' ').append(doc.get("name"))
					.append(ResManager.loadKDString("的", "BeginYearCarryPlugin_18", "fi-bcm-formplugin"))
					.append(RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope"))).getName())
						.append(';').append(' ');
			}
		}
		// The length check always passes because the dimension prefix is appended first, so only
		// the final space is removed.
		return sb.toString().length() > 0 ? sb.substring(0, sb.length() - 1) : "";
	}
	
	/**
	 * Same text layout as getAccountStr, repeated for every dimension key in the map with each key
	 * shown by its dimension name; a key with a null list shows only its name and colon, and the
	 * trailing "; " is kept.
	 */
	private String getDimStr(String dims) {
		StringBuilder sb = new StringBuilder();
		Map<String, List<Map<String, String>>> map =
				(Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(dims, Map.class);
		map.forEach((key, val) -> {
			sb.append(DimEntityNumEnum.getNameByNumber(key)).append(":");
			if (val != null) {
				for (Map<String, String> doc : val) {
					// 如果是成员范围,取成员的名称
					if (RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope"))) == RangeEnum.VALUE_10) {
						// The lowercase map key is turned back into the dimension number for the
						// member lookup; members not found in that tree are left out of the text.
						IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()),
								DimEntityNumEnum.getNumberByLowercaseNumber(key), doc.get("number"));
						// 成员找不到时不显示
						if (node == IDNumberTreeNode.NotFoundTreeNode) {
							continue;
						}
						sb.append(doc.get("number")).append(' ');
						sb.append(node.getName()).append(';').append(' ');
					} else {
						sb.append(doc.get("number")).append(' ').append(doc.get("name"))
							.append(ResManager.loadKDString("的", "BeginYearCarryPlugin_18", "fi-bcm-formplugin"))
							.append(RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope"))).getName())
								.append(';').append(' ');
					}
				}
			}
		});
		return sb.toString();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 模型
		Long model = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if (model != null && model != 0) {
			this.cacheId(model);
		}
		// Stores under f7Key2Dim which dimension each prior-year F7 field belongs to: the scenario
		// field to the scenario dimension and the period field to the period dimension.
		Map<String, String> f7Key2Dim = new HashMap<>();
		f7Key2Dim.put(LAST_SCENARIO, DimTypesEnum.SCENARIO.getNumber()); // 缓存上年情景
		f7Key2Dim.put(LAST_PERIOD, DimTypesEnum.PERIOD.getNumber());
		this.getPageCache().put("f7Key2Dim", this.toByteSerialized(f7Key2Dim));
		// 情景
		Long scenario = (Long) this.getView().getFormShowParameter().getCustomParam("scenario");
		// 财年
		Long year = (Long) this.getView().getFormShowParameter().getCustomParam("year");
		// The header takes model, scenario and year from the show parameters; refreshEntry does
		// nothing unless all three are non-zero.
		this.getModel().setValue(modelkey, model);
		this.getModel().setValue(scenariokey, scenario);
		this.getModel().setValue(yearkey, year);
		
		// 模型，情景，财年不为空
		refreshEntry(model, scenario, year);
		// A bill that has not been saved yet starts with an empty special grid.
		if (this.getModel().getValue("id") == null || (Long) this.getModel().getValue("id") == 0) {
			this.getModel().deleteEntryData(SPECIAL_ENTRY);
		}
		// The same form serves two tabs chosen by the itemKey parameter: btn_param hides the copy
		// bar, any other value locks the common grid.
		if ("btn_param".equals(this.getFormCustomParam("itemKey"))) {
			// 公共设置页签隐藏复制按钮
			this.getView().setVisible(false, "advconap", "baritecopy");
		} else {
			// 特殊设置页签下结转分录不可编辑
			this.getView().setEnable(false, "entryentity");
		}
	}
	
	/**
	 * 缓存维度ID
	 * @param model
	 */
	private void cacheId(Long model) {
		// 缓存期间维度ID
		String id = QueryDimensionServiceHelper.getDimIdByNumber(DimTypesEnum.PERIOD.getNumber(), String.valueOf(model));
		// Looks up the period and scenario dimension ids for this model and stores them under
		// DIM_PREIOD_ID and DIM_SCENARIO_ID; propertyChanged calls this again when the model
		// changes.
		this.getPageCache().put(DIM_PREIOD_ID, id);
		// 缓存情景维度ID
		String scenarioId = QueryDimensionServiceHelper.getDimIdByNumber(DimTypesEnum.SCENARIO.getNumber(), String.valueOf(model));
		this.getPageCache().put(DIM_SCENARIO_ID, scenarioId);
	}
	
	/**
	 * 刷新结转分录, 按照期间进行分录行插入
	 * @param model
	 * @param scenario
	 * @param year
	 */
	private void refreshEntry(Long model, Long scenario, Long year) {
		// Any missing or zero key leaves the grid untouched.
		if (model == null || scenario == null || year == null || model == 0 || scenario == 0 || year == 0) {
			return;
		}
		QFilter modelQFilter = new QFilter("model", "=", model);
		// 情景下的期间
		DynamicObject dot = BusinessDataServiceHelper.loadSingle(scenario, "bcm_scenemembertree", "sceneperiod");
		List<Long> ids = new ArrayList<>();
		DynamicObjectCollection scenePeriod = dot.getDynamicObjectCollection("sceneperiod");
		// Each scene period row points to its period member through fbasedataid.
		scenePeriod.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
		QFilter idsQFilter = new QFilter("id", "in", ids);
		boolean exists = QueryServiceHelper.exists("bcm_periodmembertree", new QFilter[]{modelQFilter, idsQFilter});
		if (exists) {
			// 原期间到上年情景和上年期间的映射
			Map<Long, Pair<DynamicObject, DynamicObject>> periodToSetting = new HashMap<>(16);
			// 以前保存的就不用动
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryentitykey);
			// Current rows are indexed by their current-period id, so a period that already had a
			// prior-year scenario and period keeps both after the rebuild.
			for (DynamicObject carry : entryentity) {
				periodToSetting.put(carry.getLong("curperiod.id"),
						new Pair<>(carry.getDynamicObject("lastscenario"),
								carry.getDynamicObject("lastperiod")));
			}
			// 获取当前情景下的期间
			List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(model, "bcm_periodmembertree", new HashSet<>(ids));
			// 过滤掉不适用于本财年的调整期间
			String yearNumber = MemberReader.findFyMemberById(MemberReader.findModelNumberById(model), year).getNumber();
			// Adjustment periods are dropped unless their useyear text contains this year's
			// number; this is a substring test, so useyear can list several years.
			orderPeriods.removeIf(m -> (m.getBoolean("isadjust") && !m.getString("useyear").contains(yearNumber)));
			//插入分录
			insertEntry(orderPeriods, year, scenario, (Long) this.getView().getFormShowParameter()
					.getCustomParam(LAST_YEAR), periodToSetting);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请至少开启一个数据期间。", "BeginYearCarryPlugin_20", "fi-bcm-formplugin"));
		}
	}
	/**
	 * 删除结转分录中没有财年的结转设置
	 * @param carryobj 结转设置数据
	 * @return Boolean
	 */
	private boolean queryTheSubtableData(DynamicObjectCollection carryobj) {
		//判断查询出来的数据是否为空
		if (carryobj == null || carryobj.isEmpty()){
			return false;
		}
		// 收集分录财年为空的结转设置
		Set<Long> entryentity = new HashSet<>();
		for (DynamicObject dynamicObject : carryobj) {
			if ((dynamicObject.getLong("entryentity.curyear")  == 0)) {
				entryentity.add(dynamicObject.getLong("id"));
			}
		}

		// 删除这些结转设置
		if (!entryentity.isEmpty()){
			QFilter qff1 = new QFilter("id", "in", entryentity);
			QFilter[] filters1 = {qff1};
			DeleteServiceHelper.delete("bcm_carrymap",filters1);
			return false;
		}
		return true;
	}


	/**
	 * 刷新结转分录
	 * @param periods
	 * @param year
	 * @param scenario
	 * @param lastYear
	 * @param periodToSetting
	 */
	private void insertEntry(List<DynamicObject> periods, Long year, Long scenario, Long lastYear, Map<Long, Pair<DynamicObject, DynamicObject>> periodToSetting) {
		// Rebuilds the common grid with one row per period in the given order, each holding
		// current year, current period and prior year; prior-year scenario and period come from
		// periodToSetting when the period is known, otherwise from this scenario and a default
		// prior period.
		String modelNum = MemberReader.findModelNumberById(getModelId());
		DynamicObject lastYearEntity = QueryServiceHelper.queryOne("bcm_fymembertree", "id,number", new QFilter("id", "=", lastYear).toArray());
		DynamicObject scenarioEntity = BusinessDataServiceHelper.loadSingle(scenario, "bcm_scenemembertree");
		// The default prior period is asked from PeriodUtils with this year's number and the start
		// number Q_Q1 when the scenario number contains QRpt, else M_M01; if the call with true
		// yields nothing it is repeated with false, and lastP may still end up null.
		Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, MemberReader.findFyMemberById(modelNum, year).getNumber(), scenarioEntity.getString("number").contains("QRpt") ? "Q_Q1" : "M_M01", true);
		DynamicObject defaultLastPeriod = null;
		String lastP;

		if (!lastPeriod.isPresent()) {
			Optional<String> optional = PeriodUtils.getLastPeriod(modelNum, MemberReader.findFyMemberById(modelNum, year).getNumber(), scenarioEntity.getString("number").contains("QRpt") ? "Q_Q1" : "M_M01", false);
			lastP = optional.orElse(null);
		} else {
			lastP = lastPeriod.get();
		}
		// periodMap keys the scenario's own period objects by number; it supplies the fallback
		// default below.
		Set<Long> ids = new HashSet<>();
		Map<String, DynamicObject> periodMap = new HashMap<>(16);
		DynamicObjectCollection scenePeriod = scenarioEntity.getDynamicObjectCollection("sceneperiod");
		// 周期获取的时候期间需要按照顺序进行显示
		scenePeriod.forEach(p -> {
			periodMap.put(p.getDynamicObject("fbasedataid").getString("number"), p.getDynamicObject("fbasedataid"));
			ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
		});
		// 从参照的情景中获取对应的期间
		List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(getModelId(), "bcm_periodmembertree", new HashSet<>(ids));
		// 调整期间按上年财年进行过滤
		String lastYearNum = lastYearEntity.getString("number");
		// Unlike refreshEntry, this list keeps only the adjustment periods valid for the prior
		// year, since the default prior period is chosen from the prior year's view.
		orderPeriods.removeIf(m -> (m.getBoolean("isadjust") && !m.getString("useyear").contains(lastYearNum)));

		// defaultLastPeriod is the ordered period whose number equals lastP; with no match, or
		// lastP null, it falls back to the last period in order, e.g. ordered numbers ending in X
		// give X.
		for (DynamicObject orderPeriod : orderPeriods) {
			if (orderPeriod.getString("number").equals(lastP)) {
				defaultLastPeriod = orderPeriod;
			}
		}
		if (defaultLastPeriod == null && !orderPeriods.isEmpty()) {
			defaultLastPeriod = periodMap.get(orderPeriods.get(orderPeriods.size() - 1).getString("number"));
		}
		int i = 0;
		// Rows are replaced wholesale between beginInit and endInit and updateView then redraws
		// the grid; the prior year id from the show parameter is written to every row.
		this.getModel().beginInit();
		this.getModel().deleteEntryData(entryentitykey);
		// Exactly periods.size() rows are created, so an empty period list leaves the grid empty.
		this.getModel().batchCreateNewEntryRow(entryentitykey, periods.size());
		for (DynamicObject period : periods) {
			long curPeriod = period.getLong("id");
			getModel().setValue(CUR_YEAR, year, i);
			getModel().setValue(CUR_PERIOD, period, i);
			getModel().setValue(LAST_YEAR, lastYearEntity.get("id"), i);
			// 设置上年情景
			// 如果是以前已经设置过的当前原期间, 那么上年情景和上年期间在之前已经被设置了
			if (periodToSetting.get(curPeriod) != null) {
				// p1 is the saved prior-year scenario and p2 the saved prior-year period for this
				// current period.
				getModel().setValue(LAST_SCENARIO, periodToSetting.get(curPeriod).p1, i);
				getModel().setValue(LAST_PERIOD, periodToSetting.get(curPeriod).p2, i);
			} else { // 如果是新增的期间,那么上年情景是本年情景, 上年期间取默认的上年期间
				// A newly listed period defaults to this year's scenario; its prior period stays
				// empty when no default could be found.
				this.getModel().setValue(LAST_SCENARIO, scenarioEntity.getLong("id"), i);
				if (defaultLastPeriod != null) {
					getModel().setValue(LAST_PERIOD, defaultLastPeriod.getLong("id"), i);
				}
			}
			i++;
		}
		this.getModel().endInit();
		getView().updateView(entryentitykey);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// While the ignoreChange flag is in the thread cache every change is ignored, which is how
		// copySpecialSetting keeps its bulk edits from rebuilding the grid.
		if (ThreadCache.get("ignoreChange") != null) {
			return;
		}
		// Model, scenario and year ids default to 0 when unset, which refreshEntry treats as
		// nothing to do.
		Long model = this.defaultIfNull(this.getModel().getValue("model"), 0L, v -> ((DynamicObject) v).getLong("id"));
		// 上年情景改变, 重置上年期间; 上年期间不受到这个操作的影响
		if (e.getProperty().getName().equals(LAST_SCENARIO) || e.getProperty().getName().equals(LAST_PERIOD)) {
			// A new prior-year scenario invalidates the period picked for it, so the period on the
			// changed row is cleared; a change to the period itself needs no refresh.
			if (e.getProperty().getName().equals(LAST_SCENARIO)) { // 只有情景改变的时候才重置期间
				this.getModel().setValue(LAST_PERIOD, null, e.getChangeSet()[0].getRowIndex());
			}
			return;
		}
		// Clearing the display text of the dimension cell also clears both stored scopes on the
		// current special row; a non-empty value is left as set by closedCallBack or the copy.
		if (DIMENSION.equals(e.getProperty().getName())) { // 维度范围字段变化
			int rowIndex = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
			// 维度范围被清空时, 同步清空科目范围和维度范围
			if (StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
				this.getModel().setValue(ACCOUNT_SCOPE, null, rowIndex);
				this.getModel().setValue(DIMENSION_SCOPE, null, rowIndex);
			}
			return;
		}
		// 来源情景变动之后, 来源期间要进行一个清空操作
		if ("sourcescenario".equals(e.getProperty().getName()) && !ObjectUtils.equals(
				e.getChangeSet()[0].getNewValue(), e.getChangeSet()[0].getOldValue())) {
			// Only a real change of source scenario clears the source period, because the valid
			// source periods depend on that scenario; the branch then reaches the return below.
			int rowIndex = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
			// 设置来源期间为空
			this.getModel().setValue(SOURCE_YEAR, null, rowIndex);
		}
		// 特殊分录上面的这些字段不重置视图
		if (Arrays.asList(ACCOUNT_SCOPE, SOURCE_YEAR, BEFORE_YEAR, SOURCE_SCENARIO, DIMENSION_SCOPE).contains(e.getProperty().getName())) {
			// Special-row fields never rebuild the common grid; any other field, such as model,
			// scenario or year, falls through to the refresh.
			return;
		}
		Long scenario = this.defaultIfNull(this.getModel().getValue("scenario"), 0L, v -> ((DynamicObject) v).getLong("id"));
		Long year = this.defaultIfNull(this.getModel().getValue("year"), 0L, v -> ((DynamicObject) v).getLong("id"));
		// A model change also refreshes the cached dimension ids before the rebuild.
		if (e.getProperty().getName().equals("model")) {
			this.cacheId(model);
		}
		// The view is put in ADDNEW status and its show parameter re-cached around the rebuild.
		this.getView().getFormShowParameter().setStatus(OperationStatus.ADDNEW);
		this.refreshEntry(model, scenario, year);
		this.getView().cacheFormShowParameter();
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// Save is cancelled when checkSetting finds a missing value.
		if ("baritesave".equals(itemKey) && !this.checkSetting()) {
			evt.setCancel(true);
		}
	}
	
	/**
	 * 校验设置
	 * @return
	 */
	private boolean checkSetting() {
		// Checks the common grid, then the special grid, each stopping at its first bad row and
		// naming it by 1-based number; e.g. a third common row with no prior period gives the
		// message for row 3. The special loop runs even when the common loop already failed.
		boolean res = true;
		// 查询出来当前的分录的所有内容
		DynamicObjectCollection entries = this.getModel().getEntryEntity(entryentitykey);
		int index = 0;
		for (DynamicObject entry : entries) {
			// 情景是否为空
			if (entry.get(LAST_SCENARIO) == null) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行情景不能为空。", "BeginYearCarryPlugin_13", "fi-bcm-formplugin"), index + 1));
				res = false;
				break;
			} else if (entry.get(LAST_PERIOD) == null) { // 上年期间是否为空
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行上年期间不能为空。", "BeginYearCarryPlugin_14", "fi-bcm-formplugin"), index + 1));
				res = false;
				break;
			}
			index++;
		}
		// 校验特殊分录数据
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SPECIAL_ENTRY);
		int row = 0;
		for (DynamicObject entry : entryEntity) {
			// A special row needs display text in dimension, at least one start period and a
			// source period.
			if (StringUtils.isEmpty(entry.getString("dimension"))) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行维度范围不能为空。", "BeginYearCarryPlugin_15", "fi-bcm-formplugin"), row + 1));
				res = false;
				break;
			} else if (CollectionUtils.isEmpty(entry.getDynamicObjectCollection(BEFORE_YEAR))) {
				// 检查年初期间是否为空
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行年初期间不能为空。", "BeginYearCarryPlugin_16", "fi-bcm-formplugin"), row + 1));
				res = false;
				break;
			} else if (Objects.isNull(this.getModel().getValue(SOURCE_YEAR, row))) {
				// 检查来源期间是否为空
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行来源期间设置不能为空。", "BeginYearCarryPlugin_17", "fi-bcm-formplugin"), row + 1));
				res = false;
				break;
			}
			row++;
		}
		return res;
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// The copy button opens the copy dialog; its result returns through closedCallBack under
		// the baritecopy id.
		if ("baritecopy".equals(key)) { // 复制按钮的响应
			this.openCopyForm();
		}
	}
	
	/**
	 * 打开复制界面, 传入模型、情景和财年
	 */
	private void openCopyForm() {
		// Header scenario and year must be set, since their ids and the year name are read
		// directly; the dialog gets model, scenario and year ids as parameters.
		DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
		
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_carrysettingcopy");
		String title = String.format(ResManager.loadKDString("从其他财年复制到%1$s",
				"BeginYearCarryPlugin_21", "fi-bcm-formplugin"), dyYear.getString("name"));
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("model", this.getModelId());
		paramMap.put("scenario", scenario.getLong("id"));
		paramMap.put("year", dyYear.getLong("id"));
		FormShowUtil.openDynamicPage(this.getView(), title, "bcm_carrysettingcopy", paramMap, new CloseCallBack(this, "baritecopy"));
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// After a save an operation log entry is written, its text naming the common or special
		// tab according to itemKey.
		if (e.getSource() instanceof Save) {
			OPDescMultiLangEnumBridge des;
			if ("btn_param".equals(getFormCustomParam("itemKey"))) {
				des = new OPDescMultiLangEnumBridge(
						"年初结转-公共设置保存成功。", "BeginYearCarryListPlugin_19", "fi-bcm-formplugin", null);
			} else {
				des = new OPDescMultiLangEnumBridge(
						"年初结转-特殊设置保存成功。", "BeginYearCarryListPlugin_20", "fi-bcm-formplugin", null);
			}
			this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(
					OpItemEnum.SAVE.getMultiLangEnumBridge(), "Save"), des);
		} else if (e.getSource() instanceof NewEntry) {
			// 特殊结转设置下面的分录的新增
			int index = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
			if (this.getModel().getValue(LAST_PERIOD) != null) {
				// 计算可用期间
				List<String> validatePeriods =
						this.getValidatePeriods(((DynamicObject) this.getModel().getValue("year")).getString("number"),
								(DynamicObject) this.getModel().getValue(SOURCE_SCENARIO));
				if (!validatePeriods.isEmpty()) {
					// 默认年初期间为全部可用期间
					Long[] ids = new Long[validatePeriods.size()];
					for (int i = 0; i < validatePeriods.size(); i++) {
						ids[i] = LongUtil.toLong(validatePeriods.get(i));
					}
					this.getModel().setValue(BEFORE_YEAR, ids);
				}
				// 来源期间设置成为上年期间
				if (validatePeriods.contains(((DynamicObject) this.getModel().getValue(LAST_PERIOD)).getString("id"))) {
					this.getModel().setValue(SOURCE_YEAR, ((DynamicObject) this.getModel().getValue(LAST_PERIOD)).getLong("id"), index);
				}
			}
		}
	}
	
	/**
	 * 获取可用的期间，并缓存到界面上
	 * @param yearNum
	 * @param scenario
	 * @return
	 */
	private List<String> getValidatePeriods(String yearNum, DynamicObject scenario) {
		// Returns the period ids, as strings, usable for a year number and scenario, falling back
		// to the header scenario when none is given; the list is cached under "periods_" + year
		// number + scenario id, e.g. year Y1 and scenario 100 give periods_Y1100, and later calls
		// reuse it.
		Long scenarioId = scenario != null ? scenario.getLong("id") : ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
		String periods = this.getPageCache().get("periods_" + yearNum + scenarioId);
		List<String> ids = new ArrayList<>();
		if (StringUtils.isEmpty(periods)) {
			DynamicObject dot = BusinessDataServiceHelper.loadSingle(scenarioId, "bcm_scenemembertree", "sceneperiod");
			DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
			for (DynamicObject p : sceneperiod) {
				ids.add(p.getDynamicObject("fbasedataid").getString("id"));
			}
			// 根据层级的排序进行
			DynamicObjectCollection members = QueryServiceHelper.query("bcm_periodmembertree", "id,isleaf,isadjust,useyear,dseq", new QFilter("model.id", "=", getModelId())
							.and("id", "in", ConvertUtil.convertListToLong(ids)).toArray(),
					"level,dseq");
			// Members come from the model's period tree limited to the scenario's ids, and their
			// dseq is used as the sort key.
			Map<String, Integer> id2DseqMap =
					members.stream().collect(Collectors.toMap(m -> m.getString("id"), m -> m.getInt("dseq")));
			// 过滤掉不适用于该财年的调整期间
			for (DynamicObject member : members) {
				// Adjustment periods whose useyear does not contain the year number are removed,
				// then the remaining ids are sorted by dseq.
				if (member.getBoolean("isadjust") && !member.getString("useyear").contains(yearNum)) {
					ids.remove(member.getString("id"));
				}
			}
			// 按照级次的顺序进行一个排序显示
			ids.sort(Comparator.comparing(id2DseqMap::get));
			getPageCache().put("periods_" + yearNum + scenarioId, this.toByteSerialized(ids));
		} else { // 已经储存的内容, 那么就直接进行转换
			// A cached entry is deserialized and returned as stored.
			ids = (List<String>) this.deSerializedBytes(periods);
		}
		return ids;
	}

	/**
	 * Returns defaultValue for null, otherwise applies f; used to turn an optional base data value
	 * into its id.
	 */
	private <R> R defaultIfNull(Object v, R defaultValue, Function<Object, R> f) {
		Predicate<Object> p = t -> t == null;
		if (p.test(v)) {
			return defaultValue;
		}
		return f.apply(v);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key = e.getProperty().getName();
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		// Prior-year periods are filtered only once the row has a prior-year scenario; without one
		// the lookup opens with no filter from this plugin.
		if (key.equals(LAST_PERIOD)) { // 设置上年期间
			// 上年情景不为空时按情景过滤期间
			if (this.getModel().getValue(LAST_SCENARIO, e.getRow()) != null) {
				this.setF7Qfilter(e);
			}
		} else if (key.equals(LAST_SCENARIO)) { // 设置上年情景
			// getPerm returns the scenario ids the user may not use; an empty set, as for model
			// managers, leaves the lookup unfiltered.
			Set<Long> perm = getPerm();
			// 没有无权使用的情景时, 不设置过滤条件
			if (!perm.isEmpty()) {
				// F7设置权限的过滤
				ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
				ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
				// 过滤掉用户无权使用的情景
				listFilterParameter.setFilter(new QFilter("id", "not in", perm));
			}
		} else if (key.equals(BEFORE_YEAR) || key.equals(SOURCE_YEAR)) { // 设置年初期间以及来源期间
			// 财年的编码获取
			String yearNum = key.equals(BEFORE_YEAR) ? ((DynamicObject) getModel().getValue("year")).getString("number") : ((DynamicObject) getModel().getValue(LAST_YEAR)).getString("number");
			// 情景对象
			DynamicObject scenario = key.equals(BEFORE_YEAR) ? (DynamicObject) this.getModel().getValue("scenario") :
					(DynamicObject) this.getModel().getValue(SOURCE_SCENARIO);
			// 封装过滤, id的范围要求
			List<Long> havePeriods = this.getValidatePeriods(yearNum, scenario).stream().map(LongUtil::toLong).collect(Collectors.toList());
			// Start periods use the header year and scenario, source periods the prior year read
			// without a row index and the source scenario; both lists come from getValidatePeriods
			// and limit the lookup to those ids within the model, or cancel it with a tip when the
			// list is empty.
			if (!havePeriods.isEmpty()) {
				qFilter.and("id", "in", havePeriods);
				ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
				ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
				listFilterParameter.setFilter(qFilter);
			} else { // 没有可用期间时阻止选择
				this.getView().showTipNotification(ResManager.loadKDString("请选择具体期间。",
						"BeginYearCarryPlugin_10", "fi-bcm-formplugin"));
				e.setCancel(true);
			}
		} else if (key.equals(SOURCE_SCENARIO)) {
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
			// Source scenarios are limited to this model and exclude the member numbered Scenario.
			listFilterParameter.setFilter(qFilter.and(new QFilter("number", "!=", "Scenario")));
		}
	}
	
	/**
	 * 设置上年期间的过滤
	 * @param e F7选择事件参数
	 */
	private void setF7Qfilter(BeforeF7SelectEvent e) {
		// Filters the prior-year period lookup to the periods of the row's prior-year scenario
		// within the model, minus adjustment periods whose useyear does not contain the row's
		// prior year number, ordered by dseq.
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("model", "=", getModelId()));
		Long scenarioid = (Long) ((DynamicObject) this.getModel().getValue(LAST_SCENARIO, e.getRow())).getLong("id");
		DynamicObject dot = BusinessDataServiceHelper.loadSingle(scenarioid, "bcm_scenemembertree", "sceneperiod");
		List<Long> ids = new ArrayList<>();
		DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
		sceneperiod.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
		// 过滤掉不适用于上年财年的调整期间
		DynamicObjectCollection members = QueryServiceHelper.query("bcm_periodmembertree", "id,isleaf,isadjust,useyear,dseq", new QFilter("model.id", "=", getModelId()).toArray(),
				"level,dseq");
		for (DynamicObject member : members) {
			if (member.getBoolean("isadjust") && !member.getString("useyear")
					.contains(((DynamicObject) this.getModel().getValue(LAST_YEAR, e.getRow())).getString("number"))) {
				// Boxing to Long makes this remove by value, not by list index.
				ids.remove(Long.valueOf(member.getLong("id")));
			}
		}
		qFilters.add(new QFilter("id", "in", ids));
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		listFilterParameter.setQFilters(qFilters);
		listFilterParameter.setOrderBy("dseq");
	}
	
	private Set<Long> getPerm() {
		// Model managers get an empty set; others get every scenario id the permission map lists
		// under the NO data type index.
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		Set<Long> set = new HashSet<>();
		if (modelManager) {
			return set;
		}
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_scenemembertree", String.valueOf(getModelId()), String.valueOf(getUserId()));
		Collection<Map.Entry<String, Long>> entries = map.entries();
		for (Map.Entry<String, Long> entrie : entries) {
			// 返回所有不可使用情景id
			if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
				set.add(entrie.getValue());
			}
		}
		return set;
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Close is let through without checks; only Save is checked below.
		if (args.getSource() instanceof Close) {  // 关闭不需要控制权限
			return;
		}
		if (args.getSource() instanceof Save) {
			// A result of 0 from checkPermission for bcm_carrylist means the user lacks this item;
			// such a user may still save with root permission on the model, returning before the
			// seq handling below, otherwise a KDBizException aborts the save.
			int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(), "bcm_carrylist", "/=NAF=U/PB06");
			if (is == 0) {
				if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
					return;
				}
				throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "BeginYearCarryPlugin_19", "fi-bcm-formplugin"));
			} else {
				// 特殊结转设置界面中的情景和期间的设置
				int index = 0;
				// On the special tab of a saved bill the common grid is refilled from the stored
				// bill before saving, so the saved prior-year scenario and period per row are kept
				// regardless of what the locked grid shows.
				if ("btn_specialsetting".equals(this.getFormCustomParam("itemKey"))
						&& LongUtil.toLong(this.getModel().getValue("id")) != 0) {
					DynamicObject dyn = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "bcm_carrymap");
					// 按seq取已保存的结转分录
					DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
					// Stored rows are keyed by seq, a duplicate seq keeping the later row; seq
					// values starting at 1 are shifted down, e.g. seq 1..12 go to rows 0..11,
					// while seq starting at 0 maps directly.
					Map<Integer, DynamicObject> seq = entryentity.stream()
							.collect(Collectors.toMap(e -> e.getInt("seq"), e -> e, (existValue, newValue) -> newValue));
					boolean isStartWithZero = seq.containsKey(0); // 标识当前seq是不是从0开始的
					// 情景和期间进行设置
					for (Map.Entry<Integer, DynamicObject> entry : seq.entrySet()) {
						this.getModel().setValue(LAST_SCENARIO, entry.getValue().get(LAST_SCENARIO),
								isStartWithZero ? entry.getKey() : entry.getKey() - 1);
						this.getModel().setValue(LAST_PERIOD, entry.getValue().get(LAST_PERIOD),
								isStartWithZero ? entry.getKey() : entry.getKey() - 1);
					}
				} else {
					// On the common tab the rows are numbered from 0 in grid order.
					DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryentitykey);
					for (DynamicObject object : entryentity) {
						object.set("seq", index);
						index++;
					}
				}
				
				// 重置特殊设置分录的seq
				DynamicObjectCollection specialentry = this.getModel().getEntryEntity(SPECIAL_ENTRY);
				// In both branches the special rows are then renumbered from 0 in grid order.
				index = 0;
				for (DynamicObject object : specialentry) {
					object.set("seq", index);
					index++;
				}
			}
		}
	}
}
