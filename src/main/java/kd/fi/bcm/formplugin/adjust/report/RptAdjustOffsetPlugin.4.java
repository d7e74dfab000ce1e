package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    /**
     * Reloads the header fields from the stored document. It leaves the form unchanged when no
     * record has the model's id.
     */
    public void refreshBaseData() {
        //查询单据数据
        QFilter qf = new QFilter("id", "=", Long.valueOf(getAdjustModel().getId()));
        DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,journaltype,bussnesstype,balancetype,templatecatalog.id,description", qf.toArray());
        if (adjust != null) {
            IDataModel model = this.getModel();
            model.setValue("number", adjust.getString("number"));
            model.setValue("name", adjust.getString("name"));
            model.setValue("journaltype", adjust.getString("journaltype"));
            model.setValue("bussnesstype", adjust.getString("bussnesstype"));
            model.setValue("balancetype", adjust.getString("balancetype"));
            model.setValue("templatecatalog", adjust.getLong("templatecatalog.id"));
            model.setValue("description", adjust.getString("description"));
        }
    }

    /**
     * 弹窗回调方法
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Each callback id maps to one confirmation. doAfterSpreadEventHandle runs after every one
        // of them, whatever the answer.
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "refreshSpreadData":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.refresh();
                }
                break;
            case "save_comfirm_adddiffentry":
                // Yes saves first and clears the modified flag. The difference entry is added for
                // either answer.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.spreadValidate("btn_save");
                    this.invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                    setModifyStatus(false);
                }
                this.adddiffentry();
                break;
            case "addEntry_comfirm":
                // Yes replays the add-entry button click. Any other answer opens the split screen
                // view instead.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    itemClick(new ItemClickEvent(new Object(), "btn_addentry", ""));
                } else {
                    this.showSpiltScreanView();
                }
                break;
            default:
                // The id carries the adjust document id after the "refreshSpreadData_" prefix. The
                // model is rebuilt for that document and the form parameters are reset from it.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && messageBoxClosedEvent.getCallBackId().startsWith("refreshSpreadData_")) {
                    Long adjustId = LongUtil.toLong(messageBoxClosedEvent.getCallBackId().replace("refreshSpreadData_", ""));
                    this.adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustId);
                    this.getView().getFormShowParameter().setCustomParam("isLinkPage", (ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(getAdjustModel().getSourceType()));
                    this.getView().getFormShowParameter().setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(getAdjustModel().getId()));
                    this.getView().getFormShowParameter().setCustomParam("process", getAdjustModel().getProcess());
                    this.getView().getFormShowParameter().setCustomParam("selectOrgId", Long.toString(getAdjustModel().getMergeId()));
                    this.getView().getFormShowParameter().setCustomParam("templatecatalog", getAdjustModel().getTemplatecatalog());
                    this.getView().getFormShowParameter().setCustomParam("bussinessType", getAdjustModel().getBussnesstype());
                    this.getView().getFormShowParameter().setCustomParam("isRADJ", getAdjustModel().isRADJ());
                    this.getView().getFormShowParameter().setCustomParam("scenarioId", getAdjustModel().getScenarioId());
                    this.getView().getFormShowParameter().setCustomParam("yearId", getAdjustModel().getYearId());
                    this.getView().getFormShowParameter().setCustomParam("perioId", getAdjustModel().getPeriodId());
                    // The parameters are cached before refresh, so the refreshed page reads the
                    // new document's values.
                    getView().cacheFormShowParameter();
                    this.refresh();
                }
        }
        this.doAfterSpreadEventHandle();
    }

    /**
     * @Description：打开设置样式页面
     */
    private void showSetStyle() {
        AdjustModel adjustModel = getAdjustModel();
        // The same serialized model is kept in the page cache and also passed to the style page.
        getPageCache().put("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_spread_setstyle");
        //设置弹出方式
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
        param.setCustomParam("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        param.setCaption(ResManager.loadKDString("设置样式", "RptAdjustOffsetPlugin_17", "fi-bcm-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setstyle");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    public void showSortDc(boolean isDc) {
        String message = isDc ? ResManager.loadKDString("先借后贷", "RptAdjustOffsetPlugin_18", "fi-bcm-formplugin") : ResManager.loadKDString("先贷后借", "RptAdjustOffsetPlugin_19", "fi-bcm-formplugin");
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        // A table with one row holds only the header, so there is nothing to sort.
        if (sheetTable.size() == 1) {
            getView().showSuccessNotification(ResManager.loadKDString("无分录数据，请录入分录数据后再排序。", "RptAdjustOffsetPlugin_20", "fi-bcm-formplugin"));
        } else {
            List<Map<String, Object>> cellValues = new ArrayList<>(10);
            List<Integer> sortDc = getSortDc(isDc);
            //分录行对比
            boolean sortFlag = false;
            // If every position already holds its own row, the order is unchanged and nothing is
            // rewritten. Example: data rows 1..3 where only row 3 is debit, with debit first, give
            // [3,1,2]. This differs at the first position, so sorting proceeds.
            for (int idx = 0; idx < sortDc.size(); idx++) {
                int index = idx + 1;
                if (index != sortDc.get(idx)) {
                    sortFlag = true;
                    break;
                }
            }
            if (!sortFlag) {
                String msg = String.format(ResManager.loadKDString("分录数据已经按照%1$s排序了，不需要再排序。", "RptAdjustOffsetPlugin_21", "fi-bcm-formplugin"), message);
                getView().showSuccessNotification(msg);
                return;
            }
            Map<String, Integer> indexMap = createOrGetIndexMap();
            // The rows are copied before clear(), so the old cells stay readable while the sheet
            // is rewritten.
            List<List<Cell>> table = new ArrayList<>(getEffectiveSheet().getTable());
            int maxcount = indexMap.size();
            int maxRow = getEffectiveSheet().getMaxRowCount();
            List<Map<String, Object>> cellColors = new ArrayList<>(10);
            String entrysource = null;  //获取生成分录数据的枚举
            String entryrowtype = null;  //行数据类型枚举  标记黄色 和 橙色
            //设置表格底色为白色
            SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", 1, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount(), "#FFFFFF", false);
            getEffectiveSheet().clear();
            for (int row = 0; row < maxRow; row++) {
                // Row 0 is the header and stays in place. Output row r takes source row sortDc[r -
                // 1].
                List<Cell> rowCells = table.get(row == 0 ? 0 : sortDc.get(row - 1));
                for (int col = 0; col < maxcount; col++) {
                    Cell oldcell = rowCells.get(col) == null ? new Cell() : rowCells.get(col);
                    Cell newcell = getSpreadModel().getBook().getSheet(0).getCell(row, col);
                    // Null values go through the BigDecimal setter along with amounts, so empty
                    // cells are written the same way as numeric ones.
                    if (oldcell.getValue() == null || oldcell.getValue() instanceof BigDecimal) {
                        AdjustModelUtil.setBigDecimalValue(newcell, (BigDecimal) oldcell.getValue());
                    } else {
                        newcell.setValue(oldcell.getValue());
                    }
                    newcell.setFormula(oldcell.getFormula());
                    newcell.setChangeVal(oldcell.isChangeVal());
                    newcell.setMdDataDomain(oldcell.isMdDataDomain());
                    oldcell.getUserObject().forEach((k, v) -> newcell.setUserObject(k, v));
                    // Only data rows are pushed to the client. The header keeps its first
                    // dimension on the rebuilt cell.
                    if (row != 0) {
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null != oldcell ? oldcell.getValue() : null));
                    } else if (oldcell.getDimensions().size() > 0) {
                        newcell.addDimension((IDimension) oldcell.getDimensions().get(0));
                    }
                }
                // 如果不是标题行添加背景色
                if (row != 0) {
                    Cell entryRowTypeCell = rowCells.get(indexMap.get("entryrowtype"));  //加字段用来标识行类型 不影响取值保存
                    entryrowtype = entryRowTypeCell != null && entryRowTypeCell.getValue() != null ? entryRowTypeCell.getValue().toString() : "";
                    // The continue only skips coloring. The row's cells have already been copied.
                    if (entryrowtype != null && entryrowtype.startsWith("=")) {
                        //以=开头的行不设置底色
                        continue;
                    }
                    Cell entrySourceCell = rowCells.get(indexMap.get("entrysource"));  //加字段用来标识行类型 不影响取值保存
                    entrysource = entrySourceCell != null && entrySourceCell.getValue() != null ? entrySourceCell.getValue().toString() : "";
                    //这些来源的分录不填充颜色
                    if ("2".equals(entrysource) || "4".equals(entrysource) || "6".equals(entrysource)) {
                        continue;
                    }
                    // Type 1 rows get yellow and type 2 rows get orange. Other rows are grey only
                    // on a link page.
                    if ("1".equals(entryrowtype)) {
                        cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffff56"));
                    } else if ("2".equals(entryrowtype)) {
                        cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffd4aa"));
                    } else if (isLinkPage()) {
                        cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#cccccc"));
                    }
                }
            }
            // The reordered model is cached before the client is updated, so later requests read
            // the sorted rows.
            cacheSpreadModel(getSpreadModel());
            cacheTrueOrFalseFlag("close_window", false);
            getPageCache().put("sortFlag", "1");
            // Backgrounds are sent before values. Locking and the permission style are applied
            // last, so they end up on top.
            SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", cellColors);
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
            refreshSheetStyle();
            //更新单元格去掉脏标识
            SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
            //重新锁定列
            loadSpreadTableDataAndLockCol();
            //表格再添加一次边框线
            SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, sheet.getMaxRowCount() + 1, sheet.getMaxColumnCount() + 1, "#C0C0C0");
            //锁定整张表格
            SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
            refreshSheetPermStyle();
        }
    }


    /**
     * @Description 以分组号和组织为基准，从第一行开始 分组
     */
    public LinkedHashMap<String, List<Integer>> getGroupingData(int groupIndex, int entityIndex) {
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        LinkedHashMap<String, List<Integer>> groupMap = new LinkedHashMap<>(sheetTable.size());
        int rowCount = 0;
        // 以分组号和组织为基准，从第一行开始 分组
        for (int i = 1; i < sheetTable.size(); i++) {
            List<Integer> list = new ArrayList<>(sheetTable.size());
            Cell groupCell = sheetTable.get(i).get(groupIndex);
            Cell entityCell = sheetTable.get(i).get(entityIndex);
            String groupName = "";
            String entity = "";
            boolean flag = false;
            if (groupCell != null && entityCell != null) {
                groupName = (String) groupCell.getValue();
                entity = (String) entityCell.getValue();
            } else if (groupCell == null && entityCell == null) {
                groupName = null;
                entity = null;
            } else if (groupCell == null && entityCell != null) {
                entity = (String) entityCell.getValue();
                groupName = null;
            } else {
                groupName = null;
                entity = null;
            }
            // A row belongs to a run only if its entity cell matches this row's entity in being
            // empty or filled, so a filled and an empty entity never share a group.
            flag = entity == null ? true : false;
            if (!list.contains(i)) {
                list.add(i);
            }
            // This scans forward from row i and extends the run while rows keep the same group
            // number and entity state. On the first row that breaks the run, i is set to j - 1, so
            // the outer i++ resumes exactly at that row and no row is visited twice as a run
            // start.
            for (int j = i + 1; j < sheetTable.size(); j++) {
                Cell groupCell2 = sheetTable.get(j).get(groupIndex);
                Cell entityCell2 = sheetTable.get(j).get(entityIndex);
                if (groupCell2 != null && entityCell2 != null) {
                    if ((groupName != null && groupName.equals(groupCell2.getValue())) && (flag == (entityCell2.getValue() == null ? true : false))) {
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    } else {
                        if (flag != (entityCell2.getValue() == null ? true : false) || groupName != null || groupCell2.getValue() != null) {
                            i = j - 1;
                            break;
                        }
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    }
                } else if (groupCell2 == null && entityCell2 == null) {
                    if (groupName != null || entity != null) {
                        i = j - 1;
                        break;
                    }
                    if (!list.contains(j)) {
                        list.add(j);
                    }
                } else if (groupCell2 == null && entityCell2 != null) {
                    if (groupName != null || flag != (entityCell2.getValue() == null ? true : false)) {
                        i = j - 1;
                        break;
                    }
                    if (!list.contains(j)) {
                        list.add(j);
                    }
                } else {
                    if (groupName != null || !flag) {
                        i = j - 1;
                        break;
                    }
                    if (!list.contains(j)) {
                        list.add(j);
                    }
                }
                // This records how far the run reached. Once a run ends on the last table row, the
                // outer loop stops below.
                rowCount = j + 1;
            }
            // The key includes the run's start row, so two separate runs with the same group
            // number stay separate entries. Example: group "G1" starting at row 4 with an empty
            // entity gives "G14_true". Rows with no group number get "null" plus the start row.
            groupName = groupName == null ? "null" + i : groupName + i + "_" + flag;
            // The LinkedHashMap keeps groups in the order of their first row, and getSortDc relies
            // on that order.
            if (groupMap.containsKey(groupName)) {
                List<Integer> tempList = groupMap.get(groupName);
                tempList.addAll(list);
                groupMap.put(groupName, tempList);
            } else {
                groupMap.put(groupName, list);
            }
            if (rowCount == sheetTable.size()) {
                break;
            }
        }
        return groupMap;
    }

    /**
     * 根据标题判断借贷项
     *
     * @param flag
     */
    public List<Integer> getSortDc(boolean flag) {
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        int debitIndex = 0, creditIndex = 0, groupIndex = 0, entityIndex = 0;
        List<Cell> cells = sheetTable.get(0);
        // Columns are found through the header cell's "entitysign" user object. Any column not
        // found stays at index 0.
        for (int c = 0; c < cells.size(); c++) {
            if (cells.get(c).getUserObject("entitysign") != null) {
                String entitysign = cells.get(c).getUserObject("entitysign").toString();
                switch (entitysign) {
                    case "debit":
                        debitIndex = c;
                        break;
                    case "credit":
                        creditIndex = c;
                        break;
                    case "groupnum":
                        groupIndex = c;
                        break;
                    case "bcm_entitymembertree":
                        entityIndex = c;
                        break;
                }
            }
        }
        List<Integer> sortList = new ArrayList<>(sheetTable.size());
        LinkedHashMap<String, List<Integer>> groupingData = getGroupingData(groupIndex, entityIndex);
        //组装排序
        for (Map.Entry<String, List<Integer>> entry : groupingData.entrySet()) {
            List<Integer> debitList = new ArrayList<>(sheetTable.size());
            List<Integer> creditList = new ArrayList<>(sheetTable.size());
            List<Integer> valueList = entry.getValue();
            for (Integer value : valueList) {
                Cell dcCell = sheetTable.get(value).get(debitIndex);
                Cell cdCell = sheetTable.get(value).get(creditIndex);
                // A row with both amount cells empty goes to whichever side is placed first.
                if (null == dcCell && null == cdCell) {
                    if (flag) debitList.add(value);
                    else creditList.add(value);
                    continue;
                }
                // Any row without a debit value counts as credit, whatever its credit cell holds.
                if (dcCell == null) {
                    creditList.add(value);
                    continue;
                } else if (null == dcCell.getValue()) {
                    creditList.add(value);
                    continue;
                }
                debitList.add(value);
            }
            if (flag) {
                sortList.addAll(debitList);
                sortList.addAll(creditList);
            } else {
                sortList.addAll(creditList);
                sortList.addAll(debitList);
            }
        }
        return sortList;
    }

    /**
     * 打开维度设置页面
     */
    private void openDimSettingPage() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjust_layout");
        // 设置弹出方式
        param.getOpenStyle().setShowType(ShowType.Modal);
        AdjustModel adjustModel = getAdjustModel();
        // The merge node dimension is pointed at the current merge organization before the model
        // is serialized, so the layout page opens on it.
        for (CommDimensionEntry cd : adjustModel.getCommDimensionEntries()) {
            if ("bcm_mergenode".equals(cd.getNumber())) {
                Member member = new Member();
                member.setId(adjustModel.getMergeId());
                cd.setMember(member);
            }
        }
        param.setCaption(ResManager.loadKDString("页面布局", "RptAdjustOffsetPlugin_22", "fi-bcm-formplugin"));
        param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
        param.setCustomParam("periodId", getAdjustModel().getPeriodId());
        //取编码
        param.setCustomParam("yearNum", year.getString("number"));
        param.setCustomParam("bussinessType", this.getModel().getValue("bussnesstype"));
        param.setCustomParam("merge", adjustModel.getMergeId());
        param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
        param.setCustomParam("ctx", SerializationUtils.serializeToBase64(getCtx()));
        String openType = (String) getFormCustomParam("opentype");
        param.setCustomParam("opentype", openType);
        getView().showForm(param);
    }

    /**
     * 打开共享搜索页面
     */
    private void openShareSearchPage() {
        QFilter filter = new QFilter("id", "=", getAdjustModel().getId());
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("bcm_adjustsharesearch");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", getAdjustModel().getModelId());
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_shareentrysearch"));
        getView().showForm(formShowParameter);
    }

    /**
     * 打开 共享设置 页面
     */
    private void openShareSettingPage() {
        AdjustModel adjustModel = getAdjustModel();
        String status = adjustModel.getStatus();
        // Sharing is offered only for audited documents. Any other status only shows a tip.
        if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
            Object[] primaryKeyValues = {adjustModel.getId()};
            long modelId = getModelId();
            Map<String, Object> formParameter = this.prepareProperty(primaryKeyValues, modelId);
            this.showShareOrgPage(this, modelId, new CloseCallBack(this, "btn_sharesetting"), formParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("单据未审核不允许进行共享操作。", "RptAdjustOffsetPlugin_23", "fi-bcm-formplugin"));
        }
    }

}
