package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Workpaper helpers: the entity display format the user chose per model (kept in the user
 * settings), marking it on the toolbar, the page/view point members of a workpaper sheet and the
 * column lookup by position.
 */
public class WorkPaperUtil {

    private static final String ORG_DISPLAY_SETTING = "bcm_wporgdisplay_";

    private WorkPaperUtil() {
    }

    private static String orgDisplayKey(ApplicationTypeEnum app, long modelId) {
        return ORG_DISPLAY_SETTING + (app == null ? "" : app.getAppnum()) + "_" + modelId;
    }

    /**
     * Keeps the entity display format the current user chose for the model.
     */
    public static void saveUserSelect(long modelId, DimensionMemberDisplayTypeEnum displayType, ApplicationTypeEnum app) {
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), orgDisplayKey(app, modelId),
                String.valueOf(displayType.getIndex()));
    }

    /**
     * The entity display format the current user last chose for the model; number and name when
     * none was kept.
     */
    public static DimensionMemberDisplayTypeEnum getOrgDisplayFromUserSelect(ApplicationTypeEnum app, long modelId) {
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), orgDisplayKey(app, modelId));
        DimensionMemberDisplayTypeEnum displayType = null;
        if (setting != null && !setting.isEmpty()) {
            try {
                displayType = DimensionMemberDisplayTypeEnum.getEnumByIndex(Integer.parseInt(setting));
            } catch (NumberFormatException ignored) {
                displayType = null;
            }
        }
        return displayType == null ? DimensionMemberDisplayTypeEnum.NUMBERANDNAME : displayType;
    }

    /**
     * Marks the toolbar button of the entity display format in use and unmarks the others.
     */
    public static void updateOrgDisplay(IFormView view, DimensionMemberDisplayTypeEnum displayType) {
        for (DimensionMemberDisplayTypeEnum type : DimensionMemberDisplayTypeEnum.values()) {
            Map<String, Object> metadata = new HashMap<>(2);
            metadata.put("checked", type == displayType);
            view.updateControlMetadata(type.getItemKey(), metadata);
        }
    }

    /**
     * Dimension number to member number of the page and view point dimensions of the sheet.
     */
    public static Map<String, String> getPageViewMember(SpreadManager sm) {
        Map<String, String> members = new LinkedHashMap<>(16);
        FilterView filter = sm.getFilter();
        for (Domain domain : new Domain[] {filter.getPageDomain(), filter.getViewPointDomain()}) {
            if (domain == null) {
                continue;
            }
            for (IDimension dim : domain.getDimensions()) {
                if (!dim.getMembers().isEmpty()) {
                    members.putIfAbsent(dim.getNumber(), dim.getMembers().get(0).getNumber());
                }
            }
        }
        return members;
    }

    /**
     * Whether both year and period are page or view point dimensions of the sheet.
     */
    public static boolean isYearAndPeriodInPageView(SpreadManager sm) {
        Map<String, String> members = getPageViewMember(sm);
        return members.containsKey(DimTypesEnum.YEAR.getNumber()) && members.containsKey(DimTypesEnum.PERIOD.getNumber());
    }

    /**
     * The columns by column index; with onlyFormula just the formula columns.
     */
    public static Map<Integer, Column> groupColumn(boolean onlyFormula, List<Column> columns) {
        Map<Integer, Column> columnMap = new HashMap<>(16);
        if (columns != null) {
            for (Column column : columns) {
                if (!onlyFormula || column.hasFormula()) {
                    columnMap.put(column.getColIndex(), column);
                }
            }
        }
        return columnMap;
    }
}
