/*
 * Serves the check-record pages: it exports record lists to an .xls workbook built with Apache
 * POI, reads or seeds each model's column layout and turns it into an ordered index-to-column map,
 * draws two-row spreadsheet headers, checks that check templates assigned to the same organisation
 * do not overlap, and turns task results and unconfirm attempts into user messages and operation
 * logs. Column layout flows from insertionUsing, which saves a model-wide default with user 0,
 * through getColumnConfig and getColumnConfigBySortedSign into buildTableHead, whose returned
 * key-to-index map tells callers where each column sits. checkAssign first narrows candidates by
 * shared scenarios and shared organisations, then compares effective periods, accounts and detail
 * scopes entry by entry. The only instance state is the two header-label arrays used by
 * exportBillList; all other methods are static and read or write stored data through platform
 * query and save services.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.api.CheckRecordEntityHelper;
import kd.fi.bcm.business.check.model.CheckUpdateParam;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckLayoutEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.check.CheckSumStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

public class CheckHelper {

    /**
     * Shared watch logger; exportBillList uses it to record the IOException raised when the
     * workbook file cannot be written.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckHelper.class);
    /**
     * Labels for header row one of the export, one per column 0 to 17. The empty strings at 5, 6,
     * 8 and 9 sit under the merged own-amount (4 to 6) and opposite-amount (7 to 9) groups that
     * buildTableHeader creates, so changing the length or order must be matched in the merge
     * ranges and in the column switch of exportBillList.
     */
    private String[] row_first = {
            ResManager.loadKDString("对账模板", "CheckHelper_4", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("合并节点", "CheckHelper_18", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本方单位", "CheckHelper_2", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对方单位", "CheckHelper_3", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本方金额", "CheckHelper_5", "fi-bcm-formplugin", new Object[0]),
            "",
            "",
            ResManager.loadKDString("对方金额", "CheckHelper_6", "fi-bcm-formplugin", new Object[0]),
            "",
            "",
            ResManager.loadKDString("对账差异", "CheckHelper_7", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("调整抵销分录", "CheckHelper_13", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("差额方向", "CheckHelper_37", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("差额方式", "CheckHelper_53", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("状态", "CheckHelper_15", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("是否自动", "CheckHelper_19", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("最后修改人", "CheckHelper_16", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("最后修改时间", "CheckHelper_17", "fi-bcm-formplugin", new Object[0])
    };
    /**
     * Labels for header row two, index-aligned with row_first; blanks fall on columns whose
     * row-one cell is merged down over both rows, and indexes 2 to 10 give the sub-headings under
     * the organisation titles, the amount groups and the difference column.
     */
    private String[] row_second = {
            "",
            "",
            ResManager.loadKDString("(组织/我方组织)", "CheckHelper_8", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("(往来组织)", "CheckHelper_9", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本位币(EC)", "CheckHelper_10", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("折算路径", "CheckHelper_11", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对账货币", "CheckHelper_12", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本位币(EC)", "CheckHelper_10", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("折算路径", "CheckHelper_11", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对账货币", "CheckHelper_12", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对账货币", "CheckHelper_12", "fi-bcm-formplugin", new Object[0]),
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    /**
     * 导出数据
     *
     * @param view
     * @param recordList
     * @param showstyle
     * @param createType
     * @param modelId    模型ID
     */
    public void exportBillList(IFormView view, DynamicObjectCollection recordList, String showstyle, String createType, Long modelId) {
        // Builds the file in memory on a single sheet: two header rows from buildTableHeader, one
        // row per record, then a totals row, after which the workbook is written out and offered
        // to the client for download.
        String fileName = ResManager.loadKDString("对账数据.xls", "CheckHelper_0", "fi-bcm-formplugin", new Object[0]);
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("sheet1");

        //表头及列宽
        int rowNum = buildTableHeader(sheet, getCellStyle(wb));
        //内容
        CellStyle cellCenterStyle = getCellStyle(wb);
        // Running totals of the rounded values written to columns 4, 6, 7, 9 and 10. They are
        // summed after rounding so the totals row matches the visible cells, e.g. 1.005 and 2.004
        // become 1.01 and 2.00 and total 3.01.
        BigDecimal myECMoney = BigDecimal.ZERO;
        BigDecimal myCVTMoney = BigDecimal.ZERO;
        BigDecimal opECMoney = BigDecimal.ZERO;
        BigDecimal opCVTMoney = BigDecimal.ZERO;
        BigDecimal cvtDIFMoney = BigDecimal.ZERO;

        // Each record becomes one sheet row; data rows start straight after the two header rows
        // because rowNum came back from buildTableHeader.
        for (DynamicObject rec : recordList) {
            Row tempRow = sheet.createRow(rowNum++);
            // Apache POI measures row height in twentieths of a point, so 300 gives a 15-point
            // row, the same height the totals row uses.
            tempRow.setHeight((short) 300);
            // Amount, enum and date cells read the record by column index, so the record's
            // selected fields must be ordered to match the 18 header columns; columns 5, 8, 11 and
            // 16 fall to the default branch and are written as plain strings.
            for (int colNum = 0; colNum < 18; colNum++) {
                Cell tempCell = tempRow.createCell(colNum);
                tempCell.setCellStyle(cellCenterStyle);
                String disPlayValue = "";
                switch (colNum) {
                    case 0:
                        // showstyle picks the label form: name selects the name only, number the
                        // number only, and any other value gives number|name, e.g. a template
                        // numbered T01 named Sales shows as T01|Sales. Columns 1 to 3 use the same
                        // rule as their fallback.
                        if ("name".equals(showstyle)) {
                            //只显示名
                            tempCell.setCellValue(rec.getString("checktmpl" + ".name"));
                        } else if ("number".equals(showstyle)) {
                            //只显示编码
                            tempCell.setCellValue(rec.getString("checktmpl" + ".number"));
                        } else {
                            //显示编码+名称
                            tempCell.setCellValue(rec.getString("checktmpl" + ".number") + "|" + rec.getString("checktmpl" + ".name"));
                        }
                        break;
                    case 1:
                        // A non-blank custom display value from CheckRecordEntityHelper for the
                        // merge node takes precedence; only when it is blank is the label built
                        // from the record's own number and name by showstyle.
                        disPlayValue = CheckRecordEntityHelper.getEntityDisplayValue("entity", modelId, rec.getLong("entity.id"), showstyle);
                        if (StringUtils.isNotBlank(disPlayValue)) {
                            // 显示自定义展示值
                            tempCell.setCellValue(disPlayValue);
                        } else {
                            // 按展示方式显示
                            if ("name".equals(showstyle)) {
                                //只显示名
                                tempCell.setCellValue(rec.getString("entity" + ".name"));
                            } else if ("number".equals(showstyle)) {
                                //只显示编码
                                tempCell.setCellValue(rec.getString("entity" + ".number"));
                            } else {
                                //显示编码+名称
                                tempCell.setCellValue(rec.getString("entity" + ".number") + "|" + rec.getString("entity" + ".name"));
                            }
                        }
                        break;
                    case 2:
                        // Same precedence as column 1, applied to the own-side organisation field
                        // myentity.
                        disPlayValue = CheckRecordEntityHelper.getEntityDisplayValue("myentity", modelId, rec.getLong("myentity.id"), showstyle);
                        if (StringUtils.isNotBlank(disPlayValue)) {
                            // 显示自定义展示值
                            tempCell.setCellValue(disPlayValue);
                        } else {
                            // 按展示方式显示
                            if ("name".equals(showstyle)) {
                                //只显示名
                                tempCell.setCellValue(rec.getString("myentity" + ".name"));
                            } else if ("number".equals(showstyle)) {
                                //只显示编码
                                tempCell.setCellValue(rec.getString("myentity" + ".number"));
                            } else {
                                //显示编码+名称
                                tempCell.setCellValue(rec.getString("myentity" + ".number") + "|" + rec.getString("myentity" + ".name"));
                            }
                        }
                        break;
                    case 3:
                        // Same precedence as column 1, applied to the opposite-side organisation
                        // field oppositeentity.
                        disPlayValue = CheckRecordEntityHelper.getEntityDisplayValue("oppositeentity", modelId, rec.getLong("oppositeentity.id"), showstyle);
                        if (StringUtils.isNotBlank(disPlayValue)) {
                            // 显示自定义展示值
                            tempCell.setCellValue(disPlayValue);
                        } else {
                            // 按展示方式显示
                            if ("name".equals(showstyle)) {
                                //只显示名
                                tempCell.setCellValue(rec.getString("oppositeentity" + ".name"));
                            } else if ("number".equals(showstyle)) {
                                //只显示编码
                                tempCell.setCellValue(rec.getString("oppositeentity" + ".number"));
                            } else {
                                //显示编码+名称
                                tempCell.setCellValue(rec.getString("oppositeentity" + ".number") + "|" + rec.getString("oppositeentity" + ".name"));
                            }
                        }
                        break;
                    case 4:
                        // Amounts are rounded half-up to two decimals and written as text, so the
                        // sheet holds strings rather than numeric cell values; the rounded value,
                        // not the raw one, goes into the running total.
                        BigDecimal b3 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b3.toString());
                        myECMoney = myECMoney.add(b3);
                        break;
                    case 6:
                        BigDecimal b6 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b6.toString());
                        myCVTMoney = myCVTMoney.add(b6);
                        break;
                    case 7:
                        BigDecimal b7 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b7.toString());
                        opECMoney = opECMoney.add(b7);
                        break;
                    case 9:
                        BigDecimal b10 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b10.toString());
                        opCVTMoney = opCVTMoney.add(b10);
                        break;
                    case 10:
                        BigDecimal b11 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b11.toString());
                        cvtDIFMoney = cvtDIFMoney.add(b11);
                        break;
                    case 12:
                        // Columns 12 and 13 hold integer codes that DiffModeEnum and
                        // DiffMethodEnum turn into their display names.
                        tempCell.setCellValue(DiffModeEnum.getEnumName(rec.getInt(colNum)));
                        break;
                    case 13:
                        tempCell.setCellValue(DiffMethodEnum.getEnumName(rec.getInt(colNum)));
                        break;
                    case 14:
                        // Status code 2 is shown as confirmed; every other value, including 0 or
                        // an unexpected code, is shown as unconfirmed.
                        if (2 == rec.getInt(colNum)) {
                            tempCell.setCellValue(CheckStatusEnum.CONFIRMED.getName());
                        } else {
                            tempCell.setCellValue(CheckStatusEnum.UNCONFIRM.getName());
                        }
                        break;
                    case 15:
                        // The auto flag is a string code; when CheckSumStatusEnum finds no match
                        // the cell stays empty instead of showing the raw code.
                        CheckSumStatusEnum aotuStauts = CheckSumStatusEnum.getEnumByValue(rec.getString(colNum));
                        if (aotuStauts != null) {
                            tempCell.setCellValue(aotuStauts.getName());
                        }
                        break;
                    case 17:
                        // Column 17 holds the modification time, formatted by
                        // DateTimeUtils.format.
                        Date date = rec.getDate(colNum);
                        tempCell.setCellValue(DateTimeUtils.format(date));
                        break;
                    default:
                        // Remaining columns, such as the conversion paths at 5 and 8, the
                        // adjustment entry at 11 and the last modifier at 16, are written with the
                        // record's string value.
                        tempCell.setCellValue(rec.getString(colNum));
                        break;
                }
            }
        }
        //最后合计一行
        buildBottom(sheet, getCellStyle(wb), rowNum, myECMoney, myCVTMoney, opECMoney, opCVTMoney, cvtDIFMoney);
        // For the CHECK_CREATE generation type the adjustment entry, difference direction,
        // difference method and status columns (11 to 14) are hidden rather than removed, so
        // column indexes and merged header regions stay as they are.
        if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
            sheet.setColumnHidden(11, Boolean.TRUE);
            sheet.setColumnHidden(12, Boolean.TRUE);
            sheet.setColumnHidden(13, Boolean.TRUE);
            sheet.setColumnHidden(14, Boolean.TRUE);
        }
        try {
            String url = ExportUtil.writeFile(wb, fileName);
            // The URL goes to DownFileUtil.authorizedDownLoadFileUrl with the model, the form's
            // app id and the page key before the download action is added to the client.
            DownFileUtil.authorizedDownLoadFileUrl(url, modelId, view.getFormShowParameter().getAppId(), "bcm_checkmainpage", "1G2FW/G3YIL8");
            // 添加 导出文件download Action
            view.getService(IClientViewProxy.class).addAction("download", url);
        } catch (IOException e) {
            // A write failure is logged and reported to the user.
            logger.error(e);
            view.showErrorNotification(e.getMessage());
        }
    }

    /**
     * <h2>设置带边框的样式</h2>
     *
     * @param wb
     * @return org.apache.poi.ss.usermodel.CellStyle
     */
    private static CellStyle getCellStyle(HSSFWorkbook wb) {
        // Returns a new style on every call. This matters because buildTableHeader and buildBottom
        // add a grey fill to the style they receive, and a style shared with the data rows would
        // grey the whole sheet. Cells are centred both ways, locked, unwrapped and thinly bordered
        // on all four sides.
        CellStyle cellCenterStyle = wb.createCellStyle();
        cellCenterStyle.setAlignment(HorizontalAlignment.CENTER);
        cellCenterStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellCenterStyle.setLocked(true);
        cellCenterStyle.setWrapText(false);

        cellCenterStyle.setBorderBottom(BorderStyle.THIN);
        cellCenterStyle.setBorderLeft(BorderStyle.THIN);
        cellCenterStyle.setBorderTop(BorderStyle.THIN);
        cellCenterStyle.setBorderRight(BorderStyle.THIN);
        return cellCenterStyle;
    }

    /**
     * <h2>设置合计行</h2>
     *
     * @param sheet
     * @param cellCenterStyle
     * @param rowNum
     * @param myECMoney
     * @param myCVTMoney
     * @param opECMoney
     * @param opCVTMoney
     * @param cvtDIFMoney
     * @return void
     */
    private static void buildBottom(Sheet sheet, CellStyle cellCenterStyle,
                                    int rowNum, BigDecimal myECMoney,
                                    BigDecimal myCVTMoney,
                                    BigDecimal opECMoney,
                                    BigDecimal opCVTMoney,
                                    BigDecimal cvtDIFMoney) {
        // The fill is set on the style passed in, which exportBillList creates fresh for this
        // call, so only the totals row turns grey.
        cellCenterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellCenterStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // rowNum is the first index after the last data row; with no records it is 2, so the
        // totals row follows the headers directly and shows 0 in every amount column.
        Row bottomRow = sheet.createRow(rowNum);
        bottomRow.setHeight((short) 300);
        // Only column 0, the total label, and the five summed amount columns get text; the other
        // cells are still created so the border and fill cover all 18 columns.
        for (int colNum = 0; colNum < 18; colNum++) {
            Cell tempCell = bottomRow.createCell(colNum);
            tempCell.setCellStyle(cellCenterStyle);
            switch (colNum) {
                case 0:
                    tempCell.setCellValue(ResManager.loadKDString("合计", "CheckHelper_1", "fi-bcm-formplugin", new Object[0]));
                    break;
                case 4:
                    tempCell.setCellValue(myECMoney.toString());
                    break;
                case 6:
                    tempCell.setCellValue(myCVTMoney.toString());
                    break;
                case 7:
                    tempCell.setCellValue(opECMoney.toString());
                    break;
                case 9:
                    tempCell.setCellValue(opCVTMoney.toString());
                    break;
                case 10:
                    tempCell.setCellValue(cvtDIFMoney.toString());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * <h2>设置表头</h2>
     *
     * @param sheet
     * @param cellCenterStyle
     * @return int
     */
    private int buildTableHeader(Sheet sheet, CellStyle cellCenterStyle) {
        // Writes both header rows and returns the next free row index, always 2, which
        // exportBillList uses as its first data row.
        int rowNum = 0;
        // 表头第一行
        cellCenterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellCenterStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        //列宽
        for (int i = 0; i < 18; i++) {
            // Apache POI measures column width in 1/256ths of a character, so 6000 gives roughly
            // 23 characters for each of the 18 columns.
            sheet.setColumnWidth(i, 6000);
        }
        // Both header rows share the one grey style passed in; heights of 500 and 400 twips make
        // row one taller to hold the merged group titles.
        Row r1 = sheet.createRow(rowNum++);
        r1.setHeight((short) 500);
        for (int i = 0; i < row_first.length; i++) {
            org.apache.poi.ss.usermodel.Cell tempCell = r1.createCell(i);
            tempCell.setCellStyle(cellCenterStyle);
            tempCell.setCellValue(row_first[i]);
        }
        // Merges row one across columns 4 to 6 and 7 to 9 so the own-amount and opposite-amount
        // titles sit above their three sub-headings from row_second.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 4, 6));
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 7, 9));
        // These regions span rows 0 and 1 for columns with no sub-heading. Columns 2, 3 and 10 are
        // not merged, so their row-two cells from row_second stay visible beneath the row-one
        // title.
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 1, 1));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 11, 11));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 12, 12));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 13, 13));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 14, 14));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 15, 15));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 16, 16));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 17, 17));
        //表头第二行
        Row r2 = sheet.createRow(rowNum++);
        r2.setHeight((short) 400);
        for (int i = 0; i < row_second.length; i++) {
            org.apache.poi.ss.usermodel.Cell tempCell = r2.createCell(i);
            tempCell.setCellStyle(cellCenterStyle);
            tempCell.setCellValue(row_second[i]);
        }
        return rowNum;
    }

    /**
     * 打开调整页面
     */
    public static void openAdjustPage(Long modelId, Long checkRecordId, AbstractFormPlugin plugin) {
        // Collects the entry row ids of the chosen check record; an unknown record id leaves the
        // set empty, and then no mapping can match below.
        Set<Long> checkEntryIds = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id", new QFilter[]{new QFilter("id", "=", checkRecordId)}).stream().map(e -> e.getLong("entryentity.id")).collect(Collectors.toSet());
        // Looks up the adjustment link of the CHECK_RECORD business type whose linkid is one of
        // those entries; only one mapping is read, and its elim.id and elimentry.groupnum drive
        // the rest of the method.
        DynamicObject mapping = QueryServiceHelper.queryOne("bcm_linkadjust_mapping", "id,elim.id,linkid,elimentry.groupnum", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()), new QFilter("linkid", "in", checkEntryIds)});
        // A missing mapping, or an adjustment that can no longer be loaded, is reported as a
        // business exception instead of opening an empty page.
        if (mapping == null) {
            throw new KDBizException(ResManager.loadKDString("选中分录已经不存在", "CheckBalanceProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } else {
            // The adjustment bill is loaded from the cache as a bcm_rptadjust object; its process
            // code picks the open type and is also passed on, so the entry page opens under the
            // same process.
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(mapping.getLong("elim.id")), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            if (dy == null) {
                throw new KDBizException(ResManager.loadKDString("选中分录已经不存在", "CheckBalanceProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
            } else {
                String sProcess = dy.getString("process");
                // Example: process ADJ gives adjust, CS gives rpt, and any code outside the listed
                // ones gives elim.
                String opentype = getOpenTypeByProcess(sProcess);
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_adjustoffset_entry");
                param.setStatus(OperationStatus.EDIT);
                // The new-tab settings come from the calling view's app id and are applied before
                // the custom parameters are added.
                XkMergeUtils.setMainNewTabPage(plugin.getView().getFormShowParameter().getAppId(), plugin.getView(), param);
                param.setCustomParam("KEY_MODEL_ID", modelId);
                param.setCustomParam("opentype", opentype);
                param.setCustomParam("model", modelId);
                param.setCustomParam("process", sProcess);
                param.setCustomParam("groupnum", mapping.getString("elimentry.groupnum"));
                AdjustModel adjust = null;
                AdjustModel am = new AdjustModel();
                am.loadDynaObj2Model(dy);
                // Only models carrying a non-zero check record id get the dimension fill-in and
                // the read-only flags from setCheckrecordInfo.
                if (am.getCheckrecordId() != 0L) {
                    setCheckrecordInfo(am, plugin);
                }

                adjust = am;
                // maxgroup comes from AdjustModelUtil for this adjustment id, and the model
                // travels to the page as serialized bytes, so the page works on its own copy
                // rather than on this object.
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
                param.setCustomParam("maxgroup", maxgroup);
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
                plugin.getView().showForm(param);
            }
        }
    }

    private static void setCheckrecordInfo(AdjustModel am, AbstractFormPlugin plugin) {
        // If either the spread or the common dimension entries are empty, the model is first
        // refilled from the user's manual layout configuration, and the loop below then works on
        // the refilled entries.
        if (am.getSpreadDimensionEntries().isEmpty() || am.getCommDimensionEntries().isEmpty()) {
            AdjustUserConfigHelper.fillBackManualLayoutAdjustModel(am.getModelId(), am, null);
        }

        List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
        for (CommDimensionEntry entry : commDimensionEntries) {
            // The Process dimension is always reset to the member of bcm_processmembertree whose
            // number is the model's process, overwriting any member already set.
            if ("Process".equals(entry.getDimension().getNumber())) {
                DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
                Member member = new Member();
                member.setId(memberDy.getLong("id"));
                member.setName(memberDy.getString("name"));
                member.setNumber(memberDy.getString("number"));
                entry.setMember(member);
            } else if ("Currency".equals(entry.getDimension().getNumber()) && entry.getMember() == null) {
                DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(), am.getYearId(), am.getPeriodId());
                DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number", (new QFilter("number", "=", currency.getString("currency.number"))).and("model", "=", am.getModelId()).toArray());
                Member member = new Member();
                member.setId(currencyDim.getLong("id"));
                member.setName(currencyDim.getString("name"));
                member.setNumber(currencyDim.getString("number"));
                entry.setMember(member);
            }
        }

        // Both flags are stored as the strings true and false on the model and travel with it when
        // it is serialized for the entry page.
        am.put("isAdjustOnlyView", "true");
        am.put("isIncludeLinkage", "false");
    }

    /**
     * 获取opentype
     **/
    private static String getOpenTypeByProcess(String sProcess) {
        String opentype = "";
        // Comparisons ignore case: IRpt, CS, DADJ and DEJE give rpt, ADJ gives adjust, and any
        // other code gives elim. A null process throws on the first comparison.
        if (!sProcess.equalsIgnoreCase("IRpt") && !sProcess.equalsIgnoreCase("CS") && !sProcess.equalsIgnoreCase("DADJ") && !sProcess.equalsIgnoreCase("DEJE")) {
            if (sProcess.equalsIgnoreCase("ADJ")) {
                opentype = "adjust";
            } else {
                opentype = "elim";
            }
        } else {
            opentype = "rpt";
        }

        return opentype;
    }

    /**
     * <h2>获取配置的表头</h2>
     *
     * @param modelId    模型ID
     * @param createType 生成类型：check：导入对账记录生成，assign：对账记录任务分配生成
     * @return java.util.Map<java.lang.Integer, kd.fi.bcm.common.Pair<java.lang.String, java.lang.String>>
     */
    public static Map<Integer, Pair<String, String>> getColumnConfig(Long modelId, String createType) {
        // Layout lookup falls back in three steps: the current user's layout, then the model-wide
        // layout stored with user 0, then a freshly saved default from insertionUsing.
        DynamicObject dimensionDyn = queryCheckLayout(modelId, LongUtil.toLong(RequestContext.get().getUserId()));
        if (dimensionDyn == null) {
            dimensionDyn = queryCheckLayout(modelId, 0L);
        }

        if (dimensionDyn == null) {
            //保存默认布局
            insertionUsing(modelId);
            dimensionDyn = queryCheckLayout(modelId, 0L);
        }
        // If even the saved default cannot be read back, an empty map is returned, so callers see
        // no columns rather than an exception.
        if (dimensionDyn == null) {
            return new HashMap<>();
        }
        // Only rows flagged isshow survive, ordered by sortorder, e.g. number at 0 shown,
        // entryaccount at 5 hidden and checktmpl at 1 shown give [number, checktmpl]. The layout's
        // iscompany value then selects multi-line or single-line column building.
        DynamicObjectCollection entryentity = dimensionDyn.getDynamicObjectCollection("entryentity");
        List<String> sortedColumnList = entryentity.stream()
                .filter(e -> e.getBoolean("isshow"))
                .sorted(Comparator.comparing(e -> e.getInt("sortorder")))
                .map(e -> e.getString("columnnumber"))
                .collect(Collectors.toList());
        return getColumnConfigBySortedSign(sortedColumnList, modelId, createType, dimensionDyn.getString("iscompany"));
    }

    private static DynamicObject queryCheckLayout(Long modelId, Long userId) {
        // The user filter is an exact match, so passing 0 reads only the model-wide layout, never
        // a personal one.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("user", "=", userId));
        return BusinessDataServiceHelper.loadSingle("bcm_checktmpllayout",
                "iscompany,entryentity,entryentity.columnnumber,entryentity.isshow,entryentity.sortorder",
                qf.toArray());
    }

    /**
     * 获取布局模式
     */
    public static CheckLayoutEnum getCheckLayout(Long modelId) {
        // Uses the same user-then-model-wide fallback as getColumnConfig but never creates a
        // layout; with no layout, or any iscompany value other than MULTI, the result is USING.
        DynamicObject layout = queryCheckLayout(modelId,
                LongUtil.toLong(RequestContext.get().getUserId()));
        if (layout == null) {
            layout = queryCheckLayout(modelId, 0L);
        }
        if (layout != null && CheckLayoutEnum.MULTI.value.equals(layout.getString("iscompany"))) {
            return CheckLayoutEnum.MULTI;
        }

        return CheckLayoutEnum.USING;
    }

    /**
     * <h2>根据排序标记得到对应的表头列</h2>
     *
     * @param sortedColumnList 列排序标记
     * @param createType       生成类型：check：导入对账记录生成，assign：对账记录任务分配生成
     * @return java.util.Map<java.lang.Integer, kd.fi.bcm.common.Pair<java.lang.String, java.lang.String>>
     */
    public static Map<Integer, Pair<String, String>> getColumnConfigBySortedSign(List<String> sortedColumnList, Long modelId, String createType, String multiLine) {
        // 生成类型为点击生成类型，则 不展示数据
        List<String> createTypeColumn = Arrays.asList("adjustnumber", "isautoelim", "status",
                "entryelimmoney", "entryelimdcmoney", "entrybalancemoney");

        // Non-system dimensions are read ordered by fieldmapped and keyed as entry plus
        // fieldmapped so they match column keys such as entrydim1; fieldmapped must be unique
        // within the model, or toMap throws IllegalStateException.
        QFilter query = new QFilter("model", "=", modelId);
        QFilter query2 = new QFilter("issysdimension", "=", "0");
        // 过滤出 维度成员
        DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension", "id,name,number,fieldmapped", new QFilter[]{query, query2}, "fieldmapped");

        // map<entry字段,维度字段名称>
        Map<String, String> dimMap = dimensionCollection.stream().collect(Collectors.toMap(e -> "entry" + e.getString("fieldmapped"), e -> e.getString("name")));

        // The LinkedHashMap keeps indexes in the order they are assigned, and buildTableHead walks
        // it in that order to place columns.
        LinkedHashMap<Integer, Pair<String, String>> columnConfig = new LinkedHashMap<>();

        // index is shared by both branches and grows by two whenever a debit-credit sign is split,
        // so the map can hold more entries than there are signs.
        int index = 0;
        // Multi-line layout keeps one column per sign in stored order; single-line layout instead
        // emits each entry field twice, once with a my_ and once with an op_ prefix, at the
        // account column's position.
        if (CheckLayoutEnum.MULTI.value.equals(multiLine)) {
            for (String sign : sortedColumnList) {
                // For CHECK_CREATE the adjustment, status and elimination columns in
                // createTypeColumn are dropped from the map entirely, not merely hidden.
                if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType) && createTypeColumn.contains(sign)) {
                    continue;
                }
                // A debit-credit check amount becomes two columns, entrydebit and entrycredit,
                // titled debit and credit; entryelimdcmoney likewise becomes entrydebelimval and
                // entrycreelimval.
                if ("entrydccvtmoney".equals(sign)) {
                    columnConfig.put(index++, Pair.onePair("entrydebit"
                            , ResManager.loadKDString("借方", "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                    columnConfig.put(index++, Pair.onePair("entrycredit"
                            , ResManager.loadKDString("贷方", "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                } else if ("entryelimdcmoney".equals(sign)) {
                    columnConfig.put(index++, Pair.onePair("entrydebelimval"
                            , ResManager.loadKDString("借方", "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                    columnConfig.put(index++, Pair.onePair("entrycreelimval"
                            , ResManager.loadKDString("贷方", "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                } else {
                    columnConfig.put(index++, Pair.onePair(sign, getColumnNameByColumnSign(sign, dimMap)));
                }
            }
        } else {
            List<String> entryColumn;
            // Entry fields that get the my_/op_ pair. The CHECK_CREATE list leaves out the balance
            // and elimination amounts, and since those are also in createTypeColumn they are not
            // added as plain columns either.
            if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
                entryColumn = Arrays.asList("entryaccount", "entryaudittrail", "entrychangetype", "entrydatasort", "entrymultigaap",
                        "entrydim1", "entrydim2", "entrydim3", "entrydim4", "entrydim5", "entrydim6",
                        "entryecmoney", "entrycvtpath", "entryocmoney", "entrycvtmoney", "entrydccvtmoney");
            } else {
                entryColumn = Arrays.asList("entryaccount", "entryaudittrail", "entrychangetype", "entrydatasort", "entrymultigaap",
                        "entrydim1", "entrydim2", "entrydim3", "entrydim4", "entrydim5", "entrydim6",
                        "entryecmoney", "entrycvtpath", "entryocmoney", "entrycvtmoney", "entrydccvtmoney",
                        "entrybalancemoney", "entryelimmoney", "entryelimdcmoney");
            }

            // 获取需要拼接的字段
            List<String> entryList = sortedColumnList.stream().filter(e -> entryColumn.contains(e)).collect(Collectors.toList());
            List<String> resultList = new ArrayList<>(16);
            // Example: sorted [number, entryaccount, entrydim1, oppositeentity, entryecmoney,
            // status] gives entryList [entryaccount, entrydim1, entryecmoney] and resultList
            // [number, my_entryaccount, my_entrydim1, my_entryecmoney, oppositeentity,
            // op_entryaccount, op_entrydim1, op_entryecmoney, status], with status dropped for
            // CHECK_CREATE. Entry fields are emitted only at the account's turn, so with
            // entryaccount hidden no entry columns appear.
            for (String sign : sortedColumnList) {
                // 当前字段 为科目字段
                if ("entryaccount".equals(sign)) {
                    //重写entrydim1或entrydim1等的显示
                    resultList.addAll(entryList.stream().map(e -> "my_" + e).collect(Collectors.toList()));
                    // 当对方单位在科目字段后，将对方单位放在本方与对方分录列之间
                    if (sortedColumnList.indexOf("oppositeentity") > sortedColumnList.indexOf("entryaccount")) {
                        // indexOf returns -1 for an absent sign, so oppositeentity is placed here
                        // only when present and sorted after the account; when it comes earlier it
                        // is added in its own turn, and the contains check keeps it from being
                        // added twice.
                        resultList.add("oppositeentity");
                    }
                    resultList.addAll(entryList.stream().map(e -> "op_" + e).collect(Collectors.toList()));
                } else if (!entryColumn.contains(sign) && !resultList.contains(sign)
                        && (!CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)
                        || !createTypeColumn.contains(sign))) {
                    resultList.add(sign);
                }
            }
            for (String sign : resultList) {
                // The "my" or "op" prefix carries over to both generated keys: op_entrydccvtmoney
                // becomes op_entrydebit and op_entrycredit.
                if (sign.contains("entrydccvtmoney")) {
                    // 得到前缀，为 my 或者 op
                    String prefix = sign.split("_")[0];
                    columnConfig.put(index++, Pair.onePair(prefix + "_entrydebit"
                            , ResManager.loadKDString("借方", "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                    columnConfig.put(index++, Pair.onePair(prefix + "_entrycredit"
                            , ResManager.loadKDString("贷方", "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                } else if (sign.contains("entryelimdcmoney")) {
                    // split on _ keeps only the text before the first underscore, which is my or
                    // op for every paired key built above.
                    String prefix = sign.split("_")[0];
                    columnConfig.put(index++, Pair.onePair(prefix + "_entrydebelimval"
                            , ResManager.loadKDString("借方", "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                    columnConfig.put(index++, Pair.onePair(prefix + "_entrycreelimval"
                            , ResManager.loadKDString("贷方", "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                } else {
                    // Other keys are kept as they are; getColumnNameByColumnSign strips a my_ or
                    // op_ prefix and, for dimension columns, puts an own-side or opposite-side
                    // word before the title.
                    columnConfig.put(index++, Pair.onePair(sign, getColumnNameByColumnSign(sign, dimMap)));
                }
            }
        }


        return columnConfig;
    }

    public static boolean isNeedUpdateOCColum(Long modle) {
        // Looks for a model-wide layout (user 0) that already has an entryocmoney column row.
        QFBuilder qfs = new QFBuilder();
        qfs.add(new QFilter("model", "=", modle));
        qfs.add(new QFilter("user", "=", 0L));
        qfs.add(new QFilter("entryentity.columnnumber", "=", "entryocmoney"));
        DynamicObject dimensionDyn = BusinessDataServiceHelper.loadSingle("bcm_checktmpllayout", "entryentity.columnnumber", qfs.toArray());

        // Three outcomes: original currency on and the column missing gives true, meaning the
        // layout still needs it; original currency off while the column exists throws, since the
        // option may not be switched off once used; otherwise false.
        if (isOpenOC(modle) && dimensionDyn == null) {
            return true;
        }
        if (!isOpenOC(modle) && dimensionDyn != null) {
            throw new KDBizException(ResManager.loadKDString("启用原币后，不允许关闭，请检查配置。", "CheckHelper_OC_10", "fi-bcm-formplugin", new Object[0]));
        }
        return false;
    }

    public static void insertionUsing(Long model) {
        // Passes an empty diffsetting, which makes the saved layout fall back to
        // CheckUtil.DEFEULTDIFFSETTING.
        insertionUsing(model, "");
    }

    /**
     * @param modle
     * @param diffsetting 自定义差异维度配置
     * @description: 补充对账维度
     */
    public static void insertionUsing(Long modle, String diffsetting) {
        // Builds and saves one model-wide layout (user 0) listing every possible column with a
        // sortorder and a visibility flag. Each call saves a new object, and getColumnConfig calls
        // it only after finding no layout.
        String modelNumber = MemberReader.findModelNumberById(modle);

        // The three lists set the base column order: identifying fields, then amount and
        // difference fields, then status and audit fields.
        List<String> list1 = Lists.newArrayList("number", "checktmpl", "entity", "myentity", "oppositeentity", "entryaccount");
        List<String> list2 = Lists.newArrayList("entryecmoney", "entrycvtpath", "entrycvtmoney", "entrydccvtmoney",
                "entrybalancemoney", "entryelimmoney", "entryelimdcmoney",
                "cvtdifmoney", "adjustnumber", "diffmode", "diffmethod");
        List<String> list3 = Lists.newArrayList("isautoelim", "status", "modifier", "modifytime", "mark");

        // customIndexSign ends as the last optional dimension the model has, in the order audit
        // trail, change type, data sort, multi-GAAP, and the custom dimension columns are inserted
        // right after it. E.g. with audit trail and data sort only, list1 ends entryaccount,
        // entryaudittrail, entrydatasort and the custom columns follow entrydatasort.
        String customIndexSign = "entryaccount";
        if (MemberReader.isExistAuditTrailDimension(modle)) {
            list1.add("entryaudittrail");
            customIndexSign = "entryaudittrail";
        }
        if (MemberReader.isExistChangeTypeDimension(modle)) {
            list1.add("entrychangetype");
            customIndexSign = "entrychangetype";
        }
        if (MemberReader.isExistDimension(modelNumber, DimTypesEnum.DATASORT.getNumber())) {
            list1.add("entrydatasort");
            customIndexSign = "entrydatasort";
        }
        if (MemberReader.isExistDimension(modelNumber, DimTypesEnum.MULTIGAAP.getNumber())) {
            list1.add("entrymultigaap");
            customIndexSign = "entrymultigaap";
        }
        // The original-currency column is appended after the optional dimensions, so it also comes
        // after the custom dimension columns, while difftype and ocdiffmoney go to the end of the
        // amount group.
        if (isOpenOC(modle)) {
            list1.add("entryocmoney");
            list2.add("difftype");
            list2.add("ocdiffmoney");
        }

        List<String> initList = Lists.newArrayList();
        initList.addAll(list1);
        initList.addAll(list2);
        initList.addAll(list3);

        // Template dimension settings decide which audit-trail and custom dimension columns start
        // visible.
        Set<Integer> checkConfigInfo = getCheckConfigInfo(modle);

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_checktmpllayout");
        dynamicObject.set("model", modle);
        // 新增布局方式
        dynamicObject.set("iscompany", CheckLayoutEnum.USING.value);
        dynamicObject.set("diffsetting", diffsetting);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectType dynamicObjectType = entryentity.getDynamicObjectType();
        // sortorder is a running counter shared with getCustom, which returns the next free value
        // after the columns it adds, so the numbering stays gap-free.
        Integer index = 0;
        for (String sign : initList) {
            DynamicObject dn = dynamicObjectType.createInstance();
            dn.set("columnnumber", sign);
            // 配置     是否显示
            dn.set("isshow", isShowBySign(sign, checkConfigInfo));
            dn.set("sortorder", index++);
            entryentity.add(dn);
            // 补充维度
            if (customIndexSign.equals(sign)) {
                index = getCustom(entryentity, index, dynamicObjectType, modle, checkConfigInfo);
            }
        }
        dynamicObject.set("entryentity", entryentity);
        // User 0 marks the layout as model-wide, the value the fallback lookups query.
        dynamicObject.set("user", 0L);
        // This later assignment replaces the one above, substituting the default setting when the
        // argument is null or empty.
        dynamicObject.set("diffsetting", StringUtils.isNotEmpty(diffsetting) ? diffsetting : CheckUtil.DEFEULTDIFFSETTING);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    private static boolean isShowBySign(String sign, Set<Integer> checkConfigInfo) {
        // Columns listed here always start hidden. entryaudittrail shows only if some template of
        // the model has setting 7, and entrydimN only if some template has setting N, e.g.
        // entrydim3 needs 3 in the set; every other column starts visible.
        if ("entrybalancemoney".equals(sign) ||
                "entrychangetype".equals(sign) ||
                "entrydccvtmoney".equals(sign) ||
                "entrydatasort".equals(sign) ||
                "entrymultigaap".equals(sign) ||
                "entryelimmoney".equals(sign) ||
                "entryelimdcmoney".equals(sign) ||
                "ocdiffmoney".equals(sign)) {
            return false;
        }
        if ("entryaudittrail".equals(sign) && !checkConfigInfo.contains(7)) {
            return false;
        }
        if (sign.contains("entrydim")) {
            // The text after entrydim must be an integer, otherwise parseInt throws
            // NumberFormatException.
            int i = Integer.parseInt(sign.replace("entrydim", ""));
            if (!checkConfigInfo.contains(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * <h2>补充自定义维度</h2>
     *
     * @param recDynaObj
     * @param index
     * @param dynamicObjectType
     * @param modle
     * @return java.lang.Integer
     */
    private static Integer getCustom(List<DynamicObject> recDynaObj, Integer index, DynamicObjectType dynamicObjectType,
                                     Long modle, Set<Integer> checkConfigInfo) {
        // Adds one row per non-system dimension, keyed entry plus its fieldmapped value, in query
        // order, and returns the counter advanced by the number of rows added.
        for (DynamicObject e : getSysDimension(modle)) {
            DynamicObject dy = dynamicObjectType.createInstance();
            dy.set("columnnumber", "entry" + e.getString("fieldmapped"));
            dy.set("isshow", isShowBySign("entry" + e.getString("fieldmapped"), checkConfigInfo));
            dy.set("sortorder", index++);
            recDynaObj.add(dy);
        }
        return index;
    }

    /**
     * <h2>获取自定义维度</h2>
     *
     * @param modle
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public static DynamicObjectCollection getSysDimension(Long modle) {
        // Returns the model's dimensions whose issysdimension is false, the same set that
        // getColumnConfigBySortedSign and buildTableHead treat as custom dimension columns.
        String selectFields = "id,name,number,issysdimension,fieldmapped";
        QFilter qf = new QFilter("model", "=", modle);
        qf.and("issysdimension", "=", false);
        QFilter[] qfilter = {qf};
        return QueryServiceHelper.query("bcm_dimension", selectFields, qfilter);
    }

    /**
     * @param modelId 模型id
     * @return 对账模板配置的集合
     */
    private static Set<Integer> getCheckConfigInfo(Long modelId) {
        // Unions the comma-separated checkconfig codes of every template in the model, skipping 0
        // and empty parts, e.g. templates with 1,0,7 and 7,3 give {1, 3, 7}. A part that is not an
        // integer makes Integer.valueOf throw.
        DynamicObjectCollection checkTmpCollection = QueryServiceHelper.query("bcm_checktmpl",
                "id,name,checkconfig", new QFilter[]{new QFilter("model", "=", modelId)});
        Set<Integer> set = new HashSet<>(10);
        checkTmpCollection.forEach(e -> {
            // 维度配置
            String o = e.getString("checkconfig");
            String[] split = o.split(",");
            Arrays.stream(split).forEach(p -> {
                if (!"0".equals(p) && !"".equals(p)) {
                    Integer config = Integer.valueOf(p);
                    set.add(config);
                }
            });
        });
        Set<Integer> total = new HashSet<>(16);
        total.addAll(set);
        return total;
    }

    /**
     * Column keys that are dimensions; only these get an own-side or opposite-side word before
     * their title when the key carries a my_ or op_ prefix.
     */
    private static final List<String> dimNums = Arrays.asList("entryaccount", "entryaudittrail", "entrychangetype",
            "entrydatasort", "entrymultigaap", "entrydim1", "entrydim2", "entrydim3", "entrydim4", "entrydim5", "entrydim6");

    /**
     * 根据列标记得到列名称
     *
     * @param sign 列标记
     * @return java.lang.String
     */
    public static String getColumnNameByColumnSign(String sign, Map<String,String> dimMap) {
        // Resolves a title from the column key: a my_ or op_ prefix is split off first, then the
        // rest picks a localized name. Unknown keys give an empty string, and entrydim keys take
        // the model's dimension name from dimMap.
        String name = "";
        // 得到前缀，为 my 或者 op
        String prefix = "";
        if (sign != null) {
            // split keeps only the first two parts, so my_entryaccount gives prefix my and key
            // entryaccount; anything after a second underscore is dropped.
            if (sign.contains("_")) {
                prefix = sign.split("_")[0];
                sign = sign.split("_")[1];
            }

            switch (sign) {
                case "number":
                    name = ResManager.loadKDString("编码", "CheckHelper_57", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "checktmpl":
                    name = ResManager.loadKDString("对账模板", "CheckHelper_22", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entity":
                    name = ResManager.loadKDString("合并节点", "CheckHelper_23", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "myentity":
                    name = ResManager.loadKDString("本方单位", "CheckHelper_24", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "oppositeentity":
                    name = ResManager.loadKDString("对方单位", "CheckHelper_25", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryaccount":
                    name = ResManager.loadKDString("科目", "CheckHelper_26", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryaudittrail":
                    name = ResManager.loadKDString("审计线索", "CheckHelper_27", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrychangetype":
                    name = ResManager.loadKDString("变动类型", "CheckHelper_28", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrydatasort":
                    name = DimTypesEnum.DATASORT.getName();
                    break;
                case "entrymultigaap":
                    name = DimTypesEnum.MULTIGAAP.getName();
                    break;
                case "entryecmoney":
                    name = ResManager.loadKDString("本位币", "CheckHelper_29", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrycvtpath":
                    name = ResManager.loadKDString("折算路径", "CheckHelper_30", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrycvtmoney":
                    name = ResManager.loadKDString("金额式对账金额", "CheckHelper_31", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrydccvtmoney":
                    name = ResManager.loadKDString("借贷式对账金额", "CheckHelper_32", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryelimmoney":
                    name = ResManager.loadKDString("金额式抵销金额", "CheckHelper_33", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryelimdcmoney":
                    name = ResManager.loadKDString("借贷式抵销金额", "CheckHelper_34", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "cvtdifmoney":
                    name = ResManager.loadKDString("对账差异", "CheckHelper_35", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "adjustnumber":
                    name = ResManager.loadKDString("分录编码", "CheckHelper_36", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "diffmode":
                    name = ResManager.loadKDString("差额方向", "CheckHelper_37", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "diffmethod":
                    name = ResManager.loadKDString("差额方式", "CheckHelper_53", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "isautoelim":
                    name = ResManager.loadKDString("是否自动", "CheckHelper_38", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "status":
                    name = ResManager.loadKDString("状态", "CheckHelper_39", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "modifier":
                    name = ResManager.loadKDString("修改人", "CheckHelper_40", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "modifytime":
                    name = ResManager.loadKDString("修改时间", "CheckHelper_41", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "mark":
                    name = ResManager.loadKDString("备注", "CheckHelper_42", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryocmoney":
                    name = ResManager.loadKDString("原币金额", "CheckHelper_46", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "difftype":
                    name = ResManager.loadKDString("差异类型", "CheckHelper_45", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "ocdiffmoney":
                    name = ResManager.loadKDString("原币差异", "CheckHelper_52", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrybalancemoney":
                    name = ResManager.loadKDString("余额", "CheckHelper_56", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrydim1":
                case "entrydim2":
                case "entrydim3":
                case "entrydim4":
                case "entrydim5":
                case "entrydim6":
                    name = dimMap.get(sign);
                    break;
                default:
                    break;
            }
        }
        // 获取表头 本方/对方 两部分行
        if (!kd.bos.orm.util.StringUtils.isEmpty(prefix) && dimNums.contains(sign)) {
            // Any prefix other than my, op included, gets the opposite-side word. E.g.
            // op_entrydim2 gets the opposite-side word before the dimension's name, while
            // op_entryecmoney keeps its plain title because amounts are not in dimNums.
            String myPrefix;
            if ("my".equals(prefix)) {
                myPrefix = ResManager.loadKDString("本方", "CheckHelper_50", "fi-bcm-formplugin", new Object[0]);
            } else {
                myPrefix = ResManager.loadKDString("对方", "CheckHelper_51", "fi-bcm-formplugin", new Object[0]);
            }
            name = myPrefix + name;
        }
        return name;
    }


    /**
     * 分录-期间设置状态均为开启状态
     *
     * @param ids
     * @param modelId
     * @return
     */
    public static boolean isStatusAllOpen(List<Long> ids, AbstractBaseFormPlugin plugin, Long modelId) {
        // All selected records are taken to share one scene, year and period: those come from the
        // first record and are applied to every organisation.
        DynamicObjectCollection myentitys = QueryServiceHelper.query("bcm_checkrecord", "entity.number,scene.id,year.id,period.id", new QFilter[]{new QFilter("id", "in", ids)});
        // No rows means every selected record was deleted meanwhile, reported as a business
        // exception asking for a refresh.
        if (CollectionUtils.isEmpty(myentitys)) {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新。", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        Long scene = myentitys.get(0).getLong("scene.id");
        Long period = myentitys.get(0).getLong("period.id");
        Long year = myentitys.get(0).getLong("year.id");
        // 组织-期间 检查
        Set<String> orgNumSet = myentitys.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet());
        // 数据状态是否开启
        Set<String> periodStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumSet, scene, year, period, "datastatus");
        // Gates run in order and stop at the first failure: data status, then entry status, then
        // check status only when the CM012 checkstatus parameter is on. Each failure shows a tip
        // listing the blocked organisations and returns false.
        Set<String> periodNoOpen = orgNumSet.stream().filter(e -> !periodStatusOpen.contains(e)).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(periodNoOpen)) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("%s 组织没有开启数据期间，操作失败。", "CheckMainPagePlugin_25", "fi-bcm-formplugin", new Object[0]),Arrays.toString(periodNoOpen.toArray())));
            return false;
        }

        // 调整分录是否开启状态
        Set<String> entryStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, periodStatusOpen, scene, year, period, "entrystatus");
        // By this point periodStatusOpen holds every organisation, because any missing one already
        // returned above, so the later gates test the full set.
        Set<String> entryNoOpen = periodStatusOpen.stream().filter(e -> !entryStatusOpen.contains(e)).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(entryNoOpen)) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("%s 组织没有开启调整分录期间，操作失败。", "CheckMainPagePlugin_26", "fi-bcm-formplugin", new Object[0]),Arrays.toString(entryNoOpen.toArray())));
            return false;
        }
        if (ConfigServiceHelper.getBoolChildParam(modelId, "CM012", "checkstatus")) {
            //对账服务期间是否开启状态
            Set<String> checkStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, periodStatusOpen, scene, year, period, "checkstatus");
            Set<String> checkNoOpen = periodStatusOpen.stream().filter(e -> !checkStatusOpen.contains(e)).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(checkNoOpen)) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("%s 组织没有开启对账期间，操作失败。", "CheckMainPagePlugin_28", "fi-bcm-formplugin", new Object[0]),Arrays.toString(checkNoOpen.toArray())));
                return false;
            }
        }

        return true;
    }

    /**
     * <h2>创建表头</h2>
     *
     * @param modelId               模型
     * @param sheet                 表格
     * @param indexSignConfig       表头配置
     * @param spreadEasyInvoker
     * @return java.util.Map<java.lang.String, java.lang.Integer> 列标识与列位置
     * @description: 表头总共两行，只占一行的字段合并两行；对账货币、抵销货币相关列在第一行合并为一组
     */
    public static Map<String, Integer> buildTableHead(Long modelId,
                                                      kd.fi.bcm.spread.domain.view.Sheet sheet,
                                                      Map<Integer, Pair<String, String>> indexSignConfig,
                                                      SpreadEasyInvoker spreadEasyInvoker) {
        // First pass writes the row-1 title of each configured column, tags that cell with its
        // config pair under the name key, and records the column index under the pair's p1, which
        // the returned map exposes to callers.
        Map<String, Integer> signIndexConfig = new LinkedHashMap<>(16);
        for (Map.Entry<Integer, Pair<String, String>> entry : indexSignConfig.entrySet()) {
            int columnIndex = entry.getKey();
            // A p1 containing entrycvtmoney, entryelimmoney, myentity or oppositeentity gets a
            // generic row-1 title instead of the configured one; contains also matches the my_ and
            // op_ variants.
            String colName = indexSignConfig.get(columnIndex).p2;

            // 对账金额 对账差异
            if (entry.getValue().p1.contains("entrycvtmoney")) {
                colName = ResManager.loadKDString("对账金额", "CheckDetailPlugin_3", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("entryelimmoney")) {
                colName = ResManager.loadKDString("抵销金额", "CheckDetailPlugin_4", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("myentity")) {
                colName = ResManager.loadKDString("组织/我方组织", "CheckDetailPlugin_5", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("oppositeentity")) {
                colName = ResManager.loadKDString("往来组织", "CheckDetailPlugin_6", "fi-bcm-formplugin", new Object[0]);
            }
            spreadEasyInvoker.updataValue(1, columnIndex, colName);
            kd.fi.bcm.spread.domain.Cell cell = sheet.getCell(1, columnIndex);
            cell.setUserObject("key", indexSignConfig.get(columnIndex));
            signIndexConfig.put(indexSignConfig.get(columnIndex).p1, columnIndex);
        }

        // header1 columns have no group above them, so their title moves to row 0 and spans both
        // header rows; custom dimension columns join the set as entry plus fieldmapped from the
        // model's non-system dimensions.
        Set<String> header1 = Sets.newHashSet("number", "checktmpl", "entity", "entryaccount", "entryaudittrail", "entrychangetype",
                "entrydatasort", "entrymultigaap", "adjustnumber", "diffmode", "diffmethod", "difftype",
                "status", "modifier", "modifytime", "mark", "isautoelim", "ocdiffmoney");

        header1 = new HashSet<>(header1);
        QFilter query = new QFilter("model", "=", modelId);
        QFilter query2 = new QFilter("issysdimension", "=", "0");
        // 只要维度成员
        DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension", "id,name,number,fieldmapped", new QFilter[]{query, query2}, "fieldmapped");
        for (DynamicObject dynamicObject : dimensionCollection) {
            header1.add("entry" + dynamicObject.getString("fieldmapped"));
        }

        // header2 columns are grouped under a check-currency title and header3 columns under an
        // elimination-currency title; a full key starting with op_ goes to the opposite list, and
        // every other key, prefixed or not, counts as own side.
        Set<String> header2 = Sets.newHashSet("entryecmoney", "entrycvtpath","entrycvtmoney", "entrydebit", "entrycredit","entryocmoney");
        Set<String> header3 = Sets.newHashSet("entryelimmoney","entrydebelimval", "entrycreelimval");

        // myCheckCurrencyCols/myElimCurrencyCols：本方对账/抵销货币列，opCheckCurrencyCols/opElimCurrencyCols：对方对账/抵销货币列
        List<Integer> myCheckCurrencyCols = new ArrayList<>(16);
        List<Integer> myElimCurrencyCols = new ArrayList<>(16);
        List<Integer> opCheckCurrencyCols = new ArrayList<>(16);
        List<Integer> opElimCurrencyCols = new ArrayList<>(16);

        for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
            String key = entry.getKey();
            // The prefix is stripped only for matching, so my_entryaccount and op_entryaccount are
            // both treated as entryaccount.
            if (key.contains("_")) {
                String[] s = key.split("_");
                key = s[1];
            }
            if (header1.contains(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), indexSignConfig.get(entry.getValue()).p2);
                // 合并两行
                spreadEasyInvoker.setSpan(0, entry.getValue(), 2, 1);
            }
            // These row-0 titles get no span, so the row-1 title written in the first pass stays
            // visible beneath them.
            if ("myentity".equalsIgnoreCase(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), ResManager.loadKDString("本方单位", "CheckDetailPlugin_7", "fi-bcm-formplugin", new Object[0]));
            } else if ("oppositeentity".equalsIgnoreCase(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), ResManager.loadKDString("对方单位", "CheckDetailPlugin_8", "fi-bcm-formplugin", new Object[0]));
            } else if ("cvtdifmoney".equalsIgnoreCase(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), ResManager.loadKDString("对账差异", "CheckDetailPlugin_9", "fi-bcm-formplugin", new Object[0]));
                spreadEasyInvoker.updataValue(1, entry.getValue(), ResManager.loadKDString("对账金额", "CheckDetailPlugin_10", "fi-bcm-formplugin", new Object[0]));
            } else if ("entrybalancemoney".equalsIgnoreCase(key)) {
                String name;
                // Balance columns get a row-0 title naming the opposite side, the own side or
                // neither, chosen from the full key's prefix.
                if (entry.getKey().startsWith("op_")) {
                    name = ResManager.loadKDString("对方抵销后金额", "CheckDetailPlugin_46", "fi-bcm-formplugin", new Object[0]);
                } else if (entry.getKey().startsWith("my_")) {
                    name = ResManager.loadKDString("本方抵销后金额", "CheckDetailPlugin_47", "fi-bcm-formplugin", new Object[0]);
                } else {
                    name = ResManager.loadKDString("抵销后金额", "CheckDetailPlugin_48", "fi-bcm-formplugin", new Object[0]);
                }
                spreadEasyInvoker.updataValue(0, entry.getValue(), name);
                spreadEasyInvoker.updataValue(1, entry.getValue(), indexSignConfig.get(entry.getValue()).p2);
            }

            if (header2.contains(key)) {
                if (entry.getKey().startsWith("op_")) {
                    opCheckCurrencyCols.add(entry.getValue());
                } else {
                    myCheckCurrencyCols.add(entry.getValue());
                }
            } else if (header3.contains(key)) {
                if (entry.getKey().startsWith("op_")) {
                    opElimCurrencyCols.add(entry.getValue());
                } else {
                    myElimCurrencyCols.add(entry.getValue());
                }
            }
        }

        // With no opposite-side currency columns the group titles omit the side; otherwise each
        // group is labelled own or opposite. Each title goes on the group's lowest column and
        // spans the group only when isAdjacentList confirms a contiguous run, e.g. columns 5, 6, 7
        // span three from 5, while 5, 6, 9 get the title on 5 with no span.
        if (CollectionUtils.isEmpty(opCheckCurrencyCols) && CollectionUtils.isEmpty(opElimCurrencyCols)) {
            if (!CollectionUtils.isEmpty(myCheckCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(myCheckCurrencyCols), ResManager.loadKDString("对账货币", "CheckDetailPlugin_11", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(myCheckCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(myCheckCurrencyCols), 1, myCheckCurrencyCols.size());
                }
            }

            if (!CollectionUtils.isEmpty(myElimCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(myElimCurrencyCols), ResManager.loadKDString("抵销货币", "CheckDetailPlugin_12", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(myElimCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(myElimCurrencyCols), 1, myElimCurrencyCols.size());
                }
            }
        } else {
            if (!CollectionUtils.isEmpty(myCheckCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(myCheckCurrencyCols), ResManager.loadKDString("本方对账货币", "CheckDetailPlugin_13", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(myCheckCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(myCheckCurrencyCols), 1, myCheckCurrencyCols.size());
                }
            }
            if (!CollectionUtils.isEmpty(myElimCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(myElimCurrencyCols), ResManager.loadKDString("本方抵销货币", "CheckDetailPlugin_14", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(myElimCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(myElimCurrencyCols), 1, myElimCurrencyCols.size());
                }
            }
            if (!CollectionUtils.isEmpty(opCheckCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(opCheckCurrencyCols), ResManager.loadKDString("对方对账货币", "CheckDetailPlugin_15", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(opCheckCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(opCheckCurrencyCols), 1, opCheckCurrencyCols.size());
                }
            }
            if (!CollectionUtils.isEmpty(opElimCurrencyCols)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(opElimCurrencyCols), ResManager.loadKDString("对方抵销货币", "CheckDetailPlugin_16", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(opElimCurrencyCols)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(opElimCurrencyCols), 1, opElimCurrencyCols.size());
                }
            }
        }

        // Border, grey fill of type 1 and centring are applied from row 0, column 0 with 2 and the
        // config size as the extent arguments, which relies on indexes running from 0 without gaps
        // as getColumnConfigBySortedSign assigns them.
        setSpreadBorder(0, 0, 2, indexSignConfig.size(), spreadEasyInvoker);
        setSpreadBgColor(0, 0, 2, indexSignConfig.size(), "1", spreadEasyInvoker);
        setSpreadCenter(0, 0, 2, indexSignConfig.size(), true, true, spreadEasyInvoker);
        return signIndexConfig;
    }

    private static boolean isAdjacentList(List<Integer> list) {
        // True when the values form one unbroken run: [3, 4, 5] gives 5 - 3 + 1 = 3, equal to the
        // size, while [3, 5] gives 3 against 2. Repeated values fail, e.g. [4, 4] gives 1 against
        // 2.
        return getMaxValueFromList(list) - getMinValueFromList(list) + 1 == list.size();
    }

    /**
     * <h2>计算最小的数</h2>
     *
     * @param list
     * @return
     */
    private static Integer getMinValueFromList(List<Integer> list) {
        // An empty list yields 0; buildTableHead checks emptiness before calling, so that value is
        // not used there.
        Optional<Integer> min = list.stream().min(Integer::compareTo);
        if (min.isPresent()) {
            return min.get();
        }
        return 0;
    }

    private static Integer getMaxValueFromList(List<Integer> list) {
        // Same empty-list rule as getMinValueFromList: 0 is returned.
        Optional<Integer> max = list.stream().max(Integer::compareTo);
        if (max.isPresent()) {
            return max.get();
        }
        return 0;
    }

    /**
     * <h2>设置单元格边框线</h2>
     *
     * @param r                 行
     * @param c                 列
     * @param rc                合并几行
     * @param cc                合并几列
     * @param spreadEasyInvoker
     * @return void
     */
    public static void setSpreadBorder(int r, int c, int rc, int cc, SpreadEasyInvoker spreadEasyInvoker) {
        // Builds a thin #c0c0c0 border style as nested maps keyed by SpreadProperties names and
        // hands it to the invoker for the given block.
        Map<String, Object> style = new HashMap<>(16);
        ArrayList<Object> borderColor = new ArrayList<>(10);
        borderColor.add("#c0c0c0");
        ArrayList<Object> borderStyle = new ArrayList<>(10);
        borderStyle.add("thin");
        HashMap<Object, Object> hash = new HashMap<>(16);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), hash);
        spreadEasyInvoker.setStyle(r, c, rc, cc, style);
    }

    /**
     * <h2>设置单元格背景色</h2>
     *
     * @param r
     * @param c
     * @param rc
     * @param cc
     * @param type
     * @param spreadEasyInvoker
     * @return void
     */
    public static void setSpreadBgColor(int r, int c, int rc, int cc, String type, SpreadEasyInvoker spreadEasyInvoker) {
        Map<String, Object> styleMap = getColorStyleMap(type);
        spreadEasyInvoker.setStyle(r, c, rc, cc, styleMap);
    }

    /**
     * <h2>设置单元格背景色 样式</h2>
     *
     * @param type
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> getColorStyleMap(String type) {
        // Any type other than 1 to 6, null included, falls back to #f4f4f4; buildTableHead uses
        // type 1.
        Map<String, Object> styleMap = new HashMap<>(16);
        String color = "#f4f4f4";
        if ("1".equals(type)) {
            color = "#dfdfdf";
        } else if ("2".equals(type)) {
            color = "#fff";
        } else if ("3".equals(type)) {
            color = "#d9d9d9";
        } else if ("4".equals(type)) {
            color = "#ffffff";
        } else if ("5".equals(type)) {
            color = "#d9e1f2";
        } else if ("6".equals(type)) {
            color = "#c2c2c2";
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        return styleMap;
    }

    /**
     * <h2>设置单元格文字居中/居左</h2>
     *
     * @param r                 单元格坐标
     * @param c                 单元格坐标
     * @param rc                合并几行
     * @param cc                合并几列
     * @param isHeader          是否是表头
     * @param isCenter          true：居中 false：居左
     * @param spreadEasyInvoker
     * @return void
     */
    public static void setSpreadCenter(int r, int c, int rc, int cc, boolean isHeader, boolean isCenter,
                                       SpreadEasyInvoker spreadEasyInvoker) {
        Map<String, Object> styleMap = getCenterStyleMap(isHeader, isCenter);
        spreadEasyInvoker.setStyle(r, c, rc, cc, styleMap);
    }

    /**
     * <h2>获取居左 居中的样式</h2>
     *
     * @param isHeader 是否是表头
     * @param isCenter true：居中 false：居左
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> getCenterStyleMap(boolean isHeader, boolean isCenter) {
        // 字体 居中
        Map<String, Object> styleMap = new HashMap<>(16);
        // Only header styles carry a DIRECTIONALIGN entry; non-header styles hold the horizontal
        // entry alone.
        if (isCenter) {
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        } else {
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
        }
        // 表头 居中
        if (isHeader) {
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        }
        return styleMap;
    }

    /**
     * 是否开启原币
     *
     * @param modle
     * @return
     */
    public static boolean isOpenOC(Long modle) {
        // Reads the model's CM031 boolean parameter; isNeedUpdateOCColum and insertionUsing both
        // use it to decide whether the original-currency columns belong in the layout.
        return ConfigServiceHelper.getBoolParam(modle, "CM031");
    }

    /**
     * @param modelId 模型id
     * @param dyObj   对账模板
     * @return kd.fi.bcm.common.Pair<java.lang.Boolean, java.lang.String> 是否校验通过及提示信息
     * @description: 未开启多组对账模板时，校验与当前模板分配到相同组织的其他模板在情景、有效期、科目及明细范围上不能有冲突
     */
    public static Pair<Boolean, String> checkAssign(long modelId, DynamicObject dyObj) {

        long tempId = dyObj.getLong("id");
        // 新增或者打开多组对账模板时，不需要校验
        if (tempId == 0 || ConfigServiceHelper.getBoolParam(modelId, "isSupportMultipleCheck")) {
            // A template id of 0, meaning not yet saved, or a model that allows multiple check
            // templates skips the check and passes.
            return Pair.onePair(true, "");
        }
        // The template cache is cleared first so the comparison reads the latest saved templates
        // rather than stale cached copies.
        SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
        Map<Object, DynamicObject> tmplMap = BusinessDataServiceHelper.loadFromCache("bcm_checktmpl", new QFilter[]{new QFilter("model.id", "=", modelId)});

        // 拿有相同情景组的项
        Set<Long> filterScenarioTmplsIds = filterScenario(modelId, dyObj, tmplMap.values(), new HashMap<>(16));
        // The current template id is added so its own assignments are loaded for the organisation
        // overlap; selectOldAssignTmpls never keys a result by it, so it is not compared with
        // itself.
        filterScenarioTmplsIds.add(tempId);
        // 拿到配置了组织的模板
        Multimap<Long, String> assignMap = selectOldAssignTmpls(modelId, filterScenarioTmplsIds, tempId);

        // Only templates that share a scenario with this one and reach at least one of the same
        // organisations remain as candidates.
        Set<DynamicObject> checkTmplDys = tmplMap.values().stream().filter(e -> assignMap.keySet().contains(e.getLong("id"))).collect(Collectors.toSet());

        List<Long> allYearIds = DimensionServiceHelper.getYearIdsByModel(modelId);
        Set<Long> allPeriodIds = MemberReader.getAllNodeFromCache("bcm_periodmembertree", modelId).keySet();
        // The entries on this side come from dyObj itself, so the form's unsaved edits are what
        // gets checked against the saved candidates.
        DynamicObjectCollection col = dyObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject checkTmpl : checkTmplDys) {
            DynamicObjectCollection checkTmplEntries = checkTmpl.getDynamicObjectCollection("entryentity");

            // 是否存在有效期交集
            if (!checkPeriod(checkTmpl, dyObj, allYearIds, allPeriodIds)) {
                continue;
            }
            // 账户+明细范围 的交集
            for (DynamicObject checkTmplEntry : checkTmplEntries) {
                // Each candidate entry is paired with each current entry. A pair conflicts only
                // when neither is a difference item, change type and own company agree or are
                // unset on one side, the account sets share a member and every detail dimension
                // overlaps; the first conflict ends the whole check with a message naming the
                // shared organisations.
                for (DynamicObject dyn : col) {
                    if (checkDiffitem(checkTmplEntry, dyn)) {
                        continue;
                    }
                    if (!checkDim(checkTmplEntry, dyn, "changetype")) continue;
                    if (!checkDim(checkTmplEntry, dyn, "mycompany")) continue;

                    if (checkAccount(checkTmplEntry, dyn) && checkDetailscope(checkTmplEntry, dyn, modelId)) {
                        return Pair.onePair(false, getErrorNotification(assignMap.get(checkTmpl.getLong("id")), checkTmpl, dyObj));
                    }
                }
            }
        }
        return Pair.onePair(true, "");
    }

    private static Multimap<Long, String> selectOldAssignTmpls(long modelId, Set<Long> sameScenetempIds, long tempId) {
        // Raw HashMultimap from template id to organisation numbers; being set-valued, it stores a
        // number reached through several assignment rows of one template only once.
        Multimap result = HashMultimap.create();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("template.model.id", "=", modelId);
        qf.add("template.id", "in", sameScenetempIds);
        String selectFields = "entity.id, entity.number, template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range";

        // One query loads the assignment rows of the current template and of every
        // scenario-sharing template; the two loops below split them by template id.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields, qf.toArray());

        Set<String> orgNumSet = new HashSet<>(16);
        // Expanded member lists are cached by the range item's key, so identical assignments in
        // either pass are expanded only once.
        Map<String, List<SimpleItem>> membRangeItemCache = new HashMap<>(16);
        // First pass collects every organisation number the current template reaches after range
        // expansion; the second records, per other template, which of its expanded organisations
        // are in that set.
        for (DynamicObject d : doc) {
            if (tempId == d.getLong("template.id")) {
                List<SimpleItem> simpleItemList = getOrgList(modelId, d, membRangeItemCache);
                simpleItemList.forEach(e -> orgNumSet.add(e.getNumber()));
            }
        }
        for (DynamicObject d : doc) {
            if (tempId == d.getLong("template.id")) continue;

            List<SimpleItem> simpleItemList = getOrgList(modelId, d, membRangeItemCache);
            simpleItemList.forEach(e -> {
                if (orgNumSet.contains(e.getNumber())) {
                    result.put(d.getLong("template.id"), e.getNumber());
                }
            });
        }
        return result;
    }

    private static List<SimpleItem> getOrgList(long modelId, DynamicObject d, Map<String, List<SimpleItem>> membRangeItemCache) {
        boolean isCustom;
        long mId;
        String mnumber;
        // A non-zero propertyvalue id makes the assignment expand from that property value as a
        // custom member; otherwise the plain entity member is used.
        if (d.getLong("propertyvalue.id") != 0L) {
            isCustom = true;
            mId = d.getLong("propertyvalue.id");
            mnumber = d.getString("propertyvalue.number");
        } else {
            isCustom = false;
            mId = d.getLong("entity.id");
            mnumber = d.getString("entity.number");
        }
        // The stored range integer selects how MembRangeItem expands the member in
        // bcm_entitymembertree.
        RangeEnum range = RangeEnum.getRangeByVal(d.getInt("range"));
        MembRangeItem item = new MembRangeItem("bcm_entitymembertree", mId, mnumber, range, isCustom, modelId);

        String key = item.genKey("");
        // The list is filled through matchItems' callback inside computeIfAbsent, so the cached
        // list itself is returned; the callers here only read it.
        return membRangeItemCache.computeIfAbsent(key, v -> {
            List<SimpleItem> itemList = new ArrayList<SimpleItem>(16);
            item.matchItems(e -> itemList.add(e));
            return itemList;
        });
    }


    /**
     * <h2>筛选与当前对账模板情景组中有共同情景的对账模板</h2>
     *
     * @param currentTmpl currentTmpl
     * @param allTemplates allTemplates
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> filterScenario(long modelId, DynamicObject currentTmpl, Collection<DynamicObject> allTemplates, Map<String, Set<Pair<Long, String>>> membRangeItemCache) {
        // Scenario numbers come from the pairs' p2 after CheckUtil expands each template's
        // scenarios; the shared membRangeItemCache lets identical scenario ranges be expanded once
        // across all templates.
        Set<Long> result = new HashSet<>(16);
        Set<String> sceneNums = CheckUtil.analyzingScenariosPair(modelId, currentTmpl.getDynamicObjectCollection("scenarios"), membRangeItemCache,"").stream()
                .map(p -> p.p2).collect(Collectors.toSet());

        allTemplates.forEach(t -> {
            // The current template is skipped by id, so it never appears in its own result;
            // checkAssign adds it back itself.
            if (currentTmpl.getLong("id") == t.getLong("id")) return;
            Set<String> sceneTemp = CheckUtil.analyzingScenariosPair(modelId, t.getDynamicObjectCollection("scenarios"), membRangeItemCache,"").stream()
                    .map(p -> p.p2).collect(Collectors.toSet());

            // A fresh copy is intersected for each template so sceneNums is not shrunk; one shared
            // scenario number is enough, e.g. {S1, S2} against {S2, S3} keeps the template.
            Set<String> set = new HashSet<>(sceneNums);
            set.retainAll(sceneTemp);
            if (!set.isEmpty()) {
                result.add(t.getLong("id"));
            }
        });
        return result;
    }

    /**
     * <h2>校验差异项标识</h2>
     *
     * @param dnDiffitem 模板明细
     * @param dyDiffitem 模板明细
     * @return boolean true:任一明细为差异项
     */
    public static boolean checkDiffitem(DynamicObject dnDiffitem, DynamicObject dyDiffitem) {
        // True when either entry is a difference item; checkAssign then skips that pair, so
        // difference items never cause a conflict.
        return dnDiffitem.getBoolean("diffitem") || dyDiffitem.getBoolean("diffitem");
    }

    /**
     * 校验两条明细的科目范围是否有交集
     *
     * @param entry1
     * @param entry2
     * @return
     */
    public static boolean checkAccount(DynamicObject entry1, DynamicObject entry2) {
        // Only accounttree rows count, and members are compared by exact id without range
        // expansion, e.g. {101, 102} against {102} is true, while no account rows on either side
        // gives false.
        DynamicObjectCollection scope1 = entry1.getDynamicObjectCollection("detailscope");
        DynamicObjectCollection scope2 = entry2.getDynamicObjectCollection("detailscope");

        Set<Long> number1Set = new HashSet<>(16);
        for (DynamicObject account1Tmp : scope1) {
            if ("accounttree".equals(account1Tmp.getString("sign"))) {
                number1Set.add(account1Tmp.getLong("memberid"));
            }
        }
        for (DynamicObject account2Tmp : scope2) {
            if ("accounttree".equals(account2Tmp.getString("sign"))) {
                Long number2 = account2Tmp.getLong("memberid");
                if (number1Set.contains(number2)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean checkDim(DynamicObject entry1, DynamicObject entry2, String dim) {
        // An unset value on either side counts as compatible, so a pair is rejected only when both
        // entries name a member with different ids; checkAssign uses this for changetype and
        // mycompany.
        DynamicObject changetype1 = entry1.getDynamicObject(dim);
        DynamicObject changetype2 = entry2.getDynamicObject(dim);
        if (changetype1 == null || changetype2 == null) return true;
        if (changetype1.getLong("id") != changetype2.getLong("id")) {
            return false;
        }
        return true;
    }


    /**
     * @param tmpl1
     * @param tmpl2
     * @param allYearIds
     * @param allPeriodIds
     * @return java.lang.Boolean
     * @description: 校验两个模板上的期间是否存在交集。 true: 存在交集 false: 无交集
     */
    public static Boolean checkPeriod(DynamicObject tmpl1, DynamicObject tmpl2, List<Long> allYearIds, Set<Long> allPeriodIds) {
        // An empty effective list on either template means unrestricted and counts as overlapping;
        // otherwise both lists are expanded into year&period keys and any common key is an
        // overlap.
        DynamicObjectCollection oppEffective = tmpl1.getDynamicObjectCollection("effective");
        DynamicObjectCollection locaEffective = tmpl2.getDynamicObjectCollection("effective");
        // 若有一组数据没有指定期间，则视为有交集
        if (oppEffective.size() > 0 && locaEffective.size() > 0) {
            // Set<String> 格式为年度&期间
            Set<String> oppEffectiveKey = analyzingEffective(oppEffective, allYearIds, allPeriodIds);
            Set<String> locaEffectiveKey = analyzingEffective(locaEffective, allYearIds, allPeriodIds);
            Set<String> result = new HashSet<>(16);
            result.addAll(oppEffectiveKey);
            result.retainAll(locaEffectiveKey);
            return result.isEmpty() ? false : true;
        }
        return true;
    }

    /**
     * @param effectives
     * @param allYearIds
     * @param allPeriodIds
     * @return java.util.Set<java.lang.String>
     * @description: 解析期间字符串
     */
    private static Set<String> analyzingEffective(DynamicObjectCollection effectives, List<Long> allYearIds, Set<Long> allPeriodIds) {
        // Builds the year&period keys the rows allow. With no row of applytype 1 the start set is
        // every year crossed with every period, so exclusion rows cut from the full grid;
        // otherwise it starts empty and only included pairs enter.
        Set<String> keys = new HashSet<>(16);
        Set<String> needRemoveKeys = new HashSet<>(16);
        if (!effectives.stream().anyMatch(e -> "1".equals(e.getString("applytype")))) {
            allYearIds.forEach(y -> allPeriodIds.forEach(p -> keys.add(String.join("&", y.toString(), p.toString()))));
        }
        // 先算明细，去除不需要的内容
        for (DynamicObject edy : effectives) {
            // A missing year means all years and a missing period means all periods; a set year is
            // widened by ConvertDifferenceHandle.getEffectiveYears using yearscope.
            String applytype = edy.getString("applytype");
            String yearscope = edy.getString("yearscope");

            // 找到对应的年度
            Set<Long> years = edy.get("effectiveyear") == null ? new HashSet<>(allYearIds) : ConvertDifferenceHandle.getEffectiveYears(edy.getLong("effectiveyear.id"), yearscope, allYearIds);
            // 找到对应的期间
            Set<Long> periods = edy.get("effectiveperiod") == null ? allPeriodIds : Sets.newHashSet(edy.getLong("effectiveperiod.id"));
            years.forEach(y -> {
                periods.forEach(p -> {
                    if ("1".equals(applytype)) {
                        keys.add(String.join("&", y.toString(), p.toString()));
                    } else {
                        needRemoveKeys.add(String.join("&", y.toString(), p.toString()));
                    }
                });
            });
            // Excluded keys accumulate and are removed after every row, so an exclusion wins
            // whatever the row order: including Y1 with P1 and P2 and excluding Y1&P2 gives
            // {Y1&P1} whether the exclude row comes first or last.
            keys.removeAll(needRemoveKeys);
        }
        return keys;
    }

    /**
     * @param entry1 对账模板明细
     * @param entry2
     * @param modelId
     * @return boolean
     * @description: 检查明细范围是否有交集
     */
    public static boolean checkDetailscope(DynamicObject entry1, DynamicObject entry2, long modelId) {

        DynamicObjectCollection scope1 = entry1.getDynamicObjectCollection("detailscope");
        DynamicObjectCollection scope2 = entry2.getDynamicObjectCollection("detailscope");
        // All ten detail dimensions must overlap for a conflict; because a dimension missing on
        // either side counts as overlapping, entries with no detail rows for these signs always
        // return true.
        if (checkDetailscope(scope1, scope2, "audittrail", "bcm_audittrialmembertree", modelId)
                && checkDetailscope(scope1, scope2, "datasorttree", "bcm_datasortmembertree", modelId)
                && checkDetailscope(scope1, scope2, "multigaaptree", "bcm_rulemembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim1", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim2", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim3", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim4", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim5", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim6", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "company", "bcm_icmembertree", modelId)
        ) {
            return true;
        }
        return false;
    }

    private static boolean checkDetailscope(DynamicObjectCollection detailscope1, DynamicObjectCollection detailscope2, String sign, String entity, long modelId) {
        DynamicObject audittrail1 = null;
        // If several rows share the sign, the last one wins, because the loop keeps overwriting.
        for (DynamicObject scope : detailscope1) {
            if (sign.equals(scope.getString("sign"))) {
                audittrail1 = scope;
            }
        }
        DynamicObject audittrail2 = null;
        for (DynamicObject scope : detailscope2) {
            if (sign.equals(scope.getString("sign"))) {
                audittrail2 = scope;
            }
        }
        // No row for this sign on either side means no restriction and counts as overlap.
        if (audittrail1 == null || audittrail2 == null) return true;
        Set<Long> member1 = new HashSet<>(16);
        long mId = audittrail1.getLong("memberid");
        // Each side's member is expanded with its stored scope into member ids of the given tree
        // entity, and a single shared id means the two ranges overlap.
        RangeEnum range = RangeEnum.getRangeByVal(audittrail1.getInt("scope"));
        MembRangeItem membRangeItem = new MembRangeItem(entity, mId, null, range, false, modelId);
        membRangeItem.matchItems(e -> member1.add(Long.valueOf(e.id.toString())));

        Set<Long> member2 = new HashSet<>(16);
        mId = audittrail2.getLong("memberid");
        range = RangeEnum.getRangeByVal(audittrail2.getInt("scope"));
        membRangeItem = new MembRangeItem(entity, mId, null, range, false, modelId);
        membRangeItem.matchItems(e -> member2.add(Long.valueOf(e.id.toString())));

        for (Long member : member1) {
            if (member2.contains(member)) {
                return true;
            }
        }
        return false;
    }

    private static String getErrorNotification(Collection<String> orgNumbers, DynamicObject tmpl1, DynamicObject tmpl2) {
        // tmpl1 is the saved conflicting template and tmpl2 the one being edited, so the message
        // names the other template first; with no organisation numbers null is returned.
        String notice = getOrgNotice(orgNumbers);
        if (notice != null && notice.length() > 0) {
            notice = String.format(ResManager.loadKDString("模板%1$s和%2$s有重复维度组合，不能分配给同一组织：%3$s。", "CheckTmplEditPlugin_56", "fi-bcm-formplugin", new Object[0]), tmpl1.getString("number"), tmpl2.getString("number"), notice);
        }
        return notice;
    }

    /**
     * 如果没有任何信息,那么就返回null
     * 如果信息超过4条,那么显示其中4条信息,后面跟一个……表示更多的信息
     * 如果不超过4条,那么显示所有信息
     *
     * @param orgNumbers
     * @return
     */
    private static String getOrgNotice(Collection<String> orgNumbers) {
        if (!CollectionUtils.isEmpty(orgNumbers)) {
            // More than four numbers are cut to four plus an ellipsis item, e.g. six numbers give
            // five joined items; collecting into a set leaves which four are kept unspecified.
            if (orgNumbers.size() > 4) {
                orgNumbers = orgNumbers.stream().limit(4).collect(Collectors.toSet());
                orgNumbers.add("……");
            }
            return kd.bos.dataentity.utils.StringUtils.join(orgNumbers.toArray(), "，");
        }
        return null;
    }

    /**
     * 对账异步任务返回结果处理
     *
     * @param parentView
     * @param taskInfo
     * @return 新生成的对账记录ID
     */
    public static Set<Long> handleCheckResult(IFormView parentView, TaskInfo taskInfo) {
        // Reads the JSON result the asynchronous task left in taskInfo; blank data returns an
        // empty set without any message.
        Set<Long> newCheckIds = new HashSet<>(16);
        String data = taskInfo.getData();
        String msg;
        StringBuilder sb;
        if (StringUtils.isNotBlank(data)) {
            JSONObject dataObj = (JSONObject) JSONObject.parse(data);
            Long modelId = LongUtil.toLong(dataObj.get("modelId"));
            // The task type code picks the operation name used for every log entry written below.
            OpNameMultiLangEnumBridge jobName = getTaskName(dataObj.getString("taskType"));
            if (dataObj.getBoolean("success")) {
                // 先输出任务返回的提示信息
                sb = new StringBuilder(16);
                // The task's own message opens the summary, and each control finding below adds
                // one line.
                sb.append(dataObj.getString("message"));

                // 针对命中规则产生的合并单位收集
                List<String> oneSubmittedOrg = new ArrayList<>(16);
                List<String> entryUnOpenOrg = new ArrayList<>(16);
                List<String> noTmpls = new ArrayList<>(16);
                List<String> quoteLocked = new ArrayList<>(16);
                List<String> dataPeriodLocked = new ArrayList<>(16);
                List<String> checkPeriodLocked = new ArrayList<>(16);
                if (dataObj.containsKey("executeCheckRes") && StringUtils.isNotEmpty(dataObj.getString("executeCheckRes"))) {
                    // 结构为 map<组织, Set<命中控制号>>，另含 newCheckRecordIds、errorInfo、lockAdjustInfo 等键
                    Map<String, Object> executeCheckRes = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(dataObj.getString("executeCheckRes"));
                    // New record ids are collected before errorInfo is checked, so they are
                    // returned even when an error cuts processing short.
                    if (executeCheckRes.containsKey("newCheckRecordIds")) {
                        Set<Long> newCheckRecordIds = (Set<Long>) executeCheckRes.get("newCheckRecordIds");
                        newCheckIds.addAll(newCheckRecordIds);
                    }
                    // An errorInfo entry replaces the whole summary: it is shown and logged alone,
                    // and the organisation findings and permission text are skipped.
                    if (executeCheckRes.containsKey("errorInfo")) {
                        String errorInfo = (String) executeCheckRes.get("errorInfo");
                        parentView.showMessage(errorInfo);
                        writeMultiLangLog(jobName, OPDescMultiLangEnumBridge.genUnTransBridge(errorInfo), modelId, "bcm_checkmainpage");
                        return newCheckIds;
                    }
                    for (Map.Entry<String, Object> entry : executeCheckRes.entrySet()) {
                        String entity = entry.getKey();
                        if ("lockAdjustInfo".equals(entity)) {
                            Set<String> flag = (Set<String>) entry.getValue();
                            // Stage lock names are listed up to ten, then an ellipsis, e.g. twelve
                            // names show the first ten in the set's iteration order.
                            String notification = flag.size() <= 10 ? Joiner.on(",").join(flag) : Joiner.on(",").join(new ArrayList<>(flag).subList(0, 10)) + "......";
                            msg = String.format(ResManager.loadKDString("如下阶段已锁定，分录数据不允许修改或生成：%s", "CheckHelper_54", "fi-bcm-formplugin", new Object[0]), notification);
                            sb.append(msg).append("\n");
                            // 记录操作日志
                            writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("如下阶段已锁定，分录数据不允许修改或生成：%s", "CheckHelper_54", "fi-bcm-formplugin",
                                    OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{notification})), modelId, "bcm_checkmainpage");
                            continue;
                        }
                        // Every other value is read as a set of control codes; null codes are
                        // ignored and codes other than the six below add nothing.
                        Set<Long> flag = (Set<Long>) entry.getValue();
                        if (flag.isEmpty()) {
                            continue;
                        }
                        flag.forEach(f -> {
                            if (f == null) {
                                return;
                            }
                            // A node hitting several controls is added to each matching list, so
                            // it can appear in more than one message.
                            if (f.equals(CheckConstant.CHECKCONTEXT_CONTROL_ALLINONESUBMIT)) {
                                oneSubmittedOrg.add(entity);
                            } else if (f.equals(CheckConstant.CHECKCONTEXT_CONTROL_ENTRYSTATUS)) {
                                entryUnOpenOrg.add(entity);
                            } else if (f.equals(CheckConstant.CHECKCONTEXT_CONTROL_NOTEMPLATE)) {
                                noTmpls.add(entity);
                            } else if (f.equals(CheckConstant.CHECKCONTEXT_CONTROL_SCENEVERSION)) {
                                quoteLocked.add(entity);
                            } else if (f.equals(CheckConstant.CHECKCONTEXT_CONTROL_DATALOCK)) {
                                dataPeriodLocked.add(entity);
                            } else if (f.equals(CheckConstant.CHECKCONTEXT_CONTROL_CHECKLOCK)) {
                                checkPeriodLocked.add(entity);
                            }
                        });
                    }
                }
                // Permission text is appended and logged as it arrives, without translation.
                if (dataObj.containsKey("permInfo") && StringUtils.isNotEmpty(dataObj.getString("permInfo"))) {
                    sb.append(dataObj.getString("permInfo")).append("\n");
                    writeMultiLangLog(jobName, OPDescMultiLangEnumBridge.genUnTransBridge(dataObj.getString("permInfo")), modelId, "bcm_checkmainpage");
                }

                // 数据期间关闭提示输出
                if (dataPeriodLocked.size() > 0) {
                    // Each finding list shows at most five organisations, then an ellipsis, e.g.
                    // seven nodes show the first five in collection order. Message order is fixed:
                    // data period, check period, submitted flow, entry period, no template,
                    // versioning.
                    String notification = dataPeriodLocked.size() <= 5 ? Joiner.on(",").join(dataPeriodLocked) : Joiner.on(",").join(dataPeriodLocked.subList(0, 5)) + "......";
                    msg = String.format(ResManager.loadKDString("如下组织没有开启数据期间,已跳过执行对账： %s", "CheckMainPagePlugin_10", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("如下组织没有开启数据期间,已跳过执行对账： %s", "CheckMainPagePlugin_10", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{notification})), modelId, "bcm_checkmainpage");
                }

                // 对账期间关闭提示输出
                if (checkPeriodLocked.size() > 0) {
                    String notification = checkPeriodLocked.size() <= 5 ? Joiner.on(",").join(checkPeriodLocked) : Joiner.on(",").join(checkPeriodLocked.subList(0, 5)) + "......";
                    msg = String.format(ResManager.loadKDString("如下组织没有开启对账期间,已跳过执行对账： %s", "CheckMainPagePlugin_11", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("如下组织没有开启对账期间,已跳过执行对账： %s", "CheckMainPagePlugin_11", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{notification})), modelId, "bcm_checkmainpage");
                }

                // 流程状态已提交的合并节点提示输出
                if (oneSubmittedOrg.size() > 0) {
                    String notification = oneSubmittedOrg.size() <= 5 ? Joiner.on(",").join(oneSubmittedOrg) : Joiner.on(",").join(oneSubmittedOrg.subList(0, 5)) + "......";
                    msg = String.format(ResManager.loadKDString("如下合并节点智能合并默认币流程状态已提交，不允许生成对账数据：%s", "CheckMainPagePlugin_47", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("如下合并节点智能合并默认币流程状态已提交，不允许生成对账数据：%s", "CheckMainPagePlugin_47", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{notification})), modelId, "bcm_checkmainpage");
                }

                if (entryUnOpenOrg.size() > 0) {
                    String notification = entryUnOpenOrg.size() <= 5 ? Joiner.on(",").join(entryUnOpenOrg) : Joiner.on(",").join(entryUnOpenOrg.subList(0, 5)) + "......";
                    msg = String.format(ResManager.loadKDString("如下组织分录数据期间未开启,已跳过执行对账：%s", "CheckMainPagePlugin_68", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("如下组织分录数据期间未开启,已跳过执行对账：%s", "CheckMainPagePlugin_68", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{notification})), modelId, "bcm_checkmainpage");
                }
                if (noTmpls.size() > 0) {
                    String notification = noTmpls.size() <= 5 ? Joiner.on(",").join(noTmpls) : Joiner.on(",").join(noTmpls.subList(0, 5)) + "......";
                    msg = String.format(ResManager.loadKDString("如下组织没有分配已启用且适用当前有效期间的对账模板：%s", "CheckMainPagePlugin_83", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("如下组织没有分配已启用且适用当前有效期间的对账模板：%s", "CheckMainPagePlugin_83", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{notification})), modelId, "bcm_checkmainpage");
                }
                if (quoteLocked.size() > 0) {
                    String notification = quoteLocked.size() <= 5 ? Joiner.on(",").join(quoteLocked) : Joiner.on(",").join(quoteLocked.subList(0, 5)) + "......";
                    msg = String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{notification})), modelId, "bcm_checkmainpage");
                }

                // 输出tip
                if (sb.length() > 0) {
                    // Because the task message is appended first, this summary is shown whenever
                    // that message is non-empty; the completion line is used only when nothing at
                    // all was appended.
                    parentView.showMessage("", sb.toString(), MessageTypes.Default);
                } else {
                    msg = String.format(ResManager.loadKDString("%s任务已执行完成。", "CheckMainPagePlugin_12", "fi-bcm-formplugin", new Object[0]), jobName.loadKDString());
                    parentView.showMessage(msg);
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("%s任务已执行完成。", "CheckMainPagePlugin_12", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{jobName.loadKDString()})), modelId, "bcm_checkmainpage");
                }
            } else {
                // On failure only the task message is shown and logged, and no record ids are
                // returned.
                parentView.showMessage(dataObj.getString("message"));
                writeMultiLangLog(jobName, OPDescMultiLangEnumBridge.genUnTransBridge(dataObj.getString("message")), modelId, "bcm_checkmainpage");
            }
            return newCheckIds;
        }
        return newCheckIds;
    }

    private static OpNameMultiLangEnumBridge getTaskName(String taskType) {
        // Codes 0 to 3 select check, check with offset, difference handling and report update; an
        // empty or unknown code falls back to check.
        OpNameMultiLangEnumBridge name = new OpNameMultiLangEnumBridge("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin", "check");
        if (kd.bos.orm.util.StringUtils.isEmpty(taskType)) {
            return new OpNameMultiLangEnumBridge("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin", "check");
        }
        switch (taskType) {
            case "0":
                name = new OpNameMultiLangEnumBridge("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin", "check");
                break;
            case "1":
                name = new OpNameMultiLangEnumBridge("对账并抵销", "CheckMainPagePlugin_88", "fi-bcm-formplugin", "checkAdjust");
                break;
            case "2":
                name = new OpNameMultiLangEnumBridge("差异处理", "CheckMainPagePlugin_99", "fi-bcm-formplugin", "differenceDisposal");
                break;
            case "3":
                name = new OpNameMultiLangEnumBridge("更新报告", "CheckMainPagePlugin_107", "fi-bcm-formplugin", "updateCheckRecord");
                break;
            default:
                break;
        }
        return name;
    }


    /**
     * @param plugin     插件对象
     * @param dos        对账记录
     * @param checkparam 对账参数对象
     * @return java.util.List<java.lang.String> 校验不通过的ID List
     * @description: 将需要反确认的对账记录按组织分组校验后执行反确认
     */
    public static List<String> groupAndUnAuditRecords(AbstractBaseFormPlugin plugin, DynamicObjectCollection dos, CheckParam checkparam) {
        // 按合并节点分组
        Map<Pair<Long, String>, List<DynamicObject>> orgGroupDocs = dos.stream().collect(Collectors.groupingBy(e -> Pair.onePair(e.getLong("entity.id"), e.getString("entity.number"))));
        // Records are grouped by merge node id and number, so template availability and the
        // versioning lock are checked once per node.
        List<Long> newIds = new ArrayList<>(10);
        List<String> errIds = new ArrayList<>(10);
        List<String> isNotManualList = new ArrayList<>(10);
        List<String> isUnConfirmedList = new ArrayList<>(10);
        List<String> isQuoteLockedList = new ArrayList<>(10);
        Set<Long> needUpdateSmartMergeOrgIds = new HashSet<>(16);
        // 定义分组存储模板显示的模板集合
        HashMultimap<String, String> disableTmpls = HashMultimap.create();
        for (Map.Entry<Pair<Long, String>, List<DynamicObject>> entry : orgGroupDocs.entrySet()) {
            //获取当前组织在当前情景下分配的所有模板
            Set<Long> orgDispensedTmpls = CheckUtil.queryDispensedTmpls(plugin.getModelId(), checkparam.getScene().p1, entry.getValue().stream().map(e -> e.getLong("checktmpl.id")).collect(Collectors.toSet()), null, Sets.newHashSet(entry.getKey().p2));
            // Effective templates are those dispensed to this node under the scene and still valid
            // for the model, year and period; a confirmed record whose template is not among them
            // cannot be unconfirmed.
            Set<Long> tmplIdSet = CheckUtil.queryEffectiveTmpls(checkparam.getModel().p1, checkparam.getYear().p1, checkparam.getPeriod().p1, orgDispensedTmpls);

            //判断是否使用版本化期初数据，已开启返回true，未开启则返回false
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(checkparam.getModel().p1, checkparam.getScene().p1, checkparam.getYear().p1, checkparam.getPeriod().p1, entry.getKey().p1);
            //启用组织版本化的组织单位收集
            if (isQuoteLocked) {
                // A node under the quote lock is skipped whole: its records are neither
                // unconfirmed nor added to errIds, only named in the message.
                isQuoteLockedList.add(entry.getKey().p2);
                continue;
            }
            for (DynamicObject d : entry.getValue()) {
                // Records with isautoelim 2 are refused; among the rest, status 2 is eligible when
                // its template is effective and status 1 is refused as unconfirmed, while any
                // other status lands in neither list.
                if ("2".equals(d.getString("isautoelim"))) {
                    isNotManualList.add(d.getString("number"));
                    errIds.add(d.getString("id"));
                    continue;
                }
                if (d.getInt("status") == 2) {
                    if (tmplIdSet.contains(d.getLong("checktmpl.id"))) {
                        newIds.add(d.getLong("id"));
                        // Only nodes with at least one eligible record are passed on for the smart
                        // merge status update.
                        needUpdateSmartMergeOrgIds.add(entry.getKey().p1);
                    } else {
                        disableTmpls.put(entry.getKey().p2, d.getString("checktmpl.number"));
                        errIds.add(d.getString("id"));
                    }
                } else if (d.getInt("status") == 1) {
                    isUnConfirmedList.add(d.getString("number"));
                    errIds.add(d.getString("id"));
                }
            }
        }

        StringBuilder msg = new StringBuilder();
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin", "unConfirm");
        // Scene, year and period texts prefix the lock-failure log entries so each log shows the
        // affected period.
        String logPrefix = String.join(" ", checkparam.getScene().p2, checkparam.getYear().p2, checkparam.getPeriod().p2);
        if (newIds.size() > 0) {
            // unAuditBatch reports failures under fixed keys; each present key adds one message
            // line and one log entry naming the failing items.
            Map<String, Pair<Set<Long>, String>> unAuditBatch = CheckUtil.unAuditBatch(newIds, plugin.getBizEntityNumber(), checkparam);
            // The smart merge check status is refreshed for the eligible nodes whether or not some
            // items failed in the batch.
            CheckUtil.updateSmartMergeCheckStatus(checkparam.getModel().p1, checkparam.getScene().p1, checkparam.getYear().p1, checkparam.getPeriod().p1, needUpdateSmartMergeOrgIds);
            if (unAuditBatch.containsKey("adjuststagelock")) {
                String infoStr = String.format(ResManager.loadKDString("如下阶段已锁定，分录数据不允许删除，对应的对账记录反确认失败：%s。", "CheckBalanceProcessPlugin_34", "fi-bcm-formplugin",
                        new Object[0]), unAuditBatch.get("adjuststagelock").p2);
                msg.append(infoStr).append("\n");
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("“%1$s”如下阶段已锁定，分录数据不允许删除，对应的对账记录反确认失败：%2$s。", "CheckBalanceProcessPlugin_log_34", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{logPrefix, unAuditBatch.get("adjuststagelock").p2})), checkparam.getModel().p1, plugin.getBizEntityNumber());
            }
            if (unAuditBatch.containsKey("adjustsharelock")) {
                String infoStr = String.format(ResManager.loadKDString("如下分录数据存在共享分录，对应的对账记录反确认失败：%s。", "CheckBalanceProcessPlugin_35", "fi-bcm-formplugin",
                        new Object[0]), unAuditBatch.get("adjustsharelock").p2);
                msg.append(infoStr).append("\n");
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("“%1$s”如下分录数据存在共享分录，对应的对账记录反确认失败：%2$s。", "CheckBalanceProcessPlugin_log_35", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{logPrefix, unAuditBatch.get("adjustsharelock").p2})), checkparam.getModel().p1, plugin.getBizEntityNumber());
            }
            if (unAuditBatch.containsKey("adjustunautolock")) {
                String infoStr = String.format(ResManager.loadKDString("如下分录数据已被手工修改，对应的对账记录反确认失败：%s。", "CheckBalanceProcessPlugin_36", "fi-bcm-formplugin",
                        new Object[0]), unAuditBatch.get("adjustunautolock").p2);
                msg.append(infoStr).append("\n");
                // 参考多语内容：“%1$s”如下分录数据已被手工修改，对应的对账记录反确认失败：%2$s。
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("“%1$s”如下分录数据已被手工修改，对应的对账记录反确认失败：%2$s。", "CheckBalanceProcessPlugin_log_36", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{logPrefix, unAuditBatch.get("adjustunautolock").p2})), checkparam.getModel().p1, plugin.getBizEntityNumber());
            }
        }

        if (isNotManualList.size() > 0) {
            String infoStr = String.format(ResManager.loadKDString("编号为%s的对账记录为汇总报告确认，不允许反确认。", "CheckMainPagePlugin_29", "fi-bcm-formplugin", new Object[0]), String.join(", ", isNotManualList));
            msg.append(infoStr).append("\n");
            // 参考多语内容：编号为%s的对账记录为汇总报告确认，不允许反确认。
            writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("编号为%s的对账记录为汇总报告确认，不允许反确认。",
                    "CheckBalanceProcessPlugin_20", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{String.join(", ", isNotManualList)})), checkparam.getModel().p1, plugin.getBizEntityNumber());
        }
        if (isUnConfirmedList.size() > 0) {
            String infoStr = String.format(ResManager.loadKDString("编号为%s的对账记录状态为未确认，不允许反确认。", "CheckMainPagePlugin_30", "fi-bcm-formplugin", new Object[0]), String.join(", ", isUnConfirmedList));
            msg.append(infoStr).append("\n");
            // 参考多语内容：编号为%s的对账记录状态为未确认，不允许反确认。
            writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("编号为%s的对账记录状态为未确认，不允许反确认。",
                    "CheckBalanceProcessPlugin_21", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{String.join(", ", isUnConfirmedList)})), checkparam.getModel().p1, plugin.getBizEntityNumber());
        }
        if (disableTmpls.size() > 0) {
            disableTmpls.keySet().forEach(entityNum -> {
                String infoStr = String.format(ResManager.loadKDString("合并节点 %1$s 对账模板 %2$s 不可用，对应的对账记录不允许反确认。", "CheckMainPagePlugin_82", "fi-bcm-formplugin", new Object[0]), entityNum, String.join(",", disableTmpls.get(entityNum)));
                msg.append(infoStr).append("\n");
                // 参考多语内容：合并节点 %1$s 对账模板 %2$s 不可用，对应的对账记录不允许反确认。
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("合并节点 %1$s 对账模板 %2$s 不可用，对应的对账记录不允许反确认。",
                                "CheckMainPagePlugin_82", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{entityNum, String.join(",", disableTmpls.get(entityNum))})),
                        checkparam.getModel().p1, plugin.getBizEntityNumber());
            });
        }

        if (isQuoteLockedList.size() > 0) {
            String notification = isQuoteLockedList.size() <= 5 ? Joiner.on(",").join(isQuoteLockedList) : Joiner.on(",").join(isQuoteLockedList.subList(0, 5)) + "......";
            String infoStr = String.format(ResManager.loadKDString("如下合并组织在新情景下未开启组织版本化，对应的对账记录不能反确认：%s", "CheckMainPagePlugin_95", "fi-bcm-formplugin", new Object[0]), notification);
            msg.append(infoStr).append("\n");
            // 参考多语内容：如下合并组织在新情景下未开启组织版本化，对应的对账记录不能反确认：%s
            writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("如下合并组织在新情景下未开启组织版本化，对应的对账记录不能反确认：%s",
                            "CheckMainPagePlugin_95", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{notification})),
                    checkparam.getModel().p1, plugin.getBizEntityNumber());
        }

        // Collected messages are shown together in one dialog; success is shown only when nothing
        // at all was reported.
        if (msg.length() > 0) {
            plugin.getView().showMessage("", msg.toString(), MessageTypes.Default);
        } else {
            String infoStr = ResManager.loadKDString("反确认成功。", "CheckMainPagePlugin_33", "fi-bcm-formplugin",
                    new Object[0]);
            plugin.getView().showSuccessNotification(infoStr);
            writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("反确认成功。", "CheckBalanceProcessPlugin_22", "fi-bcm-formplugin", null), checkparam.getModel().p1, plugin.getBizEntityNumber());
        }
        // errIds lists, as strings, the records refused before the batch; failures inside
        // unAuditBatch appear only in the message.
        return errIds;
    }

    /**
     * <h2>对账智能通知操作明细</h2>
     *
     * @param modelId   模型id
     * @param checkId   对账记录
     * @param view
     * @param plugin
     * @return void
     */
    public static void openCheckSmartNoticePage(Long modelId, List<Long> checkId, IFormView view, IFormPlugin plugin) {
        // An empty selection does nothing; more than ten records show a tip and nothing opens.
        if (CollectionUtils.isEmpty(checkId)) {
            return;
        }
        if (checkId.size() > 10) {
            view.showTipNotification(ResManager.loadKDString("请选择不超过10条对账记录进行通知操作。", "CheckHelper_48", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_checksmartnotice");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The notice form's root page is the parent view's page when there is one.
        if (view.getParentView() != null) {
            param.setRootPageId(view.getParentView().getPageId());
        }
        // 统一设置返回的标题为：通知设置
        param.setCaption(ResManager.loadKDString("通知设置", "CheckHelper_49", "fi-bcm-formplugin", new Object[0]));
        //绑定模型id
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("ids", checkId);
        // Closing the modal form calls back into the plugin with the smart_notice action id.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "smart_notice");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }


    /**
     * <h2>判断是否是 字母数字下划线</h2>
     */
    public static boolean isLetterDigit(String str) {
        // At least one character is required, so an empty string is false; e.g. a_1B is true and
        // a-1 is false. A null argument throws NullPointerException.
        String regex = "^[a-z0-9A-Z_]+$";
        return str.matches(regex);
    }

    /**
     * 写操作日志，使用多语配置，在西语/英语切换后，保存的历史日志切换语言仍正常显示
     */
    private static void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge, Long modelId, String bizEntityNumber) {
        // The log entry is built from the name and description bridges rather than finished
        // strings, then added through the platform log service.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, bizEntityNumber);
        logService.addLog(logInfo);
    }


    /**
     * <h2>初始化差异处理下拉按钮</h2>
     *
     * @param modelId
     * @param view
     * @param barItemAp
     * @param isDirect
     * @param pos
     * @return void
     */
    public static void initDiffButton(Long modelId, IFormView view, BarItemAp barItemAp, boolean isDirect, int pos) {
        Toolbar toolbarap = view.getControl("toolbarap");
        List<Map<String, Object>> items = new ArrayList<>();
        // New items are appended straight into the bar item's own dropdown list, so createControl
        // below already includes them.
        List<DropdownItem> dropdownItems = barItemAp.getDropdownItems();
        // The model-wide layout's diffsetting, when present and non-empty, replaces this default
        // setting string.
        String oldValue = CheckUtil.DEFEULTDIFFSETTING;
        // 获取差异配置项的标识与名称
        Map<String, String> diffItems = CheckUtil.getDiffItems(modelId);
        // 查找默认配置为系统模板的配置
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("user", "=", 0L));
        // 加载配置
        DynamicObject diffSettingDyn = QueryServiceHelper.queryOne("bcm_checktmpllayout", "id,model,user,diffsetting", qf.toArray());
        // 若有自定义配置则使用自定义配置,没有则默认展示原有配置
        if (diffSettingDyn != null && StringUtils.isNotEmpty(diffSettingDyn.getString("diffsetting"))) {
            oldValue = diffSettingDyn.getString("diffsetting");
        }
        // 获取全部的配置项,非isDirect时过滤掉配置项8
        Set<String> dbValues = Arrays.stream(oldValue.split("#")).filter(e -> isDirect || !e.equals("8")).collect(Collectors.toSet());
        // 组装下拉按钮
        diffItems.forEach((key, name) -> {
            // The setting is a #-separated list of keys, and key 8 is kept only when isDirect is
            // true, e.g. 1#8#3 gives {1, 3} otherwise. Items follow the iteration order of
            // diffItems, not the order in the setting.
            if (dbValues.contains(key)) {
                DropdownItem dropdownItem = new DropdownItem();
                // The id btn_aobo plus the key is what getDiffPairByBinSign later parses back into
                // a mode and a method.
                dropdownItem.setKey("btn_aobo" + key);
                dropdownItem.setId("btn_aobo" + key);
                dropdownItem.setTitle(new LocaleString(name));
                dropdownItems.add(dropdownItem);
            }
        });
        // 先删除原按钮再插入到对应位置，避免工具栏中出现两个差异处理按钮
        items.add(barItemAp.createControl());
        toolbarap.deleteControls(new String[]{barItemAp.getKey()});
        toolbarap.insertControls(pos, items);
    }

    public static Pair<DiffModeEnum, DiffMethodEnum> getDiffPairByBinSign(String key) {
        // 根据标识获取 DiffMode DiffMethod
        if (!kd.bos.orm.util.StringUtils.isEmpty(key)) {
            // 去掉btn_aobo前缀后按.分隔，前半部分是DiffMode，后半部分是DiffMethod，无后半部分时DiffMethod为EMPTY
            String[] split = key.replace("btn_aobo", "")
                    .split("\\.");
            // Example: btn_aobo3.2 gives getEnum(3) for the mode and getEnum(2) for the method,
            // and btn_aobo3 gives mode 3 with method EMPTY. A blank key or one with more than two
            // parts gives BIG with DIFFITEM, and a non-numeric part makes parseInt throw.
            if (split.length == 1) {
                return Pair.onePair(DiffModeEnum.getEnum(Integer.parseInt(split[0])), DiffMethodEnum.EMPTY);
            } else if (split.length == 2) {
                return Pair.onePair(DiffModeEnum.getEnum(Integer.parseInt(split[0])), DiffMethodEnum.getEnum(Integer.parseInt(split[1])));
            }
        }
        return Pair.onePair(DiffModeEnum.BIG, DiffMethodEnum.DIFFITEM);
    }

    /**
     * @param modelId
     * @param sceneNum
     * @param fyNum
     * @param periodNum
     * @return void
     * @description: 判断情景、财年、期间所对应的分阶段锁定是否已在智能合并中完成归档
     */
    public static void isExistArchiving(Long modelId, String sceneNum, String fyNum, String periodNum) {
        // Throws when the stage lock for this scene, year and period is already archived in smart
        // merge; otherwise returns silently.
        if (LockScopeServiceHelper.isExistArchiving(modelId, sceneNum, fyNum, periodNum)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("当前情景%1$s、财年%2$s、期间%3$s的分阶段锁定已在智能合并归档，请反归档后再操作。", "CheckHelper_55", "fi-bcm-formplugin", new Object[0]), sceneNum, fyNum, periodNum));
        }
    }

    /**
     * 批量查问的最大个数
     */
    public static int getBatchQuerySize() {
        // Reads the orm.opt.in.threshold system property, default 1001, and subtracts one, so
        // batches stay just under it: 1000 by default.
        return Integer.getInteger("orm.opt.in.threshold", 1001) - 1;
    }

    /**
     * <h2>创建对账异步任务</h2>
     *
     * @param params 参数
     * @param JobInfoName 任务名称
     * @param taskClassName 任务全类名
     * @param closeCallBackId 关闭code
     * @param plugin
     * @return void
     */
    public static void createTask(Map<String, Object> params, String JobInfoName,
                                  String taskClassName, String closeCallBackId, AbstractBaseFormPlugin plugin) {
        // Builds a realtime job with a new random id that runs under the current language, user
        // and organisation, then dispatches it through the job form; the class named by
        // taskClassName runs with params.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(plugin.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(JobInfoName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(plugin.getUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        // closeCallBackId is the action id the plugin receives when the job form closes, e.g.
        // updatechecktaskclose from doUpdateCheckJob.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, closeCallBackId);
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        // The job may move to the background, has a timeout of 3600, and clicks on it are handled
        // by CheckTaskClickPlugin.
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(plugin.getView().getPageId());
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.check.CheckTaskClickPlugin");
        JobForm.dispatch(clientJobInfo, plugin.getView());
    }

    /**
     * <h2>更新报告异步任务处理</h2>
     *
     * @param checkParam 对账参数对象
     * @param dos 数据集合
     * @return void
     */
    public static void doUpdateCheckJob(CheckParam checkParam, DynamicObjectCollection dos, AbstractBaseFormPlugin plugin) {
        // Null or empty input returns without starting a task or showing anything.
        if (dos == null || dos.isEmpty()) {
            return;
        }
        String msg = "";
        Set<CheckUpdateParam> updateParams = new HashSet<>(8);
        // Only records whose template is enabled and whose isautoelim is 1 are updated; if any
        // record is filtered out, the skip notice goes to the task as its message rather than
        // being shown now.
        Set<DynamicObject> autoRecords = dos.stream().filter(e -> e.getBoolean("checktmpl.isenable")
                && "1".equals(e.getString("isautoelim")))
                .collect(Collectors.toSet());
        if (autoRecords.size() != dos.size()) {
            msg = ResManager.loadKDString("只能更新自动类型且模板已启用的对账记录,不符合状态的数据已跳过更新。", "CheckHelper_60",
                    "fi-bcm-formplugin", new Object[0]);
        }
        // Records are grouped by merge node, then by template, giving one CheckUpdateParam per
        // node-template pair carrying that group's own and opposite company keys and record ids.
        Map<Pair<Long, String>, Map<Pair<Long, String>, List<DynamicObject>>> recordMap =
                autoRecords.stream().collect(Collectors.groupingBy(e -> Pair.onePair(e.getLong("entity.id"), e.getString("entity.number")),
                        HashMap::new, Collectors.groupingBy(e -> Pair.onePair(e.getLong("checktmpl.id"), e.getString("checktmpl.number")))));
        recordMap.forEach((e, m) -> m.forEach((t, d) -> {
            CheckUpdateParam updateParam = new CheckUpdateParam(e, t);
            updateParam.setEntityKeys(d.stream().map(data -> EntityKey.genKey(data.getString("myentity.number"), data.getString("oppositeentity.number")))
                    .collect(Collectors.toSet()));
            updateParam.setCheckRecordIds(d.stream().map(data -> data.getLong("id")).collect(Collectors.toSet()));
            updateParams.add(updateParam);
        }));
        // No eligible record at all is a business exception, unlike a partial skip, which only
        // sets the message.
        if (updateParams.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("只能更新自动类型且模板已启用的对账记录。", "CheckHelper_58",
                    "fi-bcm-formplugin", new Object[0]));
        }
        // Check parameters, update parameters and the request context travel as serialized bytes;
        // a missing request context is sent as null.
        Map<String, Object> params = new HashMap<>(5);
        params.put("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
        params.put("updateParams", ObjectSerialUtil.toByteSerialized(updateParams));
        params.put("requestContext", RequestContext.get() != null ? ObjectSerialUtil.toByteSerialized(RequestContext.get()) : null);
        params.put("message", msg);
        createTask(params, ResManager.loadKDString("更新报告", "CheckHelper_59", "fi-bcm-formplugin", new Object[0]),
                "kd.fi.bcm.business.check.task.BatchUpdateCheckTask", "updatechecktaskclose", plugin);
    }

    /**
     * @param modelId
     * @param mergeNumber
     * @param myCompanyNumber
     * @param oppositeCompanyNumber
     * @return kd.fi.bcm.common.Pair<java.lang.Boolean , java.lang.String> 返回true代表有写权限,false代表无写权限
     * @description: 判断是否有权限进行对账相关操作
     */
    public static Pair<Boolean, String> isCheckRecordWritePerm(Long modelId, String mergeNumber, String myCompanyNumber,
                                                              String oppositeCompanyNumber) {
        // The merge node is always checked; with isOpenUpdateCheckRecord on, the own and opposite
        // companies are checked as well.
        Set<String> orgNums = new HashSet<>(8);
        //合并节点
        orgNums.add(mergeNumber);
        if (ConfigServiceHelper.getBoolParam(modelId, "isOpenUpdateCheckRecord")) {
            //开启参数后同时校验本方单位与对方单位
            orgNums.add(myCompanyNumber);
            orgNums.add(oppositeCompanyNumber);
        }
        // 去除不必要的空值
        orgNums.removeIf(kd.bos.orm.util.StringUtils::isEmpty);
        // Empty numbers were removed first, so only real organisation numbers go to the
        // write-permission match on the entity dimension.
        PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
        Long entityDimensionId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
        Set<String> writeNums = permissionService.matchWritePermMembersByNum(entityDimensionId, "bcm_entitymembertree", orgNums);
        // Write permission on any one of the checked organisations makes the result true; the
        // second value is the checked numbers joined by commas.
        return Pair.onePair(!writeNums.isEmpty(), String.join(",", orgNums));
    }
}
