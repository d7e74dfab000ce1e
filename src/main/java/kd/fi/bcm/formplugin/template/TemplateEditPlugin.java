package kd.fi.bcm.formplugin.template;

import java.math.BigDecimal;
import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;

/**
 * The basic information of a report template (form bcm_templateentity): opened from a template
 * list to start a new template, or from the designer, or a list, to edit the template it holds.
 * OK returns the template with the page's values to the opener.
 */
public class TemplateEditPlugin extends AbstractBaseFormPlugin {

    /** Page fields that are stored under the same name in the template. */
    private static final String[] COMMON_FIELDS = {"number", "name", "templatecatalog", "usage", "isonlyread", "dataunit",
            "permscope", "permclass", "description"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TemplateModel template = getOpenedTemplate();
        if (template == null) {
            String catalog = (String) getView().getFormShowParameter().getCustomParam("catalog");
            if (StringUtils.isNotEmpty(catalog)) {
                setValueOnModel("templatecatalog", JSONObject.parseObject(catalog).getLong("id"));
            }
            return;
        }
        getPageCache().put(ISupportPageCacheProxy.KEY_TEMPLATE_MODEL, toByteSerialized(template));
        for (String field : COMMON_FIELDS) {
            Object value = template.get(field);
            setValueOnModel(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        diffBackWebPage(template);
        getModel().setDataChanged(false);
    }

    /**
     * The template the page edits: the one passed in, else the designer's (the parent page's); null
     * for a new template.
     */
    private TemplateModel getOpenedTemplate() {
        String serial = (String) getView().getFormShowParameter().getCustomParam(ISupportPageCacheProxy.KEY_TEMPLATE_MODEL);
        IFormView parent = getView().getParentView();
        if (StringUtils.isEmpty(serial) && parent != null && !isFromTemplateList() && !isFromWp()) {
            serial = parent.getPageCache().get(ISupportPageCacheProxy.KEY_TEMPLATE_MODEL);
        }
        return StringUtils.isEmpty(serial) ? null : (TemplateModel) deSerializedBytes(serial);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(key)) {
            getView().close();
        } else if ("btnok".equals(key)) {
            actionOk();
        }
    }

    private void actionOk() {
        String number = getValueOnModel("number");
        String name = getLocalStringOnModel("name");
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            getView().showTipNotification(ResManager.loadKDString("请填写编码和名称。", "TemplateEditPlugin_0", "fi-bcm-formplugin"));
            return;
        }
        String serial = getPageCache().get(ISupportPageCacheProxy.KEY_TEMPLATE_MODEL);
        boolean isNew = StringUtils.isEmpty(serial);
        TemplateModel template = isNew ? new TemplateModel() : (TemplateModel) deSerializedBytes(serial);
        if (isNew) {
            template.put("model", getModelId());
            template.put("group", GlobalIdUtil.genGlobalLongId());
            template.put("versionnumber", BigDecimal.ONE);
            template.setStatus(TemplateModel.TplStatus.DISABLE.getStatuValue());
            Object templateType = getView().getFormShowParameter().getCustomParam("templatetype");
            if (templateType != null) {
                template.put("templatetype", templateType.toString());
            }
        }
        QFilter filter = new QFilter("model", "=", template.getModelId()).and("number", "=", number);
        if (template.getGroup() != null) {
            filter.and("group", "!=", Long.valueOf(template.getGroup()));
        }
        if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[]{filter})) {
            getView().showTipNotification(ResManager.loadKDString("编码已存在。", "TemplateEditPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        for (String field : COMMON_FIELDS) {
            Object value = getModel().getValue(field);
            template.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        diffBackCommonPart(template, isNew);
        if (!isNew && getModel().getDataChanged()) {
            template.put("templateisModified", true);
        }
        if ("yes".equals(getView().getFormShowParameter().getCustomParam("isnofinancial"))) {
            getView().returnDataToParent(template);
        } else {
            getView().returnDataToParent(toByteSerialized(template));
        }
        getView().close();
    }

    /** Copies the page's own values into the template. */
    protected void diffBackCommonPart(TemplateModel template, boolean isNew) {
    }

    /** Shows the template's own values on the page. */
    protected void diffBackWebPage(TemplateModel template) {
    }

    /** Opened from the working paper template list, which names the template type. */
    protected boolean isFromWp() {
        return getView().getFormShowParameter().getCustomParam("templatetype") != null;
    }

    /** Opened from the template list, which passes the catalog to file the template in. */
    protected boolean isFromTemplateList() {
        return getView().getFormShowParameter().getCustomParam("catalog") != null && !isFromWp();
    }
}
