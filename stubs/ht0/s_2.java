/* Stand-in for an obfuscated effect platform SDK error, not decoded: the server's status and error code. */
package ht0;

public class s_2 extends Exception {
    public final int statusCode;
    public final int errorCode;

    public s_2(String message, int statusCode, int errorCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }
}
