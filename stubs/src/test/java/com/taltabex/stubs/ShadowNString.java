package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's string table behind nString.get (a native method of the C++ engine,
 * which is not part of this project). It does not know the texts: it answers with the id itself,
 * e.g. "#2160", so that the Java code around it runs and shows which string it asked for.
 */
@Implements(className = "com.taltabex.common.nString")
public class ShadowNString {
	@Implementation
	public static String get(int str) {
		return "#" + str;
	}
}
