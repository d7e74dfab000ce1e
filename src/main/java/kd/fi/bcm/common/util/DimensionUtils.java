package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;

/**
 * Dimension views: a dimension with views open (bcm_dimension.opendimview) shows its members by
 * view (bcm_cslscheme), each view made of root members (bcm_cslrootnode: cslscheme, member) with
 * the members below them.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    /**
     * The fields a member list of the member tree entity shows: those of every member tree (the
     * ten custom properties under the aliases dpname1..10 and dppaname1..10) and the entity's own;
     * the date type tree has its own list. The same list as the dimension manager's.
     */
    public static String getSelectMemberFields(String memberEntity) {
        String fields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,copyfrom,longnumber,createtime,creator.name as creator ,description,model,dimension "
                + ",dpropertyid1.name as dpname1,dpropertyid1.propertyid.name as dppaname1,dpropertyid2.name as dpname2,dpropertyid2.propertyid.name as dppaname2,"
                + "dpropertyid3.name as dpname3,dpropertyid3.propertyid.name as dppaname3,dpropertyid4.name as dpname4,dpropertyid4.propertyid.name as dppaname4,"
                + "dpropertyid5.name as dpname5,dpropertyid5.propertyid.name as dppaname5,dpropertyid6.name as dpname6,dpropertyid6.propertyid.name as dppaname6,"
                + "dpropertyid7.name as dpname7,dpropertyid7.propertyid.name as dppaname7,dpropertyid8.name as dpname8,dpropertyid8.propertyid.name as dppaname8,"
                + "dpropertyid9.name as dpname9,dpropertyid9.propertyid.name as dppaname9,dpropertyid10.name as dpname10,dpropertyid10.propertyid.name as dppaname10";
        switch (memberEntity) {
            case "bcm_entitymembertree":
                return fields + ",belongscheme.name as belongscheme,cslscheme,currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg"
                        + ", bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate"
                        + ",simplename,shownumber,creditcode,orgcode,isindependentorg,entitypart.isouterorg as isouterorg";
            case "bcm_accountmembertree":
                return fields + ",accounttype,drcrdirect,datatype,belongscheme.name as belongscheme,simplename"
                        + ",exchange,entryrate,isparticipmerge,islosscarry,iscaltype,assostoremem.name as assostoremem";
            case "bcm_periodmembertree":
                return fields + ",effdate,expdate,simplename,lastperiod,effmonth,effday,expmonth,expday";
            case "bcm_scenemembertree":
                return fields + ",enablehisrec,dchangetype,datatype,isversioned";
            case "bcm_eb_versionmembertree":
                return fields + ",vtype";
            case "eb_datetypemembertree":
                return "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,description"
                        + ",versiontype,dimensionrang,daterangefield_startdate1,daterangefield_enddate1";
            case "bcm_processmembertree":
                return fields + ",datasource,isbizrule,assostoremem.name as assostoremem";
            case "bcm_audittrialmembertree":
                return fields + ",datasource,use,assostoremem.name as assostoremem";
            case "bcm_changetypemembertree":
                return fields + ",datatype,changeway,ismerge,datafrom,isexchange,assostoremem.name as assostoremem,belongscheme.name as belongscheme";
            case "bcm_rulemembertree":
                return fields + ",ismerge,assostoremem.name as assostoremem";
            case "bcm_datasortmembertree":
                return fields + ",datatype,ismerge";
            case "bcm_userdefinedmembertree":
                return fields + ",simplename,datatype,isseq,isoriginalcur,ismerge,assostoremem.name as assostoremem,belongscheme.name as belongscheme";
            default:
                return fields;
        }
    }

    /**
     * Whether the dimension has its views open.
     */
    public static boolean isOpenDimView(Long dimId) {
        if (dimId == null || dimId == 0L) {
            return false;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "opendimview", new QFilter[]{new QFilter("id", "=", dimId)});
        return dim != null && dim.getBoolean("opendimview");
    }

    /**
     * The members of the view by its root members: each root (only rootId unless it is 0) with
     * the ids of itself and the members below it in the member tree entity; with onlyUsable the
     * disabled members are left out.
     */
    public static Map<Long, Set<Long>> getAllMemberNodes(long modelId, long cslId, long rootId, String entityName, boolean onlyUsable) {
        QFilter rootFilter = new QFilter("cslscheme", "=", cslId);
        if (rootId != 0L) {
            rootFilter.and(new QFilter("member", "=", rootId));
        }
        Map<Long, Set<Long>> result = new HashMap<>(8);
        for (DynamicObject root : QueryServiceHelper.query("bcm_cslrootnode", "member", new QFilter[]{rootFilter})) {
            long memberId = root.getLong("member");
            DynamicObject member = QueryServiceHelper.queryOne(entityName, "longnumber", new QFilter[]{new QFilter("id", "=", memberId)});
            if (member == null) {
                continue;
            }
            QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("id", "=", memberId)
                    .or(new QFilter("longnumber", "like", member.getString("longnumber") + "!%")));
            if (onlyUsable) {
                filter.and(new QFilter("status", "!=", OrgStoreStatusEnum.DISABLE.getValue()));
            }
            Set<Long> ids = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query(entityName, "id", new QFilter[]{filter})) {
                ids.add(row.getLong("id"));
            }
            result.put(memberId, ids);
        }
        return result;
    }
}
