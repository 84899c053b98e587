/*
 * Stand-in del almacen personal de certificados de Windows, que aqui no existe: provider JCA que
 * registra el tipo de KeyStore "Windows-MY" sobre el fichero PKCS#12 que nombra la propiedad
 * windowsmy.p12, con la contrasena de windowsmy.password. Lo registran los tests y las pruebas
 * del README con Security.addProvider; la libreria nunca.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class WindowsMY extends Provider {
	public WindowsMY() {
		super("WindowsMY", "1.0", "Almacen Windows-MY sobre un PKCS#12");
		put("KeyStore.Windows-MY", Almacen.class.getName());
	}

	public static class Almacen extends KeyStoreSpi {
		private Hashtable claves = new Hashtable();
		private Hashtable certificados = new Hashtable();

		/**
		 * Ignores the given stream and password and loads the PKCS#12 file named by windowsmy.p12,
		 * unlike the real Windows-MY store, which reads the Windows personal certificate store.
		 */
		public void engineLoad(InputStream in, char[] password) throws IOException {
			char[] clave = System.getProperty("windowsmy.password").toCharArray();
			try (InputStream fichero = new FileInputStream(System.getProperty("windowsmy.p12"))) {
				KeyStore p12 = KeyStore.getInstance("PKCS12");
				p12.load(fichero, clave);
				for (String alias : Collections.list(p12.aliases())) {
					claves.put(alias, p12.getKey(alias, clave));
					certificados.put(alias, p12.getCertificate(alias));
				}
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		public Key engineGetKey(String alias, char[] password) {
			return (Key) claves.get(alias);
		}

		public Certificate engineGetCertificate(String alias) {
			return (Certificate) certificados.get(alias);
		}

		public Enumeration<String> engineAliases() {
			return certificados.keys();
		}

		public boolean engineContainsAlias(String alias) {
			return certificados.containsKey(alias);
		}

		public int engineSize() {
			return certificados.size();
		}

		public boolean engineIsKeyEntry(String alias) {
			return claves.containsKey(alias);
		}

		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		/**
		 * Throws here, while the real Windows-MY store returns the chain of a key entry.
		 */
		public Certificate[] engineGetCertificateChain(String alias) {
			throw new UnsupportedOperationException();
		}

		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		public void engineStore(OutputStream out, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
