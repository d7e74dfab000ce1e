/*
 * Imports one base-data record into a consolidation model's dimension as a member. saveOrUpdateDim
 * applies the optional filter condition, then looks up an active, non-share member with the same
 * number. If it finds one, updateDim renames it; otherwise createDim picks a create method by
 * member-tree entity. Each create method builds the tree node through createCommonMemberTree,
 * saves it in its own new transaction, writes a modify log and registers the member in OLAP.
 * Errors collect in a shared StringBuilder that updateStatus writes onto the import record, while
 * cacheDim, orgMap and the two flags are left for callers to read.
 */
package kd.fi.bcm.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.imp.AccountImportPlugin;
import kd.fi.bcm.formplugin.dimension.imp.DimensionImportHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Each instance handles one base-data record for one config entry, so per-record state such as
 * number, name and the result flags lives in fields rather than being passed between methods.
 */
public class DimensionMemberHelper {
	private static final Log logger = LogFactory.getLog(DimensionMemberHelper.class);
	
	private Long modelId;
	private String modelNum;
	private String dimNum;
	private Long dimension;
	private Long cslscheme;
	private String number;
	private String name;
	private String member;
	private BaseDataVO baseData;
	private String entityName;
	/**
	 * Dimension numbers whose members were added or changed. It is created lazily by setCacheDim
	 * unless a caller passes its own set, in which case additions land in the caller's set.
	 */
	private Set<String> cacheDim;
	/**
	 * Entity name of the base data; used both to check the condition against the base data and to
	 * build that condition's filter metadata.
	 */
	private String dataType;
	/**
	 * JSON form of a FlexBDValueCondition; empty means every record of the base data type is
	 * imported.
	 */
	private String condition;
	private Map<String, String> fieldMapping;
	private Long entryId;
	/**
	 * Maps the parent number to the new entity number; filled only after an entity member is
	 * saved.
	 */
	private Map<String, String> orgMap;
	/**
	 * Set by each createCommonMemberTree call, so when an entity also gets intercompany and
	 * MyCompany nodes it holds the result of the last of those calls.
	 */
	private boolean isSyncShareStruct;
	/**
	 * Becomes true only after an account or user-defined member is created without error.
	 */
	private boolean isSynchroStageSetting;
	// when set, its name is used instead of the base data name
	private DynamicObject sourceMember;
	
	public String getEntityName() {
		return entityName;
	}
	
	public Map<String, String> getOrgMap() {
		return orgMap;
	}
	
	public boolean isSyncShareStruct() {
		return isSyncShareStruct;
	}
	
	public boolean isSynchroStageSetting() {
		return isSynchroStageSetting;
	}
	
	public void setSourceMember (DynamicObject sourceMember) {
		this.sourceMember = sourceMember;
	}
	
	@SdkDeprecated
	public DimensionMemberHelper(Long modelId, BaseDataConfig.ConfigEntry configEntry, BaseDataVO baseData) {
		this.modelId = modelId;
		this.dimension = configEntry.getDimension();
		this.baseData = baseData;
		this.cslscheme = configEntry.getCslscheme();
		this.member = configEntry.getMember();
		this.number = baseData.getNumber();
		this.name = baseData.getName();
		this.modelNum = MemberReader.findModelNumberById(modelId);
		DynamicObject dimDyn = MemberReader.getDimensionDynById(dimension);
		this.entityName = dimDyn == null ? "" : dimDyn.getString("membermodel");
		this.dimNum = MemberReader.getDimensionNumById(dimension);
		this.dataType = configEntry.getType();
		this.condition = configEntry.getCondition();
		this.fieldMapping = configEntry.getFieldMapping();
		this.entryId = configEntry.getEntryId();
		this.orgMap = new HashMap<>();
	}
	
	@SdkDeprecated
	public DimensionMemberHelper(Long modelId, BaseDataConfig.ConfigEntry configEntry, BaseDataVO baseData, Set<String> cacheDim) {
		this(modelId, configEntry, baseData);
		this.cacheDim = cacheDim;
	}
	
