package kd.fi.bcm.business.bizrule.extendscript.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Looks up the extension-data models (bcm_extendsmodel) the extension scripts name.
 */
public final class ExtendService {

    private ExtendService() {
    }

    /**
     * The extension model with the number in the model given by number; an error naming it when
     * the model has none.
     */
    public static ExtendsModel existExtendModel(String extModelNumber, String modelNumber) {
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        DynamicObject row = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", extModelNumber)});
        if (row == null) {
            throw new KDBizException(String.format("extension model %s does not exist in model %s",
                    extModelNumber, modelNumber));
        }
        return ExtendsModel.getExtendsModel(row.getLong("id"));
    }
}
