/*
 * Serves a report that lists grants in one model: either permission classes or dimension members,
 * granted to users or user groups. queryBatchBy runs first and turns the filter into a one-column
 * data set of ids, named permClassId or memberId, which becomes the report's batch rows. query
 * then reads the current batch rows, adds the other filter items to a QFilter on bcm_class_grant
 * or bcm_member_grant, and flattens each grant into a nine-column row. The modelId, memberType,
 * isClass and isUser fields carry state between these calls, and each method overwrites them from
 * the filter it reads.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.Permission.EntitySelectEnum;
import kd.fi.bcm.common.enums.Permission.UserSelectEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @Description 查询权限类/成员授权
 *
 */
public class PermGrantAuthReportListPlugin extends AbstractReportListDataPlugin {

    private static final String ID = "id";
    private static final String MEMBER = "member";
    private static final String USERS = "users";
    private static final String MEMBER_TYPE = "membertype";
    private static final String MEMBER_NUM = "member_num";
    /**
     * Stays 0 until a model filter is read; the member branch of queryBatchBy treats any value of
     * 0 or less as no model and returns an empty result.
     */
    private long modelId = 0l;
    private String memberType = null;
    // 查询的对象为,权限类true、成员false
    private boolean isClass = Boolean.TRUE;
    // 查询的对象为,用户true、用户组false
    private boolean isUser = Boolean.TRUE;
    private static final String USER_TYPE = "usertype";
    private static final String INCLUDE_SUB = "includesub";

    /**
     * Maps a dimension number to the value that query compares with the grant's membertype column;
     * any dimension not listed here falls back to bcm_userdefinedmembertree in query.
     */
    private static final Map<String, String> formMap = (new ImmutableMap.Builder())
            .put(DimEntityNumEnum.ENTITY.getNumber(), "bcm_entitymembertree")
            .put(DimEntityNumEnum.ACCOUNT.getNumber(), "bcm_accountmembertree")
            .put(DimEntityNumEnum.SCENARIO.getNumber(), "bcm_scenemembertree")
            .put(DimEntityNumEnum.YEAR.getNumber(), "bcm_fymembertree")
            .put(DimEntityNumEnum.PERIOD.getNumber(), "bcm_periodmembertree")
            .put(DimEntityNumEnum.PROCESS.getNumber(), "bcm_processmembertree")
            .put(DimEntityNumEnum.CURRENCY.getNumber(), "bcm_currencymembertree")
            .put(DimEntityNumEnum.AUDITTRIAL.getNumber(), "bcm_audittrialmembertree")
            .put(DimEntityNumEnum.CHANGETYPE.getNumber(), "bcm_changetypemembertree")
            .put(DimEntityNumEnum.DATASORT.getNumber(), "bcm_datasortmembertree")
            .put(DimEntityNumEnum.MULTIGAAP.getNumber(), "bcm_rulemembertree")
            .put(DimEntityNumEnum.MYCOMPANY.getNumber(), "bcm_mycompanymembertree")
            .put(DimEntityNumEnum.INTERCOMPANY.getNumber(), "bcm_icmembertree")
            .put(DimEntityNumEnum.EXTENDS.getNumber(), "bcm_structofextend").build();

    // 用户/用户组，用户名/用户组编码、分类、分类描述、成员编码、成员名称、包含下级
    private static final String[] ALL_FILEDS = {"list_username", "list_worknumber", "list_group", "list_group_num", "list_membernumber", "list_membername", INCLUDE_SUB, "class_num", "class_name"};
    /**
     * Types follow ALL_FILEDS position by position, and query fills rows by these same indexes, so
     * the two arrays and those indexes must change together; index 6 is the only boolean column.
     */
    private static final DataType[] ALL_FILEDS_TYPE = {DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.BooleanType, DataType.StringType, DataType.StringType};

