package es.renmedex.security.managers;

import es.renmedex.security.interfaces.CertificateManager;
import es.renmedex.security.managers.windowsmy.GraphicWindowsMYCertificateManager;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Gestor de un certificado elegido en dialogos: primero el soporte ("tarjeta", "windows" o
 * "software"); para "tarjeta" el PIN y uno de los certificados de la tarjeta, y para los otros
 * uno de los certificados del almacen Windows-MY.
 */
public class GraphicPKCS11PKCS12CertificateManager implements CertificateManager {
	private String soporte;
	private String passwordP12;
	/** Gestor del certificado elegido */
	private CertificateManager elegido;

	public GraphicPKCS11PKCS12CertificateManager() throws Exception {
		soporte = (String) JOptionPane.showInputDialog(null, "Seleccione el soporte del certificado",
				"Soporte", JOptionPane.QUESTION_MESSAGE, null, new String[] { "tarjeta", "windows",
						"software" }, "tarjeta");
		if ("tarjeta".equals(soporte)) {
			JPasswordField campo = new JPasswordField();
			JOptionPane.showConfirmDialog(null, campo, "PIN de la tarjeta",
					JOptionPane.OK_CANCEL_OPTION);
			passwordP12 = new String(campo.getPassword());

			// Se inicia sesion en las tarjetas para listar sus certificados
			NuevaFirma firma = new NuevaFirma();
			firma.ini(null, passwordP12);
			firma.iniEnvio();
			firma.preparaFirma(null, passwordP12);
			Vector nombres = new Vector();
			Enumeration sesiones = NuevaFirma.getHtSessions().elements();
			while (sesiones.hasMoreElements()) {
				nombres.addAll(Collections.list(((KeyStore) sesiones.nextElement()).aliases()));
			}
			String nombre = (String) JOptionPane.showInputDialog(null,
					"Seleccione el certificado", "Certificados de la tarjeta",
					JOptionPane.QUESTION_MESSAGE, null, nombres.toArray(), null);
			elegido = new BasicPKCS11CertificateManager(nombre, passwordP12);
		} else {
			elegido = new GraphicWindowsMYCertificateManager();
		}
	}

	public String getSoporte() {
		return soporte;
	}

	public String getPasswordP12() {
		return passwordP12;
	}

	public String getCertificateName() {
		return elegido.getCertificateName();
	}

	public X509Certificate getCertificate() throws Exception {
		return elegido.getCertificate();
	}

	public byte[] sign(byte[] data) throws Exception {
		return elegido.sign(data);
	}
}
