/*
 * Stand-in for LipeRMI's CallHandler, which no registry here serves.
 * Holds the objects served, each under its interface, and runs the calls that reach them.
 */
package lipermi.handler;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallHandler {

    private final Map<Class, Object> globals = new ConcurrentHashMap<Class, Object>();

    public void registerGlobal(Class iface, Object impl) {
        globals.put(iface, impl);
    }

    public Object invoke(Class iface, String method, Class[] types, Object[] args) throws Throwable {
        try {
            return iface.getMethod(method, types).invoke(globals.get(iface), args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}
