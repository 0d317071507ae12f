package com.taltabex.common;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One input or output device of the device lists that AudioDevice keeps and the audio settings
 * spinners show. Two entries are equal when they hold the same device id.
 */
public class AudioDeviceListEntry {
    public AudioDeviceInfo deviceInfo;

    AudioDeviceListEntry(AudioDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * devFlags is AudioManager.GET_DEVICES_INPUTS or GET_DEVICES_OUTPUTS: only the sources or the
     * sinks of deviceInfos are listed.
     */
    public static List<AudioDeviceListEntry> createListFrom(AudioDeviceInfo[] deviceInfos, int devFlags) {
        List<AudioDeviceListEntry> list = new ArrayList<>();
        for (AudioDeviceInfo d : deviceInfos) {
            if (((devFlags & AudioManager.GET_DEVICES_INPUTS) != 0 && d.isSource())
                    || ((devFlags & AudioManager.GET_DEVICES_OUTPUTS) != 0 && d.isSink()))
                list.add(new AudioDeviceListEntry(d));
        }
        return list;
    }

    public String getName() {
        return deviceInfo.getProductName() + " (" + deviceInfo.getId() + ")";
    }

    public int getId() {
        return deviceInfo.getId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioDeviceListEntry && ((AudioDeviceListEntry) o).getId() == getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }
}
