/*
 * Builds SOAP requests for a named operation from an XML parameter document, optionally signs the
 * Body with an XML digital signature, sends them through an Axis Call and wraps the reply.
 * setEndPoint, setService and a setParam overload fill the instance state that invoke() and sign()
 * read, and addAttachment queues parts for sending. sign() prepares a key according to the
 * CertificateManager subtype, shares providers, PINs and keys through ThreadDatos static tables,
 * and signs the canonical SignedInfo. invoke(SOAPEnvelope) records request and reply text for the
 * getters and returns the first body element plus reply attachments.
 */
package es.renmedex.webservices;

import es.renmedex.security.interfaces.CertificateManager;
import es.renmedex.security.managers.BasicPKCS11CertificateManager;
import es.renmedex.security.managers.BasicSoftwareCertificateManager;
import es.renmedex.security.managers.GraphicPKCS11PKCS12CertificateManager;
import es.renmedex.security.managers.NuevaFirma;
import es.renmedex.security.managers.NuevaFirmaSoftware;
import es.renmedex.security.managers.ParametrizedSoftwareCertificateManager;
import es.renmedex.security.managers.RemoteCertificateManager;
import es.renmedex.security.managers.ThreadDatos;
import es.renmedex.security.managers.WindowsSoftwareCertificateManager;
import es.renmedex.security.managers.windowsmy.GraphicWindowsMYCertificateManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.Name;

import org.apache.axis.AxisFault;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.utils.Mapping;
import org.apache.axis.utils.XMLUtils;
import org.apache.log4j.Logger;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.SignedInfo;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

/**
 * Clase que recoge la lógica que implementa un servicio web OMEL.
 */
public class OmelWebService {
	/**
	 * Shared logger; at debug level it also records removed parameter attributes, fault timings
	 * and call durations.
	 */
	static final Logger LOGGER = Logger.getLogger(OmelWebService.class);

	/** Inicializar el soap security. */
	static {
		LOGGER.debug("Inicializando Seguridad WS");
		// Initialises the Apache XML Security library once per class load, before sign() creates
		// any signature or canonicalizer.
		org.apache.xml.security.Init.init();

		// One Axis Service shared by all instances; each constructor creates its own Call from it.
		// The field's own declaration further down has no initialiser, so this value is not
		// overwritten.
		service = new Service();
		// Keeps the HTTP session across calls made from this service.
		OmelWebService.service.setMaintainSession(true);
	}

	/**
	 * Namespace bound to the SOAP-SEC prefix for the Body id attribute and the Signature header
	 * that sign() builds.
	 */
	private static final String SOAP_SEC_NAMESPACE = "http://schemas.xmlsoap.org/soap/security/2000-12";

	private static Service service;
	/**
	 * Per-instance call carrying the endpoint, session and attachment parts; its message context
	 * supplies the SOAP constants and the reply.
	 */
	private Call call;

	/**
	 * Local name of the operation element created in the renmedex Schemas namespace; must be set
	 * before invoke() or sign().
	 */
	private String serviceName;

	/**
	 * Parsed parameters whose root, without prefixed attributes, goes under the operation element;
	 * null gives an empty operation element.
	 */
	private Document params;
	/**
	 * Attachments queued by addAttachment; nothing in this class removes them, so every later
	 * invoke(SOAPEnvelope) adds all of them to the call.
	 */
	private Vector attachments = new Vector();

	/**
	 * Text of the last envelope, written by both sign() and invoke(SOAPEnvelope).
	 */
	private String requestMessage = "";

	/**
	 * Pretty-printed reply after success, or the serialized fault after a fault that is not an SSL
	 * handshake failure.
	 */
	private String responseMessage = "";
	/**
	 * Compact text of the last successful reply.
	 */
	private String responseMessageToString = "";

	/**
	 * Card signer kept on the instance so the signing step after the envelope is built can use it,
	 * and reused by later sign() calls on the same instance.
	 */
	private NuevaFirma nuevaFirma = null;
	private NuevaFirmaSoftware nuevaFirmaSoftware = null; // Se usa para
															// cualquier
															// certificado
															// distinto del que
															// esta en el
															// token

