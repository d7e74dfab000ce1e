package kd.fi.bcm.formplugin.util;

import java.util.List;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Helpers of the template designer's pages.
 */
public class TemplateUtil {

    private TemplateUtil() {
    }

    /**
     * The text that shows a cell's dimension members in the member view, one "dimension: number
     * name" line per member; null when the cell has no member.
     */
    public static String getMemberMessage(long modelId, Cell cell) {
        List<IDimMember> members = cell.getMemberFromUserObject();
        if (members == null || members.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (IDimMember member : members) {
            if (member == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            if (member.getDimension() != null) {
                sb.append(member.getDimension().getName()).append(": ");
            }
            sb.append(member.getNumber()).append(' ').append(member.getName());
        }
        return sb.toString();
    }
}
