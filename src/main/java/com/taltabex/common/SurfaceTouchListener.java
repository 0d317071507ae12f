/*
 * Turns Android touch, mouse wheel, right-click and key input into calls on native methods, each
 * taking the handle stored by SetNativeRootWindow, which should be set before events arrive.
 * onTouch asks ConfigureGestureForTouchedHWND which gesture modes apply at the touch point.
 * processCurrentTouchEvent then decides whether the event feeds the scale and gesture detectors or
 * goes straight out as a raw event. Detector callbacks and raw events all end in
 * SendMultitouchEvent, which packs per-pointer coordinates, pressures and status/id flags into
 * parallel arrays. The callbacks send the shared currentEvent set by onTouch, and the mode flags
 * from the Set methods and from onTouch steer every later event.
 */
package com.taltabex.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;

public class SurfaceTouchListener  extends GestureDetector.SimpleOnGestureListener implements
        View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener
{
    private static final String TAG = "Surface onTouch";

    private Context context;
    private GestureDetector gestDetector;
    private ScaleGestureDetector scaleDetector;
    private View surface;
    /**
     * The last event handed to onTouch; detector callbacks dispatch this instead of their own
     * argument, so a long press, which GestureDetector fires later from a timer, carries whatever
     * event arrived most recently.
     */
    private MotionEvent currentEvent;
    private int firstPointerId;

    private final static int NT_TOUCH_RAW_EVENT=0;
    private final static int NT_TOUCH_DOUBLECLICK=1;
    private final static int NT_TOUCH_PINCH_BEGIN=2;
    private final static int NT_TOUCH_PINCH_UPDATE=3;
    private final static int NT_TOUCH_PINCH_END=4;
    private final static int NT_TOUCH_LONGPRESS=5;
    private final static int NT_TOUCH_WHEEL = 6;


    /**
     * noLagLongPress is recomputed from the native mode mask on each onTouch and, when set, stops
     * the detectors from suppressing raw events; longPressEnabled is recomputed only on Android Q
     * and later.
     */
    private boolean pinchDetectionModeEnabled = false;
    private boolean noLagLongPress = false;
    private boolean longPressEnabled = true;



    /**
     * These status codes go in the upper 16 bits of each pointerFlags entry, with the pointer id
     * in the lower bits.
     */
    private static  final  short NT_POINTER_UNCHANGED = 0;
    private static  final  short NT_POINTER_DOWN      = 1;
    private static  final  short NT_POINTER_UP        = 2;
    private static  final  short NT_POINTER_MOVE      = 3;
    private static  final  short NT_POINTER_CANCELLED = 4;
    private static  final  short NT_POINTER_WHEEL = 5;


    /**
     * Builds both detectors with this object as listener; the GestureModes bits 1, 2 and 4 are
     * matched against the mask that ConfigureGestureForTouchedHWND returns.
     */
    public SurfaceTouchListener(Context context,  View relatedView) {
        // GestureDetector constructor requires a handler method to be specified in this
        // class, as it implements the GestureDetector.OnGestureListener interface.

        GestureModesScaleDetection = 1;
        GestureModesNoLagLongPress = 2;
        GestureModesLongPress =4;


        this.context = context;
        gestDetector = new GestureDetector(this.context, this);
        scaleDetector = new ScaleGestureDetector(this.context,this);
        // Quick scale is off, so a double tap followed by a drag is not treated as a pinch.
        scaleDetector.setQuickScaleEnabled(false);
        surface = relatedView;

    }


    final int GestureModesScaleDetection,GestureModesNoLagLongPress,GestureModesLongPress ;


    /**
     * The pointer arrays are parallel, with one entry per pointer plus a leading pinch-center
     * entry for pinch events; wheelX and wheelY carry scroll amounts only from
     * onGenericMotionEvent, and timeStamp is wall-clock milliseconds from ConvertEventTime.
     */
    private native  void DispatchMultiTouchEvent(long nativeRootWindow, int gestureType, int pointersX[], int pointersY[], int pointers[], float pressure[],
                                                        long touchedHWND, boolean forceSurfaceDetection, boolean noLagForRootWindow, float wheelX, float wheelY,
                                                        long timeStamp);

    /**
     * Returns a bitmask of gesture modes for the window under screen point x, y.
     */
    public native int ConfigureGestureForTouchedHWND(long nativeRootWindow, float x, float y);

    /**
     * The native side takes alt before shift, unlike the public wrapper.
     */
    private native boolean DispatchKeyEvent(long nativeRootWindow, int eventType, int keyCode, boolean ctrl, boolean alt, boolean shift);

    /**
     * Debug logging of an event's samples; the action is read from currentEvent, so onTouch must
     * have run once, or this throws a NullPointerException.
     */
    public void printSamples(MotionEvent ev) {
        final int historySize = ev.getHistorySize();
        final int pointerCount = ev.getPointerCount();
        int action = currentEvent.getActionMasked();
        for (int h = 0; h < historySize; h++) {
            for (int p = 0; p < pointerCount; p++) {
                 Log.d("HISTORICAL", "OLD action "+Integer.toString(action)+" At time %d:"+Long.toString(ev.getHistoricalEventTime(h)) +" pointer "  + Integer.toString(p) + " - " + Float.toString( ev.getX(p) ) + ":" + Float.toString( ev.getY(p) ));
            }
        }
        for (int p = 0; p < pointerCount; p++) {
            Log.d("HISTORICAL", "action "+Integer.toString(action)+" At time "+Long.toString(ev.getEventTime())+" pointer "  + Integer.toString(p) + " - " + Float.toString( ev.getX(p) ) + ":" + Float.toString( ev.getY(p) ));
        }

    }

    /**
     * Writes pointer p into slot p+1, leaving slot 0 free as in the pinch layout, so the arrays
     * need at least pointerCount+1 entries.
     */
    private void GetPointersCoordinates ( int pointersX[], int pointersY[], MotionEvent event)
    {
        final int pointerCount = event.getPointerCount();

        MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
        for (int p = 0; p < pointerCount; p++) {
            event.getPointerCoords(p,pointerCoords);
            pointersX[p+1] = (int) pointerCoords.x;
            pointersY[p+1] = (int) pointerCoords.y;
        }
    }

    /**
     * Set when a pinch begins and recomputed on every up: it stays true only if more than two
     * pointers were down, e.g. lifting one of three fingers keeps it true and lifting one of two
     * clears it; every dispatch carries it.
     */
    boolean isPinching = false;
    /**
     * A non-null pinchCenter shifts every pointer up one slot so that slot 0 holds the pinch focus
     * with flags -1, e.g. a two-finger pinch sends arrays of length 3.
     */
    private void SendMultitouchEvent(MotionEvent event, int gestureType, Point pinchCenter, boolean forceSurfaceDetection) {

        final int pointerCount = event.getPointerCount();

        int pointerAction = event.getActionMasked();
        int pinchPointerExtraIndex = event.getActionIndex();


        int []pointersX;
        int []pointersY;
        int []pointerFlags;

        int delta;
        float []pointerPressure;
        if(pinchCenter !=null)
        {

            pointersX = new int[pointerCount+1];
            pointersY = new int[pointerCount+1];
            pointerFlags = new int[pointerCount+1];
            pointerPressure = new float[pointerCount+1];

            pointersX[0] = pinchCenter.x;
            pointersY[0] = pinchCenter.y;
            pointerFlags[0] = -1;
            delta = 1;

        }else {

            pointersX = new int[pointerCount];
            pointersY = new int[pointerCount];
            pointerFlags = new int[pointerCount];
            pointerPressure = new float[pointerCount];
            delta = 0;
        }


        MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
        for (int pIndex = 0; pIndex < pointerCount; pIndex++) {

            event.getPointerCoords(pIndex,pointerCoords);


            // Long presses take the raw screen position minus the surface's screen origin to get
            // surface-local coordinates; getRawX/getRawY describe pointer 0, so every slot gets
            // that same point.
            if ( gestureType == NT_TOUCH_LONGPRESS )
            {
                int [] location = new int[2];
                final float x = event.getRawX();
                final float y = event.getRawY();
                surface.getLocationOnScreen(location);

                pointerCoords.x =  x - location[0];
                pointerCoords.y =  y - location[1];
            }


            pointersX[pIndex+delta] = (int) pointerCoords.x;
            pointersY[pIndex+delta] = (int) pointerCoords.y;
            pointerPressure[pIndex+delta] = event.getPressure(pIndex);

            // Only the pointer at the action index counts as changed; ACTION_MOVE and
            // ACTION_CANCEL give every pointer the same status regardless.
            boolean isPointerChanged = pIndex == pinchPointerExtraIndex;
            short pointerID = (short)event.getPointerId(pIndex);

            int pointerStatus;
            switch(pointerAction)
            {
                case  MotionEvent.ACTION_POINTER_DOWN: {
                    pointerStatus = isPointerChanged ? NT_POINTER_DOWN : 0;
                }
                break;

                case  MotionEvent.ACTION_MOVE: {
                    pointerStatus = NT_POINTER_MOVE;
                }
                break;

                case  MotionEvent.ACTION_UP:
                case  MotionEvent.ACTION_POINTER_UP: {

                    // A pending eat request drops this up event entirely, so nothing is
                    // dispatched, and it clears itself, so only one up is swallowed.
                    if(eatNextTouchUp)
                    {
                        eatNextTouchUp=false;
                        return;
                    }

                    pointerStatus = isPointerChanged ? NT_POINTER_UP : 0;
                    isPinching=pointerCount>2;
                }
                break;

                case  MotionEvent.ACTION_DOWN: {
                    pointerStatus = isPointerChanged ? NT_POINTER_DOWN : 0;
                }
                break;

                case  MotionEvent.ACTION_CANCEL: {
                    pointerStatus = NT_POINTER_CANCELLED;
                }
                break;

                // Any other action returns without dispatching, even after earlier pointers were
                // filled in.
                default: {
                    Log.e("Touch", "CURSOR - Unhandled touch gesture in SendMultitouchEvent");
                    return;
                }

            }
            pointerFlags[pIndex+delta] = (pointerStatus << 16) | pointerID;

        }

        DispatchMultiTouchEvent(nativeRootWindow,gestureType , pointersX,pointersY,pointerFlags,pointerPressure,pinchPointerExtraIndex,isPinching,forceSurfaceDetection,0.f,0.f,ConvertEventTime(event.getEventTime()));
    }

    /**
     * While set, long presses are not sent and the non-pinch path stops feeding the detectors; the
     * next ACTION_DOWN clears it.
     */
    boolean cancelThisTouchGestureDetection =false;
    public void CancelCurrentTouchGestureRecognition()
    {
        this.cancelThisTouchGestureDetection = true;
    }

    /**
     * Passed to every native call; it stays 0 until SetNativeRootWindow is called.
     */
    private long nativeRootWindow = 0;
    public void SetNativeRootWindow(long nativeRootWindow)
    {
        this.nativeRootWindow=  nativeRootWindow;
    }

    /**
     * Holds only until the next onTouch, which overwrites noLagLongPress from the gesture mode
     * mask.
     */
    public void SetNoLagLongpressGesture(boolean enable)
    {
        noLagLongPress = enable;
    }



    /**
     * Sends a secondary mouse button as a one-pointer long-press gesture with status DOWN and
     * pressure 1; eventTime is uptime-based and is converted here.
     */
    @SuppressLint("NewApi")
    public void DispatchRightMouseClick(MotionEvent.PointerCoords pointerCoords,short pointerID,int pinchPointerExtraIndex,long eventTime)
    {
        int [] pointersX = {(int) pointerCoords.x};
        int [] pointersY = {(int) pointerCoords.y};
        float [] pointerPressure={1};
        int []pointerFlags = {((int)NT_POINTER_DOWN << 16) | pointerID};
        DispatchMultiTouchEvent(this.nativeRootWindow, NT_TOUCH_LONGPRESS, pointersX, pointersY, pointerFlags, pointerPressure, pinchPointerExtraIndex, false, true,0.f,0.f,ConvertEventTime(eventTime));
    }


    /**
     * Always returns true so the view keeps receiving the rest of the gesture; whether anything is
     * dispatched is decided in processCurrentTouchEvent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event1) {


        boolean processTouch;
        currentEvent = event1;

        // From Q on, each pointer's raw position is checked: processTouch becomes true if any
        // pointer lands where the scale-detection bit is clear, while noLagLongPress and
        // longPressEnabled end up reflecting the last pointer. Older versions check only pointer 0
        // and leave longPressEnabled untouched.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            int pointerCount = event1.getPointerCount();
            processTouch = false;
            for (int pIndex = 0; pIndex < pointerCount; pIndex++)
            {
                int gestureModes = this.ConfigureGestureForTouchedHWND(nativeRootWindow, event1.getRawX(pIndex), event1.getRawY(pIndex));
                boolean isNativeWindow = (gestureModes & GestureModesScaleDetection) !=0;
                noLagLongPress = (gestureModes & GestureModesNoLagLongPress) != 0; // used to send forceSurfaceDetection flag
                longPressEnabled = (gestureModes & GestureModesLongPress) !=0;


                if(!isNativeWindow) processTouch=true;
            }
        }else
        {
            int gestureModes = this.ConfigureGestureForTouchedHWND(nativeRootWindow, event1.getRawX(), event1.getRawY());
            boolean isNativeWindow = (gestureModes & GestureModesScaleDetection) !=0;
            noLagLongPress = (gestureModes & GestureModesNoLagLongPress) != 0; // used to send forceSurfaceDetection flag
            processTouch = !isNativeWindow;

        }

        // processTouch arrives as mouseSuppported: when true, pinch and general gesture detection
        // are off for this event, and it is always sent raw.
        processCurrentTouchEvent(processTouch);



            return true;
    }

    public void SetEatNextTouchUp( boolean eatNextTouchUp)
    {
        this.eatNextTouchUp = eatNextTouchUp;
    }
    /**
     * MotionEvent times use the uptime clock; adding the current gap between wall clock and uptime
     * gives wall-clock ms, e.g. uptime 5000 and wall clock 900000 turn an event at 4980 into
     * 899980.
     */
    public long ConvertEventTime(long eventTime)
    {
        long systemUpTime = SystemClock.uptimeMillis();
        long systemTime = System.currentTimeMillis();
        long elapsedTime = systemTime-systemUpTime;
        return eventTime +elapsedTime;
    }

    /**
     * Arrow keys without a modifier return false and never reach native; with ctrl, shift or alt
     * held, and for every other key, the native result is returned.
     */
    public boolean DispatchKeyEvent(int type, int keyCode, boolean ctrl, boolean shift, boolean alt)
    {
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP){

            if  (ctrl || shift || alt)
            {
                return DispatchKeyEvent(nativeRootWindow,type,keyCode,ctrl,alt,shift);
            } else
            {
                return false;
            }
        }else {
            return DispatchKeyEvent(nativeRootWindow,type,keyCode,ctrl,alt,shift);
        }
    }

    private boolean gestureDetectionEnabled=false;

    public void SetGestureDetection (boolean enable)
    {
        gestureDetectionEnabled= enable;
    }


    /**
     * Enabling pinch mode also turns on gesture detection; disabling it leaves gesture detection
     * as it was.
     */
    public void SetPinchDetectionModeEnabled ( boolean enabled)
    {
        pinchDetectionModeEnabled=enabled;
        if(enabled) SetGestureDetection(true);
    }

    boolean eatNextTouchUp = false;
    /**
     * Returning true makes gestDetector.onTouchEvent report the event as handled, so
     * processCurrentTouchEvent skips the raw send unless noLagLongPress is set.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {

        SendMultitouchEvent(currentEvent,NT_TOUCH_DOUBLECLICK,null,gestureDetectionEnabled);

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {


        return false;
    }


    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    /**
     * Flings, scrolls and taps other than the double tap are not consumed, which leaves their
     * events to the raw path.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {



        return false;
    }

    /**
     * This callback is void, so it never suppresses the raw event; it is skipped after a cancel
     * and sent with the force flag when gesture detection or no-lag long press is on.
     */
    @Override
    public void onLongPress(MotionEvent e) {


        if (cancelThisTouchGestureDetection) return;

        SendMultitouchEvent(currentEvent, NT_TOUCH_LONGPRESS, null, gestureDetectionEnabled || noLagLongPress);

    }

    /**
     * The focus point becomes the pinch center in slot 0; returning true makes the detector
     * measure the next scale factor from this event.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector_) {


              Point pinchCenter = new Point((int)detector_.getFocusX(),(int)detector_.getFocusY() );

            SendMultitouchEvent(currentEvent,NT_TOUCH_PINCH_UPDATE,pinchCenter,gestureDetectionEnabled);


        return true;
    }

    /**
     * Pinching is marked before the begin event goes out, so the begin dispatch already carries
     * it; returning true lets the scale gesture continue.
     */
    @Override
    public boolean onScaleBegin(@NonNull ScaleGestureDetector detector_) {


            Point pinchCenter = new Point((int)detector_.getFocusX(),(int)detector_.getFocusY() );
            isPinching=true;
            SendMultitouchEvent(currentEvent,NT_TOUCH_PINCH_BEGIN,pinchCenter,gestureDetectionEnabled);


        return true;
    }

    @Override
    public void onScaleEnd(@NonNull ScaleGestureDetector detector_) {

        Point pinchCenter = new Point((int)detector_.getFocusX(),(int)detector_.getFocusY() );
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {


    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {


        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }


    /**
     * Called by the owning view for pointer-class generic events: wheel scrolls go out as
     * NT_TOUCH_WHEEL with the horizontal and vertical axis values, and a secondary button press
     * becomes a right click; only those two return true.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean onGenericMotionEvent(MotionEvent event) {


        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) !=0)
        {
            int action = event.getAction();
            switch (action)
            {
                case MotionEvent.ACTION_SCROLL:
                {
                    int pIndex=0;
                    int []pointersX = new int[1];
                    int []pointersY = new int[1];
                    MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(pIndex,pointerCoords);
                    final float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    final float hScroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL);

                    float []pointerPressure={event.getPressure(pIndex)};
                    pointersX[pIndex] = (int) pointerCoords.x;
                    pointersY[pIndex] = (int) pointerCoords.y;

                    // Wheel events use status 5 in the upper bits, e.g. pointer id 0 gives 5 << 16
                    // = 327680.
                    int []pointerFlags = {((int)NT_POINTER_WHEEL << 16) | (short)event.getPointerId(pIndex)};
                    DispatchMultiTouchEvent(nativeRootWindow, NT_TOUCH_WHEEL, pointersX, pointersY, pointerFlags, pointerPressure, event.getActionIndex(), false, false, hScroll, vScroll, ConvertEventTime(event.getEventTime()));
                    return true;
                }
                case  ( MotionEvent.ACTION_HOVER_MOVE ):
                    break;
                case (MotionEvent.ACTION_BUTTON_PRESS): {
                    if ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
                        MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
                        event.getPointerCoords(0, pointerCoords);
                        this.DispatchRightMouseClick(pointerCoords, (short) event.getPointerId(0), event.getActionIndex(), event.getEventTime());
                        return true;
                    } else return false;

                }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * In pinch mode only the scale detector is fed, and a running scale suppresses the raw send.
     * Otherwise, unless cancelled, gesture detection feeds the scale detector, and enabled long
     * press feeds the gesture detector; a running scale or a handled gesture suppresses the raw
     * send. noLagLongPress lifts every suppression.
     */
    public void processCurrentTouchEvent(boolean mouseSuppported)
    {

        // The cancel is cleared before the detectors see the new down, so the new gesture is
        // detected normally.
        if ( null != currentEvent && currentEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(cancelThisTouchGestureDetection)
            {
                cancelThisTouchGestureDetection = false;
            }
        }

        boolean pinchDetectionMode = pinchDetectionModeEnabled && !mouseSuppported;
        boolean gestureDetection = gestureDetectionEnabled && !mouseSuppported;
        boolean forceSurfaceDetection = gestureDetection || pinchDetectionMode;

        if (pinchDetectionMode)
        {
                scaleDetector.onTouchEvent(currentEvent);
                if(scaleDetector.isInProgress() && !noLagLongPress)
                {
                    return;
                }

        } else if (!cancelThisTouchGestureDetection && (gestureDetection || noLagLongPress))
        {
            if (gestureDetection) {
                scaleDetector.onTouchEvent(currentEvent);
                if (scaleDetector.isInProgress() && !noLagLongPress) {
                    return;
                }
            }
            if (longPressEnabled) {
                if (gestDetector.onTouchEvent(currentEvent) && !noLagLongPress) {
                    return;
                }
            }
        }
        SendMultitouchEvent(currentEvent, NT_TOUCH_RAW_EVENT, null, forceSurfaceDetection);

    }




    }
