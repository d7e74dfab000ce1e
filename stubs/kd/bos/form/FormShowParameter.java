// Stand-in for the host platform's form show parameter (kd.bos), written from its callers.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String rootPageId;
    private String appId;
    private String serviceAppId;
    private String caption;
    private boolean showTitle = true;
    private boolean showFullScreen;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private FormConfig formConfig;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public static FormShowParameter createFormShowParameter(Map<String, Object> openParameter) {
        // a record's form (pkId) opens as a base data's when its entity is numbered by "number" without a bill number,
        // else as a bill's; its other keys are its custom parameters
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection props = openParameter != null && openParameter.get("pkId") != null
                ? standin.FormLayout.load(String.valueOf(openParameter.get("formId"))).entityType().getProperties() : null;
        FormShowParameter p = props == null ? new FormShowParameter()
                : props.containsKey("number") && !props.containsKey("billno") ? new BaseShowParameter() : new BillShowParameter();
        if (openParameter != null) {
            Object formId = openParameter.get("formId");
            p.setFormId(formId == null ? null : formId.toString());
            Object params = openParameter.get("customParams");
            if (params instanceof Map) {
                p.setCustomParams((Map<String, ?>) params);
            }
            openParameter.forEach((key, value) -> {
                if ("pkId".equals(key)) {
                    ((BillShowParameter) p).setPkId(value);
                } else if (!"formId".equals(key) && !"customParams".equals(key)) {
                    p.setCustomParam(key, value);
                }
            });
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId == null ? appId : serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowFullScreen(boolean showFullScreen) {
        this.showFullScreen = showFullScreen;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, ?> params) {
        customParams.clear();
        if (params != null) {
            customParams.putAll(params);
        }
    }
}
