/*
 * Calls finish() on a PrintFileUtils.PrintSuccessListener when run. A null listener is skipped,
 * and any throwable is printed instead of propagating.
 */
package app.print;

public class FinishRunnable implements Runnable {
    public final PrintFileUtils.PrintSuccessListener activityRef;

    public FinishRunnable(PrintFileUtils.PrintSuccessListener activityRef) {
        this.activityRef = activityRef;
    }

    @Override
    public void run() {
        try {
            if (activityRef != null) {
                activityRef.finish();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
