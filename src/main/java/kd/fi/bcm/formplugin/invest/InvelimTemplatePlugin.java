/*
 * Backs the investment elimination template bill form. Each entry row carries display columns for
 * dimensions, and clicks on them open a single-member picker or a multi-member float-scope picker;
 * closedCallBack writes the picked value into the display column and into the member field or the
 * serialized dimfloatscope package. Scenario and effective-period sub-entries are edited through
 * dialogs and kept as serialized page-cache values; checkMutiBalance and dealEffectiveBeforeSave
 * turn those values back into entry rows. The process combo is kept in step with the process
 * field. After a successful save, the code resets linked investment relations, sets the template
 * catalog and writes operation logs.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.New;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.formula.model.DimFloatScopePackage;
import kd.fi.bcm.business.adjust.util.DimensionFloatScopeUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.invest.InvElimTemplateService;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.collections.CollectionUtils;

/**
 * 股权投资-合并抵消模板
 */
public class InvelimTemplatePlugin extends AbstractBaseFormPlugin implements IBillPlugin {


    /**
     * 合抵模板--分录ID--，用于后台与服务端传值
     */
    private static final String CTL_ENTRYENTITY = "invelimtplentry";

    /**
     * 合抵模板--分录  -- 字段维度缓存数据，加快服务端与客户端的数据交互
     */
    private static final String CACHE_DIM = "cache_dim";
    /**
     * Page-cache key for the serialized map of default member ids per entry field.
     * geneDimDefaultId fills it once per page and reads it back on later calls.
     */
    private static final String CACHE_DEFAULT_DIM = "cache_default_dim";
    /**
     * 合抵模板--分录  -- 字段 规则公式
     */
    private static final String CTL_RULEEXPR = "ruleexpr";
    /**
     * 合抵模板--分录  -- 字段 规则公式（部门）
     */
    private static final String CTL_RULEEXPRDEPT = "ruleexprdept";
    /**
     * 合抵模板--分录  -- 字段 描述
     */
    private static final String CTL_DESCRIPTION = "description";
    /**
     * 合抵模板--分录  -- 字段 数据源
     */
    private static final String CTL_DATASORT = "datasource";
    /**
     * 合抵模板--分录  -- 字段 准则
     */
    private static final String CTL_MULTIGAAP = "multigaap";
    /**
     * 合抵模板--分录  -- 字段 数变类型
     */
    private static final String CTL_CHANGETYPE = "changetype";
    /**
     * 合抵模板--分录  -- 字段  会计科目
     */
    private static final String CTL_ACCOUNT = "account";
    /**
     * 合抵模板--分录  -- 字段  我司（暂用）
     */
    private static final String CTL_MYCOMPANY = "commycompany";

    /**
     * 合抵模板--分录  -- 字段  内部单位（未用）
     */
    private static final String CTL_INTERCOMPANY = "comintercompany";
    /**
     * 合抵模板--字段-- 编码
     */
    private static final String BILLNO = "billno";
    /**
     * 合抵模板--字段-- 名称
     */
    private static final String NAME = "name";

    /**
     * 合抵模板--字段 场景
     */
    public static final String SCENARIOSET = "scenarioset";

    /**
     * Key of the scenario sub-entry. checkMutiBalance rebuilds its rows from the SCENARIOSET page
     * cache before save or audit, so the cache, not the grid, decides what gets stored.
     */
    public static final String SCENARIOS = "scenarios";
    /**
     * 合抵模板--字段 有效期间
     */
    private static final String ctr_effectivetext = "effectivetext";
    /**
     * Page-cache key holding a JSON map from "groupKey@yearId@applytype@yearscope" to a set of
     * period ids. It is passed to the effective-period dialog so the dialog opens with the current
     * selection.
     */
    private static final String ctr_effectivedata = "effectivedata";
    private static final String ctr_effectivecache = "effectivecache";

    /**
     * 有效期间弹窗的回调标识
     */
    public static final String EXPIRED_PERIOD = "expiredPeriod";

    /**
     * 合抵模板--分录  -- 有效期间分录
     */
    private static final String ctr_effective = "effective";
    /**
     * Field name of a member's code, used in process and None-member queries.
     */
    public static final String NUMBER = "number";

    /**
     * 用于缓存，维度编码和维度字段内码之间的对应
     * { userdefine1 : 'Dim001$' }
     */
    private final Map<String, String> dimKeys = new HashMap<>();
    /**
     * 用于匹配维度映射字段与userdefine内码之间的对应
     * { dim1 : 'userdefine1' }
     */
    private final Map<String, String> userdefineMap2Nums = new HashMap<>();
    /**
     * 方案上下文
     */
    private SchemeContext schemeCtx;

    /**
     * 构造函数
     * 目的：初始化维度关系连接
     */
    public InvelimTemplatePlugin() {

        // Maps each entry field key to the page key that the single-member F7 in onGetControl is
        // built with. Most keys map to themselves; datasource maps to datasort.
        dimKeys.put("entity", "entity");
        dimKeys.put("mycompany", "mycompany");
        dimKeys.put("internalcompany", "internalcompany");
        dimKeys.put("process", "process");
        dimKeys.put("changetype", "changetype");
        dimKeys.put("audittrail", "audittrail");
        // The data source field is stored as datasource, but its dimension is mapped as datasort,
        // so both spellings are needed.
        dimKeys.put("datasource", "datasort");
        dimKeys.put("multigaap", "multigaap");
        // The userdefine slots start empty. getDimKeyCache fills each one with the code of the
        // model's user-defined dimension for that slot, and adds a matching "<slot>name" key.
        dimKeys.put("userdefine1", "");
        dimKeys.put("userdefine2", "");
        dimKeys.put("userdefine3", "");
        dimKeys.put("userdefine4", "");
        dimKeys.put("userdefine5", "");
        dimKeys.put("userdefine6", "");

        // Translates the mapped field dimN returned by
        // DimensionServiceHelper.getDimensionNumMapped into the entry field userdefineN.
        // getDimKeyCache uses it to pick the slot for each user-defined dimension.
        userdefineMap2Nums.put("dim1", "userdefine1");
        userdefineMap2Nums.put("dim2", "userdefine2");
        userdefineMap2Nums.put("dim3", "userdefine3");
        userdefineMap2Nums.put("dim4", "userdefine4");
        userdefineMap2Nums.put("dim5", "userdefine5");
        userdefineMap2Nums.put("dim6", "userdefine6");

    }

    /**
     * 固定的列字段 { 显示列编码：Pair( 维度映射字段  ,  单成员字段) }
     * 用于关联维度与列之间的关系
     */
    public final static Map<String, Pair<String, String>> masScheduleMapping = new HashMap<>();
    /**
     * Field keys of the company dimensions, matching the single-member fields in
     * masScheduleMapping.
     */
    public static final String MYCOMPANY = "mycompany";
    public static final String INTERCOMPANY = "internalcompany";

    static {
        // p1 is the field name passed to SchemeContext.getDimensionByField to find the dimension.
        // p2 is the entry field that stores the chosen single member id. A column whose dimension
        // is missing from the model is hidden in initComboItems.
        masScheduleMapping.put("accountmuti", Pair.onePair("account", "account"));// 全开维度
        masScheduleMapping.put("changetypemuti", Pair.onePair("changetype", "changetype"));// 全开维度
        masScheduleMapping.put("mycompanymuti", Pair.onePair("mycompany", "mycompany"));// 全开维度
        masScheduleMapping.put("audittrailmuti", Pair.onePair("audittrail", "audittrail"));// 全开维度
        // The data source column looks up its dimension as datasort, but stores the member in the
        // datasource field. propertyChanged maps the datasort dimension back to this
        // datasourcemuti key.
        masScheduleMapping.put("datasourcemuti", Pair.onePair("datasort", "datasource"));
        masScheduleMapping.put("multigaapmuti", Pair.onePair("multigaap", "multigaap"));
        masScheduleMapping.put("internalcompanymuti", Pair.onePair("internalcompany", "internalcompany"));// 全开维度

        // User-defined columns use dimN both as the display key and as the mapped field. The
        // member is stored in the matching userdefineN field.
        masScheduleMapping.put("dim1", Pair.onePair("dim1", "userdefine1"));// 全开维度
        masScheduleMapping.put("dim2", Pair.onePair("dim2", "userdefine2"));// 全开维度
        masScheduleMapping.put("dim3", Pair.onePair("dim3", "userdefine3"));// 全开维度
        masScheduleMapping.put("dim4", Pair.onePair("dim4", "userdefine4"));// 全开维度
        masScheduleMapping.put("dim5", Pair.onePair("dim5", "userdefine5"));// 全开维度
        masScheduleMapping.put("dim6", Pair.onePair("dim6", "userdefine6"));// 全开维度
    }

    /**
     * 国际化信息
     *
     * @return
     */
    private OpNameMultiLangEnumBridge getOperationSave() {
        // Multi-language name logged after a successful save.
        return new OpNameMultiLangEnumBridge("新增保存", "InvelimTemplatePlugin_0", "fi-bcm-formplugin", "Add Save");
    }

    /**
     * 国际化信息
     *
     * @return
     */
    private OpNameMultiLangEnumBridge getOperationDelete() {
        // Multi-language name logged after a delete, whether it succeeded or failed.
        return new OpNameMultiLangEnumBridge("删除", "InvelimTemplatePlugin_1", "fi-bcm-formplugin", "Delete");
    }

    /**
     * 国际化信息
     *
     * @return
     */
    private String getOperationCopy() {
        // Localized "copy" text.
        return ResManager.loadKDString("复制", "InvelimTemplatePlugin_2", "fi-bcm-formplugin");
    }

