package kd.fi.bcm.business.dimension.interfaces;

/**
 * A preset member tree whose members follow the model's settings (periods, years, scenarios)
 * rather than being fixed.
 */
public interface IInitSpecialTree {

    /** Adds the members the model's settings call for below this member. */
    void initSpecialTrees();
}
