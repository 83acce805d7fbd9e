/*
 * Hosts an OpenGL ES 2.0 game on an Android SurfaceView, keeping the EGL display, context, config
 * and window surface in static fields and driving their setup, suspension, resizing and teardown,
 * while subclasses supply the render thread through the four abstract thread hooks. Input
 * callbacks on the UI thread mostly record state (touch masks and coordinates, a pending click,
 * scroll totals, ring buffers of keys and characters) and bump eventid. renderFrame calls
 * dispatchInput, which forwards whatever changed since the last frame to the renderer before the
 * frame is drawn and swapped. initGl must run first; pauseRendering and pauseGl then switch
 * between stopped and rendering, and destroyGl ends it once.
 */
package mojo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public abstract class GameSurfaceView extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback{
	/**
	 * Surface size last applied to the viewport; 0 means no render thread is set up, which
	 * surfaceChanged uses to decide whether to start one and onPause uses to skip pausing.
	 */
	static int screenWidth;
	static int screenHeight;
	static float screenDpi;
	/**
	 * True while rendering is stopped: initGl and pauseRendering set it, pauseGl clears it when
	 * rendering resumes; onPause, onResume and surfaceChanged all branch on it.
	 */
	static volatile boolean running;
	static volatile boolean exitRequested;
	/**
	 * Set once by destroyGl so a second call does nothing.
	 */
	static volatile boolean terminated;
	static boolean focused;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onPause and onResume do nothing while it
	 * is false.
	 */
	static boolean constructed;
	static boolean fixedSize;
	static boolean chromeos;
	/**
	 * Fixed surface size picked in onMeasure, applied to the holder only when a fixed size was
	 * chosen.
	 */
	static int targetWidth;
	static int targetHeight;
	static EGLDisplay display;
	static EGLContext context;
	static EGLConfig config;
	static EGLSurface surface;
	static EGL10 egl;
	
	
	protected SurfaceHolder surfaceHolder;
	protected int surfaceWidth;
	protected int surfaceHeight;
	protected GameBase renderer;
	
	/**
	 * Factors from view coordinates to surface pixels, recomputed whenever either size changes;
	 * every touch and mouse position is multiplied by them.
	 */
	private float scaleX;
	private float scaleY;
	
	private int pressedDevice=-1;	//set to GameBase.frameCount when a touch or button is pressed
	private int pressedTouch;			//set to the touch id when pressed
	
	private static final int MAX_TOUCHES=16;
	private volatile int touchesPressed;		// multiple touch ids buttons mask
	/**
	 * touchesPressed as last sent to the renderer, so that after the last finger lifts one more
	 * event carries the old mask with an empty new one.
	 */
	private int prevTouchesPressed;
	private final int[] touchesX=new int[MAX_TOUCHES];	// multiple touch x
	private final int[] touchesY=new int[MAX_TOUCHES];	// multiple touch y
	
	//pointer
	private int px,py,pbuttons,peventid;
	
	//click position packed as y<<16|x, 0 when none is pending
	private int pendingClick;
	//eventid value seen by the last dispatchInput
	private int dispatchedEventId;

	float tiltX,tiltY,tiltZ;
	float rotationX,rotationY,rotationZ;
	
	int dpadState;
	/**
	 * Bumped by every input callback; dispatchInput compares it with dispatchedEventId and skips
	 * all forwarding when nothing new arrived.
	 */
	int eventid;
	/**
	 * Write index of the 16-entry key ring; keyQueueTail is the read index, both wrapped with &
	 * 15, and release entries carry the top bit set.
	 */
	int keyQueueHead;
	private int keyQueueTail;
	final int[] keyQueue=new int[16];
	
	private int charQueueHead;
	private int charQueueTail;
	private final char[] charQueue = new char[64];		//ring buffer of typed characters
	
	/**
	 * OR of the axis values last sent; non-zero keeps sendAxes running each frame until an
	 * all-zero update has gone out.
	 */
	int axisFlags;
	private final int[] axisData=new int[8];
	int spareFlags;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private int sensorFlags;
	private int sensorCounter;
	private float accX;
	private float accY;
	private float accZ;
	private int stopCount;
	
	private int initialA;
	private int initialB;
	private int initialC;
	private int initialD;
	
	Display defaultDisplay;
	
	private int lastDpadState;
	
	/**
	 * Render-thread control supplied by subclasses: startThread and resumeThread are called from
	 * surfaceChanged, pauseThread from onPause, stopThread from onDestroy and on a lost context.
	 */
	protected abstract void startThread();
	protected abstract void stopThread();
	protected abstract void pauseThread();	
	protected abstract void resumeThread();
	
	/**
	 * Used to reinitialize a surface
	 */
	protected void reinitSurface(){
		// Default resizes on the calling thread; a subclass may override this to run the resize on
		// its render thread.
		resizeViewport();
	}
	
	/**
	 * Initializes OpenGL, the sound engine and the renderer, then resumes.
	 */
	protected final void initGl() {
		// Must run on the thread that will render, since the context created here is made current
		// on it.
		screenWidth=surfaceWidth;
		screenHeight=surfaceHeight;
		
		DisplayMetrics metrics=new DisplayMetrics();
		defaultDisplay.getMetrics(metrics);
		
		float dpi=Math.min(metrics.xdpi, metrics.ydpi);
		// Scales the physical dpi by the surface-to-view ratio, e.g. 320 dpi with a 1280-pixel
		// surface in a 2560-pixel view gives 160.
		screenDpi=(dpi * (float) surfaceWidth) / (float) getWidth();
			
		egl=(EGL10)EGLContext.getEGL();
		
		display=egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		
		int[] version=new int[2];
		egl.eglInitialize(display, version);
		
		// Throws when the display offers no config of the requested renderable type.
		EGLConfig[] configs = getEGLConfigs();
		
		config = chooseConfig(configs);

		// Create an OpenGL ES 2.0 context
		int[] contextAttr = { 12440, 2, 12344 };
		context=egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttr);
		// Assignment inside the condition: the window surface is created only when the context is
		// valid, and both must be valid to take this branch.
		if(context!=null && context!=EGL10.EGL_NO_CONTEXT
				&& (surface=egl.eglCreateWindowSurface(display, config, surfaceHolder, null))!=null && surface!=EGL10.EGL_NO_SURFACE){
			if(!egl.eglMakeCurrent(display, surface, surface, context)){
				// A failed make-current is retried with the first config from the list.
				recreateEglContext(configs, contextAttr);
			}
			setViewport();
			context.getGL();
		}else{
			// Context or surface creation failed with the chosen config, so everything is rebuilt
			// on configs[0].
			recreateEglContext(configs, contextAttr);
		}

		// These need a current GL context, so they follow the EGL setup; the renderer is
		// initialized last so it can rely on shaders, platform and sound.
		ShaderProgramBase.load();
		Platform.init();
		SoundEngine.createEngine();
		renderer.initialize();

		// Marking rendering as stopped lets pauseGl, which returns early otherwise, run its resume
		// path and start rendering.
		running=true;
		
		pauseGl();
	}
	
	/**
	 * Resumes sensors, surface, sound and renderer after a pause
	 */
	protected final void pauseGl(){
		// Resumes only from the stopped state; running is cleared afterwards.
		if(!running) return;
		if(suspended){
			suspended=false;
			// Sensors are re-registered only if pauseRendering unregistered them.
			registerSensors();
		}
		
		//make sure surface is created
		ensureSurface();
	
		SoundEngine.resumeEngine();
		running=false;
		
		renderer.onResume();
	}	
	
	/**
	 * Pause rendering
	 */
	protected final void pauseRendering(){
		// Pauses only while rendering; repeated calls return here.
		if(running) return;
		running=true;

		// The game stays marked paused only while an activity result is pending.
		GameBase.paused=GameActivity.resultPending;
		
		renderer.onPause();
		
		// Remembers that sensors were active so pauseGl can register them again.
		if(sensorsRegistered){
			suspended=true;
			if(sensorsRegistered){
				sensorsRegistered=false;
				sensorManager.unregisterListener(this);				
			}
		}
		
		// The surface is dropped while paused and rebuilt by ensureSurface on resume.
		releaseSurface();
		SoundEngine.pauseEngine();
	}
	
	protected final void destroyGl(){
		// pauseRendering runs first so the renderer, sensors, surface and sound are stopped before
		// EGL is torn down.
		if(terminated) return;
		terminated=true;				//set terminated = true
		pauseRendering();			//make sure it's paused
		
		// The context is unbound before it is destroyed.
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroyContext(display, context);
		if(surface!=null){
			egl.eglDestroySurface(display, surface);
		}
		egl.eglTerminate(display);

		// screenWidth 0 makes the next surfaceChanged start a fresh render thread and keeps
		// onPause from pausing.
		screenWidth=0;				//reset these
		surface=null;
		context=null;
		display=null;

		//let go of resources
		SoundEngine.releaseEngine();
	}
	
	/**
	 * Resizes the viewport
	 */
	protected final void resizeViewport(){
		// Recomputes scale, rebuilds the window surface at the new size and tells the renderer, in
		// that order, so the viewport and events use the new dimensions.
		screenWidth=surfaceWidth;
		screenHeight=surfaceHeight;
		
		int bbw=getWidth();
		int bbh=getHeight();

		scaleX=(float) surfaceWidth / bbw;
		scaleY=(float) surfaceHeight / bbh;
				
		// The old surface must be released so ensureSurface, which returns early when one exists,
		// creates a new one.
		releaseSurface();
		
		//create new surface
		ensureSurface();
		
		//post resize event
		renderer.resize(screenWidth, screenHeight);
	}

	private EGLConfig[] getEGLConfigs(){
		
		int[] attrs = {
				EGL10.EGL_RENDERABLE_TYPE, 4,
				EGL10.EGL_NONE
		};

		int[] availableCount = new int[1];

		// First pass with a null array only counts matching configs; the second fills an array of
		// that size.
		egl.eglChooseConfig(display, attrs, null, 0, availableCount);

		int configCount = availableCount[0];

		if ((configCount <= 0)) {
			throw new RuntimeException("no EGL config found");
		}

		EGLConfig[] configs = new EGLConfig[configCount];

		egl.eglChooseConfig(display, attrs, configs, configCount, availableCount);
		return configs;
	}
	
	private static int getConfigAttrib(int[] value, EGLConfig config, int attribute, int def){
		// Uses value as scratch output and returns def when the query fails.
		if (egl.eglGetConfigAttrib(display, config, attribute, value)){
			return value[0];
		}
		return def;
	}
	