	private Hashtable htProviders = new Hashtable();
	/**
	 * Sessions, PINs and private keys keyed by certificate name; they are replaced by the
	 * ThreadDatos tables in the cached branch of sign() and written back at its end.
	 */
	private Hashtable htSessions = new Hashtable();
	private Hashtable htPin = new Hashtable();
	private Hashtable htSignatureKey = new Hashtable();

	/**
	 * Establecer las distintas propiedades de proxy.
	 * 
	 * @param host
	 *            Proxy URL.
	 * @param port
	 *            Proxy port.
	 * @param user
	 *            Proxy user.
	 * @param pass
	 *            Proxy password.
	 */
	public static void setProxy(String host, String port, String user, String pass) {
		LOGGER.debug("Estableciendo proxy. Host : " + host + ":" + port);
		// These are JVM-wide properties, so they apply to every later HTTPS connection, not only
		// to this class's calls.
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", port);

		// Credentials are set only when both user and pass are non-null; otherwise any earlier
		// proxy user properties and default Authenticator stay as they were.
		if (user != null && pass != null) {
			LOGGER.debug("Estableciendo usuario proxy. Usuario : " + user);
			System.setProperty("https.proxyUser", user);
			System.setProperty("https.proxyPassword", pass);
			try{
				LOGGER.info("Establecemos Authenticator.setDefault.");
				// Installs a JVM-wide default Authenticator; a failure here is only logged, so the
				// host and port settings still apply.
				Authenticator.setDefault(new ProxyAuthenticator(user, pass));
			}catch (Exception e) {
				LOGGER.error("Se ha producido un error estableciendo Authenticator.setDefault", e);
			}
		}

	}

	/**
	 * Establecer las distintas propiedades de proxy.
	 * 
	 * @param host
	 *            Proxy URL.
	 * @param port
	 *            Proxy port.
	 */
	public static void setProxy(String host, String port) {
		// Passing null credentials skips the user properties and the Authenticator.
		setProxy(host, port, null, null);
	}

	public OmelWebService() {
		// Creation is serialised on the shared Service so concurrent constructors do not use it at
		// the same time.
		synchronized (service) {
			try {
				call = (Call) service.createCall();
			} catch (Throwable ex) {
				// Any checked exception from createCall is rethrown as-is, even though the
				// constructor declares none.
				throw sneakyThrow(ex);
			}
		}
		// Keeps this call's session so repeated invocations on the instance share it.
		call.setMaintainSession(true);

	}

