// Stand-in for the maker's EPM data integration product (kd.epm), written from its callers.
package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class EpdmBizTreeListPermContext extends BizTreeListPermContext {
    public EpdmBizTreeListPermContext(String entity, DataPermTypeEnum permType) {
        super(entity, permType);
    }
}
