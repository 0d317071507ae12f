/*
 * Applies full-screen immersive mode and reads system bar insets for a window. On Android 13 and
 * later, immersive mode hides the system bars through WindowInsetsController with swipe-to-reveal
 * bars. Older versions set legacy system UI visibility flags on the decor view instead. The inset
 * reader returns a four-element array that stays all zeros when insets are unavailable.
 */
package com.taltabex.common;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class WindowHelper
{
	public static boolean ActivateImmersiveMode(Window window)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			View v = window.getDecorView();

			WindowInsetsController controller = v.getWindowInsetsController();

			controller.hide(WindowInsets.Type.systemBars());
			// Bars hidden this way reappear briefly on a swipe and then hide again.
			controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

			return true;
		}

		if (window != null)
		{
			View v = window.getDecorView();

			if (v != null)
			{
				// 0x1F06: immersive, immersive sticky, layout stable/fullscreen/hide navigation, fullscreen, hide navigation
				v.setSystemUiVisibility(7942);
				return true;
			}
		}

		// Every path returns true, even when no decor view was found and nothing changed.
		return true;
	}

	public static int [] GetTopWindowInset(Window w)
	{
		// Order is left, top, right, bottom; for example, a 24-pixel status bar alone gives {0,
		// 24, 0, 0}.
		int [] ret = new int[]{0,0,0,0};

		View v = w.getDecorView();

		WindowInsets insets = v.getRootWindowInsets();

		// getRootWindowInsets gives null while the view is not attached, so the caller receives
		// all zeros.
		if (insets == null)
			return ret;

		// Below Android R, the array is returned still filled with zeros.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			Insets ins = insets.getInsets(WindowInsets.Type.systemBars());
			
			nTrackLog.i("Insets", "Insets: " + Integer.toString(ins.left) + ":" + Integer.toString(ins.top) + ":" + Integer.toString(ins.right) + ":" + Integer.toString(ins.bottom));

			ret[0] = ins.left;
			ret[1] = ins.top;
			ret[2] = ins.right;
			ret[3] = ins.bottom;
		}

		return ret;
	}
	
	
}