	@SdkDeprecated
	public void saveOrUpdateDim() {
		StringBuilder errorMsg = new StringBuilder();
		StringBuilder skipMsg = new StringBuilder();
		if (modelId == null || dimension == null || baseData == null) {
			return;
		}
		try {
			// Base data that fails the condition is skipped rather than treated as an error. For
			// example, with entryId 5 the finally block writes status 1 and the message "[5]".
			if (!StringUtils.isEmpty(condition)) {
				QFilter filter = new QFilter("id", "=", baseData.getBaseDataId());
				//add filter by field condition
				filter.and(getCondition(dataType, condition));
				if (!QueryServiceHelper.exists(dataType, filter.toArray())) {
					skipMsg.append(entryId);
					return;
				}
			}
			//internal company base data can't be imported into the intercompany dimension
			if ("bcm_icmembertree".equals(entityName)
					&& baseData.isInterCompany()) {
				errorMsg.append("Base data is internal company.");
				return;
			}
			String fields = "id,number,name,simplename,modifytime";
			if ("bcm_entitymembertree".equals(entityName)) {
				if (cslscheme == null || cslscheme == 0) {
					errorMsg.append("Entity scheme is null.");
					return;
				}
				// cslscheme.id is read so the scheme check below can compare the existing member
				// with the configured scheme.
				fields += ",isinnerorg,entitypart.isouterorg,cslscheme.id";
			}
			// Matches only active members (status C) of the configured dimension that are not
			// share nodes, so share copies are never chosen for update.
			QFilter qFilter = getQFilter(number);
			DynamicObject member = QueryServiceHelper.queryOne(entityName, fields, qFilter.toArray());
			if (member == null) {
				createDim(entityName, errorMsg);
			} else {
				// An existing entity member under another consolidation scheme is reported as an
				// error instead of being renamed.
				if ("bcm_entitymembertree".equals(entityName)
						&& cslscheme != member.getLong("cslscheme.id")) {
					errorMsg.append("Config scheme not equals entity scheme.");
					return;
				}
				updateDim(entityName, member.getLong("id"), errorMsg);
			}
		} catch (Exception ex) {
			// Exceptions become message text, so they lead to status 2 rather than escaping the
			// method.
			errorMsg.append(ThrowableHelper.toString(ex));
		} finally {
			// Status is 2 when any error text was collected and 1 otherwise, including skipped
			// records.
			updateStatus(baseData.getId(), modelId, errorMsg.length() > 0 ? 2 : 1, errorMsg.toString(), skipMsg.toString());
		}
	}

	private void setCacheDim (String dimNum) {
		if (cacheDim == null) {
			cacheDim = new HashSet<>(16);
		}
		cacheDim.add(dimNum);
	}
	
	/**
	 * Renames an existing member inside a new transaction; any failure rolls back all of its saves
	 * and is written to errorMsg. The new name comes from sourceMember when one is set, otherwise
	 * from the base data.
	 */
	private void updateDim(String entityName, long memberId, StringBuilder errorMsg) {
		TXHandle tx = TX.requiresNew();
		try {
			DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, entityName);
			String oldName = member.getString("name");
			member.set("name", sourceMember != null ? sourceMember.get("name") : name);
			member.set("simplename", baseData.getSimpleName());
			member.set("modifytime", TimeServiceHelper.now());
			BaseDataImportHelper.setBaseDataAttribute(modelId, dimension, fieldMapping, member, dataType,sourceMember);
			// Entity members are saved inside updateNameRecord, which is why only the else branch
			// calls update on the member itself.
			if ("bcm_entitymembertree".equals(entityName)) {
				//update name record
				updateNameRecord(entityName, member, oldName);
				boolean isInnerOrg = member.getBoolean("isinnerorg");
				boolean isOuterOrg = member.getBoolean("isouterorg");
				//update intercompany dimension member
				QFilter filter = new QFilter("model", "=", modelId);
				filter.and(new QFilter("number", "=", number));
				// The intercompany name is synced only for inner or outer organisations, while the
				// MyCompany name is synced whenever a node exists.
				if (isInnerOrg || isOuterOrg) {
					DynamicObject icObj = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id,name", new QFilter[]{filter});
					if (Objects.nonNull(icObj)) {
						icObj.set("name", sourceMember != null ? sourceMember.get("name") : name);
						SaveServiceHelper.update(icObj);
						setCacheDim(DimTypesEnum.INTERCOMPANY.getNumber());
					}
				}
				//update mycompany dimension member
				DynamicObject myCompanyObj = BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree", "id,name", new QFilter[]{filter});
				if (Objects.nonNull(myCompanyObj)) {
					myCompanyObj.set("name", sourceMember != null ? sourceMember.get("name") : name);
					SaveServiceHelper.update(myCompanyObj);
					setCacheDim(DimTypesEnum.MYCOMPANY.getNumber());
				}
			} else {
				SaveServiceHelper.update(new DynamicObject[]{member});
			}
			setCacheDim(dimNum);
			// The log records the base-data name as the new name, even when sourceMember supplied
			// the saved name.
			modifyLog(modelId, dimension, number, oldName, name);
		} catch (Exception e) {
			tx.markRollback();
			errorMsg.append(ThrowableHelper.toString(e));
			logger.error(ThrowableHelper.toString(e));
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}
	
