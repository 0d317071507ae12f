/*
 * Keeps process-wide display metrics in static fields and passes them to native rendering code.
 * SetAllMetrics must run first. It stores the Context's DisplayMetrics and the large-screen flag.
 * When native libraries loaded, it also computes the user-scaled dpi and sends density, size, font
 * scale, insets and corner radii across JNI. The screen size and density getters dereference
 * theDisplayMetrics, so they throw if called before SetAllMetrics. CheckFullscreen is separate: it
 * lets a window draw into the display cutout, based on a stored preference.
 */
package com.taltabex.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.RoundedCorner;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

public class RenderingUtils
{

    /**
     * Preference key for extending content into the display cutout; DefaultFullScreen supplies its
     * default.
     */
    public static final String PreferenceFullScreenCoverNotch = "fullscreencovernotch";
    private static int thePixelFormat = PixelFormat.RGBA_8888;

    /**
     * Null until SetAllMetrics runs.
     */
    private static DisplayMetrics theDisplayMetrics;

    /**
     * User-scaled vertical dpi written by SetUserDip; it keeps its starting value of 1.0 if
     * SetUserDip never runs.
     */
    private static float actualDip = 1.0f;
    private static boolean isScreenLarge;

    /**
     * Sets short-edges cutout mode on the window's attributes when the preference is on and the
     * device is at API P or later. Otherwise the window is left alone.
     */
    public static void CheckFullscreen(Window w){
        Context c = w.getContext();

        boolean b = PrefManager.LoadBool(PreferenceFullScreenCoverNotch,DefaultFullScreen(c));

        if( b ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                w.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /**
     * True when the app targets VANILLA_ICE_CREAM or later.
     */
    public static boolean DefaultFullScreen(Context c) {
        return c.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    /**
     * Truncates toward zero: for example, 25 dp at GetDip 1.5 gives 37 px.
     */
    public static int DipToPix(int iDipSize)
	{
	    return (int) (iDipSize * GetDip());
	};

	public static native void EnableGlobalNativeRendering(boolean enable);

	/**
	 * Turns the scaled dpi into a density factor against 160 dpi. For example, ydpi 320 at 125
	 * percent gives 400 / 160 = 2.5. Returns 1.0 while no metrics are stored.
	 */
	public static float GetActualDip()
	{
		if (theDisplayMetrics == null) return 1.0f;


		return (float) (actualDip / 160.0);
	}


	/**
	 * Returns size in pixels, shrunk to leave a 20 px margin on narrow screens. At factor 2, 600
	 * dp is 1200 px; on a 1080 px wide screen, 1080 < 1220, so the result is 1060.
	 */
	public static int GetDialogWidth(int size)
	{
	    int w = DipToPix(size);
	    return (GetScreenWidth() < w +20) ? (GetScreenWidth() - 20) : w;
	};


	public static float GetDip()
	{
	    return GetActualDip();
	};


	public static float GetDpi()
	{
	    return actualDip;
	};


	public static int GetDpiCategory()
	{
	    return theDisplayMetrics.densityDpi;
	};

	public static float GetNominalDip()
	{
	    return theDisplayMetrics.density;
	};


	public static int GetPixelFormat()
    {
        return thePixelFormat;
    }

	/**
	 * Reads the native scalingPercentage setting as a fraction, so "125" gives 1.25. A null,
	 * unparsable, zero or negative value falls back to 100 percent.
	 */
	static float GetScaleFactor()
    {


         String scale = PrefManager.GetNativeSetting("scalingPercentage");
        int iScale;
		try{
		    iScale = Integer.parseInt(scale);
			if( iScale <= 0 ) iScale = 100;
		}catch(NumberFormatException nfe){
			iScale = 100; // default
		}

        float res = ((float)iScale)/100.f;


        return res;
    }

	public static int GetScreenHeight()
	{
	    return theDisplayMetrics.heightPixels;
	};

	public static int GetScreenWidth()
	{
	    return theDisplayMetrics.widthPixels;
	};


	/**
	 * Uses the system density rather than GetDip, so the user scaling percentage has no effect
	 * here.
	 */
	public static double GetScreenWidthInDip()
	{
	    return theDisplayMetrics.widthPixels  / theDisplayMetrics.density;
	};

    /**
     * Returns the combined display-cutout and system-gesture insets in pixels, ignoring whether
     * the bars are visible. Below API R, without a WindowManager, or on any exception, all four
     * values stay 0.
     */
    private static float[] GetSystemEdgeInset(Context context) {
        final float[] result = { 0.0f, 0.0f, 0.0f, 0.0f }; // left, top, right, bottom

        if (context == null) {
            return result;
        }

        try {
            // API 30+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager wm = (WindowManager) context.getSystemService(
                                Context.WINDOW_SERVICE);
                if (wm != null) {
                    WindowMetrics metrics = wm.getCurrentWindowMetrics();
                    Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                                     WindowInsets.Type.displayCutout() |
                                     WindowInsets.Type.systemGestures());

                    result[0] = insets.left;
                    result[1] = insets.top;
                    result[2] = insets.right;
                    result[3] = insets.bottom;
                }
            }
        } catch (Exception e) {
        }

        return result;
    }
    // Native bridges
    private static native void NativeSetRoundedCorners(float topLeft, float topRight, float bottomLeft, float bottomRight);

