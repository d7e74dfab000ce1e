package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.common.enums.report.AttachmentTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.workBench.util.AttachmentUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

/**
 * The report page with its notes and attachments (bcm_chknoteinfo, bcm_chkattachment): the middle
 * of the report page chain, between the multi-tab report page and the consolidation report page.
 * A report attachment belongs to the report (template and the page's scenario, year, period,
 * currency and organisation), a cell attachment to the members of a multidimensional cell.
 */
public class CHKMultiTabReportProcessPlugin extends MultiTabReportProcessPlugin {

    /** Page cache key of the kind of attachment being worked on (AttachmentTypeEnum number). */
    protected static final String CACHE_ATTACHMENTTYPE = "cus_attachmenttype";

    /** The attachment grid of the page's attachment tab. */
    private static final String ATTENTRYENTITY = "attentryentity";

    /**
     * The report's page members by member entity (bcm_scenemembertree, bcm_fymembertree, ...) to
     * their ids; a copy the caller may change.
     */
    public Map<String, Long> getRecordFilter() {
        return new HashMap<>(commonFilterMap());
    }

    /**
     * The check results (bcm_chkreport) of the report's model, scenario, year, period,
     * organisation and currency.
     */
    public QFilter getCommonFilter() {
        Map<String, Long> record = commonFilterMap();
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("scenario", "=", record.get("bcm_scenemembertree")));
        filter.and(new QFilter("year", "=", record.get("bcm_fymembertree")));
        filter.and(new QFilter("period", "=", record.get("bcm_periodmembertree")));
        filter.and(new QFilter("org", "=", record.get("bcm_entitymembertree")));
        filter.and(new QFilter("currency", "=", record.get("bcm_currencymembertree")));
        return filter;
    }

    /** The consolidation scheme the report is opened in (0 when none). */
    public long getCslschemeId() {
        return getSchemeId();
    }

    /** The kind of attachment being worked on (AttachmentTypeEnum number), null before any. */
    public String getAttachmenttype() {
        return getPageCache().get(CACHE_ATTACHMENTTYPE);
    }

    /**
     * The members of the selected cell (the page's members overridden by the cell's own), or null
     * when the selected cell is not a multidimensional cell.
     */
    public DimensionCombination pakageDimensionCombination() {
        if (getSpreadSelector() == null) {
            return null;
        }
        Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        return cell == null || !cell.isMdDataDomain() ? null : combinationOf(cell);
    }

    /**
     * The combine strings of every multidimensional cell of the report's sheet.
     */
    public Set<String> getReportCellsCombineStr() {
        Set<String> combines = new LinkedHashSet<>(16);
        getEffectiveSheet().iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                combines.add(combinationOf(cell).getDimensionCombineStr());
            }
        });
        return combines;
    }

    private DimensionCombination combinationOf(Cell cell) {
        Map<String, String> members = SpreadMemberUtil.getCellDimMemberMap(getSpreadModel(),
                getCurrentReportCommonParam("number", true), cell, getModelId(), false);
        DimensionCombination combination = new DimensionCombination(getModelId());
        combination.putAll(members);
        return combination;
    }

    /**
     * The cell attachments (bcm_chkattachment) of the report's cells, or null when the report has
     * no multidimensional cell. The cells they belong to get the attachment mark ("setCornerMark")
     * that an upload sets, so attachments stored before the page opened are found by it too.
     */
    public DynamicObject[] getAttachmentDys() {
        Set<String> combines = getReportCellsCombineStr();
        if (combines.isEmpty()) {
            return null;
        }
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_chkattachment", "id,uid,name,noteinfo", new QFilter[]{
                new QFilter("noteinfo.model", "=", getModelId()),
                new QFilter("noteinfo.attachmenttype", "=", AttachmentTypeEnum.CELL.getNumber()),
                new QFilter("noteinfo.dimensionstr", "in", combines)});
        Set<String> marked = new HashSet<>(16);
        for (DynamicObject dy : dys) {
            marked.add(dy.getDynamicObject("noteinfo").getString("dimensionstr"));
        }
        getEffectiveSheet().iteratorCells(cell -> {
            if (cell.isMdDataDomain() && marked.contains(combinationOf(cell).getDimensionCombineStr())) {
                cell.setUserObject("setCornerMark", true);
            }
        });
        return dys;
    }

    /**
     * Stores the uploaded files (page cache "urls") as attachments of the report or of the
     * selected cell, after the kind being worked on; a new note info is saved first.
     */
    @SuppressWarnings("unchecked")
    public void saveAttachment() {
        String urls = getPageCache().get("urls");
        if (urls == null || urls.isEmpty()) {
            return;
        }
        boolean isReport = !AttachmentTypeEnum.CELL.getNumber().equals(getAttachmenttype());
        DynamicObject noteInfo = AttachmentUtil.getCHKNoteInfo(getModelId(), getTemplateId(), getRecordFilter(),
                isReport ? null : pakageDimensionCombination(), isReport);
        if (noteInfo == null) {
            return;
        }
        if (!QueryServiceHelper.exists("bcm_chknoteinfo", noteInfo.getPkValue())) {
            SaveServiceHelper.save(new DynamicObject[]{noteInfo});
        }
        List<Map<String, Object>> files = new ArrayList<>();
        for (Object file : JSON.parseArray(urls)) {
            files.add((Map<String, Object>) file);
        }
        AttachmentUtil.saveAttachmentDataForReport(files, noteInfo);
        getPageCache().remove("urls");
    }

    /**
     * Fills the attachment grid of the attachment tab with the report's attachments and those of
     * the selected cell.
     */
    protected void showAttachmentPanel() {
        if (!getModel().getDataEntityType().getProperties().containsKey(ATTENTRYENTITY)) {
            return;
        }
        List<Map<String, Object>> rows = new ArrayList<>(16);
        QFilter reportFilter = new QFilter("noteinfo.model", "=", getModelId());
        reportFilter.and(AttachmentUtil.getAttachmentReportFilter(getRecordFilter(), getTemplateId(), true));
        String reportAtt = AttachmentTypeEnum.REPORT.getNumber();
        AttachmentUtil.getAttachmentDynamicObjects(reportFilter).forEach(o -> rows.add(AttachmentUtil.getAttachmentRow(o, "", reportAtt)));
        DimensionCombination combination = pakageDimensionCombination();
        if (combination != null) {
            QFilter cellFilter = new QFilter("noteinfo.model", "=", getModelId());
            cellFilter.and(new QFilter("noteinfo.dimensionstr", "=", combination.getDimensionCombineStr()));
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            String cellAtt = AttachmentTypeEnum.CELL.getNumber();
            AttachmentUtil.getAttachmentDynamicObjects(cellFilter).forEach(o -> rows.add(AttachmentUtil.getAttachmentRow(o, cell.getExcelAxis(), cellAtt)));
        }
        getModel().beginInit();
        getModel().deleteEntryData(ATTENTRYENTITY);
        for (Map<String, Object> row : rows) {
            int index = getModel().createNewEntryRow(ATTENTRYENTITY);
            DynamicObject entryRow = getModel().getEntryRowEntity(ATTENTRYENTITY, index);
            row.forEach((key, value) -> {
                if (entryRow.getDataEntityType().getProperties().containsKey(key)) {
                    entryRow.set(key, value instanceof List ? String.join(",", (List<String>) value) : value);
                }
            });
        }
        getModel().endInit();
        getView().updateView(ATTENTRYENTITY);
    }

    /**
     * Shows the current tab of the annotation panel (annotatetab) again for the report now
     * selected: the attachment tab reloads its attachments, another tab is selected anew.
     */
    public void selectCurAnnotateTabAgain() {
        Tab tab = getControl("annotatetab");
        if (tab == null || tab.getCurrentTab() == null) {
            return;
        }
        if ("attachment".equals(tab.getCurrentTab())) {
            showAttachmentPanel();
        } else {
            tab.selectTab(tab.getCurrentTab());
        }
    }

    /**
     * Opens the batch note of the report: the notes of the report and of its cells, in one form.
     */
    public void batchNote() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_batchnote");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("modelid", getModelId());
        param.setCustomParam("templateid", getTemplateId());
        param.setCustomParam("reportCellFilter", getRecordFilter());
        param.setCustomParam("cellCombines", ObjectSerialUtil.toByteSerialized(new ArrayList<>(getReportCellsCombineStr())));
        getView().showForm(param);
    }

    /**
     * Selects the cell in the client sheet.
     */
    protected void selectCell(int row, int col) {
        Map<String, Object> params = new HashMap<>(4);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), 1);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), 1);
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), getSpreadKey(), params);
    }

    /**
     * Sends the cell's value to the client sheet.
     */
    protected void invokeJsupdateCellValues(int row, int col, Object value) {
        List<Map<String, Object>> cells = new ArrayList<>(1);
        cells.add(SpreadClientInvoker.packedUpdateCellMap(row, col, value));
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), cells);
    }
}
