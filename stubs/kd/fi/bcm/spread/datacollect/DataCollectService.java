// Stand-in for the application's data collection engine (kd.fi.bcm.spread.datacollect): it collects the cube data of
// the templates of each organisation by their formulas. For each organisation/template pair of the context it takes the
// template's stored sheet with the org's scenario, year and period on its page (the collection's default process,
// currency and audit trail where the template fixes none), calculates the sheet's formula data cells (the report
// information functions left alone) with ReportCalculateHelper in the org's calculation context, and writes the
// calculated values (those alone) into the cube at the cells' members through the report save (MDDataHandleService,
// handed the data collection source J1 as the project's saves hand theirs; the cube stand-in keeps no source). The pair
// ends executed (a template without a stored sheet has nothing to collect), or interrupted (BREAK) with an error log
// for each cell that could not be calculated or written. A batch with a group keeps its progress record
// (bcm_collectrecord: count pairs, remainder still to end, counted down as each pair ends). It applies no collection
// order, recollection or clearing of data before collecting.
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportDataUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper.CalculateError;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class DataCollectService {

    private final DCContext ctx;

    public DataCollectService(DCContext ctx) {
        this.ctx = ctx;
    }

    public void excute() {
        long group = ctx.getGroup() == null ? 0L : ctx.getGroup();
        String cube = ctx.getModel().getNumber();
        List<DynamicObject> logs = new ArrayList<>(16);
        List<String> modelDims = DimensionServiceHelper.getDimensionNumListByModel(MemberReader.findModelIdByNum(cube));
        DynamicObject progress = ctx.getGroup() == null ? null : newProgress(group);
        for (Map.Entry<Long, Long> pair : ctx.getDataCollectRowsByOrg().entries()) {
            Long orgId = pair.getKey();
            Long templateId = pair.getValue();
            List<CalculateError> errors = new ArrayList<>(4);
            try {
                SpreadManager sm = SpreadMemUtil.querySpreadManager(templateId);
                if (sm != null) {
                    Map<String, String> dimMap = new LinkedHashMap<>(8);
                    dimMap.put("Entity", MemberReader.findEntityMemberById(cube, orgId).getNumber());
                    dimMap.put("Scenario", ctx.getScenario().getNumber());
                    dimMap.put("Year", ctx.getFy().getNumber());
                    dimMap.put("Period", ctx.getPeriod().getNumber());
                    ReportDataUtil.setSpreadFilter(sm, ModelDataProvider.getTemplateModel(templateId), dimMap);
                    for (String dim : new String[]{"Process", "Currency", "AuditTrail"}) {
                        dimMap.put(dim, DataCollectUtil.getDefautMem(cube, dim, orgId).getNumber());
                    }
                    fixPageMembers(sm, modelDims, dimMap);
                    collect(sm, cube, ctx.getModel().getId(), orgId, errors);
                }
            } catch (RuntimeException e) {
                errors.add(new CalculateError("", "", DataCollectUtil.getErrorMsg(e)));
            }
            record(errors, ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId(),
                    orgId, templateId, group, logs);
            if (progress != null) {
                countDown(progress);
            }
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /** The batch's progress record (bcm_collectrecord): all its pairs still to end, started now by the current user. */
    private DynamicObject newProgress(long group) {
        DynamicObject progress = BusinessDataServiceHelper.newDynamicObject("bcm_collectrecord");
        progress.set("model", ctx.getModel().getId());
        progress.set("scenario", ctx.getScenario().getId());
        progress.set("year", ctx.getFy().getId());
        progress.set("period", ctx.getPeriod().getId());
        progress.set("group", group);
        progress.set("count", ctx.getDataCollectRowsByOrg().size());
        progress.set("remainder", ctx.getDataCollectRowsByOrg().size());
        progress.set("creator", RequestContext.get().getCurrUserId());
        progress.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{progress});
        return progress;
    }

    /** A pair of the batch ended: one fewer left, and the end time once none is left. */
    private static void countDown(DynamicObject progress) {
        int remainder = progress.getInt("remainder") - 1;
        progress.set("remainder", remainder);
        if (remainder == 0) {
            progress.set("endtime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(new DynamicObject[]{progress});
    }

    /**
     * Calculates the formula data cells of the sheet (its filter holding the org, scenario, year, period and currency)
     * and writes them into the cube as data collection; the cells that could not be calculated or written go to
     * errors. Gives the number of cells calculated.
     */
    static int collect(SpreadManager sm, String cube, long modelId, long orgId, List<CalculateError> errors) {
        FilterView filter = sm.getFilter();
        String org = filter.getCommonFilterNum("Entity");
        String scenario = filter.getCommonFilterNum("Scenario");
        String fy = filter.getCommonFilterNum("Year");
        String period = filter.getCommonFilterNum("Period");
        String currency = filter.getCommonFilterNum("Currency");
        CalContext calCtx = new CalContext(cube, org, fy, period, scenario,
                currency != null ? currency : DataCollectUtil.getDefautMem(cube, "Currency", orgId).getNumber());
        Sheet sheet = sm.getBook().getSheet(0);
        List<String> calculated = ReportCalculateHelper.calculateSheet(sheet, calCtx, DataCollectService::isCollectCell,
                errors::add);
        // only the collected cells are written: other changed cells of the spread (a page's) keep their mark for later
        Set<String> axes = new HashSet<>(calculated);
        Set<Cell> collected = Collections.newSetFromMap(new IdentityHashMap<>(16));
        sheet.iteratorCells(cell -> {
            if (axes.contains(cell.getExcelAxis())) {
                collected.add(cell);
            }
        });
        ThreadCache.put("mdsave.ose", OlapSourceEnum.J1);
        try {
            VerifyResult vr = MDDataHandleService.save(sm, cube, new OrgRelaMembSupplier(orgId, org, modelId), null,
                    new PeriodRelaMembSupplier(cube, fy, period, scenario), false, collected::contains);
            if (!vr.isEmpty()) {
                errors.add(new CalculateError("", "", vr.toString()));
            }
        } finally {
            ThreadCache.remove("mdsave.ose");
        }
        return calculated.size();
    }

    /**
     * The pair's status from its errors (executed, or interrupted when there are any), and a log in logs for each
     * error.
     */
    static void record(List<CalculateError> errors, Long modelId, Long scenarioId, Long fyId, Long periodId, long orgId,
            Long templateId, long group, List<DynamicObject> logs) {
        DataCollectUtil.setCaculateStatus(errors.isEmpty() ? DataCollectRecordEnum.EXECUTED.index
                : DataCollectRecordEnum.BREAK.index, modelId, scenarioId, fyId, periodId, orgId, templateId, group);
        for (CalculateError error : errors) {
            logs.add(DataCollectServiceHelper.getLog(error.getDims(), templateId, orgId, 0, modelId, periodId, scenarioId,
                    fyId, error.getError(), error.getFormula()));
        }
    }

    /** A cube cell with a formula of the registered functions, not a report information one. */
    private static boolean isCollectCell(Cell cell) {
        String formula = cell.getFormula().toLowerCase(Locale.ENGLISH);
        return cell.isMdDataDomain() && TempFormulaUtil.checkFormulaExits(formula) && FormulaConstant.IGNORFORMULAS
                .stream().noneMatch(f -> formula.contains(f.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * Puts each given member on the sheet's page where the sheet fixes no member of that dimension of the model (its
     * dimensions modelDims).
     */
    private static void fixPageMembers(SpreadManager sm, List<String> modelDims, Map<String, String> members) {
        members.forEach((dim, number) -> {
            if (number == null || !modelDims.contains(dim) || sm.getFilter().isDimInCommonFilter(dim)) {
                return;
            }
            Dimension dimension = new Dimension(dim, dim, DimensionServiceHelper.getDimMembEntityNumByDimNum(dim));
            dimension.addMember(new DimMember(number, number, number, dimension));
            sm.getFilter().changePageDim(dimension);
        });
    }
}
