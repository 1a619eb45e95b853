/*
 * Stand-in for LipeRMI's Server, which no registry here serves.
 * Listens on a port; each connection gets a thread that reads calls (Java serialization)
 * and answers each with its return value or the exception it threw.
 */
package lipermi.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import lipermi.handler.CallHandler;

public class Server {

    public void bind(int port, final CallHandler callHandler) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(port);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket, callHandler)).start();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }, "lipermi-server-" + port).start();
    }

    private static void serve(Socket socket, CallHandler callHandler) {
        try (Socket s = socket) {
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            while (true) {
                Object[] call = (Object[]) in.readObject();
                Object result;
                boolean ok = true;
                try {
                    result = callHandler.invoke((Class) call[0], (String) call[1], (Class[]) call[2], (Object[]) call[3]);
                } catch (Throwable t) {
                    result = t;
                    ok = false;
                }
                out.writeBoolean(ok);
                out.writeObject(result);
                out.reset();
                out.flush();
            }
        } catch (EOFException ex) {
            // the client closed the connection
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
