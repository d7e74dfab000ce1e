/*
 * Drives the business-rule editor form, where the rule script lives in a front-end control and not
 * in an ordinary field. The save, commit and exit buttons first ask that control for its text; the
 * reply arrives in customEvent as a RuleBase64 payload, is decoded into the "debug" field, and
 * then save, commit or close runs. Saving goes through invokeSaveAction, which also takes an edit
 * lock whose id sits in page cache until pageRelease frees it; after a successful Save,
 * afterDoOperation rewrites the rule's period-scope rows and process-allocation rows in one
 * transaction. Page cache carries the shared state: the selected processes as JSON, the last
 * loaded script, and the "isSpecialProcess" flag that makes save and commit ask before deleting
 * template allocations.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.util.RuleBase64;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.bizrule.QuickConstructConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.model.BcmGaiInitConfig;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.FormUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 *  <br> 业务规则编辑插件
 */
public class BizRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, IOperationLog {

	/**
	 * Used only to record a failed lock request in invokeSaveAction; every other failure is shown
	 * to the user instead.
	 */
	private static final Log LOG = LogFactory.getLog(BizRuleEditPlugin.class);
	/**
	 * Process member numbers a rule may keep when its execute type is ADJEJE_ONLY;
	 * getAdjEjeOnlyList turns them into member ids for the current model before
	 * allInAdjEjeOnlyList compares them.
	 */
	public static final List<String> ADJEJE_ONLY_LIST=Arrays.asList("ADJ","EJE","CADJ","CCADJ","DADJ","DEJE");

	/**
	 * Loaded on each call so the text follows the current language; shown by afterDoOperation when
	 * a Donothing operation keyed "excutescript" succeeds.
	 */
	private static String getBizruleSubmitMsg(){
		return ResManager.loadKDString("业务规则执行提交完成，点击业务规则-列表的工具栏执行情况按钮查看执行情况。",
				"BizRuleEditPlugin_3", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * None of these buttons acts directly: each invokes an operation whose key starts with
	 * "get_script_data", afterDoOperation turns it into a command for the script control, and the
	 * control's reply reaches customEvent, which runs the real save, commit or close.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		// 以下三个按钮先向前端获取脚本内容，再在customEvent中处理
		case "bar_save":
			getView().invokeOperation("get_script_data_save");
			break;
		case "bar_commit":
			// 运行状态在确认提交后于commitCallBack中设置为已提交
			getView().invokeOperation("get_script_data_commit");
			break;
		case "bar_exit":
			// Exit also fetches the script, and its reply falls into customEvent's final branch,
			// so "debug" is overwritten with the editor text just before the form closes.
			getView().invokeOperation("get_script_data");
			break;
        default:
            break;
		}
	}

