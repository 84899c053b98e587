/*
 * Holds the first reply body element and the reply attachments; its package-private setters let
 * OmelWebService.invoke fill it while callers only read.
 */
package es.renmedex.webservices;

import java.util.Collection;

import org.w3c.dom.Element;

/** Classe retornada por el WebService */
public class WebServiceReturn {
	private Element returnElement;
	private Collection attachments;

	void setReturnElement(Element returnElement) {
		this.returnElement = returnElement;
	}

	void setAttachments(Collection attachments) {
		this.attachments = attachments;
	}

	public Element getReturnElement() {
		return returnElement;
	}

	public Collection getAttachments() {
		return attachments;
	}
}
