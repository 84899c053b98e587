import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import es.renmedex.security.managers.BasicPKCS11CertificateManager;
import es.renmedex.security.managers.GraphicPKCS11PKCS12CertificateManager;
import es.renmedex.security.managers.ParametrizedSoftwareCertificateManager;
import es.renmedex.security.managers.ThreadDatos;

/**
 * Firma con la tarjeta PKCS#11 (SoftHSM2), por nombre y en el dialogo (trabajos 5 y 7). En orden:
 * una vez iniciada la sesion en la tarjeta, SunPKCS11 no vuelve a comprobar el PIN.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TarjetaTest {
	@BeforeClass
	public static void arrancarServidor() throws Exception {
		OmelWebServiceTest.arrancarServidor();
	}

	@Test
	public void a_pinErroneoFallaYElBuenoFirmaYSeReutiliza() {
		try {
			OmelWebServiceTest.servicio().sign(new BasicPKCS11CertificateManager("cliente", "000000"));
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof java.io.IOException);
		}
		FirmaSoftwareTest.firmaVerificada(new BasicPKCS11CertificateManager("cliente", "123456"));
		Object clave = ThreadDatos.getHtSignatureKey().get("cliente");
		FirmaSoftwareTest.firmaVerificada(new BasicPKCS11CertificateManager("cliente", "123456"));
		assertSame(clave, ThreadDatos.getHtSignatureKey().get("cliente"));
		// Tras la tarjeta, un PKCS#12 tambien firma
		FirmaSoftwareTest.firmaVerificada(
				new ParametrizedSoftwareCertificateManager("cliente", "target/cliente.p12", "123456"));
	}

	@Test
	public void b_firmaConSoporteTarjetaElegidoEnElDialogo() throws Exception {
		FirmaSoftwareTest.firmaVerificada(WindowsTest.dialogo(
				GraphicPKCS11PKCS12CertificateManager::new, "tarjeta", "123456", "cliente"));
	}
}
