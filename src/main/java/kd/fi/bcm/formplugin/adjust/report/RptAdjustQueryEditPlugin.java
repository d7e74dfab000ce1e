/*
 * Drives the edit form for a report adjustment query plan, where each model dimension gets a
 * runtime-built text field whose chosen members live in a DimensionScope. The scopes are keyed
 * "<membermodel>_<lowercase dimension number>" and are written back to the page cache under
 * "f7MapCacheKey" after every change. afterCreateNewData builds the field panel and then seeds the
 * scopes in one of two ways: from data-trace parameters, or from a saved plan or the open
 * parameters. Clicking a field opens a member picker whose close callback rewrites that field's
 * scope and text. Property-change handling keeps the scopes, the text fields and the audit-trail
 * and process base-data fields in step. initialize re-registers the dynamic fields on every
 * request from the cached "f7MapFields" list.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.collections.CollectionUtils;

public class RptAdjustQueryEditPlugin extends AbstractRptAdjustQueryPlugin {

	/**
	 * Every dynamic dimension field key starts with this prefix; the control, click,
	 * property-change and close-callback handlers use it to tell those fields from the static
	 * header fields.
	 */
	private static final String f7KeyPrefix = "bcm_";
	/**
	 * Dimension numbers that buildDefaultF7Data reads from the "f7Cache" open parameter, each
	 * becoming one member at range 10; the mixed case is harmless because sugarF7Key lowercases
	 * before matching.
	 */
	private static final List<String> defaultF7Number = Collections
			.unmodifiableList(Arrays.asList("scenario", "year", "period", "Process"));
	/**
	 * Value of the "pageopentype" parameter that makes buildDefaultF7Data load a saved plan and
	 * makes setEnable lock number and applyscope.
	 */
	public static final String OPENTYPE_EDIT = "EDIT";//编辑
	public static final String OPENTYPE_ADDNEW = "ADDNEW";//新建
	/**
	 * Any field key containing this text gets a fixed 1380 by 730 inline size for its picker
	 * dialog.
	 */
	private static final String KEY_ICMEMBERTREE_INTERNALCOMPANY = "bcm_icmembertree_internalcompany";//内部单位

	@Override
	public void initialize() {
		// bindCtrlMapping must run on every request so the text properties added at runtime exist
		// before any event for them is handled; on the very first request the cache is still empty
		// and it returns at once.
		super.initialize();
		bindCtrlMapping();
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		asMapF7toType(Collections.singletonList("entity"), SingleF7TypeEnum.NOLEAF, map);
		initSingleMemberF7(map);
		// 维度成员配置默认展开
		String isCollapse = getPageCache().get("isCollapse");
		// The "isCollapse" flag makes the collapse call run only once per page, so later requests
		// leave the user's panel state alone.
		if (null == isCollapse) {
			Container container = this.getView().getControl("flexpanelap3");
			container.setCollapse(true);
			getPageCache().put("isCollapse", "true");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Stored as KEY_MODEL_ID, which doClickBody reads back to build the picker caption.
		if (this.getView().getFormShowParameter().getCustomParam("model") != null) {
			getPageCache().put("KEY_MODEL_ID",
					this.getView().getFormShowParameter().getCustomParam("model").toString());
		}
		Map<String, String> f7KeyDim = new HashMap<>(16);
		getPageCache().put("f7Key2Dim", toByteSerialized(f7KeyDim));
		setEnable();
		// initPageViewPanel creates the fields and scopes and writes "f7MapFields", so
		// bindCtrlMapping has to come after it to register the new properties on this same
		// request.
		initPageViewPanel();
		bindCtrlMapping();
		// 初始化来源类型，业务类型
		((ComboEdit) this.getControl("sourcetype")).setComboItems(
				Arrays.stream(ElimRptAdjSourceTypeEnum.values()).map(sourceType -> new ComboItem(new LocaleString(sourceType.getName()),
						Integer.toString(sourceType.getValue()))).collect(Collectors.toList()));
		((ComboEdit) this.getControl("bussnesstype")).setComboItems(AdjustBusinessTypeUtil.getConfigCM005ComboEditList(this.getModelId(),false,false));
		// 判断是否为穿透跳转到编辑页面的，设置数据为审核状态
		if (this.getView().getFormShowParameter().getCustomParam("datatrace") != null) {
			// A plan opened from a data trace starts in audit status, and its members come from
			// the trace parameters rather than from a plan or defaults.
			getModel().setValue("status",RptAdjustStatusEnum.AUDIT.status());
			// 从穿透信息获取维度、默认值
			initDefaultMemberFromDataTrace();
		} else {
			// 初始化默认值
			initDefaultMemberFromModel();
		}
		// 展示差异化的视图
		showDiffView(null);
	}

	/**
	 * 从穿透信息获取维度、默认值
	 */
	private void initDefaultMemberFromDataTrace() {
		// For each dimension field, reads a custom parameter named after the lowercase dimension
		// number, plus optional "<dim>Scope" and "<dim>Name". It then adds the member to the scope
		// and writes the display text. Excel sources pass string values that are parsed with
		// LongUtil, and the member name is looked up; other sources pass Long values that are cast
		// directly.
		Map<String, List<Long>> f7data = new LinkedHashMap<>(16);
		Map<String, DimensionScope> f7keys = getF7ModelCache();
		boolean  fromExcel = "excel".equals(this.getView().getFormShowParameter().getCustomParam("sourceFrom"));
		// The process member's number is resolved up front so the process branch below can detect
		// "RAdj".
		String processNum = MemberReader.findProcessMemberById(getCurModelNumber(),
				fromExcel ? LongUtil.toLong(this.getFormCustomParam("process")): (Long) this.getFormCustomParam("process"))
				.getNumber();
		for (Map.Entry<String, DimensionScope> f7Model : f7keys.entrySet()) {
			String dimNumber = f7Model.getValue().getDimension().getNumber().toLowerCase(Locale.ENGLISH);
			// Dimensions with no matching parameter keep an empty scope and an untouched field.
			if (this.getView().getFormShowParameter().getCustomParam(dimNumber) != null) {
				String scope = (String) this.getView().getFormShowParameter().getCustomParam(dimNumber + "Scope");
				String showName = (String)this.getView().getFormShowParameter().getCustomParam(dimNumber + "Name");
				long memId = 0;
				if(fromExcel){
					memId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam(dimNumber));
					showName = MemberReader.findMemberById(getModelId(),f7Model.getValue().getDimension().getMembermodel(),memId).getName();
				}else{
					memId = (Long) this.getView().getFormShowParameter().getCustomParam(dimNumber);
				}

				// 计算维度成员范围对应的名称
				boolean isValidScope = StringUtils.isNotEmpty(scope)
						&& !scope.equals(String.valueOf(RangeEnum.VALUE_10.getValue()));
				// Range 10 counts as a plain member. Any other scope puts the range name after the
				// member name using the localized "%1$s的%2$s" pattern, for example member "A" with
				// a range named "B" gives "A的B".
				if (isValidScope) {
					showName = String.format(ResManager.loadKDString("%1$s的%2$s","RptAdjustQueryEditPlugin_0","fi-bcm-formplugin",new Object[0]), showName, RangeEnum.getRangeByVal(Integer.parseInt(scope)).getName());
				}
				// 构建维度成员
				f7data.computeIfAbsent(f7Model.getKey(), e -> new ArrayList<>(10)).add(memId);
				// 流程需要特殊处理
				if ("process".equalsIgnoreCase(dimNumber)) {
					List<String> processNums = null;
					if(this.getView().getFormShowParameter().getCustomParam("specialAdjt") != null) {
						processNums = Arrays.asList("ADJ", "DADJ");
					}else if(this.getView().getFormShowParameter().getCustomParam("specialProcess") != null) {
						// 从特殊的分录中带值
						processNums = new ArrayList<>((Collection<String>) this.getView().getFormShowParameter().getCustomParam("specialProcess"));
					}else if ("RAdj".equals(processNum)) {
						processNums = Arrays.asList("RAdj", "ERAdj");
					}
					IDNumberTreeNode node = null;
					if (null != processNums) {
						for (String num : processNums) {
							// 按照编码查询成员
							node = MemberReader.findProcessMemberByNum(
									this.getAdjustQueryService().getCxt().getModelNumber(), num);
							f7Model.getValue().addDimeMemRange(node.getId(), RangeEnum.VALUE_10.getValue());
							if (showName == null) {
								showName = "";
							}
							showName = showName.concat(node.getName()).concat(";");
						}
					} else {
						node = MemberReader.findProcessMemberById(
								this.getAdjustQueryService().getCxt().getModelNumber(), memId);
						f7Model.getValue().addDimeMemRange(node.getId(), RangeEnum.VALUE_10.getValue());
						showName = node.getName();
					}
				}else if("audittrail".equalsIgnoreCase(dimNumber) && this.getView().getFormShowParameter().getCustomParam("specialAudit") != null){
					// 从特殊的分录中带值
					List<String> auditNums = new ArrayList<>((Collection<String>) this.getView().getFormShowParameter().getCustomParam("specialAudit"));
					for (String num : auditNums) {
						// 按照编码查询成员
						IDNumberTreeNode node = MemberReader
								.findMemberByNumber(getCurModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), num);
						f7Model.getValue().addDimeMemRange(node.getId(), RangeEnum.VALUE_10.getValue());
						if (showName == null) {
							showName = "";
						}
						showName = showName.concat(node.getName()).concat(";");
					}
				} else {
					// All other dimensions use the passed scope when it is valid and range 10
					// otherwise.
					f7Model.getValue().addDimeMemRange(memId,
							isValidScope ? Integer.parseInt(scope) : RangeEnum.VALUE_10.getValue());
				}
				getModel().setValue(f7Model.getKey(), showName);
				this.getView().updateView(f7Model.getKey());
			}
		}
		// 更新维度成员缓存
		getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
	}

	/**
	 * 初始化默认值
	 */
	private void initDefaultMemberFromModel() {
		// Fills the scopes first; each non-empty scope then writes its text into the field. For
		// the audit-trail and process fields, the member ids also go into the base-data field
		// named by the uppercase dimension number.
		buildDefaultF7Data();
		getF7ModelCache().forEach((f7Key, dimScop) -> {
			if (!CollectionUtils.isEmpty(dimScop.getDimensionMembers())) {
				getModel().setValue(f7Key, dimScop.toString());
				if (f7Key.startsWith("bcm_audittrialmembertree") || f7Key.startsWith("bcm_processmembertree")) {
					getModel().setValue(dimScop.getDimension().getNumber().toUpperCase(Locale.ENGLISH),
							dimScop.getDimensionMembers().stream().map(e -> e.getId()).toArray());
				}
				this.getView().updateView(f7Key);
			}
		});
		// 设置流程默认成员
		setDefaultProcessValue();
		// 更新维度成员缓存
		getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
	}

	/**
	 * Seeds the scopes in one of two modes. In EDIT mode it loads the saved plan header and its
	 * member entry rows. Otherwise it reads the "orgRange" and "f7Cache" open parameters. In both
	 * modes it finishes by calling the business-type hook.
	 */
	private void buildDefaultF7Data() {
		Map<String, DimensionScope> f7Models = getF7ModelCache();
		if (OPENTYPE_EDIT.equals(this.getView().getFormShowParameter().getCustomParam("pageopentype"))) {
			// The select list starts with the header fields, whose trailing comma lets the entry
			// fields follow directly.
			String selectProperties = this.getHeadSelector()
					+ "commembentry," + "commembentry.comdimension," + "commembentry.comdimension.membermodel,"
					+ "commembentry.comdimension.number," + "commembentry.commembid,"
					+ "commembentry.range," + "commembentry.pid," + "commembentry.commonfield";
			DynamicObject plan = BusinessDataServiceHelper.loadSingle(this.getFormCustomParam("pkId"),
					"bcm_rptadjustqueryplan", selectProperties);
			getPageCache().put("pkId",""+getFormCustomParam("pkId"));
			setHeadData(plan);
			for (DynamicObject dd : plan.getDynamicObjectCollection("commembentry")) {
				DynamicObject dimension = dd.getDynamicObject("comdimension");
				dimension.getString("membermodel");
				String dimNumebr = dimension.getString("number");
				String commonfields = dd.getString("commonfield");
				// Matches by substring; for example the number "Year" selects the first key that
				// contains "year".
				String key = sugarF7Key(dimNumebr, f7Models.keySet());
				DimensionScope dimScope = getF7ModelCache().get(key);
				long pid = dd.getLong("pid");
				Long mid = dd.getLong("commembid");
				int range = dd.getInt("range");
				//对于预制维度的属性而言
				if(StringUtils.isNotEmpty(commonfields)) {
					for(String str : commonfields.split(";")) {
						dimScope.addDimPreAttribute(str, range);
					}
				}else{
					// A non-zero pid takes precedence over commembid; for example pid 0 and
					// commembid 1001 store member 1001.
					dimScope.addDimeMemRange(pid == 0 ? mid : pid, range);
				}
			}

		} else {
			String opentype = (String) this.getFormCustomParam("opentype");//自定义参数
			String orgCahce = (String) this.getFormCustomParam("orgRange");
			Map<String,Object> f7KeyMap =  null;
			if(StringUtils.isNotEmpty(opentype) || this.getFormCustomParam("f7Cache") != null) {
				f7KeyMap =  SerializationUtils.fromJsonString((String) this.getFormCustomParam("f7Cache"),Map.class);
			}
			if(StringUtils.isNotEmpty(orgCahce)) {
				// orgRange is a byte-serialized set of entity member ids; defaults apply only when
				// it resolves to exactly one organization.
				Set<Long> orgSet = (Set<Long>) ObjectSerialUtil.deSerializedBytes(orgCahce);
				Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "isleaf,id,number,name,currency.number",
						new QFilter("id", "in", orgSet).toArray());
				if(orgMap.size()==1) {
					DynamicObject orgDy = orgMap.values().iterator().next();
					// 单组织且为叶子节点的情况下，直接设置组织成员的范围10的值
					if(orgDy.getBoolean("isleaf")) {
						String key = sugarF7Key("Entity", f7Models.keySet());
						DimensionScope dimensionScope = f7Models.get(key);
						dimensionScope.addDimeMemRange(orgDy.getLong("id"), RangeEnum.VALUE_10.getValue());
					}else {
						getModel().setValue("entity", orgDy);
					}
					// 根据组织的币种设置币种成员
					QFilter qf = new QFilter("model", "=", this.getModelId());
					qf.and("number","=",orgDy.getString("currency.number"));
					DynamicObject curr = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
							"id,number,name", qf.toArray());
					if (curr != null) {
						String key = sugarF7Key("Currency", f7Models.keySet());
						DimensionScope dimensionScope = f7Models.get(key);
						dimensionScope.addDimeMemRange(curr.getLong("id"), RangeEnum.VALUE_10.getValue());
					}
				}
			}

			if(f7KeyMap != null){
				for (String dimNumebr : defaultF7Number) {
					String key = sugarF7Key(dimNumebr, f7Models.keySet());
					DimensionScope dimensionScope = f7Models.get(key);
					// Dimensions absent from f7Cache are skipped. Values pass through
					// String.valueOf so that both numeric and string JSON values convert to a
					// long.
					if(f7KeyMap.get(dimNumebr) == null){
						continue;
					}
					long membid = LongUtil.toLong(String.valueOf(f7KeyMap.get(dimNumebr)));
					// 单成员的范围固定为10
					dimensionScope.addDimeMemRange(membid, RangeEnum.VALUE_10.getValue());
				}

			}
			this.getModel().setValue("journaltype",getFormCustomParam("journaltype"));
		}
		// Protected hook that subclasses can override; here it only enables the business type
		// field.
		bussnessTypeControl(this.getModel());
	}

	protected void bussnessTypeControl(IDataModel dataModel){
		this.getView().setEnable(true, new String[]{"bussnesstype"});
	}


	/**
	 * 按打开类型设置流程维度默认成员
	 */
	private void setDefaultProcessValue() {
		// Without an open type nothing is added. Otherwise AdjustTypeEnum supplies the process
		// numbers, and each one found in the model is added at range 10. Numbers returning
		// NotFoundTreeNode are skipped, and the field text is rewritten either way.
		String opentype = (String) this.getFormCustomParam("opentype");
		if(StringUtils.isEmpty(opentype)) {
			return;
		}
		AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
		String key = sugarF7Key(DimEntityNumEnum.PROCESS.getNumber(), getF7ModelCache().keySet());
		DimensionScope dimensionScope = getF7ModelCache().get(key);
		type.getNumbers().stream().forEach(e->{
			IDNumberTreeNode node = MemberReader.findProcessMemberByNum(
					this.getAdjustQueryService().getCxt().getModelNumber(), e);
			if(node !=IDNumberTreeNode.NotFoundTreeNode) {
				dimensionScope.addDimeMemRange(node.getId(), RangeEnum.VALUE_10.getValue());
			}
		});
		getModel().setValue(key, dimensionScope.toString());
		this.getView().updateView(key);
	}

	private String getHeadSelector() {
		// Must end with a comma because buildDefaultF7Data appends entry field names directly
		// after it.
		return "name,number,applyscope,description,model,status,journaltype,modifier,modifytime,creator,createtime,bussnesstype,entity,sourcetype,";
	}

	/**
	 * Copies the loaded plan's header values into the form model field by field.
	 */
	protected void setHeadData(DynamicObject dyob) {
		this.getModel().setValue("name", dyob.getLocaleString("name"));
		this.getModel().setValue("number", dyob.getString("number"));
		this.getModel().setValue("applyscope", dyob.getString("applyscope"));
		this.getModel().setValue("description", dyob.getLocaleString("description"));
		this.getModel().setValue("model", dyob.getDynamicObject("model"));
		this.getModel().setValue("status", dyob.get("status"));
		this.getModel().setValue("journaltype", dyob.get("journaltype"));
		this.getModel().setValue("creator", dyob.get("creator"));
		this.getModel().setValue("createtime", dyob.get("createtime"));
		this.getModel().setValue("bussnesstype", dyob.get("bussnesstype"));
		this.getModel().setValue("sourcetype", dyob.get("sourcetype"));
		this.getModel().setValue("entity", dyob.get("entity"));
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {

		super.onGetControl(e);
		doOnGetControlBody(e);
	}

	/**
	 * The dynamic fields have no controls in the form metadata, so a TextEdit is built on demand
	 * for any key with the prefix. Registering this plugin as its click listener routes clicks to
	 * doClickBody, and the model id is refreshed in KEY_MODEL_ID for the picker caption.
	 */
	protected void doOnGetControlBody(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		if (ctrlKey.startsWith(f7KeyPrefix)) {
			TextEdit edit = new TextEdit();
			edit.setKey(ctrlKey);
			edit.setModel(getModel());
			edit.setView(getView());
			edit.setDraggable(true);// 如果需要则String控件可拖拽
			edit.setDroppable(true);
			edit.addClickListener(this);
			e.setControl(edit);
			getPageCache().put("KEY_MODEL_ID",String.valueOf(getModelId()));
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// Replaces the form's entity type with a clone of the original, the type that
			// bindCtrlMapping later adds the dynamic text properties to; a clone failure is
			// rethrown unchecked.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		doClickBody(evt);
	}

	/**
	 * The suffix checks must come before the prefix check, because audit-trail and process keys
	 * also start with "bcm_". Those two fields open their base-data multi-select with a filter
	 * instead of the member picker.
	 */
	protected void doClickBody(EventObject evt) {

		String key = ((Control) evt.getSource()).getKey();

		if (key.endsWith("_audittrail")) {
			MulBasedataEdit ed = (MulBasedataEdit) getControl("audittrail");
			setAuditTrailDefaultFilter(ed);
			ed.click();
		} else if (key.endsWith("_process")) {
			MulBasedataEdit ed = (MulBasedataEdit) getControl("process");
			ed.setQFilter(setProcessDefaultFilter());
			ed.click();
		} else if (key.startsWith(f7KeyPrefix)) {
			FormShowParameter para = null;
				para = new FormShowParameter();

			if(key.contains("bcm_icmembertree")) {
				para.setFormId("bcm_mulmemberf7_tem_ic");
			}else{
				para.setFormId("bcm_multiplememberf7_adj");
			}
			para.getOpenStyle().setShowType(ShowType.Modal);
			Map<String, Object> params = new HashMap<>(16);
			// The picker receives the dimension seq, the field key as "sign", and the current
			// members as JSON under the field key so that it can preselect them; "opentype" is
			// added only when an entity is set.
			int paramvalue = getF7ModelCache().get(key).getDimension().getSeq();
			params.put("dimension", paramvalue + "");
			params.put("sign", key);
			params.put(key, SerializationUtils.toJsonString(getF7ModelCache().get(key).getdimMembers()));
			if (getModel().getValue("entity") != null) {
				params.put("opentype", "adjust,elim");
			}
			para.setCustomParams(params);
			// 内部单位成员页面尺寸设置
			if(key.contains(KEY_ICMEMBERTREE_INTERNALCOMPANY)){
				StyleCss inlineStyleCss = new StyleCss();
				inlineStyleCss.setHeight("730");
				inlineStyleCss.setWidth("1380");
				para.getOpenStyle().setInlineStyleCss(inlineStyleCss);
			}
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			String modelId = pageCache.get("KEY_MODEL_ID");
			para.setCaption(String.format("%1$s - %2$s",QueryDimensionServiceHelper.getDimByDseq(paramvalue,modelId).getString("name"),ResManager.loadKDString("成员选择","RptAdjustQueryEditPlugin_3","fi-bcm-formplugin",new Object[0])));
			// The field key becomes the callback action id, which is how doClosedCallBackBody
			// knows which scope to rewrite.
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			para.setCloseCallBack(closeCallBack);
			this.getView().showForm(para);
		}
	}

	/**
	 * Builds the process picker filter: model, AND read-or-write permission, AND the numbers DADJ
	 * or DEJE. When exactly one CCTotal member exists, the last part also accepts any leaf whose
	 * longnumber starts with CCTotal's longnumber followed by "!".
	 */
	protected QFilter setProcessDefaultFilter() {
		QFilter modelFilter = new QFilter("model", "=", this.getModelId());
		QFilter spFilter = new QFilter("number","in",new String[]{"DADJ","DEJE"});
		QFilter ccTotalFilter = new QFilter("model", "=", this.getModelId());
		ccTotalFilter.and("number","=","CCTotal");
		DynamicObjectCollection realCol = QueryServiceHelper.query("bcm_processmembertree", "id,number,longnumber", new QFilter[]{ccTotalFilter});
		if(realCol.size() == 1){
			QFilter adjFilter = new QFilter("model", "=", this.getModelId());
			adjFilter.and("isleaf","=","1");
			adjFilter.and("longnumber","like",realCol.get(0).getString("longnumber") + "!%");
			spFilter.or(adjFilter);
		}
		QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(MemberReader.getDimensionIdByNum(getModelId(), "Process"), "bcm_processmembertree", "id");
		modelFilter.and(readOrWritePermFilter);
		return modelFilter.and(spFilter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		doPropertyChangedBody(e);
	}

	protected void doPropertyChangedBody(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only an empty string clears a dynamic field's scope; non-empty text typed into the field
		// changes nothing here. Clearing the audit-trail or process text also nulls the matching
		// base-data field.
		if (key.startsWith(f7KeyPrefix)) {
			if (e.getChangeSet()[0].getNewValue() instanceof String
					&& StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())) {
				DimensionScope dimScope = getF7ModelCache().get(key);
				dimScope.clear();
				getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
				// 如果移除了审计线索和流程维度的成员，需要同步清空对应的基础资料字段
				if (key.startsWith("bcm_audittrialmembertree") || key.startsWith("bcm_processmembertree"))
					this.getView().getModel().setValue(
							key.startsWith("bcm_audittrialmembertree") ? "audittrail"
									: "process",
							null);
				return;
			}
		} else if ("audittrail".equals(key) || "process".equals(key)) {
			String realkey = sugarF7Key(key, getF7ModelCache().keySet());
			DimensionScope dimScope = getF7ModelCache().get(realkey);
			dimScope.clear();
			DynamicObjectCollection doc = (DynamicObjectCollection) (e.getChangeSet()[0].getNewValue());
			if (doc != null && !doc.isEmpty()) {//如果为空，相当于清除范围值
				for (DynamicObject obj : doc) {
					dimScope.addDimeMemRange(((DynamicObject) obj.get("fbasedataid")).getLong("id"), RangeEnum.VALUE_10.getValue());
				}
				getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
			}else{
				//为空的话直接更新缓存
				getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
			}
			getModel().setValue(realkey, dimScope.toString());
		}
		else if("bussnesstype".equals(key)) {
		}
	}	


	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		doClosedCallBackBody(evt);
	}

	protected void doClosedCallBackBody(ClosedCallBackEvent evt) {
		// The action id is the field key set in doClickBody.
		String key = evt.getActionId();
		String actionId = evt.getActionId();
		if (key.startsWith(f7KeyPrefix)) {
			 Object returnData = evt.getReturnData();
            // A null return means the picker closed without confirming, so the current selection
            // is kept.
            if( returnData == null){
                return;
            }
            // An empty return clears the field, its scope and the cached copy.
            if(ObjectUtils.isEmpty(returnData)){
                getModel().setValue(actionId,null);
                getF7ModelCache().get(key).clear();
                getPageCache().put("f7MapCacheKey",SerializationUtils.serializeToBase64(getF7ModelCache()));
                return;
            }
			DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();// 返回值
            if (doc != null) {
                DimensionScope dimScope = getF7ModelCache().get(key);
                dimScope.clear();
                doc.stream().forEach(e -> {
                    e.getLong(6);
                    // Each returned row is read by position: index 4 is the id, 5 is the range and
                    // 2 is the number.
                    long id = e.getLong(4);
                    int scope = e.getInt(5);
                    String number = e.getString(2);
                    // In the Process dimension, ADJT is not stored itself but expands to the ADJ
                    // and DADJ members, each at range 10 when found.
                    if("Process".equals(dimScope.getDimension().getNumber()) && "ADJT".equalsIgnoreCase(number)) {
                        // 调整流程的特殊处理，传ADJT默认同时选中ADJ和DADJ流程
                        Arrays.asList("ADJ", "DADJ").stream().forEach(a->{
                            IDNumberTreeNode node = MemberReader.findProcessMemberByNum(
                                    this.getAdjustQueryService().getCxt().getModelNumber(), a);
                            if(node !=IDNumberTreeNode.NotFoundTreeNode) {
                                dimScope.addDimeMemRange(node.getId(), RangeEnum.VALUE_10.getValue());
                            }
                        });
                    }else{
                        // A non-zero id with fewer than four digits is stored by number as a
                        // preset attribute; for example id 12 becomes an attribute, while id 1000
                        // or 0 is stored as a member range.
                        if (id != 0 && Long.valueOf(id).toString().length() < 4) {
                            dimScope.addDimPreAttribute(number, scope);
                        } else {
                            dimScope.addDimeMemRange(id, scope);
                        }
                    }
                });

                getModel().setValue(actionId, dimScope.toString());
                getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
            }
		}

	}

	/**
	 * Limits the audit-trail picker to leaf members of the current model with datasource "3" that
	 * the user may read or write.
	 */
	protected void setAuditTrailDefaultFilter(BasedataEdit ed) {
		QFilter filter1 = new QFilter("model", "=", this.getModelId());
		filter1.and("isleaf", "=", "1");
		filter1.and("datasource", "=", "3");
		QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(MemberReader.getDimensionIdByNum(getModelId(), "AuditTrail"), "bcm_audittrialmembertree", "id");
		filter1.and(readOrWritePermFilter);
		ed.setQFilter(filter1);
	}
	
	/**
	 * Puts scenario, year and period in slots 0 to 2 and the remaining dimensions from slot 3 on,
	 * in list order. Each of the three must appear exactly once; if one is missing, its slot stays
	 * null and the others overrun the array.
	 */
	protected Dimension[] sortDynaCollection(List<Dimension> coll) {

		Dimension[] darrays = new Dimension[coll.size()];
		Dimension dd;
		Iterator<Dimension> iter = coll.iterator();
		int index = 3;
		while (iter.hasNext()) {
			dd = iter.next();
			switch (dd.getNumber().toLowerCase(Locale.ENGLISH)) {
			case "scenario":
				darrays[0] = dd;
				break;
			case "year":
				darrays[1] = dd;
				break;
			case "period":
				darrays[2] = dd;
				break;
			default:
				darrays[index++] = dd;
			}
		}
		return darrays;
	}
	
	/**
	 * Adds a text property for every cached field key the entity type lacks, so that values can be
	 * set on the dynamic fields after a request rebuilds the plugin.
	 */
	private void bindCtrlMapping() {
		
		String f7MapFields = getPageCache().get("f7MapFields");
		if (StringUtils.isEmpty(f7MapFields)){
			return;
		}
		// 存放当前面板所包含的控件key
		String[] fields = f7MapFields.split(";");
		
		MainEntityType mainEntityType = getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		
		// 遍历默认控件
		for (String field : fields) {
			if (!props.containsKey(field)) {
				TextEditElement.addTextFieldToMainEntity(this.getControl("fieldsetpanelap"), mainEntityType, null, field,
						getModel(), getView(), false);
			}
		}
	}

	/**
	 * 添加F7控件
	 * @param pageviewpanel
	 */
	private void addF7Items(ContainerAp<Container> pageviewpanel) {

		// Each dimension gets a field keyed "<membermodel>_<lowercase number>", for example
		// "bcm_entitymembertree_entity", and a fresh empty scope under the same key. Scenario,
		// Year and Period are required, and fire-update is on so that edits reach
		// doPropertyChangedBody.
		Map<String, DimensionScope> f7keys = new HashMap<>(16);
		// 按照预设维度排序，获取维度对应的F7实体key，需要有一个map维护
		for (Dimension e : sortDynaCollection(getAdjustQueryService().getCxt().getDimensions())) {
			EntryFieldAp f7Field = new EntryFieldAp();
			// 支持多语
			f7Field.setName(new LocaleString(e.getName()));
			if("bcm_entitymembertree".equals(e.getMembermodel())){
				f7Field.setName(ResManager.getLocaleString("入库组织","RptAdjustQueryEditPlugin_5","fi-bcm-formplugin"));
			}
			String f7Key = e.getMembermodel() + "_" + e.getNumber().toLowerCase(Locale.ENGLISH);
			f7keys.put(f7Key, new DimensionScope(getModelId()+"", e));
			f7Field.setKey(f7Key);
			f7Field.setLabelDirection("v");
			f7Field.setShowTitle(false);
			Field<?> basedata = new TextField();
			// 场景、年度、期间为必录
			if("Scenario".equals(e.getNumber()) || "Period".equals(e.getNumber()) || "Year".equals(e.getNumber())){
				basedata.setMustInput(true);
			}
			((TextField) basedata).setEditStyle(1);// 多选
			f7Field.setShowTitle(true);
			f7Field.setField(basedata);
			f7Field.setFieldTextAlign("center");
			f7Field.setAlignSelf("center");
			f7Field.setTextAlign("left");
			f7Field.setFontSize(12);
			Style style = new Style();
			Margin margin = new Margin();
			margin.setRight("10px");
			margin.setTop("20px");
			margin.setBottom("10px");
			style.setMargin(margin);
			f7Field.setStyle(style);
			f7Field.setFireUpdEvt(true);// 数据改变是否触发数据绑定事件
			pageviewpanel.getItems().add(f7Field);
		}
		// 将f7key缓存到pagecache
		setF7DimModels(f7keys);
	}
	
	private void initPageViewPanel() {
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		fieldsetpanelap.setKey("fieldsetpanelap");
		fieldsetpanelap.setGrow(0);
		fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("通用维度","RptAdjustQueryEditPlugin_4","fi-bcm-formplugin",new Object[0])));
		// The fields are built into metadata and then pushed to the client as control metadata,
		// because the panel has no design-time fields.
		addF7Items((ContainerAp) fieldsetpanelap);
		this.getView().updateControlMetadata("fieldsetpanelap",fieldsetpanelap.createControl());
		// 缓存动态字段
		StringBuilder sb = new StringBuilder();
		// Caches the field keys as a ";"-joined list such as "a;b"; bindCtrlMapping splits it on
		// later requests.
		for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
			if (ap.getKey().startsWith(f7KeyPrefix)) {
				if (sb.length() > 0) {
					sb.append(";");
				}
				sb.append(ap.getKey());
			}
		}
		getPageCache().put("f7MapFields", sb.toString());// 缓存面板所有控件的key
		this.getView().updateView("fieldsetpanelap");
	}
	
	protected void setEnable() {
		// The model field is always read-only; an edited plan also keeps its number and apply
		// scope fixed.
		this.getView().setEnable(false, "model");
		if(OPENTYPE_EDIT.equals(this.getView().getFormShowParameter().getCustomParam("pageopentype"))) {
			this.getView().setEnable(false, "number","applyscope");
		}
	}


	protected String sugarF7Key(String dimNumber, Collection<String> f7keys) {
		// Returns the first key that contains the lowercase dimension number, following the
		// collection's iteration order, or null when none matches; callers use the result
		// directly, so the dimension must have a field.
		return f7keys.stream().filter(f7key -> f7key.contains(dimNumber.toLowerCase(Locale.ENGLISH))).findFirst()
				.orElse(null);
	}
}
