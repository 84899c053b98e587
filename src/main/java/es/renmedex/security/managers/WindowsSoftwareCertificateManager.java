package es.renmedex.security.managers;

import es.renmedex.security.interfaces.CertificateManager;

import java.security.cert.X509Certificate;

/**
 * Gestor de un certificado, por su nombre, del almacen personal de Windows (Windows-MY).
 */
public class WindowsSoftwareCertificateManager implements CertificateManager {
	private String certificateName;

	/**
	 * @param certificateName
	 *            nombre (alias) del certificado en el almacen.
	 */
	public WindowsSoftwareCertificateManager(String certificateName) {
		this.certificateName = certificateName;
	}

	public String getCertificateName() {
		return certificateName;
	}

	public X509Certificate getCertificate() throws Exception {
		return prepara().getCertificado();
	}

	public byte[] sign(byte[] data) throws Exception {
		return prepara().signData(data);
	}

	private NuevaFirmaSoftware prepara() throws Exception {
		NuevaFirmaSoftware firma = new NuevaFirmaSoftware();
		firma.preparaFirma(certificateName);
		return firma;
	}
}
