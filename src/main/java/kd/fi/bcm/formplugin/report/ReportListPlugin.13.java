package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);
	private final MergeControlService mergeService = MergeControlService.getInstance();

	private void actionReportByMerge(String itemKey) {

		Map<String, Long> idParams = new HashMap<>(16);
		Map<String, String> numberParams = new HashMap<>(16);
		beforeCheck(idParams, numberParams, itemKey);
		// beforeCheck fills both maps; if either is left empty there is nothing to act on, and the
		// method returns without a message of its own.
		if (idParams.isEmpty() || numberParams.isEmpty()) {
			return;
		}

		// Built from model, scenario, year, period and entity. The entity is also set as the org
		// and as the only entry of the org list, so the operation covers just this one
		// organisation.
		FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(idParams.get("model"), numberParams.get("model")),
				SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
				SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
				SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
				SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
		fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
		fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity"))));
		StageOpTypeEnum opEnum = null;
		String tips = "";// 操作描述

		// The entity member's currency is the default currency used for the currency checks in
		// both calculate and the stage operations.
		IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
		String defaultCur = treeNode.getCurrency();

		// Only commit and back set opEnum; convert and calculate finish inside the switch, and any
		// other key leaves opEnum null, so no stage operation or log follows.
		switch (itemKey) {
		case "btn_convert":
			showActionCovertForm(idParams);
			break;
		case "btn_report_calculate":
			doReportCalculate(defaultCur, numberParams, fixedItem);
			break;
		case "btn_stagecommit":
			opEnum = StageOpTypeEnum.COMMIT;
			tips = ResManager.loadKDString("报表编制列表执行报表提交。", "ReportListPlugin_48", "fi-bcm-formplugin");
			break;
		case "btn_stageback":
			tips = ResManager.loadKDString("报表编制列表执行报表打回。", "ReportListPlugin_49", "fi-bcm-formplugin");
			opEnum = StageOpTypeEnum.BACK;
			break;
		}
		String opTypeText = "";
		// The prefix is scenario|year|period|entity numbers followed by a full-width colon, and
		// the success or failure text is appended to it.
		StringBuilder msg = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", numberParams.get("scenario"),
				numberParams.get("year"), numberParams.get("period"), numberParams.get("entity")));
		if (opEnum != null) {
			String parentC = "";
			IDNumberTreeNode parent = treeNode.getParent();
			// Parent currency is read only when the entity has a parent node.
			if (parent != IDNumberTreeNode.NotFoundTreeNode) {
				parentC = parent.getCurrency();// 父级币种
			}
			opTypeText = opEnum.getText();
			Map<String, Object> resultMap = new HashMap<>(10);
			resultMap.put("stepid", null);
			resultMap.put("opinion", tips);
			resultMap.put("includeson", "1");
			resultMap.put("stageoptype", opEnum.getCode());
			// Submit and return are allowed only in the entity's own currency or the EC/DC
			// members, sent as "EC", or in the parent entity's currency, sent as "PC". Any other
			// currency shows a tip and returns before the stage operation and the log.
			if (Sets.newHashSet(defaultCur, "EC", "DC")
					.contains(numberParams.get("currency"))) {
				resultMap.put("isEc", "EC");
			} else if (parentC != null && parentC.equals(numberParams.get("currency"))) {
				resultMap.put("isEc", "PC");
			} else {
				getView().showTipNotification(ResManager.loadKDString("非本位币种或上级公司币种，不能执行智能合并流程的提交和打回。", "ReportListPlugin_151", "fi-bcm-formplugin"));
				return;
			}
			resultMap.put("forcecommit", false);

			// Runs through MethodOpProxy with the model number and the operation's item, and the
			// ResultBox decides which message and log text follow.
			ResultBox result = MethodOpProxy
					.createInstance(this.getBizAppId(), fixedItem.getModelNum(), this.getClass(), opEnum.getItem())
					.executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));
			// descBridge is set in both branches, so the operation log is written whether the
			// stage operation succeeded or failed.
			OPDescMultiLangEnumBridge descBridge;
			if (result.isSuccess()) {
				msg.append(String.format(ResManager.loadKDString("%s成功。", "ReportListPlugin_37", "fi-bcm-formplugin"), opEnum.getText()));
				descBridge =new OPDescMultiLangEnumBridge("“%1$s”“%2$s”“%3$s”“%4$s”：%5$s成功。", "ReportListPlugin_371",
						"fi-bcm-formplugin",
						new String[] { numberParams.get("scenario"), numberParams.get("year"),
								numberParams.get("period"), numberParams.get("entity"), opEnum.getText() });

				getView().showSuccessNotification(msg.toString());
			} else {
				msg.append(String.format(ResManager.loadKDString("%s失败。", "ReportListPlugin_59", "fi-bcm-formplugin"), opEnum.getText()));
				descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s失败。", "ReportListPlugin_591",
						"fi-bcm-formplugin",
						new String[] { numberParams.get("scenario"), numberParams.get("year"),
								numberParams.get("period"), numberParams.get("entity"), opEnum.getText() });
				// The dialog is shown before the result text is appended, so the appended msg is
				// not displayed here.
				getView().showMessage(msg.toString(), result.getMessageText(), MessageTypes.Default);
				msg.append(result.getMessageText());
			}
			// 智能提交打回记录日志
			writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(), opEnum.getCode()),
					descBridge);
		}
	}

	/**
	 * 计算选中组织的本位币报表数据
	 */
	private void doReportCalculate(String defaultCur, Map<String, String> numberParams, FixedItem fixedItem) {
		// Calculation works on base currency data only: the entity's own currency or the EC/DC
		// members. A converted currency gets a tip to switch first.
		if (!Sets.newHashSet(defaultCur, "EC", "DC")
				.contains(numberParams.get("currency"))) {
			getView().showTipNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，当期币种为折算币，请切换币种后操作。",
					"ReportListPlugin_41", "fi-bcm-formplugin"));
			return;
		}

		// The task is created only when checkCalculate succeeds; otherwise its message is shown
		// and nothing runs.
		ResultBox resultBox = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
		if (resultBox.isSuccess()) {
			getView().showSuccessNotification(
					ResManager.loadKDString("计算选中组织的所有本位币报表数据，与是否选中报表无关。", "ReportListPlugin_50", "fi-bcm-formplugin"),
					3000);
			MergeCondition mergeCondition = mergeService.defaultMergeCondition();
			RealTimeJobHelper.createTask(this, mergeCondition, fixedItem, "1");
		} else {
			getView().showTipNotification(resultBox.getMessageText());
		}
	}


	/**
	 * 报表折算
	 */
	private void showActionCovertForm(Map<String, Long> idParams) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_reportconvert");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", idParams.get("model"));
		formShowParameter.setCustomParam("bcm_scenemembertree", idParams.get("scenario"));
		formShowParameter.setCustomParam("bcm_fymembertree", idParams.get("year"));
		formShowParameter.setCustomParam("bcm_periodmembertree", idParams.get("period"));
		formShowParameter.setCustomParam("bcm_entitymembertree", idParams.get("entity"));
		String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "ReportListPlugin_32", "fi-bcm-formplugin");
		formShowParameter.setCustomParam("tip", tip);
		formShowParameter.setCustomParam("isShowOrgScope", true);
		// The close callback key "convert_confirm" must match the key the close handler checks
		// for.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
		getView().showForm(formShowParameter);
	}

	/**
	 * rpa日志记录
	 */
	private void rpaLog() {
		long modelId = getModelId();
		DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "status",
				new QFilter[]{new QFilter("id", "=", Long.valueOf(modelId))});
		// A missing model, or one in REMOVAL status, stops here before the execution log list
		// opens.
		if (modelDy == null || ModelStatusEnum.REMOVAL.getValue().equals(modelDy.getString("status"))) {
			getView().showTipNotification(ResManager.loadKDString("所选体系不存在，请重新选择。", "ModelDistributeListPlugin_58",
					"fi-bcm-formplugin"));
			return;
		}
		ListShowParameter parameter = new ListShowParameter();
		// 表单ID配置
		parameter.setFormId("bcm_rpaschemetasklist");

		parameter.setCustomParam("billFormId", "bcm_rpaschemetasklist");
		parameter.setCaption(ResManager.loadKDString("执行日志", "ReportListPlugin_136", "fi-bcm-formplugin"));

		parameter.setParentPageId(this.getView().getPageId());
		parameter.setCustomParam("model", UserSelectUtil.getF7SelectId(this.getView(), "model"));
		// 设置当前界面为选中页签
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), parameter);
		// 打开子界面
		this.getView().showForm(parameter);
	}

	/**
	 * 启动rpa
	 */
	private void startRpa() {
		// Ids stay 0 when year, period or scenario is not selected, and the parameter form
		// receives 0 for them.
		Long year = 0L;
		Long period = 0L;
		Long sceneod = 0L;
		DynamicObject yearDo = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDo = (DynamicObject) this.getModel().getValue("period");
		DynamicObject sceneDo = (DynamicObject) this.getModel().getValue("scenario");
		if (yearDo != null) {
			year = yearDo.getLong("id");
		}
		if (periodDo != null) {
			period = periodDo.getLong("id");
		}
		if (sceneDo != null) {
			sceneod = sceneDo.getLong("id");
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setFormId("bcm_isrpaexecuteparam");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("actionType", "reportPage");
		formShowParameter.setCustomParam("pageYear", year);
		formShowParameter.setCustomParam("pagePeriod", period);
		formShowParameter.setCustomParam("pageSceneod", sceneod);
		// The close callback key "rpaexecuteparam" must match the close handler.
		CloseCallBack closeCallBack = new CloseCallBack(ReportListPlugin.this, "rpaexecuteparam");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	private void showFloatingAreaDefaultsView() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_report_float_defaults");
		param.getOpenStyle().setShowType(ShowType.Modal);
		// The root page id is set only when this view has a parent view.
		if (this.getView().getParentView() != null) {
			param.setRootPageId(this.getView().getParentView().getPageId());
		}
		param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		param.setCaption(ResManager.loadKDString("浮动区域显示默认设置", "ReportListPlugin_110", "fi-bcm-formplugin"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	/**
	 * With CM037 on and exactly one row selected, this goes through actionCommitOrCallback. In
	 * cycle tables view with CT status shown, it returns false and does nothing. Otherwise it
	 * falls back to the template status bar submit or return. Every path except that one returns
	 * true.
	 */
	private boolean actionCommitOrSendback(ListSelectedRowCollection coll, Object[] PKS, String actionId) {
		// The selected-row log data is cached before either path runs, so the submit or return
		// handlers can read it.
		dealLogMessage();
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM037") && coll.size() == 1) {
			if (this.isCycleTablesView()) {
				if (this.isShowCTStatus()) {
					return false;
				}
				this.actionCommitOrCallback(actionId, PKS);
			} else {
				this.actionCommitOrCallback(actionId, PKS);
			}
		} else {
			if ("commit_callback".equals(actionId)) {
				this.templatesStatusClickEvent("baritemap_submit", null);
			} else {
				this.templatesStatusClickEvent("baritemap_return", null);
			}
			return true;
		}
		return true;
	}

	private void dealLogMessage() {
		// A failure to build or serialise the log map is only logged, and the commit or return
		// still goes ahead.
		try {
			this.getPageCache().put("billlist_chose_cache", SerializationUtils.toJsonString(getlogMessageMap()));
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
		Long orgId = LongUtil.toLong(this.getPageCache().get("entityselectedNodeId"));
		DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyDy = (DynamicObject) this.getModel().getValue("currency");
		JSONObject reportObject = new JSONObject();
		reportObject.put("ReportIds", selectTemplateIds);
		reportObject.put("EntityId", orgId);
		reportObject.put("YearId", yearDy.getLong("id"));
		reportObject.put("PeriodId", periodDy.getLong("id"));
		reportObject.put("CurrencyId", currencyDy.getLong("id"));
		reportObject.put("ScenarioId", scenarioDy.getLong("id"));
		// 0 marks a call from report query; 1 marks report compilation.
		reportObject.put("ReportFormType", this.isFromReportQuery() ? 0 : 1);
		return reportObject;
	}

	private void openPeriodList() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_initperiodlist");
		// 设置当前界面为选中页签
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
		getView().showForm(showParameter);
	}

	private void openRpaDataImport() {
		DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
		DynamicObject cyDy = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject cslschemeDy = (DynamicObject) this.getModel().getValue("cslscheme");
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
		// Scenario is checked first. The entity must then be a specific member, not the root
		// numbered "Entity".
		if (sceneDy == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin"));
		}
		DynamicObject orgDy = getSelectedEntity();
		if (orgDy == null || orgDy.getString("number").equals("Entity")) {
			throw new KDBizException(ResManager.loadKDString("请选择具体组织。", "ReportListPlugin_21", "fi-bcm-formplugin"));
		}
		// Period management, member permission and merge EC flow status are all checked before the
		// import form opens.
		handlePeriodManager(modelDy, orgDy, sceneDy, yearDy, periodDy);
		checkOrgMemberPerm(modelDy.getLong("id"), orgDy.getLong("id"));
		checkMergeECFlowstatusOfOrg(modelDy.getLong("id"), orgDy, sceneDy, yearDy, periodDy, cyDy);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_rpadataimport");
		showParameter.setCustomParam("modelId", modelDy.getLong("id"));
		showParameter.setCustomParam("modelNum", modelDy.getString("number"));
		showParameter.setCustomParam("scenarioId", sceneDy.getLong("id"));
		showParameter.setCustomParam("scenarioNum", sceneDy.getString("number"));
		showParameter.setCustomParam("yearId", yearDy.getLong("id"));
		showParameter.setCustomParam("yearNum", yearDy.getString("number"));
		showParameter.setCustomParam("periodId", periodDy.getLong("id"));
		showParameter.setCustomParam("periodNum", periodDy.getString("number"));
		showParameter.setCustomParam("currencyId", cyDy.getLong("id"));
		showParameter.setCustomParam("currencyNum", cyDy.getString("number"));
		showParameter.setCustomParam("entityId", orgDy.getLong("id"));
		showParameter.setCustomParam("entityNum", orgDy.getString("number"));
		showParameter.setCustomParam("cslschemeId", cslschemeDy.getLong("id"));
		showParameter.setCustomParam("cslschemeNum", cslschemeDy.getString("number"));
		showParameter.setCustomParam("all4Import", this.getPageCache().get("all4Import"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 设置传输参数的标识为新增
		showParameter.setStatus(OperationStatus.ADDNEW);
		CloseCallBack closeCallBack = new CloseCallBack();
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}


}
