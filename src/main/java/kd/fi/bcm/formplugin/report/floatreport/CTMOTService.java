/*
 * Expands a float report's spreadsheet and fills it with data, and loads a template's spread with
 * a dimension filter applied. autoFloat sets up a model handle and a float implementation, then
 * caches the horizontal float flag of every base point. It clears old sequence info, runs the
 * float, and refreshes data through an organization supplier and, when query parameters are given,
 * a period supplier. It then clears empty rows and columns and rebuilds the sequence column. In
 * snapshot mode the float and refresh results are collected into the returned snapshot model;
 * otherwise an empty model is returned.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.report.RptVerDataSnapshotModel;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.querydata.ReportRowDataQueryParam;
import kd.fi.bcm.formplugin.report.util.ReportDataUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 新的排布方案
 */
public class CTMOTService {

	/**
	 * Delegates with no query parameters, so the data refresh runs without a period supplier.
	 */
	public static void autoFloat(String cube, long modelId, boolean isCsl, long orgId, String orgNum, SpreadManager sm, final TemplateModel templateModel) {
		autoFloat(cube, modelId, isCsl, orgId, orgNum, sm, templateModel, null);
	}

	/**
	 * Delegates in non-snapshot mode and discards the returned model, which is empty in that mode
	 * anyway.
	 */
	public static void autoFloat(String cube, long modelId, boolean isCsl, long orgId, String orgNum, SpreadManager sm, final TemplateModel templateModel,
								 ReportRowDataQueryParam param) {
		autoFloat(cube, modelId, isCsl, orgId, orgNum, sm, templateModel, param, false);
	}
	
	public static RptVerDataSnapshotModel autoFloat(String cube, long modelId, boolean isCsl, long orgId, String orgNum, SpreadManager sm, final TemplateModel templateModel,
			 ReportRowDataQueryParam param, boolean isDataSnapshot) {
		ExtReportViewHandle viewHandle = new ExtReportViewHandle();
		String modelShowNumber = MemberReader.findModelSNumberById(modelId);
		ExtReportModelHandle modelHandle = new ExtReportModelHandle(modelId, modelShowNumber, sm, templateModel, viewHandle);
		AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, templateModel);
		impl.setModelId(modelId);
		impl.setRelaMembSupplier(getOrgRelaMembSupplier(modelId, orgId, orgNum));
		// Base points with a null or empty list are skipped; each remaining base point's
		// isDirectHoriz flag is passed to a static cache on AutoFloatWithoutViewHandle before
		// floating starts.
		Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
		for (PositionInfo positionInfo : postionInfoSet) {
			if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
				continue;
			}
			List<BasePointInfo> basePoints = positionInfo.getBasePoints();
			for (BasePointInfo basePointInfo : basePoints) {
				AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
			}
		}
		// Sequence info from an earlier run is cleared before floating, and rebuilt by
		// reGenerateSeqCol at the end.
		AutoFloatUtil.clearOldSeqInfo(sm);
		impl.setExtModelHandle(modelHandle);
		// Only the non-snapshot path sets the scene number; the snapshot branch below sets its own
		// period supplier and no scene number.
		if (param != null && !isDataSnapshot) {
			PeriodRelaMembSupplier periodSupplier = new PeriodRelaMembSupplier(cube, param.getYear(), param.getPeriod(), param.getSceneNum());
			impl.setPeriodSupplier(periodSupplier);
			impl.setSceneNumber(param.getSceneNum());
		}
		// This empty model is what callers get back unless the snapshot branch runs.
		RptVerDataSnapshotModel snapshotModel = new RptVerDataSnapshotModel();
		// Snapshot mode needs param; with isDataSnapshot true but param null, the ordinary float
		// and refresh run instead and the empty model is returned.
		if(isDataSnapshot && param!=null) {
    		PeriodRelaMembSupplier periodSupplier = new PeriodRelaMembSupplier(cube, param.getYear(), param.getPeriod(), param.getSceneNum());
    		impl.setPeriodSupplier(periodSupplier);
    		// The cell sets come from refleshGetDataSnapshot with a new org supplier and the same
    		// period supplier; the current spread filter is stored alongside them.
    		snapshotModel = impl.autoFloat(isCsl, orgNum,true);
    		snapshotModel.setCellSets(new ReportDataRefleshService().refleshGetDataSnapshot(sm, cube,
    				getOrgRelaMembSupplier(modelId, orgId, orgNum), periodSupplier));
    		snapshotModel.setFilterView(sm.getFilter());
		}
		else {
			impl.autoFloat(isCsl, orgNum);
			// Without param the refresh runs with a null period supplier, so only the organization
			// is resolved for it.
			if (param != null) {
				PeriodRelaMembSupplier periodSupplier = new PeriodRelaMembSupplier(cube, param.getYear(), param.getPeriod(), param.getSceneNum());
				new ReportDataRefleshService().reflesh(sm, cube, getOrgRelaMembSupplier(modelId, orgId, orgNum), periodSupplier);
			} else {
				new ReportDataRefleshService().reflesh(sm, cube, getOrgRelaMembSupplier(modelId, orgId, orgNum), null);
			}
		}
		// Empty rows and columns are cleared after the data refresh; the sequence column is then
		// regenerated over the rows that remain.
		TemplateFloatUtil.clearNoDataRC(sm);
		AutoFloatUtil.reGenerateSeqCol(sm);
		return snapshotModel;
	}

	/**
	 * The template is loaded by the id field of templateDy; only spm, that template and dimMap
	 * decide the filter.
	 */
	public static void setSpreadFilter(long modelID, SpreadManager spm, DynamicObject templateDy, Map<String, String> dimMap) {
		TemplateModel template = ModelDataProvider.getTemplateModel(templateDy.getLong("id"));
		ReportDataUtil.setSpreadFilter(spm, template, dimMap);
	}

	/**
	 * 初始化spread
	 * 
	 * @param tmpId
	 *            模板id
	 * @param dimMap
	 *            报表保存/启动scope串
	 */
	public static Pair<SpreadManager, TemplateModel> getAndInitSpread(Long tmpId, Map<String, String> dimMap) {
		TemplateModel template = ModelDataProvider.getTemplateModel(tmpId);
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
		ReportDataUtil.setSpreadFilter(sm, template, dimMap);
		return Pair.onePair(sm, template);
	}

	/**
	 * A non-empty rptData replaces the template's stored layout as the spread source; null or ""
	 * falls back to the template's own data.
	 */
	public static Pair<SpreadManager, TemplateModel> getAndInitSpread(Long tmpId, String rptData, Map<String, String> dimMap) {
		TemplateModel template = ModelDataProvider.getTemplateModel(tmpId);
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
		if (StringUtils.isNotEmpty(rptData)) {
			sm = JsonSerializerUtil.toSpreadManager(rptData);
		} else {
			sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
		}
		ReportDataUtil.setSpreadFilter(sm, template, dimMap);
		return Pair.onePair(sm, template);
	}

	/**
	 * Builds a new organization supplier on each call; autoFloat calls it once for the float
	 * handle and again for each data refresh.
	 */
	protected static IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long modelId, long orgId, String orgNum) {
		return new OrgRelaMembSupplier(orgId, orgNum, modelId);
	}

}
