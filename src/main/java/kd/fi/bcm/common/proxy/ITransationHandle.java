package kd.fi.bcm.common.proxy;

import java.lang.reflect.Method;

/**
 * Hooks run around every call made through an {@link Interceptor} proxy. The before hook may
 * change the arguments in place.
 */
public interface ITransationHandle {

    void beforeTransation(Method method, Object[] args);

    void afterTransation(Method method, Object[] args);
}
