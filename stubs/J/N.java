/*
 * Stand-in for the generated JNI entry points of the TTNet invoker, whose native library is not
 * rebuilt: the methods are declared and unbound, so a call raises UnsatisfiedLinkError.
 */
package J;

public class N {
    public static native long MW2DlkpM(long handle);

    public static native int Muin6L3m(long handle, int event, Object context);

    public static native int MBkJlPfi(long handle, int method, Object[] params, Object context);

    public static native int MqP2pgqN(long handle, String method, Object[] params, Object context);

    public static native void MVzWKO49(long handle);

    public static native int MAD7swq7(long handle, int event, long listener);
}
