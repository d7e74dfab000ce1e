/*
 * Feeds a Qing analytics view with query results for a bcm model, in two phases that share the
 * page cache. getMeta reads the "queryParam" custom parameter and builds the column list. The
 * columns are either every model dimension plus a money measure, or an extended model's dimensions
 * plus its extension fields. It then queries the data, reorders each row to match the columns,
 * caches the rows for ten minutes and stores the cache id and the serialized meta in the page
 * cache. getData later reads both back to page through the cached rows, so it only works after
 * getMeta has run in the same page.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;

/**
 * bcm分析对象结果数据提供者
 * 
 */
public class DataQueryQingDataProvider extends AbstractFormPlugin implements IQingDataProvider{

	private static final Log logger = LogFactory.getLog(DataQueryQingDataProvider.class);

	/**
	 * Dimensions that every extended-model query shows as columns, whether or not the extended
	 * model lists them itself.
	 */
	public static final List<String> EXTEND_MODEL_DEFAULT_DIMS = Arrays.asList(
			  DimTypesEnum.ENTITY.getNumber(),
			  DimTypesEnum.SCENARIO.getNumber(),
			  DimTypesEnum.YEAR.getNumber(),
			  DimTypesEnum.PERIOD.getNumber(),
			  DimTypesEnum.CURRENCY.getNumber(),
			  DimTypesEnum.PROCESS.getNumber(),
			  DimTypesEnum.AUDITTRIAL.getNumber());
	
