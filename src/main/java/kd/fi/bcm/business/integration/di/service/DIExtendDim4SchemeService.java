package kd.fi.bcm.business.integration.di.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.common.Pair;

/**
 * The extended fields of the extends model (bcm_extendsmodel) that a data integration scheme writes to.
 */
public class DIExtendDim4SchemeService {

    private final DynamicObject scheme;

    public DIExtendDim4SchemeService(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /** Field number -> (name, data type code) of the extended fields of the scheme's extends model, in sequence. */
    public Map<String, Pair<String, String>> getFieldNumber2Name_DT_ID() {
        Map<String, Pair<String, String>> fields = new LinkedHashMap<>(16);
        DynamicObject extendsModel = scheme.getDynamicObject("extendsmodel");
        if (extendsModel == null) {
            return fields;
        }
        for (ExtFieldEntry entry : ExtendsModel.getExtendsModel(extendsModel.getLong("id")).getExtFieldEntry()) {
            fields.put(entry.getNumber(), Pair.onePair(entry.getName(), entry.getExtField().getDataType()));
        }
        return fields;
    }
}
