/*
 * Backs the edit form of an RPA scheme record (entity bcm_isrpascheme) that ties an integration
 * scheme to organisations, report templates, an RPA process, robots and file-naming and INI rules.
 * Binding rebuilds the organisation display text from the stored entries. It then fills the
 * process and robot combos from remote "rpac" service calls. Organisations come from a modal
 * multi-member dialog, templates from a multi-select F7, and naming and INI rules from further
 * modal dialogs. Each dialog reports back through closedCallBack under the key that opened it. The
 * page cache is the shared state: process and robot lookup maps, the JSON organisation list,
 * serialized file/sheet rule models and code-rule flags. That state forces an order: loadComboItem
 * before getRpaRobotItem, and checkNotEmpty before the save's failure handling reads the
 * auto-number flag.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.TipsLink;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.vo.RpaFileModel;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * @description: 数据集成RPA方案
 **/
public class IsRpaSchemePlugin extends AbstractBaseFormPlugin implements DynamicPage {
	/**
	 * Map key for the range value of an organisation entry, kept beside id, number, name and seq
	 * in the cached organisation list.
	 */
	public static final String SCOPE = "scope";
	public static final String REPORTENTRY = "reportentry";
	public static final String ENTITY = "entity";
	protected static final String NUMBER = "number";
	protected static final String MODEL = "model";
	protected static final String SCHEME = "scheme";
	/**
	 * One string used three ways: the sign of the dynamic text element built in getEntityF7, the
	 * page-cache key for the JSON list of chosen organisations, and the close-callback action id
	 * of the organisation dialog.
	 */
	protected static final String ENTITYACTION = "entity0";
	protected static final String IS_AUTO_CREATE_NUMBER = "isAutoCreateNumber";
	protected static final String IS_USE_CODE_RULE = "isUseCodeRule";
	private static final String IS_ADD_VIEW = "isAddView";
	private static final String IS_MODIFIABLE = "isModifiable";
	private static final String SHOW_NUMBER = "showNumber";
	private static final String MULTITEMPLATE = "multitemplate";
	private static final String FILE_TYPE = "filetype";
	private static final String RPAPROCESS = "rpaprocess";
	private static final String RUNROBOT = "runrobot";
	private static final String FILEADDRESS = "";
	private static final String UNATTENDEDTYPE = "unattendedtype";
	/**
	 * Value of unattendedtype for which robots are picked explicitly; only then is the robot field
	 * shown and its ids and names written on save.
	 */
	private static final String APPOINT = "1";
	private static final String DISTRIBUTION = "2";
	/**
	 * Keys of the three clickable labels wired in registerListener; each opens a modal dialog
	 * whose close callback comes back to closedCallBack.
	 */
	private static final String FILE_NAME_CLICK = "filenameclick";
	private static final String SHEET_NAME_CLICK = "reportnameclick";
	private static final String INI_CLICK = "iniclick";
	private static final String JOIN_STR = "&";

	private static final String CON_CREATE_INI_FILE = "createinifile";
	private static final String CON_MERGE_INI_FILE = "mergeinifile";
	private static final String CON_FILE_ADDRESS = "fileaddress";
	private static final String CON_INI_ENTITY_CODERULE = "inientitycoderule";//UI中列编码规则

	/**
	 * Page-cache keys holding the byte-serialized RpaFileModel for file names and sheet names
	 * respectively; getFileRulCacheByType picks one from a type.
	 */
	private static final String CACHE_KEY_FILENAME_MODEL = "CACHE_KEY_FILENAME_MODEL";
	private static final String CACHE_KEY_SHEETNAME_MODEL = "CACHE_KEY_SHEETNAME_MODEL";
	/**
	 * Rule types "1" (file name) and "2" (sheet name), used as the RpaFileModel type, the rule
	 * query filter and the close-callback action ids of the naming-rule dialog.
	 */
	private static final String TYPE_FILE = "1";
	private static final String TYPE_SHEET = "2";

	public static final String STATUS = "status";
	public static final String ENTITYSCOPE = "entityscope";
	public static final String ENTRYENTITY = "entryentity";

	public static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	public static final String VALUE = "value";

	private static final String defalutDataType = "ERpt#ATTotal";

	/**
	 * Registering the toolbar lets itemClick receive the save and close buttons.
	 */
	@Override
	public void initialize() {
		super.initialize();
		addItemClickListeners("toolbarap");

	}

