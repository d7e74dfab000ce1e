/*
 * Drives a list of check-formula results shown under a report page, and lets the user jump from a
 * result to the report cell it refers to, edit notes, export the selected results, or run the
 * check again. The list filter is built from the show parameters (common filter, template number,
 * model) and, unless the list is query-only, narrowed to two result types. A hyperlink click
 * parses the row's left or right formula, resolves entity, scenario, year, period, currency and
 * template ids, and hands them to a report postman. The postman then opens, reuses or activates a
 * report tab, and the matching spread cell is selected and marked. The parent view's page cache,
 * its show parameters and the thread cache carry the member map and the marked cell between these
 * steps.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckTaskHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.strategy.ChkCheckReportExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.easyworkbench.WorkBenchChkReportPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.report.util.UnRefreshReportUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ParseException;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;

/**
 * List plugin for check-report rows; most report and spread access goes through the parent view,
 * so it is meant to run embedded in a report page.
 */
public class CheckReportListPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener, SubPage, CreateListColumnsListener {
    private static final String PREFIX_ENT = "Prefix_Ent_";
    protected static final String BILL_LISTAP = "billlistap";
    protected static final String SPREAD_KEY = "report";
    protected static final String QFILTER = "qfilter";
    public static final String COMMON_FILTER = "commonFilter";
    public static final String TEMP_NUMBER = "tempNumber";
    public static final String MODEL_ID = "modelid";
    public static final String REPORT_PERIOD_ID = "report_period_id";
    public static final String REPORT_PERIOD_NUMBER = "report_period_number";
    public static final String REPORT_YEAR_ID = "report_year_id";
    public static final String REPORT_YEAR_NUMBER = "report_year_number";
    public static final String REPORT_ENTITY = "report_entity";
    public static final String REPORT_ENTITY_ID = "report_entity_id";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String CHK_RESULT_TYPE = "chkresulttype";
    private static final String FULL_FORMULA = "fulllformula";
    private static final String FULL_RIGHT_FORMULA = "fullrformula";
    private static final String GROUP = "group";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    /**
     * Result-type codes that the list is limited to when it is not query-only; beforeBindData,
     * afterCreateNewData and refreshChkReportList all apply this same list.
     */
    private static final List<String> chkStsForReportCSL = Arrays.asList(new String[]{"2", "3"});
    /**
     * Page-cache key under which setFilter stores the serialized filter array that hyperLinkClick
     * reads back.
     */
    private static final String CACHE_BILL_LIST_FILTER = "billListFilter";
    /**
     * Parent-page-cache key holding "row@col" of the cell last marked, so focusCell can clear that
     * mark before drawing a new one.
     */
    private static final String CHK_MARK_CELL = "chkMarkCell";
    /**
     * Shared across instances; exportChkReport logs unexpected export errors here.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WorkBenchChkReportPlugin.class);
    protected TemplateModel template;
    /**
     * Spread model of the parent report, filled lazily by getSpreadModel and kept for the life of
     * this plugin instance.
     */
    protected SpreadManager spread;
    /**
     * Parent-page-cache key for the selected cell as "row@col"; handleFinTemplate clears it before
     * a jump and focusCell sets it after one.
     */
    public static final String CHK_SELECTCELL = "chk_SelectCell";

