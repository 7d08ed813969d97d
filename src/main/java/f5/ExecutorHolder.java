package f5;

import java.util.concurrent.ExecutorService;

/** The shared background pool of {@link executor.ExecutorHolder}, for Java callers. */
public final class ExecutorHolder {
    private ExecutorHolder() {}

    public static ExecutorService getExecutor() {
        return executor.ExecutorHolder.getExecutor();
    }
}
