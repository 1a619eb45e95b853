/*
 * Stand-in for LipeRMI's Client, which no registry here serves.
 * Connects to a Server; getGlobal gives a proxy that sends each call over the one socket
 * and returns its value, or throws what the served object threw.
 */
package lipermi.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;

import lipermi.handler.CallHandler;

public class Client {

    private final Socket socket;
    private final ObjectOutputStream out;
    private final ObjectInputStream in;

    public Client(String host, int port, CallHandler callHandler) throws IOException {
        socket = new Socket(host, port);
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        in = new ObjectInputStream(socket.getInputStream());
    }

    public Object getGlobal(final Class iface) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface },
                (proxy, method, args) -> call(iface, method, args));
    }

    private synchronized Object call(Class iface, Method method, Object[] args) throws Throwable {
        out.writeObject(new Object[] { iface, method.getName(), method.getParameterTypes(), args });
        out.reset();
        out.flush();
        boolean ok = in.readBoolean();
        Object result = in.readObject();
        if (!ok) {
            throw (Throwable) result;
        }
        return result;
    }

    public void close() throws IOException {
        socket.close();
    }
}
