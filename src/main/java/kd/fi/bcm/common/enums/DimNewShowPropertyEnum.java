package kd.fi.bcm.common.enums;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The columns the dimension manager's member grid (treeentryentity) shows, by member tree entity
 * (the sign): the columns every member tree shows, then those the entity's members carry (as
 * DimensionUtils.getSelectMemberFields selects them). "all" is every column any entity shows, so
 * a page can hide them all before showing an entity's own. Every app shows the same lists.
 */
public enum DimNewShowPropertyEnum {

    ENTITY("bcm_entitymembertree", "simplename", "currency", "ctrlorg", "isinnerorg", "bizchangetype", "bizeffdate", "belongscheme",
            "creditcode", "orgcode"),
    ACCOUNT("bcm_accountmembertree", "simplename", "accounttype", "drcrdirect", "datatype", "belongscheme", "exchange", "entryrate",
            "isparticipmerge", "islosscarry", "iscaltype", "assostoremem"),
    PERIOD("bcm_periodmembertree", "simplename", "effdate", "expdate", "lastperiod"),
    SCENE("bcm_scenemembertree", "enablehisrec", "dchangetype", "datatype", "isversioned"),
    VERSION("bcm_eb_versionmembertree", "vtype"),
    DATETYPE("eb_datetypemembertree", "versiontype", "dimensionrang", "cycle"),
    PROCESS("bcm_processmembertree", "datasource", "isbizrule", "assostoremem"),
    AUDITTRAIL("bcm_audittrialmembertree", "datasource", "use", "assostoremem"),
    CHANGETYPE("bcm_changetypemembertree", "datatype", "changeway", "ismerge", "datafrom", "isexchange", "assostoremem", "belongscheme"),
    RULE("bcm_rulemembertree", "ismerge", "assostoremem"),
    DATASORT("bcm_datasortmembertree", "datatype", "ismerge"),
    USERDEFINED("bcm_userdefinedmembertree", "simplename", "datatype", "isseq", "isoriginalcur", "ismerge", "assostoremem", "belongscheme"),
    /** Any other member tree: the common columns only. */
    OTHER("other"),
    ALL("all");

    private static final String[] COMMON = {"number", "name", "storagetype", "aggoprt", "showdproperty", "description", "modifier", "modifytime"};

    private final String sign;

    private final String[] own;

    DimNewShowPropertyEnum(String sign, String... own) {
        this.sign = sign;
        this.own = own;
    }

    public String getSign() {
        return sign;
    }

    /**
     * The columns shown, the common ones first.
     */
    public String[] getShowlist() {
        Set<String> list = new LinkedHashSet<>(32);
        for (String column : COMMON) {
            list.add(column);
        }
        if (this == ALL) {
            for (DimNewShowPropertyEnum value : values()) {
                for (String column : value.own) {
                    list.add(column);
                }
            }
        } else {
            for (String column : own) {
                list.add(column);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * The lists of the member tree entity, or "all"; OTHER for an entity not listed. The app does
     * not change the lists.
     */
    public static DimNewShowPropertyEnum getEnumBySign(String sign, String appId) {
        for (DimNewShowPropertyEnum value : values()) {
            if (value.sign.equals(sign)) {
                return value;
            }
        }
        return OTHER;
    }
}
