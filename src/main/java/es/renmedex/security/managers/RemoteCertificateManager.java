package es.renmedex.security.managers;

import es.renmedex.security.interfaces.CertificateManager;

/**
 * Gestor de certificados que firma por si mismo, fuera de esta libreria: recibe los bytes
 * canonicos del SignedInfo en sign() y devuelve su firma. Lo implementa quien llama a la
 * libreria.
 */
public interface RemoteCertificateManager extends CertificateManager {
}
