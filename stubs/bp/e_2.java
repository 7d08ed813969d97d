/* Stand-in for an obfuscated transport error of the original build, not decoded: e and f are its codes. */
package bp;

public class e_2 extends Exception {
    public final int e;
    public final int f;

    public e_2(int e, int f) {
        this.e = e;
        this.f = f;
    }
}
