package com.taltabex.common;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import unnamed.FeatureSignal;
import unnamed.StringUtils;
import unnamed.TypedDelegate;
import unnamed.WindowControllerApi26;
import unnamed.WindowControllerApi30;
import unnamed.WindowControllerApi35;
import unnamed.WindowControllerBase;

public class WindowHelper
{
	/**
	 * Hides the system bars; returns true on every path, including a null window or decor view
	 * below API 33.
	 */
	public static boolean ActivateImmersiveMode(Window window)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			View v = window.getDecorView();
			
			TypedDelegate delegate = new TypedDelegate(v);

			StringUtils controller;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
				controller = new WindowControllerApi35(window, delegate);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				controller = new WindowControllerApi30(window, delegate);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				controller = new WindowControllerApi26(window, delegate);
			else
				controller = new WindowControllerBase(window, delegate);

			// Bars are hidden before the immersive behavior is set on the same controller.
			controller.hideBars();
			controller.setImmersiveBehavior();

			return true;
		}

		// Below API 33 the legacy system UI visibility flags are used instead of a controller.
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

		return true;
	}

	/**
	 * Returns system bar insets as {left, top, right, bottom}; all stay 0 when the root insets are
	 * null or below API R.
	 */
	public static int [] GetTopWindowInset(Window w)
	{
		int [] ret = new int[]{0,0,0,0};

		View v = w.getDecorView();

		// Null when the decor view is not attached to a window yet.
		WindowInsets insets = v.getRootWindowInsets();

		if (insets == null)
			return ret;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			Insets ins = insets.getInsets(WindowInsets.Type.systemBars());
			
			nTrackLog.i("Insets", "Insets: " + Integer.toString(FeatureSignal.left(ins)) + ":" + Integer.toString(FeatureSignal.top(ins)) + ":" + Integer.toString(FeatureSignal.right(ins)) + ":" + Integer.toString(FeatureSignal.bottom(ins)));

			ret[0] = FeatureSignal.left(ins);
			ret[1] = FeatureSignal.top(ins);
			ret[2] = FeatureSignal.right(ins);
			ret[3] = FeatureSignal.bottom(ins);
		}

		return ret;
	}
	
	
}
