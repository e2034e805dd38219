package unnamed;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Finds the trust anchor of a certificate in an index of CA certificates keyed by
 * subject principal.
 */
final class IndexedTrustAnchorFinder extends TrustAnchorFinder {
  /**
   * Several CA certificates can share one subject, so each subject maps to a list kept in
   * insertion order.
   */
  private final Map<X500Principal, List<X509Certificate>> subjectToCaCerts
      = new LinkedHashMap<X500Principal, List<X509Certificate>>();

  /**
   * An empty array gives an empty index, so every lookup returns null. A null element throws
   * NullPointerException.
   */
  public IndexedTrustAnchorFinder(X509Certificate... caCerts) {
    for (X509Certificate caCert : caCerts) {
      X500Principal subject = caCert.getSubjectX500Principal();
      List<X509Certificate> subjectCaCerts = subjectToCaCerts.get(subject);
      if (subjectCaCerts == null) {
        subjectCaCerts = new ArrayList<X509Certificate>(1);
        subjectToCaCerts.put(subject, subjectCaCerts);
      }
      subjectCaCerts.add(caCert);
    }
  }

  @Override public final X509Certificate findTrustAnchor(X509Certificate cert) {
    // Find all CA certificates with a subject principal matching the cert's issuer principal.
    X500Principal issuerPrincipal = cert.getIssuerX500Principal();
    List<X509Certificate> subjectCaCerts = subjectToCaCerts.get(issuerPrincipal);
    // A matching subject is not enough; the signature decides. The first CA whose key verifies
    // wins, and any verification exception just moves on to the next candidate.
    if (subjectCaCerts != null) {
      // If any of those actually signed the cert, return the issuer.
      for (X509Certificate caCert : subjectCaCerts) {
        PublicKey publicKey = caCert.getPublicKey();
        try {
          cert.verify(publicKey);
          return caCert;
        } catch (Exception ignored) {
        }
      }
    }

    return null;
  }
}