    @Override
    public void initialize() {
        // Listeners are only attached when the list control exists, so a form without "billlistap"
        // still initializes.
        super.initialize();
        BillList billList = (BillList)this.getView().getControl(BILL_LISTAP);
        if (billList != null) {
            billList.addCreateListColumnsListener(this);
            billList.addPackageDataListener(this::packageData);
            billList.addSetFilterListener(this::setFilter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = (BillList)this.getView().getControl(BILL_LISTAP);
        // setFilter replaces the list's main filter with the one built from show parameters, so
        // earlier filters are discarded on each bind.
        QFilter filter = this.getQFilter();
        billList.getFilterParameter().setFilter(filter);
        // Query-only mode shows every result type; otherwise only the codes in chkStsForReportCSL
        // are loaded.
        if (!this.isOnlyQuery()) {
            billList.getFilterParameter().getQFilters().add(new QFilter(CHK_RESULT_TYPE, "in", chkStsForReportCSL));
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Mirrors the server-side restriction of beforeBindData into the client grid filter, so
        // the user sees the result-type filter that is already applied.
        if (!this.isOnlyQuery()) {
            List<Object> feature = new ArrayList();
            Map<String, Object> item = new HashMap();
            item.put("fieldName", CHK_RESULT_TYPE);
            item.put("value", chkStsForReportCSL);
            // Compare code sent with the grid filter as the client expects it; it is passed
            // through unchanged.
            item.put("compare", Collections.singletonList("17"));
            feature.add(item);
            this.getView().executeClientCommand("setGridFilter", new Object[]{BILL_LISTAP, feature});
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers both the field hyperlink listener (note column) and the list hyperlink
        // listener (formula cells) on the same list control.
        BillList billList = (BillList)this.getView().getControl(BILL_LISTAP);
        billList.addHyperClickListener(this);
        billList.addListHyperLinkClickListener(this::hyperLinkClick);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Adds the show-parameter filter to whatever the framework has already put in the event.
        QFilter filter = this.getQFilter();
        e.getQFilters().add(filter);
        // The full filter array is cached so a later note click can re-run the same query and get
        // the same row set the user sees.
        this.getPageCache().put("billListFilter", ObjectSerialUtil.toByteSerialized(e.getQFilters().toArray(new QFilter[0])));
    }

    /**
     * Only the "note" column reacts; it opens the note editor modally for the clicked row and
     * passes it the ordered ids of all visible rows.
     */
    public void hyperLinkClick(HyperLinkClickEvent arg) {
        if (arg.getFieldName().equals("note")) {
            String currentselecttab = (String)this.getView().getFormShowParameter().getCustomParam("currrentreport");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_chknoteedit");
            // The id of the first selected row is the record the editor opens on.
            formShowParameter.setCustomParam("id", ((BillList)arg.getSource()).getSelectedRows().get(0).getPrimaryKeyValue());
            // Depends on setFilter having already stored the filters; the ids are re-queried
            // rather than taken from the grid page.
            QFilter[] filters = (QFilter[])ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("billListFilter"));
            List<QFilter> filterArr = new ArrayList(Arrays.asList(filters));
            // Limits the id list to rows whose formula is enabled.
            filterArr.add(new QFilter("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex()));
            // Sorted by result type descending and then by formula number, so the id list the
            // editor receives follows that order.
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkreport", "id,chkformula.number,chkresulttype", filterArr.toArray(new QFilter[0]), "chkresulttype desc, chkformula.number");
            List<Long> ids = (List)doc.stream().map((d) -> {
                return d.getLong("id");
            }).collect(Collectors.toList());
            // Ids go as a JSON string because custom params are serialized with the page.
            formShowParameter.setCustomParam("ids", SerializationUtils.toJsonString(ids));
            formShowParameter.setCustomParam("cslschemeId", LongUtil.toLong(this.getFormCustomParam("cslscheme")));
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            // The action id matches the "bcm_chknoteedit" case in closedCallBack, which refreshes
            // the list when the editor closes.
            CloseCallBack cb = new CloseCallBack(this, "bcm_chknoteedit");
            formShowParameter.setCloseCallBack(cb);
            this.getView().showForm(formShowParameter);
        }

    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs e) {
        // Column layout comes from the shared helper, so this list and other check-report lists
        // show the same columns.
        ChkCheckReportListHelper.createListColumns(e);
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        // The hyperlink key is the UUID of the clicked sub-formula and the column id tells whether
        // the left or right side was clicked.
        this.getfixCellPosition(e.getKey(), e.getColId(), e.getIndex());
    }

    public void packageData(PackageDataEvent e) {
        // Cell values are formatted by the shared helper before they are sent to the client.
        ChkCheckReportListHelper.packageData(e);
    }

    /**
     * Resolves the clicked sub-formula to a report and cell. It loads the selected row, picks its
     * left or right full formula, and finds the sub-formula whose UUID equals the clicked key.
     * Dimension members are then mapped to ids, with relative year and period resolved against the
     * report, and the template is looked up before handleFinTemplate opens and positions the
     * report.
     */
    private void getfixCellPosition(String fkey, String colKey, int index) {
        BillList billList = (BillList)this.getView().getControl(BILL_LISTAP);
        DynamicObject dy = null;

        try {
            // Unboxes the selected row's key and loads the full record; any failure here is
            // reported as a regenerated report that needs a list refresh and a new selection.
            long selectPK = (Long)billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            dy = BusinessDataServiceHelper.loadSingle((Object)selectPK, "bcm_chkreport");
        } catch (Exception e) {
            this.log.error("勾稽报告点击超链接定位单元格错误！", e);
            throw new KDBizException(ResManager.loadKDString("勾稽报告已重新生成。请刷新勾稽报告，并重新选择行。", "CheckReportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }

        long modelId = this.getModelId();
        String modelNum = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)}).getString("number");
        String vformula = "";
        // Column keys starting with "l" belong to the left side of the check formula; every other
        // key uses the right side.
        if (colKey.startsWith("l")) {
            vformula = dy.getString("fulllformula");
        } else {
            vformula = dy.getString("fullrformula");
        }

        try {
            // Judge formulas have no single cell to point at, so nothing happens for them.
            if (ChkFormulaServiceHelper.isJudgeFormula(vformula)) {
                return;
            }

            // VTFormula splits the full formula; p2 of its pair holds the sub-formulas, and
            // formula stays empty when no UUID matches the clicked key.
            VTFormula vtFormula = new VTFormula(vformula);
            String formula = "";
            Iterator formulaIterator = ((List)vtFormula.getPair().p2).iterator();

            while(formulaIterator.hasNext()) {
                IFormula iFormula = (IFormula)formulaIterator.next();
                if (iFormula.getUUID().equals(fkey)) {
                    formula = iFormula.toString();
                    break;
                }
            }

            // Formulas with an extended data model take a separate path that reads dimensions from
            // the parsed condition model instead of member strings.
            if (ChkFormulaServiceHelper.isXdmFormula(formula)) {
                this.xdmFormulaJump2TemplateReport(formula, dy);
                return;
            }

            // Only sub-formulas that reference a template through V("@TMP.…") can be located;
            // others get a tip and stop here.
            if (!formula.contains("V(\"@TMP.")) {
                this.getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckReportListPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // Splits the sub-formula into its template number and a map from dimension short
            // number to member number.
            VTFormula.FormulaWithTempMemStr fs = vtFormula.getFormulaToMemStr(formula);
            Map<String, String> sNumToMems = fs.getDimToMem_Num();
            String entityMemeberNumber = sNumToMems.get(DimTypesEnum.ENTITY.getShortNumber());
            // An entity missing from the formula, or one containing "_", is replaced by the row's
            // own org number, and the map is updated so the cell match later uses it too.
            if (StringUtils.isEmpty(entityMemeberNumber) || entityMemeberNumber.contains("_")) {
                entityMemeberNumber = dy.getDynamicObject("org").getString("number");
                sNumToMems.put(DimTypesEnum.ENTITY.getShortNumber(), entityMemeberNumber);
            }

            QFilter qfilter = (new QFilter("model", "=", this.getModelId())).and("number", "=", entityMemeberNumber);
            // Looks up the entity member id by model and number.
            DynamicObject entityMemberDy = MemberServiceHelper.getBaseMember("bcm_entitymembertree", "id", qfilter);
            long entityId = entityMemberDy.getLong("id");
            // yearId is first looked up from the raw member number and then set again by the year
            // branch below, which handles relative years.
            long scenarioId = DimensionServiceHelper.getMemberDy(DimTypesEnum.SCENARIO.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.SCENARIO.getShortNumber())).getLong("id");
            long yearId = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
            String yearNum = sNumToMems.get(DimTypesEnum.YEAR.getShortNumber());
            long periodId = 0L;
            // Fixed periods are looked up by number. For "CurrentPeriod" or "LastPeriod" the id is
            // the report's period, and the map entry is rewritten to the concrete period number
            // when one can be derived from the report period number.
            if (!sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("CurrentPeriod") && !sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("LastPeriod")) {
                periodId = DimensionServiceHelper.getMemberDy(DimTypesEnum.PERIOD.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber())).getLong("id");
            } else {
                periodId = this.getRptPeriodId();
                String periodRuntimeNum = this.getRptPeriodNumber();
                // For example, with the report on a given period, "LastPeriod" becomes the
                // preceding period's number in the map, while periodId keeps the report period id.
                Optional<String> oPeriod = PeriodUtils.trans2SpecificPeriod(modelNum, periodRuntimeNum, sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()), true);
                oPeriod.ifPresent((s) -> {
                    String s1 = sNumToMems.put(DimTypesEnum.PERIOD.getShortNumber(), s);
                });
            }

            // Same handling for years: "CurrentYear" and "LastYear" take the report year id, and
            // the map entry becomes the concrete year number when trans2SpecificFy finds one.
            if (!sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("CurrentYear") && !sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("LastYear")) {
                yearId = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
            } else {
                yearId = this.getRptYearId();
                String yearRuntimeNum = this.getRptYearNumber();
                Optional<String> oYear = PeriodUtils.trans2SpecificFy(modelNum, yearRuntimeNum, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()));
                oYear.ifPresent((sx) -> {
                    String s1 = sNumToMems.put(DimTypesEnum.YEAR.getShortNumber(), sx);
                });
            }

            long currencyId = DimensionServiceHelper.getMemberDy(DimTypesEnum.CURRENCY.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.CURRENCY.getShortNumber())).getLong("id");
            // Re-keys the member map from short dimension numbers to full dimension numbers of the
            // model, in the same order, because fixCellPosition compares against each cell
            // member's dimension number.
            Map<String, String> linkMap = new LinkedHashMap(16);
            Iterator entryIterator = sNumToMems.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry)entryIterator.next();
                linkMap.put(DimTypesEnum.getDimNumber(entry.getKey(), modelId), entry.getValue());
            }

            // Uses the template number written in the formula and falls back to the row's
            // template; 0 means nothing could be resolved.
            long tempId = this.getShowTemplateId(dy, yearId, periodId, modelId, fs.getTempNum());
            if (tempId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckReportListPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // Checks the template is distributed to this org for the resolved scenario, year,
            // period and currency before any page is opened.
            ChkCheckReportListHelper.checkTemplateDistributionOrg(modelId, scenarioId, yearId, periodId, entityId, currencyId, tempId);
            Map<String, Long> map = new HashMap();
            map.put("entity", entityId);
            map.put("scene", scenarioId);
            map.put("fyear", yearId);
            map.put("period", periodId);
            map.put("currency", currencyId);
            map.put("model", this.getModelId());
            map.put("tem", tempId);
            // The report page groups tabs by entity unless the caller passed isselectentitytab =
            // false; a missing parameter means grouping by entity.
            boolean isSortByEntity = this.getView().getFormShowParameter().getCustomParam("isselectentitytab") == null || (Boolean)this.getView().getFormShowParameter().getCustomParam("isselectentitytab");
            AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSortByEntity, map);
            this.handleFinTemplate(linkMap, postman, tempId, entityId, yearNum, periodId, scenarioId);
        } catch (ParseException p) {
        } catch (Exception ext) {
            this.log.error("勾稽报告点击超链接定位单元格错误！", ext);
            throw new KDBizException(StringUtils.isEmpty(ext.getMessage()) ? ResManager.loadKDString("公式异常。", "CheckReportListPlugin_5", "fi-bcm-formplugin", new Object[0]) : ext.getMessage());
        }

    }

    /**
     * Handles extended-model formulas: each dimension id comes from the parsed condition model and
     * falls back to the row's own value when the formula leaves that dimension out.
     */
    private void xdmFormulaJump2TemplateReport(String vformula, DynamicObject dy) {
        try {
            // The helper returns serialized bytes that are turned back into the condition model
            // here.
            CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel)ObjectSerialUtil.deSerializedBytes(ChkFormulaServiceHelper.parseXdmFormula(vformula));
            long entityId = null == xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.ENTITY.getNumber()) ? dy.getLong("org.id") : xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.ENTITY.getNumber());
            long scenarioId = null == xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.SCENARIO.getNumber()) ? dy.getLong("scenario.id") : xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.SCENARIO.getNumber());
            long yearId = null == xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.YEAR.getNumber()) ? dy.getLong("year.id") : xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.YEAR.getNumber());
            long periodId = null == xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.PERIOD.getNumber()) ? dy.getLong("period.id") : xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.PERIOD.getNumber());
            long currencyId = null == xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.CURRENCY.getNumber()) ? dy.getLong("currency.id") : xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.CURRENCY.getNumber());
            // The template number is read from the "template" condition of the formula.
            long tempId = this.getShowTemplateId(dy, yearId, periodId, this.getModelId(), (String)xdmFormulaBuilder.getCondition("template"));
            if (tempId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckReportListPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // Besides dimension members, the map carries the extended model and field numbers,
            // which tell fixCellPosition to look for an extended-area column instead of a
            // dimension match.
            Map<String, String> linkMap = new LinkedHashMap();
            linkMap.put("extendsmodel", (String)xdmFormulaBuilder.getCondition("extendsmodel"));
            linkMap.put("extendsfield", (String)xdmFormulaBuilder.getCondition("extendsfield"));
            // The entity entry is always the row's org number, even when the formula names another
            // entity id.
            linkMap.put(DimTypesEnum.ENTITY.getNumber(), dy.getString("org.number"));
            // Member numbers are read from the model's member cache by id, so each id resolved
            // above must exist in that cache.
            linkMap.put(DimTypesEnum.SCENARIO.getNumber(), MemberReader.findMemberById(this.getCurModelNumber(), "bcm_scenemembertree", scenarioId).getNumber());
            linkMap.put(DimTypesEnum.YEAR.getNumber(), MemberReader.findMemberById(this.getCurModelNumber(), "bcm_fymembertree", yearId).getNumber());
            linkMap.put(DimTypesEnum.PERIOD.getNumber(), MemberReader.findMemberById(this.getCurModelNumber(), "bcm_periodmembertree", periodId).getNumber());
            linkMap.put(DimTypesEnum.CURRENCY.getNumber(), MemberReader.findMemberById(this.getCurModelNumber(), "bcm_currencymembertree", currencyId).getNumber());
            // Process comes from the formula when present, otherwise from the row.
            if (null == xdmFormulaBuilder.getDim(DimTypesEnum.PROCESS.getNumber())) {
                linkMap.put(DimTypesEnum.PROCESS.getNumber(), dy.getString("process.number"));
            } else {
                linkMap.put(DimTypesEnum.PROCESS.getNumber(), xdmFormulaBuilder.getDim(DimTypesEnum.PROCESS.getNumber()));
            }

            ChkCheckReportListHelper.checkTemplateDistributionOrg(this.getModelId(), scenarioId, yearId, periodId, entityId, currencyId, tempId);
            this.jump2TemplateReport(entityId, scenarioId, yearId, periodId, currencyId, linkMap, tempId, dy.getLong("orgparent.id"));
        } catch (KDBizException e) {
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            this.log.error("deSerializedBytes error!" + e);
            throw new KDBizException(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("公式异常。", "CheckReportListPlugin_5", "fi-bcm-formplugin", new Object[0]) : e.getMessage());
        }

    }

    /**
     * Builds the dimension-id map for the report postman, including the row's parent org, and
     * continues with handleFinTemplate using the year number read from the member cache.
     */
    private void jump2TemplateReport(long entityId, long scenarioId, long yearId, long periodId, long currencyId, Map<String, String> linkMap, long tempId, long orgParentId) {
        Map<String, Long> map = new HashMap();
        map.put("entity", entityId);
        map.put("scene", scenarioId);
        map.put("fyear", yearId);
        map.put("period", periodId);
        map.put("currency", currencyId);
        map.put("model", this.getModelId());
        map.put("tem", tempId);
        map.put("orgparent", orgParentId);
        Boolean isselectentitytab = (Boolean)this.getView().getFormShowParameter().getCustomParam("isselectentitytab");
        // A missing parameter counts as grouping by entity, the same as in getfixCellPosition.
        boolean isSortByEntity = isselectentitytab == null || isselectentitytab;
        AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSortByEntity, map);
        this.handleFinTemplate(linkMap, postman, tempId, entityId, MemberReader.findFyMemberById(this.getCurModelNumber(), yearId).getNumber(), periodId, scenarioId);
    }

    /**
     * Starts from the row's template id. When a template number is given, it finds the model's
     * templates with that number, excluding the MSN and OTHERWP types, and maps them to the
     * version valid for the given year and period. When several come back, the last entry iterated
     * wins; when none come back, the row's template id stays.
     */
    private long getShowTemplateId(DynamicObject dy, long fyid, long periodid, long modelid, String tempNum) {
        QFBuilder qfBuilder = new QFBuilder();
        long tempId = dy.getLong("template.id");
        if (!StringUtil.isEmptyString(tempNum)) {
            qfBuilder.add("number", "=", tempNum);
            qfBuilder.add("model", "=", this.getModelId());
            qfBuilder.add("templatetype", "not in", Lists.newArrayList(new String[]{TemplateTypeEnum.MSN.getType() + "", TemplateTypeEnum.OTHERWP.getType() + ""}));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray());
            Set<Long> ids = (Set)doc.stream().map((d) -> {
                return d.getLong("id");
            }).collect(Collectors.toSet());
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelid, fyid, periodid, ids);
            Iterator entryIterator = id2Right.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<Long, Long> entry = (Map.Entry)entryIterator.next();
                tempId = entry.getValue();
            }
        }

        return tempId;
    }

    /**
     * Finds the report record for the postman's model, year, period, scenario and currency plus
     * the given org and template; returns 0 when no report exists yet.
     */
    private long getReportId(AbstractReportPostman postman, long orgid, long temId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", postman.getModelPK());
        qf.add("fyear", "=", postman.getYearPK());
        qf.add("period", "=", postman.getPeriodPK());
        qf.add("scene", "=", postman.getScenarioPK());
        qf.add("currency", "=", postman.getCurrencyPK());
        qf.add("entity", "=", orgid);
        qf.add("template", "=", temId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "id", qf.toArray());
        return report == null ? 0L : report.getLong("id");
    }

    /**
     * Opens or reuses a report page and moves the selection to the target cell. The current tab is
     * reused when its entity (entity grouping) or template (template grouping) matches the target.
     * Otherwise an existing menu page under the home page is activated, or a new report page is
     * opened.
     */
    private void handleFinTemplate(Map<String, String> linkMap, AbstractReportPostman postman, Long temId, Long orgId, String yearNum, long periodId, long scenarioId) {
        // The pair key follows the tab grouping: template id when tabs are grouped by entity, org
        // id when they are grouped by template; the value is the report id or 0.
        if (postman.isSortByEntity()) {
            postman.addPair(temId, this.getReportId(postman, orgId, temId));
        } else {
            postman.addPair(orgId, this.getReportId(postman, orgId, temId));
        }

        String entityNum = this.getRptEntity();
        IFormView view = this.getView().getParentView();
        boolean isFromGuide = GuidePageUtils.isFromGuide(this.getView());
        // Reads the parent page's cache without plugins so the old selected-cell key can be
        // removed before a new cell is marked.
        IFormView parentPlugin = this.getView().getParentView().getViewNoPlugin(this.getView().getParentView().getPageId());
        parentPlugin.getPageCache().remove("chk_SelectCell");
        // With entity grouping the target entity must equal the report entity passed to this list;
        // with template grouping the target template must equal the "templateId" parameter. Only
        // then is the current report view reused.
        if ((entityNum.equals(linkMap.get(DimTypesEnum.ENTITY.getNumber())) || !postman.isSortByEntity()) && (postman.isSortByEntity() || temId.equals(LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("templateId").toString())))) {
            IFormView childFormView = this.getView().getParentView();
            if (childFormView == null) {
                return;
            }

            // When the list sits inside the workbench check-report form, the report view is one
            // level further up.
            if ("bcm_workbench_chkreport".equals(childFormView.getEntityId())) {
                childFormView = childFormView.getParentView();
                if (childFormView == null) {
                    return;
                }
            }

            String parentFormId = childFormView.getFormShowParameter().getParentFormId();
            // The current view is updated in place unless it was opened from the
            // unrefreshed-report or workbench forms, or from no parent with model parameter CM055
            // on; those cases go through UnRefreshReportUtil instead.
            if (!"bcm_unrefreshreport".equalsIgnoreCase(parentFormId) && !"bcm_report_workbench".equalsIgnoreCase(parentFormId) && !"bcm_report_workbenchback".equalsIgnoreCase(parentFormId) && (!StringUtils.isEmpty(parentFormId) || !ConfigServiceHelper.getBoolParam(this.getModelId(), "CM055"))) {
                childFormView.getFormShowParameter().setCustomParam("numtomems", linkMap);
                childFormView.getFormShowParameter().setCustomParam("isFromCHKReport", Boolean.toString(true));
                // The map is also put in the thread cache because fixCellPosition reads the direct
                // parent's show parameters, which lack it when the report view is the grandparent.
                ThreadCache.put("numtomems", linkMap);
                // Re-caching the show parameter keeps the new custom params on the page after this
                // request.
                childFormView.cacheFormShowParameter();
                childFormView.activate();
                FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
                AbstractReportPostman pm = postman;
                IFormView finalChildFormView = childFormView;
                // The cell is located in the parent's spread model before the tab plugins run.
                this.fixCellPosition();
                // Each plugin that accepts report tabs gets the postman. If it is the
                // report-process plugin and the current tab's first two key parts already match
                // the new tab, it reselects the current tab. Otherwise the first tab whose key
                // matches is activated; with no match, that plugin's handling just ends.
                pluginProxy.getPlugIns().forEach((e) -> {
                    if (e instanceof IIncreaseReportTab) {
                        if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                            IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
                        }

                        ReportCacheService cacheService = new ReportCacheService(this.getView().getParentView().getService(IPageCache.class));
                        String curTabKey = cacheService.getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
                        String newTabKey = pm.getTabKey((Pair)pm.getPairs().get(0));
                        if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass()) && this.isSelectSameTab(curTabKey, newTabKey)) {
                            ((CslReportProcessPlugin)e).selectCurAgain();
                            ((CslReportProcessPlugin)e).destory();
                        } else {
                            Iterator tabIterator = cacheService.getReportTabInfoManager().getTabs().iterator();

                            ReportTabInfo tab;
                            do {
                                if (!tabIterator.hasNext()) {
                                    return;
                                }

                                tab = (ReportTabInfo)tabIterator.next();
                                curTabKey = tab.getTabKey();
                            } while(!this.isSelectSameTab(curTabKey, newTabKey));

                            Tab tabCtrl = (Tab)finalChildFormView.getControl("reporttab");
                            tabCtrl.activeTab(tab.getTabKey());
                        }
                    }

                });
                // Sends the queued client actions to the report view so the tab change and
                // selection reach the browser.
                this.getView().sendFormAction(childFormView);
            } else {
                UnRefreshReportUtil.jumpFromCheckList(this.getView(), postman, linkMap);
            }
        } else {
            // Target is not on the current tab: the report page is looked up under the home page
            // using the id getMenuPageId builds.
            IFormView homePage = FormUtils.findHomePage(view);
            String menuPageId = this.getMenuPageId(postman, homePage.getPageId());
            IFormView menuPage = homePage.getView(menuPageId);
            if (menuPage != null) {
                String menuPageParentFormId = menuPage.getFormShowParameter().getParentFormId();
                // An existing menu page opened from the unrefreshed-report or workbench-back
                // forms, or from no parent with CM055 on, is handed to UnRefreshReportUtil.
                if ("bcm_unrefreshreport".equalsIgnoreCase(menuPageParentFormId) || "bcm_report_workbenchback".equalsIgnoreCase(menuPageParentFormId) || StringUtils.isEmpty(menuPageParentFormId) && ConfigServiceHelper.getBoolParam(this.getModelId(), "CM055")) {
                    UnRefreshReportUtil.jumpFromCheckList(this.getView(), postman, linkMap);
                    return;
                }

                menuPage.getFormShowParameter().setCustomParam("numtomems", linkMap);
                // Same thread-cache handoff as in the reuse branch, for fixCellPosition to read.
                ThreadCache.put("numtomems", linkMap);
                menuPage.cacheFormShowParameter();
                menuPage.activate();
                FormViewPluginProxy pluginProxy = menuPage.getService(FormViewPluginProxy.class);
                AbstractReportPostman pm = postman;
                this.fixCellPosition();
                // Same tab handling as in the reuse branch, except that the loop stops at the
                // first matching tab with break.
                pluginProxy.getPlugIns().forEach((e) -> {
                    if (e instanceof IIncreaseReportTab) {
                        if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                            IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
                        }

                        ReportCacheService cacheService = new ReportCacheService(this.getView().getParentView().getService(IPageCache.class));
                        String curTabKey = cacheService.getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
                        String newTabKey = pm.getTabKey((Pair)pm.getPairs().get(0));
                        if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass()) && this.isSelectSameTab(curTabKey, newTabKey)) {
                            ((CslReportProcessPlugin)e).selectCurAgain();
                            ((CslReportProcessPlugin)e).destory();
                        } else {
                            Iterator tabIterator = cacheService.getReportTabInfoManager().getTabs().iterator();

                            while(tabIterator.hasNext()) {
                                ReportTabInfo tab = (ReportTabInfo)tabIterator.next();
                                curTabKey = tab.getTabKey();
                                if (this.isSelectSameTab(curTabKey, newTabKey)) {
                                    Tab tabCtrl = (Tab)menuPage.getControl("reporttab");
                                    tabCtrl.activeTab(tab.getTabKey());
                                    break;
                                }
                            }
                        }
                    }

                });
                // Pushes the queued actions to the menu page that was just activated.
                this.getView().sendFormAction(menuPage);
            } else {
                // No page exists yet, so a new one is opened as a tab of the home page.
                FormShowParameter formShowParameter = new FormShowParameter();
                String parentFormId = view.getParentView().getEntityId();
                // Chooses the normal report-process form or the unrefreshed-report form from the
                // grandparent view's entity id, using the same CM055 rule as above.
                if (!"bcm_unrefreshreport".equalsIgnoreCase(parentFormId) && !"bcm_report_workbenchback".equalsIgnoreCase(parentFormId) && (!StringUtils.isEmpty(parentFormId) || !ConfigServiceHelper.getBoolParam(this.getModelId(), "CM055"))) {
                    formShowParameter.setFormId("bcm_cslreportprocess");
                } else {
                    formShowParameter.setFormId("bcm_unrefreshreport");
                }

                formShowParameter.setParentPageId(homePage.getPageId());
                formShowParameter.setParentFormId(homePage.getEntityId());
                // Uses the menu page id as the page id so the next jump to the same entity or
                // template finds this page through homePage.getView.
                formShowParameter.setPageId(menuPageId);
                // Pages opened from the guide are titled with template number and name; others
                // take the sort object's name.
                if (isFromGuide) {
                    TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(temId);
                    formShowParameter.setCaption(templateModel.getNumber() + " " + templateModel.getName());
                } else {
                    formShowParameter.setCaption(this.getOpenFormCaption(postman, yearNum, periodId, scenarioId));
                }

                // The postman travels serialized, together with the member map, for the new page
                // to open the report and place the selection.
                formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                formShowParameter.setCustomParam("listPageID", homePage.getPageId());
                formShowParameter.setCustomParam("numtomems", linkMap);
                formShowParameter.setCustomParam("isselectentitytab", this.getView().getFormShowParameter().getCustomParam("isselectentitytab"));
                formShowParameter.setCustomParam("isFromCHKReport", Boolean.toString(true));
                XkMergeUtils.setNewTabPage(this.getView().getFormShowParameter().getAppId(), homePage, formShowParameter);
                homePage.showForm(formShowParameter);
                this.getView().sendFormAction(homePage);
            }
        }

    }

    /**
     * Builds the page id from the grouping prefix, the grouping key and the list page id; for
     * example entity grouping with entity id 100 and list page "abc" gives "Prefix_Ent_100abc".
     */
    protected String getMenuPageId(AbstractReportPostman pm, String reportListPageId) {
        return (pm.isSortByEntity() ? "Prefix_Ent_" : "Prefix_Template_") + (pm.isSortByEntity() ? pm.getEntityPK((Pair)null) : pm.getTemplatePK((Pair)null)) + reportListPageId;
    }

    /**
     * Two tab keys are the same tab when their first two "|"-separated parts match; "a|b|x" and
     * "a|b|y" match. Both keys must contain at least one "|".
     */
    private boolean isSelectSameTab(String oldTabKey, String newTabKey) {
        String[] split = oldTabKey.split("\\|");
        String[] newSplit = newTabKey.split("\\|");
        return split[0].equals(newSplit[0]) && split[1].equals(newSplit[1]);
    }

    /**
     * Looks through the first sheet of the parent report for the cell named by the member map,
     * taking the map from the parent's show parameters or else from the thread cache. The iterator
     * is told true for a cell once focusCell has run on it.
     */
    private void fixCellPosition() {
        Map map;
        if (this.getFormCustomParam("numtomems") == null) {
            map = (Map)ThreadCache.get("numtomems");
        } else {
            map = (Map)this.getFormCustomParam("numtomems");
        }

        SpreadManager spreadModel = this.getSpreadModel();
        String extModelNumber = (String)map.get("extendsmodel");
        String extFieldNumber = (String)map.get("extendsfield");
        this.getEffectiveSheet().iteratorCellsByPredicateBreak((c) -> {
            // Without an extended field, a data-domain cell matches when each of its members whose
            // dimension appears in the map has the mapped member number; dimensions not in the map
            // are ignored. For example, a map with Entity=E1 and Period=P2 rejects a cell whose
            // Period member is P1.
            if (c.isMdDataDomain() && StringUtils.isEmpty(extFieldNumber)) {
                boolean flag = true;
                Iterator memberIterator = c.getMemberFromUserObject().iterator();

                // The outer loop never repeats: after all members are checked, it returns the
                // result of the first pass.
                while(true) {
                    while(memberIterator.hasNext()) {
                        IDimMember dimMember = (IDimMember)memberIterator.next();
                        Iterator entryIterator = map.entrySet().iterator();

                        while(entryIterator.hasNext()) {
                            Map.Entry<String, String> entry = (Map.Entry)entryIterator.next();
                            if (entry.getKey().equals(dimMember.getDimension().getNumber()) && !entry.getValue().equals(dimMember.getNumber())) {
                                flag = false;
                            }
                        }
                    }

                    if (flag) {
                        this.focusCell(c);
                        return true;
                    }

                    return false;
                }
            } else {
                // Other cells, and all cells when an extended field is given, match only inside an
                // extended area whose model number equals "extendsmodel" and whose column header
                // field equals "extendsfield".
                PositionInfo position = spreadModel.getInAreaPositionByRow(c.getRow(), c.getCol());
                if (position != null && position.getExtendInfo() != null && position.getExtendInfo().getExtModelNumber().equals(extModelNumber) && spreadModel.getExtHeadCol2(c.getRow(), c.getCol()).equals(extFieldNumber)) {
                    this.focusCell(c);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Selects the cell in the parent spread as a one-by-one range, clears the red mark on the
     * previously marked cell, marks this one, and stores its "row@col" in the parent page cache
     * for the next call.
     */
    private void focusCell(Cell c) {
        Map<String, Object> params = new HashMap();
        params.put(SpreadProperties.FieldInsertMethod.R.k(), c.getRow());
        params.put(SpreadProperties.FieldInsertMethod.C.k(), c.getCol());
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), 1);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), 1);
        // The parent view is activated first so the selection call reaches the report spread
        // rather than this list.
        this.getView().getParentView().activate();
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getView().getParentView().getService(IClientViewProxy.class), "report", params);
        List<Map<String, Object>> markRedPoints = new ArrayList(2);
        // For example, a cached "3@5" clears the mark at row 3, column 5 before the new cell gets
        // its mark.
        if (this.getView().getParentView().getPageCache().get("chkMarkCell") != null) {
            String[] split = this.getView().getParentView().getPageCache().get("chkMarkCell").split("@");
            markRedPoints.add(TemplateExtDataAreaUtil.packedCellMap4AllPoint(Integer.parseInt(split[0]), Integer.parseInt(split[1]), false));
        }

        markRedPoints.add(TemplateExtDataAreaUtil.packedCellMap4AllPoint(c.getRow(), c.getCol(), true));
        SpreadClientInvoker.invokeMethod(this.getView().getParentView().getService(IClientViewProxy.class), "setCellTag", "report", markRedPoints);
        this.getView().sendFormAction(this.getView().getParentView());

        try {
            // Failure to update the cache is only logged, because the client-side selection has
            // already been sent.
            IFormView parentPlugin = this.getView().getParentView().getViewNoPlugin(this.getView().getParentView().getPageId());
            parentPlugin.getPageCache().put("chk_SelectCell", c.getRow() + "@" + c.getCol());
            parentPlugin.getPageCache().put("chkMarkCell", c.getRow() + "@" + c.getCol());
        } catch (Exception e) {
            this.log.error(e);
        }

    }

    private boolean isOnlyQuery() {
        // Reads the flag from the parent view's show parameters; an absent value parses as false.
        return Boolean.parseBoolean((String)this.getFormCustomParam("isonlyquery"));
    }

    public IClientViewProxy getClientViewProxy() {
        // Client calls are sent through the parent view because the spread control lives there.
        return this.getView().getParentView().getService(IClientViewProxy.class);
    }

    protected Sheet getEffectiveSheet() {
        // Only sheet index 0 is searched for cells.
        return this.getSpreadModel().getBook().getSheet(0);
    }

    public SpreadManager getSpreadModel() {
        // Takes the spread model from the first parent plugin that can supply one; when none does,
        // the field stays null and the search repeats on the next call.
        if (this.spread == null) {
            FormViewPluginProxy pluginProxy = this.getView().getParentView().getService(FormViewPluginProxy.class);
            Iterator pluginIterator = pluginProxy.getPlugIns().iterator();

            while(pluginIterator.hasNext()) {
                IFormPlugin plugin = (IFormPlugin)pluginIterator.next();
                if (ISpreadModelSupplier.class.isAssignableFrom(plugin.getClass())) {
                    this.spread = ISpreadModelSupplier.class.cast(plugin).getSpreadModel();
                    break;
                }
            }
        }

        return this.spread;
    }

    public <T> T getFormCustomParam(String key) {
        // Unchecked cast: the caller's expected type decides the cast, so a mismatched type fails
        // where the value is used.
        return (T) this.getView().getParentView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * Reads the sort object (entity or template) by id to use its name as the page title; with
     * entity grouping the one-row collection is first passed through the merge-structure filter
     * for that scenario, year and period.
     */
    private String getOpenFormCaption(AbstractReportPostman pm, String yearNum, long periodid, long scenarioId) {
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{new QFilter("id", "=", pm.getSortViewPK())});
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.add(entity);
        if (pm.isSortByEntity()) {
            FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), scenarioId, yearNum, periodid);
            EntityVersioningUtil.filterOrgsByMergeStruct(param, dys);
        }

        return entity.getString("name");
    }

    private QFilter getQFilter() {
        // Begins with a condition that is always true so later conditions can be joined onto it
        // even when no common filter is given.
        QFilter qFilter = new QFilter("1", "=", 1);
        if (this.getView().getFormShowParameter().getCustomParam("commonFilter") != null) {
            // A JSON common filter is converted and replaces the base; a QFilter array is joined
            // onto it one entry at a time.
            if (this.getView().getFormShowParameter().getCustomParam("commonFilter") instanceof JSONArray) {
                qFilter = ReportListUtil.fromJsonArrayToQFilter((JSONArray)this.getView().getFormShowParameter().getCustomParam("commonFilter"));
            } else if (this.getView().getFormShowParameter().getCustomParam("commonFilter") instanceof QFilter[]) {
                QFilter[] commonFilters = (QFilter[])this.getView().getFormShowParameter().getCustomParam("commonFilter");
                int length = commonFilters.length;

                for(int i = 0; i < length; ++i) {
                    QFilter qf = commonFilters[i];
                    qFilter.and(qf);
                }
            }
        }

        // Excludes rows without a formula, then keeps only formulas set up for the template number
        // passed in "tempNumber".
        qFilter.and(new QFilter("chkformula", "!=", 0));
        List<Long> settingIds = ChkCheckServiceHelper.getFormulaSettingIdsByNum(Lists.newArrayList(new String[]{(String)this.getView().getFormShowParameter().getCustomParam("tempNumber")}), this.getModelId());
        qFilter.and("chkformula", "in", settingIds);
        return qFilter;
    }

    public long getModelId() {
        // Unboxes the "modelid" parameter, so this list needs it to be present.
        return (Long)this.getView().getFormShowParameter().getCustomParam("modelid");
    }

    /**
     * Report context passed by the opener; getfixCellPosition and reCheck use these values for
     * relative periods and lock checks.
     */
    private long getRptPeriodId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("report_period_id");
    }

    private String getRptPeriodNumber() {
        return (String)this.getView().getFormShowParameter().getCustomParam("report_period_number");
    }

    private long getRptYearId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("report_year_id");
    }

    private String getRptYearNumber() {
        return (String)this.getView().getFormShowParameter().getCustomParam("report_year_number");
    }

    private String getRptEntity() {
        return (String)this.getView().getFormShowParameter().getCustomParam("report_entity");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Note-editor closes rebuild the filter and refresh the list; re-check task closes show
        // the result and refresh.
        switch(actionId) {
            case "chkTask":
                Object data = closedCallBackEvent.getReturnData();
                if (data != null) {
                    // The returned map carries task info as JSON, whose "data" object may hold a
                    // serialized list of error lines.
                    String taskInfoJson = (String)((Map)data).get("taskinfo");
                    JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                    JSONObject custData = taskInfo.getJSONObject("data");
                    Object errorMsgStr = custData.get("errorMsg");
                    if (errorMsgStr != null) {
                        // Error lines are joined with the platform line separator into one
                        // notification.
                        this.getView().showErrorNotification(String.join(System.lineSeparator(), (List)ObjectSerialUtil.deSerializedBytes(errorMsgStr.toString())));
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("重新勾稽完成。", "CheckReportListPlugin_6", "fi-bcm-formplugin", new Object[0]));
                    }

                    this.refreshChkReportList();
                }
            // The "chkTask" case falls through to here and stops, so it never runs the note-editor
            // refresh.
            default:
                break;
            case "bcm_chknoteedit":
                BillList billList = (BillList)this.getView().getControl("billlistap");
                QFilter filter = this.getQFilter();
                // Adds the show-parameter filter to the current list filters before refreshing and
                // clearing the selection.
                List<QFilter> qFilters = billList.getFilterParameter().getQFilters();
                qFilters.add(filter);
                billList.clearSelection();
                billList.refresh();
        }

    }

    public void dealMsg(CommandParam com) {
        // Runs the default message handling first, then forwards toolbar and click commands from
        // the host page to the handlers of this plugin.
        SubPage.super.dealMsg(com);
        if ("toolbarap".equals(com.getOperation())) {
            this.itemClick((ItemClickEvent)com.getParam().get(0));
        }

        if ("click".equals(com.getOperation())) {
            this.click((EventObject)com.getParam().get(0));
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Only the "export" and "check" buttons are handled here; other keys are left to the base
        // class.
        switch(key) {
            case "export":
                this.exportChkReport();
                break;
            case "check":
                this.reCheck();
        }

    }

    /**
     * Export needs a selection and an import template for bcm_chkreport of type IMPT or no type.
     * Failures are logged and reported to the user.
     */
    private void exportChkReport() {
        try {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection ls = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(ls)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据。", "CheckUpChkReportPlugin_23", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // Primary keys go into a set, so each selected record is loaded once.
            Set<Object> set = new HashSet();
            Iterator rowIterator = ls.iterator();

            while(rowIterator.hasNext()) {
                ListSelectedRow row = (ListSelectedRow)rowIterator.next();
                set.add(row.getPrimaryKeyValue());
            }

            // Finds an import/export template bound to the check-report entity whose type is IMPT
            // or unset.
            QFilter[] filters = new QFilter[]{new QFilter("bizobject.number", "=", "bcm_chkreport"), (new QFilter("templatetype", "=", "IMPT")).or(new QFilter("templatetype", "is null", (Object)null))};
            DynamicObject pkObj = QueryServiceHelper.queryOne("bos_importtemplate", "id", filters);
            if (pkObj == null) {
                throw new KDBizException(new ErrorCode("", ResManager.loadKDString("请先在“应用>配置工具>导入导出模板”预制导出模板。", "CheckUpChkReportPlugin_25", "fi-bcm-formplugin", new Object[0])), new Object[0]);
            }

            IFormView formView = this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            DynamicObject[] dys = BusinessDataServiceHelper.load(set.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_chkreport").getDynamicObjectType());
            // The display mode in the page cache decides which formula and dimension text columns
            // are exported: "number" uses the v-columns, "mix" the m-columns, anything else the
            // default columns.
            String showType = this.getPageCache().get("showType");
            String chineseFormulaProperty = "chineseformula";
            String mapdimProperty = "fixdimtxt";
            if (StringUtils.isNotEmpty(showType)) {
                switch(showType) {
                    case "number":
                        chineseFormulaProperty = "vformula";
                        mapdimProperty = "vfixdimtxt";
                        break;
                    case "mix":
                        chineseFormulaProperty = "mformula";
                        mapdimProperty = "mfixdimtxt";
                        break;
                    default:
                        break;
                }
            }

            // The loaded records are changed in memory only for the export and not saved.
            DynamicObject[] reports = dys;
            int length = dys.length;

            for(int i = 0; i < length; ++i) {
                DynamicObject dy = reports[i];
                DynamicObject chkformula = dy.getDynamicObject("chkformula");
                // Each row's template is replaced by an unsaved template object whose name and
                // number are the comma-joined values of the formula's templates, for example
                // "T1,T2".
                List<DynamicObject> lastTemplates = this.formatTemplateValue(dy.getLong("org.id"), chkformula);
                DynamicObject templateDy = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
                templateDy.set("name", String.join(",", (Iterable)lastTemplates.stream().map((template) -> {
                    return template.getString("name");
                }).collect(Collectors.toList())));
                templateDy.set("number", String.join(",", (Iterable)lastTemplates.stream().map((template) -> {
                    return template.getString("number");
                }).collect(Collectors.toList())));
                dy.set("template", templateDy);
                dy.set("chineseformula", chkformula.get(chineseFormulaProperty));
                dy.set("mapdim", chkformula.get(mapdimProperty));
            }

            Map<String, Object> outputParams = new HashMap();
            outputParams.put("exportDyns", dys);
            outputParams.put("fileName", ResManager.loadKDString("勾稽检查报告导出.xlsx", "CheckUpChkReportPlugin_24", "fi-bcm-formplugin", new Object[0]));
            ExportExecuteStrategyContext context = new ExportExecuteStrategyContext(new ChkCheckReportExportStrategy());
            // The export strategy builds the file and returns a download url; an empty url means
            // no download is started.
            String url = context.export(routeAppId, (Long)pkObj.getLong("id"), this.getView().getEntityId(), "bcm_chkreport", outputParams);
            if (StringUtils.isNotEmpty(url)) {
                this.downloadFile(url, "bcm_chkspeechlist", "1G2FW/G3YIL8");
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("导出失败。", "CheckReportListPlugin_7", "fi-bcm-formplugin", new Object[0]) : e.getMessage());
        }

    }

    /**
     * Starts a re-check task for the selected rows, with one calculation context per org that
     * holds that org's report ids.
     */
    private void reCheck() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        if (billList != null && !CollectionUtils.isEmpty(billList.getSelectedRows())) {
            Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
            DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport", "id,org.id,org.number,scenario.id,scenario.number,year.number,period.number", (new QFilter("id", "in", ids)).toArray());
            // Fewer records than selected ids means some rows were regenerated since the list was
            // loaded.
            if (chkReports.size() < ids.length) {
                throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。", "CheckUpChkReportPlugin_38", "fi-bcm-formplugin", new Object[0]));
            }

            long modelId = this.getModelId();
            String modelNumber = this.getCurModelNumber();
            // Scenario, year and period of the first row are used for every context.
            DynamicObject firstReport = chkReports.get(0);
            long scenarioId = firstReport.getLong("scenario.id");
            String scenarioNumber = firstReport.getString("scenario.number");
            String yearNumber = firstReport.getString("year.number");
            String periodNumber = firstReport.getString("period.number");
            Map<Long, List<Long>> orgId2ReportIds = new HashMap();
            // Groups report ids by org; for example two rows of org 10 and one of org 20 give
            // {10:[a,b], 20:[c]}.
            chkReports.forEach((v) -> {
                orgId2ReportIds.computeIfAbsent(v.getLong("org.id"), (p) -> {
                    return new ArrayList();
                }).add(v.getLong("id"));
            });
            // A single row whose org is quote-locked for the report year and period is rejected
            // outright.
            if (chkReports.size() == 1 && MergeControlHelper.isQuoteLocked(modelId, scenarioId, this.getRptYearId(), this.getRptPeriodId(), chkReports.get(0).getLong("org.id"))) {
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
            } else {
                // In a quote scenario, orgs that are not versioned for the report year and period
                // are dropped, and nothing left means an error.
                if (MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
                    Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, this.getRptYearId(), this.getRptPeriodId());
                    chkReports.forEach((o) -> {
                        if (!allVersionedOrgs.contains(o.getString("org.number"))) {
                            orgId2ReportIds.remove(o.getLong("org.id"));
                        }

                    });
                    if (orgId2ReportIds.isEmpty()) {
                        throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
                    }
                }

                List<CalContext> ctxList = new ArrayList();
                // Orgs missing from the entity member cache are skipped; the original org id and
                // the recheck source type are set on each context for the task.
                orgId2ReportIds.forEach((orgId, reportIds) -> {
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, orgId);
                    if (node != null) {
                        CalContext ctx = new CalContext(modelNumber, node.getNumber(), yearNumber, periodNumber, scenarioNumber, (String)null);
                        ctx.setProperty("reportIds", reportIds);
                        ctx.setProperty("originalOrgId", node.getId());
                        ctx.setProperty("chksourcetype", ChkSourceEnum.RECHECK_REPORT);
                        ctxList.add(ctx);
                    }
                });
                // No task is created when no context was built.
                if (ctxList.isEmpty()) {
                    return;
                }

                ChkCheckTaskHelper.createTask(this.getPlugin(), ctxList, 4);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CheckUpChkReportPlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Rebuilds the filter the same way beforeBindData does, then clears the selection and reloads
     * the list.
     */
    private void refreshChkReportList() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        if (billList != null) {
            QFilter filter = this.getQFilter();
            billList.getFilterParameter().setFilter(filter);
            if (!this.isOnlyQuery()) {
                billList.getFilterParameter().getQFilters().add(new QFilter("chkresulttype", "in", chkStsForReportCSL));
            }

            billList.clearSelection();
            billList.refresh();
        }

    }

    /**
     * Maps the formula's template numbers to the template objects from the per-thread cache;
     * numbers with no cached template are dropped, and an empty template list gives an empty
     * result.
     */
    private List<DynamicObject> formatTemplateValue(long orgId, DynamicObject chkDy) {
        List<String> templateNumbers = (List)chkDy.getDynamicObjectCollection("multitemplate").stream().map((dy) -> {
            return dy.getString("fbasedataid.number");
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(templateNumbers)) {
            return new ArrayList();
        } else {
            Map<String, DynamicObject> tempsMap = this.getCacheTemplateMap(orgId);
            return (List)templateNumbers.stream().filter((t) -> {
                return tempsMap.get(t) != null;
            }).map(tempsMap::get).collect(Collectors.toList());
        }
    }

    /**
     * Builds once per thread a map from template number to one template of the model's fixed and
     * dynamic types, then serves it from the thread cache.
     */
    private Map<String, DynamicObject> getCacheTemplateMap(long selectOrgId) {
        if (!ThreadCache.exists("WorkBenchChkReportPluginbcm_templateentity")) {
            QFilter filter = (new QFilter("model", "=", this.getModelId())).and("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())));
            QFilter statusFilter = new QFilter("status", "=", "1");
            QFilter firstVersionFilter = new QFilter("versionnumber", "=", 1);
            // Enabled templates come sorted by version descending, so putIfAbsent keeps the
            // highest enabled version of each group; for example enabled versions 3 and 2 of a
            // group keep 3.
            DynamicObjectCollection enableVersionTmps = QueryServiceHelper.query("bcm_templateentity", "id,number,name,group,versionnumber", new QFilter[]{filter, statusFilter}, "versionnumber desc");
            DynamicObjectCollection firstVersionTmps = QueryServiceHelper.query("bcm_templateentity", "id,number,name,group,versionnumber", new QFilter[]{filter, firstVersionFilter});
            Map<String, DynamicObject> group2TempMap = new HashMap(enableVersionTmps.size());
            Map<String, DynamicObject> number2TempMap = new HashMap(enableVersionTmps.size());
            Iterator tempIterator = enableVersionTmps.iterator();

            DynamicObject temp;
            while(tempIterator.hasNext()) {
                temp = (DynamicObject)tempIterator.next();
                group2TempMap.putIfAbsent(temp.getString("group"), temp);
            }

            tempIterator = firstVersionTmps.iterator();

            // Groups without an enabled template fall back to their version-1 template.
            while(tempIterator.hasNext()) {
                temp = (DynamicObject)tempIterator.next();
                group2TempMap.putIfAbsent(temp.getString("group"), temp);
            }

            // Re-keyed by number; when two groups share a number, the first entry iterated is
            // kept.
            group2TempMap.forEach((k, v) -> {
                DynamicObject object = number2TempMap.putIfAbsent(v.getString("number"), v);
            });
            // The cache key is shared with any other code that reads the same key in this thread.
            ThreadCache.put("WorkBenchChkReportPluginbcm_templateentity", number2TempMap);
        }

        return (Map)ThreadCache.get("WorkBenchChkReportPluginbcm_templateentity");
    }
}