	/**
	 * Supplies controls for elements of the dynamic page stored in the view, such as the
	 * organisation text field built by getEntityF7. For a text element it builds a TextEdit bound
	 * to this model and view with this plugin as click listener, so clicking it reaches click().
	 * Other elements provide their own control, and keys not on the page are left to the base
	 * class.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		if (getPage(getView()) != null) {
			Element c = getPage(getView()).findElementBySign(ctrlKey);
			if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
				TextEdit edit = new TextEdit();
				edit.setKey(ctrlKey);
				edit.setModel(getModel());
				edit.setView(getView());
				edit.addClickListener(this);
				e.setControl(edit);
			} else if (c != null) {
				e.setControl(c.getControl(getView()));
			}
		}
	}

	/**
	 * Hooks F7 filtering for scenario, scheme, template and organisation, and the label clicks;
	 * scheme is registered at two places here.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit scene = (BasedataEdit) this.getControl("scenario");
		BasedataEdit multitemplate = (BasedataEdit) this.getControl("multitemplate");
		BasedataEdit scheme = (BasedataEdit) this.getControl("scheme");//数据集成方案
		scene.addBeforeF7SelectListener(this);
		scheme.addBeforeF7SelectListener(this);
		multitemplate.addBeforeF7SelectListener(this);

		//报表多选调用
		multitemplate.addAfterF7SelectListener(afterF7SelectEvent -> {
			// A null selection leaves the report entries untouched.
			ListSelectedRowCollection returnData = afterF7SelectEvent.getListSelectedRowCollection();
			if (returnData == null) {
				return;
			}
			IDataModel model = this.getModel();
			// Existing rows are deleted first so the entries end up exactly equal to the latest
			// selection, including items the user deselected.
			model.deleteEntryData(REPORTENTRY);
			for (ListSelectedRow row : returnData) {
				int newEntryRow = model.createNewEntryRow(REPORTENTRY);
				//多选基础资料的 值
				model.setValue("basedatafield", row.getPrimaryKeyValue(), newEntryRow);
			}
		});

		scheme.addBeforeF7SelectListener(this);

		BasedataEdit entity = (BasedataEdit) this.getControl(ENTITY);
		entity.addBeforeF7SelectListener(this);

		//RPA逻辑新增绑定
		addClickListeners(FILE_NAME_CLICK, SHEET_NAME_CLICK, INI_CLICK);
	}

	/**
	 * Dispatches clicks on the dynamic organisation field and the three rule labels to the dialog
	 * openers.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case ENTITYACTION:
				openMultiF7(ENTITYACTION, ENTITY);
				break;
			case FILE_NAME_CLICK:
				openRpaFileRule(TYPE_FILE);
				break;
			case SHEET_NAME_CLICK:
				openRpaFileRule(TYPE_SHEET);
				break;
			case INI_CLICK:
				openNameRule();
				break;
			default:
				break;
		}
	}

	/**
	 * Every lookup first requires a model on the form and is limited to that model's id; the field
	 * key then adds its own filters before the whole list replaces the dialog's filter. For the
	 * organisation field the standard F7 is cancelled and the multi-member dialog opens instead.
	 * Example: for "scenario" the dialog lists only members of the current model whose number is
	 * not "Scenario".
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();

		DynamicObject model = (DynamicObject) getModel().getValue("model");
		if (model == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择体系", "IsRpaSchemePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));

			beforeF7SelectEvent.setCancel(true);
			return;
		}
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilterList = new ArrayList<>();
		long modelId = this.getModelId();
		qFilterList.add(new QFilter("model.id", "=", modelId));
		switch (key) {
			case "currency":
				// Members numbered "PC" or "Currency" are never offered as a currency.
				qFilterList.add(new QFilter(NUMBER, "not in", new Object[]{"PC", "Currency"}));
				break;
			case "scenario":
				qFilterList.add(new QFilter(NUMBER, "!=", "Scenario"));
				break;
			case MULTITEMPLATE:
				// Templates of type MSN are hidden, and for users who are not model managers so
				// are templates they have no permission on.
				qFilterList.add(new QFilter("templatetype", "!=", TemplateTypeEnum.MSN.getType() + ""));
				List<Long> noPermIds = getNoPermIds();
				if (!CollectionUtils.isEmpty(noPermIds)) {
					qFilterList.add(new QFilter("id", "not in", noPermIds));
				}
				ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// Pre-checks rows already in the report entries so the dialog opens with the
				// current choices ticked; clearing first stops selections of earlier openings from
				// piling up.
				DynamicObjectCollection reportentry = this.getModel().getEntryEntity(REPORTENTRY);
				if (reportentry != null) {
					ListSelectedRowCollection listSelectedRowCollection = parameter.getListSelectedRowCollection();
					listSelectedRowCollection.clear();
					for (int i = 0; i < reportentry.size(); i++) {
						DynamicObject dynamicObject = reportentry.get(i);
						if (dynamicObject != null) {
							ListSelectedRow listSelectedRow = new ListSelectedRow(dynamicObject.getLong("basedatafield.id"), false);
							listSelectedRowCollection.add(listSelectedRow);
						}
					}
				}
				break;
			case SCHEME:
				// Only schemes whose source product is numbered JQ or JQONLINE, with status "1",
				// and not in the current user's no-permission list are offered. If the product
				// query returns null the method returns before any list filter is applied.
				DynamicObjectCollection source = QueryServiceHelper.query("bcm_isproduct", "id",
						new QFilter[]{
								new QFilter("number", "in", new String[]{"JQ", "JQONLINE"})
						});
				if (source == null) {
					log.error("bcm_isproduct is null");
					return;
				}
				beforeF7SelectEvent.getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
				beforeF7SelectEvent.getFormShowParameter().setCustomParam("showall", "true");
				Set<Long> ids = source.stream().map(dyo -> dyo.getLong("id")).collect(Collectors.toSet());
				qFilterList.add(new QFilter("issrc", "in", ids));
				qFilterList.add(new QFilter(STATUS, "=", "1"));
				//过滤掉当前用户无权限的方案
				qFilterList.add(new QFilter("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelId)));
				break;
			case ENTITY:
				// The standard F7 is cancelled because organisations are picked in the custom
				// multi-member dialog instead.
				openMultiF7(ENTITYACTION, ENTITY);
				beforeF7SelectEvent.setCancel(true);
				break;
			default:
				break;
		}

		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));

	}

	/**
	 * On a new record a number is drawn from the code rule, and the model, file address,
	 * organisation, template and robot controls start hidden.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initCodeRuleData();
		getView().setVisible(false, CON_FILE_ADDRESS, MODEL);
		getView().setEnable(true, CON_FILE_ADDRESS);
		getView().setVisible(false, ENTITYACTION);
		getView().setVisible(false, MULTITEMPLATE);
		getView().setVisible(false, RUNROBOT);

	}

	/**
	 * Fills the number from the code rule of bcm_isrpascheme and records in the page cache whether
	 * a rule is in use, the proposed number and the rule's view and modify flags. checkNotEmpty
	 * later compares the saved number to the cached SHOW_NUMBER to decide whether the number came
	 * from the rule. Without a rule only IS_USE_CODE_RULE=false is cached and the user types the
	 * number.
	 */
	private void initCodeRuleData() {
		//获取编码规则
		CodeRuleInfo codeRuleInfo = CodeRuleUtil.getCodeRuleInfo("bcm_isrpascheme");
		//判断编码规则是否存在
		if (null == codeRuleInfo) {
			//不存在编码规则，直接使用用户输入编码
			getPageCache().put(IS_USE_CODE_RULE, String.valueOf(false));
			return;
		}

		Boolean isAddView = codeRuleInfo.getIsAddView();
		Boolean isModifiable = codeRuleInfo.getIsModifiable();
		String showNumber = CodeRuleUtil.readCodeRuleNumber("bcm_isrpascheme", null);
		String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// Only when the form was opened with a model id, it keeps drawing numbers while one with
		// the same number already exists in that model. The loop ends at the first unused number.
		if (StringUtils.isNotEmpty(modelId))
			while (adjustNumberIsExist(LongUtil.toLong(modelId), showNumber)) {
				showNumber = CodeRuleUtil.getCodeRuleNumber("bcm_isrpascheme", null);
			}
		IDataModel model = this.getModel();
		model.setValue(NUMBER, showNumber);

		getPageCache().put(IS_USE_CODE_RULE, String.valueOf(true));
		getPageCache().put(SHOW_NUMBER, showNumber);
		getPageCache().put(IS_ADD_VIEW, String.valueOf(isAddView));
		getPageCache().put(IS_MODIFIABLE, String.valueOf(isModifiable));

	}

	/**
	 * Builds or extends the dynamic page with an "entityflex" area holding a required text element
	 * signed entity0, bound to bcm_entitymembertree. It stores the page on the view so
	 * onGetControl can resolve its control. A new Page is created when the view has none yet.
	 */
	private void getEntityF7() {
		Page page = getPage(getView());
		page = page == null ? new Page() : page;
		Area area = new Area("entityflex");
		area.setShowLabel(true);
		TextEditElement f7 = new TextEditElement(ResManager.loadKDString("组织", "IsRpaSchemePlugin_31", FI_BCM_FORMPLUGIN, new Object[0]), "entity0", "bcm_entitymembertree");
		area.addElement(f7);
		f7.setWidth(new LocaleString("500px"));
		f7.setFieldTextAlign("left");
		f7.setLabelDirection("v");
		f7.setMustInput(true);

		page.addArea(area);
		page.updatePage(getView());
		setPage(getView(), page);
	}

