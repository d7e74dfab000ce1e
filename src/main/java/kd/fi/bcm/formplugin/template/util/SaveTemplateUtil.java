/*
 * Opens a report template for editing in its own page, or brings that page forward if it is
 * already open. The page id joins the current page id with the template id, so each template gets
 * one page per list page. Old-style templates are never opened; instead, a tip lists every old
 * template of the model. For other templates, the model id, the serialized template, the read-only
 * flag and a close callback named processClosedCallBack are passed on. The form is shown from the
 * parent view when one exists, otherwise from the given view.
 */
package kd.fi.bcm.formplugin.template.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;

public class SaveTemplateUtil {
	/**
	 * Custom parameter key that carries the read-only flag to the opened page.
	 */
	private static final String read = "read";
	private static final String categoryReadOnly = "categoryReadOnly";

	/**
	 * The template must carry a non-null versionnumber value, since it is formatted into the
	 * caption.
	 */
	public static void openTemplateProcessPage(TemplateModel template, String formId, IFormView view, IFormPlugin plugin) {
		IFormView mainPageView = view.getMainView();
		// Example: list page id "P1" and template id 42 give "P142", which lets the lookup below
		// find a page already opened for this template.
		String pageId = view.getPageId() + template.getId();
		IFormView parentView = view.getParentView();
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			view.sendFormAction(childFormView);
		} else {
			FormShowParameter formShowParameter = new FormShowParameter();
            // For an old template, only the tip is shown and no page is opened.
            boolean isNewPage = !template.isOldTemplate();
            if(!isNewPage) {
            	showOldTemplateTips(template.getModelId(), view);
            	return;
            }else{
            	// Default form, replaced when the caller passes a non-empty formId.
            	formShowParameter.setFormId("bcm_multiviewtemplate");
            	if (StringUtils.isNotEmpty(formId)) {
					formShowParameter.setFormId(formId);
				}
			}
			formShowParameter.setPageId(pageId);
			formShowParameter.setCustomParam("KEY_MODEL_ID", view.getPageCache().get("KEY_MODEL_ID"));
			formShowParameter.setCustomParam("listPageID", view.getPageId());
			BigDecimal versionNumber = (BigDecimal) template.get("versionnumber");
			// Example: a versionnumber of 2 gives "V2.0" in the caption.
			String version = String.format("V%.1f", versionNumber.floatValue());
			formShowParameter
					.setCaption(String.format(ResManager.loadKDString("编辑模板-%1$s %2$s", "TemplateListPlugin_16", "fi-bcm-formplugin", new Object[0]), template.getName(), version));
			formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
			formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
			formShowParameter.setCustomParam("rank", view.getPageCache().get("rank"));
			CloseCallBack closeCallBack = new CloseCallBack(plugin, "processClosedCallBack");
			formShowParameter.setCloseCallBack(closeCallBack);
			// The flag is "true" whenever the cache key exists, whatever its value, and null
			// otherwise.
			String res = view.getPageCache().get("templateonlyreader") != null ? "true" : null;
			formShowParameter.setCustomParam(read, res);
			if (parentView == null) {
				XkMergeUtils.setMainNewTabPage(view.getFormShowParameter().getAppId(), view, formShowParameter);
				view.showForm(formShowParameter);
			} else {
				// With a parent, the new page is tied to the parent's page and entity ids, and the
				// action is sent through the parent view.
				formShowParameter.setParentPageId(parentView.getPageId());
				formShowParameter.setParentFormId(parentView.getEntityId());
				XkMergeUtils.setMainNewTabPage(view.getFormShowParameter().getAppId(), parentView, formShowParameter);
				parentView.showForm(formShowParameter);
				view.sendFormAction(parentView);
			}
		}
	}

    /**
     * 当跳转老模板界面时：
     * 检查当前模型下的所有旧报表模板，将其编码和名称组织成字符串提示至前端。
     * @param modelId 模型id
     * @param view 视图
     */
	public static void showOldTemplateTips(Long modelId, IFormView view) {
        // The two filters together select only the model's templates flagged as old, loading just
        // id, number and name.
        QFilter qfm = new QFilter("model", "=", modelId);
        QFilter qfo = new QFilter("isOldTemplate", "=", "1");

        DynamicObject[] oldTemplate = BusinessDataServiceHelper.load("bcm_templateentity",
                "id,number,name", new QFilter[]{qfm, qfo});

        StringBuilder sb = new StringBuilder();
        for(DynamicObject obj:oldTemplate) {
            // Each entry is "number name" followed by a full-width comma.
            sb.append(obj.getString("number")).append(" ").append(obj.getString("name")).append("，");
        }
        // Removes the trailing separator; with no old templates, the list part of the tip stays
        // empty.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.lastIndexOf("，"));
        }

        // The tip joins three localized messages with newlines, the last one filled with the
        // template list.
        view.showTipNotification(ResManager.loadKDString("部分报表模板由于使用的创建方式系统已不再支持维护，因此请在“报表模板”菜单中新增相应报表模板，此操作不会影响业务数据。",
                "SaveTemplateUtil_0",
                "fi-bcm-formplugin", new Object[0]) + "\n"
                + ResManager.loadKDString("报表模板新增操作说明请见：https://club.kdcloud.com/article/233903797708565248。", "SaveTemplateUtil_1",
                "fi-bcm-formplugin", new Object[0]) + "\n" + String.format(ResManager.loadKDString("需要重新搭建的报表模板如下：%s。",
                "SaveTemplateUtil_2",
                "fi-bcm-formplugin", new Object[0]), sb.toString()));
    }
}