	/**
	 * The permission check runs first for every toolbar key and throws KDBizException when denied,
	 * so nothing after it runs for a user without the right.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		this.checkPerm(key);
		boolean isCommon = isCommon();
		String alloprocess = (String) getModel().getValue("alloprocessid");
		String alloprocessname = (String) getModel().getValue("alloprocessname");
		switch (key) {
		case "bar_excute":
			// A new, unsaved rule has id 0, so execution needs both a stored row with this number
			// and a real id; unboxing also requires the field to hold a value.
			long bizRuleId = (Long) getModel().getValue("id");
			// 先保存过再执行
			if (!checkIsSave() || bizRuleId == 0) {
				getView().showTipNotification(
						ResManager.loadKDString("请先保存业务规则。",
								"BizRuleEditPlugin_4", "fi-bcm-formplugin", new Object[0]),
						3000);
				return;
			}
			// 语法校验
			String msg = BizRuleUtil.checkScriptGrammar(getModel().getValue("debug").toString());
			if (StringUtils.isNotEmpty(msg)) {
				getView().showMessage(
						ResManager.loadKDString("业务规则存在错误，请查看详细信息。",
								"BizRuleEditPlugin_5", "fi-bcm-formplugin", new Object[0]),
						msg, MessageTypes.Default);
				return;
			}
			// 公共规则不需要校验过程
			if (BizRuleUtil.checkAllProcessBeforeSave(isCommon, alloprocess, alloprocessname,
					!BizRuleConstant.EXECUTE_TYPE_CODES.contains(getModel().getValue("executetype").toString()))) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择分配过程。",
								"BizRuleEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Execution happens in a modal form; its result comes back through closedCallBack
			// under "execute_closecallback".
			executeBizRule();
			break;
		case "bar_executeinfo":
			showBizRuleExecuteInfoListForm();
			break;
		// Stores the model id in this page's cache and in the cache of the main view (or the
		// parent view when there is no main view), then asks the "GaiService" service to open its
		// side bar on that root page, preselected on the matching process.
		case "bar_airule":
			// 生成业务规则
			String modelId = ((DynamicObject)getModel().getValue("model")).getString("id");
			getPageCache().put("modelId",modelId);
			// Default process number, replaced by the form's "taskid" value only when that control
			// exists and holds a non-empty value.
			String td = "process-2503176A193267";
			if(getControl("taskid") != null){
				Object taskIdPage = getModel().getValue("taskid");
				if(taskIdPage != null && !StringUtils.isEmpty(taskIdPage.toString())){
					td = taskIdPage.toString();
				}
			}
			IFormView iFormView = getView().getMainView();
			if (iFormView == null)
			{
				iFormView = getView().getParentView();
			}
			iFormView.getPageCache().put("modelId",modelId);
			String rootPageId = iFormView.getPageId();
			// Looks the process up by number; when no row matches, the side bar is never opened
			// and the user sees no message.
			DynamicObjectCollection query = QueryServiceHelper.query("gai_process", "id", new QFBuilder("number", "=",td).toArray());
            if (!query.isEmpty()) {
                BcmGaiInitConfig bcmGaiInitConfig = new BcmGaiInitConfig();
                bcmGaiInitConfig.setSwitchSide(true);
                bcmGaiInitConfig.setLockSide(true);
                bcmGaiInitConfig.setSelectedProcessId(query.get(0).getString("id"));
                // The config is sent as a JSON string with both side flags on and the found
                // process id selected.
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit", new Object[]{rootPageId, JSON.toJSONString(bcmGaiInitConfig)});
            }
			break;
        default:
            break;
		}
	}

	/**
	 * Order matters: the run-status downgrade and grammar check come before the save, and the
	 * special-process confirmation can divert the save into the "saveCallBack" branch of
	 * confirmCallBack.
	 */
	protected void doSave() {
		isCommon();
		String allocateProcessId = (String) getModel().getValue("alloprocessid");
		String allocateProcessName = (String) getModel().getValue("alloprocessname");
		String debugEditContent = getPageCache().get("debugEditContent");
		// 判断配置内容是否被修改过
		if (String.valueOf(BizRuleRunStatusEnum.COMMITED.getIndex()).equals(getModel().getValue("runstatus"))
				&& !Objects.equals(getModel().getValue("debug"), debugEditContent)) {
			getModel().setValue("runstatus", BizRuleRunStatusEnum.MODIFIED.getIndex());
		}
		// 校验配置内容是否符合脚本语法
		String errorMSG = BizRuleUtil.checkScriptGrammar(getModel().getValue("debug").toString());
		Object number = getModel().getValue("number");
		Object name = getModel().getValue("name");
		// A grammar error stops the save and is still written to the operation log as a failed
		// save.
		if (StringUtils.isNotEmpty(errorMSG)) {
			getView().showMessage(
					ResManager.loadKDString("业务规则存在错误，请查看详细信息。",
							"BizRuleEditPlugin_5", "fi-bcm-formplugin", new Object[0]),
					errorMSG, MessageTypes.Default);
			writeOperationLog(BizRuleConstant.getOperationSave(), number.toString(), name.toString(),
					BizRuleConstant.getOperationStatusFail());
			return;
		}
		// 原分配过程含特殊过程而现已不含时，需确认是否删除模板分配关系
		if (getPageCache().get("isSpecialProcess") != null && noneSpecialProcess()) {
			getView().showConfirm(
					ResManager.loadKDString("选择的过程不允许分配模板，确定保存的话会删除原规则与模板的分配关系，确定保存？",
							"BizRuleEditPlugin_7", "fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("saveCallBack", this));
			return;
		}
		// Only a successful save is logged and announced; a failed save leaves its messages to the
		// operation result.
		OperationResult operationResult = invokeSaveAction();
		if (operationResult.isSuccess()) {
			writeOperationLog(BizRuleConstant.getOperationSave(), number.toString(), name.toString(),
					BizRuleConstant.getOperationStatusSuccess());
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
					"BizRuleEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
		}
		// Safe to call on failure too, since the method itself returns early unless the result is
		// successful.
		changeTabNameAndCachePageId(operationResult);
	}

	/**
	 * Validation is computed first, but the missing-process check is reported before it, so a rule
	 * with no process shows that prompt even when validation would also fail.
	 */
	protected void doCommit() {
		boolean isCommon = isCommon();
		String allocateProcessId = (String) getModel().getValue("alloprocessid");
		String allocateProcessName = (String) getModel().getValue("alloprocessname");
		IDataModel model = getModel();
		String checkResult = BizRuleUtil.validate(model.getValue("name").toString(),
				model.getValue("number").toString(),
				getModel().getValue("debug").toString(),
				model.getValue("id").toString(),
				((DynamicObject)model.getValue("model")).getLong("id"));
		// 公共规则不需要校验过程
		if (BizRuleUtil.checkAllProcessBeforeSave(isCommon, allocateProcessId, allocateProcessName,
				!BizRuleConstant.EXECUTE_TYPE_CODES.contains(getModel().getValue("executetype").toString()))) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择分配过程。",
							"BizRuleEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// An empty validation result means the rule passed; when special processes were dropped
		// the user confirms twice, first through "commitInfoCallBack" and then through
		// "commitCallBack".
		if (StringUtils.isEmpty(checkResult)) {
			if (getPageCache().get("isSpecialProcess") != null && noneSpecialProcess()) {
				getView().showConfirm(
						ResManager.loadKDString("选择的过程不允许分配模板，确定保存的话会删除原规则与模板的分配关系，确定保存？",
								"BizRuleEditPlugin_7", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitInfoCallBack", this));			
			} else {
				getView().showConfirm(
						ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？",
								"BizRuleEditPlugin_8", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
			}
		} else {
			getView().showTipNotification(checkResult);
		}
	}

	// 判断已选过程中是否存在不在指定过程列表内的过程
	private boolean checkNeedProcess(String... process) {
		if (getPageCache().get("alloprocessname") == null) {
			return false;
		}
		List<JSONObject> alloprocess = SerializationUtils.fromJsonStringToList(getPageCache().get("alloprocessname"), JSONObject.class);
		List<String> need = Arrays.asList(process);
		return alloprocess.stream().anyMatch(pro -> !need.contains(pro.getString("number"))); 
	}
	
	/**
	 * True only when exactly one process is cached and its number is ADJ; no cache, two processes
	 * or any other number give false.
	 */
	private boolean checkIntrProcess() {
		if (getPageCache().get("alloprocessname") == null) {
			return false;
		}
		List<JSONObject> alloprocess = SerializationUtils.fromJsonStringToList(getPageCache().get("alloprocessname"), JSONObject.class);
		return alloprocess.size() == 1 && "ADJ".equals(alloprocess.get(0).getString("number"));
	}
	
	/**
	 * On success the first saved primary key is locked for editing. A lock failure is logged and
	 * the save result is still returned. The key goes into "MUTEX_OBJ_ID" so pageRelease can
	 * release the lock when the page goes away.
	 */
	protected OperationResult invokeSaveAction() {
		OperationResult operationResult = getView().invokeOperation("save");
		if (operationResult.isSuccess() && CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
			String bizRuleId = operationResult.getSuccessPkIds().get(0).toString();
			try {
				// 打开锁
				MutexServiceHelper.request(bizRuleId,"bcm_bizruleentity",BizRuleConstant.getOperationEdit());
			} catch (Exception e) {
				LOG.error("request lock error!",e);
			}
			getView().getPageCache().put("MUTEX_OBJ_ID", bizRuleId);
		}
		return operationResult;
	}

	/**
	 * After a successful save, retitles the tab with the rule name and records this page id in the
	 * parent page's cache, keyed by the saved rule's primary key.
	 */
	private void changeTabNameAndCachePageId(OperationResult operationResult) {
		if (operationResult.isSuccess()) {
			getView().setFormTitle(new LocaleString(
					String.format(ResManager.loadKDString("业务规则-%s",
							"BizRuleListPlugin_51", "fi-bcm-formplugin", new Object[0]),
							getModel().getValue("name"))));
			// 缓存业务规则页签的id
			if (CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
				IFormView parentView = getView().getParentView();
				if (parentView != null) {
					parentView.getPageCache().put(operationResult.getSuccessPkIds().get(0).toString(), getView().getPageId());
				}
			}
		}
	}

	/**
	 * A launch parameter "iscommon" takes priority over the model's "iscommon" field, so a form
	 * opened as common stays common whatever the stored value is.
	 */
	private boolean isCommon() {
		return (Boolean) Optional.ofNullable(getView().getFormShowParameter().getCustomParam("iscommon"))
				.orElseGet(() -> getModel().getValue("iscommon"));
	}
	
	/**
	 * Permissions are looked up by form id: for a list, the bill form id is tried before the
	 * entity id. Each entry maps an operation key to "entityNumber@permItemId". A missing entry,
	 * or a value with no "@", skips the check. Example: a value "A@B" calls doCheckPermission("A",
	 * "B"), and any text after a second "@" is ignored.
	 */
	public void checkPerm(String opkey) {
		Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
		FormShowParameter parameter = getView().getFormShowParameter();
		Map<String, String> map;
		if (parameter instanceof ListShowParameter) {
			ListShowParameter listParamter = (ListShowParameter) parameter;
			map = permitem.get(listParamter.getBillFormId());
			if (map == null) {
				map = permitem.get(getView().getEntityId());
			}
		} else {
			map = permitem.get(getView().getEntityId());
		}
		if (map == null || map.get(opkey) == null) {
			return;
		}
		String str = map.get(opkey);
		String[] perm = str.split("@");
		if (perm.length < 2) {
			return;
		}
		this.doCheckPermission(perm[0], perm[1]);
	}
	
	/**
	 * A result of 0 means the permission check failed; even then, a user with root permission on
	 * the rule's model passes, and anyone else gets a KDBizException that aborts the event in
	 * progress.
	 */
	protected void doCheckPermission(String entityNum, String permItemId) {
	     int permResult = 0;
	     String modelId = ((DynamicObject)getModel().getValue("model")).getString("id");
	     Long userId = Long.valueOf(RequestContext.get().getUserId());
	     // 判断有权限
	     permResult = BcmBasePluginUtil.checkPermission(userId, Long.parseLong(modelId),
					AppMetadataCache.getAppInfo(getBizAppId()).getId(), entityNum, permItemId);
	     if (permResult == 0) {
			if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
				return;
			}
			throw new KDBizException(
					ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4", "fi-bcm-formplugin", new Object[0]));
		}
	}
	
	/**
	 * Returns true when nothing is cached or when no cached process number matches EIRpt, ERAdj,
	 * IRpt or RAdj, compared without regard to case.
	 */
	private boolean noneSpecialProcess() {
		boolean hasSpecialProcess = false;
		if (getPageCache().get("alloprocessname") != null) {
			List<JSONObject> alloprocess = SerializationUtils.fromJsonStringToList(getPageCache().get("alloprocessname"),
					JSONObject.class);
			for (JSONObject pro : alloprocess) {
				if ("EIRpt".equalsIgnoreCase(pro.getString("number"))
						|| "ERAdj".equalsIgnoreCase(pro.getString("number"))
						|| "IRpt".equalsIgnoreCase(pro.getString("number"))
						|| "RAdj".equalsIgnoreCase(pro.getString("number"))) {
					hasSpecialProcess = true;
					break;
				}
			}
		}
		return !hasSpecialProcess;
	}
	
	/**
	 * 展示执行信息界面
	 *  <br>
	 */
	private void showBizRuleExecuteInfoListForm() {
		IFormView mainPageView = this.getView().getMainView(); // 获取主界面(如果不存在主界面则为null)
		// The page id is derived from this editor's page id, so each editor opens at most one
		// execution-info tab and reuses it on later clicks.
		String pageId = this.getView().getPageId() + "executeinfo";
		IFormView parentView = this.getView().getParentView();
		// 判断是否可见(即页签中是否存在)
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView pageView = mainPageView.getView(pageId);
			pageView.activate();
			getView().sendFormAction(pageView);
		} else {
			ListShowParameter param = new ListShowParameter();
			param.setFormId("bcm_brexecuteinfo");
			param.setBillFormId("bcm_brexecuteinfoentity");
			Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
			// The model id comes from the launch parameter "KEY_MODEL_ID" when present, else from
			// the rule's own model.
			param.setCustomParam("modelid", 
					map.get("KEY_MODEL_ID") != null ? map.get("KEY_MODEL_ID") : ((DynamicObject) getModel().getValue("model")).getString("id"));
			param.setCustomParam("bizruleid", getModel().getValue("id").toString());
			param.setPageId(pageId);
			// The new tab is parented to the home page found from the parent view rather than to
			// this editor.
			parentView = FormUtils.findHomePage(parentView);
			if (parentView != null) {
				param.setParentPageId(parentView.getPageId());
			}
			// 执行情况界面不存在时则新增一个页签
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), param);
			param.setCaption(ResManager.loadKDString("执行情况",
					"BizRuleEditPlugin_10", "fi-bcm-formplugin", new Object[0]));
			this.getView().showForm(param);
		}
	}
	
	/**
	 * Checks only that some stored rule has this number; the id test that goes with it is done in
	 * itemClick.
	 */
	private boolean checkIsSave() {
		QFilter filter = new QFilter("number","=", getModel().getValue("number"));
		return QueryServiceHelper.exists("bcm_bizruleentity", filter.toArray());
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // Only an "OK" return counts as a finished execution; any other return data leaves the
            // output area and logs unchanged.
            case "execute_closecallback":
                if ("OK".equals(closedCallBackEvent.getReturnData())) {
                // 更新页面信息
                getView().showSuccessNotification(ResManager.loadKDString("执行已完成。",
                        "BizRuleEditPlugin_11", "fi-bcm-formplugin", new Object[0]), 3000);
                CodeEdit debugoutput = getControl("debugoutput");
                String debugOutputText = "";
                // Execution text is read from ThreadCache under the rule id followed by "loginfo"
                // and "errorinfo"; each non-empty part is added after a newline.
                String loginfo = (String) ThreadCache.get(getModel().getValue("id") + "loginfo");
                if (StringUtils.isNotEmpty(loginfo)) {
                    debugOutputText += "\n" + loginfo;
                }
                String errorinfo = (String) ThreadCache.get(getModel().getValue("id") + "errorinfo");
                if (StringUtils.isNotEmpty(errorinfo)) {
                    debugOutputText += "\n" + errorinfo;
                }
                // Only the first newline is removed. Example: loginfo "L" and errorinfo "E" build
                // "\nL\nE", which is shown as "L\nE".
                debugoutput.setText(debugOutputText.replaceFirst("\n", ""));
                // 记录操作日志
                DynamicObject model = getModel().getDataEntity();
                // The log names the rule as number and name joined by "-", under the rule's model
                // and this form's entity.
                AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(
                        ResManager.loadKDString("执行业务规则", "BizRuleEditPlugin_12", "fi-bcm-formplugin", new Object[0]),
                        model.getString("number") + "-" + model.getString("name"),
                        ((DynamicObject)getModel().getValue("model")).getLong("id"), getView().getEntityId());
                LogServiceHelper.addLog(appLogInfo);
            }
                break;
            // Returned rows fill the displayed names and ids as comma-separated lists; an empty or
            // null return leaves the current selection unchanged.
            case "selectprocess":
                if (closedCallBackEvent.getReturnData() != null) {
                    DynamicObjectCollection doc = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
                    if (!doc.isEmpty()) {
                        getModel().setValue("alloprocessname", String.join(",",
                                doc.stream().map(row -> row.getString("mname1")).collect(Collectors.toList())));
                        getModel().setValue("alloprocessid", String.join(",", 
                                doc.stream().map(row -> row.getString("mid1")).collect(Collectors.toList())));

                        // Builds the JSON list cached under "alloprocessname" from fixed column
                        // positions of each returned row; checkNeedProcess, checkIntrProcess and
                        // noneSpecialProcess read this cache.
                        List<Map<String, String>> list = new ArrayList<>(doc.size());
                        for (Object processItem : doc) {
                            DynamicObject process = (DynamicObject)processItem;
                            Map<String, String> map = new HashMap<>(16);
                            map.put("id", process.get(4).toString());
                            map.put("scope", process.get(5).toString());
                            map.put("number", process.get(2).toString());
                            map.put("name", process.get(3).toString());
                            list.add(map);
                        }
                        // 对象序列化
                        String s = SerializationUtils.toJsonString(list);
                        getPageCache().put("alloprocessname", s);
                    }
                }
                break;
        default:
            break;
        }
	}

	/**
	 * Runs a single rule: the id list holds only this rule, and the result returns to
	 * closedCallBack as "execute_closecallback".
	 */
	private void executeBizRule(){
	    FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_bizruleexecuteform");
        param.setCustomParam("KEY_MODEL_ID", ((DynamicObject)getModel().getValue("model")).getString("id"));
        List<Long> ids = new ArrayList<>(10);
        ids.add((Long) getModel().getValue("id"));
        param.setCustomParam("select_ids", ids);
        String alloprocess = (String) getModel().getValue("alloprocessid");
        String executetype = getModel().getValue("executetype").toString();
        param.setCustomParam("executeType", executetype);
        // When the process-id field holds one of the execute-type codes instead of real process
        // ids, an empty string is passed so no process list is sent.
        param.setCustomParam("alloprocessid",  BizRuleConstant.EXECUTE_TYPE_CODES.contains(alloprocess) ? "" : alloprocess);
        param.setParentPageId(this.getView().getPageId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("成员选择",
                "BizRuleEditPlugin_13", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "execute_closecallback"));
        this.getView().showForm(param);
	}

	@Override
	public void initialize() {
		super.initialize();
		// Without this registration, itemClick and beforeItemClick would not fire for the
		// "toolbarap" toolbar.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The process field opens the process picker; each quick-insert button appends its
		// template snippet on a new line of the script.
		String key = ((Control) evt.getSource()).getKey();
		// 过程 F7
		if ("alloprocessname".equals(key)) {
			showProcessMultilF7(key);
		// 业务规则函数
		} else if ("btn_runs".equals(key)) {
			appendScript(System.lineSeparator() + QuickConstructConstant.RUNS);
		} else if ("btn_var".equals(key)) {
			appendScript(System.lineSeparator() + QuickConstructConstant.USER_DEFINE_PARAM);
		} else if ("btn_v".equals(key)) {
			appendScript(System.lineSeparator() + QuickConstructConstant.V_FUNCTION);
		} else if ("btn_save".equals(key)) {
			appendScript(System.lineSeparator() + QuickConstructConstant.SAVE_FUNCTION);
		} else if ("btn_fix".equals(key)) {
			appendScript(System.lineSeparator() + QuickConstructConstant.FIX_FUNCTION);
		} else if ("btn_round".equals(key)) {
			appendScript(System.lineSeparator() + QuickConstructConstant.ROUND_FUNCTION);
		} else if ("btn_if".equals(key)) {
			appendScript(System.lineSeparator() + QuickConstructConstant.IF_EXPRE);
		} else if ("btn_rate".equals(key)) {
			appendScript(System.lineSeparator() + QuickConstructConstant.GET_RATE_FUNCTION);
		}
	}
	
	/**
	 * Opens a modal multi-select over the model's Process dimension; if the model has no such
	 * dimension the click does nothing. The selection returns to closedCallBack as
	 * "selectprocess".
	 */
	private void showProcessMultilF7(String key) {
		// 过程维度
		DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(
				((DynamicObject)getModel().getValue("model")).getLong("id"), 
				"Process");
		if (dim == null) {
			return;
		}
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bcm_mulmemberf7base_tem");
		para.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> params = new HashMap<>(16);
		params.put("dimension", dim.getString("dseq"));
		params.put("KEY_MODEL_ID", ((DynamicObject)getModel().getValue("model")).getString("id"));
		params.put("resourceKey", key);
		params.put("sign", "alloprocessname");
		// The scopes are byte-serialized as a single value 10, the same scope later cached as "10"
		// for loaded processes.
		params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[] { 10 }));
		QFilter customFilter = getProcessFilter();
		params.put("customFilter", customFilter.toSerializedString());
		params.put("onlyleaf", true);
		params.put("rule", true);
		para.setCustomParams(params);
		para.setCaption(dim.getString("name"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectprocess");
		para.setCloseCallBack(closeCallBack);
		getView().showForm(para);
	}
	
	/**
	 * Report applications may pick only the fixed RPT_PROCESS members; other applications get a
	 * filter built from leaf, rule flag, excluded numbers and long-number patterns.
	 */
	private QFilter getProcessFilter() {
		// 报表应用只取指定过程
		if (ModelUtil.queryApp(getView()) == ApplicationTypeEnum.RPT) {
			return new QFilter("number", "in", BizRuleConstant.RPT_PROCESS);
		} else {
			// Accepts members that are not leaves or that carry the rule flag, before the
			// exclusions below are added.
			QFilter customFilter = new QFilter("isleaf", "!=", "1").or(new QFilter("isbizrule", "=", "1"));
			// 仅执行调整分录时额外排除Rpt、ERpt、CSTE过程
			if (!BizRuleExecuteTypeEnum.ADJEJE_ONLY.getCode().equals(getModel().getValue("executetype"))) {
				customFilter.and("number", "not in", Lists.newArrayList("BPNone", "TCF","DIF","TARPT"));
			} else {
				customFilter.and("number", "not in", Lists.newArrayList("BPNone", "TCF","DIF","TARPT","Rpt","ERpt","CSTE"));
			}
			// These patterns drop any member whose long number contains the segment between "!"
			// separators, not only the member with that exact number.
			customFilter.and("longnumber", "not like", "%!TCF!%");
			customFilter.and("longnumber", "not like", "%!DIF!%");
			customFilter.and("longnumber", "not like", "%!TARPT!%");
			return customFilter;
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String event = e.getEventName();
		// Every event payload is decoded and written to "debug" before dispatch, so even the exit
		// branch updates the field before closing.
		String content = RuleBase64.decode(e.getEventArgs());
		getModel().setValue("debug", content);
		// 如果是保存
		if ("return_script_data_save".equals(event)) {
			this.checkPerm("bar_save");
			doSave();
			// The baseline is updated after doSave returns, even when doSave stopped on a grammar
			// error or opened a confirmation, so the next comparison is made against this text.
			getPageCache().put("debugEditContent", content);
		// 如果是提交
		} else if ("return_script_data_commit".equals(event)) {
			// Commit checks its own permission key, separate from the toolbar check itself.
			this.checkPerm("bar_commit");
			doCommit();
		// 如果是退出
		} else {
			getView().invokeOperation("close");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("alloprocessname", "btn_var",
				"btn_runs", "btn_v", "btn_save",
				"btn_fix", "btn_round", 
				"btn_if", "btn_rate");
		// Registers only the keys whose control is a BasedataEdit; see addF7Listener.
		addF7Listener("scenarios", "periods", "scatalog", "catalog", "alloprocess");
	}

	/**
	 * Keys whose control is missing or is not a BasedataEdit are skipped without error, since the
	 * instanceof test fails for null.
	 */
	private void addF7Listener(String... keys) {
		for (String key : keys) {
			Control control = getControl(key);
			if (control instanceof BasedataEdit) {
				((BasedataEdit) control).addBeforeF7SelectListener(this);
			}
		}
	}
	
	/**
	 * For a new rule, the model comes from "KEY_MODEL_ID" and the catalogs from the "catalog"
	 * parameter, a JSON object with "processcatalog" and "scatalog"; the scenario catalog is set
	 * as a one-element array.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (OperationStatus.ADDNEW.equals(status)) {
			Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
			getModel().setValue("model", map.get("KEY_MODEL_ID"));
			JSONObject obj = JSONObject.parseObject(map.get("catalog").toString());
			String processCatalogId = obj.getString("processcatalog");
			String scenarioCatalogId = obj.getString("scatalog");
			getModel().setValue("scatalog", new Object[]{Long.valueOf(scenarioCatalogId)});
			getModel().setValue("processcatalog", processCatalogId);
		}
		// Clearing the changed flag stops these defaults from counting as user edits when the form
		// is closed.
		getModel().setDataChanged(false);
		getModel().updateCache();
		hideButton();
	}

	/**
	 * 隐藏bar按钮
	 *  <br>
	 */
	private void hideButton() {
		// A missing "isOnlyRead" parameter counts as editable; only an explicit true hides the
		// editing buttons.
		Boolean isOnlyRead = (Boolean) this.getView().getFormShowParameter().getCustomParam("isOnlyRead");
		if (isOnlyRead != null && isOnlyRead) {
			this.getView().setVisible(false, "bar_save", "bar_commit", "btn_add", "btn_delete", "btn_level", "btn_copylogic");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Entry edits and refresh produce no rule data, so they skip the save and script handling
		// below.
		if (e.getSource() instanceof DeleteEntry || e.getSource() instanceof Refresh
				|| e.getSource() instanceof MoveEntryDown || e.getSource() instanceof MoveEntryUp) {
			return;
		}
		// 是否执行成功
		boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess()
				&& e.getOperationResult().isSuccess();
		// After a successful Save the period scopes and process allocations are rebuilt, because
		// those relations live in separate entities and not in the saved rule itself.
		if (e.getSource() instanceof Save) {
			if (isSuccess) {
				// 更新页面信息
				if ("bcm_bizruleentityconfig".equals(getView().getEntityId())) {
					updateDataToView();
				}
				OperationResult operationResult = e.getOperationResult();
				// The default operation message is turned off; doSave and confirmCallBack show
				// their own notifications.
				operationResult.setShowMessage(false);

				// 保存其他页签数据
				DynamicObjectCollection periods =  (DynamicObjectCollection) getModel().getValue("periods");
				// 期间
				QFilter filter = new QFilter("bizrule","=",getModel().getValue("id"));
				// The deletes and saves below share one transaction handle, closed when the try
				// block ends.
				try (TXHandle tx = TX.required()) {
					// Every scope row of the rule is deleted and one is recreated per selected
					// period, with scope VALUE_10; an empty period list leaves the rule with no
					// scope rows.
					DeleteServiceHelper.delete("bcm_bizrulescope", new QFilter[] {filter});// 先删除再保存
					if (periods != null && !periods.isEmpty()) {
						DynamicObject[] periodDynaObjs = new DynamicObject[periods.size()];
						for (int i = 0; i < periods.size(); i++) {
							periodDynaObjs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescope");
							periodDynaObjs[i].set("bizrule", getModel().getValue("id"));
							periodDynaObjs[i].set("dimension", BizRuleUtil.getPeriodDimensionId(((DynamicObject)getModel().getValue("model")).getLong("id")));
							periodDynaObjs[i].set("member", periods.get(i).getDynamicObject("fbasedataid").get("id"));
							periodDynaObjs[i].set("scope", RangeEnum.VALUE_10.getValue());
						}
						SaveServiceHelper.save(periodDynaObjs);
					}
					// Same precedence as isCommon(): the launch parameter first, then the model
					// field.
					boolean isCommon = (Boolean) Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("iscommon"))
							.orElseGet(() -> getModel().getValue("iscommon"));
					if (isCommon) {// 公共
						// A common rule is attached only to the tree node it was created under; a
						// row is added only if none exists yet for that node, model and rule.
						String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("nodeId");
						long dimensionid = BizRuleUtil.getProcessDimensionId(((DynamicObject)getModel().getValue("model")).getLong("id"));
						Long modelId = ((DynamicObject)getModel().getValue("model")).getLong("id");
						Long id = (Long) getModel().getValue("id");
						QFilter commonFilter = new QFilter("member","=", Long.parseLong(nodeId));
						commonFilter.and("model","=", modelId);
						commonFilter.and("bizrule","=", id);
						if (!QueryServiceHelper.exists("bcm_bizrulealloprocess", commonFilter.toArray())) {
							DynamicObject commonAllo = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
							commonAllo.set("bizrule", id);
							commonAllo.set("dimension", dimensionid);
							commonAllo.set("member", Long.valueOf(nodeId));
							commonAllo.set("model",modelId);
							commonAllo.set("execsort", Integer.valueOf(getMaxSort(modelId, Long.valueOf(nodeId))));// 执行顺序为最大sort+1
							SaveServiceHelper.save(new DynamicObject[] { commonAllo });// 向业务规则的分配过程分录添加过程
						}
					} else {// 内配
						// Non-common rules sync allocations with the selected process ids; an
						// empty selection falls back to the launch "nodeId".
						String alloprocessids = (String) getModel().getValue("alloprocessid");
						// 已存在的分配数据
						QFilter apfilter = new QFilter("bizrule","=", getModel().getValue("id"));
						apfilter.and(new QFilter("dimension", "=", MemberReader.getDimensionIdByNum(((DynamicObject)getModel().getValue("model")).getLong("id"), DimEntityNumEnum.PROCESS.getNumber())));
						DynamicObjectCollection collection = QueryServiceHelper.query("bcm_bizrulealloprocess", "member", new QFilter[] {apfilter});
						Set<Long> deleteAllo;
						if (collection != null && !collection.isEmpty()) {
							deleteAllo = collection.stream().map(dy -> dy.getLong("member")).collect(Collectors.toSet());
						} else {
							deleteAllo = new HashSet<>(16);
						}
						// 新增到的分配数据
						Set<Long> newAllo = StringUtils.isNotEmpty(alloprocessids) ? Stream.of(alloprocessids.split(","))
								.map(Long::parseLong).collect(Collectors.toSet())
								: Sets.newHashSet(LongUtil.toLong(getView().getFormShowParameter().getCustomParam("nodeId")));
						// 取交集过滤，交集部分保留，过滤之后deleteAllo要删除，newAllo要新增
						Set<Long> intersectionAllo = CollectionUtil.intersectionLong(deleteAllo, newAllo);
						for (Long alloid : intersectionAllo) {
							deleteAllo.remove(alloid);
							newAllo.remove(alloid);
						}
						// 删除需要删除的过程
						QFilter pfilter = new QFilter("bizrule", "=", getModel().getValue("id"));
						pfilter.and("member", "in", deleteAllo);
						DeleteServiceHelper.delete("bcm_bizrulealloprocess", new QFilter[] { pfilter });
						// 保存分配的过程
						if (!newAllo.isEmpty()) {
							DynamicObject[] periodDynaObjs = new DynamicObject[newAllo.size()];
							long dimensionid = BizRuleUtil.getProcessDimensionId(((DynamicObject)getModel().getValue("model")).getLong("id"));
							long modelId = ((DynamicObject)getModel().getValue("model")).getLong("id");
							long id = (Long) getModel().getValue("id");
							int i = 0;
							for (Long processid : newAllo) {
								periodDynaObjs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
								periodDynaObjs[i].set("bizrule", id);
								periodDynaObjs[i].set("dimension", dimensionid);
								periodDynaObjs[i].set("member", processid);
								periodDynaObjs[i].set("model", modelId);
								// Each new row's execution order is one past the highest used by
								// that process in this model; see getMaxSort.
								periodDynaObjs[i].set("execsort", getMaxSort(modelId, processid));// 执行顺序为最大sort+1
								i++;
							}
							SaveServiceHelper.save(periodDynaObjs);
						}
					}
				}
			}
		// 通知前端回传脚本内容
		} else if (e.getOperateKey().startsWith("get_script_data")) {
			Map<String, Object> data = new HashMap<>(2);
			data.put("cmd", e.getOperateKey());
			// Fresh random values give each push distinct content, even when the same command is
			// sent twice in a row.
			data.put("id", UUID.randomUUID().toString());
			data.put("operate", UUID.randomUUID().toString());
			((CustomControl) getControl("debugcontent")).setData(data);
		} else if((e.getSource() instanceof Donothing) && isSuccess && ("excutescript".equals(((Donothing) e.getSource()).getOperateKey()))){
			getView().showSuccessNotification(getBizruleSubmitMsg());
		}
	}

	/**
	 * 获取下一个执行顺序
	 * <p>查询当前最大执行顺序并加1，无记录时返回1
	 *  <br>
	 * @param modelid 模型id
	 * @param processid 过程id
	 * @return int
	 */
	private int getMaxSort(long modelid, Long processid) {
		QFilter filter = new QFilter("member","=", processid);
		filter.and("model", "=", modelid);
		// Reads at most one row, sorted by execution order descending, to get the current maximum
		// for this process and model across all rules. Example: a highest value of 3 returns 4; no
		// rows return 1.
		DynamicObjectCollection result = QueryServiceHelper.query("bcm_bizrulealloprocess", "execsort", filter.toArray(),"execsort desc",1);
		if (result.isEmpty()) {
			return 1;
		}
		return result.get(0).getInt("execsort") + 1;
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 如果过程为空了，则清空过程缓存
		if ("alloprocessname".equals(e.getProperty().getName())) { 
			String processname = (String) getModel().getValue("alloprocessname");
			if (StringUtils.isEmpty(processname)) {
				getModel().setValue("alloprocessid", null);
				removeCacheByKey("alloprocessname");
			}
		}
		if ("executetype".equals(e.getProperty().getName())) {
			// 有分配模板的规则不能切换执行类型
			ChangeData[] changeSet = e.getChangeSet();
			String newValue = changeSet[0].getNewValue().toString();
			// The old value is stored in ThreadCache on the first change and reused after that, so
			// the nested change fired by the reset below still sees the original value.
			String oldValue = (String) ThreadCache.get("executetype_oldvalue", () -> changeSet[0].getOldValue().toString());
			// Switching into or out of EQUITY_ONLY is refused while the rule has allocated
			// templates; the value is put back and the special-process flag dropped.
			if (isChangeBetweenInvAndNormal(newValue, oldValue) && allocateTemplate()) {
				removeCacheByKey("isSpecialProcess");
				getModel().setValue("executetype", oldValue);
				getView().showTipNotification(
						ResManager.loadKDString("当前规则已分配模板，请先反分配后再切换执行类型。",
								"BizRuleEditPlugin_19", "fi-bcm-formplugin", new Object[0]),
						3000);
			} else if (BizRuleExecuteTypeEnum.ADJEJE_ONLY.getCode().equals(newValue) && !allInAdjEjeOnlyList()) {
				getModel().setValue("alloprocessid", null);
				getModel().setValue("alloprocessname", null);
				removeCacheByKey("alloprocessname");
			}
		}
	}

	/**
	 * 校验是否有分配模板
	 *  <br>
	 * @return boolean
	 */
	private boolean allocateTemplate(){
		// An unsaved rule (id 0) cannot have allocated templates, so no query is made.
		if (LongUtil.toLong(getModel().getValue("id")) == 0L) {
			return false;
		}
		QFilter filter = new QFilter("bizrule","=", getModel().getValue("id"));
		return QueryServiceHelper.exists("bcm_brallocateentity", filter.toArray());
	}

	/**
	 * True when exactly one of the two values is EQUITY_ONLY. Example: ALL to EQUITY_ONLY gives
	 * true, and EQUITY_ONLY to EQUITY_ONLY gives false.
	 */
	private boolean isChangeBetweenInvAndNormal(String newValue, String oldValue) {
		return (BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(newValue)
				&& !BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(oldValue))
				||
				(!BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(newValue)
						&& BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(oldValue));
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Pushes the stored script to the control before the execute type is settled.
		updateDataToView();
		// Common rules have a fixed execute type; a new rule created under an execute-type node
		// takes that node's code, and any other new rule takes ALL.
		if (isCommon()) {
			this.getView().setEnable(false, "executetype");
		} else if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {// 新增界面
			// 节点对应执行类型无需选择
			List<String> mountedNode = BizRuleConstant.EXECUTE_TYPES.stream().map(BizRuleExecuteTypeEnum::getCode).collect(Collectors.toList());
			String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeId");
			if (mountedNode.contains(nodeId)) {
				BizRuleExecuteTypeEnum executeTypeEnum = BizRuleExecuteTypeEnum.getEnumByCode(nodeId);
				getModel().setValue("executetype", executeTypeEnum.getCode());
			} else {
				getModel().setValue("executetype", BizRuleExecuteTypeEnum.ALL.getCode());
			}
		} else {
			// For an existing rule the execute type is reassigned its own value.
			getModel().setValue("executetype", getModel().getValue("executetype"));
		}
		// Values set during binding are not user edits, so the changed flag is cleared and the
		// cache refreshed.
		getModel().setDataChanged(false);
		getModel().updateCache();
		hideButton();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		boolean isCommon = (Boolean) Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("iscommon")).orElseGet(() -> getModel().getValue("iscommon"));
		// 节点对应执行类型无需选择
		List<String> mountedNode = BizRuleConstant.EXECUTE_TYPES.stream().map(BizRuleExecuteTypeEnum::getCode).collect(Collectors.toList());
		String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeId");
		// A new, non-common rule created under a process node gets that node preselected and
		// cached in the same JSON shape the picker returns.
		if (!isCommon && OperationStatus.ADDNEW == status && !mountedNode.contains(nodeId)) {
			DynamicObject processes = BusinessDataServiceHelper.loadSingle(nodeId, "bcm_processmembertree", "number,name");
			getModel().setValue("alloprocessid", nodeId);
			getModel().setValue("alloprocessname", processes.getString("name"));
			List<Map<String, String>> list = new ArrayList<>(1);
			Map<String, String> map = new HashMap<>(16);
			map.put("id", processes.getString("id"));
			map.put("scope", "10");
			map.put("number", processes.getString("number"));
			map.put("name", processes.getString("name"));
			list.add(map);
			// 对象序列化
			String s = SerializationUtils.toJsonString(list);
			getPageCache().put("alloprocessname", s);
		}
		// 编辑界面
		if (!isCommon && OperationStatus.EDIT == status) {
			// 过程
			QFilter filter = new QFilter("bizrule","=", getModel().getValue("id"));
			filter.and(new QFilter("dimension", "=", BizRuleUtil.getProcessDimensionId(((DynamicObject)getModel().getValue("model")).getLong("id"))));
			DynamicObjectCollection collection = QueryServiceHelper.query("bcm_bizrulealloprocess", "member", new QFilter[] { filter });
			if (collection != null && !collection.isEmpty()) {
				List<String> processIds = collection.stream().map(dy -> String.valueOf(dy.getLong("member"))).collect(Collectors.toList());
				// The member ids are kept as strings for the joined id field and parsed back to
				// longs for the "in" filter.
				List<Long> collect = processIds.stream().map(Long::parseLong).collect(Collectors.toList());
				QFilter pfilter = new QFilter("id", "in", collect);
				DynamicObjectCollection processes = QueryServiceHelper.query("bcm_processmembertree", "id,number,name", pfilter.toArray());
				List<String> processnames = processes.stream().map(dy -> dy.getString("name")).collect(Collectors.toList());
				List<String> processNumberList = processes.stream().map(dy -> dy.getString("number")).collect(Collectors.toList());
				// 非仅执行内部股权交易时，记录分配过程中是否含EIRpt、ERAdj、RAdj、IRpt过程
				if (!isInvExecuteType() && (processNumberList.contains("EIRpt") || processNumberList.contains("ERAdj")
						|| processNumberList.contains("RAdj") || processNumberList.contains("IRpt") )) {
					getPageCache().put("isSpecialProcess", "1");
				}
				
				String ids = String.join(",", processIds);
				String names = String.join(",", processnames);
				getModel().setValue("alloprocessid", ids);
				getModel().setValue("alloprocessname", names);

				// 转json缓存，再次打开选择框时自动选中已选过程
				List<Map<String, String>> list = new ArrayList<>(processes.size());
				for (DynamicObject process : processes) {
					Map<String, String> map = new HashMap<>(16);
					map.put("id", process.getString("id"));
					map.put("scope", "10");
					map.put("number", process.getString("number"));
					map.put("name", process.getString("name"));
					list.add(map);
				}
				// 对象序列化
				String s = SerializationUtils.toJsonString(list);
				getPageCache().put("alloprocessname", s);
				getModel().setDataChanged(false);
			}
		}
		// Common rules hide the process picker and "btn_runs" and show "defaultimport", which new
		// common rules default to true.
		if (isCommon) {
			this.getView().setVisible(true, "defaultimport");
			this.getView().setVisible(false, "alloprocessname","btn_runs");
			// 增加默认选中
			if (OperationStatus.ADDNEW == status) {
				getModel().setValue("defaultimport", true);
				getModel().setValue("iscommon", true);
			}
		} else {
			this.getView().setVisible(true, "alloprocessname");
			this.getView().setVisible(false, "defaultimport");
		}
		List<ComboItem> comboItemList = new LinkedList<>();
		BizRuleExecuteTypeEnum.values();
		ComboEdit types = (ComboEdit) this.getControl("executetype");
		// With no node, or node "-2", the rule's current execute type stands in for the node when
		// choosing combo items.
		if (nodeId == null || "-2".equals(nodeId)) {
			nodeId = getModel().getValue("executetype").toString();
		}
		// Outside execute-type nodes the list is ALL, plus ADJEJE_ONLY and EXTCONV_ONLY except in
		// report applications and for CONFIG-type rules; under such a node only that node's type
		// is offered and the process picker is hidden.
		if (!mountedNode.contains(nodeId)) {
			if (ApplicationTypeEnum.RPT.getAppnum().equals(getBizAppId())) {
				comboItemList.add(new ComboItem(new LocaleString(BizRuleExecuteTypeEnum.ALL.getDescription()), BizRuleExecuteTypeEnum.ALL.getCode()));
			} else {
				comboItemList.add(new ComboItem(new LocaleString(BizRuleExecuteTypeEnum.ALL.getDescription()), BizRuleExecuteTypeEnum.ALL.getCode()));
				// 分配规则仅支持执行类型为全部执行
				if (!BizRuleTypeEnum.CONFIG.getType().equals(getModel().getValue("type"))) {
					comboItemList.add(new ComboItem(new LocaleString(BizRuleExecuteTypeEnum.ADJEJE_ONLY.getDescription()), BizRuleExecuteTypeEnum.ADJEJE_ONLY.getCode()));
					comboItemList.add(new ComboItem(new LocaleString(BizRuleExecuteTypeEnum.EXTCONV_ONLY.getDescription()), BizRuleExecuteTypeEnum.EXTCONV_ONLY.getCode()));
				}
			}
		} else {
			BizRuleExecuteTypeEnum executeTypeEnum = BizRuleExecuteTypeEnum.getEnumByCode(nodeId);
			comboItemList.add(new ComboItem(new LocaleString(executeTypeEnum.getDescription()), executeTypeEnum.getCode()));
			// 节点对应执行类型隐藏过程
			this.getView().setVisible(false, "alloprocessname");
		}
		types.setComboItems(comboItemList);
	}

	private boolean isInvExecuteType() {
		return BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(getModel().getValue("executetype"));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		switch (event.getCallBackId()) {
		case "commitCallBack": {
			// Only a Yes result proceeds; any other result leaves the rule untouched.
			if (com.google.common.base.Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
				// 赋值运行版
				CodeEdit edit = getControl("codeedit_content");
				Object debug = getModel().getValue("debug");
				// With no debug text the commit stops silently, before any status change.
				if (debug == null) {
					return;
				}
				// The debug text becomes the run version both in the read-only editor and in the
				// "content" field that is saved.
				edit.setText(debug.toString());
				getModel().setValue("content", edit.getText());
				getModel().setValue("runstatus", BizRuleRunStatusEnum.COMMITED.getIndex());// 任务状态改为已提交
				// Status and commit flag are set before the save, so the stored rule is already
				// committed when the save completes.
				ThreadCache.put("isCommitOp", true);// 标记业务规则执行了提交操作
				// 提交之前先保存一次。
				saveCommitLogicRule();
				// The save runs only after saveCommitLogicRule; on failure the first error or
				// validation message is shown, or a generic failure text if there is none.
				OperationResult operationResult = invokeSaveAction();
				if (!operationResult.isSuccess()) {
					if (CollectionUtils.isNotEmpty(operationResult.getAllErrorOrValidateInfo())) {
						getView().showErrorNotification(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
					} else {
						getView().showErrorNotification(ResManager.loadKDString("提交失败",
								"BizRuleEditPlugin_18", "fi-bcm-formplugin", new Object[0]));
					}
					return;
				}
				getView().showSuccessNotification(ResManager.loadKDString("提交成功。",
						"BizRuleEditPlugin_21", "fi-bcm-formplugin", new Object[0]));
				changeTabNameAndCachePageId(operationResult);
				String number = (String) getModel().getValue("number");
				// The name field is multilingual; its current-language value goes into the log.
				OrmLocaleValue ormLocaleValue = (OrmLocaleValue) getModel().getValue("name");
				String name = ormLocaleValue.getLocaleValue();
				writeOperationLog(BizRuleConstant.getOperationCommit(), number, name, BizRuleConstant.getOperationStatusSuccess());
				// 提交成功后，若分配过程已不含特殊过程，则清空分配模板。
				if (getPageCache().get("isSpecialProcess") != null && noneSpecialProcess()) {
					try (TXHandle tx = TX.required()) {
						DeleteServiceHelper.delete("bcm_brallocateentity", new QFilter[] {new QFilter("bizrule.id", "=", getModel().getValue("id"))});
					}
					removeCacheByKey("isSpecialProcess");
				}
				// 更新计算状态
				String modelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
				// The calculation status is updated for the model from "KEY_MODEL_ID" when given,
				// else for the rule's own model.
				BizRuleHelper.updateCalculateStatus(modelId != null ? modelId : ((DynamicObject)getModel().getValue("model")).getString("id"));
			}
			break;
		}
		case "saveCallBack": {
			if (com.google.common.base.Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
				// Saves after the user accepted losing template allocations; the allocations are
				// deleted only if the save succeeded.
				OperationResult operationResult = invokeSaveAction();
				changeTabNameAndCachePageId(operationResult);
				if (operationResult.isSuccess()) {
					try (TXHandle tx = TX.required()) {
						DeleteServiceHelper.delete("bcm_brallocateentity",
								new QFilter[] { new QFilter("bizrule.id", "=", getModel().getValue("id")) });
					}
					removeCacheByKey("isSpecialProcess");
					writeOperationLog(BizRuleConstant.getOperationSave(), String.valueOf(getModel().getValue("number")),
							String.valueOf(getModel().getValue("name")), BizRuleConstant.getOperationStatusSuccess());
					getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
							"BizRuleEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
				}
			}
			break;
		}
		case "commitInfoCallBack": {
			if (com.google.common.base.Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
				// First step of the two-step commit: accepting here opens the usual commit
				// confirmation, handled by "commitCallBack".
				getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？",
						"BizRuleEditPlugin_8", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, 
						new ConfirmCallBackListener("commitCallBack", BizRuleEditPlugin.this));
			}
			break;
		}
        default:
            break;
		}
	}
	
	private void removeCacheByKey(String key) {
		getPageCache().remove(key);
	}
	
	/**
	 * Protected and empty, so a subclass can add work that runs just before the commit save.
	 */
	protected void saveCommitLogicRule() {
		// 预留
	}

	/**
	 * Shows the committed text in the read-only editor and sends the debug text, rule keywords,
	 * selected row and the ECMAScript config (extended with the model's dimensions) to the script
	 * control.
	 */
	private void updateDataToView() {
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		IDataModel model = getModel();
		// 需要显示在主界面的规则内容\注释
		String content = model.getValue("content").toString();
		CodeEdit edit = this.getControl("codeedit_content");
		edit.setText(content);
		// 需要显示在调试区域的规则内容
		String debug = model.getValue("debug").toString();
		Map<String, Object> data = new HashMap<>(2);
		data.put("cmd", "set_script_data");
		// 显示最新的值
		data.put("script", OperationStatus.ADDNEW.equals(status) 
				? ResManager.loadKDString("//如需写注释，请在每行以“//”开头。",
						"BizRuleEditPlugin_15", "fi-bcm-formplugin", new Object[0]) : debug);
		data.put("keys", BizRuleUtil.getRuleKeys());
		data.put("selectrow", this.getView().getFormShowParameter().getCustomParam("selectrow"));
		JSONObject ecmaScript = BizRuleUtil.getECMAScript();
		BizRuleUtil.addOtherDimension(ecmaScript, ((DynamicObject)getModel().getValue("model")).getLong("id"));
		data.put("bcm_ecmascript",ecmaScript);
		((CustomControl) getControl("debugcontent")).setData(data);
		// Stores the loaded debug text as the baseline doSave uses to tell whether a committed
		// rule was edited.
		getPageCache().put("debugEditContent", debug);
	}

	private void appendScript(String appendContent) {
		Map<String, Object> data = new HashMap<>(2);
		data.put("cmd", "append_script_data");
		data.put("script", appendContent);
		// A fresh UUID makes each payload differ, even when the same snippet is appended twice.
		data.put("id", UUID.randomUUID());
		((CustomControl) getControl("debugcontent")).setData(data);
	}
	
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Every picker is limited to the rule's model; keys not listed below keep their own filter
        // untouched.
        String name = beforeF7SelectEvent.getProperty().getName();
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
		QFilter filter = new QFilter("model", "=", modelId);
		if ("scenarios".equals(name)) {
			filter.and("isleaf","=",true);
        	// 拿到过滤参数
        	ListShowParameter param =(ListShowParameter) (beforeF7SelectEvent.getFormShowParameter());
        	param.getListFilterParameter().setFilter(filter);
        } else if ("periods".equals(name)) { // 期间只取叶子节点，排除CurrentPeriod、LastPeriod
			filter.and("isleaf","=",true);
			// Periods must be leaves and exclude the CurrentPeriod and LastPeriod members.
			filter.and("number","not in",new String[] {"CurrentPeriod", "LastPeriod"});
			ListShowParameter param =(ListShowParameter) (beforeF7SelectEvent.getFormShowParameter());
			param.getListFilterParameter().setFilter(filter);
		} else if("scatalog".equals(name)) { // 场景目录不要root
        	ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        	// The scenario catalog excludes the "root" node and allows a single choice.
        	param.getListFilterParameter().setFilter(filter.and("number", "!=", "root"));
        	param.setMultiSelect(false);
        } else if("catalog".equals(name)) {
        	ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        	param.getListFilterParameter().setFilter(filter);
        	param.setMultiSelect(false);
        } else if("alloprocess".equals(name)) { // 过程只取叶子节点
			filter.and("isleaf","=",true);
			ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			param.getListFilterParameter().setFilter(filter);
        }
    }
    
    /**
     * When the editor was opened from a list page, each plugin of that page implementing
     * IRefreshList is told to reload, and the list view is then refreshed on the client.
     */
    @Override
	public void beforeClosed(BeforeClosedEvent e) {
		// 关闭时刷新传入的列表页面
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		// A missing "listPageID" becomes an empty string, so no refresh is attempted.
		String listPageId = map.getOrDefault("listPageID", "").toString();
		if (StringUtils.isNotEmpty(listPageId)) {
			// 获取list页面
			IFormView listView = this.getView().getMainView().getView(listPageId);
			if (listView != null) {
				FormViewPluginProxy pluginProxy = listView.getService(FormViewPluginProxy.class);
				// 获取list表单插件
				pluginProxy.getPlugIns().forEach(p -> {
					// 判断是否继承于IRefreshList
					if (IRefreshList.class.isAssignableFrom(p.getClass())) {
						// 重新加载list表单
						IRefreshList.class.cast(p).refreshList();
					}
				});
				getView().sendFormAction(listView);
			}
		}
	}

	@Override
	public String getBizEntityNumber() {
		// The entity number used in operation logs comes from the bound data entity type.
		return getModel().getDataEntityType().getName();
	}

	@Override
	public String getBizAppId() {
		// The application id comes from the show parameter; doCheckPermission and beforeBindData
		// use it.
		return this.getView().getFormShowParameter().getAppId();
	}

	@Override
	public void writeLog(String opName, String opDescriotion) {
		// 空实现，日志通过writeMultiLangLog记录
	}

	@Override
	public void writeMultiLangLog(OpNameMultiLangEnumBridge opName, OPDescMultiLangEnumBridge opDescriotion) {
		// Every operation log is written against the rule's model and this form's entity number.
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,
				((DynamicObject)getModel().getValue("model")).getLong("id"), getBizEntityNumber());
		logService.addLog(logInfo);
	}
	