	/**
	 * Unless the form was opened with addNew equal to "add_new", it treats the data as a stored
	 * record. It locks the main sections when status is "1" and rebuilds the organisation display
	 * and cache from the saved entries. It then refreshes the INI label and robot visibility.
	 * After that the process and robot combos are loaded, and the stored proccode and agentid are
	 * copied into the combo fields. The dirty flag is cleared last so these programmatic values do
	 * not count as user edits.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		getEntityF7();

		String addNew = (String) getView().getFormShowParameter().getCustomParam("addNew");
		if (StringUtils.isEmpty(addNew) || !"add_new".equals(addNew)) {
			String status = getModel().getValue(STATUS) != null ? getModel().getValue(STATUS).toString() : "";
			if ("1".equals(status)) {
				getView().setEnable(false, "basicinfor");
				getView().setEnable(false, "executeparam");
				getView().setEnable(false, "rpainfo");
			}

			Long id = (Long) getModel().getValue("id");
			DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(id, "bcm_isrpascheme");

			if (rpaScheme == null) {
				getView().showTipNotification(ResManager.loadKDString("所选方案内容为空。", "IsRpaSchemePlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
			} else {
				// 显示方案数据：
				StringBuilder sb = new StringBuilder();
				// Each saved organisation row becomes a map of id, scope, number and name, the
				// same shape closedCallBack caches. Only rows with both an id and a scope add
				// display text.
				DynamicObjectCollection entirys = (DynamicObjectCollection) rpaScheme.get(ENTRYENTITY);
				List<Map<String, String>> list = new ArrayList<>(10);
				for (DynamicObject entity : entirys) {
					Map<String, String> map = new HashMap<>();
					String entityStr = entity.getString("entity.id");
					String nameStr = entity.getString("entity.name");
					String scopeStr = entity.getString(ENTITYSCOPE);
					String numberStr = entity.getString("entity.number");
					map.put("id", entityStr);
					map.put(SCOPE, scopeStr);
					map.put(NUMBER, numberStr);
					map.put("name", nameStr);
					list.add(map);
					if (StringUtils.isNotEmpty(entityStr) && StringUtils.isNotEmpty(scopeStr)) {
						int scope = Integer.parseInt(scopeStr);
						buildPageViewShowName(sb, nameStr, scope);
					}
				}
				// The display text ends with a comma, which is cut off; the JSON list is cached
				// only when there is some text. Example: two organisations "A" with the plain
				// range and "B" with another range give "A,B的<range name>".
				if (StringUtils.isEmpty(sb.toString())) {
					this.setValue(ENTITYACTION, sb.toString());
				} else {
					setValue(ENTITYACTION, sb.substring(0, sb.length() - 1));
					this.getPageCache().put(ENTITYACTION, SerializationUtils.toJsonString(list));
				}

				if (this.getModel().getValue(SCHEME) != null) {
					Long schemeid = ((DynamicObject) this.getModel().getValue(SCHEME)).getLong("id");
					setIniLabel(schemeid);
				} else {
					getView().showTipNotification(ResManager.loadKDString("所选机器人方案中的集成方案不存在，或者已被删除。", "ISRpaSchemeListPlugin_29", FI_BCM_FORMPLUGIN, new Object[0]));
				}

				// The robot field is visible only when the stored unattended type is "1".
				getView().setVisible("1".equals(rpaScheme.getString(IsRpaSchemePlugin.UNATTENDEDTYPE)), IsRpaSchemePlugin.RUNROBOT);

			}
		}

		// Order matters: getRpaRobotItem reads the processCatch map that loadComboItem writes.
		loadComboItem();
		getRpaRobotItem();

		String agentid = getModel().getValue("agentid") != null ? getModel().getValue("agentId").toString() : "";
		String proccode = getModel().getValue("proccode") != null ? getModel().getValue("proccode").toString() : "";

		setValue(IsRpaSchemePlugin.RPAPROCESS, proccode);
		setValue(IsRpaSchemePlugin.RUNROBOT, agentid);

		String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		Long modelid = null;
		if (StringUtils.isNotEmpty(modelId)) {
			modelid = LongUtil.toLong(modelId);
			setValue(MODEL, modelid);
		}
		// Values set above are treated as loaded, not edited, so closeRpascheme does not ask for
		// confirmation right after opening.
		this.getModel().setDataChanged(false);
		getModel().updateCache();
		//默认组织不可见
		getView().setVisible(false, ENTITYACTION);
		//默认模板不可见
		getView().setVisible(false, MULTITEMPLATE);
		setFileNameClickLabel(TYPE_FILE, TYPE_SHEET);
		setControlVisible();
	}

	/**
	 * Asks the remote RPA service for the current user's process list. Each entry becomes a combo
	 * item with value procCode and caption "procCode procName". processCatch maps procCode to
	 * "procCode procName id", so splitting on spaces puts the id at index 2. Example: code P1,
	 * name Import, id 7 gives caption "P1 Import" and cache value "P1 Import 7". A name containing
	 * a space yields more than three parts. Then getRpaRobotItem, which needs exactly three, skips
	 * the robot lookup, while actionSave, which needs at least three, still stores code and name.
	 */
	private void loadComboItem() {
		ComboEdit processComboEdit = (ComboEdit) getControl(IsRpaSchemePlugin.RPAPROCESS);
		Map<String, String> processCatch = new HashMap<>(16);
		try {
			List<Map<String, Object>> processList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService",
					"getProcessList", new Object[]{RequestContext.get().getUserId(), null});
			if (CollectionUtils.isNotEmpty(processList)) {
				List<ComboItem> processComboItems = new ArrayList<>(processList.size());
				for (Map<String, Object> processMap : processList) {
					ComboItem processComboItem = new ComboItem();
					String processValue = processMap.get("procCode") + " " + processMap.get("procName");
					processComboItem.setCaption(new LocaleString(processValue));
					processComboItem.setValue((String) processMap.get("procCode"));
					processComboItems.add(processComboItem);
					processComboEdit.setComboItems(processComboItems);
					processCatch.put((String) processMap.get("procCode"), processValue + " " + processMap.get("id"));
				}

			}
			this.getPageCache().put("processCatch", SerializationUtils.toJsonString(processCatch));
		} catch (Exception e) {
			ComboItem processComboItem = new ComboItem();
			processComboItem.setCaption(new LocaleString("GZW1 GZW1"));
			processComboItem.setValue("GZW1");

			List<ComboItem> processComboItems = new ArrayList<>(1);
			processComboItems.add(processComboItem);

			processComboEdit.setComboItems(processComboItems);
			processCatch.put("GZW1", "GZW1 GZW1 id1111");
			this.getPageCache().put("processCatch", SerializationUtils.toJsonString(processCatch));
			log.error("RPA loadComboItem error", e);

		}
	}

	/**
	 * Runs after binding: clears the dirty flag again, hides the model field, and shows the
	 * JQ-only controls when the scheme's source number is exactly "JQ". setControlVisible then
	 * applies the file-type rules on top.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getModel().setDataChanged(false);
		this.getModel().updateCache();
		//不显示体系字段
		getView().setVisible(false, MODEL);
		String scheme = getModel().getValue(SCHEME) == null ? "" : ((DynamicObject) getModel().getValue(SCHEME)).getString("issrc.number");
		setJQControlShow("JQ".equals(scheme));
		getView().setEnable(true, CON_FILE_ADDRESS);

		setControlVisible();
		getPageCache().put("bcm_isrpascheme", "true");
	}

	/**
	 * 描述： 调整编码是否存在
	 */
	private boolean adjustNumberIsExist(Long modelId, String number) {
		if (StringUtils.isEmpty(number)) {
			throw new KDBizException(ResManager.loadKDString("编码为空，不能进行编码效验。", "IsRpaSchemePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
		}

		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		// 认为编码相同的都为重复
		qfBuilder.and("number", "=", number);
		return QueryServiceHelper.exists("bcm_isrpascheme", qfBuilder.toArray());

	}

	/**
	 * Save shows a success tip only when actionSave returns true; validation failures have already
	 * shown their own tip, and exceptions propagate.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("btn_save".equalsIgnoreCase(key)) {
			//保存
			if (this.actionSave()) {
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "IsRpaSchemePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		} else if ("btn_close".equalsIgnoreCase(key)) {
			closeRpascheme();
		}
	}

	/**
	 * Default currency when none is chosen: the model's member numbered "DC", else the one
	 * numbered "EC", returned as its id text. If neither exists cyDy stays null and the final call
	 * throws, which actionSave turns into a rollback and a KDBizException.
	 */
	private String setCurrency() {
		QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
		qfBuilder.add(NUMBER, "=", "DC");
		DynamicObject cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
		if (cyDy == null) {
			qfBuilder = new QFBuilder("model", "=", this.getModelId());
			qfBuilder.add(NUMBER, "=", "EC");
			cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
		}
		return String.valueOf(cyDy.getLong("id"));
	}

	/**
	 * 保存方法
	 */
	private Boolean actionSave() {
		try (TXHandle tx = TX.required()) {
			String name = getModel().getValue("name").toString();
			Long strId = (Long) getModel().getValue("id");
			try {
				//方案组织
				String strEntityId = this.getPageCache().get(ENTITYACTION);
				String modelid = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
				String number = getModel().getValue(NUMBER).toString();
				String schemeStr = UserSelectUtil.getF7SelectId(this.getView(), SCHEME);
				String description = getModel().getValue("description").toString();
				String scenarioStr = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
				//方案币种
				String currencyStr = UserSelectUtil.getF7SelectId(this.getView(), "currency");
				if (currencyStr == null) {
					currencyStr = setCurrency();
				}
				//集成方案中的报表数据 ERpt#ATTotal与ERpt#Total
				Object reportdataObj = getModel().getValue("reportdata");
				// checkNotEmpty also stores whether the number came from the code rule, which the
				// catch branch below relies on.
				if (!checkNotEmpty(number, name, scenarioStr, currencyStr, schemeStr, reportdataObj))
					return Boolean.FALSE;
				Long scheme = LongUtil.toLong(schemeStr);
				Long scenario = LongUtil.toLong(scenarioStr);
				Long currency = LongUtil.toLong(currencyStr);
				String taskId = getModel().getValue("taskid") != null ? getModel().getValue("taskid").toString() : "";
				String excstatus = "0";
				Long userId = LongUtil.toLong(RequestContext.get().getUserId());
				DynamicObject rpaScheme;
				if (strId == null || strId == 0) {
					// The duplicate-number check runs only for a new record and only when a model
					// is set.
					if (StringUtils.isNotEmpty(modelid) && adjustNumberIsExist(LongUtil.toLong(modelid), number)) {
						getView().showTipNotification(ResManager.loadKDString("“编码”已存在。", "IsRpaSchemePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
						return Boolean.FALSE;
					}
					rpaScheme = BusinessDataServiceHelper.newDynamicObject("bcm_isrpascheme");
					rpaScheme.set("creator", userId);
					rpaScheme.set("excstatus", excstatus);
					rpaScheme.set(STATUS, 0);
					rpaScheme.set("createdate", TimeServiceHelper.now());
				} else {
					rpaScheme = BusinessDataServiceHelper.loadSingle(strId, "bcm_isrpascheme");
					// A stored scheme whose status reads true is treated as in effect and cannot
					// be changed.
					if (rpaScheme != null && rpaScheme.getBoolean(STATUS)) {
						getView().showTipNotification(ResManager.loadKDString("方案已生效不能修改。", "IsRpaSchemePlugin_30", FI_BCM_FORMPLUGIN, new Object[0]));
						return Boolean.FALSE;
					}
				}
				if (rpaScheme == null) {
					return Boolean.FALSE;
				}
				String rpaprocess = (String) this.getModel().getValue(IsRpaSchemePlugin.RPAPROCESS);
				// Looks the selected process code up in processCatch and splits "code name id" to
				// store code and name; procver is always written empty. If the code is not in the
				// map, the process fields of the record are left as they were.
				Map<String, String> progressMap = JSON.parseObject(this.getPageCache().get("processCatch"), Map.class);
				if (progressMap != null) {
					String progressValue = progressMap.get(rpaprocess);
					if (StringUtils.isNotEmpty(progressValue)) {
						String[] rpaprocessList = progressValue.split(" ");
						if (rpaprocessList.length >= 3) {
							String proccode = rpaprocessList[0];
							String procname = rpaprocessList[1];
							String procver = "";

							if (rpaScheme != null) {
								rpaScheme.set(RPAPROCESS, rpaprocess);
								rpaScheme.set("procver", procver);
								rpaScheme.set("proccode", proccode);
								rpaScheme.set("procname", procname);
							}
						}
					}
				}
				String runrobot = (String) this.getModel().getValue(IsRpaSchemePlugin.RUNROBOT);

				//处理slect数据，计算出name
				Object value = this.getModel().getValue(UNATTENDEDTYPE);

				// For the appointed type, the multi-select value is stripped of leading and
				// trailing commas and split. Each id is looked up in robotCatch, whose values are
				// "agentName id", and the name is kept only when exactly two parts result.
				// Example: ",5,9," becomes "5,9"; with cache values "R1 5" and "R2 9", agentName
				// is "R1,R2".
				if (APPOINT.equals(value)) {
					Map<String, String> robotMap = JSON.parseObject(this.getPageCache().get("robotCatch"), Map.class);
					StringBuilder agentName = new StringBuilder();
					if (StringUtils.isNotEmpty(runrobot) && robotMap != null) {
						//防止重复编辑后的逗号重复问题
						runrobot = IsRpaSchemeUtil.trimFirstAndLastChar(runrobot, ",");
						String[] robots = runrobot.split(",");
						for (String robot : robots) {
							String robotValue = robotMap.get(robot);
							if (StringUtils.isNotEmpty(robotValue)) {
								String[] rpaRunrobotList = robotValue.split(" ");
								if (rpaRunrobotList.length == 2) {
									agentName.append(rpaRunrobotList[0]).append(",");
								}
							}
						}
					}
					if (rpaScheme != null) {
						rpaScheme.set(IsRpaSchemePlugin.RUNROBOT, runrobot);
						rpaScheme.set("agentid", runrobot);
						rpaScheme.set("agentName", agentName.length() > 0 ? agentName.substring(0, agentName.length() - 1) : "");
					}
				} else {
					if (rpaScheme != null) {
						rpaScheme.set(IsRpaSchemePlugin.RUNROBOT, "");
						rpaScheme.set("agentid", "");
						rpaScheme.set("agentName", "");
					}

				}
				if (rpaScheme == null) {
					return false;
				}
				rpaScheme.set(UNATTENDEDTYPE, value);
				rpaScheme.set(MODEL, modelid);
				rpaScheme.set(NUMBER, number);
				rpaScheme.set("name", name);
				rpaScheme.set(SCHEME, scheme);
				String fileaddress = getModel().getValue(CON_FILE_ADDRESS) == null ? "" : getModel().getValue(CON_FILE_ADDRESS).toString();
				rpaScheme.set(CON_FILE_ADDRESS, fileaddress);
				rpaScheme.set("description", description);
				rpaScheme.set("scenario", scenario);
				rpaScheme.set("currency", currency);
				rpaScheme.set("taskId", taskId);

				rpaScheme.set("modifier", userId);
				rpaScheme.set("modifiydate", TimeServiceHelper.now());

				DynamicObjectCollection rpaschememap;

				rpaschememap = new DynamicObjectCollection();
				DynamicObject entity1 = null;
				// Report and organisation rows are copied straight from the form's entry
				// collections.
				rpaScheme.set("reportentry", getModel().getEntryEntity(REPORTENTRY));
				//先保存组织方案
				rpaScheme.set(ENTRYENTITY, getModel().getEntryEntity(ENTRYENTITY));
				// Multi-select values are kept with surrounding commas in the model and stored
				// trimmed; checkNotEmpty has already ensured they are not empty.
				String entityFlowStatus = getModel().getValue("entityflowstatus").toString();
				entityFlowStatus = IsRpaSchemeUtil.trimFirstAndLastChar(entityFlowStatus, ",");
				rpaScheme.set("entityflowstatus", entityFlowStatus);
				String reportStatus = getModel().getValue("reportstatus").toString();
				reportStatus = IsRpaSchemeUtil.trimFirstAndLastChar(reportStatus, ",");
				rpaScheme.set("reportstatus", reportStatus);
				rpaScheme.set(FILE_TYPE, getModel().getValue(FILE_TYPE).toString());
				rpaScheme.set(CON_CREATE_INI_FILE, getModel().getValue(CON_CREATE_INI_FILE));
				rpaScheme.set(CON_MERGE_INI_FILE, getModel().getValue(CON_MERGE_INI_FILE));
				SaveServiceHelper.save(new DynamicObject[]{rpaScheme});
				// For a new record the generated key is written back into the form, so the next
				// save updates this record instead of inserting another.
				if (strId == null || strId == 0) {
					this.getModel().setValue("id", rpaScheme.getPkValue());
				}
				// File and sheet rules are saved under the scheme key, and default INI rules are
				// seeded for the integration scheme if it has none, all in the same transaction.
				saveRpaFileModel(LongUtil.toLong(rpaScheme.getPkValue()));
				saveDefaultIni(scheme);
				writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "IsRpaSchemePlugin_16", FI_BCM_FORMPLUGIN, "Save"),
						new OPDescMultiLangEnumBridge("%s保存成功。", "IsRpaSchemePlugin_32", FI_BCM_FORMPLUGIN, name));
				// The auto-number flag is dropped after success, so a later failure does not
				// recycle a number now held by this saved record.
				this.removeCache(IS_AUTO_CREATE_NUMBER);
				this.getModel().setDataChanged(false);
				this.getModel().updateCache();
			} catch (Exception e1) {
				// A number is recycled only when checkNotEmpty marked it as the unchanged
				// code-rule proposal.
				if (null != getPageCache().get(IS_AUTO_CREATE_NUMBER) && BooleanUtils.toBoolean(getPageCache().get(IS_AUTO_CREATE_NUMBER))) {

					//回收编码
					CodeRuleUtil.recycleCodeRuleNumber("bcm_isrpascheme", getModel().getValue(NUMBER).toString());
				}
				//回滚事务
				tx.markRollback();
				writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "IsRpaSchemePlugin_16", FI_BCM_FORMPLUGIN, "Save"),
						new OPDescMultiLangEnumBridge("%s保存失败。", "IsRpaSchemePlugin_33", FI_BCM_FORMPLUGIN, name));
				throw new KDBizException(ThrowableHelper.toString(e1));
			}
			return Boolean.TRUE;
		}
	}

	/**
	 * Seeds the INI rules of an integration scheme with the enterprise-code and report-type-code
	 * defaults, but only when the query returns an empty collection. Existing rules are never
	 * overwritten. openNameRule offers the same pair when nothing is stored.
	 */
	private void saveDefaultIni(Long schemeId) {
		QFilter pf = new QFilter("scheme", "=", schemeId);
		DynamicObjectCollection load = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf});
		if (load != null && load.size() == 0) {
			List<String> returnData = Arrays.asList(new String[]{"enterpriseCode", "reportTypeCode"});
			IntegrationUtil.saveIniRule(returnData, schemeId);
		}
	}

	/**
	 * Returns the localized "save" label for a record without a key and "modify" for a stored one.
	 */
	private String getOperationSave(Long strId) {
		if (strId == null || strId == 0) {
			return ResManager.loadKDString("保存", "IsRpaSchemePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]);
		} else {
			return ResManager.loadKDString("修改", "IsRpaSchemePlugin_17", FI_BCM_FORMPLUGIN, new Object[0]);
		}
	}


	/***
	 * 校验必填性数据
	 */
	private Boolean checkNotEmpty(String number, String name, String scenarioStr, String currencyStr, String schemeStr, Object reportdata) {
		//检查数据
		if (StringUtils.isEmpty(number)) {
			getView().showTipNotification(ResManager.loadKDString("请先填写编码。", "IsRpaSchemePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
			return Boolean.FALSE;
		}
		if (StringUtils.isEmpty(name)) {
			getView().showTipNotification(ResManager.loadKDString("请先填写名称。", "IsRpaSchemePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
			return Boolean.FALSE;
		}
		if (StringUtils.isEmpty(scenarioStr)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择情景。", "IsRpaSchemePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
			return Boolean.FALSE;
		}
		if (StringUtils.isEmpty(schemeStr)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择集成方案。", "IsRpaSchemePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
			return Boolean.FALSE;
		}

		if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
			getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "IsRpaSchemePlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
			return Boolean.FALSE;
		}
		if (CollectionUtils.isEmpty(getModel().getEntryEntity(REPORTENTRY))) {
			getView().showTipNotification(ResManager.loadKDString("请先选择报表。", "IsRpaSchemePlugin_29", FI_BCM_FORMPLUGIN, new Object[0]));
			return Boolean.FALSE;
		}

		IDataModel model = this.getModel();
		Object entityflowstatus = model.getValue("entityflowstatus");
		if (entityflowstatus == null || StringUtils.isEmpty(entityflowstatus.toString())) {
			getView().showTipNotification(ResManager.loadKDString("请先选组织流程状态。", "IsRpaSchemePlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));
			return Boolean.FALSE;
		}
		Object reportstatus = model.getValue("reportstatus");
		if (reportstatus == null || StringUtils.isEmpty(reportstatus.toString())) {
			getView().showTipNotification(ResManager.loadKDString("请先选报表编制状态。", "IsRpaSchemePlugin_26", FI_BCM_FORMPLUGIN, new Object[0]));
			return Boolean.FALSE;
		}
		if (getModel().getValue(FILE_TYPE) == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择文件类型。", "IsRpaSchemePlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
			return Boolean.FALSE;
		}
		//判断集成方案是否为JQ方案
		QFilter qf = new QFilter("id", "=", LongUtil.toLong(schemeStr));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", qf.toArray());
		String source = dynamicObject == null ? null : dynamicObject.getString("issrc.number");
		if (dynamicObject != null && "JQ".equals(source)) {
			Object fileAddress = model.getValue(CON_FILE_ADDRESS);
			String fileType = (String) getModel().getValue(FILE_TYPE);
			if (!fileType.equals("4")) {
				if (fileAddress == null || StringUtils.isEmpty(fileAddress.toString())) {
					getView().showTipNotification(ResManager.loadKDString("文件保存地址不能为空。", "IsRpaSchemePlugin_27", FI_BCM_FORMPLUGIN,
							new Object[0]));
					return Boolean.FALSE;
				} else {
					// The address must be a Windows absolute path. That means a drive letter and
					// colon, then backslash-separated segments without | > < ? * " : / characters,
					// and no trailing backslash. Example: "D:\RPA" passes, while "D:\RPA\" and
					// "RPA" fail.
					String pattern = "^[A-Za-z]:(\\\\[^|><?*\":\\/]*)*(?<!\\\\)$";
					if (!fileAddress.toString().matches(pattern)) {
						getView().showTipNotification(String.format(ResManager.loadKDString("文件保存地址格式不正确，可以" +
										"参照例子，例如：%s。", "ReportMultiExportPlugin_36",
								FI_BCM_FORMPLUGIN, new Object[0]), "D:\\RPA"));
						return Boolean.FALSE;
					}
				}
			}
		}
		// True only when a code rule is in use and the number still equals the one it proposed; a
		// number the user typed over is never recycled.
		Boolean isAutoCreateNumber = null != getPageCache().get(IS_USE_CODE_RULE) && Boolean.parseBoolean(getPageCache().get(IS_USE_CODE_RULE)) && getPageCache().get(SHOW_NUMBER).equals(number);
		getPageCache().put(IS_AUTO_CREATE_NUMBER, isAutoCreateNumber.toString());
		return Boolean.TRUE;
	}

	/**
	 * Opens the modal multi-member dialog for organisations. A blank display value clears the
	 * field and its cache entry first. Then the current organisation rows, with 1-based seq
	 * numbers, are written as JSON to the page cache under the same key, replacing what was there.
	 * The close callback carries that key back to closedCallBack.
	 */
	private void openMultiF7(String key, String dim) {
		FormShowParameter para = new FormShowParameter();
		Map<String, Object> params = new HashMap<>();
		if (this.getModel().getValue(key) == null || StringUtils.isEmpty(this.getModel().getValue(key).toString())) {
			setValue(key, null);
			getPageCache().remove(key);
		}
		params.put("dimension", "1");
		params.put("sign", key);
		params.put("isUpDownBtn", true);
		params.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
		para.setCustomParams(params);
		// Only the dimension "InternalCompany" uses the _ic form; the organisation dimension
		// passed here gets the base form.
		if ("InternalCompany".equalsIgnoreCase(dim)) {
			para.setFormId("bcm_mulmemberf7_tem_ic");
		} else {
			para.setFormId("bcm_mulmemberf7base_tem");
		}
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setCaption(ResManager.loadKDString("组织-成员选择", "IsRpaSchemePlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		// 设置caller,dialogue id，发生反显时可以进行区分
		para.setCloseCallBack(closeCallBack);

		DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
		List<Map<String, String>> cache = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(entryentity)) {
			int size = entryentity.size();
			for (int i = 0; i < size; i++) {
				DynamicObject entity = entryentity.get(i);
				if (entity != null) {
					Map<String, String> map = new HashMap<>();
					map.put(NUMBER, entity.getString("entity.number"));
					map.put(SCOPE, entity.getString(ENTITYSCOPE));
					map.put("name", entity.getString("entity.name"));
					map.put("id", entity.getString("entity.id"));
					map.put("seq", String.valueOf(i + 1));
					cache.add(map);
				}
			}
		}
		getPageCache().put(key, SerializationUtils.toJsonString(cache));
		this.getView().showForm(para);
	}

	/**
	 * F7弹窗回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (actionId != null && ENTITYACTION.equals(actionId)) {
			DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
			if (doc == null) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			List<Map<String, String>> list = new ArrayList<>(10);
			for (DynamicObject dot : doc) {
				Map<String, String> map = new HashMap<>();//0 主键、1 序号、2 维值、3 名称、4 维值ID、5 范围、6 层级
				map.put("id", dot.get(4).toString());
				map.put(SCOPE, dot.get(5).toString());
				map.put(NUMBER, dot.get(2).toString());
				map.put("name", dot.get(3).toString());
				map.put("seq", dot.get(1).toString());
				// Column 5 is the range value, which picks plain or "name的range" display text.
				buildPageViewShowName(sb, dot.get(3).toString(), dot.getInt(5));
				list.add(map);
			}
			// An empty selection clears both the display text and the cached list.
			if (StringUtils.isEmpty(sb.toString())) {
				setValue(actionId, sb.toString());
				getPageCache().remove(actionId);
			} else {
				setValue(actionId, sb.substring(0, sb.length() - 1));
				this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
			}
			// The organisation rows are rebuilt from the same returned rows.
			setDataEntry(doc, ENTRYENTITY);
		} else if (INI_CLICK.equals(actionId)) {
			// The returned rules are saved to the integration scheme immediately, before the null
			// check, and the label shows the rule names joined with "&". openNameRule refuses to
			// open without a scheme, so the scheme value is expected to be set here.
			List<String> returnData = (List<String>) closedCallBackEvent.getReturnData();

			Long schemeid = ((DynamicObject) this.getModel().getValue(SCHEME)).getLong("id");
			IntegrationUtil.saveIniRule(returnData, schemeid);
			if (returnData != null) {
				String ruleNumbers = returnData.stream().map(r -> RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining(JOIN_STR));
				Label iniclickLabel = this.getView().getControl(INI_CLICK);
				iniclickLabel.setText(StringUtils.isEmpty(ruleNumbers) ? ResManager.loadKDString("久其组织编码规则",
						"ISDimMemberAndComSettingPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]) : ruleNumbers);

			}
		} else if (TYPE_FILE.equals(actionId) || TYPE_SHEET.equals(actionId)) {
			// A null result, from closing without confirming, leaves the cached model and label
			// unchanged.
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (returnData == null) {
				return;
			}
			RpaFileModel rpaFileModel = getRpaFileModel(actionId);
			rpaFileModel.setJoinsymbol((String) returnData.get("joiner"));
			rpaFileModel.setCodeList((List) returnData.get("ruleNumbers"));
			rpaFileModel.setTextvalue((String) returnData.get("txt"));
			setRpaFileModel(rpaFileModel);
			setFileNameClickLabel(actionId);
		}
	}

	/**
	 * Replaces every row of the given entry with the dialog rows. Organisation rows take the
	 * member from "mid1" and the scope from "filltypevalue1"; other entries take "mid1" into
	 * basedatafield. Row indexes selected before the delete are merged with the new rows and
	 * selected again.
	 */
	private void setDataEntry(DynamicObjectCollection returnData, String dataType) {
		if (returnData == null) {
			return;
		}
		IDataModel model = this.getModel();
		EntryGrid entryGrid = (EntryGrid) this.getControl(dataType);
		int[] selectRows = entryGrid.getSelectRows();
		Set<Integer> listRows = new HashSet<>(returnData.size());
		model.deleteEntryData(dataType);
		for (DynamicObject row : returnData) {
			int newEntryRow = model.createNewEntryRow(dataType);
			if (ENTRYENTITY.equals(dataType)) {
				model.setValue(ENTITY, row.get("mid1"), newEntryRow);
				model.setValue(IsRpaSchemePlugin.ENTITYSCOPE, row.get("filltypevalue1"), newEntryRow);
			} else {
				model.setValue("basedatafield", row.get("mid1"), newEntryRow);
			}
			listRows.add(newEntryRow);
		}
		setDefaultSelectRows(entryGrid, listRows, selectRows);

	}

	/**
	 * 默认选中原来选中行+新增行，方便于批量删除
	 */
	private void setDefaultSelectRows(EntryGrid entryGrid, Set<Integer> listRows, int[] selectRows) {
		for (int selectRow : selectRows) {
			listRows.add(selectRow);
		}
		if (listRows.size() == 0) {
			return;
		}
		int[] rows = new int[listRows.size()];
		int index = 0;
		for (Integer row : listRows) {
			rows[index++] = row;
		}
		entryGrid.selectRows(rows, rows[0]);
	}

	/**
	 * Every new-entry operation is cancelled. "newentity" opens the organisation dialog, and
	 * "newreport" clicks the template F7 so its beforeF7Select filters and pre-selection apply.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if (args.getSource() instanceof NewEntry) {
			args.setCancel(true);
			if ("newentity".equals(operateKey)) {
				this.openMultiF7(ENTITYACTION, ENTITY);
				args.setCancel(true);
			} else if ("newreport".equals(operateKey)) {
				BasedataEdit multitemplate = (BasedataEdit) this.getView().getControl(MULTITEMPLATE);
				multitemplate.click();
				args.setCancel(true);
			}
		}

	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	/**
	 * Appends one organisation to the display text with a trailing comma. When the range is
	 * VALUE_10 only the name is written; otherwise "的" and the range name follow. Example: "A"
	 * with another range appends "A的<range name>,".
	 */
	private void buildPageViewShowName(StringBuilder sb, String name, int val) {
		if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
			sb.append(name).append(',');
		} else {
			sb.append(name).append(ResManager.loadKDString("的", "IsRpaSchemePlugin_21", FI_BCM_FORMPLUGIN, new Object[0]))
					.append(RangeEnum.getRangeByVal(val).getName()).append(",");
		}
	}

	/**
	 * Empty override, so writeLog calls record nothing; the save path logs through
	 * writeMultiLangLog instead.
	 */
	@Override
	public void writeLog(String opName, String opDescriotion) {
	}

	/**
	 * 关闭方案
	 */
	private void closeRpascheme() {
		if (this.getModel().getDataChanged()) {
			getView().showConfirm(ResManager.loadKDString("数据发生了变化未保存，是否确认退出？", "IsRpaSchemePlugin_22", FI_BCM_FORMPLUGIN, new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_rpascheme", this));
		} else {
			getView().close();
		}
	}

	/**
	 * Closes only for the close_rpascheme callback with a Yes result. The dirty flag is cleared
	 * first so the close does not trigger another unsaved-data check.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String key = e.getCallBackId();
		if (key != null && "close_rpascheme".equals(key) && MessageBoxResult.Yes.equals(e.getResult())) {
			//不需要保存
			this.getModel().setDataChanged(false);
			getView().close();
		}
	}

	/**
	 * Reacts to field changes. A scheme change reloads the source type, tips, INI label,
	 * organisations and templates, and sets the file address and the INI-file flag. A process
	 * change reloads robots. The unattended type toggles the robot field. reportdata fills
	 * currency and scenario. The INI-file flag controls merge, and the file type reapplies
	 * visibility.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 获取键
		String key = e.getProperty().getName();
		if (SCHEME.equals(key)) {//只有JQ的情况下才需要做这些控制
			boolean isJQ = false;
			String fileaddress = null;
			String schemeStr = UserSelectUtil.getF7SelectId(this.getView(), SCHEME);
			// For any non-empty scheme, the organisation and report rows are rebuilt from its
			// mappings, so manual edits to them are replaced.
			if (StringUtils.isNotEmpty(schemeStr)) {
				QFilter qf = new QFilter("id", "=", LongUtil.toLong(schemeStr));
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", qf.toArray());
				String source = dynamicObject.getString("issrc.number");
				TextEdit edit = (TextEdit) this.getView().getControl(CON_FILE_ADDRESS);
				// A JQ source adds an explanatory tip to the address field and shows the stored
				// INI rule names; EXCEL only hides tips.
				if (StringUtils.isNotEmpty(source) && source.equals("JQ")) {
					Tips tips = new Tips();
					StringBuilder content = new StringBuilder();
					int index = 0;
					content.append(ResManager.loadKDString("用于生成INI参数文件，导入久其的数据文件需要放入该目录下。",
							"IsRpaSchemePlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
					List<Map<String, Object>> linkData = Tips.createLinkData(new TipsLink(index,
							new LocaleString(ResManager.loadKDString("下一步", "IsRpaSchemePlugin_24", FI_BCM_FORMPLUGIN, new Object[0])),
							"next"));
					tips.setType("text");
					tips.setTitle(new LocaleString(""));
					tips.setContent(new LocaleString(content.toString()));
					tips.setLink(false);
					tips.setLinkData(linkData);
					edit.addTips(tips);
					isJQ = true;
					fileaddress = FILEADDRESS;

					setIniLabel(LongUtil.toLong(schemeStr));

				} else if (StringUtils.isNotEmpty(source) && source.equals("EXCEL")) {
					edit.hideTips();
				}
				resetOrg(LongUtil.toLong(schemeStr));
				resetTemplate(LongUtil.toLong(schemeStr));
			}
			// For non-JQ or empty schemes the address becomes null and INI-file creation is
			// switched off.
			setJQControlShow(isJQ);
			getModel().setValue(CON_FILE_ADDRESS, fileaddress);
			getModel().setValue(CON_CREATE_INI_FILE, isJQ);
			setControlVisible();
		} else if (IsRpaSchemePlugin.RPAPROCESS.equals(key)) {
			//控制运行机器人的选择项
			getRpaRobotItem();
		} else if (UNATTENDEDTYPE.equals(key)) {
			// Any value other than "1" hides the robot field and clears its selection.
			String newValue = e.getChangeSet()[0].getNewValue().toString();
			boolean isAppoint = IsRpaSchemePlugin.APPOINT.equalsIgnoreCase(newValue);
			getView().setVisible(isAppoint, IsRpaSchemePlugin.RUNROBOT);
			//清除已有数据
			if (!isAppoint) {
				getModel().setValue(IsRpaSchemePlugin.RUNROBOT, null);
			}
		} else if ("reportdata".equals(key)) {
			// Looks up the chosen report-data scheme and copies its currency and scenario members
			// into the form when present.
			String reportDataType = (String) e.getChangeSet()[0].getNewValue();
			ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
			Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(reportDataType);

			//自动填值
			if (dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()) != null) {
				getModel().setValue("currency", dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()));
			}
			if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
				getModel().setValue("scenario", dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()));
			}
		} else if (CON_CREATE_INI_FILE.equals(key)) {
			// Turning INI-file creation off also unticks and hides the merge option; turning it on
			// shows it again.
			Boolean createIniFileStatus = (Boolean) getModel().getValue(CON_CREATE_INI_FILE);
			if (!createIniFileStatus) {
				getModel().setValue(CON_MERGE_INI_FILE, Boolean.FALSE);
				this.getView().setVisible(Boolean.FALSE, CON_MERGE_INI_FILE);
			} else {
				this.getView().setVisible(Boolean.TRUE, CON_MERGE_INI_FILE);
			}
		} else if (FILE_TYPE.equals(key)) {
			setControlVisible();
		}
	}

	/**
	 * Rebuilds the organisation rows from the scheme's single-member mappings in dseq order. Each
	 * target member id gets one row with range value 10, and duplicates are kept. Rows are cleared
	 * even when the scheme has no mappings.
	 */
	private void resetOrg(long schemeId) {
		DynamicObjectCollection dimMappings = QueryServiceHelper.query("bcm_issinglemap",
				"targmembname,targmembnumber,targmembid",
				new QFilter("schemeid", "=", schemeId).toArray(), "dseq"
		);
		List<Long> orgIds = dimMappings.stream().map(d -> d.getLong("targmembid")).collect(Collectors.toList());
		IDataModel model = this.getModel();
		model.deleteEntryData(ENTRYENTITY);
		if (orgIds == null || orgIds.isEmpty()) {
			return;
		}
		orgIds.forEach(id -> {
			int newEntryRow = model.createNewEntryRow(ENTRYENTITY);
			model.setValue(ENTITY, id, newEntryRow);
			model.setValue(ENTITYSCOPE, 10, newEntryRow);
		});
	}

	/**
	 * Rebuilds the report rows from the scheme's sheet mappings whose mapping and effect status
	 * are "1", in seqnum order. A template appears only once, keyed by its number, with the first
	 * mapping winning. Templates without permission are then dropped.
	 */
	private void resetTemplate(long schemeId) {
		DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping",
				"id,template,template.number",
				new QFilter[]{
						new QFilter("scheme", "=", schemeId),
						new QFilter("mappingstatus", "=", "1"),
						new QFilter("effectstatus", "=", "1"),
				}, "seqnum"
		);
		List<Long> templateIds = new ArrayList<>(sheetMappings.size());
		Set<String> numbers = new HashSet<>(16);
		for (DynamicObject dyn : sheetMappings) {
			//去重复
			if (!numbers.contains(dyn.getString("template.number"))) {
				numbers.add(dyn.getString("template.number"));
				templateIds.add(dyn.getLong("template"));
			}
		}
		IDataModel model = this.getModel();
		model.deleteEntryData(REPORTENTRY);
		//过滤没有权限的模板
		templateIds = filterNoPermTemplate(templateIds);
		templateIds.forEach(id -> {
			int newEntryRow = model.createNewEntryRow(REPORTENTRY);
			model.setValue("basedatafield", id, newEntryRow);
		});
	}

	/**
	 * Removes no-permission ids by set difference. The result keeps no input order and holds each
	 * id once; without no-permission ids the list is returned unchanged.
	 */
	private List<Long> filterNoPermTemplate(List<Long> tempList) {
		List<Long> noPermIds = getNoPermIds();
		if (!CollectionUtils.isEmpty(noPermIds)) {
			Set<Long> tempSet = tempList.stream().collect(Collectors.toSet());
			Set<Long> noPermSet = noPermIds.stream().collect(Collectors.toSet());
			tempSet.removeAll(noPermSet);
			tempList = tempSet.stream().collect(Collectors.toList());
		}
		return tempList;
	}

	/**
	 * Model managers get an empty list, so nothing is filtered for them; other users get the ids
	 * listed under "1" in the template permission map.
	 */
	private List<Long> getNoPermIds() {
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		if (modelManager) {
			return new ArrayList<>(16);
		}
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
		//未分配权限的模板
		return map.get("1");

	}

	/**
	 * File type "4" shows only the INI rule label and hides the file and sheet naming labels, the
	 * INI-file flags and the address. Any other type shows all of them. In afterBindData this runs
	 * after setJQControlShow, so for other types it also re-shows the JQ-only controls.
	 */
	private void setControlVisible() {
		String fileType = (String) getModel().getValue(FILE_TYPE);
		if ("4".equals(fileType)) {
			getView().setVisible(true, IsRpaSchemePlugin.CON_INI_ENTITY_CODERULE, INI_CLICK);
			getView().setVisible(false,
					"labelapfilename", FILE_NAME_CLICK,
					"labelapsheet", SHEET_NAME_CLICK,
					CON_CREATE_INI_FILE,
					CON_MERGE_INI_FILE,
					CON_FILE_ADDRESS);
		} else {
			getView().setVisible(true,
					"labelapfilename", FILE_NAME_CLICK,
					"labelapsheet", SHEET_NAME_CLICK,
					CON_CREATE_INI_FILE,
					CON_MERGE_INI_FILE,
					IsRpaSchemePlugin.CON_INI_ENTITY_CODERULE, INI_CLICK,
					CON_FILE_ADDRESS);
		}


	}

	/**
	 * Reads processCatch, so it has to run after loadComboItem. For the selected process it takes
	 * the id from the "code name id" value and asks the remote service for its robots. Each robot
	 * becomes an item with value id and caption "agentName id", and robotCatch maps the id to that
	 * caption for actionSave. Without a cache or a selected process it returns without touching
	 * robotCatch. A code absent from the cache leaves process null, and the exception from split
	 * is handled by the catch branch.
	 */
	private void getRpaRobotItem() {
		Map<String, String> processMap = JSON.parseObject(this.getPageCache().get("processCatch"), Map.class);
		MulComboEdit robotComboEdit = (MulComboEdit) this.getControl(IsRpaSchemePlugin.RUNROBOT);

		Map<String, String> robotCatch = new HashMap<>(16);
		try {
			if (processMap == null)
				return;
			//根据流程获取当前的机器人
			String processValue = (String) this.getModel().getValue(IsRpaSchemePlugin.RPAPROCESS);
			if (processValue == null) return;
			String process = processMap.get(processValue);
			String[] processList = process.split(" ");
			if (processList.length == 3) {
				String processId = processList[2];
				List<Map<String, Object>> robotList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService",
						"getRobotList", new Object[]{processId});
				if (CollectionUtils.isNotEmpty(robotList)) {
					List<ComboItem> robotComboItems = new ArrayList<>(robotList.size());
					for (Map<String, Object> robotMap : robotList) {
						ComboItem robotComboItem = new ComboItem();
						String robotValue = robotMap.get("agentName") + " " + robotMap.get("id");
						robotComboItem.setCaption(new LocaleString(robotValue));
						robotComboItem.setValue(String.valueOf(robotMap.get("id")));
						robotComboItems.add(robotComboItem);

						robotComboEdit.setComboItems(robotComboItems);
						robotCatch.put(String.valueOf(robotMap.get("id")), robotValue);
					}
				}
				this.getPageCache().put("robotCatch", SerializationUtils.toJsonString(robotCatch));
			}

		} catch (Exception exception) {
			// On any failure two fixed robot items and matching cache entries in the same "name
			// id" format are installed, and the error is logged.
			ComboItem robotComboItem = new ComboItem();
			robotComboItem.setCaption(new LocaleString("abcdefg 110"));
			robotComboItem.setValue("110");
			ComboItem robotComboItem2 = new ComboItem();
			robotComboItem2.setCaption(new LocaleString("xxxxx 111"));
			robotComboItem2.setValue("111");

			List<ComboItem> robotComboItems = new ArrayList<>(1);
			robotComboItems.add(robotComboItem);
			robotComboItems.add(robotComboItem2);
			robotComboEdit.setComboItems(robotComboItems);
			robotCatch.put("110", "abcdefg 110");
			robotCatch.put("111", "xxxxx 111");
			this.getPageCache().put("robotCatch", SerializationUtils.toJsonString(robotCatch));

			log.error("RPA getRpaRobotItem error", exception);

		}
	}

	/**
	 * Opens the naming-rule dialog for file ("1") or sheet ("2") names, seeded from the cached
	 * RpaFileModel. The model's rule codes go through toByteSerialized. The result returns under
	 * the same type key and updates the cache in closedCallBack.
	 */
	private void openRpaFileRule(String key) {
		RpaFileModel rpaFileModel = getRpaFileModel(key);
		if (rpaFileModel == null)
			return;
		FormShowParameter fp = new FormShowParameter();
		fp.setFormId("bcm_filesheetnamerule");
		fp.getOpenStyle().setShowType(ShowType.Modal);
		fp.setCloseCallBack(new CloseCallBack(this, key));
		Map<String, Object> params = new HashMap<>(16);
		params.put("filestyle", "C");
		params.put("connectstr", rpaFileModel.getJoinsymbol());
		params.put("txt", rpaFileModel.getTextvalue());
		params.put("defaultruleselect", toByteSerialized(rpaFileModel.getCodeList()));
		//新增标识，区分是否是sheet点击类型
		params.put("issheetclick", false);
		//根据大类进行区分是文件还是sheet页
		params.put("isRpaSchemeType", key);
		String captiong = TYPE_FILE.equals(key) ? ResManager.loadKDString("文件命名规则-文件名",
				"ReportMultiExportPlugin_12", FI_BCM_FORMPLUGIN, new Object[0])
				: ResManager.loadKDString("文件命名规则-文件内sheet工作表名",
				"ReportMultiExportPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]);
		fp.setCaption(captiong);
		fp.setCustomParams(params);
		this.getView().showForm(fp);
	}

	/**
	 * Requires an integration scheme, otherwise throws. The dialog is pre-seeded with that
	 * scheme's stored INI rule codes in ordernum order, or with the enterprise and report-type
	 * defaults when none are stored. The chosen rules come back under INI_CLICK.
	 */
	private void openNameRule() {
		if (this.getModel().getValue("scheme") == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择集成方案。", "IsRpaSchemePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
		}

		Long schemeid = ((DynamicObject) this.getModel().getValue("scheme")).getLong("id");

		FormShowParameter fp = new FormShowParameter();
		fp.setFormId("bcm_isinienamerule");
		fp.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, INI_CLICK);
		fp.setCloseCallBack(closeCallBack);
		Map<String, Object> params = new HashMap<>(16);
		List<String> selectList = new LinkedList<>();
		QFilter pf = new QFilter("scheme", "=", schemeid);
		DynamicObjectCollection load = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
		if (load.size() > 0) {
			for (int i = 0; i < load.size(); i++) {
				DynamicObject dynamicObject = load.get(i);
				selectList.add(dynamicObject.getString(VALUE));
			}
		} else {
			selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
			selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
		}
		params.put("defaultruleselect", selectList);
		fp.setCaption(ResManager.loadKDString("久其组织编码规则", "ISDimMemberAndComSettingPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
		fp.setCustomParams(params);
		this.getView().showForm(fp);
	}

	/**
	 * Builds the INI label: rule names in ordernum order joined with "&". A key of zero or below,
	 * or an empty join, yields the localized default pair.
	 */
	private String getIniClickStr(Long schemeid) {
		String defaultStr = ResManager.loadKDString("本企业代码&报表类型码", "SingleMemMapSheetHandel_20",
				FI_BCM_FORMPLUGIN, new Object[0]);
		if (schemeid > 0) {
			QFilter pf = new QFilter("scheme", "=", schemeid);
			DynamicObjectCollection load = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
			if (load != null) {
				String joinStr = load.stream().map(r ->
						RpaIniFileEnum.getNameByCode(r.getString(VALUE)))
						.collect(Collectors.joining(JOIN_STR));
				if (StringUtil.isNotEmpty(joinStr))
					return joinStr;
			}
		}
		return defaultStr;
	}

	private void setIniLabel(Long schemeid) {
		Label iniclickLabel = this.getView().getControl(INI_CLICK);
		iniclickLabel.setText(getIniClickStr(schemeid));
	}

	/**
	 * Shows or hides the file address, the INI-file flags and the INI rule label together.
	 */
	private void setJQControlShow(boolean isJQ) {
		this.getView().setVisible(isJQ, CON_FILE_ADDRESS, CON_CREATE_INI_FILE, CON_INI_ENTITY_CODERULE, INI_CLICK, CON_MERGE_INI_FILE);
	}


	/**
	 * For a stored record, loads its file and sheet rule rows and builds one model per type. A new
	 * record gets an empty model of each type. Both are byte-serialized into the page cache and
	 * returned keyed by cache key, which makes later reads cache hits.
	 */
	private Map<String, RpaFileModel> initFileRuleData() {
		IDataModel model = this.getModel();
		Object pkValue = model.getDataEntity().getPkValue();
		Map<String, RpaFileModel> result = new HashMap<>();
		RpaFileModel rpaFileModelFile = null, rpaFileModelsheet = null;
		RpaFileModel rpaFileModel = null;
		if (pkValue != null && LongUtil.toLong(pkValue) > 0) {
			String selectProperties = "rpascheme,ordernum,type,namecode,fixedvalue,joinsymbol,creater,createdate,modifier,modifydate";
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("rpascheme", "=", pkValue).add("type", "in", Sets.newHashSet(TYPE_FILE, TYPE_SHEET));
			DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_isrpaschemerule", selectProperties, qfBuilder.toArray());

			rpaFileModelFile = RpaFileModel.getModelByDynamicObject(dys, "1");
			rpaFileModelsheet = RpaFileModel.getModelByDynamicObject(dys, "2");
		} else {
			rpaFileModelFile = new RpaFileModel(TYPE_FILE);
			rpaFileModelsheet = new RpaFileModel(TYPE_SHEET);
		}
		//缓存值
		this.getPageCache().put(CACHE_KEY_FILENAME_MODEL, toByteSerialized(rpaFileModelFile));
		this.getPageCache().put(CACHE_KEY_SHEETNAME_MODEL, toByteSerialized(rpaFileModelsheet));
		result.put(CACHE_KEY_FILENAME_MODEL, rpaFileModelFile);
		result.put(CACHE_KEY_SHEETNAME_MODEL, rpaFileModelsheet);
		return result;
	}

	private String getFileRulCacheByType(String type) {
		return TYPE_FILE.equals(type) ? CACHE_KEY_FILENAME_MODEL : CACHE_KEY_SHEETNAME_MODEL;
	}

	/**
	 * 从缓存获取
	 */
	private RpaFileModel getRpaFileModel(String type) {
		String cacheKey = getFileRulCacheByType(type);
		String cache = this.getPageCache().get(cacheKey);
		if (StringUtil.isNotEmpty(cache))
			return (RpaFileModel) deSerializedBytes(cache);
		Map<String, RpaFileModel> resultMap = initFileRuleData();
		return resultMap.get(cacheKey);
	}

	/**
	 * Writes the model back under the cache key of its own type; a null model is ignored.
	 */
	private void setRpaFileModel(RpaFileModel model) {
		if (model != null)
			this.getPageCache().put(getFileRulCacheByType(model.getType()), toByteSerialized(model));

	}

	/**
	 * Refreshes the text of the file-name and/or sheet-name label from the cached model of each
	 * given type.
	 */
	private void setFileNameClickLabel(String... types) {
		for (String type : types) {
			RpaFileModel model = getRpaFileModel(type);
			if (model != null) {
				String control = "";
				if (TYPE_FILE.equals(type)) {
					control = FILE_NAME_CLICK;
				} else {
					control = SHEET_NAME_CLICK;
				}
				Label nameClickLabel = this.getView().getControl(control);
				nameClickLabel.setText(RpaFileModel.getShowStr(model));
			}
		}
	}

	/**
	 * Stamps the scheme key on the cached file and sheet models and hands whichever exist to
	 * RpaFileModel.save in one call.
	 */
	private void saveRpaFileModel(Long rpaschemeId) {
		RpaFileModel fileModel = getRpaFileModel(TYPE_FILE);
		List<RpaFileModel> models = new ArrayList<>();
		if (fileModel != null) {
			fileModel.setRpascheme(rpaschemeId);
			models.add(fileModel);
		}
		RpaFileModel sheetModel = getRpaFileModel(TYPE_SHEET);
		if (sheetModel != null) {
			sheetModel.setRpascheme(rpaschemeId);
			models.add(sheetModel);
		}
		RpaFileModel.save(rpaschemeId, models);
	}
}
