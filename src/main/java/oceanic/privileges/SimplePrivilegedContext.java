package oceanic.privileges;

/**
 * Marks the agent's own work on the current thread (start and end nest), so the core can tell it
 * from the application's.
 */
public final class SimplePrivilegedContext {

    /**
     * One counter per thread; the one-element array is changed in place, with no set call.
     */
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    public void startPrivilegedContext() {
        depth.get()[0]++;
    }

    public void endPrivilegedContext() {
        depth.get()[0]--;
    }
}
