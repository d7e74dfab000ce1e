package kd.fi.bcm.common.util;

import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * Measures of a model's cube used when commands are built.
 */
public class OlapCommandUtil {

    private OlapCommandUtil() {
    }

    /**
     * Whether the model's cube has the measure.
     */
    public static boolean checkMeasure(String modelNumber, String measure) {
        return OlapServiceHelper.getCubeMeasures(modelNumber).contains(measure);
    }

    /**
     * When the cube keeps where its values came from (measure FSOURCE), the save writes the source's
     * code there for every cell it saves.
     */
    public static void addSourceMeasure(String cube, SaveCommandInfo info, OlapSourceEnum source) {
        String sourceMeasure = FacTabFieldDefEnum.FIELD_SOURCE.getField();
        if (checkMeasure(cube, sourceMeasure)) {
            info.addFixedMeasure(sourceMeasure, source.getType());
        }
    }
}
