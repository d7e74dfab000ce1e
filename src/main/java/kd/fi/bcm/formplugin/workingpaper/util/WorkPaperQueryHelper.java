/*
 * Turns a working-paper template sheet held in a SpreadManager into a query-ready sheet. Template
 * columns are split into debit/credit pairs and copied once per effective child organization. An
 * organization row and the new columns are inserted, row and column headers are rebuilt, and
 * lifted formulas and merged regions are moved to their new places. Steps share commonFilterMap
 * (entity number to member number and id), changMap (intermediate results under the KEY_
 * constants), newColumnList and tempRangeModel. Callers run initCommonFilterMap, then initSMForWp,
 * then a data refresh, then handleDebitCreditColum. With a plugin, changes also go to the client
 * control; without one, spans are collected in changMap.
 */
package kd.fi.bcm.formplugin.workingpaper.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.util.WpFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperQueryAnalysisPlugin;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.version.WorkPaperSnapshotService;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Instances hold per-build state in their fields, and sheet 0 of sm is the only sheet any method
 * reads or writes.
 */
public class WorkPaperQueryHelper {

    /**
     * Key of the sheet-0 user object that holds the Base64-serialized template column list. It is
     * also the suffix of the page-cache key under which the expanded column list is cached.
     */
    private static final String COLUMN_LIST = "column_list";

    /**
     * Field name of the organization short name, used both in the entity query and as a key in
     * column header maps.
     */
    private static final String SIMPLE_NAME = "simplename";

    /**
     * Written by initSMForWp after all insertions: the index of the last sheet row, which is the
     * row count minus one.
     */
    private static final String KEY_MAXROW = "maxRow";

    /**
     * Index of the last sheet column (the column count minus one), stored beside the last row
     * index.
     */
    private static final String KEY_MAXCOL = "maxcol";

    /**
     * List of packed cell maps for cells outside the data body whose formula begins with
     * newrptinfo. initEffCells fills it; mergeFormulaAndValueCell turns the entries into merges
     * and then removes the key.
     */
    private static final String KEY_EFFCELLS = "effCells";

    /**
     * Merged regions copied from the template spread JSON, where each map holds row, rowCount, col
     * and colCount. updateSpans shifts these maps in place for the inserted row and columns.
     */
    private static final String KEY_SPANS = "spans";

    /**
     * Content of each template span's top-left cell, keyed by getSpanVFSign, so updateSpans can
     * write it back at the shifted anchor.
     */
    private static final String KEY_SPANS_VALUES = "spansValues";

    /**
     * Excel-only formulas lifted out of the template, grouped by template column number, or by
     * column index string for positions outside the area. fillFormula consumes them, and the key
     * is removed at the end of initSMForWp.
     */
    private static final String KEY_FORMULAS = "formulas";

    /**
     * 未根据没有合并成员生成行按钮前的列表
     */
    private static final String KEY_TEMPLATE_COLUMN = "template_column";


    /**
     * Client control key; it is null in the headless snapshot path, where no client call is made.
     */
    protected String spreadKey;

    /**
     * Template definition whose area range entries give the row dimensions and the template data
     * area.
     */
    protected TemplateModel template;

    /**
     * Sheet model changed in place; getSm returns this same object after initSMForWp.
     */
    protected SpreadManager sm;

    /**
     * Keyed by dimension entity number, such as bcm_model or bcm_entitymembertree; each pair is
     * the member number followed by the member id. getEntityId and getEntityNumber read it,
     * falling back to 0 and an empty string.
     */
    protected Map<String, Pair<String, Long>> commonFilterMap = new HashMap<>(16);

    /**
     * When null, every method skips client calls and page-cache access, and merge results are
     * returned through changMap under the span key.
     */
    protected WorkPaperQueryAnalysisPlugin plugin;

    /**
     * 组织的展示样式
     */
    protected DimensionMemberDisplayTypeEnum orgDisplayType;

    /**
     * 行维度和列维度的展示样式
     */
    protected DimensionMemberDisplayTypeEnum rowColDimensionDisplayType;


    /**
     * Scratch area passed between the steps of initSMForWp and exposed by getSpreadJsonChange. The
     * effCells, template column and formulas keys are removed once the build ends, while spans,
     * span values and the insert keys remain.
     */
    private Map<String, Object> changMap = new HashMap<>(8);


    /**
     * Expanded column list after organization copies are added; getNewColumnList restores it
     * lazily from the page cache.
     */
    private List<Column> newColumnList;

    /**
     * Bounds of the template area before expansion, recorded by the list overload of getAreaRange.
     * fillFormula and getCurrectFormula compare columns against its end to shift references that
     * lie right of the template.
     */
    private RangeModel tempRangeModel;

