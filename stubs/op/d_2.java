/* Stand-in for an obfuscated download error of the original build, not decoded: a body over its size limit. */
package op;

public class d_2 extends Exception {
    public d_2(int maxLength, long length) {
        super("length " + length + " exceeds " + maxLength);
    }
}
