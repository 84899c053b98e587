package es.renmedex.webservices;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Authenticator que responde al proxy con su usuario y contrasena.
 */
public class ProxyAuthenticator extends Authenticator {
	private String user;
	private String pass;

	/**
	 * @param user
	 *            usuario del proxy.
	 * @param pass
	 *            contrasena del proxy.
	 */
	public ProxyAuthenticator(String user, String pass) {
		this.user = user;
		this.pass = pass;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, pass.toCharArray());
	}
}
