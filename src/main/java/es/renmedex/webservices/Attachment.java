package es.renmedex.webservices;

import java.io.InputStream;

/**
 * Clase que sirve de contenedor para un attachment.
 */
public class Attachment {
	private InputStream stream;
	private String contentType;

	/**
	 * Constructor que sirve de contenedor para un attachment, que genera un
	 * attachment de contenido de tipo "application/octet-stream".
	 * 
	 * @param stream
	 *            datos del attachment
	 */
	public Attachment(InputStream stream) {
		// Defaults to the generic binary type, so an attachment built without a type still carries
		// one.
		this(stream, "application/octet-stream");
	}

	/**
	 * Constructor que sirve de contenedor para un attachment. Permite
	 * especificar el contenido del attachment
	 * 
	 * @param stream
	 *            datos del attachment
	 * @param contentType
	 *            tipo de contenido del attachment
	 * */
	public Attachment(InputStream stream, String contentType) {
		// The stream is stored as given and never read here, so whoever reads it first consumes
		// it.
		this.stream = stream;
		this.contentType = contentType;
	}

	/**
	 * Metodo que devolvera datos del attachment.
	 * 
	 * @return InputStream datos del attachment
	 * */
	public InputStream getInputStream() {
		return stream;
	}

	/**
	 * Metodo que devolvera el tipo de contenido del attachment.
	 * 
	 * @return String tipo de contenido del attachment
	 * */
	public String getContentType() {
		return contentType;
	}
}
