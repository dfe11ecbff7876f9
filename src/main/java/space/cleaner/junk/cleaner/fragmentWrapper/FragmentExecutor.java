package space.cleaner.junk.cleaner.fragmentWrapper;

/**
 * One scan or clean job of a {@link FragmentWrapper}. onExecute runs on the job's own thread; the
 * other steps run on the UI thread. A job stays interrupted once its screen has interrupted it.
 */
public abstract class FragmentExecutor {
    /**
     * The thread running the job; FragmentWrapper sets it on start and clears it when the job ends.
     */
    volatile Thread executionThread;

    /**
     * The thread's own flag is cleared when an InterruptedException is thrown; this one never is.
     */
    private volatile boolean isInterrupted = false;

    protected void onPreExecute() {
    }

    protected abstract void onExecute();

    protected void onPostExecute() {
    }

    protected void onExecutionFinished() {
    }

    /**
     * Called by FragmentWrapper right before it interrupts the job's thread.
     */
    protected void onInterrupt() {
        isInterrupted = true;
    }

    public boolean isInterrupted() {
        // Read once, as another thread may clear the field meanwhile.
        Thread thread = executionThread;
        return isInterrupted || (thread != null && thread.isInterrupted());
    }
}
