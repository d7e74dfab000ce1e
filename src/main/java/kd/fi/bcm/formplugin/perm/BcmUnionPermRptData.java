/*
 * Builds the rows of a union-permission report for one model, either per user or per user group,
 * as chosen by a custom query parameter. queryBatchBy first produces a one-column data set of the
 * user or group ids to report on. query later reads those ids back from the current batch rows
 * under the same column name, so the two methods must agree on userid and usergroupid. query
 * resolves the model, the picked users or groups, the permission items and an entity scope, then
 * calls queryUnionPerm or queryUnionPermByGroup. Those join authorization entries, the union
 * permission tree, form metadata, permission-class entities and entity members, and collapse each
 * user's or group's entities into one row.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 联合权限报表数据
 */
public class BcmUnionPermRptData extends AbstractReportListDataPlugin {
    /**
     * Shared watch logger; here it only traces the localized label strings before they are turned
     * into literal fields.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, BcmUnionPermRptData.class);
    /**
     * Algo key passed to every queryDataSet call: the fully qualified name of the running class.
     */
    private final String algoKey = this.getClass().getName();
    private static final String ISBYUSER = "isbyuser";
    private static final String MODEL = "model";
    private static final String APPNUMBER = "appnumber";
    private static final String ID = "id";
    private static final String USERS = "users";
    private static final String USERGROUPS = "usergroups";
    private static final String PERMITEMSEL = "permitemsel";
    private static final String ENTITYSINFO = "entitysinfo";
    private static final String NUMBER = "number";
    private static final String SCOPE = "scope";
    private static final String SHOWNUMBER = "shownumber";
    private static final String BYUSER = "byuser";
    private static final String MODLE_ID = "model.id";
    private static final String BCM_ENTITYMEMBERTREE = "bcm_entitymembertree";
    private static final String UNIONPERMENTITYID = "unionpermentityid";
    private static final String USERORGROUPID = "userorgroupid";
    private static final String USERTYPE = "usertype";
    private static final String MODELID = "modelid";
    private static final String AUTHCLASSID = "authclassid";
    private static final String UNIONPERMID = "unionpermid";
    private static final String PERMENTITYID = "permentityid";
    private static final String PERMITEMID = "permitemid";
    private static final String PERMITEMNAME = "permitemname";
    private static final String USERNAME = "username";
    private static final String GROUPNUMBER = "groupnumber";
    private static final String UNIONPERMNAME = "unionpermname";
    private static final String USERID = "userid";
    private static final String UNIONPERMNUMBER = "unionpermnumber";
    private static final String USERGROUPID = "usergroupid";
    private static final String MODELNUMBER = "modelnumber";
    private static final String USERGROUP_ID = "usergroup.id";
    private static final String ENTITYNUMBER = "entitynumber";
    private static final String BOS_USERGROUPSTAFF = "bos_usergroupstaff";
    private static final String ENTITYNAME = "entityname";
    private static final String USER_ID = "user.id";
    private static final String BCM_AUTH_INFO = "bcm_auth_info";
    private static final String BCM_UNIONPERMTREE = "bcm_unionpermtree";
    private static final String BCM_PERMCLASS_ENTITY = "bcm_permclass_entity";
    private static final String ENTITYID = "entityid";
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String BOS_USERGROUP = "bos_usergroup";
    private static final String PERMCLASSID = "permclassid";
    private static final String USERS_ID = "users.id";
    private static final String SEPARATOR = ";\n";
    private static final String BCM_DIMENSION = "bcm_dimension";
    private static final String ENTITY = "Entity";
    private static final String DIMENSION = "dimension";
    private static final String STORAGETYPE = "storagetype";

