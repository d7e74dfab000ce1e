package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin
    implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, MainPage {
    private RptAdjustTemplateModel rptAdjustTemplateModel;

    @Override
    public void dealMsg(CommandParam com) {
        if ("returnEntry".equals(com.getOperation())) {
            addEntryToReport((Map<String, Map<String, Object>>) com.getParam().get(0));
        }
    }

    /**
     * Fills one new row per entry, starting just below the selected row. An empty map only shows a
     * tip and changes nothing.
     */
    protected void addEntryToReport(Map<String, Map<String, Object>> entryList) {
        // 得到当前 sheet
        Sheet sheet = getEffectiveSheet();
        if (entryList.size() > 0) {
            // Nothing is inserted or written when this check fails.
            if (!checkIfSpreadCanBeInput(1)) {
                return;
            }
            Map<String, Integer> indexmap = this.createOrGetIndexMap();
            // 插入空行
            int beginRow = getSelectorStartRow() + 1;
            insertSpaceRow(sheet, beginRow, entryList.size());
            // Entries are written in the map's iteration order. Keys with no column in the index
            // map are skipped, so such a row can stay partly blank.
            for (Object obj : entryList.values()) {
                Map<String, Object> map = (Map<String, Object>) obj;

                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    if (!indexmap.containsKey(key)) {
                        continue;
                    }
                    handleUpdateSingleValueAfterEvent(beginRow, indexmap.get(key), map.get(key));
                }
                beginRow++;
            }
        }
        else {
            getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustTemplateEditPlugin_16",
                "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Inserts at the same index repeatedly, so each new row pushes the earlier ones down. For
     * rowNumber 5 and insertCount 3 the client gets [5, 5, 5], rows 5 to 7 end up blank, and rows
     * 5, 6 and 7 get F7 cells.
     */
    int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        indexMap = createOrGetIndexMap();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        // 开关
        map.put("status", true);
        // 指定位置
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);
        // Moves the selection to the last inserted row, row 7 in the example above.
        setSelectCell(rowNumber + insertCount - 1, getSelectorStartCol(), 1, 1);

        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "adjustreport", map);
        // 设置f7 控件
        List<Integer> nums = new ArrayList<>(insertCount);
        for (int i = rowNumber; i < (rowNumber + insertCount); i++) {
            nums.add(i);
        }
        setF7Cell(nums);
        // 插入行设置为普通单元格样式：背景色 #FFFFFF，边框 #C0C0C0
        SearchHelper.setCellBackColor(this.getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount,
            sheet.getMaxColumnCount(), "#FFFFFF", false);
        SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount,
            sheet.getMaxColumnCount(), "#C0C0C0");
        // 非 RAdj 流程时锁定币种列
        Integer currIndex = indexMap.get("Currency");
        // Outside the RAdj process the currency column is locked for rows 0 through 4000, a span
        // that starts at the header and can go past the sheet's current rows.
        if (currIndex != null && !"RAdj".equals(getRptAdjustTemplateModel().getProcess())) {
            Map<String, Object> cel = new HashMap<>(16);
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
            cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "adjustreport",
                Collections.singletonList(cel));
        }
        return insertCount;
    }

    /**
     * Selects rc rows and cc columns starting at (row, col).
     */
    private void setSelectCell(int row, int col, int rc, int cc) {
        // 设置选中单元格
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "adjustreport", params);
    }

    /**
     * When the cached value is already a List, that same object is returned rather than a copy, so
     * callers should not modify it. A Set is copied into a new list. A missing account or
     * dimension gives an empty list.
     */
    protected List<Long> getAccountDimValMapWithCache(Long accId, String dimnumber) {
        List<Long> result = new ArrayList<>(10);
        Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, this.getModelId());
        if (accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
            if (accountDimValMap.get(dimnumber) instanceof List) {
                result = (List<Long>) accountDimValMap.get(dimnumber);
            }
            else {
                result = new ArrayList<Long>(accountDimValMap.get(dimnumber));
            }
        }
        return result;
    }

    /**
     * Row 0 is the header and the Account column does not filter itself; both cases give an empty
     * list. Any other row needs an Account column in the index map, because its index is unboxed
     * to int.
     */
    protected List<Long> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
        if (row > 0 && !"Account".equalsIgnoreCase(dimnumber)) {
            Map<String, Integer> indexMap = this.createOrGetIndexMap();
            int accountIndex = indexMap.get("Account");
            Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
            if (accountCell.getUserObject().getMemberFromUserObject() != null
                && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
                Object membid = accountCell.getUserObject("membid");
                // An account member with no membid also gives an empty list.
                if (membid == null) {
                    return new ArrayList<>(2);
                }
                Long accId = Long.valueOf(membid.toString());
                return getAccountDimValMapWithCache(accId, dimnumber);
            }
        }
        return new ArrayList<>(2);
    }

    @Override
    public void doClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        super.doClosedCallBack(closedCallBackEvent);
        // A dialog closed without return data changes nothing.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // The target row comes from the action id, which has the form "floatscope|row", and not
        // from the current selection. The header check still uses the selection.
        if (closedCallBackEvent.getActionId().startsWith("floatscope")) {
            if (getSpreadSelector().getStartRow() == 0) {
                getErrorCatcher().collectMsg(-1, ResManager.loadKDString("更新数据范围不能包含首行。", "RptAdjustTemplateEditPlugin_60", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String[] floatScopeSpilts = closedCallBackEvent.getActionId().split("\\|");
            if (floatScopeSpilts.length == 2) {
                int row = Integer.parseInt(floatScopeSpilts[1]);
                Integer floatScopeColIndex = (Integer) this.getAdjustSheetHandler().getIndexMap().get("floatscope");
                ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                this.handleUpdateSingleValueAfterEvent(row, floatScopeColIndex, returnDatas);
            }
        } else if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // Drops the cached spread and the model's data and JSON so that initPage rebuilds the
            // sheet from the new layout.
            getPageCache().remove(KEY_SPREAD_MODEL);
            getRptAdjustTemplateModel().setData(null);
            getRptAdjustTemplateModel().setSpreadJson(null);
            spread = null;
            initPage();
        } else if ("cellF7".equals(actionId)) {
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            // The header row holds the dimensions, so it is never written. The same check guards
            // the F7 and formula branches below.
            if (getSpreadSelector().getStartRow() == 0) {
                getErrorCatcher().collectMsg(-1, ResManager.loadKDString("更新数据范围不能包含首行。", "RptAdjustTemplateEditPlugin_60", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            Cell header = getHeader(cell.getCol());
            if (header == null) {
                return;
            }
            handleUpdateSingleValueAfterEvent(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol(), result.getLong("id"));
        } else if (actionId.startsWith("MulTiF7")) {
            if (getSpreadSelector().getStartRow() == 0) {
                getErrorCatcher().collectMsg(-1, ResManager.loadKDString("更新数据范围不能包含首行。", "RptAdjustTemplateEditPlugin_60", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The action id has at least three parts separated by "|", and the third is the
            // dimension number. The page cache entry under that number is removed before the new
            // scope is applied.
            String[] actions = actionId.split("\\|");
            String dimNum = actions[2];
            getPageCache().remove(dimNum);
            DimensionScope dimensionScope = null;
            Dimension dim = this.getCtx().getSctx().getDimensionByNumber(dimNum);
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            // An empty selection passes a null scope to the cell update.
            if (!dynamicObjects.isEmpty()) {
                dimensionScope = new DimensionScope(Long.toString(getModelId()), dim, dynamicObjects);
            }

            this.handleUpdateSingleValueAfterEvent(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol(), dimensionScope);
        } else if ("selectFormula".equals(actionId) || "setFormula".equals(actionId)) {
            if (getSpreadSelector().getStartRow() == 0) {
                getErrorCatcher().collectMsg(-1, ResManager.loadKDString("更新数据范围不能包含首行。", "RptAdjustTemplateEditPlugin_60", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            int row = getSpreadSelector().getStartRow();
            int col = getSpreadSelector().getStartCol();
            String formula = closedCallBackEvent.getReturnData().toString();
            // Columns that appear in the index map are dimension columns. Their formula is set on
            // the cell model and processed directly, while any other column goes through the sheet
            // handler.
            if (this.createOrGetIndexMap().containsValue(col)) {
                Cell formulaCell = getEffectiveSheet().getCell(row, col);
                formulaCell.setFormula(formula);
                dealFormulaCell(formulaCell, true);
            } else {
                this.getAdjustSheetHandler().setFormula(row, col, formula);
            }
        } else if ("dim_setting".equals(actionId)) {
            dealDimSetting(closedCallBackEvent);
            // Passing null makes the display flags reload from bcm_spreadstyle before the full
            // permission and style refresh runs.
            refreshSheetStyle(null);
            refreshSheetStyle();
        } else if ("scenarioset".equals(actionId)) {
            String serialStr = closedCallBackEvent.getReturnData().toString();
            Map<String, Object> tmplScene = (Map<String, Object>) deSerializedBytes(serialStr);
            this.getModel().setValue("scenarioset", tmplScene.get("name"));
            getRptAdjustTemplateModel().setTmplScene(tmplScene);
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        } else if ("ExpiredDate".equals(actionId)) {
            String data = (String) deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
            JSONObject obj = JSON.parseObject(data);
            this.getModel().setValue("effectivetext", obj.get("text"));
            // The model and cache change only when an effective value is present. An empty parsed
            // map is stored as null.
            if (StringUtils.isNotEmpty(obj.getString("effective"))) {
                Map<String, Set<Long>> effective = JSON.parseObject(obj.getString("effective"), new TypeReference<Map<String, Set<Long>>>() {

                });
                if (effective == null || effective.size() == 0) {
                    getRptAdjustTemplateModel().setEffectiveData(null);

                } else {
                    getRptAdjustTemplateModel().setEffectiveData(effective);
                }
                cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                ItemClickEvent itemClickEvent = new ItemClickEvent(getView().getControl("toolbarap"), "btn_save", null);
                itemClick(itemClickEvent);
                preSaveClose();
            }
            else {
                getView().close();
            }
        }
        // 销毁对象
        destory();
    }

    private void preSaveClose() {
        // The first call only sets the flag in the thread cache. The view closes only when the
        // flag already exists in the same thread.
        if (ThreadCache.exists("templateEditSaveClose")) {
            getView().close();
        } else {
            ThreadCache.put("templateEditSaveClose", 1);
        }
    }

    /**
     * reData uses keys of the form dimension number plus "isshowname" or "isshownumber", for
     * example "Accountisshowname". A dimension with no entry shows both name and number.
     */
    private void refreshSheetStyle(Map<String, Object> reData) {
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        Map<String, Object> spreadStyleMap = new HashMap<>(10);
        QFilter modelQFilter = new QFilter("model", "=", Long.valueOf(rptAdjustTemplateModel.getModelId()));
        if (reData != null) {
            spreadStyleMap = reData;
        } else {
            String selectFields = "id, dimension, dimension.number, dimension.membermodel, dimension.fieldmapped, dimension.name, isshowname, isshownumber, model, pagenumber";
            DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", selectFields, new QFilter[]{modelQFilter}, null);
            for (DynamicObject spreadStyle : spreadStyles) {
                spreadStyleMap.put(spreadStyle.getString("dimension.number") + "isshowname", spreadStyle.getBoolean("isshowname"));
                spreadStyleMap.put(spreadStyle.getString("dimension.number") + "isshownumber", spreadStyle.getBoolean("isshownumber"));
            }
        }
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        // Starts at row 1 so that the header row keeps its own text.
        for (int row = 1; row < sheet.getMaxRowCount(); row++) {
            for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
                Cell cell1 = sheet.getCell(row, col);
                if (cell1.getValue() != null) {
                    UserObject userObject = cell1.getUserObject();
                    List<IDimMember> memberFromUserObject = userObject.getMemberFromUserObject();
                    Object showValue = cell1.getValue();
                    if (memberFromUserObject != null && memberFromUserObject.size() > 0) {
                        // Only the first member of a cell decides what it shows.
                        IDimMember iDimMember = memberFromUserObject.get(0);
                        IDimension dimension = iDimMember.getDimension();
                        String number = dimension.getNumber();
                        String showString = iDimMember.getName() + '|' + iDimMember.getNumber();
                        Object showname = spreadStyleMap.get(number + "isshowname");
                        boolean isshowname = true;
                        if (showname != null) {
                            isshowname = (boolean) spreadStyleMap.get(number + "isshowname");
                        }
                        Object shownumber = spreadStyleMap.get(number + "isshownumber");
                        boolean isshownumber = true;
                        if (shownumber != null) {
                            isshownumber = (boolean) spreadStyleMap.get(number + "isshownumber");
                        }
                        // If only the name is shown the cell gets the name, and if only the number
                        // is shown it gets the number. With both flags false neither branch
                        // matches, so the cell keeps "name|number".
                        if (!isshowname || !isshownumber) {
                            if (isshowname) {
                                showString = iDimMember.getName();
                            }
                            else if (isshownumber) {
                                showString = iDimMember.getNumber();
                            }
                        }
                        cellValues.add((Map<String, Object>) AdjustModelUtil.packedUpdateCellMap(row, col, showString));
                    } else {
                        // 没有取到成员就不用拼接成员显示，直接显示编辑值
                        cellValues.add((Map<String, Object>) AdjustModelUtil.packedUpdateCellMap(row, col, showValue));
                    }
                }
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), cellValues);
    }

    public void refreshSheetStyle() {
        // 控制下钻不可用
        hideContextMenuItems();
        // Clears the index map so that later lookups rebuild it from the current header.
        indexMap = null;
        // 刷新界面编辑数据权限样式
        refreshAdjustDataPermStyle();
        //联合权限控制
        setOperationPerm(PermEnum.READWRITE.getValue() == getDataPerm() && getAdjustPermClassStyle());
        AdjustShowStyleController.refreshPaperTemplateEditStyle(this.getView(), this.getOperationPerm(), getRptAdjustTemplateModel());
        // 设置可编辑单元格样式（颜色）
        if (getOperationPerm() && "0".equals(getRptAdjustTemplateModel().getStatus())) {
            // 1、解除报表锁定
            SpreadClientInvoker.invokeUnLockSheetMethod(this.getClientViewProxy(), "adjustreport", Collections.singletonList(getEffectiveSheet().getSheetName()));
            // 2、设置锁定工具栏取消锁定
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "adjustreport", false);
            // 锁定首行各列
            getAdjustSheetHandler().setCellLock(0, 1, 0, createOrGetIndexMap().size() + 1);

            AdjustStyleBuildServiceHelper.refreshPaperSpreadStyle(getAdjustSheetHandler());

            // 非组织列按成员重新设置单元格显示值
            getEffectiveSheet().iteratorRangeCells(1, getEffectiveSheet().getMaxRowCount(), 0, getAdjustSheetHandler().getCurrentMaxCol(), false, cell -> {
                // Columns whose header cell has no dimension are left as they are. Entity columns
                // are also skipped and keep their current text.
                if (!CollectionUtils.isEmpty(getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())) {
                    String dimNumber = ((IDimension) getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0)).getNumber();
                    if (!"Entity".equals(dimNumber)) {
                        DimMemberNode dimMemberNode = getInputMemberReader().resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
                        if (dimMemberNode != null) {
                            // Only rewrites cells whose membid resolves to a member. Unresolved
                            // cells keep their current text.
                            getAdjustSheetHandler().setCellValueCheckSame(cell.getRow(), cell.getCol(), dimMemberNode.toString());
                        }
                    }
                }
            });
            // 显示报表面板
            setReportPanel(false);
        } else {
            // 1、已上报、或者无操作权限，锁定报表
            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(getEffectiveSheet().getSheetName()));
            // 2、锁定工具栏
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "adjustreport", true);
            // 3、隐藏报表面板
            setReportPanel(true);
        }
        // 锁定首行
        SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), "adjustreport", true, 0, 0, 1, getEffectiveSheet().getMaxColumnCount());
        // 只冻结首行
        getAdjustSheetHandler().setFrozenSheet(1, 0, 0, 0, "red", 0);
        destory();
    }
}
