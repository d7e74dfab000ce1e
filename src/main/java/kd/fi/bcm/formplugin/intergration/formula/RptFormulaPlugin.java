/*
 * Runs a formula-picker dialog. It shows a catalog combo and a flat tree of formulas, both
 * filtered by custom parameters. The user can search the tree, add operators to a working text
 * field, open a guide page for one formula, and send a checked formula back to the parent view.
 * afterCreateNewData builds the combo and the tree, and setFormulaTree caches the shown nodes in
 * the page cache for searchAndFocusNode. closedCallBack then routes results by action id:
 * "setFormula" appends a guide result and returns it, the parse-list callback opens a guide for
 * one clause, and the update callback puts the edited clause back into the text.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.invest.sheet.formula.InvestFormulaRegisterHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class RptFormulaPlugin extends AbstractBaseFormPlugin {

    /**
     * Maps operator button keys to the text they insert. The map is static, so every instance
     * shares it, and initialize fills it. The default branch of click looks keys up here.
     */
    private static final Map<String, String> operationCharacter = new HashMap<>();
    /**
     * Trailing tokens that let a guide result be joined straight onto the existing text in the
     * "setFormula" callback, without an added " + ".
     */
    private static final String[] operators = new String[] { "+", "-", "*", "/", "<>" };
    /**
     * Page-cache key for the Base64-serialized list of tree nodes that setFormulaTree last built;
     * the search reads it back.
     */
    private static final String catalog_list = "CATALOG_LIST";
    /**
     * TEXT_AREA_TAG below holds the working formula that click, the callbacks and update2Formula
     * read. This key is written only when the text is cleared or a clause is replaced, and then
     * with the same value.
     */
    private static final String TEXT_AREA = "txtadvance";
    private static final String TEXT_AREA_TAG = "txtadvance_tag";
    /**
     * Form id of the modal list that shows the current text split into clauses.
     */
    private static final String RPTMODEL_EDIT  = "bcm_rptformulaedit";
    /**
     * Close-callback action id for that clause list. Its return map names the clause to edit.
     */
    private static final String RPT_CALLBACK  = "formulaedit";
    /**
     * Close-callback action id for a guide opened from the clause list. Its result replaces one
     * clause in place.
     */
    private static final String RPT_UPDATE_FORMULA  = "updateFormula";

    /**
     * 获得全局公式目录列表
     */
    private List<Map<String, String>> getCatalogList() {
        return FormulaConfig.getInstance().getCatalogList();
    }

    /**
     * 获得公式列表
     */
    protected List<Map<String, String>> getFormulaList() {
        // Each caller gets a fresh list from the helper. When the custom parameter containsbn is
        // present, a "bn" entry with catalog "all" is added. The catalog branch of setFormulaTree
        // needs an exact catalog match, and no catalog entry is numbered "all", so this entry
        // shows up only in the "all" view.
        List<Map<String, String>> formulaList = InvestFormulaRegisterHelper.getRptShowFxPlanelFormulaList();
        if(getFormCustomParam("containsbn") != null){
            formulaList.add(MapInitHelper.ofMap("number","bn",
                    "catalog","all",
                    "name", ResManager.loadKDString("平衡数","RptFormulaPlugin_bn","fi-bcm-formplugin",new Object[0]),
                    "description",""));
        }
        return formulaList;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //过滤excel类公式
        List<Map<String,String>> formulaList = getFormulaList();
        formulaList.removeIf(map -> "excel".equals(map.get("catalog")));
        formulaList.sort((o1,o2) -> o1.get("number").compareToIgnoreCase(o2.get("number")));
        //公式目录
        ComboEdit comboEdit = this.getControl("cmbtype");
        List<ComboItem> items = new ArrayList<>(10);
        // Holds "all" plus the catalog of every formula the filter allows, with repeats, so the
        // combo offers only catalogs that have at least one formula to show.
        List<String> cats = getCatalogFilter();

        List<Map<String, String>> catalogList = getCatalogList();
        for(Map<String,String> catalog : catalogList){
            if(cats.contains(catalog.get("number"))) {
                // Catalog names go through the i18n helper, which takes the raw name and the
                // catalog number as its key.
                String name = FormulaUtils.getFormulaI18nText(catalog.get("name"),catalog.get("number"));
                items.add(new ComboItem(new LocaleString(name),catalog.get("number")));
            }
        }
        comboEdit.setComboItems(items);

        //全局公式列表
        this.getModel().setValue("cmbtype","all");
        setFormulaTree("all");

        //参数赋值
        Object txtadvance = this.getFormCustomParam(TEXT_AREA);
        // The caller can pass existing formula text in the txtadvance parameter; it is loaded into
        // the working field and then edited.
        if(txtadvance != null) {
            this.getModel().setValue(TEXT_AREA_TAG,txtadvance);
        }

    }

    private List<String> getFormulaFilter(){
        // The filter parameter is a comma-separated list of formula numbers, for example
        // "v,excrate" gives [v, excrate]. Entries are not trimmed, and later contains checks
        // compare them case-sensitively.
        String filter = (String) this.getFormCustomParam("filter");
        List<String> filters = new ArrayList<>();
        if(StringUtils.isNotEmpty(filter)) {
            filters = Arrays.asList(filter.split(","));
        }else{
            // With no filter, every formula number is allowed except rptdate and rptinfo.
            List<Map<String,String>> formulaList = getFormulaList();
            for(Map<String,String> formula : formulaList){
                String formulaNum = formula.get("number");
                if(!formulaNum.equals("rptdate") && !formulaNum.equals("rptinfo")){
                    filters.add(formulaNum);
                }

            }
        }
        return filters;

    }

    private List<String> getCatalogFilter(){
        // Turns the allowed formula numbers into the catalogs they belong to, so the catalog combo
        // and the tree use the same filter.
        List<String> formulas = getFormulaFilter();
        List<String> filters= new ArrayList<>();
        filters.add("all");
        List<Map<String,String>> formulaList = getFormulaList();
        for(Map<String,String> formula : formulaList){
            if(formulas.contains(formula.get("number"))){
                filters.add(formula.get("catalog"));
            }
        }
        return filters;
    }

    /**
     * Rebuilds the tree for one catalog. For "all", every allowed formula is listed except those
     * in IGNORFORMULAS, and vs_data is listed only when the model's isOpenMultiCal parameter is
     * true. Any other type lists allowed formulas whose catalog equals it, and vs_data is not
     * checked there. Each node id is the formula number, which openFormulaEdit and
     * refreshFormulaDescriptionAndContent use as the key.
     */
    private void setFormulaTree(String type) {
        TreeView tree = this.getControl("formulatree");
        tree.deleteAllNodes();
        ArrayList<TreeNode> catalogList = new ArrayList<>();
        List<String> formulaFilters = getFormulaFilter();
        List<Map<String, String>> formulaList = getFormulaList();
        if ("all".equals(type)) {
            for (Map<String, String> formula : formulaList) {
                if (FormulaConstant.IGNORFORMULAS.contains(formula.get("number"))) {
                    continue;
                } else if ("vs_data".equals(formula.get("number"))
                        && !ConfigServiceHelper.getBoolParam(getModelId(), "isOpenMultiCal")) {
                    continue;
                }
                if(formulaFilters.contains(formula.get("number"))) {
                    TreeNode node = new TreeNode();
                    node.setId(formula.get("number"));
                    // The i18n key is the lower-cased number plus ".name", so number "V" looks up
                    // "v.name".
                    String formulaNum = formula.get("number").toLowerCase(Locale.ENGLISH);
                    String name = FormulaUtils.getFormulaI18nText(formula.get("name"),formulaNum + ".name");
                    // In the "all" view the label is number, space, name. The catalog branch below
                    // joins them without a space. Search matches against these labels.
                    node.setText(formula.get("number") + " " + name);
                    node.setParentid("");
                    tree.addNode(node);
                    catalogList.add(node);
                }
            }
        } else {
            for (Map<String, String> formula : formulaList) {
                if (FormulaConstant.IGNORFORMULAS.contains(formula.get("number"))) {
                    continue;
                }
                if(!formula.get("catalog").equals(type)){
                    continue;
                }
                if(formulaFilters.contains(formula.get("number"))) {
                    TreeNode node = new TreeNode();
                    node.setId(formula.get("number"));
                    String formulaNum = formula.get("number").toLowerCase(Locale.ENGLISH);
                    String name = FormulaUtils.getFormulaI18nText(formula.get("name"),formulaNum + ".name");
                    node.setText(formula.get("number") + name);
                    node.setParentid("");
                    tree.addNode(node);
                    catalogList.add(node);
                }
            }
        }
        // Caches the node list in tree order, so the indexes that searchAndFocusNode stores match
        // what is shown.
        getPageCache().put(catalog_list, SerializationUtils.serializeToBase64(catalogList));
        focusFirstNode(catalogList);
    }

    private void focusFirstNode(List<TreeNode> catalogList) {
        TreeView tree = this.getControl("formulatree");
        if(!catalogList.isEmpty()){
            TreeNode node = catalogList.get(0);
            tree.focusNode(node);
            // Firing the click runs the listener added in initialize, so the description field
            // follows the focused node.
            tree.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Read before the switch because confirm and the clause-list button both need the current
        // text.
        String formula = this.getModel().getValue(TEXT_AREA_TAG).toString();
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnconfirm":
                // Confirm returns non-empty text to the parent. Empty text opens the guide for the
                // selected node instead, and its result comes back through the "setFormula"
                // callback.
                if(StringUtils.isNotEmpty(formula)) {
                    returnFormulaToParent(formula);
                }else{
                    openFormulaEdit();
                }
                break;
            case "btnremove":
                this.getModel().setValue(TEXT_AREA,"");
                this.getModel().setValue(TEXT_AREA_TAG,"");
                break;
            case "btnformula":
                // The clause list needs text that parses into at least one function clause.
                // Anything else raises a business exception and no dialog opens.
                List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formula);
                if (lstFormula == null || lstFormula.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("公式解析错误,请检查右侧输入公式。","RptFormulaPlugin_2","fi-bcm-formplugin",new Object[0]));
                }
                showListByFormula(formula);
                break;
            default:
                // The operator buttons insert their symbol into the working field through
                // FormulaEditHelper.
                String character = operationCharacter.get(key);
                FormulaEditHelper.insertExpression(getView(), key, TEXT_AREA_TAG, character);
                break;
        }
    }

    private void returnFormulaToParent(String formula) {
        // Strips every Unicode "other" character (control, format, private-use and similar), such
        // as line breaks or zero-width marks, before the syntax check. A failed parse shows a tip
        // and leaves the dialog open.
        formula = formula.replaceAll("\\p{C}", "");
        try{
            ExcelFormulaPaserHelper.parse(formula);
        }catch (Exception e){
            getView().showTipNotification(
                    ResManager.loadKDString("请检查公式。","RptFormulaPlugin_3","fi-bcm-formplugin",new Object[0]));
            return;
        }

        // Only parsed text reaches the parent, and closing the dialog then ends the edit.
        getView().returnDataToParent(formula);
        getView().close();
    }

    /***
     *
     * 显示公式解析列表
     */
    private void showListByFormula(String formula) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RPTMODEL_EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // Passes the whole working text. The list dialog returns the chosen clause and its row to
        // the parse-list callback.
        parameter.setCustomParam("formulas", formula);
        final CloseCallBack closeCallBack = new CloseCallBack(this, RPT_CALLBACK);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    private void openFormulaEdit() {
        TreeView tree = this.getControl("formulatree");
        // Needs a selected node, because get(0) on an empty selection throws. The id is the
        // formula number set in setFormulaTree.
        String selectedNodeNumber = tree.getTreeState().getSelectedNodeId().get(0);
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
        FormShowParameter parameter = new FormShowParameter();
        // selectGuidePage picks the guide form for this formula. In the common working-paper case
        // the lines below then override that form id for excrate and v.
        selectGuidePage(formula, parameter);
        parameter.setCaption(String.format(ResManager.loadKDString("%s公式向导","RptFormulaPlugin_4","fi-bcm-formplugin",new Object[0]), formula.getNumber()));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        //通用底稿公式向导适配
        if(Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("is_commonpaper"))){
            if(formula.getNumber().equalsIgnoreCase("excrate")){
                // The exchange-rate guide gets a serialized ticketer built for this formula and
                // model instead of the default form.
                FormulaTicketer<DynamicObject> ticketer = InvestFormulaRegisterHelper.buildExcRateTicketer(formula,getModelId());
                parameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
                parameter.setCustomParam("is_commonpaper",true);
                parameter.setFormId("bcm_invexrateformula");
            }else if(formula.getNumber().equalsIgnoreCase("v")){
                parameter.setFormId("bcm_papervformula");
                parameter.setCustomParam("floatscope",this.getFormCustomParam("floatscope"));
            }
        }

        //单值/多值公式向导传递浮动信息
        if("bcm_singleformula".equals(parameter.getFormId()) || "bcm_multiformula".equals(parameter.getFormId())){
            parameter.setCustomParam("FLOAT_INFO",this.getFormCustomParam("FLOAT_INFO"));
        }

        parameter.setCustomParam("accttype", selectedNodeNumber);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());

        // "setFormula" makes closedCallBack append the guide result to the text and return it.
        CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    private void selectGuidePage(Formula formula, FormShowParameter parameter) {
        // A non-empty vticketer parameter on this view is forwarded to the guide before
        // ShowFormulaUtil sets the rest.
        String vticketer = (String) this.getFormCustomParam("vticketer");
        if (StringUtils.isNotEmpty(vticketer)) {
            parameter.setCustomParam("vticketer", vticketer);
        }
        ShowFormulaUtil.selectGuidePage(formula, parameter, getModelId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // A new catalog in the combo rebuilds the tree, refocuses its first node and refreshes
            // the cached node list.
            case "cmbtype":
                changeType();
                break;
        }

    }

    private void changeType() {
        String type = (String) this.getModel().getValue("cmbtype");
        this.setFormulaTree(type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch(actionId){
           // Appends the guide result to the trimmed working text. If that text is non-blank and
           // its last character is not an operator, " + " is put between them. For example "v(a)"
           // and "v(b)" give "v(a) + v(b)", while "v(a)-" and "v(b)" give "v(a)-v(b)". The result
           // is then checked and returned as on confirm.
           case "setFormula":
                if (closedCallBackEvent.getReturnData() != null) {
                    String formula = closedCallBackEvent.getReturnData().toString();
                    String oldtxt = this.getModel().getValue(TEXT_AREA_TAG).toString().trim();
                    if (StringUtils.isNotBlank(oldtxt)) {
                        String lastChar = oldtxt.substring(oldtxt.length() - 1);
                        if (!Arrays.asList(operators).contains(lastChar)) {
                            oldtxt = oldtxt + " + ";
                        }
                    }

                    String newformula = oldtxt + formula;
                    returnFormulaToParent(newformula);
                }
                break;
            case RPT_CALLBACK:
                if (closedCallBackEvent.getReturnData() != null) {
                    //1.走外部公式向导修改
                    //返回选中公式子句,公式名称,公式信息
                    Map<String, Object> formulaMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
                    if(formulaMap != null) {
                        String formula = (String) formulaMap.get("formula");
                        if(formulaMap.get("rowSelect") != null) {
                            // The row is cached, not passed on, because update2Formula reads it
                            // after the guide closes.
                            getPageCache().put("rowSelect", formulaMap.get("rowSelect").toString());
                        }
                        // The function name is the text before the first "(", lower-cased;
                        // "V(A,B)" gives "v". The clause must contain "(", or substring throws.
                        String selectedNodeNumber = formula.substring(0, formula.indexOf('('))
                                .toLowerCase(Locale.ENGLISH);

                        if (FormulaConstant.IGNORFORMULAS.contains(selectedNodeNumber)) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("该公式不存在公式向导。","RptFormulaPlugin_7","fi-bcm-formplugin",new Object[0]));
                        } else {
                            // The guide opens with the clause pre-filled, and its result returns
                            // under the update action id.
                            showFormulaEdit(selectedNodeNumber, RPT_UPDATE_FORMULA,formula);
                        }
                    }
                }
                break;
            // A returned formula replaces the selected clause. With no return the clause list
            // reopens on the current text, so the user goes back to where the guide was opened.
            case RPT_UPDATE_FORMULA:
                //封装外部公式回写
                if (closedCallBackEvent.getReturnData() != null) {
                    //公式向导 ->对外部公式进行回写 ,closeCallback回调
                    String formula = closedCallBackEvent.getReturnData().toString();
                    //原公式根据row修改,原公式替换
                    update2Formula(this.getModel(),formula);
                }else{
                    //公式未改,返回原公式表格
                    String formula = this.getModel().getValue(TEXT_AREA_TAG).toString();
                    showListByFormula(formula);
                }
                break;
        }

    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers every button key that click handles, including the five operator keys mapped
        // just below.
        this.addClickListeners("btnformula", "btnconfirm", "btnremove","btnadd","btnsubtract","btnmultiply","btndivide","btnnotequal");
        operationCharacter.put("btnadd", "+");
        operationCharacter.put("btnsubtract", "-");
        operationCharacter.put("btnmultiply", "*");
        operationCharacter.put("btndivide", "/");
        operationCharacter.put("btnnotequal", "<>");

        //公式树
        TreeView tree = this.getControl("formulatree");
        // A single click refreshes the description field. A double click opens the guide just as
        // confirm does on empty text.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                refreshFormulaDescriptionAndContent();
            }

            public void treeNodeDoubleClick(TreeNodeEvent evt) {
                openFormulaEdit();
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("searchap");
        // Enter in the search box finds the next matching tree node.
        search.addEnterListener(searchEnterEvent -> {
            String text = searchEnterEvent.getText();
            searchAndFocusNode(text);
        });
    }

    /**
     * Finds the cached nodes whose label contains the text, compared case-sensitively. Pressing
     * Enter again with the same text steps through the matches and wraps around. For example, with
     * matches at [2,5,7] and cached focus "5", position 1 moves to 2 and node 7 is focused. The
     * next Enter finds position 2 as the last one and goes back to node 2.
     */
    private void searchAndFocusNode(String text) {
        String cacheStr = getPageCache().get(catalog_list);
        List<TreeNode> catalogList = (List) SerializationUtils.deSerializeFromBase64(cacheStr);
        TreeView tree = this.getControl("formulatree");
        List<Integer> formulaIndexs = new ArrayList<>(5);
        for (int i = 0; i < catalogList.size(); i++) {
            if (catalogList.get(i).getText().contains(text)) {
                formulaIndexs.add(i);
            }
        }

        String searchCacheStr = getPageCache().get("searchCache");
        // Before any search the cache holds nothing, so the map is null and the first match is
        // used.
        Map<String, String> searchMap = JSON.parseObject(searchCacheStr, Map.class);
        String focusIndex = searchMap == null ? null : searchMap.get(text);
        if (formulaIndexs.size() > 1) {
            if(focusIndex != null){
                //已有焦点时定位到下一个匹配项,最后一项之后回到第一项
                int index = formulaIndexs.indexOf(Integer.parseInt(focusIndex));
                if(formulaIndexs.size() == index + 1){
                    focusIndex = nextFocus(catalogList, tree, formulaIndexs, 0);
                }else{
                    int focus =index + 1;
                    focusIndex = nextFocus(catalogList, tree, formulaIndexs, focus);
                }
            }else{
                focusIndex = nextFocus(catalogList, tree, formulaIndexs, 0);
            }

        }else if (formulaIndexs.size() == 1){
            focusIndex = nextFocus(catalogList, tree, formulaIndexs, 0);
        }
        // Only the latest search text is kept, so a different text starts again from its first
        // match.
        Map<String, String> searchCache = new HashMap<>(1);
        if (focusIndex != null) {
            searchCache.put(text, focusIndex);
        }
        getPageCache().put("searchCache", JSON.toJSONString(searchCache));
    }

    /**
     * Focuses the match at the given position in the index list and fires a click so the
     * description refreshes. It returns that node's tree-order index as a string for the search
     * cache.
     */
    private String nextFocus(List<TreeNode> catalogList, TreeView tree, List<Integer> formulaIndexs, int focus) {
        TreeNode treeNode = catalogList.get(formulaIndexs.get(focus));
        tree.focusNode(treeNode);
        tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        return String.valueOf(formulaIndexs.get(focus));
    }

    private void refreshFormulaDescriptionAndContent() {
        TreeView tree = this.getControl("formulatree");
        String selectedNodeNumber = tree.getTreeState().getSelectedNodeId().get(0);
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
        //描述
        String number = formula.getNumber().toLowerCase(Locale.ENGLISH);
        // Description keys are the lower-cased number plus ".description". Each "?" in the text
        // becomes a line break in the field.
        String des_trans = FormulaUtils.getFormulaI18nText(formula.getDescription(),number + ".description");
        if (des_trans != null) {
            this.getModel().setValue("txtdesc", des_trans.replace("?", "\n"));
        } else {
            this.getModel().setValue("txtdesc", "");
        }
    }

    /**
     * Any exception while looking up the formula or choosing its guide shows the "no guide" tip.
     * The clause list then reopens on the current text instead of leaving the user with no dialog.
     */
    protected void showFormulaEdit(String selectedNodeNumber, String actionId,String formula) {
        FormShowParameter parameter = new FormShowParameter();
        try {
            Formula selectedFormula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
            selectGuidePage(selectedFormula, parameter);
            //通用底稿公式向导适配
            if(Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("is_commonpaper"))){
                if(selectedFormula.getNumber().equalsIgnoreCase("excrate")){
                    FormulaTicketer<DynamicObject> ticketer = InvestFormulaRegisterHelper.buildExcRateTicketer(selectedFormula,getModelId());
                    parameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
                    parameter.setCustomParam("is_commonpaper",true);
                    parameter.setFormId("bcm_invexrateformula");
                }else if(selectedFormula.getNumber().equalsIgnoreCase("v")){
                    parameter.setFormId("bcm_papervformula");
                    parameter.setCustomParam("floatscope",this.getFormCustomParam("floatscope"));
                }
            }
        }catch (Exception e){
            getView().showTipNotification(
                    ResManager.loadKDString("该公式不存在公式向导。","RptFormulaPlugin_7","fi-bcm-formplugin",new Object[0]));
            String textFormula = this.getModel().getValue(TEXT_AREA_TAG).toString();
            showListByFormula(textFormula);
            return;
        }
        //自定义参数传递
        parameter.setCustomParam("floatscope", this.getFormCustomParam("floatscope"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("accttype",selectedNodeNumber);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        if(formula != null){
            // The pre-filled clause is normalized through ShowFormulaUtil so it matches the form
            // that update2Formula searches for.
            parameter.setCustomParam("formula", formula2LowerCase(formula));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    private String formula2LowerCase(String formulaStr) {
        return ShowFormulaUtil.formula2LowerCase(formulaStr);
    }

    /**
     * 用公式向导返回的公式替换原公式中选中行对应的子公式
     */
    private void update2Formula(IDataModel model, String formula) {

        // Rebuilds the text with the clause at the cached row replaced. Spaces are removed from
        // the text and from each parsed clause, and clauses are found by case-insensitive search.
        // Clauses before the row are consumed one by one, so a repeated clause is matched at the
        // correct position. With no cached row, row is 0 and the first clause is replaced.
        formula = formula2LowerCase(formula);
        String oldtxt = model.getValue(TEXT_AREA_TAG).toString().trim();
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(oldtxt);
        //修改原公式列表
        int row = 0;
        if(getPageCache().get("rowSelect") != null){
            row = Integer.parseInt(getPageCache().get("rowSelect"));
        }
        StringBuilder subtxt = new StringBuilder();
        if(row > 0){
            for(int i = 0 ; i < row ; i ++ ){
                // Parsed clauses are compared with spaces removed on both sides, and the search
                // ignores case.
                String formulaStr = lstFormula.get(i).toString().replaceAll(" ","");
                formulaStr = formula2LowerCase(formulaStr);
                oldtxt = oldtxt.replaceAll(" ","");
                int indexOf = oldtxt.toLowerCase(Locale.ENGLISH).indexOf(formulaStr.toLowerCase(Locale.ENGLISH));
                // Moves everything up to and including the consumed clause into the prefix, so the
                // next search starts after it.
                subtxt.append(oldtxt,0,indexOf + formulaStr.length());
                oldtxt = oldtxt.substring(indexOf + formulaStr.length());
            }
        }
        //需要被替换的公式
        String expr = lstFormula.get(row).toString().replaceAll(" ","");
        expr = formula2LowerCase(expr);
        oldtxt = StringUtils.isEmpty(oldtxt) ? oldtxt : oldtxt.replaceAll(" ","");
        int indexOf = oldtxt.toLowerCase(Locale.ENGLISH).indexOf(expr.toLowerCase(Locale.ENGLISH));
        subtxt.append(oldtxt,0,indexOf);
        oldtxt = oldtxt.substring(indexOf + expr.length());
        // The rebuilt text has no spaces and is written to both fields, so they match after an
        // edit.
        getModel().setValue(TEXT_AREA_TAG,subtxt + formula + oldtxt);
        getModel().setValue(TEXT_AREA,subtxt + formula + oldtxt);
    }
}
