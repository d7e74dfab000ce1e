/*
 * Dialog plugin that edits a data-area range and hands it back to the form that opened it. The
 * area arrives as a custom parameter and is shown in the "area" field. On confirm it is checked
 * and written into the parent's show parameters, and the parent's ICommunicateBtwForm plugins are
 * notified. The dialog then closes only when the parent's page cache reports success.
 */
package kd.fi.bcm.formplugin.template.multiview;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;

public class TemplateDataAreaSettingPlugin extends AbstractTemplateBasePlugin {

    private static final String PAGESIGN_AREA = "area";

    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Pre-fills the field only when the opener passed a non-empty area, keeping the default
        // otherwise.
        String area = (String) this.getFormCustomParam(PAGESIGN_AREA);
        if (StringUtils.isNotEmpty(area)) {
            this.getModel().setValue(PAGESIGN_AREA, area);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_confirm":
                String area = (String) this.getModel().getValue(PAGESIGN_AREA);
                // The analysis area-setting form runs the check with false and every other form
                // with true; the check runs before the result is passed back.
                if ("bcm_analytmp_areaset".equals((getView()
                        .getFormShowParameter().getFormId()))) {
                    TemplateFloatUtil.setDataAreaBeforeCheck(area, this.getSpreadModel().getAreaManager()
                            .getPostionInfoSet(),false);
                } else {
                    TemplateFloatUtil.setDataAreaBeforeCheck(area, this.getSpreadModel().getAreaManager()
                            .getPostionInfoSet(),true);
                }
                doHandleAreaSetting();
                break;
            default:
                break;
        }
    }

    /**
     * The flag is read only after the parent plugins were notified, so a value they store under
     * "areasetting" decides whether the dialog closes; anything other than "true" keeps it open.
     */
    private void doHandleAreaSetting() {
        // 设置回想信息参数返回给上一个页面
        this.sendMsg2Parent();
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String success = pageCache.get("areasetting");
        if (success != null && "true".equals(success)) {
            this.getView().close();
        }
    }

    private void sendMsg2Parent() {
        IFormView pv = this.getView().getParentView();
        String area = (String) this.getModel().getValue(PAGESIGN_AREA);
        pv.getFormShowParameter().setCustomParam(PAGESIGN_AREA, area);

        // 若是分析引用区域动态范围设置，则回填分析引用区域的标识
        if ("analyarea".equals(this.getView().getFormShowParameter().getCloseCallBack().getActionId())) {
            pv.getFormShowParameter().setCustomParam("analyarea", "1");
        }
        // Marks the result as coming from the analysis float-area form.
        if ("bcm_analytmp_areaset".equals((getView().getFormShowParameter()
                .getFormId()))) {
            pv.getFormShowParameter().setCustomParam("analyfloatarea", "1");
        }

        // Notifies each parent plugin that implements ICommunicateBtwForm so it can read the new
        // parameters, then sends the parent view's pending changes to the client.
        FormViewPluginProxy proxy = pv.getService(FormViewPluginProxy.class);
        proxy.getPlugIns().forEach(e -> {
            if (ICommunicateBtwForm.class.isAssignableFrom(e.getClass())) {
                ICommunicateBtwForm.class.cast(e).communicateMsg();
            }
        });
        this.getView().sendFormAction(pv);
    }
}
