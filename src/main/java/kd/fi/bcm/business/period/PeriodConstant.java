package kd.fi.bcm.business.period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The columns of the period management screen: organisation columns (from
 * bcm_entitymembertree) and period status columns (from bcm_periodmanageentity).
 */
public class PeriodConstant {

    /**
     * The org's id, level and parent go on each row: the tree is built from them and the actions read the row's id; memberid
     * (the org's id) lets an action update the rows of the orgs it changed.
     */
    private static final List<String> ORG_PROPERTIES = Arrays.asList("id", "memberid", "number", "name", "level", "longnumber", "parent",
            "isleaf", "isexchangerate");

    private static final List<String> PERIOD_PROPERTIES = Arrays.asList("datastatus", "entrystatus", "checkstatus",
            "executeaction", "operator", "optime");

    private PeriodConstant() {
    }

    /**
     * The fields read of organisations for the screen.
     */
    public static String getOrgSelectStr() {
        return "id,id memberid,number,name,parent,isleaf,level,longnumber,dseq,storagetype,copyfrom,isexchangerate";
    }

    /**
     * The columns of the rows of a kind: "org" organisation columns, "periodsetting" status
     * columns, null (a full row) both.
     */
    public static List<String> getProperties(String entityType) {
        if ("org".equals(entityType)) {
            return ORG_PROPERTIES;
        }
        if ("periodsetting".equals(entityType)) {
            return PERIOD_PROPERTIES;
        }
        List<String> all = new ArrayList<>(ORG_PROPERTIES);
        all.addAll(PERIOD_PROPERTIES);
        return all;
    }
}
