package kd.fi.bcm.business.convert.util;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
     * The model's base conversion formula of the kind (bcm_convertformula: model, formulatype,
     * cvtdiffaudittrial): where conversion differences are kept. A model without one gives a
     * formula with no audit trail.
     */
    public static BaseConvertFormula getBaseConvertFormula(long modelId, int formulaType) {
        DynamicObject row = QueryServiceHelper.queryOne("bcm_convertformula",
                "cvtdiffaudittrial.number", new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("formulatype", "=", String.valueOf(formulaType))});
        return new BaseConvertFormula(row == null ? null : row.getString("cvtdiffaudittrial.number"));
    }

    /**
     * A base conversion formula of a model.
     */
    public static class BaseConvertFormula implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String cvtDiffAudittrial;

        public BaseConvertFormula(String cvtDiffAudittrial) {
            this.cvtDiffAudittrial = cvtDiffAudittrial;
        }

        /** The audit trail member conversion differences are kept on. */
        public String getCvtDiffAudittrial() {
            return cvtDiffAudittrial;
        }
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
