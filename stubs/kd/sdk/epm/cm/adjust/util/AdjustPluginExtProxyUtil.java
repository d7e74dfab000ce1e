// Stand-in for the maker's SDK extension point of adjustment screens (kd.sdk): no customer extension is installed.
package kd.sdk.epm.cm.adjust.util;

import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class AdjustPluginExtProxyUtil {
    /** Lets installed extensions check the members entered in a cell; none are installed. */
    public static void processSpcManualSpreadValidateDimMemberNode(JSONObject ctx, String dimNum, Set<?> members) {
    }

    /** Lets installed extensions narrow a dimension's member filter; none are installed. */
    public static void processSpcManualSpreadDimensionFilterExt(JSONObject ctx, String dimNum, QFilter filter) {
    }
}
