/*
 * Drives every BleNative entry point once, in the order an app would, on a Robolectric activity
 * with Bluetooth LE declared and the adapter switched on, so the printed lines show what each call
 * sends back.
 */
package com.pelderen.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: Robolectric is the phone, and the UnityPlayer stand-in prints each message
 * Unity would receive. Run it with: mvn test -Dtest=BleNativeExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleNativeExample {
    @Test
    public void run() {
        // Unlike the tests, this run checks nothing and only prints; setup() carries the activity
        // through its lifecycle so it can serve system services.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);
        // Must be set before initialize, which reads the activity from UnityPlayer.
        UnityPlayer.currentActivity = activity;

        System.out.println("initialize: " + BleNative.initialize("BleReceiver"));
        System.out.println("checkPowerOn: " + BleNative.checkPowerOn());
        System.out.println("isLocationEnabled: " + BleNative.isLocationEnabled());
        BleNative.startPeripheral();
        BleNative.startAdvertising("room1");
        // Runs work posted to the main looper, so the advertising result prints before the scan
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        BleNative.startScan();
        BleNative.stopScan();
        BleNative.stopAdvertising();
        BleNative.stopPeripheral();
        BleNative.dispose();
        // Drains main-looper work left by the stops and dispose.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
