/* Stand-in for an obfuscated A/B switch of the original build, not decoded: experiments are on. */
package un;

public final class AbConfig {
    public static boolean enabled = true;

    private AbConfig() {
    }
}
