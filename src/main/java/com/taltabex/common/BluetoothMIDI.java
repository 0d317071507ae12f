/*
 * ManageDevices asks the companion device manager for Bluetooth LE devices advertising the MIDI
 * service and launches the system chooser for the activity's result. The activity passes the
 * returned intent to OnResultConnectDevice, which opens the chosen device through MidiManager and
 * keeps it in a static list. CanManageDevices gates both on Android O and on the MIDI, Bluetooth
 * LE and companion-setup features. Failures are shown as toasts.
 */
package com.taltabex.common;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.taltabex.diapason.DiapasonApp;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Pairs Bluetooth LE MIDI devices through the system's device chooser (result code 55 to the
 * activity) and opens them, so that they show up as MIDI devices.
 */
public class BluetoothMIDI {
    /**
     * The activity must route onActivityResult with this request code to OnResultConnectDevice.
     */
    private static final int REQUEST_CONNECT_DEVICE = 55;
    /**
     * Used as the scan filter, so the chooser lists only devices advertising this service.
     */
    private static final UUID MIDI_SERVICE_UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    /** Open devices stay referenced, since a collected MidiDevice is closed. */
    private static final ArrayList<MidiDevice> openDevices = new ArrayList<>();

    public static boolean CanManageDevices() {
        Context context = DiapasonApp.getCurrentApp();
        // The companion device API arrived in Android O. Without a current app there is no package
        // manager to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) return false;
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_MIDI) && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && pm.hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP);
    }

    public static void ManageDevices(final Activity activity) {
        if (!CanManageDevices()) return;
        CompanionDeviceManager manager = (CompanionDeviceManager) activity.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        AssociationRequest request = new AssociationRequest.Builder()
                .addDeviceFilter(new BluetoothLeDeviceFilter.Builder()
                        .setScanFilter(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(MIDI_SERVICE_UUID)).build())
                        .build())
                .build();
        manager.associate(request, new CompanionDeviceManager.Callback() {
            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                try {
                    // The user's pick comes back in the activity's onActivityResult under code 55.
                    activity.startIntentSenderForResult(chooserLauncher, REQUEST_CONNECT_DEVICE, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    QuickAlert.Toast("Bluetooth MIDI: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(CharSequence error) {
                QuickAlert.Toast("Bluetooth MIDI: " + error);
            }
        }, null);
    }

    public static void OnResultConnectDevice(Activity activity, Intent data) {
        if (data == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // The extra may hold a ScanResult (from an LE filter) or a BluetoothDevice; both are
        // handled, and anything else is ignored.
        Parcelable found = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
        BluetoothDevice device = found instanceof ScanResult ? ((ScanResult) found).getDevice()
                : found instanceof BluetoothDevice ? (BluetoothDevice) found : null;
        if (device == null) return;
        MidiManager midiManager = (MidiManager) activity.getSystemService(Context.MIDI_SERVICE);
        // Opening is asynchronous. The callback runs on the main looper, so openDevices is only
        // touched on the main thread and the toast is shown from the UI thread.
        midiManager.openBluetoothDevice(device, midiDevice -> {
            if (midiDevice == null)
                QuickAlert.Toast("Could not open the Bluetooth MIDI device");
            else
                openDevices.add(midiDevice);
        }, new Handler(Looper.getMainLooper()));
    }
}
