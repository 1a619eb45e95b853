/*
 * Wraps client access to a GerenciadorRmi server: host and port come from Properties, and each
 * operation opens a lipermi Client, gets a GerenciadorRmi proxy from getGlobal, makes one remote
 * call and then closes that connection. Methods that accept a Client use the caller's connection
 * but close it too, so a Client passed in serves a single call. The void conectarEenviar overloads
 * let exceptions reach the caller. buscaArquivo logs failures and returns null. The other methods
 * catch failures, log them, show a Swing error dialog over parentComponent and return false or
 * null. getClient returns null when the connection fails, and callers check for that before using
 * the result.
 */
package br.com.evvedex.rmi.client;

import br.com.evvedex.rmi.GerenciadorRmi;
import br.com.evvedex.rmi.util.RemoteFile;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import lipermi.handler.CallHandler;
import lipermi.net.Client;

import net.sf.jasperreports.engine.JasperPrint;

public class GerenciadorParceriaRmiCliente {

    /**
     * Server host read from the HOST_NAME property and used for every connection this class opens.
     */
    private String hostName = null;
    /**
     * Server port parsed from the NUMBER_PORT property.
     */
    private int numberPort;
    /**
     * Owner of the error dialogs shown on connection or call failures.
     */
    private Component parentComponent;

    public GerenciadorParceriaRmiCliente(Component parentComponent, Properties props) {
        this.parentComponent = parentComponent;
        this.hostName = props.getProperty("HOST_NAME");
        // A missing or non-numeric NUMBER_PORT makes Integer.parseInt throw NumberFormatException,
        // so construction fails.
        this.numberPort = Integer.parseInt(props.getProperty("NUMBER_PORT"));
    }

    /**
     * Builds its Client directly instead of through getClient, so a refused connection surfaces as
     * an exception to the caller rather than as a dialog with a null result.
     */
    public void conectarEenviar(JasperPrint jasperPrint, String endImpressora) throws MalformedURLException,
            RemoteException, NotBoundException, Exception {

        Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Inicializando cliente de impressão...");

        CallHandler callHandler = new CallHandler();
        Client client = new Client(hostName, numberPort, callHandler);
        GerenciadorRmi m = (GerenciadorRmi) client.getGlobal(GerenciadorRmi.class);

        Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Enviando arquivo para impressão...");
        m.imprimir(jasperPrint, endImpressora);
        Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Arquivo enviado!");

        client.close();

    }

    /**
     * The supplied client must be non-null because getGlobal is called on it immediately, and it
     * is closed after the print call returns.
     */
    public void conectarEenviar(JasperPrint jasperPrint, String endImpressora, Client client) throws MalformedURLException,
            RemoteException, NotBoundException, Exception {

        GerenciadorRmi m = (GerenciadorRmi) client.getGlobal(GerenciadorRmi.class);

        Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Enviando arquivo para impressão...");
        m.imprimir(jasperPrint, endImpressora);
        Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Arquivo enviado!");

        client.close();

    }

    /**
     * Text-buffer counterpart of the JasperPrint overload above: it uses the caller's client,
     * closes it after success and propagates every failure.
     */
    public void conectarEenviar(StringBuffer buffer, String endImpressora, Client client) throws MalformedURLException,
            RemoteException, NotBoundException, Exception {

        GerenciadorRmi m = (GerenciadorRmi) client.getGlobal(GerenciadorRmi.class);

        Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Enviando arquivo para impressão...");
        m.imprimir(buffer, endImpressora);
        Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Arquivo enviado!");

        client.close();

    }

