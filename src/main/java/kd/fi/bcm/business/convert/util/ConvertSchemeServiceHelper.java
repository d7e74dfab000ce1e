package kd.fi.bcm.business.convert.util;

import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Conversion paths of organisations, looked up from a conversion query's base data.
 */
public class ConvertSchemeServiceHelper {

    private ConvertSchemeServiceHelper() {
    }

    /**
     * The organisation's conversion path (see ConvertServiceHelper), towards its parent's
     * currency.
     */
    public static PairList<Long, String> getOrgConvertPath(BaseData baseData, Long orgId) {
        String modelNumber = MemberReader.findModelNumberById(baseData.getModelId());
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(baseData.getModelId(), modelNumber),
                SimpleItem.newOne(baseData.getScenarioId(), null), SimpleItem.newOne(baseData.getYearId(), null),
                SimpleItem.newOne(baseData.getPeriodId(), null), SimpleItem.newOne(orgId, null));
        return ConvertServiceHelper.getOrgConvertPath(item, null);
    }
}
