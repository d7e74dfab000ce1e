/*
 * Routes an add-in request to a public instance method of ExcelSerivce chosen by name: invoke
 * reads the method name and parameter, findMethod picks a candidate, and call runs it on a new
 * ExcelSerivce. The argument is converted with fastjson to the method's generic parameter type. A
 * runtime exception from the target is rethrown unwrapped, and any other cause is wrapped in
 * KDBizException.
 */
package kd.fi.bcm.formplugin.excel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.exception.KDBizException;

/**
 * Hands a call of the Excel add-in ({"method": name, "param": argument}) to the ExcelSerivce method of that name
 * (taking no argument, or the one argument converted to the method's parameter type), as an IExcelAction.
 */
public class ExcelDispatcher {

    private static final ExcelDispatcher INSTANCE = new ExcelDispatcher();

    private ExcelDispatcher() {
    }

    public static ExcelDispatcher getInstance() {
        return INSTANCE;
    }

    /** The result of the named ExcelSerivce method; an unknown method is refused. */
    public Object invoke(Map<String, Object> params) {
        String methodName = (String) params.get(ExcelConstant.METHOD_NAME);
        Object param = params.get(ExcelConstant.PARAM);
        // A null param counts as no argument, so a one-argument method is then only a fallback.
        Method method = findMethod(methodName, param != null);
        if (method == null) {
            throw new KDBizException(String.format("不支持的方法：%s。", methodName));
        }
        IExcelAction action = () -> call(method, param);
        return action.execute();
    }

    private static Method findMethod(String name, boolean withParam) {
        Method fallback = null;
        for (Method method : ExcelSerivce.class.getMethods()) {
            // Skips static methods, methods from Object (so toString or wait cannot be called),
            // and methods with two or more parameters.
            if (!method.getName().equals(name) || Modifier.isStatic(method.getModifiers())
                    || method.getDeclaringClass() == Object.class || method.getParameterCount() > 1) {
                continue;
            }
            // A matching arity wins at once; otherwise the last candidate with the same name is
            // kept. For example, if only save(Map) exists and no param is sent, save(Map) is
            // returned.
            if ((method.getParameterCount() == 1) == withParam) {
                return method;
            }
            fallback = method;
        }
        return fallback;
    }

    private static Object call(Method method, Object param) {
        try {
            // A new service instance is made on each call, so no state carries over between
            // requests through it.
            ExcelSerivce service = new ExcelSerivce();
            if (method.getParameterCount() == 0) {
                return method.invoke(service);
            }
            // Casting to the generic type lets fastjson convert nested values too, such as a list
            // of maps into a list of typed objects.
            Object arg = TypeUtils.cast(param, method.getGenericParameterTypes()[0], com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
            return method.invoke(service, arg);
        } catch (InvocationTargetException e) {
            // The target's own runtime exception, such as a KDBizException, reaches the caller
            // unchanged; a checked cause becomes a KDBizException of its text.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDBizException(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
