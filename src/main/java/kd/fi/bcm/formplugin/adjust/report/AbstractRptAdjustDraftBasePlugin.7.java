package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    public String actionSubmit(RptAdjustCheckStatusEnum checkStatus) {
        // 提交前检查是否已保存
        long id = this.getAdjustModel().getId();
        // This throws instead of returning null when the entry has not been saved, so submitting
        // an unsaved entry aborts here.
        DynamicObject one = getRptAdjustById(id);
        if (one != null) {
            // 校验操作权限
            OperationResult operationResult = new OperationResult();
            // A null result means the status check failed, and its errors are collected in
            // operationResult.
            List<DynamicObject> rptAdjustDatas = beforeStatusOperation(operationResult, id);
            if (rptAdjustDatas != null) {

                getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
                getAdjustModel().setCheckStatus(checkStatus.getStatus());

                this.getAdjustModel().setSubmitterId(getUserId());
                this.getAdjustModel().setSubmitTime(this.getCurrentSysTime());
                // Cancel-submit fields are cleared on both the model and the record, so a
                // resubmitted entry carries no earlier cancel data.
                this.getAdjustModel().setCancelSubmitterId(0L);
                this.getAdjustModel().setCancelSubmitTime(null);

                one.set("submitter", getUserId());
                one.set("submittime", this.getCurrentSysTime());

                one.set("cancelsubmitter", null);
                one.set("cancelsubmittime", null);

                one.set("status", RptAdjustStatusEnum.COMMIT.status());
                one.set("checkstatus", checkStatus.getStatus());
                SaveServiceHelper.save(new DynamicObject[] { one });

                // This runs after the record is saved and before the log and notification.
                afterSubmit();

                writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.textMutiLang(), true);
                getView().showSuccessNotification(ResManager
                    .loadKDString("提交成功。", "AbstractRptAdjustDraftBasePlugin_53", "fi-bcm-formplugin", new Object[0]));
                return ResManager
                    .loadKDString("已提交", "AbstractRptAdjustDraftBasePlugin_54", "fi-bcm-formplugin", new Object[0]);
            }
            writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.textMutiLang(), false);
            String error = ResManager
                .loadKDString("提交失败：", "AbstractRptAdjustDraftBasePlugin_55", "fi-bcm-formplugin", new Object[0]);
            // Only the first error message is shown, and this assumes at least one error was
            // collected.
            error += operationResult.getAllErrorInfo().get(0).getMessage();
            getView().showErrorNotification(error);
        }
        // A null return signals failure. On success, the submitted status text is returned.
        return null;
    }

    protected void afterSubmit() {
        return;
    }

    /**
     * 根据id获取调整分录实体对象，不存在时抛出异常
     * 
     * @param id
     */
    DynamicObject getRptAdjustById(long id) {
        // The new object is used only to get the entity type and its table name, which allows an
        // existence check before loading.
        DynamicObject one =
            BusinessDataServiceHelper.newDynamicObject(getAdjustModel().getDataEntityNumber());
        if (QueryServiceHelper.exists(one.getDynamicObjectType().getExtendName(), id)) {
            one = BusinessDataServiceHelper.loadSingle(id, one.getDynamicObjectType());
            return one;
        }
        throw new KDBizException(
            String.format(ResManager.loadKDString("编码为%s的分录已不存在或者未保存，请先进行保存操作。",
                "AbstractRptAdjustDraftBasePlugin_57", "fi-bcm-formplugin", new Object[0]), getAdjustModel().getNumber()));
    }

    public void invokeSaveEvent(String saveStatus) {

        // 空表判断
        if (getEffectRows().isEmpty()) {
            // 无分录明细数据，请先维护明细数据。
            getView().showTipNotification(ResManager.loadKDString("无分录明细数据，请先维护明细数据。",
                "AbstractRptAdjustDraftBasePlugin_98", "fi-bcm-formplugin", new Object[0]));
            // An empty sheet stops here, before any numbering or caching.
            return;
        }
        // 保存赋值序号
        if (!setSeq()) {
            // setSeq returns false only when there are no effective rows.
            afterCollectError();
            return;
        }
        // 获取有效行区间
        List<Integer> effectRow = getEffectRows();

        // 修复空表数据
        repairSummory(effectRow);
        // 保存并校验借贷平衡

        boolean isSuccess = true;

        // 非暂存，走全量校验逻辑
        if (RptAdjustStatusEnum.SAVE.number().equals(saveStatus) || RptAdjustStatusEnum.COMMIT.number().equals(saveStatus)) {

            String balanceType = getModel().getValue("balancetype").toString();
            // Java evaluates this as (!isCM017() && isLinkPage()) || check. On a link page without
            // CM017, the balance and grouping check is skipped and the save counts as successful.
            isSuccess = !isCM017() && isLinkPage()
                || checkBalanceAndGroupingForSave(effectRow, balanceType);

            // 借贷不平衡或者分组号维护失败时按暂存处理
            if (!isSuccess) {
                // 暂存重新解析不平衡的数据
                saveStatus = RptAdjustStatusEnum.TEMPSAVE.number();
                cacheSpreadModel();
            }
            if (isSuccess) {
                Sheet effectiveSheet = getEffectiveSheet();
                Map<String, Integer> indexMap = createOrGetIndexMap();
                // 保存成功时，重新写入组号
                int groupNumIndex = indexMap.get("groupnum");
                List<Integer> noGroupNumber = new ArrayList<>(10);
                for (int i = 0; i < effectRow.size(); i++) {
                    int rowIndex = effectRow.get(i);
                    // 收集未设置组号的行
                    Cell groupCell = effectiveSheet.getCell(rowIndex, groupNumIndex);
                    if (groupCell.getValue() == null) {
                        noGroupNumber.add(rowIndex);
                        continue;
                    }
                }
                if (noGroupNumber.size() > 0) {
                    // 为未设置组号的行写入组号并更新单元格
                    List<Map<String, Object>> cellValues = new ArrayList<>(10);
                    // All rows still lacking a group after the check share a single group, "G"
                    // followed by the current maximum group number.
                    this.setGroupCellValue(noGroupNumber, groupNumIndex, effectiveSheet, cellValues, "G" + getMaxGroupNum());
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
                    cacheSpreadModel();
                }
            }
        }
        // 放入缓存，供后续保存回调使用
        getPageCache().put("saveStatus", saveStatus);
        // Page cache values are strings. The save callback reads these two back after the client
        // returns the spread JSON.
        getPageCache().put("isSuccess", String.valueOf(isSuccess));

        // The split-by-organization confirmation applies only to non-temporary saves. On OK, the
        // listener "action_spilt_save" continues the save. Otherwise the spread JSON is requested
        // directly.
        if (!RptAdjustStatusEnum.TEMPSAVE.number().equals(saveStatus) && getAdjustModel().isBaseAccessible() && isMutiBelongOrgAdjust()) {
            getView()
                .showConfirm(
                    ResManager.loadKDString("当前单体分录有多个组织，保存后会按组织拆单，确认操作？",
                        "AbstractRptAdjustDraftBasePlugin_136", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_spilt_save", this));
        } else {
            // 获取表格数据后回调执行保存
            getSpreadJsonForActionSave();
        }

        // 处理错误捕获器
        getErrorCatcher().pull();
    }

    /**
     * 先获取界面表单数据，再执行后续保存校验操作
     */
    public void getSpreadJsonForActionSave() {
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        // The client calls back "invokeAction" with "actionSave", so the actual save runs
        // asynchronously after this method returns.
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "adjustreport", params);
    }

    private void repairSummory(List<Integer> effectRow) {

    }

    public boolean isLinkPage() {
        // A missing parameter counts as false.
        return getFormCustomParam("isLinkPage") == null ? Boolean.FALSE : (Boolean) getFormCustomParam("isLinkPage");
    }

    public boolean isCM017() {
        return ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "CM017");
    }

    /**
     * 是否启用币种转换
     */
    protected boolean isConvert() {
        // A value of 0 means no pre-conversion currency is set.
        return this.getAdjustModel().getCvtBeforeCurrencyId() != 0L;
    }

    /**
     * 为有效行填写分组号和分录序号；相关性分录的序号在源分录序号后加两位后缀，汇兑损益行沿用其源关联分录的新序号。
     */
    public boolean setSeq() {
        //只获取有效行，防止空白行影响序号计算
        List<Integer> effectRowList = getEffectRows();
        if (effectRowList.isEmpty()) {
            return false;
        }
        // 获取当前分组号索引
        int indexGroupNum = createOrGetIndexMap().get("groupnum");
        // 获取当前分录序号索引
        int indexSeq = createOrGetIndexMap().get("dseq");
        // 获取当前分录类型号索引
        int indexEntryRowType = createOrGetIndexMap().get("entryrowtype");
        // 获取当前分录来源
        int indexEntrySource = createOrGetIndexMap().get("entrysource");

        // 如果分录行全部设置过分组号和分录序号，则不再重算
        if (effectRowList.stream().noneMatch(
            row -> StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class))
                || StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexSeq, String.class)))) {
            return true;
        }
        int maxGroupNum = getMaxGroupNum();
        String maxGroupNumStr = AdjustConvertUtil.createNewGroupNum(maxGroupNum, Integer.toString(maxGroupNum).length());
        String lastSrcRowGroupStr = "";
        String lastSrcRowSeqStr = "";

        String currentRowGroupStr = null;
        String currentRowSeqStr = null;
        Map<String, String> old2NewSeq = new HashMap<>(16);

        Map<String, AtomicInteger> group2MaxSeq = new HashMap<>(16);
        for (Integer integer : effectRowList) {
            int row = integer;
            currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            // 组号为空时沿用上一源分录的组号，没有则使用新组号
            if (StringUtils.isEmpty(currentRowGroupStr)) {
                // A linked row with no group inherits its source row's group. Before any source
                // row has been seen, it falls back to the new group number.
                currentRowGroupStr = StringUtils.isEmpty(lastSrcRowGroupStr) ? maxGroupNumStr : lastSrcRowGroupStr;
            }
            getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);
            boolean isLinkRow = EntrySourceEnum.getLinkList()
                .contains(getAdjustSheetHandler().getCellValue(row, indexEntrySource, Integer.class));
            // 判断是否是汇兑损益行
            boolean isRateDiffRow = AdjustEntryRowTypeEnum.RATE_DIFF.getValue()
                .equals(getAdjustSheetHandler().getCellValue(row, indexEntryRowType, Integer.class));

            // 获取当前行已有的序号,可能为空
            currentRowSeqStr = getAdjustSheetHandler().getCellValue(row, indexSeq, String.class);

            // Linked rows never update lastSrcRow*, so consecutive linked rows all attach to the
            // nearest preceding source row. Row order therefore matters: a linked row must come
            // after its source.
            if (isLinkRow) {
                // 1、相关性分录生成序号时 复用上一行的序号(即源分录序号)
                if (StringUtils.isEmpty(currentRowSeqStr)) {
                    currentRowSeqStr = lastSrcRowSeqStr;
                    if (StringUtils.isEmpty(lastSrcRowSeqStr) || StringUtils.isEmpty(currentRowSeqStr)) {
                        // 找不到对应的源分录序号，请检查数据的准确性。
                        getErrorCatcher().collectErrorMsg(row, ResManager.loadKDString("找不到对应的源分录序号，请检查数据的准确性。",
                            "AbstractRptAdjustDraftBasePlugin_59", "fi-bcm-formplugin", new Object[0]));
                        // The row is skipped and keeps an empty sequence. The error is reported
                        // when the caller pulls the error catcher.
                        continue;
                    }
                }
                // 2、汇兑损益行基于 汇兑损益所对应的源分录序号，自动填充其后缀
                if (isRateDiffRow) {
                    // 取汇兑损益依赖的源关联分录序号
                    String linkSeqStr = currentRowSeqStr.substring(0, currentRowSeqStr.lastIndexOf("-"));
                    getAdjustSheetHandler().setCellValue(row, indexSeq,
                        currentRowSeqStr.replaceFirst(linkSeqStr,
                            old2NewSeq.getOrDefault(currentRowGroupStr + "_" + linkSeqStr, linkSeqStr)));
                } else {
                    // Each group and source sequence pair has its own counter, starting at 1. For
                    // example, the first linked row under source "03" gets "03-01" and the next
                    // gets "03-02".
                    int linkSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr + "_" + lastSrcRowSeqStr, v -> new AtomicInteger(1))
                        .getAndIncrement();

                    String newLinkSeqStr = lastSrcRowSeqStr.concat("-").concat(String.format("%02d", linkSeq));
                    // The mapping is keyed by group plus the linked row's old sequence, so that a
                    // later rate-difference row in the same group can find the renumbered
                    // sequence.
                    old2NewSeq.put(currentRowGroupStr + "_" + currentRowSeqStr, newLinkSeqStr);
                    currentRowSeqStr = newLinkSeqStr;
                }
                getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr);
                continue;
            }
            // 关联页面下只记录源分录的组号和序号
            if (isLinkPage()) {
                lastSrcRowGroupStr = currentRowGroupStr;
                lastSrcRowSeqStr = currentRowSeqStr;
                continue;
            }
            // 组号为空时使用新组号，形如G加数字的组号按统一位数重新生成
            currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            if (StringUtils.isEmpty(currentRowGroupStr)) {
                currentRowGroupStr = maxGroupNumStr;
            } else if (currentRowGroupStr.matches("^G[0-9]+$")) {
                // Group numbers of the form G plus digits are regenerated with a width equal to
                // the digit count of maxGroupNum, e.g. a width of 3 when maxGroupNum is 120, so
                // that all such groups share one width.
                currentRowGroupStr = AdjustConvertUtil.createNewGroupNum(Integer.parseInt(currentRowGroupStr.substring(1)),
                    Integer.toString(maxGroupNum).length());
            }
            getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);
            int currentRowSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr, v -> new AtomicInteger(1))
                .getAndIncrement();
            // Sequence numbers are zero-padded to at least two digits, or more for large sheets:
            // with 9 effective rows, sequence 7 becomes "07", and with 150 rows it becomes "007".
            int rowSeqLength = Integer.toString(effectRowList.size()).length();
            getAdjustSheetHandler().setCellValue(row, indexSeq,
                String.format("%0" + Math.max(2, rowSeqLength) + "d", currentRowSeq));
        }

        destory();
        return true;
    }

    /**
     * 判断某行是否为空
     */
    protected boolean isEmptyRow(int rowIndex) {
        // Hidden dimension columns are included.
        return isEmptyRow(rowIndex, false);
    }

    /**
     * 判断某行是否为空，维度列和数值列都为空时为空行
     */
    protected boolean isEmptyRow(int rowIndex, boolean ignoreHiddenColmun) {
        if (isEmpty4DimensionCol(rowIndex, ignoreHiddenColmun) && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    /**
     * 是否为分割行
     */
    protected boolean isSeparateRow(Sheet effectiveSheet, int row) {
        Cell cell = effectiveSheet.getCell(row, 0);
        // The character class also contains '|', so a first-column text made only of '=', '|' and
        // '-' characters, such as "===" or "-|-", marks a separator row.
        return cell.getValue() != null && cell.getValue().toString().matches("^[=|-]+$");
    }

    /**
     * 维度列是否全部未选择成员
     */
    protected boolean isEmpty4DimensionCol(int rowIndex, boolean ignoreHiddenColmun) {
        // A row has empty dimensions when no dimension column cell carries "membid" in its user
        // object. Columns without a dimension are ignored, and hidden ones are excluded only when
        // the flag is set. With no dimension columns at all, this returns true.
        return getAreaPositionManger().createOrGetColmunMap().values().stream()
            .filter(colmun -> !ignoreHiddenColmun || !colmun.isHidden()).filter(colmun -> colmun.getDim() != null)
            .allMatch(
                colmun -> !getEffectiveSheet().getCell(rowIndex, getAreaPositionManger().getColIndexBySign(colmun.getColKey()))
                    .getUserObject().containsKey("membid"));
    }

    /**
     * 数值列是否为空
     */
    public boolean isEmpty4Value(int rowIndex) {
        Boolean isCheck = true;
        Sheet effectiveSheet = getEffectiveSheet();
        Map<String, Integer> indexmap = createOrGetIndexMap();
        // 默认币种下, 借方索引
        int indexDebit = indexmap.get("debit");
        // 默认币种下, 贷方索引
        int indexCredit = indexmap.get("credit");

        int indexSummoney = indexmap.get("summoney");

        int indexRate = indexmap.get("rate");

        // 币种转换前借方索引
        int indexbeforeDebit = indexmap.get("cvtbeforedebit");
        // 币种转换前贷方索引
        int indexbeforeCredit = indexmap.get("cvtbeforecredit");
        // 币种转换前差值索引
        int indexbeforeSummoney = indexmap.get("cvtbeforesummoney");

        // 取单元格
        Cell debit = effectiveSheet.getCell(rowIndex, indexDebit);
        Cell credit = effectiveSheet.getCell(rowIndex, indexCredit);
        Cell summeryCell = effectiveSheet.getCell(rowIndex, indexSummoney);
        Cell rateCell = effectiveSheet.getCell(rowIndex, indexRate);

        Cell beforeDebitCell = effectiveSheet.getCell(rowIndex, indexbeforeDebit);
        Cell beforeCreditCell = effectiveSheet.getCell(rowIndex, indexbeforeCredit);
        Cell beforeSummoneyCell = effectiveSheet.getCell(rowIndex, indexbeforeSummoney);

        // 获取默认币种的单元格，判断是否是空
        if (!(isCheck && beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null
            && beforeSummoneyCell.getValue() == null && debit.getValue() == null && credit.getValue() == null
            && summeryCell.getValue() == null && rateCell.getValue() == null)) {
            isCheck = false;
        }
        // 多币种调整时，还需判断各币种的数值列
        Integer colIndex;
        if (isMultiCurrencySave()) {
            List<DimMember> multipleCurrency = getMultipleCurrency(false);
            for (DimMember dimMember : multipleCurrency) {
                // 缓存中没有该币种的列时直接跳过
                String key = "summoney_" + dimMember.getNumber();
                // Currencies without a summoney column in the index map are not checked.
                if (!indexmap.containsKey(key)) {
                    continue;
                }
                colIndex = indexmap.get("summoney_" + dimMember.getNumber());
                Cell debit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                colIndex = indexmap.get("credit_" + dimMember.getNumber());
                Cell credit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                colIndex = indexmap.get("debit_" + dimMember.getNumber());
                Cell summeryCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                colIndex = indexmap.get("rate_" + dimMember.getNumber());
                Cell rateCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                // Once isCheck is false, it stays false for the remaining currencies.
                if (!(isCheck && credit4MulCur.getValue() == null && debit4MulCur.getValue() == null
                    && summeryCell4MulCur.getValue() == null && rateCell4MulCur.getValue() == null
                    && beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null
                    && beforeSummoneyCell.getValue() == null && debit.getValue() == null && credit.getValue() == null
                    && summeryCell.getValue() == null && rateCell.getValue() == null)) {
                    isCheck = false;
                }
            }
        }
        return isCheck;
    }

}
