/*
 * Audio module that reports two input and two output channels and hands setup and teardown to
 * native code; release turns off background audio before releasing the native audio route.
 */
package com.taltabex.studio;

import android.os.Handler;
import android.os.Looper;

import com.taltabex.audioroute.AudioModule;
import com.taltabex.common.AudioDevice;

public class AudioModulenTrack extends AudioModule {

	@Override
	public boolean configure_module(String uid, long handle) {

		int channels;
		
		channels = 2;
		
		// Passes 2 channels, matching getOutputChannels and getInputChannels.
		configureNativeComponents(handle, channels);
		
		new Handler(Looper.getMainLooper());
		return true;
	}

	private native void configureNativeComponents(long handle, int channels);

	@Override
	public void release() {
		
		AudioDevice.SetBackgroundAudio(false);
		
		releaseAudioRoute();
	}

	private native void releaseAudioRoute();

	@Override
	public int getOutputChannels() {
		
		return 2;
	}

	@Override
	public int getInputChannels() {
		
		return 2;
	}

	
	public static native void onNewAudiorouteModule(String displayName,String uid,int inputs,int outputs,int latency,boolean sidechain);
	public static native void activateAudioRoutePlugin(int type,int pos,String uid);

	public AudioModulenTrack() {
		super();
		
	}
	

}
