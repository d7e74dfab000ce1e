/*
 * Builds lookup maps of a data model's dimensions and extended-model fields for template analysis.
 * Each map is keyed by both the original number and its lower-case form. The field getters read
 * the source model from an RAnalyPosInfo and return an empty map when it has none. Each result is
 * cached per thread under a key derived from the source model's key. Report models and MDD merge
 * models expose their dimensions, while non-MDD merge models with an extended model expose its
 * field entries and, separately, the fixed must-input dimensions, which getAllFieldNames merges
 * with the field map.
 */
package kd.fi.bcm.formplugin.template.analytemplate.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RAnalyPosInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RptAnalySourceModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 模板分析辅助类
 *
 */
public class RptAnalyModelUtil {


	/**
	 * 扩展数据模型必输字段
	 */
	public static List<String> extModelMustInputFields = Lists.newArrayList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
			DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
	/**
	 * Lower-cased with Locale.ENGLISH so the result does not change under locales with special
	 * case rules. It keeps the same order as extModelMustInputFields.
	 */
	public static List<String> extModelMustInputFields_lc = Lists.newArrayList(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH),
			DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH),
			DimTypesEnum.YEAR.getNumber().toLowerCase(Locale.ENGLISH),
			DimTypesEnum.PERIOD.getNumber().toLowerCase(Locale.ENGLISH),
			DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH),
			DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH),
			DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase(Locale.ENGLISH));


	/**
	 * 判断是否是上报、合并数据模型，支持类型：上报模型，合并模型
	 * @param sourceModel
	 * @return
	 */
	public boolean isCMModel(RptAnalySourceModel sourceModel) {
		// True only for merge and report model source types; any other type, including a null
		// type, gives false.
		if ((sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL
				|| sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.RPT_MODEL)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 获取所有数据模型维度
	 */
	public static Map<String, String> getDimNumIgnoreCaseNameById(long modelId) {
		// Keys are lower-cased with Locale.ENGLISH and mapped to the dimension name, in the
		// reader's order. If two numbers differ only by case, the later one replaces the earlier
		// value.
		Map<String, String> map = MemberReader.getDimNumberMapNameById(modelId);
		Map<String, String> ignoreCaseMap = new LinkedHashMap<>(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			ignoreCaseMap.put(entry.getKey().toLowerCase(Locale.ENGLISH), entry.getValue());
		}
		return ignoreCaseMap;
	}
	public static Map<String, String> getDimNumberMapById(long modelId) {
		// Same lower-casing as above, but the value is the original number, so a case-insensitive
		// lookup can recover it; for example a number "Entity" is stored as "entity" to "Entity".
		Map<String, String> map = MemberReader.getDimNumberMapNameById(modelId);
		Map<String, String> ignoreCaseMap = new LinkedHashMap<>(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			ignoreCaseMap.put(entry.getKey().toLowerCase(Locale.ENGLISH), entry.getKey());
		}
		return ignoreCaseMap;
	}



	
	public static Map<String, Map<String, Object>> getAllFieldNames(RAnalyPosInfo posInfo){
		Map<String, Map<String, Object>> allMaps = new LinkedHashMap<>(16);
		// Must-input dimensions are put first, so they lead the iteration order. When
		// getFieldNames returns the same key, its value replaces the earlier one, but the key
		// keeps its first position.
		allMaps.putAll(RptAnalyModelUtil.getMustInuptFields(posInfo));
		allMaps.putAll(RptAnalyModelUtil.getFieldNames(posInfo));
		return allMaps;
	}
	
	/**
	 * 获取维度对象名称
	 * @param posInfo
	 * @return
	 */
	public static Map<String, Map<String, Object>> getFieldNames(RAnalyPosInfo posInfo) {
		 Map<String, Map<String, Object>> emtyMaps = new LinkedHashMap<>(16);
		if(posInfo.getSourceModel() == null) {
			return emtyMaps;
		}
		// Cached per thread under the bare source model key. The other getters add their own
		// prefix or suffix to this key, so their results are stored separately.
		return ThreadCache.get(posInfo.getSourceModel().getKey(), () -> {
			Map<String,Map<String, Object>> maps = new LinkedHashMap<>(16);
			RptAnalySourceModel sourceModel = posInfo.getSourceModel();
			// Report models, and merge models flagged MDD, list every dimension of the model found
			// by its show number.
			if ((sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && sourceModel.isMDD()) || sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.RPT_MODEL) {
				Map<String, DynamicObject>  dyoMap = MemberReader.getDimDyoByModelId(MemberReader.findModelIdByShowNum(posInfo.getSourceModel().getBcmShowNumber()));
				for(Map.Entry<String, DynamicObject> entry : dyoMap.entrySet()) {
					Map<String, Object> map = new HashMap<>(16);
					map.put("id", entry.getValue().getLong("id"));
					map.put("number", entry.getValue().getString("number"));
					map.put("name", entry.getValue().getString("name"));
					maps.put(entry.getKey(),map);
					// Each entry is stored under the original key and its lower-case form, both
					// sharing the same inner map, so callers can look up either way. When the key
					// is already lower case, the second put just overwrites the first.
					maps.put(entry.getKey().toLowerCase(),map);
				}
			} else if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && !sourceModel.isMDD()) {
				// With no extended model set, the map stays empty.
				if (StringUtils.isNotEmpty(sourceModel.getExtModel())) {
					ExtendsModel extendsModel = ExtendService.existExtendModel(sourceModel.getExtModel(), MemberReader.findModelNumberByShowNum(sourceModel.getBcmShowNumber()));
					// Collects the numbers of the extended fields. Those whose mapping contains
					// "numext" are treated as numeric columns and remembered in lower case.
					List<String> extCol = extendsModel.getExtFieldEntry().stream().map(entry -> entry.getExtField().getNumber()).collect(Collectors.toList());
					List<String> numCols = new ArrayList<>(10);
					for (String col : extCol) {
						FieldEntry entry = extendsModel.getFieldEntryByNumber(col);
						ExtField extField = entry.getExtField();
						if (extField.getMapped().contains("numext")) {
							numCols.add(col.toLowerCase(Locale.ENGLISH));
						}
					}
					// Two passes over the field entries: non-numeric fields are inserted first and
					// numeric ones after, so the numeric columns come last in iteration order.
					for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
						if (!numCols.contains(fieldEntry.getNumber().toLowerCase(Locale.ENGLISH))) {
							Map<String, Object> map = new HashMap<>(16);
							map.put("id", fieldEntry.getId());
							map.put("number", fieldEntry.getNumber());
							map.put("name", fieldEntry.getName());
							maps.put(fieldEntry.getNumber(), map);
							maps.put(fieldEntry.getNumber().toLowerCase(), map);
						}
					}
					for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
						if(numCols.contains(fieldEntry.getNumber().toLowerCase(Locale.ENGLISH))){
							Map<String, Object> map = new HashMap<>(16);
							map.put("id", fieldEntry.getId());
							map.put("number", fieldEntry.getNumber());
							map.put("name", fieldEntry.getName());
							maps.put(fieldEntry.getNumber(), map);
							maps.put(fieldEntry.getNumber().toLowerCase(), map);
						}
					}
				}
			}
			return maps;
		});
	}
	public static Map<String, Map<String, Object>> getMeasureFieldNames(RAnalyPosInfo posInfo) {
		Map<String, Map<String, Object>> emtyMaps = new LinkedHashMap<>(16);
		if(posInfo.getSourceModel() == null) {
			return emtyMaps;
		}
		// Returns only the numeric ("numext") fields of a non-MDD merge model's extended model,
		// chosen the same way as in getFieldNames. Every other source type yields an empty map.
		return ThreadCache.get("getMeasureFieldNames_"+posInfo.getSourceModel().getKey(), () -> {
			Map<String,Map<String, Object>> maps = new LinkedHashMap<>(16);
			RptAnalySourceModel sourceModel = posInfo.getSourceModel();
			if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && !sourceModel.isMDD()) {
				if (StringUtils.isNotEmpty(sourceModel.getExtModel())) {
					ExtendsModel extendsModel = ExtendService.existExtendModel(sourceModel.getExtModel(), MemberReader.findModelNumberByShowNum(sourceModel.getBcmShowNumber()));
					List<String> extCol = extendsModel.getExtFieldEntry().stream().map(entry -> entry.getExtField().getNumber()).collect(Collectors.toList());
					List<String> numCols = new ArrayList<>(10);
					for (String col : extCol) {
						FieldEntry entry = extendsModel.getFieldEntryByNumber(col);
						ExtField extField = entry.getExtField();
						if (extField.getMapped().contains("numext")) {
							numCols.add(col.toLowerCase(Locale.ENGLISH));
						}
					}
					for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
						if(numCols.contains(fieldEntry.getNumber().toLowerCase(Locale.ENGLISH))){
							Map<String, Object> map = new HashMap<>(16);
							map.put("id", fieldEntry.getId());
							map.put("number", fieldEntry.getNumber());
							map.put("name", fieldEntry.getName());
							maps.put(fieldEntry.getNumber(), map);
							maps.put(fieldEntry.getNumber().toLowerCase(), map);
						}
					}
				}
			}
			return maps;
		});
	}

	public static Map<String, Map<String, Object>> getMustInuptFields(RAnalyPosInfo posInfo) {
		Map<String, Map<String, Object>> emtyMaps = new LinkedHashMap<>(16);
		if(posInfo.getSourceModel() == null) {
			return emtyMaps;
		}
		return ThreadCache.get(posInfo.getSourceModel().getKey()+"getMustInuptFields", () -> {
			Map<String,Map<String, Object>> maps = new LinkedHashMap<>(16);
		    RptAnalySourceModel sourceModel = posInfo.getSourceModel();
			// MDD merge and report models add nothing here, so they get an empty map.
			if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && sourceModel.isMDD()) {
			} else if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.RPT_MODEL) {
			} else if (sourceModel.getSourceTypeEnum() == DataSourceTypeEnum.MERGE_MODEL && !sourceModel.isMDD()) {
				if (StringUtils.isNotEmpty(sourceModel.getExtModel())) {
					Map<String, DynamicObject> dyoMap = MemberReader.getDimDyoByModelId(MemberReader.findModelIdByShowNum(posInfo.getSourceModel().getBcmShowNumber()));
					for (Map.Entry<String, DynamicObject> entry : dyoMap.entrySet()) {
						// The match is case-sensitive against extModelMustInputFields, so a
						// dimension key must equal the enum number exactly. Entries follow the
						// model's dimension order, not the list order.
						if(extModelMustInputFields.contains(entry.getKey())) {
							Map<String, Object> map = new HashMap<>(16);
							map.put("id", entry.getValue().getLong("id"));
							map.put("number", entry.getValue().getString("number"));
							map.put("name", entry.getValue().getString("name"));
							maps.put(entry.getKey(), map);
							maps.put(entry.getKey().toLowerCase(), map);
						}
					}
				}
			}
			return maps;
		});
	}
}