    /**
     * Splits the report into batches keyed by user id or user group id, in a single column that
     * query reads back from the current batch rows.
     */
    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {

        // Only the exact value "byuser" selects per-user rows; any other value, null included,
        // falls through to the user group branch.
        String isByUser = (String) queryParam.getCustomParam().get(ISBYUSER);
        FilterInfo filterInfo = queryParam.getFilter();
        // Without a model there is nothing to scope the lookups to, so an empty data set is
        // returned before any id is read.
        if (filterInfo.getDynamicObject(MODEL) == null) {
            return this.returnEmptyDataSet();
        }
        long modelId = filterInfo.getDynamicObject(MODEL).getLong(ID);
        if (StringUtils.equals(BYUSER, isByUser)) {
            Set<Long> userIds = new HashSet<>(16);
            DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(USERS);
            // With no users picked in the filter, every user reachable through the model's
            // authorizations is used, both directly granted users and members of granted groups;
            // otherwise only the picked ids count.
            if (users == null || users.isEmpty()) {
                userIds = this.getUserIds(modelId);
            } else {
                userIds.addAll(this.getIdList(users));
            }
            // The set drops duplicate ids, so each user appears in one batch row; an empty set
            // falls through to the empty data set at the end.
            if (!userIds.isEmpty()) {
                // The column must stay named USERID, since query reads row.getLong(USERID) from
                // the batch rows.
                RowMeta rowMeta = new RowMeta(new Field[]{new Field(USERID, DateType.LongType)});
                DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                userIds.forEach(userId -> dataSetBuilder.append(new Object[]{userId}));
                return dataSetBuilder.build();
            }
        } else {
            Set<Long> userGroupIds = new HashSet<>(16);
            DynamicObjectCollection userGroups = filterInfo.getDynamicObjectCollection(USERGROUPS);
            // Same fallback for groups: with no groups picked, all user groups granted in the
            // model are reported.
            if (userGroups == null || userGroups.isEmpty()) {
                userGroupIds = this.getUserGroupIds(modelId);
            } else {
                userGroupIds.addAll(this.getIdList(userGroups));
            }
            if (!userGroupIds.isEmpty()) {
                // The column must stay named USERGROUPID, since query's group branch reads that
                // name back from the batch rows.
                RowMeta rowMeta = new RowMeta(new Field[]{new Field(USERGROUPID, DateType.LongType)});
                DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                userGroupIds.forEach(userGroupId -> dataSetBuilder.append(new Object[]{userGroupId}));
                return dataSetBuilder.build();
            }
        }
        return this.returnEmptyDataSet();
    }

