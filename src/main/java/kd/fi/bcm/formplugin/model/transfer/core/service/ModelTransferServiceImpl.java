/*
 * Exports a model's records to a per-request temp directory and imports such records back into a
 * model under new primary keys. Export runs parseModelData to pick output components from their
 * @TransferComponent annotation and the context, and merges the record ids each one reports per
 * entity. checkEntityNum then drops excluded entities, and each remaining entity is serialized to
 * its own file plus a model.meta index. Import first builds a PKExchanger of old-to-new keys, then
 * importModel rewrites own keys, references and entries before saving by save order.
 * importModelOLAPData restores or initializes the target cube, and every step reads the shared
 * transferContext.
 */
package kd.fi.bcm.formplugin.model.transfer.core.service;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferProgress;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.IModelOutputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.formplugin.model.transfer.core.TransferSerializeUtils;
import kd.fi.bcm.formplugin.model.transfer.core.TransferServiceVersionInfo;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AdjsettingInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AnalysiShelperInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AnalyticsSchemeInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AnalyticsSolutionInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AnnualAccountInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AuthInfoInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.BizRuleAllProcessInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.BizRuleDistributionInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.BizRuleScopeInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CHKFormulaInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CarryMapInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CheckRecordInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CheckRecordLinkInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CheckRecordSumInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CheckTemplateInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CommonBillInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ConvertDiffentityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CurrencyInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CustomProValueInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.DataCollectPlanInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.DefaultValueInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.DimensionAccountInComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.DimensionMapInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.EntityMemTreeInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.EntryCvtCurrencyInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.EnumItemInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.EpbsPreParamInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExchangeRateInComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtModelDimInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtModelFieldInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtendDataBusInputComponnet;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtendDataInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtendDataInvInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtendDimInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.FlowTaskInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.GuideMenuInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.InvLimSheetInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.InvSheetTtplEntrysInputComponnent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.InvchangeStatusInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.InvchangecaseInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.InvelimtemplateInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.LinkAdjustMapInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.LinkageUserDefinedComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.MemberListInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.MemberPermInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ModelInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.OlapDataSourceInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.PageSelectInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.PapertemplateInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.PermClassEntityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RateCvtDiffInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RateCvtSetInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ReportDataCustSetingInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ReportEntityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustDataInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustQueryPlanInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustShareInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ShieldRuleInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.SpecialRateInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.TemplateEntityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.AnalysisHelperOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.BizruleOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.CHKFormulaOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.CheckrecordOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ConvertDiffOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ConvertSettingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.DataPermOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.DimensionOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ExchangeOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ExtendsOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.FlowStepSettingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.GuideMenuOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.InvelimtemplateOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.InvestigateOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.LinkageMappingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.MemberPermOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.MergeControlOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.OtherSettingOutComponents;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.PaperTemplateOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.RptadjustOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.SystemConfigsOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.TaskSettingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.TemplateOutComponent;

import org.apache.commons.io.FileUtils;

/**
 * <h1>模型导入导出服务实现类</h1>
 */
@TransferServiceVersionInfo(version = 1.0)
public class ModelTransferServiceImpl implements IModelTransferService {

	protected static final Set<Class<? extends IModelOutputComponent>> OUT_COMPONENTS = new HashSet<>(Arrays.asList(
			DimensionOutComponent.class, RptadjustOutComponent.class, CHKFormulaOutComponent.class,
			ConvertDiffOutComponent.class, FlowStepSettingOutComponent.class, SystemConfigsOutComponent.class,
			BizruleOutComponent.class, CheckrecordOutComponent.class, InvelimtemplateOutComponent.class,
			TemplateOutComponent.class, InvestigateOutComponent.class, ExchangeOutComponent.class,
			MemberPermOutComponent.class, DataPermOutComponent.class, OtherSettingOutComponents.class,
			LinkageMappingOutComponent.class, ConvertSettingOutComponent.class, GuideMenuOutComponent.class,
			TaskSettingOutComponent.class, ExtendsOutComponent.class, PaperTemplateOutComponent.class,
			MergeControlOutComponent.class, AnalysisHelperOutComponent.class
	));

