/*
 * Drives the adjustment entry form whose body is the "adjustreport" spreadsheet, building the
 * sheet, column visibility and common-dimension F7 fields from the adjustment model. Creation runs
 * setDefaultValue before initPage, which calls buildSpreadData; initCommonF7 writes F7 key lists
 * into the page cache, and bindCtrlMapping and onGetControl read them later. Toolbar clicks in
 * itemClick and dialog results in confirmCallBack and doClosedCallBack route to refresh, sort,
 * recalculation, copy, share and split-screen actions. initSpreadValidators assembles validators
 * per operation key. The bottom split page is reached through CommandParam messages, and flags
 * such as sortFlag and showMoreCurrencyValue live in the page cache.
 */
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
import java.util.ArrayList;
import java.util.Optional;
import java.util.function.Predicate;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import org.apache.commons.compress.utils.Sets;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import java.util.EventObject;
import java.util.Objects;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.field.ComboEdit;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.util.AdjustComboEditUtil;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import com.google.common.collect.HashMultimap;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import org.apache.commons.lang3.BooleanUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleNewController;
import kd.fi.bcm.business.adjust.controller.AdjustStyleNewContext;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DataEntityUtils;
import com.alibaba.fastjson.JSONObject;
import java.util.Collection;
import java.util.Locale;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogHelper;
import kd.fi.bcm.spread.model.UserObject;
import kd.sdk.epm.cm.adjust.util.AdjustPluginExtProxyUtil;
import com.google.common.collect.ImmutableMap;
import java.util.LinkedHashSet;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.DimMember;


