/*
 * Starts the server once in this JVM and drives every job through a single client, checking
 * effects straight on disk. The server gets a properties file in a fresh temporary folder and a
 * free port, and the client gets the same properties. File tests expect three things: missing
 * folders are created, a repeated text name keeps the first copy, and paths leading above their
 * folder are refused. The print tests need a CUPS queue named PDF that writes into ~/PDF. All
 * tests share dirBase and cliente, so each one uses its own file names.
 */
package br.com.evvedex.rmi.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.evvedex.rmi.GerenciadorRmi;
import br.com.evvedex.rmi.server.GerenciadorParceriaRmiServer;
import br.com.evvedex.rmi.util.RemoteFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the server through its main with a settings file, and runs each job through the client. */
public class GerenciadorParceriaRmiClienteTest {

    /**
     * Temporary base folder shared by all tests; its name also builds unique paths next to it, one
     * level up.
     */
    private static File dirBase;
    /**
     * Single client shared by every test, including the threads of the concurrent print test.
     */
    private static GerenciadorParceriaRmiCliente cliente;
    /** Where the CUPS queue PDF (printer-driver-cups-pdf) writes the jobs of this user. */
    private static final File SAIDA_PDF = new File(System.getProperty("user.home"), "PDF");
    /**
     * Minimal A4 report (595x842 points) with only a title band, so filling it needs no data or
     * parameters.
     */
    private static final String RELATORIO = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
            + " name=\"teste\" pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\""
            + " rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\"><title><band height=\"40\"><staticText>"
            + "<reportElement x=\"0\" y=\"0\" width=\"300\" height=\"30\"/><text>Relatório de teste</text>"
            + "</staticText></band></title></jasperReport>";

    /**
     * Runs once before any test, so the server and client exist for all of them.
     */
    @BeforeClass
    public static void iniciaServidor() throws Exception {
        dirBase = Files.createTempDirectory("dados").toFile();
        new File(dirBase, "imagens").mkdir();
        Properties props = new Properties();
        // Base folder given with a trailing separator; the other folder keys are relative names
        // ending in "/".
        props.setProperty("DIR_BASE", dirBase.getPath() + "/");
        props.setProperty("DIR_IMAGENS", "imagens/");
        props.setProperty("DIR_ARQUIVOS", "arquivos/");
        props.setProperty("HOST_NAME", "localhost");
        // Port 0 lets the system choose a free port; it is released when this block closes, before
        // the server binds it.
        try (ServerSocket livre = new ServerSocket(0)) {
            props.setProperty("NUMBER_PORT", String.valueOf(livre.getLocalPort()));
        }
        File conf = new File(dirBase, "servidor.properties");
        try (FileOutputStream out = new FileOutputStream(conf)) {
            props.store(out, null);
        }
        // The server's own entry point is called with the settings file path as its only argument.
        GerenciadorParceriaRmiServer.main(new String[] { conf.getPath() });
        // Built from the same properties the server was started with.
        cliente = new GerenciadorParceriaRmiCliente(null, props);
    }

    @Test
    public void enviaBytesEBuscaDeVolta() {
        byte[] bytes = { 1, 2, 3 };
        // The folder "novo" does not exist yet, so the send must create it.
        assertTrue(cliente.enviaArquivo(bytes, "novo/a.bin"));
        RemoteFile[] arquivos = cliente.buscaArquivo("novo/a.bin");
        assertEquals(1, arquivos.length);
        assertArrayEquals(bytes, arquivos[0].getContent());
        // Only the last path segment comes back as the name.
        assertEquals("a.bin", arquivos[0].getName());
        // The remote proxy is called directly, so a name one level above dirBase must fail with
        // RemoteException.
        assertThrows(RemoteException.class, () -> servidor().enviarArquivo(bytes, "../" + dirBase.getName() + "-fora.bin"));
    }

