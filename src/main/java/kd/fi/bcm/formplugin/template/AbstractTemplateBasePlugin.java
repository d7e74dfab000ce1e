package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * Base of the pages that work on a report template and its spreadsheet model: the designer and
 * the dialogs it opens. The template model travels as its serial form under KEY_TEMPLATE_MODEL
 * (page cache first, then the custom parameter the page was opened with); the spreadsheet model
 * as JSON under KEY_SPREAD_MODEL, else it is built from the template's data.
 */
public abstract class AbstractTemplateBasePlugin extends SpreadBasePlugin {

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
            for (kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo basePoint : position.getBasePoints()) {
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
}
