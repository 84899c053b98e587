/*
 * Stand-in del servidor de servicios web del operador del mercado, que aqui no se puede tener.
 * Escucha solo en 127.0.0.1, por HTTPS, lee cada peticion con Axis y responde con un Body que
 * lleva el elemento de operacion de la peticion y con los attachments de la peticion. Si la
 * peticion lleva la cabecera SOAP-SEC Signature, verifica su firma XML-DSig (#DS-OMEL es el Body,
 * por su SOAP-SEC:id; el certificado sale del KeyInfo) y responde un fault si no verifica.
 * Uso: ServidorOmel puerto almacen.p12 contrasena
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ServidorOmel {
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP_SEC = "http://schemas.xmlsoap.org/soap/security/2000-12";

	public static void main(String[] args) throws Exception {
		org.apache.xml.security.Init.init();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(args[1]), args[2].toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ServidorOmel::responder);
		server.start();
	}

	static void responder(HttpExchange exchange) throws IOException {
		Message respuesta;
		int estado = 200;
		try {
			Message peticion = new Message(exchange.getRequestBody(), false, exchange
					.getRequestHeaders().getFirst("Content-Type"), null);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(
					new InputSource(new StringReader(peticion.getSOAPPartAsString())));
			Element body = (Element) doc.getElementsByTagNameNS(SOAP_ENV, "Body").item(0);

			if (doc.getElementsByTagNameNS(SOAP_SEC, "Signature").getLength() > 0) {
				body.setIdAttributeNS(SOAP_SEC, "id", true);
				XMLSignature firma = new XMLSignature((Element) doc.getElementsByTagNameNS(
						Constants.SignatureSpecNS, "Signature").item(0), "");
				if (!firma.checkSignatureValue(firma.getKeyInfo().getX509Certificate())) {
					throw new AxisFault("La firma de la peticion no verifica");
				}
			}

			SOAPEnvelope env = new SOAPEnvelope();
			Node operacion = body.getFirstChild();
			while (!(operacion instanceof Element)) {
				operacion = operacion.getNextSibling();
			}
			env.addBodyElement(new SOAPBodyElement((Element) operacion));
			respuesta = new Message(env);
			Iterator partes = peticion.getAttachments();
			while (partes.hasNext()) {
				respuesta.addAttachmentPart((AttachmentPart) partes.next());
			}
		} catch (Exception e) {
			respuesta = new Message(AxisFault.makeFault(e));
			estado = 500;
		}
		try {
			exchange.getResponseHeaders().set("Content-Type",
					respuesta.getContentType(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS));
			exchange.sendResponseHeaders(estado, 0);
			respuesta.writeTo(exchange.getResponseBody());
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.close();
	}
}
