/* Stand-in for an obfuscated thread type of the original build, not decoded: runs its task on a new thread. */
package xs0;

public class j_2 extends Thread {
    public j_2(Runnable task) {
        super(task, "bytebench-init");
    }
}
