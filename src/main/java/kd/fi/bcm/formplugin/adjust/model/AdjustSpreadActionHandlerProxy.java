/*
 * Buffers changes to an adjustment spreadsheet and sends them to the client spread control in
 * batches. The setters change the server-side model (sheet 0 of the SpreadManager) at once. They
 * also record client instructions in four pending stores: a list of inserted columns, an ordered
 * queue of action models, and maps of pending formulas and values keyed by cell position.
 * invokeCommands flushes these in a fixed order: column inserts, then queued actions, then
 * formulas, then values. When inserts, formulas or values were sent, it refreshes the column cache
 * and can store the serialized SpreadManager in the page cache. AreaPositionManger, created
 * lazily, maps column signs to column indexes.
 */
package kd.fi.bcm.formplugin.adjust.model;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.LockCellMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ResetCellMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetColumnsVisible;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetColumnsWidthMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetF7TypeCellMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetFrozenSheetMethod;
import kd.fi.bcm.spread.model.UserObject;

public class AdjustSpreadActionHandlerProxy {
    /**
     * Suffix counter used by joinSingleCommonActionQuene when an identical sign-plus-properties
     * key is already queued, so a repeated request is added as its own entry instead of replacing
     * the earlier one.
     */
    private int index = 0;
    private final String spreadkey;
    private final IFormView view;
    private SpreadManager spreadManager;
    /**
     * Only the insert, formula and value flushes set this flag; a flush that sends queued actions
     * alone leaves it false.
     */
    private boolean needInvoke = false;
    private AreaPositionManger pos;
    private final List<Integer> insertColList = new ArrayList<>(10);
    /**
     * A LinkedHashMap, so actions reach the client in the order their keys were first queued. Keys
     * are built so that compatible requests merge into one model instead of producing separate
     * client calls.
     */
    private final Map<String, ActionModel> commonActionQuene = new LinkedHashMap<>(50);
    /**
     * Keyed by ExcelUtils.xy2Pos(col, row), so a later write to the same cell replaces the earlier
     * one and only the last value is sent; null values are kept and sent.
     */
    private final Map<String, Object> toUpValueMap = new HashMap<>(60);
    private final Map<String, Object> toUpFormulaMap = new HashMap<>(60);
    /**
     * Row count used by the column-wide helpers; it stays 0 until setMaxRow is called.
     */
    private int maxRow = 0;
    public AdjustSpreadActionHandlerProxy(IFormView view, String spreadkey) {
        // No SpreadManager or position manager is set here; setSpreadManager must be called before
        // any sheet access, because the position manager is built from whatever manager is set at
        // its first use.
        this(view, null, null, spreadkey);
    }

    public AdjustSpreadActionHandlerProxy(IFormView view, SpreadManager spreadManager,
                                          AreaPositionManger pos, String spreadkey) {
        this.spreadkey = spreadkey;
        this.view = view;
        this.pos = pos;
        // setSpreadManager is final, so a subclass cannot override a method that the constructor
        // calls.
        setSpreadManager(spreadManager);
    }

    public void invokeCommands() {
        this.invokeCommands(true);
    }

