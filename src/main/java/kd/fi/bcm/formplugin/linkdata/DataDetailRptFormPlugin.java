/*
 * Report list of source detail rows. Its columns are built from custom parameters, data cells the
 * user may not see are masked, and row clicks are forwarded to a sibling page through SubPage
 * messaging. afterCreateNewData triggers a search, which runs beforeQuery: it appends one column
 * per entry in colNums, with the "data" entry as a decimal column. packageData then masks each
 * data cell whose dimension-member key appears in noPermData. The page also handles an "export"
 * command by downloading the list as Excel.
 */
package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.collections.CollectionUtils;

public class DataDetailRptFormPlugin extends AbstractReportFormPlugin implements RowClickEventListener, SubPage {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DataDetailRptFormPlugin.class);

    /**
     * Text shown in place of the value in cells the user has no permission on.
     */
    public static final String NO_PERM_LABEL = "******";
    /**
     * Separator used to join member keys; a cell value containing it is cut at its first
     * occurrence.
     */
    public static final String SPLIT = "|";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The row's data is fetched by reflection on the list; if that fails, the error is logged
        // and the message is sent with null row data.
        int row = evt.getRow();
        ReportList reportList = this.getControl("reportlistap");
        DynamicObject rowData = null;
        try {
            Method method = reportList.getClass().getDeclaredMethod("getAbstractReportModel");
            AbstractReportListModel abstractReportListModel = (AbstractReportListModel) method.invoke(reportList);
            rowData = abstractReportListModel.getRowData(row);
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
        }

        CommandParam com = new CommandParam("bcm_sourcedetail_data", "bcm_sourcedetail", "entryRowClick", row, rowData);
        sendMsg(this.getView(), com);
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double click sends the same "entryRowClick" operation, but with the row index only.
        int row = evt.getRow();
        CommandParam com = new CommandParam("bcm_sourcedetail_data", "bcm_sourcedetail", "entryRowClick", row);
        sendMsg(this.getView(), com);
    }


    @Override
    public void dealMsg(CommandParam com) {
        // Only "export" is handled; any other operation is ignored.
        String operation = com.getOperation();
        ReportList reportList = this.getControl("reportlistap");
        if ("export".equals(operation)) {
            IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
            iClientViewProxy.addAction("download", reportList.exportExcel());
        }
    }

    /**
     * 列打包事件，目前用于无权限的列动作变更
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject rowData = packageDataEvent.getRowData();
        //只有数值列做变更
        if (packageDataEvent.getSource() instanceof DecimalReportColumn &&
                ((DecimalReportColumn) packageDataEvent.getSource()).getFieldKey().equals("data")) {
            // Both parameters are converted through a JSON string into a Set and a List. If a
            // conversion fails, or either result is empty, no cell is masked.
            Set<String> noPermKeys = null;
            List<String> colNums = null;
            try {
                noPermKeys = (Set<String>) JSONUtils.cast(JSONUtils.toString(this.getView().getFormShowParameter().getCustomParam("noPermData")), Set.class);
                colNums = (List<String>) JSONUtils.cast(JSONUtils.toString(this.getView().getFormShowParameter().getCustomParam("colNums")), List.class);
            } catch (Exception e) {
                log.error(e.getMessage(),e);
            }
            if(CollectionUtils.isNotEmpty(noPermKeys) && CollectionUtils.isNotEmpty(colNums)){
                // The key joins this row's dimension values in colNums order, skipping the data
                // and source columns. E.g. colNums [Entity, Account, data] with values "E01|Entity
                // one" and "A01" gives "E01|A01".
                StringJoiner sj = new StringJoiner(SPLIT);
                for(String colNum : colNums){
                    if(colNum.equals("data") || colNum.equals("source")){
                        //跳过该列公共列
                        continue;
                    }
                    String temp = rowData.getString(colNum);
                    if(temp.contains(SPLIT)){
                        temp = temp.split("\\|")[0];
                    }
                    if(SysDimensionEnum.Process.getNumber().equalsIgnoreCase(colNum)){
                        //流程成员需转换后再拼接
                        sj.add(BizRuleUtil.switchProcess(temp));
                    }else {
                        sj.add(temp);
                    }
                }
                // Only an exact match against noPermData masks the cell; the stored value is kept
                // and only the displayed text changes.
                if(noPermKeys.contains(sj.toString())){
                    packageDataEvent.setFormatValue(NO_PERM_LABEL);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Searching through the filter starts the first query and so reaches beforeQuery; the
        // filter itself is then hidden.
        ReportFilter reportList = this.getControl("reportfilterap");
        reportList.search();
        this.getView().setVisible(false, "reportfilterap");
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        ReportList reportList = this.getControl("reportlistap");
        // Columns are appended to the list's column list on every query.
        List<AbstractReportColumn> columns = reportList.getColumns();
        try {
            List<String> colNums = (List<String>) JSONArray.toJavaObject((JSON) this.getView().getFormShowParameter().getCustomParam("colNums"), List.class);
            List<String> colNames = (List<String>) JSONArray.toJavaObject((JSON) this.getView().getFormShowParameter().getCustomParam("colNames"), List.class);
            // colNums and colNames are read in parallel by index, so they must be the same length.
            // If "data" is absent, dataIndex is -1 and every column is text.
            int dataIndex = colNums.indexOf("data");
            IntStream.range(0, colNums.size()).forEach(ind -> {
                if (dataIndex == ind) {
                    columns.add(addDefineColumn(colNums.get(ind), new LocaleString(colNames.get(ind)), "decimal"));
                } else {
                    columns.add(addDefineColumn(colNums.get(ind), new LocaleString(colNames.get(ind)), "text"));
                }
            });
            // colNums, dataIndex and rows are passed on in the query's custom parameters for the
            // data provider.
            queryParam.getCustomParam().put("colNums", colNums);
            queryParam.getCustomParam().put("dataIndex", dataIndex);
            queryParam.getCustomParam().put("rows", this.getView().getFormShowParameter().getCustomParam("rows"));

        } catch (Exception e) {
            // On any failure the query still runs, with whatever columns were added before the
            // error.
            log.error(e);
        }
    }

    /**
     * Decimal columns keep 16 decimal places, hide trailing zeros and are centred; text columns
     * are left aligned. Every column is 50px wide and keyed by the given column number.
     */
    private ReportColumn addDefineColumn(String label, LocaleString localeString, String type) {
        ReportColumn reportColumn = new ReportColumn();
        if ("decimal".equals(type)) {
            reportColumn = new DecimalReportColumn();
            reportColumn.setScale(16);
            reportColumn.setNoDisplayScaleZero(true);
        }
        reportColumn.setCaption(localeString);
        reportColumn.setWidth(new LocaleString("50px"));
        reportColumn.setFieldKey(label);
        reportColumn.setFieldType(type);
        //设置列对齐
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("left");
        if (reportColumn instanceof DecimalReportColumn) {
            columnStyle.setTextAlign("center");
        }
        reportColumn.setStyle(columnStyle);
        return reportColumn;
    }
}
