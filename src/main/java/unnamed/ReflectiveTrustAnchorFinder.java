/*
 * Finds a certificate's trust anchor by invoking a lookup method on a platform trust manager
 * through reflection, returning the anchor's trusted certificate or null.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Uses the trust manager's private
 * {@code findTrustAnchorByIssuerAndSignature(X509Certificate)} method to get the trust
 * anchor directly.
 */
final class ReflectiveTrustAnchorFinder extends TrustAnchorFinder {
  private final Method findByIssuerAndSignatureMethod;
  private final X509TrustManager platformTrustManager;

  ReflectiveTrustAnchorFinder(X509TrustManager platformTrustManager,
      Method findTrustAnchorByIssuerAndSignature) {
    this.findByIssuerAndSignatureMethod = findTrustAnchorByIssuerAndSignature;
    this.platformTrustManager = platformTrustManager;
  }

  @Override public final X509Certificate findTrustAnchor(X509Certificate cert) {
    try {
      TrustAnchor trustAnchor = (TrustAnchor) findByIssuerAndSignatureMethod.invoke(
          platformTrustManager, cert);
      return trustAnchor != null ? trustAnchor.getTrustedCert() : null;
    } catch (IllegalAccessException e) {
      // TrustAnchorFinder.create makes the method accessible before constructing this class, so an
      // access failure is treated as impossible.
      throw new AssertionError();
    } catch (InvocationTargetException e) {
      // An exception thrown inside the lookup itself is read as no anchor found.
      return null;
    }
  }
}
