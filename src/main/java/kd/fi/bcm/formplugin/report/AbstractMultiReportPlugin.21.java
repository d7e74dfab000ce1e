/*
 * Supports a multi-tab report form: it turns spreadsheet cells into self-describing MID formulas,
 * rescales numeric cells when the report's data unit changes, and opens dialogs for
 * floating-member maintenance and report descriptions. It also remembers per-user panel
 * visibility, checks entity member permissions and writes operation logs. Unit conversion is a
 * round trip: invokeUnitChangeEvent asks the client for the styles of the whole sheet and names
 * hadleUnitChangeEvent as the callback, which picks the cells to rescale and pushes their new
 * values back. saveUserSelect, isVisible and setDimVisible share one user-selection record keyed
 * by model id and application.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab,
        IActiveReportTab, BeforeF7SelectListener {

    /**
     * Three-level nested map with an initial capacity of 8; it is protected, so subclasses share
     * the same instance.
     */
    protected Map<String,Map<String,Map<String,String>>> result = new HashMap<String,Map<String,Map<String,String>>>(8);

    // Build a MID formula that holds the cell formula text followed by the cell value; formulas of 255 characters or more are split into chunks
    private String getFormula(Cell cell){
        // A null cell yields an empty string, not a formula.
        if(cell == null) {
            return "";
        }
        String formula = cell.getFormula();
        // Inner double quotes become single quotes, so the formula text can sit inside one quoted
        // literal without escaping.
        String newFormula = replaceDoubleQuotesWithSingle(formula);

        // The length is taken before any chunking. The inserted "&" connectors only split the
        // literal, and the concatenated text keeps this length, so the MID start position stays
        // correct.
        int length = newFormula.length();
        if(length >= 255){
            newFormula = insertAmpersands(newFormula);
        }        
        // An empty or null cell value is written as "0".
        String value = org.apache.commons.lang3.ObjectUtils.isNotEmpty(cell.getValue()) ? cell.getValue().toString() : "0";
        String result = escapeDoubleQuotes(value);
        // "formula"&"_@_"&"result"
        String resultField = "MID(\"" + newFormula + "\"&\"_@_\"&\"" + result + "\"," + (length + 4) + "," + result.length() + ")";
        if(isPureDigit(result)) { // purely numeric content is converted to a numeric value
            // Value() turns the extracted text back into a number, so numeric results stay numeric
            // in the sheet.
            resultField = "Value(" + resultField + ")";
        }
        
        return resultField;
    }

    private boolean isPureDigit(String str){
        if(StringUtil.isEmptyString(str)) {
            return false;
        }
        // Accepts an optional leading minus and an optional fraction: "-12.5" and "7" match, while
        // "1e3", ".5" and "1,000" do not.
        String numberRegex = "^-?\\d+(\\.\\d+)?$"; // regular expression for a plain number
        return str.trim().matches(numberRegex);
    }

    // Escape double quotes by doubling them; empty input becomes "0"
    private String escapeDoubleQuotes(String input){
        if(StringUtil.isEmptyString(input)) {
            return "0";
        }
        // Doubling is the spreadsheet way to escape a quote inside a string literal, so a value
        // like a"b is written as a""b.
        return input.replace("\"", "\"\"");
    }

    // Replace double quotes with single quotes
    private String replaceDoubleQuotesWithSingle(String input){
        if(StringUtil.isEmptyString(input)) {
            return "";
        }
        // Only the formula text goes through this method; cell values are escaped instead, because
        // they must keep their exact characters.
        return input.replace("\"", "'");
    }

    // Split a string longer than 200 characters into 200-character chunks joined by the connector "&"
    private String insertAmpersands(String original){
        // Strings of 200 characters or fewer are returned unchanged. Example: 450 characters
        // become the chunks 0-200, 200-400 and 400-450, joined by two connectors.
        if(original != null && original.length() > 200) {
            StringBuilder sb = new StringBuilder();
            int length = original.length();
            int start = 0;

            while(start < length){
                int end = Math.min(start + 200, length);
                sb.append(original.substring(start, end));
                start = end;
                if(start < length){
                    // The connector closes the current literal, concatenates and opens a new one.
                    // It is only added between chunks, never after the last one.
                    sb.append("\"&\"");
                }
            }
            return sb.toString();
        }
        return original;
    }

    private void floatMemberClickEvent(){
        SpreadManager spreadManager = getSpreadModel();
        // The dialog opens only when the spread has a floating dimension that can take new
        // children. Otherwise a localized message is shown and nothing else happens.
        if (checkHaveFloat(spreadManager)){
            FormShowParameter showParameter = new FormShowParameter();

            // Get the cells selected by the mouse
            String selectArea = getSelectorRect();

            // The serialized spread model, the model id and the selected area go to the dialog as
            // custom parameters, so it can work on the current layout.
            String spread = toSerialSpreadModel(spreadManager);
            showParameter.setCustomParam("KEY_SPREAD_MODEL", spread);
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.setCustomParam("selectarea", selectArea);
            showParameter.setFormId("bcm_floatmember_maintain");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            // Closing the dialog calls back into this plugin with the action id "dimmemberadd".
            CloseCallBack closeCallBack = new CloseCallBack(this, "dimmemberadd");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCustomParam("model_number", getView().getFormShowParameter().getCustomParam("model_number"));

            this.getView().getFormShowParameter();
            getView().showForm(showParameter);
        }else{
            getView().showMessage(ResManager.loadKDString("当前报表不存在可以新增下级的浮动维度，无需维护浮动成员。", "AbstractMultiReportPlugin_79", "fi-bcm-formplugin", new Object[0]));
        }
    }
    /**
     * Saves a single key/flag pair for the current model and application, with the current user as
     * modifier.
     */
    protected void saveUserSelect(String key, boolean isVisible) {
        UserSelectModel userSelectModel = new UserSelectModel();
        Map<String, Object> configObj = new HashMap<>(2);
        configObj.put(key, isVisible);
        userSelectModel.setConfig(configObj);
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        userSelectModel.setModel(String.valueOf(getModelId()));
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        UserSelectUtil.savetUserSelect(userSelectModel);

    }

    // Show or hide the dimension filter panels
    public void setDimVisible(boolean isVisible) {
        // The show and hide buttons are driven by opposite flags, so exactly one of them is
        // visible.
        setReportViewVisible(!isVisible,"btn_showdim");
        setReportViewVisible(isVisible,"btn_hidedim");
        setReportViewVisible(isVisible,"fieldsetpanelap");
        // The show_less and show_more toggles follow the saved isShowMore choice and default to
        // collapsed when none is stored.
        setReportViewVisible(isVisible("isShowMore", false), "show_less");
        setReportViewVisible(!isVisible("isShowMore", false), "show_more");
        // The extra panel is always hidden with the main panel. When the main panel is shown, the
        // extra panel reappears only if isShowMore was saved as true.
        if(!isVisible)
            setReportViewVisible(false, "morefieldsetpanel");
        else // restore the saved choice
            setReportViewVisible(isVisible("isShowMore", false), "morefieldsetpanel");
    }

    // Read a visibility flag from the user's saved selection, falling back to isShow
    public boolean isVisible(String key, boolean isShow){
        // The default isShow is returned when there is no saved record, the config is empty, or
        // the key is missing from the config JSON.
        DynamicObject userSelect = queryUserSelect();
        if(userSelect == null)
            return isShow;
        String configJsonStr = userSelect.getString("config");
        if (StringUtils.isNotEmpty(configJsonStr)) {
            final JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
            Object isShowMore = jsonObject.get(key);
            if( null != isShowMore ) {
                return (boolean)isShowMore;
            }
        }
        return isShow;
    }

    /**
     * Loads only the config field of the current user's selection for this model and application.
     */
    public DynamicObject queryUserSelect() {
        String selectFileds = "config";
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        return UserSelectUtil.getUserSelectById(String.valueOf(getModelId()), selectFileds, application);
    }

    /**
     * Opens the report description dialog with the report context serialized to Base64. The given
     * actionId becomes the close-callback id, so the caller's close handler can tell which action
     * finished.
     */
    private void actionCommitOrCallback(String actionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rptdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> data = getDataMap();
        formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(formShowParameter);

    }

    private Map<String, String> getDataMap() {
        Map<String, String> data = new HashMap<String,String>(8);
        // The entity, scenario, year, period and currency ids must all be present in the current
        // report parameters, because each one is read unconditionally below.
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // 组装传递参数
        data.put("model", String.valueOf(getModelId()));
        data.put("template", String.valueOf(getTemplateId()));
        data.put("entity", idMap.get(DimTypesEnum.ENTITY).toString());
        data.put("scene", idMap.get(DimTypesEnum.SCENARIO).toString());
        data.put("fyear", idMap.get(DimTypesEnum.YEAR).toString());
        data.put("period", idMap.get(DimTypesEnum.PERIOD).toString());
        DynamicObject currencyObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
            "id, name, number", new QFilter[] { new QFilter("id", "=", idMap.get(DimTypesEnum.CURRENCY)) });
        // The currency member is loaded from cache and resolved against the entity, year and
        // period. The entity, year and period ids must be Long values for these casts.
        Object currency = DimensionUtil.getOrgCurrency(currencyObj, (Long)idMap.get(DimTypesEnum.ENTITY), (Long)idMap.get(DimTypesEnum.YEAR), (Long)idMap.get(DimTypesEnum.PERIOD));
        data.put("currency", currency.toString());
        return data;
    }

    private void writeDataUnitLog() {
        String unitName = "";
        int dataUnit = getReportUnitInfo();
        // The unit is a power-of-ten exponent mapped to a localized label. Exponents not listed
        // leave the label empty.
        switch (dataUnit) {
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin", new Object[0]);
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin", new Object[0]);
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin", new Object[0]);
                break;
            case 7:
                unitName = ResManager.loadKDString("千万", "AbstractMultiReportPlugin_237", "fi-bcm-formplugin", new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin", new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin", new Object[0]);
                break;
        }
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);

        TemplateModel templateModel = this.getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        // The log text joins the entity name, template number and name, the change and data-unit
        // item names, the unit label and the success status.
        String logs = String.format("%s %s %s%s%s%s%s", orgName,templateNumber,templateName,OpItemEnum.CHANGE.getName(),unitName,OpItemEnum.DATAUNIT.getName(),ResultStatusEnum.SUCCESS.getName());
        String bizEntityNumber = getEntityNumber();
        // The log is written only when the form maps to a known business entity number.
        if(StringUtils.isNotEmpty(bizEntityNumber))
            OperationLogUtil.writeOperationLog(unitName + OpItemEnum.DATAUNIT.getName(), logs, getModelId(), bizEntityNumber);
    }

    public String getEntityNumber(){
        String formId = getView().getFormShowParameter().getFormId();
        // The isonlyquery check must come before the plain bcm_cslreportprocess check; otherwise
        // query-only forms would be logged as the report list.
        if("bcm_workpaper".equals(formId))//底稿
            return "bcm_workpaper";
        else if("bcm_cslreportprocess".equals(formId) && "true".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("isonlyquery")))//历史报表
            return "bcm_report_search";
        else if("bcm_cslreportprocess".equals(formId))//报表
            return "bcm_report_list";
        else if("bcm_workbenchreport".equals(formId))//工作台
            return "bcm_report_workbenchback";
        // Forms not listed here return null, and callers such as writeDataUnitLog then skip
        // logging.
        return null;
    }
    

    protected void complete() {
        String opName = ResManager.loadKDString("编制完成", "AbstractMultiReportPlugin_83", "fi-bcm-formplugin", new Object[0]);
        // The localized operation name is cached in the page cache before the completion action
        // runs.
        getPageCache().put("opName", opName);

        actionCompleteReport("btn_complete", null);

        // After completion, the list refresh flag is set and the status bar and spread styles are
        // refreshed.
        setRefreshListFlag();
        setReportStausBar(null);
        controlSpreadStyle(null);
    }


    // Permission check
    private void checkMemberPerm(){
        Map<DimTypesEnum, Object> IdMap = getCurrentReportCommonParam("id");
        long modelId = getModelId();
        long orgId = (long) IdMap.get(DimTypesEnum.ENTITY);
        // Loads the current entity member to get its own id and its parent id.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
        long pid = dy.getLong("parent.id");
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        // The CM021 "syncrptcommit" parameter is cached in ThreadCache per model, so repeated
        // checks in one request read the configuration once.
        boolean boolFiledParam = (Boolean) ThreadCache.get("CM021_P1_"+modelId,()->ConfigServiceHelper.getBoolParam(modelId,ConfigEnum.CM021.getNumber(),"syncrptcommit"));

        // When the parameter is on, the parent entity and its permission take part in the check.
        // Otherwise 0L stands in for the parent.
        if (boolFiledParam) {
            MemberPermHelper.checkEntityMemberPerm(pid, dy.getLong("id"), modelId, dimensionId, getOrgMemberPermByVersion(dy.getLong("id")), getOrgMemberPermByVersion(pid));
        }else {
            MemberPermHelper.checkEntityMemberPerm(0L, dy.getLong("id"), modelId, dimensionId, getOrgMemberPermByVersion(dy.getLong("id")), getOrgMemberPermByVersion(0L));
        }
    }

    public void invokeUnitChangeEvent(){
        List<Object> ranges = new ArrayList();
        // The requested range covers the whole effective sheet, starting at row 0, column 0, with
        // its maximum row and column counts.
        Map<String,Object> range = new LinkedHashMap(2);
        range.put("r",0);
        range.put("c",0);
        range.put("rc",this.getEffectiveSheet().getMaxRowCount());
        range.put("cc",this.getEffectiveSheet().getMaxColumnCount());
        Map<String,Object> params = new HashMap(3);
        ranges.add(range);
        params.put("range",ranges);
        // The client answers through invokeAction, which calls hadleUnitChangeEvent with the style
        // list for sheet index 0.
        params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(),"invokeAction");
        params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(),"hadleUnitChangeEvent");
        params.put("si",0);

        List<Object> ls = new ArrayList();
        ls.add(params);
        SpreadClientInvoker.invokeGetRangeStylesMethod(this.getClientViewProxy(),"report",ls);
    }

    public void hadleUnitChangeEvent(Object obj){
        if(obj instanceof List){
            Table<Object,Object,Object> table = HashBasedTable.create();
            // Positions of cells whose client-side formatter is numeric, accounting, currency or
            // general are marked in the table. The table is only filled when the first element of
            // the reply carries a style.
            if (!((List) obj).isEmpty() && ((List) obj).get(0) != null  && ((Map)((List) obj).get(0)).containsKey("style")){
                // 获取前端存储的单元格样式
                for (Object o : (ArrayList)obj) {
                    Map cell = (Map) o;
                    Object styleObj = cell.get("style");
                    if(styleObj != null){
                        Object formatter = ((Map) styleObj).get("formatter");
                        if(isNeedUnitChange(formatter))
                            table.put(cell.get("r"),cell.get("c"),0);
                    }
                }
            }

            // 获取全表单元格
            Sheet activeSheet = getEffectiveSheet();
            List<Map<String,Object>> cellValues = new ArrayList<>();
            int scale = getCurrencyScale();
            int unit = getReportUnitInfo();
            // powSum is 10 raised to the unit exponent; for example, unit 4 gives 10000.
            Variant powSum = new Variant(Math.pow(10d, unit));

            //读取存盘时的前端json数据，获取确定的单元格格式
            JSONObject finalDataTable = getStyleByJson();

            activeSheet.iteratorCells(cell -> {
                //原数据域
                if (cell.isMdDataDomain()) {
                    DataTypeEnum cellDataType = getCellDataType(cell);
                    if (cellDataType == DataTypeEnum.DEFAULT || cellDataType == DataTypeEnum.CURRENCY) {
                        structureValueMap(cell,powSum,cellValues,scale);
                    }
                }
                // 非原数据域
                else {
                    // 判断单元格是否数字并且是金额单位
                    if(cell.getValue() != null &&
                            (cell.getValue() instanceof Number || new Variant(cell.getValue()).isNumeric())){
                        // For other numeric cells, client styles take priority. The saved JSON is
                        // consulted only when the client table is empty.
                        if(table.size() > 0){
                            // 存在前端存储的单元格样式
                            if(table.contains(cell.getRow(),cell.getCol()))
                                structureValueMap(cell,powSum,cellValues,scale);
                        }else{
                            // The saved data table is keyed by the row index as a string, then by
                            // the column index as a string.
                            Object row = finalDataTable.get(cell.getRow()+"");
                            if(row!=null){
                                JSONObject spreadCell = (JSONObject) ((JSONObject) row).get(cell.getCol()+"");
                                if (spreadCell != null) {
                                    Object styleObj = spreadCell.get("style");
                                    if (styleObj != null) {
                                        Object formatter = ((Map) styleObj).get("formatter");
                                        if (isNeedUnitChange(formatter))
                                            structureValueMap(cell, powSum, cellValues, scale);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // 处理浮动维度数据
            for(PositionInfo posinfo : getSpreadModel().getAreaManager().getPostionInfoSet()){
                // Only areas with extend info are scanned. Every row of the area range is checked,
                // inclusive of both ends.
                if(posinfo.getExtendInfo()!=null){
                    RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                    int startRowIndex = rangeModel.getY_start();
                    int endRowIndex = rangeModel.getY_end();
                    for (int i = startRowIndex; i <= endRowIndex; i++) {
                        for(Cell cell: activeSheet.getRow(i)){
                            // Floating-member cells themselves are skipped; other cells are
                            // rescaled when isChangeUnitType accepts them.
                            if(cell.isFloatMember()==false && isChangeUnitType(cell))
                                structureValueMap(cell,powSum,cellValues,scale);
                        }
                    }
                }
            }

            // Values are pushed to the client and the spread model is cached only when at least
            // one cell changed.
            if(!cellValues.isEmpty()){
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"report",cellValues);
                cacheSpreadModel();
            }
        }
    }

    private boolean isNeedUnitChange(Object formatter){
        if(formatter != null){
            // The formatter must be a String here.
            String result = (String) formatter;
            // Examples that match: "#,##0.00", "¥#,##0", "0_);(0)" and accounting formats that
            // contain "#,##0". Text and date formats do not match.
            return // 数值、会计格式
                    // 货币 ¥#,##0 ，$#,##0
                    StringUtils.isNumeric(result) || (result.startsWith("_(") && result.endsWith("* \"-\"??_);_(@_)") && result.contains("#,##0")) || result.startsWith("¥#,##0") || result.startsWith("$#,##0")
                            // 常规
                            || result.startsWith("#,##0") || result.equals("0_);(0)") || result.equals("0_);[Red](0)") || result.equals("0;[Red]0");
        }
        return false;
    }

    private JSONObject getStyleByJson(){
        String json = getCurrentTabModel().getSpreadJson();
        // The stored JSON is compressed. It is uncompressed and parsed with key order kept, then
        // the data table of the effective sheet is taken.
        JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(json));
        String sheetname = getEffectiveSheet().getSheetName();
        return DataAndJsonTranslator.getDataTable(object,sheetname);
    }

    private void structureValueMap(Cell cell, Variant powSum, List<Map<String,Object>> cellValues, int currencyScale){
        Variant value = cell.getVariant();
        int unit = getReportUnitInfo();
        // Null values are skipped. Non-numeric values are still added with row and column but no
        // "v" entry.
        if(!value.isNull()){
            Map<String, Object> e = new HashMap(3);
            e.put("r",cell.getRow());
            e.put("c",cell.getCol());
            //若单元值为数字,单位转换
            if(value.isNumeric()){
                Variant newData = value;
                // 判断是数值
                if(value.isNumber())
                    newData = new Variant(value).divide(powSum);
                // The scale grows with the unit so that no precision is lost. Example: 123456 with
                // unit 4 and currency scale 2 becomes 12.345600, at scale 6 with HALF_UP rounding.
                e.put("v",newData.toBigDecimal().setScale(currencyScale + unit, RoundingMode.HALF_UP));
            }
            cellValues.add(e);
        }
    }

    public List<Map<String, Object>> getSelectDimCell(SpreadSelector selector, Sheet sheet) {
        List<Map<String, Object>> selectDimCell = new ArrayList<>(10);
        // Both selector bounds are inclusive.
        for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; r++) {
            for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; c++) {
                Cell cell = sheet.getCell(r, c);
                // Only data-domain cells that carry a dimension list under KEY_DIM_FLAG are used;
                // all others are skipped.
                if(!cell.isMdDataDomain() || cell.getUserObject("KEY_DIM_FLAG") == null)
                    continue;
                Map<String, Object> map = new HashMap<>(16);
                List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                for (DimMember mem : dims) {
                    // Each entry maps a dimension number to a member number, and the cell value is
                    // added under "cellValue".
                    map.put(mem.getDimension().getNumber(), mem.getNumber());
                }
                map.put("cellValue",cell.getValue());
                selectDimCell.add(map);
            }
        }

        // When nothing qualifies, a localized tip is shown and null is returned, so callers must
        // check for null.
        if(selectDimCell.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        return selectDimCell;
    }

    public Map<String, String> getCommonMemberMap(){
        Map<String, String> commonMemberMap = new HashMap<>(16);
        List<IDimMember> commonMemberList = getSpreadModel().getFilter().getPageDomain().getAllMembers();
        // Viewpoint members are added after the page members, so a viewpoint member overwrites a
        // page member of the same dimension in the map.
        commonMemberList.addAll(getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for (IDimMember mem: commonMemberList) {
            commonMemberMap.put(mem.getDimension().getNumber(), mem.getNumber());
        }
        return  commonMemberMap;
    }

    public void writeOpLog(String opName, String status, String bizEntityNumber){
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        Map<DimTypesEnum, Object> commonParam = getCurrentReportCommonParam("number");
        String yearNum = (String)commonParam.get(DimTypesEnum.YEAR);
        String periodNum = (String)commonParam.get(DimTypesEnum.PERIOD);

        TemplateModel templateModel = this.getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        // "%1s" sets a minimum width of 1, not an argument position, so the arguments are printed
        // in order: year, period, entity, template number, template name, then the operation and
        // status.
        String logs = String.format("%1s %2s %3s %4s %5s,%6s%7s", yearNum, periodNum, orgName,templateNumber,templateName,opName,status);
        OperationLogUtil.writeOperationLog(opName, logs, getModelId(), bizEntityNumber);
    }

}
