package es.renmedex.security.managers;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Firma con un certificado de tarjeta (PKCS#11). Las librerias PKCS#11 que se cargan se leen de
 * la propiedad del sistema {@link #LIBRERIAS}, separadas por File.pathSeparator.
 */
public class NuevaFirma extends NuevaFirmaSoftware {
	/** Propiedad del sistema con las librerias PKCS#11 */
	public static final String LIBRERIAS = "es.renmedex.pkcs11.librerias";

	/** Providers PKCS#11, por libreria */
	private static Hashtable htProviders = new Hashtable();
	/** Almacenes de las tarjetas con sesion iniciada, por libreria */
	private static Hashtable htSessions = new Hashtable();

	/**
	 * Inicializa la firma: crea, una sola vez, un provider SunPKCS11 por cada libreria.
	 * 
	 * @param nombre
	 *            nombre del certificado.
	 * @param pin
	 *            PIN de la tarjeta.
	 */
	public void ini(String nombre, String pin) {
		ini(nombre);
		if (htProviders.size() == 0) {
			String[] librerias = System.getProperty(LIBRERIAS, "").split(File.pathSeparator);
			for (int i = 0; i < librerias.length; i++) {
				if (librerias[i].length() > 0) {
					htProviders.put(librerias[i], Security.getProvider("SunPKCS11").configure(
							"--name=Omel" + i + "\nlibrary=" + librerias[i] + "\n"));
				}
			}
		}
	}

	/**
	 * Comienzo de un envio: se anaden los providers PKCS#11 para que la firma los encuentre.
	 */
	public void iniEnvio() {
		super.iniEnvio();
		Enumeration providers = htProviders.elements();
		while (providers.hasMoreElements()) {
			Security.addProvider((Provider) providers.nextElement());
		}
	}

	/**
	 * Inicia sesion en las tarjetas con el PIN y prepara la clave privada del certificado.
	 * 
	 * @param nombre
	 *            nombre (alias) del certificado.
	 * @param pin
	 *            PIN de la tarjeta.
	 * @return si se ha preparado la firma.
	 */
	public boolean preparaFirma(String nombre, String pin) throws Exception {
		Enumeration librerias = htProviders.keys();
		while (librerias.hasMoreElements()) {
			Object libreria = librerias.nextElement();
			KeyStore ks = KeyStore.getInstance("PKCS11", (Provider) htProviders.get(libreria));
			ks.load(null, pin.toCharArray());
			htSessions.put(libreria, ks);
			if (ks.isKeyEntry(nombre)) {
				prepara(nombre, ks, null);
				return true;
			}
		}
		return false;
	}

	public static Hashtable getHtProviders() {
		return htProviders;
	}

	public static void setHtProviders(Hashtable htProviders) {
		NuevaFirma.htProviders = htProviders;
	}

	public static Hashtable getHtSessions() {
		return htSessions;
	}

	public static void setHtSessions(Hashtable htSessions) {
		NuevaFirma.htSessions = htSessions;
	}
}
