package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Constants of the dimension management.
 */
public final class DimensionConstant {

    /**
     * Dimensions that can open per-scheme views (opendimview): their members may belong to a
     * consolidation scheme (belongscheme). User-defined dimensions share one member tree.
     */
    public static final List<SysDimensionEnum> openSchemeDims = Arrays.asList(SysDimensionEnum.Account,
            SysDimensionEnum.Project);

    /**
     * Member tree entities that carry the associated storage member field (assostoremem).
     */
    public static final List<String> memberModels = Arrays.asList(
            "bcm_accountmembertree",
            "bcm_icmembertree",
            "bcm_userdefinedmembertree",
            "bcm_processmembertree",
            "bcm_audittrialmembertree",
            "bcm_mycompanymembertree",
            "bcm_rulemembertree",
            "bcm_changetypemembertree");

    private DimensionConstant() {
    }
}