    /**
     * Produces the ids that drive batching: permission class ids in class mode, member ids in
     * member mode, or an empty data set with no columns when neither mode applies or no ids are
     * found.
     */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {

        FilterInfo filterInfo = queryParam.getFilter();
        // 前端查询条件：模型
        DynamicObject model = filterInfo.getDynamicObject("model");
        // With no model selected, modelId keeps its earlier value, which is 0 on a fresh instance.
        if (model != null) {
            modelId = model.getLong(ID);
        }
        String type = filterInfo.getString("entity_query_select");
        // 按权限类查询
        if (Objects.equals(type, EntitySelectEnum.CLASS.getValue())) {
            isClass = Boolean.TRUE;
            DynamicObjectCollection permClasses = filterInfo.getDynamicObjectCollection("perm_class");
            Set<Long> permClassIds;
            // An empty selection means every permission class of the model; with modelId still 0
            // this queries model 0.
            if (permClasses == null || permClasses.isEmpty()) {
                // 获取全部权限类
                DynamicObjectCollection dyPermClasses = QueryServiceHelper.query("bcm_permissionclass", ID, new QFilter[]{new QFilter("model", "=", modelId)});
                permClassIds = dyPermClasses.stream().map(dyPermClass -> dyPermClass.getLong(ID)).collect(Collectors.toSet());
            } else {
                permClassIds = permClasses.stream().map(permClass -> permClass.getLong(ID)).collect(Collectors.toSet());
            }
            // No ids falls through to the empty data set at the end of the method.
            if (!permClassIds.isEmpty()) {
                RowMeta rowMeta = new RowMeta(new Field("permClassId", DateType.LongType));
                DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                permClassIds.forEach(id -> dataSetBuilder.append(new Object[]{id}));
                return dataSetBuilder.build();
            }
        } else if (Objects.equals(type, EntitySelectEnum.MEMBER.getValue())) {
            isClass = Boolean.FALSE;

            memberType = filterInfo.getString(MEMBER_TYPE);
            // Member lookups need both a model and a dimension, so either one missing ends the
            // query early.
            if (modelId <= 0 || StringUtils.isEmpty(memberType)) {
                return returnEmptyDataSet();
            }
            Set<Long> memberIds;
            String modelNumber = MemberReader.findModelNumberById(modelId);
            // 查询成员维度模型中所有的成员
            // 过滤成员
            String member = kd.bos.util.StringUtils.getStringValue(queryParam.getCustomParam().get(MEMBER_NUM));
            // The custom parameter holds a JSON array of member numbers, for example
            // ["A01","A02"], and each number is resolved to its member id in the chosen dimension;
            // without it, every node of the dimension is used.
            if (StringUtils.isNotBlank(member)) {
                List<String> memberNumbers = SerializationUtils.fromJsonStringToList(member, String.class);
                memberIds = memberNumbers.stream().map(m -> MemberReader.findMemberByNumber(modelNumber, memberType, m).getId()).collect(Collectors.toSet());
            } else {
                Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(memberType, modelNumber);
                memberIds = nodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
            }
            if (!CollectionUtil.isEmpty(memberIds)) {
                RowMeta rowMeta = new RowMeta(new Field("memberId", DateType.LongType));
                DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                memberIds.forEach(number -> dataSetBuilder.append(new Object[]{number}));
                IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
                // Sets the batch size to 500, so with 1200 member ids query would see batches of
                // 500, 500 and 200 rows.
                byBatchInfo.setCountPerBatch(500);
                return dataSetBuilder.build();
            }
        }
        return returnEmptyDataSet();
    }

