/*
 * Delivers a page message to the plugins of a target view and runs the method a message names on
 * the plugin that receives it. deliver finds the view's plugin proxy and calls dealMsg on each
 * main-page or sub-page plugin. Their dealMsg calls invokeOperation, which picks a public method
 * by name, parameter count and argument types. wrap lets a boxed argument match a primitive
 * parameter.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Hands a page message to the plugins of the receiving page.
 */
final class PageMessenger {

    private PageMessenger() {
    }

    /**
     * Every main-page or sub-page plugin of the view deals with the message; a main page then
     * runs its afterDealMsg.
     */
    static void deliver(IFormView target, CommandParam com) {
        // A view without a plugin proxy has no plugins to reach, so the message is dropped.
        FormViewPluginProxy proxy = target.getService(FormViewPluginProxy.class);
        if (proxy == null) {
            return;
        }
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            // A plugin that is both a SubPage and a MainPage deals with the message only once,
            // through SubPage.
            if (plugin instanceof SubPage) {
                ((SubPage) plugin).dealMsg(com);
            } else if (plugin instanceof MainPage) {
                ((MainPage) plugin).dealMsg(com);
            }
            // afterDealMsg runs right after that plugin's own dealMsg, before any later plugin of
            // the view sees the message.
            if (plugin instanceof MainPage) {
                ((MainPage) plugin).afterDealMsg(com);
            }
        }
    }

    /**
     * Runs the receiver's public method named by the operation that takes the message's
     * parameters.
     */
    static void invokeOperation(Object receiver, CommandParam com) {
        List<Object> params = com.getParam();
        for (Method method : receiver.getClass().getMethods()) {
            if (!method.getName().equals(com.getOperation()) || method.getParameterCount() != params.size()) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                Object arg = params.get(i);
                // A null argument fits any reference parameter but no primitive one. For example,
                // an Integer 5 fits an int parameter because wrap(int) gives Integer.
                fits = arg == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(arg);
            }
            if (fits) {
                try {
                    method.invoke(receiver, params.toArray());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // An unchecked exception from the called method propagates unchanged; a
                    // checked one becomes a KDBizException carrying only its message.
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.getMessage());
                }
                // Only the first fitting method runs; if none fits, the call does nothing.
                return;
            }
        }
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        return type == char.class ? Character.class : type == short.class ? Short.class
                : type == byte.class ? Byte.class : Float.class;
    }
}
