/*
 * Checks that requests signed through the certificate managers come back from the test server with
 * the ConsultaOfertas operation: a PKCS#12 loaded by path and by bytes, the remote signer from
 * Ejemplo, two signatures made on one service instance, a wrong keystore password, and a body
 * altered after signing. Each test starts from a fresh service built by
 * OmelWebServiceTest.servicio(), and the server is started once for the class before any test
 * runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.axis.AxisFault;
import org.apache.axis.message.SOAPEnvelope;
import org.junit.BeforeClass;
import org.junit.Test;

import es.renmedex.security.interfaces.CertificateManager;
import es.renmedex.security.managers.ParametrizedSoftwareCertificateManager;
import es.renmedex.webservices.OmelWebService;

/** Firma con un PKCS#12 y con un firmante remoto (trabajos 3 y 4), verificada por el servidor. */
public class FirmaSoftwareTest {
	@BeforeClass
	public static void arrancarServidor() throws Exception {
		OmelWebServiceTest.arrancarServidor();
	}

	/**
	 * Shared with TarjetaTest: a signed call counts as verified when the reply's return element is
	 * ConsultaOfertas and the request that was sent carries a SignatureValue.
	 */
	static void firmaVerificada(CertificateManager manager) {
		OmelWebService ws = OmelWebServiceTest.servicio();
		assertEquals("ConsultaOfertas", ws.signAndinvoke(manager).getReturnElement().getLocalName());
		assertTrue(ws.getRequestMessage().contains("SignatureValue"));
	}

	@Test
	public void firmaConPKCS12PorRutaYPorBytes() throws Exception {
		firmaVerificada(new ParametrizedSoftwareCertificateManager("cliente", "target/cliente.p12", "123456"));
		firmaVerificada(new ParametrizedSoftwareCertificateManager("cliente",
				Files.readAllBytes(Paths.get("target/cliente.p12")), "123456"));
	}

	@Test
	public void firmaConFirmanteRemoto() throws Exception {
		firmaVerificada(new Ejemplo.FirmanteRemoto("target/cliente.p12", "123456", "cliente"));
	}

	@Test
	public void dosFirmasEnLaMismaInstanciaVerifican() {
		OmelWebService ws = OmelWebServiceTest.servicio();
		CertificateManager manager = new ParametrizedSoftwareCertificateManager("cliente", "target/cliente.p12", "123456");
		ws.invoke(ws.sign(manager));
		ws.invoke(ws.sign(manager));
	}

	@Test(expected = IOException.class)
	public void contrasenaErroneaFallaConLaExcepcionDelAlmacen() {
		OmelWebServiceTest.servicio().sign(
				new ParametrizedSoftwareCertificateManager("cliente", "target/cliente.p12", "mala"));
	}

	@Test
	public void bodyCambiadoTrasFirmarRecibeElFault() throws Exception {
		OmelWebService ws = OmelWebServiceTest.servicio();
		SOAPEnvelope env = ws.sign(new ParametrizedSoftwareCertificateManager("cliente", "target/cliente.p12", "123456"));
		// Adding a child to the body after sign() changes what was signed, so the call is expected
		// to fail with an AxisFault whose response text says the signature does not verify.
		env.getBody().addChildElement("Cambio");
		try {
			ws.invoke(env);
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof AxisFault);
			assertTrue(ws.getResponseMessage().contains("La firma de la peticion no verifica"));
		}
	}
}
