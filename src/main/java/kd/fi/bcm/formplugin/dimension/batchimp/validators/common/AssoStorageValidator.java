/*
 * Checks the associated storage member column of a dimension import row: a value is allowed only
 * on dynamic members while model parameter CM043 is on, and it must name a non-label, non-dynamic
 * member below the row's member. validate first searches rows still waiting in the same import
 * through findMemInCache, and on a match makes the row's success depend on that row's import.
 * Otherwise it searches saved members and attaches the match with RowDataExtUtil.addAssoDy.
 * Account, user-defined and change-type trees also need a fitting data type, with enums resolved
 * through the dimension's enum items, and audit-trial trees accept only numbers from
 * findRptDsSubNumbers.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.event.AssoImportSuccessSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * @ClassName AssoStorageValidator
 * @description 动态成员关联存储维成员校验器
 */
public class AssoStorageValidator extends AbstractDimensionImportValidator {

	@Override
	public Optional<String> validate(ImportBillData bill) {
		// The entity name of the extparent object chooses the dimension-specific rules applied
		// further down, either data type matching or the report data source restriction.
		String entityName = ((DynamicObject) bill.getData().get("extparent")).getDynamicObjectType().getName();
		JSONObject data = bill.getData();
		boolean isOpenCM043 = ConfigServiceHelper.getBoolParam(ImportContextHolder.getModelId(), "CM043");
		// With CM043 on, a file lacking the column fails every row, whatever its storage type,
		// because this check runs before the storage type is read.
		if(isOpenCM043 && !bill.getData().containsKey("assostoremem.number")){
			return Optional.of(ImportMsgUtils.assostoreMemColNotExists());
		}
		String storagetype = data.getString("storagetype");
		String number = data.getString("number");
		String assoStorageNum = ImportHelper.getImportBillProp(bill,"assostoremem.number").toString();//关联存储维成员

		// An empty value needs no check, so rows without an associated member pass even when CM043
		// is off; only a filled value with the parameter off is rejected.
		if(StringUtils.isEmpty(assoStorageNum)){
			return Optional.empty();
		}
		if(!isOpenCM043){
			return Optional.of(ImportMsgUtils.paramNoOpenOfCM043());
		}
		// Shared members pass without lookup and every other type except dynamic is rejected, so
		// only dynamic rows reach the member search.
		if(StorageTypeEnum.SHARE.getOIndex().equals(storagetype)){
			return Optional.empty();
		}
		if(!StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype)){
			return Optional.of(ImportMsgUtils.onlyDynamicMemInput());
		}
		// findMemInCache returns ERROR only when the row's enum item is unknown;
		// CLASS_NOT_FOUND_EXCEPTION means no waiting row fits and sends the search on to saved
		// members.
		Map<String, Object> result = findMemInCache(number,assoStorageNum,entityName,data);
		String code = (String) result.get("code");
		if(ResultCodeEnum.ERROR.getCode().equals(code)) {
			return Optional.of(result.get("msg").toString());
		}
		ImportBillData assoCacheMem = (ImportBillData) result.get("member");
		// A waiting row is not saved yet, so nothing is attached here; the dependency is keyed by
		// this row's id and the associated number.
		if(ResultCodeEnum.SUCCESS.getCode().equals(code) && assoCacheMem != null) {
			//建立和关联存储维成员导入的关联关系，关联存储维成员导入成功后，动态成员导入也成功
			AssoImportSuccessSubscriber.addDependCtrlOrgListener(RowDataExtUtil.getId(bill), assoStorageNum, bill);
		}else {
			// Reached on CLASS_NOT_FOUND_EXCEPTION, or on SUCCESS without a member, so saved
			// members are searched instead; an empty result is rejected before any number
			// filtering.
			List<DynamicObject> dynamicObjects = PersistProxy.getInstance().listMemberByFilter((x) -> {
				String assoLongnumber = x.getString("longnumber");//存储维
				String longnumber = data.getString("longnumber");
				// Picks persisted members beneath this row, e.g. long number "Root!Dyn" matches
				// "Root!Dyn!M1".
				return assoLongnumber.startsWith(longnumber+'!');
			});
			if (!CollectionUtils.isNotEmpty(dynamicObjects)){
				return Optional.of(ImportMsgUtils.notExistOfAssoMem());
			}
			// Keeps saved leaf members whose number equals the associated number and whose storage
			// type is neither label nor dynamic, the same exclusions findMemInCache applies to
			// waiting rows.
			List<DynamicObject> assoDys = dynamicObjects.stream().
					filter((x) -> assoStorageNum.equals(x.getString("number"))).
					filter((x) ->x.getBoolean("isleaf")).
					filter((x)-> !StorageTypeEnum.LABEL.getOIndex().equals(x.getString("storagetype"))).
					filter((x) -> !StorageTypeEnum.DYNAMIC.getOIndex().equals(x.getString("storagetype"))).collect(Collectors.toList());
			// Audit-trial trees further require the number to be a report-entry storage member
			// under the RptDS dynamic member.
			if("bcm_audittrialmembertree".equals(entityName)) {
				assoDys = assoDys.stream().filter((x)->findRptDsSubNumbers().contains(x.getString("number")))
						.collect(Collectors.toList());
			}
			DynamicObject dynamicObject = null;
			if ("bcm_accountmembertree".equals(entityName)
					|| "bcm_userdefinedmembertree".equals(entityName)
					|| "bcm_changetypemembertree".equals(entityName)){
				String datatype = data.getString("datatype");
				//如果是枚举 需要查询枚举成员的数据类型
				if("6".equals(datatype)){
					String enumDatatype = queryDatatypeOfEnum(data);
					if("-1".equals(enumDatatype)){
						return Optional.of(ImportMsgUtils.notExistEnumOfMem());
					}
					datatype = enumDatatype;
				}
				dynamicObject = filterDatatypeOfMem(assoDys,datatype);
			}else{
				// Other trees take the first candidate, so among duplicates the result follows the
				// order of PersistProxy's list.
				if(assoDys.size() > 0){
					dynamicObject = assoDys.get(0);
				}
			}
			// 同一个关联存储维不存在，不能设置关联关系
			if (dynamicObject == null) {
				return Optional.of(ImportMsgUtils.notExistOfAssoMem());
			}
			RowDataExtUtil.addAssoDy(bill,dynamicObject);
		}
		return Optional.empty();
	}

	/**
	 * 监管填报数据源维度穿透set集合
	 * @return
	 */
	private Set<String> findRptDsSubNumbers() {
		// Built once and kept in ThreadCache under a fixed key, so the per-candidate filter calls
		// in validate and findMemInCache reuse one set instead of rescanning.
		return (Set)ThreadCache.get("findRptDsSubNumbers", () -> {
			Set<String> rptDsSubNums = new HashSet<>();
			String rptDsLongNumber = "";
			// RptDS is looked for among saved dynamic members first, then among waiting rows; if
			// neither has it the long number stays empty and the set stays empty, so every
			// audit-trial candidate is rejected.
			List<DynamicObject> rptDsDyns = PersistProxy.instance.listMemberByFilter((x)->"RptDS".equals(x.getString("number"))
					&& StorageTypeEnum.DYNAMIC.getOIndex().equals(x.getString("storagetype")));
			if (rptDsDyns.isEmpty()) {
				Optional<ImportBillData> rptDsOptional = ImportContextHolder.getAllWaitingImportData().stream()
						.filter((x) -> "RptDS".equals(x.getData().getString("number"))
								&& StorageTypeEnum.DYNAMIC.getOIndex().equals(x.getData().getString("storagetype")))
						.findFirst();
				if (rptDsOptional.isPresent()) {
					rptDsLongNumber = rptDsOptional.get().getData().getString("longnumber");
				}
			} else {
				rptDsLongNumber = rptDsDyns.get(0).getString("longnumber");
			}
			if (StringUtils.isNotEmpty(rptDsLongNumber)) {
				String finalRptDsLongNumber = rptDsLongNumber;
				// Waiting rows count if their long number contains the RptDS long number plus '!'
				// (e.g. 'Root!RptDS' matches 'Root!RptDS!R1'), their storage type is STORAGE and
				// their data source REPORTENTRY; saved members must meet the same tests and also
				// be leaves.
				rptDsSubNums.addAll(ImportContextHolder.getAllWaitingImportData().stream()
						.filter((x) -> StringUtils.isNotEmpty(x.getData().getString("longnumber"))
								&& x.getData().getString("longnumber").contains(finalRptDsLongNumber + '!'))
						.filter((x) -> StorageTypeEnum.STORAGE.getOIndex().equals(x.getData().getString("storagetype")))
						.filter((x) -> DataSourceEnum.REPORTENTRY.getOIndex().equals(x.getData().getString("datasource")))
						.map((x) -> {
							return x.getData().getString("number");
						})
						.collect(Collectors.toSet()));
				rptDsSubNums.addAll(PersistProxy.instance.listMemberByFilter((x) -> x.getBoolean("isleaf")
						&& x.getString("longnumber").contains(finalRptDsLongNumber + '!')
						&& StorageTypeEnum.STORAGE.getOIndex().equals(x.getString("storagetype"))
						&& DataSourceEnum.REPORTENTRY.getOIndex().equals(x.getString("datasource")))
						.stream()
						.map((x) -> {
							return x.getString("number");
						})
						.collect(Collectors.toSet()));
			}
			return rptDsSubNums;
		});
	}

	/**
	 * 关联存储维成员校验
	 * @param assoStorageNum
	 * @param data
	 * @return
	 */
	private Map<String,Object> findMemInCache(String number,String assoStorageNum,String entityName,JSONObject data){
		Map<String,Object> result = new HashMap<>(16);
		// Keeps waiting rows whose long number contains the dynamic member's number plus '!',
		// whose number equals the associated number and whose type is neither label nor dynamic,
		// and drops rows whose long number contains the associated number plus '!'. E.g. for
		// number Dyn and associated M1, 'Root!Dyn!M1' is kept while 'Root!Dyn!M1!M1' is dropped.
		List<ImportBillData> assoCacheMems = ImportContextHolder.getAllWaitingImportData().stream().
				filter((x) -> StringUtils.isNotEmpty(x.getData().getString("longnumber")) && !x.getData().getString("longnumber").contains(assoStorageNum+'!')).
				filter((x)-> StringUtils.isNotEmpty(x.getData().getString("longnumber")) && x.getData().getString("longnumber").contains((number+'!'))).
				filter((x)-> assoStorageNum.equals(ImportHelper.getImportBillProp(x,"number").toString())).
				filter((x)-> !StorageTypeEnum.LABEL.getOIndex().equals(x.getData().getString("storagetype"))).
				filter((x) -> !StorageTypeEnum.DYNAMIC.getOIndex().equals(x.getData().getString("storagetype"))).collect(Collectors.toList());
		if("bcm_audittrialmembertree".equals(entityName)) {
			assoCacheMems = assoCacheMems.stream()
					.filter((x) -> findRptDsSubNumbers().contains(x.getData().getString("number")))
					.collect(Collectors.toList());
		}
		// An empty list falls through to the CLASS_NOT_FOUND_EXCEPTION result at the end, which
		// validate treats as a cue to try saved members.
		if(CollectionUtils.isNotEmpty(assoCacheMems)){
			if ("bcm_accountmembertree".equals(entityName)
					|| "bcm_userdefinedmembertree".equals(entityName)
					|| "bcm_changetypemembertree".equals(entityName)) {
				String datatype = data.getString("datatype");
				//如果是枚举 需要查询枚举成员的数据类型
				if ("6".equals(datatype)) {
					String enumDatatype = queryDatatypeOfEnum(data);
					//枚举不存在 认为校验不通过
					if ("-1".equals(enumDatatype)) {
						result.put("msg",ImportMsgUtils.notExistEnumOfMem());
						result.put("code",ResultCodeEnum.ERROR.getCode());
						result.put("member",null);
						return result;
					}
					datatype = enumDatatype;
				}
				// No type match also yields CLASS_NOT_FOUND_EXCEPTION rather than ERROR, so
				// validate still tries saved members.
				ImportBillData importBillData = filterDatatypeOfCacheMem(assoCacheMems, datatype);
				if(importBillData == null) {
					result.put("msg",ImportMsgUtils.notExistSuitOfAssoMem());
					result.put("code",ResultCodeEnum.CLASS_NOT_FOUND_EXCEPTION.getCode());
					result.put("member",null);
					return result;
				}
				result.put("msg","");
				result.put("code",ResultCodeEnum.SUCCESS.getCode());
				result.put("member",importBillData);
				return result;
			}else {
				result.put("msg","");
				result.put("code",ResultCodeEnum.SUCCESS.getCode());
				// Other trees take the first waiting match, in the order of the waiting-data list.
				result.put("member",assoCacheMems.get(0));
				return result;
			}
		}
		result.put("code",ResultCodeEnum.CLASS_NOT_FOUND_EXCEPTION.getCode());
		result.put("msg",ImportMsgUtils.notExistSuitOfAssoMem());
		result.put("member",null);
		return result;
	}

	/**
	 * 过滤关联存储维成员中的数据类型是否与数据类型相同
	 * 数据类型为枚举时，取枚举项对应的实际数据类型
	 * @param assoCacheMems 关联存储维成员
	 * @param datatype 需要导入的动态成员数据类型
	 * @return
	 */
	private ImportBillData filterDatatypeOfCacheMem(List<ImportBillData> assoCacheMems, String datatype) {
		for(ImportBillData assoCacheMem : assoCacheMems) {
			String assoMemDt = assoCacheMem.getData().getString("datatype");
			// Batch rows carry the data type as a DataTypeEnum name, so it is turned into its code
			// first. A row with an unrecognised name is skipped and the search goes on.
			assoMemDt = setCodeValueReverse(assoMemDt);
			if("-1".equals(assoMemDt)) {
				continue;
			}
			// An enum candidate takes the data type of the enum item with the same name; if no
			// enum item has that name, the code stays 6 and is compared as it is.
			if("6".equals(assoMemDt)) {
				String enumName = assoCacheMem.getData().getString("enumitem.name");
				Map<Object, DynamicObject> enumDts = queryAllEnumOfDim();
				Optional<DynamicObject> enumitem = enumDts.values().stream().filter((y) -> enumName.equals(y.getString("name"))).findFirst();
				if(enumitem.isPresent()) {
					assoMemDt = enumitem.get().getString("datatype");
				}
			}
			// Codes 0 and 1 accept each other, so a row of type 1 takes a candidate whose resolved
			// type is 0; other codes need an exact match, and the first fitting candidate is
			// returned.
			if ("0".equals(datatype) || "1".equals(datatype)) {
				if ("0".equals(assoMemDt) || "1".equals(assoMemDt)){
					return assoCacheMem;
				}
			} else if (datatype.equals(assoMemDt)) {
				return assoCacheMem;
			}
		}
		return null;
	}

	/**
	 * 将数据类型名称转换为对应的编码，不存在时返回-1
	 * @param assoMemDt
	 * @return
	 */
	private String setCodeValueReverse(String assoMemDt) {
		// Scans DataTypeEnum for a constant whose name equals the text; an unknown name gives -1,
		// which filterDatatypeOfCacheMem skips.
		for (DataTypeEnum value : DataTypeEnum.values()) {
			if(value.getName().equals(assoMemDt)) {
				return value.getOIndex();
			}
		}
		return "-1";
	}

	/**
	 * 过滤关联存储维成员中的数据类型是否与数据类型相同
	 * @param assoMems
	 * @param datatype 需要导入的动态成员的数据类型
	 * @return
	 */
	private DynamicObject filterDatatypeOfMem(List<DynamicObject> assoMems, String datatype) {
		// Saved members already hold the data type code, so unlike filterDatatypeOfCacheMem no
		// name conversion is done; the first fitting member is returned.
		for(DynamicObject assoMem : assoMems) {
			String assoMemDt = assoMem.getString("datatype");
			if("6".equals(assoMemDt)) {
				String enumName = assoMem.getString("enumitem.name");
				Map<Object, DynamicObject> enumDts = queryAllEnumOfDim();
				Optional<DynamicObject> enumitem = enumDts.values().stream().filter((y) -> enumName.equals(y.getString("name"))).findFirst();
				if(enumitem.isPresent()) {
					assoMemDt = enumitem.get().getString("datatype");
				}
			}
			// Codes 0 and 1 are interchangeable here; any other type must match exactly.
			if ("0".equals(datatype) || "1".equals(datatype)) {
				if ("0".equals(assoMemDt) || "1".equals(assoMemDt)){
					return assoMem;
				}
			} else if (datatype != null && datatype.equals(assoMemDt)) {
				return assoMem;
			}
		}
		return null;
	}

	/**
	 * 查询枚举成员的数据类型
	 * @param data
	 * @return
	 */
	private String queryDatatypeOfEnum(JSONObject data) {
		// Reads the name from the row's nested enumitem object; -1 is returned when the dimension
		// has no enum items or none with that name, and callers turn -1 into a not-exist message.
		String enumName = ((JSONObject) data.get("enumitem")).getString("name");
		Map<Object, DynamicObject> datatypeDys = queryAllEnumOfDim();
		if (datatypeDys.size() > 0) {
			Optional<DynamicObject> enumitem = datatypeDys.values().stream().
					filter((x) -> enumName.equals(x.getString("name"))).
					findFirst();
			return enumitem.isPresent() ? enumitem.get().getString("datatype") : "-1";
		} else {
			return "-1";
		}
	}

	/**
	 * 查询所有枚举成员
	 * @return
	 */
	private Map<Object, DynamicObject> queryAllEnumOfDim(){
		// Model and dimension ids are resolved from the numbers held by the import context, so
		// only enum items of the dimension being imported are loaded, with just name and datatype;
		// callers use only the map values.
		String dimNum = ImportContextHolder.getImportContext().getImportDimension().getString("number");
		String modelNum = ImportContextHolder.getImportContext().getImportModel().getString("number");
		Long modelId = MemberReader.findModelIdByNum(modelNum);
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and("dimension", "=", dimensionId);
		return BusinessDataServiceHelper.loadFromCache("bcm_enumitem","name, datatype", qf.toArray());
	}

}
