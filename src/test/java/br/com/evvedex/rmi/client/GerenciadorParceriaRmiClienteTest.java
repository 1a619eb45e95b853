package br.com.evvedex.rmi.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.evvedex.rmi.server.GerenciadorParceriaRmiServer;
import br.com.evvedex.rmi.util.RemoteFile;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the server through its main with a settings file, and runs each job through the client. */
public class GerenciadorParceriaRmiClienteTest {

    private static File dirBase;
    private static GerenciadorParceriaRmiCliente cliente;

    @BeforeClass
    public static void iniciaServidor() throws Exception {
        dirBase = Files.createTempDirectory("dados").toFile();
        new File(dirBase, "imagens").mkdir();
        Properties props = new Properties();
        props.setProperty("DIR_BASE", dirBase.getPath() + "/");
        props.setProperty("DIR_IMAGENS", "imagens/");
        props.setProperty("DIR_ARQUIVOS", "arquivos/");
        props.setProperty("HOST_NAME", "localhost");
        try (ServerSocket livre = new ServerSocket(0)) {
            props.setProperty("NUMBER_PORT", String.valueOf(livre.getLocalPort()));
        }
        File conf = new File(dirBase, "servidor.properties");
        try (FileOutputStream out = new FileOutputStream(conf)) {
            props.store(out, null);
        }
        GerenciadorParceriaRmiServer.main(new String[] { conf.getPath() });
        cliente = new GerenciadorParceriaRmiCliente(null, props);
    }

    @Test
    public void enviaBytesEBuscaDeVolta() {
        byte[] bytes = { 1, 2, 3 };
        assertTrue(cliente.enviaArquivo(bytes, "novo/a.bin"));
        RemoteFile[] arquivos = cliente.buscaArquivo("novo/a.bin");
        assertEquals(1, arquivos.length);
        assertArrayEquals(bytes, arquivos[0].getContent());
        assertEquals("a.bin", arquivos[0].getName());
    }
}