	public void writeOperationLog(OpNameMultiLangEnumBridge opName, String objNumber, String objName,
			String result) {
		// The description pattern is filled in order with the rule number, rule name, operation
		// name and result text.
		this.writeMultiLangLog(opName, new OPDescMultiLangEnumBridge(
			"\u201c%1$s %2$s\u201d\uFF0C%3$s%4$s\u3002", "AbstractBaseFormPlugin_7", "fi-bcm-formplugin",
			OPDescMultiLangEnumBridge.genBridgeArgs(
				new String[] {
					objNumber, 
					objName,
					opName.loadKDString(),
					result})));
	}

	@Override
	public void pageRelease(EventObject e) {
		// 公共释放锁
		super.pageRelease(e);
		// The lock id is read from the cache of the page being released, set by invokeSaveAction
		// after a successful save.
		String pkId = ((IFormView)e.getSource()).getPageCache().get("MUTEX_OBJ_ID");
		if (StringUtils.isNotEmpty(pkId)) {
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(pkId, "bcm_bizruleentity",BizRuleConstant.getOperationEdit());
			// 加锁的是当前用户
			if (lockInfo != null && lockInfo.get("userid") != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
				MutexServiceHelper.forceRelease(pkId, "bcm_bizruleentity",BizRuleConstant.getOperationEdit());
			}
		}
	}

	private boolean allInAdjEjeOnlyList() {
		String ids = (String) getModel().getValue("alloprocessid");
		// An empty selection counts as allowed; otherwise every selected id must be in the allowed
		// list. Example: ids "11,12" pass only if both 11 and 12 are among the resolved member
		// ids.
		return StringUtils.isEmpty(ids) || getAdjEjeOnlyList().containsAll(Arrays.asList(ids.split(",")));
	}

	private List<String> getAdjEjeOnlyList(){
		long modelId = ((DynamicObject)getModel().getValue("model")).getLong("id");
		// Each allowed process number is resolved to its member id in this model, via the model's
		// number.
		return ADJEJE_ONLY_LIST.stream().map(pro -> MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId),pro).getId().toString()).collect(Collectors.toList());
	}
}
