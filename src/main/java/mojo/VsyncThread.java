package mojo;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.DisplayEventReceiver;

// Render thread driven by vsync events from a DisplayEventReceiver.
public final class VsyncThread extends ThreadedGameView
{
    private VsyncReceiver vsyncReceiver;
    private long lastVsyncNanos;

    public final void onFrame(long frameTimeNanos)
    {
        // For any state other than 1, handleStateRequest() decides whether the thread ends. Otherwise
        // the throttle resets so this vsync draws immediately.
        if(requestedState != 1)
        {
            if(handleStateRequest())
            {
                // Quitting ends Looper.loop() in run(). No further vsync is scheduled.
                Looper.myLooper().quit();
                return;
            }
            lastVsyncNanos = frameTimeNanos;
        }

        // This is scheduled before the throttle return, so skipped vsyncs still request the next
        // one.
        vsyncReceiver.scheduleVsync(); // must re-register every vsync

        if(lastVsyncNanos > frameTimeNanos) return;
        // For example, a vsync at 100 ms sets the gate to 128 ms. The next vsync near 116 ms is
        // skipped, and the one near 133 ms draws.
        lastVsyncNanos = frameTimeNanos + 28000000L; // next frame no sooner than 28 ms later

        // renderFrame polls sound and tasks, draws, submits and swaps.
        renderFrame();
    }

    @Override
    public final void run()
    {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);

        initGl();

        Looper.prepare();
        // The receiver is bound to this thread's looper, so onVsync and onFrame run on the render
        // thread.
        vsyncReceiver = new VsyncReceiver(Looper.myLooper());
        vsyncReceiver.scheduleVsync();
        Looper.loop();

        // This runs only after the looper has quit.
        if(exitRequested) Platform.activity.finish();
    }

    // Each platform version's onVsync signature is declared so the receiver works across them.
    final class VsyncReceiver extends DisplayEventReceiver
    {
        public final void onVsync(long timestampNanos, int builtInDisplayId)
        {
            // The display id is ignored. Only the timestamp drives the frame.
            onFrame(timestampNanos);
        }

        public final void onVsync(long timestampNanos, int builtInDisplayId, int frame)
        {
            // The display id and frame number are ignored. The timestamp is passed on as with the
            // two-argument form.
            onFrame(timestampNanos);
        }

        @Override
        public final void onVsync(long timestampNanos, long physicalDisplayId, int frame, VsyncEventData vsyncEventData)
        {
            onFrame(timestampNanos);
        }

        public VsyncReceiver(Looper looper)
        {
            super(looper);
        }
    }

    public VsyncThread(Context context)
    {
        super(context);
    }
}
