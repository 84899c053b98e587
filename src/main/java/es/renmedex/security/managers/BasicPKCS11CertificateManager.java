package es.renmedex.security.managers;

import es.renmedex.security.interfaces.CertificateManager;

import java.security.cert.X509Certificate;

/**
 * Gestor de un certificado de tarjeta (PKCS#11), por su nombre, con el PIN de la tarjeta.
 */
public class BasicPKCS11CertificateManager implements CertificateManager {
	private String certificateName;
	private String pin;

	/**
	 * @param certificateName
	 *            nombre (alias) del certificado en la tarjeta.
	 * @param pin
	 *            PIN de la tarjeta.
	 */
	public BasicPKCS11CertificateManager(String certificateName, String pin) {
		this.certificateName = certificateName;
		this.pin = pin;
	}

	public String getCertificateName() {
		return certificateName;
	}

	public String getPin() {
		return pin;
	}

	public X509Certificate getCertificate() throws Exception {
		return prepara().getCertificado();
	}

	public byte[] sign(byte[] data) throws Exception {
		return prepara().signData(data);
	}

	private NuevaFirma prepara() throws Exception {
		NuevaFirma firma = new NuevaFirma();
		firma.ini(certificateName, pin);
		firma.iniEnvio();
		firma.preparaFirma(certificateName, pin);
		return firma;
	}
}
