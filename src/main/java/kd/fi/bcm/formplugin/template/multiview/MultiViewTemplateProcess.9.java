package kd.fi.bcm.formplugin.template.multiview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.SerialSpliter;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateEntryFormulaCheck;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 多视图
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    /**********************************
     * **********************************
     *
     *
     *          保存模板子数据相关开始
     *
     *
     * **********************************
     * **********************************
     */

    private void saveTemplateCellRecords(TemplateModel tm, Set<Integer> changeFormulaCellIds, Set<Integer> changeLockCellIds) {
        // A missing key parses to false. The flag is removed after saving, so the next save is not
        // treated as a restore.
        boolean isRestore = Boolean.parseBoolean(getPageCache().get("recoverOrgTemplate"));

        NewMyTemplateUtil.saveTemplateCellRecords(this.getModelId(), tm, getChangeCellId(false, changeFormulaCellIds), getChangeCellId(true, changeLockCellIds), isRestore);
        if (isRestore) {
            getPageCache().remove("recoverOrgTemplate");
        }
    }

    /**
     * Returns the given cell ids that also appear in the set cached under "locked" or "cellIds".
     * The result is empty when the input is empty or nothing is cached under that key.
     */
    private Set<Integer> getChangeCellId(boolean isLock, Set<Integer> cellIds) {
        Set<Integer> changeCellIds = new HashSet<>(16);
        if (CollectionUtils.isEmpty(cellIds)) {
            return changeCellIds;
        }

        String key = isLock ? "locked" : "cellIds";

        if (getPageCache().get(key) != null) {

            Set<Integer> orgCellIds = (Set<Integer>) deSerializedBytes(getPageCache().get(key));

            // Keeps only ids that were also in the cached original set, so ids added since caching
            // are dropped; e.g. cellIds {3,5,9} against cached {3,9,12} gives {3,9}.
            changeCellIds = cellIds.stream().filter(e -> orgCellIds.contains(e)).collect(Collectors.toSet());
        }
        return changeCellIds;
    }

    private List<Map<String, Object>> checkFormulaBeforeSave() {
        TemplateEntryFormulaCheck formulaCheck = new TemplateEntryFormulaCheck(this.getTemplateModel(), this.getSpreadModel());
        // The spread model is re-cached only when formulas were corrected, so the cache then
        // matches the corrected model.
        List<Map<String, Object>> delFormulas = formulaCheck.correctFormulaForSave();

        if (!delFormulas.isEmpty()) {
            this.cacheSpreadModel(formulaCheck.getSm());
        }

        return delFormulas;
    }

    /********************************
     *
     *
     *              保存模板子数据相关结束
     *
     *
     *****************************/

    /**
     * 去掉前缀后解压Base64编码的spread json，按原字段顺序转成JSONObject
     */
    public JSONObject toJsonObject(String spreadJson) {
        if (spreadJson == null) {
            return null;
        } else {
            // The input must start with a six-character prefix before the Base64 payload, and a
            // shorter string makes substring throw.
            spreadJson = spreadJson.substring(6);

            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)));
            // OrderedField, LinkedHashMap and the ordered JSONObject(true) together keep the keys
            // in their source order; a plain JSONObject would reorder them.
            LinkedHashMap<String, Object> orderedJsonObject = JSON.parseObject(ssjson, LinkedHashMap.class, Feature.OrderedField);
            JSONObject object = new JSONObject(true);
            object.putAll(orderedJsonObject);
            return object;
        }
    }

    /**
     * 默认设置组织分配
     */
    private void defautDistribu() {
        // A default organization distribution is created only when the template has none in this
        // model. Nothing is created if no member numbered "Entity" exists.
        QFilter qf = new QFilter("model", "=", getModelId()).and("template", "=", template.getId());
        DynamicObject dis = QueryServiceHelper.queryOne("bcm_distributionentity", "id", new QFilter[]{qf});
        if (dis == null) {
            QFilter orgqf = new QFilter("model", "=", getModelId()).and("number", "=", "Entity");
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[]{orgqf});
            if (org != null) {
                DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
                dd.set("model", getModelId());
                dd.set("template", template.getId());
                dd.set("entity", org.get("id"));
                dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
                dd.set("effectway", DisEffectWayEnum.APPLY.getIndex());
                dd.set("textname", ResManager.loadKDString("组织", "MultiViewTemplateProcess_39", "fi-bcm-formplugin"));
                SaveServiceHelper.save(new DynamicObject[]{dd});
            }
        }
    }

    /**
     * The spread argument plays no part here. The result is DYNA for a dynamic report model and
     * FIX otherwise.
     */
    private TemplateTypeEnum findTemplateType(SpreadManager spread) {
        TemplateTypeEnum type = TemplateTypeEnum.FIX;
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            type = TemplateTypeEnum.DYNA;
        }
        return type;
    }

    //扫描spread 成员并填充到template模型上
    private void ScanSpreadMemberFill2TemplateModel(SpreadManager spread, SpreadManager spreadCopy, TemplateModel temp) {
        TemplateScanMemberService service = new TemplateScanMemberService(this.getSpreadModel(), this.getTemplateModel());
        service.scan();

        // After scanning, the integration entity rows of this template whose org is 0 are deleted.
        QFilter qf1 = new QFilter("template", "=", this.getTemplateModel().getId());
        QFilter qf2 = new QFilter("org", "=", 0);
        DeleteServiceHelper.delete("bcm_intergration_entity", new QFilter[]{qf1, qf2});
    }

    /***********************************************************************************************************************************
     *
     *
     * cellEvent相关类
     *
     *
     * *******************************************************/
    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(col, row), false);
        // A single dimension at the cell opens that dimension's member F7. Anything else opens the
        // member setting list under the same "cellF7" callback key.
        if (rowColDimList.size() == 1) {
            QFilter numberFilter = new QFilter("number", "=", rowColDimList.get(0).p2);
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{this.getQFilterByModelID(), numberFilter});
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(),
                    this.getModelId(), dimObj.getLong("id"), "cellF7", null, true);
            f7.setCallBackClassName(this.getClass().getName());
            f7.setDisplayAllFyOrPeriodMemb(true);
            Map<String, Object> customData = new HashMap<>();
            customData.put("f7Click", "true");
            f7.setCustomData(customData);
            if (rowColDimList.get(0).p1.equals("bcm_periodmembertree")) {
            }
            if (rowColDimList.get(0).p1.equals("bcm_entitymembertree")) {
                customData.put("disableRateCls", true);
            }
            //获取过滤维度的List，根据维度编码过滤掉系统维度
            List<String> list = getFilterDimList();
            //包含，加系统变量
            if (list.contains(rowColDimList.get(0).p2)) {
                f7.setSystemVariables(SystemVarsEnum.getReportVars());
            }
            f7.click();
        } else {
            openFormPage("bcm_template_membsetlist", "cellF7");
        }
    }

    @Override
    public void showFormulaPanel(int row, int col) {
        // 多选公式
        if (getSpreadSelector().getSelections() != null && getSpreadSelector().getSelections().size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单个单元格。", "MultiViewTemplateProcess_74", "fi-bcm-formplugin", new Object[]{}));
            return;
        }

        // 未持有编辑锁时不处理
        boolean success =false;
        // The net effect is that editing continues only when an old mutex key is cached; a cached
        // lock flag without that key still returns silently.
        String locked = this.getPageCache().get("pageCache_locked");
        String mutexKey = this.getPageCache().get("pageCache_oldMutexKey");
        if(locked != null || mutexKey != null) {
            success = (mutexKey != null);
        }
        if(!success){
            return;
        }

        String tab = this.getCurrentViewTab();
        if (!"tab_style".equals(tab)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页签不支持公式编辑。", "MultiViewTemplateProcess_40", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        if (getEffectiveSheet() == null) return;
        if (row < 0 || col < 0) return;
        Cell cell = getEffectiveSheet().getCell(row, col);
        String msg = this.checkCanAddFormula(row, col);
        if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            this.cacheSpreadModel();
            return;
        }
        String formula = cell.getFormula();
        // 直接弹出公式列表
        if (kd.bos.util.StringUtils.isEmpty(formula)) {
            showFormulaList(formula);
        } else {
            try {
                // Strips Unicode "other" characters such as control and format characters. They
                // are invisible in the cell but would otherwise reach the parser.
                formula = formula.replaceAll("\\p{C}", "");
                Expression e = ExcelFormulaPaserHelper.parse(formula);// expression类，分析公式。
                openFormulaEdit(e, formula);
            } catch (Exception ee) {
                this.getView().showErrorNotification(ee.getMessage());
            }
        }

        // The cell position is stored only on paths that get this far, including a failed parse.
        // The earlier returns leave any previous values in place.
        this.getPageCache().put("sfr", String.valueOf(row));
        this.getPageCache().put("sfc", String.valueOf(col));
    }

    /**
     * 显示公式清单
     *
     * @param formula
     */
    public void showFormulaList(String formula) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulapicker");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCustomParam("txtadvance", formula);
        // The float scope is taken from the selector start cell, not from the row and col passed
        // to showFormulaPanel.
        parameter.setCustomParam("FLOAT_INFO", VDataFormulaUtils.getFloatDimensionScope(this.getTemplateModel(),
                this.getSelectorStartRow(), this.getSelectorStartCol()));
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 打开公式编辑界面
     * 如果公式是二元运算，直接显示公式列表
     * 如果是函数表达式，以函数名找到相应的公式，显示公式编辑界面
     * 其他情况显示公式列表
     */
    private void openFormulaEdit(Expression e, String formula) {
        if (e instanceof BinaryOperationExpr) {
            showFormulaList(formula);
        } else if (e instanceof FunctionExpr) {
            // Lower-casing with Locale.ENGLISH keeps the match stable under locales whose case
            // rules change letters like 'I'.
            String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            // 查找对应的公式
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream()
                    .anyMatch(f -> selectedNodeNumber.equals(((String) f.get("number")).toLowerCase(Locale.ENGLISH)));
            // Function names that are unregistered, or listed in IGNORFORMULAS, fall back to the
            // general formula list instead of a guide page.
            if (!exitformula || FormulaConstant.IGNORFORMULAS.contains(selectedNodeNumber)) {
                this.showFormulaList(formula);
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, this.getModelId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCustomParam("accttype", selectedNodeNumber);
            parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            parameter.setCustomParam("FLOAT_INFO", VDataFormulaUtils.getFloatDimensionScope(this.getTemplateModel(),
                    this.getSelectorStartRow(), this.getSelectorStartCol()));
            if (formula != null) {
                parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        } else {
            this.showFormulaList(formula);
        }
    }

    private void fillMember(String modelNumber, IDimMember m, MembSettingBaseDetail mbd, Map<String, Long> dimMemMap) {
        String dimNumber = m.getDimension().getNumber();
        // 过滤掉不属于当前区域成员的成员
        if (!mbd.getDimension().getNumber().equals(dimNumber)) {
            // A member whose dimension differs from this area entry's dimension is ignored. A
            // later member of the same dimension overwrites an earlier one.
            return;
        }

        String memNumber = m.getNumber();
        // For the entity dimension, a non-empty parent-son number replaces the plain member number
        // in the lookup.
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && kd.bos.util.StringUtils.isNotEmpty(m.getPar_SonNum())) {
            memNumber = m.getPar_SonNum();
        }

        // The CURRENT system variable maps to its fixed id and skips the member lookup. Any other
        // number is resolved through MemberReader.
        if (SystemVarsEnum.CURRENT.getNumber().equals(memNumber)) {
            dimMemMap.put(dimNumber, LongUtil.toLong(SystemVarsEnum.CURRENT.getId()));
        } else {
            dimMemMap.put(dimNumber, MemberReader.findMemberByNumber(modelNumber, dimNumber, memNumber).getId());
        }
    }

    private Map<String, Long> getSelectCellMembers(List<String> entityList, boolean isOnCross) {
        Map<String, Long> dimMemMap = new HashMap<>(16);

        List<IDimMember> members = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getMemberFromUserObject();
        String serial = (String) getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getUserObject("cross_nums", "");
        // 划过的区域
        AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(getSelectorRect());

        String modelNumber = MemberReader.findModelNumberById(getModelId());

        // 如果当前行或者列存在，则取之(如果serial存在取serial中成员，则不取之前)
        if (areaEntry != null && members != null && !isOnCross) {
            for (IDimMember m : members) {
                // 维度及值赋值
                areaEntry.getRowDimEntries().forEach(r -> fillMember(modelNumber, m, r, dimMemMap));
                areaEntry.getColDimEntries().forEach(c -> fillMember(modelNumber, m, c, dimMemMap));
            }
        } else {
            // 如果当前行列不存在，则根据取交叉区域成员
            if (kd.bos.util.StringUtils.isNotEmpty(serial) && serial.split(String.valueOf('#')).length == entityList.size()) {
                SerialSpliter spliter = new SerialSpliter(serial);
                if (spliter.getPairs().size() == entityList.size()) {
                    for (int i = 0; i < entityList.size(); i++) {
                        String memNumber = spliter.getPairs().getPair(i).p2;
                        long id = 0;
                        if (SystemVarsEnum.CURRENT.getNumber().equals(memNumber)) {
                            id = LongUtil.toLong(SystemVarsEnum.CURRENT.getId());
                        } else {
                            id = MemberReader.findMemberByNumber(modelNumber, spliter.getPairs().getPair(i).p1, memNumber).getId();
                        }
                        dimMemMap.put(spliter.getPairs().getPair(i).p1, id);
                    }
                }
            }
        }
        return dimMemMap;
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(arg.getC(), arg.getR()), false);
        checkEntityExists(rowColDimList, arg.getR(), arg.getC());
        DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_dimension", "id,name,number",
                new QFilter[]{new QFilter("membermodel", "=", rowColDimList.get(0).p1), this.getQFilterByModelID(),
                        new QFilter("number", "=", rowColDimList.get(0).p2)});
        IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
        IDimMember member = new DimMember(arg.getName(), arg.getNumber(), arg.getName(), dimension);
        // Existing members are cleared first, so a fill-back with an empty number leaves the cell
        // with no member.
        getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
        if (!kd.bos.util.StringUtils.isEmpty(member.getNumber())) {
            getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
        }

        // The cell is pushed to the client first, and the spread model is re-cached afterwards so
        // the cache holds the new member.
        this.invokeJsupdateCellValues(arg.getR(), arg.getC());
        this.cacheSpreadModel();
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        super.spreadF7LookUpData(args);
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(args.getC(), args.getR()), false);
        // Only a cell resolving to exactly one dimension gets lookup data. Zero or several
        // dimensions produce an error that lists each tuple's p1.
        if (!rowColDimList.isEmpty() && rowColDimList.size() == 1) {
            SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "template_spread", rowColDimList.get(0).p1, rowColDimList.get(0).p2, args, getModelId());
            return;
        }
        List<String> entityList = new ArrayList<>(16);
        rowColDimList.forEach(tuple -> {
            entityList.add(tuple.p1);
        });
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到维度实体或存在多个维度的情况：%s。", "MultiViewTemplateProcess_46", "fi-bcm-formplugin", new Object[]{}), entityList.toString()));
    }



}
