package es.renmedex.security.managers;

/**
 * Gestor de un certificado, por su nombre, del almacen personal de Windows (Windows-MY); el
 * mismo que {@link WindowsSoftwareCertificateManager}.
 */
public class BasicSoftwareCertificateManager extends WindowsSoftwareCertificateManager {
	/**
	 * @param certificateName
	 *            nombre (alias) del certificado en el almacen.
	 */
	public BasicSoftwareCertificateManager(String certificateName) {
		super(certificateName);
	}
}
