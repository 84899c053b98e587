package es.renmedex.security.managers;

import java.util.Hashtable;

/**
 * Hilo que se arranca una vez por JVM y guarda los datos de firma comunes a todos los servicios:
 * providers, sesiones, PINs y claves de firma, por nombre de certificado.
 */
public class ThreadDatos extends Thread {
	private static boolean iniciado = false;
	private static String nombreCertificado = null;

	private static Hashtable htProviders = new Hashtable();
	private static Hashtable htSessions = new Hashtable();
	private static Hashtable htPIN = new Hashtable();
	private static Hashtable htSignatureKey = new Hashtable();

	public ThreadDatos() {
		setDaemon(true);
	}

	/**
	 * Mantiene vivo el hilo de los datos mientras viva la JVM.
	 */
	public void run() {
		try {
			synchronized (this) {
				wait();
			}
		} catch (InterruptedException e) {
			iniciado = false;
		}
	}

	public static boolean isIniciado() {
		return iniciado;
	}

	public static void setIniciado(boolean iniciado) {
		ThreadDatos.iniciado = iniciado;
	}

	/**
	 * Nombre del ultimo certificado preparado para firmar.
	 */
	public static String getNombreCertificado() {
		return nombreCertificado;
	}

	public static void setNombreCertificado(String nombreCertificado) {
		ThreadDatos.nombreCertificado = nombreCertificado;
	}

	public static Hashtable getHtProviders() {
		return htProviders;
	}

	public static void setHtProviders(Hashtable htProviders) {
		ThreadDatos.htProviders = htProviders;
	}

	public static Hashtable getHtSessions() {
		return htSessions;
	}

	public static void setHtSessions(Hashtable htSessions) {
		ThreadDatos.htSessions = htSessions;
	}

	public static Hashtable getHtPIN() {
		return htPIN;
	}

	public static void setHtPIN(Hashtable htPIN) {
		ThreadDatos.htPIN = htPIN;
	}

	public static Hashtable getHtSignatureKey() {
		return htSignatureKey;
	}

	public static void setHtSignatureKey(Hashtable htSignatureKey) {
		ThreadDatos.htSignatureKey = htSignatureKey;
	}
}
