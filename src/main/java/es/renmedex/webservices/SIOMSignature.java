package es.renmedex.webservices;

import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firma XML-DSig de una peticion OMEL cuyo valor de firma se calcula fuera (tarjeta, clave
 * software o firmante remoto) y se escribe con {@link #setSignatureValueElement(byte[])}.
 * XMLSignature es final, por eso se envuelve.
 */
public class SIOMSignature {
	private XMLSignature signature;

	/**
	 * @param doc
	 *            documento en el que se crea la firma.
	 * @param baseURI
	 *            URI base.
	 * @param signatureMethod
	 *            algoritmo de firma.
	 */
	public SIOMSignature(Document doc, String baseURI, String signatureMethod)
			throws XMLSecurityException {
		signature = new XMLSignature(doc, baseURI, signatureMethod);
	}

	public void addResourceResolver(ResourceResolverSpi resolver) {
		signature.addResourceResolver(resolver);
	}

	public Element getElement() {
		return signature.getElement();
	}

	public void addDocument(String referenceURI) throws XMLSecurityException {
		signature.addDocument(referenceURI);
	}

	public SignedInfo getSignedInfo() {
		return signature.getSignedInfo();
	}

	public void addKeyInfo(X509Certificate cert) throws XMLSecurityException {
		signature.addKeyInfo(cert);
	}

	/**
	 * Escribe el valor de firma, en base64, en ds:SignatureValue.
	 * 
	 * @param signatureBytes
	 *            firma.
	 */
	public void setSignatureValueElement(byte[] signatureBytes) {
		Element signatureValue = XMLUtils.selectDsNode(getElement().getFirstChild(),
				Constants._TAG_SIGNATUREVALUE, 0);
		signatureValue.appendChild(signatureValue.getOwnerDocument().createTextNode(
				Base64.getEncoder().encodeToString(signatureBytes)));
	}
}