    @Test
    public void enviaImagemComCadaNome() throws Exception {
        // A 30x20 image is expected as imagens/<name>.jpg, once per name, with the same size.
        ImageIcon imagem = new ImageIcon(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB));
        assertTrue(cliente.enviaImagem(imagem, new HashSet<String>(Arrays.asList("foto1", "foto2"))));
        for (String nome : new String[] { "foto1", "foto2" }) {
            BufferedImage gravada = ImageIO.read(new File(dirBase, "imagens/" + nome + ".jpg"));
            assertEquals(30, gravada.getWidth());
            assertEquals(20, gravada.getHeight());
        }
        // From imagens/, "../fora" still lands inside dirBase, so this refusal is about leaving
        // the image folder.
        assertThrows(RemoteException.class, () -> servidor().enviarImagem(imagem, new HashSet<String>(Arrays.asList("../fora"))));
    }

    @Test
    public void buscaImagemEnviada() {
        ImageIcon imagem = new ImageIcon(new BufferedImage(12, 34, BufferedImage.TYPE_INT_RGB));
        assertTrue(cliente.enviaImagem(imagem, new HashSet<String>(Arrays.asList("busca"))));
        ImageIcon recebida = cliente.buscaImagem("busca");
        assertEquals(12, recebida.getIconWidth());
        assertEquals(34, recebida.getIconHeight());
        // A name never sent yields null rather than an exception.
        assertNull(cliente.buscaImagem("nunca-enviada"));
        assertThrows(RemoteException.class, () -> servidor().buscarImagem("../fora"));
    }

    @Test
    public void enviaTextoDuasVezesGuardaAsDuas() throws Exception {
        assertTrue(cliente.enviaArquivo(new StringBuffer("primeira"), "nota.txt"));
        assertTrue(cliente.enviaArquivo(new StringBuffer("segunda"), "nota.txt"));
        // The second send must not overwrite the first file.
        assertEquals("primeira", new String(Files.readAllBytes(new File(dirBase, "nota.txt").toPath())));
        // The copy is expected as the name plus "-" and six digits, e.g. nota.txt-123456.
        File[] copias = dirBase.listFiles((dir, nome) -> nome.matches("nota\\.txt-\\d{6}"));
        assertEquals(1, copias.length);
        assertEquals("segunda", new String(Files.readAllBytes(copias[0].toPath())));
        assertThrows(RemoteException.class,
                () -> servidor().enviarArquivo(new StringBuffer("fora"), "../" + dirBase.getName() + "-nota.txt"));
    }

    @Test
    public void enviaBytesNaPastaDaChave() throws Exception {
        byte[] bytes = { 4, 5 };
        // "DIR_ARQUIVOS" is a key from the properties, so the file should end up in
        // dirBase/arquivos/b.bin.
        assertTrue(cliente.enviaArquivo(bytes, "DIR_ARQUIVOS", "b.bin", cliente.initClient()));
        assertArrayEquals(bytes, Files.readAllBytes(new File(dirBase, "arquivos/b.bin").toPath()));
    }

    @Test
    public void buscaArquivosPorPadraoPastaOuAusente() throws Exception {
        File lista = new File(dirBase, "lista");
        lista.mkdir();
        // Of these four files, the pattern rel*.txt should match only rel-1.txt and rel-2.txt.
        for (String nome : new String[] { "rel-1.txt", "rel-2.txt", "rel-3.csv", "outro.txt" }) {
            Files.write(new File(lista, nome).toPath(), nome.getBytes());
        }
        // Sorted, because the order of the listing is not part of the check.
        String[] nomes = Arrays.stream(cliente.buscaArquivo("lista/rel*.txt")).map(RemoteFile::getName).sorted()
                .toArray(String[]::new);
        assertArrayEquals(new String[] { "rel-1.txt", "rel-2.txt" }, nomes);
        // Two-argument form: folder and file name given apart.
        assertEquals("outro.txt", new String(cliente.buscaArquivo("lista/", "outro.txt")[0].getContent()));
        assertNull(cliente.buscaArquivo("lista/ausente.txt"));
        // The file outside dirBase really exists, so a null below shows refusal rather than
        // absence.
        Files.write(new File(dirBase.getParentFile(), dirBase.getName() + "-fora.txt").toPath(), "fora".getBytes());
        assertNull(cliente.buscaArquivo("../" + dirBase.getName() + "-fora.txt"));
        // The same path with a wildcard must be refused too.
        assertNull(cliente.buscaArquivo("../" + dirBase.getName() + "-fora*.txt"));
    }

    @Test
    public void moveArquivoCriandoAPasta() throws Exception {
        Files.write(new File(dirBase, "mover.txt").toPath(), "conteudo".getBytes());
        // The folder "destino" does not exist and must be created by the move.
        assertTrue(cliente.moveFile("mover.txt", "destino/movido.txt"));
        assertFalse(new File(dirBase, "mover.txt").exists());
        assertEquals("conteudo", new String(Files.readAllBytes(new File(dirBase, "destino/movido.txt").toPath())));
        // The source is gone after the first move, so a second move returns false.
        assertFalse(cliente.moveFile("mover.txt", "destino/outro.txt"));
        assertThrows(RemoteException.class, () -> servidor().moveFile("destino/movido.txt", "../" + dirBase.getName() + "-movido.txt"));
    }

    @Test
    public void imprimeRelatorioNaFilaPdf() throws Exception {
        // PDFs are counted before the job, because ~/PDF may already hold output from earlier
        // runs.
        int antes = contaPdfs();
        cliente.conectarEenviar(relatorio(), "PDF");
        esperaPdfAlemDe(antes);
    }

    @Test
    public void imprimeNotaNaFilaPdf() throws Exception {
        int antes = contaPdfs();
        assertTrue(cliente.conectarEenviar(new StringBuffer("Nota de teste"), "PDF"));
        // The note text is expected in /tmp/aux_nota.txt on this machine, since the server runs in
        // the same JVM.
        assertEquals("Nota de teste", new String(Files.readAllBytes(new File("/tmp/aux_nota.txt").toPath())));
        esperaPdfAlemDe(antes);
    }

    @Test
    public void imprimeNotasAoMesmoTempoCadaUmaComSeuTexto() throws Exception {
        int antes = contaPdfs();
        List<Thread> envios = new ArrayList<Thread>();
        // Three notes of 1, 2 and 3 pages, split by form feeds; if the jobs mixed up their text,
        // the newest page counts would not be exactly {1, 2, 3}.
        for (int paginas = 1; paginas <= 3; paginas++) {
            StringBuffer nota = new StringBuffer(String.join("\f", Collections.nCopies(paginas, "Nota")));
            envios.add(new Thread(() -> cliente.conectarEenviar(nota, "PDF")));
        }
        envios.forEach(Thread::start);
        for (Thread envio : envios) {
            envio.join();
        }
        // antes + 2 waits until at least three new PDFs exist, one per thread.
        esperaPdfAlemDe(antes + 2);
        Set<String> esperadas = new HashSet<String>(Arrays.asList("1", "2", "3"));
        // Polls for up to 60 s, because a PDF still being written reports "?" in place of its page
        // count.
        for (long fim = System.currentTimeMillis() + 60000; !paginasDasUltimas(3).equals(esperadas); Thread.sleep(200)) {
            assertTrue("pages of the new PDFs: " + paginasDasUltimas(3), System.currentTimeMillis() < fim);
        }
    }

    @Test
    public void imprimeEmFilaInexistente() throws Exception {
        try {
            // An unknown queue must raise RemoteException with the server's message, not return a
            // result.
            cliente.conectarEenviar(relatorio(), "FilaQueNaoExiste");
            fail();
        } catch (RemoteException ex) {
            assertEquals("Impressora FilaQueNaoExiste Inexistente", ex.getMessage());
        }
    }

    private static GerenciadorRmi servidor() {
        // Gets the remote interface straight from the connection, without the client's wrapper
        // methods.
        return (GerenciadorRmi) cliente.initClient().getGlobal(GerenciadorRmi.class);
    }

    private static JasperPrint relatorio() throws Exception {
        // Compiles the report from its UTF-8 bytes and fills it with no parameters and a
        // JREmptyDataSource, which gives one empty record.
        return JasperFillManager.fillReport(JasperCompileManager.compileReport(
                new ByteArrayInputStream(RELATORIO.getBytes("UTF-8"))), new HashMap<String, Object>(), new JREmptyDataSource());
    }

    private static int contaPdfs() {
        String[] pdfs = SAIDA_PDF.list((dir, nome) -> nome.endsWith(".pdf"));
        // list returns null when ~/PDF does not exist, which counts as zero.
        return pdfs == null ? 0 : pdfs.length;
    }

    /** Page count of each of the n newest PDFs, "?" while one is still being written. */
    private static Set<String> paginasDasUltimas(int n) throws Exception {
        File[] pdfs = SAIDA_PDF.listFiles((dir, nome) -> nome.endsWith(".pdf"));
        // Newest first by modification time; callers wait until at least n new PDFs exist, so
        // indexes 0..n-1 are present.
        Arrays.sort(pdfs, Comparator.comparingLong(File::lastModified).reversed());
        Set<String> paginas = new HashSet<String>();
        for (int i = 0; i < n; i++) {
            // Read as ISO-8859-1 so each byte maps to one character; the first "/Count N" found is
            // taken as the page count.
            Matcher count = Pattern.compile("/Count (\\d+)").matcher(new String(Files.readAllBytes(pdfs[i].toPath()), "ISO-8859-1"));
            paginas.add(count.find() ? count.group(1) : "?");
        }
        return paginas;
    }

    /** The print system finishes a job on its own time: waits up to a minute for it. */
    private static void esperaPdfAlemDe(int antes) throws InterruptedException {
        // The condition is checked before each 200 ms sleep, so it returns at once if a new PDF is
        // already there.
        for (long fim = System.currentTimeMillis() + 60000; contaPdfs() <= antes; Thread.sleep(200)) {
            assertTrue("no new PDF in " + SAIDA_PDF, System.currentTimeMillis() < fim);
        }
    }
}