	/**
	 * Keyed by the annotation's entityNumber in getBindInputComponents, so two classes naming the
	 * same entity number make every import fail. Entities with no class here fall back to the
	 * generic CommonBillInputComponent.
	 */
	protected static final Set<Class<? extends CommonBillInputComponent>> IN_COMPONENTS = new HashSet<>(
			Arrays.asList(
					ModelInputComponent.class, DimensionAccountInComponent.class,
					OlapDataSourceInputComponent.class, AnalyticsSolutionInputComponent.class,
					MemberPermInputComponent.class, CurrencyInputComponent.class, EnumItemInputComponent.class,
					ShieldRuleInputComponent.class, PermClassEntityInputComponent.class,
					TemplateEntityInputComponent.class, LinkageUserDefinedComponent.class,
					ConvertDiffentityInputComponent.class, EntryCvtCurrencyInputComponent.class,
					RateCvtDiffInputComponent.class, RateCvtSetInputComponent.class, RptAdjustDataInputComponent.class,
					RptAdjustInputComponent.class, SpecialRateInputComponent.class,
					AnnualAccountInputComponent.class, PageSelectInputComponent.class,
					BizRuleAllProcessInputComponent.class, BizRuleScopeInputComponent.class,
					ReportDataCustSetingInputComponent.class, CheckTemplateInputComponent.class,
					InvchangeStatusInputComponent.class, GuideMenuInputComponent.class,
					ReportEntityInputComponent.class, MemberListInputComponent.class,
					RptAdjustQueryPlanInputComponent.class, AuthInfoInputComponent.class,
					RptAdjustShareInputComponent.class, CHKFormulaInputComponent.class,
					ExchangeRateInComponent.class, ExtModelFieldInputComponent.class,
					ExtModelDimInputComponent.class, ExtendDataInputComponent.class,
					ExtendDataBusInputComponnet.class, ExtendDataInvInputComponent.class,
					InvSheetTtplEntrysInputComponnent.class, DefaultValueInputComponent.class,
					PapertemplateInputComponent.class, EntityMemTreeInputComponent.class,
					AdjsettingInputComponent.class, InvchangecaseInputComponent.class,
					CarryMapInputComponent.class, FlowTaskInputComponent.class,
					LinkAdjustMapInputComponent.class, CheckRecordInputComponent.class,
					CheckRecordLinkInputComponent.class, CheckRecordSumInputComponent.class,
					DimensionMapInputComponent.class, AnalysiShelperInputComponent.class,
					CustomProValueInputComponent.class, ExtendDimInputComponent.class,
					EpbsPreParamInputComponent.class, AnalyticsSchemeInputComponent.class,
					InvLimSheetInputComponent.class, InvelimtemplateInputComponent.class,DataCollectPlanInputComponent.class,
					BizRuleDistributionInputComponent.class
					)
	);

	/**
	 * Main entities outside the bcm_ and epbs_ prefixes are imported only when named here.
	 */
	protected static final Set<String> IN_ENTITIES_BD_LIST = new HashSet<>(
			Collections.singletonList("bd_currency")
	);

	/**
	 * Main entities named here are skipped on import even when their prefix qualifies; while the
	 * set is empty this check removes nothing.
	 */
	protected static final Set<String> IN_ENTITIES_IGNORE_LIST = new HashSet<>(
			Arrays.asList(

			)
	);

