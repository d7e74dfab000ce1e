/*
 * Backs a modal editor that builds an inner-trade formula inside the custom text control, which
 * the parent form opens with the current formula and field context as custom parameters. On
 * creation, the incoming formula is split into its function calls and rendered as display text.
 * Each function button opens a modal setting form that shares the same context parameters. When a
 * setting form closes, closedCallBack stores the returned formula text and name in the page cache
 * under a sign key, then either inserts a new token or asks the control for its text so an edited
 * token can be rebuilt. The control answers through the getText custom event. Depending on the
 * "ismodifer" cache flag, that event either rebuilds the text in place or translates, validates
 * and returns formula and name to the parent.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NameExpr;

import org.apache.commons.lang.StringUtils;

public class InnerTradeFormulaPlugin extends AbstractBaseFormPlugin implements SubPage {

    /**
     * Custom parameter key that showVPanel copies from this form's show parameters onto the
     * reopened setting form.
     */
    private static final String ENABLE = "enable";
    //页面返回data key
    public static final String FORMULA = "formula";
    public static final String FORMULA_NAME = "formula_name";
    public static final String NAME = "name";
    //自定义控件key
    private static final String FORMULA_TEXT = "formulatext";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 点击事件监听
        addClickListeners(
                "mf",
                "gev",
                "esp",
                "lpv",
                "lyv",
                "dvb",
                "pn",
                //插入按钮
                "confirm",
                //取消按钮
                "cancel"
        );

    }

    /**
     * 数据初始化
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The dvb button is hidden only when the "usage" custom parameter equals "1".
        getView().setVisible(!"1".equals(getFormCustomParam("usage")), new String[]{"dvb"});
        // Passed to each packUpdateTextWithHide call so the control keeps this function entry
        // hidden.
        String hideFunctions = "f(x)";//隐藏函数,参考f(x)
        //自定义控件
        CustomControl custom = getView().getControl(FORMULA_TEXT);
        String formulaText = (String) getFormCustomParam(FORMULA);
        // A blank incoming formula gives an empty JSONObject payload instead of display text.
        if (StringUtils.isNotBlank(formulaText)) {
            String fullFormula = buildFormulaDisplay(formulaText);
            custom.setData(FormulaServiceHelper.packUpdateTextWithHide(fullFormula, hideFunctions));
        } else custom.setData(FormulaServiceHelper.packUpdateTextWithHide(new JSONObject(), hideFunctions));
        // Runs after the control is filled; it hides further buttons based on the field referenced
        // by the fieldId parameter.
        hideFormula();
    }


    /**
     * 隐藏公式
     */
    private void hideFormula() {
        //获取字段id
        Long fieldId = (Long) this.getFormCustomParam("fieldId");
        IntrField field = ExtDimHelper.getTmpFieldByRefId(fieldId);//获取字段
        // When no field is found for the id, button visibility stays as afterCreateNewData left
        // it.
        if (field == null) return;
        //基础字典
        if ("dim".equals(field.getExtFieldRefType()) || field.isLinkDim()) {
            // For dictionary or linked-dimension fields, mf and gev are the only function buttons
            // left visible.
            getView().setVisible(false, "esp", "lpv", "lyv", "dvb", "pn");
        }
        //标准文本
        if (IntrConstant.DB_TEXT_DATA_TYPE.contains(field.getDataType())) {
            // For text data types, lpv and lyv are hidden as well; this check is independent of
            // the one above, so both can apply together.
            getView().setVisible(false, "lpv", "lyv");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A fresh map is built on every click, so esp-only entries such as is_draft never leak
        // into another button's form.
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", this.getModelId());
        params.put("templateid", getFormCustomParam("templateid"));
        params.put("seller", getFormCustomParam("seller"));
        params.put("purchaser", getFormCustomParam("purchaser"));
        params.put("mergenode", getFormCustomParam("mergenode"));
        params.put("fieldId", getFormCustomParam("fieldId"));
        // Each function case opens its setting form with an action id. The same id comes back in
        // closedCallBack and is used there as the page-cache key.
        switch (key) {
            case "mf": {
                //账户余额
                String formId = "bcm_mffunctionset";
                String actionId = "mfformulacb";
                this.showFormulaPanel(formId, params, actionId);
                break;
            }
            case "gev": {
                //累计外部交易
                String formId = "bcm_gevfunctionset";
                String actionId = "gevformulacb";
                this.showFormulaPanel(formId, params, actionId);
                break;
            }
            case "esp": {
                params.put("is_draft", true);
                params.put("sharescaletype", getSharescaletype());
                String formId = "bcm_espfunctionset";
                String actionId = "espformulacb";
                this.showFormulaPanel(formId, params, actionId);
                break;
            }
            case "lpv":
            case "lyv": {
                //上期期末数,相关勾稽关系期初数
                String formId = "bcm_lyvfunctionset";
                // lpv and lyv open the same form. The differing action id lets the close callback
                // tell the results apart, and formulaType tells the form which variant to show.
                String actionId = "lpv".equals(key) ? "lpvformulacb" : "lyvformulacb";
                params.put("fieldId", getFormCustomParam("fieldId"));
                params.put("formulaType", key);
                this.showFormulaPanel(formId, params, actionId);
                break;
            }
            case "dvb": {
                //上期分红数
                String formId = "bcm_dvbfunctionset";
                String actionId = "dvbformulacb";
                this.showFormulaPanel(formId, params, actionId);
                break;
            }
            case "pn": {
                //上期净利润
                String formId = "bcm_pnfunctionset";
                String actionId = "pnformulacb";
                this.showFormulaPanel(formId, params, actionId);
                break;
            }

            case "confirm": {
                //插入
                //获得自定义控件,作为返回值通过getData方法返回。
                CustomControl formulaControl = (CustomControl) getView().getControl(FORMULA_TEXT);
                // Asks the control for its current text. The answer arrives as the getText custom
                // event, which validates and returns the formula.
                formulaControl.setData(FormulaServiceHelper.packGetText());
                break;
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        // For "f(x)" the argument is a token key. closedCallBack put the token's formula text in
        // the page cache under that key.
        String eventText = evt.getEventArgs();
        switch (evt.getEventName()) {
            case "f(x)": {
                if (StringUtils.isEmpty(eventText)) return;
                String param = getPageCache().get(eventText);
                // Matched by prefix because the key begins with the action id of the function that
                // produced it, which selects the form to reopen.
                if (eventText.startsWith("mfformulacb")) {
                    this.showVPanel("mfformulacb", eventText, param);
                } else if (eventText.startsWith("gevformulacb")) {
                    this.showVPanel("gevformulacb", eventText, param);
                } else if (eventText.startsWith("espformulacb")) {
                    this.showVPanel("espformulacb", eventText, param);
                } else if (eventText.startsWith("lyvformulacb")) {
                    this.showVPanel("lyvformulacb", eventText, param);
                } else if (eventText.startsWith("dvbformulacb")) {
                    this.showVPanel("dvbformulacb", eventText, param);
                } else if (eventText.startsWith("pnformulacb")) {
                    this.showVPanel("pnformulacb", eventText, param);
                } else if (eventText.startsWith("lpvformulacb")) {
                    this.showVPanel("lpvformulacb", eventText, param);
                }
                break;
            }
            case "getText": {
                //确定关闭本窗口操作
                if (StringUtil.isEmptyString(eventText)) {
                    Map<String, String> map = Maps.newHashMap();
                    map.put(FORMULA, "");
                    map.put("name", "");
                    this.getView().returnDataToParent(map);
                    this.getView().close();
                } else {
                    eventText = eventText.replaceAll("\n", "");
                    // \p{C} removes every Unicode control, format, private-use and unassigned
                    // character left after the newline strip.
                    eventText = eventText.replaceAll("\\p{C}", "");
                    // The flag is set by closedCallBack when an existing token was edited. The
                    // text is rebuilt and shown again, and the window stays open.
                    if (getPageCache().get("ismodifer") != null) {     //修改状况:重建公式并刷新控件
                        String data = FormulaServiceHelper.rebuildFormula(eventText, getPageCache());
                        // Cleared so the next getText, such as from confirm, takes the return path
                        // instead of rebuilding again.
                        getPageCache().remove("ismodifer");
                        CustomControl control = (CustomControl) getView().getControl(FORMULA_TEXT);
                        control.setData(FormulaServiceHelper.packUpdateText(data));
                    } else {
                        String transFormula = FormulaServiceHelper.transFormula(eventText, getPageCache());
                        String formulaText = "";
                        String formulaName = "";
                        // A bare "@@@" means both parts are empty. Otherwise "A@@@B" splits into
                        // formula text "A" and name "B".
                        if (!"@@@".equalsIgnoreCase(transFormula)) {
                            String[] fs = transFormula.split("@@@");
                            formulaText = fs[0];
                            formulaName = fs[1];
                        }
                        Map<String, String> map = Maps.newHashMap();
                        map.put(FORMULA, formulaText);
                        map.put(NAME, formulaName);

                        // Runs before returning, so a formula that fails validation raises
                        // KDBizException and the window neither returns data nor closes.
                        validateFormula(formulaText);

                        this.getView().returnDataToParent(map);
                        this.getView().close();
                    }
                }
                break;
            }


        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        CustomControl control = getView().getControl(FORMULA_TEXT);  //获得自定义控件,作为返回值通过getData方法返回。
        Object returnData = evt.getReturnData();
        // A null result means the setting form closed without a value, so nothing in the control
        // or cache changes.
        if (returnData != null) {
            Map<String, Object> returnMap = (HashMap<String, Object>) returnData;
            String formulaText = returnMap.get(FORMULA).toString();
            String formulaName = returnMap.get(NAME).toString();
            String sign = actionId;
            Map<String, String> dataCache = Maps.newHashMap();
            // No cache entry under the action id means a button opened a new function, so a combo
            // sign is derived and a token is added. A cached id means showVPanel reopened an
            // existing token.
            if (getPageCache().get(actionId) == null) {
                sign = FormulaServiceHelper.getComboSign(actionId);
                control.setData(FormulaServiceHelper.packAddText(sign, formulaName));
            } else {
                dataCache.put("ismodifer", "1");
                // Requests the control text. The resulting getText event sees "ismodifer" and
                // rebuilds the formula with the updated cache values.
                control.setData(FormulaServiceHelper.packGetText());
            }
            // Both entries are written in one put, so the formula under the sign and its name
            // under sign+"name" stay paired.
            dataCache.put(sign, formulaText);
            dataCache.put(sign + NAME, formulaName);
            getPageCache().put(dataCache);
        }
    }

    private void showFormulaPanel(String formId, Map<String, Object> params, String actionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formShowParameter.setCloseCallBack(closeCallBack);
        // lpv shares bcm_lyvfunctionset with lyv, so only lpv overrides the caption.
        if ("lpvformulacb".equals(actionId)) {
            formShowParameter.setCaption(ResManager.loadKDString("上期期末数", "PnFunctionSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        getView().showForm(formShowParameter);
    }

    /**
     * Reopens a setting form for an existing token, with its cached formula as the "formula"
     * parameter. The token key becomes the callback id, so closedCallBack finds its cache entry
     * and takes the edit path.
     */
    private void showVPanel(String type, String key, Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        String enable = (String) getView().getFormShowParameter().getCustomParam(ENABLE);
        formShowParameter.setCustomParam(ENABLE, enable);
        formShowParameter.setCustomParam(FORMULA, param);
        formShowParameter.setCustomParam("fieldId", getFormCustomParam("fieldId"));
        formShowParameter.setCustomParam("templateid", getFormCustomParam("templateid"));
        formShowParameter.setCustomParam("seller", getFormCustomParam("seller"));
        formShowParameter.setCustomParam("purchaser", getFormCustomParam("purchaser"));
        formShowParameter.setCustomParam("mergenode", getFormCustomParam("mergenode"));
        if ("mfformulacb".equals(type)) {
            //账户余额
            formShowParameter.setFormId("bcm_mffunctionset");
        }

        if ("gevformulacb".equals(type)) {
            //累计外部交易
            formShowParameter.setFormId("bcm_gevfunctionset");
        }

        // esp receives the same is_draft and share-scale parameters here as when opened from its
        // button.
        if ("espformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_espfunctionset");
            formShowParameter.setCustomParam("is_draft", true);
            formShowParameter.setCustomParam("sharescaletype", getSharescaletype());
        }

        if ("lyvformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_lyvfunctionset");
        }

        // Same caption override as in showFormulaPanel, since lpv and lyv share a form.
        if ("lpvformulacb".equals(type)) {
            //上期期末数
            formShowParameter.setCaption(ResManager.loadKDString("上期期末数", "PnFunctionSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
            formShowParameter.setFormId("bcm_lyvfunctionset");
        }

        if ("dvbformulacb".equals(type)) {
            //分红数
            formShowParameter.setFormId("bcm_dvbfunctionset");
        }

        if ("pnformulacb".equals(type)) {
            //上期净利润
            formShowParameter.setFormId("bcm_pnfunctionset");
        }

        CloseCallBack closeCallBack;
        // The type is used as the callback id only when no token key is supplied.
        if (key != null) {
            closeCallBack = new CloseCallBack(this, key);
        } else {
            closeCallBack = new CloseCallBack(this, type);
        }

        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * Converts a function parameter into readable text for buildFormulaDisplay. Fixed period
     * keywords map to localized labels; any other value is treated as "modelNumber@fieldNumber".
     */
    private String getDisplayName(Object obj) {
        String formulaParam = (String) obj;
        // The keyword test asks whether the keyword contains the parameter, so a partial value
        // such as "current" also matches "currentYear".
        if ("currentYear".contains(formulaParam)) {
            return ResManager.loadKDString("当前财年", "PnFunctionSettingPlugin_2", "fi-bcm-formplugin", new Object[0]);
        }
        if ("currentPeriod".contains(formulaParam)) {
            return ResManager.loadKDString("当前期间", "PnFunctionSettingPlugin_3", "fi-bcm-formplugin", new Object[0]);
        }
        if ("startYear".contains(formulaParam)) {
            return ResManager.loadKDString("当前财年", "PnFunctionSettingPlugin_4", "fi-bcm-formplugin", new Object[0]);
        }
        if ("startPeriod".contains(formulaParam)) {
            return ResManager.loadKDString("年初期间", "PnFunctionSettingPlugin_5", "fi-bcm-formplugin", new Object[0]);
        }
        long modelId = this.getModelId();
        if (StringUtils.isEmpty(formulaParam)) {
            return formulaParam;
        }
        StringBuilder displayName = new StringBuilder();
        // For example, "M01@F02" looks up extended model M01 in the current model and yields
        // "ModelName@FieldName". If M01 is not found, the raw "M01@F02" is kept.
        String[] params = formulaParam.split("@");
        QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
        filter.and("number", "=", params[0]);
        DynamicObjectCollection extendsModelList = QueryServiceHelper.query("bcm_extendsmodel", "id,number,name", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(extendsModelList)) {
            displayName.append(params[0]);
        } else {
            displayName.append(extendsModelList.get(0).getString(NAME));
        }
        displayName.append("@");
        // The field is looked up by number only inside the found extended model. If the model
        // exists but the field does not, the result ends with a bare "@".
        IntrField field = CollectionUtils.isEmpty(extendsModelList) ? null : ExtDimHelper.getTmpFieldByNum(extendsModelList.get(0).getLong("id"), params[1]);
        if (CollectionUtils.isEmpty(extendsModelList)) {
            displayName.append(params[1]);
        } else if (null != field) {
            displayName.append(field.getName());
        }
        return displayName.toString();
    }

    /**
     * Rejects formulas whose parse result contains any NameExpr, i.e. a bare name rather than a
     * recognised function or value.
     */
    private void validateFormula(String invFormula) {
        try {
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            List<Expression> list = parser.parse2(invFormula, encoder);
            boolean hasStr = list.stream().anyMatch(expr -> expr instanceof NameExpr);
            if (hasStr) {
                throw new KDBizException(ResManager.loadKDString("请检查公式。", "InnerTradeFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请检查公式。", "InnerTradeFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

    }

    private String getSharescaletype() {
        String sharescaletype = (String) getFormCustomParam("sharescaletype");
        // Falls back to "1" when the parent passes no share scale type.
        sharescaletype = StringUtils.isNotEmpty(sharescaletype) ? sharescaletype : "1";
        return sharescaletype;
    }

    /**
     * 构建展示的formula
     *
     * @param formula 原始公式
     * @return 展示用公式
     */
    private String buildFormulaDisplay(String formula) {
        StringBuffer sb = new StringBuffer();
        String tempData = buildFormulaDisplayByChild(formula, sb);
        //循环构建
        while (tempData.length() > 0) {
            tempData = buildFormulaDisplayByChild(tempData, sb);
        }
        return sb.toString();
    }


    /**
     * 截取子公式
     *
     * @param data 原始公式
     * @param sb   公式
     * @return 剩余未处理的公式
     */
    private String buildFormulaDisplayByChild(String data, StringBuffer sb) {
        // Finds the earliest function name in the remaining text. Each name's first occurrence is
        // collected, and positions of -1 (not found) are dropped before sorting.
        List<Integer> indexList = new ArrayList<>();
        indexList.add(data.indexOf(FormulaEnum.Esp.name()));
        indexList.add(data.indexOf(FormulaEnum.Gev.name()));
        indexList.add(data.indexOf(FormulaEnum.Lyv.name()));
        indexList.add(data.indexOf(FormulaEnum.Lpv.name()));
        indexList.add(data.indexOf(FormulaEnum.Dvb.name()));
        indexList.add(data.indexOf(FormulaEnum.Mf.name()));
        indexList.add(data.indexOf(FormulaEnum.Pn.name()));
        indexList = indexList.stream().filter(index -> index > -1).collect(Collectors.toList());
        Collections.sort(indexList);
        int beginPosition = -1;
        if (indexList.size() > 0) {
            beginPosition = indexList.get(0);
        }
        //先截取前面公式
        if (beginPosition > 0) {
            sb.append(data.substring(0, beginPosition));
            return data.substring(beginPosition);
        } else if (beginPosition == -1) {
            //无函数,直接拼接退出
            sb.append(data);
            return "";
        } else {
            //构建本级公式
            try {
                // The call runs from the function name to the first ')' in the remaining text. In
                // the example, "Gev(a)" is converted to display form using the page cache and
                // getDisplayName, and "*2" is returned.
                String item = data.substring(beginPosition, data.indexOf(')') + 1);
                sb.append(FormulaServiceHelper.analyFullFormula(item, getPageCache(), this.getModelId(), this::getDisplayName));
                return data.substring(data.indexOf(')') + 1);
            } catch (Exception ex) {
                // A failed conversion returns an empty remainder, which stops the loop and keeps
                // only the text built so far.
                return "";
            }


        }
    }

}