    /**
     * Receives density and dpi with the user scale divided out, plus that scale on its own, so
     * native code can combine them again.
     */
    private static native void NativeSetDisplayMetrics(float density, float densityDpi,
                                                       int widthPx, int heightPx,
                                                       int screenLarge,
                                                       float fontScale,
                                                       float scaleFactor,
                                                       float leftDp, float topDp, float rightDp, float bottomDp);

    /**
     * From API S, each corner's radius comes from the current window insets, with 0 for a missing
     * corner. Otherwise, from API P, a single system dimension is applied to all four corners. Any
     * failure leaves zeros.
     */
    public static float[] GetSystemRoundedCorners(Context context) {
        final float[] result = { 0.0f, 0.0f, 0.0f, 0.0f }; // topLeft, topRight, bottomLeft, bottomRight

        if (context == null) return result;

        try {
            // API 31+ : use WindowInsets.getRoundedCorner(int)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    WindowMetrics metrics = wm.getCurrentWindowMetrics();
                    WindowInsets wi = metrics.getWindowInsets();

                    RoundedCorner tl = wi.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
                    RoundedCorner tr = wi.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
                    RoundedCorner bl = wi.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
                    RoundedCorner br = wi.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);

                    result[0] = (tl != null) ? tl.getRadius()  : 0.0f;
                    result[1] = (tr != null) ? tr.getRadius() : 0.0f;
                    result[2] = (bl != null) ? bl.getRadius() : 0.0f;
                    result[3] = (br != null) ? br.getRadius() : 0.0f;
                    return result;
                }
            } // end S

            // Legacy fallback: rounded corner dimensions exposed via system resources.
            // Only attempted if Build >= P and we couldn't get metrics above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int resId = context.getResources().getIdentifier("rounded_corner_content_padding", "dimen", "android");
                if (resId != 0) {
                    float radiusPx = context.getResources().getDimension(resId);
                    result[0] = result[1] = result[2] = result[3] = radiusPx;
                } else {
                    // try older symbol
                    resId = context.getResources().getIdentifier("rounded_corner_radius", "dimen", "android");
                    if (resId != 0) {
                        float radiusPx = context.getResources().getDimension(resId);
                        result[0] = result[1] = result[2] = result[3] = radiusPx;
                    }
                }
            }
        } catch (Exception e) {
            // ignore and return zeros
        }

        return result;
    }


    /**
     * Returns false for a null context and for any orientation other than portrait.
     */
    public static boolean IsPortrait(Context c) {
        if( c == null ) return false;
        int ori = c.getResources().getConfiguration().orientation;
        return (ori == Configuration.ORIENTATION_PORTRAIT) ? true : false;
    }

    public static boolean IsScreenLarge() {
        return isScreenLarge;
    }

	public static native void PrintWindowsState();

	/**
	 * The metrics reference and large-screen flag are stored before the native check. The Java
	 * size getters therefore work even when native libraries failed to load; the native push
	 * happens only when they loaded.
	 */
	public static void SetAllMetrics(Context c)
    {
        theDisplayMetrics = c.getResources().getDisplayMetrics();

        SetupIsScreenLarge(c);


		if( ! NativeLibraries.libraryLoadingError )
        {

            // Set up display metrics for program
			float f = GetScaleFactor();

			// Will update actualDip so it needs to be invoked before GetDpi()/GetDip() is used
			SetUserDip();

			// Stays 1.0 when the system font scale setting is missing.
			float fontScale = 1.0f;
            try {
                fontScale = Settings.System.getFloat(c.getContentResolver(), Settings.System.FONT_SCALE);
            } catch (Settings.SettingNotFoundException e) {
            }

            float leftInset = 0, topInset = 0, rightInset = 0, bottomInset = 0;

			// A missing native method aborts the rest of this block, so the rounded corners are
			// not sent either. The insets already read are still logged below.
			try {
				float[] insets = GetSystemEdgeInset(c);

                leftInset = insets[0];
                topInset = insets[1];
                rightInset = insets[2];
                bottomInset= insets[3];

                // For example, ydpi 320 at scaling 125 percent gives actualDip 400 and GetDip 2.5,
                // so native code receives 2.0 and 320, with f = 1.25.
                NativeSetDisplayMetrics(
                        GetDip()/ f,             // density / DPI scale
                        GetDpi()/ f,            // densityDpi (like GetDpi())
                        theDisplayMetrics.widthPixels,  // window width px
                        theDisplayMetrics.heightPixels, // window height px
                        IsScreenLarge() ? 1 :0,
                        fontScale,
                        f,
                        leftInset, topInset, rightInset, bottomInset
                        );

				float[] corners = GetSystemRoundedCorners(c);

				NativeSetRoundedCorners(corners[0], corners[1], corners[2], corners[3]);
			}
			catch (java.lang.UnsatisfiedLinkError e)
			{
				nTrackLog.d("DisplayMetrics", "UnsatisfiedLinkError in NativeSetDisplayMetrics" );
            }

            nTrackLog.d("DisplayMetrics", "EdgeInsetsDp: L=" + Float.toString(leftInset)+ ", T="+ Float.toString(topInset) + ", R=" + Float.toString(rightInset) + ", B=" + Float.toString(bottomInset));

            nTrackLog.d("DisplayMetrics", "Setting display metrics: " +
 					Integer.toString(theDisplayMetrics.widthPixels)
					+ ":"
					+ Integer.toString(theDisplayMetrics.heightPixels) + " DPI: " + Float.toString(RenderingUtils.GetDip())
					);
        }
    }

	/**
	 * Multiplies the physical vertical dpi by the user scale; does nothing until theDisplayMetrics
	 * is set.
	 */
	public static void SetUserDip()
	{
		float scaleFactor = RenderingUtils.GetScaleFactor();

		if (theDisplayMetrics != null)
			actualDip = theDisplayMetrics.ydpi * scaleFactor;
	}
	/**
	 * Any size class at or above LARGE counts, so extra-large screens also report large.
	 */
	private static void SetupIsScreenLarge(Context c) {
		Configuration configuration = c.getResources().getConfiguration();

		// Determine screen size
		isScreenLarge = ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

	}
public static native void StartRendering(long hwnd);

	public static native void StopRendering(long hwnd);

	/**
	 * Logs the screen's size class and returns the masked screenLayout value. Besides the three
	 * named classes, that value can also be undefined or extra large.
	 */
	public static int TestScreenSize(Context c) {
			// Which screen size is it?
			int screenType = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			if (screenType == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				Dbg.msg("Large screen");
			} else {
				if (screenType == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
					Dbg.msg("Normal screen");
				} else {
					if (screenType == Configuration.SCREENLAYOUT_SIZE_SMALL) {
						Dbg.msg("Small screen");
					} else {
						Dbg.msg("Screen neither large, normal or small: " + screenType);
					}
				}
			}

			return screenType;
			}
	}
