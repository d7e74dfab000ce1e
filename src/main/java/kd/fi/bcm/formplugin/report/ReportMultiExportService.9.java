package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportMultiExportService implements Serializable, ISupportGZip {

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
	protected DynamicObject process;
	public DynamicObject scene;
	protected DynamicObject cyDy;

	protected DynamicObject scene_view;

	/**
	 * Keyed by currency number so each currency member is loaded at most once per service
	 * instance.
	 */
	protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);

	protected boolean isFormula = false;

	/**
	 * "0" means name, "1" number, "2" name and number, "4" simple name. Any other value clears the
	 * display pattern.
	 */
	protected String floatdispay = "1";

	/**
	 * 公共维度、非公共维度map
	 */
	Map<String, DynamicObject> dimNum2Items = new HashMap<String, DynamicObject>(16);
	/**
	 * 个性化筛选的公共维度
	 */
	protected Map<String, DynamicObject> defDimNum2Items = new HashMap<String, DynamicObject>(16);

	protected FileContext fileContext = new FileContext();

	boolean isCsl = true;

	long modelId = 0L;
	DynamicObject cyObj_view = null;

	String cube = null;

	public TempReportInfo tempReportInfo;

	/**
	 * 获取公共维度的显示筛选信息
	 *
	 * @param currenctfp
	 * @return
	 */
	private List<DynamicObject> getCommonFilter(FYPeriodPair currenctfp, DynamicObject orgDy, boolean isViewEntity) {
		// 填充公共维度筛选信息集合。
		DynamicObject currency;
		// Always returns scene, year, period and currency, in that order. Also sets cyDy and fills
		// cyNumber2Dy.
		final String selectProperties = "id,number,name,dimension,dimension.membermodel,dimension.number";
		// Must run first so that scene is set before it is added to the result.
		initSceneDy();
		DynamicObject year = currenctfp.getFy();
		DynamicObject period = currenctfp.getPeriod();

		// A personalised Currency filter wins. It is cached under the view currency number, so
		// later lookups of that number return it.
		if (defDimNum2Items.get("Currency") != null) {
			currency = defDimNum2Items.get("Currency");
			final String cyNumber = cyObj_view.getString("number");
			cyNumber2Dy.put(cyNumber, currency);
		} else if (cyObj_view.getString("number").equals("EC") || cyObj_view.getString("number").equals("DC")) {
			// 条线转换
			long orgId = tempReportInfo.getOrgInfo().storageIds2sID.get(orgDy.getLong("id"));
			// The org must have an entry in storageIds2sID: the lookup above unboxes into a long,
			// so a missing org throws NullPointerException. EC and DC are translated to the org's
			// concrete currency number here.
			String cyNum = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, process.getString("number"),
					cyObj_view.getString("number"), 0L, 0L).p2;
			// Only view-entity exports use the translated number. Otherwise EC or DC itself is
			// both the cache key and the member loaded.
			final String cyNumber = isViewEntity ? cyNum : cyObj_view.getString("number");
			if (cyNumber2Dy.get(cyNumber) == null) {
				QFilter f = new QFilter("number", "=", cyNumber);
				f.and(new QFilter("model", "=", modelId));
				// loadSingle can return null. Because the cache test is get() == null, a null
				// entry is looked up again on the next call.
				currency = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", selectProperties,
						new QFilter[] { f });
				cyNumber2Dy.put(cyNumber, currency);
			} else {
				currency = cyNumber2Dy.get(cyNumber);
			}

		} else {
			final String cyNumber = cyObj_view.getString("number");
			if (cyNumber2Dy.get(cyNumber) == null) {
				currency = BusinessDataServiceHelper.loadSingle(cyObj_view.getLong("id"),
						"bcm_currencymembertree", selectProperties);
				cyNumber2Dy.put(cyNumber, currency);
			} else {
				currency = cyNumber2Dy.get(cyNumber);
			}
		}
		List<DynamicObject> dys = new ArrayList<DynamicObject>(10);
		// 获取币种的默认值
		cyDy = currency;
		dys.add(scene);
		dys.add(year);
		dys.add(period);
		dys.add(currency);
		return dys;
	}

	/**
	 * Any exception, such as a missing view currency, is logged and treated as false.
	 */
	public boolean isEC(DynamicObject orgDy) {
		try {
			if (cyObj_view.getString("number").equals("EC") || cyObj_view.getString("number").equals("DC")) {
				return true;
			} else if (!cyObj_view.getString("number").equals(orgDy.getString("currency.number"))) {
				return false;
			}
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * 初始化Scene
	 */
	protected void initSceneDy() {
		// scene is loaded only while it is null. A Scenario entry in dimNum2Items overrides it on
		// every call.
		final String selectProperties = "id,number,name,dimension,dimension.membermodel";
		DynamicObject sceneDy = scene_view;
		if (scene == null) {
			scene = BusinessDataServiceHelper.loadSingleFromCache(sceneDy.getLong("id"),
					"bcm_scenemembertree", selectProperties);
		}
		if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
			scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
		}
	}

	public Map<String, Pair<String, Long>> getCommonFilterMap(DynamicObject orgDy, FYPeriodPair currenctfp) {
		Map<String, Pair<String, Long>> commonFilterMap = new HashMap<String, Pair<String, Long>>(16);
		JSONObject dims = collectDimensionInfo(orgDy, currenctfp, true);
		for (Map.Entry<String, Object> entry : dims.entrySet()) {
			JSONObject item = (JSONObject) entry.getValue();
			commonFilterMap.put(entry.getKey(), Pair.onePair(item.getString("number"), item.getLong("id")));
		}
		String modelNumber = MemberReader.findModelNumberById(modelId);
		// Added after the loop, so it replaces any bcm_model key coming from dims.
		commonFilterMap.put("bcm_model", Pair.onePair(modelNumber, modelId));
		return commonFilterMap;
	}

	public SpreadManager getSpreadModel(TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {
		// Rebuilt from the template's stored data on each call, then filtered for this org and
		// period.
		SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
		initSpreadFilter(spm, temp, orgDy, currenctfp);
		return spm;
	}

	/**
	 * 自动扩展浮动维
	 *
	 * @return
	 */
	protected AutoFloatWithoutViewHandle autoFloat(long orgId, String orgNum, SpreadManager sm, TemplateModel templateModel,
			FYPeriodPair currenctfp) {
		ExtReportViewHandle viewHandle = new ExtReportViewHandle();
		String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
		AutoFloatUtil.clearOldSeqInfo(sm);
		ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, sm, templateModel, viewHandle);

		// The model-level cell limit replaces the sheet's default, and size checking is switched
		// off for export.
		Long exportSheetSize = ParamSettingServiceHelper.getInt(getModelId(), "exportSheetCellMaxLimit");
		sm.getBook().getSheet(0).setMaxCellSize(exportSheetSize.intValue());
		sm.getBook().getSheet(0).setUnCheckSize(true);
		AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, templateModel);
		impl.setModelId(modelId);

		// Any area with extend info marks the file as floating. The loop below also marks it when
		// base points exist.
		for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getExtendInfo() != null) {
				fileContext.setFloat(true);
				break;
			}
		}

		if ("0".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
		} else if ("1".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
		} else if ("2".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
		} else if ("4".equals(floatdispay)) {
			// 智能简称
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
		} else {
			impl.setFloatDisplayPattern(null);
			modelHandle.setFloatDisplayPattern(null);
		}
		impl.setRelaMembSupplier(getOrgRelaMembSupplier(orgId, orgNum));

		// 兼容日期浮动
		impl.setPeriodSupplier(new PeriodRelaMembSupplier(cube, currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"),
				scene.getString("number")));
		impl.setSceneNumber(getScene_view().getString("number"));

		// 判断是否为浮动表
		for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
				continue;
			}
			for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
				fileContext.setFloat(true);
				// 判断是否为横向
				AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
			}
		}

		// The org must be present in getId2OrgDys, or this line throws NullPointerException.
		impl.setOrgSchemeId(tempReportInfo.getId2OrgDys().get(orgId).getLong("cslscheme.id"));

		// With isextfloatsplit on, extension reports load into sm right away. Otherwise the handle
		// is passed to impl and used during autoFloat.
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isextfloatsplit")) {
			modelHandle.autoLoadExtReport(sm, getOrgRelaMembSupplier(orgId, orgNum), null);
		} else {
			impl.setExtModelHandle(modelHandle);
		}
		impl.setCurrentOrgInfo(Pair.onePair(orgId, orgNum));
		// All setters above must run before this call, which performs the expansion.
		impl.autoFloat(isCsl, orgNum);
		return impl;
	}

	/**
	 * 工作日下，查找本期和上期所在模板行列，并重新设置
	 *
	 * @param spreadModel
	 * @param currentPeriod
	 * @return
	 */
	public Boolean initCellPeriod(SpreadManager spreadModel, String currentPeriod) {
		// 获取上期
		String lastPeriod = ThreadCache.get(currentPeriod + "'s lastperiod", () -> {
			Optional<String> opt = PeriodUtils.getLastPeriod(cube, currentPeriod, false);
			if (opt.isPresent()) {
				return opt.get();
			}
			return null;
		});
		if (lastPeriod == null) {
			// With no previous period, LastPeriod resolves to the current period itself.
			lastPeriod = currentPeriod;
		}
		// 可能行或者列上有上期 期初数
		// 是否存在跨年上期的标识。
		Boolean isExistJanLastPeirod = Boolean.FALSE;
		// The result is TRUE only when the current period is the first one and at least one
		// LastPeriod placeholder exists. That combination marks a last period that crosses into
		// the previous year.
		Boolean isFirstPeriod = PeriodUtils.isFirstPeriod(getModelNumber(), currentPeriod);
		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
			Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
			if (value.v != null) {
				for (IDimension d : value.v.getDimensions()) {
					if (d.getNumber().equals("Period")) {
						for (IDimMember m : d.getMembers()) {
							if (m != null && m.getNumber().equals("CurrentPeriod")) {
								// Placeholders are overwritten in the shared spread model. A
								// second call finds no CurrentPeriod or LastPeriod left to
								// resolve.
								m.setNumber(currentPeriod);
							} else if (m != null && m.getNumber().equals("LastPeriod")) {
								if (!isExistJanLastPeirod && isFirstPeriod) {
									isExistJanLastPeirod = Boolean.TRUE;
								}
								m.setNumber(lastPeriod);
							}
						}
					}
				}
			}
			if (value.k != null) {
				for (IDimension d : value.k.getDimensions()) {
					if (d.getNumber().equals("Period")) {
						for (IDimMember m : d.getMembers()) {
							if (m != null && m.getNumber().equals("CurrentPeriod")) {
								m.setNumber(currentPeriod);
							} else if (m != null && m.getNumber().equals("LastPeriod")) {
								if (!isExistJanLastPeirod && isFirstPeriod) {
									isExistJanLastPeirod = Boolean.TRUE;
								}
								m.setNumber(lastPeriod);
							}
						}
					}
				}
			}
		}

		return isExistJanLastPeirod;
	}

	/**
	 * 日历模式下，查找本年和上年所在模板行列，并重新设置
	 *
	 * @param spreadModel
	 * @param currentYear
	 */
	public void initCellYear(SpreadManager spreadModel, String currentYear) {
		// 获取上年
		String lastYear = ThreadCache.get(currentYear + "'s last year", () -> {
			Optional<String> opt = PeriodUtils.getLastYear(cube, currentYear);
			if (opt.isPresent()) {
				return opt.get();
			}
			return null;
		});
		if (lastYear == null) {
			// With no previous year, LastYear resolves to the current year itself.
			lastYear = currentYear;
		}

		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
			Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
			if (value.k != null) {
				for (IDimension d : value.k.getDimensions()) {
					if (d.getNumber().equals("Year")) {
						for (IDimMember m : d.getMembers()) {
							if (m != null && m.getNumber().equals("CurrentYear")) {
								m.setNumber(currentYear);
							} else if (m != null && m.getNumber().equals("LastYear")) {
								m.setNumber(lastYear);
							}
						}
					}
				}
			}
			if (value.v != null) {
				for (IDimension d : value.v.getDimensions()) {
					if (d.getNumber().equals("Year")) {
						for (IDimMember m : d.getMembers()) {
							if (m != null && m.getNumber().equals("CurrentYear")) {
								m.setNumber(currentYear);
							} else if (m != null && m.getNumber().equals("LastYear")) {
								m.setNumber(lastYear);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 动态客户端配置
	 *
	 * @param tmplModel
	 * @param spreadModel
	 * @param year
	 * @param period
	 * @param report
	 * @param currentOrg
	 * @return
	 */
	private Pair<List<Map<String, Object>>, List<Map<String, Object>>> createClientValuesConfig(TemplateModel tmplModel,
			SpreadManager spreadModel, DynamicObject year, DynamicObject period, DynamicObject report,
			DynamicObject currentOrg) {
		// cellValues holds values to set, including nulls to clear. cellFValues holds formula
		// cells.
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(10);
		List<Map<String, Object>> cellFValues = new ArrayList<Map<String, Object>>(10);

		// Each base point becomes a float rectangle. A vertical one keeps the area's columns over
		// its own rows. For example, area columns 0-5 and base point rows 3-4 give columns 0-5,
		// rows 3-4. A horizontal one does the reverse.
		List<RangeModel> floatRangeModels = new ArrayList<>(10);
		if (spreadModel.getAreaManager() != null) {
			for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
				// Extended areas are skipped, so they add no float ranges.
				if (positionInfo.getExtendInfo() != null) {
					continue;
				}
				RangeModel posRangeModel = new RangeModel(positionInfo.getAreaRange());
				for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
					RangeModel baseRangeModel = new RangeModel(basePoint.getDynaRange());
					if (basePoint.isDirectHoriz()) {
						floatRangeModels
								.add(new RangeModel(baseRangeModel.getX_start(), baseRangeModel.getX_end(),
										posRangeModel.getY_start(), posRangeModel.getY_end()));
					} else {
						floatRangeModels
								.add(new RangeModel(posRangeModel.getX_start(), posRangeModel.getX_end(),
										baseRangeModel.getY_start(), baseRangeModel.getY_end()));
					}
				}

			}
		}
		// Bounds are inclusive on both row and column.
		Predicate<Cell> testFloatCell = cell -> {
			for (RangeModel rangeModel : floatRangeModels) {
				if (cell.getRow() >= rangeModel.getY_start() && cell.getRow() <= rangeModel.getY_end()
						&& cell.getCol() >= rangeModel.getX_start() && cell.getCol() <= rangeModel.getX_end()) {
					return true;
				}
			}
			return false;
		};
		Sheet sheet = spreadModel.getBook().getSheet(0);
		// When CM075 is on, every formula cell entry is flagged with "rf" = "1".
		boolean cm075 = ParamSettingServiceHelper.getBoolean(getModelId(), "CM075");
		sheet.iteratorCells(cell -> {
			if (cell.getFormula() != null) {
				boolean isOnlyExcel = cell.hasFormula() ? TempFormulaUtil.checkIsOnlyExcel(cell.getFormula().toLowerCase(Locale.ENGLISH)) : false;

				Map<String, Object> e = new HashMap<String, Object>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				String cellValue = "";
				// Lower-casing with Locale.ENGLISH keeps the prefix checks case-insensitive
				// whatever the default locale.
				if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
					cellValue = dealRPTFormula(tmplModel, year, period, report, currentOrg, cell, cellValue);
					cell.setValue(cellValue);
					if (cm075) {
						e.put("rf", "1");
					}
				} else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
					// Drops the first five characters and the last one. For a formula of length 10
					// this keeps characters 5 to 8.
					String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
					cellValue = ss + " " + currentOrg.getString("name");
					cell.setValue(cellValue);
					if (cm075) {
						e.put("rf", "1");
					}
				} else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.DATE.getFormlua())) {
					String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
					cellValue = ss + " " + year.getString("name") + period.getString("name");
					cell.setValue(cellValue);
					if (cm075) {
						e.put("rf", "1");
					}
				} else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
					cellValue = dealCurrencyFormula(year, period, currentOrg, cell);
					cell.setValue(cellValue);
					if (cm075) {
						e.put("rf", "1");
					}
				} else {
					// Non-Excel formula cells are always listed. Their value is sent only for MD
					// data cells or in formula mode.
					if (!isOnlyExcel) {
						cellFValues.add(e);

						if (cell.isMdDataDomain() || isFormula) {
							e.put("v", cell.getValue());
						}
						if (cm075) {
							e.put("rf", "1");
						}
						if (isFormula) {
							e.put("f", cell.getFormula());
						}
					} else {
						cellFValues.add(e);

						// 针对excel公式表
						if (testFloatCell.test(cell) || !isSaveByDim()) {
							e.put("f", cell.getFormula());
						}
					}
				}
				// Only the four text-formula branches set cellValue. Other formula cells appear
				// only in cellFValues.
				if (!cellValue.isEmpty()) {
					e.put("v", cellValue);
					cellValues.add(e);
				}
			}
			// 根据具体情况清理单元格
			if ((cell.getUserObject("onceuse") != null)) {
				Map<String, Object> e = new HashMap<String, Object>(3);

				e.put("v", null);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				cellValues.add(e);
			}
		});

		Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = Pair.onePair(cellValues, cellFValues);
		return pair;
	}

	/**
	 * 处理货币公式
	 * 
	 * @param year
	 * @param period
	 * @param currentOrg
	 * @param cell
	 * @return
	 */
	public String dealCurrencyFormula(DynamicObject year, DynamicObject period, DynamicObject currentOrg, Cell cell) {
		// Drops the first nine characters and the last one of the formula.
		String ss = cell.getFormula().substring(9, cell.getFormula().length() - 1);
		String curname = cyObj_view.getString("name");
		// The comparison is against a localized label, so it only matches when the view currency
		// name was stored in the current language. A match is replaced by the org's currency for
		// this year and period.
		if (ResManager.loadKDString("默认币", "ReportMultiExportService_2", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
			DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(currentOrg.getLong("id"),
					year.getString("number"), period.getLong("id"));
			if (cur != null) {
				curname = cur.getString("name");
			}
		}
		if (ResManager.loadKDString("人民币", "ReportMultiExportService_3", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
			curname = ResManager.loadKDString("元", "ReportMultiExportService_4", "fi-bcm-formplugin", new Object[0]);
		}
		String cellValue = ss + " " + curname;
		return cellValue;
	}

}
