package kd.fi.bcm.formplugin.dimension.batchimp.event;

/**
 * A listener of the events of a dimension import (its methods marked @Subscribe hear them), as
 * ImportEventHelper registers it.
 */
public interface IEventSubscriber {
}
