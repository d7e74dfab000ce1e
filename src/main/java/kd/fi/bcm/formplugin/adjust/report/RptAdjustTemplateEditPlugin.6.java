package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

@SuppressWarnings("unchecked")
public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle,
		 BeforeF7SelectListener, IAfterEventHandle, MainPage {

	protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum) {
		return AdjustmentServiceHelper.getUserDefineDimSet(
				getRptAdjustTemplateModel().getModelId(), dimNum, getRptAdjustTemplateModel().getPermClass());
	}

	private String splitDimNumByF7key(String f7key) {
		// Returns the text after the last underscore, e.g. "f7_entity" gives "entity"; a key
		// without an underscore is returned whole.
		return f7key.substring(f7key.lastIndexOf('_') + 1);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (getRptAdjustTemplateModel() == null) {
			return;
		}
		requestMutexLock();
		setModifyStatus(false);
	}

	@Override
	public Map<String, Integer> getButtonsPerm(String... buttons) {
		// An empty map means no button restrictions for users with root permission on the model.
		if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
			return Collections.emptyMap();
		}
		Map<String, Integer> base = getButtonsPermByPage("bcm_adjustpapertempedit", buttons);
		if (base == null) {
			base = Collections.emptyMap();
		}
		return base;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (getRptAdjustTemplateModel() == null) {
			return;
		}
		// Only a template with status "0" and unsaved edits is held open for a save prompt; any
		// other state releases the edit lock right away.
		if ("0".equals(getRptAdjustTemplateModel().getStatus()) && isModifyStatus()) {
			// A button missing from the permission map counts as allowed (default 1), so root
			// users, who get an empty map, always see the prompt.
			boolean hasSavePerm = getOperationPerm()
					&& getButtonsPerm("btn_save").getOrDefault("btn_save", Integer.valueOf(1))
							.intValue() == 1;
			if (hasSavePerm) {
				// The modified flag is cleared before the prompt, so a later close is not stopped
				// here again and goes on to release the lock.
				setModifyStatus(false);
				this.getView().showConfirm(
						ResManager.loadKDString("底稿已变更，是否保存？", "RptAdjustTemplateEditPlugin_28",
								"fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
				// The close is cancelled so the page stays open until the confirm callback
				// answers; the lock is kept meanwhile.
				e.setCancel(true);
			} else {
				releaseMutexLock();
			}
		} else {
			releaseMutexLock();
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		// 关闭页面，释放锁
		releaseMutexLock();
	}

	/**
	 * 请求互斥锁。
	 *
	 */
	private void requestMutexLock() {
		// New or unsaved templates have no id to key a lock on, so no lock is requested.
		if (isAddNew()) {
			return;
		}
		Long id = getRptAdjustTemplateModel().getId();
		if (id == null || id.longValue() == 0) {
			return;
		}
		boolean mutex = MutexServiceHelper.request(id.toString(), "bcm_adjustpapertempedit",
				OpItemEnum.BTN_EDIT.getName());
		// If the request fails, a notice appears only when another user holds the lock; a lock
		// already held by the current user is silent.
		if (!mutex) {
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id.toString(), "bcm_adjustpapertempedit",
					OpItemEnum.BTN_EDIT.getName());
			if (lockInfo != null && lockInfo.get("userid") != null
					&& !lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("%1$s已被%2$s锁定，如需修改请到系统管理-网络互斥中解锁。",
								"RptAdjustTemplateEditPlugin_30", "fi-bcm-formplugin", new Object[0]),
								getRptAdjustTemplateModel().getNumber(),
								UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))),
						3000);
			}
		}
	}
	/**
	 * 释放当前用户持有的互斥锁。
	 *
	 */
	protected void releaseMutexLock() {
		Long id = getRptAdjustTemplateModel().getId();
		if (id.longValue() != 0) {
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id.toString(), "bcm_adjustpapertempedit",
					OpItemEnum.BTN_EDIT.getName());

			// Releases only a lock held by the current user, so closing never frees another user's
			// lock.
			if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
				MutexServiceHelper.release(id.toString(), "bcm_adjustpapertempedit",
						ResManager.loadKDString("修改", "RptAdjustTemplateEditPlugin_29", "fi-bcm-formplugin",
								new Object[0]));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		this.addClickListeners("scenarioset", "effectivetext");

		// 用户数据权限控制
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

		// 调整分类过滤
		AdjustCatalogUtil.setAdjustCatalogFilter((BasedataEdit) this.getControl("adjustcatalog"),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("scenarioset".equals(key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_templatemutiscenceset");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("model", getModelId());
			Map<String, Object> tmplScene = getRptAdjustTemplateModel().getTmplScene();
			if (tmplScene != null) {
				Object items = tmplScene.get("items");
				// Selected scene items are passed serialized only when present.
				if (items != null) {
					formShowParameter.setCustomParam("selecteditems", toByteSerialized(items));
				}
			}
			formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
			this.getView().showForm(formShowParameter);
		} else if ("effectivetext".equals(key)) {
			openExpiredDateF7("effectivetext");
		}
	}

	private void openExpiredDateF7(String key) {
		long modelIdl = this.getModelId();
		// A model id of 0 means no model is chosen, and the dialog is not opened.
		if (0 == modelIdl) {
			getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "ConvertSettingPlugin_9", "fi-bcm-formplugin",
					new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_expire_date_f7");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("有效期间", "ConvertSettingPlugin_28", "fi-bcm-formplugin",
				new Object[0]));
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdl);
		formShowParameter.setCustomParam("entryId", key);

		Map<String, Set<Long>> effectiveData = getRptAdjustTemplateModel().getEffectiveData();
		if (effectiveData != null) {
			// Effective data is passed as JSON only when present; otherwise the dialog opens
			// without it.
			formShowParameter.setCustomParam("effective", JSON.toJSONString(effectiveData));
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "ExpiredDate");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_addentry":
			// 添加系统调整entry
			CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_template", "getEntry");
			sendMsg(this.getView(), com);
			// 刷新表样
			refreshSheetStyle();
			break;
		case "btn_save":
			invokeSaveEvent();
			break;
		case "btn_layout":
			openDimSettingPage();
			break;
		case "btn_enable":
			actionEnable(true);
			break;
		case "btn_disable":
			actionEnable(false);
			break;
		case "btn_group":
			List<Integer> list = getSelectRows();
			// Row 0 and empty rows are never grouped.
			List<Integer> rowList = list.stream().filter(rowIndex -> rowIndex > 0 && !isEmptyRow(rowIndex)).collect(Collectors.toList());
			if (rowList.size() > 0) {
				// A new group gets the highest existing number plus one, e.g. rows holding 1 and 3
				// give 4; with no groups it is 1.
				int groupMaxNum = getMaxGroupNum();
				Map<String, Integer> indexmap = createOrGetIndexMap();
				int groupCol = indexmap.get("groupnum");
				setGroupCellValue(rowList, groupCol, "" + groupMaxNum);
				this.getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。",
						"RptAdjustTemplateEditPlugin_32", "fi-bcm-formplugin", new Object[0]));
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择有效数据区域。", "RptAdjustTemplateEditPlugin_33",
								"fi-bcm-formplugin", new Object[0]));
			}
			break;
		case "btn_cleargroup":
			List<Integer> selectRows = getSelectRows();
			clearGroupNum(selectRows);
			break;
		case "btn_clearallgroup":
			List<Integer> allList = new ArrayList<Integer>(getEffectiveSheet().getMaxRowCount());
			// Starts at row 1, so row 0 is never cleared, matching the rows that grouping accepts.
			for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
				allList.add(i);
			}
			clearGroupNum(allList);
			break;
		default:
			break;
		}
	}
	private int getMaxGroupNum() {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		int maxGroupNum = 0;
		Sheet sheet = getEffectiveSheet();
		for (int i = 1; i < sheet.getMaxRowCount(); i++) {
			Cell cell = sheet.getCell(i, groupCol);
			if (cell.getValue() != null) {
				String groupNumStr = cell.getValue().toString();
				if (!StringUtils.isEmpty(groupNumStr)) {
					// A group cell must hold an integer string; other text makes parseInt throw
					// NumberFormatException.
					int groupNum = Integer.parseInt(groupNumStr);
					if (groupNum > maxGroupNum) {
						maxGroupNum = groupNum;
					}
				}
			}
		}
		return maxGroupNum + 1;
	}
	private void clearGroupNum(List<Integer> list) {
		if (!CollectionUtils.isEmpty(list)) {
			Map<String, Integer> indexmap = createOrGetIndexMap();
			int groupCol = indexmap.get("groupnum");
			Sheet sheet = getEffectiveSheet();
			List<Map<String, Object>> cellValues = new ArrayList<>(list.size());
			for (Integer integer : list) {
				int i = integer.intValue();
				Cell cell = sheet.getCell(i, groupCol);
				cell.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
			}
			// The client spread and the cached server model are both updated, so the two views of
			// the sheet stay the same.
			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
			cacheSpreadModel();
			this.getView().showSuccessNotification(
					ResManager.loadKDString("分组已清除。", "RptAdjustTemplateEditPlugin_34",
							"fi-bcm-formplugin", new Object[0]));
		}
	}

	private void actionEnable(boolean status) {
		// Enabling or disabling saves the stored record, not the edited sheet, so it is refused
		// while there are unsaved edits.
		if (this.isModifyStatus()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("底稿已变更，请先保存。", "RptAdjustTemplateEditPlugin_35",
							"fi-bcm-formplugin", new Object[0]),
					3000);
			return;
		}

		// 校验用否可设置为启用
		if (status) {
			// A template cannot be enabled without at least one applicable scene item.
			if (getRptAdjustTemplateModel().getTmplScene() == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("适用情景为空，启用失败。", "RptAdjustTemplateEditPlugin_53",
								"fi-bcm-formplugin", new Object[0]));
				return;
			}
			List<Map<String, Object>> items = (List<Map<String, Object>>) getRptAdjustTemplateModel().getTmplScene()
					.get("items");
			if (CollectionUtils.isEmpty(items)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("适用情景为空，启用失败。", "RptAdjustTemplateEditPlugin_53",
								"fi-bcm-formplugin", new Object[0]));
				return;
			}
		}

		// 状态未变化时直接提示返回
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(getRptAdjustTemplateModel().getId(),
				"bcm_papertemplate");
		// The status is read from the database rather than the cached model, so a repeat action is
		// caught against the saved state. "1" means enabled and "0" disabled.
		if ((status ? "1" : "0").equals(dy.getString("status"))) {
			String statusName = status ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("状态已%1$s，无需再%2$s。", "RptAdjustTemplateEditPlugin_50",
							"fi-bcm-formplugin", new Object[0]), statusName, statusName));
			return;
		}

		dy.set("status", status ? "1" : "0");
		dy.set("modifytime", TimeServiceHelper.now());
		dy.set("modifier", RequestContext.get().getUserId());
		SaveServiceHelper.save(new DynamicObject[] { dy });
		String msg = status ? ResManager.loadKDString("启用成功。", "RptAdjustTemplateEditPlugin_36",
				"fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("禁用成功。", "RptAdjustTemplateEditPlugin_37",
						"fi-bcm-formplugin", new Object[0]);
		this.getView().showSuccessNotification(msg);
		// 更新底稿状态
		getRptAdjustTemplateModel().setStatus(status ? "1" : "0");
		cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
		refreshSheetStyle();
		setModifyStatus(false);
		// 清除分发缓存
		AdjustTemplateHelper.clearDistributeMapFromAllCache(getModelId(), getRptAdjustTemplateModel().getScenarioId());
	}

	/*********************************************** 页面布局 ***********************************************/

	private void openDimSettingPage() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_adjust_layout");
		param.getOpenStyle().setShowType(ShowType.Modal);

		RptAdjustTemplateModel adjustModel = getRptAdjustTemplateModel();
		param.setCaption(ResManager.loadKDString("页面布局", "RptAdjustTemplateEditPlugin_38", "fi-bcm-formplugin", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
		param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
		param.setCustomParam("yearNum", null);
		param.setCustomParam("bussinessType", getModel().getValue("bussnesstype"));
		param.setCustomParam("merge", null);
		// The dialog receives the cached spread model, so it works on the current sheet, including
		// unsaved edits.
		param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
		String openType = (String) getFormCustomParam("opentype");
		param.setCustomParam("opentype", openType);
		getView().showForm(param);

	}

	private void dealDimSetting(ClosedCallBackEvent evt) {

		// Null return data means the layout dialog was closed without confirming, so nothing is
		// reloaded.
		if (evt.getReturnData() != null) {

			// The DIM_SETTING cache entry is present only while the sheet is reloaded with the new
			// layout.
			getPageCache().put("DIM_SETTING", "dimsetting");

			RptAdjustTemplateModel oldAdjustModel = getRptAdjustTemplateModel();
			Sheet oldSheet = getEffectiveSheet();
			batchLoadAfterDimSettingSheet(oldAdjustModel, oldSheet, (RptAdjustTemplateModel) evt.getReturnData());
			getPageCache().remove("DIM_SETTING");

		}

	}
}
