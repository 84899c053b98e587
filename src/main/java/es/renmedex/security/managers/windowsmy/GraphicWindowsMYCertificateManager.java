package es.renmedex.security.managers.windowsmy;

import es.renmedex.security.managers.WindowsSoftwareCertificateManager;

import java.security.KeyStore;
import java.util.Collections;

import javax.swing.JOptionPane;

/**
 * Gestor de un certificado del almacen personal de Windows (Windows-MY) elegido en un dialogo
 * que lista los certificados del almacen.
 */
public class GraphicWindowsMYCertificateManager extends WindowsSoftwareCertificateManager {
	public GraphicWindowsMYCertificateManager() throws Exception {
		super(elegirCertificado());
	}

	private static String elegirCertificado() throws Exception {
		KeyStore ks = KeyStore.getInstance("Windows-MY");
		ks.load(null, null);
		return (String) JOptionPane.showInputDialog(null, "Seleccione el certificado",
				"Certificados de Windows", JOptionPane.QUESTION_MESSAGE, null,
				Collections.list(ks.aliases()).toArray(), null);
	}
}
