package kd.fi.bcm.formplugin.pageinteraction;

/**
 * A page whose fields and controls are built at run time; the base plugins build its entity type
 * and controls through BCMBaseFunction.getBcmEntityType and getBcmControl.
 */
public interface DynamicPage {
}