    public RemoteFile[] buscaArquivo(String diretorio, String nmArquivo, Client client) {

        // A null client triggers one connection attempt with the configured host and port.
        if (client == null) {
            client = initClient();
        }
        // no connection to the server
        if (client == null) {
            return null;
        }

        // Stays null on any caught failure, so a null result covers both a missing file and a
        // broken connection.
        RemoteFile[] file = null;

        try {
            GerenciadorRmi m = (GerenciadorRmi) client.getGlobal(GerenciadorRmi.class);
            Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Buscando arquivo no servidor: " + nmArquivo);
            file = m.buscarArquivo(diretorio, nmArquivo);
            Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Arquivo recuperado com sucesso!");
            client.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, null, ex);
        } catch (RemoteException ex) {
            Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, null, ex);
        }

        return file;

    }

    public RemoteFile[] buscaArquivo(String nmArquivo) {
        // Passes null as the directory and lets getClient open the connection via the two-argument
        // overload.
        return buscaArquivo(null, nmArquivo);
    }

    public RemoteFile[] buscaArquivo(String diretorio, String nmArquivo) {
        // If getClient returns null here, the three-argument overload calls initClient and tries
        // again, so a down server is contacted twice and can show the "not found" dialog twice.
        return buscaArquivo(diretorio, nmArquivo, getClient(hostName, numberPort));
    }

    public RemoteFile[] buscaArquivo(String nmArquivo, Client client) {
        // Same lookup with a null directory over the caller's connection.
        return buscaArquivo(null, nmArquivo, client);
    }

    public ImageIcon buscaImagem(String nomeImagem) {

        ImageIcon image = null;
        // Returns null without a remote call when the connection cannot be opened.
        Client client = getClient(hostName, numberPort);
        if (client != null) {
            try {
                GerenciadorRmi m = (GerenciadorRmi) client.getGlobal(GerenciadorRmi.class);
                System.out.println("Buscando imagem: " + nomeImagem);
                image = m.buscarImagem(nomeImagem);
                System.out.println("Imagem recuperada com sucesso!");
            } catch (Exception ex) {
                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), UIManager.get("OptionPane.titleText").toString(), JOptionPane.ERROR_MESSAGE);
            } finally {
                try {
                    client.close();
                } catch (IOException ex) {
                    Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return image;

    }

    /**
     * Returns true only when enviarImagem completes without throwing, and false when the
     * connection or the call fails.
     */
    public boolean enviaImagem(ImageIcon imageIcon, Set imageNames) {

        Client client = getClient(hostName, numberPort);
        if (client != null) {
            try {
                GerenciadorRmi m = (GerenciadorRmi) client.getGlobal(GerenciadorRmi.class);
                System.out.println("Enviando arquivo para servidor...");
                m.enviarImagem(imageIcon, imageNames);
                System.out.println("Arquivo enviado!");
                // Returning from inside the try still runs the finally block, so the connection is
                // closed before true reaches the caller.
                return true;
            } catch (Exception ex) {
                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), UIManager.get("OptionPane.titleText").toString(), JOptionPane.ERROR_MESSAGE);
            } finally {
                try {
                    client.close();
                } catch (IOException ex) {
                    Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return false;

    }

    /**
     * Sends a text buffer to be stored under nmArquivo and uses the same connect, call,
     * close-in-finally pattern, returning false on any failure.
     */
    public boolean enviaArquivo(StringBuffer buffer, String nmArquivo) {

        Client client = getClient(hostName, numberPort);
        if (client != null) {
            try {
                GerenciadorRmi m = (GerenciadorRmi) client.getGlobal(GerenciadorRmi.class);

                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Enviando arquivo para servidor...");
                m.enviarArquivo(buffer, nmArquivo);
                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Arquivo enviado!");
                return true;
            } catch (Exception ex) {
                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), UIManager.get("OptionPane.titleText").toString(), JOptionPane.ERROR_MESSAGE);
            } finally {
                try {
                    client.close();
                } catch (IOException ex) {
                    Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return false;

    }

    public boolean enviaArquivo(byte[] bytes, String nmArquivo) {
        // Opens a fresh connection and sends with a null directory, for example
        // enviaArquivo(bytes, "a.txt") becomes enviaArquivo(bytes, null, "a.txt", newClient).
        return enviaArquivo(bytes, nmArquivo, getClient(hostName, numberPort));
    }

    public boolean enviaArquivo(byte[] bytes, String diretorio, String nmArquivo, Client client) {

        // A null client, such as one from a failed getClient, yields false without a second
        // attempt, unlike buscaArquivo.
        if (client != null) {
            try {
                GerenciadorRmi m = (GerenciadorRmi) client.getGlobal(GerenciadorRmi.class);

                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Enviando bytes para servidor...");
                m.enviarArquivo(bytes, diretorio, nmArquivo);
                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Bytes enviados!");
                return true;
            } catch (Exception ex) {
                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), UIManager.get("OptionPane.titleText").toString(), JOptionPane.ERROR_MESSAGE);
            } finally {
                try {
                    // The caller's client is closed even when it was passed in, so it cannot be
                    // reused after this call.
                    client.close();
                } catch (IOException ex) {
                    Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return false;

    }

    public boolean enviaArquivo(byte[] bytes, String nmArquivo, Client client) {
        // Same upload with a null directory over the caller's connection.
        return enviaArquivo(bytes, null, nmArquivo, client);
    }

    /**
     * Unlike the three-argument text overload, this one opens its own connection, catches every
     * failure, shows a dialog and reports the outcome as a boolean.
     */
    public boolean conectarEenviar(StringBuffer buffer, String endImpressora) {

        Client client = getClient(hostName, numberPort);
        if (client != null) {
            try {
                GerenciadorRmi m = (GerenciadorRmi) client.getGlobal(GerenciadorRmi.class);

                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Enviando arquivo para impressão...");
                m.imprimir(buffer, endImpressora);
                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Arquivo enviado!");
                return true;
            } catch (Exception ex) {
                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), UIManager.get("OptionPane.titleText").toString(), JOptionPane.ERROR_MESSAGE);
            } finally {
                try {
                    client.close();
                } catch (IOException ex) {
                    Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return false;

    }

    /**
     * Move srcFile to dstFile;
     *
     * @param srcFile - arquivo/diretorio de origem
     * @param dstFile - arquivo/diretorio de destino
     * @return boolean - status da operação, true sucesso, false falha
     * @throws IOException
     */
    public boolean moveFile(String srcFile, String dstFile) throws IOException {

        // Returns false when the connection cannot be opened, when the server reports false, or
        // when an IOException (including a RemoteException) is caught; other exceptions propagate
        // after the connection is closed.
        Client client = getClient(hostName, numberPort);
        if (client != null) {
            try {
                final GerenciadorRmi m = (GerenciadorRmi) client.getGlobal(GerenciadorRmi.class);

                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Movendo arquivo...");
                boolean retorno = m.moveFile(srcFile, dstFile);
                // Only a successful move is logged, and a false result from the server passes
                // through without a dialog.
                if (retorno) {
                    Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.INFO, "Arquivo {0} movido para {1}", new Object[]{srcFile, dstFile});
                }

                return retorno;
            } catch (IOException ex) {
                Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), UIManager.get("OptionPane.titleText").toString(), JOptionPane.ERROR_MESSAGE);
            } finally {
                try {

                    client.close();
                } catch (IOException ex) {
                    Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return false;
    }

    /**
     * Each call creates a new CallHandler and Client, so connections are never pooled or reused by
     * this class.
     */
    public Client getClient(String endRmi, int portaRmi) {
        CallHandler callHandler = new CallHandler();
        Client client = null;
        try {
            Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).info("Conectando ao servidor...");
            client = new Client(endRmi, portaRmi, callHandler);
        } catch (ConnectException ex) {
            Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, "Servidor RMI não encontrado.", ex);
            JOptionPane.showMessageDialog(parentComponent, "Servidor RMI não encontrado. Verifique se o mesmo foi inicializado.", UIManager.get("OptionPane.titleText").toString(), JOptionPane.ERROR_MESSAGE);
        } catch (IOException ex) {
            Logger.getLogger(GerenciadorParceriaRmiCliente.class.getName()).log(Level.SEVERE, null, ex);
        }

        return client;

    }

    /**
     * Opens a connection using the host and port read in the constructor, returning null on
     * failure just as getClient does.
     */
    public Client initClient() {
        return getClient(hostName, numberPort);
    }

}
