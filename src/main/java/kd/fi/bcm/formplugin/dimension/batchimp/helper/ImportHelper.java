/*
 * Static helpers shared by the batch dimension import. They read import options from the
 * ImportContext, validate numeric columns and drop failing rows, test a member's storage type, and
 * fetch cached dimension IDs and cached property and default-value entities. Other helpers copy
 * dimension effective-setting entries, read one- or two-level property paths from import rows, and
 * build an error message with the request trace ID. The helpers hold no shared mutable state apart
 * from the fixed set of storage types that may not be shared.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.defaultValue.DefaultValueDBCache;
import kd.fi.bcm.formplugin.dimension.batchimp.userdefinedproperty.DBBatchCache;

public class ImportHelper {

	/**
	 * Private constructor, because the class is used only through its static members.
	 */
	private ImportHelper(){}

	public static final Set<String> NOT_PERMIT_SHARED_TYPES = new HashSet<>(2);

	static {
		// The set holds a single entry, the index of the unshared storage type.
		NOT_PERMIT_SHARED_TYPES.add(StorageTypeEnum.UNSHARE.index);
	}

	public static ImportOperateType getImportType(ImportContext ctx){
		// The option value is cast to String before ImportOperateType.codeOf resolves it, so the
		// option must be stored as text.
		return ImportOperateType.codeOf((String)(ctx.getOption().get("importtype")));
	}

	public static Set<String> getKeyFields(ImportContext ctx) {
		// Splits the comma-separated KeyFields option; for example "number,,name" gives "number",
		// "" and "name", and the empty entry is then dropped. A missing option gives an empty set
		// that callers can modify.
		String KeyFields = (String) (ctx.getOption().get("KeyFields"));
		Set<String> KeyFieldSet =  KeyFields == null ? new HashSet<>(16) : new HashSet<>(
				Arrays.asList(KeyFields.split(",")));
		KeyFieldSet.remove("");
		return KeyFieldSet;
	}

	/**
	 * Validates each row and removes invalid ones from the passed list itself. Only mapped columns
	 * with a non-null value whose property is a BigInt, Integer or Decimal property are parsed
	 * with BigDecimal. For example, "12.5" and "1E3" pass, while "12a" logs one failure message
	 * against the row's start index.
	 */
	public static void numberCheck(List<ImportBillData> billDatas, ImportLogger logger) {
		Iterator<ImportBillData> iterator = billDatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData row = iterator.next();
			JSONObject data = row.getData();
			ImportEntityMapping entityMapping = row.getEntityMapping();
			// a row may fail on several columns but must be removed only once
			boolean[] failed = new boolean[1];
			// A lambda cannot assign an outer local variable, so the flag lives in a one-element
			// array.
			entityMapping.getCols().forEach((k, v) -> {
				IDataEntityProperty property = v.getProperty();
				if (Objects.nonNull(data.get(k)) && (
						property instanceof BigIntProp
								|| property instanceof IntegerProp
								|| property instanceof DecimalProp)) {
					try {
						new BigDecimal((String)data.get(k));
					} catch (NumberFormatException e) {
						String displayName = v.getDisplayName();
						logger.log(row.getStartIndex(), ResManager.loadKDString("%s请输入数字类型。",
								"InvShareRelaImportPlugin_31", "fi-bcm-formplugin",
								displayName)).fail();
						failed[0] = true;
					}
				}
			});
			if (failed[0]) {
				// Removal goes through the iterator so the list can shrink while it is being
				// traversed.
				iterator.remove();
			}
		}
	}

	public static Map<String,Map<String,DynamicObject>> queryUserDefinedPropertyEntities(long modelId, long dimensionId){
		// Returns the property-values cache of the shared DBBatchCache instance for this model and
		// dimension pair.
		DBBatchCache dbBatchCache = DBBatchCache.getDBBatchCacheSingleInstance(modelId,dimensionId);
		return dbBatchCache.getPropertyValuesClassifyCache();
	}


	/**
	 *
	 * @param modelId 查询模型编码下的
	 * @return 默认值数据
	 */
	public static Map<String, DynamicObject> queryDefaultValueEntities(long modelId){
		// Returns the default-values cache of the DefaultValueDBCache instance for the model.
		DefaultValueDBCache dbCache = DefaultValueDBCache.getDBBatchCacheOfDefaultValue(modelId);
		return dbCache.getDefaultValuesCache();
	}

	public static boolean isShareType(Map<String, Object> rowData){
		Object storageType = rowData.get("storagetype");
		// String.valueOf turns a missing storagetype into the text "null" instead of throwing.
		return isShareType(String.valueOf(storageType));
	}

	public static boolean isShareType(DynamicObject member){
		return isShareType(member.getString("storagetype"));
	}

	public static boolean isShareType(String  storageType){
		// The enum index is the receiver of equals, so a null storage type gives false.
		return StorageTypeEnum.SHARE.index.equals(storageType);
	}

	public static boolean isStorageType(Map<String, Object> rowData) {
		Object storageType = rowData.get("storagetype");
		return  isStorageType(String.valueOf(storageType));
	}

	public static boolean isStorageType(String  storageType) {
		return StorageTypeEnum.STORAGE.index.equals(storageType);
	}

	public static boolean isStorageType(DynamicObject member) {
		return isStorageType(member.getString("storagetype"));
	}

	@Deprecated
	public static String getParentNumber(Map<String, Object> rowData){
		// Reads the "parent" value as JSON text and returns its "number" field, so
		// {"number":"A01"} gives "A01". An absent or empty parent gives "".
		if (!Objects.isNull(rowData.get("parent")) && !StringUtils.isEmpty(rowData.get("parent").toString())) {
			return SilentJSONUtils.cast(rowData.get("parent").toString(), LinkedHashMap.class).get("number");
		}
		return "";
	}

	public static long getIcDimensionID(long modelId){
		Optional<Long> icDimensionId = BatchImportReadOnlyCache.getIcDimensionIDByModel(modelId);
		// Unlike the organization lookup below, a missing intercompany dimension stops the import
		// with a business exception naming that dimension's number.
		if(!icDimensionId.isPresent()){
			throw new KDBizException(  String.format(ResManager.loadKDString("体系中不存在往来组织“%s”所在维度，请检查体系创建是否完善。", "ImportHelper_0", "fi-bcm-formplugin",
					new Object[0]) , DimTypesEnum.INTERCOMPANY.getNumber() )
			);
		}
		return icDimensionId.get();
	}

	// empty is 0
	public static long getMyOrgDimensionID(long modelId){
		// A missing entry is reported as 0 rather than by an exception, so callers compare with 0.
		Optional<Long> myOrgDimensionId = BatchImportReadOnlyCache.getMyOrgDimensionIDByModel(modelId);
		if(!myOrgDimensionId.isPresent()){
			return 0;
		}
		return myOrgDimensionId.get();
	}

	public static String getNumber(DynamicObject dynamicObject){
		return dynamicObject.getString("number");
	}

	/**
	 * keep the source to be order
	 * @param sourceDmEntrys
	 * @param targetMemberTreeDy
	 */
	public static void syncDimmEffectiveSetting(DynamicObjectCollection sourceDmEntrys, DynamicObject targetMemberTreeDy) {
		// Replaces the target's dm_entry rows with copies of dm_val and dm_dim taken in source
		// order. Clearing first makes the target an exact copy rather than an append. The seq
		// values are renumbered from 1, so three source rows get 1, 2 and 3 whatever their own
		// seq.
		DynamicObjectCollection shareDmEntry = targetMemberTreeDy.getDynamicObjectCollection("dm_entry");
		shareDmEntry.clear();
		int seq = 1;
		for(DynamicObject storeDmEntry : sourceDmEntrys){
			DynamicObject dmDyn = shareDmEntry.addNew();
			dmDyn.set("dm_val",storeDmEntry.getString("dm_val"));
			dmDyn.set("dm_dim",storeDmEntry.get("dm_dim"));
			dmDyn.set("seq",seq);
			seq++;
		}
	}

	/**
	 *
	 * @return 兼容基础资料Property字段在新增逻辑时的取值，dyn.get()和dyn.getDynamicObject()得到的可能数据类型不一致，额外封装这个工具方法
	 */
	public static long getBaseDataIdCompatible(DynamicObject dyn, String prop) {
		// Null gives 0, a Long is returned directly, and any other non-null value is read as a
		// DynamicObject whose id is returned.
		return Objects.isNull(dyn.get(prop)) ? 0L
				: dyn.get(prop) instanceof Long ? dyn.getLong(prop)
				: dyn.getDynamicObject(prop).getLong("id");
	}

	public static Object getImportBillProp(ImportBillData billData, String prop) {
		// Accepts a path of at most two segments, such as "parent.number", which reads
		// data["parent"]["number"]. A null first level or a missing or null second level yields
		// "", while one segment returns the raw value. Three segments, or a first level that is
		// not a Map, throw IllegalArgumentException.
		String[] propPathKeys = prop.split("\\.");
		if (propPathKeys.length > 2) {
			throw new IllegalArgumentException("current just support the depth 2. ");
		}
		if (Objects.isNull(billData.getData().get(propPathKeys[0]))) {
			return "";
		}
		Object parentObj = billData.getData().get(propPathKeys[0]);

		if (propPathKeys.length < 2) {
			return parentObj;
		}

		if (!(parentObj instanceof Map)) {
			throw new IllegalArgumentException("invalid prop path, parentObj is " + (parentObj == null ? "null" : parentObj.getClass()));
		}
		Map<String, Object> parentMap = (Map<String, Object>) parentObj;
		if (!parentMap.containsKey(propPathKeys[1])) {
			return "";
		}
		Object secondObj =  parentMap.get(propPathKeys[1]);
		return Objects.isNull(secondObj) ? "" : secondObj;
	}

	/**
	 * get import bill props list for an entry entity
	 */
	public static List<Object> getImportBillProp(ImportBillData billData, String entity, String prop) {
		// Applies the same path rules to every row of the JSONArray stored under the entity key,
		// and returns results in row order. The entity key must be present, because its size is
		// read directly.
		String[] propPathKeys = prop.split("\\.");
		if (propPathKeys.length > 2) {
			throw new IllegalArgumentException("current just support the depth 2. ");
		}
		JSONArray entityList = (JSONArray) billData.getData().get(entity);

		List<Object> res = Lists.newArrayListWithExpectedSize(entityList.size());
		for (Object jObj : entityList) {
			res.add(getImportBillProp((JSONObject)jObj, propPathKeys));
		}

		return res;
	}

	private static Object getImportBillProp(JSONObject jObj, String[] propPathKeys) {
		// Same rules as the single-bill version, applied to one entry row.
		Object parentObj = jObj.get(propPathKeys[0]);
		if (Objects.isNull(parentObj)) {
			return "";
		}
		if (propPathKeys.length < 2) {
			return parentObj;
		}

		if (!(parentObj instanceof Map)) {
			throw new IllegalArgumentException("invalid prop path, parentObj is " + (parentObj == null ? "null" : parentObj.getClass()));
		}
		Map<String, Object> parentMap = (Map<String, Object>) parentObj;
		if (!parentMap.containsKey(propPathKeys[1])) {
			return "";
		}
		Object secondObj =  parentMap.get(propPathKeys[1]);
		return Objects.isNull(secondObj) ? "" : secondObj;
	}

	public static boolean getImportBillBooleanProp(ImportBillData billData, String prop) {
		// Returns a Boolean value unchanged. Otherwise it returns true only for "1", "yes" or
		// "true" in any case, or the localized yes text, so "YES" gives true while "0" or the ""
		// for a missing value gives false.
		Object value = getImportBillProp(billData, prop);
		// type convert
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else if("1".equals(value.toString())
				|| "yes".equalsIgnoreCase(value.toString())
				|| ResManager.loadKDString("是", "ImportHelper_1", "fi-bcm-formplugin", new Object[0]).equals(value.toString())
				|| Boolean.TRUE.toString().equalsIgnoreCase(value.toString())) {
			return true;
		}
		return false;
	}

	public static String buildExceptionMsg(Exception e, int stackLimit, boolean isSimple) {
		// Keeps only stack frames from classes under kd.fi.bcm, formatted as "File:line" when
		// isSimple is set and as the full frame text otherwise.
		List<String> stackMsgs = Arrays.stream(e.getStackTrace())
				.filter(ele -> Objects.nonNull(ele.getClassName()) && ele.getClassName().startsWith("kd.fi.bcm"))
				.map(ele -> isSimple ? String.format("%s:%s", ele.getFileName(), ele.getLineNumber()) : ele.toString()
				).collect(Collectors.toList());

		// A positive stackLimit keeps the first frames, so a limit of 2 on five frames keeps two.
		// A limit of zero or below keeps them all.
		if(stackLimit > 0) {
			stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
		}

		// The result joins the unexpected-error prefix, the exception message, the trace ID in
		// brackets and the frames separated by commas.
		return String.format("%s %s[%s] %s",
				ImportMsgUtils.unexpectedError(),
				e.getMessage(),
				RequestContext.get().getTraceId(),
				String.join(",", stackMsgs));
	}

}