    /**
     * 国际化信息
     *
     * @return
     */
    private String getOperationStstusSuccess() {
        // Localized success suffix passed to writeOperationLog after save and delete.
        return ResManager.loadKDString("成功", "InvelimTemplatePlugin_3", "fi-bcm-formplugin");
    }

    /**
     * 国际化信息
     *
     * @return
     */
    private String getOperationStstusFail() {
        // Localized failure suffix, used only when a delete operation fails.
        return ResManager.loadKDString("失败", "InvelimTemplatePlugin_4", "fi-bcm-formplugin");
    }

    /**
     * 初始化
     * */
    @Override
    public void initialize() {
        // Runs before the other events of the request, so the leaf-only single-member F7 types are
        // registered before onGetControl builds any picker.
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Passes every field key currently in dimKeys. Right after construction these are the 14
        // fixed keys, and each is mapped to SingleF7TypeEnum.LEAF so only leaf members can be
        // picked.
        asMapF7toType(new ArrayList<>(dimKeys.keySet()), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        // The scenario text is made mandatory on the control here. beforeDoOperation sets it again
        // on the control and on the entity property before save or audit.
        TextEdit scenarioset = (TextEdit) getView().getControl("scenarioset");
        scenarioset.setMustInput(true);
    }


    /**
     * 目的：绑定单维度的弹窗属性
     *
     * @param beforeF7SelectEvent f7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Two F7 fields get extra filtering here; other fields keep only the base class behaviour.
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        // The float scope picker lists only dimensions of the current model, minus those that
        // DimensionFloatScopeUtil reports as unsupported for the investment function type.
        if ("floatscope".equals(f7Key)) {// 浮动范围
            QFilter modelFilter = new QFilter("model", "=", getModelId())
                    .and(new QFilter("number", "not in", DimensionFloatScopeUtil.getNoSupportDimensionSet(AdjustFunctionTypeEnum.FUNC_INV)));
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(modelFilter);
            // Shows a localized caption in place of the default list title.
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("浮动范围", "InvelimTemplatePlugin_12", "fi-bcm-formplugin"));
        } else if ("invrelatypebase".equals(f7Key)) {
            // 【股权关系类型】 按照模型及启用状态过滤
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The relation-type picker receives the model, the fixed process code "Adj" and a flag
            // to show the change type. It also gets a filter that keeps only enabled relation
            // types of this model.
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setCustomParam("process", "Adj");
            formShowParameter.setCustomParam("isShowChangeType", true);
            QFilter modelFilter = new QFilter("model", "=", getModelId());
            modelFilter.and(new QFilter("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode()));
            beforeF7SelectEvent.addCustomQFilter(modelFilter);
        }
    }


    /**
     * 注册html相关交互事件
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // Each listener registered here routes its events to click, itemClick or beforeF7Select in
        // this class.
        super.registerListener(e);
        // These text fields act as links: click opens the formula editor, the larger text editor,
        // the scenario dialog or the effective-period dialog.
        this.addClickListeners(CTL_RULEEXPR, CTL_RULEEXPRDEPT, CTL_DESCRIPTION, SCENARIOSET, ctr_effectivetext);
        this.addItemClickListeners("tbmain");
        // Without these before-F7 listeners, beforeF7Select would not run for floatscope and
        // invrelatypebase, and their pickers would show unfiltered lists.
        MulBasedataEdit f7 = (MulBasedataEdit) getControl("floatscope");
        f7.addBeforeF7SelectListener(this);
        BasedataEdit f7Relation = (BasedataEdit) getControl("invrelatypebase");
        f7Relation.addBeforeF7SelectListener(this);

        // Every dimension display column becomes clickable. click decides per row whether to open
        // a single-member or a multi-member picker.
        masScheduleMapping.keySet().forEach(this::addClickListeners);
        // Limits the adjustment catalog picker to catalogs of the current model.
        AdjustCatalogUtil.setAdjustCatalogFilter((BasedataEdit) getControl("adjustcatalog"), String.valueOf(getModelId()));
    }

    /**
     * 值改变 事件
     * 目标：视图-模型层 数据交互
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so for entry fields rowIndex is the row
        // that changed.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (StringUtils.isEmpty(key)) {
            return;
        }

        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // When a dimension is added to or removed from the row's float scope, the display column
        // and member value for that dimension are cleared, because a single member and a scope
        // cannot both apply.
        if ("floatscope".equals(key)) {
            // 处理浮动范围，自动清空增减的维度对应的列
            Set<Long> oldValueSet = changeData.getOldValue() == null ? Collections.emptySet()
                    : ((DynamicObjectCollection) changeData.getOldValue()).stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Set<Long> newValueSet = changeData.getNewValue() == null ? Collections.emptySet()
                    : ((DynamicObjectCollection) changeData.getNewValue()).stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toSet());
            // Derives the column key from the mapped field: datasort becomes datasourcemuti, other
            // system dimensions get the suffix "muti", and user-defined dimensions keep dimN. The
            // XOR picks dimensions present on only one side: with old {A,B} and new {B,C}, the
            // columns of A and C are cleared and B is kept.
            SchemeContext.getInstanceThreadCahce(getModelId()).getDimensions().forEach(dim -> {
                String colKey = "datasort".equals(dim.getFieldmapped()) ? "datasourcemuti" : dim.getFieldmapped() + (dim.isIssys() ? "muti" : "");
                if (masScheduleMapping.containsKey(colKey) && oldValueSet.contains(dim.getId()) ^ newValueSet.contains(dim.getId())) {
                    // Both the display text and the stored member id are cleared, so a stale
                    // member cannot survive behind an empty column.
                    getModel().setValue(colKey, null, rowIndex);
                    getModel().setValue(masScheduleMapping.get(colKey).p2, null, rowIndex);
                }
            });
        } else if (changeData.getNewValue() == null && masScheduleMapping.containsKey(key)) {
            // 当维度显示列清空时，连带清空该维度的浮动范围
            Dimension dim = getSchemeCtx().getDimensionByField(masScheduleMapping.get(key).p1);
            if (dim != null)
                changeRowDimFloatScopePackage(dim, null, rowIndex);
        } else if (CTL_ACCOUNT.equals(key)) {
            DynamicObject account = (DynamicObject) getModel().getValue(CTL_ACCOUNT, rowIndex);
            if (account != null) {
                long accId = account.getLong("id");
                Map<String, Set<Long>> map = AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), getPageCache());
                Map<String, String> dimNumberMap = getDimNumberMap();
                for (Map.Entry<String, String> entry : dimNumberMap.entrySet()) {
                    setDimMemFilter(rowIndex, map, entry.getKey(), entry.getValue());
                }
            }
        } else if ("cb_process".equals(key)) {

            // An empty process selection is refused by putting the old value back. Otherwise the
            // first character of the combo value, which is the index char set in initProcessCombo,
            // is turned back into a process code, and the process field is set to the matching
            // member.
            String newvalue = changeData.getNewValue() == null ? null : changeData.getNewValue().toString();
            if (newvalue == null || newvalue.isEmpty()) {
                getModel().setValue("cb_process", changeData.getOldValue());
                return;
            }
            DynamicObject process = getProcess(getModelId(), InvProcessEnum.getNumber(changeData.getNewValue().toString().charAt(0)));
            if (process != null) {
                getModel().setValue("process", process.getLong("id"));
            }

        } else if ("adjustment".equals(key)) {
            // Switching adjustment rebuilds the combos. Off: the process combo is enabled and
            // reset to an EOE/EJE process. On: the process is forced to ERAdj when that member
            // exists.
            boolean isAdjust = (boolean) changeData.getNewValue();
            initComboItems();
            if (!isAdjust) {
                getView().setEnable(true, "cb_process");
                // setDefaultProcess returns "EJE" when neither process exists, so in that case the
                // combo still gets the EJE index without a process member behind it.
                String number = setDefaultProcess(getModelId());
                getModel().setValue(("cb_process"), InvProcessEnum.getIndex(number));
            } else {
                //生成调整分录，流程默认为 ERAdj
                DynamicObject process = getProcess(getModelId(), "ERAdj");
                if (process != null) {
                    getModel().setValue("process", process.getLong("id"));
                    getModel().setValue(("cb_process"), InvProcessEnum.getIndex(process.getString("number")));
                }

            }

        } else if ("isonlylinked".equals(key)) {
            // Only shows a hint; turning the flag on does not change any data here.
            boolean isonlylinked = (boolean) changeData.getNewValue();
            if (isonlylinked) {
                String msg = ResManager.loadKDString("启用成功后，请在合并所有权设置界面进行关联。", "InvelimTemplatePlugin_7", "fi-bcm-formplugin");
                getView().showSuccessNotification(msg, 3000);
            }
        } else if (CTL_DESCRIPTION.equals(key) || CTL_RULEEXPR.equals(key) || CTL_RULEEXPRDEPT.equals(key)) {
            // 已启用的单据的是不能清空，只能更新
            if (BillStatus.C.name().equals(getBillStatus()) && StringUtils.isEmpty((String) changeData.getNewValue()) && changeData.getOldValue() != null) {
                getModel().setValue(key, changeData.getOldValue());
            }

        } else if (SCENARIOSET.equals(key)) {
            // Clearing the scenario text removes the cached items and all scenario rows, so
            // checkMutiBalance has nothing to rebuild at save.
            if (StringUtils.isBlank((String) getModel().getValue(SCENARIOSET))) {
                getPageCache().remove(SCENARIOSET);
                getModel().deleteEntryData(SCENARIOS);
            }
        } else if (ctr_effectivetext.equals(key)) {
            // Clearing the effective-period text drops the cached period map and the effective
            // rows, so the dialog next opens empty.
            if (StringUtils.isBlank((String) getModel().getValue(ctr_effectivetext))) {
                getPageCache().remove(ctr_effectivedata);
                getModel().deleteEntryData(ctr_effective);
            }
        }
    }

    /**
     * 获取会计科目相关联的维度
     *
     * @return Map<维度编码, 成员列编码>
     */
    private Map<String, String> getDimNumberMap() {
        // The map's keys are dimension codes and its values are entry fields. Data source and GAAP
        // are always included, change type only when the model has that dimension, and
        // user-defined dimensions only for slots that hold a code in the dim-key cache.
        Map<String, String> dimNumberMap = new HashMap<>();
        dimNumberMap.put(DimTypesEnum.DATASORT.getNumber(), CTL_DATASORT); // 数据源
        dimNumberMap.put(DimTypesEnum.MULTIGAAP.getNumber(), CTL_MULTIGAAP);// 核算准则
        if (isExistChangeTypeDimension()) {
            dimNumberMap.put(DimTypesEnum.CHANGETYPE.getNumber(), CTL_CHANGETYPE);// 数变类型
        }

        Map<String, String> dimKeyCache = getDimKeyCache();
        // Unlike the loops in afterLoadData and geneDimDefaultId, an empty slot here is skipped
        // instead of ending the loop.
        for (int i = 1; i <= 6; i++) {
            String userDefinedIndex = "userdefine" + i;
            String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if (StringUtils.isNotEmpty(userDefinedNumber)) {
                dimNumberMap.put(userDefinedNumber, userDefinedIndex);
            }
        }

        return dimNumberMap;
    }

    /**
     * 设置成员过滤器
     *
     * @param rowIndex    行索引
     * @param map         取数后的维度值Map
     * @param dimNumber   维度编码
     * @param relationKey 成员列编码
     */
    private void setDimMemFilter(int rowIndex, Map<String, Set<Long>> map, String dimNumber, String relationKey) {
        // If the account's map has no entry for this dimension, nothing changes. Otherwise the
        // leaf members among the allowed ids are read.
        Collection<Long> dataSortIds = map.get(dimNumber);
        if (dataSortIds != null) {
            QFilter idFilter = new QFilter("id", "in", dataSortIds);
            QFilter leafFiler = new QFilter("isleaf", "=", "1");
            String dsEntityId = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
            DynamicObjectCollection dync = QueryServiceHelper.query(dsEntityId, "id,name,number,isleaf", new QFilter[]{idFilter, leafFiler});
            // Exactly one allowed leaf is filled in. With several leaves, or none, the current
            // member is kept only if it is among them, so an empty result clears any member the
            // row had.
            if (dync.size() == 1) {
                // 如果只存在唯一子节点，直接回填
                DynamicObject dynamicObject = dync.get(0);
                getModel().setValue(relationKey, dynamicObject.getLong("id"), rowIndex);
            } else {
                // 如果不止一个子节点，校验当前成员是否在可选的叶子节点中
                DynamicObject dyn = (DynamicObject) getModel().getValue(relationKey, rowIndex);
                if (dyn != null) {
                    long id = dyn.getLong("id");
                    List<Long> ids = dync.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                    // Example: allowed leaves {11, 12} and the row holds 13, so the cell is
                    // cleared. If the row holds 12, it stays.
                    if (!ids.contains(id)) {
                        getModel().setValue(relationKey, null, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 获取成员过滤器
     *
     * @param dimNumber 维度编码
     * @param accKey    会计科目字段标识
     * @return QFilter
     */
    private QFilter getDimMapFilter(String dimNumber, String accKey) {
        // Reads the account on the grid's current row, not on a passed row. Returns null when
        // there is no account or the account has no mapping for the dimension, and click then adds
        // no extra restriction.
        IDataModel model = getModel();
        int index = model.getEntryCurrentRowIndex(CTL_ENTRYENTITY);
        DynamicObject acct = (DynamicObject) model.getValue(accKey, index);
        if (acct != null) {
            long accId = acct.getLong("id");
            Map<String, Set<Long>> map = AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), getPageCache());
            Collection<Long> ids = map.get(dimNumber);
            if (ids != null) {
                return new QFilter("id", "in", ids);
            }
        }
        return null;
    }


    /**
     * 行新增操作
     *
     * @param e 事件参数
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model = getModel();
    }

    /**
     * 从已存在单据复制到新建单据后，对部分字段做初始化
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill gets its name with the suffix "copy"; all other copied fields are left as
        // copied.
        super.afterCopyData(e);
        IDataModel model = getModel();
        String name = model.getDataEntity(true).getString(NAME);
        model.setValue("name", name + "copy");
    }

    /**
     * 单据加载后
     *
     * @param e 事件参数
     */
    public void afterLoadData(EventObject e) {
        // Rebuilds the combos and shows the stored process in cb_process. When no process is
        // stored, it picks ERAdj or an EOE/EJE process from the adjustment flag. For bills in
        // status C, it also fills empty user-defined members with defaults and saves.
        IDataModel model = getModel();
        String status = (String) model.getValue("billstatus");
        initComboItems();
        //设置流程默认值
        Object object = getModel().getValue("process");
        if (object != null) {
            char index = InvProcessEnum.getIndex(((DynamicObject) object).getString("number"));
            getModel().setValue("cb_process", index);
            // Showing the stored process in the combo is display only, so the dirty flag is reset
            // to keep the bill from counting as changed.
            getModel().setDataChanged(false);
        } else {
            boolean isGenerate = (boolean) getModel().getValue("adjustment");
            DynamicObject process;
            if (isGenerate) {
                process = getProcess(getModelId(), "ERAdj");
            } else {
                // Both codes go into one "in" query, so the single row returned may be either EOE
                // or EJE.
                process = getProcess(getModelId(), "EOE", "EJE");
            }

            if (process != null) {
                char index = InvProcessEnum.getIndex(process.getString("number"));
                getModel().setValue("cb_process", index);
                getModel().setValue("process", process.getLong("id"));
            }
        }
        if ("C".equals(status)) {
            int entryRowCount = model.getEntryRowCount(CTL_ENTRYENTITY);
            boolean modify = false;
            Map<String, String> dimDefaultId = null;
            DynamicObject modelDyn = (DynamicObject) model.getValue("model");
            if (entryRowCount > 0) {
                Map<String, String> dimKeys = getDimKeyCache();
                // The loop ends at the first slot without a dimension code, so slots are assumed
                // to be filled from userdefine1 upward without gaps.
                for (int i = 1; i <= 6; i++) {
                    String value = dimKeys.get("userdefine" + i);
                    if (!StringUtils.isNotEmpty(value))
                        break;
                    // Only row 0 is checked. When it is empty, the default member is written into
                    // every row that has no member yet.
                    if (model.getValue("userdefine" + i, 0) == null) {
                        // 已启用单据的空自定义维度回填默认成员并保存
                        for (int j = 0; j < entryRowCount; j++) {
                            // Default members are looked up only when some row needs one, and only
                            // once per load, because the map is reused for the later slots.
                            if (dimDefaultId == null)
                                dimDefaultId = geneDimDefaultId(modelDyn);
                            // Rows that already have a member are not touched, and slots with no
                            // default member are left empty.
                            if (Objects.nonNull(dimDefaultId.get("userdefine" + i)) && model.getValue("userdefine" + i, j) == null) {
                                model.setValue("userdefine" + i, Long.valueOf(dimDefaultId.get("userdefine" + i)), j);
                                modify = true;
                            }
                        }
                    }

                }
            }
            // Saved straight through SaveServiceHelper, not through the form's save operation, so
            // beforeDoOperation checks and afterDoOperation logging do not run for this write.
            if (modify) {
                SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity(true)});
            }
        }

    }

    /**
     * 获取默认维度成员
     *
     * @param modelDyn 模型对象
     * @return 以字段标识为key ， 成员id为value
     */
    private Map<String, String> geneDimDefaultId(DynamicObject modelDyn) {
        // Builds, once per page, a map from entry field to the id of its default leaf member:
        // "Actual" for data source and "PRCGAAP" for GAAP when the model supports them, "MCNone"
        // and "ICNone" for the companies, and "<code>None" for each user-defined dimension. Later
        // calls deserialize the cached map.
        String defaultCache = getPageCache().get(CACHE_DEFAULT_DIM);
        Map<String, String> dimDefaultId;
        if (StringUtils.isEmpty(defaultCache)) {
            boolean isspptdatasort = modelDyn.getBoolean("isspptdatasort");
            boolean isspptmultrule = modelDyn.getBoolean("isspptmultrule");
            dimDefaultId = new HashMap<>();
            Long modelId = modelDyn.getLong("id");
            QFilter modelFilter = QFilter.of("model = ?", modelId);
            if (isspptdatasort) {
                QFilter numberFilter = QFilter.of("number = ?", "Actual");
                numberFilter.and("isleaf", "=", "1");
                DynamicObject queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.DataSort.getMemberTreemodel(), "id", numberFilter.and(modelFilter).toArray());
                if (queryOne != null)
                    dimDefaultId.put("datasource", queryOne.getString("id"));
            }
            if (isspptmultrule) {
                QFilter numberFilter = QFilter.of("number = ?", "PRCGAAP");
                numberFilter.and("isleaf", "=", "1");
                DynamicObject queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.MultiGAAP.getMemberTreemodel(), "id", numberFilter.and(modelFilter).toArray());
                if (queryOne != null)
                    dimDefaultId.put("multigaap", queryOne.getString("id"));
            }
            DynamicObject mcBaseMember = QueryServiceHelper.queryOne(SysDimensionEnum.MyCompany.getMemberTreemodel(), "id", new QFilter[]{
                    new QFilter(NUMBER, "=", "MCNone").and("model", "=", modelId)});
            if (mcBaseMember != null) {
                dimDefaultId.put("mycompany", mcBaseMember.getString("id"));
            }
            DynamicObject icBaseMember = QueryServiceHelper.queryOne(SysDimensionEnum.InternalCompany.getMemberTreemodel(), "id", new QFilter[]{
                    new QFilter(NUMBER, "=", "ICNone").and("model", "=", modelId)});
            if (icBaseMember != null) {
                dimDefaultId.put("internalcompany", icBaseMember.getString("id"));
            }
            // Reads CACHE_DIM directly, so getDimKeyCache must have filled it first. afterLoadData
            // calls getDimKeyCache before reaching this point.
            String cacheDim = getPageCache().get(CACHE_DIM);
            Map<String, String> dimKeys = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cacheDim);
            for (int i = 1; i <= 6; i++) {
                String value = dimKeys.get("userdefine" + i);
                // Stops at the first user-defined slot without a code. Example: a slot holding
                // "UD1" looks for the leaf member "UD1None" in the user-defined member tree of
                // this model.
                if (!StringUtils.isNotEmpty(value)) break;
                QFilter numberFilter = QFilter.of("number = ?", value + "None");
                numberFilter.and("isleaf", "=", "1");
                DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id", numberFilter.and(modelFilter).toArray());

                if (queryOne != null) {
                    dimDefaultId.put("userdefine" + i, queryOne.getString("id"));
                }
            }
            // Cached even when some defaults are missing. A missing entry means that field gets no
            // default in afterLoadData.
            getPageCache().put(CACHE_DEFAULT_DIM, toByteSerialized(dimDefaultId));
        } else {
            dimDefaultId = (Map<String, String>) deSerializedBytes(defaultCache);
        }
        return dimDefaultId;
    }

