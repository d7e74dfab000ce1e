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

/**
 * Edit plugin for report adjustment templates: handles cell-value updates from the spreadsheet,
 * float scope and dimension cells, and formula cells.
 */
public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, MainPage {

    private static final String OPERATION_PERM_CONTROL = "OperationPermControl";
    protected static final String f7MapCACHEKEY = "f7KeyValueMap";
    protected static final String f7KeyPrefix = "bcm_";
    protected static final String SPREAD_KEY = "adjustreport";
    private static final String ENTITY = "entity";
    private static final String KEY_RPTADJUST_PARPER_TEMPLATE_MODEL = "rptadjust_parpertmp_model";
    private static final String KEY_EXECUTE_ORDER="rptadjust_execute_order";
    private final static String[] formulaNumbers = {"acct", "acctcf", "acctage", "v", "bn", "getjlentry", "excrate"};
    public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";
    private static final String SCENARIOSET= "scenarioset";
    private static final String CTR_EFFECTIVETEXT = "effectivetext";
	private static final List<String> commonDimNumList = Collections.unmodifiableList(Arrays.asList(new String[] { DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.DATASORT.getNumber(),DimTypesEnum.AUDITTRIAL.getNumber(),DimTypesEnum.CURRENCY.getNumber() }));
	public static final Set<String> noCheckDimSet= Collections.unmodifiableSet(new HashSet<String>(){
        private static final long serialVersionUID = 1L;
        {
            add("Year");add("Period");add("Scenario");add("Entity");
        }
    });

    private RptAdjustTemplateModel rptAdjustTemplateModel;

    @Override
    public void initialize() {
        super.initialize();
        this.getView().addService(ISpreadAction.class, this.getSpreadDataModelService());
        this.initSpreadListener();
        this.bindCtrlMapping();
        Map<String, SingleF7TypeEnum> map = new HashMap(16);
        // The entity field is registered as a single-member F7 of type NOLEAF.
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

    @Override
    protected void handleUpdateFormulaAfterEvent(NotifyEvent e) {
        super.handleUpdateFormulaBeforeEvent(e);
        this.dealFormulaCell((Cell)e.getSource(), false);
    }

    @Override
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
        super.handleUpdateMulvalueBeforeEvent(values);
        if (!values.isEmpty()) {
            int maxRowCount = this.getEffectiveSheet().getMaxRowCount();
            // The last entry's row is taken as the highest edited row. If it reaches the sheet's
            // max row count, the paper style is rebuilt to cover the new rows.
            int endRow = Integer.parseInt(((LinkedHashMap)values.get(values.size() - 1)).get("r").toString());
            if (endRow >= maxRowCount) {
                AdjustStyleBuildServiceHelper.refreshPaperSpreadStyle(this.getAdjustSheetHandler());
            }
        }

        Iterator valueIterator = values.iterator();

        while(valueIterator.hasNext()) {
            LinkedHashMap<String, Object> map = (LinkedHashMap)valueIterator.next();
            Cell cell = this.getEffectiveSheet().getCell((Integer)map.get("r"), (Integer)map.get("c"));
            // Only index-mapped columns without a formula are written back through the sheet
            // handler before the after-event runs.
            if (this.createOrGetIndexMap().containsValue(cell.getCol()) && !cell.hasFormula()) {
                this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue(), Boolean.valueOf(true));
            }
        }

    }

    protected void handleUpdateSingleValueAfterEvent(int row, int col, Object input) {
        // A single-cell edit goes through the multi-value path so that it follows the same
        // routing.
        this.handleUpdateMulvalueAfterEvent(Collections.singletonList(MapInitHelper.ofCvMap(row, col, input)));
    }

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
                // Edits on row 0 and on columns without a sign are ignored.
                if (row == 0) {
                    continue;
                }

                int col = Integer.parseInt(postDataInfo.get("c").toString());
                String sign = (String)signMap.get(col);
                if (sign == null) {
                    continue;
                }

                // A null value becomes "", so later steps see an empty string instead of null.
                Object value = !Objects.isNull(postDataInfo.get("v")) ? postDataInfo.get("v") : "";
                // Routing by column sign: credit and debit go to the amount table, floatscope is
                // keyed by row with the last value winning, signs that are scheme dimension
                // numbers go to the dimension table, and everything else goes to the other table.
                if (!sign.equals("credit") && !sign.equals("debit")) {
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

            // Float scopes are applied before any dimension column because
            // handleMutiUpdateDimensionValue reads the row's float scope to decide between a scope
            // expression and a single member.
            this.handleFloatScopeMapValue(floatScopeMap);
            // The LinkedHashSet puts Account first, then the scheme's dimensions in order, with
            // duplicates dropped. Entity is never updated here.
            Set<String> toUpdateColmunSet = new LinkedHashSet(16);
            toUpdateColmunSet.add("Account");
            toUpdateColmunSet.addAll(sctx.getNumberMap().keySet());
            toUpdateColmunSet.remove("Entity");
            Iterator<String> dimNumIterator = toUpdateColmunSet.iterator();

            while(dimNumIterator.hasNext()) {
                String dimNum = dimNumIterator.next();
                Integer dimIndex = this.createOrGetIndexMap().get(dimNum);
                if (dimIndex != null) {
                    // column() gives a row-to-value map of the edits in that dimension's column.
                    this.handleMutiUpdateDimensionValue(dimNum, (Map)dimMemDataTable.column(dimIndex));
                }
            }

            this.handleMutiUpdateSummuryValue(summoryDataTable);
            this.handleMutiUpdateOtherValue(otherDataTable);
            this.setModifyStatus(true);
        }
    }

    private void handleFloatScopeMapValue(Map<Integer, Object> floatScopeMap) {
        List<Dimension> dimensions = SchemeContext.getInstance(this.getModelId()).getDimensions();
        Integer floatScopeIndex = this.createOrGetIndexMap().get("floatscope");
        if (floatScopeIndex != null) {
            Set<String> commonDimSet = (Set)this.getRptAdjustTemplateModel().getCommDimension().stream().map(DynaEntityObject::getNumber).collect(Collectors.toSet());
            floatScopeMap.forEach((row, floatScope) -> {
                MutiDimensionNode mutiDimensionNode = this.getInputMemberReader().resolveFloatScopeInputValue(floatScope);
                // The float-scope cell is emptied first. If the input resolves to nothing or to an
                // empty set, it stays empty and keeps no floatscope user object.
                Cell floatScopeCell = this.getAdjustSheetHandler().setCellValue(row, floatScopeIndex, (Object)null);
                // Taken before the cell's floatscope user object is removed below, so the old
                // scope can be compared with the new one.
                Map<String, Long> oldFloatScope = this.getRowFloatScope(row);
                Map<String, Long> newFloatScope = new HashMap(16);
                floatScopeCell.removeUserObject("floatscope");
                if (mutiDimensionNode != null && !mutiDimensionNode.getMutiDimensionSet().isEmpty()) {
                    mutiDimensionNode.getMutiDimensionSet().forEach((dimension) -> {
                        // Dimensions already fixed as common dimensions of the template, or not
                        // supported by common functions, are left out of the row's float scope.
                        if (!commonDimSet.contains(dimension.getNumber()) && !DimensionFloatScopeUtil.getNoSupportDimensionSet(AdjustFunctionTypeEnum.FUNC_COMMON).contains(dimension.getNumber())) {
                            newFloatScope.put(dimension.getNumber(), dimension.getId());
                        }

                    });
                    // The cell shows the kept dimension numbers joined by commas, for example
                    // "Account,Entity". The key set comes from a HashMap, so the order is not
                    // fixed.
                    this.getAdjustSheetHandler().setCellValue(floatScopeCell.getRow(), floatScopeCell.getCol(), Joiner.on(",").join(newFloatScope.keySet().iterator()));
                    floatScopeCell.setUserObject("floatscope", newFloatScope);
                }

                Iterator dimensionIterator = dimensions.iterator();

                // refresh dimension cells whose float-scope membership changed
                while(true) {
                    Dimension dim;
                    Integer index;
                    do {
                        do {
                            if (!dimensionIterator.hasNext()) {
                                return;
                            }

                            dim = (Dimension)dimensionIterator.next();
                            index = this.createOrGetIndexMap().get(dim.getNumber());
                        } while(index == null);
                    } while((!oldFloatScope.containsKey(dim.getNumber()) || newFloatScope.containsKey(dim.getNumber())) && (oldFloatScope.containsKey(dim.getNumber()) || !newFloatScope.containsKey(dim.getNumber())));

                    this.handleUpdateSingleValueAfterEvent(row, index, (Object)null);
                }
            });
        }

    }

    private void handleMutiUpdateDimensionValue(String dimNum, Map<Integer, Object> column) {
        Integer dimNumIndex = this.createOrGetIndexMap().get(dimNum);
        if (column != null && !column.isEmpty() && dimNumIndex != null) {
            column.forEach((row, value) -> {
                Map<String, Long> floatScope = this.getRowFloatScope(row);
                // The cell is emptied and its dimensions and user objects reset before the value
                // is resolved. An unresolvable value leaves only entitysign and dimNum behind.
                Cell dimCell = this.getAdjustSheetHandler().setCellValue(row, dimNumIndex, (Object)null);
                dimCell.getDimensions().clear();
                dimCell.getUserObject().clear();
                dimCell.setUserObject("entitysign", DimEntityNumEnum.getEntieyNumByNumber(dimNum));
                dimCell.setUserObject("dimNum", dimNum);
                if (floatScope.containsKey(dimNum)) {
                    DimensionScope dimensionScope = this.getInputMemberReader().resolveDimensionScopeInputValue(dimNum, value);
                    if (dimensionScope != null) {
                        this.getAdjustSheetHandler().setCellValue(row, dimNumIndex, dimensionScope.getNumberString());
                        // The scope map keeps member order. If two members share a real number,
                        // the later scope wins.
                        dimCell.getUserObject().put("dimscope", dimensionScope.getDimensionMembers().stream().collect(Collectors.toMap(AbstractDimensionMember::getRealNumber, AbstractDimensionMember::getScope, (e1, e2) -> {
                            return e2;
                        }, LinkedHashMap::new)));
                    }
                } else {
                    DimMemberNode memberNode = this.resolveMemberMsgByInput(value, dimNum, row);
                    if (memberNode != null) {
                        this.handleDimCellValueStyle(dimCell, memberNode);
                    }

                    // Only a single-member Account value triggers accDimChanged. Float-scope
                    // Account input does not.
                    if ("Account".equals(dimNum)) {
                        this.accDimChanged(dimCell);
                    }
                }

            });
        }
    }

    private void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> summoryDataTable) {
        summoryDataTable.rowMap().forEach((row, valueMap) -> {
            valueMap.forEach((col, value) -> {
                Cell cell = this.getEffectiveSheet().getCell(row, col);
                if (value != null && !StringUtils.isEmpty(value.toString())) {
                    // A non-empty value typed over a formula cell is ignored, so the formula
                    // stays.
                    if (cell.hasFormula()) {
                        return;
                    }

                    cell.removeUserObject("isBlanceLine");
                    // Input that fails validation clears the value, the formula and all user
                    // objects of the cell.
                    if (!(Boolean)AdjustPaperTemplateHelper.checkInputValueValid(cell, this.createOrGetIndexMap(), this.getEffectiveSheet(), this.getSpreadKey(), this.getAdjustSheetHandler(), this.getErrorCatcher())) {
                        cell.getUserObject().clear();
                        this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), (Object)null);
                        this.getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), (String)null);
                        return;
                    }

                    BigDecimal realValue = InvestUtils.convertToBigDecimal(value);
                    // A non-numeric value only shows a tip. The null result is still written
                    // below, so the cell ends up empty with no formula.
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

    private void handleMutiUpdateOtherValue(Table<Integer, Integer, Object> otherDataTable) {
        Integer groupNumIndex = this.createOrGetIndexMap().get("groupnum");
        otherDataTable.rowMap().forEach((row, valueMap) -> {
            valueMap.forEach((col, value) -> {
                Cell cell = this.getEffectiveSheet().getCell(row, col);
                if (groupNumIndex != null && groupNumIndex.equals(col)) {
                    // The group number must be 0 to 6 digits. "123456" is kept and "1234567" is
                    // rejected. The "" produced for a cleared cell also passes, while null is
                    // rejected.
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

    @Override
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        super.handleDealCol2RowAfterEvent(e);
        // After a column-to-row change, cell positions have moved, so formulas are re-read from
        // the client and the style is rebuilt. This happens only if the event was not cancelled.
        if (!e.isCancel()) {
            this.updateFrontFormulaToData();
            AdjustStyleBuildServiceHelper.refreshPaperSpreadStyle(this.getAdjustSheetHandler());
        }

    }

    private void updateFrontFormulaToData() {
        Map<String, String> params = new HashMap(4);
        params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
        params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
        params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
        params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
        // The call is asynchronous. The client returns every front-end formula through
        // invokeAction to updateFormula.
        SpreadClientInvoker.invokeGetFormulaMethod(this.getClientViewProxy(), "adjustreport", params);
    }

    /**
     * Expects a compressed JSON array of objects holding row, column and formula. Non-string or
     * empty input is ignored. Formulas are written to sheet 0 of the model, and the model is then
     * cached.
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

    private void dealFormulaCell(Cell cell, boolean needUpdateView) {
        if (cell.hasFormula()) {
            String formula = cell.getFormula();

            try {
                Integer creIndex = this.createOrGetIndexMap().get("credit");
                Integer deIndex = this.createOrGetIndexMap().get("debit");
                Integer calIndex = this.createOrGetIndexMap().get("calculatecontent");

                // Formulas are allowed in credit, debit, calculatecontent and in columns outside
                // the index map. Any other mapped column is rejected.
                if (calIndex.intValue() != cell.getCol()
                        && creIndex.intValue() != cell.getCol()
                        && deIndex.intValue() != cell.getCol()
                        && this.createOrGetIndexMap().containsValue(cell.getCol())) {
                    throw new KDBizException(ResManager.loadKDString("数据区域只有借贷方允许录入公式。",
                            "RptAdjustTemplateEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
                }

                // All user objects are cleared first so that an isBlanceLine flag from an earlier
                // formula cannot survive.
                cell.clearAllUserObject();
                cell.removeUserObject("isBlanceLine");
                // The whole expression tree is walked. A BN call anywhere, in any letter case,
                // marks the cell as a balance line.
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
                    // A balance-line formula is rewritten to exactly "BN()", so "=BN()+1" loses
                    // the "+1".
                    this.getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), "BN()");
                } else if (needUpdateView) {
                    this.getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), formula);
                }

                // Credit and debit exclude each other. A formula in one clears both the value and
                // the formula of the other column on the same row.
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

}
