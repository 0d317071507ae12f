/*
 * Hosts a native root window inside a SurfaceView. Android's surface callbacks are queued through
 * PerformActionOnThread.Serialize to the abstract
 * OnSurfaceCreated/OnSurfaceChanged/OnSurfaceDestroyed, and the pointer they return is kept in
 * nativeRootWindowPtr and passed to the touch listener. Touch, generic motion and most keys go to
 * SurfaceTouchListener for native dispatch, while system keys fall back to the superclass. Once a
 * drop target is registered, drags are forwarded to the native OnDragEvent, and dropped URIs are
 * imported to files first. An animation-finished notice that arrives before the native window
 * exists is held and replayed when creation completes.
 */
package com.taltabex.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.taltabex.studio.FileImporter;
import com.taltabex.studio.ListPopupMenuNative;

import java.io.File;
import java.util.ArrayList;

public abstract class NativeView 
	extends SurfaceView
	implements SurfaceHolder.Callback 
{												
    // link to touch listener
    private SurfaceTouchListener touchListener = null;	
    // native root window pointer
    protected long nativeRootWindowPtr = 0;
    // is the surface already created?
    boolean isSurfaceCreated = false;
    /**
     * Latest Surface taken from the holder in surfaceCreated or surfaceChanged, and cleared by the
     * serialized destroy action.
     */
    Surface theSurface = null;
	// mark animationFinished
	boolean animationFinishedDelayed = false;
	// increased when surface is created and compared later 
	int reenter = 0;
	// last sizes
	int lastWidth = -1, lastHeight = -1, lastFormat = -999;
	// drop target
	long dropTarget = 0, dropTargetHwnd = 0;
	// position of last generic motion event
	MotionEvent.PointerCoords lastPointer = new MotionEvent.PointerCoords();
	// transition time in ms
	public static final int nTrackTransitionMs = 125;
	
	///////////////////////////////////////////////////////////////////////////
	public NativeView( Context context ) {
		super( context );
		this.Init();
	}	
	public NativeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.Init();
	}   
	public NativeView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		this.Init();
	}    
	/**
	 * Gesture detection starts off and haptics start disabled. Being focusable in touch mode lets
	 * key events reach onKeyDown/onKeyUp, and the holder callback routes surface lifecycle events
	 * to this object.
	 */
	private void Init() {
		animationFinishedDelayed = false;
		touchListener = new SurfaceTouchListener( this.getContext(), this );
		touchListener.SetGestureDetection( false );
		setOnTouchListener( touchListener );
		setHapticFeedbackEnabled(false);
		setClickable( true );
		setFocusable( true );
		setFocusableInTouchMode(true);
		getHolder().addCallback( this );
	}
	// get root activity of this view	
	private Activity getViewActivity() {
	    Context context = getContext();
	    // Follows getBaseContext through each ContextWrapper until an Activity is found. If the
	    // chain ends in a context that is not a wrapper, the result is null.
	    while (context instanceof ContextWrapper) {
	        if (context instanceof Activity) {
	            return (Activity)context;
	        }
	        context = ((ContextWrapper)context).getBaseContext();
	    }
	    return null;
	}	
	///////////////////////////////////////////////////////////////////////////
	// virtuals that need to be overriden
	public abstract long OnSurfaceCreated(final Surface surface, int width, int height, int format); 
	/**
	 * Receives the current pointer and returns the one to keep; surfaceChanged overwrites
	 * nativeRootWindowPtr with the result.
	 */
	public abstract long OnSurfaceChanged(final Surface surface, int width, int height, int format, long nativeRootWindowPtr); 
	public abstract void OnSurfaceDestroyed( long nativeRootWindowPtr);	
	
	///////////////////////////////////////////////////////////////////////////
	public void ResetNativeRootWindowPtr() {
		// After a reset, OnAnimationFinished defers again until a new pointer is stored.
		nativeRootWindowPtr = 0;
	}
	public void OnAnimationFinished() {
		// With no native window yet, only the flag is set; surfaceCreated's queued action clears
		// it and calls this method again.
		if( nativeRootWindowPtr == 0 ) {
			Log.d( "Tutorial", "animationFinishedDelayed");
			animationFinishedDelayed = true;
		} else {
			// The screen position is pushed first so that native code handles the animation end
			// with the view's settled location.
			UpdateAbsolutePosition();
			NativeOnAnimationFinished( nativeRootWindowPtr );
		}
	}
    public void SetGesturesEnabled( boolean gesturesEnabled ) {
    	touchListener.SetGestureDetection( gesturesEnabled );
    }
    public void SetNoLagLongpressGesture( boolean enable ) {
    	touchListener.SetNoLagLongpressGesture( enable );
    }
    public void SetPinchDetectionModeEnabled( boolean enable ) {
    	touchListener.SetPinchDetectionModeEnabled( enable );
    }
    public void SetEatNextTouchUp( boolean enable ) {
    	touchListener.SetEatNextTouchUp( enable );
    }    
    public void CancelCurrentTouchGestureRecognition() {
    	touchListener.CancelCurrentTouchGestureRecognition();
    }  
    public void BringWindowToFront() {
    	setZOrderOnTop(true);
    }
    public void DoPerformHapticFeedback() {
    	// Init disabled haptics on this view, so it must be enabled here for performHapticFeedback
    	// to act; the flag also bypasses the system-wide setting.
    	setHapticFeedbackEnabled(true);
    	performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }
    public void UpdateAbsolutePosition() {
		int[] location = new int[2];
		this.getLocationOnScreen(location);
		NativeSetViewAbsolutePosition( location[0], location[1], nativeRootWindowPtr );
    }
    // screen position packed as (y << 32) | x
    public long GetRootPosition() {
		int[] location = new int[2];
		this.getLocationOnScreen(location);
		// For example, location (100, 200) packs to 200L << 32 | 100 = 858993459300.
		return (long) location[1] << 32 | location[0];
    }
    public void LogKey( int upDown, int keyCode, KeyEvent event ) {
		String str = null;
		// upDown 0 means key down, and any other value means key up.
		str = upDown == 0 ? "onKeyDown" : "onKeyUp";
		str += ": ";
		str += Integer.toString( keyCode );
		if( event.isCtrlPressed() )
			str += " CTRL ";
		else 
			str += " NOCTRL ";
		if( event.isAltPressed() )
			str += " ALT ";
		else 
			str += " NOALT ";
		if( event.isShiftPressed() )
			str += " SHIFT ";
		else 
			str += " NOSHIFT ";
		Log.d( "KEYBOARD", str );  	
    }
    public long GetNativeRootWindowPtr() {
    	// Returns 0 before the queued create action finishes and after destroy, even though
    	// surfaceDestroyed leaves the old pointer in nativeRootWindowPtr.
    	if(isSurfaceCreated == false)
    		return 0;
    	return nativeRootWindowPtr;
    }
    public void ShowContextMenu( int x, int y, String[] items, int[] ints, long[] alternateActionPtrs, int selectedItem, boolean usIsEnglish, int highlightItemOrder ) {
    	ArrayList<String> strings = new ArrayList<String>();
    	ArrayList<Integer> ints2 = new ArrayList<Integer>();
    	ArrayList<Long> longs = new ArrayList<Long>();
    	// ints and alternateActionPtrs are read in parallel with items, so each needs at least
    	// items.length entries.
    	for(int i = 0; i < items.length; i++) {
    		strings.add( items[i] );
    		ints2.add( ints[i] );
    		longs.add( alternateActionPtrs[i] );
    	}
    	ListPopupMenuNative listPopup = new ListPopupMenuNative( this );
    	listPopup.SetItems( strings, ints2, longs );
    	listPopup.SetSelectedItem( selectedItem );
    	listPopup.SetPositionInsideAnchor( x, y );    
    	listPopup.highlightItemOrder = highlightItemOrder;
    	listPopup.Show( usIsEnglish );
    }
    
    ///////////////////////////////////////////////////////////////////////////
	public void DisableVerticalSplit() {
	}
	public void EnableVerticalSplit( int width ) {
	}  
	public void OnMinimizeRequested() {
	} 
	public void OnMaximizeRequested() {
	}
	public void OnRestoreRequested() {
	}
	public void OnMinimizeForDrag(boolean minimize, boolean forDrag) {
	}
	public void OnSetGeometryRequested(int x, int y, int width, int height, int minWidth, int minHeight) {
	}
	public void OnDestroyRequested(boolean destroyTheApp) {					
	}
	/**
	 * Called from the queued change and create actions after nativeRootWindowPtr has been stored,
	 * so overrides can use it.
	 */
	public void AfterNativeViewChanged() {		
	}
	public void AfterNativeViewCreated() {		
	}

	private native void DestroyRecreateToken( long nativeRootWindowPtr );
	private native long NativeSetViewAbsolutePosition( int x, int y, long nativeRootWindowPtr );
	/**
	 * Called with 1 before each queued create or change action and with -1 when that action
	 * completes.
	 */
	private native void PendingSurfaceMessage( int i );	
	private native void NativeOnAnimationFinished( long nativeRootWindowPtr );

    public native boolean OnDragEvent( long target, long hwnd, int event, float x, float y, final String filename );	
	

	///////////////////////////////////////////////////////////////////////////	
	// android system calls   
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        Log.i("","SURF - changed: " + width + "x" + height);
        int nativeFormat = RenderingUtils.GetPixelFormat(); 
        // The native side is handed nativeFormat, while lastFormat records the format Android
        // reported.
        if(format != nativeFormat)
        	holder.setFormat(nativeFormat);        
        theSurface = holder.getSurface();
		lastWidth = width;
		lastHeight = height;
		lastFormat = format;        
        PendingSurfaceMessage(1);
        // Copied into finals so the queued action uses this callback's surface and format even if
        // the fields change before it runs.
        final Surface surface = theSurface;
        final int format_ = nativeFormat;
        PerformActionOnThread.Serialize(new PerformActionOnThread.SerializeAction() {            	
        	@Override
            public void Run() {
            	// update the rect first
                UpdateAbsolutePosition();   			
            	nativeRootWindowPtr = OnSurfaceChanged( surface, width, height, format_, nativeRootWindowPtr );
            	AfterNativeViewChanged();
            	PendingSurfaceMessage(-1);
        	}
        });
    }    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("","SURF - created");        
        final Rect rect = holder.getSurfaceFrame();
        final int nativeFormat = RenderingUtils.GetPixelFormat(); 
        // If holder.setFormat re-enters surfaceCreated synchronously, the nested call bumps
        // reenter. For example, the outer call holds 1, the nested call makes reenter 2 and queues
        // its own action, and the outer call then sees 1 != 2 and returns without queuing.
        final int reenterV = ++reenter;
    	lastFormat = nativeFormat; 
        holder.setFormat(nativeFormat);
        if(reenterV != reenter)
        	return;
        theSurface = holder.getSurface();
        nTrackLog.Assert(theSurface != null, "surface is null");
        final Surface surface = theSurface;
        PendingSurfaceMessage(1);
        PerformActionOnThread.Serialize(() -> {
        	nTrackLog.Assert(surface != null, "surface is null");
        	// Width and height come from the frame read before setFormat was called.
        	nativeRootWindowPtr = OnSurfaceCreated( surface, rect.width(), rect.height(), nativeFormat );
        	lastWidth = rect.width();
        	lastHeight = rect.height();
        	isSurfaceCreated = true;
        	touchListener.SetNativeRootWindow( nativeRootWindowPtr );
        	AfterNativeViewCreated();
        	PendingSurfaceMessage(-1);
        	// deliver an animation end that arrived before the native window existed
        	if(animationFinishedDelayed) {
        		animationFinishedDelayed = false;
        		// The call uses the pointer just stored; if OnSurfaceCreated returned 0, the flag
        		// is simply set again.
        		OnAnimationFinished();
        	}
        });
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {        
        Log.i("","SURF - destroyed");        
        PerformActionOnThread.Serialize(() -> {
        	// nativeRootWindowPtr itself is not cleared here. The size and format fields go back
        	// to the sentinel values they were declared with.
        	OnSurfaceDestroyed( nativeRootWindowPtr );
        	isSurfaceCreated = false;
        	touchListener.SetNativeRootWindow( 0 );
        	theSurface = null;
        	lastHeight = -1;
        	lastWidth = -1;
        	lastFormat = -999;
        });        
    }            
   
	///////////////////////////////////////////////////////////////////////////
	// mouse / generic motion
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// A button press takes focus so that later keys reach this view.
		if( event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS )
			requestFocus();
		// Records the first pointer's position for the mouse back-button right click in onKeyUp.
		event.getPointerCoords( 0, lastPointer );
		if( touchListener.onGenericMotionEvent( event ) )
			return true;
		return super.onGenericMotionEvent( event );
	}

	///////////////////////////////////////////////////////////////////////////
	// keyboard call
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// These keys, including code 203, keep their default system handling.
		if( keyCode == KeyEvent.KEYCODE_HOME 
			|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
			|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
			|| keyCode == KeyEvent.KEYCODE_CALL
			|| keyCode == 203
			)
			return super.onKeyDown( keyCode, event );
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			int source = event.getSource();
			// Consumed on key down so no back navigation starts; the right click itself is sent on
			// key up. The source must equal SOURCE_MOUSE exactly.
			if( source == InputDevice.SOURCE_MOUSE ) {
				return true;
			} else {
				return super.onKeyDown( keyCode, event );
			}
		}
			
		LogKey( 0, keyCode, event );
		// cpp...
		if( touchListener.DispatchKeyEvent( KeyEvent.ACTION_DOWN, keyCode, event.isCtrlPressed(), event.isShiftPressed(), event.isAltPressed() ) )
			return true;
		return super.onKeyDown( keyCode, event );
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {	
		if( keyCode == KeyEvent.KEYCODE_HOME 
			|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
			|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
			|| keyCode == KeyEvent.KEYCODE_CALL
			|| keyCode == 203
			)
			return super.onKeyUp( keyCode, event );		
		
		// handle backBtn of keyHID and mouse
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			int source = event.getSource();
			if( source == InputDevice.SOURCE_MOUSE ) {
				MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
				coords.x = 0.f;
				coords.y = 0.f;
				// The click lands where the last generic motion event was seen. Before any such
				// event, lastPointer holds zeroed coordinates.
				if(lastPointer != null)
					coords = lastPointer;
				touchListener.DispatchRightMouseClick( coords, (short)0, 0, event.getEventTime() );
				return true;
			} else {
				return super.onKeyUp( keyCode, event );
			}
		}
		// log
		LogKey( 1, keyCode, event );		
		// cpp...
		if( touchListener.DispatchKeyEvent( KeyEvent.ACTION_UP, keyCode, event.isCtrlPressed(), event.isShiftPressed(), event.isAltPressed() ) )
			return true;
		return super.onKeyUp( keyCode, event );					
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// set null touchListener!
		super.setOnClickListener( listener );
		// A click listener takes the place of the touch listener, and passing null restores
		// touchListener.
		if(listener != null)
			setOnTouchListener(null);
		else 
			setOnTouchListener(touchListener);
		// Replaces any listener installed by DoRegisterDragListener, so drags are refused until it
		// is called again.
		setOnDragListener(new View.OnDragListener()
        {
			@Override
            public boolean onDrag(View v, DragEvent event) {
				return false;
			}
        });		
	}	
	public void DoRegisterDragListener( long target, long hwnd, boolean bunregister ) {
		// The drag listener stays installed but returns false at once, because dropTarget is 0.
		if(bunregister) {
			dropTarget = 0;
			dropTargetHwnd = 0;
		} else {
			dropTarget = target;
			dropTargetHwnd = hwnd;
			setOnDragListener(new View.OnDragListener()
	        {
				@Override
				public boolean onDrag(View v, DragEvent event) {
					if(0 == dropTarget)
						return false;					
					final int theAction = event.getAction();
					switch(theAction) {
					case DragEvent.ACTION_DRAG_STARTED: {
						Log.d("DRAGDROP", "Drag trying mime types");
						// On Android, a drag is accepted only if ACTION_DRAG_STARTED returns true.
						// Here that happens only when the clip offers a URI list or one of these
						// audio types, and the native OnDragEvent then decides the answer.
						final String[] theimpl = new String[]{
							ClipDescription.MIMETYPE_TEXT_URILIST,
							"audio/mp4",
							"audio/mpeg",
							"audio/wav",
							"audio/x-wav",
							"audio/x-aiff",
							"audio/aiff",
							"audio/aac-adts"
						};
						for(String mimetype : theimpl) {
							ClipDescription theClip = event.getClipDescription();
							if(theClip != null && theClip.hasMimeType(mimetype)) {
								Log.d("DRAGDROP", "Drag accepted type: " + mimetype);
								return OnDragEvent(dropTarget, dropTargetHwnd, event.getAction(), event.getX(), event.getY(), "dontknowfilename.wav");
							}
						}   
						return false;
					}
					case DragEvent.ACTION_DRAG_ENTERED:
					case DragEvent.ACTION_DRAG_LOCATION:
					case DragEvent.ACTION_DRAG_ENDED:
					case DragEvent.ACTION_DRAG_EXITED:
						return OnDragEvent(dropTarget, dropTargetHwnd, event.getAction(), event.getX(), event.getY(), "test.wav");	
					case DragEvent.ACTION_DROP: {						
						// The permission request lets the content URIs of another app's drop be
						// read.
						final Activity theActivity = getViewActivity();
						if(theActivity != null)
							theActivity.requestDragAndDropPermissions(event);
						final Context context = getContext();
						final float dropX  = event.getX();
						final float dropY  = event.getY();
						// Each item is imported on its own, and FileImporter reports the file
						// through the listener, giving one native drop call per imported file. The
						// drop returns true without waiting for those posted calls.
						for( int i = 0; i < event.getClipData().getItemCount(); i++) {
							ClipData.Item theItem = event.getClipData().getItemAt(i);
							Log.d("DRAGDROP", "Dropped item: " +  theItem.getUri());	
							FileImporter importer = new FileImporter();
			            	importer.theActivity = context;
			            	importer.listener = new FileImporter.Listener() {
			                            @Override
			                            public boolean ImportFile(final File file, FilebrowserFragment.SeparateStemsMode separateStemMode) {
			                                // Posted to the main looper with the drop's action and
			                                // coordinates. dropTarget is read when the post runs,
			                                // so it is 0 if the target was unregistered in
			                                // between.
			                                new Handler(Looper.getMainLooper()).post(() -> OnDragEvent(dropTarget, dropTargetHwnd, theAction, dropX, dropY, file.getAbsolutePath()));
			                                return true;
			                            }
			                        };
							importer.ImportUri(theItem.getUri());
						}
						return true;
					}
					default: 
					break;
					}
					// Any other drag action is not handled and reports false.
					return false;
				}
	        });
		}
	}	
}