    /**
     * 事件：获取控件
     * 目的：缓存控件
     *
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Does nothing until CACHE_DIM has been filled. Keys unknown to getDimKeysFromCache are
        // left to the framework.
        String f7Key = e.getKey();
        String cacheDim = getPageCache().get(CACHE_DIM);
        if (!StringUtils.isEmpty(cacheDim)) {
            Map<String, String> dimKeys = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cacheDim);
            // The page key comes from the cached dim-key map, for example datasource maps to
            // datasort and userdefineN maps to its dimension code.
            String pagekey = dimKeys.get(f7Key);
            if (!getDimKeysFromCache().containsKey(f7Key)) {// 不存在维度关系
                return;
            }
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            // One single-member F7 is built per key and kept in cacheControls, so repeated lookups
            // in the request reuse it.
            Control ctrl = cacheControls.get(f7Key);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                // The picker's before-select handler covers every registered key, so the base
                // class can apply its member rules in one place.
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), pagekey, f7Key,
                        ev -> this.getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);
                f7.setDisplayProp("name");

                Map<String, Object> customData = f7.getCustomData();
                if (customData == null) {
                    customData = new HashMap<>();
                    f7.setCustomData(customData);
                }
                // Shared members are left out of the single-member picker.
                customData.put("isContainShare", false);
                e.setControl(f7);
                cacheControls.put(f7Key, f7);
            }
        }

    }

    /**
     * 点击新增操作（触发创建新的数据包）
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Uses the model and template catalog passed by the bar_new button. Without a model id
        // nothing is set, and the combos and default process stay uninitialised.
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("model");
        Object templateCatalog = formShowParameter.getCustomParam("templateCatalog");
        if (modelId == null) {
            return;
        }
        IDataModel iDataModel = getModel();
        iDataModel.setValue("model", modelId);
        iDataModel.setValue("templatecatalog", templateCatalog);
        initComboItems();//初始化流程下拉数据
        // Must run after initComboItems so cb_process already has items when the default index is
        // written.
        setDefaultProcess(modelId);
    }

    /**
     * 把Dy 转成List
     *
     * @param dynamicObjects
     * @return
     */
    private List<Map<String, Object>> cvtDyToList(DynamicObjectCollection dynamicObjects) {
        // The maps use the keys id, scope and isexcept, the same shape the scenario dialog returns
        // and checkMutiBalance reads back.
        List<Map<String, Object>> selecteditems = new ArrayList<>(16);
        dynamicObjects.forEach(dy -> {
            selecteditems.add(MapInitHelper.ofMap("id", dy.getLong("scenariomeb.id"), "scope", dy.getString("scenarioscope"), "isexcept", dy.getString("isexcept")));
        });
        return selecteditems;
    }

