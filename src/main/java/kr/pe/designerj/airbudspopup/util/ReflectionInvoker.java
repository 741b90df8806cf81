/*
 * Calls a public method by name on an object through reflection, matching the method by the
 * runtime classes of the arguments. Any lookup or call failure becomes a NoSuchMethodError with
 * the original exception as its cause.
 */
package kr.pe.designerj.airbudspopup.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionInvoker
{
    private static Class<?>[] parameterTypesOf(Object... args)
    {
        Class<?>[] paramTypes = new Class[args.length];

        for (int i = 0; i < args.length; i++)
        {
            // Arguments must be non-null. Boxed wrappers map to primitives, so an Integer argument
            // finds a method taking int. A method declared with an Integer or supertype parameter
            // is not found, because getMethod needs exact types.
            paramTypes[i] = args[i].getClass();

            if (paramTypes[i] == Boolean.class)         paramTypes[i] = boolean.class;
            else if (paramTypes[i] == Byte.class)       paramTypes[i] = byte.class;
            else if (paramTypes[i] == Short.class)      paramTypes[i] = short.class;
            else if (paramTypes[i] == Integer.class)    paramTypes[i] = int.class;
            else if (paramTypes[i] == Long.class)       paramTypes[i] = long.class;
            else if (paramTypes[i] == Float.class)      paramTypes[i] = float.class;
            else if (paramTypes[i] == Double.class)     paramTypes[i] = double.class;
            else if (paramTypes[i] == Character.class)  paramTypes[i] = char.class;
        }

        return paramTypes;
    }

    private static Object invokeMethod(Object instance, Class<?> clazz, String name, Object... args)
    {
        Object result = null;

        if (clazz != null)
        {
            try
            {
                AppUtils.log((instance == null ? clazz.getName() : instance)  + "." + name + "()");
                final Method method = clazz.getMethod(name, parameterTypesOf(args));
                // Returns null for void methods. An exception thrown by the target arrives wrapped
                // in InvocationTargetException and is rethrown below like a missing method.
                result = method.invoke(instance, args);
            }
            catch (final NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
            {
                e.printStackTrace();
                throw (NoSuchMethodError) new NoSuchMethodError(clazz.getSimpleName() + "." + name + "()").initCause(e);
            }
        }

        return result;
    }

    public static Object invoke(Object instance, String name, Object... args)
    {
        // instance must be non-null, and its runtime class, not a declared type, is searched.
        return ReflectionInvoker.invokeMethod(instance, instance.getClass(), name, args);
    }
}