private static EGLConfig chooseConfig(EGLConfig[] configs){
		
		// The first config is the fallback when the loop finds no match or selection is disabled.
		EGLConfig best = configs[0];

		// The listed models keep the first config
		boolean enabled = 
			(SDK.apiLevel >= 9) & !"X10i".equals(Build.MODEL) & !"R800x".equals(Build.MODEL) & !"Droid".equals(Build.MODEL)
			& !"Milestone".equals(Build.MODEL) & (!"MB525".equals(Build.MODEL) && !"ME525".equals(Build.MODEL))
			& (!"NOOKcolor".equals(Build.MODEL) && !"BNRV200".equals(Build.MODEL));

		// API levels below 9 and the listed models return the first config without inspection.
		if (!enabled) return best;

		int[] v = new int[1];

		for (int i = 0; i < configs.length; i++) {
			EGLConfig config = configs[i];

			// Skip slow configs
			if (getConfigAttrib(v, config,	EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE) == EGL10.EGL_SLOW_CONFIG)
				continue;

			// Must support window surfaces
			if ((getConfigAttrib(v, config,	EGL10.EGL_SURFACE_TYPE, 0) & EGL10.EGL_WINDOW_BIT) == 0)
				continue;

			// Accepts the first config with 8-bit red that is not slow and supports window
			// surfaces.
			if (getConfigAttrib(v, config,	EGL10.EGL_RED_SIZE, 0) != 8)
				continue;
			
			// At this point we have found a match.
			return config;
		}
		return best;
	}

	private void recreateEglContext(EGLConfig[] configs,	int[] contextAttr) {
		// Destroys whatever half-made context and surface exist before rebuilding on the first
		// config.
		if(context!=null && context!=EGL10.EGL_NO_CONTEXT){
			egl.eglDestroyContext(display, context);
		}

		if(surface!=null && surface!=EGL10.EGL_NO_SURFACE){
			egl.eglDestroySurface(display, surface);
		}

		config=configs[0];
		context=egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttr);

		// Create a new surface
		surface=egl.eglCreateWindowSurface(display, config, surfaceHolder, null);
		egl.eglMakeCurrent(display, surface, surface, context);
	}
	
	private boolean suspended;
	private boolean sensorsRegistered;
	
	private void registerSensors(){
		// Guards against registering the listener twice; stopCount is reset on each registration.
		if(sensorsRegistered) return;
		sensorsRegistered=true;
		stopCount=0;
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public GameSurfaceView(Context context){
		super(context);
	}
	
	protected final void initView(){
		// Publishes this view and takes the renderer from Platform, so Platform.viewport must be
		// set before this runs.
		Platform.gameView=this;
		renderer=Platform.viewport;
		//keep the screen on
		setKeepScreenOn(true);	

		SDK.instance.setImmersive(this, true);

		surfaceHolder=getHolder();
		surfaceHolder.addCallback(this);
		
		// Below API 9 the surface is forced to 16-bit colour.
		if(SDK.apiLevel<9){
			surfaceHolder.setFormat(PixelFormat.RGB_565);
		}
		
		defaultDisplay = Platform.activity.getWindowManager().getDefaultDisplay();
		
		sensorManager=(SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
		accelerometer=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		sensorFlags=0;
		stopCount=0;
		initialA=1;
		initialB=0;
		initialC=0;
		initialD=1;

		PackageManager pm = Platform.activity.getPackageManager();
		// Detected from a system feature; dispatchTouchEvent turns two overlapping pointers into
		// scrolling only when this is true.
		chromeos = pm.hasSystemFeature("org.chromium.arc.device_management");
		
		//keyboard events
		setFocusable(true);
		// Focus is needed for key events to reach dispatchKeyEvent.
		setFocusableInTouchMode(true);
		requestFocus();

	}
	
	/*
	 * Maps an Android key code to the engine's key code, -1 when not handled.
	 */
	private static int mapKeyCode(int keyCode, KeyEvent msgData) {
		// Named keys and gamepad buttons map to fixed small codes; other keys go through the
		// default branch, where only letters, digits, space, clear and delete map and shift or
		// ctrl add modifier bits.
		int key=keyCode;
		switch(key){
		case KeyEvent.KEYCODE_BACK:key=2;break;
		case KeyEvent.KEYCODE_DPAD_UP:key=3;break;
		case KeyEvent.KEYCODE_DPAD_DOWN:key=4;break;
		case KeyEvent.KEYCODE_DPAD_LEFT:key=5;break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:key=6;break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:key=7;break;
		case KeyEvent.KEYCODE_DEL:key=0x10008;break;
		case KeyEvent.KEYCODE_MENU:key=1;break;
		// Button A also sets a flag bit in Platform.configMaskFilter as a side effect of mapping.
		case KeyEvent.KEYCODE_BUTTON_A:key=8;markMenuFlag();break;
		case KeyEvent.KEYCODE_BUTTON_B:key=9;break;
		case KeyEvent.KEYCODE_BUTTON_X:key=10;break;
		case KeyEvent.KEYCODE_BUTTON_Y:key=11;break;
		case KeyEvent.KEYCODE_BUTTON_L1:key=14;break;
		case KeyEvent.KEYCODE_BUTTON_R1:key=15;break;
		case KeyEvent.KEYCODE_BUTTON_THUMBL:key=12;break;
		case KeyEvent.KEYCODE_BUTTON_THUMBR:key=13;break;
		case KeyEvent.KEYCODE_BUTTON_START:key=1;break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:key=7;break;
		case KeyEvent.KEYCODE_FORWARD_DEL:key=0x1007f;break;
		default:
			// Modifiers are only read here, so fixed-code keys never carry them.
			int sh=msgData.getMetaState();
			int mods=0;
			//any shift key
			if((sh & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON))!=0){
				mods|=0x20000;
			}
			//any ctrl key
			if((sh & (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON))!=0){
				mods|=0x40000;
			}
			if(key==KeyEvent.KEYCODE_SPACE){
				return 0x10020|mods;
			}
			if(key==KeyEvent.KEYCODE_CLEAR){
				return 0x1007f|mods;
			}
			if(key==KeyEvent.KEYCODE_DEL){
				return 0x10008|mods;
			}
			if(key>=KeyEvent.KEYCODE_A && key<=KeyEvent.KEYCODE_Z){
				// Letters are offset from KEYCODE_A, e.g. KEYCODE_C (31) gives 31-29+65601=65603,
				// and with shift 65603|0x20000.
				return key-KeyEvent.KEYCODE_A+65601 | mods;
			}
			if(key>=KeyEvent.KEYCODE_0 && key<=KeyEvent.KEYCODE_9){
				return key-KeyEvent.KEYCODE_0+65584 | mods;
			}
			// -1 makes onKeyDown and onKeyUp return false so the system handles the key.
			return -1;
		}
		return key;
	}
	
	private static void markMenuFlag(){
		Platform.configMaskFilter|=0x08;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Configuration changes are passed to Platform instead of the default handling.
		Platform.setConfiguration(newConfig);
	}
	

	
	private void setPointerBits(int x, int y, int buttons,int meta){
		// Records mouse state with modifier bits in the same positions as mapKeyCode uses, and
		// stamps it with a fresh eventid so dispatchInput can tell it is new.
		int flags=buttons;
		if((meta & KeyEvent.META_SHIFT_ON)!=0) flags|=0x20000;
		if((meta & 0x1000)!=0) flags|=0x40000;
		px=x;
		py=y;
		pbuttons=flags;
		peventid=++eventid;
	}
	
	public final boolean handleMotion(MotionEvent event){
		// Mouse handling: moves, hovers and button changes update the pointer state, scrolls
		// accumulate, and every other action is consumed without effect.
		int action = event.getActionMasked();

		float x = event.getX();
		float y = event.getY();
		
		// Rounds to the nearest surface pixel, e.g. x=100.4 with scaleX 0.5 gives 50.2+0.5,
		// truncated to 50.
		int sx = (int) (x * scaleX + 0.5f);
		int sy = (int) (y * scaleY + 0.5f);
		
		int buttons = event.getButtonState();
				
		switch (action) {
		case MotionEvent.ACTION_HOVER_MOVE:
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_SCROLL:
			float vx = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
			float vy = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			// Scroll steps are multiplied by 12 and accumulated; the vertical sign is flipped, and
			// dispatchInput later forwards only the vertical total.
			scrollX += vx * 12;
			scrollY -= vy * 12;
			++eventid;
			return true;
		case MotionEvent.ACTION_BUTTON_PRESS:
		case MotionEvent.ACTION_BUTTON_RELEASE:
			// The frame counter doubles as a press stamp, so a click is recognised only when
			// release happens in the same frame count as the press.
			int device = GameBase.frameCount;
			if(action==MotionEvent.ACTION_BUTTON_PRESS && buttons==MotionEvent.BUTTON_PRIMARY){
				pressedTouch=buttons;
				pressedDevice=device;
				break;
			}
			// A click needs the release in the press frame with all buttons up.
			if(action==MotionEvent.ACTION_BUTTON_RELEASE && pressedDevice==device && buttons==0){
				pendingClick=sy<<16 | sx;
			}
			break;
		default:
			return true;
		}
		// Press and release both fall through to update the pointer state after the click check.
		setPointerBits(sx, sy, buttons, event.getMetaState() );
		return true;
	}
	
	public void setOverscan(boolean show){
		//does nothing
	}
	
	public void requestExit(){
		exitRequested=true;
	}
	
	/**
	 * Polls sound and tasks, dispatches input, renders one frame and limits the frame rate.
	 */
	protected final void renderFrame() {
		// Polls sound, runs queued tasks and forwards input before drawing, so the frame sees this
		// frame's input.
		long drawStart=System.currentTimeMillis();

		SoundEngine.instance.poll();

		Platform.runPendingTasks();
		dispatchInput();
		renderer.nextFrame();
		renderer.activity.update();
		Gl.flush();
		egl.eglSwapBuffers(display, surface);

		int elapsed=(int)(System.currentTimeMillis()-drawStart);
		// Sleeps off what remains of a 33 ms budget minus one, e.g. a 10 ms frame leaves 23 and
		// sleeps 22; a 32 ms frame leaves 1 and does not sleep.
		elapsed=(1000/30)-elapsed;
		if(elapsed>1){
			--elapsed;
			SystemClock.sleep(elapsed);
		}
	}
	
	/**
	 * Called by renderFrame
	 */
	protected final void dispatchInput() {
				
		// Axes are checked every frame, even when no new input event arrived.
		sendAxes();
		
		int handled=dispatchedEventId;
		int current=eventid;
		// Nothing new since the last dispatch, so touches, clicks, keys and characters are
		// skipped.
		if(current==handled) return;
		dispatchedEventId=current;
		
		//keep these in order -- so dispatch them in order!
		int nt=touchesPressed;
		int ot=prevTouchesPressed;
		// Touch events go out while any touch is down now or was before; otherwise the mouse state
		// is sent if it changed after the last dispatch.
		if((nt | ot)!=0){
			renderer.sendPointerEvent(ot, nt, touchesX, touchesY);
			prevTouchesPressed=nt;
		}else{
			if(peventid>handled){
				renderer.updatePointerButtons(px, py, pbuttons);
			}
		}
		
		// The click is unpacked as x from the low 16 bits and y from the high bits, e.g. x=30,
		// y=40 packs to 2621470.
		int click=pendingClick;
		if(click!=0){
			pendingClick=0;
			//send click
			renderer.sendClick(click & 0xffff, click>>16);
		}
		// Both totals are cleared but only the vertical one reaches the renderer.
		if(scrollX!=0 || scrollY!=0){
			int scroll=(int)scrollY;
			scrollY=0;
			scrollX=0;
			renderer.moveCursor(scroll);
		}
		
		int event;
		// Drains the key ring from tail to head; press codes are positive, releases have the top
		// bit set and are negative.
		int head=keyQueueHead;
		int i=keyQueueTail;
		if(i!=head){
			for(;i!=head;i=(i+1)&15){
				event=keyQueue[i];
				if(event>0){
					renderer.pressKey(event);
				}else{
					renderer.releaseKey(event & 0x7fffffff);
				}
			}
			keyQueueTail=i;
		}
		
		char chars;
		int charHead=charQueueHead;
		// Drains the 64-entry character ring the same way, wrapping with & 63.
		int c=charQueueTail;
		if(c!=charHead){
			for(;c!=charHead;c=(c+1)&63){
				chars=charQueue[c];
				renderer.sendChar(chars);
			}
			charQueueTail=c;
		}
		
		//trackball movement
		float bxx=trackX;
		float byy=trackY;
		// The trackball delta since the last dispatch is taken and the reference point advanced.
		float exx=bxx-lastTrackX;
		float eyy=byy-lastTrackY;
		if(exx!=0 || eyy!=0){
			lastTrackX=bxx;
			lastTrackY=byy;
		}
	}
	
	private final void sendAxes(){
		//axes
		int flags;
		//check d-pad status
		int newState=dpadState;
		// Axis values are recomputed only when the d-pad state changed or the last sent axes were
		// non-zero.
		if(lastDpadState!=newState || axisFlags!=0) flags=1; else flags=0;
		if(flags==1){
			lastDpadState=newState;

			// Converts to 16.16 fixed point, e.g. 0.5 becomes 32768.
			int ax=(int)(tiltX*65536f);
			int ay=(int)(tiltY*65536f);
			int az=(int)(tiltZ*65536f);

			int avx=(int)(rotationX*65536f);
			int avy=(int)(rotationY*65536f);
			int avz=(int)(rotationZ*65536f);

			// Small values are zeroed in pairs: both are cleared unless the larger magnitude
			// reaches 16000.
			if(Math.max(Math.abs(ax), Math.abs(ay))<16000){
				ax=0;
				ay=0;
			}
			if(Math.max(Math.abs(az), Math.abs(avx))<16000){
				az=0;
				avx=0;
			}
			
			if(avy<5000) avy=0;
			if(avz<5000) avz=0;

			// OR of all values is non-zero exactly when some axis is non-zero.
			flags=(ax | ay | az | avx | avy | avz);
			int mflags=axisFlags;
			if((mflags | flags)!=0){		//send when non-zero now or before
				// Storing the new OR lets one all-zero update go out after activity, then stops
				// further sends.
				axisFlags=flags;
				axisData[0]=ax;
				axisData[1]=ay;
				axisData[2]=az;
				axisData[3]=avx;
				axisData[4]=avy;
				axisData[5]=avz;
				renderer.activity.updateAxes(axisData);	//always send all axes together
			}

		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Scale is refreshed first so input stays correct even when the thread is not started
		// below.
		surfaceWidth = width;
		surfaceHeight = height;			

		scaleX = (float) surfaceWidth / (float) getWidth();
		scaleY = (float) surfaceHeight / (float) getHeight();

		//prevent starting if not "resumed"
		if(!GameActivity.resumed) return;
		
		// A lost context ends the game instead of rebuilding it.
		if(egl != null && egl.eglGetError() == EGL11.EGL_CONTEXT_LOST){
			//context lost: close
			exitRequested = true;
			stopThread();
			return;
		}
		
		if(screenWidth == 0){
			//first surface: start the render thread
			startThread();
		}else{
			// A stopped thread is resumed before a size change is handled.
			if(running){
				resumeThread();
			}
			// Only a real size change triggers a surface rebuild.
			if(screenWidth != surfaceWidth || screenHeight != surfaceHeight){
				reinitSurface();
			}

		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		constructed=true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Must run before constructed is cleared, because onPause only pauses while constructed
		// is true.
		onPause();
		constructed=false;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Uses the new view size with the current surface size.
		scaleX = (float) surfaceWidth / (float) w;
		scaleY = (float) surfaceHeight / (float) h;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// On gaining focus immersive mode is applied again.
		focused = hasWindowFocus;
		if(hasWindowFocus){
			//reset immersive mode
			SDK.instance.setImmersive(this, false);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event is consumed; down and up go to the key handlers, multi-character events
		// to the character ring.
		switch(event.getAction()){
		case KeyEvent.ACTION_DOWN:
			return onKeyDown(event.getKeyCode(), event);
		case KeyEvent.ACTION_UP:
			return onKeyUp(event.getKeyCode(), event);
		case KeyEvent.ACTION_MULTIPLE:
			String characters=event.getCharacters();
			if(characters!=null){
				// At most 63 characters are taken from one event.
				int count=Math.min(characters.length(), 63);
				for(int i=0;i<count;++i){
					// Ring of 64 wrapping with & 63.
					charQueue[charQueueHead]=characters.charAt(i);
					charQueueHead=(charQueueHead+1) & 63;
				}
			}
			++eventid;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int arg, KeyEvent msgData) {
		// The typed character is queued even for repeats; only the key code below is limited to
		// the first press.
		int ch=msgData.getUnicodeChar();
		if(ch!=0){
			++eventid;

			charQueue[charQueueHead]=(char)ch;
			charQueueHead=(charQueueHead+1) & 63;
		}

		//prevent repeat presses
		if(msgData.getRepeatCount()>0) return true;
		
		int mappedKey=mapKeyCode(arg, msgData);
		// Unmapped keys return false so the system can handle them.
		if(mappedKey==-1) return false;

		++eventid;
		// Writes and advances the head; the render thread reads up to it.
		keyQueue[keyQueueHead]=mappedKey;
		keyQueueHead=(keyQueueHead+1) & 15;
		return true;
	}	

	@Override
	public boolean onKeyUp(int arg, KeyEvent msgData) {
		// Releases are queued with the top bit set so dispatchInput can tell them from presses.
		int mappedKey=mapKeyCode(arg, msgData);
		if(mappedKey==-1) return false;
		
		++eventid;
		keyQueue[keyQueueHead]=mappedKey | 0x80000000;
		keyQueueHead=(keyQueueHead+1) & 15;
		return true;
	}
	
	//Used in landscape mode
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// Unspecified dimensions fall back to 1280 by 720.
		int w=MeasureSpec.getSize(widthMeasureSpec);
		int wm=MeasureSpec.getMode(widthMeasureSpec);
		int h=MeasureSpec.getSize(heightMeasureSpec);
		int hm=MeasureSpec.getMode(heightMeasureSpec);

		if(wm==MeasureSpec.UNSPECIFIED){
			w=1280;
		}
		if(hm==MeasureSpec.UNSPECIFIED){
			h=720;
		}
		
		boolean fixed=false;
		if (SDK.apiLevel>9) {
			DisplayMetrics metrics=new DisplayMetrics();		//fetch current display values
			defaultDisplay.getMetrics(metrics);
			// Works in landscape terms: mw is the longer side, mh the shorter.
			int mw=Math.max(w, h);
			int mh=Math.min(w, h);		
			// A fixed surface size is considered only on API above 9 with at least 1196 by 720.
			if(mw>=1196 && mh>=720){
				float dpi=Math.min(metrics.xdpi, metrics.ydpi);
				ResolutionPicker resolution=new ResolutionPicker();
				resolution.setRanges(Manifest.entries);
				// When the picker finds no fit, only TV devices get a fixed 1280 by 720; other
				// devices size from layout.
				if (!resolution.fit(mw, mh, dpi)){
					if(GameActivity.isTv){
						//handle TV devices
						fixed=true;
						targetWidth=1280;
						targetHeight=720;
					}
				}else{
					fixed=true;
					targetWidth=resolution.getOutWidth();
					targetHeight=resolution.getOutHeight();
				}
			}
		}
		
		if(fixed){
			fixedSize=true;
			surfaceHolder.setFixedSize(targetWidth, targetHeight);
		}else{
			surfaceHolder.setSizeFromLayout();
		}
		// The measured size is always landscape, longer side as width.
		setMeasuredDimension(Math.max(w, h), Math.min(w, h));	//take max of width and height
	}
	
	private void ensureSurface(){
		// Does nothing while a surface exists; otherwise creates it, makes it current and sets the
		// viewport from screenWidth and screenHeight.
		if(surface!=null) return;
		surface=egl.eglCreateWindowSurface(display, config, surfaceHolder, null);
		egl.eglMakeCurrent(display, surface, surface, context);
		setViewport();
	}
	
	private static void releaseSurface() {
		if(surface!=null){
			// The surface is unbound before it is destroyed.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(display, surface);
			surface=null;
		}
	}
	
	private static void setViewport(){
		// Viewport always covers the full surface from the origin.
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Stores the three accelerometer readings and bumps eventid so the next dispatch is not
		// skipped.
		float[] values=event.values;

		sensorCounter++;
		
		accX=values[0];
		accY=values[1];
		accZ=values[2];
		eventid+=1;
	}
	
	public final void onPause(){
		// Pauses only a started, rendering thread with a live surface and no exit pending.
		if(constructed && screenWidth!=0 && !running && !exitRequested){
			pauseThread();
		}
	}
	
	public final void onDestroy(){
		// When exit was requested the render thread has already disposed, so nothing is stopped.
		if(exitRequested) return;
		stopThread();
	}	
	
	public final void onResume(){
		// Resumes only from the stopped state with a surface present, by replaying surfaceChanged
		// at the current size.
		if(!running || !constructed) return;
		surfaceChanged(surfaceHolder, 0, surfaceWidth, surfaceHeight);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		// Mouse events other than up and cancel go to handleMotion; all other events are treated
		// as touches.
		int action=event.getAction();
		int maskedAction=action & 255;
		boolean terminal=(maskedAction==MotionEvent.ACTION_UP) || (maskedAction==MotionEvent.ACTION_CANCEL);
		if (event.getSource() == InputDevice.SOURCE_MOUSE && !terminal){
			return handleMotion(event);
		}
		if (maskedAction==MotionEvent.ACTION_MOVE){
			// A move rebuilds the whole mask from the pointers present, so a missing pointer drops
			// out.
			int pc=event.getPointerCount();
			int mask=0;
			for(int i=0;i<pc;++i){
				float xx=event.getX(i);
				float yy=event.getY(i);
				int id=event.getPointerId(i);
				// Pointer ids are folded into 0 to 15 so they index the arrays and fit the mask.
				id=id & (MAX_TOUCHES-1);
				touchesX[id]=(int)(xx*scaleX+0.5f);
				touchesY[id]=(int)(yy*scaleY+0.5f);
				mask|=1<<id;
			}
			touchesPressed=mask;
			//ChromeOS: two pointers at the same spot scroll instead of touching
			if(chromeos && touchesPressed==3){
				int mx=touchesX[0];
				int sx=touchesX[1];
				int my=touchesY[0];
				int sy=touchesY[1];
				// Two coincident pointers pan by the move since the last position and cancel the
				// touch, so no pointer event is sent.
				if(mx==sx && my==sy){
					scrollX-=mx-lastPanX;
					scrollY-=my-lastPanY;
					lastPanX=mx;
					lastPanY=my;
					prevTouchesPressed=0;
					touchesPressed=0;
				}
			}
		}else{
			// Non-move actions affect only the pointer at the index packed into the action.
			int wact=(action & MotionEvent.ACTION_POINTER_INDEX_MASK)>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			float xx2=event.getX(wact);
			float yy2=event.getY(wact);
			int i=event.getPointerId(wact);
			i=i & (MAX_TOUCHES-1);
			int sx2=(int)(xx2*scaleX+0.5f);
			int sy2=(int)(yy2*scaleY+0.5f);
			touchesX[i]=sx2;
			touchesY[i]=sy2;
			int mask=((maskedAction>>2)^maskedAction^1);	//1 for down actions, 0 for up actions
			// Traced per action: DOWN (0) gives (0^0^1)&1=1, UP (1) gives 0, POINTER_DOWN (5)
			// gives 1, POINTER_UP (6) gives 0, CANCEL (3) gives 0.
			mask&=1;
			mask<<=i;
			if (!terminal){
				// Non-terminal actions replace only this pointer's bit; UP and CANCEL leave the
				// mask as this pointer's bit alone, which is 0, clearing all touches.
				mask=(~(1<<i) & touchesPressed) | mask;
			}
			touchesPressed=mask;
			// The frame counter stamps the press; a click is queued only when the same pointer
			// lifts in the same frame count.
			mask=GameBase.frameCount;
			if (maskedAction==MotionEvent.ACTION_DOWN){
				pressedTouch=i;
				pressedDevice=mask;
				lastPanX=sx2;
				lastPanY=sy2;
			}else if (maskedAction==MotionEvent.ACTION_UP){
				if(pressedDevice==mask && pressedTouch==i){
					pendingClick=sy2<<16 | sx2;
				}
			}
		}
		// Every touch, including ignored ones, bumps eventid.
		++eventid;
		
		return true;
	}
	
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event){
		switch(event.getActionMasked()){
		// Trackball presses and releases are queued as the same code as enter.
		case MotionEvent.ACTION_DOWN:keyQueue[keyQueueHead]=7;keyQueueHead=(keyQueueHead+1)&15;break;
		case MotionEvent.ACTION_UP:keyQueue[keyQueueHead]=7|0x80000000;keyQueueHead=(keyQueueHead+1)&15;break;
		case MotionEvent.ACTION_MOVE:{
				// Movement accumulates until dispatchInput takes the delta.
				trackX+=event.getX();
				trackY+=event.getY();
			}break;
		}
		++eventid;
		return true;
	}

	/**
	 * Running trackball totals and the totals already taken by dispatchInput.
	 */
	private float trackX;
	private float trackY;
	private float lastTrackX;
	private float lastTrackY;
	/**
	 * Last pan position for ChromeOS two-pointer scrolling, reset on each touch down.
	 */
	private int lastPanX;
	private int lastPanY;
	/**
	 * Accumulated scroll, cleared by dispatchInput once forwarded.
	 */
	private float scrollX;
	private float scrollY;
}
