package unnamed;

import java.lang.reflect.Method;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Finds the trust anchor that signed a certificate. Uses the trust manager's private
 * {@code findTrustAnchorByIssuerAndSignature()} method if it exists; otherwise falls back
 * to an {@link IndexedTrustAnchorFinder} over the trust manager's accepted issuers.
 */
public abstract class TrustAnchorFinder {

  /**
   * Chooses the implementation once. getDeclaredMethod sees only methods declared on the trust
   * manager's own class, not inherited ones, so any other class gets the indexed fallback.
   */
  public static TrustAnchorFinder create(X509TrustManager trustManager) {
    Method findTrustAnchorMethod;
    try {
      findTrustAnchorMethod = trustManager.getClass()
          .getDeclaredMethod("findTrustAnchorByIssuerAndSignature", X509Certificate.class);
      // The method is private, so invoke would throw IllegalAccessException without this.
      findTrustAnchorMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
      return new IndexedTrustAnchorFinder(trustManager.getAcceptedIssuers());
    }

    return new ReflectiveTrustAnchorFinder(trustManager, findTrustAnchorMethod);
  }

  /**
   * Returns the trust anchor for {@code cert}, or null if it is not signed by a
   * known certificate authority.
   */
  public abstract X509Certificate findTrustAnchor(X509Certificate cert);
}
