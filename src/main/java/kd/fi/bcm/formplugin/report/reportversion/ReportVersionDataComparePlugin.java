/*
 * Fills a per-version list with the value that one selected cell had in each saved version of a
 * report or working paper. afterCreateNewData reads the cell position, current value and dimension
 * text from the form's custom parameters. It then fills one entry row per version, using the
 * working-paper path when a serialized snapshot context was passed and the report path otherwise.
 * Both paths rebuild a spreadsheet model for each version, may refresh it from a compressed
 * snapshot held in ThreadCache, and read the cell at the same row and column. Clicks on the two
 * toggle buttons show or hide the dimension-info panel.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import java.util.EventObject;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.report.RptVerDataSnapshotModel;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.report.floatreport.CTMOTService;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.querydata.ReportRowDataQueryParam;
import kd.fi.bcm.formplugin.workingpaper.version.WPVerDataSnapshotModel;
import kd.fi.bcm.formplugin.workingpaper.version.WorkPaperSnapshotService;
import kd.fi.bcm.formplugin.workingpaper.version.WorkPaperVersionHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

import org.apache.commons.lang3.StringUtils;

public class ReportVersionDataComparePlugin extends AbstractBaseListPlugin {
    private static final String DIMINFO = "diminfo";
    private static final String DIMINFOCONTAINER = "diminfocontainer";
    private static final String OPENDIMINFO = "opendiminfo";
    private static final String HIDEDIMINFO = "hidediminfo";
    /**
     * Working-paper snapshot context, filled lazily by getContext from the "wsnapshotcontext"
     * parameter; buildWPVersionData reads this field directly after getContext has run.
     */
    WorkPaperSnapshotService.WSnapshotContext context;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons are registered, so click receives them; any other source falls to
        // the default branch.
        this.addClickListeners(OPENDIMINFO, HIDEDIMINFO);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Integer row = (Integer)this.getView().getFormShowParameter().getCustomParam("selrow");
        Integer col = (Integer)this.getView().getFormShowParameter().getCustomParam("selcol");
        Object value = this.getView().getFormShowParameter().getCustomParam("value");
        String showMessage = (String)this.getView().getFormShowParameter().getCustomParam("showMessage");

        // xy2Pos takes column then row, while getCell in the build methods takes row then column;
        // keep that order when changing either call.
        getModel().setValue("cellrange", ExcelUtils.xy2Pos(col, row));
        // A String that DateTimeUtils recognizes as an OA date is formatted to UTC and parsed back
        // before display; any other value, String or not, is stored unchanged.
        if(value instanceof String){
            if (DateTimeUtils.isOADate((String) value)) {
                getModel().setValue("cellvalue", DateTimeUtils.parseUTC( DateTimeUtils.formatDateToUTC((String) value)));
            } else {
                getModel().setValue("cellvalue", value);
            }
        }else
            getModel().setValue("cellvalue", value);

        CodeEdit edit = getControl(DIMINFO);
        // The dimension text is loaded now, so opening the panel later only has to change
        // visibility.
        edit.setText(showMessage);
        this.getView().setVisible(false, DIMINFO);
        this.getView().setVisible(false, DIMINFOCONTAINER);
        this.getView().setVisible(false, HIDEDIMINFO);

        //判断是否从底稿展示差异率
        if (isFromWP()) {
            buildWPVersionData(row, col);
        } else {
            buildReportVersionData(row, col);
        }
    }

    /**
     * 构建报表数据集
     *
     * @param row
     * @param col
     */
    private void buildReportVersionData(Integer row, Integer col) {
        // Entry rows are filled by position: the n-th version in this collection goes to row n.
        DynamicObjectCollection verDoc = ReportVersionDataHandle.getRptReportVersions(getView().getFormShowParameter());
        Object yearId = getFormCustomParam("yearId");
        Object periodId = getFormCustomParam("periodId");
        Object sceneId = getFormCustomParam("sceneId");
        // index is incremented after the try block, so a version that throws still uses up its
        // row; that row keeps whatever number and name were set before the failure, and no
        // vervalue.
        int index = 0;

        // 展示各个版本
        for (DynamicObject verRpt : verDoc) {
            try {
                getModel().setValue("versionnumber", verRpt.getString("versionnumber"), index);
                getModel().setValue("versionname", verRpt.getString("versionname"), index);

                long tmpId = verRpt.getLong("templateid.id");
                long orgId = verRpt.getLong("entityid.id");
                long modelId = verRpt.getLong("modelid.id");
                String orgNum = MemberReader.findEntityMemberById(modelId, orgId).getNumber();

                // 取出版本的数据
                String dataStr = verRpt.getString("data");
                // A version without stored spreadsheet data is rejected here; the catch below logs
                // it and moves on to the next version.
                if (StringUtils.isEmpty(dataStr)) {
                    throw new KDBizException("data is empty.");
                }
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(dataStr);

                // 需要再过滤
                String rowMapStr = verRpt.getString("rowmap");
                TemplateModel template = ModelDataProvider.getTemplateModel(tmpId);
                // Without a rowmap, the cell is read straight from the stored spreadsheet, with no
                // filter or auto-float step.
                if (!StringUtils.isEmpty(rowMapStr)) {
                    // 反序列化RptVerDataSnapshotModel模型
                    RptVerDataSnapshotModel snapshotModel = (RptVerDataSnapshotModel)ObjectSerialUtil.deSerializedBytes(
                        ObjectSerialUtil.uncompress4GZip(rowMapStr));
                    sm.setFilter(snapshotModel.getFilterView());
                    // beforeFirst is called on every deserialized OLAP and external-data result
                    // set before the snapshot is handed on.
                    if (snapshotModel.getOlapSetMap() != null) {
                        for (Map.Entry<String, MDResultSet> entry : snapshotModel.getOlapSetMap().entrySet()) {
                            entry.getValue().beforeFirst();
                        }
                    }
                    if (snapshotModel.getExtSetMap() != null) {
                        for (Map.Entry<PositionInfo, EDResultSet> entry : snapshotModel.getExtSetMap().entrySet()) {
                            entry.getValue().beforeFirst();
                        }
                    }
                    // 用ThreadCache暂存RptVerDataSnapshotModel
                    ThreadCache.put("snapshotModel", snapshotModel);
                    String modelNum = MemberReader.findModelNumberById(modelId);

                    ReportRowDataQueryParam param = new ReportRowDataQueryParam();
                    // The scene, year and period ids come from the form parameters as Long and are
                    // turned into member numbers of this version's model; the same ids are used
                    // for every version.
                    param.setSceneNum(MemberReader.findScenaMemberById(modelId, (Long)sceneId).getNumber());
                    param.setYear(MemberReader.findFyMemberById(modelId, (Long)yearId).getNumber());
                    param.setPeriod(MemberReader.findPeriodMemberById(modelId, (Long)periodId).getNumber());

                    // autoFloat gets this version's spreadsheet, template and organisation; the
                    // cell is read from sm after it returns.
                    CTMOTService.autoFloat(modelNum, modelId, false, orgId, orgNum, sm, template, param, true);
                }

                // Only the first sheet is read, at the same row and column that were selected in
                // the source view.
                Cell cell = sm.getBook().getSheet(0).getCell(row, col);
                if(cell.getValue() instanceof String){
                    if (DateTimeUtils.isOADate((String) cell.getValue())) {
                        getModel().setValue("vervalue", DateTimeUtils.parseUTC( DateTimeUtils.formatDateToUTC((String) cell.getValue())),index);
                    } else {
                        getModel().setValue("vervalue", cell.getValue(),index);
                    }
                }else
                    getModel().setValue("vervalue", cell.getValue(), index);
            } catch (Exception exp) {
                log.error(exp);
            }
            index++;
        }
    }

    /**
     * 分录底稿
     *
     * @param row
     * @param col
     */
    private void buildWPVersionData(Integer row, Integer col) {
        // getContext deserializes the context on first use and stores it in the field, which
        // getAndInitWPSpreadManger below depends on.
        DynamicObjectCollection verDoc = WorkPaperVersionHelper.getReportVersions(getContext(),null);
        int index = 0;

        // 展示各个版本
        for (DynamicObject verRpt : verDoc) {
            try {
                getModel().setValue("versionnumber", verRpt.getString("versionnumber"), index);
                getModel().setValue("versionname", verRpt.getString("versionname"), index);

                long tmpId = verRpt.getLong("templateid.id");
                long orgId = verRpt.getLong("entityid.id");
                long modelId = verRpt.getLong("modelid.id");
                MemberReader.findEntityMemberById(modelId, orgId).getNumber();

                // 取出版本的数据
                String dataStr = verRpt.getString("data");
                if (StringUtils.isEmpty(dataStr)) {
                    throw new KDBizException("data is empty.");
                }
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(dataStr);

                // 需要再过滤
                String rowMapStr = verRpt.getString("rowmap");
                TemplateModel template = ModelDataProvider.getTemplateModel(tmpId);
                // When a rowmap exists, sm is replaced by a spreadsheet built from the template
                // and context, so the JSON-built model is used only for versions without a rowmap.
                if (!StringUtils.isEmpty(rowMapStr)) {
                    // 反序列化WPVerDataSnapshotModel模型
                    WPVerDataSnapshotModel snapshotModel = (WPVerDataSnapshotModel)ObjectSerialUtil.deSerializedBytes(
                            ObjectSerialUtil.uncompress4GZip(rowMapStr));
                    // 用ThreadCache暂存WPVerDataSnapshotModel
                    ThreadCache.put("WPVerDataSnapshotModel", snapshotModel);
                    MemberReader.findModelNumberById(modelId);
                    sm = WorkPaperSnapshotService.getAndInitWPSpreadManger(template, context);
                }
                // Date-like strings are converted as in afterCreateNewData; the value goes into
                // this version's row.
                Cell cell = sm.getBook().getSheet(0).getCell(row, col);
                if(cell.getValue() instanceof String){
                    if (DateTimeUtils.isOADate((String) cell.getValue())) {
                        getModel().setValue("vervalue", DateTimeUtils.parseUTC( DateTimeUtils.formatDateToUTC((String) cell.getValue())),index);
                    } else {
                        getModel().setValue("vervalue", cell.getValue(),index);
                    }
                }else
                    getModel().setValue("vervalue", cell.getValue(), index);
            } catch (Exception exp) {
                log.error(exp);
            }
            index++;
        }
    }

    public boolean isFromWP() {
        // Only the presence of the parameter is checked; it is deserialized later in getContext.
        return  getFormCustomParam("wsnapshotcontext")!=null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Each case shows one button and hides the other, so only one of open and hide is visible
        // at a time.
        switch (key) {
            case OPENDIMINFO:
                this.getView().setVisible(true, DIMINFOCONTAINER);
                this.getView().setVisible(true, DIMINFO);
                this.getView().setVisible(false, OPENDIMINFO);
                this.getView().setVisible(true, HIDEDIMINFO);
                break;
            case HIDEDIMINFO:
                this.getView().setVisible(false, DIMINFO);
                this.getView().setVisible(false, DIMINFOCONTAINER);
                this.getView().setVisible(true, OPENDIMINFO);
                this.getView().setVisible(false, HIDEDIMINFO);
                break;
            default:
                break;
        }
        // This runs for every click, including ones that match neither case: the text is reloaded
        // from the show parameter and all four controls are refreshed.
        String showMessage = (String)this.getView().getFormShowParameter().getCustomParam("showMessage");
        CodeEdit edit = getControl(DIMINFO);
        edit.setText(showMessage);
        this.getView().updateView(DIMINFOCONTAINER);
        this.getView().updateView(DIMINFO);
        this.getView().updateView(OPENDIMINFO);
        this.getView().updateView(HIDEDIMINFO);
    }

    public WorkPaperSnapshotService.WSnapshotContext getContext() {
        // The cached context is returned once set; when the parameter is absent, null is returned
        // and nothing is cached, so later calls read the parameter again.
        if (context != null)
            return context;
        String param = (String)this.getFormCustomParam("wsnapshotcontext");
        if (param == null)
            return null;
        // The parameter string is passed straight to deSerializedBytes, with no GZip step as used
        // for the rowmap.
        context = (WorkPaperSnapshotService.WSnapshotContext)ObjectSerialUtil.deSerializedBytes(param);
        return context;
    }
}
