/*
 * Opens the function-permission list form inside a container on the current page, and closes the
 * current view when that form closes. showFromView fills in the shared parameters: the admin flag
 * as "true"/"false", a no-permission tip for non-admins, and flags that hide the field- and
 * data-permission tabs. The subclass-supplied buildShowParameter then adjusts the builder before
 * the form is shown. The callback is registered under the action id "close", and closedCallBack
 * reacts only to that id.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.builder.ListFormParamBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

/**
 * 通用应用权限 列表页面
 */
public abstract class CommonModelPermListPlugin extends AbstractBaseListPlugin implements MainPage {

    protected static final String FSP_FORMNAME_ASSIGNROLE = "formShowParam_formName_assignRole";
    protected static final String FSP_FORMNAME_ASSIGNPERM = "formShowParam_formName_assignPerm";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
    
    protected abstract void buildShowParameter(ListFormParamBuilder builder);
    
    protected abstract boolean isAdmin();
    
    /**
     * tab is the container key the form is placed into and form is the bill form id; the page id
     * comes from getPageIdAndCache keyed by that form id.
     */
    protected void showFromView(String tab,String form) {
        boolean bSYS = isAdmin();
        // Admins get a null tip, so the unable-info parameter carries no message; non-admins get
        // the localized "not a system administrator" text.
        String tip = bSYS?null:
            ResManager.loadKDString("该用户不是体系管理员，无权限操作。", "ModelPermListPlugin_1",
                    "fi-bcm-formplugin", new Object[0]);
                String sSYS = bSYS?"true":"false";
                ListFormParamBuilder builder = new ListFormParamBuilder()
                .showType(ShowType.InContainer).targetKey(tab)
                .billFormId(form).pageId(getPageIdAndCache(getPageCache(), form))
                .caption(ResManager.loadResFormat(ResManager.loadKDString("体系功能权限", "ModelPermListPlugin_0",
                        "fi-bcm-formplugin", new Object[0]),"ModelPermListPlugin_0", "fi-bcm-formplugin", new Object[0]))
                .hasRight(true).customParam("FormShowParam_ShowForSpecialUser", sSYS)
                .customParam("formShowParm_show_unableInfo",tip)
                .customParam("FormShowParam_Hide_FieldPermTab", "true")
                .customParam("FormShowParam_Hide_DataPermTab", "true")
                .closeCallBack(new CloseCallBack(this, "close"));
                        // Runs after every common parameter is set and before build(), so a
                        // subclass can add to or override them.
                        buildShowParameter(builder);
                        getView().showForm(builder.build());
    }
	
	 /**
     * 关闭窗口
     */
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the callback registered by showFromView uses "close"; closes with other action ids
        // leave this view open.
        if (closedCallBackEvent.getActionId().equals("close")) {
            getView().close();
        }
        
    }
}
