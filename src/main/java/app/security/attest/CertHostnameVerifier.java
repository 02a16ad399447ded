package app.security.attest;

import android.util.Patterns;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * Matches a hostname against a certificate's CommonName and DNS subject alternative names,
 * allowing only a leading "*." wildcard.
 */
final class CertHostnameVerifier {
    private static final String[] PUBLIC_SUFFIXES = {
            "ac", "co", "com", "ed", "edu", "go", "gouv", "gov", "info", "lg", "ne", "net", "or",
            "org"};

    static {
        // binarySearch() requires array to be sorted
        Arrays.sort(PUBLIC_SUFFIXES);
    }

    /**
     * Checks if a potential CommonName is a public suffix where a wildcard domain
     * name would otherwise be allowed
     * (e.g. we don't want to allow '*.co.uk' wildcard domain names, but we do want to allow
     * 'example.com' and 'my.example.com'
     * Note: the check only applies to names of 7 to 9 characters with a '.' third from the end,
     * where the part between the first two characters and that '.' is one of the following values:
     * 'ac', 'co', 'com', 'ed', 'edu', 'go', 'gouv', 'gov', 'info', 'lg', 'ne', 'net', 'or', 'org'
     *
     * @param commonName - a potential common name extracted from a certificate
     * @return true if allowed, false if not allowed
     */
    private boolean isNotPublicSuffix(String commonName) {
        boolean result;

        int len = commonName.length();
        // only check if the string is between 7 and 9 characters - otherwise it cannot possibly match
        if (len >= 7 && len <= 9 && commonName.charAt(len - 3) == '.') {
            // Example: "*.co.uk" has length 7 and '.' at index 4, so middle is "co". That value is
            // listed, so the result is false.
            String middle = commonName.substring(2, len - 3);
            // binarySearch returns a negative value only when middle is absent, and absent means
            // allowed.
            result = Arrays.binarySearch(PUBLIC_SUFFIXES, middle) < 0;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Returns only dNSName entries. A parse failure is logged and treated like a certificate with
     * no alternative names.
     */
    private List<String> getDnsSubjectAltNames(X509Certificate certificate) {
        Collection<List<?>> subjectAltNames = null;
        try {
            subjectAltNames = certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            Logger.getLogger(CertHostnameVerifier.class.getName())
                    .log(Level.FINE, "Error parsing certificate.", e);
        }
        if (subjectAltNames == null) {
            return Collections.emptyList();
        }
        List<String> subjectAltNamesOfTypeDns = new ArrayList<String>();
        for (List<?> subjectAltName : subjectAltNames) {
            // Each entry is a list whose first element is the Integer name type and whose second
            // element is the value.
            int type = ((Integer) subjectAltName.get(0)).intValue();

            if (type == 2) { // dNSName type
                String hostname = (String) subjectAltName.get(1);

                subjectAltNamesOfTypeDns.add(hostname);
            }
        }

        return subjectAltNamesOfTypeDns;
    }

    /**
     * Parses the CommonName out of the Certificate by scanning the certificate's Subject DN
     *
     * @param certificate the certificate to check
     * @return the common name, if found
     */
    private String getCommonName(X509Certificate certificate) {
        // Splits the RFC 2253 subject on unescaped commas and returns the value of the first
        // attribute that starts with "CN=". Returns null when no such attribute exists.
        String subjectDN = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253);
        StringTokenizer tokenizer = new StringTokenizer(subjectDN, ",", true);
        boolean rdnStart = true;
        boolean escaped = false;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.equals(",")) {
                rdnStart = !escaped;
                escaped = false;
                continue;
            }
            if (rdnStart && token.startsWith("CN=")) {
                return token.substring(3);
            }
            rdnStart = false;
            escaped = endsWithEscape(token);
        }
        return null;
    }

    private static boolean endsWithEscape(String token) {
        int count = 0;
        for (int i = token.length() - 1; i >= 0 && token.charAt(i) == '\\'; i--) {
            count++;
        }
        return count % 2 == 1;
    }

    /**
     * Checks if a DNS Subject Alternative Name matches the desired hostname
     * Note: wildcard matches are not allowed on
     * root domains recognised in the PUBLIC_SUFFIXES list
     *
     * @param hostname     the hostname we are matching
     * @param expectedName the expectedName extracted from a certificate
     * @return true if either a direct or wildcard match, false otherwise
     */
    private boolean matchHostname(String hostname, String expectedName) {
        // A certificate without a CommonName reaches here as null, which never matches.
        if (expectedName == null) {
            return false;
        }

        Pattern ipAddress = Patterns.IP_ADDRESS;

        // verify has already lowercased hostname, so both sides compare in lower case.
        expectedName = expectedName.toLowerCase(Locale.ENGLISH);
        if (expectedName.startsWith("*.")) {
            // only a leading '*.' is treated as a wildcard; the rest must match the end of the hostname
            int commonLength = expectedName.length() - 1;
            // Example: "*.example.com" gives commonLength 12, so the hostname must end with
            // ".example.com". A hostname shorter than 12 gives a negative offset, and
            // regionMatches returns false.
            boolean matchWildcard = hostname.regionMatches(
                    hostname.length() - commonLength, expectedName, 1, commonLength)
                    && expectedName.indexOf('.', 2) != -1 // must contain at least one more component
                    && isNotPublicSuffix(expectedName) // must not match a public suffix
                    && !ipAddress.matcher(hostname).matches(); // must not look like an IP address
            if (matchWildcard) {
                return true;
            }
        } else if (hostname.equals(expectedName)) {
            return true;
        }

        return false;
    }

    /**
     * Verifies the certificate against a hostname.
     *
     * @param hostname    The hostname to verify.
     * @param certificate The certificate against which the hostname is verified.
     * @return true iff the certificate is valid for the hostname.
     */
    public final boolean verify(String hostname, X509Certificate certificate) {
        // Normalising once here lets matchHostname use plain equals and regionMatches.
        hostname = hostname.trim().toLowerCase(Locale.ENGLISH);
        String cn = getCommonName(certificate);
        // The CommonName is tried first. A match on it or on any one alternative name is enough.
        if (matchHostname(hostname, cn)) {
            return true;
        }

        for (String altName : getDnsSubjectAltNames(certificate)) {
            if (matchHostname(hostname, altName)) {
                return true;
            }
        }

        return false;
    }
}
