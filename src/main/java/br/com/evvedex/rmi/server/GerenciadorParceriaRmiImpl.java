/*
 * Serves files, JPEG images and print jobs to remote callers, storing and reading files under a
 * base directory taken from configuration. Each caller-supplied file name goes through naPasta,
 * which resolves it against a folder and rejects any path whose parent falls outside that folder.
 * The overloads that take a directory delegate to the single-name versions. Printers are looked up
 * once in the constructor, so the report-printing imprimir only accepts printer names known at
 * startup.
 */
package br.com.evvedex.rmi.server;

import br.com.evvedex.rmi.GerenciadorRmi;
import br.com.evvedex.rmi.util.RemoteFile;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

@SuppressWarnings("serial")
public class GerenciadorParceriaRmiImpl extends UnicastRemoteObject
		implements GerenciadorRmi {

	private String dirBase = null;
	private String dirImagens = null;
	/**
	 * Snapshot of print services taken at construction; printers installed later are not seen by
	 * the report imprimir.
	 */
	private PrintService[] impressoras = null;
	private Properties props;

	public GerenciadorParceriaRmiImpl(Properties props) throws RemoteException {
		super();
		this.props = props;
		// DIR_BASE and DIR_IMAGENS are required keys; the image folder is the base with
		// DIR_IMAGENS appended directly, with no separator inserted.
		dirBase = props.getProperty("DIR_BASE").trim();
		dirImagens = dirBase.concat(props.getProperty("DIR_IMAGENS").trim());
		impressoras = PrinterJob.lookupPrintServices();
	}

	@Override
	public void enviarImagem(ImageIcon img, Set imageNames) throws RemoteException {
		// The icon is redrawn into an RGB buffer so ImageIO has a BufferedImage to encode as JPG.
		BufferedImage buffer = new BufferedImage(img.getIconWidth(), img
				.getIconHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = buffer.createGraphics();
		g.drawImage(img.getImage(), 0, 0, null);

		try {
			Iterator iterNames = imageNames.iterator();
			String nmArquivo = null;

			// The same picture is written once per name, each as name plus ".jpg"; an IOException
			// stops the loop, so names after the failing one get no file.
			while (iterNames.hasNext()) {
				nmArquivo = iterNames.next().toString();
				System.out.println("Criando arquivo " + nmArquivo + "...");
				ImageIO.write(buffer, "JPG", naPasta(dirImagens, nmArquivo + ".jpg"));
			}
		} catch (IOException ioex) {
			throw new RemoteException("Erro ao criar arquivo", ioex);
		}
	}

	/**
	 * Returns null rather than throwing when no matching .jpg exists in the image folder.
	 */
	public ImageIcon buscarImagem(String nmImagem) throws RemoteException {
		File file = naPasta(dirImagens, nmImagem + ".jpg");

		if (file.exists()) {
			return new ImageIcon(file.getAbsolutePath());
		} else {
			return null;
		}
	}

	@Override
	public void imprimir(JasperPrint jasperPrint, String endImpressora)
			throws Exception {
		System.out.println("Arquivo recebido!");
		boolean achouImpressora = false;
		System.out.println("Verifica existência da impressora...");
		// Matches the exact service name, so "HP" does not match a printer named "hp".
		for (int i = 0; i < impressoras.length; i++) {
			if (endImpressora.equals(impressoras[i].getName())) {
				achouImpressora = true;
				break;
			}
		}
		if (!achouImpressora) {
			throw new RemoteException("Impressora " + endImpressora
					+ " Inexistente");
		}
		System.out.println("Verificando arquivo...");
		JRPrintServiceExporter exporter = new JRPrintServiceExporter();
		exporter.setParameter(JRPrintServiceExporterParameter.JASPER_PRINT,
				jasperPrint);
		// The exporter selects the printer through this PrinterName attribute, not through the
		// entry found above.
		PrintServiceAttributeSet serviceAttributeSet = new HashPrintServiceAttributeSet();
		serviceAttributeSet.add(new PrinterName(endImpressora, Locale
				.getDefault()));
		exporter.setParameter(
				JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET,
				serviceAttributeSet);
		exporter.exportReport();
		System.out.println("Arquivo Impresso!");
	}

	@Override
	public synchronized void imprimir(StringBuffer buffer, String endImpressora)
			throws Exception {
		System.out.println("Arquivo recebido!");
		String nmArquivo = "/tmp/aux_nota.txt";

		System.out.println("Verificando arquivo...");
		PrintWriter out = null;

		try {
			out = new PrintWriter(new FileWriter(new File(nmArquivo)));
			out.print(buffer.toString());
			out.close();
		} catch (IOException ex) {
			throw new IOException("Erro ao criar arquivo!!", ex);
		}

		Runtime rt = Runtime.getRuntime();
		// Printer name passed as a single argument so it cannot add extra options;
		// waits for lpr to take the file before the next note overwrites it
		rt.exec(new String[] { "lpr", "-P" + endImpressora, nmArquivo }).waitFor();
		System.out.println("Arquivo Impresso!");
	}

	@Override
	public void enviarArquivo(StringBuffer buffer, String nmArquivo)
			throws IOException, RemoteException {
		File file = naPasta(dirBase + System.getProperty("file.separator"), nmArquivo);
		if (file.exists()) {
			// An existing file is kept and the new one gets a time suffix: "nota.txt" at 14:30:15
			// becomes "nota.txt-023015", since "hh" is the 12-hour field; two writes in the same
			// second hit the same name.
			SimpleDateFormat dataForm = new SimpleDateFormat("hhmmss");
			file = new File(file.getPath() + "-" + dataForm.format(new Date()));
		}
		FileWriter fwrite = new FileWriter(file);

		fwrite.write(buffer.toString());

		fwrite.flush();
		fwrite.close();
	}

	@Override
	public RemoteFile[] buscarArquivo(String nmArquivo)
			throws FileNotFoundException, RemoteException {
		System.out.println("Nome do arquivo recebido:" + nmArquivo);
		// A wildcard name is split at its first and last '*': for "nota*.txt" the filter keeps
		// names starting with "nota" and ending with ".txt"; text between two stars is ignored.
		if (nmArquivo.contains("*")) {
			File fileTemp = naPasta(dirBase, nmArquivo);
			final String nmFile = fileTemp.getName();

			fileTemp = fileTemp.getParentFile();

			// If the wildcard path has no existing parent directory, control falls through to the
			// plain single-file lookup below.
			if (fileTemp.isDirectory()) {
				File[] arquivos = fileTemp.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						return (pathname.getName().startsWith(nmFile.substring(0,
								nmFile.indexOf("*"))) && pathname.getName()
								.endsWith(
										nmFile.substring(nmFile
												.lastIndexOf("*") + 1)));
					}
				});
				ArrayList<RemoteFile> lstArquivos = new ArrayList<RemoteFile>();
				FileInputStream fin;

				try {

					for (File file : arquivos) {
						fin = new FileInputStream(file);
						byte[] fileContent = new byte[(int) file.length()];
						// Read in the bytes
						fin.read(fileContent);

						// Close and return data
						fin.close();
						System.out.println("Encontrou, vai adicionar:"
								+ file.getName());
						lstArquivos.add(new RemoteFile(fileContent, file
								.getName()));
					}
				} catch (IOException ex) {
					System.out.println("Erro ao carregar arquivo.");
					ex.printStackTrace();
				}
				System.out.println("arquivos encontrados:"
						+ lstArquivos.size());
				RemoteFile[] itens = lstArquivos
						.toArray(new RemoteFile[] {});
				System.out.println("arquivos retornados:"
						+ itens.length);
				return itens;

			}
		}
		File file = naPasta(dirBase, nmArquivo);

		FileInputStream fin;

		// A missing file or a read error yields null, not an empty array.
		if (file.exists()) {
			try {
				fin = new FileInputStream(file);
				byte[] fileContent = new byte[(int) file.length()];
				// Read in the bytes
				fin.read(fileContent);

				// Close and return data
				fin.close();
				return new RemoteFile[] { new RemoteFile(fileContent,
						file.getName()) };
			} catch (IOException ex) {
				System.out.println("Erro ao carregar arquivo.");
				ex.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public void enviarArquivo(byte[] bytes, String diretorio, String nmArquivo)
			throws IOException, RemoteException {
		if (diretorio != null) {
			// Here diretorio is a property key whose configured value is prefixed to the name,
			// unlike buscarArquivo(diretorio, nmArquivo), which prefixes diretorio itself.
			enviarArquivo(bytes, props.getProperty(diretorio) + nmArquivo);
		} else {
			enviarArquivo(bytes, nmArquivo);
		}
	}

	@Override
	public void enviarArquivo(byte[] bytes, String nmArquivo)
			throws IOException, RemoteException {
		File file = naPasta(dirBase + System.getProperty("file.separator"), nmArquivo);
		// mkdirs returns true only when it created directories, so permissions are opened to all
		// users only for newly made folders.
		if(file.getParentFile().mkdirs()){
			file.getParentFile().setWritable(true, false);
			file.setWritable(true, false);
		}

		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(file));
		out.write(bytes);
		out.flush();
		out.close();
	}

	@Override
	public RemoteFile[] buscarArquivo(String diretorio, String nmArquivo)
			throws FileNotFoundException, RemoteException {
		if (diretorio != null) {
			return buscarArquivo(diretorio + nmArquivo);
		} else {
			return buscarArquivo(nmArquivo);
		}
	}

	@Override
	public boolean moveFile(String srcFile, String dstFile) throws IOException {
		File arquivoOrigem = naPasta(dirBase, srcFile);
		File arquivoDestino = naPasta(dirBase, dstFile);

		// Missing destination folders are created so renameTo can succeed; its boolean result is
		// returned as-is rather than raising an error.
		if (!arquivoDestino.getParentFile().exists()) {
			arquivoDestino.getParentFile().mkdirs();
		}

		return arquivoOrigem.renameTo(arquivoDestino);
	}

	/**
	 * Confines a name to a folder by normalizing pasta plus name: with pasta "/dados/" and name
	 * "../x" the path becomes "/x", whose parent "/" does not start with "/dados", so a
	 * RemoteException is thrown.
	 */
	private File naPasta(String pasta, String nmArquivo) throws RemoteException {
		Path base = Paths.get(pasta);
		Path caminho = Paths.get(pasta + nmArquivo).toAbsolutePath().normalize();
		if (!caminho.getParent().startsWith(base.toAbsolutePath().normalize())) {
			throw new RemoteException("Arquivo " + nmArquivo + " fora da pasta " + base);
		}
		return caminho.toFile();
	}
}