    /**
     * Runs once per batch: builds the grant filter from the filter items and the current batch
     * ids, queries the grant entity, and maps each grant to a row of ALL_FILEDS.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {

        // 有权限控制的时候只查询记录里有的数据
        QFBuilder qfb = new QFBuilder();
        // 要查询的实体 授权类或者授权成员
        String entity = "";
        // These rows come from the data set returned by queryBatchBy and carry either a
        // permClassId or a memberId column.
        List<Row> currentBatchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
        for (FilterItemInfo filterItem : reportQueryParam.getFilter().getFilterItems()) {
            Object value = filterItem.getValue();
            // A filter item with no value adds no condition and leaves the related state field
            // unchanged.
            if (Objects.isNull(value)) {
                continue;
            }
            switch (filterItem.getPropName()) {
                case "model":
                    DynamicObject model = (DynamicObject) value;
                    modelId = model.getLong(ID);
                    qfb.and("model", "=", modelId);
                    break;
                case "queryselect":
                    // Any other value adds no usertype condition, and isUser keeps its earlier
                    // value.
                    if (Objects.equals(String.valueOf(value), UserSelectEnum.USER.getValue())) {
                        qfb.and(USER_TYPE, "=", UserTypeEnum.USER.getName());
                        isUser = Boolean.TRUE;
                    } else if (Objects.equals(String.valueOf(value), UserSelectEnum.GROUP.getValue())) {
                        qfb.and(USER_TYPE, "=", UserTypeEnum.USERGROUP.getName());
                        isUser = Boolean.FALSE;
                    }
                    break;
                case "user":
                case "group":
                    // 所选用户或用户组ID
                    DynamicObjectCollection groups = (DynamicObjectCollection) value;
                    // The user and group pickers share one condition on the users reference.
                    qfb.and("users.id", "in", groups.stream().map(t -> t.getLong(ID)).collect(Collectors.toSet()));
                    break;
                case "entity_query_select":
                    String type = value.toString();
                    if (Objects.equals(type, EntitySelectEnum.CLASS.getValue())) {
                        entity = "bcm_class_grant";
                        isClass = Boolean.TRUE;
                    } else if (Objects.equals(type, EntitySelectEnum.MEMBER.getValue())) {
                        entity = "bcm_member_grant";
                        isClass = Boolean.FALSE;
                    }
                    break;
                case MEMBER_TYPE:
                    // 维度查询
                    memberType = String.valueOf(value);
                    // The selected dimension number is turned into the stored membertype value via
                    // formMap before filtering.
                    qfb.and(MEMBER_TYPE, "=", formMap.getOrDefault(memberType, "bcm_userdefinedmembertree"));
                    break;
                case MEMBER:
                    // 成员ID
                    Set<Long> memberIds = currentBatchRows.stream().filter(row -> Arrays.asList(((PersistedArrayRow) row).getRowMeta().getFieldNames()).contains("memberId")).map(row -> row.getLong("memberId")).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(memberIds)) {
                        qfb.and("member.id", "in", memberIds);
                    }
                    break;
                case "perm_class":
                    // 查询的是权限类
                    Set<Long> permClassIds = currentBatchRows.stream().filter(row -> Arrays.asList(((PersistedArrayRow) row).getRowMeta().getFieldNames()).contains("permClassId")).map(row -> row.getLong("permClassId")).collect(Collectors.toSet());
                    // Unlike the member case, this condition is added even when the set is empty.
                    qfb.and("permclass.id", "in", permClassIds);
                    break;
                default:
                    break;
            }
        }
        // 查询授权信息
        String field;
        // The selected columns depend on the mode: class grants need the permission class number
        // and remark, while member grants need membertype, member and includesub.
        if (isClass) {
            field = USER_TYPE + "," + USERS + "," + USERS + ".name," + USERS + ".number,permclass.number,permclass.remark";
        } else {
            field = USER_TYPE + "," + USERS + "," + USERS + ".name," + USERS + ".number,membertype,member," + INCLUDE_SUB;
        }
        DynamicObjectCollection query = QueryServiceHelper.query(entity, field, qfb.toArray());
        // 获取用户组的编码和用户组名称
        Map<Long, Pair<String, String>> group = null;
        // Group number and name are fetched in one extra query keyed by group id, since the grant
        // query selects only the user fields.
        if (!isUser) {
            Set<Long> groups = query.stream().map(t -> t.getLong(USERS)).collect(Collectors.toSet());
            group = QueryServiceHelper.query("bos_usergroup", "id,number,name", new QFBuilder("id", "in", groups).toArray())
                    .stream().collect(Collectors.toMap(t -> t.getLong(ID), t -> Pair.onePair(t.getString("number"), t.getString("name"))));
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(ALL_FILEDS, ALL_FILEDS_TYPE);
        Collection<Object[]> coll = Lists.newArrayListWithExpectedSize(query.size());
        Input inputs = new CollectionInput(rowMeta, coll);
        // An empty grant result still returns the nine columns, with no rows.
        if (CollectionUtils.isEmpty(query)) {
            return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
        }

        for (DynamicObject midObj : query) {
            Object[] objects = new Object[9];
            // User rows fill columns 0 and 1 (name and number); group rows fill columns 2 and 3
            // instead.
            if (Objects.equals(midObj.getString(USER_TYPE), UserTypeEnum.USER.getName())) {
                // 用户
                objects[0] = midObj.getString(USERS + ".name");
                objects[1] = midObj.getString(USERS + ".number");
            } else if (MapUtils.isNotEmpty(group)) {
                // 用户组
                Pair<String, String> pair = group.get(midObj.getLong(USERS));
                // onePair was given number first and name second, so p2 is the group name for
                // column 2 and p1 the number for column 3.
                objects[2] = pair.p2;
                objects[3] = pair.p1;
            } else {
                // A group-type row is dropped when no group map was built, for example when isUser
                // is still true because the user/group selector was empty or was set to users.
                continue;
            }

            // Class grants fill columns 7 and 8; member grants fill columns 4 to 6 instead.
            if (Objects.equals(entity, "bcm_class_grant")) {
                // 权限类的描述和编码
                objects[8] = midObj.getString("permclass.remark");
                objects[7] = midObj.getString("permclass.number");
            } else if (Objects.equals(entity, "bcm_member_grant")) {
                // 成员ID
                IDNumberTreeNode memeber = MemberReader.findMemberById(modelId, midObj.getString(MEMBER_TYPE), midObj.getLong(MEMBER));
                // The member is looked up with the membertype stored on the grant, not with the
                // dimension picked in the filter.
                objects[4] = memeber.getNumber();
                objects[5] = memeber.getName();
                objects[6] = midObj.getBoolean(INCLUDE_SUB);
            }
            // A row is added only after its user or group columns are set, so skipped grants leave
            // no partial rows.
            coll.add(objects);
        }
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * Returns a data set with zero columns and zero rows, unlike the empty result in query, which
     * keeps the nine report columns.
     */
    private DataSet returnEmptyDataSet() {
        Collection<Object[]> coll = new ArrayList<>();
        String[] columns = new String[0];
        DataType[] dataTypes = new DataType[0];
        RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        Input inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }
}
