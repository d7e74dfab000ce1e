/*
 * List plugin that replaces the list data source with a ReportListDataProvider once model, year,
 * period and entity are all set on the list model. The provider receives the model id, year number
 * and period id; the entity is only checked for presence. If any of the four is missing, the
 * default provider is kept.
 */
package kd.fi.bcm.formplugin.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 报表列表插件
 */
@SdkDeprecated
public class ReportListEntityPlugin extends AbstractListPlugin {

    private static final String MODEL ="model";
    private static final String YEAR ="year";
    private static final String PERIOD ="period";

    /**
     * Only delegates to the parent registration.
     */
    @Override
    @SdkDeprecated
    public void registerListener(EventObject e){
        super.registerListener(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        DynamicObject modelObj = (DynamicObject)this.getModel().getValue(MODEL);
        DynamicObject yearObj = (DynamicObject)this.getModel().getValue(YEAR);
        DynamicObject periodObj = (DynamicObject)this.getModel().getValue(PERIOD);
        DynamicObject entityObj = (DynamicObject)this.getModel().getValue("entity");
        // All four values must be non-null before the custom provider is used, otherwise the
        // arguments are passed to the parent unchanged.
        if (modelObj != null && yearObj != null && periodObj != null && entityObj != null){
            args.setListDataProvider(new ReportListDataProvider(modelObj.getString("id"), yearObj.getString("number"), periodObj.getString("id")));
        }
        super.beforeCreateListDataProvider(args);
    }
}
