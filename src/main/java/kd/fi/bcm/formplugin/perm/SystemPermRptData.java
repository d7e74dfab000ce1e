/*
 * Builds the rows of a system-permission report for the model chosen in the report filter, reading
 * direct grants, role grants and disabled function permissions from the permission tables. The
 * report runs in batches: queryBatchBy returns one key column, either user ids or role ids, and
 * query then reads the current batch's keys and hands them to querySysPermByUser or
 * querySysPermByRole. By-user rows list each user's permissions with the sources that grant them;
 * by-role rows list each role's permissions with the users who hold the role. reFillField then
 * pads missing columns so that both modes yield the same set of columns. Along the way checkCount
 * compares row counts with a limit re-read from configuration and adds them to the instance field
 * resCount, throwing a business exception once a single source or the running total passes the
 * limit.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统权限 数据源插件
 */

public class SystemPermRptData extends AbstractReportListDataPlugin {
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(SystemPermRptData.class);
    /**
     * Algo key passed to every QueryServiceHelper.queryDataSet call in this class.
     */
    private final String algoKey = this.getClass().getName();
    private final static String ID = "id";
    private final static String ISBYUSER = "isbyuser";
    private final static String MODEL = "model";
    private final static String USERS = "users";
    private final static String APPID = "appid";
    private final static String USERNUMBER = "usernumber";
    private final static String USERID = "userid";
    private final static String USERNAME = "username";
    private final static String ENTITYNAME = "entityname";
    private final static String PERMITEMID = "permitemid";
    private final static String PERMITEMNAME = "permitemname";
    private final static String SOURCEROLE = "sourcerole";
    private final static String TEMPID = "tempid";
    private final static String SOURCEUSERNAME = "sourceusername";
    private final static String ROLEREMARK = "roleremark";
    private final static String ROLENUMBER = "rolenumber";
    private final static String ROLENAME = "rolename";
    private final static String ROLEID = "roleid";
    private final static String DIMTYPE = "dimtype";
    private final static String BCM_MODEL = "bcm_model";
    private final static String BIZAPP = "bizapp";
    private final static String ORG = "org";
    private final static String USER_ID = "user.id";
    private final static String PERMITEM_ID = "permitem.id";
    private final static String PERM_DISFUNPERM = "perm_disfunperm";
    private final static String ISDISABLED = "isdisabled";
    private final static String SOURCEUSERNUMBER = "sourceusernumber";
    private final static String MODELNUMBER = "modelnumber";
    private final static String ROLE_ID = "role.id";
    private final static String ROLEPERM_BIZAPP = "roleperm.bizapp";
    private final static String ROLE_BIZDOMAIN = "role.bizdomain";
    private final static String PERM_USERROLE = "perm_userrole";
    private final static String PERM_ROLEPERM = "perm_roleperm";
    private final static String DIM_BCM_MODEL = "DIM_BCM_MODEL";
    private final static String SHOWNUMBER = "shownumber";
    private final static String PERMITEMSEL = "permitemsel";
    private final static String ROLES = "roles";
    private final static String PERM_USERPERM = "perm_userperm";
    private final static String ENTRYENTITY_BIZAPP = "entryentity.bizapp";
    /**
     * Separator placed between values that GroupConcat joins into one cell.
     */
    private final static String SEPARATOR = ";\n";
    private final static String BYUSER = "byuser";
    /**
     * Replaces permitemid with a display form made from entity number and item id, e.g. entity
     * number "a1" and item "p9" give "a1 (p9)"; later selects that name permitemid get this form.
     */
    private final static String PERMITEMIDEXPRESSION = "entitynumber+' '+'('+permitemid+')' as permitemid";
    /**
     * Built from the raw permitemid of the input rows, e.g. user 5, entity "a1", item "p9" give
     * "5_a1_p9"; used as the join key against disabled permissions in the by-role path.
     */
    private final static String TEMPIDEXPRESSION = "cast(userid as String)+'_'+entitynumber+'_'+permitemid as tempid";
    /**
     * Empty text when the assignment has no start time, otherwise "rolenumber:starttime"; the
     * end-time expression below works the same way.
     */
    private final static String START_TIME_EXPRESSION = "case when starttime is null then '' else rolenumber+':' +cast(starttime as String) end as rolestarttime";
    private final static String END_TIME_EXPRESSION = "case when endtime is null then '' else rolenumber+':' + cast(endtime as String) end as roleendtime";
    private final static String ROLE_START_TIME = "rolestarttime";
    private final static String ROLE_END_TIME = "roleendtime";
    private final static String START_TIME = "starttime";
    private final static String END_TIME = "endtime";

