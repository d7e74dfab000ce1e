// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epdm.business.dataperm.EpdmBizDataPermHandler;

public class BizTreeListPermContext {
    private final String entity;
    private final DataPermTypeEnum permType;
    private Object customParam;
    private EpdmBizDataPermHandler handler;

    public BizTreeListPermContext(String entity, DataPermTypeEnum permType) {
        this.entity = entity;
        this.permType = permType;
    }

    public String getEntity() {
        return entity;
    }

    public DataPermTypeEnum getPermType() {
        return permType;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    public EpdmBizDataPermHandler getHandler() {
        return handler;
    }

    public void setHandler(EpdmBizDataPermHandler handler) {
        this.handler = handler;
    }
}
