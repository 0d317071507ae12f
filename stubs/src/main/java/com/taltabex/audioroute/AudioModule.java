// Stand-in for com.taltabex.audioroute.AudioModule (the maker's audio-routing SDK, not served here):
// the base of an audio module a host app can route audio through.
package com.taltabex.audioroute;

public abstract class AudioModule {
	public abstract boolean configure_module(String uid, long handle);

	public abstract void release();

	public abstract int getInputChannels();

	public abstract int getOutputChannels();
}
