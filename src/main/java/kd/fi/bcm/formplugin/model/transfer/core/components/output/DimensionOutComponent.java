/*
 * Feeds AbstractModelOutComponent 26 entity names: the dimension first, then fourteen member tree
 * entities, then property, scheme, root node, extension, member list, enumeration, default value,
 * scale and mapping entities. It also overrides fillExtraEntityPks to add bcm_model, which the
 * list does not name, keyed by the context's model id.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the model itself and the dimensions with their member trees, custom properties, views, extension dimensions, member lists, enumerations, default values, scales and mappings.
 */
@TransferComponent(entityNumber = "bcm_dimension")
public class DimensionOutComponent extends AbstractModelOutComponent {

    /**
     * Twenty-six names in all; the member tree entities sit together, from bcm_entitymembertree to
     * bcm_rulemembertree.
     */
    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_dimension",
            "bcm_entitymembertree",
            "bcm_accountmembertree",
            "bcm_scenemembertree",
            "bcm_fymembertree",
            "bcm_periodmembertree",
            "bcm_currencymembertree",
            "bcm_processmembertree",
            "bcm_audittrialmembertree",
            "bcm_changetypemembertree",
            "bcm_icmembertree",
            "bcm_userdefinedmembertree",
            "bcm_mycompanymembertree",
            "bcm_datasortmembertree",
            "bcm_rulemembertree",
            "bcm_definedproperty",
            "bcm_definedpropertyvalue",
            "bcm_cslscheme",
            "bcm_cslrootnode",
            "bcm_structofextend",
            "bcm_dimension_ext",
            "bcm_memberlist",
            "bcm_enumitem",
            "bcm_dimdefaultvalue",
            "bcm_accountscale",
            "bcm_dimensionmapnew");

    public DimensionOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }

    /** The model's own record, which has no model field to be found by. */
    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        // A new map on every call, so the caller gets an object it can change without touching
        // later results.
        Map<EntityName, Set<Object>> extra = new HashMap<>(2);
        Set<Object> model = new HashSet<>(2);
        model.add(context.getModelId());
        // The result holds this one bcm_model entry whatever filterPks and basicEntityPks contain;
        // for a model id of 1001 it is {bcm_model=[1001]}.
        extra.put(new EntityName("bcm_model"), model);
        return extra;
    }
}