	/**
	 * The dimension is added to cacheDim before creation is attempted, so it is marked even if
	 * creation fails. An unlisted tree entity creates nothing and reports no error, which leads to
	 * status 1.
	 */
	private void createDim(String memberModel, StringBuilder errorMsg) {
		setCacheDim(dimNum);
		switch (memberModel) {
			case "bcm_userdefinedmembertree":
				createUserDefinedDim(errorMsg);
				break;
			case "bcm_icmembertree":
				createICOEntityDim(errorMsg);
				break;
			case "bcm_entitymembertree":
				createEntityDim(errorMsg);
				break;
			case "bcm_accountmembertree":
				createAccountDim(errorMsg);
				break;
			case "bcm_currencymembertree":
				createCurrencyDim(errorMsg);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds an unsaved tree node under the non-share parent with number parentNum; the parent
	 * must exist. The plain member record is saved at once by newMember, and the caller saves the
	 * tree node. The member table drops the last four characters of the tree entity, e.g.
	 * bcm_accountmembertree becomes bcm_accountmember, except that intercompany trees use
	 * bcm_intercompanymember.
	 */
	private DynamicObject createCommonMemberTree(String entityName, long dimId, String parentNum) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("dimension", "=", dimId));
		filter.and(new QFilter("number", "=", parentNum));
		filter.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
		DynamicObject parent = QueryServiceHelper.queryOne(entityName, "id,level,longnumber,isleaf", filter.toArray());
		long parentId = parent.getLong("id");
		String memberTable = entityName.contains("icmembertree") ? "bcm_intercompanymember" : entityName.substring(0, entityName.length() - 4);
		DynamicObject member = newMember(memberTable, dimId);
		DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(entityName);
		DimensionServiceHelper.initDimensionDyObjectWithOrg(memberTree);
		memberTree.set("member", member);
		memberTree.set("model", modelId);
		memberTree.set("dimension", dimId);
		memberTree.set("number", number);
		memberTree.set("name", sourceMember != null ? sourceMember.get("name") : name);
		memberTree.set("isleaf", true);
		// Level and long number extend the parent's, e.g. parent level 2 with long number A!B
		// gives level 3 and A!B!C for number C.
		memberTree.set("level", parent.getInt("level") + 1);
		memberTree.set("storagetype", StorageTypeEnum.STORAGE.index);
		memberTree.set("aggoprt", AggOprtEnum.ADD.sign);
		memberTree.set("issysmember", 2);
		memberTree.set("longnumber", parent.getString("longnumber") + '!' + number);
		memberTree.set("parent", parentId);
		memberTree.set("dseq", getNextSeq(entityName, modelId, parentId));
		// A leaf parent is turned into a non-leaf because it is about to get a child.
		if (parent.getBoolean("isleaf")) {
			resetParentIsleaf(entityName, parentId);
		}
		// Mapped base-data attributes apply only to nodes in the configured dimension, not to
		// intercompany or MyCompany companion nodes created for an entity.
		if (Objects.equals(dimId, dimension)) {
			BaseDataImportHelper.setBaseDataAttribute(modelId, dimension, fieldMapping, memberTree, dataType, sourceMember);
		}
		isSyncShareStruct = isParentExistShare(modelId, dimension, memberTree.getLong("parent"));
		return memberTree;
	}
	
