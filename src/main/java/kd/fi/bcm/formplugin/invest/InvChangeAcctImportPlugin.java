/*
 * Validates one imported row of equity change data for an investee company and saves it as a
 * bcm_invchangeentry record. beforeImportData resolves the columns in a fixed order (model,
 * company, change date, account, change type, converted currencies, amount). It caches each result
 * in an instance field and rejects the row at the first step that logs a message. importData reads
 * those fields to build the record and saves it in new, override or override-and-new mode, keyed
 * by model, company, account, date and, when present, change type. It therefore relies on
 * beforeImportData having succeeded for the same row.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bcm.business.util.PlatUtil;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Row state lives in the fields below and is overwritten by the next row's beforeImportData.
 * cvtcurrenyid is emptied both before it is refilled and after importData.
 */
public class InvChangeAcctImportPlugin extends AbstractFormPlugin implements IImportPlugin {

	private static final String MODEL = "model";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String NUMBER = "number";
	/**
	 * Model id as loaded by setModel; every later lookup filters by it through getModelId, so
	 * setModel has to run first.
	 */
	private String modelId;
	/**
	 * True when the model has a change type dimension; decides whether change type is required,
	 * looked up, saved and used as part of the duplicate key.
	 */
	private boolean existChangeType;
	private DynamicObject investeecompany;
	/**
	 * Up to five pairs of converted currency member id and rate, in the order the resolved slots
	 * appear in the row.
	 */
	private List<Pair<String, Double>> cvtcurrenyid = new ArrayList<>(10);
	/**
	 * After setAccountModel this holds the account member record, not the bcm_invchangeacct record
	 * that method may create.
	 */
	private DynamicObject account;
	private DynamicObject changeType;
	private Date changeDate;