	public void setEndPoint(String endPoint) {

		try {
			// A malformed endpoint surfaces as the original MalformedURLException, thrown without
			// a throws clause.
			call.setTargetEndpointAddress(new URL(endPoint));
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public void setService(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setParam(InputStream in) {
		// The InputStream and Reader overloads wrap their input, and the String overload goes
		// through a StringReader; all end in setParam(InputSource).
		setParam(new InputSource(in));
	}

	public void setParam(Reader reader) {
		setParam(new InputSource(reader));
	}

	public void setParam(String string) {
		setParam(new StringReader(string));
	}

	public void setParam(InputSource in) {

		try {
			// The factory stays non-namespace-aware by default, so attribute names are read as
			// written, prefix included.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// No se resuelven entidades ni DTD externas
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			// A parse failure is rethrown unchanged below and leaves params at its previous value.
			Document doc = db.parse(in);

			// Se eliminan los atributos con prefijo del elemento raiz
			NamedNodeMap allAtt = doc.getDocumentElement().getAttributes();
			// Runs backwards because removing an attribute shrinks the live NamedNodeMap: with a:x
			// and b:y, removing index 0 forwards shifts b:y to index 0 and index 1 then no longer
			// exists, so b:y would stay.
			for (int i = allAtt.getLength() - 1; i >= 0; i--) {
				Attr attr = (Attr) allAtt.item(i);

				// Any name with a colon, such as xmlns:xsi or xsi:type, is dropped; a plain xmlns
				// and unprefixed attributes stay.
				if (attr.getName().indexOf(":") != -1) {
					LOGGER.debug("Eliminando atributo : " + attr);
					doc.getDocumentElement().removeAttributeNode(attr);
				}
			}

			// Assigned only after the cleanup, so a failed parse or removal leaves earlier
			// parameters in place.
			params = doc;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public void addAttachment(Attachment attachment) {
		// The attachment is only queued; its stream is read when invoke(SOAPEnvelope) runs.
		attachments.addElement(attachment);
	}

	public String getRequestMessage() {
		return requestMessage;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public String getResponseMessageToString() {
		return responseMessageToString;
	}

	public WebServiceReturn invoke() {
		// The envelope uses the SOAP version constants of this call's message context.
		SOAPEnvelope env = new SOAPEnvelope(call.getMessageContext().getSOAPConstants());

		Element operationElement;

		if (params != null) {
			// The operation element, in params' document, takes a deep copy of the root, as sign()
			// does, so params stays intact and invoke() can be repeated.
			Element param = params.getDocumentElement();
			operationElement = param.getOwnerDocument().createElementNS(
					"http://www.renmedex.es/Schemas", serviceName);

			operationElement.appendChild(param.cloneNode(true));
		} else {
			try {
				// Without parameters the operation element is created in the envelope's own DOM
				// document and stays empty.
				operationElement = env.getAsDOM().getOwnerDocument().createElementNS(
						"http://www.renmedex.es/Schemas", serviceName);
			} catch (Throwable ex) {
				throw sneakyThrow(ex);
			}
		}

		// Merges adjacent text nodes in the operation subtree before Axis wraps it.
		operationElement.normalize();

		env.addBodyElement(new SOAPBodyElement(operationElement));

		// Sending, request recording and reply handling are shared with signed envelopes.
		return invoke(env);
	}

	public SOAPEnvelope sign(CertificateManager manager) {
		try {
			// Only a RemoteCertificateManager sets this; it skips all local key preparation and is
			// later signed through manager.sign.
			boolean firmarRemoto = false;
			String pin = null;
			String certificateName = null;
			if (manager instanceof RemoteCertificateManager) {
				firmarRemoto = true;
			} else {
				// The ThreadDatos thread is started only while its static flag is unset, and the
				// flag is then set.
				if (!ThreadDatos.isIniciado()) {
					ThreadDatos td = new ThreadDatos();
					td.start();
					ThreadDatos.setIniciado(true);
				}

				certificateName = manager.getCertificateName();

				// Si hay PIN se guarda
				if (manager instanceof BasicPKCS11CertificateManager) {
					pin = ((BasicPKCS11CertificateManager) manager).getPin();
				}
				if (manager instanceof GraphicPKCS11PKCS12CertificateManager) {
					pin = ((GraphicPKCS11PKCS12CertificateManager) manager).getPasswordP12();
				}

				if (manager instanceof ParametrizedSoftwareCertificateManager) {
					pin = ((ParametrizedSoftwareCertificateManager) manager).getPasswordP12();
				}

				// Without a name from the manager, the name held by ThreadDatos is used.
				if (certificateName == null) {
					certificateName = ThreadDatos.getNombreCertificado();
				}
			}
			if (!firmarRemoto) {
				// Si firmamos varios documentos, solo se deberia hacer una vez,
				// para esto utilizamos un Thread.
				// Si no existe un provider ese es el momento de generarlos todos.
				try {
					// An exception here is only logged, leaving htProviders as this instance's
					// previous table, empty for a new instance.
					htProviders = ThreadDatos.getHtProviders();
				} catch (Exception e) {
					LOGGER.debug("Exception THREAD=" + e.toString(), e);
				}
				// Only the BasicPKCS11 and "tarjeta" branches publish providers and sessions to
				// ThreadDatos; software branches store only the key, published with the PINs at
				// the end of sign(). Software certificates are prepared here even when card
				// providers exist.
				if (htProviders.size() == 0
						|| !(manager instanceof BasicPKCS11CertificateManager
						|| (manager instanceof GraphicPKCS11PKCS12CertificateManager
						&& ((GraphicPKCS11PKCS12CertificateManager) manager).getSoporte()
								.equalsIgnoreCase("tarjeta")))) {
					// Fresh card preparation: initialise, open the sending side and prepare with
					// the PIN; publishing the provider and session tables makes later card
					// signings take the cached branch.
					if (manager instanceof BasicPKCS11CertificateManager) {
						nuevaFirma = new NuevaFirma();
						nuevaFirma.ini(certificateName, pin);
						nuevaFirma.iniEnvio();
						nuevaFirma.preparaFirma(certificateName, pin);

						ThreadDatos.setHtProviders(NuevaFirma.getHtProviders());
						ThreadDatos.setHtSessions(NuevaFirma.getHtSessions());
						// Aqui guardamos las diferentes firmaKeys
						this.htSignatureKey.put(certificateName, nuevaFirma.getSignatureKey_());
						// Guardo el PIN actual
						this.htPin.put(certificateName, pin);

					}
					else if (manager instanceof ParametrizedSoftwareCertificateManager) {
						// When certificate bytes are present they take precedence over the path;
						// both variants use the P12 password.
						nuevaFirmaSoftware = new NuevaFirmaSoftware();
						nuevaFirmaSoftware.ini(certificateName);
						nuevaFirmaSoftware.iniEnvio();
						// Si se han pasado los bytes del certificado en vez del path
						if (((ParametrizedSoftwareCertificateManager) manager)
								.getBytesCertificate() != null) {
							nuevaFirmaSoftware.preparaFirma(certificateName,
									((ParametrizedSoftwareCertificateManager)
											manager).getBytesCertificate(),
									((ParametrizedSoftwareCertificateManager) manager)
											.getPasswordP12());
						} else {
							nuevaFirmaSoftware.preparaFirma(certificateName,
									((ParametrizedSoftwareCertificateManager) manager).getPath(),
									((ParametrizedSoftwareCertificateManager) manager)
											.getPasswordP12());
						}

						// Aqui guardamos las diferentes firmaKeys
						this.htSignatureKey.put(certificateName, nuevaFirmaSoftware
								.getSignatureKey_());

					}
					else if (manager instanceof BasicSoftwareCertificateManager) {
						// Software flow keyed only by the certificate name; no PIN is cached for
						// it.
						nuevaFirmaSoftware = new NuevaFirmaSoftware();
						nuevaFirmaSoftware.ini(certificateName);
						nuevaFirmaSoftware.iniEnvio();
						nuevaFirmaSoftware.preparaFirma(certificateName);

						// Aqui guardamos las diferentes firmaKeys
						this.htSignatureKey.put(certificateName, nuevaFirmaSoftware
								.getSignatureKey_());

					}
					else if (manager instanceof GraphicPKCS11PKCS12CertificateManager) {
						// Support names are compared ignoring case: "tarjeta" follows the card
						// flow, "windows" and any other value follow the software flow.
						if (((GraphicPKCS11PKCS12CertificateManager) manager).getSoporte()
								.equalsIgnoreCase("tarjeta")) {

							nuevaFirma = new NuevaFirma();
							nuevaFirma.ini(certificateName, pin);
							nuevaFirma.iniEnvio();
							nuevaFirma.preparaFirma(certificateName, pin);

							ThreadDatos.setHtProviders(NuevaFirma.getHtProviders());
							ThreadDatos.setHtSessions(NuevaFirma.getHtSessions());
							// Aqui guardamos las diferentes firmaKeys
							this.htSignatureKey.put(certificateName, nuevaFirma
									.getSignatureKey_());
							// Guardo el PIN actual
							this.htPin.put(certificateName, pin);
						} else if (((GraphicPKCS11PKCS12CertificateManager) manager)
								.getSoporte().equalsIgnoreCase("windows")) {
							nuevaFirmaSoftware = new NuevaFirmaSoftware();
							nuevaFirmaSoftware.ini(certificateName);
							nuevaFirmaSoftware.iniEnvio();
							nuevaFirmaSoftware.preparaFirma(certificateName);

							// Aqui guardamos las diferentes firmaKeys
							this.htSignatureKey.put(certificateName, nuevaFirmaSoftware
									.getSignatureKey_());

						}// Fin(GraphicPKCS11PKCS12CertificateManager)(windows)
						else {
							// Cualquier otro soporte se firma con certificado software
							nuevaFirmaSoftware = new NuevaFirmaSoftware();
							nuevaFirmaSoftware.ini(certificateName);
							nuevaFirmaSoftware.iniEnvio();
							nuevaFirmaSoftware.preparaFirma(certificateName);

							// Aqui guardamos las diferentes firmaKeys
							this.htSignatureKey.put(certificateName, nuevaFirmaSoftware
									.getSignatureKey_());
						}
					}
					else if (manager instanceof WindowsSoftwareCertificateManager) {
						// Same software flow as the other name-only managers.
						nuevaFirmaSoftware = new NuevaFirmaSoftware();
						nuevaFirmaSoftware.ini(certificateName);
						nuevaFirmaSoftware.iniEnvio();
						nuevaFirmaSoftware.preparaFirma(certificateName);

						// Aqui guardamos las diferentes firmaKeys
						this.htSignatureKey.put(certificateName, nuevaFirmaSoftware
								.getSignatureKey_());
					}
					else if (manager instanceof GraphicWindowsMYCertificateManager) {
						// Same software flow as the other name-only managers.
						nuevaFirmaSoftware = new NuevaFirmaSoftware();
						nuevaFirmaSoftware.ini(certificateName);
						nuevaFirmaSoftware.iniEnvio();
						nuevaFirmaSoftware.preparaFirma(certificateName);
						// Aqui guardamos las diferentes firmaKeys
						this.htSignatureKey.put(certificateName, nuevaFirmaSoftware
								.getSignatureKey_());

					}
				}// if(htProviders.size()==0)
				else {
					// Cached branch, reached only by card managers once ThreadDatos holds
					// providers; PINs, sessions and keys are taken from ThreadDatos.
					this.htPin = ThreadDatos.getHtPIN();
					htSessions = ThreadDatos.getHtSessions();
					// Aqui recogemos las diferentes firmaKeys
					htSignatureKey = ThreadDatos.getHtSignatureKey();

					// Stays empty when no PIN is cached for this certificate name.
					String stPIN = "";

					if (this.htPin.get(certificateName) != null) {
						stPIN = (String) this.htPin.get(certificateName);
					}

					// A signer from an earlier sign() on this instance is reused; otherwise a new
					// one is created.
					if (nuevaFirma == null) {
						nuevaFirma = new NuevaFirma();
					}

					// Re-prepares when no PIN is cached or it differs: cached A and supplied B
					// push the shared providers and sessions into NuevaFirma, rerun ini and
					// preparaFirma, and on success replace the cached key and PIN.
					if (stPIN == null || stPIN.equals("") || !stPIN.equals(pin)) {
						// el PIN guardado no coincide con el introducido
						NuevaFirma.setHtProviders(htProviders);
						NuevaFirma.setHtSessions(htSessions);
						nuevaFirma.ini(certificateName, pin);

						// preparaFirma() devuelve true si se ha preparado la firma
						if (nuevaFirma.preparaFirma(certificateName, pin)) {
							// Aqui guardamos las diferentes firmaKeys
							this.htSignatureKey.put(certificateName, nuevaFirma
									.getSignatureKey_());
							// Nos quedamos con el PIN utilizado
							this.htPin.put(certificateName, pin);
						} else {
							LOGGER.debug("ERROR preparaFirma()");
						}
					} else {
						// Same PIN: the cached private key is set on the signer with no card
						// preparation; without a cached key this is only logged.
						if (htSignatureKey.get(certificateName) != null
								&& !htSignatureKey.get(certificateName)
										.equals("")) {
							nuevaFirma
									.setSignatureKey_((PrivateKey) htSignatureKey
											.get(certificateName));
						} else {
							LOGGER.debug("EXCEPTION - > NO PK");
						}
					} // else(stPIN ...
				}// else
			}// if(!firmarRemoto)

			// The envelope is built after key preparation; the parameter root is imported deep
			// into the envelope's document, so params is not modified.
			SOAPEnvelope env = new SOAPEnvelope(call.getMessageContext().getSOAPConstants());

			Element operationElement = env.getAsDOM().getOwnerDocument().createElementNS(
					"http://www.renmedex.es/Schemas", serviceName);

			if (params != null) {
				Element param = params.getDocumentElement();
				operationElement.appendChild(operationElement.getOwnerDocument()
						.importNode(param, true));
			}
			env.addBodyElement(new SOAPBodyElement(operationElement));

			// Form SOAP-SEC attribute of Body tag.
			Name name = env.createName("id", "SOAP-SEC", SOAP_SEC_NAMESPACE);
			// The reference "#DS-OMEL" added below and OmelDSResolver's prefix check both match
			// this Body id.
			env.getBody().addAttribute(name, "DS-OMEL");
			// Registers the prefix so the serializer declares SOAP-SEC for the id attribute and
			// header.
			env.addMapping(new Mapping(SOAP_SEC_NAMESPACE, "SOAP-SEC"));

			// Cabecera Signature vacia
			env.addHeader(new SOAPHeaderElement(XMLUtils.StringToElement(
					SOAP_SEC_NAMESPACE, "Signature", "")));

			// Serializar el SOAP y volver a leerlo
			StringWriter msgWriter = new StringWriter();
			// Serializing and reparsing yields a plain DOM with the final prefixes and attributes
			// on which the signature is built.
			env.output(new SerializationContext(msgWriter, null));
			msgWriter.close();
			StringReader msgReader = new StringReader(msgWriter.getBuffer().toString());

			// Parsing the DOM
			Document doc = XMLUtils.newDocument(new InputSource(msgReader));

			// Detect the URI Signature of Header
			Element element_envelope = (Element) doc.getFirstChild();
			// Finds the first Header and its first Signature by local name in any namespace; the
			// envelope must be the document's first child node.
			Element element_header = (Element) element_envelope.getElementsByTagNameNS(
					"*", "Header").item(0);
			Element element_signature = (Element) element_header.getElementsByTagNameNS(
					"*", "Signature").item(0);
			// Detect the URI Content of Body
			Element element_body = (Element) doc.getDocumentElement()
					.getElementsByTagNameNS(
							"http://schemas.xmlsoap.org/soap/envelope/", "Body")
					.item(0);

			// The resolver serves the Body serialized as a string, so the reference digest is
			// computed over its UTF-8 bytes rather than the DOM node.
			OmelDSResolver resolver = new OmelDSResolver(XMLUtilsSignature
					.ElementToString(element_body));

			// Configurando la firma del Signature
			String baseURI = "http://xml-security";
			// RSA with SHA-1 signature method.
			String signatureMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

			SIOMSignature siom = new SIOMSignature(doc, baseURI,
					signatureMethod);
			siom.addResourceResolver(resolver);
			// The signature element goes inside the empty Signature header before the reference is
			// added.
			element_signature.appendChild(siom.getElement());

			siom.addDocument("#DS-OMEL");

			SignedInfo signedInfo = siom.getSignedInfo();
			// Digests must be filled in before canonicalising, because they are part of the
			// SignedInfo bytes that get signed.
			signedInfo.generateDigestValues();

			// These canonical bytes are exactly what every signer below signs.
			byte[] signedInfoBytes = signedInfo.getCanonicalizedOctetStream();

			MessageDigest sha = MessageDigest.getInstance("SHA");
			sha.update(signedInfoBytes);
			sha.digest();

			// The manager's certificate is placed in KeyInfo.
			siom.addKeyInfo(manager.getCertificate());

			LOGGER.info("Inicio de firma digital en servicio : " + serviceName
					+ ", con certificado : " + manager.getCertificateName());

			byte[] signatureBytes = null;

			// The signer is chosen by the same type tests as the preparation: remote through the
			// manager, card through nuevaFirma, software types through nuevaFirmaSoftware; a
			// manager matching none leaves the bytes null.
			if (manager instanceof RemoteCertificateManager) {
				signatureBytes = manager.sign(signedInfoBytes);

			} else if (manager instanceof BasicPKCS11CertificateManager) {
				signatureBytes = nuevaFirma.signData(signedInfoBytes);
			} else if (manager instanceof ParametrizedSoftwareCertificateManager) {
				signatureBytes = nuevaFirmaSoftware.signData(signedInfoBytes);
			}
			else if (manager instanceof GraphicPKCS11PKCS12CertificateManager) {
				if (((GraphicPKCS11PKCS12CertificateManager) manager).getSoporte()
						.equalsIgnoreCase("tarjeta")) {
					signatureBytes = nuevaFirma.signData(signedInfoBytes);
				} else if (((GraphicPKCS11PKCS12CertificateManager) manager).getSoporte()
						.equalsIgnoreCase("windows")) {
					signatureBytes = nuevaFirmaSoftware.signData(signedInfoBytes);
				} else {
					signatureBytes = nuevaFirmaSoftware.signData(signedInfoBytes);
				}
			}

			else if (manager instanceof WindowsSoftwareCertificateManager) {
				signatureBytes = nuevaFirmaSoftware.signData(signedInfoBytes);
			} else if (manager instanceof GraphicWindowsMYCertificateManager) {
				signatureBytes = nuevaFirmaSoftware.signData(signedInfoBytes);
			}

			// Writes the signature value into the signature element.
			siom.setSignatureValueElement(signatureBytes);

			LOGGER.info("Fin de firma digital en servicio : " + serviceName
					+ ", con certificado : " + manager.getCertificateName());

			Canonicalizer canon = Canonicalizer
					.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
			// The whole signed document is canonicalised with comments and parsed by a throwaway
			// Axis engine with env as the target envelope, so the returned object carries the
			// signed content.
			byte[] canonicalXMLBytes = canon.canonicalizeSubtree(doc);
			InputSource input_signature = new InputSource(new ByteArrayInputStream(
					canonicalXMLBytes));

			org.apache.axis.client.AxisClient tmpEngine = new org.apache.axis.client.AxisClient(
					new org.apache.axis.configuration.NullProvider());

			DeserializationContext dctx = new DeserializationContext(input_signature,
					new org.apache.axis.MessageContext(tmpEngine), "request", env);
			dctx.parse();

			// Publishes the PINs and keys so later sign() calls, including on other instances, can
			// take the cached branch.
			ThreadDatos.setHtPIN(this.htPin);
			ThreadDatos.setHtSignatureKey(this.htSignatureKey);

			// Records the returned envelope's text; invoke(SOAPEnvelope) records it again when
			// sending.
			this.requestMessage = new String(env.toString().getBytes("UTF-8"), "UTF-8");

			return env;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public WebServiceReturn signAndinvoke(CertificateManager manager) {
		// Signs first, then sends the signed envelope.
		return invoke(sign(manager));
	}

	public WebServiceReturn invoke(SOAPEnvelope envelope) {
		try {
			// Records the exact envelope being sent, signed or not.
			this.requestMessage = new String(envelope.toString().getBytes("UTF-8"), "UTF-8");

			long t1 = System.currentTimeMillis();
			// Elapsed milliseconds are shown as minutes, seconds and millis: 83250 ms prints
			// 01:23.250 in a zone with a whole-hour offset; hours are not printed.
			SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss.SSS");
			dateFormat.setLenient(false);

			LOGGER.info("Inicio llamada a servicio : " + serviceName);

			Vector result = null;

			// Cada attachment se envia con la llamada
			for (int i = 0; i < attachments.size(); i++) {
				// ByteArrayDataSource reads each attachment stream fully into memory before the
				// call.
				Attachment attachment = (Attachment) attachments.elementAt(i);
				call.addAttachmentPart(new AttachmentPart(new DataHandler(new ByteArrayDataSource(
						attachment.getInputStream(), attachment.getContentType()))));
			}

			try {
				// Only the body elements of the reply are kept here; the full reply is read back
				// from the call below.
				result = call.invoke(envelope).getBodyElements();
			} catch (AxisFault ex) {
				long t2 = System.currentTimeMillis();

				StringWriter stringWriter = new StringWriter();
				ex.output(new SerializationContext(stringWriter, null));
				stringWriter.close();

				// SSL handshake failures are only logged and leave the reply fields untouched.
				if (ex.getCause() instanceof SSLHandshakeException) {
					SSLHandshakeException cause = (SSLHandshakeException) ex.getCause();

					// When the handshake failed with a SignatureException, that deeper cause is
					// logged instead.
					if (cause.getCause() instanceof SignatureException) {

						SignatureException deepCause = (SignatureException) cause
								.getCause();

						LOGGER.warn("Fault en WS (SignatureException)" + serviceName
								+ " Tiempo llamada : "
								+ dateFormat.format(new Date(t2 - t1)));
						LOGGER.info("Fin llamada a servicio : " + serviceName
								+ ". Capturada excepcion : ", deepCause);
					} else {
						LOGGER.warn("Fault en WS (SSLHandshakeException)" + serviceName
								+ " Tiempo llamada : "
								+ dateFormat.format(new Date(t2 - t1)));
						LOGGER.info("Fin llamada a servicio : " + serviceName
								+ ". Capturada excepcion : ", cause);
					}
				} else {
					// Other faults store the serialized fault and log the raw SOAP reply, if any
					// arrived.
					this.responseMessage = stringWriter.getBuffer().toString();
					// Sin respuesta (p. ej. sin transporte) no hay SOAP que registrar
					String responseXML = null;
					if (call.getMessageContext().getResponseMessage() != null) {
						responseXML = call.getMessageContext().getResponseMessage()
								.getSOAPPartAsString();
					}

					LOGGER.debug("Fault en WS " + serviceName + " Tiempo llamada : "
							+ dateFormat.format(new Date(t2 - t1)));
					LOGGER.info("Fin llamada a servicio : " + serviceName
							+ ". Capturada excepcion :", ex);
					LOGGER
							.info(" -- ---------------------------------------------------- ---");
					LOGGER.info(" -- soapResponse :");
					LOGGER.info(this.responseMessage);
					LOGGER
							.info(" -- ---------------------------------------------------- ---");
					LOGGER
							.info(" -- responseXML  : "
									+ responseXML);

					
				}

				// Every fault is rethrown after logging, and the outer catch passes it on
				// unchanged.
				throw ex;
			}

			LOGGER.info("Fin llamada a servicio : " + serviceName);

			StringWriter stringWriter = new StringWriter();

			// The reply is stored both compact and pretty-printed.
			this.responseMessageToString = XMLUtils.DocumentToString(call
					.getResponseMessage().getSOAPEnvelope().getAsDOM()
					.getOwnerDocument());
			XMLUtils.PrettyDocumentToWriter(call.getResponseMessage()
					.getSOAPEnvelope().getAsDOM().getOwnerDocument(), stringWriter);
			this.responseMessage = stringWriter.getBuffer().toString();

			WebServiceReturn returnValue = new WebServiceReturn();

			// Only the first body element is returned; an empty body leaves the return element
			// null.
			if (result.size() != 0) {
				returnValue.setReturnElement((Element) result.elementAt(0));
			}

			// Reply attachments go into a new Vector, shadowing the field, already set on the
			// return value, so the filled list is what callers see.
			Iterator parts = call.getResponseMessage().getAttachments();

			Vector attachments = new Vector();
			returnValue.setAttachments(attachments);

			while (parts.hasNext()) {
				AttachmentPart part = (AttachmentPart) parts.next();

				InputStream content = part.getDataHandler().getDataSource()
						.getInputStream();
				String contentType = part.getDataHandler().getDataSource()
						.getContentType();

				attachments.addElement(new Attachment(content, contentType));
			}

			long t2 = System.currentTimeMillis();
			LOGGER.debug("Tiempo llamada : " + dateFormat.format(new Date(t2 - t1))
					+ ", WS : " + serviceName);

			return returnValue;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	// Relanza la excepcion original sin envolverla
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure removes the cast, so any Throwable leaves unwrapped and undeclared;
		// callers write throw sneakyThrow(ex) only to satisfy the compiler, since it never
		// returns.
		throw (T) thrown;
	}
}
