// One business-status query: the command, and the extended-data area or float base point it is for.
package kd.fi.bcm.business.bizstatus.model;

import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

public class BizStatusContext {

    private final QueryStatusCommandInfo commandInfo;
    private ExtendInfo extendInfo;

    public BizStatusContext(QueryStatusCommandInfo commandInfo) {
        this.commandInfo = commandInfo;
    }

    public QueryStatusCommandInfo getCommandInfo() {
        return commandInfo;
    }

    public QueryStatusCommandInfo getQueryCommandInfo() {
        return commandInfo;
    }

    /** The float base point whose area the query is for. */
    private BasePointInfo pointInfo;

    public BasePointInfo getPointInfo() {
        return pointInfo;
    }

    public void setPointInfo(BasePointInfo pointInfo) {
        this.pointInfo = pointInfo;
    }

    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(ExtendInfo extendInfo) {
        this.extendInfo = extendInfo;
    }
}
