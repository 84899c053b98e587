import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import es.renmedex.security.managers.ParametrizedSoftwareCertificateManager;
import es.renmedex.security.managers.RemoteCertificateManager;
import es.renmedex.webservices.OmelWebService;

/**
 * Ejemplo de llamada a un servicio OMEL, sin firmar o firmada con un PKCS#12 (o con un firmante
 * remoto sobre su clave), que imprime la respuesta.
 * Uso: Ejemplo endPoint servicio parametros.xml [certificado.p12 contrasena alias [remoto]]
 */
public class Ejemplo {
	public static void main(String[] args) throws Exception {
		OmelWebService ws = new OmelWebService();
		ws.setEndPoint(args[0]);
		ws.setService(args[1]);
		ws.setParam(new FileInputStream(args[2]));
		if (args.length == 3) {
			ws.invoke();
		} else if (args.length == 6) {
			ws.signAndinvoke(new ParametrizedSoftwareCertificateManager(args[5], args[3], args[4]));
		} else {
			ws.signAndinvoke(new FirmanteRemoto(args[3], args[4], args[5]));
		}
		System.out.println(ws.getResponseMessage());
	}

	/** Firmante remoto: lo que firmaria el otro lado, aqui con la clave de un PKCS#12. */
	static class FirmanteRemoto implements RemoteCertificateManager {
		private KeyStore ks = KeyStore.getInstance("PKCS12");
		private String alias;
		private char[] contrasena;

		FirmanteRemoto(String p12, String contrasena, String alias) throws Exception {
			this.alias = alias;
			this.contrasena = contrasena.toCharArray();
			ks.load(new FileInputStream(p12), this.contrasena);
		}

		public String getCertificateName() {
			return alias;
		}

		public X509Certificate getCertificate() throws Exception {
			return (X509Certificate) ks.getCertificate(alias);
		}

		public byte[] sign(byte[] data) throws Exception {
			Signature firma = Signature.getInstance("SHA1withRSA");
			firma.initSign((PrivateKey) ks.getKey(alias, contrasena));
			firma.update(data);
			return firma.sign();
		}
	}
}
