/*
 * Imports investee share relations from a batch of spreadsheet rows and merges them with the
 * relations already stored for the current model and share case. save drives the flow:
 * intModelAndPermMap reads the model, permission and share case from the parent page, and
 * getEffectiveData checks each row and builds a table keyed by investee id and by a shareholder,
 * investee and day key. selectRelationFromDB loads stored relations, and buildFinalShareRelations
 * either overrides or adds them per investee and checks control count and share totals.
 * InvShareRelaHelper.doSave then writes the merged set. Any logged failure stops the save, and the
 * error is reported on the import log.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.fi.bcm.business.invest.api.helper.InvShareRelaHelper;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.constant.invest.sharerela.InvShareRelaConstant;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;

/**
 * Import plugin for bcm_invsharerela rows. Its fields are filled in save and then read by the
 * per-row checks, so intModelAndPermMap must run before getEffectiveData.
 */
public class InvShareRelaImportNewPlugin extends BatchImportPlugin {

	private static Log log = LogFactory.getLog(InvShareRelaImportNewPlugin.class);
	private static final String NUMBER = "number";
	private static final String MODEL = "model";
	private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own formatter for the day part
	 * of the column key.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT_THREAD_LOCAL = ThreadLocal.withInitial(() ->
			new SimpleDateFormat("yyyy-MM-dd"));
	/**
	 * Per-thread cache of non-lenient parsers, keyed by pattern, used when reading the invest date
	 * cell.
	 */
	private static final ThreadLocal<Map<String, SimpleDateFormat>> DATE_FORMAT_MAP_THREAD_LOCAL = ThreadLocal.withInitial(HashMap::new);

	/**
	 * Stays 0 if intModelAndPermMap fails; dataFromDB then refuses to import.
	 */
	private long modelId;

	private DynamicObject currentShareCaseDy;

	/**
	 * Import options passed to BatchImportHelper.getImportOperateType to pick new, override or
	 * override-new mode.
	 */
	private Map<String, Object> option;

	/**
	 * Set when the parent page cache marks the user as root; skips the write-permission check on
	 * investees.
	 */
	private boolean isAdmin = false;

	/**
	 * Only loaded for non-root users; when it is null the investee permission check is skipped.
	 */
	private PermPackageList permPackageList;

	public void setOption(Map<String, Object> option) {
		this.option = option;
	}

	/**
	 * Forces batch mode so that save receives many rows at once, letting the cross-row checks see
	 * them together.
	 */
	@Override
	protected boolean isForceBatch() {
		return true;
	}

	@Override
	protected int getBatchImportSize() {
		return 50000;
	}

