/*
 * Backs a form that edits a reusable adjustment and offset entry template stored as
 * bcm_adjusttemplate. The template model is read lazily from the page cache or from a serialized
 * form parameter, and the dimension entries of the current adjust model are copied into it. Saving
 * has three steps: btn_save1 runs the spread validators, the client is asked for the spreadsheet
 * JSON, and actionSave then writes the record inside one transaction, replacing any existing row.
 * Field edits set a modified flag, and closing the form while that flag is set prompts the user to
 * save.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleNewController;
import kd.fi.bcm.business.adjust.controller.AdjustStyleNewContext;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustSrcPageControlEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AbstractSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;

public class RptAdjustTemplateNewPlugin extends RptAdjustOffsetPlugin {
	
	/**
	 * Cached for this plugin instance only; getAdjustTemplateModel fills it, and the page cache
	 * key "adjusttmp_model" carries the model between requests.
	 */
	private AdjustTemplateModel adjusttemplate;

	@SuppressWarnings("rawtypes")
	@Override
	protected void initSpreadValidators(AdjustSpreadValidatorExecute execute) {
		super.initSpreadValidators(execute);
		switch (execute.getOperationKey()) {
		case "btn_save1":
			execute.addValidator(new AbstractSpreadValidator() {

				@Override
				protected void beforeValidate() {

				}

				@Override
				protected void dealValidate() {
					Object number = RptAdjustTemplateNewPlugin.this.getModel().getValue("number");
					if (number == null) {
						addErrorMessage(-1, ResManager.loadKDString("编码不能为空。", "RptAdjustTemplateNewPlugin_1", "fi-bcm-formplugin", new Object[0]));
						return;
					} else {
						if (!BCMNumberRule.checkNumber(number.toString())) {
							addErrorMessage(-1,
									ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，"
											+ "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
											"LinkageMappingImport_3", "fi-bcm-formplugin", new Object[0]));
							return;
						}
					}
					Object name = RptAdjustTemplateNewPlugin.this.getModel().getValue("name");
					if (name == null) {
						addErrorMessage(-1, ResManager.loadKDString("名称不能为空。", "RptAdjustTemplateNewPlugin_2", "fi-bcm-formplugin", new Object[0]));
						return;
					}
					// The template's own id is excluded, so saving an existing template again with
					// an unchanged number does not count as a duplicate of itself.
					QFBuilder qfBuilder = new QFBuilder("id","!=",RptAdjustTemplateNewPlugin.this.getAdjustTemplateModel().getId());
					qfBuilder.and("model","=",getModelId());
					qfBuilder.and("number","=",number);
					boolean exist = QueryServiceHelper.exists("bcm_adjusttemplate", qfBuilder.toArray());
					if(exist){
						addErrorMessage(-1, ResManager.loadKDString("编码已存在。", "RptAdjustTemplateNewPlugin_3", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}

				@Override
				protected String getValidatorKey() {
					return null;
				}
			});
			// Runs after the field checks above and validates the dimension members entered in the
			// spreadsheet.
			execute.addValidator(new AdjustCheckDimMemSpreadValidator());
			break;
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		initAdjustTemplate();
		getAdjustModel().setSpreadJson(null);
		// 初始化
		getAdjustModel().setId(0L);
		getAdjustModel().setMultiplecurrency("0");
		getAdjustModel().setCvtBeforeCurrencyId(0L);
		getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
		// When the caller passes "entrysheet", it becomes the initial entry data of the new adjust
		// model.
		if (getView().getFormShowParameter().getCustomParams().containsKey("entrysheet")) {
			getAdjustModel().setData(getView().getFormShowParameter().getCustomParam("entrysheet"));
		}
		cacheAdjustModel(getAdjustModel());
		super.afterCreateNewData(e);
		getView().setVisible(Boolean.FALSE, new String[] { "btn_showcalcount", "btn_copy", "btn_showsamecolmun", "btn_spiltscrean" });
		// 校验权限
		if (!PermissionServiceImpl.getInstance(getAdjustTemplateModel().getId()).isAdmin()
				&& getDataPerm() == PermEnum.READWRITE.getValue()) {
			boolean isOwnerOrg = getAdjustTemplateModel().getPermClass() == null
					|| getAdjustTemplateModel().getPermClass() == 0
					|| PermClassEntityHelper.isHasWritePerm("bcm_adjusttemplate", getAdjustTemplateModel().getModelId(), getAdjustTemplateModel().getId());
			if(!isOwnerOrg)
				setDataPerm(PermEnum.READONLY.getValue());
			else {
				isOwnerOrg = getAdjustTemplateModel().getTemplateCatalogId() == null
					|| getAdjustTemplateModel().getTemplateCatalogId() == 0
					|| PermClassEntityHelper.isHasWritePerm("bcm_templatecatalog", getAdjustTemplateModel().getModelId(), getAdjustTemplateModel().getTemplateCatalogId());
				if(!isOwnerOrg)
					setDataPerm(PermEnum.READONLY.getValue());
			}
		}
		refreshCommonUseReportShowStyle();
	}
	
	private void refreshCommonUseReportShowStyle() {
		// The context gets the model id plus three zero ids, and its data-permission flag is true
		// only when the page is read-write.
		AdjustStyleNewContext complexStyleModel = new AdjustStyleNewContext(getModelId(),0L,0L,0L);
		complexStyleModel.setSrcPage(AdjustSrcPageControlEnum.CommonUseReport);
		complexStyleModel.setDataPerm(getDataPerm() == PermEnum.READWRITE.getValue());
		AdjustShowStyleNewController.refreshCommonUseReportShowStyle(getView(), complexStyleModel,getAdjustTemplateModel());
	}
	
	@Override
	protected void refreshSheetData() {
		refreshSheetDataBySm(getEffectiveSheet());
		refreshCommonUseReportShowStyle();
		// The column index of the olaporg dimension comes from createOrGetIndexMap, and that
		// column is hidden in the sheet.
		getAdjustSheetHandler().setColumnVisible(new int[]{createOrGetIndexMap().get("olaporg")}, false);//隐藏内部单位维度列
	}
	@Override
	protected void dealDimSetting(ClosedCallBackEvent evt) {
		super.dealDimSetting(evt);
		refreshCommonUseReportShowStyle();
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void dealMsg(CommandParam com) {
		// Only the "returnEntry" operation is handled; its first parameter is a map of entries,
		// and only its values are appended to the report.
		if ("returnEntry".equals(com.getOperation())) {
			List<Object> param = com.getParam();
			Map<String, Map<String, Object>> entryList = (Map) param.get(0);
			addEntryToReport(new ArrayList<>(entryList.values()));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// The permission check runs for every item key before dispatch, including keys passed to
		// the parent.
		checkPerm(key);
		switch (key) {
		case "btn_save1":
			// Validation and the save request are separate steps: the record is written later in
			// actionSave, once the client returns the spreadsheet JSON.
			spreadValidate("btn_save1");
			invokeSaveEvent(null);
			break;
		default:
			super.itemClick(evt);
		}
	}

	@Override
	public void invokeSaveEvent(String saveStatus) {
		Map<String, String> params = new HashMap<>(16);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
	}

	private void initAdjustTemplate() {
		// With no template model there is nothing to sync, so the form fields and the cache stay
		// untouched.
		if(getAdjustTemplateModel()==null)
			return;
		getModel().setValue("linkcreatetype", getAdjustModel().getLinkCreateType());
		getModel().setValue("balancetype", getAdjustTemplateModel().getBalanceType());//借贷方向
		getModel().setValue("permclass", getAdjustTemplateModel().getPermClass());//权限分类
		getModel().setValue("templatecatalog", getAdjustTemplateModel().get("templatecatalog"));//模板目录
		getAdjustTemplateModel().setOwnerOrg(getAdjustModel().getMergeId());
		// The entries are cleared before copying, so repeated calls from afterCreateNewData and
		// actionSave do not pile up duplicate dimension entries.
		getAdjustTemplateModel().getCommDimensionEntries().clear();
		getAdjustTemplateModel().getSpreadDimensionEntries().clear();
		// 复制通用维度和表格维度
		getAdjustModel().getCommDimensionEntries().forEach(p -> getAdjustTemplateModel().addCommDimensionEntries(p));
		getAdjustModel().getSpreadDimensionEntries().forEach(p -> getAdjustTemplateModel().addSpreadDimensionEntries(p));
		// Written back to the page cache so that later requests deserialize this updated copy
		// rather than the original parameter.
		cacheAdjustTemplateModel(getAdjustTemplateModel());
	}
	
	protected void cacheAdjustTemplateModel(AdjustTemplateModel model) {
		getPageCache().put("adjusttmp_model", toByteSerialized(model));
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Any field change marks the page as modified; beforeClosed relies on this flag to decide
		// whether to prompt.
		setModifyStatus(true);
	}
	
	protected AdjustTemplateModel getAdjustTemplateModel() {
		// Lookup order is the field, then the page cache, then the serialized custom parameter. A
		// template whose id is not yet in the database is marked modified, so closing it prompts a
		// save.
		if (adjusttemplate == null) {
			// 1. 先读缓存 
			String serial = getPageCache().get("adjusttmp_model");
			if (serial == null) { // 2. 没缓存 
				serial = (String) getView().getFormShowParameter().getCustomParam("adjusttmp_model");//默认从传入的系列化的字符串转化
				DynamicObject dy = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("bcm_adjusttemplate", serial);
				adjusttemplate = new AdjustTemplateModel();
				adjusttemplate.loadDynaObj2Model(dy);
				
				cacheAdjustTemplateModel(adjusttemplate);
				if (!QueryServiceHelper.exists("bcm_adjusttemplate", dy.getLong("id")))
					setModifyStatus(true);
			} else {// 3. 有缓存
				adjusttemplate = (AdjustTemplateModel) deSerializedBytes(serial);
			}
		}
		return adjusttemplate;
	}
	
	@Override
	public void setDefaultValue() {
		Long modelId=(Long)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		Map<String, String> cache = new HashMap<>(16);
		// The model field and its page-cache entry are set only for a nonzero model id; the adjust
		// model receives the id either way.
		if(modelId!=0) {
			getModel().setValue("model", modelId);
			cache.put("KEY_MODEL_ID", String.valueOf(modelId));
		}
		getAdjustModel().setModelId(modelId);
		getModel().setValue("bussnesstype", getAdjustTemplateModel().getBussnesstype());
		getModel().setValue("balancetype", getAdjustTemplateModel().getBalanceType());
		getModel().setValue("templatecatalog", getAdjustTemplateModel().get("templatecatalog"));
		getModel().setValue("businesstypetext", BusinessTypeEnum.searchByName(getAdjustTemplateModel().getBussnesstype()).getText());
		getModel().setValue("name", getAdjustTemplateModel().getName());
		getModel().setValue("number", getAdjustTemplateModel().getNumber());
		getModel().setValue("journaltype", getAdjustTemplateModel().getJournaltype());
		getModel().setValue("description", getAdjustTemplateModel().getDescription());
		getModel().setValue("entity", getAdjustTemplateModel().getOwnerOrg());
		// A merge id of 0 takes the default consolidation org. Otherwise the cslscheme of that
		// merge member is copied into the field and into the form parameter, and the form
		// parameter is re-cached so the value persists.
		if(getAdjustModel().getMergeId()==0)
			getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
		else {
			DynamicObject merge = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
					new QFilter("id", "=", getAdjustModel().getMergeId()).toArray());
			if (merge != null) {
				getModel().setValue("cslscheme", merge.getLong("cslscheme"));
				getView().getFormShowParameter().setCustomParam("cslscheme", merge.getLong("cslscheme"));
				getView().cacheFormShowParameter();
			}
		}
		// The page cache gets the model id only when it was set above; then the adjust model and
		// the spread model are cached.
		getPageCache().put(cache);
		cacheAdjustModel(getAdjustModel());
		cacheSpreadModel();
	}
	
	
	@Override
	public void actionSave(String spreadJson) {
		// Copies the form fields into the template: journaltype is parsed as an integer,
		// balancetype falls back to "1" when empty, and permclass becomes its id or null.
		getAdjustTemplateModel().setBussnesstype(getAdjustModel().getBussnesstype());
		getAdjustTemplateModel().setJournaltype(Integer.parseInt(getValue("journaltype").toString()));
		getAdjustTemplateModel().setName(getValue("name").toString());
		getAdjustTemplateModel().setNumber(getValue("number").toString());//编码
		getAdjustTemplateModel().setBalanceType(getValue("balancetype")==null?"1":getValue("balancetype").toString());//借贷方向
		DynamicObject permClass = (DynamicObject) getValue("permclass");
		getAdjustTemplateModel().setPermClass(permClass==null?null:permClass.getLong("id"));//权限组
		// 模板目录
		getAdjustTemplateModel().setTemplateCatalogId(LongUtil.toLong(getAdjustModel().getTemplatecatalog()));

		// Dimensions are copied again, then every entry id is zeroed so the entries are written as
		// new rows, because an existing record is deleted before the save.
		initAdjustTemplate();
		getAdjustTemplateModel().getSpreadDimensionEntries().forEach(p -> p.setId(0L));
		getAdjustTemplateModel().getCommDimensionEntries().forEach(p -> p.setId(0L));
		DynamicObject dy = getAdjustTemplateModel().genDynamicObject();
		// spreadjson holds the serialized adjust model, and data holds the serialized spread cell
		// model.
		dy.set("spreadjson", toSerialAdjustModel(getAdjustModel()));//调整分录
		dy.set("data", getSpreadModelSerial());//CellModel
		String modelNum = MemberReader.findModelNumberById(getModelId());
		SchemeContext schemeContext = new SchemeContext(getModelId());
		// Each spread member entry gets the id of the member found by the dimension's number, used
		// here as both dimension number and member number, and its own id is cleared.
		dy.getDynamicObjectCollection("spreadmembentry").forEach(spread -> {
			Dimension dim = schemeContext.getDimensionById(spread.getLong("spreaddimension"));
			spread.set("spreadmembid", MemberReader.findMemberByNumber(modelNum, dim.getNumber(), dim.getNumber()).getId());
			spread.set("id", null);
		});
		java.util.Date now=TimeServiceHelper.now();
		Long userId=LongUtil.toLong(RequestContext.get().getUserId());
		// If the id already exists, the old row is deleted and the modifier and modify time are
		// set; otherwise a new global id with creator and create time is used. Any exception marks
		// the transaction for rollback and is rethrown as KDBizException.
		try (TXHandle tx = TX.required()) {
			try {
				Long id = getAdjustTemplateModel().getId();
				if (QueryServiceHelper.exists("bcm_adjusttemplate", id)) {
					DeleteServiceHelper.delete("bcm_adjusttemplate", new QFilter[] { new QFilter("id", "=", id) });
					getAdjustTemplateModel().setModifyTime(now);
					dy.set("modifytime",now);
					getAdjustTemplateModel().setModifierId(userId);
					dy.set("modifier", userId);
				} else {
					id = GlobalIdUtil.genGlobalLongId();
					getAdjustTemplateModel().setId(id);
					dy.set("id", id);
					getAdjustTemplateModel().setCreateTime(now);
					dy.set("createtime", now);
					getAdjustTemplateModel().setCreatorId(userId);
					dy.set("creator", userId);
				}
				SaveServiceHelper.save(new DynamicObject[] {dy});
				PermClassEntityHelper.savePermClass(dy);
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RptAdjustTemplateNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
			} catch (Exception ex) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(ex));
			}
		}
		// Runs only after the transaction completes: it clears the modified flag, re-caches the
		// template, and writes the operation log with the template number.
		setModifyStatus(false);
		cacheAdjustTemplateModel(getAdjustTemplateModel());
		writeMultiLangLogWithEntityNumber("bcm_adjusttemplate", OpItemEnum.SAVE.getOpMultiLangEnumBridge(),
				new OPDescMultiLangEnumBridge("常用调整抵销分录%s保存成功。", "RptAdjustTemplateNewPlugin_6", "fi-bcm-formplugin",
						OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { getAdjustTemplateModel().getNumber() })));
	}
	@Override
	protected void showFromView(String tab, String form) {
		// Opens bcm_adjusttemplate_tmp inside the given tab; getPageIdAndCache supplies the page
		// id, and the current model id and display flags are passed along.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(tab);
		formShowParameter.setFormId("bcm_adjusttemplate_tmp");
		formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "bcm_adjusttemplate_tmp", true));
		formShowParameter.setCustomParam("KEY_MODEL_ID",getAdjustModel().getModelId());
		formShowParameter.setCustomParam("notshoworgtab", false);
		formShowParameter.setCustomParam("iscross", true);
		getView().showForm(formShowParameter);
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Yes marks the window as closable, then validates and requests the save instead of
		// closing right away; No clears the modified flag and closes without saving.
		if("save_comfirm_temp".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				getPageCache().put("canCloseWindow", "true");
				spreadValidate("btn_save1");//获取保存内容，执行实际保存
				invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
				cacheTrueOrFalseFlag("close_window", false);
			}else {
				setModifyStatus(false);
				getView().close();
			}
		}
	}
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The prompt appears only when the page is modified and the user has operation permission
		// and btn_save permission (treated as 1 when absent). Showing the prompt cancels this
		// close; every other path releases the mutex lock.
		if (isModifyStatus()) {
			boolean isOperationPerm = getOperationPerm() && (int) getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
			if(isOperationPerm) {
				getView().showConfirm(
						ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[0]), 
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm_temp", this));
				e.setCancel(true);
			}else
				releaseMutexLock();
		} else {
			releaseMutexLock();
		}
	}
	
	@Override
	protected void setTitle() {
		Label titleControl = (Label)this.getControl("title");
		// The title reads "name ; business type", and the business type text is empty when
		// getBizType has no entry for it.
		StringJoiner sj = new StringJoiner(" ； ");
		sj.add(ResManager.loadKDString("名称|", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin", new Object[0]).concat(getAdjustTemplateModel().getName()))
		.add(ResManager.loadKDString("业务类型|", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin", new Object[0])
				.concat(AdjustBusinessTypeUtil.getBizType(getModelId()).getOrDefault(getAdjustTemplateModel().getBussnesstype(), "")));
		titleControl.setText(sj.toString());
	}
	@Override
	protected void setCommonTitle() {
		//常用调整抵销分录界面不设置通用标题
	}
	
	@Override
	public boolean isAdjustTemplatePage() {
		return true;
	}
}