	/**
	 * Watch logger for progress and timing lines tagged model_transfer.
	 */
	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelTransferServiceImpl.class);

	/**
	 * Source of the model id, selected entities, OLAP flag, exclusion list and target model show
	 * number for every method here; it is also handed to each component created, so they all read
	 * the same settings.
	 */
	protected TransferContext transferContext;

	public ModelTransferServiceImpl(TransferContext transferContext) {
		this.transferContext = transferContext;
	}

	/**
	 * 获取模型下所有实体的数据ID
	 * Map<实体, 数据id集合>
	 */
	private Map<EntityName, Set<Object>> parseModelData(long modelId) {
		// A zero or negative model id is rejected before any component is created.
		if (modelId <= 0) {
			throw new IllegalArgumentException();
		}
		// Accumulates, per entity, the union of record ids reported by all effective components.
		Map<EntityName, Set<Object>> entityNameIdMap = Collections.synchronizedMap(new HashMap<>(10));

		// Example: with selected entities {bcm_a}, an optional component for bcm_b is dropped and
		// a non-optional one for bcm_b is kept. With no selection every component whose metadata
		// exists is kept, minus OLAP-only ones when OLAP data is not requested.
		Set<Class<? extends IModelOutputComponent>> effectiveOutComponents = OUT_COMPONENTS.stream().filter(c -> {
			TransferComponent componentInfo1 = c.getAnnotation(TransferComponent.class);
			if (Objects.isNull(componentInfo1)) {
				// A missing annotation aborts the whole export instead of silently skipping that
				// class.
				throw new KDBizException(String.format("class: %s requires @TransferComponent annotation.", c.getName()));
			}
			// Components whose entity has no metadata in this environment are skipped without
			// error.
			if (!EntityPropertyParseHelper.isExist(componentInfo1.entityNumber())) {
				return false;
			}
			boolean isEffective = CollectionUtils.isEmpty(transferContext.getTransferEntities())
					|| !componentInfo1.isOptional()
					|| transferContext.getTransferEntities().containsKey(componentInfo1.entityNumber());
			return isEffective && (transferContext.isTransferOLAPData() || !componentInfo1.isOnlyForData());
		}).collect(Collectors.toSet());

		LOG.info(String.format("model_transfer: %s effective output components: %s", transferContext.getTransferSerializeId(), effectiveOutComponents.stream().map(Class::getName).collect(Collectors.toList())));

		// Set iteration order is unspecified, but the results are merged as set unions, so order
		// does not change the outcome.
		for (Class<? extends IModelOutputComponent> componentClazz : effectiveOutComponents) {
			IModelOutputComponent component = createOutComponentInstance(componentClazz, transferContext);
			TransferComponent componentInfo = componentClazz.getAnnotation(TransferComponent.class);
			// Null tells the component to export its full scope; a non-null set limits it to the
			// ids the user picked.
			Set<Object> filterIds = null;
			if (!CollectionUtils.isEmpty(transferContext.getTransferEntities())
					&& transferContext.getTransferEntities().containsKey(componentInfo.entityNumber())) { // 指定了范围，只获取指定范围内的数据
				filterIds = (Set) transferContext.getTransferEntities().getOrDefault(componentInfo.entityNumber(), Collections.emptySet());
			}
			LOG.info(String.format("model_transfer: effectiveOutComponents: current component: %s", component));
			// A single component may report records for several entities, including ones other
			// than its annotated entity.
			Map<EntityName, Set<Object>> subResult = component.parseExportEntityRecords(filterIds);
			for (Map.Entry<EntityName, Set<Object>> entry : subResult.entrySet()) {
				// The first component to report an entity creates its set and later ones add to
				// it, so duplicates collapse: {1,2} from one component and {2,3} from another give
				// {1,2,3}.
				if (Objects.isNull(entityNameIdMap.get(entry.getKey()))) {
					entityNameIdMap.put(entry.getKey(), new HashSet<>(10));
				}
				entityNameIdMap.get(entry.getKey()).addAll(entry.getValue());
			}
		}
		return entityNameIdMap;
	}

	/**
	 * 导出模型数据
	 * @param requestSerialId 序列化id
	 * @param view 当前表单视图
	 * @return 导出数据目录
	 */
	@Override
	public File serializeAllModelData(String requestSerialId, IFormView view) {
		// One directory per request serial id under the system temp directory; forceMkdir succeeds
		// if it already exists, and the directory is not emptied here.
		File tempDir = FileUtils.getTempDirectory();
		File genDataDir = new File(tempDir, String.format("model_transfer_gen_%s", requestSerialId));
		try {
			FileUtils.forceMkdir(genDataDir);
		} catch (IOException e) {
			// The IOException is wrapped in a KDBizException whose localized message names the
			// directory path.
			throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(String.format(ResManager.loadKDString("创建解压目录失败:“%s”。", "ModelTransferServiceImpl_0", "fi-bcm-formplugin", new Object[0]), genDataDir.getAbsolutePath())),  new Object[0]);
		}

		// Exclusions are applied before progress is reported and before serialization, so excluded
		// entities reach neither the data files nor model.meta.
		Map<EntityName, Set<Object>> modelDataIndex = parseModelData(transferContext.getModelId());
		checkEntityNum(modelDataIndex);
		// Progress is set to 10 and cached on the view once all keys are known.
		new ModelTransferProgress(10, ResManager.loadKDString("获取所有实体主键完成。", "ModelTransferProcessService_15", "fi-bcm-formplugin", new Object[0])).cache(view);

		// 逐个实体导出到文件
		for (Map.Entry<EntityName, Set<Object>> entry : modelDataIndex.entrySet()) {
			LOG.info(String.format("model_transfer_serialize_file start: %s time %s", entry.getKey(), System.currentTimeMillis()));
			long sTick = System.currentTimeMillis();
			// Writes one file per entity from all its collected ids, together with the source
			// model id.
			TransferSerializeUtils.singleSerializeToFile(genDataDir, entry.getKey(), entry.getValue().toArray(new Object[0]), true
					, transferContext.getModelId()
			);
			LOG.info(String.format("model_transfer_serialize_file success: %s cost %s", entry.getKey(), System.currentTimeMillis() - sTick));
		}
		// generate meta file
		File metaFile = new File(genDataDir, "model.meta");
		// The meta file lists the same entity keys that were serialized, after filtering.
		TransferSerializeUtils.generateModelMetaFile(modelDataIndex.keySet(), metaFile);
		// The directory is returned with its files in place; nothing here deletes it.
		return genDataDir;
	}

	/**
	 * 创建导出组件
	 */
	private IModelOutputComponent createOutComponentInstance(Class<? extends IModelOutputComponent> clazz, TransferContext context) {
		// Needs a public constructor taking exactly a TransferContext. A missing constructor
		// becomes IllegalStateException, and a failure inside it becomes IllegalArgumentException
		// wrapping the cause.
		try {
			Constructor<?> constructor = clazz.getConstructor(TransferContext.class);
			try {
				return (IModelOutputComponent) constructor.newInstance(context);
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
				throw new IllegalArgumentException(e);
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 创建导入组件
	 */
	private CommonBillInputComponent createInComponentInstance(Class<? extends CommonBillInputComponent> clazz, TransferContext context, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
		// getConstructor matches the declared parameter types exactly, so each input component
		// needs a public (TransferContext, EntityName, PKExchanger, List) constructor.
		try {
			Constructor<?> constructor = clazz.getConstructor(TransferContext.class, EntityName.class, PKExchanger.class, List.class);
			try {
				return (CommonBillInputComponent) constructor.newInstance(context, entityName, pkExchanger, billOrEntries);
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
				throw new IllegalArgumentException(e);
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 构建新老id映射map
	 * Map<实体, 实体内数据id集合>
	 */
	@Override
	public PKExchanger buildPkExchanger(Map<EntityName, Set<String>> entityPkMap) {
		// Filled entity by entity with the mapping each bound input component produces for its old
		// keys.
		PKExchanger pkExchanger = new PKExchanger();
		// 获取以存入的实体的输入组件
		List<CommonBillInputComponent> inComInstances = getBindInputComponents(entityPkMap.keySet(), null, null);

		// Entities rejected by getBindInputComponents (wrong prefix, ignored, no metadata) get no
		// component and therefore no mappings.
		for (CommonBillInputComponent component : inComInstances) {
			EntityName entityName = component.getEntityName();
			pkExchanger.putAll(entityName,
					component.exchangePk(entityPkMap.get(entityName)));
		}

		return pkExchanger;
	}

	/**
	 * 导入模型
	 * @param transferData 导入的数据
	 * @param pkExchanger 交换器
	 */
	@Override
	public void importModel(Map<EntityName, List<DynamicObjWrap>> transferData, PKExchanger pkExchanger) {
		// A configured value of zero falls back to 600; the result is passed as an int timeout to
		// both batch phases below.
		Long modelTransferTimeout = LongUtil.toLong2(ConfigServiceHelper.getStringParamNoModel("modelTransferTimeout"));
		if (modelTransferTimeout == 0)
			modelTransferTimeout = 600L;

		// 获取有数据的导入组件
		List<CommonBillInputComponent> inComInstances = getBindInputComponents(transferData.keySet(), pkExchanger, transferData)
				.stream().filter(x -> !CollectionUtils.isEmpty(x.getBillOrEntries())).collect(Collectors.toList());

		// 【导入】修改本实例的新老id；
		BatchProcessHelper.handle(inComInstances, x -> {
			x.updatePk();
			return null;
		}, modelTransferTimeout.intValue());

		// 【导入】更新本实例中引用的其它实体id
		BatchProcessHelper.handle(inComInstances, x -> {
			x.updateEntityReferPK();
			x.updateEntityNonPKProps();
			return null;
		}, modelTransferTimeout.intValue());

		// 按主键收集所有单据及分录对象
		Map<String, DynamicObject> allObj = inComInstances.stream()
				.flatMap(x -> x.getBillOrEntries().stream())
				.collect(Collectors.toMap(x -> x.getValue().getPkValue().toString(), DynamicObjWrap::getValue));

		/*
			将分录实体归属到对应单据中；
		*/
		inComInstances.stream().filter(x -> x.getEntityName().isBillEntry())
				.forEach(x -> {
					for (DynamicObjWrap billOrEntry : x.getBillOrEntries()) {
						String oldParentPk = billOrEntry.getParentPk();
						RecordLocator recordLocator = new RecordLocator(x.getEntityName(), "_entryparent", oldParentPk);
						Object newParentPk = pkExchanger.getNewPK(recordLocator, Optional.of(x.getEntityName().getParentEntityName()), oldParentPk, true);
						if (newParentPk != null) {
							DynamicObject parentDy = allObj.get(newParentPk.toString());
							if (parentDy != null) {
								parentDy.getDynamicObjectCollection(x.getEntityName().getEntryName()).add(billOrEntry.getValue());
							} else {
								LOG.debug(String.format("the parentDy was not found : %s", oldParentPk));
							}
						}
					}
				});

		//赋值多选基础资料属性
		inComInstances.forEach(x -> {
			if (!CollectionUtils.isEmpty(x.getBillOrEntries())) {
				for (DynamicObjWrap billOrEntry : x.getBillOrEntries()) {
					for (Map.Entry<MulBasedataProp, List<String>> entry : billOrEntry.getMulBasedataIds()
							.entrySet()) {
						MulBasedataProp prop = entry.getKey();
						List<String> oldPks = entry.getValue();
						String referBasedataType = prop.getComplexType().getName();
						// The locator uses the record's current key, which updatePk has already
						// replaced with the new id.
						RecordLocator recordLocator = new RecordLocator(x.getEntityName(), prop.getName(), billOrEntry.getValue().getPkValue());
						List<Object> newPks = oldPks.stream().map(z -> pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName(referBasedataType)), z, true)).collect(Collectors.toList());
						IDataEntityType itemType = prop.getItemType();
						for (Object newPk : newPks) {
							DynamicObject item = (DynamicObject) itemType.createInstance();
							long pkId = GlobalIdUtil.genGlobalLongId();
							item.set("pkid", pkId);
							item.set("fbasedataid_id", newPk);
							billOrEntry.getValue().getDynamicObjectCollection(prop).add(item);
						}
					}
				}
			}
		});

		// 【导入】按照优先级进行数据存库。通过接口一次性保存数据
		try {
			inComInstances.stream()
					.filter(x -> !x.getEntityName().isBillEntry())
					.sorted(Comparator.comparingInt(CommonBillInputComponent::getSaveOrder))
					.forEach(CommonBillInputComponent::saveData);
		} catch (Throwable e) {
			LOG.error("model_transfer save data, error:" + e.getMessage(), e);
			throw new KDBizException(e,
					ErrorCodeUtils.getSystemErrorCode(
							"Failed to save data: " + e.getMessage()), new Object[0]);
		}
	}

	/**
	 * 导入OLAP模型多维数据
	 * @param context 上下文信息
	 * @param olapDataFile 导入文件
	 */
	@Override
	public void importModelOLAPData(TransferContext context, Optional<File> olapDataFile) {
		// 获取模型可以编号、cube name
		DynamicObject targetModelDy = QueryServiceHelper.queryOne(
				"bcm_model",
				"id,number,shownumber,name,datasource.id datasource_id,islockmeasure",
				new QFilter("shownumber", "=", context.getTargetModelShowNumber()).toArray()
		);
		// The target model is looked up by show number, and its number is used as the cube name.
		String targetCubeName = targetModelDy.getString("number");
		// 模型锁定度量时，先处理度量锁定
		if (targetModelDy.getBoolean("islockmeasure")) {
			// The measure lock is applied before the cube is restored or initialized.
			ConfigServiceHelper.lockCM034(targetModelDy.getLong("id"));
		}

		if (olapDataFile.isPresent()) { // 如果存在olap文件，恢复 到目标cube
			// A present Optional whose file does not exist fails here with IllegalStateException
			// before the cube is touched.
			Preconditions.checkState(olapDataFile.get().exists());
			long datasourceId = targetModelDy.getLong("datasource_id");
			// restore cube
			OlapServiceHelper.restoreCubeFromFile(targetCubeName, datasourceId, olapDataFile.get());
			String modelName = targetModelDy.getString("name");
			// update cube title
			OlapServiceHelper.updateCubeCaption(targetCubeName, modelName, context.getTargetModelShowNumber());
			LOG.info(String.format("model_transfer restore cube %s on datasource %s success.", targetCubeName, datasourceId));

		} else { // 如果不存在，则初始化该OLAP模型
			// Without a data file the target model's OLAP base is initialized instead of restored.
			ModelInitHelper.initOLAPBase(targetModelDy.getLong("id"));
		}
	}

	@Override
	public TransferContext getContext() {
		return transferContext;
	}

	/**
	 * 获取实体对应的导入组件
	 */
	private List<CommonBillInputComponent> getBindInputComponents(Set<EntityName> entityNames, PKExchanger exchanger,
																  Map<EntityName, List<DynamicObjWrap>> transferData) {
		// 初始化注解及其对应的组件class
		Map<String, Class<? extends CommonBillInputComponent>> mainEntityComMap = new HashMap<>(entityNames.size());
		// Rebuilt on every call. A class without the annotation, or two classes claiming the same
		// entity number, throws before any component is created.
		IN_COMPONENTS.stream().forEach(c -> {
			TransferComponent componentInfo = c.getAnnotation(TransferComponent.class);
			if (Objects.isNull(componentInfo)) {
				throw new KDBizException(String.format("class: %s requires @TransferComponent annotation.", c.getName()));
			}
			String mainEntityNumber = componentInfo.entityNumber();
			Class<? extends CommonBillInputComponent> comClass = mainEntityComMap.get(mainEntityNumber);
			if (comClass != null) {
				throw new KDBizException(String.format("Both classes %s and %s is driver by the same entity number.", c.getName(), comClass.getName()));
			}
			mainEntityComMap.put(mainEntityNumber, c);
		});

		// Example: bcm_model and epbs_x pass the prefix test, bd_currency passes through
		// IN_ENTITIES_BD_LIST, and bd_customer is dropped with a log line. Survivors must also be
		// off the ignore list and have existing metadata.
		return entityNames.stream().filter(entityName -> {
			// bcm 以及 bd部分实体可以导入
			// bd_currency 也可以导入
			// epbs部分数据可以导入
			String mainEntityName = entityName.getMainEntityName();
			if (!mainEntityName.startsWith("bcm_")
					&& !mainEntityName.startsWith("epbs_")
					&& !IN_ENTITIES_BD_LIST.contains(mainEntityName)) {
				LOG.info(String.format("model_transfer - Ignore main entity data %s for not starting with 'bcm' prefix. ", mainEntityName));
				return false;
			}
			// 在忽略列表中不导入
			if (IN_ENTITIES_IGNORE_LIST.contains(mainEntityName)) {
				LOG.info(String.format("model_transfer - Ignore main entity data %s for hit ignore list. ", mainEntityName));
				return false;
			}
			if (!EntityPropertyParseHelper.isExist(entityName.getMainEntityName())) {
				LOG.info(String.format("model_transfer - Ignore main entity data %s for metadata is not exist. ", entityName.getMainEntityName()));
				return false;
			}
			return true;

		}).map(entityName -> {
			// Unmapped entities use the generic CommonBillInputComponent.
			Class<? extends CommonBillInputComponent> inComClazz = mainEntityComMap.getOrDefault(entityName.getMainEntityName(), CommonBillInputComponent.class);
			LOG.info(String.format("model_transfer - select input component type: %s on entity: %s", inComClazz, entityName));
			// During key exchange transferData is null, so every component gets an empty list.
			// During import each gets its entity's records, and importModel later drops the empty
			// ones.
			List<DynamicObjWrap> billOrEntrys = Collections.emptyList();	// 实体数据为空时，先占位，后续导入数据插入
			if (Objects.nonNull(transferData)) {	// 交换主键阶段，不会放入实体数据
				billOrEntrys = transferData.getOrDefault(entityName, Collections.emptyList());
			}

			return createInComponentInstance(inComClazz, transferContext, entityName, exchanger, billOrEntrys);
		}).collect(Collectors.toList());
	}

	/**
	 * 检查需要排除的实体
	 * @param modelDataIndex 查询模型下的所有实体
	 */
	protected void checkEntityNum(Map<EntityName, Set<Object>> modelDataIndex) {
		// A comma-separated list of main entity numbers, compared exactly with no trimming, so in
		// "bcm_a, bcm_b" the second token " bcm_b" matches nothing.
		String filterEntityNums = transferContext.getFilterEntityNums();
		if (StringUtils.isNotEmpty(filterEntityNums)) {
			List<String> entityNums = Arrays.asList(filterEntityNums.split(","));
			// Removal through the key-set iterator deletes the entity from modelDataIndex itself,
			// so the caller sees the reduced index.
			Iterator<EntityName> iterator = modelDataIndex.keySet().iterator();
			while (iterator.hasNext()) {
				EntityName entry = iterator.next();
				if (entityNums.contains(entry.getMainEntityName())) {
					iterator.remove();
				}
			}

			// Excluding bcm_extenddata_bus also removes the key equal to
			// EntityName("bcm_intrreportentity"), even when that entity is not named in the list.
			if (entityNums.contains("bcm_extenddata_bus")) {
				modelDataIndex.remove(new EntityName("bcm_intrreportentity"));
			}
		}

	}
}