	@Override
	public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
	}

	/**
	 * Entry point for one batch. It returns success with empty data when the import fails, because
	 * failure is reported through the logger's fail count and row messages.
	 */
	@Override
	public ApiResult save(List<ImportBillData> importBillDataList, ImportLogger logger) {
		// Rows already failed in earlier stages abort the whole batch before anything is loaded or
		// saved.
		if (logger.getFailed() != 0) {
			return failedBeforeSave(importBillDataList, logger);
		}
		// Must run first: modelId, currentShareCaseDy and the permission fields are read by all
		// the later checks.
		intModelAndPermMap();
		ApiResult result = null;
		try {
			// Table row key is the investee id and the column key comes from buildColKey; rows
			// that fail checks are logged and left out.
			Table<Long, String, EffectiveData> effectiveDataFromImport = getEffectiveData(importBillDataList, logger);
			// One bad row fails the whole batch; the thrown KDBizException is handled by the catch
			// below.
			KDAssert.assertTrue(logger.getFailed() == 0, () -> new KDBizException(getFailMsg()));
			ImportOperateType importType = BatchImportHelper.getImportOperateType(option, ctx);
			Set<String> keyFieldSet = ImportHelper.getKeyFields(ctx);

			//仅选被投资单位作为唯一键覆盖导入时，先删除这些被投资单位在当前方案下的已有关系，再按新增处理
			boolean isOverrideByInvest = (ImportOperateType.OVERRIDE == importType
					|| ImportOperateType.OVERRIDENEW == importType) && keyFieldSet.size() == 1
					&& keyFieldSet.contains("investeecompany");

			// Maps investee id to its stored relations; for an override keyed only by investee the
			// stored ones are deleted later, so they are not loaded.
			Map<Long, List<DynamicObject>> relationFromDB = new HashMap<>(effectiveDataFromImport.size());
			if (!isOverrideByInvest) {
				relationFromDB.putAll(selectRelationFromDB(effectiveDataFromImport));
			}
			// Gives every imported investee an entry, even one with no stored relations, so
			// buildFinalShareRelations visits all of them.
			for (Long rowKey : effectiveDataFromImport.rowKeySet()) {
				relationFromDB.putIfAbsent(rowKey, Lists.newArrayList());
			}
			// Collects ids of stored relations left untouched; buildResult skips them so only
			// imported rows get a result.
			Set<Long> neverChangeId = Sets.newHashSet();
			Set<EffectiveData> overrideData = Sets.newHashSet();
			Map<DynamicObject, Integer> dataIndexMap = Maps.newHashMap();
			Set<Long> relationIds = Sets.newHashSet();

			// For an override keyed only by investee, rows are merged as NEW because the old
			// relations are removed in the transaction below.
			Set<DynamicObject> data = buildFinalShareRelations(effectiveDataFromImport, relationFromDB, neverChangeId,
					() -> new ShareRelationsUnitedUtilEntity(importBillDataList, logger, isOverrideByInvest ?
							ImportOperateType.NEW : importType, overrideData, dataIndexMap, relationIds));
			KDAssert.assertTrue(logger.getFailed() == 0, () -> new KDBizException(getFailMsg()));

			// One-slot array so that the transaction lambda can hand back the saved objects.
			DynamicObject[][] saved = new DynamicObject[1][];
			if (isOverrideByInvest) {
				// Delete and save run inside PlatUtil.executeWithTX so that the old relations of
				// the imported investees are replaced together with the new ones.
				PlatUtil.executeWithTX(tx -> {
					QFBuilder qfBuilder = InvShareRelaService.getIsolationQFilter(modelId, currentShareCaseDy.getLong("id"));
					qfBuilder.and("investeecompany", "in", data.stream().map(d ->
							DynUtils.getBaseId("isOverrideByInvest_INVESTED_COMPANY", d,
									"investeecompany")).collect(Collectors.toSet()));
					// Filter covers the model, the current share case and only the investees
					// present in the merged data.
					DeleteServiceHelper.delete("bcm_invsharerela", qfBuilder.toArray());
					//批量新增/更新
					saved[0] = InvShareRelaHelper.doSave(modelId, data);
				});
			} else {
				//批量新增/更新
				saved[0] = InvShareRelaHelper.doSave(modelId, data);
			}
			DynamicObject[] entryEntity = saved[0];
			//构造返回结果
			result = buildResult(effectiveDataFromImport, neverChangeId, entryEntity);
		} catch (KDBizException e) {
			// The error goes on the highest row already in the log cache; if the cache is empty
			// the exception is rethrown instead.
			log.error(e);
			int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo).orElseThrow(() -> e);
			// Marks every row of the batch as failed, since nothing was saved.
			logger.log(lastFailRow, e.getMessage()).setFailed(importBillDataList.size());
			result = new ApiResult();
			result.setSuccess(true);
			result.setData(Collections.emptyList());
		}
		return result;
	}

	/**
	 * Puts the generic failure message on the last logged row and adds the batch size to the
	 * failures already counted.
	 */
	private ApiResult failedBeforeSave(List<ImportBillData> importBillDataList, ImportLogger logger) {
		// With no logged row yet, the message goes on row 5.
		int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo).orElseGet(() -> 5);
		logger.log(lastFailRow, getFailMsg()).setFailed(importBillDataList.size() + logger.getFailed());
		ApiResult result = new ApiResult();
		result.setSuccess(true);
		result.setData(Collections.emptyList());
		return result;
	}

	/**
	 * 从数据库查询关系数据
	 *
	 * @param effectiveDataFromImport 关系数据
	 * @return key:被投资单位, value:关系数据
	 */
	private Map<Long, List<DynamicObject>> selectRelationFromDB(Table<Long, String, EffectiveData> effectiveDataFromImport) {
		// Loads only relations of investees present in the import, within the model and current
		// share case.
		Set<Long> allInvestedCompany = effectiveDataFromImport.rowKeySet();
		QFBuilder qfBuilder = InvShareRelaService.getIsolationQFilter(modelId, currentShareCaseDy.getLong("id"));
		qfBuilder.and("investeecompany", "in", allInvestedCompany);
		// Selects the unique-key fields, the updatable fields, and the id, change scale and
		// creator data needed for the checks and the save.
		String selectProperties = new StringJoiner(",").add(String.join(",", InvShareRelaConstant.uniqueCombo()))
				.add(String.join(",", InvShareRelaConstant.otherUpdateField()))
				.add("id").add("changescale")
				.add("creatorid").add("createtime").toString();
		// Groups by investee id, matching the row keys of the import table.
		return Arrays.stream(InvShareRelaService.loadInvShareRela(selectProperties, qfBuilder))
				.collect(Collectors.groupingBy(dy -> dy.getDynamicObject("investeecompany").getLong("id")));
	}

	/**
	 * 合并&校验
	 *
	 * @param effectiveDataFromImport      按被投资单位-唯一尺寸组合分组的导入 数据
	 * @param relationFromDB               按被投资单位-唯一尺寸组合分组的库中 关系数据
	 * @param neverChangeId                不须更新操作的id
	 * @param createShareRelationsUnitedUtilEntity
	 *                                     lambada内使用但不能并行的字段包装类
	 * @return 合并后的关系
	 */
	private Set<DynamicObject> buildFinalShareRelations(Table<Long, String, EffectiveData> effectiveDataFromImport,
														Map<Long, List<DynamicObject>> relationFromDB, Set<Long> neverChangeId,
														Supplier<ShareRelationsUnitedUtilEntity> createShareRelationsUnitedUtilEntity) {
		// Merges stored and imported relations one investee at a time. The result holds stored
		// relations (some overwritten) and accepted new rows, in invest date order.
		Set<DynamicObject> data = new LinkedHashSet<>(16);
		// One holder object is reused for all investees; its collections are shared, so they are
		// cleared for each investee.
		ShareRelationsUnitedUtilEntity shareRelationsUnitedUtilEntity = createShareRelationsUnitedUtilEntity.get();
		// Iterates over relationFromDB, which has an entry for every imported investee as well as
		// its stored relations.
		relationFromDB.forEach((rowKey, relations) -> {
			Map<String, EffectiveData> row = effectiveDataFromImport.row(rowKey);
			shareRelationsUnitedUtilEntity.setRow(row);
			shareRelationsUnitedUtilEntity.getOverrideData().clear();
			shareRelationsUnitedUtilEntity.getDataIndexMap().clear();
			shareRelationsUnitedUtilEntity.getRelationIds().clear();

			// Each stored relation is either overwritten by a matching import row or checked
			// against it, depending on the import type.
			relations.forEach(dy -> doNewAddCheckOrOverride(shareRelationsUnitedUtilEntity, dy));
			// Adds the unmatched import rows, then runs the control and share-scale checks on the
			// full list.
			doUnitCheckAfterOverrideCheckOrNewAdd(shareRelationsUnitedUtilEntity, relations);

			// What remains in relationIds are stored relations with no matching import row.
			neverChangeId.addAll(shareRelationsUnitedUtilEntity.getRelationIds());
			data.addAll(relations);
		});
		Set<DynamicObject> newSets = new LinkedHashSet<>(16);
		// Stable sort by invest date; ties keep their merge order.
		data.stream().sorted(Comparator.comparing(p -> p.getDate("investdate")))
				.forEachOrdered(newSets::add);
		return newSets;
	}

	/**
	 * Handles one stored relation. It registers it as unchanged with index -1 (no import row),
	 * then looks for an import row with the same shareholder, investee and day.
	 */
	private void doNewAddCheckOrOverride(ShareRelationsUnitedUtilEntity shareRelationsUnitedUtilEntity, DynamicObject dy) {
		shareRelationsUnitedUtilEntity.getRelationIds().add(dy.getLong("id"));
		// -1 marks a relation with no import row; logToLogger skips such entries.
		shareRelationsUnitedUtilEntity.getDataIndexMap().put(dy, -1);
		String colKey = buildColKey(dy);
		EffectiveData effectiveData = shareRelationsUnitedUtilEntity.getRow().get(colKey);
		// Override and override-new both overwrite. override returns the id when a match exists,
		// which removes it from the unchanged set; a null return removes nothing.
		if (ImportOperateType.NEW != shareRelationsUnitedUtilEntity.getImportType()) {
			//覆盖
			shareRelationsUnitedUtilEntity.getRelationIds().remove(override(shareRelationsUnitedUtilEntity.getOverrideData(),
					shareRelationsUnitedUtilEntity.getDataIndexMap(), dy, effectiveData));
		} else {
			//新增-如果有就提示
			newAdd(shareRelationsUnitedUtilEntity.getImportBillDataList(), shareRelationsUnitedUtilEntity.getLogger(),
					shareRelationsUnitedUtilEntity.getRow(), colKey, effectiveData);
		}
	}

	/**
	 * Finishes one investee. Unmatched import rows are added or rejected, then, unless there is
	 * nothing to check, control count and share totals are checked and change scales are computed.
	 */
	private void doUnitCheckAfterOverrideCheckOrNewAdd(ShareRelationsUnitedUtilEntity shareRelationsUnitedUtilEntity,
													   List<DynamicObject> relations) {
		// Latest stored invest date per shareholder key. It is computed before new rows are
		// appended, so it covers stored relations only; every group is non-empty, so get() below
		// always finds a value.
		Map<String, Optional<DynamicObject>> maxDateGroup = relations.stream().collect(Collectors.groupingBy(InvShareRelaService::getShareholderNumber,
				Collectors.maxBy(Comparator.comparing(dy -> dy.getDate("investdate")))));

		//未覆盖的数据 和其他的关系数据放到一起
		iteratorCannotOverrideData(shareRelationsUnitedUtilEntity.getRow(), shareRelationsUnitedUtilEntity.getOverrideData(), effectiveData -> {
			// NEW and OVERRIDENEW may add rows with no stored match; pure OVERRIDE rejects them.
			if (ImportOperateType.OVERRIDE != shareRelationsUnitedUtilEntity.getImportType()) {
				DynamicObject upLoadData = effectiveData.data;
				String shareholderNumber = InvShareRelaService.getShareholderNumber(upLoadData);
				Optional<DynamicObject> dynamicObject = maxDateGroup.get(shareholderNumber);
				// A new row dated before that shareholder's latest stored relation is refused; the
				// same day or later is accepted.
				if (Objects.nonNull(dynamicObject) && upLoadData.getDate("investdate").before(dynamicObject.get().getDate("investdate"))) {
					String msg = ResManager.loadKDString("投资日期不能小于该投资单位已有的最大投资日期。", "InvShareRelaImportNewPlugin_1", FI_BCM_FORM_PLUGIN);
					shareRelationsUnitedUtilEntity.getLogger().log(shareRelationsUnitedUtilEntity.getImportBillDataList().get(effectiveData.dataIndex).getStartIndex(), msg).fail();
				} else {
					relations.add(upLoadData);
					shareRelationsUnitedUtilEntity.getDataIndexMap().put(upLoadData, effectiveData.dataIndex);
				}
			} else {
				// In pure override mode every import row must match a stored shareholder, investee
				// and day combination.
				String msg = ResManager.loadKDString("投资单位+被投资单位+投资日期组合不存在，不能覆盖。",
						"InvShareRelaImportNewPlugin_2", FI_BCM_FORM_PLUGIN);
				shareRelationsUnitedUtilEntity.getLogger().log(shareRelationsUnitedUtilEntity.getImportBillDataList().get(effectiveData.dataIndex).getStartIndex(), msg).fail();
			}
		});

		//覆盖新增后=仅有错误信息-无须再校验
		if (nonNeedToCheckMoreOrNoDataToSave(shareRelationsUnitedUtilEntity.getLogger(), shareRelationsUnitedUtilEntity.getImportType(),
				shareRelationsUnitedUtilEntity.getOverrideData(), shareRelationsUnitedUtilEntity.getRow()))
			return;

		// The service groups the relations per checked period and hands back the control count and
		// the share-scale total through the two callbacks.
		InvShareRelaService.groupCollectBeforeCheckControlAndSumShareScale(relations, (shareholderConfigMap, calculateUtil) ->
				InvShareRelaService.buildControlSumAndShareScaleSumThenCheck(shareholderConfigMap, calculateUtil,
						controlSum -> {
					// More than one controlling shareholder in a period fails every imported row
					// of that group.
					if (controlSum > 1) {
						String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
						String msg = String.format(ResManager.loadKDString("该期%s存在多个控制股东，请修改为一个，请注意是否受现有股权关系的影响。",
								"InvShareRelaImportNewPlugin_32", FI_BCM_FORM_PLUGIN), investDate);

						logToLogger(shareRelationsUnitedUtilEntity.getImportBillDataList(), shareRelationsUnitedUtilEntity.getLogger(),
								shareRelationsUnitedUtilEntity.getDataIndexMap(), shareholderConfigMap, msg);
					}
				}, shareScaleSum -> {
					// A share-scale total above 100 fails the group; exactly 100 passes.
					if (new BigDecimal("100").compareTo(shareScaleSum) < 0) {
						String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
						String msg = String.format(ResManager.loadKDString("第%s期投资比例总额超过100，请修改，请注意是否受现有股权关系影响。",
								"InvShareRelaImportNewPlugin_33", FI_BCM_FORM_PLUGIN), investDate);
						logToLogger(shareRelationsUnitedUtilEntity.getImportBillDataList(), shareRelationsUnitedUtilEntity.getLogger(),
								shareRelationsUnitedUtilEntity.getDataIndexMap(), shareholderConfigMap, msg);
					}
					// Stops the whole import at the first investee with check failures by throwing
					// a KDBizException, which save catches.
					KDAssert.assertTrue(shareRelationsUnitedUtilEntity.getLogger().getFailed() == 0, () -> new KDBizException(getFailMsg()));
				}));

		//计算变动比例
		InvShareRelaService.calculateChangeScale(relations);
	}

	private String getFailMsg() {
		return ResManager.loadKDString("校验失败，请按提示修改后重新导入。",
				"InvShareRelaImportNewPlugin_0", FI_BCM_FORM_PLUGIN);
	}

	/**
	 * 记录异常信息
	 *
	 * @param importBillDataList importBillDataList
	 * @param logger             logger
	 * @param dataIndexMap       dataIndexMap
	 * @param shareholderConfigMap key:持股类型和股东单位
	 * @param msg                msg
	 */
	private void logToLogger(List<ImportBillData> importBillDataList, ImportLogger logger, Map<DynamicObject, Integer> dataIndexMap, Map<String, DynamicObject> shareholderConfigMap, String msg) {
		// Logs only rows that came from the import; stored relations carry index -1 and get no
		// message.
		shareholderConfigMap.keySet().stream().forEach(number -> {
			Integer index = dataIndexMap.get(shareholderConfigMap.get(number));
			if (index > -1) logger.log(importBillDataList.get(index).getStartIndex(), msg).fail();
		});
	}

	/**
	 * 是否有必要进行下一步校验?
	 *
	 * @param logger     logger
	 * @param importType importType
	 * @param overrideData overrideData
	 * @param row          row
	 * @return boolean
	 */
	private boolean nonNeedToCheckMoreOrNoDataToSave(ImportLogger logger, ImportOperateType importType,
													 Set<EffectiveData> overrideData, Map<String, EffectiveData> row) {
		// The logger's fail count spans the whole batch, so after any failure later investees also
		// skip the checks. It is also true when the mode leaves nothing to save for this investee.
		return logger.getFailed() > 0
				|| (ImportOperateType.NEW == importType && row.isEmpty())
				|| (ImportOperateType.OVERRIDE == importType && overrideData.isEmpty())
				|| (ImportOperateType.OVERRIDENEW == importType && row.isEmpty() && overrideData.isEmpty());
	}

	/**
	 * 新增
	 */
	private void newAdd(List<ImportBillData> importBillDataList, ImportLogger logger, Map<String, EffectiveData> row, String colKey, EffectiveData effectiveData) {
		// A match means the row would duplicate a stored relation in NEW mode. It is logged as
		// failed and removed from the row so that it is not added later.
		if (Objects.nonNull(effectiveData)) {
			logger.log(importBillDataList.get(effectiveData.dataIndex).getStartIndex(),
					ResManager.loadKDString("投资单位+被投资单位+投资日期组合已存在，不能新增。",
							"InvShareRelaImportNewPlugin_3", FI_BCM_FORM_PLUGIN)).fail();
			row.remove(colKey);
		}
	}

	/**
	 * 获取除开覆盖数据外的其他数据：即未处理的数据
	 *
	 * @param row      row
	 * @param overrideData overrideData
	 * @param action   action
	 */
	private void iteratorCannotOverrideData(Map<String, EffectiveData> row, Set<EffectiveData> overrideData, Consumer<EffectiveData> action) {
		// Membership in overrideData is by object identity, because EffectiveData does not
		// override equals.
		row.keySet().stream().map(row::get)
				.filter(effectiveData -> !overrideData.contains(effectiveData)).forEach(action);
	}

	/**
	 * 覆盖
	 */
	private Long override(Set<EffectiveData> overrideData, Map<DynamicObject, Integer> dataIndexMap, DynamicObject dy, EffectiveData effectiveData) {
		// On a match, the stored relation keeps its id and unique key and takes the import row's
		// values for the fields listed in InvShareRelaConstant.otherUpdateField.
		if (Objects.nonNull(effectiveData)) {
			dataIndexMap.put(dy, effectiveData.dataIndex);
			overrideData.add(effectiveData);
			String[] otherUpdateField = InvShareRelaConstant.otherUpdateField();
			for (String field : otherUpdateField) {
				dy.set(field, effectiveData.data.get(field));
			}
			return dy.getLong("id");
		}
		// No import row for this stored relation, so it stays unchanged.
		return null;
	}

	/**
	 * Builds one success entry per saved object that came from the import, linking its id to the
	 * source row index.
	 */
	private ApiResult buildResult(Table<Long, String, EffectiveData> effectiveData, Set<Long> neverChangeId, DynamicObject[] entryEntity) {
		List<Map<String, Object>> billResults = Lists.newArrayList();
		for (DynamicObject dynamicObject : entryEntity) {
			long id = dynamicObject.getLong("id");
			if (!neverChangeId.contains(id)) {
				Long rowKey = buildRowKey(dynamicObject);
				String colKey = buildColKey(dynamicObject);
				// Finds the source import row again from the saved object's investee and
				// combination key.
				EffectiveData effectiveData1 = effectiveData.get(rowKey, colKey);
				BillResult billResult = new BillResult();
				billResult.setId(id);
				billResult.setIndex(effectiveData1.dataIndex);
				billResult.setSucess(true);
				billResults.add(billResult.toMap());
			}
		}
		ApiResult result = new ApiResult();
		result.setSuccess(true);
		result.setData(billResults);
		return result;
	}

	/**
	 * Key is shareholder id, investee id and the yyyy-MM-dd day joined with no separator, so two
	 * dates on the same day give the same key.
	 */
	private String buildColKey(DynamicObject relation) {
		Date investedDate = relation.getDate("investdate");
		return relation.getDynamicObject("shareholder").getString("id")
				+ relation.getDynamicObject("investeecompany").getString("id") + DATE_FORMAT_THREAD_LOCAL.get().format(investedDate);
	}

	private Long buildRowKey(DynamicObject relation) {
		return relation.getDynamicObject("investeecompany").getLong("id");
	}

	/**
	 * 初始化体系、权限和当前方案信息
	 */
	private void intModelAndPermMap() {
		// Reads the form view from a non-public "view" field of the import context by reflection,
		// then uses its parent page cache and model. Any failure is only logged, which leaves
		// modelId at 0.
		try {
			Class<? extends ImportContext> aClass = ctx.getClass();
			Field view = aClass.getDeclaredField("view");
			ReflectionUtils.makeAccessible(view);
			IFormView formView = (IFormView) view.get(ctx);
			IFormView parentView = formView.getParentView();
			IPageCache pageCache = parentView.getPageCache();
			// Throws if the parent cache has no model id; the catch below swallows it.
			modelId = Long.parseLong(pageCache.get("KEY_MODEL_ID"));
			if ("true".equals(pageCache.get("isroot"))) {
				isAdmin = true;
			} else {
				permPackageList = SerializationUtils.fromJsonString(pageCache.get(PermCacheKey.ORG_PERM_CACHE_KEY),
						PermPackageList.class);
			}
			// The share case selected on the parent page; every loaded and saved relation is
			// scoped to it.
			currentShareCaseDy = (DynamicObject) parentView.getModel().getValue("sharecase");
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Checks each row and turns the good ones into new bcm_invsharerela objects. Error messages
	 * are gathered per row in rowLogs and written to the logger at the row's start index.
	 */
	public Table<Long, String, EffectiveData> getEffectiveData(List<ImportBillData> importBillDataList, ImportLogger logger) {
		// Loads every referenced model, entity, intercompany, currency and change type in one pass
		// before the rows are checked.
		DbNumberS dbNumberS = dataFromDB(importBillDataList);
		Table<Long, String, EffectiveData> effectiveDatas = HashBasedTable.create();
		List<ImportLogger.ImportLog> rowLogs = new ArrayList<>(16);
		importBillDataList.stream().forEach(importBillData -> {
			JSONObject data = importBillData.getData();
			// A wrong or missing model stops the row early, before any member lookups.
			if (!checkModel(dbNumberS, rowLogs, data)) {
				logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
				// rowLogs is shared across rows, so it is cleared after each failed row.
				rowLogs.clear();
				return;
			}

			DynamicObject investedCompanyDy = checkThenGetInvestedCompanyDy(dbNumberS, rowLogs, data);
			DynamicObject shareholderDy = checkThenGetShareholderDy(dbNumberS, rowLogs, data);
			DynamicObject holderEcDy = checkThenGetHolderEcDy(dbNumberS, rowLogs, data);
			DynamicObject invChangeTypeDy = checkThenGetInvChangeTypeDy(dbNumberS, rowLogs, data);
			Date investDate = checkThenGetInvestDate(rowLogs, data);
			checkIsControl(rowLogs, data);

			// Compares the raw imported numbers, so a company cannot invest in itself.
			if (data.getJSONObject("investeecompany").getString("number").equals(data.getJSONObject("shareholder").getString("number"))) {
				rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("被投资单位和投资单位不能相同。", "InvShareRelaImportNewPlugin_4", "fi-bcm-formplugin")));
			}
			// Stops the row before the amount and scale are parsed if any numeric column holds
			// non-numeric text.
			if (!numberColIsNumber(rowLogs, importBillData)) {
				logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
				rowLogs.clear();
				return;
			}
			BigDecimal investAmount = checkThenGetInvestAmount(rowLogs, data);
			BigDecimal shareScale = checkThenGetShareScale(rowLogs, data);
			// The object is built only when every check on the row passed.
			if (rowLogs.isEmpty()) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_invsharerela");
				dynamicObject.set(MODEL, modelId);
				dynamicObject.set("shareholder", shareholderDy);
				dynamicObject.set("investeecompany", investedCompanyDy);
				dynamicObject.set("sharecase", currentShareCaseDy);
				dynamicObject.set("investamount", investAmount);
				dynamicObject.set("investdate", investDate);
				// Shareholders whose intercompany long number starts with this prefix are marked
				// "0", all others "1".
				dynamicObject.set("isout", shareholderDy.getString("longnumber").startsWith("InternalCompany!ICTotal!ICOEntity!") ? "0" : "1");
				dynamicObject.set("remark", data.get("remark"));
				dynamicObject.set("invchangetype", invChangeTypeDy.getLong("id"));
				dynamicObject.set("sharescale", shareScale);
				dynamicObject.set("holderec", holderEcDy);
				dynamicObject.set("invcompanycurrency", investedCompanyDy.get("currency"));
				dynamicObject.set("iscontrol", data.get("iscontrol"));
				// A blank cell defaults to "0".
				dynamicObject.set("isusedinvrule",
						StringUtils.isEmpty(data.getString("isusedinvrule")) ? "0" : data.getString("isusedinvrule"));

				// Creator and modifier are both the current user at the same instant; for
				// overwritten stored relations only the updatable fields are later copied.
				Date now = TimeServiceHelper.now();
				long currUserId = RequestContext.get().getCurrUserId();
				dynamicObject.set("creatorid", currUserId);
				dynamicObject.set("createtime", now);
				dynamicObject.set("modifierid", currUserId);
				dynamicObject.set("modifytime", now);

				// Adds the row to the table, or fails it if an earlier row already holds the same
				// key.
				collectEffectiveData(dynamicObject, importBillDataList, logger, importBillData, effectiveDatas);
			} else {
				logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
				rowLogs.clear();
			}
		});
		return effectiveDatas;
	}

	/**
	 * 收集数据并进行防重判断
	 *
	 * @param dynamicObject    dynamicObject
	 * @param importBillDataList importBillDataList
	 * @param logger          logger
	 * @param importBillData  importBillData
	 * @param newDataMap      newDataMap
	 */
	private void collectEffectiveData(DynamicObject dynamicObject, List<ImportBillData> importBillDataList, ImportLogger logger, ImportBillData importBillData, Table<Long, String, EffectiveData> newDataMap) {
		// Rejects a second row with the same investee and combination key in the batch; the first
		// row wins.
		int dataIndex = importBillData.getDataIndex();
		Long rowKey = buildRowKey(dynamicObject);
		String colKey = buildColKey(dynamicObject);
		Map<String, EffectiveData> row = newDataMap.row(rowKey);
		// The Guava row view writes through, so putIfAbsent below adds the entry to the table
		// itself.
		if (Objects.isNull(row)) {
			newDataMap.put(rowKey, colKey, new EffectiveData(dataIndex, dynamicObject));
		} else {
			//检查行内唯一性
			if (Objects.nonNull(row.putIfAbsent(colKey, new EffectiveData(dataIndex, dynamicObject)))) {
				// The message points at the first row, shown one-based as its start index plus 1.
				EffectiveData cachedData = row.get(colKey);
				int cachedDataIndex = cachedData.dataIndex;
				int startIndex = importBillDataList.get(cachedDataIndex).getStartIndex();
				String msg = String.format(ResManager.loadKDString("股权关系与第%1$s行相同；请检查投资单位投资情况:投资单位+被投资单位+投资日期组合唯一。",
						"InvShareRelaImportNewPlugin_5", "fi-bcm-formplugin"), startIndex + 1);
				logger.log(importBillData.getStartIndex(), msg).fail();
			}
		}
	}

	/**
	 * Reads the end-of-period share scale. Blank is an error; otherwise the value must lie in 0 to
	 * 100 inclusive with at most 15 decimal places.
	 */
	private BigDecimal checkThenGetShareScale(List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
		if (org.apache.commons.lang3.StringUtils.isBlank(data.getString("sharescale"))){
			rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("期末持股比例不能为空。",
					"InvShareRelaImportNewPlugin_6",FI_BCM_FORM_PLUGIN)));
			return null;
		}
		BigDecimal shareScale = InvestUtils.convertToBigDecimal(data.get("sharescale"));
		// For example, 100.5 or -1 fails, while 0 and 100 pass.
		if (shareScale.compareTo(new BigDecimal("100")) > 0 || shareScale.compareTo(BigDecimal.ZERO) < 0) {
			rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("期末持股比例必须在0~100%之间。",
					"InvShareRelaImportNewPlugin_7", FI_BCM_FORM_PLUGIN)));
		}
		// scale() counts the digits after the point as written, so 12.50 has scale 2.
		if (shareScale.scale() > 15) {
			rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("期末持股比例的小数不能超过15位。",
					"InvShareRelaImportNewPlugin_8", FI_BCM_FORM_PLUGIN)));
		}
		return shareScale;

	}

	/**
	 * An empty amount becomes zero; otherwise the text is parsed, which numberColIsNumber has
	 * already checked for numeric columns.
	 */
	private BigDecimal checkThenGetInvestAmount(List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
		BigDecimal investAmount = data.get("investamount") == null ? BigDecimal.ZERO : new BigDecimal(data.getString("investamount"));
		// A false return from the helper is treated as out of range.
		if (!InvestUtils.checkAmountOutOfRange(investAmount)) {
			rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("投资金额数值超出范围，精度应为17位整数和4位小数。",
					"InvShareRelaImportNewPlugin_9",FI_BCM_FORM_PLUGIN)));
		}
		return investAmount;
	}

	/**
	 * An empty cell is allowed; any other value must be exactly "0" or "1".
	 */
	private void checkIsControl(List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
		ArrayList<String> controlValue = Lists.newArrayList("0", "1");
		String isControl = data.getString("iscontrol");
		if (Objects.nonNull(isControl) && !controlValue.contains(isControl)) {
			rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("是否达成控制取值有误，请下拉选择【是/否】。",
					"InvShareRelaImportNewPlugin_11", FI_BCM_FORM_PLUGIN)));
		}
	}

	/**
	 * Tries each pattern in BatchImportHelper.IMPORT_DATE_FORMATS in order, and the first that
	 * parses wins. A missing cell and a cell no pattern accepts give different messages.
	 */
	private Date checkThenGetInvestDate(List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
		Date investDate = null;
		String investedDate = data.getString("investdate");
		if (Objects.isNull(investedDate)) {
			rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("投资日期不能为空。",
					"InvShareRelaImportNewPlugin_12", FI_BCM_FORM_PLUGIN)));
			return null;
		}

		for (String dateFormat : BatchImportHelper.IMPORT_DATE_FORMATS) {
			try {
				// Non-lenient parsers reject out-of-range fields such as month 13 instead of
				// rolling them over.
				SimpleDateFormat sdf = DATE_FORMAT_MAP_THREAD_LOCAL.get().computeIfAbsent(dateFormat, df -> {
					SimpleDateFormat format = new SimpleDateFormat(df);
					format.setLenient(false);
					return format;
				});
				String date = (String) data.get("investdate");
				investDate = sdf.parse(date);
			} catch (ParseException e) {
				investDate = null;
				continue;
			}
			// Reached only after a successful parse; a ParseException skips this and tries the
			// next pattern.
			break;
		}

		if (Objects.isNull(investDate)) {
			rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("投资日期不满足格式要求。",
					"InvShareRelaImportNewPlugin_13", FI_BCM_FORM_PLUGIN)));
		}
		return investDate;
	}

	/**
	 * Checks every mapped integer, big-integer or decimal column that has a value. It stops at the
	 * first bad one, so only one such message is logged per row.
	 */
	private boolean numberColIsNumber(List<ImportLogger.ImportLog> rowLogs, ImportBillData importBillData) {
		JSONObject data = importBillData.getData();
		ImportEntityMapping entityMapping = importBillData.getEntityMapping();
		try {
			entityMapping.getCols().forEach((k, v) -> {
				IDataEntityProperty property = v.getProperty();
				if (Objects.nonNull(data.get(k)) && (property instanceof BigIntProp || property instanceof IntegerProp || property instanceof DecimalProp)) {
					try {
						new BigDecimal(((String) data.get(k)));
					} catch (NumberFormatException e1) {
						String displayName = v.getDisplayName();
						String msg = String.format(ResManager.loadKDString("%s请录入数字类型。",
								"InvShareRelaImportNewPlugin_14",FI_BCM_FORM_PLUGIN), displayName);
						rowLogs.add(new ImportLogger.ImportLog(msg));
						// Rethrown to break out of the forEach lambda; the outer catch turns it
						// into false.
						throw e1;
					}
				}
			});
		} catch (NumberFormatException e) {
			log.error(e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * The row's model must be present and its shownumber, or number when shownumber is absent,
	 * must equal the current model's shownumber.
	 */
	private boolean checkModel(DbNumberS dbNumberS, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
		JSONObject modelJson = data.getJSONObject(MODEL);
		if (modelJson == null) {
			rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("体系不能为空。",
					"InvShareRelaImportNewPlugin_15", FI_BCM_FORM_PLUGIN)));
			return false;
		}
		String shownumber = modelJson.getString("shownumber");
		if (shownumber == null) {
			shownumber = modelJson.getString(NUMBER);
		}
		if (!dbNumberS.modelDy.getString("shownumber").equals(shownumber)) {
			rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请确认录入体系编码为当前体系。",
					"InvShareRelaImportNewPlugin_16", FI_BCM_FORM_PLUGIN)));
			return false;
		}
		return true;
	}

	/**
	 * Collects the member numbers used in the batch and loads each kind with one query, keyed by
	 * number, with the first record kept on duplicates.
	 */
	private DbNumberS dataFromDB(List<ImportBillData> importBillDataList) {
		// A model id of 0 means the parent page could not be read, so the import is refused.
		KDAssert.assertFalse(modelId == 0, () -> new KDBizException(ResManager.loadKDString("当前页面体系异常，无法导入。",
				"InvShareRelaImportNewPlugin_17", "fi-bcm-formplugin")));

		Set<String> entitySet = Sets.newHashSet();
		Set<String> interCompanySet = Sets.newHashSet();
		Set<String> currencySet = Sets.newHashSet();
		Set<String> invChangeTypeSet = Sets.newHashSet();
		importBillDataList.stream()
				.map(ImportBillData::getData)
				.forEach(data -> {
					// Shareholder numbers also go into the entity set, so an internal shareholder
					// can be checked as an entity of this model.
					Optional.ofNullable(data.getJSONObject("shareholder")).map(entity -> entity.getString(NUMBER)).ifPresent(orgNumber -> {
						interCompanySet.add(orgNumber);
						entitySet.add(orgNumber);
					});
					Optional.ofNullable(data.getJSONObject("investeecompany")).map(entity -> entity.getString(NUMBER)).ifPresent(entitySet::add);
					Optional.ofNullable(data.getJSONObject("holderec")).map(entity -> entity.getString(NUMBER)).ifPresent(currencySet::add);
					Optional.ofNullable(data.getJSONObject("invchangetype")).map(entity -> entity.getString(NUMBER)).ifPresent(invChangeTypeSet::add);
				});

		DynamicObject modelDy = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "id,shownumber");
		// Entities stored as shared members are excluded.
		Map<String, DynamicObject> entities = Arrays.stream(BusinessDataServiceHelper.load("bcm_entitymembertree", "id,name,number,currency,isindependentorg",
				new QFBuilder("model", "=", modelId).and(NUMBER, "in", entitySet).and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()).toArray()))
				.collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (e1, e2) -> e1));
		Map<String, DynamicObject> interCompanies = Arrays.stream(BusinessDataServiceHelper.load("bcm_icmembertree", "id,name,number,longnumber",
				new QFBuilder("model", "=", modelId).and(NUMBER, "in", interCompanySet).toArray()))
				.collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (e1, e2) -> e1));
		Map<String, DynamicObject> currencies = Arrays.stream(BusinessDataServiceHelper.load("bcm_currencymembertree", "id,name,number",
				new QFBuilder("model", "=", modelId).and(NUMBER, "in", currencySet).toArray()))
				.collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (e1, e2) -> e1));

		// Change types are queried rather than loaded and filtered below before use.
		DynamicObjectCollection invChangeTypeDys = QueryServiceHelper.query("bcm_invchangetype", "id,name,number,model,isdefault",
				new QFBuilder("model", "=", modelId).and(NUMBER, "in", invChangeTypeSet).toArray());
		Map<String, DynamicObject> invChangeTypes = new HashMap<>(invChangeTypeDys.size());
		for (DynamicObject dynamicObject : invChangeTypeDys) {
			String changeTypeNum = dynamicObject.getString(NUMBER);
			//不允许导入的默认的变更类型
			if (!(dynamicObject.getBoolean("isdefault") && (OrgBizChangeTypeEnum.sameControlParentDisposal.getValue().equals(changeTypeNum)
					|| OrgBizChangeTypeEnum.sameControlParentNewlyAdded.getValue().equals(changeTypeNum)))) {
				// Default change types with the two listed same-control values cannot be imported
				// and are left out of the map.
				invChangeTypes.compute(changeTypeNum, (number, oldValue) -> {
					// For a repeated number, a record with model 0 replaces the one already kept;
					// otherwise the first stays.
					if (dynamicObject.getLong(MODEL) == 0 || Objects.isNull(oldValue)) {
						return dynamicObject;
					}
					return oldValue;
				});
			}
		}
		return new DbNumberS(modelDy, entities, interCompanies, currencies, invChangeTypes);
	}

	private DynamicObject checkThenGetInvChangeTypeDy(DbNumberS dbNumberS, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
		return BatchImportHelper.doCheckNumberThenGet(rowLogs, data, "invchangetype",
				ResManager.loadKDString("变更类型", "InvShareRelaImportNewPlugin_18", FI_BCM_FORM_PLUGIN), dbNumberS.invChangeTypes, invChangeTypeDy -> {
				});
	}

	private DynamicObject checkThenGetHolderEcDy(DbNumberS dbNumberS, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
		return BatchImportHelper.doCheckNumberThenGet(rowLogs, data, "holderec",
				ResManager.loadKDString("币种", "InvShareRelaImportNewPlugin_19", FI_BCM_FORM_PLUGIN), dbNumberS.currencies, holderEcDy -> {
				});
	}

	/**
	 * Looks up the shareholder among intercompany members. The lambda then checks shareholders
	 * that are also entities of this model.
	 */
	private DynamicObject checkThenGetShareholderDy(DbNumberS dbNumberS, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
		return BatchImportHelper.doCheckNumberThenGet(rowLogs, data, "shareholder",
				ResManager.loadKDString("投资单位", "InvShareRelaImportNewPlugin_20", FI_BCM_FORM_PLUGIN), dbNumberS.interCompanies, shareHolderDy -> {
					String shareHolderNumber = shareHolderDy.getString(NUMBER);
					// A shareholder that is also an entity of this model must be an independent
					// legal entity and use that entity's own currency.
					if (dbNumberS.entities.containsKey(shareHolderNumber)) {
						DynamicObject dynamicObject = dbNumberS.entities.get(shareHolderNumber);
						if (!dynamicObject.getBoolean("isindependentorg")) {
							String msg = String.format(ResManager.loadKDString("内部投资，投资单位[%1$s]必须为独立法人公司。",
									"InvShareRelaImportNewPlugin_22", FI_BCM_FORM_PLUGIN), shareHolderNumber);
							rowLogs.add(new ImportLogger.ImportLog(msg));
						}
						// Reads the entity's currency number through the loaded currency reference
						// and compares it with the imported holder currency number.
						String targetCurrency = dynamicObject.getString("currency.number");
						String importCurrency = data.getJSONObject("holderec").getString(NUMBER);
						if (!Objects.equals(targetCurrency, importCurrency)) {
							String msg = String.format(ResManager.loadKDString("投资单位为内部组织，币种应为[%1$s]，而导入的币种是[%2$s]。",
									"InvShareRelaImportNewPlugin_23", FI_BCM_FORM_PLUGIN), targetCurrency, importCurrency);
							rowLogs.add(new ImportLogger.ImportLog(msg));
						}
					}
				});
	}

	/**
	 * Looks up the investee among the model's entities. The lambda then checks write permission
	 * and independent legal entity status.
	 */
	private DynamicObject checkThenGetInvestedCompanyDy(DbNumberS dbNumberS, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
		return BatchImportHelper.doCheckNumberThenGet(rowLogs, data, "investeecompany",
				ResManager.loadKDString("被投资单位", "InvShareRelaImportNewPlugin_24", FI_BCM_FORM_PLUGIN), dbNumberS.entities, entityObject -> {
					String id = entityObject.getString("id");
					String investedCompanyNumber = entityObject.getString(NUMBER);
					// Without a cached permission list, non-root users are not checked here.
					if (!isAdmin && permPackageList != null) {
						// 非管理员且有权限缓存时，判断用户对被投资单位是否有写权限
						if (permPackageList.getPermEnum(LongUtil.toLong(id)) != PermEnum.READWRITE) {
							String msg = String.format(ResManager.loadKDString("您无被投资单位[%1$s]写权限。",
									"InvShareRelaImportNewPlugin_25", FI_BCM_FORM_PLUGIN), investedCompanyNumber);
							rowLogs.add(new ImportLogger.ImportLog(msg));
						}
					}
					if (!entityObject.getBoolean("isindependentorg")) {
						String msg = String.format(ResManager.loadKDString("被投资单位[%1$s]必须为独立法人公司。",
								"InvShareRelaImportNewPlugin_26", FI_BCM_FORM_PLUGIN), investedCompanyNumber);
						rowLogs.add(new ImportLogger.ImportLog(msg));
					}
				});
	}

	/**
	 * One accepted import row: its index into the batch list and the relation object built from
	 * it.
	 */
	private static class EffectiveData {
		/**
		 * Used both as an index into importBillDataList and as the source row in results; -1 is
		 * never stored here.
		 */
		final int dataIndex;
		final DynamicObject data;

		public EffectiveData(int dataIndex, DynamicObject data) {
			this.dataIndex = dataIndex;
			this.data = data;
		}
	}

	/**
	 * Lookups loaded by dataFromDB. Each map is keyed by member number.
	 */
	private static class DbNumberS {
		final DynamicObject modelDy;
		final Map<String, DynamicObject> entities;
		final Map<String, DynamicObject> interCompanies;
		final Map<String, DynamicObject> currencies;
		final Map<String, DynamicObject> invChangeTypes;

		public DbNumberS(DynamicObject modelDy, Map<String, DynamicObject> entities, Map<String, DynamicObject> interCompanies, Map<String, DynamicObject> currencies, Map<String, DynamicObject> invChangeTypes) {
			this.modelDy = modelDy;
			this.entities = entities;
			this.interCompanies = interCompanies;
			this.currencies = currencies;
			this.invChangeTypes = invChangeTypes;
		}
	}

	/**
	 * Per-batch context shared by the merge helpers. Its collections are created once in save and
	 * cleared for each investee in buildFinalShareRelations.
	 */
	private static class ShareRelationsUnitedUtilEntity {
		private final List<ImportBillData> importBillDataList;
		private final ImportLogger logger;
		private final ImportOperateType importType;
		private final Set<EffectiveData> overrideData;
		private final Map<DynamicObject, Integer> dataIndexMap;
		private final Set<Long> relationIds;
		/**
		 * The import rows of the investee being merged; set for each investee before its stored
		 * relations are processed.
		 */
		private Map<String, EffectiveData> row;

		public ShareRelationsUnitedUtilEntity(List<ImportBillData> importBillDataList, ImportLogger logger,
											  ImportOperateType importType,
											  Set<EffectiveData> overrideData, Map<DynamicObject, Integer> dataIndexMap,
											  Set<Long> relationIds) {
			this.importBillDataList = importBillDataList;
			this.logger = logger;
			this.importType = importType;
			this.overrideData = overrideData;
			this.dataIndexMap = dataIndexMap;
			this.relationIds = relationIds;
		}

		public List<ImportBillData> getImportBillDataList() {
			return importBillDataList;
		}

		public ImportLogger getLogger() {
			return logger;
		}

		public ImportOperateType getImportType() {
			return importType;
		}

		public Set<EffectiveData> getOverrideData() {
			return overrideData;
		}

		public Map<DynamicObject, Integer> getDataIndexMap() {
			return dataIndexMap;
		}

		public Set<Long> getRelationIds() {
			return relationIds;
		}

		public Map<String, EffectiveData> getRow() {
			return row;
		}

		public void setRow(Map<String, EffectiveData> row) {
			this.row = row;
		}
	}
}
