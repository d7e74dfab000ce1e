package kd.fi.bcm.formplugin.dimension;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.systemintroduction.IntroductionContext;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
	protected static String dimensionCacheKey = "select";
	protected static String memberformCacheKey = "memberformCache";

	/**
	 * Shows an OK/Cancel confirmation with the design rules as detail text. The given callback id
	 * is what the confirm handler receives when the user answers.
	 */
	private void addNewDimConfirm(String confirmCallBack) {
		
		String detailMsg = ResManager.loadKDString("维度设计原则：不存在业务交叉的基础资料可以放在同一维度中。示例：客户和产品不可以放在同一维度中，因为存在将某个具体产品销售给某个具体客户的实际业务场景，客户和产品存在业务交叉。客户和供应商可以放在同一维度中，不存在业务交叉的实际业务场景。"
				, "DimensionDisplayList_11", "fi-bcm-formplugin");
		getView().showConfirm(ResManager.loadKDString("在确认新增维度之前，请先参考“维度设计原则”确认必要性。一旦维度被添加，该操作将无法撤销。鉴于其不可逆性，您可能需要考虑是否先对数据库进行备份，以保护数据安全。",
				"DimensionDisplayList_12", "fi-bcm-formplugin"), detailMsg, MessageBoxOptions.OKCancel,
				ConfirmTypes.Default, new ConfirmCallBackListener(confirmCallBack, this));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		final String key = evt.getItemKey();
		// 必须要选择模型
		long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
		// A model id of 0 counts as no model chosen, and every button stops here.
		if (modelId == 0) {
			getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return;
		}

		// Cut, paste and both imports change members, so the consolidation scheme currently
		// clicked in the tree must allow editing first. The scheme id comes from the page cache.
		if(Arrays.asList("baritemsysimp", "baritemegimp", "baritemcut", "baritempaste")
				.contains(key)) {
			// 检查当前合并方案是否允许操作
			String entityNumber = getPageCache().get(memberformCacheKey);
			String cslSchemeId = getPageCache().get("csltreenodeclick");
			if (!checkCslSchemeOp(entityNumber, cslSchemeId, null)) {
				return;
			}
		}
		
		List<Long> selectMembers = getSelectMembers();
		// 不在免控按钮中的操作需要选择对应成员
		if (!noControlButtons.contains(key) && checkSelectMember(selectMembers)) {
			return;
		}
		// These flags are only filled in the "syncmember" branch below. The "syncmember" case of
		// the switch relies on that branch having run first for the same key.
		Boolean isLG = false;
		Boolean isFin = false;
		// 同步成员 公共参数
		Map<String, Object> param = new HashMap<>(16);
		if("syncmember".equals(key)){
			DynamicObject model = (DynamicObject) getModel().getValue("model");
			String modelType = HWModelParamUtil.getModelType(model.getLong("id"));
			isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
			isFin = modelType.equals(HWModelTypeEnum.FIN.getNumber());
			TreeView tv = this.getControl("treeviewap");
			/* 获取当前选中的节点信息 */
			String dimensionKeyID = tv.getTreeState().getFocusNode().get("id").toString();

			QFilter qf = new QFilter("id", "=", dimensionKeyID);

			DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number", qf.toArray());
			String dimensionNum = dimension.getString("number");
			param.put("model", ((DynamicObject) this.getModel().getValue("model")).getString("shownumber"));
			param.put("dimension", dimensionNum);
		}else if("dimensionmodifylog".equals(key)){
			ListShowParameter parameter = new ListShowParameter();
			parameter.setFormId("bos_list");
			parameter.setBillFormId("bcm_dimensionmodifylog");
			parameter.setHasRight(true);
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			// The change log list is limited to the current model.
			qFilters.add(new QFilter("model", "=", getModelId()));
			parameter.setListFilterParameter(listFilterParameter);
			XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), parameter);
			getView().showForm(parameter);
		} else if("setmapping".equals(key)){
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId("bcm_bdmapping");
			// 设置pageId
			parameter.setPageId(this.getView().getPageId() + "bcm_bdmapping");
			XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), parameter);
			getView().showForm(parameter);
		}
		
		// This switch runs after the if-chain above. "dimensionmodifylog" and "setmapping" are
		// already handled there and fall to default here.
		switch (key) {
		case "baritemaddsub":
		case "baritemaddlevel":
			addNew(key);
			break;
		case "baritemdel":
			deleteMember();
			break;
		case "baritemaddscheme":
			addScheme();
			break;
		case "baritemrefresh":// 刷新
			baritemrefresh();
			break;
		case "definedproperty":// 自定义
			definedproperty();
			break;
		case  "baritemsysimp":
			if(checkIsRate()) {
				getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持系统导入。", 
						"DimensionDisplayList_15", "fi-bcm-formplugin"));
				break;
			}
			systemImport();
			break;
		case "newenumtype":// 枚举数据
			enumEvent();
			break;
		case "newenum":// 新建枚举
			newEnum();
			break;
		case "baritemcut":// 剪切
		case "baritempaste":// 粘贴
			memberCutAndPaste(key);
			break;
		case "baritemaddshare":// 共享
			addShare();
			break;
		case "baritempackup":
		case "baritemexpend":
			packAndExpend(key);
			break;
		case "datapermission":
			showMemberPermView();
			break;
		case "fastImport":
			fastImportIc();
			break;
		case "barimportcc":
			if(checkIsRate()) {
				getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导入。", 
						"DimensionDisplayList_16", "fi-bcm-formplugin"));
				break;
			}
			barimportcc();
			break;
		case "barsycn":
			sychDimMember();
			break;
		case "barexportcc":
			if(checkIsRate()) {
				getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导出。", 
						"DimensionDisplayList_17", "fi-bcm-formplugin"));
				break;
			}
			barexportcc();
			break;
		case "barorgview":
			dimensionOrgView();
			break;
		case "baraccview":
			dimensionAccView();
			break;
		case "barsycnbymember":// 按成员同步
			DynamicObject dim = this.getDimension();
			if(dim == null) {
				return;
			}
			String entityName = dim.getString("membermodel");
			String clickKey = "barsycnbymember";
			DynamicObject selectObj;
			// The intercompany dimension is shown in the bill list and needs exactly one selected
			// row. Other dimensions take the selection from the tree entry.
			if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
				//获取选择节点数据
				BillList billList = (BillList) this.getControl("billlistap");
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				if(selectedRows.size() != 1){
					this.getView().showTipNotification(ResManager.loadKDString("请选择单个节点。", "DimensionDisplayList_18", "fi-bcm-formplugin"));
					return;
				}
				//查询是否叶子节点
				selectObj = QueryServiceHelper.queryOne(entityName, "isleaf,name,number",
						new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue()). toArray());

			}else {
				DynamicObject member = DimensionUtils.getSelectMember("treeentryentity", this.getView());
				if(member == null) {
					return;
				}
				//查询是否叶子节点
				selectObj = QueryServiceHelper.queryOne(entityName, "isleaf,name,number",
						new QFilter("id", "=", member.getLong("id")).toArray());
			}
			// A leaf member gets its own callback key. If the member is not found, the key stays
			// "barsycnbymember".
			if (selectObj != null){
				if(selectObj.getBoolean("isleaf")) {
					clickKey = "barsycnbymemberleaf";
				}else {
					clickKey = "barsycnbymember";
				}
			}

			// If no member was found, both parts of the label print as "null", giving "null|null".
			String msg = String.format(
					ResManager.loadKDString("是否同步“%1$s”的动态计算？", "DimensionDisplayList_19", "fi-bcm-formplugin"),
					(selectObj != null ? selectObj.getString("number") : null) + "|" +
							(selectObj != null ? selectObj.getString("name") : null));
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Wait,
					new ConfirmCallBackListener(clickKey, this));
			break;
		case "syncmember":
			// Only LG and FIN model types can sync members. Any other type throws before a service
			// is called.
			if(!isLG && !isFin){
				throw new KDBizException(ResManager.loadKDString("当前体系不支持该操作。", "DimensionDisplayList_20", "fi-bcm-formplugin"));
			}
			// A non-empty result means part of the sync failed. The success message is only shown
			// when the result is empty.
			String errMsg = sysMainMember(isFin, isLG, param);
			if(StringUtils.isNotEmpty(errMsg)){
				String log = ResManager.loadKDString("同步成员部分失败。", "DimensionDisplayList_21", "fi-bcm-formplugin");
				OperationLogUtil.writeOperationLog(this.getView(), DimensionUtil.getOperationCreateandmodify(), log,
						this.getModelId());
			}else {
				this.getView().showMessage(ResManager.loadKDString("同步完成", "DimensionDisplayList_22", "fi-bcm-formplugin"));
				String log = ResManager.loadKDString("同步成员成功", "DimensionDisplayList_23", "fi-bcm-formplugin");
				OperationLogUtil.writeOperationLog(this.getView(), DimensionUtil.getOperationCreateandmodify(), log,
						this.getModelId());
			}
			// Members are refreshed whether or not the sync fully succeeded.
			this.refreshMembers();
			if(StringUtils.isNotEmpty(errMsg)){
				// 截取前10000位
				if(errMsg.length()>10000){
					errMsg=errMsg.substring(0,10000);
				}
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("bcm_popup_windows");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setCustomParam("info", errMsg);
				this.getView().showForm(parameter);
			}
			break;
		case "introducesynchro":
			//弹框提示引入同步
			getPageCache().put("introducesynchro", key);
			this.getView().showConfirm(ResManager.loadKDString("引入同步将会全量按照引入数据源去同步名称，确认是否执行？","DimensionDisplayList_213",  "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("introduceSynchro", this));
			break;
		case "lastImportView":
			showLastImportView();
			break;
		case "showconfig":
			openShowConfig();
			break;
		case "adddifprocess":
			PreDimensionUtil.createDifProcess(getView(), getModelId());
			DataTraceSchemeUtils.prepareScheme(getModelId(), true);
			//多语日志
			OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge(
					"新增", "DimensionDisplayList_224", "fi-bcm-formplugin", "add");
			OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("合并差额成员生成成功。",
					"DimensionDisplayList_214", "fi-bcm-formplugin", null);
			writeMultiLangLog(opName, opDes);
			refreshMembers();
			break;
			case "addadjust":
				addAdjustPeriod();
				break;
			case "memreferreport":
				showRrportOfMemberRefer();
				break;
			case "customprotmp":
				downloadCusProTmp();
				break;
			case "customproimp":
				downloadCusProImp();
				break;
			case "stagesetting":
				stageSetting();
				break;
			default:
				break;
			
		}
	}

	/**
	 * Opens the last import preview in a new main tab. The dimension id and entity name are read
	 * from the page cache, and a log line is always written after the form is shown.
	 */
	private void showLastImportView() {
		IFormView parentView = getView();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCustomParam("dimensionId", getPageCache().get(dimensionCacheKey));
		parameter.setCustomParam("modelId", String.valueOf(getModelId()));
		parameter.setCustomParam("entityName", getPageCache().get(memberformCacheKey));
		parameter.setFormId("bcm_lastdimcomplist");
		parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
		parameter.setParentPageId(parentView.getPageId());
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, parameter);
		parentView.showForm(parameter);
		OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("最近导入预览",
				"DimensionDisplayList_225", "fi-bcm-formplugin", "recPreviewImport");
		OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("最近导入预览查看成功。",
				"DimensionDisplayList_226", "fi-bcm-formplugin", null);
		writeMultiLangLog(opName, opDes);
	}

	private void introduceSynchro() {
		DynamicObject dim = getDimension();
		if (dim != null) {
			String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
			IntroductionContext introductionContext = new IntroductionContext(dim.getLong("id"), entityName, getModelId());
			int count = introductionContext.doIntroduction();
			// The dimension member cache is cleared and the list reloaded only when at least one
			// record changed. The log and notice are written even when the count is 0.
			if (count > 0) {
				// 清除当前维度的缓存
				String modelNumber = MemberReader.findModelNumberById(getModelId());
				// The dimension number is read from the "dimensionNum" page cache entry, not from
				// dim.
				OlapServiceHelper.clearDimMemberCache(modelNumber, getPageCache().get("dimensionNum"));
				baritemrefresh();
			}
			//多语日志
			OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge(
					"引入同步", "DimensionDisplayList_224", "fi-bcm-formplugin", "introduceSync");
			OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%1$s同步完成，更新成功%2$s条记录。",
					"DimensionDisplayList_227", "fi-bcm-formplugin",
					OPDescMultiLangEnumBridge.genBridgeArgs(dim.getString("name"),String.valueOf(count)));
			writeMultiLangLog(opName, opDes);
			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("同步完成，更新成功%s条记录。","DimensionDisplayList_27",  "fi-bcm-formplugin"), count));
		}
	}
	/**
	 * Sends the sync to a service method chosen by dimension number and model type. Entity and
	 * Currency sync for either type. Account goes to addAccountMember for FIN and to
	 * createAndUpdate for LG, as does Custom1 for LG. Any other pairing throws. The FIN test on
	 * Account comes before the LG branch.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String sysMainMember(Boolean isFin, Boolean isLG, Map param) {
		String dimensionNum = (String) param.get("dimension");
		String errMsg = null;
		// param must hold "dimension", or this line throws a NullPointerException.
		if(dimensionNum.equals("Entity")){
			errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "syncEntityMember", new Object[] { param });
		}else if(dimensionNum.equals("Currency")){
			errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addCurrencyMember", new Object[] { param });
		}else if(dimensionNum.equals("Account") && isFin){
			errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addAccountMember", new Object[] { param });
		}else if(isLG && Arrays.asList("Account", "Custom1").contains(dimensionNum)){
			errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "createAndUpdate", new Object[] { param });
		}else{
			throw new KDBizException(ResManager.loadKDString("当前维度不支持该操作。", "DimensionDisplayList_28", "fi-bcm-formplugin"));
		}
		return errMsg;
	}

	/**
	 * The rate organisation view only applies to the Entity dimension. When no dimension is
	 * selected, the scheme is still checked.
	 */
	private boolean checkIsRate() {
		DynamicObject selectDimensionDynamicObject = getDimension();
		if(selectDimensionDynamicObject != null &&!"Entity".equals(selectDimensionDynamicObject.getString("number"))) {
			return false;
		}
		String cslSchemeId = getPageCache().get("csltreenodeclick");
		// Result is true only when the clicked consolidation scheme is this model's
		// "DefaultRateScheme".
		QFilter qf = new QFilter("number", "=", "DefaultRateScheme").and("model", "in", getModelId());
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id,model,number", new QFilter[] { qf });
		// With no clicked scheme or no rate scheme in the model, the view is not treated as the
		// rate view.
		if(dy != null && cslSchemeId != null ) {
			return dy.getString("id").equals(cslSchemeId);
		}
		return false;
	}

	private void fastImportIc() {
		//快速导入
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_icmemberimp");
		ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
		String listName = ResManager.loadKDString("往来组织", "InternalCompany", "fi-bcm-formplugin");
		// Fast import of intercompany members. The close callback key equals the import form id,
		// so the close handler can tell this import apart.
		AbsCommonImport.invokeOperation("bcm_icmemberimp", "kd.fi.bcm.formplugin.dimension.batchimp.DimensionFastImport", closeCallBack, getModelId(), typeEnum, this.getView(), listName);
	}


}