	private String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "InvChangeAcctImportPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "InvChangeAcctImportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private String getOperationImport() {
		return ResManager.loadKDString("导入", "InvChangeAcctImportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLogger.ImportLog> importlogs) {

		// The && chain stops at the first false step, so at most one of these steps logs per row
		// and each later step can rely on the fields set before it. The change type step is
		// skipped, not failed, when the model lacks that dimension.
		if (setModel(data, importlogs) // 获取体系数据
				&& setImportInvesteeCompany(data, importlogs) // 获取被投资公司
				&& setInvestDate(data, importlogs) // 获取变动日期
				&& setAccountModel(data, importlogs) // 权益变动科目
				&& (!existChangeType || setChangeTypeModel(data, importlogs)) // 变动类型
				&& setCvtCurrenyid(data, importlogs) // 获取折算币种
				&& setChangeAmount(data, importlogs)) // 变动金额
		{
			return invalidate(importlogs); // 验证数据是否正确
		} else {
			return false;
		}
	}

	/**
	 * 获取体系数据
	 * 
	 * @param data
	 * @param importlogs
	 */
	private boolean setModel(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
		JSONObject modelJson = (JSONObject) data.get(MODEL);

		if (modelJson == null) {
			String msg = ResManager.loadKDString("体系不能为空", "InvChangeAcctImportPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
			importlogs.add(new ImportLogger.ImportLog(msg));
			return false;
		}

		// Both the shownumber and number keys of the model column are matched against the
		// shownumber field, with shownumber taking precedence when present.
		String number = (String) modelJson.get("shownumber");
		QFilter numberFilter = null;
		if (number != null) {
			numberFilter = new QFilter("shownumber", "=", number);
		} else {
			numberFilter = new QFilter("shownumber", "=", modelJson.get(NUMBER));
		}

		DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id", new QFilter[] { numberFilter });
		if (model != null) {
			modelId = model.getString("id");
			// Read once per row here; checkData, getUniqueFilters and getDimmembMapping all branch
			// on this flag.
			existChangeType = MemberReader.isExistChangeTypeDimension(Long.parseLong(modelId));
			return true;
		} else {
			String msg = ResManager.loadKDString("请确认体系是否输入正确", "InvChangeAcctImportPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]);
			importlogs.add(new ImportLogger.ImportLog(msg));
			return false;
		}

	}

	private Long getModelId() {
		return LongUtil.toLong(modelId);
	}

	/**
	 * 获取被投资公司
	 * 
	 * @param data
	 * @param importlogs
	 */
	protected boolean setImportInvesteeCompany(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
		investeecompany = checkBaseData(data, importlogs, "investeecompany", "bcm_entitymembertree");
		if (investeecompany != null) {
			// The write permission check applies only when the model is not in the list from
			// getLimitedModelListByUser; for a model in that list the company passes without it.
			if (!MemberPermHelper.getLimitedModelListByUser().contains(getModelId())
					&& !PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(
							MemberReader.getDimensionIdByNum(getModelId(), "Entity"), investeecompany.getLong("id"))) {
				Object number = ((JSONObject) data.get("investeecompany")).get(NUMBER);
				String msg = ResManager.loadKDString("被投资公司“%s”无写入权限。", "InvChangeAcctImportPlugin_32", FI_BCM_FORMPLUGIN, new Object[0]);
				importlogs.add(new ImportLogger.ImportLog(String.format(msg, number)));
				return false;
			}
			// isindependentorg is loaded here only because checkBaseData adds it to the selected
			// fields for the investeecompany column.
			if (!investeecompany.getBoolean("isindependentorg")) {
				Object number = ((JSONObject) data.get("investeecompany")).get(NUMBER);
				String msg = ResManager.loadKDString("被投资公司[%s]必须为独立法人公司", "InvChangeAcctImportPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]);
				importlogs.add(new ImportLogger.ImportLog(String.format(msg, number)));
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取变动日期，注意传入日期格式
	 * 
	 * @param data
	 * @param importlogs
	 */
	protected boolean setInvestDate(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
		Object cDate = data.get("changedate");
		if (cDate == null) {
			String msg = ResManager.loadKDString("变动日期不能为空。", "InvChangeAcctImportPlugin_31", FI_BCM_FORMPLUGIN, new Object[0]);
			importlogs.add(new ImportLogger.ImportLog(msg));
			return false;
		}
		// Formats are tried in order and the first one that parses wins. The yy patterns come
		// first: they map a two-digit year into the current century window and read a four-digit
		// year literally, so the yyyy patterns only see input that the yy patterns reject.
		List<String> dateFomats = Arrays.asList("yy-MM-dd", "yy/MM/dd", ResManager.loadKDString("yy年MM月dd日", "InvChangeAcctImportPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]),
				"yyyy-MM-dd", ResManager.loadKDString("yyyy年MM月dd日", "InvChangeAcctImportPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), "yyyy/MM/dd");

		// A value that fails all six patterns leaves changeDate null and falls through to the
		// format message after the loop.
		for (String dateFomat : dateFomats) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(dateFomat);
				// changeDate is both the saved date and part of the duplicate key built in
				// getUniqueFilters.
				changeDate = sdf.parse((String) data.get("changedate"));
				return true;
			} catch (ParseException e) {
				changeDate = null;
			}
		}

		String msg = ResManager.loadKDString("变动日期不满足格式要求", "InvChangeAcctImportPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]);
		importlogs.add(new ImportLogger.ImportLog(msg));
		return false;
	}

	/**
	 * 判断变动金额
	 * 
	 * @param data
	 * @param importlogs
	 * @return
	 */
	private boolean setChangeAmount(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
		Object changeamount = data.get("changeamount");
		if (data.get("changeamount") == null) {
			String msg = ResManager.loadKDString("变动金额不能为空", "InvChangeAcctImportPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]);
			importlogs.add(new ImportLogger.ImportLog(msg));
			return false;
		}
		// The row is rejected when InvestUtils.checkAmountOutOfRange returns false for the amount
		// converted to BigDecimal.
		if (!InvestUtils.checkAmountOutOfRange(InvestUtils.convertToBigDecimal(changeamount))) {
			importlogs.add(new ImportLogger.ImportLog("变动金额数值越界,精度应为[19,6]"));
			return false;
		}
		return true;
	}

	/**
	 * 获取权益变动科目，查询主表是否存在当前科目并且是变动科目，若无则新建
	 * 
	 * @param data
	 * @param importlogs
	 */
	private boolean setAccountModel(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {

		JSONObject modelJson = (JSONObject) data.get("account");
		String number = (String) modelJson.get(NUMBER);

		// Only account members of this model flagged accountpart.isaccountoffset qualify.
		QFilter numberFilter = new QFilter(NUMBER, "=", number);
		QFilter offsetFilter = new QFilter("accountpart.isaccountoffset", "=", true);
		QFilter modelFilter = new QFilter(MODEL, "=", getModelId());
		try {
			// If the account column is missing or no qualifying member exists, a
			// NullPointerException is thrown here or on the next line and caught below as a
			// wrong-account message.
			DynamicObject dimmembMapping = BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", "id,model",
					new QFilter[] { modelFilter, numberFilter, offsetFilter });
			DynamicObjectCollection accountNumbers = QueryServiceHelper.query("bcm_invchangeacct", "id",
					new QFilter[] { new QFilter("account", "=", dimmembMapping.get("id")) });

			// Registers the account in bcm_invchangeacct on first use; this save happens during
			// validation, so it remains even if a later step rejects the row.
			if (accountNumbers.isEmpty()) {
				account = getDimmembMappingDynamicObject("bcm_invchangeacct");
				account.set("account", dimmembMapping.get("id"));
				account.set(MODEL, dimmembMapping.get(MODEL));
				SaveServiceHelper.save(new DynamicObject[] { account });
			}
			// The field is replaced with the member record because getUniqueFilters and
			// getDimmembMapping need the member id.
			account = dimmembMapping;
			return true;
		} catch (NullPointerException e) {
			String msg = ResManager.loadKDString("请确认权益科目是否正确。", "InvChangeAcctImportPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]);
			importlogs.add(new ImportLogger.ImportLog(msg));
			return false;
		}

	}

	/**
	 * 获取变动类型
	 * 
	 * @param data
	 * @param importlogs
	 */
	private boolean setChangeTypeModel(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
		changeType = checkBaseData(data, importlogs, "changetype", "bcm_changetypemembertree");
		return changeType != null;
	}

	/**
	 * 获取折算后币种、折算汇率
	 * 
	 * @param data
	 * @param importlogs
	 */
	private boolean setCvtCurrenyid(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
		// 丢弃上一行校验失败时残留的折算币
		cvtcurrenyid.clear();

		// Maps each slot key to its localized label, used only by the catch-all message below.
		Map<String, String> markSet = new HashMap<String, String>(16) {

			private static final long serialVersionUID = 1L;

			{
				put("cvt1currenyid", ResManager.loadKDString("折算币1", "InvChangeAcctImportPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
				put("cvt2currenyid", ResManager.loadKDString("折算币2", "InvChangeAcctImportPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
				put("cvt3currenyid", ResManager.loadKDString("折算币3", "InvChangeAcctImportPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
				put("cvt4currenyid", ResManager.loadKDString("折算币4", "InvChangeAcctImportPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
				put("cvt5currenyid", ResManager.loadKDString("折算币5", "InvChangeAcctImportPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		};

		List<String> currency = new ArrayList<>(10);
		// Each of the five slots has a currency column, a rate and a converted amount; a slot
		// counts as unused only when all three are empty.
		for (int i = 1; i <= 5; i++) {
			String identity = String.format("cvt%scurrenyid", i);
			try {
				JSONObject currencyJson = (JSONObject) data.get(identity);
				Double rateid = InvestUtils.convertToDouble(data.get("rate" + i + "id"));
				Double changeamount = InvestUtils.convertToDouble(data.get("change" + i + "amount"));

				// A currency JSON with neither number nor name counts as empty, the same as a
				// missing one.
				boolean isCurrenyEmpty = (currencyJson == null) || (currencyJson.get(NUMBER) == null && currencyJson.get("name") == null);
				boolean isRateEmpty = InvestUtils.isNullDouble(rateid);
				boolean ischangeamountEmpty = InvestUtils.isNullDouble(changeamount);

				if (isCurrenyEmpty && isRateEmpty && ischangeamountEmpty) {
					continue;
				} else if (isCurrenyEmpty || isRateEmpty) {
					String msg = String.format(ResManager.loadKDString("请核对折算币%s信息是否正确。", "InvChangeAcctImportPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]), i);
					importlogs.add(new ImportLogger.ImportLog(msg));
					return false;
				} else if(!InvestUtils.checkAmountOutOfRange(InvestUtils.convertToBigDecimal(changeamount))) {
					importlogs.add(new ImportLogger.ImportLog("折算后变动金额数额超过精度[17,4]"));
					return false;
				}
				
				// Slots are compared by currency number string, so two slots naming the same
				// currency reject the row.
				if (!currency.contains(currencyJson.get(NUMBER) + "")) {
					currency.add(currencyJson.get(NUMBER) + "");
				} else {
					importlogs.add(new ImportLogger.ImportLog("折算币不能相同"));
					return false;
				}

				// getFilters matches the currency member by number within the model; the name is
				// not used for the lookup.
				QFilter[] filters = getFilters(data, identity);

				DynamicObject temp = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,name", filters);
				// If no member matches, the slot is dropped without a message and later slots
				// shift down. Example: slot 2 unresolved and slot 3 resolved means slot 3's
				// currency is saved as cvt2 by getDimmembMapping.
				if (temp != null) {
					cvtcurrenyid.add(Pair.onePair(temp.getString("id"), rateid));
				}

			} catch (Exception e) {
				String msg = String.format(ResManager.loadKDString("请核对%s信息是否正确。", "InvChangeAcctImportPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]), markSet.get(identity));
				importlogs.add(new ImportLogger.ImportLog(msg));
				return false;
			}

		}
		return true;
	}

	/**
	 * 通用基础数据取值
	 * 
	 * @param data
	 * @param importlogs
	 * @param identity
	 * @param entityName
	 * @return
	 */
	protected DynamicObject checkBaseData(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs, String identity, String entityName) {
		// Labels for the two columns this method is called with; another identity would give a
		// null label in the messages.
		Map<String, String> markSet = new HashMap<String, String>() {

			private static final long serialVersionUID = 1L;

			{
				put("investeecompany", ResManager.loadKDString("被投资单位", "InvChangeAcctImportPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
				put("changetype", ResManager.loadKDString("变动类型", "InvChangeAcctImportPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		};

		DynamicObject temp = null;
		// Null filters mean the column is absent from the row, which is reported as empty.
		QFilter[] filters = getFilters(data, identity);
		if (filters == null || filters.length == 0) {
			String msg = String.format(ResManager.loadKDString("%s不能为空", "InvChangeAcctImportPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]), markSet.get(identity));
			importlogs.add(new ImportLogger.ImportLog(msg));
			return temp;
		} else if (!checkData(data, importlogs)) {
			return null;
		}
		try {

			// The investee company also needs currency and isindependentorg; other entities load
			// only id, name and number.
			String select = "id,name,number" + ("investeecompany".equals(identity) ? ",isleaf,currency,isindependentorg" : "");
			temp = BusinessDataServiceHelper.loadSingle(entityName, select, filters);

			JSONObject modelJson = (JSONObject) data.get(identity);
			// When loadSingle finds nothing, temp is null and this line throws, which the catch
			// turns into a not-found message; on success the id is written back into the row's
			// JSON.
			modelJson.put("id", temp.get("id"));

		} catch (NullPointerException e) {
			String msg = String.format(ResManager.loadKDString("请核对此%s是否存在。", "InvChangeAcctImportPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]), markSet.get(identity));
			importlogs.add(new ImportLogger.ImportLog(msg));
			return null;
		}
		return temp;
	}

	protected QFilter[] getFilters(Map<String, Object> data, String identity) {
		JSONObject modelJson = (JSONObject) data.get(identity);
		if (modelJson == null) {
			return null;
		}

		String number = (String) modelJson.get(NUMBER);
		
		QFilter numberFilter = new QFilter(NUMBER, "=", number);
		QFilter modelFilter = new QFilter(MODEL, "=", getModelId());
		if ("investeecompany".equals(identity)) {
			// Investee companies must also have storage type STORAGE; members with other storage
			// types do not match.
			QFilter storageType = new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.getOIndex());// 查询存储类型为存储的公司
			return new QFilter[] { modelFilter, numberFilter, storageType };
		}

		return new QFilter[] { modelFilter, numberFilter };
	}

	/**
	 * Final check after all loaders succeeded; the first missing field, in the order model,
	 * company, account, decides the message.
	 */
	private boolean invalidate(List<ImportLogger.ImportLog> importlogs) {
		if (getModelId() == null) {
			String msg = ResManager.loadKDString("系统中不存在导入的体系编码。", "InvChangeAcctImportPlugin_24", FI_BCM_FORMPLUGIN, new Object[0]);
			importlogs.add(new ImportLogger.ImportLog(msg));
			return false;
		}
		if (investeecompany == null) {
			String msg = ResManager.loadKDString("系统中不存在导入的被投资公司编码。", "InvChangeAcctImportPlugin_25", FI_BCM_FORMPLUGIN, new Object[0]);
			importlogs.add(new ImportLogger.ImportLog(msg));
			return false;
		}
		if (account == null) {
			String msg = ResManager.loadKDString("系统中不存在导入的权益变动科目编码。", "InvChangeAcctImportPlugin_26", FI_BCM_FORMPLUGIN, new Object[0]);
			importlogs.add(new ImportLogger.ImportLog(msg));
			return false;
		}
		return true;
	}

	@Override
	public List<Object> importData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLogger.ImportLog> importlogs) {
		String action = (String) option.get("importtype");
		List<Object> list = new ArrayList<>(16);
		// The option value picks the save mode; any other value saves nothing but still writes the
		// operation log below.
		switch (action) { // 检查值
			case "overridenew" : // 覆盖以及新增
				list = overridenew(data, option, importlogs);
				break;
			case "override" : // 覆盖
				list = override(data, option, importlogs);
				break;
			case "new" : // 新增
				list = addNew(data, option, importlogs);
				break;
			default :
				break;
		}
		// Cleared so no converted currency carries over into the next row.
		cvtcurrenyid.clear();

		JSONObject shareholder = (JSONObject) data.get("investeecompany");
		String number = shareholder.get(NUMBER) + "";
		String name = shareholder.get("name") + "";
		// The row is logged as failed when importlogs has any entry, including messages added by
		// the save modes.
		if (importlogs.size() > 0) {
			OperationLogUtil.writeOperationLog(getOperationImport(),
					number + name + getOperationImport() + getOperationStstusFail(), Long.parseLong(modelId),
					"bcm_invsharerelalist");
		} else {
			OperationLogUtil.writeOperationLog(getOperationImport(),
					number + name + getOperationImport() + getOperationStstusSuccess(), Long.parseLong(modelId),
					"bcm_invsharerelalist");
		}
		return list;
	}

	/**
	 * 仅新增，若有相同的数据则无法导入，维度：体系、科目、被投资单位、变动类型、变动日期
	 *  @param data
	 *  @param option
	 *  @param importlogs
	 *  @return
	 */
	private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		List<Object> success = new ArrayList<>(10);
		// The duplicate query uses the same key as deleteRepeatData and runs before the
		// transaction is opened.
		DynamicObjectCollection temp = QueryServiceHelper.query("bcm_invchangeentry", "id", getUniqueFilters());
		try (TXHandle tx = TX.required()) {
			// When no entry matches the key, the new record is saved and its id returned;
			// otherwise the row is logged as already existing and nothing is saved.
			if (temp == null || temp.isEmpty()) {
				DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] { getDimmembMapping(data, option, importlogs) });// 保存
				success.add(sucessIds[0].get("id"));
			} else {
				String msg = ResManager.loadKDString("本条数据已存在，无法新增。", "InvChangeAcctImportPlugin_27", FI_BCM_FORMPLUGIN, new Object[0]);
				importlogs.add(new ImportLogger.ImportLog(msg));
			}
		} catch (Exception e) {
			importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
		}
		return success;
	}

	/**
	 * 根据体系、科目、被投资单位、变动类型、变动日期覆盖已有数据，若不存在则覆盖失败
	 * 
	 * @param data
	 * @param option
	 * @param importlogs
	 * @return
	 */
	private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		List<Object> success = new ArrayList<>(10);
		try {
			PlatUtil.executeWithTX(tx -> { // 事务
			// The delete count decides the outcome: zero means no record with this key existed, so
			// nothing is saved and the override is logged as failed.
			int res = deleteRepeatData();
			if (res != 0) {

				DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] { getDimmembMapping(data, option, importlogs) });// 保存
				success.add(sucessIds[0].get("id"));
			} else {
				String msg = ResManager.loadKDString("本条数据不存在，覆盖失败。", "InvChangeAcctImportPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]);
				importlogs.add(new ImportLogger.ImportLog(msg));
			}
			});
		} catch (Exception e) {
			importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
		}
		return success;
	}

	/**
	 * 删除重复数据后新增
	 * 
	 * @param data
	 * @param option
	 * @param importlogs
	 * @return
	 */
	private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		List<Object> success = new ArrayList<>(10);
		try {
			PlatUtil.executeWithTX(tx -> { // 事务
			// Unlike override, the delete count is ignored, so the record is saved whether or not
			// a matching one existed.
			deleteRepeatData();
			DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] { getDimmembMapping(data, option, importlogs) });// 保存
			success.add(sucessIds[0].get("id"));
			});
		} catch (Exception e) {
			importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
		}
		return success;
	}

	/**
	 * Builds the key that identifies one change entry from the account, investeecompany,
	 * changeDate and changeType fields set by beforeImportData.
	 */
	private QFilter[] getUniqueFilters() {
		QFilter modelFilter = new QFilter(MODEL, "=", getModelId());
		QFilter accountFilter = new QFilter("account", "=", account.getLong("id"));
		QFilter investeeCompanyFilter = new QFilter("investeecompany", "=", investeecompany.getLong("id"));
		QFilter changeDateFilter = new QFilter("changedate", "=", changeDate);
		List<QFilter> filters = new ArrayList<>(Arrays.asList(modelFilter, investeeCompanyFilter, accountFilter, changeDateFilter));
		// 体系无变动类型维度时不按变动类型过滤
		if (existChangeType) {
			filters.add(new QFilter("changetype", "=", changeType.get("id")));
		}
		return filters.toArray(new QFilter[0]);
	}

	/**
	 * Returns how many bcm_invchangeentry rows matching the key were deleted, which override uses
	 * to tell whether the record existed.
	 */
	public int deleteRepeatData() {
		return DeleteServiceHelper.delete("bcm_invchangeentry", getUniqueFilters());
	}

	private DynamicObject getDimmembMapping(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		DynamicObject dimmembMapping = getDimmembMappingDynamicObject("bcm_invchangeentry");
		dimmembMapping.set(MODEL, getModelId()); // 体系
		dimmembMapping.set("investeecompany", investeecompany.get("id")); // 被投资单位
		// The company's currency code comes from the cached entity member and is then resolved to
		// a currency member id within the same model.
		String currency = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong2(investeecompany.get("id"))).getCurrency(); 
		dimmembMapping.set("invcompanycurrency", MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(getModelId()), currency).getId()); 
		dimmembMapping.set("changedate", changeDate); // 变动日期

		if (existChangeType) {
			dimmembMapping.set("changetype", changeType.get("id")); // 变动类型
		}
		dimmembMapping.set("changeamount", data.get("changeamount")); // 变动金额
		dimmembMapping.set("account", account.get("id"));// 权益变动科目
		dimmembMapping.set("remark", data.get("remark")); // 款项描述

		// Slot numbers in the saved record follow the list order, not the slot numbers in the
		// imported row.
		if (cvtcurrenyid != null && !cvtcurrenyid.isEmpty()) {
			for (int i = 0; i < cvtcurrenyid.size(); i++) {
				Double rateid = InvestUtils.convertToDouble(cvtcurrenyid.get(i).p2);
				Double changeamount = InvestUtils.convertToDouble(data.get("changeamount"));
				int Num = i + 1;
				if (rateid != null && cvtcurrenyid.get(i).p1 != null) {
					dimmembMapping.set("cvt" + Num + "currenyid", cvtcurrenyid.get(i).p1);
					dimmembMapping.set("rate" + Num + "id", rateid);
					// Converted amounts are recomputed as rate times the row's amount, rounded to
					// four decimals half up; the imported per-slot amounts are only range-checked,
					// not stored. Example: rate 0.12345 and amount 3 give 0.37035, saved as
					// 0.3704.
					dimmembMapping.set("change" + Num + "amount", BigDecimal.valueOf(rateid).multiply(BigDecimal.valueOf(changeamount)).setScale(4, BigDecimal.ROUND_HALF_UP));
				}
			}
		}
		return dimmembMapping;
	}

	private DynamicObject getDimmembMappingDynamicObject(String entityName) {
		return BusinessDataServiceHelper.newDynamicObject(entityName);
	}

	private boolean checkData(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
		if (null == data.get("account")) {
			String msg = ResManager.loadKDString("科目不能为空", "InvChangeAcctImportPlugin_29", FI_BCM_FORMPLUGIN, new Object[0]);
			importlogs.add(new ImportLogger.ImportLog(msg));
			return false;
		}
		// Change type is required only when the model has that dimension.
		if (existChangeType && null == data.get("changetype")) {
			String msg = ResManager.loadKDString("变动类型不能为空。", "InvChangeAcctImportPlugin_30", FI_BCM_FORMPLUGIN, new Object[0]);
			importlogs.add(new ImportLogger.ImportLog(msg));
			return false;
		}
		return true;
	}

}
