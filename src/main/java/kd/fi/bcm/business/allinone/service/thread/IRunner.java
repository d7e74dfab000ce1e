package kd.fi.bcm.business.allinone.service.thread;

/**
 * A piece of work handed to one of the application's thread pools (ThreadPoolService).
 */
@FunctionalInterface
public interface IRunner extends Runnable {
}
