package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.inputReader.MutiDimensionNode;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.util.DimensionFloatScopeUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import java.util.ArrayList;
import java.util.EventObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.AdjustFormulaRegisterHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import java.util.Locale;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.spread.model.IDimension;
import com.alibaba.fastjson.TypeReference;
import kd.bos.cache.ThreadCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.UserObject;
import com.google.common.collect.ArrayListMultimap;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.context.RequestContext;
import kd.bos.form.ShowType;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.sdk.epm.cm.adjust.model.node.SimpleDimMemberNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogUtil;
import java.util.Optional;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AbstractSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemberPermSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustPaperTemplateCheckValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import java.util.Collection;
import kd.bos.bill.OperationStatus;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.invest.sheet.formula.InvestFormulaRegisterHelper;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import org.apache.poi.util.StringUtil;


/**
 * Edit plugin for report adjustment templates: handles cell-value updates from the spreadsheet,
 * float scope and dimension cells, and formula cells.
 */
public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, MainPage {

    /**
     * Names the page-cache entry that setOperationPerm fills with "1" or "0"; setOperationPerm and
     * getOperationPerm both spell the key as a literal.
     */
    private static final String OPERATION_PERM_CONTROL = "OperationPermControl";
    /**
     * Names the page-cache entry holding a JSON map from lowercase dimension number to dimension
     * id; addF7Items writes it, and onGetControl and beforeF7Select read it back to resolve a
     * dimension id from an F7 key.
     */
    protected static final String f7MapCACHEKEY = "f7KeyValueMap";
    /**
     * Keys starting with this prefix are treated as common-dimension F7 fields by onGetControl,
     * initPageViewPanel and propertyChanged; the keys built by sugarF7Key begin with a member
     * entity number that carries this prefix.
     */
    protected static final String f7KeyPrefix = "bcm_";
    /**
     * Returned by getSpreadKey; many client calls in this class pass the same text as a literal,
     * so both spellings address the same spreadsheet control.
     */
    protected static final String SPREAD_KEY = "adjustreport";
    private static final String ENTITY = "entity";
    /**
     * Page-cache key for the serialized template model; getRptAdjustTemplateModel and
     * cacheAdjustPaperTemplateModel write the same text as a literal.
     */
    private static final String KEY_RPTADJUST_PARPER_TEMPLATE_MODEL = "rptadjust_parpertmp_model";
    /**
     * Page-cache key for the stored execution order, written as a stripped decimal string by
     * setDefaultValue and parsed back by getTmplExecuteOrder.
     */
    private static final String KEY_EXECUTE_ORDER="rptadjust_execute_order";
    /**
     * Formula numbers offered by the formula picker; showFormulaList joins them with commas into
     * its "filter" parameter.
     */
    private final static String[] formulaNumbers = {"acct", "acctcf", "acctage", "v", "bn", "getjlentry", "excrate"};
    /**
     * Custom-parameter name carrying the serialized scene map when a new template is opened.
     */
    public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";
    private static final String SCENARIOSET= "scenarioset";
    private static final String CTR_EFFECTIVETEXT = "effectivetext";
	/**
	 * Dimensions that initEmptyAdjustTemplateModel always places among the common (panel)
	 * dimensions, even when their user-defined setting would make them a spreadsheet column.
	 */
	private static final List<String> commonDimNumList = Collections.unmodifiableList(Arrays.asList(new String[] { DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.DATASORT.getNumber(),DimTypesEnum.AUDITTRIAL.getNumber(),DimTypesEnum.CURRENCY.getNumber() }));
	/**
	 * Common dimensions skipped by checkCommDimDataPermStyle and passed to
	 * AdjustCheckDimMemberPermSpreadValidator, so their members are not permission-checked.
	 */
	public static final Set<String> noCheckDimSet= Collections.unmodifiableSet(new HashSet<String>(){
        private static final long serialVersionUID = 1L;
        {
            add("Year");add("Period");add("Scenario");add("Entity");
        }
    });

    /**
     * In-memory copy of the template for the current request, filled lazily from the page cache by
     * getRptAdjustTemplateModel; a change is lost at the next request unless
     * cacheAdjustPaperTemplateModel writes it back.
     */
    private RptAdjustTemplateModel rptAdjustTemplateModel;

    /**
     * Runs on every request. It registers the spread data-model service and listeners, re-adds the
     * dynamic F7 properties recorded in the page cache, and maps the Entity F7 key to the NOLEAF
     * single-member F7 type.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addService(ISpreadAction.class, this.getSpreadDataModelService());
        this.initSpreadListener();
        // The F7 fields are added at runtime and are not in the form metadata, so their properties
        // are recreated from the cached field list before any event touches them.
        this.bindCtrlMapping();
        Map<String, SingleF7TypeEnum> map = new HashMap(16);
        asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
        this.initSingleMemberF7(map);
    }

    @Override
    public AdjustModel getAdjustModel() {
        return this.getRptAdjustTemplateModel();
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * After the base class records a formula change, the cell is validated again; needUpdateView
     * is false because the client already shows the typed formula unless dealFormulaCell has to
     * rewrite it.
     */
    @Override
    protected void handleUpdateFormulaAfterEvent(NotifyEvent e) {
        super.handleUpdateFormulaAfterEvent(e);
        this.dealFormulaCell((Cell)e.getSource(), false);
    }

    /**
     * Runs before posted values are applied. If the posted rows reach the sheet's row limit the
     * paper styles are rebuilt, and every posted cell in a template column that has no formula
     * gets its current value written again through the sheet handler.
     */
    @Override
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
        super.handleUpdateMulvalueBeforeEvent(values);
        if (!values.isEmpty()) {
            int maxRowCount = this.getEffectiveSheet().getMaxRowCount();
            // Only the last posted entry's row is compared. With maxRowCount 400, a paste ending
            // on row 400 triggers the style refresh and one ending on row 399 does not.
            int endRow = Integer.parseInt(((LinkedHashMap)values.get(values.size() - 1)).get("r").toString());
            if (endRow >= maxRowCount) {
                AdjustStyleBuildServiceHelper.refreshPaperSpreadStyle(this.getAdjustSheetHandler());
            }
        }

        Iterator valueIterator = values.iterator();

        while(valueIterator.hasNext()) {
            LinkedHashMap<String, Object> map = (LinkedHashMap)valueIterator.next();
            Cell cell = this.getEffectiveSheet().getCell((Integer)map.get("r"), (Integer)map.get("c"));
            // createOrGetIndexMap maps column names to column indexes, so containsValue tests
            // whether the cell lies in one of the template's named columns.
            if (this.createOrGetIndexMap().containsValue(cell.getCol()) && !cell.hasFormula()) {
                this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue(), Boolean.valueOf(true));
            }
        }

    }

    /**
     * Wraps one cell into the same list-of-maps shape that the batch handler reads back under "r",
     * "c" and "v", so single edits get the same sorting, validation and modified flag as pasted
     * ranges.
     */
    protected void handleUpdateSingleValueAfterEvent(int row, int col, Object input) {
        this.handleUpdateMulvalueAfterEvent(Collections.singletonList(MapInitHelper.ofCvMap(row, col, input)));
    }

    /**
     * Central entry for every cell change. Rows are bucketed by the sign of their column, then
     * applied in a fixed order: float scope first, because the dimension step reads each row's
     * float scope to choose between a member range and a single member; then dimension columns;
     * then debit/credit; then the remaining columns. Example: {r:3, c:5, v:"1001"} where column 5
     * has sign "Account" lands in dimMemDataTable at (3, 5).
     */
    @Override
    public void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> postDataInfoList) {
        if (postDataInfoList != null && !postDataInfoList.isEmpty()) {
            SchemeContext sctx = SchemeContext.getInstance(this.getAdjustModel().getModelId());
            Map<Integer, String> signMap = AdjustModelUtil.createOrGetSignMap(this.getEffectiveSheet());
            Map<Integer, Object> floatScopeMap = new HashMap(16);
            Table<Integer, Integer, Object> dimMemDataTable = HashBasedTable.create();
            Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();
            Table<Integer, Integer, Object> otherDataTable = HashBasedTable.create();

            for (LinkedHashMap<String, Object> postDataInfo : postDataInfoList) {
                int row = Integer.parseInt(postDataInfo.get("r").toString());
                // Row 0 is the header row, so posted values there are dropped.
                if (row == 0) {
                    continue;
                }

                int col = Integer.parseInt(postDataInfo.get("c").toString());
                String sign = signMap.get(col);
                // Columns without a sign in the sign map are not template columns and are ignored.
                if (sign == null) {
                    continue;
                }

                // A null value becomes "", so a cleared cell still reaches its handler as an empty
                // input rather than being skipped.
                Object value = !Objects.isNull(postDataInfo.get("v")) ? postDataInfo.get("v") : "";
                if (!sign.equals("credit") && !sign.equals("debit")) {
                    // If the same row is posted twice in the float-scope column, only the later
                    // value is kept in floatScopeMap.
                    if (sign.equals("floatscope")) {
                        floatScopeMap.put(row, value);
                    } else if (sctx.getNumberMap().containsKey(sign)) {
                        ((Table)dimMemDataTable).put(row, col, value);
                    } else {
                        ((Table)otherDataTable).put(row, col, value);
                    }
                } else {
                    ((Table)summoryDataTable).put(row, col, value);
                }
            }

            this.handleFloatScopeMapValue(floatScopeMap);
            // Insertion order puts Account first, so accDimChanged can fill the row's related
            // dimension cells before the posted values for those columns are applied; an
            // explicitly posted value then overrides the filled one.
            Set<String> toUpdateColmunSet = new LinkedHashSet(16);
            toUpdateColmunSet.add("Account");
            toUpdateColmunSet.addAll(sctx.getNumberMap().keySet());
            // The Entity column is not updated through this path.
            toUpdateColmunSet.remove("Entity");
            Iterator<String> dimNumIterator = toUpdateColmunSet.iterator();

            while(dimNumIterator.hasNext()) {
                String dimNum = dimNumIterator.next();
                Integer dimIndex = this.createOrGetIndexMap().get(dimNum);
                if (dimIndex != null) {
                    // column(dimIndex) yields a row-to-value map for that column only, which is
                    // the shape handleMutiUpdateDimensionValue walks.
                    this.handleMutiUpdateDimensionValue(dimNum, (Map)dimMemDataTable.column(dimIndex));
                }
            }

            this.handleMutiUpdateSummuryValue(summoryDataTable);
            this.handleMutiUpdateOtherValue(otherDataTable);
            this.setModifyStatus(true);
        }
    }

    /**
     * Applies float-scope input per row. The input is resolved into a set of dimensions; common
     * dimensions and those unsupported for FUNC_COMMON are dropped; the rest are written as
     * comma-joined numbers and stored as a number-to-id map in the "floatscope" user object. Each
     * dimension column whose membership changed is then cleared, because its value no longer has
     * the same kind (range versus single member).
     */
    private void handleFloatScopeMapValue(Map<Integer, Object> floatScopeMap) {
        List<Dimension> dimensions = SchemeContext.getInstance(this.getModelId()).getDimensions();
        Integer floatScopeIndex = this.createOrGetIndexMap().get("floatscope");
        if (floatScopeIndex != null) {
            Set<String> commonDimSet = (Set)this.getRptAdjustTemplateModel().getCommDimension().stream().map(DynaEntityObject::getNumber).collect(Collectors.toSet());
            floatScopeMap.forEach((row, floatScope) -> {
                MutiDimensionNode mutiDimensionNode = this.getInputMemberReader().resolveFloatScopeInputValue(floatScope);
                Cell floatScopeCell = this.getAdjustSheetHandler().setCellValue(row, floatScopeIndex, (Object)null);
                // The old scope is read before the user object is removed a few steps later;
                // reversing the order would leave nothing to compare against.
                Map<String, Long> oldFloatScope = this.getRowFloatScope(row);
                Map<String, Long> newFloatScope = new HashMap(16);
                floatScopeCell.removeUserObject("floatscope");
                if (mutiDimensionNode != null && !mutiDimensionNode.getMutiDimensionSet().isEmpty()) {
                    mutiDimensionNode.getMutiDimensionSet().forEach((dimension) -> {
                        if (!commonDimSet.contains(dimension.getNumber()) && !DimensionFloatScopeUtil.getNoSupportDimensionSet(AdjustFunctionTypeEnum.FUNC_COMMON).contains(dimension.getNumber())) {
                            newFloatScope.put(dimension.getNumber(), dimension.getId());
                        }

                    });
                    // The cell shows the kept dimension numbers joined by commas, e.g. a scope of
                    // Product and Customer is displayed as "Product,Customer" in map key order.
                    this.getAdjustSheetHandler().setCellValue(floatScopeCell.getRow(), floatScopeCell.getCol(), Joiner.on(",").join(newFloatScope.keySet().iterator()));
                    floatScopeCell.setUserObject("floatscope", newFloatScope);
                }

                // Walks every scheme dimension to find columns whose dimension entered or left the
                // scope.
                Iterator dimensionIterator = dimensions.iterator();

                // refresh dimension cells whose float-scope membership changed
                while(true) {
                    Dimension dim;
                    Integer index;
                    do {
                        do {
                            if (!dimensionIterator.hasNext()) {
                                // This return leaves only the lambda for the current row; forEach
                                // carries on with the next row.
                                return;
                            }

                            dim = (Dimension)dimensionIterator.next();
                            // The inner loops skip dimensions with no column and dimensions whose
                            // membership did not change. Example: old {Product}, new {Customer}
                            // clears the Product and Customer columns and leaves columns for
                            // dimensions in both or neither.
                            index = this.createOrGetIndexMap().get(dim.getNumber());
                        } while(index == null);
                    } while((!oldFloatScope.containsKey(dim.getNumber()) || newFloatScope.containsKey(dim.getNumber())) && (oldFloatScope.containsKey(dim.getNumber()) || !newFloatScope.containsKey(dim.getNumber())));

                    // Posting null sends the cell back through the dimension path, which now sees
                    // the updated scope and leaves the cell empty.
                    this.handleUpdateSingleValueAfterEvent(row, index, (Object)null);
                }
            });
        }

    }

    /**
     * For each posted row the dimension cell is reset (value, dimensions, user objects) and tagged
     * with its entity sign and dimension number. If the row's float scope covers the dimension the
     * input is parsed as a member range and stored under "dimscope"; otherwise it must resolve to
     * one valid member, and an Account change also fills related dimension cells.
     */
    private void handleMutiUpdateDimensionValue(String dimNum, Map<Integer, Object> column) {
        Integer dimNumIndex = this.createOrGetIndexMap().get(dimNum);
        if (column != null && !column.isEmpty() && dimNumIndex != null) {
            column.forEach((row, value) -> {
                Map<String, Long> floatScope = this.getRowFloatScope(row);
                Cell dimCell = this.getAdjustSheetHandler().setCellValue(row, dimNumIndex, (Object)null);
                dimCell.getDimensions().clear();
                dimCell.getUserObject().clear();
                dimCell.setUserObject("entitysign", DimEntityNumEnum.getEntieyNumByNumber(dimNum));
                dimCell.setUserObject("dimNum", dimNum);
                if (floatScope.containsKey(dimNum)) {
                    DimensionScope dimensionScope = this.getInputMemberReader().resolveDimensionScopeInputValue(dimNum, value);
                    if (dimensionScope != null) {
                        this.getAdjustSheetHandler().setCellValue(row, dimNumIndex, dimensionScope.getNumberString());
                        // The collector keeps the member order of the scope and, for a repeated
                        // real number, keeps the later scope value.
                        dimCell.getUserObject().put("dimscope", dimensionScope.getDimensionMembers().stream().collect(Collectors.toMap(AbstractDimensionMember::getRealNumber, AbstractDimensionMember::getScope, (e1, e2) -> {
                            return e2;
                        }, LinkedHashMap::new)));
                    }
                } else {
                    // Returns null for empty input or any failed check; failed checks have already
                    // recorded a row error, so the cell is simply left cleared.
                    DimMemberNode memberNode = this.resolveMemberMsgByInput(value, dimNum, row);
                    if (memberNode != null) {
                        this.handleDimCellValueStyle(dimCell, memberNode);
                    }

                    if ("Account".equals(dimNum)) {
                        this.accDimChanged(dimCell);
                    }
                }

            });
        }
    }

    /**
     * Handles debit and credit input. Non-empty input is validated, converted to BigDecimal and
     * stored with any formula removed; cells that already have a formula are left alone; empty
     * input clears value, formula and user objects even on formula cells.
     */
    private void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> summoryDataTable) {
        summoryDataTable.rowMap().forEach((row, valueMap) -> {
            valueMap.forEach((col, value) -> {
                Cell cell = this.getEffectiveSheet().getCell(row, col);
                if (value != null && !StringUtils.isEmpty(value.toString())) {
                    if (cell.hasFormula()) {
                        // This return skips only the current cell, so a formula in debit or credit
                        // survives a value paste over it.
                        return;
                    }

                    // A typed number replaces a balance line, so the BN marker set by
                    // dealFormulaCell is removed first.
                    cell.removeUserObject("isBlanceLine");
                    if (!AdjustPaperTemplateHelper.checkInputValueValid(cell, this.createOrGetIndexMap(), this.getEffectiveSheet(), this.getSpreadKey(), this.getAdjustSheetHandler(), this.getErrorCatcher())) {
                        cell.getUserObject().clear();
                        this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), (Object)null);
                        this.getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), (String)null);
                        return;
                    }

                    BigDecimal realValue = InvestUtils.convertToBigDecimal(value);
                    // Input that cannot be converted, such as "abc", shows a tip and the cell is
                    // written as null; "12.50" is stored as the BigDecimal 12.50.
                    if (realValue == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填入合法的数值。", "RptAdjustTemplateEditPlugin_24", "fi-bcm-formplugin", new Object[0]));
                    }

                    this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), realValue);
                    this.getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), (String)null);
                    return;
                }

                cell.getUserObject().clear();
                this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), (Object)null);
                this.getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), (String)null);
            });
        });
    }

    /**
     * Stores values of columns that are neither dimensions nor debit/credit. The group-number
     * column accepts only up to six digits: "12" is kept, while "1234567" or "a1" records a row
     * error and clears the cell.
     */
    private void handleMutiUpdateOtherValue(Table<Integer, Integer, Object> otherDataTable) {
        Integer groupNumIndex = this.createOrGetIndexMap().get("groupnum");
        otherDataTable.rowMap().forEach((row, valueMap) -> {
            valueMap.forEach((col, value) -> {
                Cell cell = this.getEffectiveSheet().getCell(row, col);
                if (groupNumIndex != null && groupNumIndex.equals(col)) {
                    // The pattern also matches the empty string, so a cleared group number
                    // (already turned into "") is stored as "" without an error.
                    if (value != null && value.toString().matches("^[0-9]{0,6}$")) {
                        this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), value.toString());
                    } else {
                        this.getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("分组号不符合要求，请按照正确格式；长度不超过6位的数值；如：1,2,3,4,5..。", "RptAdjustTemplateEditPlugin_25", "fi-bcm-formplugin", new Object[0]));
                        this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), (Object)null);
                    }
                } else {
                    this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), value);
                }
            });
        });
    }

    @Override
    protected void handleDealCol2RowBeforeEvent(NotifyEvent e) {
        super.handleDealCol2RowBeforeEvent(e);
    }

    /**
     * When the base handling was not cancelled, the client is asked to send all front-end formulas
     * back (they arrive in updateFormula) and the paper styles are rebuilt.
     */
    @Override
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        super.handleDealCol2RowAfterEvent(e);
        if (!e.isCancel()) {
            this.updateFrontFormulaToData();
            AdjustStyleBuildServiceHelper.refreshPaperSpreadStyle(this.getAdjustSheetHandler());
        }

    }

    /**
     * Requests every formula of sheet index 0 from the client; the client answers through
     * invokeAction with method updateFormula.
     */
    private void updateFrontFormulaToData() {
        Map<String, String> params = new HashMap(4);
        params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
        params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
        params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
        params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
        SpreadClientInvoker.invokeGetFormulaMethod(this.getClientViewProxy(), "adjustreport", params);
    }

    /**
     * Callback target of updateFrontFormulaToData. It expects a compressed JSON array of {r, c, f}
     * objects, writes each formula into sheet 0 of the server model and then caches the spread
     * model so the formulas survive to later requests. Non-string or empty input is ignored.
     */
    public void updateFormula(Object formulaJson) {
        if (formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
            JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
            Sheet sheet = this.getSpreadModel().getBook().getSheet(0);

            for(int i = 0; i < objArray.size(); ++i) {
                JSONObject json = objArray.getJSONObject(i);
                int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
                int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
                String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
                sheet.getCell(r, c).setFormula(f);
            }

            this.cacheSpreadModel();
        }
    }

    /**
     * Checks a formula cell and normalizes it. Within template columns only credit, debit and
     * calculatecontent may hold formulas; a formula using BN anywhere is reduced to "BN()" and
     * flags the cell as a balance line; a formula in debit clears the credit cell of the same row
     * and the other way round. Any error clears the formula and records a row message instead of
     * propagating.
     */
    private void dealFormulaCell(Cell cell, boolean needUpdateView) {
        if (cell.hasFormula()) {
            String formula = cell.getFormula();

            try {
                Integer creIndex = this.createOrGetIndexMap().get("credit");
                Integer deIndex = this.createOrGetIndexMap().get("debit");
                Integer calIndex = this.createOrGetIndexMap().get("calculatecontent");

                // Columns outside the index map are free cells, so formulas there are not
                // restricted.
                if (calIndex.intValue() != cell.getCol()
                        && creIndex.intValue() != cell.getCol()
                        && deIndex.intValue() != cell.getCol()
                        && this.createOrGetIndexMap().containsValue(cell.getCol())) {
                    // This exception is caught by the handler below, so the user sees the row
                    // message about the cleared formula rather than this text.
                    throw new KDBizException(ResManager.loadKDString("数据区域只有借贷方允许录入公式。",
                            "RptAdjustTemplateEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
                }

                // User objects are rebuilt from the formula, so a cell that no longer uses BN
                // loses its balance-line flag.
                cell.clearAllUserObject();
                cell.removeUserObject("isBlanceLine");
                AdjustFormulaParseHelper.walkExpress(ExcelFormulaPaserHelper.parse(formula), (p) -> {
                    if ((Object) p instanceof FunctionExpr) {
                        String funcName = ((FunctionExpr) (Object) p).getFuncionName();
                        if ("BN".equalsIgnoreCase(funcName)) {
                            cell.setUserObject("isBlanceLine", "1");
                        }
                    }

                    return p;
                });
                if (cell.getUserObject().containsKey("isBlanceLine")) {
                    // Example: "BN()+1" contains a BN function, so the stored formula becomes
                    // plain "BN()".
                    this.getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), "BN()");
                } else if (needUpdateView) {
                    this.getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), formula);
                }

                // Debit and credit of one row are mutually exclusive; formula and value of the
                // opposite column are removed.
                if (creIndex == cell.getCol() || deIndex == cell.getCol()) {
                    Integer clearCol = cell.getCol() == creIndex ? deIndex : creIndex;
                    this.getAdjustSheetHandler().setCellValue(cell.getRow(), clearCol, (Object)null);
                    this.getAdjustSheetHandler().setFormula(cell.getRow(), clearCol, (String)null);
                }
            } catch (Throwable t) {
                this.getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), (String)null);
                this.getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("公式%s不合法解析失败已自动清空，请检查。", "RptAdjustTemplateEditPlugin_4", "fi-bcm-formplugin", new Object[]{formula}));
            }
        }

    }



    /**
     * Shows or hides the bottom template panel.
     *
     * @param isHidden true to hide the panel
     */
    private void setReportPanel(boolean isHidden) {
        SplitContainer bottomTemplate = this.getControl("splitcontainerap2");
        bottomTemplate.hidePanel(SplitDirection.down, isHidden);
        if(!isHidden){
            // The bottom form is loaded again each time the panel is shown.
            showFromView("bottom_template", "bcm_adjusttemplate_tmp");
        }
    }

    /**
     * Supplies a single-member F7 control for each dynamic "bcm_" field. The dimension number is
     * the text after the last underscore and its id comes from the cached f7KeyValueMap; a key
     * absent from that map becomes the text "null" and Long.parseLong throws.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith("bcm_")) {
            String dimNum = splitDimNumByF7key(ctrlKey);

            Map<String, Object> f7map = SerializationUtils.fromJsonString(this.getPageCache().get("f7KeyValueMap"),
                    Map.class);
            long dimId =  Long.parseLong(String.valueOf(f7map.get(dimNum)));
            if (dimId == 0) {
                throw new KDBizException("not found dimension number ->" + dimNum);
            }
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util
                    .createBasedataEditSingleMemberF7(this.getView(), getModel(), this.getModelId(),dimId, ctrlKey, this, false,
                            AdjustDimRedirectHelper.getSingeF7Type(dimNum));
            // The audit-trail field is limited to leaf members with datasource "3". The
            // deduplicated ids of those leaves and of every ancestor are passed as custom data.
            if("bcm_audittrialmembertree_audittrail".equals(ctrlKey)){
                QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
                qf.and("isleaf", "=", "1");
                qf.and("datasource", "=", "3");
                sf7.setCustomFilter(qf);
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_audittrialmembertree", "id,parent", qf.toArray());
                List<Long> idList = new ArrayList<>(10);
                if (null != data && data.size() > 0) {
                    for (DynamicObject datum : data) {
                        getALLParent(idList,datum);
                    }
                }
                Map<String, Object> customParam = new HashMap<>(16);
                Set<Long> result = new HashSet<>(idList);
                customParam.put("fifterId", new ArrayList<>(result));
                customParam.put("ifFifterDataSource", "true");
                sf7.setCustomData(customParam);
            }
            // Row -1 makes getDimQFilter skip the user-defined dimension restriction and the
            // account-related member restriction, which need a spreadsheet row.
            sf7.setCustomFilter(this.getDimQFilter(-1, dimNum, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum)));
            sf7.setF7title(ResManager.loadKDString("\u6210\u5458\u9009\u62e9", "RptAdjustTemplateEditPlugin_5", "fi-bcm-formplugin", new Object[0]));
            e.setControl(sf7);
        }
    }

    // Collects the node id and all of its ancestors in the audit trial member tree.
    private void getALLParent(List<Long> idList, DynamicObject data) {
        Long id = data.getLong("id");
        Long parentId = data.getLong("parent");
        idList.add(id);
        if(parentId != 0L){
            idList.add(parentId);
            QFilter qf = new QFilter("id","=",parentId);
            DynamicObject parentData = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,parent", qf.toArray());
            getALLParent(idList,parentData);
        }

    }


    /**
     * Startup sequence for both new and existing templates. Defaults fill the model and form
     * fields, custom formulas are registered on the client, the bottom form is shown, a new
     * template gets its empty dimension layout, initPage builds the F7 panel and spreadsheet, and
     * refreshSheetStyle applies permissions. isInitPage stays true for the whole sequence.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        isInitPage = true;
        setDefaultValue();
        registerFormula();
        showFromView("bottom_template", "bcm_adjusttemplate_tmp");
        if (isAddNew()) {
            initEmptyAdjustTemplateModel();
        }
        initPage();
        refreshSheetStyle();
        // Only an existing template has its modified flag reset after loading; a new one keeps
        // whatever flag the loading steps left.
        if (!isAddNew()) {
            setModifyStatus(false);
        }
        isInitPage = false;
    }

    /**
     * Sends 17 context-menu settings to the client: fourteen entries are hidden, while
     * pasteFormula, pasteValuesFormatting and pasteFormulaFormatting stay visible. Column insert
     * and delete entries are among the hidden ones. It then locks cells and turns off copying
     * Excel styles on paste.
     */
    private void hideContextMenuItems() {
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteOptions, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValues, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.richText, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        SpreadClientInvoker.invokeLockLockCells(getClientViewProxy(), getSpreadKey());
        SpreadClientInvoker.invokeSetWorkbookOptions(
                getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
    }

    /**
     * Registers this model's custom functions on the client spreadsheet so formulas using them can
     * be typed and shown.
     */
    public void registerFormula() {
        SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), "adjustreport", AdjustFormulaRegisterHelper.getRegisterFormulaList(getModelId()));
    }

    /**
     * Fills the model and form. For a new template every value comes from form custom parameters;
     * a missing or zero template catalog aborts, a missing foreign currency becomes 0, and the
     * process derived from the business type is set with exceptions ignored. For an existing
     * template the bcm_papertemplate record named by template_id is loaded. Both paths then copy
     * the model into the form fields and cache the model.
     */
    public void setDefaultValue() {
        if (isAddNew()) {
            getRptAdjustTemplateModel().setBussnesstype((String) getFormCustomParam("bussnesstype"));
            PlatUtil.executeIgoredExc(
                    tx -> getRptAdjustTemplateModel().setProcess(BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype()).getProcessNumber()));
            getRptAdjustTemplateModel().setJournaltype(Integer.parseInt(JournalTypeEnum.NORMAL.getKey()));
            getRptAdjustTemplateModel().setModelId((Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            getRptAdjustTemplateModel().setStatus("0");
            getRptAdjustTemplateModel().setName((String) getFormCustomParam("name"));
            getRptAdjustTemplateModel().setNumber((String) getFormCustomParam("number"));
            getRptAdjustTemplateModel().setLinkCreateType((String) getFormCustomParam("linkcreatetype"));
            // The balance type arrives as a string and is parsed, so a missing parameter fails
            // here with a NumberFormatException.
            getRptAdjustTemplateModel().setBalancetype(Integer.parseInt((String) getFormCustomParam("balancetype")));
            // A fresh group id is generated for each new template; actionSave later saves the
            // template scene under this id.
            getRptAdjustTemplateModel().setGroup(GlobalIdUtil.genGlobalLongId());
            JSONObject permClass = (JSONObject) getFormCustomParam("permclass");
            if (permClass != null) {
                getRptAdjustTemplateModel().setPermClass(permClass);
            }
            Long templatecatalog = (Long) getFormCustomParam("templatecatalog");
            if (templatecatalog == null || templatecatalog == 0) {
                throw new KDBizException(ResManager.loadKDString("\u6a21\u677f\u5206\u7c7b\u4e0d\u5b58\u5728\u3002", "RptAdjustTemplateEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(templatecatalog, catalog.getDataEntityNumber());
            catalog.setId(templatecatalog);
            catalog.setName(dyna.getString("name"));
            String longnumber = dyna.getString("longnumber");
            getRptAdjustTemplateModel().setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            getRptAdjustTemplateModel().setTemplateCatalog(catalog);
            getRptAdjustTemplateModel().setMultiplecurrency((String) getFormCustomParam("multiplecurrency"));
            Long foreigncurrency = LongUtil.toLong(getFormCustomParam("foreigncurrency"));
            getRptAdjustTemplateModel().setCvtBeforeCurrencyId(foreigncurrency == null ? 0L : foreigncurrency);
            Object tmplSceneStr = getView().getFormShowParameter().getCustomParam("tmpl_scene_cache");
            if (Objects.nonNull(tmplSceneStr)) {
                Map<String, Object> tmplScene = (Map) deSerializedBytes(tmplSceneStr.toString());
                if (tmplScene != null) {
                    getRptAdjustTemplateModel().setTmplScene(tmplScene);
                    getModel().setValue("scenarioset", tmplScene.get("name"));
                }
            }
            getRptAdjustTemplateModel().setEffectiveText((String) getView().getFormShowParameter().getCustomParam("effectivetext"));
            Object effectDataObj = getView().getFormShowParameter().getCustomParam("effectivedata");
            if (effectDataObj != null && StringUtils.isNotEmpty(effectDataObj.toString())) {
                getRptAdjustTemplateModel().setEffectiveData((Map) ObjectSerialUtil.deSerializedBytes(effectDataObj.toString()));
            }
        } else {
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(getFormCustomParam("template_id"), "bcm_papertemplate");
            getRptAdjustTemplateModel().loadDynaObj2Model(dy);
            Map<String, Object> tmplScene = getRptAdjustTemplateModel().getTmplScene();
            if (tmplScene != null) {
                getModel().setValue("scenarioset", tmplScene.get("name"));
            }
            // The stored spread data is cached under KEY_SPREAD_MODEL so the spreadsheet helpers
            // can rebuild the server-side sheet from it.
            getPageCache().put(KEY_SPREAD_MODEL, getRptAdjustTemplateModel().getData());
            if (dy.get("executeorder") != null) {
                // stripTrailingZeros turns 10.00 into "10", and 100 into "1E+2";
                // getTmplExecuteOrder parses either form back to the same value.
                getPageCache().put("rptadjust_execute_order", dy.getBigDecimal("executeorder").stripTrailingZeros().toString());
            }
            getModel().setValue("adjustcatalog", getRptAdjustTemplateModel().getAdjustCatalogId());
        }
        getModel().setValue("model", getRptAdjustTemplateModel().getModelId());
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getRptAdjustTemplateModel().getModelId()));
        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(getRptAdjustTemplateModel().getModelId());
        getModel().setValue("bussnesstype", getRptAdjustTemplateModel().getBussnesstype());
        getModel().setValue("businesstypetext", bizTypeShow.get(getRptAdjustTemplateModel().getBussnesstype()));
        getModel().setValue("name", getRptAdjustTemplateModel().getName());
        getModel().setValue("number", getRptAdjustTemplateModel().getNumber());
        // The form shows the negation of isApplyRateCvtSetSchemes, and actionSave negates it again
        // when saving.
        getModel().setValue("isupdaterate", !getRptAdjustTemplateModel().isApplyRateCvtSetSchemes());
        getModel().setValue("balancetype", getRptAdjustTemplateModel().getBalancetype());
        getModel().setValue("balancetext", BalanceTypeEnum.getEnumByIndex(getRptAdjustTemplateModel().getBalancetype()).getName());
        getModel().setValue("linkcreatetype", getRptAdjustTemplateModel().getLinkCreateType());
        getModel().setValue("journaltype", getRptAdjustTemplateModel().getJournaltype());
        getModel().setValue("description", getRptAdjustTemplateModel().getDescription());
        getModel().setValue("multiplecurrency", getRptAdjustTemplateModel().getMultiplecurrency());
        getModel().setValue("foreigncurrency", getRptAdjustTemplateModel().getCvtBeforeCurrencyId());
        getModel().setValue("effectivetext", getRptAdjustTemplateModel().getEffectiveText());
        if (getRptAdjustTemplateModel().getPermClass() != null) {
            getModel().setValue("permclass", ((JSONObject) getRptAdjustTemplateModel().getPermClass()).get("id"));
        }
        getView().setFormTitle(
                new LocaleString(ResManager.loadKDString("\u901a\u7528\u5206\u5f55\u6a21\u677f-%s", "RptAdjustTemplateEditPlugin_7", "fi-bcm-formplugin", new Object[] {getRptAdjustTemplateModel().getName()})));
        cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
    }

    /**
     * 构建一个空的调整报表模版model
     */
    public void initEmptyAdjustTemplateModel() {
        // The process and currency defaults below depend on the business type, so a blank or
        // unknown type stops here.
        BusinessTypeEnum bussEnum = BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype());
        if (bussEnum == null) {
            throw new KDBizException(ResManager.loadKDString("业务类型不能为空。", "RptAdjustTemplateEditPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
        RptAdjustTemplateModel temp = this.getRptAdjustTemplateModel();
        SchemeContext dimSctx = new SchemeContext(temp.getModelId());
        String modelNum = MemberReader.findModelNumberById(temp.getModelId());
        // Splits the scheme's dimensions into spreadsheet columns and common (panel) dimensions.
        // Account, Entity and dimensions whose user-defined setting is "0" become columns unless
        // listed in commonDimNumList; all others become common entries with a default member.
        // Example: a user-defined dimension whose setting is "0" becomes a column, while one whose
        // setting holds a member id goes to the panel with that id as its member.
        dimSctx.getDimensions().forEach((dim) -> {
            Pair<Boolean, String> dimSet = this.queryUserDefineDimSet(dim.getNumber());
            if (("Account".equals(dim.getNumber()) || "Entity".equals(dim.getNumber()) || "0".equals(dimSet.p2)) && !commonDimNumList.contains(dim.getNumber())) {
                temp.getSpreadDimensionEntries().add(AdjustModelUtil.createSpreadEntry(temp, dim.getEntity(), dim.getName(), dim.getSeq(), dim.getDynamicObject()));
            } else {
                Long memId = null;
                switch (dim.getNumber()) {
                    case "Year":
                    case "Scenario":
                    case "Period":
                        //没有成员信息不初始化成员；
                        break;
                    case "Process":
                        // The Process member is the one numbered after the business type's process
                        // number.
                        memId = MemberReader.findProcessMemberByNum(modelNum, bussEnum.getProcessNumber()).getId();
                        break;
                    case "Currency":
                        // Currency defaults to member "DC" for the RADJ business type and to "EC"
                        // for every other type.
                        memId = MemberReader.findCurrencyMemberByNum(modelNum, BusinessTypeEnum.RADJ == bussEnum ? "DC" : "EC").getId();
                        break;
                    default:
                        // For other dimensions the setting text is itself the member id.
                        memId = LongUtil.toLong(dimSet.p2);
                        break;
                }
                temp.getCommDimensionEntries().add(AdjustModelUtil.createCommomEntry(temp, dim.getEntity(), dim.getName(), dim.getSeq(), dim.getDynamicObject(), memId));
            }
        });
        this.cacheAdjustPaperTemplateModel(temp);
    }

    /**
     * 初始化界面
     */
    protected void initPage() {
        // The panel must exist before refreshSpreadData because it refreshes the same panel view.
        this.initCommonF7();
        this.refreshSpreadData();
    }

    /**
     * 构建公共维度控件
     */
    protected void initCommonF7() {
        // The panel metadata is built first, its properties are bound, and only then are default
        // members written, since setValue needs the dynamic properties to exist.
        this.initPageViewPanel();
        this.bindCtrlMapping();
        this.initDefaultFirstMemberFromModel();
    }

    /**
     * 初始化panel
     */
    private void initPageViewPanel() {
        // Builds the F7 fieldset from the common dimensions, pushes it to the client, and records
        // the "bcm_" keys joined with ';' (e.g. "a;b") under "f7MapFields" so bindCtrlMapping can
        // recreate the properties on later requests.
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        addF7Items((ContainerAp) fieldsetpanelap, this.getRptAdjustTemplateModel(),false);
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
        getPageCache().put("f7MapFields", sb.toString());
        this.getView().updateView("fieldsetpanelap");
    }

    /**
     * 增加默认得基础资料控件项
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel, RptAdjustTemplateModel amodel, boolean locked) {
        // Adds one basedata field per common dimension and records lowercase dimension number to
        // dimension id in f7KeyValueMap. bcm_mergenode entries are skipped, and so is the
        // intercompany dimension when checkIcEnt fails for the model.
        BasedataField basedata = null;
        Map<String, Object> f7KeyValueMap = new HashMap<>(amodel.getCommDimensionEntries().size());
        String process = this.getRptAdjustTemplateModel().getProcess();
        List<String> lockedF7 = AdjustOffsetHelper.getLockedF7(process);
        for (DimAndMemberPareEntry e : amodel.getCommDimensionEntries()) {
            if ("bcm_mergenode".equals(e.getNumber()) || (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !QueryDimensionServiceHelper.checkIcEnt(this.getRptAdjustTemplateModel().getModelId()))) {
                continue;
            }
            EntryFieldAp f7Field = new EntryFieldAp();
            basedata = new BasedataField();
            basedata.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            // A field is locked when its lowercase dimension number appears in the locked list for
            // the template's process.
            if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                locked = true;
            }
            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber().toLowerCase()));
            f7Field.setLabelDirection("h");
            f7Field.setField(basedata);
            f7Field.setQuickAddNew(false);
            f7Field.setFieldTextAlign("left");
            f7Field.setAlignSelf("left");
            f7Field.setTextAlign("left");
            f7Field.setFontSize(12);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setBottom("10px");
            margin.setRight("0px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            if (locked) {
                f7Field.setLock("new,edit,view");
                // The flag is reset after each locked field, so locking does not carry over to the
                // following dimensions.
                locked = false;
            }
            // When the first flag of the user-defined setting is true, the field's visibility is
            // set to an empty status list.
            if (queryUserDefineDimSet(e.getDimension().getNumber()).p1) {
                f7Field.setVisible("");
            }
            basedata.setDisplayProp("name,number");
            basedata.setKey(e.getDimension().getMemberEntityNumber());
            basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField(basedata);
            f7KeyValueMap.put(e.getDimension().getNumber().toLowerCase(), e.getDimension().getId());
            pageviewpanel.getItems().add(f7Field);
        }
        getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));
    }

    /**
     * 使用原实体类型的副本作为新实体类型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Works on a clone of the original entity type, so properties added at runtime by
        // bindCtrlMapping go onto the form's copy.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 绑定基础资料控件
     */
    private void bindCtrlMapping() {
        // Nothing is cached before the panel has been built, so early requests return here without
        // adding properties.
        String f7MapFields = getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            if (!props.containsKey(field)) {
                // The entity number is the key up to the last underscore, e.g.
                // "bcm_accountmembertree_account" gives "bcm_accountmembertree".
                DataEntityUtils.addBasedataF7ToMainEntity(getControl("fieldsetpanelap"), mainEntityType, field,
                        this.unpackEntityNumber(field), getModel(), this.getView());
            }
        }
    }


    /**
     * 初始化面板维度默认值
     */
    private void initDefaultFirstMemberFromModel() {
        // Writes each common entry's stored member into its F7 field. Scenario, Year and Period
        // members are always dropped; non-leaf members are dropped; share nodes are replaced by
        // their base node except in the entity tree. The intercompany dimension is skipped when
        // checkIcEnt fails, and errors collected meanwhile are shown at the end.
        for (CommDimensionEntry e : this.getRptAdjustTemplateModel().getCommDimensionEntries()) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !QueryDimensionServiceHelper.checkIcEnt(this.getRptAdjustTemplateModel().getModelId())) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            if (e.getMember() != null) {
                if (Arrays.asList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()).contains(e.getDimension().getNumber())) {
                    e.setMember(null);
                    continue;
                }
                IDNumberTreeNode tree = MemberReader.findMemberById(this.getRptAdjustTemplateModel().getModelId(), entityNum, e.getMember().getId());
                if (tree.isLeaf()) {
                    if (tree.isShare() && !"bcm_entitymembertree".equals(entityNum)) {
                        tree = tree.getBaseTreeNode();
                    }
                    DynamicObject memberDyna = BusinessDataServiceHelper.loadSingle(tree.getId(), entityNum, "id,name,number");
                    this.getModel().setValue(this.sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
                } else {
                    e.setMember(null);
                }
            }
        }
        this.getView().updateView("fieldsetpanelap");
        this.afterCollectError();

    }


    /**
     * 刷新调整报表模版的spread表格
     */
    protected void refreshSpreadData() {
        // Either client JSON or server data, or neither, may be stored. JSON goes straight to the
        // client, data alone is turned into client JSON, and with neither an empty sheet is built
        // from the model.
        String sjs = this.getRptAdjustTemplateModel().getSpreadJson();
        String data = this.getRptAdjustTemplateModel().getData();
        // The handler's row limit is at least 400 plus 100 spare rows; e.g. a sheet of 120 rows
        // and a handler limit of 0 gives 500.
        this.getAdjustSheetHandler().setMaxRow(Math.max(400, Math.max(this.getEffectiveSheet().getMaxRowCount(), this.getAdjustSheetHandler().getMaxRow())) + 100);
        if (StringUtils.isEmpty(sjs)) {
            if (StringUtils.isNotEmpty(data)) {
                AdjustModelBuildServiceHelper.refreshPaperSpreadJsonBySpreadModel(this.getAdjustSheetHandler());

            } else {
                AdjustModelBuildServiceHelper.buildPaperEmptySpreadModel(this.getAdjustSheetHandler(), this.getRptAdjustTemplateModel());
            }
        } else {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), this.getSpreadKey(), sjs);
        }
        // Older stored sheets are repaired and styles rebuilt after the sheet is loaded, whichever
        // branch supplied it.
        AdjustModelBuildServiceHelper.repairPaperHistorySpreadModel(this.getAdjustSheetHandler());
        AdjustStyleBuildServiceHelper.refreshPaperSpreadStyle(this.getAdjustSheetHandler());
        this.getView().updateView("fieldsetpanelap");
    }

    /**
     * Opens the picker that suits the clicked column. The float-scope column opens a multi-select
     * list of the model's dimensions, leaving out common and unsupported dimensions and
     * preselecting the current scope. A dimension column opens a single-member F7 unless the row's
     * float scope covers that dimension, in which case a multi-member range picker opens with the
     * cell's previous range.
     */
    @Override
    public void spreadF7Click(int row, int col) {
        Cell header = getHeader(col);
        if (header == null) {
            return;
        }
        String entitySign = (String) header.getUserObject("entitysign");
        if ("floatscope".equals(entitySign)) {
            Cell floatCell = this.getEffectiveSheet().getCell(row, col);
            //显示查询列表
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_dimension", true);
            lsp.getListFilterParameter().setOrderBy("dseq");
            QFBuilder filter = new QFBuilder("model", "=", this.getModelId());
            filter.and("number", "not in", this.getRptAdjustTemplateModel().getCommDimension().stream().map(DynaEntityObject::getNumber).collect(Collectors.toSet()));
            filter.and("number", "not in", DimensionFloatScopeUtil.getNoSupportDimensionSet(AdjustFunctionTypeEnum.FUNC_COMMON));
            lsp.getListFilterParameter().setQFilters(filter.toList());
            Map<String, Long> dimNum2PkMap = (Map<String, Long>) floatCell.getUserObject("floatscope");
            if (dimNum2PkMap != null) {
                lsp.setSelectedRows(dimNum2PkMap.values().toArray());
            }
            lsp.setCaption(ResManager.loadKDString("浮动范围", "RptAdjustTemplateEditPlugin_59", "fi-bcm-formplugin", new Object[0]));
            // The row travels in the callback id; "floatscope|7" is split on '|' in
            // doClosedCallBack to recover row 7.
            CloseCallBack closeCallBack = new CloseCallBack(this, String.format("%s|%s", entitySign, row));
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        } else {
            if (!CollectionUtils.isEmpty(header.getDimensions())) {
                SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(this.getModelId());
                String dimNum = header.getDimensions().get(0).getNumber();
                String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
                Map<String, Long> oldFloatScope = getRowFloatScope(row);
                // getRowFloatScope never returns null, so only the containsKey test decides
                // between single and multiple selection.
                if (oldFloatScope == null || !oldFloatScope.containsKey(dimNum)) {
                    //单成员
                    BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), MemberReader.getDimensionIdByNum(this.getModelId(), dimNum), "cellF7", null,
                            true, AdjustDimRedirectHelper.getSingeF7Type(dimNum));
                    f7.setCallBackClassName(this.getClass().getName());
                    f7.setF7title(ResManager.loadKDString("成员选择_%s", "RptAdjustTemplateEditPlugin_15", "fi-bcm-formplugin", new Object[]{dimNum}));
                    f7.setDisplayAllFyOrPeriodMemb(true);
                    f7.setCustomFilter(this.getDimQFilter(row, dimNum, entity));
                    if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
                        f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
                    }
                    f7.click();
                } else {
                    //多选成员
                    FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(this.getPageCache(), this.getModelId(), dimNum, null);
                    if (para != null) {
                        //清除pagecache中该维度的旧范围
                        this.getPageCache().remove(dimNum);
                        Cell dimCell = this.getEffectiveSheet().getCell(row, col);
                        DimensionScope dimensionScope = new DimensionScope(Long.toString(this.getModelId()), schemeContext.getDimensionByNumber(dimNum));
                        Map<String, Integer> dimScope = (Map<String, Integer>) dimCell.getUserObject("dimscope");
                        if (dimScope != null) {
                            dimScope.forEach(dimensionScope::addDimeMemRange);
                            this.getPageCache().put(dimNum, SerializationUtils.toJsonString(dimensionScope.getdimMembers()));
                        }
                        para.setCustomParam("sign", dimNum);
                        para.setCustomParam("showScope", "2");
                        // Callback id "MulTiF7|<row>|<dimension>"; doClosedCallBack reads the
                        // dimension from the third part.
                        para.setCloseCallBack(new CloseCallBack(this, String.format("MulTiF7|%s|%s", row, dimNum)));
                        getView().showForm(para);
                    }
                }
            }
        }
    }

    /**
     * Supplies type-ahead data. The float-scope column gets id, number and name rows of the
     * eligible dimensions ordered by dseq; a dimension column delegates to SpreadUtils with the
     * template's year number, period id and scenario id.
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Cell header = getHeader(args.getC());
        if (header == null) {
            return;
        }
        String entitySign = (String) header.getUserObject("entitysign");
        if (CollectionUtils.isEmpty(header.getDimensions())) {
            if ("floatscope".equals(entitySign)) {
                QFBuilder filter = new QFBuilder("model", "=", this.getModelId());
                filter.and("number", "not in", this.getRptAdjustTemplateModel().getCommDimension().stream().map(DynaEntityObject::getNumber).collect(Collectors.toSet()));
                filter.and("number", "not in", DimensionFloatScopeUtil.getNoSupportDimensionSet(AdjustFunctionTypeEnum.FUNC_COMMON));
                Map<String, Object> data = new HashMap<>();
                data.put("data", QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", "id,number,name", filter.toArray(), "dseq").stream()
                        .map(imDyn -> Arrays.asList(imDyn.getString("id"), imDyn.getString("number"), imDyn.getString("name")))
                        .collect(Collectors.toList()));
                data.put("r", args.getR());
                data.put("c", args.getC());
                this.getAdjustSheetHandler().getClientViewProxy().invokeControlMethod(getSpreadKey(), "setLookupData", new Object[]{data});
            }
        } else {
            Map<String, Long> floatScopeMap = getRowFloatScope(args.getR());
            String dimNum = header.getDimensions().get(0).getNumber();
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
            QFilter filter = getDimQFilter(args.getR(), dimNum, entity);
            // The member filter is dropped when the row's float scope covers the dimension,
            // because range input does not have to satisfy single-member restrictions.
            SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "adjustreport", entity, dimNum, args,
                    this.getModelId(), floatScopeMap.containsKey(dimNum) ? null : filter, MemberReader.findFyMemberById(this.getModelId(), this.getAdjustModel().getYearId()).getNumber(), this.getAdjustModel().getPeriodId() + "", false, getAdjustModel().getScenarioId() + "", true);
        }
    }

    /**
     * 获取多维浮动的范围
     */
    private Map<String, Long> getRowFloatScope(int row) {
        Integer floatScopeIndex = createOrGetIndexMap().get("floatscope");
        if (floatScopeIndex != null) {
            return (Map<String, Long>) this.getEffectiveSheet().getCell(row, floatScopeIndex).getUserObject("floatscope", new HashMap<>());
        }
        return new HashMap<>();
    }

    /**
     * Builds the member filter for a dimension picker. Every filter restricts to the model. Rows
     * of zero or more add the dimension number for user-defined trees. AuditTrail needs datasource
     * "3". Currency is limited to "EC" unless the process is "RAdj". Accounts must be non-leaf or
     * non-calculated. For rows above 0 and any dimension but Account, the members related to the
     * row's account are added as an id list.
     */
    private QFilter getDimQFilter(int r, String dimNum, String entityNumber) {
        QFilter detailFilter = new QFilter("model", "=", this.getModelId());
        if ("bcm_userdefinedmembertree".equals(entityNumber) && r >= 0) {
            detailFilter.and("dimension.number", "=", dimNum);
        }
        if (dimNum.equals("AuditTrail")) {
            detailFilter.and("datasource", "=", "3");
        } else if (dimNum.equals("Currency")) {
            if (!"RAdj".equals(this.getRptAdjustTemplateModel().getProcess())) {
                detailFilter.and("number", "=", "EC");
            }
        } else if ("bcm_accountmembertree".equals(entityNumber)) {
            detailFilter.and(QFilter.of(" isleaf = '0' or iscaltype = '0'"));
        }
        List<Long> dimVal = getAccountDimValMapWithRowIndex(r, dimNum);
        // An empty related-member list adds no id restriction, so such dimensions offer all
        // members passing the other conditions.
        if (!dimVal.isEmpty()) {
            detailFilter.and("id", "in", dimVal);
        }
        return detailFilter;
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Another page answers the entry request sent by btn_addentry with "returnEntry", and its
        // first parameter holds the entries.
        if ("returnEntry".equals(com.getOperation())) {
            addEntryToReport((Map<String, Map<String, Object>>) com.getParam().get(0));
        }
    }

    /**
     * Adds rows sent from another page. Each entry is a map from column name to value; keys that
     * are not template columns are skipped. New rows are inserted below the selection start and
     * filled one cell at a time through the normal update path. Nothing is inserted while a common
     * dimension other than Year, Scenario or Period lacks a member.
     */
    protected void addEntryToReport(Map<String, Map<String, Object>> entryList) {
        // 得到当前 sheet
        Sheet sheet = getEffectiveSheet();
        if (entryList.size() > 0) {
            if (!checkIfSpreadCanBeInput(1)) {
                return;
            }
            Map<String, Integer> indexmap = this.createOrGetIndexMap();
            // 插入空行
            int beginRow = getSelectorStartRow() + 1;
            insertSpaceRow(sheet, beginRow, entryList.size());
            for (Object obj : entryList.values()) {
                Map<String, Object> map = (Map<String, Object>) obj;

                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    if (!indexmap.containsKey(key)) {
                        continue;
                    }
                    handleUpdateSingleValueAfterEvent(beginRow, indexmap.get(key), map.get(key));
                }
                beginRow++;
            }
        }
        else {
            getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustTemplateEditPlugin_16",
                "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Inserts blank rows on the server sheet and the client, selects the last new row, makes the
     * new cells F7 cells, paints them white with grey borders and locks the Currency column unless
     * the process is "RAdj". Example: row 5 and count 3 insert at 5 three times, send [5, 5, 5] to
     * the client, set F7 on rows 5 to 7 and select row 7.
     */
    int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        // The shared index map is refreshed here because the Currency lookup below reads it.
        indexMap = createOrGetIndexMap();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        // 开关
        map.put("status", true);
        // 指定位置
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);
        setSelectCell(rowNumber + insertCount - 1, getSelectorStartCol(), 1, 1);

        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "adjustreport", map);
        // 设置f7 控件
        List<Integer> nums = new ArrayList<>(insertCount);
        for (int i = rowNumber; i < (rowNumber + insertCount); i++) {
            nums.add(i);
        }
        setF7Cell(nums);
        // 插入行设置为普通单元格样式：背景色 #FFFFFF，边框 #C0C0C0
        SearchHelper.setCellBackColor(this.getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount,
            sheet.getMaxColumnCount(), "#FFFFFF", false);
        SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount,
            sheet.getMaxColumnCount(), "#C0C0C0");
        // 非 RAdj 流程时锁定币种列
        Integer currIndex = indexMap.get("Currency");
        if (currIndex != null && !"RAdj".equals(getRptAdjustTemplateModel().getProcess())) {
            Map<String, Object> cel = new HashMap<>(16);
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            // The lock covers 4000 rows from row 0 in the Currency column.
            cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
            cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "adjustreport",
                Collections.singletonList(cel));
        }
        return insertCount;
    }

    private void setSelectCell(int row, int col, int rc, int cc) {
        // 设置选中单元格
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "adjustreport", params);
    }

    /**
     * Returns the member ids related to the account for one dimension, from a global cache. A List
     * is returned as is, any other collection is copied, and a missing map or entry gives an empty
     * list.
     */
    protected List<Long> getAccountDimValMapWithCache(Long accId, String dimnumber) {
        List<Long> result = new ArrayList<>(10);
        Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, this.getModelId());
        if (accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
            if (accountDimValMap.get(dimnumber) instanceof List) {
                result = (List<Long>) accountDimValMap.get(dimnumber);
            }
            else {
                result = new ArrayList<Long>(accountDimValMap.get(dimnumber));
            }
        }
        return result;
    }

    /**
     * Finds the account member of the given row and returns its related members for the dimension.
     * Row 0, the Account dimension itself, a row without an account member or a missing "membid"
     * all give an empty list, which callers treat as no restriction.
     */
    protected List<Long> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
        if (row > 0 && !"Account".equalsIgnoreCase(dimnumber)) {
            Map<String, Integer> indexMap = this.createOrGetIndexMap();
            int accountIndex = indexMap.get("Account");
            Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
            if (accountCell.getUserObject().getMemberFromUserObject() != null
                && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
                Object membid = accountCell.getUserObject("membid");
                if (membid == null) {
                    return new ArrayList<>(2);
                }
                Long accId = Long.valueOf(membid.toString());
                return getAccountDimValMapWithCache(accId, dimnumber);
            }
        }
        return new ArrayList<>(2);
    }

    /**
     * Routes dialog results by action id. A null return value means the dialog was cancelled and
     * is ignored. Several branches refuse results when the selection starts at the header row. The
     * cellF7, MulTiF7 and formula branches write to the current selection; the float-scope branch
     * writes to the row carried in its id.
     */
    @Override
    public void doClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        super.doClosedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if (closedCallBackEvent.getActionId().startsWith("floatscope")) {
            if (getSpreadSelector().getStartRow() == 0) {
                getErrorCatcher().collectMsg(-1, ResManager.loadKDString("更新数据范围不能包含首行。", "RptAdjustTemplateEditPlugin_60", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String[] floatScopeSpilts = closedCallBackEvent.getActionId().split("\\|");
            if (floatScopeSpilts.length == 2) {
                int row = Integer.parseInt(floatScopeSpilts[1]);
                Integer floatScopeColIndex = this.getAdjustSheetHandler().getIndexMap().get("floatscope");
                ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // The selected rows are passed as the raw value; handleFloatScopeMapValue resolves
                // them into dimensions.
                this.handleUpdateSingleValueAfterEvent(row, floatScopeColIndex, returnDatas);
            }
        } else if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // After a layout change the cached sheet, stored data and JSON are discarded so
            // initPage rebuilds the spreadsheet from the model.
            getPageCache().remove(KEY_SPREAD_MODEL);
            getRptAdjustTemplateModel().setData(null);
            getRptAdjustTemplateModel().setSpreadJson(null);
            spread = null;
            initPage();
        } else if ("cellF7".equals(actionId)) {
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            if (getSpreadSelector().getStartRow() == 0) {
                getErrorCatcher().collectMsg(-1, ResManager.loadKDString("更新数据范围不能包含首行。", "RptAdjustTemplateEditPlugin_60", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            Cell header = getHeader(cell.getCol());
            if (header == null) {
                return;
            }
            // The selected member's id becomes the posted value, which resolveMemberMsgByInput
            // resolves and validates like typed input.
            handleUpdateSingleValueAfterEvent(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol(), result.getLong("id"));
        } else if (actionId.startsWith("MulTiF7")) {
            if (getSpreadSelector().getStartRow() == 0) {
                getErrorCatcher().collectMsg(-1, ResManager.loadKDString("更新数据范围不能包含首行。", "RptAdjustTemplateEditPlugin_60", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String[] actions = actionId.split("\\|");
            String dimNum = actions[2];
            getPageCache().remove(dimNum);
            DimensionScope dimensionScope = null;
            Dimension dim = this.getCtx().getSctx().getDimensionByNumber(dimNum);
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            // An empty selection leaves the scope null, so the cell is cleared.
            if (!dynamicObjects.isEmpty()) {
                dimensionScope = new DimensionScope(Long.toString(getModelId()), dim, dynamicObjects);
            }

            this.handleUpdateSingleValueAfterEvent(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol(), dimensionScope);
        } else if ("selectFormula".equals(actionId) || "setFormula".equals(actionId)) {
            if (getSpreadSelector().getStartRow() == 0) {
                getErrorCatcher().collectMsg(-1, ResManager.loadKDString("更新数据范围不能包含首行。", "RptAdjustTemplateEditPlugin_60", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            int row = getSpreadSelector().getStartRow();
            int col = getSpreadSelector().getStartCol();
            String formula = closedCallBackEvent.getReturnData().toString();
            // Template columns go through dealFormulaCell, so column restrictions and BN handling
            // apply; free cells just receive the formula.
            if (this.createOrGetIndexMap().containsValue(col)) {
                Cell formulaCell = getEffectiveSheet().getCell(row, col);
                formulaCell.setFormula(formula);
                dealFormulaCell(formulaCell, true);
            } else {
                this.getAdjustSheetHandler().setFormula(row, col, formula);
            }
        } else if ("dim_setting".equals(actionId)) {
            dealDimSetting(closedCallBackEvent);
            // The member display is refreshed with the stored spread-style settings, then the
            // whole sheet style is rebuilt.
            refreshSheetStyle(null);
            refreshSheetStyle();
        } else if ("scenarioset".equals(actionId)) {
            String serialStr = closedCallBackEvent.getReturnData().toString();
            Map<String, Object> tmplScene = (Map<String, Object>) deSerializedBytes(serialStr);
            this.getModel().setValue("scenarioset", tmplScene.get("name"));
            getRptAdjustTemplateModel().setTmplScene(tmplScene);
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        } else if ("ExpiredDate".equals(actionId)) {
            String data = (String) deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
            JSONObject obj = JSON.parseObject(data);
            this.getModel().setValue("effectivetext", obj.get("text"));
            if (StringUtils.isNotEmpty(obj.getString("effective"))) {
                // The "effective" text is parsed as a map of lists of ids; an empty or null map
                // removes the effective data from the model.
                Map<String, Set<Long>> effective = JSON.parseObject(obj.getString("effective"), new TypeReference<Map<String, Set<Long>>>() {

                });
                if (effective == null || effective.size() == 0) {
                    getRptAdjustTemplateModel().setEffectiveData(null);

                } else {
                    getRptAdjustTemplateModel().setEffectiveData(effective);
                }
                cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
            }
        }
    }


    /**
     * Answers the unsaved-changes prompt. "Yes" runs the save button handler and then
     * preSaveClose, and "No" closes at once. The spread handler is released after any
     * confirmation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                ItemClickEvent itemClickEvent = new ItemClickEvent(getView().getControl("toolbarap"), "btn_save", null);
                itemClick(itemClickEvent);
                preSaveClose();
            }
            else {
                getView().close();
            }
        }
        // 销毁对象
        destory();
    }

    /**
     * Closes the view only when the marker is already in the thread cache; the first call just
     * stores it.
     */
    private void preSaveClose() {
        if (ThreadCache.exists("templateEditSaveClose")) {
            getView().close();
        } else {
            ThreadCache.put("templateEditSaveClose", 1);
        }
    }

    /**
     * Resends the display text of every non-empty cell from row 1 on, in one batch. Member cells
     * show "name|number" unless the spread style (given, or read from bcm_spreadstyle for the
     * model) turns off one part. Example: isshowname true and isshownumber false shows only the
     * name; both false still shows "name|number". Reads the model field directly, so the model
     * must already be loaded.
     */
    private void refreshSheetStyle(Map<String, Object> reData) {
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        Map<String, Object> spreadStyleMap = new HashMap<>(10);
        QFilter modelQFilter = new QFilter("model", "=", Long.valueOf(rptAdjustTemplateModel.getModelId()));
        if (reData != null) {
            spreadStyleMap = reData;
        } else {
            String selectFields = "id, dimension, dimension.number, dimension.membermodel, dimension.fieldmapped, dimension.name, isshowname, isshownumber, model, pagenumber";
            DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", selectFields, new QFilter[]{modelQFilter}, null);
            for (DynamicObject spreadStyle : spreadStyles) {
                spreadStyleMap.put(spreadStyle.getString("dimension.number") + "isshowname", spreadStyle.getBoolean("isshowname"));
                spreadStyleMap.put(spreadStyle.getString("dimension.number") + "isshownumber", spreadStyle.getBoolean("isshownumber"));
            }
        }
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        for (int row = 1; row < sheet.getMaxRowCount(); row++) {
            for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
                Cell cell1 = sheet.getCell(row, col);
                if (cell1.getValue() != null) {
                    UserObject userObject = cell1.getUserObject();
                    List<IDimMember> memberFromUserObject = userObject.getMemberFromUserObject();
                    Object showValue = cell1.getValue();
                    if (memberFromUserObject != null && memberFromUserObject.size() > 0) {
                        IDimMember iDimMember = memberFromUserObject.get(0);
                        IDimension dimension = iDimMember.getDimension();
                        String number = dimension.getNumber();
                        String showString = iDimMember.getName() + '|' + iDimMember.getNumber();
                        Object showname = spreadStyleMap.get(number + "isshowname");
                        boolean isshowname = true;
                        if (showname != null) {
                            isshowname = (boolean) spreadStyleMap.get(number + "isshowname");
                        }
                        Object shownumber = spreadStyleMap.get(number + "isshownumber");
                        boolean isshownumber = true;
                        if (shownumber != null) {
                            isshownumber = (boolean) spreadStyleMap.get(number + "isshownumber");
                        }
                        if (!isshowname || !isshownumber) {
                            if (isshowname) {
                                showString = iDimMember.getName();
                            }
                            else if (isshownumber) {
                                showString = iDimMember.getNumber();
                            }
                        }
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, showString));
                    } else {
                        // 没有取到成员就不用拼接成员显示，直接显示编辑值
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, showValue));
                    }
                }
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), cellValues);
    }

    /**
     * Rebuilds permissions and the sheet's editable state. The cached index map is dropped so the
     * next call to createOrGetIndexMap builds it again. The sheet is editable only when the user
     * has operation permission and the template status is "0"; otherwise it and the toolbar are
     * locked and the bottom panel hidden. In both cases the header row is locked and frozen.
     */
    public void refreshSheetStyle() {
        // 控制下钻不可用
        hideContextMenuItems();
        indexMap = null;
        // 刷新界面编辑数据权限样式
        refreshAdjustDataPermStyle();
        //联合权限控制
        setOperationPerm(PermEnum.READWRITE.getValue() == getDataPerm() && getAdjustPermClassStyle());
        AdjustShowStyleController.refreshPaperTemplateEditStyle(this.getView(), this.getOperationPerm(), getRptAdjustTemplateModel());
        // 设置可编辑单元格样式（颜色）
        if (getOperationPerm() && "0".equals(getRptAdjustTemplateModel().getStatus())) {
            // 1、解除报表锁定
            SpreadClientInvoker.invokeUnLockSheetMethod(this.getClientViewProxy(), "adjustreport", Collections.singletonList(getEffectiveSheet().getSheetName()));
            // 2、设置锁定工具栏取消锁定
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "adjustreport", false);
            // 锁定首行各列
            getAdjustSheetHandler().setCellLock(0, 1, 0, createOrGetIndexMap().size() + 1);

            AdjustStyleBuildServiceHelper.refreshPaperSpreadStyle(getAdjustSheetHandler());

            // 非组织列按成员重新设置单元格显示值
            getEffectiveSheet().iteratorRangeCells(1, getEffectiveSheet().getMaxRowCount(), 0, getAdjustSheetHandler().getCurrentMaxCol(), false, cell -> {
                if (!CollectionUtils.isEmpty(getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())) {
                    String dimNumber = getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0).getNumber();
                    if (!"Entity".equals(dimNumber)) {
                        DimMemberNode dimMemberNode = getInputMemberReader().resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
                        if (dimMemberNode != null) {
                            getAdjustSheetHandler().setCellValueCheckSame(cell.getRow(), cell.getCol(), dimMemberNode.toString());
                        }
                    }
                }
            });
            // 显示报表面板
            setReportPanel(false);
        } else {
            // 1、已上报、或者无操作权限，锁定报表
            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(getEffectiveSheet().getSheetName()));
            // 2、锁定工具栏
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "adjustreport", true);
            // 3、隐藏报表面板
            setReportPanel(true);
        }
        // 锁定首行
        SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), "adjustreport", true, 0, 0, 1, getEffectiveSheet().getMaxColumnCount());
        // 只冻结首行
        getAdjustSheetHandler().setFrozenSheet(1, 0, 0, 0, "red", 0);
        destory();
    }

    /**
     * Decides whether the user may edit under the permission class and the template catalog. Model
     * managers always may. A catalog listed under key "1" or "2" of the permission map denies
     * editing. Without a permission class the answer is true; otherwise it is true only when the
     * class permission equals "3".
     */
    private boolean getAdjustPermClassStyle() {
        // 模型管理员
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        if (modelManage) {
            return true;
        }

        // 无权限的模板不允许编辑
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_papertemplatecatalog",
                String.valueOf(getModelId()), String.valueOf(getUserId()));
        List<Long> noPermIds = map.get("1");
        if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(getRptAdjustTemplateModel().getTemplateCatalog().getId())) {
            return false;
        }

        // 只读权限无法保存模板
        List<Long> readOnlyIds = map.get("2");
        if (!CollectionUtils.isEmpty(readOnlyIds) && readOnlyIds.contains(getRptAdjustTemplateModel().getTemplateCatalog().getId())) {
            return false;
        }

        if (getRptAdjustTemplateModel().getPermClass() == null) {
            return true;
        }

        String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), UserTypeEnum.USER.getIndex(),
                ((JSONObject) getRptAdjustTemplateModel().getPermClass()).getString("id"),
                String.valueOf(getModelId()));

        return "3".equals(permission);
    }

    /**
     * Works out the template's data permission. New templates and model managers get read-write.
     * Otherwise every non-empty row is checked: a no-permission common dimension or a
     * no-permission member in any non-Entity spread column masks the row's numeric columns with
     * asterisks and clears their formulas. The stored result is Math.max of the common and
     * spreadsheet results, so the numerically larger value wins.
     */
    private void refreshAdjustDataPermStyle() {
        if (isAddNew()) {
            setDataPerm(PermEnum.READWRITE.getValue());
            return;
        }

        // 模型管理员
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        if (modelManage) {
            setDataPerm(PermEnum.READWRITE.getValue());
        } else {
            // 成员控管
            Set<Integer> bigicmalColSet = getBigicmalColSet();
            int comPerm = checkCommDimDataPermStyle();
            int spreadPerm = PermEnum.READWRITE.getValue();
            List<SpreadDimensionEntry> spreadDims = getRptAdjustTemplateModel().getSpreadDimensionEntries();
            int maxRow = getEffectiveSheet().getMaxRowCount();
            for (int row = 1; row <= maxRow; row++) {
                if (isEmptyRow(row)) {
                    continue;
                }
                int finalRow = row;
                if (comPerm == PermEnum.NOPERM.getValue() || spreadDims.stream().filter(dim -> !"Entity".equals(dim.getDimension().getNumber()))
                        .anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.NOPERM))) {
                    // 用星号遮盖该行的数值列
                    for (int col : bigicmalColSet) {
                        getAdjustSheetHandler().setFormula(row, col, null);
                        getAdjustSheetHandler().setCellValue(row, col,
                                "********************************************************************************", true);
                    }
                    // Once a row is no-permission, the read-only check below no longer runs for
                    // later rows because spreadPerm is no longer read-write.
                    spreadPerm = PermEnum.NOPERM.getValue();
                } else {
                    if (spreadPerm == PermEnum.READWRITE.getValue()
                            && spreadDims.stream().filter(dim -> !"Entity".equals(dim.getDimension().getNumber()))
                            .anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.READONLY))) {
                        spreadPerm = PermEnum.READONLY.getValue();
                    }
                }
            }

            setDataPerm(Math.max(comPerm, spreadPerm));
        }

    }

    /**
     * Entity always counts as matching; otherwise the permission of the member stored in the row's
     * cell for that dimension is compared with the target value.
     */
    private boolean checkCellPerm(int row, String dimNum, PermEnum targetEnum) {
        return ("Entity".equals(dimNum) || targetEnum.getValue() == AdjustmentServiceHelper
                .getDimensionNoPermAndRead(
                        getModelId(), LongUtil.toLong(getEffectiveSheet().getCell(row, createOrGetIndexMap().get(dimNum)).getUserObject("membid")),
                        dimNum));
    }

    /**
     * Columns whose name AdjustmentServiceHelper.isBigicmalCol accepts; refreshAdjustDataPermStyle
     * masks these on rows without permission.
     */
    private Set<Integer> getBigicmalColSet() {
        return createOrGetIndexMap().entrySet().parallelStream()
                .filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey()))
                .map(indexEntry -> indexEntry.getValue())
                .collect(Collectors.toSet());
    }

    /**
     * Starts from read-write and takes Math.max with each checked common dimension. Dimensions in
     * noCheckDimSet and entries without a member are skipped. A no-permission member is replaced
     * in its F7 field by an object with the same id and "***" as number and name.
     */
    private int checkCommDimDataPermStyle() {
        AtomicInteger perm = new AtomicInteger(PermEnum.READWRITE.getValue());
        getRptAdjustTemplateModel().getCommDimensionEntries().forEach(com -> {
            if (!noCheckDimSet.contains(com.getDimension().getNumber())
                    && com.getMember() != null) {
                int dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(getModelId(), com.getMember().getId(),
                        com.getDimension().getNumber());
                if (PermEnum.NOPERM.getValue() == dimPerm) {
                    DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject((com.getDimension().getMemberEntityNumber()));
                    memberDyna.set("id", Long.valueOf(com.getMember().getId()));
                    memberDyna.set("number", "***");
                    memberDyna.set("name", "***");
                    getModel().setValue(sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber()), memberDyna);
                }
                perm.set(Math.max(perm.get(), dimPerm));
            }
        });
        return perm.get();
    }

    /**
     * Joins entity number and dimension number with '_' and lowercases the result, e.g.
     * ("bcm_accountmembertree", "Account") gives "bcm_accountmembertree_account";
     * splitDimNumByF7key and unpackEntityNumber split at the last underscore.
     */
    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }

    private String unpackEntityNumber(String f7Key) {
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    /**
     * Writes a resolved member into a dimension cell. A dimension copy is built from the column
     * header and the member id is set through the build helper. When that leaves "membid" at -1
     * and the cell carried a member number beforehand, the member is looked up by that number
     * instead. The cell then shows the member node's text.
     */
    protected void handleDimCellValueStyle(Cell cell, DimMemberNode memberNode) {
        IDimension dim = this.getHeader(cell.getCol()).getDimension(0);
        kd.fi.bcm.business.template.model.Dimension dimCopy = new kd.fi.bcm.business.template.model.Dimension();
        dimCopy.setName(dim.getName());
        dimCopy.setNumber(dim.getNumber());
        dimCopy.setShortNumber(dim.getUqCode());
        dimCopy.setMemberEntityNumber(DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
        String number = (String) cell.getUserObject("membnumber");
        AdjustModelBuildServiceHelper.setDimensionCellValue(getModelId(), this.getAdjustSheetHandler(), cell.getRow(), cell.getCol(), dimCopy,
                memberNode.getId());
        if ((Long) cell.getUserObject("membid", -1L) == -1 && !StringUtils.isEmpty(number)) {
            IDNumberTreeNode node = MemberReader
                    .findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dim.getNumber(), number);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                AdjustModelBuildServiceHelper.setDimensionCellValue(getModelId(), this.getAdjustSheetHandler(), cell.getRow(), cell.getCol(),
                        dimCopy, node.getId());
            }
        }
        this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), memberNode.toString());
    }

    /**
     * Turns raw input into one member that may be entered, or null. Steps: resolve candidates,
     * redirect each, drop label members, reject MyCompany system variables other than the
     * related-entity one, keep only writable members for non-managers, then run dimension-specific
     * checks on the first survivor. Each rejection records a row message, except the Currency
     * check, which returns null silently.
     */
    private DimMemberNode resolveMemberMsgByInput(Object input, String dimNumber, int row) {
        if (input == null || StringUtils.isEmpty(input.toString())) {
            return null;
        }
        Set<DimMemberNode> dimMemSet = getInputMemberReader().resolveDimMemInputValue(dimNumber, input);
        if (dimMemSet == null || dimMemSet.isEmpty()) {
            getErrorCatcher().collectMsg(row, String.format(
                    ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。", "RptAdjustTemplateEditPlugin_17", "fi-bcm-formplugin"),
                    dimNumber, input));
            return null;
        }
        List<DimMemberNode> nodes = dimMemSet.stream().map(e -> e.getRedirectMemberNode(getModelId(), dimNumber))
                .collect(Collectors.toList());
        // The first redirected candidate is kept only for error messages, so they name what the
        // user entered even after it has been filtered out.
        DimMemberNode dimmember = nodes.get(0);
        nodes = nodes.stream().filter(member -> checkDimMemberStoragetype(dimNumber, member.getNumber()))
                .collect(Collectors.toList());
        if (nodes.isEmpty()) {
            getErrorCatcher().collectMsg(row, String
                    .format(ResManager.loadKDString("维度“%1$s”下的成员“%2$s”不能为标签成员。", "RptAdjustTemplateEditPlugin_19",
                            "fi-bcm-formplugin"), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
            return null;
        }
        if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber) && nodes.stream()
                .anyMatch(e -> SystemVarsEnum.isDimVarsByNumber(e.getNumber()) && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(e.getNumber()))) {
            getErrorCatcher().collectMsg(row, String
                    .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合分录要求。", "RptAdjustTemplateEditPlugin_49",
                            "fi-bcm-formplugin"), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
            return null;
        }
        // 非模型管理员只能录入有写权限的成员
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getRptAdjustTemplateModel().getModelId());
        if (!modelManage) {
            Set<Long> writePermSet = PermissionServiceImpl.getInstance(getRptAdjustTemplateModel().getModelId()).matchWritePermMembers(
                    MemberReader.getDimensionIdByNum(getRptAdjustTemplateModel().getModelId(), dimNumber),
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber),
                    nodes.stream().map(SimpleDimMemberNode::getId).collect(Collectors.toSet()));

            nodes.removeIf(member -> {
                if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber) && SystemVarsEnum.RELATE_ENTITY.getNumber()
                        .equals(member.getNumber())) {
                    // The related-entity variable is kept without a write-permission check.
                    return false;
                }
                return !writePermSet.contains(member.getId());
            });
            if (nodes.isEmpty()) {
                getErrorCatcher().collectMsg(row, String.format(
                        ResManager.loadKDString("%1$s下的维度成员%2$s不能为“无权”或者“只读”成员。", "RptAdjustTemplateEditPlugin_20",
                                "fi-bcm-formplugin"), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
                return null;
            }

        }

        boolean ischeck = true;
        dimmember = nodes.get(0);
        if (dimNumber.equals("Currency")) {
            // Currency must be a leaf and not "DC" or "EC"; failing this returns null without a
            // message.
            ischeck = dimmember.isLeaf() && !dimmember.getNumber().equalsIgnoreCase("DC")
                    && !dimmember.getNumber().equalsIgnoreCase("EC");
        } else if ("AuditTrail".equals(dimNumber)) {
            if (!"3".equals(dimmember.getProperty("datasource").toString())) {
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("只能录入数据来源为分录调整的审计线索。",
                        "AbstractRptAdjustDraftBasePlugin_101", "fi-bcm-formplugin"));
                return null;
            }
        } else if (dimNumber.equals("Account")) {
            if (!dimmember.isLeaf()) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s 维度请选择明细成员。",
                        "RptAdjustTemplateEditPlugin_21", "fi-bcm-formplugin", dimNumber));
            }

            if (DrCRDirectEnum.NONE.getOIndex().equals(dimmember.getProperty("drcrdirect"))) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
            }
            if ("1".equals(dimmember.getStorageType().index)) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s是标签类成员，不可编辑当前借贷方单元格。",
                        "RptAdjustTemplateEditPlugin_22", "fi-bcm-formplugin", dimmember.getNumber()));
            }
            if (DataTypeEnum.TXT.index.equals(dimmember.getProperty("datatype"))
                    || DataTypeEnum.DATETP.index.equals(dimmember.getProperty("datatype"))
                    || DataTypeEnum.ENUMTP.index.equals(dimmember.getProperty("datatype"))) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, String
                        .format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。",
                                "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin"),
                                dimmember.getNumber(),
                                DataTypeEnum.getDataTypeEnumByIndex(dimmember.getProperty("datatype").toString())
                                        .getName()));
            }
            IDNumberTreeNode accNode = MemberReader.findMemberByNumber(
                    MemberReader.findModelNumberById(getAdjustModel().getModelId()),
                    "Account", dimmember.getNumber());
            // The calculated-type flag is read from the member tree by number, not from the
            // resolved node.
            boolean isCalType = (Boolean) accNode.getProperty("iscaltype");
            if (isCalType) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, String
                        .format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。",
                                "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin"),
                                dimmember.getNumber(),
                                ResManager.loadKDString("计算类", "RptAdjustTemplateEditPlugin_46",
                                        "fi-bcm-formplugin")));
            }
        } else if (!dimmember.isLeaf()) {
            ischeck = false;
            getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s 维度请选择明细成员。",
                    "RptAdjustTemplateEditPlugin_21", "fi-bcm-formplugin", dimNumber));
        }
        return ischeck ? dimmember : null;
    }

    /**
     * 校验成员是否为标签成员，标签成员不允许录入；找不到的成员视为通过
     * 
     * @param dimNumber
     * @param number
     */
    private boolean checkDimMemberStoragetype(String dimNumber, String number) {
        String modelNum = MemberReader.findModelNumberById(getRptAdjustTemplateModel().getModelId());
        IDNumberTreeNode tree = MemberReader.findMemberByNumber(modelNum, dimNumber, number);
        if (IDNumberTreeNode.NotFoundTreeNode.equals(tree)) {
            return true;
        }
        return tree.getStorageType() != StorageTypeEnum.LABEL;
    }

    /**
     * Entry rows may be edited only when every common dimension except Year, Scenario and Period
     * has a member; row 0 always passes. The tip for each missing dimension is shown at most once
     * per thread cache.
     */
    protected boolean checkIfSpreadCanBeInput(int row) {
        for (CommDimensionEntry com : getRptAdjustTemplateModel().getCommDimensionEntries()) {
            if (("Year".equals(com.getDimension().getNumber())) || ("Scenario".equals(com.getDimension().getNumber()))
                    || ("Period".equals(com.getDimension().getNumber()))) {
                continue;
            }
            if (com.getMember() == null && row > 0) {
                if (isCanAddTipNotification(com.getNumber())) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("请先给通用维度 %s 选择成员。", "RptAdjustTemplateEditPlugin_26",
                                    "fi-bcm-formplugin"),
                            com.getDimension().getName()));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true and records the key on the first call, then false while the key stays in the
     * thread cache, which suppresses repeated tips.
     */
    private boolean isCanAddTipNotification(String key) {
        if (ThreadCache.exists(key)) {
            return false;
        }
        ThreadCache.put(key, 1);
        return true;
    }

    @Override
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // The fill-back sends the member number as the value, so it is resolved and validated like
        // typed input.
        handleUpdateSingleValueAfterEvent(arg.getR(), arg.getC(), arg.getNumber());
        doAfterSpreadEventHandle();
    }

    protected void showFromView(String tab, String form) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        // The page id is cached under the fixed key "bcm_adjusttemplate_tmp" whichever form id is
        // passed.
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "bcm_adjusttemplate_tmp", true));
        formShowParameter.setCustomParam("frompage", "bcm_adjustpapertempedit");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getRptAdjustTemplateModel().getModelId());
        formShowParameter.setCustomParam("model", getRptAdjustTemplateModel().getModelId());
        formShowParameter.setCustomParam("notshoworgtab", false);
        formShowParameter.setCustomParam("iscross", true);
        getView().showForm(formShowParameter);
    }

	/**
	 * Returns the dimension's user-defined setting: the first flag hides its F7 field in
	 * addF7Items, and the second is "0" for a spreadsheet column or otherwise a default member id.
	 */
	protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum) {
		return AdjustmentServiceHelper.getUserDefineDimSet(
				getRptAdjustTemplateModel().getModelId(), dimNum, getRptAdjustTemplateModel().getPermClass());
	}

	/**
	 * Returns the text after the last underscore; because F7 keys are lowercase,
	 * "bcm_accountmembertree_account" gives "account", and callers compare it without regard to
	 * case.
	 */
	private String splitDimNumByF7key(String f7key) {
		return f7key.substring(f7key.lastIndexOf('_') + 1);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (getRptAdjustTemplateModel() == null) {
			return;
		}
		// The mutex is taken only after data is bound, when the template id is known.
		requestMutexLock();
		setModifyStatus(false);
	}

	@Override
	public Map<String, Integer> getButtonsPerm(String... buttons) {
		// Users with root permission on the model get an empty map; callers treat a missing button
		// entry as permitted by defaulting it to 1.
		if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
			return Collections.emptyMap();
		}
		Map<String, Integer> base = getButtonsPermByPage("bcm_adjustpapertempedit", buttons);
		if (base == null) {
			base = Collections.emptyMap();
		}
		return base;
	}

	/**
	 * Intercepts closing while a status-"0" template has unsaved edits. If the user may save, the
	 * close is cancelled and a save prompt is shown, and the modified flag is reset first so a
	 * close started from the prompt is not intercepted again. Without save permission, or without
	 * edits, the lock is released and closing continues.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (getRptAdjustTemplateModel() == null) {
			return;
		}
		if ("0".equals(getRptAdjustTemplateModel().getStatus()) && isModifyStatus()) {
			boolean hasSavePerm = getOperationPerm()
					&& getButtonsPerm("btn_save").getOrDefault("btn_save", Integer.valueOf(1))
							.intValue() == 1;
			if (hasSavePerm) {
				setModifyStatus(false);
				this.getView().showConfirm(
						ResManager.loadKDString("底稿已变更，是否保存？", "RptAdjustTemplateEditPlugin_28",
								"fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
				e.setCancel(true);
			} else {
				releaseMutexLock();
			}
		} else {
			releaseMutexLock();
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		// 关闭页面，释放锁
		releaseMutexLock();
	}

	/**
	 * 请求互斥锁。
	 *
	 */
	private void requestMutexLock() {
		if (isAddNew()) {
			return;
		}
		Long id = getRptAdjustTemplateModel().getId();
		if (id == null || id.longValue() == 0) {
			return;
		}
		boolean mutex = MutexServiceHelper.request(id.toString(), "bcm_adjustpapertempedit",
				OpItemEnum.BTN_EDIT.getName());
		if (!mutex) {
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id.toString(), "bcm_adjustpapertempedit",
					OpItemEnum.BTN_EDIT.getName());
			if (lockInfo != null && lockInfo.get("userid") != null
					&& !lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("%1$s已被%2$s锁定，如需修改请到系统管理-网络互斥中解锁。",
								"RptAdjustTemplateEditPlugin_30", "fi-bcm-formplugin", new Object[0]),
								getRptAdjustTemplateModel().getNumber(),
								UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))),
						3000);
			}
		}
	}
	/**
	 * 释放当前用户持有的互斥锁。
	 *
	 */
	protected void releaseMutexLock() {
		Long id = getRptAdjustTemplateModel().getId();
		if (id.longValue() != 0) {
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id.toString(), "bcm_adjustpapertempedit",
					OpItemEnum.BTN_EDIT.getName());

			if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
				MutexServiceHelper.release(id.toString(), "bcm_adjustpapertempedit",
						ResManager.loadKDString("修改", "RptAdjustTemplateEditPlugin_29", "fi-bcm-formplugin",
								new Object[0]));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Besides toolbar clicks, the scenarioset and effectivetext fields are clickable, and the
		// permission-class and adjustment-catalog pickers are filtered by the model id passed to
		// the form.
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		this.addClickListeners("scenarioset", "effectivetext");

		// 用户数据权限控制
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

		// 调整分类过滤
		AdjustCatalogUtil.setAdjustCatalogFilter((BasedataEdit) this.getControl("adjustcatalog"),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Opens the scene picker with the currently chosen items; its callback id is the field
		// key, handled by the "scenarioset" branch of doClosedCallBack.
		if ("scenarioset".equals(key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_templatemutiscenceset");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("model", getModelId());
			Map<String, Object> tmplScene = getRptAdjustTemplateModel().getTmplScene();
			if (tmplScene != null) {
				Object items = tmplScene.get("items");
				if (items != null) {
					formShowParameter.setCustomParam("selecteditems", toByteSerialized(items));
				}
			}
			formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
			this.getView().showForm(formShowParameter);
		} else if ("effectivetext".equals(key)) {
			openExpiredDateF7("effectivetext");
		}
	}

	/**
	 * Opens the validity-period picker with the template's current effective data as JSON; the
	 * result returns as "ExpiredDate". A model id of 0 stops with a tip.
	 */
	private void openExpiredDateF7(String key) {
		long modelIdl = this.getModelId();
		if (0 == modelIdl) {
			getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "ConvertSettingPlugin_9", "fi-bcm-formplugin",
					new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_expire_date_f7");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("有效期间", "ConvertSettingPlugin_28", "fi-bcm-formplugin",
				new Object[0]));
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdl);
		formShowParameter.setCustomParam("entryId", key);

		Map<String, Set<Long>> effectiveData = getRptAdjustTemplateModel().getEffectiveData();
		if (effectiveData != null) {
			formShowParameter.setCustomParam("effective", JSON.toJSONString(effectiveData));
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "ExpiredDate");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_addentry":
			// 添加系统调整entry
			CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_template", "getEntry");
			// Asks another page for entries; the answer arrives later through dealMsg as
			// "returnEntry".
			sendMsg(this.getView(), com);
			// 刷新表样
			refreshSheetStyle();
			break;
		case "btn_save":
			invokeSaveEvent();
			break;
		case "btn_layout":
			openDimSettingPage();
			break;
		case "btn_enable":
			actionEnable(true);
			break;
		case "btn_disable":
			actionEnable(false);
			break;
		case "btn_group":
			List<Integer> list = getSelectRows();
			// Only data rows are grouped: the header row and empty rows are left out of the
			// selection.
			List<Integer> rowList = list.stream().filter(rowIndex -> rowIndex > 0 && !isEmptyRow(rowIndex)).collect(Collectors.toList());
			if (rowList.size() > 0) {
				int groupMaxNum = getMaxGroupNum();
				Map<String, Integer> indexmap = createOrGetIndexMap();
				int groupCol = indexmap.get("groupnum");
				// All selected rows share one new number, one above the largest existing group
				// number.
				setGroupCellValue(rowList, groupCol, "" + groupMaxNum);
				this.getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。",
						"RptAdjustTemplateEditPlugin_32", "fi-bcm-formplugin", new Object[0]));
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择有效数据区域。", "RptAdjustTemplateEditPlugin_33",
								"fi-bcm-formplugin", new Object[0]));
			}
			break;
		case "btn_cleargroup":
			List<Integer> selectRows = getSelectRows();
			clearGroupNum(selectRows);
			break;
		case "btn_clearallgroup":
			List<Integer> allList = new ArrayList<Integer>(getEffectiveSheet().getMaxRowCount());
			// Every row from 1 up to but excluding maxRowCount has its group number cleared.
			for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
				allList.add(i);
			}
			clearGroupNum(allList);
			break;
		default:
			break;
		}
	}
	/**
	 * Returns the largest group number in rows 1 and below plus one, e.g. groups 1 and 3 give 4
	 * and no groups give 1. Values are parsed as integers, which relies on the digit-only rule
	 * applied on input.
	 */
	private int getMaxGroupNum() {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		int maxGroupNum = 0;
		Sheet sheet = getEffectiveSheet();
		for (int i = 1; i < sheet.getMaxRowCount(); i++) {
			Cell cell = sheet.getCell(i, groupCol);
			if (cell.getValue() != null) {
				String groupNumStr = cell.getValue().toString();
				if (!StringUtils.isEmpty(groupNumStr)) {
					int groupNum = Integer.parseInt(groupNumStr);
					if (groupNum > maxGroupNum) {
						maxGroupNum = groupNum;
					}
				}
			}
		}
		return maxGroupNum + 1;
	}
	/**
	 * Clears the group cells on the server sheet and the client in one batch and then caches the
	 * sheet. An empty list does nothing and shows no message.
	 */
	private void clearGroupNum(List<Integer> list) {
		if (!CollectionUtils.isEmpty(list)) {
			Map<String, Integer> indexmap = createOrGetIndexMap();
			int groupCol = indexmap.get("groupnum");
			Sheet sheet = getEffectiveSheet();
			List<Map<String, Object>> cellValues = new ArrayList<>(list.size());
			for (Integer integer : list) {
				int i = integer.intValue();
				Cell cell = sheet.getCell(i, groupCol);
				cell.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
			}
			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
			cacheSpreadModel();
			this.getView().showSuccessNotification(
					ResManager.loadKDString("分组已清除。", "RptAdjustTemplateEditPlugin_34",
							"fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Switches the stored template status between "1" and "0". Unsaved edits block it, and
	 * enabling needs at least one scene item. The stored record, not the page model, decides
	 * whether the status already matches. Afterwards the page model is updated and the sheet
	 * re-styled, which locks it once enabled because editing needs status "0".
	 */
	private void actionEnable(boolean status) {
		if (this.isModifyStatus()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("底稿已变更，请先保存。", "RptAdjustTemplateEditPlugin_35",
							"fi-bcm-formplugin", new Object[0]),
					3000);
			return;
		}

		// 校验用否可设置为启用
		if (status) {
			if (getRptAdjustTemplateModel().getTmplScene() == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("适用情景为空，启用失败。", "RptAdjustTemplateEditPlugin_53",
								"fi-bcm-formplugin", new Object[0]));
				return;
			}
			List<Map<String, Object>> items = (List<Map<String, Object>>) getRptAdjustTemplateModel().getTmplScene()
					.get("items");
			if (CollectionUtils.isEmpty(items)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("适用情景为空，启用失败。", "RptAdjustTemplateEditPlugin_53",
								"fi-bcm-formplugin", new Object[0]));
				return;
			}
		}

		// 状态未变化时直接提示返回
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(getRptAdjustTemplateModel().getId(),
				"bcm_papertemplate");
		if ((status ? "1" : "0").equals(dy.getString("status"))) {
			String statusName = status ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("状态已%1$s，无需再%2$s。", "RptAdjustTemplateEditPlugin_50",
							"fi-bcm-formplugin", new Object[0]), statusName, statusName));
			return;
		}

		dy.set("status", status ? "1" : "0");
		dy.set("modifytime", TimeServiceHelper.now());
		dy.set("modifier", RequestContext.get().getUserId());
		SaveServiceHelper.save(new DynamicObject[] { dy });
		String msg = status ? ResManager.loadKDString("启用成功。", "RptAdjustTemplateEditPlugin_36",
				"fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("禁用成功。", "RptAdjustTemplateEditPlugin_37",
						"fi-bcm-formplugin", new Object[0]);
		this.getView().showSuccessNotification(msg);
		// 更新底稿状态
		getRptAdjustTemplateModel().setStatus(status ? "1" : "0");
		cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
		refreshSheetStyle();
		setModifyStatus(false);
		// 清除分发缓存
		AdjustTemplateHelper.clearDistributeMapFromAllCache(getModelId(), getRptAdjustTemplateModel().getScenarioId());
	}

	/*********************************************** 页面布局 ***********************************************/

	private void openDimSettingPage() {
		// Opens the layout dialog with the serialized model and the current sheet data; it returns
		// a new model through the "dim_setting" callback.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_adjust_layout");
		param.getOpenStyle().setShowType(ShowType.Modal);

		RptAdjustTemplateModel adjustModel = getRptAdjustTemplateModel();
		param.setCaption(ResManager.loadKDString("页面布局", "RptAdjustTemplateEditPlugin_38", "fi-bcm-formplugin", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
		param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
		param.setCustomParam("yearNum", null);
		param.setCustomParam("bussinessType", getModel().getValue("bussnesstype"));
		param.setCustomParam("merge", null);
		param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
		String openType = (String) getFormCustomParam("opentype");
		param.setCustomParam("opentype", openType);
		getView().showForm(param);

	}

	private void dealDimSetting(ClosedCallBackEvent evt) {

		if (evt.getReturnData() != null) {

			// The marker is present in the page cache only while the sheet is rebuilt for the new
			// layout.
			getPageCache().put("DIM_SETTING", "dimsetting");

			RptAdjustTemplateModel oldAdjustModel = getRptAdjustTemplateModel();
			Sheet oldSheet = getEffectiveSheet();
			batchLoadAfterDimSettingSheet(oldAdjustModel, oldSheet, (RptAdjustTemplateModel) evt.getReturnData());
			getPageCache().remove("DIM_SETTING");

		}

	}


    /**
     * 维度设置后重新加载调整分录模板sheet页，并把旧sheet页的数据同步过来
     */
    public void batchLoadAfterDimSettingSheet(RptAdjustTemplateModel oldAdjustModel, Sheet oldSheet, RptAdjustTemplateModel newAdjustModel) {
        Map<String, Long> oldComMap = new HashMap<>(16);
        // Entity is left out, and a common entry without a member is recorded as 0.
        oldAdjustModel.getCommDimensionEntries().stream().filter(p -> !"Entity".equals(p.getDimension().getNumber())).forEach(p -> oldComMap.put(p.getDimension().getNumber(), p.getMember() == null ? 0L : p.getMember().getId()));
        //读取旧sheet页的原始值，目前使用sheet页接口用于原始值读取
        LinkedHashMap<String, Map<String, Object>> oldEntryList = AdjustModelUtil.transSheetToEntry(oldSheet, true);
        int oldMaxRow = oldSheet.getMaxRowCount();
        //只有个别有数据的行才需要读
        List<Integer> effectRows = new ArrayList<>();
        for (
            int i = 1; i <= oldMaxRow; i++) {
            // Empty rows are detected on the current (old) sheet before the model is replaced.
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
        // The row limit covers the larger of the old and new sheets so no old row is cut off.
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
                if (isEffectiveRow && oldComMap.containsKey(p.getKey())) {
                    value = oldComMap.get(p.getKey());
                } else {
                    // Rows missing from the old entries give an empty map and therefore a null
                    // value.
                    value = oldEntryList.getOrDefault(rowStr, Collections.EMPTY_MAP).get(p.getKey());
                }
                if (value instanceof Map) {
                    formula = ((Map) value).get("formula");
                    value = ((Map) value).get("value");
                    if (formula != null && !StringUtils.isEmpty(formula.toString())) {
                        // Cells that held a formula keep it and are not sent as values.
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
        handleUpdateMulvalueAfterEvent(postDataInfoList);
        cacheAdjustPaperTemplateModel(newAdjustModel);
    }

    @Override
    public boolean isModifyStatus() {
        // The flag lives in the page cache as "1", so it survives between requests.
        return "1".equals(getPageCache().get("modifyStatus"));
    }

    @Override
    public void setModifyStatus(boolean isModifyStatus) {
        super.setModifyStatus(isModifyStatus);
        // When the form is opened with nopermModify "true", each flag change hides the editing
        // buttons again.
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
        if (changesign.startsWith("bcm_")) {
            String number = splitDimNumByF7key(changesign);
            for (CommDimensionEntry com : getRptAdjustTemplateModel().getCommDimensionEntries()) {
                if (com.getDimension().getNumber().equalsIgnoreCase(number)) {
                    DynamicObject temp = (DynamicObject) getModel().getValue(changesign);
                    Member member = null;
                    if (temp != null) {
                        IDNumberTreeNode node = AdjustDimRedirectHelper.getParentRedirectChildMember(getModelId(), com.getNumber(), temp);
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
                    // Runs for every matching entry, so a rejected or cleared choice stores null
                    // as the member.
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
        setModifyStatus(true);//修改之后状态才能为true
    }


    @Override
    public long getModelId() {
        // Falls back to the KEY_MODEL_ID form parameter and writes it into the "model" field when
        // the form has one; with no id anywhere it returns 0.
        Long modelId = super.getModelId();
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
        // Needs both read-write data permission and the stored flag "1"; either one alone is not
        // enough.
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
        // Only validates and fills group numbers here; the save itself runs in a later request,
        // when the client returns the spread JSON to actionSave through invokeAction.
        if (checkActionsave()) {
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
     * Gives every ungrouped data row one shared new group number, but only when some row is
     * already grouped. Example: rows 1 and 2 in group 2 and row 3 blank gives row 3 the number
     * "3"; with no grouped rows nothing changes.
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
        QFBuilder qfBuilder = new QFBuilder("id", "!=", this.getRptAdjustTemplateModel().getId());
        qfBuilder.and("model", "=", this.getModelId()).and("number", "=", this.getModel().getValue("number")).add("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        if (QueryServiceHelper.exists("bcm_papertemplate", qfBuilder.toArray()))
            throw new KDBizException(ResManager.loadKDString("\u7f16\u7801\u5df2\u5b58\u5728\u3002", "RptAdjustTemplateEditPlugin_40", "fi-bcm-formplugin", new Object[0]));
        if (!BCMNumberRule.checkNumber(getModel().getValue("number") + "")) {
            getView().showMessage(ResManager.loadKDString("\u6a21\u677f\u7f16\u7801\u4e0d\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u3001\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u4ee5\u5916\u7684\u5b57\u7b26\uff0c\u4e0d\u53ef\u4ee5\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u5f00\u5934\uff0c\u5c0f\u6570\u70b9\u4e4b\u95f4\u5fc5\u987b\u6709\u5176\u4ed6\u5b57\u7b26\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002", "AdjustPaperTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Validators for save and enable: template structure, member permissions (skipping
     * noCheckDimSet) and a check that each group holds at most one balance line.
     */
    @Override
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
        super.initSpreadValidators(e);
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
                            // Rows without a group number are counted under the localized "empty"
                            // label, so ungrouped rows also share a limit of one BN row.
                            if (creCell.getUserObject().containsKey("isBlanceLine") || deCell.getUserObject().containsKey("isBlanceLine")) {
                                //平衡行只能有一个
                                String groupNum = Optional.ofNullable(getCell(r, "groupnum").getValue()).orElseGet(() -> ResManager.loadKDString("\u7a7a", "RptAdjustTemplateEditPlugin_55", "fi-bcm-formplugin", new Object[0])).toString();
                                // getAndIncrement returns the earlier count, so the second balance
                                // row of a group is the first one reported; e.g. BN on rows 3 and
                                // 5 of group "1" flags row 5.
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

    /**
     * Serializes the whole model into the page cache; every change that must outlive the request
     * has to pass through here.
     */
    protected void cacheAdjustPaperTemplateModel(RptAdjustTemplateModel model) {
        getPageCache().put("rptadjust_parpertmp_model", toByteSerialized(model));
    }

    /**
     * A row is empty only when no dimension column holds a member and debit and credit both lack a
     * value; e.g. a row holding only a group number counts as empty.
     */
    protected boolean isEmptyRow(int rowIndex) {
        if (isEmpty4DimensionCol(rowIndex) && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    /**
     * 判断该行的维度列是否都没有成员
     */
    protected boolean isEmpty4DimensionCol(int rowIndex) {
        // Checks only columns returned by getDimensionCol; one member in any of them makes the row
        // non-empty.
        List<Integer> hasEntityCol = getDimensionCol(createOrGetIndexMap());
        Sheet effectiveSheet = getEffectiveSheet();
        for (int col : hasEntityCol) {
            Cell cell = effectiveSheet.getCell(rowIndex, col);
            if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks only at the values of debit and credit; a cell that holds a formula without a value
     * counts as empty here.
     */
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

	@Override
	protected ISpreadAction getSpreadDataModelService() {
		return new SpreadDataModel(this);
	}

	/**
	 * 保存模板
	 */
	public void actionSave(String modelSerial) {
		try (TXHandle tx = TX.required()) {
			try {
				AdjustModelBuildServiceHelper.repairSpreadMangerByJson(getSpreadModel(), modelSerial);
				getRptAdjustTemplateModel().setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
				getRptAdjustTemplateModel().setName(getValue("name").toString());
				getRptAdjustTemplateModel().setApplyRateCvtSetSchemes(!(Boolean)getValue("isupdaterate"));
				getRptAdjustTemplateModel().setNumber(getValue("number").toString());
				getRptAdjustTemplateModel().setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
				getRptAdjustTemplateModel().setLinkCreateType(getModel().getValue("linkcreatetype").toString());
				getRptAdjustTemplateModel().setAdjustCatalogId(getModel().getValue("adjustcatalog") == null ? 0l : ((DynamicObject) getModel().getValue("adjustcatalog")).getLong("id"));
				if (getValue("description") != null) {
					getRptAdjustTemplateModel().setDescription(getModel().getValue("description").toString());
				}
				RptAdjustTemplateModel rptAdjustTemplateModel = getRptAdjustTemplateModel();
				rptAdjustTemplateModel.getCommDimensionEntries().forEach(e->{
					e.setId(GlobalIdUtil.genGlobalLongId());
					if (e.getMember() == null) {
						// Entries without a member get an empty Member so the generated record
						// always has one.
						e.setMember(new Member());
					}
				});
				rptAdjustTemplateModel.getSpreadDimensionEntries().forEach(e->e.setId(GlobalIdUtil.genGlobalLongId()));
				long groupId = getRptAdjustTemplateModel().getGroup();
				DynamicObject dy = rptAdjustTemplateModel.genDynamicObject();
				PaperTemplateHelper.buildTemplateEffectDate(rptAdjustTemplateModel.getEffectiveData(),dy);
				dy.set("adjustcatalog", getModel().getValue("adjustcatalog"));
				dy.set("executeorder", getFormCustomParam("executeorder", 99999));
				dy.set("spreadjson", modelSerial);
				// The record stores both the client JSON and the server-side sheet serialization.
				dy.set("data",getSpreadModelSerial());
				DynamicObject permclass= (DynamicObject) getModel().getValue("permclass");
				dy.set("permclass", permclass);
				Arrays.stream(AdjustTemplateControlEnum.values())
						.filter(e -> e != AdjustTemplateControlEnum.EXECUTEORDER)
						.forEach(e -> dy.set(e.getNumber(), getModel().getValue(e.getNumber())));
				long id = getRptAdjustTemplateModel().getId();
				// Existence is checked by id in bcm_papertemplate, so a model whose id is not
				// stored yet is treated as new.
				if (!QueryServiceHelper.exists("bcm_papertemplate", id)) {
					id = GlobalIdUtil.genGlobalLongId();
					getRptAdjustTemplateModel().setId(id);
					getRptAdjustTemplateModel().setCreatorId(RequestContext.getOrCreate().getCurrUserId());
					getRptAdjustTemplateModel().setCreateTime(TimeServiceHelper.now());
					dy.set("id", id);
					dy.set("creator", getRptAdjustTemplateModel().getCreatorId());
					dy.set("createtime", getRptAdjustTemplateModel().getCreateTime());
				} else {
					DeleteServiceHelper.delete(dy.getDataEntityType().getName(), new QFilter[] { new QFilter("id", "=", id) });
				}
				// The execution order comes from the page cache, or 99999 when none is cached.
				dy.set("executeorder", getTmplExecuteOrder());
				dy.set("modifytime", TimeServiceHelper.now());
				dy.set("modifier",RequestContext.getOrCreate().getCurrUserId());
				SaveServiceHelper.save(new DynamicObject[] { dy });
				// 清除报表可见性缓存，保存业务场景、权限方案
				PaperTemplateHelper.saveTmplScene(getRptAdjustTemplateModel().getModelId(),PaperTemplateTypeEnum.PRTADJUST, groupId,
						(List)getRptAdjustTemplateModel().getTmplScene().get("items"));
				PermClassEntityHelper.savePermClassAndLog(dy, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.DistributeObject_ADJUST_COMMON_TEMPLATE);
				AdjustTemplateHelper.clearAllSceneTemplateCache(getModelId());
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RptAdjustTemplateEditPlugin_41", "fi-bcm-formplugin", new Object[0]));
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
		setModifyStatus(false);
		cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
		preSaveClose();
		destory();
	}
	/**
	 * Parses the cached order text back into a number, e.g. "1E+2" gives 100; without a cached
	 * value the default is 99999.
	 */
	private BigDecimal getTmplExecuteOrder(){
		String order = getPageCache().get("rptadjust_execute_order");
		if (order != null) {
			return new BigDecimal(order);
		}
		return new BigDecimal("99999");
	}

	/**
	 * After an Account cell changes, walks every header column that has an entity sign and a
	 * dimension, and updates the same row's cell for each dimension that the account has related
	 * members in. The sheet is cached and the page marked modified whether or not the cell holds
	 * an account.
	 */
	private void accDimChanged(Cell newCell) {
		UserObject userObject = newCell.getUserObject();
		String entitysign = (String) userObject.get("entitysign");// 取单元格默认实体
		// 1 选择科目自动选择相关维度成员
		if ("bcm_accountmembertree".equals(entitysign)) {
			Long accId = (Long) userObject.get("membid");// 科目id
			// 获取当前科目相关维度
			Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), getPageCache());
			Sheet sheet = getEffectiveSheet();

			int maxCol = sheet.getMaxColumnCount();
			int row = newCell.getRow();
			for (int col = 0; col < maxCol; col++) {
				Cell headCell = sheet.getCell(0, col);
				// 标题行单元格如果是成员单元格，取其所关联的实体标识
				String entityId = (String) headCell.getUserObject("entitysign");
				if (entityId == null) {
					continue;
				}
				List<IDimension> dimensions = headCell.getDimensions();
				if (dimensions == null || dimensions.size() <= 0) {
					continue;
				}
				IDimension dimension = headCell.getDimension(0);
				String number = dimension.getNumber();
				Collection<Long> dimIds = accountDimValMap.get(number);
				if (dimIds != null) {
					Cell dimCell = sheet.getCell(row, col);
					// 按当前科目相关的维度成员更新当前行该列的单元格
					updateCell(dimension, dimCell, entityId, dimIds);
				}
			}

		}

		cacheSpreadModel();
		setModifyStatus(true);
	}

	/**
	 * Applies the account's related members to one cell. Exactly one related leaf member fills the
	 * cell with it. Otherwise the current member is kept only if it is among the related ids and
	 * is cleared if not. Example: related leaves {p1} fills p1; related {p1, p2} with the cell on
	 * p3 clears it, while p2 stays.
	 */
	private void updateCell(IDimension dimension, Cell cell, String entityId, Collection<Long> dimId) {
		QFilter q1 = new QFilter("id", "in", dimId);
		QFilter q2 = new QFilter("isleaf", "=", "1");

		DynamicObjectCollection dync = QueryServiceHelper.query(entityId, "id,name,number,isleaf",
				new QFilter[] { q1, q2 });
		if (dync.size() ==1) {
			DynamicObject dyn = dync.get(0);
			kd.fi.bcm.business.template.model.Dimension dimCopy = new kd.fi.bcm.business.template.model.Dimension();
			dimCopy.setName(dimension.getName());
			dimCopy.setNumber(dimension.getNumber());
			dimCopy.setShortNumber(dimension.getUqCode());
			dimCopy.setMemberEntityNumber(entityId);
			cell.clearMembersOfUserObject();
			cell.getDimensions().clear();
			AdjustModelBuildServiceHelper.setDimensionCellValue(getModelId(), getAdjustSheetHandler(), cell.getRow(),cell.getCol(), dimCopy, dyn.getLong("id"));
		} else {
			if (cell != null && cell.getUserObject() != null) {
				UserObject userObject = cell.getUserObject();
				// A cell without "membid" yields null, which is never in the id list, so it is
				// cleared again.
				Long membid = (Long) userObject.get("membid");
				if (!dimId.contains(membid)) {
					cell = getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
					cell.clearMembersOfUserObject();
					cell.getDimensions().clear();
				}
			}
		}
	}

	/**
	 * 是否是新增状态
	 * 
	 */
	protected boolean isAddNew() {
		// New only when the form opens in ADDNEW status and no template_id is passed.
		return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
				&& this.getFormCustomParam("template_id") == null;
	}

	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent evt) {
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);
		String key = evt.getProperty().getName();
		// The audit-trail picker shows only leaf members with datasource "3" that are not shared.
		if ("bcm_audittrialmembertree_audittrail".equalsIgnoreCase(key)) {
			QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
			qf.and("isleaf", "=", "1");
			qf.and("datasource", "=", "3");// 只获取提交数据源的审计试算账
			qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
			if (evt.getCustomQFilters() == null) {
				evt.setCustomQFilters(new ArrayList<QFilter>());
			}
			evt.getCustomQFilters().add(qf);
		}else if (key.startsWith("bcm_userdefinedmembertree")){
			// User-defined trees share one entity, so the picker is narrowed to the dimension id
			// recorded for this field in f7KeyValueMap.
			Map<String,Object> f7map = SerializationUtils.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
			Long dimId=Long.parseLong(String.valueOf(f7map.get(splitDimNumByF7key(key))));
			evt.getCustomQFilters().add(new QFilter("dimension.id","=",dimId));
		}
		if ("bcm_mycompanymembertree_mycompany".equals(key)) {
			BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7) evt.getSource();
			source.setSystemVariables(SystemVarsEnum.getAdjustVars());
		}

	}
	/**
	 * Opens formula editing for one selected cell. Multiple selections, invalid positions or cells
	 * refused by checkCanAddFormula stop here. An empty formula opens the picker; otherwise
	 * invisible control characters are removed before parsing, and a parse failure raises an
	 * error.
	 */
	@Override
	public void showFormulaPanel(int row, int col) {
		if (getSpreadSelector().getSelections() != null && getSpreadSelector().getSelections().size() > 1) {
			getView().showTipNotification(ResManager.loadKDString("请选择单个单元格。", "RptAdjustTemplateEditPlugin_42", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (this.getEffectiveSheet() == null || row < 0 || col < 0) {
			return;
		}
		Cell cell = this.getEffectiveSheet().getCell(row, col);
		if (!checkCanAddFormula(row, col)) {
			return;
		}
		String formula = cell.getFormula();

		if (StringUtils.isEmpty(formula)) {
			showFormulaList(formula);
		} else {
			try {
				formula = formula.replaceAll("\\p{C}", "");
				Expression e = ExcelFormulaPaserHelper.parse(formula);
				openFormulaEdit(e, formula);
			} catch (Exception ee) {
				throw new KDBizException(ResManager.loadKDString("公式解析错误。", "RptAdjustTemplateEditPlugin_43", "fi-bcm-formplugin", new Object[0]));
			}

		}
	}

	/**
	 * @description 检查单元格是否可被添加公式
	 */
	private boolean checkCanAddFormula(int row, int col) {
		String formula = this.getEffectiveSheet().getCell(row, col).getFormula();
		if (formula != null) {
			if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua()) || formula.startsWith(WeaveInfoEnum.DATE.getFormlua()) || formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
				getView().showTipNotification(ResManager.loadKDString("此单元格已包含编制信息，不可添加公式。", "RptAdjustTemplateEditPlugin_44", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else if (createOrGetIndexMap().get("debit").intValue() != col
				&& createOrGetIndexMap().get("credit").intValue() != col
				&& createOrGetIndexMap().containsValue(col)) {// 如果单元格无公式，则检验后续操作
			getView().showTipNotification(ResManager.loadKDString("此单元格不可添加公式。", "RptAdjustTemplateEditPlugin_45", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Opens the formula picker limited to formulaNumbers, with BN allowed and the current formula
	 * filled in. For v formulas, the dimension numbers of the selection row's float scope are
	 * passed too. The result comes back as "selectFormula".
	 */
	public void showFormulaList(String formula) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_formulapicker");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("filter", StringUtil.join(formulaNumbers, ","));
		parameter.setCustomParam("containsbn", true);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		parameter.setCustomParam("txtadvance", formula);
		parameter.setCustomParam("is_commonpaper", true);
		// 针对v公式，需要同步传递行表头管控中的正式表浮动项范围维度
		Integer floatScopeIndex = createOrGetIndexMap().get("floatscope");
		if (floatScopeIndex != null) {
			Map<String, Long> floatScope = (Map<String, Long>) getEffectiveSheet()
					.getCell(this.getSpreadSelector().getStartRow(), floatScopeIndex).getUserObject("floatscope",
							new HashMap<String, Long>());
			if (!floatScope.isEmpty()) {
				parameter.setCustomParam("floatscope", floatScope.keySet());// v公式引导页
			}
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");// 定义返回父窗体的Id和标识
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}

	/**
	 * 按解析后的公式类型打开对应的公式编辑界面
	 */
	private void openFormulaEdit(Expression e, String formula) {
		if ((Object) e instanceof BinaryOperationExpr) {
			showFormulaList(formula);
		} else if ((Object) e instanceof FunctionExpr) {
			String selectedNodeNumber = ((FunctionExpr) (Object) e).getFuncionName().toLowerCase(Locale.ENGLISH);
			boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(
					f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
			if (exitformula) {
				FormShowParameter parameter = new FormShowParameter();
				Formula formula1 = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
				ShowFormulaUtil.selectGuidePage(formula1, parameter, this.getModelId());

				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setStatus(OperationStatus.EDIT);
				parameter.setCustomParam("accttype", selectedNodeNumber);
				parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
				if (formula != null) {
					parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
				}

				if (formula1.getNumber().equalsIgnoreCase("excrate")) {
					FormulaTicketer<DynamicObject> ticketer = InvestFormulaRegisterHelper.buildExcRateTicketer(formula1, this.getModelId());
					parameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
					parameter.setCustomParam("is_commonpaper", true);
					parameter.setFormId("bcm_invexrateformula");

				} else if (formula1.getNumber().equalsIgnoreCase("v")) {
					parameter.setFormId("bcm_papervformula");

					// 针对v公式，需要同步传递行表头管控中的正式表浮动项范围维度
					Map<String, Long> floatScope = getRowFloatScope(getSpreadSelector().getStartRow());
					if (!floatScope.isEmpty()) {
						parameter.setCustomParam("floatscope", floatScope.keySet());
					}
				}
				CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");// 定义返回父窗体的Id和标识
				parameter.setCloseCallBack(closeCallBack);
				this.getView().showForm(parameter);

			} else {
				showFormulaList(formula);
			}
		} else {
			showFormulaList(formula);
		}

	}

	@Override
	protected void RemoveOrAddRowCol(NotifyEvent e) {
		super.RemoveOrAddRowCol(e);
		// Row or column changes count as edits only when the base handling was not cancelled.
		if (!e.isCancel()){
			setModifyStatus(true);
		}
	}
}