	@Override
	public QingMeta getMeta(String queryId){
		// qingMeta stays null only if the failure happens before the meta is built; then nothing
		// is cached and an empty meta is returned.
		QingMeta qingMeta = null;
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> param = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("queryParam");
			long modelId = LongUtil.toLong(param.get("modelId"));
			long extendModelId = LongUtil.toLong(param.get("extendsModelId"));
			@SuppressWarnings("unchecked")
			Map<String, Object> dimMap = (Map<String, Object>) param.get("dimMap");

			qingMeta = new QingMeta();
			// Drops the previous result id first, so that a failed query leaves no stale rows for
			// getData to page through.
			getPageCache().remove("ResultCacheId");
			// A zero extended model id selects the plain dimension path; any other id builds
			// columns and data from that extended model.
			if(extendModelId == 0L){
				getFieldsByDim(modelId).forEach(qingMeta::addColumn);
				createDataSetByDim(modelId, dimMap, qingMeta);
			}else{
				getFieldsByExtendModel(modelId, extendModelId).forEach(qingMeta::addColumn);
				createDataSetByExtendModel(modelId, extendModelId, dimMap, qingMeta);
			}
		} catch (KDBizException ex) {
			getView().showTipNotification(ex.getMessage());
		} catch (Exception ex) {
			logger.error("bcm qing getMeta query failed", ThrowableHelper.generatekernelMessageInfo(ex, 30));
			getView().showErrorNotification(ResManager.loadKDString("查询异常，请联系运维人员处理。","DataQueryQingDataProvider_1","fi-bcm-formplugin"));
		}finally{
			// The meta is cached even when building the dataset failed after the columns were
			// added, so getData can find a meta with no matching ResultCacheId.
			if(qingMeta != null){
				getPageCache().put("QingMeta", SerializationUtils.serializeToBase64(qingMeta));
				getPageCache().saveChanges();
			}
		}
		return qingMeta == null ? new QingMeta() : qingMeta;
	}
	
	@Override
	public QingData getData(String queryId, int start, int count){
		try {
			// Both values were put there by getMeta and cacheDataSet; getData cannot rebuild them.
			String cacheId = getPageCache().get("ResultCacheId");
			QingMeta qingMeta = (QingMeta) SerializationUtils.deSerializeFromBase64(getPageCache().get("QingMeta"));

			CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
			// start is treated as 1-based, so start 1 with count 50 reads cached rows 0 to 49.
			// Each row becomes its raw value array.
			List<Object[]> objects = cacheDataSet.getList(start-1, count).stream().map(row -> ((AbstractRow)row).values()).collect(Collectors.toList());
			// Maps each column key to its position in the cached row meta. Both datasets are built
			// from these same columns in the same order, so column i maps to index i.
			Map<String, Integer> dataIndexMap = new LinkedHashMap<>(qingMeta.getColumns().size());
			RowMeta rowMeta = cacheDataSet.getRowMeta();
			for (Field field : qingMeta.getColumns()) {
				dataIndexMap.put(field.getKey(), rowMeta.getFieldIndex(field.getKey()));
			}

			QingData qingData = new QingData();
			qingData.setRows(objects);
			qingData.setDataindex(dataIndexMap);
			return qingData;
		} catch (KDBizException ex) {
			getView().showErrorNotification(ex.getMessage());
		} catch (Exception ex) {
			logger.error("bcm qing getData query failed", ThrowableHelper.generatekernelMessageInfo(ex, 30));
			getView().showErrorNotification(ResManager.loadKDString("查询异常，请联系运维人员处理。","DataQueryQingDataProvider_1","fi-bcm-formplugin"));
		}
		// Any failure yields empty data after the notification, never an exception to the caller.
		return new QingData();
	}
	
	/**
	 * Builds one string column per model dimension in dseq order, then appends the numeric money
	 * column. createDataSetByDim relies on money being the last column when it fills each row.
	 */
	private List<Field> getFieldsByDim(long modelId) {
		QFBuilder qfBuilder = new QFBuilder("model.id", "=", modelId);
		DynamicObjectCollection dyDimensions = QueryServiceHelper.query("bcm_dimension", "number,name", qfBuilder.toArray(),"dseq");

		List<Field> fields =  new ArrayList<>(dyDimensions.size() + 1);
		dyDimensions.forEach(d -> {
			Field dimField = new Field();
			dimField.setKey(d.getString("number"));
			dimField.setName(new LocaleString(d.getString("name")));
			dimField.setFieldType(QingFieldType.String.toNumber());
			dimField.setEntity(null);
			dimField.setRefEntity(null);
			fields.add(dimField);
		});
		
		Field field = new Field();
		field.setKey(FacTabFieldDefEnum.FIELD_MONEY.getField());
		field.setName(new LocaleString(FacTabFieldDefEnum.FIELD_MONEY.getName()));
		field.setFieldType(QingFieldType.Number.toNumber());
		fields.add(field);
		
		return fields;
	}

	/**
	 * The dimension filter always keeps EXTEND_MODEL_DEFAULT_DIMS. When the extended model lists
	 * dimensions, it adds them by id. qfBuilder is reused for the field query because both tables
	 * are keyed by extmodelid.
	 */
	private List<Field> getFieldsByExtendModel(long modelId, long extendModelId) {
		QFBuilder qfBuilder = new QFBuilder("extmodelid", "=", extendModelId);
		DynamicObjectCollection dynamicObjectDims = QueryServiceHelper.query("bcm_extmodeldim", "dimension.id", qfBuilder.toArray(),"sequence");
		Set<Long> dimensionIds = dynamicObjectDims.stream().map(f -> f.getLong("dimension.id")).collect(Collectors.toSet());

		QFBuilder qfDimBuilder = new QFBuilder("model.id", "=", modelId);
		if (dimensionIds.isEmpty()) {
			qfDimBuilder.add("number", "in",EXTEND_MODEL_DEFAULT_DIMS);
		} else {
			qfDimBuilder.add(new QFilter("number", "in",EXTEND_MODEL_DEFAULT_DIMS)
					.or(new QFilter("id", "in",dimensionIds)));
		}
		DynamicObjectCollection dyDimensions = QueryServiceHelper.query("bcm_dimension", "number,name", qfDimBuilder.toArray(),"dseq");
		DynamicObjectCollection dynamicObjectFields = QueryServiceHelper.query("bcm_extmodelfield", "extfield.id,extfield.number,extfield.name,extfield.datatype", qfBuilder.toArray(),"sequence");
		
		List<Field> fields = new ArrayList<>(dyDimensions.size() + dynamicObjectFields.size());
		dyDimensions.forEach(d -> {
			Field field = new Field();
			field.setKey(d.getString("number"));
			field.setName(new LocaleString(d.getString("name")));
			field.setFieldType(QingFieldType.String.toNumber());
			field.setEntity(null);
			field.setRefEntity(null);
			fields.add(field);
		});
		
		dynamicObjectFields.forEach(d -> {
			Field field = new Field();
			field.setKey(d.getString("extfield.number"));
			field.setName(new LocaleString(d.getString("extfield.name")));
			String dataType = d.getString("extfield.datatype");
			// An enumeration field takes its column type from the enum's own data type, so a
			// numeric enum becomes a Number column.
			if(DataTypeEnum.ENUMTP.getOIndex().equals(dataType)){
				dataType = getDataType(modelId, d.getLong("extfield.id"));
			}
			field.setFieldType(convert2QingDataType(dataType));
			fields.add(field);
		});
		
		return fields;
		
	}
	
	/**
	 * Text, enumeration and date types become string columns; every other type is shown as a
	 * number.
	 */
	private int convert2QingDataType(String dataType){
		DataTypeEnum dataTypeEnum = DataTypeEnum.getDataTypeEnumByIndex(dataType);
		switch (dataTypeEnum) {
		case TXT:case ENUMTP:case DATETP:
			return QingFieldType.String.toNumber();
		default:
			return QingFieldType.Number.toNumber();
		}
	}
	
	/**
	 * Only Number columns map to BigDecimal; all other Qing types are stored as strings in the
	 * cached dataset.
	 */
	private DataType convert2AlgoDataType(int dataType){
		QingFieldType qingFieldType = QingFieldType.valueOfNumber(dataType);
		switch (qingFieldType) {
		case Number:
			return DataType.BigDecimalType;
		default:
			return DataType.StringType;
		}
	}

	/**
	 * Resolves an extension field's stored type, following an enumeration one level to its enum
	 * item. A missing field or a missing enum item falls back to text.
	 */
	private String getDataType(long modelId, long extFieldId){
		QFBuilder qfBuilder = new QFBuilder("model_id","=",modelId);
		qfBuilder.add("id","=",extFieldId);
		DynamicObject extMember = QueryServiceHelper.queryOne("bcm_structofextend", "datatype,enumitem", qfBuilder.toArray());
		if (extMember != null) {
			if (DataTypeEnum.ENUMTP.getOIndex().equals(extMember.getString("datatype"))) {
				QFBuilder qfEnumBuilder = new QFBuilder("model_id","=",modelId);
				qfEnumBuilder.add("id","=",extMember.getLong("enumitem"));
				DynamicObject enumValue = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", qfEnumBuilder.toArray());
				return enumValue == null ? DataTypeEnum.TXT.getOIndex() : enumValue.getString("datatype");
			}
			return extMember.getString("datatype");
		}
		return DataTypeEnum.TXT.getOIndex();
	}

	/**
	 * Only dimensions whose short number is a key of dimMap are selected. selectDims records their
	 * order, which matches the order of the member values in each result key.
	 */
	private void createDataSetByDim(long modelId, Map<String, Object> dimMap, QingMeta qingMeta){
		String modelNumber = MemberReader.findModelNumberById(modelId);
		Map<String, String> shortNumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNumber);
		SQLBuilder sqlBuilder = new SQLBuilder(modelNumber);
		sqlBuilder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		List<String> selectDims = new ArrayList<>(shortNumberMap.size());
		shortNumberMap.keySet().stream().filter(dimMap::containsKey).forEach(key -> {
			String dimNumber = shortNumberMap.get(key);
			selectDims.add(dimNumber);
			sqlBuilder.addSelectField(dimNumber);
			@SuppressWarnings("unchecked")
			List<Map<String, String>> members = (List<Map<String, String>>) dimMap.get(key);
			// An empty member list selects the dimension with no filter, so all its members come
			// back.
			if(!members.isEmpty()){
				StringBuilder sb = new StringBuilder();
				for(Map<String, String> member : members){
					long memberId = MemberReader.findMemberByNumber(modelNumber,dimNumber,member.get("number")).getId();
					// Builds "id;range" pairs separated by commas. For example, ids 7 and 9 with
					// ranges a and b give "7;a,9;b," before the trailing comma is cut.
					// getDimInfoFromDB expands these into the member numbers used as the filter.
					sb.append(memberId).append(";").append(member.get("range")).append(",");
				}
				String memberStr = sb.substring(0, sb.length()-1);
				List<IDNumberTreeNode> nodes = AnalyticsDimMemService.getDimInfoFromDB("rowdimid",modelId, null, true, memberStr, dimNumber);
				String[] memberNumbers = nodes.stream().map(IDNumberTreeNode::getNumber).toArray(String[]::new);
				sqlBuilder.addFilter(dimNumber,memberNumbers);
			}
		});
		// The result set is closed when this block ends, after the rows have been consumed into
		// the dataset and cached.
		try (MDResultSet set = OlapServiceHelper.queryData(sqlBuilder)) {
			Map<String, Object> resultData = set.asMap();

			List<kd.bos.algo.Field> algoFields = convertToAlgoFields(qingMeta.getColumns());
			RowMeta rowMeta = new RowMeta(algoFields.toArray(new kd.bos.algo.Field[0]));
			// each result key holds the dimension members joined by '|', followed by the value
			Iterator<Object[]> iterator = resultData.entrySet().stream().map(row -> {
				// Each column that is a selected dimension takes the member at its position in
				// selectDims. Unselected dimension columns stay null, and the length check guards
				// keys with fewer parts.
				String[] members = row.getKey().split("\\|");
				List<Field> columns = qingMeta.getColumns();
				Object[] result = new Object[columns.size()];
				for (int i = 0; i < columns.size(); i++) {
					int index = selectDims.indexOf(columns.get(i).getKey());
					if (index >= 0 && index < members.length) {
						result[i] = members[index];
					}
				}
				// The money value always goes in the last slot, which getFieldsByDim reserves for
				// the money column.
				result[columns.size() - 1] = row.getValue();
				return result;
			}).iterator();
			String algoKey = DataQueryQingDataProvider.class.getName();
			// The dataset is cached before try-with-resources closes it; getData reads the cached
			// copy.
			try (DataSet dataSet = Algo.create(algoKey).createDataSet(iterator, rowMeta)) {
				cacheDataSet(dataSet);
			}
		} 
	}

	
	/**
	 * Uses the model's short number and the extended model's group and number to address its data.
	 */
	private void createDataSetByExtendModel(long modelId, long extendsModelId,  Map<String, Object> dimMap, QingMeta qingMeta){
		String modelNumber = MemberReader.findModelNumberById(modelId);
		String modelSNumber = MemberReader.findModelSNumberById(modelId);

		ExtendsModel extendsModel = new ExtendsModel(extendsModelId);
		EdQueryComInfo edQueryComInfo = new EdQueryComInfo(modelSNumber, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
		edQueryComInfo.setDataUseInQuery(true);
		// Maps each dimension key to its short number, so a column key can be matched against the
		// short-number keys of dimMap.
		Map<String, String> shortNumberMap = MemberReader.getDimDyoByModelId(modelId).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> (entry.getValue()).getString("shortnumber")));
		List<String> dimSelects = new ArrayList<>(16);
		List<String> extSelects = new ArrayList<>(16);
		for (Field field : qingMeta.getColumns()) {
			String shortNumber = shortNumberMap.get(field.getKey());
			// A column becomes a dimension select only if it is a dimension present in dimMap.
			// Every other column is an extension select, including default dimensions the caller
			// left out of dimMap.
			if(StringUtils.isNotEmpty(shortNumber) && dimMap.containsKey(shortNumber)){
				dimSelects.add(field.getKey());
				@SuppressWarnings("unchecked")
				List<Map<String, String>> members = (List<Map<String, String>>) dimMap.get(shortNumber);
				// As in createDataSetByDim, member numbers and ranges become "id;range" pairs,
				// which are expanded into a member-number filter. An empty list adds no filter.
				if(!members.isEmpty()){
					StringBuilder sb = new StringBuilder();
					for(Map<String, String> member : members){
						long memberId = MemberReader.findMemberByNumber(modelNumber,field.getKey(),member.get("number")).getId();
						sb.append(memberId).append(";").append(member.get("range")).append(",");
					}
					String memberStr = sb.substring(0, sb.length()-1);
					List<IDNumberTreeNode> nodes = AnalyticsDimMemService.getDimInfoFromDB("rowdimid",modelId, null, true, memberStr, field.getKey());
					String[] memberNumbers = nodes.stream().map(IDNumberTreeNode::getNumber).toArray(String[]::new);
					edQueryComInfo.addDimFilter(field.getKey(), memberNumbers);
				}
			}else{
				extSelects.add(field.getKey());
			}
		}
		edQueryComInfo.setDimselects(dimSelects.toArray(new String[0]));
		edQueryComInfo.setExtselects(extSelects.toArray(new String[0]));

		try (DataSet dataSetOld = ExtDataServiceHelper.queryDataset(edQueryComInfo)) {
			RowMeta rowMetaOld = dataSetOld.getRowMeta();
			// Maps extension column keys to the physical column names of the queried dataset. Keys
			// without a mapping are looked up under their own name.
			Map<String, String> fieldMap = edQueryComInfo.getFieldMappedForCols(edQueryComInfo.getExtselects());
			// reorder the queried columns to match the qing meta columns
			Iterator<Object[]> iterator = StreamSupport.stream(dataSetOld.spliterator(), false).map(row -> {
				int fieldCount = qingMeta.getColumns().size();
				Object[] result = new Object[fieldCount];
				for (int i = 0; i < fieldCount; i++) {
					String dbField = fieldMap.get(qingMeta.getColumns().get(i).getKey());
					int index = StringUtils.isEmpty(dbField) ? rowMetaOld.getFieldIndex(qingMeta.getColumns().get(i).getKey()) : rowMetaOld.getFieldIndex(dbField);
					result[i] = row.get(index);
				}
				return result;
			}).iterator();

			String algoKey = DataQueryQingDataProvider.class.getName();

			List<kd.bos.algo.Field> algoFields = convertToAlgoFields(qingMeta.getColumns());
			RowMeta rowMeta = new RowMeta(algoFields.toArray(new kd.bos.algo.Field[0]));
			try (DataSet dataSet = Algo.create(algoKey).createDataSet(iterator, rowMeta)) {
				cacheDataSet(dataSet);
			}
		}
	}

	/**
	 * Keeps the order of the Qing columns, so the cached row meta indexes line up with the meta
	 * columns.
	 */
	private List<kd.bos.algo.Field> convertToAlgoFields(List<Field> fields) {
		List<kd.bos.algo.Field> algoFields = new ArrayList<>(fields.size());
		for (Field field : fields) {
			kd.bos.algo.Field algoField = new kd.bos.algo.Field(field.getKey(), field.getName().getLocaleValue(), convert2AlgoDataType(field.getFieldType()), false);
			algoFields.add(algoField);
		}
		return algoFields;
	}


	/**
	 * The cached rows expire after 10 minutes (600000 ms). Only the latest cache id is kept in the
	 * page cache, so each getMeta call replaces the one before it.
	 */
	private void cacheDataSet(DataSet dataSet) {
		CacheHint cacheHint = CacheHint.getDefault();
		cacheHint.setTimeout(10 * 60 * 1000L, TimeUnit.MILLISECONDS);
		String cacheId = dataSet.cache(cacheHint).getCacheId();
		getPageCache().put("ResultCacheId", cacheId);
	}

}
