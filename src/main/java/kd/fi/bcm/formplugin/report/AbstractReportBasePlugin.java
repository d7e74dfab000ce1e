package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.floatreport.ResultPageManager;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Base of the report pages. It holds the report's template model and spreadsheet model: the page
 * cache first, then the parameters the page was opened with, then the template's own layout. It
 * gives the member suppliers through which the data services read the sheet's org, currency and
 * period members, and it runs the refresh: float, fill, then the hooks the report pages fill in.
 */
public abstract class AbstractReportBasePlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /** Page cache key of the spread JSON (styles and layout) the client shows. */
    public static final String KEY_SPREAD_JSON = "KEY_SPREAD_JSON";

    /** Key of the report spreadsheet control. */
    protected static final String SPREAD_REPORT = "report";

    protected TemplateModel template;

    protected SpreadManager spread;

    @Override
    public String getSpreadKey() {
        return SPREAD_REPORT;
    }

    /**
     * The cached template, else the one of the "template_id" the page was opened with.
     */
    public TemplateModel getTemplateModel() {
        if (template == null) {
            String serial = getPageCache().get(KEY_TEMPLATE_MODEL);
            if (StringUtils.isNotEmpty(serial)) {
                template = getTemplateModelFromSerial(serial);
            } else {
                Object id = getView().getFormShowParameter().getCustomParam("template_id");
                TemplateModel model = id == null ? null : loadTemplateById(LongUtil.toLong(id));
                if (model != null) {
                    cacheTemplateModel(model);
                }
            }
        }
        return template;
    }

    public long getTemplateId() {
        return getTemplateModel().getId();
    }

    protected TemplateModel loadTemplateById(long templateId) {
        return TemplateUtil.getTemplateModel(templateId);
    }

    protected TemplateModel getTemplateModelFromSerial(String serial) {
        return (TemplateModel) deSerializedBytes(serial);
    }

    protected String toSerialTemplateModel(TemplateModel model) {
        return toByteSerialized(model);
    }

    public String getTemplateModelSerial() {
        return toSerialTemplateModel(getTemplateModel());
    }

    public void cacheTemplateModel(TemplateModel model) {
        template = model;
        getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(model));
    }

    /**
     * Report pages show the report layout of the template; the designer's pages show its template
     * layout.
     */
    protected boolean isTemplatePlugin() {
        return false;
    }

    /**
     * The cached model, else the one the page was opened with, else the template's report layout
     * (its template layout when it has none), else a new one. A model not taken from a cache
     * starts unchanged and is cached with its filter set.
     */
    public SpreadManager getSpreadModel() {
        if (spread != null) {
            return spread;
        }
        String schema = getPageCache().get(KEY_SPREAD_MODEL);
        if (StringUtils.isEmpty(schema)) {
            schema = (String) getFormCustomParam(KEY_SPREAD_MODEL);
        }
        boolean hasCache = true;
        if (StringUtils.isEmpty(schema)) {
            schema = isTemplatePlugin() ? getTemplateModel().getData() : getTemplateModel().getRptData();
            if (StringUtils.isEmpty(schema)) {
                schema = getTemplateModel().getData();
            }
            hasCache = false;
        }
        if (StringUtils.isNotEmpty(schema)) {
            spread = JsonSerializerUtil.toSpreadManager(schema);
        } else {
            spread = buildSpread(false);
        }
        if (!hasCache) {
            SpreadUtils.updateCellOnUnchangeState(spread.getBook(), false);
            initSpreadFilter(spread);
            cacheSpreadModel();
        }
        return spread;
    }

    /**
     * A new model named after the template (hasSpread false), or the current one with its filter
     * built again from the template (hasSpread true); it is cached at once.
     */
    protected SpreadManager buildSpread(boolean hasSpread) {
        SpreadManager sm;
        if (hasSpread) {
            sm = getSpreadModel();
            sm.setFilter(null);
        } else {
            sm = new SpreadManager(getTemplateModel().getName(), null);
        }
        spread = sm;
        initSpreadFilter(sm);
        cacheSpreadModel(sm);
        return sm;
    }

    public Sheet getEffectiveSheet() {
        return getSpreadModel().getEffectiveSheet();
    }

    public String toSerialSpreadModel(SpreadManager sm) {
        return JsonSerializerUtil.toJson(sm);
    }

    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    public void cacheSpreadModel(SpreadManager sm) {
        spread = sm;
        getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(sm));
    }

    /**
     * Gives a model without a filter the members the template fixes for the whole sheet: each
     * view point with its member, each page dimension with its first member (the current org
     * for an org page without members), each page property with the first member its
     * properties match and each filter dimension with its first member.
     */
    protected void initSpreadFilter(SpreadManager sm) {
        if (sm == null || sm.getFilter() != null) {
            return;
        }
        TemplateModel temp = getTemplateModel();
        ViewPointDimDomain view = new ViewPointDimDomain();
        PageDimDomain page = new PageDimDomain();
        FilterDimDomain filter = new FilterDimDomain();
        for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
            IDimension dim = ObjectConvertUtils.toIDimension(v.getDimension());
            dim.addMember(ObjectConvertUtils.toDimMember(v.getMember(), dim));
            view.addDimension(dim);
        }
        for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
            IDimension dim = ObjectConvertUtils.toIDimension(v.getDimension());
            IDimMember member;
            if (v.getMembers().isEmpty()) {
                member = "bcm_entitymembertree".equals(v.getDimension().getMemberEntityNumber()) ? initEntityMember(dim) : null;
            } else {
                Object[] obj = getMember(v.getMembers().get(0), dim);
                member = obj.length == 0 ? null : (IDimMember) obj[0];
            }
            if (member != null) {
                dim.addMember(member);
            }
            page.addDimension(dim);
        }
        for (PageDimPropEntry v : temp.getPagePropEntries()) {
            IDimension dim = ObjectConvertUtils.toIDimension(v.getDimension());
            if (v.getAllMembProperties() != null && !v.getAllMembProperties().isEmpty()) {
                DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(),
                        v.getAllMembProperties(), v.getDimension());
                if (members != null && !members.isEmpty()) {
                    dim.addMember(ObjectConvertUtils.toDimMember(members.get(0), dim));
                }
            }
            page.addDimension(dim);
        }
        for (FilterDimensionEntry v : temp.getFilterDimensionEntries()) {
            if (v.getMembers() == null || v.getMembers().isEmpty() || v.getMembers().get(0).isCustom()) {
                continue;
            }
            IDimension dim = ObjectConvertUtils.toIDimension(v.getDimension());
            Object[] obj = getMember(v.getMembers().get(0), dim);
            if (obj.length > 0) {
                dim.addMember((IDimMember) obj[0]);
                filter.addDimension(dim);
            }
        }
        sm.setFilter(new FilterView(view, page, filter));
    }

    /**
     * The member a template member stands for, with its id: {member, id}; empty when its scope
     * finds none. Direct and all children take the first child, siblings the first other child of
     * the same parent, the leaf and non-leaf scopes the first such member under it; any other
     * scope the member itself.
     */
    protected Object[] getMember(Member m, IDimension dim) {
        int scope = m.getScope();
        Long memberId = m.getId();
        String entity = m.getDataEntityNumber();
        DynamicObject dot;
        if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {
            dot = queryFirst(entity, new QFilter("parent", "=", memberId));
        } else if (scope == RangeEnum.VALUE_60.getValue()) {
            dot = queryFirst(entity, new QFilter("id", "=", memberId));
            dot = dot == null ? null : queryFirst(entity, new QFilter("parent", "=", dot.getLong("parent")),
                    new QFilter("id", "!=", memberId));
        } else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
            dot = queryFirst(entity, new QFilter("id", "=", memberId));
            String longNumber = dot == null ? null : dot.getString("longnumber");
            dot = longNumber == null ? null : queryFirst(entity,
                    new QFilter("longnumber", "like", longNumber + '!' + "%").or("longnumber", "=", longNumber),
                    new QFilter("model", "=", getModelId()),
                    new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue()));
        } else {
            IDimMember self = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
            self.setId(memberId);
            return new Object[] {self, memberId};
        }
        if (dot == null) {
            return new Object[0];
        }
        IDimMember member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simplename"), dim);
        member.setId(dot.getLong("id"));
        return new Object[] {member, dot.getLong("id")};
    }

    private DynamicObject queryFirst(String entity, QFilter... filters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,name,number,simplename,parent,longnumber",
                filters, "level,dseq", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The current org as a member of the given dimension, for an org page dimension the template
     * leaves open.
     */
    protected IDimMember initEntityMember(IDimension dim) {
        Pair<Long, String> org = getCurrentOrgInfo();
        if (org == null || org.p1 == null) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelNumber(), org.p1);
        IDimMember member = new DimMember(node.getName(), org.p2, node.getName(), dim);
        member.setId(org.p1);
        return member;
    }

    /**
     * Dimension number to member number of the members fixed for the whole sheet, as JSON.
     */
    public String getCommonFilterDimensionInfo() {
        return SerializationUtils.toJsonString(getSpreadModel().getFilter().getCommonFilterDim2MembNums());
    }

    /**
     * Every view point, page and filter dimension of the sheet has its member; else the first
     * open dimension is named in a tip.
     */
    public boolean checkFilterConditionIsAllFilled() {
        FilterView filter = getSpreadModel().getFilter();
        if (filter == null) {
            return false;
        }
        List<IDimension> dims = new ArrayList<>(filter.getViewPointDomain().getDimensions());
        dims.addAll(filter.getPageDomain().getDimensions());
        if (filter.getFilterDomain() != null) {
            dims.addAll(filter.getFilterDomain().getDimensions());
        }
        for (IDimension dim : dims) {
            if (dim.getMembers().isEmpty()) {
                getView().showTipNotification(String.format(ResManager.loadKDString("请选择%s维度成员。",
                        "AbstractReportBasePlugin_0", FI_BCM_FORMPLUGIN), dim.getName()));
                return false;
            }
        }
        return true;
    }

    /**
     * The org the sheet is opened on: id and number of the org member fixed for the whole sheet;
     * null while the sheet has no filter yet.
     */
    protected Pair<Long, String> getCurrentOrgInfo() {
        FilterView filter = getSpreadModel().getFilter();
        if (filter == null) {
            return null;
        }
        return Pair.onePair(filter.getCommonFilterId(PresetConstant.ENTITY_DIM),
                filter.getCommonFilterNum(PresetConstant.ENTITY_DIM));
    }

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
     * Whether the org changes from cell to cell (sits on the rows or columns) instead of being
     * fixed for the whole sheet.
     */
    protected boolean isOrgInRanks() {
        return !getSpreadModel().getFilter().isInCommonFilter(PresetConstant.ENTITY_DIM);
    }

    /**
     * The currency "EC" (the current org's own) or "PC" (its parent's) stands for: {number, name};
     * null for any other number or when the org has none.
     */
    protected String[] getECPCByNumber(String number) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(getModelNumber(), getCurrentOrgInfo().p1);
        if (CurrencyEnum.PC.getNumber().equals(number)) {
            org = org.getParent();
        } else if (!CurrencyEnum.EC.getNumber().equals(number)) {
            return null;
        }
        if (org == null || StringUtils.isEmpty(org.getCurrency())) {
            return null;
        }
        IDNumberTreeNode currency = MemberReader.findCurrencyMemberByNum(getModelNumber(), org.getCurrency());
        if (currency == null) {
            return null;
        }
        return new String[] {currency.getNumber(), currency.getName()};
    }

    /**
     * The currency member of this model that the org is bound to.
     */
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long fyearId, Long periodId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(getModelId(), orgId);
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number",
                new QFilter[] {new QFilter("model", "=", getModelId()), new QFilter("number", "=", org.getCurrency())});
    }

    public long queryDimensionId(long modelId, String dimNumber) {
        return MemberReader.getDimensionIdByNum(modelId, dimNumber);
    }

    /**
     * The org members of the sheet as the cube keeps them, seen from the current org.
     */
    public IRelaMembSupplier<String, String> getOrgRelaMembSupplier() {
        Pair<Long, String> org = getCurrentOrgInfo();
        return new OrgRelaMembSupplier(org.p1, org.p2, getModelId());
    }

    /**
     * The org members of the sheet as the cube keeps them, seen from the org of the view point
     * (the current org when the view point has none).
     */
    public OrgRelaMembSupplier getViewpointOrgRelaMembSupplier() {
        for (IDimension dim : getSpreadModel().getFilter().getViewPointDomain().getDimensions()) {
            if (PresetConstant.ENTITY_DIM.equals(dim.getNumber()) && !dim.getMembers().isEmpty()) {
                IDimMember org = dim.getMembers().get(0);
                IDNumberTreeNode node = MemberReader.findEntityMemberByNum(getModelNumber(), org.getNumber());
                return new OrgRelaMembSupplier(node.getId(), node.getNumber(), getModelId());
            }
        }
        return (OrgRelaMembSupplier) getOrgRelaMembSupplier();
    }

    public IRelaMembSupplier<String, String> getOrgTranECSupplier() {
        return new OrgECTranSupplier(getModelId());
    }

    /**
     * The year and period members of the sheet as the cube keeps them, for the year, period and
     * scenario fixed for the whole sheet.
     */
    protected PeriodRelaMembSupplier getPeriodRelaMembSupplier() {
        FilterView filter = getSpreadModel().getFilter();
        return new PeriodRelaMembSupplier(getModelNumber(), filter.getCommonFilterNum(PresetConstant.FY_DIM),
                filter.getCommonFilterNum(PresetConstant.PERIOD_DIM), filter.getCommonFilterNum(PresetConstant.SCENE_DIM));
    }

    /**
     * Floats the sheet, fills its fixed cells from the cube (the rows the refresh adds below an
     * extension area are inserted on the client too), then runs the page's after-refresh steps and
     * caches the model.
     */
    protected void refreshReport() {
        checkDimensionMembers();
        autoFloat();
        new ReportDataRefleshService().reflesh(getSpreadModel(), getModelNumber(), getOrgRelaMembSupplier(),
                (IRelaMembSupplier) getPeriodRelaMembSupplier());
        updateRowAndCol(new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, getSpreadModel().takeInsertedRows()));
        handleDebitCreditColum();
        afterRefreshData();
        setFloatF7Cell();
        enableControl();
        cacheSpreadModel();
    }

    /**
     * Sends the values of the sheet's cells to the client.
     */
    public void updateClientSpreadValues() {
        List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
        if (!cellValues.isEmpty()) {
            invokeSpreadUpdateValueMethod(cellValues);
        }
    }

    protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), cellValues);
    }

    /**
     * Takes the formula off every selected cell that has one and is not locked. Returns the
     * commands that clear them on the client; the value each such cell keeps goes into cellValues
     * and the update commands.
     */
    protected List<Map<String, Object>> judgeNeedClearFormula(Sheet sheet, SpreadSelector selector,
            List<Map<String, Integer>> selections, List<Map<String, Object>> cellValues) {
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        List<Map<String, Integer>> ranges = selections;
        if (ranges == null || ranges.isEmpty()) {
            ranges = new ArrayList<>(1);
            Map<String, Integer> range = new HashMap<>(4);
            range.put("row", selector.getStartRow());
            range.put("col", selector.getStartCol());
            range.put("rowCount", selector.getEndRow() - selector.getStartRow() + 1);
            range.put("colCount", selector.getEndCol() - selector.getStartCol() + 1);
            ranges.add(range);
        }
        for (Map<String, Integer> range : ranges) {
            for (int r = range.get("row"); r < range.get("row") + range.get("rowCount"); r++) {
                for (int c = range.get("col"); c < range.get("col") + range.get("colCount"); c++) {
                    Cell cell = sheet.getCell(r, c);
                    if (cell == null || !cell.hasFormula() || cell.isLock() || cell.getUserObject("lockFormula") != null) {
                        continue;
                    }
                    cell.setFormula(null);
                    formulas.add(SpreadEasyInvoker.packedFormulaCellMap(r, c, null));
                    Map<String, Object> value = packedUpdateCellMap(r, c, cell.getValue());
                    cellValues.add(value);
                    mergeInvokeUpdateValueCommands(value);
                }
            }
        }
        return formulas;
    }

    public Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
        return SpreadEasyInvoker.packedUpdateCellMap(row, col, value);
    }

    /**
     * Drops the data set caches of the extension areas kept for this page.
     */
    public void closeDataSetCache() {
        getPageCache().remove("datamodel2datasetcacheid");
        getPageCache().remove("datamodel2datasetcacheid4zero");
        getPageCache().remove("originRange2Cursors");
        ThreadCache.remove("datamodel2datasetcacheid");
        ThreadCache.remove("originRange2Cursors");
        ResultPageManager.clearCache(getPageCache(), getSpreadModel());
    }

    /** Hook: checks the members of the sheet before a refresh. */
    protected void checkDimensionMembers() {
    }

    /** Hook: floats the float areas of the sheet. */
    protected void autoFloat() {
    }

    /** Hook: fills the debit and credit columns after a refresh. */
    protected void handleDebitCreditColum() {
    }

    /** Hook: after the sheet's values are refreshed. */
    protected void afterRefreshData() {
    }

    /** Hook: marks the F7 cells of the float areas. */
    protected void setFloatF7Cell() {
    }

    /** Hook: locks or unlocks the sheet and the buttons for the report's state. */
    protected void enableControl() {
    }

    /** Hook: after the page is set up. */
    protected void afterInitPage() {
    }

    /** Hook: after the shortcut selection is set up. */
    protected void afterInitShortCut() {
    }

    /** Hook: registers the page's shortcut keys on the spreadsheet. */
    protected void registSpreadShortcutKey() {
    }

    /** Whether the page was opened from a query. */
    protected boolean isFromQuery() {
        return "query".equals(getView().getFormShowParameter().getCustomParam("processtype"));
    }

    /** Spreadsheet event hooks, registered by the report pages. */
    protected void beforeUpdateValue(NotifyEvent e) {
    }

    protected void afterUpdateValue(NotifyEvent e) {
    }

    protected void beforeUpdateMultiValue(NotifyEvent e) {
    }

    protected void afterUpdateMultiValue(NotifyEvent e) {
    }

    protected void invokeUpdateFormula(NotifyEvent e) {
    }

    protected void invokeAddOrRemove(NotifyEvent e) {
    }
}