    /**
     * Calls initCommonFilterMap(null). With a plugin, this builds the filter map from the page
     * cache, the report parameters and the page dimensions; without one, the map stays empty until
     * a later call passes a filled map. The display type is then read from sheet 0.
     */
    public WorkPaperQueryHelper(WorkPaperQueryAnalysisPlugin plugin, String spreadKey, TemplateModel template, SpreadManager sm) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
        this.template = template;
        this.sm = sm;
        initCommonFilterMap(null);
        initRowColDimensionDisplayType();
    }

    public WorkPaperQueryAnalysisPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(WorkPaperQueryAnalysisPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Takes the first member in the list whose dimension number equals dimNum, resolves it in the
     * model's member cache and builds its header map. An empty list, an absent dimension or an
     * unknown member all give an empty map, so callers test for emptiness.
     */
    public static Map<String, Object> getHeadMap(List<IDimMember> userObject, String dimNum, String modelNum) {
        if (CollectionUtils.isNotEmpty(userObject)) {
            Optional<IDimMember> optional = userObject.stream().filter(d -> d.getDimension().getNumber().equals(dimNum)).findFirst();
            if (optional.isPresent()) {
                String memNum = optional.get().getNumber();
                IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNum, memNum);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    return MDQADataQueryHelper.getHeadMap(node, new HashMap<>(16));
                }
            }
        }
        return new HashMap<>(16);
    }

    public TemplateModel getTemplate() {
        return template;
    }

    public SpreadManager getSm() {
        return sm;
    }

    public RangeModel getTempRangeModel() {
        return tempRangeModel;
    }

    public void setTempRangeModel(RangeModel tempRangeModel) {
        this.tempRangeModel = tempRangeModel;
    }


    /**
     * Deserializes the stored bytes on every call, so each caller gets its own list and changing
     * it leaves the stored copy alone. Returns an empty list when nothing was stored, or after
     * initSMForWp has removed the key.
     */
    public List<Column> getTemplateColumnList() {
        if (changMap.get(KEY_TEMPLATE_COLUMN) != null) {
            return (List<Column>) ObjectSerialUtil.deSerializedBytes(changMap.get(KEY_TEMPLATE_COLUMN).toString());
        }
        return new ArrayList<>(16);
    }

    /**
     * Null or empty lists are ignored, so any previously stored list stays in place.
     */
    public void setTemplateColumnList(List<Column> columnList) {
        if (columnList != null && !columnList.isEmpty()) {
            this.changMap.put(KEY_TEMPLATE_COLUMN, ObjectSerialUtil.toByteSerialized(columnList));
        }
    }

    /**
     * Loads from the page cache only while the field is null and a plugin exists. With neither a
     * cached value nor a plugin it returns null, and later calls try the cache again.
     */
    public List<Column> getNewColumnList() {
        if (newColumnList == null && plugin != null) {
            String cacheKey = plugin.getCacheKey(COLUMN_LIST);
            if (StringUtils.isNotEmpty(plugin.getPageCache().get(cacheKey))) {
                newColumnList = (List<Column>) SerializationUtils.deSerializeFromBase64(plugin.getPageCache().get(cacheKey));
            }
        }
        return newColumnList;
    }

    public final void setNewColumnList(List<Column> newColumnList) {
        this.newColumnList = newColumnList;
    }

    public Map<String, Object> getSpreadJsonChange() {
        return this.changMap;
    }

    /**
     * Maps the sheet's wb_showType user object onto the row/column display type, treating unknown
     * values as number and name. When the object is absent the field stays null, and the getter
     * later defaults to number and name.
     */
    private void initRowColDimensionDisplayType() {
        if (sm != null) {
            Object wbShowType = sm.getBook().getSheet(0).getUserObject("wb_showType");
            if (wbShowType != null) {
                String showType = wbShowType.toString();
                switch (showType) {
                    case "btn_row_number":
                        this.setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NUMBER);
                        break;
                    case "btn_row_numname":
                        this.setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NUMBERANDNAME);
                        break;
                    case "btn_row_name":
                        this.setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NAME);
                        break;
                    default:
                        this.setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NUMBERANDNAME);
                        break;
                }
            }
        }
    }

    /**
     * 初始化公共过滤模板
     *
     * @param commonFilterMap
     */
    public final void initCommonFilterMap(Map<String, Pair<String, Long>> commonFilterMap) {
        // The passed map is filled and then kept as the field itself, not copied. With a plugin,
        // later puts win: page-dimension members overwrite report common parameters of the same
        // entity number, and the scheme entry comes last, with its number and id read from form
        // parameters (defaulting to an empty number and id 0). Without a plugin, the map is stored
        // exactly as given; this is how the static builders supply the model and members.
        if (commonFilterMap == null) {
            commonFilterMap = new HashMap<>(16);
        }
        if (plugin != null) {
            // The model id comes from the page cache, and its number is then used for every member
            // lookup below.
            Long modelId = LongUtil.toLong(plugin.getPageCache().get("KEY_MODEL_ID"));
            String modelNumber = MemberReader.findModelNumberById(modelId);
            commonFilterMap.put("bcm_model", Pair.onePair(modelNumber, modelId));
            //初始化公共参数
            for (Map.Entry<DimTypesEnum, Object> entry : plugin.getCurrentReportCommonParam("id").entrySet()) {
                String dimNum = entry.getKey().getNumber();
                IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNumber, dimNum, (Long) entry.getValue());
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    String number = treeNode.getNumber();
                    // Entity members are stored in parent_son number form, the same form
                    // getTrueOrgName and getMemberById use as keys.
                    if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                        number = treeNode.getParent_SonNumber();
                    }
                    commonFilterMap.put(DimEntityNumEnum.getEntieyNumByNumber(dimNum), Pair.onePair(number, treeNode.getId()));
                }
            }
            //初始化万能页面维度
            for (IDimMember p : sm.getFilter().getPageDomain().getAllMembers()) {
                String number = p.getNumber();
                String dimNum = p.getDimension().getNumber();
                IDNumberTreeNode treeNode = BcmThreadCache.findMemberByNum(modelNumber, dimNum, number);
                // A page-dimension member only replaces an entry when its number is found in the
                // model.
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    commonFilterMap.put(DimEntityNumEnum.getEntieyNumByNumber(dimNum), Pair.onePair(number, treeNode.getId()));
                }
            }
            //初始化底稿合并方案
            commonFilterMap.put("bcm_cslscheme", Pair.onePair(plugin.getFormCustomParam("schemeNum", ""), plugin.getFormCustomParam("schemeId", 0L)));

            this.commonFilterMap = commonFilterMap;

        } else {
            this.commonFilterMap = commonFilterMap;
        }
    }

    /**
     * Returns 0 when the map or the key is missing.
     */
    private Long getEntityId(String entitySign) {
        Long id = 0L;
        if (commonFilterMap != null) {
            Pair<String, Long> pair = commonFilterMap.get(entitySign);
            if (pair != null) {
                id = pair.p2;
            }
        }
        return id;
    }

    private String getEntityNumber(String entitySign) {
        String number = "";
        if (commonFilterMap != null) {
            Pair<String, Long> pair = commonFilterMap.get(entitySign);
            if (pair != null) {
                number = pair.p1;
            }
        }
        return number;
    }


    /**
     * Keyed by colIndex and keeps only columns flagged loanShow; a later column with the same
     * index replaces an earlier one. A null or empty list gives an empty map.
     */
    public Map<Integer, Column> filterDebitCreditColumn(List<Column> columnList) {
        Map<Integer, Column> columnMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(columnList)) {
            for (int i = 0; i < columnList.size(); i++) {
                Column column = columnList.get(i);
                if (column.getLoanShow()) {
                    columnMap.put(column.getColIndex(), column);
                }
            }
        }
        return columnMap;
    }


    /**
     * 处理借贷方是否有效
     */
    public void handleDebitCreditColum() {
        // 1.拿出借贷方有效的colIndex
        Map<Integer, Column> columnMap = filterDebitCreditColumn(getNewColumnList());
        // For each debit or credit column, walks the column's cells over the data rows and blanks
        // the side that does not match the account's balance direction. The account comes from the
        // page filter when Account is a page dimension. Otherwise each cell's row header is used
        // if Account is a row dimension, and its column header if not. Cells whose account cannot
        // be resolved are left unchanged. The method works on values already in the cells, so the
        // static builders call it after the data refresh.
        if (MapUtils.isNotEmpty(columnMap)) {
            RangeModel rangeModel = getAreaRangeModel();
            List<IDimension> pageDomain = sm.getFilter().getPageDomain().getDimensions();
            List<IDimMember> pageDimMembers = sm.getFilter().getPageDomain().getAllMembers();
            Set<String> pageDims = pageDomain.stream().map(o -> o.getNumber()).collect(Collectors.toSet());
            String accountNumber = null;
            boolean isRow = true;//默认账户在行上
            Header header = null;
            // 1.1 先看看要查询的数据范围
            Sheet sheet = sm.getBook().getSheet(0);
            if (pageDims.contains(DimEntityNumEnum.ACCOUNT.getNumber())) {
                for (IDimMember pageDimMember : pageDimMembers) {
                    if (pageDimMember.getDimension().getNumber().equals(DimEntityNumEnum.ACCOUNT.getNumber())) {
                        accountNumber = pageDimMember.getNumber();
                        break;
                    }
                }
            } else {
                // 1.2 若在页面维度找不到科目，则去到行和列找科目
                // 先从行上找科目，因为在行上RowHeader有指向所在行的index
                header = sheet.getRowHeader();
                // isRow decides whether header entries are looked up by the cell's row or by its
                // column. When Account is in neither header, the column header is still used and
                // may yield no account.
                isRow = header.getDimNums().contains(DimTypesEnum.ACCOUNT.getNumber());
                if (!isRow) {
                    header = sheet.getColHeader();
                }
            }
            // 1.3 开始处理
            String modelNum = getEntityNumber("bcm_model");
            // Effectively final copies, needed because the values are captured by the lambdas
            // below.
            Header finalHeader = header;
            boolean finalIsRow = isRow;
            String finalAccountNumber = accountNumber;
            columnMap.forEach((k, v) -> {
                // 从spread的数据区开始遍历，方便计算
                sheet.iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(), k, k, cell -> {
                    if (cell == null) {
                        return;
                    }
                    String memberNum = finalAccountNumber;
                    if (finalHeader != null) {
                        // A non-empty header entry supplies the account for this cell. An empty
                        // entry keeps the null page-level account, so the cell is skipped.
                        HeadObject headObject = finalHeader.get(finalIsRow ? cell.getRow() : cell.getCol(), false);
                        if (headObject != null && headObject.getAllMemberMap() != null && !headObject.getAllMemberMap().isEmpty()) {
                            memberNum = headObject.getMemberNum(DimTypesEnum.ACCOUNT.getNumber());
                        }
                    }
                    if (StringUtils.isNotEmpty(memberNum)) {
                        IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.ACCOUNT.getNumber(), memberNum);
                        if (node != IDNumberTreeNode.NotFoundTreeNode) {
                            // drcrdirect is read from the account node's properties.
                            // v.getDebitCredit is 0 for the debit half and 1 for the credit half,
                            // as set by addDebitCreditColum.
                            handleDebitCreditCell(cell, (String) node.getProperty("drcrdirect"), v.getDebitCredit());
                        }
                    }
                });
            });
        }
    }


    /**
     * Leaves cells with no value untouched. A String value is parsed, and an unparsable string
     * counts as null. Example: for an account whose direction is BORROW_PLUS_lOAN_MINUS, a value
     * of 100 stays in the debit column (debitCredit 0) and the credit column (debitCredit 1) is
     * blanked. BORROW_MINUS_lOAN_PLUS does the reverse, NONE blanks both, and any other direction
     * changes nothing.
     */
    private void handleDebitCreditCell(Cell cell, String drcrdirect, String debitCredit) {
        BigDecimal value = BigDecimal.ZERO;
        if (cell.getValue() != null) {
            if (cell.getValue() instanceof BigDecimal) {
                value = (BigDecimal) cell.getValue();
            } else if (cell.getValue() instanceof String) {
                try {
                    value = new BigDecimal((String) cell.getValue());
                } catch (Exception e) {
                    value = null;
                }
            }
            //科目表上借贷方向值为“无”时，对应的数值则不显示
            if (DrCRDirectEnum.NONE.getOIndex().equals(drcrdirect)) {
                cell.setValue(null);
            } else if (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(drcrdirect)) {
                //“借方余额：正值增加-负值减少，贷方余额：正值增加-负值减少”时，借方余额的内容则在借方数据列单元格中展示，而贷方为空；
                if ("0".equals(debitCredit)) {
                    cell.setValue(value);
                } else if ("1".equals(debitCredit)) {
                    cell.setValue(null);
                }
            } else if (DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS.getOIndex().equals(drcrdirect)) {
                //“借方余额：正值减少-负值增加，贷方余额：正值减少-负值增加”时，借方余额的内容则在贷方数据列单元格中展示，而借方为空
                if ("0".equals(debitCredit)) {
                    cell.setValue(null);
                } else if ("1".equals(debitCredit)) {//贷方
                    cell.setValue(value);
                }
            }
        }
    }


    private RangeModel getAreaRangeModel() {

        // A1 is the fallback for when the sheet has no area positions, because getAreaRange then
        // returns null points.
        RangeModel rangeModel = new RangeModel("A1");

        Pair<Point, Point> pair = getAreaRange();
        if (pair != null && !Objects.isNull(pair.p1) && !Objects.isNull(pair.p2)) {
            rangeModel.setX_start(pair.p1.x);
            rangeModel.setY_start(pair.p1.y);
            rangeModel.setX_end(pair.p2.x);
            rangeModel.setY_end(pair.p2.y);
        }

        return rangeModel;
    }

    /**
     * Scans the sheet's current area positions, after any shifting by adjustDataRange. It keeps
     * the start point with the smallest row and the end point with the largest row; ties keep the
     * first one seen, and each point keeps its own column. Example: areas on rows 4 to 9 and 11 to
     * 19 give a start on row 4 and an end on row 19. With no positions, both points are null.
     */
    private Pair<Point, Point> getAreaRange() {
        Point startPoint = null;
        Point endPoint = null;

        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            String areaRange = ps.getAreaRange();
            String[] split = areaRange.split(":");
            Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
            Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
            if (startPoint != null && endPoint != null) {
                if (startPoint.y > currentStartPoint.y) {
                    startPoint = currentStartPoint;
                }
                if (endPoint.y < currentEndPoint.y) {
                    endPoint = currentEndPoint;
                }
            } else {
                startPoint = currentStartPoint;
                endPoint = currentEndPoint;
            }
        }
        return Pair.onePair(startPoint, endPoint);
    }

    /**
     * Stores the expanded list so getNewColumnList can restore it on later requests of the same
     * page.
     */
    private void cacheColumnList(List<Column> columnList) {
        if (plugin != null) {
            plugin.getPageCache().put(plugin.getCacheKey(COLUMN_LIST), SerializationUtils.serializeToBase64(columnList));
        }
    }

    /**
     * Deserializes the template columns from sheet 0 on each call, splits the debit/credit columns
     * and records the result as the template column list, overwriting any earlier one.
     * adjustDataRange calls it again only to compare sizes.
     */
    private List<Column> getColumList() {
        if (sm != null) {
            List<Column> columnList = (List<Column>) SerializationUtils.deSerializeFromBase64((String) (sm.getBook().getSheet(0).getUserObject(COLUMN_LIST)));
            columnList = addDebitCreditColum(columnList);
            //将未展开组织前的列表暂存起来
            this.setTemplateColumnList(columnList);
            return columnList;
        }
        return new ArrayList<>(16);
    }


    /**
     * Maps the node and its direct children by id; this serves as the organization lookup for
     * column headers and short names, and deeper descendants are not included.
     */
    private Map<Long, IDNumberTreeNode> getIdToIDNumberTreeNodeMap(IDNumberTreeNode node) {
        Map<Long, IDNumberTreeNode> map = new HashMap<>(16);
        map.put(node.getId(), node);
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            node.getChildren().forEach(c -> {
                IDNumberTreeNode node1 = map.put(c.getId(), c);
            });
        }
        return map;
    }


    /**
     * 初始化底稿页面
     */
    public void initSMForWp() {
        //获取组织
        Long orgId = getEntityId("bcm_entitymembertree");
        // The order of the steps below matters. Columns are aligned, and template formulas and
        // spans are captured, before any insertion. Organization columns are inserted before the
        // organization row. Later steps re-read getAreaRange so they see the shifted area: the
        // header row sits two rows above its start and the organization row one row above.
        Long modelId = getEntityId("bcm_model");
        IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber(), orgId);
        // A missing organization node, or an organization with no effective children for the
        // selected period, stops the build with a business error.
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(ResManager.loadKDString("当前组织不存在，可能已被删除，请刷新页面重试。", "AbstractChkListPlugin_10", "fi-bcm-formplugin"));
        }
        //根据年、期间，过滤组织结构,当前节点为合并单元节点，过滤为末级或者非末级节点
        List<IDNumberTreeNode> nodes = filterCancelMergeDataByUnitOrg(node);
        //如果当前组织在本期不存在，返回提示
        if (CollectionUtils.isEmpty(nodes)) {
            throw new KDBizException(ResManager.loadKDString("当前组织在所选财年期间未生效。", "WorkPaperQueryUnit_1", "fi-bcm-formplugin"));
        }
        //获取column列表
        List<Column> columnList = this.getColumList();
        //获取 查询的区域范围
        Pair<Point, Point> areaRange = getAreaRange(template.getAreaRangeEntries());
        //缓存完整的组织结构树
        Map<Long, IDNumberTreeNode> orgCache = getIdToIDNumberTreeNodeMap(node);
        // Returns before the sheet is changed when there are no template columns or no template
        // area; the template column list stored by getColumList stays in changMap.
        if (columnList.isEmpty() || areaRange == null || areaRange.p1 == null) {
            return;
        }
        //调整列起始位置
        updateColumnColIndex(columnList, areaRange);
        //查询有效单元格
        initEffCells(areaRange);

        //查询模板的合并单元格信息
        collectTemplateSpans();

        //查询组织结构
        fillOrgToColumList(columnList, node, nodes, areaRange.p1.x);
        //填充币别
        fillCurrency(columnList);

        // Kept on the field as well as in the page cache, because mergeRowDimCell and the display
        // steps read the field.
        setNewColumnList(columnList);
        //给列表数据集缓存一份
        cacheColumnList(columnList);
        //补充列扩展维度
        fillColDimensionEntryExt(template);
        //切换行列数据头模式
        swichHeaderMode(columnList, orgCache);
        //插入组织行
        inserRowForOrg(areaRange.p1);
        //调整数据区域
        adjustDataRange(true);
        //展示维度
        showDiplayType();
        //处理plus单元格标识
        dealPlusCell();
        //公式处理
        fillFormula(columnList);
        //调整公司行样式
        modifyOrgRowStyle();

        // 重新初始化缓存
        changMap.put(KEY_MAXROW, sm.getBook().getSheet(0).getMaxRowCount() - 1);
        changMap.put(KEY_MAXCOL, sm.getBook().getSheet(0).getMaxColumnCount() - 1);
        //合并报表维度单元格
        mergeRowDimCell();
        //合并公式与值的单元格
        mergeFormulaAndValueCell();

        // Like the other styling steps, modifyStyle does nothing without a plugin.
        modifyStyle();

        //组合列维度管理器数据，缓存到模板中，下次查询可以用
        setColDimMemToSpreadManager(columnList);

        //清理缓存的模板数据
        changMap.remove(KEY_TEMPLATE_COLUMN);
        // Template columns and lifted formulas are only needed during the build; spans, span
        // values and the insert keys remain for callers of getSpreadJsonChange.
        changMap.remove(KEY_FORMULAS);
    }

    /**
     * Shifts every column by the same amount so that the first one sits at the area's start
     * column. Example: a first colIndex of 5 and an area start x of 3 give a shift of 2, so
     * indexes 5, 6, 7 become 3, 4, 5. Needs a non-empty list, which initSMForWp checks first.
     */
    protected void updateColumnColIndex(List<Column> columnList, Pair<Point, Point> areaRange) {
        //调整模板列起始位置
        int dif = columnList.get(0).getColIndex() - areaRange.p1.x;
        if (dif != 0) {
            for (Column column : columnList) {
                column.setColIndex(column.getColIndex() - dif);
            }
        }
    }

    /**
     * 按列编码汇总列上的维度成员，存到表单的用户对象中
     *
     * @param columnList
     */
    private void setColDimMemToSpreadManager(List<Column> columnList) {
        // Groups non-formula columns by number and, for each group, collects the set of member
        // numbers seen in each dimension; a Process member also adds Rpt. The list follows the
        // HashMap's iteration order rather than column order. It is stored serialized on sheet 0
        // under colDimMemListforolap, and only when at least one group exists.
        List<Map<String, Set<String>>> mapList = new ArrayList<>(16);

        Map<String, List<Column>> columnMap = new HashMap<>(16);
        columnList.forEach(column -> {
            if (!column.hasFormula()) {//去掉公式列，克服公式列之间维度不同的问题
                String number = column.getNumber();
                if (columnMap.get(number) == null) {
                    columnMap.put(number, new ArrayList<>(16));
                }
                List<Column> columns = columnMap.get(number);
                columns.add(column);
            }
        });
        columnMap.forEach((k, v) -> {
            Map<String, Set<String>> map = new HashMap<>(16);
            v.forEach(column -> {
                column.getAllDimensionMemberPair().forEach(pair -> {
                    Member m = pair.p2;
                    String dimNum = pair.p1.getNumber();
                    if (map.get(dimNum) == null) {
                        map.put(dimNum, new HashSet<>(16));
                    }
                    Set<String> memberSets = map.get(dimNum);
                    memberSets.add(m.getNumber());
                    if ("Process".equals(m.getNumber())) { //分录要多复制一份
                        memberSets.add("Rpt");
                    }
                });
            });
            mapList.add(map);
        });
        if (!mapList.isEmpty()) {
            sm.getBook().getSheet(0).putUserObject("colDimMemListforolap", ObjectSerialUtil.toByteSerialized(mapList));
        }
    }


    /**
     * 获取有效单元格
     *
     * @param areaRange
     */
    private void initEffCells(Pair<Point, Point> areaRange) {
        // Sorts the template cells that carry formulas. A cell is needed if it is in the area's
        // columns but above the row before the area or below the area, or if it is on the row
        // before the area and left of the row-dimension columns or right of the area. Needed cells
        // with a newrptinfo formula (case-insensitive) become effCells. Formulas inside the area
        // are left alone, except on rows where formulas may be set. Other Excel-only formulas are
        // lifted into the formulas map, keyed by column index, and cleared from their cells.
        Point startPoint = areaRange.p1;
        Point endPoint = areaRange.p2;
        List<Map<String, Object>> effCells = new ArrayList<>(16);
        Map<String, List<Map<String, Object>>> formulaMap = new HashMap<>(16);
        // Width of the row-dimension columns, taken from the first area only.
        int rowDimSize = template.getAreaRangeEntries().get(0).getRowDimEntries().size();

        Set<Integer> set = getCanSetFormulDataArea();

        getSm().getBook().getSheet(0).iteratorCells((cell -> {
            int row = cell.getRow();
            int col = cell.getCol();
            boolean isNeed = false;
            // 数据区域
            if ((row < startPoint.y - 1 || row > endPoint.y) && col >= startPoint.x && col <= endPoint.x) {
                isNeed = true;
            }
            //行维度区域
            if (row == startPoint.y - 1 && (col < (startPoint.x - rowDimSize) || col > endPoint.x)) {
                isNeed = true;
            }
            String formula = cell.getFormula();
            if (StringUtils.isNotEmpty(formula)) {
                if (isNeed && cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")) {
                    effCells.add(SpreadEasyInvoker.packedUpdateCellMap(row, col, null));
                } else if (new RangeModel(startPoint.x, endPoint.x, startPoint.y, endPoint.y).checkIsInArea(cell) && !set.contains(row)) {
                    //数据区域，可以设置公式的除外
                } else {
                    // Only formulas accepted by checkIsOnlyExcel are lifted; any other formula
                    // outside the data body stays in its cell.
                    if (TempFormulaUtil.checkIsOnlyExcel(formula)) {
                        String sign = Integer.toString(col);
                        if (formulaMap.get(sign) == null) {
                            formulaMap.put(sign, new ArrayList<>());

                        }
                        List<Map<String, Object>> mapList = formulaMap.get(sign);
                        mapList.add(SpreadEasyInvoker.packedFormulaCellMap(row, col, formula));
                        cell.setFormula(null);
                    }
                }
            }
        }));
        //重新组装公式，针对列位置调整场景
        List<Column> columnList = getTemplateColumnList();
        // Rekeys lifted formulas by position, from column index to template column number: the
        // n-th column of the area maps to the n-th template column. Example: with an area start x
        // of 3, a formula in column 5 takes the number of the template column at zero-based
        // position 2. Keys for columns outside the area stay as index strings, which fillFormula
        // handles separately.
        int index = 0;
        for (int x = startPoint.x; x <= endPoint.x; x++) {
            String sign = Integer.toString(x);
            if (formulaMap.get(sign) != null) {
                List<Map<String, Object>> maps = formulaMap.remove(sign);
                if (columnList.size() > index) {
                    sign = columnList.get(index).getNumber();
                    formulaMap.put(sign, maps);
                }
            }
            index++;
        }
        // effCells is read later by mergeFormulaAndValueCell, and formulas by fillFormula.
        changMap.put(KEY_EFFCELLS, effCells);
        changMap.put(KEY_FORMULAS, formulaMap);
    }

    private Set<Integer> getCanSetFormulDataArea() {
        return TemplateVerification.getCanSetFormulDataArea(this.getTemplate(), this.getSm());
    }


    /**
     * 过滤需要合并的有效单元格
     *
     * @param effCells
     * @param mergeRegions
     * @param inserRows
     * @return
     */
    private List<Map<String, Object>> filterNeedCells(List<Map<String, Object>> effCells, Map<Integer, Integer> mergeRegions, Integer inserRows) {
        // Marks the effective cells that need a merge, changing each map in place. A cell in a
        // column that received inserted copies gets a value of copies plus one, which is its span
        // width, and isRow false. A cell on the inserted row gets value 2 and isRow true. Example:
        // two copies inserted at column 4 give mergeRegions {4=2}, so a cell in column 4 merges
        // across 3 columns. Other cells are dropped.
        List<Map<String, Object>> needMergeCells = new ArrayList<>(16);
        effCells.forEach(map -> {
            Integer col = getValueForSign(map, "col");
            Integer row = getValueForSign(map, "row");
            if (mergeRegions.containsKey(col)) {
                map.put(SpreadProperties.UpdataValueMethod.V.k(), mergeRegions.get(col) + 1);
                map.put("isRow", false);
                map.put("orignCol", col);
                needMergeCells.add(map);
            } else if (inserRows.equals(row)) {
                map.put(SpreadProperties.UpdataValueMethod.V.k(), 2);
                map.put("isRow", true);
                needMergeCells.add(map);
            }
        });
        return needMergeCells;
    }


    /**
     * Moves each cell to its post-insertion position before merging. Rows after the inserted row
     * move down by one, and the column moves right by one for each inserted position smaller than
     * it. Example: copyCols [2, 2, 5] and col 4 give column 6. Row cells then span two rows by one
     * column; column cells span one row by their stored width.
     */
    private void prepareDataForMergeCell(SpreadEasyInvoker invoker, List<CellRangeAddress> cellRangeAddresses
            , List<Map<String, Object>> needMergeCells, List<Integer> copyCols, int inserRows) {
        if (!needMergeCells.isEmpty()) {
            List<Map<String, Integer>> spans = new ArrayList<>(16);
            if (changMap.get(KEY_SPANS) != null) {
                spans = (List<Map<String, Integer>>) changMap.get(KEY_SPANS);
            }
            for (Map<String, Object> map : needMergeCells) {
                int row = getValueForSign(map, "row");
                int col = getValueForSign(map, "col");
                if (inserRows < row) {
                    row += 1;
                    map.put(SpreadProperties.UpdataValueMethod.R.k(), row);
                }
                int adjustCol = col;
                for (int i = 0; i < copyCols.size(); i++) {
                    if (copyCols.get(i) < col) {
                        adjustCol++;
                    }
                }
                if ((Boolean) map.get("isRow")) {
                    dealMergerCell(invoker, row, adjustCol, 2, 1, cellRangeAddresses, spans);
                } else {
                    int count = getValueForSign(map, "value");
                    dealMergerCell(invoker, row, adjustCol, 1, count, cellRangeAddresses, spans);
                }
            }
        }
    }

    /**
     * 收集模板合并单元格信息
     */
    private void collectTemplateSpans() {
        // Reads spans from the template's spread JSON, preferring spreadJson over rptSpreadJson
        // and using its first sheet. It runs before rows and columns are inserted because it reads
        // each span's top-left cell at template coordinates and records that cell's formula, or
        // its non-null value, for updateSpans.
        if (template != null && (template.getSpreadJson() != null || template.getRptSpreadJson() != null)) {
            String json = JsonSerializerUtil.uncompress(template.getSpreadJson() == null ? template.getRptSpreadJson() : template.getSpreadJson());
            JSONObject object = JSONObjectUtil.parseObjectOrder(json);
            JSONObject sheets = (JSONObject) object.get("sheets");
            JSONObject sheet = (JSONObject) sheets.values().iterator().next();
            if (sheet != null && sheet.get("spans") != null) {
                List<Map<String, Integer>> spansData = (List<Map<String, Integer>>) sheet.get("spans");
                if (!spansData.isEmpty()) {
                    changMap.put(KEY_SPANS, spansData);
                    Map<String, Object> spanValues = new HashMap<>(16);
                    spansData.forEach(span -> {
                        int srow = span.get("row");
                        int scol = span.get("col");
                        Cell cell = getSm().getBook().getSheet(0).getCell(srow, scol);
                        if (cell.hasFormula()) {
                            spanValues.put(getSpanVFSign(srow, scol, true), cell.getFormula());
                        } else {
                            Object value = cell.getValue();
                            if (!Objects.isNull(value)) {
                                spanValues.put(getSpanVFSign(srow, scol, false), value);
                            }
                        }
                    });
                    if (!spanValues.isEmpty()) {
                        this.changMap.put(KEY_SPANS_VALUES, spanValues);
                    }
                }
            }
        }
    }


    private void dealMergerCell(SpreadEasyInvoker invoker, int row, int col, int rc, int cc, List<CellRangeAddress> cellRangeAddresses, List<Map<String, Integer>> spans) {
        // Moves the content of the range's last cell into its first cell before the merge is
        // applied.
        updateMergeCell(row, col, rc, cc);
        // Grows the merge to cover every template span it overlaps; the range tested against each
        // later span is the already-grown one. Example: a merge at row 5 over 2 rows that overlaps
        // a span at row 4 over 2 rows becomes row 4 over 3 rows (rows 4 to 6), because max(|7-4|,
        // |6-5|) is 3 and the start is min(5, 4). Columns grow the same way.
        if (!spans.isEmpty()) {
            for (Map<String, Integer> span : spans) {
                int srow = span.get("row");
                int rowCount = span.get("rowCount");
                int scol = span.get("col");
                int colCount = span.get("colCount");
                String mergeRange = getRangeStr(row, col, rc, cc);
                String tempMergeRange = getRangeStr(srow, scol, rowCount, colCount);
                if (ExcelUtils.isOverlap(tempMergeRange, mergeRange)) {
                    //合并单元格的范围应该放大一点，因为属于同一个合并区域
                    rc = Math.abs((row + rc) - srow) > Math.abs((srow + rowCount) - row) ? Math.abs((row + rc) - srow) : Math.abs((srow + rowCount) - row);
                    cc = Math.abs((col + cc) - scol) > Math.abs((scol + colCount) - col) ? Math.abs((col + cc) - scol) : Math.abs((scol + colCount) - col);
                    row = srow > row ? row : srow;
                    col = scol > col ? col : scol;
                }
            }
        }
        // With a client, the merged range is wrapped, centered and spanned in the batch; without
        // one, it is recorded as a CellRangeAddress with inclusive end indexes.
        if (invoker != null) {
            Map<String, Object> styleMap = new HashMap<>(16);
            styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
            invoker.setStyle(row, col, rc, cc, styleMap);
            invoker.setSpan(row, col, rc, cc);
        } else {
            cellRangeAddresses.add(new CellRangeAddress(row, row + rc - 1, col, col + cc - 1));
        }
    }

    /**
     * Builds an A1-style range from a top-left cell plus row and column counts; a 1-by-1 range has
     * equal start and end.
     */
    private String getRangeStr(int row, int col, int rc, int cc) {
        String start = ExcelUtils.xy2Pos(col, row);
        String end = ExcelUtils.xy2Pos(col + cc - 1, row + rc - 1);
        return start + ":" + end;
    }

    /**
     * Prefers the formula: when the last cell has one, it moves to the first cell; otherwise a
     * non-null value moves. The source cell is cleared in either case. dealMergerCell always
     * passes at least two rows or two columns, so the two cells differ.
     */
    private void updateMergeCell(int row, int col, int rc, int cc) {
        Cell cell = sm.getBook().getSheet(0).getCell(row, col);
        Cell oldCell = sm.getBook().getSheet(0).getCell(row + rc - 1, col + cc - 1);
        if (oldCell.getFormula() != null) {
            cell.setFormula(oldCell.getFormula());
            oldCell.setFormula(null);
        } else if (oldCell.getValue() != null) {
            cell.setValue(oldCell.getValue());
            oldCell.setValue(null);
        }
    }

    /**
     * 合并公式与值所在的单元格
     */
    private void mergeFormulaAndValueCell() {
        // Applies spans after the row and column insertions. It needs effCells from initEffCells
        // and insertColumns from fillOrgToColumList. Without a plugin, it also appends to the span
        // list that mergeRowDimCell stores under SETSPAN, so it runs after that step. Template
        // spans are reapplied only when updateSpans shifted or widened at least one of them.
        Map<String, Object> jsonChange = getSpreadJsonChange();
        List<Map<String, Object>> effCells = (List<Map<String, Object>>) jsonChange.get(KEY_EFFCELLS);
        List<CellRangeAddress> cellRangeAddresses = new ArrayList<>(16);
        List<Integer> cols = (List<Integer>) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name());
        Integer inserRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
        boolean updateSpans = updateSpans(cols, inserRows);
        SpreadEasyInvoker invoker = null;
        if (plugin != null) {
            // Batch mode collects every span and style call and sends them all at once in
            // startToInvoke.
            invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
            invoker.setBatch(true);
        }
        if (updateSpans) {
            List<Map<String, Integer>> spans = new ArrayList<>(16);
            if (changMap.get(KEY_SPANS) != null) {
                spans = (List<Map<String, Integer>>) changMap.get(KEY_SPANS);
            }
            if (!spans.isEmpty()) {
                for (Map<String, Integer> span : spans) {
                    int srow = span.get("row");
                    int rowCount = span.get("rowCount");
                    int scol = span.get("col");
                    int colCount = span.get("colCount");
                    // Template spans are rebuilt at their updated positions; CellRangeAddress
                    // takes inclusive end indexes, hence the minus one.
                    cellRangeAddresses.add(new CellRangeAddress(srow, srow + rowCount - 1, scol, scol + colCount - 1));
                    if (invoker != null) {
                        invoker.setSpan(srow, scol, rowCount, colCount);
                    }
                }
            }
        }
        if (!effCells.isEmpty()) {
            //这里拿到的数据，可能不是升序的
            Map<Integer, Integer> mergeRegions = new LinkedHashMap<>(cols.size());
            List<Integer> copyCols = new ArrayList<>(16);
            if (!cols.isEmpty()) {
                // copyCols keeps the original order. addAll with null placeholders gives it the
                // size that Collections.copy requires; cols, the list stored in changMap, is then
                // reversed in place.
                CollectionUtils.addAll(copyCols, new Object[cols.size()]);
                Collections.copy(copyCols, cols);
                Collections.reverse(cols);
                cols.forEach((index) -> {
                    if (mergeRegions.get(index) == null) {
                        mergeRegions.put(index, 0);
                    }
                    mergeRegions.put(index, mergeRegions.get(index) + 1);
                });
            }
            List<Map<String, Object>> needMergeCells = this.filterNeedCells(effCells, mergeRegions, inserRows);
            prepareDataForMergeCell(invoker, cellRangeAddresses, needMergeCells, copyCols, inserRows);
        }

        //一次性生效
        if (invoker != null) {
            invoker.startToInvoke();
        } else {
            // The headless path appends these merges to the list that mergeRowDimCell stored, so
            // all spans are returned under one key.
            List<CellRangeAddress> cellRangeAddressList = (List<CellRangeAddress>) jsonChange.get(SpreadProperties.SetSpanMethod.SETSPAN.k());
            cellRangeAddressList.addAll(cellRangeAddresses);
            jsonChange.put(SpreadProperties.SetSpanMethod.SETSPAN.k(), cellRangeAddressList);
        }
        jsonChange.remove(KEY_EFFCELLS);
    }

    /**
     * 同步spans
     *
     * @param cols
     * @param inserRows
     */
    private boolean updateSpans(List<Integer> cols, Integer inserRows) {
        // Adjusts each template span for the inserted organization row and inserted columns,
        // changing the span maps in place. A span below the inserted row moves down one, and a
        // multi-row span containing it grows by one row. Each inserted column left of a span moves
        // its start right, and each one inside a multi-column span widens it. Example: a span at
        // col 3 over 2 columns with inserts [3, 5] stays at col 3 and widens to 3, because 3 lies
        // inside 3..4 and 5 does not.
        AtomicBoolean isUpdate = new AtomicBoolean(false);
        List<Map<String, Integer>> spans = new ArrayList<>(16);
        if (changMap.get(KEY_SPANS) != null) {
            spans = (List<Map<String, Integer>>) changMap.get(KEY_SPANS);
        }
        if (!spans.isEmpty()) {
            Map<String, Object> spanValues = new HashMap<>(16);
            if (changMap.get(KEY_SPANS_VALUES) != null) {
                spanValues = (Map<String, Object>) changMap.get(KEY_SPANS_VALUES);
            }
            for (Map<String, Integer> span : spans) {
                int srow = span.get("row");
                int rowCount = span.get("rowCount");
                int scol = span.get("col");
                int colCount = span.get("colCount");
                String sign = getSpanVFSign(srow, scol, false);
                String fsign = getSpanVFSign(srow, scol, true);
                // A null inserted row, meaning the key was never set, leaves all rows unchanged.
                if (inserRows != null) {
                    if (inserRows < srow) {
                        span.put("row", srow + 1);
                        isUpdate.set(true);
                    } else {
                        if (rowCount != 1) {
                            if (inserRows >= srow && inserRows <= (srow + rowCount - 1)) {
                                span.put("rowCount", rowCount + 1);
                                isUpdate.set(true);
                            }
                        }
                    }
                }
                int adjustCol = scol;
                int adjustCount = colCount;
                if (cols != null && !cols.isEmpty()) {
                    for (Integer col : cols) {
                        if (col < scol) {
                            adjustCol += 1;
                            isUpdate.set(true);
                        } else {
                            if (colCount != 1) {
                                if (col >= scol && col <= (scol + colCount - 1)) {
                                    adjustCount += 1;
                                    isUpdate.set(true);
                                }
                            }
                        }
                    }
                    span.put("col", adjustCol);
                    span.put("colCount", adjustCount);
                }
                Cell cell = getSm().getBook().getSheet(0).getCell((int) span.get("row"), (int) span.get("col"));
                // isUpdate is shared across the loop, so once any span has changed, every later
                // span's stored content is also rewritten at its anchor; a stored value is
                // preferred over a formula.
                if (isUpdate.get()) {
                    if (spanValues.get(sign) != null) {
                        cell.setValue(spanValues.get(sign));
                    } else if (spanValues.get(fsign) != null) {
                        cell.setFormula(spanValues.get(fsign).toString());
                    }
                }
            }
            changMap.put(KEY_SPANS, spans);
        }
        return isUpdate.get();
    }

    /**
     * Example: row 3 and column 5 give row:3col:5, or row:3col:5:formula for a formula.
     */
    private String getSpanVFSign(int row, int col, boolean isFormula) {
        String sign = "row:" + row + "col:" + col;
        if (isFormula) {
            sign += ":formula";
        }
        return sign;
    }


    /**
     * 根据标识取值
     *
     * @param map
     * @param sign
     * @return
     */
    private int getValueForSign(Map<String, Object> map, String sign) {
        // Translates the logical names row, col and value into the UpdataValueMethod keys used by
        // packed cell maps; any other name is used as the key itself. A missing key fails when the
        // result is unboxed to int.
        String key = "";
        switch (sign) {
            case "row":
                key = SpreadProperties.UpdataValueMethod.R.k();
                break;
            case "col":
                key = SpreadProperties.UpdataValueMethod.C.k();
                break;
            case "value":
                key = SpreadProperties.UpdataValueMethod.V.k();
                break;
            default:
                key = sign;
        }
        return (int) map.get(key);
    }

    /**
     * 调整样式
     */
    private void modifyStyle() {
        // Runs only with a plugin. Wraps and centers the column header row, two rows above the
        // shifted area start, across all columns, then asks the client to auto-fit that row's
        // height.
        if (plugin != null) {
            Pair<Point, Point> areaRange = getAreaRange();
            Point startPoint = areaRange.p1;

            Map<String, Object> rangeMap = new HashMap<>(16);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), startPoint.y - 2);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sm.getBook().getSheet(0).getMaxColumnCount());
            List<Map<String, Object>> rangeList = new ArrayList<>(10);
            rangeList.add(rangeMap);
            Map<String, Object> styleMap = new HashMap<>(16);
            styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);

            Map<String, Object> features = new HashMap<>(16);
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
            SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Collections.singletonList(features));


            Map<String, Object> featureMap = new HashMap<>(16);
            featureMap.put(SpreadProperties.AutoFitRows.R.k(), Collections.singletonList(startPoint.y - 2));
            SpreadClientInvoker.invokeAutoFitRows(plugin.getClientViewProxy(), spreadKey, featureMap);

        }
    }


    private void mergeRowDimCell() {
        SpreadEasyInvoker invoker = null;
        if (plugin != null) {
            invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
            invoker.setBatch(true);
        }
        List<CellRangeAddress> cellRangeAddresses = new ArrayList<>(16);
        // The area is read after the row shift, so startPoint.y - 2 is the header row and
        // startPoint.y - 1 is the organization row.
        Pair<Point, Point> pair = getAreaRange();
        Point startPoint = pair.p1;
        int rowDimSize = template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        // Merges each row-dimension header cell left of the area down over the header and
        // organization rows; i counts columns leftwards from the area start.
        for (int i = 1; i <= rowDimSize; i++) {
            if (invoker != null) {
                invoker.setSpan(startPoint.y - 2, startPoint.x - i, 2, 1);
            } else {
                cellRangeAddresses.add(new CellRangeAddress(startPoint.y - 2, startPoint.y - 1, startPoint.x - i, startPoint.x - i));
            }
        }
        // Formula columns get the same two-row merge. This reads the field directly, so
        // setNewColumnList must already have run.
        for (Column column : this.newColumnList) {
            if (column.hasFormula()) {
                int colIndex = column.getColIndex();
                if (invoker != null) {
                    invoker.setSpan(startPoint.y - 2, colIndex, 2, 1);
                } else {
                    cellRangeAddresses.add(new CellRangeAddress(startPoint.y - 2, startPoint.y - 1, colIndex, colIndex));
                }
            }
        }

        if (invoker != null) {
            invoker.startToInvoke();
        }

        // Headless builds store their merges here, and mergeFormulaAndValueCell later appends to
        // this list.
        if (plugin == null) {
            changMap.put(SpreadProperties.SetSpanMethod.SETSPAN.k(), cellRangeAddresses);
        }

    }


    /**
     * 根据模板的columnList 组装借贷方相关列
     *
     * @param columnList
     * @return
     */
    private List<Column> addDebitCreditColum(List<Column> columnList) {
        // Splits each loanShow column into a debit column and a credit column placed directly
        // after it. Numbers get @debit or @credit, and headers get localized debit or credit
        // suffixes. Columns after a split move right by the number of splits so far, and the input
        // column objects are changed in place. Example: A at 2, B (loanShow) at 3 and C at 4
        // become A 2, B@debit 3, B@credit 4, C 5.
        List<Column> newColumnList = new ArrayList<>(16);
        int offset = 0;
        for (Column column : columnList) {
            if (column.getLoanShow()) {
                // The credit column takes the source's number, index and formula, then copies its
                // process, org, currency and audit trial before the source is renamed.
                Column column1 = new Column(column.getNumber() + "@credit", column.getHeaderName(), column.getColIndex(), column.getDisplayChild(), column.getFormula(), column.getLoanShow());
                column.setNumber(column.getNumber() + "@debit");
                column1.setProcess(column.getProcess());
                column1.setOrg(column.getOrg());
                column1.setCurrency(column.getCurrency());
                column1.setAuditTrial(column.getAuditTrial());
                column.setHeaderName(String.format(ResManager.loadKDString("%s借方", "WorkPaperQueryUnit_2", "fi-bcm-formplugin"), column.getHeaderName()));
                column1.setHeaderName(String.format(ResManager.loadKDString("%s贷方","WorkPaperQueryUnit_3", "fi-bcm-formplugin"), column1.getHeaderName()));
                //设置借贷方类型，0借方，1贷方
                column.setDebitCredit("0");
                column1.setDebitCredit("1");
                //赋值需要增量的偏移量
                if (offset > 0) {
                    column.setColIndex(column.getColIndex() + offset);
                }
                column1.setColIndex(column.getColIndex() + 1);
                column1.setLoanShow(true);
                column1.setUseDefault(column.isUseDefault());
                newColumnList.add(column);
                newColumnList.add(column1);
                //偏移量自增
                offset += 1;
            } else {
                if (offset > 0) {
                    column.setColIndex(column.getColIndex() + offset);
                }
                newColumnList.add(column);
            }
        }
        return newColumnList;
    }


    /**
     * 调整组织所在的样式
     */
    private void modifyOrgRowStyle() {
        // Same styling as modifyStyle, but applied to the organization row one row above the
        // shifted area start.
        if (plugin != null) {
            Pair<Point, Point> pair = getAreaRange();
            Point startPoint = pair.p1;

            Map<String, Object> rangeMap = new HashMap<>(16);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), startPoint.y - 1);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sm.getBook().getSheet(0).getMaxColumnCount());
            List<Map<String, Object>> rangeList = new ArrayList<>(10);
            rangeList.add(rangeMap);
            Map<String, Object> styleMap = new HashMap<>(16);
            styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);

            Map<String, Object> features = new HashMap<>(16);
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
            SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Lists.newArrayList(features));

            Map<String, Object> featureMap = new HashMap<>(16);
            featureMap.put(SpreadProperties.AutoFitRows.R.k(), Collections.singletonList(startPoint.y - 1));
            SpreadClientInvoker.invokeAutoFitRows(plugin.getClientViewProxy(), spreadKey, featureMap);
        }
    }

    /**
     * 处理plus点位
     */
    private void dealPlusCell() {
        // Runs only with a plugin. Each run of adjacent columns sharing a number, such as the
        // organization copies of one template column, has its header cell merged across the run
        // and prefixed with '- '. The texts go to both the client and the sheet model, and a list
        // of column-to-text maps is cached under pluscell. The lookup by p1 - startPoint.x needs
        // columns numbered consecutively from the area start, as fillOrgToColumList leaves them.
        if (plugin != null) {
            Pair<Point, Point> pair = getAreaRange();
            Point startPoint = pair.p1;
            List<Column> newColumnList = getNewColumnList();
            List<Pair<Integer, Integer>> spanInfo = getSpanInfo(newColumnList);

            SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
            invoker.setBatch(true);
            List<Map<String, Object>> plus = new ArrayList<>(spanInfo.size());
            for (Pair<Integer, Integer> pair1 : spanInfo) {
                invoker.setSpan(startPoint.y - 2, pair1.p1, 1, pair1.p2);
                String headerName = newColumnList.get(pair1.p1 - startPoint.x).getHeaderName();
                String str = "- " + headerName;
                plus.add(SpreadEasyInvoker.packedUpdateCellMap(startPoint.y - 2, pair1.p1, str));
                sm.getBook().getSheet(0).getCell(startPoint.y - 2, pair1.p1).setValue(str);
            }
            invoker.startToInvoke();

            if (!plus.isEmpty()) {
                SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, plus);
                List<Map<Object, Object>> plusCell = new ArrayList<>(plus.size());
                for (Map<String, Object> cell : plus) {
                    // Each cached entry maps the packed cell's c entry to its v entry.
                    Map<Object, Object> map = new HashMap<Object, Object>() {{
                        put(cell.get("c"), cell.get("v"));
                    }};
                    plusCell.add(map);
                }
                plugin.getPageCache().put(plugin.getCacheKey("pluscell"), SerializationUtils.toJsonString(plusCell));
            }
        }
    }

    /**
     * 获取单元格合并信息
     *
     * @return
     */
    private List<Pair<Integer, Integer>> getSpanInfo(List<Column> newColumnList) {
        // Finds runs of consecutive columns with equal numbers and returns (first colIndex, run
        // length) for each run of two or more. Example: numbers X, Y, Y, Y, Z at indexes 3 to 7
        // give the single pair (4, 3), since X and Z stand alone and are dropped. Popping all but
        // one entry leaves the run's first column at the bottom of the stack, and its index is the
        // start.
        List<Pair<Integer, Integer>> spanInfo = new ArrayList<>();
        Stack<Column> stack = new Stack<>();
        Column column;
        Iterator<Column> itr = newColumnList.iterator();
        while (itr.hasNext()) {
            column = itr.next();
            if (stack.isEmpty() || column.getNumber().equals(stack.peek().getNumber())) {
                stack.push(column);
            }
            if (!column.getNumber().equals(stack.peek().getNumber())) {
                if (stack.size() == 1) {
                    stack.clear();
                    stack.push(column);
                } else if (stack.size() >= 2) {
                    int colLenth = stack.size();
                    for (int i = 0; i < colLenth - 1; i++) {
                        stack.pop();
                    }
                    Column start = stack.pop();
                    int colStart = start.getColIndex();
                    spanInfo.add(Pair.onePair(colStart, colLenth));
                    stack.push(column);
                }
            }
        }

        // A run still open at the end of the list is flushed the same way.
        if (stack.size() >= 2) {
            int colLenth = stack.size();
            for (int i = 0; i < colLenth - 1; i++) {
                stack.pop();
            }
            Column start = stack.pop();
            int colStart = start.getColIndex();
            spanInfo.add(Pair.onePair(colStart, colLenth));
        }
        return spanInfo;
    }


    /**
     * 如果公式列有效单元格满行就新增
     * 解析公式列公式
     * 组装公式
     */
    private void fillFormula(List<Column> columnList) {
        // Places column formulas and lifted template formulas into the expanded sheet.
        // number_index maps each column number, with the @ suffix of debit/credit columns removed,
        // to its first index and whether it expands; it is passed to WpFormulaUtil for coordinate
        // translation. Lifted formulas are rewritten by getCurrectFormula for the new column
        // positions, and those at or below the inserted organization row move down one row.
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        LinkedHashMap<String, Pair<Integer, Boolean>> number_index = new LinkedHashMap<>(16);
        Pair<Point, Point> pair = getAreaRange();
        List<Column> templateColumnList = getTemplateColumnList();
        Map<String, List<Map<String, Object>>> formulaMap = new HashMap<>(16);
        if (this.changMap.get(KEY_FORMULAS) != null) {
            formulaMap = (Map<String, List<Map<String, Object>>>) changMap.get(KEY_FORMULAS);
        }
        columnList.forEach(column -> {
            String number = column.getNumber();
            if (column.getLoanShow()) {
                number = number.split("@")[0];
            }
            // computeIfAbsent keeps the first index seen for a number, so copies and the credit
            // half do not replace it.
            number_index.computeIfAbsent(number, k -> Pair.onePair(column.getColIndex(), column.getDisplayChild() || column.getLoanShow()));
        });
        if (!number_index.isEmpty()) {
            Column column = columnList.get(columnList.size() - 1);
            String lastColNumber = column.getNumber();
            if (column.getLoanShow()) {
                lastColNumber = lastColNumber.split("@")[0];
            }
            Pair<Integer, Boolean> lastPair = number_index.get(lastColNumber);
            // When the last column expands, a generated key pointing one column past the area end,
            // with its flag false, is appended after it.
            if (lastPair.p2) {
                number_index.put(GlobalIdUtil.genStringId(), Pair.onePair(pair.p2.x + 1, false));
            }
        }
        List<ColIndexInfo> colIndexInfos = getColIndexInfos(columnList, templateColumnList);

        Set<String> colHeadSet = new HashSet<>(16);
        for (Column column : columnList) {
            colHeadSet.add(column.getNumber());
            if (column.hasFormula()) {
                //填充list中表达式的值
                fillColFormula(column.getFormula(), formulas, number_index, pair.p1.y, pair.p2.y, column.getColIndex());
            }
            // Copies share their template number, so each copy receives the lifted formulas at its
            // own column index.
            if (formulaMap.get(column.getNumber()) != null) {
                formulaMap.get(column.getNumber()).forEach(e -> {
                    int row = Integer.parseInt(e.get(SpreadProperties.SetFormulaMethod.R.k()).toString());
                    String formula = e.get(SpreadProperties.SetFormulaMethod.F.k()).toString();
                    //最好是能找到原来的列信息，然后再做调整
                    formula = getCurrectFormula(colIndexInfos, formula, column.getColIndex(), pair.p1.y - 1, true);
                    // Rows at or after the inserted organization row, one above the area start,
                    // move down one.
                    if (row >= pair.p1.y - 1) {
                        row += 1;
                    }
                    //填充 单元格 行  一直变  fX 列不变，如果遇到分隔符就自增长
                    formulas.add(SpreadEasyInvoker.packedFormulaCellMap(row, column.getColIndex(), formula));
                    getSm().getBook().getSheet(0).getCell(row, column.getColIndex()).setFormula(formula);
                });
            }
        }
        //处理不属于任何列编码的公式列
        if (!formulaMap.isEmpty()) {
            // Keys that match no column number are column index strings for positions outside the
            // template columns. A column right of the template end moves right by the number of
            // added columns. Example: a template end of 8 and a new end of 11 move column 10 to
            // 13.
            RangeModel rangeModel = this.getTempRangeModel();
            int endCol = rangeModel.getX_end();
            for (Map.Entry<String, List<Map<String, Object>>> entry : formulaMap.entrySet()) {
                if (!colHeadSet.contains(entry.getKey())) {
                    int col = Integer.parseInt(entry.getKey());
                    if (col > endCol) {
                        col += pair.p2.x - endCol;
                    }
                    for (Map<String, Object> map : entry.getValue()) {
                        int row = Integer.parseInt(map.get(SpreadProperties.SetFormulaMethod.R.k()).toString());
                        String formula = map.get(SpreadProperties.SetFormulaMethod.F.k()).toString();
                        formula = getCurrectFormula(colIndexInfos, formula, col, pair.p1.y - 1, false);
                        if (row >= pair.p1.y - 1) {
                            row += 1;
                        }
                        formulas.add(SpreadEasyInvoker.packedFormulaCellMap(row, col, formula));
                        getSm().getBook().getSheet(0).getCell(row, col).setFormula(formula);
                    }
                }
            }
        }

        if (plugin != null && !formulas.isEmpty()) {
            SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, formulas);
        }
    }

    /**
     * Writes one translated formula per data row, from startRow to endRow, in column nowCol. The
     * sheet model is always updated, but the client list is filled only with a plugin.
     */
    private void fillColFormula(String formula, List<Map<String, Object>> formulas,
                                LinkedHashMap<String, Pair<Integer, Boolean>> number_index, int startRow, int endRow, int nowCol) {
        for (int row = startRow; row <= endRow; row++) {
            String temp = WpFormulaUtil.transFormula2Coordinate(row, formula, number_index);
            if (plugin != null) {
                formulas.add(SpreadEasyInvoker.packedFormulaCellMap(row, nowCol, temp));
            }
            sm.getBook().getSheet(0).getCell(row, nowCol).setFormula(temp);
        }
    }

    /**
     * Updates every area position. With isRow true, both corners move down one row for the
     * inserted organization row. With false, the end column moves right by the number of added
     * columns, which is the expanded list size minus the template list size. Example: 6 template
     * columns expanded to 9 move the end right by 3. Needs newColumnList to be set, and its
     * getColumList call rewrites the stored template column list.
     */
    private void adjustDataRange(boolean isRow) {
        List<Column> columnList = getColumList();
        List<Column> newColumnList = getNewColumnList();
        int size = newColumnList.size() - columnList.size();
        sm.getAreaManager().getPostionInfoSet().forEach(pos -> {
            String[] split = pos.getAreaRange().split(":");
            Point startPoint = ExcelUtils.pos2Point(split[0]);
            Point endPoint = ExcelUtils.pos2Point(split[1]);
            String startPosition = ExcelUtils.xy2Pos(startPoint.x, isRow ? startPoint.y + 1 : startPoint.y);
            String endPosition = ExcelUtils.xy2Pos(isRow ? endPoint.x : (endPoint.x + size), isRow ? endPoint.y + 1 : endPoint.y);
            pos.setStartPosition(startPosition);
            pos.setAreaRange(startPosition + ":" + endPosition);
        });
    }

    /**
     * 插入组织的行
     *
     * @param startPonit
     */
    public void inserRowForOrg(Point startPonit) {
        // Inserts a row one above the area start in the model. For each cell of that row holding a
        // value, the client cell in the same column on row startPonit.y gets a null value, plus a
        // null formula where the model cell has one. The insert index is recorded under insertRows
        // for updateSpans, filterNeedCells and prepareDataForMergeCell.
        sm.getBook().getSheet(0).insertRow(startPonit.y - 1);
        List<Cell> row = sm.getBook().getSheet(0).getRow(startPonit.y - 1);
        List<Map<String, Object>> formulas = new ArrayList<>(16), cellValues = new ArrayList<>(16);
        row.forEach(cell -> {
            if (cell.getValue() != null) {
                cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(startPonit.y, cell.getCol(), null));
                if (cell.hasFormula()) {
                    formulas.add(SpreadEasyInvoker.packedFormulaCellMap(startPonit.y, cell.getCol(), null));
                }
            }
        });
        if (plugin != null) {

            LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>(10);
            linkedHashMap.put("status", true);
            linkedHashMap.put("copyStyle", true);
            linkedHashMap.put("data", Collections.singletonList(startPonit.y - 1));
            SpreadClientInvoker.invokeInsertRow(plugin.getClientViewProxy(), spreadKey, linkedHashMap);
            if (!cellValues.isEmpty()) {
                SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
            }
            if (!formulas.isEmpty()) {
                SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, formulas);
            }
        }
        changMap.put(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name(), startPonit.y - 1);
    }


    /**
     * Applies the organization display type to the organization row and the row/column type to the
     * dimension headers. It then writes each expanded column's header name into the header row,
     * two rows above the area start. Client updates are batched and sent once at the end.
     */
    public void showDiplayType() {
        SpreadEasyInvoker invoker = null;
        boolean isNeedInvoker = false;
        if (plugin != null) {
            invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
            invoker.setBatch(true);
            isNeedInvoker = true;
        }
        dealDisplayType(getOrgDisplayType(), true, invoker);
        dealDisplayType(getRowColDimensionDisplayType(), false, invoker);
        Sheet sheet = sm.getBook().getSheet(0);
        RangeModel rangeModel = getAreaRangeModel();
        for (Column c : getNewColumnList()) {
            Cell cell = sheet.getCell(rangeModel.getY_start() - 2, c.getColIndex());
            cell.setValue(c.getHeaderName());
            cell.setChangeVal(false);
            if (isNeedInvoker) {
                invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
            }
        }
        if (isNeedInvoker) {
            invoker.startToInvoke();
        }
    }


    /**
     * For the organization row (isOrg), each column header object in the area's range writes its
     * organization text, in the chosen style, to the row above the area start, and that row's
     * client style is reset. Otherwise, the header cells left of the area show each row dimension
     * as number and name, name only, or number only. Dimensions without a name are skipped, and
     * MultiDimQAStyleService rewrites the row-header cells of the data rows.
     */
    public void dealDisplayType(DimensionMemberDisplayTypeEnum displayType, boolean isOrg, SpreadEasyInvoker invoker) {
        RangeModel rangeModel = getAreaRangeModel();
        Sheet sheet = sm.getBook().getSheet(0);
        boolean isFromQuery = invoker != null;

        if (isOrg) {
            Map<Integer, Column> columnMap = WorkPaperUtil.groupColumn(false, getNewColumnList());
            Header header = sheet.getHeader(false);
            int row = rangeModel.getY_start() - 1;

            header.iteratorObjects(rangeModel.getX_start(), rangeModel.getX_end(), e -> {
                Column column = columnMap.get(e.getIndex());
                boolean isParSon = false;
                // An organization number that splits into exactly two parts on '_', as
                // fillOrgToColumList builds for processes accepted by isRelaProcess, is shown as a
                // parent_son number.
                if (column != null && column.getOrg() != null && column.getOrg().p2 != null
                        && column.getOrg().p2.getNumber().split("_").length == 2) {
                    isParSon = true;
                }
                String showValue = e.getShowValue(displayType, DimTypesEnum.ENTITY.getNumber(), false, isParSon);
                if (isFromQuery) {
                    invoker.updataValue(row, e.getIndex(), showValue);
                }
                Cell cell = sheet.getCell(row, e.getIndex());
                cell.setValue(showValue);
                cell.setChangeVal(false);
            });

            if (isFromQuery) {
                invoker.resetCellStyle(row, rangeModel.getX_start(), 1, rangeModel.getColSize());
            }
        } else {
            //行、列
            int headRow = rangeModel.getY_start() - 2; // 表头行
            // Map from dimension number to name for the model; the names drive the header text
            // below.
            Map<String, String> numMapName = MemberReader.getDimNumberMapNameById(getEntityId("bcm_model"));
            List<String> dimNums = sheet.getHeader(true).getDimNums();
            int i = 0;
            for (int x = rangeModel.getX_start() - dimNums.size(); x < rangeModel.getX_start(); x++) {
                Cell cell = sheet.getCell(headRow, x);
                if (dimNums.size() > i) {
                    String dimNum = dimNums.get(i);
                    String dimName = numMapName.get(dimNum);
                    if (StringUtils.isNotEmpty(dimName)) {
                        String value = dimNum + " " + dimName;
                        if (DimensionMemberDisplayTypeEnum.NAME == displayType) {
                            value = dimName;
                        } else if (DimensionMemberDisplayTypeEnum.NUMBER == displayType) {
                            value = dimNum;
                        }
                        cell.setValue(value);
                        cell.setChangeVal(false);
                        if (isFromQuery) {
                            invoker.updataValue(headRow, x, cell.getValue());
                        }
                    }
                }
                i++;
            }
            MultiDimQAStyleService.setRowOrColHeaderValue(invoker, sheet, rangeModel.getY_start(), rangeModel.getY_end(), displayType, true, false, rangeModel.getX_start() - dimNums.size());
        }
    }

    /**
     * 扩展公式字段不是列一一对应，以第一个为基准，补充后面的
     *
     * @param templateModel
     */
    private void fillColDimensionEntryExt(TemplateModel templateModel) {
        // Sorts the first area's extension entries by index in place and appends them to every
        // other area's list. Entries already in the other areas are kept, so a second call would
        // add them again.
        List<ColDimensionEntryExt> firstAreaList = templateModel.getAreaRangeEntries().get(0).getColDimEntriesExt();
        firstAreaList.sort(Comparator.comparingInt(ColDimensionEntryExt::getIndex));
        for (int i = 1; i < templateModel.getAreaRangeEntries().size(); i++) {
            templateModel.getAreaRangeEntries().get(i).getColDimEntriesExt().addAll(firstAreaList);
        }
    }

    /**
     * 根据组织填充币别
     *
     * @param columnList
     */
    private void fillCurrency(List<Column> columnList) {
        // For non-formula columns that have an organization and a currency number of EC or DC,
        // resolves the actual currency for that organization and process. It then overwrites the
        // number, id and name on the column's currency member; unresolved results leave the member
        // unchanged. Runs after fillOrgToColumList, because that step sets the organization.
        for (Column column : columnList) {
            if (!column.hasFormula() && column.getOrg() != null && column.getOrg().p2 != null) {
                String curNum = column.getCurrency().p2.getNumber();
                if (curNum.equals("EC")
                        || curNum.equals("DC")) {
                    long orgId = column.getOrg().p2.getId();
                    String bpnumber = column.getProcess().p2.getNumber();
                    Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getEntityNumber("bcm_model"), orgId, bpnumber,
                            curNum, 0L, 0L);
                    if (pair != null) {
                        IDNumberTreeNode currencyMemberByNum = MemberReader
                                .findCurrencyMemberByNum(getEntityNumber("bcm_model"), pair.p2);
                        if (currencyMemberByNum != null) {
                            column.getCurrency().p2.setNumber(pair.p2);
                            column.getCurrency().p2.setId(currencyMemberByNum.getId());
                            column.getCurrency().p2.setName(currencyMemberByNum.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * 填充组织，同时修改合并单 值
     *
     * @param columnList
     * @param node
     */
    private void fillOrgToColumList(List<Column> columnList, IDNumberTreeNode node, List<IDNumberTreeNode> orgList, int startRow) {
        // Sets each column's organization and expands columns into one copy per organization in
        // orgList. Formula columns take the current organization. Columns that use the default
        // organization, may show children, and have a process that isRelaProcess rejects get one
        // column per listed organization. Columns that may show children under a non-leaf node
        // with an accepted process are expanded the same way, but numbers are prefixed with the
        // node number and '_' unless the only listed organization is the node itself. All other
        // columns take the current organization.
        ListIterator<Column> iterator = columnList.listIterator();
        List<Integer> idxs = new ArrayList<>(10);
        // 非无权限合并单位的真实名称，根据年，期间查询组织的变更历史
        Map<String, String> trueOrgName = getTrueOrgName(orgList, node);
        while (iterator.hasNext()) {
            Column column = iterator.next();
            // A non-formula column without a process member stops the build with a request to save
            // the template again.
            if (column.getProcess().p2 == null && !column.hasFormula()) {
                throw new KDBizException(ResManager.loadKDString("模板已升级，请先保存底稿模板。", "MultiTabWorkPaperPlugin_4", "fi-bcm-formplugin"));
            }
            // 处理公式列
            if (column.hasFormula()) {
                Member member = getMemberById(node, trueOrgName);
                column.setOrg(Pair.onePair(column.getOrg().p1, member));
                continue;
            }
            // 处理是否包含调整过程
            boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(column.getProcess().p2.getNumber());
            // 处理“使用组织管控自动补充组织维度”
            if (column.isUseDefault() && column.getDisplayChild() && !relaProcess) {
                // 可以展开下级，并使用默认组织，且处理包含不是调整过程，使用组织管控，自动补充组织维度
                if (orgList.size() == 0) {
                    // With no listed organizations, the column is dropped.
                    iterator.remove();
                    continue;
                }
                //第一个元素 替换默认组织行
                column.setOrg(Pair.onePair(column.getOrg().p1, getMemberById(orgList.get(0), trueOrgName)));
                //剩余的每个元素创建一个列
                for (int i = 1; i < orgList.size(); i++) {
                    Column nextColumn = column.copy();
                    // One entry is added per copy, holding the source's template index;
                    // getNeedInsertIndex later turns these into sheet indexes.
                    idxs.add(column.getColIndex());
                    nextColumn.setOrg(Pair.onePair(nextColumn.getOrg().p1, getMemberById(orgList.get(i), trueOrgName)));
                    // ListIterator.add inserts before the cursor, so copies land right after the
                    // source and the loop does not visit them.
                    iterator.add(nextColumn);
                }
                continue;
            }
            //处理包含调整过程
            if (relaProcess && !node.isLeaf() && column.getDisplayChild()) {
                // 可以展开下级，并不使用默认组织，且处理包含调整过程
                if (orgList.size() == 0) {
                    iterator.remove();
                    continue;
                }
                boolean isSelf = (orgList.size() == 1) && orgList.get(0).getId().equals(node.getId());
                //第一个元素 替换默认组织行
                Member member = getMemberById(orgList.get(0), trueOrgName);
                if (!isSelf) {
                    // Prefixes the node number and '_' so the member number carries both the node
                    // and the child.
                    member.setNumber(node.getNumber() + '_' + member.getNumber());
                }
                column.setOrg(Pair.onePair(column.getOrg().p1, member));
                //剩余的每个元素创建一个列
                for (int i = 1; i < orgList.size(); i++) {
                    Column nextColumn = column.copy();
                    idxs.add(column.getColIndex());
                    // 因为底稿管理器需要处理 调整过程，这里真实值写入两部分
                    member = getMemberById(orgList.get(i), trueOrgName);
                    member.setNumber(node.getNumber() + '_' + member.getNumber());
                    nextColumn.setOrg(Pair.onePair(nextColumn.getOrg().p1, member));
                    iterator.add(nextColumn);
                }
                continue;
            }
            Member member = getMemberById(node, trueOrgName);
            //处理不可展开子级且是调整过程
            if (relaProcess && node.getParent() != null) {
                // getParent_SonNumber gives the node itself the same parent_son form when it has a
                // parent.
                member.setNumber(node.getParent_SonNumber());
            }
            column.setOrg(Pair.onePair(column.getOrg().p1, member));
        }
        //重新设置列号
        for (int i = 0; i < columnList.size(); i++) {
            // Renumbers all columns consecutively from the area's start column, which is what the
            // startRow parameter carries.
            columnList.get(i).setColIndex(startRow + i);
        }
        // A separate list is stored because getNeedInsertIndex rewrites idxs in place straight
        // afterwards.
        this.changMap.put(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name(),
                idxs.stream().collect(Collectors.toList()));
        setNewColumnList(columnList);

        Sheet sheet = sm.getBook().getSheet(0);
        List<Integer> needInsertIndex = getNeedInsertIndex(idxs);
        // Inserts each sheet column at its adjusted index, first growing the sheet with addColumns
        // when ensureMaxCol reports false. The area is then widened, and the client receives the
        // same indexes.
        needInsertIndex.forEach(idx -> {
            if (!sheet.ensureMaxCol(idx)) {
                sheet.addColumns(idx);
            }
            sheet.insertColumn(idx);
        });

        adjustDataRange(false);
        if (plugin != null && CollectionUtils.isNotEmpty(needInsertIndex)) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
            map.put("data", needInsertIndex);
            map.put("status", true);
            SpreadClientInvoker.invokeInsertCol(plugin.getClientViewProxy(), spreadKey, map);
        }
    }

    /**
     * 根据当前组织过滤存在的组织
     *
     * @param currentOrgNode
     * @return
     */
    private List<IDNumberTreeNode> filterCancelMergeDataByUnitOrg(IDNumberTreeNode currentOrgNode) {
        // Candidates are the node's direct children, or the node itself when it has none. When
        // scenario, year and period are all on the page view, the ids returned by the version
        // check are removed, and the rest are filtered by OrgServiceHelper.dealNoMergeOrgList on a
        // fresh query; otherwise every candidate stays. Survivors are sorted by the scheme's
        // member order, keyed by id string, with unknown ids last. An empty result makes
        // initSMForWp throw.
        List<IDNumberTreeNode> orgList = new ArrayList<>(16);
        List<Long> orgIds = new ArrayList<>(orgList.size());
        orgList.addAll(currentOrgNode.getChildren());
        orgIds.addAll(currentOrgNode.getChildrenIds());
        if (CollectionUtils.isEmpty(orgList)) {
            orgList.add(currentOrgNode);
            orgIds.add(currentOrgNode.getId());
        }

        Map<String, String> pageViewMember = WorkPaperUtil.getPageViewMember(sm);
        String scenarioNum = pageViewMember.get(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = pageViewMember.get(DimTypesEnum.YEAR.getNumber());
        String periodNum = pageViewMember.get(DimTypesEnum.PERIOD.getNumber());
        if (StringUtils.isNotEmpty(scenarioNum) && StringUtils.isNotEmpty(yearNum) && StringUtils.isNotEmpty(periodNum)) {
            String modelNum = getEntityNumber("bcm_model");
            long sceneId = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.SCENARIO.getNumber(), scenarioNum).getId();
            long periodId = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.PERIOD.getNumber(), periodNum).getId();
            Long modelId = currentOrgNode.getModelId();
            //按组织版本排除组织
            orgIds.removeAll(EntityVersioningUtil.getOrgsByVersion(modelId, sceneId, yearNum, periodId, orgIds));
            //再按当前年期间的合并结构过滤组织
            if (!orgIds.isEmpty()) {
                long yearId = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.YEAR.getNumber(), yearNum).getId();
                String selectFields = "id,name,number,parent,storagetype,longnumber,level,dseq,isleaf";
                QFilter qFilter = new QFilter("id", "in", orgIds);
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", selectFields, qFilter.toArray());
                // dealNoMergeOrgList works on the queried collection, and whatever ids remain in
                // it become the effective set.
                OrgServiceHelper.dealNoMergeOrgList(orgs, modelId, sceneId, yearId, periodId);
                orgIds.clear();
                orgs.forEach(d -> orgIds.add(d.getLong("id")));
            }
        }

        //去掉不在有效组织中的节点
        Iterator<IDNumberTreeNode> iterator = orgList.iterator();
        while (iterator.hasNext()) {
            IDNumberTreeNode next = iterator.next();
            if (!orgIds.contains(next.getId()))
                iterator.remove();
        }

        if (orgList.size() > 1) {
            //排序
            Map<String, Integer> number2seq = AnalyticsDimMemService.getMemberSort(currentOrgNode.getModelId(), "Entity",
                    (Long) currentOrgNode.getProperty("cslscheme.id"));
            if (!number2seq.isEmpty()) {
                orgList = orgList.stream()
                        .sorted(Comparator.comparing(e -> number2seq.get(e.getId().toString()), Comparator.nullsLast(Integer::compareTo)))
                        .collect(Collectors.toList());
            }
        }
        return orgList;
    }


    /**
     * 如果是合并单位，根据当前所选的年期间，判断当前组织（及其子级组织）是否合并，如果没合并，需要区分标注
     *
     * @param orgList
     * @param currentOrgNode
     * @return
     */
    private Map<String, String> getTrueOrgName(List<IDNumberTreeNode> orgList, IDNumberTreeNode currentOrgNode) {
        // 场景、年、期间都在页面维度上时才处理
        Set<String> dims = new HashSet<>(16);
        // Runs only when scenario, year and period are all page dimensions; otherwise the empty
        // map makes getMemberById keep the tree names.
        sm.getFilter().getPageDomain().getDimensions().forEach((d) -> dims.add(d.getNumber()));
        if (!(dims.contains(DimTypesEnum.SCENARIO.getNumber())
                && dims.contains(DimTypesEnum.YEAR.getNumber())
                && dims.contains(DimTypesEnum.PERIOD.getNumber()))) {
            return new HashMap<>(16);
        }

        List<Long> orgIds = new ArrayList<>(orgList.size());
        orgList.forEach(memberTreeNode -> orgIds.add(memberTreeNode.getId()));
        // The current node is included so that its own name is resolved as well.
        orgIds.add(currentOrgNode.getId());
        FilterOrgStructParam param = new FilterOrgStructParam(getEntityId("bcm_model"), getEntityId("bcm_scenemembertree"), getEntityId("bcm_fymembertree"), getEntityId("bcm_periodmembertree"));
        Map<Long, String> orgId2NameMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, orgIds);
        Map<String, String> orgNameMap = new HashMap<>(orgId2NameMap.size());
        String cube = getEntityNumber("bcm_model");
        for (Map.Entry<Long, String> entry : orgId2NameMap.entrySet()) {
            // Keys are parent_son numbers, the form getMemberById looks up.
            orgNameMap.put(MemberReader.findEntityMemberById(cube, entry.getKey()).getParent_SonNumber(), entry.getValue());
        }
        Table<String, String, Boolean> structInfoTable = MergeControlHelper.getAllStructInfoForTable(getEntityId("bcm_model"), getEntityId("bcm_scenemembertree"), getEntityId("bcm_fymembertree"), getEntityId("bcm_periodmembertree"));
        Set<String> changedOrgs = new HashSet<>(16);
        for (IDNumberTreeNode orgNode : orgList) {
            if (orgNode.getParent() == null) //必须要有父组织节点
                continue;
            Boolean isMerge = structInfoTable.get(orgNode.getParent().getNumber(), orgNode.getNumber());
            // An organization with no entry in the structure table counts as merged.
            if (isMerge == null) {
                isMerge = true;
            }
            String key = orgNode.getParent_SonNumber();
            // changedOrgs ensures the localized not-merged suffix is added only once per key, even
            // if the list repeats an organization.
            if (!isMerge && orgNameMap.containsKey(key) && changedOrgs.add(key)) {
                orgNameMap.put(key, String.format(ResManager.loadKDString("%s(不参与合并)", "CheckMainPagePlugin_92", "fi-bcm-formplugin"), orgNameMap.get(key)));
            }
        }

        return orgNameMap;
    }


    /**
     * Moves one row-dimension cell into the row header. The dimension is chosen by the cell's
     * offset from the first row-dimension column, and its member is read from the cell's user
     * object. The cell and its user object are cleared even when no member was added. Example:
     * startCol 1 and rowDims [A, B] give dimension B for a cell in column 2.
     */
    public void fillHeaderFromCell(Header header, Cell cell, List<String> rowDims, int startCol, String modelNum) {
        HeadObject headObject = header.get(cell.getRow(), true);
        List<IDimMember> userObject = cell.getMemberFromUserObject();
        if (rowDims.size() > cell.getCol() - startCol) {
            String dimNum = rowDims.get(cell.getCol() - startCol);
            Map<String, Object> map = getHeadMap(userObject, dimNum, modelNum);
            if (MapUtils.isNotEmpty(map)) {
                headObject.addMember(dimNum, map);
            }
        }
        cell.clear();
        cell.getUserObject().clear();
    }


    /**
     * 切换为行列数据头模式
     *
     * @param columnList
     * @param orgCache
     */
    public void swichHeaderMode(List<Column> columnList, Map<Long, IDNumberTreeNode> orgCache) {
        // Rebuilds both headers from the template: the row header from the first area's
        // row-dimension cells across the area rows, and the column header from the expanded
        // columns at startCol + i. Runs before inserRowForOrg, so the area is still unshifted.
        // Organization short names come from the thread cache when year and period are on the page
        // view, and otherwise from a query over orgCache.
        List<AreaRangeEntry> entries = template.getAreaRangeEntries();
        if (CollectionUtils.isEmpty(entries))
            return;
        //取第一个区域的行维度
        List<String> rowDimNums = entries.get(0).getRowDimEntries().stream()
                .map(r -> r.getDimension().getNumber()).collect(Collectors.toList());
        int rowDimSize = rowDimNums.size();
        Long modelId = getEntityId("bcm_model");
        Pair<Point, Point> pair = getAreaRange();
        Sheet sheet = getSm().getBook().getSheet(0);
        String modelNum = MemberReader.findModelNumberById(modelId);
        // 行数据头
        Header header = sheet.getRowHeader();
        header.clear();
        header.setDimNums(rowDimNums);
        int startCol = pair.p1.x;
        int startRow = pair.p1.y;
        sheet.iteratorRangeCells(startRow, pair.p2.y, startCol - rowDimSize, startCol - 1, cell -> {
            fillHeaderFromCell(header, cell, rowDimNums, pair.p1.x - rowDimSize, modelNum);
        });
        // 列数据头
        Header colHeader = sheet.getColHeader();
        colHeader.clear();
        Map<String, String> orgSimpleNameMap = EntityVersioningUtil.getNum2SimpleOnThread();
        if (!WorkPaperUtil.isYearAndPeriodInPageView(sm)) {
            orgSimpleNameMap = getOrgSimpleNameMap(orgCache);
        }
        for (int i = 0; i < columnList.size(); i++) {
            fillHeaderFromColumn(colHeader, startCol + i, columnList.get(i), modelNum, orgCache, orgSimpleNameMap);
        }
    }

    /**
     * Queries short names for the cached organization ids within the current model, keyed by
     * number; a repeated number keeps the last row.
     */
    public Map<String, String> getOrgSimpleNameMap(Map<Long, IDNumberTreeNode> orgCache) {

        Map<String, String> orgSimpleNameMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", getEntityId("bcm_model"));
        qFilter.and("id", "in", orgCache.keySet());
        QueryServiceHelper.query("bcm_entitymembertree", "id,number,simplename", new QFilter[]{qFilter}).forEach(d ->
        {
            String s = orgSimpleNameMap.put(d.getString("number"), d.getString(SIMPLE_NAME));
        });
        return orgSimpleNameMap;
    }

    /**
     * Adds one header entry per dimension member of a non-formula column; the header slot is
     * requested before the formula check. The dimension list is set only from the first column
     * added after the header was cleared. Entity members are resolved from orgCache by id, so
     * organizations outside the node and its direct children are skipped; other dimensions are
     * looked up by number. Short and member names are added when non-empty.
     */
    private void fillHeaderFromColumn(Header colHeader, int index, Column column, String modelNum, Map<Long, IDNumberTreeNode> orgCache, Map<String, String> orgSimpleNameMap) {
        HeadObject headObject = colHeader.get(index, true);
        if (column == null || column.hasFormula()) {
            return;
        }
        List<Pair<Dimension, Member>> memberPair = column.getAllDimensionMemberPair();
        if (!CollectionUtils.isNotEmpty(memberPair))
            return;
        boolean notEmpty = CollectionUtils.isNotEmpty(colHeader.getDimNums());
        List<String> dimNums = new ArrayList<>(16);
        memberPair.forEach(p -> {
            String dimNum = p.p1.getNumber();
            if (!notEmpty) {
                dimNums.add(dimNum);
            }
            String simpleName = "", name = "";
            Map<String, String> orgNameByFYAndPeriod = new HashMap<>(16);
            IDNumberTreeNode node;
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                simpleName = orgSimpleNameMap.get(p.p2.getNumber());
                node = orgCache.get(p.p2.getId());
                name = p.p2.getName();
                orgNameByFYAndPeriod = MapInitHelper.ofMap(p.p2.getNumber(), p.p2.getName());//获取单位真实名称
            } else {
                // 仅处理成员号是唯一的维度
                node = BcmThreadCache.findMemberByNum(modelNum, dimNum, p.p2.getNumber());
            }

            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                Map<String, Object> headMap = MDQADataQueryHelper.getHeadMap(node, orgNameByFYAndPeriod);
                if (StringUtils.isNotEmpty(simpleName)) {
                    headMap.put(SIMPLE_NAME, simpleName);
                }
                if (StringUtils.isNotEmpty(name)) {
                    headMap.put("memName", name);
                }
                headObject.addMember(dimNum, headMap);
            }
        });
        if (!notEmpty) {
            colHeader.setDimNums(dimNums);
        }
    }

    /**
     * 获取需要进行插入列的下标集合
     *
     * @param idxs
     * @return
     */
    private List<Integer> getNeedInsertIndex(List<Integer> idxs) {
        // Turns per-copy template indexes into successive sheet indexes by adding each entry's
        // position, changing the list in place. Example: [5, 5, 8] becomes [5, 6, 10], because
        // each earlier insert shifts the later ones right by one.
        for (int i = 0; i < idxs.size(); i++) {
            idxs.set(i, idxs.get(i) + i);
        }
        return idxs;
    }


    /**
     * Builds an entity member from a tree node; when trueOrgName holds the node's parent_son
     * number, that name replaces the tree name.
     */
    private Member getMemberById(IDNumberTreeNode node, Map<String, String> trueOrgName) {
        Member member = new Member();
        member.setId(node.getId());
        String number = node.getNumber();
        member.setNumber(number);
        String name = node.getName();
        if (!trueOrgName.isEmpty() && trueOrgName.containsKey(node.getParent_SonNumber())) {
            name = trueOrgName.get(node.getParent_SonNumber());
        }
        member.setName(name);
        member.setDataEntityNumber("bcm_entitymembertree");
        return member;
    }

    /**
     * Template-entry variant of getAreaRange, used before any insertion. It picks start and end by
     * row in the same way, returns null only for an empty list, and records the result as
     * tempRangeModel.
     */
    private Pair<Point, Point> getAreaRange(List<AreaRangeEntry> areas) {
        if (areas.isEmpty())
            return null;
        Point startPoint = null;
        Point endPoint = null;

        for (AreaRangeEntry area : areas) {
            String areaRange = area.getAreaRange();
            String[] split = areaRange.split(":");
            Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
            Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
            if (startPoint != null && endPoint != null) {
                if (startPoint.y > currentStartPoint.y) {
                    startPoint = currentStartPoint;
                }
                if (endPoint.y < currentEndPoint.y) {
                    endPoint = currentEndPoint;
                }
            } else {
                startPoint = currentStartPoint;
                endPoint = currentEndPoint;
            }
        }
        if (startPoint != null && endPoint != null) {
            setTempRangeModel(new RangeModel(startPoint.x, endPoint.x, startPoint.y, endPoint.y));
        }
        return Pair.onePair(startPoint, endPoint);
    }

    /**
     * 生成列列索引信息，为了处理指标行公式是增长列
     *
     * @param paperColumnList
     * @param templateColumnList
     * @return
     */
    private List<ColIndexInfo> getColIndexInfos(List<Column> paperColumnList, List<Column> templateColumnList) {
        // For each template column, lists the sheet indexes of every expanded column with the same
        // number. Example: template column N at 4, copied to 4, 5 and 6, gives paper indexes [4,
        // 5, 6].
        List<ColIndexInfo> indexIfos = new ArrayList<>(templateColumnList.size());
        for (Column column : templateColumnList) {
            indexIfos.add(new ColIndexInfo(column.getNumber(), column.getColIndex()));
        }
        for (ColIndexInfo info : indexIfos) {
            for (Column column : paperColumnList) {
                if (info.getColNumber().equals(column.getNumber())) {
                    info.addIndex(column.getColIndex());
                }
            }
        }
        return indexIfos;
    }

    /**
     * 根据列号获取index，
     *
     * @param infos
     * @param tempIndex
     * @return
     */
    private ColIndexInfo getInfoByTemplateIndex(List<ColIndexInfo> infos, int tempIndex) {
        // Returns the first info whose template index matches, or null for a column that was not a
        // template column.
        for (ColIndexInfo info : infos) {
            if (info.getTemplateIndex() == tempIndex) {
                return info;
            }
        }
        return null;
    }

    public DimensionMemberDisplayTypeEnum getOrgDisplayType() {
        // Defaults lazily to number and name.
        if (this.orgDisplayType == null) {
            this.orgDisplayType = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
        }
        return orgDisplayType;
    }

    public void setOrgDisplayType(DimensionMemberDisplayTypeEnum orgDisplayType) {
        this.orgDisplayType = orgDisplayType;
    }

    public DimensionMemberDisplayTypeEnum getRowColDimensionDisplayType() {
        if (this.rowColDimensionDisplayType == null) {
            this.rowColDimensionDisplayType = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
        }
        return rowColDimensionDisplayType;
    }

    public void setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum rowColDimensionDisplayType) {
        this.rowColDimensionDisplayType = rowColDimensionDisplayType;
    }

    /**
     * 解析公式，生成新的公式,如XY,如果XY是插入进来的，需要获得出现当前公式的列
     */
    private String getCurrectFormula(List<ColIndexInfo> colIndexInfos, String formula, int nowCol, int insertRow, boolean isColHead) {
        // Rewrites a lifted formula for the expanded sheet: references matching [A-Z]+[0-9]+ are
        // converted, and the text between them is kept. A reference at or below insertRow moves
        // down one row. A reference to an expanded template column points to nowCol when nowCol is
        // one of its copies. Otherwise, with isColHead false and several copies, it may become a
        // sum of the same row in every copy, such as (D7+E7+F7); failing that, it points to the
        // first copy. References to other columns right of the template end shift by the added
        // width.
        List<String> factors = new ArrayList<>();
        String regex = "[A-Z]+[0-9]+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(formula);
        while (matcher.find()) {
            factors.add(matcher.group());
        }

        // split drops trailing empty strings, so a formula made of a single reference yields no
        // symbols, which the length checks below handle.
        String[] symbols = formula.split(regex);

        List<Point> points = new ArrayList<>();
        factors.forEach(e -> {
            points.add(ExcelUtils.pos2Point(e));
        });

        List<String> coordinate = new ArrayList<>();
        RangeModel rangeModel = this.getTempRangeModel();
        int endCol = rangeModel.getX_end();
        Pair<Point, Point> pair = this.getAreaRange();
        points.forEach(e -> {
            int row = e.y;
            if (e.y >= insertRow) {
                row = e.y + 1;
            }
            ColIndexInfo info = getInfoByTemplateIndex(colIndexInfos, e.x);
            StringBuffer buf = new StringBuffer();
            int col;
            if (info != null && !info.getPaperIndexs().isEmpty()) {
                if (info.getPaperIndexs().contains(nowCol)) {
                    col = nowCol;
                } else if (!isColHead && !formula.contains(e + ":") && !formula.contains(":" + e) && info.getPaperIndexs().size() != 1) {
                    buf.append("(");
                    for (Integer index : info.getPaperIndexs()) {
                        buf.append(ExcelUtils.xy2Pos(index, row)).append("+");
                    }
                    buf = buf.deleteCharAt(buf.lastIndexOf("+"));
                    buf.append(")");
                    col = info.getPaperIndexs().get(0);
                } else {
                    col = info.getPaperIndexs().get(0);
                }
            } else {
                col = e.x;
                if (e.x > endCol) {
                    col = e.x + (pair.p2.x - endCol);
                }
            }
            if (StringUtils.isEmpty(buf.toString())) {
                buf.append(ExcelUtils.xy2Pos(col, row));
            }
            coordinate.add(buf.toString());
        });

        StringBuilder result = new StringBuilder();
        int i;
        for (i = 0; i < factors.size(); i++) {
            if (symbols.length != 0) {
                result.append(symbols[i]);
            }
            result.append(coordinate.get(i));
        }
        if (symbols.length != 0 && i < symbols.length) {
            result.append(symbols[i]);
        }
        return result.toString();


    }

    /**
     * Builds a working-paper sheet without a client. It rebuilds the SpreadManager from the
     * template's stored data and sets page members from template defaults and the snapshot
     * context. It fills the filter map from the context, with keys converted to entity numbers,
     * and runs initSMForWp. Finally it refreshes data with an organization relation supplier and
     * applies the debit/credit rule to the filled cells. Returns the data map from the refresh.
     */
    public static Map<String, Object> getWPSpreadMangerDatas(TemplateModel temp, WorkPaperSnapshotService.WSnapshotContext context) {
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        WorkPaperQueryHelper helper = new WorkPaperQueryHelper(null, null, ModelDataProvider.getTemplateModel(temp.getId()), spm);
        helper.initDefaultFirstMemberFromTemplateModel(context);
        Map<String, Pair<String, Long>> commonFilterMap = new HashMap<>(16);
        // Context keys are dimension numbers, while the filter map needs entity numbers.
        for (Map.Entry<String, Pair<String, Long>> entry : context.getCommonFilterMap().entrySet()) {
            commonFilterMap.put(DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()), Pair.onePair(entry.getValue().p1, entry.getValue().p2));
        }
        commonFilterMap.put("bcm_model", Pair.onePair(context.getModelNum(), context.getModelid()));
        helper.initCommonFilterMap(commonFilterMap);
        helper.initSMForWp();
        spm = helper.getSm();
        Map<String, Object> data = MDQADataQueryHelper.refreshData(spm, context.getModelNum(), getOrgRelaMembSupplier(context.getOrgId(), context.getOrgNum(), context.getModelid()));
        helper.handleDebitCreditColum();

        return data;
    }

    /**
     * Same build as getWPSpreadMangerDatas, but returns the manager whose cells hold the
     * refreshed, debit/credit-adjusted values.
     */
    public static SpreadManager getWPSpreadManger(TemplateModel temp, WorkPaperSnapshotService.WSnapshotContext context) {
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        WorkPaperQueryHelper helper = new WorkPaperQueryHelper(null, null, ModelDataProvider.getTemplateModel(temp.getId()), spm);
        helper.initDefaultFirstMemberFromTemplateModel(context);
        Map<String, Pair<String, Long>> commonFilterMap = new HashMap<>(16);
        for (Map.Entry<String, Pair<String, Long>> entry : context.getCommonFilterMap().entrySet()) {
            commonFilterMap.put(DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()), Pair.onePair(entry.getValue().p1, entry.getValue().p2));
        }
        commonFilterMap.put("bcm_model", Pair.onePair(context.getModelNum(), context.getModelid()));
        helper.initCommonFilterMap(commonFilterMap);
        helper.initSMForWp();
        spm = helper.getSm();
        MDQADataQueryHelper.refreshData(spm, context.getModelNum(), getOrgRelaMembSupplier(context.getOrgId(), context.getOrgNum(), context.getModelid()));
        helper.handleDebitCreditColum();

        return spm;
    }

    /**
     * Wraps the organization id, number and model id in an OrgRelaMembSupplier, which is passed to
     * the data refresh.
     */
    protected static IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long orgId, String orgNum, long modelId) {
        return (IRelaMembSupplier) new OrgRelaMembSupplier(orgId, orgNum, modelId);
    }

    /**
     * 初始化 默认第一个成员到页面上去 步骤
     *
     */
    public void initDefaultFirstMemberFromTemplateModel(WorkPaperSnapshotService.WSnapshotContext context) {
        // Replaces the sheet filter with an empty view-point domain and a page domain built here.
        // Each template page dimension not supplied by the context gets its first member resolved
        // by getMember. Each page property entry gets the first member matching its properties.
        // Context members are then added only for dimensions the template declares on the page,
        // and only when not already present.
        ORM orm = ORM.create();
        //刷新页面样式
        ViewPointDimDomain view = new ViewPointDimDomain();
        PageDimDomain page = new PageDimDomain();
        List<String> commonDims = new ArrayList<>(16);
        //处理模板默认页面维度
        for (PageDimensionEntry e : getTemplate().getPageDimensionEntries()) {
            commonDims.add(e.getDimension().getNumber());
            // commonDims collects every template page dimension, including skipped ones, so the
            // context loop below accepts them.
            if (context.getCommonFilterMap().containsKey(e.getDimension().getNumber()) || e.getMembers() == null ||
                    e.getMembers().isEmpty()) { //非普通维度可能为空
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            Member m = e.getMembers().get(0);
            Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
            IDimMember member = (IDimMember) obj[0];
            long id = (long) obj[1];
            memberDyna.set("id", id);
            memberDyna.set("number", member.getNumber());
            memberDyna.set("name", member.getName());
            page.addDimension(ReportAdapter.DyMemberToFilterDim(e.getDimension(), memberDyna));
        }
        for (PageDimPropEntry prop : getTemplate().getPagePropEntries()) {
            commonDims.add(prop.getDimension().getNumber());
            if (context.getCommonFilterMap().containsKey(prop.getDimension().getNumber()) || prop.getAllMembProperties() == null
                    || prop.getAllMembProperties().isEmpty()) {
                continue;
            }
            DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperties(), prop.getAllMembProperties(), prop.getDimension());
            if (members != null && !members.isEmpty()) {
                String entityNum = prop.getDimension().getMemberEntityNumber();
                DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
                memberDyna.set("id", members.get(0).get("id"));
                memberDyna.set("number", members.get(0).get("number"));
                memberDyna.set("name", members.get(0).get("name"));
                page.addDimension(ReportAdapter.DyMemberToFilterDim(prop.getDimension(), memberDyna));
            }
        }
        //公共维度放进去
        for (Map.Entry<String, Pair<String, Long>> entry : context.getCommonFilterMap().entrySet()) {
            // The dimension is built with an empty name and the context key as its number.
            IDimension dim = new kd.fi.bcm.spread.model.Dimension("", entry.getKey(), null); // 1.先构建维度
            //只引入 控件设置的维度有
            if (!commonDims.contains(dim.getNumber())) {
                continue;
            }
            IDimMember m = new DimMember("", entry.getValue().p1, "", dim); // 2.再构造成员
            m.setId(entry.getValue().p2);
            dim.addMember(m);
            if (!page.containsDimension(entry.getKey()))
                page.addDimension(dim);// 3.维度添加成员
        }
        getSm().setFilter(new FilterView(view, page));
    }

    /**
     * Resolves a template member to a concrete member and id according to its scope. Children or
     * descendants take the first child by level and sequence. A sibling scope takes the first
     * other child of the same parent. The two leaf-related scopes take the first member at or
     * under the member's long number in the template model, with isleaf true for VALUE_90 and
     * false for VALUE_110. Any other scope uses the member itself. An empty array means nothing
     * was found.
     */
    protected Object[] getMember(Member m, IDimension dim) {
        int scope = m.getScope();
        long memberid = m.getId();
        IDimMember member = null;
        if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) { // 子成员、子孙成员
            QFilter qf = new QFilter("parent", "=", memberid);
            DynamicObject dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", qf);
            if (dot == null) {
                return new Object[0];
            }
            // Here the name is also passed as the third argument, whereas the other branches pass
            // simpleName.
            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
            return new Object[] {member, dot.getLong("id")};
        } else if (scope == RangeEnum.VALUE_60.getValue()) { // 兄弟
            QFilter qf = new QFilter("id", "=", memberid);
            DynamicObject dot = queryOne(m.getDataEntityNumber(), "parent", qf);
            if (dot == null) {
                return new Object[0];
            }
            // 查找排除自己后的第一个兄弟
            long parentid = dot.getLong("parent");
            qf = new QFilter("parent", "=", parentid);
            QFilter qf2 = new QFilter("id", "!=", memberid);
            dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", qf, qf2);
            if (dot == null) {
                return new Object[0];
            }
            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[] { member, dot.getLong("id") };
        } else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {// 子孙末级\末级
            String pLongNum = BusinessDataServiceHelper.loadSingle(m.getId(), m.getDataEntityNumber(), "longnumber").getString("longnumber");
            // Matches descendants by a long-number prefix followed by '!', or the member itself.
            QFilter qf1 = new QFilter("longnumber", "like", pLongNum + '!' + "%").or("longnumber", "=", pLongNum);
            QFilter qf2 = new QFilter("model", "=", getTemplate().getModelId());
            QFilter qf3 = new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue());
            DynamicObject dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", qf1, qf2, qf3);
            if (dot == null) {
                return new Object[0];
            }
            // 设置成员范围和是否包含自身
            List<String> items = new ArrayList<>();
            MembRangeItem range = new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, getTemplate().getModelId());
            range.matchItems(c -> items.add(c.number));
            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[] { member, dot.getLong("id") };
        } else {
            // 指定成员、自身
            member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
            return new Object[] { member, memberid };
        }
    }

    /**
     * Returns the first row ordered by level and then dseq, limiting the query to one row; returns
     * null when nothing matches.
     */
    private DynamicObject queryOne(String entityName, String selectFields, QFilter... filters) {
        DynamicObjectCollection list = QueryServiceHelper.query(getClass().getName(), entityName, selectFields, filters, "level, dseq", 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Links a template column, by number and template index, to the sheet indexes of its expanded
     * copies, for use in formula rewriting.
     */
    static class ColIndexInfo {
        private String colNumber;
        private int templateIndex;
        private List<Integer> paperIndexs;

        ColIndexInfo(String colNumber, int templateIndex) {
            this.colNumber = colNumber;
            this.templateIndex = templateIndex;
            this.paperIndexs = new ArrayList<>();
        }

        void addIndex(int paperIndex) {
            this.paperIndexs.add(paperIndex);
        }

        String getColNumber() {
            return colNumber;
        }

        List<Integer> getPaperIndexs() {
            return paperIndexs;
        }

        int getTemplateIndex() {
            return templateIndex;
        }
    }
}
