/*
 * Drives a list page of share-relation records, with an organisation tree on the left and two tabs
 * that filter the list by shareholder or by investee company. Nearly all state sits in the page
 * cache: KEY_MODEL_ID, the selected tab, nodeSelected, the recently selected organisations in
 * "selectorgs", and a read-only-case flag. Loading data, changing a field or clicking a tree node
 * rebuilds the tree and then calls refreshBillListByTabKey. That method turns the resolved
 * organisation scope into a number filter and passes it to refreshBillList(QFilter). There the
 * model and share-case isolation filter is added, and the result is swapped for the latest
 * relations when all three opening-time fields are set. Toolbar items open the editor, delete by
 * investee company, import, export or open related forms.
 */
package kd.fi.bcm.formplugin.invest;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.helper.InvStaticStockRatioHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.invest.service.InvShareCaseF7Com;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.upgrade.InvChangeTypeUpgradeService;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvestShareRelaExportFieldsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 投资关系表编列表插件。
 */
public class InvShareRelaListPlugin extends AbstractInvShareBasePlugin implements HyperLinkClickListener, TabSelectListener,
		TreeNodeClickListener, IRefreshList, ListRowClickListener {

	/**
	 * The three opening-time fields. initialize registers them as leaf-only single-member F7s.
	 * afterCreateNewData hides them when the global switch is off. When all three have values,
	 * list and export filters are replaced by an id filter over the latest relations for the
	 * chosen year and period.
	 */
	protected static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
	// tab分录选中状态
	private static final String TAB_SELECTED = "tabSelected";
	// 界面控件标识
	private static final String TAB_AP = "tabap";
	/**
	 * The tab keys follow the pattern "tab_" plus a field name. substring(4) strips the prefix, so
	 * "tab_shareholder" becomes "shareholder", which is then used as a filter key such as
	 * "shareholder.number".
	 */
	private static final String TAB_SHARE_HOLDER = "tab_shareholder";
	private static final String TAB_INVESTEE_COMPANY = "tab_investeecompany";
	/**
	 * Key of the bill list control. Every refresh, row click and update goes through it.
	 */
	private static final String BILLLIST_STAP = "billlistap";
	private static final String NUMBER = "number";
	private static final String BTN_DELETE = "btn_delete";
	private static final String MODEL = "model";
	/**
	 * Field key of the share-case F7. propertyChanged hands changes of this field to
	 * invShareCaseF7Com.
	 */
	private static final String SHARE_CASE = "sharecase";

	// 只读方案
	private static String READ_ONLY_CASE = "ReadOnlyCase";
	/**
	 * Toolbar item key that opens the share-case list in openCaseList.
	 */
	private static String BTN_CASE = "btn_case";
	/**
	 * Created in initialize. registerListener, getIsolationQFilter, addNewEvent and closedCallBack
	 * all use it, so initialize must run before them. getShareCaseId gives the current case id,
	 * and callers treat 0 as having no usable case.
	 */
	private InvShareCaseF7Com invShareCaseF7Com;

	/**
	 * Localised operation name written to the operation log when confirmCallBack deletes records.
	 */
	private String getOperationDel() {
		return ResManager.loadKDString("删除", "InvShareRelaListPlugin_0",
				"fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Localised operation name written to the operation log when a hyperlink opens a record.
	 */
	private String getOperationView() {
		return ResManager.loadKDString("查看", "InvShareRelaListPlugin_1",
				"fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Builds the share-case F7 helper here because registerListener needs it. Each of scenario,
	 * year and period is then mapped to a LEAF F7 type, so those pickers offer only leaf members.
	 */
	@Override
	public void initialize() {
		super.initialize();
		invShareCaseF7Com = new InvShareCaseF7Com(getView());

		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);

	}

	@Override
	public void refreshList() {
	}

	/**
	 * checkmodel throws when no model is cached, so with no model the new tab is never cached and
	 * the list is not refreshed. Otherwise the tab key is cached before refreshBillList reads it
	 * back.
	 */
	@Override
	public void tabSelected(TabSelectEvent evt) {
		checkmodel();
		String tabKey = evt.getTabKey();
		getPageCache().put(TAB_SELECTED, tabKey);
		refreshBillList();
		lockBtn(tabKey);
	}

	/**
	 * Enables add and delete only on the investee-company tab. For example, "tab_shareholder"
	 * disables both buttons.
	 */
	private void lockBtn(String tabKey) {
		IFormView view = this.getView();
		view.setEnable(TAB_INVESTEE_COMPANY.equals(tabKey), "btn_addnew", BTN_DELETE);
	}

	/**
	 * Checks the cached KEY_MODEL_ID, not the model field. That cache is written by
	 * afterCreateNewData and by propertyChanged when the model changes.
	 */
	private void checkmodel() {
		String modelid = this.getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modelid)) {
			throw new KDBizException(
					ResManager.loadKDString("请选择体系。", "InvShareRelaListPlugin_8", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Clears the selection after every click, so rows never stay selected. Delete and add act on
	 * the cached tree node instead of on list rows.
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = (BillList) this.getView().getControl(BILLLIST_STAP);
		billList.clearSelection();
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		BillList billList = (BillList) this.getView().getControl(BILLLIST_STAP);
		billList.clearSelection();
	}

	/**
	 * @Description 注册监听.
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// This plugin listens to the tab for both item clicks and tab switches.
		Tab tab = this.getControl(TAB_AP);
		// 添加事件
		tab.addItemClickListener(this);
		tab.addTabSelectListener(this);
		// Of these three keys, click handles only "export". The two search keys get no branch
		// here.
		addClickListeners("searchbefore", "searchnext", "export");
		// Reads the model field at registration time. getModelId returns 0 when no model is set.
		long modelId = getModelId();
		invShareCaseF7Com.registerF7Filter(modelId);
		invShareCaseF7Com.registerActionAfterModelChange(MODEL);

		// The hyperlink listener sends link clicks on list rows to hyperLinkClick.
		BillList billList = (BillList) this.getView().getControl(BILLLIST_STAP);
		// 注册列表行点击、双击和超链接监听
		billList.addListRowClickListener(this);
		billList.addListRowDoubleClickListener(this);
		billList.addHyperClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Toolbar items arrive through itemClick. This handler receives only the controls
		// registered by addClickListeners.
		String key = ((Control) evt.getSource()).getKey();
		if ("export".equals(key)) {
			handleExportData();
		}
	}

	/**
	 * 处理数据导出——excel格式
	 */
	public void handleExportData() {
		BillList billList = this.getControl(BILLLIST_STAP);

		// The list's own columns decide which columns the exported sheet has.
		List<ListField> fieldList = billList.getListFields();

		Map<String, Object> shareholder = new HashMap<>(16);

		// Resolves the organisation scope from the orgscope field. It keeps only members with read
		// or write permission and maps each id to its member number for a number-based filter.
		List<String> orgnumbers = PermissionServiceImpl.getInstance(getModelId())
				.matchReadOrWritePermMembers(MemberReader.getDimensionIdByNum(getModelId(), "Entity"), "bcm_entitymembertree",
						getResolvedSelectOrgRange())
				.stream().map(p -> MemberReader.findEntityMemberById(getModelId(), p).getNumber()).collect(Collectors.toList());
		// The key is the current tab's field name. For example, "tab_investeecompany" yields
		// "investeecompany", so only relations whose investee company number is in orgnumbers are
		// exported.
		shareholder.put(getPageCache().get(TAB_SELECTED).substring(4), orgnumbers);

		// The workbook is closed by try-with-resources once the file has been written. IOException
		// is caught below.
		try (XSSFWorkbook workBook = new XSSFWorkbook()) {

			// Body cells are left-aligned and vertically centred.
			XSSFCellStyle style = workBook.createCellStyle();
			style.setAlignment(HorizontalAlignment.LEFT);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
			// Header cells are centred, have thin borders on all four sides and are locked.
			CellStyle headerStyle = workBook.createCellStyle();
			headerStyle.setAlignment(HorizontalAlignment.CENTER);
			headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			//边框
			headerStyle.setBorderTop(BorderStyle.THIN);
			headerStyle.setBorderRight(BorderStyle.THIN);
			headerStyle.setBorderBottom(BorderStyle.THIN);
			headerStyle.setBorderLeft(BorderStyle.THIN);
			short defaultColor = 0;
			headerStyle.setFillForegroundColor(defaultColor);
			headerStyle.setBottomBorderColor(defaultColor);

			//设置单元格锁定
			headerStyle.setLocked(true);

			//设置表
			XSSFSheet xssfSheet = workBook.createSheet();
			// Row 0 is the header, and data rows start at 1 because rowNum is post-incremented.
			int rowNum = 0;
			XSSFRow headerRow1 = xssfSheet.createRow(rowNum++);
			//先设置表头,此处保存字段用来后面循环给列赋值
			Map<ListField, Integer> fieldMap = new HashMap<>(16);
			int colNum = 0;
			// Only fields with a source property get a column, and colNum grows only for them, so
			// columns have no gaps. For fields A (no property), B and C, B goes to column 0 and C
			// to column 1.
			for (ListField field : fieldList) {
				if (field.getSrcFieldProp() != null) {
					InvestShareRelaExportFieldsEnum fieldEnum = InvestShareRelaExportFieldsEnum.getEnumByFieldKey(field.getFieldName());
					XSSFCell cell = headerRow1.createCell(colNum, CellType.STRING);
					// Known export fields use the label from the enum. Others fall back to the
					// field's localised display name.
					cell.setCellValue(fieldEnum == null ? field.getSrcFieldProp().getDisplayName().getLocaleValue() : fieldEnum.getFieldName().loadKDString());
					cell.setCellStyle(headerStyle);
					fieldMap.put(field, colNum++);
				}
			}
			// 赋值内容
			try (DataSet ds = QueryServiceHelper.queryDataSet("",
					"bcm_invsharerela",
					fieldMap.keySet().stream().map(ListField::getFieldName).collect(Collectors.joining(",")),
					this.getInvSharerelaQFilter(shareholder), null)) {
				while (ds.hasNext()){
					Row rowData = ds.next();
					XSSFRow xssfRow = xssfSheet.createRow(rowNum++);
					// Each cell is placed by the column index stored for its field. The HashMap's
					// iteration order therefore does not change where values land.
					fieldMap.forEach((listField, colIndex) -> {
						XSSFCell cell = xssfRow.createCell(colIndex);
						InvestShareRelaExportFieldsEnum fieldEnum = InvestShareRelaExportFieldsEnum.getEnumByFieldKey(listField.getFieldName());
						if (fieldEnum == null){
							// Fields without an enum entry are written as text via String.valueOf,
							// so a null value becomes the text "null".
							cell.setCellValue(String.valueOf(rowData.get(listField.getFieldName())));
						}else {
							switch (fieldEnum){
								// 小数
								case INVEST_SHARESCALE:
								case INVEST_INVESTAMOUNT:
									// Decimals are written without trailing zeros and without
									// exponent notation. For example, 51.2000 becomes "51.2" and
									// 100.00 becomes "100".
									BigDecimal value = rowData.getBigDecimal(fieldEnum.getFieldKey());
									cell.setCellValue(value == null ? null : value.stripTrailingZeros().toPlainString());
									break;
								// 是/否
								case INVEST_ISOUT:
									// Booleans are written as the localised yes or no text.
									cell.setCellValue(rowData.getBoolean(fieldEnum.getFieldKey()) ?
											ResManager.loadKDString("是", "InvShareRelaListPlugin_27", "fi-bcm-formplugin", new Object[0])
											: ResManager.loadKDString("否", "InvShareRelaListPlugin_26", "fi-bcm-formplugin", new Object[0]));
									break;
								default:
									cell.setCellValue(String.valueOf(rowData.get(fieldEnum.getFieldKey())));
							}
						}
						cell.setCellStyle(style);
					});
				}
			}
			// Writes the workbook under a localised file name, then offers it for download using
			// this list's form id and the fixed second argument.
			downloadFile(ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("导出结果", "InvShareRelaListPlugin_28", "fi-bcm-formplugin", new Object[0])),
					"bcm_invsharerelalist", "1G2FW/G3YIL8");
		} catch (IOException ex) {
			log.error("导出excel失败", ex);
			throw new KDException(ex, BosErrorCode.systemError);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取模型值。
		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
		if (modelId != null) {
			getModel().setValue("model", modelId);
			// Cached so that checkmodel, checkBeforeImpt, validatorNode and the forms opened from
			// here can read the model id without the model field.
			getPageCache().put("KEY_MODEL_ID", modelId);
			initCslschemeValue(modelId, false);
		}
		//系统设置开关
		if (!ConfigServiceHelper.getGlobalBoolParam("isNeedFilterRelaByVersion")) {
			this.getView().setVisible(false, dimKeys.toArray(new String[0]));
		}

		// 获取当前的tab页
		IPageCache pageCache = this.getPageCache();
		String currentTab = pageCache.get(TAB_SELECTED);
		// On first load no tab is cached yet, so the tab control's current tab is stored.
		// Refreshes and exports need TAB_SELECTED to be set.
		if (currentTab == null) {
			Tab tab = this.getControl(TAB_AP);
			currentTab = tab.getCurrentTab();
			pageCache.put(TAB_SELECTED, currentTab);
		}
		// A null model id clears the tree instead of building it.
		this.refreshTree(modelId);
		// With no model, the constant condition 1 != 1 keeps the list empty. With a model, only
		// the isolation filter applies.
		this.refreshBillList(modelId == null ? new QFilter("1", "!=", 1) : null);
		checkGradeOrgScheme();
		invShareCaseF7Com.resetDefaultShareCase(MODEL);
		// Later tree rebuilds read this value from the cache in buildLeftTree as the organisation
		// display type.
		this.getPageCache().put("showorgtype", "4");
		// The debug toolbar item appears only when the model's isDebugInv parameter is true.
		boolean ishowdebug = ConfigServiceHelper.getBoolParam(getModelId(), "isDebugInv");
		this.getView().setVisible(ishowdebug, "bar_invdebug");
	}

	/**
	 * The model id is passed as a string. Null deletes all nodes, and any other value is parsed as
	 * a Long and the tree is rebuilt.
	 */
	private void refreshTree(String modelid) {
		if (modelid != null) {
			this.buildLeftTree(Long.valueOf(modelid));
		} else {
			TreeView tree = this.getControl("tree_org");
			tree.deleteAllNodes();
		}
	}

	/**
	 * Rebuilds the organisation tree from scratch and clears the tree cache first. Which node gets
	 * focus depends on findCacheNode, and that node's id is cached through setSelectId.
	 */
	private void buildLeftTree(Long modelid) {
		String showType = this.getPageCache().get("showorgtype");
		TreeView treeView = this.getControl("tree_org");
		treeView.deleteAllNodes();
		TreeModel.clearCache(this.getPageCache());
		AbstractTreeNode<Object> root =
				(AbstractTreeNode<Object>) this.initOrgTree(modelid, showType, false, false);
		// A null root means nothing could be loaded, so only a tip is shown and nodeSelected stays
		// as it was.
		if (root == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("没有任何成员可加载。", "InvShareRelaListPlugin_24", "fi-bcm-formplugin", new Object[0]));
		} else if (CollectionUtil.isEmpty(root.getChildren())) {
			// A root with no children gets the selected id "0" and no tree is drawn.
			this.setSelectId("0");
		} else {
			TreeBuilder.setOpen(root);
			root.SetIsOpened(true);
			TreeModel<AbstractTreeNode<Object>> treemodel =
					new TreeModel<AbstractTreeNode<Object>>(root);
			// Draws only the first three levels. Deeper nodes are filled in later by
			// expandSelectNode and fillAndExpandChildren.
			TreeNode treeNode = treemodel.buildEntryTreeLimitLevel(treeView, 3);
			TreeNode selectnode = this.findCacheNode(root);
			treemodel.expandSelectNode(treeView, selectnode.getId(), treeNode, 2);
			treeView.focusNode(selectnode);
			this.setSelectId(selectnode.getId());
			// Loads the children of a non-leaf selected node so that they are visible at once.
			if (!selectnode.isLeaf()) {
				treemodel.fillAndExpandChildren(treeView, selectnode.getId());
			}
			// Reopens the branches of every node in the "selectorgs" history before the model is
			// cached under "cache_treeentity".
			this.expandAllSelected(treemodel, treeView);
			treemodel.ache2page(getPageCache(), "cache_treeentity");
		}
	}

	// 必须选场景才能选年度和期间
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String f7Key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		// Year and period need a scenario first. The event is cancelled and the exception shows
		// the message to the user.
		if (("year".equals(f7Key) || "period".equals(f7Key)) && getModel().getValue("scenario") == null) {
			beforeF7SelectEvent.setCancel(true);
			throw new KDBizException(
					ResManager.loadKDString("请先选择场景。", "InvShareRelaListPlugin_25", "fi-bcm-formplugin", new Object[0]));
		}
		super.beforeF7Select(beforeF7SelectEvent);
	}

	/**
	 * Writes the same id under two cache keys. getSelectId and the refresh methods read
	 * "nodeSelected".
	 */
	private void setSelectId(String selectId) {
		this.getPageCache().put("nodeSelected", selectId);
		this.getPageCache().put("entityselectedNodeId", selectId);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if (propertyName.equals(MODEL)) {
			ChangeData[] changeSet = e.getChangeSet();
			// Only the first change entry is read, which is the new model value.
			Object newValue = changeSet[0].getNewValue();
			String modelId = null;
			if (newValue != null) {
				modelId = ((DynamicObject) newValue).getString("id");
				initCslschemeValue(modelId, false);
				getPageCache().put("KEY_MODEL_ID", modelId);
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
			} else {
				// A cleared model is handed to propertyChangedModelUse with an empty list, and the
				// tree and list are left untouched.
				propertyChangedModelUse(new ArrayList<>(0));
			}
			// After a model change the tree is rebuilt and the list is emptied with 1 != 1 until a
			// node is clicked or the list is refreshed.
			if (StringUtils.isNotEmpty(modelId)) {
				refreshTree(modelId);
				refreshBillList(new QFilter("1", "!=", 1));
			}

		} else if (propertyName.equals("cslscheme")) {
			// 组织视图发生变化 保存用户当前的信息
			this.saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
			this.refreshTree(String.valueOf(this.getModelId()));
			this.refreshBillList(new QFilter("1", "!=", 1));

		} else if (propertyName.equals("showorgtype")) {
			// The new display type is cached because buildLeftTree reads it from the cache, not
			// from the field.
			String showType = (String) this.getModel().getValue("showorgtype");
			this.getPageCache().put("showorgtype", showType);
			String modelId = this.getPageCache().get("KEY_MODEL_ID");
			this.refreshTree(modelId);
		} else if (propertyName.equals(SHARE_CASE)) {
			// The callback runs with the new case value. It sets or clears READ_ONLY_CASE, which
			// addNewEvent and delRecord check, and then reloads the list.
			invShareCaseF7Com.propertyChanged(e, shareCaseValue -> {
				InvShareCase invShareCase = InvShareCase.genEntityBy((DynamicObject) shareCaseValue);
				if (InvShareCaseHelper.isReadOnly(invShareCase)) {
					getPageCache().put(READ_ONLY_CASE, "true");
				} else {
					getPageCache().remove(READ_ONLY_CASE);
				}
				refreshBillList();

			});
		} else if (dimKeys.contains(propertyName)) {
			// 筛选期初时间后，新增，删除，导入，导出按钮不可用
			if (dimKeys.stream().noneMatch(dimKey -> getModel().getValue(dimKey) == null)) {
				// 所有期初时间维度都有值
				long modelId = getModelId();
				// When the model id is null by IDUtils the tree is cleared. Otherwise it is
				// rebuilt from the model id as a string.
				this.refreshTree(IDUtils.isNull(modelId) ? null : "" + modelId);
				this.getView().setVisible(Boolean.FALSE, new String[]{"btn_addnew", BTN_DELETE, "btn_export", "btn_importinvsharerela"});
			} else {
				this.getView().setVisible(Boolean.TRUE, new String[]{"btn_addnew", BTN_DELETE, "btn_export", "btn_importinvsharerela"});
			}
			// The list is reloaded in both cases, so it switches into or out of the
			// latest-relations view.
			this.refreshBillList();
		} else if ("orgscope".equals(propertyName)) {
			// 非仅选当前成员时，新增，删除，导入，导出按钮不可用
			this.getView().setVisible(getRangeEnum() == RangeEnum.VALUE_10, new String[]{"btn_addnew", BTN_DELETE, "btn_export", "btn_importinvsharerela"});
			this.refreshBillList();
		}

	}


	/**
	 * Chooses the node to focus when the tree is rebuilt. The newest entry in the cached
	 * "selectorgs" list wins over the user's saved organisation. That entry is moved to the end of
	 * the list, the root is returned for a null or root id, and otherwise the tree is searched
	 * breadth-first.
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
		List<String> selects = new ArrayList<>();
		String selectnode = GuidePageUtils.getUserSelectOrg(getView(), this.getUserId(), this.getModelId(), false, false);
		if (this.getPageCache().get("selectorgs") != null) {
			selects =
					(List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache()
							.get("selectorgs"));
			// The history is kept oldest-first, so the last entry is the most recent. For [a, b,
			// c] the chosen id is c.
			selectnode = selects.get(selects.size() - 1);
		}
		if (!StringUtil.isEmptyString(selectnode)) {
			// Removing then re-adding moves the id to the end without making a duplicate. With no
			// cached history, the saved id x becomes the list [x].
			selects.remove(selectnode);
			selects.add(selectnode);
			this.getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selects));
		}
		if (selectnode == null || selectnode.equals(root.getId())) {
			// For the root, or when nothing was chosen, the node is returned with parent id "0".
			return new TreeNode("0", root.getId(), root.getName());
		}
		Queue<ITreeNode<Object>> queue = new LinkedList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			if (node.getId().equals(selectnode)) {
				// 找到了就展开选中
				return new TreeNode(
						node.getParent() == null ? "" : node.getParent().getId(),
						node.getId(), "");
			}
			List<ITreeNode<Object>> children = node.getChildren();
			if (children.size() == 0) {
				continue;
			}
			for (ITreeNode<Object> child : children) {
				queue.add(child);
			}
		}
		// 找不到了,此时默认选择根节点展开
		return new TreeNode("0", root.getId(), root.getName());
	}


	/**
	 * Returns the organisation and all of its descendants in the same model, sorted by level. It
	 * returns null when no member has this id.
	 */
	public DynamicObjectCollection getChildOrgs(Long orgid) {
		QFilter qf = new QFilter("id", "=", orgid);
		DynamicObject currentOrg = QueryServiceHelper.queryOne("bcm_entitymembertree",
				"id,number,name,model,longnumber", qf.toArray());
		if (currentOrg == null) {
			return null;
		}

		String currentLongNumber = currentOrg.getString("longnumber");
		Long modelId = currentOrg.getLong("model");

		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
				.and(currentAndAllSubFilter(currentLongNumber));
		return QueryServiceHelper.query("bcm_entitymembertree",
				"id,number,name,longnumber", qfBuilder.toArray(), "level");
	}

	/**
	 * Matches the member itself or any descendant by long number, with "!" as the separator. For
	 * "E!A" it matches "E!A" and "E!A!B" but not "E!AB".
	 */
	private QFilter currentAndAllSubFilter(String longNumber) {
		return new QFilter("longnumber", "like", longNumber + "!%")
				.or("longnumber", "=", longNumber);
	}

	/**
	 * Expands every ancestor below the root for each id in the "selectorgs" history, so earlier
	 * selections stay open after a rebuild.
	 */
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		if (this.getPageCache().get("selectorgs") != null) {
			List<String> selects =
					(List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache()
							.get("selectorgs"));
			OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
			for (String nodeid : selects) {
				OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
				// Ids no longer in the tree, and the root itself, are skipped.
				if (node == null || node.getId() == null || node.getId().equals(root.getId())) {
					continue;
				}
				String parentid = node.getParent().getId();
				// Walks upward and expands each parent until the root's child is reached. For a
				// path R>P>Q>N with N selected, Q and P are expanded and the walk stops at R.
				while (!parentid.equals(root.getId())) {
					treeView.expand(parentid);
					node = (OrgTreeNode) node.getParent();
					parentid = node.getParent().getId();
				}

			}
		}
	}

	/**
	 * Rebuilds the list filter from the cached tab and node.
	 */
	private void refreshBillList() {
		String tabKey = this.getPageCache().get(TAB_SELECTED);
		String selectedNodeId = this.getPageCache().get("nodeSelected");
		this.refreshBillListByTabKey(tabKey, selectedNodeId);
	}

	/**
	 * The isolation filter always applies, and qf narrows it further when not null. When all
	 * opening-time fields are set, the combined filter is used to find the latest relations for
	 * the year and period, and the list then shows only those ids.
	 */
	private void refreshBillList(QFilter qf) {
		QFBuilder isolationQFilter = this.getIsolationQFilter();
		if (qf != null){
			isolationQFilter.and(qf);
		}
		// 期初每个时间维度都选择
		if (dimKeys.stream().noneMatch(dimKey -> getModel().getValue(dimKey) == null)) {
			//所有期初时间维度都有值
			long year = IDUtils.toLong2(this.getModel().getValue("year_id"));
			long period = IDUtils.toLong2(this.getModel().getValue("period_id"));
			isolationQFilter = new QFBuilder("id", "in", InvStaticStockRatioHelper.queryLatestInvestRelations(getModelId(), year, period, isolationQFilter));
		}

		BillList billList = this.getView().getControl(BILLLIST_STAP);
		// The selection is cleared before the new filter is applied, so stale rows cannot stay
		// selected.
		billList.clearSelection();
		billList.setFilterParameter(new FilterParameter(isolationQFilter.toList(), null));
		billList.refresh();
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String selectedNodeId = (String) evt.getNodeId();
		// On a node without permission the previous node is refocused, and neither the cache nor
		// the list changes.
		if (this.checkOrgMemberIsNoPerm(selectedNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限。",
					"InvRelationSearchPlugin_12", "fi-bcm-formplugin", new Object[0]));
			// 恢复之前选中的节点
			TreeView tree = this.getControl("tree_org");
			String nodeBeforeChange = this.getPageCache().get("nodeSelected");
			tree.focusNode(new TreeNode("", nodeBeforeChange, ""));
			return;
		}

		// Must be cached before refreshBillListByTabKey runs, because the organisation scope is
		// resolved from this cache entry.
		this.getPageCache().put("nodeSelected", selectedNodeId);
		List<String> selectnodes = new ArrayList<>();
		if (this.getPageCache().get("selectorgs") != null) {
			selectnodes =
					(List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache()
							.get("selectorgs"));
		}
		// Keeps "selectorgs" ordered by recency with no duplicates. Clicking b in [a, b, c] gives
		// [a, c, b].
		if (!selectnodes.contains(selectedNodeId)) {
			selectnodes.add(selectedNodeId);
		} else {
			selectnodes.remove(selectedNodeId);
			selectnodes.add(selectedNodeId);
		}
		this.getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));

		// An empty node id shows no rows through the constant condition 1 = 0.
		if (selectedNodeId.isEmpty()) {
			this.refreshBillList(new QFilter("1", "=", 0));
			return;
		}
		String tabKey = this.getPageCache().get(TAB_SELECTED);
		// Read-only organisations are stored as the user's entity through UserSelectServiceHelper
		// before the list refreshes.
		if (this.checkOrgMemberIsOnlyRead(selectedNodeId)) {
			UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
		}
		this.refreshBillListByTabKey(tabKey, selectedNodeId);
	}

	/**
	 * The organisation scope comes from getResolvedSelectOrgRange, which reads the cached
	 * nodeSelected, so orgId plays no part in the query. If no member in scope is found, the list
	 * is emptied.
	 */
	private void refreshBillListByTabKey(String tabKey, String orgId) {
		// 查询条件
		QFilter qf = null;
		DynamicObjectCollection querys = QueryServiceHelper.query("bcm_entitymembertree",
				NUMBER, new QFilter("id", "in", getResolvedSelectOrgRange()).toArray());
		if (querys == null || querys.isEmpty()) {
			this.refreshBillList(new QFilter("1", "!=", 1));
			return;
		}
		// The tab chooses the filtered column. Any other tab key leaves qf null, and only the
		// isolation filter applies.
		if (TAB_SHARE_HOLDER.equals(tabKey)) {
			// 组织机构在当前体系的权限范围内
			qf = new QFilter("shareholder.number", "in",
					querys.stream().map(p -> p.getString(NUMBER)).collect(Collectors.toSet()));
		} else if (TAB_INVESTEE_COMPANY.equals(tabKey)) {
			// 组织机构在当前体系的权限范围内
			qf = new QFilter("investeecompany.number", "in",
					querys.stream().map(p -> p.getString(NUMBER)).collect(Collectors.toSet()));
		}
		this.refreshBillList(qf);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (BTN_DELETE.equals(itemKey)) {
			//删除
			this.delRecord();
		} else if ("btn_addnew".equals(itemKey)) {
			//新增
			this.addNewEvent();
		} else if ("btn_conf".equals(itemKey)) {
			// Opens the change-account settings form as a modal dialog with the cached model id.
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_invchangeacctset");
			showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		} else if ("btn_importinvsharerela".equals(itemKey) && checkBeforeImpt()) {
			//导入股权关系
			super.invokeOperation("bcm_invsharerela", InvShareRelaImportNewPlugin.class.getName(),
					ResManager.loadKDString("股权关系", "InvShareRelaListPlugin_10", "fi-bcm-formplugin", new Object[0]), "importdataback");
		} else if ("btn_importinvchange".equals(itemKey)) {
			//导入权益变动
			super.invokeOperation("bcm_invchangeentry",
					"kd.fi.bcm.formplugin.invest.InvChangeAcctImportPlugin",
					ResManager.loadKDString("权益变动", "InvShareRelaListPlugin_11", "fi-bcm-formplugin", new Object[0]), "importdataback");
		} else if (itemKey.startsWith("btn_export")) {
			// 导出
			Map<String, Object> shareholder = new HashMap<>(16);
			// The scope here uses RangeEnum.VALUE_50 whatever the orgscope field holds, and the
			// ids are then reduced to permitted member numbers.
			List<String> orgnumbers = PermissionServiceImpl.getInstance(getModelId())
					.matchReadOrWritePermMembers(MemberReader.getDimensionIdByNum(getModelId(), "Entity"), "bcm_entitymembertree",
							getResolvedSelectOrgRange(RangeEnum.VALUE_50))
					.stream().map(p -> MemberReader.findEntityMemberById(getModelId(), p).getNumber()).collect(Collectors.toList());
			shareholder.put(getPageCache().get(TAB_SELECTED).substring(4), orgnumbers);
			// 选择的值为空，则不导出
			if (orgnumbers.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("没有可导出的数据。", "InvShareRelaListPlugin_29", "fi-bcm-formplugin", new Object[0]));
			}
			// 导出权益变动
			if ("btn_exportinvchange".equals(itemKey)) {
				super.exportData("bcm_invchangeentry", this.getInvChangeentryQFilter(shareholder), "bcm_invsharerelalist",
						"1G2FW/G3YIL8");
			} else {
				//导出股权关系
				super.exportData("bcm_invsharerela", this.getInvSharerelaQFilter(shareholder), "bcm_invsharerelalist",
						"1G2FW/G3YIL8");
			}
		} else if ("btn_refresh".equals(itemKey)) {
			// The refresh button rebuilds the tree, then prefers the tree's focused node over the
			// cached one for the list refresh.
			String nodeId = this.getPageCache().get("nodeSelected");
			this.refreshTree(this.getPageCache().get("KEY_MODEL_ID"));
			TreeView treeView = this.getControl("tree_org");
			Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
			if (Objects.nonNull(focusNode)) {
				nodeId = (String) focusNode.get("id");
			}
			if (nodeId == null || nodeId.isEmpty()) {
				this.refreshBillList(new QFilter("1", "=", 0));
				return;
			}
			String tabKey = this.getPageCache().get(TAB_SELECTED);
			this.refreshBillListByTabKey(tabKey, nodeId);
		} else if ("btn_ctset".equals(itemKey)) {
			// 权益变动类型设置
			DynamicObject modeldyn = (DynamicObject) this.getModel().getValue(MODEL);
			// With no model selected, the change-type list is not opened.
			if (modeldyn == null) {
				return;
			}
			Map<String, Object> param = new HashMap<>();
			param.put(MODEL, modeldyn.get("id"));
			FormShowUtil.openListPage(this.getView(), "bcm_invchangetype", param);

		} else if ("bar_invdebug".equals(itemKey)) {
			// 权益变动类型设置后修复数据接口
			new InvChangeTypeUpgradeService().upgrade();
		} else if ("btn_report".equals(itemKey)) {
			//组装组织视图报表
			// 判断页签是否已经打开
			IFormView mainPageView = getView().getMainView();
			// The page id combines this page with the model id. Each model therefore gets one
			// report tab, and a second click activates the open tab instead of a new one.
			String pageId = getView().getPageId() + "_" + getModelId();
			DynamicObject cslschemeDy = (DynamicObject) this.getModel().getValue("cslscheme");
			if (Objects.isNull(cslschemeDy)) {
				getView().showTipNotification(ResManager.loadKDString("组织视图不能为空！", "InvShareRelaListPlugin_21",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			if (mainPageView != null) {
				if (mainPageView.getView(pageId) != null) {
					IFormView childFormView = mainPageView.getView(pageId);
					childFormView.activate();
					getView().sendFormAction(childFormView);
					return;
				}
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_invsharereport");
			showParameter.setPageId(pageId);
			showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			showParameter.setCustomParam("cslscheme", cslschemeDy.getLong("id"));
			// Without a parent view the report opens from this view. Otherwise it opens from the
			// parent, and the form action is sent to the parent.
			IFormView parentView = getView().getParentView();
			if (parentView == null) {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
				getView().showForm(showParameter);
			} else {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, showParameter);
				parentView.showForm(showParameter);
				getView().sendFormAction(parentView);
			}

		} else if (BTN_CASE.equals(itemKey)) {
			// 股权方案
			openCaseList();
		}

	}

	/**
	 * Both checks run, so a missing model and a missing or read-only share case can each show a
	 * tip. Import proceeds only when both pass.
	 */
	private boolean checkBeforeImpt() {
		String modelId = this.getView().getPageCache().get("KEY_MODEL_ID");
		boolean result = true;
		if (Objects.isNull(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "InvShareRelaListPlugin_14", "fi-bcm-formplugin", new Object[0]));
			result = false;
		}
		Object shareCase = this.getView().getModel().getValue("sharecase");
		return result && this.checkShareCase(shareCase);
	}

	/**
	 * 检查方案是否已选择且可写入
	 *
	 * @param shareCase 股权方案
	 * @return 是否通过
	 */
	private boolean checkShareCase(Object shareCase) {
		// 为空提示选择方案。
		if (Objects.isNull(shareCase)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "InvShareRelaListPlugin_19", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		InvShareCase invShareCase = InvShareCase.genEntityBy((DynamicObject) shareCase);
		// 当前方案只读时不能导入。
		if (InvShareCaseHelper.isReadOnly(invShareCase)) {
			this.getView().showTipNotification(ResManager.loadKDString("无当前方案的写入权限。", "InvShareRelaListPlugin_20", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 打开股权方案列表
	 */
	private void openCaseList() {
		// The second setCustomParam for KEY_MODEL_ID replaces the first, so the form receives the
		// long id read from the model field.
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		// 设置弹出显示框
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setBillFormId("bcm_invsharecase");
		// The close callback id "bcm_invsharecase" is handled in closedCallBack, which resets the
		// case when it is no longer valid.
		showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_invsharecase"));
		getView().showForm(showParameter);
	}


	/**
	 * 导出股权关系qFilter
	 *
	 * @param filterParams 查询条件map
	 * @return 查询条件数组
	 */
	private QFilter[] getInvSharerelaQFilter(Map<String, Object> filterParams) {
		// Each map entry adds a number filter on the entry's key field. For example,
		// {"shareholder": [A, B]} adds shareholder.number in [A, B] to the model and case
		// isolation filter.
		QFBuilder isolationQFilter = this.getIsolationQFilter();
		for (Map.Entry<String, Object> entry : filterParams.entrySet()) {
			isolationQFilter.and(new QFilter(entry.getKey() + ".number", "in", entry.getValue()));
		}

		// As in refreshBillList, all three opening-time fields being set replaces the filter with
		// the ids of the latest relations.
		if (dimKeys.stream().noneMatch(dimKey -> getModel().getValue(dimKey) == null)) {// 所有期初时间维度都有值
			long year = IDUtils.toLong2(this.getModel().getValue("year_id"));
			long period = IDUtils.toLong2(this.getModel().getValue("period_id"));
			isolationQFilter = new QFBuilder("id", "in", InvStaticStockRatioHelper.queryLatestInvestRelations(getModelId(), year, period, isolationQFilter));
		}
		return isolationQFilter.toArray();
	}

	/**
	 * 获取隔离后的qFilter
	 *
	 * @return QFBuilder
	 */
	private QFBuilder getIsolationQFilter() {
		// Builds a new builder on every call from the model and the current share case, so callers
		// can add conditions without affecting one another.
		long modelId = this.getModelId();
		// 股权方案
		long shareCaseId = invShareCaseF7Com.getShareCaseId();
		return InvShareRelaService.getIsolationQFilter(modelId,shareCaseId);
	}

	/**
	 * 导出权益变动qFilter
	 *
	 * @param filterParams 查询条件map
	 * @return 查询条件数组
	 */
	private QFilter[] getInvChangeentryQFilter(Map<String, Object> filterParams) {
		// Change entries are filtered by model only, not by share case.
		QFilter filterModel = new QFilter(MODEL, "=", getModelId());
		QFilter filter = null;
		for (Map.Entry<String, Object> entry : filterParams.entrySet()) {
			String key = entry.getKey();
			filter = new QFilter(key + ".number", "in", entry.getValue());
			// Shareholders are translated into investee companies. The change entries whose
			// shareholder number is in the list supply their investee-company values, and the
			// result filter matches those companies. Shareholder A's entries for companies X and Y
			// give investeecompany in [X, Y].
			if ("shareholder".equals(key)) {
				DynamicObjectCollection investeecompany = QueryServiceHelper
						.query("bcm_invchangeentry", "investeecompany", new QFilter[]{filter, filterModel});
				List<String> param = new ArrayList<>();
				for (DynamicObject temp : investeecompany) {
					param.add(temp.getString("investeecompany"));
				}
				filter = new QFilter("investeecompany", "in", param);
			}
		}
		// Returns the model filter together with the filter built for the last map entry.
		return new QFilter[]{filterModel, filter};
	}

	/**
	 * closedCallBack:关闭动态表单情况.
	 *
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(),
			"bcm_invsharechange")) {
		  // After the editor closes, the list is refreshed for the cached node. An empty node id
		  // shows no rows.
		  String nodeId = this.getPageCache().get("nodeSelected");
		  
		  if (nodeId.isEmpty()) {
				this.refreshBillList(new QFilter("1", "=", 0));
				return;
		  }
		  String tabKey = this.getPageCache().get(TAB_SELECTED);
		  this.refreshBillListByTabKey(tabKey, nodeId);
		}
		if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(),
				"bcm_invsharecase")) {
			// 判断当前方案是否有效
			long shareCaseId = invShareCaseF7Com.getShareCaseId();
			// If the chosen case is no longer valid after the case list closes (id 0), the default
			// case is restored and the list reloads.
			if (shareCaseId == 0) {
				invShareCaseF7Com.resetDefaultShareCase(MODEL);
				this.refreshBillList();
			}
		}
	}

	private void addNewEvent() {
		// 如果点击的是增加，判断当前节点选择
		Recorder<Boolean> isOnlyView = new Recorder<>(false);
		// Validation shows its own tip on failure. It also records in isOnlyView whether the node
		// is read-only for this user.
		if (!this.validatorNode(isOnlyView)) {
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		// The page id joins this page, the model and the node, so the same node under the same
		// model always maps to the same editor page id.
		showParameter.setPageId(this.getView().getPageId() + this.getPageCache().get("KEY_MODEL_ID")
				+ this.getPageCache().get("nodeSelected"));
		showParameter.setFormId("bcm_invsharechange");
		showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		showParameter.setCustomParam(SHARE_CASE, invShareCaseF7Com.getShareCaseId());
		showParameter.setCustomParam("investeecompany", this.getPageCache().get("nodeSelected"));
		showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_invsharechange"));


		//共享存储类型的成员改为它复制来源的成员
		Long icId = Long.valueOf(this.getPageCache().get("nodeSelected"));
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "storagetype,copyfrom",
				new QFBuilder("id", "=", icId).toArray());
		String storagetype = dy.getString("storagetype");
		if (StorageTypeEnum.SHARE.index.equals(storagetype)) {
			icId = dy.getLong("copyfrom");
			if (icId == 0) {
				throw new KDBizException(ResManager.loadKDString(
						"该成员不存在存储类型为存储或者动态计算的基本成员，请检查维度信息。", "InvShareRelaListPlugin_13", "fi-bcm-formplugin", new Object[0]));
			}
		}


		// Relations are checked for the current share case only, while change entries are checked
		// for the company under any case.
		boolean isInvestDataExit =
				QueryServiceHelper.exists("bcm_invsharerela",
						new QFilter[]{new QFilter("investeecompany", "=", icId),
								new QFilter("sharecase", "=",
										invShareCaseF7Com.getShareCaseId())});
		
		boolean isInvestCTDataExit =
				QueryServiceHelper.exists("bcm_invchangeentry",
						new QFilter[]{new QFilter("investeecompany", "=", icId)}	);

		// 判断是否是只读单据
		if (Boolean.TRUE.equals(isOnlyView.getRecord()) || Objects.nonNull(this.getPageCache().get(READ_ONLY_CASE))) {
			showParameter.setStatus(OperationStatus.VIEW);
		} else if (isInvestDataExit || isInvestCTDataExit){
			showParameter.setStatus(OperationStatus.EDIT);
		}else {
			// 否则就是新增
			showParameter.setStatus(OperationStatus.ADDNEW);
		}
		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
		this.getView().showForm(showParameter);
	}

	/**
	 * 添加校验，节点是不是独立法人公司,不是的话提示信息
	 */
	private boolean validatorNode(Recorder<Boolean> isOnlyView) {
		// The checks run in order: model, node, tab, independent legal entity, share case. The
		// first failure shows a tip and returns false. When all pass, isOnlyView is set if the
		// node is read-only.
		IPageCache cache = this.getPageCache();
		String model = cache.get("KEY_MODEL_ID");
		String node = cache.get("nodeSelected");
		String tab = cache.get(TAB_SELECTED);
		if (model == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择“体系”。", "InvShareRelaListPlugin_14", "fi-bcm-formplugin", new Object[0]));
			return false;
		} else if (node == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择被投资单位。", "InvShareRelaListPlugin_15", "fi-bcm-formplugin", new Object[0]));
			return false;
		}

		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_entitymembertree",
				"id,isleaf,number,storagetype,isindependentorg",
				new QFilter("id", "=", LongUtil.toLong(node)).toArray());
		// The shareholder tab always fails, so adding works only from the investee-company tab.
		if (TAB_SHARE_HOLDER.equals(tab)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择被投资单位。", "InvShareRelaListPlugin_15", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// The node must be an independent legal entity and must not be the member numbered
		// "Entity".
		if (!(queryOne.getBoolean("isindependentorg") && !queryOne.getString("number").equals("Entity"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("被投资单位必须为独立法人公司。", "InvShareRelaListPlugin_16", "fi-bcm-formplugin", new Object[0]));
			return false;
		} else if (invShareCaseF7Com.getShareCaseId() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前方案异常，请重新选择当前方案。", "InvShareRelaListPlugin_23", "fi-bcm-formplugin",
							new Object[0]));
			return false;
		} else {
			if (this.checkOrgMemberIsOnlyRead(this.getPageCache().get("nodeSelected"))) {
				isOnlyView.setRecord(true);
			}
			return true;
		}
	}

	private void delRecord() {
		// A read-only node or a read-only case blocks deletion before any confirmation is shown.
		if (this.checkOrgMemberIsOnlyRead(this.getPageCache().get("nodeSelected"))
				|| Objects.nonNull(this.getPageCache().get(READ_ONLY_CASE))) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("无写入权限，不能删除。", "InvShareRelaListPlugin_22", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// The confirm callback id BTN_DELETE sends the user's answer to confirmCallBack.
		this.getView().showConfirm(ResManager.loadKDString("确定删除当前节点所有投资关系？", "InvShareRelaListPlugin_17", "fi-bcm-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		// Only a Yes answer deletes. The cached node is looked up first, and an unknown id stops
		// with an error.
		if (BTN_DELETE.equals(callBackId)) {
			MessageBoxResult result = evt.getResult();
			if (result == MessageBoxResult.Yes) {
				String selectId = this.getPageCache().get("nodeSelected");
				DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_entitymembertree",
						"number,name", new QFilter("id", "=", LongUtil.toLong(selectId)).toArray());
				if (queryOne == null) {
					throw new KDBizException(
							ResManager.loadKDString("无操作记录。", "InvShareRelaListPlugin_18", "fi-bcm-formplugin", new Object[0]));
				}
				// Deletes every relation whose investee company number matches the node, limited
				// to the current model and share case.
				QFBuilder qfBuilder = this.getIsolationQFilter();
				qfBuilder.and("investeecompany.number", "=", queryOne.get(NUMBER));
				DeleteServiceHelper.delete("bcm_invsharerela", qfBuilder.toArray());

				// 添加同时删除投资权益变动数据
				QFilter modelQF = new QFilter(MODEL, "=", getModelId());
				// Change entries for the same company are deleted across the whole model, without
				// the share-case limit.
				DeleteServiceHelper.delete("bcm_invchangeentry", new QFilter("investeecompany.number",
						"=", queryOne.get("number")).and(modelQF).toArray());
				//记录日志
				writeOperationLog(getOperationDel(), queryOne.getString(NUMBER), queryOne.getString("name"),
						getOperationStstusSuccess());
				// Only the list control is redrawn after the delete, and then the operation is
				// logged as successful.
				this.getView().updateView(BILLLIST_STAP);
			}
		}
	}


	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// The editor opens for the cached tree node through addNewEvent. The clicked row's key is
		// used only to log which shareholder was viewed.
		this.addNewEvent();
		// 记录操作日志
		ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) evt).getCurrentRow();
		QFilter qcf = new QFilter("id", "=", currentRow.getPrimaryKeyValue());
		DynamicObject data = QueryServiceHelper.queryOne("bcm_invsharerela",
				"shareholder.name,shareholder.number", new QFilter[]{qcf});
		if (null != data) {
			writeOperationLog(getOperationView(), data.getString("shareholder.number"),
					data.getString("shareholder.name"), getOperationStstusSuccess());
		}
	}

	/**
	 * getmodelid:获取体系id.
	 *
	 * @return
	 */
	@Override
	public long getModelId() {
		// Returns 0 when no model is selected. Callers such as closedCallBack and refreshTree rely
		// on that value.
		DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
		return modelDyn == null ? 0L : modelDyn.getLong("id");
	}

	@SDKMark
	protected Set<Long> getResolvedSelectOrgRange() {
		// Uses the scope currently chosen in the orgscope field.
		return getResolvedSelectOrgRange(getRangeEnum());
	}

	@SDKMark
	protected Set<Long> getResolvedSelectOrgRange(RangeEnum range) {
		SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
		Dimension orgDim = schemeContext.getDimensionByNumber("Entity");
		Set<Long> resolveScopeIds = new HashSet<>(16);
		// 解析目标成员
		if (range == RangeEnum.VALUE_10) {
			resolveScopeIds.add(LongUtil.toLong((this.getSelectId())));
		} else {
			DimensionScope ds = new DimensionScope(Long.toString(getModelId()), orgDim);
			ds.addDimeMemRange(LongUtil.toLong(this.getSelectId()),
					(range == null) ? RangeEnum.VALUE_10.getValue() : range.getValue());
			resolveScopeIds.addAll(ds.getResolveScopeIds());
			if (!CollectionUtil.isEmpty(resolveScopeIds)) {
				Set<String> dictNodeSet = TreeModel.getDictNodeSet(getPageCache());
				if (!CollectionUtil.isEmpty(dictNodeSet)) {
					resolveScopeIds.removeIf(
							orgId -> !dictNodeSet.contains(Long.toString(orgId)));
				}
			}
		}
		// 校验权限信息，过滤无效范围成员
		if (CollectionUtil.isEmpty(resolveScopeIds)) {
			return resolveScopeIds;
		}
		resolveScopeIds.removeAll(PermissionServiceImpl.getInstance(getModelId())
				.matchNoPermMembers(orgDim.getId(), orgDim.getEntity(), resolveScopeIds));
		return resolveScopeIds;
	}

	private RangeEnum getRangeEnum() {
		// An empty orgscope means VALUE_10. Otherwise the string is parsed as an int and mapped,
		// so "50" becomes getRangeByVal(50).
		return StringUtil.isEmptyString((String) this.getValue("orgscope")) ? RangeEnum.VALUE_10
				: RangeEnum.getRangeByVal(Integer.parseInt((String) this.getValue("orgscope")));
	}

	protected String getSelectId() {
		return this.getPageCache().get("nodeSelected");
	}

	/**
	 * 按组织视图和期初时间刷新界面
	 *
	 * @param cslSchemeId 组织视图id
	 * @param scenarioId 场景id
	 * @param yearId 年度id
	 * @param periodId 期间id
	 */
	@SDKMark
	public void refresh(Long cslSchemeId, Long scenarioId, Long yearId, Long periodId) {
		// The field values are set between beginInit and endInit. After that, the panel is redrawn
		// and the tree and list are rebuilt explicitly.
		this.getModel().beginInit();
		this.getModel().setValue("cslscheme", cslSchemeId);
		// Scenario, year and period are applied only when the global switch is on. Buttons are
		// hidden only when all three ids are given.
		if (ConfigServiceHelper.getGlobalBoolParam("isNeedFilterRelaByVersion")) {
			this.getModel().setValue("scenario", scenarioId);
			this.getModel().setValue("year", yearId);
			this.getModel().setValue("period", periodId);
			// 筛选期初时间后，新增，删除，导入，导出按钮不可用
			if (scenarioId != null && yearId != null && periodId != null) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"btn_addnew", BTN_DELETE, "btn_export", "btn_importinvsharerela"});
			} else {
				this.getView().setVisible(Boolean.TRUE, new String[]{"btn_addnew", BTN_DELETE, "btn_export", "btn_importinvsharerela"});
			}
		}
		this.getModel().endInit();
		this.getView().updateView("flexpanelap1");
		//同时刷新左右侧
		this.refreshTree(String.valueOf(this.getModelId()));
		this.refreshBillList();

	}

}