/**
 * 抵销调整分录编辑表单插件
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    /**
     * Names the page-cache key that the currency toggle in itemClick and setColumnVisble use as a
     * literal; the stored value is "1" (DISPLAY) to show other-currency columns and "0"
     * (UN_DISPLAY) to hide them.
     */
    private static final String SHOW_MORE_CURRENCY_VALUE = "showMoreCurrencyValue";
    private static final String UN_DISPLAY = "0";
    private static final String DISPLAY = "1";
    /**
     * Page-cache key under which viewDimensionInfo stores the serialized mapping rows when a
     * selected row links to more than one mapping; MAPPING_CURRENTID holds the id of the mapping
     * shown first.
     */
    private static final String MAPPINGLIST_KEY = "dyList";
    private static final String MAPPING_CURRENTID = "currentID";
    private static final String PERMISSION_CLASS = "permclass";
    private static final String ENTITY = "entity";
    private static final String SCENARIO_ID = "scenarioId";
    private static final String TEMPLATE_CATALOG = "templatecatalog";
    private static final String btn_sharesetting = "btn_sharesetting";
    private static final String btn_shareentrysearch = "btn_shareentrysearch";
    /**
     * Page-cache key for the marked cell, stored by cellMark as "row@col" and parsed back by
     * clearCellMark.
     */
    private static final String LINK_MARK_CELL = "linkMarkCell";

    /**
     * 包含共享的维度
     */
    private static final List<String> containShareDims = Arrays.asList("Entity", "MyCompany", "InternalCompany");


    /**
     * Calls super first, then bindCtrlMapping re-adds the dynamic common-dimension F7 properties
     * listed under "f7MapFields"; the map registers the "entity" F7 as NOLEAF before it goes to
     * initSingleMemberF7.
     */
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
        // Only cells under a header column are affected. When the incoming formula text is
        // non-empty, a row message is collected, the event is cancelled, the formula is removed
        // and the current value is written back, so the cell keeps its value without a formula.
        if (getHeader(cell.getCol()) != null && StringUtils.isNotEmpty((String) e.getParam())) {
            getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("调整分录借贷、金额单元格不允许设置公式，已自动去除相应格式。", "RptAdjustOffsetPlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
            //公式直接自动删除
            e.setCancel(true);
            getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
        }
    }

    @Override
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
        // Column indexes are resolved once before filtering: olaporg from the index map, group
        // number and sequence number from their signs, plus every column named by
        // getNoNeedManualChangedColNumSet.
        Integer olapOrgIndex = createOrGetIndexMap().get("olaporg");
        boolean isIgnoreOrgStruct = getAdjustModel().isIgnoreOrgStruct();
        int groupIndex = getAreaPositionManger().getColIndexBySign("groupnum");
        int seqIndex = getAreaPositionManger().getColIndexBySign("dseq");
        Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream().map(r -> getAreaPositionManger().getColIndexBySign(r)).collect(Collectors.toSet());

        //非重分类
        if (!"RAdj".equals(getAdjustModel().getProcess())) {
            // Outside the RAdj process the currency column joins the blocked set, so pasted
            // currency values are dropped; insertSpaceRow locks that column in the same case.
            Integer currencyIndex = getAreaPositionManger().getColIndexBySign("Currency");
            noNeedManualChangedColSet.add(currencyIndex);
        }
        //获取开始行与结束行，判断是否需要修复样式
        if (!values.isEmpty()) {
            // The first and last entries give the edited row span, which assumes the list is
            // ordered by row. If the last row lies beyond the sheet's max row count, as with a
            // paste past the end, style is repaired for the whole span; e.g. rows 5 to 12 repair 8
            // rows.
            int startRow = Integer.parseInt(values.get(0).get("r").toString());
            int endRow = Integer.parseInt(values.get(values.size() - 1).get("r").toString());
            if (endRow > getEffectiveSheet().getMaxRowCount())
                //处理单独有粘贴的情况
                AdjustStyleBuildServiceHelper.repairManualSpreadStyle(getAdjustSheetHandler(), getAdjustModel(), startRow, endRow - startRow + 1);
        }

        //清空不可操作的列
        values.removeIf(cellData -> {
            // Each cell entry carries its row under "r" and its column under "c"; returning true
            // removes it from the list the caller goes on to apply, so a removed cell is never
            // written.
            int row = Integer.parseInt(cellData.get("r").toString());
            int col = Integer.parseInt(cellData.get("c").toString());
            // Row 0 is the header row, so edits there and in blocked columns are dropped.
            if (row < 1 || noNeedManualChangedColSet.contains(col)) {
                return true;
            }

            //顺序号、组合号不可编辑，入库组织按调整方式决定是否可编辑
            if (seqIndex == col || groupIndex == col) {
                // Sequence and group number cells are reset to null in the handler before the edit
                // is discarded.
                getAdjustSheetHandler().setCellValue(row, col, null);
                return true;
            }
            // Unless the adjustment ignores the organization structure, an edit to the olaporg
            // column is rejected with a row message and the previous sheet value is written back.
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
        // Runs the base update first, then recomputes column visibility because same-value
        // dimension columns can change with new data, and relabels the same-dimension-column
        // button from its cached flag.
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
        // Model managers and adjustments without a permission class are editable without any
        // lookup.
        if (modelManage || getAdjustModel().getPermClass() == null) {
            return true;
        }
        //查询当前用户对权限类的数据权限
        String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), UserTypeEnum.USER.getIndex(),
                ((DynamicObject) getAdjustModel().getPermClass()).getString("id"), String.valueOf(getModelId()));
        // Only a data permission of "3" for the current user on the adjustment's permission class
        // counts as editable; any other value, null included, returns false.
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
        // Base validators are registered first. The shared block below is added only when
        // AdjustControlConstant enables data-permission control for this report page and operation
        // key; operation-specific validators follow.
        super.initSpreadValidators(e);
        //通用校验器 保存提交校验器获取开关
        if (AdjustControlConstant.isBtnDataPermControl(AdjustControlConstant.ReportPage, e.getOperationKey())) {
            //互斥锁校验 可编辑性校验器
            e.addValidator(new AbstractSpreadValidator() {

                // No preparation is needed; all checks run in dealValidate.
                @Override
                protected void beforeValidate() {
                }

                // Reports an error when another user holds the mutex lock. For users who do not
                // own the model, it then checks the permission classes bound to the adjustment's
                // template catalog.
                @Override
                protected void dealValidate() {
                    //互斥锁校验，其他人编辑中
                    String mutexLocked = RptAdjustOffsetPlugin.this.isMutexLocked();
                    if (StringUtils.isNotEmpty(mutexLocked)) {
                        addErrorMessage(-1, mutexLocked);
                    }

                    boolean isModelOwner = MemberPermHelper.getLimitedModelListByUser().contains(getAdjustModel().getModelId());
                    if (!isModelOwner) {
                        // The multimap groups catalog ids by permission code: ids under "1"
                        // produce the no-permission error and ids under "2" the read-only error.
                        ArrayListMultimap<String, Long> calPermCalssMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(getModelId()), RequestContext.get().getUserId());
                        long templatecatalog = LongUtil.toLong(getAdjustModel().getTemplatecatalog());
                        // A catalog id of 0 means the adjustment has no catalog, so no catalog
                        // check applies.
                        if (templatecatalog != 0) {
                            List<Long> noPermCalIds = calPermCalssMap.get("1");
                            if (!CollectionUtils.isEmpty(noPermCalIds) && noPermCalIds.contains(templatecatalog)) {
                                addErrorMessage(-1, ResManager.loadKDString("分类绑定权限类无权", "AdjustCheckPermValidator_3", "fi-bcm-business", new Object[0]));
                                // Returning here keeps a no-permission catalog from also being
                                // reported as read-only.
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
                    // Key that identifies this inline validator to the executor.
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

        // Operation-specific validators; keys not listed here keep only the base and shared
        // validators.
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
                        // Without an olaporg column there is nothing to check.
                        Integer olapOrgIndex = getIndexMap().get("olaporg");
                        if (olapOrgIndex == null) {
                            return;
                        }

                        iterator((row -> {
                            // The check applies only when the adjustment ignores the organization
                            // structure. A row whose Entity cell holds a valid member id must also
                            // have a non-blank olaporg value.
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
                        // This inline validator uses an empty key.
                        return "";
                    }
                });
                break;

            //保存、提交
            case "btn_save":
            // Save and submit pass the page-cache sortFlag, which showSortDc sets to "1", into the
            // validation context before adding the common, not-null and dimension-member
            // validators.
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
            // Difference-entry and linkage creation check only for empty data and member
            // consistency.
            case "btn_createlinkage":
                //数据不允许为空
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
                //单体维度成员与传入的成员做比较
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;

            //另存为模板按钮也需要校验调整分录表单合法
            case "btn_saveastmp":
                // Save-as-template checks only that the entered dimension members agree with the
                // adjustment.
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;

            //逐行核对
            case "btn_checkbalance":
                //维度成员数据权限校验器、场景数据成员的权限校验
                e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(false));
                break;
            // The split-screen button adds the scenario-version validator again, even though the
            // shared block may already have added one.
            case "btn_spiltscrean":
                //新屏按钮也要校验场景版本
                e.addValidator(new AdjustSceneVersionSpreadValidator());
                break;
        }

    }


    @Override
    public void spreadF7Click(int row, int col) {
        // Only columns with a header cell open a selector; the header's entitysign chooses between
        // the olaporg organization selector and the dimension-member selector.
        Cell header = getHeader(col);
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

        // A header without dimensions, or whose first dimension is unknown to the scheme context,
        // opens nothing.
        if (CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }
        Dimension dim = getCtx().getSctx().getDimensionByNumber(header.getDimensions().get(0).getNumber());
        if (dim == null) {
            return;
        }
        //获取维度单选类型
        SingleF7TypeEnum f7Type = getSingeF7Type(dim.getNumber());
        //移除不处理权限F7 参数
        this.getView().getFormShowParameter().getCustomParams().remove("isNotPermFilterF7");

        // The selector is created for the dimension id under the key "cellF7", using the type from
        // getSingeF7Type; isNotPermFilterF7 has already been removed from the form's custom
        // parameters at this point.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(),
                getModelId(), dim.getId(), "cellF7", null, true, f7Type);
        //设置显示 当前年下所有
        f7.setDisplayAllFyOrPeriodMemb(true);

        // this.getClass() is used rather than a fixed class, so the callback name follows any
        // subclass.
        f7.setCallBackClassName(this.getClass().getName());
        f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
        //设置公司穿透获取范围
        Map<String, Object> customData = null;
        // Entity selectors get year, period and scenario context plus the merge organization's
        // consolidation scheme, and MyCompany selectors get the adjustment system variables; other
        // dimensions get neither.
        switch (dim.getNumber()) {
            case "Entity":
                customData = Maps.newHashMapWithExpectedSize(16);
                // The year is passed both as a number, looked up from the year id, and as the id
                // itself.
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
                    // Outside the related-process pool the scheme range is always enabled; inside
                    // it the range follows isIgnoreOrgStruct and permission filtering by name is
                    // switched off.
                    customData.put("enableScheme", Boolean.TRUE);
                }

                // The custom data map is attached before cslscheme is added to it through
                // getCustomData.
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
                // Currency selectors never offer DC, EC or PC.
                t.and("number", "not in", new String[]{"DC", "EC", "PC"});
            }

            //多因素设置
            QFilter accountValFilter = getDimMapFilter(dim.getNumber(), row, false);
            // Narrows the list to members that the row's account and catalog configuration allow;
            // a null filter means this source adds no limit.
            if (accountValFilter != null) {
                t.and(accountValFilter);
            }
            // Extension hook through which plugin extensions can narrow the filter further.
            dealSpecialDimensionFilter(dim.getNumber(), t);

        }));

        // Opens the selector once all filters and custom data are in place.
        f7.click();

    }


    protected SingleF7TypeEnum getSingeF7Type(String dimNum) {
        // Entity always uses the common single-select type and the audit-trail dimension always
        // uses leaf-only selection; other dimensions take their type from AdjustDimRedirectHelper.
        // onGetControl repeats this mapping inline, so the two should stay in step.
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
        // The storage-organization selector is refused unless the adjustment ignores the
        // organization structure, which matches the refusal in handleUpdateMulvalueBeforeEvent.
        if (!getAdjustModel().isIgnoreOrgStruct()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分录不支持单独调整入库组织。", "RptAdjustOffsetPlugin_73",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The selector lists Entity dimension members under the key "olaporg", the same action id
        // that doClosedCallBack handles by writing the returned number into the selected cell.
        Dimension dimension = SchemeContext.getInstance(getModelId()).getDimensionByNumber(PresetConstant.ENTITY_DIM);

        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(),
                getModelId(), dimension.getId(), "olaporg", null, true, SingleF7TypeEnum.COMMON);
        //设置显示 当前年下所有
        f7.setDisplayAllFyOrPeriodMemb(true);
        f7.setCallBackClassName(this.getClass().getName());
        f7.setF7title(ResManager.loadKDString("入库组织", "RptAdjustOffsetPlugin_71", "fi-bcm-formplugin", new Object[0]));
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

        // Unlike the Entity dimension selector, this one always disables the scheme range, and its
        // filter offers only members whose parent is the merge organization.
        f7.getCustomData().put("enableScheme", Boolean.FALSE);
        //数据计算合并方案
        f7.getCustomData().put("cslscheme", BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", getAdjustModel().getMergeId()).getProperty("cslscheme.id"));
        //添加过滤字段
        f7.setCustomFilter(new QFilter("parent", "=", Long.valueOf(getAdjustModel().getMergeId())));
        f7.click();
    }


    @Override
    public void disPatchMsg(IFormView curview, CommandParam com) {
        // When the command is addressed to a form other than this one and a split-screen page id
        // exists, the command is pushed over the web socket to that page instead of going through
        // the base dispatch.
        String spiltScreanPageId = getSpiltScreanPageId();
        //如果被调用方不是当前页面，并且存在分屏页面，则向分屏页发送消息
        if (!com.getReceiver().equals(curview.getFormShowParameter().getFormId()) && spiltScreanPageId != null) {
            AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(), spiltScreanPageId, spiltScreanPageId, com);
        } else {
            super.disPatchMsg(curview, com);
        }

    }



	@Override
	public void itemClick(ItemClickEvent evt) {
		// The base handler runs first, and on every toolbar click any cell mark set by cellMark is
		// cleared.
		super.itemClick(evt);
		clearCellMark();
		
		String key = evt.getItemKey();
		
		// Opening split screen twice is refused. When the bottom template page already holds data
		// for this page, the user is asked first, and confirmCallBack (addEntry_comfirm) then
		// either adds the entries or opens the split view.
		if ("btn_spiltscrean".equals(key)) {
			if (isSpiltScreanModel()) {
				getView().showTipNotification(ResManager.loadKDString("分屏模式已经开启，请勿重复打开。", "RptAdjustOffsetPlugin_63",
						"fi-bcm-formplugin"));
			} else {
				// The page pool maps page ids to form ids; the first page whose form is
				// bcm_adjustoffset_bottom is taken.
				Map<String, String> map = getPagePool(getPageCache());
				Optional<String> pageIdOp = map.entrySet().stream()
						.filter(p -> StringUtil.equals(p.getValue(), "bcm_adjustoffset_bottom")).map(Map.Entry::getKey).findFirst();
				boolean isShowEntryPage = false;
				if (pageIdOp.isPresent()) {
					IFormView bottomView = getView().getView(pageIdOp.get());
					if (bottomView != null) {
						// The RptAdjustOffsetTemplatePlugin instance is found among the bottom
						// view's plugins so it can be asked whether its list must be sent to this
						// page.
						FormViewPluginProxy proxy = bottomView
								.getService(FormViewPluginProxy.class);
						Optional<IFormPlugin> pluginOp = proxy.getPlugIns().stream()
								.filter(plugin -> plugin instanceof RptAdjustOffsetTemplatePlugin).findFirst();
						if (pluginOp.isPresent()) {
							RptAdjustOffsetTemplatePlugin plugin = (RptAdjustOffsetTemplatePlugin) pluginOp.get();
							if (plugin.needUpdateListToMainPage()) {
								isShowEntryPage = true;
								getView().showConfirm(
										ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "RptAdjustOffsetTemplatePlugin_1",
												"fi-bcm-formplugin"),
										MessageBoxOptions.YesNo, new ConfirmCallBackListener("addEntry_comfirm", this));
							}
						}
					}
				}
				// Without a pending confirmation the split view opens at once.
				if (!isShowEntryPage) {
					showSpiltScreanView();
				}
				
			}
		} else if ("btn_last".equals(key) || "btn_next".equals(key)) {

			// Previous/next navigation works over the id list passed in showAdjustList. The search
			// does not stop at the first hit, so with a repeated id the last position wins; e.g.
			// for [11, 12, 13] with current 12 the index is 1, previous moves to 11 and next to
			// 13.
			List<Long> adjustList = getShowAdjustList();
			int nowIndex = -1;
			for (int i = 0; i < adjustList.size(); i++) {
				if (getAdjustModel().getId() == adjustList.get(i).longValue()) {
					nowIndex = i;
				}
			}
			// An adjustment that is not in the list cannot be navigated from.
			if (nowIndex == -1) {
				return;
			}
			if ("btn_last".equals(key)) {

				// 上一条
				if (nowIndex == 0) {
					getErrorCatcher().collectMsg(-1,
							ResManager.loadKDString("当前已经是第一条,无法执行上一条操作。", "RptAdjustOffsetPlugin_67",
									"fi-bcm-formplugin"));
					return;
				}
				nowIndex--;
			} else if ("btn_next".equals(key)) {
				// 下一条
				if (nowIndex == adjustList.size() - 1) {
					getErrorCatcher().collectMsg(-1,
							ResManager.loadKDString("当前已经是最后一条，无法执行下一条操作。", "RptAdjustOffsetPlugin_68",
									"fi-bcm-formplugin"));
					return;
				}
				nowIndex++;
			}

			// Without unsaved edits the neighbour loads at once: the model is rebuilt, the form
			// parameters that later reads depend on are rewritten and cached, and refresh redraws
			// the page. With edits, a confirmation whose callback id embeds the target id is
			// shown, and confirmCallBack repeats these steps.
			if (!isModifyStatus()) {
				adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustList.get(nowIndex).longValue());
				getView().getFormShowParameter().setCustomParam("isLinkPage",
						(ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(getAdjustModel().getSourceType()));
				getView().getFormShowParameter().setCustomParam("maxgroup",
						AdjustModelUtil.getMaxGroupIndex(getAdjustModel().getId()));
				getView().getFormShowParameter().setCustomParam("process", getAdjustModel().getProcess());
				getView().getFormShowParameter().setCustomParam("selectOrgId",
						Long.toString(getAdjustModel().getMergeId()));
				getView().getFormShowParameter().setCustomParam("templatecatalog",
						getAdjustModel().getTemplatecatalog());
				getView().getFormShowParameter().setCustomParam("bussinessType",getAdjustModel().getBussnesstype());
				getView().getFormShowParameter().setCustomParam("isRADJ", getAdjustModel().isRADJ());
				getView().getFormShowParameter().setCustomParam("scenarioId", getAdjustModel().getScenarioId());
				getView().getFormShowParameter().setCustomParam("yearId", getAdjustModel().getYearId());
				getView().getFormShowParameter().setCustomParam("perioId", getAdjustModel().getPeriodId());
				getView().cacheFormShowParameter();
				refresh();
			} else {
				getView().showConfirm(
						ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10",
								"fi-bcm-formplugin"),
						MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("refreshSpreadData_" + adjustList.get(nowIndex), this));
			}
		} else if ("btn_addentry".equalsIgnoreCase(key)) {
			// 添加分录
			CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "getEntry");
			// Asks the bottom template page for the entries it holds by sending a getEntry
			// command.
			sendMsg(getView(), com);
		} else if ("btn_inputmode".equalsIgnoreCase(key)) {
			// Toggles between the summoney and debit input modes and saves the choice as the
			// user's preference. The caption uses the same label per mode as setDefaultValue, and
			// setColumnVisble swaps the amount columns.
			String inputMode = getModel().getValue("inputmode").toString();
			Map<String, Object> captionInfo2 = new HashMap<String, Object>(16);
			if ("summoney".equals(inputMode)) {
				setInputMode(false);
				getModel().setValue("inputmode", "debit");
				captionInfo2.put("text", new LocaleString(
						ResManager.loadKDString("金额式", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin")));
			} else {
				setInputMode(true);
				getModel().setValue("inputmode", "summoney");
				captionInfo2.put("text", new LocaleString(
						ResManager.loadKDString("借贷式", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin")));
			}
			getView().updateControlMetadata("btn_inputmode", captionInfo2);
			setColumnVisble();
		} else if ("btn_showcalcount".equals(key) || "btn_showsamecolmun".equals(key)) {
			// Hover buttons flip their cached flag, recompute column visibility and relabel
			// themselves.
			switchHoverBtn(key);
		} else if ("btn_back".equals(key) || "btn_audit".equals(key) || "btn_ratify".equals(key)) {
			// After back, audit or ratify, amounts, toolbar visibility and columns are refreshed
			// and the split-screen page is told to refresh.
			resetMoney();
			setVisible();
			setColumnVisble();
			CommandParam refreshCom = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "refresh");
			AdjustWebSocketCommandProcessor.sendCommandParam(refreshCom.getReceiver(), refreshCom.getReceiver(),
					getSpiltScreanPageId(), getSpiltScreanPageId(), refreshCom);
		} else if ("btn_sharesetting".equals(key)) {
			openShareSettingPage();
		} else if ("btn_shareentrysearch".equals(key)) {
			openShareSearchPage();
		} else if ("btn_saveastmp".equals(key)) {
			// 保存为模板
			BaseShowParameter bs = new BaseShowParameter();
			// Save-as-template opens bcm_adjusttemplate modally with the header's business,
			// balance and journal types; its result returns under "saveAsTmp", where
			// doClosedCallBack opens the template entry page.
			bs.setFormId("bcm_adjusttemplate");
			bs.setCustomParam("KEY_MODEL_ID", getModelId());
			bs.setCustomParam("bussnesstype", getModel().getValue("bussnesstype"));
			bs.setCustomParam("balancetype", getModel().getValue("balancetype"));
			bs.setCustomParam("journaltype", getModel().getValue("journaltype"));
			bs.setCustomParam("templatecatalog", getAdjustModel().getTemplatecatalog());
			bs.setCustomParam("cslscheme", getView().getFormShowParameter().getCustomParam("cslscheme"));
			bs.getOpenStyle().setShowType(ShowType.Modal);
			bs.setCloseCallBack(new CloseCallBack(this, "saveAsTmp"));
			getView().showForm(bs);
		} else if ("btn_adddiffentry".equals(key)) {
			// Unsaved changes prompt for saving first; confirmCallBack saves on Yes and computes
			// the difference entry in either case.
			if(isModifyStatus()) {
				getView().showConfirm(ResManager.loadKDString("分录已变更，是否保存？","RptAdjustOffsetPlugin_7","fi-bcm-formplugin"),MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm_adddiffentry", this));
			}else{
			//代入分录
			adddiffentry() ; 
			}
		} else if ("btn_showmorecurrency".equals(key)){
			Map<String, Object> captionInfo = new HashMap<String, Object>(16);
			// The "showMoreCurrencyValue" flag toggles between "1" and "0"; an absent value counts
			// as hidden, so the first click shows the other currencies.
			if("1".equals(getPageCache().get("showMoreCurrencyValue"))){
				getPageCache().put("showMoreCurrencyValue", "0");
				captionInfo.put("text", new LocaleString(
						ResManager.loadKDString("显示其他币种", "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin")));
			}	
			else{
				getPageCache().put("showMoreCurrencyValue", "1");
				captionInfo.put("text", new LocaleString(
						ResManager.loadKDString("隐藏其他币种", "RptAdjustOffsetPlugin_8", "fi-bcm-formplugin")));
			}
			getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
			 setColumnVisble();
		} else if ("btn_layout".equals(key)){
			openDimSettingPage();
		} else if("dcsort".equals(key)){
			// Sorting reorders rows within each group: dcsort puts debit rows first and cdsort
			// puts credit rows first.
			showSortDc(true);
		} else if("cdsort".equals(key)){
			showSortDc(false);
		}else if("btn_set_style".equals(key)){
			showSetStyle();
		} else if ("btn_refresh_style".equals(key)) {
			//刷新
			if (!isModifyStatus()) {
				refresh();
				return;
			}
			getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10",
					"fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("refreshSpreadData", this));	
		} else if ("btn_viewcheckrecord".equals(key)) {
			openCheckDetailPage();
		}  else if ("btn_checkTarLinkRepeat".equals(key)) {
			// The loading mask is removed in finally, so a failure in the repeat-link check does
			// not leave the page masked.
			try {
				getView().showLoading(ResManager.getLocaleString("正在校验中，请稍后...", "RptAdjustOffsetPlugin_12",
						"fi-bcm-formplugin"));
				AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(
						getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(),
						getAdjustModel().getPeriodId(), Collections.singletonList(getAdjustModel().getId()));
				tarLinkCheckService.excute();
				OperationResult result = tarLinkCheckService.getOperationResult();
				ShowOperationMsgUtil.showOperationResultMulti(result, "", getView(), null);
			} finally {
				getView().hideLoading();
			}
		}else if("btn_recollectdata".equals(key)) {
			// flag records success for the operation log, which finally writes whether
			// recollectdata succeeded or threw; a failure shows the exception message in a tip.
			boolean flag = true ;
			try {
				getView().showLoading(ResManager.getLocaleString("正在计算中，请稍后...", "RptAdjustOffsetPlugin_13",
						"fi-bcm-formplugin"));
				recollectdata();
				getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "RptAdjustOffsetPlugin_48", "fi-bcm-formplugin"));
			}catch(Exception e) {
				flag = false ;
				getView().showTipNotification(ResManager.loadKDString("重新取数失败：%s", "RptAdjustOffsetPlugin_49", "fi-bcm-formplugin",  new Object[]{e.getMessage()}));
			}finally {
				getView().hideLoading();
				writeOperationLogForConsole(new OpNameMultiLangEnumBridge("重新取数", "RptAdjustOffsetPlugin_50", "fi-bcm-formplugin","recollectdata"), flag);
			}
		} else if("btn_attachment".equals(key)) {
			// Opens the attachment form for the saved adjustment id.
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_adjustattchemt");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("pkId", getAdjustModel().getId());
			this.getView().showForm(showParameter);
		} else if ("btn_copy".equals(key)) {
			// Copying works from the stored adjustment id, so a modified page is asked to save
			// first.
			if(isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43",
						"fi-bcm-formplugin"));
				return;
			}
			openNewAdjustPageAfterCopy();
		}

	}

	public void refresh() {
		// Refreshing needs a stored adjustment; otherwise a tip is shown and nothing changes.
		if(!isExist()) {
			getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。", "AbstractRptAdjustDraftBasePlugin_47",
					"fi-bcm-formplugin"));
			return ;
		}
		// The spread model is cleared before header and sheet data are reloaded. The split page is
		// then closed, olaporg cells with an input value are restyled, and finally the page is
		// marked unmodified.
		clearSpreadModel();
		//刷新头部信息
		refreshBaseData();
		// 刷新表格单元格
		refreshSpreadData();
		//关闭下方分屏页面
		closeSpiltScreanPage();
		//更新主体单元格
		Predicate<String> isInput = (String olapOrg) -> {
			// An olaporg value counts as input when the input member reader resolves it to a
			// non-empty string.
			return StringUtils.isNotEmpty((String) getInputMemberReader().resolveInputValue("olaporg", olapOrg));
		};
		AdjustStyleBuildServiceHelper.refreshManualAdjustOlapOrgSpreadStyle(getAdjustSheetHandler(), getRealEffectRows(), isInput);
		setModifyStatus(false);
	}
	
	@SuppressWarnings("unchecked")
	private List<Long> getShowAdjustList() {
		// The list arrives as a serialized string custom parameter; an empty or missing string
		// yields an empty list.
		String showAdjustListStr = (String) getFormCustomParam("showAdjustList");
		return  StringUtil.isEmptyString(showAdjustListStr) ? Collections.emptyList() :(List<Long>) ObjectSerialUtil.deSerializedBytes(showAdjustListStr);
	}
	
	@SuppressWarnings("unchecked")
	public void openNewAdjustPageAfterCopy() {

		// Copies the current adjustment through AdjustCopyOperation under one operation record,
		// then opens the first target id from the source-to-target map; a missing or zero id
		// counts as failure.
		if (isExist()) {
			AdjustCopyOperation acs = new AdjustCopyOperation(getAdjustModel().getModelId(),
					getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(),
					Collections.singletonList(getAdjustModel().getId()),false);
			acs.getAdjLog()
					.loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(
							AdjustOperTypeEnum.COPYOPERATION, getAdjustModel().getModelId(),
							getAdjustModel().getScenarioId(), getAdjustModel().getYearId(),
							getAdjustModel().getPeriodId(), 1));
			acs.excute();
			acs.getAdjLog().endLog();
			OperationResult operationResult = acs.getOperationResult();
			Long newAdjustId = 0L;
			if (!acs.getSrc2tarAdjustIdMap().isEmpty()) {
				newAdjustId = acs.getSrc2tarAdjustIdMap().entrySet().iterator().next().getValue();
			}
			// On success the new entry opens in its own tab and a log entry records the source
			// number.
			if (newAdjustId != null && newAdjustId != 0) {
				new OpenAdjustPage(newAdjustId).openPage();
				writeMultiLangLog(AdjustOperTypeEnum.COPYOPERATION.getNameMultiLangBridge(),
						new OPDescMultiLangEnumBridge("复制源分录%s成功。", "RptAdjustOffsetPlugin_70",
								"fi-bcm-formplugin",
								OPDescMultiLangEnumBridge.genBridgeArgs(this.getAdjustModel().getNumber())));
			} else {
				// On failure, the result message and every Error-level detail are joined with ";"
				// for both the notification and the log; when there is no text at all, a generic
				// failure message is used.
				List<String> errorInfo = new ArrayList<>(16);
				if (StringUtils.isNotEmpty(operationResult.getMessage())) {
					errorInfo.add(operationResult.getMessage());
				}
				if (operationResult.getAllErrorInfo() != null && !operationResult.getAllErrorInfo().isEmpty()) {
					operationResult.getAllErrorInfo().forEach(e -> {
						if (e.getLevel() == ErrorLevel.Error) {
							errorInfo.add(e.getMessage());
						}
					});
				}
				if(!errorInfo.isEmpty()) {
					getView().showErrorNotification(String.join(";", errorInfo));
					writeMultiLangLog(AdjustOperTypeEnum.COPYOPERATION.getNameMultiLangBridge(),
							OPDescMultiLangEnumBridge.genUnTransBridge(String.join(";", errorInfo)));
				}else {
					getView().showErrorNotification(
							ResManager.loadKDString("复制失败。", "RptAdjustOffsetPlugin_66", "fi-bcm-formplugin"));
					writeMultiLangLog(AdjustOperTypeEnum.COPYOPERATION.getNameMultiLangBridge(),
							new OPDescMultiLangEnumBridge("复制失败。", "RptAdjustOffsetPlugin_66", "fi-bcm-formplugin"));
				}
				
				
			}
		} else {
			// An unsaved or deleted entry cannot be copied, and the refusal is logged too.
			getView()
					.showTipNotification(
							ResManager.loadKDString("分录复制失败，当前分录未保存或已被删除。",
									"RptAdjustOffsetPlugin_37", "fi-bcm-formplugin"));
			writeMultiLangLog(AdjustOperTypeEnum.COPYOPERATION.getNameMultiLangBridge(),
					new OPDescMultiLangEnumBridge("分录复制失败，当前分录未保存或已被删除。",
							"RptAdjustOffsetPlugin_37", "fi-bcm-formplugin"));
		}
	}

    /**
     * 分屏打开调整分录容器页面
     */
    private void showSpiltScreanView() {
        // setPageRelation links this page id to a newly generated global id before the container
        // opens; the container receives the common parameters plus the split-screen and main page
        // ids.
        setPageRelation(getView().getPageId(), GlobalIdUtil.genGlobalLongId()+"");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);// 以新窗口样式打开
        formShowParameter.setFormId("bcm_adjust_container");
        formShowParameter.getCustomParams().putAll(getCommonCustomParamMap());
        formShowParameter.setCustomParam("name", getAdjustModel().getName());
        formShowParameter.setCustomParam("number", getAdjustModel().getNumber());
        formShowParameter.setCustomParam("spiltscrean_pageId", getSpiltScreanPageId());
        formShowParameter.setCustomParam("spiltscrean_pageId", getSpiltScreanPageId());
        formShowParameter.setCustomParam("mainview_pageId", getMainPageId());
        // Pages opened from the guide page pass that marker on.
        if (GuidePageUtils.isFromGuide(getView())) {// 如果是从引导页带过来就加上标识
            formShowParameter.setCustomParam("from_guide_page", Boolean.TRUE);
        }
        // Once the split window is shown, setReportPanel(true) hides this page's bottom panel.
        getView().showForm(formShowParameter);
        this.setReportPanel(true);
    }

    /**
     * 保存后根据用户自定义的列展示设置刷新列的可见性
     */
    @Override
    public void invokeSaveEvent(String saveStatus) {
        // Column visibility is recomputed after every save, so the column settings apply to the
        // saved sheet.
        super.invokeSaveEvent(saveStatus);
        this.setColumnVisble();
    }

    private boolean isBtnKeyShow(String btnKey) {
        // Reads a hover button's cached flag through the configuration parameter parser.
        return ConfigServiceHelper.resolverConfigParam(getPageCache().get(btnKey));
    }

    private void setBtnKeyShow(String btnKey, boolean isShow) {
        // A shown button stores "1"; hiding removes the key rather than storing a false value.
        if (isShow) {
            getPageCache().put(btnKey, "1");
        } else {
            getPageCache().remove(btnKey);
        }
    }

    /**
     * 更新hover列按钮状态
     */
    private void switchHoverBtn(String btnKey) {
        // Flips the flag, applies it to the columns and relabels the button from the new flag.
        setBtnKeyShow(btnKey, !isBtnKeyShow(btnKey));
        // 设置列相关可见不可见
        this.setColumnVisble();
        this.setBtnKeyShowName(btnKey, isBtnKeyShow(btnKey));

    }

    /**
     * 根据参数设置 hover按钮名称
     */
    private void setBtnKeyShowName(String btnKey, boolean btnKeyShow) {
        // The caption is the show or hide label followed by the button's subject. For
        // btn_showsamecolmun the cached flag is first recomputed as true only when no dimension
        // column is hidden, while the label still follows the btnKeyShow argument.
        String btnName = "";
        switch (btnKey) {
            case "btn_showcalcount":
                btnName += ResManager.loadKDString("备注列", "RptAdjustOffsetPlugin_59", "fi-bcm-formplugin", new Object[0]);
                break;
            case "btn_showsamecolmun":
                // 设置隐藏相同维度列
                this.setBtnKeyShow("btn_showsamecolmun",
                        getAreaPositionManger().createOrGetColmunMap().values().stream().filter(colmun -> colmun.getDim() != null).noneMatch(Colmun::isHidden));
                btnName += ResManager.loadKDString("相同维度列", "RptAdjustOffsetPlugin_60", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        getView().updateControlMetadata(btnKey, MapInitHelper.ofMap("text",
                new LocaleString((btnKeyShow ? ResManager.loadKDString("隐藏", "RptAdjustOffsetPlugin_62",
                        "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("显示", "RptAdjustOffsetPlugin_61", "fi-bcm-formplugin", new Object[0])) + btnName)));
    }

    /**
     * 打开对账报告穿透
     */
    public void openCheckDetailPage() {
        // 获取选中分录关联的对账记录id
        Set<Long> recordIds = new HashSet<>(16);
        // Entry ids are gathered from the group-number column of the selected rows. Without
        // selection ranges the selector's start-to-end rows are used, otherwise every row of every
        // range; negative indexes are skipped, and the set drops repeats because each column of a
        // range reads the same group cell.
        List<Map<String, Integer>> selections = getSpreadSelector().getSelections();
        Set<Long> entryIds = new HashSet<>(16);

        Sheet sheet = getEffectiveSheet();
        Integer groupNumColIndex = getAreaPositionManger().getColIndexBySign("groupnum");
        if (CollectionUtils.isEmpty(selections)) {
            for (int row = getSpreadSelector().getStartRow(); row <= getSpreadSelector().getEndRow(); row++) {
                if (row < 0) continue;
                Cell cell = sheet.getCell(row, groupNumColIndex);
                if (cell != null && cell.getUserObject("adjustDataInfo") != null) {
                    Map info = (Map) cell.getUserObject("adjustDataInfo");
                    if (info != null && LongUtil.toLong(info.get("id")) != 0) {
                        entryIds.add(LongUtil.toLong(info.get("id")));
                    }
                }
            }
        } else {
            for (Map<String, Integer> selection : selections) {
                for (int row = selection.get("row"); row < selection.get("row") + selection.get("rowCount"); row++) {
                    for (int col = selection.get("col"); col < selection.get("col") + selection.get("colCount"); col++) {
                        if (col < 0 || row < 0) continue;
                        Cell cell = sheet.getCell(row, groupNumColIndex);
                        if (cell != null && cell.getUserObject("adjustDataInfo") != null) {
                            Map info = (Map) cell.getUserObject("adjustDataInfo");
                            if (info != null && LongUtil.toLong(info.get("id")) != 0) {
                                entryIds.add(LongUtil.toLong(info.get("id")));
                            }
                        }
                    }
                }
            }
        }
        // With no selected entry, check records linked to the whole adjustment are looked up;
        // otherwise only those linked to the chosen entries.
        if (entryIds.isEmpty()) {
            recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elim.id", "=", Long.valueOf(getAdjustModel().getId()))));
        } else {
            recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elimentry.id", "in", entryIds)));
        }
        // When no linked record exists, only a tip is shown.
        if (recordIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        openCheckDetailPage(new ArrayList<Long>(recordIds));
    }

    public void openCheckDetailPage(List<Long> ids) {
        // The record ids joined with "_" are hashed into the page id, so the same ids in the same
        // order reuse one tab; e.g. ids 5 and 7 give "5_7".
        String obId = String.join("_", ids.stream().map(e -> e.toString()).collect(Collectors.toList()));
        // 初始化参数
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + obId.hashCode();

        // 判断当前页内是否已存在
        if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
            // 激活已存在的页签
            IFormView childFormView = mainPageView.getView(pageId);
            // An existing tab is activated only when a parent view also exists; otherwise a new
            // page is created.
            childFormView.activate();
            getView().sendFormAction(childFormView);

        } else {
            // 创建页签，相当于新页签弹出新页面
            mainPageView = mainPageView == null ? getView() : mainPageView;
            // The new detail page gets the record ids, the model, the admin flag and a serialized
            // CheckParam built from numbers looked up for the model, scenario, year, period and
            // merge organization.
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checkdetail");
            param.setCustomParam("id", ids);
            param.setPageId(pageId);
            param.setCustomParam("model", getModelId());
            param.setCustomParam("createtype", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
            // 判断当前用户是否有model管理员权限
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
            param.setCustomParam("KEY_ISROOT", isAdmin);
            param.setCustomParam("cslschemeId", UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCustomParam("KEY_SCENARIO_ID", getAdjustModel().getScenarioId());
            param.setCustomParam("KEY_YEAR_ID", getAdjustModel().getYearId());
            param.setCustomParam("KEY_PERIOD_ID", getAdjustModel().getPeriodId());
            CheckParam checkParam = new CheckParam(
                    Pair.onePair(getModelId(), MemberReader.findModelNumberById(getModelId())),
                    Pair.onePair(getAdjustModel().getScenarioId(), MemberReader.findScenaMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getScenarioId())).getNumber()),
                    Pair.onePair(getAdjustModel().getYearId(), MemberReader.findFyMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getYearId())).getNumber()),
                    Pair.onePair(getAdjustModel().getPeriodId(), MemberReader.findPeriodMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getPeriodId())).getNumber()),
                    Pair.onePair(getAdjustModel().getMergeId(), MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getMergeId())).getNumber()), null, true, true,
                    null , "all", null, CheckCreateTypeEnum.CHECKADJUST_CREATE);
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            param.setCustomParam("showstyle", "numbername");
            // Without a parent view the page opens from this view; otherwise it is shown through
            // the parent view and the form action is sent there.
            if (parentView == null) {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(),
                        param);
                getView().showForm(param);
                getView().sendFormAction(mainPageView);
            } else {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, param);
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        }
        //记录日志
        if (ids != null && ids.size() > 0) {
            // The log records how many records were viewed; an empty id list writes no log.
            writeMultiLangLog(OpItemEnum.DETIALREPORT.getOpMultiLangEnumBridge(), new OPDescMultiLangEnumBridge("%s条记录查看成功。", "RptAdjustOffsetPlugin_70",
                    "fi-bcm-formplugin", new String[]{String.valueOf(ids.size())}));
        }
    }

    private Set<Long> getCheckRecordIdsByMapping(QFilter qFilter) {
        // Runs two lookups. Mapping rows of the check-record business type, filtered by model and
        // the caller's filter, give linkid values that are check-record entry ids, and the records
        // owning those entries give the returned ids. An empty result at either step returns an
        // empty set.
        Set<Long> recordIds = new HashSet<>(16);
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping",
                "elim.id,elimentry.id,linkid", new QFilter[]{
                        new QFilter("model", "=", Long.valueOf(getModelId())),
                        new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                        qFilter
                });
        if (mappings == null || mappings.isEmpty()) return recordIds;

        QFilter qfCheck = new QFilter("entryentity.id", "in", mappings.stream().map(e -> e.getLong("linkid")).collect(Collectors.toSet()));

        DynamicObjectCollection records = QueryServiceHelper.query("bcm_checkrecord", "id,entity.cslscheme,checktmpl.number", qfCheck.toArray());
        if (records == null || records.isEmpty()) return recordIds;
        recordIds.addAll(records.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        return recordIds;
    }

    /**
     * 重新计算数据
     */
    public void recollectdata() {
        // The table maps group number and row to a plain amount, the marker "BN()" or a queued
        // expression.
        Table<String, Integer, Object> calTable = HashBasedTable.create();
        // 获取到所有的行,且是有数据的所有行
        int maxRow = getEffectiveSheet().getMaxRowCount();
        Integer groupIndex = createOrGetIndexMap().get("groupnum");
        Object value = null;
        Cell groupCell = null;
        String ruleexpr = null;
        // The calculation context carries model, year, period and scenario ids and numbers, the
        // belonging organization as both org and executing org, its number and currency, and the
        // process.
        CalContext calContext = new CalContext(MemberReader.findModelNumberById(Long.valueOf(getAdjustModel().getModelId())),
                Long.valueOf(getAdjustModel().getModelId()), Long.valueOf(getAdjustModel().getYearId()),
                Long.valueOf(getAdjustModel().getPeriodId()), Long.valueOf(getAdjustModel().getScenarioId()));
        calContext.setProperty("model", getAdjustModel().getModelId());
        calContext.setProperty("modelId", getAdjustModel().getModelId());
        calContext.setProperty("modelNum", MemberReader.findModelNumberById(getAdjustModel().getModelId()));
        calContext.setProperty("yearId", getAdjustModel().getYearId());
        calContext.setProperty("year", BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getAdjustModel().getModelId()), "Year", getAdjustModel().getYearId()).getNumber());
        calContext.setProperty("periodId", getAdjustModel().getPeriodId());
        calContext.setProperty("period", BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getAdjustModel().getModelId()), "Period", getAdjustModel().getPeriodId()).getNumber());
        calContext.setProperty("scenarioId", getAdjustModel().getScenarioId());
        calContext.setProperty("scenario", BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getAdjustModel().getModelId()), "Scenario", getAdjustModel().getScenarioId()).getNumber());
        calContext.setProperty("orgId", getAdjustModel().getBelongOrg());
        calContext.setProperty("executeOrgId", getAdjustModel().getBelongOrg());
        IDNumberTreeNode belongOrg = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getAdjustModel().getModelId()), "Entity", getAdjustModel().getBelongOrg());
        calContext.setProperty("orgUnitNumber", belongOrg.getNumber());
        calContext.setProperty(DimTypesEnum.PROCESS.getShortNumber(), getAdjustModel().getProcess());
        calContext.setProperty("currency", belongOrg.getCurrency());
        CalculateService calcService = new CalculateService(calContext);
        // Data rows run from 1 up to, but not including, the max row count; empty and separator
        // rows are skipped. A row without ruleexpr keeps its group cell value as a number, "BN()"
        // marks the balancing row, and any other expression is queued for calculation.
        for (int row = 1; row < maxRow; row++) {
            if (isEmptyRow(row) || isSeparateRow(getEffectiveSheet(), row)) continue;
            groupCell = getEffectiveSheet().getCell(row, groupIndex);
            ruleexpr = (String) groupCell.getUserObject("ruleexpr");
            if (StringUtils.isEmpty(ruleexpr)) {
                value = InvestUtils.convertToBigDecimal(groupCell.getValue());
            } else if ("BN()".equalsIgnoreCase(ruleexpr)) {
                value = ruleexpr;
            } else {
                value = calcService.addCalculateExpress(ruleexpr);
            }
            // A null value is stored as 0 because Guava tables reject null values.
            calTable.put(groupCell.getValue() + "", row, value == null ? 0 : value);
        }
        // 计算结果
        calcService.batchCalculate();
        /**
         * 计算结果关联到具体行
         */
        Integer deIndex = createOrGetIndexMap().get(isMultiCurrencySave() ? "cvtbeforedebit" : "debit");
        // In multi-currency saves the before-conversion debit and credit columns are the targets.
        Integer ceIndex = createOrGetIndexMap().get(isMultiCurrencySave() ? "cvtbeforecredit" : "credit");
        AtomicReference<Integer> realIndex = new AtomicReference<>(ceIndex);
        Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();

        // In each group, a computed expression goes to the debit column when that row's debit cell
        // already holds a non-zero amount and to credit otherwise. It is applied at once, so the
        // sums then read the new value. The balancing row takes debit sum minus credit sum,
        // negated when it has a debit cell: 500 − 300 = 200 is written as −200, in the column
        // realIndex holds last.
        calTable.rowMap().forEach((group, table) -> {
            Integer blRow = null;
            Object valueOb = null;
            BigDecimal debitSum = BigDecimal.ZERO;
            BigDecimal creditSum = BigDecimal.ZERO;
            for (Map.Entry<Integer, Object> rowData : table.entrySet()) {
                valueOb = rowData.getValue();
                BigDecimal cellValue = getAdjustSheetHandler().getCellValue(rowData.getKey(), deIndex, BigDecimal.class);
                // A zero or empty debit means the row is treated as a credit row.
                if (cellValue == null || BigDecimal.ZERO.compareTo(cellValue) == 0) {
                    realIndex.set(ceIndex);
                } else {
                    realIndex.set(deIndex);
                }
                // Only the last BN() row of a group is kept, and balancing rows are left out of
                // the sums.
                if ("BN()".equalsIgnoreCase(valueOb + "")) {
                    blRow = rowData.getKey();
                } else {
                    if (valueOb instanceof ExpressStatus) {
                        valueOb = InvestUtils.convertToBigDecimal(calcService.evalExpress((ExpressStatus) valueOb));
                        valueOb = valueOb == null ? BigDecimal.ZERO : valueOb;
                        summoryDataTable.put(rowData.getKey(), realIndex.get(), valueOb);
                        handleMutiUpdateSummuryValue(summoryDataTable);
                        summoryDataTable.clear();
                    }
                    debitSum = debitSum
                            .add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), deIndex).getValue()));
                    creditSum = creditSum
                            .add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), ceIndex).getValue()));

                }
            }
            if (blRow != null) {
                summoryDataTable.put(blRow, realIndex.get(),
                        getEffectiveSheet().getCell(blRow, deIndex) == null ? (debitSum.subtract(creditSum))
                                : (debitSum.subtract(creditSum)).negate());
            }
        });
        //赋值
        handleMutiUpdateSummuryValue(summoryDataTable);

    }

    /**
     * 添加汇差
     */
    public void adddiffentry() {
        // The model id comes from the KEY_MODEL_ID page-cache entry that setDefaultValue writes.
        // The difference calculation runs only for a stored adjustment whose model uses entry
        // exchange rates.
        boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(Long.parseLong(getPageCache().get("KEY_MODEL_ID")));
        if (isExist() && isEntryExchangeRate) {
            OperationResult op = AdjustConvertUtil.calRateDiff(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(),
                    getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), Sets.newHashSet(new Long[]{getAdjustModel().getId()}));
            // Success, or no bill processed, clears the spread JSON, so buildSpreadData rebuilds
            // the sheet from stored data through refreshSheetData.
            if (op.isSuccess() || op.getBillCount() == 0) {
                // 重置调整数据
                getAdjustModel().setSpreadJson(null);
                // 重新构建sheet
                this.buildSpreadData();
                getView().showSuccessNotification(ResManager.loadKDString("已更新汇差。", "RptAdjustOffsetPlugin_14", "fi-bcm-formplugin", new Object[0]));
                // 修改编辑标记
                setModifyStatus(false);
                // 记录日志
                writeMultiLangLog(new OpNameMultiLangEnumBridge("汇率差计算", "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin", "adddiffentry"), new OPDescMultiLangEnumBridge("汇率差计算已完成。", "RptAdjustdListPlugin_138", "fi-bcm-formplugin"));
            } else {
                // Failures are shown as the operation result under the exchange-difference
                // caption.
                ShowOperationMsgUtil.showOperationResultMulti(op, ResManager.loadKDString("汇率差计算",
                        "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin", new Object[0]), this.getView(), null);
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("分录更新汇差失败，可能原因 ： 1.分录不存在 2.分录已被删除 3.分录不支持汇率差折算。", "RptAdjustOffsetPlugin_16", "fi-bcm-formplugin", new Object[0]));

        }
    }

    public void refreshBaseData() {
        //查询单据数据
        QFilter qf = new QFilter("id", "=", Long.valueOf(getAdjustModel().getId()));
        // Reloads the header fields from the stored bcm_rptadjust record; a missing record leaves
        // the form unchanged.
        DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,journaltype,bussnesstype,balancetype,templatecatalog.id,description", qf.toArray());
        if (adjust != null) {
            IDataModel model = this.getModel();
            model.setValue("number", adjust.getString("number"));
            model.setValue("name", adjust.getString("name"));
            model.setValue("journaltype", adjust.getString("journaltype"));
            model.setValue("bussnesstype", adjust.getString("bussnesstype"));
            model.setValue("balancetype", adjust.getString("balancetype"));
            model.setValue("templatecatalog", adjust.getLong("templatecatalog.id"));
            model.setValue("description", adjust.getString("description"));
        }
    }

    /**
     * 弹窗回调方法
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the confirmations this plugin raises; doAfterSpreadEventHandle runs after every
        // callback, whatever the answer.
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "refreshSpreadData":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.refresh();
                }
                break;
            case "save_comfirm_adddiffentry":
                // Yes validates and saves before the difference entry is computed; No computes it
                // without saving.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.spreadValidate("btn_save");
                    this.invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                    setModifyStatus(false);
                }
                this.adddiffentry();
                break;
            case "addEntry_comfirm":
                // Yes adds the bottom page's entries through a synthetic btn_addentry click; No
                // opens the split view directly.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    itemClick(new ItemClickEvent(new Object(), "btn_addentry", ""));
                } else {
                    this.showSpiltScreanView();
                }
                break;
            default:
                // Callback ids of the form "refreshSpreadData_<id>" come from previous/next
                // navigation; e.g. "refreshSpreadData_123" loads adjustment 123 and repeats the
                // parameter updates and refresh that itemClick performs when there are no edits.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && messageBoxClosedEvent.getCallBackId().startsWith("refreshSpreadData_")) {
                    Long adjustId = LongUtil.toLong(messageBoxClosedEvent.getCallBackId().replace("refreshSpreadData_", ""));
                    this.adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustId);
                    this.getView().getFormShowParameter().setCustomParam("isLinkPage", (ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(getAdjustModel().getSourceType()));
                    this.getView().getFormShowParameter().setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(getAdjustModel().getId()));
                    this.getView().getFormShowParameter().setCustomParam("process", getAdjustModel().getProcess());
                    this.getView().getFormShowParameter().setCustomParam("selectOrgId", Long.toString(getAdjustModel().getMergeId()));
                    this.getView().getFormShowParameter().setCustomParam("templatecatalog", getAdjustModel().getTemplatecatalog());
                    this.getView().getFormShowParameter().setCustomParam("bussinessType", getAdjustModel().getBussnesstype());
                    this.getView().getFormShowParameter().setCustomParam("isRADJ", getAdjustModel().isRADJ());
                    this.getView().getFormShowParameter().setCustomParam("scenarioId", getAdjustModel().getScenarioId());
                    this.getView().getFormShowParameter().setCustomParam("yearId", getAdjustModel().getYearId());
                    this.getView().getFormShowParameter().setCustomParam("perioId", getAdjustModel().getPeriodId());
                    getView().cacheFormShowParameter();
                    this.refresh();
                }
        }
        this.doAfterSpreadEventHandle();
    }

    /**
     * @Description：打开设置样式页面
     */
    private void showSetStyle() {
        AdjustModel adjustModel = getAdjustModel();
        // The adjustment model is serialized to Base64 into both the page cache and the dialog
        // parameter; the dialog returns under "setstyle", which refreshes display values and
        // permission styles.
        getPageCache().put("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_spread_setstyle");
        //设置弹出方式
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
        param.setCustomParam("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        param.setCaption(ResManager.loadKDString("设置样式", "RptAdjustOffsetPlugin_17", "fi-bcm-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setstyle");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    public void showSortDc(boolean isDc) {
        // A table holding only the header row has nothing to sort. Otherwise getSortDc gives the
        // target order of old data rows. When that order is 1, 2, 3 … in place, the rows are
        // already sorted and nothing changes; e.g. [2, 1, 3] triggers a sort.
        String message = isDc ? ResManager.loadKDString("先借后贷", "RptAdjustOffsetPlugin_18", "fi-bcm-formplugin") : ResManager.loadKDString("先贷后借", "RptAdjustOffsetPlugin_19", "fi-bcm-formplugin");
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        if (sheetTable.size() == 1) {
            getView().showSuccessNotification(ResManager.loadKDString("无分录数据，请录入分录数据后再排序。", "RptAdjustOffsetPlugin_20", "fi-bcm-formplugin"));
        } else {
            List<Map<String, Object>> cellValues = new ArrayList<>(10);
            List<Integer> sortDc = getSortDc(isDc);
            //分录行对比
            boolean sortFlag = false;
            for (int idx = 0; idx < sortDc.size(); idx++) {
                int index = idx + 1;
                if (index != sortDc.get(idx)) {
                    sortFlag = true;
                    break;
                }
            }
            if (!sortFlag) {
                String msg = String.format(ResManager.loadKDString("分录数据已经按照%1$s排序了，不需要再排序。", "RptAdjustOffsetPlugin_21", "fi-bcm-formplugin"), message);
                getView().showSuccessNotification(msg);
                return;
            }
            Map<String, Integer> indexMap = createOrGetIndexMap();
            // The row list is copied before the sheet is cleared. New row r takes old row sortDc[r
            // − 1], and row 0 keeps the header.
            List<List<Cell>> table = new ArrayList<>(getEffectiveSheet().getTable());
            int maxcount = indexMap.size();
            int maxRow = getEffectiveSheet().getMaxRowCount();
            List<Map<String, Object>> cellColors = new ArrayList<>(10);
            String entrysource = null;  //获取生成分录数据的枚举
            String entryrowtype = null;  //行数据类型枚举  标记黄色 和 橙色
            //设置表格底色为白色
            SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", 1, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount(), "#FFFFFF", false);
            getEffectiveSheet().clear();
            for (int row = 0; row < maxRow; row++) {
                List<Cell> rowCells = table.get(row == 0 ? 0 : sortDc.get(row - 1));
                for (int col = 0; col < maxcount; col++) {
                    // Missing cells copy as empty cells. Values, formulas, change flags,
                    // data-domain flags and every user object move over, with numeric values going
                    // through the BigDecimal setter.
                    Cell oldcell = rowCells.get(col) == null ? new Cell() : rowCells.get(col);
                    Cell newcell = getSpreadModel().getBook().getSheet(0).getCell(row, col);
                    if (oldcell.getValue() == null || oldcell.getValue() instanceof BigDecimal) {
                        AdjustModelUtil.setBigDecimalValue(newcell, (BigDecimal) oldcell.getValue());
                    } else {
                        newcell.setValue(oldcell.getValue());
                    }
                    newcell.setFormula(oldcell.getFormula());
                    newcell.setChangeVal(oldcell.isChangeVal());
                    newcell.setMdDataDomain(oldcell.isMdDataDomain());
                    oldcell.getUserObject().forEach((k, v) -> newcell.setUserObject(k, v));
                    // Data rows are queued for the client value update; the header row gets its
                    // first dimension back instead.
                    if (row != 0) {
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null != oldcell ? oldcell.getValue() : null));
                    } else if (oldcell.getDimensions().size() > 0) {
                        newcell.addDimension(oldcell.getDimensions().get(0));
                    }
                }
                // 如果不是标题行添加背景色
                if (row != 0) {
                    // Colouring is skipped for rows whose row type starts with "=" and for entry
                    // sources "2", "4" and "6". Row types "1" and "2" get their own colours, and
                    // link pages colour the remaining rows grey.
                    Cell entryRowTypeCell = rowCells.get(indexMap.get("entryrowtype"));  //加字段用来标识行类型 不影响取值保存
                    entryrowtype = entryRowTypeCell != null && entryRowTypeCell.getValue() != null ? entryRowTypeCell.getValue().toString() : "";
                    if (entryrowtype != null && entryrowtype.startsWith("=")) {
                        //以=开头的行不设置底色
                        continue;
                    }
                    Cell entrySourceCell = rowCells.get(indexMap.get("entrysource"));  //加字段用来标识行类型 不影响取值保存
                    entrysource = entrySourceCell != null && entrySourceCell.getValue() != null ? entrySourceCell.getValue().toString() : "";
                    //这些来源的分录不填充颜色
                    if ("2".equals(entrysource) || "4".equals(entrysource) || "6".equals(entrysource)) {
                        continue;
                    }
                    if ("1".equals(entryrowtype)) {
                        cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffff56"));
                    } else if ("2".equals(entryrowtype)) {
                        cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffd4aa"));
                    } else if (isLinkPage()) {
                        cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#cccccc"));
                    }
                }
            }
            // After the rebuild the model is cached and sortFlag is set to "1";
            // handleCellSelectEvent then shows a read-only tip on link pages, and save forwards
            // the flag to validation. The whole sheet is locked at the end.
            cacheSpreadModel(getSpreadModel());
            cacheTrueOrFalseFlag("close_window", false);
            getPageCache().put("sortFlag", "1");
            SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", cellColors);
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
            refreshSheetStyle();
            //更新单元格去掉脏标识
            SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
            //重新锁定列
            loadSpreadTableDataAndLockCol();
            //表格再添加一次边框线
            SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, sheet.getMaxRowCount() + 1, sheet.getMaxColumnCount() + 1, "#C0C0C0");
            //锁定整张表格
            SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
            refreshSheetPermStyle();
        }
    }


    /**
     * @Description 以分组号和组织为基准，从第一行开始 分组
     */
    public LinkedHashMap<String, List<Integer>> getGroupingData(int groupIndex, int entityIndex) {
        // Splits data rows into runs that share a group number and the same empty or non-empty
        // Entity value, scanning forward from each run's first row.
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        LinkedHashMap<String, List<Integer>> groupMap = new LinkedHashMap<>(sheetTable.size());
        int rowCount = 0;
        // 以分组号和组织为基准，从第一行开始 分组
        for (int i = 1; i < sheetTable.size(); i++) {
            List<Integer> list = new ArrayList<>(sheetTable.size());
            Cell groupCell = sheetTable.get(i).get(groupIndex);
            Cell entityCell = sheetTable.get(i).get(entityIndex);
            String groupName = "";
            String entity = "";
            boolean flag = false;
            if (groupCell != null && entityCell != null) {
                groupName = (String) groupCell.getValue();
                entity = (String) entityCell.getValue();
            } else if (groupCell == null && entityCell == null) {
                groupName = null;
                entity = null;
            } else if (groupCell == null && entityCell != null) {
                entity = (String) entityCell.getValue();
                groupName = null;
            } else {
                groupName = null;
                entity = null;
            }
            // flag is true when the run's Entity value is empty; later rows join only while their
            // Entity emptiness matches.
            flag = entity == null ? true : false;
            if (!list.contains(i)) {
                list.add(i);
            }
            // Scans the following rows; on the first row that does not fit, i is set to j − 1 so
            // the outer loop resumes at that row.
            for (int j = i + 1; j < sheetTable.size(); j++) {
                Cell groupCell2 = sheetTable.get(j).get(groupIndex);
                Cell entityCell2 = sheetTable.get(j).get(entityIndex);
                if (groupCell2 != null && entityCell2 != null) {
                    if ((groupName != null && groupName.equals(groupCell2.getValue())) && (flag == (entityCell2.getValue() == null ? true : false))) {
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    } else {
                        if (flag != (entityCell2.getValue() == null ? true : false) || groupName != null || groupCell2.getValue() != null) {
                            i = j - 1;
                            break;
                        }
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    }
                } else if (groupCell2 == null && entityCell2 == null) {
                    if (groupName != null || entity != null) {
                        i = j - 1;
                        break;
                    }
                    if (!list.contains(j)) {
                        list.add(j);
                    }
                } else if (groupCell2 == null && entityCell2 != null) {
                    if (groupName != null || flag != (entityCell2.getValue() == null ? true : false)) {
                        i = j - 1;
                        break;
                    }
                    if (!list.contains(j)) {
                        list.add(j);
                    }
                } else {
                    if (groupName != null || !flag) {
                        i = j - 1;
                        break;
                    }
                    if (!list.contains(j)) {
                        list.add(j);
                    }
                }
                // rowCount records how far the scan got without a break; reaching the table size
                // ends the outer loop.
                rowCount = j + 1;
            }
            // The key includes the run's first row, so separate runs of one group number stay
            // apart; e.g. rows 1–2 of group G1 with an entity and row 3 of G2 give "G11_false" →
            // [1, 2] and "G23_false" → [3]. Runs without a group number use "null" plus the row.
            groupName = groupName == null ? "null" + i : groupName + i + "_" + flag;
            if (groupMap.containsKey(groupName)) {
                List<Integer> tempList = groupMap.get(groupName);
                tempList.addAll(list);
                groupMap.put(groupName, tempList);
            } else {
                groupMap.put(groupName, list);
            }
            if (rowCount == sheetTable.size()) {
                break;
            }
        }
        return groupMap;
    }

    /**
     * 根据标题判断借贷项
     *
     * @param flag
     */
    public List<Integer> getSortDc(boolean flag) {
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        // Column indexes come from the header entitysign values and default to column 0 when a
        // sign is missing.
        int debitIndex = 0, creditIndex = 0, groupIndex = 0, entityIndex = 0;
        List<Cell> cells = sheetTable.get(0);
        for (int c = 0; c < cells.size(); c++) {
            if (cells.get(c).getUserObject("entitysign") != null) {
                String entitysign = cells.get(c).getUserObject("entitysign").toString();
                switch (entitysign) {
                    case "debit":
                        debitIndex = c;
                        break;
                    case "credit":
                        creditIndex = c;
                        break;
                    case "groupnum":
                        groupIndex = c;
                        break;
                    case "bcm_entitymembertree":
                        entityIndex = c;
                        break;
                }
            }
        }
        List<Integer> sortList = new ArrayList<>(sheetTable.size());
        // Within each group, rows with neither cell go to the side sorted first, rows without a
        // debit cell or with an empty debit go to credit, and the rest go to debit; groups keep
        // their order. E.g. group [3, 4, 5] with a debit only in 4 gives [4, 3, 5] for debit-first
        // and [3, 5, 4] for credit-first.
        LinkedHashMap<String, List<Integer>> groupingData = getGroupingData(groupIndex, entityIndex);
        //组装排序
        for (Map.Entry<String, List<Integer>> entry : groupingData.entrySet()) {
            List<Integer> debitList = new ArrayList<>(sheetTable.size());
            List<Integer> creditList = new ArrayList<>(sheetTable.size());
            List<Integer> valueList = entry.getValue();
            for (Integer value : valueList) {
                Cell dcCell = sheetTable.get(value).get(debitIndex);
                Cell cdCell = sheetTable.get(value).get(creditIndex);
                if (null == dcCell && null == cdCell) {
                    if (flag) debitList.add(value);
                    else creditList.add(value);
                    continue;
                }
                if (dcCell == null) {
                    creditList.add(value);
                    continue;
                } else if (null == dcCell.getValue()) {
                    creditList.add(value);
                    continue;
                }
                debitList.add(value);
            }
            if (flag) {
                sortList.addAll(debitList);
                sortList.addAll(creditList);
            } else {
                sortList.addAll(creditList);
                sortList.addAll(debitList);
            }
        }
        return sortList;
    }

    /**
     * 打开维度设置页面
     */
    private void openDimSettingPage() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjust_layout");
        // 设置弹出方式
        param.getOpenStyle().setShowType(ShowType.Modal);
        AdjustModel adjustModel = getAdjustModel();
        // The merge-node entry receives the merge organization as its member before the model is
        // serialized, so the layout dialog sees it.
        for (CommDimensionEntry cd : adjustModel.getCommDimensionEntries()) {
            if ("bcm_mergenode".equals(cd.getNumber())) {
                Member member = new Member();
                member.setId(adjustModel.getMergeId());
                cd.setMember(member);
            }
        }
        param.setCaption(ResManager.loadKDString("页面布局", "RptAdjustOffsetPlugin_22", "fi-bcm-formplugin"));
        // The dialog returns under "dim_setting", which dealDimSetting handles.
        param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
        // The year number is looked up from the year id.
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
        param.setCustomParam("periodId", getAdjustModel().getPeriodId());
        //取编码
        param.setCustomParam("yearNum", year.getString("number"));
        param.setCustomParam("bussinessType", this.getModel().getValue("bussnesstype"));
        param.setCustomParam("merge", adjustModel.getMergeId());
        param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
        param.setCustomParam("ctx", SerializationUtils.serializeToBase64(getCtx()));
        String openType = (String) getFormCustomParam("opentype");
        param.setCustomParam("opentype", openType);
        getView().showForm(param);
    }

    /**
     * 打开共享搜索页面
     */
    private void openShareSearchPage() {
        // The list is filtered to the current adjustment; a returned id is opened by
        // openShareAdjustPage.
        QFilter filter = new QFilter("id", "=", getAdjustModel().getId());
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("bcm_adjustsharesearch");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", getAdjustModel().getModelId());
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_shareentrysearch"));
        getView().showForm(formShowParameter);
    }

    /**
     * 打开 共享设置 页面
     */
    private void openShareSettingPage() {
        AdjustModel adjustModel = getAdjustModel();
        String status = adjustModel.getStatus();
        // Only audited adjustments can be shared.
        if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
            Object[] primaryKeyValues = {adjustModel.getId()};
            long modelId = getModelId();
            Map<String, Object> formParameter = this.prepareProperty(primaryKeyValues, modelId);
            this.showShareOrgPage(this, modelId, new CloseCallBack(this, "btn_sharesetting"), formParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("单据未审核不允许进行共享操作。", "RptAdjustOffsetPlugin_23", "fi-bcm-formplugin"));
        }
    }
    /**
     * 准备弹出层参数
     */
    public Map<String, Object> prepareProperty(Object[] paramData, long idlong) {
        // Collects the model, scenario, year and period ids from the form's data entity into
        // commonDim, their numbers and the period id into customData, the given keys as a set, and
        // the model id.
        Map<String, Long> commDimMap = Maps.newHashMap();
        DynamicObject model = this.getModel().getDataEntity(true);
        commDimMap.put("model", model.getDynamicObject("model").getLong("id"));
        DynamicObject scenarioDy = model.getDynamicObject("bcm_scenemembertree_scenario");
        commDimMap.put("scenario", scenarioDy.getLong("id"));
        DynamicObject yearDy = model.getDynamicObject("bcm_fymembertree_year");
        commDimMap.put("year", yearDy.getLong("id"));
        DynamicObject periodDy = model.getDynamicObject("bcm_periodmembertree_period");
        long periodId = periodDy.getLong("id");
        commDimMap.put("period", periodId);
        Map<String, Object> customData = Maps.newHashMap();
        customData.put("periodId", periodId);
        customData.put("scenarioNum", scenarioDy.getString("number"));
        customData.put("periodNum", periodDy.getString("number"));
        customData.put("yearNum", yearDy.getString("number"));
        Map<String, Object> param = Maps.newHashMap();
        param.put("commonDim", commDimMap);
        param.put("customData", customData);
        param.put("ids", Stream.of(paramData).collect(Collectors.toSet()));
        param.put("model", idlong);
        return param;
    }

    @Override
    public boolean getOperationPerm(){
        // Copy pages never allow operations, whatever the base permission says.
        return !this.isCopyFrom() && super.getOperationPerm();
    }

    /**
     * Opens or activates an adjustment page in a new tab. The page id is this page's id followed
     * by pkId; e.g. page "P1" and id 42 give "P142".
     */
    private class OpenAdjustPage{
        private final Object pkId;

        private OpenAdjustPage(Object pkId) {
            this.pkId = pkId;
        }

        private void openPage() {
            AdjustModel am = getAdjustModel();
            String sProcess = am.getProcess();

            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            String pageId = getView().getPageId() + pkId;

            // When no page with that id exists, a new bcm_adjustoffset_entry page is built in edit
            // status; otherwise the existing page is activated.
            if (mainPageView.getView(pageId) == null) {
                String opentype = getOpenTypeByProcess(sProcess);
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_adjustoffset_entry");
                param.setPageId(pageId);
                param.setStatus(OperationStatus.EDIT);
                param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                param.setCustomParam("opentype", opentype);
                param.setCustomParam("model", am.getModelId());
                param.setCustomParam("selectedNodeId", Long.toString(getAdjustModel().getMergeId()));
                param.setCustomParam("process",sProcess);
                param.setCustomParam("multiplecurrency",am.getMultiplecurrency());
                param.setCustomParam("op_scene",getCtx().getScenarioId());
                param.setCustomParam("op_year",getCtx().getFyId());
                param.setCustomParam("op_period",getCtx().getPeriodId());
                // Adjustments linked to a check record get their Process and Currency members
                // filled and are marked view-only.
                if(IDUtils.isNotNull(am.getCheckrecordId())){
                    setCheckrecordInfo(am);
                }
                am.put("isIncludeLinkage", false);
                // maxgroup is the adjustment's highest group index.
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
                param.setCustomParam("maxgroup",maxgroup);
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, param);
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

        /**
         * Maps the process number to an open type, ignoring case: IRpt, CS, DADJ and DEJE give
         * "rpt"; ADJ, CCADJ, CADJ and EJE give "adjust"; any other, e.g. RAdj, gives "elim".
         */
        protected String getOpenTypeByProcess(String sProcess) {
            String opentype="";
            if (sProcess.equalsIgnoreCase("IRpt")||sProcess.equalsIgnoreCase("CS")||sProcess.equalsIgnoreCase("DADJ")||sProcess.equalsIgnoreCase("DEJE")) {
                opentype = "rpt";
            } else if (sProcess.equalsIgnoreCase("ADJ") || sProcess.equalsIgnoreCase("CCADJ") || sProcess.equalsIgnoreCase("CADJ") || sProcess.equalsIgnoreCase("EJE") ) {
                opentype = "adjust";
            } else {
                opentype = "elim";
            }
            return opentype;
        }

        public void setCheckrecordInfo(AdjustModel am ){
            // The Process entry always gets the member for the adjustment's process. The Currency
            // entry is filled only when empty, from the merge organization's currency for the year
            // and period.
            List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
            for(CommDimensionEntry entry : commDimensionEntries){
                if("Process".equals(entry.getDimension().getNumber())){
                    DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
                    Member member = new Member();
                    member.setId(memberDy.getLong("id"));
                    member.setName(memberDy.getString("name"));
                    member.setNumber(memberDy.getString("number"));
                    entry.setMember(member);
                }else if("Currency".equals(entry.getDimension().getNumber())){
                    if(entry.getMember()==null){
                        DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(am.getMergeId()), Long.valueOf(am.getYearId()), Long.valueOf(am.getPeriodId()));
                        DynamicObject currencyDim=QueryServiceHelper.queryOne("bcm_currencymembertree","id,name,number",new QFilter("number", "=", currency.getString("currency.number")).and("model","=",Long.valueOf(am.getModelId())).toArray());
                        Member member = new Member();
                        member.setId(currencyDim.getLong("id"));
                        member.setName(currencyDim.getString("name"));
                        member.setNumber(currencyDim.getString("number"));
                        entry.setMember(member);
                    }
                }
            }
            am.put("isAdjustOnlyView", "true");
            am.put("isIncludeLinkage", "false");
        }
    }


    @Override
    public void dealMsg(CommandParam com) {
        // Adds the entries returned by the bottom page unless the adjustment is submitted or
        // audited, or the user lacks read-write data permission; refusals go to the error catcher.
        if ("returnEntry".equals(com.getOperation())) {// 添加分录到报表
            if (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {
                getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录为“提交”或者“审核”状态，无法生成分录。", "RptAdjustOffsetPlugin_64", "fi-bcm-formplugin", new Object[0]));
            } else {
                if (getDataPerm() != PermEnum.READWRITE.getValue()) {
                    getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录无写入权限，无法生成分录。", "RptAdjustOffsetPlugin_65", "fi-bcm-formplugin", new Object[0]));
                } else {
                    addEntryToReport((List<Map<String, Object>>) com.getParam().get(0));
                }
            }
        } else if ("changeOrg".equals(com.getOperation())) {
            // changeOrg stores the chosen entry organization id, which later fills the Entity
            // column of added entries, and refreshes header texts through buildOrgCache.
            List<Object> param = com.getParam();
            String entryOrgId = (String) param.get(0);
            this.getPageCache().put("entryOrgId", entryOrgId);
            buildOrgCache();
        } else if ("addSelectedTap".equals(com.getOperation())) {
            // Tab keys are joined by prefixing each with ";" and dropping the first character;
            // e.g. keys A and B give "A;B". Nothing is cached when there are no tabs.
            List<Object> param = com.getParam();
            ReportTabManager reportTabManager = (ReportTabManager) param.get(0);
            List<ReportTabInfo> selectedTaps = reportTabManager.getTabs();
            StringBuilder repTemplateIds = new StringBuilder();
            for (ReportTabInfo reportTabInfo : selectedTaps) {
                repTemplateIds.append(";").append(reportTabInfo.getTabKey());
            }
            String cacheValue = repTemplateIds.toString();
            ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
            String currentTabName = null;
            if (currentTabInfo != null) {
                currentTabName = currentTabInfo.getTabName();
            }
            if (cacheValue.length() > 0) {
                getPageCache().put("repTemplateIds", cacheValue.substring(1));
                getPageCache().put("currentTabName", currentTabName);
            }
        } else if ("closedSpiltScreanModel".equals(com.getOperation())) {
            // Only a close notice for this page's own split page clears the relation and calls
            // setReportPanel(false).
            String spiltPageId = (String) com.getParam().get(0);
            if (StringUtil.equals(spiltPageId, getSpiltScreanPageId())) {
                clearSpiltPageRelation();
                setReportPanel(false);
            }
        }
    }

    /**
     * 添加分录到报表
     * @param entryList
     */
    protected void addEntryToReport(List<Map<String, Object>> entryList) {
        // Inserts one blank row per entry directly below the selection and fills it.
        Sheet sheet = getEffectiveSheet();
        if (!entryList.isEmpty()) {

            Map<String, Integer> indexmap = createOrGetIndexMap();
            // Rows start one below the selector's start row.
            int beginRow = getSelectorStartRow() + 1;//开始填充行

            insertSpaceRow(sheet, beginRow, entryList.size());
            List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
            Long entryOrgId = LongUtil.toLong(this.getPageCache().get("entryOrgId"));
            for (Map<String, Object> rowData : entryList) {
                for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                    // The entry map's Entity value is skipped because every added row takes the
                    // cached entryOrgId instead.
                    if ("Entity".equalsIgnoreCase(entry.getKey())) {
                        continue;
                    }
                    Integer colIndex;
                    // A summoney value goes to debit or credit according to the account's
                    // debit/credit direction; e.g. an account with BORROW_PLUS_lOAN_MINUS
                    // direction in a multi-currency save targets "cvtbeforedebit". Keys without a
                    // matching column are dropped.
                    if ("summoney".equals(entry.getKey())) {
                        String prefixStr = isMultiCurrencySave() ? "cvtbefore" : "";
                        IDNumberTreeNode accNode = BcmThreadCache.findMemberByNum(getCurModelNumber(), "Account", (String) rowData.get("Account"));
                        colIndex = indexmap.get(prefixStr + (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index.equals(accNode.getProperty("drcrdirect")) ? "debit" : "credit"));
                    } else {
                        colIndex = indexmap.get(entry.getKey());
                    }
                    if (colIndex != null) {
                        postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, colIndex, entry.getValue()));
                    }
                }
                // Every added row also gets a fixed manual-entry description.
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("description"), ResManager.loadKDString("手工分录", "RptAdjustOffsetPlugin_25", "fi-bcm-formplugin", new Object[0])));
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("Entity"), entryOrgId));
                beginRow++;
            }
            // isNeedFuzzyQuery is switched off only while the values are applied and is removed
            // afterwards; the area position manager is cleared before applying.
            getCtx().addUserObject("isNeedFuzzyQuery", Boolean.FALSE);
            getAreaPositionManger().clear();
            handleUpdateMulvalueAfterEvent(postDataInfoList);
            getCtx().getUserObject().removeAll("isNeedFuzzyQuery");
        } else {
            // An empty list only shows a tip.
            getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetPlugin_26", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public String getSpreadKey() {
        // Every client call in this plugin names this same "adjustreport" spread.
        return "adjustreport";
    }

    /**
     * 设置选中单元格
     * @param rowStartIndex
     * @param columnStartIndex
     * @param rowCount
     * @param colCount
     */
    @SDKMark
    protected void setSelectCell(int rowStartIndex, int columnStartIndex, int rowCount, int colCount) {
        // Moves the client selection to the given block of cells.
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), rowStartIndex);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), columnStartIndex);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rowCount);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), colCount);
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);
    }


    /**
     * 插入空行
     * @param sheet
     * @param rowNumber
     * @param insertCount
     * @return
     */
    @SDKMark
    protected int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        // Inserts insertCount rows, all at rowNumber, each pushing earlier ones down, and sends
        // the same list of row numbers to the client. E.g. row 5 with count 3 sends [5, 5, 5],
        // turns rows 5–7 into F7 cells and selects row 7.
        indexMap = createOrGetIndexMap();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", Boolean.TRUE);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);
        setSelectCell(rowNumber + insertCount - 1, getSelectorStartCol(), 1, 1);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "adjustreport", map);
        List<Integer> nums = new ArrayList<>(insertCount);
        for (int i = rowNumber; i < rowNumber + insertCount; i++) {
            nums.add(i);
        }
        setF7Cell(nums);

        SearchHelper.setCellBackColor(this.getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#FFFFFF", false);

        SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#C0C0C0");

        // Outside RAdj the currency column is locked from row 0 across 4000 rows, in line with the
        // currency edits dropped in handleUpdateMulvalueBeforeEvent.
        Integer currIndex = indexMap.get("Currency");
        if (null != currIndex && !"RAdj".equals(getAdjustModel().getProcess())) {
            Map<String, Object> cel = new HashMap<>(16);
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
            cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(cel));

        }
        // Returns the requested count unchanged.
        return insertCount;
    }

    /**
     * 创建之后初始化
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // isInitPage stays set while the page is created. setDefaultValue fills the adjustment
        // model before initPage builds the sheet from it. Code rules, shortcut keys, the collapsed
        // panel, the default cell mark and the balance-type list follow, and the page starts
        // unmodified.
        isInitPage = true;
        super.afterCreateNewData(e);
        setDefaultValue();
        initPage();
        initCodeRuleData();
        registSpreadShortcutKey();
        setModifyStatus(false);
        AdvContainer advContainer = (AdvContainer) (Object) this.getControl("advconap");
        advContainer.setCollapse(true);
        selectDefaultCell();
        AdjustComboEditUtil.rebuildBalanceTypeComboItemList((ComboEdit) this.getControl("balancetype"), getAdjustModel().isBaseAccessible());
        doAfterSpreadEventHandle();
        isInitPage = false;
    }

    /**
     * 默认选中手工调整单元格
     */
    public void selectDefaultCell() {
        // A groupnum custom parameter takes precedence over adjustdata.id; the first matching cell
        // in the group-number column is marked.
        String groupNum = this.getFormCustomParam("groupnum", "");
        Long adjustDataId = LongUtil.toLong(this.getFormCustomParam("adjustdata.id"));
        if (StringUtils.isNotEmpty(groupNum) || adjustDataId != 0L) {
            Integer groupNumColIndex = this.getAreaPositionManger().getColIndexBySign("groupnum");
            List<Cell> cells = this.getEffectiveSheet().getCol(groupNumColIndex);
            for (Cell cell : cells) {
                if (StringUtils.isNotEmpty(groupNum)) {
                    if (Objects.equals(groupNum, cell.getValue())) {
                        cellMark(cell);
                        break;
                    }
                } else {
                    if (adjustDataId == 0L) {
                        break;
                    } else if (cell != null && cell.getUserObject("adjustDataInfo") != null) {
                        Map info = (Map) cell.getUserObject("adjustDataInfo");
                        if (LongUtil.toLong(info.get("id")).equals(adjustDataId)) {
                            cellMark(cell);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 标识选中单元格
     * @param cell
     */
    public void cellMark(Cell cell) {
        // Selects the cell, tags it on the client and records it as "row@col", e.g. "4@2", for
        // clearCellMark.
        this.setSelectCell(cell.getRow(), cell.getCol(), 1, 1);
        List<Map<String, Object>> markRedPoints = Collections.singletonList(TemplateExtDataAreaUtil.packedCellMap4AllPoint(cell.getRow(), cell.getCol(), true));
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "setCellTag", "adjustreport", markRedPoints);
        this.getPageCache().put("linkMarkCell", cell.getRow() + "@" + cell.getCol());
    }


    /**
     * 清除选中单元格标识
     */
    public void clearCellMark() {
        // Parses the "row@col" value back, removes the client tag and drops the key.
        if (this.getPageCache().get("linkMarkCell") != null) {
            String[] split = this.getPageCache().get("linkMarkCell").split("@");
            int row = Integer.parseInt(split[0]);
            int col = Integer.parseInt(split[1]);
            List<Map<String, Object>> markRedPoints = Collections.singletonList(TemplateExtDataAreaUtil.packedCellMap4AllPoint(row, col, false));
            SpreadClientInvoker.invokeMethod(getView().getService(IClientViewProxy.class), "setCellTag", "adjustreport", markRedPoints);
            this.getPageCache().remove("linkMarkCell");
        }
    }


    /**
     * 快捷键注册
     */
    public void registSpreadShortcutKey() {
        // F10 and F9 are registered with action names equal to the public methods
        // showAdjustRecomputeLog and showVervsionView.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "adjustreport", "showAdjustRecomputeLog", "F10", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "adjustreport", "showVervsionView", "F9", true, true, true);
    }

    /**
     * 显示分录入库日志
     */
    public void showAdjustRecomputeLog() {
        // Opens the error-log list for this model in a new tab, newest first by creation time,
        // with the quick filter shown.
        ListShowParameter listShowParameter2 = new ListShowParameter();
        listShowParameter2.setFormId("bos_list");
        listShowParameter2.setBillFormId("bcm_error_log");
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), listShowParameter2);
        listShowParameter2.setCustomParam("model", this.getModelId());
        listShowParameter2.setCaption(ResManager.loadKDString("分录入库日志", "RptAdjustOffsetPlugin_27", "fi-bcm-formplugin", new Object[0]));
        listShowParameter2.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("model", "in", Long.valueOf(this.getModelId()))),
                "createtime desc"));
        listShowParameter2.setShowQuickFilter(true);
        this.getView().showForm(listShowParameter2);
    }

    /**
     * 显示版本视图
     */
    public void showVervsionView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_version_view");
        param.getOpenStyle().setShowType(ShowType.Modal);

        getView().showForm(param);
    }
    @Override
    public void afterBindData(EventObject e) {
    	// After data binding a held mutex lock is only reported as a tip; the mutex validator in
    	// initSpreadValidators reports it as an error.
    	super.afterBindData(e);
    	tryMutexLock();
    }

    /**
     * 检查互斥锁，被锁定时提示
     */
    private void tryMutexLock() {
    	final String mutexLocked = isMutexLocked();
    	if(StringUtils.isNotEmpty(mutexLocked)) {
    		getView().showTipNotification(mutexLocked);
    	}
	}

	public void initCodeRuleData() {
		// Applies only to new adjustments. When the code-rule parameter is true, showNumber and
		// the flag are cached. Only a Boolean false isAddView hides the number field; otherwise
		// only a Boolean false isModifiable disables it.
		if (!isAddNew()) {
			return;
		}
		Object isUseCodeRule = getView().getFormShowParameter().getCustomParam("isUseCodeRule");
		if (null != isUseCodeRule && BooleanUtils.toBoolean(isUseCodeRule.toString())) {
			Object isAddView = getView().getFormShowParameter().getCustomParam("isAddView");
			Object isModifiable = getView().getFormShowParameter().getCustomParam("isModifiable");
			String showNumber = getView().getFormShowParameter().getCustomParam("showNumber").toString();
			getPageCache().put("showNumber", showNumber);
			getPageCache().put("isUseCodeRule", isUseCodeRule.toString());
			if (Boolean.FALSE.equals(isAddView)) {
				getView().setVisible(Boolean.FALSE, "number");
			} else {
				if (Boolean.FALSE.equals(isModifiable)) {
					// 编码不可修改时禁用编码字段
					getView().setEnable(Boolean.FALSE, "number");
				}
			}
		}
	}

	@Override
	public boolean isOpenZoomChange() {
		return true;
	}

	/**
	 * 加载表格数据
	 */
	public void loadSpreadTableDataAndLockCol() {
		// Existing adjustments go through lockAuditedSheet; new ones lock only the header row.
		if (!getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			// 锁定已经审批的调整
			lockAuditedSheet();
		} else {
			SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), "adjustreport", true, 0, 0, 1,
					getEffectiveSheet().getMaxColumnCount());
		}
		restAjustLockCell();
	}

	protected void showFromView(String tab, String form) {
		// Embeds a form inside the given container with the common parameters and a cached page
		// id.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(tab);
		formShowParameter.setFormId(form);
		formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), form, true));
		formShowParameter.getCustomParams().putAll(getCommonCustomParamMap());
		getView().showForm(formShowParameter);
	}

	private Map<String, ?> getCommonCustomParamMap() {
		// Builds the parameters shared by the split container and the embedded bottom page. When
		// the merge node lives in the sheet, the default consolidation organization replaces the
		// merge id. isLock is true for submitted or audited adjustments.
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("model", getModelId());
		Long mergeid = getAdjustModel().getMergeId();
		if (getAdjustModel().isMergeinspread()) {
			// 合并节点在表格中时，使用默认合并组织
			mergeid = getDefaultCslOrg().getLong("id");
		}
		paramMap.put("selectOrgId", Long.toString(mergeid));
		Object selectedNodeId = getView().getFormShowParameter().getCustomParam("selectedNodeId");
		paramMap.put("selectedNodeId", selectedNodeId == null ? null : selectedNodeId.toString());
		paramMap.put("yearId", getAdjustModel().getYearId());
		paramMap.put("perioId", getAdjustModel().getPeriodId());
		paramMap.put("scenarioId", getAdjustModel().getScenarioId());
		paramMap.put("cslscheme", this.getValue("cslscheme_id"));
		// Only the first Currency common entry is used; a missing member passes null.
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			if (com.getDimension().getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
				paramMap.put("currencyId", com.getMember() == null ? null : com.getMember().getId());
				break;
			}
		}
		paramMap.put("isLock", RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				|| RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()));
		paramMap.put("bussinessType", this.getModel().getValue("bussnesstype"));
		paramMap.put("bussinessTypeName", this.getValue("businesstypetext"));
		paramMap.put("mergeinSpread", getAdjustModel().isMergeinspread());
		paramMap.put("isRADJ", getAdjustModel().isRADJ());
		paramMap.put("isbaseaccessible", getAdjustModel().isBaseAccessible());
		return paramMap;
	}

	@Override
	protected void initPage() {
		// initPage only builds the sheet and hides context-menu items.
		buildSpreadData();
		hideContextMenuItems();
	}

	protected void initCommonF7() {
		// initPageViewPanel writes the F7 key lists, bindCtrlMapping adds properties for them, and
		// default members are set before the panel is redrawn.
		initPageViewPanel();
		bindCtrlMapping();
		// 初始化左侧公共维度
		initDefaultFirstMemberFromModel();
		this.getView().updateView("fieldsetpanelap");
	}

	@Override
	protected void buildSpreadData() {

		// Link pages always rebuild from stored data because their spread JSON and data are
		// cleared first.
		if (isLinkPage()) {
			getAdjustModel().setSpreadJson(null);
			getAdjustModel().setData(null);
		}

		// New pages start with the same-dimension-column button in its shown state.
		if (isAddNew()) {
			setBtnKeyShow("btn_showsamecolmun", true);
			setBtnKeyShowName("btn_showsamecolmun", true);
		}
		// 1.初始化表格数据
		refreshSheetData();

		// 2.控制列隐藏
		setColumnVisble();

		// 3.初始化F7控件
		initCommonF7();

		// 4.设置标题
		setCommonTitle();

		// New pages get full toolbar permission without the checks that refreshSheetPermStyle runs
		// for stored ones.
		if (isAddNew()) {
			// 新增页面直接设置工具栏权限
			setOperationPerm(true);
			setVisible();
		} else {
			// 5.刷新表格状态
			refreshSheetPermStyle();
		}

		// 6.着色自制数据列
		AdjustStyleBuildServiceHelper.refreshManualAdjustOlapOrgSpreadStyle(getAdjustSheetHandler(), getRealEffectRows(), olapOrg -> StringUtils.isNotEmpty((String) getInputMemberReader().resolveInputValue("olaporg", olapOrg)));

		// 7.金额列格式化
		calMoney();

		// 8.表头标题
		setTitle();

		// 9.设置锁定样式
		AdjustStyleBuildServiceHelper.buildManualAdjustLockSpreadStyle(getAdjustSheetHandler(), getAdjustModel(), true, getOperationPerm(), isLinkPage());

	}

	/** 刷新Sheet数据 */
	protected void refreshSheetData() {
		// 按模板新增
		if ("addByTemplate".equals(getView().getFormShowParameter().getCustomParam("loadType"))) {
			// Pages created from a template rebuild the header and refill the body from the
			// current sheet.
			Sheet sheet = this.getEffectiveSheet();
			// 转单刷新
			refreshSheetDataBySm(sheet);
			refreshSheetStyle();
		}
		// 默认刷新
		else {
			// 刷新基础数据
			String spreadjson = getAdjustModel().getSpreadJson();
			// Without saved JSON, the sheet is built from the model and an empty client sheet of
			// max(rows, 100) + 100 rows plus five spare columns is sent; e.g. 30 rows give 200 and
			// 150 give 250. Saved JSON is sent first and then repaired against the model, with the
			// index map reset so it is recomputed.
			if (StringUtils.isEmpty(spreadjson)) {
				AdjustModelBuildServiceHelper.buildManualSpreadModel(getAdjustSheetHandler(), getAdjustModel(), isLinkPage());
				// 在最大行基础上增加100行（至少200行），最大列基础上增加5列
				spreadjson = AdjustStyleBuildServiceHelper.buildEmptyJson(Math.max(getEffectiveSheet().getMaxRowCount(), 100) + 100, getAdjustSheetHandler().getCurrentMaxCol() + 5);
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), spreadjson);
			} else {
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), spreadjson);
				AdjustModelBuildServiceHelper.repairManualAdjustSpreadData(getAdjustSheetHandler(), getAdjustModel(), isLinkPage());
				indexMap = null;
				refreshSheetStyle();
			}
			// 刷新表头表体样式
			AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());
			AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(this.getAdjustSheetHandler(), this.isLinkPage());
		}

		// The area position manager is bound to the rebuilt spread model before borders are drawn.
		getAreaPositionManger().setSpreadManager(this.getSpreadModel(), true);
		// 设置表格边框
		SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", 0, 0,
				getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount(), "#C0C0C0");
	}

	// 按模板重建表头并重新填入表体数据
	protected void refreshSheetDataBySm(Sheet sheet) {
		// 转换表格为分录数据
		LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(sheet, false);

		// The body was read into entries before this clear, so rebuilding the header does not lose
		// it.
		AdjustModelBuildServiceHelper.clearSpreadManger(this.getSpreadModel());

		AdjustModelBuildServiceHelper.buildAdjustSpreadHead(this.getAdjustSheetHandler(), this.getAdjustModel());

		// 表头样式
		AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());
		int row = 0;
		Integer entityCol = AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet()).get("Entity");
		// 表体数据重新填入
		List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
		for (Map.Entry<String, Map<String, Object>> entry : entryList.entrySet()) {
			row = Integer.parseInt(entry.getKey());
			for (Map.Entry<String, Object> cellSet : entry.getValue().entrySet()) {
				// 跳过olaporg
				if ("olaporg".equals(cellSet.getKey())) {
					continue;
				}
				// olaporg values and keys without a column (index −1) are not refilled.
				int col = createOrGetIndexMap().getOrDefault(cellSet.getKey(), -1);
				if (col != -1) {
					Object value = cellSet.getValue();
					// On RAdj adjustment entry pages loaded from a template, a non-null Entity
					// value is replaced with the merge organization.
					if (value != null && entityCol != null && col == entityCol && getAdjustModel().isRADJ() && "addByTemplate".equals(getView().getFormShowParameter().getCustomParam("loadType")) && "bcm_adjustoffset_entry".equals(getView().getEntityId())) {
						value = getAdjustModel().getMergeId();
					}
					postDataInfoList.add(MapInitHelper.ofCvMap(row, col, value));
				}
			}

		}
		handleUpdateMulvalueAfterEvent(postDataInfoList);
		// 表体样式
		AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(this.getAdjustSheetHandler(), this.isLinkPage());
		// The client sheet gets at least 400 rows and five spare columns.
		String spreadjson = AdjustStyleBuildServiceHelper.buildEmptyJson(Math.max(Math.max(this.getAdjustSheetHandler().getMaxRow(), this.getEffectiveSheet().getMaxRowCount()), 400), getAdjustSheetHandler().getCurrentMaxCol() + 5);
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), this.getSpreadKey(), spreadjson);
	}

	void refreshSheetPermStyle() {
		// The index map is reset and data permission recomputed first. Operations are allowed only
		// when row 1's entry source is not "8", data permission is read-write and
		// getAdjustPermClassStyle allows editing; otherwise the sheet and toolbar are locked.
		this.indexMap = null;
		indexMap = this.createOrGetIndexMap();
		refreshAdjustDataPermStyle();
		boolean isByolap = true;
		Integer entrySource = indexMap.get("entrysource");
		if (entrySource != null) {
			// 来源为8的分录不允许操作
			isByolap = !"8".equals(this.getEffectiveSheet().getCell(1, entrySource).getValue() + "");
		}
		setOperationPerm(isByolap && getDataPerm() == PermEnum.READWRITE.getValue() && getAdjustPermClassStyle());

		if (getFormCustomParam("read") != null || !getOperationPerm()) {
			SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), "adjustreport",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "adjustreport", true);
		}
		setVisible();
	}

	/**
	 * 权限控制 刷新及校验表格权限
	 */
	protected void refreshAdjustDataPermStyle() {

		// Model managers always get read-write. Others start from the common-dimension permission;
		// no permission masks every amount column on every effective row.
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getAdjustModel().getModelId());
		if (modelManage) {
			setDataPerm(PermEnum.READWRITE.getValue());
		} else {
			List<Integer> realEffectRowList = getRealEffectRows();

			final int[] dataPerm = {this.checkCommDimDataPermStyle()};

			Set<Integer> bigicmalColSet = getBigicmalColSet();

			boolean isLocked = false;
			if (dataPerm[0] == PermEnum.NOPERM.getValue()) {
				isLocked = true;
				realEffectRowList.forEach(r ->
						bigicmalColSet.forEach(c ->
								getAdjustSheetHandler().setCellValue(r, c, "********************************************************************************", Boolean.TRUE)
						)
				);
			} else {
				Set<Integer> noPermRows = Sets.newHashSet();
				isLocked = dataPerm[0] != PermEnum.READWRITE.getValue();
				// Each sheet dimension is checked member by member. Rows holding a member without
				// permission are masked and make the result no-permission. Read-only members are
				// checked only while nothing is locked yet, so a restricted result is never
				// relaxed. Entity is skipped in related processes.
				for (SpreadDimensionEntry sEntry : getAdjustModel().getSpreadDimensionEntries()) {
					// 关联过程下不校验组织维度的成员权限
					if ("Entity".equals(sEntry.getDimension().getNumber())
							&& OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
						continue;
					}
					int col = getAreaPositionManger().getColIndexBySign(sEntry.getDimension().getNumber());
					// Member ids map to the rows that use them, so masking can reach every
					// affected row.
					HashMultimap<Long, Integer> result = HashMultimap.create();
					realEffectRowList.forEach(row -> {
						Long membId = LongUtil.toLong(getEffectiveSheet().getCell(row, col).getUserObject("membid"));
						if (membId != 0L) {
							result.put(membId, row);
						}
					});

					Set<Long> noPermSet = PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(sEntry.getDimension().getId(), sEntry.getDimension().getMemberEntityNumber(), result.keySet());
					if (!noPermSet.isEmpty()) {
						noPermSet.forEach(noPermId -> noPermRows.addAll(result.get(noPermId)));
						dataPerm[0] = PermEnum.NOPERM.getValue();
						isLocked = true;
					}
					if (!isLocked && !CollectionUtils.isEmpty(PermissionServiceImpl.getInstance(Long.valueOf(getModelId())).matchReadPermMembers(Long.valueOf(sEntry.getDimension().getId()), sEntry.getDimension().getMemberEntityNumber(), result.keySet()))) {
						isLocked = true;
						dataPerm[0] = PermEnum.READONLY.getValue();
					}
				}
				noPermRows.forEach(r ->
						bigicmalColSet.forEach(c ->
								getAdjustSheetHandler().setCellValue(r, c, "********************************************************************************", Boolean.TRUE)
						)
				);
			}
			setDataPerm(dataPerm[0]);
		}
	}

	protected Set<Integer> getBigicmalColSet() {
		// Returns the indexes of columns whose sign AdjustmentServiceHelper.isBigicmalCol accepts.
		return createOrGetIndexMap().entrySet().parallelStream().filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
	}


	public int checkCommDimDataPermStyle() {
		// Rates each common dimension that has a member; the merge node is rated by the merge
		// organization under key "entity". A no-permission member is replaced in its F7 by a
		// placeholder showing "***" with the real id. The most restrictive rating wins, NOPERM
		// over READONLY over READWRITE, and no members gives READWRITE.
		Map<String, Integer> permMap = new HashMap<>(getAdjustModel().getCommDimensionEntries().size());
		getAdjustModel().getCommDimensionEntries().forEach(com -> {
			if (com.getMember() != null) {
				String key = null;
				int dimPerm;
				if (com.getNumber().equals("bcm_mergenode")) {
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(getModelId(), getAdjustModel().getMergeId(), com.getDimension().getNumber());
					key = "entity";
				} else {
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(getModelId(), com.getMember().getId(), com.getDimension().getNumber());
					key = sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber());
				}
				if (PermEnum.NOPERM.getValue() == dimPerm) {
					DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(com.getDimension().getMemberEntityNumber());
					memberDyna.set("id", com.getMember().getId());
					memberDyna.set("number", "***");
					memberDyna.set("name", "***");
					getModel().setValue(key, memberDyna);
				}
				permMap.put(key, dimPerm);
			}
		});

		int perm = PermEnum.READWRITE.getValue();
		if (permMap.containsValue(PermEnum.NOPERM.getValue())) {
			perm = PermEnum.NOPERM.getValue();
		} else if (permMap.containsValue(PermEnum.READONLY.getValue())) {
			perm = PermEnum.READONLY.getValue();
		}
		return perm;
	}

	/**
	 * 刷新数据以及样式
	 */
	void refreshSheetStyle() {
		// 行数
		int maxRow = getEffectiveSheet().getMaxRowCount();
		// 列数
		int maxCol = getEffectiveSheet().getMaxColumnCount();

		// 按成员刷新单元格显示值
		getEffectiveSheet().iteratorRangeCells(1, maxRow, 0, maxCol, cell -> {
			// Body cells under a dimension column are redrawn from their membid through the input
			// member reader; members that do not resolve keep their text.
			if (!CollectionUtils.isEmpty(getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())) {
				String dimNumber = getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0).getNumber();
				DimMemberNode dimMemberNode = getInputMemberReader().resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
				if (dimMemberNode != null) {
					getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), dimMemberNode.toString());
				}
			}
		});

		Map<String, Integer> indexMap = createOrGetIndexMap();
		// Money columns are realigned, including currency variants such as "debit_USD" for the
		// sign "debit".
		AdjustModelUtil.moneyCols.forEach(sign -> indexMap.entrySet().forEach(entry -> {
			String key = entry.getKey();
			Integer col = entry.getValue();
			if (key != null && (key.equals(sign) || key.startsWith(sign + "_")) && col != null) {
				// 设置金额列对齐
				getAdjustSheetHandler().setAlign(1, maxRow, col, 1, 2);
			}
		}));
	}

	void setReportPanel(boolean isHidden) {
		// In split-screen mode the bottom panel is always hidden and the flag cached as "true".
		// The split page is closed when getDataPerm() is not 1; otherwise it is told whether to
		// protect itself for submitted or audited entries.
		if (isSpiltScreanModel()) {
			SplitContainer bottomTemplate = getControl("splitcontainerap2");
			bottomTemplate.hidePanel(SplitDirection.down, true);
			getPageCache().put("bottom_template_isHidden", Boolean.TRUE.toString());
			if (getDataPerm() != 1) {
				closeSpiltScreanPage();
			} else {

				boolean isLockStatus = RptAdjustStatusEnum.COMMIT.status().equals(this.getAdjustModel().getStatus())
						|| RptAdjustStatusEnum.AUDIT.status().equals(this.getAdjustModel().getStatus());
				// 下发锁定事件
				CommandParam setLockStatusCom = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom",
						"setProtected", isLockStatus ? "1" : "0");

				AdjustWebSocketCommandProcessor.sendCommandParam(setLockStatusCom.getReceiver(),
						setLockStatusCom.getReceiver(), getSpiltScreanPageId(), getSpiltScreanPageId(),
						setLockStatusCom);
			}
		} else {
			// Outside split mode the panel follows isHidden. The bottom page reloads only when
			// showing while the cached flag, absent counting as "true", says it was hidden; e.g.
			// the first show loads it and caches "false", and a second show does not reload.
			SplitContainer bottomTemplate = getControl("splitcontainerap2");
			bottomTemplate.hidePanel(SplitDirection.down, isHidden);

			if (!isHidden && Boolean.parseBoolean((getPageCache().get("bottom_template_isHidden") == null ? "true"
					: getPageCache().get("bottom_template_isHidden"))) ^ isHidden) {
				getPageCache().put("bottom_template_isHidden", Boolean.toString(isHidden));
				showFromView("bottom_template", "bcm_adjustoffset_bottom");
			}
		}
	}

	void setProcessValue(String process) {

		// Looks up the process member by number for the model custom parameter and sets it on the
		// Process common entry; a missing member shows an upgrade tip and leaves the model
		// unchanged.
		QFilter qFilter = new QFilter("model", "=",
				getView().getFormShowParameter().getCustomParam("model"));
		qFilter.and("number", "=", process);
		DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("process"),
				"id,number,name", new QFilter[] { qFilter });

		if (obj == null) {
			getView().showTipNotification(String.format(
					ResManager.loadKDString("不存在过程成员:%1$s，请先升级体系。", "RptAdjustOffsetPlugin_28", "fi-bcm-formplugin", new Object[0]),
					process));
			return;
		}

		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			if (!DimTypesEnum.PROCESS.getNumber().equals(com.getDimension().getNumber())) {
				continue;
			}

			Member member = TemplateDimSettingUtil.convertDynaObj2Member(obj);
			member.setDimension(com.getDimension());
			com.setMember(member);
			cacheAdjustModel(getAdjustModel());
			break;
		}
	}
    void setCurrencyValue(boolean isDC) {
        // Sets every Currency common entry to DC when isDC is true, otherwise to EC, then caches
        // the model; setDefaultValue passes true only for RAdj.
        for(CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
            if (DimTypesEnum.CURRENCY.getNumber().equals(com.getDimension().getNumber())) {
                QFilter qFilter2 = new QFilter("model", "=", getAdjustModel().getModelId());
                qFilter2.and("number", "=", isDC ? "DC":"EC");
                DynamicObject cur = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("currency"),"id,number,name", new QFilter[]{qFilter2});
                Member member = TemplateDimSettingUtil.convertDynaObj2Member(cur);
                member.setDimension(com.getDimension());
                com.setMember(member);
            }
        }
        cacheAdjustModel(getAdjustModel());
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // A clone of the entity type is used for this view, so the properties bindCtrlMapping adds
        // go into the copy rather than the original type.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public void setDefaultValue() {
        // 获取传递的模型
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
        // Entries collected here go into the page cache at the end of the method.
        Map<String, String> cache=new HashMap<>(16);
        // A non-zero model id is written to the form and cached as KEY_MODEL_ID.
        if (modelId!=0) {
            // 设置调整单据的核心属性
            getModel().setValue("model", modelId);
            cache.put("KEY_MODEL_ID", String.valueOf(modelId));
        }
        // New adjustments take header values from the form's custom parameters. A missing template
        // catalog becomes "0". A missing merge id falls back to the default consolidation
        // organization, which also becomes the belonging organization. An empty balance type
        // becomes 1, and the source is manual.
        if(isAddNew()){
            getAdjustModel().setYearId((Long) getView().getFormShowParameter().getCustomParam("yearId"));
            getAdjustModel().setPeriodId((Long) getView().getFormShowParameter().getCustomParam("perioId"));
            getAdjustModel().setScenarioId((Long) getView().getFormShowParameter().getCustomParam("scenarioId"));
            getAdjustModel().setLinkCreateType((String) getView().getFormShowParameter().getCustomParam("linkcreatetype"));
            getAdjustModel().setBussnesstype((String) getView().getFormShowParameter().getCustomParam("bussnesstype"));
            getAdjustModel().setName((String) getView().getFormShowParameter().getCustomParam("name"));
            getAdjustModel().setNumber((String) getView().getFormShowParameter().getCustomParam("number"));//调整单号
            getAdjustModel().setProcess((String) getView().getFormShowParameter().getCustomParam("process"));// 调整流程
            getAdjustModel().setTemplatecatalog(getView().getFormShowParameter().getCustomParam("templatecatalog") == null?"0":getView().getFormShowParameter().getCustomParam("templatecatalog").toString()); // 分录类型
            getAdjustModel().setDescription((String) getView().getFormShowParameter().getCustomParam("description"));//描述
            long mergeid= getView().getFormShowParameter().getCustomParam("mergeid")==null? getDefaultCslOrg().getLong("id"):Long.parseLong(getView().getFormShowParameter().getCustomParam("mergeid").toString());//合并主体
            getAdjustModel().setMergeId(mergeid);
            getAdjustModel().setBelongOrg(mergeid);
            getAdjustModel().getBelongOrgList().add(mergeid);
            getAdjustModel().setEntrySource("0");
            String balancetype=getView().getFormShowParameter().getCustomParam("balancetype").toString();
            getAdjustModel().setBalancetype(StringUtil.isEmptyString(balancetype)?1:Integer.parseInt(balancetype));
            getAdjustModel().setUpdatecycle("0");
            getAdjustModel().setSourceType(ElimRptAdjSourceTypeEnum.MANUAL.getValue()+"");//调整来源为手工
            getAdjustModel().setMultiplecurrency((String) getFormCustomParam("multiplecurrency"));
            getAdjustModel().setPermClass(getView().getFormShowParameter().getCustomParam("permclass"));
            // Process and currency members are set once the process is known; RAdj gets DC and
            // other processes EC.
            setProcessValue(getAdjustModel().getProcess());
            setCurrencyValue("RAdj".equals(getAdjustModel().getProcess()));
        } else {
            // Existing adjustments read their permission class from the stored permission record.
            DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust", getAdjustModel().getId(), this.getModelId());
            if(perm != null){
                getAdjustModel().setPermClass(perm.get("permclass"));
            }
        }
        // 合并主体
        if(getAdjustModel().getMergeId()==0) {
            // A zero merge id falls back to the default consolidation organization; otherwise the
            // merge organization's consolidation scheme is written to the form and cached in the
            // show parameter.
            getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
        }else{
            DynamicObject merge= QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",new QFilter("id","=",getAdjustModel().getMergeId()).toArray());
            if (merge!=null) {
                getModel().setValue("cslscheme", merge.getLong("cslscheme"));
                getView().getFormShowParameter().setCustomParam("cslscheme",merge.getLong("cslscheme"));
                getView().cacheFormShowParameter();
            }
        }
        String foreigncurrencytext="";// 外币名称
        long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
        // Without a before-conversion currency id, the foreign currency name comes from the custom
        // parameter, with blank becoming empty; otherwise it is looked up by id.
        if (cvtBeforeCurrencyId == 0)
        {
            foreigncurrencytext = StringUtils.isBlank((String)getView().getFormShowParameter().getCustomParam("foreigncurrencyName")) ? "" : (String)getView().getFormShowParameter().getCustomParam("foreigncurrencyName");
        }
        else
        {
            QFilter filter=new QFilter("id","=",cvtBeforeCurrencyId);
            DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree","name",new QFilter[]{filter});
            if (currencyObj != null)
            {
                foreigncurrencytext = currencyObj.getString("name");
            }
        }
        // Link pages always use balance type 2.
        if(isLinkPage()){
            getAdjustModel().setBalancetype(2);
        }
        getModel().setValue("isbaseaccessible" , getAdjustModel().isBaseAccessible());
        getModel().setValue("ischeckolaporg" , getAdjustModel().isIgnoreOrgStruct());
        getModel().setValue("foreigncurrencytext", foreigncurrencytext);
        getModel().setValue("linkcreatetype", getAdjustModel().getLinkCreateType());
        getModel().setValue("templatecatalog", getAdjustModel().getTemplatecatalog());
        getModel().setValue("number", getAdjustModel().getNumber());
        getModel().setValue("name", getAdjustModel().getName());
        getModel().setValue("journaltype", getAdjustModel().getJournaltype());
        getModel().setValue("description", getAdjustModel().getDescription());
        getModel().setValue("entity", getAdjustModel().getMergeId());
        getModel().setValue("updatecycle", getAdjustModel().getUpdatecycle());
        getModel().setValue("entrysource", getAdjustModel().getEntrySource());
        getModel().setValue("balancetype", getAdjustModel().getBalancetype());
        getModel().setValue("permclass",getAdjustModel().getPermClass());
        getModel().setValue("bussnesstype", getAdjustModel().getBussnesstype());
        // 设置业务类型文本
        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
        // The business type text comes from the model's business-type map.
        getModel().setValue("businesstypetext", bizTypeShow.get(getAdjustModel().getBussnesstype()));

        // The business-type list is limited to the sub-level and layer-level adjustment types.
        ComboEdit combo = (ComboEdit)this.getView().getControl("bussnesstype");
        List<ComboItem> comboItems = new ArrayList<>(10);
        comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTSUBLEVEL.getName())),
        		BusinessTypeEnum.ADJUSTSUBLEVEL.getName()));
        comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTLAYERLEVEL.getName())),
        		BusinessTypeEnum.ADJUSTLAYERLEVEL.getName()));
        combo.setComboItems(comboItems);

        // 单币种多币种字段类型转换
        String strYes = ResManager.loadKDString("是","RptAdjustOffsetPlugin_35","fi-bcm-formplugin", new Object[0]);
        String strNo = ResManager.loadKDString("否","RptAdjustOffsetPlugin_36","fi-bcm-formplugin", new Object[0]);
        // multiplecurrency "1" shows the yes label; anything else shows no.
        getModel().setValue("multiplecurrencytext", "1".equals(getAdjustModel().getMultiplecurrency())?strYes:strNo);

        // The input mode comes from the user's saved preference, and the button caption is set to
        // match it.
        String inputMode = getInputMode();
        String inputModeName =   ("summoney".equalsIgnoreCase(inputMode))?
                ResManager.loadKDString("借贷式","RptAdjustOffsetPlugin_6","fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("金额式","RptAdjustOffsetPlugin_5","fi-bcm-formplugin", new Object[0]);
        Map<String,Object> captionInfo2 = new HashMap<>(16);
        captionInfo2.put("text", new LocaleString(inputModeName));
        getView().updateControlMetadata("btn_inputmode", captionInfo2);
        getModel().setValue("inputmode", inputMode);
        // combofield marks copy pages with "1".
        getModel().setValue("combofield", isCopyFrom() ? "1" : "0");
        getPageCache().put(cache);
        cacheSpreadModel();
        String status = getAdjustModel().getStatus();
        // Submitted adjustments cannot change their permission class.
        if(RptAdjustStatusEnum.COMMIT.status().equals(status)){
            getView().setEnable(false,"permclass");
        }
        setModifyStatus(false);
    }
    public boolean isCopyFrom(){
        // A page counts as a copy when its parent page id starts with "copyFrom".
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        return !StringUtil.isEmptyString(parentPageId) && parentPageId.startsWith("copyFrom");
    }
    private String getInputMode()
    {
        // No saved user selection means summoney; otherwise summoney when the preference is
        // summary, and debit when it is not.
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", ModelUtil.queryApp(getView()));
        return userSelectModel == null?"summoney":(userSelectModel.isSummury()?"summoney":"debit");
    }

    private void setInputMode(boolean isSummury)
    {
        // Saves the mode as the user's preference; without an existing selection record nothing is
        // saved.
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",ModelUtil.queryApp(getView()));
        if (userSelectModel == null) {
            return;
        }
        userSelectModel.setOnlyModel(false);
        userSelectModel.setIsSummury(isSummury);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    public void buildOrgCache(){
        // Both page-cache values must be present and numeric; dealMsg caches entryOrgId before
        // calling this. Refreshes the business-type, multi-currency and foreign-currency texts,
        // the last from the member cache by id.
        Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        Long entryOrgId = Long.valueOf(Long.parseLong(getPageCache().get("entryOrgId")));
        String modelNum = MemberReader.findModelNumberById(modelId);

        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
        // 设置业务类型文本
        getModel().setValue("businesstypetext", bizTypeShow.get(getModel().getValue("bussnesstype")));

        // 单币种多币种字段类型转换
        String strYes = ResManager.loadKDString("是","RptAdjustOffsetPlugin_35","fi-bcm-formplugin", new Object[0]);
        String strNo = ResManager.loadKDString("否","RptAdjustOffsetPlugin_36","fi-bcm-formplugin", new Object[0]);
        getModel().setValue("multiplecurrencytext", "1".equals(getView().getFormShowParameter().getCustomParam("multiplecurrency"))?strYes:strNo);

        String foreigncurrencytext="";// 外币名称
        long cvtBeforeCurrencyId=getAdjustModel().getCvtBeforeCurrencyId();
        if (cvtBeforeCurrencyId==0) {
            foreigncurrencytext = (String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName");
            foreigncurrencytext=StringUtils.isBlank(foreigncurrencytext)?"":foreigncurrencytext;
        }
        else {
            IDNumberTreeNode curTreeNode = BcmThreadCache.findNodeById(modelNum, "Currency", cvtBeforeCurrencyId);
            if (curTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
                foreigncurrencytext = curTreeNode.getName();
            }
        }
        getModel().setValue("foreigncurrencytext", foreigncurrencytext);

        setModifyStatus(false);
    }

    /**
     * Recomputes every column's visibility from the input mode, multi-currency state,
     * other-currency toggle, storage-organization parameter and same-dimension-column setting, and
     * touches only columns whose state changes.
     */
    void setColumnVisble() {
        // 1.分录来源类型 - 隐藏 2.分录行类型 - 隐藏 3.联查来源 - 隐藏 4.计算内容 - 根据参数配置<是否显示计算列> 5.汇率 - 多币种显示 6.折本前金额发生额/借方发生额/贷方发生额 - 多币种显示

        List<Integer> effectRowList = getRealEffectRows();
        boolean isNeedInitF7=false;
        boolean isDebit = "debit".equalsIgnoreCase(getModel().getValue("inputmode").toString());
        boolean isConvert = isMultipleCurrency();
        boolean isShowOtherCurrency = "1".equals(getPageCache().get("showMoreCurrencyValue"));
        boolean isStockOrgModifiable = !isAdjustTemplatePage() && ConfigServiceHelper.getBoolChildParam(getAdjustModel().getModelId(),
                "isStockOrgModifiable", "isStockOrgModifiable");

        // Same-value dimension columns stay visible when there are fewer than two effective rows,
        // when model parameter CM051 is off, or when the button flag is set.
        boolean isShowSameColmun = effectRowList.size() < 2 ||
                !ConfigServiceHelper.getBoolParam(getModelId(), "CM051") || isBtnKeyShow("btn_showsamecolmun");

        for (String colKey : getAreaPositionManger().createOrGetIndexMap().keySet()) {
            Colmun colmun = getAreaPositionManger().getColmunBySign(colKey);
            if(colmun == null){
                continue;
            }
            int colIndex = getAreaPositionManger().getColIndexBySign(colKey);
            boolean isHidden = false;
            if ("entrysource".equals(colKey) ||
                    "entryrowtype".equals(colKey) ||
                    "linksource".equals(colKey) ||
                    "ischanged".equals(colKey)) {
                isHidden = true;
            } else if (colKey.equals("calculatecontent")) {
                isHidden = !isBtnKeyShow("btn_showcalcount");
            } else if (colKey.equals("summoney")) {
                isHidden = isDebit;
            } else if (colKey.equals("rate")) {
                isHidden = !isConvert;
            } else if (colKey.equals("debit") || colKey.equals("credit")) {
                isHidden = !isDebit;
            } else if(colKey.equals("olaporg")){
                isHidden = !isStockOrgModifiable;
            }else if (colKey.equals("cvtbeforesummoney")) {
                isHidden = isDebit || !isConvert;
            } else if (colKey.equals("cvtbeforedebit") || colKey.equals("cvtbeforecredit")) {
                isHidden = !isDebit|| !isConvert;
            } else if (colKey.contains("_")){
                if(!isShowOtherCurrency){
                    isHidden =true;
                }else if (colKey.startsWith("summoney")) {
                    isHidden = isDebit;
                } else if (colKey.startsWith("debit") || colKey.startsWith("credit")) {
                    isHidden = !isDebit;
                }else if(colKey.startsWith("rate")){
                    isHidden = !isConvert;
                }
            } else if(colmun.getDim() != null) {
                // This rule never hides Entity, Account or Currency. Another dimension column is
                // hidden when every effective row holds the same valid member, which becomes the
                // column default; e.g. three rows all holding member 101 hide the column with
                // default 101, while mixed members keep it shown with default 0.
                if (isShowSameColmun ||
                        "Entity".equals(colmun.getDim().getNumber()) ||
                        "Account".equals(colmun.getDim().getNumber()) ||
                        "Currency".equals(colmun.getDim().getNumber())) {
                    isHidden = false;
                }else{
                    Set<Long> membIdList = effectRowList.parallelStream().map(r -> ((Long) getEffectiveSheet().getCell(r, colIndex).getUserObject("membid", 0L))).collect(Collectors.toSet());
                    Long memId;
                    if(membIdList.size() == 1 && LongUtil.isvalidLong(memId = membIdList.iterator().next())){
                        isHidden = true;
                        colmun.setDefaultValue(memId);
                    }else{
                        colmun.setDefaultValue(0L);
                    }
                }
            }
            // A column is updated on first use or when its state flips; a change to a dimension
            // column means the common F7 panel must be rebuilt.
            if(colmun.isInit() || isHidden ^ colmun.isHidden()){
                colmun.setHidden(isHidden);
                colmun.setInit(false);
                getAdjustSheetHandler().setColumnVisible(new int[]{colIndex}, !isHidden);
                if(colmun.getDim() != null){
                    isNeedInitF7 = true;
                }
            }
        }
        if(isNeedInitF7){
            try {
                // The "setColumnVisble" marker makes propertyChanged ignore the F7 values set
                // while the panel rebuilds, and finally removes the marker even if the rebuild
                // fails.
                getPageCache().put("setColumnVisble","");
                initCommonF7();
            }finally {
                getPageCache().remove("setColumnVisble");
            }
        }
    }

    @Override
    public void setVisible() {
        // Refreshes toolbar visibility with the operation permission and whether more than one
        // adjustment can be navigated. It then hides the bottom panel when operations are not
        // allowed or the status is ratified, submitted or audited.
        AdjustStyleNewContext ctx = new AdjustStyleNewContext(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId());
        ctx.setDataPerm(getOperationPerm());
        ctx.addProperty("showAdjustList", getShowAdjustList().size() > 1);
        AdjustShowStyleNewController.refreshManualSpreadShowStyle(getView(), ctx, isLinkPage(),  getAdjustModel());
        setReportPanel(!getOperationPerm() || Arrays.asList(RptAdjustStatusEnum.RATIFY.status(), RptAdjustStatusEnum.COMMIT.status(), RptAdjustStatusEnum.AUDIT.status()).contains(getAdjustModel().getStatus()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every change marks the data changed; an input mode change stops here.
        super.propertyChanged(e);
        // 标记值更改
        getModel().setDataChanged(true);
        String changesign = e.getProperty().getName();
        if("inputmode".equalsIgnoreCase(changesign)){
            return;
        }
        // Common-dimension F7 keys start with "bcm_" and end with the dimension number after the
        // last underscore. They are ignored while dimension settings or column visibility are
        // being applied.
        if (changesign.startsWith("bcm_")) {
            // 通用维设置或列显隐刷新过程中不处理
            if (getPageCache().get("DIM_SETTING") != null || getPageCache().get("setColumnVisble") != null) {
                return;
            }
            IDNumberTreeNode node = null;
            String number = changesign.substring(changesign.lastIndexOf('_') + 1);
            DynamicObject temp = (DynamicObject) this.getModel().getValue(changesign);
            if (null != temp) {

                String entityNum = DimEntityNumEnum.getEntieyNumByNumber(number);
                // 父成员重定向到明细成员
                node = AdjustDimRedirectHelper.getParentRedirectChildMember(getModelId(), entityNum, temp);

                // A parent member has already been redirected to a detail member at this point;
                // the corrective setValue calls below run between beginInit and endInit.
                getModel().beginInit();

                // Non-leaf or unknown members are cleared with a tip. For MyCompany the
                // related-entity variable is the only system variable allowed. A redirected member
                // replaces the chosen one.
                if (node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf()) {
                    // 我方组织只允许关联组织这一个系统变量
                    if (DimTypesEnum.MYCOMPANY.getNumber().equalsIgnoreCase(number)
                            && SystemVarsEnum.isDimVarsByNumber(node.getNumber()) && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                        this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("该成员无法用于分录解析。", "RptAdjustTemplateEditPlugin_48", "fi-bcm-formplugin",
                                            new Object[]{}));
                        this.getModel().setValue(changesign, null);
                        node = IDNumberTreeNode.NotFoundTreeNode;
                    } else if (node.getId() != temp.getLong("id")) {
                        this.getModel().setValue(changesign, node.getId());

                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择明细成员。", "RptAdjustOffsetPlugin_54", "fi-bcm-formplugin", new Object[]{}));
                    this.getModel().setValue(changesign, null);
                    node = IDNumberTreeNode.NotFoundTreeNode;
                }
                // A kept member is checked against every effective row. Rows whose account
                // validity list for this dimension excludes it, or whose catalog scope rejects it,
                // clear the value. Rows are reported as index + 1, e.g. sheet row 3 as 4.
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    IDNumberTreeNode finalNode = node;
                    // 校验各行科目的有效性维度是否包含所选成员
                    Set<Integer> effectRows = this.getRealEffectRows().stream().filter(row -> {
                        // An account without a member id, or without a validity list for the
                        // dimension, never rejects the member.
                        Cell accCell = this.getEffectiveSheet().getCell(row, createOrGetIndexMap().getOrDefault("Account", 0));
                        Long memId = LongUtil.toLong(accCell.getUserObject("membid"));
                        if (memId != 0L) {
                            Map<String, Set<String>> accountDimValMap = AccountMemberUtil.getNoParentAccountDimValNumberMapWithGlobalCache(memId, getModelId());
                            Set<String> scope = accountDimValMap.get(finalNode.getDimNumber());
                            if (!CollectionUtil.isEmpty(scope)) {
                                return !scope.contains(finalNode.getNumber());
                            }
                        }
                        return false;
                    }).map(i -> i + 1).collect(Collectors.toSet());
                    StringBuilder sb = new StringBuilder(16);
                    if (!CollectionUtil.isEmpty(effectRows)) {
                        node = IDNumberTreeNode.NotFoundTreeNode;
                        this.getModel().setValue(changesign, null);
                        sb.append(String.format(ResManager.loadKDString("通用维“%1$s %2$s”不满足第%3$s行的科目有效性，已经自动清除当前通用维数据。",
                            "RptAdjustOffsetPlugin_69", "fi-bcm-formplugin", new Object[]{}), number, finalNode.getNumber(), effectRows));
                    }
                    // 校验各行科目的维度范围配置是否包含所选成员
                    Set<Integer> scopeRows = this.getRealEffectRows().stream().filter(row -> {
                        // A row whose Account cell holds no member is checked with an empty
                        // account number.
                        String accountNum = "";

                        Cell accountCell = this.getEffectiveSheet()
                                .getCell(row, indexMap.get("Account"));
                        if (accountCell.getUserObject().getMemberFromUserObject() != null
                                && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
                            accountNum = (String) this.getEffectiveSheet()
                                    .getCell(row, indexMap.get("Account")).getUserObject("membnumber");
                        }
                        return !checkAccountDimScope(row, getCtx().getSctx().getDimensionByNumber(number).getNumber(), accountNum, Sets
                            .newHashSet(finalNode.getNumber()));
                    }).map(i -> i + 1).collect(Collectors.toSet());
                    if (!CollectionUtil.isEmpty(scopeRows)) {
                        node = IDNumberTreeNode.NotFoundTreeNode;
                        this.getModel().setValue(changesign, null);
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(String.format(ResManager.loadKDString("通用维“%1$s %2$s”不满足第%3$s行的分录分类有效维度组合配置，已经自动清除当前通用维数据。",
                            "RptAdjustOffsetPlugin_75", "fi-bcm-formplugin", new Object[]{}), number, finalNode.getNumber(), scopeRows));
                    }
                    // Both messages appear in one tip, separated by a line break.
                    if (sb.length() > 0) {
                        this.getView().showTipNotification(sb.toString());
                    }

                }

                this.getModel().endInit();
            }
            if (null == node)
                node = IDNumberTreeNode.NotFoundTreeNode;
            // The model's matching common entry receives the final member, or null when the value
            // was cleared.
            for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
                if (!com.getDimension().getNumber().equalsIgnoreCase(number))
                    continue;
                Member member = null;
                if (IDNumberTreeNode.NotFoundTreeNode != node) {
                    member = TemplateDimSettingUtil.convertMemberTree2Member(node,
                            DimensionServiceHelper.getDimMembEntityNumByDimNum(node.getDimNumber()));
                    member.setDimension(com.getDimension());
                }
                com.setMember(member);
                break;
            }
            // A change-type change resets rows through convertRowData. A currency change caches
            // its id ("0" when cleared), notifies the bottom page and refreshes the currency
            // columns.
            if ("ChangeType".equalsIgnoreCase(number)) {
                convertRowData(this.getRealEffectRows());
            } else if ("Currency".equalsIgnoreCase(number)) {
                // 返回币别
                getPageCache().put("currencyId", node == IDNumberTreeNode.NotFoundTreeNode ? "0" : node.getId().toString());
                this.sendMsg(this.getView(), new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "changeCurrency"));
                this.setColumnVisble();// 刷新币别相关列显隐(原币,本币,元,万元,多币别)
                this.cacheSpreadModel();
            }
            cacheAdjustModel(adjust);
        } else if (changesign.equals("ischeckolaporg")) {
            // ischeckolaporg is copied into the model's ignore-organization-structure flag.
            this.getAdjustModel().setIgnoreOrgStruct(((Boolean) this.getValue(changesign)));
            cacheAdjustModel(this.getAdjustModel());
        } else if (changesign.equals("bussnesstype")) {
            // Clearing the business type restores the old value.
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
                return;
            }
            String processNumber = null;
            BusinessTypeEnum newValue = BusinessTypeEnum.searchByName(e.getChangeSet()[0].getNewValue().toString());
            // The layer-level type sets process CADJ and the sub-level type sets ADJ; any other
            // value is reverted, leaving processNumber null.
            if (BusinessTypeEnum.ADJUSTLAYERLEVEL == newValue) {
                processNumber = "CADJ";
                this.getAdjustModel().setProcess(processNumber);
            } else if (BusinessTypeEnum.ADJUSTSUBLEVEL == newValue) {
                processNumber = "ADJ";
                this.getAdjustModel().setProcess(processNumber);
            } else {
                this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
            }
            if (newValue != null) {
                this.getModel().setValue("businesstypetext", newValue.getText());
                this.getAdjustModel().setBussnesstype(newValue.getName());
            }
            DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,name,number", new QFilter[]{
                    new QFilter("model", "=", getAdjustModel().getModelId()), new QFilter("number", "=", processNumber)});
            // When the process member exists, every Process common entry is rewritten, the model
            // is cached and adjust is set to null; the data-changed flag is cleared both before
            // and after the Process field is set.
            if (process != null) {
                this.getAdjustModel().getCommDimensionEntries().stream()
                        .filter(com -> com.getDimension().getNumber().equals("Process")).forEach(com -> {
                            com.getMember().setId(process.getLong("id"));
                            com.getMember().setNumber(process.getString("number"));
                            com.getMember().setName(process.getString("name"));
                        });
                cacheAdjustModel(this.getAdjustModel());
                // 清空adjust对象，重新加载自动更新当前业务流程维度对应的值
                adjust =null;
                // 设置业务流程成员前后都不标记为改变
                this.getModel().setDataChanged(false);
                this.getModel().setValue(sugarF7Key("bcm_processmembertree", "Process"), process);
                this.getModel().setDataChanged(false);
            }
            setTitle();
        } else if ("number".equals(changesign)) {
            // Number, name, balance type and template catalog changes are copied into the cached
            // adjustment model.
            this.getAdjustModel().setNumber(Objects.toString(e.getChangeSet()[0].getNewValue(), null));
            cacheAdjustModel(this.getAdjustModel());
        } else if ("name".equals(changesign)) {
            this.getAdjustModel().setName(Objects.toString(e.getChangeSet()[0].getNewValue(), null));
            cacheAdjustModel(this.getAdjustModel());
        } else if ("balancetype".equals(changesign)) {
            this.getAdjustModel().setBalancetype(Integer.parseInt(e.getChangeSet()[0].getNewValue().toString()));
            cacheAdjustModel(this.getAdjustModel());
        } else if ("templatecatalog".equals(changesign)) {
            Object catalogId = this.getValue("templatecatalog_id");
            this.getAdjustModel().setTemplatecatalog(catalogId == null ? null : catalogId.toString());
            cacheAdjustModel(this.getAdjustModel());
        }
        if ("linkagename".equals(changesign)
                || "linkagenumber".equals(changesign)
                || "multiplecurrencytext".equals(changesign)) {
            // 联动公式 多币别 下面几个字段不影响模型，不标记为编辑状态
        } else {
            setModifyStatus(true);
        }
    }

    private void convertRowData(List<Integer> effectRows) {
        // 批量处理
        Table<Integer, Integer, Object> groupDataTable = HashBasedTable.create();
        // Rows whose entry row type is not "2" get an empty value in column 0, applied in one
        // batch, followed by the after-event handling.
        effectRows.forEach(row -> {
            String entryrowtype = this.getAdjustSheetHandler().getCellValue(
                    row,
                    this.getAdjustSheetHandler().getAreaPositionManger().getColIndexBySign("entryrowtype"), String.class);
            if (!"2".equals(entryrowtype)) {
                groupDataTable.put(row, 0, "");
            }
        });
        this.handleMutiUpdateSummuryValue(groupDataTable);
        this.doAfterSpreadEventHandle();
    }

    private void bindCtrlMapping() {
        // Re-adds the dynamic F7 properties listed in the ";"-separated "f7MapFields" entry that
        // the entity type lacks; before initPageViewPanel writes that entry, nothing happens.
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            if (!props.containsKey(field)) {
                DataEntityUtils.addBasedataF7ToMainEntity(
                        (Container) this.getControl("fieldsetpanelap"), mainEntityType, field,
                        unpackEntityNumber(field), this.getModel(), this.getView());
            }
        }
    }

    /**
     * 解析实体编码
     */
    private String unpackEntityNumber(String f7Key){
        // Returns the key up to the last underscore; e.g. "a_b_c" gives "a_b".
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        // Builds a single-member selector for each "bcm_" control. The dimension id is looked up
        // in "f7KeyValueMap" by the key's trailing dimension number, and 0 or −1 leaves the
        // default control.
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith("bcm_")) {
            String dimNum = splitDimNumByF7key(ctrlKey);
            Map<String, Object> f7map = SerializationUtils.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
            long dimId = LongUtil.toLongNoThrow(f7map.get(dimNum));
            if (dimId == 0L || dimId == -1L) {
                return;
            }
            Dimension dim = this.getCtx().getSctx().getDimensionById(dimId);
            if (dim == null) {
                return;
            }
            SingleF7TypeEnum f7Type = AdjustDimRedirectHelper.getSingeF7Type(dim.getNumber());
            // Entity and audit-trail types are overridden the same way as in getSingeF7Type.
            if (PresetConstant.ENTITY_DIM.equals(dim.getNumber())) {
                f7Type = SingleF7TypeEnum.COMMON;
            } else if (PresetConstant.AUDITTRIAL_DIM.equals(dim.getNumber())) {
                f7Type = SingleF7TypeEnum.LEAF;
            }
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), this.getModelId(), dim.getId(), ctrlKey, this, false,
                    f7Type);
            // 设置调整维度范围
            sf7.setCustomFilter(
                    AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(this.getCtx(), this.getAdjustModel(), dim.getId(), false, true, qf -> {
                        dealSpecialDimensionFilter(dim.getNumber(), qf);
                    }));
            // 我方组织可选调整系统变量
            if ("MyCompany".equals(dim.getNumber())) {
                sf7.setSystemVariables(SystemVarsEnum.getAdjustVars());
            }
            e.setControl(sf7);
        }
    }

    @Override
    public void doClosedCallBack(ClosedCallBackEvent evt) {
        // Member selector results for process, entity or org actions are written into the selected
        // cell: a list selection as "name|number" of its first row, a data object as its id. Empty
        // results are ignored.
        super.doClosedCallBack(evt);
        String actionId = evt.getActionId();
        if (actionId.endsWith("process") || actionId.endsWith("entity") || actionId.equals("org")) {
            if (ObjectUtils.isEmpty(evt.getReturnData())) {
                return;
            }
            setModifyStatus(true);
            int row = this.getSpreadSelector().getStartRow();
            int col = this.getSpreadSelector().getStartCol();
            // 点成员选择器
            Object input;
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRow rows = ((ListSelectedRowCollection) evt.getReturnData()).get(0);
                input = rows.getName() + "|" + rows.getNumber();
            } else {
                DynamicObject dy = (DynamicObject) evt.getReturnData();
                input = dy.getLong("id");
            }
            this.handleUpdateCellvalue(row, col, input);
        } else if ("btn_sharesetting".equals(actionId)) {
            // 点共享分录设置
            this.showShareentirySettingTip(evt);
        } else if ("btn_shareentrysearch".equals(actionId)) {
            this.openShareAdjustPage(evt);
        } else if ("saveAsTmp".equals(actionId)) {
            // A saved template opens the template entry page with the current sheet and model
            // serialized.
            if (evt.getReturnData() != null) {
                DynamicObject obj = (DynamicObject) evt.getReturnData();
                FormShowParameter fs = new FormShowParameter();
                fs.setFormId("bcm_adjustoffset_common");
                fs.setCustomParam("adjusttmp_model", ObjectSerialUtil.toSerializedToDynaObj(obj));
                fs.setCustomParam("KEY_MODEL_ID", getModelId());
                fs.setCustomParam("model", getModelId());
                fs.setCustomParam("maxgroup", 0);
                fs.setCustomParam("entrysheet", toByteSerialized(this.getSpreadModel()));
                fs.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(this.getAdjustModel()));
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), fs);
                this.getView().showForm(fs);
            }
        } else if ("dim_setting".equals(actionId)) {
            // 打开通用维对话框
            dealDimSetting(evt);
            // Dimension settings are reloaded, and display values are restyled afterwards.
            refreshSheetStyle();
        } else if ("setstyle".equals(actionId)) {
            refreshSheetStyle();
            // 因为sheet可能发生变化，重新再设置一次样式
            refreshSheetPermStyle();
        } else if ("olaporg".equals(actionId)){
            // The storage-organization selector writes the chosen member number into the cell at
            // the selection start.
            int row = this.getSpreadSelector().getStartRow();
            int col = this.getSpreadSelector().getStartCol();
            this.getEffectiveSheet().getCell(row, col);
            DynamicObject result = (DynamicObject) evt.getReturnData();
            if(result != null){
                this.handleUpdateCellvalue(row, col, result.getString("number"));
            }
        }
    }

    protected void dealDimSetting(ClosedCallBackEvent evt) {
        // Only a returned model is applied. DIM_SETTING suppresses propertyChanged during the
        // reload, and the cached other-currency map is cleared first; rows are reset and olaporg
        // styling refreshed afterwards.
        if (evt.getReturnData() != null) {
            getPageCache().put("DIM_SETTING", "dimsetting");
            getPageCache().put("otherCurrencyMap", null);
            batchLoadAfterDimSettingSheet(this.getAdjustModel(), this.getEffectiveSheet(), (AdjustModel) evt.getReturnData());
            getPageCache().remove("DIM_SETTING");
            this.convertRowData(this.getRealEffectRows());
            // olap组织有输入的行刷新背景样式
            AdjustStyleBuildServiceHelper.refreshManualAdjustOlapOrgSpreadStyle(this.getAdjustSheetHandler(), this.getRealEffectRows(), olapOrg -> StringUtils
                    .isNotEmpty((String) this.getInputMemberReader().resolveInputValue("olaporg", olapOrg)));
        }
    }

    /**
     * 重新设置通用维
     * @param oldAdjustModel 原先界面模型的AdjustModel
     * @param oldSheet 原先界面模型的sheet
     * @param newAdjustModel 通用维设置后的AdjustModel
     */
    public void batchLoadAfterDimSettingSheet(AdjustModel oldAdjustModel, Sheet oldSheet, AdjustModel newAdjustModel) {
        // 原通用维成员id（不含组织）
        Map<String, Long> oldComMap = new HashMap<>(16);
        // Remembers the old common members by dimension number, Entity excluded, with 0 for empty
        // members.
        oldAdjustModel.getCommDimensionEntries().stream().filter(p -> !"Entity".equals(p.getDimension().getNumber())).forEach(p -> {
            Long l = oldComMap.put(p.getDimension().getNumber(), p.getMember() == null ? 0L : p.getMember().getId());
        });
        // 获取原先分录的用户对象
        LinkedHashMap<String, Map<String, Object>> oldEntryList = AdjustModelUtil.transSheetToEntry(oldSheet, false);
        Object value;
        // Effective rows and old entries are captured before the model is cleared and rebuilt.
        List<Integer> effectRows = this.getRealEffectRows();
        newAdjustModel.setSpreadJson(null);
        newAdjustModel.setData(null);
        // 先清空模型数据
        this.clearSpreadModel();
        // The new model becomes current, and the sheet is rebuilt over as many rows as the larger
        // of the two sheets.
        adjust = newAdjustModel;
        int maxRow = Math.max(oldSheet.getMaxRowCount(), this.getEffectiveSheet().getMaxRowCount());
        this.getAdjustSheetHandler().setMaxRow(maxRow);
        // 重置一下sheet,方便存入数据
        this.initPage();
        List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(50);
        // Rows 1 to maxRow inclusive are refilled column by column, currency excluded. On an
        // effective row, a column for a dimension that used to be common takes the old common
        // member, so an old common member 88 moved into the sheet fills 88 on every effective row;
        // other cells take their old values.
        for (int row = 1; row <= maxRow; row++) {
            boolean isEffectiveRow = effectRows.contains(row);
            String rowStr = Integer.toString(row);
            for (Map.Entry<String, Integer> p : this.getAreaPositionManger().createOrGetIndexMap().entrySet()) {
                // 币别不回填
                if("Currency".equals(p.getKey())){
                    continue;
                }
                // 有效性行+旧有通用维包含当前维 取用旧成员id，否则取用用户对象
                if (isEffectiveRow && oldComMap.containsKey(p.getKey())) {
                    value = oldComMap.get(p.getKey());
                } else {
                    // 这个value取到的是用户对象。此处赋值value不转id
                    value = oldEntryList.getOrDefault(rowStr, Collections.emptyMap()).get(p.getKey());
                }
                postDataInfoList.add(MapInitHelper.ofCvMap(row, p.getValue(), value));
            }
        }
        this.getAreaPositionManger().setSpreadManager(getSpreadModel(), true);
        this.handleUpdateMulvalueAfterEvent(postDataInfoList);
        this.setColumnVisble();
        // 缓存调整模型
        cacheAdjustModel(adjust);
    }

    /**
     * Type-ahead lookups are routed by the header's entitysign, the same way as spreadF7Click.
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // 判断下是多维还是运营组织
        Cell header = this.getHeader(args.getC());
        if (header == null) {
            return;
        }
        String entitySign = (String) header.getUserObject("entitysign");
        if ("olaporg".equals(entitySign)) {
            // 运营组织
            olapOrgSpreadF7LookUpData(args, header);
        } else {
            // 维度成员
            dimensionSpreadF7LookUpData(args, header);
        }
    }

    private void olapOrgSpreadF7LookUpData(LookUpDataArgs args, Cell header) {
        if (header == null) {
            return;
        }
        if (!this.getAdjustModel().isIgnoreOrgStruct()) {// 是否忽略组织结构
            this.getView().showTipNotification(ResManager.loadKDString("当前分录不支持单独调整入库组织。", "RptAdjustOffsetPlugin_73", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 增加过滤
        QFilter qfilter = new QFilter("parent", "=", this.getAdjustModel().getMergeId());
        // Results are capped at 10 and limited to children of the merge organization.
        args.setCountEnd(10);
        SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "adjustreport", "bcm_entitymembertree", "Entity", args, this.getModelId()
                , qfilter, MemberReader.findFyMemberById(getModelId(), getAdjustModel().getYearId()).getNumber(), this.getAdjustModel().getPeriodId() + "", true
                , this.getAdjustModel().getScenarioId() + "", false);
    }

    private void dimensionSpreadF7LookUpData(LookUpDataArgs args, Cell header) {
        if (header == null || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }
        String dimNum = header.getDimensions().get(0).getNumber();
        String entitysign = (String) header.getUserObject("entitysign");
        // Shared members are included only for Entity, MyCompany and InternalCompany. Currency
        // excludes DC, EC and PC, account and catalog limits use lookup mode, and dimensions other
        // than Entity that do not support redirection offer only leaf members.
        QFilter qfilter = AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(this.getCtx(),
                this.getAdjustModel(),
                MemberReader.getDimensionIdByNum(this.getCtx().getModelId(), dimNum), false,
                containShareDims.contains(dimNum),
                qf -> {
                    // 币别排除 DC、EC、PC
                    if ("Currency".equals(dimNum)) {
                        qf.and("number", "not in", new String[]{"DC", "EC", "PC"});
                    }
                    QFilter accountValFilter = getDimMapFilter(dimNum, args.getR(), true);
                    if (accountValFilter != null) {
                        qf.and(accountValFilter);
                    }
                    // 不支持重定向的维度只取明细成员
                    if (!"Entity".equalsIgnoreCase(dimNum) && AdjustDimRedirectHelper.isNoSupportRedirct(dimNum)) {
                        qf.and(new QFilter("isleaf", "=", "1"));
                    }
                    dealSpecialDimensionFilter(dimNum, qf);
                }
        );
        args.setCountEnd(10);
        // The final flag is false only for Entity-tree columns in related processes.
        SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "adjustreport", entitysign
                , dimNum, args, this.getModelId(), qfilter
                , MemberReader.findFyMemberById(getModelId(), getAdjustModel().getYearId()).getNumber()
                , this.getAdjustModel().getPeriodId() + "", true, this.getAdjustModel().getScenarioId() + "", !entitysign.equals("bcm_entitymembertree") || !OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess()));
    }

    // 子类实现扩展
    @SDKMark
    protected void dealSpecialDimensionFilter(String dimNum, QFilter filtdetail) {
        // Passes the model, scheme and process to the extension hook; outside template pages the
        // scenario, year, period and belonging organizations are added too.
        JSONObject _ctx = new JSONObject();
        _ctx.put("model", getCtx().getModelId());
        _ctx.put("cslscheme", getCtx().getCslId());
        _ctx.put("process", this.getAdjustModel().getProcess());
        if (!isAdjustTemplatePage()) {
            _ctx.put("scene", this.getCtx().getScenarioId());
            _ctx.put("year", this.getCtx().getFyId());
            _ctx.put("period", this.getCtx().getPeriodId());
            _ctx.put("belongorglist", this.getAdjustModel().getBelongOrgList());
            _ctx.put("belongorg", this.getAdjustModel().getBelongOrg());
        }
        AdjustPluginExtProxyUtil.processSpcManualSpreadDimensionFilterExt(_ctx, dimNum, filtdetail);
    }

    private void showShareentirySettingTip(ClosedCallBackEvent evt) {
        // Only OperationResult return values are shown.
        Object returnData = evt.getReturnData();
        if (returnData instanceof OperationResult) {
            OperationResult handleShare = (OperationResult) returnData;
            // 简单提示
            ShowOperationMsgUtil.showOperationResultMulti(handleShare, "", this.getView(), null);
        }
    }

    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Nothing opens for a null result or for the adjustment already open; the returned value
        // is cast to a Long id.
        if (returnData == null || ((Long) returnData).longValue() == this.getAdjustModel().getId()) {
            return;
        }
        new OpenAdjustPage(returnData).openPage();
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The template catalog selector lists only catalogs of this model with catalog type "3" or
        // parent id 0. Non-admins also lose catalogs whose permission class gives them no access
        // or read-only access.
        super.beforeF7Select(evt);
        String f7Key = evt.getProperty().getName();
        if (f7Key.equalsIgnoreCase("templatecatalog")) {
            PermClassCache.cachePermission(getPageCache(),
                    "bcm_templatecatalog",
                    String.valueOf(this.getModelId()));

            QFilter model = new QFilter("model", "=", this.getModelId());
            QFilter type = new QFilter("catalogtype", "=", "3")
                    .or("parent.id", "=", 0L);
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
            QFilter finalFilters = model.and(type);
            if (!isAdmin) {
                // 可查看和无权限的数据
                Set<Long> noWritePermIds = PermClassCache.getPermClassIds(this.getModelId(),
                        "bcm_templatecatalog", new DataTypeEnum[]{
                                DataTypeEnum.NO, DataTypeEnum.READ
                        });
                finalFilters.and("id", "not in", noWritePermIds);
            }
            evt.setCustomQFilters(Collections.singletonList(finalFilters));
        } else {
            // Single-member selectors get the dimension scope filter plus the extension filter.
            if (evt.getSource() instanceof BasedataEditSingleMemberF7) {
                BasedataEditSingleMemberF7 sf7 = (BasedataEditSingleMemberF7) evt.getSource();
                evt.getCustomQFilters().add(AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(getCtx(), this.getAdjustModel(), sf7.getDimId(), true, true, qf -> {
                    dealSpecialDimensionFilter(sf7.getDimNumber(), qf);
                }));
            }
        }
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        // The mycompany field offers the adjustment system variables.
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        if ("mycompany".equals(f7Key)) {
            // 内部单位是默认本单位
            f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
        }
    }

    /**
     * 获取指定维度按照科目带出来的维度值
     */
    private QFilter getDimMapFilter(String dimNumber, int row, boolean isLookUp) {
        // Account columns are limited by the catalog's account filter. Other dimensions are
        // limited to the union of members tied to the row's account and members allowed by
        // matching catalog configurations; an empty union, or no account header, returns null and
        // sets no limit.
        QFilter qFilter = null;
        if ("Account".equals(dimNumber)) {
            qFilter = AdjustCatalogHelper.getAccountFilterByCatalog(this.getPageCache(), this.getAdjustModel(), isLookUp);
        } else {
            Cell c = this.getHeaderBySignAndRow("bcm_accountmembertree", row);
            if (c != null) {
                UserObject userObject = c.getUserObject();
                Long membid = (Long) userObject.get("membid");
                long modelId = this.getModelId();
                Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(membid, modelId, null);
                Set<Long> memberIds = new HashSet<Long>(16);
                Collection<Long> dimIds = accountDimValMap.get(dimNumber);
                if (dimIds != null) {
                    memberIds.addAll(dimIds);
                }

                memberIds.addAll(getAccountCatalogScopeMemberIds(row, membid, dimNumber));

                if (!memberIds.isEmpty()) {
                    qFilter = new QFilter("id", "in", memberIds);
                }
            }

        }
        return qFilter;
    }

    private Set<Long> getAccountCatalogScopeMemberIds(int row, Long accountId, String dimNum) {
        // Matches catalog configurations for the account against the common members, which exclude
        // the target dimension and keep the first on duplicates, overridden by the row's own
        // non-zero sheet members. The result unites the target dimension's members from every
        // match, e.g. {1, 2} and {3} give {1, 2, 3}. A match without that dimension returns an
        // empty set.
        Set<Long> result = new HashSet<>(16);

        List<Map<String, Set<Long>>> configs = AdjustCatalogHelper.filterConfigByDimMemberId(this.getPageCache(), this.getAdjustModel(), MapInitHelper.ofMap("Account", accountId));

        Map<String, Long> dimMemberMap = this.getAdjustModel().getCommDimensionEntries().stream().filter(comDim -> {
            return comDim.getDimension() != null && comDim.getMember() != null && !comDim.getDimension().getNumber().equals(dimNum);
        }).collect(Collectors.toMap(k -> k.getDimension().getNumber(), v -> v.getMember().getId(), (v1, v2) -> v1));

        this.getAdjustModel().getSpreadDimensionEntries().forEach(entry -> {
            if (entry.getDimension() != null && !entry.getDimension().getNumber().equals(dimNum)) {
                Integer index = createOrGetIndexMap().get(entry.getDimension().getNumber());
                if (index != null) {
                    Long memberId = LongUtil.toLong(this.getEffectiveSheet().getCell(row, index).getUserObject("membid"));
                    if (memberId != 0L) {
                        dimMemberMap.put(entry.getDimension().getNumber(), memberId);
                    }
                }
            }
        });

        List<Map<String, Set<Long>>> matchConfigs = AdjustCatalogHelper.filterConfigByDimMember(configs, dimMemberMap);
        for (Map<String, Set<Long>> m : matchConfigs) {
            Set<Long> members = m.get(dimNum);
            if (members == null) {
                return new HashSet<>(16);
            }
            result.addAll(members);
        }

        return result;

    }

    @Override
    protected void afterF7ValueChanged(Cell newCell) {
        // Any F7 change in the sheet marks the page modified.
        this.setModifyStatus(true);
    }


    /**
     * 初始化整个视图内容
     */
    private void initPageViewPanel() {
        // Rebuilds the fieldset metadata through addF7Items and caches its "bcm_" keys joined by
        // ";", e.g. "k1;k2", for bindCtrlMapping.
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        addF7Items((ContainerAp) fieldsetpanelap);
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (ap.getKey().startsWith("bcm_")) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
    }


    /**
     * 从调整方案获取默认维度, 初始化第一层的编辑
     */
    private void initDefaultFirstMemberFromModel() {
        // Entity is always skipped, and InterCompany only when intercompany entities are not
        // enabled, because && binds tighter than ||. Empty members are skipped but leave the
        // advanced panel expanded.
        boolean isContainEmptyDim = false;
        for (CommDimensionEntry e : this.getAdjustModel().getCommDimensionEntries()) {
            // 本单位和对方单位使用外层的单选界面
            if (DimTypesEnum.ENTITY.getNumber().equals(e.getDimension().getNumber()) || DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && !QueryDimensionServiceHelper.checkIcEnt(this.getAdjustModel().getModelId())) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            if (e.getMember() == null) {
                isContainEmptyDim = true;
                continue;
            }
            IDNumberTreeNode tree = MemberReader.findMemberById(this.getAdjustModel().getModelId(), entityNum, Long.valueOf(e.getMember().getId()));
            DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
            memberDyna.set("id", tree.getBaseTreeNode().getId());
            memberDyna.set("number", tree.getNumber());
            memberDyna.set("name", tree.getName());
            this.getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
        }

        // 表头维度存在隐藏使用默认成员，做一次隐藏维度所在列的单独赋值
        this.getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            // Hidden dimension columns that have a default member fill their locked copy field.
            if (colmun.isHidden() && colmun.getDim() != null && colmun.getDefaultValue() != null) {
                String entityNum = DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber());
                IDNumberTreeNode tree = BcmThreadCache.findNodeById(this.getCurModelNumber(), colmun.getDim().getNumber(), LongUtil.toLong(colmun.getDefaultValue()));
                DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
                memberDyna.set("id", tree.getBaseTreeNode().getId());
                memberDyna.set("number", tree.getNumber());
                memberDyna.set("name", tree.getName());
                this.getModel().setValue(sugarF7Key(entityNum, colmun.getDim().getNumber()), memberDyna);
            }
        });


        ((AdvContainer) this.getControl("advconap1")).setCollapse(!isContainEmptyDim);
    }

    private void addF7Items(ContainerAp<Container> pageviewpanel) {
        // The merge node is not shown, and InterCompany is dropped when intercompany entities are
        // not enabled. Time, scenario and process fields go last, and Currency is locked except in
        // RAdj. Hidden dimension columns get locked copy fields. Each field's dimension number
        // maps to its dimension id in "f7KeyValueMap" for onGetControl.
        Map<String, Object> f7KeyValueMap = new HashMap<>(this.getAdjustModel().getCommDimensionEntries().size());
        AdjustOffsetHelper.getLockedF7(this.getAdjustModel().getProcess());
        List<ControlAp<?>> lockedItems = new ArrayList<>();
        for (CommDimensionEntry e : this.getAdjustModel().getCommDimensionEntries()) {
            if ("bcm_mergenode".equals(e.getNumber())) {
                // 合并节点先不用在这里显示
                continue;
            }
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !QueryDimensionServiceHelper.checkIcEnt(this.getAdjustModel().getModelId())) {
                continue;
            }
            EntryFieldAp f7Field = buildF7FieldAp(e.getDimension());
            // 时间维度、场景维度和过程维度要放在后面，默认隐藏
            if ("Period".equals(e.getDimension().getNumber()) || "Year".equals(e.getDimension().getNumber()) || "Scenario".equals(e.getDimension().getNumber()) || "Process".equals(e.getDimension().getNumber())) {
                lockedItems.add(f7Field);
                f7Field.setVisible("");
            } else if ("Currency".equals(e.getDimension().getNumber())) {
                // 锁定币别维度
                f7Field.setLock("RAdj".equalsIgnoreCase(getAdjustModel().getProcess()) ? "" : "new,edit,view");
                pageviewpanel.getItems().add(f7Field);
            } else {
                pageviewpanel.getItems().add(f7Field);
            }
            Dimension dim = this.getCtx().getSctx().getDimensionByNumber(e.getDimension().getNumber());
            if (dim != null) {
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), dim.getId());
            }

        }
        //时间维度和场景维度后面放到一起
        pageviewpanel.getItems().addAll(lockedItems);

        // 补充列头扩展部分， 编辑界面有部分与列头维度一致并加锁，列头默认值Key修改后该处也要同时更新
        this.getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            if (colmun.isHidden() && colmun.getDim() != null) {
                EntryFieldAp f7FieldCopy = buildF7FieldAp(new kd.fi.bcm.business.template.model.Dimension(colmun.getDim(), DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber())));
                f7FieldCopy.setLock("new,edit,view");
                pageviewpanel.getItems().add(f7FieldCopy);
                Dimension dim = this.getCtx().getSctx().getDimensionByNumber(colmun.getDim().getNumber());
                if (dim != null) {
                    f7KeyValueMap.put(splitDimNumByF7key(f7FieldCopy.getKey()), dim.getId());
                }

            }
        });

        this.getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));

    }

    private EntryFieldAp buildF7FieldAp(kd.fi.bcm.business.template.model.Dimension dim) {
        // Builds a left-aligned basedata field without quick add, bound to the dimension's member
        // entity and showing name and number.
        EntryFieldAp f7Field = new EntryFieldAp();
        BasedataField basedata = new BasedataField();
        // 不查看基础资料 viewDetail = false
        basedata.setViewDetail(false);
        f7Field.setName(new LocaleString(dim.getName()));
        String f7key = AdjustShowStyleNewController.buildF7Key(dim);
        f7Field.setKey(f7key);
        f7Field.setLabelDirection("v");
        f7Field.setField(basedata);
        f7Field.setQuickAddNew(false);
        f7Field.setFieldTextAlign("left");
        f7Field.setAlignSelf("left");
        f7Field.setTextAlign("left");
        f7Field.setFontSize(12);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("1px");
        margin.setRight("0px");
        margin.setLeft("0px");
        margin.setTop("0px");
        style.setMargin(margin);
        f7Field.setStyle(style);
        f7Field.setHidden(isConmmonF7Hidden());
        basedata.setDisplayProp("name,number");
        basedata.setKey(dim.getMemberEntityNumber());
        basedata.setBaseEntityId(dim.getMemberEntityNumber());
        f7Field.setField(basedata);
        // A user-defined dimension setting whose p1 is true changes the field's visibility
        // setting.
        if (queryUserDefineDimSet(dim.getNumber()).p1) {
            f7Field.setVisible("");
        }
        return f7Field;
    }

    protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum) {
        // Reads the user-defined dimension setting for this model and permission class.
        return AdjustmentServiceHelper.getUserDefineDimSet(this.getAdjustModel().getModelId(), dimNum, this.getAdjustModel().getPermClass());
    }

    /**
     * 通用F7是否隐藏
     */
    protected boolean isConmmonF7Hidden() {
        // Subclasses can hide the common F7 fields by returning true.
        return false;
    }

    /**
     * Joins entity number and dimension number with "_" in lower case under the English locale;
     * e.g. ("bcm_currencymembertree", "Currency") gives "bcm_currencymembertree_currency".
     * unpackEntityNumber and splitDimNumByF7key split such keys at the last underscore.
     */
    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // 不要修改这个规则
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }


    /**
     * Returns the text after the last underscore, or the whole key when it has none.
     */
    private String splitDimNumByF7key(String f7key) {
        return f7key.substring(f7key.lastIndexOf('_') + 1);
    }


    @Override
    protected boolean isUserDefineDimension(String memberEntityNumber) {
        // User-defined dimensions are recognized by the prefix of their member entity number.
        return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
    }

    public BigDecimal getZoom() {
        // The zoom comes from the zoomChange custom parameter, e.g. "1.25"; an absent or empty
        // value means 1.
        String zoom = (String) this.getView().getFormShowParameter().getCustomParam("zoomChange");
        if (StringUtils.isNotEmpty(zoom)) {
            return new BigDecimal(zoom);
        }
        return BigDecimal.ONE;
    }


    /**
     * 缩放事件触发
     *
     * @param zoomChange 缩放比例
     */
    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // Forwards the zoom to the bottom template page.
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "zoomChange", zoomChange);
        sendMsg(this.getView(), com);
    }


    @Override
    public void registerListener(EventObject evt) {
        // Registers the catalog F7 listener that beforeF7Select relies on, the page buttons of the
        // ten linkage tabs on link pages, and the permission class filter.
        super.registerListener(evt);
        BasedataEdit bdEdit = this.getControl("templatecatalog");
        if(bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }
        if (isLinkPage()){
            addClickListeners("pageup1", "pageup2","pageup3","pageup4","pageup5","pageup6","pageup7","pageup8","pageup9","pageup10",
                    "pagedown1", "pagedown2","pagedown3","pagedown4","pagedown5","pagedown6","pagedown7","pagedown8","pagedown9","pagedown10");
        }
        BasedataEdit permissionClass =  this.getControl("permclass");
        if (permissionClass != null){
            PermClassEntityHelper.setPermClassFilter(permissionClass, getModelId());
        }
    }

    @Override
    protected void dealUpdateValue(Cell selectCell) {
        // The helper computes the dependent cell updates, which are written through the sheet
        // handler before amounts are recalculated and the row is marked changed.
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> cellValues = AdjustOffsetHelper.dealCellUpdateValue(getAdjustModel(), selectCell, indexmap, sheet, "adjustreport", this.getClientViewProxy(), null);
        cellValues.forEach(cell ->
                getAdjustSheetHandler().setCellValue(cell.get(SpreadProperties.UpdataValueMethod.R.k()), cell.get(SpreadProperties.UpdataValueMethod.C.k()), cell.get(SpreadProperties.UpdataValueMethod.V.k())));
        recalMoneyFromCache();
        addChangeDataSign(selectCell.getRow());
    }

    @Override protected void RemoveOrAddRowCol(NotifyEvent e) {
        // Row or column changes mark the page modified and recompute amounts.
        super.RemoveOrAddRowCol(e);
        setModifyStatus(true);
        calMoney();
    }

    @Override protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        // After rows are added, style is repaired from the first added row for as many rows as
        // were added; e.g. [6, 7] repairs two rows starting at 6.
        super.handleDealCol2RowAfterEvent(e);
        if (EventConstant.ActionName.ADD_ROW == e.getActionName()) {
            AdjustStyleBuildServiceHelper.repairManualSpreadStyle(getAdjustSheetHandler(), getAdjustModel(), (int)((AskExcuteInfo)e.getSource()).getOperationdata().get(0), ((AskExcuteInfo)e.getSource()).getOperationdata().size());
        }
        setColumnVisble();
    }



    @Override protected void afterSubmit() {
        // After submit the panel is hidden, the bottom page is locked and the split page is
        // refreshed; back unlocks the bottom page and shows the panel again; ratify only hides it.
        setReportPanel(true);
        CommandParam com=new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", true);
        sendMsg(getView(), com);
        CommandParam refreshCom=new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "refresh");
        AdjustWebSocketCommandProcessor.sendCommandParam(refreshCom.getReceiver(), refreshCom.getReceiver(), getSpiltScreanPageId(), getSpiltScreanPageId(), refreshCom);
    }

    @Override protected void afterBack() {
        setReportPanel(false);
        CommandParam com=new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", false);
        sendMsg(getView(), com);
    }

    @Override protected void afterRatify() {
        setReportPanel(true);
    }

    private boolean isMultipleCurrency() {
        // Multi-currency applies when conversion is on, or when either the form parameter or the
        // model sets multiplecurrency to "1".
        return isConvert() || "1".equals(getFormCustomParam("multiplecurrency")) || "1".equals(getAdjustModel().getMultiplecurrency());
    }

    @Override public List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        // Collects currency numbers from keys such as "rate_USD" or "debit_USD" in first-seen
        // order without repeats, skipping numbers unknown to the model. With
        // isIncludeDefaultCurrency, the organization currency for the cached selectOrgId, yearId
        // and perioId is appended, and those entries must be numeric.
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Set<String> numberSet = new LinkedHashSet<>();
        for (Map.Entry<String, Integer> item : indexmap.entrySet()) {
            String key = item.getKey();
            if (key != null && (key.startsWith("rate_") || key.startsWith("credit_") || key.startsWith("debit_")
                || key.startsWith("summoney_"))) {
                String[] split = key.split("_");
                if (split != null && split.length > 1) {
                    numberSet.add(key.split("_")[1]);
                }
            }
        }
        List<DimMember> memberList = new ArrayList<DimMember>(10);
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        if (!numberSet.isEmpty()) {
            for (String curNum : numberSet) {
                IDNumberTreeNode orgNode = MemberReader.findCurrencyMemberByNum(modelNumber, curNum);
                if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
                    continue;
                }
                kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
                DimMember memb = new DimMember(orgNode.getName(), curNum, null, dim);
                memb.setId(orgNode.getId());
                memberList.add(memb);
            }
        }
        if (isIncludeDefaultCurrency) {
            DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.valueOf(Long.parseLong(getPageCache().get("selectOrgId"))),
                Long.valueOf(Long.parseLong(getPageCache().get("yearId"))),
                Long.valueOf(Long.parseLong(getPageCache().get("perioId"))));
            long id = defaultCurrency.getLong("id");
            String name = defaultCurrency.getString("name");
            String number = defaultCurrency.getString("number");
            kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
            DimMember memb = new DimMember(name, number, null, dim);
            memb.setId(id);
            memberList.add(memb);
        }
        return memberList;
    }

    @Override protected boolean isCalcBefore() {
        return isMultipleCurrency();
    }

    @Override protected boolean isMultiCurrencySave() {
        return isMultipleCurrency();
    }

    private void lockSingleSelectCell(SpreadPostDataInfo data){
        // Locks the selected cell when the column-1 value of the first selected row has no "-" or
        // contains the run of "=" characters; a null value, or a dash without that run, leaves it
        // unlocked.
        int rowIdx = (int) data.getSelRows().get(0);
        Cell cell =  getEffectiveSheet().getCell(rowIdx,1);
       if (cell.getValue() != null){
           String value = cell.getValue().toString();
           if (value.contains("-") && !value.contains("==============="))
               return;
       }else{
           return;
       }

        List<Map<String, Object>> cells = new ArrayList<>(10);
        Map<String, Object> cel = new HashMap<>(16);
        cel.put(SpreadProperties.LockCellMethod.R.k(), data.getSelRows().get(0));
        cel.put(SpreadProperties.LockCellMethod.C.k(), data.getSelCols().get(0));
        cel.put(SpreadProperties.LockCellMethod.RC.k(), 1);
        cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
        cells.add(cel);
        SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
    }

    @Override protected void handleCellSelectEvent(NotifyEvent e){
        // Only link pages react. After a debit/credit sort a read-only tip is shown, and the
        // header row is ignored; otherwise the cell is locked and its linkage details are shown.
        super.handleCellSelectEvent(e);
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
        if (isLinkPage()){
            if ("1".equals(getPageCache().get("sortFlag"))){
                this.getView().showTipNotification(ResManager.loadKDString("借贷排序后进入只读状态。刷新或重新打开后，才可编辑", "RptAdjustOffsetPlugin_46", "fi-bcm-formplugin"));
                return;
            }
            if ((int) data.getSelRows().get(0) == 0)
                return;
            lockSingleSelectCell(data);
            viewDimensionInfo(data.getSelRows());
        }
    }

    public void viewDimensionInfo(List<Integer> rowList){
        // Clears the ten linkage entries and the description, then reads adjustment data from the
        // column-0 cell of the first selected row. Mappings are found through the data's
        // linksource ids: none hides the tabs and clears the fields, and several are cached for
        // paging.
        Cell cell = getEffectiveSheet().getCell(rowList.get(0),0);
        this.getModel().deleteEntryData("entity1");
        this.getModel().deleteEntryData("entity2");
        this.getModel().deleteEntryData("entity3");
        this.getModel().deleteEntryData("entity4");
        this.getModel().deleteEntryData("entity5");
        this.getModel().deleteEntryData("entity6");
        this.getModel().deleteEntryData("entity7");
        this.getModel().deleteEntryData("entity8");
        this.getModel().deleteEntryData("entity9");
        this.getModel().deleteEntryData("entity10");
        this.getModel().setValue("linkagedescription", null);
        Map<String, Object> adjust = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
        if (adjust != null){
            getView().setVisible(Boolean.TRUE, new String[] { "tabap"});
            getView().setVisible(Boolean.FALSE, new String[] { "picflex"});
            DynamicObjectCollection dataColl = QueryServiceHelper.query(
                    "bcm_rptadjustdata", "id,linksource,account", new QFilter("id","=", adjust.get("id")).toArray());
            long mappingentryId = 0L;
            Set<Long> sourceSet = new HashSet<>(16);
            for (DynamicObject dynamicObject : dataColl) {
                mappingentryId = dynamicObject.getLong("linksource");
                sourceSet.add(mappingentryId);
            }
            DynamicObjectCollection mappingColl = QueryServiceHelper.query("bcm_linkagemapping",
                    "id,name,number,description,entryentity.id", new QFilter("entryentity.id", "in", sourceSet).toArray());
            if (mappingColl.isEmpty()){
                String[] items = new String[10];
                for (int i = 0; i < 10; i++){
                    items[i] = "tag" + (i + 1);
                }
                getView().setVisible(Boolean.FALSE, items);
                getView().setVisible(Boolean.FALSE, new String[] { "tabap"});
                getView().setVisible(Boolean.TRUE, new String[] { "picflex"});
                IDataModel model = getModel();
                model.setValue("linkagenumber", null);
                model.setValue("linkagename", null);
                model.setValue("linkagedescription", null);
                return;
            }
            DynamicObject mappingObj = mappingColl.get(0);
            boolean single = false;
            if (mappingColl.size() == 1){
                single = true;
            } else {
                IPageCache pageCache = getPageCache();
                List<DynamicObject> dyList = new ArrayList<>(10);
                dyList.addAll(mappingColl);
                pageCache.put("dyList", toByteSerialized(dyList));
                pageCache.put("currentID", mappingObj.get("id").toString());
            }
            initTag(mappingObj, single);
        } else {
            getView().setVisible(Boolean.FALSE, new String[] { "tabap"});
            getView().setVisible(Boolean.TRUE, new String[] { "picflex"});
            IDataModel model = getModel();
            model.setValue("linkagenumber", null);
            model.setValue("linkagename", null);
            model.setValue("linkagedescription", null);
        }
    }

    private void initTag(DynamicObject mappingObj, boolean single) {
        IDataModel model = getModel();
        // Fills the header fields and appends the disabled label when status is "0". It then loads
        // every mapping with the same number in this model and scenario and groups their rows by
        // group number.
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_linkagemapping",
                "id,name,number,description,status", new QFilter("id","=", mappingObj.get("id")).toArray());
        model.setValue("linkagename", queryOne.get("name"));
        model.setValue("linkagenumber", queryOne.get("number") +
                ("0".equals(queryOne.getString("status"))?ResManager.loadKDString("(已禁用)", "RptAdjustOffsetPlugin_47", "fi-bcm-formplugin"):""));
        model.setValue("linkagedescription", queryOne.get("description"));
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("id", "in", LinkageMappingServiceHelper.queryIds(getModelId(), getScenarioId()));
        qf.add("number","=",queryOne.get("number"));

        DynamicObjectCollection viewData = QueryServiceHelper.query("bcm_linkagemapping",
                LinkageMappingServiceHelper.getQuerySelectFields(), qf.toArray());
        HashMap<Long, List<DynamicObject>> groupMap = new HashMap<>(16);
        HashMap<Long, String> groupNameMap = new HashMap<>(16);
        for (DynamicObject toViewSource : viewData) {
            long groupnum = toViewSource.getLong("entryentity.groupnum");
            String groupName = toViewSource.getString("entryentity.groupname");
            groupNameMap.put(groupnum, groupName);

            List<DynamicObject> dataSet;
            if ((dataSet = groupMap.get(groupnum)) == null){
                dataSet = new ArrayList<>(10);
            }
            // The row of the mapping in use goes first, and its tab is activated.
            if (toViewSource.get("entryentity.id").equals(mappingObj.get("entryentity.id"))){
                dataSet.add(0, toViewSource);
                Tab tab = this.getControl("tabap");
                tab.activeTab("tag" + groupnum);
            } else {
                dataSet.add(toViewSource);
            }
            groupMap.put(groupnum, dataSet);
        }
        List<String> pageItem = new ArrayList<>(16);
        List<String> visibleItem = new ArrayList<>(16);
        List<String> disVisibleItem = new ArrayList<>(16);
        // Tabs 1 to 10 are shown only for group numbers that are present; page buttons are enabled
        // only when several mappings exist.
        for (int i = 1; i <= 10; i++) {
            if (!groupMap.containsKey((long) i)) {
                disVisibleItem.add("tag"+i);
            } else {
                visibleItem.add("tag" + i);
                visibleItem.add("pageup" + i);
                visibleItem.add("pagedown" + i);
            }
            pageItem.add("pageup" + i);
            pageItem.add("pagedown" + i);
        }

        if (!disVisibleItem.isEmpty()) {
            getView().setVisible(Boolean.FALSE, disVisibleItem.toArray(new String[0]));
        }
        if (!visibleItem.isEmpty()) {
            getView().setVisible(Boolean.TRUE, visibleItem.toArray(new String[0]));
        }
        getView().setEnable(!single, pageItem.toArray(new String[0]));

        // Tab captions take the group names.
        for (Map.Entry<Long, String> entry : groupNameMap.entrySet()) {
            TabPage page = this.getControl("tag" + entry.getKey());
            page.setText(new LocaleString(entry.getValue()));
        }

        fillEntryDataForTag(groupMap);
    }

    private void fillEntryDataForTag(HashMap<Long, List<DynamicObject>> groupMap) {
        // Each group rebuilds entry "entity" plus the group number, with fields suffixed the same
        // way; e.g. group 3 fills source3 and operator3 in entity3.
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> valueSet = entry.getValue();
            int rowCount = 0;
            Long groupKey = entry.getKey();
            this.getModel().deleteEntryData("entity" + groupKey);
            for (DynamicObject rowData : valueSet) {
                this.getModel().createNewEntryRow("entity" + groupKey);
                DynamicObject entryRow = this.getModel().getEntryRowEntity("entity" + groupKey, rowCount++);
                entryRow.set("source" + groupKey, rowData.get("entryentity.dimshow"));
                entryRow.set("operator" + groupKey, rowData.get("entryentity.operator"));
                entryRow.set("weight" + groupKey, rowData.get("entryentity.weight"));
                entryRow.set("linkagetype" + groupKey, rowData.get("entryentity.linkagetype"));
            }
            getView().updateView("entity" + groupKey);
        }
    }



    @Override public void actionSave(String spreadJson) {
        // Times the base save for the metrics record, then refreshes visibility and columns; when
        // canCloseWindow is "true" the page is marked unmodified and closed.
        long start = System.currentTimeMillis();
        super.actionSave(spreadJson);
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.ADJUST_ENTRY_SAVE,
            ImmutableMap.of("modelId", this.getModelId() + "", "Entity",
                this.getAdjustModel().getMergeId() + "", "number", this.getAdjustModel().getNumber(),
                "sceneId", this.getAdjustModel().getScenarioId() + "", "year",
                this.getAdjustModel().getYearId() + "", "PERIOD",
                this.getAdjustModel().getPeriodId() + ""), System.currentTimeMillis() - start);
        setVisible();
        setColumnVisble();
        if ("true".equals(this.getPageCache().get("canCloseWindow"))){
            setModifyStatus(false);
            this.getView().close();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releasing the page also closes its split page.
        super.pageRelease(e);
        closeSpiltScreanPage();
    }

    /**
     * 关闭{@link RptAdjustOffsetPlugin}界面时，关闭分屏穿透界面。
     */
    void closeSpiltScreanPage() {
        // Sends closeSpiltScreanPage only while the split page is alive.
        if (isSpiltScreanModel()) {
            CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "closeSpiltScreanPage");
            AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(),
                    getSpiltScreanPageId(), getSpiltScreanPageId(), com);
        }
    }

    private void showShareOrgPage(AbstractFormPlugin plugin, long modelId, CloseCallBack callback, Map<String, Object> commonDim){
        // The prepared map becomes the dialog's custom parameters before the dimension and model
        // keys are added; a model without an Entity dimension only gets a tip.
        IFormView view = plugin.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_multif7_adjshareorg");
        formShowParameter.setCustomParams(commonDim);
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id",
                QFilter.of("model = ? and number = ?", modelId, PresetConstant.ENTITY_DIM).toArray());
        if (queryOne == null){
            view.showTipNotification(ResManager.loadKDString("未找到组织维度。", "CslSchemeUtils_10", "fi-bcm-formplugin"));
            return;
        }
        formShowParameter.setCustomParam("dimensionid", queryOne.getLong("id"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(modelId));
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(callback);
        view.showForm(formShowParameter);
    }

    @Override
    public boolean isSpiltScreanModel() {
        // Split-screen mode needs both the split view within this view's scope and a live web
        // socket for that page, user, tenant and account.
        String newSpiltScreanPageId=this.getSpiltScreanPageId();
        return this.getView().getView(newSpiltScreanPageId) != null
                && BcmWebSocketManger.isWSAlive(BcmWebSocketManger.buildWSIdentifytype(
                "bcm_adjustoffset_bottom", RequestContext.getOrCreate().getAccountId(),
                RequestContext.getOrCreate().getTenantId(), RequestContext.getOrCreate().getUserId(), newSpiltScreanPageId));
    }
}
