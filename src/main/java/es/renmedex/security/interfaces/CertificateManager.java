package es.renmedex.security.interfaces;

import java.security.cert.X509Certificate;

/**
 * Interfaz de los gestores de certificados con los que se firma una peticion.
 */
public interface CertificateManager {
	/**
	 * Nombre (alias) del certificado.
	 * 
	 * @return nombre del certificado.
	 */
	String getCertificateName();

	/**
	 * Certificado que se incluye en el KeyInfo de la firma.
	 * 
	 * @return certificado X509.
	 */
	X509Certificate getCertificate() throws Exception;

	/**
	 * Firma RSA-SHA1 de los datos con la clave privada del certificado.
	 * 
	 * @param data
	 *            datos a firmar.
	 * @return firma.
	 */
	byte[] sign(byte[] data) throws Exception;
}