	/**
	 * Writes the outcome into the execute-record row for this model on the import record, adding a
	 * row if none exists. New text goes before the previous message. For example, error "", skip
	 * "7" and previous "E" give "[7];E". The result is cut to 300 characters, so the oldest text
	 * is dropped first. Save failures are only logged.
	 */
	private void updateStatus(long id, long modelId, int status, String errorMsg, String skipMsg) {
		try {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "bcm_basedataimport");
			DynamicObjectCollection docs = object.getDynamicObjectCollection("executerecord");
			Optional<DynamicObject> record = docs.stream().filter(r -> r.getLong("model.id") == modelId).findFirst();
			DynamicObject executeRecord;
			if (record.isPresent()) {
				executeRecord = record.get();
			} else {
				executeRecord = new DynamicObject(docs.getDynamicObjectType());
				docs.add(executeRecord);
			}
			StringBuilder msg = new StringBuilder(errorMsg);
			if (StringUtils.isNotEmpty(skipMsg)) {
				msg.append("[").append(skipMsg).append("]");
			}
			if (StringUtils.isNotEmpty(executeRecord.getString("executemsg"))) {
				msg.append(";").append(executeRecord.getString("executemsg"));
			}
			executeRecord.set("model", modelId);
			executeRecord.set("executestatus", status);
			if (msg.length() > 300) {
				executeRecord.set("executemsg", msg.substring(0, 300));
			} else {
				executeRecord.set("executemsg", msg.toString());
			}
			executeRecord.set("executor", RequestContext.get().getCurrUserId());
			executeRecord.set("executetime", TimeServiceHelper.now());
			SaveServiceHelper.save(new DynamicObject[]{object});
		} catch (Exception ex) {
			logger.error(ThrowableHelper.toString(ex));
		}
	}
	
	/**
	 * Requires a default currency from the organisation's accounting system and resolves the
	 * parent before the transaction opens. Inside one new transaction it creates the currency and
	 * process members, the entity node with its initial name, business-change and currency
	 * history, and the intercompany and MyCompany companions, then registers everything in OLAP.
	 * Any exception rolls back all of these saves.
	 */
	private void createEntityDim(StringBuilder errorMsg) {
		long baseOrgId = baseData.getBaseDataId();
		DynamicObject defaultCur = getOrgDefaultCur(baseOrgId);
		if (defaultCur == null) {
			errorMsg.append("Not config default currency.");
			return;
		}
		DynamicObject parent = getEntityParent();
		String parentNum = parent.getString("number");
		TXHandle tx = TX.requiresNew();
		try {
			// The currency and process members are created first, so the base currency exists
			// before the entity node refers to it.
			createCurAndProcessMember(defaultCur.getString("basecurrrency.number"), defaultCur.getString("basecurrrency.name"));
			DynamicObject memberTree = createCommonMemberTree("bcm_entitymembertree", dimension, parentNum);
			memberTree.set("simplename", baseData.getSimpleName());
			memberTree.set("cslscheme", cslscheme);
			memberTree.set("shownumber", number);
			memberTree.set("isclearorg", "0");
			// New entities default to inner organisations that are not clearing organisations.
			memberTree.set("isinnerorg", "1");
			memberTree.set("currency", defaultCur.getLong("basecurrrency.id"));

			Date nowTime = TimeServiceHelper.now();
			long userId = RequestContext.get().getCurrUserId();

			// Each history collection starts with one row at seq 1, effective today. Later renames
			// extend the name history through updateNameRecord.
			DynamicObjectCollection nameRecords = memberTree.getDynamicObjectCollection("namechangerds");
			DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
			nameRecord.set("namerds", memberTree.get("name"));
			nameRecord.set("simplenamerds", memberTree.get("simplename"));
			nameRecord.set("nameeffdate", TimeServiceHelper.today());
			nameRecord.set("namemodifier", userId);
			nameRecord.set("namemodifytime", nowTime);
			nameRecord.set("seq", 1);
			nameRecords.add(nameRecord);

			DynamicObjectCollection bizRecords = memberTree.getDynamicObjectCollection("bizchangerds");
			DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
			bizRecord.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
			bizRecord.set("bizeffdate", TimeServiceHelper.today());
			bizRecord.set("bizmodifier", userId);
			bizRecord.set("bizmodifytime", nowTime);
			bizRecord.set("seq", 1);
			bizRecords.add(bizRecord);

			DynamicObjectCollection currencyRecords = memberTree.getDynamicObjectCollection("currencychangerds");
			DynamicObject currencyRecord = new DynamicObject(currencyRecords.getDynamicObjectType());
			currencyRecord.set("currencyrds", defaultCur.getLong("basecurrrency.id"));
			currencyRecord.set("currencyeffdate", TimeServiceHelper.today());
			currencyRecord.set("currencymodifier", userId);
			currencyRecord.set("currencymodifytime", nowTime);
			currencyRecord.set("seq", 1);
			currencyRecords.add(currencyRecord);

			SaveServiceHelper.save(new DynamicObject[]{memberTree});
			orgMap.put(parentNum, number);
			//create intercompany member
			boolean icSuccess = createInternalMember();
			//create mycompany member
			boolean mcSuccess = createMyCompanyMember();
			modifyLog(modelId, dimension, number, null, name);
			
			OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), 
					number, AggOprtEnum.ADD.getIntSign(), parentNum);
			// Also adds a member named parent number, underscore, entity number with no parent
			// argument, e.g. P and E give P_E.
			OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), 
					parentNum + "_" + number);
			// Companions go into OLAP only when they were newly created; an existing node with the
			// same number returns false and is left alone.
			if (icSuccess) {
				OlapServiceHelper.createMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), 
						number, AggOprtEnum.ADD.getIntSign(), "ICEntity");
				setCacheDim(DimTypesEnum.INTERCOMPANY.getNumber());
			}
			
			if (mcSuccess) {
				OlapServiceHelper.createMember(modelNum, DimTypesEnum.MYCOMPANY.getNumber(), 
						number, AggOprtEnum.ADD.getIntSign(), "MyCompany");
				setCacheDim(DimTypesEnum.MYCOMPANY.getNumber());
			}
		} catch (Exception e) {
			tx.markRollback();
			errorMsg.append(ThrowableHelper.toString(e));
			logger.error(ThrowableHelper.toString(e));
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}
	
	/**
	 * Creates an account member from the bd_accountview record whose id is the base-data id. A
	 * leaf parent that already holds OLAP data is refused, because createCommonMemberTree would
	 * make that parent a non-leaf.
	 */
	public void createAccountDim(StringBuilder errorMsg) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_accountview");
		DynamicObject account = BusinessDataServiceHelper.loadSingle(baseData.getBaseDataId(), dataEntityType);
		if (Objects.isNull(account)) {
			errorMsg.append("Base data account is not found.");
			return;
		}
		DynamicObject parent = getAccountParent(account);
		String parentNum = parent.getString("number");
		if (parent.getBoolean("isleaf") && OlapServiceHelper.hasOlapData(modelNum, parentNum, dimNum)) {
			errorMsg.append("parent already has data.");
			return;
		}
		TXHandle tx = TX.requiresNew();
		try {
			DynamicObject memberTree = createCommonMemberTree("bcm_accountmembertree", dimension, parentNum);
			memberTree.set("simplename", baseData.getSimpleName());
			memberTree.set("accountuse", "1");
			memberTree.set("datatype", "1");
			memberTree.set("isparticipmerge", "1");
			memberTree.set("isrelateorg", "0");
			memberTree.set("isyearendcarried", "0");
			// A dc value of 1 maps to direction 1; any other value, including empty, maps to 2.
			if ("1".equals(account.getString("dc"))) {
				memberTree.set("drcrdirect", "1");
			} else {
				memberTree.set("drcrdirect", "2");
			}
			String accountType = AccountImportPlugin.getBaseAccountTypeName(account.getString("accounttype.accounttype"));
			String accountIndex = AccountImportPlugin.AccountType.getIndexByName(accountType);
			memberTree.set("accounttype", accountIndex);
			memberTree.set("exchange", "0");
			// The exchange setting follows the account type index: ZC, FZ or QY give 1, SY or XJLL
			// give 2, and any other type keeps 0.
			if (AccountImportPlugin.AccountType.ZC.getIndex().equals(accountIndex) ||
					AccountImportPlugin.AccountType.FZ.getIndex().equals(accountIndex) ||
					AccountImportPlugin.AccountType.QY.getIndex().equals(accountIndex)) {
				memberTree.set("exchange", "1");
			} else if (AccountImportPlugin.AccountType.SY.getIndex().equals(accountIndex) ||
					AccountImportPlugin.AccountType.XJLL.getIndex().equals(accountIndex)) {
				memberTree.set("exchange", "2");
			}
			
			// The mapping runs again after the fixed defaults above, so mapped fields override
			// them.
			BaseDataImportHelper.setBaseDataAttribute(modelId, dimension, fieldMapping, memberTree, dataType, sourceMember);
			SaveServiceHelper.save(new DynamicObject[]{memberTree});
			modifyLog(modelId, dimension, number, null, name);
			OlapServiceHelper.createMember(modelNum, DimTypesEnum.ACCOUNT.getNumber(),
					number, AggOprtEnum.ADD.getIntSign(), parentNum);
			isSynchroStageSetting = true;
		} catch (Exception e) {
			tx.markRollback();
			errorMsg.append(ThrowableHelper.toString(e));
			logger.error(ThrowableHelper.toString(e));
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}
	
	/**
	 * Adds the intercompany companion node under ICEntity in the InternalCompany dimension. It has
	 * no transaction of its own and runs inside the caller's. It returns false without changes
	 * when the model already has an intercompany node with this number in any dimension.
	 */
	private boolean createInternalMember() {
		long icDimId = MemberReader.getDimensionIdByNum(modelId, "InternalCompany");
		QFilter mFilter = new QFilter("model", "=", modelId);
		QFilter nFilter = new QFilter("number", "=", number);
		if (QueryServiceHelper.exists("bcm_icmembertree", new QFilter[] {mFilter, nFilter})) {
			return false;
		}
		DynamicObject memberTree = createCommonMemberTree("bcm_icmembertree", icDimId, "ICEntity");
		// Overrides the storage type set in createCommonMemberTree so the companion is saved as
		// unshared.
		memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
		SaveServiceHelper.save(new DynamicObject[]{memberTree});
		return true;
	}

	/**
	 * Same as createInternalMember for the MyCompany dimension. It also returns false when the
	 * model has no such dimension.
	 */
	private boolean createMyCompanyMember() {
		if (MemberReader.isExistMyCompanyDimension(modelId)) {
			long dimId = MemberReader.getDimensionIdByNum(modelId, "MyCompany");
			QFilter mFilter = new QFilter("model", "=", modelId);
			QFilter nFilter = new QFilter("number", "=", number);
			if (QueryServiceHelper.exists("bcm_mycompanymembertree", new QFilter[] {mFilter, nFilter})) {
				return false;
			}
			DynamicObject memberTree = createCommonMemberTree("bcm_mycompanymembertree", dimId, "MyCompany");
			memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
			SaveServiceHelper.save(new DynamicObject[]{memberTree});
			return true;
		}
		return false;
	}
	
	/**
	 * Treats the base data itself as a currency and uses its number and name for the currency and
	 * process members.
	 */
	private void createCurrencyDim(StringBuilder errorMsg) {
		TXHandle tx = TX.requiresNew();
		try {
			createCurAndProcessMember(number, name);
			modifyLog(modelId, dimension, number, null, name);
		} catch (Exception e) {
			tx.markRollback();
			errorMsg.append(ThrowableHelper.toString(e));
			logger.error(ThrowableHelper.toString(e));
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}
	
	/**
	 * A process member is created only when the currency member call returns an object; a null
	 * result skips it silently.
	 */
	private void createCurAndProcessMember(String number, String name) {
		DynamicObject currencyMember = DimensionServiceHelper.createCurrencyMember(modelId, modelNum, number, name, this.getClass().getName());
		if (currencyMember != null) {
			DimensionServiceHelper.createProcessMember(modelId, currencyMember, modelNum, this.getClass().getName());
		}
	}
	
	/**
	 * The parent is the configured member, or the dimension root when none is configured. The
	 * leaf-with-data check reads the cached member tree rather than querying the database.
	 */
	private void createUserDefinedDim(StringBuilder errorMsg) {
		String parentNum = StringUtils.isEmpty(member) ? dimNum : member;
		IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(modelNum, dimNum, parentNum);
		if (parentNode.isLeaf() && OlapServiceHelper.hasOlapData(modelNum, parentNum, dimNum)) {
			errorMsg.append("parent already has data.");
			return;
		}
		TXHandle tx = TX.requiresNew();
		try {
			DynamicObject memberTree = createCommonMemberTree("bcm_userdefinedmembertree", dimension, parentNum);
			memberTree.set("datatype", DataTypeEnum.DEFAULT.index);
			memberTree.set("source", LongUtil.toLong(DimensionImportHelper.getIndex(baseData.getType())));
			SaveServiceHelper.save(new DynamicObject[]{memberTree});
			OlapServiceHelper.createMember(modelNum, dimNum, number, AggOprtEnum.ADD.getIntSign(), parentNum);
			modifyLog(modelId, dimension, number, null, name);
			isSynchroStageSetting = true;
		} catch (Exception e) {
			tx.markRollback();
			errorMsg.append(ThrowableHelper.toString(e));
			logger.error(ThrowableHelper.toString(e));
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}

	/**
	 * True when the entityName tree has a node in the given dimension whose copyfrom is parentId,
	 * i.e. the parent has share copies.
	 */
	public boolean isParentExistShare (long modelId, long dimensionId, Long parentId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model.id", "=", modelId);
		qfBuilder.add("dimension.id", "=", dimensionId);
		qfBuilder.add("copyfrom.id", "=", parentId);
		return QueryServiceHelper.exists(entityName, qfBuilder.toArray());
	}
	
	/**
	 * Creates an intercompany member under ICOEntity in the configured dimension, in its own
	 * transaction.
	 */
	private void createICOEntityDim(StringBuilder errorMsg) {
		TXHandle tx = TX.requiresNew();
		try {
			DynamicObject memberTree = createCommonMemberTree("bcm_icmembertree", dimension, "ICOEntity");
			memberTree.set("source", LongUtil.toLong(DimensionImportHelper.getIndex(baseData.getType())));
			SaveServiceHelper.save(new DynamicObject[]{memberTree});
			OlapServiceHelper.createMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), number,
					AggOprtEnum.ADD.getIntSign(), "ICOEntity");
			modifyLog(modelId, dimension, number, null, name);
		} catch (Exception e) {
			tx.markRollback();
			errorMsg.append(ThrowableHelper.toString(e));
			logger.error(ThrowableHelper.toString(e));
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}
	
	/**
	 * Saves the plain member record immediately and returns it so the tree node can refer to it.
	 * It always uses the base-data name, even when sourceMember is set.
	 */
	private DynamicObject newMember(String memberTable, long dimId) {
		DynamicObject member = BusinessDataServiceHelper.newDynamicObject(memberTable);
		member.set("model", modelId);
		member.set("dimension", dimId);
		member.set("number", number);
		member.set("simplename", baseData.getSimpleName());
		member.set("name", name);
		DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
		SaveServiceHelper.save(new DynamicObject[]{member});
		return member;
	}
	
	/**
	 * Needs at least one existing name record. If the last record took effect today it is
	 * overwritten in place. Otherwise it is closed the day before today, but never before its own
	 * start, and a new record with seq plus one is added. For example, last effective day 3 and
	 * today day 10 give expiry day 9 and a new record from day 10.
	 */
	private void updateNameRecord(String entityName, DynamicObject entity, String oldName) {
		DynamicObjectCollection record = entity.getDynamicObjectCollection("namechangerds");
		DynamicObject lastRecord = record.get(record.size() - 1);
		Date lastEffDate = lastRecord.getDate("nameeffdate");
		Date effDate = TimeServiceHelper.today();
		if (DateTimeUtils.dayEquals(effDate, lastEffDate)) {
			lastRecord.set("namerds", name);
			lastRecord.set("simplenamerds", baseData.getSimpleName());
			lastRecord.set("namemodifier", RequestContext.get().getCurrUserId());
			lastRecord.set("namemodifytime", TimeServiceHelper.now());
		} else {
			Date expDate = DateTimeUtils.getDayBefore(effDate);
			if (expDate.before(lastEffDate)) {
				expDate = lastEffDate;
			}
			lastRecord.set("nameexpdate", expDate);
			
			DynamicObject newRecord = new DynamicObject(lastRecord.getDynamicObjectType());
			newRecord.set("namerds", name);
			newRecord.set("simplenamerds", baseData.getSimpleName());
			newRecord.set("nameeffdate", effDate);
			newRecord.set("namemodifier", RequestContext.get().getCurrUserId());
			newRecord.set("namemodifytime", TimeServiceHelper.now());
			newRecord.set("seq", lastRecord.getInt("seq") + 1);
			record.add(newRecord);
		}
		// This save persists the renamed entity together with its history; syncShareNode then
		// copies that history to share nodes.
		SaveServiceHelper.save(new DynamicObject[]{entity});
		//sync share node name record
		syncShareNode(entityName, entity.getLong("id"), record, oldName);
	}

	/**
	 * Share copies of the storage node are found by copyfrom and number. Only copies whose name
	 * still equals the old name are renamed and given a deep clone of the storage node's name
	 * history; renamed copies keep their own name. Nothing is saved when no copy qualifies.
	 */
	private void syncShareNode(String entityName, long copyFrom, DynamicObjectCollection storageRecord, String oldName) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("number", "=", number));
		filter.and(new QFilter("copyfrom", "=", copyFrom));
		Set<Long> shareNodeIds = QueryServiceHelper.query(entityName, "id", new QFilter[]{filter}).stream()
				.map(s -> s.getLong("id")).collect(Collectors.toSet());
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
		List<DynamicObject> nodes = new ArrayList<>(shareNodeIds.size());
		shareNodeIds.forEach(id -> {
			DynamicObject node = BusinessDataReader.loadSingle(id, dataEntityType);
			String shareName = node.getString("name");
			if (shareName.equals(oldName)) {
				node.set("name", name);
				node.set("simplename", baseData.getSimpleName());
				node.set("modifytime", TimeServiceHelper.now());
				DynamicObjectCollection nameRecords = new DynamicObjectCollection();
				storageRecord.forEach(s -> nameRecords.add((DynamicObject) OrmUtils.clone(s, true, true)));
				node.set("namechangerds", nameRecords);
				nodes.add(node);
			}
		});
		if (!nodes.isEmpty()) {
			SaveServiceHelper.save(nodes.toArray(new DynamicObject[0]));
		}
	}
	
	/**
	 * Tries three parents in order, all in the configured scheme: the configured member, the node
	 * matching the organisation's view parent, then the child of Entity. The first two skip share
	 * nodes.
	 */
	private DynamicObject getEntityParent() {
		//get config parent
		if (StringUtils.isNotEmpty(member)) {
			QFilter filter = getQFilter();
			filter.and(new QFilter("cslscheme", "=", cslscheme));
			filter.and(new QFilter("number", "=", member));
			filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			DynamicObject parent = QueryServiceHelper.queryOne("bcm_entitymembertree", 
					"id,number,name,longnumber,model,level,isleaf", new QFilter[]{filter});
			if (Objects.nonNull(parent)) {
				return parent;
			}
		}
		//get parent by basedata
		String parentNumber = getOrgParentNumber();
		if (StringUtils.isNotEmpty(parentNumber)) {
			QFilter pFilter = getQFilter(parentNumber);
			pFilter.and(new QFilter("cslscheme", "=", cslscheme));
			DynamicObject parent = QueryServiceHelper.queryOne("bcm_entitymembertree",
					"id,number,name,longnumber,model,level,isleaf", new QFilter[]{pFilter});
			if (Objects.nonNull(parent)) {
				return parent;
			}
		}
		//get default parent
		QFilter filter = getQFilter();
		filter.and(new QFilter("parent.number", "=", "Entity"));
		filter.and(new QFilter("cslscheme", "=", cslscheme));
		return QueryServiceHelper.queryOne("bcm_entitymembertree", 
				"id,number,name,longnumber,model,level,isleaf", new QFilter[]{filter});
	}
	
	/**
	 * Tries the configured member, then the node matching the account's own parent number, then
	 * the root Account. The first two skip share nodes.
	 */
	private DynamicObject getAccountParent(DynamicObject account) {
		//get config parent
		if (StringUtils.isNotEmpty(member)) {
			QFilter filter = getQFilter();
			filter.and(new QFilter("number", "=", member));
			filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			DynamicObject parent = QueryServiceHelper.queryOne("bcm_accountmembertree", 
					"id,number,name,longnumber,model,level,isleaf", new QFilter[]{filter});
			if (Objects.nonNull(parent)) {
				return parent;
			}
		}
		//get parent by basedata
		String parentNumber = account.getString("parent.number");
		if (StringUtils.isNotEmpty(parentNumber)) {
			QFilter pFilter = getQFilter(parentNumber);
			DynamicObject parent = QueryServiceHelper.queryOne("bcm_accountmembertree",
					"id,number,name,longnumber,model,level,isleaf", new QFilter[]{pFilter});
			if (Objects.nonNull(parent)) {
				return parent;
			}
		}
		//get default parent
		QFilter filter = getQFilter();
		filter.and(new QFilter("number", "=", "Account"));
		return QueryServiceHelper.queryOne("bcm_accountmembertree",
				"id,number,name,longnumber,model,level,isleaf", new QFilter[]{filter});
	}
	
	/**
	 * The first call per model number and parent in a thread queries the highest dseq under the
	 * parent, or 0 if there is none. Each call then increments the cached value and stores it
	 * back, so siblings created in the same thread get consecutive numbers without another query.
	 * For example, a maximum of 4 gives 5, then 6.
	 */
	private int getNextSeq(String entityName, long modelId, long parentId) {
		String key = "getNextSeq|" + modelNum + "|" + parentId;
		int cacheSeq = (Integer) ThreadCache.get(key, () -> {
			QFilter filter = new QFilter("model", "=", modelId);
			filter.and(new QFilter("parent", "=", parentId));
			DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, "dseq",
					new QFilter[] {filter}, "dseq desc", 1);
			int result = 0;
			if (!dcs.isEmpty()) {
				result = dcs.get(0).getInt("dseq");
			}
			return result;
		});
		cacheSeq++;
		ThreadCache.put(key, cacheSeq);
		return cacheSeq;
	}
	
	/**
	 * Active, non-share members of the configured dimension with the given number.
	 */
	private QFilter getQFilter(String number) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("dimension", "=", dimension));
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("number", "=", number));
		//not query share node
		filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
		return filter;
	}
	
	/**
	 * Active members of the configured dimension, share nodes included unless the caller adds a
	 * storage filter.
	 */
	private QFilter getQFilter() {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("dimension", "=", dimension));
		filter.and(new QFilter("status", "=", "C"));
		return filter;
	}
	
	/**
	 * Reloads the parent only while it is still a leaf, so no save happens when it is already a
	 * non-leaf.
	 */
	private void resetParentIsleaf(String entityName, long pid) {
		QFilter idFilter = new QFilter("id", "=", pid);
		QFilter filter = new QFilter("isleaf", "=", "1");
		DynamicObject parent = BusinessDataServiceHelper.loadSingle(entityName, "isleaf", new QFilter[]{idFilter, filter});
		if (Objects.nonNull(parent)) {
			parent.set("isleaf", "0");
			SaveServiceHelper.save(new DynamicObject[]{parent});
		}
	}
	
	/**
	 * Writes one base-data-import log entry per call; the before name is null for creations.
	 */
	private void modifyLog(long modelId, long dimension, String number, String beforeName, String name) {
		DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId, dimension, null, number, name,
				DimMemberOperateTypeEnum.BASE_DATA_IMPORT.getValue(),
				DimMemberOperateTypeEnum.BASE_DATA_IMPORT.getName(), beforeName, name,
				RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
		SaveDimMemberHelper.batchInsertDimMemberModifyLog(Collections.singletonList(modifyLog));
	}
	
	/**
	 * Returns the first non-empty view-parent number among the organisation's structure rows. It
	 * returns null when there are no rows and an empty value when all are empty, and the caller
	 * treats both as having no parent.
	 */
	private String getOrgParentNumber() {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_org");
		DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(baseData.getBaseDataId(), dataEntityType);
		//get parent by structure.viewparent
		DynamicObjectCollection docs = (DynamicObjectCollection) parentObj.get("structure");
		String parentNumber = null;
		for (DynamicObject dynamicObject : docs) {
			parentNumber = dynamicObject.getString("viewparent.number");
			if (StringUtils.isNotEmpty(parentNumber)) {
				return parentNumber;
			}
		}
		return parentNumber;
	}
	
	/**
	 * Cached per organisation id for the thread, so repeated imports for one organisation load the
	 * accounting system once. A null result makes createEntityDim report the missing default
	 * currency.
	 */
	private DynamicObject getOrgDefaultCur(long baseOrgId) {
		return (DynamicObject) ThreadCache.get("getOrgDefaultCur|" + baseOrgId, () ->
				BusinessDataServiceHelper.loadSingle("bd_accountingsys_base", "basecurrrency",
						new QFilter[]{new QFilter("baseacctorg.id", "=", baseOrgId)})
		);
	}
	
	/**
	 * Turns the JSON condition into a QFilter against the base data entity's metadata. It falls
	 * back to 1=1 when there is no filter condition or nothing can be built, which lets every
	 * record pass.
	 */
	private QFilter getCondition(String entityName, String condition) {
		FlexBDValueCondition flexCondition = SerializationUtils.fromJsonString(condition,
				FlexBDValueCondition.class);
		FilterCondition fc = flexCondition.getFilterCondition();
		
		if (fc != null) {
			FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityName), fc, true);
			filterBuilder.buildFilter(true);
			if (filterBuilder.getQFilter() != null) {
				return filterBuilder.getQFilter();
			}
		}
		return QFilter.of("1=1");
	}
	
}
