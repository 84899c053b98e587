package es.renmedex.security.managers;

import es.renmedex.security.interfaces.CertificateManager;

import java.security.cert.X509Certificate;

/**
 * Gestor de un certificado (su alias) de un PKCS#12 dado por su ruta o por sus bytes, con su
 * contrasena.
 */
public class ParametrizedSoftwareCertificateManager implements CertificateManager {
	private String certificateName;
	private String path;
	private byte[] bytesCertificate;
	private String passwordP12;

	/**
	 * @param certificateName
	 *            alias del certificado.
	 * @param path
	 *            ruta del PKCS#12.
	 * @param passwordP12
	 *            contrasena del PKCS#12.
	 */
	public ParametrizedSoftwareCertificateManager(String certificateName, String path,
			String passwordP12) {
		this.certificateName = certificateName;
		this.path = path;
		this.passwordP12 = passwordP12;
	}

	/**
	 * @param certificateName
	 *            alias del certificado.
	 * @param bytesCertificate
	 *            contenido del PKCS#12.
	 * @param passwordP12
	 *            contrasena del PKCS#12.
	 */
	public ParametrizedSoftwareCertificateManager(String certificateName, byte[] bytesCertificate,
			String passwordP12) {
		this.certificateName = certificateName;
		this.bytesCertificate = bytesCertificate;
		this.passwordP12 = passwordP12;
	}

	public String getCertificateName() {
		return certificateName;
	}

	public String getPath() {
		return path;
	}

	public byte[] getBytesCertificate() {
		return bytesCertificate;
	}

	public String getPasswordP12() {
		return passwordP12;
	}

	public X509Certificate getCertificate() throws Exception {
		return prepara().getCertificado();
	}

	public byte[] sign(byte[] data) throws Exception {
		return prepara().signData(data);
	}

	private NuevaFirmaSoftware prepara() throws Exception {
		NuevaFirmaSoftware firma = new NuevaFirmaSoftware();
		if (bytesCertificate != null) {
			firma.preparaFirma(certificateName, bytesCertificate, passwordP12);
		} else {
			firma.preparaFirma(certificateName, path, passwordP12);
		}
		return firma;
	}
}