    /**
     * Builds the rows for one batch: gathers the filter values and the entity scope, then
     * dispatches to the user or the group query and adds a constant permstatus column.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        // 查询参数
        String isbyuser = (String) queryParam.getCustomParam().get(ISBYUSER);
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo.getDynamicObject(MODEL) == null) { //模型空时返回空数据
            return this.returnEmptyDataSet();
        }
        String appNumber = (String) queryParam.getCustomParam().get(APPNUMBER);
        long modelId = filterInfo.getDynamicObject(MODEL).getLong(ID);
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(USERS);
        DynamicObjectCollection userGroups = filterInfo.getDynamicObjectCollection(USERGROUPS);
        // Null here, rather than an empty list, means no restriction to the helpers below, which
        // add an in-filter only when a list is non-null and non-empty.
        List<Long> userIds = null;
        if (users != null && users.size() > 0) {
            userIds = this.getIdList(users);
        }
        List<Long> userGroupIds = null;
        if (userGroups != null && userGroups.size() > 0) {
            userGroupIds = this.getIdList(userGroups);
        }
        DynamicObjectCollection permitemSels = filterInfo.getDynamicObjectCollection(PERMITEMSEL);
        List<String> permIds = null;
        if (permitemSels != null && permitemSels.size() > 0) {
            // Permission items are kept as string ids, because they are matched against the
            // permitemid column of the union permission tree.
            permIds = this.getIdStirngList(permitemSels);
        }
        String entityInfo = (String) queryParam.getCustomParam().get(ENTITYSINFO);
        Set<Long> entityIds = new HashSet<>(10);
        // The entitysinfo parameter is a JSON list of maps holding id, number and scope. Each
        // entry becomes a MembRangeItem, and its matchItems callback adds every member id the
        // range covers, so one picked entity can yield many ids.
        if (StringUtils.isNotEmpty(entityInfo)) {
            List<?> orgs = SerializationUtils.fromJsonStringToList(entityInfo, HashMap.class);
            for (int i = 0; i < orgs.size(); ++i) {
                HashMap<String, String> orgMap = (HashMap) orgs.get(i);
                // Integer.parseInt throws when scope is missing or not numeric, so every entry
                // must carry a numeric scope.
                MembRangeItem item = new MembRangeItem("bcm_entitymembertree", LongUtil.toLong(orgMap.get("id")), orgMap.get("number"), Integer.parseInt(orgMap.get("scope")), false, modelId);
                item.matchItems(itm -> entityIds.add(LongUtil.toLong(itm.id)));
            }
        }
        // The queryOne row is read directly, so the model is expected to have a dimension numbered
        // Entity.
        long dimensionId = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter[]{(new QFilter(MODEL, "=", modelId)).and(NUMBER, "=", ENTITY)}).getLong("id");
        // The expanded ids are turned into numbers, and those numbers are matched back against the
        // Entity dimension with storagetype "2". Example: ids 11 and 12 with numbers A and B give
        // the ids of every Entity member numbered A or B whose storagetype is 2.
        DynamicObjectCollection entityNumbers = QueryServiceHelper.query("bcm_entitymembertree", "number",
                new QFilter[]{new QFilter("id", "in", entityIds)});
        Set<String> entityNumSet = new HashSet(entityNumbers.size());

        for (DynamicObject entity : entityNumbers) {
            entityNumSet.add(entity.getString("number"));
        }
        DynamicObjectCollection entityCollection = QueryServiceHelper.query("bcm_entitymembertree", "id",
                new QFilter[]{(new QFilter("dimension", "=", dimensionId)).and("number", "in", entityNumSet).and("storagetype", "=", "2")});
        Set<Long> entityNumStorageSet = new HashSet(entityCollection.size());
        for (DynamicObject entity : entityCollection) {
            entityNumStorageSet.add(entity.getLong("id"));
        }
        String modelShowNumber = filterInfo.getDynamicObject(MODEL).getString(SHOWNUMBER);
        // 构造Fields字段
        String field = ResManager.loadKDString("'无权'", "BcmUnionPermRptData_0", "fi-bcm-formplugin");
        logger.debug("no permission field:" + field);
        if (!field.startsWith("'")) {
            field = "'" + field + "'";
        }
        // In batch mode the ids written by queryBatchBy replace the filter ids, so each call
        // covers only its own slice of users or groups.
        List<Row> currentBatchRows = queryParam.byBatchInfo().getCurrentBatchRows();
        // 根据查询条件查询DataSet
        if (StringUtils.equals(BYUSER, isbyuser)) {
            if (!CollectionUtil.isEmpty(currentBatchRows)) {
                userIds = currentBatchRows.stream().map((row) -> row.getLong(USERID)).collect(Collectors.toList());
            }
            // Every row returned for the batch carries the same permstatus label.
            return this.queryUnionPerm(modelId, userIds, permIds, entityNumStorageSet, modelShowNumber, appNumber).addField(field, "permstatus");
        } else {
            if (!CollectionUtil.isEmpty(currentBatchRows)) {
                userGroupIds = currentBatchRows.stream().map((row) -> row.getLong(USERGROUPID)).collect(Collectors.toList());
            }
            return this.queryUnionPermByGroup(modelId, userGroupIds, permIds, entityNumStorageSet, modelShowNumber, appNumber).addField(field, "permstatus");
        }
    }

    /**
     * 查询界面联合权限数据
     */
    private DataSet queryUnionPerm(long modelId, List<Long> userIds, List<String> permIds, Set<Long> entityIds, String modelShowNumber, String appNumber) {
        // Names and numbers of all entity members in the model are loaded and later joined on
        // unionpermentityid to label each permitted entity.
        String entityMemberFilterFileds = "id,name as unionpermname,number as unionpermnumber";
        QFilter entityMemberFilter = new QFilter("model.id", "=", modelId);
        try (DataSet result = this.getUserUnionPerm(modelId, userIds, permIds, entityIds, appNumber);
             DataSet entityMember = QueryServiceHelper.queryDataSet(this.algoKey, "bcm_entitymembertree", entityMemberFilterFileds,
                new QFilter[]{entityMemberFilter}, "")) {
            if (result == null) {
                return this.returnEmptyDataSet();
            }
            // Rows are grouped per user, grant source and permission item. GroupConcat with the
            // ";\n" separator merges the entity ids, names and numbers of each group into one
            // cell; unionpermentityid is cast to String first so it can be concatenated. The
            // output is sorted by permitemid, then permentityid, then userorgroupid.
            DataSet unionPerm = result.join(entityMember).on("unionpermentityid", "id")
                    .select(new String[]{"userorgroupid", "usertype", "modelid", "authclassid", "unionpermid", "permentityid", "permitemid", "permitemname", "cast(unionpermentityid as String) as unionpermentityid", "username", "groupnumber", "unionpermname", "unionpermnumber", "userid"})
                    .finish().groupBy(new String[]{"userorgroupid", "usertype", "modelid", "authclassid", "unionpermid", "permentityid", "permitemid", "permitemname", "username", "groupnumber", "userid"})
                    .agg(new GroupConcat(";\n"), "unionpermentityid", "unionpermentityid")
                    .agg(new GroupConcat(";\n"), "unionpermname", "unionpermname")
                    .agg(new GroupConcat(";\n"), "unionpermnumber", "unionpermnumber")
                    .finish().orderBy(new String[]{"permitemid", "permentityid", "userorgroupid"});
            // This select only moves permitemid to the last column; the other columns keep their
            // order.
            unionPerm = unionPerm.select(new String[]{"userorgroupid", "usertype", "modelid", "authclassid", "unionpermid", "permentityid", "permitemname", "unionpermentityid", "username", "groupnumber", "unionpermname", "unionpermnumber", "userid", "permitemid"});
            // The model show number is embedded as a double-quoted string literal, so every row
            // gets the same modelnumber value.
            return unionPerm.addField("\"" + modelShowNumber + "\"", MODELNUMBER);
        }
    }

