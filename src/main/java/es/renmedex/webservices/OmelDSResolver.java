package es.renmedex.webservices;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

/**
 * Clase que implementa un utils Resolver
 * */
public class OmelDSResolver extends ResourceResolverSpi {
	/** Contenido */
	private String content;

	/**
	 * Constructor que genera un resolver (apache org xml security
	 * ResourceResolverSpi).
	 * 
	 * @param content
	 *            Contenido a devolver cuando se invoque a esta clase.
	 */
	public OmelDSResolver(String content) {
		this.content = content;
	}

	/**
	 * Resuelve la referencia devolviendo el contenido.
	 * 
	 * @param attr
	 *            Atributo con la URI.
	 * @param baseURI
	 *            URI base.
	 * @return XMLSignatureInput.
	 */
	public XMLSignatureInput engineResolve(Attr attr, String baseURI) throws ResourceResolverException {
		try {
			// Every accepted reference yields the same stored content as UTF-8 bytes, whatever its
			// URI says; only the canResolve methods decide which references reach this.
			ByteArrayInputStream resource = new ByteArrayInputStream(content.getBytes("UTF-8"));
			return new XMLSignatureInput(resource);
		} catch (IOException ex) {
			// getBytes("UTF-8") is why IOException must be caught: UTF-8 is always supported, so
			// this is not expected to run.
			throw new ResourceResolverException("empty", attr.getBaseURI(), baseURI);
		}
	}

	/**
	 * Comprueba si se puede invocar la clase.
	 * 
	 * @param uri
	 *            Atributo con la URI.
	 * @param base
	 *            URI base.
	 * @return Si se puede invocar la clase.
	 */
	public boolean engineCanResolve(Attr uri, String base) {

		if (uri == null) {
			return false;
		}

		String referenceURI = uri.getNodeValue();
		// Prefix match: "#DS-OMEL" and "#DS-OMEL2" both resolve to the same content.
		if (referenceURI.startsWith("#DS-OMEL"))
			return true;
		else
			return false;

	}


	public boolean engineCanResolveURI(ResourceResolverContext context) {

		if (context == null || context.uriToResolve == null) {
			return false;
		}

		// Same prefix rule as engineCanResolve, for the context-based API.
		String referenceURI = context.uriToResolve;
		if (referenceURI.startsWith("#DS-OMEL"))
			return true;
		else
			return false;

	}

	

	/**
	 * Resuelve la referencia devolviendo el contenido.
	 * 
	 * @param context
	 *            Contexto de la URI a resolver.
	 * @return XMLSignatureInput.
	 */
	public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
		try {
			// Same content as engineResolve, regardless of the URI in the context.
			ByteArrayInputStream resource = new ByteArrayInputStream(content.getBytes("UTF-8"));			
			return new XMLSignatureInput(resource);

		} catch (IOException ex) {
			throw new ResourceResolverException("empty", context.baseUri, context.baseUri);
		}

	}


}
