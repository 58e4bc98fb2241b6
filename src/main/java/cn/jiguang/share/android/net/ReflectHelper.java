/*
 * Loads classes by name and invokes a public method chosen by name and argument types.
 * invokeMethod takes the first getMethods() entry that accepts: same arity, and each non-null
 * argument an instance of its parameter type, while a null argument fits any parameter.
 */
package cn.jiguang.share.android.net;

import java.lang.reflect.Method;

public class ReflectHelper {

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method.invoke(target, args);
            }
        }
        // Reached only when no method of that name accepts args.
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
