/*
 * Tests signing with Windows-MY keys, first by store name, then through two managers whose
 * constructors open dialogs. dialogo builds the manager on its own thread while this thread finds
 * each shown JOptionPane, enters the next answer and clicks OK.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.security.Security;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import es.renmedex.security.interfaces.CertificateManager;
import es.renmedex.security.managers.BasicSoftwareCertificateManager;
import es.renmedex.security.managers.GraphicPKCS11PKCS12CertificateManager;
import es.renmedex.security.managers.WindowsSoftwareCertificateManager;
import es.renmedex.security.managers.windowsmy.GraphicWindowsMYCertificateManager;

/** Firma con el almacen Windows-MY, por nombre y en dialogos (trabajos 6 y 7). */
public class WindowsTest {
	@BeforeClass
	public static void arrancar() throws Exception {
		OmelWebServiceTest.arrancarServidor();
		// Runs once before every test, so each manager built below can obtain a Windows-MY key
		// store.
		Security.addProvider(new WindowsMY());
	}

	@Test
	public void firmaPorNombreDelAlmacen() {
		FirmaSoftwareTest.firmaVerificada(new BasicSoftwareCertificateManager("cliente"));
		FirmaSoftwareTest.firmaVerificada(new WindowsSoftwareCertificateManager("cliente"));
	}

	@Test
	public void firmaConCertificadoElegidoEnElDialogo() throws Exception {
		FirmaSoftwareTest.firmaVerificada(dialogo(GraphicWindowsMYCertificateManager::new, "cliente"));
	}

	@Test
	public void firmaConSoporteWindowsElegidoEnElDialogo() throws Exception {
		FirmaSoftwareTest.firmaVerificada(
				dialogo(GraphicPKCS11PKCS12CertificateManager::new, "windows", "cliente"));
	}

	/** Crea el gestor y contesta sus dialogos, uno tras otro, con las respuestas dadas. */
	static CertificateManager dialogo(Callable<CertificateManager> gestor, String... respuestas)
			throws Exception {
		FutureTask<CertificateManager> tarea = new FutureTask<>(gestor);
		// The separate thread leaves this one free to answer the dialogs; tarea.get() below waits
		// for the built manager.
		new Thread(tarea).start();
		for (String respuesta : respuestas) {
			JOptionPane panel = null;
			// Polls every 100 ms with no time limit; a later showing window without a JOptionPane
			// resets panel to null, so only the last showing window's pane counts.
			while (panel == null) {
				Thread.sleep(100);
				for (Window ventana : Window.getWindows()) {
					if (ventana.isShowing()) {
						panel = (JOptionPane) buscar(ventana, JOptionPane.class, null);
					}
				}
			}
			JOptionPane abierto = panel;
			// Edits and the OK click run on the event dispatch thread, and invokeAndWait holds the
			// next answer back until the click is done.
			SwingUtilities.invokeAndWait(() -> {
				JComboBox lista = (JComboBox) buscar(abierto, JComboBox.class, null);
				if (lista != null) {
					lista.setSelectedItem(respuesta);
				} else {
					((JTextField) buscar(abierto, JTextField.class, null)).setText(respuesta);
				}
				((JButton) buscar(abierto, JButton.class, UIManager.getString("OptionPane.okButtonText"))).doClick();
			});
		}
		// A constructor failure comes back wrapped in ExecutionException.
		return tarea.get();
	}

	static Component buscar(Component componente, Class tipo, String texto) {
		// Depth-first search that returns the first match; a non-null texto only works for
		// JButton, because the component is then cast to read its label.
		if (tipo.isInstance(componente)
				&& (texto == null || texto.equals(((JButton) componente).getText()))) {
			return componente;
		}
		if (componente instanceof Container) {
			for (Component hijo : ((Container) componente).getComponents()) {
				Component encontrado = buscar(hijo, tipo, texto);
				if (encontrado != null) {
					return encontrado;
				}
			}
		}
		return null;
	}
}