    public void invokeCommands(Boolean needCache) {
        //1 调用插入列
        invokeAskExcuteCommand();

        //2 执行通用命令
        invokeCommonCommand();

        //3 执行updateCell命令
        invokeUpdateCellCommand();

        if (isNeedInvoke()) {
            //更新一次cache
            getAreaPositionManger().updateCache();
            if (needCache) {
                // Serializes the whole SpreadManager, which already holds the setters' cell
                // changes, into the page cache under KEY_SPREAD_MODEL.
                getView().getPageCache().put("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadManager()));
            }
            // Cleared so that a later flush with nothing pending does no cache work.
            setNeedInvoke(false);
        }
    }


    public boolean isNeedInvoke() {
        return needInvoke;
    }


    private void invokeAskExcuteCommand() {
        if (!insertColList.isEmpty()) {
            // A copy is sent, so clearing the list on the next line cannot empty the payload.
            SpreadClientInvoker.invokeInsertCol(getClientViewProxy(), spreadkey, MapInitHelper.ofMap("data", new ArrayList<>(insertColList)));
            insertColList.clear();
            setNeedInvoke(true);
        }
    }

    private void invokeCommonCommand() {
        if (!commonActionQuene.isEmpty()) {
            // Each queued model becomes its own client call named by the model's own actionSign;
            // the map key serves only for merging.
            commonActionQuene.forEach((actionSign, actionModel) -> SpreadClientInvoker.invokeMethod(getClientViewProxy(), actionModel.getActionSign(), spreadkey, actionModel.createInstruction()));
            commonActionQuene.clear();
            // Refreshes the column cache but does not set needInvoke, so a flush of queued actions
            // alone does not save KEY_SPREAD_MODEL.
            getAreaPositionManger().updateCache();
        }
    }

    private void invokeUpdateCellCommand() {
        if (!toUpFormulaMap.isEmpty()) {
            // The list follows the HashMap's iteration order, not the order of the setFormula
            // calls.
            List<Map<String, Object>> toUpFormulas = toUpFormulaMap.entrySet()
                    .parallelStream()
                    .map(p -> {
                        // Decodes the key written by setFormula: setFormula(2, 5, f) stores
                        // xy2Pos(5, 2), which gives y=2 and x=5 here, packed as row 2, column 5.
                        Point point = ExcelUtils.pos2Point(p.getKey());
                        return SpreadEasyInvoker.packedFormulaCellMap(point.y, point.x, p.getValue());
                    })
                    .collect(Collectors.toList());
            // Formulas are sent before values within the same flush.
            SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), spreadkey, toUpFormulas);
            toUpFormulaMap.clear();
            setNeedInvoke(true);
        }

