/* Stand-in for an obfuscated request type of the original build, not decoded. */
package op;

public class j_2 {
}
