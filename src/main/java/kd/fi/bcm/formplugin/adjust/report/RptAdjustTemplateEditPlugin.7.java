package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AbstractSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemberPermSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustPaperTemplateCheckValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

/**
 * 报告调整模板编辑界面
 */

public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, MainPage {

    /**
     * Per-request copy of the template model; getRptAdjustTemplateModel fills it from the page
     * cache when it is null.
     */
    private RptAdjustTemplateModel rptAdjustTemplateModel;

    /**
     * These dimensions are left out of the member-permission check run on save and enable.
     */
    public static final Set<String> noCheckDimSet = Collections.unmodifiableSet(new HashSet<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("Year");
            add("Period");
            add("Scenario");
            add("Entity");
        }
    });


    /**
     * 维度设置后重新加载调整分录模板sheet页，并把旧sheet页的数据同步过来
     */
    public void batchLoadAfterDimSettingSheet(RptAdjustTemplateModel oldAdjustModel, Sheet oldSheet, RptAdjustTemplateModel newAdjustModel) {
        Map<String, Long> oldComMap = new HashMap<>(16);
        // Keyed by dimension number, excluding Entity; an entry with no member maps to 0 rather
        // than null.
        oldAdjustModel.getCommDimensionEntries().stream().filter(p -> !"Entity".equals(p.getDimension().getNumber())).forEach(p -> oldComMap.put(p.getDimension().getNumber(), p.getMember() == null ? 0L : p.getMember().getId()));
        //读取旧sheet页的原始值，目前使用sheet页接口用于原始值读取
        LinkedHashMap<String, Map<String, Object>> oldEntryList = AdjustModelUtil.transSheetToEntry(oldSheet, true);
        int oldMaxRow = oldSheet.getMaxRowCount();
        //只有个别有数据的行才需要读
        List<Integer> effectRows = new ArrayList<>();
        // Collected before the sheet is cleared and rebuilt, so these are the rows that held data
        // under the old layout; rows start at 1.
        for (
            int i = 1; i <= oldMaxRow; i++) {
            if (!isEmptyRow(i)) {
                effectRows.add(i);
            }
        }
        //加载模板时，对sheet做处理
        newAdjustModel.setSpreadJson(null);
        newAdjustModel.setData(null);
        clearSpreadModel();
        //更新至模型
        rptAdjustTemplateModel = newAdjustModel;
        // Covers the longer of the two sheets so no old row is cut off, e.g. 30 old rows and 20
        // new rows give 30.
        int maxRow = Math.max(oldSheet.getMaxRowCount(), getEffectiveSheet().getMaxRowCount());
        getAdjustSheetHandler().setMaxRow(maxRow);
        initPage();
        //把维度成员值和原始值读出，用于同步到新的sheet页
        Object value = null;
        Object formula = null;
        List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(50);
        for (int row = 1; row <= maxRow; row++) {
            boolean isEffectiveRow = effectRows.contains(row);
            String rowStr = Integer.toString(row);
            for (Map.Entry<String, Integer> p : createOrGetIndexMap().entrySet()) {
                // On rows that held data, an old common-dimension value wins over the per-row
                // value (0 when the old entry had no member).
                if (isEffectiveRow && oldComMap.containsKey(p.getKey())) {
                    value = oldComMap.get(p.getKey());
                } else {
                    value = oldEntryList.getOrDefault(rowStr, Collections.EMPTY_MAP).get(p.getKey());
                }
                // A cell read as a map carries "formula" and "value"; a non-empty formula is
                // written directly and its value is not posted.
                if (value instanceof Map) {
                    formula = ((Map) value).get("formula");
                    value = ((Map) value).get("value");
                    if (formula != null && !StringUtils.isEmpty(formula.toString())) {
                        getAdjustSheetHandler().setFormula(row, indexMap.get(p.getKey()), formula.toString());
                        continue;
                    } else if (AdjustModelUtil.NOT_DIMENSION.contains(p.getKey()) || !p.getKey().startsWith("bcm_")) {
                        postDataInfoList.add(MapInitHelper.ofCvMap(row, p.getValue(), value));
                        continue;
                    }
                }
                postDataInfoList.add(MapInitHelper.ofCvMap(row, p.getValue(), value));
            }
        }
        // All collected values are posted in one batch after the loop, not cell by cell.
        handleUpdateMulvalueAfterEvent(postDataInfoList);
        // The new model goes back to the page cache so later requests deserialize this layout.
        cacheAdjustPaperTemplateModel(newAdjustModel);
    }

    @Override
    public boolean isModifyStatus() {
        return "1".equals(getPageCache().get("modifyStatus"));
    }

    @Override
    public void setModifyStatus(boolean isModifyStatus) {
        super.setModifyStatus(isModifyStatus);
        // When opened with nopermModify, the edit buttons are hidden again every time the status
        // is set.
        if (Objects.equals(getView().getFormShowParameter().getCustomParam("nopermModify"), "true")){
            getView().setVisible(false,"btn_addentry","btn_save","btn_layout","btn_enable","btn_disable");
        }
    }

    /**
     * 跟值改变联动事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        getModel().setDataChanged(true);
        String changesign = e.getProperty().getName();
        // F7 fields for dimensions carry the "bcm_" prefix; the dimension number is matched
        // case-insensitively against the common entries.
        if (changesign.startsWith("bcm_")) {
            String number = splitDimNumByF7key(changesign);
            for (CommDimensionEntry com : getRptAdjustTemplateModel().getCommDimensionEntries()) {
                if (com.getDimension().getNumber().equalsIgnoreCase(number)) {
                    DynamicObject temp = (DynamicObject) getModel().getValue(changesign);
                    Member member = null;
                    if (temp != null) {
                        IDNumberTreeNode node = AdjustDimRedirectHelper.getParentRedirectChildMember(getModelId(), com.getNumber(), temp);
                        // Only a found leaf is accepted; a parent or an unknown member clears the
                        // field and leaves the entry's member null.
                        if (node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf()) {
                            //往来组织维度不允许选择除关联组织以外的系统变量
                            if (DimTypesEnum.MYCOMPANY.getNumber().equals(com.getDimension().getNumber()) && SystemVarsEnum.isDimVarsByNumber(node.getNumber()) && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                                getView().showTipNotification(ResManager.loadKDString("该成员无法用于分录解析。", "RptAdjustTemplateEditPlugin_54", "fi-bcm-formplugin", new Object[0]));
                                getModel().setValue(changesign, null);
                            } else {
                                member = TemplateDimSettingUtil.convertMemberTree2Member(node, DimensionServiceHelper.getDimMembEntityNumByDimNum(node.getDimNumber()));
                                member.setDimension(com.getDimension());
                                //值不相等，则重新赋值
                                if (node.getId().longValue() != temp.getLong("id")) {
                                    getModel().setValue(e.getProperty().getName(), node.getId());
                                }
                            }
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("请选择明细成员。", "RptAdjustTemplateEditPlugin_48", "fi-bcm-formplugin", new Object[0]));
                            getModel().setValue(changesign, null);
                        }
                    }
                    // Runs for a cleared or rejected value too, so the entry's member is reset to
                    // null in those cases.
                    com.setMember(member);
                    break;
                }
            }
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        } else if ("number".equals(changesign)) {
            getRptAdjustTemplateModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        } else if ("name".equals(changesign)) {
            getRptAdjustTemplateModel().setName(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        } else if ("scenarioset".equals(changesign)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Only a blank value is handled here; a non-blank scenario set does not touch the
            // model in this method.
            if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                //置为空后对编辑的数据进行持久化
                getRptAdjustTemplateModel().setTmplScene(Collections.emptyMap());
                cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
            }
        } else if ("effectivetext".equals(changesign)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                getRptAdjustTemplateModel().setEffectiveText(null);
                getRptAdjustTemplateModel().setEffectiveData(null);
                cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
            }
        }
        // Any property change, including ones that were rejected above, marks the page as
        // modified.
        setModifyStatus(true);//修改之后状态才能为true
    }


    @Override
    public long getModelId() {
        Long modelId = super.getModelId();
        // Falls back to the KEY_MODEL_ID show parameter and writes it into "model" only when the
        // entity has that property; returns 0 when neither source gives an id.
        if (modelId == null || modelId == 0) {
            modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            if (modelId != null && modelId != 0 && getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
                getModel().setValue("model", modelId);
            }
        }
        if (modelId == null) {
            return 0L;
        }
        return modelId;
    }


    /**
     * 用于标识当期是否有操作权限，包括数据和所属组织
     * true-有，反之没有
     */
    public void setOperationPerm(boolean hasPerm) {
        getPageCache().put("OperationPermControl", hasPerm ? "1" : "0");
    }

    /**
     * 当前模板是否有单据所属组织权限和数据权限，true-是，反之没有
     */
    public boolean getOperationPerm() {
        // Both must hold: READWRITE data permission and an operation flag of "1"; a flag that was
        // never set counts as no permission.
        return PermEnum.READWRITE.getValue() == getDataPerm() && "1".equals(getPageCache().get("OperationPermControl"));
    }

    // 针对每个模板的具体数据权限
    public void setDataPerm(int dataPerm) {
        getPageCache().put("DataPermControl", Integer.toString(dataPerm));
    }

    public int getDataPerm() {
        String dataPerm = getPageCache().get("DataPermControl");
        //默认是读写
        return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
    }


    /**
     * 保存事件触发->获取表单sheet页的数据
     */
    public void invokeSaveEvent() {
        // Saving is asynchronous: the client sends back the spread JSON, and the callback then
        // runs actionSave through invokeAction.
        if (checkActionsave()) {
            // Group numbers are filled in before the JSON is requested, so they are part of what
            // gets saved.
            preGenerateGroupNum();
            Map<String, String> params = new HashMap<>(16);
            //回调方法，设置回调方法，用于下面调用这个方法
            params.put("callback", "invokeAction");
            //执行回调的method
            params.put("invokemethod", "actionSave");
            //调用 SpreadClientInvoker.invokeGetSpreadJsonMethod，用于获取前端数据（sheet页的所有数据）
            // 以及传入回调接口
            SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
        }
    }

    /**
     * Non-empty rows without a group number all get one shared new number, the highest existing
     * one plus 1. For example, groups 1 and 3 give blank rows 4. When no row has a number yet,
     * blanks are left as they are. A group number that is not an integer makes parseInt throw.
     */
    private void preGenerateGroupNum() {
        getEffectiveSheet();
        int maxRowCount = this.getEffectiveSheet().getMaxRowCount();
        Map<String, Integer> indexMap = this.createOrGetIndexMap();
        int groupNumColumn = indexMap.get("groupnum");
        List<Integer> noGroupNums = new ArrayList<>(10);
        int maxGroupNum = 0;
        for (int rowIndex = 1; rowIndex < maxRowCount; rowIndex++) {
            if (!isEmptyRow(rowIndex)) {
                String tempGroupNum = getAdjustSheetHandler().getCellValue(rowIndex, groupNumColumn, String.class);
                if (StringUtils.isEmpty(tempGroupNum)) {
                    noGroupNums.add(rowIndex);
                } else {
                    maxGroupNum = Math.max(maxGroupNum, Integer.parseInt(tempGroupNum));
                }
            }
        }
        if (noGroupNums.isEmpty()) {
            // 无需处理
        } else {
            if (maxGroupNum > 0) {
                setGroupCellValue(noGroupNums, groupNumColumn, "" + (++maxGroupNum));
            }
        }
        this.destory();
    }

    private void setGroupCellValue(List<Integer> group, int groupNumIndex, String s) {
        for (int row : group) {
            getAdjustSheetHandler().setCellValue(row, groupNumIndex, s);
        }

    }

    /**
     * 保存时校验
     */
    private boolean checkActionsave() {
        // Checks run in this order: permission, enabled status (status "1"), control validation,
        // duplicate number, number format. The first failure stops the save.
        if (!getOperationPerm()) {
            getView().showTipNotification(ResManager.loadKDString("\u65e0\u6743\u9650\u4e0d\u53ef\u64cd\u4f5c\u3002", "RptAdjustTemplateEditPlugin_57", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        QFBuilder qfBuilder1 = new QFBuilder("id", "=", this.getRptAdjustTemplateModel().getId());
        qfBuilder1.and("status", "=", "1");
        if (QueryServiceHelper.exists("bcm_papertemplate", qfBuilder1.toArray())) {
            getView().showTipNotification(ResManager.loadKDString("\u5df2\u542f\u7528\u4e0d\u53ef\u64cd\u4f5c\u3002", "RptAdjustTemplateEditPlugin_58", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        Optional<String> showTipMesg = ControlPropValidateUtil.validateData(getModel());
        if (showTipMesg.isPresent()) {
            getView().showTipNotification(showTipMesg.get());
            return false;
        }
        // Another template with the same number in the same model and template type counts as a
        // duplicate; the current id is excluded.
        QFBuilder qfBuilder = new QFBuilder("id", "!=", this.getRptAdjustTemplateModel().getId());
        qfBuilder.and("model", "=", this.getModelId()).and("number", "=", this.getModel().getValue("number")).add("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        // A duplicate number throws instead of showing a tip and returning false.
        if (QueryServiceHelper.exists("bcm_papertemplate", qfBuilder.toArray()))
            throw new KDBizException(ResManager.loadKDString("\u7f16\u7801\u5df2\u5b58\u5728\u3002", "RptAdjustTemplateEditPlugin_40", "fi-bcm-formplugin", new Object[0]));
        if (!BCMNumberRule.checkNumber(getModel().getValue("number") + "")) {
            getView().showMessage(ResManager.loadKDString("\u6a21\u677f\u7f16\u7801\u4e0d\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u3001\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u4ee5\u5916\u7684\u5b57\u7b26\uff0c\u4e0d\u53ef\u4ee5\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u5f00\u5934\uff0c\u5c0f\u6570\u70b9\u4e4b\u95f4\u5fc5\u987b\u6709\u5176\u4ed6\u5b57\u7b26\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002", "AdjustPaperTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
        super.initSpreadValidators(e);
        // The extra validators apply only to save and enable.
        switch (e.getOperationKey()) {
            case "btn_save":
            case "btn_enable":
                e.addValidator(new AdjustPaperTemplateCheckValidator());
                e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(noCheckDimSet));
                e.addValidator(new AbstractSpreadValidator() {
                    @Override
                    protected void beforeValidate() {

                    }

                    @Override
                    protected void dealValidate() {
                        Map<String, AtomicInteger> indexMap = new HashMap<>(16);
                        iterator(r -> {
                            Cell creCell = getCell(r, "credit");
                            Cell deCell = getCell(r, "debit");
                            // A balance line is marked by the "isBlanceLine" key on either the
                            // debit or the credit cell.
                            if (creCell.getUserObject().containsKey("isBlanceLine") || deCell.getUserObject().containsKey("isBlanceLine")) {
                                //平衡行只能有一个
                                String groupNum = Optional.ofNullable(getCell(r, "groupnum").getValue()).orElseGet(() -> ResManager.loadKDString("\u7a7a", "RptAdjustTemplateEditPlugin_55", "fi-bcm-formplugin", new Object[0])).toString();
                                // The first balance line in a group passes; each later one in the
                                // same group gets an error.
                                if (indexMap.computeIfAbsent(groupNum, adjust -> new AtomicInteger()).getAndIncrement() > 0)
                                    addErrorMessage(r, String.format(ResManager.loadKDString("\u5206\u7ec4%s\u53ea\u80fd\u51fa\u73b0\u4e00\u4e2a\u5e73\u8861\u6570\u3002", "RptAdjustTemplateEditPlugin_56", "fi-bcm-formplugin", new Object[0]), groupNum));
                            }
                        });
                    }

                    @Override
                    protected String getValidatorKey() {
                        return "checkBlanceIndex";
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 获取当前报告调整模板的缓存值，如果没有则生成一个新的
     */
    protected RptAdjustTemplateModel getRptAdjustTemplateModel() {
        // The field is used first, then the page cache; a new model is cached at once so later
        // requests deserialize the same instance.
        if (rptAdjustTemplateModel == null) {
            String serial = getPageCache().get("rptadjust_parpertmp_model");
            if (serial == null) {
                rptAdjustTemplateModel = new RptAdjustTemplateModel();
                cacheAdjustPaperTemplateModel(rptAdjustTemplateModel);
            } else {
                rptAdjustTemplateModel = (RptAdjustTemplateModel) deSerializedBytes(serial);
            }
        }
        return rptAdjustTemplateModel;
    }

    protected void cacheAdjustPaperTemplateModel(RptAdjustTemplateModel model) {
        getPageCache().put("rptadjust_parpertmp_model", toByteSerialized(model));
    }

    protected boolean isEmptyRow(int rowIndex) {
        // A row is empty only when no dimension cell has a member and both debit and credit are
        // null.
        if (isEmpty4DimensionCol(rowIndex) && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    /**
     * 判断该行的维度列是否都没有成员
     */
    protected boolean isEmpty4DimensionCol(int rowIndex) {
        List<Integer> hasEntityCol = getDimensionCol(createOrGetIndexMap());
        Sheet effectiveSheet = getEffectiveSheet();
        for (int col : hasEntityCol) {
            Cell cell = effectiveSheet.getCell(rowIndex, col);
            // A dimension cell counts as filled when its user-object member list is non-null and
            // not empty.
            if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty4Value(int rowIndex) {
        Boolean isCheck = true;
        Sheet effectiveSheet = getEffectiveSheet();
        Map<String, Integer> indexmap = createOrGetIndexMap();
        int indexDebit = indexmap.get("debit");
        int indexCredit = indexmap.get("credit");
        Cell debit = effectiveSheet.getCell(rowIndex, indexDebit);
        Cell credit = effectiveSheet.getCell(rowIndex, indexCredit);
        if (isCheck && debit.getValue() == null && credit.getValue() == null) {
            isCheck = true;
        } else {
            isCheck = false;
        }
        return isCheck;
    }
}
