/*
 * Handles the report page for multi-report editing: it writes data-collection operation logs,
 * shows the results of a formula fetch, saves the spread JSON after a calculation, and fills
 * float-area cells from F7 member selections. beforeF7Select gives every F7 a "cellF7" close
 * callback. The returned selection then goes through fillF7callBack into the extended-cell handler
 * and dealCellF7CallBack, which write members into the sheet model, push the new values to the
 * client spread and collect the filled positions in updateenumindex. The page-cache key
 * "pasteindex" is shared state: it overrides the insert position and is removed once read, or when
 * the F7 returns nothing. Saving after a calculation is a round trip: the client is asked for its
 * JSON and hands it back to saveSpreadJsonAfterCalculate.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
        implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	/**
	 * Stays null until some cell is filled from an F7, and is then grown through
	 * FloatLogicImpl.addToUpdateEnumindex from the filled cell's row and column and the page
	 * cache; fillF7callBack refreshes enums and float style only when it is non-null.
	 */
	private List<Integer> updateenumindex;
	protected long modelId = 0;
	/**
	 * Set to true once the JSON from a calculation has been saved.
	 */
	private boolean isCacheSpreadModel = false;

	/**
	 * Writes a log only for the bcm_report_list entity; the counts arrive as ready-made strings
	 * and are placed after the year, period, org name and template number and name.
	 */
	public void writeDatacollectOpLog(String succnums, String failnums) {
		String entityNumber = getEntityNumber();
		if (StringUtils.isNotEmpty(entityNumber) && "bcm_report_list".equals(entityNumber)) {


			// 数据采集日志
			String bizEntityNumber = "bcm_report_list";
			// The org name comes from the "name" form of the common parameters and the year and
			// period from the "number" form; each call returns one representation keyed by
			// dimension type.
			String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
			Map<DimTypesEnum, Object> commonParam = getCurrentReportCommonParam("number");
			String yearNum = (String) commonParam.get(DimTypesEnum.YEAR);
			String periodNum = (String) commonParam.get(DimTypesEnum.PERIOD);
			TemplateModel templateModel = this.getTemplateModel();
			String templateNumber = templateModel.getNumber();
			String templateName = templateModel.getName();

			String logs = String.format(
					ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s ,%6$s%7$s%8$s条,%9$s%10$s条", "AbstractMultiReportPlugin_205",
							"fi-bcm-formplugin", new Object[0]),
					yearNum, periodNum, orgName, templateNumber, templateName, OpItemEnum.DATACOLLECT.getName(),
					ResultStatusEnum.SUCCESS.getName(), succnums, ResultStatusEnum.FAIL.getName(), failnums);
			OperationLogUtil.writeOperationLog(OpItemEnum.DATACOLLECT.getName(), logs, Long.valueOf(modelId), bizEntityNumber);
		}
	}

	private void f7CallBack(ClosedCallBackEvent evt, boolean byrowkey) {
		// No return data means the F7 was closed without a choice, so the pending paste position
		// is dropped and cannot steer a later F7.
		if (evt.getReturnData() == null) {
			this.getPageCache().remove("pasteindex");
			return;
		}
		Object result = evt.getReturnData();
		fillF7callBack(byrowkey, result);

	}

	private void fillF7callBack(boolean byrowkey, Object result) {
		// An empty selection is handled the same way as a cancel.
		if ((result instanceof ListSelectedRowCollection) && ((ListSelectedRowCollection) result).isEmpty()) {
			this.getPageCache().remove("pasteindex");
			return;
		}
		// Both handlers return the member numbers a cell held before it was overwritten;
		// controlFloatStyle takes them together with the range the selection covers.
		List<String> numbers = dealExtCellF7CallBack(result, byrowkey);
		numbers.addAll(dealCellF7CallBack(result, byrowkey));

		if (updateenumindex != null) {
			// The enum and style refresh runs only when the F7 cell sits in a float position; if
			// ps is null nothing more is sent to the client.
			PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), this.getF7SelectRow(),
					this.getF7SelectCol());
			if (ps != null) {
				FloatLogicImpl.UpdateEnumByindex(this, updateenumindex, ps.getAreaRange());
				controlFloatStyle(numbers,
						FloatLogicImpl.getRangeForF7Back(getSpreadModel(), getSpreadSelector(), result));
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), getSpreadKey(), commands);
			}
		}

	}

	/**
	 * First half of the save: the client sends its spread JSON back through invokeAction, which
	 * names saveSpreadJsonAfterCalculate as the method to run.
	 */
	public void invokeSaveSpreadJsonAfterCalculate() {
		Map<String, String> params = new HashMap<>(3);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "saveSpreadJsonAfterCalculate");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}


	public void saveSpreadJsonAfterCalculate(String json) {
		DynamicObject record = null;
		// An existing report record is looked up only when it will be referenced; otherwise
		// saveReportRecord gets null.
		if (willBeReferenceReportRecord()) {
			record = queryReportRecord(commonFilterMap());
		}
		saveReportRecord(json, record);
		isCacheSpreadModel = true;

		String areaPrefix = "bar_txtfloat";
		// The hide settings for text floats and null-or-zero floats are read per model (default
		// false) and applied again after each save.
		if (TemplateFloatUtil.isTrue("isHideText", false, getApplicationType(), String.valueOf(getModelId()))) {
			FloatLogicImpl.hideArea(this.getSpreadModel(), areaPrefix, this.getClientViewProxy(), false);
		}
		areaPrefix = "bar_nullzerofloat";
		if (TemplateFloatUtil.isTrue("isHideNullOrZero", false, getApplicationType(), String.valueOf(getModelId()))) {
			FloatLogicImpl.hideArea(this.getSpreadModel(), areaPrefix, this.getClientViewProxy(), false);
		}

		updateReportStatusToMainPage();

	}

	protected void showCalculateTips(Object rdata) {
		// rdata reads as "success!fail!tip" counts; "0!0!0" means no fetch rule ran, so only a tip
		// is shown and no dialog.
		if ("0!0!0".equals(String.valueOf(rdata))) {
			this.getView().showTipNotification(ResManager.loadKDString("没有需要进行公式取数的取数规则。", "AbstractMultiReportPlugin_159", "fi-bcm-formplugin", new Object[0]));
		} else {
			List<MessageBoxLink> msgLinkList = new ArrayList<>();
			// The "clickthis" link, together with the "datacollectlog" confirm callback below,
			// lets the user open the collection failure log from the dialog.
			MessageBoxLink msgLink = new MessageBoxLink();
			msgLink.setText(ResManager.loadKDString("点击此处", "AbstractMultiReportPlugin_160", "fi-bcm-formplugin", new Object[0]));
			msgLink.setValue("clickthis");
			msgLinkList.add(msgLink);

			String msg = setCollectTipMessage(rdata);

			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			reportStyleHandle.statusControl(false, isWithCwp());

			this.getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait,
					new ConfirmCallBackListener("datacollectlog", this));
		}

	}

	/**
	 * Splits rdata on "!", and the tip count may be absent. For example, "0!2!1" gives the error
	 * message with 2 errors and 1 tip; "5!0!0" gives the plain success message; "3!1" gives
	 * success 3, errors 1, tips 0 and falls into the mixed message.
	 */
	private String setCollectTipMessage(Object rdata) {
		String[] split = String.valueOf(rdata).split("!");
		int successSum = Integer.parseInt(split[0]);
		int failSum = Integer.parseInt(split[1]);
		int tipSum = 0;
		if (split.length == 3) {
			tipSum = Integer.parseInt(split[2]);
		}
		String reportName = getTemplateModel().getName();
		String msg = "";
		// Zero successes with any error or tip uses the error form; only successes and nothing
		// else uses the short form; every other mix uses the full count form.
		if (successSum == 0 && (failSum != 0 || tipSum != 0)) {
			msg = String.format(ResManager.loadKDString("%1$s公式取数错误%2$s条，提示信息%3$s条，%4$s查看采集失败日志。", "AbstractMultiReportPlugin_161",
					"fi-bcm-formplugin", new Object[0]), reportName, failSum, tipSum, "#{0}");
		} else if (failSum == 0 && successSum != 0 && tipSum == 0) {
			msg = String.format(
					ResManager.loadKDString("%s公式取数成功。", "AbstractMultiReportPlugin_164", "fi-bcm-formplugin", new Object[0]),
					reportName);
		} else {
			msg = String.format(ResManager.loadKDString("%1$s公式取数成功%2$s条，错误%3$s条，提示信息%4$s条，%5$s查看采集失败日志。",
					"AbstractMultiReportPlugin_165", "fi-bcm-formplugin", new Object[0]), reportName, successSum,
					failSum, tipSum, "#{0}");
		}

		return msg;
	}

	@Override
	protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
	}

	@Override
	protected Pair<Long, String> getCurrentOrgInfo() {
		Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numbers = this.getCurrentReportCommonParam("number");
		return Pair.onePair(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()),
				numbers.get(DimTypesEnum.ENTITY).toString());
	}

	public long getCurrentOrgId() {
		Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
		long orgId = Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString());
		return orgId;
	}

	@Override
	public Set<Long> unionPermEntityIds() {
		Set<Long> entityIds = new HashSet<>();
		Pair<Long, String> currentOrgInfo = getCurrentOrgInfo();
		entityIds.add(currentOrgInfo.p1);
		return entityIds;
	}

	@Override
	public Pair<Long, String> getRealOrgInfo() {
		return super.getRealOrgInfo();
	}

	protected void buildBlankPanel(String nodeId) {
	}
	
    @Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
        // Intercompany lists are sorted by longnumber. Currency lists get showCurrencyOC added to
        // any customData they already carry, and a new JSON object is made when there is none.
        if(event.getFormShowParameter() instanceof ListShowParameter){
            ListShowParameter la=(ListShowParameter)event.getFormShowParameter();
            if(DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(la.getBillFormId())){
                la.getListFilterParameter().setOrderBy("longnumber");
            }
            else if(DimEntityNumEnum.CURRENCY.getEntityNum().equals(la.getBillFormId())){
            	 JSONObject customParamJson = (JSONObject) la.getCustomParam("customData");
            	 if (customParamJson == null) {
					customParamJson = new JSONObject();
				}
            	 customParamJson.put("showCurrencyOC", "true");
            	 la.setCustomParam("customData",customParamJson);
            }
        }
        
		// Every F7 opened from the report, list or not, returns through the "cellF7" close
		// callback.
		event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cellF7"));
	}
	
	private List<String> dealCellF7CallBack(Object result, boolean byrowkey) {
		List<String> numbers = new ArrayList<>(10);
		int insertcol = this.getF7SelectCol();
		int insertrow = this.getF7SelectRow();
		// A pending paste index replaces the insert row when the float direction is horizontal, or
		// the insert column otherwise. For example, "12" with horizontal direction gives insertrow
		// 12 and keeps the F7 column.
		String pasteindex = this.getPageCache().get("pasteindex");
		if (pasteindex != null) {
			if (FloatLogicImpl.isDirectHoriz(this.getPageCache())) {
				insertrow = Integer.parseInt(pasteindex);
			} else {
				insertcol = Integer.parseInt(pasteindex);
			}
			this.getPageCache().remove("pasteindex");
		}
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(this.getSpreadModel(),
				insertrow, insertcol);
		PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(this.getSpreadModel(),
				this.getF7SelectRow(), this.getF7SelectCol());
		// Zero means no display pattern, so pattern constants map to 1, 2 and so on.
		int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
		BasePointInfo baseinfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(this.getSpreadModel(),
				this.getF7SelectRow(), this.getF7SelectCol());
		PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(this.getSpreadModel(), this.getF7SelectRow(),
				this.getF7SelectCol());

		List<Map<String, Object>> cellValues = new ArrayList<>();

		Map<String, Map<String, Map<String, String>>> membMsgResult = null;
		// A single DynamicObject result is wrapped as a one-row collection keyed by its memberid,
		// so both result shapes take the same path below.
		if (result instanceof DynamicObject) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
			result = rows;
		}
		if (result == null) {
			return numbers;
		}
		// All selected ids are gathered up front for the bulk member-message lookup further down.
		List<Long> ids = new ArrayList<>();
		((ListSelectedRowCollection) result).forEach(e -> {
			ids.add((Long) e.getPrimaryKeyValue());
		});

		if (result instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
			List<IDimMember> members = new ArrayList<>(10);
			if (coll.isEmpty()) {
				return null;
			}
			if (innerInfo.length == 1) {// 只有一个的明细节点时，可以一个框选择多个值
				BasePointInnerLineInfo info = innerInfo[0];
				int startindex;
				if (baseinfo.isDirectHoriz()) {
					startindex = this.getF7SelectCol();
				} else {
					startindex = this.getF7SelectRow();
				}
				// Makes room for extra members along the float direction. For example, with 4
				// members picked and isRev false, 3 ranks are inserted because the first member
				// reuses the F7 cell; with isRev true, 4 are inserted.
				if (coll.size() > 1) {
					this.insertRank(startindex, coll.size() - (AutoFloatLogicImpl.isRev ? 0 : 1), baseinfo.getDynaRange(),
							baseinfo.isDirectHoriz(), AutoFloatLogicImpl.isRev, false);
				}
				String dimNum = info.getDimension().getNumber();
				// The dimension row is cached in ThreadCache under its number, so repeated fills
				// in the same thread query it once.
				DynamicObject dimendion = (DynamicObject) ThreadCache.get(dimNum,
						() -> QueryServiceHelper.queryOne("bcm_dimension", "name,number",
								new QFilter[] { new QFilter("model", "=", getModelId()),
										new QFilter("number", "=", dimNum) }));
				boolean isOrg = SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum);

				Map<Long, String> id2Names = new HashMap<>(16);
				if (isOrg) {
					// Fills id2Names, which supplies org display names below in place of the tree
					// node name.
					filterOrgOfColls(coll, id2Names);
				}
				for (int i = 0; i < coll.size(); i++) {
					String idkey = coll.get(i).getPrimaryKeyValue() + "";
					// Rows whose key is 0 are skipped and put nothing in a cell.
					if ("0".equals(idkey)) {
						continue;
					}
					members.clear();
					int row = insertrow;
					int col = insertcol;
					// With byrowkey, the selected row's rowKey is used as the absolute column or
					// row; otherwise member i is placed i steps from the insert position. For
					// example, insertrow 10, vertical direction and i = 2 give row 12.
					if (baseinfo.isDirectHoriz()) {// 横向
						if (byrowkey) {
							col = coll.get(i).getRowKey();
						} else {
							col += i;
						}
					} else {// 纵向
						if (byrowkey) {
							row = coll.get(i).getRowKey();
						} else {
							row += i;
						}
					}
					Cell cell = this.getEffectiveSheet().getCell(row, col);
					// The cell's old member numbers are recorded before it is cleared, so the
					// caller can adjust float style for them.
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					if (memberFromUserObject != null) {
						for (IDimMember m : memberFromUserObject) {
							if (m != null) {
								numbers.add(m.getNumber());
							}
						}
					}
					collectNeedToClearCell(baseinfo.isDirectHoriz(), ps, row, col);// 取消勾选后的清空
					IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
					// 清空单元格原有成员
					cell.clearMembersOfUserObject();
					IDNumberTreeNode node = MemberReader.findMemberById(this.getModelNumber(),
							DimEntityNumEnum.getEntieyNumByNumber(dimNum), (Long) coll.get(i).getPrimaryKeyValue());
					// A member missing from the MemberReader cache is skipped.
					if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
						continue;
					}
					String simpleName = "";
					if (isOrg) {
						// Org simple names come from a thread-scoped map from number to simple
						// name. Other dimensions read a map from dimension number to member number
						// to attributes, filled once per dimension through ThreadCache, and take
						// its "simplename".
						Map<String, String> orgSimpleNameMap = EntityVersioningUtil.getNum2SimpleOnThread();
						if (orgSimpleNameMap != null && orgSimpleNameMap.containsKey(node.getNumber())) {
							simpleName = orgSimpleNameMap.get(node.getNumber());
						}
					} else {// 调用接口获取成员信息
						if (membMsgResult == null) {
							membMsgResult = (Map<String, Map<String, Map<String, String>>>) ThreadCache.get(
									"dealCellF7CallBack_msg" + dimNum,
									() -> FloatLogicImpl.collectMemMsg(dimNum, ids, modelId));
						}
						// 取成员简称
						Map<String, Map<String, String>> mems = membMsgResult.get(dimNum);
						if (mems != null && mems.size() > 0) {
							Map<String, String> membermsg = mems.get(node.getNumber());
							if (membermsg == null) {
								simpleName = "";
							} else {
								simpleName = membermsg.get("simplename");
							}
						}
					}
					// For orgs, the name from id2Names is preferred; the node name is the
					// fallback.
					String name = isOrg && id2Names.get(node.getId()) != null ? id2Names.get(node.getId())
							: node.getName();
					IDimMember member = new DimMember(name, node.getNumber(), simpleName, dimension);
					// Entity members also carry the parent-son number of their node.
					if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && node.getParent() != null) {
						member.setPar_SonNum(node.getParent_SonNumber());
					}
					members.add(member);
					// members was cleared at the top of the loop, so each cell gets exactly one
					// member here.
					cell.addDims2UserObject(members);
					// The cell value is only queued in cellValues here; it is sent to the client
					// in one batch at the end.
					collectupdateCellValues(row, col, ordinal, cellValues);
					cacheOrgNum();
					setMsgBack2Cell(row, col, null, false, true);
					updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), this.getPageCache(),
							updateenumindex);
				}
			} else {// 多个维度的成员一起填入同一个单元格
				// Several dimensions fill one cell: selected row i supplies the member for inner
				// line i. Lines that are not seq, hidden or floated are skipped, but i still
				// advances, so the two indexes stay aligned.
				for (int i = 0; i < innerInfo.length; i++) {
					BasePointInnerLineInfo lineInfo = innerInfo[i];
					String dimNum = lineInfo.getDimension().getNumber();
					if (!(lineInfo.isSeq() || lineInfo.isIshide() || lineInfo.isFloated())) {
						continue;
					}
					DynamicObject dimendion = (DynamicObject) ThreadCache.get(dimNum,
							() -> QueryServiceHelper.queryOne("bcm_dimension", "name,number",
									new QFilter[] { new QFilter("model", "=", getModelId()),
											new QFilter("number", "=", dimNum) }));
					IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
					// 填充cell
					IDNumberTreeNode node = MemberReader.findMemberById(this.getModelNumber(),
							DimEntityNumEnum.getEntieyNumByNumber(dimNum), (Long) coll.get(i).getPrimaryKeyValue());
					if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
						continue;
					}
					String simpleName = "";
					boolean isOrg = SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum);
					Map<Long, String> id2Names = new HashMap<>(16);
					if (isOrg) {
						filterOrgOfColls(coll, id2Names);
						Map<String, String> orgSimpleNameMap = EntityVersioningUtil.getNum2SimpleOnThread();
						if (orgSimpleNameMap != null && orgSimpleNameMap.containsKey(node.getNumber())) {
							simpleName = orgSimpleNameMap.get(node.getNumber());
						}
					} else {// 调用接口获取成员信息
						if (membMsgResult == null) {
							membMsgResult = (Map<String, Map<String, Map<String, String>>>) ThreadCache.get(
									"dealCellF7CallBack_msg" + dimNum,
									() -> FloatLogicImpl.collectMemMsg(dimNum, ids, this.getModelId()));
						}
						// 取成员简称
						Map<String, Map<String, String>> mems = membMsgResult.get(dimension.getNumber());
						if (mems != null && mems.size() > 0) {
							Map<String, String> membermsg = mems.get(node.getNumber());
							if (membermsg == null) {
								simpleName = "";
							} else {
								simpleName = membermsg.get("simplename");
							}
						}
					}
					String name = isOrg && id2Names.get(node.getId()) != null ? id2Names.get(node.getId())
							: node.getName();
					IDimMember member = new DimMember(name, node.getNumber(), simpleName, dimension);
					if (DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber()) && node.getParent() != null) {
						member.setPar_SonNum(node.getParent_SonNumber());
					}
					members.add(member);
				}
				// All collected members replace what the F7 cell held and are sent to the client
				// right away, not through cellValues.
				if (!members.isEmpty()) {
					this.getEffectiveSheet().getCell(this.getF7SelectRow(), this.getF7SelectCol())
							.clearMembersOfUserObject();
					this.getEffectiveSheet().getCell(this.getF7SelectRow(), this.getF7SelectCol())
							.addDims2UserObject(members);
					invokeJsupdateCellValues(this.getF7SelectRow(), this.getF7SelectCol(), ordinal);
					this.setMsgBack2Cell(this.getF7SelectRow(), this.getF7SelectCol(), null, false, false);
					updateenumindex = FloatLogicImpl.addToUpdateEnumindex(this.getF7SelectRow(), this.getF7SelectCol(),
							this.getPageCache(), updateenumindex);
				}
			}

		}
		// The model is cached after the sheet changes, then the queued values go to the client in
		// a single call; in the multi-dimension branch that list stays empty.
		this.cacheSpreadModel();// 更改单元格值后更新缓存
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report",
				Lists.newArrayList(cellValues));

		return numbers;
	}
}
