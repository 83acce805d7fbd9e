package mojo;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.Choreographer;

// Render thread driven by Choreographer frame callbacks.
public final class ChoreographerThread extends ThreadedGameView implements Choreographer.FrameCallback
{
    private Choreographer choreographer;
    private long lastFrameNanos;

    @Override
    public final void doFrame(long frameTimeNanos)
    {
        // For any state other than 1, handleStateRequest() decides whether the thread ends. Otherwise
        // the throttle resets to this frame time, so this frame draws at once.
        if(requestedState != 1)
        {
            if(handleStateRequest())
            {
                // Quitting returns run() from Looper.loop(). The callback is not posted again, so
                // no more frames arrive.
                Looper.myLooper().quit();
                return;
            }
            lastFrameNanos = frameTimeNanos;
        }

        // This is posted before the throttle return, so skipped frames still schedule the next
        // callback.
        choreographer.postFrameCallback(this); // must re-register every frame

        if(lastFrameNanos > frameTimeNanos) return;
        // For example, a frame at 100 ms draws and sets the gate to 128 ms. A callback at 116 ms
        // is skipped, and one at 133 ms draws.
        lastFrameNanos = frameTimeNanos + 28000000L; // next frame no sooner than 28 ms later

        // renderFrame polls sound and tasks, draws, submits and swaps.
        renderFrame();
    }

    @Override
    public final void run()
    {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);

        initGl();

        Looper.prepare();
        choreographer = Choreographer.getInstance();
        choreographer.postFrameCallback(this);
        Looper.loop();

        // This runs only after the looper has quit.
        if(exitRequested) Platform.activity.finish();
    }

    public ChoreographerThread(Context context)
    {
        super(context);
    }
}
