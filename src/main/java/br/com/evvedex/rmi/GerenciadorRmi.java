/*
 * Declares the remote contract a server exposes for storing and fetching images and files,
 * printing either a JasperPrint report or a text buffer on a named printer, and moving files;
 * clients call it through a proxy obtained over the network.
 */
package br.com.evvedex.rmi;

import br.com.evvedex.rmi.util.RemoteFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Set;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JasperPrint;

public interface GerenciadorRmi extends Remote {

    void enviarImagem(ImageIcon imagem, Set nomesImagens) throws RemoteException;

    ImageIcon buscarImagem(String nomeImagem) throws RemoteException;

    void imprimir(JasperPrint jasperPrint, String endImpressora) throws Exception;

    void imprimir(StringBuffer buffer, String endImpressora) throws Exception;

    void enviarArquivo(StringBuffer buffer, String nmArquivo) throws IOException, RemoteException;

    void enviarArquivo(byte[] bytes, String nmArquivo) throws IOException, RemoteException;

    void enviarArquivo(byte[] bytes, String diretorio, String nmArquivo) throws IOException, RemoteException;

    RemoteFile[] buscarArquivo(String nmArquivo) throws FileNotFoundException, RemoteException;

    RemoteFile[] buscarArquivo(String diretorio, String nmArquivo) throws FileNotFoundException, RemoteException;

    /**
     * Only IOException is declared, which still covers network failures because RemoteException is
     * a subclass of IOException.
     */
    boolean moveFile(String srcFile, String dstFile) throws IOException;

}