    /**
     * 初始化：流程控件及维度列
     */
    private void initComboItems() {
        // Fills the process combo and the link-create-type combo. Then, for each display column,
        // shows it with the dimension's name as header and makes it mandatory when the model has
        // that dimension, and otherwise hides it.
        initProcessCombo();
        InvElimTemplateService.initLinkCreateTypeCombo(this.getView());

        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());

        EntryGrid grid = (EntryGrid) getControl(CTL_ENTRYENTITY);
        masScheduleMapping.forEach((field, pair) -> {
            Dimension dimension = schemeContext.getDimensionByField(pair.p1);
            if (dimension != null) {
                grid.setColumnProperty(field, "header", new LocaleString(dimension.getName()));
                grid.setMustInput(field, true);
                getView().setVisible(true, field);
            } else {
                getView().setVisible(false, field);
                grid.setMustInput(field, false);
            }
            // The underlying member field is never mandatory, because the visible display column
            // carries the requirement.
            grid.setMustInput(pair.p2, false);
        });

    }

    /**
     * 初始化流程下拉框
     */
    private void initProcessCombo() {
        // Each item shows "code name" and stores the single index char from
        // InvProcessEnum.getIndex as text. propertyChanged later reads it back with charAt(0).
        ComboEdit ce = (ComboEdit) getControl("cb_process");
        List<ComboItem> items = new ArrayList<>(10);
        InvElimTemplateService.getProcessCombo(getModelId(), (number, name) -> items.add(new ComboItem(new LocaleString(number + " " + name), InvProcessEnum.getIndex(number) + "")));
        ce.setComboItems(items);
    }

    /**
     * 打开有效期间F7
     *
     * @param key
     */
    private void openExpiredDateF7(String key) {
        // A model id of 0 means no model is set, so only a tip is shown. Otherwise the modal opens
        // with the cached period JSON, and its result comes back in closedCallBack under
        // EXPIRED_PERIOD.
        long modelIdl = getModelId();
        if (0 == modelIdl) {
            getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "ConvertSettingPlugin_9", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_expire_date_f7");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("有效期间", "ConvertSettingPlugin_28", "fi-bcm-formplugin"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdl);
        formShowParameter.setCustomParam("entryId", key);

        String data = getPageCache().get(ctr_effectivedata);
        if (!StringUtils.isEmpty(data)) {
            formShowParameter.setCustomParam("effective", data);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, EXPIRED_PERIOD);
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * 设置流程默认值
     *
     * @param modelId
     * @return
     */
    public String setDefaultProcess(Long modelId) {
        // Sets both the combo index and the process member when an EOE or EJE leaf exists, and
        // returns its code.
        DynamicObject process = getProcess(modelId, "EOE", "EJE");
        if (process != null) {
            String number = process.getString("number");
            char index = InvProcessEnum.getIndex(number);
            getModel().setValue("cb_process", index);
            getModel().setValue("process", process.getLong("id"));
            return process.getString("number");
        } else {
            // Falls back to "EJE" without touching the fields when no matching process member
            // exists.
            return "EJE";
        }
    }

    /**
     * 获取流程
     *
     * @param modelId
     * @return
     */
    public DynamicObject getProcess(Long modelId, String... processNumber) {
        // Looks for leaf process members of the model whose code is in the given list. queryOne
        // returns one matching row, or null when none matches.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add(NUMBER, "in", processNumber);
        qfBuilder.add("isleaf", "=", true);
        return QueryServiceHelper.queryOne("bcm_processmembertree", "id,number", qfBuilder.toArray());
    }

    /**
     * 操作执行前：校验权限与平衡数，并传递新增、复制参数
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operate key is read only from Audit, UnAudit and Save sources. Any other source
        // leaves it as "", so the switch does nothing.
        String operateKey = "";
        if (args.getSource() instanceof Audit) {
            operateKey = ((Audit) args.getSource()).getOperateKey();
        } else if (args.getSource() instanceof UnAudit) {
            operateKey = ((UnAudit) args.getSource()).getOperateKey();
        } else if (args.getSource() instanceof Save) {
            operateKey = ((Save) args.getSource()).getOperateKey();
        }
        // Save and audit check permission and then run checkMutiBalance, so scenarios and
        // dimension scopes are rebuilt, and the single-balance rule is enforced, before the
        // operation stores the bill.
        switch (operateKey) {
            case "audit":
                checkPerm("bar_audit");
                checkMutiBalance();
                break;
            case "unaudit":
                checkPerm("bar_unaudit");
                break;
            case "save":
                checkPerm("bar_save");
                checkMutiBalance();
                break;
        }

        // 复制、新增，将创建参数传递到新的单据，
        if (args.getSource() instanceof New) {// 新建
            New event = (New) args.getSource();
            setParameters(args, event.getParameter());
        } else if (args.getSource() instanceof Copy) {// 复制
            Copy event = (Copy) args.getSource();
            setParameters(args, event.getParameter());
        } else if (args.getSource() instanceof Save || args.getSource() instanceof Audit) {
            TextEdit scenarioset = (TextEdit) getView().getControl("scenarioset");
            scenarioset.setMustInput(true);
            MainEntityType mainEntityType = getModel().getDataEntityType();
            ((TextProp) mainEntityType.getProperties().get("scenarioset")).setMustInput(true);
        }
    }


    /**
     * 回写场景分录与维度范围，并校验每个模板只能有一行平衡数
     */
    private void checkMutiBalance() {

        // dc is read before the scenario rows are cleared. The scenarios are then rebuilt only
        // from the SCENARIOSET cache, so an empty cache saves the bill with no scenarios.
        DynamicObjectCollection dc = getModel().getDataEntity(true).getDynamicObjectCollection("invelimtplentry");
        getModel().getDataEntity(true).getDynamicObjectCollection("scenarios").clear();
        String scenarioSetStr = getPageCache().get(SCENARIOSET);
        if (!StringUtils.isEmpty(scenarioSetStr)) {
            List<Map<String, Object>> selecteditems = (List<Map<String, Object>>) deSerializedBytes(scenarioSetStr);

            selecteditems.forEach(selecteditem -> {
                DynamicObject sceneio = getModel().getDataEntity(true).getDynamicObjectCollection("scenarios").addNew();
                sceneio.set("scenarioscope", selecteditem.get("scope"));
                sceneio.set("scenariomeb", selecteditem.get("id"));
                sceneio.set("isexcept", selecteditem.get("isexcept"));
            });
        }

        // Counts balance rows. getAndIncrement returns the previous count, so the first BN row
        // passes with 0 and a second one (count 1) throws. Example: BN in rows 1 and 3, so row 3
        // fails.
        AtomicInteger index = new AtomicInteger();
        dc.forEach(entry -> {
            try {
                // dimscope is cleared on every row and refilled from the deserialized
                // dimfloatscope package, but only for rows whose float scope is not empty.
                entry.getDynamicObjectCollection("dimscope").clear();

                DynamicObjectCollection floatScopes = entry.getDynamicObjectCollection("floatscope");
                if (!CollectionUtil.isEmpty(floatScopes)) {
                    DimFloatScopePackage rowFloatScopePackage = (DimFloatScopePackage) DimFloatScopePackage.deSerializedBytes(entry.getString("dimfloatscope"));
                    if (rowFloatScopePackage != null) {
                        rowFloatScopePackage.getFloatScope().values().forEach(floatScope -> floatScope.getDys(entry.getDynamicObjectCollection("dimscope")));
                    }
                }

                // The formula source is parsed and walked. Any function named BN, in any letter
                // case, marks the row as a balance row; the walker returns each node unchanged.
                String ruleexprsource = entry.getString("ruleexprsource");
                Expression expression = ExcelFormulaPaserHelper.parse(ruleexprsource);
                AtomicBoolean isBlanceLine = new AtomicBoolean(false);
                AdjustFormulaParseHelper.walkExpress(expression, p -> {
                    if (p instanceof FunctionExpr) {
                        String funcName = ((FunctionExpr) p).getFuncionName();
                        if ("BN".equalsIgnoreCase(funcName)) {
                            isBlanceLine.set(true);
                        }
                    }
                    return p;
                });
                if (isBlanceLine.get() && index.getAndIncrement() > 0) {
                    throw new KDBizException(ResManager.loadKDString("分组内只能出现一个平衡数。", "InvelimTemplatePlugin_11", "fi-bcm-formplugin"));
                }
            } catch (Throwable t) {
                throw new KDBizException(AdjustmentServiceHelper.toString_Adj(t));
            }
        });
    }

    /**
     * 使用克隆的实体类型，修改属性时不影响原始的实体类型
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The clone lets beforeDoOperation set the mandatory flag without changing the shared
        // entity type used by other forms.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 给单据新增，复制传值
     * 1，未填写模型时取消操作
     * 2，已填写模型、场景时，传递给新单据
     *
     * @param args
     */
    private void setParameters(BeforeDoOperationEventArgs args, Map<String, Object> parameter) {
        // Cancels the new or copy operation when no model is set. Otherwise it passes the model's
        // primary key and, if present, the serialized scenario to the new bill's parameters.
        DynamicObject modelId = (DynamicObject) getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        if (modelId == null) {
            args.setCancel(true);
        }
        if (modelId != null) {
            parameter.put("model", modelId.getPkValue());
        }
        if (scenario != null) {
            parameter.put("scenario", toByteSerialized(scenario));
        }
    }

    /**
     * 事件：工具栏事件
     * 逻辑：创建新的数据包
     * 将包含 【体系标识】、【场景标识】  写入了 新增页面上下文
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // bar_new opens a new bill in ADDNEW status, passing the model, serialized scenario and
        // template catalog. afterCreateNewData and initScenarioSet read these on the new form.
        super.itemClick(evt);
        if ("bar_new".equals(evt.getItemKey())) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("bcm_invelimtemplate");
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            DynamicObject modelId = (DynamicObject) getModel().getValue("model");
            DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
            if (modelId == null) {
                getView().showErrorNotification(ResManager.loadKDString("体系未设置。", "InvelimTemplatePlugin_6", "fi-bcm-formplugin"));
                // Without a model the new bill could not be initialised, so only an error is
                // shown.
                return;
            }
            billShowParameter.setCustomParam("model", modelId.getPkValue());
            if (Objects.nonNull(scenario)) {
                billShowParameter.setCustomParam("scenario", toByteSerialized(scenario));
            }
            billShowParameter.setCustomParam("templateCatalog", getValue("templateCatalog_id"));
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), billShowParameter);
            getView().showForm(billShowParameter);
        }
    }

    /**
     * On first use, for each user-defined dimension of the model, the dimension code is stored
     * under its userdefineN slot and its name under "userdefineNname". Example: dimension X mapped
     * to dim2 gives userdefine2=X and userdefine2name=its name. The whole map is cached in
     * CACHE_DIM; later calls merge the cached map into the instance map and return that mutable
     * map.
     */
    public Map<String, String> getDimKeyCache() {
        String cacheDim = getPageCache().get(CACHE_DIM);
        if (StringUtils.isEmpty(cacheDim)) {
            List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(getModelId());
            Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
            Map<String, String> userName = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(getModelId(), false);
            // The loop index only counts dimensions. The slot comes from the dimension's mapped
            // field, so the order of the list does not decide which slot is filled.
            for (int i = 1; i <= userDefineds.size(); i++) {
                String userDefinedNumber = userDefineds.get(i - 1);
                dimKeys.put(userdefineMap2Nums.get(numMapped.get(userDefinedNumber)), userDefinedNumber);
                dimKeys.put(userdefineMap2Nums.get(numMapped.get(userDefinedNumber)) + "name", userName.get(userDefinedNumber));
            }
            getPageCache().put(CACHE_DIM, ObjectSerialUtil.toByteSerialized(dimKeys));
        } else {
            dimKeys.putAll((Map<String, String>) ObjectSerialUtil.deSerializedBytes(cacheDim));
        }
        return dimKeys;
    }

    /**
     * 数据绑定后
     *
     * @param e The event object.
     */
    @Override
    public void afterBindData(EventObject e) {
        // Stops when no model is set. Otherwise the order matters: combos and column visibility
        // first, then the process combo, scenarios and effective periods, and last the display
        // texts of the dimension columns.
        super.afterBindData(e);
        DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
        if (modelDyn == null)
            return;

        initComboItems();
        Object bpObj = getModel().getValue("process");
        if (bpObj != null) {
            String number = ((DynamicObject) getModel().getValue("process")).getString("number");
            getModel().setValue(("cb_process"), InvProcessEnum.getIndex(number));
        }
        initScenarioSet();
        initShowEffective();

        fillBackDimFloatScopePackage();
    }

    /**
     * 填充浮动范围配置时的维度临时对象
     */
    private void fillBackDimFloatScopePackage() {
        // Rebuilds the display text of each row's dimension columns from the stored members and
        // float scopes, and refills the transient dimfloatscope field. At the end the dirty flag
        // is reset, because this fill is display only.
        DynamicObjectCollection dc = getModel().getDataEntity(true).getDynamicObjectCollection("invelimtplentry");
        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
        dc.forEach(entry -> {
            // seq is 1-based and grid rows are 0-based, so seq 1 becomes row 0.
            int row = entry.getInt("seq") - 1;
            Set<Long> floatScope = entry.getDynamicObjectCollection("floatscope").stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toSet());
            DimFloatScopePackage rowFloatScopePackage = new DimFloatScopePackage(getModelId(), entry, floatScope);
            masScheduleMapping.forEach((field, pair) -> {
                Dimension dimension = schemeContext.getDimensionByField(pair.p1);
                if (dimension != null) {
                    if (floatScope.contains(dimension.getId())) {
                        // A dimension in the row's float scope shows its DimensionScope text. If
                        // the package has no scope for it, the cell is left as it was.
                        DimensionScope dimensionScope = rowFloatScopePackage.getFloatScopeByDimNum(dimension);
                        if (dimensionScope != null) {
                            getModel().setValue(field, dimensionScope.toString(), row);
                        }
                    } else {
                        DynamicObject memDyn = (DynamicObject) getModel().getValue(pair.p2, row);
                        if (memDyn != null) {
                            // A dimension with a single member shows "code_name". Example: code
                            // A01 and name Cash give "A01_Cash".
                            getModel().setValue(field, String.format("%s_%s", memDyn.getString("number"), memDyn.getString("name")), row);
                        }
                    }
                }
            });
            // Only non-empty packages are stored, so rows without float scopes keep dimfloatscope
            // unset.
            if (!rowFloatScopePackage.isEmpty()) {
                getModel().setValue("dimfloatscope", rowFloatScopePackage.toByteSerialized(), row);
            }
        });
        getModel().setDataChanged(false);
    }


    /**
     * 初始化 场景 分录
     * 目的：将场景参数配置 封装 到 此场景页面对象字段
     */
    private void initScenarioSet() {
        // Existing scenario rows are turned into cache and display text. A bill with none, opened
        // with a serialized scenario parameter, gets one row for that scenario with scope "10" and
        // isexcept "0", and the same item is cached.
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(SCENARIOS);
        List<Map<String, Object>> selecteditems = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            setScenarioset(dynamicObjects);
        } else {
            Object scenarioStr = getView().getFormShowParameter().getCustomParam("scenario");//获取传参的场景
            if (Objects.nonNull(scenarioStr)) {
                DynamicObject scenario = (DynamicObject) deSerializedBytes(String.valueOf(scenarioStr));
                long id = scenario.getLong("id");
                getModel().deleteEntryData(SCENARIOS);
                getModel().batchCreateNewEntryRow(SCENARIOS, 1);
                DynamicObject dynamicObject = getModel().getEntryRowEntity(SCENARIOS, 0);
                dynamicObject.set("scenariomeb_id", id);
                dynamicObject.set("scenarioscope", "10");
                dynamicObject.set("isexcept", "0");
                selecteditems.add(MapInitHelper.ofMap("id", id, "scope", "10", "isexcept", "0"));
                getModel().setValue(SCENARIOSET, PaperTemplateSceneSettingHelper.formateDisplay(scenario.getString("number"), scenario.getString("name"), "10", "0"));
                getPageCache().put(SCENARIOSET, toByteSerialized(selecteditems));
                // Refreshes the model cache after the direct entity writes, which bypass setValue.
                getModel().updateCache();
            }
        }
    }

    /**
     * 初始化有效期间的显示文本及缓存
     */
    private void initShowEffective() {
        // Groups the effective rows by apply type, year code and year scope, in sorted key order.
        // For each group it builds the dialog's cache key with the period id set and a display
        // segment; segments are joined with ";".
        DynamicObjectCollection effectives = getModel().getEntryEntity(ctr_effective);
        if (CollectionUtils.isNotEmpty(effectives)) {
            // Group key example: apply type 1, year FY2, scope S gives "1#FY2#S". It becomes the
            // first part of the cache key, followed by the year id or "null", the apply type and
            // the year scope.
            Map<String, List<DynamicObject>> eMap = effectives.stream().collect(Collectors.groupingBy(this::groupBySeq));
            TreeMap<String, List<DynamicObject>> treeMap = new TreeMap<>(eMap);
            Map<String, Set<Long>> effectivedata = new TreeMap<>();
            StringJoiner effectivedataStr = new StringJoiner(";");

            for (Map.Entry<String, List<DynamicObject>> effectiveEntry : treeMap.entrySet()) {
                StringBuilder str = new StringBuilder();

                List<DynamicObject> es = effectiveEntry.getValue();
                // Rows without a period, or with a period id of 0, add nothing to the set. A group
                // with no periods therefore means all periods.
                Set<Long> periodIds = es.stream().filter(ef -> null != ef.getDynamicObject("effectiveperiod")
                        && 0 != ef.getDynamicObject("effectiveperiod").getLong("id"))
                        .map(e -> e.getDynamicObject("effectiveperiod").getLong("id")).collect(Collectors.toSet());

                DynamicObject effective = es.get(0);
                effectivedata.put(effectiveEntry.getKey() + "@" +
                        Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("id")).orElse("null") + "@" +
                        effective.getString("applytype") + "@" +
                        effective.getString("yearscope"), periodIds);

                // Apply type "1" is shown as 适用, any other value as 例外. The year name and year
                // scope name follow, then the period names, or 所有期间 when the group has no period
                // ids.
                str.append("1".equals(effective.getString("applytype")) ? ResManager.loadKDString("适用", "TemplateModel_01", "fi-bcm-business") : ResManager.loadKDString("例外", "TemplateModel_02", "fi-bcm-business"));
                str.append(Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("name")).orElse(""));
                str.append(YearScopeEnum.getEnumByType(effective.getString("yearscope")).getName());
                if (!periodIds.isEmpty()) {
                    // Reads the period name of every row in the group. This runs only when at
                    // least one row has a period.
                    for (DynamicObject esp : es) {
                        DynamicObject effectiveperiod = esp.getDynamicObject("effectiveperiod");
                        str.append(effectiveperiod.getString("name"));
                    }
                } else {
                    str.append(ResManager.loadKDString("所有期间", "TemplateModel_03", "fi-bcm-business"));
                }
                effectivedataStr.add(str.toString());
            }
            // The text and cache are written only when some text was built, and the dirty flag is
            // reset because this is display work.
            if (StringUtils.isNotEmpty(effectivedataStr.toString())) {
                getPageCache().put(ctr_effectivedata, JSON.toJSONString(effectivedata));
                getModel().setValue(ctr_effectivetext, effectivedataStr.toString());
                getModel().setDataChanged(false);
            }
        }
    }

    /**
     * 按照规则分组
     *
     * @param o
     * @return
     */
    private String groupBySeq(DynamicObject o) {
        // Rows with the same apply type, year code and year scope fall into one group, which the
        // display shows as one segment.
        return String.join("#", o.getString("applytype"), o.getString("effectiveyear.number"), o.getString("yearscope"));
    }

    /**
     * 设置场景的显示文本及缓存
     *
     * @param dynamicObjects
     */
    private void setScenarioset(DynamicObjectCollection dynamicObjects) {
        // Caches the scenario items in the dialog's format, shows the joined text, and resets the
        // dirty flag so loading does not mark the bill changed.
        List<Map<String, Object>> selecteditems = cvtDyToList(dynamicObjects);
        getPageCache().put(SCENARIOSET, toByteSerialized(selecteditems));
        String stringJoiner = cvtMutiScenarioStr(dynamicObjects);
        getModel().setValue(SCENARIOSET, stringJoiner);
        getModel().setDataChanged(false);
    }

    /**
     * Reads the status stored in the database, not the form's current value. A bill never saved
     * has id 0 and gets null.
     */
    private Object getBillStatus() {
        long id = getModel().getDataEntity().getLong("id");
        if (0 != id) {
            DynamicObject d = QueryServiceHelper.queryOne("bcm_invelimtemplate", "billstatus",
                    new QFilter("id", "=", id).toArray());
            if (d != null)
                return d.get("billstatus");
        }
        return null;
    }


    /**
     * 分录字段 超链接事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches by the key of the clicked control. The effective-period check at the end is a
        // separate if, so it runs whatever branch matched before it.
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (CTL_RULEEXPR.equals(key) || CTL_RULEEXPRDEPT.equals(key)) {

            {// 【规则公式】 【规则公式（部门）】 的 按钮点击事件
                // Only the first selected row is used. With no selection, the editor does not
                // open.
                int[] selectRows = ((EntryGrid) getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
                if (selectRows.length < 1) {// 没有选中单元格，就中断公式解析
                    return;
                }
                int selectRow = selectRows[0];
                String ruleFormula = (String) getModel().getValue(CTL_RULEEXPR, selectRow);
                String ruleFormulasource = (String) getModel().getValue("ruleexprsource", selectRow);

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_invchangeformula");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());// 【公式编辑器】获取
                // 传入分录浮动范围
                {
                    // Passes the codes of the row's float-scope dimensions so the formula editor
                    // knows which dimensions float.
                    DynamicObjectCollection floatscope = (DynamicObjectCollection) getModel().getValue("floatscope", selectRow);
                    if (!CollectionUtil.isEmpty(floatscope)) {
                        formShowParameter.setCustomParam("floatscope", floatscope.stream().map(p -> p.getString("fbasedataid.number")).collect(Collectors.toSet()));
                    }
                }

                // The stored status is passed as "enable" so the editor can limit editing of
                // enabled bills.
                Object billstatus = getBillStatus();
                if (billstatus != null)
                    formShowParameter.setCustomParam("enable", billstatus);

                // When the clicked formula column shows nothing, the editor opens blank even if a
                // source formula is stored.
                if (StringUtils.isEmpty((String) getModel().getValue(key, selectRow))) {
                    formShowParameter.setCustomParam("formula", null);
                } else {
                    formShowParameter.setCustomParam("formula", ruleFormulasource);
                }
                // The template's relation type is passed so the editor can offer matching
                // formulas.
                formShowParameter.setCustomParam("sharescaletype", getModel().getDataEntity().getString("invrelatype"));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
                getView().showForm(formShowParameter);

            }
        } else if (CTL_DESCRIPTION.equals(key)) {

            {// 【描述】 点击的 超链接 事件
                // Only the first selected row is used. With no selection, nothing opens.
                int[] selectRows = ((EntryGrid) getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
                if (selectRows.length < 1) {// 没有选中单元格，就中断
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_largertextedit");// 更大文本编辑器的表单ID
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                int selectRow = selectRows[0];
                formShowParameter.setCustomParam("textareafield", getModel().getValue(CTL_DESCRIPTION, selectRow));
                // 已启用时，将锁定状态传给【更大文本编辑器】
                Object billstatus = getBillStatus();
                // A bill stored in status C opens the text editor locked.
                if (billstatus != null && BillStatus.C.name().equals(billstatus)) {
                    formShowParameter.setCustomParam("lock", true);
                }
                formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
                getView().showForm(formShowParameter);

            }
        } else if (SCENARIOSET.equals(key)) {
            // The dialog gets the cached serialized items so it opens with the current selection.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_templatemutiscenceset");// 场景设置的表单ID
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setCustomParam("selecteditems", getPageCache().get(SCENARIOSET));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(formShowParameter);
        } else if (masScheduleMapping.containsKey(key)) {
            Dimension dimension = getSchemeCtx().getDimensionByField(masScheduleMapping.get(key).p1);// 当前单元格维度
            // Uses the first selected grid row as the target row for the picker result.
            int currentRow = ((EntryGrid) getControl(CTL_ENTRYENTITY)).getSelectRows()[0];// 当前单元格坐标
            DynamicObjectCollection floatscope = (DynamicObjectCollection) getModel().getValue("floatscope", currentRow);
            if (floatscope != null && floatscope.stream().anyMatch(scope -> dimension.getId().equals(scope.getLong("fbasedataid.id")))) {
                // The cache entry under the dimension code is removed and then refilled with the
                // current scope's members, so the picker preselects them. closedCallBack removes
                // the entry again.
                getPageCache().remove(dimension.getNumber());
                FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(getPageCache(), getModelId(), dimension.getNumber(), null);
                if (para != null) {
                    DimFloatScopePackage dimFloatScopePackage = getDimFloatScopePackage(currentRow);
                    DimensionScope dimensionScope = dimFloatScopePackage == null ? null : dimFloatScopePackage.getFloatScopeByDimNum(dimension);
                    if (dimensionScope != null) {
                        getPageCache().put(dimension.getNumber(), SerializationUtils.toJsonString(dimensionScope.getdimMembers()));
                    }
                    para.setCustomParam("sign", dimension.getNumber());
                    para.setCustomParam("showScope", "2");
                    // Example action id: "MulTiF7|2|dim1|X". closedCallBack splits it on "|" to
                    // get row 2, column dim1 and dimension X.
                    CloseCallBack closeCallBack = new CloseCallBack(this, String.format("MulTiF7|%s|%s|%s", currentRow, key, dimension.getNumber()));
                    para.setCloseCallBack(closeCallBack);
                    getView().showForm(para);
                }
            } else {
                // The callback id has the same "SingleF7|row|column|dimension" layout. Naming this
                // class as callback target routes the result back to closedCallBack.
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(),
                        getModelId(), dimension.getId(), String.format("SingleF7|%s|%s|%s", currentRow, key, dimension.getNumber()),
                        null, false, SingleF7TypeEnum.LEAF);
                f7.setDisplayProp("name");
                f7.setF7title(dimension.getName());
                f7.setCallBackClassName(InvelimTemplatePlugin.class.getName());
                // The constant-true filter gives the later and() calls a base to attach to, even
                // when the switch adds nothing.
                QFilter qf = new QFilter("1", "=", 1);

                switch (dimension.getNumber()) {
                    // Accounts are limited to leaf members of this model flagged to take part in
                    // offsetting. If none exists, the picker is not shown and an error is thrown.
                    case "Account":
                        qf.and("model.id", "=", getModelId());
                        qf.and(QFilter.of("accountpart.isaccountoffset = ?", true));// 筛选出【参与抵销】得科目
                        qf.and(QFilter.of("isleaf =?", "1"));
                        if (!QueryServiceHelper.exists("bcm_accountmembertree", qf.toArray())) {
                            throw new KDBizException(ResManager.loadKDString("不存在参与抵销的科目，请在维度管理中对科目进行相关属性设置。", "InvelimTemplatePlugin_5", "fi-bcm-formplugin"));
                        }
                        break;
                    // Audit trail members are limited to those whose datasource value is "3".
                    case "AuditTrail":
                        // 只能选择 datasource 为 3 的成员
                        qf.and(new QFilter("datasource", "=", "3"));
                        break;
                    // Company dimensions offer the investment system variables in the picker,
                    // alongside real members.
                    case "InternalCompany":// 使用系统变量
                    case "MyCompany":
                        f7.setSystemVariables(SystemVarsEnum.getInvDimVars(false));
                        break;
                    default:
                        break;
                }
                // Adds the current row's account mapping, if any, so only members allowed for that
                // account are listed.
                QFilter dimMapFilter = getDimMapFilter(dimension.getNumber(), InvelimTemplatePlugin.CTL_ACCOUNT);
                if (dimMapFilter != null)
                    qf.and(dimMapFilter);
                f7.setCustomFilter(qf);
                f7.click();
            }
        }
        // The effective-period text opens its dialog, keyed so the result comes back under
        // EXPIRED_PERIOD.
        if (ctr_effectivetext.equals(key)) {
            openExpiredDateF7(ctr_effectivetext);
        }
    }

    /**
     * 获取当前行的维度浮动范围，若有
     *
     * @param row 行索引
     * @return 维度浮动范围
     */
    private DimFloatScopePackage getDimFloatScopePackage(int row) {
        // Returns null when the row has no serialized package, so callers must handle a row
        // without float scopes.
        String dimfloatscope = (String) getModel().getValue("dimfloatscope", row);
        return StringUtils.isNotEmpty(dimfloatscope) ? (DimFloatScopePackage) DimFloatScopePackage.deSerializedBytes(dimfloatscope) : null;
    }

    /**
     * Receives the results of every dialog and picker opened by this form, told apart by action
     * id; a null result is treated as cancel where it is checked.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();

        // A null result means the dialog was closed without confirming, so the row is left
        // unchanged.
        if (CTL_RULEEXPR.equals(actionId) || CTL_RULEEXPRDEPT.equals(actionId) || CTL_DESCRIPTION.equals(actionId)) {
            if (e.getReturnData() == null) {
                return;
            }

            // 已经选中的分录行
            int[] selectRows = ((EntryGrid) getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
            // The target row is read again from the grid's current selection, not from the row
            // stored when the dialog opened.
            if (selectRows.length < 1) {// 没有选中单元格，就中断公式解析
                return;
            }

            int selectRow = selectRows[0];

            Map<String, String> returnData = (HashMap) e.getReturnData();
            if (CTL_DESCRIPTION.equals(actionId)) {// 描述：保存弹窗中的数据
                getModel().setValue(CTL_DESCRIPTION, returnData.getOrDefault("textareafield", ""), selectRow);
                return;
            }
            // The source formula goes to ruleexprsource and the display name to the column that
            // opened the editor. The other formula column is cleared, so a row holds only one of
            // the two formulas.
            getModel().setValue("ruleexprsource", returnData.get("formula"), selectRow);
            getModel().setValue(actionId, returnData.get("name"), selectRow);
            if (CTL_RULEEXPR.equals(actionId)) {
                getModel().setValue(CTL_RULEEXPRDEPT, "", selectRow);
            } else {
                getModel().setValue(CTL_RULEEXPR, "", selectRow);
            }

        } else if (SCENARIOSET.equals(actionId)) {
            // The result is a serialized map with the display name and the items. Empty items
            // clear the rows, the text and the cache.
            Map<String, Object> returnData = (Map<String, Object>) deSerializedBytes((String) e.getReturnData());
            if (Objects.nonNull(returnData)) {
                String name = (String) returnData.get("name");
                List<Map<String, Object>> items = (List<Map<String, Object>>) returnData.get("items");
                getModel().deleteEntryData(SCENARIOS);//清除所有行
                if (CollectionUtil.isEmpty(items)) {
                    getModel().setValue(SCENARIOSET, null);
                    getPageCache().remove(SCENARIOSET);
                    getView().updateView(SCENARIOSET);
                    return;
                }
                // Rows are created first and filled in item order, so row n gets item n.
                getModel().batchCreateNewEntryRow(SCENARIOS, items.size());
                AtomicInteger row = new AtomicInteger(0);
                items.forEach(item -> {
                    getModel().setValue("scenariomeb", (Long) item.get("id"), row.get());
                    getModel().setValue("scenarioscope", (String) item.get("scope"), row.get());
                    getModel().setValue("isexcept", (String) item.get("isexcept"), row.get());
                    row.getAndIncrement();
                });
                getModel().setValue(SCENARIOSET, name);
                // The items are cached in the same shape cvtDyToList builds, and checkMutiBalance
                // rebuilds the scenarios from them.
                getPageCache().put(SCENARIOSET, toByteSerialized(items));
            }
        } else if (EXPIRED_PERIOD.equals(actionId)) {
            // The result is a serialized JSON string with the display text and the period map. The
            // effective rows are always deleted, and rebuilt only when the map is non-empty.
            if (Objects.nonNull(e.getReturnData())) {
                String data = (String) deSerializedBytes(String.valueOf(e.getReturnData()));
                JSONObject obj = JSON.parseObject(data);
                getModel().setValue(ctr_effectivetext, obj.get("text"));
                getModel().deleteEntryData("effective");
                if (StringUtils.isNotEmpty(obj.getString("effective"))) {
                    // The TypeReference is needed so the values are read as sets of Long and not
                    // as untyped JSON arrays.
                    Map<String, Set<Long>> effective = JSON.parseObject(obj.getString("effective"), new TypeReference<Map<String, Set<Long>>>() {
                    }, new Feature[0]);
                    if (effective != null && effective.size() != 0) {
                        getPageCache().put(ctr_effectivedata, JSON.toJSONString(effective));
                        dealEffectiveBeforeSave(effective);
                    } else {
                        getPageCache().remove(ctr_effectivedata);
                    }
                }
            }
        } else if (actionId.startsWith("MulTiF7") && e.getReturnData() != null) {
            // Parses the row, column key and dimension code encoded when the picker opened.
            String[] actions = actionId.split("\\|");
            int row = Integer.parseInt(actions[1]);
            String keyNum = actions[2];
            String dimNum = actions[3];

            getPageCache().remove(dimNum);
            DimensionScope dimensionScope = null;
            String dimensionstr = null;
            Dimension dim = getSchemeCtx().getDimensionByNumber(dimNum);
            // An empty selection leaves the scope null, which clears the display and removes the
            // dimension from the row's package.
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) e.getReturnData();
            if (!dynamicObjects.isEmpty()) {
                dimensionScope = new DimensionScope(Long.toString(getModelId()), dim, dynamicObjects);
                dimensionstr = dimensionScope.toString();
            }
            getModel().setValue(keyNum, dimensionstr, row);// 变更对应的显示值
            // A scope replaces any single member, so the member field is cleared.
            getModel().setValue(masScheduleMapping.get(keyNum).p2, null, row); // 清空单维度单元格
            changeRowDimFloatScopePackage(dim, dimensionScope, row);
        } else if (actionId.startsWith("SingleF7")) {
            // A null selection leaves the row unchanged. Otherwise the display shows "code_name"
            // and the member field gets the chosen id.
            DynamicObject selectedRow = (DynamicObject) e.getReturnData();
            String[] actions = actionId.split("\\|");
            int row = Integer.parseInt(actions[1]);
            String keyNum = actions[2];
            String dimNum = actions[3];
            if (selectedRow != null) {
                getModel().setValue(keyNum, String.format("%s_%s", selectedRow.getString("number"), selectedRow.getString("name")), row);// 变更对应的显示值
                getModel().setValue(masScheduleMapping.get(keyNum).p2, selectedRow.getLong("id"), row);// 变更对应的缓存值
            }
        }
    }

    /**
     * 修改维度浮动范围临时对象信息
     *
     * @param dimension   维度对象
     * @param dimensionScope   维度范围对象
     * @param row 行索引
     */
    private void changeRowDimFloatScopePackage(Dimension dimension, DimensionScope dimensionScope, int row) {
        // A new package is created when the row has none. When the package ends up empty, the
        // field is set to null so later checks treat the row as having no float scope.
        DimFloatScopePackage dimFloatScopePackage = getDimFloatScopePackage(row);// 现存的浮动范围
        if (dimFloatScopePackage == null) {
            dimFloatScopePackage = new DimFloatScopePackage();
        }
        dimFloatScopePackage.addDimensionScope(dimension, dimensionScope);// 更新维度浮动范围包装类
        getModel().setValue("dimfloatscope", dimFloatScopePackage.isEmpty() ? null : dimFloatScopePackage.toByteSerialized(), row);
    }

    /**
     * 将有效期间弹窗返回的数据写入有效期间分录
     *
     * @param effective 有效期间参数
     */
    private void dealEffectiveBeforeSave(Map<String, Set<Long>> effective) {

        // 行数处理
        Map<String, Set<Long>> effectiveMap = new TreeMap<>();
        // One row is needed per period, or one row for a key with no periods. Example: key A with
        // 3 periods and key B with none need 4 rows.
        AtomicInteger lineCount = new AtomicInteger();
        effective.forEach((key, value) -> {
            Set<Long> set = new HashSet<>(value);
            effectiveMap.put(key, set);
            lineCount.addAndGet((value.size() == 0 ? 1 : value.size()));
        });

        // 有效年度
        Set<String> yearIds = new HashSet<>();
        // Year ids are the second part of each key. "null" marks a key with no year and is dropped
        // before all years are loaded in one call.
        effectiveMap.keySet().forEach(k -> yearIds.add(k.split("@")[1]));
        Map<Object, DynamicObject> years = new HashMap<>();
        yearIds.remove("null");
        if (yearIds.size() > 0) {
            years = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", "name, number", new QFBuilder("id", "in", LongUtil.toLongList(yearIds)).toArray());
        }

        // All rows are created up front. row then walks them in the TreeMap's key order, so the
        // count above must match the rows filled below.
        getModel().batchCreateNewEntryRow("effective",lineCount.get());
        int row=0;

        for (Map.Entry<String, Set<Long>> entry : effectiveMap.entrySet()) {

            String[] split = entry.getKey().split("@");
            Set<Long> periodIds = entry.getValue();

            // 有效期间
            if (periodIds.size() > 0) {
                // One row is filled per loaded period, each carrying the key's seq, year, apply
                // type and year scope.
                Collection<DynamicObject> periodDys = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", "id, name, number", new QFBuilder("id", "in", periodIds).toArray(), "number").values();
                for (DynamicObject p : periodDys) {
                    DynamicObject rowObj = getModel().getEntryRowEntity("effective", row);
                    rowObj.set("seq", split[0]);
                    rowObj.set("effectiveyear", split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
                    rowObj.set("applytype", split[2]);
                    rowObj.set("yearscope", split[3]);
                    rowObj.set("effectiveperiod", p);
                    row++;
                }
                periodDys.clear();

            } else {
                // A key without periods gets one row with no period, which initShowEffective later
                // shows as all periods.
                DynamicObject rowObj = getModel().getEntryRowEntity("effective", row);
                rowObj.set("seq", split[0]);
                rowObj.set("effectiveyear", split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
                rowObj.set("applytype", split[2]);
                rowObj.set("yearscope", split[3]);
                row++;
            }
        }
    }

    /**
     * string列表处理
     *
     * @param returnData
     * @return
     */
    private String cvtMutiScenarioStr(DynamicObjectCollection returnData) {
        // Empty input gives "". Otherwise each row is formatted by PaperTemplateSceneSettingHelper
        // and the results are joined with ";".
        if (CollectionUtil.isEmpty(returnData)) {
            return "";
        }
        StringJoiner stringJoiner = new StringJoiner(";");
        returnData.forEach(data -> {
            String number = data.getString("scenariomeb.number");
            String name = data.getString("scenariomeb.name");
            String isexcept = data.getString("isexcept");
            String scope = data.getString("scenarioscope");
            stringJoiner.add(PaperTemplateSceneSettingHelper.formateDisplay(number, name, scope, isexcept));
        });
        return stringJoiner.toString();
    }

    /**
     * 操作完成后：保存时维护关联数据与模板目录，并记录操作日志
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only a successful save does the follow-up work. Delete, audit and unaudit only write
        // logs, and delete logs both success and failure.
        super.afterDoOperation(afterDoOperationEventArgs);
        //保存
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //保存成功后，清除股权关系类型不一致的投资关系上关联的本模板
            Object pkid = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
            Map<Object, DynamicObject> invrelations = BusinessDataServiceHelper.loadFromCache("bcm_invrelation", "invelimtemplate",
                    new QFilter("invelimtemplate.id", "=", pkid).and("invrelatype", "!=", getValue("invrelatype")).toArray());
            invrelations.forEach((id, invrelation) -> invrelation.set("invelimtemplate", 0L));
            SaveServiceHelper.save(invrelations.values().toArray(new DynamicObject[0]));

            // When the form was opened with a primary key, the catalog is fixed up: if it is the
            // saved bill itself and has no catalog, the model's root catalog is set. If the key
            // differs from the saved one, the source bill's catalog is copied.
            BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
            if (billShowParameter != null && billShowParameter.getPkId() != null) {
                DynamicObject dataEntityAfter = BusinessDataServiceHelper.loadSingle(pkid, "bcm_invelimtemplate");
                //更新目录不存在的数据
                if (billShowParameter.getPkId().equals(pkid)) {
                    if (dataEntityAfter.get("templatecatalog") == null || StringUtils.isEmpty(dataEntityAfter.get("templatecatalog").toString())) {
                        QFBuilder qf = new QFBuilder();
                        qf.add(new QFilter("number", "=", "root"));
                        qf.add(new QFilter("model", "=", dataEntityAfter.getLong("model.id")));
                        DynamicObject temp = BusinessDataServiceHelper.loadSingle("bcm_invtemplatecatalog", "id", qf.toArray());
                        dataEntityAfter.set("templatecatalog", temp.getLong("id"));
                        SaveServiceHelper.save(new DynamicObject[]{dataEntityAfter});
                    }

                }
                // 复制新增后沿用源单据的模板目录
                else {
                    DynamicObject dataEntitySource = BusinessDataServiceHelper.loadSingle(billShowParameter.getPkId(), "bcm_invelimtemplate");
                    dataEntityAfter.set("templatecatalog", dataEntitySource.getDynamicObject("templatecatalog"));
                    SaveServiceHelper.save(new DynamicObject[]{dataEntityAfter});
                }
            }

            //日志
            writeOperationLog(this.getOperationSave(), this.getModel().getValue(BILLNO).toString(), this.getModel().getValue(NAME).toString(),
                    this.getOperationStstusSuccess());
        } else if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess())
                writeOperationLog(this.getOperationDelete(), this.getModel().getValue(BILLNO).toString(), this.getModel().getValue(NAME).toString(), this.getOperationStstusSuccess());
            else
                writeOperationLog(this.getOperationDelete(), this.getModel().getValue(BILLNO).toString(), this.getModel().getValue(NAME).toString(), this.getOperationStstusFail());
        } else if ("audit".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Audit and unaudit are logged as enable and disable, with success or failure taken
            // from the operation result.
            writeLogs(afterDoOperationEventArgs.getOperationResult().isSuccess(), OpItemEnum.ENABLE.getName());
        } else if ("unaudit".equals(afterDoOperationEventArgs.getOperateKey())) {
            writeLogs(afterDoOperationEventArgs.getOperationResult().isSuccess(), OpItemEnum.DISABLE.getName());
        }
    }

    /*公共的日志方法*/
    private void writeLogs(boolean status, String opName) {
        // The name is read as a multi-language value and its current locale text goes into the
        // log. Success and failure differ only in the status suffix appended to the operation
        // name.
        String billno = (String) getModel().getValue(BILLNO);
        String name = ((ILocaleString) getModel().getValue(NAME)).getLocaleValue();
        if (status) {
            String logs = String.format("%s %s %s", billno, name, opName + ResultStatusEnum.SUCCESS.getName());
            OperationLogUtil.writeOperationLog(opName, logs, getModelId(), "bcm_invelimtemplate");
        } else {
            String logs = String.format("%s %s %s", billno, name, opName + ResultStatusEnum.FAIL.getName());
            OperationLogUtil.writeOperationLog(opName, logs, getModelId(), "bcm_invelimtemplate");
        }
    }


    //  -----------------------------   封装的 缓存方法   -----------------------------//

    /**
     * 方案上下文（延迟加载）
     *
     * @return
     */
    public SchemeContext getSchemeCtx() {
        // Loaded once per plugin instance and reused. propertyChanged and initComboItems instead
        // use SchemeContext.getInstanceThreadCahce.
        if (schemeCtx == null) {
            schemeCtx = SchemeContext.getInstance(getModelId());
        }
        return schemeCtx;
    }


}
