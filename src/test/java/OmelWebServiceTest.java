/*
 * Exercises unsigned calls and attachments against a local HTTPS test server on port 18443,
 * started with a PKCS#12 keystore and its password. servicio() builds the service that every test
 * starts from, and FirmaSoftwareTest, TarjetaTest and ProxyTest reuse both it and
 * arrancarServidor(). The tests cover repeating one call on the same instance, attachments coming
 * back with their content type, a parse error thrown straight from setParam, and connection
 * failures reported as AxisFault.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import org.apache.axis.AxisFault;
import org.apache.axis.utils.XMLUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

import es.renmedex.webservices.Attachment;
import es.renmedex.webservices.OmelWebService;
import es.renmedex.webservices.WebServiceReturn;

/** Llamadas sin firmar y attachments (trabajos 1 y 2) contra el servidor de pruebas. */
public class OmelWebServiceTest {
	static final String END_POINT = "https://127.0.0.1:18443/omel";

	@BeforeClass
	public static void arrancarServidor() throws Exception {
		ServidorOmel.main(new String[] { "18443", "target/servidor.p12", "123456" });
	}

	static OmelWebService servicio() {
		OmelWebService ws = new OmelWebService();
		ws.setEndPoint(END_POINT);
		ws.setService("ConsultaOfertas");
		// The parameter carries a prefixed attribute p:quitar with its namespace declaration and a
		// plain attribute dejar; the first test expects only dejar to remain on the returned
		// Peticion, so it has one attribute, with the value 2.
		ws.setParam("<Peticion xmlns:p=\"urn:p\" p:quitar=\"1\" dejar=\"2\"><Dia>2026-12-17</Dia></Peticion>");
		return ws;
	}

	@Test
	public void llamadaSinFirmarDevuelveLaOperacionYSePuedeRepetir() throws Exception {
		OmelWebService ws = servicio();
		// Two rounds on one instance check that invoke() can be repeated without rebuilding the
		// service.
		for (int i = 0; i < 2; i++) {
			Element operacion = ws.invoke().getReturnElement();
			assertEquals("ConsultaOfertas", operacion.getLocalName());
			assertEquals("http://www.renmedex.es/Schemas", operacion.getNamespaceURI());
			Element peticion = (Element) operacion.getElementsByTagName("Peticion").item(0);
			assertEquals("2", peticion.getAttribute("dejar"));
			assertEquals(1, peticion.getAttributes().getLength());
			assertTrue(XMLUtils.ElementToString(peticion).contains("<Dia>2026-12-17</Dia>"));
		}
		assertTrue(ws.getRequestMessage().contains("<Dia>2026-12-17</Dia>"));
		assertTrue(ws.getResponseMessageToString().contains("<Dia>2026-12-17</Dia>"));
		assertTrue(ws.getResponseMessage().contains("ConsultaOfertas"));
	}

	@Test
	public void attachmentsEnviadosVuelvenConSuTipo() throws Exception {
		OmelWebService ws = servicio();
		ws.addAttachment(new Attachment(new ByteArrayInputStream("uno".getBytes()), "text/plain"));
		// No content type is given here, and the test expects this part to come back as
		// application/octet-stream.
		ws.addAttachment(new Attachment(new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
		WebServiceReturn respuesta = ws.invoke();
		assertEquals(2, respuesta.getAttachments().size());
		Iterator partes = respuesta.getAttachments().iterator();
		Attachment uno = (Attachment) partes.next();
		Attachment dos = (Attachment) partes.next();
		assertEquals("text/plain", uno.getContentType());
		assertEquals("uno", new String(uno.getInputStream().readAllBytes()));
		assertEquals("application/octet-stream", dos.getContentType());
		assertEquals(3, dos.getInputStream().readAllBytes().length);
	}

	@Test(expected = SAXParseException.class)
	public void parametrosMalFormadosLanzanLaExcepcionDelParser() {
		new OmelWebService().setParam("<Peticion><Dia></Peticion>");
	}

	@Test
	public void puertoCerradoOSinEndPointLlegaComoAxisFault() {
		OmelWebService ws = servicio();
		// Port 1 is expected to refuse the connection, and a service with no endpoint must fail as
		// well; both have to surface as AxisFault rather than any other exception type.
		ws.setEndPoint("https://127.0.0.1:1/omel");
		OmelWebService sinEndPoint = new OmelWebService();
		sinEndPoint.setService("ConsultaOfertas");
		for (OmelWebService falla : new OmelWebService[] { ws, sinEndPoint }) {
			try {
				falla.invoke();
				fail();
			} catch (Exception e) {
				assertTrue(e.toString(), e instanceof AxisFault);
			}
		}
	}
}
