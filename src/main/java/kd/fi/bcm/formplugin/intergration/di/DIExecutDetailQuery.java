/*
 * Feeds an execution detail report in two phases. queryBatchBy runs the batch query for an
 * execution and adds the grid's header filters to otherFilter. query then receives the current
 * batch rows, collects the long in each row's first column, and fetches full data for just those
 * ids. In both phases the data service is chosen by the isSrc parameter through
 * DIDataQueryFactory, and curStep selects the table and column layout. When executeId is absent, a
 * batch is empty or a query fails, an empty DataSet with one fid column is returned from
 * TEMP_TABLE.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bcm.business.integration.di.service.DIDataQueryFactory;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;

public class DIExecutDetailQuery extends AbstractReportListDataPlugin {

	/**
	 * Used only to build empty results with a fid column; the condition where 1=2 guarantees no
	 * rows.
	 */
	private static final String TEMP_TABLE = "t_di_tablelabel";
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,DIExecutDetailQuery.class);

	@Override
	public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
		try {
			Map<String, Object> customParam = queryParam.getCustomParam();
			String executeId = (String)customParam.get("executeId");
			if(executeId==null){ // 前端初始化时查询，没有executeId
				return DB.queryDataSet("DI", BCMConstant.DBROUTE, "select fid from "+ TEMP_TABLE +" where 1=2");
			}

			String curStep = (String)customParam.get("curStep");
			String isSrc = (String)customParam.get("isSrc");
			String extendsTable = (String)customParam.get("extendstable");
			String extendsTableCp = (String)customParam.get("extendstable_cp");

			IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
			List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
			// Ids are gathered as strings in a set, so duplicates within a batch collapse.
			Set<String> matIdsOfCurrentBatch = new HashSet(2000);
			for (Row currentBatchRow : currentBatchRows) {
				// Reads column 0 as a long, so the batch query must return the id as its first
				// column.
				String matId = currentBatchRow.getLong(0)+"";
				matIdsOfCurrentBatch.add(matId);
			}

			if(matIdsOfCurrentBatch.size()==0) // 当前批次没有id时不返回数据
				return DB.queryDataSet("DI", BCMConstant.DBROUTE, "select fid from "+ TEMP_TABLE +" where 1=2");

			Map<String, Object> metricMap = (Map<String, Object>)customParam.get("metric");

			// Builds SQL limited to this batch's ids, then runs it with the same isSrc-selected
			// service; the metric map is passed through unchanged.
			String dataSql = DIDataQueryFactory.getDataQueryService(isSrc)
					.buildDataSql(curStep, extendsTable,extendsTableCp,Long.parseLong(executeId),metricMap,matIdsOfCurrentBatch);

			return DIDataQueryFactory.getDataQueryService(isSrc).queryData(dataSql, null, curStep);

		}catch (Exception e){
			// Any failure is logged and turned into an empty result, so the report still renders.
			log.error("query DataSet error:",e);
			return DB.queryDataSet("DI", BCMConstant.DBROUTE, "select fid from "+ TEMP_TABLE +" where 1=2");
		}
	}

	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam) {
		try {
			Map<String, Object> customParam = queryParam.getCustomParam();
			String executeId = (String) customParam.get("executeId");
			if (executeId == null) {
				return DB.queryDataSet("DI", BCMConstant.DBROUTE, "select fid from " + TEMP_TABLE + " where 1=2");
			}
			String curStep = (String) customParam.get("curStep");
			String isSrc = (String) customParam.get("isSrc");
			String extendsTable = (String) customParam.get("extendstable");
			String extendsTableCp = (String) customParam.get("extendstable_cp");
			String otherFilter = (String) customParam.get("otherFilter");

			// Header filters are applied to the batch SQL, so only ids that pass them ever reach
			// query.
			otherFilter = getOtherFilterFromFilterInfo(queryParam.getFilter(),otherFilter, curStep, extendsTable,extendsTableCp);

			Map<String, Object> metricMap = (Map<String, Object>) customParam.get("metric");

			String dataSql = DIDataQueryFactory.getDataQueryService(isSrc)
					.buildDataSqlBatchBy(curStep, extendsTable,extendsTableCp,Long.parseLong(executeId),otherFilter,metricMap);

			return DIDataQueryFactory.getDataQueryService(isSrc).queryData(dataSql, null, curStep);
		}catch (Throwable e){
			log.error("query DataSet error:",e);
			return DB.queryDataSet("DI", BCMConstant.DBROUTE, "select fid from "+ TEMP_TABLE +" where 1=2");

		}
	}

	private String getOtherFilterFromFilterInfo(FilterInfo filter, String otherFilter, String curStep, String extendsTable, String extendsTableCp) {
		// With null filter info or no header items, otherFilter is returned unchanged and may be
		// null.
		if(filter==null) {
			return otherFilter;
		}
		List<FilterItemInfo> tableHeadFilterItems = filter.getTableHeadFilterItems();
		if(CollectionUtil.isEmpty(tableHeadFilterItems))
			return otherFilter;

		Set<String> colSet = new HashSet();
		// step1 checks filters against the columns of extendsTable and any other step against
		// extendsTableCp, so a filter on a column missing from that table is dropped.
		if("step1".equals(curStep))
			addColSet(colSet,extendsTable);
		else
			addColSet(colSet,extendsTableCp);

		StringBuilder sb = new StringBuilder();
		// Every clause begins with " and ", so the result extends whatever otherFilter already
		// holds.
		sb.append(otherFilter == null ? "": otherFilter);
		for (FilterItemInfo filterItemInfo : tableHeadFilterItems) {
			sb.append(getFilterStr(colSet,filterItemInfo.getPropName(),filterItemInfo.getCompareType(),filterItemInfo.getValue()));
		}
		return sb.toString();
	}

	// 取表的列名加入集合
	private void addColSet(Set<String> colSet, String table) {
		List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, table);
		colSet.addAll(columnNames.stream().collect(Collectors.toSet()));
	}

	private String getFilterStr(Set<String> colSet, String propName, String compareType, Object value) {
		// Header prop names are first mapped to column names, e.g. __amount__x splits into "",
		// amount, x and becomes famount.
		propName = getRealColumnName(propName);
		if(!colSet.contains(propName))
			return "";

		value = getRealValue(propName,value);
		// Compare types are matched case-sensitively, so LIKE, lIKE and like are three separate
		// cases; an unknown type adds no clause.
		switch (compareType) {
			case "LIKE": // 包含
				return " and " + propName + " like '%" + escapeSqlValue(value) + "%'";
			case "NOT LIKE": // 不包含
				return  " and " + propName + " not like '%" + escapeSqlValue(value) + "%'";
			case "=": // 等于
				return " and " + propName + " = '" + escapeSqlValue(value) + "'";
			case "<>": // 不等于
				return " and " + propName + " <> '" + escapeSqlValue(value) + "'";
			case "lIKE": // 开始
				return " and " + propName + " like '" + escapeSqlValue(value) + "%'";
			case "like": // 结尾
				return " and " + propName + " like '%" + escapeSqlValue(value) + "'";
			case "ISNULL":
				return " and " + propName + " is null";
			case "NOTISNULL":
				return " and " + propName + " is not null";
		}
		return "";
	}

	// 转义单引号，防止过滤值拼接进SQL时被注入
	private String escapeSqlValue(Object value) {
		// For example, O'Brien becomes O''Brien and stays inside the quoted literal.
		return value.toString().replace("'", "''");
	}

	private Object getRealValue(String propName, Object value) {
		// 过滤值转换成数据库的值
		if("fdatafrom".equals(propName)){ // 导入  规则  -> 0 1
			if(ResManager.loadKDString("导入", "IDIDataQueryService_2", "fi-bcm-business", new Object[0]).equals(value.toString())){
				return "0";
			}else if(ResManager.loadKDString("规则", "IDIDataQueryService_3", "fi-bcm-business", new Object[0]).equals(value.toString())){
				return "1";
			}
		} else if ("fmatchingstatus".equals(propName)){ // 失败 成功 -> 0 1
			if(ResManager.loadKDString("失败", "BizRuleConstant_11", "fi-bcm-common", new Object[0]).equals(value.toString())){
				return "0";
			}else if(ResManager.loadKDString("成功", "BizRuleConstant_10", "fi-bcm-common", new Object[0]).equals(value.toString())){
				return "1";
			}
		} else if ("folapstatus".equals(propName)){ // 否 是 -> 0 1
			if(ResManager.loadKDString("否", "IDIDataQueryService_5", "fi-bcm-business", new Object[0]).equals(value.toString())){
				return "0";
			}else if(ResManager.loadKDString("是", "IDIDataQueryService_4", "fi-bcm-business", new Object[0]).equals(value.toString())){
				return "1";
			}
		}
		return value;
	}

	private String getRealColumnName(String columnName) {
		// Names without the leading double underscore, or with fewer than three parts such as
		// __amount, are returned as is.
		if(columnName.startsWith("__")) {
			String[] split = columnName.split("__");
			if(split.length>2){
				columnName = "f"+split[1];
			}
		}
		return columnName;
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// The inherited columns are discarded, and the whole layout is rebuilt from custom
		// parameters.
		columns = super.getColumns(columns);
		columns.clear();
		Map<String, Object> customParam = this.getQueryParam().getCustomParam();
		String executeId = (String)customParam.get("executeId");
		if(executeId==null){ // 前端初始化时查询，没有executeId
			return columns;
		}
		List<String> columnNames = (List<String>)customParam.get("columnNames");
		if(columnNames==null){// 前端初始化时查询，没有columnNames
			return columns;
		}

		Map<String, String> nameLable = (Map<String, String>)customParam.get("nameLable");
		String singlemetric = (String)customParam.get("money_attr");
		String curStep = (String)customParam.get("curStep");

		// Columns named in the money_attr set, or typed numeric in fieldTypeMap, become decimal
		// columns.
		Set<String> moneyAttrList =  DIExecuteDetailPlugin.getMoneyAttrSet(singlemetric);
		Map<String, String> fieldTypeMap = (Map<String, String>)customParam.get("fieldTypeMap");

		ReportColumnGroup sourceGroup = null;
		ReportColumnGroup targetGroup = null;
		// In step2 the source and target groups take the first two positions, and later inserts at
		// index 0 or 1 push them right.
		if("step2".equals(curStep)){
			sourceGroup = new ReportColumnGroup();
			sourceGroup.setCaption(new LocaleString(ResManager.loadKDString("数据源字段", "DIDataHandleService_18", "fi-bcm-business", new Object[0])));
			sourceGroup.setFieldKey("sourceGroup");
			targetGroup = new ReportColumnGroup();
			targetGroup.setCaption(new LocaleString(ResManager.loadKDString("目标模型字段", "DIDataHandleService_19", "fi-bcm-business", new Object[0])));
			targetGroup.setFieldKey("targetGroup");
			columns.add(sourceGroup);
			columns.add(targetGroup);
		}
		for (String columnName : columnNames) {
			if(moneyAttrList.contains(columnName) || this.isNumtype(columnName,fieldTypeMap)){// 金额类型的要展现成金额格式
				DecimalReportColumn qty = new DecimalReportColumn();
				// Decimal columns get a summary, nine decimal places, and zeros shown instead of
				// blanks.
				qty.setSummary(1);
				// In step1, the column "f" plus money_attr gets a fixed metric caption; other
				// columns take their caption from nameLable, falling back to the raw name.
				if("step1".equals(curStep) && columnName.equals("f"+singlemetric)){
					qty.setCaption(new LocaleString(ResManager.loadKDString("方案度量数值", "DIDataHandleService_16", "fi-bcm-business", new Object[0])));
				}else{
					qty.setCaption(new LocaleString( nameLable.get(columnName)==null ? columnName: nameLable.get(columnName)));
				}
				qty.setFieldKey(columnName);
				qty.setScale(9);
				qty.setFieldType("decimal");
				qty.setZeroShow(true);
				if("step2".equals(curStep)){
					if("ffbybalance_d_s".equals(columnName)) {
						// ffbybalance_d_s goes to index 0 when it is the first listed column,
						// otherwise to index 1, still ahead of both groups.
						columns.add("ffbybalance_d_s".equals(columnNames.get(0)) ? 0 : 1 ,qty);
					}else{
						// A _s suffix files the column under the source group, _t under the target
						// group, and anything else at top level.
						if(columnName.endsWith("_s"))
							sourceGroup.getChildren().add(qty);
						else if(columnName.endsWith("_t"))
							targetGroup.getChildren().add(qty);
						else
							columns.add(qty);
					}
				}else{
					columns.add(qty);
				}

			}else{
				ReportColumn qty = new ReportColumn();
				qty.setFieldType("text");
				qty.setCaption(new LocaleString( nameLable.get(columnName)==null ? columnName: nameLable.get(columnName)));
				qty.setFieldKey(columnName);
				if("step2".equals(curStep)){
					if("fmatchingstatus".equals(columnName))
						columns.add(0,qty);
					else{
						if(columnName.endsWith("_s"))
							sourceGroup.getChildren().add(qty);
						else if(columnName.endsWith("_t"))
							targetGroup.getChildren().add(qty);
						else
							columns.add(qty);
					}
				}else{
					columns.add(qty);
				}
			}
		}

		return columns;
	}

	private boolean isNumtype(String columnName, Map<String, String> fieldTypeMap) {
		// fieldTypeMap is looked up with the lower-cased name, so a key stored in mixed case is
		// never matched.
		return "numeric".equals(fieldTypeMap.get(columnName.toLowerCase())) ;
	}
}
