package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Form plugin for searching and editing investment relations, with an org tree, dimension
 * selectors and per-tab scale grids. Unsaved edits are tracked through the page-cache key
 * "dataChange".
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener,
		IRefreshList, RowClickEventListener, EntryGridBindDataListener {

	private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");

	private void gotoNode() {
		String selectedNodeId = (String) getPageCache().get("nodeSelected");
		getPageCache().put("nodeSelected", selectedNodeId);
		List<String> selectnodes = new ArrayList<>(10);
		if (getPageCache().get("selectorgs") != null) {
			selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
		}
		// selectorgs holds distinct node ids, with the most recently visited last. The cancel
		// branch of treeNodeClickTip refocuses the tree on that last entry.
		if (!selectnodes.contains(selectedNodeId)) {
			selectnodes.add(selectedNodeId);
		} else {
			selectnodes.remove(selectedNodeId);
			selectnodes.add(selectedNodeId);
		}
		getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
		// An empty node id loads the list with the filter 1 = 0. This matches no rows and writes
		// no view log.
		if (selectedNodeId.isEmpty()) {
			refreshBillList(new QFilter("1", "=", "0"));
			return;
		}
		this.writeMultiLangLog(new OpNameMultiLangEnumBridge("查看", "InvRelationSearchPlugin_1", "fi-bcm-formplugin", "view"),
				new OPDescMultiLangEnumBridge("查看成功。", "InvRelationSearchPlugin_122", "fi-bcm-formplugin"));
		refreshBillListByTabKey(selectedNodeId);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		Object resultObj = messageBoxClosedEvent.getResult();
		if ("treeNodeClickTip".equals(callBackId)) {
			// Any answer other than Yes keeps the unsaved edits and moves the tree focus back to
			// the last recorded node.
			if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
				TreeView tree = (TreeView) getControl("tree_org");
				String selectnode = null;
				if (getPageCache().get("selectorgs") != null) {
					List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
					selectnode = selects.get(selects.size() - 1);
				}
				AbstractTreeNode root = new OrgTreeNode(selectnode, "");
				TreeNode fouRoot = findCacheNode(root);
				tree.focusNode(fouRoot);
				getPageCache().put("nodeSelected", selectnode);
				return;
			}
			// Clearing both value caches and the dirty flag drops the unsaved edits before the new
			// node is loaded.
			getPageCache().put("valueCacheMap", null);
			getPageCache().put("usedInvRuleCacheMap", null);
			setDataChanged(false);
			gotoNode();
		} else if ("propertyChangedTip".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				if (getPageCache().get("ischangeModel") != null) {
					initConfig(getModelIdCache());
				}
				getPageCache().put("valueCacheMap", null);
				getPageCache().put("usedInvRuleCacheMap", null);
				getPageCache().put("ischangeModel", null);
				setDataChanged(false);
				doDimChange(getPageCache().get("doDimChangeKey"));
			} else {
				String json = (String) getPageCache().get("doDimChangeOldValue");
				String key = (String) getPageCache().get("doDimChangeKey");
				DynamicObject dy = (DynamicObject) deSerializedBytes(json);
				getPageCache().put("refillData", "1");
				getModel().setValue(key, dy.get("id"));

				// After the old value is written back, the user selection is saved again so it
				// matches the restored dimension.
				if (dimKeys.contains(key)) {
					savetUserSelectWhenOtherChange(key, new UserSelectModel());
				}
				// A scenario change may have moved the period, so the period kept at
				// propertyChanged time is restored too.
				if ("scenario".equals(key)) {
					String periodCache = (String) getPageCache().get("oldPeriodCache");
					DynamicObject period = (DynamicObject) deSerializedBytes(periodCache);
					getPageCache().put("refillData", "1");
					getModel().setValue("period", period.get("id"));
					getPageCache().put("oldPeriodCache", null);
					savetUserSelectWhenOtherChange("period", new UserSelectModel());
				}
				if ("cslscheme".equals(key)) {
					saveUserChangedCslscheme(dy);
				}
				if ("model".equals(key)) {
					propertyChangedModelUse(dimKeys);
				}
			}

		} else if ("exitTip".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				setDataChanged(false);
				getModel().setDataChanged(false);
				this.getModel().updateCache();
				this.getView().close();
			}
		} else if ("refreshPage".equals(callBackId)) {
			if (resultObj == MessageBoxResult.Yes) {
				getPageCache().put("valueCacheMap", null);
				getPageCache().put("usedInvRuleCacheMap", null);
				setDataChanged(false);
				refreshPage();
			}
		} else if ("validateTemplationRef".equals(callBackId)) {
			// The save runs whatever the answer. Yes only adds the clearing of unreferenced
			// templates first.
			if (resultObj == MessageBoxResult.Yes) {
				clearNotRefTemplation();
			}
			saveOp();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// With unsaved data, the current period is kept before the scenario change goes further.
		// If the user then cancels, the cancel branch can put the period back.
		if ("scenario".equals(propertyName) && getDataChanged()) {
			Object oldValue = getValue("period");
			if (oldValue != null) {
				String json = toByteSerialized(oldValue);
				getPageCache().put("oldPeriodCache", json);
			}
		}
		super.propertyChanged(e);
		// A restore in the propertyChangedTip cancel branch sets "refillData" before calling
		// setValue. The event that restore raises ends here, so it neither prompts again nor
		// reloads the list.
		if (getPageCache().get("refillData") != null) {
			getPageCache().put("refillData", null);
			return;
		}
		if ("model".equals(propertyName) || "scenario".equals(propertyName) || "year".equals(propertyName) || "period".equals(propertyName)
				|| "cslscheme".equals(propertyName)) {
			ChangeData[] data = e.getChangeSet();
			DynamicObject oldValue = (DynamicObject) data[0].getOldValue();
			DynamicObject newValue = (DynamicObject) data[0].getNewValue();
			propertyChangedModelUse(new ArrayList<>(dimKeys));
			if (dimKeys.contains(propertyName)) {
				savetUserSelectWhenOtherChange(propertyName, new UserSelectModel());
			}
			if ("cslscheme".equals(propertyName)) {
				saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
			}
			// With no unsaved data, the new dimension value is applied at once, without asking.
			if (!getDataChanged()) {
				if ("model".equals(propertyName) && newValue != null) {
					initConfig(String.valueOf(newValue.getLong("id")));
					propertyChangedModelUse(dimKeys);
				}
				doDimChange(propertyName);
				return;
			}
			// The confirm appears only when there is an old value to restore on cancel.
			// "ischangeModel" tells the Yes branch to reload the config for the new model first.
			if (oldValue != null) {
				String json = toByteSerialized(oldValue);
				getPageCache().put("doDimChangeKey", propertyName);
				getPageCache().put("doDimChangeOldValue", json);
				if ("model".equals(propertyName)) {
					getPageCache().put("ischangeModel", "1");
				}
				getView().showConfirm(
						ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("propertyChangedTip", this));
			}

		} else if ("showorgtype".equals(propertyName)) {
			String showType = (String) getModel().getValue("showorgtype");
			getPageCache().put("showorgtype", showType);
			String modelId = getPageCache().get("KEY_MODEL_ID");
			refreshTree(modelId);
		} else if (propertyName != null && (propertyName.startsWith("confirmscale") || propertyName.startsWith("minconfirmscale"))) {
			changeScale(propertyName);
			setDataChanged(true);
		} else if (propertyName != null && (propertyName.startsWith("isusedinvrule") || propertyName.startsWith("isconfirmed")
				|| propertyName.startsWith("equvscale"))) {
			setDataChanged(true);
		// 投资单位和被投资单位不能一样
		} else if (propertyName != null && propertyName.startsWith("shareholder")) {
			// The numeric suffix pairs the fields of one tab. For example, "shareholder3" is
			// checked against "investeecompany3". A suffix that is not a number throws
			// NumberFormatException.
			int index = Integer.parseInt(propertyName.substring("shareholder".length()));
			DynamicObject shareholder = (DynamicObject) getModel().getValue(propertyName, e.getChangeSet()[0].getRowIndex());
			
			DynamicObject investeecompany = (DynamicObject) getModel().getValue("investeecompany" + index, e.getChangeSet()[0].getRowIndex());
			if (shareholder != null && investeecompany != null
					&& shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
				throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
			}
			// The entity permission check applies only to the shareholder side.
			if (shareholder != null) {
				InvRelationSetHelper.checkShareholderHasEntityPerm(this.getModelId(), shareholder.getString("number"));
			}
			setDataChanged(true);
		} else if (propertyName != null && propertyName.startsWith("investeecompany")) {
			int index = Integer.parseInt(propertyName.substring("investeecompany".length()));
			DynamicObject investeecompany = (DynamicObject) getModel().getValue(propertyName, e.getChangeSet()[0].getRowIndex());
			DynamicObject shareholder = (DynamicObject) getModel().getValue("shareholder" + index, e.getChangeSet()[0].getRowIndex());
			if (shareholder != null && investeecompany != null
					&& shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
				throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
			}
			setDataChanged(true);
		} else if (propertyName != null && propertyName.startsWith("linktemptxt")) {
			// This sets the model's own dirty flag, not the page-cache flag used elsewhere in this
			// class.
			getModel().setDataChanged(true);
		} else if ("mergedatasource".equals(propertyName)) {
			Object newMergeSource = e.getChangeSet()[0].getNewValue();
			// The merge source is always recorded against the org of row 0 of mergeentry.
			DynamicObject mergeEntryData = this.getModel().getEntryRowEntity("mergeentry", 0);
			String orgid = mergeEntryData.getString("orgid");
			cacheOrgMerge(orgid, newMergeSource == null ? null : newMergeSource.toString());
			setDataChanged(true);
		} else if ("ismerge".equals(propertyName) || "mergemethod".equals(propertyName) || "userdefined1".equals(propertyName)
				|| "userdefined2".equals(propertyName) || "userdefined3".equals(propertyName)) {
			setDataChanged(true);
		} else if ("mergeorg".equals(propertyName)) {
			DynamicObject period = (DynamicObject) this.getModel().getValue("period");
			DynamicObject year = (DynamicObject) this.getModel().getValue("year");
			DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
			// All of scenario, year and period are needed to resolve the org. Without them the
			// derived columns stay unchanged.
			if (Objects.isNull(period) || Objects.isNull(year) || Objects.isNull(scenario)) {
				return;
			}
			ChangeData[] data = e.getChangeSet();
			DynamicObject newValue = (DynamicObject) data[0].getNewValue();
			int rowIndex = data[0].getRowIndex();
			OrgToStruct orgToStruct = new OrgToStruct();
			// Clearing the merge org writes the values of an empty OrgToStruct into the derived
			// columns.
			if (Objects.nonNull(newValue)) {
				orgToStruct = buildOrgToStruct(period, year, scenario, newValue);
			}
			IDataModel rowObj = this.getModel();
			rowObj.setValue("mergeorgname", orgToStruct.getMergeOrgName(), rowIndex);
			rowObj.setValue("mergeorgnumber", orgToStruct.getMergeOrgNumber(), rowIndex);
			rowObj.setValue("orgcurrency", orgToStruct.getOrgCurrency(), rowIndex);
			rowObj.setValue("orgbizchangetype", orgToStruct.getOrgBizChangeType(), rowIndex);
			rowObj.setValue("orgbizimpact", orgToStruct.getOrgBizImpact(), rowIndex);
			setDataChanged(true);
		} else if ("confirmopenscale".equals(propertyName) || "confirmsharescale".equals(propertyName)) {
			Object start = this.getModel().getValue("confirmopenscale", e.getChangeSet()[0].getRowIndex());
			Object end = this.getModel().getValue("confirmsharescale", e.getChangeSet()[0].getRowIndex());
			if (start != null && end != null) {
				// For example, open 20 and share 35 give a change of 15. Nothing is written unless
				// both values are set.
				this.getModel().setValue("confirmchangescale", ((BigDecimal) end).subtract((BigDecimal) start),
						e.getChangeSet()[0].getRowIndex());
			}
		}
	}

	public OrgToStruct buildOrgToStruct(DynamicObject period, DynamicObject year, DynamicObject scenario, DynamicObject newValue) {
		long id = newValue.getLong("id");
		DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), MetadataServiceHelper.getDataEntityType("bcm_entitymembertree"));
		String periodNum = period.getString("number");
		String yearNum = year.getString("number");
		DynamicObject modelDo = EntityVersioningUtil.getModelFilter(getPageCache().get("KEY_MODEL_ID"));
		DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(period.getLong("id"));
		Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
		Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
		// A period with no date range in this model gives an empty struct.
		if (Objects.isNull(firstDate) || Objects.isNull(lastDate)) {
			return new OrgToStruct();
		}
		long scenarioId = scenario.getLong("id");
		String modelNumber = MemberReader.findModelNumberById(getModelIdCache());
		Map<Long, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriodById(modelNumber, org.getLong("id"), yearNum,
				periodNum, scenarioId);
		String orgName = orgNameByFYAndPeriod.get(org.getLong("id"));
		return getOrgToStruct(yearNum, firstDate, lastDate, orgName, org);
	}
	
	private Map<String, String> cacheOrgMerge(String orgid, String val) {
		String mergeStr = getPageCache().get("changedOrgMerge");
		try {
			if (mergeStr == null) {
				mergeStr = "{}";
			}
			Map<String, String> mergeMap = (Map<String, String>) JSONUtils.cast(mergeStr, Map.class);
			// A non-null pair replaces the cached map, so it holds at most one org. With a null id
			// or value, the parsed cached map is returned unchanged. A parse failure returns null.
			if (orgid != null && val != null) {
				mergeMap = new HashMap<>();
				mergeMap.put(orgid, val);
				this.getPageCache().put("changedOrgMerge", JSONUtils.toString(mergeMap));
			}
			return mergeMap;
		} catch (Exception e) {

			return null;
		}
	}
	/**
	 * A null value removes the key. The flag counts as set only while the key is present.
	 */
	private void setDataChanged(boolean flag) {
		getPageCache().put("dataChange", flag ? "1" : null);
	}

	private boolean getDataChanged() {
		return getPageCache().get("dataChange") != null;
	}

	private void doDimChange(String propertyName) {
		String modelId = null;
		if ("model".equals(propertyName)) {
			Object value = getModel().getValue("model");
			if (value != null) {
				modelId = ((DynamicObject) value).getString("id");
				getPageCache().put("KEY_MODEL_ID", modelId);
				initCslschemeValue(modelId, false);
			} else if (value == null) {
				getPageCache().put("KEY_MODEL_ID", null);
			}
			// The thread-level model id is dropped so later lookups see the new model.
			ThreadCache.remove("getModelId");
		}
		rebuildList();
		String nodeSelected = getPageCache().get("nodeSelected");
		// Button visibility is re-evaluated only while a tree node is selected.
		if (!StringUtil.isEmptyString(nodeSelected)) {
			if (!checkOrgMemberIsReadAndWrite(nodeSelected)) {
				setBtnVisible(false);
			} else {
				setBtnVisible(true);
			}
		}
	}
	
	private void changeScale(String propertyName) {
		// Tabs 4 and 5 have no complementary scale.
		if ("confirmscale4".equals(propertyName) || "confirmscale5".equals(propertyName)) {
			return;
		} else {
			// 另一方比例 = 100 - 当前比例
			String[] split = null;
			if (propertyName.startsWith("confirmscale")) {
				split = propertyName.split("confirmscale");
			} else if (propertyName.startsWith("minconfirmscale")) {
				split = propertyName.split("minconfirmscale");
			} else if (!"equvscale2".equals(propertyName)) {
				return;
			} else {
				split = propertyName.split("equvscale");
			}
			// The suffix names the grid. For example, "confirmscale3" splits into "" and "3",
			// which gives grid "entryentity3".
			String key = split[1];
			int[] selectRows = ((EntryGrid) this.getView().getControl("entryentity" + key)).getSelectRows();
			// With no selected row nothing is written, and the dirty flag is left to the caller.
			if (selectRows.length == 0) {
				return;
			}
			setDataChanged(true);
			BigDecimal value = BigDecimal.ZERO;
			// For tabs 6 to 8, editing the minority scale marks the data changed but derives
			// nothing.
			if ("minconfirmscale6".equals(propertyName) || "minconfirmscale7".equals(propertyName) || "minconfirmscale8".equals(propertyName)) {
				return;
			}
			// Only the first selected row is updated, with minority = 100 − confirmed. For
			// example, 60 gives 40. An edit to minconfirmscale is never written back into
			// confirmscale.
			if (propertyName.startsWith("confirmscale")) {
				value = (BigDecimal) this.getModel().getValue("confirmscale" + key, selectRows[0]);
				BigDecimal subtract = BigDecimal.valueOf(100L).subtract(value);
				this.getModel().setValue("minconfirmscale" + key, subtract, selectRows[0]);
			} else if (propertyName.equalsIgnoreCase("equvscale2")) {
				value = (BigDecimal) this.getModel().getValue("equvscale2", selectRows[0]);
				BigDecimal subtract = BigDecimal.valueOf(100L).subtract(value);
				this.getModel().setValue("minconfirmscale2", subtract, selectRows[0]);	
			}
		}
	}
}
