package mojo;

import android.content.Context;
import android.os.Process;

/**
 * The UI thread writes requestedState and the render thread writes renderState; each waits on lock
 * until the other side matches.
 */
public class ThreadedGameView extends GameSurfaceView implements Runnable{

	public ThreadedGameView(Context context){
		super(context);
	}
	
	private static final Object[] lock=new Object[0];
	private Thread thread;

	protected volatile int renderState;
	protected volatile int requestedState;

	/*
	 * view states
	 */
	private static final short OPENGL_INITIALIZED	=1;	//rendering
	private static final short OPENGL_RENDER		=2;	//paused
	private static final short OPENGL_DISPOSED		=3;	//disposed
	private static final short OPENGL_RESIZE		=4;	//resize requested

	public final void requestExit(){
		exitRequested=true;
		synchronized(lock){
			requestedState=OPENGL_DISPOSED;
		}
	}
	
	/**
	 * Creates and starts the render thread.
	 */
	@Override
	protected final void startThread(){
		renderState=OPENGL_INITIALIZED;
		requestedState=OPENGL_INITIALIZED;
		
		thread=new Thread(this);
		thread.start();
	}

	@Override
	protected final void stopThread(){
		//Resume if needed and then request destroy
		synchronized(lock){
			if(renderState==OPENGL_DISPOSED) return;//if already disposed, this method is finished
			
			requestedState=OPENGL_DISPOSED;

			
			// Only a thread paused in handleStateRequest waits on lock and needs waking.
			if(renderState==OPENGL_RENDER){
				//thread is waiting while paused, wake it
				lock.notify();
			}
			
			// The render thread checks requests only between frames, so this blocks until the
			// current frame and cleanup finish.
			while(requestedState!=renderState){
				//thread will return to a known state when it has disposed
				try{
					lock.wait();
				}catch(InterruptedException ex){
				}
			}
		}
	}
	
	@Override
	protected final void pauseThread(){
		//operation will be ignored if thread not started/resumed
		synchronized(lock){
			if(renderState!=OPENGL_INITIALIZED) return;
			if(requestedState==OPENGL_DISPOSED) return;
			requestedState=OPENGL_RENDER;
			
			while(requestedState!=renderState){
				//wait until the thread has paused
				try{
					lock.wait();
				}catch(InterruptedException ex){
				}
			}
		}
	}
	
	@Override
	protected final void resumeThread(){
		//operation will be ignored if thread not started/paused
		synchronized(lock){
			if(renderState!=OPENGL_RENDER) return;
			requestedState=OPENGL_INITIALIZED;
			lock.notify();
			while(requestedState!=renderState){
				//wait until the thread has resumed
				try{
					lock.wait();
				}catch(InterruptedException ex){
				}
			}
		}
	}

	@Override
	protected final void reinitSurface(){
		//operation will be ignored if thread not started/resumed
		synchronized(lock){
			if(renderState!=OPENGL_INITIALIZED) return;
			requestedState=OPENGL_RESIZE;
			// Ends when the render thread sets requestedState back to renderState.
			while(requestedState==OPENGL_RESIZE){
				//thread must signal resize complete
				try{
					lock.wait();
				}catch(InterruptedException ex){
				}
			}
		}
	}
	
	/**
	 * Handles the requested state on the render thread; returns true once disposed.
	 */
	protected final boolean handleStateRequest(){
		synchronized(lock){
			//Move to paused state?
			if(requestedState==OPENGL_RENDER){
				// wait releases lock, so the UI thread can change requestedState while the render
				// thread is paused.
				pauseRendering();
				renderState=OPENGL_RENDER;
				lock.notify();
				while(requestedState==OPENGL_RENDER){
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			
			if(requestedState==OPENGL_INITIALIZED){
				pauseGl();
				renderState=OPENGL_INITIALIZED;
				lock.notify();
				return false;
			}

			if(requestedState==OPENGL_RESIZE){
				resizeViewport();
				//go back to previous state
				requestedState=renderState;
				lock.notify();
				return false;			
			}
			
			if(requestedState==OPENGL_DISPOSED){
				//final cleanup
				destroyGl();
				renderState=OPENGL_DISPOSED;
				lock.notify();
				return true;
			}

			return false;
		}
	}
	
	@Override
	public void run() {
		if(SDK.apiLevel>=14){
			try{
				Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
			}catch(Exception ex){
				//do nothing
			}
		}
		initGl();

		// handleStateRequest is consulted only when a change was requested; the loop ends once it
		// reports disposal.
		do{
			renderFrame();
		}while(requestedState==OPENGL_INITIALIZED || !handleStateRequest());
		
		// exitRequested is set by requestExit or a lost context.
		if(exitRequested){
			//way to request exit automatically
			Platform.activity.finish();
		}
	}

}
