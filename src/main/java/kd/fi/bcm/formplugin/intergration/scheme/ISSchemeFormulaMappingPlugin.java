/*
 * Maps check formulas to a formula number and formula type entered beside them, one mapping per
 * report template of an integration scheme, edited in a spreadsheet control. On new data it
 * selects or creates a preset formula scheme, lists the scheme's effective templates in a tree,
 * and loads the saved mapping for the focused template into both the client spread and the
 * server-side SpreadManager held in sm. sm is mirrored into the page cache under KEY_SPREAD_MODEL
 * by cacheSpreadModel and restored from it by getSpreadModel, so each editing path ends by caching
 * it. Saving first asks the client for its spread JSON; the answer reaches actionSave, which
 * replaces the stored record for the scheme and template.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.integration.JqChkTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

public  class ISSchemeFormulaMappingPlugin extends SpreadBasePlugin implements TreeNodeClickListener, ISpreadModelSupplier {

	public static final String TEMPLATE_TREE = "templatetree";
	/**
	 * Page cache key for the id of the tree node whose mapping is currently loaded;
	 * treeNodeClickDo compares against it, so clicking the node already loaded does nothing.
	 */
	private static final String CACHE_LASTNODE = "CACHE_LASTNODE";
    /**
     * Server-side model of the sheet; it can be null at the start of a request, so reads go
     * through getSpreadModel and changes end with cacheSpreadModel.
     */
    private SpreadManager sm;
	private static final String SCHEME = "scheme";
	public final static String btn_formulascheme = "btn_formulascheme";
	public final static String FORMULASCHEME = "formulascheme";
	protected Map<Integer, String> colSignIndex;


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The formula scheme must be set before the tree is refreshed, because loading a node's
		// mapping filters on the formulascheme field value.
		presetFormulaScheme();
		refreshMappingTree();
		refreshSpreadData();
		cacheSpreadModel(sm);
	}

	/**
	 * Loads the mapping saved for the focused template and selected formula scheme. With a record,
	 * the stored spread JSON goes to the client and the stored model string becomes sm; without
	 * one, the client gets an empty sheet and sm a new empty manager. In both cases rebuildData
	 * then writes the header and the rows into sm.
	 */
	private void refreshSpreadData() {
		DynamicObject formulaMapping = getNodeFormulaMappingDyn();
		if (formulaMapping != null) {
			String json = formulaMapping.getString("spreadjson");
			String data = formulaMapping.getString("data");
			// The stored JSON is gzip data in Base64; it is unpacked here only so that its row
			// count can be checked.
			JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(new String(GZIPUtils.uncompress(Base64.getDecoder().decode(DataAndJsonTranslator.dealBase64Str(json)))));
			JSONObject sheetInfo = DataAndJsonTranslator.getSheetInfo(jsonObject);
			JSONObject dataTable = DataAndJsonTranslator.getDataTable(jsonObject, sm.getBook().getSheet(0).getSheetName());
			// If the saved rowCount is smaller than the data table, it is raised and the JSON is
			// re-packed with a base64 prefix so the client shows every stored row; e.g. rowCount
			// 200 with a 250-row table becomes 250. Otherwise the original string is sent
			// unchanged.
			if (sheetInfo.containsKey("rowCount") && sheetInfo.getInteger("rowCount") < dataTable.size()) {
				sheetInfo.put("rowCount", dataTable.size());
				byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(jsonObject.toJSONString()));
				String bbs = new String(bb);
				json = "base64" + bbs;
			}
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), json);
			sm = JsonSerializerUtil.toSpreadManagerIgnoreSerialIDError(data);
			rebuildData(formulaMapping);

		} else {
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), SearchHelper.getEmptyJson(2000, 10));
			sm = new SpreadManager(ResManager.loadKDString("集成方案公式映射", "ISSchemeFormulaMappingPlugin_8", "fi-bcm-formplugin", new Object[0]), null);
			rebuildData(formulaMapping);
		}
	}

	/**
	 * Loads at most one bcm_isformulamappingent record by the selected formula scheme id and the
	 * focused tree node id; when the tree has no templates the focus is the root "0", so the
	 * template filter becomes 0.
	 */
	private DynamicObject getNodeFormulaMappingDyn() {
		TreeView tree = (TreeView) this.getControl(TEMPLATE_TREE);
		Object id = tree.getTreeState().getFocusNode().get("id");
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(SCHEME, "=", ((DynamicObject) getModel().getValue(FORMULASCHEME)).getLong("id"));
		qfBuilder.add("template", "=", LongUtil.toLong(id));
		return BusinessDataServiceHelper.loadSingle("bcm_isformulamappingent", "id,spreadjson,data,entryentity,entryentity.check,entryentity.jiuqi,entryentity.jqchktype", qfBuilder.toArray());
	}

	/**
	 * Writes entries into sm from row 1 down in stored order, with row 0 as the header: the check
	 * id goes into column 1's user object, the number into column 4, and the stored type code is
	 * turned back into its enum name for column 5. Only the server model is written here; the
	 * client's view comes from the spread JSON sent just before.
	 */
	private void rebuildData(DynamicObject formulaMapping) {
		buildHead();
		if (formulaMapping != null) {
			DynamicObjectCollection entryentity = formulaMapping.getDynamicObjectCollection("entryentity");
			int row = 1;
			for (DynamicObject dynamicObject : entryentity) {
				Cell chkCell = getSheet().getCell(row, 1);
				Cell jiuQiCell = getSheet().getCell(row, 4);
				Cell jqChkType = getSheet().getCell(row, 5);
				chkCell.setUserObject("id",dynamicObject.get("check.id"));
				jiuQiCell.setValue(dynamicObject.get("jiuqi"));
				jqChkType.setValue(JqChkTypeEnum.getNameByCode(dynamicObject.getInt("jqchktype")));
				row++;
			}
		}
	}

	/**
	 * Sends header texts, header style, F7 cell types for columns 1 and 5, column widths, freezing
	 * and locking to the client on one invoker, flushed by startToInvoke at the end.
	 */
	private void buildHead() {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
		invoker.setBatch(true);
		invoker.updataValue(0, 0, ResManager.loadKDString("序号", "ISSchemeFormulaMappingPlugin_2", "fi-bcm-formplugin", new Object[0]));
		invoker.updataValue(0, 1, ResManager.loadKDString("星瀚勾稽编码", "ISSchemeFormulaMappingPlugin_3", "fi-bcm-formplugin", new Object[0]));
		invoker.updataValue(0, 2, ResManager.loadKDString("星瀚勾稽名称", "ISSchemeFormulaMappingPlugin_4", "fi-bcm-formplugin", new Object[0]));
		invoker.updataValue(0, 3, ResManager.loadKDString("勾稽公式内容", "ISSchemeFormulaMappingPlugin_5", "fi-bcm-formplugin", new Object[0]));
		invoker.updataValue(0, 4, ResManager.loadKDString("久其公式编号", "ISSchemeFormulaMappingPlugin_6", "fi-bcm-formplugin", new Object[0]));
		invoker.updataValue(0, 5, ResManager.loadKDString("久其公式类型", "ISSchemeFormulaMappingPlugin_7", "fi-bcm-formplugin", new Object[0]));
		invoker.setStyle(0, 0, 1, 6, getStyleMap());
		invoker.setF7TypeCell(1, 1, 2000, 1, 0, 0);
		// Tags rows 1 to 1999 of column 1 in sm with the entity bcm_chkformulasetting; getHeader
		// looks for this tag to choose which list to open, and isAllNone treats a row holding only
		// this tag as blank.
		IntStream.range(1, 2000).forEach(row -> getSheet().getCell(row, 1).setUserObject("entitysign","bcm_chkformulasetting"));
		invoker.setF7TypeCell(1, 5, 2000, 1, 0, 1);
		invoker.setColumnsWidth(0, 50);
		invoker.setColumnsWidth(1, 100);
		invoker.setColumnsWidth(2, 200);
		invoker.setColumnsWidth(3, 200);
		invoker.setColumnsWidth(4, 100);
		invoker.setColumnsWidth(5, 100);
		invoker.setFrozenSheet(1, 1, 0, 0, "#A2CD5A", 0);
		invoker.lockCell(0, 0, 1, 4);
		invoker.startToInvoke();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		TreeView tree = (TreeView) this.getControl(TEMPLATE_TREE);
		BasedataEdit basedataEdit = (BasedataEdit)this.getControl(FORMULASCHEME);
		if(basedataEdit != null){
			basedataEdit.addBeforeF7SelectListener(this);
		}
		// The form's own treeNodeClick override has an empty body; tree clicks reach
		// treeNodeClickDo through this anonymous listener.
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				treeNodeClickDo(evt);
			}

		});
		initSpreadListener();
	}

	/**
	 * Style map that buildHead applies to the header cells.
	 */
	protected Map<String, Object> getStyleMap() {
		Map<String, Object> styleMap = new HashMap<>();
		// 设置背景色
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2");
		// 设置边框
		Map<String, Object> styleMap0 = new HashMap<>();
		// 线条为实线
		styleMap0.put("bls", new String[] {"thin"});
		// 颜色
		styleMap0.put("blc", new String[] {"#000000"});
		// 边框设置
		styleMap.put("bl", styleMap0);
		// 单元格居中 1
		styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
		styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
		return styleMap;
	}

	private void initSpreadListener() {

	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case btn_formulascheme:
				openFormulaScheme();
				break;
			// Saving takes two steps: doSave only asks the client for its spread JSON, and the
			// record is written later in actionSave.
			case "btn_save":
				doSave();
				break;
			default:
				break;
		}
	}

	private void doSave() {
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");// 指定回调方法名
		params.put("invokemethod", "actionSave");// 回调的方法名
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), params);
	}

	/**
	 * Builds a fresh record rather than editing the old one: scheme, the client's spread JSON,
	 * serialized sm, the focused template id, and one entry per non-blank row from row 1 up to the
	 * sheet's row count.
	 */
	public void actionSave(String spreadJson) {
		DynamicObject oldDyn = getNodeFormulaMappingDyn();
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_isformulamappingent");
		dyn.set(SCHEME, getModel().getValue(FORMULASCHEME));
		dyn.set("spreadjson", spreadJson);
		dyn.set("data", getSpreadModelSerial(getSpreadModel()));
		TreeView tree = (TreeView) this.getControl(TEMPLATE_TREE);
		Object id = tree.getTreeState().getFocusNode().get("id");
		dyn.set("template", LongUtil.toLong(id));
		DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
		for (int row = 1; row < getSheet().getMaxRowCount(); row++) {
			boolean isAllNone = isAllNone(row);
			if (isAllNone) {
				continue;
			}
			packDynamicObject(row ,entryentity);
		}
		// Checked before anything is deleted, so a save with no filled rows leaves the stored
		// mapping untouched.
		if (entryentity.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("至少需要录入一条公式映射。", "ISSchemeFormulaMappingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (oldDyn != null) {
			// The existing record for this scheme and template is deleted, and the new one is
			// saved in its place.
			DeleteServiceHelper.delete("bcm_isformulamappingent", new QFBuilder("id", "=", oldDyn.getLong("id")).toArray());
		}
		SaveServiceHelper.save(new DynamicObject[]{dyn});
		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Reads a row in the same layout rebuildData writes: check id from column 1's user object,
	 * trimmed text of column 4, and the column 5 name mapped back to its type code.
	 */
	private void packDynamicObject(int row, DynamicObjectCollection cols) {
		DynamicObject dyn = cols.addNew();
		Cell chkCell = getSheet().getCell(row, 1);
		dyn.set("check", chkCell.getUserObject("id"));
		dyn.set("jiuqi", getSheet().getCell(row, 4).getValue().toString().trim());
		dyn.set("jqchktype", JqChkTypeEnum.getCodeByName(getSheet().getCell(row, 5).getValue().toString().trim()));
	}

	/**
	 * Opens the formula scheme editor modally, passing on the integration scheme and the model id
	 * taken from this form's own parameters.
	 */
	private void openFormulaScheme() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setFormId("bcm_isformulaschemeedit");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam(SCHEME,getFormCustomParam(SCHEME));
		formShowParameter.setCustomParam("KEY_MODEL_ID",getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		getView().showForm(formShowParameter);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
		super.beforeF7Select(beforeF7SelectEvent);
		String number = beforeF7SelectEvent.getProperty().getName();
		if (FORMULASCHEME.equals(number)) {
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter lsp = listShowParameter.getListFilterParameter();
			QFilter qFilter = new QFilter(SCHEME, "=", getFormCustomParam(SCHEME));
			lsp.getQFilters().add(qFilter);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {

	}

	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
		super.spreadF7LookUpData(args);
		int c = args.getC();
		if(c == 1){
			QFilter filter = QFilter.of("model = ?", getModelId());
			SpreadUtils.spreadF7lookUpData(getClientViewProxy(), getSpreadKey(), "bcm_chkformulasetting", args, filter);
		} else if (c == 5) {
			Map<String, Object> data = new HashMap<>(3);
			List<Object> arrs = new ArrayList<>(10);
			// Each option is sent as a three-element list holding the enum name three times, and
			// the reply names the same row and column as the request.
			for(JqChkTypeEnum value : JqChkTypeEnum.values()){
				List<Object> arr = new ArrayList<>();
				arr.add(String.valueOf(value.getName()));
				arr.add(String.valueOf(value.getName()));
				arr.add(String.valueOf(value.getName()));
				arrs.add(arr);
			}
			data.put("data", arrs);
			data.put("r", args.getR());
			data.put("c", args.getC());
			getClientViewProxy().invokeControlMethod(this.getSpreadKey(), "setLookupData", new Object[] { data });
		}
	}

	@Override
	public void spreadF7Click(int row, int col) {
		Cell header = getHeader(col);
		if (header != null) {
			String entity = header.getUserObject("entitysign").toString();
			ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_listf7", true);
			lsp.setBillFormId(entity);
			QFilter filter = QFilter.of("model = ?", getModelId());
			lsp.getListFilterParameter().setFilter(filter);
			CloseCallBack closeCallBack = new CloseCallBack(this, "cellf7callback");
			lsp.setCloseCallBack(closeCallBack);
			getView().showForm(lsp);
		}
	}

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		fillF7callBack(arg);
	}
	/**
	 * Only column 5 is filled here: the chosen name is written to both the model cell and the
	 * client. sm is re-cached afterwards for every column.
	 */
	private void fillF7callBack(F7ItemFillBackArgs arg) {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
		int c = arg.getC();
		int r = arg.getR();
		if(c == 5){
			Cell cell = getSpreadModel().getBook().getSheet(0).getCell(r, c);
			cell.setValue(arg.getName());
			invoker.updataValue(r, c, arg.getName());
		}
		invoker.startToInvoke();
		cacheSpreadModel(getSpreadModel());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if ("cellf7callback".equals(key)) {
			// The target column comes from the tagged cell found for the selection's start column,
			// and filling starts at the selection's start row.
			Cell head = this.getHeader(this.getSpreadSelector().getStartCol());
			int r = this.getSpreadSelector().getStartRow();
			int c = head.getCol();
			ListSelectedRowCollection coll = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (coll == null) {
				return; // 关闭后返回的对象为null
			}
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), this.getSpreadKey());
			invoker.setBatch(true);
			// Rows left from r to the sheet's end, floored at 0; if more rows were picked, the
			// shortfall is appended at the end. E.g. 2000 rows, r 1998 and 5 picks: leafrow is 2,
			// so 3 rows are inserted at index 2000.
			int leafrow = getSheet().getMaxRowCount() - r;
			leafrow = Math.max(leafrow, 0);
			if (coll.size() > leafrow) {
				this.insertRowFromIndex(getSheet().getMaxRowCount(), coll.size() - leafrow);
			}
			int index = 0;
			// Each picked row fills one sheet row downward: column c gets the number, with the
			// record id in its cleared user object and a changed flag, and column c+1 gets the
			// name, in both sm and the client.
			for (ListSelectedRow row : coll) {
				Cell cell = getSheet().getCell(r + index, c);
				cell.clearMembersOfUserObject();
				cell.setValue(row.getNumber());
				cell.setUserObject("id", row.getPrimaryKeyValue());
				cell.setChangeVal(true);
				invoker.updataValue(r + index, c, row.getNumber());
				getSheet().getCell(r + index, c + 1).setValue(row.getName());
				invoker.updataValue(r + index, c + 1, row.getName());
				index++;
			}
			invoker.startToInvoke();
			this.cacheSpreadModel(this.sm);
		}
	}

	/**
	 * Returns the first cell from row 1 down in column col that carries an entitysign tag, or
	 * null; row 0 is skipped because it holds the header text.
	 */
	protected Cell getHeader(int col) {
		int maxrow = getSheet().getMaxRowCount();
		for (int i = 1; i < maxrow; i++) {
			Cell cell = getSheet().getCell(i, col);
			if (cell.getUserObject("entitysign") != null) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * Inserts num rows at index row by passing num copies of that index to adjustSheet for sm,
	 * then applying the same change through updateRowAndCol; e.g. row 2000 and num 3 give [2000,
	 * 2000, 2000].
	 */
	public void insertRowFromIndex(int row, int num) {
		List<Integer> insertdata = new ArrayList<>(num);
		for (int i = 0; i < num; i++) {
			insertdata.add(row);
		}
		AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		excuteinfo.setCon(true);
		SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
		updateRowAndCol(excuteinfo);
	}

	/**
	 * With a non-zero scheme id, selects the formula scheme linked to that scheme, first creating
	 * and saving a preset one numbered default when none exists. A zero id leaves the field as it
	 * is.
	 */
	private void presetFormulaScheme() {
		Long schemeId = LongUtil.toLong(getFormCustomParam(SCHEME));
		if (schemeId != 0) {
			QFilter qFilter = new QFilter(SCHEME, "=", schemeId);
			DynamicObject dyn = QueryServiceHelper.queryOne("bcm_isformulascheme", "id",qFilter.toArray());
			if (dyn == null) {
				dyn = BusinessDataServiceHelper.newDynamicObject("bcm_isformulascheme");
				dyn.set(SCHEME, schemeId);
				dyn.set("number", "default");
				dyn.set("name", ResManager.loadKDString("默认公式方案","ISSchemeFormulaMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
				dyn.set("ispreset", "1");
				SaveServiceHelper.save(new DynamicObject[]{dyn});
			}
			getModel().setValue(FORMULASCHEME, dyn.getLong("id"));
		}
	}

	@Override
	public String getSpreadKey() {
		return "spreadap";
	}

	/**
	 * Always the first sheet of the model from getSpreadModel, so it also restores sm when the
	 * field is null.
	 */
	public Sheet getSheet() {
		return getSpreadModel().getBook().getSheet(0);
	}


	private boolean checkIsPreInsert(AskExcuteInfo excuteinfo) {
		Integer[] preRow = {0, 1};
		if (excuteinfo.getOperationdata().contains(preRow[0])
				|| excuteinfo.getOperationdata().contains(preRow[1])) {
			getView().showTipNotification(ResManager.loadKDString("包含预置的行列不能删除。",
					"ISDimMemberAndComSettingPlugin_26", "fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}


	/**
	 * Does nothing when the clicked node is the one already loaded. Otherwise, if sheet 0 carries
	 * a change marker, it asks Yes/No/Cancel with the callback id change and keeps the clicked id
	 * in the page cache under nodeId instead of switching; without the marker the node loads at
	 * once.
	 */
	public void treeNodeClickDo(TreeNodeEvent evt) {
		String lastNode = getPageCache().get(CACHE_LASTNODE);
		String nodeId = (String) evt.getNodeId();
		if (!nodeId.equals(lastNode)) {
			if (getSpreadModel().getBook().getSheet(0).getUserObject("change") != null) {
				getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？",
								"ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("change", this));
				getPageCache().put("nodeId", nodeId);
				} else {
				changeNode(nodeId);
			}
		}
	}

	/**
	 * 切换节点
	 */
	private void changeNode(String nodeId) {
		getView().showLoading(new LocaleString(ResManager.loadKDString("请等待",
				"ISDimMemberAndComSettingPlugin_2", "fi-bcm-formplugin", new Object[0])));
		// refreshSpreadData reads the focused node from the tree, not nodeId; nodeId is only
		// recorded afterwards as the loaded node.
		refreshSpreadData();
		cacheSpreadModel(sm);
		getPageCache().put(CACHE_LASTNODE, nodeId);
		getView().hideLoading();
	}

	@Override
	public SpreadManager getSpreadModel() {
		// Restores in this order: the field, then the page cache copy, then a new empty manager,
		// which is cached at once so later requests find it.
		if (sm == null) {
			String serial = getPageCache().get("KEY_SPREAD_MODEL");
			if (StringUtils.isNotEmpty(serial)) {
				sm = JsonSerializerUtil.toSpreadManager(serial);
			} else {
				sm = new SpreadManager(ResManager.loadKDString("集成成员及组合映射","ISDimMemberAndComSettingPlugin_7", "fi-bcm-formplugin", new Object[0]), null);
				getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSerial(sm));
			}
		}
		return sm;
	}

	public String getSpreadModelSerial(SpreadManager spread) {
		return JsonSerializerUtil.toJson(spread);
	}

	/**
	 * Rebuilds the tree as a root with id 0 and one expanded child per template, labelled number,
	 * a space, then name. The first template, or the root when there is none, is focused and then
	 * loaded directly through treeNodeClickDo.
	 */
	private void refreshMappingTree() {
		TreeView tree = (TreeView) this.getControl(TEMPLATE_TREE);
		tree.deleteAllNodes();
		TreeNode rootView = new TreeNode();
		rootView.setId("0");
		rootView.setText(ResManager.loadKDString("公式映射", "ISSchemeFormulaMappingPlugin_0", "fi-bcm-formplugin", new Object[0]));
		rootView.setParentid("");
		List<Map<String, String>> treeList = new ArrayList<>(10);
		List<Map<String, String>> templates = getSchemeTableMapping();
		for (Map<String, String> node : templates) {
			Map<String, String> nodeMap = new HashMap<>(4);
			nodeMap.put("id", node.get("id"));
			nodeMap.put("number",node.get("number"));
			nodeMap.put("name", node.get("number") +" "+ node.get("name"));
			nodeMap.put("parentid", "0");
			treeList.add(nodeMap);
		}
		BCMTreeUtils.setEntryNode(rootView, treeList, rootView.getId());
		BCMTreeUtils.spreadAllNode(rootView);
		tree.addNode(rootView);
		TreeNode focusNode = !treeList.isEmpty() ? new TreeNode("0",
				treeList.get(0).get("id"), "") : rootView;
		tree.focusNode(focusNode);
		treeNodeClickDo(new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId()));
		getView().updateView(TEMPLATE_TREE);
	}

	/**
	 * Template ids, numbers and names from this scheme's sheet mappings whose effectstatus is 1;
	 * the id is the template id, which becomes the tree node id.
	 */
	private List<Map<String, String>> getSchemeTableMapping() {
		QFBuilder qfSheet = new QFBuilder(SCHEME, "=", getFormCustomParam(SCHEME));
		qfSheet.add("effectstatus", "=", "1");
		DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issheetmapping", "id,template,template.number,template.name", qfSheet.toArray());
		List<Map<String,String>> maps = new ArrayList<>(10);
		for (DynamicObject dyn : dyns) {
			maps.add(MapInitHelper.ofMap("id", dyn.getString("template"),"number",dyn.getString("template.number"), "name", dyn.getString("template.name")));
		}
		return maps;
	}

	@Override
	public void cacheSpreadModel(SpreadManager spread) {
		sm = spread;
		getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSerial(spread));
	}

	/**
	 * A row counts as blank, and is skipped on save, when column 1 has no text, has a user object,
	 * and that object has no id; e.g. a row tagged only by buildHead is blank, while one filled by
	 * the list picker is not.
	 */
	protected boolean isAllNone(int row) {
		Cell cell = getSheet().getCell(row, 1);
		String v = cell.getValue() == null ? "" : cell.getValue().toString();
		return StringUtils.isEmpty(v) && cell.getUserObject() != null
				&& cell.getUserObject().get("id") == null;
	}


}
