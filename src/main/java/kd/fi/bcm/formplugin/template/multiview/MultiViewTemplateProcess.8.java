package kd.fi.bcm.formplugin.template.multiview;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.linkagemapping.util.LinkageMappingUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle,
        ICommunicateBtwForm, MainPage {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);

	/***
	 * 校验当前选择位置的区域设置是否有效
	 *
	 * @return
	 */
	private boolean checkMembSettingConditional() {
		if (this.getTemplateModel().getAreaRangeEntries().isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先设置区域。", "MultiViewTemplateProcess_32", "fi-bcm-formplugin"));
			return false;
		}

		// 当前选择是否有交集（真实存在的）
		List<PositionInfo> positions = MultiViewTemplateProcess.this.getOverlapPositions(this.getSpreadSelector().getRect());
		if (positions.isEmpty()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。", "MultiViewTemplateProcess_33", "fi-bcm-formplugin"));
			return false;
		}

		// 选择位置与区域有交集个数
		if (positions.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("选择位置匹配了多个数据区域，请重新选择区域。",
					"MultiViewTemplateProcess_30", "fi-bcm-formplugin"));
			return false;
		}

		// 与数据区域有交集，校验开始位置
		if (positions.size() == 1 && StringUtils.isEmpty(positions.get(0).getStartPosition())) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。", "MultiViewTemplateProcess_34", "fi-bcm-formplugin"));
			return false;
		}

		return true;
	}

	/***
	 * 判断单元格是否位于数据区域的开始列或开始行上
	 *
	 * @param r
	 * @param c
	 * @return
	 */
	private boolean isOnRowOrColSetting(int r, int c) {
		PositionInfo p = TemplateUtil.getOverlapPosition(r, c, this.getSpreadModel());
		if (p != null) {
			int[] startXY = ExcelUtils.pos2XY(p.getStartPosition());
			// The area range is expected in "start:end" form; index 1 is the end cell. pos2XY
			// returns column first, then row.
			int[] endXY = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);
			// 位于开始列的行范围内，或位于开始行的列范围内
			if (startXY[0] == c && startXY[1] <= r && endXY[1] >= r || startXY[1] == r && c >= startXY[0] && c <= endXY[0]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 保存动作，服务端实现类
	 *
	 * @param spreadJson
	 */
	@SuppressWarnings("unchecked")
	public void actionSave(String spreadJson) {
		long start = System.currentTimeMillis();
		// Saving only works from the style tab. On any other tab the pending "dosave" flag is
		// cleared so it does not linger.
		if (!"tab_style".equals(this.getCurrentViewTab())) {
			this.getPageCache().remove("dosave");
			return;
		}

		// 行次校验（与数据区域不匹配）
		Pair<Boolean, Pair<String, String>> result = checkSequenceInfo();
		// p1 tells whether the row sequence matches; p2 carries the sequence range and the data
		// range shown in the message.
		if (!result.p1) {
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("行次区域%1$s与数据区域%2$s不匹配，请重新设置。", "MultiViewTemplateProcess_109", "fi-bcm-formplugin",
							new Object[]{}), result.p2.p1, result.p2.p2));
			return;
		}
		TemplateModel template = this.getTemplateModel();

		if (template.isSaveByDim() && !template.getAreaRangeEntries().isEmpty()) {
			if (!TemplateExtendModelRefUtil.isSingleExtTemplate(this.getSpreadModel(), template)) {
				if (!TemplateDimSettingUtil.checkDimension(this, template)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("出现新增的维度，请查看维度设置选择新维度成员。", "MultiViewTemplateProcess_35", "fi-bcm-formplugin"));
					return;
				}
			}
		}

		if (template.isSaveByDim() && !TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(template)) {
			String colFieldMessage = TemplateExtendModelRefUtil.showNotSetMustInputColFieldMessage(true, this.getSpreadModel(),
					this.getModelId());
			if (StringUtils.isEmpty(colFieldMessage)) {
				colFieldMessage = TemplateExtendModelRefUtil.showExtDataModelValidMessage(this.getSpreadModel(), this.getModelId(),
						template);
			}
			if (StringUtils.isNotEmpty(colFieldMessage)) {
				this.getView().showTipNotification(colFieldMessage);
				return;
			}
		}

		// The data unit must be a numeric string. Integer.parseInt throws here, before anything is
		// written.
		this.getEffectiveSheet().putUserObject("dataunit", Integer.parseInt(template.getDataUnit()));
		template.setModifierId(getUserId());
		template.setModifyTime(getCurrentSysTime());

		// Runs before beforeSaveTemplate so the serialized spread JSON already has the adjusted
		// extended columns and no top setting.
		if (this.getTemplateModel().isSaveByDim()) {
			// 模板存储按维度时，调整扩展列并删除顶部设置
			TemplateExtDataAreaUtil.adjustExtendColChange(this.getSpreadModel(), false);
			TemplateExtendModelRefUtil.deleteTopSetting(this.getSpreadModel(), this.getTemplateModel());
		}

		String temName = this.getTemplateModel().getName();
		// Sheet names are limited to 31 characters, so a 40-character template name keeps only its
		// first 31. The same truncated name is later sent to the client sheet.
		if (temName.length() > 31) {
			temName = temName.substring(0, 31);
		}
		this.getEffectiveSheet().setSheetName(temName);

		List<Map<String, Object>> delFormulas = this.checkFormulaBeforeSave();
		spreadJson = beforeSaveTemplate(spreadJson, false, delFormulas);
		// An empty result from beforeSaveTemplate keeps the spread JSON already on the template.
		if (StringUtils.isNotEmpty(spreadJson)) { // 为空时不覆盖
			template.setSpreadJson(spreadJson);
		}

		SpreadManager spreadManager = this.getSpreadModel();
		// 公式视图下不允许保存
		if (!BcmLicenceControl.lessThanV5_0_11()) {
			JSONObject spreadObject = this.toJsonObject(spreadJson);
			if (spreadObject != null) {
				Object sheets = spreadObject.get("sheets");
				if (sheets instanceof JSONObject) {
					for (Object sheetObj : ((JSONObject) sheets).values()) {
						if (sheetObj instanceof JSONObject && Boolean.TRUE.equals(((JSONObject) sheetObj).get("showFormulas"))) {
							this.getView().showTipNotification(ResManager.loadKDString("当前表格处于公式视图模式，请切换到值视图后再保存。",
									"MultiViewTemplateProcess_128", "fi-bcm-formplugin"));
							return;
						}
					}
				}
			}
		}
		//模板浮动校验
		Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
		HashMap<String, List<String>> messageMap = Maps.newHashMapWithExpectedSize(16);
		for (PositionInfo positionInfo : postionInfoSet) {
			String areaRange = positionInfo.getAreaRange();
			// 收集未设置浮动成员范围的浮动范围
			List<String> messageList = Lists.newArrayListWithExpectedSize(16);
			List<BasePointInfo> basePoints = positionInfo.getBasePoints();
			for (BasePointInfo basePoint : basePoints) {
				String dynaRange = basePoint.getDynaRange();
				List<BasePointInnerLineInfo> basePointInnerLineInfo = basePoint.getBasePointInnerLineInfo();
				for (BasePointInnerLineInfo pointInnerLineInfo : basePointInnerLineInfo) {
					// Hidden lines are skipped. The break records each float range at most once,
					// even when several of its lines lack member scopes.
					if (!pointInnerLineInfo.isIshide() && CollectionUtils.isEmpty(pointInnerLineInfo.getDynaMembScopes())) {
						messageList.add(dynaRange);
						break;
					}
				}

			}
			if (!CollectionUtils.isEmpty(messageList)) {
				messageMap.put(areaRange, messageList);
			}
		}

		StringBuilder sb = new StringBuilder();
		if (!CollectionUtils.isEmpty(messageMap)) {

			for (Map.Entry<String, List<String>> entry : messageMap.entrySet()) {
				for (String message : entry.getValue()) {
					sb.append(ResManager.loadKDString("数据区域", "TemplateFloatSettingPlugin_38", "fi-bcm-formplugin")).append(entry.getKey()).append('、')
							.append(ResManager.loadKDString("浮动范围", "TemplateFloatSettingPlugin_39", "fi-bcm-formplugin")).append(message).append('，');
				}
			}

			// Missing float member scopes only produce a warning; the save continues.
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("%s未设置浮动成员范围。",
							"MultiViewTemplateProcess_97", "fi-bcm-formplugin", new Object[]{}), sb.toString()));
		}

		Set<Integer> changeFormulaCellIds = new HashSet<>(10);
		Set<Integer> changeLockCellIds = new HashSet<>(10);
		// Without isSupportNewMytemplate both id sets stay empty when passed to
		// saveTemplateCellRecords.
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isSupportNewMytemplate")) {
			NewMyTemplateUtil.getAllCellFormulasDy(this.getSpreadModel(), changeFormulaCellIds, changeLockCellIds);
		}

		JSONObject object = this.toJsonObject(spreadJson);
		assert object != null;
		String rptjson = TempFormulaUtil.removeAccFormula(this.getSpreadModel(), object);
		NewMyTemplateUtil.clearSpecialCellMark(this.getSpreadModel());

		template.setRptSpreadJson(rptjson);

		// 将原表格模型转化为报表模型
		SpreadLanguageService.repairCellIdForSm(this.getSpreadModel());
		String serial = this.getSpreadModelSerial();
		// The report is built on a copy deserialized from the serialized model, so doBuildReport
		// works on spreadCopy rather than on getSpreadModel().
		SpreadManager spreadCopy = JsonSerializerUtil.toSpreadManager(serial);
		FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(spreadCopy, template);
		builder.doBuildReport(true, true);

		template.setVarJson(this.getPageCache().get("mapposforeb"));
		template.setVarBase(this.getTemplateModel().getVarBase());

		if (template.getEffectiveDate() == null) {
			// 版本号不为空且不为1时，提示维护版本生效日期
			if (template.getVersionNumber() != null && template.getVersionNumber().compareTo(new BigDecimal(1)) != 0) {
				this.getView().showTipNotification(ResManager.loadKDString("模板需要维护版本生效日期，请点击版本化按钮进行维护。",
						"MultiViewTemplateProcess_94", "fi-bcm-formplugin"));
			} else {
				template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(Long.valueOf(getModelId())));
				template.setStatus("1");
			}
		} else {
			// With a date already set, the status is reloaded from the stored row so saving does
			// not overwrite it. If no row exists yet, the status stays as it was.
			long id = template.getId();
			DynamicObject doj = QueryServiceHelper.queryOne("bcm_templateentity", "status",
					new QFilter("id", "=", Long.valueOf(id)).toArray());
			if (doj != null) {
				String status = doj.getString("status");
				template.setStatus(status);
			}
		}
		QFilter filter = new QFilter("model", "=", Long.valueOf(template.getModelId()));
		// Numbers must be unique among common template types in the model. Rows in the template's
		// own group are excluded, so its other versions may share the number. A clash only shows a
		// tip; nothing is written, and the save time is still recorded.
		filter = filter.and(new QFilter("number", "=", template.getNumber()))
				.and(new QFilter("group", "!=", Long.valueOf(template.getGroup())));
		filter = filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		String templateentity = "bcm_templateentity";
		if (QueryServiceHelper.exists(templateentity, filter.toArray())) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("同一体系下已经存在编码为%s的模板。", "MultiViewTemplateProcess_36", "fi-bcm-formplugin"),
					template.getNumber()));
		} else {

			// 维度分类设置
			this.ScanSpreadMemberFill2TemplateModel(this.getSpreadModel(), spreadCopy, template);
			template.setData(this.getSpreadModelSerial());
			template.setTemplateType(this.findTemplateType(spreadCopy).getType());
			template.setRptData(this.getSpreadModelSerial(spreadCopy));
			TemplateUtil.dealTemplateCatalog(template, true);
			DynamicObject t = template.genDynamicObject();

			Object isNew = this.getFormCustomParam("isNew");
			QFilter permClassFilter = new QFilter("model", "=", Long.valueOf(template.getModelId()));
			permClassFilter = permClassFilter.and(new QFilter("entityname", "=", templateentity));
			permClassFilter.and(new QFilter("entityid", "=", Long.valueOf(template.getId())));
			// The previous permission class is read before saving, so the permission log after
			// commit can compare the old assignment with template.getPermClass().
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_permclass_entity",
					"permclass.id,permclass.number",
					new QFilter[]{permClassFilter});
			// Checked before the transaction writes the row. So exists is false only on the first
			// save of a template, and the default distribution under CM016 runs just that once.
			boolean exists = QueryServiceHelper.exists("bcm_templateentity", Long.valueOf(getTemplateModel().getId()));
			try (TXHandle tx = TX.required("bcm_template_save")) {
				try {
					this.saveTemplateCellRecords(template, changeFormulaCellIds, changeLockCellIds);
					// 保存模板关联方案
					TemplateExtendModelRefUtil.saveExtModelRefTemplate(spreadManager, this.getTemplateModel());

					// The id is read before the delete so saveBopOfTemplate still gets it. The row
					// is then removed and rewritten under the same key inside one transaction, so
					// a failure anywhere rolls back the delete too.
					long templateid = t.getLong("id");
					BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});

					SpreadLanguageService.saveCellMultiLanguage(spreadManager, template.getId(), this.getModelId());

					template.setData(JsonSerializerUtil.toJson(spreadManager));

					BusinessDataWriter.save(t.getDataEntityType(), new Object[]{template.genDynamicObject()});

					this.saveBopOfTemplate(templateid);

					//默认维支持授权同步
					String isChangeDefault = this.getPageCache().get("isChangeDefault");
					if (isChangeDefault != null && isChangeDefault.equals(Boolean.TRUE.toString())) {
						// The default-auth flag is written to every version in the group, but only
						// when this template holds the highest version number. If the query
						// returns no row, maxVersion stays at this version and the update still
						// runs.
						String sql = "SELECT MAX(fversionnumber) AS version FROM T_BCM_Template WHERE fgroup=?";
						DataSet dataSet = DB.queryDataSet("version", BCMConstant.DBROUTE, sql, new Object[]{Long.valueOf(template.getGroup())});
						BigDecimal maxVersion = template.getVersionNumber();
						if (dataSet.hasNext()) {
							maxVersion = dataSet.next().getBigDecimal("version");
						}
						if (maxVersion.compareTo(template.getVersionNumber()) == 0) {
							sql = "update T_BCM_Template SET fhasdefaultauth=? WHERE fgroup=?";
							DB.update(BCMConstant.DBROUTE, sql, new Object[]{Boolean.valueOf(template.getIsDefaultHasAuth()), Long.valueOf(template.getGroup())});
						}
					}

					kd.fi.bcm.business.util.TemplateUtil.saveTemplateMemberInfo(template, spreadCopy);
					// (报表模板)权限保存
					PermClassEntityHelper.savePermClass(t);

					LinkageMappingUtil.setLinkTagForTemplateModels(this.getModelId(),
							Lists.newArrayList(this.getTemplateModel()));
					if (!template.isSaveByDim()) {
						boolean flag = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM016");
						if (flag && !exists) {
							this.defautDistribu();
							AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(getModelId()));
						}
					}
					TemplateServiceHelper.removeTemplateModelCacheByIds(this.getModelId(), new Object[]{template.getId()});
					AutoFloatUtil.clearTemplateAlternateFloatCache(template, this.getSpreadModel());
					ReportRedisCache.removeSenceTemplatesCache(getModelId(), template.getId());
				} catch (Throwable e) {
					tx.markRollback();
					if (null != isNew) {
						this.writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), ResultStatusEnum.FAIL.getName());
					}
					throw e;
				}
			}

			if (DefaultPageDimSettingUtil.isChangeforPageSetting(this.getTemplateModel())) {
				this.getView().showTipNotification(ResManager.loadKDString("公式取数设置的默认页面维成员不在模板页面维范围内，请重新设置公式取数默认页面维。",
						"MultiViewTemplateProcess_43", "fi-bcm-formplugin"));
			}
			SpreadUtils.updateCellOnUnchangeState(spreadManager.getBook(), false);
			this.getPageCache().remove("formulaedit");
			this.getPageCache().remove("isModified");

			this.cacheTemplateModel();
			this.cacheSpreadModel();
			this.writeOperationLog(getOperationSave(), template.getNumber(), template.getName(),
					ResultStatusEnum.SUCCESS.getName());

			// 权限分配日志
			String bizAppId = this.getBizAppId();
			DataPermLogHelper.saveDataPermissionLogs(template.getModelId(), template.getNumber(),
					(DynamicObject) template.getPermClass(), dynamicObject,
					DataPermLogMultiLangEnum.DistributeObject_TEMPLATE, log, bizAppId);
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiViewTemplateProcess_38",
					"fi-bcm-formplugin"));
			SpreadClientInvoker.invokeSetSheetNameMethod(this.getClientViewProxy(), "template_spread",
					temName);

			// The window closes only after a successful save when the close_window flag is set in
			// the page cache.
			if (isTrueFlagInCache("close_window")) {
				this.getView().close();
			}
		}
		// Early returns above skip this, so only saves that pass validation are timed.
		long cost = System.currentTimeMillis() - start;
		BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.TEMPLATE_SAVE, ImmutableMap.of("TempNum", this.getTemplateModel().getNumber()), cost);
	}

}
