/* Stand-in for an obfuscated certificate error of the original build, not decoded. */
package qk;

public class CertException extends Exception {
    public CertException(String message) {
        super(message);
    }
}
