package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.AdjustControlConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.provider.AdjustDimensionScopeProvider;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AbstractSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckArchiveStatusSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckCM003SpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckCommonSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDataNotNullSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemberPermSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSceneVersionSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 抵销调整分录编辑表单插件
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    private static final String SHOW_MORE_CURRENCY_VALUE = "showMoreCurrencyValue";
    private static final String UN_DISPLAY = "0";
    private static final String DISPLAY = "1";
    private static final String MAPPINGLIST_KEY = "dyList";
    private static final String MAPPING_CURRENTID = "currentID";
    private static final String PERMISSION_CLASS = "permclass";
    private static final String ENTITY = "entity";
    private static final String SCENARIO_ID = "scenarioId";
    private static final String TEMPLATE_CATALOG = "templatecatalog";
    private static final String btn_sharesetting = "btn_sharesetting";
    private static final String btn_shareentrysearch = "btn_shareentrysearch";
    private static final String LINK_MARK_CELL = "linkMarkCell";

    /**
     * 包含共享的维度
     */
    private static final List<String> containShareDims = Arrays.asList("Entity", "MyCompany", "InternalCompany");


    @Override
    public void initialize() {
        super.initialize();
        this.bindCtrlMapping();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Collections.singletonList("entity"), SingleF7TypeEnum.NOLEAF, map);
        this.initSingleMemberF7(map);

    }


    @Override
    protected void handleUpdateFormulaBeforeEvent(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        // Only columns with a header, and only non-empty formulas, are handled.
        if (getHeader(cell.getCol()) != null && StringUtils.isNotEmpty((String) e.getParam())) {
            getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("调整分录借贷、金额单元格不允许设置公式，已自动去除相应格式。", "RptAdjustOffsetPlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
            //公式直接自动删除
            e.setCancel(true);
            // The formula is removed and the cell's current value is written back, so the cell
            // keeps what it shows, just without a formula.
            getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
        }
    }

    @Override
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
        Integer olapOrgIndex = (Integer) createOrGetIndexMap().get("olaporg");
        boolean isIgnoreOrgStruct = getAdjustModel().isIgnoreOrgStruct();
        int groupIndex = getAreaPositionManger().getColIndexBySign("groupnum");
        int seqIndex = getAreaPositionManger().getColIndexBySign("dseq");
        Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream().map(r -> getAreaPositionManger().getColIndexBySign(r)).collect(Collectors.toSet());

        //非重分类
        if (!"RAdj".equals(getAdjustModel().getProcess())) {
            // The Currency column can only be edited in reclassification ("RAdj") entries.
            Integer currencyIndex = getAreaPositionManger().getColIndexBySign("Currency");
            noNeedManualChangedColSet.add(currencyIndex);
        }
        //获取开始行与结束行，判断是否需要修复样式
        if (!values.isEmpty()) {
            // Start and end rows come from the first and last entries, so the list is taken to be
            // ordered by row. For example, rows 5 to 9 give a repair count of 9 - 5 + 1 = 5.
            int startRow = Integer.parseInt(values.get(0).get("r").toString());
            int endRow = Integer.parseInt(values.get(values.size() - 1).get("r").toString());
            // Styles are only repaired when the pasted block runs past the sheet's current row
            // count.
            if (endRow > getEffectiveSheet().getMaxRowCount())
                //处理单独有粘贴的情况
                AdjustStyleBuildServiceHelper.repairManualSpreadStyle(getAdjustSheetHandler(), getAdjustModel(), startRow, endRow - startRow + 1);
        }

        //清空不可操作的列
        values.removeIf(cellData -> {
            int row = Integer.parseInt(cellData.get("r").toString());
            int col = Integer.parseInt(cellData.get("c").toString());
            // Row numbers below 1 and locked columns are dropped without any message.
            if (row < 1 || noNeedManualChangedColSet.contains(col)) {
                return true;
            }

            //顺序号、组合号不可编辑，入库组织按调整方式决定是否可编辑
            if (seqIndex == col || groupIndex == col) {
                // Sequence and group numbers are cleared in the cell as well as skipped, so pasted
                // text does not stay visible.
                getAdjustSheetHandler().setCellValue(row, col, null);
                return true;
            }
            // olapOrgIndex must be null-checked before it is compared with col, because the
            // comparison unboxes it and would throw on null. When the org structure is not
            // ignored, the cell is written back with the value the sheet already holds, so a
            // pasted organization is undone.
            if (!isIgnoreOrgStruct && olapOrgIndex != null && olapOrgIndex == col) {
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("当前分录不支持单独调整入库组织。", "RptAdjustOffsetPlugin_73",
                        "fi-bcm-formplugin", new Object[0]));
                getAdjustSheetHandler().setCellValue(row, col, getEffectiveSheet().getCell(row, col).getValue(), true);
                return true;
            }
            return false;
        });
    }

    /**
     * 重写处理之后的修改逻辑，刷新列显示与按钮名称
     *
     * @param postDataInfoList
     */
    @Override
    public void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> postDataInfoList) {
        // The base handling runs first so that column visibility and the button name reflect the
        // updated values.
        super.handleUpdateMulvalueAfterEvent(postDataInfoList);
        //判断是否需要隐藏列
        setColumnVisble();
        //设置显示相同列按钮的名称
        setBtnKeyShowName("btn_showsamecolmun", isBtnKeyShow("btn_showsamecolmun"));
    }


    /**
     * 是否挂权限
     *
     * @return true 可以编辑
     */
    @SuppressWarnings("unlikely-arg-type")
    public boolean getAdjustPermClassStyle() {
        //判断是否是方案管理员
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        // Model managers, and entries with no permission class, can always edit.
        if (modelManage || getAdjustModel().getPermClass() == null) {
            return true;
        }
        //查询当前用户对权限类的数据权限
        String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), UserTypeEnum.USER.getIndex(),
                ((DynamicObject) getAdjustModel().getPermClass()).getString("id"), String.valueOf(getModelId()));
        // Only permission "3" allows editing. Any other value, including null, returns false.
        return "3".equals(permission);
    }


    /**
     * 新增各个按钮校验器
     * 1.单元格维度权限校验
     * 2.场景版本单体维度校验
     * 3.填报任务状态校验
     * 4.填报任务分类权限管理校验
     * 5.保存校验器
     * 6.提交\临时提交校验器
     * 7.CM特征校验
     */
    @Override
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
        super.initSpreadValidators(e);
        //通用校验器 保存提交校验器获取开关
        if (AdjustControlConstant.isBtnDataPermControl(AdjustControlConstant.ReportPage, e.getOperationKey())) {
            //互斥锁校验 可编辑性校验器
            e.addValidator(new AbstractSpreadValidator() {

                @Override
                protected void beforeValidate() {
                }

                @Override
                protected void dealValidate() {
                    //互斥锁校验，其他人编辑中
                    String mutexLocked = RptAdjustOffsetPlugin.this.isMutexLocked();
                    // A mutex lock only adds an error. The permission-class check below still
                    // runs.
                    if (StringUtils.isNotEmpty(mutexLocked)) {
                        addErrorMessage(-1, mutexLocked);
                    }

                    boolean isModelOwner = MemberPermHelper.getLimitedModelListByUser().contains(getAdjustModel().getModelId());
                    if (!isModelOwner) {
                        ArrayListMultimap<String, Long> calPermCalssMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(getModelId()), RequestContext.get().getUserId());
                        long templatecatalog = LongUtil.toLong(getAdjustModel().getTemplatecatalog());
                        // A catalog id of 0 means no catalog is bound, so the permission-class
                        // check is skipped.
                        if (templatecatalog != 0) {
                            // "1" marks catalogs with no permission. Returning here means the
                            // read-only message is not also added for the same catalog.
                            List<Long> noPermCalIds = calPermCalssMap.get("1");
                            if (!CollectionUtils.isEmpty(noPermCalIds) && noPermCalIds.contains(templatecatalog)) {
                                addErrorMessage(-1, ResManager.loadKDString("分类绑定权限类无权", "AdjustCheckPermValidator_3", "fi-bcm-business", new Object[0]));
                                return;
                            }
                            List<Long> readOnlyCalIds = calPermCalssMap.get("2");
                            if (!CollectionUtils.isEmpty(readOnlyCalIds) && readOnlyCalIds.contains(templatecatalog)) {
                                addErrorMessage(-1, ResManager.loadKDString("分类绑定权限类只读", "AdjustCheckPermValidator_4", "fi-bcm-business", new Object[0]));
                            }
                        }
                    }

                }

                @Override
                protected String getValidatorKey() {
                    // The validator key identifies this anonymous validator. The temp-save
                    // validator below uses an empty key.
                    return "mutexLocked#AbstractSpreadValidator";
                }
            });


            //场景版本单体维度校验器
            e.addValidator(new AdjustSceneVersionSpreadValidator());

            //维度成员数据权限校验器、场景成员数据权限
            e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(true));

            //任务状态校验
            e.addValidator(new AdjustCheckArchiveStatusSpreadValidator());

            //复制按钮不检查CM特征
            if (!"btn_copy".equals(e.getOperationKey())) {
                //判断CM特征
                e.addValidator(new AdjustCheckCM003SpreadValidator());
            }

        }

        switch (e.getOperationKey()) {
            //暂存按钮校验器 校验入库组织
            case "btn_tempsave":
                //通用校验
                e.addValidator(new AdjustCheckCommonSpreadValidator());

                //非按组织调整时校验入库组织
                e.addValidator(new AbstractSpreadValidator() {

                    @Override
                    protected void beforeValidate() {
                    }

                    @Override
                    protected void dealValidate() {
                        Integer olapOrgIndex = (Integer) getIndexMap().get("olaporg");
                        if (olapOrgIndex == null) {
                            return;
                        }

                        iterator((row -> {
                            // Only rows with a valid Entity member need an entry organization, and
                            // only when the org structure is ignored.
                            if (needCheck(row) && getAdjustModel().isIgnoreOrgStruct()) {
                                Object olapOrg = getCell(row, "olaporg").getValue();
                                if (LongUtil.isvalidLong(getCell(row, "Entity").getUserObject("membid"))
                                        && (olapOrg == null || StringUtils.isEmpty(olapOrg.toString()))) {
                                    addErrorMessage(row, ResManager.loadKDString("“入库组织”不允许为空。",
                                            "AdjustCheckDataNotNullSpreadValidator_4", "fi-bcm-formplugin", new Object[0]));
                                }
                            }
                        }));
                    }

                    @Override
                    protected String getValidatorKey() {
                        return "";
                    }
                });
                break;

            //保存、提交
            case "btn_save":
            case "btn_submit":
                //获取行保存排序标志
                e.getCtx().addUserObject("sortFlag", getPageCache().get("sortFlag"));
                //通用校验
                e.addValidator(new AdjustCheckCommonSpreadValidator());
                //数据不允许为空 校验
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
                //单体维度成员与传入的成员做比较
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;

            //新增差异分录、联动抵销
            case "btn_adddiffentry":
            case "btn_createlinkage":
                //数据不允许为空
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
                //单体维度成员与传入的成员做比较
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;

            //另存为模板按钮也需要校验调整分录表单合法
            case "btn_saveastmp":
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;

            //逐行核对
            case "btn_checkbalance":
                //维度成员数据权限校验器、场景数据成员的权限校验
                e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(false));
                break;
            case "btn_spiltscrean":
                //新屏按钮也要校验场景版本
                e.addValidator(new AdjustSceneVersionSpreadValidator());
                break;
        }

    }


    @Override
    public void spreadF7Click(int row, int col) {
        Cell header = getHeader(col);
        // Columns without a header open no F7.
        if (header == null) {
            return;
        }
        String entitySign = (String) header.getUserObject("entitysign");
        if ("olaporg".equals(entitySign)) {
            this.olapOrgSpreadF7Click(row, col, header);
        } else {
            this.dimensionSpreadF7Click(row, col, header);
        }
    }

    /**
     * 维度相关字段点击
     *
     * @param row    行
     * @param col    列
     * @param header 表头对象
     */
    public void dimensionSpreadF7Click(int row, int col, Cell header) {

        if (CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }
        // Only the first dimension bound to the column header is used.
        Dimension dim = getCtx().getSctx().getDimensionByNumber(((IDimension) header.getDimensions().get(0)).getNumber());
        if (dim == null) {
            return;
        }
        //获取维度单选类型
        SingleF7TypeEnum f7Type = getSingeF7Type(dim.getNumber());
        //移除不处理权限F7 参数
        this.getView().getFormShowParameter().getCustomParams().remove("isNotPermFilterF7");

        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(),
                getModelId(), dim.getId(), "cellF7", null, true, f7Type);
        //设置显示 当前年下所有
        f7.setDisplayAllFyOrPeriodMemb(true);

        f7.setCallBackClassName(this.getClass().getName());
        f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
        //设置公司穿透获取范围
        Map<String, Object> customData = null;
        switch (dim.getNumber()) {
            case "Entity":
                customData = Maps.newHashMapWithExpectedSize(16);
                customData.put("yearNum", MemberReader.findFyMemberById(Long.valueOf(getAdjustModel().getModelId()), Long.valueOf(getAdjustModel().getYearId())).getNumber());
                customData.put("yearId", getAdjustModel().getYearId());
                customData.put("periodId", getAdjustModel().getPeriodId());
                customData.put("scenarioId", getAdjustModel().getScenarioId());

                //是否是关联调整
                if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                    //F7不过滤按名称搜索权限
                    customData.put("isNotPermFilterF7", "1");
                    //按名称搜索列表数据不校验权限(单体维度时间成员要根据调整场景版本动态过滤)
                    customData.put("selectMemberCheckPerm", false);
                    //应用CM030校验
                    customData.put("isApplyCM030", Boolean.TRUE);
                    //启用了范围方案
                    customData.put("enableScheme", getAdjustModel().isIgnoreOrgStruct());
                } else {
                    customData.put("enableScheme", Boolean.TRUE);
                }

                f7.setCustomData(customData);
                //数据计算合并方案
                f7.getCustomData().put("cslscheme", BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", getAdjustModel().getMergeId()).getProperty("cslscheme.id"));
                break;
            case "MyCompany":
                //我的公司设置系统变量
                f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
                break;
        }

        //添加过滤字段
        f7.setCustomFilter(AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(getCtx(), getAdjustModel(), dim.getId(), false, true, t -> {
            //币种维度不使用预置的DC、EC、PC成员
            if ("Currency".equals(dim.getNumber())) {
                // The preset DC, EC and PC members are removed from the Currency choices.
                t.and("number", "not in", new String[]{"DC", "EC", "PC"});
            }

            //多因素设置
            QFilter accountValFilter = getDimMapFilter(dim.getNumber(), row, false);
            // The multi-factor filter may be null, in which case it is not added.
            if (accountValFilter != null) {
                t.and(accountValFilter);
            }
            // Special dimension filters are applied last, after the Currency and mapping
            // conditions.
            dealSpecialDimensionFilter(dim.getNumber(), t);

        }));

        f7.click();

    }


    /**
     * This overrides the helper's type: Entity opens as COMMON and the audit trail dimension as
     * LEAF. The form field "entity" set in initialize uses NOLEAF instead.
     */
    protected SingleF7TypeEnum getSingeF7Type(String dimNum) {
        SingleF7TypeEnum f7Type = AdjustDimRedirectHelper.getSingeF7Type(dimNum);
        if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
            f7Type = SingleF7TypeEnum.COMMON;
        } else if (PresetConstant.AUDITTRIAL_DIM.equals(dimNum)) {
            f7Type = SingleF7TypeEnum.LEAF;
        }
        return f7Type;
    }


    /**
     * 入库组织打开弹框
     *
     * @param row    行号
     * @param col    列标
     * @param header 表头对象
     */
    public void olapOrgSpreadF7Click(int row, int col, Cell header) {
        // The entry organization can only be picked when the org structure is ignored. This
        // matches the paste rule in handleUpdateMulvalueBeforeEvent.
        if (!getAdjustModel().isIgnoreOrgStruct()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分录不支持单独调整入库组织。", "RptAdjustOffsetPlugin_73",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The entry organization is picked from the Entity dimension.
        Dimension dimension = SchemeContext.getInstance(getModelId()).getDimensionByNumber(PresetConstant.ENTITY_DIM);

        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(),
                getModelId(), dimension.getId(), "olaporg", null, true, SingleF7TypeEnum.COMMON);
        //设置显示 当前年下所有
        f7.setDisplayAllFyOrPeriodMemb(true);
        f7.setCallBackClassName(this.getClass().getName());
        f7.setF7title(ResManager.loadKDString("入库组织", "RptAdjustOffsetPlugin_71", "fi-bcm-formplugin", new Object[0]));
        // A fresh map is set before the puts below, so no data from a previous F7 is kept.
        f7.setCustomData(Maps.newHashMapWithExpectedSize(16));
        f7.getCustomData().put("yearNum", MemberReader.findFyMemberById(Long.valueOf(getAdjustModel().getModelId()), Long.valueOf(getAdjustModel().getYearId())).getNumber());
        f7.getCustomData().put("yearId", getAdjustModel().getYearId());
        f7.getCustomData().put("periodId", getAdjustModel().getPeriodId());
        f7.getCustomData().put("scenarioId", getAdjustModel().getScenarioId());
        if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
            f7.getCustomData().put("isNotPermFilterF7", "1");
            //按名称搜索列表数据不校验权限(单体维度时间成员要根据调整场景版本动态过滤)
            f7.getCustomData().put("selectMemberCheckPerm", false);
            //应用CM030校验
            f7.getCustomData().put("isApplyCM030", Boolean.TRUE);
        }

        // The scheme is always disabled for the entry organization, whatever the process.
        f7.getCustomData().put("enableScheme", Boolean.FALSE);
        //数据计算合并方案
        f7.getCustomData().put("cslscheme", BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", getAdjustModel().getMergeId()).getProperty("cslscheme.id"));
        //添加过滤字段
        f7.setCustomFilter(new QFilter("parent", "=", Long.valueOf(getAdjustModel().getMergeId())));
        f7.click();
    }


    @Override
    public void disPatchMsg(IFormView curview, CommandParam com) {
        String spiltScreanPageId = getSpiltScreanPageId();
        //如果被调用方不是当前页面，并且存在分屏页面，则向分屏页发送消息
        if (!com.getReceiver().equals(curview.getFormShowParameter().getFormId()) && spiltScreanPageId != null) {
            AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(), spiltScreanPageId, spiltScreanPageId, com);
        } else {
            super.disPatchMsg(curview, com);
        }

    }

}
