package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * A check of an adjustment's spread run when the user presses a button. Row 0 of the sheet is the
 * header: each column's header cell carries its sign ("entitysign"; dimension columns "bcm_..." are
 * keyed by their dimension number). Rows below hold the entry lines; a dimension cell keeps its member
 * id as "membid". Errors are collected by row (-1 for the whole sheet).
 */
public abstract class AbstractSpreadValidator {

    private AdjustOperationContext ctx;
    private AdjustModel adjustModel;
    private Sheet sheet;
    private String operationKey;
    private Map<String, Integer> indexMap;
    private final List<Map.Entry<Integer, String>> errors = new ArrayList<>(10);

    /**
     * Hands the validator what it checks; called by the executor before {@link #validate()}.
     */
    void init(AdjustOperationContext ctx, AdjustModel adjustModel, Sheet sheet, String operationKey) {
        this.ctx = ctx;
        this.adjustModel = adjustModel;
        this.sheet = sheet;
        this.operationKey = operationKey;
        this.indexMap = null;
        this.errors.clear();
    }

    /**
     * Runs the check and gives the errors found, each as row and message.
     */
    List<Map.Entry<Integer, String>> validate() {
        beforeValidate();
        dealValidate();
        return errors;
    }

    protected abstract void beforeValidate();

    protected abstract void dealValidate();

    protected abstract String getValidatorKey();

    protected void addErrorMessage(int row, String message) {
        errors.add(Map.entry(row, message));
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    public AdjustModel getAdjustModel() {
        return adjustModel;
    }

    public Sheet getEffectiveSheet() {
        return sheet;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public SchemeContext getSctx() {
        return ctx.getSctx();
    }

    public String getModelNum() {
        return ctx.getModelNum();
    }

    /**
     * Column index by column sign, read from the header row.
     */
    public Map<String, Integer> getIndexMap() {
        if (indexMap == null) {
            indexMap = new HashMap<>(16);
            sheet.iteratorRangeCells(0, 0, 0, sheet.getMaxColumnCount(), cell -> {
                String sign = (String) cell.getUserObject("entitysign");
                if (StringUtils.isNotEmpty(sign)) {
                    indexMap.put(sign.startsWith("bcm_") && !cell.getDimensions().isEmpty()
                            ? cell.getDimension(0).getNumber() : sign, cell.getCol());
                }
            });
        }
        return indexMap;
    }

    /**
     * The cell of a column (by sign) in a row; a column the sheet lacks gives an empty cell.
     */
    public Cell getCell(int row, String sign) {
        Integer col = getIndexMap().get(sign);
        return col == null ? new Cell(row, -1) : sheet.getCell(row, col, true);
    }

    /**
     * Runs the action on each entry line: every row below the header that is neither a separator
     * line nor empty.
     */
    protected void iterator(Consumer<Integer> action) {
        for (int row = 1; row < sheet.getMaxRowCount(); row++) {
            if (!isSeparateRow(row) && !isEmptyRow(row)) {
                action.accept(row);
            }
        }
    }

    protected boolean needCheck(int row) {
        return !isSeparateRow(row) && !isEmptyRow(row);
    }

    private boolean isSeparateRow(int row) {
        Object value = sheet.getCell(row, 0, true).getValue();
        return value != null && value.toString().matches("^[=|-]+$");
    }

    protected boolean isEmptyRow(int row) {
        return getRowDimDataFromCache(row).isEmpty() && isEmpty4Value(row);
    }

    /**
     * Whether the amount columns of a row (in every currency) are all empty.
     */
    protected boolean isEmpty4Value(int rowIndex) {
        for (Map.Entry<String, Integer> entry : getIndexMap().entrySet()) {
            String sign = entry.getKey();
            if (sign.matches("^(debit|credit|summoney|rate|cvtbeforedebit|cvtbeforecredit|cvtbeforesummoney)(_.*)?$")
                    && sheet.getCell(rowIndex, entry.getValue(), true).getValue() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The members of the adjustment's common dimensions: scenario, year, period and merge node.
     */
    public Map<String, Long> getCommonMemMap() {
        Map<String, Long> map = new LinkedHashMap<>(8);
        map.put("Scenario", adjustModel.getScenarioId());
        map.put("Year", adjustModel.getYearId());
        map.put("Period", adjustModel.getPeriodId());
        boolean mergeInSpread = adjustModel.getSpreadDimensionEntries().stream().anyMatch(e -> "bcm_mergenode".equals(e.getNumber()));
        if (!mergeInSpread) {
            map.put("bcm_mergenode", adjustModel.getMergeId());
        }
        return map;
    }

    /**
     * The members chosen in a row, by dimension number (the merge node column as "bcm_mergenode").
     */
    public Map<String, Long> getRowDimDataFromCache(Integer row) {
        Map<String, Long> map = new HashMap<>(16);
        for (SpreadDimensionEntry entry : adjustModel.getSpreadDimensionEntries()) {
            String key = "bcm_mergenode".equals(entry.getNumber()) ? entry.getNumber() : entry.getDimension().getNumber();
            Object membId = getCell(row, key).getUserObject("membid");
            if (LongUtil.isvalidLong(membId)) {
                map.put(key, LongUtil.toLong(membId));
            }
        }
        return map;
    }

    /**
     * The members of one dimension over all entry lines.
     */
    public Set<Long> getSpreadMemIdSetByDimNumFromCache(String dimNum) {
        Set<Long> ids = new HashSet<>(16);
        iterator(row -> {
            Long id = getRowDimDataFromCache(row).get(dimNum);
            if (id != null) {
                ids.add(id);
            }
        });
        return ids;
    }

    public boolean isMultiCurrencySave() {
        return "1".equals(adjustModel.getMultiplecurrency());
    }

    /**
     * The currencies laid out as amount columns (summoney_&lt;currency&gt;); the default currency's
     * columns carry no suffix, so it is listed only when asked for.
     */
    public List<String> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        List<String> currencies = new ArrayList<>(4);
        getIndexMap().entrySet().stream().filter(e -> e.getKey().startsWith("summoney_"))
                .sorted(Map.Entry.comparingByValue())
                .forEach(e -> currencies.add(e.getKey().substring("summoney_".length())));
        if (isIncludeDefaultCurrency && adjustModel.getCvtBeforeCurrencyId() != 0L) {
            currencies.add(0, MemberReader.findMemberById(getModelNum(), "bcm_currencymembertree",
                    adjustModel.getCvtBeforeCurrencyId()).getNumber());
        }
        return currencies;
    }

    protected boolean isZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }
}
