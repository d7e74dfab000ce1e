package kd.fi.bcm.common.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Wraps an object in a proxy that runs a {@link ITransationHandle} before and after each call and
 * passes the call on to the object. The proxy implements every interface of the object.
 */
public class Interceptor implements InvocationHandler {

    private final Object target;

    private final ITransationHandle handle;

    public Interceptor(Object target, ITransationHandle handle) {
        this.target = target;
        this.handle = handle;
    }

    public Object createProxy() {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                interfaces.add(i);
            }
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]), this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object[] callArgs = args == null ? new Object[0] : args;
        handle.beforeTransation(method, callArgs);
        Object result;
        try {
            result = method.invoke(target, callArgs);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        handle.afterTransation(method, callArgs);
        return result;
    }
}
