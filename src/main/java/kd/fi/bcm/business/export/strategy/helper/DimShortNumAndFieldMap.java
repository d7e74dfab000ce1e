/*
 * Maps each dimension short number of a model to its column name, which is the column prefix
 * followed by the short number in lower case. The constructor reads the model's dimensions once,
 * in sequence order, and skips null or empty short numbers. A lookup of a short number that was
 * not read still gets a column built the same way.
 */
package kd.fi.bcm.business.export.strategy.helper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.EffectiveDimensionEnum;

/**
 * The column of each dimension of a model (by short number) in the files of an account's effective dimension
 * combination: "dm_" and the lower-case short number.
 */
public class DimShortNumAndFieldMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> shortNumToCol = new LinkedHashMap<>(16);

    public DimShortNumAndFieldMap(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "shortnumber", new QFilter[]{filter},
                "dseq")) {
            String shortNumber = dim.getString("shortnumber");
            if (shortNumber != null && !shortNumber.isEmpty()) {
                shortNumToCol.put(shortNumber, toCol(shortNumber));
            }
        }
    }

    private static String toCol(String shortNumber) {
        return EffectiveDimensionEnum.COL_PREFIX + shortNumber.toLowerCase(Locale.ENGLISH);
    }

    public String getColFieldByDimShortNumber(String shortNumber) {
        String col = shortNumToCol.get(shortNumber);
        return col != null ? col : toCol(shortNumber);
    }

    public Map<String, String> getShortNumToCol() {
        // The live map is returned, so changes made by a caller affect later lookups.
        return shortNumToCol;
    }
}
