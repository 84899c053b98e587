import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.axis.AxisFault;
import org.junit.Test;

import es.renmedex.webservices.OmelWebService;

/**
 * Llamada HTTPS a traves de tinyproxy con usuario y contrasena (trabajo 8). Axis lee el proxy una
 * sola vez por JVM: se fija antes de la primera llamada y lo que cambia es la contrasena que
 * acepta el proxy.
 */
public class ProxyTest {
	static Process proxy(String clave) throws Exception {
		Files.write(Paths.get("target/tinyproxy.conf"), ("Port 18888\nListen 127.0.0.1\n"
				+ "User nobody\nGroup nogroup\nBasicAuth usuario " + clave + "\n").getBytes());
		Process proceso = new ProcessBuilder("tinyproxy", "-d", "-c", "target/tinyproxy.conf")
				.redirectErrorStream(true).redirectOutput(new File("target/tinyproxy.log")).start();
		Thread.sleep(1000);
		return proceso;
	}

	@Test
	public void llamadaPorProxyConUsuarioYContrasena() throws Exception {
		OmelWebServiceTest.arrancarServidor();
		OmelWebService.setProxy("127.0.0.1", "18888", "usuario", "clave");

		Process proceso = proxy("otra");
		try {
			OmelWebServiceTest.servicio().invoke();
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof AxisFault);
		}
		proceso.destroy();
		proceso.waitFor();

		proceso = proxy("clave");
		try {
			assertEquals("ConsultaOfertas", OmelWebServiceTest.servicio().invoke().getReturnElement().getLocalName());
			assertTrue(new String(Files.readAllBytes(Paths.get("target/tinyproxy.log")))
					.contains("CONNECT 127.0.0.1:18443"));
		} finally {
			proceso.destroy();
		}
	}
}
