/*
 * Static helpers, with no instances, that report plugins call for the float areas of a spread
 * sheet, where each base point grows along columns (horizontal) or rows and puts its float members
 * on member lines found from inner line offsets. The direction is kept in the page cache under
 * FLOATTYPE; isDirectHoriz reads it back, and the enum refresh and paste methods use it to choose
 * between a row and a column index. Member messages are built by toMsg through
 * collectMemMsgByNumbers, which finds each member by number and, when asked, by name. A paste runs
 * from getCellDynaDimValues to getMemObjMapByCells, then through buildDimMemberGroupByMap into
 * checkAndsaveMember or pasteFloat, and both of these end at the plugin's "pasteFloat" callback.
 * Page cache keys shared with AutoFloatWithoutViewHandle carry edit state between requests: cells
 * to clear, the paste index, the processing flag and the lines whose enums need a refresh.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.EnumStyleCellUtils;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Float logic of a report sheet shared by the report plugins: ordering of areas and base points,
 * the rows (or columns) a float covers, lookup of the members typed or pasted into float lines,
 * and the page-cache state of float edits (direction, cells to clear, enum cells to refresh).
 * Member messages are maps of dimension number to member number to attributes (id, number,
 * name, simplename, isleaf).
 */
public class FloatLogicImpl {

    /**
     * These four keys take their values from AutoFloatWithoutViewHandle, so both classes read and
     * write the same page cache entries.
     */
    public static final String FLOATTYPE = AutoFloatWithoutViewHandle.FLOATTYPE;
    public static final String CLEARDATA = AutoFloatWithoutViewHandle.CLEARDATA;
    public static final String PROCESSING = AutoFloatWithoutViewHandle.PROCESSING;
    public static final String PASTEINDEX = AutoFloatWithoutViewHandle.PASTEINDEX;
    /**
     * Holds a JSON list of line indexes. addToUpdateEnumindex writes it and UpdateEnumByindex
     * removes it.
     */
    public static final String UPDATEENUMINDEX = "updateenumindex";
    /**
     * Holds the byte-serialized map of data type caches that getAllDataType reads and extends.
     */
    private static final String DATATYPECACHE = "DataTypeAcctCacheKey";
    /**
     * Form id of the modal dialog that pasteFloat opens.
     */
    private static final String PASTEFLOAT_FORM = "bcm_pastefloat";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private FloatLogicImpl() {
    }

    // ---------- direction ----------

    public static boolean isDirectHoriz(IPageCache pageCache) {
        // Any value other than "col", including a missing key (null), means a vertical float that
        // grows by rows.
        return "col".equals(pageCache.get(FLOATTYPE));
    }

    public static void cacheFloatType(IPageCache pageCache, boolean isH) {
        // Written as "col" or "row"; isDirectHoriz treats only "col" as horizontal.
        pageCache.put(FLOATTYPE, isH ? "col" : "row");
    }

    // ---------- ordering ----------

    /** Areas in sheet order: by first column for horizontal floats, else by first row. */
    public static List<PositionInfo> sortPositionInfo(Collection<PositionInfo> infos, boolean isDirectHoriz) {
        // Sorts a new list, so the caller's collection keeps its order.
        List<PositionInfo> list = new ArrayList<>(infos);
        // The primary key is the start along the float direction and ties go to the cross
        // coordinate. For example, vertical areas starting at (row 5, col 2) and (row 5, col 0)
        // sort as col 0, then col 2.
        list.sort(Comparator.comparingInt((PositionInfo p) -> isDirectHoriz ? p.getFirstCol() : p.getFirstRow())
                .thenComparingInt(p -> isDirectHoriz ? p.getFirstRow() : p.getFirstCol()));
        return list;
    }

    /** Base points in sheet order of their float ranges. */
    public static List<BasePointInfo> sortBasePoint(Collection<BasePointInfo> basePoints) {
        // A null collection gives an empty list. Each base point is keyed by the start of its
        // dynamic range along its own direction, so with mixed directions a column start is
        // compared with a row start.
        List<BasePointInfo> list = new ArrayList<>(basePoints == null ? new ArrayList<>() : basePoints);
        list.sort(Comparator.comparingInt((BasePointInfo b) -> start(new RangeModel(b.getDynaRange()), b.isDirectHoriz())));
        return list;
    }

    /**
     * Same ordering as sortBasePoint, but applied to the area range of each analysis float area.
     */
    public static List<AnalyFloatAreaInfo> sortAnalyFloatAreaInfo(Collection<AnalyFloatAreaInfo> areas) {
        List<AnalyFloatAreaInfo> list = new ArrayList<>(areas == null ? new ArrayList<>() : areas);
        list.sort(Comparator.comparingInt((AnalyFloatAreaInfo a) -> start(new RangeModel(a.getAreaRange()), a.isDirectHoriz())));
        return list;
    }

    /**
     * X is the column axis and Y the row axis, as getFirstCol and getFirstRow in sortPositionInfo
     * confirm for horizontal floats.
     */
    private static int start(RangeModel range, boolean isH) {
        return isH ? range.getX_start() : range.getY_start();
    }

    // ---------- ranges ----------

    /** The float line indexes (rows, or columns when horizontal) of the float range whose data cells hold no value. */
    public static List<Integer> getHasMemNotValueRC_OutOriRange(SpreadManager sm, PositionInfo ps, BasePointInfo bp) {
        // Lines run over the base point's dynamic range, and their cells are read across the whole
        // area. The base point's member lines are skipped, so the members shown there do not count
        // as values.
        return emptyLines(sm, new RangeModel(bp.getDynaRange()), new RangeModel(ps.getAreaRange()), bp.isDirectHoriz(),
                lineIndexes(bp));
    }

