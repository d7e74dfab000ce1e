// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.formplugin.log;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.business.log.trace.TraceOpLogService;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/** The page showing one traced cube operation (custom parameter "traceid"). */
public class OlapDataLogMsgPlugin extends AbstractBaseFormPlugin {
    public String getTraceid() {
        Object v = getView().getFormShowParameter().getCustomParam("traceid");
        return v == null ? null : v.toString();
    }

    protected TraceOpLogService getTraceOpLogService() {
        return new TraceOpLogService();
    }

    protected String buildExtendInfo(DynamicObjectCollection doc) {
        return "";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection rows = getTraceid() == null ? new DynamicObjectCollection()
                : getTraceOpLogService().queryTraceOpLogByTraceid(getTraceid());
        String info = buildExtendInfo(rows);
        if (getModel().getProperty("detail") != null) {
            getModel().setValue("detail", info);
        }
    }
}