    /**
     * 最大阈值
     */
    private int maxCount = Integer.parseInt(ConfigEnum.P_SYSTEM_PERM_REPORT_LIMIT.getTextConfig());
    /**
     * 最终记录集大小
     */
    private int resCount = 0;

    /**
     * 根据key获取系统参数
     */
    private boolean getSystemParam(String key){
        // Loads the application parameters from cache for a fixed app, view type, org and book,
        // and reads one flag from them.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(100000L);
        appParam.setActBookId(0L);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // Gives true only when a parameter map came back and the key's value, as text, parses as
        // "true"; any other text gives false.
        return paramMap!=null && Boolean.parseBoolean(paramMap.get(key).toString());
    }

    /**
     * Supplies the batch keys: one user-id column in by-user mode, one role-id column otherwise,
     * or a dataset with no columns when there is no model or no keys.
     */
    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // 获取根据模型过滤出的数据
        long modelId = filterInfo.getDynamicObject(MODEL).getLong(ID);
        // An id of 0 from the model filter is handled as no model, so the report stays empty.
        if (modelId == 0){
            return returnEmptyDataSet();
        }
        String appId = (String) queryParam.getCustomParam().get(APPID);
        String isByUser = (String)queryParam.getCustomParam().get(ISBYUSER);
        // Only the exact text "byuser" selects user batches; any other value, null included, falls
        // through to role batches.
        if (StringUtils.equals(BYUSER, isByUser)) {
            Set<Long> userIds = new HashSet<>(16);
            // 由用户维度进行分页
            DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(USERS);
            // 界面选择了用户
            if (users != null && !users.isEmpty()) {
                // Users picked on the form are the batch keys as they are, with no further lookup.
                userIds.addAll(getIdList(users));
            } else {
                // 获取 直接授权数据
            	QFilter directPermFilter = new QFilter(DIMTYPE, QCP.equals, DIM_BCM_MODEL);
            	// Without a user selection, users are gathered from direct grants, role
            	// assignments and disabled permissions of this app and model; the set removes
            	// users found in more than one source.
            	directPermFilter.and(ENTRYENTITY_BIZAPP, QCP.equals, appId);
            	directPermFilter.and("org.id",QCP.equals, modelId);
            	DynamicObjectCollection userPerms = QueryServiceHelper.query(PERM_USERPERM, "user.id", directPermFilter.toArray());
            	userPerms.forEach(userPerm -> userIds.add(userPerm.getLong("user.id")));
            	
            	// 获取模型权限维度 分配角色，根据角色查询
                QFilter userRoleFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
                userRoleFilter.and(ROLE_BIZDOMAIN, QCP.equals, appId);
                userRoleFilter.and("role.enable", QCP.equals,"1");
                userRoleFilter.and(ORG, QCP.equals, modelId);
                DynamicObjectCollection userRoles = QueryServiceHelper.query(PERM_USERROLE, "user.id", userRoleFilter.toArray());
                userRoles.forEach(userRole -> userIds.add(userRole.getLong("user.id")));
                // 获取 禁用功能权限数据
            	QFilter disFunFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
            	disFunFilter.and(BIZAPP, QCP.equals, appId);
            	disFunFilter.and(ORG,QCP.equals, modelId);
            	DynamicObjectCollection disFunPerms = QueryServiceHelper.query(PERM_DISFUNPERM, "user.id", disFunFilter.toArray());
            	disFunPerms.forEach(disFunPerm -> userIds.add(disFunPerm.getLong("user.id")));
            	
            }
            if (!userIds.isEmpty()) {
                // query reads these keys back with getLong(USERID), so the column must hold longs.
                RowMeta rowMeta = new RowMeta(new Field[] {new Field(USERID, DateType.LongType)});
                DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                userIds.forEach(userId -> dataSetBuilder.append(new Object[] {userId}));
                return dataSetBuilder.build();
            }
        } else {
            //按角色分批查询
        	Set<String> roleIds = new HashSet<>(16);
            DynamicObjectCollection roles = filterInfo.getDynamicObjectCollection(ROLES);
            // 界面选择了角色
            if (roles != null && !roles.isEmpty()) {
            	// Role ids are kept as strings because query reads them with getString(ROLEID).
            	roleIds.addAll(getIdStirngList(roles));
            } else {
            	// 获取模型权限维度 分配角色，根据角色查询
                QFilter userRoleFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
                // Only enabled roles assigned in this model and this app's business domain count
                // as batch keys.
                userRoleFilter.and(ROLE_BIZDOMAIN, QCP.equals, appId).and("role.enable",QCP.equals,"1");
                userRoleFilter.and(ORG, QCP.equals, modelId);
                DynamicObjectCollection userRoles = QueryServiceHelper.query(PERM_USERROLE, ROLE_ID, userRoleFilter.toArray());
                userRoles.forEach(userRole -> {
                	roleIds.add(userRole.getString(ROLE_ID));
                });
            }
            if (!roleIds.isEmpty()) {
                RowMeta rowMeta = new RowMeta(new Field[] {new Field(ROLEID, DateType.StringType)});
                DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                roleIds.forEach(roleId -> dataSetBuilder.append(new Object[] {roleId}));
                IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
                // Role batches are set to five roles each; the user branch leaves the batch size
                // unchanged.
                byBatchInfo.setCountPerBatch(5);
                return dataSetBuilder.build();
            }
        }
        // Reached when no user or role ids were found.
        return returnEmptyDataSet();
    }
    
	/**
	 * Runs once per batch: it reads the filter, resolves the model show number, swaps in the batch
	 * keys, and returns the padded dataset of the chosen mode.
	 */
	public DataSet query(ReportQueryParam queryParam, Object selectedPKs) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        // 获取根据模型过滤出的数据
        long modelId = filterInfo.getDynamicObject(MODEL).getLong(ID);
        if (modelId == 0){
            return returnEmptyDataSet();
        }
        //用户
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(USERS);
        List<Long> userIds = null;
        // Ids stay null when nothing is selected; the query methods treat null as no restriction.
        if(users != null && users.size() > 0){
            userIds = getIdList(users);
        }
        //角色
        DynamicObjectCollection roles = filterInfo.getDynamicObjectCollection(ROLES);
        List<String> roleIds =null;
        if(roles!= null && roles.size() > 0){
        	roleIds = getIdStirngList(roles);
        }
        //功能权限
        DynamicObjectCollection permitemsels = filterInfo.getDynamicObjectCollection(PERMITEMSEL);
        List<String> permIds = null;
        if(permitemsels != null && permitemsels.size() > 0){
        	permIds = getIdStirngList(permitemsels);
        }

        // The show number is stamped on every row as modelnumber; it stays empty when no model row
        // matches the id.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", SHOWNUMBER, new QFilter[]{new QFilter(ID, QCP.equals, modelId)});
        String modelShowNumber ="";
        if(dynamicObject != null){
        	modelShowNumber = dynamicObject.getString(SHOWNUMBER);
        }
        String isbyuser = (String)queryParam.getCustomParam().get(ISBYUSER);
        if(filterInfo.getDynamicObject(MODEL) == null)
        	return null;
        // These are the key rows that queryBatchBy produced for this batch; when present they
        // replace the ids from the filter, so each call covers only its own batch.
        List<Row> currentBatchRows = queryParam.byBatchInfo().getCurrentBatchRows();
        String appid = (String) queryParam.getCustomParam().get(APPID);
        if (StringUtils.equals(BYUSER, isbyuser)) {
        	if(!CollectionUtil.isEmpty(currentBatchRows))
        		userIds=currentBatchRows.stream().map(r->r.getLong(USERID)).collect(Collectors.toList());

        	// Permission item ids from the filter are still applied within the batch.
        	DataSet result = querySysPermByUser(modelId,userIds,permIds,appid,modelShowNumber);
        	result = reFillField(isbyuser, result);
            return result;
        }else{
        	if(!CollectionUtil.isEmpty(currentBatchRows))
        		roleIds=currentBatchRows.stream().map(r->r.getString(ROLEID)).collect(Collectors.toList());
        	DataSet result = querySysPermByRole(modelId,roleIds,permIds,appid,modelShowNumber);
        	result = reFillField(isbyuser, result);
            return result;
        }
    }

	/**
	 * Merges three sources into one row per user and permission: direct grants labelled with a
	 * fixed source text, role grants labelled with the role number, and, last, removal of pairs
	 * listed as disabled.
	 */
	private DataSet querySysPermByUser(Long modelId, List<Long> userIds, List<String> permIds,String appId,String modelShowNumber) {
		DataSet result = null;
		// 获取 直接授权数据
    	QFilter directPermFilter = new QFilter(DIMTYPE, QCP.equals, DIM_BCM_MODEL);
    	directPermFilter.and(ENTRYENTITY_BIZAPP, QCP.equals, appId);
    	directPermFilter.and("org.id", QCP.equals, modelId);
    	if (userIds != null && userIds.size() > 0) {
    		directPermFilter.and(USER_ID, QCP.in, userIds);
        }
    	if (permIds != null && permIds.size() > 0) {
    		directPermFilter.and("entryentity.permitem.id", QCP.in, permIds);
        }
    	//来源
    	String field = ResManager.loadKDString("'直接授权'", "SystemPermRptData_0", "fi-bcm-formplugin");
    	// Adds the quotes when the localized text comes back without them.
    	if(!field.startsWith("'"))
    		field = "'"+field+"'";
    	
    	String userPermSelectFields = "id,org.id as sysid,user.id as userid,user.name as username,user.number as usernumber,entryentity.entitytype.name as entityname,entryentity.permitem.name as permitemname,entryentity.entitytype.number as entitynumber,entryentity.permitem.id as permitemid";
    	// After this select, permitemid holds the "entity (item)" display form used for grouping
    	// and joins below.
    	try (DataSet userPermDataSet = QueryServiceHelper.queryDataSet(algoKey, PERM_USERPERM, userPermSelectFields, new QFilter[]{directPermFilter},"").distinct()
            .select(new String[]{USERID,USERNAME,USERNUMBER,ENTITYNAME,PERMITEMNAME,PERMITEMIDEXPRESSION})){
            // Adds the direct-grant row count to the running total and throws if it passes the
            // limit.
            checkCount(userPermDataSet,true);
    		result = userPermDataSet.addField(field, SOURCEROLE);
    		result = result.select(new String[]{USERID,USERNAME,USERNUMBER,ENTITYNAME,PERMITEMNAME,SOURCEROLE,PERMITEMID});
		}
    	
    	// 获取模型权限维度 分配角色，根据角色查询
        QFilter userRoleFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
        userRoleFilter.and(ROLE_BIZDOMAIN, QCP.equals, appId);
        userRoleFilter.and("role.enable", QCP.equals, "1");
        userRoleFilter.and(ORG, QCP.equals, modelId);
        // Item filtering is not applied to the assignments here; it is applied to the role
        // permissions below.
        if(userIds != null)
        	userRoleFilter.and(USER_ID, QCP.in, userIds);
        
        DataSet userRoleDetail = null;
        String userRoleSelectFields = "id,role.id as roleid,role.name as rolename,role.number as rolenumber,user.id as userid," +
				"user.name as username,user.number as usernumber,starttime,endtime";
		try (DataSet userRole = QueryServiceHelper.queryDataSet(algoKey, PERM_USERROLE, userRoleSelectFields, new QFilter[]{userRoleFilter}, null)
                .select(new String[]{"id",ROLEID, "rolenumber", USERID, USERNAME, USERNUMBER, START_TIME,END_TIME})) {
			Set<String> rolesIdSet = new HashSet<>();
			// Iterates a copy so that userRole can still be used in the join below.
			for (Row row : userRole.copy()) {
				rolesIdSet.add(row.getString(ROLEID));
			}
			if (rolesIdSet.size() > 0) {
				// Checks the number of distinct roles against the limit without adding it to the
				// total.
				checkCount(rolesIdSet.size(), false);
				QFilter roleDetailFilter = new QFilter(ROLEID, QCP.in, rolesIdSet);
				roleDetailFilter.and(ROLEPERM_BIZAPP, QCP.equals, appId);
				if (permIds != null) {
					roleDetailFilter.and("roleperm.permitem.id", QCP.in, permIds);
				}
				String rolePermSelectFields = "id,roleperm.entity.name as entityname,roleperm.permitem.name as permitemname,roleperm.permitem.id as permitemid," +
						"roleperm.entity.number as entitynumber,roleid";
				try(DataSet rolePermDetail = QueryServiceHelper.queryDataSet(algoKey, PERM_ROLEPERM, rolePermSelectFields,
						new QFilter[]{roleDetailFilter}, null)
				){
					// Pairs each user's role assignment with that role's permissions; the role
					// number becomes the source and the time expressions carry the assignment's
					// validity.
					userRoleDetail = userRole.select(new String[]{USERID, USERNAME,
							USERNUMBER, ROLENUMBER, ROLEID, START_TIME, END_TIME})
							.join(rolePermDetail, JoinType.INNER)
							.on(ROLEID, ROLEID)
							.select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME,
									ROLENUMBER + " as " + SOURCEROLE, PERMITEMIDEXPRESSION , START_TIME_EXPRESSION, END_TIME_EXPRESSION})
							.finish().distinct()
							.select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, SOURCEROLE,  PERMITEMID, ROLE_START_TIME,ROLE_END_TIME});
				}
			}
		}
		// Stays null when the user holds no matching role, and then the direct-grant rows are
		// returned as they are.
		if(userRoleDetail != null){
			int mCount = userRoleDetail.copy().count(USERID, false);
			if(mCount > 0){
				checkCount(mCount,true);//同时存在直接授权与用户角色授权数据时进行校验防止超过阈值
				// Direct rows get empty time columns so their columns line up with the role rows
				// for the union.
				result = result.addField("\"\"", ROLE_START_TIME);
				result = result.addField("\"\"", ROLE_END_TIME);
				// Merges sources per user and permission, e.g. item "a1 (p9)" granted directly and
				// through roles R1 and R2 becomes one row whose sourcerole joins the direct label,
				// R1 and R2 with ";\n".
				result = result.union(userRoleDetail).groupBy(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, PERMITEMID})
							.agg(new GroupConcat(SEPARATOR), "sourcerole", SOURCEROLE)
							.agg(new GroupConcat(SEPARATOR), ROLE_START_TIME, ROLE_START_TIME)
							.agg(new GroupConcat(SEPARATOR), ROLE_END_TIME, ROLE_END_TIME)
							.finish().select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, SOURCEROLE, PERMITEMID, ROLE_START_TIME,ROLE_END_TIME});
			}
		}

    	// 获取 禁用功能权限数据
    	QFilter disfunFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
    	disfunFilter.and(BIZAPP, QCP.equals, appId);
    	disfunFilter.and(ORG, QCP.equals, modelId);
    	if (userIds != null) {
    		disfunFilter.and(USER_ID, QCP.in, userIds);
        }
    	if (permIds != null) {
    		disfunFilter.and(PERMITEM_ID, QCP.in, permIds);
        }
    	
		String disfunPermSelectFields = "id,user.id as userid,user.name as username,user.number as usernumber,entitytype.name as entityname," +
				"permitem.name as permitemname,entitytype.number as entitynumber,permitem.id as permitemid";
    	// The disabled side builds its key from the raw columns as "userid_entitynumber
    	// (permitemid)", e.g. "5_a1 (p9)".
    	try (DataSet disfunPerm = QueryServiceHelper.queryDataSet(algoKey, PERM_DISFUNPERM, disfunPermSelectFields, new QFilter[]{disfunFilter},"").distinct()
			.select(new String[] {"id",USERID,USERNAME,USERNUMBER,ENTITYNAME,PERMITEMNAME,PERMITEMIDEXPRESSION,
					"cast(userid as String)+'_'+entitynumber+' '+'('+permitemid+')' as tempid"}).addField("1",ISDISABLED)) {
				int mCount = disfunPerm.copy().count("id", false);
				if(mCount > 0){
					checkCount(mCount,true);//同时存在直接授权与用户角色授权以及功能禁用数据时进行校验防止超过阈值
					// The time columns are missing when the role branch produced no rows, so they
					// are added before the select.
					List<String> resultFields = Lists.newArrayList(result.getRowMeta().getFieldNames());
					if(!resultFields.contains(ROLE_START_TIME))
						result = result.addField("\"\"", ROLE_START_TIME);
					if(!resultFields.contains(ROLE_END_TIME))
						result = result.addField("\"\"", ROLE_END_TIME);
					// Here permitemid already holds "a1 (p9)", so this key is "5_a1 (p9)" as well
					// and matches the disabled side.
					result = result.select(new String[]{USERID,USERNAME,USERNUMBER,ENTITYNAME,PERMITEMNAME,SOURCEROLE,PERMITEMID,
							"cast(userid as String)+'_'+permitemid as tempid",ROLE_START_TIME,ROLE_END_TIME});
					// Rows that match a disabled entry get isdisabled 1 and are dropped by the
					// filter.
					result =result.leftJoin(disfunPerm).on(TEMPID,TEMPID).select(new String[]{USERID,USERNAME,USERNUMBER,ENTITYNAME,PERMITEMNAME,
							SOURCEROLE,PERMITEMID,TEMPID,ISDISABLED,ROLE_START_TIME,ROLE_END_TIME}).finish().filter(ISDISABLED + "<>1");//过滤禁用的数据
				}
		}
    	
    	result = result.addField("\""+modelShowNumber+"\"",MODELNUMBER);
    	// With validity time disabled, the role time columns are removed. The columns exist only
    	// when the role or disabled-permission branch produced rows, hence the field checks.
    	if(!getSystemParam("enablepermvalidatetime")){
    		List<String> fields = Lists.newArrayList(result.getRowMeta().getFieldNames());
    		if(fields.contains(ROLE_START_TIME))
    			result = result.removeFields(new String[] {ROLE_START_TIME});
    		if(fields.contains(ROLE_END_TIME))
    			result = result.removeFields(new String[] {ROLE_END_TIME});
    	} 
		return result;
	}
	
	/**
	 * Joins the users of each role with that role's permissions, removes user and permission pairs
	 * listed as disabled, and folds the result to one row per role and permission with the
	 * holders' names and numbers joined.
	 */
	private DataSet querySysPermByRole(Long modelId, List<String> roleIds, List<String> permIds,String appId, String modelShowNumber) {
    	// 获取模型权限维度明细  用户/角色
        QFilter userRoleFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
        userRoleFilter.and(ROLE_BIZDOMAIN, QCP.equals, appId).and("role.enable",QCP.equals,"1");
        userRoleFilter.and(ORG, QCP.equals, modelId);
        // Without selected role ids every enabled role assigned in the model is read.
        if(roleIds != null)
        	userRoleFilter.and("role.id", QCP.in, roleIds);
        // 获取角色明细
        QFilter roleDetailFilter = new QFilter(ROLEPERM_BIZAPP, QCP.equals, appId);
        if(roleIds != null)
        	roleDetailFilter.and(ROLEID,QCP.in,roleIds);
        if (permIds != null) {
        	roleDetailFilter.and("roleperm.permitem.id", QCP.in, permIds);
        }

		DataSet result = null;
		Set<Long> userIds = new HashSet<>();
		String userRoleSelectFields = "id,role.id as roleid,role.name as rolename,role.number as rolenumber,role.remark as roleremark,"+
			"user.id as userid,user.name as username,user.number as usernumber";
		try (DataSet userRole = QueryServiceHelper.queryDataSet(algoKey, PERM_USERROLE, userRoleSelectFields, new QFilter[]{userRoleFilter},"")
			.select(new String[]{USERID,"username as sourceusername","usernumber as sourceusernumber","rolename",ROLENUMBER,ROLEID,ROLEREMARK})) 
		{
			try(DataSet rolePermDetail = QueryServiceHelper.queryDataSet(algoKey, PERM_ROLEPERM, "id,roleperm.entity.name as entityname,roleperm.permitem.name as permitemname,roleperm.permitem.id as permitemid," +
					"roleperm.entity.number as entitynumber,roleid", new QFilter[]{roleDetailFilter},"")
			) {
				// Collects the distinct users who hold any of the roles; this set also narrows the
				// disabled-permission query.
				for (Row row : userRole.copy()) {
					userIds.add(row.getLong(USERID));
				}
				// Checks the user count against the limit without adding it to the total.
				checkCount(userIds.size(),false);
				// One row per user, role and permission; tempid is built from the raw item id and
				// so matches the disabled key built the same way below.
				DataSet userRoleDetail = userRole.join(rolePermDetail, JoinType.INNER).on(ROLEID, ROLEID)
				.select(new String[] { USERID, "sourceusername", "sourceusernumber",ROLEID, ROLENAME, ROLENUMBER, ROLEREMARK, ENTITYNAME, PERMITEMNAME, PERMITEMIDEXPRESSION,TEMPIDEXPRESSION})
				.finish().distinct();
				// Adds the joined row count to the running total.
				checkCount(userRoleDetail,true);//如果只从角色维度进行查询时，在角色关联对象权限进行校验防止数据超过阈值
				result = userRoleDetail;
			}
		}

	// 获取 禁用功能权限数据
    	QFilter disfunFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
    	disfunFilter.and(BIZAPP, QCP.equals, appId);
    	// The model is only filtered on when the id is not 0.
    	if (modelId.longValue() !=  0)
    		disfunFilter.and(ORG, QCP.equals, modelId);
    	// Disabled permissions are narrowed to users who hold one of the roles. With no such
    	// users, disabled permissions are not queried.
    	if (userIds.size() > 0) {
    		disfunFilter.and(USER_ID, QCP.in, userIds);
        }
    	if (permIds != null) {
    		disfunFilter.and(PERMITEM_ID, QCP.in, permIds);
        }
    	
    	String disFunPermSelectFields = "id,user.id as userid,user.name as username,user.number as usernumber,entitytype.name as entityname," +
		"permitem.name as permitemname,entitytype.number as entitynumber,permitem.id as permitemid";

    	// With no role holders, no disabled permissions are read and the joined rows stay as they
    	// are.
    	if (!userIds.isEmpty()) {
    	try (DataSet disfunPerm = QueryServiceHelper.queryDataSet(algoKey, PERM_DISFUNPERM, disFunPermSelectFields, new QFilter[]{disfunFilter},"").distinct()
			.select(new String[] {USERID,USERNAME,USERNUMBER,ENTITYNAME,PERMITEMNAME,PERMITEMIDEXPRESSION,TEMPIDEXPRESSION}).addField("1",ISDISABLED))
		{
			int mCount = disfunPerm.copy().count(USERID, true);
			if(mCount > 0){
				checkCount(mCount,true);//功能禁用数据时进行校验防止超过阈值
				result = result.select(new String[]{USERID,"sourceusername","sourceusernumber",ROLENAME,ROLEID,ROLENUMBER,ROLEREMARK,
				ENTITYNAME,PERMITEMNAME, PERMITEMID, TEMPID});
				result =result.leftJoin(disfunPerm).on(TEMPID,TEMPID).select(new String[]{USERID,"sourceusername","sourceusernumber",ROLEID,
				ROLENAME,ROLENUMBER,ROLEREMARK,ENTITYNAME,PERMITEMNAME, PERMITEMID, TEMPID,"roleid+'_'+permitemid as newtempid", ISDISABLED}).finish().filter(ISDISABLED + "<>1");//过滤禁用的数据
			}
		}
    	}

		// Folds the rows per role and permission, e.g. users u1 and u2 holding role R with item
		// "a1 (p9)" become one row whose sourceusername is "u1;\nu2".
		result = result.distinct().groupBy(
				new String[] { "rolename", ROLENUMBER, ROLEREMARK, ENTITYNAME, PERMITEMNAME, PERMITEMID })
				.agg(new GroupConcat(SEPARATOR), SOURCEUSERNAME, SOURCEUSERNAME)
				.agg(new GroupConcat(SEPARATOR), SOURCEUSERNUMBER, SOURCEUSERNUMBER)
				.finish().addField("\"" + modelShowNumber + "\"", MODELNUMBER);
		return result;
	}

	/**
	 * Dataset with no columns and no rows; reFillField returns it unchanged because it has no
	 * fields.
	 */
	private DataSet returnEmptyDataSet(){
        Collection<Object[]> coll = new ArrayList<>();
        String[] columns = new String[] {};
        DataType[] dataTypes = new DataType[] {};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[] {inputs});
    }

    /**
     * 集合中获取ID
     */
    private List<Long> getIdList(DynamicObjectCollection objList){
        // Keeps the collection's order and any duplicates.
        List<Long> idList = new ArrayList<>(objList.size());
        for (DynamicObject object : objList){
            idList.add(object.getLong(ID));
        }
        return idList;
    }
    
    /**
     * 集合中获取ID,用于单据作为id时
     */
    private List<String> getIdStirngList(DynamicObjectCollection objList){
        // String form of the ids, for filters and key columns that compare ids as text.
        List<String> idList = new ArrayList<>(objList.size());
        for (DynamicObject object : objList){
            idList.add(object.getString(ID));
        }
        return idList;
    }
	/**
	 * 如果数据集中少字段进行填充
	 */
	public DataSet reFillField(String isByUser,DataSet dataSet){
		// Adds each expected report column that the dataset lacks, with an empty string, or "1"
		// for isdisabled, so that both modes share the same column set.
		List<String> fields = Lists.newArrayList(dataSet.getRowMeta().getFieldNames());
		if(CollectionUtil.isEmpty(fields))
			return dataSet;
		if(!fields.contains(USERNAME))
			dataSet = dataSet.addField("\"\"", USERNAME);
		if(!fields.contains(USERNUMBER))
			dataSet = dataSet.addField("\"\"", USERNUMBER);
		if(!fields.contains(ROLENUMBER))
			dataSet = dataSet.addField("\"\"", ROLENUMBER);
		if(!fields.contains(ROLENAME))
			dataSet = dataSet.addField("\"\"", ROLENAME);
		if(!fields.contains(ROLEREMARK))
			dataSet = dataSet.addField("\"\"", ROLEREMARK);
		if(!fields.contains(ENTITYNAME))
			dataSet = dataSet.addField("\"\"", ENTITYNAME);
		if(!fields.contains(PERMITEMNAME))
			dataSet = dataSet.addField("\"\"", PERMITEMNAME);
		if(!fields.contains(SOURCEROLE))
			dataSet = dataSet.addField("\"\"", SOURCEROLE);
		if(!fields.contains(SOURCEUSERNAME))
			dataSet = dataSet.addField("\"\"", SOURCEUSERNAME);
		if(!fields.contains(SOURCEUSERNUMBER))
			dataSet = dataSet.addField("\"\"", SOURCEUSERNUMBER);
		if(!fields.contains(PERMITEMID))
			dataSet = dataSet.addField("\"\"", PERMITEMID);
		if(!fields.contains(TEMPID))
			dataSet = dataSet.addField("\"\"", TEMPID);
		if(!fields.contains(ISDISABLED))
			dataSet = dataSet.addField("1", ISDISABLED);
		// Time columns are added only in by-user mode and only while the validity-time parameter
		// is on, matching the by-user path that strips them when it is off.
		if(StringUtils.equals(BYUSER, isByUser) && getSystemParam("enablepermvalidatetime")){
			if(!fields.contains(ROLE_START_TIME))
				dataSet = dataSet.addField("\"\"", ROLE_START_TIME);
			if(!fields.contains(ROLE_END_TIME))
				dataSet = dataSet.addField("\"\"", ROLE_END_TIME);
		}
		return dataSet;
	}

	/**
	 * 查询数据集DataSet返回行大小并校验
	 */
	private void checkCount(DataSet ds,boolean isAdd){
		// Counts rows by the first column on a copy, so the dataset can still be used afterwards;
		// a dataset without columns is not checked.
		RowMeta rowMeta = ds.getRowMeta();
		if (rowMeta.getFields().length > 0) {
			int count = ds.copy().count(ds.getRowMeta().getField(0).getName(), false);
			checkCount(count,isAdd);
		}
	}

	/***
	 * 校验当前行与最大阈值
	 * @param count 当前行
	 * @param isAdd 是否累加resCount,false：条件大于最大阈值报错，true: 累加之后进行与最大阈值对比
	 */
	private void checkCount(int count,boolean isAdd) {
		// Re-reads the limit on every call, so a configuration change applies to the next check.
		maxCountHandler();
		// For example, with a limit of 1000, a direct-grant count of 600 passes and makes the
		// total 600; a later role count of 500 passes alone but brings the total to 1100 and
		// throws.
		if(count > maxCount){//单一来源对象授权过大
			throwCountOutErr(count,maxCount);
		}
		// resCount is an instance field that is only ever increased here, so the total covers
		// every counted source checked on this instance.
		if(isAdd)
			resCount += count;
		if(resCount > maxCount){//多条件来源对象授权过大
			throwCountOutErr(resCount,maxCount);
		}
	}

	/***
	 * 从配置读取最大阈值
	 * */
	private void maxCountHandler(){
		// The pattern also matches an empty string; parseInt then throws, the error is logged and
		// the previous limit is kept.
		Pattern pattern = Pattern.compile("[0-9]*");
		String textCfg = ConfigServiceHelper.getStringParamNoModel("PSystemPermReportLimit");
		// 首先，判断字符串参数是否为数字
		Matcher isNum = pattern.matcher(textCfg);
		// Digit strings too large for an int also fail in parseInt and keep the previous limit.
		if (isNum.matches()) {
			try {
				// 数字字符串参数强转Integer
				maxCount = Integer.parseInt(textCfg);
			}catch (Exception e){
				log.error("字符串参数强转Integer数字错误，请检查参数内容："+e.getMessage());
			}
		}else {
			log.error("参数内容包含非数字");
		}
	}

	/***
	 * 抛出各种超过阈值异常
	 */
	private void throwCountOutErr(int resCount,int maxCount){
		// The localized message is filled with the count that passed the limit and the limit
		// itself.
		throw new KDBizException(String
				.format(ResManager.loadKDString("权限分配记录过多，请添加查询条件查询。(当前:%1$s,限制:%2$s)",
						"SystemPermRptData_2", "fi-bcm-formplugin"), resCount, maxCount));
	}
}
