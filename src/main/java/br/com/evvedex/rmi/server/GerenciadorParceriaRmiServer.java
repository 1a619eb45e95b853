/*
 * Starts the remote service: it loads properties from the file named by the first argument, builds
 * the implementation from them, registers it under the GerenciadorRmi interface and binds a
 * LipeRMI server to the port given by NUMBER_PORT.
 */
package br.com.evvedex.rmi.server;

import br.com.evvedex.rmi.GerenciadorRmi;

import java.io.FileInputStream;
import java.util.Properties;

import lipermi.handler.CallHandler;
import lipermi.net.Server;

public class GerenciadorParceriaRmiServer {

    public static void main(String[] args) throws Exception {
        Properties confServRmi = new Properties();
        try (FileInputStream in = new FileInputStream(args[0])) {
            confServRmi.load(in);
        }
        new GerenciadorParceriaRmiServer(confServRmi);
    }

    public GerenciadorParceriaRmiServer(Properties confServRmi) throws Exception {

        GerenciadorParceriaRmiImpl implementacao = new GerenciadorParceriaRmiImpl(confServRmi);

        CallHandler callHandler = new CallHandler();
        // Clients calling through the GerenciadorRmi interface are served by this single shared
        // instance.
        callHandler.registerGlobal(GerenciadorRmi.class, implementacao);

        Server server = new Server();
		// NUMBER_PORT must be present and numeric, or parseInt throws and the server never binds.
		server.bind(Integer.parseInt(confServRmi.getProperty("NUMBER_PORT")), callHandler);
	}
}
