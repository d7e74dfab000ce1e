package kd.fi.bcm.formplugin.dimension.update;

import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Brings the preset members an older model may lack into its trees when the dimension is opened
 * in the dimension manager.
 */
public class DimensionUpdateUtil {

    private DimensionUpdateUtil() {
    }

    /**
     * The intercompany entity node ICOEntity (the customers/suppliers outside the group) under
     * ICTotal, as a new model has it.
     */
    public static void createICOEntityNode(String modelId) {
        PreDimensionUtil.addPresetMember(DimTypesEnum.INTERCOMPANY.getNumber(), Long.parseLong(modelId), "ICTotal", "ICOEntity");
    }

    /**
     * The Process member CSTE (the consolidated statement data source, see MergeDataSourceEnum)
     * under the Process root.
     */
    public static void createCSTEEntity(long modelId) {
        String process = DimTypesEnum.PROCESS.getNumber();
        PreDimensionUtil.addPresetMember(process, modelId, process, "CSTE");
    }
}
