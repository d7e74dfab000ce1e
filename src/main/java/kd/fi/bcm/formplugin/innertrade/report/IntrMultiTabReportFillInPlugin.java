/*
 * Drives a multi-tab inner-trade draft sheet shown in a spreadsheet control, reacting to toolbar
 * clicks for generating the draft, linking reports and sending notices. Generation loads the
 * current tab's template, sends its spread JSON to the client, prepares the template model, and
 * passes it with data from IntrMergeHelper to updateTab. Data rows start at the tab's start row
 * and run down until the org-number column is empty; row counting, reading, validation and locking
 * all use that rule. With unsaved edits, generation saves first and sets a page-cache flag so
 * afterSaveSubAction resumes it. Smart notice opens a modal settings form whose close callback
 * turns the selected org and counterparty pairs into system messages.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.message.MessageBcmServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.HideContextMenuItemsMethod;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 合并报表内部交易报表
 */
public class IntrMultiTabReportFillInPlugin extends AbstractIntrReportPlugin {

	/**
	 * Page-cache key; afterSaveSubAction runs generation only when this key holds exactly "true",
	 * and removes it first.
	 */
	public static final String GENERATE_DATA = "generate_data";

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
			// 生成底稿
		case "btn_caculate" :
			// With unsaved edits the draft is not generated here: the save event is invoked and
			// the flag is stored, so generateData, the log entry and the success notice all happen
			// in afterSaveSubAction instead. Without edits the same three steps run directly
			// below.
			if (isModified()) {
				// 先保存，保存完成回调里面触发生成数据
				invokeSaveSpreadJsonEvent();
				getPageCache().put(GENERATE_DATA, "true");
			} else {
				generateData();
				writeMultiLangLog(
						new OpNameMultiLangEnumBridge("生成底稿", "IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin", "Generate Draft"),
						OPDescMultiLangEnumBridge.genUnTransBridge(getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
								ResManager.loadKDString("生成底稿", "IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin", new Object[0]))));
				getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin", new Object[0]));
			}	
			break;
		case "btn_linkreport" :
			this.linkReport();
			break;
			// 智能通知
		case "btn_smartnotice" :
			// Reaches the default branch afterwards, which only breaks.
			this.sendDiffNotice();
		default :
			break;
		}
	}

	/**
	 * Empty override, so this plugin registers no sub-spread listeners.
	 */
	@Override
	public void initSubSpreadListener() {
	}

	@Override
	protected int getMaxRowCount(Sheet sheet) {
		// Returns the row index just past the last data row, not the number of data rows. It
		// starts at the start row and adds one for each row whose org-number cell is not null,
		// stopping at the first empty one or at the sheet's max row count. Example: start row 2,
		// data in rows 2 to 4 and row 5 empty gives 5.
		IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
		Integer rowCount = tab.getStartPoint().p1;
		for (int i = tab.getStartPoint().p1; i < sheet.getMaxRowCount(); i++) {
			if (sheet.getCell(i, tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER)).isNullValue()) {
				break;
			}
			rowCount++;
		}
		return rowCount;
	}

	/** 生成底稿 **/
	private void generateData() {
		// 1.检查查询条件是否完整
		if (!validateCondition()) {
			// Returns before the loading indicator is shown, so nothing on the sheet changes when
			// the conditions are incomplete.
			getView().showTipNotification(ResManager.loadKDString("请完善搜索条件。", "IntrMultiTabReportFillInPlugin_5", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中。", "IntrMultiTabReportFillInPlugin_1", "fi-bcm-formplugin", new Object[0])));
		IntrReportTabInfo csrt = getReportTabInfoManager().getCurrSelectReportTabInfo();

		// 2.写默认的模板
		DynamicObject ts = IntrTemplateHelper.getTemplateSpread(csrt.getModelId(), csrt.getTemplateId());
		// The template's "spreadjson" replaces the client's "report" spread, while its "data"
		// field is turned into a server-side SpreadManager that the following steps work on.
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", ts.getString("spreadjson"));

		SpreadManager sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
		// The template model is repaired and the workbook option set before updateTab receives the
		// generated data, so the fill works on the prepared template.
		IntrTemplateHelper.repairTableRow(sm);
		this.updateTemplateConfig(csrt, sm);
		// IntrMergeHelper builds the draft data from the tab's query parameters; updateTab
		// receives it together with the template model.
		updateTab(csrt, sm, IntrMergeHelper.generateData(getIntrParam(csrt)));
		// Runs after updateTab, so buttons and styles are set for the newly filled tab.
		updateButtonAndStyle(csrt);
		getView().hideLoading();
	}

	@Override
	protected void updateStyle(boolean lock) {
		// Batch mode queues every lock command; none reaches the client until startToInvoke at the
		// end.
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), this.getSpreadKey());
		invoker.setBatch(true);
		IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
		List<IntrField> head = tab.getFileds();
		Pair<Integer, Integer> startPoint = tab.getStartPoint();
		Sheet sheet = this.getEffectiveSheet(this.getSpreadModel());
		// Number of data rows: getMaxRowCount gives the index past the last data row, so with
		// start row 2 and end index 5 this is 3.
		int rowSize = this.getMaxRowCount(sheet) - startPoint.p1;
		// 锁定标题行；锁定或只读时锁定整列，否则只锁定末行
		for (IntrField intrField : head) {
			int colIndex = tab.getColIndex(intrField.getNumber());

			// 锁定标题行
			invoker.lockCell(0, colIndex, startPoint.p1, 1);
			// Locked sheets and read-only fields get the whole data block plus the first empty row
			// after it locked; editable fields only have that trailing row locked. With start row
			// 2 and 3 data rows, the column lock covers rows 2 to 5 and the single lock covers row
			// 5.
			if (lock || intrField.isReadOnly()) {
				// 锁定整列
				invoker.lockCell(startPoint.p1, colIndex, rowSize + 1, 1);
			} else {
				// 锁定末行
				invoker.lockCell(startPoint.p1 + rowSize, colIndex, 1, 1);
			}
		}

		invoker.startToInvoke();
	}

	/**
	 * 智能通知
	 */
	private void sendDiffNotice() {
		// Blocks with a tip while the sheet has unsaved changes, before any dialog opens.
		if (isModified()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前底稿数据未保存，请保存后再执行智能通知。", "IntrMultiTabReportFillInPlugin_40", "fi-bcm-formplugin",
					new Object[0]));
			return;
		}
		IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
		// Pairs are read here only to check that some data row is selected; closedCallBack reads
		// the selection again when the dialog closes.
		Set<Pair<String, String>> orgs = getIntrOrgs();
		if (CollectionUtils.isEmpty(orgs)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据行进行智能通知。", "IntrMultiTabReportFillInPlugin_35", "fi-bcm-formplugin",
					new Object[0]));
			return;
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_intrreportnotice");
		param.getOpenStyle().setShowType(ShowType.Modal);
		// The root page id is set only when a parent view exists.
		if (this.getView().getParentView() != null) {
			param.setRootPageId(this.getView().getParentView().getPageId());
		}
		param.setCaption(ResManager.loadKDString("通知设置", "IntrMultiTabReportFillInPlugin_39", "fi-bcm-formplugin", new Object[0]));
		param.setCustomParam("KEY_MODEL_ID", tab.getModelId());
		// The "smart_notice" action id routes the dialog's return data to closedCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, "smart_notice");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	/**
	 * 选中行对应的所有交易关系
	 *
	 * @return 组织编码与交易方编码的组合
	 */
	private Set<Pair<String, String>> getIntrOrgs() {
		// Builds (org number, counterparty number) pairs from the "number" entry of the cells'
		// user objects for each selected row at or below the start row. Rows above the start row
		// are skipped, rows missing either number add nothing, and the set drops repeated pairs.
		SpreadSelector selector = getSpreadSelector();
		IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
		// 有效起始行
		Integer effectRowIndex = tab.getStartPoint().p1;
		Sheet sheet = getEffectiveSheet(getSpreadModel());
		int orgIndex = tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER);
		int icIndex = tab.getColIndex(IntrConstant.FIELD_IC_NUMBER);
		Set<Pair<String, String>> orgs = new HashSet<>(16);
		// Selection maps carry a start row and a row count; example: row 0 with rowCount 5 and
		// start row 2 reads rows 2, 3 and 4.
		if (selector.getSelections() != null) {
			for (Map<String, Integer> selection : selector.getSelections()) {
				Integer row = selection.get("row");
				Integer rowCount = selection.get("rowCount");
				for (Integer i = 0; i < rowCount; i++) {
					if (row + i < effectRowIndex) {
						continue;
					}
					Object cellOrgNum = sheet.getCell(row + i, orgIndex).getUserObject().get("number");
					Object buyOrgNum = sheet.getCell(row + i, icIndex).getUserObject().get("number");
					if (cellOrgNum != null && buyOrgNum != null) {
						orgs.add(Pair.onePair(cellOrgNum.toString(), buyOrgNum.toString()));
					}
				}
			}
		} else {
			// Without selection maps the range position string is parsed instead, and its Y range
			// is read with both ends included.
			String rangePosition = selector.getRangePosition();
			if (StringUtils.isEmpty(rangePosition)) {
				// An empty range gives an empty set, which sendDiffNotice reports as no data rows
				// selected.
				return orgs;
			}
			RangeModel range = SpreadAreaUtil.getRangModel(rangePosition);
			for (int i = range.getY_start(); i <= range.getY_end(); i++) {
				if (i < effectRowIndex) {
					continue;
				}
				Object cellOrgNum = sheet.getCell(i, orgIndex).getUserObject().get("number");
				Object buyOrgNum = sheet.getCell(i, icIndex).getUserObject().get("number");
				if (cellOrgNum != null && buyOrgNum != null) {
					orgs.add(Pair.onePair(cellOrgNum.toString(), buyOrgNum.toString()));
				}
			}

		}
		return orgs;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object data = evt.getReturnData();
		if ("smart_notice".equals(actionId)) {
			// Null return data ends handling with no message sent and no log written.
			if (data == null) {
				return;
			}
			Map<String, Object> returnData = (Map<String, Object>) data;

			DynamicObject model = (DynamicObject) getModel().getValue("model");
			DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
			DynamicObject year = (DynamicObject) getModel().getValue("year");
			DynamicObject period = (DynamicObject) getModel().getValue("period");

			// 获取当前选中页签关联的报表模板
			IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
			// The current tab's template provides the seller and purchaser ids used to find an
			// extension template for this model, year and period. If either is missing an error is
			// shown and no message is sent for either side.
			DynamicObject intrTmpl = IntrTemplateHelper.getTemplateInfo(tab.getModelId(), tab.getTemplateId());
			// 查询拓展维销售方报表模板
			DynamicObject sellExtTemplate = IntrTemplateHelper.getExtTemplate(model.getLong("id"), intrTmpl.getLong("seller.id"), year.getLong("id"),
					period.getLong("id"));
			if (sellExtTemplate == null) {
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("拓展维：%1$s，财年：%2$s，期间：%3$s，找不到对应的拓展维销售方报表模板，请检查拓展维报表模板的数据。", "IntrMultiTabReportFillInPlugin_37",
								"fi-bcm-formplugin", new Object[0]),
						intrTmpl.getString("seller.name"), year.getLong("name"), period.getLong("name")));
				return;
			}
			DynamicObject buyExtTemplate = IntrTemplateHelper.getExtTemplate(model.getLong("id"), intrTmpl.getLong("purchaser.id"), year.getLong("id"),
					period.getLong("id"));
			if (buyExtTemplate == null) {
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("拓展维：%1$s，财年：%2$s，期间：%3$s，找不到对应的拓展维采购方报表模板，请检查拓展维报表模板的数据。", "IntrMultiTabReportFillInPlugin_44",
								"fi-bcm-formplugin", new Object[0]),
						intrTmpl.getString("purchaser.name"), year.getLong("name"), period.getLong("name")));
				return;
			}
			// Values returned by the settings form: the content template with placeholders and the
			// two switches for notifying sellers and buyers.
			String title = ResManager.loadKDString("合并报表内部交易底稿消息通知", "IntrMultiTabReportFillInPlugin_38", "fi-bcm-formplugin", new Object[0]);
			String contentTemplate = (String) returnData.get("content");
			Boolean isSendSeller = (Boolean) returnData.get("isSendSeller");
			Boolean isSendbuyer = (Boolean) returnData.get("isSendBuyer");

			// Pairs come from the selection at the moment the dialog closes.
			Set<Pair<String, String>> orgs = this.getIntrOrgs();
			// The two multimaps group the same pairs from both sides, and HashMultimap drops
			// duplicate values. Example: pairs (A,X), (A,Y), (B,X) give sellMap A to {X,Y} and B
			// to {X}, and buyMap X to {A,B} and Y to {A}.
			Multimap<String, String> sellMap = HashMultimap.create();
			Multimap<String, String> buyMap = HashMultimap.create();
			for (Pair<String, String> orgPair : orgs) {
				sellMap.put(orgPair.p1, orgPair.p2);
				buyMap.put(orgPair.p2, orgPair.p1);
			}

			String modelNumber = model.getString("number");

			if (isSendSeller) {
				// One message per seller org, listing the names of its counterparties joined by
				// commas. The recipient is the modifier of that org's extension report for the
				// scenario, year and period; when no report is found, that org gets no message.
				for (String sellOrg : sellMap.keySet()) {
					IDNumberTreeNode sellOrgNode = MemberReader.findEntityMemberByNum(modelNumber, sellOrg);
					String icOrgs = sellMap.get(sellOrg).stream().map(item -> {
						return MemberReader.findEntityMemberByNum(modelNumber, item).getName();
					}).collect(Collectors.joining(","));
					String content = this.getContent(contentTemplate, sellOrgNode.getName(), sellExtTemplate.getString("name"), year.getString("name"),
							period.getString("name"), icOrgs);
					DynamicObject rpt = IntrReportHelper.getExtReport(model.getLong("id"), sellExtTemplate.getLong("id"), sellOrgNode.getId(),
							scene.getLong("id"), year.getLong("id"), period.getLong("id"));
					if (rpt != null) {
						// The link opens form bcm_cslreportprocess for the found report under the
						// domain context URL.
						String url = String.format("%1$s?formId=bcm_cslreportprocess&reportId=%2$s", UrlService.getDomainContextUrl(), rpt.getLong("id"));
						MessageBcmServiceHelper.sendSystemMessage(title, content, Lists.newArrayList(rpt.getLong("modifier.id")), url);
					}
				}
			}
			if (isSendbuyer) {
				// Mirrors the seller loop, using the purchaser extension template and grouping
				// seller orgs under each buyer org.
				for (String buyOrg : buyMap.keySet()) {
					IDNumberTreeNode buyOrgNode = MemberReader.findEntityMemberByNum(modelNumber, buyOrg);
					String icOrgs = buyMap.get(buyOrg).stream().map(item -> {
						return MemberReader.findEntityMemberByNum(modelNumber, item).getName();
					}).collect(Collectors.joining(","));
					String content = this.getContent(contentTemplate, buyOrgNode.getName(), buyExtTemplate.getString("name"), year.getString("name"),
							period.getString("name"), icOrgs);

					DynamicObject rpt = IntrReportHelper.getExtReport(model.getLong("id"), buyExtTemplate.getLong("id"), buyOrgNode.getId(),
							scene.getLong("id"), year.getLong("id"), period.getLong("id"));
					if (rpt != null) {
						String url = String.format("%1$s?formId=bcm_cslreportprocess&reportId=%2$s", UrlService.getDomainContextUrl(), rpt.getLong("id"));
						MessageBcmServiceHelper.sendSystemMessage(title, content, Lists.newArrayList(rpt.getLong("modifier.id")), url);
					}

				}

			}

			// Shown and logged once both extension templates exist, whatever number of messages
			// was sent.
			this.getView().showSuccessNotification(ResManager.loadKDString("通知发送成功。", "IntrMultiTabReportFillInPlugin_36", "fi-bcm-formplugin", new Object[0]));
			writeMultiLangLog(
					new OpNameMultiLangEnumBridge("智能通知", "IntrMultiTabReportFillInPlugin_42", "fi-bcm-formplugin",
							"Smart Notifications"),
					OPDescMultiLangEnumBridge.genUnTransBridge(getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
							ResManager.loadKDString("智能通知", "IntrMultiTabReportFillInPlugin_42", "fi-bcm-formplugin", new Object[0]))));
		}

	}

	/**
	 * 获取通知内容
	 *
	 * @param contentTemplate
	 *            内容模板
	 * @param mcOrgName
	 *            被通知组织名称
	 * @param tmplName
	 *            模板名
	 * @param year
	 *            年名称
	 * @param period
	 *            期间名称
	 * @param icOrgName
	 *            交易方组织名称集合，逗号分割
	 * @return 内容
	 */
	private String getContent(String contentTemplate, String mcOrgName, String tmplName, String year, String period, String icOrgName) {
		// A null or empty template is returned unchanged, so no replacement runs.
		if (StringUtils.isEmpty(contentTemplate)) {
			return contentTemplate;
		}
		// Each placeholder from IntrConstant.getMessageParam is replaced at every occurrence by
		// the bracketed value, in the order mcOrg, year, period, report, icOrg. Example: with org
		// name "Org A" the mcOrg placeholder becomes "[Org A]".
		Map<String, String> messageParam = IntrConstant.getMessageParam();
		String content = contentTemplate.replace(messageParam.get("mcOrg"), formateParam(mcOrgName)).replace(messageParam.get("year"), formateParam(year))
				.replace(messageParam.get("period"), formateParam(period)).replace(messageParam.get("report"), formateParam(tmplName))
				.replace(messageParam.get("icOrg"), formateParam(icOrgName));
		return content;
	}

	private String formateParam(String str) {
		// String.format renders a null argument as "[null]".
		return String.format("[%s]", str);
	}

	@Override
	protected void handleMenuItem(boolean lockTable) {
		// 隐藏不需要的右键菜单项
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", MapInitHelper.ofMap("isHide", false));
		// Hides inserting and deleting rows and columns, sorting, cell format and hiding or
		// unhiding rows and columns. Entries that carry a work area apply only to the
		// column-header or row-header menu.
		List<Map<String, Object>> menuItems = new ArrayList<>(10);
		// 删除列
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns,
				HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 删除行
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteRows,
				HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 插入列
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
				HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 插入行
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRows,
				HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 插入多列
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany,
				HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 插入多行
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowMany,
				HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 插入行 或列
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns,
				HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 列头左侧插入列
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cols_insertColsLeft,
				HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader, HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 列头右侧插入列
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cols_insertColsRight,
				HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader, HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 行号上方插入行
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsTop,
				HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader, HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 行号下方插入行
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsBottom,
				HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader, HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 排序
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort,
				HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 单元格格式
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cellsFormat,
				HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏行
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows,
				HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader, HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 取消隐藏行
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows,
				HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader, HideContextMenuItemsMethod.ISHIDE.k(), true));
		//隐藏列
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns,
				HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader, HideContextMenuItemsMethod.ISHIDE.k(), true));
		//取消隐藏列
		menuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns,
				HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader, HideContextMenuItemsMethod.ISHIDE.k(), true));

		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), this.getSpreadKey(), menuItems);

		// 增加联查菜单项
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), this.getSpreadKey());
		invoker.addContextMenuItem("linkReport", ResManager.loadKDString("联查报表","IntrMultiTabReportFillInPlugin_29", "fi-bcm-formplugin", new Object[0]), "viewport");
		invoker.addContextMenuItem("linkAdjust", ResManager.loadKDString("联查分录","IntrMultiTabReportFillInPlugin_32", "fi-bcm-formplugin", new Object[0]), "viewport");
		invoker.addContextMenuItem("linkHistory", ResManager.loadKDString("联查历史","IntrCslReportFillInPlugin_5", "fi-bcm-formplugin", new Object[0]),"viewport");
		invoker.startToInvoke();
	}

	// 禁止粘贴时自动扩展区域
	@Override
	protected void updateTemplateConfig(IntrReportTabInfo tab, SpreadManager spreadManager) {
		// Both parameters are ignored; generateData calls this right after sending the template
		// JSON, so the option applies to the newly loaded workbook.
		SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), this.getSpreadKey(),
				MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), false));
	}

	@Override
	protected void insertRows(Sheet sheet, int copyIndex, int needtotalrows) {
		// Only the shortfall above the larger of the sheet's row count and TMP_INIT_ROW_COUNT is
		// inserted at copyIndex. Example: sheet 30 rows, initial count 50, 60 rows needed inserts
		// 10; 40 needed inserts none.
		int realMaxRowCount = Math.max(sheet.getMaxRowCount(), IntrConstant.TMP_INIT_ROW_COUNT);
		if (needtotalrows > realMaxRowCount) { // 需要的总行数超过当前行数时补插行
			SpreadClientInvoker.invokeBatchInsertRow(getClientViewProxy(), this.getSpreadKey(), copyIndex,
					needtotalrows - realMaxRowCount, true);
		}
	}

	@Override
	protected void afterUpdateSpread(IntrReportTabInfo tab, IntrTable table, SpreadEasyInvoker invoker, Sheet sheet, List<IntrField> head) {
		// Editable fields that have a show type get their column marked as an F7-type cell from
		// the start row down for as many rows as the table holds. The last argument is 0 for show
		// type "F7" and 1 for other show types; read-only fields and fields without a show type
		// are left alone.
		Pair<Integer, Integer> startPoint = tab.getStartPoint();
		for (IntrField intrField : head) {
			int colIndex = tab.getColIndex(intrField.getNumber());
			if (!intrField.isReadOnly() && StringUtils.isNotEmpty(intrField.getShowType())) {
				int dst = 1;
				if ("F7".equals(intrField.getShowType())) {
					dst = 0;
				}
				invoker.setF7TypeCell(startPoint.p1, colIndex, table.getRows().size(), 1, 0, dst);
			}
		}
	}


	@Override
	protected List<IntrRow> getAllRowData(IntrReportTabInfo tab, SpreadManager spreadManager) {
		// Reads rows from the start row until the org-number cell's value is null or blank, which
		// ends the loop.
		List<IntrRow> rows = new ArrayList<>(16);
		Sheet sheet = getEffectiveSheet(spreadManager);
		Pair<Integer, Integer> point = tab.getStartPoint();
		List<IntrField> mergeFieldList = tab.getFileds();
		Integer rowIndex = point.p1;
		int sellIndex = tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER);
		while (true) {
			Map<String, Object> row = new HashMap<>(mergeFieldList.size());
			Object value = sheet.getCell(rowIndex, sellIndex).getValue();
			if (value == null || StringUtils.isBlank(value.toString())) {
				break;
			}
			Cell cell;
			for (IntrField intrField : mergeFieldList) {
				String fieldNumber = intrField.getNumber();
				cell = sheet.getCell(rowIndex, tab.getColIndex(fieldNumber));
				Map<String, Object> userObject = cell.getUserObject();
				// Cells holding a "number" in their user object give that number, not the shown
				// text; other cells give their raw value. Row maps are keyed by field number.
				if (userObject != null && userObject.containsKey("number")) {
					row.put(fieldNumber, userObject.get("number"));
				} else {
					row.put(fieldNumber, cell.getValue());
				}
			}
			rows.add(new IntrRow(row));
			rowIndex++;
		}
		return rows;
	}

	/**
	 * 保存数据时的校验
	 *
	 * @return true:校验通过， false:校验失败
	 */
	@Override
	protected boolean validateData() {
		// Only fields with show type "F7" are checked. Rows from the start row are checked until
		// the org-number cell is empty, and the first row that validateDim rejects ends validation
		// with false.
		IntrReportTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
		String modelNumber = MemberReader.findModelNumberById(tab.getModelId());

		Sheet sheet = this.getEffectiveSheet(this.getSpreadModel());
		Pair<Integer, Integer> point = tab.getStartPoint();
		List<IntrField> fileds = tab.getFileds();

		List<IntrField> dimFields = fileds.stream().filter(e -> "F7".equals(e.getShowType())).collect(Collectors.toList());
		int sellIndex = tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER);
		for (int i = point.p1; i <= sheet.getMaxRowCount(); i++) {
			if (sheet.getCell(i, sellIndex).isNullValue()) {
				break;
			}
			// The whole row's cells are passed, with the model number and row index, so
			// validateDim can locate the columns itself.
			List<Cell> row = sheet.getRow(i, true);
			if (!this.validateDim(modelNumber, tab, i, row, dimFields)) {
				return Boolean.FALSE;
			}

		}

		return Boolean.TRUE;
	}

	@Override
	protected boolean isClsReport() {
		return false;
	}

	@Override
	protected void extendRowStyle(IntrReportTabInfo tab, Sheet newSheet, List<LinkedHashMap<String, Object>> values) {
		// 不扩展行样式
	}
	@Override
	protected void afterSaveSubAction(){
		// The flag is removed before generating, so a later ordinary save does not generate again;
		// the log and notice match the direct path in itemClick.
		if ("true".equals(this.getPageCache().get(GENERATE_DATA))) {
			this.getPageCache().remove(GENERATE_DATA);
			generateData();
			writeMultiLangLog(new OpNameMultiLangEnumBridge("生成底稿","IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin", "Generate Draft"),OPDescMultiLangEnumBridge
					.genUnTransBridge(getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),ResManager.loadKDString("生成底稿","IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin", new Object[0]))));
			getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin", new Object[0]));
		}
	}

}
