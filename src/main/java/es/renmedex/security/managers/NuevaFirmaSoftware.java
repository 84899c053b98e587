package es.renmedex.security.managers;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * Firma con un certificado software: del almacen personal de Windows (Windows-MY) o de un
 * PKCS#12 dado por su ruta o sus bytes.
 */
public class NuevaFirmaSoftware {
	/** Clave privada con la que se firma */
	private PrivateKey signatureKey_ = null;
	/** Certificado de la clave preparada */
	private X509Certificate certificado = null;

	/**
	 * Inicializa la firma con el certificado indicado.
	 * 
	 * @param nombre
	 *            nombre del certificado.
	 */
	public void ini(String nombre) {
		ThreadDatos.setNombreCertificado(nombre);
	}

	/**
	 * Comienzo de un envio: se olvida la clave de un envio anterior.
	 */
	public void iniEnvio() {
		signatureKey_ = null;
		certificado = null;
	}

	/**
	 * Prepara la clave privada del certificado del almacen Windows-MY.
	 * 
	 * @param nombre
	 *            nombre (alias) del certificado.
	 */
	public void preparaFirma(String nombre) throws Exception {
		KeyStore ks = KeyStore.getInstance("Windows-MY");
		ks.load(null, null);
		prepara(nombre, ks, null);
	}

	/**
	 * Prepara la clave privada del certificado de un fichero PKCS#12.
	 * 
	 * @param nombre
	 *            nombre (alias) del certificado.
	 * @param path
	 *            ruta del PKCS#12.
	 * @param password
	 *            contrasena del PKCS#12.
	 */
	public void preparaFirma(String nombre, String path, String password) throws Exception {
		preparaFirma(nombre, new FileInputStream(path), password);
	}

	/**
	 * Prepara la clave privada del certificado de un PKCS#12 dado por sus bytes.
	 * 
	 * @param nombre
	 *            nombre (alias) del certificado.
	 * @param bytes
	 *            contenido del PKCS#12.
	 * @param password
	 *            contrasena del PKCS#12.
	 */
	public void preparaFirma(String nombre, byte[] bytes, String password) throws Exception {
		preparaFirma(nombre, new ByteArrayInputStream(bytes), password);
	}

	private void preparaFirma(String nombre, InputStream in, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		prepara(nombre, ks, password.toCharArray());
	}

	/**
	 * Toma del almacen la clave privada y el certificado del nombre dado.
	 */
	protected void prepara(String nombre, KeyStore ks, char[] password) throws Exception {
		signatureKey_ = (PrivateKey) ks.getKey(nombre, password);
		certificado = (X509Certificate) ks.getCertificate(nombre);
		ThreadDatos.setNombreCertificado(nombre);
	}

	/**
	 * Firma SHA1withRSA de los datos con la clave preparada.
	 * 
	 * @param data
	 *            datos a firmar.
	 * @return firma.
	 */
	public byte[] signData(byte[] data) throws Exception {
		Signature firma = Signature.getInstance("SHA1withRSA");
		firma.initSign(signatureKey_);
		firma.update(data);
		return firma.sign();
	}

	public PrivateKey getSignatureKey_() {
		return signatureKey_;
	}

	public void setSignatureKey_(PrivateKey signatureKey_) {
		this.signatureKey_ = signatureKey_;
	}

	public X509Certificate getCertificado() {
		return certificado;
	}
}
