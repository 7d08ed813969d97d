/* Stand-in for an obfuscated experiment default of the original build, not decoded: not exposed. */
package uk;

import java.util.function.Supplier;

public final class ExposureDefault implements Supplier<Boolean> {
    public static final ExposureDefault INSTANCE = new ExposureDefault();

    private ExposureDefault() {
    }

    @Override
    public Boolean get() {
        return Boolean.FALSE;
    }
}