        if (!toUpValueMap.isEmpty()) {
            List<Map<String, Object>> toUpValues = toUpValueMap.entrySet()
                    .parallelStream()
                    .map(p -> {
                        Point point = ExcelUtils.pos2Point(p.getKey());
                        return SpreadEasyInvoker.packedUpdateCellMap(point.y, point.x, p.getValue());
                    })
                    .collect(Collectors.toList());
            // When the global parameter isZipupUpdataValue is on, SpreadUtils.zipUpdataValueData
            // splits the updates into a pair, and the two halves are sent as two calls, p1 first.
            if (ConfigServiceHelper.getGlobalBoolParam("isZipupUpdataValue") ){
                Pair<List<Map<String, Object>>, Map<String, Object>> pair = SpreadUtils.zipUpdataValueData(toUpValues);

                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), spreadkey, pair.p1);
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), spreadkey, pair.p2);
            }else {
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), spreadkey, toUpValues);
            }
            toUpValueMap.clear();
            setNeedInvoke(true);
        }
    }

    /**
     * 获取cell的值
     *
     * @param r     行
     * @param c     列
     * @param clazz 预期返回值类型
     * @param <T>   范型
     * @return 特定列的值
     */
    public <T> T getCellValue(int r, int c, Class<T> clazz) {
        // Reads pass false as the third argument and return null when no cell comes back; the
        // setters use the two-argument form without this check.
        Cell cell = getEffectSheet().getCell(r, c, false);
        if (cell == null)
            return null;
        Object value = cell.getValue();
        if (value == null)
            return null;
        // String uses toString. Integer parses the text and turns any failure into null: "12.0"
        // gives null. Double and BigDecimal convert directly from BigDecimal and otherwise go
        // through InvestUtils. For any other class the raw value is cast unchanged, and a
        // mismatched type throws ClassCastException.
        if (clazz == String.class) {
            value = value.toString();
        } else if (clazz == Integer.class) {
            try {
                value = Integer.parseInt(value.toString());
            } catch (Throwable t) {
                value = null;
            }
        } else if (clazz == Double.class) {
            if (value instanceof BigDecimal)
                value = ((BigDecimal) value).doubleValue();
            else
                value = InvestUtils.convertToDouble(value);
        } else if (clazz == BigDecimal.class) {
            if (!(value instanceof BigDecimal))
                value = InvestUtils.convertToBigDecimal(value);
        }
        return value == null ? null : clazz.cast(value);
    }

    public UserObject getUserObject(int r, int c) {
        // Unlike getCellValue, this does not check for a missing cell.
        return getEffectSheet().getCell(r, c).getUserObject();
    }

    public void setFormula(int r, int c, String formulaStr) {
        // Updates the model and queues the formula. The key takes the column first, which
        // invokeUpdateCellCommand decodes back.
        getEffectSheet().getCell(r, c).setFormula(formulaStr);
        toUpFormulaMap.put(ExcelUtils.xy2Pos(c, r), formulaStr);
    }

    /** setCellValue for a row and column given as numbers of any kind (e.g. read from a command map). */
    public Cell setCellValue(Object row, Object col, Object value) {
        // Both arguments must be Number instances or the cast throws. intValue truncates, so 3.7
        // becomes row 3.
        return setCellValue(Integer.valueOf(((Number) row).intValue()), Integer.valueOf(((Number) col).intValue()), value);
    }

    public Cell setCellValue(Integer row, Integer col, Object value) {
        return setCellValue(row, col, value, false);
    }

    public Cell setCellValue(Integer row, Integer col, Object value, Boolean isOnlyChangeFront) {
        return setCellValue(row, col, value, isOnlyChangeFront, false);
    }

    /**
     * Queues a client update only when the value actually changes.
     */
    public Cell setCellValueCheckSame(Integer row, Integer col, Object value) {
        return setCellValue(row, col, value, false, true);
    }

    /**
     * A null row or column returns null and changes nothing. When isOnlyChangeFront is true, the
     * model is left alone, the raw value is always queued, and the same-value check is skipped.
     */
    public Cell setCellValue(Integer row, Integer col, Object newValue, Boolean isOnlyChangeFront, Boolean isCheckSame) {
        if (row == null || col == null) {
            return null;
        }
        Cell selectCell = getEffectSheet().getCell(row, col);
        Object oldValue = selectCell.getValue();
        if (!isOnlyChangeFront) {
            // compareTo ignores scale, so 0 and 0.00 are both stored and sent as null.
            if (newValue instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) newValue) == 0) {
                newValue = null;
            }
            selectCell.setValue(newValue);
        }
        // The check compares against the value after zero was turned to null, so an old null and a
        // new 0.00 count as the same and nothing is sent. BigDecimal.equals is scale-sensitive, so
        // 1.0 replaced by 1.00 is still sent.
        boolean isSameValue = isCheckSame && Objects.equals(oldValue, newValue);
        if (isOnlyChangeFront || !isSameValue) {
            toUpValueMap.put(ExcelUtils.xy2Pos(col, row), newValue);
        }
        return selectCell;
    }


    /**
     * 对齐方式指令
     *
     * @param r               开始行
     * @param rc              行数
     * @param c               开始列
     * @param cc              列数
     * @param horizontalAlign 对齐方式
     */
    public void setAlign(int r, int rc, int c, int cc, int horizontalAlign) {
        // The arguments arrive as (r, rc, c, cc) but are passed on as (r, c, rc, cc).
        Map<String, Object> properties = MapInitHelper.ofMap(SetCellStyleMethod.STYLE.k(),
                MapInitHelper.ofMap(SetCellStyleMethod.HORIZONTALALIGN.k(), horizontalAlign));
        // Every style call shares one batch under SETCELLSTYLE, with one child for each distinct
        // property map, and the child collects ranges. Two setAlign calls with the same alignment
        // on different ranges give one child holding two ranges.
        joinBatchRangeActionQuene(SetCellStyleMethod.SETCELLSTYLE.k(), r, c, rc, cc, properties);
    }

    /**
     * 设置列格式
     *
     * @param c     开始列
     * @param cc    长度
     * @param style 代码(同cellStyle的format)
     */
    public void setColumnFormat(int c, int cc, String style) {
        // Column-wide formats start at row 1, while resetColumnStyle and setColumnLock start at
        // row 0. All three cover getMaxRow() rows.
        setRangeFormat(1, c, getMaxRow(), cc, style);
    }

    /**
     * 设置区域的格式
     *
     * @param r     开始行
     * @param c     开始列
     * @param rc    行数
     * @param cc    列数
     * @param style 代码(同cellStyle的format)
     */
    public void setRangeFormat(int r, int c, int rc, int cc, String style) {
        Map<String, Object> properties = MapInitHelper.ofMap(SetCellStyleMethod.STYLE.k(),
                MapInitHelper.ofMap(SetCellStyleMethod.FORMAT.k(), style));
        joinBatchRangeActionQuene(SetCellStyleMethod.SETCELLSTYLE.k(), r, c, rc, cc, properties);
    }

    public void setCellColorStyle(int r, int rc, int c, int cc, String bgColor,
                                  int horizontalAlign) {
        // Colour and alignment have different property maps, so they become two children of the
        // same style batch.
        setCellColorStyle(r, rc, c, cc, bgColor);
        setAlign(r, rc, c, cc, horizontalAlign);
    }

    public void setCellColorStyle(int r, int rc, int c, int cc, String bgColor) {
        Map<String, Object> properties = MapInitHelper.ofMap(SetCellStyleMethod.STYLE.k(),
                MapInitHelper.ofMap(SetCellStyleMethod.BACKCOLOR.k(), bgColor));
        joinBatchRangeActionQuene(SetCellStyleMethod.SETCELLSTYLE.k(), r, c, rc, cc, properties);
    }

    public void setColumnF7Style(int c, int cc, int dst, int selectType) {
        setCellF7Style(1, c, getMaxRow(), cc, dst, selectType);
    }

    public void setCellF7Style(int r, int c, int rc, int cc, int dst, int selectType) {
        // Not batched: each distinct F7 property map gets its own top-level queue entry that
        // collects ranges.
        joinRangeActionQuene(SetF7TypeCellMethod.SETF7TYPECELL.k(), r, c, rc, cc,
                MapInitHelper.ofMap(SetF7TypeCellMethod.DISPLAYSTYLE.k(), dst,
                        SetF7TypeCellMethod.SELECTTYPE.k(), selectType));
    }

    public void resetColumnStyle(int c, int cc) {
        resetCellStyle(0, c, getMaxRow(), cc);
    }

    public void resetCellStyle(int r, int c, int rc, int cc) {
        // The empty property map makes every reset share one queue entry.
        joinRangeActionQuene(ResetCellMethod.RESETCELL.k(), r, c, rc, cc, Maps.newHashMap());
    }

    public void setCornerMark(int r, int c, int rc, int cc, boolean visible, String text, String bc, String fc, int[] pos) {
        // The key uses the properties' toString, and an int[] prints its identity rather than its
        // contents, so two calls passing different arrays with equal values produce separate
        // children.
        joinBatchRangeActionQuene("setCornerMark", r, c, rc, cc, MapInitHelper.ofMap("vi", visible,
                "text", text,
                "bc", bc,
                "fc", fc,
                "pos", pos));
    }

    public void setColumnLock(int col, int cc) {
        setCellLock(0, getMaxRow(), col, cc);
    }

    public void setCellLock(int r, int rc, int c, int cc) {
        // The range is part of the properties, so each distinct range becomes its own child of the
        // lock batch, and repeating the same range adds nothing new.
        Map<String, Object> properties = MapInitHelper.ofMap(LockCellMethod.R.k(), r,
                LockCellMethod.C.k(), c,
                LockCellMethod.RC.k(), rc,
                LockCellMethod.CC.k(), cc);

        joinBatchCommonActionQuene(LockCellMethod.LOACKCELL.k(), properties, null);
    }

    public void setFrozenSheet(int r, int c, int tr, int tc, String flc, int si) {
        // Each call is queued; identical features get an index suffix instead of overwriting the
        // earlier entry.
        Map<String, Object> features = new HashMap<>();
        features.put(SetFrozenSheetMethod.R.k(), r);
        features.put(SetFrozenSheetMethod.C.k(), c);
        features.put(SetFrozenSheetMethod.TR.k(), tr);
        features.put(SetFrozenSheetMethod.TC.k(), tc);
        features.put(SetFrozenSheetMethod.FLC.k(), flc);
        features.put(SetFrozenSheetMethod.SI.k(), si);
        joinSingleCommonActionQuene(SetFrozenSheetMethod.FROZENSHEET.k(), features);
    }

    public void setColumnWidth(int col, int width) {

        // The key includes the width, so columns with the same width merge into one command.
        // setColumnWidth(3,150) followed by setColumnWidth(5,150) sends index {3,5} with num 150,
        // while a different width queues a separate command.
        joinActionQuene(SetColumnsWidthMethod.SETCOLUMNSWIDTH.k()+"_"+width, actionModel -> {
            if (actionModel == null) {
                actionModel = new CommonActionModel(SetColumnsWidthMethod.SETCOLUMNSWIDTH.k());
                actionModel.addProperty("index", new int[]{col});
                actionModel.addProperty("num", width);
            } else {
                int[] nums = (int[]) actionModel.getProperty("index");
                nums = Arrays.copyOf(nums, nums.length + 1);
                nums[nums.length - 1] = col;
                actionModel.addProperty("index", nums);
            }
            return actionModel;
        });
    }

    public void setColumnVisible(int[] colArray, boolean visible) {

        // Keyed by visibility. The first call stores the caller's array; later merges build new
        // arrays with copyOf, so the caller's array is never written to.
        joinActionQuene(SetColumnsVisible.SETCOLUMNSVISIBLE.k() + "_" + visible, actionModel -> {
            if (actionModel == null) {
                actionModel = new CommonActionModel(SetColumnsVisible.SETCOLUMNSVISIBLE.k());
                actionModel.addProperty(SetColumnsVisible.COLS.k(), colArray);
                actionModel.addProperty(SetColumnsVisible.VALUE.k(), visible);
            } else {
                int[] nums = (int[]) actionModel.getProperty(SetColumnsVisible.COLS.k());
                int[] newNums = Arrays.copyOf(nums, nums.length + colArray.length);
                System.arraycopy(colArray, 0, newNums, nums.length, colArray.length);
                actionModel.addProperty(SetColumnsVisible.COLS.k(), newNums);
            }
            return actionModel;
        });
    }


    public void addColumnAutoCalColNum(String entitysign, String name, boolean isLock, Dimension dimension) {
        // Appends after the highest index in the index map; with an empty map getCurrentMaxCol
        // gives -1, so the column goes to 0.
        addColumn(getCurrentMaxCol() + 1, entitysign, name, isLock, dimension);
    }

    public void addColumn(int col, String entitysign, String name, boolean isLock,
                          Dimension dimension) {
        addColumn(col, entitysign, name, isLock, dimension, false);
    }

    /**
     * 添加一列，指定索引
     */
    public void addColumn(int col, String entitysign, String name, boolean isLock, Dimension dimension,
                          boolean isCreateColumn) {
        // The model always gets the new column, but the client insert and the style reset are
        // queued only when isCreateColumn is true.
        getSpreadManager().getBook().getSheet(0).insertColumn(col);
        if (isCreateColumn) {
            insertColList.add(col);
            resetColumnStyle(col, 1);
        }
        // The header name goes into row 0 and is queued for the client.
        setCellValue(0, col, name);
        Cell selectcell = getSpreadManager().getBook().getSheet(0).getCell(0, col);
        // AreaPositionManger finds columns by scanning this user object in row 0.
        selectcell.setUserObject("entitysign", entitysign);
        if (dimension != null) {
            selectcell.getDimensions().clear(); // 重复刷新排除
            selectcell.addDimension(ObjectConvertUtils.toIDimension(dimension));
            // Dimension columns get F7 display style 0, select type 0 and a width of 150.
            setColumnF7Style(col, 1, 0, 0);
            setColumnWidth(col, 150);
            // The position key becomes the dimension number unless entitysign is bcm_mergenode.
            if (!"bcm_mergenode".equals(entitysign)) entitysign = dimension.getNumber();
        }
        if (isLock) {
            setColumnLock(col, 1);
        }
        //更新pos缓存
        getAreaPositionManger().resetSignIndex(entitysign, col);

    }

    /**
     * Comes from the index map of header signs, not from the sheet's column count.
     */
    public int getCurrentMaxCol() {
        return getAreaPositionManger().getCurrentMaxCol();
    }

    public String getSpreadkey() {
        return spreadkey;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public Map<String, Integer> getIndexMap() {
        return getAreaPositionManger().createOrGetIndexMap();
    }

    public IFormView getView() {
        return view;
    }

    public void setNeedInvoke(boolean needInvoke) {
        this.needInvoke = needInvoke;
    }

    public IClientViewProxy getClientViewProxy() {
        // Looked up from the view on every call rather than held in a field.
        return view.getService(IClientViewProxy.class);
    }

    private Sheet getEffectSheet() {
        return getSpreadManager().getBook().getSheet(0);
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public Integer getMaxRow() {
        return maxRow;
    }

    final public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public AreaPositionManger getAreaPositionManger() {
        // Built with the SpreadManager set at first use; a later setSpreadManager call does not
        // reach an existing position manager.
        if (pos == null) {
            pos = new AreaPositionManger(getView(), getSpreadManager());
        }
        return pos;
    }


    /**
     * The function receives the queued model or null and returns the model to store; returning
     * null leaves the queue unchanged.
     */
    private void joinActionQuene(String actionSign, Function<ActionModel, ActionModel> function) {
        ActionModel actionModel = function.apply(commonActionQuene.get(actionSign));
        if (actionModel != null) {
            commonActionQuene.put(actionSign, actionModel);
        }
    }


    private void joinSingleCommonActionQuene(String actionSign, Map<String, Object> properties) {
        // The key includes the property map's toString, so it depends on HashMap iteration order.
        String specialKey = actionSign + "_" + properties;
        if (commonActionQuene.containsKey(specialKey)) {
            specialKey = specialKey + "_" + index++;
        }

        CommonActionModel commonActionModel = new CommonActionModel(actionSign);
        commonActionModel.setProperties(properties);
        commonActionQuene.put(specialKey, commonActionModel);
    }

    private void joinBatchCommonActionQuene(String actionSign, Map<String, Object> properties, Consumer<ActionModel> func) {
        BatchActionModel batchActionModel = (BatchActionModel) commonActionQuene.computeIfAbsent(actionSign, a -> new BatchActionModel(actionSign));
        String specialKey = actionSign + "_" + properties;
        CommonActionModel childActionModel = (CommonActionModel) batchActionModel.searchActionBySign(specialKey);
        if (childActionModel == null) {
            childActionModel = new CommonActionModel(specialKey);
            childActionModel.setProperties(properties);
            batchActionModel.addSingleAction(childActionModel);
        }
        if (func != null)
            func.accept(childActionModel);
    }

    private void joinBatchRangeActionQuene(String actionSign, int r, int c, int rc, int cc, Map<String, Object> properties) {
        BatchActionModel batchActionModel = (BatchActionModel) commonActionQuene.computeIfAbsent(actionSign, a -> new BatchActionModel(actionSign));
        // Only the properties string is needed as the key, because the batch itself is already
        // specific to one action sign.
        String specialKey = properties.toString();
        RangeActionModel childActionModel = batchActionModel.searchRangeActionBySign(specialKey);
        if (childActionModel == null) {
            childActionModel = new RangeActionModel(specialKey);
            childActionModel.setProperties(properties);
            batchActionModel.addSingleAction(childActionModel);
        }
        // Duplicate ranges are not filtered here.
        childActionModel.addRange(r, c, rc, cc);
    }

    private void joinRangeActionQuene(String actionSign, int r, int c, int rc, int cc, Map<String, Object> properties) {
        joinRangeActionQuene(actionSign, SetCellStyleMethod.RANGE.k(), r, c, rc, cc, properties);
    }

    private void joinRangeActionQuene(String actionSign, String rangeKey, int r, int c, int rc, int cc, Map<String, Object> properties) {
        // The key joins the action sign, range key and properties, so only calls that match on all
        // three share one entry and pool their ranges.
        String specialKey = actionSign + "_" + rangeKey + "_" + properties;
        RangeActionModel rangeActionModel = (RangeActionModel) commonActionQuene.computeIfAbsent(specialKey, a -> new RangeActionModel(actionSign, rangeKey).setProperties(properties));
        rangeActionModel.addRange(r, c, rc, cc);
    }

    /**
     * Returns the same field as getSpreadkey.
     */
    public String getSpreadKey() {
        return this.spreadkey;
    }


}
