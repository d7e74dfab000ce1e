/*
 * Lets the user choose how the parent workbench shows data units and report tabs, keeping the
 * choice in the parent view's page cache under "rptshowset". On creation the two fields are
 * restored from that cache. On each property change the current choice is serialized back into it
 * and the parent view's plugins are told about the field that changed. Unit changes reach MainPage
 * plugins as a simulated toolbar click carrying the unit key, while tab style changes go straight
 * to ReportWorkBenchPlugin plugins.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.model.ReportShowSetInfo;

/**
 * 报表显示设置
 */
public class ReportShowSetPlugin extends AbstractBaseFormPlugin {

    /**
     * 初始化
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        String cacheStr = this.getView().getParentView().getPageCache().get("rptshowset");
        // An empty or absent cache leaves both fields at their form defaults.
        if(StringUtils.isNotEmpty(cacheStr)){
            ReportShowSetInfo rptShowInfo = (ReportShowSetInfo)deSerializedBytes(cacheStr);
            this.getModel().setValue("unitshowset", rptShowInfo.getDataUnit().key);
            this.getModel().setValue("rpttabshowset", rptShowInfo.getRptTabShowEnum().key);
        }
    }

    /**
     * 保存缓存到父窗口
     * @param evt-事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        //保存缓存到父窗口
        ReportShowSetInfo rptShowInfo = this.getReportShowSetInfo();
        // The cache is rewritten on every property change, whatever field changed, so the next
        // opening of this dialog restores the latest pair of values.
        this.getView().getParentView().getPageCache().put("rptshowset", this.toByteSerialized(rptShowInfo));
        //发送消息到父窗口
        String unitKey = (String)this.getModel().getValue("unitshowset");
        String rpttabKey = (String)this.getModel().getValue("rpttabshowset");
        FormViewPluginProxy pluginProxy = this.getView().getParentView().getService(FormViewPluginProxy.class);
        // 激活父窗口并通知其插件
        this.getView().getParentView().activate();
        pluginProxy.getPlugIns().forEach(p->{
            if(MainPage.class.isAssignableFrom(p.getClass())){
                // 数据单位
                if("unitshowset".equals(name)) {
                    // The unit key becomes the item key of a click on the parent's toolbarap, so
                    // the main page handles it like a toolbar item with that key.
                    ItemClickEvent evt2 = new ItemClickEvent(this.getView().getParentView().getControl("toolbarap"), unitKey, "");
                    CommandParam commandParam = new CommandParam("bcm_report_workbenchback", "bcm_workbenchreport", "toolbarap", evt2);
                    ((MainPage) p).sendMsg(this.getView().getParentView(), commandParam);
                }
            }
            // 报表rpttab显示样式
            if(ReportWorkBenchPlugin.class.isAssignableFrom(p.getClass())){
                // The two type tests are separate, so a plugin that is both a MainPage and a
                // ReportWorkBenchPlugin is checked for both messages.
                if("rpttabshowset".equals(name)){
                    ((ReportWorkBenchPlugin) p).tabShowStyle(rpttabKey);
                }
            }

        });
        // 将父窗口的界面指令发送到前端
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 根据当前选择构造显示设置
     * @return ReportShowSetInfo
     */
    public ReportShowSetInfo getReportShowSetInfo(){
        // Each stored string key is turned back into its enum through the enum's lookup, the
        // reverse of the key values afterCreateNewData writes.
        return new ReportShowSetInfo(ReportShowSetInfo.DataUnitEnum.getDataUnitEnum((String)this.getModel().getValue("unitshowset")), ReportShowSetInfo.RptTabShowEnum.getRptTabShowEnum((String)this.getModel().getValue("rpttabshowset")));
    }
}
