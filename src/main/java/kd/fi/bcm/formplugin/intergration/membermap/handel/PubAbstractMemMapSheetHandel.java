package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.intergration.scheme.PubAttrMappingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.PubMemberMappingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Sheet handler for member mappings. Row 0 holds the group titles, row 1 the column headers, and
 * data starts at row 2. Column 0 of each data row holds the id, seq, ischange and isnew marks.
 */
public abstract class PubAbstractMemMapSheetHandel {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractMemMapSheetHandel.class);

    protected static final int CHANGESIGN_INDEX = 0;
    protected PubMemberMappingPlugin plugin;
    protected PubAttrMappingPlugin attrPlugin;
    protected String spreadKey;
    protected SpreadManager sm;
    protected MemAndComVO vo;
    protected Map<String, Integer> srcSignColIndex;
    protected Map<String, Integer> targetSignColIndex;
    protected Map<String, Integer> otherSignColIndex;
    protected Map<Integer, String> colSignIndex;
    protected int maxrow;
    protected int maxcol;
    protected int fromType;
    protected static final int FROM_MEMMAPPING = 1;
    protected static final int FROM_ATTRMAPPING = 2;

    protected void buildSheet() {
        // 构造基础数据
        SpreadEasyInvoker invoker = getSpreadEasyInvokerByPlugin();
        invoker.setBatch(true);
        // 目标系统
        int col = 0;
        // Each dimension takes two columns, code then name, so the group title spans size * 2
        // columns. Only the first node of each side is laid out here.
        invoker.setSpan(0, col, 1, vo.getTargetPro().size() * 2);
        invoker.updataValue(0, col, ResManager.loadKDString("目标系统", "GroupMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]));
        MemAndComVO.Node targetDim = vo.getTargetPro().get(CHANGESIGN_INDEX);
        invoker.updataValue(1, col, getCodeDisPlay(targetDim.getName()));
        // The entitysign user object marks a code column. getHeader, getSignByCol and
        // initSignColMap find columns only by this mark.
        getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(targetDim));
        invoker.setColumnsWidth(col, 150);
        col++;
        invoker.updataValue(1, col, getNameDisPlay(targetDim.getName()));
        invoker.setColumnsWidth(col, 200);
        col++;
        // Cached before the source columns are written. initSignColMap treats marked columns left
        // of this one as target and the rest as source.
        cacheFirstSrcCol(col);
        invoker.setSpan(0, col, 1, vo.getSourcePro().size() * 2);
        invoker.updataValue(0, col, ResManager.loadKDString("源系统", "GroupMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]));
        MemAndComVO.Node node = vo.getSourcePro().get(CHANGESIGN_INDEX);
        invoker.updataValue(1, col, getCodeDisPlay(node.getName()));
        getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));
        invoker.setColumnsWidth(col, 150);
        col++;
        invoker.updataValue(1, col, getNameDisPlay(node.getName()));
        invoker.setColumnsWidth(col, 200);
        col++;
        // 冻结列表头
        invoker.setFrozenSheet(2, 0, 0, 0, "#A2CD5A", 0);
        // 设置表头样式
        invoker.setStyle(0, 0, 2, col, getStyleMap(true));
        invoker.lockCell(0, 0, 2, col);
        Map<String, Object> styleMap = new HashMap<>();
        // Text format for the whole grid, so codes keep the exact characters typed.
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        invoker.setStyle(0, 0, maxrow, col, styleMap);
        invoker.startToInvoke();
    }

    protected abstract Object getNameDisPlay(String name);

    protected abstract String getCodeDisPlay(String name);

    protected String getSelectFiled() {
        return null;
    }

    protected String getDynamicObjectType() {
        return "bcm_issinglemap";
    }

    /**
     * Rows with no value in any marked column are skipped. Every other row needs all target and
     * source codes. The row key is the target codes followed by the source codes, and a repeated
     * key is rejected. Messages use row + 1, the row number the user sees.
     */
    protected void checkBeforeSave() {
        // 检查数据是否正确 主要是检查成员是否填写以及是否重复
        Set<String> rowMember = new HashSet<>(16);
        StringBuilder sb = new StringBuilder();
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            if (isAllNone(row)) {
                continue;
            }
            sb.setLength(0);
            for (Integer col : targetSignColIndex.values()) {
                Cell cell = getSheet().getCell(row, col);
                if (cellIsNull(cell)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行目标成员。", "DiSimpleMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]), row + 1));
                }
                sb.append(cell.getValue()).append('\u0000');
            }
            for (Integer col : srcSignColIndex.values()) {
                Cell cell = getSheet().getCell(row, col);
                if (cellIsNull(cell)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行首个源成员。", "DiSimpleMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]), row + 1));
                }
                sb.append(cell.getValue()).append('\u0000');
            }
            String temp = sb.toString();
            if (rowMember.contains(temp)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行成员设置重复。", "DiSimpleMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]), row + 1));
            }
            rowMember.add(temp);
        }
    }

    public PubAbstractMemMapSheetHandel(PubMemberMappingPlugin plugin) {
        this.plugin = plugin;
        this.spreadKey = plugin.getSpreadKey();
        this.sm = plugin.getSpreadManager();
        this.vo = plugin.getMemAndComVO();
        this.fromType = FROM_MEMMAPPING;
        initMaxRowCol();
    }

    public PubAbstractMemMapSheetHandel(PubAttrMappingPlugin plugin) {
        this.attrPlugin = plugin;
        this.spreadKey = plugin.getSpreadKey();
        this.sm = plugin.getSpreadManager();
        this.vo = plugin.getMemAndComVO();
        this.fromType = FROM_ATTRMAPPING;
        initMaxRowCol();
    }

    /**
     * Reserves 10 spare columns beyond two per dimension. Example: 1 source and 1 target give 14
     * columns. The row count is fixed at 10000.
     */
    private void initMaxRowCol() {
        // 10 是为了预留插入的空间 实体维度最多有 srcPro.size + targetPro.size 个
        int num = vo.getSourcePro().size() + vo.getTargetPro().size();
        maxcol = num * 2 + 10;
        maxrow = 10000;
    }

    /**
     * fromType, set by the constructor used, picks which plugin drives the client. The model is
     * cached afterwards either way.
     */
    public void buildSpread() {
        log.startWatch();
        log.warn("buildSpreadByPlugin: fromType");
        if (FROM_MEMMAPPING == fromType) {
            buildSpreadByPlugin(plugin);
        } else if (FROM_ATTRMAPPING == fromType) {
            buildSpreadByPlugin(attrPlugin);
        }
        cacheSpreadModelByPlugin();
        log.infoEnd("buildSpread: end");
    }

    /**
     * Sends an empty grid of maxrow x maxcol to the client first, then builds the headers and rows
     * on a fresh SpreadManager that replaces sm.
     */
    private void buildSpreadByPlugin(SpreadBasePlugin plugin) {
        // 初始化一个空表格
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(), getEmptyJson(maxrow, maxcol));
        // 组装一个大sheet 数据
        log.warn("DiAbstractMemMapSheetHandel: else");
        sm = new SpreadManager(ResManager.loadKDString("集成成员及组合映射", "AbstractMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]), null);
        rebuildData();
        SpreadClientInvoker.invokeCloseToolBar(plugin.getClientViewProxy(), plugin.getSpreadKey());
        SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), true));
        SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
        // 关闭拖拽填充按照序列或格式填充
        SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.defaultDragFillType.k(), 0));

    }

    public abstract void clearSpread();

    /**
     * The standard update is cancelled and each posted cell is handled here. If no invoker is
     * available, the edit is dropped, because the event is already cancelled.
     */
    public void beforeUpdateMulValue(NotifyEvent e) {
        // 处理单元格修改 不按标准流程走 直接处理
        e.setCancel(true);
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        List<LinkedHashMap<String, Object>> value = data.getValues();
        SpreadEasyInvoker invoker = getSpreadEasyInvokerByPlugin();
        if(invoker == null) {
            return;
        }
        invoker.setBatch(true);
        for (LinkedHashMap<String, Object> map : value) {
            Cell cell = getSheet().getCell((Integer) map.get("r"), (Integer) map.get("c"));
            String sign = getSignByCol((Integer) map.get("c"));
            // 单元格的字符串形式 需要trim处理首尾空格
            String valueString = map.get("v") == null ? "" : map.get("v").toString().trim();
            setCellChange(cell);
            if (StringUtils.isNotEmpty(sign)) {
                if (isSrcSign(sign)) {
                    srcGetValueChange(invoker,cell, sign,valueString);
                } else if (isTargetSign(sign)) {
                    targetValueChange(invoker,cell, sign,valueString);
                }
            } else {
                // Columns without an entitysign header, such as name columns, just store the text.
                cell.setValue(valueString);
            }
        }
        invoker.startToInvoke();
        cacheSpreadModelByPlugin();

    }

    protected abstract void cacheSpreadModelByPlugin();
    protected abstract SpreadEasyInvoker getSpreadEasyInvokerByPlugin();

    public abstract void srcGetValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value);

    /**
     * Only edits in columns with an entitysign header mark the row as changed.
     */
    public void afterUpdataValue(EventObject e) {
        // 需要给行首单元格设置 ischange 主要用于控制保存动作时，数据的操作状态
        // 如果索引行对应的单元格有ischange 说明需要更新这些数据
        // 某一行没有任何的entitysign列有值 则视为一行空白的数据 不会保存到集成成员以及组合映射的数据记录中
        Cell cell = (Cell) e.getSource();
        Cell head = getHeader(cell.getCol());
        if (head != null) {
            setCellChange(cell);
        }

    }

    private void rebuildData() {
        buildSheet();
        SpreadEasyInvoker invoker = getSpreadEasyInvokerByPlugin();
        if(invoker == null) {
            return;
        }
        invoker.setBatch(true);
        // 初始化在库数据
        String selectFiled = getSelectFiled();
        QFilter dataSourceQf = getDataSourceQf();
        // Sorted by dseq so that sheet order matches stored order, which the seq arithmetic in
        // dealSeq relies on.
        DynamicObject[] doc = BusinessDataServiceHelper.load(getDynamicObjectType(), selectFiled, new QFilter[]{dataSourceQf}, "dseq");
        // When there are more saved rows than sheet rows, extra rows are inserted near the bottom
        // with 10 to spare. Example: 10050 records with maxrow 10000 inserts 60 rows.
        if (doc != null && doc.length > maxrow) {
            insertRowFromInxdex(maxrow - 1, doc.length - maxrow + 10);
        }
        int row = 2;
        log.warn("AbstractMemMapSheetHandel: rebuilddata start");
        // 目标维度排序索引
        Map<Long, Integer> tarDimIndex = new HashMap<>(16);
        tarDimIndex.put(vo.getTargetPro().get(0).getId(), 0);
        // 源维度排序索引
        Map<Long, Integer> srcDimIndex = new HashMap<>(16);
        srcDimIndex.put(vo.getSourcePro().get(0).getId(), 2);
        if (doc != null && doc.length > 0) {
            for (DynamicObject obj : doc) {
                // 第一列  存id 存序号
                Cell cell = getSheet().getCell(row, 0);
                cell.setUserObject("id", obj.get("id"));
                cell.setUserObject("seq", obj.get("dseq"));
                rebuildData(row, obj, invoker, tarDimIndex, srcDimIndex);
                row++;
            }
        }
        log.warn("AbstractMemMapSheetHandel: rebuilddata end");
        invoker.startToInvoke();
    }

    protected abstract QFilter getDataSourceQf();

    /**
     * Fixed layout: target code and name in columns 0 and 1, source code and name in columns 2 and
     * 3, the same as buildSheet. The index maps are not used here.
     */
    protected void rebuildData(int row, DynamicObject rowData, SpreadEasyInvoker invoker, Map<Long, Integer> tarDimIndex, Map<Long, Integer> srcDimIndex) {
        String number = rowData.getString("targmembnumber");
        String name = rowData.getString("targmembname");
        setValueUnChange(row, 0, number);
        invoker.updataValue(row, 0, number);
        setValueUnChange(row, 1, name);
        invoker.updataValue(row, 1, name);
        number = rowData.getString("srcmembnumber");
        name = rowData.getString("srcmembname");
        setValueUnChange(row, 2, number);
        invoker.updataValue(row, 2, number);
        setValueUnChange(row, 3, name);
        invoker.updataValue(row, 3, name);

    }

    /**
     * Inserts num rows, all at the same index, and then lets the plugin apply the resulting row
     * and column changes.
     */
    public void insertRowFromInxdex(int row, int num) {
        List<Integer> insertdata = new ArrayList<>(num);
        for (int i = 0; i < num; i++) {
            insertdata.add(row);
        }
        AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCon(true);
        SpreadDataModel.adjustSheet(excuteinfo, sm);
        updateRowAndColByPlugin(excuteinfo);
    }

    protected abstract void updateRowAndColByPlugin(AskExcuteInfo excuteinfo);

    protected Sheet getSheet() {
        return this.sm.getBook().getSheet(0);
    }

    /**
     * Only columns with an entitysign header count, so text in name columns alone still leaves the
     * row empty.
     */
    protected boolean isAllNone(int row) {
        for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
            String sign = getSignByCol(col);
            if (sign != null) {
                Cell cell = getSheet().getCell(row, col);
                if (!cellIsNull(cell)) {
                    return false;
                }

            }

        }
        return true;

    }

    /**
     * Sorts every data row into unchanged, new, edited or cleared. Unchanged and new or edited
     * non-empty rows are added to cells in row order for dealSeq. A new row gets a generated id
     * and the isnew mark in its head cell. A cleared saved row loses its id, so
     * collectNotDeleteids leaves it out and saveData deletes it. A cleared new row is simply
     * dropped.
     */
    public Pair<Map<Long, DynamicObject>, List<DynamicObject>> collectDynamicObjects(List<Cell> cells) {
        // 整个计算需要 插入索引的重新计算
        List<DynamicObject> updateRow = new ArrayList<>();
        Map<Integer, Object> editids = new HashMap<>();
        Map<Long, DynamicObject> insertRow = new HashMap<>(16);
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            Cell cell = getSheet().getCell(row, 0);
            boolean isAllNone = isAllNone(row);
            if (cell.getUserObject("ischange") == null) {
                // 数据没被修改
                if (!isAllNone) {
                    // 这条数据有用
                    cells.add(cell);
                }
            } else {
                Object id = cell.getUserObject("id");
                if (id == null) {
                    //id=null说明是新增的数据
                    if (isAllNone) {
                        cell.removeUserObject("ischange");
                        continue;
                    }
                    DynamicObject object = packDynamicObject(row);
                    if (object == null) {
                        continue;
                    }
                    id = GlobalIdUtil.genGlobalLongId();
                    object.set("id", id);
                    setObjectPrimaryField(object);
                    setCreateTimeAndUser(object);
                    setModifyTimeAndUser(object);
                    insertRow.put((Long) id, object);
                    cell.setUserObject("id", id);
                    cell.setUserObject("isnew", true);
                } else {
                    // 所有列的值都为空 说明这条数据可以删除
                    if (isAllNone) {
                        cell.removeUserObject("id");
                        cell.removeUserObject("ischange");
                        continue;
                    }
                    editids.put(row, id);
                }
                cell.removeUserObject("ischange");
                cells.add(cell);
            }
        }
        if (editids.size() > 0) {
            // All edited rows are loaded in one call and matched back to their rows by id.
            DynamicObject[] docs = BusinessDataServiceHelper.load(editids.values().toArray(), BusinessDataServiceHelper.newDynamicObject(getDynamicObjectType()).getDynamicObjectType());
            Map<Object, DynamicObject> col = resultToMap(docs);
            for (Map.Entry<Integer, Object> v : editids.entrySet()) {
                DynamicObject object = updateDynamicObject(v.getKey(), col.get(v.getValue()));
                setModifyTimeAndUser(object);
                updateRow.add(object);
            }
        }
        return Pair.onePair(insertRow, updateRow);
    }

    protected abstract void setObjectPrimaryField(DynamicObject object);


    private Map<Object, DynamicObject> resultToMap(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject ob : objects) {
            map.put(ob.get("id"), ob);
        }
        return map;
    }



    protected void setCreateTimeAndUser(DynamicObject object) {
        object.set("creator", RequestContext.get().getUserId());
        object.set("createtime", TimeServiceHelper.now());

    }

    protected void setModifyTimeAndUser(DynamicObject object) {
        object.set("modifier", RequestContext.get().getUserId());
        object.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * A minimal workbook JSON with a single sheet sized to the given row and column counts.
     */
    protected String getEmptyJson(int maxrow, int maxcol) {
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow + "\",\"columnCount\":\"" + maxcol + "\"}}}";
    }

    // 表头 灰色
    protected Map<String, Object> getStyleMap(boolean setFrame) {
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2");
        if (setFrame) {
            Map<String, Object> frameStyleMap = new HashMap<>();
            frameStyleMap.put("bls", new String[]{"thin"});
            frameStyleMap.put("blc", new String[]{"#000000"});
            styleMap.put("bl", frameStyleMap);
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        return styleMap;
    }

    /**
     * Values loaded from storage are not counted as user edits.
     */
    protected void setValueUnChange(int row, int col, Object value) {
        Cell cell = getSheet().getCell(row, col);
        cell.setValue(value);
        cell.setChangeVal(false);
    }
    public abstract IFormView getView();


    public abstract void targetValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value);

    /**
     * The code goes in this cell and the name in the column to its right, which is the pairing
     * buildSheet sets up.
     */
    public void setCellValue(SpreadEasyInvoker invoker,Cell cell, String number, String name, Long id) {
        cell.setUserObject("tarId", id);
        cell.setValue(number);
        invoker.updataValue(cell.getRow(), cell.getCol(), number);
        // 第一列放编码 第二列放名称
        getSheet().getCell(cell.getRow(), cell.getCol() + 1).setValue(name);
        invoker.updataValue(cell.getRow(), cell.getCol()+1, name);
    }

    /**
     * For a key like "A!B" this returns "B". A key without "!" is returned unchanged.
     */
    protected String getDimNumberByKey(String key) {
        if (key.contains("!")) {
            return key.split("!")[1];
        }
        return key;
    }

    /**
     * Looks down from row 1 for the first cell in this column that has an entitysign mark. Returns
     * null when the column has none.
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
     * Marks the cell, its row head and the whole sheet. The row head's ischange flag is what
     * collectDynamicObjects uses to find rows to insert, update or delete.
     */
    protected void setCellChange(Cell cell) {
        cell.setChangeVal(true);
        Cell seqCell = getSheet().getCell(cell.getRow(), 0);
        seqCell.setUserObject("ischange", true);
        getSheet().putUserObject("change", true);
    }

    public void actionSave(boolean isAttr) {
        try {
            log.startWatch();
            initSignColMap();
            // Runs after initSignColMap because the check walks the source and target column maps
            // it builds.
            checkBeforeSave();
            Long dimId = getDimIdByPlugin();
            log.info("PubAbstractMemMapSheetHandel checkData " + dimId);
            List<Cell> cells = new ArrayList<>();
            Pair<Map<Long, DynamicObject>, List<DynamicObject>> datas = collectDynamicObjects(cells);
            // Must run after collectDynamicObjects, so it picks up the ids given to new rows and
            // skips the ids removed from cleared rows.
            List<Object> notDeleteId = collectNotDeleteids();
            simpleModel();
            if(getSheet().getUserObject() != null) {
            	// Clears the sheet-level flag set by setCellChange, now that the edits are
            	// collected.
            	getSheet().getUserObject().remove("change");
            }
            // cells was filled in row order, which dealSeq depends on.
            Map<Integer, List<Object>> updateRowSeq = dealSeq(cells, datas.p1);
            log.info("DiAbstractMemMapSheetHandel collectData " + dimId);
            List<DynamicObject> need2Save = datas.p2;
            need2Save.addAll(datas.p1.values());
            saveData(need2Save, notDeleteId, updateRowSeq,isAttr);
            // save 日志
            writeSaveSuccessLog();
            // 提示保存数据成功
            showSuccessMsgByPlugin(ResManager.loadKDString("保存成功。", "AbstractMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]));
            cacheSpreadModelByPlugin();
            log.infoEnd("DiAbstractMemMapSheetHandel saveData " + dimId);

        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    protected abstract void showSuccessMsgByPlugin(String msg);

    protected abstract Long getDimIdByPlugin();

    private List<Object> collectNotDeleteids() {
        List<Object> nodeleteid = new ArrayList<>();
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            Cell cell = getSheet().getCell(row, 0);
            Object id = cell.getUserObject("id");
            if (id != null) {
                nodeleteid.add(id);
            }
        }
        return nodeleteid;
    }

    /**
     * Delete, save and seq shift run in one transaction. Any failure rolls all three back and is
     * rethrown as KDBizException, which actionSave shows as a tip. Rows of this mapping whose id
     * is no longer in any row head are deleted.
     */
    private void saveData(List<DynamicObject> need2Save, List<Object> notDeleteId, Map<Integer, List<Object>> updateRowSeq, boolean isAttr) {
        try (TXHandle tx = TX.required(this.getClass().getName())) {
            try {
                // 删除此映射下不再保留的数据
                QFilter notid = new QFilter("id", "not in", notDeleteId);
                // 按属性映射或成员映射过滤
                QFilter dimmap;
                if (isAttr) {
                    dimmap = new QFilter("pubattrid", "=", Long.valueOf(vo.getDimMapId()));
                } else {
                    dimmap = new QFilter("pubmappingid", "=", Long.valueOf(vo.getDimMapId()));
                }
                DeleteServiceHelper.delete(getDynamicObjectType(), new QFilter[]{notid, dimmap});
                SaveServiceHelper.save(need2Save.toArray(new DynamicObject[0]));
                updateSeq(updateRowSeq);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * Clears edit marks on rows whose head has neither ischange nor entitysign. It runs after
     * collectDynamicObjects has removed ischange from the rows it handled.
     */
    protected void simpleModel() {
        // 如果数据既不是修改的也不是表头 那就是无关数据
        for (int row = 0; row < getSheet().getMaxRowCount(); row++) {
            Cell seqCell = getSheet().getCell(row, 0);
            if (seqCell.getUserObject("ischange") == null && seqCell.getUserObject("entitysign") == null) {
                for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
                    Cell cell = getSheet().getCell(row, col);
                    cell.removeUserObject("KEY_DIM_FLAG");
                    cell.setChangeVal(false);
                }
            }

        }
    }

    /**
     * Renumbers rows in sheet order. It assumes cells holds every non-empty data row in row order,
     * not only the edited ones. A new row takes the previous row's seq + 1. Each later existing
     * row is pushed down by the number of new rows above it. Example: saved seqs 1,2,3 and one row
     * inserted after the first. The new row gets 2, the old 2 becomes 3 and the old 3 becomes 4.
     * Both old ids are queued under shift 1.
     */
    protected Map<Integer, List<Object>> dealSeq(List<Cell> cells, Map<Long, DynamicObject> insertRow) {
        int insertRowNum = 0;
        int preSeq = 0;
        Map<Integer, List<Object>> updateRowSeq = new HashMap<>(16);
        for (Cell cell : cells) {
            Long id = (Long) cell.getUserObject("id");
            int seq;
            if ((Boolean) cell.getUserObject("isnew", false)) {
                seq = preSeq + 1;
                DynamicObject row = insertRow.get(id);
                if (row != null) {
                    row.set("dseq", seq);
                }
                insertRowNum++;
                preSeq = seq;
            } else {
                if (insertRowNum != 0) {
                    updateRowSeq.computeIfAbsent(insertRowNum, l -> new ArrayList<>());
                    List<Object> ids = updateRowSeq.get(insertRowNum);
                    ids.add(id);
                }
                seq = (int) cell.getUserObject("seq") + insertRowNum;
                preSeq = seq;

            }
            cell.removeUserObject("isnew");
            cell.setUserObject("seq", seq);
        }
        return updateRowSeq;
    }

    /**
     * Applies the shifts from dealSeq directly in the table, with one statement per shift amount.
     * It always targets t_bcm_issinglemap, even if getDynamicObjectType is overridden. It must run
     * after the save: the edited rows are saved with the dseq they were loaded with, and that
     * would undo an earlier shift.
     */
    private void updateSeq(Map<Integer, List<Object>> updateRowSeq) {
        updateRowSeq.forEach((k, v) -> {
            SqlBuilder sql = new SqlBuilder();
            sql.append("update t_bcm_issinglemap set fseq = fseq + ? where", new Object[]{k});
            sql.appendIn("fid", v);
            DB.execute(BCMConstant.DBROUTE, sql);
        });

    }

    /**
     * If no tree node has focus, a default name is used in the log text.
     */
    protected void writeSaveSuccessLog() {
        TreeView tree = plugin.getView().getControl("simpletree");
        String nodeName;
        try {
            nodeName = tree.getTreeState().getFocusNode().get("text").toString();
        } catch (NullPointerException e) {
            nodeName = ResManager.loadKDString("成员映射", "AbstractMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]);
        }
        String name = ResManager.loadKDString("公共成员映射", "AbstractMemMapSheetHandel_16", "fi-bcm-formplugin", new Object[0]);
        // 参数：操作名称, 操作描述
        plugin.writeMultiLangLog(new OpNameMultiLangEnumBridge("保存公共成员映射", "AbstractMemMapSheetHandel_15", "fi-bcm-formplugin", "Save public mapping"),
                new OPDescMultiLangEnumBridge("%1$s，%2$s保存成功。","AbstractMemMapSheetHandel_12", "fi-bcm-formplugin", name, nodeName));

    }

    private String getOperationSave() {
        return ResManager.loadKDString("保存公共成员映射", "AbstractMemMapSheetHandel_15", "fi-bcm-formplugin", new Object[0]);
    }

    // 根据实体以及维度编码组建 实体列对应的键
    protected String buildColEntityKey(String entity, String dimNum) {
        return entity + "!" + dimNum;
    }

    protected String buildEntityNameByNode(MemAndComVO.Node node) {
        return buildColEntityKey(node.getEntityName(), node.getNumber());
    }

    /**
     * The sign per column is cached, including null for unmarked columns, so each column's header
     * is looked up once.
     */
    protected String getSignByCol(int col) {
        if (colSignIndex == null) {
            colSignIndex = new HashMap<>();
        }
        if (!colSignIndex.containsKey(col)) {
            Cell head = getHeader(col);
            if (head != null) {
                colSignIndex.put(col, head.getUserObject("entitysign").toString());
            } else {
                colSignIndex.put(col, null);
            }
        }
        return colSignIndex.get(col);
    }

    public abstract int getFirstSrcCol();

    public abstract void cacheFirstSrcCol(int col);

    /**
     * Rebuilt from row 1 on every save. Signs containing "!" are split into target or source by
     * the cached first source column, and -1 makes them all target. Other signs go to
     * otherSignColIndex. If a sign repeats, the rightmost column wins.
     */
    public void initSignColMap() {
        srcSignColIndex = new HashMap<>();
        targetSignColIndex = new HashMap<>();
        otherSignColIndex = new HashMap<>();
        int maxcol = getSheet().getMaxColumnCount();
        for (int col = 0; col < maxcol; col++) {
            Cell cell = getSheet().getCell(1, col);
            if (cell.getUserObject("entitysign") != null) {
                String sign = cell.getUserObject("entitysign").toString();
                if (sign.contains("!")) {
                    int firstSrcCol = getFirstSrcCol();
                    if ((firstSrcCol == -1) || col < firstSrcCol) {
                        targetSignColIndex.put(sign, col);
                    } else {
                        srcSignColIndex.put(sign, col);
                    }
                } else {
                    otherSignColIndex.put(sign, col);
                }

            }

        }
    }


    /**
     * Returns -1 when no source column has this sign.
     */
    protected int getSrcColByEntity(String entity, String dimNum) {
        String entitySign = getEntitySign(entity, dimNum);
        if (srcSignColIndex == null) {
            initSignColMap();
        }
        Integer col = srcSignColIndex.get(entitySign);
        return col == null ? -1 : col;
    }

    /**
     * Returns -1 when no target column has this sign.
     */
    protected int getTargetColByEntity(String entity, String dimNum) {
        String entitySign = getEntitySign(entity, dimNum);
        if (targetSignColIndex == null) {
            initSignColMap();
        }
        Integer col = targetSignColIndex.get(entitySign);
        return col == null ? -1 : col;
    }

    private boolean isTargetSign(String sign) {
        if (targetSignColIndex == null) {
            initSignColMap();
        }
        return targetSignColIndex.containsKey(sign);
    }

    private boolean isSrcSign(String sign) {
        if (srcSignColIndex == null) {
            initSignColMap();
        }
        return srcSignColIndex.containsKey(sign);
    }

    /**
     * With no dimension number, the number is looked up from the entity. If none is found, the
     * entity is returned unchanged.
     */
    private String getEntitySign(String entity, String dimNum) {
        if (dimNum != null) {
            entity = buildColEntityKey(entity, dimNum);
        } else {
            String number = DimEntityNumEnum.getNumberByEntieyNum(entity);
            if (StringUtils.isNotEmpty(number)) {
                entity = buildColEntityKey(entity, number);
            }
        }
        return entity;
    }
    protected boolean cellIsNull(Cell cell) {
        return cell.getValue() == null ||StringUtils.isEmpty(cell.getValue().toString());
    }

    protected DynamicObject packDynamicObject(int row) {
        return getDynamicObject(row, null);
    }

    protected DynamicObject updateDynamicObject(int row, DynamicObject oldValue) {
        return getDynamicObject(row, oldValue);
    }

    protected DynamicObject getDynamicObject(int row, DynamicObject object) {
        boolean isNew=false;
        if (object == null) {
            isNew=true;
            object = BusinessDataServiceHelper.newDynamicObject(getDynamicObjectType());
        }
        handleTarMem(row, object,isNew);
        handleSrcMem(row, object,isNew);
        return object;
    }

    /**
     * cellIsNull was already checked for these cells by checkBeforeSave, so the code value is not
     * null here. With several target nodes, each one overwrites the same fields, so the last
     * node's columns decide the result.
     */
    private void handleTarMem(int row, DynamicObject object,boolean isNew) {
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            int col = getTargetColByEntity(buildEntityNameByNode(node), null);
            Cell cell = getSheet().getCell(row, col);
            object.set("targmembnumber", cell.getValue().toString());
            // tarId is the id stored by setCellValue when the target code was resolved.
            Object tarId = cell.getUserObject("tarId");
            if (isNew || tarId != null) {
                object.set("targmembid", tarId);
            }
            cell = getSheet().getCell(row, col + 1);
            object.set("targmembname", cell.getValue()==null?"":cell.getValue().toString());
        }
    }

    /**
     * scope is always "1". A new object gets a fresh entry. An existing one reuses its first
     * entry, or gets a new entry if it has none. The entry keeps the number from the last source
     * column read.
     */
    private void handleSrcMem(int row, DynamicObject object,boolean isNew) {
        String srcmembnumber = "";
        for (MemAndComVO.Node node : vo.getSourcePro()) {
            int col = getSrcColByEntity(buildEntityNameByNode(node), null);
            Cell cell = getSheet().getCell(row, col);
            srcmembnumber = cell.getValue().toString();
            object.set("srcmembnumber", srcmembnumber);
            cell = getSheet().getCell(row, col + 1);
            object.set("srcmembname", cell.getValue()==null?"":cell.getValue().toString());
        }
        object.set("scope", "1");
        DynamicObjectCollection issinglemapentry = object.getDynamicObjectCollection("issinglemapentry");
        DynamicObject singleEntry=new DynamicObject();
        if (isNew){
            singleEntry = issinglemapentry.addNew();
        }else {
            if (issinglemapentry.size()>0){
                singleEntry = issinglemapentry.get(0);
            }else {
                singleEntry = issinglemapentry.addNew();
            }
        }
        singleEntry.set("srcdim",vo.getSourcePro().get(CHANGESIGN_INDEX).getId());
        singleEntry.set("srcmemnumber",srcmembnumber);
        singleEntry.set("seq",0);

    }

    /**
     * If no tree node has focus, a default name is returned.
     */
    protected String getNodeName(TreeView tree) {
        String nodeName;
        try {
            nodeName = tree.getTreeState().getFocusNode().get("text").toString();
        } catch (NullPointerException e) {
            nodeName = ResManager.loadKDString("成员映射", "AbstractMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]);
        }
        return nodeName;
    }
}
