package kd.fi.bcm.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * The texts of a member taken with a range (RangeEnum value): the shown text ("A的所有下级", the member alone for
 * "only itself") and the range's code as a formula or an import writes it before or after the member.
 */
public final class MemberRangeUtil {

    /** Range value and its code, in RangeEnum order; "only itself" has no code. */
    private static final Object[][] CODES = {{RangeEnum.VALUE_10, ""}, {RangeEnum.VALUE_20, "Children"},
            {RangeEnum.VALUE_30, "IChildren"}, {RangeEnum.VALUE_40, "Descendants"}, {RangeEnum.VALUE_50, "IDescendants"},
            {RangeEnum.VALUE_60, "Siblings"}, {RangeEnum.VALUE_90, "Base"}, {RangeEnum.VALUE_110, "NonBase"},
            {RangeEnum.VALUE_300, "MergeNodes"}, {RangeEnum.VALUE_310, "MergeNode"}};

    private MemberRangeUtil() {
    }

    /** The member's name with its range: the name alone for "only itself", else "name的range". */
    public static String getMemberRangeStr(String name, int scope) {
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        if (range == null || range == RangeEnum.VALUE_10) {
            return name;
        }
        return name + ResManager.loadKDString("的", "MemberRangeUtil_0", "fi-bcm-common") + range.getName();
    }

    /** getMemberRangeStr in a language (the range names are kept in one language here). */
    public static String getMemberRangeStr(String name, int scope, Lang lang) {
        return getMemberRangeStr(name, scope);
    }

    /** The range's code; "" for "only itself" or an unknown range. */
    public static String getMemberRangeNumber(int scope) {
        for (Object[] code : CODES) {
            if (((RangeEnum) code[0]).getValue() == scope) {
                return (String) code[1];
            }
        }
        return "";
    }

    /** The range value of a code (any case); "only itself" for an empty or unknown code. */
    public static int covertRangeNumber(String code) {
        String text = code == null ? "" : code.trim();
        for (Object[] c : CODES) {
            if (((String) c[1]).equalsIgnoreCase(text)) {
                return ((RangeEnum) c[0]).getValue();
            }
        }
        return RangeEnum.VALUE_10.getValue();
    }
}
