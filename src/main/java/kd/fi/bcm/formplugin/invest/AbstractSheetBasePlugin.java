package kd.fi.bcm.formplugin.invest;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;

/**
 * Base of the investment elimination paper pages. It holds the paper template (bcm_papertemplate) of
 * the tab shown and the paper's spreadsheet model, gives the org and period members through which the
 * cube's values are read, and runs the refresh: the sheet's cube cells are filled again for the
 * members it shows. The page keeps the tabs and gives the paper's model (getSpreadModel, cacheSpreadModel).
 */
public abstract class AbstractSheetBasePlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    /** Key of the paper spreadsheet control. */
    protected static final String SPREAD_REPORT = "report";

    private static final String PAPER_TEMPLATE = "bcm_papertemplate";

    protected TemplateModel template;

    protected SpreadManager spread;

    /** The tab the page shows, with the paper and the template it holds. */
    protected abstract ReportTabInfo getCurrentReportTabInfo();

    @Override
    public String getSpreadKey() {
        return SPREAD_REPORT;
    }

    /**
     * The paper template of the tab shown, read once until the page drops it; null while no tab
     * holds a template that exists.
     */
    public TemplateModel getTemplateModel() {
        if (template == null) {
            ReportTabInfo tab = getCurrentReportTabInfo();
            long templateId = tab == null ? 0L : LongUtil.toLong(tab.getTemplateId());
            DynamicObject row = templateId == 0L ? null : BusinessDataServiceHelper.loadSingle(templateId, PAPER_TEMPLATE);
            template = row == null ? null : TemplateModel.genImmutableModel(row);
        }
        return template;
    }

    /** Keeps the paper's current model for the page. */
    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    public Sheet getEffectiveSheet() {
        return getSpreadModel().getEffectiveSheet();
    }

    /**
     * Gives a model without a filter an empty one: a paper template fixes no member for the whole
     * sheet; the page's members come in as the user picks them.
     */
    protected void initSpreadFilter(SpreadManager sm) {
        if (sm == null || sm.getFilter() != null) {
            return;
        }
        sm.setFilter(new FilterView(new ViewPointDimDomain(), new PageDimDomain(), new FilterDimDomain()));
    }

    /** The org the paper shows: its id and number. */
    protected abstract Pair<Long, String> getCurrentOrgInfo();

    /**
     * The members the paper shows of the common dimensions (entity, scenario, year, currency,
     * period), by the field asked for ("id", "number" or "name").
     */
    protected abstract Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField);

    /**
     * The current org, a shared org replaced by the org it copies.
     */
    public Pair<Long, String> getRealOrgInfo() {
        Pair<Long, String> org = getCurrentOrgInfo();
        if (org == null || org.p1 == null) {
            return org;
        }
        Long baseId = TreeStructureServiceHelper.getEntityBaseMemberId(org.p1);
        if (baseId.equals(org.p1)) {
            return org;
        }
        return Pair.onePair(baseId, MemberReader.findEntityMemberById(getModelNumber(), baseId).getNumber());
    }

    public Long getEntityBaseMemberId(Object orgId) {
        return TreeStructureServiceHelper.getEntityBaseMemberId(LongUtil.toLong(orgId));
    }

    /**
     * The org members of the sheet as the cube keeps them, seen from the current org.
     */
    public IRelaMembSupplier<String, String> getOrgRelaMembSupplier() {
        Pair<Long, String> org = getCurrentOrgInfo();
        return new OrgRelaMembSupplier(org.p1, org.p2, getModelId());
    }

    /**
     * The year and period members of the sheet as the cube keeps them, for the year, period and
     * scenario the paper shows.
     */
    protected PeriodRelaMembSupplier getPeriodRelaMembSupplier() {
        Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
        return new PeriodRelaMembSupplier(getModelNumber(), toNumber(numbers.get(DimTypesEnum.YEAR)),
                toNumber(numbers.get(DimTypesEnum.PERIOD)), toNumber(numbers.get(DimTypesEnum.SCENARIO)));
    }

    private static String toNumber(Object number) {
        return number == null ? null : number.toString();
    }

    /**
     * Fills the sheet's cube cells again for the members it shows, then caches the model.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void refreshReport() {
        checkDimensionMembers();
        new ReportDataRefleshService().reflesh(getSpreadModel(), getModelNumber(), getOrgRelaMembSupplier(),
                (IRelaMembSupplier) getPeriodRelaMembSupplier());
        cacheSpreadModel();
    }

    /** Hook: checks the members of the sheet before a refresh. */
    protected void checkDimensionMembers() {
    }

    protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), cellValues);
    }

    public Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
        return SpreadEasyInvoker.packedUpdateCellMap(row, col, value);
    }
}
