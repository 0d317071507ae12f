package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the engine's onboarding state (DiapasonApp.IsOnboardingShown, a native method of
 * the C++ engine, which is not part of this project) for a user who has been through the
 * onboarding, so the app may offer its subscriptions. It is not on the shadows= line (a first start
 * of the engine answers "not shown", as the plain stand-in does): a test that needs it names it in
 * its own @Config. DiapasonApp is the Application, so this extends Robolectric's application shadow.
 */
@Implements(className = "com.taltabex.diapason.DiapasonApp")
public class ShadowOnboardingDone extends ShadowApplication {
	@Implementation
	public static boolean IsOnboardingShown() {
		return true;
	}
}
