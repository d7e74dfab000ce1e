package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Reads the members a template's sheet lays out.
 */
public final class SpreadMemUtil {

    private SpreadMemUtil() {
    }

    /** The sheet of the template (its report layout, else its design); null without one. */
    public static SpreadManager querySpreadManager(Long templateId) {
        TemplateModel template = TemplateUtil.getTempModel(templateId);
        if (template == null) {
            return null;
        }
        String data = template.getRptData();
        if (data == null || data.isEmpty()) {
            data = template.getData();
        }
        return data == null || data.isEmpty() ? null : JsonSerializerUtil.toSpreadManager(data);
    }

    /** The member of the dimension the sheet's view point or page sets; null when it sets none. */
    public static String getMemFromFilter(SpreadManager sm, String dimNumber) {
        return sm == null || sm.getFilter() == null ? null : sm.getFilter().getCommonFilterNum(dimNumber);
    }

    /**
     * For each data area of the sheet (in the order of the areas), the numbers of the members of
     * the asked dimensions its cells and its row and column heads stand for.
     */
    public static List<Map<String, Set<String>>> analysisMemberFromSheet(boolean onlyArea, SpreadManager sm, TemplateModel template,
            String[] dimNumbers) {
        List<Map<String, Set<String>>> result = new ArrayList<>(4);
        if (sm == null || sm.getAreaManager() == null) {
            return result;
        }
        Set<String> wanted = new HashSet<>(Arrays.asList(dimNumbers));
        Sheet sheet = sm.getBook().getSheet(0);
        for (PositionInfo position : sm.getAreaManager().getPostionInfoSet()) {
            Map<String, Set<String>> members = new LinkedHashMap<>(8);
            RangeModel range = new RangeModel(position.getAreaRange());
            int fromRow = onlyArea ? range.getY_start() : 0;
            int fromCol = onlyArea ? range.getX_start() : 0;
            for (int row = fromRow; row <= range.getY_end(); row++) {
                for (int col = fromCol; col <= range.getX_end(); col++) {
                    boolean inRows = row >= range.getY_start();
                    boolean inCols = col >= range.getX_start();
                    if (!inRows && !inCols) {
                        continue;
                    }
                    Cell cell = sheet.getCell(row, col, false);
                    if (cell == null) {
                        continue;
                    }
                    for (IDimMember member : cell.getMemberFromUserObject()) {
                        if (member != null && member.getDimension() != null && wanted.contains(member.getDimension().getNumber())) {
                            members.computeIfAbsent(member.getDimension().getNumber(), k -> new LinkedHashSet<>()).add(member.getNumber());
                        }
                    }
                }
            }
            result.add(members);
        }
        return result;
    }

    /**
     * The dimensions of a float area: those of the fixed members of its cross lines (p1) and those
     * its base points float (p2).
     */
    public static Pair<Set<String>, Set<String>> getFixAndFloatDimByPositionInfo(
            PositionInfo position) {
        Set<String> fix = new LinkedHashSet<>();
        Set<String> floating = new LinkedHashSet<>();
        for (BasePointInfo bp : position.getBasePoints()) {
            bp.getFixMemberPosition().values().forEach(ms -> ms.forEach(m -> fix.add(m.getDimension().getNumber())));
            bp.getBasePointInnerLineInfo().forEach(l -> {
                if (l.isFloated() && l.getDimension() != null) {
                    floating.add(l.getDimension().getNumber());
                }
            });
        }
        return Pair.onePair(fix, floating);
    }
}
