package kd.fi.bcm.business.dimension.interfaces;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A preset dimension of a new model (its root member with the members below it), saved once its
 * bcm_dimension row exists.
 */
public interface IDimensionComponent {

    /** The dimension number, which is also the number of the root member. */
    String getNumber();

    void setDimension(DynamicObject dimension);

    /**
     * Saves the member (member and tree rows), with its children when withChildren, and creates
     * it in the model's cube when withOlap.
     */
    void actionSaveTreeMemAndOlap(boolean withChildren, boolean withOlap);
}