    /**
     * 查询用户维度权限明细
     */
    private DataSet getUserUnionPerm(long modelId, List<Long> userIds, List<String> permIds, Set<Long> entityIds, String appNumber) {
        DataSet result = null;
        // Label for direct grants, quoted the same way as the no-permission label; it fills
        // groupnumber on rows granted to the user directly.
        String field = ResManager.loadKDString("'直接授权'", "BcmUnionPermRptData_1", "fi-bcm-formplugin");
        logger.debug("direct permission field:" + field);
        if (!field.startsWith("'")) {
            field = "'" + field + "'";
        }

        // The detail rows mix grants made to users and grants made to user groups, told apart by
        // usertype.
        try (DataSet detail = this.getUserUnionPermDetail(modelId, userIds, permIds, entityIds, appNumber)) {

            // 用户维度数据
            try (DataSet resultByUser = detail.copy().filter("usertype='bos_user'").select(new String[]{USERORGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME, UNIONPERMENTITYID, USERNAME, "userorgroupid as userid"})
                    .addField(field, GROUPNUMBER)) {

                // 用户组维度数据明细
                try (DataSet resultByRole = detail.filter("usertype='bos_usergroup'").select(new String[]{USERORGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME, UNIONPERMENTITYID, "username as groupname"})) {
                    // The result starts as the direct grants, with userorgroupid cast to String so
                    // it lines up with the group rows in the union below and can be concatenated.
                    result = resultByUser.select(new String[]{"cast(userorgroupid as String) as userorgroupid", USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME, UNIONPERMENTITYID, USERNAME, GROUPNUMBER, USERID});
                    List<Long> userGroupIds = new ArrayList<>(16);
                    // A copy is iterated so resultByRole can still be joined afterwards; repeated
                    // group ids do no harm inside the in-filter.
                    Iterator roleIterator = resultByRole.copy().iterator();
                    while (roleIterator.hasNext()) {
                        Row row = (Row) roleIterator.next();
                        userGroupIds.add(row.getLong(USERORGROUPID));
                    }
                    // With no group grants, the direct rows are returned as they are, without any
                    // grouping.
                    if (userGroupIds.size() > 0) {
                        QFilter userGroupFilter = new QFilter(USERGROUP_ID, "in", userGroupIds);
                        // 用户组成员数据
                        if (userIds != null && userIds.size() > 0) {
                            userGroupFilter.and("user.id", "in", userIds);
                        }
                        String userGroupStaffSelectFileds = "usergroup.id as usergroupid, usergroup.name as groupname,usergroup.number as groupnumber,user.name as usernamea,user.id as userid";
                        try (DataSet userGroupStaff = QueryServiceHelper.queryDataSet(this.algoKey, "bos_usergroupstaff", userGroupStaffSelectFileds, new QFilter[]{userGroupFilter}, "")) {

                            // 用户组成员授权数据
                            try (DataSet resultRoleUser = resultByRole.join(userGroupStaff).on(USERORGROUPID, "usergroupid").
                                    select(new String[]{"cast(userorgroupid as String) as userorgroupid", USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME, UNIONPERMENTITYID, "usernamea", "groupnumber", USERID})
                                    .finish()) {
                                // Direct and group-derived rows are unioned and then grouped per
                                // user, permission item and entity. A user who holds the same
                                // grant directly and through two groups ends up with one row whose
                                // userorgroupid, usertype and groupnumber each list all three
                                // sources, separated by ";\n".
                                result = result.union(resultRoleUser)
                                        .groupBy(new String[]{MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME, UNIONPERMENTITYID, "username", USERID})
                                        .agg(new GroupConcat(";\n"), "userorgroupid", "userorgroupid")
                                        .agg(new GroupConcat(";\n"), USERTYPE, USERTYPE)
                                        .agg(new GroupConcat(";\n"), GROUPNUMBER, GROUPNUMBER)
                                        .finish();
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    //用户维度查询权限明细
    private DataSet getUserUnionPermDetail(long modelId, List<Long> userIds, List<String> permIds, Set<Long> entityIds, String appNumber) {
        // The requested user ids are extended in place with the ids of the groups those users
        // belong to, so grants made to those groups also pass the users.id filter below. The
        // caller's list is changed by this.
        if (userIds != null) {
            QFilter userGroupFilter = new QFilter(USER_ID, "in", userIds);
            DynamicObjectCollection userGroups = QueryServiceHelper.query(BOS_USERGROUPSTAFF, "usergroup.id", new QFilter[]{userGroupFilter});
            Iterator groupIterator = userGroups.iterator();
            while (groupIterator.hasNext()) {
                DynamicObject group = (DynamicObject) groupIterator.next();
                userIds.add(group.getLong("usergroup.id"));
            }
        }
        // Only authorization entries whose ischeck flag is false are read.
        QFilter authDataFilter = new QFilter("entryentity.ischeck", "=", Boolean.FALSE);
        // A model id of 0 drops the model condition here and on the permission classes below.
        if (modelId != 0L) {
            authDataFilter.and(MODLE_ID, "=", modelId);
        }
        if (userIds != null && userIds.size() > 0) {
            authDataFilter.and(USERS_ID, "in", userIds);
        }
        // appNumber restricts the permission tree to one application; permIds narrows it further
        // when given.
        QFilter unionPermFilter = new QFilter(APPNUMBER, "=", appNumber);
        if (permIds != null && permIds.size() > 0) {
            unionPermFilter.and(PERMITEMID, "in", permIds);
        }
        // Permission-class rows are limited to entity member tree entries, and to the resolved
        // entity ids when there are any; an empty set leaves them unrestricted.
        QFilter permClassFilter = new QFilter(ENTITYNAME, "=", BCM_ENTITYMEMBERTREE);
        if (modelId != 0L) {
            permClassFilter.and(MODLE_ID, "=", modelId);
        }
        if (entityIds != null && entityIds.size() > 0) {
            permClassFilter.and(ENTITYID, "in", entityIds);
        }
        DataSet result = null;
        String authInfoSelectFields = "users.id as userorgroupid,username,usertype,model.id as modelid,authclass.id as authclassid,entryentity.unionpermid as unionpermid";
        String unionPermTreeSelectFields = "id,entitynumber,permitemid,nodename as permitemname";
        String permClassEntitySelectFields = "id,permclass.id as permclassid,entityid";

        // bcm_auth_info
        try (DataSet authInfo = QueryServiceHelper.queryDataSet(this.algoKey, "bcm_auth_info", authInfoSelectFields, new QFilter[]{authDataFilter}, "")) {

            // bcm_unionpermtree
            try (DataSet unionPermInfo = QueryServiceHelper.queryDataSet(this.algoKey, "bcm_unionpermtree", unionPermTreeSelectFields, new QFilter[]{unionPermFilter}, "")) {

                // bcm_permclass_entity
                try (DataSet permClass = QueryServiceHelper.queryDataSet(this.algoKey, "bcm_permclass_entity", permClassEntitySelectFields, new QFilter[]{permClassFilter}, "")) {
                    Set<String> entityNumbers = new HashSet(1);
                    // Distinct entity numbers are collected from a copy of the tree rows, so only
                    // the matching form metadata is loaded and unionPermInfo stays readable for
                    // the join.
                    DataSet unionPermInfoReduceEntity = unionPermInfo.copy().select(new String[]{ENTITYNUMBER}).distinct();
                    Iterator unionPermIterator = unionPermInfoReduceEntity.iterator();
                    while (unionPermIterator.hasNext()) {
                        Row unionPermRow = (Row) unionPermIterator.next();
                        entityNumbers.add(unionPermRow.getString(ENTITYNUMBER));
                    }

                    String formMetaSelectFields = "id as permentityid,number";

                    // bos_formmeta
                    try (DataSet permEntityInfo = QueryServiceHelper.queryDataSet(this.algoKey, "bos_formmeta", formMetaSelectFields, new QFilter[]{new QFilter(NUMBER, "in", entityNumbers)}, "")) {
                        // Joining entitynumber to the form metadata number yields permentityid.
                        // permitemid is rewritten as the entity number, a space and the item id in
                        // parentheses: entity number bcm_rpt with item 8 gives "bcm_rpt (8)". The
                        // permIds filter above compares against the raw id, before this rewrite.
                        try (DataSet unionPermAndEntity = unionPermInfo
                                .join(permEntityInfo).on(ENTITYNUMBER, NUMBER)
                                .select(new String[]{"id", PERMENTITYID,
                                        "entitynumber+' '+'('+permitemid+')' as permitemid", PERMITEMNAME, ENTITYNUMBER})
                                .finish()) {
                            // Authorization entries are matched to tree nodes through their union
                            // permission id.
                            try (DataSet unionInfo = authInfo.join(unionPermAndEntity).on(UNIONPERMID, "id")
                                    .select(new String[]{USERORGROUPID, USERNAME, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME})
                                    .finish()) {
                                // Each grant is expanded to the entities of its authorization
                                // class, one row per entity id, which becomes unionpermentityid.
                                result = unionInfo.join(permClass).on(AUTHCLASSID, PERMCLASSID)
                                        .select(new String[]{USERORGROUPID, USERNAME, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME, "entityid as unionpermentityid"})
                                        .finish();
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 按角色查询时，查询结果
     */
    private DataSet queryUnionPermByGroup(long modelId, List<Long> userGroupIds, List<String> permIds, Set<Long> entityIds, String modelShowNumber, String appNumber) {

        // Only grants made to user groups are read, with the same ischeck, model and id conditions
        // as the per-user path; group members are not expanded here.
        QFilter authDataFilter = new QFilter("entryentity.ischeck", "=", Boolean.FALSE);
        authDataFilter.and(USERTYPE, "=", BOS_USERGROUP);
        if (modelId != 0L) {
            authDataFilter.and(MODLE_ID, "=", modelId);
        }
        if (userGroupIds != null && userGroupIds.size() > 0) {
            authDataFilter.and(USERS_ID, "in", userGroupIds);
        }

        QFilter permClassFilter = new QFilter(ENTITYNAME, "=", BCM_ENTITYMEMBERTREE);
        if (modelId != 0L) {
            permClassFilter.and(MODLE_ID, "=", modelId);
        }
        if (entityIds != null && entityIds.size() > 0) {
            permClassFilter.and(ENTITYID, "in", entityIds);
        }
        // Unlike the other filters, this one keeps the model condition even when modelId is 0; it
        // loads the entity names and numbers to label each permitted entity.
        QFilter entityMemberFilter = new QFilter(MODLE_ID, "=", modelId);

        DataSet result = null;
        String authInfoSelectFields = "users.id as userorgroupid,usertype,model.id as modelid,authclass.id as authclassid,entryentity.unionpermid as unionpermid";
        String permClassSelectFields = "id,permclass.id as permclassid,entityid";
        String entityMemberSelectFields = "id,name as unionpermname,number as unionpermnumber";

        // 同用户维度，查询权限树带出的相关信息并做合并
        try (DataSet unionPermInfo = this.getGroupUnionPermDetail(permIds, appNumber)) {

            // 查询授权数据
            try (DataSet authInfo = QueryServiceHelper.queryDataSet(this.algoKey, BCM_AUTH_INFO, authInfoSelectFields, new QFilter[]{authDataFilter}, "")) {

                // bcm_permclass_entity
                try (DataSet permClass = QueryServiceHelper.queryDataSet(this.algoKey, BCM_PERMCLASS_ENTITY, permClassSelectFields, new QFilter[]{permClassFilter}, "")) {
                    try (DataSet unionInfo = authInfo.join(unionPermInfo).on(UNIONPERMID, "id")
                            .select(new String[]{USERORGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME})
                            .finish()) {
                        try (DataSet entityMember = QueryServiceHelper.queryDataSet(this.algoKey, "bcm_entitymembertree", entityMemberSelectFields, new QFilter[]{entityMemberFilter}, "")) {
                            // Grants are expanded to the entities of their authorization class,
                            // and each entity id is then joined to its member name and number.
                            result = unionInfo.join(permClass).on(AUTHCLASSID, PERMCLASSID)
                                    .select(new String[]{"userorgroupid as usergroupid", USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME, "entityid as unionpermentityid"})
                                    .finish();
                            // unionpermentityid is cast to String so the grouping step can
                            // concatenate it.
                            result = result.join(entityMember).on(UNIONPERMENTITYID, "id")
                                    .select(new String[]{"usergroupid", USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME, "cast(unionpermentityid as String) as unionpermentityid", UNIONPERMNAME, UNIONPERMNUMBER})
                                    .finish();
                            // Rows are grouped per user group and permission item, merging that
                            // group's entity ids, names and numbers into one cell each with the
                            // ";\n" separator. The output is sorted by permitemid, permentityid
                            // and usergroupid.
                            result = result.groupBy(new String[]{USERGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME})
                                    .agg(new GroupConcat(";\n"), UNIONPERMENTITYID, UNIONPERMENTITYID)
                                    .agg(new GroupConcat(";\n"), UNIONPERMNAME, UNIONPERMNAME)
                                    .agg(new GroupConcat(";\n"), UNIONPERMNUMBER, UNIONPERMNUMBER)
                                    .finish().orderBy(new String[]{PERMITEMID, PERMENTITYID, USERGROUPID});
                            // permitemid is moved to the last column, matching the column layout
                            // of the per-user query.
                            result = result.select(new String[]{USERGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMNAME, UNIONPERMENTITYID, UNIONPERMNAME, UNIONPERMNUMBER, PERMITEMID});
                            // Every row gets the model show number as a literal modelnumber value.
                            result = result.addField("\"" + modelShowNumber + "\"", MODELNUMBER);
                            return result;
                        }
                    }
                }
            }
        }
    }

    // 查询权限树授权数据
    private DataSet getGroupUnionPermDetail(List<String> permIds, String appNumber) {

        // Builds the same tree-to-form-metadata join as getUserUnionPermDetail, filtered by
        // application and optional permission items. The caller joins the returned data set with
        // the authorization rows and closes it.
        QFilter unionPermFilter = new QFilter(APPNUMBER, "=", appNumber);
        if (permIds != null && permIds.size() > 0) {
            unionPermFilter.and(PERMITEMID, "in", permIds);
        }

        String unionPermTreeSelectFileds = "id,entitynumber,permitemid,nodename as permitemname";
        try (DataSet unionPermInfo = QueryServiceHelper.queryDataSet(this.algoKey, BCM_UNIONPERMTREE, unionPermTreeSelectFileds, new QFilter[]{unionPermFilter}, "")) {
            Set<String> entityNumbers = new HashSet(1);
            // A copy is used to collect the distinct entity numbers, so unionPermInfo stays
            // readable for the join below.
            DataSet unionPermInfoReduceEntity = unionPermInfo.copy().select(new String[]{ENTITYNUMBER}).distinct();
            Iterator unionPermIterator = unionPermInfoReduceEntity.iterator();

            while (unionPermIterator.hasNext()) {
                Row unionPermRow = (Row) unionPermIterator.next();
                entityNumbers.add(unionPermRow.getString(ENTITYNUMBER));
            }

            try (DataSet permEntityInfo = QueryServiceHelper.queryDataSet(this.algoKey, BOS_FORMMETA, "id as permentityid,number", new QFilter[]{new QFilter(NUMBER, "in", entityNumbers)}, "")) {
                // permitemid becomes the entity number, a space and the item id in parentheses, as
                // in the per-user path.
                return unionPermInfo.join(permEntityInfo).on(ENTITYNUMBER, NUMBER)
                        .select(new String[]{"id", PERMENTITYID,
                                "entitynumber+' '+'('+permitemid+')' as permitemid", PERMITEMNAME, ENTITYNUMBER})
                        .finish();
            }
        }
    }

    /**
     * Reads the id of each object as a long, keeping order and duplicates; it serves both filter
     * selections and query rows aliased to id.
     */
    private List<Long> getIdList(DynamicObjectCollection objList) {
        List<Long> idList = new ArrayList<>(objList.size());
        Iterator objectIterator = objList.iterator();
        while (objectIterator.hasNext()) {
            DynamicObject object = (DynamicObject) objectIterator.next();
            idList.add(object.getLong(ID));
        }
        return idList;
    }

    /**
     * String version of getIdList, used for permission item ids.
     */
    private List<String> getIdStirngList(DynamicObjectCollection objList) {
        List<String> idList = new ArrayList<>(objList.size());
        for (DynamicObject object : objList) {
            idList.add(object.getString(ID));
        }
        return idList;
    }

    /**
     * Zero columns and zero rows; returned when there is no model or nothing to report.
     */
    private DataSet returnEmptyDataSet() {
        Collection<Object[]> coll = new ArrayList<>();
        String[] columns = new String[0];
        DataType[] dataTypes = new DataType[0];
        RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * Collects every user granted in the model: users granted directly, plus the members of
     * granted user groups. Rows of any other usertype are ignored.
     */
    private Set<Long> getUserIds(long modelId) {
        DynamicObjectCollection userOrGroupCollection = QueryServiceHelper.query("bcm_auth_info", "users.id as id,usertype", new QFilter[]
                {new QFilter(MODLE_ID, "=", modelId)});
        Set<Long> userIds = new HashSet(userOrGroupCollection.size());
        Set<Long> groupIds = new HashSet(userOrGroupCollection.size());
        Iterator<DynamicObject> iterator = userOrGroupCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject userOrGroup = iterator.next();
            String usertype = userOrGroup.getString(USERTYPE);
            if (kd.fi.bcm.fel.common.StringUtils.equals(usertype, "bos_user")) {
                userIds.add(userOrGroup.getLong(ID));
            } else if (kd.fi.bcm.fel.common.StringUtils.equals(usertype, BOS_USERGROUP)) {
                groupIds.add(userOrGroup.getLong(ID));
            }
        }
        // Group members are merged into the same set, so a user who is both granted directly and
        // in a granted group is counted once.
        DynamicObjectCollection usersFromGroup = QueryServiceHelper.query(BOS_USERGROUPSTAFF, "user.id as id",
                new QFilter[]{new QFilter("usergroup.id", "in", groupIds)});
        userIds.addAll(this.getIdList(usersFromGroup));
        return userIds;
    }

    /**
     * Only grants made to user groups in the model are read; the set drops duplicates across
     * grants.
     */
    private Set<Long> getUserGroupIds(long modelId) {
        Set<Long> userGroupIds = new HashSet<>(16);
        QFilter authDataFilter = new QFilter(MODLE_ID, "=", modelId);
        authDataFilter.and(USERTYPE, "=", BOS_USERGROUP);
        DynamicObjectCollection authInfo = QueryServiceHelper.query("bcm_auth_info", "users.id as id", new QFilter[]{authDataFilter});
        userGroupIds.addAll(this.getIdList(authInfo));
        return userGroupIds;
    }
}
