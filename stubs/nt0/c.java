/* Stand-in for an obfuscated network error of the original build, not decoded: a is its code. */
package nt0;

public class c extends Exception {
    public final int a;

    public c(int code, String message) {
        super(message);
        a = code;
    }
}
