/* Stand-in for an obfuscated certificate check context of the original build, not decoded: the guarded operation's name. */
package qk;

public class ValidationContext {
    public final String operation;

    public ValidationContext(String operation) {
        this.operation = operation;
    }
}
