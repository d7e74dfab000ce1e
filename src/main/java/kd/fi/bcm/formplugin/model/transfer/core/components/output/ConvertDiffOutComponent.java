/*
 * Gives AbstractModelOutComponent two entity names: bcm_convertdiffentity, which the annotation
 * also carries, and bcm_ratecvtdiff.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the conversion differences.
 */
@TransferComponent(entityNumber = "bcm_convertdiffentity")
public class ConvertDiffOutComponent extends AbstractModelOutComponent {

    /**
     * Fixed-size and shared by all instances; an element changed through set would show in every
     * later listRelativeMainEntityNames call.
     */
    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_convertdiffentity",
            "bcm_ratecvtdiff");

    public ConvertDiffOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
