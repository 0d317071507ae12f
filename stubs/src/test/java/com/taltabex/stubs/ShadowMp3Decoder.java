package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's compressed-audio decoder (Mp3Decoder.NativeMp3Decode, a native method
 * of the C++ engine, which is not part of this project). The engine stand-in has no decoder, so
 * every decode ends with the engine's own failure answer, "decode_failure".
 */
@Implements(className = "com.taltabex.studio.Mp3Decoder")
public class ShadowMp3Decoder {
	@Implementation
	protected String NativeMp3Decode(String filename, long contextPtr) {
		return "decode_failure";
	}
}
