/*
 * Stand-in for an obfuscated result helper of the original build, which is not decoded: a value
 * that is either the outcome itself or a Failure holding the throwable.
 */
package xu0;

public final class Result {
    private Result() {}

    public static final class Failure {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }

    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
