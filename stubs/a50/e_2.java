/*
 * Stand-in for an obfuscated TTNet response body type of the original build, not decoded: d()
 * opens its bytes.
 */
package a50;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class e_2 {
    private final byte[] bytes;

    public e_2(byte[] bytes) {
        this.bytes = bytes;
    }

    public InputStream d() {
        return new ByteArrayInputStream(bytes);
    }
}