    /**
     * Analysis areas pass no member lines, so every cross cell of the area is checked.
     */
    public static List<Integer> getHasMemNotValueRC_OutOriRange_Analy(SpreadManager sm, PositionInfo ps, AnalyFloatAreaInfo area) {
        return emptyLines(sm, new RangeModel(area.getAreaRange()), new RangeModel(ps.getAreaRange()), area.isDirectHoriz(),
                new HashSet<>());
    }

    /**
     * Each member line sits at the cross-axis start of the dynamic range plus the inner line's
     * offset. For example, a vertical float with X start 2 and offsets 0 and 1 has member columns
     * 2 and 3.
     */
    private static Set<Integer> lineIndexes(BasePointInfo bp) {
        RangeModel range = new RangeModel(bp.getDynaRange());
        Set<Integer> idx = new HashSet<>();
        for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
            idx.add((bp.isDirectHoriz() ? range.getY_start() : range.getX_start()) + line.getOffset());
        }
        return idx;
    }

    /**
     * Both bounds are inclusive; an inverted range yields an empty list.
     */
    private static List<Integer> emptyLines(SpreadManager sm, RangeModel range, RangeModel area, boolean isH, Set<Integer> memberLines) {
        List<Integer> empty = new ArrayList<>();
        Sheet sheet = sm.getEffectiveSheet();
        int from = isH ? range.getX_start() : range.getY_start();
        int to = isH ? range.getX_end() : range.getY_end();
        // A line is empty when no cross cell is a data-domain cell holding a non-null value. The
        // inner loop stops at the first such cell.
        for (int i = from; i <= to; i++) {
            boolean hasValue = false;
            int crossFrom = isH ? area.getY_start() : area.getX_start();
            int crossTo = isH ? area.getY_end() : area.getX_end();
            for (int j = crossFrom; j <= crossTo && !hasValue; j++) {
                if (memberLines.contains(j)) {
                    continue;
                }
                // getCell takes row then column, so in a horizontal float j is the row and i the
                // column.
                Cell cell = isH ? sheet.getCell(j, i) : sheet.getCell(i, j);
                hasValue = cell != null && cell.isMdDataDomain() && !cell.isNullValue();
            }
            if (!hasValue) {
                empty.add(i);
            }
        }
        return empty;
    }

    /** Float line indexes of the range that hold a value in some data cell. */
    public static Set<Integer> matchHasDataRC(SpreadManager sm, RangeModel range, boolean byRow) {
        // A TreeSet gives ascending, duplicate-free indexes.
        Set<Integer> rc = new TreeSet<>();
        sm.getEffectiveSheet().iteratorRangeCells(range, cell -> {
            if (cell.isMdDataDomain() && !cell.isNullValue()) {
                // byRow picks the row index, otherwise the column index, of each data-domain cell
                // that has a value.
                rc.add(byRow ? cell.getRow() : cell.getCol());
            }
        });
        return rc;
    }

    /** The part of the float area covering the given float lines (columns when horizontal, else rows). */
    public static RangeModel getFloatEffRange(SpreadManager sm, List<Integer> indexes) {
        // An empty list gives 0 for both min and max. Only min decides which base point matches.
        int min = indexes.stream().mapToInt(Integer::intValue).min().orElse(0);
        int max = indexes.stream().mapToInt(Integer::intValue).max().orElse(0);
        // The first base point in iteration order whose dynamic range contains min wins. The
        // result spans min to max along the float and the full area across it. For example, a
        // vertical float with indexes [12, 14] in an area of columns 1 to 6 gives columns 1 to 6
        // and rows 12 to 14.
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bp : ps.getBasePoints()) {
                RangeModel dyna = new RangeModel(bp.getDynaRange());
                RangeModel area = new RangeModel(ps.getAreaRange());
                if (bp.isDirectHoriz() && dyna.isColInArea(min)) {
                    return new RangeModel(min, max, area.getY_start(), area.getY_end());
                }
                if (!bp.isDirectHoriz() && dyna.isRowInArea(min)) {
                    return new RangeModel(area.getX_start(), area.getX_end(), min, max);
                }
            }
        }
        // With no matching base point, the indexes are taken as rows over every column of the
        // sheet, with column 0 at the least.
        Sheet sheet = sm.getEffectiveSheet();
        return new RangeModel(0, Math.max(sheet.getMaxColumnCount() - 1, 0), min, max);
    }

    /** The float ranges touched by posted cell commands ("r", "c"). */
    public static List<RangeModel> getRangeByCommands(SpreadManager sm, List<LinkedHashMap<String, Object>> commands) {
        // Each command must carry "r" and "c" values that parse as integers, otherwise an
        // exception is thrown. Commands outside any float are skipped, and two commands on the
        // same line give two equal ranges.
        List<RangeModel> ranges = new ArrayList<>();
        for (Map<String, Object> cmd : commands) {
            int r = Integer.parseInt(cmd.get("r").toString());
            int c = Integer.parseInt(cmd.get("c").toString());
            // Only the command's own line is covered: its column for horizontal floats, its row
            // otherwise.
            BasePointInfo bp = TemplateFloatUtil.getBasePointInfoByRowAndCol(sm, r, c);
            if (bp != null) {
                ranges.add(getFloatEffRange(sm, Collections.singletonList(bp.isDirectHoriz() ? c : r)));
            }
        }
        return ranges;
    }

    /** The float lines an F7 return fills: from the selection start, one line per returned row. */
    public static RangeModel getRangeForF7Back(SpreadManager sm, SpreadSelector selector, Object result) {
        // The base point at the selection start decides the direction; without one, the selection
        // is treated as rows.
        BasePointInfo bp = TemplateFloatUtil.getBasePointInfoByRowAndCol(sm, selector.getStartRow(), selector.getStartCol());
        boolean isH = bp != null && bp.isDirectHoriz();
        int start = isH ? selector.getStartCol() : selector.getStartRow();
        // A selected row collection counts its rows, with at least one; any other result counts as
        // one line.
        int count = result instanceof ListSelectedRowCollection ? Math.max(1, ((ListSelectedRowCollection) result).size()) : 1;
        // The end grows so that every returned row gets a line and never falls short of the
        // selection. For example, start row 10 with selection end 10 and 3 rows gives 10 to 12; a
        // selection end of 14 with 3 rows keeps 14.
        int end = Math.max(isH ? selector.getEndCol() : selector.getEndRow(), start + count - 1);
        List<Integer> idx = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            idx.add(i);
        }
        return getFloatEffRange(sm, idx);
    }

    // ---------- cells ----------

    /**
     * Client values of the float member cells (the cells showing the members of float lines,
     * marked "floatmember"), which the sheet's data cell values leave out.
     */
    public static List<Map<String, Object>> getFloatMdCell(Sheet sheet) {
        List<Map<String, Object>> values = new ArrayList<>();
        sheet.iteratorCells(cell -> {
            // Keeps cells flagged as float member that are not data-domain cells, packed with
            // their current values for the client.
            if (cell.isFloatMember() && !cell.isMdDataDomain()) {
                values.add(SpreadClientInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            }
        });
        return values;
    }

    /** Data cells of float ranges whose line has no float member; their values are cleared (set to null). */
    public static List<Map<String, Object>> getNoMemberCellToClear(SpreadManager sm) {
        // Works per base point and line: a line is left alone when any of its member-line cells
        // carries at least one member.
        List<Map<String, Object>> values = new ArrayList<>();
        Sheet sheet = sm.getEffectiveSheet();
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            RangeModel area = new RangeModel(ps.getAreaRange());
            for (BasePointInfo bp : ps.getBasePoints()) {
                RangeModel dyna = new RangeModel(bp.getDynaRange());
                Set<Integer> memberLines = lineIndexes(bp);
                boolean isH = bp.isDirectHoriz();
                for (int i = start(dyna, isH); i <= (isH ? dyna.getX_end() : dyna.getY_end()); i++) {
                    boolean hasMember = false;
                    for (int line : memberLines) {
                        Cell mc = isH ? sheet.getCell(line, i) : sheet.getCell(i, line);
                        // The |= keeps checking the remaining member lines, but any single cell
                        // with a member is enough.
                        hasMember |= mc != null && !mc.getMemberFromUserObject().isEmpty();
                    }
                    if (hasMember) {
                        continue;
                    }
                    // On a line without members, every non-member, data-domain cell holding a
                    // value is cleared.
                    for (int j = isH ? area.getY_start() : area.getX_start(); j <= (isH ? area.getY_end() : area.getX_end()); j++) {
                        Cell cell = isH ? sheet.getCell(j, i) : sheet.getCell(i, j);
                        if (cell != null && cell.isMdDataDomain() && !memberLines.contains(j) && !cell.isNullValue()) {
                            // The server-side cell is cleared as well, so later reads of the sheet
                            // agree with the update sent to the client.
                            cell.setValue(null);
                            values.add(SpreadClientInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                        }
                    }
                }
            }
        }
        return values;
    }

    /** Keeps the cells whose values must be cleared after the update in the page cache (as "r:c" keys). */
    public static void cacheClearDatas(IPageCache pageCache, List<Cell> cells) {
        // Keys from earlier calls are merged in, so the cache builds up across calls. For example,
        // a cell at row 12, column 3 becomes "12:3" and is added only once.
        List<String> keys = new ArrayList<>();
        String old = pageCache.get(CLEARDATA);
        if (old != null) {
            keys.addAll(SerializationUtils.fromJsonString(old, List.class));
        }
        for (Cell cell : cells) {
            String key = cell.getRow() + ":" + cell.getCol();
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        pageCache.put(CLEARDATA, SerializationUtils.toJsonString(keys));
        // The caller's list is emptied once its cells are cached, so it must be a mutable list.
        cells.clear();
    }

    /** Records a float member cell (as row then col) whose enum cells must be refreshed. */
    public static List<Integer> addToUpdateEnumindex(int row, int col, IPageCache pageCache, List<Integer> indexes) {
        // A null list starts a new one. The list is returned so the caller can keep adding to it;
        // the whole list is re-serialized on every call and may hold duplicates.
        List<Integer> list = indexes == null ? new ArrayList<>() : indexes;
        list.add(isDirectHoriz(pageCache) ? col : row);
        pageCache.put(UPDATEENUMINDEX, SerializationUtils.toJsonString(list));
        return list;
    }

    /**
     * Sets the enumeration styles of the recorded float lines (columns when horizontal, else rows)
     * within the area again, then forgets the lines.
     */
    public static void UpdateEnumByindex(AbstractMultiReportPlugin plugin, List<Integer> indexes, String areaRange) {
        // Nothing is refreshed or removed when no lines were recorded.
        if (indexes == null || indexes.isEmpty()) {
            return;
        }
        // Removes duplicates and keeps first-seen order; for example, [5, 7, 5] becomes [5, 7].
        List<Integer> lines = new ArrayList<>(new LinkedHashSet<>(indexes));
        // Horizontal floats pass the lines as columns and null as rows; vertical floats pass them
        // the other way round.
        if (isDirectHoriz(plugin.getPageCache())) {
            EnumStyleCellUtils.setEnumStyleCell(plugin, plugin.getPageCache(), null, lines, areaRange);
        } else {
            EnumStyleCellUtils.setEnumStyleCell(plugin, plugin.getPageCache(), lines, null, areaRange);
        }
        // Both the caller's list and the cache entry are cleared, so the same lines are not
        // refreshed twice.
        indexes.clear();
        plugin.getPageCache().remove(UPDATEENUMINDEX);
    }

    /** True when the cell's float member is not a leaf member. */
    public static boolean checkCellIsUnLeaf(Cell cell, Map<String, Map<String, Map<String, String>>> result, String dimNumber) {
        // A null dimNumber checks the cell's members of every dimension.
        for (IDimMember member : cell.getMemberFromUserObject()) {
            String dim = member.getDimension().getNumber();
            if (dimNumber != null && !dimNumber.equals(dim)) {
                continue;
            }
            // Looks up result[dimension][member number]. A member missing from result is not
            // reported as non-leaf.
            Map<String, String> msg = result == null || result.get(dim) == null ? null : result.get(dim).get(member.getNumber());
            // toMsg stores isleaf as String.valueOf of a boolean, so only the exact text "false"
            // matches.
            if (msg != null && "false".equals(msg.get("isleaf"))) {
                return true;
            }
        }
        return false;
    }

    /** Rows (or columns) hidden by a float filter of the tool bar; "bar_allfloat" with showAll shows every float line again. */
    public static void hideArea(SpreadManager sm, String itemKey, IClientViewProxy proxy, boolean showAll) {
        // Chooses lines per base point. showAll or "bar_floatarea" takes every float line;
        // "bar_txtfloat" takes lines whose values are all text; "bar_nullzerofloat" takes lines
        // with no value or only zero data values. Any other key takes none.
        Sheet sheet = sm.getEffectiveSheet();
        List<Integer> rows = new ArrayList<>();
        List<Integer> cols = new ArrayList<>();
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            RangeModel area = new RangeModel(ps.getAreaRange());
            for (BasePointInfo bp : ps.getBasePoints()) {
                boolean isH = bp.isDirectHoriz();
                RangeModel dyna = new RangeModel(bp.getDynaRange());
                Set<Integer> memberLines = lineIndexes(bp);
                for (int i = start(dyna, isH); i <= (isH ? dyna.getX_end() : dyna.getY_end()); i++) {
                    // When every line is taken, the cell scan is skipped.
                    boolean hide = showAll || "bar_floatarea".equals(itemKey);
                    if (!hide) {
                        boolean allText = true;
                        boolean allZero = true;
                        boolean any = false;
                        for (int j = isH ? area.getY_start() : area.getX_start(); j <= (isH ? area.getY_end() : area.getX_end()); j++) {
                            Cell cell = isH ? sheet.getCell(j, i) : sheet.getCell(i, j);
                            // Member lines and null cells are ignored, so only the line's data and
                            // text values decide.
                            if (cell == null || memberLines.contains(j) || cell.isNullValue()) {
                                continue;
                            }
                            any = true;
                            Object v = cell.getValue();
                            // Text means the value is not a Number and its string does not parse
                            // as a BigDecimal; for example, "abc" is text and "12" is not.
                            allText &= !(v instanceof Number) && !isNumeric(v.toString());
                            // Zero needs a data-domain cell with a numeric value whose sign is 0,
                            // so "0.00" counts. Any value in a non-data cell makes the line
                            // non-zero.
                            allZero &= cell.isMdDataDomain() && isNumeric(v.toString())
                                    && new BigDecimal(v.toString().trim()).signum() == 0;
                        }
                        // A line with no values is not text-only but does count as null-or-zero.
                        hide = "bar_txtfloat".equals(itemKey) ? any && allText : "bar_nullzerofloat".equals(itemKey) && (!any || allZero);
                    }
                    if (hide) {
                        (isH ? cols : rows).add(i);
                    }
                }
            }
        }
        // The visibility sent equals showAll: with showAll the chosen lines are shown, otherwise
        // they are hidden.
        boolean visible = showAll;
        if (!rows.isEmpty()) {
            Map<String, Object> param = new HashMap<>(2);
            param.put("rows", rows);
            param.put("value", visible);
            // One client call covers all rows and one covers all columns; each is skipped when its
            // list is empty.
            SpreadClientInvoker.invokeMethod(proxy, "setRowsVisible", "report", param);
        }
        if (!cols.isEmpty()) {
            Map<String, Object> param = new HashMap<>(2);
            param.put("cols", cols);
            param.put("value", visible);
            SpreadClientInvoker.invokeMethod(proxy, "setColumnsVisible", "report", param);
        }
    }

    /**
     * Parses the trimmed text as a BigDecimal, so "1e3" and " 5 " count as numeric.
     */
    private static boolean isNumeric(String s) {
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The Process member of the sheet: from the filter, else from the member cells of the float areas; null when none. */
    public static String getBpNumber(SpreadManager sm) {
        // A Process member in the filter takes precedence over the sheet cells.
        String filterMember = sm.getFilter() == null ? null : sm.getFilter().getDimMember(PresetConstant.PROCESS_DIM);
        if (filterMember != null) {
            return filterMember;
        }
        Sheet sheet = sm.getEffectiveSheet();
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            // Only float areas are scanned, row by row and then column by column; the first
            // Process member found is returned.
            if (!ps.isFloatPosition()) {
                continue;
            }
            RangeModel area = new RangeModel(ps.getAreaRange());
            for (int r = area.getY_start(); r <= area.getY_end(); r++) {
                for (int c = area.getX_start(); c <= area.getX_end(); c++) {
                    Cell cell = sheet.getCell(r, c);
                    if (cell == null) {
                        continue;
                    }
                    for (IDimMember m : cell.getMemberFromUserObject()) {
                        if (PresetConstant.PROCESS_DIM.equals(m.getDimension().getNumber())) {
                            return m.getNumber();
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The members of mem2dim (dimension number to member number) in the dimension order of the area. */
    public static List<String> sortMemByDim(SpreadManager sm, Map<String, String> mem2dim, PositionInfo ps) {
        // Dimensions come first in the order their members appear in the area's cells, then any
        // remaining ones sorted by dimension number; done keeps each dimension once. For example,
        // with {Entity, Account, Year} and an area showing Account before Entity, the order is
        // Account, Entity, Year.
        List<String> members = new ArrayList<>(mem2dim.size());
        Set<String> done = new HashSet<>();
        // With no area, only the order by dimension number applies.
        if (ps != null) {
            Sheet sheet = sm.getEffectiveSheet();
            RangeModel area = new RangeModel(ps.getAreaRange());
            sheet.iteratorRangeCells(area, cell -> cell.getMemberFromUserObject().forEach(m -> {
                String dim = m.getDimension().getNumber();
                if (mem2dim.containsKey(dim) && done.add(dim)) {
                    members.add(mem2dim.get(dim));
                }
            }));
        }
        mem2dim.entrySet().stream().sorted(Map.Entry.comparingByKey()).filter(e -> done.add(e.getKey()))
                .forEach(e -> members.add(e.getValue()));
        return members;
    }

    // ---------- data types ----------

    public static HashMap<String, DataTypeAcctCacheInfo> getAllDataType(IPageCache pageCache, SpreadManager sm, TemplateModel template) {
        // Delegates using the template's model id.
        return getAllDataType(pageCache, sm, template.getModelId());
    }

    /** The data type caches of the model's data type dimensions, kept in the page cache. */
    public static HashMap<String, DataTypeAcctCacheInfo> getAllDataType(IPageCache pageCache, SpreadManager sm, long modelId) {
        // Works on a copy of the cached map, adds an entry for each data type dimension of the
        // model that is missing, and writes the map back only when something was added. Entries
        // already cached stay.
        String serial = pageCache.get(DATATYPECACHE);
        HashMap<String, DataTypeAcctCacheInfo> map = serial == null ? new HashMap<>(16)
                : new HashMap<>((Map<String, DataTypeAcctCacheInfo>) ObjectSerialUtil.deSerializedBytes(serial));
        boolean added = false;
        for (String dim : AutoFloatWithoutViewHandle.getDataTypeDimNums(modelId)) {
            if (!map.containsKey(dim)) {
                map.put(dim, new DataTypeAcctCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim));
                added = true;
            }
        }
        if (added) {
            pageCache.put(DATATYPECACHE, ObjectSerialUtil.toByteSerialized(map));
        }
        return map;
    }

    // ---------- members ----------

    private static Map<String, String> toMsg(IDNumberTreeNode node) {
        // The simple name falls back to the name when the node has no "simplename" property; id
        // and isleaf are stored as strings.
        Map<String, String> msg = new HashMap<>(8);
        msg.put("id", String.valueOf(node.getId()));
        msg.put("number", node.getNumber());
        msg.put("name", node.getName());
        Object simple = node.getProperty("simplename");
        msg.put("simplename", simple == null ? node.getName() : simple.toString());
        msg.put("isleaf", String.valueOf(node.isLeaf()));
        return msg;
    }

    /** Messages of the members with the ids in one dimension. */
    public static Map<String, Map<String, Map<String, String>>> collectMemMsg(String dimNum, List<Long> ids, long modelId) {
        // The result always holds dimNum, even when no id is found. Ids that are missing or
        // resolve to NotFoundTreeNode are skipped, and found members are keyed by member number.
        Map<String, Map<String, Map<String, String>>> result = new HashMap<>(2);
        Map<String, Map<String, String>> mems = result.computeIfAbsent(dimNum, k -> new HashMap<>(16));
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        for (Long id : ids) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, entity, id);
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                mems.put(node.getNumber(), toMsg(node));
            }
        }
        return result;
    }

    /** Messages of the members on the sheet's cells. */
    public static Map<String, Map<String, Map<String, String>>> collectMemMsg(SpreadManager sm, long modelId) {
        Map<String, Set<String>> numbers = new HashMap<>(8);
        // Groups the member numbers of every cell by dimension and looks them up by number only.
        sm.getEffectiveSheet().iteratorCells(cell -> cell.getMemberFromUserObject().forEach(
                m -> numbers.computeIfAbsent(m.getDimension().getNumber(), k -> new HashSet<>()).add(m.getNumber())));
        return collectMemMsgByNumbers(numbers, modelId, false);
    }

    /** Messages of the members of the base point's float dimensions found in the query rows and in the common filter. */
    public static Map<String, Map<String, Map<String, String>>> collectMemMsg(List<Row> rows, BasePointInfo bp, long modelId,
            Map<String, String> commonFilterDim2MembNums) {
        // Row values are read from the column named by each float dimension's number, and null
        // values are skipped. The common filter adds one member number per dimension.
        Map<String, Set<String>> numbers = new HashMap<>(8);
        for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
            String dim = line.getDimension().getNumber();
            Set<String> set = numbers.computeIfAbsent(dim, k -> new HashSet<>());
            for (Row row : rows) {
                String v = row.getString(dim);
                if (v != null) {
                    set.add(v);
                }
            }
        }
        if (commonFilterDim2MembNums != null) {
            commonFilterDim2MembNums.forEach((dim, num) -> numbers.computeIfAbsent(dim, k -> new HashSet<>()).add(num));
        }
        return collectMemMsgByNumbers(numbers, modelId, false);
    }

    private static Map<String, Map<String, Map<String, String>>> collectMemMsgByNumbers(Map<String, Set<String>> numbers,
            long modelId, boolean byName) {
        // With byName set, all nodes of a dimension are loaded once, and the first node whose name
        // equals the input is used when the number lookup fails. A found member is stored under
        // both the input and its real number. For example, input "Cash" matching member "1001" is
        // stored under "Cash" and "1001".
        Map<String, Map<String, Map<String, String>>> result = new HashMap<>(numbers.size());
        String modelNumber = MemberReader.findModelNumberById(modelId);
        numbers.forEach((dim, nums) -> {
            Map<String, Map<String, String>> mems = result.computeIfAbsent(dim, k -> new HashMap<>(16));
            Collection<IDNumberTreeNode> all = byName ? MemberReader.getAllNodeByDimNum(dim, modelNumber) : null;
            for (String num : nums) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, num);
                if ((node == null || node == IDNumberTreeNode.NotFoundTreeNode) && all != null) {
                    node = all.stream().filter(n -> num.equals(n.getName())).findFirst().orElse(null);
                }
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                    Map<String, String> msg = toMsg(node);
                    mems.put(num, msg);
                    mems.put(node.getNumber(), msg);
                }
            }
        });
        return result;
    }

    /**
     * Keeps the text before the first '|', after trimming the whole value; for example,
     * "1001|Cash" gives "1001".
     */
    private static String valueNumber(Object v) {
        String s = v.toString().trim();
        int idx = s.indexOf('|');
        return idx >= 0 ? s.substring(0, idx) : s;
    }

    /** Pasted values of an extension area by the dimension of their column. */
    public static HashMultimap<String, String> getCellDynaDimValues(List<LinkedHashMap<String, Object>> values, PositionInfo ps,
            SpreadManager sm, long modelId) {
        // Null values and cells without an extension head field are skipped. Values are grouped
        // under the number of the dimension bound to that field, and the multimap drops duplicates
        // within a dimension.
        HashMultimap<String, String> dims = HashMultimap.create();
        for (Map<String, Object> v : values) {
            if (v.get("v") == null) {
                continue;
            }
            int r = Integer.parseInt(v.get("r").toString());
            int c = Integer.parseInt(v.get("c").toString());
            String field = sm.getExtHeadCol2(r, c);
            if (field == null) {
                continue;
            }
            DynamicObject dimDy = TemplateFloatUtil.getExtNumWithDim(modelId, field).getDimDy();
            if (dimDy != null) {
                dims.put(dimDy.getString("number"), valueNumber(v.get("v")));
            }
        }
        return dims;
    }

    /** Pasted values of float lines by the dimension of their line. */
    public static HashMultimap<String, String> getCellDynaDimValues(List<LinkedHashMap<String, Object>> values, BasePointInfo bp,
            PositionInfo ps) {
        HashMultimap<String, String> dims = HashMultimap.create();
        // A null base point yields an empty multimap.
        if (bp == null) {
            return dims;
        }
        RangeModel dyna = new RangeModel(bp.getDynaRange());
        for (Map<String, Object> v : values) {
            if (v.get("v") == null) {
                continue;
            }
            int r = Integer.parseInt(v.get("r").toString());
            int c = Integer.parseInt(v.get("c").toString());
            for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
                // A pasted cell counts when its cross coordinate equals a member line. For
                // example, in a vertical float with X start 2 and offset 1, a value at column 3
                // goes under that inner line's dimension.
                int lineIdx = (bp.isDirectHoriz() ? dyna.getY_start() : dyna.getX_start()) + line.getOffset();
                if ((bp.isDirectHoriz() ? r : c) == lineIdx && line.getDimension() != null) {
                    dims.put(line.getDimension().getNumber(), valueNumber(v.get("v")));
                }
            }
        }
        return dims;
    }

    public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(Multimap<String, String> dimValues,
            PositionInfo ps, TemplateModel template, boolean onlyNumber) {
        // onlyNumber turns off the name lookup.
        return collectMemMsgByNumbers(asSets(dimValues), template.getModelId(), !onlyNumber);
    }

    private static Map<String, Set<String>> asSets(Multimap<String, String> dimValues) {
        Map<String, Set<String>> sets = new HashMap<>(4);
        // A LinkedHashSet per dimension keeps the multimap's value order.
        dimValues.asMap().forEach((dim, values) -> sets.put(dim, new LinkedHashSet<>(values)));
        return sets;
    }

    /** Messages of the pasted values, matched by number or by name. */
    public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(Multimap<String, String> dimValues,
            TemplateModel template) {
        // Always matches by name as well as by number.
        return collectMemMsgByNumbers(asSets(dimValues), template.getModelId(), true);
    }

    /** The member numbers each float dimension of the base point may take. */
    public static Map<String, Set<String>> getInScopeMember(SpreadManager sm, BasePointInfo bp, long modelId) {
        // Unions the allowed numbers of the inner lines per dimension and skips lines without a
        // dimension. An empty set is later treated as no restriction.
        Map<String, Set<String>> scope = new HashMap<>(4);
        if (bp == null) {
            return scope;
        }
        for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
            if (line.getDimension() != null) {
                scope.computeIfAbsent(line.getDimension().getNumber(), k -> new HashSet<>())
                        .addAll(TemplateFloatUtil.getNumbersByInnerInfo(line, modelId));
            }
        }
        return scope;
    }

    /** Member records of the selected ids in the member tree of the dimension. */
    public static Map<Long, DynamicObject> getDyObjMapByid(ListSelectedRowCollection coll, String dimNumber, SpreadManager sm,
            long modelId) {
        // Loads by the selected primary keys within the model. Ids without a record are simply
        // absent from the map.
        Map<Long, DynamicObject> map = new HashMap<>(coll.size());
        List<Object> ids = coll.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObject[] dys = BusinessDataServiceHelper.load(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number,name",
                new QFilter[] { new QFilter("id", "in", ids), new QFilter("model", "=", modelId) });
        for (DynamicObject dy : dys) {
            map.put(dy.getLong("id"), dy);
        }
        return map;
    }

    /**
     * Returns true without touching the cell when dimNum is neither bound to an extension
     * dimension nor a dimension of the model. Otherwise it checks the input with no scope and no
     * inner line.
     */
    public static boolean buildDimMemberGroupByMap(Map<String, Map<String, Map<String, String>>> result, String dimNum,
            String input, Cell cell, long modelId, List<String> nonmember) {
        // a column of an extension area that is no dimension and bound to none holds a value, not a member
        if (TemplateFloatUtil.getExtNumWithDim(modelId, dimNum).getDimDy() == null
                && !MemberReader.getDimNumberMapNameById(modelId).containsKey(dimNum)) {
            return true;
        }
        return buildDimMemberGroupByMap(result, null, dimNum, input, cell, modelId, null, nonmember);
    }

    /**
     * Puts the member typed as input (number or name) on the cell when it is known and, with a scope, inside it; otherwise
     * the cell loses its members, the input goes to nonmember and false is returned.
     */
    public static boolean buildDimMemberGroupByMap(Map<String, Map<String, Map<String, String>>> result,
            Map<String, Set<String>> scope, String dimNum, String input, Cell cell, long modelId, BasePointInnerLineInfo inner,
            List<String> nonmember) {
        // A miss in result triggers a lookup by number and then by name, and the found message is
        // cached into result when result is not null.
        Map<String, String> msg = result == null || result.get(dimNum) == null ? null : result.get(dimNum).get(input);
        if (msg == null) {
            msg = collectMemMsgByNumbers(Collections.singletonMap(dimNum, Collections.singleton(input)),
                    modelId, true).get(dimNum).get(input);
            if (msg != null && result != null) {
                result.computeIfAbsent(dimNum, k -> new HashMap<>(8)).put(input, msg);
            }
        }
        Set<String> allowed = scope == null ? null : scope.get(dimNum);
        // The scope is matched against the member's real number, so an input given by name is
        // checked through its number. A missing or empty scope allows any known member.
        boolean valid = msg != null && (allowed == null || allowed.isEmpty() || allowed.contains(msg.get("number")));
        if (!valid) {
            // Each rejected input is added to nonmember once.
            if (nonmember != null && !nonmember.contains(input)) {
                nonmember.add(input);
            }
            if (cell != null) {
                // On failure the cell loses all of its members, not only those of this dimension.
                cell.clearMembersOfUserObject();
            }
            return false;
        }
        if (cell != null) {
            // The inner line's dimension is used when present; otherwise a dimension is built from
            // dimNum and its entity number.
            IDimension dim = inner != null && inner.getDimension() != null ? inner.getDimension()
                    : new Dimension(dimNum, dimNum, DimEntityNumEnum.getEntieyNumByNumber(dimNum));
            DimMember member = new DimMember(msg.get("name"), msg.get("number"),
                    msg.get("simplename"), dim);
            // The id comes back from the string stored by toMsg.
            member.setId(Long.valueOf(msg.get("id")));
            cell.addDim2UserObject(member);
        }
        return true;
    }

    // ---------- paste of float members ----------

    /** Saves the pasted members that exist and are in scope straight into the float lines, as an F7 return would. */
    public static void checkAndsaveMember(AbstractMultiReportPlugin plugin, String rect, SpreadManager sm, NotifyEvent e,
            IPageCache pageCache, Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> scope) {
        // The event parameter is taken to be a SpreadPostDataInfo whose values are the pasted
        // cells.
        checkAndsaveMember(plugin, rect, sm, ((SpreadPostDataInfo) e.getParam()).getValues(), pageCache, result, scope);
    }

    /** As above, for the pasted values themselves (each with r, c and v). */
    public static void checkAndsaveMember(AbstractMultiReportPlugin plugin, String rect, SpreadManager sm,
            List<LinkedHashMap<String, Object>> values, IPageCache pageCache, Map<String, Map<String, Map<String, String>>> result,
            Map<String, Set<String>> scope) {
        // Builds one selected row per valid pasted value. The rows are handed straight to the
        // plugin's "pasteFloat" callback, as the paste dialog's return would be.
        boolean isH = isDirectHoriz(pageCache);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        String pasteIndex = null;
        for (Map<String, Object> v : values) {
            if (v.get("v") == null) {
                continue;
            }
            int r = Integer.parseInt(v.get("r").toString());
            int c = Integer.parseInt(v.get("c").toString());
            // Cells without float settings are skipped, and only the first inner line's dimension
            // is used.
            BasePointInnerLineInfo[] inner = TemplateFloatUtil.findInnerInfoFromFolatSetting(sm, r, c);
            if (inner == null || inner.length == 0) {
                continue;
            }
            String dimNum = inner[0].getDimension().getNumber();
            String number = valueNumber(v.get("v"));
            // With a null cell the sheet is not changed; rejected inputs go to a throwaway list.
            // On success the member's message is in result.
            if (buildDimMemberGroupByMap(result, scope, dimNum, number, null, plugin.getModelId(), inner[0], new ArrayList<>())) {
                ListSelectedRow row = new ListSelectedRow(Long.valueOf(result.get(dimNum).get(number).get("id")));
                // The row key is the float line index: the column for horizontal floats, the row
                // otherwise.
                row.setRowKey(isH ? c : r);
                rows.add(row);
                // Ends as the cross index of the last valid value. For example, a vertical paste
                // at row 8, column 3 gives row key 8 and paste index "3".
                pasteIndex = String.valueOf(isH ? r : c);
            }
        }
        // When no value is valid, nothing is cached and no callback runs.
        if (rows.isEmpty()) {
            return;
        }
        pageCache.put(PASTEINDEX, pasteIndex);
        plugin.closedCallBack(new ClosedCallBackEvent(plugin, "pasteFloat", rows));
    }

    /** Opens the paste dialog of float members, where missing members can be added or matched; it returns to "pasteFloat". */
    public static void pasteFloat(AbstractMultiReportPlugin plugin, String rect, SpreadManager sm, NotifyEvent e,
            IPageCache pageCache, Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> scope) {
        pasteFloat(plugin, rect, sm, ((SpreadPostDataInfo) e.getParam()).getValues(), pageCache, result, scope);
    }

    /** As above, for the pasted values themselves (each with r, c and v). */
    public static void pasteFloat(AbstractMultiReportPlugin plugin, String rect, SpreadManager sm, List<LinkedHashMap<String, Object>> values,
            IPageCache pageCache, Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> scope) {
        // Only the first value decides the dimension, the inner line and the paste index.
        if (values.isEmpty()) {
            return;
        }
        Map<String, Object> first = values.get(0);
        int r = Integer.parseInt(first.get("r").toString());
        int c = Integer.parseInt(first.get("c").toString());
        BasePointInnerLineInfo[] inner = TemplateFloatUtil.findInnerInfoFromFolatSetting(sm, r, c);
        if (inner == null || inner.length == 0) {
            return;
        }
        boolean isH = isDirectHoriz(pageCache);
        String dimNum = inner[0].getDimension().getNumber();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(PASTEFLOAT_FORM);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("dinemsionumber", dimNum);
        param.setCustomParam("dinemsionrntity", DimEntityNumEnum.getEntieyNumByNumber(dimNum));
        // Values, scope and inner line are passed as serialized bytes and result as JSON; a null
        // scope becomes an empty map.
        param.setCustomParam("value", ObjectSerialUtil.toByteSerialized(new ArrayList<>(values)));
        param.setCustomParam("isDirectHoriz", isH);
        param.setCustomParam("scope", ObjectSerialUtil.toByteSerialized(scope == null ? new HashMap<>() : new HashMap<>(scope)));
        param.setCustomParam("result", SerializationUtils.toJsonString(result));
        param.setCustomParam("innerinfo", ObjectSerialUtil.toByteSerialized(inner[0]));
        param.setCustomParam("selectarea", rect);
        param.setCloseCallBack(new CloseCallBack(plugin, "pasteFloat"));
        // The processing flag and the paste index are cached before the form is shown. The paste
        // index is the cross index of the first value.
        pageCache.put(PROCESSING, "true");
        pageCache.put(PASTEINDEX, String.valueOf(isH ? r : c));
        // Closing the modal dialog calls the plugin back with "pasteFloat".
        plugin.getView().showForm(param);
    }

    /**
     * The pasted values that are already members of the dimension (by number or name): those known in result, then those
     * the member table of the dimension holds in the model.
     */
    public static List<String> getExistMems(long modelId, String dimEntity, String dimNum,
            Map<String, Map<String, Map<String, String>>> result, String[] values) {
        // Values known in result come first in input order, then the unknown values that one query
        // finds by number or name within the model and dimension. For example, values A, B, C with
        // B known and C found by name give [B, C].
        Map<String, Map<String, String>> known = result == null ? null : result.get(dimNum);
        List<String> exist = new ArrayList<>(values.length);
        List<String> unknown = new ArrayList<>(values.length);
        for (String value : values) {
            (known != null && known.containsKey(value) ? exist : unknown).add(value);
        }
        if (!unknown.isEmpty()) {
            Set<String> found = new HashSet<>(16);
            for (DynamicObject dy : QueryServiceHelper.query(dimEntity, "number,name",
                    new QFilter[] { new QFilter("model", "=", modelId), new QFilter("dimension.number", "=", dimNum),
                            new QFilter("number", "in", unknown).or(new QFilter("name", "in", unknown)) })) {
                // Both the number and the name of each record are kept, so an input matching
                // either one counts as existing.
                found.add(dy.getString("number"));
                found.add(dy.getString("name"));
            }
            unknown.stream().filter(found::contains).forEach(exist::add);
        }
        return exist;
    }

    /** The member new float members go under: the member added to itself for DirectChild, its parent for Brother. */
    public static Long getRealParent(long modelId, String dimEntity, String dimNum, String addOfNumber,
            MembAddPositionEnum position) {
        // Returns 0 when the member is not found. Brother returns its parent id; DirectChild and
        // every other position return its own id.
        DynamicObject addOf = QueryServiceHelper.queryOne(dimEntity, "id,parent",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("dimension.number", "=", dimNum),
                        new QFilter("number", "=", addOfNumber) });
        if (addOf == null) {
            return 0L;
        }
        return MembAddPositionEnum.Brother == position ? addOf.getLong("parent") : addOf.getLong("id");
    }

    // ---------- tips ----------

    /** Notes an edited float data cell whose line has no float member yet. */
    public static void showTip(AbstractMultiReportPlugin plugin, SpreadManager sm, Cell cell, List<Object> tips) {
        // No tip for cells outside floats, for null values or for cells on member lines.
        BasePointInfo bp = TemplateFloatUtil.getBasePointInfoByRowAndCol(sm, cell.getRow(), cell.getCol());
        if (bp == null || cell.isNullValue() || lineIndexes(bp).contains(bp.isDirectHoriz() ? cell.getRow() : cell.getCol())) {
            return;
        }
        Sheet sheet = sm.getEffectiveSheet();
        for (int line : lineIndexes(bp)) {
            // Looks at the member cell on the same float line: same column in a horizontal float,
            // same row in a vertical one.
            Cell mc = bp.isDirectHoriz() ? sheet.getCell(line, cell.getCol()) : sheet.getCell(cell.getRow(), line);
            if (mc != null && !mc.getMemberFromUserObject().isEmpty()) {
                return;
            }
        }
        // The cell's Excel-style address is collected for the caller to report.
        tips.add(cell.getExcelAxis());
    }

    /**
     * Shows a fixed, localized notification, loaded by resource key, asking the user to choose
     * float members because data cannot be saved without them.
     */
    public static void showTip2(AbstractMultiReportPlugin plugin) {
        plugin.getView().showTipNotification(ResManager.loadKDString("请选择浮动成员，若未选择，数据将无法保存。", "FloatLogicImpl_1",
                "fi-bcm-formplugin"));
    }
}
