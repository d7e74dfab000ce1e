/*
 * Turns adjustment entries into spreadsheet content and repairs older saved layouts so they match
 * the current column set. Building a grid clears sheet 0, writes a header row in which each cell
 * records a column sign under "entitysign", and then queries the entry rows and writes them under
 * the matching columns. Main entries come first, each followed by its linked entries and by its
 * amounts in other currencies, with a row of dashes wherever the group number changes. The repair
 * methods insert missing columns, fill values that older saved grids never held and reset header
 * titles. The paper-template methods work on a plain text grid that has no dimension members.
 */
package kd.fi.bcm.formplugin.adjust.servicehelper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionManger;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.compress.utils.Lists;

/**
 * 调整分录领域模型辅助类
 */
public class AdjustModelBuildServiceHelper {

    /**
     * Loads the adjustment record and copies it into a new model, so callers get a detached model
     * instead of the stored object. A missing record raises a business exception instead of
     * returning null.
     */
    public static AdjustModel buildAdjustModel(long adjustId) {
        AdjustModel am = new AdjustModel();
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(adjustId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        if (dy == null) {
            throw new KDBizException(ResManager.loadKDString("记录已不存在", "AdjustModelBuildServiceHelper_1", "fi-bcm-formplugin"));
        }
        am.loadDynaObj2Model(dy);
        return am;
    }

    /**
     * The order matters: the sheet is cleared, then the header row is written, then the entries.
     * Entry cells are placed through getColIndexBySign using the same signs the header writes, so
     * the header must exist before any entry is written.
     */
    public static SpreadManager buildManualSpreadModel(AdjustSpreadActionHandlerProxy proxy, AdjustModel adjust, boolean isIncludeLinkage) {
        clearSpreadManger(proxy.getSpreadManager());
        buildAdjustSpreadHead(proxy, adjust);
        buildAdjustSpreadEntry(proxy, adjust, isIncludeLinkage);
        return proxy.getSpreadManager();
    }

    /**
     * 还原
     * @param proxy
     */
    public static void refreshPaperSpreadJsonBySpreadModel(AdjustSpreadActionHandlerProxy proxy) {
        // Only sheet 0 is read. Each cell is pushed back through the proxy, as a formula if it has
        // one and as a value otherwise, before the client receives a fresh empty spread JSON.
        Sheet sheet = proxy.getSpreadManager().getBook().getSheet(0);
        /**
         * 清除spredjson数据，同步更新前端spredjson
         */
        sheet.iteratorCells(cell -> {
            if (cell.hasFormula()) {
                proxy.setFormula(cell.getRow(), cell.getCol(), cell.getFormula());
            } else {
                proxy.setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
            }
        });
        // The empty JSON is sized to the proxy's maximum row count and to five columns beyond the
        // widest column in use. This leaves spare blank columns to the right of the data.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(proxy.getClientViewProxy(), proxy.getSpreadKey(), AdjustStyleBuildServiceHelper.buildEmptyJson(proxy.getMaxRow(), sheet.getMaxColumnCount() + 5));
    }

    /**
     * 大模板，空表头
     * @param proxy
     */
    public static void buildPaperEmptySpreadModel(AdjustSpreadActionHandlerProxy proxy, RptAdjustTemplateModel templateModel) {
        /**
         * 清除spredjson数据，同步更新前端spredjson
         */
        clearSpreadManger(proxy.getSpreadManager());
        // The area positions are cleared together with the sheet, so that no column position from
        // an earlier layout survives into the new header.
        proxy.getAreaPositionManger().clear();
        int startCol = 0;
        // The flag is on only when the template's multiple-currency value is exactly "1". Any
        // other value, null included, leaves the debit and credit titles without the "折算前" prefix.
        boolean isMultipleCurrency = "1".equals(templateModel.getMultiplecurrency());
        // The plain-text template always opens with 500 usable rows, whatever the number of
        // entries.
        proxy.setMaxRow(500);
        setColumnHeadCell(proxy, startCol++, "groupnum", ResManager.loadKDString("分组号", "AdjustModelBuildServiceHelper_2", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "description", ResManager.loadKDString("摘要", "AdjustModelBuildServiceHelper_3", "fi-bcm-formplugin"), null);
        // Dimension columns follow the two fixed columns in template order. Each one uses the
        // entry's own number as its sign and carries its dimension on the header cell.
        for (SpreadDimensionEntry spreadDim : templateModel.getSpreadDimensionEntries()) {
            setColumnHeadCell(proxy, startCol++, spreadDim.getNumber(), spreadDim.getName(), spreadDim.getDimension());
        }

        setColumnHeadCell(proxy, startCol++, "debit", (isMultipleCurrency ? ResManager.loadKDString("折算前", "AdjustModelBuildServiceHelper_4", "fi-bcm-formplugin") : "").concat(ResManager.loadKDString("借方", "AdjustModelBuildServiceHelper_5", "fi-bcm-formplugin")), null);
        setColumnHeadCell(proxy, startCol++, "credit", (isMultipleCurrency ? ResManager.loadKDString("折算前", "AdjustModelBuildServiceHelper_4", "fi-bcm-formplugin") : "").concat(ResManager.loadKDString("贷方", "AdjustModelBuildServiceHelper_6", "fi-bcm-formplugin")), null);
        setColumnHeadCell(proxy, startCol++, "calculatecontent", ResManager.loadKDString("备注", "AdjustModelBuildServiceHelper_7", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "floatscope", ResManager.loadKDString("浮动范围", "AdjustModelBuildServiceHelper_8", "fi-bcm-formplugin"), null);
        // startCol now equals the number of header columns written. For example, with three
        // dimension columns it ends at 9 (columns 0 to 8), and the empty JSON is 14 columns wide.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(proxy.getClientViewProxy(), proxy.getSpreadKey(), AdjustStyleBuildServiceHelper.buildEmptyJson(proxy.getMaxRow(), startCol + 5));
    }

    /**
     * 清空表格
     * @param sm 表格插件对象
     */
    public static void clearSpreadManger(SpreadManager sm) {
        sm.getBook().getSheet(0).clear();
    }

    /**
     * 构建调整分录列头
     * @param proxy
     * @param adjust
     */
    public static void buildAdjustSpreadHead(AdjustSpreadActionHandlerProxy proxy, AdjustModel adjust) {
        // Columns are laid out left to right and startCol always points to the next free column.
        // With two dimensions, for example, columns 0 to 4 hold group number, sequence,
        // description and the two dimensions. Columns 5 to 7 then hold the pre-conversion amounts
        // and 8 to 11 hold the default-currency rate, debit, credit and total.
        int startCol = 0;
        setColumnHeadCell(proxy, startCol++, "groupnum", ResManager.loadKDString("分组号", "AdjustModelBuildServiceHelper_2", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "dseq", ResManager.loadKDString("序号", "AdjustModelBuildServiceHelper_9", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "description", ResManager.loadKDString("摘要", "AdjustModelBuildServiceHelper_3", "fi-bcm-formplugin"), null);
        for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {
            setColumnHeadCell(proxy, startCol++, spread.getNumber(), spread.getDimension().getName(), spread.getDimension());
        }
        boolean isDisplayMultiCurrency = "1".equals(adjust.getMultiplecurrency());
        String modelNum = MemberReader.findModelNumberById(adjust.getModelId());
        // The pre-conversion currency comes from the adjustment. The default target currency is
        // found by number from the currency set on the merge entity node.
        IDNumberTreeNode srcCurNode = BcmThreadCache.findNodeById(modelNum, "Currency", adjust.getCvtBeforeCurrencyId());
        IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelNum, "Entity", adjust.getMergeId());
        IDNumberTreeNode defaultTarCurNode = BcmThreadCache.findMemberByNum(modelNum, "Currency", mergeNode.getCurrency());
        if (isDisplayMultiCurrency) {
            startCol = addBeforeCvtMoneyColumn(proxy, startCol, srcCurNode.getName());
            startCol = addAfterCvtMoneyColumn(proxy, startCol, srcCurNode, defaultTarCurNode, true);
            // For each further currency the merge node may use, a block of four columns is
            // appended. Currencies coded DC, EC, PC or OC are skipped, as is the default target
            // currency, because that one already has the unsuffixed columns.
            Set<Long> curIds = RptAdjustEntryCopyHelper.getMultipleCurrency(adjust.getModelId(), adjust.getMergeId(), adjust.getBussnesstype());
            for (Long curId : curIds) {
                IDNumberTreeNode tarCurNode = BcmThreadCache.findNodeById(modelNum, "Currency", curId);
                if (tarCurNode != IDNumberTreeNode.NotFoundTreeNode && !"DC".equals(tarCurNode.getNumber())
                        && !"EC".equals(tarCurNode.getNumber()) && !"PC".equals(tarCurNode.getNumber()) && !"OC".equals(tarCurNode.getNumber()) && !defaultTarCurNode.getNumber().equals(tarCurNode.getNumber())) {
                    startCol = addAfterCvtMoneyColumn(proxy, startCol, srcCurNode, tarCurNode, false);
                }
            }
        } else {
            // Without multiple currencies there is exactly one before/after pair. When the source
            // currency is not found, null names are passed so the titles carry no currency text.
            if (srcCurNode != IDNumberTreeNode.NotFoundTreeNode) {
                startCol = addBeforeCvtMoneyColumn(proxy, startCol, srcCurNode.getName());
                startCol = addAfterCvtMoneyColumn(proxy, startCol, srcCurNode, defaultTarCurNode, true);
            } else {
                startCol = addBeforeCvtMoneyColumn(proxy, startCol, null);
                startCol = addAfterCvtMoneyColumn(proxy, startCol, null, null, true);
            }
        }

        // Six trailing columns end the header. Their signs must match those read by writeEntryData
        // and by the repair methods.
        setColumnHeadCell(proxy, startCol++, "entryrowtype", ResManager.loadKDString("分录行类型", "AdjustModelBuildServiceHelper_10", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "entrysource", ResManager.loadKDString("分录来源", "AdjustModelBuildServiceHelper_11", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "linksource", ResManager.loadKDString("关联主附联动", "AdjustModelBuildServiceHelper_12", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "ischanged", ResManager.loadKDString("是否手工修改", "AdjustModelBuildServiceHelper_13", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "calculatecontent", ResManager.loadKDString("备注", "AdjustModelBuildServiceHelper_7", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "olaporg", ResManager.loadKDString("入库组织", "AdjustModelBuildServiceHelper_14", "fi-bcm-formplugin"), null);
    }

    /**
     * 初始化列标识和列名映射
     * @return
     */
    public static Map<String, String> getColumnNameMap(AdjustModel adjust) {
        // Maps each column sign to the title that buildAdjustSpreadHead would give it. It follows
        // the same currency rules, including the same skipped currency codes and the suffixed keys
        // for extra currencies. There is no olaporg entry, so the header-renaming pass in
        // repairManualAdjustSpreadData leaves that column's title unchanged.
        Map<String, String> result = new HashMap<>(16);
        result.put("groupnum", ResManager.loadKDString("分组号", "AdjustModelBuildServiceHelper_2", "fi-bcm-formplugin"));
        result.put("dseq", ResManager.loadKDString("序号", "AdjustModelBuildServiceHelper_9", "fi-bcm-formplugin"));
        result.put("description", ResManager.loadKDString("摘要", "AdjustModelBuildServiceHelper_3", "fi-bcm-formplugin"));
        for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {
            // Dimension titles are keyed by dimension number here, while the header writer uses
            // the spread entry's number as the sign.
            result.put(spread.getDimension().getNumber(), spread.getDimension().getName());
        }
        String cvtBeforeDebitName = ResManager.loadKDString("折算前借方", "AdjustModelBuildServiceHelper_15", "fi-bcm-formplugin");
        String cvtBeforeCreditName = ResManager.loadKDString("折算前贷方", "AdjustModelBuildServiceHelper_16", "fi-bcm-formplugin");
        String cvtBeforeSumMoney = ResManager.loadKDString("折算前金额", "AdjustModelBuildServiceHelper_17", "fi-bcm-formplugin");
        boolean isDisplayMultiCurrency = "1".equals(adjust.getMultiplecurrency());
        String modelNum = MemberReader.findModelNumberById(adjust.getModelId());
        IDNumberTreeNode srcCurNode = BcmThreadCache.findNodeById(modelNum, "Currency", adjust.getCvtBeforeCurrencyId());
        IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelNum, "Entity", adjust.getMergeId());
        IDNumberTreeNode defaultTarCurNode = BcmThreadCache.findMemberByNum(modelNum, "Currency", mergeNode.getCurrency());
        // When the source currency is unknown, all seven amount titles are plain. Otherwise each
        // title names the currency, and the rate and after-conversion titles show it as
        // "source->target".
        if (srcCurNode == IDNumberTreeNode.NotFoundTreeNode) {
            result.put("cvtbeforedebit", cvtBeforeDebitName);
            result.put("cvtbeforecredit", cvtBeforeCreditName);
            result.put("cvtbeforesummoney", cvtBeforeSumMoney);
            result.put("rate", ResManager.loadKDString("汇率", "AdjustModelBuildServiceHelper_18", "fi-bcm-formplugin"));
            result.put("debit", ResManager.loadKDString("借方", "AdjustModelBuildServiceHelper_5", "fi-bcm-formplugin"));
            result.put("credit", ResManager.loadKDString("贷方", "AdjustModelBuildServiceHelper_6", "fi-bcm-formplugin"));
            result.put("summoney", ResManager.loadKDString("金额", "AdjustModelBuildServiceHelper_19", "fi-bcm-formplugin"));
        } else {
            result.put("cvtbeforedebit", cvtBeforeDebitName + "(" + srcCurNode.getName() + ")");
            result.put("cvtbeforecredit", cvtBeforeCreditName + "(" + srcCurNode.getName() + ")");
            result.put("cvtbeforesummoney", cvtBeforeSumMoney + "(" + srcCurNode.getName() + ")");
            result.put("rate", String.format(ResManager.loadKDString("汇率(%1$s->%2$s)", "AdjustModelBuildServiceHelper_20", "fi-bcm-formplugin"), srcCurNode.getName(), defaultTarCurNode.getName()));
            result.put("debit", String.format(ResManager.loadKDString("借方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_21", "fi-bcm-formplugin"), srcCurNode.getName(), defaultTarCurNode.getName()));
            result.put("credit", String.format(ResManager.loadKDString("贷方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_22", "fi-bcm-formplugin"), srcCurNode.getName(), defaultTarCurNode.getName()));
            result.put("summoney", String.format(ResManager.loadKDString("金额(%1$s->%2$s)", "AdjustModelBuildServiceHelper_23", "fi-bcm-formplugin"), srcCurNode.getName(), defaultTarCurNode.getName()));
        }
        if (isDisplayMultiCurrency) {
            Set<Long> curIds = RptAdjustEntryCopyHelper.getMultipleCurrency(adjust.getModelId(), adjust.getMergeId(), adjust.getBussnesstype());
            for (Long curId : curIds) {
                IDNumberTreeNode tarCurNode = BcmThreadCache.findNodeById(modelNum, "Currency", curId);
                if (tarCurNode != IDNumberTreeNode.NotFoundTreeNode && !"DC".equals(tarCurNode.getNumber())
                        && !"EC".equals(tarCurNode.getNumber()) && !"PC".equals(tarCurNode.getNumber()) && !"OC".equals(tarCurNode.getNumber()) && !defaultTarCurNode.getNumber().equals(tarCurNode.getNumber())) {
                    // Suffixed keys such as "rate_USD" match the keys addAfterCvtMoneyColumn
                    // creates for a non-default currency.
                    result.put("rate_" + tarCurNode.getNumber(), String.format(ResManager.loadKDString("汇率(%1$s->%2$s)", "AdjustModelBuildServiceHelper_20", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()));
                    result.put("debit_" + tarCurNode.getNumber(), String.format(ResManager.loadKDString("借方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_21", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()));
                    result.put("credit_" + tarCurNode.getNumber(), String.format(ResManager.loadKDString("贷方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_22", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()));
                    result.put("summoney_" + tarCurNode.getNumber(), String.format(ResManager.loadKDString("金额(%1$s->%2$s)", "AdjustModelBuildServiceHelper_23", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()));
                }
            }
        }
        result.put("entryrowtype", ResManager.loadKDString("分录行类型", "AdjustModelBuildServiceHelper_10", "fi-bcm-formplugin"));
        result.put("entrysource", ResManager.loadKDString("分录来源", "AdjustModelBuildServiceHelper_11", "fi-bcm-formplugin"));
        result.put("linksource", ResManager.loadKDString("关联主附联动", "AdjustModelBuildServiceHelper_12", "fi-bcm-formplugin"));
        result.put("ischanged", ResManager.loadKDString("是否手工修改", "AdjustModelBuildServiceHelper_13", "fi-bcm-formplugin"));
        result.put("calculatecontent", ResManager.loadKDString("备注", "AdjustModelBuildServiceHelper_7", "fi-bcm-formplugin"));
        return result;
    }

    /**
     * 设置列表头单元格
     * @param proxy
     * @param col 列号
     * @param entitysign 表字段编码
     * @param name
     * @param dim 设置维度信息
     */
    public static void setColumnHeadCell(AdjustSpreadActionHandlerProxy proxy, int col, String entitysign, String name, Dimension dim) {
        // Header cells always sit in row 0. The "entitysign" user object on each one is what
        // createOrGetIndexMap later reads to map signs to columns.
        Cell headCell = proxy.setCellValue(0, col, name);
        headCell.setUserObject("entitysign", entitysign);

        // Any dimensions left from an earlier use of the cell are dropped first. Without this, a
        // column that changed from a dimension to a plain field would keep its old dimension.
        headCell.getDimensions().clear();
        if (dim != null) {
            //标题单元格不提交，无需设置成员
            headCell.addDimension((IDimension) ThreadCache.get(dim.getNumber(), () -> ObjectConvertUtils.toIDimension(dim)));
        }
    }

    /**
     * Writes the three pre-conversion columns (debit, credit and total) and returns the next free
     * column, which is always startCol + 3. A non-null currency name is appended in brackets, for
     * example "折算前借方(name)".
     */
    private static int addBeforeCvtMoneyColumn(AdjustSpreadActionHandlerProxy proxy, int startCol, String curName) {
        String cvtBeforeDebitName = ResManager.loadKDString("折算前借方", "AdjustModelBuildServiceHelper_15", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, "cvtbeforedebit", curName == null ? cvtBeforeDebitName : cvtBeforeDebitName + "(" + curName + ")", null);
        String cvtBeforeCreditName = ResManager.loadKDString("折算前贷方", "AdjustModelBuildServiceHelper_16", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, "cvtbeforecredit", curName == null ? cvtBeforeCreditName : cvtBeforeCreditName + "(" + curName + ")", null);
        String cvtBeforeSumMoney = ResManager.loadKDString("折算前金额", "AdjustModelBuildServiceHelper_17", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, "cvtbeforesummoney", curName == null ? cvtBeforeSumMoney : cvtBeforeSumMoney + "(" + curName + ")", null);
        return startCol;
    }

    /**
     * 折算后 汇率、借方、贷方、金额
     * @param proxy
     * @param startCol 列号
     * @param srcCurNode 折算前币别
     * @param tarCurNode 折算后币别
     * @return 下一列的列号
     */
    public static int addAfterCvtMoneyColumn(AdjustSpreadActionHandlerProxy proxy, int startCol, IDNumberTreeNode srcCurNode, IDNumberTreeNode tarCurNode, boolean isDefaultCur) {
        // Currency text appears in the titles only when both nodes are given. isDefaultCur chooses
        // between plain keys and keys suffixed with the target currency number. For example,
        // target number "USD" with isDefaultCur false gives rate_USD, debit_USD, credit_USD and
        // summoney_USD. The method returns startCol + 4.
        boolean isDisplayMultiCurrency = srcCurNode != null && tarCurNode != null;
        String columnKey = isDefaultCur ? "rate" : "rate_" + tarCurNode.getNumber();
        String columnName = isDisplayMultiCurrency ?
                String.format(ResManager.loadKDString("汇率(%1$s->%2$s)", "AdjustModelBuildServiceHelper_20", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName())
                : ResManager.loadKDString("汇率", "AdjustModelBuildServiceHelper_18", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);

        columnKey = isDefaultCur ? "debit" : "debit_" + tarCurNode.getNumber();
        columnName = isDisplayMultiCurrency ?
                String.format(ResManager.loadKDString("借方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_21", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName())
                : ResManager.loadKDString("借方", "AdjustModelBuildServiceHelper_5", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);

        columnKey = isDefaultCur ? "credit" : "credit_" + tarCurNode.getNumber();
        columnName = isDisplayMultiCurrency ?
                String.format(ResManager.loadKDString("贷方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_22", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName())
                : ResManager.loadKDString("贷方", "AdjustModelBuildServiceHelper_6", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);

        columnKey = isDefaultCur ? "summoney" : "summoney_" + tarCurNode.getNumber();
        columnName = isDisplayMultiCurrency ?
                String.format(ResManager.loadKDString("金额(%1$s->%2$s)", "AdjustModelBuildServiceHelper_23", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName())
                : ResManager.loadKDString("金额", "AdjustModelBuildServiceHelper_19", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);
        return startCol;
    }

    /**
     * 填充表格数据
     * @param adjust 调整单模型
     * @param proxy 表格代理类
     * @param isIncludeLinkage 是否包含主附联动分录
     */
    public static void buildAdjustSpreadEntry(AdjustSpreadActionHandlerProxy proxy, AdjustModel adjust, boolean isIncludeLinkage) {
        //设置单据体单元格数据
        //获取查询条件
        QFBuilder qf = buildQFilterByAdjustModel(adjust, isIncludeLinkage);
        //prefix to entrys
        List<Row> mainEntrys = new ArrayList<>(16);
        // Linked entries are grouped by the sign of the entry they hang under. The map is a
        // LinkedHashMap, so each group keeps the query order.
        Map<String, List<Row>> prfix2linkEntrys = new LinkedHashMap<>(16);
        // Rows in non-default currencies are grouped by their full sign ("groupnum!dseq"). This
        // lets them be attached to the default-currency row that has the same sign.
        Map<String, List<Row>> otherCurEntrys = new LinkedHashMap<>(16);
        // The sort by showseq, then groupnum, then dseq fixes the order of main entries on the
        // sheet. It also keeps rows of one group next to each other, which the separator logic
        // depends on.
        try (DataSet ds = AdjustQueryServiceHelper.queryAdjustEntryDataSet(buildManualAdjustEntrySelectField(adjust), qf, "showseq,groupnum,dseq", -1)) {
            ds.forEachRemaining(row -> {
                //默认币
                String sign = row.getString("sign");
                String dseq = row.getString("dseq");
                // Rows are kept after the try-with-resources block closes the DataSet, so each one
                // is persisted before it is stored.
                Row rowList = ((AbstractRow)row).persist();
                // A default-currency row is a main entry when its dseq has no "-". Otherwise it is
                // a linked entry, keyed by its sign cut at the last "-". For example, sign "3!2-1"
                // is filed under "3!2" and sign "3!2-1-1" is filed under "3!2-1". A null dseq
                // counts as a main entry.
                if (row.getBoolean("isdefaultcurrency")) {
                    //主分录，分录序号不包括前缀
                    int prfixIndex = dseq == null ? -1 : dseq.lastIndexOf("-");

                    if (prfixIndex == -1) {
                        mainEntrys.add(rowList);
                    } else {
                        //联动分录
                        prfix2linkEntrys.computeIfAbsent(sign.substring(0, sign.lastIndexOf("-")), k -> Lists.newArrayList()).add(rowList);
                    }
                } else {
                    otherCurEntrys.computeIfAbsent(sign, k -> Lists.newArrayList()).add(rowList);
                }
            });
        }

        // Row 0 holds the header, so data starts at row 1. buildEntryData returns the next free
        // row after a main entry and all of its linked rows.
        int startRow = 1;
        String lastGroupNum = null;
        String curGroupNum = null;
        for (Row mainEntry : mainEntrys) {
            curGroupNum = mainEntry.getString("groupnum");
            // A separator row goes between consecutive main entries whose group numbers differ.
            // For example, groups A, A, B with no linked rows fill rows 1 and 2, put the separator
            // in row 3 and B in row 4.
            if (lastGroupNum != null && !lastGroupNum.equals(curGroupNum)) {
                writeSpiltEntryData(proxy, startRow++);
            }
            lastGroupNum = curGroupNum;
            startRow = buildEntryData(proxy, adjust, startRow, mainEntry, prfix2linkEntrys, otherCurEntrys);
        }
    }

    private static void writeSpiltEntryData(AdjustSpreadActionHandlerProxy proxy, int r) {
        // The dash text is written into every column known to the index map, and the extra true
        // argument is passed to each of these writes.
        proxy.getIndexMap().values().forEach(c -> proxy.setCellValue(r, c, "---------------------------------------", true));
    }

    /**
     * 递归填充分录数据
     * @param proxy
     * @param adjust
     * @param r
     * @param mainEntry
     * @param prfix2linkEntrys
     * @param otherCurEntrys
     * @return
     */
    private static int buildEntryData(AdjustSpreadActionHandlerProxy proxy, AdjustModel adjust, int r, Row mainEntry, Map<String, List<Row>> prfix2linkEntrys, Map<String, List<Row>> otherCurEntrys) {
        // Writes this entry at row r and then, depth first, every linked entry filed under its
        // sign. Each map entry is removed when used, so no row is written twice. Linked rows whose
        // prefix never matches a written entry are not shown. The return value is the first row
        // after the subtree: a main entry with two linked rows starting at row 5 returns 8.
        String sign = mainEntry.getString("sign");
        writeEntryData(proxy, adjust, r++, mainEntry, otherCurEntrys.remove(sign));
        List<Row> prfix2linkEntryList = prfix2linkEntrys.remove(sign);
        if (prfix2linkEntryList != null) {
            for (Row linkEntry : prfix2linkEntryList) {
                r = buildEntryData(proxy, adjust, r, linkEntry, prfix2linkEntrys, otherCurEntrys);
            }
        }
        return r;
    }

    /**
     * 填充一条分录数据
     * @param proxy
     * @param adjust
     * @param r 行号
     * @param entry
     */
    private static void writeEntryData(AdjustSpreadActionHandlerProxy proxy, AdjustModel adjust, int r, Row entry, List<Row> otherCurEntrys) {
        AreaPositionManger manger = proxy.getAreaPositionManger();
        // The entry id, rule expression and olaporg-check flag are stored on the group-number
        // cell, which acts as the carrier for row-level data.
        Cell cell = proxy.setCellValue(r, manger.getColIndexBySign("groupnum"), entry.getString("groupnum"));
        cell.setUserObject("adjustDataInfo", MapInitHelper.ofMap("id", entry.getLong("id")));
        cell.setUserObject("ruleexpr", entry.getString("ruleexpr"));
        cell.setUserObject("ischeckolaporg", entry.getBoolean("ischeckolaporg"));
        proxy.setCellValue(r, manger.getColIndexBySign("dseq"), entry.getString("dseq"));
        proxy.setCellValue(r, manger.getColIndexBySign("description"), entry.getString("description"));

        String modelNum = MemberReader.findModelNumberById(adjust.getModelId());
        for (SpreadDimensionEntry s : adjust.getSpreadDimensionEntries()) {
            String dimNum = s.getDimension().getNumber();
            String fieldmapped = s.getDimension().getFieldmapped();
            // When a dimension has no mapped field, its lowercased number is used as the column
            // name. This matches the field that buildManualAdjustEntrySelectField selects for
            // dimensions that are not user-defined.
            if (StringUtils.isEmpty(fieldmapped)) {
                //处理动态维度的映射关系
                 fieldmapped = dimNum.toLowerCase(Locale.ENGLISH);
            }
            IDNumberTreeNode memNode = BcmThreadCache.findNodeById(modelNum, dimNum, entry.getLong(fieldmapped));
            // The visible text follows the model's display style. setDimensionCellValue then
            // replaces the cell's user objects and dimension with the member found, or leaves them
            // empty if none was found.
            cell = proxy.setCellValue(r, manger.getColIndexBySign(dimNum), createNewName(adjust.getModelId(), dimNum, memNode));
            setDimensionCellValue(cell, s.getDimension(), memNode);
        }

        //折算前借方、折算前贷方、折算前金额、汇率、借方、贷方、金额（默认币别）
        proxy.setCellValue(r, manger.getColIndexBySign("cvtbeforedebit"), entry.getBigDecimal("cvtbeforedebit"));
        proxy.setCellValue(r, manger.getColIndexBySign("cvtbeforecredit"), entry.getBigDecimal("cvtbeforecredit"));
        // Total columns are not read from the row. They are computed from debit and credit by
        // AdjustOperationUtils.handleSummoney, both before and after conversion.
        proxy.setCellValue(r, manger.getColIndexBySign("cvtbeforesummoney"), AdjustOperationUtils.handleSummoney(entry.getBigDecimal("cvtbeforedebit"), entry.getBigDecimal("cvtbeforecredit")));
        proxy.setCellValue(r, manger.getColIndexBySign("rate"), entry.getBigDecimal("rate"));
        proxy.setCellValue(r, manger.getColIndexBySign("debit"), entry.getBigDecimal("debit"));
        proxy.setCellValue(r, manger.getColIndexBySign("credit"), entry.getBigDecimal("credit"));
        proxy.setCellValue(r, manger.getColIndexBySign("summoney"), AdjustOperationUtils.handleSummoney(entry.getBigDecimal("debit"), entry.getBigDecimal("credit")));

        //其他各个币别的汇率、借方、贷方、金额
        if (!CollectionUtil.isEmpty(otherCurEntrys)) {
            for (Row cvtEntry : otherCurEntrys) {
                String curNumber = cvtEntry.getString("currency.number");
                //汇率
                String rateColumnKey = getColumnKey("rate", curNumber);
                // Another currency's amounts are written only when the header has a column for
                // that currency. Rows for skipped currencies such as the default one, or for
                // currencies that are no longer configured, are dropped silently.
                if (proxy.getIndexMap().containsKey(rateColumnKey)) {
                    proxy.setCellValue(r, manger.getColIndexBySign(rateColumnKey), cvtEntry.getBigDecimal("rate"));
                    proxy.setCellValue(r, manger.getColIndexBySign(getColumnKey("debit", curNumber)), cvtEntry.getBigDecimal("debit"));
                    proxy.setCellValue(r, manger.getColIndexBySign(getColumnKey("credit", curNumber)), cvtEntry.getBigDecimal("credit"));
                    proxy.setCellValue(r, manger.getColIndexBySign(getColumnKey("summoney", curNumber)), AdjustOperationUtils.handleSummoney(cvtEntry.getBigDecimal("debit"), cvtEntry.getBigDecimal("credit")));
                }
            }
        }

        //分录行类型、分录来源、关联主附联动、是否手工修改、备注、入库组织
        proxy.setCellValue(r, manger.getColIndexBySign("entryrowtype"), entry.getString("entryrowtype"));
        proxy.setCellValue(r, manger.getColIndexBySign("entrysource"), entry.getString("entrysource"));
        proxy.setCellValue(r, manger.getColIndexBySign("linksource"), entry.getString("linksource"));
        proxy.setCellValue(r, manger.getColIndexBySign("ischanged"), entry.getString("ischanged"));
        proxy.setCellValue(r, manger.getColIndexBySign("calculatecontent"), entry.getString("calculatecontent"));
        proxy.setCellValue(r, manger.getColIndexBySign("olaporg"), entry.getString("olaporg"));
    }

    /**
     * 按维度展示方式生成维度单元格的显示内容
     * @param modelId
     * @param dimNum
     * @param memNode
     */
    private static String createNewName(long modelId, String dimNum, IDNumberTreeNode memNode) {
        if (memNode == null || memNode == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        } else {
            Pair<Boolean, Boolean> showStylePair = getDimShowTypeMap(modelId).getOrDefault(dimNum, Pair.onePair(true, true));
            if (showStylePair.p1 && !showStylePair.p2) {
                return memNode.getNumber();
            } else if (!showStylePair.p1 && showStylePair.p2) {
                return memNode.getName();
            } else {
                return memNode.getName() + "|" + memNode.getNumber();
            }
        }

    }

    /**
     * Builds "key_currency", for example "debit_USD", and caches the string per thread under the
     * key and currency pair.
     */
    private static String getColumnKey(String key, String currencyNumber) {
        return BcmThreadCache.get("getColumnKey", key, currencyNumber, () -> key + "_" + currencyNumber);
    }

    /**
     * 初始化字段标识和列坐标映射
     * @param effectiveSheet Sheet对象
     * @return 字段编码，sign和列号映射
     * 如分录数据映射：key为维度编码，“factoryunit”
     * 列头数据映射：key为单元格标识：“debit”
     */
    public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet) {
        // Scans header row 0 left to right and maps each sign to its column index. The
        // LinkedHashMap keeps the column order. Cells without an "entitysign" user object are
        // skipped.
        Map<String, Integer> indexMap = new LinkedHashMap<>(16);
        for(int i = 0; i < effectiveSheet.getMaxColumnCount(); ++i) {
            Cell cell = effectiveSheet.getCell(0, i);//顺序不能乱
            if (cell != null && cell.getUserObject("entitysign") != null) {
                //entitysign为表字段编码，若entitysign=bcm_实体编码，则取cell.getDimension(0).getNumber()，即维度编码
                String sign = (String)cell.getUserObject("entitysign");
                // Cells whose sign starts with "bcm_", other than "bcm_mergenode", are keyed by
                // the number of their first dimension. This is the form setDimensionCellValue
                // stores. All other cells are keyed by the sign itself.
                if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !"bcm_mergenode".equals(sign)) {
                    indexMap.put(cell.getDimension(0).getNumber(), i);
                } else {
                    indexMap.put(sign, i);
                }
            }
        }

        return indexMap;
    }

    private static Set<String> buildManualAdjustEntrySelectField(AdjustModel adjust) {
        // Every column read by writeEntryData must appear here. The set is used to select fields
        // for the entry query.
        Set<String> selectFields = new HashSet<>(35);
        selectFields.add("id");
        selectFields.add("groupnum");
        selectFields.add("dseq");
        selectFields.add("description");
        selectFields.add("isdefaultcurrency");
        selectFields.add("ischeckolaporg");
        for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {
            // User-defined dimensions are read through their mapped field, and all other
            // dimensions through their lowercased number.
            if ("bcm_userdefinedmembertree".equals(spread.getDimension().getMemberEntityNumber())) {
                //自定义维度使用映射字段
                selectFields.add(spread.getDimension().getFieldmapped());
            } else {
                selectFields.add(spread.getDimension().getNumber().toLowerCase(Locale.ENGLISH));
            }
        }

        selectFields.add("currency");
        selectFields.add("currency.number");
        selectFields.add("cvtbeforedebit");
        selectFields.add("cvtbeforecredit");
        selectFields.add("cvtbeforesummoney");
        selectFields.add("rate");
        selectFields.add("debit");
        selectFields.add("credit");
        selectFields.add("summoney");
        selectFields.add("entryrowtype");
        selectFields.add("entrysource");
        selectFields.add("linksource");
        selectFields.add("ischanged");
        selectFields.add("calculatecontent");
        selectFields.add("ruleexpr");
        selectFields.add("olaporg");
        //分组号序号，作为关联字段，查询分录数据
        selectFields.add("concat(groupnum,concat('!', dseq)) as sign");
        return selectFields;
    }

    public static Cell getCell(SpreadManager spreadManager, int row, int col) {
        // Always reads from sheet 0. The row and column are passed to getCell without checking.
        return spreadManager.getBook().getSheet(0).getCell(row, col);
    }

    public static Cell setDimensionCellValue(long modelId, AdjustSpreadActionHandlerProxy proxy, int x, int y, Dimension dim, long memberid) {
        // The member is looked up by its entity number, and the cell text is always "name|number"
        // whatever the display style. The overload below then attaches the member data.
        IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, dim.getMemberEntityNumber(), memberid);
        Cell dimCell = proxy.setCellValue(x, y, treeNode.getName() + "|" + treeNode.getNumber());
        return setDimensionCellValue(dimCell, dim, treeNode);
    }

    public static Cell setDimensionCellValue(Cell dimCell, Dimension dim, IDNumberTreeNode dimMemNode) {
        if (dimCell != null) {
            // All user objects, member entries and dimensions are wiped first, so a cell reused
            // for a different member keeps nothing from before. With a null or not-found member
            // the cell is left with none of them, including "entitysign".
            dimCell.clearAllUserObject();
            dimCell.clearMembersOfUserObject();
            dimCell.getDimensions().clear();
            if (dimMemNode != null && dimMemNode != IDNumberTreeNode.NotFoundTreeNode) {
                dimCell.setUserObject("membid", dimMemNode.getId());
                dimCell.setUserObject("membname", dimMemNode.getName());
                dimCell.setUserObject("membnumber", dimMemNode.getNumber());
                // The entity number stored as "entitysign" starts with "bcm_" for dimension
                // members, which is what lets createOrGetIndexMap key these cells by dimension
                // number.
                dimCell.setUserObject("entitysign", DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
                IDimension spreadDim = (IDimension) ThreadCache.get(dim.getNumber(),
                        () -> ObjectConvertUtils.toIDimension(dim));
                // The DimMember is cached per thread under the member node, so cells showing the
                // same member share one object.
                DimMember dimMember = (DimMember) ThreadCache.get(dimMemNode, () -> new DimMember(dimMemNode.getName(), dimMemNode.getNumber(), null, spreadDim));
                dimCell.addDim2UserObject(dimMember);
                dimCell.addDimension(spreadDim);
            }
        }
        return dimCell;
    }

    public static Map<String, Pair<Boolean, Boolean>> getDimShowTypeMap(Long modelId) {
        // Cached per thread under "<modelId>_adjustShowtype", so the spread-style query runs once
        // per model per thread. Each pair holds show-number first and show-name second. Dimensions
        // without a style row are absent, and createNewName then shows both name and number.
        return (Map) ThreadCache.get(modelId + "_adjustShowtype", () -> {
            Map<String, Pair<Boolean, Boolean>> styleMap = new HashMap<>(16);
            DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", "dimension.number,isshownumber, isshowname", new QFilter("model", "=", modelId).toArray());
            for (DynamicObject spreadStyle : spreadStyles) {
                styleMap.put(spreadStyle.getString("dimension.number"), Pair.onePair(spreadStyle.getBoolean("isshownumber"), spreadStyle.getBoolean("isshowname")));
            }
            return styleMap;
        });
    }

    /**
     * 实体稿数据恢复表格
     * @param sm
     * @param spreadjson
     */
    public static void repairSpreadMangerByJson(SpreadManager sm, String spreadjson) {
        // Does nothing when the manager is null or the JSON is empty. Otherwise every existing
        // cell position is first recorded in the multimap, and each cell written from the JSON is
        // removed from it.
        if (sm != null && StringUtils.isNotEmpty(spreadjson)) {
            Sheet sheet = sm.getBook().getSheet(0);
            ArrayListMultimap<Integer, Integer> multimap = ArrayListMultimap.create();
            sheet.iteratorCells(cell -> multimap.put(cell.getRow(), cell.getCol()));
            // The stored JSON is compressed, so it is uncompressed before parsing. The parse keeps
            // key order. Each sheet's data.dataTable is nested as row, then column, then an object
            // with "formula" and "value".
            JSONObject objArray = JSONObjectUtil.parseObjectOrder(ObjectSerialUtil.uncompress(spreadjson));
            for (Object sheetObject : objArray.getJSONObject("sheets").values()) {
                JSONObject dataTableJson = ((JSONObject)sheetObject).getJSONObject("data").getJSONObject("dataTable");
                dataTableJson.forEach((row, v) -> ((JSONObject) v).forEach((col, v1) -> {
                    String formula = ((JSONObject) v1).getString("formula");
                    String val = ((JSONObject) v1).getString("value");
                    // A missing cell is created only when the JSON gives it a formula or a value,
                    // so empty JSON entries add no cells.
                    Cell cell = sheet.getCell(Integer.parseInt(row), Integer.parseInt(col), !StringUtils.isEmpty(formula) || !StringUtils.isEmpty(val));
                    if (cell != null) {
                        cell.setFormula(formula);
                        cell.setValue(val);
                        multimap.remove(cell.getRow(), cell.getCol());
                    }
                }));

            }
            //清除cell
            new HashMap<>(multimap.asMap()).forEach((r, cList) -> new ArrayList<>(cList).forEach(c -> {
                Cell cell = sheet.getCell(r, c, false);
                if (cell != null) {
                    cell.setFormula(null);
                    cell.setValue(null);
                    multimap.remove(cell.getRow(), cell.getCol());
                }
            }));
        }
    }

    /**
     * 恢复并补充最新版本结构信息
     */
    public static void repairManualAdjustSpreadData(AdjustSpreadActionHandlerProxy proxy, AdjustModel adjust, boolean isIncludeLinkage) {
        // A layout without a "rate" column gets the three pre-conversion columns and the rate
        // inserted at the debit column's old index. This pushes debit and everything after it four
        // columns to the right. The rate column is formatted to four decimals.
        Map<String, Integer> indexMap = proxy.getAreaPositionManger().createOrGetIndexMap();
        Map<String, String> sign2FieldMap = new HashMap<>(4);
        if (!indexMap.containsKey("rate")) {
            Integer start = indexMap.get("debit");
            proxy.addColumn(start, "cvtbeforedebit", ResManager.loadKDString("折算前借方", "AdjustModelBuildServiceHelper_15", "fi-bcm-formplugin"), false, null);
            proxy.addColumn(start + 1, "cvtbeforecredit", ResManager.loadKDString("折算前贷方", "AdjustModelBuildServiceHelper_16", "fi-bcm-formplugin"), false, null);
            proxy.addColumn(start + 2, "cvtbeforesummoney", ResManager.loadKDString("折算前金额", "AdjustModelBuildServiceHelper_17", "fi-bcm-formplugin"), false, null);
            proxy.addColumn(start + 3, "rate", ResManager.loadKDString("汇率", "AdjustModelBuildServiceHelper_18", "fi-bcm-formplugin"), false, null);
            proxy.setColumnFormat(start + 3, 1, "#,##0.0000");
        }
        // Each missing trailing column is appended after the current last column. For the total,
        // the appended column is then given a two-decimal format.
        if (!indexMap.containsKey("summoney")) {
            proxy.addColumnAutoCalColNum("summoney", ResManager.loadKDString("金额", "AdjustModelBuildServiceHelper_19", "fi-bcm-formplugin"), false, null);
            proxy.setColumnFormat(proxy.getAreaPositionManger().getCurrentMaxCol(), 1, "#,##0.00");
        }
        if (!indexMap.containsKey("entryrowtype")) {
            proxy.addColumnAutoCalColNum("entryrowtype", ResManager.loadKDString("分录行类型", "AdjustModelBuildServiceHelper_10", "fi-bcm-formplugin"), false, null);
        }
        if (!indexMap.containsKey("entrysource")) {
            proxy.addColumnAutoCalColNum("entrysource", ResManager.loadKDString("分录来源", "AdjustModelBuildServiceHelper_11", "fi-bcm-formplugin"), false, null);
        }
        if (!indexMap.containsKey("linksource")) {
            proxy.addColumnAutoCalColNum("linksource", ResManager.loadKDString("关联主附联动", "AdjustModelBuildServiceHelper_12", "fi-bcm-formplugin"), false, null);
        }
        if (!indexMap.containsKey("ischanged")) {
            proxy.addColumnAutoCalColNum("ischanged", ResManager.loadKDString("是否手工修改", "AdjustModelBuildServiceHelper_13", "fi-bcm-formplugin"), false, null);
        }
        if (!indexMap.containsKey("calculatecontent")) {
            proxy.addColumnAutoCalColNum("calculatecontent", ResManager.loadKDString("备注", "AdjustModelBuildServiceHelper_7", "fi-bcm-formplugin"), false, null);
        }
        // Only a missing olaporg column produces fields to back-fill. Its values, and the check
        // flag kept on the group cell, are filled in from the database.
        if (!indexMap.containsKey("olaporg")) {
            proxy.addColumnAutoCalColNum("olaporg", ResManager.loadKDString("入库组织", "AdjustModelBuildServiceHelper_14", "fi-bcm-formplugin"), false, null);
            sign2FieldMap.put("olaporg", "olaporg");
            sign2FieldMap.put("ischeckolaporg", "ischeckolaporg");
        }
        repairOldDataColmunData(proxy, adjust, sign2FieldMap, isIncludeLinkage);
        //重新设置列名，以免被修改顺序不一致
        Map<String, String> nameMap = getColumnNameMap(adjust);
        proxy.getAreaPositionManger().createOrGetIndexMap().forEach((key, col) -> {
            String colName = nameMap.get(key);
            if (StringUtils.isNotEmpty(colName)) {
                proxy.setCellValue(0, col, colName);
            }
        });
    }

    /**
     * 恢复表格中，老数据。sign2FieldMap中key为分录列字段，值为数据库对应字段
     * @param proxy
     * @param adjust
     * @param sign2FieldMap 字段sign和数据库字段的映射，若为空，不处理
     */
    private static void repairOldDataColmunData(AdjustSpreadActionHandlerProxy proxy, AdjustModel adjust, Map<String, String> sign2FieldMap, boolean isIncludeLinkage) {
        // An empty or null map means no column needs data, so no query is run.
        if (sign2FieldMap == null || sign2FieldMap.isEmpty()) {
            return;
        }

        //仅查询出默认币分录数据
        QFBuilder qf = buildQFilterByAdjustModel(adjust, isIncludeLinkage );
        // Only default-currency rows are read, because other-currency rows share the same sign.
        // computeIfAbsent keeps the first row for each sign.
        qf.and("isdefaultcurrency", "=", "1");
        Map<String, Row> sign2RowData = new HashMap<>(16);
        Set<String> selectFields =  new HashSet<>(sign2FieldMap.values());
        selectFields.add("concat(groupnum,concat('!', dseq)) as sign");
        try (DataSet ds = AdjustQueryServiceHelper.queryAdjustEntryDataSet(selectFields, qf, "showseq,groupnum,dseq", -1)) {
            ds.forEachRemaining(row -> sign2RowData.computeIfAbsent(row.getString("sign"), k -> ((AbstractRow)row).persist()));
        }

        Sheet sheet = proxy.getSpreadManager().getBook().getSheet(0);
        int maxRow = sheet.getMaxRowCount();
        int groupNumIndex = proxy.getAreaPositionManger().getColIndexBySign("groupnum");
        int dseqIndex = proxy.getAreaPositionManger().getColIndexBySign("dseq");
        int orgIndex = proxy.getAreaPositionManger().getColIndexBySign("Entity");
        String modelNum = MemberReader.findModelNumberById(adjust.getModelId());
        Integer index;
        // Rows run from 1 up to and including the sheet's maximum row count. A row is skipped when
        // its group-number or sequence cell is missing.
        for (int r = 1; r <= maxRow; r ++) {
            Cell groupCell = sheet.getCell(r, groupNumIndex , false);
            Cell seqCell = sheet.getCell(r, dseqIndex, false);
            Cell orgCell = sheet.getCell(r, orgIndex, false);
            if (null == groupCell || null == seqCell) {
                continue;
            }

            Row row;
            // The lookup key is built from the cell values the same way the query builds its
            // "sign" alias. For example, group 3 and sequence 2 give "3!2". A null value turns
            // into the text "null" and finds nothing.
            if ((row = sign2RowData.get(String.format("%s!%s", "" + groupCell.getValue(), "" + seqCell.getValue()))) != null) {
                //分组号!序号，老数据恢复，只支持单行
                for (Map.Entry<String, String> entry : sign2FieldMap.entrySet()) {
                    // The check flag goes onto the group-number cell as a user object instead of
                    // into a column. This is the cell where writeEntryData keeps it.
                    if ("ischeckolaporg".equals(entry.getKey())) {
                        groupCell.setUserObject("ischeckolaporg", row.getBoolean(entry.getValue()));
                    } else if ((index = proxy.getAreaPositionManger().getColIndexBySign(entry.getKey())) != null) {
                        proxy.setCellValue(r, index, row.get(entry.getValue()));
                    }
                }
            } else {
                //入库组织为空且有组织维数据的，设置默认值
                if (orgCell != null && (index = proxy.getAreaPositionManger().getColIndexBySign(sign2FieldMap.get("olaporg"))) != null) {
                    groupCell.removeUserObject("ischeckolaporg");
                    long orgId = LongUtil.toLong(orgCell.getUserObject("membid"));
                    IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", orgId);
                    if (IDNumberTreeNode.NotFoundTreeNode != orgNode) {
                        // For processes that OrgRelaProcessMembPool.isRelaProcess accepts, the
                        // value comes from AdjustCheckServiceHelper.getParentDirectChild, given
                        // the merge node number and the org number. Otherwise the org's own number
                        // is used.
                        if (OrgRelaProcessMembPool.isRelaProcess(adjust.getProcess())) {
                            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelNum, "Entity", adjust.getMergeId());
                            proxy.setCellValue(r, index, AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(), orgNode.getNumber()));
                        } else {
                            proxy.setCellValue(r, index, orgNode.getNumber());
                        }
                    }
                }
            }
        }
    }

    private static QFBuilder buildQFilterByAdjustModel(AdjustModel adjust, boolean isIncludeLinkage) {
        QFBuilder qf = new QFBuilder();
        // When an "idsMap" string is present, it is deserialized into a map from adjustment number
        // to ids, and the ids for this adjustment's number are used. Otherwise the filter uses the
        // adjustment's own id, plus its linkage source id when that id is not 0.
        String idsMapStr = (String) adjust.get("idsMap");
        if (idsMapStr == null) {
            long link = adjust.getLinkagelinksourceId();
            if (link == 0L) {
                qf.add("adjust", "=", adjust.getId());
            } else {
                qf.add("adjust", "in", new Long[]{adjust.getId(), link});
            }
        } else {
            Map<String, List<Long>> idsMap = (Map<String, List<Long>>) ObjectSerialUtil.deSerializedBytes(idsMapStr);
            qf.add("adjust", "in", idsMap.get(adjust.getNumber()).toArray());
        }

        if (!isIncludeLinkage) {
            // Without linkage, only rows whose entry source is among
            // EntrySourceEnum.getEntrySources() are kept.
            qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
        }

        return qf;
    }

    /**
     * 恢复并补充最新版本结构信息
     */
    public static void repairPaperHistorySpreadModel(AdjustSpreadActionHandlerProxy proxy) {
        //适配历史数据，纯文本大文本，添加摘要列
        if (!proxy.getIndexMap().containsKey("description")) {
            // Older plain-text layouts lacking a description column get group number and
            // description inserted at columns 0 and 1, which moves every old column two places
            // right. The area position manager is then cleared.
            proxy.addColumn(0, "groupnum", ResManager.loadKDString("分组号", "AdjustModelBuildServiceHelper_2", "fi-bcm-formplugin"), false, null, Boolean.TRUE);
            proxy.addColumn(1, "description", ResManager.loadKDString("摘要", "AdjustModelBuildServiceHelper_3", "fi-bcm-formplugin"), false, null, Boolean.TRUE);
            proxy.getAreaPositionManger().clear();
        }

        if (!proxy.getIndexMap().containsKey("calculatecontent")) {
            // Missing trailing columns are added one past the current last column, remarks first
            // and then the float-scope column.
            proxy.addColumn(proxy.getCurrentMaxCol() + 1, "calculatecontent", ResManager.loadKDString("备注", "AdjustModelBuildServiceHelper_7", "fi-bcm-formplugin"), false, null, Boolean.TRUE);
        }
        if (!proxy.getIndexMap().containsKey("floatscope")) {
            proxy.addColumn(proxy.getCurrentMaxCol() + 1, "floatscope", ResManager.loadKDString("浮动范围", "AdjustModelBuildServiceHelper_8", "fi-bcm-formplugin"), false, null, Boolean.TRUE);
        }
    }

}
