package es.renmedex.webservices;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Element;

/**
 * Utilidades XML de la firma.
 */
public class XMLUtilsSignature {
	/**
	 * Forma canonica inclusiva (C14N sin comentarios) del elemento, la misma que firma quien
	 * resuelve su referencia por el id.
	 * 
	 * @param element
	 *            elemento.
	 * @return el elemento canonico como texto UTF-8.
	 */
	public static String ElementToString(Element element) throws Exception {
		Canonicalizer canon = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
		return new String(canon.canonicalizeSubtree(element), "UTF-8");
	}
}
