/* Stand-in for an obfuscated experiment key of the original build, not decoded. */
package uk;

public final class ExposureKey {
    public static final ExposureKey INSTANCE = new ExposureKey();

    private ExposureKey() {
    }
}
