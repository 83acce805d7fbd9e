package mojo;

// One-shot task posted to the platform queue; run() refreshes the viewport.
final class ReleaseTask extends Base
{
    private int state;

    /**
     * Each call posts a new task, so n calls refresh the viewport n times.
     */
    public static void schedule()
    {
        ReleaseTask task = new ReleaseTask();
        task.state = 1;
        Platform.postRunnable(task);
    }

    @Override
    public final void run()
    {
        Platform.viewport.refresh();
    }
}
