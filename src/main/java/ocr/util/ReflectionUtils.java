/*
 * Reflection helpers: newProxy builds a dynamic proxy for one interface, and delegatingHandler
 * supplies a handler that forwards each proxied call to a target object. Forwarding looks up the
 * called method again by class name through the target's class loader, so a proxy can stand in
 * front of an object whose classes come from another loader. isFeatureEnabled checks a set of
 * feature names and also accepts a ":dev" variant on eng and userdebug platform builds.
 */
package ocr.util;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

public class ReflectionUtils {

    /**
     * Returns null for a null handler. The proxy is defined in the class loader of
     * ReflectionUtils, so callbackClass must be visible from that loader.
     */
    public static <T> T newProxy(Class<T> callbackClass, InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        }
        ClassLoader classLoader = ReflectionUtils.class.getClassLoader();
        Object obj = Proxy.newProxyInstance(classLoader, new Class[]{callbackClass}, invocationHandler);
        return callbackClass.cast(obj);
    }

    public static boolean isFeatureEnabled(Collection<String> enabledFeatures, String feature) {
        // Example: with {"scan:dev"}, "scan" is enabled only on eng or userdebug builds; with
        // {"scan"}, it is enabled on every build.
        return enabledFeatures.contains(feature) || (isDebugBuild() && enabledFeatures.contains(feature + ":dev"));
    }

    /**
     * Creates an invocation handler that forwards calls to {@code target} object.
     */
    public static InvocationHandler delegatingHandler(final Object target) {
        if (target == null) {
            return null;
        }
        return new DelegatingHandler(target);
    }

    // IMPLEMENTATION DETAILS

    private static class DelegatingHandler implements InvocationHandler {
        private final Object target;

        public DelegatingHandler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            ClassLoader classLoader = target.getClass().getClassLoader();
            try {
                return resolveMethod(method, classLoader).invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrows the exception thrown by the target method itself, so callers of the
                // proxy see it unwrapped.
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }

    /**
     * Looks up the same method again on the class of the same name as loaded by {@code classLoader}.
     */
    public static Method resolveMethod(Method method, ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // Loads and initializes the class if needed. getDeclaredMethod finds only methods declared
        // on that class itself, not inherited ones, and it matches the original method's parameter
        // Class objects exactly.
        Class<?> reloadedClazz = Class.forName(method.getDeclaringClass().getName(), true, classLoader);
        Class[] paramTypes = method.getParameterTypes();
        return reloadedClazz.getDeclaredMethod(method.getName(), paramTypes);
    }

    private static boolean isDebugBuild() {
        String type = Build.TYPE;
        // Platform build types "eng" and "userdebug" count as debug; "user" and any other type do
        // not.
        return "eng".equals(type) || "userdebug".equals(type);
    }

}
