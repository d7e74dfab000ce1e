package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * Base of the pages that work on a report template and its spreadsheet model: the designer and
 * the dialogs it opens. The template model travels as its serial form under KEY_TEMPLATE_MODEL
 * (page cache first, then the custom parameter the page was opened with); the spreadsheet model
 * as JSON under KEY_SPREAD_MODEL, else it is built from the template's data.
 */
public abstract class AbstractTemplateBasePlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    protected TemplateModel template;

    protected SpreadManager spread;

    public TemplateModel getTemplateModel() {
        if (template == null) {
            String serial = getPageCache().get(KEY_TEMPLATE_MODEL);
            if (StringUtils.isEmpty(serial)) {
                Object param = getView().getFormShowParameter().getCustomParam(KEY_TEMPLATE_MODEL);
                serial = param == null ? null : param.toString();
                if (StringUtils.isNotEmpty(serial)) {
                    getPageCache().put(KEY_TEMPLATE_MODEL, serial);
                }
            }
            template = StringUtils.isEmpty(serial) ? null : getTemplateModelFromSerial(serial);
        }
        return template;
    }

    protected TemplateModel getTemplateModelFromSerial(String serial) {
        return (TemplateModel) ObjectSerialUtil.deSerializedBytes(serial);
    }

    public String getTemplateModelSerial() {
        return toByteSerialized(getTemplateModel());
    }

    public void cacheTemplateModel() {
        cacheTemplateModel(getTemplateModel());
    }

    public void cacheTemplateModel(TemplateModel model) {
        template = model;
        getPageCache().put(KEY_TEMPLATE_MODEL, toByteSerialized(model));
    }

    /**
     * The cached model, else the one the page was opened with, else the one in the template's data, else a
     * blank one-sheet model (a page that builds its sheet itself).
     */
    public SpreadManager getSpreadModel() {
        if (spread == null) {
            String serial = getPageCache().get(KEY_SPREAD_MODEL);
            if (StringUtils.isEmpty(serial)) {
                Object param = getView().getFormShowParameter().getCustomParam(KEY_SPREAD_MODEL);
                serial = param == null ? null : param.toString();
            }
            if (StringUtils.isEmpty(serial) && getTemplateModel() != null) {
                serial = getTemplateModel().getData();
            }
            spread = StringUtils.isNotEmpty(serial) ? JsonSerializerUtil.toSpreadManager(serial) : new SpreadManager("Sheet1", null);
        }
        return spread;
    }

    public Sheet getEffectiveSheet() {
        return getSpreadModel().getEffectiveSheet();
    }

    public String getSpreadModelSerial() {
        return getSpreadModelSerial(getSpreadModel());
    }

    public String getSpreadModelSerial(SpreadManager sm) {
        return JsonSerializerUtil.toJson(sm);
    }

    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    public void cacheSpreadModel(SpreadManager sm) {
        spread = sm;
        getPageCache().put(KEY_SPREAD_MODEL, getSpreadModelSerial(sm));
    }

    /** The sheet model as this request left it stays in the page cache: the plugin lasts one request. */
    @Override
    public void destory() {
        if (spread != null) {
            cacheSpreadModel(spread);
        }
        super.destory();
    }

    /**
     * The command entry that sets one cell's value on the client spreadsheet.
     */
    public Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
        return SpreadEasyInvoker.packedUpdateCellMap(row, col, value);
    }

    /**
     * The areas of the spreadsheet model that share a cell with the given range ("A1:C3").
     */
    public List<PositionInfo> getOverlapPositions(String rect) {
        RangeModel range = new RangeModel(rect);
        List<PositionInfo> positions = new ArrayList<>(2);
        for (PositionInfo position : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (isOverlap(range, new RangeModel(position.getAreaRange()))) {
                positions.add(position);
            }
        }
        return positions;
    }

    /**
     * The first area of the template that shares a cell with the given range; null when none does.
     */
    public AreaRangeEntry getOverlapAreaRange(String rect) {
        RangeModel range = new RangeModel(rect);
        for (AreaRangeEntry entry : getTemplateModel().getAreaRangeEntries()) {
            if (isOverlap(range, new RangeModel(entry.getAreaRange()))) {
                return entry;
            }
        }
        return null;
    }

    private static boolean isOverlap(RangeModel a, RangeModel b) {
        return a.getX_start() <= b.getX_end() && b.getX_start() <= a.getX_end()
                && a.getY_start() <= b.getY_end() && b.getY_start() <= a.getY_end();
    }

    /**
     * Whether the current user manages the model.
     */
    /**
     * The data area of the sheet that holds the float range: the one with a float of that range, else (when
     * orHolder) the one whose range holds it; null when none.
     */
    public PositionInfo getMappingFloatPosition(String floatRange, boolean orHolder) {
        for (PositionInfo position : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo basePoint : position.getBasePoints()) {
                if (floatRange.equals(basePoint.getDynaRange())) {
                    return position;
                }
            }
        }
        return orHolder ? getSpreadModel().getAreaManager().searchStorePositionInfo(floatRange) : null;
    }

    public boolean isCurModelAdmin(long modelId) {
        return MemberPermHelper.isModelManager(modelId);
    }

    // ---------------------------------------------------------------- the designer's sheet
    // A data area's first row holds the column members, its first column the row members; the
    // cells right of and below them are its data cells.

    /** The spreadsheet control the template pages show the template on. */
    @Override
    public String getSpreadKey() {
        return "template_spread";
    }

    /** The key of the page field of a dimension (its number in lower case after "bcm_"). */
    public String sugarKey(String dimNumber) {
        return "bcm_" + dimNumber.toLowerCase(Locale.ENGLISH);
    }

    /**
     * The dimensions laid on the cell (e.g. "B3") of a data area, as (member entity, number, name):
     * the row dimensions on the area's first column, the column dimensions on its first row, and
     * (with {@code withCross}) both on a data cell; empty outside every area.
     */
    public List<Tuple<String, String, String>> findRowColDimList(String position, boolean withCross) {
        List<Tuple<String, String, String>> dims = new ArrayList<>(4);
        int col = ExcelUtils.pos2X(position);
        int row = ExcelUtils.pos2Y(position);
        for (AreaRangeEntry area : getTemplateModel().getAreaRangeEntries()) {
            RangeModel range = new RangeModel(area.getAreaRange());
            if (!range.isInArea(col, row)) {
                continue;
            }
            boolean onRowHeader = col == range.getX_start() && row > range.getY_start();
            boolean onColHeader = row == range.getY_start() && col > range.getX_start();
            boolean onData = col > range.getX_start() && row > range.getY_start();
            if (onRowHeader || onData && withCross) {
                fillDimTupleList(area, dims, PositionTypeEnum.ONROW);
            }
            if (onColHeader || onData && withCross) {
                fillDimTupleList(area, dims, PositionTypeEnum.ONCOL);
            }
            break;
        }
        return dims;
    }

    /** Adds the area's row (ONROW) or column dimensions as (member entity, number, name). */
    public void fillDimTupleList(AreaRangeEntry area, List<Tuple<String, String, String>> dims, PositionTypeEnum type) {
        if (area == null) {
            return;
        }
        List<? extends MembSettingBaseDetail> entries = type == PositionTypeEnum.ONROW ? area.getRowDimEntries() : area.getColDimEntries();
        for (MembSettingBaseDetail entry : entries) {
            dims.add(new Tuple<>(entry.getDimension().getMemberEntityNumber(), entry.getDimension().getNumber(), entry.getDimension().getName()));
        }
    }

    /** The numbers of the area's row dimensions ({@code onRow}) or column dimensions. */
    public List<String> getDimNumber(AreaRangeEntry area, boolean onRow) {
        List<String> numbers = new ArrayList<>(4);
        if (area != null) {
            (onRow ? area.getRowDimEntries() : area.getColDimEntries()).forEach(e -> numbers.add(e.getDimension().getNumber()));
        }
        return numbers;
    }

    /** A new list of the members (the cell's own list may be cleared after). */
    public List<DimMember> cloneDimMemberList(List<DimMember> members) {
        return members == null ? new ArrayList<>(0) : new ArrayList<>(members);
    }

    /** The command entry that sets one cell's formula on the client spreadsheet (none: clears it). */
    public Map<String, Object> packedSetFormulaCellMap(int row, int col, String formula) {
        return SpreadEasyInvoker.packedFormulaCellMap(row, col, formula);
    }

    /** Sends the cells' values to the client spreadsheet. */
    protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), cellValues);
    }

    /** Shows the cell's members on the client cell (as the member view shows them). */
    public void invokeJsupdateCellValues(int row, int col) {
        Cell cell = getEffectiveSheet().getCell(row, col);
        invokeJsupdateCellValues(row, col, TemplateUtil.getMemberMessage(getModelId(), cell));
    }

    /** Shows the text on the client cell. */
    public void invokeJsupdateCellValues(int row, int col, String text) {
        List<Map<String, Object>> values = new ArrayList<>(1);
        values.add(packedUpdateCellMap(row, col, text));
        invokeSpreadUpdateValueMethod(values);
    }

    /** Shows the members (a member combination) on the client cell. */
    public void invokeJsupdateCellValues(int row, int col, List<IDimMember> members) {
        invokeJsupdateCellValues(row, col, TemplateUtil.getMemberMessage(members));
    }

    /**
     * Shows in the status bar the members the selected cell stands for: its own, those of its
     * row (the area's first column) and of its column (the area's first row).
     */
    public void showdiplayCellDimMember() {
        int row = getSelectorStartRow();
        int col = getSelectorStartCol();
        if (row < 0 || col < 0) {
            return;
        }
        Map<String, IDimMember> members = new LinkedHashMap<>(8);
        addCellMembers(members, getEffectiveSheet().getCell(row, col, false));
        PositionInfo ps = getSpreadModel().getInAreaPositionByRow(row, col);
        if (ps != null) {
            RangeModel range = new RangeModel(ps.getAreaRange());
            if (row != range.getY_start()) {
                addCellMembers(members, getEffectiveSheet().getCell(row, range.getX_start(), false));
            }
            if (col != range.getX_start()) {
                addCellMembers(members, getEffectiveSheet().getCell(range.getY_start(), col, false));
            }
        }
        StatusBarModel statusBar = new StatusBarModel();
        String text = TemplateUtil.getMemberMessage(new ArrayList<>(members.values()));
        statusBar.setCellNameStr(text == null ? "" : text.replace('\n', ' '));
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(), statusBar);
    }

    private static void addCellMembers(Map<String, IDimMember> members, Cell cell) {
        if (cell != null && cell.getMemberFromUserObject() != null) {
            for (IDimMember m : cell.getMemberFromUserObject()) {
                if (m != null && m.getDimension() != null) {
                    members.putIfAbsent(m.getDimension().getNumber(), m);
                }
            }
        }
    }

    /**
     * Why the cell can't take a formula: it holds the members of a data area's header, or the
     * weave information (unit, date, currency); null when it can.
     */
    public String checkCanAddFormula(int row, int col) {
        Cell cell = getEffectiveSheet().getCell(row, col, false);
        String formula = cell == null ? null : cell.getFormula();
        if (formula != null && (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua()) || formula.startsWith(WeaveInfoEnum.DATE.getFormlua())
                || formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua()))) {
            return ResManager.loadKDString("此单元格已包含编制信息，不可添加公式。", "AbstractTemplateBasePlugin_1", "fi-bcm-formplugin", new Object[0]);
        }
        for (AreaRangeEntry area : getTemplateModel().getAreaRangeEntries()) {
            RangeModel range = new RangeModel(area.getAreaRange());
            if (range.isInArea(col, row) && (row == range.getY_start() || col == range.getX_start())) {
                return ResManager.loadKDString("数据区域的维度成员单元格不可添加公式。", "AbstractTemplateBasePlugin_2", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return null;
    }

    /** Whether the range shares a cell with an extension data area of the sheet. */
    public boolean isExtDataAreaRanage(String rect) {
        RangeModel range = new RangeModel(rect);
        for (PositionInfo position : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (position.getExtendInfo() != null && isOverlap(range, new RangeModel(position.getAreaRange()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The client's spread JSON as the template keeps it: without the formulas the save took off
     * the sheet (delFormulas: row, col), and with {@code withModelFormulas} the sheet's formulas
     * put in; null when there is no JSON.
     */
    public String beforeSaveTemplate(String spreadJson, boolean withModelFormulas, List<Map<String, Object>> delFormulas) {
        if (StringUtils.isEmpty(spreadJson)) {
            return null;
        }
        String json = TempFormulaUtil.removeFormulas(spreadJson, getEffectiveSheet().getSheetName(), delFormulas);
        return withModelFormulas ? TempFormulaUtil.dealSpreadJson(getSpreadModel(), json) : json;
    }

    /** Lets the user group rows and columns of the sheet (the sheet shows their outlines). */
    public void supportGroupRC(SpreadEasyInvoker invoker) {
        invoker.setWorksheetOptions("showRowOutline", true);
        invoker.setWorksheetOptions("showColumnOutline", true);
        invoker.startToInvoke();
    }

    /**
     * The data area the settings are made on; refused when the selection lies in none, and (with
     * {@code needDims}) when the template's area has no dimension on its rows or columns yet.
     */
    public PositionInfo checkAreaSetting(PositionInfo ps, boolean needDims) {
        if (ps == null) {
            throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格。", "AbstractTemplateBasePlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        if (needDims) {
            AreaRangeEntry area = getOverlapAreaRange(ps.getAreaRange());
            if (area == null || area.getRowDimEntries().isEmpty() && area.getColDimEntries().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请先设置数据区域的维度成员。", "AbstractTemplateBasePlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return ps;
    }
}
