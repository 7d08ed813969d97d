/* Stand-in for an obfuscated storage check of the original build, not decoded: whether a message tells of a full disk. */
package ar0;

public final class a_2 {
    public static boolean a(String message) {
        return message.contains("ENOSPC") || message.contains("No space left on device");
    }
}
