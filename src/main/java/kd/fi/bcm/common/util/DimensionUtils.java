package kd.fi.bcm.common.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.enums.DimNewShowPropertyEnum;
import kd.fi.bcm.common.enums.dimension.CslRootAddTypeEnum;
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
     * Why a member number is refused (null when it is a good one): it follows the number rule of
     * the app (letters, digits, dots, hyphens and underscores, not starting with a dot, hyphen or
     * underscore, no two dots in a row) and is at most 50 characters long.
     */
    public static String checkNumber(String number) {
        if (number == null || number.trim().isEmpty()) {
            return ResManager.loadKDString("请输入“编码”。", "DimensionUtils_0", "fi-bcm-common", new Object[0]);
        }
        if (!BCMNumberRule.checkNumber(number)) {
            return ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、连接符和下划线以外的字符，不可以半角小数点、连接符和下划线开头，小数点之间必须有其他字符。",
                    "DimensionUtils_1", "fi-bcm-common", new Object[0]);
        }
        if (number.length() > 50) {
            return ResManager.loadKDString("编码长度超出限制", "DimensionUtils_2", "fi-bcm-common", new Object[0]);
        }
        return null;
    }

    /**
     * After members were imported into the view: each member of the view whose parent is not in
     * the view is a root member of the view (added after its last one) unless it is one already.
     */
    public static void syncCslRootMember(long modelId, long dimensionId, long cslId) {
        if (cslId == 0L) {
            return;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{new QFilter("id", "=", dimensionId)});
        if (dim == null) {
            return;
        }
        DynamicObject[] members = BusinessDataServiceHelper.load(dim.getString("membermodel"), "id,parent",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId),
                        new QFilter("cslscheme", "=", cslId)});
        Set<Long> inView = new HashSet<>(64);
        for (DynamicObject member : members) {
            inView.add(member.getLong("id"));
        }
        Set<Long> roots = new HashSet<>(16);
        int seq = 0;
        for (DynamicObject root : getAllNodeOfCsl(cslId)) {
            roots.add(root.getLong("member.id"));
            seq = Math.max(seq, root.getInt("dseq"));
        }
        List<DynamicObject> newRoots = new ArrayList<>(4);
        for (DynamicObject member : members) {
            Object parent = member.get("parent");
            long parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id") : member.getLong("parent");
            if (!inView.contains(parentId) && !roots.contains(member.getLong("id"))) {
                newRoots.add(member);
            }
        }
        if (!newRoots.isEmpty()) {
            saveCslRootMember(newRoots, modelId, dimensionId, cslId, seq + 1,
                    CslRootAddTypeEnum.ADD.getIndex());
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

    /**
     * The row of the entry (e.g. the member grid) the user picked first, null when none is picked.
     */
    public static DynamicObject getSelectMember(String entryKey, IFormView view) {
        EntryGrid grid = view.getControl(entryKey);
        int[] rows = grid == null ? null : grid.getSelectRows();
        if (rows == null || rows.length == 0 || rows[0] < 0) {
            return null;
        }
        return view.getModel().getEntryRowEntity(entryKey, rows[0]);
    }

    /**
     * Shows the count rows from start on collapsed (rows just inserted below an expanded row).
     */
    public static void collapseExpNode(int start, int count, TreeEntryGrid treeEntry) {
        for (int row = start; row < start + count; row++) {
            treeEntry.collapse(row);
        }
    }

    /**
     * The member grid's columns of the member tree entity (DimNewShowPropertyEnum) with memberid,
     * longnumber, nodetype, creator and createtime, as the dimension manager shows them.
     */
    public static List<String> getProperties(String entityName, String appId) {
        List<String> properties = new ArrayList<>(Arrays.asList(
                DimNewShowPropertyEnum.getEnumBySign(entityName, appId).getShowlist()));
        properties.add("memberid");
        properties.add("longnumber");
        properties.add("nodetype");
        properties.add("creator");
        properties.add("createtime");
        return properties;
    }

    /**
     * The batch import plugin of the member tree entity's import; empty for an entity without one.
     */
    public static String getPluginClassName(String entityName) {
        String pkg = "kd.fi.bcm.formplugin.dimension.batchimp.";
        switch (entityName == null ? "" : entityName) {
            case "bcm_entitymembertree":
                return pkg + "OrgDimensionBatchImport";
            case "bcm_icmembertree":
                return pkg + "ICEntityDimensionBatchImport";
            case "bcm_currencymembertree":
                return pkg + "CurrencyDimensionBatchImport";
            case "bcm_audittrialmembertree":
                return pkg + "AudittrialDimensionBatchImport";
            case "bcm_accountmembertree":
                return pkg + "AccountDimensionBatchImport";
            case "bcm_changetypemembertree":
                return pkg + "ChangeTypeDimensionBatchImport";
            case "bcm_userdefinedmembertree":
                return pkg + "UserDefindDimensionBatchImport";
            case "bcm_scenemembertree":
                return pkg + "SceneDimensionBatchImport";
            case "bcm_structofextend":
                return pkg + "ExtEntityDimensionBatchImport";
            case "bcm_datasortmembertree":
                return pkg + "DataSortDimensionBatchImport";
            case "bcm_mycompanymembertree":
                return pkg + "MyCompanyDimensionBatchImport";
            case "bcm_rulemembertree":
                return pkg + "RuleDimensionBatchImport";
            default:
                return "";
        }
    }

    /**
     * The ids of the member's ancestors and of the members below it (by long number), without the
     * member itself.
     */
    public static Set<Long> getallSuperOrSubMems(Long modelId, String entityName, long memberId) {
        Set<Long> ids = new HashSet<>(16);
        DynamicObject member = QueryServiceHelper.queryOne(entityName, "longnumber", new QFilter[]{new QFilter("id", "=", memberId)});
        if (member == null || member.getString("longnumber") == null) {
            return ids;
        }
        String longNumber = member.getString("longnumber");
        List<String> ancestors = new ArrayList<>(8);
        String path = longNumber;
        while (path.lastIndexOf('!') > 0) {
            path = path.substring(0, path.lastIndexOf('!'));
            ancestors.add(path);
        }
        QFilter filter = new QFilter("longnumber", "like", longNumber + "!%");
        if (!ancestors.isEmpty()) {
            filter.or(new QFilter("longnumber", "in", ancestors));
        }
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", new QFilter[]{new QFilter("model", "=", modelId), filter})) {
            ids.add(row.getLong("id"));
        }
        ids.remove(memberId);
        return ids;
    }

    /**
     * The root members of the view (bcm_cslrootnode rows: id, member.id, member.number, dseq,
     * addtype) in their order.
     */
    public static DynamicObjectCollection getAllNodeOfCsl(Long cslId) {
        return QueryServiceHelper.query("bcm_cslrootnode", "id,member.id,member.number,dseq,addtype",
                new QFilter[]{new QFilter("cslscheme", "=", cslId)}, "dseq");
    }

    /**
     * Makes the members (only their id is read) root members of the view, from seq on, with the
     * add type (CslRootAddTypeEnum index).
     */
    public static void saveCslRootMember(List<DynamicObject> members, Long modelId, Long dimId, Long cslId, int seq, String addType) {
        List<DynamicObject> roots = new ArrayList<>(members.size());
        int dseq = seq;
        for (DynamicObject member : members) {
            DynamicObject root = BusinessDataServiceHelper.newDynamicObject("bcm_cslrootnode");
            root.set("model", modelId);
            root.set("dimension", dimId);
            root.set("cslscheme", cslId);
            root.set("member", member.getLong("id"));
            root.set("dseq", dseq++);
            root.set("addtype", addType);
            roots.add(root);
        }
        SaveServiceHelper.save(roots.toArray(new DynamicObject[0]));
    }

    /**
     * Takes the members (ids as text) out of the views of the dimension as root members.
     */
    public static void deleteCslRootNode(long modelId, long dimId, Collection<String> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("dimension", "=", dimId);
        filter.and(new QFilter("member", "in", toLongs(memberIds)));
        DeleteServiceHelper.delete("bcm_cslrootnode", new QFilter[]{filter});
    }

    /**
     * Deletes the custom property values (bcm_dimcustompro_value) of the members (ids as text).
     */
    public static void deleteCustomProValues(long modelId, Collection<String> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("member", "in", toLongs(memberIds)));
        DeleteServiceHelper.delete("bcm_dimcustompro_value", new QFilter[]{filter});
    }

    /**
     * The ids (as text) of the members and of every member below them, and of the shares of those
     * members (rows copied from them: copyfrom) with the members below the shares.
     */
    public static Set<String> getALLNodeIds(Long modelId, String dimNumber, String entityName, List<Long> memberIds) {
        Set<String> ids = new LinkedHashSet<>(16);
        Deque<Long> todo = new ArrayDeque<>(memberIds);
        while (!todo.isEmpty()) {
            long id = todo.pop();
            if (!ids.add(String.valueOf(id))) {
                continue;
            }
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("parent", "=", id).or(new QFilter("copyfrom", "=", id)));
            for (DynamicObject row : QueryServiceHelper.query(entityName, "id", new QFilter[]{filter})) {
                todo.push(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * After two members swapped places (dseq), their shares below a common parent swap places as
     * well: each share of one takes the dseq of the other's share under the same parent.
     */
    public static void moveShare(String entityName, DynamicObject current, DynamicObject changed, long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("copyfrom", "in", new Long[]{current.getLong("id"), changed.getLong("id")}));
        DynamicObject[] shares = BusinessDataServiceHelper.load(entityName, "id,parent,copyfrom,dseq", new QFilter[]{filter});
        Map<Long, DynamicObject> currentByParent = new HashMap<>(8);
        Map<Long, DynamicObject> changedByParent = new HashMap<>(8);
        for (DynamicObject share : shares) {
            long parent = idOf(share.get("parent"));
            long from = idOf(share.get("copyfrom"));
            (from == current.getLong("id") ? currentByParent : changedByParent).put(parent, share);
        }
        List<DynamicObject> changedRows = new ArrayList<>(8);
        for (Map.Entry<Long, DynamicObject> e : currentByParent.entrySet()) {
            DynamicObject other = changedByParent.get(e.getKey());
            if (other != null) {
                int seq = e.getValue().getInt("dseq");
                e.getValue().set("dseq", other.getInt("dseq"));
                other.set("dseq", seq);
                changedRows.add(e.getValue());
                changedRows.add(other);
            }
        }
        if (!changedRows.isEmpty()) {
            SaveServiceHelper.update(changedRows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Deletes the member permissions (bcm_memberperm) granted on the members (ids as text) of the
     * dimension in the model.
     */
    public static void deleteMemberPerm(Set<String> memberIds, long dimId, long modelId) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimId));
        filter.and(new QFilter("member", "in", toLongs(memberIds)));
        DeleteServiceHelper.delete("bcm_memberperm", new QFilter[]{filter});
    }

    /**
     * Deletes the account parts (bcm_structofaccountp, the accountpart of an account member) of
     * the members about to be deleted; other member entities have none.
     */
    public static void deleteAccountpart(Object[] memberIds, String entityName) {
        if (memberIds == null || memberIds.length == 0 || !"bcm_accountmembertree".equals(entityName)) {
            return;
        }
        List<Long> partIds = new ArrayList<>(memberIds.length);
        for (DynamicObject member : QueryServiceHelper.query(entityName, "id,accountpart",
                new QFilter[]{new QFilter("id", "in", toLongs(toTexts(memberIds)))})) {
            long partId = member.getLong("accountpart");
            if (partId != 0L) {
                partIds.add(partId);
            }
        }
        if (!partIds.isEmpty()) {
            DeleteServiceHelper.delete("bcm_structofaccountp",
                    new QFilter[]{new QFilter("id", "in", partIds)});
        }
    }

    /**
     * The members of the entity whose data is redirected to (kept at, assostoremem) one of the
     * members about to be deleted keep their data at themselves again.
     */
    public static void updateRedirectMember(DynamicObjectCollection deleted, String entityName) {
        if (deleted == null || deleted.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(deleted.size());
        for (DynamicObject row : deleted) {
            ids.add(row.getLong("id"));
        }
        DynamicObject[] redirected = BusinessDataServiceHelper.load(entityName, "id,assostoremem",
                new QFilter[]{new QFilter("assostoremem", "in", ids)});
        if (redirected.length == 0) {
            return;
        }
        for (DynamicObject member : redirected) {
            member.set("assostoremem", null);
        }
        SaveServiceHelper.save(redirected);
    }

    /**
     * Takes the deleted members (ids as text) out of the associations of the model's extension
     * fields (bcm_structofextend, entry entryentityasso: assodim, assomem).
     */
    public static void deleteExtAssoMember(long modelId, Collection<String> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>(toLongs(memberIds));
        List<DynamicObject> changed = new ArrayList<>(4);
        for (DynamicObject ext : BusinessDataServiceHelper.load("bcm_structofextend",
                "id,entryentityasso.assodim,entryentityasso.assomem", new QFilter[]{new QFilter("model", "=", modelId)})) {
            DynamicObjectCollection assos = ext.getDynamicObjectCollection("entryentityasso");
            if (assos != null && assos.removeIf(asso -> ids.contains(idOf(asso.get("assomem"))))) {
                changed.add(ext);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Deletes the task items (bcm_taskstatus) of the reports of the model's deleted orgs (ids as
     * text).
     */
    public static void deleteTaskStatus(Set<String> orgIds, long modelId) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        List<Long> reportIds = new ArrayList<>(16);
        for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("entity", "in", toLongs(orgIds))})) {
            reportIds.add(report.getLong("id"));
        }
        if (!reportIds.isEmpty()) {
            DeleteServiceHelper.delete("bcm_taskstatus",
                    new QFilter[]{new QFilter("report", "in", reportIds)});
        }
    }

    private static List<String> toTexts(Object[] ids) {
        List<String> result = new ArrayList<>(ids.length);
        for (Object id : ids) {
            result.add(String.valueOf(id));
        }
        return result;
    }

    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    private static List<Long> toLongs(Collection<String> ids) {
        List<Long> result = new ArrayList<>(ids.size());
        for (String id : ids) {
            result.add(Long.parseLong(id));
        }
        return result;
    }
}
