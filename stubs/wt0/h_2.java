/* Stand-in for an obfuscated resource name helper of the effect platform SDK, not decoded: the name without surrounding blanks. */
package wt0;

public final class h_2 {
    public static String d(String name) {
        return name.trim();
    }
}
