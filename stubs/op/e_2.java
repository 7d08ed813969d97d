/* Stand-in for an obfuscated download progress listener of the original build, not decoded. */
package op;

public interface e_2<T> {
    void a();
}
