package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * Constants of inner-trade reports.
 */
public class IntrConstant {

    /** The data types (DataTypeEnum index) of the extended fields that hold numbers: amount, non-amount, proportion. */
    public static final Set<String> DB_DIGITAL_DATA_TYPE = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("1", "2", "3")));

    /** The data types of the extended fields that hold text: text, date, enumeration. */
    public static final Set<String> DB_TEXT_DATA_TYPE = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("4", "5", "6")));

    /** the field of the own organisation */
    public static final String FIELD_ORG_NUMBER = "orgnumber";

    /** the field of the counterparty organisation */
    public static final String FIELD_IC_NUMBER = "icnumber";

    /** rows a new inner-trade sheet starts with */
    public static final int TMP_INIT_ROW_COUNT = 20;

    private IntrConstant() {
    }

    public static String getSellerName() {
        return ResManager.loadKDString("卖方", "IntrConstant_0", "fi-bcm-common");
    }

    public static String getBuyerName() {
        return ResManager.loadKDString("买方", "IntrConstant_1", "fi-bcm-common");
    }

    /**
     * The placeholders of an inner-trade message text, by what they stand for.
     */
    public static Map<String, String> getMessageParam() {
        Map<String, String> params = new LinkedHashMap<>(8);
        params.put("mcOrg", "{mcOrg}");
        params.put("icOrg", "{icOrg}");
        params.put("year", "{year}");
        params.put("period", "{period}");
        params.put("report", "{report}");
        return params;
    }
}
